package com.ralnoro.access.hadoop.ep.utils;

import java.io.File;
import java.nio.ByteOrder;

/**
 * Facts about the operating system and JVM this process runs on.
 */
public class OSInformation {

  private OSInformation() {
  }

  public static String getOsName() {
    return System.getProperty("os.name");
  }

  public static String getOsArchitecture() {
    return System.getProperty("os.arch");
  }

  /**
   * 1 for a little-endian machine, 2 for a big-endian one.
   */
  public static int getNativeByteOrder() {
    return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? 1 : 2;
  }

  public static String getFileSeparator() {
    return File.separator;
  }

  public static String getPathSeparator() {
    return File.pathSeparator;
  }

  public static String getJavaTempDir() {
    return System.getProperty("java.io.tmpdir");
  }
}
