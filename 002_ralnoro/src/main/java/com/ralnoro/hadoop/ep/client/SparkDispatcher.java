/*
 * Builds a Scala driver script from the job's input, output and processing settings and runs it on
 * Spark through one back end chosen at submit time: a running Livy, Databricks or legacy EPCS
 * session, a Databricks notebook run, or a new YARN application. Generation happens in
 * prepareForExecution. It first normalizes the inherited name fields;
 * resolveSparkApplicationIOMethod then sets the input/output flags. Only after that do the
 * generate methods emit Scala lines through writeScalaCode into one writer, which
 * generateSpecificDriverCode closes. waitForCompletion reads the outcome and records it in the
 * JobSummary.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;
import com.ralnoro.spark.ep.DatabricksClient;
import com.ralnoro.spark.ep.Launcher2Yarn;
import com.ralnoro.spark.ep.LivyClient;
import com.ralnoro.spark.ep.MainDriver;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.SparkUtils;
import com.ralnoro.spark.ep.channels.file.HadoopFileInputFormat;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.JobConf;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Dispatcher that runs jobs through generated Spark code. submit must be called before
 * waitForCompletion, because submit decides isSessionBased and either stores a session result or
 * creates launcher2Yarn. Each submission path hands prepareForExecution its own writer, either a
 * temporary file or an in-memory buffer. Code generation is therefore shared while the transport
 * differs.
 */
@SuppressWarnings("deprecation")
public class SparkDispatcher extends MapRedDispatcher {
	private static final ClientLogger logger = ClientLogger.getLogger(SparkDispatcher.class);

	// Data Frame Name prefix
	private static final String DF_ = "df_";

	/**
	 * Status record filled as the job moves on: state 1 is set together with "RUNNING" when a
	 * submission starts, 2 with "SUCCEEDED" and 3 with "FAILED" once the outcome is known.
	 */
	private final JobSummary jobSummary;
	/**
	 * Path returned by UtilityFunctions.serializeJobConf. It is set only for file based I/O or by
	 * the Code Accelerator dispatch. While it is non-null, generateSASContextAndTaskContext also
	 * switches the generated task context to file output mode.
	 */
	private String jobConfFileName;
	/**
	 * Created only on the YARN path; waitForCompletion blocks on it when the job is not session
	 * based.
	 */
	private Launcher2Yarn launcher2Yarn;
	/**
	 * True when Hive Warehouse Connector use is on, LLAP is off and the HDP version begins with
	 * "3." or "4.". It sends generated reads through the hive session object and hive.executeQuery
	 * instead of spark.
	 */
	private boolean isHDPVersion3NonLLAP;

	/**
	 * The I/O flags are set by resolveSparkApplicationIOMethod and then steer every generate
	 * method. In the non-grid branch exactly one input flag and one output flag end up true, while
	 * grid jobs set only one side.
	 */
	private boolean isTableIn;
	private boolean isTableOut;

	private boolean isDatasetIn;
	private boolean isDatasetOut;

	private boolean isFileIn;
	private boolean isFileOut;

	/**
	 * Outcome of a session or notebook submission. submit stores it because those paths complete
	 * before returning, and waitForCompletion reports it instead of waiting.
	 */
	boolean isSessionLastRequestSuccessful;
	/**
	 * Chosen by submit from the kind of session running, and widened to true later whenever a
	 * dataset is used. It decides whether import statements are generated and whether
	 * InMemoryDriver-prefixed calls are written.
	 */
	boolean isSessionBased;
	/**
	 * Read once in the constructor, and only when Hive Warehouse Connector use is on. When true,
	 * generated table reads use spark directly and dataset output skips persistence and the final
	 * sasContext reset. With table input, a Hive ACID commit is also added to the generated code.
	 */
	boolean isHWCDirectReader;

	/**
	 * Runs the base setup, then the Spark environment setup, then probes Hive Warehouse Connector
	 * mode. With LLAP the HDP check is not needed, since isHiveLLAP alone already selects the same
	 * hive.executeQuery and hive branches as isHDPVersion3NonLLAP.
	 */
	SparkDispatcher(Configuration conf, String[] args, String user, CipherInfo sasPW, CipherInfo dbPW)
			throws IOException {
		super(conf, args, user, sasPW, dbPW);
		this.setEnvironmentForSparkEP();
		jobSummary = new JobSummary();

		if (useHiveWC) {
			isHWCDirectReader = SparkUtils.isHiveWarehouseConnectorDirectReaderMode();
			if (!isHiveLLAP) {
				// Code snippet to check HWC/HDP Version
				String hdpVersion = jobConf.get(InputParms.SAS_EP_HDP_VERSION.getConfigParm());
				// A version in the job configuration takes precedence; the hdp.version system
				// property is only a fallback.
				if (hdpVersion == null) {
					hdpVersion = System.getProperty("hdp.version");
				}
				// Only the prefix is compared. "3.1.0" or "4.0" sets the flag, while "2.6.5" or an
				// unset version leaves it false.
				if (hdpVersion != null && (hdpVersion.startsWith("3.") || hdpVersion.startsWith("4."))) {
					isHDPVersion3NonLLAP = true;
					logger.info("HDP Version non-LLAP: " + hdpVersion);
				}
			}
		}
	}

	@Override
	JobSummary getJobSummary() {
		return jobSummary;
	}

	/**
	 * The checks are ordered. A running Livy session wins over a running Databricks session, which
	 * wins over a Databricks notebook run, then a legacy session. Only when none of these applies
	 * is a YARN application launched. Every session or notebook path runs the generated code to
	 * completion here and stores the result, so waitForCompletion need not wait.
	 */
	@Override
	void submit() throws IOException {
		// If either a Livy or Databricks interactive session is the current
		// running session, then process an in-memory Scala application
		if (SessionManager.isLivySessionRunning()) {
			isSessionBased = true;
			isSessionLastRequestSuccessful = processLivyInteractiveSubmission();
			return;
		}
		if (SessionManager.isDatabricksSessionRunning()) {
			isSessionBased = true;
			isSessionLastRequestSuccessful = processDatabricksInteractiveSubmission();
			return;
		}
		if (isDatabricks) {
			isSessionBased = true;
			isSessionLastRequestSuccessful = processDatabricksNotebookSubmission();
			return;
		}
		// If a legacy EPCS interactive session is running, then process an
		// in-memory Scala application
		if (SessionManager.isLegacySessionRunning()) {
			isSessionBased = true;
			isSessionLastRequestSuccessful = processLegacyEPCSSubmission();
			return;
		}

		// No session is currently running, so submit a YARN application
		isSessionBased = false;
		processYarnLauncherSubmission();
	}

	/**
	 * Must follow submit. For YARN it blocks on launcher2Yarn; for the other paths it reuses the
	 * stored result. Either way the job summary is finalized afterwards.
	 */
	@Override
	boolean waitForCompletion() {
		boolean isSuccess;
		try {
			// Session based requests have already executed before returning
			if (isSessionBased) {
				isSuccess = isSessionLastRequestSuccessful;
			} else {
				isSuccess = launcher2Yarn.waitForCompletion();
			}
		} finally {
			// Temporary files are deleted whether the wait returned or threw, except on
			// Databricks. Any cleanup exception is swallowed, so it cannot replace the job's own
			// outcome or exception.
			if (!isDatabricks) {
				// Nothing to delete on Databricks
				try {
					UtilityFunctions.deleteTemporaryFiles(jobConf);
				} catch (Exception ignored) {
					// Used to cleanup files
				}
			}
		}

		// Reached only when no exception escaped the try block; a throw from
		// launcher2Yarn.waitForCompletion leaves the summary unchanged.
		if (isSuccess) {
			jobSummary.setJobState(2);
			jobSummary.setJobStatus("SUCCEEDED");
		} else {
			jobSummary.setJobState(3);
			jobSummary.setJobStatus("FAILED");
		}

		return isSuccess;
	}

	// Process a submission to a YARN application.
	private void processYarnLauncherSubmission() throws IOException {
		// Unique stub path: the Java temp directory, then "stub", the 32 hex digits of a random
		// UUID with its dashes removed, and ".scala". Concurrent submissions therefore never share
		// a file.
		String stubScalaCodeFileName = OSInformation.getJavaTempDir() + OSInformation.getFileSeparator() + "stub"
				+ UUID.randomUUID().toString().replaceAll("-", "") + ".scala";
		File scalaFile = new File(stubScalaCodeFileName);
		FileWriter writer = new FileWriter(scalaFile, StandardCharsets.UTF_8);
		try {
			// Writes the generated driver into the stub file. generateSpecificDriverCode flushes
			// and closes the writer, so nothing may be written to it after this call.
			prepareForExecution(writer);
			
			String appName = getApplicationName();
			jobSummary.setJobName(appName);
			launcher2Yarn = new Launcher2Yarn(jobConf);
			launcher2Yarn.setDriverClassName(MainDriver.class.getName());
			launcher2Yarn.setApplicationName(appName);
			launcher2Yarn.setCustomProperties(customProperties);
			launcher2Yarn.setStubScalaCodeFileName(stubScalaCodeFileName);
			launcher2Yarn.setFromMapReduce(isOozie);
			
			// Once submitted, a tracking URL is returned where the corresponding
			// YARN application can be monitored.
			trackingURL = launcher2Yarn.submit();
			// The application ID and tracking URL come from the launcher after submit, so the
			// summary is filled in only then and marked as state 1, RUNNING.
			jobSummary.setJobId(launcher2Yarn.getYarnApplicationID());
			jobSummary.setJobStatus("RUNNING");
			jobSummary.setJobState(1);
			jobSummary.setTrackingURL(trackingURL);
			
		} catch (IOException ioe) {
			// All input/output files/tables and the HDMD must be deleted in
			// case of a failed submission
			UtilityFunctions.deleteTemporaryFiles(jobConf);
			throw ioe;
		} finally {
			// The stub file is deleted as soon as submission returns or fails, so it exists only
			// for the duration of launcher2Yarn.submit. The close here matters when
			// prepareForExecution threw before generateSpecificDriverCode could close the writer.
			writer.close();
			if (scalaFile.exists()) {
				scalaFile.delete();
			}
		}
	}

	// Process a submission to a Databricks Notebook application.
	private boolean processDatabricksNotebookSubmission() throws IOException {
		boolean isSuccess = false;
		// The notebook content is built in memory; nothing is written to local disk on this path.
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS, StandardCharsets.UTF_8);
		// Always generate import statements. The imports will add general and SPD
		// Engine related imports. The appropriate jar files are expected to exist
		// in the Databricks cluster.
		StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
		// Imports must be written first. The generate methods add imports only when isSessionBased
		// is false, and submit has already set it to true for this path.
		writeScalaCode(writer, sourceCode.toString());
				
		prepareForExecution(writer);
		String appName = getApplicationName();
		jobSummary.setJobName(appName);
		jobSummary.setJobStatus("RUNNING");
		jobSummary.setJobState(1);
		
		// Read only after prepareForExecution, whose generateSpecificDriverCode flushed and closed
		// the writer. The buffer therefore holds the complete script, including the imports
		// written above.
		String scalaCode = scalaCodeOS.toString("UTF-8");
		DatabricksClient dbrixClient = DatabricksClient.create()
				.setRestUrl(jobManagementURL)
				.setClusterId(clusterID)
				.setUsername(userName)
				.setPassword(userPWDCipherInfo)
				.setToken(authTokenCipherInfo)
				.setWorkspaceTempFolder(epTempFolder)
				.setTraceLevel(traceLevel)
				.setRunName(appName)
				.setContent(scalaCode);
		// The two flags record how far setup got, so the finally block undoes only what exists. A
		// notebook created but not run is deleted, and the client is closed on any failure before
		// the run starts. runID is assigned only when every step succeeded; any exception leaves
		// the method before it is read.
		int runID;
		boolean isNotebookCreated = false;
		boolean isRunStarted = false;
		try {
			// Connect to the cluster and get information about it
			JSONObject clusterInfo = dbrixClient.getClusterInformation(clusterID);
			String state = clusterInfo.getString("state");
			String stateMessage = clusterInfo.getString("state_message");
			int workerNodes = clusterInfo.getInt("num_workers");
			logger.info("Running SASEP on cluster:[" + clusterID + "] Current state:[" + state + "] State message:[" + stateMessage + "] Worker nodes:[" + workerNodes + "]");
			dbrixClient.createNotebookApplication();
			isNotebookCreated = true;
			runID = dbrixClient.runNotebookApplication();
			trackingURL = dbrixClient.getTrackingURL(runID);
			jobSummary.setTrackingURL(trackingURL);
			logger.info("SAS Embedded Process tracking URL: " + trackingURL);
			isRunStarted = true;
		} catch (JSONException e1) {
			logger.error("Exception occurred", e1);
			throw new IOException(e1);
		} finally {
			// Once the run has started, cleanup is deferred to the monitoring block below, so the
			// client must stay open here.
			if (!isRunStarted) {
				if (isNotebookCreated) {
					dbrixClient.deleteNotebookApplication();
				}
				dbrixClient.close();
			}
		}
			
		// Monitoring failures are logged and leave isSuccess false rather than propagating. The
		// notebook is deleted and the client closed in every case.
		try {
			isSuccess = dbrixClient.monitorNotebookExecution(runID);
		} catch (Exception e) {
			logger.error("Exception occurred while monitoring application execution: " + e.getMessage());
			logger.error("Exception occurred", e);
		} finally {
			dbrixClient.deleteNotebookApplication();	
			dbrixClient.close();
		}
		
