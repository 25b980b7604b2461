package com.ralnoro.tkgridmon.client;

import java.io.Serializable;

/**
 * Per-user totals for one host, sent in serialized form like TKGridMonProcess.
 */
public class TKGridMonUser implements Serializable {
	
	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = -7148761198859731110L;
	private final String userID;
	private String hostName;
	private long memUsed;
	private long memTotal;
	private int processes;
	/**
	 * Held as an int here, while TKGridMonProcess keeps cpuUsage as a double.
	 */
	private int cpuUsage;
	
	/**
	 * Null until set by the two-argument constructor or setHostName.
	 */
	public String getHostName() {
		return hostName;
	}

	public TKGridMonUser(String userID) {
		super();
		this.userID = userID;
	}

	public TKGridMonUser(String userID, String hostname) {
		super();
		this.userID = userID;
		this.hostName = hostname;
	}

	public String getUserID() {
		return userID;
	}
	
	/**
	 * @return the memUsed
	 */
	public long getMemUsed() {
		return memUsed;
	}
	/**
	 * @param memUsed the memUsed to set
	 */
	protected void setMemUsed(long memUsed) {
		this.memUsed = memUsed;
	}
	/**
	 * @return the memTotal
	 */
	public long getMemTotal() {
		return memTotal;
	}
	/**
	 * @param memTotal the memTotal to set
	 */
	protected void setMemTotal(long memTotal) {
		this.memTotal = memTotal;
	}
	/**
	 * @return the processes
	 */
	public int getProcesses() {
		return processes;
	}
	/**
	 * @param processes the processes to set
	 */
	protected void setProcesses(int processes) {
		this.processes = processes;
	}
	/**
	 * @return the cpuUsage
	 */
	public int getCpuUsage() {
		return cpuUsage;
	}
	/**
	 * @param cpuUsage the cpuUsage to set
	 */
	protected void setCpuUsage(int cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	@Override
	public String toString() {
		return "TKGridMonUser [userID=" + userID + ", cpuUsage=" + cpuUsage
				+ ", memTotal=" + memTotal + ", memUsed=" + memUsed
				+ ", processes=" + processes + "]";
	}

	public void setHostName(String host) {
		hostName = host;
	}
}
