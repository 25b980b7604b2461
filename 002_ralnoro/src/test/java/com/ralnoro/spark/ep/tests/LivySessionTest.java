/*
 * Tests the interactive Livy session type against a stubs LivyServer started once per class. The
 * class also holds helpers that the other Livy tests reuse: the sessions' class path, a Vector
 * builder for client arguments, and a count of the server's live session JVMs. That count reads
 * /proc, so it depends on a Linux-style process file system. Each test starts its own client
 * session and runs Scala requests in order so that later ones see earlier values. Each then checks
 * that stopping the session, or leaving it idle past its timeout, leaves no session JVM behind.
 */
package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnoro.hadoop.ep.client.HdepClient;

import stubs.LivyServer;

/**
 * HdepClient's interactive Livy session (session type livy: -resturl with
 * sas.epcs.session.type=interactive) against the Livy stand-in, in this JVM.
 */
public class LivySessionTest {

  public static final File ROOT = new File(System.getProperty("project.root", "."));

  private static LivyServer livy;

  /** The class path the stand-in's sessions get: the project's jar, the stand-ins, the dependencies. */
  public static String sessionClassPath(boolean withProjectJar) throws Exception {
    // The order is test classes, then the project jar if requested, then the dependencies; without
    // the jar a session cannot load SessionDriver, which LivyLegacySessionTest relies on.
    return new File(ROOT, "target/test-classes") + File.pathSeparator
        + (withProjectJar ? new File(ROOT, "target/sasep.jar") + File.pathSeparator : "")
        + new String(Files.readAllBytes(new File(ROOT, "target/test-classpath.txt").toPath())).trim();
  }

  @BeforeClass
  public static void startLivy() throws Exception {
    livy = LivyServer.start(0, null, sessionClassPath(true));
  }

  @AfterClass
  public static void stopLivy() {
    if (livy != null) {
      livy.stop();
    }
  }

  /**
   * The client's methods take their arguments as a Vector.
   */
  static Vector<String> args(String... args) {
    return new Vector<>(Arrays.asList(args));
  }

  /** The Livy stand-in's session JVMs (children of this JVM) still alive. */
  static long sessionJvms() {
    return ProcessHandle.current().children().filter(p -> {
      try {
        // /proc/<pid>/cmdline separates arguments with NUL bytes, so contains finds the class name
        // anywhere on the command line.
        return new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/cmdline"))).contains("stubs.LivyReplDriver");
      } catch (IOException e) {
        return false; // it has ended
      }
    }).count();
  }

  /** Waits up to the given seconds for every session JVM of the stand-in to end. */
  static void assertNoSessionLeftRunning(int seconds) throws Exception {
    // Polls once a second and stops early once none is left, then checks one last time; with 5, a
    // JVM still alive after about 5 s fails the test.
    for (int i = 0; i < seconds && sessionJvms() > 0; i++) {
      Thread.sleep(1000);
    }
    assertEquals(0, sessionJvms());
  }

  @Test
  public void scalaRequestsShareOneSessionThatStopDeletes() throws Exception {
    HdepClient client = new HdepClient("epuser", "pw");
    // startSparkEPCS returns the session's tracking URL.
    String trackingUrl = client.startSparkEPCS(args("-resturl", livy.getUrl(), "-p", "sas.epcs.session.type=interactive",
        "-rmsdm", "1"));
    try {
      assertTrue(trackingUrl, trackingUrl.startsWith("http://"));
      // One request holds two lines, and the echo of the second shows total as a Long of 3.
      assertEquals(0, client.executeScalaProgram(args("-scala", "val df = spark.range(3).toDF(\"n\")\nval total = df.count")));
      assertTrue(client.getLastExecutionMessage(), client.getLastExecutionMessage().contains("total: Long = 3"));
      assertEquals(0, client.executeScalaProgram(args("-scala", "println(total * 2)")));
      // The message is exactly what println wrote; trim drops its newline.
      assertEquals("6", client.getLastExecutionMessage().trim());
      String hdmd = new String(client.getDatasetMetadata("df", 0), StandardCharsets.UTF_8);
      assertTrue(hdmd, hdmd.contains("<column name=\"n\" type=\"BIGINT\""));
      // A compile error returns -1 along with the compiler's message.
      assertEquals(-1, client.executeScalaProgram(args("-scala", "total.foo")));
      assertTrue(client.getLastExecutionMessage(), client.getLastExecutionMessage().contains("value foo is not a member of Long"));
    } finally {
      client.stopSparkEPCS();
    }
    assertFalse(client.isSparkEPCSRunning());
    assertNoSessionLeftRunning(5);
  }

  @Test
  public void anIdleSessionEndsAfterItsTimeout() throws Exception {
    HdepClient client = new HdepClient("epuser", "pw");
    // The -rmtimeout 2 setting is what should make the idle session end; up to 30 s are allowed
    // for its JVM to go.
    client.startSparkEPCS(args("-resturl", livy.getUrl(), "-p", "sas.epcs.session.type=interactive", "-rmsdm", "1",
        "-rmtimeout", "2"));
    try {
      assertEquals(0, client.executeScalaProgram(args("-scala", "val x = 1")));
      assertNoSessionLeftRunning(30);
      // Once the session has ended, the next request fails and the client no longer reports a
      // running session.
      assertEquals(-1, client.executeScalaProgram(args("-scala", "x")));
      assertFalse(client.isSparkEPCSRunning());
    } finally {
      // Stop is still called on a session that already ended, and the test passes only if that
      // does not throw.
      client.stopSparkEPCS();
    }
  }
}
