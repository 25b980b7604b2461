package com.ralnoro.hadoop.ep;

/**
 * A text view of a native buffer.
 */
public class NativeTextBuffer {
  private final NativeBuffer nativeBuffer;

  public NativeTextBuffer(NativeBuffer nativeBuffer) {
    this.nativeBuffer = nativeBuffer;
  }
}
