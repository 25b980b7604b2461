package com.ralnoro.spark.ep.protocol;

/**
 * First exchange between a session driver and its session: the driver's web UI, application id
 * and tracking URL, and "SESSIONKEY:k;SPARK_VERSION:v" as message; the session answers with the
 * same object at status 1.
 */
public class Handshake extends Protocol {
  private static final long serialVersionUID = 1L;

  private String driverWebUI;
  private String sparkApplicationID;
  private String trackingURL;

  public Handshake() {
  }

  public String getDriverWebUI() {
    return driverWebUI;
  }

  public void setDriverWebUI(String driverWebUI) {
    this.driverWebUI = driverWebUI;
  }

  public String getSparkApplicationID() {
    return sparkApplicationID;
  }

  public void setSparkApplicationID(String sparkApplicationID) {
    this.sparkApplicationID = sparkApplicationID;
  }

  public void setTrackingURL(String trackingURL) {
    this.trackingURL = trackingURL;
  }
}
