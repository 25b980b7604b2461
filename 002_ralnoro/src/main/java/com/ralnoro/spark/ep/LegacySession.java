/*
 * Runs a remote driver program and talks to it over one socket. The constructor opens a listening
 * socket first, so that its address can be handed to the driver. One of the start methods then
 * launches the driver through YARN, a Databricks notebook, a Livy batch or a Livy interactive
 * session, and blocks until the driver connects back. After a synchronous handshake, a reader
 * thread (run) takes every inbound protocol object. Caller threads register a request in a waiting
 * map under its request id, write it through Kryo and sleep on the request's monitor. The reader
 * thread copies the reply's status into that registered object and wakes the caller; close sends a
 * termination request and shuts down the launcher.
 */
package com.ralnoro.spark.ep;

import com.esotericsoftware.kryo.KryoException;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.ExecutionResponse;
import com.ralnoro.spark.ep.protocol.Handshake;
import com.ralnoro.spark.ep.protocol.MediationHandshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;
import com.ralnoro.spark.ep.protocol.SQLExecutionRequest;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;
import com.ralnoro.spark.ep.protocol.ServerTerminationRequest;
import com.ralnoro.spark.ep.protocol.SparkEvent;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This Session is created to support Legacy SAS/ACCESS and Base SAS EPCS
 */

class LegacySession extends Session implements Runnable {
    private static final ClientLogger logger;
    /**
     * Listening endpoint created in the constructor that the driver connects to. Its server socket
     * is closed and set to null after the single driver connection is accepted, so only one driver
     * can ever attach to it.
     */
    private final SocketConnectionInfo sessionSocketInfo;
    /**
     * Externally reachable host and port of a session mediation that forwards connections inward.
     * It stays null when the driver can reach this JVM directly. Once set by the K8S or
     * remote-mediation path it is reused for every later socket, including the per-statement
     * partition sockets.
     */
    private SocketConnectionInfo mediationSocketInfo;
    /**
     * The accepted driver connection; close closes it and sets it to null.
     */
    private Socket peerSocket;
    private final Properties customProperties;
    /**
     * Serializer bound to peerSocket. It is null until initializeSocketCommunication runs and
     * again after close, so any request sent outside that window has no channel.
     */
    private KryoContext kryoContext;
    /**
     * Which of the launcher fields is non-null tells close and finalizeLaunchers how to shut the
     * driver down; each start method sets only its own.
     */
    private Launcher2Yarn launcher2Yarn;
    private DatabricksClient dbrixClient;
    private LivyClient livyClient;
    private LivySession livySession;
    /**
     * Databricks run id or Livy batch id; -1 means none is known. For a Livy batch, close deletes
     * it only when the value is 0 or more.
     */
    private int executionID;
    /**
     * Protocol objects written to the driver and not yet answered, keyed by request id and guarded
     * by the map's own monitor. The reader thread removes each entry when its reply arrives, so a
     * late or duplicate reply for the same id finds nothing and is dropped.
     */
    private final HashMap<Long,Protocol> _WAITING_EXECUTION_REQUEST;
    /**
     * Caller-owned RowMetadata placeholders keyed by the same request id as the request that
     * produced them.
     */
    private final HashMap<Long,Protocol> _WAITING_ROW_METADATA;
    
    /**
     * Set only by the Livy interactive start; it is terminated as soon as the driver connects.
     */
    private SessionDriverWatcherThread sessionDriverWatcherThread;
    
    static {
        logger = ClientLogger.getLogger(LegacySession.class);
    }
    
    /**
     * The server socket is created here, before any launch, because every start method embeds its
     * address or port in the driver's startup arguments. A failure to bind surfaces as an
     * IOException from the constructor.
     */
    LegacySession(Properties props) throws IOException {
        executionID = -1;
        customProperties = props;
        _WAITING_EXECUTION_REQUEST = new HashMap<Long,Protocol>();
        _WAITING_ROW_METADATA = new HashMap<Long,Protocol>();
        sessionSocketInfo = createServerSocket();
    }

    @Override
    public boolean execute(ExecutionRequest request) {
        // Cleared first so that a failed wait never reports the previous request's message.
        setLastExecutionMessage(null);
        // Ids come from a shared counter, so each request and its later reply are matched only by
        // this number.
        long requestId = currentRequestId.incrementAndGet();
        request.setRequestId(requestId);
        if (SessionManager.getTraceLevel() >= 10) {
            String  code = new String(request.getSourceCode(), StandardCharsets.UTF_8); 
            logger.info(code);
        }
        // Registration must happen before the write. If the reply arrived first,
        // notifyExecutionRequest would find no entry and the caller would wait forever on a status
        // that stays 0.
        synchronized(_WAITING_EXECUTION_REQUEST) {
            _WAITING_EXECUTION_REQUEST.put(requestId, request);
        }
        kryoContext.writeInnerProtocolObject(request);
        // Blocks until the reader thread sets a non-zero status: 1 from a normal reply, or 2 when
        // the connection fails.
        waitForProtocolResponse(request);
        
        // Status 1 is success. The server message, with what a Scala request printed or the
        // failure, is the last execution message either way.
        setLastExecutionMessage(request.getMessage());
        return (request.getStatus() == 1);
    }
    
    @Override
    public boolean execute(ExecutionRequest request, String language) {
        // The language argument is ignored; the driver receives only the source bytes.
        return execute(request);
    }

