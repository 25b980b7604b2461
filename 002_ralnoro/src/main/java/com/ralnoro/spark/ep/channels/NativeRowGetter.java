package com.ralnoro.spark.ep.channels;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.spark.ep.SparkUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.apache.spark.sql.types.StructType;

/**
 * Typed read access to fixed-length records held in a native buffer. Each value sits at row *
 * record length + column offset, and each column may have an indicator slot holding its data
 * length or -1 for null.
 */
public class NativeRowGetter {

    private static final Logger logger = Logger.getLogger( NativeRowGetter.class );

    /**
     * Zero-length array used only as the monitor for releaseNativeBuffer, so no outside code can
     * lock on it.
     */
    private final byte[] lock = new byte[0];
    private NativeBuffer nativeBuffer;
    private final ColumnMetadataInfo[] columnMetaInfo;
    /**
     * Bytes per record. It is cached at construction and set to 0 once the buffer is released.
     */
    private long nativeRecordLength;

    /**
     * Used only in the release log message; it prints as "null" if setTimeStemp was never called.
     */
    private String timeStamp;

    /**
     * The Spark schema of the rows built on this getter.
     */
    private final StructType schema;

    public NativeRowGetter( MetadataInfo metadataInfo, NativeBuffer buffer ) {

        nativeBuffer = buffer;

        columnMetaInfo = metadataInfo.getColumns();
        schema = MetadataHelper.createSparkSchemaFromHdmd( metadataInfo );

        // The byte order must be set before the first read, because every multi-byte value and
        // indicator is decoded with it.
        nativeBuffer.setByteOrder( metadataInfo.getByteOrder() );
        nativeRecordLength = nativeBuffer.getNativeRecordLength();

    }

    /**
     * Frees the native memory at most once. The outer check skips locking after release; the inner
     * check stops a second thread that waited on the lock from freeing again. Any getter called
     * afterwards dereferences a null buffer and throws NullPointerException.
     */
    public void releaseNativeBuffer() {

        if ( nativeBuffer != null ) {
            synchronized ( lock ) {
                if ( nativeBuffer != null ) {
                    // The row count is read for the log before free(), while the buffer is still
                    // valid.
                    final String rowArraySize = SparkUtils.formatter.format( nativeBuffer.getRowArraySize() );
                    logger.info( "[" + rowArraySize + "] rows created at [" + timeStamp + "] have been collected.");
                    nativeBuffer.free();
                    nativeRecordLength = 0;
                    nativeBuffer = null;
                }
            }
        }
    }

    /**
     * Every row of a partition reads the one buffer through this getter, so the buffer is freed
     * once the getter, and with it the last row, has been collected.
     */
    @Override
    protected void finalize() {
        releaseNativeBuffer();
    }

    public StructType getSchema() {
        return schema;
    }

    public ColumnMetadataInfo[] getColumnMetaInfo() {
        return columnMetaInfo;
    }

    public void setTimeStemp( final String value ) {
        timeStamp = value;
    }

    public long getNativeRecordLength() {
        return nativeRecordLength;
    }

    /**
     * Check if the column contains a NULL value.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to check.
     * @return
     *         {@code True} if the column value is NULL, {@code False} otherwise.
     */
    public boolean isNull( int recordPosition, int ordinal ) {
        // A column whose indicator length is not 1, 2 or 4 has no indicator, so getDataLength
        // gives -1 and this always reports null.
        return getDataLength( recordPosition, ordinal ) == -1;
    }

    /**
     * Return the date value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as date
     */
    public Date getDate( int recordPosition, int ordinal ) {

        // The value is read whether or not the column is null, so callers check isNull first.
        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getDate( offset );

    }

    /**
     * Return the date value of the specified column, stored as a double.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as date
     */
    public Date getDateFromDouble( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getDateFromDouble( offset );
    }

    /**
     * Return the date value as a double
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         date value as a double
     */
    public Double getDateAsDouble( int recordPosition, int ordinal ) {

        // Returns the stored double unconverted, the same raw read as getDouble.
        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getDouble( offset );

    }

    /**
     * Return the TIME value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as TIME.
     */
    public Time getTKTSTime( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getTime( offset );

    }

    /**
     * Return the TIME value of the specified column, stored as a double.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as TIME.
     */
    public Time getTimeFromDouble( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getTimeFromDouble( offset );

    }

    /**
     * Return the TIME value of the specified column as a double.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as a double.
     */
    public Double getTimeAsDouble( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getDouble( offset );

    }

    /**
     * Return the TIME value of the specified column, stored as a double, as a string.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as a time string.
     */
    public String getTimeFromDoubleAsString( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getTimeFromDoubleAString( offset );

    }


    /**
     * Return the TIMESTAMP value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as TIMESTAMP.
     */
    public Timestamp getTimestamp( int recordPosition, int ordinal )  {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getTimestamp( offset );
    }

    /**
     * Return the TIMESTAMP value of the specified column, stored as a double.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as TIMESTAMP.
     */
    public Timestamp getTimestampFromDouble( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getTimestampFromDouble( offset );

    }

    /**
     * Return the TIMESTAMP value of the specified column as a double.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as a double.
     */
    public Double getTimestampAsDouble( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getDouble( offset );

    }

    /**
     * Return the DECIMAL value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as DECIMAL.
     */
    public BigDecimal getDecimal( int recordPosition, int ordinal ) {

        // The indicator length is passed as the byte count of the decimal. Callers must check
        // isNull first, or -1 is passed.
        int dataLength = getDataLength( recordPosition, ordinal );
        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getDecimal( offset, dataLength );

    }

