package com.ralnoro.spark.ep;

import org.apache.spark.SparkConf;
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
}