    @Override
    public RowMetadata requestDatasetMetadata(RowMetadataRequest request) {
        
        // One id covers two replies: the RowMetadata and the ExecutionResponse for the same
        // request.
        long requestId = currentRequestId.incrementAndGet();
        request.setRequestId(requestId);
        RowMetadata rowMetadata = new RowMetadata ();
        rowMetadata.setRequestId(requestId);
        synchronized(_WAITING_EXECUTION_REQUEST) {
            _WAITING_EXECUTION_REQUEST.put(requestId, request);
        }
        synchronized(_WAITING_ROW_METADATA) {
            _WAITING_ROW_METADATA.put(requestId, rowMetadata);
        }
        // Written only after both placeholders are registered, for the same reason as in execute.
        kryoContext.writeInnerProtocolObject(request);
        // Metadata is awaited first. If the driver reports status 2 or 3 on the request, run also
        // fails this placeholder with status 2, so neither wait can hang on an error reply.
        waitForProtocolResponse(rowMetadata);
        waitForProtocolResponse(request);
        // Success needs metadata status 4 and request status 1. Any other combination is only
        // logged, and the placeholder is still returned for the caller to inspect.
        if (rowMetadata.getStatus() != 4 || request.getStatus() != 1) {
            logger.error("Received a bad response status: " + "[" + request.getStatus() + "] " + request.getMessage());
        }
        return rowMetadata;
    }

    @Override
    public ExecutionRequest execute(String sqlStmt, PartitionManager partitionManager) throws IOException {
        boolean isSuccess = true;
        SQLExecutionRequest request = new SQLExecutionRequest();
        request.setSql(sqlStmt);
        long requestId = currentRequestId.incrementAndGet();
        request.setRequestId(requestId);
        if (SessionManager.getTraceLevel() >= 10) {
            logger.info("Request to execute: " + sqlStmt);
        }
        // Partition data travels over a separate listening socket created for each statement. Its
        // address goes into the request so that the driver's tasks know where to connect.
        if (partitionManager != null) {   // partition info is needed.
            SocketConnectionInfo partManSocketInfo = createServerSocket();
            // Behind a mediation, tasks connect to the mediation's external address. The internal
            // address and session key tell the mediation where to forward and let it accept the
            // connection.
            if (mediationSocketInfo != null) {
                request.setPartitionManagerHost(mediationSocketInfo.getIpAddress());  // It must be an external host IP. Used by Hadoop tasks.
                request.setPartitionManagerPort(mediationSocketInfo.getPortNumber()); // It must be an external port. The Session mediation will forward the connection
                request.setInternalHostName(partManSocketInfo.getIpAddress());
                request.setInternalPortNumber(partManSocketInfo.getPortNumber());
                request.setSessionKey(partManSocketInfo.getSessionKey());    // this key and the client host address will be used by the session mediation to establish connection
            } else {
                request.setPartitionManagerHost(partManSocketInfo.getIpAddress());  // It must be an external host IP. Used by Hadoop tasks.
                request.setPartitionManagerPort(partManSocketInfo.getPortNumber());
            }
            // The partition manager takes this new socket; the session keeps no reference to it.
            partitionManager.setServerSocket(partManSocketInfo);
        }
        
        synchronized(_WAITING_EXECUTION_REQUEST) {
            _WAITING_EXECUTION_REQUEST.put(requestId, request);
        }
        RowMetadata rowMetadata = null;
        // A metadata placeholder is registered only when partition data is expected, because only
        // then does the caller wait for metadata.
        if (partitionManager != null) {
            rowMetadata = new RowMetadata();
            rowMetadata.setRequestId(requestId);
            synchronized(_WAITING_ROW_METADATA) {
                _WAITING_ROW_METADATA.put(requestId, rowMetadata);
            }
        }
        kryoContext.writeInnerProtocolObject(request);
        if (partitionManager != null) {
            // When metadata does not arrive with status 4, the request's own response is not
            // awaited and the request is returned as it stands.
            isSuccess = waitForRowMetadata(rowMetadata, partitionManager);
        }
        if (isSuccess) {
            waitForProtocolResponse(request);
            // A failed statement may leave partitions that never connect: the partition manager
            // stops waiting for them and hands the error to the rows' reader.
            if (request.getStatus() != 1) {
                partitionManager.closeWithError(request.getMessage());
            }
        }
        return request;
    }

    @Override
    void close() throws IOException {
        // Marked inactive before any teardown step, so the session counts as closed even if a
        // later step throws.
        setActive(false);
        if (kryoContext != null) {
            // The driver is asked to terminate before the socket is closed. Clearing kryoContext
            // afterwards keeps a second close from sending the request again.
            ServerTerminationRequest terminationRequest = new ServerTerminationRequest();
            kryoContext.writeInnerProtocolObject(terminationRequest);
            kryoContext = null;
        }
        
        if (peerSocket != null && !peerSocket.isClosed()) {
            logger.info("Connection with SessionDriver closed.");
            peerSocket.close();
            peerSocket = null;
        }
        // The server socket is normally already null here, because initializeSocketCommunication
        // closes it after the first accept. This branch only matters when no driver ever
        // connected.
        if (sessionSocketInfo.getServerSocket() != null && !sessionSocketInfo.getServerSocket().isClosed()) {
            logger.info("Main Session socket closed.");
            sessionSocketInfo.getServerSocket().close();
            sessionSocketInfo.setServerSocket(null);
        }
        setTrackingURL(null);
        // Only one branch runs, in this order. A Databricks run is not handled here;
        // finalizeLaunchers handles it when the reader thread stops.
        if (launcher2Yarn != null) {
            launcher2Yarn.waitForCompletion();
        } else if (livyClient != null) {
            if (executionID >= 0) {
                livyClient.deleteBatchApplication(executionID);
            }
            livyClient.close();
            livyClient = null;

        } else if (livySession != null) {
            logger.info("Closing Livy Session.");
            livySession.close();
            livySession = null;
        }
    }
    
