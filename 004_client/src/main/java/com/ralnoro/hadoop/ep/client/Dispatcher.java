/*
 * Parses a flat command-line array into many option fields, submits either a MapReduce or a Spark
 * job, waits for it to finish, logs a text summary, and under an Oozie launch also writes a binary
 * summary to HDFS. main picks one of two starts. With -oozie, it reads a serialized string Vector
 * from the HDFS file named by args[1] and calls run directly. Otherwise ToolRunner calls run. run
 * layers in the Oozie action configuration when one is named, then calls executeDispatcher inside
 * doAs. executeDispatcher hands the raw arguments to MapRedDispatcher or SparkDispatcher,
 * depending on -spark. The constructor taking args is the only path here that calls parseArguments
 * and then commonArgumentValidation.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.security.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/**
 * 
 * Dispatches Map Reduce or Spark jobs to run on a Hadoop Cluster once arguments have been validated
 * 
 * 
 */
public class Dispatcher extends Configured implements Tool {

    /** 
     * Configuration logger for Dispatcher.
     */
    private static Logger logger=Logger.getLogger(com.ralnoro.hadoop.ep.client.Dispatcher.class);

    // execution status
    static final int RUNNING=1;
    static final int SUCCEEDED=2;
    static final int FAILED=3;
    static final int PREP=4;
    static final int KILLED=5;

    // Class Attributes
    int epServerVersion;
    /**
     * Ordered "name=value" property strings. Each -p option adds one, and so do the -rmscpe,
     * -rmscpt, -rmsem, -rmse and -rmtimeout options, so duplicates are kept in the order they
     * arrive.
     */
    Vector<String> _PROPERTIES;
    /**
     * Column names from repeated -sqlcl options, already trimmed; commonArgumentValidation joins
     * them into sparkSelectColumnList and jobConfSelectColumnList.
     */
    Vector<String> _SPARK_SELECT_COLUMN_LIST;
    /**
     * Raw -t text; traceLevel holds its parsed value, which is 0 when the text is absent or not an
     * integer.
     */
    String traceLevelStr;
    short traceLevel;
    /**
     * userName and password start from the three-argument constructor and are replaced when -u or
     * -pwd is parsed. executeDispatcher passes both to the MapReduce or Spark dispatcher, and
     * userName also picks the identity used by doAs in run.
     */
    String userName;
    String password;
    /**
     * Set only by -epwd; the constructor masks its value in the argument log, as it does for -pwd.
     */
    String encodedPassword;
    String configPath;
    
    /**
     * Stays "default" unless -sn or its alias -db is parsed.
     */
    String inputSchemaName="default";
    String outputSchemaName;
    String scratchSchemaName;
    String hiveServer;
    String hivePort;
    /**
     * Raw -dbmxtxt text. dbMaxTextInt holds the parsed value, which falls back to Short.MAX_VALUE
     * when the text is empty or not an integer, so an unusable value behaves like an absent
     * option.
     */
    private String dbMaxText;
    int dbMaxTextInt=Short.MAX_VALUE;   // 32767 
    String jdbcCustomURI;
    String jdbcProperties;
    
    String inputTableName;
    String outputTableName;
    String outputTableOptions;
    Hdmd inputHDMDObject;

    String inputMetadataFileName;
    String outputMetadataFileName;
    String templateInputMetadataFileName;
    String templateOutputMetadataFileName;
    String outputFolder;
    String epTempFolder;
    String itemStoreFile;
    /**
     * Becomes true only when -is is parsed, at the same moment itemStoreFile is set.
     */
    boolean isItemStore;
    String ds2File;
    String userFormat;
    String keepListFile;
    String keepListColumns;
    String caThreadItemStoreFile;
    String caThreadDS2File;
    String caThreadKeepListFile;
    String caThreadKeepListColumns;
    String caDataItemStoreFile;
    String caDataDS2File;
    String caDataKeepListFile;
    String caDataKeepListColumns;
    String caThreadPartitionByColumns;
    String caThreadLocalOrderByColumns;
    String caDataPartitionByColumns;
    String caDataLocalOrderByColumns;
    String renamedColumns;
    String gridParmsFile;
    String gridWorkerNodes;
    /**
     * Parsed from -gwn; empty or non-numeric text gives 0.
     */
    int gridWorkerNodesInt;
    String outputDelimiter;
    String outputTextQualifier;
    String outputFileType;
    String outputFileFormat;
    String outputRecordFormat;
    String outputFormatClass;
    String outputKeyClass;
    String outputValueClass;
    String mapOutputKeyClass;
    String mapOutputValueClass;
    String inputFileName;
    String inputFortmatClass;
    String combinerClass;
    String groupComparatorClass;
    String mapClass;
    String partitionerClass;
    String reduceClass;
    String reduceTasks;
    String mapTasks;
    String sortComparatorClass;
    String workingDir;
    String sasSessionCEI;
    /**
     * Integer form of -cei, or 0 when the text does not parse; outputCEIInt follows the same rule
     * for -ceiout.
     */
    int sasSessionCEIInt;
    String outputCEI;
    int outputCEIInt;
    String locale;
    /**
     * language and country keep "en" and "US" unless -lang or -country replaces them.
     */
    String language="en";
    String country="US";
 
    String customJar;
    /**
     * epJobType holds the number given with -type. commonArgumentValidation maps it to jobType, so
     * jobType matches -type only after that call.
     */
    int epJobType=JobType.SCORINGACCELERATOR.getType();
    JobType jobType=JobType.SCORINGACCELERATOR;
    /**
     * These boolean switches default to false and turn true only when their flag option is parsed;
     * no later argument can turn one off again.
     */
    boolean isOverwrite;
    boolean isOutSnappyCompress;
    boolean isAsynch;
    boolean isVerbose;
    boolean isKeepTempDir;
    boolean isSpark;
    boolean isOozie;
    String tempHdfsOozieConfigDir;

    // Execution Related attributes
    String bytesPerCharacter;
    /**
     * Parsed from -bpc; empty or non-numeric text gives 1.
     */
    int bytesPerCharacterInt;
    String clientNativeByteOrder;
    /**
     * All three start from the running JVM's OS through OSInformation and are overridden by -cnbo,
     * -osname and -osarch; an unparsable -cnbo gives 0.
     */
    int clientOSByteOrder=OSInformation.getNativeByteOrder();
    String clientOSName = OSInformation.getOsName();
    String clientOSAchitecture=OSInformation.getOsArchitecture();
    

