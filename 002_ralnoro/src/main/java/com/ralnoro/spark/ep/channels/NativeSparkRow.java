/*
 * Presents one fixed-length record of a shared native buffer as a Spark Row without copying it:
 * every accessor passes this row's record index and a column number to NativeRowGetter, which
 * turns them into a byte offset and reads the value. The generic get checks the null indicator
 * first and then picks a typed accessor from the column's JDBC type code. copy materializes all
 * values into a GenericRowWithSchema that no longer depends on the buffer.
 */
package com.ralnoro.spark.ep.channels;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.StructType;

import scala.collection.Seq;
import scala.collection.immutable.Map;

public class NativeSparkRow implements Row {


    private static final long serialVersionUID = 6964277836597073976L;
    
    /**
     * Shared by every row of the buffer; a row keeping this reference keeps the getter reachable,
     * so the getter's finalize cannot free the buffer while the row is in use.
     */
    private final NativeRowGetter nativeRowGetter;
    private final ColumnMetadataInfo[] hdmdColumns;
    /**
     * A record index, not a byte offset: the getter multiplies it by the record length, so index 3
     * with a record length of 40 and a column offset of 8 reads from byte 128.
     */
    private final int recordOffset;

    public NativeSparkRow( final NativeRowGetter serde, final int position ) {
        this.nativeRowGetter = serde;
        hdmdColumns = nativeRowGetter.getColumnMetaInfo();
        recordOffset = position;
    }

    @Override
    public boolean getBoolean( final int ordinal ) {
        // Spark ordinals start at 0 while the getter takes 1-based columns and subtracts 1, so
        // ordinal 0 reads the first column's metadata.
        return nativeRowGetter.getBoolean( recordOffset, ordinal + 1 );
    }

    @Override
    public byte getByte( final int ordinal ) {
        return nativeRowGetter.getByte( recordOffset, ordinal + 1 );
    }

    @Override
    public Date getDate( final int ordinal ) {
        // Dates are decoded from a double-encoded value, not from the getter's getDate path.
        return nativeRowGetter.getDateFromDouble( recordOffset, ordinal + 1 );
    }

    @Override
    public BigDecimal getDecimal( final int ordinal ) {
        return nativeRowGetter.getDecimal( recordOffset, ordinal + 1 );
    }

    @Override
    public double getDouble( final int ordinal ) {
        return nativeRowGetter.getDouble( recordOffset, ordinal + 1 );
    }

    @Override
    public float getFloat( final int ordinal ) {
        return nativeRowGetter.getFloat( recordOffset, ordinal + 1 );
    }

    @Override
    public int getInt( final int ordinal ) {
        return nativeRowGetter.getInt( recordOffset, ordinal + 1 );
    }

    @Override
    public long getLong( final int ordinal ) {
        return nativeRowGetter.getLong( recordOffset, ordinal + 1 );
    }

    @Override
    public short getShort( final int ordinal ) {
        return nativeRowGetter.getShort( recordOffset, ordinal + 1 );
    }

    @Override
    public String getString( final int ordinal ) {
        // The byte count comes from the column's indicator value, and the bytes are trimmed before
        // being decoded as UTF-8.
        return nativeRowGetter.getStringTrimmed( recordOffset, ordinal + 1 );
    }

    public Timestamp getTimestamp ( final int ordinal ) {
        return nativeRowGetter.getTimestampFromDouble( recordOffset, ordinal + 1 );
    }

    public String getTimeFromDoubleAsString ( final int ordinal ) {
        // TIME values are handed to Spark as strings, and get uses this for TIME columns.
        return nativeRowGetter.getTimeFromDoubleAsString( recordOffset, ordinal + 1 );
    }

    @Override
    public boolean isNullAt( final int ordinal ) {
        // True when the indicator reads -1, and also whenever the column's indicator length is not
        // 1, 2 or 4, since the length lookup then returns -1.
        return nativeRowGetter.isNull( recordOffset, ordinal + 1 );
    }

