package com.ralnoro.spark.ep.protocol;

/**
 * A SQL statement whose result rows go to the client's partition manager. With session mediation
 * the manager's address is the mediation's external one and the internal address and session key
 * tell the mediation where to relay.
 */
public class SQLExecutionRequest extends ExecutionRequest {
  private static final long serialVersionUID = 1L;

  private String sql;
  private String partitionManagerHost;
  private int partitionManagerPort;
  private String internalHostName;
  private int internalPortNumber;
  private String sessionKey;

  public SQLExecutionRequest() {
  }

  public String getSql() {
    return sql;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  public String getPartitionManagerHost() {
    return partitionManagerHost;
  }

  public void setPartitionManagerHost(String partitionManagerHost) {
    this.partitionManagerHost = partitionManagerHost;
  }

  public int getPartitionManagerPort() {
    return partitionManagerPort;
  }

  public void setPartitionManagerPort(int partitionManagerPort) {
    this.partitionManagerPort = partitionManagerPort;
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
}
