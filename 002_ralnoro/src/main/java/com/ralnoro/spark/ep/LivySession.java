/*
 * Runs Scala programs on a remote Spark driver through a Livy interactive session held by a
 * LivyClient. startSession builds and initializes the client, opens the remote session, and
 * records its id, application id and tracking URL. It can then start the remote TaskController and
 * arm an idle LivyTimer. execute submits each request synchronously, pausing the timer around the
 * call and then asking the driver to terminate controlled tasks, while
 * executeSessionDriverAsynchronously hands a statement to a LivySessionDriverWatcher thread. close
 * reverses startup under a lock on the client: stop the timer, stop the controller, shut down the
 * remote session, then drop the client.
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

class LivySession extends Session {
  private static final ClientLogger logger = ClientLogger.getLogger(LivySession.class);

  private final Properties customProperties;

  private LivyClient livyClient;
  /**
   * The sentinel -99 means no remote session id has been recorded yet, and the shutdown calls skip
   * it.
   */
  private int sessionId = -99;
  /**
   * Cleared by disableTaskControllerStartUp before startSession; this skips starting the
   * controller at startup and also skips stopping it in close.
   */
  private boolean startTaskController = true;
  /**
   * Created only when the configured idle timeout is positive; otherwise it stays null and every
   * timer call below is skipped.
   */
  LivyTimer timer;


  LivySession(final Properties customProps) {
    customProperties = customProps;
  }


  /**
   * Stamps the request with the next value of the shared currentRequestId counter and runs it
   * through the client. No exception escapes: a failure is recorded on the request as status 2
   * with its message, so callers must test getStatus().
   */
  private void submitControlledExecutionRequest(ExecutionRequest request, String language) {
    long requestId = currentRequestId.incrementAndGet();
    request.setRequestId(requestId);
    try {
      livyClient.executeProgram(request, sessionId, language);
    } catch (Exception e) {
      // 2 = failed
      request.setStatus(2);
      request.setMessage(e.getMessage());
      logger.error("Exception occurred", e);
    }
  }

  private boolean startTaskController() {
    StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();

    // The sessionType property must be present or toLowerCase throws. For livysynapse with the
    // Hive warehouse connector enabled, the program is the generated imports, the connector
    // import, TaskController.start, then the val hive line.
    String sessionType = customProperties.getProperty(SessionManager.SESSION_TYPE).toLowerCase();
    if (sessionType.equals(SessionManager.LIVY_SYNAPSE_SESSION)) {
      sourceCode.append("import org.apache.spark.sql.SqlAnalyticsConnector._\n");
    } 
    sourceCode.append("TaskController.start\n");

    if (UtilityFunctions.useHiveWarehouseConnector()) {
      sourceCode.append("val hive = SparkSessionManager.getHiveWarehouseSession\n");
    }

    ExecutionRequest request = new ExecutionRequest();
    request.setSourceCode(sourceCode.toString().getBytes());
    submitControlledExecutionRequest(request, "SCALA");
    // 1 = succeeded
    return request.getStatus() == 1;
  }

  private boolean stopTaskController() {
    ExecutionRequest request = new ExecutionRequest();
    request.setSourceCode("TaskController.stop;".getBytes());
    submitControlledExecutionRequest(request, "SCALA");
    return request.getStatus() == 1;
  }
  
  /**
   * Asks the driver to end executor tasks run under TaskController; execute calls this after every
   * user request.
   */
  private boolean terminateEPControlledTasks() {
    ExecutionRequest request = new ExecutionRequest();
    request.setSourceCode("TaskController.terminateTasks;".getBytes());
    submitControlledExecutionRequest(request, "SCALA");
    return request.getStatus() == 1;
  }
  
  /**
   * Nulls the field after closing, so later execute calls treat the session as gone and close
   * returns early. The tracking URL is cleared even when there was no client.
   */
  private void closeLivyClient() throws IOException {
    if( livyClient != null ) {
      livyClient.close();
      livyClient = null;
    }
    setTrackingURL( null );
  }

  /**
   * Best-effort cleanup for a failed start: each step logs and swallows its own error, so the
   * caller's exception is the one that surfaces.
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
  public ExecutionRequest execute(String sqlStmt, PartitionManager partitionManager) throws IOException {
    throw new IOException("Method not implemented.");
  }

  /**
   * Returns null without a watcher when submission fails with a JSONException, leaving status 2
   * and the message on the request; other exceptions propagate. On success the watcher thread is
   * already started for statement stmtId when it is returned.
   */
  public LivySessionDriverWatcher executeSessionDriverAsynchronously(ExecutionRequest request, String language,
      SocketConnectionInfo sessionSocketInfo) throws IOException {

    // At trace level 10 or higher the full program source is logged, decoded as UTF-8.
    if(SessionManager.getTraceLevel() >= 10){
      String code = new String(request.getSourceCode(), StandardCharsets.UTF_8);
      logger.info(code);
    }
    int stmtId;
    try {
      stmtId = livyClient.submitProgramAsynch(request, sessionId, language);
    } catch (JSONException e) {
      request.setStatus(2);
      request.setMessage(e.getMessage());
      logger.error("Exception occurred", e);
      return null;
    }
    LivySessionDriverWatcher watcher = new LivySessionDriverWatcher(this, livyClient, sessionId, stmtId,
        sessionSocketInfo);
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
    // A missing or closed client means the remote session is gone. The message is recorded, the
    // manager's reference is dropped without calling close, and the client is released, so the
    // next SessionManager.getSession starts a fresh session.
    if (livyClient == null || livyClient.isClosed()) {
      String msg = "SAS Embedded Process Livy interactive session is no longer available.";
      request.setMessage(msg);
      logger.warn(msg);
      setLastExecutionMessage(msg);
      SessionManager.softCloseSession();

      closeLivyClient();
      return false;
    }

    // The idle timer is paused while the statement runs, so a long statement is not counted as
    // idle time, and restarted afterwards.
    if (timer != null) {
      timer.stopTimer();
    }

    submitControlledExecutionRequest(request, language);

    if (timer != null) {
      timer.startTimer();
    }

    // Taken from this request before the cleanup request runs, so the cleanup's outcome does not
    // replace it.
    setLastExecutionMessage(request.getMessage());

    //Terminate any SAS Spark EP controlled executor tasks (if any).
    if (!terminateEPControlledTasks()) {
      logger.error("Failed to terminate EP controlled tasks.");
    }

    // The result reflects only the user request; a failed cleanup is logged but does not change
    // it.
    return request.getStatus() == 1;
  }

  @Override
  public RowMetadata requestDatasetMetadata(RowMetadataRequest request) {
    return null;
  }

  @Override
  void close() throws IOException {
    setTrackingURL( null );
    // Reads the field once to choose a lock. The second null check inside the block turns a
    // concurrent or repeated close into a no-op once the first close has nulled the field.
    LivyClient client = livyClient;
    if (client==null) return;

    synchronized(client) {
      if (livyClient==null) return;

      if (timer != null) {
        timer.stopTimer();
      }
      try {
        // A failed controller stop is only logged and the remote shutdown still runs. The finally
        // releases the client even if shutdown throws, and any exception from these steps is
        // logged and wrapped in an IOException.
        if (startTaskController && !stopTaskController()) {
          logger.error("Failed to stop EP task controller. Session shutdown will proceed.");
        }

        try {
          if (sessionId != -99) {
            livyClient.shutdownSession(sessionId);
          }
        } finally {
          closeLivyClient();
        }
      } catch (Exception e) {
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

  void startSession(final String userName, final CipherInfo pwdCipher, final CipherInfo tokenCipher) throws IOException {
    final String sessionCaller = customProperties.getProperty(SessionManager.SESSION_CALLER, SessionManager.SESSION_CALLER_DISPATCHER);
    final String principalShortName = customProperties.getProperty(SessionManager.PRINCIPAL_SHORT_NAME, userName);

    final boolean isSASAccess = sessionCaller.equalsIgnoreCase(SessionManager.SESSION_CALLER_SASACCESS);
    final String hostName = customProperties.getProperty(SessionManager.HOSTNAME);
    final String ipAddress = customProperties.getProperty(SessionManager.IP_ADDRESS);

    try {
      livyClient = LivyClient
          .create(customProperties)
          .setCredentials(userName, pwdCipher)
          .setAuthenticationToken(tokenCipher)
          .setTraceLevel(SessionManager.getTraceLevel())
          .initialize();
      // Dashes are stripped from the random UUID, leaving 32 hex digits that make the remote
      // session name unique.
      String uuid = UUID.randomUUID().toString().replaceAll("-", "");
      // principalShortName falls back to userName, so pn is empty only when both are null;
      // otherwise it becomes a prefix such as "bob@" before the host name.
      String pn = (principalShortName == null) ? "" : principalShortName + "@";
      livyClient.getParameters().setName( "Livy SAS/"+ (isSASAccess ? "Access" : "EPCS")
                                                           + " from " + pn + hostName
                                                           + "["+ipAddress+"] "+uuid);
      final JSONObject jSessionResponse = livyClient.startInteractiveSession();
      final String state = jSessionResponse.getString("state");

      // Any state other than idle is treated as a failed start. The response is logged, and the
      // remote session named by its id, or none via -99, is shut down before throwing.
      if( ! state.equals("idle")) {
        logger.error(jSessionResponse.toString(2));
        abandonStartedSession(jSessionResponse.optInt("id", -99));
        throw new IOException("Failed to start SAS Embedded Process application.");
      }
      // sessionId is set only after the idle check. The JSON catch below therefore shuts down a
      // remote session only when the failure comes after this point; earlier failures just close
      // the client.
      sessionId = jSessionResponse.getInt("id");
      setSparkApplicationID( jSessionResponse.getString("appId") );
      setTrackingURL( jSessionResponse.getJSONObject("appInfo").getString("sparkUiUrl") );

      if (startTaskController) {
        // A failed controller start is logged but does not fail the session.
        if (!startTaskController()) {
          logger.error("Failed to start EP task controller.");
        }
      }

      final int timeout = livyClient.getParameters().getSessionTimeout();
      // The timeout is in seconds; zero or a negative value disables the idle timer.
      if (timeout > 0) {
        logger.info("Livy idle session [" + sessionId + "] timeout set to: " + timeout + " seconds.");
        timer = new LivyTimer(this, sessionId, timeout);
        timer.startTimer();
      }
      logger.info("SAS Embedded Process application ID: " + getSparkApplicationID() + ". State: " + state
                      + " tracking URL: " + getTrackingURL() );
    } catch (JSONException jse) {
      logger.error("Exception occurred", jse);
      abandonStartedSession(sessionId);
      throw new IOException( jse );
    }
  }

}