    // Resource Manager parms
    int rmInputThreads;
    int rmOutputThreads;
    int rmComputeThreads;
    int rmOptimalInputBufferSize;
    int rmGridOutputMRConcurrentNode;
    int rmGridOutputMRTasksPerNode;
    /**
     * Resource manager values go through Integer.parseInt or Long.parseLong directly, so a
     * non-numeric value throws NumberFormatException instead of falling back to a default.
     */
    long rmGridOutputTableSize;
    /**
     * The four Spark resource fields also add matching spark.* entries to _PROPERTIES when parsed;
     * for example, -rmsem 4 adds spark.executor.memory=4g.
     */
    int rmSparkExecutors;
    int rmSparkExecutorMemory;
    int rmSparkCoresPerExecutor;
    int rmSparkCoresPerTask;
    /**
     * Parsed from -rmtimeout, which also adds an entry named by
     * InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT's config parameter.
     */
    int rmEpcsTimeOut;
    String scalaProgram;
    String scalaProgramFile;
    /**
     * CLASS by default; -scalamodeshell and -scalamodeclass switch it, and whichever comes last in
     * the arguments wins.
     */
    ScalaMode scalaMode=ScalaMode.CLASS;    
    String sparkSQLStmt;
    /**
     * Filled by commonArgumentValidation: a backquoted comma list for Spark SQL here and a plain
     * comma list in jobConfSelectColumnList. Both are null when no -sqlcl was given.
     */
    String sparkSelectColumnList;
    String jobConfSelectColumnList;
    String sparkSelectOptions;
    
    /**
     * The no-argument form only creates the two empty vectors and leaves every other field at its
     * declared default. main uses this form, so the option fields stay unset unless parseArguments
     * is called later.
     */
    Dispatcher() {
        _PROPERTIES=new Vector<java.lang.String>();
        _SPARK_SELECT_COLUMN_LIST= new Vector<java.lang.String>();
    }
    
    /**
     * Creates a new job dispatcher.
     * 
     * @param args - Arguments to be parsed 
     * @param uName - user name to authenticate the request
     * @param pwd - password
     * @throws IOException  if an I/O error occurs
     */
    Dispatcher(String[] args, String uName, String pwd) throws IOException {
        // Chains to the no-argument constructor first, so the vectors exist before parseArguments
        // adds to them.
        this();
        // The given credentials are stored before parsing, so a -u or -pwd in args overrides them.
        userName=uName;
        password=pwd;
        
        // Parsing and validation run only for two or more elements; a null, empty or
        // single-element array leaves every option at its default.
        if (args!=null && args.length>1) {
            
            // parseArguments throws IOException on an unknown option, so in that case nothing is
            // logged and validation is skipped.
            parseArguments(args);
            logger.info("Dispatcher arguments:");
            // Each element is logged in its own brackets, and the element after -pwd or -epwd is
            // masked; for example, {"-u","u1","-pwd","x"} logs [-u], [u1], [-pwd] and [********].
            for (int i=0;i<args.length;i++) {
                // Do not log password values
                if (i>0 && ("-pwd".equals(args[i-1]) || "-epwd".equals(args[i-1]))) {
                    logger.info("[********]");
                }   else {
                    logger.info("[" + args[i] + "]");
                }
            }
            
            // Validate again arguments
            commonArgumentValidation();
        }
    }
    
    boolean isAsynch() {
        // Reflects -a as parsed by parseArguments; it stays false on an instance built with the
        // no-argument constructor.
        return isAsynch;
    }
    
    boolean isVerbose() {
        // Set by -v during parsing, and also by executeDispatcher when -v appears in its own
        // argument array.
        return isVerbose;
    }

    /**
     * Retrieves the trace level 
     * 
     * @return the trace level
     */
    short getTraceLevel() {
        // Parsed from -t with a 0 fallback, then cast to short, so values outside the short range
        // wrap; for example, 40000 becomes -25536.
        return traceLevel;
    }

    /**
     * Retrieves the integer value for a string
     * 
     * @param value - string representation if integer value
     * @param defValue - default value
     * @return the integer value 
     */
    private int getIntegerValue(String value, int defValue) {
        // Starts at the default, so null or empty text returns it without any attempt to parse.
        int intValue=defValue;
        if (value!=null && value.length()>0) {
            try {
                // Accepts an optional sign followed by decimal digits only. "12" gives 12, while
                // "12x", " 12" or a value above Integer.MAX_VALUE throw NumberFormatException and
                // fall back to defValue.
                intValue=Integer.parseInt(value);
            }   catch (NumberFormatException nfe) {
                intValue=defValue;
            }
        }
        return intValue;
    }

    /**
     * Validates the input values
     */
    private void commonArgumentValidation() {
        // Recomputed on each call from epJobType, which parseArguments sets from -type, or the
        // SCORINGACCELERATOR default when -type is absent.
        jobType=JobType.getJobType(epJobType);
        
        // Build the select columns string
        if (_SPARK_SELECT_COLUMN_LIST.size()>0) {
            // Both lists are built in one pass: Spark SQL gets backquoted identifiers and the job
            // configuration gets bare names. For example, -sqlcl a -sqlcl "b c" gives `a`,`b c`
            // and a,b c.
            StringBuffer sparkBuffer= new StringBuffer();
            StringBuffer jobConfBuffer=new StringBuffer();
            Iterator<String> itCols=_SPARK_SELECT_COLUMN_LIST.iterator();
            while (itCols.hasNext()) {
                String colName=itCols.next();
                sparkBuffer.append("`" + colName + "`");
                jobConfBuffer.append(colName);
                // The separator is added only when another name follows, so neither list ends with
                // a comma.
                if (itCols.hasNext()) {
                    sparkBuffer.append(",");
                    jobConfBuffer.append(",");
                }
            }
            sparkSelectColumnList=sparkBuffer.toString();
            jobConfSelectColumnList=jobConfBuffer.toString();
        }   else {
            // With no -sqlcl columns, both lists are null rather than empty strings, and a
            // repeated call overwrites any earlier value.
            sparkSelectColumnList=null;
            jobConfSelectColumnList=null;
        }
    }

