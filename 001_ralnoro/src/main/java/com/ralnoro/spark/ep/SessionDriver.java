/*
 * Runs a long-lived driver process that connects back to a client session over a socket, completes
 * one or two handshakes and then serves requests in a loop until the client asks it to stop or the
 * connection ends. main turns the arguments into socket settings, and kickOff reads the trace
 * level and runs initializeSession and then commandMode. commandMode hands each request to
 * processExecutionRequest, which sends Scala snippets to a shared interpreter, Scala programs to a
 * compile-and-run path, and SQL to Spark SQL or the Hive Warehouse Connector. SQL results and
 * dataset metadata are described to the client in a row metadata message before a per-partition
 * function streams the rows. The Scala interpreter and its output buffer are static, so every
 * instance and resetSession share them, and the buffer is cleared after each request.
 */
package com.ralnoro.spark.ep;

import com.esotericsoftware.kryo.KryoException;
import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.DriverBroadcastInfo;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.ExecutionResponse;
import com.ralnoro.spark.ep.protocol.Handshake;
import com.ralnoro.spark.ep.protocol.MediationHandshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.RowMetadata;
import com.ralnoro.spark.ep.protocol.RowMetadataRequest;
import com.ralnoro.spark.ep.protocol.SQLExecutionRequest;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;
import com.ralnoro.spark.ep.protocol.ServerTerminationRequest;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;

import scala.tools.nsc.interpreter.IMain;
import scala.tools.nsc.interpreter.Results;

/**
 * This class is the main entry point of the SAS Embedded Process Session
 * ("SessionDriver").
 * 
 * <p>
 * A single instance of this class participates in the communication with the
 * SAS Session and the Scala code and/or SQL statement execution.
 */
public class SessionDriver {
    
    private static final Logger logger = Logger.getLogger(SessionDriver.class);
    /**
     * Created once in the static block and shared by every instance; Scala definitions made by one
     * request stay visible to later requests until resetSession clears them.
     */
    private static final IMain interpreter;
    /**
     * Collects both the interpreter's own messages and whatever interpreted code prints, so the
     * text can be returned in the response or logged after a compile.
     */
    private static final ByteArrayOutputStream interpreterOutput;
    /**
     * Stays null unless initializeSession finds a positive timeout, which is why every use checks
     * for null first.
     */
    private SessionTimer sessionTimer;
    /**
     * Filled from the arguments by validateArguments and given its socket in initializeSession;
     * kickOff's finally block reads it back to close the connection.
     */
    private SocketConnectionInfo socketInfo;
    /**
     * Upper-cased statement heads that send SQL to the query branch of each execute method; a
     * statement such as "with t as (...) select ..." has head WITH and so counts as a query.
     */
    private final HashSet<String> _SQL_QUERY_STATEMENTS = new HashSet<String>();
    /**
     * Heads that send SQL to the catalog branch, whose result is coalesced to a single partition
     * in all three execute methods.
     */
    private final HashSet<String> _SQL_CATALOG_STATEMENTS;
    /**
     * Set in kickOff from the Spark configuration; when true, executeSQLStatement uses plain Spark
     * SQL instead of the connector path even if the connector is enabled, unless the LLAP path
     * applies first.
     */
    private boolean isHWCDirectReader;
    
    
    // This determines the verbosity of the driver code. 
    // 4 is the default; 10 and above enables debug output.
    private short traceLevel;
    
