package com.ralnoro.hadoop.serde.spde.hive.utilities;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command-line tool run through ToolRunner. The first argument selects one action, which writes
 * its result to standard output.
 */
public class AdminUtil extends Configured implements Tool {

  private Configuration config;

  /**
   * Returns the sorted, de-duplicated canonical host names of live DataNodes whose admin state is
   * NORMAL, or an empty array. A null or empty userName runs as the current user. The default file
   * system must be HDFS, or the cast throws ClassCastException.
   */
  public static String[] getLiveDataNodes(final Configuration conf, String userName) throws IOException, InterruptedException {


    String[] dataNodes = null;
    dataNodes = getUserGroupInformation(conf, userName).doAs(new PrivilegedExceptionAction<String[]>() {
      public String[] run() throws Exception {
        SortedSet<String> hostSet = new TreeSet<String>();
        DistributedFileSystem dfs = (org.apache.hadoop.hdfs.DistributedFileSystem) FileSystem
            .get(conf);
        DatanodeInfo allNodes[] = dfs.getDataNodeStats(HdfsConstants.DatanodeReportType.LIVE);
        int nodelistLen = allNodes.length;
        String nodes[] = new String[nodelistLen];
        for (int i = 0; i < nodelistLen; i++) {
          if (allNodes[i].getAdminState() == DatanodeInfo.AdminStates.NORMAL) {
            // Resolving to the canonical name lets two entries for the same host collapse into one
            // set element. Slots in nodes for non-NORMAL DataNodes stay null and are never
            // returned.
            nodes[i] = InetAddress.getByName(allNodes[i].getHostName())
                .getCanonicalHostName();
            hostSet.add(nodes[i]);
          }
        }
        return hostSet.size() > 0 ? hostSet.toArray(new String[hostSet.size()])
            : new String[0];
      }
    });
    return dataNodes;
  }

  /*
   * Output the space delimited list of DataNodes to std out.
   */
  private void listDataNodes() throws Exception {
    String[] hosts = getLiveDataNodes(config, null);
    if (hosts != null) {
      for (int i = 0; i < hosts.length; i++) {
        System.out.print(hosts[i]);
        // The separator goes only between names: ["a","b"] prints "a b", with no trailing space or
        // newline.
        if ((i<hosts.length-1)) {
          System.out.print(" ");
        }
      }
    }
  }

  /**
   * A wrapper to call the proper getRunningNodes method, depending on which HTTP client
   * library is available. This avoids a ClassNotFoundException when one of the helper
   * classes cannot be loaded from the class path.
   *
   *
   * @param jobConf    -- The configuration for the job to be managed.
   * @param yarnResourceManager -- Information used to find the YARN Resource Manager.
   * @return  a list of hosts where YARN node managers are running
   * @throws IOException
   */
  public static List<String> getRunningNodes(Configuration jobConf, String yarnResourceManager) throws IOException {


    try {
      // Check for the org.apache.commons.httpclient library.
      AdminUtil.class.getClassLoader().loadClass("org.apache.commons.httpclient.HttpMethod");
      return YarnNodesHttpClient3Helper.getRunningNodes(jobConf, yarnResourceManager);
    } catch (ClassNotFoundException e) {
      // Not available, use the org.apache.http client instead.
      return YarnNodesHttpClient4Helper.getRunningNodes(jobConf, yarnResourceManager);
    }
  }

  /**
   * Builds a list of running yarn node managers and writes it to System out.
   * Note that the node manager nodes list will be written to System out as a
   * space separated string.  This method will not write anything to System
   * out if there was an unhandled exception.
   *
   * @param conf The configuration used to create the Map Reduce JobConf.
   * @param yarnResourceManager The YARN Resource Manager web application address, or null.
   */
  private void listYarnNode(Configuration conf, String yarnResourceManager) throws IOException {
    final JobConf jobConf = new JobConf(conf);
    List<String> yarnNodes = null;
    try {
      // InterruptedException is wrapped so callers see only IOException. A ConnectException
      // reaches run() unchanged and becomes return code -1.
      yarnNodes = getUserGroupInformation(getConf(), null).doAs(
          new PrivilegedExceptionAction<List<String>>() {
            public List<String> run() throws Exception {
              return getRunningNodes(jobConf, yarnResourceManager);
            }
          });
    } catch (InterruptedException e) {
      throw new IOException(e);
    }

    // yarnNodes is never null here, since both helpers return a list or throw.
    Iterator<String> it = yarnNodes.iterator();
    while (it.hasNext()) {
      String host = it.next();
      System.out.print(host);
      if (it.hasNext()) {
        System.out.print(" ");
      }
    }
  }


  /**
   * Writes 1 if MapR is in use, 0 otherwise
   * @throws IOException
   */
  private void checkMapR() throws IOException {
    // Logging is switched off so the single digit is the only output.
    Logger.getRootLogger().setLevel(Level.OFF);
    new JobConf(config);
    String maprfs = config.get("fs.maprfs.impl",null);
    // A byte prints as its numeric value, "0" or "1". An empty property value counts as absent.
    byte isMapr = (maprfs==null || maprfs.length()==0)?(byte)0:(byte)1;
    System.out.print(isMapr);
  }

  /**
   * Synchronized because setConfiguration changes process-wide UGI state. A null config leaves
   * that state as it was.
   */
  public static synchronized UserGroupInformation getUserGroupInformation(
      Configuration config, String userName) throws IOException {
    if (config != null) {
      UserGroupInformation.setConfiguration(config);
    }
    if (userName != null && userName.length() > 0) {
      return UserGroupInformation.createRemoteUser(userName);
    } else {
      return UserGroupInformation.getCurrentUser();
    }
  }

  /**
   * Returns 0 when the first argument is missing or blank, and -1 for an unknown option or a
   * refused YARN connection. Other exceptions propagate. Options match case-sensitively after
   * trimming.
   */
  public int run(String[] args) throws Exception {
    int rc = 0;
    config = getConf();
    if (args.length > 0 && args[0] != null && args[0].trim().length() > 0) {
      String currentArg = args[0].trim();

      if (currentArg.equals("-listyarnnodes")) {
        String yarnResourceManager = null;
        if (args.length > 1) {
          yarnResourceManager = args[1];
        }
        try {
          listYarnNode(config, yarnResourceManager);
        } catch (ConnectException e) {
          rc = -1;
        }
      } else if ("-isMapR".equals(currentArg)) {
        checkMapR();
      } else if ( currentArg.equals("-gethadooplogin") ) {
        // Prints "null" when the system property is unset.
        System.out.println(System.getProperty("hadoop.login"));
      } else if (currentArg.equals("-listdatanodes")) {
        listDataNodes();
      } else {
        System.out.println("Invalid option: " + currentArg);
        rc = -1;
      }

    }

    return rc;
  }

  public static void main(String[] args) throws Exception {
    // An rc of -1 passed to System.exit shows up as exit status 255 in POSIX shells.
    int rc = ToolRunner.run(new Configuration(), new AdminUtil(), args);
    System.exit(rc);
  }
}
