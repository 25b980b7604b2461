package com.ralnoro.spark.ep.protocol;

/**
 * Asks a session driver to leave its command loop and shut down. It gets no answer.
 */
public class ServerTerminationRequest extends Protocol {
  private static final long serialVersionUID = 1L;

  public ServerTerminationRequest() {
  }
}
