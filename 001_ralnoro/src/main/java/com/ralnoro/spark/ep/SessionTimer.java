package com.ralnoro.spark.ep;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Idle timer of a session driver: runs while the driver waits for the next request and closes
 * the session socket when it expires, which ends the driver's command loop.
 */
public class SessionTimer {
  private static final Logger logger = Logger.getLogger(SessionTimer.class);

  private final Socket socket;
  private final long timeoutMillis;
  private Timer timer;

  public SessionTimer(Socket socket, int seconds) {
    this.socket = socket;
    this.timeoutMillis = seconds * 1000L;
  }

  public synchronized void startTimer() {
    stopTimer();
    timer = new Timer("SessionTimer", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        logger.info("Session idle for " + timeoutMillis / 1000 + " seconds. Closing the session connection.");
        try {
          socket.close();
        } catch (IOException e) {
          logger.error("Failed to close the session connection.", e);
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
