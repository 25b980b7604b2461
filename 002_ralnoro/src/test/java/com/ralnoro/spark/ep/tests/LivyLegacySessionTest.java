/*
 * Tests the legacy session started through Livy, using a stubs LivyServer that is started once per
 * class with the project jar on its sessions' class path. One test starts its own server without
 * the jar to check a failing start. Each test starts and stops its own session, through HdepClient
 * with -resturl or through SessionManager.getSession(Properties). Each then waits for the server's
 * session JVMs to end, using LivySessionTest.assertNoSessionLeftRunning. The sessionClassPath and
 * args helpers also come from LivySessionTest.
 */
package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnoro.hadoop.ep.client.HdepClient;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.channels.sql.PartitionContainer;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import stubs.LivyServer;

/**
 * The legacy session started in a Livy session (session type livylegacy: a job management URL and
 * no interactive session type): a Livy statement runs SessionDriver, which connects back to this
 * JVM over the socket protocol. Against the Livy stand-in, in this JVM.
 */
public class LivyLegacySessionTest {

  /**
   * Shared by the first two tests, which pass its getUrl() as the REST URL.
   */
  private static LivyServer livy;

  @BeforeClass
  public static void startLivy() throws Exception {
    livy = LivyServer.start(0, null, LivySessionTest.sessionClassPath(true));
  }

  @AfterClass
  public static void stopLivy() {
    // Null when start threw, in which case there is nothing to stop.
    if (livy != null) {
      livy.stop();
    }
  }

  @Test(timeout = 180000)
  public void scalaRequestsRunInTheSessionDriverThatStopDeletes() throws Exception {
    HdepClient client = new HdepClient("epuser", "pw");
    // The session is stopped in finally, so a failed assertion still leaves no legacy session for
    // the next test.
    client.startSparkEPCS(LivySessionTest.args("-resturl", livy.getUrl(), "-rmsdm", "1"));
    try {
      assertTrue(SessionManager.isLegacySessionRunning());
      assertEquals(0, client.executeScalaProgram(LivySessionTest.args("-scalamodeshell", "-scala", "val n = 4")));
      // The message echoes the result "n: Int = 4", and n stays defined for the next request.
      assertTrue(client.getLastExecutionMessage(), client.getLastExecutionMessage().contains("n: Int = 4"));
      assertEquals(0, client.executeScalaProgram(LivySessionTest.args("-scalamodeshell", "-scala", "println(n * 10)")));
      // The printed value ends the message; 40 shows that the request used the earlier n of 4.
      assertTrue(client.getLastExecutionMessage(), client.getLastExecutionMessage().endsWith("\n40\n"));
      assertEquals(0, client.executeScalaProgram(LivySessionTest.args("-scalamodeshell", "-scala",
          "val df = spark.range(n).toDF(\"k\")")));
      // spark.range(4) yields a long column k, which the metadata reports as BIGINT.
      String hdmd = new String(client.getDatasetMetadata("df", 0), StandardCharsets.UTF_8);
      assertTrue(hdmd, hdmd.contains("<column name=\"k\" type=\"BIGINT\""));
    } finally {
      client.stopSparkEPCS();
    }
    assertFalse(client.isSparkEPCSRunning());
    LivySessionTest.assertNoSessionLeftRunning(10);
  }

  @Test(timeout = 180000)
  public void propertiesWithAUrlStartALivyLegacySessionThatReturnsAQuerysRows() throws Exception {
    Properties properties = new Properties();
    // With a REST URL in the properties, getSession goes through Livy instead of starting a local
    // legacy session as in SessionManagerPropertiesTest.
    properties.setProperty(SessionManager.RESTURL, livy.getUrl());
    properties.setProperty(SessionManager.USERNAME, "epuser");
    properties.setProperty(SessionManager.PASSWORD, "pw");
    properties.setProperty("spark.driver.memory", "1g");
    try {
      Session session = SessionManager.getSession(properties);
      assertTrue(SessionManager.isLegacySessionRunning());
      PartitionContainer container = new PartitionContainer();
      PartitionManager partitionManager = new PartitionManager(container);
      // A one-element array lets the lambda hand back its result; requester.join() makes the write
      // visible before request[0] is read.
      ExecutionRequest[] request = new ExecutionRequest[1];
      // The rows come back while the request runs.
      Thread requester = new Thread(() -> {
        try {
          request[0] = session.execute("SELECT id, id * 10 AS tens\nFROM range(0, 300, 1, 3)", partitionManager);
        } catch (IOException e) {
          // Runnable cannot throw the checked IOException, so the exception is wrapped.
          throw new IllegalStateException(e);
        }
      });
      requester.start();
      List<Long> tens = new ArrayList<>();
      for (Object row = container.getData(); row != null; row = container.getData()) {
        tens.add(((Number) ((Object[]) row)[1]).longValue());
      }
      requester.join();
      assertEquals(request[0].getMessage(), 1, request[0].getStatus());
      assertEquals(300, tens.size());
      // Worked check: the tens are 0, 10, …, 2990, so the sum is 10 × (0 + … + 299) = 10 × 44850 =
      // 448500.
      assertEquals(10 * 299 * 300 / 2, tens.stream().mapToLong(Long::longValue).sum());
    } finally {
      // closeSession runs in finally so that a failed assertion still ends the session.
      SessionManager.closeSession();
    }
    assertFalse(SessionManager.isSessionRunning());
    LivySessionTest.assertNoSessionLeftRunning(10);
  }

  @Test(timeout = 180000)
  public void aFailingSessionDriverStatementEndsTheStart() throws Exception {
    // The project's jar is not on this Livy's sessions' class path, so the statement starting
    // SessionDriver fails to compile.
    LivyServer withoutJar = LivyServer.start(0, null, LivySessionTest.sessionClassPath(false));
    try {
      HdepClient client = new HdepClient("epuser", "pw");
      // This start should throw IOException; the two lines after it only run if it does not.
      client.startSparkEPCS(LivySessionTest.args("-resturl", withoutJar.getUrl(), "-rmsdm", "1"));
      client.stopSparkEPCS();
      fail("The session started without SessionDriver");
    } catch (IOException expected) {
      // A failed start must leave no running session and, within 10 s, no session JVM.
      assertFalse(SessionManager.isSessionRunning());
      LivySessionTest.assertNoSessionLeftRunning(10);
    } finally {
      // Only this test's own server is stopped; the shared livy stays up for the other tests.
      withoutJar.stop();
    }
  }
}
