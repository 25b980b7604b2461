/*
 * Packs Java values into byte arrays in either byte order, writing NaN as fixed SAS missing-value
 * patterns. It also converts text and time values between their SAS and Java forms. Decoding trims
 * trailing NUL and space characters, and encoding drops the encoder's spare tail. SAS dates count
 * days and SAS datetimes count seconds from 1960, while Java counts milliseconds from 1970 in UTC.
 * So every conversion except javaDateToSASTime shifts by 3653 days and by a zone's raw and
 * daylight-saving offsets. The one-argument conversions and the Java-to-SAS ones read the shared
 * static timezone, which setDefaultTimeZone replaces.
 */
package com.ralnoro.hadoop.ep.datatype;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * SAS specific utility helper class. It has the methods to convert
 * from Java types to SAS types (and vice-versa).
 *
 */
public class SASDataUtil {

    /**
     * writeDouble stores this pattern for any NaN when isWindows is false, and SAS_NAN_WINDOWS
     * when it is true.
     */
    public static final long SAS_NAN = 0xfffffe0000000000L;
	public static final long SAS_NAN_WINDOWS = 0xffffd10000000000L;

	// Byte-swapped forms of the NaN values above
    public static final long SAS_NAN_LITTLE_ENDIAN = swapLong(SAS_NAN);
	/**
	 * Both are computed with swapLong when the class initialises, from the constants declared
	 * above, so these declarations must stay below them.
	 */
	public static final long SAS_NAN_WINDOWS_LITTLE_ENDIAN = swapLong(SAS_NAN_WINDOWS);
	
    public static TimeZone DefaultTimeZone = TimeZone.getDefault();
    public static TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC");
    
    /**
     * Used by the one-argument SAS-to-Java conversions, by all Java-to-SAS conversions and by the
     * null fallback of the two-argument ones; setDefaultTimeZone replaces it and rejects null.
     */
    static TimeZone timezone = DefaultTimeZone;
    static Charset utf8Charset = StandardCharsets.UTF_8;

    /**
     * NaN is tested first because Double.doubleToLongBits would give Java's canonical NaN bits.
     * Every NaN is replaced by one SAS pattern, then written as 8 bytes in the requested order.
     */
    public static void writeDouble(byte buf[], int offset, double value, boolean isWindows, boolean isLittleEndian) {
        final long l = Double.isNaN(value)
            ? (isWindows ? SASDataUtil.SAS_NAN_WINDOWS : SASDataUtil.SAS_NAN) 
            : Double.doubleToLongBits(value);
        writeLong(buf, offset, l, isLittleEndian);
    }

    /**
     * Writes the 8 bytes at offset..offset+7, which must lie inside buf, or an
     * ArrayIndexOutOfBoundsException is thrown after some bytes are written. Example:
     * 0x0102030405060708 gives 08 07 06 05 04 03 02 01 little-endian and 01 02 03 04 05 06 07 08
     * otherwise.
     */
    public static void writeLong(byte[] buf, int offset, long value, boolean isLittleEndian) {
    	if (isLittleEndian) {
	        buf[offset++] = (byte) (value >>> 0);
	        buf[offset++] = (byte) (value >>> 8);
	        buf[offset++] = (byte) (value >>> 16);
	        buf[offset++] = (byte) (value >>> 24);
	        buf[offset++] = (byte) (value >>> 32);
	        buf[offset++] = (byte) (value >>> 40);
	        buf[offset++] = (byte) (value >>> 48);
	        buf[offset] = (byte) (value >>> 56);
    	} else {
	        buf[offset++] = (byte) (value >>> 56);
	        buf[offset++] = (byte) (value >>> 48);
	        buf[offset++] = (byte) (value >>> 40);
	        buf[offset++] = (byte) (value >>> 32);
	        buf[offset++] = (byte) (value >>> 24);
	        buf[offset++] = (byte) (value >>> 16);
	        buf[offset++] = (byte) (value >>> 8);
	        buf[offset] = (byte) (value >>> 0);
    	}
    }

