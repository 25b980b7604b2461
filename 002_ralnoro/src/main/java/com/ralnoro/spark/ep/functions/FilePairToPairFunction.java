/*
 * Runs the task program over one partition of file key/value pairs and returns its output as new
 * key/value pairs. For a non-empty partition, it sets up the task environment from the broadcast
 * context and opens a file input channel. It also opens a pair output channel bound to a local
 * list. All three are passed to processPairPartition, and the list's iterator becomes the
 * partition's result.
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
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.log4j.Logger;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

/**
 * Spark function used in 'mapPartitionsToPair' transformations of file pairs with Pair output.
 */
public class FilePairToPairFunction extends GenericFunction implements PairFlatMapFunction<Iterator<Tuple2<Writable, Writable>>, Writable, Writable> {

    private static final Logger logger = Logger.getLogger(FilePairToPairFunction.class);
    private final static long serialVersionUID = 15000L;

    public FilePairToPairFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        super(broacastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Tuple2<Writable, Writable>> call(Iterator<Tuple2<Writable, Writable>> partition) throws Exception {
        // The pair output channel is given this list, so the tuples returned are whatever it holds
        // after processing.
        List<Tuple2<Writable, Writable>> result = new LinkedList<>();
        // An empty partition returns an empty iterator without creating the task environment or
        // opening any channel.
        if (!partition.hasNext()) {
            logger.info("Received an empty partition.");
            return result.iterator();
        }

        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        FileInputChannel inputChannel = SparkTaskAgent.openFileInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openPairPartitionOutputChannel(taskCtxt, result);
        processPairPartition(partition, taskCtxt, inputChannel, outputChannel);
        // All output tuples for the partition stay in memory until this iterator is returned.
        return result.iterator();
    }
}
