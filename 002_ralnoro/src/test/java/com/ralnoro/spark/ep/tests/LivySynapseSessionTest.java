package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.hadoop.ep.tests.SynapseClientTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HdepClient's Synapse session (session type livysynapse: -resturl with -synapse), run by the
 * example client stubs.EpcsClient (stubs/epcsclient) in its own JVM, which reaches the Azure AD token stand-in on
 * port 443 through a hosts file and a trust store (stubs/aad/build.sh); the Livy stand-in takes only
 * that endpoint's tokens.
 */
public class LivySynapseSessionTest {

  private static final File AAD = SynapseClientTest.AAD;

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /** The same Azure AD and Livy stand-ins as SynapseClientTest. */
  @BeforeClass
  public static void startServers() throws Exception {
    SynapseClientTest.startServers();
  }

  @AfterClass
  public static void stopServers() {
    SynapseClientTest.stopServers();
  }

  @Test
  public void scalaRequestsShareOneSynapseSessionThatStopDeletes() throws Exception {
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "@" + new File(LivySessionTest.ROOT, "jvm17.args"), "-Djdk.net.hosts.file=" + new File(AAD, "hosts"),
        "-Djavax.net.ssl.trustStore=" + new File(AAD, "truststore.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
        "-cp", LivySessionTest.sessionClassPath(true), "stubs.EpcsClient", "-u", "ep-app", "-pwd", "ep-secret",
        "-resturl", SynapseClientTest.livy.getUrl(), "-synapse", "-tenantid", "tenant-1", "-rmsdm", "1",
        "-shell", "val df = spark.range(4).toDF(\"n\")\nval total = df.count", "-shell", "println(total * 2)",
        "-hdmd", "df");
    File log = folder.newFile();
    Process client = pb.redirectErrorStream(true).redirectOutput(log).start();
    assertTrue("EpcsClient did not end", client.waitFor(240, TimeUnit.SECONDS));
    String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    assertEquals(out, 0, client.exitValue());
    assertTrue(out, out.contains("Azure access token has been generated."));
    assertTrue(out, out.contains("total: Long = 4"));
    assertTrue(out, out.contains("rc=0: 8\n"));
    assertTrue(out, out.contains("<column name=\"n\" type=\"BIGINT\""));
    assertTrue(out, out.contains("Session stopped, running: false"));
    LivySessionTest.assertNoSessionLeftRunning(5);
  }
}
