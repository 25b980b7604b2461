package com.ralnoro.access.hadoop.ep.client;

/**
 * Byte sequences shared by the readers and writers of text records.
 */
public class Constants {
  public static final byte[] NEWLINE = { '\n' };
  public static final byte[] CR = { '\r' };

  private Constants() {
  }
}
