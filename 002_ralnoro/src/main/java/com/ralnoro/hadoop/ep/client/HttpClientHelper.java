package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
*
* Helper class to allow for activities involving HTTP communication exchanges.
* <p>
* The helper class implements the following authentication methods:
* <ul>OAuth Bearer Token</ul>
* <ul>Kerberos SPNEGO</ul>
* <ul>Basic (with or without user and password)</ul>
*
*/

public class HttpClientHelper {
	
	private static final ClientLogger logger = ClientLogger.getLogger(HttpClientHelper.class);

	/**
	 * Passed to LoginContext as the application name. The Configuration built below ignores the
	 * name it is asked for, so this value selects nothing by itself.
	 */
	public static final String KRB5LOGIN = "Krb5Login";
	public static final String APPLICATION_JSON = "application/json";
	public static final String UTF_8_ENCODING = "UTF-8";	
	public static final String SYNAPSE_DEFAULT_RESOURCE_NAME = "https://dev.azuresynapse.net/";
	
	private HttpClientHelper() {
		super();
	}
	
	/**
	 * Create a new HttpClient via basic authentication {@link CloseableHttpClient}.
	 * @return the new {@link CloseableHttpClient} instance.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static CloseableHttpClient createBasicAuthentication() throws IOException {
		// With no user and neither flag set, the client gets an empty credentials provider and
		// answers no authentication challenge.
		return createHttpClient(null, null, false, false);
	}
	
	/**
	 * Create a new HttpClient via basic authentication {@link CloseableHttpClient} using an explicit user name and password.
	 * @param userName the user name.
	 * @param pwdCipher the password.
	 * @return the new {@link CloseableHttpClient} instance.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static CloseableHttpClient createBasicAuthentication(final String userName, final CipherInfo pwdCipher) throws IOException {
		return createHttpClient(userName, pwdCipher, false, false);
	}
	
	/**
	 * Create a new HttpClient via Kerberos SPNEGO authentication {@link CloseableHttpClient} using the contents of the Kerberos ticket cache.
	 * @return the new {@link CloseableHttpClient} instance.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static CloseableHttpClient createKerberosAuthentication() throws IOException {
		// The Kerberos path never uses a user name or password; the identity comes from the ticket
		// cache.
		return createHttpClient(null, null, false, true);
	}	
	
	/**
	 * Create a new HttpClient via OAuth Bearer Token authentication {@link CloseableHttpClient}.
	 * @return the new {@link CloseableHttpClient} instance.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static CloseableHttpClient createOAuthBearerAuthentication() throws IOException {
		return createHttpClient(null, null, true, false);
	}
	
	/**
	 * Creates the kerberos security configuration.
	 *
	 * @param principal the Kerberos principal
	 * @param traceLevel the trace level; 10 or higher enables Kerberos debugging
	 * @return the Kerberos configuration
	 */
	public static Configuration createKerberosSecurityConfiguration(final String principal, final short traceLevel) {
		
	    // Ticket cache only: no keytab and no prompting. If the cache holds no usable ticket for
	    // the principal, login fails instead of asking for a password. refreshKrb5Config makes
	    // each login reread the Kerberos configuration.
	    final HashMap<String, Object> kOptions = new HashMap<>();
	    kOptions.put("principal", principal);
	    kOptions.put("useTicketCache", "true");
	    kOptions.put("useKeyTab", "false");
	    kOptions.put("refreshKrb5Config", "true");
	    kOptions.put("doNotPrompt", "true");
	    kOptions.put("isInitiator","true");
	    // 10 is the same trace threshold used for verbose logging elsewhere in this class.
	    if(traceLevel >= 10) {
	    	kOptions.put("debug", "true");
	    }

	    // Every application name resolves to this single REQUIRED Krb5LoginModule entry. Each call
	    // builds its own option map.
	    return new Configuration() {

	      @Override
	      public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {

	        return new AppConfigurationEntry[] { new AppConfigurationEntry(Krb5LoginModule.class.getName(),
	            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, kOptions) };

	      }
	    };
	}
	
