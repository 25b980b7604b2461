/*
 * Copies an executor's accumulated counters, with the host they came from, into a snapshot that
 * travels as a protocol message. The two-argument constructor reads each of the eleven counters
 * from a ThreadInfoAccumulator, field by field. The getters are the only way to read them back,
 * since there are no setters.
 */
package com.ralnoro.spark.ep.protocol;

import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;

/**
 * An executor's task summary, sent to the task controller when its tasks are terminated.
 */
public class TaskTerminationResponse extends Protocol {
  private static final long serialVersionUID = 1L;

  /**
   * Taken as the caller passes it; nothing here looks the host up or checks it.
   */
  private String localHostName;
  private long numberOfTasks;
  private long splitCount;
  private long blocksCount;
  private long inputRecords;
  private long inputBytesCount;
  private long outputRecords;
  private long outputBytesCount;
  private long transcodeErrors;
  private long truncationCount;
  private long inputBufferReallocations;
  private long outputBufferReallocations;

  /**
   * Leaves the host null and every counter zero.
   */
  public TaskTerminationResponse() {
  }

  /**
   * Reads the accumulator once, here. The counters are copied long values, so later changes to the
   * accumulator do not show in this message. A null accumulator fails with NullPointerException at
   * the first counter, after the host is stored.
   */
  public TaskTerminationResponse(String localHostName, ThreadInfoAccumulator accumulator) {
    this.localHostName = localHostName;
    numberOfTasks = accumulator.numberOfTasks;
    splitCount = accumulator.splitCount;
    blocksCount = accumulator.blocksCount;
    inputRecords = accumulator.inputRecords;
    inputBytesCount = accumulator.inputBytesCount;
    outputRecords = accumulator.outputRecords;
    outputBytesCount = accumulator.outputBytesCount;
    transcodeErrors = accumulator.transcodeErrors;
    truncationCount = accumulator.truncationCount;
    inputBufferReallocations = accumulator.inputBufferReallocations;
    outputBufferReallocations = accumulator.outputBufferReallocations;
  }

  public String getLocalHostName() {
    return localHostName;
  }

  public long getNumberOfTasks() {
    return numberOfTasks;
  }

  public long getSplitCount() {
    return splitCount;
  }

  public long getBlocksCount() {
    return blocksCount;
  }

  public long getInputRecords() {
    return inputRecords;
  }

  public long getInputBytesCount() {
    return inputBytesCount;
  }

  public long getOutputRecords() {
    return outputRecords;
  }

  public long getOutputBytesCount() {
    return outputBytesCount;
  }

  public long getTranscodeErrors() {
    return transcodeErrors;
  }

  public long getTruncationCount() {
    return truncationCount;
  }

  public long getInputBufferReallocations() {
    return inputBufferReallocations;
  }

  public long getOutputBufferReallocations() {
    return outputBufferReallocations;
  }
}
