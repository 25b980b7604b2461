package com.ralnoro.hadoop.serde.spde.hive;

import com.ralnoro.hadoop.serde.spde.hive.utilities.SerdeUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;

/**
 * The Main SerDe Interface, to implement a SerDe, one needs to implementation all of the
 * interfaces presented by AbstractSerDe class:
 * 
 * initialize(Configuration, Properties) – This is to initialize the SerDe.
 * 
 * deserialize(Writable) – Given an object of type Writable, convert it into a Java object that Hive can
 * then manipulate. Usually we use another Object Inspector to deal with the output of this object.
 * 
 * getObjectInspector() – This returns an ObjectInspector that Hive uses to look inside the row object. It
 * is used both for serialization and deserialization.
 * 
 * getSerializedClass() – Returns the class for Writable object that serialize() method will produce.
 * 
 * serialize(Object,ObjectInspector) – Converts the input row object into an object that implements
 * Writable interface.
 * 
 * getSerDeStats() –Allows to get runtime collected statistics of the SerDe.
 */
public class SpdeSerDe extends AbstractSerDe {
	
	private static final Logger logger = Logger.getLogger(SpdeSerDe.class);
	
	/**
	 * This is read once per instance, so later log level changes do not affect it.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();

	private ObjectInspector rowOI;
	private List<Object> row;

	private int numColumns;

	private SerdeUtils.ColumnMeta[] columnMetaList;

	/**
	 * The byte order and encoding of this SerDe's table, set by initialize.
	 */
	private ByteOrder endianess;
	private String encoding;

	private final static long minutesInSeconds = 60;
	/**
	 * 60 * 60 = 3600 seconds per hour.
	 */
	private final static long hoursInSeconds = minutesInSeconds * minutesInSeconds;
	/**
	 * The default time zone is captured once, at class load.
	 */
	private static final TimeZone timezone = TimeZone.getDefault();