	/**
	 * Creates the kerberos logged in context.
	 *
	 * @param securityPrincipals the security principals
	 * @param kerberosConfiguration the kerberos configuration
	 * @return the login context
	 * @throws IOException if the Kerberos login fails
	 */
	public static LoginContext createKerberosLoggedInContext(final Set<Principal> securityPrincipals, final Configuration kerberosConfiguration) throws IOException {
	    // The Subject is not read-only, so the login module can add the principal and tickets on
	    // commit.
	    final Subject subject = new Subject(false, securityPrincipals, new HashSet<Object>(), new HashSet<Object>());
	    try {
	      // No callback handler is given because doNotPrompt means the module never asks for
	      // input.
	      final LoginContext loginContext = new LoginContext(KRB5LOGIN, subject, null, kerberosConfiguration);
	      loginContext.login();
	      return loginContext;
	    } catch (LoginException lex) {

	      // The loop below requires every principal in the set to be a KerberosPrincipal for the
	      // realm cast. The original LoginException becomes the cause of the IOException.
	      logger.error("Exception occurred during Kerberos login", lex);
	      final int size = securityPrincipals.size();
	      logger.error("Failed to login. Number of principals in set: [" + size + "]");
	      if(size > 0) {
	    	  final Principal[] principals = securityPrincipals.toArray(new Principal[size]);
	    	  for(int i=0; i<principals.length; ++i) {
	    		  logger.error("Princpal name: " + principals[i].getName() + " Realm: " + ((KerberosPrincipal)principals[i]).getRealm() );
	    	  }
	      }
	      throw new IOException(lex);
	    }
	}

	/**
	 * Kerberized login.
	 *
	 * @param securityPrincipals the security principals
	 * @param kerberosConfiguration the kerberos configuration
	 * @return the subject
	 * @throws LoginException if the Kerberos login fails
	 */
	public static Subject kerberosLogin(final Set<Principal> securityPrincipals, final Configuration kerberosConfiguration)
			throws LoginException {
		// Same login as createKerberosLoggedInContext, but a failure propagates as LoginException
		// and only the Subject is returned.
		final Subject subject = new Subject(false, securityPrincipals, new HashSet<Object>(), new HashSet<Object>());
		final LoginContext loginContext = new LoginContext(KRB5LOGIN, subject, null,
				kerberosConfiguration);
		loginContext.login();
		return loginContext.getSubject();
	}
	
	/**
	 * Configures the {@link CredentialsProvider} which will be used for 
	 * the requests
	 *
	 * @param credentialsProvider the credentials provider
	 */
	private static void setKerberosCredentialProvider(final CredentialsProvider credentialsProvider) {
		// HttpClient's Negotiate scheme looks up credentials for the target before it negotiates.
		// This placeholder satisfies that lookup for any scope, while GSS takes the real identity
		// from the ticket cache. Both getters return null.
		credentialsProvider.setCredentials(AuthScope.ANY, new Credentials() {

			@Override
			public String getPassword() {
				return null;
			}

			@Override
			public Principal getUserPrincipal() {
				return null;
			}

		});
	}
	
