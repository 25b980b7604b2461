/*
 * Exercises DbfsClient against a local HTTP server that is started for each test with its own
 * folder, token and cluster id. The first test takes one client through the main operations in
 * turn: creating a directory, uploading and downloading a file, writing blocks through a handle,
 * ranged reads, recursive delete, a cluster config round trip and the Spark version. The second
 * test checks that a wrong token surfaces as an IOException whose message contains 403.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.DatabricksServer;

/** DbfsClient against the Databricks stand-in in stubs/dbfs. */
public class DbfsClientTest {
	private static final String TOKEN = "dapi-test-token";
	private static final String CLUSTER = "0101-120000-test";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DatabricksServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the server pick a free port, which getUrl then reports.
		server = DatabricksServer.start(0, tmp.newFolder("dbfs"), TOKEN, CLUSTER);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void filesAndClusterConfRoundTrip() throws Exception {
		// 1536 × 1024 = 1,572,864 bytes, filled from a seed of 5 so every run sends the same data.
		byte[] data = new byte[1536 * 1024];
		new Random(5).nextBytes(data);
		File local = tmp.newFile("in.bin");
		Files.write(local.toPath(), data);
		// The REST URL ends in /api/2.0, and the token is wrapped in a CipherInfo.
		DbfsClient dbfs = DbfsClient.create().setRestUrl(server.getUrl() + "/api/2.0")
				.setToken(new CipherInfo(TOKEN)).setClusterID(CLUSTER);

		assertTrue(dbfs.makeDirectory("/ep/data"));
		assertTrue(dbfs.isDirectory("/ep/data"));
		dbfs.copyFileFromLocal(local.getPath(), "/ep/data/in.bin");
		assertTrue(dbfs.isExist("/ep/data/in.bin"));
		assertFalse(dbfs.isDirectory("/ep/data/in.bin"));
		assertEquals(data.length, dbfs.getFileSize("/ep/data/in.bin"));
		File back = new File(tmp.getRoot(), "back.bin");
		dbfs.copyFileToLocal("/ep/data/in.bin", back.getPath());
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));

		long handle = dbfs.openFile("/ep/data/blocks.bin", true);
		dbfs.writeBlockToFile(handle, Arrays.copyOf(data, 20000));
		dbfs.writeToFile(handle, "tail");
		dbfs.closeStream(handle);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		dbfs.open("/ep/data/blocks.bin").transferTo(read);
		// The expected file is the first 20000 data bytes followed by the 4 bytes of "tail", 20004
		// bytes in all.
		byte[] expected = Arrays.copyOf(data, 20004);
		System.arraycopy("tail".getBytes(), 0, expected, 20000, 4);
		assertArrayEquals(expected, read.toByteArray());
		// readFile takes an offset and a length: at offset 20000, length 4 reads "tail" and length
		// 2 reads "ta".
		assertEquals("tail", dbfs.readFile("/ep/data/blocks.bin", 20000, 4));
		assertEquals("ta", dbfs.readFile("/ep/data/blocks.bin", 20000, 2));

		// Deleting the directory also removes the file inside it, as the next check confirms.
		assertTrue(dbfs.deleteFile("/ep/data"));
		assertFalse(dbfs.isExist("/ep/data/in.bin"));

		dbfs.setConfigProperty("spark.sql.shuffle.partitions", "7");
		assertEquals("7", dbfs.getConfigProperty("spark.sql.shuffle.partitions"));
		// The expected value is the version of the Spark library on the test class path.
		assertEquals(org.apache.spark.package$.MODULE$.SPARK_VERSION(), dbfs.getSparkVersion());
	}

	@Test
	public void wrongTokenIsRefused() throws Exception {
		// Unlike the first test, this uses the three-argument constructor with the bare server
		// URL.
		DbfsClient dbfs = new DbfsClient(server.getUrl(), "not-the-token", CLUSTER);
		try {
			dbfs.isExist("/");
			fail("a wrong token was accepted");
		} catch (IOException e) {
			// The message is also passed as the assertion text, so a failure shows what was
			// returned.
			assertTrue(e.getMessage(), e.getMessage().contains("403"));
		}
	}
}
