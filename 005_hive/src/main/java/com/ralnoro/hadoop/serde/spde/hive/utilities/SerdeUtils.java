/*
 * Finds a localized Resources bundle for the configured user locale, and splits delimited text
 * records into a fixed number of columns. The getResourceBundle overloads chain from the
 * configuration, to country and language strings, to a Locale, to the bundle lookup. Bundle lookup
 * falls back from the requested locale to the JVM default and then to en_US. ColumnMeta only holds
 * per-column name, type, length and offset values.
 */
package com.ralnoro.hadoop.serde.spde.hive.utilities;

import com.ralnoro.hadoop.serde.spde.hive.SPDInputParms;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class SerdeUtils {
	private static Logger logger = Logger.getLogger(SerdeUtils.class);


	
	public static ResourceBundle getResourceBundle(){
		String language = SPDInputParms.USER_LOCALE_LANGUAGE.getConfigParm();
		String country = SPDInputParms.USER_LOCALE_COUNTRY.getConfigParm();
				
		return getResourceBundle(country, language);
	}
	
	public static ResourceBundle getResourceBundle(String country, String language){
		Locale locale = null;
		
		try{
			// Without a language the locale stays null and the default-locale path is used. The
			// language is lower-cased and the country upper-cased, so "CA" and "FR" become fr_CA.
			if (language != null && language.length()>0){
				if (country != null && country.length() != 0){
					locale = new Locale(language.toLowerCase(), country.toUpperCase());
				} else{
					locale = new Locale(language.toLowerCase());
				}
			}
		} catch (Exception e){
			logger.debug("The application is unable to determine the user locale from the configuration.", e);
		}
		
		return getResourceBundle(locale);
	}

	public static ResourceBundle getResourceBundle(Locale locale){
		ResourceBundle rb = null;
		
		if (locale != null){
			try{
				rb = ResourceBundle.getBundle("com.ralnoro.hadoop.serde.spde.hive.utilities.Resources", locale);
			}catch (Exception e){
				logger.debug("The application is unable to use the requested locale " + locale.toString() + ".  Switching to default locale.", e);				
			}
		}
		
		// The en_US retry is not wrapped in a try, so a MissingResourceException there reaches the
		// caller.
		if (rb == null){
			locale = Locale.getDefault();
			
			try{
				rb = ResourceBundle.getBundle("com.ralnoro.hadoop.serde.spde.hive.utilities.Resources", locale);
			}catch (Exception e){
				logger.debug("The application is unable to use the default locale " + locale.toString() + ".  Defaulting to en_US.", e);		
				//use the defaulted locale
				locale =  new Locale("en", "US");;
				rb = ResourceBundle.getBundle("com.ralnoro.hadoop.serde.spde.hive.utilities.Resources", locale);
			}						
		}

		return rb;
	}	
		
	/**
	 * Splits the record into columnCount columns on the delimiter character.
	 * Delimiters inside a field that starts with the text qualifier are ignored,
	 * and the enclosing qualifiers are removed from such a field. Unqualified
	 * fields are trimmed. Missing trailing columns are returned as empty strings.
	 * 
	 * @param record
	 * @param delimiter
	 * @param textqualifier
	 * @param columnCount
	 * @return
	 */	
	public static String[] splitString(String record, char delimiter, char textqualifier, int columnCount){
		// The array length is fixed by columnCount, so a record with more delimiters than that
		// throws ArrayIndexOutOfBoundsException when a column is stored.
		String[] recordColumns = new String[columnCount];
		int currentColumn = 0;
		int start = 0;
		int recLength = record.length();
		char[] chars = record.toCharArray();
		boolean inQualifier = false;
		boolean qualified = false;
		int end;
		
		for(end=0; end < recLength; end++){
			char c = chars[end];
			
			if (c == textqualifier){
				// A qualifier opens quoted mode only as the first character of a field. A doubled
				// qualifier is skipped as one escaped character, but both characters stay in the
				// returned text.
				if (!inQualifier && start == end){
					inQualifier = true;
					qualified = true;
				} else if (end < recLength - 1 && chars[end+1] == textqualifier){
					++end;
				} else {
					inQualifier = false;					
				}
			} else if (c == delimiter && !inQualifier){
				if (start < end){
					if (qualified){
						 // Drops one character at each end, which assumes the closing qualifier
						 // sits just before the delimiter. For example, "x,y",z gives
						 // substring(1,4), which is x,y. Qualified text is not trimmed.
						 recordColumns[currentColumn++] = record.substring(start + 1, end - 1);
						 qualified = false;
					} else {
						recordColumns[currentColumn++] = (record.substring(start,end)).trim();
					}
				} else {
					// Adjacent delimiters, as in a,,b, give an empty middle column.
					recordColumns[currentColumn++] = "";	
				}
				
				start = end + 1;		
			}	
		}	
		
		// At this point end equals the record length. The last field is stored once, and then
		// start moves past end so that any remaining columns are filled with "".
		while (currentColumn < columnCount){
			if (start < end){
				if (qualified){
					recordColumns[currentColumn++] = record.substring(start + 1, end - 1);
				} else {
					recordColumns[currentColumn++] = record.substring(start).trim();
				}
					
				start = end + 1;
			} else {
				recordColumns[currentColumn++] = "";
			}
		}
			
		return recordColumns;
	}		
	/**
	 * A non-static inner class, so each instance needs an enclosing SerdeUtils instance.
	 */
	public class ColumnMeta {
		public short name_len;
		public int col_len;
		public int col_offset;
		public int name_offset;
		public String type;
		public String name;
		public int formatname_len;
		public int format_offset;
		public int format_len;
	}
}
