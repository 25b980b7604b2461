package com.ralnoro.access.hadoop.ca.input.hcat;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hive.hcatalog.mapreduce.HCatSplit;

/**
 * Reads the Hive table set up by HCatWrapperUtil.configureHCatalog through HCatalog, in the old
 * mapred API: each row becomes one line of text, its values separated by Hive's default field
 * delimiter (Ctrl-A) and null values left empty.
 */
public class HCatWrapperInputFormat implements InputFormat<NullWritable, Text> {
  private static final char FIELD_DELIMITER = '\u0001';

  public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
    try {
      List<org.apache.hadoop.mapreduce.InputSplit> splits = new HCatInputFormat().getSplits(Job.getInstance(job));
      InputSplit[] hcatSplits = new InputSplit[splits.size()];
      for (int i = 0; i < hcatSplits.length; i++) {
        hcatSplits[i] = (HCatSplit) splits.get(i);
      }
      return hcatSplits;
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  public RecordReader<NullWritable, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter)
      throws IOException {
    final HCatSplit hcatSplit = (HCatSplit) split;
    final org.apache.hadoop.mapreduce.RecordReader<org.apache.hadoop.io.WritableComparable, HCatRecord> reader;
    try {
      String attemptId = job.get("mapreduce.task.attempt.id");
      TaskAttemptContextImpl context = new TaskAttemptContextImpl(job,
          attemptId == null ? new TaskAttemptID() : TaskAttemptID.forName(attemptId));
      reader = new HCatInputFormat().createRecordReader(hcatSplit, context);
      reader.initialize(hcatSplit, context);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }

    return new RecordReader<NullWritable, Text>() {
      private long rows;

      public boolean next(NullWritable key, Text value) throws IOException {
        try {
          if (!reader.nextKeyValue()) {
            return false;
          }
          List<Object> fields = reader.getCurrentValue().getAll();
          StringBuilder line = new StringBuilder();
          for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
              line.append(FIELD_DELIMITER);
            }
            if (fields.get(i) != null) {
              line.append(fields.get(i));
            }
          }
          value.set(line.toString());
          rows++;
          return true;
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
      }

      public NullWritable createKey() {
        return NullWritable.get();
      }

      public Text createValue() {
        return new Text();
      }

      public long getPos() {
        return rows;
      }

      public void close() throws IOException {
        reader.close();
      }

      public float getProgress() throws IOException {
        try {
          return reader.getProgress();
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
      }
    };
  }
}