    void startSession(String userName) throws IOException {
        // The caller defaults to DISPATCHER. Only the value SASACCESS, compared without case,
        // selects access mode, which changes the application name and the launcher flag.
        String sessionCaller = customProperties.getProperty("sessionCaller", "DISPATCHER");
        boolean isSASAccess = sessionCaller.equalsIgnoreCase("SASACCESS");
        String principalShortName = customProperties.getProperty("principal_shortname", userName);
        launcher2Yarn = new Launcher2Yarn();
        launcher2Yarn.setApplicationName("Legacy SAS/" + (isSASAccess ? "Access" : "EPCS") + " from " + principalShortName + "@" + sessionSocketInfo.getHostName() + "[" + sessionSocketInfo.getIpAddress() + "] ");
        launcher2Yarn.setDriverClassName(SessionDriver.class.getName());
        // As in the partition path, the driver is told to dial the mediation's external address,
        // and the internal address is what the mediation forwards to.
        if (mediationSocketInfo != null) {
            launcher2Yarn.setHostName(mediationSocketInfo.getIpAddress());  // It must be an external host IP. Used by Hadoop tasks.
            launcher2Yarn.setPortNumber(mediationSocketInfo.getPortNumber()); // It must be an external port. The Session mediation will forward the connection
            launcher2Yarn.setInternalHostName(sessionSocketInfo.getIpAddress());
            launcher2Yarn.setInternalPortNumber(sessionSocketInfo.getPortNumber());
        } else {
            launcher2Yarn.setHostName(sessionSocketInfo.getIpAddress());
            launcher2Yarn.setPortNumber(sessionSocketInfo.getPortNumber());
        }
        // A key exists only on the K8S and remote-mediation socket paths; the default and
        // multi-NIC paths create none.
        if (sessionSocketInfo.getSessionKey() != null) {
            launcher2Yarn.setSessionKey(sessionSocketInfo.getSessionKey());
        }
        launcher2Yarn.setCustomProperties(customProperties);
        launcher2Yarn.setSASAccess(isSASAccess);
        launcher2Yarn.setTraceLevel(SessionManager.getTraceLevel());
        // submit yields the tracking URL. The call that follows blocks until the launched driver
        // connects back.
        setTrackingURL(launcher2Yarn.submit());
        initializeSocketCommunication();
        
        setActive(true);
    }
    
    void startSessionDriverInDatabricksNotebook(Properties properties, String userName, CipherInfo authCipher) throws IOException {
        String code = generateSessionDriverStartupCode();
        // resturl takes precedence; jobmanagementurl is used only when resturl is absent.
        String jobManagementURL = properties.getProperty("resturl");
        if (jobManagementURL == null) {
            jobManagementURL = properties.getProperty("jobmanagementurl");
        }
        String clusterID = properties.getProperty("clusterid");
        dbrixClient = DatabricksClient.create().setRestUrl(jobManagementURL).setClusterId(clusterID).setUsername(userName).setToken(authCipher)
                .setWorkspaceTempFolder("/tmp")
                .setTraceLevel(SessionManager.getTraceLevel())
                .setContent(code);
        // The cluster is looked up, the notebook holding the startup code is created and run, and
        // the run id is kept so that finalizeLaunchers can monitor it and then delete the
        // notebook.
        try {
            dbrixClient.getClusterInformation(clusterID);
            dbrixClient.createNotebookApplication();
            executionID = dbrixClient.runNotebookApplication();
            setTrackingURL(dbrixClient.getTrackingURL(executionID));
        } catch (JSONException e1) {
            logger.error("Exception occurred", e1);
            throw new IOException(e1);
        }
        initializeSocketCommunication();
        setActive(true);
    }
    
