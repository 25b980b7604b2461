/*
 * Stand-in for the engine that writes SPD data sets (not part of the product): writes one data
 * set, a metadata file TABLE.mdf.0.0.0.spds9 and one data file TABLE.dpf.0.0.0.spds9, into DIR
 * on the default file system, in the MDF layout the README describes. Records are little endian,
 * text is windows-1252.
 *
 *   java stubs.SpdDataSetWriter DIR TABLE COLUMN... < rows
 *
 * COLUMN is name:char:length or name:num:length[:format] (format e.g. DATE, TIME, DATETIME).
 * Each line of standard input is one record, values separated by ',': text for a char column;
 * for a num column a number, a date yyyy-mm-dd (days since 1960-01-01), a time hh:mm:ss (seconds
 * since midnight), a datetime "yyyy-mm-dd hh:mm:ss" (seconds since 1960-01-01), or nothing for a
 * missing value.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class SpdDataSetWriter {

	private static final Charset TEXT = Charset.forName("windows-1252");
	private static final LocalDateTime SAS_EPOCH = LocalDateTime.of(1960, 1, 1, 0, 0);

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: SpdDataSetWriter DIR TABLE name:char:len|name:num:len[:format]... < rows");
			System.exit(2);
		}
		List<String> rows = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isEmpty()) {
				rows.add(line);
			}
		}
		write(new Path(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length), rows, new Configuration());
	}

	/** Writes the data set and returns the MDF's path. */
	public static Path write(Path dir, String table, String[] columns, List<String> rows, Configuration conf)
			throws IOException {
		int n = columns.length;
		String[][] spec = new String[n][];
		int[] offsets = new int[n];
		int recordLength = 0;
		for (int i = 0; i < n; i++) {
			spec[i] = columns[i].split(":");
			offsets[i] = recordLength;
			recordLength += Integer.parseInt(spec[i][2]);
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String row : rows) {
			String[] values = row.split(",", -1);
			ByteBuffer record = ByteBuffer.allocate(recordLength).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < n; i++) {
				int len = Integer.parseInt(spec[i][2]);
				String value = i < values.length ? values[i] : "";
				if (spec[i][1].equals("char")) {
					byte[] text = Arrays.copyOf(value.getBytes(TEXT), len);
					for (int b = Math.min(value.length(), len); b < len; b++) {
						text[b] = ' ';
					}
					record.put(offsets[i], text);
				} else {
					// the most significant len bytes of the little-endian double: its last len bytes
					byte[] number = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
							.putDouble(toNumber(value.trim())).array();
					record.put(offsets[i], number, 8 - len, len);
				}
			}
			data.write(record.array());
		}

		String dpfName = table + ".dpf.0.0.0.spds9";
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		int stringsStart = 20 + 21 * n + 6;
		ByteArrayOutputStream mdf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(mdf);
		out.writeByte(0); // flags
		out.writeByte(0); // little endian records
		out.writeInt(recordLength);
		writeString(out, strings, stringsStart, "windows-1252");
		out.writeInt(n);
		out.writeInt(1);
		for (int i = 0; i < n; i++) {
			out.writeByte(spec[i][1].equals("char") ? 0 : 1);
			out.writeInt(offsets[i]);
			out.writeInt(Integer.parseInt(spec[i][2]));
			writeString(out, strings, stringsStart, spec[i][0]);
			writeString(out, strings, stringsStart, spec[i].length > 3 ? spec[i][3] : "");
		}
		writeString(out, strings, stringsStart, dpfName);
		strings.writeTo(out);

		FileSystem fs = dir.getFileSystem(conf);
		Path mdfPath = new Path(dir, table + ".mdf.0.0.0.spds9");
		try (OutputStream file = fs.create(mdfPath, true)) {
			mdf.writeTo(file);
		}
		try (OutputStream file = fs.create(new Path(dir, dpfName), true)) {
			data.writeTo(file);
		}
		return mdfPath;
	}

	private static void writeString(DataOutputStream out, ByteArrayOutputStream strings, int stringsStart,
			String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(stringsStart + strings.size());
		out.writeShort(bytes.length);
		strings.write(bytes);
	}

	private static double toNumber(String value) {
		if (value.isEmpty()) {
			return Double.NaN;
		}
		if (value.indexOf('-', 1) > 0 && value.contains(" ")) {
			return ChronoUnit.SECONDS.between(SAS_EPOCH, LocalDateTime.parse(value.replace(' ', 'T')));
		}
		if (value.indexOf('-', 1) > 0) {
			return ChronoUnit.DAYS.between(SAS_EPOCH.toLocalDate(), LocalDate.parse(value));
		}
		if (value.contains(":")) {
			return Duration.between(LocalTime.MIDNIGHT, LocalTime.parse(value)).getSeconds();
		}
		return Double.parseDouble(value);
	}
}
