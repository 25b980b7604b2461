/*
 * Converts between Java millisecond times and SAS date, time and datetime values in a zone passed
 * by the caller. When that zone is null, the JVM default is used rather than a shared setting.
 * getSASDateTimeValue chooses the conversion from a java.sql.Types code, so JDBC date, time and
 * timestamp values can be turned into SAS numbers.
 */
package com.ralnoro.hadoop.ep.datatype;

import java.util.Calendar;
import java.util.TimeZone;

public class SASDateTimeUtil
{

	/**
	 * This is 3653 days times 86400 seconds, the span from SAS's 1960 day zero to the Java epoch.
	 */
	private static final double SECONDSINTHESIXTIES = 315619200L;

	/** Helper methods to get the SAS **Date/Time/DateTime value**/
	public static double javaDateToSASDate(long date, TimeZone tz) {
		tz = (tz == null ? TimeZone.getDefault() : tz);
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(date);
		date += (tz.getRawOffset() + cal.get(Calendar.DST_OFFSET));
		// Example: 0 in UTC gives 3653, and 86399999 still gives 3653 because of the floor.
		return Math.floor((double) date / (24 * 60 * 60 * 1000) + 3653L);
	}

	public static double javaDateToSASDateTime(long date, TimeZone tz) {
		tz = (tz == null ? TimeZone.getDefault() : tz);
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(date);
		date += (tz.getRawOffset() + cal.get(Calendar.DST_OFFSET));
		return (double) date / 1000.0 + SECONDSINTHESIXTIES;
	}

	public static double javaDateToSASTime(long date, TimeZone tz) {
		tz = (tz == null ? TimeZone.getDefault() : tz);
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(date);
		// Unlike the one-argument overload, this adds the 1960 span and the DST offset.
		return (double) (date + SECONDSINTHESIXTIES * 1000L + tz.getRawOffset() + cal.get(Calendar.DST_OFFSET)) / 1000.0;
	}

	/**
	 * Reads the default zone on each call and adds only its raw offset; for example, 60000 ms in
	 * UTC gives 60.0.
	 */
	public static double javaDateToSASTime(long date) {
		return ((double) date + TimeZone.getDefault().getRawOffset()) / 1000.0;
	}

	public static long SASDateToJavaDate(double date, TimeZone tz) {
		tz = (tz == null ? TimeZone.getDefault() : tz);
		// Example: SAS date 3654.7 in UTC floors to 3654 and gives 86400000, midnight of the day
		// after the epoch.
		long javaDate = ((long) Math.floor(date) - 3653L) * 24 * 60 * 60 * 1000;
		javaDate = javaDate - tz.getRawOffset();

		// take care of DST offset
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(javaDate);
		javaDate -= cal.get(Calendar.DST_OFFSET);
		return javaDate;
	}

	public static long SASDateTimeToJavaDate(double datetime, TimeZone tz) {
		tz = (tz == null ? TimeZone.getDefault() : tz);
		long javaDate = (long) ((datetime - SECONDSINTHESIXTIES) * 1000L - tz.getRawOffset()); //slight loss of accuracy

		// take care of DST offset
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(javaDate);
		javaDate -= cal.get(Calendar.DST_OFFSET);
		return javaDate;
	}

	public static long SASTimeToJavaDate(double time, TimeZone tz) {
		tz = (tz == null ? TimeZone.getDefault() : tz);
		Calendar cal = Calendar.getInstance(tz);
		// Multiplied before the cast, so fractional seconds are kept as milliseconds.
		long date = (long) ((time - SECONDSINTHESIXTIES) * 1000L);
		cal.setTimeInMillis(date);
		return date - (tz.getRawOffset() + cal.get(Calendar.DST_OFFSET));
	}
	
    /**
     * Returns NaN when rawValue is not a java.util.Date, which includes null, or when dataType is
     * not DATE, TIME or TIMESTAMP. A plain java.util.Date is accepted for any of the three types.
     */
    public static double getSASDateTimeValue(Object rawValue, int dataType) {

        /** SQL time, date, timestamp have corresponding Java object representations, so in order to put SQL time, date, timestamp in
         * java to corresponding SAS time, date, timestamp, we gotta convert java object repr. to corresponding SAS value.
         */
        double sasValue = Double.NaN;

        // The JVM default zone is read on each call, not SASDataUtil's shared setting.
        TimeZone timezone = TimeZone.getDefault();

        if ( rawValue instanceof java.util.Date )
            switch ( dataType )
            {
                case java.sql.Types.DATE:
                    if ( rawValue instanceof java.sql.Date )
                    {
                        sasValue = javaDateToSASDate(((java.sql.Date) rawValue).getTime(), timezone);
                    } else
                    {
                        sasValue = javaDateToSASDate(((java.util.Date) rawValue).getTime(), timezone);
                    }
                    break;
                case java.sql.Types.TIME:
                    if ( rawValue instanceof java.sql.Time )
                    {
                        sasValue = javaDateToSASTime(((java.sql.Time) rawValue).getTime(), timezone);
                    } else
                    {
                        sasValue = javaDateToSASTime(((java.util.Date) rawValue).getTime(), timezone);
                    }
                    break;
                case java.sql.Types.TIMESTAMP:
                    if ( rawValue instanceof java.sql.Timestamp )
                    {
                        // Example: a Timestamp at the Java epoch in UTC gives 315619200.0.
                        sasValue = javaDateToSASDateTime(((java.sql.Timestamp) rawValue).getTime(), timezone);
                    } else
                    {
                        sasValue = javaDateToSASDateTime(((java.util.Date) rawValue).getTime(), timezone);
                    }
                    break;
                default:
                    break;
            }

        return sasValue;
    }
	
}