    /**
     * Returns the help string.
     * 
     * @return the help string
     */
    private String getHelp() {

        // parseArguments logs this text for -h, -H or -? just before the JVM exits.
        return new String("\n"
                + " HIVE Options:\n"
                + "   -sn       <SchemaName>\n"
                + "             Specifies the schema name.\n\n"
                + "   -osn      <OutputSchemaName>\n"
                + "             Specifies the output schema name.\n\n"
                + "   -dbport   <PortNumber>\n"
                + "             Specifies the port number of the database server.\n\n"
                + "   -dbserver <ServerName>\n"
                + "             Specifies the name of the Database server to connect to.\n\n"
                + "\n"
                + "Map Reduce Classes:\n"
                + "   -if       <InputFormatClassName>\n"
                + "             Specifies the name of input format class in dot notation.\n\n"
                + "   -of       <OutputFormatClassName>\n"
                + "             Specifies the name of the output format class in dot notation.\n\n"
                + "   -co       <CombinerClassName>\n"
                + "             Specifies the name of the combiner class in dot notation."
                + "   -gco      <GroupCompareClassName>\n"
                + "             Specifies the name of the grouping comparator (GroupComparator) class in dot notation.\n\n"
                + "   -sc       <SortCompareClassName>\n"
                + "             Specifies the name of the sort comparator class in dot notation.\n\n"
                + "   -map      <MapClassName>\n"
                + "             Specifies the name of the map class in dot notation. A map class contains elements that are formed by the combination of a key value and a mapped value.\n\n"
                + "   -par      <PartitionerClassName>\n"
                + "             Specifies the name of the partitioner class in dot notation. A partitioner class controls the partitioning of the keys of the intermediate map-outputs.\n\n"
                + "   -red      <ReduceClassName>\n"
                + "             Specifies the name of the reducer class in dot notation. The reduce class reduces a set of intermediate values that share a key to a smaller set of values.\n\n"
                + "   -okc      <OutputKeyClassName>\n"
                + "             Specifies the name of the output key class in dot notation.\n\n"
                + "   -ovc      <OutputValueClassName>\n"
                + "             Specifies the name of the output value class in dot notation.\n\n"
                + "\n"
                + "Map Reduce additional options:\n"
                + "   -j        <CustomReaderJAR>\n"
                + "             Specifies the JAR file that contains the user provided custom reader.\n\n"
                + "   -p        <List of properties>\n"
                + "             Specifies a property and its value. Property name and value are separated by '=' sign.\n\n"
                + "   -rt       <ReduceTasks>\n"
                + "             Specifies the number of reduce tasks.\n\n"
                + "   -mt       <MapTasks>\n"
                + "             Specifies the number of map tasks.\n\n"
                + "   -wd       <WorkingDir>\n"
                + "             Specifies the name of the HDFS working directory path.\n\n"
                + "\n"
                + "SAS Embedded Process I/O options:\n"
                + "   -f\n"
                + "             Forces deletion of output data directory before running the Map Reduce job.\n\n"
                + "   -id       <InputDataDir>\n"
                + "             Specifies the HDFS path to the Map Reduce input data directory or file name.\n\n"
                + "   -im       <InputMetadataFile>\n"
                + "             Specifies the name of input metadata file on HDFS.\n\n"
                + "   -it       <InputTableName>\n"
                + "             Specifies the input table name.\n\n"
                + "   -tm       <TemplateMetadataFile>\n"            
                + "             Specifies the name of Code Accelerator template metadata file on HDFS.\n\n"
                + "   -od       <OutputDataDir>\n"
                + "             Specifies the name of the directory where the output files will be stored.\n\n"
                + "   -om       <OutputMetadataDir>\n"
                + "             Specifies the name of the directory where the output metadata file will be stored.\n\n"
                + "   -ot       <OutputTableName>\n"
                + "             Specifies the output table name.\n\n"
                + "   -oto      <OutputTableOptions>\n"
                + "             User-specified options that is appended to the Hive CREATE TABLE statement.\n\n"
                + "   -rf       <OutputRecordFormat>\n"
                + "             Specify the format of the output record produced by the Embedded Process Server. Valid formats are: DELIMITED or FIXED.\n\n"
                + "\n"
                + "SAS Embedded Process DS2 options:\n"
                + "   -ds       <DS2Program>\n"
                + "             Specifies the DS2 program that will be executed by the Embedded Process Server.\n\n"
                + "   -is       <ItemStore>\n"
                + "             Specifies the name of the item store that contains the analytic store where the score program is stored.\n\n"
                + "   -gp       <GridParms location>\n"
                + "             Specifies the location of the Grid Parms passed to the Embedded Process.\n\n"
                + "   -kl       <KeepListFileName>\n"
                + "             Specifies the file name that contains the keep columns. The list of keep columns that will supplied to the DS2 program.\n\n"               
                + "   -uf       <ScoreFormatFile>\n"
                + "             Specifies the user defined input format file that will be supplied to the DS2 program.\n\n"               
                + "\n"
                + "SAS Embedded Process Locale options:\n"
                + "   -cei      <NLSCei>\n"
                + "             Specifies the SAS Session encoding.\n\n"
                + "   -locale   <Locale>\n"
                + "             Specifies the locale.\n\n"
                + "   -lang     <Language>\n"
                + "             Specifies the language.\n\n"
                + "   -country  <Country>\n"
                + "             Specifies the country.\n\n"
                + "\n"
                + "SAS Embedded Process additional options:\n"
                + "   -a             Run the model asynchronously.\n\n"
                + "   -tmp      <EP Temporarty folder on HDFS>\n"
                + "             Specifies the Embedded Process temporary folder on HDFS.\n\n"
                + "   -t        <TraceLevel 0-10>\n"           
                + "             Specifies the trace level upon which the Embedded Process Server will run.\n\n"
                + "   -type     <EP Job Type>\n"           
                + "             Specifies the type of MR job the will be executed. Possible values are (SA, CA, CASIN, CASOUT, HPAIN, HPAOUT, LOCAL).\n\n"
                + "   -u        <UserName>\n"
                + "             Specifies the user that will be used to connect to the Hadoop cluster. If not specified, the current OS user will be used.\n\n"
                + "   -pwd      <Password>\n"
                + "             Specifies the user's password.\n\n"
                + "   -v\n"
                + "             Monitors a job and print status in real-time as progress is made.\n\n"
                + "   -keeptemp\n"
                + "             Specifies the temporary folders should not be delete after job completion.\n\n"
        );
    }

