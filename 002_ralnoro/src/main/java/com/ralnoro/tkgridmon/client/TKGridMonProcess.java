/*
 * Holds the metrics of one monitored process: owner, rank, port, pid, CPU and memory figures,
 * host, CPU count, time budget, connection counts, snapshot server data and job id. It is
 * Serializable, so instances can be sent or stored as a whole. compareTo orders instances by
 * userID and then by rank, and getRunningTime turns maxTime and timeLeft into a readable elapsed
 * time. The memory and CPU setters are protected, so only this package and subclasses can change
 * those values.
 */
package com.ralnoro.tkgridmon.client;

import java.io.Serializable;
import java.text.DecimalFormat;

public class TKGridMonProcess implements Serializable, Comparable {

	private static final long serialVersionUID = 2337448321530313136L;
	private final String userID;
	private int rank;
	private int port;
	private double cpuUsage;
	private int pid;
	private long memUsed;
	private long memTotal;
	private String hostName;
	private int cpus;
	/**
	 * These five fields have package access, so classes in this package can read or write them
	 * without the accessors.
	 */
	int timeLeft;
	int maxTime;
	int parentpid;
	int activeConnections;
	int pendingConnections;
	int completedConnections;
	private int nice;
	private int snapServerPort;
	private int snapStartTime;
	private int snapLastUseTime;
	private int jobID;
	
	public int getParentpid() {
		return parentpid;
	}

	public void setParentpid(int parentpid) {
		this.parentpid = parentpid;
	}

	public int getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}

	public int getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(int maxTime) {
		this.maxTime = maxTime;
	}


	public int getCpus()
	{
		return cpus;
	}

	public void setCpus(int cpus)
	{
		this.cpus = cpus;
	}
	
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * userID is final and has no setter, so it is fixed here; compareTo calls userID.compareTo, so
	 * a null userID makes comparisons throw NullPointerException.
	 */
	public TKGridMonProcess(String userID) {
		super();
		this.userID = userID;		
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
	
	public int getActiveConnections() {
		return activeConnections;
	}

	public void setActiveConnections(int activeConnections) {
		this.activeConnections = activeConnections;
	}

	public int getPendingConnections() {
		return pendingConnections;
	}

	public void setPendingConnections(int pendingConnections) {
		this.pendingConnections = pendingConnections;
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
	 * @return the cpuUsage
	 */
	public double getCpuUsage() {
		return cpuUsage;
	}
	
	/**
	 * @param cpuUsage the cpuUsage to set
	 */
	protected void setCpuUsage(double cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

		/**
	 * @return the rank
	 */
	public int getRank() {
		return rank;
	}
	
	/**
	 * @param rank the rank to set
	 */
	public void setRank(int rank) {
		this.rank = rank;
	}
	
	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * @return the pid
	 */
	public int getPid() {
		return pid;
	}
	
	/**
	 * @param pid the pid to set
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}

	@Override
	public String toString() {
		// Only CPU, memory, pid, port, rank and userID appear; host, times, connections and
		// snapshot fields are left out.
		return "TKGridMonProcess [cpuUsage=" + cpuUsage
				+ ", memTotal=" + memTotal + ", memUsed=" + memUsed + ", pid="
				+ pid + ", port=" + port
				+ ", rank=" + rank + ", userID=" + userID + "]";
	}

	public int getNice() {
		return nice;
	}

	public void setNice(int nice) {
		this.nice = nice;
	}

	public void setSnapServerPort(int snapServerPort){
		this.snapServerPort = snapServerPort;
	}
	
	public void setSnapStartTime(int snapStartTime) {
		this.snapStartTime = snapStartTime;
	}
	
	public void setSnapLastUseTime(int snapLastUseTime) {
		this.snapLastUseTime = snapLastUseTime;
	}
	
	public int getSnapServerPort(){
		return this.snapServerPort;
	}
	
	public int getSnapStartTime(){
		return this.snapStartTime;
	}
	
	public int getSnapLastUseTime(){
		return this.snapLastUseTime;
	}
	
	/**
	 * setActiveC and setPendingC write the same fields as setActiveConnections and
	 * setPendingConnections.
	 */
	public void setActiveC(int count)
	{
		activeConnections = count;
	}
	
	public void setPendingC(int count)
	{
		pendingConnections = count;
	}
	
	/**
	 * Orders by userID in String order, then by rank ascending, and returns only -1, 0 or 1. For
	 * example (alice, 3) against (alice, 1) gives 1, and (bob, 0) against (alice, 9) gives 1. An
	 * argument that is not a TKGridMonProcess fails the cast with ClassCastException.
	 */
	public int compareTo(Object x)
	{
		if(userID.compareTo(((TKGridMonProcess)x).userID) == 0)
		{
			if(rank > ((TKGridMonProcess)x).rank)
				return 1;
			else if(rank == ((TKGridMonProcess)x).rank)
				return 0;
			else
				return -1;
		}
		else if(userID.compareTo(((TKGridMonProcess)x).userID) >  0)
			return 1;
		else
			return -1;
	}
	
	public String getRunningTime()
	{
		DecimalFormat twoDigits = new DecimalFormat("00");
		
		// Elapsed seconds are maxTime minus timeLeft. With maxTime 100000 and timeLeft 6100 this
		// is 93900, giving 1565 minutes, then 26 hours and 5 minutes, then 1 day and 2 hours, so
		// the result is "1 days, 2:05".
		int elapsed = maxTime - timeLeft;
		int minutes = elapsed / 60;
		int seconds = elapsed % 60;
		int hours = 0;
		int days = 0;

		// Hours and days stay 0 unless the minutes reach 60 or the hours pass 23, so a run of 300
		// seconds yields "0:05".
		if(minutes >= 60)
		{
			hours = minutes / 60;
			minutes = minutes % 60;
		}
		if(hours > 23)
		{
			days = hours / 24;
			hours = hours % 24;
		}

		
		String str;
		
		// The string carries hours and zero-padded minutes only; the days prefix is added just
		// when days is above 0.
		if(days > 0)
			str = days + " days, " + hours + ":" + twoDigits.format(minutes);
		else
			str = hours + ":" + twoDigits.format(minutes);
		
		return str;
	}

	public int getJobID() {
		return jobID;
	}

	public void setJobID(int jobID) {
		this.jobID = jobID;
	}

	public void setCompletedConnections(int m) {
		completedConnections = m;
	}
	
}
