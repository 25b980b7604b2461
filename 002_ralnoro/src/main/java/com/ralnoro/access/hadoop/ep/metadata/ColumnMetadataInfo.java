package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdTypes;

import java.io.Serializable;
import java.sql.Types;

/**
 * One column of an HDMD: its name and type, and where its value and its indicator (the value's
 * length, -1 for null) sit in a native record.
 */
public class ColumnMetadataInfo implements Serializable {
  private static final long serialVersionUID = 2687101297310235337L;

  private final int ordinal;
  private final String name;
  private final String type;
  private final String cType;
  private final int dataType;
  private final int byteLength;
  private final int charLength;
  private final int scale;
  private int offset;
  private int indOffset;
  private int indLength;

  /**
   * @param ordinal the column's position, starting at 1
   */
  public ColumnMetadataInfo(int ordinal, Hdmd.Columns.Column column) {
    this.ordinal = ordinal;
    this.name = column.getName();
    this.type = column.getType() == null ? null : column.getType().toUpperCase();
    this.cType = column.getCType();
    this.dataType = toSqlType(type);
    this.byteLength = valueOf(column.getBytelength());
    this.charLength = valueOf(column.getCharlength());
    this.scale = valueOf(column.getScale());
    this.offset = valueOf(column.getOffset());
    this.indOffset = valueOf(column.getIndoffset());
    this.indLength = valueOf(column.getIndlength());
  }

  private static int valueOf(Integer value) {
    return value == null ? 0 : value;
  }

  /**
   * The java.sql.Types code of an HDMD type name; OTHER for a name it does not know.
   */
  static int toSqlType(String type) {
    if (type == null) {
      return Types.OTHER;
    }
    switch (type) {
    case HdmdTypes.DOUBLE:
      return Types.DOUBLE;
    case HdmdTypes.REAL:
      return Types.REAL;
    case HdmdTypes.FLOAT:
      return Types.FLOAT;
    case HdmdTypes.BIGINT:
      return Types.BIGINT;
    case HdmdTypes.INT:
      return Types.INTEGER;
    case HdmdTypes.SMALLINT:
      return Types.SMALLINT;
    case HdmdTypes.TINYINT:
      return Types.TINYINT;
    case HdmdTypes.DECIMAL:
      return Types.DECIMAL;
    case HdmdTypes.NUMERIC:
      return Types.NUMERIC;
    case HdmdTypes.DATE:
      return Types.DATE;
    case HdmdTypes.TIME:
      return Types.TIME;
    case HdmdTypes.DATETIME:
    case HdmdTypes.TIMESTAMP:
      return Types.TIMESTAMP;
    case HdmdTypes.CHAR:
      return Types.CHAR;
    case HdmdTypes.VARCHAR:
    case HdmdTypes.STRING:
      return Types.VARCHAR;
    case HdmdTypes.BINARY:
      return Types.BINARY;
    default:
      return Types.OTHER;
    }
  }

  public int getOrdinal() {
    return ordinal;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public int getDataType() {
    return dataType;
  }

  public int getByteLength() {
    return byteLength;
  }

  public int getCharLength() {
    return charLength;
  }

  public int getScale() {
    return scale;
  }

  /**
   * The bytes the value takes in a record: its byte length, or for a number or date without one,
   * the size of its binary form.
   */
  public int getBufferLength() {
    if (byteLength > 0) {
      return byteLength;
    }
    switch (dataType) {
    case Types.TINYINT:
      return 1;
    case Types.SMALLINT:
      return 2;
    case Types.INTEGER:
    case Types.REAL:
    case Types.FLOAT:
      return 4;
    case Types.DECIMAL:
    case Types.NUMERIC:
      return 19;
    default:
      return 8;
    }
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getIndOffset() {
    return indOffset;
  }

  public void setIndOffset(int indOffset) {
    this.indOffset = indOffset;
  }

  public int getIndLength() {
    return indLength;
  }

  public void setIndLength(int indLength) {
    this.indLength = indLength;
  }
}
