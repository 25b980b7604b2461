/*
 * Runs the task program over one partition of file key/value pairs and returns nothing to Spark.
 * For a non-empty partition, it sets up the task environment from the broadcast context and opens
 * a file input channel and a super writer output channel. Both channels go to
 * processPairPartition, so the output leaves through that writer rather than through Spark.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.FileInputChannel;

import java.util.Iterator;

import org.apache.hadoop.io.Writable;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.log4j.Logger;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

/**
 * Spark function used in 'foreachPartition' actions on file pairs with file output.
 */
public class FilePairToFileFunction extends GenericFunction implements VoidFunction<Iterator<Tuple2<Writable, Writable>>> {

    private static final Logger logger = Logger.getLogger(FilePairToFileFunction.class);
    private final static long serialVersionUID = 15000L;

    public FilePairToFileFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        super(broacastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public void call(Iterator<Tuple2<Writable, Writable>> partition) throws Exception {
        // An empty partition returns at once, without creating the task environment or opening any
        // channel.
        if (!partition.hasNext()) {
            logger.info("Received an empty partition.");
            return;
        }

        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        FileInputChannel inputChannel = SparkTaskAgent.openFileInputChannel(taskCtxt);
        // This is the only difference from the Dataset and Pair variants: output goes to the
        // writer channel instead of an in-memory list.
        OutputChannelInterface outputChannel = SparkTaskAgent.openSuperWriterChannel(taskCtxt);
        processPairPartition(partition, taskCtxt, inputChannel, outputChannel);
    }
}
