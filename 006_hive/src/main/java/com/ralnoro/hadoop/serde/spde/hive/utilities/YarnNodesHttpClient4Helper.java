package com.ralnoro.hadoop.serde.spde.hive.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.Principal;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * HttpClient 4 variant that can answer a SPNEGO (Kerberos) Negotiate challenge from the Resource
 * Manager.
 */
public class YarnNodesHttpClient4Helper {

  /**
   *  Construct an HttpClient that can authenticate against a Kerberos realm using SPNEGO.
   *
   * @return an HttpClient to be used within a secure mode Hadoop cluster
   */
  private static HttpClient buildKerberosReadyHttpClient() {

    // HttpClient tries an auth scheme only when credentials exist for the scope. This placeholder
    // carries no principal or password; the Negotiate scheme takes the identity from the Kerberos
    // login instead.
    Credentials jaasCredntials = new Credentials() {
      public String getPassword() {
        return null;
      }

      public Principal getUserPrincipal() {
        return null;
      }
    };

    CredentialsProvider credsProvider = new BasicCredentialsProvider();

    // A null host, port -1 and null realm make this scope match any server.
    credsProvider.setCredentials(new AuthScope(null, -1, null), jaasCredntials);

    Registry<AuthSchemeProvider> authSchemeRegistry =
        RegistryBuilder.<AuthSchemeProvider>create()
            .register("Negotiate", new SPNegoSchemeFactory(true))
            .build();

    // This registry replaces the defaults, so only Negotiate challenges are answered.
    CloseableHttpClient httpclient =
        HttpClients.custom().
            setDefaultAuthSchemeRegistry(authSchemeRegistry).
            setDefaultCredentialsProvider(credsProvider).
            build();

    return httpclient;
  }

  /**
   * Returns a list of the YARN nodes that are running a Node Manager.  Invoking
   * this method is expensive.  It requires an HTTP connection to the
   * yarn Resource Manager and parsing of the web service response in Json format.
   *
   * The Resource Manager address can be included in a yarn-site.xml file.  Or, it
   * can be provided directly with the parameter <code>yarnResourceManager</code>.
   * <p/>
   * <b>yarn-site.xml</b>
   * <prev>
   * <value>
   * <property>
   * <name>yarn.resourcemanager.webapp.address</name>
   * <value>fqdn:port</value>
   * <description>
   * The yarn Resource Manager address
   * </description>
   * </property>
   * </value>
   * </prev>
   *
   * @param jobConf An instance of the Map Reduce configuration object.
   * @param yarnResourceManager The yarn Resource Manager web application listener address and port. The
   *                            string can be formated as IPv6 or FQDN. If IPv6, the format is "[<ip address>]:<port>".
   *                            If FQDN, the format is "<fqdn>:<port>". Note: This is not the RPC listener address:port.
   *
   * @return A list of strings containing the host names of all of the hosts
   * where a Node Manager is running.
   *
   * @throws IOException
   */

  public static List<String> getRunningNodes(Configuration jobConf, String yarnResourceManager)
      throws IOException {


    String responseBody = null;
    List<String> nodeList = new LinkedList<String>();

    // If the caller didn't send in a value for the Resource Manager,
    // get the value from the job configuration object.
    if (yarnResourceManager == null || yarnResourceManager.length() == 0) {

      yarnResourceManager = jobConf.get("yarn.resourcemanager.webapp.address");
    }

    if (yarnResourceManager == null) {
      throw new IOException("YARN Resource Manager web application address " +
          "not found. Make sure the yarn-site.xml exists and is in the class " +
          "path. Also, make sure property yarn.resourcemanager.webapp.address " +
          "is defined in the yarn-site.xml.");
    } else {

      // An empty configured address still reaches this line and yields a URL with no host.
      String url = "http://" + yarnResourceManager + "/ws/v1/cluster/nodes";

      // A new client is built for every call.
      org.apache.http.client.HttpClient client = buildKerberosReadyHttpClient();
      try {

      HttpGet request = new HttpGet(url);

      // Send GET request
      HttpResponse response = client.execute(request);

      int statusCode = response.getStatusLine().getStatusCode();

      // Only 200 succeeds. The message carries the reason phrase, not the numeric code.
      if (statusCode != 200) {
        throw new IOException("ERROR : Unable to retrieve list of YARN nodes " +
            "with a running Node Manager. " +
            "URI: " + url + "  " +
            "HTTP Reason phrase: " + response.getStatusLine().getReasonPhrase());
      } else {

        try {

          StringBuffer buffer = new StringBuffer();
          // Decoded with the platform default charset; lines are joined without separators.
          Reader reader = new InputStreamReader(response.getEntity().getContent());
          BufferedReader bufferedReader = new BufferedReader(reader);
          while((responseBody = bufferedReader.readLine()) != null) {
            buffer.append(responseBody);
          }

          JSONObject jObject  = new JSONObject(buffer.toString());
          JSONObject allNodes = jObject.getJSONObject("nodes");
          // Same response shape as in YarnNodesHttpClient3Helper. A missing key becomes IOException through
          // JSONException.
          JSONArray nodesArray = allNodes.getJSONArray("node");
          for (int i=0;i<nodesArray.length();i++) {
            String hostName = (String) nodesArray.getJSONObject(i).get("nodeHostName");
            String state = (String) nodesArray.getJSONObject(i).get("state");
            // Nodes that are decommissioning or decommissioned, in any letter case, are dropped.
            // Response order and duplicates are kept.
            if (!state.equalsIgnoreCase("DECOMMISSIONING") && !state.equalsIgnoreCase("DECOMMISSIONED")) {
              nodeList.add(hostName);
            }
          }
        } catch (JSONException e) {
          throw new IOException(e);
        }
      }
      } finally {
        HttpClientUtils.closeQuietly(client);
      }
    }
    return nodeList;
  }
}
