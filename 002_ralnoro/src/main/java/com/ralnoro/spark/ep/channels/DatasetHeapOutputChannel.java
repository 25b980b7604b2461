package com.ralnoro.spark.ep.channels;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.NativeBufferSerDe;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;
import com.ralnoro.spark.ep.SparkUtils;

import java.io.IOException;
import java.sql.Types;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;

/**
 * Class which implements the C++ output channel reader capable of reading from one or more heap buffer.
 * The output channel reader allows us to read from the output channel exposed by the C++ embedded process to Java.  
 * 
 * Optimization - for now no optimization has been provided. All records are read one by one.  
 * 
 */
public class DatasetHeapOutputChannel extends OutputChannelInterface {
	private static final Logger logger =  Logger.getLogger(DatasetHeapOutputChannel.class);
	private ThreadInfo threadInfo;
	private DynamicEmbeddedProcess epNativeInterface;
	private final List<Row> outputRowsList;

	/**
	 * Rows are appended to the caller's list. initialize() runs here, so the thread info is
	 * registered with the task before run() starts.
	 */
	public DatasetHeapOutputChannel(TaskContext taskCtxt, List<Row> rowList) {
		this.taskContext  = taskCtxt;
		this.outputRowsList = rowList;
		initialize();
	}
	
	private void initialize() {
		// The counter value read at construction becomes the thread id. It is narrowed to int at
		// the cast below.
		long count = taskContext.getCountInUse().get();

		// thread init
		threadInfo = new ThreadInfo();
		threadInfo.setName(getClass().getName());
		threadInfo.setId((int) count);
		threadInfo.setStatus((short) 1);
		
		// Registered before the native lookup, so a failure there is still recorded on a thread
		// info the task already holds.
		taskContext.addToOutputThreadInfoVector(threadInfo);

		try {
			this.epNativeInterface = DynamicEmbeddedProcess.getInstance();
		} catch (IOException e) {
			threadInfo.setException(e);
			threadInfo.setStatus((short) 3);
			taskContext.signalFailureType((short) 8);
			// Status and failure type are set before rethrowing, so the task sees the failure even
			// though construction aborts.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void run() {
		Thread currentThread = Thread.currentThread();
		currentThread.setName(threadInfo.getName());
		logger.info("Dataset partition output channel started.");
		
		long start = System.currentTimeMillis();

		MetadataInfo outputMetadataInfo = taskContext.getOutputMetadataInfo();
		ColumnMetadataInfo[] hdmdColumns = outputMetadataInfo.getColumns();
		NativeBufferSerDe nativeBufferSerDe = new NativeBufferSerDe(taskContext, outputMetadataInfo);
		
		// main loop
		try {
			// Ends only on a null buffer (end of data) or a soft-close request. Any exception
			// leaves through the catch below.
			for (;;) {
				NativeBuffer filledBuffer = epNativeInterface.getOutputFilledBuffer(taskContext);

				if (filledBuffer != null) {
					// Stats are updated before the format check, so a buffer that
					// assertRecordFormat rejects is still counted.
					threadInfo.outputRecords += filledBuffer.getRowArraySize();
					threadInfo.outputBytesCount += filledBuffer.getLength();
					threadInfo.blocksCount += 1L;
					
					assertRecordFormat(filledBuffer);

					// copy and store the rows of this buffer
					nativeBufferSerDe.setNativeBuffer(filledBuffer);
					nativeBufferSerDe.setNativeRecordLength(filledBuffer.getNativeRecordLength());
					// All rows are copied into heap objects before the buffer is handed back
					// below. After that, the native side owns its memory again.
					deserializeNativeRecordsIntoSparkRow(nativeBufferSerDe, hdmdColumns);
					
					// returns empty buffer ignore it.
					epNativeInterface.putOutputEmptyBuffer(taskContext, filledBuffer);
					
					// Soft close is checked only after a whole buffer has been consumed, so a
					// buffer is never left half read.
					if (isReadyToSoftClose()) {
						break;
					}
				} else {
					// end of data
					break;
				}
			}

			// Set only when the loop ends normally. The finally block still signals writer-done on
			// both paths.
			threadInfo.setStatus((short) 2);
		} catch (Exception e) {
			logger.error("Spark dataset output partition channel thread [" + threadInfo.getId() +
						        "] failed to execute. " + e.getMessage());
			threadInfo.setException(e);
			threadInfo.setStatus((short) 3);
			taskContext.signalFailureType((short) 6);

			throw new RuntimeException(e);
		} finally {
			// signal WE are done
			epNativeInterface.outputEmptyBufferWriterDone(taskContext);
		}
		
		logger.info("Dataset partition output channel ended. Execution time: [" + (System.currentTimeMillis() - start) +
				    "] ms." + " Records processed: [" + SparkUtils.formatter.format(threadInfo.outputRecords)+
				    "] Number fo blocks: [" + SparkUtils.formatter.format(threadInfo.blocksCount) + 
				    "] Number of bytes: [" + SparkUtils.formatter.format(threadInfo.outputBytesCount) + "]");
	}
	
	@Override
	public void close() throws IOException {
	}
	
	/*
	 * Extract data from current record position into SparkSQL Row. Will have to
	 * convert HDMD metadata data types into SparkSQL DataSet types. This will
	 * create Java heap objects that will eventually be read into the
	 * application. BROKEN may need to worry about TZ at some point - will need
	 * to format date and time strings.
	 */
	private void deserializeNativeRecordsIntoSparkRow(NativeBufferSerDe serde, ColumnMetadataInfo[] hdmdColumns)
			throws IOException {
		int totalRecords = serde.getRowArraySize();
		// Reads from the serde's current record position up to the buffer's row count. Each pass
		// advances the position by one at the end.
		while (serde.getRecordPositionInBuffer() < totalRecords) {
			// create array to hold the objects for the current row
			Object[] rowDataObjectArray = new Object[hdmdColumns.length];
			// Ordinals are 1-based for the serde getters. The array index is ordinal - 1.
			for (int ordinal = 1; ordinal <= hdmdColumns.length; ++ordinal) {
				int indx = ordinal - 1;
				ColumnMetadataInfo column = hdmdColumns[indx];

				switch (column.getDataType()) {
				case Types.VARCHAR:
				case Types.CHAR: {
					// CHAR and VARCHAR values are stored trimmed.
					String string = serde.getStringTrimmed(ordinal);	
					rowDataObjectArray[indx] = string;
					break;
				}
				case Types.DECIMAL:
				case Types.NUMERIC: {
					Object obj = serde.getDecimal(ordinal);
					rowDataObjectArray[indx] = obj;
					break;
				}
				case Types.INTEGER: {
					Object obj = serde.getInt(ordinal);
					rowDataObjectArray[indx] = obj;
					break;
				}
				// FLOAT and REAL are both read as float, not double.
				case Types.FLOAT:
				case Types.REAL: {
					Object obj = serde.getFloat(ordinal);
					rowDataObjectArray[indx] = obj;
					break;
				}
				case Types.SMALLINT: {
					Object obj = serde.getShort(ordinal);
					rowDataObjectArray[indx] = obj;
					break;
				}
				case Types.BIGINT: {
					Object obj = serde.getLong(ordinal);
					rowDataObjectArray[indx] = obj;
					break;
				}
				case Types.TINYINT: {
					Object obj = serde.getByte(ordinal);
					rowDataObjectArray[indx] = obj;
					break;
				}
				case Types.DOUBLE: {
					Object obj = serde.getDouble(ordinal);
					rowDataObjectArray[indx] = obj;
					break;
				}
				// TIMESTAMP and DATE are decoded from double values. TIME is kept as a String
				// rather than a time object.
				case Types.TIMESTAMP: {
					Object obj = serde.getTimestampFromDouble(ordinal);
					rowDataObjectArray[indx] = obj;
					break;
				}
				case Types.DATE: {
					Object obj = serde.getDateFromDouble(ordinal);
					rowDataObjectArray[indx] = obj;
					break;
				}
				case Types.TIME: {
					 String timeString = serde.getTimeFromDoubleAsString(ordinal);
					 rowDataObjectArray[indx] = timeString;					
					break;
				}
				// An unsupported type aborts the whole run. Rows from this buffer that were
				// already appended stay in the list.
				default:
					throw new UnsupportedDataTypeException("Failed to convert HDMD data type " + column.getType()
							+ " into Spark Dataset Row data type. Column: " + column.getName());
				}
			}
			// create SparkSQL Row from values from row
			Row row = RowFactory.create(rowDataObjectArray);
			outputRowsList.add(row);
			serde.incrementRecordPositionInBuffer();
		}
	}
}
