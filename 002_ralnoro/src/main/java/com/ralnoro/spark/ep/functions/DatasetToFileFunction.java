/*
 * Feeds each Spark dataset partition through the embedded process for a foreach action, with
 * output going to a super writer channel rather than back to Spark. call returns early on an empty
 * partition. Otherwise it sets up the task environment, opens the input and output channels, and
 * relies on processDatasetPartition to stream the rows and to close both channels, even when it
 * fails.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.DatasetInputChannel;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

/**
 * Spark function used in 'foreach' data frame (dataset) transformations with File output.
 */
public class DatasetToFileFunction extends GenericFunction implements ForeachPartitionFunction<Row> {

    private static final Logger logger = Logger.getLogger(DatasetToFileFunction.class);
    private final static long serialVersionUID = 15000L;
    
    public DatasetToFileFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        super(broacastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }
    
    @Override
    public void call(Iterator<Row> partition) throws Exception  {
        
        // Nothing is opened for an empty partition, so this call creates no writer channel.
        if (!partition.hasNext()) {
            logger.info("Received an empty partition.");
            return;
        }
        
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());
        DatasetInputChannel inputChannel = SparkTaskAgent.openInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openSuperWriterChannel(taskCtxt);
        processDatasetPartition(partition, taskCtxt, inputChannel, outputChannel);
    }
}
