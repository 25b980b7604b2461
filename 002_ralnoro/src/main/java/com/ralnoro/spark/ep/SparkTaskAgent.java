package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.KeyDefinition;
import com.ralnoro.hadoop.ep.Alvaro;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.HadoopConfigCache;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.channels.DatasetHeapOutputChannel;
import com.ralnoro.spark.ep.channels.DatasetInputChannel;
import com.ralnoro.spark.ep.channels.DatasetMMap2OutputChannel;
import com.ralnoro.spark.ep.channels.DatasetMMapOutputChannel;
import com.ralnoro.spark.ep.channels.FileInputChannel;
import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;
import com.ralnoro.spark.ep.protocol.TaskTerminationResponse;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * Executor side of an embedded-process task run by a Spark function: sets up the task's
 * environment in the engine, opens the input channel the partition is serialized into and the
 * output channel the engine's rows come out of, starts the program, and at the end closes all of
 * it and reports the task's counters.
 */
public class SparkTaskAgent {
  private static final Logger logger = Logger.getLogger(SparkTaskAgent.class);

  /** The running program of each open task. */
  private static final Map<TaskContext, Alvaro> executions = new ConcurrentHashMap<>();
  /** The file an output-to-file task writes, closed with the task. */
  private static final Map<TaskContext, OutputStream> outputFiles = new ConcurrentHashMap<>();

  private SparkTaskAgent() {
  }

  /**
   * A task's own copy of the broadcast context, with its environment created, connected and
   * prepared in the engine.
   */
  public static TaskContext getOrCreateEPTaskEnvironment(TaskContext broadcastContext) throws IOException {
    TaskContext taskCtxt = new TaskContext(broadcastContext);
    if (taskCtxt.getHadoopConf() == null) {
      // The Hadoop configuration does not travel with the broadcast context.
      Configuration conf = HadoopConfigCache.getHadoopConf();
      taskCtxt.setHadoopConf(conf != null ? conf : new Configuration());
      HadoopConfigCache.setHadoopConf(taskCtxt.getHadoopConf());
    }
    org.apache.spark.TaskContext sparkTask = org.apache.spark.TaskContext.get();
    if (sparkTask != null) {
      taskCtxt.setPartitionID(sparkTask.partitionId());
      taskCtxt.setTaskID((int) sparkTask.taskAttemptId());
    }
    DynamicEmbeddedProcess epNativeInterface = DynamicEmbeddedProcess.getInstance();
    epNativeInterface.createTaskEnv(taskCtxt);
    epNativeInterface.connect(taskCtxt);
    epNativeInterface.prepare(taskCtxt);
    epNativeInterface.getOutputMetadataInfoWithRenames(taskCtxt);
    epNativeInterface.getFetchSize(taskCtxt);
    return taskCtxt;
  }

  public static DatasetInputChannel openInputChannel(TaskContext taskCtxt) {
    DatasetInputChannel inputChannel = new DatasetInputChannel(taskCtxt);
    inputChannel.setFirstInputFilledBuffer();
    return inputChannel;
  }

  public static FileInputChannel openFileInputChannel(TaskContext taskCtxt) {
    FileInputChannel inputChannel = new FileInputChannel(taskCtxt);
    inputChannel.setFirstInputFilledBuffer();
    return inputChannel;
  }

  /**
   * The engine's output rows are added to rowList, through the channel of the context's storage
   * level.
   */
  public static OutputChannelInterface openDatasetPartitionOutputChannel(TaskContext taskCtxt, List<Row> rowList)
      throws IOException {
    OutputChannelInterface outputChannel;
    ChannelStorageLevel level = taskCtxt.getOutputChannelStorageLevel();
    if (level == ChannelStorageLevel.MMAP) {
      outputChannel = new DatasetMMapOutputChannel(taskCtxt, rowList);
    } else if (level == ChannelStorageLevel.MMAP2) {
      outputChannel = new DatasetMMap2OutputChannel(taskCtxt, rowList);
    } else {
      outputChannel = new DatasetHeapOutputChannel(taskCtxt, rowList);
    }
    outputChannel.start();
    executions.put(taskCtxt, DynamicEmbeddedProcess.getInstance().executeDS2(taskCtxt));
    return outputChannel;
  }

