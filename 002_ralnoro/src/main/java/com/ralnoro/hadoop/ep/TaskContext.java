/*
 * Holds one Embedded Process task's settings, its native handles, its input and output buffer
 * pools with their counters, and its run state. Settings arrive in one of three ways: from a job
 * configuration through populateTaskContext, by copy through the copy constructor, or by
 * deserialization of a broadcast copy. createJobConfiguration writes the same sas.ep.* keys back
 * out. Each pool is an array of inputBuffers or outputBuffers slots, made by
 * setInputNativeBuffersArray or setOutputNativeBuffersArray, filled by the set...At methods, and
 * freed under inLock or outLock. Failures are recorded first-wins, so the earliest failure type is
 * the one reported.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.spark.ep.ChannelStorageLevel;
import com.ralnoro.spark.ep.TaskAccumulator;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

/**
 * Everything one Embedded Process task needs: its settings (broadcast from the driver, so the
 * class is Serializable), the native handles, the input and output buffer pools with their
 * counters, and the state of the running task. Handles, buffers, the Hadoop configuration and the
 * run state stay in the JVM that created them (transient).
 */
public class TaskContext implements Serializable {
  /**
   * Must match between the JVM that serializes a context and the JVM that reads it back, or
   * deserialization fails with InvalidClassException.
   */
  private static final long serialVersionUID = 4021566478291037115L;

  /**
   * Storage type of the input and output buffers, set by the driver for the whole JVM.
   */
  public static NativeStorageType NATIVE_STORAGE_TYPE = NativeStorageType.TKNATIVE;

  // Locks are empty arrays, as they must survive serialization.
  public final Object inLock = new Object[0];
  /**
   * freeInputBuffers holds inLock and freeOutputBuffers holds outLock, so each pool is released by
   * one thread at a time. Because the fields are final and serialized, each deserialized copy has
   * its own lock objects, shared only within that JVM.
   */
  public final Object outLock = new Object[0];
  public final Object metaLock = new Object[0];
  public final Object fetchLock = new Object[0];

  /**
   * The slot count of each pool array; set it before setInputNativeBuffersArray or
   * setOutputNativeBuffersArray, which size the arrays from it.
   */
  public int inputBuffers = 4;
  public int outputBuffers = 4;
  /**
   * How many leading slots of each pool hold buffers. The free methods walk slots 0 to count-1, so
   * a count above the array length would throw. Both counts go back to 0 when the pool is freed.
   */
  public transient int inBufferCount;
  public transient int outBufferCount;
  /**
   * Public and transient, so other code updates them directly, and a deserialized context starts
   * them at 0.
   */
  public transient long inEmptyBufferGets;
  public transient long inFilledBufferPuts;
  public transient long outFilledBufferGets;
  public transient long outEmptyBufferPuts;
  public transient long inputGetEmptyBufferWaitTime;
  public transient long outputGetFilledBufferWaitTime;

  /**
   * 0 means no grid mode; setGridMode stores 1 to 4.
   */
  private short gridMode = 0;
  private short taskType = 0;
  private short traceLevel = 0;
  private int inputThreads = 1;
  private int outputThreads = 1;
  private int computeTKThreads = 1;
  private int mapTaskCount = 1;
  private int sasSessionCEI = 0;
  private int outputCEI = 0;
  private int tktsStmtNullBehavior = 0;
  private int bytesPerCharacter = 1;
  /**
   * Uses the same codes as OSInformation.getNativeByteOrder: 1 for little-endian, 2 for
   * big-endian. A serialized field keeps the value of the JVM that built the context, so tasks see
   * the client's byte order rather than their own.
   */
  private int clientOSByteOrder =
      ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 2 : 1;
  private boolean itemStore = false;
  /**
   * Changed only through setOutputDelimiter, which also reads sas.ep.output.delimiter in
   * populateTaskContext.
   */
  private char outputDelimiterCode = ',';
  private char outputTextQualifierCode = '"';
  private String jobID;
  private String outputFileName;
  private String outputFileFormat;
  private String clientOSName;
  private String clientOSArchitecture;
  private String attemptID;
  private String attemptName;
  private String mmapCacheDir;
  private String inputMetadataFileName;
  private String ds2FileName;
  private String userFormatFileName;
  private String keepListFileName;
  private String keepListColumns;
  private String gridParmsFileName;
  private String inputFileName;
  private byte[] inputMetadataXML;
  private byte[] ds2Bytes;
  private byte[] userFormatBytes;
  private byte[] gridParmsBytes;
  private long maxTaskMemory = 0;
  private long recordLength = 0;
  private long optimalInputBufferSize = 0;
  private int taskID = 0;
  private MetadataInfo inputMetadataInfo;
  private MetadataInfo outputMetadataInfo;
  private byte[] outputMetadataXML;
  private String outputMetadataFileName;
  private boolean writeOutputMetadata = false;
  private long nativeInputRecordLength = 0;
  /**
   * -1 until setPartitionID is called.
   */
  private int partitionID = -1;
  private String renamedColumns;
  /**
   * Kept as a RecordFormat name; getOutputRecordFormatCode turns it into a code only when asked.
   */
  private String outputRecordFormat = RecordFormat.NATIVE.name();
  private int fetchSize = Integer.MIN_VALUE;
  /**
   * A long field with an int setter, so values set through setInBufferCapacity never exceed
   * Integer.MAX_VALUE.
   */
  private long inBufferCapacity;

