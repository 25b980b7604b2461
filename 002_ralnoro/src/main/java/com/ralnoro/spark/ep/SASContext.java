package com.ralnoro.spark.ep;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.KeyDefinition;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeStorageType;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;
import com.ralnoro.hadoop.ep.Version;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.spark.ep.channels.file.HadoopFileInputFormat;
import com.ralnoro.spark.ep.functions.DatasetToDatasetFunction;
import com.ralnoro.spark.ep.functions.DatasetToFileFunction;
import com.ralnoro.spark.ep.functions.DatasetToPairFunction;
import com.ralnoro.spark.ep.functions.DatasetToWireFunction;
import com.ralnoro.spark.ep.functions.DoNothingDatasetVoidFunction;
import com.ralnoro.spark.ep.functions.DriverBroadcastInfo;
import com.ralnoro.spark.ep.functions.FilePairToDatasetFunction;
import com.ralnoro.spark.ep.functions.FilePairToFileFunction;
import com.ralnoro.spark.ep.functions.FilePairToPairFunction;
import com.ralnoro.spark.ep.functions.GenericFunction;
import com.ralnoro.spark.ep.functions.PairPartitionedToDatasetFunction;
import com.ralnoro.spark.ep.functions.PairPartitionedToFileFunction;
import com.ralnoro.spark.ep.functions.PairPartitionedToPairFunction;
import com.ralnoro.spark.ep.functions.ParallelizePartitionFunction;
import com.ralnoro.spark.ep.functions.ParallelizeVoidFunction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;

import scala.reflect.ClassManifestFactory;

/**
 * This class serves as the single access point to the Spark EP API. It provides the following functionality:
 * <ul>
 *   <li>A collection of factory methods to allow you to create different types of functions that can be used with Spark RDDs.</li>
 *   <li>An embedded TaskContext object that is used to transfer configuration parameters across the Spark cluster.</li>
 *   <li>The close and destroy methods to allow you to free all cluster resources associated with this object.</li>
 * </ul>
 */
public class SASContext
{
   private static final Logger logger = Logger.getLogger(SASContext.class);

   private TaskContext taskContext;
   private final SparkContext sparkContext;
   private final SparkSession sparkSession;
   private JobConf jobConf;

   private GenericFunction registeredFunctionInstance;

   private Hdmd tableHdmdFromTemplate;

   /**
    * This method returns the current version of Spark EP.
    * @return The current version of Spark EP.
    */
   public static String getVersion()
   {
      return Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION;
   }

   /**
    * This method is used to help determine Spark EP and related environment variables.
    * @return  The string representation of the current environment variables necessary for Spark EP to execute.
    * @throws  IOException  Thrown when errors occur.
    */
   public static String showEnvironment() throws IOException
   {
      return("SAS/EP JAR File="+SparkUtils.getSASEPJarFileName()+"\n"+
             "LD_PRELOAD="+System.getenv("LD_PRELOAD")+"\n"+
             "TKPATH="+System.getenv("TKPATH")+"\n"+
             "LD_LIBRARY_PATH="+System.getenv("LD_LIBRARY_PATH")+"\n"+
             "JAVA_HOME="+System.getProperty("java.home")+"\n"+
             "JAVA_HOME(ENV)="+System.getenv("JAVA_HOME")+"\n"+
             "PATH="+System.getenv("PATH"));
   }   // end showEnvironment()

    /**
     * Leaves the task context null. Only the two other constructors create one, and every create
     * method needs it.
     */
    SASContext(SparkSession spark)
   {
      sparkSession = spark;
      sparkContext = sparkSession.sparkContext();
   }

   SASContext(SparkSession spark, String ds2FileName, boolean isItemStore) throws IOException
   {
      this(spark);

      // The task context must exist before the DS2 name is set. isItemStore decides whether the
      // name is stored as an item store file or as a DS2 file.
      createGlobalTaskContext();
      if (isItemStore)
         taskContext.setDs2ItemStoreFileName(ds2FileName);
      else
         taskContext.setDs2FileName(ds2FileName);

      initializeSASContext();
   }

   SASContext(SparkSession spark, JobConf jobConf) throws IOException
   {
      this(spark);

      createGlobalTaskContext();

      this.jobConf = jobConf;
      // JobConf values go in first, and initializeSASContext then overrides them from the Spark
      // configuration.
      taskContext.populateTaskContext(jobConf);

      initializeSASContext();
   }

   public TaskContext getTaskContext()
   {
      return taskContext;
   }

   public TaskContext taskContext()
   {
      return taskContext;
   }

   public TaskContext tc()
   {
      return taskContext;
   }

   /**
    * Stops the running tasks as well; destroy releases the same resources without that.
    */
   public void close()
   {
      destroyThisSASContext(true);
   }

   public void destroy()
   {
      destroyThisSASContext(false);
   }

   /**
    * This calls destroy, not close, so garbage collection never terminates tasks.
    */
   protected void finalize()
   {
      logger.info("[" + this.hashCode() + "] GC collecting SASContext from finalize routine.");
      destroy();
   }

   /**
    * The teardown runs at most once. The check, repeated inside the lock, passes only while a
    * function is registered. A context that never created a function releases nothing here, and a
    * second close or destroy does nothing.
    */
   private void destroyThisSASContext(boolean withTaskTermination)
   {
      if (registeredFunctionInstance != null) {
         synchronized (this) {
            if (registeredFunctionInstance != null) {
               if (withTaskTermination) {
                  // Only close stops the tasks, and it does so before the task context and its
                  // broadcast are torn down.
                  TaskController.terminateTasks();
               }
               tableHdmdFromTemplate = null;
               jobConf = null;
               logger.info("["+this.hashCode()+"] Destroying SAS Context associated with function ["+
                           registeredFunctionInstance.getClass().getName()+"]");

               if (taskContext != null) {
                  taskContext.destroyTaskContext();
                  taskContext = null;
               }
               registeredFunctionInstance.destroyBroadcastTaskContext();
               registeredFunctionInstance = null;
            }       // end if
         }           // end synchronized
      }              // end if
   }                 // end destroyThisSASContext()

   private void createGlobalTaskContext()
   {
      taskContext = new TaskContext();
      taskContext.setSparkEP(true);
   }  // end createGlobalTaskContext()

   /**
    * A context holds at most one registered function. Every create method except
    * createDatasetToWireFunction goes through here, so a second create call fails.
    */
   private void validateRegisteredFunction() throws IOException
   {
      if (registeredFunctionInstance != null)
         throw new IOException("A function is already assigned to the SAS Context.");
   }

