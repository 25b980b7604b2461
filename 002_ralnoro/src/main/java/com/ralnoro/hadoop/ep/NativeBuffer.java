package com.ralnoro.hadoop.ep;

import com.ralnoro.hadoop.ep.datatype.SASDateTimeUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.TimeZone;

import sun.misc.Unsafe;

/* This class represents a native memory buffer used to exchange records with the SAS Embedded Process.
 * A buffer is identified by its Id and its memory must be released with free() when no longer needed.
 */
public class NativeBuffer 
{
	public static ByteOrder NATIVE_BYTE_ORDER;
	
	private static final Unsafe unsafe;			// object is used to access native memory	
	private static final float BUFFER_REALLOCATION_FACTOR = 1.05f;     // factor to use in each native buffer reallocation
	private static final int SYSTEM_PAGE_SIZE;

	private final NativeStorageType storageType;
	private NativeTextBuffer nativeTextBuffer;

	private int id;					// internal id to identify a buffer
	private long length;				// buffer length
	public int rowArraySize;			// total rows contained in this buffer if it is stored in a row array layout
	private int reallocCount;			// number of times this buffer size has been re-allocated in memory

	private long capacity;		        // capacity of allocated memory 
	private long address;				// address of allocated memory 

	private EPNativeInterface epNativeInterface;
	
	//  Metadata-Id, Metadata-Format, Metadata-Checksum, Metadata-Record-Length
	private short recordFormat = 1; // 1 is row array and 2 is record array
	private long nativeRecordLength;
	
	/**
	 * The static initializer runs before any instance exists, so every buffer starts in the
	 * detected platform order.
	 */
	private ByteOrder byteOrder = NATIVE_BYTE_ORDER;
	/**
	 * -1 means no mapped file is open. Only the MMAP storage type sets a descriptor.
	 */
	private int mapFileDescriptor = -1;