    /**
     * Validates per EP Server the arguments passed
     * 
     * @param args - arguements to be validated
     * @return <code>true</code> if the arguments are valid
     * @throws IOException if an I/O error occurs
     */
    boolean parseArguments(String[] args) throws IOException {
        // Walks the array once, left to right. Options that take a value read it with ++argIndex,
        // which also moves the loop past that value. So in "-u -f" the "-f" is taken as the user
        // name, and a value-taking option in last place throws ArrayIndexOutOfBoundsException.
        String currentArg=null;
        for (int argIndex=0;argIndex<args.length;argIndex++) {
            currentArg=args[argIndex]; 
            // Several options have aliases: -dbserver/-hiveserver, -dbport/-hiveport and -sn/-db
            // each set one field. When an option repeats, the last value wins, except for -p and
            // -sqlcl, which accumulate.
            if ( (currentArg!=null && currentArg.equals("-dbserver")) || (currentArg!=null && currentArg.equals("-hiveserver")) ) {
                hiveServer=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-dbport")) || (currentArg!=null && currentArg.equals("-hiveport")) ) {
                hivePort=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-u"))) {
                // A -u or -pwd here replaces whatever the constructor stored.
                userName=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-pwd"))) {
                password=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-epwd"))) {
                encodedPassword=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-confpath"))) {
                configPath=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-sn")) || (currentArg!=null && currentArg.equals("-db")) ) {
                inputSchemaName=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-osn"))) {
                outputSchemaName=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-ssn"))) {
                scratchSchemaName=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-jdbcuri")) ) {
                jdbcCustomURI=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-jdbcprop")) ) {
                jdbcProperties=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-id")) ) {
                inputFileName=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-if"))) {
                inputFortmatClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-co")) {
                combinerClass=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-gco"))) {
                groupComparatorClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-map")) {
                mapClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-par")) {
                partitionerClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-red")) {
                reduceClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-rt")) {
                reduceTasks=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-mt")) {
                mapTasks=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-sc")) {
                sortComparatorClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-wd")) {
                workingDir=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-it")) {
                inputTableName=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-ot")) {
                outputTableName=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-oto")) {
                outputTableOptions=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-im")) {
                inputMetadataFileName=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-tm")) {
                templateInputMetadataFileName=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-tom")) {
                templateOutputMetadataFileName=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-om")) {
                outputMetadataFileName=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-od")) {
                outputFolder=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-okc"))   {
                outputKeyClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-ovc"))   {
                outputValueClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-mokc"))   {
                mapOutputKeyClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-movc"))   {
                mapOutputValueClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-cei"))   {
                sasSessionCEI=args[++argIndex];
                // Keeps both the raw -cei text and its integer; text that is empty or not an
                // integer gives 0.
                sasSessionCEIInt=getIntegerValue(sasSessionCEI,0);
            }   else if (currentArg!=null && currentArg.equals("-ceiout"))   {
                outputCEI=args[++argIndex];
                outputCEIInt=getIntegerValue(outputCEI,0);
            }   else if (currentArg!=null && currentArg.equals("-locale"))   {
                locale=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-lang"))   {
                language=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-country"))   {
                country=args[++argIndex];
            }   else if ( (currentArg!=null && currentArg.equals("-gp")) ) {
                gridParmsFile=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-gwn"))   {
                gridWorkerNodes=args[++argIndex];
                gridWorkerNodesInt=getIntegerValue(gridWorkerNodes,0);
            }   else if (currentArg!=null && currentArg.equals("-tmp"))   {
                epTempFolder=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-dbmxtxt"))   {
                dbMaxText=args[++argIndex];
                // Falls back to Short.MAX_VALUE, not 0, so an unparsable -dbmxtxt leaves the same
                // limit as omitting it.
                dbMaxTextInt=getIntegerValue(dbMaxText,Short.MAX_VALUE);
            }   else if (currentArg!=null && currentArg.equals("-bpc"))   {
                bytesPerCharacter=args[++argIndex];
                // An unparsable -bpc gives 1 rather than 0.
                bytesPerCharacterInt=getIntegerValue(bytesPerCharacter,1);
            }   else   if (currentArg!=null && currentArg.equals("-cnbo"))   {
                clientNativeByteOrder=args[++argIndex];
                // Replaces the byte order read from the OS at construction. executeDispatcher
                // later reads -cnbo from its own arguments and sets this field again.
                clientOSByteOrder=getIntegerValue(clientNativeByteOrder,0);
            }   else if (currentArg!=null && currentArg.equals("-osname"))   {
                clientOSName=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-osarch"))   {
                clientOSAchitecture=args[++argIndex];

                // Rename columns             
            }   else if (currentArg!=null && currentArg.equals("-renamed"))   {
                renamedColumns=args[++argIndex];
                
                // DS2 Options
            }   else if (currentArg!=null && currentArg.equals("-is"))   {
                itemStoreFile=args[++argIndex];
                // The flag is set together with the file name, so isItemStore is true only when
                // -is was parsed.
                isItemStore=true;
            }   else if (currentArg!=null && currentArg.equals("-ds"))   {
                ds2File=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-uf"))   {
                userFormat=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-kl"))   {
                keepListFile=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-klc"))   {
                keepListColumns=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-thread_as"))   {
                caThreadItemStoreFile=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-thread_ds"))   {
                caThreadDS2File=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-thread_kl"))   {
                caThreadKeepListFile=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-thread_klc"))   {
                caThreadKeepListColumns=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-data_ds"))   {
                caDataDS2File=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-data_kl"))   {
                caDataKeepListFile=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-data_klc"))   {
                caDataKeepListColumns=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-thread_pbc"))   {
                caThreadPartitionByColumns=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-thread_lobc"))   {
                caThreadLocalOrderByColumns=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-data_pbc"))   {
                caDataPartitionByColumns=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-data_lobc"))   {
                caDataLocalOrderByColumns=args[++argIndex];

                // Output options
            }   else if (currentArg!=null && currentArg.equals("-of"))   {
                outputFormatClass=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-rf"))   {
                outputRecordFormat=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-odlt"))   {
                outputDelimiter=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-otxq"))   {
                outputTextQualifier=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-oft"))   {
                outputFileType=args[++argIndex];
            }   else if (currentArg!=null && currentArg.equals("-off"))   {
                outputFileFormat=args[++argIndex];
                
                
            }   else if (currentArg!=null && currentArg.equals("-j")) {
                customJar=args[++argIndex]; 
            }   else  if (currentArg!=null && currentArg.equals("-f")) {
                // Flag options such as -f, -osc, -a, -spark, -oozie, -v and -keeptemp take no
                // value and do not advance argIndex.
                isOverwrite=true;
            }   else  if (currentArg!=null && currentArg.equals("-osc")) {
                isOutSnappyCompress=true;
            }   else if (currentArg!=null && currentArg.equals("-type")) {
                // Unlike the -t or -cei paths, a non-numeric -type value throws
                // NumberFormatException here with no default.
                epJobType=new Integer(args[++argIndex]);
            }   else if (currentArg!=null && currentArg.equals("-p")) {
                // Each -p adds one entry exactly as given, with no check for '=' or for
                // duplicates.
                _PROPERTIES.add(args[++argIndex]);
            }
            else if (currentArg!=null && currentArg.equals("-t"))  {
                traceLevelStr=args[++argIndex];
                traceLevel=(short) getIntegerValue(traceLevelStr,0);
            }   else if (currentArg!=null && currentArg.equals("-a")) {
                isAsynch=true;
            }   else if (currentArg!=null && currentArg.equals("-spark")) {
                isSpark=true;
            }   else if (currentArg!=null && currentArg.equals("-oozie")) {
                isOozie=true;
            }   else if (currentArg!=null && currentArg.equals("-v")) {
                isVerbose=true;
  
            }   else if (currentArg!=null && currentArg.equals("-keeptemp")) {
                isKeepTempDir=true;            
            }   else if (currentArg!=null && currentArg.equals("-tmphdfscfg")) {
                tempHdfsOozieConfigDir=args[++argIndex];

                // Resource Manager Parameters
            }   else if (currentArg!=null && currentArg.equals("-rmit")) {
                // A long table size goes through Long.parseLong; every resource manager value must
                // be a plain number or parsing stops with NumberFormatException.
                rmInputThreads=Integer.parseInt(args[++argIndex]);
            }   else if (currentArg!=null && currentArg.equals("-rmot")) {
                rmOutputThreads=Integer.parseInt(args[++argIndex]);
            }   else if (currentArg!=null && currentArg.equals("-rmct")) {
                rmComputeThreads=Integer.parseInt(args[++argIndex]);
            }   else if (currentArg!=null && currentArg.equals("-rmobs")) {
                rmOptimalInputBufferSize=Integer.parseInt(args[++argIndex]);
            }   else if (currentArg!=null && currentArg.equals("-rmmrn")) {
                rmGridOutputMRConcurrentNode=Integer.parseInt(args[++argIndex]);
            }   else if (currentArg!=null && currentArg.equals("-rmmrtpn")) {
                rmGridOutputMRTasksPerNode=Integer.parseInt(args[++argIndex]);
            }   else if (currentArg!=null && currentArg.equals("-rmots")) {
                rmGridOutputTableSize=Long.parseLong(args[++argIndex]);
            }   else if (currentArg!=null && currentArg.equals("-rmscpe")) {
                rmSparkCoresPerExecutor=Integer.parseInt(args[++argIndex]);
                // Stores the value in both the field and _PROPERTIES; for example, -rmscpe 2 adds
                // spark.executor.cores=2.
                _PROPERTIES.add("spark.executor.cores=" + rmSparkCoresPerExecutor);
            }   else if (currentArg!=null && currentArg.equals("-rmscpt")) {
                rmSparkCoresPerTask=Integer.parseInt(args[++argIndex]);
                _PROPERTIES.add("spark.task.cpus=" + rmSparkCoresPerTask);
            }   else if (currentArg!=null && currentArg.equals("-rmsem")) {
                rmSparkExecutorMemory=Integer.parseInt(args[++argIndex]);
                // Memory is given in whole gigabytes, so -rmsem 4 adds spark.executor.memory=4g.
                _PROPERTIES.add("spark.executor.memory=" + rmSparkExecutorMemory + "g");
            }   else  if (currentArg!=null && currentArg.equals("-rmse")) {
                rmSparkExecutors=Integer.parseInt(args[++argIndex]);
                _PROPERTIES.add("spark.executor.instances=" + rmSparkExecutors);
            }   else  if (currentArg!=null && currentArg.equals("-rmtimeout")) {
                rmEpcsTimeOut=Integer.parseInt(args[++argIndex]);
                // The timeout becomes a "name=value" entry whose name comes from InputParms rather
                // than a spark.* key.
                _PROPERTIES.add(InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm() + "=" + rmEpcsTimeOut);

            }   else  if (currentArg!=null && currentArg.equals("-scala")) {
                scalaProgram=args[++argIndex];
            }   else  if (currentArg!=null && currentArg.equals("-scalafile")) {
                scalaProgramFile=args[++argIndex];
            }   else  if (currentArg!=null && currentArg.equals("-scalamodeshell")) {
                scalaMode=ScalaMode.SHELL;
            }   else  if (currentArg!=null && currentArg.equals("-scalamodeclass")) {
                scalaMode=ScalaMode.CLASS;
            }   else  if (currentArg!=null && currentArg.equals("-sqlcl")) {
                // Values are trimmed before they are stored, so " col " and "col" give the same
                // column; repeats are kept.
                _SPARK_SELECT_COLUMN_LIST.add(args[++argIndex].trim());
            }   else  if (currentArg!=null && currentArg.equals("-sqlso")) {
                sparkSelectOptions=args[++argIndex];
            }   else  if (currentArg!=null && currentArg.equals("-sqlstmt")) {
                sparkSQLStmt=args[++argIndex];
            }   else if (currentArg!=null && (currentArg.equalsIgnoreCase("-h") || currentArg.equals("-?"))) {
                logger.info(getHelp());
                System.exit(-1);
            }   else {
                // Any other element, including a null one, fails the whole parse; fields set by
                // earlier options keep their values.
                throw new IOException("HDEPCLI Dispatcher: An invalid option was specified: "+currentArg + ".");
            }   
 
        }
        // Returns true whenever it returns at all; invalid input is reported only by an exception
        // or by the exit.
        return true;
    }

