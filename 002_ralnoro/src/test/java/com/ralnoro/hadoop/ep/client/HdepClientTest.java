/*
 * Drives HdepClient end to end against one mini cluster that startCluster brings up once for the
 * class and stopCluster tears down. The tests cover configuration loading, file operations through
 * both path forms, HCatalog table metadata and partition filters, delegation tokens, and a
 * word-count job run in this JVM and through a separately launched Dispatcher. Every test shares
 * the cluster, the Derby metastore and the temporary folder, so each one uses its own directories
 * and table names.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hive.hcatalog.common.HCatConstants;
import org.apache.hive.hcatalog.common.HCatUtil;
import org.apache.hive.hcatalog.mapreduce.InputJobInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import stubs.MiniClusterLauncher;

/**
 * HdepClient as a client program calls it, on one mini DFS (plain and saswebhdfs: paths), an
 * embedded Derby metastore and Hadoop's local job runner; the Oozie form runs Dispatcher in its
 * own JVM.
 */
public class HdepClientTest {
	/**
	 * Holds the cluster configuration, the metastore database and the local files; JUnit creates
	 * it before the first test and deletes it after the last.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static MiniClusterLauncher cluster;
	private static File confDir;
	private static FileSystem hdfs;

	@BeforeClass
	public static void startCluster() throws Exception {
		confDir = tmp.newFolder("conf");
		// The cluster writes its configuration into confDir, which the Oozie test puts first on
		// the child JVM's classpath.
		cluster = MiniClusterLauncher.start(confDir, false, 1);
		hdfs = cluster.getDfsCluster().getFileSystem();
		hdfs.mkdirs(new Path("/user/epuser"));
		// Owned by epuser so that client("epuser") can create directories under it.
		hdfs.setOwner(new Path("/user/epuser"), "epuser", "supergroup");
		// Without authentication WebHDFS acts as its static web user, dr.who.
		hdfs.mkdirs(new Path("/ep"));
		hdfs.setOwner(new Path("/ep"), "dr.who", "supergroup");
		hdfs.mkdirs(new Path("/tmp"));
		// 01777 makes /tmp world-writable with the sticky bit, so any user can write the argument
		// files and job summaries kept there.
		hdfs.setPermission(new Path("/tmp"), new FsPermission((short) 01777));
		// The saswebhdfs URL is one for the whole JVM, kept from the first file system made.
		WebHdfsFileSystem.setWebhdfsURL(null);
		// An embedded Derby database in the temporary folder, created on first use, so the table
		// tests start from an empty metastore.
		System.setProperty("javax.jdo.option.ConnectionURL",
				"jdbc:derby:;databaseName=" + tmp.getRoot() + "/metastore_db;create=true");
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
	}

	@AfterClass
	public static void stopCluster() {
		// Closed first, while the database and cluster it was opened on still exist.
		MetadataHelper.closeHiveMetaStoreClient();
		WebHdfsFileSystem.setWebhdfsURL(null);
		System.clearProperty("javax.jdo.option.ConnectionURL");
		cluster.stop();
	}

	private static HdepClient client(String user) throws Exception {
		// The client for a user, null in the table and token tests, pointed at this cluster's
		// default file system and WebHDFS address before any path or job call.
		HdepClient client = HdepClient.getOrCreateHdepClient(user, "secret", null);
		client.addConfigProperty("fs.defaultFS", cluster.getConfiguration().get("fs.defaultFS"));
		client.addConfigProperty("sas.ep.webhdfsurl", cluster.getWebHdfsUrl());
		return client;
	}

	@Test
	public void configurationAndEmbeddedProcessSettings() throws Exception {
		HdepClient client = HdepClient.createHdepClient();
		assertNotNull(client.getConfigProperty("javax.jdo.option.ConnectionURL"));
		assertEquals(WebHdfsFileSystem.class.getName(), client.getConfigProperty("fs.saswebhdfs.impl"));
		client.addConfigProperty("fs.defaultFS", cluster.getConfiguration().get("fs.defaultFS"));
		// Reads -111 before any EP configuration is loaded.
		assertEquals(-111, client.getVersion());

		Configuration ep = new Configuration(false);
		ep.set("sas.ep.version.major", "1");
		ep.set("sas.ep.version.minor", "8");
		ep.set("sas.ep.version.delta", "7");
		ep.set("sas.ep.home", "/opt/sasep");
		ep.set("sas.ep.hdp.version", "3.1.4");
		try (OutputStream out = hdfs.create(new Path("/sas/ep/config/ep-config.xml"))) {
			ep.writeXml(out);
		}
		client.loadEPConfiguration();
		// The version is built from major 1, minor 8 and delta 7 as 1*100 + 8*10 + 7 = 187.
		assertEquals(187, client.getVersion());
		assertEquals("/opt/sasep", client.getEPHome());
		assertEquals("NOT_SET", client.getTKPath());
		assertEquals("3.1.4", client.getHdpVersion());
		// loadEPConfiguration also puts the HDP version into this process's environment.
		assertEquals("3.1.4", System.getenv("HDP_VERSION"));
	}

	@Test
	public void clusterFilesAsTheClientsUser() throws Exception {
		HdepClient client = client("epuser");
		byte[] data = new byte[20000];
		// Seed 3 makes the 20000 bytes the same on every run.
		new Random(3).nextBytes(data);
		File local = tmp.newFile();
		Files.write(local.toPath(), data);
		// The same round trip on a plain path under epuser's home and on a saswebhdfs: path under
		// /ep.
		for (String dir : new String[] { "/user/epuser/files", "saswebhdfs:/ep/files" }) {
			String file = dir + "/data.bin";
			assertTrue(client.makeDirectory(dir));
			assertTrue(client.isDirectory(dir));
			client.copyFromLocalFile(local.getPath(), file);
			assertTrue(client.isExist(file));
			assertFalse(client.isDirectory(file));
			assertEquals(data.length, client.getFileSize(file));
			// getFileSize gives -1 for a directory, and -2 for a missing path, as checked after
			// the delete.
			assertEquals(-1, client.getFileSize(dir));
			// dir.length() gives each pass its own local file: back18 for /user/epuser/files and
			// back20 for saswebhdfs:/ep/files.
			File back = new File(tmp.getRoot(), "back" + dir.length());
			client.copyToLocalFile(file, back.getPath());
			assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(back.toPath()));

			// Replaces the file with bytes 5 to 10004 of data, 10000 in all; the read-back
			// compares against the same range.
			client.writeToFile(new ByteArrayInputStream(data, 5, 10000), file, 4096);
			try (InputStream in = client.openFile(file)) {
				assertArrayEquals(Arrays.copyOfRange(data, 5, 10005), in.readAllBytes());
			}
			try (OutputStream out = client.createFile(file)) {
				out.write("new text".getBytes(StandardCharsets.UTF_8));
			}
			// createFile overwrites, leaving only the 8 bytes of "new text".
			assertEquals(8, client.getFileSize(file));
			assertTrue(client.deleteFile(file));
			assertFalse(client.isExist(file));
			assertEquals(-2, client.getFileSize(file));
			assertFalse(client.isDirectory(file));
		}
		assertTrue(client.makeDirectory("/user/epuser/owned"));
		// A directory made through the client belongs to the client's user.
		assertEquals("epuser", hdfs.getFileStatus(new Path("/user/epuser/owned")).getOwner());
	}

	/**
	 * A comma-delimited text table in the default database at a local folder, with no partition
	 * keys; callers may add keys before creating it.
	 */
	private static Table table(String name, File location, FieldSchema... columns) {
		StorageDescriptor sd = new StorageDescriptor();
		sd.setCols(Arrays.asList(columns));
		sd.setLocation(location.toURI().toString());
		sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
		sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
		sd.setSerdeInfo(new SerDeInfo(null, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
				Collections.singletonMap("field.delim", ",")));
		Table table = new Table();
		table.setDbName("default");
		table.setTableName(name);
		table.setTableType("MANAGED_TABLE");
		table.setSd(sd);
		table.setPartitionKeys(new ArrayList<FieldSchema>());
		return table;
	}

