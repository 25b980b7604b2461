package com.ralnoro.hadoop.serde.spde.hive;

import com.ralnoro.hadoop.serde.spde.hive.utilities.SerdeUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Reads the metadata file (MDF) of a data set. All numbers in the MDF are big endian; strings are
 * UTF-8 and are found by their offset from the start of the file and their length in bytes.
 *
 * <pre>
 * header, 20 bytes
 *   0  1  flags: bit 0 SPDS, bit 1 compressed, bit 2 encrypted, bit 3 password protected
 *   1  1  byte order of the records: 0 little endian, 1 big endian
 *   2  4  record (observation) length in bytes
 *   6  4  offset, 10 2 length of the encoding name (a Java charset name, e.g. windows-1252)
 *  12  4  column count n
 *  16  4  data file (DPF) count m
 * n column entries of 21 bytes, from byte 20
 *   0  1  kind: 0 character, 1 numeric
 *   1  4  offset, 5 4 length of the column in the record
 *   9  4  offset, 13 2 length of the column name
 *  15  4  offset, 19 2 length of the format name (length 0: no format)
 * m DPF entries of 6 bytes, from byte 20 + 21n
 *   0  4  offset, 4 2 length of the DPF path; a relative path is taken from the MDF's directory
 * </pre>
 *
 * A character column is a varchar; a numeric column is a double unless its format name is one of
 * DateFormats' names, which makes it a date, time or timestamp.
 */
public class SPDMDFReader {

	private static final Logger logger = Logger.getLogger(SPDMDFReader.class);

	private static final int HEADER_LENGTH = 20;
	private static final int COLUMN_ENTRY_LENGTH = 21;
	private static final int DPF_ENTRY_LENGTH = 6;

	public boolean isSPDS;
	public boolean isCompressed;
	public boolean isEncrypted;
	public boolean isPasswordProtected;

	private final Path mdfPath;
	private final FSDataInputStream in;
	private final ByteBuffer mdf;

	public SPDMDFReader(String mdfPath, JobConf conf) throws IOException {
		this.mdfPath = new Path(mdfPath);
		FileSystem fs = this.mdfPath.getFileSystem(conf);
		byte[] bytes = new byte[(int) fs.getFileStatus(this.mdfPath).getLen()];
		in = fs.open(this.mdfPath);
		try {
			in.readFully(0, bytes);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		mdf = ByteBuffer.wrap(bytes);

		int flags = mdf.get(0);
		isSPDS = (flags & 1) != 0;
		isCompressed = (flags & 2) != 0;
		isEncrypted = (flags & 4) != 0;
		isPasswordProtected = (flags & 8) != 0;
	}

	public ByteOrder getByteOrder() {
		return mdf.get(1) == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
	}

	public int getObservationLength() {
		return mdf.getInt(2);
	}

	/**
	 * Returns Java's canonical name for the encoding the MDF names.
	 */
	public String CeiToJavaEncoding() {
		return Charset.forName(getString(mdf.getInt(6), mdf.getShort(10))).name();
	}

	public int getNumofColumns() {
		return mdf.getInt(12);
	}

	public String[] getDPFnames() {
		int count = mdf.getInt(16);
		int entry = HEADER_LENGTH + getNumofColumns() * COLUMN_ENTRY_LENGTH;
		String[] names = new String[count];
		for (int i = 0; i < count; i++, entry += DPF_ENTRY_LENGTH) {
			names[i] = new Path(mdfPath.getParent(),
					getString(mdf.getInt(entry), mdf.getShort(entry + 4))).toString();
		}
		return names;
	}

	public SerdeUtils.ColumnMeta[] getColumnInfo() {
		int count = getNumofColumns();
		SerdeUtils.ColumnMeta[] columns = new SerdeUtils.ColumnMeta[count];
		int entry = HEADER_LENGTH;
		for (int i = 0; i < count; i++, entry += COLUMN_ENTRY_LENGTH) {
			SerdeUtils.ColumnMeta col = (new SerdeUtils()).new ColumnMeta();
			col.col_offset = mdf.getInt(entry + 1);
			col.col_len = mdf.getInt(entry + 5);
			col.name_offset = mdf.getInt(entry + 9);
			col.name_len = mdf.getShort(entry + 13);
			col.format_offset = mdf.getInt(entry + 15);
			col.formatname_len = mdf.getShort(entry + 19);
			col.name = getString(col.name_offset, col.name_len);

			if (mdf.get(entry) == 0) {
				col.type = FormatType.VARCHAR.getTypeName();
			} else {
				col.type = FormatType.DOUBLE.getTypeName();
				String format = getString(col.format_offset, col.formatname_len);
				try {
					FormatType dateType = DateFormats.dateFormatMap
							.get(DateFormats.FORMATNAME.valueOf(format.toUpperCase()));
					if (dateType != null) {
						col.type = dateType.getTypeName();
					}
				} catch (IllegalArgumentException e) {
					// not a date, time or datetime format: the column stays a double
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace("MDF column " + col.name + " " + col.type + " @" + col.col_offset);
			}
			columns[i] = col;
		}
		return columns;
	}

	public void close() throws IOException {
		in.close();
	}

	private String getString(int offset, int length) {
		return new String(mdf.array(), offset, length, StandardCharsets.UTF_8);
	}
}
