package com.ralnoro.hadoop.ep;

import org.apache.hadoop.conf.Configuration;

/**
 * The Hadoop configuration of this JVM's tasks, kept for the code that has no task configuration
 * at hand.
 */
public class HadoopConfigCache {
  private static volatile Configuration hadoopConf;

  private HadoopConfigCache() {
  }

  public static Configuration getHadoopConf() {
    return hadoopConf;
  }

  public static void setHadoopConf(Configuration conf) {
    hadoopConf = conf;
  }
}
