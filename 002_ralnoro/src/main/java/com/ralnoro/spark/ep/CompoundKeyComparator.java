/*
 * Sorts Writable keys by casting the first to WritableComparable and using its compareTo; being
 * Serializable, it can travel with Spark sort operations.
 */
package com.ralnoro.spark.ep;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.Writable;

/**
 * Orders pair keys by the whole compound key.
 */
public class CompoundKeyComparator implements Comparator<Writable>, Serializable {
  private static final long serialVersionUID = 1L;

  public CompoundKeyComparator() {
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public int compare(Writable a, Writable b) {
    // Argument a must be a WritableComparable, otherwise the cast throws ClassCastException.
    return ((WritableComparable) a).compareTo(b);
  }
}