	@Test
	public void tableMetadataFromHCatalog() throws Exception {
		HdepClient client = client(null);
		File location = tmp.newFolder("people");
		MetadataHelper.getHiveMetaStoreClient(new Configuration()).createTable(table("people", location,
				new FieldSchema("name", "string", null), new FieldSchema("age", "int", null),
				new FieldSchema("score", "double", null)));
		assertTrue(client.doesTableExist(null, "people"));
		assertFalse(client.doesTableExist("default", "nobody"));

		// getTableMetadata returns the bytes of an HDMD document, which HdmdFactory parses.
		Hdmd hdmd = HdmdFactory.createHdmd(new ByteArrayInputStream(client.getTableMetadata(null, "people")));
		assertEquals("people", hdmd.getTableName());
		assertTrue(hdmd.getInputDir(), hdmd.getInputDir().contains(location.getPath()));
		List<String> columns = new ArrayList<>();
		for (Hdmd.Columns.Column column : hdmd.getColumns().getColumn()) {
			columns.add(column.getName() + ":" + column.getType() + ":" + column.getCType());
		}
		// Each Hive type maps to an HDMD type and a C type: string to VARCHAR and char, int to INT
		// and int32, double to DOUBLE and double.
		assertEquals(Arrays.asList("name:VARCHAR:char", "age:INT:int32", "score:DOUBLE:double"), columns);

		JobConf conf = new JobConf();
		conf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
		conf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "people");
		conf.set(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), tmp.getRoot().getPath());
		HCatWrapperUtil.configureHCatalog(conf, "default", "people");
		HCatWrapperUtil.generateHDMD(conf, "default", "people");
		// generateHDMD writes the same metadata to a file under SAS_EP_TEMP_DIR and leaves that
		// file's path in the job configuration.
		File written = new File(conf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm()));
		assertTrue(written.getName().startsWith("default.people_"));
		assertEquals(3, HdmdFactory.createHdmd(Files.newInputStream(written.toPath())).getColumns().getColumn().size());
	}

	@Test
	public void partitionFilterReachesTheJob() throws Exception {
		HiveMetaStoreClient metastore = MetadataHelper.getHiveMetaStoreClient(new Configuration());
		Table sales = table("sales", tmp.newFolder("sales"), new FieldSchema("amount", "double", null));
		sales.setPartitionKeys(Arrays.asList(new FieldSchema("region", "string", null)));
		metastore.createTable(sales);
		for (String region : new String[] { "east", "west" }) {
			// Copied from the table's descriptor, so each partition gets its own folder without
			// changing the table's location.
			StorageDescriptor sd = new StorageDescriptor(sales.getSd());
			sd.setLocation(tmp.newFolder("sales-" + region).toURI().toString());
			metastore.add_partition(new Partition(Arrays.asList(region), "default", "sales", 0, 0, sd, null));
		}

		JobConf conf = new JobConf();
		conf.set(CodeAcceleratorParms.HCAT_FILTER.getConfigParm(), "region = \"west\"");
		HCatWrapperUtil.configureHCatalog(conf, "default", "sales");
		// Of the two partitions, the region filter leaves only west in the job info that HCatalog
		// serializes into the configuration.
		InputJobInfo info = (InputJobInfo) HCatUtil.deserialize(conf.get(HCatConstants.HCAT_KEY_JOB_INFO));
		assertEquals(1, info.getPartitions().size());
		assertEquals("west", info.getPartitions().get(0).getPartitionValues().get("region"));
	}

	@Test
	public void delegationTokensNeedSecurity() throws Exception {
		HdepClient client = client(null);
		// Both calls return null here instead of a token.
		assertNull(client.handleHiveDelegationToken("localhost", 10000, "default", "/tmp"));
		assertNull(client.handleHiveMetastoreDelegationToken("/tmp"));
	}

	/**
	 * Writes two lines of six words to dir/in. Returns dispatch arguments for a job that reads
	 * dir/in and writes dir/out, with Hadoop's token-count mapper and long-sum reducer, Text keys
	 * and LongWritable values.
	 */
	private static Vector<String> wordCount(HdepClient client, String dir) throws Exception {
		try (OutputStream out = client.createFile(dir + "/in/a.txt")) {
			out.write("the quick fox\nthe lazy dog\n".getBytes(StandardCharsets.UTF_8));
		}
		return new Vector<>(Arrays.asList("-id", dir + "/in", "-od", dir + "/out",
				"-map", "org.apache.hadoop.mapred.lib.TokenCountMapper", "-red", "org.apache.hadoop.mapred.lib.LongSumReducer",
				"-okc", "org.apache.hadoop.io.Text", "-ovc", "org.apache.hadoop.io.LongWritable"));
	}

	private static String output(HdepClient client, String dir) throws Exception {
		// part-00000 holds every count in these runs, as the expected text shows.
		try (InputStream in = client.openFile(dir + "/out/part-00000")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void dispatchedWordCount() throws Exception {
		HdepClient client = client("epuser");
		client.dispatch(wordCount(client, "/user/epuser/wc"));
		assertEquals(0, client.waitForCompletion());
		assertNotNull(client.getTrackingURL());
		JobSummary summary = client.getJobSummary();
		assertEquals("SUCCEEDED", summary.getJobStatus());
		// The 2 input records are the two lines. The 5 output records are the distinct words dog,
		// fox, lazy, quick and the, with "the" counted twice.
		assertEquals(2, summary.getInputRecords());
		assertEquals(5, summary.getOutputRecords());
		assertEquals("dog\t1\nfox\t1\nlazy\t1\nquick\t1\nthe\t2\n", output(client, "/user/epuser/wc"));
	}

	@Test
	public void oozieFormRunsTheJobAndWritesItsSummary() throws Exception {
		HdepClient client = client("epuser");
		Vector<String> args = wordCount(client, "/user/epuser/oozie");
		args.addAll(Arrays.asList("-oozie", "-cnbo", "2", "-epwd", "encoded-password"));
		// With -oozie in the vector, the arguments are written under /tmp and the returned command
		// line names that file after Dispatcher -oozie.
		String command = client.serializeArgumentsVectorToFile(args, "/tmp");
		assertTrue(command, command.startsWith(Dispatcher.class.getName() + " -oozie /tmp/"));

		File action = tmp.newFile("action.xml");
		Configuration actionConf = new Configuration(false);
		// This id names the summary file that the child run leaves in /tmp.
		actionConf.set("oozie.job.id", "0000001-oozie-W");
		try (OutputStream out = Files.newOutputStream(action.toPath())) {
			actionConf.writeXml(out);
		}
		// project.root defaults to the working directory. The child JVM gets the JVM argument
		// file, the native library folder, confDir for the cluster's addresses, the built jar and
		// the classpath listed in target/test-classpath.txt.
		String root = System.getProperty("project.root", ".");
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"@" + root + "/jvm17.args", "-Djava.library.path=" + root + "/stubs/hdepjni/target",
				"-Doozie.action.conf.xml=" + action, "-cp", confDir + File.pathSeparator + root + "/target/sasep.jar"
						+ File.pathSeparator + new String(Files.readAllBytes(new File(root, "target/test-classpath.txt").toPath()),
								StandardCharsets.UTF_8).trim()));
		// The command is split on single spaces, so it must hold no quoted arguments or paths with
		// spaces.
		cmd.addAll(Arrays.asList(command.split(" ")));
		File log = tmp.newFile();
		Process dispatcher = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// The exit code goes ahead of the child's log, so a failed assertion shows the whole log.
		String logText = dispatcher.waitFor() + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(logText, logText.startsWith("0"));
		assertEquals("dog\t1\nfox\t1\nlazy\t1\nquick\t1\nthe\t2\n", output(client, "/user/epuser/oozie"));

		ByteBuffer blob;
		try (InputStream in = client.openFile("/tmp/0000001-oozie-W.epjobsummary")) {
			blob = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.BIG_ENDIAN);
		}
		// In the big-endian summary, the int at 0 is 120, where the status text starts, and the
		// int at 4 is its length, 9 for SUCCEEDED. Ints at 40, 56 and 72 give offsets of an int 2,
		// a long 2 and a long 5, which match the 2 and 5 records of the in-process run.
		assertEquals(120, blob.getInt(0));
		assertEquals("SUCCEEDED", new String(blob.array(), 120, blob.getInt(4)));
		assertEquals(2, blob.getInt(blob.getInt(5 * 8)));
		assertEquals(2, blob.getLong(blob.getInt(7 * 8)));
		assertEquals(5, blob.getLong(blob.getInt(9 * 8)));
	}
}
