/*
 * Starts a Spark embedded-process session and runs programs in it. effectivelyStartSparkEPCS picks
 * a session type from the dispatcher's flags and job management URL, and bootItUp records that
 * type in customProperties, asks SessionManager for the session and returns its tracking URL.
 * executeScalaProgram wraps program source in an ExecutionRequest and submitRequest runs it on the
 * currently running session, so a session has to be started first.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;

public class EPCSDispatcher extends Dispatcher  {

    private static final ClientLogger logger = ClientLogger.getLogger(EPCSDispatcher.class);

    EPCSDispatcher(Configuration conf, String[] args, String user, CipherInfo userPWDCipherInfo, CipherInfo authTokenCipherInfo) throws IOException {
        super(args, user, userPWDCipherInfo, authTokenCipherInfo);
        setConf(conf);
    }

    String effectivelyStartSparkEPCS() throws Exception {
        // Order of checks: Databricks first; with a job management URL, Synapse, then legacy or
        // interactive Livy; without one the legacy session starts under the user's Hadoop identity
        // via doAs.
        if (isDatabricks) return bootItUp("databricks");
        else if (jobManagementURL != null) {
            if (isSynapse) return bootItUp("livysynapse");
            else {
                // JMR default
                if (isLegacyEPCSSession()) return bootItUp("livylegacy");
                else return bootItUp("livy");
            }
        }
        else {
            try {
                return SecurityUtil.getUserGroupInformation(getConf(), userName).doAs((PrivilegedExceptionAction<String>) () -> {
                    return bootItUp("legacy");
                });
            } catch (Exception e) {
                logger.error("Exception occurred", e);
                throw e;
            }
        }
    }

    private String bootItUp(String sessionType) throws IOException {
        customProperties.put("sessionType", sessionType);
        customProperties.put("sessionCaller", "DISPATCHER");
        // Only the legacy session type prepares the local Spark environment before the session is
        // requested.
        if (sessionType.equals("legacy")) setEnvironmentForSparkEP();

        SessionManager.setTraceLevel(this.traceLevel);
        Session session = SessionManager.getSession(customProperties, userName, userPWDCipherInfo, authTokenCipherInfo);
        return session.getTrackingURL();
    }

    /**
     * Legacy unless the session type, from customProperties or else the SAS_EP_SESSION_TYPE
     * environment variable, equals "interactive" ignoring case, so an undeclared type counts as
     * legacy.
     */
    private boolean isLegacyEPCSSession() {
        // either it is declared legacy -- or it has not been declared -- meaning JMR
        String epcsSessionType = customProperties.getProperty(InputParms.SAS_EPCS_SESSION_TYPE.getConfigParm());
        if (null == epcsSessionType) epcsSessionType = System.getenv("SAS_EP_SESSION_TYPE");
        return (null == epcsSessionType) || !epcsSessionType.equalsIgnoreCase("interactive");
    }

    boolean executeScalaProgram() throws IOException {
        byte[] program;
        // Inline program text takes precedence over a program file; with neither set an
        // IOException is thrown.
        if (sparkProgram != null && sparkProgram.length() > 0)
            program = sparkProgram.getBytes(StandardCharsets.UTF_8);
        else if (sparkProgramFile != null && sparkProgramFile.length() > 0)
            program = UtilityFunctions.readLocalFileIntoArray(sparkProgramFile);
        else throw new IOException("Program was not specified.");

        ExecutionRequest request = new ExecutionRequest();
        request.setSourceCode(program);
        request.setScalaMode(scalaMode);

        return submitRequest(request);
    }

    private boolean submitRequest(ExecutionRequest request) throws IOException {
        boolean isSuccess = false;
        // Writes the SCALA default into the field, so it also applies to later calls.
        if (sparkLanguage == null || sparkLanguage.length() == 0) sparkLanguage = "SCALA";

        // With no running session nothing executes and false is returned, though the request's
        // message and status are still logged.
        if (SessionManager.isSessionRunning()) {
            SessionManager.setTraceLevel(this.traceLevel);
            Session session = SessionManager.getRunningSession();
            isSuccess = session.execute(request, sparkLanguage);
        }

        logger.info(request.getMessage());
        logger.info("Execution request [" + request.getRequestId() + "] State: " + request.getStatusString() + ". Execution time: " + request.getElapsedTime() + " ms.");

        return isSuccess;
    }
}
