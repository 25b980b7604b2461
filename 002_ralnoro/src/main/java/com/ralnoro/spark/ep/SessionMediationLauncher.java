/*
 * Starts this JVM's session mediation once, on the external port and host read from the
 * environment. The static mediation field, guarded by the class lock, makes repeat calls return at
 * once.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.ClientLogger;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Starts this JVM's session mediation on the external port given by CASENV_EPCS_EXTERNAL_PORT,
 * reachable as CASENV_EPCS_EXTERNAL_HOST.
 */
public class SessionMediationLauncher {
  private static final ClientLogger logger = ClientLogger.getLogger(SessionMediationLauncher.class);
  /**
   * Set only after the server socket binds, so a failed bind leaves it null and a later call tries
   * again.
   */
  private static SessionMediation mediation;

  private SessionMediationLauncher() {
  }

  public static synchronized void selfStart() throws Exception {
    if (mediation != null) {
      return;
    }
    String externalHost = System.getenv("CASENV_EPCS_EXTERNAL_HOST");
    int externalPort = SessionMediation.getPortFromEnvironment("CASENV_EPCS_EXTERNAL_PORT", 0);
    // Port 0 is the default passed above, so a missing host or that default fails the launch
    // before any socket is opened.
    if (externalHost == null || externalPort == 0) {
      throw new IOException("External EPCS host and port not found in CASENV_EPCS_EXTERNAL_HOST and CASENV_EPCS_EXTERNAL_PORT.");
    }
    mediation = new SessionMediation(new ServerSocket(externalPort), externalHost, externalPort);
    mediation.start();
    logger.info("Session Mediation started for " + externalHost + ":" + externalPort);
  }
}
