package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Representation of a SAS to Spark communication channel. Responsible for
 * handling communication.
 *
 */
public abstract class Session {
    /**
     * Set only through the package-private setters below; null until then.
     */
    private String driverWebUI;

    private String sparkApplicationID;

    private String trackingURL;

    /**
     * Volatile so a change made on one thread is seen by readers on others without locking.
     */
    private volatile boolean isActive;

    private String lastExecutionMessage;

    /**
     * Request counter starting at 0; atomic so concurrent requests can draw ids without a lock.
     */
    AtomicLong currentRequestId;
    
    /**
     * Stays "UNKNOWN" until setSparkVersion is called.
     */
    private String sparkVersion = "UNKNOWN";
    
    Session() {
    	
      currentRequestId = new AtomicLong();
      
    }

    /**
     * @return the information relating to the most recent request that was made
     * of SparkContext.
     */
    public String getLastExecutionMesage() {
        return lastExecutionMessage;
    }

    /**
     * @return the driver's WebUI URI associated with this Session, or null if
     * non existent.
     */
    public String getDriverWebUI() {
        return driverWebUI;
    }

    /**
     * @return the Spark Application ID associated with this Session, or null
     * if non existent.
     */
    public String getSparkApplicationID() {
        return sparkApplicationID;
    }

    /**
     * @return the tracking URL associated with this Session, or null if
     * non existent.
     */
    public String getTrackingURL() {
        return trackingURL;
    }

    /**
     * @return whether this Session connection is up.
     */
    boolean isActive() {
        return isActive;
    }
    
    void setDriverWebUI(String driverWebUI) {
        this.driverWebUI = driverWebUI;
    }

    void setSparkApplicationID(String sparkApplicationID) {
        this.sparkApplicationID = sparkApplicationID;
    }

    void setTrackingURL(String trackingURL) {
        this.trackingURL = trackingURL;
    }

    void setActive(boolean active) {
        this.isActive = active;
    }

    void setLastExecutionMessage(String lastExecutionMessage) {
        this.lastExecutionMessage = lastExecutionMessage;
    }
    
    void setSparkVersion(String version) {
    	this.sparkVersion = version;
    }
    
    public String getSparkVersion() { return sparkVersion; }
 
    // Method to run DataStep related processing logic
    public abstract boolean execute(ExecutionRequest task) throws IOException;

    /**
     * Same as execute(task) but with a taskType string passed to the implementation.
     */
    public abstract boolean execute(ExecutionRequest task, String taskType) throws IOException;
    
    // Extended method to pass down a Spark SQL string
	public abstract ExecutionRequest execute(String spark_SQL, PartitionManager partitionManager) throws IOException;    

	    // Extended method to request dataset metadata
	public abstract RowMetadata requestDatasetMetadata(RowMetadataRequest task) throws IOException;

    /**
     * Package-private, so only code in this package can close the session.
     */
    abstract void close() throws IOException;
    
}
