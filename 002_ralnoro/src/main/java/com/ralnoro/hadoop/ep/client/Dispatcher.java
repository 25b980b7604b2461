/*
 * Turns a command-line argument list into job settings and then submits and tracks one
 * embedded-process job, either as a MapReduce job or as a Spark job. main picks one of two entry
 * paths: a direct launch through ToolRunner, or a launch inside an Oozie action that reads the
 * real arguments from a serialized vector file. Both paths first fill this object's fields through
 * parseArguments, then call run, which executes executeDispatcher as the resolved Hadoop user.
 * executeDispatcher hands the raw argument array to a MapRedDispatcher or SparkDispatcher, waits
 * for it, logs a job summary and, under Oozie, also writes the summary as a binary blob for the
 * client.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Acts as a Hadoop Tool, so getConf holds the Configuration that ToolRunner or the Oozie path
 * installs. Nearly all fields are package-private, start at Java defaults, and are filled as a
 * side effect of parseArguments; the later steps read them, so parsing must happen before run.
 */
public class Dispatcher extends Configured implements Tool
{
	/**
	 * One logger shared by every instance; the constructor uses it to echo Oozie arguments with
	 * secret values left out.
	 */
	private final static ClientLogger logger = ClientLogger.getLogger(Dispatcher.class);

	/*
	 * Job status values
	 */
	static final int RUNNING   = 1;
	static final int SUCCEEDED = 2;
	static final int FAILED    = 3;
	static final int PREP      = 4;
	static final int KILLED    = 5;
	
    /**
     * Never assigned in the code shown, so it keeps the int default of 0.
     */
    int epServerVersion;   
    
	/*
	 * Arguments that control Inputs.
	 */
	Vector<String> _SPARK_SELECT_COLUMN_LIST;
	/**
	 * Collects name=value pairs from -p, the Spark resource options (-rmscpd, -rmsem and others)
	 * and, in the argument constructor, values copied from dedicated options such as -resturl and
	 * -clusterid.
	 */
	Properties     customProperties;
	
	/**
	 * Holds the raw -t text; traceLevel below is its parsed value, and decodeSASEncodedPassword
	 * copies that value into both configurations.
	 */
	String   traceLevelStr;
	short    traceLevel;
	String   configPath;                    // Common
	/**
	 * Stays "default" unless -sn or -db is given; when both are given, the later one wins.
	 */
	String	 inputSchemaName         = "default";                //   sn, db
	String	 outputSchemaName;               //   osn
	String	 scratchSchemaName;
	String   hiveServer;
	String   hivePort                = "10000";
	/**
	 * Upper text length taken from -dbmxtxt. Values that are missing, non-numeric, zero or
	 * negative all fall back to 1024.
	 */
	int      dbMaxTextInt            = 1024;
	String   jdbcCustomURI;
	String   jdbcProperties;
	String   inputTableName;            //   it       
	String   outputTableName;           //   ot
	String   inputDatasetName;          //   ids
	String   outputDatasetName;         //   ods
	String   outputTableOptions;        //   oto
	Hdmd     inputHDMDObject;
	String   inputMetadataFileName;     //   im
	String   outputMetadataFileName;    //   om
	String   templateInputMetadataFileName;     //   tm - template metadata file
	String   templateOutputMetadataFileName;     //   tom - output template metadata file
	/**
	 * UTF-8 bytes of the inline -imxml value. This and the two template XML arrays below are set
	 * only when the supplied text is non-empty, so an empty argument leaves any earlier value
	 * unchanged.
	 */
	byte[]   inputMetadataXML;
	byte[]   templateInputMetadataXML;
	byte[]   templateOutputMetadataXML;

	String   outputFolder;              //   od
	
	String   epTempFolder;
	
	String   itemStoreFile;             //   is
	/**
	 * Set to true only together with itemStoreFile when -is is parsed; it is never cleared again.
	 */
	boolean  isItemStore;               //   is
	String   ds2File;                   //   ds
	String   userFormat;                //   uf
	String   keepListFile;              //   kl
	String   keepListColumns;           //   klc

	String   caThreadItemStoreFile;     //   thread_as
	String   caThreadDS2File;         //   thread_ds
	String   caThreadKeepListFile;    //   thread_kl
	String   caThreadKeepListColumns; //   thread_klc

	String   caDataItemStoreFile;
	String   caDataDS2File;           //   data_ds
	String   caDataKeepListFile;      //   data_kl
	String   caDataKeepListColumns;   //   data_klc

	String   caThreadPartitionByColumns; //   thread_pbc
	String   caThreadLocalOrderByColumns;//   thread_lobc

	String   caDataPartitionByColumns;   //   data_pbc
	String   caDataLocalOrderByColumns;  //   data_lobc

	String   renamedColumns;
	String   gridParmsFile;
	String   gridWorkerNodes;
	/**
	 * Parsed from -gwn by getIntegerValue, so a non-numeric value becomes 0.
	 */
	int      gridWorkerNodesInt;

	/*
	 * Map Reduce specific arguments
	 */
	String   outputDelimiter;          //   odlt
	String   outputTextQualifier;
	String   outputFileType;           //   oft
	String   outputFileFormat;         //   off
	String   outputRecordFormat;       //   rf
	String   outputFormatClass;        //   of
	String   outputKeyClass;           //   okc
	String   outputValueClass;         //   ovc
	String   mapOutputKeyClass;        //   mokc
	String   mapOutputValueClass;      //   movc
	String   inputFileName;            //   id
	String   inputFortmatClass;        //   if
	String   combinerClass;            //   co
	String   groupComparatorClass;     //   gco
	String   mapClass;                 //   map
	String   partitionerClass;         //   par
	String   reduceClass;              //   red
	String   reduceTasks;              //   rt
	String   mapTasks;                 //   mt
	String   sortComparatorClass;      //   sc
	String   workingDir;               //   wd
	
	/*
	 * Client System Specifics
	 */
	String               sasSessionCEI;
	/**
	 * Numeric form of -cei, and 0 when the text is not an integer; outputCEIInt below follows the
	 * same rule for -ceiout.
	 */
	int                  sasSessionCEIInt;
	String               outputCEI;
	int                  outputCEIInt;
	String               locale;
	String               language           = "en";
	String               country            = "US";
	String               customJar;
	/**
	 * Raw numeric job type from -type. jobType is recomputed from it only in
	 * commonArgumentValidation, so the two can differ until that method has run.
	 */
	int                  epJobType          = JobType.SCORINGACCELERATOR.getType();
	JobType              jobType            = JobType.SCORINGACCELERATOR;
	
	/*
	 * Flags
	 */
	boolean              isOverwrite;
	boolean              isOutSnappyCompress;
	boolean              isAsynch;
	boolean              isVerbose;
	boolean              isKeepTempDir;
	boolean              isSpark;
	boolean              isOozie;
	boolean              isDatabricks;
	boolean              isSynapse;
	boolean              forceEPCS;

	String               tempHdfsOozieConfigDir;

	String               bytesPerCharacter;
	/**
	 * Parsed from -bpc and defaulting to 1 when the text is not an integer. The field itself
	 * starts at 0 when -bpc is absent.
	 */
	int                  bytesPerCharacterInt;	
	String               clientNativeByteOrder;     // Big Endian or Little Endian
	/**
	 * Starts from the local OS byte order code. -cnbo overwrites it while parsing, and
	 * executeDispatcher re-reads -cnbo from the raw arguments before it picks the blob byte order.
	 */
	int                  clientOSByteOrder         = OSInformation.getNativeByteOrder();
	String               clientOSName              = OSInformation.getOsName();
	String               clientOSAchitecture       = OSInformation.getOsArchitecture();

