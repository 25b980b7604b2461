package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.List;

/**
 * A parsed HDMD: its XML bytes, the input it describes and its columns with their layout.
 */
public class MetadataInfo implements Serializable {
  private static final long serialVersionUID = -1826478416907412839L;

  private final byte[] hdmdBytes;
  private final String fileType;
  private final String byteOrder;
  private final String recordFormat;
  private final String userInputFormat;
  private final ColumnMetadataInfo[] columns;
  private String inputDir;

  public MetadataInfo(byte[] hdmdBytes, Hdmd hdmd) {
    this.hdmdBytes = hdmdBytes;
    this.fileType = hdmd.getFileType() == null ? null : hdmd.getFileType().getName();
    this.byteOrder = hdmd.getByteorder();
    this.recordFormat = hdmd.getRecfm() == null ? null : hdmd.getRecfm().name();
    this.userInputFormat = hdmd.getUserInputFormat();
    this.inputDir = hdmd.getInputDir();
    List<Hdmd.Columns.Column> columnList = hdmd.getColumns() == null ? null
        : hdmd.getColumns().getColumn();
    int count = columnList == null ? 0 : columnList.size();
    columns = new ColumnMetadataInfo[count];
    for (int i = 0; i < count; i++) {
      columns[i] = new ColumnMetadataInfo(i + 1, columnList.get(i));
    }
  }

  public byte[] getHdmdBytes() {
    return hdmdBytes;
  }

  public String getFileType() {
    return fileType;
  }

  public String getInputDir() {
    return inputDir;
  }

  public void setInputDir(String inputDir) {
    this.inputDir = inputDir;
  }

  public ColumnMetadataInfo[] getColumns() {
    return columns;
  }

  /**
   * The byte order of the numbers in the records; the platform's when the HDMD names none.
   */
  public ByteOrder getByteOrder() {
    if ("BIG_ENDIAN".equalsIgnoreCase(byteOrder)) {
      return ByteOrder.BIG_ENDIAN;
    }
    if ("LITTLE_ENDIAN".equalsIgnoreCase(byteOrder)) {
      return ByteOrder.LITTLE_ENDIAN;
    }
    return ByteOrder.nativeOrder();
  }

  /**
   * The sum of the columns' buffer lengths.
   */
  public int getEstimatedRecordLength() {
    int length = 0;
    for (ColumnMetadataInfo column : columns) {
      length += column.getBufferLength();
    }
    return length;
  }

  public String getRecordFormat() {
    return recordFormat;
  }

  public String getUserInputFormat() {
    return userInputFormat;
  }

  /**
   * The record's length in the laid-out columns: the end of the last value or indicator.
   */
  public long getRecordLength() {
    long length = 0;
    for (ColumnMetadataInfo column : columns) {
      length = Math.max(length, column.getOffset() + (long) column.getBufferLength());
      length = Math.max(length, column.getIndOffset() + (long) column.getIndLength());
    }
    return length;
  }
}
