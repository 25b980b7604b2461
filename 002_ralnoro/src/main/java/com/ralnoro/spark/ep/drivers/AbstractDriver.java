package com.ralnoro.spark.ep.drivers;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.hadoop.serde.spde.hive.utilities.AdminUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.client.JobConfigHelper;
import com.ralnoro.spark.ep.ChannelStorageLevel;
import com.ralnoro.spark.ep.CompoundKeyComparator;
import com.ralnoro.spark.ep.CompoundKeyPartitioner;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.SparkSessionManager;
import com.ralnoro.spark.ep.SparkUtils;
import com.ralnoro.spark.ep.channels.file.HadoopFileInputFormat;
import com.ralnoro.spark.ep.functions.DatasetToDatasetFunction;
import com.ralnoro.spark.ep.functions.DatasetToFileFunction;
import com.ralnoro.spark.ep.functions.DoNothingVoidFunction;
import com.ralnoro.spark.ep.functions.FilePairToDatasetFunction;
import com.ralnoro.spark.ep.functions.FilePairToFileFunction;
import com.ralnoro.spark.ep.functions.MapToPairFunction;
import com.ralnoro.spark.ep.functions.ParallelizePartitionFunction;
import com.ralnoro.spark.ep.functions.ParallelizeVoidFunction;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.storage.StorageLevel;

public class AbstractDriver {

  private static final Logger logger = Logger.getLogger(AbstractDriver.class);

  private static Method commitTxnMethod = null;

  static {
    try {
      Class<?> commiterClass = AbstractDriver.class.getClassLoader().loadClass("com.qubole.spark.hiveacid.transaction.HiveAcidTxnManagerObject");
      commitTxnMethod = commiterClass.getMethod("commitTxn", new Class[] {
        SparkSession.class
      });
    } catch (ClassNotFoundException e) {
      logger.warn("com.qubole.spark.hiveacid.transaction.HiveAcidTxnManagerObject was not found.");
    } catch (NoSuchMethodException e) {
      logger.warn("Method commitTxn in com.qubole.spark.hiveacid.transaction.HiveAcidTxnManagerObject was not found.");
      commitTxnMethod = null;
    }

  }

  // Initialize direct reader mode
  private static final boolean isHWCDirectReader = SparkUtils.isHiveWarehouseConnectorDirectReaderMode(SparkSessionManager.getSparkContext().conf());

  private final String[] args;

  public AbstractDriver(String[] args) {
    this.args = args;
    // Make sure that a spark context exists
    getSparkContext();
  }

  public String[] getArgs() {
    return this.args;
  }
  public SparkSession getSparkSession() {
    return SparkSessionManager.getSparkSession();
  }
  public SparkContext getSparkContext() {
    return SparkSessionManager.getSparkContext();
  }
  public HiveWarehouseSessionImpl getHiveWarehouseSession() throws IOException {
    return SparkSessionManager.getHiveWarehouseSession();
  }
  public String getDriverWebUI() {
    return SparkSessionManager.getDriverWebUI();
  }
  public JavaSparkContext getJavaSparkContext() {
    return SparkSessionManager.getJavaSparkContext();
  }

  public void stop() {
    SparkSessionManager.stop();
  }
  public JobConf createJobConfiguration() {
    return SparkSessionManager.createJobConfiguration();
  }
  public JobConfigHelper createJobConfigHelper() {
    return SparkSessionManager.createJobConfigHelper();
  }

  public void deleteFile(String fileName) throws IOException {
    Configuration conf = getSparkContext().hadoopConfiguration();
    UtilityFunctions.deleteFolderRecursively(conf, fileName);
  }

