/*
 * Runs the task program over one partition of keys, each with its grouped values, and collects the
 * output as Rows. For a non-empty partition, it sets up the task environment from the broadcast
 * context and opens a file input channel. It also opens a dataset output channel bound to a local
 * list. All three are passed to processPairPartitionedPartition, the grouped-input counterpart of
 * processPairPartition, and the list becomes the result.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.FileInputChannel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.sql.Row;
import org.apache.log4j.Logger;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

/**
 * Spark function used in 'mapPartitions' transformations of pairs grouped by key with Dataset (row) output.
 */
public class PairPartitionedToDatasetFunction extends GenericFunction implements FlatMapFunction<Iterator<Tuple2<Writable, Iterable<Writable>>>, Row> {

    private static final Logger logger = Logger.getLogger(PairPartitionedToDatasetFunction.class);
    private final static long serialVersionUID = 15000L;

    public PairPartitionedToDatasetFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        super(broacastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Row> call(Iterator<Tuple2<Writable, Iterable<Writable>>> partition) throws Exception {
        // The output channel is given this list, so the rows returned are whatever it holds after
        // processing.
        List<Row> result = new LinkedList<>();
        // An empty partition returns an empty iterator without creating the task environment or
        // opening any channel.
        if (!partition.hasNext()) {
            logger.info("Received an empty partition.");
            return result.iterator();
        }

        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        FileInputChannel inputChannel = SparkTaskAgent.openFileInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openDatasetPartitionOutputChannel(taskCtxt, result);
        processPairPartitionedPartition(partition, taskCtxt, inputChannel, outputChannel);
        // The whole partition's output stays in memory until this iterator is returned.
        return result.iterator();
    }
}