	static {
		try {
			// The Unsafe singleton is read by reflection because its getter is not available to
			// application classes.
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			unsafe = (Unsafe) f.get(null);
			
			SYSTEM_PAGE_SIZE = unsafe.pageSize();
			
			// Native byte order is found by writing a known long to scratch memory and reading its
			// first byte back. The first byte is 0x01 on big-endian platforms and 0x08 on
			// little-endian ones.
			long address = unsafe.allocateMemory(Long.SIZE/Byte.SIZE);
			try {
				unsafe.putLong(address, 0x0102030405060708L);
				byte b = unsafe.getByte(address);
				switch (b) {
					case 0x01: NATIVE_BYTE_ORDER = ByteOrder.BIG_ENDIAN; break;
					case 0x08: NATIVE_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN; break;
					default:
						throw new RuntimeException("Failed to retrieve native byte order.");
				}
			} finally {
				// The 8-byte scratch block is freed even if detection throws.
				unsafe.freeMemory(address);
			}
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Allocate a memory buffer of the given storage type with the size it requests.
	 * This class allocates that memory natively and it should be released when 
	 * no longer needed calling free() method.
	 * 
	 * @param storageType  The type of storage to use: native, TK native or mmap
	 */
	private NativeBuffer(NativeStorageType storageType)
	{
		final long memorySize = storageType.getSize();
		// Negative sizes are rejected. A size of zero leaves address and capacity at 0 and
		// allocates nothing, so free() does nothing for such a buffer until an address is set.
		if (memorySize < 0)
			throw new IllegalArgumentException("Memory size [" + memorySize + "] is not a valid size.");
		
		this.storageType = storageType;
		if (memorySize == 0)
			return;
		
		this.capacity = memorySize;
		switch (storageType) {
		case TKNATIVE:
			getEPNativeInterface();
			this.address = epNativeInterface.tkmAlloc(this.capacity);
			break;
		case NATIVE:
			this.address = unsafe.allocateMemory(this.capacity);
			break;
		case MMAP:
			getEPNativeInterface();
			// The mmap result holds, in order, the address, the capacity actually mapped and the
			// file descriptor.
			final long[] result = epNativeInterface.mmap(storageType.getCacheDir(), this.capacity);
			this.address = result[0];
			this.capacity = result[1];
			this.mapFileDescriptor = (int) result[2];
			break;
		}
		
		// A zero address from any allocator is treated as failure.
		if (this.address == 0)
			throw new RuntimeException("Failed to allocate memory in storage type " + storageType.name());
	}
	
	private void getEPNativeInterface() {
		// The native interface is fetched lazily and only once per buffer. An IOException is
		// rethrown unchecked.
		if (epNativeInterface == null) {
			try {
				epNativeInterface = DynamicEmbeddedProcess.getInstance();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Allocate native memory of the given storage type and store it into a
	 * NativeBuffer object.
	 * 
	 * @param storageType    the storage type, which also gives the memory size
	 */
	public static NativeBuffer allocateMemory(NativeStorageType storageType)
	{
		return new NativeBuffer(storageType);
	}

	/**
	 * Get native platform byte order.
	 * 
	 * @return the native byter order
	 */
	public static ByteOrder getNativePlatformByteOrder() {
		return NATIVE_BYTE_ORDER;
	}

	public static int getSystemPageSize() {
		return SYSTEM_PAGE_SIZE;
	}

	/**
	 * Get the native buffer byte order.
	 * 
	 * @return the buffer byte order
	 */
	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	/**
	 * This method is used to set the native buffer to big endian or
	 * small endian based on the value of the given byte order.
	 * 
	 * @param byteOrder the expected endianess for this buffer
	 */
	public void setByteOrder(ByteOrder byteOrder) {
		this.byteOrder = byteOrder;
	}
	
	/**
	 * Re-allocate memory buffer just in case its previously allocated memory size 
	 * is not large enough.
	 * @param newSize - the new minimum size that the buffer capacity should be
	 */
	public void realloc(long newSize)
	{
		// The lock is the storage type enum constant, so every buffer with the same storage type
		// shares this one lock.
		synchronized(storageType) {
			// The request is padded by 5% and truncated. For example, 1000 becomes 1050 and 1
			// stays 1. No reallocation happens unless the padded size exceeds the current
			// capacity.
			newSize = (long)(newSize * (double) BUFFER_REALLOCATION_FACTOR);
			if (newSize <= this.capacity) 
				return;

			switch (storageType) {
			
			case TKNATIVE:
				getEPNativeInterface();
				this.address = epNativeInterface.tkmRealloc(address, newSize);
				break;
			case NATIVE:
				this.address = unsafe.reallocateMemory(address, newSize);
				break;
			case MMAP:
				getEPNativeInterface();
				final long[] result = epNativeInterface.mremap(address, capacity, newSize, mapFileDescriptor);
				this.address = result[0];
				// mremap may return a capacity other than the one asked for, and that returned
				// value becomes the new capacity.
				newSize = result[1];
				break;
			}
			
			// A zero address means the reallocation failed. The address field has already been
			// overwritten at this point.
			if (this.address == 0)
				throw new RuntimeException("NativeBuffer: Unable to re-allocate native memory.");
	
			// reallocCount and capacity change only after a successful reallocation.
			this.reallocCount++;
			this.capacity = newSize;
		}
	}

	/**
	 * Method is used to free native allocated memory by this NativeBuffer instance.
	 * It should be always be called once this NativeBuffer object has served its
	 * purpose in order to avoid memory leaks.
	 */
	public void free()
	{
		// No point in locking if we've already been freed
		if (address == 0)
			return;
		
		synchronized(storageType) {
			// Check it again (if multithreaded)
			if (address != 0) {
				switch (storageType) {
				case TKNATIVE:
					epNativeInterface.tkmRelease(address);
					break;
				case NATIVE:
					unsafe.freeMemory(address);
					break;
				case MMAP:
					// Unmapping uses the current capacity, which may have been changed by mremap.
					// A buffer created with size 0 and mapped later has no interface yet.
					getEPNativeInterface();
					epNativeInterface.munmap(mapFileDescriptor, address, capacity);
					this.mapFileDescriptor = -1;
					break;
				}
				
				address = 0;
			}

			// Length and row count are cleared even when the memory was already released.
			reset();
		}
	}

	public void closeMappedFileDescriptor () {
		// Only a positive descriptor is closed, and it is set to -1 afterwards so a second call
		// does nothing.
		if (mapFileDescriptor > 0) {
			epNativeInterface.closeMappedFileDescriptor(mapFileDescriptor);
			mapFileDescriptor = -1;
		}
	}
	
	public NativeStorageType getStorageType() {
		return storageType;
	}

	public short getRecordFormat() {
		return recordFormat;
	}

	public void setRecordFormat(short recordFormat) {
		this.recordFormat = recordFormat;
	}

	public long getNativeRecordLength() {
		return nativeRecordLength;
	}

	public void setNativeRecordLength(long nativeRecordLength) {
		this.nativeRecordLength = nativeRecordLength;
	}

	public int getMapFileDescriptor() {
		return this.mapFileDescriptor;
	}

	public void setMapFileDescriptor(int mapFileDescriptor) {
		this.mapFileDescriptor = mapFileDescriptor;
	}

	public void reset()
	{
		length          = 0;
		rowArraySize    = 0;
	}

	/**
	 * @return the mem
	 */
	public long getAddress() {
		return address;
	}
	
	/**
	 * @param newAddress the mem
	 */
	public void setAddress(long newAddress) {		
		this.address = newAddress;
	}

	/**
	 * @return the capacity
	 */
	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long value) {
		this.capacity = value;
	}

	/**
	 * @return the reallocCount
	 */
	public int getReallocCount() {
		return reallocCount;
	}

	public void setReallocCount(int count) {
		this.reallocCount = count;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the length
	 */
	public long getLength() {
		return length;
	}

	public void setLength(long len) throws IOException {		
		// Length may not exceed capacity. Writes through the set methods move length on their own.
		if (len > this.capacity) {
			throw new IOException("Buffer length [" + len + "] cannot be greater than its capacity [" + this.capacity + "].");
		}
		
		this.length = len;
	}

	/**
	 * @return the rowArraySize
	 */
	public int getRowArraySize() {
		return rowArraySize;
	}

	public void setRowArraySize(int rowArraySize) {
		this.rowArraySize = rowArraySize;
	}	

	public NativeTextBuffer getTextBuffer() {
		if (this.nativeTextBuffer == null)
			this.nativeTextBuffer = new NativeTextBuffer(this);
		
		return this.nativeTextBuffer;
	}
	
	public void appendMemoryFrom(final NativeBuffer source, final long reallocFactor) {
		final long srcLength = source.getLength();
		final long newLength = length + srcLength;
		
		// Growth adds extra room in proportion to the source length. For example, with length 100,
		// a source of 50 and a factor of 2, realloc(250) is called, and with the 5% padding this
		// becomes 262.
		if (capacity < newLength)
			realloc(newLength + (srcLength * reallocFactor));
		
		// Source bytes are copied raw with no byte-order conversion, so both buffers must already
		// use the same layout.
		unsafe.copyMemory(source.address, address + length, srcLength);
		
		this.length = newLength;
		// Row counts add up so that the merged buffer reports all rows.
		this.rowArraySize += source.getRowArraySize();
	}
		
	/**
	 * This method writes a date into the native buffer.
	 * Date in the buffer is represented as SHORT + CHAR + CHAR. 
	 * 
	 * @param offset  The offset of the first byte of the date
	 * @param date    The Java Date object from which the value is taken
	 */	
	public void setDate(long offset, final Date date) {
	
		// A null date writes year 0, month 0 and day 0.
		short year = 0;
		byte month = 0;
		byte day = 0;
		
		if (date != null) {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			year      = (short) calendar.get(Calendar.YEAR);
			// Calendar months start at 0, while the buffer stores 1 to 12.
			month     = (byte) (calendar.get(Calendar.MONTH) + 1);
			day       = (byte) calendar.get(Calendar.DATE);
				
		}

		// The layout is 4 bytes: a 2-byte year in this buffer's byte order, then 1 byte for the
		// month and 1 byte for the day. Fields are taken in the default time zone.
		setShort(offset, year);
		offset += Short.SIZE/Byte.SIZE;
		setByte(offset++, month);
		setByte(offset, day);
		
	}
	
	/**
	 * This method writes a date into the native buffer as a double
	 * Pass the offset where you want the double stored in the buffer
	 * Date in SAS is represented as float point double value
	 * 
	 * @param offset  The offset of the first byte of the date
	 * @param date    The Java Date object from which the value is taken
	 */	
	public void setDateAsDouble(long offset, final Date date) {
	
		// date must not be null here, unlike in setDate.
		final double sasDate = SASDateTimeUtil.javaDateToSASDate(date.getTime(), TimeZone.getDefault());
		setDouble(offset,sasDate);	
	}
	/**
	 * This method writes a datetime into the native buffer as a double
	 * Pass the offset where you want the double stored in the buffer
	 * Datetime in SAS is represented as float point double value
	 * 
	 * @param offset  The offset of the first byte of the date
	 * @param date    The Java Date object from which the value is taken
	 */	
	public void setDateTimeAsDouble(long offset, final Date date) {
	
		final double sasDateTime = SASDateTimeUtil.javaDateToSASDateTime(date.getTime(), TimeZone.getDefault());
		setDouble(offset,sasDateTime);	
	}

	
	/**
	 * This method writes a time into the native buffer.
	 * Time in the buffer is represented as CHAR + CHAR + CHAR. 
	 * 
	 * @param offset The offset of the first byte of the time
	 * @param time   The Java Time object from which the value is taken
	 */
	public void setTime(long offset, final Time time) {
		
		byte hour = 0;
		byte minute = 0;
		byte second = 0;
		
		if (time != null) {
			final Calendar calendar = Calendar.getInstance();			
			calendar.setTimeInMillis(time.getTime());
			
			hour      = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			minute    = (byte) calendar.get(Calendar.MINUTE);
			second    = (byte) calendar.get(Calendar.SECOND);
		}
		
		// The layout is 3 bytes: hour (0-23), minute and second. A null time writes three zero
		// bytes.
		setByte(offset++, hour);
		setByte(offset++, minute);
		setByte(offset, second);
	}
	
	/**
	 * This method writes a time into the native buffer as a double.
	 * Pass the offset where you want the result stored in the buffer 
	 * Time in SAS is represented as float point double value
	 * 
	 * @param offset       The offset of the first byte of the time
	 * @param timeInMillis The time in milliseconds from which the value is taken
	 */
	public void setTimeAsDouble(long offset, final long timeInMillis) {
		
		final double sasTime = SASDateTimeUtil.javaDateToSASTime(timeInMillis);
		setDouble(offset,sasTime);
	}	

	/**
	 * This method writes a timestamp into the native buffer.
	 * Timestamp in the buffer is represented as SHORT + CHAR + CHAR + CHAR + CHAR + CHAR + INT.
	 * 
	 * @param offset    The offset of the first byte of the timestamp
	 * @param timeStamp The Java Timestamp object from which the value is taken
	 *
	 */
	public void setTimestamp(long offset, final Timestamp timeStamp) {
	
		short year = 0;
		byte month = 0;
		byte day = 0;
		byte hour = 0;
		byte minute = 0;
		byte second = 0;
		int fraction = 0;

		if (timeStamp != null) {
			final Calendar calendar = Calendar.getInstance();		
			calendar.setTimeInMillis(timeStamp.getTime());  
			
			year      = (short) calendar.get(Calendar.YEAR);
			month     = (byte) (calendar.get(Calendar.MONTH) + 1);
			day       = (byte) calendar.get(Calendar.DATE);
			hour      = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			minute    = (byte) calendar.get(Calendar.MINUTE);
			second    = (byte) calendar.get(Calendar.SECOND);
			// The fraction is the full nanosecond part, 0 to 999999999.
			fraction  = timeStamp.getNanos();
		}

		// The layout is 11 bytes: a 2-byte year, five single bytes for month, day, hour, minute
		// and second, then a 4-byte nanosecond int.
		setShort(offset, year);
		offset += Short.SIZE/Byte.SIZE;
		
		setByte(offset++, month);
		setByte(offset++, day);
		setByte(offset++, hour);
		setByte(offset++, minute);
		setByte(offset++, second);
		setInt(offset, fraction);
	}
	
	/**
	 * This method writes a timestamp into the native buffer as a SAS datetime double.
	 * Pass the offset where you want the result stored in the buffer
	 * @param offset    The offset of the first byte of the timestamp
	 * @param timestamp The Java Timestamp object from which the value is taken
	 *
	 */
	public void setTimestampAsDouble(long offset, final Timestamp timestamp) {
	
		final double sasDateTime = SASDateTimeUtil.javaDateToSASDateTime(timestamp.getTime(), TimeZone.getDefault());
		setDouble(offset,sasDateTime);	
	}
	
	/**
	 * This method writes a decimal number to the buffer.
	 * Decimal is represented in the buffer as CHAR + CHAR + CHAR + AVAILABLE SPACE. 
	 * 
	 * @param offset        The offset of the first byte of the decimal number
	 * @param bigDecimal    The Java BigDecimal value to be stored in the buffer 
	 * @throws IOException  If the unscaled value needs more than 16 bytes
	 */
	public void setDecimal(long offset, BigDecimal bigDecimal) throws IOException {
	
		// Get the BigInteger, precision, scale, signal from the BigDecimal object/
		// The precision is taken from the unscaled BigInteger.
		BigInteger unscaledBigInt = bigDecimal.unscaledValue().abs();
		
		// toByteArray of the absolute value may start with a 0x00 sign byte, which is dropped
		// here. For example, 128 gives {0x00, 0x80} and is stored as the single byte 0x80. Zero
		// gives an empty array, so all 16 value bytes are written as zero.
		byte[] unscaledBytes = unscaledBigInt.toByteArray();	
		unscaledBytes        = removeTrailingZeros(unscaledBytes);
		
		// Precision is the decimal digit count of the unscaled value. For example, 123.45 has
		// unscaled 12345, so precision is 5 and scale is 2.
		byte precision       = (byte) unscaledBigInt.toString().length();
		byte  scale          = (byte) ((BigDecimal)bigDecimal).scale();
		byte  signum         = (byte) ((BigDecimal)bigDecimal).signum();

		setByte(offset++, precision);
		setByte(offset++, scale);
		// The sign byte is 0 only for negative values, so zero and positive values both store 1.
		// getDecimal negates when it reads 0.
		setByte(offset++, (signum ==-1) ? (byte)0 : (byte)1); 
						
		int numOfsignificantBytes = unscaledBytes.length;
		
		//Store the BigInteger in a native buffer.
		if (numOfsignificantBytes > 16){
			throw new IOException("The number of bytes used to store BigDecimal value (" +  numOfsignificantBytes + ") " +
						"is greater that what is supported by TKTS. Maximum number of bytes allowed is " + 16);
		}
		
		// Save significant bytes in the buffer.
		for (int i = numOfsignificantBytes-1; i>=0; --i) {
			setByte(offset++, unscaledBytes[i]);
		}
	
		// Set any remaining bytes in offset to zero.
		int remainingOffsetBytes = 16 - numOfsignificantBytes;
		
		for (int i = 0; i < remainingOffsetBytes; ++i){
			setByte(offset++, (byte)0);
		}

		return;
	}

	/**
	 * Set a single byte to the memory
	 * 
	 * @param offset the offset where to write the byte
	 * @param b the byte to be written
	 */
	public void setBoolean(long offset, boolean b) {
		setByte(offset, b ? (byte) 1 : (byte) 0);
	}

	/**
	 * Set a single byte to the memory
	 * 
	 * @param offset the offset where to write the byte
	 * @param b the byte to be written
	 */
	public void setByte(long offset, byte b) {
		validateBufferCapacity(offset, 1);
		unsafe.putByte(this.address + offset, b);
	}

	/**
	 * Set a single 2 byte char to the memory
	 * 
	 * @param offset the offset where to write the char
	 * @param c the char to be written
	 */
	public void setChar(long offset, char c) {
		validateBufferCapacity(offset, 2);
		unsafe.putChar(this.address + offset, c);
	}

	/**
	 * Set a single 2 byte char to the memory
	 * 
	 * @param offset the offset where to write the char
	 * @param c the char to be written, null is written as zero
	 */
	public void setChar(long offset, Character c) {
		// A null Character is stored as zero.
		if (c == null)
			c = 0;
		
		setChar(offset, c.charValue());
	}

	/**
	 * Set 2 bytes to the native buffer address at the given offset.
	 * 
	 * @param offset         The offset where the value is stored from the
	 *                       native buffer start address.
	 * 
	 * @param number         The short to be stored in the native buffer.
	 */
	public void setShort(long offset, short number) {
		validateBufferCapacity(offset, 2);

		// When the buffer order matches the platform, a single native store is enough. Otherwise
		// the bytes are written one at a time in the buffer's order.
		if (byteOrder == NATIVE_BYTE_ORDER) {
			unsafe.putShort(this.address + offset, number);
		} else {
			setShortNumber(offset, number);
		}
	}
	
	/**
	 * Set 4 bytes of an integer to the native buffer address at the
	 * given offset.
	 * 
	 * @param offset         The offset where the value is stored from the
	 *                       native buffer start address.
	 * 
	 * @param number         The int to be stored in the native buffer.
	 */	
	public void setInt(long offset, int number) {
		validateBufferCapacity(offset, 4);

		if (byteOrder == NATIVE_BYTE_ORDER) {
			unsafe.putInt(this.address + offset, number);
		} else {
			setIntegerNumber(offset, number);
		}
	}
	
	/**
	 * Set 4 bytes of a float to the native buffer address at the
	 * given offset.
	 * 
	 * @param offset         The offset where the value is stored from the
	 *                       native buffer start address.
	 * 
	 * @param number         The float to be stored in the native buffer.
	 */		
	public void setFloat(long offset, float number) {
		validateBufferCapacity(offset, 4);

		if (byteOrder == NATIVE_BYTE_ORDER) {
			unsafe.putFloat(this.address + offset, number);
		} else {
			// Raw bits are used so that NaN payloads are kept exactly.
			setIntegerNumber(offset, Float.floatToRawIntBits(number));
		}
	}
	
	/**
	 * Set 8 bytes of a long to the native buffer address at the
	 * given offset.
	 * 
	 * @param offset         The offset where the value is stored from the
	 *                       native buffer start address.
	 * 
	 * @param number         The Long to be stored in the native buffer.
	 */	
	public void setLong(long offset, long number) {
		validateBufferCapacity(offset, 8);

		if (byteOrder == NATIVE_BYTE_ORDER) {
			unsafe.putLong(this.address + offset, number);
		} else {
			setLongNumber(offset, number);
		}
	}
	
	/**
	 * Set a long long (money) value to the native buffer address at the
	 * given offset.
	 * 
	 * @param offset         The offset where the value is stored from the
	 *                       native buffer start address.
	 * 
	 * @param number         The long to be stored in the native buffer.
	 */		
	public void setLongLong(long offset, long number) {
		validateBufferCapacity(offset, 8);

		if (byteOrder == NATIVE_BYTE_ORDER) {
			unsafe.putLong(this.address + offset, number);
		} else {
			setLongLongNumber(offset, number);
		}
	}
	
	/**
	 * Set 8 bytes of a double to the native buffer address at the 
	 * given offset.
	 * 
	 * @param offset         The offset where the value is stored from the
	 *                       native buffer start address.
	 * 
	 * @param number         The double to be stored in the native buffer.
	 */		
	public void setDouble(long offset, double number) {
		validateBufferCapacity(offset, 8);

		if (byteOrder == NATIVE_BYTE_ORDER) {
			unsafe.putDouble(this.address + offset, number);
		} else {
			setLongNumber(offset, Double.doubleToRawLongBits(number));
		}
	}
	
	private void setShortNumber(long offset, short value) {
		// Callers have already checked capacity. Here the offset is turned into an absolute
		// address.
		offset = this.address + offset;
		
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			unsafe.putByte(offset, (byte)(value >>> 8));
			unsafe.putByte(offset + 1, (byte)(value));
		} else {
			unsafe.putByte(offset + 1, (byte)(value >>> 8));
			unsafe.putByte(offset, (byte)(value));
		}
	}	
	
	private void setIntegerNumber(long offset, int value) {
		offset = this.address + offset;
		
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			unsafe.putByte(offset, (byte)(value >>> 24));
			unsafe.putByte(offset + 1, (byte)(value >>> 16));
			unsafe.putByte(offset + 2, (byte)(value >>> 8));
			unsafe.putByte(offset + 3, (byte)(value));
		} else {
			unsafe.putByte(offset + 3, (byte)(value >>> 24));
			unsafe.putByte(offset + 2, (byte)(value >>> 16));
			unsafe.putByte(offset + 1, (byte)(value >>> 8));
			unsafe.putByte(offset, (byte)(value));
		}
	
	}
	
	private void setLongNumber(long offset, long value) {
		offset = this.address + offset;
		
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			unsafe.putByte(offset, (byte)(value >>> 56));
			unsafe.putByte(offset + 1, (byte)(value >>> 48));
			unsafe.putByte(offset + 2, (byte)(value >>> 40));
			unsafe.putByte(offset + 3, (byte)(value >>> 32));
			unsafe.putByte(offset + 4, (byte)(value >>> 24));
			unsafe.putByte(offset + 5, (byte)(value >>> 16));
			unsafe.putByte(offset + 6, (byte)(value >>> 8));
			unsafe.putByte(offset + 7, (byte)(value));
		} else {
			unsafe.putByte(offset + 7, (byte)(value >>> 56));
			unsafe.putByte(offset + 6, (byte)(value >>> 48));
			unsafe.putByte(offset + 5, (byte)(value >>> 40));
			unsafe.putByte(offset + 4, (byte)(value >>> 32));
			unsafe.putByte(offset + 3, (byte)(value >>> 24));
			unsafe.putByte(offset + 2, (byte)(value >>> 16));
			unsafe.putByte(offset + 1, (byte)(value >>> 8));
			unsafe.putByte(offset, (byte)(value));
		}
	}
	
	private void setLongLongNumber(long offset, long value) {
		offset = this.address + offset;
		
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			unsafe.putByte(offset, (byte)(value >>> 56));
			unsafe.putByte(offset + 1, (byte)(value >>> 48));
			unsafe.putByte(offset + 2, (byte)(value >>> 40));
			unsafe.putByte(offset + 3, (byte)(value >>> 32));
			unsafe.putByte(offset + 4, (byte)(value >>> 24));
			unsafe.putByte(offset + 5, (byte)(value >>> 16));
			unsafe.putByte(offset + 6, (byte)(value >>> 8));
			unsafe.putByte(offset + 7, (byte)(value));
		} else {
			unsafe.putByte(offset + 7, (byte)(value >>> 56));
			unsafe.putByte(offset + 6, (byte)(value >>> 48));
			unsafe.putByte(offset + 5, (byte)(value >>> 40));
			unsafe.putByte(offset + 4, (byte)(value >>> 32));
			unsafe.putByte(offset + 3, (byte)(value >>> 24));
			unsafe.putByte(offset + 2, (byte)(value >>> 16));
			unsafe.putByte(offset + 1, (byte)(value >>> 8));
			unsafe.putByte(offset, (byte)(value));
		}
	}
	
	private void setNumber(long offset, long value, final int sizeOfType) {
		validateBufferCapacity(offset, sizeOfType);
		
		// Bytes are written least significant first. For big-endian the write starts at the last
		// byte and walks back.
		if (byteOrder == ByteOrder.BIG_ENDIAN)
			offset = offset + (sizeOfType-1);
		
		// write 1 byte at a time, starting with the least significant byte.
		for (short i = 0; i < sizeOfType; i++) {
			unsafe.putByte(this.address + offset, (byte)value);
			value = value >> 8;
			
			if (byteOrder == ByteOrder.BIG_ENDIAN)
				offset--;
			else
				offset++;
		}
	}
	
	/**
	 * Write the whole byte array starting from the offset.
	 *  
	 * @param offset     The offset where the bytes will be written
	 * @param value      The bytes to write.
	 */
	public void setByteArray(long offset, final byte[] value) {
		setByteArray(offset, value, 0, value.length);
	}

	/**
	 * Write len bytes of src, starting at srcOffset, to the buffer starting from the offset.
	 *  
	 * @param offset     The offset where the bytes will be written
	 * @param src        The source byte array.
	 * @param srcOffset  The first byte of src to write.
	 * @param len        The number of bytes to write.
	 */
	public void setByteArray(long offset, final byte[] src, final int srcOffset, final int len) {
        // OR-ing the values is negative if any one of them is negative. This also catches
        // srcOffset + len overflowing int and a range that runs past src.length. A len of 0 writes
        // nothing.
        if ((srcOffset | len | (srcOffset + len) | (src.length - (srcOffset + len))) < 0)
			throw new IndexOutOfBoundsException();
        
		validateBufferCapacity(offset, len);
		
		final int end = srcOffset + len;
		for (int i = srcOffset; i < end; i++) {
			unsafe.putByte(this.address + offset, src[i]);
			offset++;
		}
	}
	
	/**
	 * Append a single byte to the native buffer.
	 * 
	 * @param b Byte to be appended.
	 */
	public void append(byte b)
	{
		// When full, the buffer grows by at least one byte. Small buffers therefore reallocate on
		// almost every append.
		if (length >= capacity) {
			realloc(length + 1);
		}
		
		unsafe.putByte(this.address + length, b);
		
		length++;
	}
	
	/**
	 * Append the whole byte array to the native buffer.
	 * 
	 * @param src Byte array to be appended.
	 */
	public void append(byte[] src) {		
		append(src, 0, src.length);
	}

	/**
	 * Append a byte array given the offset and length to the native buffer.
	 * 
	 * @param src Byte array to be appended.
	 */
	public void append(final byte[] src, final int offset, final int len) {
        // Same combined bounds check as in setByteArray. Every byte is checked before any of them
        // is appended.
        if ((offset | len | (offset + len) | (src.length - (offset + len))) < 0)
			throw new IndexOutOfBoundsException();
        
		// Capacity is grown once for the whole range before copying.
		final long size = length+len; 
		if (size > capacity)
			realloc(size);
		
		final int end = offset + len;
		for (int i = offset; i < end; i++) {
			unsafe.putByte(this.address + length, src[i]);
			length++;
		}
	}
	
	public void get(final long srcOffset, byte[] dst, int dstOffset, final int len) {
        // Same combined bounds check on dst. The native side of the read is not checked against
        // capacity or length.
        if ((dstOffset | len | (dstOffset + len) | (dst.length - (dstOffset + len))) < 0)
			throw new IndexOutOfBoundsException("offset=" + dstOffset + " len=" + len + " dst.length=" + dst.length);

		final long end = srcOffset + len;
		for (long i = srcOffset; i < end; i++) {
			dst[dstOffset++] = unsafe.getByte(address+i);
		}
	}
	
	public byte[] getTrimmed(final long srcOffset, final int len) {
		long end = srcOffset + len;
		int d = 0;
		long i;
		// skip trailing spaces
		for (i=end-1; i > srcOffset && unsafe.getByte(address+i) == ' '; i--) ;
		end = i + 1;
		byte[] dst = new byte[(int)(end - srcOffset)];
		for (i=srcOffset; i < end; i++) {
		    dst[d++] = unsafe.getByte(address+i);
		}
		return dst;
	}
	
	/**
	 * Get the date value from the native buffer.
	 * 
	 * @param offset The offset of the first byte of the date.
	 * 
	 * @return       Java Date value.
	 */
	public Date getDate (long offset)
	{	
		final short year      = getShort(offset);
		offset += Short.SIZE/Byte.SIZE;
		final byte month      = getByte(offset++);
		final byte day        = getByte(offset);
		
		final Calendar calendar = Calendar.getInstance();
		// clear() zeroes every field so that no part of the current time leaks into the result.
		// The date is built in the default time zone.
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long xTime = calendar.getTime().getTime();
		return new java.sql.Date(xTime);
	}

	/**
	 * Get the date value from the native buffer as a java double.
	 * This method is used when the output is required as a SAS DATE
	 * @param offset The offset of the first byte of the date.
	 * 
	 * @return       Java Date value.
	 */
	public Date getDateFromDouble(long offset)
	{	
		final double doubledateValue      = getDouble(offset);
		final long  milliseconds = SASDateTimeUtil.SASDateToJavaDate(doubledateValue,TimeZone.getDefault());
		return new java.sql.Date(milliseconds);

	}
	/**
	 * Get the time value from the native buffer.
	 * 
	 * @param offset The offset of the first byte of the time.
	 * 
	 * @return       Java Time value.
	 */
	public Time getTime (long offset)
	{
		final byte hour       = getByte(offset++);
		final byte minutes    = getByte(offset++);
		final byte seconds    = getByte(offset);
		
		final Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// The date part is fixed at 1970-01-01, following the java.sql.Time convention.
		calendar.set(Calendar.YEAR, 1970);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, seconds);
		calendar.set(Calendar.MILLISECOND, 0);
		long xTime = calendar.getTime().getTime();
		return new java.sql.Time(xTime);
	}
	