    static {       
        // Runs once when the class loads, before main creates an instance, so the interpreter
        // already exists when the first request arrives.
        logger.info("SAS Embedded Process implementation version: " 
                + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
        
        interpreterOutput = new ByteArrayOutputStream();
        // The PrintWriter holds text until it is flushed, which is why every reader calls
        // interpreter.out().flush() before reading the buffer.
        PrintWriter interpreterWriter = new PrintWriter(interpreterOutput);
        interpreter = MainDriver.createScalaInterpreter(interpreterWriter);
        // Packages are imported right after creation so the first request already sees them;
        // resetSession repeats this step after a reset.
        MainDriver.importPackagesIntoInterpreter(interpreter, interpreterOutput);
        
        logger.info("Scala compiler and interpreter have been initialized.");
    }

    
    /**
     * Fills the two head sets used to route SQL; any head that is in neither set falls to the
     * update or command branch.
     */
    public SessionDriver() {
        // SELECT processing.
        _SQL_QUERY_STATEMENTS.add("SELECT");
        _SQL_QUERY_STATEMENTS.add("WITH");
        
        // Catalog processing.
        _SQL_CATALOG_STATEMENTS = new HashSet<String>();
        _SQL_CATALOG_STATEMENTS.add("SHOW");
        _SQL_CATALOG_STATEMENTS.add("DESCRIBE");
        _SQL_CATALOG_STATEMENTS.add("EXPLAIN");
    }
    
    
    /**
     * Clears the shared buffer and the interpreter state, which drops every definition made by
     * earlier snippets, then imports the packages again so later code sees the same imports as a
     * fresh interpreter.
     */
    public static void resetSession() {
        if(interpreter != null) {
            logger.info("Resetting Scala interpreter.");
            interpreterOutput.reset();
            interpreter.reset();
            MainDriver.importPackagesIntoInterpreter(interpreter, interpreterOutput);
        }
    }
    
    
    /**
     * Wraps the source in generated driver code under a class name derived from that source,
     * compiles it in the shared interpreter, then loads the class through the thread's context
     * class loader. Returns null if compilation fails or any step throws, and
     * processCompiledIntoClassScalaCode reports that as status 3.
     */
    @SuppressWarnings("unchecked")
    private Class<? extends AbstractDriver> compile(byte[] sourceCode) {
        Class<? extends AbstractDriver> compiledClass = null;
        
        try {   
            String className = SparkUtils.generateClassNameFromCode(sourceCode);
            String driverCode = SparkUtils.generateDriverApplicationCode(sourceCode, className);
            
            long start = System.currentTimeMillis();
            // compileString returns false on compile errors instead of throwing; in that case no
            // class is loaded and null is returned.
            boolean isCompiled = interpreter.compileString(driverCode);
            long compileTime = System.currentTimeMillis() - start;
            if(isCompiled) {
                logger.info("Scala program compiled successfully in " + compileTime  
                        + " ms.");
                // The cast is unchecked, so the loaded class is not verified as an AbstractDriver
                // here.
                compiledClass = (Class<? extends AbstractDriver>)Thread
                        .currentThread()
                        .getContextClassLoader()
                        .loadClass(className);      
            }
        }
        catch(Exception e) {
            compiledClass = null;       
            logger.error("Failed to compile Scala code.", e);
        }
        
        // The flush is needed because the writer buffers text; the compiler messages are logged
        // after both successful and failed compiles, so warnings show up too.
        interpreter.out().flush();
        String compilerMessage = interpreterOutput.toString();
        if(compilerMessage != null && compilerMessage.length() > 0) {
            logger.error("Scala compiler messages: [\n" + compilerMessage + "\n]");
        }
                
        return compiledClass;
    }
    
    
    private void captureResponseException(
            Throwable e, 
            ExecutionResponse response) {
                        
        // Record the exception message first, then replace it with the full stack trace.
        response.setMessage(e.getMessage());
        
        // printStackTrace writes the exception's toString, which holds its message, followed by
        // the frames and any cause chain, so the trace that replaces the message still carries it.
        StringWriter swriter = new StringWriter();
        PrintWriter pwriter = new PrintWriter(swriter);
        e.printStackTrace(pwriter);
        response.setMessage(swriter.toString());
    }
    
    
    /**
     * Creates an instance of the compiled class through a public constructor that takes one
     * String[], then calls drive. Any exception from the lookup, the construction or drive makes
     * the result false and puts the stack trace in the response. terminateTasks runs in finally
     * whether the program succeeded or not; a failure there only writes into the response and
     * leaves the returned flag as it was.
     */
    private boolean executeApplicationDriverProgram( 
            Class<? extends AbstractDriver> genDriverClass,
            String[] args,
            ExecutionResponse response) {
        
        boolean isSuccess = true;
        
        try {
            // getConstructor finds public constructors only; a class without a public (String[])
            // constructor throws NoSuchMethodException, which is reported as a failed run.
            Constructor<? extends AbstractDriver> constructor 
                = genDriverClass.getConstructor(new Class[] { String[].class });
            AbstractDriver applicationDriver 
                = constructor.newInstance(new Object[] { args });
            applicationDriver.drive();
        }
        catch(Exception e) {
            isSuccess = false;  
            captureResponseException(e, response);
            logger.error("Failed to execute user's code.", e);
        }
        finally { 
            try {
                TaskController.terminateTasks();
            }
            catch(Exception e) {
                captureResponseException(e, response);
            }
        }
        
        return isSuccess;
    }


    /**
     * Interprets source text in the shared interpreter and keeps its definitions for later
     * requests. On success the status is 1 and the message carries anything printed; otherwise the
     * status is 3 and the message carries the compiler output. For example, an unfinished snippet
     * such as "val x =" does not return Success and so ends with status 3.
     * TaskController.terminateTasks runs afterwards in both cases.
     */
    private void processInterpretedScalaCode(
            String sourceCode,
            ExecutionResponse response) {
        
        logger.info("Running Scala code:\n\n" + sourceCode + "\n\n");
        
        // What the code prints goes to the same buffer as the interpreter's own output, so that
        // both come back to the client with the response.
        Results.Result result = scala.Console.withOut(interpreterOutput, () -> interpreter.interpret(sourceCode));
        
        interpreter.out().flush();
        // Results.Success$.MODULE$ is the single Success object, so a reference comparison is
        // enough; the Error and Incomplete results both fall to the else branch.
        if(result == Results.Success$.MODULE$) {
            String printedOutput = interpreterOutput.toString();
            // An empty buffer leaves the message without a trailing newline.
            response.setMessage("Scala interpret request is finished."
                    + (printedOutput.isEmpty() ? "" : "\n" + printedOutput));
            response.setStatus(1);
        }
        else {
            // The Scala compiler may produce useful error messages that should be logged.
            String compilerMessage = interpreterOutput.toString();
            if(compilerMessage != null && compilerMessage.length() > 0) {
                logger.info("Scala compiler messages: [\n" + compilerMessage + "\n]");
            }
            
            response.setMessage("Failed to interpret Scala code. Result: " 
                    + result.toString() + ".\n" + compilerMessage);
            response.setStatus(3);
        }
        
        // Runs after the status is set, so an exception here replaces the message with its trace
        // but leaves status 1 or 3 as set above.
        try {
            TaskController.terminateTasks();
        }
        catch(Exception e) {
            captureResponseException(e, response);
        }
    }
    
    
    private void processInterpretedScalaCode(
            ExecutionRequest request,
            ExecutionResponse response) {
        
        // The source bytes are decoded as UTF-8 before interpretation, whereas the class path
        // passes the raw bytes on to compile.
        String sourceCode = new String(request.getSourceCode(), StandardCharsets.UTF_8);
        processInterpretedScalaCode(sourceCode, response);
    }
    
    
    /**
     * Status is 1 when both compile and run succeed, 2 when the program fails while running, and 3
     * when it does not compile. On a failed run the message already holds the stack trace written
     * by executeApplicationDriverProgram.
     */
    private void processCompiledIntoClassScalaCode(
            ExecutionRequest request,
            ExecutionResponse response) {
        
        byte[] sourceCode = request.getSourceCode();
        Class<? extends AbstractDriver> applicationDriverClass 
            = compile(sourceCode);  
        if(applicationDriverClass != null) {
            boolean isSuccess = executeApplicationDriverProgram(applicationDriverClass, 
                    request.getArgs(), response);
            if(isSuccess) {
                response.setMessage("Application driver execution finished SUCCESSFULLY.");
            }
            response.setStatus(isSuccess ? 1 : 2);
        }
        else {
            response.setMessage("Failed to compile Scala code.");
            response.setStatus(3);
        }
    }


    /**
     * Tells the client the schema and how many partitions to expect before any rows are sent, with
     * status 4 and the request id copied in. All three SQL paths and the dataset metadata request
     * call it.
     */
    private void sendRowMetadataInfo(
            KryoContext kryoContext,
            long requestId,
            Dataset<Row> dataset, 
            int partitions) 
            throws IOException {
        
        StructType schema = dataset.schema();
        RowMetadata rowMetadata = new RowMetadata();
        rowMetadata.setPartitions(partitions);
        rowMetadata.setSchema(schema);
        rowMetadata.setStatus(4);
        rowMetadata.setRequestId(requestId);
        kryoContext.writeInnerProtocolObject(rowMetadata);
    }
    
    
    private String getSQLStatementHead(String sqlString) {
        // Any whitespace separates the head: "  select\ta from t" gives "SELECT". Whitespace-only
        // SQL gives "", which matches neither set.
        return sqlString.trim().split("\\s+", 2)[0].toUpperCase();
    }


    /**
     * Only statements with a space after their first word are examined. For "USE sales", pos is 3,
     * the head "USE" matches and the database becomes "sales" once the rest is trimmed; for
     * "SELECT 1" the head does not match and nothing changes.
     */
    private void setDatabaseNameInHWCSession(String sqlString, HiveWarehouseSessionImpl hiveSession) {
        sqlString = sqlString.trim();
        int pos = sqlString.indexOf(" ");
        if (pos > -1) {
            String stmtHead = sqlString.substring(0, pos);
            if (stmtHead.toUpperCase().startsWith("USE")) {
                String database = sqlString.substring(pos).trim();
                hiveSession.setDatabase(database);
                logger.info("Hive Warehouse Connector session database set to [" + database + "]");
            }
        }
    }


    /**
     * Asks the interpreter to evaluate the requested dataset name as Scala inside
     * SessionDatasetHolder.hold, then takes the held dataset out with release and sends its schema
     * as one partition. For a name df the snippet is "SessionDatasetHolder.hold(df);", so the name
     * can refer to a value defined by an earlier interpreted request. A failed interpretation
     * keeps the interpreter's message but sets status 2, and a missing dataset raises an
     * IOException that is reported the same way.
     */
    private void executeGetDatasetMetadata(
            KryoContext kryoContext, 
            RowMetadataRequest request,
            ExecutionResponse response) {
        
        try {
            String sourceCode = "SessionDatasetHolder.hold(" + request.getDatasetName() + ");";
            processInterpretedScalaCode(sourceCode, response);
            // Status 1 here means the snippet ran; it stays 1 once the metadata is sent, so the
            // client receives the row metadata followed by a successful response.
            if(response.getStatus() == 1) {
                Dataset<Row> dataset = SessionDatasetHolder.release();
                if(dataset == null) {
                    throw new IOException("No dataset found in dataset holder.");
                }
                sendRowMetadataInfo(kryoContext, request.getRequestId(), dataset, 1);
            }
            else {
                response.setStatus(2);
            }
        }
        catch(IOException e) {
            response.setMessage("Failed to retrieve metadata from dataset [" + request.getDatasetName() + "] due to: " + e.getMessage());
            response.setStatus(2);
            logger.error("Exception occurred", e);
        }
    }


    /**
     * Builds the per-partition function that sends rows to the partition manager named in the
     * request, passing its host, port, internal address and session key to the executors inside a
     * DriverBroadcastInfo.
     */
    private ForeachPartitionFunction<Row> createDatasetToWireFunction(SQLExecutionRequest request) {
        SASContext sasContext = SASContextBuilder.createSASContext(SparkSessionManager.getSparkSession());
        
        DriverBroadcastInfo driverInfo = new DriverBroadcastInfo();
        driverInfo.setHostName(request.getPartitionManagerHost());
        driverInfo.setHostIpAddress(request.getPartitionManagerHost());
        driverInfo.setPortNumber(request.getPartitionManagerPort());    
        driverInfo.setInternalHostName(request.getInternalHostName());
        driverInfo.setInternalHostIP(request.getInternalHostName());
        driverInfo.setInternalPortNumber(request.getInternalPortNumber());
        driverInfo.setSessionKey(request.getSessionKey());
        
        return sasContext.createDatasetToWireFunction(driverInfo);   
    }


    /**
     * Merges the result into a single partition, so exactly one partition is sent, which matches
     * the count of 1 that the callers report. The coalesced dataset is persisted and the original
     * is unpersisted, so only the version that will be sent stays cached.
     */
    private Dataset<Row> coalesceOriginalDataset(Dataset<Row> original) {
        Dataset<Row> coalescedlDataset = original.coalesce(1);
        coalescedlDataset.persist(StorageLevel.MEMORY_AND_DISK());
        original.unpersist();
        return coalescedlDataset;
    }


    /**
     * Works out how many partitions the client should expect for a Spark SQL query. When the root
     * of either logical plan is a Sort node, it returns 1 without persisting anything. Otherwise
     * it persists the dataset and returns the length of its RDD partition array, for example 8 for
     * a result that Spark split into eight partitions.
     */
    private int resolvePartitionsBasedOnLogicalPlan(String sqlString, Dataset<Row> dataset) {
        LogicalPlan logicalPlan = dataset.logicalPlan();
        LogicalPlan queryLogicalPlan = dataset.queryExecution().logical();

        // Only the root node name of each plan is compared, and the comparison ignores case.
        boolean isSorted = (logicalPlan.nodeName().equalsIgnoreCase("Sort") || queryLogicalPlan.nodeName().equalsIgnoreCase("Sort"));

        logger.info("Query sort detected: " + isSorted);
        if(traceLevel >= 10) {
            SparkUtils.explain(sqlString, dataset);
        }

        if(!isSorted) {
            // Persisting keeps the rows cached for the foreachPartition pass that follows;
            // executeSQLStatement unpersists the dataset once the rows have been sent.
            dataset.persist(StorageLevel.MEMORY_AND_DISK());
            return (dataset.rdd().partitions().length);
        }
        else {
            return 1;
        }
    }


    /**
     * Runs the statement through the Hive Warehouse Connector's LLAP execution. Queries use
     * executeQuery and catalog statements use execute, both coalesced to one partition; anything
     * else goes to executeUpdate and is reported as an empty frame with 0 partitions. The row
     * metadata is sent before the dataset is returned, so the client knows what to expect before
     * rows arrive.
     */
    private Dataset<Row> executeHiveLLAPQuery(KryoContext kryoContext, SQLExecutionRequest request) throws IOException {
        SparkSession spark = SparkSessionManager.getSparkSession();

        String sqlString = request.getSql();
        String stmtHead = getSQLStatementHead(sqlString);
        Dataset<Row> dataset;
        int partitions;

        HiveWarehouseSessionImpl hwcSession = SparkSessionManager.getHiveWarehouseSession();

        // Explicity set the database for the hive warehouse connector.
        setDatabaseNameInHWCSession(sqlString, hwcSession);

        if(_SQL_QUERY_STATEMENTS.contains(stmtHead)) {
            dataset = hwcSession.executeQuery(sqlString);
            dataset = coalesceOriginalDataset(dataset);
            partitions = 1;
        }
        else if(_SQL_CATALOG_STATEMENTS.contains(stmtHead)) {
            dataset = hwcSession.execute(sqlString);
            dataset = coalesceOriginalDataset(dataset);
            partitions = 1;
        }
        else {
            // Handle DML statements.
            hwcSession.executeUpdate(sqlString);
            // A count of 0 means the client expects no partitions, and the empty frame still gives
            // the caller a dataset to run its per-partition function over.
            dataset = spark.emptyDataFrame();
            partitions = 0;
        }

        sendRowMetadataInfo(kryoContext, request.getRequestId(), dataset, partitions);

        return dataset;
    }


    /**
     * Routes statements the same way as executeHiveLLAPQuery, except that queries go through the
     * connector session's sql method; the database from a USE statement is applied first, and the
     * metadata is sent before returning.
     */
    private Dataset<Row> executeHiveWarehouseConnectorQuery(KryoContext kryoContext, SQLExecutionRequest request) throws IOException {
        SparkSession spark = SparkSessionManager.getSparkSession();

        String sqlString = request.getSql();
        String stmtHead = getSQLStatementHead(sqlString);
        Dataset<Row> dataset;
        int partitions;

        HiveWarehouseSessionImpl hwcSession = SparkSessionManager.getHiveWarehouseSession();

        // Explicity set the database for the hive warehouse connector.
        setDatabaseNameInHWCSession(sqlString, hwcSession);

        if(_SQL_QUERY_STATEMENTS.contains(stmtHead)) {
            dataset = hwcSession.sql(sqlString);
            dataset = coalesceOriginalDataset(dataset);
            partitions = 1;
        }
        else if(_SQL_CATALOG_STATEMENTS.contains(stmtHead)) {
            dataset = hwcSession.execute(sqlString);
            dataset = coalesceOriginalDataset(dataset);
            partitions = 1;
        }
        else {
            // Handle DML statements.
            hwcSession.executeUpdate(sqlString);
            dataset = spark.emptyDataFrame();
            partitions = 0;
        }

        sendRowMetadataInfo(kryoContext, request.getRequestId(), dataset, partitions);

        return dataset;
    }


    /**
     * Runs every statement with spark.sql and then chooses the partition count: queries go through
     * the sort check, catalog statements are coalesced to 1, and other statements report the
     * partition count of their result.
     */
    private Dataset<Row> executeSparkSQLQuery(KryoContext kryoContext, SQLExecutionRequest request) throws IOException {
        SparkSession spark = SparkSessionManager.getSparkSession();

        String sqlString = request.getSql();
        String stmtHead = getSQLStatementHead(sqlString);
        int partitions;

        // For statements that are not queries, spark.sql already executes the command here, so the
        // last branch only reports the partitions of its result: none when it has no rows, since
        // the client waits for one connection per reported partition.
        Dataset<Row> dataset = spark.sql(sqlString);
        if(_SQL_QUERY_STATEMENTS.contains(stmtHead)) {
            partitions = resolvePartitionsBasedOnLogicalPlan(sqlString, dataset);
        }
        else if(_SQL_CATALOG_STATEMENTS.contains(stmtHead)) {
            dataset = coalesceOriginalDataset(dataset);
            partitions = 1;
        }
        else {
            partitions = dataset.rdd().partitions().length;
        }

        // A count of 0 leaves the setting untouched. Otherwise, for example with 8 partitions,
        // spark.sql.shuffle.partitions becomes 8 for shuffles planned while this dataset is sent,
        // and executeSQLStatement restores it afterwards.
        if(partitions > 0) {
            spark.conf().set("spark.sql.shuffle.partitions", partitions);
        }

        sendRowMetadataInfo(kryoContext, request.getRequestId(), dataset, partitions);

        return dataset;
    }


    /**
     * Rejects null or empty SQL with status 3 without touching Spark. Otherwise it takes one path:
     * LLAP when the session manager reports it, then the Hive Warehouse Connector when it is
     * enabled and direct reader mode is off, else Spark SQL. Each path sends row metadata first;
     * then the wire function pushes every partition, the cache is released and status 1 is set.
     * Any exception gives status 2 with its message.
     */
    private void executeSQLStatement(
            KryoContext kryoContext, 
            SQLExecutionRequest request,
            ExecutionResponse response) {

        String sqlString = request.getSql();
        if(sqlString == null || sqlString.isEmpty()) {
            response.setMessage("SQL statement was not provided.");
            response.setStatus(3);
            return;
        }

        logger.info("Processing request: " + sqlString);
        try {           
            Dataset<Row> dataset;
            if (SparkSessionManager.isHiveLLAP()) {
                dataset = executeHiveLLAPQuery(kryoContext, request);
            }
            else if(UtilityFunctions.useHiveWarehouseConnector() && !isHWCDirectReader) {
                dataset = executeHiveWarehouseConnectorQuery(kryoContext, request);
            }
            else {
                dataset = executeSparkSQLQuery(kryoContext, request);
            }
            ForeachPartitionFunction<Row> function = createDatasetToWireFunction(request);
            // foreachPartition is the action that runs the query on the executors, and it returns
            // only after every partition has been passed to the wire function.
            dataset.foreachPartition(function);
            dataset.unpersist();
            response.setMessage("SQL statement execution request is finished.");
            response.setStatus(1);
        }
        catch(Exception e) {
            response.setMessage("Failed to execute SQL statement. " + e.getMessage());
            response.setStatus(2);
            logger.error("Exception occurred", e);
        }
        finally {
            // Runs on success and on failure, so a partition count chosen for one statement does
            // not carry over into the next; 200 is Spark's default for this setting.
            SparkSessionManager.getSparkSession().conf().set("spark.sql.shuffle.partitions", 200L);
        }
    }
    
    
    /**
     * Copies the request id into the response, then dispatches on the concrete request type.
     * SQLExecutionRequest and RowMetadataRequest are tested before the general ExecutionRequest,
     * whose Scala mode chooses between interpretation and compilation. Any other type, or a Scala
     * mode other than SHELL or CLASS, gives status 3.
     */
    private void processExecutionRequest(
            KryoContext kryoContext, 
            Protocol requestProtocol, 
            ExecutionResponse response) {
        
        //Inject the current request id into the response.
        response.setRequestId(requestProtocol.getRequestId());
        
        if(requestProtocol instanceof SQLExecutionRequest) {
            executeSQLStatement(kryoContext, 
                    (SQLExecutionRequest)requestProtocol, 
                    response);
        }
        else if(requestProtocol instanceof RowMetadataRequest) {
            executeGetDatasetMetadata(kryoContext, 
                    (RowMetadataRequest)requestProtocol, 
                    response);           
        }
        else if(requestProtocol instanceof ExecutionRequest) {
            ExecutionRequest request = (ExecutionRequest)requestProtocol;
            
            switch(request.getScalaMode()) {
                case SHELL:
                    processInterpretedScalaCode(request, response);
                    break;
                case CLASS:
                    processCompiledIntoClassScalaCode(request, response);
                    break;
                default:
                    response.setMessage("Scala mode was not provided.");
                    response.setStatus(3);
                    break;
            }
        }
        else {     
            response.setMessage("Failed due to a bad execution request.");
            response.setStatus(3);           
        }
        
        // Reset the output stream held by the interpreter so that the next execution request
        // does not have to process responses that could have been generated by a previous request.  
        interpreterOutput.reset();
    }
    

    /**
     * Serves requests one at a time until a termination request or a read failure. Each pass
     * starts the session timer, reads one object, stops the timer, processes the request and
     * writes one response, so the timer covers only the wait for the next request and not the
     * execution. A ServerTerminationRequest or any read exception leaves the loop without writing
     * a response.
     */
    private void commandMode(KryoContext kryoContext) {
        logger.info("Entering interpreted mode.");
        
        while(true) {
            Protocol request = null;
            ExecutionResponse response = new ExecutionResponse();
            if(sessionTimer != null) {
                sessionTimer.startTimer();
            }
            
            try {
                Protocol innerProtocol = kryoContext.readInnerProtocolObject();
                // Only these three request types are executed; any other object gets status 2 and
                // leaves the request null, so nothing runs but a response is still written.
                if(innerProtocol instanceof ExecutionRequest 
                        || innerProtocol instanceof SQLExecutionRequest    
                        || innerProtocol instanceof RowMetadataRequest) {                  
                    request = innerProtocol;
                }
                else if(innerProtocol instanceof ServerTerminationRequest) {
                    logger.info("SessionDriver received a graceful shutdown request.");
                    break;
                }
                else {
                    response.setMessage("Security violation. Unauthorized protocol: " 
                            + innerProtocol.getClass().getName());
                    response.setStatus(2);
                }
            }
            catch(KryoException kryoex) {
                // Kryo wraps stream errors, so the cause decides what is logged: a SocketException
                // or EOFException is treated as the client closing the connection, and anything
                // else is logged as a warning. Both cases end the loop.
                Throwable ex = kryoex.getCause();
                if(ex instanceof SocketException || ex instanceof EOFException) {
                    logger.info("Received end of connection request.");
                }
                else {
                    logger.warn("Unexpected Kryo exception occurred.", kryoex);
                    if(ex != null) {
                        logger.warn("Caused by", ex);
                    }
                    else {
                        logger.warn("No underlying Kryo exception.");
                    }
                }
                break;
            }
            catch(Exception ex) {
                logger.error("Unexpected exception occurred.", ex);
                break;
            }
            finally {
                // Stopping the timer in finally means it stops on the normal path and also when a
                // failed read breaks out of the loop.
                if(sessionTimer != null) {
                    sessionTimer.stopTimer();
                }
            }
            
            long start = System.currentTimeMillis();
            if(request != null) {
                try {
                    // An exception that the specific handlers do not catch still produces a status
                    // 2 response instead of ending the session.
                    processExecutionRequest(kryoContext, request, response);
                }
                catch(Exception e) {
                    String errorMessage = "Execution exception occurred. " + e.getMessage();
                    response.setMessage(errorMessage);
                    response.setStatus(2);
                    logger.error("Failed to execute request.", e);
                }
            }
            long elapsedTime = System.currentTimeMillis() - start;
            
            // The elapsed time covers processing only, not the wait for the request; for a
            // rejected protocol it is close to zero.
            response.setElapsedTime(elapsedTime);     
            logger.info("Execution request finished in " + elapsedTime 
                    + " ms. Final status: [" + response.getStatusString() + "]");
            kryoContext.writeInnerProtocolObject(response);
        }
    }
    
    
    /**
     * Sends a MediationHandshake with the internal host, internal port and session key over the
     * raw socket, then reads the reply from the socket's input stream. A reply status other than
     * 1, or a reply class that cannot be resolved, raises an IOException that aborts start-up.
     * initializeSession calls this before the Kryo handshake, so mediation sees the first bytes on
     * the connection.
     */
    private void handshakeSessionMediation() throws IOException {
        logger.info("Session Mediation is ON.");
        MediationHandshake handshake = new MediationHandshake();
        handshake.setInternalHostName(socketInfo.getInternalHostName());
        handshake.setInternalPortNumber(socketInfo.getInternalPortNumber());
        handshake.setSessionKey(socketInfo.getSessionKey());
        
        SessionUtil.sendProtocol(socketInfo.getSocket(), handshake);    

        SafeProtocolInputStream safeStream = new SafeProtocolInputStream(socketInfo.getSocket().getInputStream());
        
        try {
            // The Session Mediation reply is read directly from the socket stream, not through Kryo.
            handshake = (MediationHandshake)safeStream.readObject();
        }
        catch (ClassNotFoundException e) {
            logger.error("Exception occurred", e);
            throw new IOException(e);
        }
        
        if(handshake.getStatus() != 1) {
            throw new IOException("Handshake with Session Mediation has been rejected.");
        }
        else {
            logger.info("Handshake with Session Mediation was successful.");
        }
    }
    
    
    /**
     * Sends the driver web UI address, the application id and the tracking URL, along with a
     * message of the form "SESSIONKEY:<key>;SPARK_VERSION:<version>", then reads the peer's
     * Handshake back through Kryo. Any status other than 1 rejects the session with an
     * IOException.
     */
    private void handshakeSession(KryoContext kryoContext) throws IOException {
        String sparkVersion = SparkSessionManager.getSparkVersion();
        String driverWebUI = SparkSessionManager.getDriverWebUI();
        String sparkApplicationID = SparkSessionManager.getApplicationID();
        String yarnApplicationURI = SparkSessionManager.getTrackingURL();

        Handshake handshake = new Handshake();
        handshake.setDriverWebUI(driverWebUI);
        handshake.setSparkApplicationID(sparkApplicationID);
        handshake.setTrackingURL(yarnApplicationURI);
        
        String message = "SESSIONKEY:" 
                + socketInfo.getSessionKey() + ";" 
                + "SPARK_VERSION:" 
                + sparkVersion;

        handshake.setMessage(message);
        
        kryoContext.writeInnerProtocolObject(handshake);
        // The cast expects the peer to answer with a Handshake; any other object raises a
        // ClassCastException, which kickOff wraps in an IOException.
        handshake = (Handshake)kryoContext.readInnerProtocolObject();
        
        if(handshake.getStatus() != 1) {
            throw new IOException("Handshake with Session has been rejected.");
        }
        else {
            logger.info("Handshake with Session was successful. Spark version: " + sparkVersion);
        }
    }
    
    
    /**
     * Connects to the host and port given in the arguments and binds a Kryo context to the socket.
     * It then runs the mediation handshake when any mediation argument was given, followed by the
     * session handshake. Only after both succeed does it start TaskController, register the event
     * listener at trace level 10 or above, and arm the idle timer.
     */
    private KryoContext initializeSession() throws Exception {      
        String hostName = socketInfo.getHostName();
        int port = socketInfo.getPortNumber();
        
        logger.info("Connecting to the Session on " + hostName + ":" + port); 
        Socket socket = new Socket(hostName, port);
        socketInfo.setSocket(socket);
        
        KryoContext kryoContext = KryoContext.getOrCreateKryoContextPerSocket(socket);
        
        if(socketInfo.isMedationON()) {
            handshakeSessionMediation();
        }
        
        handshakeSession(kryoContext);
        
        logger.info("SessionDriver connected to main Session.");
        TaskController.start();
        
        if(traceLevel >= 10) {
            ApplicationEventListener eventListener 
                = new ApplicationEventListener(kryoContext);
            SparkSessionManager.getSparkContext().addSparkListener(eventListener);
            logger.info("Application event listener registered.");
        }
        
        // The timeout comes from a JVM system property rather than the Spark configuration; an
        // absent or non-numeric value gives 0, which disables the timer, and a value of 600
        // creates the timer with 600 seconds.
        int timeout = Integer.getInteger(
                InputParms.SAS_EP_SPARK_CONTINUOUS_SESSION_TIMEOUT.getConfigParm(), 0);
        if(timeout > 0) {
            logger.info("SessionDriver time out set to: " + timeout + " seconds.");
            sessionTimer = new SessionTimer(socket, timeout);
            sessionTimer.startTimer();
        }
        
        return kryoContext;
    }
    
    
    /**
     * Reads direct reader mode and the trace level from the Spark configuration, then runs the
     * session. Every failure is logged and rethrown as an IOException. The finally block stops
     * TaskController and closes the socket if it exists and is still open, whether the loop ended
     * normally or not.
     */
    @SuppressWarnings("resource")
    private void kickOff() throws IOException { 
        SparkConf sparkConf = SparkSessionManager.getSparkContext().conf();
        isHWCDirectReader = SparkUtils.isHiveWarehouseConnectorDirectReaderMode(sparkConf);   
        try {
            // A value that is not a valid short, such as "high" or "40000", makes parseShort
            // throw, and the level falls back to 4.
            String trace = sparkConf.get("spark." + InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), "4");
            traceLevel = Short.parseShort(trace);
        }
        catch(NumberFormatException nfe) {
            traceLevel = 4;
        }
        
        try {    
            KryoContext kryoContext = initializeSession();     
            commandMode(kryoContext);
            logger.info("SessionDriver is finished.");
        }
        catch(Exception e) {
            logger.error("Exception occured", e);
            throw new IOException(e); 
        }     
        finally {      
            TaskController.stop();
            Socket peerSocket = socketInfo.getSocket();
            if(peerSocket != null && !peerSocket.isClosed()) {
                // No need to close resources(streams, object streams) as the socket close 
                // will suffice.
                peerSocket.close();
                logger.info("Connection with main Session closed.");
            }
        }     
    }
    
    
    /**
     * Accepts at most five non-empty arguments in a fixed order: host, port, session key, internal
     * host name, internal port. Giving any of the last three turns mediation on. A null or empty
     * entry stops start-up with an exception that names its index, and a non-numeric port makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void validateArguments(String[] args) throws Exception {       
        if(args == null || args.length > 5) {
            throw new Exception("Unable to start SAS Embedded Process " +
                    "SessionDriver due to incorrect number of arguments passed " +
                    "to main method.");         
        }
        else {
            socketInfo = new SocketConnectionInfo();
           
            for(int i=0; i< args.length; i++) {
                if(args[i] == null || args[i].length() == 0) {
                    throw new Exception("Unable to start SAS Embedded Process "    
                            + "SessionDriver due to incorrect null or blank argument passed at index " 
                            + i + ".");
                }
                else {
                    switch(i) {
                    case 0:
                        socketInfo.setHostName(args[i]);
                        break;
                    case 1:
                        socketInfo.setPortNumber(Integer.parseInt(args[i]));
                        break;
                    case 2:
                        socketInfo.setSessionKey(args[i]);
                        socketInfo.setMedationON(true);
                        break;
                    case 3:
                        socketInfo.setInternalHostName(args[i]);
                        socketInfo.setMedationON(true);
                        break;
                    case 4:
                        socketInfo.setInternalPortNumber(Integer.parseInt(args[i]));
                        socketInfo.setMedationON(true);
                        break;
                    default:
                        throw new Exception("Unable to start SAS Embedded Process "
                                + "SessionDriver due to incorrect number of arguments.");
                    }
                }
            }
        }
    }
    
    
    /**
     * This is the application entry point.
     * 
     * @param args - A string array containing the required starting parameters.
     * @throws Exception if the arguments are invalid or the session fails.
     */
    public static void main(String[] args) throws Exception {
        // The order matters: validateArguments must fill socketInfo before kickOff connects with
        // it, and an exception from either step ends the process with that exception.
        SessionDriver sessionDriver = new SessionDriver();    
        sessionDriver.validateArguments(args);
        sessionDriver.kickOff();
    }
}