   /**
    * Builds and registers the single user function of this context. The class must have a public
    * constructor that takes one Broadcast. Any failure, including a missing constructor, surfaces
    * as an IOException; an IOException is passed through unwrapped.
    */
   private GenericFunction newFunctionInstance(Class <? extends GenericFunction> functionClass)
           throws IOException
   {
      try
      {
         // This must come before the broadcast. Outside grid modes 1 and 3 it runs the prepare
         // step, which stores the output metadata in the task context, and the broadcast has to
         // carry that metadata.
         ExpressionEncoder<Row> encoder = createOutputDatasetRowEncoder();

         Broadcast<TaskContext> broadcastTaskContext = sparkContext.broadcast(taskContext,
               ClassManifestFactory.fromClass(TaskContext.class));

         Constructor<? extends GenericFunction> constructor = functionClass.getConstructor(Broadcast.class);
         registeredFunctionInstance = constructor.newInstance(broadcastTaskContext);

         // In grid modes 1 and 3 no encoder is built, and the function keeps whatever encoder it
         // starts with.
         if (encoder != null)
            registeredFunctionInstance.setRowEncoder(encoder);
      }
      catch (Exception e)
      {
         if (e instanceof IOException)
            throw ((IOException) e);
         throw new IOException(e);
      }
      return(registeredFunctionInstance);
   }  // end newFunctionInstance()

   /**
    * A null dataset skips input metadata; only the output encoder and the broadcast are built.
    */
   private GenericFunction createCommonDatasetFunction(Class <? extends GenericFunction> functionClass,
                                                       Dataset <?> tableDataset)
           throws IOException
   {
      validateRegisteredFunction();
      if (tableDataset != null)
         augmentTaskContext(tableDataset);
      return(newFunctionInstance(functionClass));
   }  // end createCommonDatasetFunction()

   /**
    * Prefers the already parsed input metadata over the metadata file name; at least one of the
    * two must be set.
    */
   private GenericFunction createCommonFileFunction(Class <? extends GenericFunction> functionClass)
           throws IOException
   {
      validateRegisteredFunction();

      String inputHdmd = taskContext.getInputMetadataFileName();
      MetadataInfo metaInfo = taskContext.getInputMetadataInfo();
      if (inputHdmd == null && metaInfo == null)
         throw new IOException("An input metadata file name must be provided in the Task Context.");

      if (metaInfo != null)
         augmentTaskContext(metaInfo.getHdmdBytes());
      else augmentTaskContext(inputHdmd);
      return(newFunctionInstance(functionClass));
   }   // end createCommonFileFunction()

   public JobConf getJobConf()
   {
      return jobConf;
   }   // end getJobConf

   /**
    * This method creates a ParallelizeVoidFunction Spark EP user function. <br/><br/>
    * This function produces no output. <br/>
    * It runs the parallel tk functionality without input and without output. <br/>
    * It does not require an Hadoop, Hive, Spark or other input format since is processes no records.
    *
    * @return The ParallelizeVoidFunction Spark EP user function.
    */
   public synchronized ParallelizeVoidFunction createParallelizeVoidFunction()
           throws IOException
   {
      return((ParallelizeVoidFunction)
                    createCommonDatasetFunction(ParallelizeVoidFunction.class, null));
   }   // end createParallelizeVoidFunction()

   /**
    * This method creates a DoNothingDatasetVoidFunction Spark EP user function. <br/><br/>
    * This function produces no output. <br/>
    * It runs a Spark mapPartitions functionality. <br/>
    * It does not require an Hadoop, Hive, Spark or other input format since is processes no records.
    *
    * @return The DoNothingDatasetVoidFunction Spark EP user function.
    */
   public synchronized DoNothingDatasetVoidFunction createDoNothingDatasetVoidFunction()
           throws IOException
   {
      return((DoNothingDatasetVoidFunction)
                    createCommonDatasetFunction(DoNothingDatasetVoidFunction.class, null));
   }   // end createDoNothingDatasetVoidFunction()

   /**
    * This method creates a ParallelizePartitionFunction Spark EP user function. <br/><br/>
    * This function produces output stored in a Spark Dataset. <br/>
    * It runs a Spark mapPartitions functionality without input records but with output.
    *
    * @return The ParallelizePartitionFunction Spark EP user function.
    */
   public synchronized ParallelizePartitionFunction createParallelizePartitionFunction()
           throws IOException
   {
      return((ParallelizePartitionFunction)
                    createCommonDatasetFunction(ParallelizePartitionFunction.class, null));
   }   // end createParallelizePartitionFunction()

   /**
    * This method creates a DatasetToDatasetFunction Spark EP user function. <br/><br/>
    * This function consumes a Spark Dataset as input. <br/>
    * It produces a Dataset as output. <br/>
    * The output is produced in native binary format.
    *
    * @param tableDataset The input Spark Dataset.
    *
    * @return The DatasetToDatasetFunction Spark EP user function.
    */
   public synchronized DatasetToDatasetFunction createDatasetToDatasetFunction(Dataset <Row> tableDataset)
           throws IOException
   {
      // The record format is set before the function is built so that the broadcast task context
      // carries it. It is written before the one-function check, so even a rejected call changes
      // it.
      taskContext.setOutputRecordFormat("NATIVE");
      return((DatasetToDatasetFunction)
                    createCommonDatasetFunction(DatasetToDatasetFunction.class, tableDataset));
   }   // end createDatasetToDatasetFunction()

   /**
    * This method creates a DatasetToDatasetFunction Spark EP user function. <br/><br/>
    * <b>This user function must be used for mapPartitions functionality only.</b> <br/><br/>
    * This function consumes a Spark Dataset as input. <br/>
    * It produces a Dataset as output. <br/>
    * The output is produced in native binary format.
    *
    * @param tableDataset The input Spark Dataset.
    *
    * @return The DatasetToDatasetFunction Spark EP user function.
    */
   public synchronized DatasetToDatasetFunction createPartitionMapperFunction(Dataset <Row> tableDataset)
           throws IOException
   {
      return(createDatasetToDatasetFunction(tableDataset));
   }   // end createPartitionMapperFunction()

   /**
    * This method creates a DatasetToFileFunction Spark EP user function. <br/><br/>
    * This function consumes a Spark Dataset as input. <br/>
    * It produces files in output. <br/> <b>Note:</b> The number of output files produced is equal to the number of
    * input partitions.
    *
    * @param tableDataset The input Spark Dataset.
    *
    * @return The DatasetToFileFunction Spark EP user function.
    */
   public synchronized DatasetToFileFunction createDatasetToFileFunction(Dataset <Row> tableDataset)
           throws IOException
   {
      // Sets no output record format, so whatever value the task context already holds stays in
      // place.
      return((DatasetToFileFunction)
                    createCommonDatasetFunction(DatasetToFileFunction.class, tableDataset));
   }   // end createDatasetToFileFunction()