    /**
     *  Starts SessionDriver in an Livy Batch application
     * @throws IOException
     */
    void startSessionDriverInLivyBatchApplication(Properties properties, String userName, CipherInfo pwdCipher, CipherInfo tokenCipher) throws IOException {
        // Reset so that a failed start cannot leave an id from an earlier launch for close to
        // delete.
        executionID = -1;
        String hostName = customProperties.getProperty("hostname");
        String ipAddress = customProperties.getProperty("ipaddress");
        try {
            livyClient = LivyClient.create(properties).setCredentials(userName, pwdCipher).setAuthenticationToken(tokenCipher).setTraceLevel(SessionManager.getTraceLevel()).initialize();
            String epJarFile = SparkUtils.getSASEPJarFileName();
            // Dashes are removed from a random UUID to make the batch name unique for each launch.
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            livyClient.getParameters().setName("SAS/Livy Batch from " + userName + "@" + hostName + "[" + ipAddress + "] " + uuid)
                  .setApplicationFile("/user/epuser/sasep/sasep-hdp2-1.8.23.jar")
                  .addToJars(epJarFile)   
                  .setApplicationClassName(SessionDriver.class.getName())
                  .addToApplicationArgument(sessionSocketInfo.getIpAddress())
                  .addToApplicationArgument("" + sessionSocketInfo.getPortNumber());
            JSONObject jBatchResponse = livyClient.startBatchApplication();
            // The id is stored before the error check. That way close can still delete the batch
            // when the response carries saseperror and the IOException below is thrown.
            executionID = jBatchResponse.getInt("id");
            if (jBatchResponse.has("saseperror")) {
                throw new IOException(jBatchResponse.getString("msg"));
            }
            executionID =  jBatchResponse.getInt("id");
            String state = jBatchResponse.getString("state");
            String appID = jBatchResponse.getString("appId");
            setTrackingURL(jBatchResponse.getJSONObject("appInfo").getString("sparkUiUrl"));
            logger.info("SAS Embedded Process application ID: " + appID + ". State: " + state + " tracking URL: " + getTrackingURL());
        } catch(JSONException jse) {
            throw new IOException(jse);
        }
        
        initializeSocketCommunication();
        setActive(true);

    }
    /**
     *  Starts SessionDriver in an Livy Interactive session
     * @throws IOException
     */
    void startSessionDriverInLivyInteractive(Properties properties, String userName, CipherInfo pwdCipher, CipherInfo tokenCipher) throws IOException {
        try {
            livySession = new LivySession(properties);
            // The session is closed on any start failure before rethrowing, so a half-started Livy
            // session is not left open.
            livySession.disableTaskControllerStartUp();  // Not needed when using socket connection
            livySession.startSession(userName, pwdCipher, tokenCipher);
            setTrackingURL(livySession.getTrackingURL());
        } catch(Throwable e) {
            logger.error("Exception occurred", e);
            if (livySession != null) {
                livySession.close();
            }
            throw new IOException(e);
        }
        String code = generateSessionDriverStartupCode();
        ExecutionRequest request = new ExecutionRequest();       
        request.setSourceCode(code.getBytes(StandardCharsets.UTF_8));
        // The startup code runs asynchronously because SessionDriver.main blocks for the whole
        // session. A null watcher means the launch failed, and the reason is left in the request's
        // message.
        sessionDriverWatcherThread =  livySession.executeSessionDriverAsynchronously(request, "SCALA", sessionSocketInfo);
        if (sessionDriverWatcherThread == null) {
            throw new IOException("Failed to start SessionDriver program inside Livy Interactive session. Due to: " + request.getMessage());
        }
        initializeSocketCommunication();
        setActive(true);
    }
    
    private String generateSessionDriverStartupCode() {
        StringBuilder code = new StringBuilder();

        if (mediationSocketInfo != null) {
            code.append("val args = new Array[String](5)\n");
            code.append("args(0) = \"").append(mediationSocketInfo.getIpAddress()).append("\"\n");
            code.append("args(1) = \"").append(mediationSocketInfo.getPortNumber()).append("\"\n");
            code.append("args(2) = \"").append(sessionSocketInfo.getSessionKey()).append("\"\n");
            code.append("args(3) = \"").append(sessionSocketInfo.getIpAddress()).append("\"\n");
            code.append("args(4) = \"").append(sessionSocketInfo.getPortNumber()).append("\"\n");
        } else {
            code.append("val args = new Array[String](2)\n");
            code.append("args(0) = \"").append(sessionSocketInfo.getIpAddress()).append("\"\n");
            code.append("args(1) = \"").append(sessionSocketInfo.getPortNumber()).append("\"\n");
        }
        code.append(SessionDriver.class.getName()).append(".main(args)");
        
        if (SessionManager.getTraceLevel() >= 10) {
            // keep the session key out of the log
            String loggedCode = code.toString();
            // Only the mediation branch embeds the key, so masking is needed only there.
            if (mediationSocketInfo != null && sessionSocketInfo.getSessionKey() != null) {
                loggedCode = loggedCode.replace(String.valueOf(sessionSocketInfo.getSessionKey()), "********");
            }
            logger.info("Starting:\n" + loggedCode); 
        }
    
        return code.toString();
    }
    
    /**
     * Binds a free port with a backlog of 1 and creates a session key. It also registers the
     * endpoint with this JVM's mediation so that forwarded connections are let through.
     */
    private SocketConnectionInfo createK8SCASControllerServerSocket(String bindHostName) throws IOException {
        SocketConnectionInfo sessSocketInfo = new SocketConnectionInfo(); 
        ServerSocket sessionSocket = new ServerSocket(0, 1);   // let the system find a port to bind
        sessSocketInfo.setServerSocket(sessionSocket);
        sessSocketInfo.setIpAddress(InetAddress.getLocalHost().getHostAddress());
        sessSocketInfo.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
        sessSocketInfo.setPortNumber(sessionSocket.getLocalPort());
        sessSocketInfo.createSessionKey();
        SessionMediation.allowRelay(sessSocketInfo);   // this JVM's mediation relays to it
        if (SessionManager.getTraceLevel() >= 10) {
            displayNetworkInformation("K8S CAS Controller", sessionSocket);
        }
        // When no mediation address is known yet, it is built from the given external host,
        // resolved to an IP, and the port in CASENV_EPCS_EXTERNAL_PORT. A port of 0, the default
        // when the variable is absent, aborts with an IOException.
        if (mediationSocketInfo == null) {   // This must be an external CAS controller
            int mediationPort = SessionMediation.getPortFromEnvironment("CASENV_EPCS_EXTERNAL_PORT", 0); // is there is an external port defined?
            if (mediationPort == 0) {
                throw new IOException("External EPCS port number not found. Environment variable CASENV_EPCS_EXTERNAL_PORT not defined.");
            }
            InetAddress inetAddress = InetAddress.getByName(bindHostName);
            String bindHostIPAddress = inetAddress.getHostAddress();
            logger.info("External host: " + bindHostName + " IP: " + bindHostIPAddress);
            mediationSocketInfo = new SocketConnectionInfo();
            mediationSocketInfo.setHostName(bindHostName);
            mediationSocketInfo.setIpAddress(bindHostIPAddress);
            mediationSocketInfo.setPortNumber(mediationPort);
        }
        return sessSocketInfo;
    }
    
