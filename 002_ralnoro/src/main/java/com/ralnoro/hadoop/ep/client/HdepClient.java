package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.HiveHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionDatasetHolder;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.thrift.DelegationTokenIdentifier;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;

import shadehive.org.apache.hive.jdbc.HiveConnection;

/**
 * A client that holds one Hadoop configuration and the user's credentials, and runs each cluster
 * operation as that user. It keeps the last MapReduce or Spark dispatch for tracking URLs, job
 * summaries and completion waits.
 */
public class HdepClient extends Configured {
	private static final ClientLogger logger = ClientLogger.getLogger(HdepClient.class);

	private MapRedDispatcher mapRedDispatcher;
	private SparkDispatcher sparkDispatcher;

	private String userName;
	private CipherInfo userPWDCipherInfo;
	private CipherInfo authTokenCipherInfo;

	private boolean isDatabricks;
	private boolean isSynapse;
	private String clusterId;
	
	private boolean isForceEPCS;
	
	static {
		// Logged once, when the class is loaded.
		String msg = "HDEPCLI JAR version: " + Version.SAS_EP_LOCAL_VERSION + "/" + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION;
		logger.info(msg);
		logger.info("SECURITY enabled: " + UserGroupInformation.isSecurityEnabled());
		if (UserGroupInformation.isSecurityEnabled()) {
			try {
				logger.info("  - Keytab based login: " + UserGroupInformation.isLoginKeytabBased());
				logger.info("  - Ticket based login: " + UserGroupInformation.isLoginTicketBased());
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Create an HDEP client.
	 */
	public static HdepClient createHdepClient() {
		// No user name or credentials are set, so cluster calls use the identity SecurityUtil
		// returns for a null user name.
		return new HdepClient().initialize();
	}

	/**
	 * Create an HDEP client with a user name and a password or authentication
	 * token.
	 * 
	 * @param username	User name (in lower case)
	 * @param password	The user's password
	 * @param token		The authentication token to connect to the cluster
	 */
	public static HdepClient getOrCreateHdepClient(String username, String password, String token) throws IOException {
		// Despite the name, every call creates a new client.
		HdepClient hdepClient = new HdepClient().initialize();
		hdepClient.setUsername(username);
		hdepClient.setPassword(password);
		hdepClient.setAuthToken(token);
		return hdepClient;
	}

	/**
	 * Leaves the configuration unset; the factory methods and the other constructors call
	 * initialize().
	 */
	public HdepClient() {
		super();
	}

	/**
	 * Create an HDEP client with a user name and a password or authentication
	 * token.
	 * 
	 * @param username	User name (in lower case)
	 * @param password	The user's password
	 * @param token		The authentication token to connect to the cluster
	 */
	public HdepClient(String username, String password, String token) throws IOException {
		super();
		initialize();
		setUsername(username);
		setPassword(password);
		setAuthToken(token);
	}

	/**
	 * Create an HDEP client with a user name and a password.
	 * 
	 * @param username	User name (in lower case)
	 * @param password	The user's password
	 */
	public HdepClient(String username, String password) throws IOException {
		this(username, password, null);
	}

	/**
	 * The public no-arg constructor does not call this, so getConf() stays null for such an
	 * instance until a configuration is set. Registering fs.saswebhdfs.impl makes Hadoop resolve
	 * paths with the saswebhdfs scheme to WebHdfsFileSystem. Loading hive-site.xml makes settings
	 * such as the HiveServer2 principal available to the token methods.
	 */
	private HdepClient initialize() {
		setConf(new Configuration());
		UtilityFunctions.loadIntoConfigurationFromClasspath(getConf(), "hive-site.xml");
		getConf().set("fs.saswebhdfs.impl", WebHdfsFileSystem.class.getName());
		return this;
	}

	public void setForceEPCS() {
		isForceEPCS = true;
	}

	/**
	 * Set the HdepClient for Databricks
	 */
	public void setDatabricks() {
		isDatabricks = true;
	}

	/**
	 * Reset the HdepClient from Databricks
	 */
	public void resetDatabricks() {
		isDatabricks = false;
	}

	/**
	 * Set the HdepClient for Synapse
	 */
	public void setSynapse() {
		isSynapse = true;
	}

	/**
	 * Reset the HdepClient from Synapse
	 */
	public void resetSynapse() {
		isSynapse = false;
	}
	
	/**
	 * Set the cluster ID for when EPCS is started for Azure Databricks
	 */
	public void setClusterId(String value) {
		clusterId = value;
	}
	
	/**
	 * Get the cluster ID for when EPCS is started for Azure Databricks
	 */
	public String getClusterId() {
		return clusterId;
	}

	/**
	 * Set the user name
	 * 
	 * @param value		The user name
	 */
	public void setUsername(String value) {
		// The name also goes to WebHdfsFileSystem through a class-level setter, so it is not
		// limited to this instance.
		userName = value;
		WebHdfsFileSystem.setUsername(value);
	}

	/**
	 * Set the user password
	 * 
	 * @param value		The user password
	 */
	public void setPassword(String value) throws IOException {
		// The password is held only as a CipherInfo, which is shared with WebHdfsFileSystem.
		// stopSparkEPCS destroys it.
		userPWDCipherInfo = new CipherInfo(value);
		WebHdfsFileSystem.setPassword(userPWDCipherInfo);
	}

	/**
	 * Set the Authentication Token
	 * 
	 * @param value		The Authentication Token
	 */
	public void setAuthToken(String value) throws IOException {
		authTokenCipherInfo = new CipherInfo(value);
	}

	/**
	 * Does nothing; the cipher info is released by {@link #stopSparkEPCS()}.
	 */
	public void destroyCipherInfo() {
	}

	/**
	 * Every cluster call in this class runs inside doAs with this identity, which is built from
	 * the configuration and the stored user name.
	 */
	private UserGroupInformation getUserGroupInformation() throws IOException {
		return SecurityUtil.getUserGroupInformation(getConf(), userName);
	}

	/**
	 * Validate the security settings
	 * 
	 * @param username	The user name
	 * @return true for valid, false otherwise
	 */
	public boolean validateSecuritySettings(String username) throws IOException {
		// Only a secured, ticket-based login rejects a non-empty user name. Null or empty names,
		// unsecured clusters and keytab logins always pass.
		if (UserGroupInformation.isSecurityEnabled() && UserGroupInformation.isLoginTicketBased()) {
			if ((username != null) && (username.length() > 0)) {
				logger.warn("Cluster is secured with ticket based login. User name should not be specified.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Force the value for a Hadoop configuration parameter.
	 * 
	 * @param name	Name of the configuration parameter
	 * @param value	Value of the configuration parameter
	 */
	public void addConfigProperty(String name, String value) {
		getConf().set(name, value);
	}

	/**
	 * Get the value of a Hadoop configuration parameter.
	 * 
	 * @param name	Name of the configuration parameter
	 * @return		Value of the configuration parameter if set, null otherwise
	 */
	public String getConfigProperty(String name) {
		return getConf().get(name, null);
	}

	/**
	 * Get the Embedded Process major version
	 * @return Embedded Process major version
	 */
	public int getVersionMajor() {
		// -1 means the value has not been loaded; loadEPConfiguration fills these.
		return getConf().getInt(InputParms.SAS_EP_VERSION_MAJOR.getConfigParm(), -1);
	}

	/**
	 * Get the Embedded Process minor version
	 * @return Embedded Process minor version
	 */
	public int getVersionMinor() {
		return getConf().getInt(InputParms.SAS_EP_VERSION_MINOR.getConfigParm(), -1);
	}

	/**
	 * Get the Embedded Process delta version
	 * @return Embedded Process delta version
	 */
	public int getVersionDelta() {
		return getConf().getInt(InputParms.SAS_EP_VERSION_DELTA.getConfigParm(), -1);
	}

	/**
	 * Get the Embedded Process implementation label version
	 * @return Embedded Process implementation label version
	 */
	public String getVersionImplementation() {
		return getConf().get(InputParms.SAS_EP_VERSION_IMPLEMENTATION.getConfigParm(), "NOT_SET");
	}

	/**
	 * Get the Hadoop Data Platform version
	 * @return Hadoop Data Platform version
	 */
	public String getHdpVersion() {
		// Unlike the other getters, this returns null rather than "NOT_SET" when the value is not
		// set.
		return getConf().get(InputParms.SAS_EP_HDP_VERSION.getConfigParm());
	}

	/**
	 * Get the Embedded Process version as an integer, computed as
	 * (major * 10 + minor) * 10 + delta.
	 * @return Embedded Process version as an integer
	 */
	public  int getVersion() {
		// Example: major 9, minor 4, delta 1 gives (9*10+4)*10+1 = 941. Each part is treated as
		// one digit, so 1.12.0 and 2.2.0 both give 220. With nothing loaded, all three parts are
		// -1 and the result is -111.
		return ((getVersionMajor() * 10 + getVersionMinor()) * 10 + getVersionDelta());
	}

	/**
	 * Get the Embedded Process installation home
	 * @return Embedded Process installation home
	 */
	public String getEPHome() {
		return getConf().get(InputParms.SAS_EP_HOME.getConfigParm(), "NOT_SET");
	}

	/**
	 * Get the Embedded Process binaries path.
	 * @return Embedded Process binaries path
	 */
	public String getTKPath() {
		return getConf().get(InputParms.SAS_EP_TKPATH.getConfigParm(), "NOT_SET");
	}

	/**
	 * Get the SAS/TK playpen path on the cluster
	 * @return SAS/TK playpen path
	 */
	public String getTKPlaypen() {
		return getConf().get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "NOT_SET");
	}

	/**
	 * Get the preload libraries to inject in Java
	 * @return Pre-load libraries to inject in Java
	 */
	public String getLDPreload() {
		return getConf().get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), "NOT_SET");
	}

	/**
	 * Get the Java class path for the Java version in the &lt;SAS_EP_HOME&gt;/bin folder
	 * @return Java class path for the Java version in the &lt;SAS_EP_HOME&gt;/bin folder
	 */
	public String getEPClassPath() {
		return getConf().get(InputParms.SAS_EP_CLASSPATH.getConfigParm(), "NOT_SET");
	}

	/**
	 * Get the timestamp when the EP configuration on the cluster was last updated
	 * @return Timestamp when the EP configuration on the cluster was last updated
	 */
	public String getEPConfigTimestamp() {
		return getConf().get(InputParms.SAS_EP_CONFIG_TIMESTAMP.getConfigParm(), "NOT_SET");
	}

	/**
	 * Get the operating system name.
	 * @return The operating system name
	 */
	public String getOsName() {
		return OSInformation.getOsName();
	}

	/**
	 * Get the operating system architecture.
	 * @return The operating system architecture
	 */
	public String getOsArchitecture() {
		return OSInformation.getOsArchitecture();
	}

	/**
	 * Load the Embedded Process configuration into the Hadoop configuration.
	 */
	public synchronized void loadEPConfiguration() throws IOException {
		try {
			// Runs as the client's user. Any failure, checked or not, is logged and rethrown as
			// IOException.
			getUserGroupInformation().doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					EpConfiguration.augment(getConf());
					return null;
				}
			});
		}
		catch (Exception e) {
			logger.error("Exception occurred", e);
			throw new IOException(e);
		}

		// HDP_VERSION is exported into the JVM environment only when the loaded configuration
		// defines it.
		String hdpVersion = getConf().get(InputParms.SAS_EP_HDP_VERSION.getConfigParm());
		if (hdpVersion != null) {
			UtilityFunctions.setJVMEnvironmentVariable("HDP_VERSION", hdpVersion);
		}
	}

	/*
	 * File and directory handling
	 */

	/**
	 * Check if a file or directory exists on the cluster
	 * @param fileName	The name of the file or directory
	 * @return true if a file or directory exist on the cluster, false otherwise
	 */
	public boolean isExist(final String fileName) throws IOException {
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
				public Boolean run() throws Exception {
					return UtilityFunctions.isFileExist(getConf(), fileName);
				}
			}).booleanValue();
		} catch (InterruptedException e) {
			// doAs declares IOException and InterruptedException. The latter is wrapped here so
			// callers only ever see IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Check if a file on the cluster is a directory
	 * @param fileName	The name of the file
	 * @return true if a file on the cluster is a directory, false otherwise
	 */
	public boolean isDirectory(final String fileName) throws IOException {
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
				public Boolean run() throws Exception {
					return UtilityFunctions.isDirectory(getConf(), fileName);
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Delete a file or directory recursively
	 * @param pathName	The name of the file or directory
	 * @return the result of the recursive delete
	 */
	public boolean deleteFile(final String pathName) throws IOException {
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
				public Boolean run() throws Exception {
					return UtilityFunctions.deleteFolderRecursively(getConf(), pathName);
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Create a directory
	 * @param pathName	The name of the directory
	 * @return true if the directory is created, false otherwise
	 */
	public boolean makeDirectory(final String pathName) throws IOException {
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
				public Boolean run() throws Exception {
					return UtilityFunctions.makeDirectory(getConf(), pathName);
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Copy from a local file to an HDFS file
	 * @param srcFile	The name of the local file
	 * @param destFile	The name of the HDFS file
	 */
	public void copyFromLocalFile(String srcFile, String destFile) throws IOException {
		hdfsCopyFile(srcFile, destFile, true);
	}

	/**
	 * Copy from an HDFS file to a local file
	 * @param srcFile	The name of the HDFS file
	 * @param destFile	The name of the local file
	 */
	public void copyToLocalFile(String srcFile, String destFile) throws IOException {
		hdfsCopyFile(srcFile, destFile, false);
	}

	/**
	 * Return true if the cluster is secured by SentryRecordService
	 * @return	true if the cluster is secured by SentryRecordService,
	 * 			false otherwise
	 */
	public boolean isSentryRecordServiceInstalled() {
		return SecurityUtil.isSentryRecordServiceInstalled();
	}

	/**
	 * Return true if Hive LLAP is enabled
	 * @return	true if the Hive LLAP is enabled, false otherwise
	 */
	public boolean isHiveLLAP() {
		return UtilityFunctions.isHiveLLAP(getConf());
	}

	/*
	 * Big Data File Reader misc functions
	 */

	/**
	 * Get the native byte order on the cluster.
	 * @return The native byte order on the cluster
	 */
	public int getNativeByteOrder() {
		return OSInformation.getNativeByteOrder();
	}

	/**
	 * Creates an HDFS file with default replication, permission, and buffer size
	 * @param fileName	The name of the file to create
	 * @return An output stream object to write to the file
	 */
	public OutputStream createFile(final String fileName) throws IOException {
		// The returned stream belongs to the caller, who must close it. FileSystem.create(Path)
		// overwrites an existing file.
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<OutputStream>() {
				public OutputStream run() throws Exception {
					Path path = new Path(fileName);
					FileSystem fs = path.getFileSystem(getConf());
					return fs.create(path);
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Write an input stream to an HDFS file.
	 * @param in		The Java InputStream to write to HDFS file
	 * @param fileName	The name of the file to create
	 */
	public void writeToFile(final InputStream in, final String fileName, final int bufferSize) throws IOException {
		try {
			getUserGroupInformation().doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Path path = new Path(fileName);
					FileSystem fs = path.getFileSystem(getConf());
					// IOUtils.copyBytes with close=true closes both streams when it finishes, so
					// the caller's InputStream is closed here too. If create returned null,
					// nothing is copied and the input stream stays open.
					OutputStream out = fs.create(path);
					if (out != null) {
						IOUtils.copyBytes(in, out, bufferSize, true);
					}
					return null;
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Open an HDFS file with default buffer size
	 * @param fileName	The name of the file to open
	 * @return An input stream object to read from the file
	 */
	public InputStream openFile(final String fileName) throws IOException {
		// The caller must close the returned stream.
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<InputStream>() {
				public InputStream run() throws Exception {
					Path path = new Path(fileName);
					FileSystem fs = path.getFileSystem(getConf());
					return fs.open(path);
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Get the size (length) of a file.
	 * @param fileName	The name of the file
	 * @return the size of the file in bytes,
	 * 			-1 is the file is a directory (use -1 to know if a file is a file or a directory)
	 * 			-2 if the file does not exist
	 */
	
	public long getFileSize(final String fileName) throws IOException {
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<Long>() {
				public Long run() throws Exception {
					Path path = new Path(fileName);
					FileSystem fs = path.getFileSystem(getConf());
					
					// Returns -2 for a missing path and -1 for a directory, so callers must check
					// for negatives before using the value as a length. If the path disappears
					// between exists and getFileStatus, FileNotFoundException is thrown instead.
					if ( !(fs.exists(path))) {
						return -2L;
					}

					FileStatus fileStatus = fs.getFileStatus(path);
					if (fileStatus.isFile()) {
						return fileStatus.getLen();
					}
					return -1L;
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/*
	 * Metadata functions
	 */

	/**
	 * Get the metadata information for a table in the Hive metastore
	 * @param schemaName	The name of the Hive schema
	 * @param tableName		The name of the table
	 * @return	The HDMD information XML document as bytes
	 */
	public byte[] getTableMetadata(String schemaName, String tableName) throws IOException {
		// A null schema means the Hive "default" database.
		if (schemaName == null) {
			schemaName = "default";
		}
		final String fschemaName = schemaName;
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<byte[]>() {
				public byte[] run() throws Exception {
					// The JobConf is copied from getConf(), so properties added through
					// addConfigProperty or loadEPConfiguration reach the HCatalog lookup.
					JobConf conf = new JobConf(getConf());
					// Set the table / schema in the table full name parameter
					conf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), tableName);
					conf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), fschemaName);

					HCatWrapperUtil.configureHCatalog(conf, fschemaName, tableName);

					Hdmd inputHDMD = HCatWrapperUtil.getHdmd(conf);
					return HdmdFactory.createXml(inputHDMD);

				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Check if a Hive table exists in the Hive metastore
	 * @param schemaName	The Hive schema name
	 * @param tableName		The Hive table name
	 * @return true if the table exists, false otherwise
	 */
	public boolean doesTableExist(String schemaName, String tableName) throws IOException {
		// A null schema means the Hive "default" database.
		if (schemaName == null) {
			schemaName = "default";
		}
		final String fschemaName = schemaName;
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
				public Boolean run() throws Exception {
					return MetadataHelper.doesTableExist(getConf(), fschemaName, tableName);
				}
			});
		}
		catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Serialize the argument vector to a temporary HDFS file, this file can then be used as an Oozie dispatch action.
	 * @param argsVector			The same arguments vector as in the transport (dispatch) method
	 * @param tempFolder			The temporary folder where the dispatch file will be saved
	 * @return	The dispatch action for Oozie, this action should be saved into the Oozie javaAction XML element.
	 */
	public String serializeArgumentsVectorToFile(Vector<String> argsVector, String tempFolder) throws IOException {
		// A random UUID keeps dispatch files written to the same folder from colliding.
		String fileName = tempFolder + "/" + UUID.randomUUID() + ".args";
		
		// Serialize the Vector to a temporary file
		ByteArrayOutputStream bufferOS = new ByteArrayOutputStream();
		// The vector is serialized fully in memory first so its byte length is known. That length
		// becomes the copy buffer size, so the file is written in one chunk.
		ObjectOutputStream objectOS = new ObjectOutputStream(bufferOS);
		objectOS.writeObject(argsVector);
		objectOS.flush();
		byte[] buffer = bufferOS.toByteArray();
		
		objectOS.close();
		bufferOS.close();
		// Copy the bytes stream to a file on HDFS
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		writeToFile(bais, fileName, buffer.length);

		// Return the dispatcher class name with the file name
		StringBuilder dispatchCommand = new StringBuilder();
		// The result has the form "<Dispatcher class name> -oozie <tempFolder>/<uuid>.args".
		dispatchCommand.append(Dispatcher.class.getName());
		dispatchCommand.append(" -oozie ");
		dispatchCommand.append(fileName);

		logger.info("Oozie Java command: [" + dispatchCommand + "]");

		return dispatchCommand.toString();
	}
	
	/*
	 * Job dispatching functions
	 */

	/**
	 * Dispatch the SAS code accelerator job to Hadoop.
	 * @param argsVector	The hdep arguments
	 */
	public void dispatch(Vector<String> argsVector) throws Exception {
		final String[] args = UtilityFunctions.getStringArrayFromVector(argsVector);
		// From here on only this job is reported, whichever of the two ran before.
		sparkDispatcher = null;
		mapRedDispatcher = null;
		try {
			// Any of -spark, -databricks or -synapse routes to the Spark path. All other argument
			// sets go to MapReduce.
			if (Dispatcher.isOptionSet(args, "-spark") || Dispatcher.isOptionSet(args, "-databricks") || Dispatcher.isOptionSet(args, "-synapse")) {
				// An EPCS session is started here only when setForceEPCS was called and no session
				// is running.
				if (isForceEPCS && !SessionManager.isSessionRunning()) {
					logger.info("Starting EPCS automatically.");
					startSparkEPCS(argsVector);
				}
				getUserGroupInformation().doAs(new PrivilegedExceptionAction<Void>() {
					public Void run() throws Exception {
						sparkDispatcher = new SparkDispatcher(getConf(), args, userName, userPWDCipherInfo, authTokenCipherInfo);
						sparkDispatcher.submit();
						return null;
					}
				});
			} else {
				getUserGroupInformation().doAs(new PrivilegedExceptionAction<Void>() {
					public Void run() throws Exception {
						mapRedDispatcher = new MapRedDispatcher(getConf(), args, userName, userPWDCipherInfo, authTokenCipherInfo);
						mapRedDispatcher.submit();
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			// Clearing both dispatchers on failure stops getTrackingURL, getJobSummary and
			// waitForCompletion from reporting on an earlier job.
			sparkDispatcher = null;
			mapRedDispatcher = null;
			throw e;
		}
	}

	/**
	 * Returns true if a SAS Embedded Process for Spark is started.
	 * @return	true if a SAS Embedded Process for Spark is started, false otherwise
	 */
	public boolean isSparkEPCSRunning() {
		return SessionManager.isSessionRunning();
	}
	
	/**
	 * Starts a SAS Embedded Process for Spark (with the spark option).
	 * @param argsVector	The hdep arguments
	 * @return Returns the tracking URL of the started or already running session.
	 */
	public String startSparkEPCS(Vector<String> argsVector) throws Exception {
		try {
			// The flags are appended to the caller's vector in place, before the running-session
			// check. Each call appends them again, even when it returns early because a session is
			// already running.
			if (isDatabricks) {
				argsVector.add("-databricks");
			}
			if (isSynapse) {
				argsVector.add("-synapse");
			}
			if (SessionManager.isSessionRunning()) {
				logger.info("The SAS Embedded Process is already started.");
				return SessionManager.getRunningSession().getTrackingURL();
			}
			String[] args = UtilityFunctions.getStringArrayFromVector(argsVector);
			EPCSDispatcher epcsDispatcher = new EPCSDispatcher(getConf(), args, userName, userPWDCipherInfo, authTokenCipherInfo);
			return epcsDispatcher.effectivelyStartSparkEPCS();
		}
		catch (Exception trw) {
			logger.error("Exception occurred", trw);
			throw trw;
		}
	}
	
	/**
	 * Stops the SAS Embedded Process for Spark previously started by the startSparkEPCS method.
	 */
	public void stopSparkEPCS() throws Exception {
		logger.info("Stopping SAS Embedded Process.");
		// Credentials are destroyed only when a session was running. Afterwards both cipher fields
		// are null, and later dispatches or Hive token calls pass null until setPassword and
		// setAuthToken are called again.
		if (SessionManager.isSessionRunning()) {
			SessionManager.closeSession();
			if (authTokenCipherInfo != null) {
				authTokenCipherInfo.destroy();
				authTokenCipherInfo = null;
			}
			if (userPWDCipherInfo != null) {
				userPWDCipherInfo.destroy();
				userPWDCipherInfo = null;
			}
		}
	}

	/**
	 * Get a Hive schema of the specified DataSet (Spark Dataframe)
	 * @param datasetName	the name of the DataSet to get the schema from
	 * @param dbMaxText	the maximum text size for a Hive column
	 * @return the Hive schema as an HDMD XML document
	 */
	public byte[] getDatasetMetadata(String datasetName, int dbMaxText) throws IOException {
		if (!SessionManager.isSessionRunning()) {
			String msg = "The SAS Embedded Process is not started.";
			logger.error(msg);
			throw new IOException(msg);
		}
		
		// A zero or negative limit falls back to 1024.
		if (dbMaxText <= 0) {
			dbMaxText = 1024;
		}
		
		if (SessionManager.isLegacySessionRunning()) {
			RowMetadataRequest request = new RowMetadataRequest();
			request.setDatasetName(datasetName);
			Session session = SessionManager.getRunningSession();
			RowMetadata rowMetadata = session.requestDatasetMetadata(request);
			// Any status other than 4 counts as failure. It is logged at info level and an empty
			// array is returned instead of an exception.
			if (rowMetadata.getStatus() != 4) {
				logger.info("Failed to retrieve metadata for dataset " + datasetName + ":\n"+ rowMetadata.getMessage());
				return new byte[0];
			}
			return SessionDatasetHolder.convertStructTypeToHDMDBytes(rowMetadata.getSchema(), dbMaxText);
		}
		else if (SessionManager.isLivySessionRunning() || SessionManager.isDatabricksSessionRunning()) {
			Session session = SessionManager.getRunningSession();
			// datasetName is inserted verbatim into Scala source, so it must name a value in the
			// remote session. Example: "df" with 1024 gives
			// print(SessionDatasetHolder.convertStructTypeToHDMDString(df.schema, 1024));
			String program = 
					"print(SessionDatasetHolder.convertStructTypeToHDMDString(" + datasetName + ".schema, " + dbMaxText + "));";
			ExecutionRequest request = new ExecutionRequest();
			request.setSourceCode(program.getBytes());
			request.setScalaMode(ScalaMode.SHELL);
			if (session.execute(request, "SCALA")) {
				// The printed HDMD comes back as the request's message. A null or empty message
				// falls through to the empty result below.
				String hdmd = request.getMessage();
				if (hdmd != null && hdmd.length() > 0) {
					return hdmd.getBytes();
				}
			}
		}

		// We did not manage to get metadata information, return an empty array
		return new byte[0];
	}
	
	public String getLastExecutionMessage() {
		// When no session is running, a fixed message is returned instead of querying a session.
		if (SessionManager.isSessionRunning()) {
			return SessionManager.getRunningSession().getLastExecutionMesage();
		}
		else {
			return "The SAS Embedded Process is not started.";
		}
	}
	
	/**
	 * Returns 0 on success and -1 on failure, batch style. A running session is required.
	 */
	public int executeScalaProgram(Vector<String> argsVector) throws Exception {
		if (!SessionManager.isSessionRunning()) {
			throw new IOException("SAS Embedded Process is not started.");
		}
		String[] args = UtilityFunctions.getStringArrayFromVector(argsVector);
		EPCSDispatcher epcsDispatcher = new EPCSDispatcher(getConf(), args, userName, userPWDCipherInfo, authTokenCipherInfo);
		return epcsDispatcher.executeScalaProgram() ? 0 : -1;
	}

	/**
	 * Return the Tracking URL that points to the Job History Server or Spark Server.
	 * @return The Tracking URL that points to the Job History Server or Spark Server,
	 * 		null if no job was previously dispatched or is running.
	 */
	public String getTrackingURL() {
		// MapReduce is checked first, then Spark, then any running EPCS session.
		if (mapRedDispatcher != null) {
			return mapRedDispatcher.getTrackingURL();
		}
		if (sparkDispatcher != null) {
			return sparkDispatcher.getTrackingURL();
		}
		if (SessionManager.isSessionRunning()) {
			return SessionManager.getRunningSession().getTrackingURL();
		}
		return null;
	}

	/**
	 * Get the JobSummary object for a running job or a completed job.
	 * @return The JobSummary object of the job,
	 * 		null if no job was previously dispatched. 
	 */
	public JobSummary getJobSummary() throws IOException {
		if (mapRedDispatcher != null) {
			return mapRedDispatcher.getJobSummary();
		}
		if (sparkDispatcher != null) {
			return sparkDispatcher.getJobSummary();
		}
		return null;
	}

	/**
	 * Get a specific JobSummary object of a running job or a completed job.
	 * @param jobSummary		the number of the JobSummary to retrieve.
	 * @return The JobSummary object of the job,
	 * 		null if no MapReduce job was previously dispatched.
	 */
	public JobSummary getJobSummary(int jobSummary) {
		// Only the MapReduce dispatcher supports per-index summaries. After a Spark dispatch this
		// returns null.
		if (mapRedDispatcher != null) {
			return mapRedDispatcher.getJobSummary(jobSummary);
		}
		return null;
	}

	/**
	 * Wait for the last job to complete
	 * @return	A return code compatible with batch operations, 0 for success, != 0 otherwise. 
	 */
	public int waitForCompletion() throws IOException {
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<Integer>() {
				public Integer run() throws Exception {
					// -1 is also returned when nothing has been dispatched.
					int rc = -1;
					if (sparkDispatcher != null) {
						if (sparkDispatcher.waitForCompletion()) {
							rc = 0;
						}
					} else if (mapRedDispatcher != null) {
						if (mapRedDispatcher.waitForCompletion()) {
							rc = 0;
						}
					}
					
					return rc;
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	/*
	 * Hive functions
	 */

	/**
	 * Extract the Hive delegation token from the Hive server and write it to a file
	 * in the temporary directory
	 * @param hiveServer	The Hive server host name
	 * @param hivePort		The Hive server port
	 * @param schemaName	The name of the Hive schema
	 * @param tempDir		The temporary directory to save the Hive token
	 * @return The result of writing the token file,
	 * 		null if security is not enabled
	 */
	public synchronized String handleHiveDelegationToken(final String hiveServer, final int hivePort, final String schemaName, final String tempDir) throws IOException {
		// If security is not enabled, return immediately
		if (!UserGroupInformation.isSecurityEnabled()) {
			// Returns null when security is off; no token file is written.
			return null;
		}
		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<String>() {
				public String run() throws Exception {
					// A zero or negative port is passed on as null rather than as a number.
					String portString = null;
					if (hivePort > 0) {
						portString = Integer.toString(hivePort);
					}
					return extractHiveDelegationToken(hiveServer, portString, schemaName, tempDir);
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Extract the HiveMetaStore delegation token from the HiveMetaStore and write it
	 * to a file in the temporary directory
	 * @param tempDir		The temporary directory to save the Hive token
	 * @return The result of writing the token file,
	 * 		null if security is not enabled
	 */
	public synchronized String handleHiveMetastoreDelegationToken(final String tempDir) throws IOException {
		// If security is not enabled, return immediately
		if (!UserGroupInformation.isSecurityEnabled()) {
			return null;
		}

		try {
			return getUserGroupInformation().doAs(new PrivilegedExceptionAction<String>() {
				public String run() throws Exception {
					return extractHiveMetastoreDelegationToken(tempDir);
				}
			});
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/*
	 * Token utility functions
	 */

	/**
	 * Extract the Hive delegation token from the Hive server and write it to a file
	 * in the temporary directory
	 * @param hiveServer	The Hive server host name
	 * @param hivePort		The Hive server port
	 * @param schemaName	The name of the Hive schema
	 * @param tempDir		The temporary directory to save the Hive token
	 * @return	the name of the token file
	 */
	private String extractHiveDelegationToken(String hiveServer, String hivePort, String schemaName, String tempDir) throws IOException {
		Configuration config = getConf();
		// This runs inside doAs, so it is the client's user, not the JVM's login user.
		String user = UserGroupInformation.getCurrentUser().getShortUserName();

		// Make sure we use the hive Kerberos principal
		String principal = config.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());
		logger.info("Extracting Hive delegation token from JDBC connection: [" + principal + "]");

		// Get a Hive connection (automatically logged Kerberos ticket of the logged in user)
		HiveHelper hiveHelper = new HiveHelper(config, hiveServer, hivePort, user, userPWDCipherInfo, null, false);
		Connection hiveConnection = null;
	    try {
			hiveConnection = hiveHelper.getConnection(schemaName, false);
			String tokenString = null;
			// The connection may come from either the shaded or the unshaded Hive JDBC driver. The
			// runtime class name decides the cast, and casting to the other class would throw
			// ClassCastException.
			if (hiveConnection.getClass().getName().equals("shadehive.org.apache.hive.jdbc.HiveConnection")) {
				tokenString = ((HiveConnection) hiveConnection).getDelegationToken(user, principal);
			} else {
				tokenString = ((org.apache.hive.jdbc.HiveConnection) hiveConnection).getDelegationToken(user, principal);
			}
			// Convert the token string to a token
			Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
			// The token is exchanged in Hadoop's URL-safe string form.
			delegationToken.decodeFromUrlString(tokenString);

			return UtilityFunctions.writeTokenToFile(config, tempDir, delegationToken);
		} catch (SQLException se) {
			logger.error("Exception occurred", se);
			throw new IOException(se);
        } finally {
        	// An exception thrown while closing replaces any exception already propagating from
        	// the try block.
        	if (hiveConnection != null) {
	            try {
					hiveConnection.close();
				} catch (SQLException se) {
					logger.error("Exception occurred", se);
					throw new IOException(se);
				}
        	}
        }
	}

	/**
	 * Extract the HiveMetaStore delegation token from the HiveMetaStore and write it
	 * to a file in the temporary directory
	 * @param tempDir		The temporary directory to save the Hive token
	 * @return	the name of the token file
	 */
	private String extractHiveMetastoreDelegationToken(String tempDir) throws IOException {
		Configuration config = getConf();
		String user = UserGroupInformation.getCurrentUser().getShortUserName();

		// Make sure we use the Hive Kerberos principal
		String principal = config.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());

		HiveMetaStoreClient metaStoreClient = null;
		try {
			logger.info("Extracting HiveMetaStore delegation token from HiveMetaStoreClient: [" + principal + "]");
			metaStoreClient = MetadataHelper.getHiveMetaStoreClient(config);
			String tokenString = metaStoreClient.getDelegationToken(user, principal);

			// Convert the token string to a token
			Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
			delegationToken.decodeFromUrlString(tokenString);

			return UtilityFunctions.writeTokenToFile(config, tempDir, delegationToken);
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw new IOException(e);
		} finally {
			// closeHiveMetaStoreClient takes no argument. The local client is used only to tell
			// whether one was opened.
			if (metaStoreClient != null) {
				MetadataHelper.closeHiveMetaStoreClient();
			}
		}
	}
	
	private void hdfsCopyFile(final String srcFile, final String destFile, final boolean isFromLocal) throws IOException {
		try {
			getUserGroupInformation().doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					UtilityFunctions.hdfsCopyFile(getConf(), srcFile, destFile, isFromLocal);
					return null;
				}
			});
		} catch (Exception e) {
			// This catches every Exception, so an IOException from the copy comes back wrapped
			// inside another IOException.
			logger.error("Exception occured", e);
			throw new IOException(e);
		}
	}
}