    /**
     * Same scheme over 4 bytes; for example, 0x01020304 gives 04 03 02 01 little-endian.
     */
    public static void writeInt(byte buf[], int offset, int value, boolean isLittleEndian) {
    	if (isLittleEndian) {
	        buf[offset++] = (byte) (value >>> 0);
	        buf[offset++] = (byte) (value >>> 8);
	        buf[offset++] = (byte) (value >>> 16);
	        buf[offset] = (byte) (value >>> 24);
    	} else {
	        buf[offset++] = (byte) (value >>> 24);
	        buf[offset++] = (byte) (value >>> 16);
	        buf[offset++] = (byte) (value >>> 8);
	        buf[offset] = (byte) (value >>> 0);
    	}
    }

    /**
     * The short is sign-extended to int before shifting, which leaves unchanged the low bits each
     * cast keeps; for example, (short) -2 is written FE FF little-endian and FF FE otherwise.
     */
    public static void writeShort(byte buf[], int offset, short value, boolean isLittleEndian) {
    	if (isLittleEndian) {
	        buf[offset++] = (byte) (value >>> 0);
	        buf[offset] = (byte) (value >>> 8);
    	} else {
	        buf[offset++] = (byte) (value >>> 8);
	        buf[offset] = (byte) (value >>> 0);
    	}
    }

    public static Charset getUTF8Charset() {
        return utf8Charset;
    }

    /**
     * Convenience method to decode SAS bytes into a Unicode String
     * assuming that a caller wants to trim trailing characters
     * 
     * @param buffer bytes that hold encoded data
     * @param charset Character set of buffer
     * @return Unicode String
     */
    public static String decode(final byte[] buffer, final Charset charset) {
        return decode(buffer, charset, true);
    }

    /**
     * A null buffer gets length 0 so this line does not dereference it, and the call below then
     * returns null.
     */
    public static String decode(final byte[] buffer, final Charset charset, final boolean trim) {
        return decode(buffer, 0, buffer == null ? 0 : buffer.length, charset, trim);
    }

    /**
     * Decodes SAS buffer starting at offset and up to length bytes
     * 
     * @param buffer bytes that hold encoded data
     * @param offset start position in buffer
     * @param length number of bytes to decode
     * @param charset Character set of buffer
     * @return Unicode String, or null if buffer is null
     */
    public static String decode(final byte[] buffer, int offset, int length, final Charset charset) {
        return decode(buffer, offset, length, charset, true);
    }

    public static String decode(final byte[] buffer, int offset, int length, final Charset charset, boolean trim) {
        String s = null;

        if (buffer != null) {
            // Only length bytes from offset are decoded; bytes the charset cannot map become its
            // replacement character, as Charset.decode does.
            ByteBuffer bb = ByteBuffer.wrap(buffer, offset, length);
            CharBuffer cb = charset.decode(bb);
            // The backing array may be longer than the decoded text, so only characters up to the
            // limit are used.
            s = toString(cb.array(), 0, cb.limit(), trim);
        }
            
        return s;
    }

    public static String trimString(final String s) {

        String val = s;

        if (s != null) {
        	final char[] buf = s.toCharArray();
            val = toString(buf, 0, buf.length, true);
        }

        return val;
    }

    /**
     * Trimming drops only trailing NUL and space characters; tabs and leading blanks stay.
     * Example: A, B, space, NUL with len 4 give "AB", and an all-blank buffer gives an empty
     * string.
     */
    public static String toString(char[] buf, int offset, int len, boolean trim) {

        if (trim) {
            while (len > 0 && (buf[offset + len - 1] == (char) 0
                    || buf[offset + len - 1] == (char) 0x20)) {
                len--;
            }
        }

        return new String(buf, offset, len);
    }

