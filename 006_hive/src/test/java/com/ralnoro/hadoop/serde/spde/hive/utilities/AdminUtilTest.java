package com.ralnoro.hadoop.serde.spde.hive.utilities;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

import stubs.MiniClusterLauncher;

/** AdminUtil's listings against Hadoop's mini HDFS and YARN clusters. */
public class AdminUtilTest {

	private static String run(Configuration conf, String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			assertEquals(0, ToolRunner.run(conf, new AdminUtil(), args));
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void listsDataNodesAndNodeManagers() throws Exception {
		File confDir = new File("target/adminutil-test-conf");
		MiniClusterLauncher cluster = MiniClusterLauncher.start(confDir, true, 1);
		try {
			assertEquals("localhost", run(cluster.getConfiguration(), "-listdatanodes"));
			cluster.getYarnCluster().waitForNodeManagersToConnect(10000);
			assertEquals("localhost", run(cluster.getConfiguration(), "-listyarnnodes"));
		} finally {
			cluster.stop();
			FileUtils.deleteDirectory(confDir);
		}
	}
}
