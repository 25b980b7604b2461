/*
 * Maps keys to Spark partitions with a 31-multiplier hash over the key bytes, optionally cut at
 * the first zero byte so keys sharing a shard prefix land together.
 */
package com.ralnoro.spark.ep;

import org.apache.hadoop.io.BinaryComparable;
import org.apache.spark.Partitioner;

/**
 * Partitions pairs by their key: by the whole key, or by its shard part, the bytes up to the
 * first NUL separator.
 */
public class CompoundKeyPartitioner extends Partitioner {
  private static final long serialVersionUID = 1L;

  private final int numPartitions;
  private final boolean useWholeKey;

  public CompoundKeyPartitioner(int numPartitions, boolean useWholeKey) {
    this.numPartitions = numPartitions;
    this.useWholeKey = useWholeKey;
  }

  @Override
  public int numPartitions() {
    return numPartitions;
  }

  @Override
  public int getPartition(Object key) {
    int hash;
    if (key instanceof BinaryComparable) {
      BinaryComparable bytesKey = (BinaryComparable) key;
      byte[] bytes = bytesKey.getBytes();
      int length = bytesKey.getLength();
      // In shard mode the hashed length shrinks to the first zero byte; a key with no zero byte is
      // hashed whole.
      if (!useWholeKey) {
        for (int i = 0; i < length; i++) {
          if (bytes[i] == 0) {
            length = i;
            break;
          }
        }
      }
      hash = 1;
      for (int i = 0; i < length; i++) {
        hash = 31 * hash + bytes[i];
      }
    } else {
      hash = key == null ? 0 : key.hashCode();
    }
    // floorMod keeps the result in 0..numPartitions-1 even for a negative hash; for example, hash
    // -7 with 4 partitions gives 1.
    return Math.floorMod(hash, numPartitions);
  }
}
