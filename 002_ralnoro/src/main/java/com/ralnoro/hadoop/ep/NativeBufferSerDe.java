package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.spark.sql.Row;

/**
 * Writes rows into native buffers and reads them back, in the record layout of the metadata's
 * columns: record n starts at n times the native record length; each column's value sits at its
 * offset and its indicator (the value's length, -1 for null) at its indicator offset.
 *
 * Writing fills the current input buffer and hands it to the engine when the next record does not
 * fit, then takes the next empty one. Reading walks a filled output buffer record by record;
 * ordinals are 1-based.
 */
public class NativeBufferSerDe {
	/**
	 * The length indicator of a decimal: the bytes of its unscaled value.
	 */
	private static final int DECIMAL_VALUE_LENGTH = 16;

	protected TaskContext taskContext;
	protected NativeBuffer nativeBuffer;
	protected EPNativeInterface epNativeInterface;

	private final ColumnMetadataInfo[] columns;
	private long nativeRecordLength;
	private int recordPositionInBuffer;

	public NativeBufferSerDe(TaskContext taskContext, MetadataInfo metadataInfo) {
		this.taskContext = taskContext;
		this.columns = metadataInfo.getColumns();
	}

	public void setNativeRecordLength(long nativeRecordLength) {
		this.nativeRecordLength = nativeRecordLength;
	}

	/**
	 * Starts reading the given buffer at its first record.
	 */
	public void setNativeBuffer(NativeBuffer nativeBuffer) {
		this.nativeBuffer = nativeBuffer;
		this.recordPositionInBuffer = 0;
	}

	public int getRowArraySize() {
		return nativeBuffer.getRowArraySize();
	}

	public int getRecordPositionInBuffer() {
		return recordPositionInBuffer;
	}

	public void incrementRecordPositionInBuffer() {
		recordPositionInBuffer++;
	}

	/*
	 * Writing
	 */

	/**
	 * Writes the row's values, column by column in metadata order, as one record. Returns the
	 * nanoseconds it took.
	 */
	public long serializeSparkRow(ThreadInfo threadInfo, Row row) throws IOException {
		long start = System.nanoTime();
		long recordOffset = reserve(threadInfo, nativeRecordLength);
		// Rows in the engine's own layout are copied, not parsed by the HDMD.
		nativeBuffer.setRecordFormat((short) 10);
		for (int i = 0; i < columns.length; i++) {
			ColumnMetadataInfo column = columns[i];
			if (column.getOrdinal() <= 0) {
				continue;
			}
			setValue(recordOffset, column, row.isNullAt(i) ? null : row.get(i));
		}
		endRecords(threadInfo, recordOffset, nativeRecordLength, 1);
		return System.nanoTime() - start;
	}

	/**
	 * Appends nRecords records given as raw bytes (for instance delimited lines), which the engine
	 * parses itself.
	 */
	public void serializeByteArrayRecords(ThreadInfo threadInfo, byte[] bytes, int offset, int length, int nRecords)
			throws IOException {
		long recordOffset = reserve(threadInfo, length);
		nativeBuffer.setByteArray(recordOffset, bytes, offset, length);
		endRecords(threadInfo, recordOffset, length, nRecords);
	}

	/**
	 * Writes a text as one record whose first column holds it.
	 */
	public void serializeHadoopTextRecord(ThreadInfo threadInfo, byte[] bytes, int length) throws IOException {
		long recordOffset = reserve(threadInfo, nativeRecordLength);
		nativeBuffer.setRecordFormat((short) 10);
		setBytes(recordOffset, columns[0], bytes, length);
		endRecords(threadInfo, recordOffset, nativeRecordLength, 1);
	}

	/**
	 * Hands the last, partly filled buffer to the engine.
	 */
	public void close(ThreadInfo threadInfo) throws IOException {
		if (nativeBuffer != null && nativeBuffer.getRowArraySize() > 0) {
			epNativeInterface.putInputFilledBuffer(taskContext, nativeBuffer);
			nativeBuffer = null;
		}
	}

