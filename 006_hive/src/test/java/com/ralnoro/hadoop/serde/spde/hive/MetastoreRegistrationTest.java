package com.ralnoro.hadoop.serde.spde.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SpdDataSetWriter;

/**
 * Registers a data set with MetastoreRegistration (run as its own JVM, as a user runs it) in an
 * embedded Derby metastore under target/, then reads the table with Spark SQL on that metastore.
 */
public class MetastoreRegistrationTest {

	private static final File work = new File("target/hive-registration-test").getAbsoluteFile();
	private static final String metastoreUrl = "jdbc:derby:;databaseName=" + work + "/metastore_db;create=true";
	private static final File data = new File(work, "data");

	@BeforeClass
	public static void registerDataSet() throws Exception {
		FileUtils.deleteDirectory(work);
		data.mkdirs();
		System.setProperty("derby.stream.error.file", new File(work, "derby.log").getPath());
		SpdDataSetWriter.write(new Path(data.toURI()), "sales",
				new String[] { "Name:char:8", "Amount:num:8", "Day:num:8:DATE", "At:num:8:TIME", "Stamp:num:8:DATETIME" },
				Arrays.asList("Smith,12.5,2022-01-01,01:02:03,2022-01-01 01:02:03", "Jones,,1959-12-31,23:59:59,"),
				new Configuration());

		String[] result = run("-table", "sales", "-mdflocation", data.getPath());
		assertEquals(result[1], "0", result[0]);
	}

	@AfterClass
	public static void cleanUp() throws IOException {
		FileUtils.deleteDirectory(work);
	}

	@Test
	public void registeringAgainExitsOne() throws Exception {
		assertEquals("1", run("-table", "sales", "-mdflocation", data.getPath())[0]);
	}

	@Test
	public void usageAndMissingLocation() throws Exception {
		assertEquals("255", run("-table")[0]);

		String[] missing = run("-table", "sales", "-mdflocation", new File(work, "missing").getPath());
		assertEquals("1", missing[0]);
		String message = ResourceBundle.getBundle("com.ralnoro.hadoop.serde.spde.hive.utilities.Resources")
				.getString("metastore.registration.table.invalid.location.error.txt");
		assertTrue(missing[1], missing[1].contains(message));
	}

	@Test
	public void sparkSqlReadsTheTable() {
		SparkSession spark = SparkSession.builder().master("local[2]").appName("MetastoreRegistrationTest")
				.config("spark.ui.enabled", "false")
				.config("spark.sql.warehouse.dir", new File(work, "warehouse").toURI().toString())
				.config("spark.hadoop.javax.jdo.option.ConnectionURL", metastoreUrl)
				.enableHiveSupport().getOrCreate();
		try {
			List<Row> rows = spark.sql("SELECT * FROM sales").collectAsList();
			assertEquals(2, rows.size());
			Row smith = rows.get(0);
			assertEquals("Smith", smith.getString(0));
			assertEquals(12.5, smith.getDouble(1), 0);
			assertEquals("2022-01-01", smith.getDate(2).toString());
			assertEquals("01:02:03", smith.getString(3));
			assertEquals("2022-01-01 01:02:03.0", smith.getTimestamp(4).toString());
			Row jones = rows.get(1);
			assertEquals("Jones", jones.getString(0));
			assertTrue(jones.isNullAt(1));
			assertEquals("1959-12-31", jones.getDate(2).toString());
			assertEquals("23:59:59", jones.getString(3));
			assertNull(jones.get(4));
		} finally {
			spark.stop();
		}
	}

	/** Runs MetastoreRegistration in a new JVM; returns its exit code and output. */
	private static String[] run(String... args) throws Exception {
		String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String[] command = new String[] { System.getProperty("java.home") + "/bin/java", "-cp", classpath,
				"-Djavax.jdo.option.ConnectionURL=" + metastoreUrl, MetastoreRegistration.class.getName() };
		command = Arrays.copyOf(command, command.length + args.length);
		System.arraycopy(args, 0, command, command.length - args.length, args.length);
		Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { Integer.toString(process.waitFor()), output };
	}
}