	/**
	 * Get the time value from the native buffer as a java double.
	 * This method is used when the output is required as a SAS TIME
	 * @param offset The offset of the first byte of the time.
	 * 
	 * @return       Java Time value.
	 */
	public Time getTimeFromDouble(long offset)
	{	
		final long  milliseconds =  getTimeFromDoubleAsMilliseconds(offset);
		return new java.sql.Time(milliseconds);
	}
	
	/**
	 * Get a SAS time from the buffer formatted as text.
	 * @param offset
	 * @return  the SAS Time represented as a string HH:MM:SS.XXXXXX
	 */
	public String getTimeFromDoubleAString(long offset) {
		final StringBuilder timeString = new StringBuilder();
		final NumberFormat numberFormat = NumberFormat.getInstance();
		// Grouping is off and at least two digits are used, so 7 becomes 07 and no separators
		// appear.
		numberFormat.setMinimumIntegerDigits(2);
		numberFormat.setGroupingUsed(false);
		final long millis =  getTimeFromDoubleAsMilliseconds(offset);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		timeString.append(numberFormat.format(calendar.get(Calendar.HOUR_OF_DAY))).append(":");
		timeString.append(numberFormat.format(calendar.get(Calendar.MINUTE))).append(":");
		timeString.append(numberFormat.format(calendar.get(Calendar.SECOND))).append(".");
		// Milliseconds are padded to six digits as microseconds. For example, 250 ms shows as
		// 12:05:07.250000.
		numberFormat.setMinimumIntegerDigits(6);
		// six fraction digits: milliseconds scaled to microseconds
	    timeString.append(numberFormat.format(calendar.get(Calendar.MILLISECOND) * 1000L));
		return timeString.toString();


	}

