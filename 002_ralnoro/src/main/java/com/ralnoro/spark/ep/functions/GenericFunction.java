package com.ralnoro.spark.ep.functions;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkTaskAgent;
import com.ralnoro.spark.ep.TaskAccumulator;
import com.ralnoro.spark.ep.channels.DatasetInputChannel;
import com.ralnoro.spark.ep.channels.FileInputChannel;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;

import scala.Tuple2;

/**
 * Base class for functions used in SAS Embedded Process for Spark.
 */
public class GenericFunction implements Serializable {

    private static final Logger logger = Logger.getLogger(GenericFunction.class);
    public static final long serialVersionUID = 15000L;

    /**
     * Null after destroyBroadcastTaskContext, or when the no-argument constructor is used.
     * getTaskContext then throws NullPointerException.
     */
    private Broadcast<TaskContext> broacastTaskContext;
    private ExpressionEncoder<Row> rowEncoder;
    private Encoder<?> encoder;
    
    public GenericFunction(Broadcast<TaskContext> broacastTaskCtxt) {
        this.broacastTaskContext = broacastTaskCtxt;
    }
    
    /**
     * Leaves the broadcast context null. setBroacastTaskContext must be called before
     * getTaskContext or getTaskAccumulator.
     */
    public GenericFunction() {
    }
    
    /**
     * Sets the broadcast task context.
     * 
     * @param broacastTaskContext The broadcast task context
     */
    public void setBroacastTaskContext(Broadcast<TaskContext> broacastTaskContext) {
        this.broacastTaskContext = broacastTaskContext;
    }
    
    /**
     * Returns the broadcast task context.
     * 
     * @return returns the broadcast task context.
     */
    public Broadcast<TaskContext> getBroadcastTaskContext() {
        return this.broacastTaskContext;
    }
    
    /**
     * Destroys the broadcast task context.
     */
    public void destroyBroadcastTaskContext() {
        if (this.broacastTaskContext != null) {
            // A non-blocking destroy. Nulling the field afterwards makes a second call a no-op.
            this.broacastTaskContext.destroy(false);
            this.broacastTaskContext = null;
        }
    }
    
    /**
     * Returns the broadcast task context value. 
     *     
     * @return returns the broadcast task context value.
     */
    public TaskContext getTaskContext() {
        return this.broacastTaskContext.value();
    }
    
    /**
     * Returns the Row encoder.
     * 
     * @return Returns the Row encoder.
     */
    public ExpressionEncoder<Row> getRowEncoder() {
        return rowEncoder;
    }

    /**
     * Sets the Row encoder.
     * 
     * @param rowEncoder The Row encoder
     */
    public void setRowEncoder(ExpressionEncoder<Row> rowEncoder) {
        this.rowEncoder = rowEncoder;
    }
    
    /**
     * Sets the encoder.
     * 
     * @param encoder The  encoder
     */
    public void setEncoder(Encoder<?> encoder) {
        this.encoder = encoder;
    }
    
    /**
     * Returns the encoder.
     * 
     * @return Returns the encoder.
     */
    public Encoder<?> getEncoder() {
        return encoder;
    }
    
    /**
     * Returns the task accumulator.
     * 
     * @return Returns the task accumulator.
     */
    public TaskAccumulator getTaskAccumulator() {
        return getTaskContext().getTaskAccumulator();
    }
    
