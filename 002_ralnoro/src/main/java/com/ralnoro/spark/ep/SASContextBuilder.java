package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.sql.SparkSession;

/**
 * Builds the SASContext, the primary interface and entry point class between a Spark
 * application and SAS.
 * 
 */
public class SASContextBuilder {

	static {
		// Loading this class creates the ShutdownHookManager instance before any context is built.
		ShutdownHookManager.getInstance();
	}

	// THIS CLASS IS NOT DESIGNED TO HAVE INSTANCES OF ITSELF CREATED.
	private SASContextBuilder() {
	}
	
	/**
	 * Same as createSASContext with isItemStore set to true.
	 */
	public static SASContext create(SparkSession spark, String modelFileName) throws IOException {
		return new SASContext(spark, modelFileName, true);
	}
	
	public static SASContext createSASContext(SparkSession spark) {
		return new SASContext(spark);
	}
	
	public static SASContext createSASContext(SparkSession spark, String modelFileName, boolean isItemStore) throws IOException {
		return new SASContext(spark, modelFileName, isItemStore);
	}
	
	public static SASContext createSASContext(SparkSession spark, JobConf jobConf) throws IOException {
		return new SASContext(spark, jobConf);
	}
	
	/**
	 * Reads the JobConf from the file, then records the file name on the new context's task
	 * context.
	 */
	public static SASContext createSASContext(SparkSession spark, String jobConfFileName) throws IOException {
		JobConf jobConf = UtilityFunctions.deserializeJobConf(jobConfFileName);
		SASContext sasCtxt = createSASContext(spark, jobConf);
		sasCtxt.getTaskContext().setJobConfFileName(jobConfFileName);
		return sasCtxt;
	}
}