	/**
	 * This method is called to get a time field in milliseconds
	 * @param offset
	 * @return  The time in milliseconds.
	 */
	public long getTimeFromDoubleAsMilliseconds(long offset) {

		final double doubleValue      = getDouble(offset);
		final long milliseconds = SASDateTimeUtil.SASTimeToJavaDate(doubleValue,TimeZone.getDefault());
		return milliseconds;
		
	}

	/**
	 * Get the timestamp value from the native buffer.
	 * 
	 * @param offset The offset of the first byte of the timestamp.
	 * 
	 * @return       Java Timestamp value.
	 */
	public Timestamp getTimestamp (long offset)
	{
		final short year       = getShort(offset);
		offset += Short.SIZE/Byte.SIZE;
		
		final byte month       = getByte(offset++);
		final byte day         = getByte(offset++);
		final byte hour        = getByte(offset++);
		final byte minutes     = getByte(offset++);
		final byte seconds     = getByte(offset++);
		
		final int fraction      = getInt(offset);
		
		final Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH,  month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, seconds);
		long xTime = calendar.getTime().getTime();
		final Timestamp timestamp = new Timestamp(xTime);
		// The calendar holds whole seconds only, so setNanos supplies the entire fractional
		// second.
		timestamp.setNanos(fraction);
		
