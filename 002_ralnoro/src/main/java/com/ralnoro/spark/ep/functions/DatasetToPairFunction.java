/*
 * Turns each Spark dataset partition into key/value pairs of Hadoop Writables produced through the
 * embedded process, for use with a pair flatMap. call builds a local list of tuples and returns it
 * empty for an empty partition. Otherwise it opens a dataset input channel and a pair output
 * channel bound to that list, then calls processDatasetPartition, which streams the rows in and
 * closes both channels.
 */
package com.ralnoro.spark.ep.functions;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.channels.DatasetInputChannel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * Spark function used in 'flatMap' data frame transformations with Pair output.
 */
public class DatasetToPairFunction extends GenericFunction implements PairFlatMapFunction<Iterator<Row>, Writable, Writable> {

    private static final Logger logger = Logger.getLogger(DatasetToPairFunction.class);
    private final static long serialVersionUID = 15000L;
    
    public DatasetToPairFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        super(broacastTaskCtxt);
        logger.info(this.getClass().getName() + " has been instantiated");
    }

    @Override
    public Iterator<Tuple2<Writable, Writable>> call(Iterator<Row> partition) throws Exception {
        List<Tuple2<Writable, Writable>> result = new LinkedList<>();
        
        // Returning here skips creating the task environment and opening channels for a partition
        // with no rows.
        if (!partition.hasNext()) {
            logger.info("Received an empty partition.");
            return result.iterator();
        }
        
        TaskContext taskCtxt = SparkTaskAgent.getOrCreateEPTaskEnvironment(getTaskContext());       
        DatasetInputChannel inputChannel = SparkTaskAgent.openInputChannel(taskCtxt);
        OutputChannelInterface outputChannel = SparkTaskAgent.openPairPartitionOutputChannel(taskCtxt, result);
        processDatasetPartition(partition, taskCtxt, inputChannel, outputChannel);
        // The iterator is taken only after processDatasetPartition returns, once both channels are
        // closed.
        return result.iterator();
    }
}
