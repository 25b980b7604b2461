package com.ralnoro.spark.ep.channels;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.spark.ep.channels.file.SerializableBytesWritable;

import java.io.IOException;
import java.sql.Types;

/**
 * Concrete input channel for file datasets. Basically, this is filled by the framework record reader code and uses
 * the DataSetInputChannel to do most of the work.
 */
public class FileInputChannel extends DatasetInputChannel {
	/**
	 * Read once at construction. It decides whether text values take the CLOB path.
	 */
	private final boolean isHadoopTextAsCLOB;
  	public FileInputChannel(TaskContext ctxt) {
		super(ctxt);
		isHadoopTextAsCLOB = ctxt.isSerializeTextAsCLOB();
	}
	public void serializeFileRecord(Object value) throws IOException {
      	// Null values produce no record.
      	if (value == null) {
      		return;
      	}
      	// A value of any other class fails here with ClassCastException, not with the IOException
      	// further below.
      	SerializableBytesWritable record = (SerializableBytesWritable) value;
		int valueType = record.getValueDataType();
		if(valueType == Types.BINARY) {
			// Exactly one record is passed per call.
			serializeByteArrayRecords(threadInfo, record.getBytes(), 0, record.getLength(), 1); // BROKEN - once again, how to pass multiple record
		} else if(valueType == 50001 || valueType == 50008) {
			if(isHadoopTextAsCLOB) {
				serializeHadoopTextRecord(threadInfo, record.getBytes(), record.getLength());
			} else {
				int actualLength = record.getLength();
				// An empty text value is sent as a single newline, so it still forms a record.
				if (actualLength == 0) {
					serializeByteArrayRecords(threadInfo, Constants.NEWLINE, 0, Constants.NEWLINE.length, 1);
				} else {
					// Append '\n' to byte array if not present
					byte[] bytes = record.getBytes();
					// Values already ending in '\n' or '\r' are kept as they are. Otherwise the
					// record grows by one newline, for example "abc" (3 bytes) becomes "abc\n" (4
					// bytes). The copy source is the array read before reset.
					if (bytes[actualLength - 1] != Constants.NEWLINE[0] && bytes[actualLength - 1] != Constants.CR[0]) {
						record.reset(actualLength + 1);
						record.copyFromInto(bytes, 0, 0, actualLength);
						record.copyFromInto(Constants.NEWLINE, 0, actualLength, Constants.NEWLINE.length);
					}
					serializeByteArrayRecords(threadInfo, record.getBytes(), 0, record.getLength(), 1); // BROKEN - once again, how to pass multiple record
				}
			}
		} else {
			throw new IOException("User specified record reader returns a Key/Value pair that is not supported by " +
			                      "the framework. " + value.getClass().getName());
		}
	}
}
