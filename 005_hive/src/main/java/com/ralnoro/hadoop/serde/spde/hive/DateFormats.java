/*
 * Gives each date, time and datetime format name one Hive-facing category: DATE, TIME or DATETIME
 * from FormatType. The FORMATNAME enum lists the names in commented groups. A static initializer
 * fills the shared EnumMap once, when the class is first loaded, so callers can look a name up
 * without any setup. Every FORMATNAME constant gets exactly one entry, and the entries are put in
 * the order the constants are declared, so a lookup by any constant never yields null. Only the
 * three temporal FormatType values appear as map values.
 */
package com.ralnoro.hadoop.serde.spde.hive;

import java.util.EnumMap;

public class DateFormats {

	/**
	 * Filled only by the static block below. An EnumMap keeps its keys in enum declaration order,
	 * so iterating it walks the groups in the order FORMATNAME lists them.
	 */
	public static final EnumMap<FORMATNAME, FormatType> dateFormatMap;

	/**
	 * The group comments describe the kinds of names, but the map is what decides each name's
	 * category. The first group mixes all three kinds: for example HHMM and MMSS are TIME, DAY and
	 * YEAR are DATE, and TOD is DATETIME.
	 */
	public static enum FORMATNAME {
		// mixed date, time and datetime
		DATE, DATETIME, DAY, DDMMYY, DOWNAME, HHMM, HOUR, JULDAY, JULIAN, MINGUO, MMDDYY, MMSS, MMYY, MONNAME, MONTH, MONYY, NENGO, QTR, QTRR, TIME, TOD, WEEKDATE, WEEKDATX, WEEKDAY, WORDDATE, WORDDATX, YEAR, YYMM, YYMMDD, YYMON, YYQ, YYQR, WEEKU, WEEKV, WEEKW,

		// datetime
		DTYEAR, DTWKDATX, DTYYQC, DATEAMPM,

		// time
		TIMEAMPM,

		// datetime
		DTDATE, DTMONYY,

		// date
		JDATEMD, JDATEMDW, JDATEMNW, JDATEMON, JDATEQRW, JDATEQTR, JDATESEM, JDATESMW, JDATEWK, JDATEYDW, JDATEYM, JDATEYMD, JDATEYMW,

		// datetime
		JDATEYT, JDATEYTW,

		// date
		JNENGO,

		// datetime
		JNENGOT, JNENGOTW,

		// date
		JNENGOW, IS8601DA,

		// datetime, except JULDATE (date)
		IS8601DN, IS8601DT, IS8601DZ, JULDATE, MDYAMPM,

		// date
		NLDATE, NLDATEMN, NLDATEW, NLDATEWN,

		// datetime
		NLDATM, NLDATMAP, NLDATMTM, NLDATMW, TWMDY,

		// date
		XYYMMDD,

		// time
		IS8601LZ, IS8601TM, IS8601TZ, JTIMEH, JTIMEHM, JTIMEHMS, JTIMEHW, JTIMEMW, JTIMESW, NLTIME, NLTIMAP
	}

	static {
		// Class initialization runs this block once, and the JVM finishes it before any other
		// thread can read dateFormatMap, so readers need no locking for these entries.
		dateFormatMap = new EnumMap<FORMATNAME, FormatType>(FORMATNAME.class);
		dateFormatMap.put(FORMATNAME.DATE, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.DATETIME, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.DAY, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.DDMMYY, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.DOWNAME, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.HHMM, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.HOUR, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.JULDAY, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JULIAN, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.MINGUO, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.MMDDYY, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.MMSS, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.MMYY, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.MONNAME, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.MONTH, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.MONYY, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.NENGO, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.QTR, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.QTRR, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.TIME, FormatType.TIME);
		// TOD is the only name in the mixed group, apart from DATETIME itself, that maps to
		// DATETIME, so callers get DATETIME for it rather than TIME.
		dateFormatMap.put(FORMATNAME.TOD, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.WEEKDATE, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.WEEKDATX, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.WEEKDAY, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.WORDDATE, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.WORDDATX, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.YEAR, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.YYMM, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.YYMMDD, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.YYMON, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.YYQ, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.YYQR, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.WEEKU, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.WEEKV, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.WEEKW, FormatType.DATE);
		// From here on, each run of puts matches one commented group in FORMATNAME, in the same
		// order, and takes the category that the group comment gives.
		dateFormatMap.put(FORMATNAME.DTYEAR, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.DTWKDATX, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.DTYYQC, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.DATEAMPM, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.TIMEAMPM, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.DTDATE, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.DTMONYY, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.JDATEMD, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEMDW, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEMNW, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEMON, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEQRW, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEQTR, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATESEM, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATESMW, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEWK, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEYDW, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEYM, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEYMD, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEYMW, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JDATEYT, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.JDATEYTW, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.JNENGO, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.JNENGOT, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.JNENGOTW, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.JNENGOW, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.IS8601DA, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.IS8601DN, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.IS8601DT, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.IS8601DZ, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.JULDATE, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.MDYAMPM, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.NLDATE, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.NLDATEMN, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.NLDATEW, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.NLDATEWN, FormatType.DATE);
		dateFormatMap.put(FORMATNAME.NLDATM, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.NLDATMAP, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.NLDATMTM, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.NLDATMW, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.TWMDY, FormatType.DATETIME);
		dateFormatMap.put(FORMATNAME.XYYMMDD, FormatType.DATE);
		// This last group maps entirely to TIME. Together with HHMM, HOUR, MMSS, TIME and TIMEAMPM
		// earlier, that makes sixteen TIME names in total.
		dateFormatMap.put(FORMATNAME.IS8601LZ, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.IS8601TM, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.IS8601TZ, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.JTIMEH, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.JTIMEHM, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.JTIMEHMS, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.JTIMEHW, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.JTIMEMW, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.JTIMESW, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.NLTIME, FormatType.TIME);
		dateFormatMap.put(FORMATNAME.NLTIMAP, FormatType.TIME);
	}
}
