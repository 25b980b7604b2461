package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.hadoop.ep.client.Dispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dispatcher -spark jobs as the README runs them, on a local Spark with Hive (the driver runs in
 * this JVM) and the engine stand-in passing rows through: a table of strings, doubles, integers,
 * dates and timestamps with nulls, in four partitions, is copied into a new table through each
 * output channel (the last one reading a statement's result); text files come out line by line in the output folder; a program file that does
 * not exist fails the job.
 */
public class SparkDispatchTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static final String[] SETTINGS = { "spark.master", "spark.ui.enabled", "spark.sql.warehouse.dir",
      "spark.hadoop.javax.jdo.option.ConnectionURL", "spark.sas.ep.output.storage.level" };
  private static File program;

  private static SparkSession spark() {
    // A driver run in this JVM leaves its launcher connection in the system properties.
    System.clearProperty("spark.launcher.port");
    System.clearProperty("spark.launcher.secret");
    return SparkSession.builder().enableHiveSupport().getOrCreate();
  }

  @BeforeClass
  public static void createTable() throws IOException {
    System.setProperty("spark.master", "local[2]");
    System.setProperty("spark.ui.enabled", "false");
    System.setProperty("spark.sql.warehouse.dir", tmp.newFolder("warehouse").getPath());
    System.setProperty("spark.hadoop.javax.jdo.option.ConnectionURL",
        "jdbc:derby:;databaseName=" + tmp.getRoot() + "/metastore_db;create=true");
    program = tmp.newFile("copy.ds2");
    Files.write(program.toPath(), "data out; set in; run;".getBytes(StandardCharsets.UTF_8));
    spark().sql("CREATE TABLE src (name STRING, amount DOUBLE, n INT, day DATE, ts TIMESTAMP) STORED AS PARQUET");
    spark().sql("INSERT INTO src SELECT IF(id % 7 = 0, NULL, concat('name ', id)), IF(id % 5 = 0, NULL, id * 1.25),"
        + " IF(id % 6 = 0, NULL, CAST(id - 100 AS INT)), date_add(DATE '1959-12-25', CAST(id AS INT)),"
        + " IF(id % 9 = 0, NULL, TIMESTAMP '2021-03-04 05:06:07' + make_interval(0, 0, 0, id, id, 0, id / 8))"
        + " FROM range(0, 300, 1, 4)");
  }

  @AfterClass
  public static void stop() {
    spark().stop();
    for (String name : SETTINGS) {
      System.clearProperty(name);
    }
  }

  @Test
  public void tableIsCopiedThroughEachOutputChannel() throws Exception {
    for (String level : new String[] { "HEAP", "MMAP", "MMAP2" }) {
      String table = "dst_" + level.toLowerCase();
      // The last copy reads its input through a statement.
      String[] input = level.equals("MMAP2") ? new String[] { "-sqlstmt", "SELECT * FROM src" } : new String[] { "-it", "src" };
      Dispatcher.main(new String[] { "-spark", input[0], input[1], "-ot", table, "-ds", program.getPath(),
          "-p", "spark.sas.ep.output.storage.level=" + level });
      SparkSession spark = spark();
      assertEquals(level, 300, spark.table(table).count());
      assertEquals(level, 0, spark.sql("SELECT * FROM src EXCEPT ALL SELECT * FROM " + table).count());
    }
    assertTrue(spark().sql("SELECT * FROM dst_mmap2 WHERE name IS NULL AND ts IS NULL").count() > 0);
  }

  @Test
  public void partitionColumnsOfTheOutputTableKeepTheirTypes() {
    assertEquals(Arrays.asList("a", "b"), MetadataHelper.getPartitionedColumnsFromOutputTableOptions(
        "PARTITIONED BY (a DECIMAL(10,2), b STRING) STORED AS ORC"));
  }

  @Test
  public void textFilesAreCopiedLineByLine() throws Exception {
    File in = tmp.newFolder("text");
    Files.write(new File(in, "a.txt").toPath(), "the quick fox\n\njumps over\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(in, "b.txt").toPath(), "the lazy dog\n".getBytes(StandardCharsets.UTF_8));
    File hdmd = tmp.newFile("lines.xml");
    Files.write(hdmd.toPath(), ("<hdmd fileType=\"DELIMITED\"><columns>"
        + "<column name=\"line\" type=\"VARCHAR\" bytelength=\"100\"/></columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "lines");
    Dispatcher.main(new String[] { "-spark", "-im", hdmd.getPath(), "-id", in.getPath(),
        "-om", new File(tmp.getRoot(), "lines-out.xml").getPath(), "-od", out.getPath(), "-ds", program.getPath() });
    List<String> lines = new ArrayList<>();
    for (File part : out.listFiles((dir, name) -> name.startsWith("part-"))) {
      lines.addAll(Files.readAllLines(part.toPath()));
    }
    lines.sort(null);
    assertEquals(Arrays.asList("", "jumps over", "the lazy dog", "the quick fox"), lines);
  }

  @Test
  public void aMissingProgramFileFailsTheJob() throws Exception {
    try {
      Dispatcher.main(new String[] { "-spark", "-it", "src", "-ot", "dst_none", "-ds", tmp.getRoot() + "/none.ds2" });
      fail("The job ran without its program.");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("SAS Embedded Process job ended unsuccessfully."));
    }
  }
}
