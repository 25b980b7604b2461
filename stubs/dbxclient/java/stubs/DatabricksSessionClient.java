package stubs;

import com.ralnoro.hadoop.ep.client.HdepClient;
import com.ralnoro.spark.ep.SessionManager;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the client program of a session on Databricks: starts a `databricks` session
 * (HdepClient with -databricks: an execution context) or a `databrickslegacy` one
 * (SessionManager.getSession(Properties) with a cluster id and a URL: SessionDriver in a notebook
 * run), then hands its steps to EpcsClient, which runs them in the started session and stops it.
 *
 * <pre>DatabricksSessionClient databricks|databrickslegacy url clusterId user password token [EpcsClient steps]</pre>
 */
public class DatabricksSessionClient {

  public static void main(String[] args) throws Exception {
    if (args[0].equals(SessionManager.DATABRICKS_SESSION)) {
      HdepClient client = new HdepClient(args[3], args[4], args[5]);
      client.setDatabricks();
      client.startSparkEPCS(new Vector<>(Arrays.asList("-clusterid", args[2], "-resturl", args[1])));
    } else {
      Properties properties = new Properties();
      properties.setProperty(SessionManager.RESTURL, args[1]);
      properties.setProperty(SessionManager.CLUSTERID, args[2]);
      properties.setProperty(SessionManager.USERNAME, args[3]);
      properties.setProperty(SessionManager.PASSWORD, args[4]);
      properties.setProperty(SessionManager.AUTH_TOKEN, args[5]);
      SessionManager.getSession(properties);
    }
    EpcsClient.main(Arrays.copyOfRange(args, 6, args.length));
  }
}
