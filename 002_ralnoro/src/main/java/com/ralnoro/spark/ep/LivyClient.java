/*
 * Drives Spark work through a Livy REST endpoint. It builds submission parameters from
 * spark-defaults.conf, the sasep site configuration and the caller's properties, picks an HTTP
 * authentication style, then posts batch jobs, interactive sessions and code statements and polls
 * their state until they settle. A caller uses create, optionally setCredentials,
 * setAuthenticationToken and setTraceLevel, and then initialize, which must run before any request
 * because it builds the parameters, the HTTP client and its context. Every request is built by a
 * create*Request helper, which adds the JSON, bearer-token and user headers, and is sent through
 * executeHttpRequest or executeHttpRequestWithRC, which wrap the call in a Kerberos login when
 * that mode is on. close releases the client and destroys both cipher holders, and isClosed
 * reports whether the client is gone.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.client.HttpClientHelper;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LivyClient {
	private static final ClientLogger logger = ClientLogger.getLogger(LivyClient.class);
	private final Properties customProperties;
	/**
	 * Base URL that every request path such as /sessions or /batches is appended to; taken from
	 * "resturl", or from "jobmanagementurl" when "resturl" is absent.
	 */
	private String jobManagementURL;
	private String userName;
	private CipherInfo pwdCipher;
	private CipherInfo tokenCipher;
	private CloseableHttpClient httpClient;
	/**
	 * Created once in initialize and reused for every request this client sends.
	 */
	private HttpContext httpClientContext;
	private LivyParameters parameters;
	/**
	 * Verbosity switch; at 10 or above, initialize dumps the Spark properties, Kerberos debug
	 * output is switched on and session submissions are logged.
	 */
	private short traceLevel;
	/**
	 * Set only by prepareForKerberos; when true, each request runs inside a fresh Kerberos login
	 * built from subjectPrincipals and kerberosConfiguration.
	 */
	private boolean isKerberos;
	private Set<Principal> subjectPrincipals;
	private Configuration kerberosConfiguration;
	private String azureTenantID;
	private String azureResourceName;
	/**
	 * True when sessionType is "livysynapse" in any case; passed to the heartbeat started for each
	 * interactive session.
	 */
	private boolean isSynapseSession;
	
	private LivyClient(Properties props) {
		customProperties = props;
		jobManagementURL = props.getProperty("resturl");
		if (jobManagementURL == null) {
			jobManagementURL = props.getProperty("jobmanagementurl");
		}
	}

	/**
	 * Maps a language name, in any case, to a Livy kind: "Python" becomes "pyspark", "R" becomes
	 * "sparkr", "SQL" stays "sql", and anything else, including "SCALA", falls through to "spark".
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
	 * Logs every property as [key]=[value], passing each value through elideKeyValuePair so that
	 * the log shows the elided form.
	 */
	private static void dumpProperties(Map<String, String> properties) {
		for(Map.Entry<String, String> pair : properties.entrySet()) {
			String key = pair.getKey();
			String value = pair.getValue();
			logger.info("[" + key + "]=[" + UtilityFunctions.elideKeyValuePair(key, value) + "]");
		}
	}
	/**
	 * Appends one non-empty path and puts a colon before it only when the buffer already has
	 * content. For example, buffer "/a" plus "/b" gives "/a:/b", and a null or empty value leaves
	 * the buffer unchanged.
	 */
	private static void appendPathToStringBuilder(StringBuilder buffer, String value) {
		if ((value != null) && (value.length() > 0)) {
			if (buffer.length() > 0) {
				buffer.append(":");
			}
			buffer.append(value);
		}
	}
	
	private static void appendMultiplePathsToStringBuilder(StringBuilder buffer, String value) {
		if ((value != null) && (value.length() > 0)) {
			// Splits on colon, semicolon, comma or space. "x.jar;y.jar, z" yields "x.jar",
			// "y.jar", "" and "z"; the empty piece is skipped, and the buffer gets
			// "x.jar:y.jar:z", rejoined with colons.
			String[] elementsArray = value.split("[:;, ]");
			for (int i = 0; i < elementsArray.length; i++) {
				if (elementsArray[i].length() > 0) {
					appendPathToStringBuilder(buffer, elementsArray[i]);
				}
			}
		}
	}
	
	/**
	 * Turns the sasep site settings into shared JVM -D options, class and library path entries for
	 * the driver and executors, and environment variables for executors and the YARN application
	 * master. It only appends to the caller's builders, so populateSparkConfiguration decides how
	 * these entries combine with existing Spark settings.
	 */
	private static void setSASEPSpecificProperties(
			org.apache.hadoop.conf.Configuration sasepConfig,
			LivyParameters parameters,
			StringBuilder jvmCommonOptions,
			StringBuilder driverExtraClassPath,
			StringBuilder driverExtraLibraryPath,
			StringBuilder executorExtraClassPath,
			StringBuilder executorExtraLibraryPath)
	{
		StringBuilder tkPathBuffer = new StringBuilder();
		String ldPreload = sasepConfig.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), null);
		String sasepHome = sasepConfig.get(InputParms.SAS_EP_HOME.getConfigParm(), null);
		String playpenPath = sasepConfig.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
		String javaPlaypenPath = sasepConfig.get(InputParms.SAS_EP_JAVA_PLAYPEN.getConfigParm(), "");
		String tkPath = sasepConfig.get(InputParms.SAS_EP_TKPATH.getConfigParm(), "");
		long maxMemory = sasepConfig.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), 0);
		boolean isDebug = sasepConfig.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm(), false);
		// The five debug -D options are added only when debug is true and the debuggable task
		// count is above zero; the count defaults to 1, so turning on debug alone is enough.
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
		// Encoding and locale options are always written; missing locale settings fall back to
		// this JVM's default language and country.
		jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm()).append("=").append(sasepConfig.get(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), Integer.toString(20)));
		jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm()).append("=").append(sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale.getDefault().getLanguage()));
		jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm()).append("=").append(sasepConfig.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale.getDefault().getCountry()));
		
		// The playpen path comes first, so it is searched before the configured TKPATH: "/pp" and
		// "/tk" give "/pp:/tk", and if either one is empty only the other remains.
		appendPathToStringBuilder(tkPathBuffer, playpenPath);
		appendPathToStringBuilder(tkPathBuffer, tkPath);
		tkPath = tkPathBuffer.toString();
		
		jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_TKPATH.getConfigParm()).append("=").append(tkPath);
		// Zero, the default, means no max-memory option is emitted.
		if (maxMemory != 0) {
			jvmCommonOptions.append(" -D").append(InputParms.SAS_EP_MAX_MEMORY.getConfigParm()).append("=").append(maxMemory);
		}
		// The conf folder goes on both class paths and the combined tkPath on both library paths,
		// in the same order for driver and executor.
		String sasepConfigFolder = sasepHome+"/conf";
		appendPathToStringBuilder(driverExtraClassPath, sasepConfigFolder);
		appendPathToStringBuilder(driverExtraLibraryPath, tkPath);
		appendPathToStringBuilder(executorExtraClassPath, sasepConfigFolder);
		appendPathToStringBuilder(executorExtraLibraryPath, tkPath);

		if ((javaPlaypenPath != null) && (javaPlaypenPath.length() > 0)) {
			appendMultiplePathsToStringBuilder(driverExtraClassPath, javaPlaypenPath);
			appendMultiplePathsToStringBuilder(executorExtraClassPath, javaPlaypenPath);
		}
		else {
			String sasepJarFile = sasepHome + "/jars/" + "sasep.jar";
			appendPathToStringBuilder(driverExtraClassPath, sasepJarFile);
			appendPathToStringBuilder(executorExtraClassPath, sasepJarFile);
			String sasepJarFolder = sasepHome + "/jars/*";
			appendPathToStringBuilder(driverExtraClassPath, sasepJarFolder);
			appendPathToStringBuilder(executorExtraClassPath, sasepJarFolder);
		}
		// The same preload, TKPATH, library path and home values are exported to the executors and
		// to the YARN application master.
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
	 * Routes one name/value pair into the parameters. The five resource names become Livy's own
	 * top-level request fields instead of conf entries, the continuous session timeout key sets
	 * the session timeout, and every other name is stored, trimmed, as a Spark property. Pairs
	 * with an empty name or value are ignored, and a non-numeric value for a core, instance or
	 * timeout setting makes Integer.parseInt throw NumberFormatException.
	 */
	private void setLivyParameters(String name, String value) {
		if ((name.length() > 0) && (value.length() > 0)) {
    		if (name.equals("spark.executor.cores")) { // convert back to Livy parameters
    			this.parameters.setExecutorCores(Integer.parseInt(value));
    		}
    		else if (name.equals("spark.executor.instances")) {
    			this.parameters.setNumExecutors(Integer.parseInt(value));
    		}
    		else if (name.equals("spark.executor.memory")) {
    			this.parameters.setExecutorMemory(value);
    		}
    		else if (name.equals("spark.driver.memory")) {
    			this.parameters.setDriverMemory(value);
    		}
    		else if (name.equals("spark.driver.cores")) {
    			this.parameters.setDriverCores(Integer.parseInt(value));
    		}
    		else if (name.equals(InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm())) {
    			this.parameters.setSessionTimeout(Integer.parseInt(value));
    		}
    		else {
        		this.parameters.setSparkProperty(name.trim(), value.trim());
    		}
		}
		
	}
	
	/**
	 * Parses a spark-defaults.conf style file line by line: blank lines and lines starting with #
	 * are skipped, and the key ends at the first '=', space, tab or form feed. I/O errors are
	 * logged rather than thrown, so loading stops at the failing line while the lines before it
	 * stay applied.
	 */
	private void setSparkDefaultsDotConfToLivyParameters(String filePath) {
		logger.info("Loading spark configuration properties from "+filePath);
		File propFile = new File(filePath);
		BufferedReader reader = null;
		try {
		    reader = new BufferedReader(new FileReader(propFile));
		    String line;
		    while ((line = reader.readLine()) != null) {
	        	line = line.trim();
	        	if (line.length() == 0) {
	        		continue;
	        	}
	        	char[] bytes = line.toCharArray();
	        	if (bytes[0] == '#') {
	        		continue;
	        	}
	        	int eol = line.length();
	        	int keyLen = 0;
	        	int valueStart = eol;
	        	while (keyLen < eol) {
	        		char c = bytes[keyLen];
					//need check for any whitespace
	        		if ((c == '=' || c == ' ' || c == '\t' || c == '\f')) {
	        			valueStart = keyLen + 1;
	        			break;
					}
	        		keyLen++;
	        	}
				// Skips any run of separators after the key. For "spark.executor.memory   4g",
				// keyLen is 21 and valueStart stops at the '4', giving key "spark.executor.memory"
				// and value "4g". A line holding only a key gives an empty value, which
				// setLivyParameters ignores.
				while (valueStart < eol) {
					char c = bytes[valueStart];
					if (!(c == '=' || c == ' ' || c == '\t' || c == '\f')) {
						break;
					}
					valueStart++;
				}
	        	String key = line.substring(0, keyLen);
	        	String value = line.substring(valueStart);
	        	setLivyParameters(key, value);
		    }
		} catch (IOException e) {
			logger.error("Exception occurred", e);
		} finally {
		    if (reader != null) {
		        try {
		            reader.close();
		        } catch (IOException e) {
					logger.error("Exception occurred", e);
		        }
		    }
		}
	}
	
	/**
	 * Applies settings in rising priority: spark-defaults.conf from the classpath, then three
	 * fixed properties, then every caller property. A caller property can therefore override both
	 * earlier layers. Returns whether the defaults file was found.
	 */
	private boolean setAllSparkPropertiesToLivyParameters() {
		boolean isLoaded = false;
		URL url = UtilityFunctions.loadConfigurationFileFromClasspath("spark-defaults.conf");
		if (url != null) {
			isLoaded = true;
			String filePath;
			try {
				// Converting through a URI decodes escapes such as %20; if the URL is not a plain
				// file URI, the raw URL path is used instead.
				filePath = new File(url.toURI()).getPath();
			} catch (URISyntaxException | IllegalArgumentException e) {
				filePath = url.getPath();
			}
			setSparkDefaultsDotConfToLivyParameters(filePath);
		}

		// Speculation off, and at most one executor failure and one application attempt.
		this.parameters.setSparkProperty("spark.speculation", "false");
		this.parameters.setSparkProperty("spark.yarn.max.executor.failures", "1");
		this.parameters.setSparkProperty("spark.yarn.maxAppAttempts", "1");
		
		if (customProperties != null && customProperties.size() > 0) {
			for (Map.Entry<Object, Object> pair : customProperties.entrySet()) {
				setLivyParameters((String)pair.getKey(), (String)pair.getValue());
			}
		}
		return isLoaded;
	}
	
	/**
	 * Builds the final extraJavaOptions, extraClassPath and extraLibraryPath Spark properties. It
	 * must run after setAllSparkPropertiesToLivyParameters has filled the parameters, because the
	 * values already there are read back and appended after the generated ones. When neither
	 * spark-defaults.conf nor the sasep site configuration was found, nothing here changes.
	 */
	private void populateSparkConfiguration() throws IOException {
		boolean isSparkDefaultsLoaded = setAllSparkPropertiesToLivyParameters();
		org.apache.hadoop.conf.Configuration sasepConfig = SparkUtils.loadSASEPSite(null);
		if (isSparkDefaultsLoaded || (sasepConfig != null)) {
			StringBuilder jvmCommonOptions = new StringBuilder();
			StringBuilder driverExtraJVMOptions = new StringBuilder();
			StringBuilder executorExtraJVMOptions = new StringBuilder();
			StringBuilder yarnExtraJVMOptions = new StringBuilder();
			StringBuilder driverExtraClassPath = new StringBuilder();
			StringBuilder driverExtraLibraryPath = new StringBuilder();
			StringBuilder executorExtraClassPath = new StringBuilder();
			StringBuilder executorExtraLibraryPath = new StringBuilder();

			if (sasepConfig != null) {
				setSASEPSpecificProperties(sasepConfig, this.parameters, jvmCommonOptions, driverExtraClassPath, driverExtraLibraryPath, executorExtraClassPath, executorExtraLibraryPath);
			}
			// Driver, executor and YARN AM options all start with the same shared -D options.
			if (jvmCommonOptions.length() > 0) {
				driverExtraJVMOptions.append(jvmCommonOptions);
				yarnExtraJVMOptions.append(jvmCommonOptions);
				executorExtraJVMOptions.append(jvmCommonOptions);
			}
			// The YARN AM reuses the driver's library path; executors get their own.
			if (driverExtraLibraryPath.length() > 0) {
				driverExtraJVMOptions.append(" -Djava.library.path=").append(driverExtraLibraryPath);
				yarnExtraJVMOptions.append(" -Djava.library.path=").append(driverExtraLibraryPath);
			}
			if (executorExtraLibraryPath.length() > 0) {
				executorExtraJVMOptions.append(" -Djava.library.path=").append(executorExtraLibraryPath);
			}
			//add existing extraJavaOptions items at the end of driverExtraJVMOptions and executorExtraJVMOptions and yarnExtraJVMOptions
			String sparkConfDriverExtraJavaOptions = this.parameters.getSparkProperty("spark.driver.extraJavaOptions");
			if (sparkConfDriverExtraJavaOptions != null) {
				driverExtraJVMOptions.append(" ").append(sparkConfDriverExtraJavaOptions);
			}
			// With the shared option " -Da=1", driver library path "/pp:/tk" and an existing value
			// "-Xss4m", the property becomes " -Da=1 -Djava.library.path=/pp:/tk -Xss4m"; it is
			// written even when the result is empty.
			this.parameters.setSparkProperty("spark.driver.extraJavaOptions", driverExtraJVMOptions.toString());

			String sparkConfExecutorExtraJavaOptions = this.parameters.getSparkProperty("spark.executor.extraJavaOptions");
			if (sparkConfExecutorExtraJavaOptions != null) {
				executorExtraJVMOptions.append(" ").append(sparkConfExecutorExtraJavaOptions);
			}
			this.parameters.setSparkProperty("spark.executor.extraJavaOptions", executorExtraJVMOptions.toString());

			String sparkConfYarnExtraJavaOptions = this.parameters.getSparkProperty("spark.yarn.am.extraJavaOptions");
			if (sparkConfYarnExtraJavaOptions != null) {
				yarnExtraJVMOptions.append(" ").append(sparkConfYarnExtraJavaOptions);
			}
			this.parameters.setSparkProperty("spark.yarn.am.extraJavaOptions", yarnExtraJVMOptions.toString());

			//append existing driver.extraLibraryPath, driver.extraClassPath, executor.extraLibraryPath, executor.extraClassPath
			String sparkConfDriverExtraLibPath = this.parameters.getSparkProperty("spark.driver.extraLibraryPath");
			// Existing path values go after the generated ones, joined by a colon, so the
			// generated entries are searched first: "/pp:/tk" plus "/opt/lib" gives
			// "/pp:/tk:/opt/lib".
			appendPathToStringBuilder(driverExtraLibraryPath, sparkConfDriverExtraLibPath);
			this.parameters.setSparkProperty("spark.driver.extraLibraryPath", driverExtraLibraryPath.toString());

			String sparkConfDriverExtraClassPath = this.parameters.getSparkProperty("spark.driver.extraClassPath");
			appendPathToStringBuilder(driverExtraClassPath, sparkConfDriverExtraClassPath);
			this.parameters.setSparkProperty("spark.driver.extraClassPath", driverExtraClassPath.toString());

			String sparkConfExecutorExtraClassPath = this.parameters.getSparkProperty("spark.executor.extraClassPath");
			appendPathToStringBuilder(executorExtraClassPath, sparkConfExecutorExtraClassPath);
			this.parameters.setSparkProperty("spark.executor.extraClassPath", executorExtraClassPath.toString());

			String sparkConfExecutorExtraLibPath = this.parameters.getSparkProperty("spark.executor.extraLibraryPath");
			appendPathToStringBuilder(executorExtraLibraryPath, sparkConfExecutorExtraLibPath);
			this.parameters.setSparkProperty("spark.executor.extraLibraryPath", executorExtraLibraryPath.toString());
		}
	}
	/**
	 * Fills the batch or session request body. The name is always sent, while each optional field
	 * is sent only when it is non-null, non-empty or positive, so unset resource values are left
	 * to the server. Sessions also get a 60 second heartbeat timeout.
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
	 * Sends the request with the shared context, lets validateHttpResponse check the response and
	 * turn its body into JSON, and closes the response in every case, even when validation throws.
	 */
	private JSONObject effectivelyExecuteHttpRequest(HttpUriRequest request) throws IOException, JSONException {
		CloseableHttpResponse response = null;
		JSONObject jsonResponse = null;
		try {
			response = httpClient.execute(request, httpClientContext);
			jsonResponse = HttpClientHelper.validateHttpResponse(response, traceLevel);
		}
		finally {
			if (response != null) {
				response.close();
			}
		}
		return jsonResponse;
	}

	/**
	 * Same as the JSON variant, but after validation it returns the HTTP status code; used for
	 * DELETE and PUT calls whose body is not needed.
	 */
	private int effectivelyExecuteHttpRequestWithRC(HttpUriRequest request) throws IOException, JSONException {
		CloseableHttpResponse response = null;
		try {
			response = httpClient.execute(request, httpClientContext);
			HttpClientHelper.validateHttpResponse(response, traceLevel);
			return response.getStatusLine().getStatusCode();
		}
		finally {
			if (response != null) {
				response.close();
			}
		}
	}
	
	/**
	 * Logs in to Kerberos for this one request, runs it as the logged-in Subject, and logs out
	 * afterwards even on failure. Because the method is synchronized, Kerberos requests from one
	 * client run one at a time. Checked exceptions raised inside the privileged action are logged
	 * and rethrown as RuntimeException, so they reach the caller unchecked rather than as
	 * IOException or JSONException.
	 */
	private synchronized Object executeHttpRequestDoAs(HttpUriRequest request, boolean isReturnRC) throws IOException {
		LoginContext loginContext = null;
		Object returnObj;
		try {
			loginContext = HttpClientHelper.createKerberosLoggedInContext(this.subjectPrincipals, this.kerberosConfiguration);
			if (isReturnRC) {
				returnObj = Subject.doAs(loginContext.getSubject(), (PrivilegedAction<Integer>) ()->{
					try {
						return effectivelyExecuteHttpRequestWithRC(request);
					} catch (Exception e) {
						logger.error("Exception occurred", e);
						throw new RuntimeException(e);
					}
				});
			}
			else {
				returnObj = Subject.doAs(loginContext.getSubject(), (PrivilegedAction<JSONObject>) ()->{
					try {
						return effectivelyExecuteHttpRequest(request);
					} catch (Exception e) {
						logger.error("Exception occurred", e);
						throw new RuntimeException(e);
					}
				});
			}
		} finally {
			if (loginContext != null) {
				try {
					loginContext.logout();
				} catch(LoginException lex) {
					logger.error("Exception occurred during Kerberos logout", lex);
				}
			}
		}
		return returnObj;
	}

	/**
	 * In Kerberos mode the request goes through the doAs wrapper; otherwise the shared client
	 * sends it directly.
	 */
	private JSONObject executeHttpRequest(HttpUriRequest request) throws IOException, JSONException {
		if (this.isKerberos) {
			return (JSONObject)executeHttpRequestDoAs(request, false);
		}
		else {
			return effectivelyExecuteHttpRequest(request);
		}
	}

	/**
	 * Same dispatch as executeHttpRequest but returns the status code; on the Kerberos path the
	 * Integer from the privileged action is unboxed.
	 */
	private int executeHttpRequestWithRC(HttpUriRequest request) throws IOException, JSONException {
		if (this.isKerberos) {
			return (Integer)executeHttpRequestDoAs(request, true);
		}
		else {
			return effectivelyExecuteHttpRequestWithRC(request);
		}
	}
	
	/**
	 * Adds the JSON headers to every request. When a bearer token is held and isValid reports
	 * false, the old token is destroyed and a new one is generated from the user name, Azure
	 * tenant, resource and password before the header is set. X-Requested-By carries the user name
	 * when one is set.
	 */
	private HttpRequest setCommonRequestProperties(HttpRequest request) throws IOException {
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-Type", "application/json");
		request.setHeader("Content-Encoding", "UTF-8");
		if (tokenCipher != null && tokenCipher.isSet()) {
			if (!tokenCipher.isValid()) {
				tokenCipher.destroy();
				try {
					tokenCipher = HttpClientHelper.azureGenerateAccessToken(userName, azureTenantID, azureResourceName, pwdCipher);
				} catch (JSONException e) {
					throw new IOException(e);
				}
				logger.info("A new access token has been generated on user's behalf.");
			}
			request.setHeader("Authorization", "Bearer "+tokenCipher.deCrypt());
		}
		if (userName != null) {
			request.setHeader("X-Requested-By", userName);
		}
		return request;
	}
	
	/**
	 * setCommonRequestProperties returns the same object it was given, which is why the cast back
	 * to HttpGet holds.
	 */
	private HttpGet createHttpGetRequest(String api) throws IOException {
		return (HttpGet)setCommonRequestProperties(new HttpGet(jobManagementURL+api));
	}

	private HttpDelete createHttpDeleteRequest(String api) throws IOException {
		return (HttpDelete)setCommonRequestProperties(new HttpDelete(jobManagementURL+api));
	}

	private HttpPut createHttpPutRequest(String api) throws IOException {
		return (HttpPut)setCommonRequestProperties(new HttpPut(jobManagementURL+api));
	}

	/**
	 * The JSON body is sent as UTF-8 with a JSON content type.
	 */
	private HttpPost createHttpPostRequest(JSONObject data, String api) throws IOException {
		HttpPost request = new HttpPost(jobManagementURL+api);
		setCommonRequestProperties(request);
		StringEntity stringEntity = new StringEntity(data.toString(), "UTF-8");
		stringEntity.setContentEncoding("UTF-8");
		stringEntity.setContentType("application/json");
		request.setEntity(stringEntity);
		return request;
	}
	
	/**
	 * Polls GET /batches/{id} once per second while the state is "starting" and returns the first
	 * other state. After 300000 ms it stops and returns a synthetic dead response marked with
	 * "saseperror", which startBatchApplication passes through as is. The elapsed check runs after
	 * each poll, so at least one request is always made.
	 */
	private JSONObject waitForBatchApplicationStartUp(int batchId) throws IOException, JSONException {
		long start = System.currentTimeMillis();
		HttpGet httpGet = createHttpGetRequest("/batches/"+batchId);
		while (true) {
			JSONObject jBatchObject = executeHttpRequest(httpGet);
			String state = jBatchObject.getString("state");
			if (!state.equalsIgnoreCase("starting")) {
				return jBatchObject;
			}
			long timeOut = System.currentTimeMillis() - start;
			if (timeOut > 300000) {  // 5 minute timeout
				JSONObject jsasepResponse = new JSONObject();
				jsasepResponse.put("saseperror", true);
				jsasepResponse.put("id", batchId);
				jsasepResponse.put("state", "dead");
				jsasepResponse.put("msg", "Time out waiting for application to start.");
				return jsasepResponse;
			}
			try { Thread.sleep(1000); } catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Polls GET /sessions/{id} once per second until the state is idle, error, dead, killed or
	 * success. A response with neither an id nor a state is treated as a missing session and
	 * returned with state "not_found" and the requested id filled in.
	 */
	private JSONObject waitForSessionStartUp(int sessionId) throws IOException, JSONException {
		HttpGet httpGet = createHttpGetRequest("/sessions/"+sessionId);
		while (true) {
			JSONObject jSessionObject = executeHttpRequest(httpGet);
			if (jSessionObject.has("id") || jSessionObject.has("state")) {
				String state = jSessionObject.getString("state");
				if ((state.equalsIgnoreCase("idle")) || (state.equalsIgnoreCase("error")) || (state.equalsIgnoreCase("dead")) || (state.equalsIgnoreCase("killed")) || (state.equalsIgnoreCase("success"))) {
					return jSessionObject;
				}
			}
			else {
				logger.error("Session "+sessionId+" not found.\n"+jSessionObject.toString(2));
				jSessionObject.put("id", sessionId);
				jSessionObject.put("state", "not_found");
				return jSessionObject;
			}
			try { Thread.sleep(1000); } catch (InterruptedException e) { } 
		}
	}
	
	/**
	 * Polls a statement once per second until it is available, error or cancelled. The request is
	 * rebuilt on every pass, so setCommonRequestProperties runs again each time and can renew the
	 * bearer token.
	 */
	private JSONObject waitForStatementExecution(int sessionId, int stmtId) throws IOException, JSONException {
		while (true) {
			HttpGet httpGet = createHttpGetRequest("/sessions/"+sessionId+"/statements/"+stmtId);
			JSONObject jStmtObject = executeHttpRequest(httpGet);
			String state = jStmtObject.getString("state");
			if ((state.equalsIgnoreCase("available")) || (state.equalsIgnoreCase("error")) || (state.equalsIgnoreCase("cancelled"))) {
				return jStmtObject;
			}
			// Restores the interrupt flag and turns the interruption into an
			// InterruptedIOException, so an interrupted wait ends the loop instead of polling on.
			try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Interrupted while waiting for statement " + stmtId); }
		}
	}

	/**
	 * Like waitForStatementExecution but also stops at "running", so it returns as soon as the
	 * code has started rather than when it finishes.
	 */
	private JSONObject waitForProgramStartUp(int sessionId, int stmtId) throws IOException, JSONException {
		while (true) {
			HttpGet httpGet = createHttpGetRequest("/sessions/"+sessionId+"/statements/"+stmtId);
			JSONObject jStmtObject = executeHttpRequest(httpGet);
			String state = jStmtObject.getString("state");
			if ((state.equalsIgnoreCase("available")) || (state.equalsIgnoreCase("error")) || (state.equalsIgnoreCase("running")) || (state.equalsIgnoreCase("cancelled"))) {
				return jStmtObject;
			}
			try { Thread.sleep(1000); } catch (InterruptedException e) { } 
		}
	}

	/**
	 * Posts the source code as a statement of the kind derived from language and returns the
	 * statement id Livy assigns, without waiting.
	 */
	private int submitProgramForExecution(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException {
		String code = new String(request.getSourceCode());
		JSONObject data = new JSONObject();
		data.put("kind", getLanguageAsSessionKind(language));
		data.put("code", code);
		HttpPost httpPost = createHttpPostRequest(data, "/sessions/"+sessionId+"/statements");
		JSONObject jObject = executeHttpRequest(httpPost);
		return jObject.getInt("id");
	}
	
	/**
	 * getFilesCanonicalPathAsList resolves the customJars value into canonical paths, which are
	 * added to the jars sent with the request.
	 */
	private void addAllCustomJarsToParameters() throws IOException {
		String customJars = customProperties.getProperty("customJars");
		if (customJars != null) {
			List<String> custom = UtilityFunctions.getFilesCanonicalPathAsList(customJars);
			this.parameters.addToJars(custom);
		}
	}

	/**
	 * Chooses one authentication style in fixed priority: a set bearer token first, then Kerberos,
	 * then basic authentication with the stored user and password, and finally basic
	 * authentication without credentials. It runs after prepareForSynapse, which may have just
	 * created the token.
	 */
	private CloseableHttpClient createHttpClientBasedOnAuthMethod() throws IOException {
		if (tokenCipher != null && tokenCipher.isSet()) {
			return HttpClientHelper.createOAuthBearerAuthentication();
		}
		else if (isKerberos) {
			return HttpClientHelper.createKerberosAuthentication();
		}
		else if (userName != null) {
			return HttpClientHelper.createBasicAuthentication(this.userName, this.pwdCipher);
		}
		else {
			return HttpClientHelper.createBasicAuthentication();
		}
	}
	
	/**
	 * For sessionType "livysynapse" in any case, it requires a tenant ID and throws IOException
	 * without one, defaults the resource name, and keeps a token supplied by the caller or else
	 * generates one from the user name and password. Any other session type leaves all Synapse
	 * fields unset.
	 */
	private void prepareForSynapse() throws IOException, JSONException {
		String sessionType = customProperties.getProperty("sessionType").toLowerCase();
		isSynapseSession = sessionType.equals("livysynapse");
		if (isSynapseSession) {
			azureTenantID = customProperties.getProperty(InputParms.SAS_EP_AZURE_TENANT_ID.getConfigParm());
			if (azureTenantID == null) {
				throw new IOException("Azure tenant ID must be specified in " + InputParms.SAS_EP_AZURE_TENANT_ID.getConfigParm());
			}
			azureResourceName = customProperties.getProperty(InputParms.SAS_EP_AZURE_RESOURCE_NAME.getConfigParm(), "https://dev.azuresynapse.net/");
			if (tokenCipher != null && tokenCipher.isSet()) {
				logger.info("Azure access token has been provided by the user.");
			}
			else {
				if (tokenCipher != null) {
					tokenCipher.destroy();
				}
				tokenCipher = HttpClientHelper.azureGenerateAccessToken(this.userName, azureTenantID, azureResourceName, pwdCipher);
				logger.info("Azure access token has been generated.");
			}
		}
	}
	
	/**
	 * Kerberos is enabled only when authMethod is "KERBEROS" in any case; the default is BASIC. It
	 * builds the login configuration and a one-element principal set that executeHttpRequestDoAs
	 * reuses for each request. The replay cache setting and, at trace level 10 or above, the
	 * SPNEGO and krb5 debug switches are System properties, so they affect the whole JVM and not
	 * just this client.
	 */
	private void prepareForKerberos() {
		String authMethod = customProperties.getProperty("authMethod", "BASIC");
		if (authMethod.equalsIgnoreCase("KERBEROS")) {
			this.isKerberos = true;
			String kerberosPrincipal = customProperties.getProperty("principal");
			System.setProperty("sun.security.krb5.rcache", "none");
			
            this.kerberosConfiguration = HttpClientHelper.createKerberosSecurityConfiguration(kerberosPrincipal, traceLevel);
            
            this.subjectPrincipals = new HashSet<>(1);
            this.subjectPrincipals.add(new KerberosPrincipal(kerberosPrincipal));

            if (traceLevel >= 10) {
    			logger.info("Kerberos principal: " + kerberosPrincipal);
                System.setProperty("sun.security.spnego.debug", "true");
                System.setProperty("sun.security.krb5.debug", "true");
            }
		}
	}
	
	/// PUBLIC METHODS
	
	public static LivyClient create(Properties props) {
		// Only stores the properties and base URL; initialize must be called before any request.
		return new LivyClient(props);
	}
	
	/**
	 * Order matters. The proxy user is copied from the user name, so setCredentials must come
	 * first, and the Kerberos and Synapse steps must come before client creation because
	 * createHttpClientBasedOnAuthMethod reads isKerberos and tokenCipher.
	 */
	public LivyClient initialize() throws IOException, JSONException {
		this.parameters = new LivyParameters();
		this.parameters.setProxyUser(userName);
		
		prepareForKerberos();
		
		populateSparkConfiguration();
		
		addAllCustomJarsToParameters();
		
		prepareForSynapse();
		
		httpClient = createHttpClientBasedOnAuthMethod();
		
		httpClientContext = HttpClientContext.create();
		
		if (traceLevel >= 10) {
			dumpProperties(this.parameters.getSparkProperties());
		}
		
		return this;
	}
	
	/**
	 * Must be called before initialize, which copies the user name into the proxy user. The
	 * password cipher is kept for basic authentication and Azure token generation, and close
	 * destroys it.
	 */
	public LivyClient setCredentials(String username, CipherInfo cipherinfo) {
		userName = username;
		pwdCipher = cipherinfo;
		return this;
	}
	
	/**
	 * A token set here before initialize makes the client use bearer authentication and skips
	 * token generation for Synapse.
	 */
	public LivyClient setAuthenticationToken(CipherInfo token) {
		tokenCipher = token;
		return this;
	}
	public LivyParameters getParameters() {
		return this.parameters;
	}
	/**
	 * Read during initialize by prepareForKerberos and the property dump, so set it first to get
	 * that output.
	 */
	public LivyClient setTraceLevel(short level) {
		traceLevel = level;
		return this;
	}
	
	/**
	 * After close it answers with a synthetic "not_found" state and makes no HTTP call. Being
	 * synchronized with close, it cannot run while another thread is closing the client. As in
	 * waitForSessionStartUp, a reply with neither id nor state is reported as "not_found".
	 */
	public synchronized JSONObject getSessionState(int sessionId) throws IOException, JSONException {
		JSONObject jSessionObject;
		if (isClosed()) {
			jSessionObject = new JSONObject();
			jSessionObject.put("id", sessionId);
			jSessionObject.put("state", "not_found");
		}
		else {
			HttpGet httpGet = createHttpGetRequest("/sessions/"+sessionId);
			jSessionObject = executeHttpRequest(httpGet);
			if (!jSessionObject.has("id") && !jSessionObject.has("state")) {
				jSessionObject.put("id", sessionId);
				jSessionObject.put("state", "not_found");
			}
		}
		return jSessionObject;
	}
	
	/**
	 * Returns -1 once the client is closed; otherwise it sends PUT /sessions/{id}/reset-timeout
	 * and returns the HTTP status code.
	 */
	public synchronized int sendSynapseResetTimeout(int sessionId) throws IOException, JSONException {
		if (isClosed()) {
			return -1;
		}
		HttpPut httpPut = createHttpPutRequest("/sessions/"+sessionId+"/reset-timeout");
		return executeHttpRequestWithRC(httpPut);
	}

	/**
	 * Blocks, polling once per second, until the batch reaches error, dead, killed or success.
	 * Every failure inside the loop, including JSON errors and interruption of the sleep, is
	 * rethrown wrapped in IOException.
	 */
	public JSONObject waitForBatchApplicationExecution(int batchId) throws IOException {
		HttpGet httpGet = createHttpGetRequest("/batches/"+batchId);
		try {
			while (true) {
				JSONObject jBatchObject = executeHttpRequest(httpGet);
				String state = jBatchObject.getString("state");
				if ((state.equalsIgnoreCase("error")) || (state.equalsIgnoreCase("dead")) || (state.equalsIgnoreCase("killed")) || (state.equalsIgnoreCase("success"))) {
					return jBatchObject;
				}
				Thread.sleep(1000);
			}
		}
		catch(Exception e) {  // just trap any error into an IOException
			throw new IOException(e);
		}
	}
	
	/**
	 * Posts the batch, waits for it to leave "starting", and returns the batch JSON only if the
	 * state is exactly "running". Any other state yields a response with "saseperror" true, the
	 * id, the state and a message that embeds the server reply; the timeout response from
	 * waitForBatchApplicationStartUp already has that flag and is returned unchanged.
	 */
	public JSONObject startBatchApplication() throws IOException, JSONException {
		JSONObject data = new JSONObject();
		
		createJsonRequestFromParameters(data, true);
		
		HttpPost httpPost = createHttpPostRequest(data, "/batches");
		JSONObject jBatchResponse = executeHttpRequest(httpPost);
		int batchId = jBatchResponse.getInt("id");
		jBatchResponse = waitForBatchApplicationStartUp(batchId);
		String state = jBatchResponse.getString("state");
		if (!state.equals("running")) {
			if (jBatchResponse.has("saseperror")) {
				return jBatchResponse;
			}
			JSONObject jsasepResponse = new JSONObject();
			jsasepResponse.put("saseperror", true);
			jsasepResponse.put("id", batchId);
			jsasepResponse.put("state", state);
			jsasepResponse.put("msg", "Failed to start SAS Embedded Process Livy batch application. State: ["+state+"] Response:"+jBatchResponse.toString(2));
			return jsasepResponse;
		}
		return jBatchResponse;
	}
	
	/**
	 * Sends DELETE /batches/{id} and returns the HTTP status code; any failure, including a
	 * RuntimeException from the Kerberos path, comes back as IOException.
	 */
	public int deleteBatchApplication(int batchId) throws IOException {
		HttpDelete delete = createHttpDeleteRequest("/batches/"+batchId);
		try {
			return executeHttpRequestWithRC(delete);
		} 
		catch(Exception e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Opens an interactive session of kind "spark", since SCALA maps to the default. It waits
	 * until the session is idle or has ended, then starts a LivyHeartBeat for its id, whatever
	 * state the wait returned, before returning the final session JSON.
	 */
	public JSONObject startInteractiveSession() throws IOException, JSONException {
		JSONObject data = new JSONObject();
		
		data.put("kind", getLanguageAsSessionKind("SCALA"));
		
		createJsonRequestFromParameters(data, false);
		
		HttpPost httpPost = createHttpPostRequest(data, "/sessions");
		
		// At trace level 10 or above, the request line and the elided JSON body are logged.
		if (this.traceLevel >= 10) {
			logger.info("HTTP: "+ httpPost);
			logger.info("Data: " + UtilityFunctions.elideString(data.toString(2)));
		}
		
		JSONObject jSessionResponse = executeHttpRequest(httpPost);

		int id = jSessionResponse.getInt("id");
		jSessionResponse = waitForSessionStartUp(id);
		LivyHeartBeat heartBeat = new LivyHeartBeat(this, id, this.isSynapseSession);
		heartBeat.start();
		return jSessionResponse;
	}

	/**
	 * Waits through any startup states and returns true only when the session ends up idle. Error,
	 * dead, killed, success and not_found give false, and JSON problems are logged and also give
	 * false, while I/O failures still propagate.
	 */
	public boolean isSessionAvailable(int sessionId) throws IOException {
		try {
			JSONObject jSessionObject = waitForSessionStartUp(sessionId);
			String state = jSessionObject.getString("state");
			if (!state.equalsIgnoreCase("idle")) {
				return false;
			}
		}
		catch(JSONException jse) {
			logger.error("Exception occurred", jse);
			return false;
		}
		return true;
	}
	
	/**
	 * A single GET of the statement, with no waiting.
	 */
	public JSONObject getStatementState(int sessionId, int stmtId) throws IOException, JSONException {
		HttpGet httpGet = createHttpGetRequest("/sessions/"+sessionId+"/statements/"+stmtId);
		return executeHttpRequest(httpGet);
	}
	
	/**
	 * Submits the code and waits only until it starts. Status 1 is set only when the first settled
	 * state is "running"; available, error or cancelled set status 2. The elapsed time covers
	 * submission plus that wait, and the method returns true for status 1.
	 */
	public boolean executeProgramAsynch(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException  {
		long start = System.currentTimeMillis();
		int stmtId = submitProgramForExecution(request, sessionId, language);
		JSONObject jStmtObject = waitForProgramStartUp(sessionId, stmtId);
		String state = jStmtObject.getString("state");
		if (state.equalsIgnoreCase("running")) {
			request.setStatus(1); //Success
		}
		else {
			request.setStatus(2); //Error
		}
		long elapsedTime = System.currentTimeMillis() - start;
		request.setElapsedTime(elapsedTime);
		logger.info("Program submitted for execution in "+elapsedTime+" ms. Submission status: ["+request.getStatusString()+"]");
		return (request.getStatus() == 1);
	}

	/**
	 * Same flow as executeProgramAsynch, but returns the statement id on success, so the caller
	 * can poll it later with getSessionDriverProgramState, and -1 when the statement did not reach
	 * "running".
	 */
	public int executeProgramAsynchForStatementId(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException  {
		long start = System.currentTimeMillis();
		int stmtId = submitProgramForExecution(request, sessionId, language);
		JSONObject jStmtObject = waitForProgramStartUp(sessionId, stmtId);
		String state = jStmtObject.getString("state");
		if (state.equalsIgnoreCase("running")) {
			request.setStatus(1); //Success
		}
		else {
			request.setStatus(2); //Error
			stmtId = -1;
		}
		long elapsedTime = System.currentTimeMillis() - start;
		request.setElapsedTime(elapsedTime);
		logger.info("Program submitted for execution in "+elapsedTime+" ms. Submission status: ["+request.getStatusString()+"]");
		return stmtId;
	}

	public int submitProgramAsynch(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException  {
		return submitProgramForExecution(request, sessionId, language);
	}

	/**
	 * A single-poll check: it returns 1 while the statement is still waiting or running, and also
	 * when it finished with output status "ok". It returns 2 only when a finished statement has
	 * another status, and logs the traceback when that status is "error".
	 */
	public int getSessionDriverProgramState(int sessionId, int stmtId) throws JSONException, IOException {
		int rc = 1;   //Success
		JSONObject jStmtObject = getStatementState(sessionId, stmtId);
		String state = jStmtObject.getString("state");
		if ((state.equalsIgnoreCase("available")) || (state.equalsIgnoreCase("error")) || (state.equalsIgnoreCase("cancelled"))) {
			JSONObject output = jStmtObject.getJSONObject("output");
			String status = output.getString("status");
			if (!status.equals("ok")) {
				rc = 2;  //Error
				if (status.equals("error")) {
					logger.error(HttpClientHelper.getJSONTraceBack(output));
				}
			}
		}
		return rc;
	}

	/**
	 * Submits the code and blocks until the statement finishes. On output status "ok" it records
	 * status 1 and any non-empty text/plain result as the message; otherwise it records status 2,
	 * with the traceback as the message only when the status is "error". The elapsed time is
	 * measured from before submission.
	 */
	public void executeProgram(ExecutionRequest request, int sessionId, String language) throws JSONException, IOException  {
		long start = System.currentTimeMillis();
		int stmtId = submitProgramForExecution(request, sessionId, language);
		JSONObject jStmtObject = waitForStatementExecution(sessionId, stmtId);
		JSONObject output = jStmtObject.getJSONObject("output");
		String status = output.getString("status");
		if (status.equals("ok")) {
			request.setStatus(1); //Success;
			if (output.has("data")) {
				JSONObject data = output.getJSONObject("data");
				String text = data.optString("text/plain", null);
				if (text != null && text.length() > 0) {
					request.setMessage(text);
					logger.info("Livy response data:\n" + UtilityFunctions.elideString(text));
				}
			}
		}
		else {
			request.setStatus(2); //Error
			if (status.equals("error")) {
				request.setMessage(HttpClientHelper.getJSONTraceBack(output));
			}
		}
		long elapsedTime = System.currentTimeMillis() - start;
		request.setElapsedTime(elapsedTime);
		logger.info("Livy execution request finished in "+elapsedTime+" ms. Final status: ["+request.getStatusString()+"]");
	}
	
	/**
	 * Overload that runs the code as kind "spark" through the SCALA default.
	 */
	public void executeProgram(ExecutionRequest request, int sessionId) throws JSONException, IOException  {
		executeProgram(request, sessionId, "SCALA");
	}
	
	/**
	 * Sends DELETE /sessions/{id} and returns the HTTP status code.
	 */
	public int shutdownSession(int sessionId) throws Exception {
		HttpDelete delete = createHttpDeleteRequest("/sessions/"+sessionId);
		return executeHttpRequestWithRC(delete); 
	}
	
	/**
	 * The client counts as closed once close has cleared httpClient, and also before initialize
	 * has created it.
	 */
	public synchronized boolean isClosed() {
		return (httpClient == null);
	}
	
	/**
	 * Each resource is released and nulled only if still present, so a second call does nothing.
	 * Afterwards, getSessionState and sendSynapseResetTimeout return their closed-state answers.
	 */
	public synchronized void close() throws IOException {
		if (httpClient != null) {
			httpClient.close();
			httpClient = null;
		}
		if (tokenCipher != null) {
			tokenCipher.destroy();
			tokenCipher = null;
		}
		if (pwdCipher != null) {
			pwdCipher.destroy();
			pwdCipher = null;
		}
	}
}