  /**
   * Check if the output exists and delete it if appropriate.
   *
   * @param taskContext
   * @throws IOException
   */
  public void deleteOutputFolder(TaskContext taskContext) throws IOException {
    if (taskContext.getOutputFileName() == null) return;
    String outputFolder = taskContext.getOutputFileName();
    String outputHdmd = taskContext.getOutputMetadataFileName();
    boolean isOverwrite = taskContext.isOverwrite();
    Configuration conf = getSparkContext().hadoopConfiguration();
    boolean isExist = UtilityFunctions.isFileExist(conf, outputFolder);
    if (isExist)  {
      if (!isOverwrite) {
        throw new IOException("Output folder " + outputFolder + " already exists and cannot be overwritten.");
      }
    }
    if (isOverwrite) {
      UtilityFunctions.deleteFolderRecursively(conf, outputFolder);
      UtilityFunctions.deleteFolderRecursively(conf, outputHdmd);
    }
  }
  /**
   * Get the output metadata generated by the task context and write to a file in the
   * specified location
   * @param taskContext
   * @throws IOException
   */
  public void writeOutputMetaData(TaskContext taskContext) throws IOException {
    String outputMetadataFileName = taskContext.getOutputMetadataFileName();
    byte[] metadataBytes = taskContext.getOutputMetadataXML();
    FileMetadata.writeMetadataToFile(getSparkContext().hadoopConfiguration(), metadataBytes, outputMetadataFileName);
  }
  /**
   * Process the result dataset into the output table (generic implementation)
   * @param sasContext
   * @param resultds
   * @throws IOException
   */
  private void processGenericOutputToTable(SASContext sasContext, Dataset<Row> resultds) throws IOException {
    TaskContext taskContext = sasContext.getTaskContext();
    String outSchemaName = taskContext.getOutputSchemaName();
    String outTableName = taskContext.getOutputTable();
    String outputTableOptions = taskContext.getOutputTableOptions();
    if (!SparkSessionManager.isHiveLLAP() && ! UtilityFunctions.useHiveWarehouseConnector()) {
      List<String> partitionedColumnsList = null;
      if (outputTableOptions != null && outputTableOptions.length() > 0) {
        partitionedColumnsList = MetadataHelper.getPartitionedColumnsFromOutputTableOptions(outputTableOptions);
      }
      if (partitionedColumnsList == null)  {
        sasContext.createOutputTable();
        resultds.write().insertInto("`" + outSchemaName + "`.`" + outTableName + "`");
      } else {
        String [] partitionByColumns = (String[]) partitionedColumnsList.toArray(new String[0]);
        DataFrameWriter<Row> writer = resultds.write().mode(SaveMode.Overwrite);
        String format = MetadataHelper.getPartitionedTableOutputFileFormat(outputTableOptions);
        if (format != null) {
          writer.format(format);
        }
        writer.partitionBy(partitionByColumns).saveAsTable("`" + outSchemaName + "`.`" + outTableName + "`");
      }
    } else {
      logger.info("Writing output data using Hive Warehouse Connector. Output table: " + outSchemaName + "." + outTableName);
      sasContext.createOutputTable();
      resultds.write()
        .format("com.hortonworks.spark.sql.hive.llap.HiveWarehouseConnector")
        .mode(SaveMode.Append)
        .option("database", outSchemaName)
        .option("table", outSchemaName + "." + outTableName)
        .save();
    }
  }
  /**
   * Apply transformation function output to a file
   * @param sasContext
   * @throws IOException
   */
  private void _applyTransformationFunctionOutputToFile(SASContext sasContext, JavaPairRDD<Writable,Writable> pairRDD) throws IOException {
    TaskContext taskContext = sasContext.getTaskContext();
    final String fileName = taskContext.getOutputFileName();
    String fileFormat = taskContext.getOutputFileFormat();
    if (fileFormat == null) {
      fileFormat = "csv";
    }
    FilePairToDatasetFunction mapper = sasContext.createFilePairToDatasetFunction();
    JavaRDD<Row> result = pairRDD.mapPartitions(mapper);

    Dataset<Row> resultds = sasContext.createDataset(result);

    DataFrameWriter<Row> writer = resultds.write();
    if ( taskContext.isOverwrite()) {
      writer.mode(SaveMode.Overwrite);
    } else {
      writer.mode(SaveMode.ErrorIfExists);
    }

    if (fileFormat.equalsIgnoreCase("parquet") ) {
      writer.parquet(fileName);
    } else if (fileFormat.equalsIgnoreCase("orc") ) {
      writer.orc(fileName);
    } else if (fileFormat.equalsIgnoreCase("csv") ||
      fileFormat.equalsIgnoreCase("DELIMITED") ) {
      Character c = '\u0001';
      String value = "" + c;
      writer.option("header", false)
        .option("delimiter", value);
      writer.csv(fileName);
    } else if (fileFormat.equalsIgnoreCase("json")) {
      writer.json(fileName);
    } else if (fileFormat.equalsIgnoreCase("text")) {
      writer.json(fileName);
    } else {
      throw new IOException("An invalid output file format was specified [" + fileFormat + "]");
    }
  }