	@Override
	/**
	 * Given an initialized Configuration object and a Properties (extracted from the table definition), 
	 * initialize the SpdeSerDe object so that it can deserialize objects into field values.
	 * In addition, this initialize method passes the record length and MDF location from the
	 * table properties on to the configuration.
	 */
	public void initialize(Configuration conf, Properties tbl) throws SerDeException {	
		
		if (debugEnabled) {logger.debug("SpdeSerde initialize() call.");}

		//Get column names and types
		String columnNames_str = tbl.getProperty("columns");
		String columnTypes_str = tbl.getProperty("columns.types");

		//Get the byte ordering and encoding information
		
		String endianess_str = tbl.getProperty("spd.byte.order");
		
		//set the endianess
		if (endianess_str != null){
			// ByteOrder.toString() gives "LITTLE_ENDIAN". Any other non-null value selects big
			// endian.
			if (endianess_str.equalsIgnoreCase(ByteOrder.LITTLE_ENDIAN.toString())){
				endianess = ByteOrder.LITTLE_ENDIAN;
			}
			else {
				endianess = ByteOrder.BIG_ENDIAN;
			}
		}
		else {
			// Default to LITTLE_ENDIAN
			endianess = ByteOrder.LITTLE_ENDIAN;
		}
		
		//Set the character encoding for the table;
		String table_encoding = tbl.getProperty("spd.encoding");
		if (table_encoding != null){
			encoding = table_encoding;
		}
		else {
			//default encoding is windows-1252
			encoding = "windows-1252";
		}

		// check if the columnNumbers was stored in table properties
		String numColumns_str = tbl.getProperty("spd.column.count");
		if (numColumns_str != null) {
			// yes, so use that (we want to use the count because the first
			// parameter may have been
			// munged to eliminate duplicates and/or to enforce ANSI standards
			try {
				numColumns = Integer.parseInt(numColumns_str);				
			} catch (Exception e) {
				//something fishy with the columns parameter
				logger.error("SpdeSerDe.initialize: invalid spd.column.count value '" + numColumns_str + "'");
				throw new SerDeException("Invalid spd.column.count value '" + numColumns_str + "'", e);
			}
		} else {
			// no, so skip the column setup
			//means we're likely getting called from within Hive compilation
			numColumns = 0;
		}
		
		// With a count of 0, from a missing property, rowOI and row stay null and
		// deserialize reads no columns.
		if (numColumns != 0) {			
			//not called from within Hive compilation, do the normal processing
			String[] columnNames = SerdeUtils.splitString(columnNames_str, ',', '\0', numColumns);
			//in case validation changed the column names list, adjust the number of columns
			numColumns = columnNames.length;
			ArrayList<TypeInfo> columnTypes = TypeInfoUtils.getTypeInfosFromTypeString(columnTypes_str);
			columnMetaList = new SerdeUtils.ColumnMeta[numColumns];
			
			List<ObjectInspector> columnOIs = new ArrayList<ObjectInspector>(numColumns);
			for (int i=0;i<numColumns;i++){
				// The names are lowercased only for property lookups; the struct inspector gets
				// the original names.
				String name = columnNames[i].toLowerCase();
				String type = columnTypes.get(i).getTypeName();	
				//now get the lengths and offsets
				String columnLength_str;
				if (FormatType.VARCHAR.equals(type)) {
					// This takes the text between "varchar(" and the final ")", so "varchar(20)"
					// gives "20".
					columnLength_str = type.substring(8, type.length()-1);	
				}
				else if (!FormatType.STRING.equals(type)) {
					// for non-string types the length is stored in the table properties
					columnLength_str = tbl.getProperty(name + ".length");
				} else {
					// if we're dealing with string we assume that we want to use the
					// SAS format so look for metadata on that
					columnLength_str = tbl.getProperty("SASFMT:" + name);
				}
				String columnOffset_str = tbl.getProperty(name+".offset");	
				// ColumnMeta is an inner class, so it needs an enclosing SerdeUtils instance.
				SerdeUtils.ColumnMeta col = (new SerdeUtils()).new ColumnMeta();
				
				if ((columnLength_str == null) || (columnOffset_str == null)) {
					logger.error("SpdeSerDe.initialize: table properties missing either column length (" + columnLength_str + ") or column offset (" + columnOffset_str + ") for column '" + name + "'");
					throw new SerDeException(SerdeUtils.getResourceBundle().getString("SerDe.missing.column.metadata.error.txt"));			
				}		

				if (FormatType.VARCHAR.equals(type)){
					col.type = FormatType.VARCHAR.getTypeName().toUpperCase();
				}
				else {
					col.type = type.toUpperCase();
				}
				//check for a time or a datetime embedded in what otherwise looks like a string
				if (FormatType.STRING.equals(col.type) && columnLength_str.startsWith("TIME")){
					//strip the "Time" and the ".w" parts of the length specifier to extract the true length
					columnLength_str = columnLength_str.substring(5,columnLength_str.length()-3);
					// The Hive type is still string, so the String returned by Type.TIME fits the
					// string inspector that is added below.
					col.type = FormatType.TIME.getTypeName().toUpperCase();
				}				
				// A non-numeric length or offset throws NumberFormatException, which is not
				// wrapped in a SerDeException.
				col.col_len = Integer.parseInt(columnLength_str);
				col.col_offset = Integer.parseInt(columnOffset_str);			
				columnMetaList[i] = col;			
	
				TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(type);
				if  (FormatType.TIME.equals(type)) { 
					columnOIs.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
				}
				else if( typeInfo instanceof PrimitiveTypeInfo) {
					PrimitiveTypeInfo pti = (PrimitiveTypeInfo) typeInfo;
					AbstractPrimitiveJavaObjectInspector oi = PrimitiveObjectInspectorFactory
							.getPrimitiveJavaObjectInspector(pti);
					columnOIs.add(oi);
					if (FormatType.DATE.equals(type)) {
						/*
						 * recent changes in the hadoop version {DATE,DATETIME}
						 * types to avoid depricated libraries. Unfortunately,
						 * this changed the returned class for DATE and
						 * DATETIME. We are going to do this will figuring out
						 * if the class is java.sql.XXX or
						 * org.apache.hadoop.hive.common.type.XXX and then
						 * update the class returned by the DATE and DATETIME
						 * read methods. see the TIMESTAMP read method also.
						 */						
						if (!oi.getJavaPrimitiveClass().equals(Date.class)) {
							String className = oi
									.getJavaPrimitiveClass().getName();
							if (className
									.equalsIgnoreCase("org.apache.hadoop.hive.common.type.Date")) {								
								if (debugEnabled) {logger.debug("setting returned class for DATE column " + name + " to Hadoop3: " + className);}
								// After this call, DATE.read builds this class by reflection
								// instead of java.sql.Date, to match the class the Hive inspector
								// expects.
								Type.DATE.setReturnedClass(className);
							} else {
								logger.error("SpdeSerDe.initialize: Unexpected date column class "+className+" for column "+name);
								throw new SerDeException(
										MessageFormat
												.format(SerdeUtils.getResourceBundle()
														.getString("SerDe.initialize.unsupported.class.error.txt"),
														className, name));
							}
						} else {
							if (debugEnabled){logger.debug("setting returned class for DATE column " + name + " to : java.sql.Date");}
						}
					} else if (FormatType.DATETIME.equals(type)) {
						if (!oi.getJavaPrimitiveClass().equals(
								Timestamp.class)) {
							String className = oi
									.getJavaPrimitiveClass().getName();
							if (className
									.equalsIgnoreCase("org.apache.hadoop.hive.common.type.Timestamp")) {
								if (debugEnabled) {logger.debug("setting returned class for DATETIME column " + name + " to Hadoop3: "+className);}
								Type.TIMESTAMP.setReturnedClass(className);
							} else {
								logger.error(
										"SpdeSerDe.initialize: Unexpected datetime column class " +className+"for column " + name);
								throw new SerDeException(
										MessageFormat
												.format(SerdeUtils.getResourceBundle()
														.getString("SerDe.initialize.unsupported.class.error.txt"),
														className, name));
							}
						}
						else {
							if (debugEnabled){logger.debug("setting returned class for TIMESTAMP column " + name + " to : java.sql.Timestamp");}
						}
					}
				}
			}
			
			// pass the record length from the table properties on to the configuration
			String bytebuffer_str = tbl.getProperty("spd.record.length");
			if (bytebuffer_str != null) {
				conf.set("spd.record.length", bytebuffer_str);
			}
			else {
				// The record length defaults to "0" and the MDF location to the empty string, so
				// both keys are always set in the configuration.
				conf.set("spd.record.length", "0");
			}
			
			// if the MDF file location is specified in the table properties, make
			// sure it is passed along in the configuration.
			String MDFlocation = tbl.getProperty("spd.mdf.location");
			if (MDFlocation != null) {
				conf.set("spd.mdf.location", MDFlocation);
			}
			else {
				conf.set("spd.mdf.location", "");
			}

			rowOI = ObjectInspectorFactory.getStandardStructObjectInspector(Arrays.asList(columnNames), columnOIs);
			// The list is filled with nulls so deserialize can call set(i). set on an empty
			// ArrayList throws IndexOutOfBoundsException.
			row = new ArrayList<Object>(numColumns);
			for(int c = 0; c < numColumns; c++) {
				row.add(null);
			}
		}
	}	
	
