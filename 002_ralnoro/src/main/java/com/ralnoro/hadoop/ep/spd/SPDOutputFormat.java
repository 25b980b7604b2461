package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.access.hadoop.ep.client.InputParms;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;

/**
 * Writes the Embedded Process's output records, as they come, into the data partition files
 * (.dpf) of an SPD data set named by sas.ep.spd.output.file.name: one file per task in the output
 * folder. The keys are not written.
 */
public class SPDOutputFormat<K, V extends Writable> extends FileOutputFormat<K, V> {

  @Override
  public RecordWriter<K, V> getRecordWriter(FileSystem ignored, JobConf job, String name, Progressable progress)
      throws IOException {
    String spdFileName = job.get(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), name);
    Path file = getTaskOutputPath(job, getUniqueName(job, spdFileName) + ".dpf");
    final FSDataOutputStream out = file.getFileSystem(job).create(file, progress);
    return new RecordWriter<K, V>() {
      public void write(K key, V value) throws IOException {
        if (value instanceof BinaryComparable) {
          BinaryComparable record = (BinaryComparable) value;
          out.write(record.getBytes(), 0, record.getLength());
        } else if (value != null) {
          value.write(out);
        }
      }

      public void close(Reporter reporter) throws IOException {
        out.close();
      }
    };
  }
}
