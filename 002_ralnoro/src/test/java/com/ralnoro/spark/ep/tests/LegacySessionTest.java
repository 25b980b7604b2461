/*
 * Starts one session for the whole class through HdepClient.startSparkEPCS with "-spark" and the
 * driver settings from sparkSettings, then runs Scala requests and SQL queries against it. The
 * Scala requests run in order within one test because later requests use values that earlier ones
 * defined in the session. The query tests call SessionManager.getRunningSession() directly, which
 * relies on the session that startSession opened. Each query runs execute on its own thread while
 * the test thread drains rows from a PartitionContainer. On stop, the class checks that no live
 * child process of this JVM names SessionDriver on its command line.
 */
package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.hadoop.ep.client.HdepClient;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.channels.sql.PartitionContainer;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A legacy session as a client program starts it (HdepClient.startSparkEPCS, no job management
 * URL): SessionDriver in a child JVM on a local master, Scala requests, a dataset's HDMD, a
 * query's rows from every partition, and no driver process left once stopped.
 */
public class LegacySessionTest {

  /**
   * The root is also the driver's Derby home, which holds the scratch metastore; JUnit deletes it
   * after stopSession has run.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * Set once in startSession and stopped in stopSession, so every test talks to the same session
   * and its Scala values.
   */
  private static HdepClient client;

  /** The driver's Spark settings: its class path (failsafe's is a manifest jar) and a scratch metastore. */
  static String[] sparkSettings(String master, File scratch) throws Exception {
    // Without project.root the paths resolve against the working directory.
    File root = new File(System.getProperty("project.root", "."));
    // The result is the built jar followed by the entries listed in target/test-classpath.txt, for
    // example "target/sasep.jar:/a.jar:/b.jar"; trim keeps a trailing newline out of the last
    // entry.
    String classPath = new File(root, "target/sasep.jar") + File.pathSeparator
        + new String(Files.readAllBytes(new File(root, "target/test-classpath.txt").toPath()), StandardCharsets.UTF_8).trim();
    // Each entry is key=value; callers pass it after -p or split it at the first '=', so a value
    // such as the extraJavaOptions one may hold its own '='.
    return new String[] {"spark.master=" + master, "spark.driver.memory=1g", "spark.ui.enabled=false",
        "spark.driver.extraClassPath=" + classPath,
        "spark.driver.extraJavaOptions=-Dderby.system.home=" + scratch};
  }

  @BeforeClass
  public static void startSession() throws Exception {
    // The result reads -spark -p spark.master=local[2] -p spark.driver.memory=1g and so on, one -p
    // before each setting.
    Vector<String> args = new Vector<>(Arrays.asList("-spark"));
    for (String setting : sparkSettings("local[2]", folder.getRoot())) {
      args.add("-p");
      args.add(setting);
    }
    client = HdepClient.createHdepClient();
    client.startSparkEPCS(args);
  }

  @AfterClass
  public static void stopSession() throws Exception {
    client.stopSparkEPCS();
    assertFalse(client.isSparkEPCSRunning());
    // A process with no visible command line counts as an empty string, so only live children
    // whose command line names SessionDriver fail this check.
    assertFalse(ProcessHandle.current().children().anyMatch(process -> process.isAlive()
        && process.info().commandLine().orElse("").contains("SessionDriver")));
  }

  /**
   * mode is "-scalamodeshell" or "-scalamodeclass"; the returned code is 0 on success and -1 on a
   * compile error, as the tests expect.
   */
  private static int scala(String mode, String code) throws Exception {
    return client.executeScalaProgram(new Vector<>(Arrays.asList(mode, "-scala", code)));
  }