    /**
     * Listens on all interfaces at a system-chosen port. It advertises the local host's address,
     * which the driver must be able to reach directly, and creates no session key.
     */
    private SocketConnectionInfo createDefaultServerSocket() throws IOException {
        SocketConnectionInfo sessSocketInfo = new SocketConnectionInfo();
        ServerSocket serverSocket = new ServerSocket(0, 1);   // let the system find a port to bind
        sessSocketInfo.setServerSocket(serverSocket);
        sessSocketInfo.setIpAddress(InetAddress.getLocalHost().getHostAddress());
        sessSocketInfo.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
        sessSocketInfo.setPortNumber(serverSocket.getLocalPort());
        if (SessionManager.getTraceLevel() >= 10) {
            displayNetworkInformation("Default server socket", serverSocket);
        }    
        return sessSocketInfo;
    }
    
    /**
     * Binds only to the interface that resolves from the given name or address. It advertises the
     * bound socket's own address rather than the local host's default one.
     */
    private SocketConnectionInfo createMultiNICServerSocket(String bindHostAddress) throws IOException {
        SocketConnectionInfo sessSocketInfo = new SocketConnectionInfo();
        InetSocketAddress socketAddress = new InetSocketAddress(bindHostAddress, 0);
        InetAddress boundAddress = socketAddress.getAddress();  // the service can be access at this external interface
        ServerSocket serverSocket = new ServerSocket(0, 1, boundAddress);
        // Retrieve the internal IP address and port number this server is listening
        sessSocketInfo.setServerSocket(serverSocket);
        sessSocketInfo.setIpAddress(serverSocket.getInetAddress().getHostAddress());
        sessSocketInfo.setHostName(serverSocket.getInetAddress().getCanonicalHostName());
        sessSocketInfo.setPortNumber(serverSocket.getLocalPort());
        if (SessionManager.getTraceLevel() >= 10) {
            displayNetworkInformation("SAS_EXTERNAL_BIND_ADDR", serverSocket);
        }    
        return sessSocketInfo;
    }

    private SocketConnectionInfo handshakeRemoteSessionMediation(Socket mediationSocket) throws IOException {
        MediationHandshake handshake = new MediationHandshake();
        // The secret is the length of this class's fully qualified name. The fixed session key
        // marks this as a query for the mediation's external address, not a forwarding request.
        handshake.setSecret(LegacySession.class.getName().length());
        handshake.setMessage("Legacy Session requesting Session Mediation external host name and port number.");
        handshake.setSessionKey("GetExternalHostAndPort");
        SessionUtil.sendProtocol(mediationSocket, handshake);
        // The reply is read through SafeProtocolInputStream and cast to MediationHandshake. An
        // unknown class is wrapped in an IOException.
        SafeProtocolInputStream safeStream = new SafeProtocolInputStream(mediationSocket.getInputStream());
        try {
            handshake = (MediationHandshake)safeStream.readObject();
        } catch (ClassNotFoundException e) {
            logger.error("Exception occurred", e);
            throw new IOException(e);
        }
        // Any status other than 1 aborts session creation.
        if (handshake.getStatus() != 1) {
            throw new IOException("Handshake with Session Mediation has been rejected.");
        }
        // In the reply, the internal host and port fields carry the mediation's external endpoint.
        // The host is resolved to an IP here so that drivers receive an address and not a name.
        String mediationExternalHost = handshake.getInternalHostName();
        int mediationExternalPort = handshake.getInternalPortNumber();
        String mediationExternalIPAddress = InetAddress.getByName(mediationExternalHost).getHostAddress();
        logger.info("Mediation external host: " + mediationExternalHost + " IP: " + mediationExternalIPAddress);
    
        SocketConnectionInfo remoteMediationSocketInfo = new SocketConnectionInfo();
        remoteMediationSocketInfo.setHostName(mediationExternalHost);
        remoteMediationSocketInfo.setIpAddress(mediationExternalIPAddress);
        remoteMediationSocketInfo.setPortNumber(mediationExternalPort);
        logger.info("Handshake with Session Mediation was successful.");
        return remoteMediationSocketInfo;
    }
    