    /**
     * Retrieves the value of an argument.
     * 
     * @param args - the arguments vector 
     * @param option - the name of the option for which the value has to be retrived
     * @return the value of the option
     */
    String getOptionValue(String[] args, String option) {
        // Scans for the first exact match only; later repeats of the option are ignored.
        for(int i=0;i<args.length;i++) {
            if (args[i]!=null && args[i].equals(option)) {
                // Returns the element after the match, which may itself be null; when the option
                // is the last element, args[++i] throws ArrayIndexOutOfBoundsException.
                return args[++i];
            }
        }
        // null means the option does not appear anywhere in args.
        return null;
    }    
    
    /**
     * Returns whether the job is spark related or not.
     * 
     * @param args - the arguments vector 
     * @return <code>true</code> if a spark job
     */
    boolean isSpark(String[] args) {
        // Besides returning the answer, it overwrites the isSpark field, so a call with a
        // different array changes the instance state.
        isSpark=isOptionSet(args, "-spark");
        return isSpark;
    }
    
    /**
     * Returns whether the job was dispatched via oozie or not.
     * 
     * @param args - the arguments vector 
     * @return <code>true</code> if dispatched via oozie
     */
    boolean isOozie(String[] args) {
        // Has the same side effect on the isOozie field.
        isOozie=isOptionSet(args, "-oozie");
        return isOozie;
    }
    