  /**
   * The engine's output rows become pairs: the key holds the values of the local order-by columns
   * (NUL separated, the first one being the shard key), the value the row as a text record.
   */
  public static OutputChannelInterface openPairPartitionOutputChannel(TaskContext taskCtxt,
      final List<Tuple2<Writable, Writable>> pairList) throws IOException {
    final char delimiter = taskCtxt.getOutputDelimiterCode();
    final int[] keyColumns = keyColumns(taskCtxt);
    return openDatasetPartitionOutputChannel(taskCtxt, new RowSink() {
      @Override
      void put(Row row) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < keyColumns.length; i++) {
          key.append(i == 0 ? "" : "\u0000").append(row.get(keyColumns[i]));
        }
        byte[] keyBytes = key.toString().getBytes(StandardCharsets.UTF_8);
        byte[] record = toRecord(row, delimiter);
        pairList.add(new Tuple2<Writable, Writable>(
            new SerializableBytesWritable(keyBytes, keyBytes.length, SerializableBytesWritable.TEXT),
            new SerializableBytesWritable(record, record.length, SerializableBytesWritable.TEXT)));
      }
    });
  }

  /**
   * The engine's output rows are written as delimited text lines to the task's part file in the
   * output folder.
   */
  public static OutputChannelInterface openSuperWriterChannel(TaskContext taskCtxt) throws IOException {
    final char delimiter = taskCtxt.getOutputDelimiterCode();
    Path part = new Path(taskCtxt.getOutputFileName(), String.format("part-%05d", Math.max(taskCtxt.getPartitionID(), 0)));
    final OutputStream out = FileSystem.get(part.toUri(), taskCtxt.getHadoopConf()).create(part, true);
    outputFiles.put(taskCtxt, out);
    return openDatasetPartitionOutputChannel(taskCtxt, new RowSink() {
      @Override
      void put(Row row) throws IOException {
        out.write(toRecord(row, delimiter));
      }
    });
  }

  private static int[] keyColumns(TaskContext taskCtxt) throws IOException {
    String localOrderBy = taskCtxt.getLocalOrderBy();
    if (localOrderBy == null || localOrderBy.isEmpty()) {
      return new int[0];
    }
    ColumnMetadataInfo[] columns = taskCtxt.getOutputMetadataInfo().getColumns();
    KeyDefinition[] keys = KeyDefinition.createKeysDefinition(localOrderBy);
    int[] keyColumns = new int[keys.length];
    for (int k = 0; k < keys.length; k++) {
      keyColumns[k] = -1;
      for (int c = 0; c < columns.length; c++) {
        if (columns[c].getName().equalsIgnoreCase(keys[k].getKeyName())) {
          keyColumns[k] = c;
        }
      }
      if (keyColumns[k] < 0) {
        throw new IOException("Local order by column [" + keys[k].getKeyName() + "] is not an output column.");
      }
    }
    return keyColumns;
  }

  private static byte[] toRecord(Row row, char delimiter) {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < row.length(); i++) {
      if (i > 0) {
        line.append(delimiter);
      }
      if (!row.isNullAt(i)) {
        line.append(row.get(i));
      }
    }
    return line.append('\n').toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Ends the task: closes the input (end of data for the engine), waits for the program and the
   * output channel, logs the summaries, takes the environment down, and reports the counters to
   * the task accumulator and the task controller. A failure of the program is rethrown.
   */
  public static void closeIOChannels(TaskContext taskCtxt, DatasetInputChannel inputChannel,
      OutputChannelInterface outputChannel) throws IOException {
    DynamicEmbeddedProcess epNativeInterface = DynamicEmbeddedProcess.getInstance();
    Alvaro execution = executions.remove(taskCtxt);
    OutputStream outputFile = outputFiles.remove(taskCtxt);
    Exception failure = null;
    try {
      if (inputChannel != null) {
        inputChannel.close();
      }
      if (execution != null) {
        execution.join();
        failure = execution.getException();
      }
      if (outputChannel != null) {
        outputChannel.join();
        outputChannel.close();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } finally {
      try {
        if (outputFile != null) {
          outputFile.close();
        }
      } finally {
        epNativeInterface.printInputTaskSummary(taskCtxt);
        epNativeInterface.printOutputTaskSummary(taskCtxt);
        // Reported before the environment goes, which clears the counters of the task's threads.
        report(taskCtxt);
        if (taskCtxt.getEpTaskh() != 0) {
          epNativeInterface.disconnect(taskCtxt);
          epNativeInterface.destroyTaskEnv(taskCtxt);
        }
      }
    }
    if (failure != null) {
      throw new IOException("Embedded process task failed.", failure);
    }
    if (taskCtxt.isFailed()) {
      throw new IOException("Embedded process task failed.");
    }
  }

  private static void report(TaskContext taskCtxt) {
    ThreadInfoAccumulator counters = new ThreadInfoAccumulator();
    counters.numberOfTasks = 1;
    for (ThreadInfo info : new ArrayList<>(taskCtxt.getInputThreadInfoVector())) {
      if (info != null) {
        counters.splitCount += info.getSplitCount();
        counters.blocksCount += info.blocksCount;
        counters.inputRecords += info.inputRecords;
        counters.inputBytesCount += info.inputBytesCount;
      }
    }
    for (ThreadInfo info : new ArrayList<>(taskCtxt.getOutputThreadInfoVector())) {
      if (info != null) {
        counters.outputRecords += info.outputRecords;
        counters.outputBytesCount += info.outputBytesCount;
      }
    }
    counters.transcodeErrors = taskCtxt.getTranscodeErrors();
    counters.truncationCount = taskCtxt.getTruncationCount();
    counters.inputBufferReallocations = taskCtxt.getInputBufferReallocations();
    counters.outputBufferReallocations = taskCtxt.getOutputBufferReallocations();

    if (taskCtxt.getTaskAccumulator() != null) {
      taskCtxt.getTaskAccumulator().add(counters);
    }
    String host = taskCtxt.getTaskControllerHost();
    if (host != null && taskCtxt.getTaskControllerPort() > 0) {
      try (Socket socket = new Socket(host, taskCtxt.getTaskControllerPort())) {
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.writeObject(new TaskTerminationResponse(InetAddress.getLocalHost().getHostName(), counters));
        out.flush();
      } catch (IOException e) {
        logger.warn("Failed to report to the task controller at " + host + ":" + taskCtxt.getTaskControllerPort(), e);
      }
    }
  }

  /**
   * A row list that hands each added row on instead of keeping it.
   */
  private abstract static class RowSink extends AbstractList<Row> {
    abstract void put(Row row) throws IOException;

    @Override
    public boolean add(Row row) {
      try {
        put(row);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      return true;
    }

    @Override
    public Row get(int index) {
      throw new IndexOutOfBoundsException("Rows are handed on, not kept.");
    }

    @Override
    public int size() {
      return 0;
    }
  }
}
