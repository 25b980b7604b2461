/*
 * Maps each Spark dataset partition to output rows produced through the embedded process, for use
 * with a map-partitions transformation. call leaves an empty partition untouched. Otherwise it
 * gets or creates the executor's task environment from the broadcast task context, opens a dataset
 * input channel and an output channel bound to a local row list, and passes them to
 * processDatasetPartition in GenericFunction. That method feeds the rows in and closes both
 * channels before the list is returned.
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
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

/**
 * Spark function used in 'map' data frame (dataset) transformations with Dataset output.
 */
public class DatasetToDatasetFunction extends GenericFunction implements MapPartitionsFunction<Row, Row>  {

    private static final Logger logger = Logger.getLogger(DatasetToDatasetFunction.class);
    private final static long serialVersionUID = 15000L;
    
    public DatasetToDatasetFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        super(broacastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }
    
    @Override
    public Iterator<Row> call(Iterator<Row> partition) throws Exception {
        List<Row> result = new LinkedList<>();
        
        // An empty partition yields an empty iterator before any task environment or channel is
        // created.
        if (!partition.hasNext()) {
            logger.info("Received an empty partition.");
            return result.iterator();
        }
        
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());        
        DatasetInputChannel inputChannel = SparkTaskAgent.openInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openDatasetPartitionOutputChannel(taskCtxt, result);
        processDatasetPartition(partition, taskCtxt, inputChannel, outputChannel);
        return result.iterator();
    }
}
