/*
 * Tests the saswebhdfs file system through Hadoop's FileSystem API. Each test class starts a mini
 * cluster once and makes /ep writable for WebHDFS's unauthenticated user. fileSystem() sets the
 * credentials and maps the scheme to WebHdfsFileSystem and the cluster's WebHDFS URL, then
 * resolves a FileSystem from a saswebhdfs path. One test runs a full file lifecycle. The other
 * checks that a write outside /ep fails with the path in the error.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.MiniClusterLauncher;

/** The saswebhdfs file system through Hadoop's FileSystem API, against the mini cluster's WebHDFS. */
public class WebHdfsFileSystemTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static MiniClusterLauncher cluster;

	@BeforeClass
	public static void startCluster() throws IOException {
		// The cluster's configuration goes into a folder under the class-scoped TemporaryFolder,
		// which the rule removes after the class.
		cluster = MiniClusterLauncher.start(tmp.newFolder("conf"), false);
		// Without authentication WebHDFS acts as its static web user, dr.who: give it a folder.
		FileSystem hdfs = cluster.getDfsCluster().getFileSystem();
		hdfs.mkdirs(new Path("/ep"));
		// Makes dr.who the owner of /ep only. Writes elsewhere are then refused, which
		// aRefusedWriteIsReported relies on.
		hdfs.setOwner(new Path("/ep"), "dr.who", "supergroup");
	}

	@AfterClass
	public static void stopCluster() {
		cluster.stop();
	}

	private static FileSystem fileSystem() throws IOException {
		// The credentials are set through static setters before the file system is resolved. Every
		// call sets the same values.
		WebHdfsFileSystem.setUsername("epuser");
		WebHdfsFileSystem.setPassword("secret");
		Configuration conf = new Configuration();
		// Hadoop finds the class for a scheme under fs.<scheme>.impl, so the saswebhdfs:/ path
		// below resolves to WebHdfsFileSystem.
		conf.set("fs.saswebhdfs.impl", WebHdfsFileSystem.class.getName());
		conf.set("sas.ep.webhdfsurl", cluster.getWebHdfsUrl());
		return new Path("saswebhdfs:/").getFileSystem(conf);
	}

	@Test
	public void fileSystemRoundTrip() throws Exception {
		FileSystem fs = fileSystem();

		// The size is 1,048,576 + 20,000 = 1,068,576 bytes. Written in 65,536-byte pieces, that is
		// 16 full writes and a final partial write of 20,000 bytes. The fixed seed 7 makes the
		// data the same on every run.
		byte[] data = new byte[1024 * 1024 + 20000];
		new Random(7).nextBytes(data);
		Path dir = new Path("saswebhdfs:/ep/files");
		Path file = new Path(dir, "data.bin");
		assertTrue(fs.mkdirs(dir));
		assertTrue(fs.getFileStatus(dir).isDirectory());
		try (FSDataOutputStream out = fs.create(file)) {
			for (int off = 0; off < data.length; off += 65536) {
				out.write(data, off, Math.min(65536, data.length - off));
			}
			// The position must equal every byte written before the stream is closed.
			assertEquals(data.length, out.getPos());
		}
		try (FSDataInputStream in = fs.open(file)) {
			assertArrayEquals(data, in.readAllBytes());
		}

		FileStatus[] list = fs.listStatus(dir);
		assertEquals(1, list.length);
		assertEquals("data.bin", list[0].getPath().getName());
		assertEquals(data.length, list[0].getLen());
		// The test expects a newly created file to be listed with permission 0644.
		assertEquals(new FsPermission((short) 0644), list[0].getPermission());
		// The modification time must be within 600,000 ms (10 minutes) of the local clock, which
		// allows for clock drift.
		assertTrue(Math.abs(System.currentTimeMillis() - list[0].getModificationTime()) < 600000);
		// listStatus on a file returns a single entry for that file.
		assertEquals("data.bin", fs.listStatus(file)[0].getPath().getName());
		fs.setPermission(file, new FsPermission((short) 0600));
		assertEquals(new FsPermission((short) 0600), fs.getFileStatus(file).getPermission());

		Path renamed = new Path(dir, "renamed.bin");
		assertTrue(fs.rename(file, renamed));
		assertFalse(fs.exists(file));
		assertEquals(data.length, fs.getFileStatus(renamed).getLen());
		// A non-recursive delete is enough for a single file.
		assertTrue(fs.delete(renamed, false));
		assertFalse(fs.exists(renamed));

		Path missing = new Path("saswebhdfs:/ep/missing.bin");
		assertFalse(fs.isFile(missing));
		try {
			fs.open(missing);
			fail("a missing file was opened");
		} catch (IOException e) {
			// A missing file must fail to open with the HTTP 404 status in the message.
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
	}

	@Test
	public void aRefusedWriteIsReported() throws Exception {
		FileSystem fs = fileSystem();
		// dr.who may write under /ep only.
		try (FSDataOutputStream out = fs.create(new Path("saswebhdfs:/denied.bin"))) {
			out.write(new byte[100], 0, 100);
			fail("a refused write was reported as done");
		} catch (IOException e) {
			// The error must name the refused path.
			assertTrue(e.getMessage(), e.getMessage().contains("denied.bin"));
		}
	}
}
