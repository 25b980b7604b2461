package com.ralnoro.spark.ep.channels;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.NativeStorageType;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;

/*
 * This is an exmple output channel that demonstrate using memory mapped storage
 * for buffer storage. It just put all of the buffers data into one buffer 
 * backed by a memory mapped file. More optimization can be done.
 */
public class DatasetMMapOutputChannel extends OutputChannelInterface {
    private static final Logger logger = Logger.getLogger(DatasetMMapOutputChannel.class);
    /**
     * The initial super buffer is 10 times the first buffer's capacity; for example, a 1 MB first
     * buffer gives a 10 MB mapping. The same factor is passed as the growth factor on append.
     */
    private static final long SUPER_BUFFER_REALLOC_FACTOR = 10;
	private ThreadInfo threadInfo;
    private DynamicEmbeddedProcess epNativeInterface;
    private final List<Row> outputRowsList;
	private String timeStamp;
	
	public DatasetMMapOutputChannel(TaskContext taskCtxt, List<Row> rowList) {
		this.taskContext  = taskCtxt;
		this.outputRowsList = rowList;
		initialize();
	}

	private void initialize() {
		long count = taskContext.getCountInUse().get();

		// thread init
		threadInfo = new ThreadInfo();
		threadInfo.setName(getClass().getName());
		threadInfo.setId((int) count);
		threadInfo.setStatus((short) 1);
		
		taskContext.addToOutputThreadInfoVector(threadInfo);
		
		// Get current date time with localtime
	    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	    LocalDateTime now = LocalDateTime.now();  
	    timeStamp = dtf.format(now);
	    
		try {
			this.epNativeInterface = DynamicEmbeddedProcess.getInstance();
		} catch (IOException e) {
			threadInfo.setException(e);
			threadInfo.setStatus((short) 3);
			taskContext.signalFailureType((short) 8);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void close() throws IOException {
	}

	@Override
	public void run() {
		Thread currentThread = Thread.currentThread();
		currentThread.setName(threadInfo.getName());
		logger.info("Dataset partition output channel started. Cache folder: " + 
				taskContext.getMMapCacheDir());
		
		long start = System.currentTimeMillis();
		long totalCopyNanos = 0;
		NativeBuffer superBuffer = null; 

		// main loop
		try {
			// Get first buffer and extract total record length from this buffer.
	        // Total record length for the stream is consistent for all of the buffers
	        NativeBuffer filledBuffer = epNativeInterface.getOutputFilledBuffer(taskContext);
            // The super buffer is created only when at least one buffer arrives. Otherwise no rows
            // are added and the status still ends as 2.
            if (filledBuffer != null) {
            	// Create the super buffer that we be backed by a memory mapped file.
            	long reallocFactor = SUPER_BUFFER_REALLOC_FACTOR;
                NativeStorageType storageType = NativeStorageType.MMAP
                        .setCacheDir(taskContext.getMMapCacheDir())
                        .setSize(filledBuffer.getCapacity() * reallocFactor);
            	superBuffer = NativeBuffer.allocateMemory(storageType);
            	// We need to track that we are using SEBBS format for buffer.
            	superBuffer.setRecordFormat((short) 10);
            	// Need to de-serialize multiple records from a row
            	superBuffer.setNativeRecordLength(filledBuffer.getNativeRecordLength());
            	
            	do {
            		// Ensure SEBBS format before extracting out rows from buffer.
    				assertRecordFormat(filledBuffer);
    				
    				// stats
    				threadInfo.outputRecords += filledBuffer.getRowArraySize();
    				// Bytes are counted from the filled length, not the capacity.
    				threadInfo.outputBytesCount += filledBuffer.getLength();
    				threadInfo.blocksCount += 1L;
    				
    				long copyStart = System.nanoTime();
    				
    				// calling this method to append the current filled buffer into the super
    				// buffer. We are using realloc factor here to ensure super buffer has room
    				// for more buffers without extending several times.
    				superBuffer.appendMemoryFrom(filledBuffer, SUPER_BUFFER_REALLOC_FACTOR);
    				// Copy time is summed in nanoseconds and logged in milliseconds (divided by
    				// 1,000,000).
    				totalCopyNanos += (System.nanoTime() - copyStart);
    				// returns empty buffer to the C++
    				epNativeInterface.putOutputEmptyBuffer(taskContext, filledBuffer);
 
    				// On soft close, only the buffers appended so far become rows.
    				if (isReadyToSoftClose()) {
    					break;
    				}
    				// Get next buffer and continue processing it.
    				filledBuffer = epNativeInterface.getOutputFilledBuffer(taskContext);
    				
    			} while (filledBuffer != null);
            	
  				logger.info("Super buffer filled." +
  							" Records:[" + SparkUtils.formatter.format(threadInfo.outputRecords) + "]" +
  							" Blocks:[" + SparkUtils.formatter.format(threadInfo.blocksCount) + "]" +
  							" Bytes:[" + SparkUtils.formatter.format(threadInfo.outputBytesCount) + "]" + 
  							" Capacity:[" + SparkUtils.formatter.format(superBuffer.getCapacity()) + "]" + 
  							" Reallocs:[" + SparkUtils.formatter.format(superBuffer.getReallocCount()) + "]" +
  							" CopyTime:[" + SparkUtils.formatter.format(totalCopyNanos/1000000.0) + "]" + " ms" +
  							" FillTime:[" + SparkUtils.formatter.format(System.currentTimeMillis() - start) + "] ms.");
            	            	
  				// The row count comes from the super buffer itself, not from the thread counters.
  				createSparkRowsBackedByNativeBuffer(superBuffer);
            }
            
			threadInfo.setStatus((short) 2);
		} catch (Exception e) {
			logger.error("Spark dataset output partition channel thread [" + threadInfo.getId() +
						        "] failed to execute. " + e.getMessage());
			threadInfo.setException(e);
			threadInfo.setStatus((short) 3);
			taskContext.signalFailureType((short) 6);
			if (superBuffer != null) { // invalidate the buffer
				// Freed only on failure. On success, the returned rows still read from this
				// buffer.
				superBuffer.free();
			}
			throw new RuntimeException(e);
		} finally {
			// signal WE are done.
			epNativeInterface.outputEmptyBufferWriterDone(taskContext);
		}

		logger.info("Finished. Status:[" + threadInfo.getStatusString() + "]" +
					" Execution time:[" + SparkUtils.formatter.format(System.currentTimeMillis() - start) + "] ms.");		
	}
	
	private void createSparkRowsBackedByNativeBuffer(NativeBuffer superBuffer) {
    	long rowArraySize = superBuffer.getRowArraySize();
        NativeRowGetter nativeRowGetter = new NativeRowGetter(taskContext.getOutputMetadataInfo(), superBuffer);
        nativeRowGetter.setTimeStemp(timeStamp);
        
    	for(int position = 0; position < rowArraySize; position++) {
    		outputRowsList.add(new NativeSparkRow(nativeRowGetter, position));
    	}
	}
}