    private SocketConnectionInfo connectToRemoteSessionMediation() throws IOException {
        Socket mediationSocket = null;
        // The privileged service variables win. The non-privileged ones are read only when the
        // privileged host is unset, and each port defaults to 5572. If both host variables are
        // unset, the host is null and java.net.Socket connects to the loopback address.
        String mediationHost = System.getenv("SAS_CAS_SERVER_DEFAULT_EPCS_SERVICE_HOST");
        int mediationPort;
        if (mediationHost != null) {   // do we have EPCS is running in a remote environment
            mediationPort = SessionMediation.getPortFromEnvironment("SAS_CAS_SERVER_DEFAULT_EPCS_SERVICE_PORT", 5572); 
        } else {  // is EPCS running as non-priviledge session
            mediationHost = System.getenv("SAS_CAS_SERVER_DEFAULT_EPCSNP_SERVICE_HOST");
            mediationPort = SessionMediation.getPortFromEnvironment("SAS_CAS_SERVER_DEFAULT_EPCSNP_SERVICE_PORT", 5572); 
        }
        logger.info("Connecting to the Session Mediation on " + mediationHost + ":" + mediationPort);
        try {
            mediationSocket = new Socket(mediationHost, mediationPort); 
            return handshakeRemoteSessionMediation(mediationSocket);
        } finally {
            if (mediationSocket != null) {
                mediationSocket.close();
            }
        }
    }
    
    private SocketConnectionInfo createRemoteSessionMediationConnection() throws IOException {
        // The mediation is contacted only once per session; partition sockets created later reuse
        // the stored endpoint.
        if (mediationSocketInfo == null) {
            mediationSocketInfo = connectToRemoteSessionMediation();
        }
        SocketConnectionInfo sessSocketInfo = new SocketConnectionInfo(); 
        ServerSocket sessionSocket = new ServerSocket(0, 1);   // let the system find a port to bind
        sessSocketInfo.setServerSocket(sessionSocket);
        sessSocketInfo.setIpAddress(InetAddress.getLocalHost().getHostAddress());
        sessSocketInfo.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
        sessSocketInfo.setPortNumber(sessionSocket.getLocalPort());
        sessSocketInfo.createSessionKey();
        if (SessionManager.getTraceLevel() >= 10) {
            displayNetworkInformation("Remote Session Mediation", sessionSocket);
        }
        return sessSocketInfo;
    }
    
    private SocketConnectionInfo createServerSocket() throws IOException {
        // Is this an internal POD running in K8S?
        String bindHostAddress = System.getenv("CASENV_EPCS_EXTERNAL_HOST");
        if ( bindHostAddress != null) {
            return createK8SCASControllerServerSocket(bindHostAddress);
        }
        // Check if SAS/EPCS is running in a launcher pod
        String launcher = System.getenv("SAS_LAUNCHER_SAS_SERVICES_URL");
        if (launcher != null) {   // should have has a valid URL
            return createRemoteSessionMediationConnection();
        }
        bindHostAddress = System.getenv("SAS_EXTERNAL_BIND_ADDR");  // only set when running inside a container with multiple NICs
        if (bindHostAddress != null && !bindHostAddress.equals("0.0.0.0")) {
            return createMultiNICServerSocket(bindHostAddress);
        }
        return createDefaultServerSocket();
    }
    
    private void displayNetworkInformation(String title, ServerSocket serverSocket) throws IOException {
        logger.info(title + " Network Connection Information:");
        logger.info("  Socket host address : " + serverSocket.getInetAddress().getHostAddress());
        logger.info("  Inet   host address : " + InetAddress.getLocalHost().getHostAddress());
        logger.info("  Socket host name    : " + serverSocket.getInetAddress().getCanonicalHostName());
        logger.info("  Inet   host name    : " + InetAddress.getLocalHost().getCanonicalHostName());
        logger.info("  Local Port          : " + serverSocket.getLocalPort());
    }


    
    private void initializeSocketCommunication() throws IOException {
        
        logger.info("Waiting for SessionDriver to connect...");
        // Blocks until the driver connects; no accept timeout is set here, so a driver that never
        // starts keeps the start method waiting.
        peerSocket = sessionSocketInfo.getServerSocket().accept();
        if (sessionDriverWatcherThread != null) {
            // Once the driver has connected, its launch no longer needs watching.
            sessionDriverWatcherThread.terminate();
        }
        kryoContext = KryoContext.getOrCreateKryoContextPerSocket(peerSocket);
        // The handshake runs on this thread before the reader thread starts. Otherwise run would
        // read the driver's Handshake and reject it as an unauthorized protocol.
        handshakeWithSessionDriver();
        Thread activeSessionThread = new Thread(this);
        activeSessionThread.setName("LegacyEPCS");
        activeSessionThread.start();
        // Closed right after the single accept, which keeps any further connection from reaching
        // this port.
        sessionSocketInfo.getServerSocket().close();
        sessionSocketInfo.setServerSocket(null);
    }
    
    private void handshakeWithSessionDriver() {
        // The driver's first message must be a Handshake. It supplies the web UI address, the
        // application id and a message carrying settings.
        Handshake handshake = (Handshake) kryoContext.readInnerProtocolObject();
        setDriverWebUI(handshake.getDriverWebUI());
        setSparkApplicationID(handshake.getSparkApplicationID());
        String message = handshake.getMessage();
        // The message is parsed as semicolon-separated key:value pairs, and only SPARK_VERSION is
        // used. For example, "SPARK_VERSION:3.3.0;X:Y" sets the version to 3.3.0. A pair such as
        // "SPARK_VERSION:3:3" splits into three parts and is skipped.
        if (message != null && !message.isEmpty()) {
            String [] allParts = message.split(";");
            if (allParts.length > 0) {
                for (int i = 0; i < allParts.length; i++) {
                    String [] innerParts = allParts[i].split(":");
                    if (innerParts.length == 2 && innerParts[0].equalsIgnoreCase("SPARK_VERSION")) {
                        setSparkVersion(innerParts[1]);
                        logger.info("Spark version on the server-side: " + getSparkVersion());
                    }
                }
            }
        }
        // The same object is sent back with status 1 to accept the driver.
        handshake.setStatus(1);
        kryoContext.writeInnerProtocolObject(handshake);
        logger.info("Session handshake is complete.");     
    }
    
