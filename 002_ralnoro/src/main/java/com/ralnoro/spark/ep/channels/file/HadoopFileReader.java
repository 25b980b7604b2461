package com.ralnoro.spark.ep.channels.file;

import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;

/**
 * Reads the records of the inner (user or file-type) record reader and hands each key and value
 * on as a SerializableBytesWritable: binary values as BINARY, anything else as text.
 */
public class HadoopFileReader implements RecordReader<Writable, Writable> {
  private final RecordReader<Writable, Writable> innerReader;
  private final Writable innerKey;
  private final Writable innerValue;

  public HadoopFileReader(RecordReader<Writable, Writable> innerReader, JobConf jobConf, Hdmd hdmd) {
    this.innerReader = innerReader;
    this.innerKey = innerReader.createKey();
    this.innerValue = innerReader.createValue();
  }

  @Override
  public boolean next(Writable key, Writable value) throws IOException {
    if (!innerReader.next(innerKey, innerValue)) {
      return false;
    }
    copy(innerKey, (SerializableBytesWritable) key);
    copy(innerValue, (SerializableBytesWritable) value);
    return true;
  }

  private static void copy(Writable from, SerializableBytesWritable to) {
    if (from instanceof BytesWritable) {
      BytesWritable bytes = (BytesWritable) from;
      to.set(bytes.getBytes(), 0, bytes.getLength());
      to.setValueDataType(Types.BINARY);
    } else if (from instanceof BinaryComparable) {
      BinaryComparable text = (BinaryComparable) from;
      to.set(text.getBytes(), 0, text.getLength());
      to.setValueDataType(SerializableBytesWritable.TEXT);
    } else {
      byte[] bytes = String.valueOf(from).getBytes(StandardCharsets.UTF_8);
      to.set(bytes, 0, bytes.length);
      to.setValueDataType(SerializableBytesWritable.TEXT);
    }
  }

  @Override
  public Writable createKey() {
    return new SerializableBytesWritable();
  }

  @Override
  public Writable createValue() {
    return new SerializableBytesWritable();
  }

  @Override
  public long getPos() throws IOException {
    return innerReader.getPos();
  }

  @Override
  public void close() throws IOException {
    innerReader.close();
  }

  @Override
  public float getProgress() throws IOException {
    return innerReader.getProgress();
  }
}
