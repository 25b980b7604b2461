package com.ralnoro.hadoop.serde.spde.hive.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.hadoop.conf.Configuration;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Uses the commons-httpclient 3 API. AdminUtil calls it only after confirming that HttpMethod can
 * be loaded.
 */
public class YarnNodesHttpClient3Helper {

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
    List<String> nodeList = new LinkedList<String>();

    // If the caller didn't send in a value for the Resource Manager,
    // get the value from the job configuration object.
    if (yarnResourceManager == null || yarnResourceManager.length() == 0) {

      // An empty caller value falls back to the configuration, but only a null configuration value
      // is rejected below. An empty one goes into the URL.
      yarnResourceManager = jobConf.get("yarn.resourcemanager.webapp.address");
    }

    if (yarnResourceManager == null) {
      throw new IOException("YARN Resource Manager web application address " +
          "not found. Make sure the yarn-site.xml exists and is in the class " +
          "path. Also, make sure property yarn.resourcemanager.webapp.address " +
          "is defined in the yarn-site.xml.");
    } else {

      // Plain HTTP to the Resource Manager REST path /ws/v1/cluster/nodes. No authentication is
      // set on this client.
      String url = "http://" + yarnResourceManager + "/ws/v1/cluster/nodes";

      HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
      HttpMethod method = new GetMethod(url);

      try {
      // Send GET request
      int statusCode = client.executeMethod(method);

      // Any status other than 200 is an error. A refused connection surfaces from executeMethod as
      // ConnectException.
      if (statusCode != 200) {
         throw new IOException("ERROR : Unable to retrieve list of YARN nodes " +
            "with a running Node Manager. " +
            "URI: " + url + "  " +
            "HTTP Code: " + method.getStatusLine().getStatusCode());
      } else {

         try {

          StringBuffer buffer = new StringBuffer();
          String responseBody = null;
          // Lines are joined without separators, which JSON tolerates. Bytes are decoded with the
          // platform default charset.
          InputStream response = method.getResponseBodyAsStream();
          Reader reader = new InputStreamReader(response);
          BufferedReader bufferedReader = new BufferedReader(reader);
          while((responseBody = bufferedReader.readLine()) != null) {
             buffer.append(responseBody);
          }

          JSONObject jObject  = new JSONObject(buffer.toString());
          // Expects {"nodes":{"node":[{"nodeHostName":...,"state":...}]}}. A missing key raises
          // JSONException, rethrown as IOException, while a non-string value raises an unwrapped
          // ClassCastException.
          JSONObject allNodes = jObject.getJSONObject("nodes");
          JSONArray nodesArray = allNodes.getJSONArray("node");
          for (int i=0;i<nodesArray.length();i++) {
            String hostName = (String) nodesArray.getJSONObject(i).get("nodeHostName");
            String state = (String) nodesArray.getJSONObject(i).get("state");
            // Only the two decommission states are excluded, in any letter case, and every other
            // state is kept. The list follows response order and keeps duplicates.
            if (!state.equalsIgnoreCase("DECOMMISSIONING") && !state.equalsIgnoreCase("DECOMMISSIONED")) {
              nodeList.add(hostName);
            }
          }
        } catch (JSONException e) {
          throw new IOException(e);
        }
      }
      } finally {
        method.releaseConnection();
      }
    }
    return nodeList;
  }
}