	/**
	 * Makes room for length bytes at the end of the current buffer and returns their offset. A
	 * buffer without room goes to the engine first; a record longer than an empty buffer grows it.
	 */
	private long reserve(ThreadInfo threadInfo, long length) throws IOException {
		if (nativeBuffer == null) {
			nativeBuffer = epNativeInterface.getInputEmptyBuffer(taskContext);
		}
		if (nativeBuffer.getLength() + length > nativeBuffer.getCapacity() && nativeBuffer.getRowArraySize() > 0) {
			epNativeInterface.putInputFilledBuffer(taskContext, nativeBuffer);
			threadInfo.blocksCount++;
			nativeBuffer = epNativeInterface.getInputEmptyBuffer(taskContext);
		}
		if (nativeBuffer.getLength() + length > nativeBuffer.getCapacity()) {
			nativeBuffer.realloc(nativeBuffer.getLength() + length);
			threadInfo.inputBufferReallocations++;
		}
		return nativeBuffer.getLength();
	}

	/**
	 * The records end length bytes after their offset (the buffer's writes may already have moved
	 * its length there).
	 */
	private void endRecords(ThreadInfo threadInfo, long recordOffset, long length, int nRecords) throws IOException {
		nativeBuffer.setLength(recordOffset + length);
		nativeBuffer.setRowArraySize(nativeBuffer.getRowArraySize() + nRecords);
		threadInfo.inputRecords += nRecords;
		threadInfo.inputBytesCount += length;
	}

