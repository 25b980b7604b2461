package com.ralnoro.spark.ep;

/**
 * Storage levels for channel buffers
 */
public enum ChannelStorageLevel {
  /**
   * Specifies to use "Java heap" memory as the storage level
   */
  HEAP,
  /**
   * Specifies to use native "mapped memory"
   */
  MMAP,
  /**
   * Specifies to use native "mapped memory", version 2
   */
  MMAP2;

}
