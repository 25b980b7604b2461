/*
 * Drives the task agent's channels in this JVM. copy writes a metadata file (BIGINT id, 8-byte
 * VARCHAR name) and builds a task from a context with that file, the copy program, a cache folder
 * and the output storage level. It then serializes each row into the input channel and, after
 * closeIOChannels, returns the rows that the output channel appended to its list. The mapped-row
 * test runs copy for MMAP and MMAP2, checks Row's methods, then drops all but one row and forces
 * collection.
 */
package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.ChannelStorageLevel;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.DatasetInputChannel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Output channels: rows of the memory-mapped ones, which read the engine's buffer in place, answer
 * Row's calls with their values (nulls as null) and stay readable after the other rows of their
 * partition have been collected; a soft close of a channel that has finished returns.
 */
public class OutputChannelTest {

  /**
   * A fresh folder per test holds the metadata file and the mapping cache.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private List<Row> copy(ChannelStorageLevel level, List<Row> rows) throws Exception {
    File hdmd = folder.newFile();
    Files.write(hdmd.toPath(), ("<hdmd><columns><column name=\"id\" type=\"BIGINT\"/>"
        + "<column name=\"name\" type=\"VARCHAR\" bytelength=\"8\" charlength=\"8\"/></columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    TaskContext broadcast = new TaskContext();
    broadcast.setInputMetadataFileName(hdmd.getPath());
    // This program passes rows through unchanged, which the tests' equality checks rely on.
    broadcast.setDs2Bytes("data out; set in; run;".getBytes(StandardCharsets.UTF_8));
    // Mapped storage levels keep their files in the temporary folder.
    broadcast.setMMapCacheDir(folder.getRoot().getPath());
    broadcast.setOutputChannelStorageLevel(level);
    TaskContext task = SparkTaskAgent.getOrCreateEPTaskEnvironment(broadcast);
    DatasetInputChannel input = SparkTaskAgent.openInputChannel(task);
    List<Row> output = new ArrayList<>();
    // The output channel appends each result Row to output.
    OutputChannelInterface channel = SparkTaskAgent.openDatasetPartitionOutputChannel(task, output);
    for (Row row : rows) {
      input.serializeSparkRow(row);
    }
    // output is read only after both channels are closed.
    SparkTaskAgent.closeIOChannels(task, input, channel);
    return output;
  }

  @Test
  public void mappedRowsAnswerRowCallsAndOutliveTheirSiblings() throws Exception {
    for (ChannelStorageLevel level : new ChannelStorageLevel[] { ChannelStorageLevel.MMAP, ChannelStorageLevel.MMAP2 }) {
      List<Row> rows = new ArrayList<>();
      for (long i = 0; i < 100; i++) {
        // Every id with id % 3 == 1 gets a null name, for example 1, 4 and 97, so row 1 has a null
        // second value.
        rows.add(RowFactory.create(i, i % 3 == 1 ? null : "row" + i));
      }
      List<Row> output = copy(level, rows);
      Row last = output.get(99);
      assertEquals(2, last.length());
      assertEquals(2, last.size());
      assertEquals("row99", last.getAs("name"));
      assertEquals(Long.valueOf(99), last.getAs(0));
      assertEquals("[99,row99]", last.mkString("[", ",", "]"));
      Row nulled = output.get(1).copy();
      assertNull(nulled.get(1));
      assertEquals(RowFactory.create(1L, null).toSeq(), nulled.toSeq());

      // The weak reference lets the test see when the first row is collected; once output and
      // nulled are cleared, last is the only row still referenced.
      WeakReference<Row> first = new WeakReference<>(output.get(0));
      output = null;
      nulled = null;
      // Collection is forced up to 50 times and stops as soon as the first row is gone.
      for (int i = 0; first.get() != null && i < 50; i++) {
        System.gc();
        System.runFinalization();
      }
      assertNull(first.get());
      // Even after its siblings are collected, the last row still reads 99 and "row99".
      assertEquals(level.name(), RowFactory.create(99L, "row99").toSeq(), last.toSeq());
    }
  }

  @Test(timeout = 10000)
  public void softCloseOfAFinishedChannelReturns() throws Exception {
    // An anonymous channel with an empty close; start and join run it as a thread, and softClose
    // after join must return within the 10 s timeout.
    OutputChannelInterface channel = new OutputChannelInterface() {
      @Override
      public void close() {
      }
    };
    channel.start();
    channel.join();
    channel.softClose();
  }
}