    /**
     * Return the BOOLEAN value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as BOOLEAN.
     */
    public Boolean getBoolean( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        // Only a stored byte of exactly 1 is true; 0 and every other value read as false.
        return ( nativeBuffer.getByte( offset ) == 1 );

    }

    /**
     * Return the TINY INT value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as TINY INT.
     */
    public Byte getByte( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getByte( offset );

    }

    public Character getChar( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getChar( offset );

    }

    /**
     * Return the SMALL INT value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as SMALL INT.
     */
    public Short getShort( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getShort( offset );

    }

    /**
     * Return the regular INT value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as INT.
     */
    public Integer getInt( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getInt( offset );

    }

    /**
     * Return the FLOAT value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as FLOAT.
     */
    public Float getFloat( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getFloat( offset );

    }

    /**
     * Return the BIG INT value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as BIG INT.
     */
    public Long getLong( int recordPosition, int ordinal ) {
        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getLong( offset );
    }

    /**
     * Return the DOUBLE value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as DOUBLE.
     */
    public Double getDouble( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        return nativeBuffer.getDouble( offset );

    }

    /**
     * Return the string value of the specified column, decoded as UTF-8.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as a string.
     */
    public String getString( int recordPosition, int ordinal ) {

        // Precondition: the column is not null. A -1 length would make the array allocation throw
        // NegativeArraySizeException.
        long offset = getColumnOffset( recordPosition, ordinal );
        int dataLength = getDataLength( recordPosition, ordinal );
        // The byte count comes from the indicator, not the column width, so only the used part of
        // the slot is decoded.
        final byte[] bytes = new byte[dataLength];
        nativeBuffer.get( offset, bytes, 0, bytes.length );

        return new String( bytes, StandardCharsets.UTF_8 );

    }

    /**
     * Return the VARCHAR value of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @return
     *         The value of the column as VARCHAR.
     */
    public String getStringTrimmed( int recordPosition, int ordinal ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        int dataLength = getDataLength( recordPosition, ordinal );
        // Same null precondition as getString. Trimming happens on the bytes before UTF-8
        // decoding.
        byte[] bytes = nativeBuffer.getTrimmed( offset, dataLength );
        return new String( bytes, StandardCharsets.UTF_8 );

    }

    /**
     * Return the raw bytes of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @param length
     *        The number of bytes to read.
     * @return
     *         The bytes of the column.
     */
    public byte[] getByteArray( int recordPosition, int ordinal, int length ) {

        // Allocates exactly length bytes. The overload below fills the whole array starting at the
        // column offset.
        byte[] value = new byte[length];
        getByteArray( recordPosition, ordinal, value, 0, value.length );
        return value;

    }

    /**
     * Fill the given array with the raw bytes of the specified column.
     * @param recordPosition
     *        The current position of the row in the buffer
     * @param ordinal
     *        The position of the column we want to retrieve the data for.
     * @param value
     *        The array to fill; the whole array is filled from its start.
     * @param srcOffset
     * @param length
     */
    public void getByteArray( int recordPosition, int ordinal, byte[] value, int srcOffset, int length ) {

        long offset = getColumnOffset( recordPosition, ordinal );
        nativeBuffer.get( offset, value, 0, value.length );

    }


    /**
     * Calculate the correct offset for a particular row in the native buffer. Take the record position and multiply by the
     * record length to get the correct start of that row in the native buffer and then add the columns offset to get the
     * correct column in that row.
     *
     * @param recordPositionInBuffer
     *        The position of the row in the buffer
     * @param ordinal
     *        The 1-based position of the column.
     * @return the offset of the column data in the native buffer.
     */
    private long getColumnOffset(final int recordPositionInBuffer, final int ordinal ) {
        // Long arithmetic keeps large row positions from overflowing int. Example: record length
        // 40, row 3, column offset 8 gives 3 * 40 + 8 = 128.
        long offset = (nativeRecordLength * recordPositionInBuffer);
        // ordinal is 1-based, so ordinal 1 maps to columnMetaInfo[0]. 0 or a value past the column
        // count throws ArrayIndexOutOfBoundsException.
        return (offset + columnMetaInfo[ordinal - 1].getOffset());
    }

    /**
     * Gets the dataLength (indicator value) of the column.
     * @return the dataLength read from the indicator, or -1 if no indicator is defined.
     */
    private int getDataLength( final int recordPositionInBuffer, final int ordinal ) {
        int dataLen;
        final long recOffsetInBuffer = (nativeRecordLength * recordPositionInBuffer);
        final long indOffset = recOffsetInBuffer + columnMetaInfo[ordinal - 1].getIndOffset();
        final int indLength = columnMetaInfo[ordinal - 1].getIndLength();

        // The indicator width picks the read size, and the value is sign-extended. A 1-byte
        // indicator therefore covers -128..127 and a 2-byte one -32768..32767, with -1 meaning
        // null in each.
        switch ( indLength ) {
            case 1:
                // Return 1 byte
                dataLen = nativeBuffer.getByte( indOffset );
                break;
            case 2:
                // Return 2 bytes
                dataLen = nativeBuffer.getShort( indOffset );
                break;
            case 4:
                // Return 4 bytes
                dataLen = nativeBuffer.getInt( indOffset );
                break;
            default:
                // No indicators byte defined
                dataLen = -1;
                break;
        }
        return dataLen;
    }

}
