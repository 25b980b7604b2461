/*
 * Checks that rows serialized into a Spark task's input channel reach the output list unchanged
 * and in order, and that an ORDER BY key string with a backquoted column name is split into
 * correct keys. The first test writes a two-column delimited metadata XML into a temp folder and
 * points a TaskContext at it, together with a small program and a cache directory. It then derives
 * a per-task context, opens input and output channels on it, serializes five rows and closes both
 * channels. Only after that does it compare the rows.
 */
package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.access.hadoop.ep.metadata.KeyDefinition;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.DatasetInputChannel;

import java.io.File;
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
 * A Spark function's task as the functions run it, with the engine stand-in (stubs/hdepjni)
 * passing rows through: the rows serialized into the input channel come back, in order, from the
 * output channel.
 */
public class SparkTaskAgentTest {

  /**
   * JUnit creates a fresh folder for each test and removes it afterwards; it holds the metadata
   * file and also serves as the mmap cache directory.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void rowsOfAPartitionComeBackFromTheEngine() throws Exception {
    File hdmd = folder.newFile("input.xml");
    // The two columns match the rows built below: a BIGINT id and an 8-byte VARCHAR name, which
    // fits the 4-character values "row0" to "row4".
    Files.write(hdmd.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hdmd fileType=\"DELIMITED\"><columns>"
        + "<column name=\"id\" type=\"BIGINT\"/><column name=\"name\" type=\"VARCHAR\" bytelength=\"8\" charlength=\"8\"/>"
        + "</columns></hdmd>").getBytes(StandardCharsets.UTF_8));
    TaskContext broadcast = new TaskContext();
    broadcast.setInputMetadataFileName(hdmd.getPath());
    broadcast.setDs2Bytes("thread t; method run(); set in; end; endthread;".getBytes(StandardCharsets.UTF_8));
    broadcast.setMMapCacheDir(folder.getRoot().getPath());

    // The context configured above is handed to getOrCreateEPTaskEnvironment, and the returned
    // context is the one every channel call below uses.
    TaskContext task = SparkTaskAgent.getOrCreateEPTaskEnvironment(broadcast);
    DatasetInputChannel input = SparkTaskAgent.openInputChannel(task);
    List<Row> output = new ArrayList<>();
    OutputChannelInterface outputChannel = SparkTaskAgent.openDatasetPartitionOutputChannel(task, output);
    List<Row> rows = new ArrayList<>();
    // The counter is a long so RowFactory stores a Long for the BIGINT column; it is cast to int
    // only to index the list.
    for (long i = 0; i < 5; i++) {
      rows.add(RowFactory.create(i, "row" + i));
      input.serializeSparkRow(rows.get((int) i));
    }
    // Both channels are closed before the comparison, so the assertion sees whatever the output
    // channel has added by then.
    SparkTaskAgent.closeIOChannels(task, input, outputChannel);

    assertEquals(rows, output);
  }

  @Test
  public void aQuotedOrderByColumnKeepsItsWholeName() {
    // The backquotes are stripped but the space stays, giving "my col"; DESC marks only the first
    // key, and "b" after the comma becomes the second key.
    KeyDefinition[] keys = KeyDefinition.createKeysDefinition("`my col` DESC, b");
    assertEquals("my col", keys[0].getKeyName());
    assertTrue(keys[0].isDescending());
    assertEquals("b", keys[1].getKeyName());
  }
}
