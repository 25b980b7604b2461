package com.ralnoro.hadoop.ep.output;

import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.TaskContext;

import java.io.IOException;

/**
 * Defines the contract between the output channel thread
 * and the task processing thread.
 */
public abstract class OutputChannelInterface extends Thread {
  protected volatile boolean isSoftClosed;
  protected volatile boolean isSoftClosing;

  protected TaskContext taskContext;

  public TaskContext getTaskContext() {
    return taskContext;
  }

  public void setTaskContext(TaskContext taskCtxt) {
    this.taskContext = taskCtxt;
  }

  abstract public void close() throws IOException;

  /**
   * Requests a soft close and blocks until the channel thread acknowledges it
   * through {@link #isReadyToSoftClose()} or has finished.
   */
  public void softClose() {
    synchronized (this) {
      if (!isSoftClosed) {
        isSoftClosing = true;
        // A channel thread that is not running has nothing to acknowledge; one that ends while
        // we wait wakes us too, as a finishing thread notifies the waiters on itself.
        while (isAlive()) {
          try {
            // An interrupt does not end the wait; the loop waits again.
            this.wait();
            break;
          } catch (InterruptedException e) {
            continue;
          }
        }
        isSoftClosed = true;
      }
    }
  }

  /**
   * Polled by the channel thread. When a soft close was requested, it wakes one waiter and returns
   * true.
   */
  protected boolean isReadyToSoftClose() {
    synchronized (this) {
      if (isSoftClosing) {
        this.notify();
        return true;
      }
      else {
        return false;
      }
    }
  }

  /**
   * Asserts if the specified {@link NativeBuffer} has the expected format for the output
   * channel
   *
   * @param filledBuffer The {@link NativeBuffer}
   * @throws IOException Thrown if the buffer's record format is not NATIVE
   */
  public static void assertRecordFormat(NativeBuffer filledBuffer) throws java.io.IOException {
    // Only format 10 is accepted. The message names it NATIVE.
    if (filledBuffer.getRecordFormat() != 10) {
      throw new IOException("Native buffer format [" +
        filledBuffer.getRecordFormat() +
        "] is an invalid output record format." +
        " NATIVE record format was expected.");
    }
  }

}
