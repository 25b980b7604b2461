package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;

import com.ralnoro.hadoop.ep.client.HdepClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Spark job of SparkDispatchTest sent by HdepClient.dispatch to a running legacy session: the
 * table made in the session is copied through the engine stand-in into a new table there.
 */
public class SessionDispatchTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 300000)
  public void tableIsCopiedInTheSession() throws Exception {
    File root = new File(System.getProperty("project.root", "."));
    File program = folder.newFile("copy.ds2");
    Files.write(program.toPath(), "data out; set in; run;".getBytes(StandardCharsets.UTF_8));
    Vector<String> args = new Vector<>(Arrays.asList("-spark"));
    for (String setting : LegacySessionTest.sparkSettings("local[2]", folder.getRoot())) {
      args.add("-p");
      args.add(setting.startsWith("spark.driver.extraJavaOptions=")
          ? setting + " -Djava.library.path=" + new File(root, "stubs/hdepjni/target").getAbsolutePath() : setting);
    }
    args.addAll(Arrays.asList("-p", "spark.sql.warehouse.dir=" + folder.newFolder("warehouse")));
    HdepClient client = HdepClient.createHdepClient();
    client.startSparkEPCS(args);
    try {
      assertEquals(client.getLastExecutionMessage(), 0, client.executeScalaProgram(new Vector<>(Arrays.asList(
          "-scalamodeshell", "-scala", "spark.sql(\"CREATE TABLE src (name STRING, amount DOUBLE, n INT, day DATE, ts TIMESTAMP) STORED AS PARQUET\");"
          + " spark.sql(\"INSERT INTO src SELECT IF(id % 7 = 0, NULL, concat('name ', id)), IF(id % 5 = 0, NULL, id * 1.25),"
          + " IF(id % 6 = 0, NULL, CAST(id AS INT)), date_add(DATE '1959-12-25', CAST(id AS INT)),"
          + " IF(id % 9 = 0, NULL, TIMESTAMP '2021-03-04 05:06:07' + make_interval(0, 0, 0, id, id, 0, id)) FROM range(0, 300, 1, 4)\")"))));

      client.dispatch(new Vector<>(Arrays.asList("-spark", "-it", "src", "-ot", "dst", "-ds", program.getPath())));

      assertEquals(client.getLastExecutionMessage(), 0, client.executeScalaProgram(new Vector<>(Arrays.asList(
          "-scalamodeshell", "-scala", "require(spark.table(\"dst\").count == 300"
          + " && spark.sql(\"SELECT * FROM src EXCEPT ALL SELECT * FROM dst\").count == 0)"))));
    } finally {
      client.stopSparkEPCS();
    }
  }
}
