/*
 * Names the supported data types as string constants, in three groups: two upper-case sets whose
 * values match name for name, and a lower-case set with signed and unsigned integer widths. The
 * class holds only constants and cannot be instantiated.
 */
package com.ralnoro.hadoop.ep.hdmd.schema;

/**
 * Supported data types
 */
public class HdmdTypes {

  /**
   * Each TYPE_ constant holds the same string as the bare constant of the same name from DOUBLE
   * onward, so both compare equal with equals; changing one without its twin makes them disagree.
   */
  public static final String TYPE_DOUBLE = "DOUBLE";
  public static final String TYPE_CHAR   = "CHAR";
  public static final String TYPE_INT    = "INT";

  public static final String TYPE_TINYINT  = "TINYINT";
  public static final String TYPE_SMALLINT = "SMALLINT";
  public static final String TYPE_BIGINT   = "BIGINT";
  public static final String TYPE_REAL     = "REAL";
  public static final String TYPE_FLOAT    = "FLOAT";

  public static final String TYPE_VARCHAR   = "VARCHAR";
  public static final String TYPE_DATE      = "DATE";
  public static final String TYPE_DATETIME  = "DATETIME";
  public static final String TYPE_TIME      = "TIME";
  public static final String TYPE_TIMESTAMP = "TIMESTAMP";

  public static final String TYPE_DECIMAL = "DECIMAL";
  public static final String TYPE_NUMERIC = "NUMERIC";

  public static final String TYPE_BINARY = "BINARY";
  public static final String TYPE_STRING = "STRING";

  public static final String DOUBLE = "DOUBLE";
  public static final String CHAR   = "CHAR";
  public static final String INT    = "INT";

  public static final String TINYINT  = "TINYINT";
  public static final String SMALLINT = "SMALLINT";
  public static final String BIGINT   = "BIGINT";
  public static final String REAL     = "REAL";
  public static final String FLOAT    = "FLOAT";

  public static final String VARCHAR   = "VARCHAR";
  public static final String DATE      = "DATE";
  public static final String DATETIME  = "DATETIME";
  public static final String TIME      = "TIME";
  public static final String TIMESTAMP = "TIMESTAMP";

  public static final String DECIMAL = "DECIMAL";
  public static final String NUMERIC = "NUMERIC";

  public static final String STRING = "STRING";
  public static final String BINARY = "BINARY";

  /**
   * These values are lower-case, so a case-sensitive comparison never matches them against the
   * upper-case sets; this set has no character-string, date or time entries.
   */
  public static final String C_TYPE_DOUBLE = "double";
  public static final String C_TYPE_CHAR   = "char";

  public static final String C_TYPE_INT8   = "int8";
  public static final String C_TYPE_UINT8  = "uint8";
  public static final String C_TYPE_INT16  = "int16";
  public static final String C_TYPE_UINT16 = "uint16";
  public static final String C_TYPE_INT32  = "int32";
  public static final String C_TYPE_UINT32 = "uint32";
  public static final String C_TYPE_INT64  = "int64";
  public static final String C_TYPE_UINT64 = "uint64";
  public static final String C_TYPE_FLOAT  = "float";

  public static final String C_TYPE_BINARY  = "binary";
  public static final String C_TYPE_NUMERIC = "numeric";

  public static final String C_TYPE_DECIMAL = "decimal";

  /**
   * The private constructor keeps the class a holder of constants only, with no instances.
   */
  private HdmdTypes() {}
}
