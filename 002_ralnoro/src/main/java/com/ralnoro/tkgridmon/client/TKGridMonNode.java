package com.ralnoro.tkgridmon.client;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A physical node (box, rank) within a grid. The data on the node is updated
 * from its server packets.
 * 
 * 
 */
public class TKGridMonNode implements Serializable {

    private static final long serialVersionUID = 1375727306542117856L;

    private final String name;
    private final int rank;
    private final int cpuCount;
    private int[] cpuLevels;
    private int[] meanCpuLevels;

    private int bytesIn;
    private int bytesOut;
    private long memTotal;
    private long memFree;
    private TKGridMonProcess[] processInfo;
    private TKGridMonUser[] userInfo;
    private long lastUpdateTime;
    
    private boolean unresponsive;
    private int maxNet;
    
    
    /**Create a copy of this grid node*/
    protected TKGridMonNode copy() {
    	TKGridMonNode n = new TKGridMonNode(name, rank,cpuCount);
    	if (cpuLevels != null) {
    		n.cpuLevels = new int[cpuLevels.length];
    		System.arraycopy(cpuLevels, 0, n.cpuLevels, 0, cpuLevels.length);
    	}
    	if (meanCpuLevels != null) {
    	    	n.meanCpuLevels = new int[meanCpuLevels.length];
    	    	System.arraycopy(meanCpuLevels, 0, n.meanCpuLevels, 0, meanCpuLevels.length);
    	}
    	n.bytesIn = bytesIn;
    	n.bytesOut = bytesOut;
    	n.memTotal = memTotal;
    	n.memFree = memFree;
    	n.userInfo = null;
    	n.lastUpdateTime = lastUpdateTime;
    	n.unresponsive = unresponsive;
    	n.processInfo = processInfo;
    	n.maxNet = maxNet;
    	return n;
    }
    
    /**
     * Construct a new node
     * @param name host name
     * @param rank rank number
     * @param cpuCount number of cores/CPUs on the node
     */
    public TKGridMonNode(String name, int rank, int cpuCount) {
        this.name = name;
        this.rank = rank;
        this.cpuCount = cpuCount;
        this.cpuLevels = new int[cpuCount];
        this.meanCpuLevels = new int[cpuCount];
        this.unresponsive = false;
    }

    /**
     * Host name 
     * @return the host/node name
     */
    public String getName() {
        return name;
    }

    /**
     * The rank of the node as assigned by {@code tkgridmon}.
     * @return rank number from 0 through maxRanks
     */
    public int getRank() {
        return rank;
    }

    /**
     * The number of CPUs/cores on the node
     * @return number of CPUs/cores on the node
     */
    public int getCpuCount() {
        return cpuCount;
    }

    /**
     * The percentage usage of each CPU (size == {@link #getCpuCount()})
     * @return CPU usage percentage
     */
    public int[] getCpuLevels() {
        return cpuLevels;
    }

    /**
     * Set current cpu perentage for {@code i}-th CPU
     * @param i the CPU (0-based)
     * @param val current precentage usage
     */
    protected void setCpuLevel(int i, int val) {
        this.cpuLevels[i] = val;
    }
    
    protected void setMeanCpuLevel(int i, int val) {
        this.meanCpuLevels[i] = val;
    }

    /**
     * Inbound network bytes
     * @return inbound network bytes
     */
    public int getBytesIn() {
        return bytesIn;
    }

    protected void setBytesIn(int n) {
        bytesIn = n;
    }

    /**
     * Outbound network bytes
     * @return outbound network bytes
     */
    public int getBytesOut() {
        return bytesOut;
    }

    protected void setBytesOut(int n) {
        bytesOut = n;
    }

    /**
     * Total memory by the grid node
     * @return total memory in bytes
     */
    public long getMemTotal() {
        return memTotal;
    }

    /** Total memory in bytes. */
    protected void setMemTotal(long memTotal) {
        this.memTotal = memTotal;
    }

    /**
     * Free memory in the grid node.
     * @return free memory
     */
    public long getMemFree() {
        return memFree;
    }

    /** Free memory in bytes */
    protected void setMemFree(long memFree) {
        this.memFree = memFree;
    }

    /**
     * Information on the processes executing on the grid node
     * @return process information
     */
    public synchronized TKGridMonProcess[] getProcessInfo() {
        return processInfo;
    }

    protected void setProcessInfo(TKGridMonProcess[] procs) {
        this.processInfo = procs;
    }

    /**
     * Information about the users on the grid node
     * @return user information
     */
    public synchronized TKGridMonUser[] getUserInfo() {
        return userInfo;
    }

    protected synchronized void setUserInfo(TKGridMonUser[] users) {
        this.userInfo = users;
    }

    /**
     * The last time we received an update for this node.
     * @return time in milliseconds
     * @see System#currentTimeMillis()
     */
    protected long getLastUpdateTime() {
		return lastUpdateTime;
	}

    protected void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
     * {@code true} if this is considered an unresponsive node, {@code false}
     * otherwise. A node is considered unreponsive if sufficient time elapses
     * without receiving updates.
     * 
     * @return flag indicating whether the node is responsive or not
     */
    public boolean isUnresponsive() {
        return unresponsive;
	}

    /** Mark the node as responsive or unresponsive */
    protected void setUnresponsive(boolean unresponsive) {
		this.unresponsive = unresponsive;
	}

    /**
     * A string summarizing the node.
     * @return a string representing key values of the node
     */
    @Override
    public String toString() {
        return "TKGridMonNode [name=" + name + ", rank=" + rank
                + ", bytesIn=" + bytesIn + ", bytesOut=" + bytesOut
                + ", cpuCount=" + cpuCount + ", cpuLevels="
                + Arrays.toString(cpuLevels) + ", memFree=" + memFree
                + ", memTotal=" + memTotal + ", userInfo="
                + Arrays.toString(userInfo) + "]";
    }

	public int[] getMeanCpuLevels() {
		return meanCpuLevels;
	}

	/**Network maximum reported for this node*/
	public void setMaxNet(int netmax) {
		this.maxNet = netmax;		
	}
	
	public int getnetMax() {
		return this.maxNet;
	}
    

  
    
}
