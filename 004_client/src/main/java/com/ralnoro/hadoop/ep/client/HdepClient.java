package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.HiveHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.security.SecurityUtil;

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
import org.apache.log4j.Logger;

import shadehive.org.apache.hive.jdbc.HiveConnection;

/**
 * The Class HdepClient is the main Java class of the SAS EP Client
 */
public class HdepClient extends Configured {

    /** The java logger */
    private static Logger logger = Logger.getLogger(HdepClient.class);

    /** The map reduce job dispatcher */
    private MapRedDispatcher mapRedDispatcher;

    /** The spark  job dispatcher */
    private SparkDispatcher sparkDispatcher;

    /** The user's name */
    private String userName;

    /** The user's password */
    private String password;

    /**
     * Instantiates a new HdepClient object.
     *
     * @param username
     *            the user name
     * @param password
     *            the password
     */
    public HdepClient(String username, String password) {

        // The user name is used to resolve the doAs identity for every cluster operation.
        userName = username;

        // The password is kept for the life of the client and handed to each dispatcher and to
        // HiveHelper.
        this.password = password;

        // Create a configuration object based on the config files added to the job

        setConf(new Configuration());

        // also make sure the hive-site.xml in the path is added to the conf object

        UtilityFunctions.loadIntoConfigurationFromClasspath(getConf(), "hive-site.xml");

        logger.info("HDEPCLI JAR version: " + com.ralnoro.hadoop.ep.Version.SAS_EP_LOCAL_VERSION + "/" +
                com.ralnoro.hadoop.ep.Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
    }

    /**
     * Gets the user's group information.
     *
     * @return the user's group information
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private UserGroupInformation getUserGroupInformation() throws IOException {
        // The user identity is resolved anew on every call and never cached. Changes to the
        // configuration made after construction apply to later calls.
        return SecurityUtil.getUserGroupInformation(getConf(), userName);
    }

    /**
     * Adds properties to the job
     *
     * @param name
     *            the name of the property
     * @param value
     *            the value of the property
     */
    public void addConfigProperty(String name, String value) {
        getConf().set(name, value);
    }

    /**
     * Returns a specific configuration property.
     *
     * @param name
     *            the property name
     * @return the property value
     */
    public String getConfigProperty(String name) {
        // Returns null when the property is unset.
        return getConf().get(name, null);
    }

    /**
     * Returns the version major.
     *
     * @return the version major
     */
    public int getVersionMajor() {
        // Returns -1 when unset, which getVersion folds into its packed value.
        return getConf().getInt(InputParms.SAS_EP_VERSION_MAJOR.getConfigParm(), -1);
    }

    /**
     * Returns the version minor.
     *
     * @return the version minor
     */
    public int getVersionMinor() {
        return getConf().getInt(InputParms.SAS_EP_VERSION_MINOR.getConfigParm(), -1);
    }

    /**
     * Returns the version delta.
     *
     * @return the version delta
     */
    public int getVersionDelta() {
        return getConf().getInt(InputParms.SAS_EP_VERSION_DELTA.getConfigParm(), -1);
    }

    /**
     * Returns the version implementation.
     *
     * @return the version implementation
     */
    public String getVersionImplementation() {
        // "NOT_SET" marks an unset value. The same sentinel is used by the EP path getters below.
        return getConf().get(InputParms.SAS_EP_VERSION_IMPLEMENTATION.getConfigParm(), "NOT_SET");
    }

    /**
     * Returns the hadoop distribution version.
     *
     * @return the hadoop distribution version
     */
    public String getHdpVersion() {
        // Unlike the other string getters, this one returns null rather than "NOT_SET" when unset.
        return getConf().get(InputParms.SAS_EP_HDP_VERSION.getConfigParm());
    }

    /**
     * Returns the version.
     *
     * @return the version combined from major, minor and delta
     */
    public int getVersion() {
        // Packs the three parts as decimal digits: major 9, minor 4, delta 1 gives ((9*10)+4)*10+1
        // = 941. The result is unambiguous only while minor and delta stay in 0..9. With all three
        // unset (-1 each) the result is ((-10)-1)*10-1 = -111.
        return ((getVersionMajor() * 10) + getVersionMinor()) * 10 + getVersionDelta();
    }

    /**
     * Returns the EP home directory on the cluster.
     *
     * @return the EP home
     */
    public String getEPHome() {
        return getConf().get(InputParms.SAS_EP_HOME.getConfigParm(), "NOT_SET");
    }

    /**
     * Returns the TK path.
     *
     * @return the TK path
     */
    public String getTKPath() {
        return getConf().get(InputParms.SAS_EP_TKPATH.getConfigParm(), "NOT_SET");
    }

    /**
     * Returns the EP playpen directory on the cluster.
     *
     * @return the playpen directory
     */
    public String getTKPlaypen() {
        return getConf().get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "NOT_SET");
    }

