/*
 * Turns the dispatcher's options into one JobConf and runs it, either in this JVM as a local job
 * or submitted to the cluster and awaited. The constructor builds jobConf, lets EpConfiguration
 * add to it, copies the options in through configureJob and then loads the input HDMD. submit must
 * come before getRunningJob, getTrackingURL and waitForCompletion. It creates runningJob and
 * appends a RUNNING JobSummary, which waitForCompletion then completes from the job's final state
 * and counters.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.GlobalCounter;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.Partitioner;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.MRConfig;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormatCounter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormatCounter;

/**
 * Builds a MapReduce job (old mapred API) from the dispatcher's options, submits it, and follows
 * it to its end. Each submitted job leaves a JobSummary built from its status and counters.
 */
@SuppressWarnings({ "rawtypes", "deprecation" })
public class MapRedDispatcher extends Dispatcher
{
	private final static ClientLogger logger = ClientLogger.getLogger(MapRedDispatcher.class);

	// The single configuration that the methods here write to and that the jobs are built from.
	JobConf          jobConf;
	JobConfigHelper  jobConfigHelper;
	boolean          useHiveWC;
	boolean          isHiveLLAP;
	// Set by submit from the submitted job; null before that.
	String           trackingURL;
	int              codeAcceleratorCaseNumber;
	/**
	 * From -oft: 0 when not given; 2 and 10 are the two SPD output kinds.
	 */
	short            outputFileTypeShortValue;

	// Null until submit; runLocalJob leaves it unset.
	private Job runningJob;
	// One summary per submit call, in submit order, so index 0 is the first job.
	private final List<JobSummary> jobSummaries = new ArrayList<JobSummary>();

	MapRedDispatcher(Configuration conf, String[] args, String user, CipherInfo password, CipherInfo token) throws IOException
	{
		super(args, user, password, token);
		setConf(conf);

		// The class argument makes Hadoop use the jar holding MapRedDispatcher as the job jar.
		// augment runs before configureJob, so for a key that both write, the option value wins.
		jobConf = new JobConf(conf, MapRedDispatcher.class);
		EpConfiguration.augment(jobConf);
		jobConfigHelper = new JobConfigHelper(jobConf);
		useHiveWC = UtilityFunctions.useHiveWarehouseConnector();
		isHiveLLAP = UtilityFunctions.isHiveLLAP(jobConf);

		if (outputFileType != null)
		{
			// Surrounding spaces are trimmed, so " 10 " gives 10; text that is not a short number
			// throws NumberFormatException out of the constructor.
			outputFileTypeShortValue = Short.parseShort(outputFileType.trim());
		}

		// Runs before the metadata load, so the HDMD file is opened through a jobConf that already
		// holds the custom properties and options.
		configureJob();

		// Inline XML wins over a metadata file name; it is parsed fresh here, while a file goes
		// through the per-JVM cache.
		if (inputMetadataXML != null)
		{
			try
			{
				inputHDMDObject = HdmdFactory.createHdmd(new ByteArrayInputStream(inputMetadataXML));
			}
			catch (JAXBException e)
			{
				// JAXB errors are rethrown as IOException, with the cause kept.
				throw new IOException("Invalid input metadata XML.", e);
			}
		}
		else if (inputMetadataFileName != null)
		{
			inputHDMDObject = HdmdFactory.getHdmdSingleton(jobConf, inputMetadataFileName);
		}
	}