		if (isSuccess) {
			logger.info("SAS Embedded Process application finished SUCCESSFULLY.");
		} else {
			logger.error("SAS Embedded Process application finished UNSUCCESSFULLY.");
		}
		return isSuccess;
	}
	
	// Process a submission to a legacy EPCS session
	private boolean processLegacyEPCSSubmission() throws IOException {
		// Generates into memory and sends the bytes to the running session as one execution
		// request in shell mode. No imports are added, because isSessionBased is true and the
		// generate methods skip them.
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS, StandardCharsets.UTF_8);
		prepareForExecution(writer);
		jobSummary.setJobStatus("RUNNING");
		jobSummary.setJobState(1);
		Session session = SessionManager.getRunningSession();
		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode(scalaCodeOS.toByteArray());
		// At trace level 10 or above, the whole generated Scala program is logged before
		// execution.
		if ((traceLevel >= 10)) {
			String code = new String(scalaCodeOS.toByteArray());
			logger.info(code);
		}
		request.setScalaMode(ScalaMode.SHELL);
		// Returns the outcome of the request. The tracking URL, message, request ID, status and
		// elapsed time are read from the session and request only after this call.
		boolean isSuccess = session.execute(request);
		trackingURL = session.getTrackingURL();
		jobSummary.setTrackingURL(trackingURL);
		logger.info(request.getMessage());
		logger.info("Execution request [" + request.getRequestId() + "] State: " + request.getStatusString() + ". Execution time: "
				+ request.getElapsedTime() + " ms.");
		// The summary is set here and set again with the same values by waitForCompletion from the
		// stored result.
		if (isSuccess) {
			jobSummary.setJobState(2);
			jobSummary.setJobStatus("SUCCEEDED");
		} else {
			jobSummary.setJobState(3);
			jobSummary.setJobStatus("FAILED");
		}
		return isSuccess;
	}
	
	// Process a submission to a live continuous Livy session
	private boolean processLivyInteractiveSubmission() throws IOException {
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		// Same flow as the legacy path, except that execute is given the "SCALA" language
		// argument.
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS);
		prepareForExecution(writer);
		jobSummary.setJobStatus("RUNNING");
		jobSummary.setJobState(1);
		Session session = SessionManager.getRunningSession();
		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode(scalaCodeOS.toByteArray());
		if ((traceLevel >= 10)) {
			String code = new String(scalaCodeOS.toByteArray());
			logger.info(code);
		}
		request.setScalaMode(ScalaMode.SHELL);
		boolean isSuccess = session.execute(request, "SCALA");
		trackingURL = session.getTrackingURL();
		jobSummary.setTrackingURL(trackingURL);
		logger.info(request.getMessage());
		logger.info("Execution request [" + request.getRequestId() + "] State: " + request.getStatusString() + ". Execution time: "
				+ request.getElapsedTime() + " ms.");
		if (isSuccess) {
			jobSummary.setJobState(2);
			jobSummary.setJobStatus("SUCCEEDED");
		} else {
			jobSummary.setJobState(3);
			jobSummary.setJobStatus("FAILED");
		}
		return isSuccess;
	}
	
	// Process a submission to a live continuous interactive Databricks session
	private boolean processDatabricksInteractiveSubmission() throws IOException {
		// Reached from submit only when no Livy session is running and a Databricks session is;
		// otherwise the steps match the Livy interactive path.
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS);
		prepareForExecution(writer);
		jobSummary.setJobStatus("RUNNING");
		jobSummary.setJobState(1);
		Session session = SessionManager.getRunningSession();
		ExecutionRequest request = new ExecutionRequest();
		request.setSourceCode(scalaCodeOS.toByteArray());
		if ((traceLevel >= 10)) {
			String code = new String(scalaCodeOS.toByteArray());
			logger.info(code);
		}
		request.setScalaMode(ScalaMode.SHELL);
		boolean isSuccess = session.execute(request, "SCALA");
		trackingURL = session.getTrackingURL();
		jobSummary.setTrackingURL(trackingURL);
		logger.info(request.getMessage());
		logger.info("Execution request [" + request.getRequestId() + "] State: " + request.getStatusString() + ". Execution time: "
				+ request.getElapsedTime() + " ms.");
		if (isSuccess) {
			jobSummary.setJobState(2);
			jobSummary.setJobStatus("SUCCEEDED");
		} else {
			jobSummary.setJobState(3);
			jobSummary.setJobStatus("FAILED");
		}
		return isSuccess;
	}
	
	// Process a submission to a new non-interactive Livy batch session
	private boolean processLivyBatchSubmission() throws IOException {
		// Runs the generated code as a new Livy batch and waits for it to end. livyBatchId stays
		// -1 until an ID is read from the start response, which tells the finally block whether
		// there is a batch to delete.
		boolean isSuccess = false;
		int livyBatchId = -1;
		LivyClient livyClient = null;
		ByteArrayOutputStream scalaCodeOS = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(scalaCodeOS, StandardCharsets.UTF_8);
		try {
			prepareForExecution(writer);
			String appName = getApplicationName();
			jobSummary.setJobName(appName);
			livyClient = LivyClient.create(customProperties)
					.setCredentials(userName, userPWDCipherInfo)
					.setAuthenticationToken(authTokenCipherInfo)
					.setTraceLevel(traceLevel)
					.initialize();
			// The generated Scala is passed inline as the second application argument, after the
			// "##inline##" marker, so MainDriver receives the whole script text as an argument.
			livyClient.getParameters().setName(appName)
					.setApplicationFile("/user/epuser/jars/sasep-hdp2-1.8.8.jar")
					.setApplicationClassName(com.ralnoro.spark.ep.MainDriver.class.getName())
					.addToApplicationArgument("##inline##")
					.addToApplicationArgument(scalaCodeOS.toString(StandardCharsets.UTF_8.name()));
			JSONObject jBatchResponse = livyClient.startBatchApplication();
			livyBatchId = jBatchResponse.getInt("id");
			// A response carrying the saseperror key means the batch did not start. Its msg is
			// logged and isSuccess stays false, so the job is marked FAILED without waiting.
			if (jBatchResponse.has("saseperror")) {
				logger.error("Failed to start: " + jBatchResponse.getString("msg"));
			} else {
				jBatchResponse = livyClient.waitForBatchApplicationExecution(livyBatchId);
				String state = jBatchResponse.getString("state");
				// Only the final state string "success" counts as success; any other state marks
				// the job FAILED.
				isSuccess = state.equals("success");
				String appID = jBatchResponse.getString("appId");
				trackingURL = jBatchResponse.getJSONObject("appInfo").getString("sparkUiUrl");
				jobSummary.setJobId(appID);
				jobSummary.setTrackingURL(trackingURL);
				logger.info("SAS Embedded Process application ID: " + appID + ". State: " + state + " tracking URL: " + trackingURL);
			}
			if (isSuccess) {
				jobSummary.setJobState(2);
				jobSummary.setJobStatus("SUCCEEDED");
			} else {
				jobSummary.setJobState(3);
				jobSummary.setJobStatus("FAILED");
			}
		} catch (IOException ioe) {
			// All input/output files/tables and the HDMD must be deleted in
			// case of a failed submission
			UtilityFunctions.deleteTemporaryFiles(jobConf);
			throw ioe;
		} catch (JSONException jse) {
			throw new IOException(jse);
		} finally {
			// The batch is deleted even after success, once its result has been read. An ID of -1
			// means none was obtained, so there is nothing to delete.
			if (livyClient != null) {
				if (livyBatchId >= 0) {
					livyClient.deleteBatchApplication(livyBatchId);
				}
				livyClient.close();
			}
		}
		return isSuccess;
	}
	
	
	// Process the job submission parameters and then generate the appropriate
	// scala code for execution
	private void prepareForExecution(OutputStreamWriter writer) throws IOException {

		// Output metadata writing is switched off in the helper first, and the remaining order
		// matters. Schema names are resolved so resolveTableRelatedNames can default them, and
		// prepareJobConfigurationForSubmission may rewrite or clear names.
		// resolveSparkApplicationIOMethod then derives the flags from the final names. Only after
		// that is code generated from those flags.
		jobConfigHelper.setWriteOutputMetadata(false);
		resolveSchemaNames(jobConf); // the schema names could reside in the table.
		resolveTableRelatedNames();
		prepareJobConfigurationForSubmission();
		resolveSparkApplicationIOMethod();
		generateSpecificDriverCode(writer);
	}

	// Prepares the job configuration for a job submission
	private void prepareJobConfigurationForSubmission() throws IOException {

		// isSessionBased here is the value submit chose, so a YARN submission that names a dataset
		// is rejected before any code is generated.
		if (!isSessionBased && (inputDatasetName != null || outputDatasetName != null)) {
			throw new IOException("The use of Spark datasets is only supported when running the SAS Embedded Process for Spark continuous session.");
		}
		
		//user has to make sure to give only one type of either table or dataset.
		if ((inputTableName != null && inputDatasetName != null) || (outputTableName != null && outputDatasetName != null)) {
			throw new IOException("Table name and dataset name are mutually exclusive. Either for input or output.");
		}
		// Dataset names are later emitted as Scala variable names, as in "var out = ...". The call
		// throws on an invalid name; its return value is not needed here.
		if (inputDatasetName != null) {
			scalaIdentifier(inputDatasetName);
		}
		if (outputDatasetName != null) {
			scalaIdentifier(outputDatasetName);
		}

		// Validate input parameters
		if ((this.inputDatasetName == null) &&
				(this.inputTableName == null) && 
				(this.inputHDMDObject == null) && 
				(this.sparkSelectColumnList == null) && 
				(this.sparkSQLStmt == null)) {
			throw new IOException("Either an input table, dataset name or HDMD file must be specified.");
		}
		
		// The user input format comes only from an input HDMD object; without one, both
		// format-specific branches below are skipped.
		String userInputFormat = null;
		boolean skipHDMDGeneration = isDatabricks;
		// Get the user input format if an input HDMD is specified in the job
		// configuration.
		if (this.inputHDMDObject != null) {
			logger.info("HDMD Input File type    : " + this.inputHDMDObject.getFileType().getName());
			logger.info("HDMD User input format  : " + this.inputHDMDObject.getUserInputFormat());
			userInputFormat = this.inputHDMDObject.getUserInputFormat();
		}
		
		// Document conversion input is handled as file input. The HDMD is rewritten with NATIVE
		// record format, and the table, dataset and SQL names are cleared. That leaves
		// inputMetadataFileName as the only input, so resolveSparkApplicationIOMethod picks file
		// input.
		if (userInputFormat != null &&
				this.inputHDMDObject.getFileType() == FileType.CUSTOM &&
				userInputFormat.equals("x.com.sas.text.docconv.DocConvInputFormat"))
		{
			this.inputHDMDObject.setRecfm(RecordFormat.NATIVE);
			this.inputMetadataFileName = UtilityFunctions.writeHdmdToFile(jobConf, this.inputHDMDObject);
			this.inputTableName = null;
			this.inputDatasetName = null;
			this.sparkSQLStmt = null;
			skipHDMDGeneration = true;
		}
		
		// If input is a SparkSQL statement then create a dummy table name
		if (sparkSQLStmt != null) {
			// Gives SQL input a non-null table name so the I/O method resolves to table input.
			// generateSASContextAndTaskContext never passes it to setInputTable while sparkSQLStmt
			// is set. The name also names the input DataFrame, so it must be a Scala identifier.
			inputTableName = "DUMMY_" + UUID.randomUUID().toString().replace('-', '_');
		}
		
		// Check if customer asked to read Hive as file
		if (userInputFormat != null &&
				userInputFormat.equals(HCatWrapperInputFormat.class.getName())) {
			// Runs after the dummy SQL name is assigned, so the Hive table name taken from the
			// HDMD replaces it. The job is then handled as table input, while the rewritten HDMD
			// is still written for the task context.
			inputTableName = this.inputHDMDObject.getTableName();
			inputSchemaName = this.inputHDMDObject.getSchemaName();
			this.inputHDMDObject.setRecfm(RecordFormat.NATIVE);
			this.inputHDMDObject.setUserInputFormat(null);
			skipHDMDGeneration = true;
			this.inputDatasetName = null;
			inputMetadataFileName = UtilityFunctions.writeHdmdToFile(jobConf, this.inputHDMDObject);
			logger.info("Found user input format set to " + HCatWrapperInputFormat.class.getName() + ". Input method will be converted to table.");
		}
		
		// An output file type of 0 is promoted to 2 when the helper's output format class is
		// already SPDOutputFormat. Both ways of requesting that output therefore reach the branch
		// below.
		if (outputFileTypeShortValue == 0) {
			String spdOutputFormatClass = jobConfigHelper.getOutputFormatClass();
			if (spdOutputFormatClass != null && spdOutputFormatClass.equals(SPDOutputFormat.class.getName())) {
				outputFileTypeShortValue = 2;
			}
		}
		
		// With type 2 and no output table name, the helper's SPD output file name is used as the
		// name.
		if (outputFileTypeShortValue == 2 && outputTableName == null) {
			outputTableName = jobConfigHelper.getSPDOutputFileName();
		}
		
		// Logged before the SPD branches clear the output names, so the log still shows the name
		// the SPD output was derived from.
		showJobParameters();
		
		// Both SPD branches clear outputTableName and outputDatasetName, so
		// resolveSparkApplicationIOMethod cannot pick table or dataset output for these jobs. They
		// also fix the output at one byte per character, in both the field and the helper.
		if (outputFileTypeShortValue == 2 && outputTableName != null) {
			// The SPD Engine was asked to generate the output in SASHDAT format
			setSPDOutputProperties(outputTableName);
			jobConfigHelper.setOutputCommitterClass(FileOutputCommitter.class);
			jobConfigHelper.setOutputFormatClass(SPDOutputFormat.class);
			logger.info("SPD output file name    : " + jobConfigHelper.getSPDOutputFileName());
			logger.info("SPD output metadata     : " + jobConfigHelper.getSPDOutputMetadataFileName());
			outputTableName = null;
			outputDatasetName = null;
			bytesPerCharacter = "1";
			jobConfigHelper.setBytesPerCharacter(1);
		} else if (outputFileTypeShortValue == 10 && outputTableName != null) {
			
			// The SPD Engine was asked to generate the output in VDMLCE format
			setSPDOutputProperties(outputTableName);
			jobConfigHelper.setOutputCommitterClass(FileOutputCommitter.class);
			jobConfigHelper.setOutputFormatClass(SPDOutputFormat.class);
			logger.info("VERSA output file name  : " + jobConfigHelper.getSPDOutputFileName());
			logger.info("VERSA output metadata   : " + jobConfigHelper.getSPDOutputMetadataFileName());
			outputTableName = null;
			outputDatasetName = null;
			bytesPerCharacter = "1";
			jobConfigHelper.setBytesPerCharacter(1);
		}
	}

	// Attempts to create a HDMD (SashDdfMetadata object) from the Hive metastore
	private void createHDMDFromHiveMetastore() throws IOException {
		try {
			// Any IOException from the metastore lookup becomes a warning and leaves
			// inputHDMDObject null; in that case nothing else in this method runs.
			inputHDMDObject = MetadataHelper.createHdmdFromHiveMetaStore(jobConf, this.inputSchemaName, this.inputTableName, dbMaxTextInt);
		} catch (IOException ioex) {
			logger.warn("Failed to retrieve metadata for table " + this.inputSchemaName + "." + this.inputTableName + " due to: " + ioex.getMessage());
			this.inputHDMDObject = null;
		}
		if (inputHDMDObject != null) {
			logger.info("Metadata for table " + this.inputSchemaName + "." + this.inputTableName + " was retrieved from Hive Metastore.");
			// With the reader framework, the table, schema and dataset names are cleared and the
			// HDMD input directory becomes the input file. Table input can then no longer be
			// chosen from these names.
			if (inputHDMDObject.isUseReaderFramework()) {
				// The table is treated as a directory with multiple files
				this.inputTableName = null;
				this.inputSchemaName = null;	
				this.inputDatasetName = null;
				jobConfigHelper.unsetInputTableName();
				jobConfigHelper.setInputFileName(inputHDMDObject.getInputDir());
			}
			// The metadata file is not written on Databricks, so inputMetadataFileName keeps its
			// previous value there.
			if (!isDatabricks) {
				inputMetadataFileName = UtilityFunctions.writeHdmdToFile(jobConf, this.inputHDMDObject);
			}
		}
	}

	// Logs the job configuration parameters.
	private void showJobParameters() {
		// Output client specific parameters:
		logger.info("Job Type                : " + jobType.getName());
		// Only values that are set are logged, so a missing line means the field was null.
		if (inputTableName != null) {
			logger.info("Input table name        : " + inputTableName);
		}
		
		if (inputDatasetName != null) {
			logger.info("Input dataset name      : " + inputDatasetName);
		}
		
		if (sparkSelectColumnList != null) {
			logger.info("SELECT column list      : " + sparkSelectColumnList);
		}

		if (sparkSelectOptions != null) {
			logger.info("SELECT options          : " + sparkSelectOptions);
		}

		if (sparkSQLStmt != null) {
			logger.info("Spark SQL statement     : " + sparkSQLStmt);
		}

		if (inputMetadataFileName != null) {
			logger.info("Input metadata          : " + inputMetadataFileName);
		}

		if (templateInputMetadataFileName != null) {
			logger.info("Template Input metadata : " + templateInputMetadataFileName);
		}

		if (outputTableName != null) {
			logger.info("Output table name       : " + outputTableName);
		}
		
		if (outputDatasetName != null) {
			logger.info("Output dataset name     : " + outputDatasetName);
		}

		if (outputTableOptions != null) {
			logger.info("Output table options    : " + outputTableOptions);
		}

		if (outputMetadataFileName != null) {
			logger.info("Output metadata         : " + outputMetadataFileName);
		}

		if (outputFolder != null) {
			logger.info("Output folder           : " + outputFolder);
		}
		
		if (outputFileTypeShortValue != 0) {
			logger.info("Output file type        : " + outputFileTypeShortValue);
		}

		logger.info("Synapse                 : " + isSynapse);
		logger.info("Databricks              : " + isDatabricks);
	}

	// Finish populating table related fields by making sure that each has a
	// value.
	private void resolveTableRelatedNames() {
		// Adjust the schema names. If schema name is null then set the names to
		// "default":
		if ((inputSchemaName == null) || (inputSchemaName.length() == 0)) {
			// An empty schema name is treated like a missing one, so generated reads always carry
			// an input schema, as in `default`.`t`.
			inputSchemaName = "default";
		}
		// Only null is replaced. An output schema of "" is kept as is, and
		// generateSASContextAndTaskContext then skips setOutputSchemaName for it.
		if (outputSchemaName == null) {
			outputSchemaName = inputSchemaName;
		}
		// Set to "" when absent. generateSASContextAndTaskContext then skips
		// setOutputTableOptions, and validateGridOutputFileFormat returns early.
		if (outputTableOptions == null) {
			outputTableOptions = "";
		}
	}

	// Determines the IO method for the Spark Application.
	private void resolveSparkApplicationIOMethod() throws IOException {
		// Grid input jobs take the first input present, in the order table, dataset, file. All
		// output settings are cleared in both the fields and the helper, since these jobs have no
		// table, dataset or folder output.
		if (jobType == JobType.CASINPUT || jobType == JobType.HPAINPUT) {
			jobConfigHelper.setGridMode(jobType.getName());
			// Valid formats:
			// 1. Grid Input from Table|Dataset
			if (inputTableName != null) {
				isTableIn = true;
			} else if (inputDatasetName != null) {
				isDatasetIn = true;
			} else {
				isFileIn = true;
			}
			outputFolder = null;
			outputMetadataFileName = null;
			outputTableName = null;
			outputDatasetName = null;
			jobConfigHelper.unsetOutputTableName();
			jobConfigHelper.unsetOutputFolderName();
			jobConfigHelper.unsetOutputMetadataFileName();
		} else if (jobType == JobType.CASOUTPUT || jobType == JobType.HPAOUTPUT) {
			// Grid output jobs choose the output side by the same table, dataset, file precedence;
			// no input flag is set for them.
			jobConfigHelper.setGridMode(jobType.getName());
			// Valid formats:
			// 1. Grid Output Dir to Table|Dataset
			// 2. Grid Output Dir to Folder
			if (outputTableName != null) {
				isTableOut = true;
			} else if (outputDatasetName != null) {
				isDatasetOut = true;
			} else {
				isFileOut = true;
			}
			if (isTableOut || isDatasetOut) {
				outputFolder = null;
				outputMetadataFileName = null;
				jobConfigHelper.unsetOutputFolderName();
				jobConfigHelper.unsetOutputMetadataFileName();
				outputRecordFormat = "NATIVE";
				jobConfigHelper.setOutputRecordFormat(outputRecordFormat);
			}
		} else {
			// Valid formats:
			if (inputTableName != null && outputTableName != null) {
				// 1. Table to Table
				isTableIn = true;
				isTableOut = true;
			} else if (inputTableName != null && outputDatasetName != null) {
				// 13. Table to Dataset
				isTableIn = true;
				isDatasetOut = true;
			} else if (inputTableName != null && outputMetadataFileName != null) {
				// 2. Table to Folder
				isTableIn = true;
				isFileOut = true;
			} else if (inputMetadataFileName != null && outputTableName != null) {
				// 3. Folder to Table
				isFileIn = true;
				isTableOut = true;
			} else if (inputMetadataFileName != null && outputDatasetName != null) {
				// 14. Folder to Dataset
				isFileIn = true;
				isDatasetOut = true;
			} else if (inputMetadataFileName != null && outputMetadataFileName != null) {
				// 4. Folder to Folder
				isFileIn = true;
				isFileOut = true;
			} else if (inputDatasetName != null && outputDatasetName != null) {
				// 15. Dataset to dataset
				isDatasetIn = true;
				isDatasetOut = true;
			} else if (inputDatasetName != null && outputTableName != null) {
				// 16. Dataset to table
				isDatasetIn = true;
				isTableOut = true;
			} else if (inputDatasetName != null && outputMetadataFileName != null) {
				// 17. Dataset to file
				isDatasetIn = true;
				isFileOut = true;
			} else {
				// Pairs are tested in order and the first match wins. An input table with both an
				// output table and output metadata counts as table to table, and the output
				// metadata is then cleared below. An input table with no output at all matches
				// nothing and throws.
				throw new IOException("Invalid combination of input table/dataset/file and output table/dataset/file.");
			}

			// Table or dataset output always writes NATIVE records and drops the folder and
			// metadata settings. File output drops the table and dataset names and keeps the
			// record format already in the helper.
			if (isTableOut || isDatasetOut) {
				outputFolder = null;
				outputMetadataFileName = null;
				jobConfigHelper.unsetOutputFolderName();
				jobConfigHelper.unsetOutputMetadataFileName();
				outputRecordFormat = "NATIVE";
			} else if (isFileOut) {
				outputTableName = null;
				outputDatasetName = null;
				jobConfigHelper.unsetOutputTableName();
				outputRecordFormat = jobConfigHelper.getOutputRecordFormat();
			} else {
				throw new IOException("Output method could not be resolved. Must be either table, dataset or file.");
			}
			
			jobConfigHelper.setOutputRecordFormat(outputRecordFormat);
		}

		// If in datasets are used, then enforce session mode
		isSessionBased = isSessionBased || isDatasetIn || isDatasetOut;
		// As prepareJobConfigurationForSubmission already requires, dataset I/O implies session
		// mode. Using a dataset therefore forces isSessionBased to true for the generated code.
		logger.info("IO Method :"
				+ (isTableIn ? " [Input: Table]" : "")
				+ (isTableOut ? " [Output: Table]" : "")
				+ (isDatasetIn ? " [Input: Dataset]" : "")
				+ (isDatasetOut ? " [Output: Dataset]" : "")
				+ (isFileIn ? " [Input: File]" : "")
				+ (isFileOut ? " [Output: File]" : "")
				+ (isSessionBased ? " [Session Based]" : ""));
		// Checked after the flags are logged. Grid input jobs never set isFileOut, so only file
		// output in other job types needs a folder.
		if (isFileOut && outputFolder == null) {
			throw new IOException("An output folder name must be specified.");
		}
	}

	// Generates the scala code for the driver based on the job type and input and output methods.
	private void generateSpecificDriverCode(OutputStreamWriter writer) throws IOException {
		try {
			// Code Accelerator jobs serialize their own configuration for each phase inside the
			// dispatch. Only other job types serialize the shared configuration here.
			if (jobType == JobType.CODEACCELERATOR) {
				generateCodeAcceleratorDriverProgram(writer);
			} else {
				// File based I/O needs the serialized job configuration
				if (isFileIn || isFileOut) {
					// The Hadoop file input format is stored before serialization, so the
					// serialized copy used by the generated code includes it. jobConfFileName then
					// points to that copy.
					jobConf.set(InputParms.SAS_EP_SPARK_HADOOPFILE_INPUTFORMAT.getConfigParm(), HadoopFileInputFormat.class.getName());
					jobConfFileName = UtilityFunctions.serializeJobConf(jobConf);
				}
				if (jobType == JobType.CASOUTPUT || jobType == JobType.HPAOUTPUT) {
					generateInputFromGridOutput(writer);
				} else {
					// SQL
					if (isTableIn) {
						generateInputFromTable(writer);
					} else if (isDatasetIn) {
						generateInputFromDataset(writer);
					} else if (isFileIn) { 
						generateInputFromFile(writer);
					} else {
						throw new IOException("No input method was specified in the configuration. Input method must be either a table or a file.");
					}	
				}
			}
		} finally {
			// The writer is always flushed and closed, even on error, so callers that read a
			// buffer get the complete script; nothing can be written afterwards.
			writer.flush();
			writer.close();
		}
	}
	
	// Generates the scala code for all input from grid job types (grid to table|dataset|file)
	private void generateInputFromGridOutput(OutputStreamWriter writer) throws IOException {
		// Grid output jobs dispatch on the output flag only, because no input flag was set for
		// them.
		if (isTableOut) {
			// grid to table
			if (!isSessionBased) {
				// Always generate import statements. The imports will add general and SPD
				// Engine related imports.
				StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
				writeScalaCode(writer, sourceCode.toString());
			}
			generateSASContextAndTaskContext(writer);
			// Validation runs after the context code is written but before the driver call. An
			// unsupported output format therefore throws before the script is complete, and
			// nothing is submitted.
			validateGridOutputFileFormat();
			if (isSessionBased) {
				writeScalaCode(writer, "InMemoryDriver.gridOutputToTable(sasContext)");
			} else {
				writeScalaCode(writer, "gridOutputToTable(sasContext)");
			}
			writeScalaCode(writer, "sasContext = null"); // Cleanup	
		} else if (isDatasetOut) {
			// grid to  dataset
			generateSASContextAndTaskContext(writer);
			// The output dataset name becomes a Scala variable holding the result, which is why it
			// was validated as an identifier earlier.
			writeScalaCode(writer, "var " + this.outputDatasetName + " = InMemoryDriver.gridOutputToDataset(sasContext)");
			writeScalaCode(writer, "sasContext = null"); // Cleanup
		} else if (isFileOut) {
			// grid to file
			if (isSessionBased) {
				// File output needs no sasContext. The generated call receives the serialized
				// configuration path, escaped because it sits inside a Scala string literal.
				writeScalaCode(writer, "InMemoryDriver.gridOutputToFile(\""+escapeQuotes(jobConfFileName)+"\")");
			} else {
				writeScalaCode(writer, "gridOutputToFile(\""+escapeQuotes(jobConfFileName)+"\")");
			}
		} else {
			throw new IOException("Grid output mode generate driver: No output method was provided.");
		}
	}
	
	// Generates the scala code when the input method is file based
	private void generateInputFromFile(OutputStreamWriter writer) throws IOException {
		switch (jobType) {
		case SCORINGACCELERATOR:
		case DATASTEPACCELERATOR:
			// file to table
			// file to folder
			// file to dataset
			if (isFileOut || isTableOut) {
				// File and table outputs generate the same call with the serialized configuration
				// path; only non-session scripts get the import block first.
				if (isSessionBased) {
					writeScalaCode(writer, "InMemoryDriver.readHadoopFileUsingStandardFramework(\""+escapeQuotes(jobConfFileName)+"\")");
				} else {
					StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
					writeScalaCode(writer, sourceCode.toString());
					writeScalaCode(writer, "readHadoopFileUsingStandardFramework(\""+escapeQuotes(jobConfFileName)+"\")");
				}
			} else if (isDatasetOut) {
				// Dataset output is written without a session check or imports, because dataset
				// use has already forced session mode.
				writeScalaCode(writer, "var " + this.outputDatasetName + " = InMemoryDriver.readHadoopFileOutputToDataset(\""+escapeQuotes(jobConfFileName)+"\")");
			} else {
				throw new IOException("Failed to generate input from file scala code. Output method must be either a table, dataset or file.");
			}
			break;
		case HPAINPUT:
		case CASINPUT:
			// file to grid
			if (isSessionBased) {
				// File to grid generates the same read call as the file to table or folder case
				// above.
				writeScalaCode(writer, "InMemoryDriver.readHadoopFileUsingStandardFramework(\""+escapeQuotes(jobConfFileName)+"\")");
			} else {
				StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
				writeScalaCode(writer, sourceCode.toString());
				writeScalaCode(writer, "readHadoopFileUsingStandardFramework(\""+escapeQuotes(jobConfFileName)+"\")");
			}
			break;
		default:
			throw new IOException("Could not generate file based driver scala code. " + "Invalid job type [" + jobType.name() + "]");
		}
	}

	// Generates the scala code when the input method is dataset based
	private void generateInputFromDataset(OutputStreamWriter writer) throws IOException {
		// The context is created first because every branch below, whether inline or
		// InMemoryDriver-based, refers to sasContext.
		generateSASContextAndTaskContext(writer);
		switch (jobType) {
		case CASINPUT:
		case HPAINPUT:
			// dataset to Grid
			if (epServerVersion < 19000) {
				// Below server version 19000 the Spark steps are written out inline; from 19000
				// on, a single InMemoryDriver call is emitted instead. Here purgeInput is false,
				// so no unpersist or null reset is written for the input dataset, unlike table
				// input where the generated DataFrame is purged.
				datasetOrTableOutputToGrid(writer, this.inputDatasetName, false);
			} else {
				writeScalaCode(writer, "InMemoryDriver.datasetOrTableOutputToGrid(sasContext, " + this.inputDatasetName + ", false, false)");
				writeScalaCode(writer, "sasContext = null"); // Cleanup
			}
			break;
		case SCORINGACCELERATOR:
		case DATASTEPACCELERATOR:
			if (isFileOut) {
				// dataset to file
				if (isSynapse || isDatabricks) {
					throw new IOException("Output to file is not supported when running the SAS Embedded Process on Synapse or Databricks.");
				}
				if (epServerVersion < 19000) {
					datasetOrTableOutputToFile(writer, this.inputDatasetName, false);
				} else {
					writeScalaCode(writer, "InMemoryDriver.datasetOrTableOutputToFile(sasContext, " + this.inputDatasetName + ", \"" + escapeQuotes(jobConfFileName) + "\", false, false)");
					writeScalaCode(writer, "sasContext = null"); // Cleanup
				}
			} else if (isDatasetOut) {
				//dataset to dataset
				if (epServerVersion < 19000) {
					datasetOrTableOutputToDataset(writer, this.inputDatasetName, this.outputDatasetName, false);
				} else {
					writeScalaCode(writer, "var " + this.outputDatasetName + " = InMemoryDriver.datasetOrTableOutputToDataset(sasContext, " + this.inputDatasetName + ", false)");
					if (!isHWCDirectReader) {
						// Don't clear the SAS context if HWC Direct Mode is used.
						writeScalaCode(writer, "sasContext = null"); // Cleanup
					}
				}
			} else if (isTableOut) {
				//dataset to table
				if (isSynapseOutputToSQLServerTable()) {
					synapseOutputToSQLServerTable(writer, this.inputDatasetName);
				} else {
					if (epServerVersion < 19000) {
						// The inline form stores the result in a variable named after the output
						// table, so "scores" becomes df_scores. The name is checked as a Scala
						// identifier, so a name containing a dot is rejected.
						datasetOrTableOutputToTable(writer, this.inputDatasetName, scalaIdentifier(DF_+this.outputTableName), false);
					} else {
						writeScalaCode(writer, "InMemoryDriver.datasetOrTableOutputToTable(sasContext, " + this.inputDatasetName + ", false, false)");
						writeScalaCode(writer, "sasContext = null"); // Cleanup
					}
				}
			}
			break;
		default:
			throw new IOException("Failed to generate driver scala code input from dataset. " + "Invalid job type [" + jobType.name() + "]");
		}
	}
	
	// Generates the scala code when the input method is a table. Also,
	// generates the code for the output method.
	private void generateInputFromTable(OutputStreamWriter writer) throws IOException {
		// Passed as a Scala boolean literal to the InMemoryDriver calls; it is "true" only in HWC
		// direct reader mode.
		String isAutomaticCommit = isHWCDirectReader ? "true" : "false";
		
		if (!isSessionBased) {		
			// Always generate import statements. The imports will add general and SPD
			// Engine related imports.
			StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
			writeScalaCode(writer, sourceCode.toString());
		}
		generateSASContextAndTaskContext(writer);
		// Order matters: this step may rewrite a dotted Synapse inputTableName, so "dbo.orders"
		// becomes "dboorders". The DataFrame it declares, df_dboorders, then matches every DF_ +
		// inputTableName reference written after it.
		generateSparkStatementInputFromTable(writer);
		switch (jobType) {
		case CASINPUT:
		case HPAINPUT:
			// table to grid
			if (epServerVersion < 19000) {
				// Table input passes true, so the generated DataFrame is purged after use. Newer
				// servers instead get explicit null assignments for it and for sasContext after
				// the InMemoryDriver call.
				datasetOrTableOutputToGrid(writer, DF_ + this.inputTableName, true);
			} else {
				writeScalaCode(writer, "InMemoryDriver.datasetOrTableOutputToGrid(sasContext, " + DF_ + this.inputTableName + ", true, " + isAutomaticCommit + ")");
				writeScalaCode(writer, DF_  + this.inputTableName + " = null");
				writeScalaCode(writer, "sasContext = null");
			}
			break;
		case SCORINGACCELERATOR:
		case DATASTEPACCELERATOR:
			if (isFileOut) {
				// table to file
				if (isSynapse || isDatabricks) {
					throw new IOException("Output to file is not supported when running the SAS Embedded Process on Synapse or Databricks.");
				}
				if (epServerVersion < 19000) {
					datasetOrTableOutputToFile(writer, DF_ + this.inputTableName, true);
				} else {
					writeScalaCode(writer, "InMemoryDriver.datasetOrTableOutputToFile(sasContext, " + DF_ + this.inputTableName + ", \"" + escapeQuotes(this.jobConfFileName) + "\", true, " + isAutomaticCommit + ")");
					writeScalaCode(writer, DF_ + this.inputTableName + " = null");
					writeScalaCode(writer, "sasContext = null");
				}
			} else if (isTableOut) {
				// table to table	
				if (isSynapseOutputToSQLServerTable()) {
					synapseOutputToSQLServerTable(writer, DF_ + this.inputTableName);
				} else {
					if (epServerVersion < 19000) {
						// Inline table-to-table output uses the fixed result variable name
						// outputds, because no dataset name exists in this case.
						datasetOrTableOutputToTable(writer, DF_ + this.inputTableName, "outputds", true);
					} else {
						writeScalaCode(writer, "InMemoryDriver.datasetOrTableOutputToTable(sasContext, " + DF_ + this.inputTableName + ", true, " + isAutomaticCommit + ")");
						writeScalaCode(writer, DF_ + this.inputTableName + " = null");
						writeScalaCode(writer, "sasContext = null");
					}
				}
			} else if (isDatasetOut) {
				// table to dataset
				if (epServerVersion < 19000) {
					datasetOrTableOutputToDataset(writer, DF_ + this.inputTableName, outputDatasetName, true);
				} else {
					writeScalaCode(writer, "var " + outputDatasetName + " = InMemoryDriver.datasetOrTableOutputToDataset(sasContext, " + DF_ + this.inputTableName + ", true)");
					writeScalaCode(writer, DF_ + this.inputTableName + " = null");
					if (!isHWCDirectReader) {
						// Don't clear the SAS context if HWC Direct Mode is used.
						writeScalaCode(writer, "sasContext = null");
					}
				}
			}
			break;
		default:
			throw new IOException("Could not generate SQL based driver scala code (Create Function phase). " + "Invalid job type [" + jobType.name() + "]");
		}
	}
	
	// Detects if the output needs to be stored on a SQL Server database table.
	private boolean isSynapseOutputToSQLServerTable() {
		// Called only when isTableOut is set, so outputTableName is non-null. On Synapse, a dot,
		// as in "dbo.orders", selects the SQL Server table path.
		return (isSynapse && (outputTableName.indexOf('.') != -1));
	}
	
	// Detects if the input comes from a SQL Server database table.
	private boolean isSynapseInputFromSQLServerTable() {
		// Assumes inputTableName is non-null; generateSASContextAndTaskContext calls it only after
		// checking that.
		return (isSynapse && (inputTableName.indexOf('.') != -1));
	}
	
	// Generates the scala code for outputting a dataset to a table in SQL Server.
	private void synapseOutputToSQLServerTable(OutputStreamWriter writer, String input) throws IOException {
		// An external data source also requires an external file format. Without a data source,
		// the internal table form is written and no file format is read.
		String externalDatasource = customProperties.getProperty(InputParms.SAS_EP_SQLSERVER_EXTERNAL_DATASOURCE.getConfigParm());
		String externalFileFormat = null;
		if (externalDatasource != null) {
			externalFileFormat = customProperties.getProperty(InputParms.SAS_EP_SQLSERVER_EXTERNAL_FILEFORMAT.getConfigParm());
			if ((externalFileFormat == null)) {
				throw new IOException("SQLServer external file format was not specified in property " + InputParms.SAS_EP_SQLSERVER_EXTERNAL_FILEFORMAT.getConfigParm());
			}
		}
		
		// The split only validates the shape: "dbo.orders" passes, a name without a dot cannot
		// reach here, and "a.b.c" throws. The generated write uses the full name, so schema "db"
		// with table "dbo.orders" gives "db.dbo.orders".
		String[] newTableName = outputTableName.split("\\.");
		if (newTableName.length != 2) {
			throw new IOException("Output table name [" + outputTableName + "] is malformed.");
		}
		
		String output = "outdf";
		writeScalaCode(writer,"var " + output + ":Dataset[Row] = null");
		writeScalaCode(writer, "try {");
		writeScalaCode(writer, "var func = sasContext.createDatasetToDatasetFunction(" + input + ")");
		// mapPartitions is lazy in Spark; the synapsesql write below is the action that actually
		// runs the function.
		writeScalaCode(writer, output + " = " + input + ".mapPartitions(func, func.getRowEncoder)");
		
		StringBuilder code = new StringBuilder();
		if (externalDatasource != null)  {
			code.append(output).append(".write")
				.append(".option(com.microsoft.spark.sqlanalytics.utils.Constants.DATA_SOURCE, \"").append(escapeQuotes(externalDatasource)).append("\")")
				.append(".option(com.microsoft.spark.sqlanalytics.utils.Constants.FILE_FORMAT, \"").append(escapeQuotes(externalFileFormat)).append("\")")
				.append(".synapsesql(\"").append(escapeQuotes(outputSchemaName)).append(".").append(escapeQuotes(outputTableName)).append("\", com.microsoft.spark.sqlanalytics.utils.Constants.EXTERNAL)");
		} else {
			code.append(output).append(".write")
				.append(".synapsesql(\"").append(escapeQuotes(outputSchemaName)).append(".").append(escapeQuotes(outputTableName)).append("\", com.microsoft.spark.sqlanalytics.utils.Constants.INTERNAL)");
		}
		writeScalaCode(writer, code.toString());
		writeScalaCode(writer, "} finally {");
		// The finally block releases the result, purges the input only for table input, and
		// destroys sasContext before clearing it; the other output generators only clear the
		// reference.
		writeScalaCode(writer,"if ( " + output + " != null ){ " + output + ".unpersist;" + output + " = null}");
		if (isTableIn) {
			writeScalaCode(writer, input + ".unpersist");
			writeScalaCode(writer, input + " = null");
		}
		writeScalaCode(writer, "sasContext.destroy");
		writeScalaCode(writer, "sasContext = null");
		writeScalaCode(writer, "}");
	}

	// Generates the scala code for outputting a dataset to a file. The output
	// folder is deleted before writing and the output metadata is written.
	private void datasetOrTableOutputToFile(OutputStreamWriter writer, String input, boolean purgeInput) throws IOException {
		// Inline form for older servers. The output folder is deleted and the output metadata
		// written before the partitions are processed. The serialized configuration file is
		// deleted in the finally block even when writing fails.
		writeScalaCode(writer, "var absDriver:AbstractDriver = new AbstractDriver(null)");
		writeScalaCode(writer, "try {");
		writeScalaCode(writer, "absDriver.deleteOutputFolder(sasContext.getTaskContext)");
		writeScalaCode(writer, "var func = sasContext.createDatasetToFileFunction(" + input + ")");
		writeScalaCode(writer, "absDriver.writeOutputMetaData(sasContext.getTaskContext)");
		// foreachPartition is the Spark action that makes the function run over every partition.
		writeScalaCode(writer, input + ".foreachPartition(func)");
		writeScalaCode(writer, "} finally {");
		writeScalaCode(writer, "absDriver.deleteFile(\"" + escapeQuotes(this.jobConfFileName) + "\")");
		if (purgeInput) {
			writeScalaCode(writer, input + ".unpersist");
			writeScalaCode(writer, input + " = null");
		}
		writeScalaCode(writer, "sasContext = null");
		writeScalaCode(writer, "absDriver = null");
		
		if (isHWCDirectReader && isTableIn) {
			// Both the table input and output will use the same transaction id
			// and would only need to commit it once
			writeScalaCode(writer, "com.qubole.spark.hiveacid.transaction.HiveAcidTxnManagerObject.commitTxn(spark)");
		}
		writeScalaCode(writer, "}");
	}
	
	// Generates the scala code for outputting a dataset to a Hive table.
	private void datasetOrTableOutputToTable(OutputStreamWriter writer, String input, String output, boolean purgeInput) throws IOException {
		writeScalaCode(writer, "var " + output + ":Dataset[Row] = null");
		writeScalaCode(writer, "try {");
		writeScalaCode(writer, "var func = sasContext.createDatasetToDatasetFunction(" + input + ")");
		writeScalaCode(writer, output + " = " + input + ".mapPartitions(func, func.getRowEncoder)");
		// Writing to the table is the action that evaluates the result. The method picks the HWC,
		// insertInto or partitioned saveAsTable form from the current settings.
		sqlCommonGenerateScalaOutputToTable(writer, "sasContext", "sasContext.getTaskContext", output);
		writeScalaCode(writer, "} finally {");
		writeScalaCode(writer,"if ( " + output + " != null ){ " + output + ".unpersist;" + output + " = null}");
		if (purgeInput) {
			writeScalaCode(writer, input + ".unpersist");
			writeScalaCode(writer, input + " = null");
		}
		writeScalaCode(writer, "sasContext = null");
		if (isHWCDirectReader && isTableIn) {
			// Both the table input and output will use the same transaction id
			// and would only need to commit it once.
			writeScalaCode(writer, "com.qubole.spark.hiveacid.transaction.HiveAcidTxnManagerObject.commitTxn(spark)");
		}
		writeScalaCode(writer, "}");
	}
	
	// Generates the scala code for outputting a dataset to a DataFrame dataset
	// (leave dataset in memory).
	private void datasetOrTableOutputToDataset(OutputStreamWriter writer, String input, String output, boolean purgeInput) throws IOException {
		// The result variable is declared before the try, so it stays in scope for the session
		// after the generated block ends. The input is purged only when purgeInput is true.
		writeScalaCode(writer, "var " + output + ":Dataset[Row] = null");
		writeScalaCode(writer, "try {");
		writeScalaCode(writer, "var func = sasContext.createDatasetToDatasetFunction(" + input + ")");
		writeScalaCode(writer, output + " = " + input + ".mapPartitions(func, func.getRowEncoder)");
		
		// Run the application using a formal Spark action, unless HWC Direct
		// Mode is used.
		if (!isHWCDirectReader) {
			// MEMORY_AND_DISK lets the result spill to disk rather than be recomputed.
			// DoNothingVoidFunction gives foreachPartition an empty body, so the persisted result
			// is computed now.
			writeScalaCode(writer, output + ".persist(StorageLevel.MEMORY_AND_DISK)");
			writeScalaCode(writer, output + ".foreachPartition(new DoNothingVoidFunction)");
		}
		writeScalaCode(writer, "} finally {");
		if (purgeInput) {
			writeScalaCode(writer, input + ".unpersist");
			writeScalaCode(writer, input + " = null");
		}
		
		if (!isHWCDirectReader) {
			// Don't clear the SAS context if HWC Direct Mode is used.
			writeScalaCode(writer, "sasContext = null");
		}
		writeScalaCode(writer, "}");
	}

	// Generates the scala code for outputting a dataset to a grid.
	private void datasetOrTableOutputToGrid(OutputStreamWriter writer, String input, boolean purgeInput) throws IOException {
		// rddx holds the DataFrame's RDD so its partition count can be handed to the task context
		// as the map task count before processing; for example, 8 partitions give
		// setMapTaskCount(8).
		writeScalaCode(writer, "var rddx:org.apache.spark.rdd.RDD[_] = null");
		writeScalaCode(writer, "try {");
		writeScalaCode(writer, "rddx = " + input + ".rdd");
		writeScalaCode(writer, "sasContext.getTaskContext.setMapTaskCount(rddx.getNumPartitions)");
		writeScalaCode(writer, "var func = sasContext.createDatasetToFileFunction(" + input + ")");
		writeScalaCode(writer, input + ".foreachPartition(func)");
		writeScalaCode(writer, "} finally {");
		writeScalaCode(writer, "if ( rddx != null ){ rddx.unpersist(false);rddx = null}");
		if (purgeInput) {
			writeScalaCode(writer, input + ".unpersist");
			writeScalaCode(writer, input + " = null");
		}
		writeScalaCode(writer, "sasContext = null");
		
		if (isHWCDirectReader && isTableIn) {
			// Both the table input and output will use the same transaction id
			// and would only need to commit it once
			writeScalaCode(writer, "com.qubole.spark.hiveacid.transaction.HiveAcidTxnManagerObject.commitTxn(spark)");
		}
		writeScalaCode(writer, "}");
	}

	// Generates the scala code for reading the input table into a Spark DataFrame.
	private void generateSparkStatementInputFromTable(OutputStreamWriter writer) throws IOException {
		// There are three read forms. A dotted Synapse name reads from SQL Server, a statement or
		// select options use SQL text, and anything else uses the table API with an optional
		// column select.
		if (isSynapse && inputTableName.indexOf('.') != -1) {
			String[] newTableName = inputTableName.split("\\.");
			// Exactly two parts are required: "dbo.orders" gives SQL schema "dbo" and table
			// "orders".
			if (newTableName.length != 2) {
				throw new IOException("Input table name [" + inputTableName + "] is malformed.");
			}
			//make inputTableName can be used as a file name
			inputTableName = newTableName[0] + newTableName[1];
			generateSynapseSQLServerInputFromTable(writer, newTableName[0], newTableName[1]);
		} else if (sparkSQLStmt != null || sparkSelectOptions != null) {
			// A statement or select options need the SQL form
			generateSparkStatementInputFromTable2(writer);
		} else {
			generateSparkStatementInputFromTable1(writer);
		}
	}

	// Generates the scala code for reading a SQL Server table into a Spark DataFrame
	// with the Synapse connector.
	private void generateSynapseSQLServerInputFromTable(OutputStreamWriter writer, String sqlSchema, String sqlTable) throws IOException {
		// inputTableName has already lost its dot here, so the variable is named like
		// df_dboorders. The connector name joins the input schema, SQL schema and table: schema
		// "db" with "dbo.orders" reads synapsesql("db.dbo.orders").
		StringBuilder statement = new StringBuilder("var " + scalaIdentifier(DF_ + this.inputTableName) + " = ");
		statement.append("spark.read.synapsesql(\"").append(escapeQuotes(inputSchemaName)).append(".")
			.append(escapeQuotes(sqlSchema)).append(".").append(escapeQuotes(sqlTable)).append("\")");	
		appedSelectColunnListToAPI(statement);
		writeScalaCode(writer, statement.toString());
	}

	// Generates the scala code for reading a Hive table into a Spark DataFrame.
	private void generateSparkStatementInputFromTable1(OutputStreamWriter writer) throws IOException {
		StringBuilder statement = new StringBuilder("var " + scalaIdentifier(DF_ + this.inputTableName) + " = ");
		
		// Direct reader mode reads through spark. Otherwise LLAP, HDP 3/4 non-LLAP or connector
		// use reads through the hive variable that commonGetSparkHiveSessionObject declares.
		if (isHWCDirectReader) {
			statement.append("spark");
		} else {
			if (isHiveLLAP || isHDPVersion3NonLLAP || useHiveWC) {
				statement.append("hive");
			}  else {
				statement.append("spark");
			}	
		}
		
		// Names are backquoted, so schema "default" and table "t" give .table("`default`.`t`").
		statement.append(".table(\"`").append(escapeQuotes(inputSchemaName)).append("`.`").append(escapeQuotes(inputTableName)).append("`\")");	
		
		appedSelectColunnListToAPI(statement);
		writeScalaCode(writer, statement.toString());
	}
	
	// Appends a select of the requested columns, if any, to the statement.
	private void appedSelectColunnListToAPI(StringBuilder statement) {
		// Column names come from _SPARK_SELECT_COLUMN_LIST, not from sparkSelectColumnList; ["a",
		// "b"] appends .select("`a`","`b`"). The size check guarantees that next() is valid on the
		// first loop pass.
		if (_SPARK_SELECT_COLUMN_LIST != null && _SPARK_SELECT_COLUMN_LIST.size() > 0) {
			Iterator<String> itCols = _SPARK_SELECT_COLUMN_LIST.iterator();
			statement.append(".select(");
			while (true) {
				statement.append("\"`").append(escapeQuotes(itCols.next())).append("`\"");	
				if( itCols.hasNext()) {
					statement.append(",");
				} else {
					break;
				} 
			}
			statement.append(")");	
		}
	}
	
	// Generates the scala code for reading a Hive table into a Spark DataFrame.
	private void generateSparkStatementInputFromTable2(OutputStreamWriter writer) throws IOException {
		// A full statement is used unchanged. Otherwise one is built: column list "a, b", schema
		// "default", table "t" and options "WHERE x > 1" give SELECT a, b FROM `default`.`t` WHERE
		// x > 1.
		StringBuilder sqlBuffer = new StringBuilder();
		if (sparkSQLStmt != null) {
			sqlBuffer.append(sparkSQLStmt);
		} else {
			sqlBuffer.append("SELECT");
			if (sparkSelectColumnList != null) {
				sqlBuffer.append(" ").append(sparkSelectColumnList);
			} else {
				sqlBuffer.append(" *");
			}
			sqlBuffer.append(" FROM `").append(inputSchemaName).append("`.`").append(inputTableName).append("`");
			if (sparkSelectOptions != null) {
				sqlBuffer.append(" ").append(sparkSelectOptions);
			}
		}
		// The whole SQL text is escaped once, so quotes and line breaks in a user statement
		// survive inside the Scala string literal.
		String sql = escapeQuotes(sqlBuffer.toString());
		String dataFrameName = scalaIdentifier(DF_ + this.inputTableName);
		// LLAP and HDP 3/4 non-LLAP use hive.executeQuery, other connector use goes through
		// hive.sql, and plain Spark uses spark.sql.
		if (isHiveLLAP || isHDPVersion3NonLLAP) {
			writeScalaCode(writer, "var " + dataFrameName + " = hive.executeQuery(\"" + sql + "\")");
		} else if (useHiveWC) {
			writeScalaCode(writer, "var " + dataFrameName + " = hive.sql(\"" + sql + "\")");
		} else {
			writeScalaCode(writer, "var " + dataFrameName + " = spark.sql(\"" + sql + "\")"); 
		}
	}

	// Generates the scala code for initializing the SAS context
	private void generateSASContextAndTaskContext(OutputStreamWriter writer) throws IOException {
		// On Databricks no spark or hive variable is declared here, so the generated
		// createSASContext call relies on a spark name that this code does not declare.
		if(!isDatabricks) {
			commonGetSparkHiveSessionObject(writer);
		}
	
		// The context is built from either the item store file (flag true) or the DS2 file (flag
		// false). Every later setter in this method configures that context's task context.
		if (isItemStore) {
			writeScalaCode(writer, "var sasContext = SASContextBuilder.createSASContext(spark, \"" + escapeQuotes(this.itemStoreFile) + "\", true)");
	    } else {
			writeScalaCode(writer, "var sasContext = SASContextBuilder.createSASContext(spark, \"" + escapeQuotes(this.ds2File) + "\", false)");
	    }
		writeScalaCode(writer, "sasContext.getTaskContext.setJobType(" + this.jobType.getType() + ")");
		if (traceLevel > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setTraceLevel(" + traceLevel + ")");
		}
		if (this.userFormat != null && userFormat.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setUserFormatFileName(\"" + escapeQuotes(this.userFormat) + "\")");
		}
		if (this.keepListFile != null && keepListFile.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setKeepListFileName(\"" + escapeQuotes(this.keepListFile) + "\")");
		}
		if (this.keepListColumns != null && keepListColumns.length() > 0) {
			//if keepListColumns is too long, we have to use file to pass the info.
			if (keepListColumns.length() > 1024) {
				// A column list over 1024 characters is written to a file and passed by name, so a
				// 1500-character list becomes a setKeepListFileName call while an 800-character
				// list is embedded inline. The keepListFile field is overwritten with the new file
				// name.
				keepListFile = writeKeepListColumnsToHDFSFile(keepListColumns);
				writeScalaCode(writer, "sasContext.getTaskContext.setKeepListFileName(\"" + escapeQuotes(keepListFile) + "\")");
			} else {
				writeScalaCode(writer, "sasContext.getTaskContext.setKeepListColumns(\"" + escapeQuotes(keepListColumns) + "\")");
			}
		}
		if (this.outputFormatClass != null && outputFormatClass.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputFormatClass(\"" + escapeQuotes(this.outputFormatClass) + "\")");
		}
		
		writeScalaCode(writer, "sasContext.getTaskContext.setOverwrite(" + this.isOverwrite + ")");

		if (this.inputFileName != null && inputFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setInputFileName(\"" + escapeQuotes(this.inputFileName) + "\")");
		}

		if (this.gridParmsFile != null && gridParmsFile.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setGridParmsFileName(\"" + escapeQuotes(this.gridParmsFile) + "\")");
		}

		// setInputTable is skipped when a select column list or SQL statement is given, on
		// Databricks, and for dotted Synapse names. The DUMMY_ name created for SQL input
		// therefore never reaches the task context.
		if (this.sparkSelectColumnList == null && this.sparkSQLStmt == null && (this.inputTableName != null && this.inputTableName.length() > 0) && !this.isDatabricks && !isSynapseInputFromSQLServerTable()) {
			writeScalaCode(writer, "sasContext.getTaskContext.setInputTable(\"" + escapeQuotes(this.inputTableName) + "\")");
		}
		if (this.inputSchemaName != null && inputSchemaName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setInputSchemaName(\"" + escapeQuotes(this.inputSchemaName) + "\")");
		}
		if (this.inputMetadataFileName != null && inputMetadataFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setInputMetadataFileName(\"" + escapeQuotes(this.inputMetadataFileName) + "\")");
		}
		if (this.templateInputMetadataFileName != null && templateInputMetadataFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setTemplateMetadata(\"" + escapeQuotes(this.templateInputMetadataFileName) + "\")");
		}

		if (this.templateOutputMetadataFileName != null && this.templateOutputMetadataFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputTemplateMetadata(\"" + escapeQuotes(templateOutputMetadataFileName) + "\")");
		}

		if (this.outputTableName != null && this.outputTableName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputTable(\"" + escapeQuotes(this.outputTableName) + "\")");
			if (this.outputSchemaName != null && this.outputSchemaName.length() > 0) {
				writeScalaCode(writer, "sasContext.getTaskContext.setOutputSchemaName(\"" + escapeQuotes(this.outputSchemaName) + "\")");
			}
			if (this.outputTableOptions != null && this.outputTableOptions.length() > 0) {
				writeScalaCode(writer, "sasContext.getTaskContext.setOutputTableOptions(\"" + escapeQuotes(this.outputTableOptions) + "\")");
			}
		}

		if (this.outputFolder != null && this.outputFolder.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputFileName(\"" + escapeQuotes(this.outputFolder) + "\")");
		}
		if (this.outputMetadataFileName != null && this.outputMetadataFileName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputMetadataFileName(\"" + escapeQuotes(this.outputMetadataFileName) + "\")");
		}
		if (this.scratchSchemaName != null && this.scratchSchemaName.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setScratchSchemaName(\"" + escapeQuotes(this.scratchSchemaName) + "\")");
		}

		if (this.gridWorkerNodesInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setGridWorkerNodes(" + gridWorkerNodesInt + ")");
		}

		if (this.sasSessionCEIInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setSasSessionCEI(" + sasSessionCEIInt + ")");
		}

		if (this.outputCEIInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputCEI(" + outputCEIInt + ")");
		}
		
		if (this.language != null && this.language.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setLanguage(\"" + escapeQuotes(this.language) + "\")");
		}
		
		if (this.country != null && this.country.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setCountry(\"" + escapeQuotes(this.country) + "\")");
		}

		if (this.outputDelimiter != null && this.outputDelimiter.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputDelimiter(\"" + escapeQuotes(this.outputDelimiter) + "\")");
		}

		if (this.outputFileFormat != null && this.outputFileFormat.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setOutputFileFormat(\"" + escapeQuotes(this.outputFileFormat) + "\")");
		}

		// DB Max Text
		if (this.dbMaxTextInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setDbMaxText(" + dbMaxTextInt + ")");
		}

		// Bytes Per Character
		if (bytesPerCharacterInt > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setBytesPerCharacter(" + bytesPerCharacterInt + ")");
		}

		if (this.renamedColumns != null && renamedColumns.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setRenamedColumns(\"" + escapeQuotes(this.renamedColumns) + "\")");
		}
		
		// A serialized configuration also switches the task context to file output mode.
		if (jobConfFileName != null) {
			writeScalaCode(writer, "sasContext.getTaskContext.setJobConfFileName(\"" + escapeQuotes(jobConfFileName) + "\")");
			writeScalaCode(writer, "sasContext.getTaskContext.setFileOutputMethod(true)");
		}
		
		String gridMode = jobConfigHelper.getGridMode();
		if (gridMode != null) {
			writeScalaCode(writer, "sasContext.getTaskContext.setGridMode(\"" + escapeQuotes(gridMode) + "\")");
		}
		
		// Table and dataset output force NATIVE records. Otherwise output metadata writing is
		// turned off and the record format comes from the helper. The field is updated too, so the
		// value emitted next reflects this choice.
		if (isTableOut || isDatasetOut) {
			outputRecordFormat = "NATIVE";
		} else {
			writeScalaCode(writer, "sasContext.getTaskContext.setWriteOutputMetadata(false)");
			outputRecordFormat = jobConfigHelper.getOutputRecordFormat();
		}

		writeScalaCode(writer, "sasContext.getTaskContext.setOutputRecordFormat(\"" + escapeQuotes(this.outputRecordFormat) + "\")");

		// Client OS name, architecture and byte order are always emitted; the byte order is
		// written as an unquoted value.
		writeScalaCode(writer, "sasContext.getTaskContext.setClientOSName(\"" + escapeQuotes(clientOSName) + "\")");
		writeScalaCode(writer, "sasContext.getTaskContext.setClientOSArchitecture(\"" + escapeQuotes(clientOSAchitecture) + "\")");
		writeScalaCode(writer, "sasContext.getTaskContext.setClientOSByteOrder(" + clientOSByteOrder + ")");

		if (this.epTempFolder != null && this.epTempFolder.length() > 0) {
			writeScalaCode(writer, "sasContext.getTaskContext.setTempFolder(\"" + escapeQuotes(this.epTempFolder) + "\")");
		}
	}

	// Writes the given line of scala code to the writer.
	private void writeScalaCode(OutputStreamWriter writer, String line) throws IOException {
		// Appends a newline to each piece, so a multi-line chunk such as the import block is
		// written whole and the next line starts fresh.
		writer.write(line + "\n");
	}

	// Validates all input/output tables to the Code Accelerator function and
	// creates the appropriate input and output Spark API's.
	private void generateCodeAcceleratorDriverProgram(OutputStreamWriter writer) throws IOException {
		// The case number is stored in the inherited field. Only values 1 to 6 are handled; any
		// other value throws before any Code Accelerator code is written.
		codeAcceleratorCaseNumber = discoverCodeAcceleratorCaseNumber();
		switch (codeAcceleratorCaseNumber) {
		case 1:
			dispatchCACase1(writer);
			break;
		case 2:
			dispatchCACase2(writer);
			break;
		case 3:
			dispatchCACase3(writer);
			break;
		case 4:
			dispatchCACase4(writer);
			break;
		case 5:
			dispatchCACase5(writer);
			break;
		case 6:
			dispatchCACase6(writer);
			break;
		default:
			throw new IOException("Code Accelerator job submission failed. There are missing " + "or invalid parameters in the configuration.");
		}
		
		if (isHWCDirectReader && isTableIn) {
			// Both the table input and output will use the same transaction id
			// and would only need to commit it once
			writeScalaCode(writer, "com.qubole.spark.hiveacid.transaction.HiveAcidTxnManagerObject.commitTxn(spark)");
		}
	}

	// Single phase, no ordering
	private void dispatchCACase1(OutputStreamWriter writer) throws IOException {
		// Table input builds one context with output configured, reads the SQL-generated dataset
		// and maps it once. File input serializes a configuration with renames applied and runs
		// one file pass, deleting the output folder first.
		if (isTableIn) {
			caTableCreateTaskContext(writer, 1,  true);
			caTableCreateDatasetFromSQLStatement(writer, false);
			writeScalaCode(writer, "var func1 = sasCtxt1.createDatasetToDatasetFunction(tableDataset)");
			writeScalaCode(writer, "var resultds = tableDataset.mapPartitions(func1, func1.getRowEncoder)");
			// Persist is skipped in HWC direct mode, so there the table write is the only
			// evaluation of resultds.
			if (!isHWCDirectReader) {
				writeScalaCode(writer, "resultds.persist(StorageLevel.MEMORY_AND_DISK)");
			}
			caTablePersistResultAndFinish(writer, 1);
		} else {
			if (isFileIn) {
				this.jobConfFileName = caFileSerializeJobConfuration(caThreadDS2File, caThreadKeepListColumns, true);
				this.caFileGenerateScalaCodeForPhase1(writer, true, false, false, false, null, false, false);
				caFileCreateFilePairToFileFunctionAndFinish(writer, "pairedRDD", 1);
			} else
				throw new IOException("CA Case 1. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	// Two phases, no ordering
	private void dispatchCACase2(OutputStreamWriter writer) throws IOException {
		// Phase 1 maps rows to key/value pairs with no output configured, and phase 2 gets the
		// output settings and turns the pairs into the result. File input serializes two
		// configurations: phase 1 uses the thread DS2 file and phase 2 the data DS2 file.
		if (isTableIn) {
			caTableCreateTaskContext(writer,  1, false);
			caTableCreateDatasetFromSQLStatement(writer,  false);
			caTableCreateDatasetToPairFunctionAndApply(writer, false, false);
			caTableCreateTaskContext(writer, 2, true);
			caTableCreateFilePairToDatasetFunctionAndApply(writer, "pairRDDFromEP");
		} else {
			if (isFileIn) {
				this.jobConfFileName = caFileSerializeJobConfuration(caThreadDS2File, caThreadKeepListColumns, false);
				String jobConfFileName2 = caFileSerializeJobConfuration(caDataDS2File, caDataKeepListColumns, true);
				
				this.caFileGenerateScalaCodeForPhase1(writer, false, false, false, true, "pairedRDD", false, false);
				caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "pairRDDFromEP");
			} else
				throw new IOException("CA Case 2. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	// Two phases, the pairs of the first phase are sorted by key
	private void dispatchCACase3(OutputStreamWriter writer) throws IOException {
		if (isTableIn) {
			caTableCreateTaskContext(writer, 1, false);
			caTableCreateDatasetFromSQLStatement(writer,  false);
			caTableCreateDatasetToPairFunctionAndApply(writer, true, true);
			caTableCreateTaskContext(writer, 2,   true);
			caTableCreateFilePairToDatasetFunctionAndApply(writer, "sortedByKeyRDD");
			// With sorting, phase 2 reads and unpersists sortedByKeyRDD, so the unsorted
			// pairRDDFromEP is released here separately.
			writeScalaCode(writer, "pairRDDFromEP.unpersist");
		} else {
			if (isFileIn) {
				this.jobConfFileName = caFileSerializeJobConfuration(caThreadDS2File, caThreadKeepListColumns, false);
				String jobConfFileName2 = caFileSerializeJobConfuration(caDataDS2File, caDataKeepListColumns, true);
				
				this.caFileGenerateScalaCodeForPhase1(writer, false, false, false, true, "pairedRDD", true, true);
				caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "sortedByKeyRDD");
			} else
				throw new IOException("CA Case 3. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	// Single phase, with thread partition/order by
	private void dispatchCACase4(OutputStreamWriter writer) throws IOException {
		// Same as case 1, except that the SQL statement carries the thread partition and order-by
		// columns and the result is always persisted. File input repartitions and sorts within
		// partitions before its single pass.
		if (isTableIn) {
			caTableCreateTaskContext(writer, 1, true);
			caTableCreateDatasetFromSQLStatement(writer,  true);
			writeScalaCode(writer, "var func1 = sasCtxt1.createDatasetToDatasetFunction(tableDataset)");
			writeScalaCode(writer, "var resultds = tableDataset.mapPartitions(func1, func1.getRowEncoder)");
			caTablePersistResultAndFinish(writer, 1);
		} else {
			if (isFileIn) {
				this.jobConfFileName = caFileSerializeJobConfuration(caThreadDS2File, caThreadKeepListColumns, true);
				this.caFileGenerateScalaCodeForPhase1(writer, true, true, true, false, null, false, false);
				caFileCreateFilePairToFileFunctionAndFinish(writer, "sortedPartition", 1);
			} else
				throw new IOException("Case 4. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	// Two phases, with thread partition/order by
	private void dispatchCACase5(OutputStreamWriter writer) throws IOException {
		if (isTableIn) {
			caTableCreateTaskContext(writer, 1,  false);
			// includeBy is true only for the SQL statement. The pair function gets no order-by
			// columns, and its pairs are coalesced to one partition rather than sorted.
			caTableCreateDatasetFromSQLStatement(writer,  true);
			caTableCreateDatasetToPairFunctionAndApply(writer, false, false);
			caTableCreateTaskContext(writer, 2,  true);
			caTableCreateFilePairToDatasetFunctionAndApply(writer, "pairRDDFromEP");
		} else {
			if (isFileIn) {
				this.jobConfFileName = caFileSerializeJobConfuration(caThreadDS2File, caThreadKeepListColumns, false);
				String jobConfFileName2 = caFileSerializeJobConfuration(caDataDS2File, caDataKeepListColumns, true);
				
				this.caFileGenerateScalaCodeForPhase1(writer, false, true, true, true, "sortedPartition", false, false);
				caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "pairRDDFromEP");
			} else
				throw new IOException("Cased 5. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	// Two phases, with thread partition/order by and the pairs of the first
	// phase sorted by key
	private void dispatchCACase6(OutputStreamWriter writer) throws IOException {
		if (isTableIn) {
			caTableCreateTaskContext(writer, 1, false);
			caTableCreateDatasetFromSQLStatement(writer,  true);
			caTableCreateDatasetToPairFunctionAndApply(writer, true, true);
			caTableCreateTaskContext(writer, 2, true);
			caTableCreateFilePairToDatasetFunctionAndApply(writer, "sortedByKeyRDD");
			writeScalaCode(writer, "pairRDDFromEP.unpersist");
		} else {
			if (isFileIn) {
				this.jobConfFileName = caFileSerializeJobConfuration(caThreadDS2File, caThreadKeepListColumns, false);
				String jobConfFileName2 = caFileSerializeJobConfuration(caDataDS2File, caDataKeepListColumns, true);

				this.caFileGenerateScalaCodeForPhase1(writer, false, true, true, true, "sortedPartition", true, true);
				caFileGenerateScalaCodeForPhase2(writer, jobConfFileName2, "sortedByKeyRDD");
			} else
				throw new IOException("Case 6. No input method was specified in the configuration. Input method must be either a table or a file.");
		}
	}

	/**
	 * Emits the Scala setup for one phase's context, named sasCtxt1/taskCtxt1 or
	 * sasCtxt2/taskCtxt2. Phase 1 uses the thread DS2 file and keep list and also emits the
	 * imports and session variables. Phase 2 uses the data DS2 file and relies on those earlier
	 * lines. Output settings are added only when setupOutput is true, which callers pass for the
	 * last phase.
	 */
	private void caTableCreateTaskContext(OutputStreamWriter writer, int phase, boolean setupOutput) throws IOException {
		String strPhase;
		String ds2file;
		String keeplistcols;
		
		if (phase == 1) {
			strPhase = "1";
			ds2file = caThreadDS2File;
			keeplistcols = caThreadKeepListColumns;
			if (!isSessionBased) {
				// Always generate import statements. The imports will add general and SPD
				// Engine related imports.
				StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
				writeScalaCode(writer, sourceCode.toString());
			}
			commonGetSparkHiveSessionObject(writer);
		} else {
			strPhase = "2";
			ds2file = caDataDS2File;
			keeplistcols = caDataKeepListColumns;
		}

		writeScalaCode(writer, "var sasCtxt" + strPhase + " = SASContextBuilder.createSASContext(spark, \"" + escapeQuotes(ds2file) + "\", false)");
		writeScalaCode(writer, "var taskCtxt" + strPhase + " = sasCtxt" + strPhase + ".getTaskContext");
		writeScalaCode(writer, "taskCtxt" + strPhase + ".setJobType(" + jobType.getType() + ")");
		writeScalaCode(writer, "taskCtxt" + strPhase + ".setClientOSName(\"" + escapeQuotes(clientOSName) + "\")");
		writeScalaCode(writer, "taskCtxt" + strPhase + ".setClientOSArchitecture(\"" + escapeQuotes(clientOSAchitecture) + "\")");
		writeScalaCode(writer, "taskCtxt" + strPhase + ".setClientOSByteOrder(" + clientOSByteOrder + ")");

		if (sasSessionCEIInt > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setSasSessionCEI(" + sasSessionCEIInt + ")");
		}
		if (outputCEIInt > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setOutputCEI(" + outputCEIInt + ")");
		}
		
		if (traceLevel > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setTraceLevel(" + traceLevel + ")");
		}
		
		if (dbMaxTextInt > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setDbMaxText(" + dbMaxTextInt + ")");
		}

		// Any non-null list is sent: over 1024 characters it goes through a file, otherwise
		// inline, including an empty list.
		if ((keeplistcols != null)) {
			//If keeplistcols is too long, we have to use file to pass the list information.
			if (keeplistcols.length() > 1024) {
				String fileName = writeKeepListColumnsToHDFSFile(keeplistcols);
				
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setKeepListFileName(\"" + escapeQuotes(fileName) + "\")");
			} else {
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setKeepListColumns(\"" + escapeQuotes(keeplistcols) + "\")");
			}
		}

		if (userFormat != null && userFormat.length() > 0) {
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setUserFormatFileName(\"" + escapeQuotes(userFormat) + "\")");
		}

		if (setupOutput) {
			if (this.outputSchemaName != null && outputSchemaName.length() > 0) {
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setOutputSchemaName(\"" + escapeQuotes(this.outputSchemaName) + "\")");
			}
			if (this.outputTableName != null && outputTableName.length() > 0) {
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setOutputTable(\"" + escapeQuotes(this.outputTableName) + "\")");
			}

			if (outputTableOptions != null && outputTableOptions.length() > 0) {
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setOutputTableOptions(\"" + escapeQuotes(this.outputTableOptions) + "\")");
			}
			
			if (renamedColumns != null && renamedColumns.length() > 0) {
				// Renamed columns are escaped with escapeNewLine, which needs a non-null value;
				// the check above guarantees one.
				writeScalaCode(writer, "taskCtxt" + strPhase + ".setRenamedColumns(\"" + escapeNewLine(this.renamedColumns) + "\")");
			}
			writeScalaCode(writer, "taskCtxt" + strPhase + ".setOverwrite(true)");

			if (phase == 2) {
				//for the 2nd phase, we should use the information we've just determined from the output of first phase.
				writeScalaCode(writer, "taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo)");

			}
		}
		
	}


	/**
	 * Emits a call that lets sasCtxt1 build the SELECT. Without partitioning or a template it
	 * reads: var sql = sasCtxt1.generateSQLStatement("default", "t", null, null, null).
	 */
	private void caTableCreateDatasetFromSQLStatement(OutputStreamWriter writer, boolean includeBy) throws IOException {
		StringBuilder scalaCode = new StringBuilder();
		scalaCode.append("var sql = sasCtxt1.generateSQLStatement(\"");
		scalaCode.append(escapeQuotes(inputSchemaName));
		scalaCode.append("\", \"");
		scalaCode.append( escapeQuotes(inputTableName));
		scalaCode.append("\", ");

		// includeBy adds the thread partition-by and thread local order-by column lists as the
		// third and fourth arguments; otherwise both are null literals.
		if (includeBy) {
			scalaCode.append("\"");
			scalaCode.append(escapeQuotes(caThreadPartitionByColumns));
			scalaCode.append("\", \"");
			scalaCode.append(escapeQuotes(caThreadLocalOrderByColumns));
			scalaCode.append("\",");
		}
		else
			scalaCode.append("null, null,");
		
		if (templateInputMetadataFileName == null) {
			scalaCode.append(" null)");
		} else {
			scalaCode.append(" \"");
			scalaCode.append(escapeQuotes(templateInputMetadataFileName));
			scalaCode.append("\")");
		}
		writeScalaCode(writer, scalaCode.toString());

		// LLAP is checked first. With connector use, direct reader mode reads through spark.sql,
		// HDP 3/4 non-LLAP through hive.executeQuery and other clusters through hive.sql; with
		// neither LLAP nor connector use, spark.sql is used.
		if (isHiveLLAP) {
			writeScalaCode(writer, "var tableDataset = hive.executeQuery(sql)");
		} else if (useHiveWC) {
			if (isHWCDirectReader) {
				writeScalaCode(writer, "var tableDataset = spark.sql(sql)");
			} else { 
				if(isHDPVersion3NonLLAP) {
					writeScalaCode(writer, "var tableDataset = hive.executeQuery(sql)");
				} else {
					writeScalaCode(writer, "var tableDataset = hive.sql(sql)");
				}
			}
		} else {
			writeScalaCode(writer, "var tableDataset = spark.sql(sql)");
		}

	}
	
	/**
	 * Phase 2 maps the pairs in rddName into rows, wraps them as a dataset with sasCtxt2 and
	 * writes it to the output table. It then releases the input pairs and the intermediate result.
	 */
	private void caTableCreateFilePairToDatasetFunctionAndApply(OutputStreamWriter writer, String rddName) throws IOException {
		writeScalaCode(writer, "var func2 = sasCtxt2.createFilePairToDatasetFunction");
		writeScalaCode(writer, "var result = " + rddName + ".mapPartitions(func2)");
		writeScalaCode(writer, "var resultds = sasCtxt2.createDataset(result)");
		caTablePersistResultAndFinish(writer, 2);
		writeScalaCode(writer, rddName + ".unpersist");
		writeScalaCode(writer, "result.unpersist");
	}

	/**
	 * With includeBy, the data local order-by columns go to the pair function. Without sorting the
	 * pairs are coalesced to one partition; with sorting, sortByKey(true, 1) orders them ascending
	 * into one partition. Either way phase 2 sees a single partition.
	 */
	private void caTableCreateDatasetToPairFunctionAndApply(OutputStreamWriter writer, boolean includeBy, boolean sort) throws IOException {
		StringBuilder scalaCode = new StringBuilder();
		scalaCode.append("var func1 = sasCtxt1.createDatasetToPairFunction(tableDataset");

		if (includeBy) {
			scalaCode.append(", \"");
			scalaCode.append(escapeQuotes(caDataLocalOrderByColumns));
			scalaCode.append("\"");
		}
		scalaCode.append(")");

		writeScalaCode(writer, scalaCode.toString());
		scalaCode.setLength(0);
		scalaCode.append("var pairRDDFromEP = tableDataset.javaRDD.mapPartitionsToPair(func1)");
		if(sort == false) {
			scalaCode.append(".coalesce(1)");
		}
		
		writeScalaCode(writer, scalaCode.toString());

		if (sort) {
			writeScalaCode(writer, "var sortedByKeyRDD = pairRDDFromEP.sortByKey(true, 1)");
		}
	}

	/**
	 * Writes resultds to the output table through the given phase's contexts (phase 2 uses
	 * sasCtxt2 and taskCtxt2), then releases both the source and result datasets.
	 */
	private void caTablePersistResultAndFinish(OutputStreamWriter writer, int phase) throws IOException {
		sqlCommonGenerateScalaOutputToTable(writer, "sasCtxt" + phase, "taskCtxt" + phase, "resultds");
		writeScalaCode(writer, "tableDataset.unpersist");
		writeScalaCode(writer, "resultds.unpersist");
	}

	/**
	 * Copies the shared configuration so each phase gets its own DS2 file and keep list without
	 * altering jobConf. An empty DS2 file name keeps the copied value, while an empty keep list
	 * still overrides it. Renames are removed unless isApplyRenames is true, which callers pass
	 * only for the last phase's configuration.
	 */
	private String caFileSerializeJobConfuration(String confDS2File, String keepListCols, boolean isApplyRenames) throws IOException {
		JobConf caJobConf = new JobConf(jobConf); //clone the original job configuration.

		if ((confDS2File != null) && (confDS2File.length() > 0)) {
			caJobConf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), confDS2File);
		}

		if (keepListCols != null) {
			caJobConf.set(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm(), keepListCols);
		}
		//if it is phase2, we shouldn't do renaming operation anymore in the order by stage.
		if ((renamedColumns != null) && (! isApplyRenames))
			caJobConf.unset(CodeAcceleratorParms.HCAT_RENAMED_COLUMNS.getConfigParm());
		
		// Returns the path of the written copy. The dispatch stores phase 1's path in
		// jobConfFileName and keeps phase 2's path locally.
		String jobConfFileName = UtilityFunctions.serializeJobConf(caJobConf);
		return jobConfFileName;

	}

	//this only apply to the file input case.
	private void caFileGenerateScalaCodeForPhase1(OutputStreamWriter writer, 
			boolean includeDelete, 
			boolean pairHasThreadOrderBy, 
			boolean addRepartitionAndSortWithinPartitions, 
			boolean addFunc1, 
			String mapValName, 
			boolean func1OrderBy, 
			boolean addSortedByKey) throws IOException {
		
		// includeDelete clears the output folder for single-phase jobs, and pairHasThreadOrderBy
		// passes the thread order-by columns to the pair read.
		// addRepartitionAndSortWithinPartitions declares sortedPartition, addFunc1 runs the thread
		// function over mapValName, and func1OrderBy passes data order-by columns instead of
		// coalescing. addSortedByKey sorts the pairs into one partition.
		if (!isSessionBased) {
			// Always generate import statements. The imports will add general and SPD
			// Engine related imports.
			StringBuffer sourceCode = SparkUtils.generateScalaImportStatements();
			writeScalaCode(writer, sourceCode.toString());
		}		
		writeScalaCode(writer, "var spark = SparkSessionManager.getSparkSession");		
		// This context is built from the serialized configuration path rather than a DS2 file, so
		// the dispatch must set jobConfFileName before this call.
		writeScalaCode(writer, "var sasCtxt1 = SASContextBuilder.createSASContext(spark, \"" + escapeQuotes(this.jobConfFileName) + "\")");
		writeScalaCode(writer, "var taskCtxt1 = sasCtxt1.getTaskContext");
		writeScalaCode(writer, "var absDriver = new AbstractDriver(null)");
		if (includeDelete)
			writeScalaCode(writer, "absDriver.deleteOutputFolder(taskCtxt1)");

		if (pairHasThreadOrderBy) {
			writeScalaCode(writer, "var pairedRDD = absDriver.createJavaPairRDDFromFile(sasCtxt1,\""+ escapeQuotes(this.caThreadLocalOrderByColumns)+ "\")");
		} else {
			writeScalaCode(writer, "var pairedRDD = absDriver.createJavaPairRDDFromFile(sasCtxt1)");
		}

		if (addRepartitionAndSortWithinPartitions) {
			writeScalaCode(writer, "var sortedPartition = absDriver.repartitionAndSortWithinPartitions(pairedRDD)");

		}

		if (addFunc1) {
			StringBuilder scalaCode = new StringBuilder();
			scalaCode.append("var func1 = sasCtxt1.createFilePairToPairFunction");//the thread function.
			if (func1OrderBy) {
				scalaCode.append("(\"");
				scalaCode.append(escapeQuotes(caDataLocalOrderByColumns));
				scalaCode.append("\")");
			}
			writeScalaCode(writer, scalaCode.toString());
			scalaCode.setLength(0);
			scalaCode.append("var pairRDDFromEP = ");
			// mapValName must name a variable declared earlier in the script. "pairedRDD" always
			// exists, but "sortedPartition" exists only when addRepartitionAndSortWithinPartitions
			// is true, and the dispatch cases pass these together.
			scalaCode.append(mapValName);
			scalaCode.append(".mapPartitionsToPair(func1)");
			if (func1OrderBy == false)
				scalaCode.append(".coalesce(1)");// don't need to do order by in the following steps.
			
			writeScalaCode(writer, scalaCode.toString());
		}

		if (addSortedByKey) {
			writeScalaCode(writer, "var sortedByKeyRDD = pairRDDFromEP.sortByKey(true, 1)");
		}

	}
	
	/**
	 * Relies on spark, absDriver and taskCtxt1 from phase 1 in the same script. Phase 2 takes its
	 * input metadata from phase 1's output metadata and clears its own output folder before
	 * writing.
	 */
	private void caFileGenerateScalaCodeForPhase2(OutputStreamWriter writer, String jobConfFileName2, String rddName) throws IOException {
		writeScalaCode(writer, "var sasCtxt2 = SASContextBuilder.createSASContext(spark, \"" + escapeQuotes(jobConfFileName2) + "\")");
		
		//getOutputMetaDataInfo
		writeScalaCode(writer, "var taskCtxt2 = sasCtxt2.getTaskContext");
		writeScalaCode(writer, "taskCtxt2.setInputMetadataInfo(taskCtxt1.getOutputMetadataInfo)");
		writeScalaCode(writer, "taskCtxt2.setOutputRecordFormat(\"" + escapeQuotes(jobConfigHelper.getOutputRecordFormat()) + "\")");
		
		writeScalaCode(writer, "absDriver.deleteOutputFolder(taskCtxt2)");
		caFileCreateFilePairToFileFunctionAndFinish(writer, rddName, 2);
	}
	
	/**
	 * Writes every partition of rddName to files, then writes the output metadata after the
	 * foreachPartition action returns, and releases the RDD. phase selects sasCtxtN, taskCtxtN and
	 * funcN.
	 */
	private void caFileCreateFilePairToFileFunctionAndFinish(OutputStreamWriter writer, String rddName, int phase) throws IOException {
		writeScalaCode(writer, "var func" + phase + " = sasCtxt" + phase + ".createFilePairToFileFunction");
		writeScalaCode(writer, rddName + ".foreachPartition(func" + phase + ")");
		writeScalaCode(writer, "absDriver.writeOutputMetaData(taskCtxt" + phase + ")");
		writeScalaCode(writer, rddName + ".unpersist");
	}
	
	// Gets the Spark session, and the Hive Warehouse session when LLAP or HWC is used.
	private void commonGetSparkHiveSessionObject(OutputStreamWriter writer) throws IOException {
		// The hive variable is declared only with LLAP or connector use and at least one table or
		// dataset flag set, so the flags must be resolved before this runs.
		writeScalaCode(writer, "var spark = SparkSessionManager.getSparkSession");
		//Only get HiveWarehouseSession for LLAP/HWC.
		if ((isHiveLLAP || useHiveWC) && (isTableIn || isTableOut || isDatasetIn || isDatasetOut)) {
			writeScalaCode(writer, "var hive = SparkSessionManager.getHiveWarehouseSession");
		}	
	}
	
	// Escapes double quotes, backslashes and line breaks with '\' inside a Scala string.
	private String escapeQuotes(String s) {
		// Each quote or backslash gets a preceding backslash, and line feed and carriage return
		// become the two-character escapes \n and \r. curChar steps past each inserted character,
		// so nothing is escaped twice. For example, a"b followed by a line feed becomes a\"b\n
		// with a literal backslash and n. Null is returned as null.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s);
		int curChar = 0;
		while (curChar < sb.length()) {
			if (sb.charAt(curChar) == '"') {
				sb.insert(curChar, '\\');
				++curChar;
			} else if (sb.charAt(curChar) == '\\') {
				sb.insert(curChar, '\\');
				++curChar;
			} else if (sb.charAt(curChar) == '\n') {
				sb.insert(curChar, '\\');
				++curChar;
				sb.setCharAt(curChar, 'n');
			} else if (sb.charAt(curChar) == '\r') {
				sb.insert(curChar, '\\');
				++curChar;
				sb.setCharAt(curChar, 'r');
			}
			++curChar;
		}
		return sb.toString();
	}

	// Returns the name if it can be used as a variable name in the generated Scala code.
	private String scalaIdentifier(String name) throws IOException {
		// Uses Java identifier rules as the test: "df_sales" passes, while "df_my-table" and
		// "df_db.scores" fail on '-' and '.', and ignorable control characters are rejected too.
		// The name is returned unchanged so callers can use the call inline when building code.
		boolean valid = name != null && name.length() > 0 && Character.isJavaIdentifierStart(name.charAt(0));
		for (int i = 1; valid && i < name.length(); i++) {
			char c = name.charAt(i);
			valid = Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c);
		}
		if (!valid) {
			throw new IOException("Name [" + name + "] is not a valid Scala identifier.");
		}
		return name;
	}
	
	/**
	 * Scans for column names enclosed by double quotes or backquotes, in either combination, and
	 * emits one addKeepListColumn call per name with its delimiters kept; "a",`b` yields calls for
	 * "a" and `b`. beginPos jumps to the closing delimiter so scanning resumes after it.
	 */
	private void setStrippedKeepListColumns(OutputStreamWriter writer, String taskCtxt, String keepColumns) throws IOException {
		int end = 0;
		int begin = 0;
		for (int beginPos = 0; beginPos < keepColumns.length(); beginPos++) {
			if (keepColumns.charAt(beginPos) == '"' || keepColumns.charAt(beginPos) == '`') {
				begin = beginPos;
				for (int endPos = begin+1; endPos < keepColumns.length(); endPos++) {
					if (keepColumns.charAt(endPos) == '"' || keepColumns.charAt(endPos) == '`') {
						end = endPos + 1;
						beginPos = endPos;
						break;
					}
				}
				String strippedColumn = keepColumns.substring(begin, end);
				writeScalaCode(writer, taskCtxt + ".addKeepListColumn(\"" + escapeQuotes(strippedColumn) + "\")");
			}
		}
	}

	/**
	 * Escapes the same four characters as escapeQuotes and gives the same result for any non-null
	 * value; a null value makes the StringBuilder constructor throw.
	 */
	private String escapeNewLine(String value) {
		// use double-quotes as the bounding character.
		StringBuilder buffer = new StringBuilder(value);
		int curChar = 0;
		while (curChar < buffer.length()) {
			if (buffer.charAt(curChar) == '\n') {
				buffer.insert(curChar, '\\');
				++curChar;
				buffer.setCharAt(curChar, 'n');  
			} else if (buffer.charAt(curChar) == '\r') {
				buffer.insert(curChar, '\\');
				++curChar;
				buffer.setCharAt(curChar, 'r');
			} else if (buffer.charAt(curChar) == '\\'){
				//escape the original escape character to use it. otherwise, Scala will eliminate it.
				buffer.insert(curChar, '\\');
				++curChar;
			} else if (buffer.charAt(curChar) == '"') {
				buffer.insert(curChar, '\\');
				++curChar;
			}
			++curChar;
		}
		return buffer.toString();
	}
	
	private void sqlCommonGenerateScalaOutputToTable(OutputStreamWriter writer, String sasCtxt, 
			String taskCtxt, String resultDSName) throws IOException {
		// With LLAP or connector use, rows are appended through the Hive Warehouse Connector into
		// the schema and table read from the task context at run time. The format lookup's return
		// value is discarded, so only an exception from it affects generation.
		if(isHiveLLAP || useHiveWC) {
			MetadataHelper.getHWCTableOutputFileFormat(outputTableOptions);
			writeScalaCode(writer, sasCtxt + ".createOutputTable");
			writeScalaCode(writer, resultDSName  + ".write.format(HiveWarehouseSession.HIVE_WAREHOUSE_CONNECTOR)" + ".mode(SaveMode.Append)" + ".option(\"database\", " + taskCtxt
							+ ".getOutputSchemaName).option(\"table\", " + taskCtxt + ".getOutputSchemaName + \".\" + " +taskCtxt + ".getOutputTable).save");
		} else {
			List<String> partitionedColumnsList = null;
			
			if (outputTableOptions != null && outputTableOptions.length() > 0) {
				partitionedColumnsList = MetadataHelper.getPartitionedColumnsFromOutputTableOptions(outputTableOptions);
			}
			//if it hasn't partition, we should keep at least the same method. 
			if (partitionedColumnsList == null) {
				// Without partition columns, the context creates the table and rows are appended
				// with insertInto, which in Spark matches columns by position.
				writeScalaCode(writer, sasCtxt + ".createOutputTable");
				writeScalaCode(writer, resultDSName  + ".write.insertInto(\"`\" + " + taskCtxt  + ".getOutputSchemaName + \"`.`\" + " + taskCtxt + ".getOutputTable + \"`\")");
			} else {
				String format = MetadataHelper.getPartitionedTableOutputFileFormat(outputTableOptions);
				String partitionByColumns = MetadataHelper.getPartitionColumnsAsStringSeparatedByComma(partitionedColumnsList);
				// Partitioned output overwrites through saveAsTable, with partitionBy given the
				// comma-separated column list from MetadataHelper and an optional format. The
				// Scala variable named writer is unrelated to the Java writer.
				writeScalaCode(writer, "var writer = " + resultDSName + ".write.mode(SaveMode.Overwrite)");
				if (format != null) {
					writeScalaCode(writer, "writer.format(\"" + escapeQuotes(format) + "\")");
				}
				writeScalaCode(writer, "writer.partitionBy(" + partitionByColumns + ")");
				writeScalaCode(writer, "writer.saveAsTable(\"`\" + " + taskCtxt + ".getOutputSchemaName + \"`.`\" + " + taskCtxt + ".getOutputTable + \"`\")");
			}
		}	
	}

	/**
	 * make sure the format type configured by user is supported by Spark.
	 * @throws IOException 
	 */	
	 private void validateGridOutputFileFormat() throws IOException {
		// Returns early for empty options. Otherwise it calls the same lookups as
		// sqlCommonGenerateScalaOutputToTable; their results are discarded, so only an exception
		// they raise reaches the caller.
		if (outputTableOptions == null || outputTableOptions.length() == 0) return;
		
		if (isHiveLLAP || useHiveWC) {
			MetadataHelper.getHWCTableOutputFileFormat(outputTableOptions);
		} else {
			List<String> partitionedColumnsList = MetadataHelper.getPartitionedColumnsFromOutputTableOptions(outputTableOptions);
			if (partitionedColumnsList != null) {
				MetadataHelper.getPartitionedTableOutputFileFormat(outputTableOptions);
			}
		}
	}
}
