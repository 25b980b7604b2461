package com.ralnoro.spark.ep.protocol;

/**
 * Ends a query result that failed; the message tells why.
 */
public class EndOfFileWithError extends Protocol {
  private static final long serialVersionUID = 1L;

  public EndOfFileWithError() {
    setStatus(STATUS_FAILED);
  }
}
