package com.ralnoro.hadoop.ep;

import org.apache.log4j.Logger;

/**
 * The thread that runs the program of a task in the native engine (blessTheExecution). A failure
 * is logged, kept for the caller that joins the thread, and marks the task failed.
 */
public class Alvaro extends Thread {
  private static final Logger logger = Logger.getLogger(Alvaro.class);

  /** Failure type signalled to the task context when the execution fails. */
  public static final short EXECUTION_FAILURE = 7;

  private final EPNativeInterface epNativeInterface;
  private final TaskContext taskContext;
  private volatile Exception exception;

  public Alvaro(EPNativeInterface epNativeInterface, TaskContext taskContext) {
    this.epNativeInterface = epNativeInterface;
    this.taskContext = taskContext;
  }

  @Override
  public void run() {
    try {
      epNativeInterface.blessTheExecution(taskContext);
    } catch (Exception e) {
      exception = e;
      taskContext.signalFailureType(EXECUTION_FAILURE);
      logger.error("Execution of the DS2 program failed. " + e.getMessage(), e);
    }
  }

  /**
   * @return the exception that ended the execution, or null if it succeeded
   */
  public Exception getException() {
    return exception;
  }
}
