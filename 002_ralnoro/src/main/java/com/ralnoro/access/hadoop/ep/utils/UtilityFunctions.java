package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.NativeStorageType;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.thrift.DelegationTokenIdentifier;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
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

  /**
   * The Hive Warehouse Connector reads through LLAP when this Spark property is true.
   */
  private static final String HWC_LLAP = "spark.sql.hive.llap";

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

  /**
   * Sets a variable in this JVM's copy of the environment (System.getenv), for the code that
   * reads it later in this process; child processes get it too.
   */
  @SuppressWarnings("unchecked")
  public static void setJVMEnvironmentVariable(String name, String value) throws IOException {
    try {
      Map<String, String> env = System.getenv();
      Field field = env.getClass().getDeclaredField("m");
      field.setAccessible(true);
      ((Map<String, String>) field.get(env)).put(name, value);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new IOException("Failed to set the environment variable " + name + ".", e);
    }
  }

  public static boolean isHiveLLAP(Configuration conf) {
    return conf.getBoolean(HWC_LLAP, false) || Boolean.parseBoolean(System.getProperty(HWC_LLAP));
  }

  public static String[] getStringArrayFromVector(Vector<String> vector) {
    return vector.toArray(new String[vector.size()]);
  }

  /**
   * Adds the named classpath file, when there is one, as a resource of the configuration.
   */
  public static void loadIntoConfigurationFromClasspath(Configuration conf, String fileName) {
    URL url = loadConfigurationFileFromClasspath(fileName);
    if (url != null) {
      conf.addResource(url);
    }
  }

  public static boolean isFileExist(Configuration conf, String fileName) throws IOException {
    Path path = new Path(fileName);
    return path.getFileSystem(conf).exists(path);
  }

  /**
   * False for a missing path too (HDFS would throw, saswebhdfs give no status).
   */
  public static boolean isDirectory(Configuration conf, String fileName) throws IOException {
    Path path = new Path(fileName);
    FileSystem fs = path.getFileSystem(conf);
    return fs.exists(path) && fs.getFileStatus(path).isDirectory();
  }

  public static boolean deleteFolderRecursively(Configuration conf, String fileName) throws IOException {
    Path path = new Path(fileName);
    return path.getFileSystem(conf).delete(path, true);
  }

  public static boolean makeDirectory(Configuration conf, String fileName) throws IOException {
    Path path = new Path(fileName);
    return path.getFileSystem(conf).mkdirs(path);
  }

  public static byte[] readHDFSFileIntoByteArray(Configuration conf, String fileName) throws IOException {
    Path path = new Path(fileName);
    try (FSDataInputStream in = path.getFileSystem(conf).open(path)) {
      return IOUtils.readFullyToByteArray(in);
    }
  }

  public static void writeBlobToHDFS(Configuration conf, String fileName, byte[] blob) throws IOException {
    Path path = new Path(fileName);
    try (FSDataOutputStream out = path.getFileSystem(conf).create(path, true)) {
      out.write(blob);
    }
  }

  /**
   * Copies a local file to the cluster (isFromLocal) or a cluster file to a local one.
   */
  public static void hdfsCopyFile(Configuration conf, String srcFile, String destFile, boolean isFromLocal)
      throws IOException {
    if (isFromLocal) {
      Path dest = new Path(destFile);
      dest.getFileSystem(conf).copyFromLocalFile(new Path(copyWindowsUNCFileToJavaTemp(srcFile)), dest);
    } else {
      Path src = new Path(srcFile);
      src.getFileSystem(conf).copyToLocalFile(src, new Path(destFile));
    }
  }

  /**
   * A Windows UNC name (\\server\share\file) is not a path Hadoop can read: such a file is copied
   * into the Java temp folder and the copy's name returned. Any other name is returned as it is.
   */
  public static String copyWindowsUNCFileToJavaTemp(String fileName) throws IOException {
    if (!fileName.startsWith("\\\\")) {
      return fileName;
    }
    File source = new File(fileName);
    File copy = new File(OSInformation.getJavaTempDir(), UUID.randomUUID() + "_" + source.getName());
    copyFileUsingStream(source, copy);
    copy.deleteOnExit();
    return copy.getPath();
  }

  /**
   * Writes the token to a new token storage file in dir and returns the file's name.
   */
  public static String writeTokenToFile(Configuration conf, String dir, Token<DelegationTokenIdentifier> token)
      throws IOException {
    Credentials credentials = new Credentials();
    credentials.addToken(token.getService(), token);
    Path path = new Path(dir, UUID.randomUUID() + ".token");
    credentials.writeTokenStorageFile(path, conf);
    return path.toString();
  }

  /**
   * Writes the bytes to a new file in the job's temporary folder and returns the file's name. The
   * folder (under -tmp, sas.ep.tempdir or /tmp) is made on first use and recorded in the job
   * configuration, for deleteTemporaryFiles.
   */
  public static String writeTemporaryFile(JobConf jobConf, String prefix, byte[] bytes) throws IOException {
    String folderKey = InputParms.SAS_EP_USER_PROVIDED_FILES_TEMP_FOLDER.getConfigParm();
    String folder = jobConf.get(folderKey);
    if (folder == null) {
      folder = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "/tmp") + "/sasep_" + UUID.randomUUID();
      jobConf.set(folderKey, folder);
    }
    String fileName = folder + "/" + prefix + "_" + UUID.randomUUID();
    writeBlobToHDFS(jobConf, fileName, bytes);
    return fileName;
  }

  public static String writeHdmdToFile(JobConf jobConf, Hdmd hdmd) throws IOException {
    return writeTemporaryFile(jobConf, "hdmd", HdmdFactory.createXml(hdmd));
  }

  /**
   * Writes the job configuration to a temporary file, read back by deserializeJobConf.
   */
  public static String serializeJobConf(JobConf jobConf) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      jobConf.write(out);
    }
    return writeTemporaryFile(jobConf, "jobconf", bytes.toByteArray());
  }

  public static JobConf deserializeJobConf(String fileName) throws IOException {
    JobConf jobConf = new JobConf(false);
    byte[] bytes = readHDFSFileIntoByteArray(new Configuration(), fileName);
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      jobConf.readFields(in);
    }
    return jobConf;
  }

  /**
   * Deletes the job's temporary folder, when it made one.
   */
  public static void deleteTemporaryFiles(JobConf jobConf) throws IOException {
    String folder = jobConf.get(InputParms.SAS_EP_USER_PROVIDED_FILES_TEMP_FOLDER.getConfigParm());
    if (folder != null) {
      deleteFolderRecursively(jobConf, folder);
      logger.debug("Deleted " + folder);
    }
  }

  /**
   * The input format reading files of the given HDMD file type: the type's own format, or for
   * CUSTOM the HDMD's user input format. With configure, a JobConfigurable format is configured
   * with the job.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> InputFormat<K, V> constructInputFormatClass(JobConf jobConf, String fileType,
      boolean configure) throws IOException {
    FileType type = FileType.fromName(fileType);
    Class<?> inputFormatClass = type.getInputFormatClass();
    if (type == FileType.CUSTOM) {
      String userInputFormat = HdmdFactory.getInputHdmdSingleton(jobConf).getUserInputFormat();
      try {
        inputFormatClass = jobConf.getClassByName(userInputFormat);
      } catch (ClassNotFoundException e) {
        throw new IOException("User input format " + userInputFormat + " was not found.", e);
      }
    }
    if (inputFormatClass == null) {
      throw new IOException("No input format reads files of type " + fileType + ".");
    }
    return (InputFormat<K, V>) ReflectionUtils.newInstance(inputFormatClass, configure ? jobConf : null);
  }

  /**
   * The columns of sas.ep.select.column.list ("a,b,c"), in order, or null when it is not set.
   */
  public static List<Hdmd.Columns.Column> getSelectColumnList(Configuration conf) {
    String columns = conf.get(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm());
    if (columns == null || columns.trim().isEmpty()) {
      return null;
    }
    List<Hdmd.Columns.Column> columnList = new ArrayList<>();
    for (String name : columns.split(",")) {
      Hdmd.Columns.Column column = new Hdmd.Columns.Column();
      column.setName(name.trim());
      columnList.add(column);
    }
    return columnList;
  }

  /**
   * The table's fields in the order of the select columns, matched by name ignoring case.
   */
  public static List<HCatFieldSchema> getSelectFieldSchema(List<Hdmd.Columns.Column> selectColumns,
      List<HCatFieldSchema> fields) throws IOException {
    List<HCatFieldSchema> selectFields = new ArrayList<>();
    for (Hdmd.Columns.Column column : selectColumns) {
      HCatFieldSchema selectField = null;
      for (HCatFieldSchema field : fields) {
        if (field.getName().equalsIgnoreCase(column.getName())) {
          selectField = field;
          break;
        }
      }
      if (selectField == null) {
        throw new IOException("The selected column " + column.getName() + " is not in the table.");
      }
      selectFields.add(selectField);
    }
    return selectFields;
  }

  public static void printGarbageCollectionStats() {
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      logger.info("Garbage collector " + gc.getName() + ": " + gc.getCollectionCount() + " collections, "
          + gc.getCollectionTime() + " ms");
    }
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