  // Spark Embedded Process settings
  private boolean sparkEP = false;
  private int jobType = 0;
  private boolean overwrite = false;
  private int dbMaxText = 1024;
  private int gridWorkerNodes = 0;
  private int gridOutputTasksPerExecutor = 1;
  private int gridOutputConcurrentNodes = 0;
  private boolean serializeTextAsCLOB = false;
  private boolean fileOutputMethod = false;
  private ChannelStorageLevel outputChannelStorageLevel = ChannelStorageLevel.HEAP;
  private String identifier;
  private String taskControllerHost;
  private int taskControllerPort;
  /**
   * Not transient, so the accumulator travels with the context when it is broadcast.
   */
  private TaskAccumulator taskAccumulator;
  private String inputSchemaName;
  private String inputTable;
  private String outputSchemaName;
  private String outputTable;
  private String outputTableOptions;
  private String scratchSchemaName;
  private String partitionBy;
  private String localOrderBy;
  private String templateMetadata;
  private String outputTemplateMetadata;
  private String outputFormatClass;
  private String jobConfFileName;
  private String tempFolder;
  private String country;
  private String language;

  /**
   * Native handles held as longs. Being transient, they are 0 in a deserialized context until
   * setEpTaskh or setEpEnvh is called in that JVM.
   */
  private transient long epTaskh;
  private transient long epEnvh;
  private transient NativeBuffer[] inputNativeBuffers;
  private transient NativeBuffer[] outputNativeBuffers;
  private transient NativeBuffer userFormatNatBuffer;
  /**
   * Null after deserialization until populateTaskContext or setHadoopConf sets it.
   */
  private transient Configuration hadoopConf;
  private transient Reporter reporter;
  private transient Object outputChannel;
  /**
   * Not transient, so recorded thread infos are serialized with the context. Vector's synchronized
   * methods let several threads add to it concurrently.
   */
  private Vector<ThreadInfo> inputThreadInfoVector = new Vector<ThreadInfo>();
  private Vector<ThreadInfo> outputThreadInfoVector = new Vector<ThreadInfo>();
  /**
   * The copy constructor does not assign this or the two vectors above, so a copy gets a fresh
   * counter at 0 and empty thread lists.
   */
  private AtomicInteger countInUse = new AtomicInteger();
  /**
   * Volatile so isFailed sees a failure signalled by another thread without taking a lock; 0 means
   * not failed.
   */
  private transient volatile short failureType;
  private transient int transcodeErrors;
  private transient long truncationCount;
  /**
   * These accumulate each buffer's getReallocCount when its pool is freed.
   */
  private transient long inputBufferReallocations;
  private transient long outputBufferReallocations;

  public TaskContext() {
    // Uses the temp folder of the JVM that constructs the context; a deserialized copy keeps that
    // value and does not look up its own.
    mmapCacheDir = System.getProperty("java.io.tmpdir");
  }

