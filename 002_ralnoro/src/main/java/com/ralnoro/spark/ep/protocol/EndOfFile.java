package com.ralnoro.spark.ep.protocol;

/**
 * Marks the end of all partitions of a query result.
 */
public class EndOfFile extends Protocol {
  private static final long serialVersionUID = 1L;

  public EndOfFile() {
  }
}