    /**
     * Waits on the object's own monitor, which the reader thread also locks to notify. If the
     * status is already non-zero the loop never waits, so a reply that arrived early is not
     * missed, and the loop also absorbs spurious wakeups. An interrupt is only logged, so the
     * caller may go on with status still 0.
     */
    private void waitForProtocolResponse(Protocol request) {
        synchronized(request) {
            try {
                while (request.getStatus() == 0) {
                    request.wait();
                }
            } catch (InterruptedException e) {
                logger.error("Exception occurred", e);
            }
            
        }
    }
    
    /**
     * Returns true only for metadata status 4. In that case the metadata is handed to the
     * partition manager and it is started.
     */
    private boolean waitForRowMetadata(RowMetadata rowMetadata, PartitionManager partitionManager) throws IOException {
        boolean isSuccess = false;
        waitForProtocolResponse(rowMetadata);
        if (rowMetadata.getStatus() == 4) {
            partitionManager.setRowMetadata(rowMetadata);
            partitionManager.start();
            isSuccess = true;
        }
        return isSuccess;
    }
    
    private void notifyRowMetadata(RowMetadata rowMetadata) {
        RowMetadata waitingRowMetadata;
        synchronized(_WAITING_ROW_METADATA) {
            // The cast holds because only RowMetadata objects are stored in this map. An id with
            // no waiting entry, whether unknown or already answered, is ignored.
            waitingRowMetadata = (RowMetadata)_WAITING_ROW_METADATA.remove(rowMetadata.getRequestId());
        }
        if (waitingRowMetadata != null) {
            // Fields are copied into the caller's placeholder because the caller waits on that
            // exact object, not on the deserialized copy.
            waitingRowMetadata.setStatus(rowMetadata.getStatus());
            waitingRowMetadata.setElapsedTime(rowMetadata.getElapsedTime());
            waitingRowMetadata.setMessage(rowMetadata.getMessage());
            waitingRowMetadata.setSchemaBytes(rowMetadata.getSchemaBytes());
            waitingRowMetadata.setPartitions(rowMetadata.getPartitions());
            synchronized(waitingRowMetadata) {
                waitingRowMetadata.notify();
            }
        }
    }
    
    private void notifyExecutionRequest(ExecutionResponse response ) {
        Protocol waitingExecution;
        synchronized(_WAITING_EXECUTION_REQUEST) {
            // Removed under the map lock so that each reply wakes its caller at most once, even if
            // the failure path runs at the same time.
            waitingExecution = _WAITING_EXECUTION_REQUEST.remove(response.getRequestId());
        }
        if (waitingExecution != null) {
            // The status is set before notify. The waiter checks it under the same monitor, so it
            // either sees the new value or is woken.
            waitingExecution.setStatus(response.getStatus());
            waitingExecution.setElapsedTime(response.getElapsedTime());
            waitingExecution.setMessage(response.getMessage());
            synchronized(waitingExecution) {
                waitingExecution.notify();
            }
        }
    }
    
    /**
     * Releases every waiting caller with status 2 and the given message, then clears both maps.
     * Any reply that arrives later finds no entry and is dropped.
     */
    private void notifyAllWaitingRequestsWithError(String message) {
        logger.info(message);
        synchronized(_WAITING_EXECUTION_REQUEST) {
            Collection<Protocol> collection = _WAITING_EXECUTION_REQUEST.values();
            Iterator<Protocol> it = collection.iterator();
            while (it.hasNext()) {
                Protocol waitingExecution = it.next();
                waitingExecution.setStatus(2);
                waitingExecution.setMessage(message);
                synchronized(waitingExecution) {
                    waitingExecution.notify();
                }
            }
            _WAITING_EXECUTION_REQUEST.clear();
        }
        synchronized(_WAITING_ROW_METADATA) {
            Collection<Protocol> collection = _WAITING_ROW_METADATA.values();
            Iterator<Protocol> it = collection.iterator();
            while (it.hasNext()) {
                // The cast holds because only RowMetadata objects are put into this map.
                RowMetadata waitingRowMetadata = (RowMetadata)it.next();
                waitingRowMetadata.setStatus(2);
                waitingRowMetadata.setMessage(message);
                synchronized(waitingRowMetadata) {
                    waitingRowMetadata.notify();
                }
            }
            _WAITING_ROW_METADATA.clear();
        }
        
    }
    
