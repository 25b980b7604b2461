/*
 * Static factory for SASContext objects, with each method forwarding to a matching SASContext
 * constructor. The static block initializes the ShutdownHookManager singleton when the class
 * loads, which is before any context is created through this builder. The private constructor
 * keeps the class from being instantiated. The overload taking a file name deserializes a JobConf
 * from it, builds the context through the JobConf overload and records the file name on the task
 * context.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.sql.SparkSession;

public class SASContextBuilder {    

	static {
	    // Make sure the shutdown hook manager is initialized for this JVM.
		ShutdownHookManager.getInstance();
	}
	
	private SASContextBuilder() {}
	
	public static SASContext create(SparkSession spark, String modelFileName) throws IOException {
		// Equivalent to createSASContext(spark, modelFileName, true).
		return new SASContext(spark,modelFileName,true);
	}
   
	public static SASContext createSASContext(SparkSession spark) {
		return new SASContext(spark);
	}
   
	public static SASContext createSASContext(SparkSession spark,String ds2FileName,boolean isItemStore) throws IOException {
		return new SASContext(spark,ds2FileName,isItemStore);
	}

    public static SASContext createSASContext(SparkSession spark, JobConf jobConf)
  		  throws IOException {
    	return new SASContext(spark,jobConf);
    }
    
    public static SASContext createSASContext(SparkSession spark, String jobConfFileName)
  		  throws IOException {
    	
    	final JobConf jobConf = UtilityFunctions.deserializeJobConf(jobConfFileName);
  	    final SASContext sasCtxt = SASContextBuilder.createSASContext(spark, jobConf);
  	    // The file name is stored after construction, so the context itself is built only from the
  	    // deserialized JobConf.
  	    sasCtxt.getTaskContext().setJobConfFileName(jobConfFileName);
  	    
  	    return sasCtxt;
    } 
    
}