  /**
   * Create the payload for parallelize.  Payload needs to be at least as large as
   * node and workers per node
   *
   * @param taskContext
   * @return
   */
  private List<String> createParallelPayload(TaskContext taskContext) {
    int gridWorkerNodes = taskContext.getGridWorkerNodes();
    int numExecutors = getSparkContext().getExecutorIds().size();
    int numTasksPerExecutor = taskContext.getGridOutputTasksPerExecutor();
    if (numTasksPerExecutor <= 0) {
      numTasksPerExecutor = getSparkContext().conf().getInt("spark.executor.cores", 1 );
    }

    int totalTasks = numExecutors * numTasksPerExecutor;
    if (totalTasks < gridWorkerNodes) {
      totalTasks = gridWorkerNodes;
    }
    List<String> list = new ArrayList<>(totalTasks);
    for (int i = 0; i < totalTasks; i++) {
      list.add("EP_TASK-" +i);
    }
    logger.info("Grid Output job info:" +
      "\n- Compute threads             : " + taskContext.getComputeTKThreads() +
      "\n- Tasks per node              : " + numTasksPerExecutor +
      "\n- Number of executors         : " + numExecutors +
      "\n- Number of grid nodes        : " + gridWorkerNodes +
      "\n- Total number of tasks       : " + totalTasks);
    return list;
  }

  /**
   * Create the payload for parallelize, sized by the larger of the grid worker nodes
   * and the running YARN node managers, plus one
   *
   * @param taskContext
   * @return
   */
  private List<String> createParallelPayload1(TaskContext taskContext) throws IOException  {
    int numExecutors = getSparkContext().getExecutorIds().size();
    int gridNodes = taskContext.getGridWorkerNodes();
    // Check the parallel task request against the running YARN node managers
    List<String> yarnNodeManagerNodeList = AdminUtil.getRunningNodes(getSparkContext().hadoopConfiguration(), null);
    int yarnNodes = yarnNodeManagerNodeList.size();
    int slices = Math.max(gridNodes, yarnNodes) + 1;
    logger.info("Number of running YARN Node Managers: " + yarnNodes + ". Number of Grid Worker Nodes: " + gridNodes + ". Number of executors:  " + numExecutors +  ". Grid Output parallel tasks set to: " + slices);
    List<String> list = new ArrayList<>(slices);
    for (int i = 0; i < slices; i++) {
      list.add("Slice-" +i);
    }
    return list;
  }