	/**
	 * isBearer wins over isKerberos, and userName is consulted only when neither flag is set.
	 * Every call creates its own connection pool. Any failure, including password decryption, is
	 * rethrown as IOException.
	 */
	private static CloseableHttpClient createHttpClient(final String userName, final CipherInfo pwdCipher, final boolean isBearer, final boolean isKerberos)
			throws IOException {
		try {
			// The default factory uses the JVM default trust material and hostname verification.
			SSLConnectionSocketFactory sslConnFactory = SSLConnectionSocketFactory.getSocketFactory();
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("https", sslConnFactory).register("http", new PlainConnectionSocketFactory()).build();
			PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager(
					socketFactoryRegistry);
			// At most 200 open connections in total and 20 per host route.
			poolingConnManager.setMaxTotal(200);
			poolingConnManager.setDefaultMaxPerRoute(20);
			// "ignoreCookies" is HttpClient's cookie spec that neither stores nor sends cookies.
			RequestConfig globalConfig = RequestConfig.custom().setCookieSpec("ignoreCookies")
					.build();
			// No credentials provider is set, so any Authorization header has to be put on each
			// request.
			if (isBearer) {
				logger.info("Using OAuth Bearer Tokens for authentrication.");
				// Because a connection manager is supplied, the builder does not use
				// setSSLSocketFactory. The "https" entry in the registry above is what applies.
				HttpClientBuilder builder = HttpClients.custom().setSSLSocketFactory(sslConnFactory)
						.setConnectionManager(poolingConnManager).setDefaultRequestConfig(globalConfig)
						.disableAutomaticRetries().evictExpiredConnections();
				return builder.build();
			} else {
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				HttpClientBuilder builder = HttpClients.custom().setSSLSocketFactory(sslConnFactory)
						.setDefaultCredentialsProvider(credentialsProvider).setConnectionManager(poolingConnManager)
						.setDefaultRequestConfig(globalConfig).disableAutomaticRetries().evictExpiredConnections();
				if (isKerberos) {
					logger.info("Using Kerberos SPNEGO authetication.");
					setKerberosCredentialProvider(credentialsProvider);
					// Only Negotiate is registered, so challenges for other schemes are not
					// answered.
					Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
							.register("Negotiate", new SPNegoSchemeFactory()).build();
					builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
				}
				else if (userName != null) {
					logger.info("Using Basic Authetication using user and password.");
					// The password is decrypted when the client is built. A null cipher gives a
					// null password.
					Credentials credentials = new UsernamePasswordCredentials(userName, (pwdCipher != null ? pwdCipher.deCrypt() : null));
					credentialsProvider.setCredentials(AuthScope.ANY, credentials);
				} else {
					logger.info("Using Basic Authetication.");
				}
				return builder.build();
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Extract the message from the JSON object.
	 * @param output the output
	 * @return The decoded traceback
	 * @throws JSONException If the decoding fails
	 */
	public static String getJSONTraceBack(JSONObject output) throws JSONException {
		// Entries are joined with no separator, e.g. ["a\n", "b"] gives "a\nb". A missing key
		// yields the fixed text instead of an exception.
		StringBuilder buffer = new StringBuilder();
		if(output.has("traceback")) {
			JSONArray array = output.getJSONArray("traceback");
			for(int i=0; i<array.length(); ++i) {
				String trace = array.getString(i);
				buffer.append(trace);
			}
		}
		else {
			buffer.append("No trace back found.");
		}
		return buffer.toString();
	}
	
	/**
	 * Gets the HTTP response contents.
	 * @param response the response
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @return Returns the HTTP response as a String.
	 */
	public static String getHttpResponseAsString(CloseableHttpResponse response, short traceLevel) throws IOException {
		StringBuilder buffer = new StringBuilder();
		// The result looks like " HTTP: 404 Not Found [body]". The response must carry an entity.
		buffer.append(" HTTP: ")
		.append(response.getStatusLine().getStatusCode())
		.append(" ")
		.append(response.getStatusLine().getReasonPhrase())
		.append(" [");
		// No charset is given, so the platform default decodes the body. readLine drops line
		// breaks, so a body of "{\n\"a\":1\n}" becomes "{\"a\":1}".
		Reader reader = new InputStreamReader(response.getEntity().getContent());
		BufferedReader bufferedReader = new BufferedReader(reader);
		String responseBody = null;
		while((responseBody = bufferedReader.readLine()) != null) {
			buffer.append(responseBody);
		}
		buffer.append("]");

		if(traceLevel >= 10) {
			Header [] headers = response.getAllHeaders();
			for(int i=0; i<headers.length; ++i) {
				// Header values pass through elideString before they are logged.
				logger.info("RESPONSE Header: " + headers[i].getName() + "=" + UtilityFunctions.elideString(headers[i].getValue()));
			}
		}

		// Closing the reader closes the entity stream, which releases the pooled connection.
		bufferedReader.close(); //MUST close This
		return buffer.toString();
	}
	
	/**
	 * Gets the HTTP response contents.
	 * @param response the response
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws JSONException thrown when the content cannot be parsed to JSON.
	 * @return Returns the HTTP response as a JSON object; empty if the response has no content.
	 */
	public static JSONObject getHttpResponseAsJSON(CloseableHttpResponse response) throws IOException, JSONException {
		if(response.getEntity() == null) {
			return new JSONObject();
		}
		StringBuilder buffer = new StringBuilder();
		Reader reader = new InputStreamReader(response.getEntity().getContent());
		BufferedReader bufferedReader = new BufferedReader(reader);
		String responseBody = null;
		while((responseBody = bufferedReader.readLine()) != null) {
			buffer.append(responseBody);
		}
		
		bufferedReader.close(); //MUST close This
		// An empty body, e.g. from a 204, gives an empty object instead of a parse error.
		if(buffer.length() > 0) {
			return new JSONObject(buffer.toString());
		}
		else {
			return new JSONObject();
		}
	}

	/**
	 * Validates the HTTP response status code and returns its contents.
	 * @param response the response
	 * @throws JSONException thrown when the content cannot be parsed to JSON.
	 * @throws IOException Signals that an I/O exception has occurred or the status code is not 2xx.
	 * @return Returns the HTTP response as a JSON object.
	 */
	public static JSONObject validateHttpResponse(CloseableHttpResponse response, short traceLevel) throws JSONException, IOException {		
		// 200 to 299 counts as success. On success the caller still owns the response and must
		// close it. On failure the body is read, the response is closed, and the status plus body
		// become the exception message.
		if(response.getStatusLine().getStatusCode() >= 200
				&& response.getStatusLine().getStatusCode() < 300) {
			JSONObject jObject = getHttpResponseAsJSON(response);
			// Logged with an indent of 2, and only when there is content.
			if(traceLevel >= 10 && jObject.length() > 0) {
				logger.info(UtilityFunctions.elideString(jObject.toString(2)));
			}
			return jObject;
		}
		String error = getHttpResponseAsString(response, traceLevel);
		response.close();
		throw new IOException(error);
	}

	/**
	 * Logs HTTP headers.
	 * @param headers the HTTP headers.
	 */
	public static void printHttpHeaders(Header [] headers) {
		for(int i=0; i<headers.length; ++i) {
			Header header = headers[i];
			logger.info("Header: " + header.getName() + "=" + UtilityFunctions.elideString(header.getValue()));
		}
	}
	
	/**
	 * Logs HTTP response headers.
	 * @param response the HTTP response.
	 */
	public static void printHttpHeaders(CloseableHttpResponse response) {
		printHttpHeaders(response.getAllHeaders());
	}
	
	/**
	 * Logs HTTP request headers.
	 * @param request the HTTP request.
	 */
	public static void printHttpHeaders(HttpRequest request) {
		printHttpHeaders(request.getAllHeaders());
	}
	
	/**
	 * Generate an access token for a resource.
	 * <br>A non-null {@link CipherInfo} is returned that holds the access token.
	 * @param applicationID the Azure application ID.
	 * @param tenantID the Azure tenant ID for authentication bind (non-Synapse).
	 * @param resourceName the Azure resource name (aka service name).
	 * @param pwdCipher the Azure application client secret.
	 * @return The access token.
	 * @throws IOException Signals that an I/O exception has occurred or no token was generated.
	 * @throws JSONException Decoding failure.
	 */
	public static CipherInfo azureGenerateAccessToken(final String applicationID, final String tenantID, String resourceName, final CipherInfo pwdCipher)
			throws JSONException, IOException {
		// A null or empty resource name falls back to the default resource.
		if(resourceName == null || resourceName.length() == 0) {
			resourceName = SYNAPSE_DEFAULT_RESOURCE_NAME;
		}
		List <NameValuePair> parameters = new ArrayList<NameValuePair>();
		// Client-credentials grant form. The secret is decrypted into the request body.
		parameters.add(new BasicNameValuePair("grant_type", "client_credentials"));
		parameters.add(new BasicNameValuePair("client_id", applicationID));
		parameters.add(new BasicNameValuePair("client_secret", pwdCipher.deCrypt()));
		parameters.add(new BasicNameValuePair("resource", resourceName));
		String url = "https://login.microsoftonline.com/" + tenantID + "/oauth2/token";
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(parameters, UTF_8_ENCODING));
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		try
		{
			// A fresh client with no credentials is used for each call; the finally block closes
			// it.
			httpClient = HttpClientHelper.createBasicAuthentication();
			HttpContext httpClientContext = HttpClientContext.create();
			response = httpClient.execute(httpPost, httpClientContext);
			// Trace level 0, so this call never logs the response body.
			JSONObject jsonResponse = HttpClientHelper.validateHttpResponse(response, (short)0);
			if(!jsonResponse.has("access_token")) {
				throw new IOException("Failed to generate access token for application ID [" + applicationID + "] tenant [" + tenantID + "] resource [" + resourceName + "]");
			}
			CipherInfo tokenCipher = new CipherInfo(jsonResponse.getString("access_token"));
			tokenCipher.setResourceName(resourceName);
			if(jsonResponse.has("token_type")) {
				tokenCipher.setType(jsonResponse.getString("token_type"));
			}
			// Values are read as strings and parsed, e.g. "3599" becomes 3599L. A non-numeric
			// value throws NumberFormatException.
			if(jsonResponse.has("expires_in")) {
				String expires = jsonResponse.getString("expires_in");
				tokenCipher.setExpiresIn(Long.parseLong(expires));
			}
			if(jsonResponse.has("expires_on")) {
				String expires = jsonResponse.getString("expires_on");
				tokenCipher.setExpiresOn(Long.parseLong(expires));
			}
			if(jsonResponse.has("not_before")) {
				String expires = jsonResponse.getString("not_before"); 
				tokenCipher.setNotValidBefore(Long.parseLong(expires));
			}
			return tokenCipher;
		}
		finally
		{
			// The response is closed before the client that owns its connection.
			if(response != null) {
				response.close();
			}
			if(httpClient != null) {
				httpClient.close();
			}
		}
	}
}