    /**
     * Base dataset (data frame) partition handler.
     * 
     * This method processes the partition received through the given input 
     * and output channels, then closes the channels.
     *  
     * @param partition The partition (input dataset) to process
     * @param taskCtxt The task context on this executor
     * @param inputChannel The dataset input channel
     * @param outputChannel The output channel
     * @throws IOException if an error occurs
     */
    protected void processDatasetPartition(Iterator<Row> partition, TaskContext taskCtxt, 
                                           DatasetInputChannel inputChannel, OutputChannelInterface outputChannel) throws IOException {
        long start = System.currentTimeMillis();
        long size = 0;        
        try {
            // The engine is asked for the fetch size (cached in the context after the first call).
            // With a fetch size of zero or less, no row is read and size stays 0. The channels are
            // still opened by the caller and closed below.
            if (DynamicEmbeddedProcess.getInstance().getFetchSize(taskCtxt) > 0) {      
                while (partition.hasNext()) {
                    size++;
                    inputChannel.serializeSparkRow(partition.next());
                }
            }
        } catch (IOException e) {
            logger.error("FAILED to execute function: Error: " + e.getMessage());
            // The original exception is kept as the cause. Unchecked exceptions are neither logged
            // nor wrapped, but still reach the finally block.
            throw new IOException(e);
        } finally {
            // Channels are closed on success and on failure alike, so callers never close them
            // themselves.
            SparkTaskAgent.closeIOChannels(taskCtxt, inputChannel, outputChannel);
        }
        
        // Only the dataset path prints GC statistics.
        UtilityFunctions.printGarbageCollectionStats();
        // Elapsed milliseconds over 1000. For example, 2500 ms is logged as 2.5 secs.
        double executionTime = ((double)(System.currentTimeMillis() - start)) / 1000.0;
        logger.info("Function execution time: " + executionTime 
                     + " secs. Partition Size: "
                     + size
                     + ".");
    }
    
    /**
     * Base file (pair) handler for non-partitioned datasets.
     * 
     * This method processes the partition received through the given input 
     * and output channels, then closes the channels.
     *  
     * @param partition The partition (pair) to process
     * @param taskCtxt The task context on this executor
     * @param inputChannel The file input channel
     * @param outputChannel The output channel
     * @throws IOException if an error occurs
     */
    protected void processPairPartition(Iterator<Tuple2<Writable, Writable>> partition, TaskContext taskCtxt, 
                                        FileInputChannel inputChannel, OutputChannelInterface outputChannel) throws IOException {
        
        long start = System.currentTimeMillis();
        long size = 0;        
        try {
            // A fetch size of zero or less skips reading but still closes the channels.
            if (DynamicEmbeddedProcess.getInstance().getFetchSize(taskCtxt) > 0) {      
                while (partition.hasNext()) {
                    size++;
                    // Only the value (_2) is serialized. The key of each pair is dropped.
                    inputChannel.serializeFileRecord(partition.next()._2);
                }
            }
        } catch (IOException e) {
            logger.error("FAILED to execute function: Error: " + e.getMessage());
            throw new IOException(e);
        } finally {
            SparkTaskAgent.closeIOChannels(taskCtxt, inputChannel, outputChannel);
        }
        
        double executionTime = ((double)(System.currentTimeMillis() - start)) / 1000.0;
        logger.info("Function execution time: " + executionTime 
                     + " secs. Partition Size: " 
                     + size);
    }
    
    /**
     * Base file (pair) handler for partitioned datasets by keys.
     * 
     * This method processes the partition received through the given input 
     * and output channels, then closes the channels.
     *  
     * @param keysPartition The partition to process
     * @param taskCtxt The task context on this executor
     * @param inputChannel The file input channel
     * @param outputChannel The output channel
     * @throws IOException if an error occurs
     */
    protected void processPairPartitionedPartition(Iterator<Tuple2<Writable, Iterable<Writable>>> keysPartition, TaskContext taskCtxt, 
                                                   FileInputChannel inputChannel, OutputChannelInterface outputChannel) throws IOException {
        long start = System.currentTimeMillis();
        long size = 0;
        try {
            if (DynamicEmbeddedProcess.getInstance().getFetchSize(taskCtxt) > 0) {      
                while (keysPartition.hasNext()) {
                    Tuple2<Writable, Iterable<Writable>> tuple = keysPartition.next();
                    // The count is per value, not per key: 3 keys with 2 values each give 6. Keys
                    // are never serialized.
                    for (Writable writable : tuple._2) {
                        size++;
                        inputChannel.serializeFileRecord(writable);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("FAILED to execute function: Error: " + e.getMessage());
            // Wrapped with the original as the cause. Unchecked exceptions go straight to the
            // finally block.
            throw new IOException(e);
        } finally {
            SparkTaskAgent.closeIOChannels(taskCtxt, inputChannel, outputChannel);
        }
        
        double executionTime = ((double)(System.currentTimeMillis() - start)) / 1000.0;
        logger.info("Function execution time: " + executionTime 
                     + " secs. All partitions Size: " 
                     + size);
    }
}
