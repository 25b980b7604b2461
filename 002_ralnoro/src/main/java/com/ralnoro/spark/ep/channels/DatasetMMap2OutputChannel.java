/*
 * Drains the filled buffers that the embedded process sends for one partition, then turns the
 * whole partition into Spark rows read from a single memory-mapped "super buffer". The constructor
 * registers a ThreadInfo with the task context and gets the native interface. run() then asks the
 * native side to create an output data file, tallies and returns every filled buffer, maps the
 * file, and appends one row per record to the shared list. run() always ends by telling the native
 * side that this writer is done, whether it succeeded or failed.
 */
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

public class DatasetMMap2OutputChannel extends OutputChannelInterface {
    private static final Logger logger = Logger.getLogger(DatasetMMap2OutputChannel.class);
	private ThreadInfo threadInfo;
    private DynamicEmbeddedProcess epNativeInterface;
    private final List<Row> outputRowsList;
	/**
	 * Captured once in initialize() and handed to the row getter, so every row from this channel
	 * shares the same timestamp text.
	 */
	private String timeStamp;
	
	public DatasetMMap2OutputChannel(TaskContext taskCtxt, List<Row> rowList) {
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
	    
		// If the native interface cannot be obtained, the failure is recorded on threadInfo and
		// the task, then rethrown unchecked so the constructor fails.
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
		logger.info("Dataset partition output channel started.");
		
		long start = System.currentTimeMillis();
		NativeBuffer superBuffer = null; 
		
		// main loop
		try {
			// Create the native buffer and make a reference to it for anyone to use.
			int fileFD = epNativeInterface.createDS2OutputDataFile(taskContext);
			
            // A size of 0 means the super buffer starts with no memory of its own. Its address,
            // capacity and length are set only after mmapDS2OutputDataFile returns.
            NativeStorageType storageType = NativeStorageType.MMAP
                    .setCacheDir(taskContext.getMMapCacheDir()).setSize(0L);
            superBuffer = NativeBuffer.allocateMemory(storageType);
            superBuffer.setRecordFormat((short) 10);
            superBuffer.setMapFileDescriptor(fileFD);
            superBuffer.setId(1);		
			
			// Get first buffer and extract total record length from this buffer.
	        // Total record length for the stream is consistent for all of the buffers,
	        // with the data written in this embedded process file by C++ code follows.
	        NativeBuffer filledBuffer = epNativeInterface.getOutputFilledBuffer(taskContext);
            // A null first buffer means there is no data: no file is mapped, no rows are added,
            // and the status is still set as for normal completion.
            if (filledBuffer != null) {
            	superBuffer.setNativeRecordLength(filledBuffer.getNativeRecordLength());
            	// This loop only counts records, bytes and blocks and hands each buffer back. Row
            	// values are read later, only through superBuffer.
            	do {
    				assertRecordFormat(filledBuffer);
    				
    				threadInfo.outputRecords += filledBuffer.getRowArraySize();
    				threadInfo.outputBytesCount += filledBuffer.getLength();
    				threadInfo.blocksCount += 1L;
    				
    				// returns empty buffer to the C++
    				epNativeInterface.putOutputEmptyBuffer(taskContext, filledBuffer);
 
    				// A soft close stops the draining early, but the file is still mapped and rows
    				// are built from the records counted so far.
    				if (isReadyToSoftClose()) {
    					break;
    				}
    				// Get next buffer and continue processing it.
    				filledBuffer = epNativeInterface.getOutputFilledBuffer(taskContext);
    				
    			} while (filledBuffer != null);
            	
            	// filled the super buffer
            	long[] supperBufferInfo = epNativeInterface.mmapDS2OutputDataFile(taskContext);
            	
            	// The returned array holds the address at [0], the mapped size at [1] (used as
            	// both capacity and length) and a file descriptor at [2]. That descriptor replaces
            	// the one set earlier.
            	superBuffer.setAddress(supperBufferInfo[0]);
            	superBuffer.setCapacity(supperBufferInfo[1]);
            	superBuffer.setLength(supperBufferInfo[1]);
            	superBuffer.setMapFileDescriptor((int) supperBufferInfo[2]);
            	// The row count is the sum over all drained buffers; for example, three buffers of
            	// 1,000 rows give 3,000. The long is cast to int.
            	superBuffer.setRowArraySize((int) threadInfo.outputRecords);
            	
  				logger.info("Super buffer filled." +
  							" Records:[" + SparkUtils.formatter.format(threadInfo.outputRecords) + "]" +
  							" Blocks:[" + SparkUtils.formatter.format(threadInfo.blocksCount) + "]" +
  							" Bytes:[" + SparkUtils.formatter.format(threadInfo.outputBytesCount) + "]" +
  							" Capacity:[" + SparkUtils.formatter.format(superBuffer.getCapacity()) + "]" +
  							" FillTime:[" + SparkUtils.formatter.format(System.currentTimeMillis() - start) + "] ms.");
            	            	
  				createSparkRowsBackedByNativeBuffer(superBuffer);
            }

			threadInfo.setStatus((short) 2);
		} catch (Exception e) {
			logger.error("Spark dataset output partition channel thread [" + threadInfo.getId() +
						        "] failed to execute. " + e.getMessage());
			threadInfo.setException(e);
			threadInfo.setStatus((short) 3);
			taskContext.signalFailureType((short) 6);
			// The super buffer is freed only on failure. After success it must stay alive because
			// the rows point into it.
			if (superBuffer != null) { // invalidate the buffer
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
	
	/**
	 * Each NativeSparkRow holds the shared getter plus its position, so 3,000 rows get positions 0
	 * through 2,999 and no values are copied here.
	 */
	private void createSparkRowsBackedByNativeBuffer(NativeBuffer superBuffer) {
    	long rowArraySize = superBuffer.getRowArraySize();
        NativeRowGetter nativeRowGetter = new NativeRowGetter(taskContext.getOutputMetadataInfo(), superBuffer);
        nativeRowGetter.setTimeStemp(timeStamp);
        
    	for(int position = 0; position < rowArraySize; position++) {
    		outputRowsList.add(new NativeSparkRow(nativeRowGetter, position));
    	}
	}
}
