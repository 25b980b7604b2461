package com.ralnoro.spark.ep;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

/**
 * Where a session, its driver or a partition manager can be reached: host, address and port, the
 * listening or connected socket, and, with session mediation, the internal address and the session
 * key the mediation relays with.
 */
public class SocketConnectionInfo {
  private String hostName;
  private String ipAddress;
  private int portNumber;
  private String internalHostName;
  private int internalPortNumber;
  private String sessionKey;
  private boolean medationON;
  private ServerSocket serverSocket;
  private Socket socket;

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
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

  /**
   * Creates a random session key.
   */
  public String createSessionKey() {
    sessionKey = UUID.randomUUID().toString();
    return sessionKey;
  }

  public boolean isMedationON() {
    return medationON;
  }

  public void setMedationON(boolean medationON) {
    this.medationON = medationON;
  }

  public ServerSocket getServerSocket() {
    return serverSocket;
  }

  public void setServerSocket(ServerSocket serverSocket) {
    this.serverSocket = serverSocket;
  }

  public Socket getSocket() {
    return socket;
  }

  public void setSocket(Socket socket) {
    this.socket = socket;
  }
}
