package com.ralnoro.spark.ep.channels;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBufferSerDe;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.spark.ep.SparkChannel;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;

/**
 * Serializes Spark rows into native input buffers taken from the embedded process. It runs on the
 * caller's thread, not on a thread of its own.
 */
public class DatasetInputChannel extends NativeBufferSerDe implements SparkChannel {
	private static final Logger logger =  Logger.getLogger(DatasetInputChannel.class);
	protected ThreadInfo threadInfo;
	private boolean isClosed;
	long totalTime;
	
  public DatasetInputChannel(TaskContext ctxt) {
	  super(ctxt, ctxt.getInputMetadataInfo());
	  initialize();
  }
  
	  synchronized public boolean isStopped() {
		// TODO : use condition variables
		return threadInfo.isStopped();
	}
	
	@Override
	synchronized public void close() throws IOException {
	    // The guard stops repeated closes from flushing again or signalling writer-done twice. The
	    // timing line below is still logged on every call.
	    if (!isClosed) {
	    	// First serialize any pending data in current buffer.
	    	close(threadInfo);
		    isClosed = true;
		    epNativeInterface.inputFilledBufferWriterDone(taskContext);
	    }
	    // totalTime is in nanoseconds. For example, 2,500,000 ns is logged as 2.5 ms.
	    double tTime = (double)totalTime/1000000.0;
		logger.info("Dataset partition input channel ended. Serialization time: " + tTime + " ms.");
	}
	
	 public void serializeSparkRow(Row row) throws IOException {
		// Will serialize data from row into native buffer. Will use row data type to determine what to pull out
		if(row != null) {
			totalTime += serializeSparkRow(threadInfo, row);
		}
	}
	 
	  public void setFirstInputFilledBuffer() {
			// get first buffer
			try {
				// The record length is set before the first empty buffer is fetched.
				setNativeRecordLength(taskContext.getNativeInputRecordLength());
				nativeBuffer = epNativeInterface.getInputEmptyBuffer(taskContext);
			} catch (IOException e) {
				threadInfo.setException(e);
				threadInfo.setStatus((short) 3);
				taskContext.signalFailureType((short) 8);
				throw new RuntimeException(e);
			}
	}
	private void initialize() {
		logger.info("Dataset input channel started.");
		// thread init
		threadInfo = new ThreadInfo();
		// this will uniquely identify the thread
		long count = taskContext.getCountInUse().get();
		threadInfo.setId((int)count);
		// The counter is read a second time here, so the name can differ from the id if the
		// counter changed in between.
		threadInfo.setName("SASEP_DATASET_INPUT_CHANNEL_" + taskContext.getCountInUse().get());
		threadInfo.setStatus((short) 1);

		// add this thread to the task
		taskContext.addToInputThreadInfoVector(threadInfo);

		// set the channel thread name
		Thread currentThread = Thread.currentThread();
		// Renames the calling thread, because this channel has no thread of its own.
		currentThread.setName(threadInfo.getName());
		
		try {
			this.epNativeInterface = DynamicEmbeddedProcess.getInstance();
		} catch (IOException e) {
			threadInfo.setException(e);
			threadInfo.setStatus((short) 3);
			taskContext.signalFailureType((short) 8);
			throw new RuntimeException(e);
		}
	}
}
