/*
 * Turns the sparkSettings entries into Properties, splitting each at its first '=' so the
 * extraJavaOptions value keeps its own '='. It adds the user name, starts a session through
 * getSession, sends one shell-mode request to show that the session runs Scala, and calls
 * closeSession in finally.
 */
package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.hadoop.ep.client.ScalaMode;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SessionManager.getSession(Properties), the client program's entry: without a URL or cluster id
 * it starts a legacy session from the properties' Spark settings.
 */
public class SessionManagerPropertiesTest {

  /**
   * A per-test folder serves as the driver's Derby home.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 120000)
  public void propertiesWithoutUrlStartALegacySession() throws Exception {
    Properties properties = new Properties();
    for (String setting : LegacySessionTest.sparkSettings("local[1]", folder.getRoot())) {
      properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
    }
    properties.setProperty(SessionManager.USERNAME, System.getProperty("user.name"));
    try {
      Session session = SessionManager.getSession(properties);
      assertTrue(SessionManager.isLegacySessionRunning());
      ExecutionRequest request = new ExecutionRequest();
      request.setScalaMode(ScalaMode.SHELL);
      request.setSourceCode("require(spark.range(0, 3).count == 3)".getBytes(StandardCharsets.UTF_8));
      // execute(request) returns whether the request succeeded; the request's message explains a
      // failure.
      assertTrue(request.getMessage(), session.execute(request));
    } finally {
      SessionManager.closeSession();
    }
    // After closeSession no session of any type may be running.
    assertFalse(SessionManager.isSessionRunning());
  }
}