  /**
   * Copies the settings of another context; the copy starts with no native task and no run
   * state.
   */
  public TaskContext(TaskContext other) {
    // A shallow copy. fetchSize, inBufferCapacity and the transient counters, handles, pools and
    // failure state keep their defaults, so a copy has fetchSize Integer.MIN_VALUE and
    // inBufferCapacity 0 until they are set.
    inputBuffers = other.inputBuffers;
    outputBuffers = other.outputBuffers;
    gridMode = other.gridMode;
    taskType = other.taskType;
    traceLevel = other.traceLevel;
    inputThreads = other.inputThreads;
    outputThreads = other.outputThreads;
    computeTKThreads = other.computeTKThreads;
    mapTaskCount = other.mapTaskCount;
    sasSessionCEI = other.sasSessionCEI;
    outputCEI = other.outputCEI;
    tktsStmtNullBehavior = other.tktsStmtNullBehavior;
    bytesPerCharacter = other.bytesPerCharacter;
    clientOSByteOrder = other.clientOSByteOrder;
    itemStore = other.itemStore;
    outputDelimiterCode = other.outputDelimiterCode;
    outputTextQualifierCode = other.outputTextQualifierCode;
    jobID = other.jobID;
    outputFileName = other.outputFileName;
    outputFileFormat = other.outputFileFormat;
    clientOSName = other.clientOSName;
    clientOSArchitecture = other.clientOSArchitecture;
    attemptID = other.attemptID;
    attemptName = other.attemptName;
    mmapCacheDir = other.mmapCacheDir;
    inputMetadataFileName = other.inputMetadataFileName;
    ds2FileName = other.ds2FileName;
    userFormatFileName = other.userFormatFileName;
    keepListFileName = other.keepListFileName;
    keepListColumns = other.keepListColumns;
    gridParmsFileName = other.gridParmsFileName;
    inputFileName = other.inputFileName;
    // The arrays and MetadataInfo objects are assigned, not cloned, so a change to their contents
    // shows in both contexts.
    inputMetadataXML = other.inputMetadataXML;
    ds2Bytes = other.ds2Bytes;
    userFormatBytes = other.userFormatBytes;
    gridParmsBytes = other.gridParmsBytes;
    maxTaskMemory = other.maxTaskMemory;
    recordLength = other.recordLength;
    optimalInputBufferSize = other.optimalInputBufferSize;
    taskID = other.taskID;
    inputMetadataInfo = other.inputMetadataInfo;
    outputMetadataInfo = other.outputMetadataInfo;
    outputMetadataXML = other.outputMetadataXML;
    outputMetadataFileName = other.outputMetadataFileName;
    writeOutputMetadata = other.writeOutputMetadata;
    nativeInputRecordLength = other.nativeInputRecordLength;
    partitionID = other.partitionID;
    renamedColumns = other.renamedColumns;
    outputRecordFormat = other.outputRecordFormat;
    // Although transient, the configuration and reporter are copied, because a copy is made in the
    // same JVM as its source.
    hadoopConf = other.hadoopConf;
    reporter = other.reporter;
    sparkEP = other.sparkEP;
    jobType = other.jobType;
    overwrite = other.overwrite;
    dbMaxText = other.dbMaxText;
    gridWorkerNodes = other.gridWorkerNodes;
    gridOutputTasksPerExecutor = other.gridOutputTasksPerExecutor;
    gridOutputConcurrentNodes = other.gridOutputConcurrentNodes;
    serializeTextAsCLOB = other.serializeTextAsCLOB;
    fileOutputMethod = other.fileOutputMethod;
    outputChannelStorageLevel = other.outputChannelStorageLevel;
    identifier = other.identifier;
    taskControllerHost = other.taskControllerHost;
    taskControllerPort = other.taskControllerPort;
    taskAccumulator = other.taskAccumulator;
    inputSchemaName = other.inputSchemaName;
    inputTable = other.inputTable;
    outputSchemaName = other.outputSchemaName;
    outputTable = other.outputTable;
    outputTableOptions = other.outputTableOptions;
    scratchSchemaName = other.scratchSchemaName;
    partitionBy = other.partitionBy;
    localOrderBy = other.localOrderBy;
    templateMetadata = other.templateMetadata;
    outputTemplateMetadata = other.outputTemplateMetadata;
    outputFormatClass = other.outputFormatClass;
    jobConfFileName = other.jobConfFileName;
    tempFolder = other.tempFolder;
    country = other.country;
    language = other.language;
  }

  /**
   * Returns 0 until setEpTaskh has been called in this JVM.
   */
  public long getEpTaskh() {
    return epTaskh;
  }

  public void setEpTaskh(long epTaskh) {
    this.epTaskh = epTaskh;
  }

  public void setEpEnvh(long epEnvh) {
    this.epEnvh = epEnvh;
  }

  public int getInputBuffers() {
    return inputBuffers;
  }

  public void setInputBuffers(int inputBuffers) {
    this.inputBuffers = inputBuffers;
  }

  public int getOutputBuffers() {
    return outputBuffers;
  }

  /**
   * @param outputRecordFormat a {@link RecordFormat} name, "NATIVE" or "FIXED"
   */
  public void setOutputRecordFormat(String outputRecordFormat) {
    this.outputRecordFormat = outputRecordFormat;
  }

  public short getOutputRecordFormatCode() {
    // Enum.valueOf throws IllegalArgumentException for a name that is not a RecordFormat constant
    // and NullPointerException for null, so a bad sas.ep.output.record.format fails here, not when
    // it is set.
    return RecordFormat.valueOf(outputRecordFormat).getCode();
  }

  public int getFetchSize() {
    return fetchSize;
  }

  public void setFetchSize(int fetchSize) {
    this.fetchSize = fetchSize;
  }

  public long getInBufferCapacity() {
    return inBufferCapacity;
  }

  public void setInBufferCapacity(int inBufferCapacity) {
    this.inBufferCapacity = inBufferCapacity;
  }