		return timestamp;
	}

	/**
	 * Get the timestamp value from the native buffer as a Java double (e.g. datetime in SAS).
	 * 
	 * @param offset The offset of the first byte of the timestamp.
	 * 
	 * @return       Java Timestamp value.
	 */
	public Timestamp getTimestampFromDouble(long offset ) 
	{
		final double doubleValue      = getDouble(offset);
		final long  milliseconds = SASDateTimeUtil.SASDateTimeToJavaDate(doubleValue,TimeZone.getDefault());
		return new java.sql.Timestamp(milliseconds);
	}
	
	/**
	 * Read a Java BigDecimal from the native buffer, written in the same way
	 * as in the setDecimal method.
	 * 
	 * Decimal is represented in the buffer as CHAR + CHAR + CHAR + AVAILABLE SPACE.
	 * 
	 * @param offset The offset of the first byte where decimal is going to be started.
	 * 
	 * @param sizeOfType The number of bytes holding the unscaled value.
	 * 
	 * @return The Java BigDecimal value.
	 */
	public BigDecimal getDecimal(long offset, int sizeOfType) {
	
		// The precision byte is not needed to rebuild the value.
		offset++; // Skip precision
		byte scale = getByte(offset++);
		byte signal = getByte(offset++);
		
		byte[] rawValue = extractBigEndianByteArray(offset, sizeOfType);
		BigInteger bigInt = new BigInteger(rawValue);
		
		BigDecimal bigDec;
		// A scale of zero or less goes through movePointLeft, which for a negative scale
		// multiplies by a power of ten. For example, scale -2 turns 5 into 500.
		if (scale > 0) {
			bigDec = new BigDecimal(bigInt, scale);
		} else {
			bigDec = new BigDecimal(bigInt);
			bigDec = bigDec.movePointLeft(scale);
		}
		
		// A sign byte of 0 marks a negative value, matching setDecimal.
		if (signal == 0) {
			bigDec = bigDec.negate();
		}

		return bigDec;
	}


	/**
	 * Get a single 2 byte char from the memory
	 * 
	 * @param offset the offset where to read the char
	 */
	public char getChar (long offset) {
		return unsafe.getChar(this.address + offset);
	}
	
	/**
	 * Get a single byte from the memory
	 * 
	 * @param offset the offset where to read the byte
	 */
	public byte getByte (long offset) {
		return unsafe.getByte(this.address + offset);
	}

	/**
	 * Method to read the first 2 bytes from the native buffer converted to a short 
	 * number according to the byte order of this buffer.
	 * 
	 * @param offset         The offset where to start reading the bytes
	 * 
	 * @return The short number in the given offset of the native buffer.
	 */
	public short getShort(long offset) {
		validateOffsetBoundary(offset, Short.SIZE/Byte.SIZE);
		
		if (this.byteOrder == NATIVE_BYTE_ORDER)
			return unsafe.getShort(this.address + offset);
		else
			return (short) getNumber(offset, Short.SIZE/Byte.SIZE);
	}

	/**
	 * Method to read the first 4 bytes from the native buffer converted to an integer
	 * number according to the byte order of this buffer.
	 * 
	 * @param offset         The offset where to start reading the bytes.
	 * 
	 * @return The integer number in the given offset of the native buffer.
	 */
	public int getInt(long offset) {
		validateOffsetBoundary(offset, Integer.SIZE/Byte.SIZE);
		
		if (this.byteOrder == NATIVE_BYTE_ORDER)
			return unsafe.getInt(this.address + offset);
		else
			return (int) getNumber(offset, Integer.SIZE/Byte.SIZE);
	}

	/**
	 * Method to read the first 8 bytes from the native buffer converted to a long
	 * number according to the byte order of this buffer.
	 * 
	 * @param offset         The offset where to start reading the bytes.
	 * 
	 * @return The long number in the given offset of the native buffer.
	 */
	public long getLong(long offset) {
		validateOffsetBoundary(offset, Long.SIZE/Byte.SIZE);
		
		if (this.byteOrder == NATIVE_BYTE_ORDER)
			return unsafe.getLong(this.address + offset);
		else
			return getNumber(offset, Long.SIZE/Byte.SIZE);
	}
	
	/**
	 * Method to read the first 4 bytes from the native buffer converted to a float
	 * number according to the byte order of this buffer.
	 * 
	 * @param offset         The offset where to start reading the bytes.
	 * 
	 * @return The float number in the given offset of the native buffer.
	 */
	public float getFloat(long offset) {
		validateOffsetBoundary(offset, Float.SIZE/Byte.SIZE);
		
		if (this.byteOrder == NATIVE_BYTE_ORDER)
			return unsafe.getFloat(this.address + offset);
		else {
			long value = getNumber(offset, Integer.SIZE/Byte.SIZE);
			return Float.intBitsToFloat((int)value);
		}
	}

	/**
	 * Method to read the first 8 bytes from the native buffer converted to a double
	 * number according to the byte order of this buffer.
	 * 
	 * @param offset         The offset where to start reading the bytes.
	 * 
	 * @return The double number in the given offset of the native buffer.
	 */
	public double getDouble(long offset) {
		validateOffsetBoundary(offset, Double.SIZE/Byte.SIZE);
		
		if (this.byteOrder == NATIVE_BYTE_ORDER)
			return unsafe.getDouble(this.address + offset);
		else {
			long value = getNumber(offset, Long.SIZE/Byte.SIZE);
			return Double.longBitsToDouble(value);
		}
	}
	
	/**
	 * Method to read sizeOfType bytes from the native buffer converted to a long
	 * number according to the byte order of this buffer.
	 * 
	 * @param offset         The offset where to start reading the bytes
	 * @param sizeOfType     The amount of bytes needed to be read in order to convert this native data type
	 * 
	 * @return The long number in the given offset of the native buffer.
	 */
	public long getNumber(long offset, final int sizeOfType) {
		long value = 0;
		
		// Assembles sizeOfType bytes, at most 8, in this buffer's byte order. No capacity check is
		// done here.
		if (byteOrder == ByteOrder.LITTLE_ENDIAN)
			offset = offset + (sizeOfType-1);
		
		// read 1 byte at a time, starting with the most significant byte.
		for (int i = 0; i < sizeOfType; i++) {
			// The byte is masked to 0..255 before it is added, so a high bit never sign-extends
			// into the bits already collected. For little-endian the read starts at the last byte
			// and walks back, so the most significant byte always comes first. For example, the
			// bytes 0x12 0x34 read as little-endian give 0x3412.
			byte b = (byte) (unsafe.getByte(this.address + offset) & 0xFF);
			
			value = (value << 8) + (b & 0xFF);
			
			if (byteOrder == ByteOrder.LITTLE_ENDIAN)
				offset--;
			else
				offset++;
		}
		
		return value;
	}
	
	/**
	 * Extract a big endian byte array from the native buffer.
	 * 
	 * @param offset         The offset of the first byte where the significant bytes can be found.
	 * 
	 * @param sizeOfType     The number of bytes composing this Big Endian representation.
	 * 
	 * @return Byte array    A leading zero byte followed by the bytes between offset and offset + sizeOfType, reversed
	 */
	private byte[] extractBigEndianByteArray(long offset, int sizeOfType) {
		// The extra leading zero byte keeps the BigInteger non-negative even when the top stored
		// byte has its high bit set. For example, a stored 0x80 becomes {0x00, 0x80}, which is 128
		// and not -128. The sign is applied separately from the sign byte.
		byte[] bytes = new byte[sizeOfType+1];
		bytes[0] = 0; // set first byte to zero
		
		// Create a big ending byte array for the BigInteger.
		for (int i = sizeOfType; i > 0; i--) {
			// Bytes are stored least significant first, so filling the array from its end turns
			// them back into big-endian order.
			bytes[i]   = (byte) (getByte(offset++) & 0xFF);
		}  
		
		return bytes;
	}

	/**
	 * Method validates if the offset is larger than the current buffer capacity, then we can reallocate the native buffer size again.
	 * The buffer length is extended to cover the written value.
	 * 
	 * @param offset          The offset where the value will be written. 
	 *  
	 * @param size            The size of the value to be written to the buffer in bytes
	 */
	private void validateBufferCapacity(long offset, final int size) {
		// Every write grows the buffer if needed and pushes length up to the furthest byte
		// written, even if that leaves a gap. Writes before length leave length unchanged.
		long offsetPluSize = offset+size;
		if (offsetPluSize > capacity)
			realloc(offsetPluSize);
		if (offsetPluSize > this.length)
			this.length = offsetPluSize;
	}
	
	/**
	 * Method validates that a value of the given size at the given offset lies within the buffer capacity.
	 * 
	 * @param offset         The offset where the value will be read.
	 *  
	 * @param sizeOfType     The size of the value to be read in the current offset.
	 * 
	 * @exception IndexOutOfBoundsException if the value exceeds the buffer capacity.
	 */
	private void validateOffsetBoundary(long offset, final int sizeOfType) {
		// Reads are checked against capacity, not length, so bytes that were allocated but never
		// written can still be read. getByte and getChar do no check at all.
		if (offset+sizeOfType > capacity)
			throw new IndexOutOfBoundsException();
	}
	
	/**
	 * Remove leading zero bytes from the byte array and return a subarray of it without them.
	 * @param original  The original byte array passed in.
	 * @return          The byte array containing its significant bytes.
	 */
	private byte[] removeTrailingZeros(byte[] original) {
		
		// If the byte is zero, increment totalTrailingZeroByte.
		int totalTrailingZeroByte = 0;
		
		// Only leading zero bytes are counted, up to the first nonzero byte. An all-zero input
		// gives an empty array.
		for (int i = 0; i < original.length; ++i) {
			
			if (original[i] == 0) {
				totalTrailingZeroByte++;
			} else {
				break;
			}
		}
		
		// Return the subarray of its byte array without leading zeros.
		byte[] bytes;
		
		if ( totalTrailingZeroByte > 0 ) {

			bytes = new byte[original.length - totalTrailingZeroByte];
			
			for (int j = 0; j < bytes.length; ++j){
				bytes[j] = original[totalTrailingZeroByte++];
			}
			
			return bytes;
		}
		
		// When there is nothing to strip, the same array is returned and no copy is made.
		return original;
	}
}
