/*
 * Runs embedded-process code in a Livy interactive Spark session through a LivyClient.
 * startSession creates the client from the custom properties and opens a uniquely named session,
 * accepting it only when it reports idle. It then starts TaskController unless that is disabled
 * and arms an idle timer when a timeout is configured. execute pauses that timer around each
 * synchronous submission and then terminates controlled tasks. executeSessionDriverAsynchronously
 * submits without waiting and hands the statement to a LivySessionDriverWatcher, which calls close
 * if the driver fails. close shuts the remote session down and closes the client even if shutdown
 * fails; a null livyClient marks the session as closed.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class LivySession extends Session
{
   private static final ClientLogger logger = ClientLogger.getLogger(LivySession.class);
   private final Properties customProperties;
   private LivyClient livyClient;
   /**
    * -99 means no remote session id is known; remote shutdown is skipped while it holds this
    * value.
    */
   private int sessionId = -99;
   /**
    * Cleared by disableTaskControllerStartUp before startSession, which skips both the start and
    * the stop of TaskController.
    */
   private boolean startTaskController = true;
   /**
    * Created only when the configured session timeout is positive and null otherwise, so every use
    * is null-checked.
    */
   LivyTimer timer;


   LivySession(Properties customProps){
      customProperties = customProps;
   }
      
   private void submitControlledExecutionRequest(ExecutionRequest request, String language) {
       long requestId = currentRequestId.incrementAndGet();
       request.setRequestId(requestId);
       try {
           // Runs synchronously; any exception, not just a JSON one, becomes status 2 with its
           // message instead of propagating.
           livyClient.executeProgram(request, sessionId, language);
       } catch(Exception e) {
           request.setStatus(2);
           request.setMessage(e.getMessage());
           logger.error("Exception occurred", e);
       }
   }      

   private boolean startTaskController(){
      StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
      sourceCode.append("TaskController.start;");
      // With the Hive Warehouse Connector enabled, the startup code also binds a hive value in the
      // Scala session for later statements.
      if(UtilityFunctions.useHiveWarehouseConnector()) {
          sourceCode.append("val hive = SparkSessionManager.getHiveWarehouseSession;");
      } 
      ExecutionRequest request  = new ExecutionRequest();
      request.setSourceCode(sourceCode.toString().getBytes());
      submitControlledExecutionRequest(request, "SCALA");
      return request.getStatus() == 1;
   }

   private boolean stopTaskController(){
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

   private void closeLivyClient() throws IOException {
      if (livyClient != null) {
         livyClient.close();
         // Nulling the field is what execute and close test, so after this the session counts as
         // closed.
         livyClient = null;
      }
      setTrackingURL(null);      
   }

   /**
    * Cleanup for a failed start: errors from shutdown and close are logged, not thrown, so the
    * caller can throw its own IOException.
    */
   private void abandonStartedSession(int remoteSessionId) {
      try {
         if (livyClient != null && remoteSessionId != -99)
            livyClient.shutdownSession(remoteSessionId);
      } catch (Exception e) {
         logger.error("Exception occurred", e);
      }
      try {
         closeLivyClient();
      } catch (IOException e) {
         logger.error("Exception occurred", e);
      }
   }

   @Override
   public ExecutionRequest execute(String sqlStatement, PartitionManager partitionManager) throws IOException {
      throw new IOException("Method not implemented.");
   }

   public LivySessionDriverWatcher  executeSessionDriverAsynchronously(ExecutionRequest request, String language, SocketConnectionInfo sessionSocketInfo) throws IOException  {
      int stmtId = -1;
      if( SessionManager.getTraceLevel() >= 10) {
         // Source code is logged only at trace level 10 or above, decoded as UTF-8.
         String code = new String(request.getSourceCode(), StandardCharsets.UTF_8);
         logger.info(code);
      }
      
      try {
              // Only JSONException is caught here; on it the request is marked failed and null is
              // returned instead of a watcher.
              stmtId = livyClient.submitProgramAsynch(request, sessionId, language);
      } catch(JSONException e){
              request.setStatus(2);
              request.setMessage(e.getMessage());
              logger.error("Exception occurred", e);
              return null;
      }
      // The watcher runs on its own thread, polling the statement and closing this session if the
      // driver fails.
      LivySessionDriverWatcher watcher = new LivySessionDriverWatcher(this, livyClient, sessionId, stmtId, sessionSocketInfo);
      watcher.start();
      return watcher;
   }

   @Override
   public boolean execute(ExecutionRequest request) throws IOException {
      return execute(request, "SCALA");
   }
      
   @Override
   public boolean execute(ExecutionRequest request, String language) throws IOException {
      setLastExecutionMessage(null);  
      // A null or closed client means the session was closed or lost; the request gets the message
      // and false is returned without submitting.
      if (livyClient == null || livyClient.isClosed()) {
         String msg = "SAS Embedded Process Livy interactive session is no longer available.";
         request.setMessage(msg);
         logger.warn(msg);
         setLastExecutionMessage(msg);
         SessionManager.softCloseSession();
         closeLivyClient();
         return false;
      }
      
      // The idle timer is paused while a request is running.
      if(timer != null)
         timer.stopTimer();
      
      submitControlledExecutionRequest(request, language);
      
      if(timer != null)
         timer.startTimer();
            
      setLastExecutionMessage(request.getMessage());    
      // This extra submission runs after the timer has restarted, and its failure is only logged.
      if(terminateEPControlledTasks() == false) {
           logger.error("Failed to terminate EP controlled tasks.");
      } 
      return request.getStatus() == 1;
   }

    @Override
      public RowMetadata requestDatasetMetadata(RowMetadataRequest request){
          // Metadata requests are not supported here, so callers always get null.
          return null;
    }   
   @Override
   void close() throws IOException {
      setTrackingURL(null);
      // The field is copied before locking because another thread, such as the driver watcher, may
      // set it to null concurrently; the check inside the lock then makes a second close return
      // quietly.
      LivyClient client = livyClient;
      if(client == null)
         return;
      synchronized(client){
         if(livyClient == null)
            return;
         if(timer != null)
            timer.stopTimer();
         try {
            // A stop failure is logged and shutdown goes on.
            if(startTaskController && stopTaskController() == false)
               logger.error("Failed to stop EP task controller. Session shutdown will proceed.");
            try {
               if(sessionId != -99) 
                 livyClient.shutdownSession(sessionId);
            } finally {
               // Placed in finally so the client is closed and nulled even when the remote
               // shutdown throws; that exception is then wrapped as an IOException.
               closeLivyClient();
            }
         } catch(Exception e){
            String errorMessage = e.getMessage();
            logger.error("Failed to terminate SAS Spark EP application due to: " + errorMessage);
            logger.error("Exception occurred", e);
            throw new IOException(e);
         }
      }
   }

   void disableTaskControllerStartUp() {
      startTaskController = false;
   }   

   void startSession(String userName, CipherInfo cipherInfo) throws IOException{
      // The caller defaults to DISPATCHER and the principal short name falls back to userName;
      // hostname and ipaddress have no default and appear as null in the session name when unset.
      String sessionCaller = customProperties.getProperty("sessionCaller", "DISPATCHER");
      String principalShortName = customProperties.getProperty("principal_shortname", userName);
        
      boolean isSASAccess = sessionCaller.equalsIgnoreCase("SASACCESS");
      String hostName = customProperties.getProperty("hostname");
      String ipAddress = customProperties.getProperty("ipaddress");
      try {
         livyClient = LivyClient.create(customProperties).setCredentials(userName , cipherInfo).setTraceLevel(SessionManager.getTraceLevel()).initialize();
         // A random UUID with its dashes removed, 32 hex characters, makes each session name
         // unique per start.
         String uuid = UUID.randomUUID().toString().replaceAll("-","");
         livyClient.getParameters().setName("Livy SAS/" + (isSASAccess ? "Access" : "EPCS") + " from " + principalShortName + "@" + hostName + "[" + ipAddress + "] " + uuid);
         JSONObject jSessionResponse = livyClient.startInteractiveSession();
         String state = jSessionResponse.getString("state");
         // Only an idle session is accepted; any other state, such as starting or dead, is logged
         // and the session is abandoned.
         if(state.equals("idle")) {
             sessionId = jSessionResponse.getInt("id");
             setSparkApplicationID(jSessionResponse.getString("appId"));
             setTrackingURL(jSessionResponse.getJSONObject("appInfo").getString("sparkUiUrl"));
             
             if(startTaskController && (startTaskController()== false))
                 logger.error("Failed to start EP task controller.");

             // The timeout is in seconds; zero or less means no idle timer is created.
             int timeout = livyClient.getParameters().getSessionTimeout();
             if(timeout > 0) {
                 logger.info("Livy idle session [" + sessionId + "] timeout set to: " + timeout + " seconds.");
                 timer = new LivyTimer(this, sessionId, timeout);
                 timer.startTimer();
             }

             logger.info("SAS Embedded Process application ID: " + getSparkApplicationID() + ". State: " + state + " tracking URL: " + getTrackingURL());
         } else {
             logger.error(jSessionResponse.toString(2)); 
             // optInt returns -99 when the response has no id, which makes abandonStartedSession
             // skip the remote shutdown.
             abandonStartedSession(jSessionResponse.optInt("id", -99));
             throw new IOException("Failed to start SAS Embedded Process application.");
         }      
         } catch(JSONException jse){
                logger.error("Exception occurred", jse);
                // sessionId is still -99 if parsing failed before the id was read, in which case
                // only the client is closed.
                abandonStartedSession(sessionId);
                throw new IOException(jse);
        }      
   }    
}