    /**
     * Returns the LD_PRELOAD value
     *
     * @return the LD_PRELOAD value
     */
    public String getLDPreload() {
        return getConf().get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), "NOT_SET");
    }

    /**
     * Returns the java classpath
     *
     * @return the java classpath
     */
    public String getEPClassPath() {
        return getConf().get(InputParms.SAS_EP_CLASSPATH.getConfigParm(), "NOT_SET");
    }

    /**
     * Returns the ep configuration time stamp.
     *
     * @return the ep configuration time stamp
     */
    public String getEPConfigTimestamp() {
        return getConf().get(InputParms.SAS_EP_CONFIG_TIMESTAMP.getConfigParm(), "NOT_SET");
    }

    /**
     * Returns the os name.
     *
     * @return the os name
     */
    public String getOsName() {
        return OSInformation.getOsName();
    }

    /**
     * Returns the os architecture.
     *
     * @return the system architecture
     */
    public String getOsArchitecture() {
        return OSInformation.getOsArchitecture();
    }

    /**
     * Augment the EP configuration.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public synchronized void loadEPConfiguration() throws IOException {
        // Synchronized so that concurrent augments do not interleave writes into the shared
        // configuration.
        try {
            // Every exception, including an IOException from augment, is logged and rewrapped in a
            // new IOException.
            getUserGroupInformation().doAs(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    EpConfiguration.augment(getConf());
                    return null;
                }
            });
        } catch (Exception e) {
            logger.error("Exception occurred", e);
            throw new IOException(e);
        }
    }

    /**
     * Checks if a file or directory exists.
     *
     * @param fileName
     *            the file or directory name
     * @return true, if it does exist
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public boolean isExist(final String fileName) throws IOException {
        boolean isExist = false;
        try {
            // Only InterruptedException is wrapped. An IOException from doAs propagates unchanged.
            isExist = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    return UtilityFunctions.isFileExist(getConf(), fileName);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return isExist;
    }

    /**
     * Checks if it is a directory.
     *
     * @param fileName
     *            the file name
     * @return true, if it is a directory
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public boolean isDirectory(final String fileName) throws IOException {
        boolean isDir = false;
        try {
            isDir = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    return UtilityFunctions.isDirectory(getConf(), fileName);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return isDir;
    }

    /**
     * Removes a file.
     *
     * @param pathName
     *            the file name
     * @return true, if successful
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public boolean deleteFile(final String pathName) throws IOException {
        boolean isOk = false;
        try {
            isOk = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    return UtilityFunctions.deleteFolderRecursively(getConf(), pathName);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return isOk;
    }

    /**
     * Creates a new directory includes creation sub directories.
     *
     * @param pathName
     *            the directory path
     * @return true, if successful
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public boolean makeDirectory(final String pathName) throws IOException {
        boolean isOk = false;
        try {
            isOk = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    return UtilityFunctions.makeDirectory(getConf(), pathName);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return isOk;
    }

    /**
     * Copies the given file from local to HDFS.
     *
     * @param srcFile
     *            the local file
     * @param destFile
     *            the destination file
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void copyFromLocalFile(String srcFile, String destFile) throws IOException {
        hdfsCopyFile(srcFile, destFile, true);
    }

    /**
     * Copies the given file from HDFS to local.
     *
     * @param srcFile
     *            the HDFS source file
     * @param destFile
     *            the local destination file
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void copyToLocalFile(String srcFile, String destFile) throws IOException {
        hdfsCopyFile(srcFile, destFile, false);
    }

    /**
     * Is sentry record service installed.
     *
     * @return true, if it is installed
     */
    public boolean isSentryRecordServiceInstalled() {
        return SecurityUtil.isSentryRecordServiceInstalled();
    }

    /**
     * Checks if llap is enabled on this cluster.
     *
     * @return the true, if llap is enabled
     */
    public boolean isHiveLLAP() {
        return UtilityFunctions.isHiveLLAP(getConf());
    }

    /**
     * Returns the native byte order.
     *
     * @return the native byte order
     */
    public int getNativeByteOrder() {
        return OSInformation.getNativeByteOrder();
    }

    /**
     * Creates a new file.
     *
     * @param fileName
     *            the file
     * @return the output stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public OutputStream createFile(final String fileName) throws IOException {
        OutputStream os = null;
        try {
            os = getUserGroupInformation().doAs(new PrivilegedExceptionAction<OutputStream>() {
                public OutputStream run() throws Exception {
                    Path path = new Path(fileName);
                    FileSystem fs = path.getFileSystem(getConf());
                    // FileSystem.create(Path) overwrites an existing file. The returned stream is
                    // open and the caller must close it.
                    return fs.create(path);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return os;
    }

    /**
     * Writes to a file.
     *
     * @param in
     *            the input stream
     * @param fileName
     *            the file
     * @param bufferSize
     *            the buffer size
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void writeToFile(InputStream in, final String fileName, final int bufferSize) throws IOException {

        try {
            getUserGroupInformation().doAs(new PrivilegedExceptionAction<OutputStream>() {
                public OutputStream run() throws Exception {
                    Path path = new Path(fileName);
                    FileSystem fs = path.getFileSystem(getConf());
                    // FileSystem.create(Path) overwrites an existing file at this path.
                    OutputStream out = fs.create(path);
                    if (out != null) {
                        // With close set to true, copyBytes closes both streams, including the
                        // caller's input stream, on success and on failure.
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
     * Opens a file.
     *
     * @param fileName
     *            the file
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public InputStream openFile(final String fileName) throws IOException {
        InputStream is = null;
        try {
            is = getUserGroupInformation().doAs(new PrivilegedExceptionAction<InputStream>() {
                public InputStream run() throws Exception {
                    Path path = new Path(fileName);
                    FileSystem fs = path.getFileSystem(getConf());
                    // The returned stream is open and the caller must close it. A missing file
                    // fails here with an IOException.
                    return fs.open(path);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return is;
    }

    /**
     * Gets the file size.
     *
     * @param fileName
     *            the file or directory
     * @return the file size, -1 if the path is not a file, -2 if it does not exist
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public long getFileSize(final String fileName) throws IOException {
        long is = 0;
        try {
            is = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Long>() {
                public Long run() throws Exception {
                    Path path = new Path(fileName);
                    FileSystem fs = path.getFileSystem(getConf());
                    // Result codes: -2 when the path does not exist, -1 when it exists but is a
                    // directory, otherwise the length in bytes (0 for an empty file).
                    long r = -2;

                    if (fs.exists(path)) {
                        FileStatus fileStatus = fs.getFileStatus(path);
                        if (fileStatus.isFile()) {
                            r = fileStatus.getLen();
                        } else {
                            r = -1;
                        }
                    }
                    return r;
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return is;
    }

    /**
     * Gets the hdmd table metadata as a byte array.
     *
     * @param schema
     *            the schema
     * @param tableName
     *            the table name
     * @return hdmd table metadata
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public byte[] getTableMetadata(String schema, final String tableName) throws IOException {
        byte hdmdXMLBytes[] = null;

        // A null schema falls back to Hive's "default" database. An empty string is passed through
        // unchanged.
        if (schema == null) {
            schema = "default";
        }

        final String fschemaName = schema;
        try {
            hdmdXMLBytes = getUserGroupInformation().doAs(new PrivilegedExceptionAction<byte[]>() {
                public byte[] run() throws Exception {
                    // Uses a JobConf copied from getConf(), so properties added through
                    // addConfigProperty or loadEPConfiguration reach the HCatalog lookup.
                    JobConf conf = new JobConf(getConf());

                    conf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), tableName);
                    conf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), fschemaName);

                    HCatWrapperUtil.configureHCatalog(conf, fschemaName, tableName);

                    Hdmd inputHDMD = HCatWrapperUtil.getHdmd(conf);

                    // Convert the HDMD object into
                    // byte array containing XML

                    return HdmdFactory.createXml(inputHDMD);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return hdmdXMLBytes;
    }

    /**
     * Checks to see whether the table exists.
     *
     * @param schema
     *            the schema
     * @param tableName
     *            the table name
     * @return true, if exists
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public boolean doesTableExist(String schema, final String tableName) throws IOException {
        boolean is = false;

        if (schema == null) {
            schema = "default";
        }
        final String fschemaName = schema;
        try {
            is = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    return MetadataHelper.doesTableExist(getConf(), fschemaName, tableName);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return is;
    }

    /**
     * Serialize arguments vector to a file in HDFS.
     *
     * @param argsVector
     *            the args vector
     * @param tempFolder
     *            the ep temp folder
     * @return the launcher command line
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public String serializeArgumentsVectorToFile(Vector<String> argsVector, String tempFolder) throws IOException {

		// The random UUID keeps concurrent calls sharing one temp folder from overwriting each
		// other's argument file.
		String fileName = tempFolder + "/" + UUID.randomUUID().toString() + ".args";

		ByteArrayOutputStream bufferOS = new ByteArrayOutputStream();
		ObjectOutputStream objectOS = new ObjectOutputStream(bufferOS);
		objectOS.writeObject(argsVector);
		// Flush before toByteArray so that bytes still buffered in the ObjectOutputStream end up
		// in the array.
		objectOS.flush();

		byte buffer[] = bufferOS.toByteArray();

		objectOS.close();
		bufferOS.close();

		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		// The buffer size equals the data length, so the copy is one pass. The serialized form
		// always holds a stream header, so this is never 0.
		writeToFile(bais, fileName, buffer.length);

		StringBuffer dispatchCommand = new StringBuffer();

		// com.ralnoro.hadoop.ep.client.Dispatcher -oozie <tempFolder>/<uuid>.args

		dispatchCommand.append(Dispatcher.class.getName());

		// Resulting command: "<Dispatcher class name> -oozie <tempFolder>/<uuid>.args". The reader
		// of this file must deserialize a Vector<String>.
		dispatchCommand.append(" -oozie ");
		dispatchCommand.append(fileName);

		logger.info("Oozie Java command: [" + dispatchCommand.toString() + "]");

		return dispatchCommand.toString();
    }
    /**
     * Dispatch the client code.
     *
     * @param argsVector
     *            the arguments vector
     * @throws Exception
     */
    public void dispatch(final Vector<String> argsVector) throws Exception {

		final String[] args = UtilityFunctions.getStringArrayFromVector(argsVector);

		Dispatcher dispatcher = new Dispatcher();
		sparkDispatcher = null;
		mapRedDispatcher = null;

		try {
			// Both dispatcher fields are cleared first and one is assigned per call, so
			// getTrackingURL, getJobSummary and waitForCompletion refer to the latest dispatch.
			if (!dispatcher.isSpark(args)) {
				getUserGroupInformation().doAs(new PrivilegedExceptionAction<Void>() {
					public Void run() throws Exception {
						mapRedDispatcher = new MapRedDispatcher(getConf(), args, userName, password);
						mapRedDispatcher.submit();
						return null;
					}
				});
			} else {
				getUserGroupInformation().doAs(new PrivilegedExceptionAction<Void>() {
					public Void run() throws Exception {
						sparkDispatcher = new SparkDispatcher(getConf(), args, userName, password);
						sparkDispatcher.submit();
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			// Exceptions are logged and rethrown unchanged, so callers see the dispatcher's own
			// exception type.
			throw e;
		}
    }

    /**
     * Checks whether the Spark EPCS session is running.
     *
     * @return true, if is spark EPCS is running
     */
    public boolean isSparkEPCSRunning() {
			// The EPCS session state is static, so it is shared by all HdepClient instances in the
			// JVM.
			return SparkEPCSDispatcher.isSessionRunning();
    }

    /**
     * Start EP Spark command server.
     *
     * @param argsVector
     *            the args vector that the EPCS program takes
     * @return the job id associated with the EPCS session
     * @throws Exception
     */
    public String startSparkEPCS(final Vector<String> argsVector) throws Exception {

		final String[] args = UtilityFunctions.getStringArrayFromVector(argsVector);

		try {
			String result = getUserGroupInformation().doAs(new PrivilegedExceptionAction<String>() {
				public String run() throws Exception {
					SparkEPCSDispatcher epcsDispatcher = new SparkEPCSDispatcher(getConf(), args, userName, password);
					return epcsDispatcher.startSparkEPCS();
				}
			});

			return result;
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw e;
		}
    }

    /**
     * Stops EP Spark command server.
     *
     * @throws Exception
     */
	public void stopSparkEPCS() throws Exception {

		try {
			// Stopping works on the static session and needs no user identity, so it runs outside
			// doAs.
			SparkEPCSDispatcher.stopSparkEPCS();
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw e;
		}
	}

	/**
	 * Launch Scala as a EP session.
	 *
	 * @param argsVector
	 *            the args vector that the EPCS program takes
	 * @return the job status
	 * @throws Exception
	 */

    public int executeScalaProgram(final Vector<String> argsVector) throws Exception {

		final String[] args = UtilityFunctions.getStringArrayFromVector(argsVector);

		try {
			Integer result = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Integer>() {
				public Integer run() throws Exception {
					SparkEPCSDispatcher epcsDispatcher = new SparkEPCSDispatcher(getConf(), args, userName, password);

					// The boolean result is mapped to 0 for success and -1 for failure.
					if (epcsDispatcher.executeScalaProgram()) {
						return 0;					
					} else {
						return -1;
					}
				}
			});

			return result;
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			throw e;
		}
    }

    /**
     * Gets the tracking URL.
     *
     * @return the tracking url
     */
    public String getTrackingURL() {

        // Precedence order: map reduce dispatcher, then Spark dispatcher, then a running EPCS
        // session. Null means nothing has been dispatched and no session is running.
        if (mapRedDispatcher != null) {
            return mapRedDispatcher.getTrackingURL();
        } else if (sparkDispatcher != null) {
            return sparkDispatcher.getTrackingURL();
        } else if (SparkEPCSDispatcher.isSessionRunning()) {
            return SparkEPCSDispatcher.getSessionTrackingURL();
        } else {
            return null;
        }
    }

    /**
     * Gets the job summary.
     *
     * @return job summary
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public JobSummary getJobSummary() throws IOException {

        // An EPCS session has no summary here, so this returns null unless dispatch() has run.
        if (mapRedDispatcher != null) {
            return mapRedDispatcher.getJobSummary();
        } else if (sparkDispatcher != null) {
            return sparkDispatcher.getJobSummary();
        } else {
            return null;
        }
    }

    /**
     * Get the job summary.
     *
     * @param jobNumber
     *            the job number
     * @return job summary
     */
    public JobSummary getJobSummary(int jobNumber) {

        // Per-job summaries exist only for map reduce. A Spark dispatch yields null here.
        if (mapRedDispatcher != null) {
            return mapRedDispatcher.getJobSummary(jobNumber);
        } else {
            return null;
        }
    }

    /**
     * Wait for completion.
     *
     * @return 0 on success, -1 otherwise
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public int waitForCompletion() throws IOException {

        try {
            Integer rc = getUserGroupInformation().doAs(new PrivilegedExceptionAction<Integer>() {
                public Integer run() throws Exception {
                    // Spark is checked first. With no dispatcher at all the result is -1, the same
                    // as a failed job.
                    if (sparkDispatcher != null) {
                        if (sparkDispatcher.waitForCompletion()) {
                            return 0;
                        }
                    } else {
                        if (mapRedDispatcher != null && mapRedDispatcher.waitForCompletion()) {
                            return 0;
                        }
                    }
                    return -1;
                }
            });
            return rc;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Handle Hive delegation token request by retrieving it via HiveServer2 JDBC connection.
     *
     * @return the file name to where the token is written, or null if security is not enabled
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public synchronized String handleHiveDelegationToken(final String hiveServer, final int hivePort,
            final String schemaName, final String tempDir)
            throws IOException {

        // Without Hadoop security there is no token to fetch, and callers get null rather than a
        // file name.
        if (!UserGroupInformation.isSecurityEnabled()) {
            return null;
        }

        try {
            return getUserGroupInformation().doAs(new PrivilegedExceptionAction<String>() {
                public String run() throws Exception {
                    String portString = null;

                    // A zero or negative port is passed on as null rather than "0".
                    if (hivePort > 0) {
                        portString = new Integer(hivePort).toString();
                    }
                    return extractHiveDelegationToken(hiveServer, portString, schemaName, tempDir);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Handle Hive metastore delegation token request by retrieving it from Hive metastore via the
     * HiveMetaStoreClient.
     *
     * @return the file name to where the token is written, or null if security is not enabled
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public synchronized String handleHiveMetastoreDelegationToken(final String tempDir) throws IOException {

        // Same rule as the HiveServer2 path: null when security is off.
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

    /**
     * Extract the Hive delegation token from Hive server via the HiveConnection with principal for hive
     * on JDBC connection.
     *
     * @param hiveServer
     *            the hive server host name
     * @param hivePort
     *            the Hive server port
     * @param schemaName
     *            the name of the Hive schema ("default")
     * @param tempDir
     *            the temporary directory to dump the resulting delegation token
     * @return the temporary file now containing the Hive delegation token
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private String extractHiveDelegationToken(String hiveServer, String hivePort, String schemaName, String tempDir)
            throws IOException {
        Configuration config = getConf();

        // Inside doAs, getCurrentUser is the identity chosen by SecurityUtil. This local name
        // shadows the userName field. It is the token owner passed below.
        String userName = UserGroupInformation.getCurrentUser().getShortUserName();
        String principal = config.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());

        logger.info("Extracting Hive delegation token from JDBC connection: [" + principal + "]");
        HiveHelper hiveHelper = new HiveHelper(config, hiveServer, hivePort, userName, password, null, false);

        Connection hiveConnection = null;
        try {
            hiveConnection = hiveHelper.getConnection(schemaName, true);

            String tokenString = null;

            // Compare the exact runtime class name to pick the cast. The shaded and unshaded
            // HiveConnection classes are unrelated types, so a cast to the wrong one throws
            // ClassCastException. A subclass of the shaded class does not match this name and goes
            // to the unshaded cast.
            if (hiveConnection.getClass().getName().equals("shadehive.org.apache.hive.jdbc.HiveConnection")) {
                // The second argument is the renewer principal read from HiveConf. It may be null
                // if hive-site.xml does not set it.
                tokenString = ((HiveConnection) hiveConnection).getDelegationToken(userName, principal);
            } else {
                tokenString = ((org.apache.hive.jdbc.HiveConnection) hiveConnection).getDelegationToken(userName,
                        principal);
            }

            Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();

            // HiveServer2 returns the token in URL-safe string form, so it has to be decoded into
            // a Token before it can be written out.
            delegationToken.decodeFromUrlString(tokenString);

            return UtilityFunctions.writeTokenToFile(config, tempDir, delegationToken);

        } catch (SQLException se) {

            logger.error("Exception occurred", se);
            throw new IOException(se);

        } finally {

            // An IOException thrown from this finally block replaces any exception already leaving
            // the try block. Only the close failure then reaches the caller.
            if (hiveConnection != null) {
                try {
                    hiveConnection.close();
                } catch (SQLException se2) {
                    logger.error("Exception occurred", se2);
                    throw new IOException(se2);
                }
            }
        }
    }

    /**
     * Extract the Hive metastore delegation token from Hive metastore via the HiveMetaStoreClient with
     * the HiveServer2 Kerberos principal.
     *
     * @param tempDir
     *            the temporary directory to dump the resulting delegation token
     * @return the temporary file now containing the Hive metastore delegation token
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private String extractHiveMetastoreDelegationToken(String tempDir) throws IOException {
        Configuration config = getConf();

        String userName = UserGroupInformation.getCurrentUser().getShortUserName();
        String principal = config.get(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.toString());

        HiveMetaStoreClient metaStoreClient = null;
        try {
            logger.info("Extracting HiveMetaStore delegation token from HiveMetaStoreClient: [" + principal + "]");

            metaStoreClient = MetadataHelper.getHiveMetaStoreClient(config);

            // The first argument is the token owner (the current short user name). The second is
            // the renewer principal, which may be null if unset.
            String tokenString = metaStoreClient.getDelegationToken(userName, principal);

            Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();

            delegationToken.decodeFromUrlString(tokenString);

            return UtilityFunctions.writeTokenToFile(config, tempDir, delegationToken);

        } catch (Exception e) {

            logger.error("Exception occurred", e);
            throw new IOException(e);

        } finally {

            // The closing step is a static MetadataHelper call that takes no client argument. It
            // runs only when a client was actually obtained.
            if (metaStoreClient != null) {
                MetadataHelper.closeHiveMetaStoreClient();
            }
        }
    }

    /**
     * FS file copy.
     *
     * @param srcFile
     *            the source file
     * @param destFile
     *            the destination file
     * @param isFromLocal
     *            true to copy from local to the file system, false to copy from the file system to local
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void hdfsCopyFile(final String srcFile, final String destFile, final boolean isFromLocal)
            throws IOException {

        try {
            getUserGroupInformation().doAs(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    if (isFromLocal) {
                        Path dest = new Path(destFile);

                        FileSystem fs = dest.getFileSystem(getConf());
                        // A local source goes through copyWindowsUNCFileToJavaTemp first, and the
                        // path it returns is the one copied.
                        String srcFile1 = UtilityFunctions.copyWindowsUNCFileToJavaTemp(srcFile);
                        Path src = new Path(srcFile1);

                        fs.copyFromLocalFile(src, dest);
                    } else {
                        Path src = new Path(srcFile);
                        Path dest = new Path(destFile);

                        FileSystem fs = src.getFileSystem(getConf());
                        // The source is resolved against its own file system from the
                        // configuration; the destination is a local path.
                        fs.copyToLocalFile(src, dest);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Every failure, IOException included, is logged and rewrapped, so callers see the
            // original as the cause.
            logger.error("Exception occured", e);
            throw new IOException(e);
        }
    }
}
