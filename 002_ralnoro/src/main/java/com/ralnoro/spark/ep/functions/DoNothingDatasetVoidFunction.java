/*
 * Forces Spark to compute each partition by draining its iterator, then logs how many rows it
 * held. The rows themselves are discarded. The broadcast task context is only passed to
 * GenericFunction and is not read here.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

/**
 * Spark function used in 'foreachPartition' data set actions that only compute the partition.
 */
public class DoNothingDatasetVoidFunction extends GenericFunction implements ForeachPartitionFunction<Row> {
    private static final Logger logger = Logger.getLogger(DoNothingDatasetVoidFunction.class);
    private final static long serialVersionUID = 15000L;

    public DoNothingDatasetVoidFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        super(broacastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public void call(Iterator<Row> partition) throws Exception {
        // A long counter keeps the count correct past the int range; an empty partition logs a
        // size of 0.
        long size = 0;
        while (partition.hasNext()) {
            partition.next();
            size++;
        }
        logger.info("Partition Size: " + size + ".");
    }
}