    /**
     * Events are only logged and never change any waiting request; unlisted event types are
     * ignored.
     */
    private void handleSparkEvent(SparkEvent event ) {
        switch(event.getEventType()) {
        case APPLICATIONSTARTED:
            logger.info("APPLICATION " + event.getName() + " STARTED.");
            break;
        case APPLICATIONENDED:
            logger.info("APPLICATION " + event.getName() + " ENDED.");
            break;
        case JOBSTARTED:
            logger.info("JOB " + event.getId() + " STARTED. Number of stages: " + event.getStages());
            break;
        case JOBENDED:
            logger.info("JOB " + event.getId() + " ENDED");
            break;
        case STAGESTARTED:
            logger.info("STAGE " + event.getId() + " STARTED. Number of tasks: " + event.getTasks());
            break;
        case STAGEENDED:
            logger.info("STAGE " + event.getId() + " ENDED.");
            break;
        case TASKSTARTED:
            logger.info("TASK " + event.getId() + " STARTED. Attempt: " + event.getAttemptId() + ". Assigned host: " + event.getHostName() + ". Executor: " + event.getExecutorId());
            break;
        case TASKENDED:
            logger.info("TASK " + event.getId() + " ENDED. Duration: " + event.getDuration() + " ms");
            break;
        default:
            break;
        }
    }
    
    /**
     * Called only when the reader thread stops. For YARN it waits for the application to end and
     * turns any failure into a RuntimeException. For Databricks it monitors the run and then
     * always deletes the notebook and closes the client. Livy cleanup is left to close.
     */
    private void finalizeLaunchers() throws IOException {
        setActive(false);
        if (launcher2Yarn != null) {
            try {
                logger.info("Finalizing YARN Launcher.");
                launcher2Yarn.waitForCompletion();
            } catch (Exception e) {
                logger.error("Exception occurred", e);
                throw new RuntimeException(e);
            } 
        } else if (dbrixClient != null) {
            try {
                logger.info("Finalizing Databricks notebook execution.");
                dbrixClient.monitorNotebookExecution(executionID);
            } catch (Exception e) {
                logger.error("Exception occurred while monitoring application execution: " + e.getMessage());
                logger.error("Exception occurred", e);
            } finally {
                dbrixClient.deleteNotebookApplication();
                dbrixClient.close();
            }
        }
    }
    
    /**
     * Handling asynchronous notification from the server-side program (SessionDriver)
     * 
     */
    @Override
    public void run() {
                
        Protocol protocol;
        try {
            try {
                // Loops until a read fails. Every exit path releases all waiting callers first, so
                // none stay blocked on a dead connection.
                while(true) {
                    try {
                        protocol = kryoContext.readInnerProtocolObject();
                    } catch(KryoException kryoex) { 
                        Throwable ex = kryoex.getCause();
                        // A socket or end-of-stream cause means the driver side closed the
                        // connection; that is treated as a normal end, not an error.
                        if (ex instanceof SocketException || ex instanceof EOFException) {  // did the other end closed the connection?
                            notifyAllWaitingRequestsWithError("Received end of connection request.");
                            break;   
                        }
                        // any other unexpected exceptions
                        logger.error("Unexpected Kryo exception occurred.", kryoex);
                        // For any other Kryo failure, the waiters receive the exception's message
                        // and its cause's message.
                        String msg = "Unexpected Kryo exception occurred. " + kryoex.getMessage();
                        if (ex != null) {
                            msg += " caused by " + ex.getMessage();
                            logger.error("Kryo exception caused by: ", ex);
                        }
                        notifyAllWaitingRequestsWithError(msg);
                        break;
                    } catch(Exception gex) {
                        logger.error("Exception occurred", gex);
                        notifyAllWaitingRequestsWithError("Unexpected exception occurred. " + gex.getMessage());
                        break;
                    }
                    // A null object is logged and skipped, and reading continues.
                    if (protocol == null) {  // ignore the null protocol since it may be a security violation
                        logger.error("Security violation. NULL protocol is not allowed."); 
                        continue;
                    } 
                    if (protocol instanceof SparkEvent) {
                    	handleSparkEvent((SparkEvent)protocol);
                        continue;
                    }  else if (protocol instanceof ExecutionResponse) {
                        ExecutionResponse response = (ExecutionResponse)protocol;
                        // Statuses 2 and 3 are treated as failures.
                        if (response.getStatus() == 2 || response.getStatus() == 3) {
                            logger.error(response.getMessage());
                            RowMetadata rowMetadata = new RowMetadata();				// The ExecutionRequest may be waiting in the partition manager for metadata
                            rowMetadata.setRequestId(response.getRequestId());
                            rowMetadata.setStatus(2);
                            rowMetadata.setMessage(response.getMessage());
                            notifyRowMetadata(rowMetadata);
                        }
                        // The request is notified after its metadata placeholder. A caller that
                        // stops waiting once the metadata fails then gets its request completed
                        // right after.
                        notifyExecutionRequest(response);
                        continue;	
                    } else if (protocol instanceof RowMetadata) {
                        RowMetadata rowMetadata = (RowMetadata)protocol;
                        // Metadata replies fill the placeholder registered under the same id; an
                        // unregistered id is dropped.
                        notifyRowMetadata(rowMetadata);
                        continue;
                    }
                    // If it reaches here then it must be a security violation.
                    logger.error("Security violation. Unauthorized protocol: " + protocol.getClass().getName());
                } // end while
            } catch(Exception e) {
                // Any exception thrown outside the inner read handler is rethrown on this thread,
                // after which the finally block still finalizes the launcher.
                logger.error("Exception occurred", e);
                throw new RuntimeException(e);
            }
 
        } finally {
            try {
                // Runs on every exit from the loop, normal or not, so the launched application is
                // always waited on or cleaned up.
                finalizeLaunchers();
            } catch (Exception e) {
                logger.error("Exception occurred", e);
                throw new RuntimeException(e);
            }
        }
    }

}
