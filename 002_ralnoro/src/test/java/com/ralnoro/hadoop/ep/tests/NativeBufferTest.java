/*
 * Writes one value of each supported type at fixed offsets into a 256-byte buffer and reads each
 * back, for every NativeStorageType in both byte orders. Each buffer is freed in a finally block
 * even when an assertion fails. A second test checks that appending to a zero-size buffer grows it
 * to the appended length.
 */
package com.ralnoro.hadoop.ep.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.NativeStorageType;

import java.math.BigDecimal;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each column type written into a native buffer reads back the same, in both byte orders and
 * each storage type (TKNATIVE and MMAP allocate through the native engine stand-in).
 */
public class NativeBufferTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void eachColumnTypeReadsBackInBothByteOrdersAndEachStorageType() throws Exception {
    ByteOrder[] orders = { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN };
    for (NativeStorageType storageType : NativeStorageType.values()) {
      for (ByteOrder order : orders) {
        // Every assertion message names the storage type and byte order, so a failure shows which
        // combination broke.
        String where = storageType + " " + order;
        NativeBuffer buffer = NativeBuffer.allocateMemory(
            storageType.setCacheDir(folder.getRoot().getPath()).setSize(256));
        buffer.setByteOrder(order);
        try {
          Date date = Date.valueOf("2024-02-29");
          Time time = Time.valueOf("23:59:58");
          Timestamp timestamp = Timestamp.valueOf("1999-12-31 23:59:59.123456789");
          Timestamp stamp = Timestamp.valueOf("2001-02-03 04:05:06.5");
          // The text ends in two spaces, and getTrimmed is expected to return it without them.
          byte[] text = "naïve  ".getBytes(StandardCharsets.UTF_8);

          // Offsets run end to end: a byte at 0, a short at 1, an int at 3, longs at 7 and 15, a
          // float at 23, a double at 27, a decimal from 35, a date at 54, a time at 58, a
          // timestamp from 61, three 8-byte doubles at 72, 80 and 88, and the text at 96.
          buffer.setByte(0, (byte) -5);
          buffer.setShort(1, (short) -12345);
          buffer.setInt(3, 0x12345678);
          buffer.setLong(7, 0x0102030405060708L);
          buffer.setLongLong(15, -0x0A0B0C0D0E0F1011L);
          buffer.setFloat(23, 3.25f);
          buffer.setDouble(27, -1.0e-300);
          buffer.setDecimal(35, new BigDecimal("-12345678901234567890.0123"));
          buffer.setDate(54, date);
          buffer.setTime(58, time);
          buffer.setTimestamp(61, timestamp);
          buffer.setDateAsDouble(72, date);
          buffer.setTimestampAsDouble(80, stamp);
          // a time of day as the engine holds it: seconds since midnight, here 12:05:07.25
          buffer.setDouble(88, 12 * 3600 + 5 * 60 + 7.25);
          buffer.setByteArray(96, text);

          assertEquals(where, (byte) -5, buffer.getByte(0));
          assertEquals(where, (short) -12345, buffer.getShort(1));
          assertEquals(where, 0x12345678, buffer.getInt(3));
          assertEquals(where, 0x0102030405060708L, buffer.getLong(7));
          // The value at 15 was written with setLongLong and is read with getLong, so the test
          // expects the two to share one 8-byte layout.
          assertEquals(where, -0x0A0B0C0D0E0F1011L, buffer.getLong(15));
          assertEquals(where, 3.25f, buffer.getFloat(23), 0f);
          assertEquals(where, -1.0e-300, buffer.getDouble(27), 0d);
          assertEquals(where, new BigDecimal("-12345678901234567890.0123"), buffer.getDecimal(35, 16));
          assertEquals(where, date, buffer.getDate(54));
          assertEquals(where, time, buffer.getTime(58));
          assertEquals(where, timestamp, buffer.getTimestamp(61));
          assertEquals(where, date, buffer.getDateFromDouble(72));
          assertEquals(where, stamp, buffer.getTimestampFromDouble(80));
          // The double 43507.25 (12*3600 + 5*60 + 7.25 seconds) is expected to read back as the
          // string 12:05:07.250000.
          assertEquals(where, "12:05:07.250000", buffer.getTimeFromDoubleAString(88));
          assertArrayEquals(where, "naïve".getBytes(StandardCharsets.UTF_8),
              buffer.getTrimmed(96, text.length));
          // The length is expected to reach the end of the last write, which is 96 plus the text's
          // UTF-8 byte count. The ï in the text takes two bytes.
          assertEquals(where, 96 + text.length, buffer.getLength());
          buffer.setTimeAsDouble(88, time.getTime());
          // setTimeAsDouble gets the Time's milliseconds, and the test expects seconds since
          // midnight: 23*3600 + 59*60 + 58 = 86398.
          assertEquals(where, 23 * 3600 + 59 * 60 + 58, buffer.getDouble(88), 0d);
        } finally {
          buffer.free();
        }
      }
    }
  }

  @Test
  public void anEmptyBufferGrowsWhenAppendedTo() throws Exception {
    // Size 0 gives an empty buffer. Appending three bytes must enlarge it and leave a length of 3.
    NativeBuffer buffer = NativeBuffer.allocateMemory(NativeStorageType.TKNATIVE.setSize(0));
    try {
      buffer.append("abc".getBytes(StandardCharsets.UTF_8));
      assertEquals(3, buffer.getLength());
    } finally {
      buffer.free();
    }
  }
}