    @Override
    public boolean anyNull() {
        return Row.super.anyNull();
    }

    @Override
    public Object apply(int i) {
        return get( i );
    }

    @Override
    public Row copy() {
        // A copy holds its own values, so it outlives the buffer.
        final Object[] values = new Object[length()];
        for ( int i = 0; i < values.length; i++ ) {
            // Each get reads through the buffer, so the copy must be made before the getter
            // releases it.
            values[i] = get( i );
        }
        return new GenericRowWithSchema( values, schema() );
    }

    @Override
    public int fieldIndex(String fieldName) {
        return schema().fieldIndex( fieldName );
    }

    @Override
    public <T> T getAs(int ordinal ) {
        return Row.super.getAs( ordinal );
    }

    @Override
    public <T> T getAs(String fieldName) {
        return Row.super.getAs( fieldName );
    }

    @Override
    public Object get( final int ordinal ) {
        
        // Metadata is indexed here by the zero-based ordinal directly, while the typed accessors
        // add 1 for the getter.
        final ColumnMetadataInfo column = hdmdColumns[ordinal];
        // A null column is null, as in any Row.
        if ( isNullAt( ordinal ) ) {
            return null;
        }
        // Dispatch on the JDBC type code.
        switch ( column.getDataType() ) {
        case Types.DATE :
             return getDate( ordinal );
        // FLOAT and REAL are both read as single-precision values.
        case Types.FLOAT:
        case Types.REAL :
            return getFloat( ordinal );            
        case Types.DOUBLE :
            return getDouble( ordinal );            
        case Types.INTEGER :
            return getInt( ordinal );
        case Types.BIGINT :
            return getLong( ordinal );
        case Types.SMALLINT :
            return getShort( ordinal );
        case Types.TINYINT :
            return getByte( ordinal );
            
        case Types.DECIMAL :
        case Types.NUMERIC :
            return getDecimal( ordinal );

        case Types.CHAR :
        case Types.VARCHAR :
            return getString( ordinal );
            
        // Returns a String rather than java.sql.Time, unlike the other temporal cases.
        case Types.TIME:
            return getTimeFromDoubleAsString( ordinal );        
                
        case Types.TIMESTAMP:
            return getTimestamp( ordinal );        
                
        // Any other type code, such as BOOLEAN or BINARY, fails here, so copy, apply and toSeq
        // fail on such non-null columns.
        default:
            throw new RuntimeException( "Failed to convert HDMD data type " + column.getType()
                            + " into Spark Dataset Row data type. Column: " + column.getName() );
        }             
    }    

    @Override
    public <T> Map<String, T> getValuesMap(Seq<String> fieldNames) {
        return Row.super.getValuesMap( fieldNames );
    }

    @Override
    public int length() {
        // The column count comes from the same metadata the schema was built from, so length and
        // schema agree.
        return hdmdColumns.length;
    }

    @Override
    public String mkString() {
        return Row.super.mkString();
    }

    @Override
    public String mkString(String sep) {
        return Row.super.mkString( sep );
    }

    @Override
    public String mkString(String start, String sep, String end) {
        return Row.super.mkString( start, sep, end );
    }

    @Override
    public StructType schema() {
        // Built once by the getter and shared by every row over the same buffer.
        return nativeRowGetter.getSchema();
    }

    @Override
    public int size() {
        return length();
    }

    @Override
    public Seq<Object> toSeq() {
        return Row.super.toSeq();
    }

    @Override
    public <K, V> java.util.Map<K, V> getJavaMap(int ordinal) {
        return null;
    }

    @Override
    public <T> List<T> getList(int ordinal) {
        return null;
    }

    @Override
    public Row getStruct(int ordinal) {
        return null;
    }

    @Override
    public <K, V> scala.collection.Map<K, V> getMap(int ordinal) {
        return null;
    }

    @Override
    public <T> Seq<T> getSeq(int ordinal) {
        return null;
    }

}