	private void setValue(long recordOffset, ColumnMetadataInfo column, Object value) throws IOException {
		long offset = recordOffset + column.getOffset();
		int length = column.getBufferLength();
		if (value == null) {
			setIndicator(recordOffset, column, -1);
			return;
		}
		if (value instanceof String) {
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			setBytes(recordOffset, column, bytes, bytes.length);
			return;
		}
		if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			setBytes(recordOffset, column, bytes, bytes.length);
			return;
		}
		if (value instanceof BigDecimal) {
			nativeBuffer.setDecimal(offset, ((BigDecimal) value).setScale(column.getScale(), BigDecimal.ROUND_HALF_UP));
			length = DECIMAL_VALUE_LENGTH;
		} else if (value instanceof Timestamp) {
			nativeBuffer.setTimestampAsDouble(offset, (Timestamp) value);
		} else if (value instanceof Date) {
			nativeBuffer.setDateAsDouble(offset, (Date) value);
		} else if (value instanceof Time) {
			nativeBuffer.setTimeAsDouble(offset, ((Time) value).getTime());
		} else if (value instanceof Boolean) {
			nativeBuffer.setBoolean(offset, (Boolean) value);
		} else if (value instanceof Number) {
			setNumber(offset, column, (Number) value);
		} else {
			throw new IOException("Values of type " + value.getClass().getName() + " cannot be written to column "
					+ column.getName() + ".");
		}
		setIndicator(recordOffset, column, length);
	}

	/**
	 * A number in the column's own binary form.
	 */
	private void setNumber(long offset, ColumnMetadataInfo column, Number number) {
		switch (column.getBufferLength()) {
		case 1:
			nativeBuffer.setByte(offset, number.byteValue());
			break;
		case 2:
			nativeBuffer.setShort(offset, number.shortValue());
			break;
		case 4:
			if (column.getDataType() == java.sql.Types.REAL || column.getDataType() == java.sql.Types.FLOAT) {
				nativeBuffer.setFloat(offset, number.floatValue());
			} else {
				nativeBuffer.setInt(offset, number.intValue());
			}
			break;
		default:
			if (column.getDataType() == java.sql.Types.BIGINT) {
				nativeBuffer.setLong(offset, number.longValue());
			} else {
				nativeBuffer.setDouble(offset, number.doubleValue());
			}
			break;
		}
	}

	/**
	 * Bytes longer than the column are cut to its length, and the cut is counted as a truncation.
	 */
	private void setBytes(long recordOffset, ColumnMetadataInfo column, byte[] bytes, int length) {
		int columnLength = column.getBufferLength();
		if (length > columnLength) {
			taskContext.incrementTruncationCount(1);
			length = columnLength;
		}
		nativeBuffer.setByteArray(recordOffset + column.getOffset(), bytes, 0, length);
		setIndicator(recordOffset, column, length);
	}

	private void setIndicator(long recordOffset, ColumnMetadataInfo column, int length) {
		long indOffset = recordOffset + column.getIndOffset();
		switch (column.getIndLength()) {
		case 1:
			nativeBuffer.setByte(indOffset, (byte) length);
			break;
		case 2:
			nativeBuffer.setShort(indOffset, (short) length);
			break;
		case 4:
			nativeBuffer.setInt(indOffset, length);
			break;
		default:
			break;
		}
	}

	/*
	 * Reading: each getter gives null for a null value.
	 */

	private long getColumnOffset(int ordinal) {
		return nativeRecordLength * recordPositionInBuffer + columns[ordinal - 1].getOffset();
	}

	/**
	 * The value's length from its indicator, -1 for null (or a column without an indicator).
	 */
	private int getDataLength(int ordinal) {
		ColumnMetadataInfo column = columns[ordinal - 1];
		long indOffset = nativeRecordLength * recordPositionInBuffer + column.getIndOffset();
		switch (column.getIndLength()) {
		case 1:
			return nativeBuffer.getByte(indOffset);
		case 2:
			return nativeBuffer.getShort(indOffset);
		case 4:
			return nativeBuffer.getInt(indOffset);
		default:
			return -1;
		}
	}

	public String getStringTrimmed(int ordinal) {
		int length = getDataLength(ordinal);
		return length < 0 ? null : new String(nativeBuffer.getTrimmed(getColumnOffset(ordinal), length), StandardCharsets.UTF_8);
	}

	public BigDecimal getDecimal(int ordinal) {
		int length = getDataLength(ordinal);
		return length < 0 ? null : nativeBuffer.getDecimal(getColumnOffset(ordinal), length);
	}

	public Integer getInt(int ordinal) {
		return getDataLength(ordinal) < 0 ? null : nativeBuffer.getInt(getColumnOffset(ordinal));
	}

	public Float getFloat(int ordinal) {
		return getDataLength(ordinal) < 0 ? null : nativeBuffer.getFloat(getColumnOffset(ordinal));
	}

	public Short getShort(int ordinal) {
		return getDataLength(ordinal) < 0 ? null : nativeBuffer.getShort(getColumnOffset(ordinal));
	}

	public Long getLong(int ordinal) {
		return getDataLength(ordinal) < 0 ? null : nativeBuffer.getLong(getColumnOffset(ordinal));
	}

	public Byte getByte(int ordinal) {
		return getDataLength(ordinal) < 0 ? null : nativeBuffer.getByte(getColumnOffset(ordinal));
	}

	public Double getDouble(int ordinal) {
		return getDataLength(ordinal) < 0 ? null : nativeBuffer.getDouble(getColumnOffset(ordinal));
	}

	public Timestamp getTimestampFromDouble(int ordinal) {
		return getDataLength(ordinal) < 0 ? null : nativeBuffer.getTimestampFromDouble(getColumnOffset(ordinal));
	}

	public java.util.Date getDateFromDouble(int ordinal) {
		return getDataLength(ordinal) < 0 ? null : nativeBuffer.getDateFromDouble(getColumnOffset(ordinal));
	}

	public String getTimeFromDoubleAsString(int ordinal) {
		return getDataLength(ordinal) < 0 ? null : nativeBuffer.getTimeFromDoubleAString(getColumnOffset(ordinal));
	}
}