   /**
    * This method creates a DatasetToFileFunction Spark EP user function. <br/><br/>
    * <b>This user function must be used with mapPartitions functionality only.</b> <br/><br/>
    * This function consumes a Spark Dataset as input. <br/>
    * It produces files in output. <br/> <b>Note:</b> The number of output files produced is equal to the number of
    * input partitions.
    *
    * @param tableDataset The input Spark Dataset.
    *
    * @return The DatasetToFileFunction Spark EP user function.
    */
   public synchronized DatasetToFileFunction createPartitionMapperVoidFunction(Dataset <Row> tableDataset)
           throws IOException
   {
      return(createDatasetToFileFunction(tableDataset));
   }   // end createPartitionMapperVoidFunction()

   /**
    * This method creates a FilePairToDatasetFunction Spark EP user function. <br/><br/>
    * This function consumes file input formats that are consumed when producing a Spark RDD. <br/>
    * The file input formats are:
    * <ul>
    *    <li>Any Hadoop Input Format (the only requirement is that it outputs a key-value RDD). <b>Note:</b>
    *        It extracts only the values.</li>
    *    <li>Any custom Reader that inherits from org.apache.hadoop.record.FixedLengthRecordReader or
    *        org.apache.hadoop.record.VariableLengthRecordReader. <b>Note:</b> It extracts only the values.</li>
    *    <li>Any file that can be transcoded from its native format. <b>Note:</b> It does not support VB with BSDW field
    *     of 4-bytes, character, ASCII, UTF-8, or UTF-16.</li>
    * </ul>
    * <br/>
    * This function produces an output Spark Dataset.
    *
    * @return The FilePairToDatasetFunction Spark EP user function.
    */
   public synchronized FilePairToDatasetFunction createFilePairToDatasetFunction()
           throws IOException
   {
      taskContext.setOutputRecordFormat("NATIVE");
      return((FilePairToDatasetFunction)
                    createCommonFileFunction(FilePairToDatasetFunction.class));
   }   // end createFilePairToDatasetFunction()

   /**
    * This method creates a FilePairToFileFunction Spark EP user function. <br/><br/>
    * This function consumes any file that can be transcoded from its native format. <b>Note:</b> It does not support
    * VB with BSDW field of 4-bytes, character, ASCII, UTF-8, or UTF-16.
    *
    * @return The FilePairToFileFunction Spark EP user function.
    */
   public synchronized FilePairToFileFunction createFilePairToFileFunction()
           throws IOException
   {
      return((FilePairToFileFunction)
                    createCommonFileFunction(FilePairToFileFunction.class));
   }   // end createFilePairToFileFunction()

   /**
    * This method creates a FilePairToPairFunction Spark EP user function. <br/><br/>
    * This function consumes any file that can be transcoded from its native format. <b>Note:</b> It does not support
    * VB with BSDW field of 4-bytes, character, ASCII, UTF-8, or UTF-16.
    *
    * @return The FilePairToPairFunction Spark EP user function.
    */
   public synchronized FilePairToPairFunction createFilePairToPairFunction()
           throws IOException
   {
      taskContext.setOutputRecordFormat("FIXED");
      return((FilePairToPairFunction)
                    createCommonFileFunction(FilePairToPairFunction.class));
   }   // end createFilePairToPairFunction()

   /**
    * This method creates a FilePairToPairFunction Spark EP user function. <br/><br/>
    * This function consumes any file that can be transcoded from its native format. <b>Note:</b> It does not support
    * VB with BSDW field of 4-bytes, character, ASCII, UTF-8, or UTF-16.
    *
    * @param keys The local OrderBy used to sort each partition. For example:
    *             <pre>
    *               localOrderBy = "key1, key2 desc, key3"
    *             </pre>
    *
    * @return The FilePairToPairFunction Spark EP user function.
    */
   public synchronized FilePairToPairFunction createFilePairToPairFunction(String keys)
           throws IOException
   {
      // The order-by stays set on the task context even if creating the function then fails.
      taskContext.setLocalOrderBy(keys);
      return(createFilePairToPairFunction());
   }   // end createFilePairToPairFunction()

   /**
    * This method creates a PairPartitionedToPairFunction Spark EP user function. <br/><br/>
    * This function consumes input files that support any format that can be read by a Hadoop Input Format into a Spark
    * pair RDD. <b>Note:</b> It uses only the values for processing. </br> Additionally, Spark EP does not support the
    * transcoding of fixed or variable data.
    *
    * @return The PairPartitionedToPairFunction Spark EP user function.
    */
   public synchronized PairPartitionedToPairFunction createPairPartitionedToPairFunction()
           throws IOException
   {
      taskContext.setOutputRecordFormat("FIXED");
      return((PairPartitionedToPairFunction)
                    createCommonFileFunction(PairPartitionedToPairFunction.class));
   }   // end createPairPartitionedToPairFunction()

   /**
    * This method creates a PairPartitionedToPairFunction Spark EP user function. <br/><br/>
    * This function consumes input files that support any format that can be read by a Hadoop Input Format into a Spark
    * pair RDD. <b>Note:</b> It uses only the values for processing. </br> Additionally, Spark EP does not support the
    * transcoding of fixed or variable data.
    *
    * @param localOrderBy The local OrderBy used to sort each partition. For example:
    *                     <pre>
    *                        localOrderBy = "key1, key2 desc, key3"
    *                     </pre>
    *
    * @return The PairPartitionedToPairFunction Spark EP user function.
    */
   public synchronized PairPartitionedToPairFunction createPairPartitionedToPairFunction(String localOrderBy)
           throws IOException
   {
      taskContext.setLocalOrderBy(localOrderBy);
      return(createPairPartitionedToPairFunction());
   }   // end createPairPartitionedToPairFunction()

   /**
    * This method creates a DatasetToPairFunction Spark EP user function. <br/><br/>
    * This function consumes an input Spark Dataset. </br>
    * It produces data organized into pairs that can be used as output AVRO files or any output pair that is supported
    * by an Hadoop Output Format.
    *
    * @param tableDataset The input Spark Dataset.
    *
    * @return The DatasetToPairFunction Spark EP user function. You can use this function for mapPartitions in order to
    * produce a PairRDD (that can then be saved as an output AVRO file or used as input to any of the other Spark
    * functions).</br> You can also process this function using mapPartitionsToPair to create a PairRDD that can be
    * outputted to any supported file format.
    */
   public synchronized DatasetToPairFunction createDatasetToPairFunction(Dataset <Row> tableDataset)
           throws IOException
   {
      taskContext.setOutputRecordFormat("FIXED");
      return((DatasetToPairFunction)
                    createCommonDatasetFunction(DatasetToPairFunction.class, tableDataset));
   }   // end createDatasetToPairFunction()

