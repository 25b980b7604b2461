/*
 * Holds the single process-wide Session and creates it on first request from a Properties set. A
 * caller-supplied path takes credentials as arguments. A property-only path pulls passwords and
 * tokens out of the properties, picks a session type from the connection keys present, and tags
 * the caller. Both paths reach getActualSession, which stamps the local host name and address into
 * the properties and dispatches on sessionType to a builder that starts the matching session and
 * times its startup. Creation and close are guarded by the class lock, and sessions read the trace
 * level held here.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.security.UserGroupInformation;

public class SessionManager {
  private static final ClientLogger logger = ClientLogger.getLogger( SessionManager.class );
  /**
   * volatile so that the unsynchronized first null test in getSession and in the close methods
   * sees a session published by another thread; writes happen under the class lock.
   */
  private static volatile Session theSession;
  /**
   * Levels of 10 and above make sessions log program source and add a level-11 Spark trace
   * property in getActualSession.
   */
  private static short traceLevel;

  //========================================
  // Some very common property keys
  //========================================
  public static final String LEGACY_SESSION = "legacy";
  /**
   * Values of the sessionType property. Lookups lowercase the property first, so these constants
   * must stay lowercase to match.
   */
  public static final String LIVY_SESSION = "livy";
  public static final String LIVY_SYNAPSE_SESSION = "livysynapse";
  public static final String LIVY_LEGACY_SESSION = "livylegacy";
  public static final String DATABRICKS_SESSION = "databricks";
  public static final String DATABRICKS_LEGACY_SESSION = "databrickslegacy";

  public static final String USERNAME = "user";
  public static final String PRINCIPAL = "principal";
  public static final String PRINCIPAL_SHORT_NAME = "principal_shortname";
  public static final String AUTHENTICATION_METHOD = "authMethod";
  public static final String PASSWORD = "password";
  public static final String PASSWORD_CIPHER = "passwordCipher";
  public static final String AUTH_TOKEN = "authToken";
  public static final String AUTH_TOKEN_CIPHER = "authTokenCipher";
  public static final String RESTURL = "resturl";
  public static final String JOB_MANAGEMENT_URL = "jobmanagementurl";
  public static final String WEBHDFSURL = "webhdfsurl";
  public static final String CLUSTERID = "clusterid";
  public static final String CUSTOM_JARS = "customJars";
  public static final String CUSTOM_JOB_PROPERTIES = "customJobProperties";
  public static final String SESSION_TYPE = "sessionType";
  public static final String SESSION_CALLER = "sessionCaller";
  public static final String HOSTNAME = "hostname";
  public static final String IP_ADDRESS = "ipaddress";

  public static final String TRACE = "trace";
  
  public static final String JDBC_CUSTOM_URI = "jdbcCustomURI";
  public static final String JDBC_PROPERTIES = "jdbcProperties";

  /**
   * Values of sessionCaller; LivySession compares them ignoring case when naming its remote
   * session.
   */
  public static final String SESSION_CALLER_DISPATCHER = "DISPATCHER";
  public static final String SESSION_CALLER_SASACCESS = "SASACCESS";

  static {
    // Self-start the EPCS mediation server when the Kubernetes external host and port
    // are set in the environment.
    if ( System.getenv("CASENV_EPCS_EXTERNAL_HOST") != null &&
        System.getenv("CASENV_EPCS_EXTERNAL_PORT") != null) {
      // Runs once at class load. A self-start failure is rethrown unchecked, so class
      // initialization fails and later uses of SessionManager get an error.
      logger.info("Found EPCS Kubernetes external host and port in environment.");
      try {
        SessionMediationLauncher.selfStart();
      }
      catch (Exception e) {
        logger.error("Exception occurred", e);
        throw new RuntimeException( e );
      }
    }
    else {
      logger.info("EPCS Kubernetes external host and port in environment not found.");
    }
  }

  private SessionManager() {
  }

  public static short getTraceLevel() {
    return traceLevel;
  }

  public static void setTraceLevel(final short level) {
    SessionManager.traceLevel = level;
  }

  /**
   * Reads under the class lock. The type checks below read theSession again outside the lock, so a
   * close between the two reads makes them return false.
   */
  public static boolean isSessionRunning() {
    synchronized (SessionManager.class) {
      return ( theSession != null );
    }
  }

  public static boolean isLegacySessionRunning() {
    return (isSessionRunning() && (theSession instanceof LegacySession));
  }

  public static boolean isLivySessionRunning() {
    return (isSessionRunning() && (theSession instanceof LivySession));
  }

  public static boolean isDatabricksSessionRunning() {
    return (isSessionRunning() && (theSession instanceof DatabricksSession));
  }


  public static Session getRunningSession() {
    synchronized (SessionManager.class) {
      return theSession;
    }
  }

  /**
   * Returns the running session, starting a SAS/Access session from the given
   * properties if none is running.
   */
  public static Session getSession(final Properties properties) throws IOException {
    // Double-checked: the lock is taken only while no session exists, and the second test stops
    // two racing callers from both starting one.
    if (theSession == null) {
      synchronized (SessionManager.class) {
        if (theSession == null) {
          // Mutates the caller's properties: credential entries and user are removed, and
          // sessionType, sessionCaller, host, IP and possibly trace keys are added.
          theSession = getSASAccessSession(properties);
        }
      }
    }
    return theSession;
  }

  /**
   * Returns the running session, starting one of the type named in the
   * properties if none is running.
   */
  public static Session getSession(final Properties properties, final String userName, final CipherInfo userPWDCipherInfo, final CipherInfo authTokenCipher) throws IOException {
    if (theSession == null) {
      synchronized (SessionManager.class) {
        // Unlike the property-only path, sessionType must already be in the properties, and
        // security properties are added for every session type.
        if (theSession == null) {
          handleSecurityProperties( properties);
          theSession = getActualSession(properties, userName, userPWDCipherInfo, authTokenCipher);
        }
      }
    }
    return theSession;
  }

  private static Session getSASAccessSession(final Properties properties) throws IOException {

    final CipherInfo pwdCipher;
    // A plain password takes precedence over a ready CipherInfo, and both keys are removed from
    // the map passed on to the session. With neither key present, a CipherInfo over null is used.
    if (properties.containsKey( PASSWORD )) {
      pwdCipher = new CipherInfo( (String)properties.remove( PASSWORD ) );
      properties.remove( PASSWORD_CIPHER );
    } else if (properties.containsKey( PASSWORD_CIPHER )) {
      pwdCipher = (CipherInfo)properties.remove( PASSWORD_CIPHER );
    } else {
      pwdCipher =new CipherInfo( null );
    }

    final CipherInfo authTokenCipher;
    // The token uses the same precedence and removal as the password.
    if (properties.containsKey( AUTH_TOKEN )) {
      authTokenCipher = new CipherInfo( (String)properties.remove( AUTH_TOKEN ) );
      properties.remove( AUTH_TOKEN_CIPHER );
    } else if (properties.containsKey( AUTH_TOKEN_CIPHER )) {
      authTokenCipher = (CipherInfo)properties.remove( AUTH_TOKEN_CIPHER );
    } else {
      authTokenCipher =new CipherInfo( null );
    }

    // SINCE WE'RE HERE DIRECTLY FROM SASACCESS, WE NEED TO DECIDE WHAT KIND OF SESSION
    //   TYPE IS GOING TO START UP.

    if (properties.containsKey( "clusterid" ) &&
        (properties.containsKey( "resturl" ) || properties.containsKey( "jobmanagementurl" ))) {
                                                        // clusterid plus either URL selects
                                                        // databrickslegacy, a URL alone selects livylegacy,
                                                        // and anything else selects legacy. For example,
                                                        // resturl alone gives livylegacy. Only the two
                                                        // non-Databricks branches add security properties.
                                                        properties.put( "sessionType", DATABRICKS_LEGACY_SESSION );
    } else if (properties.containsKey( "resturl" ) || properties.containsKey( "jobmanagementurl" )) {
      properties.put( "sessionType", LIVY_LEGACY_SESSION );
      handleSecurityProperties( properties);
    } else {
      properties.put( "sessionType", LEGACY_SESSION );
      handleSecurityProperties( properties);
    }

    // trace=true in any case forces level 11 and logs every property through elideKeyValuePair.
    // The String casts rely on the CipherInfo entries having been removed above.
    final String trace = properties.getProperty( TRACE, "false" ).toLowerCase();
    if (trace.equals( "true" )) {
      traceLevel = 11;
      for (Map.Entry<Object, Object> pair : properties.entrySet()) {
        final String name = (String)pair.getKey();
        final String value = (String)pair.getValue();
        logger.info( "SAS/Access property : " + name + "=" + UtilityFunctions
            .elideKeyValuePair(name, value));
      }
    }

    // user is taken out of the properties and passed as an argument. The caller is tagged
    // SASACCESS, which LivySession reflects in its remote session name.
    final String userName = (String)properties.remove( USERNAME );
    properties.put( SESSION_CALLER, SESSION_CALLER_SASACCESS );
    return getActualSession(properties, userName, pwdCipher, authTokenCipher);
  }

  /**
   * Factory method that creates the session of the type named in the properties.
   */
  private static Session getActualSession(final Properties properties, final String userName, final CipherInfo pwdCipher, final CipherInfo tokenCipher) throws IOException {
    // sessionType is required here, since a missing key makes toLowerCase throw. Unknown values
    // fall through to the legacy session.
    final String sessionType = properties.getProperty(SESSION_TYPE).toLowerCase();

    // Host and IP are always overwritten with the local host's values, which LivySession puts into
    // its session name.
    final String hostName = InetAddress.getLocalHost().getCanonicalHostName();
    final String hostIPAddress = InetAddress.getLocalHost().getHostAddress();
    properties.setProperty( HOSTNAME, hostName);
    properties.setProperty( IP_ADDRESS, hostIPAddress);

    // At trace level 10 or higher, the spark.-prefixed trace-level parameter is set to 11 in the
    // properties handed to the session.
    if (traceLevel >= 10) {
      properties.put( "spark." + InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), "11" );
    }

    switch(sessionType) {
      case DATABRICKS_LEGACY_SESSION:
        return getLegacySessionUsingDatabricksNotebook( properties, userName, tokenCipher );
      case DATABRICKS_SESSION:
        return getDatabricksSession( properties, userName, pwdCipher, tokenCipher );
      case LIVY_LEGACY_SESSION:
        return getLegacySessionUsingLivyDispatch( properties, userName, pwdCipher, tokenCipher );
      case LIVY_SESSION:
      case LIVY_SYNAPSE_SESSION:
        return getLivySession(properties, userName, pwdCipher, tokenCipher);
      case LEGACY_SESSION:
      default:
        return getLegacySession(properties, userName);
    }
  }

  /**
   * Unlike the other builders, this one also closes and rejects a session that started but reports
   * itself inactive.
   */
  private static Session getLegacySession(final Properties customProperties, final String userName) throws IOException {
    logger.info("Launching SAS Embedded Process legacy session.");

    long start = System.currentTimeMillis();
    Session session;
    try {
      LegacySession legacySession = new LegacySession( customProperties );
      legacySession.startSession( userName );
      session = legacySession;
      // Elapsed milliseconds divided by 1000 as a double; for example, 2350 ms logs 2.35 secs.
      double startupTime = ((double)System.currentTimeMillis() - start) / 1000;
      logger.info("Session start up time: " + startupTime + " secs.");
    } catch (Throwable e) {
      // Any Throwable, including Errors, is logged and wrapped in IOException after closeSession
      // runs on the registered shared session.
      logger.error("Exception occurred", e);
      closeSession();
      throw new IOException( e );
    }

    if (!session.isActive()) {
      String error = "SAS Embedded Process session is no longer active.";
      logger.error(error);
      session.close();
      throw new IOException(error);
    }
    return session;
  }

  /**
   * The whole start sequence is delegated to LivySession.startSession, including its own remote
   * cleanup when startup fails.
   */
  private static Session getLivySession(final Properties customProperties, final String userName,
                                        final CipherInfo pwdCipher, final CipherInfo tokenCipher) throws IOException {
    logger.info("Launching SAS Embedded Process on Livy interactive session.");

    long start = System.currentTimeMillis();
    try {
      LivySession livySession = new LivySession( customProperties );
      livySession.startSession( userName, pwdCipher, tokenCipher );
      Session session = livySession;
      double startupTime = ((double)System.currentTimeMillis() - start) / 1000;
      logger.info("Session start up time: " + startupTime + " secs.");
      return session;
    } catch (Throwable e) {
      logger.error("Exception occurred", e);
      closeSession();
      throw new IOException( e );
    }
  }

  @SuppressWarnings("unused")
  private static Session getLegacyLivyBatchSession(final Properties customProperties, final String userName,
                                               final CipherInfo pwdCipher, final CipherInfo tokenCipher) throws IOException {
    logger.info("Launching SAS Embedded Process legacy Livy batch application.");

    long start = System.currentTimeMillis();
    try {
      LegacySession legacySession = new LegacySession( customProperties );
      legacySession.startSessionDriverInLivyBatchApplication( customProperties, userName, pwdCipher, tokenCipher );
      Session session = legacySession;
      double startupTime = ((double)System.currentTimeMillis() - start) / 1000;
      logger.info("Session start up time: " + startupTime + " secs.");
      return session;
    } catch (Throwable e) {
      logger.error("Exception occurred", e);
      closeSession();
      throw new IOException( e );
    }
  }

  /**
   * Runs the legacy session driver inside a Livy interactive session instead of creating a
   * LivySession.
   */
  private static Session getLegacySessionUsingLivyDispatch(final Properties customProperties, final String userName,
                                                           final CipherInfo pwdCipher, final CipherInfo tokenCipher) throws IOException {
    logger.info("Launching SAS Embedded Process legacy session using Livy dispatch.");

    long start = System.currentTimeMillis();
    try {
      LegacySession legacySession = new LegacySession( customProperties );
      legacySession.startSessionDriverInLivyInteractive(customProperties, userName, pwdCipher, tokenCipher);
      Session session = legacySession;
      double startupTime = ((double)System.currentTimeMillis() - start) / 1000;
      logger.info("Session start up time: " + startupTime + " secs.");
      return session;
    } catch (Throwable e) {
      logger.error("Exception occurred", e);
      closeSession();
      throw new IOException( e );
    }
  }

  private static Session getDatabricksSession(final Properties customProperties, final String userName,
      final CipherInfo userPWDCipherInfo, final CipherInfo authTokenCipherInfo) throws IOException {
    logger.info( "Launching SAS Embedded Process Databricks execution context interactive session." );

    long start = System.currentTimeMillis();
    try {
      DatabricksSession databricksSession = new DatabricksSession( customProperties );
      databricksSession.startSession( userName, userPWDCipherInfo, authTokenCipherInfo );
      Session session = databricksSession;
      double startupTime = ((double)System.currentTimeMillis() - start) / 1000;
      logger.info("Session start up time: " + startupTime + " secs.");
      return session;
    } catch (Throwable e) {
      logger.error("Exception occurred", e);
      closeSession();
      throw new IOException( e );
    }
  }

  /**
   * Receives only the token cipher; the password cipher chosen by the caller is not passed on.
   */
  private static Session getLegacySessionUsingDatabricksNotebook(final Properties customProperties, final String userName,
                                                                 final CipherInfo cipherInfo) throws IOException {
    logger.info("Launching SAS Embedded Process legacy session on Databricks using notebook dispatch.");

    long start = System.currentTimeMillis();
    try {
      LegacySession legacySession = new LegacySession( customProperties );
      legacySession.startSessionDriverInDatabricksNotebook( customProperties, userName, cipherInfo );
      Session session = legacySession;
      double startupTime = ((double)System.currentTimeMillis() - start) / 1000;
      logger.info("Session start up time: " + startupTime + " secs.");
      return session;
    } catch (Throwable e) {
      logger.error("Exception occurred", e);
      closeSession();
      throw new IOException( e );
    }
  }

  /**
   * Acts only when Hadoop security is enabled, recording the current user's full name, short name
   * and authentication method. Otherwise nothing is added, and LivySession's principal short name
   * falls back to the user name.
   */
  private static void handleSecurityProperties(final Properties customProperties) throws IOException {
    if (UserGroupInformation.isSecurityEnabled()) {
      UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
      customProperties.put(SessionManager.PRINCIPAL, ugi.getUserName());
      customProperties.put(SessionManager.PRINCIPAL_SHORT_NAME, ugi.getShortUserName());
      customProperties.put(SessionManager.AUTHENTICATION_METHOD, ugi.getAuthenticationMethod().toString());
    }
  }

  /**
   * Drops the reference without closing it. LivySession calls this when it finds its client
   * already closed.
   */
  static void softCloseSession() {
    if (theSession != null) {
      synchronized (SessionManager.class) {
        if (theSession != null) {
          theSession = null;
        }
      }
    }
  }

  /**
   * Closes under the lock, then clears the reference. If close throws, theSession stays set and
   * the exception propagates.
   */
  public static void closeSession() throws IOException {
    if (theSession != null) {
      synchronized (SessionManager.class) {
        if (theSession != null) {
          theSession.close();
          theSession = null;
        }
      }
    }
  }

}