  /**
   * Replaces the pool array with inputBuffers empty slots. Buffers in a previous array are not
   * freed here, so release a filled pool with freeInputBuffers first.
   */
  public void setInputNativeBuffersArray() {
    inputNativeBuffers = new NativeBuffer[inputBuffers];
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for an id of inputBuffers or more, and
   * NullPointerException before setInputNativeBuffersArray or after the pool is freed.
   */
  public NativeBuffer getInputNativeBufferAt(int id) {
    return inputNativeBuffers[id];
  }

  public void setInputNativeBufferAt(NativeBuffer nativeBuffer, int id) {
    inputNativeBuffers[id] = nativeBuffer;
  }

  public void setOutputNativeBuffersArray() {
    outputNativeBuffers = new NativeBuffer[outputBuffers];
  }

  public NativeBuffer getOutputNativeBufferAt(int id) {
    return outputNativeBuffers[id];
  }

  public void setOutputNativeBufferAt(NativeBuffer nativeBuffer, int id) {
    outputNativeBuffers[id] = nativeBuffer;
  }

  /**
   * Frees the input buffers allocated so far, adding their reallocations to the task's count, and
   * empties the pool. Returns how many were freed.
   */
  public int freeInputBuffers() {
    synchronized (inLock) {
      // freeBuffers returns the number of non-null slots freed among the first inBufferCount. With
      // 3 counted slots of which one is null, it returns 2.
      int count = freeBuffers(inputNativeBuffers, inBufferCount);
      for (int i = 0; i < inBufferCount; i++) {
        if (inputNativeBuffers[i] != null) {
          inputBufferReallocations += inputNativeBuffers[i].getReallocCount();
        }
      }
      // After this, a second call sees inBufferCount 0 and neither loop runs, so freeing twice
      // returns 0 without touching the null array. Reads of slots still throw until the array is
      // made again.
      inputNativeBuffers = null;
      inBufferCount = 0;
      return count;
    }
  }

  /**
   * Releases the output pool in the same way as freeInputBuffers, but under outLock and into
   * outputBufferReallocations.
   */
  public int freeOutputBuffers() {
    synchronized (outLock) {
      int count = freeBuffers(outputNativeBuffers, outBufferCount);
      for (int i = 0; i < outBufferCount; i++) {
        if (outputNativeBuffers[i] != null) {
          outputBufferReallocations += outputNativeBuffers[i].getReallocCount();
        }
      }
      outputNativeBuffers = null;
      outBufferCount = 0;
      return count;
    }
  }

  /**
   * Only the first count slots are visited and null ones are skipped, so a partly filled pool
   * frees only the buffers it holds.
   */
  private static int freeBuffers(NativeBuffer[] buffers, int count) {
    int freed = 0;
    for (int i = 0; i < count; i++) {
      if (buffers[i] != null) {
        buffers[i].free();
        freed++;
      }
    }
    return freed;
  }

  public NativeBuffer getUserFormatNatBuffer() {
    return userFormatNatBuffer;
  }

  public void setUserFormatNatBuffer(NativeBuffer userFormatNatBuffer) {
    this.userFormatNatBuffer = userFormatNatBuffer;
  }

  public Configuration getHadoopConf() {
    return hadoopConf;
  }

  public void setHadoopConf(Configuration hadoopConf) {
    this.hadoopConf = hadoopConf;
  }

  public Reporter getReporter() {
    return reporter;
  }

  /**
   * The channel that consumes the output buffers while the program runs; an
   * {@link com.ralnoro.hadoop.ep.output.OutputInterface} is started and joined with the execution.
   */
  public Object getOutputChannel() {
    return outputChannel;
  }

  /**
   * Returns the live vector, not a copy, so later add and clear calls show through it.
   */
  public Collection<ThreadInfo> getInputThreadInfoVector() {
    return inputThreadInfoVector;
  }

  public Collection<ThreadInfo> getOutputThreadInfoVector() {
    return outputThreadInfoVector;
  }

  public void addToInputThreadInfoVector(ThreadInfo threadInfo) {
    inputThreadInfoVector.add(threadInfo);
  }

  public void addToOutputThreadInfoVector(ThreadInfo threadInfo) {
    outputThreadInfoVector.add(threadInfo);
  }

  public void clearThreadInfo() {
    inputThreadInfoVector.clear();
    outputThreadInfoVector.clear();
  }

  /**
   * Hands out the shared counter itself, so callers change it atomically in place.
   */
  public AtomicInteger getCountInUse() {
    return countInUse;
  }

  /**
   * Records why the task failed; the first failure is kept.
   */
  public synchronized void signalFailureType(short failureType) {
    // Synchronized so that two threads failing at once cannot both see 0 and overwrite each other.
    // Signalling 0 changes nothing, since 0 means no failure.
    if (this.failureType == 0) {
      this.failureType = failureType;
    }
  }

  public boolean isFailed() {
    return failureType != 0;
  }

  public int getTranscodeErrors() {
    return transcodeErrors;
  }

  public void setTranscodeErrors(int transcodeErrors) {
    this.transcodeErrors = transcodeErrors;
  }

  /**
   * Synchronized because several writer threads count truncations on the same context.
   */
  public synchronized void incrementTruncationCount(int count) {
    truncationCount += count;
  }

  public long getTruncationCount() {
    return truncationCount;
  }

  public long getInputBufferReallocations() {
    return inputBufferReallocations;
  }

  public long getOutputBufferReallocations() {
    return outputBufferReallocations;
  }

  public long getInputGetEmptyBufferWaitTime() {
    return inputGetEmptyBufferWaitTime;
  }

  public long getOutputGetFilledBufferWaitTime() {
    return outputGetFilledBufferWaitTime;
  }

  public short getGridMode() {
    return gridMode;
  }

  /**
   * The grid mode of a grid job type as the dispatcher names it (JobType.getName()): CASIN 1,
   * CASOUT 2, HPAIN 3, HPAOUT 4; any other name is no grid mode (0).
   */
  public void setGridMode(String gridMode) {
    // indexOf is case-sensitive and returns -1 for an unknown name or null, which gives 0. For
    // example, "HPAIN" is at index 2 and is stored as 3, while "hpain" is stored as 0.
    this.gridMode = (short) (GRID_MODES.indexOf(gridMode) + 1);
  }

  /**
   * The position in this list defines each grid mode's code, so reordering it changes the codes
   * stored by setGridMode.
   */
  private static final List<String> GRID_MODES = Arrays.asList("CASIN", "CASOUT", "HPAIN", "HPAOUT");

  public short getTaskType() {
    return taskType;
  }

  public void setTaskType(short taskType) {
    this.taskType = taskType;
  }

  public short getTraceLevel() {
    return traceLevel;
  }

  public void setTraceLevel(short traceLevel) {
    this.traceLevel = traceLevel;
  }

  public int getInputThreads() {
    return inputThreads;
  }

  public void setInputThreads(int inputThreads) {
    this.inputThreads = inputThreads;
  }

  public int getOutputThreads() {
    return outputThreads;
  }

  public void setOutputThreads(int outputThreads) {
    this.outputThreads = outputThreads;
  }

  public int getComputeTKThreads() {
    return computeTKThreads;
  }

  public void setComputeTKThreads(int computeTKThreads) {
    this.computeTKThreads = computeTKThreads;
  }

  public int getMapTaskCount() {
    return mapTaskCount;
  }

  public void setMapTaskCount(int mapTaskCount) {
    this.mapTaskCount = mapTaskCount;
  }

  public int getSasSessionCEI() {
    return sasSessionCEI;
  }

  public void setSasSessionCEI(int sasSessionCEI) {
    this.sasSessionCEI = sasSessionCEI;
  }

  public int getOutputCEI() {
    return outputCEI;
  }

  public void setOutputCEI(int outputCEI) {
    this.outputCEI = outputCEI;
  }

  public int getTktsStmtNullBehavior() {
    return tktsStmtNullBehavior;
  }

  public int getBytesPerCharacter() {
    return bytesPerCharacter;
  }

  public void setBytesPerCharacter(int bytesPerCharacter) {
    this.bytesPerCharacter = bytesPerCharacter;
  }

  public int getClientOSByteOrder() {
    return clientOSByteOrder;
  }

  public void setClientOSByteOrder(int clientOSByteOrder) {
    this.clientOSByteOrder = clientOSByteOrder;
  }

  public boolean isItemStore() {
    return itemStore;
  }

  public char getOutputDelimiterCode() {
    return outputDelimiterCode;
  }

  public char getOutputTextQualifierCode() {
    return outputTextQualifierCode;
  }

  public String getJobID() {
    return jobID;
  }

  public void setJobID(String jobID) {
    this.jobID = jobID;
  }

  public String getOutputFileName() {
    return outputFileName;
  }

  public void setOutputFileName(String outputFileName) {
    this.outputFileName = outputFileName;
  }

  public String getOutputFileFormat() {
    return outputFileFormat;
  }

  public void setOutputFileFormat(String outputFileFormat) {
    this.outputFileFormat = outputFileFormat;
  }

  public String getClientOSName() {
    return clientOSName;
  }

  public void setClientOSName(String clientOSName) {
    this.clientOSName = clientOSName;
  }

  public String getClientOSArchitecture() {
    return clientOSArchitecture;
  }

  public void setClientOSArchitecture(String clientOSArchitecture) {
    this.clientOSArchitecture = clientOSArchitecture;
  }

  public String getAttemptID() {
    return attemptID;
  }

  public String getAttemptName() {
    return attemptName;
  }

  public String getMMapCacheDir() {
    return mmapCacheDir;
  }

  public void setMMapCacheDir(String mmapCacheDir) {
    this.mmapCacheDir = mmapCacheDir;
  }

  public String getInputMetadataFileName() {
    return inputMetadataFileName;
  }

  public void setInputMetadataFileName(String inputMetadataFileName) {
    this.inputMetadataFileName = inputMetadataFileName;
  }

  public String getDs2FileName() {
    return ds2FileName;
  }

  public void setDs2FileName(String ds2FileName) {
    this.ds2FileName = ds2FileName;
  }

  public String getUserFormatFileName() {
    return userFormatFileName;
  }

  public void setUserFormatFileName(String userFormatFileName) {
    this.userFormatFileName = userFormatFileName;
  }

  public String getKeepListFileName() {
    return keepListFileName;
  }

  public void setKeepListFileName(String keepListFileName) {
    this.keepListFileName = keepListFileName;
  }

  public String getKeepListColumns() {
    return keepListColumns;
  }

  public void setKeepListColumns(String keepListColumns) {
    this.keepListColumns = keepListColumns;
  }

  public String getGridParmsFileName() {
    return gridParmsFileName;
  }

  public void setGridParmsFileName(String gridParmsFileName) {
    this.gridParmsFileName = gridParmsFileName;
  }

  public String getInputFileName() {
    return inputFileName;
  }

  public void setInputFileName(String inputFileName) {
    this.inputFileName = inputFileName;
  }

  public byte[] getInputMetadataXML() {
    return inputMetadataXML;
  }

  public void setInputMetadataXML(byte[] inputMetadataXML) {
    this.inputMetadataXML = inputMetadataXML;
  }

  public byte[] getDs2Bytes() {
    return ds2Bytes;
  }

  public void setDs2Bytes(byte[] ds2Bytes) {
    this.ds2Bytes = ds2Bytes;
  }

  public byte[] getUserFormatBytes() {
    return userFormatBytes;
  }

  public void setUserFormatBytes(byte[] userFormatBytes) {
    this.userFormatBytes = userFormatBytes;
  }

  public byte[] getGridParmsBytes() {
    return gridParmsBytes;
  }

  public void setGridParmsBytes(byte[] gridParmsBytes) {
    this.gridParmsBytes = gridParmsBytes;
  }

  public long getMaxTaskMemory() {
    return maxTaskMemory;
  }

  public void setMaxTaskMemory(long maxTaskMemory) {
    this.maxTaskMemory = maxTaskMemory;
  }

  public long getRecordLength() {
    return recordLength;
  }

  public void setRecordLength(long recordLength) {
    this.recordLength = recordLength;
  }

  public long getOptimalInputBufferSize() {
    return optimalInputBufferSize;
  }

  public void setOptimalInputBufferSize(long optimalInputBufferSize) {
    this.optimalInputBufferSize = optimalInputBufferSize;
  }

  public int getTaskID() {
    return taskID;
  }

  public void setTaskID(int taskID) {
    this.taskID = taskID;
  }

  public MetadataInfo getInputMetadataInfo() {
    return inputMetadataInfo;
  }

  public void setInputMetadataInfo(MetadataInfo inputMetadataInfo) {
    this.inputMetadataInfo = inputMetadataInfo;
  }

  public MetadataInfo getOutputMetadataInfo() {
    return outputMetadataInfo;
  }

  public void setOutputMetadataInfo(MetadataInfo outputMetadataInfo) {
    this.outputMetadataInfo = outputMetadataInfo;
  }

  public byte[] getOutputMetadataXML() {
    return outputMetadataXML;
  }

  public void setOutputMetadataXML(byte[] outputMetadataXML) {
    this.outputMetadataXML = outputMetadataXML;
  }

  public String getOutputMetadataFileName() {
    return outputMetadataFileName;
  }

  public void setOutputMetadataFileName(String outputMetadataFileName) {
    this.outputMetadataFileName = outputMetadataFileName;
  }

  public boolean isWriteOutputMetadata() {
    return writeOutputMetadata;
  }

  public void setWriteOutputMetadata(boolean writeOutputMetadata) {
    this.writeOutputMetadata = writeOutputMetadata;
  }

  public long getNativeInputRecordLength() {
    return nativeInputRecordLength;
  }

  public void setNativeInputRecordLength(long nativeInputRecordLength) {
    this.nativeInputRecordLength = nativeInputRecordLength;
  }

  public int getPartitionID() {
    return partitionID;
  }

  public void setPartitionID(int partitionID) {
    this.partitionID = partitionID;
  }

  public String getRenamedColumns() {
    return renamedColumns;
  }

  public void setRenamedColumns(String renamedColumns) {
    this.renamedColumns = renamedColumns;
  }

  /**
   * Takes the job's settings from its configuration (the EP's sas.ep.* properties).
   */
  public void populateTaskContext(JobConf jobConf) {
    hadoopConf = jobConf;
    // Each get uses the field's current value as its default, so a property missing from the job
    // configuration leaves the existing setting in place.
    jobID = jobConf.get("mapreduce.job.id", jobID);
    ds2FileName = jobConf.get(InputParms.SAS_EP_DS2_FILE.getConfigParm(), ds2FileName);
    // Runs after sas.ep.ds2 is read, so when both properties are set the item store file replaces
    // the DS2 file and itemStore becomes true.
    if (jobConf.get(InputParms.SAS_EP_ITEM_STORE_FILE.getConfigParm()) != null) {
      setDs2ItemStoreFileName(jobConf.get(InputParms.SAS_EP_ITEM_STORE_FILE.getConfigParm()));
    }
    inputFileName = jobConf.get(InputParms.SAS_EP_INPUT.getConfigParm(), inputFileName);
    inputMetadataFileName = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), inputMetadataFileName);
    outputFileName = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm(), outputFileName);
    outputMetadataFileName = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), outputMetadataFileName);
    outputFileFormat = jobConf.get(InputParms.SAS_EP_OUTPUT_FILE_FORMAT.getConfigParm(), outputFileFormat);
    outputRecordFormat = jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), outputRecordFormat);
    outputFormatClass = jobConf.get(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm(), outputFormatClass);
    outputTableOptions = jobConf.get(InputParms.SAS_EP_OUTPUT_TABLE_OPTONS.getConfigParm(), outputTableOptions);
    userFormatFileName = jobConf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm(), userFormatFileName);
    keepListFileName = jobConf.get(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), keepListFileName);
    keepListColumns = jobConf.get(InputParms.SAS_EP_DS2_KEEP_COLUMNS.getConfigParm(), keepListColumns);
    gridParmsFileName = jobConf.get(InputParms.SAS_EP_GRIDPARMS_FILE.getConfigParm(), gridParmsFileName);
    jobConfFileName = jobConf.get(InputParms.SAS_EP_JOB_CONF_FILE_NAME.getConfigParm(), jobConfFileName);
    tempFolder = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), tempFolder);
    country = jobConf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), country);
    language = jobConf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), language);
    // A missing property gives null, which setOutputDelimiter ignores, so the delimiter stays as
    // it was.
    setOutputDelimiter(jobConf.get(InputParms.SAS_EP_OUTPUT_DELIMITER.getConfigParm()));
    // The int is narrowed to short, so values outside short range wrap; for example, 70000 becomes
    // 4464.
    traceLevel = (short) jobConf.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), traceLevel);
    jobType = jobConf.getInt(InputParms.SAS_EP_JOB_TYPE.getConfigParm(), jobType);
    gridWorkerNodes = jobConf.getInt(InputParms.SAS_EP_HPA_WORKER_NODES.getConfigParm(), gridWorkerNodes);
    inputThreads = jobConf.getInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), inputThreads);
    outputThreads = jobConf.getInt(InputParms.SAS_EP_OUTPUT_THREADS.getConfigParm(), outputThreads);
    computeTKThreads = jobConf.getInt(InputParms.SAS_EP_COMPUTE_THREADS.getConfigParm(), computeTKThreads);
    overwrite = jobConf.getBoolean(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm(), overwrite);
  }

  /**
   * A job configuration from conf with this context's settings put back as sas.ep.* properties.
   */
  public JobConf createJobConfiguration(Configuration conf) {
    // Builds a new JobConf from conf, so the caller's configuration is not modified.
    JobConf jobConf = new JobConf(conf);
    set(jobConf, itemStore ? InputParms.SAS_EP_ITEM_STORE_FILE : InputParms.SAS_EP_DS2_FILE, ds2FileName);
    set(jobConf, InputParms.SAS_EP_INPUT, inputFileName);
    set(jobConf, InputParms.SAS_EP_INPUT_METADATA, inputMetadataFileName);
    set(jobConf, InputParms.SAS_EP_OUTPUT, outputFileName);
    set(jobConf, InputParms.SAS_EP_OUTPUT_METADATA, outputMetadataFileName);
    set(jobConf, InputParms.SAS_EP_OUTPUT_FILE_FORMAT, outputFileFormat);
    set(jobConf, InputParms.SAS_EP_OUTPUT_RECORD_FORMAT, outputRecordFormat);
    set(jobConf, InputParms.SAS_EP_OUTPUT_FORMAT_CLASS, outputFormatClass);
    set(jobConf, InputParms.SAS_EP_OUTPUT_TABLE_OPTONS, outputTableOptions);
    set(jobConf, InputParms.SAS_EP_FORMAT_FILE, userFormatFileName);
    set(jobConf, InputParms.SAS_EP_DS2_KEEP_LIST, keepListFileName);
    set(jobConf, InputParms.SAS_EP_DS2_KEEP_COLUMNS, keepListColumns);
    set(jobConf, InputParms.SAS_EP_GRIDPARMS_FILE, gridParmsFileName);
    set(jobConf, InputParms.SAS_EP_JOB_CONF_FILE_NAME, jobConfFileName);
    set(jobConf, InputParms.SAS_EP_TEMP_DIR, tempFolder);
    set(jobConf, InputParms.SAS_EP_USER_LOCALE_COUNTRY, country);
    set(jobConf, InputParms.SAS_EP_USER_LOCALE_LANGUAGE, language);
    set(jobConf, InputParms.SAS_EP_OUTPUT_DELIMITER, String.valueOf(outputDelimiterCode));
    // Numbers and flags are always written, while strings are written only when non-null.
    // populateTaskContext reads the same keys back. itemStore picks the key, so a round trip
    // restores itemStore, and the delimiter goes out as one character, which setOutputDelimiter
    // reads back from its first character.
    jobConf.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), traceLevel);
    jobConf.setInt(InputParms.SAS_EP_JOB_TYPE.getConfigParm(), jobType);
    jobConf.setInt(InputParms.SAS_EP_HPA_WORKER_NODES.getConfigParm(), gridWorkerNodes);
    jobConf.setInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), inputThreads);
    jobConf.setInt(InputParms.SAS_EP_OUTPUT_THREADS.getConfigParm(), outputThreads);
    jobConf.setInt(InputParms.SAS_EP_COMPUTE_THREADS.getConfigParm(), computeTKThreads);
    jobConf.setBoolean(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm(), overwrite);
    return jobConf;
  }

  /**
   * Skipping null leaves any value that conf already holds for the key.
   */
  private static void set(JobConf jobConf, InputParms parm, String value) {
    if (value != null) {
      jobConf.set(parm.getConfigParm(), value);
    }
  }

  /**
   * Releases what the context holds: its native buffers and thread records.
   */
  public void destroyTaskContext() {
    // Frees the input pool then the output pool, each under its own lock. The native handles, the
    // Hadoop configuration and the settings are left as they are.
    freeInputBuffers();
    freeOutputBuffers();
    clearThreadInfo();
    outputChannel = null;
    reporter = null;
  }

  public void setSparkEP(boolean sparkEP) {
    this.sparkEP = sparkEP;
  }

  /**
   * Some setters return this so that settings can be chained.
   */
  public TaskContext setJobType(int jobType) {
    this.jobType = jobType;
    return this;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public TaskContext setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
    return this;
  }

  public int getDbMaxText() {
    return dbMaxText;
  }

  public TaskContext setDbMaxText(int dbMaxText) {
    this.dbMaxText = dbMaxText;
    return this;
  }

  public int getGridWorkerNodes() {
    return gridWorkerNodes;
  }

  public void setGridWorkerNodes(int gridWorkerNodes) {
    this.gridWorkerNodes = gridWorkerNodes;
  }

  public int getGridOutputTasksPerExecutor() {
    return gridOutputTasksPerExecutor;
  }

  public void setGridOutputTasksPerExecutor(int gridOutputTasksPerExecutor) {
    this.gridOutputTasksPerExecutor = gridOutputTasksPerExecutor;
  }

  public void setGridOutputConcurrentNodes(int gridOutputConcurrentNodes) {
    this.gridOutputConcurrentNodes = gridOutputConcurrentNodes;
  }

  public boolean isSerializeTextAsCLOB() {
    return serializeTextAsCLOB;
  }

  public void setSerializeTextAsCLOB(boolean serializeTextAsCLOB) {
    this.serializeTextAsCLOB = serializeTextAsCLOB;
  }

  public void setFileOutputMethod(boolean fileOutputMethod) {
    this.fileOutputMethod = fileOutputMethod;
  }

  public ChannelStorageLevel getOutputChannelStorageLevel() {
    return outputChannelStorageLevel;
  }

  public void setOutputChannelStorageLevel(ChannelStorageLevel outputChannelStorageLevel) {
    this.outputChannelStorageLevel = outputChannelStorageLevel;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public String getTaskControllerHost() {
    return taskControllerHost;
  }

  public void setTaskControllerHost(String taskControllerHost) {
    this.taskControllerHost = taskControllerHost;
  }

  public int getTaskControllerPort() {
    return taskControllerPort;
  }

  public void setTaskControllerPort(int taskControllerPort) {
    this.taskControllerPort = taskControllerPort;
  }

  public TaskAccumulator getTaskAccumulator() {
    return taskAccumulator;
  }

  public void setTaskAccumulator(TaskAccumulator taskAccumulator) {
    this.taskAccumulator = taskAccumulator;
  }

  public String getInputSchemaName() {
    return inputSchemaName;
  }

  public void setInputSchemaName(String inputSchemaName) {
    this.inputSchemaName = inputSchemaName;
  }

  public String getInputTable() {
    return inputTable;
  }

  public void setInputTable(String inputTable) {
    this.inputTable = inputTable;
  }

  public String getOutputSchemaName() {
    return outputSchemaName;
  }

  public void setOutputSchemaName(String outputSchemaName) {
    this.outputSchemaName = outputSchemaName;
  }

  public String getOutputTable() {
    return outputTable;
  }

  public void setOutputTable(String outputTable) {
    this.outputTable = outputTable;
  }

  public String getOutputTableOptions() {
    return outputTableOptions;
  }

  public void setOutputTableOptions(String outputTableOptions) {
    this.outputTableOptions = outputTableOptions;
  }

  public void setScratchSchemaName(String scratchSchemaName) {
    this.scratchSchemaName = scratchSchemaName;
  }

  public void setPartitionBy(String partitionBy) {
    this.partitionBy = partitionBy;
  }

  public String getLocalOrderBy() {
    return localOrderBy;
  }

  public void setLocalOrderBy(String localOrderBy) {
    this.localOrderBy = localOrderBy;
  }

  public void setTemplateMetadata(String templateMetadata) {
    this.templateMetadata = templateMetadata;
  }

  public void setOutputTemplateMetadata(String outputTemplateMetadata) {
    this.outputTemplateMetadata = outputTemplateMetadata;
  }

  public void setOutputFormatClass(String outputFormatClass) {
    this.outputFormatClass = outputFormatClass;
  }

  public void setJobConfFileName(String jobConfFileName) {
    this.jobConfFileName = jobConfFileName;
  }

  /**
   * The program is an item store (a model) instead of DS2 source.
   */
  public void setDs2ItemStoreFileName(String ds2ItemStoreFileName) {
    // Sets both fields together; this class has no setter that turns itemStore back off.
    this.ds2FileName = ds2ItemStoreFileName;
    this.itemStore = true;
  }

  public void setTempFolder(String tempFolder) {
    this.tempFolder = tempFolder;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  /**
   * Sets the output delimiter from its first character; null or empty keeps the current one.
   */
  public void setOutputDelimiter(String outputDelimiter) {
    // Only the first character counts, so "|;" sets '|'.
    if (outputDelimiter != null && !outputDelimiter.isEmpty()) {
      outputDelimiterCode = outputDelimiter.charAt(0);
    }
  }
}
