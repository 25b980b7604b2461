package com.ralnoro.spark.ep.protocol;

/**
 * The one answer a session driver sends for each request: status, message and elapsed time.
 */
public class ExecutionResponse extends Protocol {
  private static final long serialVersionUID = 1L;

  public ExecutionResponse() {
  }
}
