/*
 * Drives a Spark job-management REST server over Apache HttpClient: it starts batch applications
 * and interactive sessions, submits code statements to sessions, polls their states and deletes
 * them. A caller obtains an instance from create, may call setCredentials and setTraceLevel, and
 * must then call initialize, which builds the Spark configuration into the LivyParameters held by
 * the instance and creates the HTTP client; close releases the client and the cipher info. Every
 * request passes through executeHttpRequest or executeHttpRequestWithRC, which send it either
 * directly with basic credentials or, when authMethod is kerberos, inside a fresh ticket-cache
 * login using SPNEGO. Non-2xx replies become IOExceptions, other replies are parsed as JSON
 * objects, and the wait methods re-poll once per second until the reported state leaves its
 * in-progress values.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LivyClient {
  private static final Logger logger = Logger.getLogger(LivyClient.class);
  /**
   * Name handed to LoginContext; the Configuration built in createKerberosSecurityConfiguration
   * ignores the name it is asked for, so any value would get the same login entry.
   */
  private static final String KRB5LOGIN = "Krb5Login";
  private static final String APPLICATION_JSON = "application/json";
  private static final String UTF_8_ENCODING = "UTF-8";

  /**
   * Base URL that every request path such as "/sessions/7" is appended to by plain string
   * concatenation, with no separator added; create takes it from "resturl", falling back to
   * "jobmanagementurl".
   */
  private String jobManagementURL;

  /**
   * Used as the proxy user in request bodies, as the X-Requested-By header on POST and DELETE, and
   * as the basic-auth user name; initialize reads it, so it must be set before that call.
   */
  private String userName;
  /**
   * Decrypted only once, while the non-Kerberos client is built; close destroys it and clears the
   * reference.
   */
  private CipherInfo cipherInfo;

  /**
   * Null until initialize and again after close; isClosed tests exactly this field.
   */
  private CloseableHttpClient httpClient;
  /**
   * A single HttpClient context reused by every request, so per-context state such as cached
   * authentication carries over from one request to the next.
   */
  private HttpContext httpClientContext;

  /**
   * Source of the URL, authMethod, principal and customJars settings, and of Spark overrides
   * applied last by addCustomPropertiesToConfiguration.
   */
  private Properties customProperties;
  /**
   * Created fresh by initialize; every request body is built from it.
   */
  private LivyParameters parameters;
  /**
   * At 10 or above, enables logging of headers, JSON replies, request data and Spark properties,
   * plus Kerberos and SPNEGO debug output.
   */
  private short traceLevel;

  /**
   * Set only by initialize, when authMethod equals "kerberos" ignoring case; it selects the doAs
   * path for every request and SPNEGO in createHttpClient.
   */
  private boolean isKerberos;
  /**
   * Holds the single KerberosPrincipal added by initialize; each login builds its Subject from
   * this set.
   */
  private Set<Principal> subjectPrincipals;
  private Configuration kerberosConfiguration;

  /**
   * Instances come only from create, which reads the server URL.
   */
  private LivyClient() {
  }

  /**
   * Builds the error text used by validateHttpResponse, shaped " HTTP: <code> <reason> [<body>]"
   * with the body lines joined without separators; for example a 404 "Not Found" reply with body
   * "x" gives " HTTP: 404 Not Found [x]". The body is decoded with the platform default charset
   * because InputStreamReader gets none.
   */
  private String getHttpResponseAsString(CloseableHttpResponse response) throws IOException {
    StringBuilder buffer = new StringBuilder();

    buffer.append(" HTTP: ").append(response.getStatusLine().getStatusCode()).append(" ").append(response.getStatusLine().getReasonPhrase()).append(" [");

    Reader reader = new InputStreamReader(response.getEntity().getContent());
    BufferedReader bufferedReader = new BufferedReader(reader);

    String responseBody;

    while ((responseBody = bufferedReader.readLine()) != null) {
      buffer.append(responseBody);
    }

    buffer.append("]");

    // Headers are logged only after the body has been read, and only when tracing at level 10 or
    // more.
    if (traceLevel >= 10) {
      Header[] headers = response.getAllHeaders();
      
      for (int i = 0; i < headers.length; i++) {
        logger.info("RESPONSE Header: " + headers[i].getName() + "=" + UtilityFunctions.elideString(headers[i].getValue()));
      }
    }

    // Closing the reader closes the entity's content stream as well.
    bufferedReader.close();

    return buffer.toString();
  }

  /**
   * Reads the whole body, joins its lines and parses the result as one JSON object; a body that is
   * not a JSON object makes the JSONObject constructor throw JSONException.
   */
  private static JSONObject getHttpResponseAsJSON(CloseableHttpResponse response) throws IOException, JSONException {
    StringBuilder buffer = new StringBuilder();
    Reader reader = new InputStreamReader(response.getEntity().getContent());
    BufferedReader bufferedReader = new BufferedReader(reader);

    String responseBody;

    while ((responseBody = bufferedReader.readLine()) != null) {
      buffer.append(responseBody);
    }

    bufferedReader.close();
    return new JSONObject(buffer.toString());
  }

  /**
   * Both public request paths rely on this: on success the parsed body is returned, on failure the
   * status line and body travel inside the IOException message. For example 200 and 201 pass,
   * while 300, 404 and 500 throw.
   */
  private JSONObject validateHttpResponse(CloseableHttpResponse response) throws JSONException, IOException {
    /*
     * Any status outside the 2xx range is reported as an IOException carrying the response text.
     */
    if (response.getStatusLine().getStatusCode() < HttpStatus.SC_OK || response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
      String error = getHttpResponseAsString(response);
      response.close();
      throw new IOException(error);
    } else {
      JSONObject jObject = getHttpResponseAsJSON(response);

      // Empty objects are not logged; others are printed with an indent of 2 when tracing.
      if (traceLevel >= 10) {
        if (jObject.length() > 0) {
          logger.info(UtilityFunctions.elideString(jObject.toString(2)));
        }
      }

      return jObject;
    }
  }

  /**
   * Logs every header name with its value passed through UtilityFunctions.elideString.
   */
  private static void printHttpHeaders(CloseableHttpResponse response) {
    Header[] headers = response.getAllHeaders();
    
    for (int i = 0; i < headers.length; i++) {
      Header header = headers[i];
      logger.info("Header: " + header.getName() + "=" + UtilityFunctions.elideString(header.getValue()));
    }
  }


  /**
   * HttpClient answers an authentication challenge only when the provider supplies credentials for
   * the scope, so this entry with null principal and password lets the SPNEGO scheme proceed; the
   * identity then comes from the Subject that executeHttpRequestDoAs runs the request under.
   */
  private static void setKerberosCredentialProvider(CredentialsProvider credentialsProvider) {
    credentialsProvider.setCredentials(AuthScope.ANY, new Credentials() {
      @Override
      public Principal getUserPrincipal() {
        return null;
      }

      @Override
      public String getPassword() {
        return null;
      }
    });
  }

  private Configuration createKerberosSecurityConfiguration(String principal) {
    /*
     * Log in with the given principal from the existing ticket cache, without a keytab and without prompting.
     */
    HashMap<String, Object> kerberosOptions = new HashMap<>();
    // The options map is captured by the anonymous Configuration below, so every login made
    // through it uses these values, including "debug" when tracing was on at creation time.
    kerberosOptions.put("principal", principal);
    kerberosOptions.put("useTicketCache", "true");
    kerberosOptions.put("useKeyTab", "false");
    // refreshKrb5Config makes each login re-read the Kerberos configuration, and isInitiator lets
    // the login obtain credentials for starting a security context as a client.
    kerberosOptions.put("refreshKrb5Config", "true");
    kerberosOptions.put("doNotPrompt", "true");
    kerberosOptions.put("isInitiator", "true");

    if (traceLevel >= 10) {
      kerberosOptions.put("debug", "true");
    }

    // Returns one REQUIRED Krb5LoginModule entry for whatever application name is asked, so the
    // login succeeds only if that module succeeds.
    return new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry(Krb5LoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, kerberosOptions)};
      }
    };
  }

  private LoginContext createKerberosLoggedInContext() throws IOException {
    /*
     * This method is not thread-safe; it assumes that the caller is synchronized (as executeHttpRequestDoAs is).
     */
    Subject subject = new Subject(false, subjectPrincipals, new HashSet(), new HashSet());
    
    try {
      // No CallbackHandler is given; with doNotPrompt set the module must find a usable ticket in
      // the cache or fail.
      LoginContext loginContext = new LoginContext(KRB5LOGIN, subject, null, kerberosConfiguration);
      loginContext.login();
      return loginContext;
    } catch (LoginException lex) {
      // The failure is logged with the principals that were tried, then rethrown as IOException so
      // callers see one exception type; the cast to KerberosPrincipal holds because initialize
      // adds only KerberosPrincipal objects.
      if (subjectPrincipals != null) {
        int size = subjectPrincipals.size();
        logger.error("Failed to login. Number of principals in set: [" + size + "]");
        
        if (size > 0) {
          Principal[] values = subjectPrincipals.toArray(new Principal[size]);
          
          for (int i = 0; i < values.length; i++) {
            logger.error("Princpal name: " + values[i].getName() + " Realm: " + ((KerberosPrincipal)values[i]).getRealm());
          }
        }
      } else {
        logger.error("No principal found in subject principal set.");
      }
      
      logger.error("Exception occurred during Kerberos login", lex);
      throw new IOException(lex);
    }
  }

  /**
   * Maps a language name, compared in lower case, to a session or statement kind: "python" to
   * "pyspark", "R" to "sparkr", "SQL" to "sql", and anything else, including "SCALA", to "spark".
   * A null language throws NullPointerException.
   */
  private static String getLanguageAsSessionKind(String language) {
    language = language.toLowerCase();

    switch (language) {
      case "python":
        language = "pyspark";
        break;
      case "r":
        language = "sparkr";
        break;
      case "sql":
        language = "sql";
        break;
      default:
        language = "spark";
        break;
    }

    return language;
  }

  /**
   * Concatenates the entries of the "traceback" array with no separator between them; an output
   * without that key yields a fixed message instead.
   */
  private static String getJSONTraceBack(JSONObject output) throws JSONException {
    StringBuilder buffer = new StringBuilder();

    if (output.has("traceback")) {
      JSONArray array = output.getJSONArray("traceback");

      for (int i = 0; i < array.length(); i++) {
        String trace = array.getString(i);
        buffer.append(trace);
      }
    } else {
      buffer.append("No trace back found.");
    }

    return buffer.toString();
  }

  /**
   * Logs each property as "[key]=[value]" with the value passed through
   * UtilityFunctions.elideString.
   */
  private static void dumpProperties(Map<String, String> properties) {
    for (Map.Entry<String, String> pair : properties.entrySet()) {
      String key = pair.getKey();
      String value = pair.getValue();
      logger.info("[" + key + "]=[" + UtilityFunctions.elideString(value) + "]");
    }
  }

  /**
   * Joins path elements with ':' and skips null or empty values; the separator is written only
   * when the buffer already holds something. For example an empty buffer given "a" then "b" ends
   * as "a:b", and a later null leaves it unchanged.
   */
  private static void appendPathToStringBuilder(StringBuilder buffer, String value) {
    if (value != null && value.length() > 0) {
      if (buffer.length() > 0) {
        buffer.append(":");
      }
      
      buffer.append(value);
    }
  }

  /**
   * Splits on colons, semicolons, commas and spaces and appends each non-empty piece; for example
   * "a.jar, b.jar;c" appends "a.jar", "b.jar" and "c", because the empty piece between ',' and ' '
   * is skipped.
   */
  private static void appendMultiplePathsToStringBuilder(StringBuilder buffer, String value) {
    if (value != null && value.length() > 0) {
      String elementsArray[] = value.split("[:;, ]");
      
      for (int i = 0; i < elementsArray.length; i++) {
        if (elementsArray[i].length() > 0) {
          appendPathToStringBuilder(buffer, elementsArray[i]);
        }
      }
    }
  }

  /**
   * Reads the embedded-process settings from the Hadoop configuration and writes them into the
   * caller's builders and into Spark properties; the builders are mutated in place, and
   * populateSparkConfiguration later merges them with the spark-defaults values.
   */
  private static void setSASEPSpecificProperties(org.apache.hadoop.conf.Configuration sasepConfig, LivyParameters parameters, StringBuilder jvmCommonOptions,
          StringBuilder driverExtraClassPath, StringBuilder driverExtraLibraryPath, StringBuilder executorExtraClassPath, StringBuilder executorExtraLibraryPath) {
    StringBuilder tkPathBuffer = new StringBuilder();
    // ldPreload and sasepHome default to null when unset, and those values are passed on to
    // setSparkProperty as they are.
    String ldPreload = sasepConfig.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), null);
    String sasepHome = sasepConfig.get(InputParms.SAS_EP_HOME.getConfigParm(), null);

    String playpenPath = sasepConfig.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
    String javaPlaypenPath = sasepConfig.get(InputParms.SAS_EP_JAVA_PLAYPEN.getConfigParm(), "");
    String tkPath = sasepConfig.get(InputParms.SAS_EP_TKPATH.getConfigParm(), "");
    long maxMemory = sasepConfig.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), 0);
    boolean isDebug = sasepConfig.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm(), false);

    // Debug options are emitted only when debug is on and the debuggable task count, defaulting to
    // 1, is positive.
    if (isDebug) {
      int debuggableTasks = sasepConfig.getInt(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm(), 1);

      if (debuggableTasks > 0) {
        String cprPath = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), "");
        String display = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), null);
        String cprHome = sasepConfig.get(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), null);

        jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG.getConfigParm()).append("=").append("true");
        jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG_DEBUGGABLE_TASKS.getConfigParm()).append("=").append(debuggableTasks);
        jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm()).append("=").append(cprPath);
        jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm()).append("=").append(display);
        jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm()).append("=").append(cprHome);
      }
    }

    // Each value falls back to a default when absent: the session encoding to the string "20", and
    // the locale language and country to those of the JVM default locale.
    jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm()).append("=").append(sasepConfig.get(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), Integer.toString(20)));
    jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm()).append("=").append(sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale.getDefault().getLanguage()));
    jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm()).append("=").append(sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale.getDefault().getCountry()));

    // The playpen path is placed before the configured TK path, so a playpen "/p" and TK path "/t"
    // give "/p:/t"; with both empty the result is "" and the option is written with an empty
    // value.
    appendPathToStringBuilder(tkPathBuffer, playpenPath);
    appendPathToStringBuilder(tkPathBuffer, tkPath);
    tkPath = tkPathBuffer.toString();

    jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_TKPATH.getConfigParm()).append("=").append(tkPath);

    // A maximum memory of zero, the default, means no option is written.
    if (maxMemory != 0) {
      jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_MAX_MEMORY.getConfigParm()).append("=").append(maxMemory);
    }

    // The conf folder goes onto both class paths and the combined TK path onto both library paths,
    // ahead of any entries appended later.
    String sasepConfigFolder = sasepHome + "/conf";
    appendPathToStringBuilder(driverExtraClassPath, sasepConfigFolder);
    appendPathToStringBuilder(driverExtraLibraryPath, tkPath);

    appendPathToStringBuilder(executorExtraClassPath, sasepConfigFolder);
    appendPathToStringBuilder(executorExtraLibraryPath, tkPath);

    /*
     * A Java playpen may hold a list of paths for the CLASSPATH. This list can be separated with commas,
     * colons, semi-colons or spaces, so it is split and each path is appended individually.
     */
    if (javaPlaypenPath != null && javaPlaypenPath.length() > 0) {
      appendMultiplePathsToStringBuilder(driverExtraClassPath, javaPlaypenPath);
      appendMultiplePathsToStringBuilder(executorExtraClassPath, javaPlaypenPath);
    } else {
      // Without a Java playpen, the single jar is listed before the jars folder wildcard on both
      // the driver and the executor class paths.
      String sasepJarFile = sasepHome + "/jars/" + "sasep.jar";
      appendPathToStringBuilder(driverExtraClassPath, sasepJarFile);
      appendPathToStringBuilder(executorExtraClassPath, sasepJarFile);

      String sasepJarFolder = sasepHome + "/jars/*";
      appendPathToStringBuilder(driverExtraClassPath, sasepJarFolder);
      appendPathToStringBuilder(executorExtraClassPath, sasepJarFolder);
    }

    // The same four environment values are given to executors and to the YARN application master.
    parameters.setSparkProperty("spark.executorEnv.LD_PRELOAD", ldPreload);
    parameters.setSparkProperty("spark.executorEnv.TKPATH", tkPath);
    parameters.setSparkProperty("spark.executorEnv.LD_LIBRARY_PATH", tkPath);
    parameters.setSparkProperty("spark.executorEnv.SAS_EP_HOME", sasepHome);

    parameters.setSparkProperty("spark.yarn.appMasterEnv.LD_PRELOAD", ldPreload);
    parameters.setSparkProperty("spark.yarn.appMasterEnv.TKPATH", tkPath);
    parameters.setSparkProperty("spark.yarn.appMasterEnv.LD_LIBRARY_PATH", tkPath);
    parameters.setSparkProperty("spark.yarn.appMasterEnv.SAS_EP_HOME", sasepHome);
  }

  /**
   * Runs last in populateSparkConfiguration, so these values override both spark-defaults.conf and
   * the computed settings. Keys and values must both be non-empty. Five exact Spark keys and the
   * continuous session timeout key go to typed setters, where a non-numeric value makes
   * Integer.parseInt throw NumberFormatException out of initialize. Every other key, including
   * connection keys such as "resturl" or "authMethod", is stored as a trimmed Spark property.
   */
  private void addCustomPropertiesToConfiguration() {
    if (customProperties != null && customProperties.size() > 0) {
      for (Map.Entry<Object, Object> pair : customProperties.entrySet()) {
        String name = (String)pair.getKey();
        String value = (String)pair.getValue();

        if (name.length() > 0 && value.length() > 0) {
          // Keys are compared untrimmed and case-sensitively, so " spark.executor.cores" falls
          // through to the generic branch.
          if (name.equals("spark.executor.cores")) {
            parameters.setExecutorCores(Integer.parseInt(value));
          } else if (name.equals("spark.executor.instances")) {
            parameters.setNumExecutors(Integer.parseInt(value));
          } else if (name.equals("spark.executor.memory")) {
            parameters.setExecutorMemory(value);
          } else if (name.equals("spark.driver.memory")) {
            parameters.setDriverMemory(value);
          } else if (name.equals("spark.driver.cores")) {
            parameters.setDriverCores(Integer.parseInt(value));
          } else if (name.equals(InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm())) {
            parameters.setSessionTimeout(Integer.parseInt(value));
          } else {
            parameters.setSparkProperty(name.trim(), value.trim());
          }
        }
      }
    }
  }

  /**
   * Parses spark-defaults.conf found on the class path in a loose properties format: the key runs
   * up to the first '=', space, tab or form feed, and the value starts after the whole run of such
   * characters. For example "spark.foo  = bar" yields key "spark.foo" and value "bar", and a line
   * holding only "key" yields an empty value. A missing file returns quietly and read errors are
   * logged rather than thrown.
   */
  private void loadSparkDefaultsFromClasspath() {
    URL url = UtilityFunctions.loadConfigurationFileFromClasspath("spark-defaults.conf");

    if (url == null) {
      return;
    }

    String filePath;

    // File(URI) throws IllegalArgumentException for a URL that is not a plain file URI, such as
    // one inside a jar; the raw URL path is then used, and if that cannot be opened the resulting
    // IOException is only logged.
    try {
      filePath = new File(url.toURI()).getPath();
    } catch (URISyntaxException | IllegalArgumentException e) {
      filePath = url.getPath();
    }

    File propFile = new File(filePath);
    BufferedReader reader = null;

    logger.info("Loading spark configuration properties from " + filePath);

    try {
      reader = new BufferedReader(new FileReader(propFile));
      String line;

      while ((line = reader.readLine()) != null) {
        line = line.trim();

        if (line.length() == 0) {
          continue;
        }

        char[] chars = line.toCharArray();

        // Only lines whose first character after trimming is '#' count as comments.
        if (chars[0] == '#') {
          continue;
        }

        int eol = line.length();
        int keyLen = 0;
        int valueStart = eol;

        // On a separator, valueStart points just past it; with no separator it stays at the line
        // end, so the value becomes empty.
        for (; keyLen < eol; keyLen++) {
          char c = chars[keyLen];

          if ((c == '=') || (c == ' ') || (c == '\t') || (c == '\f')) {
            valueStart = keyLen + 1;
            break;
          }
        }

        // Skips any further separators, so "k = v" gives value "v" instead of "= v".
        for (; valueStart < eol; valueStart++) {
          char c = chars[valueStart];

          if (!(c == '=') && !(c == ' ') && !(c == '\t') && !(c == '\f')) {
            break;
          }
        }

        String key = line.substring(0, keyLen);
        String value = line.substring(valueStart);

        parameters.setSparkProperty(key.trim(), value.trim());
      }
    } catch (IOException e) {
      logger.error("Exception Occurred", e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          logger.error("Exception Occurred", e);
        }
      }
    }
  }

  /**
   * Order matters here: defaults load first, so their extraJavaOptions and path values end up
   * after the computed ones; fixed settings come next; custom properties are applied last and can
   * override anything. The YARN application master options reuse the driver library path.
   */
  private void populateSparkConfiguration() throws IOException {
    loadSparkDefaultsFromClasspath();

    StringBuilder jvmCommonOptions = new StringBuilder();
    StringBuilder driverExtraJVMOptions = new StringBuilder();
    StringBuilder executorExtraJVMOptions = new StringBuilder();
    StringBuilder yarnExtraJVMOptions = new StringBuilder();
    StringBuilder driverExtraClassPath = new StringBuilder();
    StringBuilder driverExtraLibraryPath = new StringBuilder();
    StringBuilder executorExtraClassPath = new StringBuilder();
    StringBuilder executorExtraLibraryPath = new StringBuilder();
    // When this returns null, no embedded-process settings are added and each java.library.path
    // option is written with an empty value.
    org.apache.hadoop.conf.Configuration sasepConfig = SparkUtils.loadSASEPSite(null);

    if (sasepConfig != null) {
      setSASEPSpecificProperties(sasepConfig, parameters, jvmCommonOptions, driverExtraClassPath, driverExtraLibraryPath, executorExtraClassPath, executorExtraLibraryPath);
    }

    // For example, common options " -Dx=1" and a driver library path "/p:/t" give " -Dx=1
    // -Djava.library.path=/p:/t", to which any spark.driver.extraJavaOptions from the defaults
    // file is appended after a space.
    driverExtraJVMOptions.append(jvmCommonOptions);
    driverExtraJVMOptions.append(" -Djava.library.path=").append(driverExtraLibraryPath);

    yarnExtraJVMOptions.append(jvmCommonOptions);
    yarnExtraJVMOptions.append(" -Djava.library.path=").append(driverExtraLibraryPath);

    executorExtraJVMOptions.append(jvmCommonOptions);
    executorExtraJVMOptions.append(" -Djava.library.path=").append(executorExtraLibraryPath);

    String sparkConfDriverExtraJavaOptions = parameters.getSparkProperty("spark.driver.extraJavaOptions");

    if (sparkConfDriverExtraJavaOptions != null) {
      driverExtraJVMOptions.append(" ").append(sparkConfDriverExtraJavaOptions);
    }

    parameters.setSparkProperty("spark.driver.extraJavaOptions", driverExtraJVMOptions.toString());

    String sparkConfExecutorExtraJavaOptions = parameters.getSparkProperty("spark.executor.extraJavaOptions");

    if (sparkConfExecutorExtraJavaOptions != null) {
      executorExtraJVMOptions.append(" ").append(sparkConfExecutorExtraJavaOptions);
    }

    parameters.setSparkProperty("spark.executor.extraJavaOptions", executorExtraJVMOptions.toString());

    String sparkConfYarnExtraJavaOptions = parameters.getSparkProperty("spark.yarn.am.extraJavaOptions");

    if (sparkConfYarnExtraJavaOptions != null) {
      yarnExtraJVMOptions.append(" ").append(sparkConfYarnExtraJavaOptions);
    }

    parameters.setSparkProperty("spark.yarn.am.extraJavaOptions", yarnExtraJVMOptions.toString());

    String sparkConfDriverExtraLibPath = parameters.getSparkProperty("spark.driver.extraLibraryPath");

    // Values from the defaults file are appended after the computed entries, so the computed
    // directories come first in each path.
    appendPathToStringBuilder(driverExtraLibraryPath, sparkConfDriverExtraLibPath);
    parameters.setSparkProperty("spark.driver.extraLibraryPath", driverExtraLibraryPath.toString());

    String sparkConfDriverExtraClassPath = parameters.getSparkProperty("spark.driver.extraClassPath");

    appendPathToStringBuilder(driverExtraClassPath, sparkConfDriverExtraClassPath);
    parameters.setSparkProperty("spark.driver.extraClassPath", driverExtraClassPath.toString());

    String sparkConfExecutorExtraClassPath = parameters.getSparkProperty("spark.executor.extraClassPath");

    appendPathToStringBuilder(executorExtraClassPath, sparkConfExecutorExtraClassPath);
    parameters.setSparkProperty("spark.executor.extraClassPath", executorExtraClassPath.toString());

    String sparkConfExecutorExtraLibPath = parameters.getSparkProperty("spark.executor.extraLibraryPath");

    appendPathToStringBuilder(executorExtraLibraryPath, sparkConfExecutorExtraLibPath);
    parameters.setSparkProperty("spark.executor.extraLibraryPath", executorExtraLibraryPath.toString());

    // These fixed values overwrite anything from the defaults file, but custom properties applied
    // next can still change them.
    parameters.setSparkProperty("spark.speculation", "false");
    parameters.setSparkProperty("spark.yarn.max.executor.failures", "1");
    parameters.setSparkProperty("spark.yarn.maxAppAttempts", "1");

    addCustomPropertiesToConfiguration();
  }

  /**
   * Copies the parameters into the REST request body; "name" is always written, while the other
   * fields are written only when non-null, non-empty or positive, so a zero core count leaves the
   * choice to the server. Only interactive sessions (isBatch false) carry the 60-second heartbeat
   * timeout.
   */
  private void createJsonRequestFromParameters(JSONObject data, boolean isBatch) throws JSONException {
    data.put("name", parameters.getName());

    if (parameters.getApplicationFile() != null) {
      data.put("file", parameters.getApplicationFile());
    }

    if (parameters.getApplicationClassName() != null) {
      data.put("className", parameters.getApplicationClassName());
    }

    if (parameters.getApplicationArguments().size() > 0) {
      data.put("args", parameters.getApplicationArguments());
    }

    if (parameters.getSparkProperties().size() > 0) {
      data.put("conf", parameters.getSparkProperties());
    }

    if (parameters.getJars().size() > 0) {
      data.put("jars", parameters.getJars());
    }

    if (parameters.getFiles().size() > 0) {
      data.put("files", parameters.getFiles());
    }

    if (parameters.getArchives().size() > 0) {
      data.put("archives", parameters.getArchives());
    }

    if (parameters.getDriverCores() > 0) {
      data.put("driverCores", parameters.getDriverCores());
    }

    if (parameters.getExecutorCores() > 0) {
      data.put("executorCores", parameters.getExecutorCores());
    }

    if (parameters.getNumExecutors() > 0) {
      data.put("numExecutors", parameters.getNumExecutors());
    }

    if (parameters.getDriverMemory() != null) {
      data.put("driverMemory", parameters.getDriverMemory());
    }

    if (parameters.getExecutorMemory() != null) {
      data.put("executorMemory", parameters.getExecutorMemory());
    }

    if (parameters.getProxyUser() != null) {
      data.put("proxyUser", parameters.getProxyUser());
    }

    if (!isBatch) {
      data.put("heartbeatTimeoutInSecond", 60);
    }
  }

  /**
   * Executes with the shared context and validates the reply; the finally block closes the
   * response whether validation succeeds or throws.
   */
  private JSONObject effectivelyExecuteHttpRequest(HttpUriRequest request) throws IOException, JSONException {
    CloseableHttpResponse response = null;
    JSONObject jsonResponse;

    try {
      response = httpClient.execute(request, httpClientContext);
      jsonResponse = validateHttpResponse(response);
    } finally {
      if (response != null) {
        response.close();
      }
    }

    return jsonResponse;
  }

  /**
   * Returns the HTTP status code, but the body is still parsed by validateHttpResponse, so a
   * success reply whose body is not a JSON object throws JSONException.
   */
  private int effectivelyExecuteHttpRequestWithRC(HttpUriRequest request) throws IOException, JSONException {
    CloseableHttpResponse response = null;

    try {
      response = httpClient.execute(request, httpClientContext);
      validateHttpResponse(response);
      return response.getStatusLine().getStatusCode();
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Synchronized so Kerberos requests on one client run one at a time, each inside its own fresh
   * login, which createKerberosLoggedInContext requires; the same monitor guards getSessionState,
   * isClosed and close. PrivilegedAction.run cannot throw checked exceptions, so IOException and
   * JSONException from the request reach the caller wrapped in RuntimeException.
   */
  private synchronized Object executeHttpRequestDoAs(HttpUriRequest request, boolean isReturnRC) throws IOException {
    LoginContext loginContext = null;
    Object returnObj;

    try {
      loginContext = createKerberosLoggedInContext();

      if (isReturnRC) {
        returnObj = Subject.doAs(loginContext.getSubject(), new PrivilegedAction<Integer>() {
          @Override
          public Integer run() {
            try {
              return effectivelyExecuteHttpRequestWithRC(request);
            } catch (Exception e) {
              logger.error("Exception occurred", e);
              throw new RuntimeException(e);
            }
          }
        }
        );
      } else {
        returnObj = Subject.doAs(loginContext.getSubject(), new PrivilegedAction<JSONObject>() {
          @Override
          public JSONObject run() {
            try {
              return effectivelyExecuteHttpRequest(request);
            } catch (Exception e) {
              logger.error("Exception occurred", e);
              throw new RuntimeException(e);
            }
          }
        }
        );
      }
    } finally {
      // A logout failure is only logged, so the request's result or exception is what reaches the
      // caller.
      if (loginContext != null) {
        try {
          loginContext.logout();
        } catch (LoginException lex) {
          logger.error("Exception occurred during Kerberos logout", lex);
        }
      }
    }

    return returnObj;
  }

  /**
   * The cast is safe because the false flag makes executeHttpRequestDoAs return the JSONObject
   * branch.
   */
  private JSONObject executeHttpRequest(HttpUriRequest request) throws IOException, JSONException {
    if (isKerberos) {
      return (JSONObject)executeHttpRequestDoAs(request, false);
    } else {
      return effectivelyExecuteHttpRequest(request);
    }
  }

  private int executeHttpRequestWithRC(HttpUriRequest request) throws IOException, JSONException {
    if (isKerberos) {
      // The true flag selects the branch returning the status code as an Integer, which unboxes
      // here.
      return (Integer)executeHttpRequestDoAs(request, true);
    } else {
      return effectivelyExecuteHttpRequestWithRC(request);
    }
  }

  /**
   * GET requests carry no X-Requested-By header, unlike the POST and DELETE builders below.
   */
  private HttpGet createHttpGetRequest(String url) {
    HttpGet request = new HttpGet(jobManagementURL + url);
    request.setHeader("Accept", APPLICATION_JSON);
    request.setHeader("Content-Type", APPLICATION_JSON);
    request.setHeader("Content-Encoding", UTF_8_ENCODING);
    return request;
  }

  /**
   * The body is the compact JSON text encoded as UTF-8; the StringEntity constructor throws
   * UnsupportedEncodingException only for an unknown charset name.
   */
  private HttpPost createHttpPostRequest(JSONObject data, String url) throws UnsupportedEncodingException {
    StringEntity stringEntity = new StringEntity(data.toString(), UTF_8_ENCODING);
    stringEntity.setContentEncoding(UTF_8_ENCODING);
    stringEntity.setContentType(APPLICATION_JSON);

    HttpPost request = new HttpPost(jobManagementURL + url);
    request.setHeader("Accept", APPLICATION_JSON);
    request.setHeader("Content-Type", APPLICATION_JSON);
    request.setHeader("Content-Encoding", UTF_8_ENCODING);
    request.setEntity(stringEntity);

    // The header is added only when a user name was set through setCredentials.
    if (userName != null) {
      request.setHeader("X-Requested-By", userName);
    }

    return request;
  }

  private HttpDelete createHttpDeleteRequest(String url) {
    HttpDelete request = new HttpDelete(jobManagementURL + url);
    request.setHeader("Accept", APPLICATION_JSON);
    request.setHeader("Content-Type", APPLICATION_JSON);
    request.setHeader("Content-Encoding", UTF_8_ENCODING);

    if (userName != null) {
      request.setHeader("X-Requested-By", userName);
    }

    return request;
  }

  /**
   * Polls once per second while the batch reports "starting"; any other state returns at once.
   * After more than 300000 ms (five minutes) it returns a synthetic object with saseperror, state
   * "dead" and a message instead of throwing, which startBatchApplication passes through
   * unchanged. The same HttpGet object is reused for each poll.
   */
  private JSONObject waitForBatchApplicationStartUp(int batchId) throws IOException, JSONException {
    long start = System.currentTimeMillis();
    JSONObject jBatchObject;
    HttpGet httpGet = createHttpGetRequest("/batches/" + batchId);

    for (;;) {
      jBatchObject = executeHttpRequest(httpGet);
      String state = jBatchObject.getString("state");

      if (!state.equalsIgnoreCase("starting")) {
        break;
      }

      long timeOut = System.currentTimeMillis() - start;

      if (timeOut > 300000L) {
        JSONObject jsasepResponse = new JSONObject();

        jsasepResponse.put("saseperror", true);
        jsasepResponse.put("id", batchId);
        jsasepResponse.put("state", "dead");
        jsasepResponse.put("msg", "Time out waiting for application to start.");
        return jsasepResponse;
      }

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    }

    return jBatchObject;
  }

  /**
   * Returns once the session is idle or in a final state (error, dead, killed, success) and keeps
   * polling on any other state, such as starting. A reply with neither "id" nor "state" is
   * returned tagged with the session id and state "not_found"; a reply with "id" but no "state"
   * makes getString throw JSONException.
   */
  private JSONObject waitForSessionStartUp(int sessionId) throws IOException, JSONException {
    JSONObject jSessionObject;
    HttpGet httpGet = createHttpGetRequest("/sessions/" + sessionId);

    for (;;) {
      jSessionObject = executeHttpRequest(httpGet);

      if (jSessionObject.has("id") || jSessionObject.has("state")) {
        String state = jSessionObject.getString("state");

        if (state.equalsIgnoreCase("idle") || state.equalsIgnoreCase("error") || state.equalsIgnoreCase("dead") || state.equalsIgnoreCase("killed") || state.equalsIgnoreCase("success")) {
          return jSessionObject;
        }
      } else {
        logger.error("Session " + sessionId + " not found.\n" + jSessionObject.toString(2));
        jSessionObject.put("id", sessionId);
        jSessionObject.put("state", "not_found");
        return jSessionObject;
      }

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Waits until the statement is available, in error or cancelled. Unlike the other polling loops,
   * an interrupt restores the thread's flag and ends the wait with InterruptedIOException.
   */
  private JSONObject waitForStatementExecution(int sessionId, int stmtId) throws IOException, JSONException {
    JSONObject jStmtObject;
    HttpGet httpGet = createHttpGetRequest("/sessions/" + sessionId + "/statements/" + stmtId);

    for (;;) {
      jStmtObject = executeHttpRequest(httpGet);
      String state = jStmtObject.getString("state");

      if (state.equalsIgnoreCase("available") || state.equalsIgnoreCase("error") || state.equalsIgnoreCase("cancelled")) {
        break;
      }

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Interrupted while waiting for statement " + stmtId);
      }
    }

    return jStmtObject;
  }

  /**
   * Also stops on "running", so it returns as soon as the statement has started rather than when
   * it finishes.
   */
  private JSONObject waitForProgramStartUp(int sessionId, int stmtId) throws IOException, JSONException {
    JSONObject jStmtObject;
    HttpGet httpGet = createHttpGetRequest("/sessions/" + sessionId + "/statements/" + stmtId);

    for (;;) {
      jStmtObject = executeHttpRequest(httpGet);
      String state = jStmtObject.getString("state");

      if (state.equalsIgnoreCase("available") || state.equalsIgnoreCase("error") || state.equalsIgnoreCase("running") || state.equalsIgnoreCase("cancelled")) {
        break;
      }

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    }

    return jStmtObject;
  }

  /**
   * Posts the statement kind, derived from the language, together with the code, and returns the
   * statement id taken from the reply's "id".
   */
  private int submitProgramForExecution(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
    String code = new String(request.getSourceCode());

    JSONObject data = new JSONObject();
    data.put("kind", getLanguageAsSessionKind(language));
    data.put("code", code);

    HttpPost httpPost = createHttpPostRequest(data, "/sessions/" + sessionId + "/statements");
    JSONObject jObject = executeHttpRequest(httpPost);

    return jObject.getInt("id");
  }

  /**
   * Pools up to 200 connections, 20 per route; cookies are ignored, automatic retries are disabled
   * so a failed request is never resent, and expired connections are evicted in the background.
   * With Kerberos, SPNEGO is the only registered auth scheme; otherwise the default schemes use
   * the user name and decrypted password for any scope. Any failure is wrapped in IOException.
   */
  private CloseableHttpClient createHttpClient() throws IOException {
    try {
      SSLConnectionSocketFactory sslConnFactory = SSLConnectionSocketFactory.getSocketFactory();
      Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create().register("https", sslConnFactory).register("http", new PlainConnectionSocketFactory()).build();
      PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
      poolingConnManager.setMaxTotal(200);
      poolingConnManager.setDefaultMaxPerRoute(20);
      RequestConfig globalConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES).build();
      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      HttpClientBuilder builder = HttpClients.custom().setSSLSocketFactory(sslConnFactory).setDefaultCredentialsProvider(credentialsProvider).setConnectionManager(poolingConnManager).setDefaultRequestConfig(globalConfig).disableAutomaticRetries().evictExpiredConnections();

      if (isKerberos) {
        setKerberosCredentialProvider(credentialsProvider);
        Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create().register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory()).build();
        builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
      } else {
        // With no cipher info the password is null.
        Credentials credentials = new UsernamePasswordCredentials(userName, (cipherInfo != null) ? cipherInfo.deCrypt() : null);
        credentialsProvider.setCredentials(AuthScope.ANY, credentials);
      }

      return builder.build();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Only records the properties and reads the server URL; no network work happens until
   * initialize. Null properties throw NullPointerException.
   */
  public static LivyClient create(Properties customProps) {
    LivyClient client = new LivyClient();

    client.customProperties = customProps;
    client.jobManagementURL = client.customProperties.getProperty("resturl");

    if (client.jobManagementURL == null) {
      client.jobManagementURL = client.customProperties.getProperty("jobmanagementurl");
    }

    return client;
  }

  /**
   * Reads userName and traceLevel, so setCredentials and setTraceLevel must come before it.
   * Kerberos settings are prepared before the Spark configuration, custom jars are added after it,
   * and the HTTP client is built last; any other auth method value falls back to basic
   * credentials.
   */
  public LivyClient initialize() throws IOException {
    parameters = new LivyParameters();
    parameters.setProxyUser(userName);

    String authMethod = customProperties.getProperty("authMethod", "BASIC");

    if (authMethod.equalsIgnoreCase("kerberos")) {
      isKerberos = true;

      String kerberosPrincipal = customProperties.getProperty("principal");

      // Setting the system property disables the Kerberos replay cache for the whole JVM, not only
      // for this client.
      System.setProperty("sun.security.krb5.rcache", "none");
      kerberosConfiguration = createKerberosSecurityConfiguration(kerberosPrincipal);
      subjectPrincipals = new HashSet<>(1);
      subjectPrincipals.add(new KerberosPrincipal(kerberosPrincipal));

      if (traceLevel >= 10) {
        logger.info("Kerberos principal: " + kerberosPrincipal);
        System.setProperty("sun.security.spnego.debug", "true");
        System.setProperty("sun.security.krb5.debug", "true");
      }
    }

    populateSparkConfiguration();

    String customJars = customProperties.getProperty("customJars");

    if (customJars != null) {
      // The customJars value is resolved to canonical file paths and added to the jar list after
      // the Spark configuration has been built.
      List<String> custom = UtilityFunctions.getFilesCanonicalPathAsList(customJars);
      parameters.addToJars(custom);
    }

    httpClient = createHttpClient();
    httpClientContext = HttpClientContext.create();

    if (traceLevel >= 10) {
      dumpProperties(parameters.getSparkProperties());
    }

    return this;
  }

  /**
   * Returns this for chaining; the cipher info is kept until close destroys it.
   */
  public LivyClient setCredentials(String username, CipherInfo cipherinfo) {
    userName = username;
    cipherInfo = cipherinfo;
    return this;
  }

  /**
   * Returns the live parameters object, null before initialize; changes made through it affect
   * every later request body.
   */
  public LivyParameters getParameters() {
    return parameters;
  }

  public LivyClient setTraceLevel(short level) {
    traceLevel = level;
    return this;
  }

  /**
   * A closed client returns a synthetic "not_found" state without any request, and so does a reply
   * lacking both "id" and "state". Being synchronized, the closed check and the request happen
   * under one lock; the Kerberos path re-enters the same monitor.
   */
  public synchronized JSONObject getSessionState(int sessionId) throws IOException, JSONException {
    JSONObject jSessionObject;

    if (isClosed()) {
      jSessionObject = new JSONObject();
      jSessionObject.put("id", sessionId);
      jSessionObject.put("state", "not_found");
    } else {
      HttpGet httpGet = createHttpGetRequest("/sessions/" + sessionId);
      jSessionObject = executeHttpRequest(httpGet);

      if (!jSessionObject.has("id") && !jSessionObject.has("state")) {
        jSessionObject.put("id", sessionId);
        jSessionObject.put("state", "not_found");
      }
    }

    return jSessionObject;
  }

  /**
   * Polls every second until the batch reaches error, dead, killed or success; every exception,
   * including JSONException and InterruptedException, is rethrown wrapped in IOException.
   */
  public JSONObject waitForBatchApplicationExecution(int batchId) throws IOException {
    JSONObject jBatchObject;
    HttpGet httpGet = createHttpGetRequest("/batches/" + batchId);

    try {
      for (;;) {
        jBatchObject = executeHttpRequest(httpGet);
        String state = jBatchObject.getString("state");

        if (state.equalsIgnoreCase("error") || state.equalsIgnoreCase("dead") || state.equalsIgnoreCase("killed") || state.equalsIgnoreCase("success")) {
          break;
        }

        Thread.sleep(1000);
      }
    } catch (Exception e) {
      throw new IOException(e);
    }

    return jBatchObject;
  }

  /**
   * Posts the batch, then waits for it to leave "starting"; success means state "running". Any
   * other state returns a saseperror object that embeds the full reply, while the timeout object
   * from waitForBatchApplicationStartUp is returned as it is.
   */
  public JSONObject startBatchApplication() throws IOException, JSONException {
    JSONObject jsasepResponse;
    JSONObject data = new JSONObject();

    createJsonRequestFromParameters(data, true);

    HttpPost httpPost = createHttpPostRequest(data, "/batches");
    JSONObject jBatchResponse = executeHttpRequest(httpPost);
    int batchId = jBatchResponse.getInt("id");

    jBatchResponse = waitForBatchApplicationStartUp(batchId);

    String state = jBatchResponse.getString("state");

    // The comparison is case-sensitive, so only the exact string "running" counts as started.
    if (!state.equals("running")) {
      if (jBatchResponse.has("saseperror")) {
        return jBatchResponse;
      }

      jsasepResponse = new JSONObject();
      jsasepResponse.put("saseperror", true);
      jsasepResponse.put("id", batchId);
      jsasepResponse.put("state", state);
      jsasepResponse.put("msg", "Failed to start SAS Embedded Process Livy batch application. State: [" + state + "] Response:" + jBatchResponse.toString(2));
      return jsasepResponse;
    }

    return jBatchResponse;
  }

  /**
   * Returns the HTTP status of the DELETE; any failure is rethrown wrapped in IOException.
   */
  public int deleteBatchApplication(int batchId) throws IOException {
    HttpDelete delete = createHttpDeleteRequest("/batches/" + batchId);

    try {
      return executeHttpRequestWithRC(delete);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * The "SCALA" language maps to kind "spark". After the session reaches idle or a final state, a
   * LivyHeartBeat is started with this client and the session id; this happens whatever state was
   * reached, including error or not_found.
   */
  public JSONObject startInteractiveSession() throws IOException, JSONException {
    JSONObject data = new JSONObject();

    data.put("kind", getLanguageAsSessionKind("SCALA"));
    createJsonRequestFromParameters(data, false);

    HttpPost httpPost = createHttpPostRequest(data, "/sessions");

    if (traceLevel >= 10) {
      logger.info("HTTP: " + httpPost);
      logger.info("Data: " + UtilityFunctions.elideString(data.toString(2)));
    }

    JSONObject jSessionResponse = executeHttpRequest(httpPost);
    int id = jSessionResponse.getInt("id");

    jSessionResponse = waitForSessionStartUp(id);

    LivyHeartBeat heartBeat = new LivyHeartBeat(this, id);
    heartBeat.start();

    return jSessionResponse;
  }

  /**
   * True only when the session settles in "idle"; a JSON error is logged and gives false, while
   * IOException propagates.
   */
  public boolean isSessionAvailable(int sessionId) throws IOException {
    try {
      JSONObject jSessionObject = waitForSessionStartUp(sessionId);
      String state = jSessionObject.getString("state");

      if (!state.equalsIgnoreCase("idle")) {
        return false;
      }
    } catch (JSONException jse) {
      logger.error("Exception occurred", jse);
      return false;
    }

    return true;
  }

  /**
   * A single poll with no waiting; the raw reply is returned.
   */
  public JSONObject getStatementState(int sessionId, int stmtId) throws IOException, JSONException {
    HttpGet httpGet = createHttpGetRequest("/sessions/" + sessionId + "/statements/" + stmtId);
    return executeHttpRequest(httpGet);
  }

  /**
   * Submits and waits only until the statement starts. Status 1 is set when it is running and
   * status 2 otherwise, so a statement that already finished as "available" also gets status 2 and
   * this returns false.
   */
  public boolean executeProgramAsynch(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
    long start = System.currentTimeMillis();
    int stmtId = submitProgramForExecution(request, sessionId, language);
    JSONObject jStmtObject = waitForProgramStartUp(sessionId, stmtId);
    String state = jStmtObject.getString("state");

    if (state.equalsIgnoreCase("running")) {
      request.setStatus(1);
    } else {
      request.setStatus(2);
    }

    long elapsedTime = System.currentTimeMillis() - start;
    request.setElapsedTime(elapsedTime);
    logger.info("Program submitted for execution in " + elapsedTime + " ms. Submission status: [" + request.getStatusString() + "]");
    return (request.getStatus() == 1);
  }

  /**
   * Same as executeProgramAsynch but returns the statement id, or -1 when the statement was not
   * running after the wait.
   */
  public int executeProgramAsynchForStatementId(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
    long start = System.currentTimeMillis();
    int stmtId = submitProgramForExecution(request, sessionId, language);
    JSONObject jStmtObject = waitForProgramStartUp(sessionId, stmtId);
    String state = jStmtObject.getString("state");

    if (state.equalsIgnoreCase("running")) {
      request.setStatus(1);
    } else {
      request.setStatus(2);
      stmtId = -1;
    }

    long elapsedTime = System.currentTimeMillis() - start;
    request.setElapsedTime(elapsedTime);

    logger.info("Program submitted for execution in " + elapsedTime + " ms. Submission status: [" + request.getStatusString() + "]");
    return stmtId;
  }

  /**
   * Posts the statement and returns its id immediately without polling.
   */
  public int submitProgramAsynch(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
    return submitProgramForExecution(request, sessionId, language);
  }

  /**
   * Returns 1 while the statement is still pending or when it finished with output status "ok",
   * and 2 when it finished with any other status. For example "running" gives 1, while "available"
   * with output status "error" gives 2 and logs the traceback.
   */
  public int getSessionDriverProgramState(int sessionId, int stmtId) throws JSONException, IOException {
    int rc = 1;

    JSONObject jStmtObject = getStatementState(sessionId, stmtId);
    String state = jStmtObject.getString("state");

    if (state.equalsIgnoreCase("available") || state.equalsIgnoreCase("error") || state.equalsIgnoreCase("cancelled")) {
      JSONObject output = jStmtObject.getJSONObject("output");
      String status = output.getString("status");

      if (!status.equals("ok")) {
        rc = 2;

        if (status.equals("error")) {
          logger.error(getJSONTraceBack(output));
        }
      }
    }

    return rc;
  }

  /**
   * Blocks until the statement finishes. Output status "ok" sets status 1 and stores any non-empty
   * text/plain data as the message; any other status sets 2, with the traceback as the message
   * when the status is "error". Elapsed time covers submission and waiting.
   */
  public void executeProgram(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
    long start = System.currentTimeMillis();
    int stmtId = submitProgramForExecution(request, sessionId, language);
    JSONObject jStmtObject = waitForStatementExecution(sessionId, stmtId);
    JSONObject output = jStmtObject.getJSONObject("output");
    String status = output.getString("status");

    if (status.equals("ok")) {
      request.setStatus(1);

      if (output.has("data")) {
        JSONObject data = output.getJSONObject("data");
        // optString with a null default yields null when the key is absent, which the next check
        // covers.
        String text = data.optString("text/plain", null);

        if (text != null && text.length() > 0) {
          request.setMessage(text);
          logger.info("Livy response data:\n" + UtilityFunctions.elideString(text));
        }
      }
    } else {
      request.setStatus(2);

      if (status.equals("error")) {
        request.setMessage(getJSONTraceBack(output));
      }
    }

    long elapsedTime = System.currentTimeMillis() - start;
    request.setElapsedTime(elapsedTime);
    logger.info("Livy execution request finished in " + elapsedTime + " ms. Final status: [" + request.getStatusString() + "]");
  }

  /**
   * Uses "SCALA", which getLanguageAsSessionKind maps to kind "spark".
   */
  public void executeProgram(ExecutionRequest request, int sessionId) throws JSONException, IOException {
    executeProgram(request, sessionId, "SCALA");
  }

  /**
   * Returns the HTTP status of the DELETE; exceptions are not wrapped here.
   */
  public int shutdownSession(int sessionId) throws Exception {
    HttpDelete delete = createHttpDeleteRequest("/sessions/" + sessionId);
    return executeHttpRequestWithRC(delete);
  }

  /**
   * Also true before initialize, since the client is created only there.
   */
  synchronized public boolean isClosed() {
    return httpClient == null;
  }

  /**
   * Safe to call repeatedly: each resource is released once and its field cleared, so a second
   * call does nothing.
   */
  synchronized public void close() throws IOException {
    if (httpClient != null) {
      httpClient.close();
      httpClient = null;
    }

    if (cipherInfo != null) {
      cipherInfo.destroy();
      cipherInfo = null;
    }
  }
}
