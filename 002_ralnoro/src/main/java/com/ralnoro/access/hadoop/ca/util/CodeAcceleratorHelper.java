package com.ralnoro.access.hadoop.ca.util;

import java.lang.reflect.Method;

import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;

/**
 * Tells the Hive releases apart: an HCatalog field gives its primitive type through getTypeInfo()
 * since Hive 0.13, and only through getType() in Hive 0.12.
 */
public class CodeAcceleratorHelper {

  private CodeAcceleratorHelper() {
  }

  public static boolean isHive12() {
    try {
      HCatFieldSchema.class.getMethod("getTypeInfo");
      return false;
    } catch (NoSuchMethodException e) {
      return true;
    }
  }

  /**
   * The accessor giving an HCatalog field's type: getType() on Hive 0.12, getTypeInfo() later.
   */
  public static Method getFieldMethod() {
    try {
      return HCatFieldSchema.class.getMethod(isHive12() ? "getType" : "getTypeInfo");
    } catch (NoSuchMethodException e) {
      throw new CodeAcceleratorException(e);
    }
  }
}