   /**
    * This method creates a DatasetToPairFunction Spark EP user function. <br><br>
    * This function consumes an input Spark Dataset. <br/>
    * It produces data organized into pairs that can be used as output AVRO files or any output pair that is supported
    * by an Hadoop Output Format.
    *
    * @param tableDataset The input Spark Dataset.
    * @param localOrderBy The local OrderBy used to sort each partition. <br/> For example:
    *                     <pre>
    *                        localOrderBy = "key1, key2 desc, key3"
    *                     </pre>
    *
    * @return The DatasetToPairFunction Spark EP user function. You can use this function for mapPartitions in order to
    * produce a PairRDD (that can then be saved as an output AVRO file or used as input to any of the other Spark
    * functions).</br> You can also process this function using mapPartitionsToPair to create a PairRDD that can be
    * outputted to any supported file format.
    */
   public synchronized DatasetToPairFunction createDatasetToPairFunction(Dataset <Row> tableDataset,
                                                                         String localOrderBy)
           throws IOException
   {
      taskContext.setLocalOrderBy(localOrderBy);
      return(createDatasetToPairFunction(tableDataset));
   }   // end createDatasetToPairFunction()

   /**
    * This method creates a PairPartitionedToDatasetFunction Spark EP user function. <br/><br/>
    * This function consumes the output of any function previously described in this reference (except for a
    * DatasetToDataset).
    *
    * @return The PairPartitionedToDatasetFunction Spark EP user function.
    */
   public synchronized PairPartitionedToDatasetFunction createPairPartitionedToDatasetFunction()
           throws IOException
   {
      taskContext.setOutputRecordFormat("NATIVE");
      return((PairPartitionedToDatasetFunction)
                    createCommonFileFunction(PairPartitionedToDatasetFunction.class));
   }   // end createPairPartitionedToDatasetFunction()

   /**
    * This method creates a PairPartitionedToFileFunction Spark EP user function. <br/><br/>
    * This function consumes the output of any function previously described in this reference (except for a
    * DatasetToDataset).
    *
    * @return The PairPartitionedToFileFunction Spark EP user function.
    */
   public synchronized PairPartitionedToFileFunction createPairPartitionedToFileFunction()
           throws IOException
   {
      return((PairPartitionedToFileFunction)
                    createCommonFileFunction(PairPartitionedToFileFunction.class));
   }   // end createPairPartitionedToFileFunction()

   /**
    * This method creates a DatasetToWireFunction Spark EP user function. <br/><br/>
    * This function consumes a Spark Dataset as input and converts each record to a single byte array. <br/>
    * It produces no output. It is meant to be used with a ThreadedTaskWorker object to send records to a gRPC-based
    * server. You must implement the ThreadedTaskWorker interface in order to use this function (see the
    * com.ralnoro.hadoop.ep.functions.ThreadedTaskWorker API for details).
    *
    * @return The DatasetToWireFunction user function. Once you create the object, you can register a class that
    * implements the ThreadedTaskWorker interface using the setWorkerInstance method on this object.
    */
   public DatasetToWireFunction createDatasetToWireFunction(String callBackHost, int callBackPort)
   {
      DriverBroadcastInfo driverInfo = new DriverBroadcastInfo();
      driverInfo.setHostName(callBackHost);
      // The same string fills both the host name and the IP address.
      driverInfo.setHostIpAddress(callBackHost);
      driverInfo.setPortNumber(callBackPort);

      return(createDatasetToWireFunction(driverInfo));
   }   // end createDatasetToWireFunction()

   /**
    * This method creates a DatasetToWireFunction Spark EP user function. <br/><br/>
    * This function consumes a Spark Dataset as input and converts each record to a single byte array. <br/>
    * It produces no output. It is meant to be used with a ThreadedTaskWorker object to send records to a gRPC-based
    * server. You must implement the ThreadedTaskWorker interface in order to use this function (see the
    * com.ralnoro.hadoop.ep.functions.ThreadedTaskWorker API for details).
    *
    * @return The DatasetToWireFunction user function. Once you create the object, you can register a class that
    * implements the ThreadedTaskWorker interface using the setWorkerInstance method on this object.
    */
   public DatasetToWireFunction createDatasetToWireFunction(DriverBroadcastInfo driverInfo)
   {
      // Not synchronized and not registered. It builds its own broadcast without the task context,
      // does not count toward the one-function limit, and is not released by close or destroy.
      Broadcast<DriverBroadcastInfo> broadcastInfo = sparkContext.broadcast(driverInfo,
            ClassManifestFactory.fromClass(DriverBroadcastInfo.class));

      return(new DatasetToWireFunction(broadcastInfo));
   }   // end createDatasetToWireFunction()

   /**
    * This method creates the output table.
    *
    * @return The CREATE TABLE statement that was executed.
    */
   public String createOutputTable() throws IOException
   {
      // Needs output metadata, which exists only after a function was created outside grid modes 1
      // and 3. An output table name is also required.
      String schemaName = taskContext.getOutputSchemaName();
      String tableName = taskContext.getOutputTable();
      String tableOptions = taskContext.getOutputTableOptions();

      byte [] outputHdmdXML = taskContext.getOutputMetadataXML();
      if (outputHdmdXML == null) {
         throw new IOException("The output metadata does not exist. "+
                               "A function must be created before you create the output table.");
      }

      if (tableName == null || tableName.length() == 0) {
         throw new IOException("Output table name must be specified or set in the Task Context before calling into this method.");
      }

      // An empty schema becomes "default" and is written back, so later steps use the same schema.
      if (schemaName == null || schemaName.length() == 0) {
         schemaName = "default";
         taskContext.setOutputSchemaName(schemaName);
      }

      ByteArrayInputStream hdmdStream = new ByteArrayInputStream(outputHdmdXML);
      Hdmd hdmd;
      try {
         hdmd = HdmdFactory.createHdmd(hdmdStream);
         hdmdStream.close();
      }
      catch (JAXBException e) {
         throw new IOException(e);
      }

      // With table options, the partition columns named there are removed from the HDMD, so the
      // column list does not repeat columns the options partition by.
      if (tableOptions != null && tableOptions.length() > 0) {
         MetadataHelper.removePartitionedColumnsFromHDMD(hdmd, tableOptions);
      }

      StringBuffer sqlTxt = MetadataHelper.constructCreateTableSQLStatement(hdmd, schemaName,  tableName,
                                                                            tableOptions,null);
      logger.info(sqlTxt.toString());

      // Under Hive LLAP or the Hive Warehouse Connector, the statements go through the warehouse
      // session; otherwise they go through Spark SQL. With overwrite set, the existing table is
      // dropped first in either path.
      if (SparkSessionManager.isHiveLLAP() || UtilityFunctions.useHiveWarehouseConnector())
      {
         HiveWarehouseSessionImpl hiveSession = SparkSessionManager.getHiveWarehouseSession();
         if (taskContext.isOverwrite())
            hiveSession.dropTable("`"+schemaName+"`.`"+tableName+"`", true, true);
         hiveSession.executeUpdate(sqlTxt.toString());
      }
      else {
         if (taskContext.isOverwrite())
            sparkSession.sql("DROP TABLE IF EXISTS `"+schemaName+"`.`"+tableName+"`");
         sparkSession.sql(sqlTxt.toString());
      }
      return(sqlTxt.toString());
   } // end createOutputTable()

