package com.ralnoro.hadoop.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.spark.ep.tests.LivySessionTest;

import stubs.AadTokenServer;
import stubs.LivyServer;

/**
 * SynapseClient as a user runs it (its own JVM, stdin lines), against the Livy stand-in and the
 * Azure AD token endpoint stand-in on port 443, reached through a hosts file and a trust store
 * (stubs/aad/build.sh).
 */
public class SynapseClientTest {

  private static final File ROOT = LivySessionTest.ROOT;
  public static final File AAD = new File(ROOT, "stubs/aad/target");

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static AadTokenServer aad;
  public static LivyServer livy;

  @BeforeClass
  public static void startServers() throws Exception {
    // The token server listens on 443 with the app id and secret that rbac files are checked
    // against. Livy takes a free port (0), and its URL is later passed to the client with -u.
    aad = AadTokenServer.start(new File(AAD, "aad.p12").getPath(), 443, "ep-app", "ep-secret", "signing-key");
    livy = LivyServer.start(0, "signing-key", LivySessionTest.sessionClassPath(true));
  }

  @AfterClass
  public static void stopServers() {
    // Each server is stopped only if its start returned, so a failure in startServers does not add
    // a NullPointerException here.
    if (livy != null) {
      livy.stop();
    }
    if (aad != null) {
      aad.stop();
    }
  }

  /**
   * Writes a JSON file with appId, password, tenant and displayName into the class's temporary
   * folder. The appId always matches the token server's, so only the password decides whether the
   * token request succeeds.
   */
  private static String rbac(String password) throws IOException {
    File file = folder.newFile();
    Files.write(file.toPath(), ("{\"appId\":\"ep-app\",\"password\":\"" + password
        + "\",\"tenant\":\"tenant-1\",\"displayName\":\"EP test principal\"}").getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  /** Runs SynapseClient with the given rbac file and stdin; returns its exit code and output. */
  private static Object[] runClient(String rbacFile, String stdin) throws Exception {
    // The child gets the same option file and class path as the build, plus the hosts file, trust
    // store and trust store password, then the Livy URL and the rbac file.
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "@" + new File(ROOT, "jvm17.args"),
        "-Djdk.net.hosts.file=" + new File(AAD, "hosts"),
        "-Djavax.net.ssl.trustStore=" + new File(AAD, "truststore.p12"),
        "-Djavax.net.ssl.trustStorePassword=changeit",
        "-cp", new File(ROOT, "target/sasep.jar") + File.pathSeparator
            + new String(Files.readAllBytes(new File(ROOT, "target/test-classpath.txt").toPath())).trim(),
        "com.ralnoro.hadoop.ep.client.SynapseClient", "-u", livy.getUrl(), "-f", rbacFile);
    File log = folder.newFile();
    Process client = pb.redirectErrorStream(true).redirectOutput(log).start();
    // Closing stdin after writing gives the client its end of input. The first test relies on this
    // for the session shutdown it checks.
    try (OutputStream in = client.getOutputStream()) {
      in.write(stdin.getBytes(StandardCharsets.UTF_8));
    }
    // Waits at most 240 seconds and fails if the client is still running. exitValue is read only
    // after it has ended.
    assertTrue("SynapseClient did not end", client.waitFor(240, TimeUnit.SECONDS));
    return new Object[] { client.exitValue(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) };
  }

  @Test
  public void statementsRunInALivySessionThatIsDeletedAtEndOfInput() throws Exception {
    // Three lines in turn: a definition, an expression on it, and a statement that does not
    // compile. The output must show each result and, after end of input, a shutdown status of 200.
    Object[] run = runClient(rbac("ep-secret"), "val x = 21\nx * 2\nx.foo\n");
    String out = (String) run[1];
    assertEquals(out, 0, run[0]);
    assertTrue(out, out.contains("x: Int = 21"));
    assertTrue(out, out.contains("res0: Int = 42"));
    assertTrue(out, out.contains("error: value foo is not a member of Int"));
    assertTrue(out, out.contains("Shutdown status: 200"));
  }

  @Test
  public void aWrongSecretEndsWithTheTokenEndpointsRefusal() throws Exception {
    // With a wrong password the token endpoint answers 401 invalid_client. The client must then
    // exit non-zero without ever reporting that it is ready.
    Object[] run = runClient(rbac("not-the-secret"), "val x = 21\n");
    String out = (String) run[1];
    assertNotEquals(out, 0, run[0]);
    assertTrue(out, out.contains("HTTP: 401") && out.contains("invalid_client"));
    assertTrue(out, !out.contains("Ready for user interaction"));
  }
}
