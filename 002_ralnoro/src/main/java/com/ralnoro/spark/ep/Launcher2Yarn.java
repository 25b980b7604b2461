package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.ClientLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.SparkConf;
import org.apache.spark.launcher.InProcessLauncher;
import org.apache.spark.launcher.JavaModuleOptions;
import org.apache.spark.launcher.SparkAppHandle;

import scala.Tuple2;

/**
 * Starts a driver class (SessionDriver or MainDriver) as a Spark application through Spark's
 * launcher, with the arguments its callers set. The master and the rest of the Spark settings come
 * from the Spark configuration (spark.* system properties, spark-defaults.conf) and the custom
 * properties; the default master is yarn.
 * <ul>
 * <li>SessionDriver gets host, port [, session key, internal host, internal port].</li>
 * <li>MainDriver gets the stub Scala code: shipped as a file to a YARN application, inline
 * otherwise.</li>
 * </ul>
 * On a non-YARN master MainDriver runs in this JVM; SessionDriver, which outlives the call and
 * must not share this JVM's Spark context, runs in a child JVM.
 */
public class Launcher2Yarn {
  private static final ClientLogger logger = ClientLogger.getLogger(Launcher2Yarn.class);

  private final JobConf jobConf;
  private String applicationName;
  private String driverClassName;
  private String hostName;
  private int portNumber;
  private String internalHostName;
  private int internalPortNumber;
  private String sessionKey;
  private String stubScalaCodeFileName;
  private Properties customProperties;
  private boolean isSASAccess;
  private boolean isFromMapReduce;
  private short traceLevel;
  private SparkAppHandle handle;
  private Process driverProcess;
  private boolean isYarn;

  public Launcher2Yarn() {
    this(new JobConf());
  }

