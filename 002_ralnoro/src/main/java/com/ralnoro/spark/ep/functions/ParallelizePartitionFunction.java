/*
 * Runs the task program once per partition without reading any input rows. The payload strings are
 * only logged. After that, the task environment is set up, and an input channel and a dataset
 * output channel bound to a local list are opened. Both channels are handed straight to
 * closeIOChannels with no records passed in, and the list is returned as the partition's rows.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.DatasetInputChannel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

/**
 * Spark function used in 'mapPartitions' transformations of a parallelized payload: each
 * partition runs the program once, with no input rows, and returns its output rows.
 */
public class ParallelizePartitionFunction extends GenericFunction implements FlatMapFunction<Iterator<String>, Row> {

    private static final Logger logger = Logger.getLogger(ParallelizePartitionFunction.class);
    private final static long serialVersionUID = 15000L;

    public ParallelizePartitionFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        super(broacastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Row> call(Iterator<String> payload) throws Exception {
        List<Row> result = new LinkedList<>();
        // Draining the payload only logs each element. Unlike the pair functions, a partition with
        // no payload still sets up the environment and returns output.
        while (payload.hasNext()) {
            logger.info("Payload: " + payload.next());
        }
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        DatasetInputChannel inputChannel = SparkTaskAgent.openInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openDatasetPartitionOutputChannel(taskCtxt, result);
        // Nothing is written to the input channel before it is closed. Whatever the output channel
        // has added to result by the time this returns is what the partition yields.
        SparkTaskAgent.closeIOChannels(taskCtxt, inputChannel, outputChannel);
        return result.iterator();
    }
}
