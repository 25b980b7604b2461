/*
 * Records one thread's progress: a position, a progress value, an optional exception and a file
 * split, on top of the base accumulator's status. reset and isZero extend the base versions over
 * these four fields. The status codes run from 1 to 6, and getStatusString maps each to its name.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.hadoop.ep.superreader.EPFileSplit;

public class ThreadInfo extends ThreadInfoAccumulator {
  private static final long serialVersionUID = 8172162799313697858L;
  public static final short RUNNING = 1;
  public static final short SUCCEEDED = 2;
  public static final short FAILED = 3;
  public static final short PREP = 4;
  public static final short KILLED = 5;
  public static final short STOPPED = 6;
  private long position;
  private float progress;
  private Exception exception;
  private EPFileSplit epFileSplit;

  @Override
  public void reset() {
    position = 0;
    progress = 0;
    exception = null;
    epFileSplit = null;
    super.reset();
  }

  /**
   * True only when each field cleared by reset() holds its default and the base object is also
   * zero.
   */
  @Override
  public boolean isZero() {
    return position == 0 && progress == 0 && exception == null
        && epFileSplit == null && super.isZero();
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception throwable) {
    this.exception = throwable;
  }

  public long getPosition() {
    return position;
  }

  public void setPosition(long position) {
    this.position = position;
  }

  public float getProgress() {
    return progress;
  }

  public void setProgress(float progress) {
    this.progress = progress;
  }

  /**
   * True for the terminal codes SUCCEEDED, FAILED, STOPPED and KILLED, and false for RUNNING, PREP
   * and any other code.
   */
  public boolean isStopped() {
    return status == SUCCEEDED || status == FAILED || status == STOPPED || status == KILLED;
  }

  public EPFileSplit getEpFileSplit() {
    return epFileSplit;
  }

  public void setEpFileSplit(EPFileSplit epFileSplit) {
    this.epFileSplit = epFileSplit;
  }

  /**
   * Any code outside 1 to 6 yields "UNKNOWN".
   */
  public String getStatusString() {
    switch (status) {
    case RUNNING:
      return "RUNNING";
    case SUCCEEDED:
      return "SUCCEEDED";
    case FAILED:
      return "FAILED";
    case PREP:
      return "PREP";
    case KILLED:
      return "KILLED";
    case STOPPED:
      return "STOPPED";
    default:
      return "UNKNOWN";
    } // end switch

  } // end getStatusString

} // end Class