   /**
    * This method creates a Spark Dataset from an existing JavaRDD. <br/><br/>
    * <b>Note:</b> You must use this method only with a JavaRDD whose class implements the java.io.Serializable
    * interface (typically an internal class that is part of your TK user function package).
    *
    * @param jrdd The input JavaRDD.
    *
    * @return The Spark Dataset. You can then use this dataset with any Spark sort, aggregate, Spark SQL, assign, or
    * MLLib transformation.
    */
   public <T> Dataset <T> createDataset(JavaRDD <T> jrdd, Class <T> beanClass)
   {
      Encoder <T> encoder = ExpressionEncoder.javaBean(beanClass);
      return(sparkSession.createDataset(jrdd.rdd(), encoder));
   }   // end createDataset()

   /**
    * This method creates a Spark Dataset from an existing JavaRDD. <br/><br/>
    * <b>Note:</b> You must use this method only with an existing JavaRDD created by a Spark EP user function.
    *
    * @param jrdd The input JavaRDD.
    *
    * @return The Spark Dataset. you can then use this dataset with any Spark sort, aggregate, Spark SQL, assign, or
    * MLLib transformation.
    */
   @SuppressWarnings("unchecked")
   public <T> Dataset <T> createDataset(JavaRDD <T> jrdd)
   {
      // Uses the registered function's encoder, so a function must have been created first. The
      // unpersist call does not block.
      RDD <T> rddx = jrdd.rdd();
      Dataset <T> dataset = sparkSession.createDataset(rddx, (Encoder <T>) (Encoder <?>) registeredFunctionInstance.getRowEncoder());
      rddx.unpersist(false);
      return(dataset);
   }  // end createDataset()

   /**
    * This method is a convenience method for using Spark Context hadoopRDD functionality and transforming it to a
    * Spark RDD using a Spark Dataset.
    *
    * @return A Spark Dataset for further downstream processing.
    */
   public Dataset <Row> applyEPHadoopFileFunction()
           throws IOException
   {
      // Builds the input from the task context through HadoopFileInputFormat and registers a
      // FilePairToDatasetFunction, so this counts as the context's one function.
      JavaSparkContext javaSparkCtxt = JavaSparkContext.fromSparkContext(sparkContext);
      JobConf localJobConf = taskContext.createJobConfiguration(javaSparkCtxt.hadoopConfiguration());

      JavaPairRDD <Writable, Writable> pairRDD =
            javaSparkCtxt.hadoopRDD(localJobConf, HadoopFileInputFormat.class, Writable.class, Writable.class);

      FilePairToDatasetFunction mapper = createFilePairToDatasetFunction();

      JavaRDD <Row> result = pairRDD.mapPartitions(mapper);
      return(sparkSession.createDataset(result.rdd(), mapper.getRowEncoder()));
   }  // end applyEPHadoopFileFunction()

   /**
    * This method generates the SELECT statement used to read the input table.
    *
    * @param schemaName             The Hive/HCat schema name of the input table.
    * @param tableName              The Hive/HCat input table name.
    * @param partitionBy            The partitionBy list.
    * @param localOrderBy           The local OrderBy used to sort each partition.
    * @param templateMetadataFileName The output template file name.
    *
    * @return The generated SQL statement.
    */
   public String generateSQLStatement(String schemaName, String tableName, String partitionBy,
                                      String localOrderBy, String templateMetadataFileName)
           throws IOException
   {
      // The input fields are stored in the task context as a side effect. The metastore HDMD kept
      // here is later preferred over every other metadata source when a dataset function is
      // created.
      taskContext.setInputSchemaName(schemaName);
      taskContext.setInputTable(tableName);
      taskContext.setPartitionBy(partitionBy);
      taskContext.setLocalOrderBy(localOrderBy);
      taskContext.setTemplateMetadata(templateMetadataFileName);

      tableHdmdFromTemplate = MetadataHelper.createHdmdFromHiveMetaStore(sparkContext.hadoopConfiguration(),
                                                                         schemaName, tableName,
                                                                         taskContext.getDbMaxText(),false);

      if (taskContext.getTraceLevel() >= 10) {
         byte [] bytes = HdmdFactory.createXml(tableHdmdFromTemplate);
         logger.info("Input HDMD from Hive Metastore with no select list processing:\n"+new String(bytes));
      }

      StringBuffer sqlTxt;
      // Without a template all columns are selected; with one, the columns come from the template.
      if (templateMetadataFileName == null || templateMetadataFileName.length() == 0) {
         sqlTxt = new StringBuffer("SELECT * ");
      }
      else sqlTxt = MetadataHelper.generateSelectedColumnsUsingTemplateHdmd(sparkContext.hadoopConfiguration(),
                                                                            tableHdmdFromTemplate,
                                                                            templateMetadataFileName,
                                                                            taskContext.getTraceLevel());
      sqlTxt.append(" FROM `").append(schemaName).append("`.`").append(tableName).append("`");

      // DISTRIBUTE BY and SORT BY are added only when both lists are non-empty; either one alone
      // adds neither. If partitionBy yields key a, and localOrderBy yields b descending then c,
      // the tail is " FROM `s`.`t` DISTRIBUTE BY `a` SORT BY `b` DESC , `c`".
      if (partitionBy != null && partitionBy.length() > 0 &&
          localOrderBy != null && localOrderBy.length() > 0) {
         KeyDefinition[] partitionByKeys = KeyDefinition.createKeysDefinition(partitionBy);
         sqlTxt.append(" DISTRIBUTE BY ");
         for (int i=0; i < partitionByKeys.length; i++) {
            sqlTxt.append("`").append(partitionByKeys[i].getKeyName()).append("`");
            if (i+1 < partitionByKeys.length)
               sqlTxt.append(", ");
         }

         KeyDefinition[] localOrderByKeys = KeyDefinition.createKeysDefinition(localOrderBy);
         sqlTxt.append(" SORT BY ");
         for (int i=0; i < localOrderByKeys.length; i++) {
            sqlTxt.append("`").append(localOrderByKeys[i].getKeyName()).append("`");
            if (localOrderByKeys[i].isDescending())
               sqlTxt.append(" DESC ");
            if (i+1 < localOrderByKeys.length)
               sqlTxt.append(", ");
         }
      }  // end if
      logger.info("Generated SQL statement: "+sqlTxt.toString());
      return(sqlTxt.toString());
   }  // end generateSQLStatement()

