/*
 * A Spark accumulator that adds embedded-process task counters into one ThreadInfoAccumulator,
 * field by field. Executors add each task's counters, Spark merges their copies into the driver's
 * instance, and value exposes the running totals.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;

import org.apache.spark.util.AccumulatorV2;

/**
 * Sums the embedded-process task counters of all executors for the driver.
 */
public class TaskAccumulator extends AccumulatorV2<ThreadInfoAccumulator, ThreadInfoAccumulator> {
  private static final long serialVersionUID = 1L;

  private final ThreadInfoAccumulator sum = new ThreadInfoAccumulator();

  public TaskAccumulator() {
  }

  @Override
  public boolean isZero() {
    return sum.isZero();
  }

  @Override
  public AccumulatorV2<ThreadInfoAccumulator, ThreadInfoAccumulator> copy() {
    TaskAccumulator copy = new TaskAccumulator();
    // Adding the current totals to a fresh, zero accumulator gives the copy equal values without
    // sharing the sum object.
    copy.add(sum);
    return copy;
  }

  @Override
  public void reset() {
    sum.reset();
  }

  @Override
  public synchronized void add(ThreadInfoAccumulator v) {
    sum.numberOfTasks += v.numberOfTasks;
    sum.splitCount += v.splitCount;
    sum.blocksCount += v.blocksCount;
    sum.inputRecords += v.inputRecords;
    sum.inputBytesCount += v.inputBytesCount;
    sum.outputRecords += v.outputRecords;
    sum.outputBytesCount += v.outputBytesCount;
    sum.transcodeErrors += v.transcodeErrors;
    sum.truncationCount += v.truncationCount;
    sum.inputBufferReallocations += v.inputBufferReallocations;
    sum.outputBufferReallocations += v.outputBufferReallocations;
  }

  @Override
  public void merge(AccumulatorV2<ThreadInfoAccumulator, ThreadInfoAccumulator> other) {
    // Merging is just adding the other accumulator's totals.
    add(other.value());
  }

  @Override
  public ThreadInfoAccumulator value() {
    // Returns the live sum rather than a snapshot, so later adds show through a value taken
    // earlier.
    return sum;
  }
}
