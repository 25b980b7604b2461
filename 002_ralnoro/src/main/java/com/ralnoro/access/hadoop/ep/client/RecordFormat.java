package com.ralnoro.access.hadoop.ep.client;

/**
 * Record layouts exchanged with the native engine, with the code the engine knows each by.
 * NATIVE (10) is the fixed-length native row layout of the output buffers.
 */
public enum RecordFormat {
  FIXED((short) 1),
  NATIVE((short) 10);

  private final short code;

  RecordFormat(short code) {
    this.code = code;
  }

  public short getCode() {
    return code;
  }
}