	@Override
	/**
	 * Deserialize an object out of a Writable blob.  In most cases, the return value of this function
	 * will be constant since the function will reuse the list returned in the last call to return
	 * the results.
	 */
	public Object deserialize(Writable blob) throws SerDeException {
		// Any Writable other than BytesWritable throws ClassCastException.
		BytesWritable rowText = (BytesWritable) blob;

		// The backing array can be longer than the record's valid length; column offsets are read
		// from index 0 of it.
		byte[] deserializedData = rowText.getBytes();
		
		for( int i=0; i<numColumns; i++) {
			SerdeUtils.ColumnMeta col = columnMetaList[i];
			if (col == null) {
				throw new SerDeException(SerdeUtils.getResourceBundle().getString("SerDe.missing.column.metadata.error.txt"));				
			}

			String typeName = col.type;
			int col_len = col.col_len;
			// col.type must match one of this enum's constant names, or valueOf throws
			// IllegalArgumentException.
			Type type = Type.valueOf(typeName);
			
			// The same row list is overwritten on every call, so a caller must use the values
			// before the next deserialize.
			row.set(i, type.read(deserializedData, col.col_offset, col_len, this));	
		}
		return row;
	};

	@Override
	/**
	 * Get the object inspector that can be used to navigate through the internal
	 * structure of the Object returned from deserialize(...).
	 */
	public ObjectInspector getObjectInspector() throws SerDeException {
		return rowOI;
	};

