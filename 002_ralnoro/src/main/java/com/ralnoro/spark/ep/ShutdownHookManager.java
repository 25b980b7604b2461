package com.ralnoro.spark.ep;

import org.apache.log4j.Logger;

/**
 * One per JVM: at JVM shutdown it stops the task controller if it is still running.
 */
public class ShutdownHookManager {
  private static final Logger logger = Logger.getLogger(ShutdownHookManager.class);
  private static ShutdownHookManager instance;

  private ShutdownHookManager() {
    Runtime.getRuntime().addShutdownHook(new Thread("SASEP-ShutdownHook") {
      @Override
      public void run() {
        if (TaskController.isStarted()) {
          logger.info("Stopping the task controller at shutdown.");
          TaskController.stop();
        }
      }
    });
  }

  public static synchronized ShutdownHookManager getInstance() {
    if (instance == null) {
      instance = new ShutdownHookManager();
    }
    return instance;
  }
}
