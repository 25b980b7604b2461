package com.ralnoro.access.hadoop.ep.utils;

import java.io.File;

/**
 * Facts about the operating system and JVM this process runs on.
 */
public class OSInformation {

  private OSInformation() {
  }

  public static String getOsName() {
    return System.getProperty("os.name");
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
