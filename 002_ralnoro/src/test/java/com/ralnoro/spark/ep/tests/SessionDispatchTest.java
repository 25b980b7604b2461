/*
 * Starts one legacy session per class with the settings from LegacySessionTest plus a warehouse
 * folder. The native library path stubs/hdepjni/target is added to the driver's Java options. A
 * Scala request then creates and fills table src. Each test sends Scala through scala() in shell
 * mode, and the checks are require calls inside that Scala, so the assertions run in the session.
 * scala() fails the test with the session's last message whenever a request does not return 0.
 */
package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;

import com.ralnoro.hadoop.ep.client.HdepClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Spark jobs in a running legacy session, on the table made there: the table job of
 * SparkDispatchTest sent by HdepClient.dispatch, and SASContext's functions called from Scala
 * (runModel, createOutputTable, the dataset to file, dataset to pair and pair to dataset
 * functions) and Version.saveEPVersionToTable, each result checked in the session.
 */
public class SessionDispatchTest {

  /**
   * The root holds the program, the warehouse, the output files folder and the driver's Derby
   * home.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static HdepClient client;
  private static File program;

  /**
   * The last execution message is the assertion's text, so a failed request shows the session's
   * error.
   */
  private static void scala(String code) throws Exception {
    assertEquals(client.getLastExecutionMessage(), 0,
        client.executeScalaProgram(new Vector<>(Arrays.asList("-scalamodeshell", "-scala", code))));
  }

  @BeforeClass
  public static void startSession() throws Exception {
    File root = new File(System.getProperty("project.root", "."));
    program = folder.newFile("copy.ds2");
    Files.write(program.toPath(), "data out; set in; run;".getBytes(StandardCharsets.UTF_8));
    // Keeps the tables in the temporary folder instead of the working directory.
    Vector<String> args = new Vector<>(Arrays.asList("-spark", "-p", "spark.sql.warehouse.dir=" + folder.newFolder("warehouse")));
    for (String setting : LegacySessionTest.sparkSettings("local[2]", folder.getRoot())) {
      args.add("-p");
      // The library path is appended to the existing extraJavaOptions value, so the Derby home
      // option stays in the same setting.
      args.add(setting.startsWith("spark.driver.extraJavaOptions=")
          ? setting + " -Djava.library.path=" + new File(root, "stubs/hdepjni/target").getAbsolutePath() : setting);
    }
    client = HdepClient.createHdepClient();
    client.startSparkEPCS(args);
    // src gets 300 rows in 4 partitions, with a null name every 7th id, amount every 5th, n every
    // 6th and ts every 9th; id 0 has all four null and day 1959-12-25.
    scala("spark.sql(\"CREATE TABLE src (name STRING, amount DOUBLE, n INT, day DATE, ts TIMESTAMP) STORED AS PARQUET\");"
        + " spark.sql(\"INSERT INTO src SELECT IF(id % 7 = 0, NULL, concat('name ', id)), IF(id % 5 = 0, NULL, id * 1.25),"
        + " IF(id % 6 = 0, NULL, CAST(id AS INT)), date_add(DATE '1959-12-25', CAST(id AS INT)),"
        + " IF(id % 9 = 0, NULL, TIMESTAMP '2021-03-04 05:06:07' + make_interval(0, 0, 0, id, id, 0, id)) FROM range(0, 300, 1, 4)\")");
  }

  @AfterClass
  public static void stopSession() throws Exception {
    client.stopSparkEPCS();
  }

  @Test(timeout = 300000)
  public void dispatchedTableJobCopiesTheTable() throws Exception {
    // -it names the input table, -ot the output table and -ds the program file.
    client.dispatch(new Vector<>(Arrays.asList("-spark", "-it", "src", "-ot", "dst", "-ds", program.getPath())));
    // A count of 300 and an empty EXCEPT ALL mean that dst holds every row of src, with duplicates
    // counted.
    scala("require(spark.table(\"dst\").count == 300 && spark.sql(\"SELECT * FROM src EXCEPT ALL SELECT * FROM dst\").count == 0)");
  }

  @Test(timeout = 300000)
  public void contextFunctionsCopyTheTable() throws Exception {
    String files = new File(folder.getRoot(), "files").getPath();
    // The output schema and table are set before createOutputTable so that modelled exists for
    // insertInto.
    scala("val src = spark.table(\"src\"); val ctx = SASContextBuilder.createSASContext(spark, \"" + program + "\", false);"
        + " ctx.getTaskContext.setOutputSchemaName(\"default\"); ctx.getTaskContext.setOutputTable(\"modelled\");"
        + " val model = ctx.runModel(src); ctx.createOutputTable; model.write.insertInto(\"modelled\");"
        + " require(spark.sql(\"SELECT * FROM src EXCEPT ALL SELECT * FROM modelled\").count == 0)");
    // src from the previous request is still defined in the shell; deleteOutputFolder empties the
    // folder first, and 300 text lines mean one per row.
    scala("val ctx2 = SASContextBuilder.createSASContext(spark, \"" + program + "\", false);"
        + " ctx2.getTaskContext.setOutputFileName(\"" + files + "\"); InMemoryDriver.deleteOutputFolder(ctx2.getTaskContext);"
        + " src.foreachPartition(ctx2.createDatasetToFileFunction(src)); require(spark.read.text(\"" + files + "\").count == 300)");
    // Pairs keyed by n go back through a second context whose input is the first one's output.
    scala("val cols = src.select(\"name\", \"amount\", \"n\"); val ctx3 = SASContextBuilder.createSASContext(spark, \"" + program + "\", false);"
        + " val pairs = cols.javaRDD.mapPartitionsToPair(ctx3.createDatasetToPairFunction(cols, \"n\"));"
        + " val ctx4 = SASContextBuilder.createSASContext(spark, \"" + program + "\", false);"
        + " ctx4.getTaskContext.setInputMetadataInfo(ctx3.getTaskContext.getOutputMetadataInfo);"
        + " val back = ctx4.createDataset(pairs.mapPartitions(ctx4.createFilePairToDatasetFunction));"
        + " require(back.count == 300 && back.except(cols).count == 0)");
    // ep_version must hold exactly one row, pairing the given name with the local version.
    scala("com.ralnoro.hadoop.ep.Version.saveEPVersionToTable(\"sas-hadoopmrep\", \"ep_version\");"
        + " require(spark.table(\"ep_version\").collect.toSeq == Seq(Row(\"sas-hadoopmrep\", com.ralnoro.hadoop.ep.Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION)))");
  }
}