   /**
    * Fills the task context from sas-ep site settings and the Spark configuration. It runs after
    * the constructors have set DS2 or JobConf values, so the fields set here override them. Trace
    * level is the exception: it is set only when nonzero.
    */
   private void initializeSASContext()
           throws IOException
   {
     // check if we have system properties we need to set, from sas-ep.site
      Configuration sasepConfig = SparkUtils.loadSASEPSite(sparkContext.hadoopConfiguration());
      // Site properties are applied first, as system properties.
      if (sasepConfig != null)
         EpConfiguration.setSystemProperties(sasepConfig);
      
      SparkConf sparkConf = sparkContext.conf();

      taskContext.setTaskType((short) 3);
      // Executor memory, default "4g", becomes the per-task memory limit in bytes. An invalid unit
      // makes the constructor fail with an IOException.
      String maxMemoryS = sparkConf.get("spark.executor.memory", "4g");
      long maxMemory = getMaxTaskMemory(maxMemoryS);
      taskContext.setMaxTaskMemory(maxMemory);

      // Each "spark."-prefixed EP setting here defaults to 1, for the input buffer size in
      // megabytes and for each thread count.
      int inBufferSize = sparkConf.getInt("spark."+InputParms.SAS_EP_OPTIMAL_INPUT_BUFFER_SIZE_MB.getConfigParm(), 1);
      taskContext.setOptimalInputBufferSize(inBufferSize);

      int inThreads = sparkConf.getInt("spark."+InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), 1);
      taskContext.setInputThreads(inThreads);

      int outThreads = sparkConf.getInt("spark."+InputParms.SAS_EP_OUTPUT_THREADS.getConfigParm(), 1);
      taskContext.setOutputThreads(outThreads);

      int computeThreads = sparkConf.getInt("spark."+InputParms.SAS_EP_COMPUTE_THREADS.getConfigParm(), 1);
      taskContext.setComputeTKThreads(computeThreads);

      int traceLevel = sparkConf.getInt("spark."+InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 0);
      if (traceLevel != 0)
         taskContext.setTraceLevel((short) traceLevel);

      // An unrecognized value falls back to TKNATIVE. The match is case-sensitive, unlike the
      // storage level below. NATIVE_STORAGE_TYPE is static, so the last context built sets it for
      // the whole JVM.
      String nativeStorageType = sparkConf.get("spark."+InputParms.SAS_EP_NATIVE_BUFFER_STORAGE_TYPE.getConfigParm(),
                                               NativeStorageType.TKNATIVE.name());
      if (!nativeStorageType.equals(NativeStorageType.TKNATIVE.name()) &&
          !nativeStorageType.equals(NativeStorageType.NATIVE.name()) &&
          !nativeStorageType.equals(NativeStorageType.MMAP.name()))
         TaskContext.NATIVE_STORAGE_TYPE = NativeStorageType.TKNATIVE;
      else TaskContext.NATIVE_STORAGE_TYPE = NativeStorageType.valueOf(nativeStorageType);

      String cacheFolder = sparkConf.get("spark."+InputParms.SAS_EP_SERVER_CACHE_FOLDER.getConfigParm(), "/tmp");
      taskContext.setMMapCacheDir(cacheFolder);

      String storLevel = sparkConf.get("spark."+InputParms.SAS_EP_OUTPUT_STORAGE_LEVEL.getConfigParm(),
                                       ChannelStorageLevel.HEAP.name());
      // Compared ignoring case; any value other than MMAP or MMAP2 means heap.
      if (storLevel.equalsIgnoreCase(ChannelStorageLevel.MMAP.name())) {
         taskContext.setOutputChannelStorageLevel(ChannelStorageLevel.MMAP);
         logger.info("Using memory map output channel. Cache folder: "+cacheFolder);
      }
      else if (storLevel.equalsIgnoreCase(ChannelStorageLevel.MMAP2.name())) {
         taskContext.setOutputChannelStorageLevel(ChannelStorageLevel.MMAP2);
         logger.info("Using memory map(2) output channel. Cache folder: "+cacheFolder);
      }
      else {
         taskContext.setOutputChannelStorageLevel(ChannelStorageLevel.HEAP);
         logger.info("Using Java heap output channel.");
      }

      int numTasksPerExecutor
              = sparkConf.getInt("spark."+InputParms.SAS_EP_HPA_OUTPUT_TASKS_PER_EXECUTOR.getConfigParm(), 0);

      // A zero or negative per-executor count falls back to the per-node setting. Both default to
      // 0.
      if (numTasksPerExecutor <= 0)
         numTasksPerExecutor = sparkConf.getInt("spark."+InputParms.SAS_EP_HPA_OUTPUT_TASKS_PER_NODE.getConfigParm(), 0);
      taskContext.setGridOutputTasksPerExecutor(numTasksPerExecutor);

      int gridOutputConcurrentNodes = sparkConf.getInt("spark."+InputParms.SAS_EP_HPA_OUTPUT_CONCURRENT_NODES.getConfigParm(), 0);
      taskContext.setGridOutputConcurrentNodes(gridOutputConcurrentNodes);

      // The accumulator is registered with the SparkContext so that task counters reach the
      // driver. It has to be in the task context before any function broadcasts it.
      registerTaskAccumulator();

      // Each context gets its own random identifier.
      String uuid = UUID.randomUUID().toString();
      taskContext.setIdentifier(uuid);

