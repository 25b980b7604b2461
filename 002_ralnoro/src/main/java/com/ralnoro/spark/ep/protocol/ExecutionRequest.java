package com.ralnoro.spark.ep.protocol;

import com.ralnoro.hadoop.ep.client.ScalaMode;

/**
 * A program sent to a session for execution: its source code and how it is run.
 */
public class ExecutionRequest extends Protocol {
  private static final long serialVersionUID = 1L;

  private byte[] sourceCode;
  private ScalaMode scalaMode;
  private String[] args;

  public ExecutionRequest() {
  }

  public byte[] getSourceCode() {
    return sourceCode;
  }

  public void setSourceCode(byte[] sourceCode) {
    this.sourceCode = sourceCode;
  }

  public ScalaMode getScalaMode() {
    return scalaMode;
  }

  public void setScalaMode(ScalaMode scalaMode) {
    this.scalaMode = scalaMode;
  }

  public String[] getArgs() {
    return args;
  }
}
