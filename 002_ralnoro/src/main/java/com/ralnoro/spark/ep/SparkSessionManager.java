package com.ralnoro.spark.ep;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * The SparkSession of this JVM: the active one, or one created with Hive support where Hive's
 * classes are present.
 */
public class SparkSessionManager {

  private SparkSessionManager() {
  }

  public static synchronized SparkSession getSparkSession() {
    try {
      return SparkSession.builder().enableHiveSupport().getOrCreate();
    } catch (IllegalArgumentException noHiveClasses) {
      return SparkSession.builder().getOrCreate();
    }
  }

  /**
   * True when Spark is set to read Hive through LLAP (spark.sql.hive.llap).
   */
  public static boolean isHiveLLAP() {
    return new SparkConf().getBoolean("spark.sql.hive.llap", false);
  }

  public static SparkContext getSparkContext() {
    return getSparkSession().sparkContext();
  }

  public static JavaSparkContext getJavaSparkContext() {
    return JavaSparkContext.fromSparkContext(getSparkContext());
  }

  /**
   * The Hive warehouse connector session over this JVM's SparkSession.
   */
  public static HiveWarehouseSessionImpl getHiveWarehouseSession() throws IOException {
    return new HiveWarehouseSessionImpl(getSparkSession());
  }

  public static String getSparkVersion() {
    return getSparkContext().version();
  }

  public static String getDriverWebUI() {
    return getSparkContext().uiWebUrl().isDefined() ? getSparkContext().uiWebUrl().get() : "";
  }

  public static String getApplicationID() {
    return getSparkContext().applicationId();
  }

  /**
   * The YARN proxy address of the application when it runs on YARN, else the driver's web UI.
   */
  public static String getTrackingURL() {
    SparkConf conf = getSparkContext().getConf();
    String proxy = conf.get("spark.org.apache.hadoop.yarn.server.webproxy.amfilter.AmIpFilter.param.PROXY_URI_BASES", null);
    if (proxy != null) {
      return proxy.split(",")[0];
    }
    return getDriverWebUI();
  }

  /**
   * Stops the active SparkSession, if any.
   */
  public static synchronized void stop() {
    SparkSession active = SparkSession.getActiveSession().isDefined()
        ? SparkSession.getActiveSession().get()
        : (SparkSession.getDefaultSession().isDefined() ? SparkSession.getDefaultSession().get() : null);
    if (active != null) {
      active.stop();
    }
  }

  /**
   * A job configuration from the Spark context's Hadoop configuration.
   */
  public static JobConf createJobConfiguration() {
    return new JobConf(getSparkContext().hadoopConfiguration());
  }

  public static JobConfigHelper createJobConfigHelper() {
    return new JobConfigHelper(createJobConfiguration());
  }
}