    /**
     * Returns whether a specific option was set or not.
     * 
     * @param args - the arguments vector 
     * @param option - the option to be tested
     * @return <code>true</code> the option is set
     */
    private static boolean isOptionSet(String[] args, String option) {
        // Null elements are skipped and matching is exact and case-sensitive. An option counts
        // wherever it appears, even in a position parseArguments would read as another option's
        // value.
        for(int i=0;i<args.length;i++) {
            if (args[i]!=null && args[i].equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the job summary for a job
     * 
     * @param jobSummary - the job summary as retrieved from the job
     * @return the job summary
     * @throws IOException if an I/O error occurs
     */
    private String getJobSummaryString(JobSummary jobSummary) throws IOException {
        // String concatenation prints any null getter result as the text "null"; numbers use their
        // default toString form.
        String summary="Embedded Process Job Summary:\n"
                + "  Final Status ........: " + jobSummary.getJobStatus() + "\n" 
                + "  Job Name ............: " + jobSummary.getJobName() + "\n" 
                + "  Job ID ..............: " + jobSummary.getJobId() + "\n"
                + "  Tracking URL ........: " + jobSummary.getTrackingURL() + "\n"
                + "  Job State ...........: " + jobSummary.getJobState() + "\n"
                + "  Number of splits ....: " + jobSummary.getFileSplits() + "\n" 
                + "  Input records .......: " + jobSummary.getInputRecords() + "\n"
                + "  Input bytes .........: " + jobSummary.getInputBytes() + "\n"
                + "  Output records ......: " + jobSummary.getOutputRecords() + "\n"
                + "  Output bytes ........: " + jobSummary.getOutputBytes() + "\n"
                + "  Transcode errors ....: " + jobSummary.getTranscodeErrors() + "\n"
                + "  Truncation errors ...: " + jobSummary.getTruncations() + "\n"
                + "  Map progress ........: " + jobSummary.getMapProgress() + "\n"
                + "  Reduce progress .....: " + jobSummary.getReduceProgress() + "\n"
                + "  Failure Info ........: " + jobSummary.getFailureInfo() + "\n"
                ;
        
        return summary;
    }

    /**
     * Writes in byte buffer the length and offset of various elements to be written to the job summary blob
     * 
     * @param jobSummaryBlob - the byte buffer containing the job summary blob
     * @param offset - the offset in the buffer for position the new element
     * @param length - the length of the element
     * @return the length of the element
     */
    private int putOffsetAndLengthInBuffer(ByteBuffer jobSummaryBlob, int offset, int length) {
        // Relative puts advance the buffer position by 8 bytes per call and use the buffer's byte
        // order.
        jobSummaryBlob.putInt(offset);
        jobSummaryBlob.putInt(length);
        // Returning the length lets callers write offset = offset + put(...), so each recorded
        // offset is the previous offset plus the previous length.
        return length;
    }

    /**
     * Write the job summary blob as a binary object which can be used to deserialize into a SAS object
     * 
     * @param oozieJobId - the oozie job id used to name the summary file
     * @param jobSummary - the job summary object to be write
     * @param clientByteOrder - the byte order of the client (SAS Client)
     * @throws IOException if an I/O error occurs
     */
    private void writeJobSummaryAsBlob(String oozieJobId, JobSummary jobSummary, ByteOrder clientByteOrder) throws IOException {
        // Lays out a header of offset/length pairs, then the five strings, then the numeric
        // counters, all in the byte order chosen by the caller.
        String status=jobSummary.getJobStatus();
        String jobId=jobSummary.getJobId();
        String jobName=jobSummary.getJobName();
        String trackingURL=jobSummary.getTrackingURL();
        String failure=jobSummary.getFailureInfo();
        
        // The starting capacity holds the 120 bytes counted on the next line plus room for the ten
        // fixed-width numbers; the string byte lengths are added below.
        int capacity=196;
        int offset=120;  // header of 15 offset/length pairs
        
        // Null strings become empty ones, so getBytes works and their recorded length is 0.
        if (status==null) {
            status="";
        }
        if (jobId==null) {
            jobId="";
        }
        if (jobName==null) {
            jobName="";
        }
        if (trackingURL==null) {
            trackingURL="";
        }
        if (failure==null) {
            failure="";
        }
        // String.getBytes() uses the platform default charset, so each length is a byte count in
        // that charset and can exceed the character count.
        byte[] statusBytes=status.getBytes();
        byte[] jobIdBytes=jobId.getBytes();
        byte[] jobNameBytes=jobName.getBytes();
        byte[] trackingURLBytes=trackingURL.getBytes();
        byte[] failureBytes=failure.getBytes();
        
        int statusLen=0;
        int jobIdLen=0;
        int jobNameLen=0;
        int trackingURLLen=0;
        int failureLen=0;
        
        statusLen=statusBytes.length;
        jobIdLen=jobIdBytes.length;
        jobNameLen=jobNameBytes.length;
        trackingURLLen=trackingURLBytes.length;
        failureLen=failureBytes.length;
        
        // Capacity grows by each string's byte length; for example, a "SUCCEEDED" status adds 9
        // and an empty failure adds 0.
        capacity=capacity + statusLen;
        capacity=capacity + jobIdLen;
        capacity=capacity + jobNameLen;
        capacity=capacity + trackingURLLen;
        capacity=capacity + failureLen;
        ByteBuffer jobSummaryBlob = ByteBuffer.allocate(capacity).order(clientByteOrder);
        
        // 0
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, statusLen);
        // Offsets chain from 120. With a 9-byte status the first pair is (120, 9), so the job id
        // pair records offset 129, and each later pair adds the length before it.
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, jobIdLen);
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, jobNameLen);
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, trackingURLLen);
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, failureLen);
        
        // 40
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 4);        // jobState
        // Numeric fields get fixed lengths: 4 for the int job state and the two progress floats, 8
        // for each long counter.
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);        // fileSplits
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);        // inputRecords
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);        // inputBytes
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);        // outputRecords
        
        // 80
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);        // outputBytes
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);        // transcode
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);        // truncation
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 4);        // mapProgress
        offset=offset + putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 4);        // reduceProgress
        
        // 120
        jobSummaryBlob.put(statusBytes);            // jobStatus
        // The string bytes follow the same order as their header pairs: status, job id, name,
        // tracking URL, failure.
        jobSummaryBlob.put(jobIdBytes);             // jobId
        jobSummaryBlob.put(jobNameBytes);           // jobName
        jobSummaryBlob.put(trackingURLBytes);       // trackingURL
        jobSummaryBlob.put(failureBytes);           // failure
        
        // The numbers follow the strings in header order: one int, seven longs, then two floats.
        jobSummaryBlob.putInt(jobSummary.getJobState());         // jobState
        jobSummaryBlob.putLong(jobSummary.getFileSplits());      // fileSplits
        jobSummaryBlob.putLong(jobSummary.getInputRecords());    // inputRecords
        jobSummaryBlob.putLong(jobSummary.getInputBytes());      // inputBytes
        
        jobSummaryBlob.putLong(jobSummary.getOutputRecords());   // outputRecords
        jobSummaryBlob.putLong(jobSummary.getOutputBytes());     // outputBytes
        jobSummaryBlob.putLong(jobSummary.getTranscodeErrors()); // transcode
        jobSummaryBlob.putLong(jobSummary.getTruncations());     // truncation
        
        jobSummaryBlob.putFloat(jobSummary.getMapProgress());    // mapProgress
        jobSummaryBlob.putFloat(jobSummary.getReduceProgress()); // reduceProgress

        // The Oozie job id names the file, so each Oozie job gets one summary path, and a second
        // write under the same id targets the same file.
        String fileName="/tmp/" + oozieJobId + ".epjobsummary";
        // array() hands the whole backing array, all capacity bytes, to
        // UtilityFunctions.writeBlobToHDFS together with the job configuration.
        UtilityFunctions.writeBlobToHDFS(getConf(), fileName, jobSummaryBlob.array());
        logger.info("SAS Embedded Process job summary written to: " + fileName);
        // clear() only resets position and limit; the bytes already handed over are not affected.
        jobSummaryBlob.clear();
    }
    
    
    private UserGroupInformation getUserGroupInformation() throws IOException {
        // Resolves the identity for doAs from the current configuration and userName, which is
        // still null when the no-argument constructor was used and no parsing took place.
        return SecurityUtil.getUserGroupInformation(this.getConf(), userName);
    }
    
    /**
     * Returns 0 whenever it returns, because rc starts at -1, becomes 0 only on success, and any
     * other value ends in an exception below.
     */
    private int executeDispatcher(final String[] args) throws Exception {
        JobSummary jobSummary=null;
        int rc=-1;
        // A non-null oozie.job.id in the configuration marks an Oozie launch, and later triggers
        // the binary summary.
        String oozieJobId=getConf().get("oozie.job.id", null);
        // Also updates the isSpark field from the presence of -spark in args.
        boolean isSpark=isSpark(args);


        if (!isSpark) {
            logger.info("Dispatching SAS Embedded Process Map Reduce job.");
            // The sub-dispatcher receives the raw argument array together with this instance's
            // configuration and credentials.
            MapRedDispatcher mapRedDispatcher=new MapRedDispatcher(this.getConf(), args, userName, password);
            // A local job type runs through runLocalJob and returns 0 at once, with no tracking
            // URL, no summary log and no Oozie blob.
            if (mapRedDispatcher.isJobTypeLocal()) {
                mapRedDispatcher.runLocalJob();
                return 0;
            }
            mapRedDispatcher.submit();
            
            logger.info("Tracking URL: " + mapRedDispatcher.getTrackingURL());
            // Reads the isVerbose field of this instance, also set when "-v" appears in the args
            // passed to this method.
            isVerbose=isVerbose || isOptionSet(args, "-v");
            // monitorAndPrintJob prints progress while the job runs; an interruption is only
            // logged, and the code moves on to waitForCompletion.
            if (isVerbose) {
                try {
                    mapRedDispatcher.getRunningJob().monitorAndPrintJob();
                }   catch (InterruptedException e) {
                    logger.info("Job monitoring does not seem to be available at this time.");
                }
            }
            // rc becomes 0 only when waitForCompletion reports true; false keeps -1.
            if (mapRedDispatcher.waitForCompletion()) {
                rc=0;
            }
            // The summary is fetched after completion on both paths, whether the job succeeded or
            // not.
            jobSummary=mapRedDispatcher.getJobSummary();
        }   else {   // Spark related job.
            logger.info("Dispatching SAS Embedded Process Spark job.");
            // The Spark path has no local shortcut and no verbose monitoring; it submits and then
            // waits.
            SparkDispatcher sparkDispacther=new SparkDispatcher(this.getConf(), args, userName, password);
            sparkDispacther.submit();
            if (sparkDispacther.waitForCompletion()) {
                rc=0;
            }
            jobSummary=sparkDispacther.getJobSummary();
        }
        // The text summary is logged for every non-local run, successful or failed.
        String jobSummaryString=getJobSummaryString(jobSummary);
        logger.info("\n" + jobSummaryString);
        // The binary blob is written only under Oozie, and before the failure check, so a failed
        // job still leaves its summary file.
        if (oozieJobId!=null) {
            ByteOrder clientByteOrder=null;
            // Reads -cnbo straight from args, since parseArguments has not run on this instance. 1
            // picks little-endian, 2 picks big-endian, and a missing or unparsable value (0) or
            // any other number picks the JVM's native order.
            clientNativeByteOrder=getOptionValue(args, "-cnbo");
            clientOSByteOrder=getIntegerValue(clientNativeByteOrder,0);
            switch (clientOSByteOrder) {
                case 1 : 
                    clientByteOrder=ByteOrder.LITTLE_ENDIAN;
                    break;
                case 2 :
                    clientByteOrder=ByteOrder.BIG_ENDIAN;
                    break;
                default:
                    clientByteOrder=ByteOrder.nativeOrder();
                    break;
            }
            writeJobSummaryAsBlob(oozieJobId, jobSummary, clientByteOrder);
        }
        logger.info("Job execution ended with return code: " + rc);
        // A failure becomes an IOException carrying the tracking URL, so callers see failure only
        // as an exception and never as a non-zero return.
        if (rc!=0) {
            throw new IOException("SAS Embedded Process job ended unsuccessfully. Tracking URL: " + jobSummary.getTrackingURL());
        }
        return rc;
    }
    

    /**
     * Runs the dispatcher using the vector arguments.
     * 
     * @param args - the dispatcher arguments
     * @return the return code of the job
     * @throws Exception  if an error occurs
     */
    public int run(final String[] args) throws Exception {
        // A fresh Configuration is created only when none has been set, for example when run is
        // called directly on a new instance.
        if (getConf()==null) {
            setConf(new Configuration());
        }
        // When the oozie.action.conf.xml system property names a file, that file is added to the
        // configuration before the user identity is resolved.
        String oozieConfigFile=System.getProperty("oozie.action.conf.xml");

        if (oozieConfigFile!=null && oozieConfigFile.trim().length()>0) {
            logger.info("Oozie action configuration file: " + oozieConfigFile);
            getConf().addResource(new Path("file:///", oozieConfigFile));
        }   else {
            // A missing file is only logged as an error; the job still runs with the configuration
            // as it is.
            logger.error("Oozie action configuration file was not found.");
        }
        // executeDispatcher runs inside doAs, so job submission and HDFS access happen as the user
        // resolved for userName; its return code comes back through doAs.
        int rc= getUserGroupInformation().doAs(
                    new PrivilegedExceptionAction<Integer> () {
                        @Override
                        public Integer run() throws Exception {
                            return executeDispatcher(args);
                        }
                    });
       return rc;
    }
    
    /**
     * Dispatches a job from within an Oozie job. On other words, this method dispatchers a job being submitted via Oozie
     * using the Hadoop interface of Oozie.
     * 
     * @param args - the dispatcher arguments
     * @throws Exception  if an error occurs
     */
    private void dispatchJobFromWithinOozieJob(String[] args) throws Exception {
        // args[1] must hold the HDFS path of the serialized arguments, so the array needs at least
        // two elements; args[0] is not read here.
        String argsFileName=args[1];


        if (getConf()==null) {
            setConf(new Configuration());
        }
        

        logger.info("Loading dispatcher arguments vector from: " + argsFileName);
        // The whole file is read into memory before deserializing starts.
        byte[] buffer = UtilityFunctions.readHDFSFileIntoByteArray(getConf(), argsFileName);
        ByteArrayInputStream bais=new ByteArrayInputStream(buffer);
        // resolveClass is overridden, so every class named in the stream is checked by name before
        // it is resolved.
        ObjectInputStream ois=new ObjectInputStream(bais) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name=desc.getName();
                // Only Vector, Object[] and String pass; any other class name raises
                // InvalidClassException before that class is loaded. Object[] is admitted because
                // Vector serializes its elements as an Object array.
                if (!name.equals(Vector.class.getName())
                        && !name.equals(Object[].class.getName())
                        && !name.equals(String.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in dispatcher arguments vector");
                }
                return super.resolveClass(desc);
            }
        };

        // The cast cannot be checked at run time; the class filter above lets only String elements
        // through.
        @SuppressWarnings("unchecked")
        Vector<String> argsVector = (Vector<String>) ois.readObject();

        ois.close();
        // The vector becomes a plain array and run is called directly rather than through
        // ToolRunner, so Hadoop generic options in the stored arguments are not stripped.
        String[] dispatcherArgs=UtilityFunctions.getStringArrayFromVector(argsVector);
        // run's return code is dropped here; a failed job still surfaces as an exception.
        run(dispatcherArgs);
        
    }

    /**
     * Dispatches a job by invoking the dispatcher using Hadoop ToolRunner
     * 
     * @param args - the dispatcher arguments
     * @throws Exception  if an error occurs
     */
    private int dispatchUsingToolRunner(String[] args) throws Exception {

        // ToolRunner parses generic Hadoop options such as -D or -conf into the configuration,
        // sets it on this tool, and calls run with the remaining arguments; main drops the
        // returned code.
        return ToolRunner.run(getConf(), this, args);
    }

    /**
     * Main entry point to the job dispatcher 
     * 
     * @param args - per EP server all the arguments required to dispatch the job
     * @throws Exception if an error occurs
     */
    public static void main(String[] args) throws Exception {
        // -oozie anywhere in the arguments selects the serialized-arguments path, which expects
        // the file name at args[1]; any other array goes through ToolRunner.
        if (isOptionSet(args, "-oozie")) {
            // Each path builds a new Dispatcher with the no-argument constructor, so the options
            // reach the sub-dispatchers as raw arguments rather than as fields parsed on this
            // instance.
            new Dispatcher().dispatchJobFromWithinOozieJob(args);
        }   else {
            new Dispatcher().dispatchUsingToolRunner(args);
        }
    }
    
}
