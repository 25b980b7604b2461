package com.ralnoro.spark.ep.protocol;

/**
 * Exchange with the session mediation (Java serialization): the internal address a connection is
 * to be relayed to, with its session key, or, with the key "GetExternalHostAndPort", a request for
 * the mediation's external address, which comes back in the internal host and port.
 */
public class MediationHandshake extends Protocol {
  private static final long serialVersionUID = 1L;

  private String internalHostName;
  private int internalPortNumber;
  private String sessionKey;
  private int secret;

  public MediationHandshake() {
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

  public int getSecret() {
    return secret;
  }

  public void setSecret(int secret) {
    this.secret = secret;
  }
}
