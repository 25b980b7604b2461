/*
 * Closes a Livy session after a period without work: startTimer arms a one-shot daemon Timer,
 * stopTimer cancels it, and the task closes the session when it fires.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.ClientLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Idle timer of a Livy session: started while the session waits for work, stopped while a
 * request runs. When it expires, the session is closed.
 */
public class LivyTimer {
  private static final ClientLogger logger = ClientLogger.getLogger(LivyTimer.class);

  private final LivySession livySession;
  private final int sessionId;
  private final long timeoutMillis;
  private Timer timer;

  public LivyTimer(LivySession livySession, int sessionId, int seconds) {
    this.livySession = livySession;
    this.sessionId = sessionId;
    // Seconds become milliseconds as a long, so large values do not overflow int; for example, 300
    // gives 300000.
    this.timeoutMillis = seconds * 1000L;
  }

  public synchronized void startTimer() {
    // Restarting cancels any armed timer first, so only one countdown runs at a time.
    stopTimer();
    final Timer newTimer = new Timer("LivyTimer-" + sessionId, true);
    timer = newTimer;
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        synchronized (LivyTimer.this) {
          // A task whose timer was replaced or stopped in the meantime returns without closing the
          // session.
          if (timer != newTimer) {
            return;
          }
          timer = null;
        }
        logger.info("Livy session " + sessionId + " idle for " + timeoutMillis / 1000 + " seconds. Closing it.");
        try {
          livySession.close();
        } catch (Exception e) {
          logger.error("Failed to close idle Livy session " + sessionId, e);
        }
      }
    }, timeoutMillis);
  }

  public synchronized void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
}