    public static byte[] encode(String s, Charset charset) {

        byte[] buf = null;

        if (s != null) {

            CharBuffer cb = null;
            // The encoder's backing array can be longer than the encoded bytes, with a zero tail.
            // Only the bytes up to the buffer's limit are kept, which removes that tail.
            ByteBuffer bb = charset.encode(CharBuffer.wrap(s.toCharArray()));
            buf = bb.array();

            int withoutNulls = bb.limit();
            if (buf.length != withoutNulls) {
                byte[] buf2 = new byte[withoutNulls];
                System.arraycopy(buf, 0, buf2, 0, buf2.length);
                buf = buf2;
            }

        }

        return buf;
    }

    /**
     * Counts down from the end past zero bytes. Null or all-zero input gives 0, and {65, 0, 0}
     * gives 1.
     */
    public static int getLengthWithoutTrailingNulls(byte[] buf) {

        int len = 0;

        if (buf != null) {
            len = buf.length;
            for (; len > 0 && (buf[len - 1] == 0); len--) {
            }
        }

        return len;
    }

    /**
     * Each byte is masked after the arithmetic shift, so sign extension cannot leak into the
     * result; for example, 0x0102030405060708 becomes 0x0807060504030201.
     */
    public static long swapLong(long value) {
    	final long b1 = (value >> 0) & 0xff;
    	final long b2 = (value >> 8) & 0xff;
    	final long b3 = (value >> 16) & 0xff;
    	final long b4 = (value >> 24) & 0xff;
    	final long b5 = (value >> 32) & 0xff;
    	final long b6 = (value >> 40) & 0xff;
    	final long b7 = (value >> 48) & 0xff;
    	final long b8 = (value >> 56) & 0xff;

    	return b1 << 56 | b2 << 48 | b3 << 40 | b4 << 32 
    			| b5 << 24 | b6 << 16 | b7 << 8 | b8 << 0;
    }
     
    /**
     * Same masking over 4 bytes; for example, 0x01020304 becomes 0x04030201.
     */
    public static int swapInt(int value) {
    	final int b1 = (value >> 0) & 0xff;
    	final int b2 = (value >> 8) & 0xff;
    	final int b3 = (value >> 16) & 0xff;
    	final int b4 = (value >> 24) & 0xff;
    
    	return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }
    
    /**
     * Returns null for null input, otherwise a new array of equal length, so later writes to one
     * do not affect the other.
     */
    public static byte[] copy(byte[] from) {
    	byte[] to = null;
    	if (from != null) {
    		to = new byte[from.length];
    		System.arraycopy(from, 0, to, 0, from.length);
    	}
    	return to;
    }
    
    /**
     * Rejecting null keeps timezone non-null, which the null fallback in the two-argument
     * conversions depends on.
     */
    public static void setDefaultTimeZone(TimeZone zone) {
        
    	if (zone == null) {
    		throw new IllegalArgumentException();
    	}
    	
    	timezone = zone;
    }

    public static long SASDateToJavaDate(double date) {
        return SASDateToJavaDate(date, timezone);
    }

    /**
     * Floors away any fraction, subtracts 3653 to count days from 1970, and scales to
     * milliseconds, then removes the zone's raw offset and the DST in force at that instant.
     * Example: date 3653 gives 0 in UTC, and -3600000 in a zone one hour ahead with no daylight
     * saving.
     */
    public static long SASDateToJavaDate(double date, TimeZone timezone) {

    	if (timezone == null) {
    		timezone = SASDataUtil.timezone;
    	}
    	
        long javaDate = ((long) Math.floor(date) - 3653L) * 24 * 60 * 60 * 1000;

        javaDate = javaDate - timezone.getRawOffset();

        // take care of DST offset
        Calendar cal = Calendar.getInstance(timezone);
        cal.setTimeInMillis(javaDate);
        javaDate -= cal.get(Calendar.DST_OFFSET);

        return javaDate;
    }

    public static long SASDateTimeToJavaDate(double datetime) {
        return SASDateTimeToJavaDate(datetime, timezone);
    }