  /**
   * Read the CA Input channel file (HDFS file) and return the Paired RDD
   */
  public JavaPairRDD<Writable,Writable> createJavaPairRDDFromFile(SASContext sasContext) {
    JavaPairRDD<Writable , Writable> inputFileRDD =  getJavaSparkContext().hadoopRDD( sasContext.getJobConf(),
      HadoopFileInputFormat.class,
      Writable.class,
      Writable.class);
    // Set the number of map tasks
    sasContext.getTaskContext().setMapTaskCount(inputFileRDD.getNumPartitions());
    return inputFileRDD;
  }
  /**
   * Read the CA Input channel file (HDFS file) and return the Paired RDD
   * Sort Key (compound key)
   */
  public JavaPairRDD<Writable,Writable> createJavaPairRDDFromFile(SASContext sasContext, String keys) {
    if (keys != null && keys.length() > 0) {
      // Set up the local orderBy
      sasContext.getJobConf().set(CodeAcceleratorParms.LOCALORDERBY.getConfigParm(), keys);
      sasContext.getTaskContext().setLocalOrderBy(keys);
    }
    JavaPairRDD<Writable,Writable> inputFileRDD = createJavaPairRDDFromFile(sasContext);
    // Map to a pair to enable sorting and partitioning by key
    MapToPairFunction mapToPairFunc = new MapToPairFunction();
    JavaPairRDD<Writable, Writable> pairRDD = inputFileRDD.mapToPair(mapToPairFunc);
    return pairRDD;
  }
  /**
   * Read the CA Input channel file (HDFS file) and return the Paired RDD
   * partitioned by Shard Key (compound key)
   */
  public JavaPairRDD<Writable,Writable> createJavaPairRDDFromFilePartitionedByKey(SASContext sasContext, String keys, boolean useWholeKey, int numPartitions) {
    JavaPairRDD<Writable, Writable> pairedRDD = createJavaPairRDDFromFile(sasContext, keys);
    if (numPartitions == 0) {
      numPartitions = pairedRDD.getNumPartitions();
    }
    CompoundKeyPartitioner partitioner = new CompoundKeyPartitioner(numPartitions, useWholeKey);
    return pairedRDD.partitionBy(partitioner);
  }
  public JavaPairRDD<Writable,Writable> createJavaPairRDDFromFilePartitionedByKey(SASContext sasContext, String keys, boolean useWholeKey) {
    return createJavaPairRDDFromFilePartitionedByKey(sasContext, keys, useWholeKey, 0);
  }

  /**
   * Repartition the Paired RDD by shard key (with a number of partitions) and
   * sort within the partitions by the whole key
   */
  public JavaPairRDD<Writable,Writable> repartitionAndSortWithinPartitions(JavaPairRDD<Writable, Writable> pairedRDD, int numPartitions) {
    if (numPartitions == 0) {
      numPartitions = pairedRDD.getNumPartitions();
    }
    CompoundKeyComparator wholeKeyComparator = new CompoundKeyComparator();
    CompoundKeyPartitioner shardKeyPartitioner = new CompoundKeyPartitioner(numPartitions, false);
    JavaPairRDD< Writable, Writable> partitionedSortedRDD = pairedRDD.repartitionAndSortWithinPartitions(shardKeyPartitioner, wholeKeyComparator);
    return partitionedSortedRDD;
  }
  public JavaPairRDD<Writable,Writable> repartitionAndSortWithinPartitions(JavaPairRDD<Writable, Writable> pairRDD) {
    return repartitionAndSortWithinPartitions(pairRDD, 0);
  }

  /**
   * Read the CA Input channel file (HDFS file) and return the Paired RDD
   * GroupBy shard Key
   */
  public JavaPairRDD<Writable,Iterable<Writable>> createJavaPairRDDFromFileGroupedByKey(SASContext sasContext, String keys, int numPartitions) {
    JavaPairRDD<Writable , Writable> pairedRDD = createJavaPairRDDFromFile(sasContext, keys);
    if (numPartitions > 0) {
      return pairedRDD.groupByKey(numPartitions);
    }
    return pairedRDD.groupByKey();
  }
  public JavaPairRDD<Writable,Iterable<Writable>> createJavaPairRDDFromFileGroupedByKey(SASContext sasContext, String keys) {
    return createJavaPairRDDFromFileGroupedByKey(sasContext, keys, 0);
  }

