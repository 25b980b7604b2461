/*
 * A Hadoop command-line tool, run through ToolRunner, that prints cluster facts to standard
 * output. run reads the arguments in order and, for each known flag, prints one of three things:
 * the canonical host names of datanodes in the NORMAL admin state, the hadoop.login system
 * property, or 1 or 0 depending on whether fs.maprfs.impl is set. getLiveDataNodes asks HDFS for
 * datanode stats as the user that getUserGroupInformation picks. run copies getConf() into the
 * config field that listDataNodes and checkMapR read, so those two need run to have been called
 * first.
 */
package com.ralnoro.hadoop.serde.spde.hive.utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AdminUtil extends Configured implements Tool {
	private Configuration config;
	
	/**
	 * @param conf Hadoop configuration
	 * @param userName User Name for Authentication
	 * @return Array of non decommissioned Data Nodes for the cluster
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String[] getLiveDataNodes(final Configuration conf, String userName) throws IOException, InterruptedException{
	    String[] dataNodes = null;
	       
	    // The query runs as a remote user when a name is given, otherwise as the current login
	    // user. Any exception thrown inside run surfaces from doAs.
	    dataNodes = getUserGroupInformation(conf, userName).doAs(new PrivilegedExceptionAction<String[]>(){
	
	        @Override
	        public String[] run() throws Exception {
	            // The TreeSet sorts the hosts and drops duplicates, so two datanode entries that
	            // resolve to the same canonical name are printed once.
	            SortedSet<String> hostSet = new TreeSet<String>();
	
	            // The cast requires the configured default file system to be HDFS.
	            DistributedFileSystem dfs = (DistributedFileSystem) FileSystem.get(conf);
	            DatanodeInfo[] allNodes = dfs.getDataNodeStats();
	            
	            int nodelistLen = allNodes.length;
	            String[] nodes = new String[nodelistLen];
	
	            for (int i = 0; i < nodelistLen; i++) {
	                // Nodes that are decommissioning or decommissioned are skipped.
	                if (allNodes[i].getAdminState() == DatanodeInfo.AdminStates.NORMAL){
	                    // This does a DNS lookup per node, and an unresolvable host raises
	                    // UnknownHostException.
	                    nodes[i] = InetAddress.getByName(allNodes[i].getHostName()).getCanonicalHostName();
	                    hostSet.add(nodes[i]);
	                }
	            }
	            // With no NORMAL nodes this returns an empty array rather than null.
	            return hostSet.size()>0?(String[])hostSet.toArray(new String[hostSet.size()]):new String[0];
	        }});
	
	    return dataNodes;            
	}
	
	private void listDataNodes() throws Exception{
		// A null user name makes getUserGroupInformation use the current user.
		String[] hosts = getLiveDataNodes(config, null);
		
		if (hosts != null){
			for (int i = 0; i < hosts.length; i++) {
				System.out.print(hosts[i]);
				// Hosts are separated by single spaces, with no trailing newline.
				if (i < hosts.length - 1) System.out.print(" ");
			}
		}
	}
	private void checkMapR() throws IOException{
		// Turns off root logging so that only the digit reaches standard output.
		Logger.getRootLogger().setLevel(Level.OFF);
		JobConf jobConf = new JobConf(config);
		JobClient client = new JobClient(jobConf);
		client.close();
		//prints 1 if a MapR file system implementation is configured, 0 otherwise
		String maprfs = config.get("fs.maprfs.impl", null);
		// For example, an unset or empty fs.maprfs.impl prints 0, and any non-empty value prints
		// 1.
		byte isMapr = (byte) (maprfs != null && maprfs.length() != 0?1:0);
		System.out.print(isMapr);
	}
	/**
	 * Synchronized on the class, so concurrent callers do not interleave the static
	 * setConfiguration and getCurrentUser calls.
	 */
	public static synchronized UserGroupInformation getUserGroupInformation(Configuration config, String userName) throws IOException{

		UserGroupInformation ugi = null;
		
		if (userName != null && userName.length() > 0){
			ugi = UserGroupInformation.createRemoteUser(userName);
		} else{
			if (config != null) UserGroupInformation.setConfiguration(config);
			ugi = UserGroupInformation.getCurrentUser();
		}
		return ugi;
	}
	@Override
	public int run(String[] args) throws Exception {
		int argIndex = 0;
		String currentArg;
		
		config = getConf();

		// Flags run in the order given, and their outputs are printed back to back with no
		// separator between them.
		for(;argIndex < args.length; argIndex++){
			currentArg = args[argIndex];
						
			if (currentArg != null && currentArg.equals("-listdatanodes")){
				this.listDataNodes();
			} else if (currentArg != null && currentArg.equals("-gethadooplogin")){
				System.out.println(System.getProperty("hadoop.login"));
			} else if ("-isMapR".equals(currentArg)){
				this.checkMapR();
			} else{
				System.out.println("Invalid option: " + currentArg);
				// The first unrecognized argument stops processing, so later flags are ignored,
				// and the exit code is still 0.
				return 0;
			}
		}
		
		return 0;
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner parses generic Hadoop options such as -D into the configuration before
		// calling run with the remaining arguments.
		int rc = ToolRunner.run(new Configuration(), new AdminUtil(), args);
		System.exit(rc);
	}
}
