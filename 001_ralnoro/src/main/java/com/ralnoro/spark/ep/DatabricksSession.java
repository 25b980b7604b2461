/*
 * Runs embedded-process Scala code on a Databricks cluster through a DatabricksClient.
 * startSession must run first: it builds the client from the clusterid and resturl (or
 * jobmanagementurl) properties, refuses a cluster that is not RUNNING, creates a Scala execution
 * context and starts TaskController in it. execute checks that the context is still running,
 * submits the request, records its message and then asks TaskController to terminate tasks. close
 * stops TaskController and destroys the context, while softClose only closes the client; both
 * clear contextId, which every submission depends on.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;

import java.io.IOException;
import java.util.Properties;

import org.codehaus.jettison.json.JSONException;

class DatabricksSession extends Session
{
   private static final ClientLogger logger = ClientLogger.getLogger(DatabricksSession.class);
   /**
    * Assigned only by startSession, so execute and softClose need that call to have run first.
    */
   private DatabricksClient dbrixClient;

   private final Properties properties;
   /**
    * Id of the remote execution context; null before startSession and after close or softClose,
    * and submissions are skipped while it is null.
    */
   private String contextId;


   DatabricksSession(Properties props){
      properties = props;
   }  

   private void submitControlledExecutionRequest(ExecutionRequest request, String lang) {
       // Every submission, including the TaskController calls, takes a fresh id from the inherited
       // counter, so one execute uses two ids: one for the request and one for the terminateTasks
       // call.
       long requestId = currentRequestId.incrementAndGet();
       request.setRequestId(requestId);
       try {
           if(contextId != null)
               dbrixClient.executeCommand(request, contextId, lang);
       } catch(Exception e) {
           // Failure is recorded on the request rather than thrown: status 2 with the exception
           // message, while callers treat status 1 as success.
           request.setStatus(2);
           request.setMessage(e.getMessage());   
           logger.error("Exception occurred", e);
       }
   }

   private boolean startTaskController(){
      // Only the start code is prefixed with the generated Scala imports; stop and terminateTasks
      // send bare statements into the same context.
      StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
      sourceCode.append("TaskController.start;");
      ExecutionRequest request  = new ExecutionRequest();
      request.setSourceCode(sourceCode.toString().getBytes());
      submitControlledExecutionRequest(request, "SCALA");
      return request.getStatus() == 1;
   }   

   private boolean stopTaskController()
   {
      ExecutionRequest request  = new ExecutionRequest();
      request.setSourceCode("TaskController.stop;".getBytes());
      submitControlledExecutionRequest(request, "SCALA"); 
      return request.getStatus() == 1; 
   }   

   private boolean terminateEPControlledTasks(){
      ExecutionRequest request  = new ExecutionRequest();
      request.setSourceCode("TaskController.terminateTasks;".getBytes());
      submitControlledExecutionRequest(request, "SCALA");
      return request.getStatus() == 1;
   }

   @Override
   public ExecutionRequest execute(String sqlStatement, PartitionManager partitionManager) throws IOException {
      throw new IOException("Method not implemented.");
   }

   @Override
   public boolean execute(ExecutionRequest request) throws IOException {
      return execute(request, "SCALA");
   }
   
   @Override
   public boolean execute(ExecutionRequest request, String language) throws IOException {
      setLastExecutionMessage(null);
      String status = null;
      try {
         // A JSON failure is treated as status "bad", which takes the not-running branch below.
         status = dbrixClient.getExecutionContextStatus(contextId);
      } catch (JSONException je) {
          logger.error("Exception occurred", je);
          status = "bad";
      }
      
      // Any status other than running, compared case-insensitively, soft-closes the session,
      // closes the client, clears the tracking URL and returns false without submitting.
      if (!status.equalsIgnoreCase("running")) {
         String msg = "SAS Embedded Process execution context is not available.";
         request.setMessage(msg);
         logger.warn(msg);         
         SessionManager.softCloseSession();
         dbrixClient.close();
         setTrackingURL(null);
         return false;
      }
      
      submitControlledExecutionRequest(request, language);      
      setLastExecutionMessage(request.getMessage());    
      // Tasks are terminated after every submission; a failure here is only logged and does not
      // change the returned result.
      if(terminateEPControlledTasks() == false) {
           logger.error("Failed to terminate EP controlled tasks.");
      } 
      return  request.getStatus() == 1;
   }

   @Override
   public RowMetadata requestDatasetMetadata(RowMetadataRequest request) throws IOException {
       throw new IOException("Method not implemented.");
   }

   void startSession (String userName, CipherInfo userPWDCipherInfo, CipherInfo authTokenCipherInfo) throws IOException{
      try{
        String clusterId = properties.getProperty("clusterid");
        String jobManagementURL = properties.getProperty("resturl");
        // resturl takes precedence; jobmanagementurl is read only when resturl is absent.
        if (jobManagementURL == null)
           jobManagementURL = properties.getProperty("jobmanagementurl");

        dbrixClient = DatabricksClient.create()
        .setRestUrl(jobManagementURL)
        .setClusterId(clusterId)
        .setUsername(userName)
        .setPassword(userPWDCipherInfo)
        .setToken(authTokenCipherInfo)
        .setTraceLevel(SessionManager.getTraceLevel());
        String clusterState = dbrixClient.getClusterState(clusterId);
        // The check is case-insensitive; no context is created when the cluster is in any other
        // state.
        if( !clusterState.equalsIgnoreCase("RUNNING")) {
            throw new IOException("The cluster is not in a running state. Current state:[" + clusterState + "]");
        }
        logger.info("Cluster is RUNNING. Creating execution context.");
        contextId = dbrixClient.createExecutionContext("SCALA");
        // A fixed placeholder is stored because this path obtains no tracking URL.
        setTrackingURL("Tracking URL not available");
        if(!startTaskController()) 
           logger.error("Failed to start EP task controller.");
        logger.info("SAS Embedded Process application ID: " + getSparkApplicationID() + ". Tracking URL: " + getTrackingURL());
      } catch (JSONException jse){
         logger.error("Exception occurred", jse);
         // JSON failures are rethrown as an IOException wrapping the cause.
         throw new IOException(jse);
      }     
   }

   @Override
   void close() throws IOException {
      setTrackingURL(null);
      // Without a context there is nothing remote to stop, so close only clears the tracking URL.
      if(contextId == null)
         return;
      try {
         if(stopTaskController() == false)
            logger.error("Failed to stop EP task controller.");
         dbrixClient.destroyExecutionContext(contextId);
         dbrixClient.close();  
         // Cleared last, so if destroying the context or closing the client throws, contextId
         // stays set and a later close tries again.
         contextId = null;
      } catch(Exception e){
         String errorMessage = e.getMessage();
         logger.error("Failed to terminate SAS Spark EP application due to: " + errorMessage);
         logger.error("Exception occurred", e);
         throw new IOException(e);
     }
  }

   /**
    * Unlike close, this leaves TaskController and the remote context untouched and only closes the
    * client and forgets the context id.
    */
   void softClose() throws IOException {
      setTrackingURL(null);
      try {
         dbrixClient.close();  
         contextId = null;
      } catch(Exception e){
        String errorMessage = e.getMessage();
        logger.error("Failed to terminate SAS Spark EP application due to: " + errorMessage);
        logger.error("Exception occurred", e);
        throw new IOException(e);
     }
   }
}