	@Override
	public SerDeStats getSerDeStats() {
		// no support for statistics yet
		return null;
	}

	@Override
	/**
	 * The class of the Writable. Can be used to create the
	 * object for deserialize(...).
	 */
	public Class<? extends Writable> getSerializedClass() {
		return BytesWritable.class;
	}

	@Override
	/**
	 * serialization is not supported at this time.
	 */
	public Writable serialize(Object obj, ObjectInspector objInspector) throws SerDeException {
		// This always throws, so the SerDe is read-only.
		throw new SerDeException(SerdeUtils.getResourceBundle().getString("SerDe.serialize.unsupported.txt"));
	}

	enum Type {
		DATE {
			@Override
			public Object read(byte[] deserializedData, int offsets, int length, SpdeSerDe serde) throws SerDeException {
				Double date = (Double) DOUBLE.read(deserializedData, offsets, length, serde);
				if (date != null) {
				
					// 3653 is the day count from 1960-01-01 to 1970-01-01, ten years plus three
					// leap days. Math.floor drops any fraction toward negative infinity, so -0.5
					// becomes day -1. SAS day 0 gives -315619200000 ms, UTC midnight; subtracting the
					// raw offset makes the instant local midnight for java.sql.Date.
					long utcDate = ((long) Math.floor(date) - 3653) * 24 * 60 * 60 * 1000;
					long javaDate = utcDate - timezone.getRawOffset();

					// clear any DST offset
					Calendar cal = Calendar.getInstance(timezone);
					cal.setTimeInMillis(javaDate);
					// The DST offset is taken at the already shifted instant, so local wall-clock
					// midnight or time is kept in summer as well.
					javaDate = javaDate - cal.get(Calendar.DST_OFFSET); 
					
					if (returnedClass == null){
						return new java.sql.Date(javaDate);
					} 
					else {
						Object hiveCommonTypeDate = null;
						try {
							Class<?> dclass = Class.forName(returnedClass);
							// The class needs a no-arg constructor and a declared
							// setTimeInMillis(long), which reads the millis as UTC, so it gets the
							// unshifted value. Any reflection failure becomes a SerDeException.
							hiveCommonTypeDate = dclass.newInstance();
							Method setTimeInMillisMethod = dclass.getDeclaredMethod("setTimeInMillis",long.class);
							setTimeInMillisMethod.invoke(hiveCommonTypeDate,utcDate);	
							return hiveCommonTypeDate;
						}
						catch (Exception ex){
							logger.error("DATE: "+ex.getClass().getName()+" : "+ex.getMessage());
							throw new SerDeException(ex.getLocalizedMessage(),ex);
						}
					}
				}
				return null;
			}
		},
		INT {
			@Override
			public Integer read(byte[] deserializedData, int offsets, int length, SpdeSerDe serde) throws SerDeException {
				Double db_value = (Double)DOUBLE.read(deserializedData, offsets, length, serde);
				if (db_value == null){
					return null;
				}
				// The range check comes before narrowing, and intValue then truncates toward zero:
				// 3.9 gives 3 and -3.9 gives -3.
				if( (db_value > Integer.MAX_VALUE) || (db_value < Integer.MIN_VALUE)){
					throw new SerDeException(MessageFormat.format(SerdeUtils.getResourceBundle().getString("SerDe.int.out.of.range.fmt.txt"), db_value));
				}
				Integer value = db_value.intValue();
				return value;
			}
		},
		DOUBLE {
			@Override
			public Double read(byte[] deserializedData, int offsets, int length, SpdeSerDe serde) {
				ByteBuffer buffer;
				//check length. If length is less than needed for a Double, copy to a large
				//enough destination array and pad with zeroes accordingly
				if (length < 8 ){
					// A field shorter than 8 bytes holds only the high-order bytes of the double.
					// They go to the high-order end of a zeroed 8-byte array, which is the front
					// for big endian and the back for little endian. For example, length 3 has
					// lengthdiff 5, so little-endian bytes land at indices 5 to 7.
					byte[] doubleArray = new byte[8]; 
					Arrays.fill(doubleArray, (byte)0);
					int lengthdiff = doubleArray.length - length;
					if(serde.endianess == ByteOrder.BIG_ENDIAN){
						for (int i = 0; i < length; i++) {
							// copy the length
							doubleArray[i] = deserializedData[offsets + i];
						}
						buffer = ByteBuffer.wrap(doubleArray).order(serde.endianess);
					}	
					else {
						//right align the data for Little Endian systems
						for (int i = (length-1); i >= 0; i--) {
							doubleArray[i+lengthdiff] = deserializedData[offsets + i];
						}
						buffer = ByteBuffer.wrap(doubleArray).order(serde.endianess);						
					}

				}
				else {
					// Only the first 8 bytes from offsets are decoded and any extra length is
					// ignored. offsets + length must lie within the array, or wrap throws
					// IndexOutOfBoundsException.
					buffer = ByteBuffer.wrap(deserializedData, offsets, length).order(serde.endianess);
				}
				double db = buffer.asDoubleBuffer().get();
				Double value = Double.valueOf(db);
				//If this bit pattern is the SAS "missing value", convert it to a null
				if(value.isNaN()) {
					return null;
				}
				return value;
			}
		},
		SMALLINT {
			@Override
			public Short read(byte[] deserializedData, int offsets, int length, SpdeSerDe serde) throws SerDeException {
				Double db_value = (Double)DOUBLE.read(deserializedData, offsets, length, serde);
				if (db_value == null){
					return null;
				}
				// The range check comes before narrowing, and shortValue truncates any fraction
				// toward zero.
				if( (db_value > Short.MAX_VALUE) || (db_value < Short.MIN_VALUE)){
					throw new SerDeException(MessageFormat.format(SerdeUtils.getResourceBundle().getString("SerDe.smallint.out.of.range.fmt.txt"), db_value));
				}
				Short value = db_value.shortValue();
				return value;
			}
		},
		TIMESTAMP {
			@Override
			public Object read(byte[] deserializedData, int offsets, int length, SpdeSerDe serde) throws SerDeException {
				Double datetime = (Double)DOUBLE.read(deserializedData, offsets, length, serde);
				if (datetime != null) {				
					// shift the value by 3653 days in seconds to the Java epoch and convert to milliseconds
					long javaDate = (long) (((datetime - 315619200) * 1000) - timezone
							.getRawOffset());
					// clear any DST offset
					Calendar cal = Calendar.getInstance(timezone);
					cal.setTimeInMillis(javaDate);
					javaDate -= cal.get(Calendar.DST_OFFSET);
					if (returnedClass == null){
						return new java.sql.Timestamp(javaDate);
					} else {
						Object hiveCommonTypeTimestamp = null;
						try {
							/**
							 * expected object is
							 * org.apache.hadoop.hive.common.type
							 * .Timestamp and setTimeInMillis is the
							 * only long value setter for that object; it reads
							 * the millis as UTC, so they are not shifted
							 */
							Class<?> dclass = Class.forName(returnedClass);
							hiveCommonTypeTimestamp = dclass.newInstance();
							Method setTimeInMillisMethod = dclass.getDeclaredMethod("setTimeInMillis",long.class);
							setTimeInMillisMethod.invoke(hiveCommonTypeTimestamp,(long) ((datetime - 315619200) * 1000));		
							return hiveCommonTypeTimestamp;
						}
						catch (Exception ex){
							logger.error("TIMESTAMP: "+ex.getClass().getName()+" : "+ex.getMessage());
							throw new SerDeException(ex.getLocalizedMessage(),ex);
						}
					}
				}
				return null;
			}
		},
		TIME{
			@Override
			public String read(byte[] deserializedData, int offsets, int length, SpdeSerDe serde) throws SerDeException {
				// SAS time values are the number of seconds past midnight
				Double rawSASValue = (Double)DOUBLE.read(deserializedData, offsets, length, serde);
				if (rawSASValue != null){
					long sasvalue = rawSASValue.longValue();
					// Fractional seconds are dropped and hours do not wrap at 24. For example,
					// 90061 seconds gives "25:01:01".
					long elapsedHours = sasvalue / hoursInSeconds;
					sasvalue = (sasvalue % hoursInSeconds);
					long elapsedMinutes = sasvalue / minutesInSeconds;
					sasvalue = (sasvalue % minutesInSeconds);
					long elapsedSeconds = sasvalue;
					return String.format("%02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds);
				}
				else
				{
				  return null;
				}
			}			
		},
		//note that VARCHAR type names have the form varchar(length) so we can extract the length
		VARCHAR {
			@Override
			public HiveVarchar read(byte[] deserializedData, int offsets, int length, SpdeSerDe serde)throws SerDeException {
				try {
					String tmp = new String(deserializedData, offsets, length, serde.encoding);
			        int end = tmp.length() - 1;
			        // Only trailing blanks are removed and leading blanks stay. "ab  " becomes
			        // "ab" with a maximum length of 2.
			        while ((end >= 0) && (tmp.charAt(end) == ' ')) {
			            end--;
			        }
			        end++; // add 1 to get the index past the end of the string
			        // An empty or all-blank field reads as null.
			        if (end == 0) {
			        	return null;
			        }
			        HiveVarchar varchar = new HiveVarchar(tmp.substring(0,end),end);
				    return varchar;
				} catch (UnsupportedEncodingException e) {
					throw new SerDeException(e.getLocalizedMessage(),e);
				}
			}
		},
		STRING {
			@Override
			public String read(byte[] deserializedData, int offsets, int length, SpdeSerDe serde) throws SerDeException {
				try {
					String str = new String(deserializedData,offsets,length,serde.encoding);
					//If the string is all whitespace (i.e. just filler), return null
					if (str.trim().length() == 0) {
						return null;
					} 
					else {
						return str;
					}
				} 
				catch (UnsupportedEncodingException e) {
					throw new SerDeException(e.getLocalizedMessage(),e);					
				}
			}
		};

		/**
		 * This is held by the shared enum constant, not per SerDe. Only DATE and TIMESTAMP are
		 * ever set, and once set it stays set for all later reads in the JVM.
		 */
		String returnedClass = null;
		
		
		/*
		 * raw data and an offset into the data is passed when this is called on.
		 * The returned value is to be converted to current hadoop version format.
		 */
		public abstract Object read(byte[] deserializedData, int offsets, int length, SpdeSerDe serde) throws SerDeException;

		public void setReturnedClass(String className) {
			returnedClass = className;		
		}

	};
}
