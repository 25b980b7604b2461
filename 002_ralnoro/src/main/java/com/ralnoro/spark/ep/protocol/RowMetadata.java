package com.ralnoro.spark.ep.protocol;

import java.nio.charset.StandardCharsets;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructType;

/**
 * The schema and partition count of a result, sent with status 4 ahead of its rows. The schema
 * travels as the bytes of its JSON form.
 */
public class RowMetadata extends Protocol {
  private static final long serialVersionUID = 1L;

  private int partitions;
  private byte[] schemaBytes;

  public RowMetadata() {
  }

  public int getPartitions() {
    return partitions;
  }

  public void setPartitions(int partitions) {
    this.partitions = partitions;
  }

  public byte[] getSchemaBytes() {
    return schemaBytes;
  }

  public void setSchemaBytes(byte[] schemaBytes) {
    this.schemaBytes = schemaBytes;
  }

  public StructType getSchema() {
    if (schemaBytes == null) {
      return null;
    }
    return (StructType) DataType.fromJson(new String(schemaBytes, StandardCharsets.UTF_8));
  }

  public void setSchema(StructType schema) {
    schemaBytes = schema == null ? null : schema.json().getBytes(StandardCharsets.UTF_8);
  }
}
