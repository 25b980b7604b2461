package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.NativeStorageType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Helpers shared by the Embedded Process client, driver and tasks.
 */
public class UtilityFunctions {
  private static final Logger logger = Logger.getLogger(UtilityFunctions.class);

  /**
   * The Hive Warehouse Connector is in use when its HiveServer2 JDBC URL is configured, as a
   * Spark property loaded into the system properties.
   */
  private static final String HWC_JDBC_URL = "spark.sql.hive.hiveserver2.jdbc.url";

  private UtilityFunctions() {
  }

  /**
   * Returns the URL of the named file found through the context class loader, or null.
   */
  public static URL loadConfigurationFileFromClasspath(String fileName) {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    if (classLoader == null) {
      classLoader = UtilityFunctions.class.getClassLoader();
    }
    return classLoader.getResource(fileName);
  }

  public static boolean useHiveWarehouseConnector() {
    String jdbcUrl = System.getProperty(HWC_JDBC_URL);
    return jdbcUrl != null && !jdbcUrl.trim().isEmpty();
  }

  public static void copyFileUsingStream(File source, File dest) throws IOException {
    Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    logger.debug("Copied " + source + " to " + dest);
  }

  /**
   * Reads a whole local or cluster file into a new native buffer of the given storage type.
   */
  public static NativeBuffer readFileIntoNativeBuffer(NativeStorageType storageType, String fileName,
      Configuration conf) throws IOException {
    Path path = new Path(fileName);
    FileSystem fs = path.getFileSystem(conf);
    long fileSize = fs.getFileStatus(path).getLen();
    NativeBuffer nativeBuffer = NativeBuffer.allocateMemory(storageType.setSize(fileSize));
    byte[] chunk = new byte[(int) Math.min(fileSize, 1 << 20)];
    try (FSDataInputStream in = fs.open(path)) {
      int count;
      while (chunk.length > 0 && (count = in.read(chunk)) > 0) {
        nativeBuffer.append(chunk, 0, count);
      }
    } catch (IOException e) {
      nativeBuffer.free();
      throw e;
    }
    return nativeBuffer;
  }

  /**
   * Masks secrets before a text is logged: the credentials after an HTTP authorization scheme and
   * the values after a password, secret or token name, e.g. "Bearer abc" gives "Bearer ****" and
   * "\"password\": \"abc\"" gives "\"password\": \"****\"". Other text is left as it is.
   */
  private static final Pattern SECRET_VALUE = Pattern.compile(
      "(?i)((?:bearer|basic|negotiate)\\s+|(?:password|passwd|pwd|secret|token)[\\w.]*(?:\\\\?\")?\\s*[:=]\\s*(?:\\\\?\")?)[^\\s\"\\\\,;&}]+");
  private static final Pattern SECRET_KEY = Pattern.compile("(?i)password|passwd|pwd|secret|token|credential");

  public static String elideString(String text) {
    if (text == null) {
      return null;
    }
    return SECRET_VALUE.matcher(text).replaceAll("$1****");
  }

  /**
   * The whole value is masked when the key names a secret; otherwise it goes through elideString.
   */
  public static String elideKeyValuePair(String key, String value) {
    if (key != null && value != null && SECRET_KEY.matcher(key).find()) {
      return "****";
    }
    return elideString(value);
  }

  public static byte[] readLocalFileIntoArray(String fileName) throws IOException {
    return Files.readAllBytes(new File(fileName).toPath());
  }

  /**
   * Splits a list of local files (separated by ',', ';' or the path separator) and returns the
   * canonical path of each entry, in order; empty entries are dropped.
   */
  public static List<String> getFilesCanonicalPathAsList(String files) throws IOException {
    List<String> paths = new ArrayList<String>();
    for (String file : files.split("[,;" + File.pathSeparator + "]")) {
      if (file.trim().length() > 0) {
        paths.add(new File(file.trim()).getCanonicalPath());
      }
    }
    return paths;
  }
}