    public static long SASDateTimeToJavaDate(double datetime, TimeZone timezone) {
        
    	if (timezone == null) {
    		timezone = SASDataUtil.timezone;
    	}
    	
        // 315619200 seconds is 3653 days. The cast truncates toward zero, so fractional
        // milliseconds are lost; for example, 315619200.5 in UTC gives 500.
        long javaDate = (long) ((datetime - 315619200L) * 1000L - timezone.getRawOffset()); // slight loss of accuracy

        // take care of DST offset
        Calendar cal = Calendar.getInstance(timezone);
        cal.setTimeInMillis(javaDate);
        javaDate -= cal.get(Calendar.DST_OFFSET);
        return javaDate;
    }
    
    public static long SASTimeToJavaDate(double time) {
        return SASTimeToJavaDate(time, timezone);
    }

    /**
     * Applies the same 1960-to-1970 shift as a datetime, then subtracts the raw offset plus the
     * DST offset found at the unshifted instant.
     */
    public static long SASTimeToJavaDate(double time, TimeZone timezone) {
    	
    	if (timezone == null) {
    		timezone = SASDataUtil.timezone;
    	}
    	
        Calendar cal = Calendar.getInstance(timezone);
        long date = (long) ((time - 315619200L) * 1000L); // slight loss of accuracy
        cal.setTimeInMillis(date);
        return date - (timezone.getRawOffset() + cal.get(Calendar.DST_OFFSET));
    }
    
    /**
     * Adds the local offsets, divides by 86400000 ms per day, and adds 3653 before flooring, so
     * instants before 1970 still fall on the earlier day. Example: 0 in UTC gives 3653, and -1
     * gives 3652.
     */
    public static double javaDateToSASDate(long date) {
        Calendar cal = Calendar.getInstance(timezone);
        cal.setTimeInMillis(date);
        date += (timezone.getRawOffset() + cal.get(Calendar.DST_OFFSET));
        return Math.floor((double) date/(24*60*60*1000) + 3653L);
    }
    
    public static double javaDateToSASDateTime(long date) {
        Calendar cal = Calendar.getInstance(timezone);
        cal.setTimeInMillis(date);
        date += (timezone.getRawOffset() + cal.get(Calendar.DST_OFFSET));
        // Example: 0 in UTC gives 315619200.0, and 1500 gives 315619201.5.
        return (double) date/1000.0 + 315619200L;
    }
    
    /**
     * Adds only the raw offset, with no 1960 shift and no DST offset; for example, 90000 ms in UTC
     * gives 90.0 seconds.
     */
    public static double javaDateToSASTime(long date) {
    	return ((double) date + timezone.getRawOffset()) / 1000.0;
    }
    
    /**
     * Only a lowercase 0x prefix selects base 16, so "0x1F" gives 31. Null gives 0, and text that
     * does not parse, including hex above Integer.MAX_VALUE, throws NumberFormatException.
     */
    public static int parseInt(String s) {

    	int n = 0;
    	if (s != null) {
    		if (s.startsWith("0x")) {
    			n = Integer.parseInt(s.substring(2), 16);
    		} else {
    			n = Integer.parseInt(s);
    		}
    	}
    	
    	return n;
    }
    
    /**
     * Same rules as parseInt, over the long range.
     */
    public static long parseLong(String s) {

    	long n = 0;
    	if (s != null) {
    		if (s.startsWith("0x")) {
    			n = Long.parseLong(s.substring(2), 16);
    		} else {
    			n = Long.parseLong(s);
    		}
    	}
    	
    	return n;
    }
    
    public static void readFully(InputStream in, byte[] buf) throws IOException {
    	readFully(in, buf, 0 , buf.length);
    }
    
    /**
     * InputStream.read may return fewer bytes than asked, so the loop repeats until len bytes are
     * in buf from offset. Reaching end of stream first throws EOFException, leaving the bytes read
     * so far in buf.
     */
    public static void readFully(InputStream in, byte[] buf, int offset, int len) throws IOException {
    	
    	int count;
    	for (int n = 0; n < len; n += count) {
    		count = in.read(buf, offset + n, len - n);
    		if (count < 0) {
    			throw new EOFException();
    		}
    	}
    }
}