	/**
	 * Copies the parsed options into the job configuration: the custom properties, the Embedded
	 * Process settings under their keys, then the MapReduce classes, paths and task counts.
	 */
	private void configureJob() throws IOException
	{
		// Custom properties go in first, so an option set below replaces a custom value with the
		// same key; for example a custom mapreduce.job.name is replaced by setJobName.
		for (String name : customProperties.stringPropertyNames())
		{
			jobConf.set(name, customProperties.getProperty(name));
		}

		jobConf.setJobName(getApplicationName());
		// These five are written even when their option value is 0 or false.
		jobConf.setInt(InputParms.SAS_EP_JOB_TYPE.getConfigParm(), epJobType);
		jobConf.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), traceLevel);
		jobConf.setBoolean(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm(), isOverwrite);
		jobConf.setInt(InputParms.SAS_EP_CLIENT_OS_BYTE_ORDER.getConfigParm(), clientOSByteOrder);
		jobConf.setInt(CodeAcceleratorParms.DBMAX_TEXT.getConfigParm(), dbMaxTextInt);
		// set skips null values, so an option that was not given leaves any custom property with
		// that key in place.
		jobConfigHelper.set(InputParms.SAS_EP_USER_NAME.getConfigParm(), userName);
		jobConfigHelper.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), inputMetadataFileName);
		jobConfigHelper.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), outputMetadataFileName);
		jobConfigHelper.set(InputParms.SAS_EP_OUTPUT.getConfigParm(), outputFolder);
		jobConfigHelper.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), ds2File);
		jobConfigHelper.set(InputParms.SAS_EP_ITEM_STORE_FILE.getConfigParm(), itemStoreFile);
		jobConfigHelper.set(InputParms.SAS_EP_FORMAT_FILE.getConfigParm(), userFormat);
		jobConfigHelper.set(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), keepListFile);
		jobConfigHelper.set(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm(), keepListColumns);
		jobConfigHelper.set(InputParms.SAS_EP_GRIDPARMS_FILE.getConfigParm(), gridParmsFile);
		jobConfigHelper.set(InputParms.SAS_EP_HPA_WORKER_NODES.getConfigParm(), gridWorkerNodes);
		jobConfigHelper.set(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), epTempFolder);
		jobConfigHelper.set(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), sasSessionCEI);
		jobConfigHelper.set(InputParms.SAS_EP_OUTPUT_ENCODING.getConfigParm(), outputCEI);
		jobConfigHelper.set(InputParms.SAS_EP_USER_LOCALE.getConfigParm(), locale);
		jobConfigHelper.set(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), language);
		jobConfigHelper.set(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), country);
		jobConfigHelper.set(InputParms.SAS_EP_OUTPUT_DELIMITER.getConfigParm(), outputDelimiter);
		jobConfigHelper.set(InputParms.SAS_EP_OUTPUT_TEXT_QUALIFIER.getConfigParm(), outputTextQualifier);
		jobConfigHelper.set(InputParms.SAS_EP_OUTPUT_FILE_FORMAT.getConfigParm(), outputFileFormat);
		jobConfigHelper.set(InputParms.SAS_EP_BYTES_PER_CHARACTER.getConfigParm(), bytesPerCharacter);
		jobConfigHelper.set(InputParms.SAS_EP_CLIENT_OS_NAME.getConfigParm(), clientOSName);
		jobConfigHelper.set(InputParms.SAS_EP_CLIENT_OS_ARCHITECTURE.getConfigParm(), clientOSAchitecture);
		jobConfigHelper.set(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm(), jobConfSelectColumnList);
		jobConfigHelper.set(InputParms.SAS_EP_OUTPUT_TABLE_OPTONS.getConfigParm(), outputTableOptions);
		jobConfigHelper.set(InputParms.SAS_EP_JDBC_CUSTOM_URI.getConfigParm(), jdbcCustomURI);
		jobConfigHelper.setOutputRecordFormat(outputRecordFormat);
		jobConfigHelper.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), inputSchemaName);
		jobConfigHelper.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), inputTableName);
		jobConfigHelper.set(CodeAcceleratorParms.HCAT_OUTPUT_TABLE.getConfigParm(), outputTableName);
		jobConfigHelper.set(CodeAcceleratorParms.HCAT_RENAMED_COLUMNS.getConfigParm(), renamedColumns);
		// Zero or negative counts write nothing and leave whatever value the key already has; for
		// example rmInputThreads 0 sets no key.
		setPositive(InputParms.SAS_EP_INPUT_THREADS, rmInputThreads);
		setPositive(InputParms.SAS_EP_OUTPUT_THREADS, rmOutputThreads);
		setPositive(InputParms.SAS_EP_COMPUTE_THREADS, rmComputeThreads);
		setPositive(InputParms.SAS_EP_OPTIMAL_INPUT_BUFFER_SIZE_MB, rmOptimalInputBufferSize);
		setPositive(InputParms.SAS_EP_HPA_OUTPUT_CONCURRENT_NODES, rmGridOutputMRConcurrentNode);
		setPositive(InputParms.SAS_EP_HPA_OUTPUT_TASKS_PER_NODE, rmGridOutputMRTasksPerNode);

		// The Embedded Process tasks are written against the old mapred API.
		jobConf.setUseNewMapper(false);
		jobConf.setUseNewReducer(false);
		if (inputFileName != null)
			jobConfigHelper.setInputFileName(inputFileName);
		// The folder is also stored under the Embedded Process output key above; FileOutputFormat
		// uses this path for the task output.
		if (outputFolder != null)
			FileOutputFormat.setOutputPath(jobConf, new Path(outputFolder));
		if (workingDir != null)
			jobConf.setWorkingDirectory(new Path(workingDir));
		// Each class name is loaded through jobConf's class loader and checked against the
		// expected type; a missing or wrong class stops construction with an IOException.
		if (inputFortmatClass != null)
			jobConf.setInputFormat(getClass(inputFortmatClass, InputFormat.class));
		if (outputFormatClass != null)
			jobConf.setOutputFormat(getClass(outputFormatClass, OutputFormat.class));
		if (mapClass != null)
			jobConf.setMapperClass(getClass(mapClass, Mapper.class));
		if (combinerClass != null)
			jobConf.setCombinerClass(getClass(combinerClass, Reducer.class));
		if (reduceClass != null)
			jobConf.setReducerClass(getClass(reduceClass, Reducer.class));
		if (partitionerClass != null)
			jobConf.setPartitionerClass(getClass(partitionerClass, Partitioner.class));
		if (sortComparatorClass != null)
			jobConf.setOutputKeyComparatorClass(getClass(sortComparatorClass, RawComparator.class));
		if (groupComparatorClass != null)
			jobConf.setOutputValueGroupingComparator(getClass(groupComparatorClass, RawComparator.class));
		if (outputKeyClass != null)
			jobConf.setOutputKeyClass(getClass(outputKeyClass, Object.class));
		if (outputValueClass != null)
			jobConf.setOutputValueClass(getClass(outputValueClass, Object.class));
		if (mapOutputKeyClass != null)
			jobConf.setMapOutputKeyClass(getClass(mapOutputKeyClass, Object.class));
		if (mapOutputValueClass != null)
			jobConf.setMapOutputValueClass(getClass(mapOutputValueClass, Object.class));
		if (mapTasks != null)
			jobConf.setNumMapTasks(Integer.parseInt(mapTasks));
		if (reduceTasks != null)
			jobConf.setNumReduceTasks(Integer.parseInt(reduceTasks));
		// Compression is set through the FileOutputFormat output settings, so it applies to output
		// formats that read them.
		if (isOutSnappyCompress)
		{
			FileOutputFormat.setCompressOutput(jobConf, true);
			FileOutputFormat.setOutputCompressorClass(jobConf, SnappyCodec.class);
		}
	}

	private void setPositive(InputParms parm, int value)
	{
		if (value > 0)
			jobConf.setInt(parm.getConfigParm(), value);
	}

	// asSubclass throws ClassCastException when the loaded class is not of the expected type, and
	// both that and a missing class become the same IOException naming the class.
	private <T> Class<? extends T> getClass(String className, Class<T> type) throws IOException
	{
		try
		{
			return jobConf.getClassByName(className).asSubclass(type);
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException("HDEPCLI Dispatcher: Invalid class " + className + ".", e);
		}
	}

	String getApplicationName()
	{
		// For example jobType CODEACCELERATOR gives "Embedded Process CA Job", which configureJob
		// sets as the job name.
		return "Embedded Process " + jobType.getName() + " Job";
	}

	boolean isJobTypeLocal()
	{
		return jobType == JobType.LOCAL;
	}

	/**
	 * With -f, the output folder goes before the job starts; otherwise an existing folder fails
	 * the job's output check.
	 */
	private void deleteOutputFolderIfForced() throws IOException
	{
		// Nothing is deleted without both the overwrite flag and an output folder. The delete is
		// recursive and uses the file system that the path resolves to under jobConf.
		if (isOverwrite && outputFolder != null)
		{
			Path outputPath = new Path(outputFolder);
			FileSystem fs = outputPath.getFileSystem(jobConf);
			if (fs.exists(outputPath))
			{
				logger.info("Deleting output folder " + outputPath);
				fs.delete(outputPath, true);
			}
		}
	}

	/**
	 * Runs the job in this JVM on the local file system and returns when it has ended; a failed
	 * job throws.
	 */
	void runLocalJob() throws IOException
	{
		// Both settings come before the delete, so an output path without a scheme resolves on the
		// local file system, where the local job writes.
		jobConf.set(MRConfig.FRAMEWORK_NAME, MRConfig.LOCAL_FRAMEWORK_NAME);
		jobConf.set(FileSystem.FS_DEFAULT_NAME_KEY, "file:///");
		deleteOutputFolderIfForced();
		// Blocks until the job ends; no JobSummary is recorded and runningJob stays null, so
		// getJobSummary does not reflect this run.
		JobClient.runJob(jobConf);
	}

	void submit() throws IOException
	{
		deleteOutputFolderIfForced();
		try
		{
			// Job.getInstance takes a copy of jobConf, so later changes to jobConf do not reach
			// the running job.
			runningJob = Job.getInstance(jobConf);
			runningJob.submit();
		}
		catch (InterruptedException | ClassNotFoundException e)
		{
			// Interruptions and missing classes during submit are rethrown as IOException.
			throw new IOException(e);
		}
		// Read after submit, once the job has an id and a tracking address.
		trackingURL = runningJob.getTrackingURL();

		JobSummary jobSummary = new JobSummary();
		jobSummary.setJobId(runningJob.getJobID().toString());
		jobSummary.setJobName(runningJob.getJobName());
		jobSummary.setTrackingURL(trackingURL);
		// The summary starts as RUNNING right after submit; waitForCompletion later updates this
		// same object.
		jobSummary.setJobStatus(JobStatus.State.RUNNING.name());
		jobSummary.setJobState(RUNNING);
		jobSummaries.add(jobSummary);
	}

	Job getRunningJob()
	{
		return runningJob;
	}

	String getTrackingURL()
	{
		return trackingURL;
	}

	/**
	 * Waits for the submitted job, fills its summary and deletes the job's temporary files (unless
	 * -keeptemp). Returns whether the job succeeded.
	 */
	boolean waitForCompletion() throws IOException
	{
		boolean isSuccess;
		try
		{
			// false turns off progress printing; the call blocks until the job ends.
			isSuccess = runningJob.waitForCompletion(false);
			// Reached only when the wait returns normally; after an interruption the summary keeps
			// its RUNNING state.
			updateJobSummary(getJobSummary());
		}
		catch (InterruptedException | ClassNotFoundException e)
		{
			throw new IOException(e);
		}
		finally
		{
			// The finally block removes the temporary files after success, failure and exception
			// alike, unless keeping them was asked for.
			if (!isKeepTempDir)
				UtilityFunctions.deleteTemporaryFiles(jobConf);
		}
		return isSuccess;
	}

	private void updateJobSummary(JobSummary jobSummary) throws IOException, InterruptedException
	{
		// For example a finished job gives the status "SUCCEEDED" and the code SUCCEEDED.
		JobStatus.State state = runningJob.getJobState();
		jobSummary.setJobStatus(state.name());
		switch (state)
		{
			case RUNNING:   jobSummary.setJobState(RUNNING); break;
			case SUCCEEDED: jobSummary.setJobState(SUCCEEDED); break;
			case FAILED:    jobSummary.setJobState(FAILED); break;
			case PREP:      jobSummary.setJobState(PREP); break;
			case KILLED:    jobSummary.setJobState(KILLED); break;
		}
		// An empty failure text is not stored, so failureInfo then stays null.
		String failureInfo = runningJob.getStatus().getFailureInfo();
		if (failureInfo != null && failureInfo.length() > 0)
			jobSummary.setFailureInfo(failureInfo);
		jobSummary.setMapProgress(runningJob.mapProgress());
		jobSummary.setReduceProgress(runningJob.reduceProgress());
		// NUM_MAPS is read from the job's own configuration and recorded as the split count, or 0
		// when it is missing.
		jobSummary.setFileSplits(runningJob.getConfiguration().getInt(MRJobConfig.NUM_MAPS, 0));

		// Without counters, the counter fields keep their 0 defaults.
		Counters counters = runningJob.getCounters();
		if (counters == null)
			return;
		// Embedded Process tasks count their own records and bytes; any other job is summed up
		// from Hadoop's task and file counters.
		if (counters.getGroup(GlobalCounter.class.getName()).size() > 0)
		{
			// findCounter returns a counter even when no task set it, so an absent one reads as 0.
			jobSummary.setInputRecords(counters.findCounter(GlobalCounter.INPUT_RECORDS).getValue());
			jobSummary.setInputBytes(counters.findCounter(GlobalCounter.INPUT_BYTES).getValue());
			jobSummary.setOutputRecords(counters.findCounter(GlobalCounter.OUTPUT_RECORDS).getValue());
			jobSummary.setOutputBytes(counters.findCounter(GlobalCounter.OUTPUT_BYTES).getValue());
			jobSummary.setTranscodeErrors(counters.findCounter(GlobalCounter.TRANSCODE_ERRORS).getValue());
			jobSummary.setTruncations(counters.findCounter(GlobalCounter.TRUNCATIONS).getValue());
		}
		else
		{
			// Transcode errors and truncations have no Hadoop counterpart, so they stay 0 in this
			// branch.
			jobSummary.setInputRecords(counters.findCounter(TaskCounter.MAP_INPUT_RECORDS).getValue());
			jobSummary.setInputBytes(counters.findCounter(FileInputFormatCounter.BYTES_READ).getValue());
			// With reducers the output is what the reducers emit, otherwise what the maps emit;
			// for example a map-only job with 0 reduce tasks reports MAP_OUTPUT_RECORDS.
			jobSummary.setOutputRecords(counters.findCounter(jobConf.getNumReduceTasks() > 0 ?
					TaskCounter.REDUCE_OUTPUT_RECORDS : TaskCounter.MAP_OUTPUT_RECORDS).getValue());
			jobSummary.setOutputBytes(counters.findCounter(FileOutputFormatCounter.BYTES_WRITTEN).getValue());
		}
	}

	/**
	 * The summary of the last submitted job, or null before any submit.
	 */
	JobSummary getJobSummary()
	{
		// Returns the last element, the same object that submit created and waitForCompletion
		// filled.
		return jobSummaries.isEmpty() ? null : jobSummaries.get(jobSummaries.size() - 1);
	}

	/**
	 * The summary of the given submitted job (0 is the first), or null when there is none.
	 */
	JobSummary getJobSummary(int jobSummary)
	{
		// Out-of-range indexes give null rather than throwing; with two summaries, -1 and 2 both
		// return null.
		return jobSummary >= 0 && jobSummary < jobSummaries.size() ? jobSummaries.get(jobSummary) : null;
	}

	/**
	 * Splits "schema.table" input and output table names into their schema and table parts, in the
	 * fields and in the job configuration.
	 */
	void resolveSchemaNames(JobConf conf)
	{
		// A dot at position 0 does not count, so ".orders" stays whole. The split is at the first
		// dot: "sales.orders" gives schema "sales" and table "orders", and "a.b.c" gives "a" and
		// "b.c". The fields are overwritten, so a second call finds no dot and changes nothing.
		if (inputTableName != null && inputTableName.indexOf('.') > 0)
		{
			int pos = inputTableName.indexOf('.');
			inputSchemaName = inputTableName.substring(0, pos);
			inputTableName = inputTableName.substring(pos + 1);
			conf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), inputSchemaName);
			conf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), inputTableName);
		}
		if (outputTableName != null && outputTableName.indexOf('.') > 0)
		{
			int pos = outputTableName.indexOf('.');
			// The output schema is kept only in the field; conf receives only the output table
			// name.
			outputSchemaName = outputTableName.substring(0, pos);
			outputTableName = outputTableName.substring(pos + 1);
			conf.set(CodeAcceleratorParms.HCAT_OUTPUT_TABLE.getConfigParm(), outputTableName);
		}
	}

	/**
	 * The SPD output is named after the output table; its metadata goes with the output metadata
	 * (or, without one, into the output folder).
	 */
	void setSPDOutputProperties(String outTable)
	{
		// SPDOutputFormat reads this key as the base name of its .dpf files.
		jobConf.set(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), outTable);
		// When both are null, set writes nothing for the metadata key.
		String metadataFolder = outputMetadataFileName != null ? outputMetadataFileName : outputFolder;
		jobConfigHelper.set(InputParms.SPD_OUTPUT_METADATA.getConfigParm(), metadataFolder);
	}

	/**
	 * Writes the keep-list columns to a temporary file of the job and returns its name.
	 */
	String writeKeepListColumnsToHDFSFile(String columns) throws IOException
	{
		return UtilityFunctions.writeTemporaryFile(jobConf, "keeplist", columns.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * The Code Accelerator case: 1 thread program only, 2 thread then data program, 3 as 2 with the
	 * data phase ordered by key; 4 to 6 are 1 to 3 with the thread phase partitioned and ordered.
	 * 0 when no thread program is given.
	 */
	int discoverCodeAcceleratorCaseNumber()
	{
		// Without a thread program the case is 0, whatever else is given.
		if (caThreadDS2File == null)
			return 0;
		boolean isThreadBy = caThreadPartitionByColumns != null || caThreadLocalOrderByColumns != null;
		int caseNumber;
		if (caDataDS2File == null)
			caseNumber = 1;
		else if (caDataLocalOrderByColumns == null)
			caseNumber = 2;
		else
			caseNumber = 3;
		// Thread partition or order columns add 3; for example thread and data programs with data
		// ordering and thread partitioning give 3 + 3 = 6, and a thread program alone with thread
		// ordering gives 4.
		return isThreadBy ? caseNumber + 3 : caseNumber;
	}
}