  public Launcher2Yarn(JobConf jobConf) {
    this.jobConf = jobConf;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public void setDriverClassName(String driverClassName) {
    this.driverClassName = driverClassName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public void setPortNumber(int portNumber) {
    this.portNumber = portNumber;
  }

  public void setInternalHostName(String internalHostName) {
    this.internalHostName = internalHostName;
  }

  public void setInternalPortNumber(int internalPortNumber) {
    this.internalPortNumber = internalPortNumber;
  }

  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

  public void setStubScalaCodeFileName(String stubScalaCodeFileName) {
    this.stubScalaCodeFileName = stubScalaCodeFileName;
  }

  public void setCustomProperties(Properties customProperties) {
    this.customProperties = customProperties;
  }

  public void setSASAccess(boolean isSASAccess) {
    this.isSASAccess = isSASAccess;
  }

  public void setFromMapReduce(boolean isFromMapReduce) {
    this.isFromMapReduce = isFromMapReduce;
  }

  public void setTraceLevel(short traceLevel) {
    this.traceLevel = traceLevel;
  }

  private String getSparkProperty(String name, String dflt) {
    if (customProperties != null && customProperties.getProperty(name) != null) {
      return customProperties.getProperty(name);
    }
    return new SparkConf().get(name, dflt);
  }

  private List<String> createDriverArguments(boolean isYarn) throws IOException {
    List<String> args = new ArrayList<>();
    if (stubScalaCodeFileName != null) {
      if (isYarn) {
        // The file is shipped with the application and found by its name in the working folder.
        args.add("##file##");
        args.add("");
        args.add(new File(stubScalaCodeFileName).getName());
      } else {
        // The caller deletes the stub file once submit returns, so its code goes inline.
        args.add("##inline##");
        args.add(new String(Files.readAllBytes(Paths.get(stubScalaCodeFileName)), StandardCharsets.UTF_8));
        args.add("");
      }
    } else {
      args.add(hostName);
      args.add(String.valueOf(portNumber));
      if (sessionKey != null || internalHostName != null) {
        args.add(sessionKey == null ? "" : sessionKey);
        args.add(internalHostName == null ? "" : internalHostName);
        args.add(String.valueOf(internalPortNumber));
      }
    }
    return args;
  }

  /**
   * Submits the application and waits until it has an id.
   *
   * @return the application's tracking URL (YARN's proxy address), or null when it is not a YARN
   *         application
   */
  public String submit() throws IOException {
    String master = getSparkProperty("spark.master", "yarn");
    isYarn = master.startsWith("yarn");
    if (!isYarn && stubScalaCodeFileName == null) {
      startDriverProcess(master);
      return null;
    }
    InProcessLauncher launcher = new InProcessLauncher()
        .setMaster(master)
        .setMainClass(driverClassName)
        .setAppResource(getApplicationJar())
        .setAppName(applicationName == null ? driverClassName : applicationName);
    if (isYarn) {
      launcher.setDeployMode("cluster");
      if (stubScalaCodeFileName != null) {
        launcher.addFile(stubScalaCodeFileName);
      }
    }
    if (customProperties != null) {
      for (String name : customProperties.stringPropertyNames()) {
        if (name.startsWith("spark.") && !name.equals("spark.master")) {
          launcher.setConf(name, customProperties.getProperty(name));
        }
      }
    }
    if (System.getenv("SPARK_HOME") == null && System.getenv("SPARK_CONF_DIR") == null) {
      // No Spark installation to read spark-defaults.conf from: the launcher takes the Spark
      // configuration of this JVM instead.
      launcher.setPropertiesFile(writeSparkConfiguration().getPath());
    }
    if (traceLevel > 0) {
      launcher.setConf("spark.sas.ep.server.trace.level", String.valueOf(traceLevel));
    }
    launcher.addAppArgs(createDriverArguments(isYarn).toArray(new String[0]));
    logger.info("Launching " + driverClassName + " on master " + master + (isSASAccess ? " for SAS/Access" : "")
        + (isFromMapReduce ? " from a MapReduce action" : ""));

    handle = launcher.startApplication();
    if (!isYarn) {
      // The driver runs in this JVM. It may create its Spark context before the launcher's
      // settings reach it (in its class initialization), and then never reports an application
      // id, so none is waited for.
      logger.info("Spark application " + driverClassName + " started.");
      return null;
    }
    synchronized (this) {
      while (handle.getAppId() == null && !handle.getState().isFinal()) {
        try {
          wait(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IOException(e);
        }
      }
    }
    if (handle.getAppId() == null) {
      throw new IOException("Spark application " + driverClassName + " ended in state " + handle.getState()
          + " before it started.");
    }
    logger.info("Spark application " + handle.getAppId() + " is " + handle.getState());
    String webapp = jobConf.get("yarn.resourcemanager.webapp.address");
    return webapp == null ? null : "http://" + webapp + "/proxy/" + handle.getAppId() + "/";
  }

  /**
   * Starts the driver's main in a child JVM with this JVM's java and class path (after
   * spark.driver.extraClassPath), Spark's Java module options, spark.driver.extraJavaOptions and
   * spark.driver.memory. The Spark settings go as system properties, so they are in place when the
   * driver class creates its Spark session as it loads. Its output goes to this JVM's.
   */
  private void startDriverProcess(String master) throws IOException {
    List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-Xmx" + getSparkProperty("spark.driver.memory", "1g"));
    command.addAll(Arrays.asList(JavaModuleOptions.defaultModuleOptions().split(" ")));
    String javaOptions = getSparkProperty("spark.driver.extraJavaOptions", null);
    if (javaOptions != null && !javaOptions.trim().isEmpty()) {
      command.addAll(Arrays.asList(javaOptions.trim().split("\\s+")));
    }
    Properties sparkConf = new Properties();
    for (Tuple2<String, String> entry : new SparkConf().getAll()) {
      sparkConf.setProperty(entry._1(), entry._2());
    }
    if (customProperties != null) {
      for (String name : customProperties.stringPropertyNames()) {
        if (name.startsWith("spark.")) {
          sparkConf.setProperty(name, customProperties.getProperty(name));
        }
      }
    }
    sparkConf.setProperty("spark.master", master);
    sparkConf.setProperty("spark.app.name", applicationName == null ? driverClassName : applicationName);
    if (traceLevel > 0) {
      sparkConf.setProperty("spark.sas.ep.server.trace.level", String.valueOf(traceLevel));
    }
    for (String name : sparkConf.stringPropertyNames()) {
      command.add("-D" + name + "=" + sparkConf.getProperty(name));
    }
    String classPath = getSparkProperty("spark.driver.extraClassPath", null);
    command.add("-cp");
    command.add((classPath == null ? "" : classPath + File.pathSeparator) + System.getProperty("java.class.path"));
    command.add(driverClassName);
    command.addAll(createDriverArguments(false));
    logger.info("Launching " + driverClassName + " on master " + master + " in a child JVM"
        + (isSASAccess ? " for SAS/Access" : ""));
    driverProcess = new ProcessBuilder(command).inheritIO().start();
  }

  private File writeSparkConfiguration() throws IOException {
    Properties sparkConf = new Properties();
    for (Tuple2<String, String> entry : new SparkConf().getAll()) {
      sparkConf.setProperty(entry._1(), entry._2());
    }
    File file = File.createTempFile("spark-defaults", ".conf");
    file.deleteOnExit();
    try (OutputStream out = new FileOutputStream(file)) {
      sparkConf.store(out, "Spark configuration of the launching JVM");
    }
    return file;
  }

  private String getApplicationJar() throws IOException {
    try {
      return new File(Launcher2Yarn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }

  public String getYarnApplicationID() {
    return handle == null ? null : handle.getAppId();
  }

  /**
   * Waits until the application ends.
   *
   * @return true when it finished successfully
   */
  public boolean waitForCompletion() {
    if (driverProcess != null) {
      try {
        int exitCode = driverProcess.waitFor();
        logger.info("Spark application " + driverClassName + " ended with exit code " + exitCode);
        return exitCode == 0;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    if (handle == null) {
      return false;
    }
    synchronized (this) {
      while (!handle.getState().isFinal()) {
        try {
          wait(500);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return false;
        }
      }
    }
    logger.info("Spark application " + driverClassName + " ended in state " + handle.getState());
    if (handle.getError().isPresent()) {
      logger.error("Spark application " + driverClassName + " failed.", handle.getError().get());
    }
    // A driver in this JVM that never reported to the launcher ends as LOST when it returns.
    return handle.getState() == SparkAppHandle.State.FINISHED
        || (!isYarn && handle.getState() == SparkAppHandle.State.LOST);
  }
}
