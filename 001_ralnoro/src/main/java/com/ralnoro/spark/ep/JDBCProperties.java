/*
 * Names the JVM system properties that tune the JDBC partition readers and the Spark and Hadoop
 * configuration paths, each with a description. Three static getters read the reader count, the
 * per-reader cache size and the queue choice from system properties on each call, applying
 * defaults for missing or invalid values.
 */
package com.ralnoro.spark.ep;

public enum JDBCProperties {
   
   SAS_SPARK_JDBC_CONCURRENT_READERS("sas.spark.jdbc.concurrent.readers", "Specifies the number of concurrent Partition Readers."),
   SAS_SPARK_JDBC_MAX_CACHED_RECORDS_PER_READER("sas.spark.jdbc.max.cached.records.per.reader", "Specifies the maximum number of cached records per reader."),
   SAS_SPARK_JDBC_USE_LINKED_TRANSFER_QUEUE("sas.spark.jdbc.use.linked.transfer.queue", "Specified if the Partition Container will use linked transfer queues."),
   SAS_SPARK_JDBC_SPARK_CONF_DIR("sas.spark.jdbc.spark.conf.dir", "Specifies the path of the SPARK_CONF_DIR."),  
   SAS_SPARK_JDBC_HADOOP_CONF_DIR("sas.spark.jdbc.hadoop.conf.dir", "Specifies the path of the HADOOP_CONF_DIR."),   
   SAS_SPARK_JDBC_HADOOP_VERSION("sas.spark.jdbc.hadoop.version", "Specifies Hadoop version being used (HDP_VERSION)."),
   SAS_SPARK_JDBC_SPARK_MAJOR_VERSION("sas.spark.jdbc.spark.major.version", "Specifies Spark Version version being used (SPARK_MAJOR_VERSION)."),
   SAS_SPARK_JDBC_YARN_CONF_DIR("sas.spark.jdbc.yarn.conf.dir", "Specifies Yarn Configuration directory (YARN_CONF_DIR)."),
   SAS_SPARK_JDBC_SPARK_CONF_CLUSTERID("sas.spark.jdbc.spark.conf.clusterId", "Specifies the Spark Livy cluster ID"),
   SAS_SPARK_JDBC_SPARK_CONF_AUTHTOKEN("sas.spark.jdbc.spark.conf.authToken", "Specifies the Spark Livy authorization token"),
   SAS_SPARK_JDBC_SPARK_CONF_RESTURL("sas.spark.jdbc.spark.conf.restUrl", "Specifies the Spark Livy RESTFUL URL"),
   SAS_SPARK_JDBC_SPARK_CONF_WEBHDFSURL("sas.spark.jdbc.spark.conf.webhdfsUrl", "Specifies the Spark WEB HDFS URL");

   /**
    * Used when sas.spark.jdbc.concurrent.readers is unset or is not a positive integer.
    */
   public static final int SAS_SPARK_JDBC_DEFAULT_CONCURRENT_READERS = 2;
   
   /**
    * The system property key that the static getters pass to System.getProperty.
    */
   private final String name;
   private final String description;
   
   JDBCProperties(String propName, String propDescription) {
      this.name = propName;
      this.description = propDescription;
   }
   
   public String getName() {
      return this.name;
   }
   
   public String getDescription() {
      return this.description;
   }   
   
   /**
    * A missing property yields defaultValue. Zero, a negative value or a value that is not a number
    * also falls back to the default, so "-3" for concurrent readers gives 2.
    */
   private static int getNumericValue(String propName, int defaultValue) {
      int number = 0;
      // The default is passed as a string, so an unset property parses back to defaultValue
      // itself.
      String value = System.getProperty(propName, ""+defaultValue);
      try {
         number = Integer.parseInt(value);
         if(number <= 0)
             number = defaultValue;
      } catch(NumberFormatException ignore){
         number = defaultValue;
      }
      return number;
   }

   private static boolean getBooleanValue(String propName) {
      // Only "true", in any letter case, enables the option; "yes", "1" or an unset property give
      // false.
      String value = System.getProperty(propName, "false");
      return value.equalsIgnoreCase("true");
   }

   public static boolean useLinkedTransferQueue() {
      // Read on every call, so a change to the system property takes effect at the next call.
      return getBooleanValue(SAS_SPARK_JDBC_USE_LINKED_TRANSFER_QUEUE.getName());
   }

   public static int getConcurrentReaders() {
      return getNumericValue(SAS_SPARK_JDBC_CONCURRENT_READERS.getName(), SAS_SPARK_JDBC_DEFAULT_CONCURRENT_READERS);
   }

   public static int getMaximumCachedRecordsPerReader() {
      // With no limit set, or with zero, a negative or a non-numeric value, the cap is
      // Integer.MAX_VALUE.
      return getNumericValue(SAS_SPARK_JDBC_MAX_CACHED_RECORDS_PER_READER.getName(), Integer.MAX_VALUE);
   }    
}