	/*
	 * SAS Data Connector Accelerator for Hadooop properties
	 */
	int rmInputThreads;
	int rmOutputThreads;
	int rmComputeThreads;
	int rmOptimalInputBufferSize;
	int rmGridOutputMRConcurrentNode;
	int rmGridOutputMRTasksPerNode;
	long rmGridOutputTableSize;
	
	/*
	 * Spark specific attributes
	 */
	String sparkLanguage;
	String sparkProgram;
	String sparkProgramFile;
	/**
	 * CLASS unless -scalamodeshell appears; when both mode flags appear, the last one wins.
	 */
	ScalaMode scalaMode = ScalaMode.CLASS;
	String sparkSQLStmt;
	String sparkSelectColumnList;
	String jobConfSelectColumnList;
	String sparkSelectOptions;

	String userName;
	
	/**
	 * Replaced in executeDispatcher on the MapReduce path and cleared by destroyPasswordCipherInfo
	 * once the job finishes.
	 */
	CipherInfo userPWDCipherInfo;
	/**
	 * Filled only by -epwd. On the MapReduce Oozie path it is decoded into userPWDCipherInfo and
	 * then destroyed and set to null.
	 */
	CipherInfo sasEncodedPWDCipherInfo;
	CipherInfo authTokenCipherInfo;

	/*
	 * Microsoft Azure specific parms
	 */
	String clusterID;
	String jobManagementURL; // resturl or jobmanagementurl
	String webhdfsURL;
	
	/*
	 * Alternate authentication methods
	 */
	String tenantID;
	
	/**
	 * Only creates the two collections that parseArguments appends to. The Oozie and ToolRunner
	 * entry paths use this constructor, so the property copying done by the argument constructor
	 * does not happen on those paths.
	 */
	Dispatcher()
	{
		_SPARK_SELECT_COLUMN_LIST = new Vector<String>();
		customProperties          = new Properties();
	}

	/**
	 * Credentials from the caller are stored before parsing, so -u, -pwd or -token in args
	 * override them because parseArguments runs later.
	 */
	Dispatcher(String[] args, String username, CipherInfo password, CipherInfo cipherInfo) throws IOException
	{
		this();

		userName            = username;
		userPWDCipherInfo      = password;
		authTokenCipherInfo = cipherInfo;
		
		// A null array, or one with at most one element, returns before parsing. The list fields
		// then stay null and jobType keeps its SCORINGACCELERATOR default.
		if(args == null || args.length <= 1)
		{
			return;
		}
		parseArguments(args);

		if(isOozie) {
			logger.info("Dispatcher arguments:");
			for(int i=0; i<args.length; i++) {
				// Secret values are not written to the log
				if(args[i].startsWith("-epwd") || args[i].startsWith("-pwd") || args[i].equalsIgnoreCase("-token")) {
					// Skips the option together with the value that follows it, so neither a
					// password nor a token reaches the log.
					i++;
					continue;
				}
				logger.info("["+args[i]+"]");
			}
		}
		
		// Setup of Job Management properties
		if(jobManagementURL != null)
		{
			// The same URL is stored under two keys, so readers that look up either name find it.
			// It may also have come from the SAS_EP_JOB_MANAGEMENT_URL environment variable, which
			// parseArguments uses as a fallback.
			customProperties.put("resturl", jobManagementURL);
			customProperties.put("jobmanagementurl", jobManagementURL);
		}
		
		// A tenant ID given through -p takes priority over -tenantid. For example, "-p <tenant
		// key>=T1 -tenantid T2" leaves tenantID as T1; when only -tenantid is given, it is copied
		// into the properties instead.
		if(customProperties.containsKey(InputParms.SAS_EP_AZURE_TENANT_ID.getConfigParm()))
		{
			tenantID =  customProperties.getProperty(InputParms.SAS_EP_AZURE_TENANT_ID.getConfigParm());
		}
		else if(tenantID != null)
		{
			customProperties.setProperty(InputParms.SAS_EP_AZURE_TENANT_ID.getConfigParm(), tenantID);
		}
		
		if(clusterID != null)
			customProperties.put("clusterid", clusterID);
		
		if(webhdfsURL != null)
			customProperties.put("webhdfsurl", webhdfsURL);
		
		if(customJar != null) 
			customProperties.put("customJars", customJar);
		
		// Custom JDBC connection URI and properties
		if(jdbcCustomURI != null) 
			customProperties.put("jdbcCustomURI", jdbcCustomURI);
		
		if(jdbcProperties != null) 
			customProperties.put("jdbcProperties", jdbcProperties);

		// Has to run after parsing, because it reads the collected -sqlcl columns and the parsed
		// -type value.
		commonArgumentValidation();
	}

	/**
	 * Decides which directory serves as both the Spark and the Hadoop configuration directory. An
	 * inherited SPARK_CONF_DIR wins over -confpath, and configPath is used only when that variable
	 * is unset.
	 */
	void setEnvironmentForSparkEP() throws IOException
	{
		String sparkConfigDir = System.getenv("SPARK_CONF_DIR");
		
		if((sparkConfigDir == null) && (configPath != null))
		{
			sparkConfigDir = configPath;
			UtilityFunctions.setJVMEnvironmentVariable("SPARK_CONF_DIR", sparkConfigDir);
		}
			
		// HADOOP_CONF_DIR is always pointed at the Spark directory chosen above, so both clients
		// read the same configuration files.
		if(sparkConfigDir != null)
		{
			UtilityFunctions.setJVMEnvironmentVariable("HADOOP_CONF_DIR", sparkConfigDir);
			// Reads the variable back, so the log shows what System.getenv now reports after
			// UtilityFunctions.setJVMEnvironmentVariable has run.
			String hadoopConfigDir = System.getenv("HADOOP_CONF_DIR");
			logger.info("SPARK_CONF_DIR" +  "=" + sparkConfigDir);

			logger.info("HADOOP_CONF_DIR" + "=" + hadoopConfigDir);
		}
		else
			logger.warn("Environment variable " + "SPARK_CONF_DIR" + " is not set.");
	}
	
