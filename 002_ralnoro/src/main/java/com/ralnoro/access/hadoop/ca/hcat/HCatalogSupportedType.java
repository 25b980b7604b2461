package com.ralnoro.access.hadoop.ca.hcat;

import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;

/**
 * The column types HCatalog reports, under the names of both Hive releases' type lists.
 */
public enum HCatalogSupportedType {
  LONG, BIGINT, FLOAT, DOUBLE, REAL, DECIMAL, INT, SHORT, SMALLINT, STRING, BYTE, TINYINT, DATE, TIME, TIMESTAMP,
  CHAR, VARCHAR, BINARY, ARRAY, BOOLEAN, MAP, STRUCT, UNKNOWN, VOID;

  /**
   * The type of a Hive 0.13+ primitive type (its primitive category); UNKNOWN for any other.
   */
  public static HCatalogSupportedType fromSchemaType(PrimitiveTypeInfo typeInfo) {
    return fromName(typeInfo.getPrimitiveCategory().name());
  }

  /**
   * The type of a Hive 0.12 field type; UNKNOWN for any other.
   */
  public static HCatalogSupportedType fromSchemaType(HCatFieldSchema.Type type) {
    return fromName(type.name());
  }

  private static HCatalogSupportedType fromName(String name) {
    for (HCatalogSupportedType type : values()) {
      if (type.name().equals(name)) {
        return type;
      }
    }
    return UNKNOWN;
  }
}