      // Host and port are copied only if the task controller is already running at this point.
      // Starting it later does not fill them in.
      if (TaskController.isStarted()) {
         String ipAddress = TaskController.getIPAddress();
         int port = TaskController.getPort();

         taskContext.setTaskControllerHost(ipAddress);
         taskContext.setTaskControllerPort(port);
      }

   }  // end initializeSASContext()

   private void registerTaskAccumulator()
   {
      TaskAccumulator taskAccumulator = new TaskAccumulator();
      taskContext.setTaskAccumulator(taskAccumulator);
      sparkContext.register(taskAccumulator);
   }   // end registerTaskAccumulator()

   /**
    * Returns null in grid modes 1 and 3, which produce no output metadata. Otherwise it runs the
    * native prepare and builds a Row encoder from the resulting output schema.
    */
   private ExpressionEncoder<Row> createOutputDatasetRowEncoder() throws IOException
   {
      if (taskContext.getGridMode() != 3 && taskContext.getGridMode() != 1) {
         MetadataInfo outputMetadata = getOutputMetadataFromPrepare();

         StructType outputStructType = MetadataHelper.createSparkSchemaFromHdmd(outputMetadata);
         if (taskContext.getTraceLevel() >= 10) {
            MetadataHelper.dumpStructType(outputStructType, "Output HDMD");
         }
         return RowEncoder.apply(outputStructType);
      } else {
         logger.info("Grid INPUT mode does not produce an output HDMD. Skipping DS2 prepare at driver level.");
         return(null);
      }
   }  // end createOutputDatasetRowEncoder()

   /**
    * Runs a metadata query and reads the first two columns of each row as a key/value string pair.
    * Coalescing to one partition and using a local iterator brings the rows to the driver one
    * partition at a time. A repeated key keeps its last value.
    */
   private Map<String, String> executeGetTableMetadata(String sqlTxt) throws IOException {
      HashMap <String, String> resultSet = new HashMap <>();
      Dataset <Row> df;
      if (SparkSessionManager.isHiveLLAP() || UtilityFunctions.useHiveWarehouseConnector()) {
         HiveWarehouseSessionImpl hiveSession = SparkSessionManager.getHiveWarehouseSession();
         df = hiveSession.sql(sqlTxt);
      } else df = sparkSession.sql(sqlTxt);
      Iterator <Row> rowsIt = df.coalesce(1).toLocalIterator();
      if (taskContext.getTraceLevel() >= 10) {
         logger.info("[" + sqlTxt + "]");
      }
      while (rowsIt.hasNext()) {
         Row row = rowsIt.next();
         String key = row.getString(0);
         String value = row.getString(1);
         resultSet.put(key, value);
         if (taskContext.getTraceLevel() >= 10) {
            logger.info("[" + key + "]=[" + value + "]");
         }
      }
      df.unpersist();
      return (resultSet);
   }   // end executeGetTableMetadata()

   private Map<String, String> getTableProperties(String schemaName, String tableName) throws IOException {

      // A null schema means "default". The names go into the statement quoted with backticks.
      String sqlTxt = "SHOW TBLPROPERTIES `" + (schemaName == null ? "default" : schemaName) + "`.`" + tableName + "`";
      return (executeGetTableMetadata(sqlTxt));
   }   // end getTableProperties()

   private Map<String,String> getTableColumns(String schemaName, String tableName) throws IOException {
      String sqlTxt = "DESCRIBE `" + (schemaName == null ? "default" : schemaName) + "`.`" + tableName + "`";
      return (executeGetTableMetadata(sqlTxt));
   }  // end getTableColumns()

   /**
    * Input metadata is chosen in this order: the metastore HDMD kept by generateSQLStatement; an
    * input metadata file; the dataset schema alone when no input table is set; or the dataset
    * schema plus the table's properties and DESCRIBE columns. The last two need a non-null
    * dataset.
    */
   private void augmentTaskContext(Dataset <?> tableDataset)
           throws IOException
   {
      Hdmd hdmd;
      if (tableHdmdFromTemplate != null) {
         hdmd = tableHdmdFromTemplate;
      } else {
         String inputMetadataFileName = taskContext.getInputMetadataFileName();
         if (inputMetadataFileName != null) {
            hdmd = HdmdFactory.getHdmdSingleton(sparkContext.hadoopConfiguration(), inputMetadataFileName);
            logger.info("Input metadata was provided by application submitter in HDMD file: "+inputMetadataFileName);
         } else {
            String tableName = taskContext.getInputTable();
            if (tableName == null) {
               // create HDMD from Spark schema
               hdmd = MetadataHelper.createHdmdFromSparkSchema(tableDataset.schema(), taskContext.getDbMaxText());
               logger.info("Metadata was retrieved from Spark Dataset.");
            } else {
               String schemaName = taskContext.getInputSchemaName();
               Map <String,String> tableProperties = getTableProperties(schemaName, tableName);
               Map <String,String> tableColumns = getTableColumns(schemaName, tableName);
               hdmd = MetadataHelper.createHdmdFromSparkSchema(tableDataset.schema(), taskContext.getDbMaxText(),
                                                               tableProperties, tableColumns);
               logger.info("Metadata for table ["+schemaName+"."+tableName+"] was retrieved from its associated dataset and table properties.");
            }
         }
      }

      byte [] hdmdBytes = HdmdFactory.createXml(hdmd);
      augmentTaskContext(hdmdBytes);
   }  // end augmentTaskContext()

   /**
    * The file name is stored only after its bytes have been read.
    */
   private void augmentTaskContext(String inputMetadataFileName) throws IOException {
      try {
         FileMetadata fileMeta = new FileMetadata();
         byte [] hdmdBytes = fileMeta.getMetadataBytes(inputMetadataFileName, sparkContext.hadoopConfiguration());
         taskContext.setInputMetadataFileName(inputMetadataFileName);
         augmentTaskContext(hdmdBytes);
      }
      catch (MetadataException e) {
         throw new IOException(e);
      }
   }  // end augmentTaskContext()

   /**
    * Parses the HDMD bytes and stores both the parsed info and the raw XML. The input file name is
    * taken from the HDMD's input directory.
    */
   private void augmentTaskContext(byte [] hdmdBytes) throws IOException {
      if (taskContext.getTraceLevel() >= 10) {
         logger.info("Input HDMD:");
         logger.info(new String(hdmdBytes));
      }

      FileMetadata fileMeta = new FileMetadata();
      MetadataInfo inputMetadataInfo = fileMeta.getMetadata(hdmdBytes);
      taskContext.setInputMetadataInfo(inputMetadataInfo);
      taskContext.setInputMetadataXML(hdmdBytes);
      taskContext.setInputFileName(inputMetadataInfo.getInputDir());

      String userInputFormat = inputMetadataInfo.getUserInputFormat();
      // Text is serialized as CLOB only for a CUSTOM file type read by this exact reader class.
      if (userInputFormat != null && inputMetadataInfo.getFileType().equals("CUSTOM") &&
          userInputFormat.equals("x.com.sas.text.docconv.DocConvInputFormat")) {
         logger.info("Custom Reader will process Text Analytics records.");
         taskContext.setSerializeTextAsCLOB(true);
      }

      // The estimated length, not the real one, becomes the record length.
      int recordLength = inputMetadataInfo.getEstimatedRecordLength();
      taskContext.setRecordLength(recordLength);
      if (taskContext.getTraceLevel() >= 10) {
         logger.info("Estimated record length: "+recordLength+
                     " Real record length: "+inputMetadataInfo.getRecordLength()+
                     " Native record length: "+taskContext.getNativeInputRecordLength()+
                     " File Type: "+inputMetadataInfo.getFileType()+
                     " Record Format: "+inputMetadataInfo.getRecordFormat()+
                     " User input format: "+inputMetadataInfo.getUserInputFormat());
      }
   }  // end augmentTaskContext()

   /**
    * Runs the native prepare on a copy of the task context, so the native task handle and
    * environment never land on the shared one. Only the output metadata XML and info are copied
    * back.
    */
   private MetadataInfo getOutputMetadataFromPrepare() throws IOException {
      TaskContext taskCtxt = new TaskContext(taskContext);

      DynamicEmbeddedProcess epNativeInterface = null;
      boolean isConnected = false;

      try {
         logger.info("Retrieving output metadata from DS2 Prepare.");

         epNativeInterface = DynamicEmbeddedProcess.getInstance();
         epNativeInterface.createTaskEnv(taskCtxt);

         epNativeInterface.connect(taskCtxt);
         isConnected = true;

         epNativeInterface.prepare(taskCtxt);

         epNativeInterface.getOutputMetadataInfoWithRenames(taskCtxt);
         taskContext.setOutputMetadataXML(taskCtxt.getOutputMetadataXML());
         taskContext.setOutputMetadataInfo(taskCtxt.getOutputMetadataInfo());
      }
      catch (IOException e) {
         throw new IOException(e);
      }
      finally {
         // Cleanup follows how far setup got. Disconnect happens only after a successful connect
         // with a live handle. The environment is destroyed whenever a handle exists, even if
         // connect failed.
         if (epNativeInterface != null) {
            if (isConnected && taskCtxt.getEpTaskh() != 0)
               epNativeInterface.disconnect(taskCtxt);

            if (taskCtxt.getEpTaskh() != 0) {
               epNativeInterface.destroyTaskEnv(taskCtxt);
            }
         }
      }

      if (taskContext.getTraceLevel() >= 10) {
         logger.info("OUTPUT HDMD after getting output metadata with renames:");
         logger.info(new String(taskCtxt.getOutputMetadataXML()));
      }

      return(taskCtxt.getOutputMetadataInfo());
   }   // end getOutputMetadataFromPrepare()

   /**
    * Converts a Spark memory string to bytes. The last character picks the unit: k, m or g scale
    * by 1024, 1024^2 or 1024^3. A trailing digit means no unit was given, which falls to the
    * default case and is read as gigabytes. So "4g" gives 4 * 1073741824 = 4294967296, "512m"
    * gives 536870912, and a bare "8" gives 8589934592.
    */
   private static long getMaxTaskMemory(String maxMemoryS)
           throws IOException
   {
      maxMemoryS = maxMemoryS.trim().toLowerCase();
      // An empty or all-blank string throws StringIndexOutOfBoundsException here, not the
      // IOException below.
      char unit = maxMemoryS.charAt(maxMemoryS.length()-1);

      if (unit == 'g' || unit == 'm' || unit == 'k') {
         maxMemoryS = maxMemoryS.substring(0, maxMemoryS.length() - 1).trim();
      }
      else if (unit >= 48 && unit <= 57) {
         // all good do nothing
      }
      else {
         throw new IOException("Not a valid unit.");
      }

      // Anything left that is not a plain integer, such as "1.5" from "1.5g", throws
      // NumberFormatException.
      long memory = Long.parseLong(maxMemoryS);
      // A zero size becomes 2 gigabytes, and a negative size is taken by its absolute value, so
      // "-3m" gives 3145728.
      if (memory == 0) {
         memory = 2;
         unit = 'g';
      }
      else if (memory < 0) {
         memory *= -1;
      }

      switch (unit)
      {
         case 'k':
            memory *= 1024;
            break;
         case 'm':
            memory *= (1024*1024);
            break;
         // This case covers both 'g' and a bare number.
         default:
            memory *= (1024*1024*1024);
      }
      return(memory);
   }  // end getMaxTaskMemory()

    /**
     * Logs the totals held by the given accumulator.
     */
    public void print(TaskAccumulator taskAccumulator)
   {
      ThreadInfoAccumulator theadInfoAccumulator = taskAccumulator.value();

      logger.info("Task Accumulator Summary:");
      logger.info("  Number of splits .............: "+theadInfoAccumulator.splitCount);
      logger.info("  Input records ................: "+theadInfoAccumulator.inputRecords);
      logger.info("  Input bytes ..................: "+theadInfoAccumulator.inputBytesCount);
      logger.info("  Output records ...............: "+theadInfoAccumulator.outputRecords);
      logger.info("  Output bytes .................: "+theadInfoAccumulator.outputBytesCount);
      logger.info("  Transcode errors .............: "+theadInfoAccumulator.transcodeErrors);
      logger.info("  Truncation errors ............: "+theadInfoAccumulator.truncationCount);
      logger.info("  Input buffer reallocations ...: "+theadInfoAccumulator.getInputBufferReallocations());
      logger.info("  Output buffer reallocations ..: "+theadInfoAccumulator.getOutputBufferReallocations());
   }  // end print()

   /**
    * Starts the task controller if it is not running and registers a DatasetToDatasetFunction, so
    * this can run only once per context. Job type 1 is set before the function is built so that it
    * is part of the broadcast.
    */
   public Dataset <Row> runModel(final Dataset <Row> inDataset)
           throws IOException
   {
      boolean isHWCDirectReader = SparkUtils.isHiveWarehouseConnectorDirectReaderMode(sparkContext.conf());

      if (!TaskController.isStarted())
         TaskController.start();
      taskContext.setJobType(1);
      DatasetToDatasetFunction func = createDatasetToDatasetFunction(inDataset);
      Dataset <Row> outputDataset = inDataset.mapPartitions(func, func.getRowEncoder());
      // With MMAP output the result is persisted to disk only, unless Hive Warehouse Connector
      // direct reader mode is on. Persisting is lazy and takes effect on the first action.
      if (taskContext.getOutputChannelStorageLevel() == ChannelStorageLevel.MMAP && !isHWCDirectReader)
         outputDataset.persist(StorageLevel.DISK_ONLY());
      return(outputDataset);
   } // end runModel()

} // end SASContext