  @Test(timeout = 120000)
  public void scalaRequestsKeepTheirValuesAndReportErrors() throws Exception {
    assertTrue(client.isSparkEPCSRunning());
    assertEquals(0, scala("-scalamodeshell", "val numbers = spark.range(0, 10).toDF(\"n\")"));
    assertEquals(0, scala("-scalamodeshell", "val labelled = numbers.selectExpr(\"n\", \"concat('n', n) as label\")"));
    // Class-mode code gets its session from getSparkSession rather than the shell's spark value.
    assertEquals(0, scala("-scalamodeclass", "require(getSparkSession.range(0, 7).count == 7)"));

    // The metadata of the session value labelled comes back as UTF-8 XML, with the long n as
    // BIGINT and the concatenated label as VARCHAR.
    String hdmd = new String(client.getDatasetMetadata("labelled", 0), StandardCharsets.UTF_8);
    assertTrue(hdmd, hdmd.contains("<column name=\"n\" type=\"BIGINT\"") && hdmd.contains("<column name=\"label\" type=\"VARCHAR\""));

    // A type error returns -1 and leaves the compiler's message as the last execution message.
    assertEquals(-1, scala("-scalamodeshell", "val broken: Int = \"three\""));
    assertTrue(client.getLastExecutionMessage(), client.getLastExecutionMessage().contains("type mismatch"));
  }

  /** Runs a statement through Session.execute(sql, PartitionManager) and reads its rows as they come. */
  private static List<Object[]> query(String sql) throws Exception {
    PartitionContainer container = new PartitionContainer();
    PartitionManager partitionManager = new PartitionManager(container);
    // execute returns only when the statement ends, so it runs on another thread while this thread
    // reads rows as they arrive.
    FutureTask<ExecutionRequest> request = new FutureTask<>(
        () -> SessionManager.getRunningSession().execute(sql, partitionManager));
    new Thread(request).start();
    assertTrue(container.getRowSchema() instanceof StructType);
    List<Object[]> rows = new ArrayList<>();
    // getData hands out one Object[] of column values at a time and returns null after the last
    // row.
    for (Object row = container.getData(); row != null; row = container.getData()) {
      rows.add((Object[]) row);
    }
    // Status 1 marks a finished statement, both with rows and without (the CREATE VIEW); the 60 s
    // wait stays inside the test timeout.
    assertEquals(1, request.get(60, TimeUnit.SECONDS).getStatus());
    return rows;
  }

  @Test(timeout = 120000)
  public void aQueryFailingBeforeItsPartitionsConnectEndsTheRowsWithItsError() throws Exception {
    PartitionContainer container = new PartitionContainer();
    PartitionManager partitionManager = new PartitionManager(container);
    // assert_true fails on ids 5 to 9, so the query fails in Spark.
    FutureTask<ExecutionRequest> request = new FutureTask<>(() -> SessionManager.getRunningSession().execute(
        "SELECT ok, count(*) AS n FROM (SELECT assert_true(id < 5) AS ok FROM range(0, 10, 1, 2)) GROUP BY ok",
        partitionManager));
    new Thread(request).start();
    assertTrue(container.getRowSchema() instanceof StructType);
    try {
      // Instead of returning null, the end of the rows surfaces as an IOException that carries
      // Spark's "is not true" message.
      container.getData();
      fail("The failed query's rows ended without its error.");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("is not true"));
    }
    // A failed statement ends with status 2, unlike the 1 in query.
    assertEquals(2, request.get(60, TimeUnit.SECONDS).getStatus());
    // The partition manager runs as its own thread, which must end even though no partition
    // connected; the join waits at most 10 s.
    partitionManager.join(10000);
    assertFalse(partitionManager.isAlive());
  }

  @Test(timeout = 120000)
  public void queryRowsComeBackFromEveryPartition() throws Exception {
    // A statement without rows: no partition to wait for.
    assertEquals(0, query("CREATE TEMPORARY VIEW parts AS SELECT id, concat('row', id) AS name FROM range(0, 300, 1, 4)").size());
    TreeSet<Long> ids = new TreeSet<>();
    // The newline inside the statement checks that a multi-line statement is accepted.
    for (Object[] values : query("SELECT\nid, name FROM parts")) {
      // The view builds name as "row" plus id, so a match shows that each row's values belong
      // together.
      assertEquals("row" + values[0], values[1]);
      ids.add((Long) values[0]);
    }
    // range splits 300 ids into 4 partitions of 75; 300 distinct ids means rows came from every
    // partition.
    assertEquals(300, ids.size());
  }
}
