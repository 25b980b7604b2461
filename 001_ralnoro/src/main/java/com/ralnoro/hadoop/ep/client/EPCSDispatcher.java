/*
 * Starts a continuous Spark embedded-process session and runs Scala source through whichever
 * session is already running. startEPContinuousSession stores the session type and caller in the
 * inherited customProperties, sets up the Spark environment only for the "legacy" type, and
 * returns the new session's tracking URL. executeScalaProgram picks the source, wraps it in an
 * ExecutionRequest and hands it to submitRequest, which runs it on the running session and logs
 * the outcome.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EPCSDispatcher extends Dispatcher {

    private static final ClientLogger logger = ClientLogger.getLogger(EPCSDispatcher.class);

    EPCSDispatcher(String[] args, String user, CipherInfo userPWD, CipherInfo authTokenCipher) throws IOException {
        super(args, user, userPWD, authTokenCipher);
    }
    
    String startEPContinuousSession(String sessionType) throws IOException {
        // Both entries go into the shared properties before getSession reads them, so the session
        // is created with this type and caller.
        customProperties.put("sessionType", sessionType);
        customProperties.put("sessionCaller", "DISPATCHER");
        
        if (sessionType.equals("legacy")) {
        	setEnvironmentForSparkEP();
		}
        SessionManager.setTraceLevel(traceLevel);
        Session session = SessionManager.getSession(customProperties, userName, userPWDCipherInfo, authTokenCipherInfo);
        return session.getTrackingURL();
    }
    
    boolean executeScalaProgram() throws IOException {
        byte[] program = null;

        // Inline source wins over a file, and an empty string counts as absent, so an empty inline
        // program falls through to the file.
        if (sparkProgram != null && sparkProgram.length() > 0) {
            program = sparkProgram.getBytes(StandardCharsets.UTF_8);
        } else if (sparkProgramFile != null && sparkProgramFile.length() > 0) {
            program = UtilityFunctions.readLocalFileIntoArray(sparkProgramFile);
        } else {
            throw new IOException("Program was not specified.");
        }

        ExecutionRequest request = new ExecutionRequest();
        request.setSourceCode(program);
        request.setScalaMode(scalaMode);
        return submitRequest(request);
    }

    private boolean submitRequest(ExecutionRequest request) throws IOException {
        boolean isSuccess = false;

        // This writes the inherited field, so the SCALA default also holds for later submissions.
        if(sparkLanguage == null || sparkLanguage.length() == 0) {
            // make SCALA the default language.
            sparkLanguage = "SCALA";
        }

        // With no running session nothing executes and false is returned, but the request's
        // message and state are still logged below.
        if (SessionManager.isSessionRunning()) {
        	SessionManager.setTraceLevel(traceLevel);
            Session session = SessionManager.getRunningSession();
            isSuccess = session.execute(request, sparkLanguage);
        }

        logger.info(request.getMessage());
        logger.info("Execution request [" + request.getRequestId() + "]" + " State: " + request.getStatusString() + ". Execution time: " + request.getElapsedTime() + " ms.");
        return isSuccess;
    }
}
