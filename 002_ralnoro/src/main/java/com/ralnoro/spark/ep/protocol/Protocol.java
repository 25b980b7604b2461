/*
 * Serializable base for the exchanged messages. Subclasses add payload fields, and all of them
 * share a request id, an integer status, message text and an elapsed time. Because status is a
 * plain int, getStatusString maps the six known codes to labels and any other value to UNKNOWN.
 */
package com.ralnoro.spark.ep.protocol;

import java.io.Serializable;

/**
 * Base of the objects exchanged between the client, the session driver and the task controller.
 * Status: 0 pending, 1 ok, 2 failed, 3 bad request or compile error, 4 row metadata, 5 end of
 * partition.
 */
public class Protocol implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * These codes travel as plain ints inside serialized objects, so the numbers themselves are what
   * sender and receiver must agree on.
   */
  public static final int STATUS_PENDING = 0;
  public static final int STATUS_OK = 1;
  public static final int STATUS_FAILED = 2;
  public static final int STATUS_BAD_REQUEST = 3;
  public static final int STATUS_ROW_METADATA = 4;
  public static final int STATUS_END_OF_PARTITION = 5;

  private long requestId;
  /**
   * Starts at 0, which is PENDING, until it is set.
   */
  private int status;
  private String message;
  private long elapsedTime;

  public Protocol() {
  }

  public long getRequestId() {
    return requestId;
  }

  public void setRequestId(long requestId) {
    this.requestId = requestId;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public long getElapsedTime() {
    return elapsedTime;
  }

  public void setElapsedTime(long elapsedTime) {
    this.elapsedTime = elapsedTime;
  }

  /**
   * For example, status 5 gives "END OF PARTITION", while 7 or -1 gives "UNKNOWN".
   */
  public String getStatusString() {
    switch (status) {
    case STATUS_PENDING:
      return "PENDING";
    case STATUS_OK:
      return "OK";
    case STATUS_FAILED:
      return "FAILED";
    case STATUS_BAD_REQUEST:
      return "BAD REQUEST";
    case STATUS_ROW_METADATA:
      return "ROW METADATA";
    case STATUS_END_OF_PARTITION:
      return "END OF PARTITION";
    default:
      return "UNKNOWN";
    }
  }
}
