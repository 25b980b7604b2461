package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.DatasetInputChannel;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;

/**
 * Spark function used in 'foreach' actions on a parallelized payload: each payload element runs
 * the program once, with no input rows, and its output goes to a file.
 */
public class ParallelizeVoidFunction extends GenericFunction implements VoidFunction<String> {

    private static final Logger logger = Logger.getLogger(ParallelizeVoidFunction.class);
    private final static long serialVersionUID = 15000L;

    public ParallelizeVoidFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        super(broacastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public void call(String payload) throws Exception {
        logger.info("Payload: " + payload);
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        DatasetInputChannel inputChannel = SparkTaskAgent.openInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openSuperWriterChannel(taskCtxt);
        SparkTaskAgent.closeIOChannels(taskCtxt, inputChannel, outputChannel);
    }
}