	/**
	 * Lenient integer parsing: null, empty and non-numeric text all return defValue instead of
	 * throwing. For example, ("12", 0) gives 12 and ("abc", 1) gives 1.
	 */
	private int getIntegerValue(String value, int defValue)
	{
		int intValue = defValue;

		if (value != null && value.length() > 0)
		{
			try
			{
				intValue = Integer.parseInt(value);
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		return intValue;
	}	
	
	/**
	 * Derives values that depend on the whole argument list and can only be computed once parsing
	 * is complete.
	 */
	private void commonArgumentValidation()
	{
		// Keeps the enum in step with the numeric -type value, which may have been changed during
		// parsing.
		jobType = JobType.getJobType(epJobType);

		// Builds two comma-joined lists from the columns in the order they were given. For columns
		// a and b c, the Spark list is `a`,`b c` and the job-configuration list is a,b c. The
		// backticks let Spark SQL accept names that contain spaces.
		if(_SPARK_SELECT_COLUMN_LIST.size() > 0)
		{
			StringBuilder  sparkBuffer = new StringBuilder();
			StringBuilder  jobConfBuffer = new StringBuilder();
			
			for(Iterator<String> itCols = _SPARK_SELECT_COLUMN_LIST.iterator(); itCols.hasNext();)
			{
				String colName = itCols.next();
				sparkBuffer.append("`").append(colName).append("`");
				jobConfBuffer.append(colName);
				
				if(itCols.hasNext())
				{
					sparkBuffer.append(",");
					jobConfBuffer.append(",");
				}
			}
			
			sparkSelectColumnList = sparkBuffer.toString();
			jobConfSelectColumnList = jobConfBuffer.toString();
		} else {
			// Without any -sqlcl options, both lists are explicitly null, which also clears values
			// left over from an earlier call.
			sparkSelectColumnList = null;
			jobConfSelectColumnList = null;
		}
	}
	
	/**
	 * Usage text printed for -h or -?. It covers only some of the options that parseArguments
	 * accepts.
	 */
	private String getHelp()
	{
		return "\n HIVE Options:\n" +
		"   -sn       <SchemaName>\n" +
		"             Specifies the schema name.\n\n" +
		"   -osn      <OutputSchemaName>\n" + 
		"             Specifies the output schema name.\n\n" + 
		"   -dbport   <PortNumber>\n" + 
		"             Specifies the port number of the database server.\n\n" + 
		"   -dbserver <ServerName>\n" + 
		"             Specifies the name of the Database server to connect to.\n\n\n" + 
		"Map Reduce Classes:\n" + 
		"   -if       <InputFormatClassName>\n" + 
		"             Specifies the name of input format class in dot notation.\n\n" + 
		"   -of       <OutputFormatClassName>\n" + 
		"             Specifies the name of the output format class in dot notation.\n\n" + 
		"   -co       <CombinerClassName>\n" + 
		"             Specifies the name of the combiner class in dot notation." + 
		"   -gco      <GroupCompareClassName>\n" + 
		"             Specifies the name of the grouping comparator (GroupComparator" + ") class in dot notation.\n\n" + 
		"   -sc       <SortCompareClassName>\n" + 
		"             Specifies the name of the sort comparator class in dot notation.\n\n" + 
		"   -map      <MapClassName>\n" + 
		"             Specifies the name of the map class in dot notation. A map class " + 
		"contains elements that are formed by the combination of a key value and a mapped value.\n\n" + 
		"   -par      <PartitionerClassName>\n" + 
		"             Specifies the name of the partitioner class in dot notation. A partitioner" + 
		" class controls the partitioning of the keys of the intermediate map-outputs.\n\n" + 
		"   -red      <ReduceClassName>\n" + 
		"             Specifies the name of the reducer class in dot notation. The reduce class" + 
		" reduces a set of intermediate values that share a key to a smaller set of values.\n\n" + 
		"   -okc      <OutputKeyClassName>\n" + 
		"             Specifies the name of the output key class in dot notation.\n\n" + 
		"   -ovc      <OutputValueClassName>\n" + 
		"             Specifies the name of the output value class in dot notation.\n\n\n" + 
		"Map Reduce additional options:\n" + 
		"   -j        <CustomReaderJAR>\n" + 
		"             Specifies the JAR file that contains the user provided custom reader.\n\n" + 
		"   -p        <List of properties>\n" + 
		"             Specifies a property and its value. Property name and value are " + 
		"separated by '=' sign.\n\n" + 
		"   -rt       <ReduceTasks>\n" + 
		"             Specifies the number of reduce tasks.\n\n" + 
		"   -mt       <MapTasks>\n" + 
		"             Specifies the number of map tasks.\n\n" + 
		"   -wd       <WorkingDir>\n" + 
		"             Specifies the name of the HDFS working directory path.\n\n\n" + 
		"SAS Embedded Process I/O options:\n" + 
		"   -f\n" + 
		"             Forces deletion of output data directory before running the Map Reduce job.\n\n" + 
		"   -id       <InputDataDir>\n" + 
		"             Specifies the HDFS path to the Map Reduce input data directory or file name.\n\n" + 
		"   -im       <InputMetadataFile>\n" + 
		"             Specifies the name of input metadata file on HDFS.\n\n" + 
		"   -it       <InputTableName>\n" + 
		"             Specifies the input table name.\n\n" + 
		"   -tm       <TemplateMetadataFile>\n" + 
		"             Specifies the name of Code Accelerator template metadata "+ 
		"file on HDFS.\n\n" + 
		"   -od       <OutputDataDir>\n" + 
		"             Specifies the name of the directory where the output files will be stored.\n\n" + 
		"   -om       <OutputMetadataDir>\n" + 
		"             Specifies the name of the directory where the output metadata file will be stored.\n\n" + 
		"   -ot       <OutputTableName>\n" + 
		"             Specifies the output table name.\n\n" + 
		"   -oto      <OutputTableOptions>\n" + 
		"             User-specified options that is appended to the Hive CREATE TABLE statement.\n\n" + 
		"   -rf       <OutputRecordFormat>\n" + 
		"             Specify the format of the output record produced by the Embedded Process Server. Valid formats are: DELIMITED or FIXED.\n\n\n" + 
		"SAS Embedded Process DS2 options:\n" + 
		"   -ds       <DS2Program>\n" + 
		"             Specifies the DS2 program that will be executed by the Embedded Process Server.\n\n" + 
		"   -is       <ItemStore>\n" + 
		"             Specifies the name of the item store that contains the analytic store where the score program is stored.\n\n" + 
		"   -gp       <GridParms location>\n" + 
		"             Specifies the location of the Grid Parms passed to the Embedded Process.\n\n" + 
		"   -kl       <KeepListFileName>\n" + 
		"             Specifies the file name that contains the keep columns. The list of keep columns that will supplied to the DS2 program.\n\n" + 
		"   -uf       <ScoreFormatFile>\n" + 
		"             Specifies the user defined input format file that will be supplied to the DS2 program.\n\n\n" + 
		"SAS Embedded Process Locale options:\n" + 
		"   -cei      <NLSCei>\n" + 
		"             Specifies the SAS Session encoding.\n\n" + 
		"   -locale   <Locale>\n" + 
		"             Specifies the locale.\n\n" + 
		"   -lang     <Language>\n" + 
		"             Specifies the language.\n\n" + 
		"   -country  <Country>\n" + 
		"             Specifies the country.\n\n\n" + 
		"SAS Embedded Process additional options:\n" + 
		"   -a             Run the model asynchronously.\n\n" + 
		"   -tmp      <EP Temporarty folder on HDFS>\n" + 
		"             Specifies the Embedded Process temporary folder on HDFS.\n\n" + 
		"   -t        <TraceLevel 0-10>\n" + 
		"             Specifies the trace level upon which the Embedded Process Server will run.\n\n" + 
		"   -type     <EP Job Type>\n" + 
		"             Specifies the type of MR job the will be executed. Possible values are (SA, CA, CASIN, CASOUT, HPAIN, HPAOUT, LOCAL).\n\n" + 
		"   -u        <UserName>\n" + 
		"             Specifies the user that will be used to connect to the Hadoop cluster. If not specified, the current OS user will be used.\n\n" + 
		"   -pwd      <Password>\n" + 
		"             Specifies the user's password.\n\n" + 
		"   -v\n" + 
		"             Monitors a job and print status in real-time as progress is made.\n\n" + 
		"   -keeptemp\n" + 
		"             Specifies the temporary folders should not be delete after job completion.\n\n";
	}

	/**
	 * Walks the arguments once and stores each recognized option into its field. Options that take
	 * a value consume the next element via ++indx, so an option given last with no value throws
	 * ArrayIndexOutOfBoundsException. Repeated options overwrite earlier ones, except -sqlcl,
	 * which appends. Matching is case-sensitive apart from the few options compared with
	 * equalsIgnoreCase.
	 */
	void parseArguments(String[] args) throws IOException
	{
		int indx = 0;
		String arg;
		for (; indx < args.length; indx++)
		{
			arg = args[indx];

			// A null element is rejected with its index. A null value after an option is only
			// detected later, by whichever code uses it.
			if(arg == null)
			{
				throw new IOException("HDEPCLI Dispatcher: Null argument specified at index ["+indx+"]");
			}
			
			if (arg.equals("-dbserver") || arg.equals("-hiveserver"))
			{
				// The two spellings of each of these options write the same field.
				arg = args[++indx];
				hiveServer = arg;
			}
			else if (arg.equals("-dbport") || arg.equals("-hiveport"))
			{
				arg = args[++indx];
				hivePort = arg;
			}
			else if(arg.equals("-u"))
			{
				arg = args[++indx];
				userName = arg;
			}
			else if(arg.equals("-pwd"))
			{
				arg = args[++indx];
				userPWDCipherInfo = new CipherInfo(arg);
			}	
			else if(arg.equals("-epwd"))
			{
				arg = args[++indx];
				sasEncodedPWDCipherInfo = new CipherInfo(arg);
			}
			else if(arg.equals("-confpath"))
			{
				arg = args[++indx];
				configPath = arg;
			}
			else if(arg.equals("-sn") || arg.equals("-db"))
			{
				arg = args[++indx];
				inputSchemaName = arg;
			}
			else if(arg.equals("-osn"))
			{
				arg = args[++indx];
				outputSchemaName = arg;
			}
			else if(arg.equals("-ssn"))
			{
				arg = args[++indx];
				scratchSchemaName = arg;
			}	
			else if(arg.equals("-jdbcuri"))
			{
				arg = args[++indx];
				jdbcCustomURI = arg;
			}
			
			else if(arg.equals("-jdbcprop"))
			{
				arg = args[++indx];
				jdbcProperties = arg;
			}
			else if (arg.equals("-id"))
			{
				arg = args[++indx];
				inputFileName = arg;
			}
			else if (arg.equals("-if"))
			{
				arg = args[++indx];
				inputFortmatClass = arg;
			}
			else if (arg.equals("-co"))
			{
				arg = args[++indx];
				combinerClass = arg;
			}
			else if (arg.equals("-gco"))
			{
				arg = args[++indx];
				groupComparatorClass = arg;
			}
			else if (arg.equals("-map"))
			{
				arg = args[++indx];
				mapClass = arg;
			}
			else if (arg.equals("-par"))
			{
				arg = args[++indx];
				partitionerClass = arg;
			}
			else if (arg.equals("-red"))
			{
				arg = args[++indx];
				reduceClass = arg;
			}
			else if (arg.equals("-rt"))
			{
				arg = args[++indx];
				reduceTasks = arg;
			}
			else if (arg.equals("-mt"))
			{
				arg = args[++indx];
				mapTasks = arg;
			}
			else if (arg.equals("-sc"))
			{
				arg = args[++indx];
				sortComparatorClass = arg;
			}
			else if (arg.equals("-wd"))
			{
				arg = args[++indx];
				workingDir = arg;
			}
			else if (arg.equals("-it"))
			{
				arg = args[++indx];
				inputTableName = arg;
			}
			else if (arg.equals("-ot"))
			{
				arg = args[++indx];
				outputTableName = arg;
			}
			else if (arg.equals("-ids"))
			{
				arg = args[++indx];
				inputDatasetName = arg;
			}
			else if (arg.equals("-ods"))
			{
				arg = args[++indx];
				outputDatasetName = arg;
			}
			else if (arg.equals("-oto"))
			{
				arg = args[++indx];
				outputTableOptions = arg;
			}
			else if (arg.equals("-im"))
			{
				arg = args[++indx];
				inputMetadataFileName = arg;
			}
			else if (arg.equals("-imxml"))
			{
				// An empty -imxml value is skipped, so an empty string never replaces earlier
				// bytes with a zero-length array.
				String s = args[++indx];
				if(s.length()>0)
					inputMetadataXML = s.getBytes(StandardCharsets.UTF_8);
			}
			else if (arg.equals("-tm"))
			{
				arg = args[++indx];
				templateInputMetadataFileName = arg;
			}
			else if (arg.equals("-tmxml"))
			{
				String s = args[++indx];
				if(s.length()>0)
					templateInputMetadataXML = s.getBytes(StandardCharsets.UTF_8);
			}
			else if (arg.equals("-tom"))
			{
				arg = args[++indx];
				templateOutputMetadataFileName = arg;
			}
			else if (arg.equals("-tomxml"))
			{
				String s = args[++indx];
				if(s.length()>0)
					templateOutputMetadataXML = s.getBytes(StandardCharsets.UTF_8);
			}
			else if (arg.equals("-om"))
			{
				arg = args[++indx];
				outputMetadataFileName = arg;
			}
			else if (arg.equals("-od"))
			{
				arg = args[++indx];
				outputFolder = arg;
			}
			else if (arg.equals("-okc"))
			{
				arg = args[++indx];
				outputKeyClass = arg;
			}
			else if (arg.equals("-ovc"))
			{
				arg = args[++indx];
				outputValueClass = arg;
			}
			else if (arg.equals("-mokc"))
			{
				arg = args[++indx];
				mapOutputKeyClass = arg;
			}
			else if (arg.equals("-movc"))
			{
				arg = args[++indx];
				mapOutputValueClass = arg;
			}
			else if (arg.equals("-cei"))
			{
				arg = args[++indx];
				sasSessionCEI = arg;
				// A non-numeric encoding value becomes 0 instead of failing the parse.
				sasSessionCEIInt = getIntegerValue(sasSessionCEI, 0);
			}
			else if (arg.equals("-ceiout"))
			{
				arg = args[++indx];
				outputCEI = arg;
				outputCEIInt = getIntegerValue(outputCEI, 0);
			}
			else if (arg.equals("-locale"))
			{
				arg = args[++indx];
				locale = arg;
			}
			else if (arg.equals("-lang"))
			{
				arg = args[++indx];
				language = arg;
			}
			else if (arg.equals("-country"))
			{
				arg = args[++indx];
				country = arg;
			}
			else if (arg.equals("-gp"))
			{
				arg = args[++indx];
				gridParmsFile = arg;
			} else if(arg.equals("-gwn")) {
				arg = args[++indx];
				gridWorkerNodes = arg;
				gridWorkerNodesInt = getIntegerValue(gridWorkerNodes, 0);
			}
			else if (arg.equals("-tmp"))
			{
				arg = args[++indx];
				epTempFolder = arg;
			}
			else if (arg.equals("-dbmxtxt"))
			{
				arg = args[++indx];
				// Example: "-dbmxtxt 0" or "-dbmxtxt x" both give 1024, while "-dbmxtxt 4096"
				// gives 4096.
				dbMaxTextInt = getIntegerValue(arg, 1024);
				if(dbMaxTextInt <= 0)
					dbMaxTextInt = 1024;
			}
			else if (arg.equals("-bpc"))
			{
				arg = args[++indx];
				bytesPerCharacter = arg;
				// A non-numeric -bpc value becomes 1.
				bytesPerCharacterInt = getIntegerValue(bytesPerCharacter, 1);
			}
			else if (arg.equals("-cnbo"))
			{
				arg = args[++indx];
				clientNativeByteOrder = arg;
				// The byte order code is numeric. executeDispatcher maps 1 to little-endian, 2 to
				// big-endian and any other value to the native order.
				clientOSByteOrder = getIntegerValue(clientNativeByteOrder, 0);
			}
			else if (arg.equals("-osname"))
			{
				arg = args[++indx];
				clientOSName = arg;
			}
			else if (arg.equals("-osarch"))
			{
				arg = args[++indx];
				clientOSAchitecture = arg;
			}
			else if (arg.equals("-renamed"))
			{
				arg = args[++indx];
				renamedColumns = arg;
			}
			else if (arg.equals("-is"))
			{
				arg = args[++indx];
				itemStoreFile = arg;
				// Supplying an item store also marks this as an item-store run.
				isItemStore = true;
			}
			else if (arg.equals("-ds"))
			{
				arg = args[++indx];
				ds2File = arg;
			}
			else if (arg.equals("-uf"))
			{
				arg = args[++indx];
				userFormat = arg;
			}
			else if (arg.equals("-kl"))
			{
				arg = args[++indx];
				keepListFile = arg;
			}
			else if (arg.equals("-klc"))
			{
				arg = args[++indx];
				keepListColumns = arg;
			}
			else if (arg.equals("-thread_as"))
			{
				arg = args[++indx];
				caThreadItemStoreFile = arg;
			}

			else if (arg.equals("-thread_ds"))
			{
				arg = args[++indx];
				caThreadDS2File = arg;
			}

			else if (arg.equals("-thread_kl"))
			{
				arg = args[++indx];
				caThreadKeepListFile = arg;
			}

			else if (arg.equals("-thread_klc"))
			{
				arg = args[++indx];
				caThreadKeepListColumns = arg;
			}

			else if (arg.equals("-data_ds"))
			{
				arg = args[++indx];
				caDataDS2File = arg;
			}

			else if (arg.equals("-data_kl"))
			{
				arg = args[++indx];
				caDataKeepListFile = arg;
			}

			else if (arg.equals("-data_klc"))
			{
				arg = args[++indx];
				caDataKeepListColumns = arg;
			}

			else if (arg.equals("-thread_pbc"))
			{
				arg = args[++indx];
				caThreadPartitionByColumns = arg;
			}

			else if (arg.equals("-thread_lobc"))
			{
				arg = args[++indx];
				caThreadLocalOrderByColumns = arg;
			}

			else if (arg.equals("-data_pbc"))
			{
				arg = args[++indx];
				caDataPartitionByColumns = arg;
			}

			else if (arg.equals("-data_lobc"))
			{
				arg = args[++indx];
				caDataLocalOrderByColumns = arg;
			}
			else if (arg.equals("-of"))
			{
				arg = args[++indx];
				outputFormatClass = arg;
			}
			else if (arg.equals("-rf"))
			{
				arg = args[++indx];
				outputRecordFormat = arg;
			}
			else if (arg.equals("-odlt"))
			{
				arg = args[++indx];
				outputDelimiter = arg;
			}
			
			else if (arg.equals("-otxq"))
			{
				arg = args[++indx];
				outputTextQualifier = arg;
			}

			else if (arg.equals("-oft"))
			{
				arg = args[++indx];
				outputFileType = arg;
			}
			else if (arg.equals("-off"))
			{
				arg = args[++indx];
				outputFileFormat = arg;
			}
			else if (arg.equals("-j"))
			{
				arg = args[++indx];
				customJar = arg;
			}
			else if (arg.equals("-f"))
			{
				isOverwrite = true;
			}
			else if (arg.equals("-osc"))
			{
				isOutSnappyCompress = true;
			}
			else if (arg.equals("-type"))
			{
				arg = args[++indx];
				// Integer.parseInt is strict here, unlike getIntegerValue, so a non-numeric -type
				// throws NumberFormatException and stops parsing; the -rm thread and size options
				// below behave the same way.
				epJobType = Integer.parseInt(arg);
			}
			else if (arg.equals("-p"))
			{
				arg = args[++indx];
				// Expects name=value, split at the first '=' so the value may hold more. A value
				// without '=' throws ArrayIndexOutOfBoundsException.
				String[] pair = arg.split("=", 2);
				// A repeated key replaces the earlier value, because Properties keeps one value
				// per key.
				customProperties.put(pair[0], pair[1]);
			}
			else if (arg.equals("-t"))
			{
				arg = args[++indx];
				traceLevelStr = arg;
				// The cast keeps only the low 16 bits. Values from 0 to 10 are unchanged, but
				// 70000 would become 4464.
				traceLevel = (short) getIntegerValue(traceLevelStr, 0);
			}
			else if(arg.equals("-a"))
			{
				isAsynch = true;
			}
			else if (arg.equals("-spark"))
			{
				isSpark = true;
			}
			else if (arg.equals("-oozie"))
			{
				isOozie = true;
			}
			else if (arg.equals("-v"))
			{
				isVerbose = true;
			}
			else if (arg.equals("-keeptemp"))
			{
				isKeepTempDir = true;
			}
			else if(arg.equals("-tmphdfscfg"))
			{
				arg = args[++indx];
				tempHdfsOozieConfigDir = arg;
			}
			else if(arg.equals("-rmit"))
			{
				arg = args[++indx];
				rmInputThreads = Integer.parseInt(arg);
			}
			else if(arg.equals("-rmot"))
			{
				arg = args[++indx];
				rmOutputThreads = Integer.parseInt(arg);
			}
			else if(arg.equals("-rmct"))
			{
				arg = args[++indx];
				rmComputeThreads = Integer.parseInt(arg);
			}
			else if(arg.equals("-rmobs"))
			{
				arg = args[++indx];
				rmOptimalInputBufferSize = Integer.parseInt(arg);
			}
			else if(arg.equals("-rmmrn"))
			{
				arg = args[++indx];
				rmGridOutputMRConcurrentNode = Integer.parseInt(arg);
			}
			else if(arg.equals("-rmmrtpn"))
			{
				arg = args[++indx];
				rmGridOutputMRTasksPerNode = Integer.parseInt(arg);
			}
			else if(arg.equals("-rmots"))
			{
				arg = args[++indx];
				// Uses a long, so table sizes above the int range are accepted.
				rmGridOutputTableSize = Long.parseLong(arg);
			}
			else if (arg.equals("-rmscpd"))
			{
				customProperties.put("spark.driver.cores", args[++indx]);
			}
			else if (arg.equals("-rmscpe"))
			{
				customProperties.put("spark.executor.cores", args[++indx]);
			}
			else if (arg.equals("-rmscpt"))
			{
				customProperties.put("spark.task.cpus", args[++indx]);
			}
			else if (arg.equals("-rmsdm"))
			{
				// A unit suffix is appended, so "-rmsdm 4" stores spark.driver.memory=4g. The
				// value should therefore be a plain number of gigabytes; the -rmsem option below
				// works the same way.
				customProperties.put("spark.driver.memory", args[++indx] + "g");
			}
			else if (arg.equals("-rmsem"))
			{
				customProperties.put("spark.executor.memory", args[++indx] + "g");
			}
			else if (arg.equals("-rmse"))
			{
				customProperties.put("spark.executor.instances", args[++indx]);
			}
			else if (arg.equals("-rmtimeout"))
			{
				customProperties.put(InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm(), args[++indx]);
			}
			else if (arg.equals("-datasetstoragelevel"))
			{
				customProperties.put(InputParms.SAS_EP_SPARK_DATASET_STORAGE_LEVEL.getConfigParm(), args[++indx]);
			}
			else if(arg.equals("-scala") || arg.equals("-sparkpgm")) 
			{
				arg = args[++indx];
				sparkProgram = arg;
			}
			else if(arg.equals("-scalafile") || arg.equals("-sparkpgmfile")) 
			{
				arg = args[++indx];
				sparkProgramFile = arg;
			}
			else if(arg.equals("-scalamodeshell")) 
			{
				scalaMode = ScalaMode.SHELL;
			}
			else if(arg.equals("-scalamodeclass")) 
			{
				scalaMode = ScalaMode.CLASS;
			}
			else if (arg.equals("-sqlcl"))
			{
				// Values are trimmed and kept in order; commonArgumentValidation later joins them.
				_SPARK_SELECT_COLUMN_LIST.add(args[++indx].trim());
			}
			else if (arg.equals("-sqlso"))
			{
				sparkSelectOptions = args[++indx];
			}
			else if(arg.equals("-sqlstmt")) 
			{
				sparkSQLStmt = args[++indx];
			}
			else if(arg.equals("-databricks")) 
			{
				isDatabricks = true;
			}
			else if (arg.equals("-synapse"))
			{
				isSynapse = true;
			}			
			else if (arg.equals("-forceepcs"))
			{
				forceEPCS = true;
			}			
			else if(arg.equalsIgnoreCase("-tenantid"))
			{
				tenantID = args[++indx];
			}
			else if(arg.equalsIgnoreCase("-clusterid"))
			{
				clusterID = args[++indx];
			}
			else if(arg.equalsIgnoreCase("-token")) 
			{
				arg = args[++indx];
				authTokenCipherInfo = new CipherInfo(arg);
			}				
			else if(arg.equalsIgnoreCase("-resturl") || arg.equalsIgnoreCase("-jobmanagementurl"))
			{
				jobManagementURL = args[++indx];
			}
			else if(arg.equalsIgnoreCase("-webhdfsurl"))
			{
				webhdfsURL = args[++indx];
				// Besides storing the URL, this sets it immediately on WebHdfsFileSystem through a
				// static call, so the setting takes effect during parsing and outlives this
				// object.
				WebHdfsFileSystem.setWebhdfsURL(webhdfsURL);
			}
			else if(arg.equalsIgnoreCase("-sparklang")) 
			{
				sparkLanguage = args[++indx];
			}
			
			else if(arg.equalsIgnoreCase("-h") || arg.equals("-?") ) 
			{
				logger.info(getHelp());
				// Help ends the JVM with status -1 right after logging, before any later arguments
				// are looked at.
				System.exit(-1);
			}

			else
			{
				// Any unrecognized token, including a stray value that follows a flag which takes
				// no value, stops parsing with this exception.
				throw new IOException("HDEPCLI Dispatcher: An invalid option was specified: " + arg + ".");
			}
		}
		// The environment variable is used only when no -resturl or -jobmanagementurl was parsed.
		if(jobManagementURL == null)
		{
			jobManagementURL = System.getenv("SAS_EP_JOB_MANAGEMENT_URL");
		}
	}

	/**
	 * Returns the element that follows the first exact match of option, or null when option is
	 * absent. If option is the last element, args[++i] throws ArrayIndexOutOfBoundsException.
	 */
	String getOptionValue(String[] args, String option)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] == null)
			{
				continue;
			}

