package com.ralnoro.hadoop.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.hadoop.ep.client.HdepClient;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.channels.sql.PartitionContainer;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.tests.LivySessionTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import stubs.DatabricksServer;

/**
 * HdepClient against the Databricks stand-in: a `databricks` session (API 1.2 execution context),
 * `-spark -databricks` jobs run as notebooks (API 2.0 workspace and jobs), and a `databrickslegacy`
 * session (SessionDriver started in a notebook run, then the socket protocol). The session's first
 * request makes the table the jobs copy, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabricksTest {

  private static final String CLUSTER = "0101-test";

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static DatabricksServer server;
  private static File dbfs;

  @BeforeClass
  public static void startServer() throws Exception {
    dbfs = folder.newFolder("dbfs");
    server = DatabricksServer.start(0, dbfs, "dapi-token", CLUSTER, "alice", "alice-pw", LivySessionTest.sessionClassPath(true));
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.stop();
    }
  }

  private static Vector<String> args(String... args) {
    return new Vector<>(Arrays.asList(args));
  }

  /** A program for the engine stand-in, which passes its input rows through. */
  private static String copyProgram() throws IOException {
    File ds2 = new File(folder.getRoot(), "copy.ds2");
    Files.write(ds2.toPath(), "data _null_; method run(); set in; end; enddata;".getBytes(StandardCharsets.UTF_8));
    return ds2.getPath();
  }

  /** A Hive text table's rows (fields split by \u0001), sorted, from the cluster's warehouse in DBFS. */
  private static List<String> tableRows(String table) throws IOException {
    List<String> rows = new ArrayList<>();
    for (File part : new File(dbfs, "user/hive/warehouse/" + table).listFiles((d, name) -> name.startsWith("part-"))) {
      rows.addAll(Files.readAllLines(part.toPath()));
    }
    Collections.sort(rows);
    return rows;
  }

  @Test
  public void aSessionRunsRequestsInOneExecutionContext() throws Exception {
    HdepClient client = new HdepClient("alice", "alice-pw", "dapi-token");
    client.setDatabricks();
    try {
      client.startSparkEPCS(args("-clusterid", CLUSTER, "-resturl", server.getUrl()));
      assertTrue(client.isSparkEPCSRunning());
      assertEquals(client.getLastExecutionMessage(), 0, client.executeScalaProgram(args("-scalamodeshell", "-scala",
          "val src = Seq((1, \"one\"), (2, \"two\"), (3, \"three\")).toDF(\"id\", \"name\")\n"
              + "src.write.saveAsTable(\"src\")")));
      assertEquals(client.getLastExecutionMessage(), 0,
          client.executeScalaProgram(args("-scalamodeshell", "-scala", "print(src.count * 10)")));
      assertEquals("30", client.getLastExecutionMessage());
      assertEquals(client.getLastExecutionMessage(), 0,
          client.executeScalaProgram(args("-scalamodeshell", "-scala", "print(\"\u65e5\u672c\")")));
      assertEquals("\u65e5\u672c", client.getLastExecutionMessage());
      String hdmd = new String(client.getDatasetMetadata("src", 64), StandardCharsets.UTF_8);
      assertTrue(hdmd, hdmd.contains("\"id\"") && hdmd.contains("\"name\""));
      // A Spark job dispatched while the session runs goes to its context.
      client.dispatch(args("-spark", "-it", "src", "-ot", "src_copy", "-ds", copyProgram()));
      assertEquals(0, client.waitForCompletion());
      assertEquals(Arrays.asList("1\u0001one", "2\u0001two", "3\u0001three"), tableRows("src_copy"));
      assertEquals(-1, client.executeScalaProgram(args("-scalamodeshell", "-scala", "src.nosuch")));
      assertTrue(client.getLastExecutionMessage(), client.getLastExecutionMessage().contains("value nosuch is not a member"));
    } finally {
      client.stopSparkEPCS();
    }
    assertFalse(client.isSparkEPCSRunning());
  }

  @Test
  public void bNotebookJobsCopyATableOrReportTheRunsFailure() throws Exception {
    HdepClient client = new HdepClient("alice", null, "dapi-token");
    client.dispatch(args("-spark", "-databricks", "-clusterid", CLUSTER, "-resturl", server.getUrl(), "-it", "src",
        "-ot", "dst", "-ds", copyProgram()));
    assertEquals(0, client.waitForCompletion());
    assertTrue(client.getTrackingURL(), client.getTrackingURL().startsWith(server.getUrl()));
    assertEquals(Arrays.asList("1\u0001one", "2\u0001two", "3\u0001three"), tableRows("dst"));

    client.dispatch(args("-spark", "-databricks", "-clusterid", CLUSTER, "-resturl", server.getUrl(), "-it", "nosuch",
        "-ot", "dst2", "-ds", copyProgram()));
    assertNotEquals(0, client.waitForCompletion());
    assertEquals("FAILED", client.getJobSummary().getJobStatus());
  }

  @Test
  public void cAWrongTokenIsRefused() throws Exception {
    HdepClient client = new HdepClient("alice", "alice-pw", "not-the-token");
    client.setDatabricks();
    try {
      client.startSparkEPCS(args("-clusterid", CLUSTER, "-resturl", server.getUrl()));
      fail("a session started with a wrong token");
    } catch (IOException e) {
      assertTrue(String.valueOf(e), String.valueOf(e).contains("403"));
    }
    assertFalse(client.isSparkEPCSRunning());
  }

  @Test
  public void dLegacySessionStartedInANotebookRunsRequestsAndQueries() throws Exception {
    Properties properties = new Properties();
    properties.setProperty(SessionManager.RESTURL, server.getUrl());
    properties.setProperty(SessionManager.CLUSTERID, CLUSTER);
    properties.setProperty(SessionManager.USERNAME, "alice");
    properties.setProperty(SessionManager.AUTH_TOKEN, "dapi-token");
    HdepClient client = HdepClient.createHdepClient();
    try {
      SessionManager.getSession(properties);
      assertTrue(SessionManager.isLegacySessionRunning());
      assertTrue(client.getTrackingURL(), client.getTrackingURL().startsWith(server.getUrl()));
      assertEquals(0, client.executeScalaProgram(args("-scalamodeshell", "-scala", "val step = 2")));
      assertEquals(client.getLastExecutionMessage(), 0, client.executeScalaProgram(args("-scalamodeshell", "-scala",
          "spark.range(0, 9).where(s\"id % $step == 0\").createOrReplaceTempView(\"evens\")")));

      PartitionContainer container = new PartitionContainer();
      PartitionManager partitionManager = new PartitionManager(container);
      FutureTask<ExecutionRequest> request = new FutureTask<>(
          () -> SessionManager.getRunningSession().execute("SELECT id FROM evens", partitionManager));
      new Thread(request).start();
      container.getRowSchema();
      List<String> rows = new ArrayList<>();
      for (Object row = container.getData(); row != null; row = container.getData()) {
        rows.add(Arrays.toString((Object[]) row));
      }
      assertEquals(1, request.get(60, TimeUnit.SECONDS).getStatus());
      Collections.sort(rows);
      assertEquals(Arrays.asList("[0]", "[2]", "[4]", "[6]", "[8]"), rows);
    } finally {
      client.stopSparkEPCS();
    }
    assertFalse(client.isSparkEPCSRunning());
  }
}
