package com.ralnoro.hadoop.serde.spde.hive.utilities;

import com.ralnoro.hadoop.serde.spde.hive.SPDInputParms;

import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.log4j.Logger;

/**
 * Static helpers for locale-specific messages, delimited record splitting and a shared Hive
 * MetaStore client.
 */
public class SerdeUtils {

  private static Logger logger = Logger.getLogger(SerdeUtils.class);

  /**
   * This is a non-static inner class, so each instance needs an enclosing SerdeUtils instance.
   */
  public class ColumnMeta {
    public short name_len;
    public int col_len, col_offset, name_offset;
    public String type, name;
    public int formatname_len, format_offset, format_len;
  }

  /**
   * Get the resource bundle using the user locale from the configuration, or
   * the default locale of the JVM, or en_US as a back up.
   *
   * @return the resource bundle
   */
  public static ResourceBundle getResourceBundle() {

    String language = SPDInputParms.USER_LOCALE_LANGUAGE.getConfigParm();
    String country = SPDInputParms.USER_LOCALE_COUNTRY.getConfigParm();
    return getResourceBundle(country, language);

  }

  /**
   * Get the resource bundle using the locale built from the given country and
   * language, or the default locale of the JVM, or en_US as a back up.
   *
   * @return the resource bundle
   */
  public static ResourceBundle getResourceBundle(String country, String language) {

    /*
     * build the requested locale; the fallbacks are handled when the bundle
     * is loaded
     */
    Locale locale = null;
    // Language is lowercased and country uppercased, so "EN" and "us" give en_US. A country
    // without a language leaves locale null, which selects the JVM default below.
    try {
      if(language != null && language.length()>0 ) {
        if(country!=null && country.length()!=0 ) {
          locale = new Locale(language.toLowerCase(), country.toUpperCase());
        } else {
          locale = new Locale(language.toLowerCase());
        }
      }
    }
    catch (Exception e)
    {
      logger.debug("The application is unable to determine the user locale from the configuration.", e);
    }

    return getResourceBundle(locale);
  }

  /**
   * Get the resource bundle using the specified locale, or the default JVM
   * locale if specified locale fails, or en_US as a back up
   *
   * @return the resource bundle
   */
  public static ResourceBundle getResourceBundle(Locale locale) {

    /*
     * get the current locale. If everything fails, default to English
     * (United States), and fail if that fails
     */
    ResourceBundle rb = null;

    // The fallback order is the requested locale, then the JVM default, then en_US. A failure to
    // load the en_US bundle propagates as MissingResourceException.
    if (locale != null) {

      try
      {
        rb = ResourceBundle.getBundle("com.ralnoro.hadoop.serde.spde.hive.utilities.Resources", locale);
      } catch(Exception e) {
        // revert to the default locale
        logger.debug("The application is unable to use the requested locale " + locale.toString()
            + ".  Switching to default locale.",
            e);
      }
    }

    if  (rb == null) {
        locale = Locale.getDefault();
        try
        {
          rb = ResourceBundle.getBundle("com.ralnoro.hadoop.serde.spde.hive.utilities.Resources", locale);
        } catch(Exception e) {

          // revert to en_US
          logger.debug("The application is unable to use the default locale " + locale.toString() + ".  Defaulting to en_US.", e);
          locale = new Locale("en", "US");
          rb = ResourceBundle.getBundle("com.ralnoro.hadoop.serde.spde.hive.utilities.Resources", locale);
        }
      }

    return rb;
  }

  /**
   * Split a source string into an array of columns.
   * @param record - string to split
   * @param delimiter - delimiter character
   * @param textqualifier - qualifier character
   * @param columnCount -  number of columns
   * @return an array of strings
   */
  public static String[] splitString(String record, char delimiter, char textqualifier,
      int columnCount) {
    // A qualifier opens a quoted field only as the field's first character. Inside it, a doubled
    // qualifier is skipped over but kept in the output. Quoted fields lose their first and last
    // character and are not trimmed; unquoted fields are trimmed. Missing trailing columns become
    // "", and more fields than columnCount throw ArrayIndexOutOfBoundsException. Example: a,"b,c",
    // with ',' and '"' and columnCount 4 gives ["a","b,c","",""].
    String[] recordColumns = new String[columnCount];
    int currentColumn = 0;
    int start = 0;
    int recLength = record.length();
    char[] chars = record.toCharArray();
    boolean inQualifier = false;
    boolean qualified = false;
    int end = 0;
    for (; end < recLength; end++) {
      char c = chars[end];
      if (c == textqualifier) {
        if (inQualifier || start!=end) {
          if (end < recLength - 1 && chars[end + 1] == textqualifier) {
            end++;
          } else {
            inQualifier = false;
          }
        } else {
          //starting qualifier
          inQualifier = true;
          qualified = true;
        }
      } else if (c == delimiter && !inQualifier) {
        if (start < end) {
          if (qualified) {
            recordColumns[currentColumn++] =  record.substring(start + 1, end - 1);
            qualified = false;
          } else {
            recordColumns[currentColumn++] =  record.substring(start, end).trim();
          }
        } else {
          recordColumns[currentColumn++] =  "";
        }
        start = end + 1;
      }
    }

    // After the loop, end equals recLength, so start < end holds only while unread text remains.
    // Setting start = end + 1 makes every later column "".
    while (currentColumn < columnCount) {

      if (start < end) {
        if (qualified) {
          recordColumns[currentColumn++] =  record.substring(start + 1, end - 1);
        } else {
          recordColumns[currentColumn++] =  record.substring(start).trim();
        }
        start = end + 1;
      }
      else {
        recordColumns[currentColumn++] =  "";
      }

    }
    return recordColumns;
  }


  /**
   * There is one client per JVM. The hiveConf of the first successful call is used, and later
   * arguments are ignored.
   */
  static HiveMetaStoreClient hiveMetaStoreClient;

  public static synchronized HiveMetaStoreClient getHiveMetaStoreClient(HiveConf hiveConf) {

    if (hiveMetaStoreClient == null) {

      try {
        // If a constructor taking Configuration exists, it receives a copy of hiveConf. When it is
        // absent, the HiveConf constructor is used.
        Constructor<HiveMetaStoreClient> constr = HiveMetaStoreClient.class
            .getConstructor(Configuration.class);

        logger.info("Detected Hive 3.x HiveMetaStoreClient API.");

        // pass a copy of the Hive configuration to the client
        Configuration tempConfig = new Configuration(hiveConf);
        hiveMetaStoreClient = constr.newInstance(tempConfig);
      } catch (NoSuchMethodException e) {
        try {
          // attempt to call the Hive 2.x API
          logger.info("Detected Hive 2.x HiveMetaStoreClient API.");
          hiveMetaStoreClient = new HiveMetaStoreClient(hiveConf);
        } catch (Exception e1) {
          logger.error(e1.getMessage(), e1);
          // On failure the field stays null, so the next call tries again.
          throw new RuntimeException(e1);
        }
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        throw new RuntimeException(e);
      }

      logger.info("Established a new connection to Hive MetaStore.");
      return hiveMetaStoreClient;
    }

    logger.info("Re-using Hive MetaStore connection.");
    return hiveMetaStoreClient;
  }

}