			if (args[i].equals(option))
			{
				return args[++i];
			}
		}

		return null;
	}
	
	/**
	 * Setting the field to null after destroying it makes repeated calls harmless no-ops;
	 * destroyAuthTokenCipherInfo follows the same pattern.
	 */
	public void destroyPasswordCipherInfo()
	{
		if(userPWDCipherInfo != null)
		{
			userPWDCipherInfo.destroy();
			userPWDCipherInfo = null;
		}
	}

	public void destroyAuthTokenCipherInfo()
	{
		if(authTokenCipherInfo != null)
		{
			authTokenCipherInfo.destroy();
			authTokenCipherInfo = null;
		}
	}
	
	/**
	 * An exact, case-sensitive scan of every element. A value that happens to equal option also
	 * counts, because option values are not told apart from options here.
	 */
	static boolean isOptionSet(String[] args, String option)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] == null)
			{
				continue;
			}

			if (args[i].equals(option))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Splits each entry at the first '=' and copies the trimmed name and value into properties.
	 * Null or empty entries, entries without '=', and entries with an empty name or value are
	 * skipped. For example, " a = b=c " becomes a -> "b=c".
	 */
	void convertPropertyVectorToProperty(Vector<String> propertiesvector, Properties properties)
	{
		if(propertiesvector != null && propertiesvector.size() > 0)
		{
			String property;
			int pos;
			String name;
			String value;

			for(Iterator<String> it = propertiesvector.iterator(); it.hasNext(); )
			{
				property = (String)it.next();
				if(property == null || property.length() == 0)
				{
					continue;
				}
				pos = property.indexOf('=');
				if(pos < 0)
				{
					continue;
				}
				name = property.substring(0, pos);
				value = property.substring(pos + 1);
				// The emptiness check runs before trimming, so an entry such as "  =x" passes here
				// and is stored under the empty key after trimming.
				if(name.length() <= 0 || value.length() <=0)
				{
					continue;
				}
				properties.put(name.trim(), value.trim());
			}
		}
	}
	
	/**
	 * Builds the multi-line text that executeDispatcher logs. Null string fields appear as "null",
	 * because StringBuilder.append renders null that way.
	 */
	private String getJobSummaryString(JobSummary jobSummary)
	{
		StringBuilder messageBuilder = new StringBuilder();
		
		String finalStatus = jobSummary.getJobStatus();
		String jobName = jobSummary.getJobName();
		String jobId = jobSummary.getJobId();
		String trackingURL = jobSummary.getTrackingURL();
		int jobState = jobSummary.getJobState();
		
		messageBuilder.append("Embedded Process Job Summary:\n");
		messageBuilder.append("  Final Status ........: ").append(finalStatus).append("\n");
		messageBuilder.append("  Job Name ............: ").append(jobName).append("\n");
		messageBuilder.append("  Job ID ..............: ").append(jobId).append("\n");
		messageBuilder.append("  Tracking URL ........: ").append(trackingURL).append("\n");
		messageBuilder.append("  Job State ...........: ").append(jobState).append("\n");
		messageBuilder.append("  Number of splits ....: ").append(jobSummary.getFileSplits()).append("\n");
		messageBuilder.append("  Input records .......: ").append(jobSummary.getInputRecords()).append("\n");
		messageBuilder.append("  Input bytes .........: ").append(jobSummary.getInputBytes()).append("\n");
		messageBuilder.append("  Output records ......: ").append(jobSummary.getOutputRecords()).append("\n");
		messageBuilder.append("  Output bytes ........: ").append(jobSummary.getOutputBytes()).append("\n");
		messageBuilder.append("  Transcode errors ....: ").append(jobSummary.getTranscodeErrors()).append("\n");
		messageBuilder.append("  Truncation errors ...: ").append(jobSummary.getTruncations()).append("\n");
		messageBuilder.append("  Map progress ........: ").append(jobSummary.getMapProgress()).append("\n");
		messageBuilder.append("  Reduce progress .....: ").append(jobSummary.getReduceProgress()).append("\n");
		messageBuilder.append("  Failure Info ........: ").append(jobSummary.getFailureInfo()).append("\n");		
		
		return messageBuilder.toString();
	}

	/**
	 * Writes one header entry as two ints (offset, then length) and returns the length, so the
	 * caller can advance its running offset by exactly the bytes this field will take.
	 */
	private int putOffsetAndLengthInBuffer(ByteBuffer jobSummaryBlob, int offset, int length)
	{
		jobSummaryBlob.putInt(offset);
		jobSummaryBlob.putInt(length);
		
		return length;
	}
	
	/**
	 * Lays out the summary as a header of 15 offset/length int pairs, followed by the five strings
	 * in header order, then the job state and the counters, all in the client's byte order.
	 */
	private void writeJobSummaryAsBlob(String oozieJobId, JobSummary jobSummary, ByteOrder clientByteOrder) throws IOException
	{
		String status = jobSummary.getJobStatus();
		String jobId = jobSummary.getJobId();
		String jobName = jobSummary.getJobName();
		String trackingURL = jobSummary.getTrackingURL();
		String failure = jobSummary.getFailureInfo();
		
		byte[] statusBytes, jobIdBytes, jobNameBytes, trackingURLBytes, failureBytes;
		int statusLen, jobIdLen, jobNameLen, trackingURLLen, failureLen;
		
		// The header is 15 pairs of 4-byte ints, which is 120 bytes. That is why the first data
		// offset is 120.
		int capacity = 196; 	// fixed-size portion of the blob
		int offset = 120; 		// start of variable lengths
		
		// Null strings become empty, so each one still gets a header entry, with length 0.
		if( status == null)		status="";
		if( jobId == null)		jobId="";
		if( jobName == null)	jobName="";
		if( trackingURL == null)trackingURL="";
		if( failure == null)	failure="";
		
		// getBytes uses the platform default charset, so the recorded lengths count bytes in that
		// charset, not characters.
		statusBytes = status.getBytes();
		jobIdBytes = jobId.getBytes();
		jobNameBytes = jobName.getBytes();
		trackingURLBytes = trackingURL.getBytes();
		failureBytes = failure.getBytes();
		
		statusLen = statusBytes.length;
		jobIdLen = jobIdBytes.length;
		jobNameLen = jobNameBytes.length;
		trackingURLLen = trackingURLBytes.length;
		failureLen = failureBytes.length;
		
		capacity += statusLen; 
		capacity += jobIdLen;
		capacity += jobNameLen;
		capacity += trackingURLLen;
		capacity += failureLen;
		
		// The ByteOrder set here also applies to every int, long and float written below, so the
		// client reads the numbers in the order it asked for with -cnbo.
		ByteBuffer jobSummaryBlob = ByteBuffer.allocate(capacity).order(clientByteOrder);
		
		// The running offset makes each entry point just past the previous field. For example, a
		// 9-byte status sits at 120 with length 9, and the job ID then starts at 129.
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, statusLen);
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, jobIdLen);
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, jobNameLen);
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, trackingURLLen);
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, failureLen);
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 4);	       // jobState
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);	       // fileSplits
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);	       // inputRecords
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);	       // inputBytes
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);	       // outputRecords
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);	       // outputBytes
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);	       // transcodeErrors
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 8);	       // truncations
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 4);	       // mapProgress	
		offset += putOffsetAndLengthInBuffer(jobSummaryBlob, offset, 4);	       // reduceProgress	
		
		// The strings are written in the same order as their header entries; changing either order
		// would break the offsets the reader relies on.
		jobSummaryBlob.put(statusBytes);
		jobSummaryBlob.put(jobIdBytes);
		jobSummaryBlob.put(jobNameBytes);
		jobSummaryBlob.put(trackingURLBytes);
		jobSummaryBlob.put(failureBytes);
		
		// The numeric fields follow the strings with the sizes declared in the header: 4 bytes for
		// the int, 8 for each long, and 4 for each float.
		jobSummaryBlob.putInt(jobSummary.getJobState());
		
		jobSummaryBlob.putLong(jobSummary.getFileSplits());
		jobSummaryBlob.putLong(jobSummary.getInputRecords());
		jobSummaryBlob.putLong(jobSummary.getInputBytes());
		jobSummaryBlob.putLong(jobSummary.getOutputRecords());
		jobSummaryBlob.putLong(jobSummary.getOutputBytes());
		jobSummaryBlob.putLong(jobSummary.getTranscodeErrors());
		jobSummaryBlob.putLong(jobSummary.getTruncations());
		jobSummaryBlob.putFloat(jobSummary.getMapProgress());
		jobSummaryBlob.putFloat(jobSummary.getReduceProgress());
		
		// The file name is built from the Oozie job ID, so each Oozie job gets its own summary
		// file.
		String fileName = "/tmp/" + oozieJobId + ".epjobsummary";
		UtilityFunctions.writeBlobToHDFS(getConf(), fileName, jobSummaryBlob.array());
		logger.info("SAS Embedded Process job summary written to: " + fileName);
		// clear only resets position and limit; the array has already been handed to the writer at
		// this point.
		jobSummaryBlob.clear();
	}

	/**
	 * The user comes from -u or from the constructor argument. run executes the whole job inside
	 * this identity's doAs.
	 */
	private UserGroupInformation getUserGroupInformation() throws IOException
	{
		return SecurityUtil.getUserGroupInformation(getConf(), userName);
	}

	/**
	 * Turns the -epwd value into a usable CipherInfo through the native process interface. Trace
	 * level and system properties are set on the configurations before the native instance is
	 * obtained, and the core environment is torn down once decoding is done.
	 */
	private CipherInfo decodeSASEncodedPassword() throws IOException
	{
		EpConfiguration.augment(getConf());
		JobConf jobConf = new JobConf(getConf());
		// The trace level is written to both the shared configuration and the JobConf copy,
		// because the copy was made before this setting.
		getConf().setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), traceLevel);
		jobConf.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), traceLevel);
		EpConfiguration.setSystemProperties(jobConf);
	    DynamicEmbeddedProcess epNativeInterface = DynamicEmbeddedProcess.getInstance();
	    logger.info("SAS Embedded Process TK Core environment booted.");
	    // Requires sasEncodedPWDCipherInfo to be non-null; executeDispatcher calls this only after
	    // checking that.
	    CipherInfo cipherInfo = epNativeInterface.decodePassword(sasEncodedPWDCipherInfo);
	    sasEncodedPWDCipherInfo.destroy();
	    sasEncodedPWDCipherInfo = null;
	    epNativeInterface.destroyCoreEnv();
	    
	    return cipherInfo;
	}
	
	/**
	 * Runs one job and returns 0 on success. Any other outcome throws, after the summary has been
	 * logged and, under Oozie, written out.
	 */
	private int executeDispatcher(String[] args) throws Exception
	{
		int rc = -1;
		JobSummary jobSummary;
		// The presence of oozie.job.id in the configuration decides whether the binary summary is
		// written. This check is separate from the -oozie flag.
		String oozieJobId = getConf().get("oozie.job.id", null);
		if(!isSpark)
		{
			logger.info("Dispatching SAS Embedded Process Map Reduce job.");
			// On the MapReduce path, the password is either decoded from -epwd (under Oozie) or
			// replaced with an empty CipherInfo, so any -pwd value is not passed to
			// MapRedDispatcher.
			if(isOozie && (sasEncodedPWDCipherInfo != null))
			{
				userPWDCipherInfo = decodeSASEncodedPassword();
			}
			else
			{
				userPWDCipherInfo = new CipherInfo(null);
			}
			
			MapRedDispatcher mapRedDispatcher = new MapRedDispatcher(getConf(), args, userName, 
					userPWDCipherInfo, authTokenCipherInfo);
			
			// A local job returns 0 straight away, without waiting, logging a summary or writing a
			// blob.
			if(mapRedDispatcher.isJobTypeLocal())
			{
				mapRedDispatcher.runLocalJob();
				return 0;
			}
			
			mapRedDispatcher.submit();
			logger.info("Tracking URL: " + mapRedDispatcher.getTrackingURL());
			
			// With -v set, monitoring runs before waitForCompletion. An interrupted monitor is
			// only logged, and the code then goes on to wait.
			if (isVerbose)
			{
				try
				{
					mapRedDispatcher.getRunningJob().monitorAndPrintJob();
				}
				catch (InterruptedException ie)
				{
					logger.info("Job monitoring does not seem to be available at this time.");
				}
			}
			// rc stays -1 unless the wait reports success.
			if(mapRedDispatcher.waitForCompletion())
				rc = 0;
			jobSummary = mapRedDispatcher.getJobSummary();
		}
		else
		{
			// The Spark path passes the credentials exactly as they were parsed, with no decoding
			// step.
			logger.info("Dispatching SAS Embedded Process Spark job.");
			SparkDispatcher sparkDispatcher = new SparkDispatcher(getConf(), args, userName, 
			        userPWDCipherInfo, authTokenCipherInfo);
			sparkDispatcher.submit();
			if(sparkDispatcher.waitForCompletion())
				rc = 0;
			jobSummary = sparkDispatcher.getJobSummary();
		}

		// The password is released before the summary is built, so it is no longer needed from
		// this point on.
		destroyPasswordCipherInfo();

		String jobSummaryString = getJobSummaryString(jobSummary);
		
		logger.info("\n" + jobSummaryString);
		
		if(oozieJobId != null)
		{
			ByteOrder clientByteOrder;
			// The byte order is re-read from the raw args, not taken from the parsed field. For
			// example, "-cnbo 2" gives BIG_ENDIAN, while an absent or non-numeric value gives the
			// JVM's native order.
			clientNativeByteOrder = getOptionValue(args, "-cnbo");
			clientOSByteOrder = getIntegerValue(clientNativeByteOrder, 0);
			
			switch(clientOSByteOrder)
			{
				case 1:  clientByteOrder = ByteOrder.LITTLE_ENDIAN; break;
				case 2:  clientByteOrder = ByteOrder.BIG_ENDIAN; break;
				default: clientByteOrder = ByteOrder.nativeOrder(); break;
			}
			
			writeJobSummaryAsBlob(oozieJobId, jobSummary, clientByteOrder);
		}

		logger.info("Job execution ended with return code: " + rc);
		// The failure is raised only after logging and writing the summary, so the client still
		// receives details of a failed job.
		if (rc != 0) 
		{
			throw new IOException("SAS Embedded Process job ended unsuccessfully. Tracking URL: " + 
					jobSummary.getTrackingURL());
		}
		
		return rc;
	}
	
	/**
	 * The Tool entry point. It makes sure a Configuration exists, merges in the Oozie action
	 * configuration when -oozie was parsed, and runs executeDispatcher as the resolved user.
	 */
	public int run(final String[] args) throws Exception
	{
		if(getConf() == null)
			setConf(new Configuration());
		
		// isOozie comes from parseArguments, which must therefore have run before this call.
		if(isOozie)
		{
			String oozieConfigFile = System.getProperty("oozie.action.conf.xml");
			if( oozieConfigFile != null && oozieConfigFile.trim().length() > 0 )
			{
				logger.info("Oozie action configuration file: " + oozieConfigFile);
				getConf().addResource(new Path("file:///", oozieConfigFile));
			}
			else {
				logger.error("Oozie action configuration file was not found.");
			}
			
		}
		
		// doAs returns the Integer from executeDispatcher, which is unboxed here; exceptions
		// thrown inside it propagate to the caller.
		return ( (int)  getUserGroupInformation().doAs(new PrivilegedExceptionAction<Integer>()
			{
				public Integer run() throws Exception
				{
					return executeDispatcher(args);
				}
			}) );
	}
	
	/**
	 * Reads the whole HDFS file into memory and deserializes a single object from it. The cast to
	 * Vector<String> is unchecked, so the element types are not verified here.
	 */
	private Vector<String> getArgumentsVector(String argsFileName) throws ClassNotFoundException, IOException
	{
		logger.info("Loading dispatcher arguments vector from: " + argsFileName);
		byte[] buffer = UtilityFunctions.readHDFSFileIntoByteArray(getConf(), argsFileName);
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		SafeProtocolInputStream ois = new SafeProtocolInputStream(bais);
		
		// The unchecked warning is suppressed because readObject returns Object.
		@SuppressWarnings("unchecked")
		Vector<String> argsVector = (Vector<String>)ois.readObject();
		ois.close();

		return argsVector;
	}
	
	/**
	 * Used when -oozie appears anywhere in main's arguments. The arguments that actually drive the
	 * job come from the file, so Oozie-specific handling in run requires that list to contain
	 * -oozie as well.
	 */
	private void dispatchJobFromWithinOozieJob(String[] args) throws Exception
	{
		// The dispatcher arguments are read from the file named by the second argument.
		String argsFileName = args[1];
		// A Configuration is needed before the arguments file can be read from HDFS.
		if(getConf() == null)
			setConf(new Configuration());
		
		Vector<String> argsVector = getArgumentsVector(argsFileName);
		
		String[] dispatcherArgs = UtilityFunctions.getStringArrayFromVector(argsVector);
		// The field values come from the file's arguments, and run then gets the same array for
		// executeDispatcher to pass on.
		parseArguments(dispatcherArgs); 
		run(dispatcherArgs);
	}
	
	/**
	 * Parses the arguments into fields, then hands off to ToolRunner. ToolRunner applies generic
	 * Hadoop options to the configuration and then calls run with the remaining arguments.
	 */
	private void dispatchUsingToolRunner(String[] args) throws Exception
	{
		parseArguments(args);
		// getConf may still be null at this point. ToolRunner then creates a Configuration and
		// sets it on this tool.
		ToolRunner.run(getConf(), this, args);
	}
	
	/**
	 * The entry path is chosen only by whether -oozie appears in the command-line arguments.
	 */
	public static void main(String[] args) throws Exception
	{
		if(isOptionSet(args, "-oozie"))
		{
			new Dispatcher().dispatchJobFromWithinOozieJob(args);
		}
		else
		{
			new Dispatcher().dispatchUsingToolRunner(args);
		}
	}
}
