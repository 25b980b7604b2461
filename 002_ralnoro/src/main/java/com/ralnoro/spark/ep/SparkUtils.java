/*
 * Gathers static helpers that a Spark-side component uses for setup, code generation and
 * diagnostics. Configuration is read from spark-defaults.conf, searched on the classpath first and
 * then in SPARK_CONF_DIR, and from an XML site file found through a user setting, the classpath or
 * fixed HDFS paths. User-supplied Scala code is wrapped in a driver class template, and the class
 * name passed in can come from generateClassNameFromCode, which hashes that code with SHA-256. The
 * other methods log class loaders, accumulators, stage, task and query-plan details, detect a Hive
 * warehouse direct-reader setup, and put a Hive delegation token into the current Hadoop user's
 * credentials. The shared state is the logger, the number formatter, the guarded digest name and
 * the template string.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.spark.ep.protocol.TaskTerminationResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Guard;
import java.security.GuardedObject;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Properties;
import java.util.PropertyPermission;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.spark.SparkConf;
import org.apache.spark.scheduler.StageInfo;
import org.apache.spark.scheduler.TaskInfo;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan;
import org.apache.spark.sql.execution.QueryExecution;

import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.collection.convert.Decorators;

public class SparkUtils
{
    /**
     * Formats with a grouping separator every three digits and at most two fraction digits:
     * 1234567.891 becomes "1,234,567.89" and 12.50 becomes "12.5".
     */
    public static final DecimalFormat formatter = new DecimalFormat("###,###.##");

    private final static ClientLogger logger = ClientLogger.getLogger(SparkUtils.class);

    /**
     * Holds the digest algorithm name behind a guard. getObject checks the guard before returning
     * the name, so generateClassNameFromCode only gets "SHA-256" when that check passes.
     */
    private static final GuardedObject guardedHashFunction;
    static {
        // The guard is permission to read the java.home system property. Its checkGuard consults
        // the installed SecurityManager, if any, and passes silently when none is installed.
        final Guard guard  = new PropertyPermission("java.home", "read");
        guardedHashFunction = new GuardedObject("SHA-256", guard);
    }

    /**
     * Scala template for the generated driver; the class extends AbstractDriver and forwards its
     * args. Each marker must stand alone on its line, because the generators trim every line and
     * compare the whole line, ignoring case. "$CLASSNAME" becomes the class name, and
     * "$APPLICATION_CODE" becomes the user code placed inside drive().
     */
    private static final String DRIVER_SKELETON_CODE =
            "import com.ralnoro.spark.ep.drivers._\n" +
                    "\n" +
                    "class\n" +
                    "$CLASSNAME\n" +
                    "( args: Array[String] ) extends AbstractDriver( args: Array[String] )\n" +
                    "{\n" +
                    "\n" +
                    "  override def drive(): Unit =\n" +
                    "  {\n" +
                    "    $APPLICATION_CODE\n" +
                    "  }\n" +
                    "}\n" +
                    "\n";


    /**
     * Returns an open stream over spark-defaults.conf, which the caller must close. The context
     * loader's classpath is searched first, so a copy found there wins over one in SPARK_CONF_DIR.
     * A FileNotFoundException is thrown when the file-system path is missing or names a directory.
     */
    public static InputStream createSparkConfInputStream() throws IOException {
        // first search the CLASSPATH for spark-defaults.conf file
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream stream = classLoader.getResourceAsStream("spark-defaults.conf");
        if (stream == null) {
            // second search in the file system
            String sparkConfDir = System.getenv("SPARK_CONF_DIR");
            if (sparkConfDir == null) {
                logger.warn("Environment variable SPARK_CONF_DIR is not set.");
            }

            // The directory and file name are joined with the platform separator reported by
            // OSInformation.
            File sparkConfFile = new File(sparkConfDir + OSInformation.getFileSeparator() + "spark-defaults.conf");

            if (!sparkConfFile.exists() || !sparkConfFile.isFile()) {
                throw new FileNotFoundException("Spark configuration file spark-defaults.conf was not found.");
            }

            stream = new FileInputStream(sparkConfFile);
        }

        return stream;
    }

    /**
     * Properties.load accepts the whitespace-separated "key value" lines of spark-defaults.conf as
     * well as the "=" and ":" separators. The stream is closed in finally, even when parsing
     * fails.
     */
    public static Properties getSparkConfProperties() throws IOException {
        InputStream stream = createSparkConfInputStream();

        Properties sparkConfProperties = new Properties();
        try {
            sparkConfProperties.load(stream);
        } finally {
            stream.close();
        }

        return sparkConfProperties;
    }

    /**
     * The method loads the contents of the spark-defaults.conf file into
     * the System Properties structure.
     *
     * @return The updated System Properties structure.
     */
    public static Properties loadSparkConfIntoSystemProperties() throws IOException {
        // Keys from the file are merged into the JVM-wide system properties and replace any
        // existing value under the same key. Every later System.getProperty call in the process
        // sees the change.
        final InputStream stream = createSparkConfInputStream();
        try {
            System.getProperties().load(stream);
        } finally {
            stream.close();
        }

        return System.getProperties();
    }

    /**
     * Parses the file the same way as getSparkConfProperties, into a fresh Properties object, and
     * leaves the system properties untouched.
     */
    public static Properties loadSparkConfIntoProperties() throws IOException {
        final InputStream stream = createSparkConfInputStream();
        final Properties sparkProps = new Properties();
        try {
            sparkProps.load(stream);
        } finally {
            stream.close();
        }
        return sparkProps;
    }

    /**
     * Return the path to the JAR file that houses theClass, based on the
     * location of its class resource.
     *
     * @return The JAR path, or null if the class resource cannot be found
     *         or its path does not start with "file:".
     */
    public static String getJARPathForClass( Class<?> theClass)
            throws IllegalStateException
    {
        // The leading '/' makes the resource name absolute. For a class inside a jar, the URL path
        // looks like "file:/opt/lib/sasep.jar!/com/ralnoro/spark/ep/SparkUtils.class", and the result
        // is "/opt/lib/sasep.jar".
        URL classLocation =
                theClass.getResource('/' + theClass.getName().replace(".", "/") + ".class");
        // For a class inside a jar, the URL has the jar: scheme and its getPath keeps the inner
        // "file:" URL, which the check below relies on. A class in a plain directory has a file:
        // URL whose path starts with "/", so that case returns null, as does a missing resource.
        // Decoding example: "file:/opt/my%20lib/x+y.jar!/a/B.class" gives "/opt/my lib/x+y.jar".
        if (classLocation != null) {
            String jarPath;
            try {
                // '+' is kept literal, since URL paths do not encode spaces as '+'.
                jarPath = URLDecoder.decode(classLocation.getPath().replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // The JVM always supports UTF-8; this wrap only turns the checked exception into
                // an unchecked one.
                throw new IllegalStateException(e);
            }
            if (jarPath.startsWith("file:")) {
                // strip off leading URL intro, and the internal pathway inside the jar, if present
                return jarPath.substring("file:".length(), jarPath.lastIndexOf("!"));
            }
        }

        return null;
    }

    /**
     * Logs the URL of each class already loaded by the given loader, read from ClassLoader's
     * private "classes" field through reflection. Any exception, such as the field being absent or
     * inaccessible, is caught and logged, and the method returns normally.
     */
    @SuppressWarnings("unchecked")
    public static void dumpClasses( ClassLoader loader )
    {
        logger.info( "Classes in class loader: " + loader.getClass().getName() + " " + loader.hashCode() );

        try
        {
            Field classField = ClassLoader.class.getDeclaredField( "classes" );
            classField.setAccessible( true );
            Vector<Class<?>> classes = (Vector<Class<?>>) classField.get( loader );

            for( Class<?> cls : classes )
            {
                // The leading '/' makes the lookup absolute. The logged URL shows the jar or
                // directory each class came from, or null if the resource is not visible.
                URL location = cls.getResource( '/' + cls.getName().replace( '.', '/' ) + ".class" );
                logger.info( "    " + location );
            }
        }
        catch( Exception e )
        {
            logger.error( "Exception occurred", e );
        }
    }

    /**
     * Logs the loader and, when isDumpJars is true, its URLs, then recurses up the parent chain
     * until a loader has no parent. A null loader means the thread's context loader. The level is
     * decremented before each recursion, so a chain started at 0 is labelled 0, -1, -2 and so on.
     */
    public static void dumpClassLoader( ClassLoader loader, int level, boolean isDumpJars )
    {
        if( loader == null )
        {
            loader = Thread.currentThread().getContextClassLoader();
        }

        logger.info( "==========================================================================================" );
        logger.info( "Level: " + level + ") Classloader " + loader + " JAR files:" );
        logger.info( "==========================================================================================" );

        if( isDumpJars )
        {
        /*
           Check if CLASSPATH is provided and use it.
           If this fails then print error information.
        */
            if( loader instanceof URLClassLoader )
            {
                // Only URLClassLoader exposes its search path; any other loader gets a single
                // message instead.
                URLClassLoader ucl = (URLClassLoader)loader;
                URL[] urls = ucl.getURLs();

                for( int i = 0; i < urls.length; i++ )
                {
                    logger.info( "    " + urls[i].getPath() );
                }
            }
            else
            {
                logger.info( "Failed to dump Java CLASSPATH. ClassLoader is not an instance of URLClassLoader." );
            }
        }

        if( loader.getParent() != null )
        {
            logger.info( "  ==> found a parent class loader. See level " + --level );
            dumpClassLoader( loader.getParent(), level, isDumpJars );
        }
    }

    /**
     * This is just one version of the loadSASEPSite method
     */
    public static Configuration loadSASEPSiteV1(Configuration config) throws IOException {
        // Search for the configuration file in the CLASSPATH.
        final URL url = UtilityFunctions.loadConfigurationFileFromClasspath("sasep-site.xml");
        // A classpath copy wins and is returned in a fresh Configuration built from the defaults
        // plus that resource. The config argument is never merged into the result.
        if (url != null) {
            final Configuration sasepSite = new Configuration();
            sasepSite.addResource(url);
            logger.info("SAS/EP site configuration file has been loaded. [" + url + "]");
            return sasepSite;
        } else {
            // Search for the configuration file in HDFS.
            if (config == null) {
                config = new Configuration();
            }
            // Here the user setting only changes which HDFS path is tried, with the fixed path as
            // its default. A missing file yields null rather than an exception.
            String configFileName = config.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm(),
                    "/sas/ep/config/ep-config.xml");
            Path configPath = new Path(configFileName);

            // The path's scheme, or the default file system of config when the path has none,
            // decides which file system is queried.
            FileSystem fs = configPath.getFileSystem(config);
            if (fs.exists(configPath)) {
                final Configuration sasepSite = new Configuration();
                // The opened stream is handed to the new Configuration and is not closed here.
                InputStream inputXML = fs.open(configPath);

                sasepSite.addResource(inputXML);

                logger.info("SAS/EP configuration file has been loaded from HDFS. [" + configPath + "]");

                return sasepSite;
            } else {
                logger.warn("SAS/EP configuration file [" + configPath + "] was not found.");
                return null;
            }
        }
    }

    /**
     * Loads the SAS/EP configuration file. The search order is:
     * 1) The config file specified by the user.
     * 2) sasep-site.xml in the CLASSPATH.
     * 3) ep-config.xml, then sasep-site.xml, in the default HDFS location.
     */
    public static Configuration loadSASEPSite(Configuration config) throws IOException {
        // A null argument is replaced so the user setting and the file-system lookups still have a
        // Configuration to read. The argument is only consulted; the method returns a new
        // Configuration, returns null or throws.
        if (null == config) {
            config = new Configuration();
        }

        // Check for user specified parms first.
        String userConfigFile = config.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm());
        // An explicitly configured file takes priority and has no fallback. If it does not exist,
        // an IOException is thrown instead of trying the classpath or the default paths.
        if (userConfigFile != null) {
            Path userConfigPath = new Path(userConfigFile);

            FileSystem fs = userConfigPath.getFileSystem(config);
            if (fs.exists(userConfigPath)) {
                final Configuration sasepSite = new Configuration();
                InputStream inputXML = fs.open(userConfigPath);

                sasepSite.addResource(inputXML);

                logger.info("SAS/EP user provided configuration file has been loaded from HDFS. [" +
                        userConfigPath + "]");

                return sasepSite;
            } else {
                throw new IOException("User provided SAS EP configuration file " + userConfigFile + " not found.");
            }
        }

        // Search for the config file in the CLASSPATH.
        final URL url = UtilityFunctions.loadConfigurationFileFromClasspath("sasep-site.xml");
        if (url != null) {
            final Configuration sasepSite = new Configuration();
            sasepSite.addResource(url);
            logger.info("SAS/EP site configuration file has been loaded. [" + url + "]");
            return sasepSite;
        }

        // Search for the default config filename in HDFS.
        Path configPath = new Path("/sas/ep/config/ep-config.xml");
        FileSystem fs = configPath.getFileSystem(config);
        if (!fs.exists(configPath)) {
            logger.warn("SAS/EP configuration file [" + configPath + "] was not found.");

            // Search for the alternate config filename in HDFS.
            configPath = new Path("/sas/ep/config/sasep-site.xml");
            fs = configPath.getFileSystem(config);
            if (!fs.exists(configPath)) {
                logger.warn("SAS/EP configuration file [" + configPath + "] was not found.");
                return null;
            }
        }

        // At this point configPath names whichever of the two default files exists, and fs is the
        // file system it was checked on.
        final Configuration sasepSite = new Configuration();
        InputStream inputXML = fs.open(configPath);
        sasepSite.addResource(inputXML);

        logger.info("SAS/EP configuration file has been loaded from HDFS. [" + configPath + "]");

        return sasepSite;
    }

    /**
     * Generate a class name based on the SHA256 checksum
     * of its binary source code.
     * @param  code The source code.
     * @return The class name.
     * @throws NoSuchAlgorithmException
     */
    public static String generateClassNameFromCode(byte[] code) throws NoSuchAlgorithmException {
        // getObject runs the guard check and returns "SHA-256". The digest is read as an unsigned
        // number (signum 1) and printed in hex, so the name has no minus sign. Leading zero
        // nibbles are dropped: a digest beginning with byte 0x0a gives a name starting "SHAa", so
        // names can be shorter than the full 67 characters. The same bytes always give the same
        // name, and it holds only letters and digits.
        MessageDigest messageDigest = MessageDigest.getInstance((String)guardedHashFunction.getObject());

        byte[] digest = messageDigest.digest( code );
        String className = "SHA" + new BigInteger(1, digest).toString(16);

        return className;
    }

    /**
     * Builds Scala import lines, each ending in a newline, and returns them as a mutable
     * StringBuffer so the caller can append code after them. The three extra Hive warehouse
     * imports are added only when UtilityFunctions.useHiveWarehouseConnector reports true.
     */
    public static StringBuffer generateScalaImportStatements() {
        StringBuffer sourceCode = new StringBuffer();

        sourceCode.append("import org.apache.spark._\n");
        sourceCode.append("import org.apache.spark.sql._\n");
        sourceCode.append("import org.apache.spark.sql.functions._\n");
        sourceCode.append("import org.apache.spark.SparkContext\n");
        sourceCode.append("import org.apache.spark.SparkContext._\n");
        sourceCode.append("import org.apache.spark.api.java.JavaSparkContext\n");
        sourceCode.append("import org.apache.spark.sql.SparkSession\n");
        sourceCode.append("import org.apache.spark.sql.SparkSession._\n");
        sourceCode.append("import org.apache.spark.storage.StorageLevel\n");
        sourceCode.append("import com.ralnoro.spark.ep.drivers._\n");
        sourceCode.append("import com.ralnoro.spark.ep.functions._\n");
        sourceCode.append("import com.ralnoro.spark.ep._\n");

        if (UtilityFunctions.useHiveWarehouseConnector())
        {
            sourceCode.append("import com.hortonworks.spark.sql.hive.llap.HiveWarehouseBuilder\n");
            sourceCode.append("import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSession\n");
            sourceCode.append("import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl\n");
        }

        return sourceCode;
    }

    /**
     * Reads the template from a resource on the context loader's classpath instead of the
     * constant; a missing resource raises FileNotFoundException. The reader uses the platform
     * default charset, and the caller must close it.
     */
    private static BufferedReader getSkeletonBufferReaderFromFile() throws IOException {
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        final InputStream stream = classLoader.getResourceAsStream("com/ralnoro/access/hadoop/ep/client/Driver.skeleton");
        if (stream == null) {
            throw new FileNotFoundException("Skeleton driver com/ralnoro/access/hadoop/ep/client/Driver.skeleton was not found.");
        }

        InputStreamReader isr =
                new InputStreamReader(stream);

        BufferedReader reader =
                new BufferedReader(isr);

        return reader;
    }

    /**
     * Wraps DRIVER_SKELETON_CODE in a reader so the template can be processed line by line, just
     * like a file.
     */
    private static BufferedReader getSkeletonBufferReaderFromString() {
        final ByteArrayInputStream byteStream =
                new ByteArrayInputStream(DRIVER_SKELETON_CODE.getBytes());

        final InputStreamReader streamReader =
                new InputStreamReader(byteStream);

        return new BufferedReader(streamReader);
    }

    /**
     * Generate the driver application source code from the skeleton.
     *
     * @param  userCode - The array containing the incoming application logic code.
     * @param  className The class name.
     * @return The generated source code.
     */
    public static String generateDriverApplicationCode(byte[] userCode, String className) throws IOException {
        // Each template line is trimmed, so indentation is lost, and a line equal to a marker,
        // ignoring case, is replaced. For className "SHA1f", the lines "class" and "$CLASSNAME"
        // come out as "class\nSHA1f\n". The whole user code, decoded as UTF-8, replaces the
        // "$APPLICATION_CODE" line and keeps its own line breaks. Every output line, including the
        // last, ends with "\n".
        BufferedReader reader = getSkeletonBufferReaderFromString();

        StringBuilder buffer = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Remove any leading and/or trailing white space.
                line = line.trim();

                if (line.equalsIgnoreCase("$CLASSNAME")) {
                    line = className;
                } else if (line.equalsIgnoreCase("$APPLICATION_CODE")) {
                    // Only the marker line was trimmed; the user code is inserted as decoded,
                    // without trimming.
                    line = new String(userCode, StandardCharsets.UTF_8);
                }

                buffer.append(line).append("\n");
            }
        }
        finally {
            reader.close();
        }

        // The full generated source, user code included, goes to the info log.
        logger.info("Generated driver application source code:\n" + buffer.toString());

        return buffer.toString();
    }

    /**
     * This generates the source code into a Scala stub class file.
     * The file is located in the Java temporary directory.
     */
    public static File generateDriverApplicationCodeIntoFile(byte[] userCode, String className) throws IOException {
        // Performs the same substitution as generateDriverApplicationCode and also writes each
        // line to a new file in the Java temp directory. The file name carries a random UUID, so
        // separate calls get separate files. The file is left in place, and deleting it is up to
        // the caller.
        BufferedReader reader = getSkeletonBufferReaderFromString();

        StringBuilder buffer = new StringBuilder();

        String scalaClassFileName = OSInformation.getJavaTempDir() + OSInformation.getFileSeparator() +
                "stub_" + UUID.randomUUID() + ".scala";

        final File scalaClassFile = new File(scalaClassFileName);
        // The writer is opened before the loop and closed after the reader in finally. Content
        // already written before a failure stays in the file.
        final FileWriter writer = new FileWriter(scalaClassFile);

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Remove any leading and/or trailing white space.
                line = line.trim();

                if (line.equalsIgnoreCase("$CLASSNAME")) {
                    line = className;
                } else if (line.equalsIgnoreCase("$APPLICATION_CODE")) {
                    line = new String(userCode, StandardCharsets.UTF_8);
                }

                writer.write(line + "\n");

                buffer.append(line).append("\n");
            }

            writer.flush();
        }
        finally {
            reader.close();
            writer.close();
        }

        logger.info("Generated driver application source code:\n" + buffer.toString());

        return scalaClassFile;
    }

    /**
     * Logs the eleven counters read directly from the accumulator's public fields, without
     * changing them.
     */
    public static void printTaskAccumulator(ThreadInfoAccumulator threadInfoAccumulator) {
        logger.info("Task Accumulator Summary:");
        logger.info("  Number of tasks  .............: " + threadInfoAccumulator.numberOfTasks);
        logger.info("  Number of splits .............: " + threadInfoAccumulator.splitCount);
        logger.info("  Number of data blocks ........: " + threadInfoAccumulator.blocksCount);
        logger.info("  Input records ................: " + threadInfoAccumulator.inputRecords);
        logger.info("  Input bytes ..................: " + threadInfoAccumulator.inputBytesCount);
        logger.info("  Output records ...............: " + threadInfoAccumulator.outputRecords);
        logger.info("  Output bytes .................: " + threadInfoAccumulator.outputBytesCount);
        logger.info("  Transcode errors .............: " + threadInfoAccumulator.transcodeErrors);
        logger.info("  Truncation errors ............: " + threadInfoAccumulator.truncationCount);
        logger.info("  Input buffer reallocations ...: " + threadInfoAccumulator.inputBufferReallocations);
        logger.info("  Output buffer reallocations ..: " + threadInfoAccumulator.outputBufferReallocations);
    }

    /**
     * Logs the same eleven counters, taken from one executor's termination response and labelled
     * with that executor's host name.
     */
    public static void printTaskTerminationSummary(TaskTerminationResponse response) {
        logger.info("Task Accumulator Summary from Executor running on " + response.getLocalHostName() + ":");
        logger.info("  Number of tasks  .............: " + response.getNumberOfTasks());
        logger.info("  Number of splits .............: " + response.getSplitCount());
        logger.info("  Number of data blocks ........: " + response.getBlocksCount());
        logger.info("  Input records ................: " + response.getInputRecords());
        logger.info("  Input bytes ..................: " + response.getInputBytesCount());
        logger.info("  Output records ...............: " + response.getOutputRecords());
        logger.info("  Output bytes .................: " + response.getOutputBytesCount());
        logger.info("  Transcode errors .............: " + response.getTranscodeErrors());
        logger.info("  Truncation errors ............: " + response.getTruncationCount());
        logger.info("  Input buffer reallocations ...: " + response.getInputBufferReallocations());
        logger.info("  Output buffer reallocations ..: " + response.getOutputBufferReallocations());
    }

    /**
     * Logs the id, attempt, name, task count and status string of one Spark stage.
     */
    public static void printEventStageInfo(StageInfo info) {
        logger.info("Stage Info:");
        logger.info("  ID ...................: " + info.stageId());
        logger.info("  Attempt ID ...........: " + info.attemptNumber());
        logger.info("  Name .................: " + info.name());
        logger.info("  Number of tasks ......: " + info.numTasks());
        logger.info("  Status ...............: " + info.getStatusString());
    }

    /**
     * Logs the id, attempt, executor, host, timing values and status of one Spark task.
     */
    public static void printEventTaskInfo(TaskInfo info) {
        logger.info("Task Info:");
        logger.info("  ID ...................: " + info.id());
        logger.info("  Attempt ID ...........: " + info.attemptNumber());
        logger.info("  Executor ID ..........: " + info.executorId() + " on host " + info.host());
        logger.info("  Duration .............: " + info.duration() + " ms");
        logger.info("  Getting results time .: " + info.gettingResultTime() + " ms");
        logger.info("  Status ...............: " + info.status());
    }

    /**
     * Returns the local path of the SAS Embedded Process JAR file.
     * On Windows, if the JAR is on a UNC path, it is copied to a
     * uniquely named folder in the Java temporary directory and
     * the path of that copy is returned instead.
     * @return The local path for the SAS Embedded Process JAR file.
     */
    public static String getSASEPJarFileName() throws IOException {
        // On systems other than Windows, the path from getJARPathForClass is returned as is. On
        // Windows it is converted to backslashes, and a path starting with two backslashes, such
        // as "\\host\dir\x.jar", is treated as a UNC path. That jar is copied to "<java temp
        // dir>\sparkepjar-<uuid>\sasep.jar", and the copy's path is returned. Each such call uses
        // a fresh UUID and so makes a new copy.
        String osName = OSInformation.getOsName().toLowerCase();

        String localSASEPJAR = getJARPathForClass(SparkUtils.class);

        if (osName.startsWith("windows")) {
            assert localSASEPJAR != null;

            // UNC paths will not be handled correctly by the sharing of
            // the SAS JAR so we copy it locally.
            localSASEPJAR = localSASEPJAR.replace("/", "\\");
            if (localSASEPJAR.startsWith("\\\\")) {

                // The JAR file needs to be copied to a local place in the
                // Java temporary directory with a unique generated name.
                String uuid = UUID.randomUUID().toString();
                String javaTempFolder =  OSInformation.getJavaTempDir();
                String tempFolder = javaTempFolder + OSInformation.getFileSeparator() +
                        "sparkepjar-" + uuid;

                String tempSasepjar = tempFolder + OSInformation.getFileSeparator() +
                        "sasep.jar";

                File sourcejar = new File(localSASEPJAR);
                File targetjar = new File(tempSasepjar);

                UtilityFunctions.copyFileUsingStream(sourcejar, targetjar);

                localSASEPJAR = tempSasepjar;
            }
        }

        return localSASEPJAR;
    }


    /**
     * Builds a name only; no file is created and no check is made that the name is free. A
     * trailing '/' is added when the directory lacks one, then "SASEP_" and two random ints in
     * unpadded hex, 1 to 8 digits each, are appended. Example: "/tmp" with 0x7b and -255 gives
     * "/tmp/SASEP_7bffffff01". The directory must be non-empty, because its last character is
     * read.
     */
    public static String createRandomizedFilenameInDirectory(String directory) {
        Random r = new Random();

        String tempName = directory;
        if (tempName.charAt(tempName.length() - 1) != '/') {
            tempName += "/";
        }

        tempName += "SASEP_";
        tempName += Integer.toHexString(r.nextInt());
        tempName += Integer.toHexString(r.nextInt());

        return tempName;
    }

    /**
     * Direct-reader mode requires the exact extension class name in spark.sql.extensions. It also
     * requires either execution mode "SPARK" in any case, or a read mode whose upper-case form
     * starts with "DIRECT_READER"; "direct_reader_v2" qualifies. A matching mode with any other
     * extension does not. Both public overloads pass "NOT_SET" for absent keys, so no argument is
     * null.
     */
    private static boolean isHiveWarehouseConnectorDirectReaderMode(String extension, String executionModeV1, String executionModeV2)
    {
        boolean isDirectReader = false;

        if (extension.equals("com.qubole.spark.hiveacid.HiveAcidAutoConvertExtension") &&
                (executionModeV1.equalsIgnoreCase("SPARK") || executionModeV2.toUpperCase().startsWith("DIRECT_READER"))) {
            isDirectReader = true;
        }

        if (isDirectReader)
        {
            logger.info("Hive Warehouse Connector - Spark Direct Reader mode has been detected.");
        }

        return isDirectReader;
    }

    /**
     * Reads the three settings from a live SparkConf, with each defaulting to "NOT_SET".
     */
    public static boolean isHiveWarehouseConnectorDirectReaderMode(SparkConf sparkConf)
    {
        String extension       = sparkConf.get("spark.sql.extensions", "NOT_SET");
        String executionModeV1 = sparkConf.get("spark.sql.hive.hwc.execution.mode", "NOT_SET");
        String executionModeV2 = sparkConf.get("spark.datasource.hive.warehouse.read.mode", "NOT_SET");

        return isHiveWarehouseConnectorDirectReaderMode(extension, executionModeV1, executionModeV2);
    }

    /**
     * Reads the same settings from spark-defaults.conf instead, through
     * loadSparkConfIntoSystemProperties, so as a side effect the file's entries are merged into
     * the JVM system properties. When the file cannot be found or read, the error is logged and
     * false is returned.
     */
    public static boolean isHiveWarehouseConnectorDirectReaderMode()
    {
        try
        {
            Properties sparkConf   = SparkUtils.loadSparkConfIntoSystemProperties();
            String extension       = sparkConf.getProperty("spark.sql.extensions", "NOT_SET");
            String executionModeV1 = sparkConf.getProperty("spark.sql.hive.hwc.execution.mode", "NOT_SET");
            String executionModeV2 = sparkConf.getProperty("spark.datasource.hive.warehouse.read.mode", "NOT_SET");

            return isHiveWarehouseConnectorDirectReaderMode(extension, executionModeV1, executionModeV2);
        }
        catch (IOException ioe)
        {
            logger.error(ioe.getMessage(), ioe);
            return false;
        }
    }

    /**
     * Writes one info message with the query text, the dataset's logical plan, the query
     * execution's logical and analyzed plans as numbered trees, and the name and child trees of
     * the optimized plan and of its subquery plans. The plans are only rendered as text; the query
     * itself is not run.
     */
    public static void explain(String sqlString, Dataset<?> dataset)
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append("QUERY: ").append(sqlString);

        LogicalPlan logicalPlan = dataset.logicalPlan();

        buffer.append("\nDATASET LOGICAL PLAN Name Node: ").append(logicalPlan.nodeName());
        buffer.append("\nDATASET LOGICAL PLAN:\n").append(logicalPlan.numberedTreeString());

        QueryExecution queryExec = dataset.queryExecution();

        LogicalPlan queryLogicalPlan = queryExec.logical();

        buffer.append("\n\nQUERY EXEC LOGICAL PLAN Name Node: ").append(queryLogicalPlan.nodeName());
        buffer.append("\nQUERY EXEC LOGICAL PLAN:\n").append(queryLogicalPlan.numberedTreeString());
        buffer.append("\n\nQUERY EXEC PLAN Analyzed:\n").append(queryExec.analyzed().numberedTreeString());

        // children holds only the direct children of the optimized root. Each child's treeString
        // shows that child's full subtree, while the root itself appears only by node name.
        Seq<LogicalPlan> optimizedPlans = queryExec.optimizedPlan().children();

        buffer.append("\n\nOptimized plan name node: ").append(queryExec.optimizedPlan().nodeName());
        buffer.append("\nOptimized plan # of children: ").append(optimizedPlans.size());

        // Convert the Scala sequence to a Java list.
        Decorators.AsJava<List<LogicalPlan>> optimizedAsJava =
                JavaConverters.seqAsJavaListConverter(optimizedPlans);

        List<LogicalPlan> optimizedPlanList = optimizedAsJava.asJava();

        for (int i = 0; i < optimizedPlanList.size(); i++)
        {
            buffer.append("\n  Optimized plan children name node: ").append(optimizedPlanList.get(i).nodeName());
            buffer.append("\n  Optimized plan children tree: ").append(optimizedPlanList.get(i).treeString());
        }

        // subqueries gives the plans of subquery expressions held in the optimized root node.
        Seq<LogicalPlan> subqueriesPlans = queryExec.optimizedPlan().subqueries();

        buffer.append("\nSUBQUERIES PLAN. Size: ").append(subqueriesPlans.size());

        // Convert the Scala sequence to a Java list.
        Decorators.AsJava<List<LogicalPlan>> subqueriesAsJava =
                JavaConverters.seqAsJavaListConverter(subqueriesPlans);

        List<LogicalPlan> subqueriesPlanList = subqueriesAsJava.asJava();

        for (int i = 0; i < subqueriesPlanList.size(); i++)
        {
            buffer.append("\n  Name node: ").append(subqueriesPlanList.get(i).nodeName());
            buffer.append("\n  Tree: ").append(subqueriesPlanList.get(i).treeString());
        }

        logger.info(buffer.toString());
    }

    /**
     * Opens a Hive JDBC connection as the current Hadoop user and asks it for a delegation token.
     * The token is stored in that user's credentials so that later work running as this user can
     * present it.
     */
    public static void addHiveDelegationTokensToUserCredential(SparkConf sparkConf) throws IOException
    {
        UserGroupInformation currentUser = UserGroupInformation.getCurrentUser();

        // Both keys must be set. SparkConf.get without a default throws NoSuchElementException,
        // and because this happens before the try, that exception leaves the method unwrapped.
        String jdbcURI = sparkConf.get("spark.sql.hive.hiveserver2.jdbc.url");
        String hivePrincipal = sparkConf.get("spark.sql.hive.hiveserver2.jdbc.url.principal");

        final String userName;
        // The token is requested for the short user name unless this setting is explicitly false;
        // it defaults to true.
        if (sparkConf.getBoolean("spark.yarn.security.credentials.hiveserver2.useShortUserName", true))
        {
            userName = currentUser.getShortUserName();
        }
        else
        {
            userName = currentUser.getUserName();
        }

        // The principal is appended as a URL parameter, giving "<jdbc url>;principal=<principal>".
        String jdbcUrl = jdbcURI + ";principal=" + hivePrincipal;

        try {
            // The connection is opened inside doAs so it runs under the current user's Subject and
            // uses that user's credentials.
            currentUser.doAs((PrivilegedExceptionAction<Void>) () -> {
                Connection hiveConnection = null;

                try {
                    hiveConnection = DriverManager.getConnection(jdbcUrl);

                    final String hiveJAR = getJARPathForClass(hiveConnection.getClass());
                    logger.info("JDBC JAR file: " + hiveJAR);

                    // getDelegationToken is looked up by reflection on the concrete connection
                    // class, so this code compiles without the Hive JDBC driver. A driver lacking
                    // that method throws NoSuchMethodException, which is wrapped below.
                    final Method method = hiveConnection.getClass().getMethod("getDelegationToken", String.class, String.class);
                    final String tokenString = (String) method.invoke(hiveConnection, userName, hivePrincipal);
                    final Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
                    // The returned string is the URL-safe encoding of a token and is decoded into
                    // the token's identifier, password, kind and service.
                    delegationToken.decodeFromUrlString(tokenString);

                    // Add the token under each of its alias names.
                    currentUser.addToken(new Text("hive.jdbc.delegation.token"), delegationToken);
                    currentUser.addToken(new Text("hive.server2.delegation.token"), delegationToken);
                    currentUser.addToken(new Text("hiveserver2ClientToken"), delegationToken);
                } finally {
                    // The connection is closed even when token retrieval or decoding fails.
                    if (hiveConnection != null) {
                        hiveConnection.close();
                    }
                }
                return null;
            });

        }
        catch (Exception e)
        {
            // Any failure inside doAs, including an InterruptedException, is logged and rethrown
            // as an IOException that wraps the cause.
            logger.error("Exception occurred", e);

            throw new IOException(e);
        }
    }
}
