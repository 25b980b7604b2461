/*
 * Serializable holder that the driver fills through setters and ships to executors in a Spark
 * broadcast, where DatasetToWireFunction reads it. The host IP address and port are the socket
 * target. The internal fields and the session key come into play only when both sessionKey and
 * internalHostName are non-null, which makes the sender run the mediation handshake first.
 */
package com.ralnoro.spark.ep.functions;

import java.io.Serializable;

/**
 * Where executors send a data set's rows: the client's partition manager, or with session
 * mediation the mediation's address plus the internal address and key it relays with.
 */
public class DriverBroadcastInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String hostName;
    /**
     * The address each executor's socket connects to: either the receiver itself or the mediation.
     */
    private String hostIpAddress;
    private int portNumber;
    private String internalHostName;
    /**
     * Sent in the mediation handshake as the host of the relay target.
     */
    private String internalHostIP;
    private int internalPortNumber;
    /**
     * Passed unchanged into the handshake; when it is null, no mediation takes place.
     */
    private String sessionKey;

    public DriverBroadcastInfo() {
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostIpAddress() {
        return hostIpAddress;
    }

    public void setHostIpAddress(String hostIpAddress) {
        this.hostIpAddress = hostIpAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getInternalHostName() {
        return internalHostName;
    }

    public void setInternalHostName(String internalHostName) {
        this.internalHostName = internalHostName;
    }

    public String getInternalHostIP() {
        return internalHostIP;
    }

    public void setInternalHostIP(String internalHostIP) {
        this.internalHostIP = internalHostIP;
    }

    public int getInternalPortNumber() {
        return internalPortNumber;
    }

    public void setInternalPortNumber(int internalPortNumber) {
        this.internalPortNumber = internalPortNumber;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
