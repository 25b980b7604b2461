/*
 * Every RecordReader call goes to a reader built once, in the constructor. The constructor
 * resolves the inner input format class through the job configuration, creates it with
 * ReflectionUtils, and asks it for the reader of the given split. Key and value creation,
 * iteration, position, progress and close all pass straight through, so closing this wrapper is
 * what releases the inner reader.
 */
package com.ralnoro.spark.ep.channels.file;

import java.io.IOException;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Reads a split through the record reader of the inner input format named by its class name.
 */
public class SuperReaderWrapper<K, V> implements RecordReader<K, V> {
    private final RecordReader<K, V> innerReader;

    @SuppressWarnings("unchecked")
    public SuperReaderWrapper(JobConf jobConf, FileSplit split, Reporter reporter, String innerClassName)
            throws IOException {
        try {
            Class<?> innerClass = jobConf.getClassByName(innerClassName);
            // ReflectionUtils.newInstance also hands jobConf to the new instance if it is
            // Configurable. Only the raw InputFormat type is checked at runtime: a class that is
            // not an InputFormat fails here with ClassCastException, and the K and V parameters
            // are not checked.
            InputFormat<K, V> innerFormat = (InputFormat<K, V>) ReflectionUtils.newInstance(innerClass, jobConf);
            innerReader = innerFormat.getRecordReader(split, jobConf, reporter);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an IOException, the only checked exception the constructor
            // declares.
            throw new IOException("Inner input format class not found: " + innerClassName, e);
        }
    }

    @Override
    public boolean next(K key, V value) throws IOException {
        return innerReader.next(key, value);
    }

    @Override
    public K createKey() {
        return innerReader.createKey();
    }

    @Override
    public V createValue() {
        return innerReader.createValue();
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
