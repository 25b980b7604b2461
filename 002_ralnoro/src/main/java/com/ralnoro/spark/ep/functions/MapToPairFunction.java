package com.ralnoro.spark.ep.functions;

import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;

import org.apache.hadoop.io.Writable;
import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

/**
 * Copies each record read from a file into a pair of its own: Hadoop record readers reuse their
 * key and value objects, so pairs that are shuffled or sorted must not share them.
 */
public class MapToPairFunction implements PairFunction<Tuple2<Writable, Writable>, Writable, Writable> {
    private static final long serialVersionUID = 15000L;

    public MapToPairFunction() {
    }

    @Override
    public Tuple2<Writable, Writable> call(Tuple2<Writable, Writable> record) throws Exception {
        return new Tuple2<Writable, Writable>(copy(record._1), copy(record._2));
    }

    private static Writable copy(Writable writable) {
        if (writable instanceof SerializableBytesWritable) {
            SerializableBytesWritable bytes = (SerializableBytesWritable) writable;
            return new SerializableBytesWritable(bytes.copyBytes(), bytes.getLength(), bytes.getValueDataType());
        }
        return writable;
    }
}