  /**
   * Grid output to a file
   */
  public void gridOutputToFile(final String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    JavaRDD<String> payloadRDD = null;
    List<String> payload = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
      TaskContext taskContext = sasContext.getTaskContext();
      deleteOutputFolder(taskContext);
      // Set up the payload
      payload = createParallelPayload(taskContext);
      payloadRDD = getJavaSparkContext().parallelize(payload, payload.size());
      // Set the map task count
      taskContext.setMapTaskCount(payload.size());
      ParallelizeVoidFunction parallelFunction = sasContext.createParallelizeVoidFunction();
      // Write the output metadata to HDFS
      writeOutputMetaData(taskContext);
      payloadRDD.foreach(parallelFunction);
    } finally {
      if (payloadRDD !=null ) payloadRDD.unpersist();
      if (payload !=null ) payload.clear();
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
        sasContext.destroy();
      }
    }
  }
  /**
   * Grid output to a dataset
   */
  public Dataset<Row> gridOutputToDataset(SASContext sasContext) throws IOException {
    JavaRDD<String> payloadRDD = null;
    JavaRDD<Row> resultRDD = null;
    TaskContext taskContext = sasContext.getTaskContext();
    List<String> payload = createParallelPayload(taskContext);
    try {
      payloadRDD = getJavaSparkContext().parallelize(payload, payload.size());
      // Set the map task count
      taskContext.setMapTaskCount(payload.size());
      ParallelizePartitionFunction parallelFunction = sasContext.createParallelizePartitionFunction();
      resultRDD = payloadRDD.mapPartitions(parallelFunction);
      if (taskContext.getOutputChannelStorageLevel() != ChannelStorageLevel.HEAP) {
        resultRDD.persist(StorageLevel.DISK_ONLY());
      }
      Dataset<Row> outputDataset = sasContext.createDataset(resultRDD);
      if (taskContext.getOutputChannelStorageLevel() != ChannelStorageLevel.HEAP) {
        outputDataset.persist(StorageLevel.DISK_ONLY());
      } else {
        outputDataset.persist(StorageLevel.MEMORY_AND_DISK());
      }
      outputDataset.foreachPartition(
        new DoNothingVoidFunction());
      return outputDataset;
    } finally {
      if (payloadRDD !=null ) payloadRDD.unpersist();
      if (resultRDD !=null ) resultRDD.unpersist();
      payload.clear();
      sasContext.destroy();
    }
  }
  /**
   * Grid output to a table
   */
  public void gridOutputToTable(SASContext sasContext) throws IOException {
    JavaRDD<String> payloadRDD = null;
    JavaRDD<Row> resultRDD = null;
    Dataset<Row> outputDataset = null;
    TaskContext taskContext = sasContext.getTaskContext();
    List<String> payload = createParallelPayload(taskContext);
    try {
      payloadRDD = getJavaSparkContext().parallelize(payload, payload.size());
      // Set the map task count
      taskContext.setMapTaskCount(payload.size());
      // Create the function
      ParallelizePartitionFunction parallelFunction = sasContext.createParallelizePartitionFunction();
      resultRDD = payloadRDD.mapPartitions(parallelFunction);
      if (taskContext.getOutputChannelStorageLevel() != ChannelStorageLevel.HEAP) {
        resultRDD.persist(StorageLevel.DISK_ONLY());
      }
      outputDataset = sasContext.createDataset(resultRDD);
      if (taskContext.getOutputChannelStorageLevel() != ChannelStorageLevel.HEAP) {
        outputDataset.persist(StorageLevel.DISK_ONLY());
      }
      processGenericOutputToTable(sasContext, outputDataset);
    } finally {
      if (payloadRDD !=null ) payloadRDD.unpersist();
      if (resultRDD !=null ) resultRDD.unpersist();
      if (outputDataset != null) outputDataset.unpersist();
      payload.clear();
      sasContext.destroy();
    }
  }

  /**
   * Read a Hadoop file (CA output file) and return a dataset
   */
  public Dataset<Row> readHadoopFileOutputToDataset(final String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    JavaPairRDD<Writable,Writable> pairRDD = null;
    JavaRDD<Row> resultRDD = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
      TaskContext taskContext = sasContext.getTaskContext();
      deleteOutputFolder(taskContext);
      pairRDD = createJavaPairRDDFromFile(sasContext);
      FilePairToDatasetFunction mapper = sasContext.createFilePairToDatasetFunction();
      resultRDD = pairRDD.mapPartitions(mapper);
      Dataset<Row> resultDataset = sasContext.createDataset(resultRDD);
      if (!isHWCDirectReader ) {
        resultDataset
          .persist(StorageLevel.MEMORY_AND_DISK())
          .foreachPartition(new DoNothingVoidFunction());
      }
      return resultDataset;
    } finally {
      if (resultRDD != null) resultRDD.unpersist();
      if (pairRDD != null) pairRDD.unpersist();
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
        if(!isHWCDirectReader ) {
          sasContext.destroy();
        }
      }
    }
  }
  /**
   * Read a Hadoop file (CA output file) and write the contents to the output table
   */
  public void readHadoopFileOutputToTable(final String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    JavaPairRDD<Writable,Writable> pairRDD = null;
    JavaRDD<Row> resultRDD = null;
    Dataset<Row> outputDataset = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
      TaskContext taskContext = sasContext.getTaskContext();
      logger.info("Applying function output to table: " + taskContext.getOutputSchemaName() + "." + taskContext.getOutputTable());
      deleteOutputFolder(taskContext);
      pairRDD = createJavaPairRDDFromFile(sasContext);
      FilePairToDatasetFunction mapper = sasContext.createFilePairToDatasetFunction();
      resultRDD = pairRDD.mapPartitions(mapper);
      outputDataset = sasContext.createDataset(resultRDD);
      processGenericOutputToTable(sasContext, outputDataset);
    } finally {
      if (outputDataset != null) outputDataset.unpersist();
      if (resultRDD != null) resultRDD.unpersist();
      if (pairRDD != null) pairRDD.unpersist();
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
        sasContext.destroy();
      }
    }
  }
  /**
   * Read a Hadoop file (CA output file) and pass the contents to the grid input
   */
  public void readHadoopFileOutputToGridInput(final String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    JavaPairRDD<Writable,Writable> pairRDD = null;
    try {
      logger.info("Applying function output to Grid Input Mode.");
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
      pairRDD = createJavaPairRDDFromFile(sasContext);
      FilePairToFileFunction mapper = sasContext.createFilePairToFileFunction();
      pairRDD.foreachPartition(mapper);
    } finally {
      if (pairRDD != null) pairRDD.unpersist();
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
        sasContext.destroy();
      }
    }
  }
  /**
   * Read a Hadoop file (CA output file) and write the contents to the output file
   * specified in the job configuration.
   * @param jobConfFileName
   * @throws IOException
   */
  public void readHadoopFileOutputToFile(final String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    JavaPairRDD<Writable,Writable> pairRDD = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
      TaskContext taskContext = sasContext.getTaskContext();
      logger.info("Applying function output to file: " + taskContext.getOutputFileName());
      deleteOutputFolder(taskContext);
      pairRDD = createJavaPairRDDFromFile(sasContext);
      FilePairToFileFunction mapper = sasContext.createFilePairToFileFunction();
      // Write the output metadata to HDFS
      writeOutputMetaData(taskContext);
      pairRDD.foreachPartition(mapper);
    } finally {
      if (pairRDD != null) pairRDD.unpersist();
      if (sasContext != null) {
        UtilityFunctions.deleteTemporaryFiles(sasContext.getJobConf());
        sasContext.destroy();
      }
    }
  }

  /**
   * Read a Hadoop file using the standard framework
   */
  public void readHadoopFileUsingStandardFramework(final String jobConfFileName) throws IOException {
    SASContext sasContext = null;
    try {
      sasContext = SASContextBuilder.createSASContext(getSparkSession(), jobConfFileName);
      TaskContext taskContext = sasContext.getTaskContext();
      if ( taskContext.getOutputTable() != null) {
        readHadoopFileOutputToTable(jobConfFileName);
      } else if ( taskContext.getGridMode() != 0 ) {
        readHadoopFileOutputToGridInput(jobConfFileName);
      } else {
        readHadoopFileOutputToFile(jobConfFileName);
      }
    } finally {
      if (sasContext != null) {
        sasContext.destroy();
      }
    }
  }


  private void commitHWCTransaction() {
    try {
      if (commitTxnMethod != null) {
        commitTxnMethod.invoke(null, SparkSessionManager.getSparkSession());
        logger.info("Hive Warehouse Connector transaction has been committed.");
      }
    } catch (IllegalAccessException | InvocationTargetException  e) {
      logger.error("Exception occurred", e);
      throw new IllegalStateException("Hive Warehouse Connector transaction commit failed.", e);
    }
  }
  // Dataset to Dataset
  public Dataset<Row> datasetOrTableOutputToDataset(SASContext sasContext, Dataset<Row> inputDataset, boolean purgeInput ) throws IOException {
    try {
      DatasetToDatasetFunction func = sasContext.createDatasetToDatasetFunction(inputDataset);
      Dataset<Row> outputDataset = inputDataset.mapPartitions(func, func.getRowEncoder());
      if (!isHWCDirectReader) {
        outputDataset.persist(StorageLevel.MEMORY_AND_DISK()).foreachPartition(new DoNothingVoidFunction());
      }
      return outputDataset;
    } finally {
      if (purgeInput) {
        inputDataset.unpersist();
      }
      if (!isHWCDirectReader) {
        sasContext.destroy();
      }
    }
  }

  // Dataset to Grid Input
  public void datasetOrTableOutputToGrid(SASContext sasContext, Dataset<Row> inputDataset, boolean purgeInput, boolean isCommitTxn) throws IOException {
    RDD<?> rdd = null;
    try {
      rdd = inputDataset.rdd();
      int numParts = rdd.getNumPartitions();
      sasContext.getTaskContext().setMapTaskCount(numParts);
      DatasetToFileFunction func = sasContext.createDatasetToFileFunction(inputDataset);
      inputDataset.foreachPartition(func);
    } finally {
      if (rdd != null) rdd.unpersist(false);
      if (purgeInput) {
        inputDataset.unpersist();
      }
      sasContext.destroy();
      if (isCommitTxn) {
        commitHWCTransaction();
      }
    }
  }

  // Dataset to Table
  public void datasetOrTableOutputToTable(SASContext sasContext, Dataset<Row> inputDataset, boolean purgeInput, boolean isCommitTxn) throws IOException {
    Dataset<Row> outputDataset = null;
    try {
      DatasetToDatasetFunction func = sasContext.createDatasetToDatasetFunction(inputDataset);
      outputDataset = inputDataset.mapPartitions(func, func.getRowEncoder());
      if (sasContext.getTaskContext().getOutputChannelStorageLevel() != ChannelStorageLevel.HEAP) {
        outputDataset.persist(StorageLevel.DISK_ONLY());
      }
      processGenericOutputToTable(sasContext, outputDataset);
    } finally {
      if (outputDataset != null) outputDataset.unpersist();
      if (purgeInput) {
        inputDataset.unpersist();
      }
      sasContext.destroy();

      if (isCommitTxn) {
        commitHWCTransaction();
      }
    }
  }

  // Dataset to a File
  public void datasetOrTableOutputToFile(SASContext sasContext, Dataset<Row> inputDataset, String jobConfFileName, boolean purgeInput, boolean isCommitTxn)
    throws IOException {
    try {
      deleteOutputFolder(sasContext.getTaskContext());
      DatasetToFileFunction func = sasContext.createDatasetToFileFunction(inputDataset);
      // Write the output metadata to HDFS
      writeOutputMetaData(sasContext.getTaskContext());
      inputDataset.foreachPartition(func);
    } finally {
      deleteFile(jobConfFileName);
      if (purgeInput) {
        inputDataset.unpersist();
      }
      sasContext.destroy();
      if (isCommitTxn) {
        commitHWCTransaction();
      }
    }
  }
  /**
   * Drive method to be overridden by subclasses of this class
   */
  public void drive() throws IOException {
    logger.info("Nothing to drive.");
  }
  public void test() {
  }
}
