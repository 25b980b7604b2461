package com.ralnoro.hadoop.serde.spde.hive;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.junit.Test;

public class SpdeSerDeTest {

	/** A varchar(4) at 0 and a double at 4 of length 3 (its most significant bytes). */
	private static SpdeSerDe table(ByteOrder order, String encoding) throws Exception {
		Properties props = new Properties();
		props.setProperty("columns", "Name,Amount");
		props.setProperty("columns.types", "varchar(4):double");
		props.setProperty("spd.column.count", "2");
		props.setProperty("spd.byte.order", order.toString());
		props.setProperty("spd.encoding", encoding);
		props.setProperty("name.offset", "0");
		props.setProperty("amount.offset", "4");
		props.setProperty("amount.length", "3");
		SpdeSerDe serde = new SpdeSerDe();
		serde.initialize(new Configuration(), props);
		return serde;
	}

	private static BytesWritable record(ByteOrder order, String encoding, String name, double amount) {
		byte[] number = ByteBuffer.allocate(8).order(order).putDouble(amount).array();
		ByteBuffer record = ByteBuffer.allocate(7).put(0, name.getBytes(Charset.forName(encoding)));
		// the three most significant bytes: first in big endian, last in little endian
		return new BytesWritable(record.put(4, number, order == ByteOrder.BIG_ENDIAN ? 0 : 5, 3).array());
	}

	@Test
	public void eachTableKeepsItsByteOrderAndEncoding() throws Exception {
		SpdeSerDe little = table(ByteOrder.LITTLE_ENDIAN, "windows-1252");
		SpdeSerDe big = table(ByteOrder.BIG_ENDIAN, "UTF-8");

		List<?> row = (List<?>) little.deserialize(record(ByteOrder.LITTLE_ENDIAN, "windows-1252", "café", -7));
		assertEquals("café", row.get(0).toString());
		assertEquals(-7.0, row.get(1));

		row = (List<?>) big.deserialize(record(ByteOrder.BIG_ENDIAN, "UTF-8", "ét ", 12.5));
		assertEquals("ét", row.get(0).toString());
		assertEquals(12.5, row.get(1));
	}
}
