package com.ralnoro.spark.ep.protocol;

/**
 * Marks the end of one partition's rows.
 */
public class EndOfPartition extends Protocol {
  private static final long serialVersionUID = 1L;

  public EndOfPartition() {
  }
}
