/*
 * Holds one thread's counters, a status code, an id and a name; reset and isZero both cover
 * exactly the counters and status, so a freshly reset object always reports zero.
 */
package com.ralnoro.hadoop.ep;

import java.io.Serializable;

/**
 * Counters of one input or output thread, summed over threads and tasks into a task summary.
 */
public class ThreadInfoAccumulator implements Serializable {
  private static final long serialVersionUID = -3721987325870925410L;

  /**
   * Counters are public so callers can add to them directly; only three of them also have getters.
   */
  public long numberOfTasks;
  public long splitCount;
  public long blocksCount;
  public long inputRecords;
  public long inputBytesCount;
  public long outputRecords;
  public long outputBytesCount;
  public long transcodeErrors;
  public long truncationCount;
  public long inputBufferReallocations;
  public long outputBufferReallocations;
  /**
   * Status has only a setter here and is treated like a counter by reset and isZero.
   */
  protected short status;
  private int id;
  private String name;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setStatus(short status) {
    this.status = status;
  }

  public long getSplitCount() {
    return splitCount;
  }

  public long getInputBufferReallocations() {
    return inputBufferReallocations;
  }

  public long getOutputBufferReallocations() {
    return outputBufferReallocations;
  }

  /**
   * Id and name survive the reset, so the object keeps its identity when reused.
   */
  public void reset() {
    numberOfTasks = 0;
    splitCount = 0;
    blocksCount = 0;
    inputRecords = 0;
    inputBytesCount = 0;
    outputRecords = 0;
    outputBytesCount = 0;
    transcodeErrors = 0;
    truncationCount = 0;
    inputBufferReallocations = 0;
    outputBufferReallocations = 0;
    status = 0;
  }

  /**
   * True only when all eleven counters and status are zero; id and name are ignored.
   */
  public boolean isZero() {
    return numberOfTasks == 0 && splitCount == 0 && blocksCount == 0 && inputRecords == 0
        && inputBytesCount == 0 && outputRecords == 0 && outputBytesCount == 0
        && transcodeErrors == 0 && truncationCount == 0 && inputBufferReallocations == 0
        && outputBufferReallocations == 0 && status == 0;
  }
}
