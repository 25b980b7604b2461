package com.ralnoro.spark.ep.functions;

import java.util.Iterator;

import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.sql.Row;

/**
 * Runs through a partition without doing anything with its rows, so the data set is computed
 * (and persisted, where it is marked so).
 */
public class DoNothingVoidFunction implements ForeachPartitionFunction<Row> {
    private static final long serialVersionUID = 15000L;

    public DoNothingVoidFunction() {
    }

    @Override
    public void call(Iterator<Row> partition) throws Exception {
        while (partition.hasNext()) {
            partition.next();
        }
    }
}
