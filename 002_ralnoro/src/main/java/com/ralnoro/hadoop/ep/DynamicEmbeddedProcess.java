/*
 * Starts a native processing engine once per JVM and, for each task, copies that task's inputs
 * into memory-mapped native buffers. The inputs are the metadata, the DS2 program, user formats,
 * the keep list and grid parameters. createTaskEnv passes their addresses and lengths, together
 * with the task settings, to one native call that returns a task handle. getInstance runs tkBoot,
 * which stores the environment handle epEnvh. createTaskEnv copies epEnvh into each TaskContext
 * and saves the task handle there, and blessTheExecution later reads that handle, so the calls
 * must follow the order getInstance, createTaskEnv, then execution. The requestNumber counter is
 * shared by all tasks in the JVM.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.KeepListConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.OSInformation;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.output.OutputInterface;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class DynamicEmbeddedProcess extends EPNativeInterface {

   private final static Logger logger = Logger
         .getLogger(DynamicEmbeddedProcess.class);
   /**
    * Created together with the instance in getInstance and incremented once per createTaskEnv. It
    * gives each job ID a per-JVM sequence number after its random UUID.
    */
   private static AtomicLong requestNumber;

   /**
    * Returns the single per-JVM instance, using double-checked creation under the class lock. The
    * native boot runs only when the native library is loaded. The instance is assigned after
    * tkBoot, so no caller gets it before the boot finishes; if the boot threw, a later call tries
    * again.
    */
   public static DynamicEmbeddedProcess getInstance() throws IOException {
      if (epNativeInterface == null) {
         synchronized (DynamicEmbeddedProcess.class) {
            if (epNativeInterface == null) {
               requestNumber = new AtomicLong();
               DynamicEmbeddedProcess instance = new DynamicEmbeddedProcess();
               if (isNativeLibraryLoaded())
                  instance.tkBoot();
               epNativeInterface = instance;
            }
         }
      }
      return (DynamicEmbeddedProcess) epNativeInterface;
   }

   /**
    * Reads the locale, the memory cap and the tool paths from JVM system properties, optionally
    * attaches a debugger, then boots the native environment. Throws an IOException with a
    * localized message when the returned handle is below 1.
    */
   private void tkBoot() throws IOException {

      // get the JVM locale
      language = System.getProperty(
            InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), Locale
                  .getDefault().getLanguage());
      country = System.getProperty(
            InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), Locale
                  .getDefault().getCountry());

      // Falls back to 0 when the property is absent or is not a parsable long.
      long maxMemory = Long.getLong(
            InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), 0);
      // Joins the playpen path and the tool path. For example, playpen "/a" and tool path "/b"
      // give "/a", then the OS path separator, then "/b". If only one is set, the result is that
      // one alone, and if neither is set it is an empty string.
      StringBuilder buffer = new StringBuilder();
      String playpenPath = System.getProperty(
            InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
      String tkPath = System.getProperty(
            InputParms.SAS_EP_TKPATH.getConfigParm(), "");
      if (playpenPath != null && playpenPath.length() > 0) buffer
            .append(playpenPath);
      // The separator is added only when both parts are non-empty, so the result never starts or
      // ends with a separator.
      if (buffer.length() > 0 && tkPath != null && tkPath.length() > 0) 
        buffer.append(OSInformation.getPathSeparator());
      if (tkPath != null && tkPath.length() > 0) buffer.append(tkPath);
      tkPath = buffer.toString();
      // Boolean.getBoolean is true only when the property's value is "true", ignoring case, so an
      // unset property skips the debugger.
      if (Boolean.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm())) {
         logger.info("Debugger will be invoked.");
         String cprPath = System.getProperty(
               InputParms.SAS_EP_DEBUG_CPR_PATH.getConfigParm(), "");
         // Unlike cprPath, the display and home settings default to null rather than to an empty
         // string.
         String display = System.getProperty(
               InputParms.SAS_EP_DEBUG_CPR_DISPLAY.getConfigParm(), null);
         String cprHome = System.getProperty(
               InputParms.SAS_EP_DEBUG_CPR_HOME.getConfigParm(), null);
         attachDebugger(cprPath, display, cprHome);
      }

      // Every environment variable and system property is written at info level, but only when
      // debug logging is on.
      if (logger.isDebugEnabled()) {
         Map<String, String> env = System.getenv();
         for (String envName : env.keySet()) {
            logger.info("(ENV) " + envName + "=" + env.get(envName));
         }
         Properties props = System.getProperties();
         Set<Object> keys = props.keySet();
         for (Iterator<Object> it = keys.iterator(); it.hasNext();) {
            String key = (String) it.next();
            String value = (String) props.get(key);
            logger.info("(JVM PROP) " + key + "=" + value);
         }
         logger.info("TKPATH=" + tkPath);
      } // end if logger.isDebugEnabled()

      // On failure epEnvh keeps the failed value, but getInstance never publishes the instance
      // because the exception leaves it before the assignment.
      epEnvh = embeddedBootstrap(tkPath, maxMemory);
      if (epEnvh < 1) {
         String msgDetail = MapperUtil.getResourceBundle(country, language)
               .getString("abnormal.termination.during.boot.phase.txt");
         throw new IOException(msgDetail);
      }
   }

   /**
    * Requires a booted instance, because epEnvh is copied into the context first. The method
    * resolves a Hadoop Configuration and the metadata, loads each input into a native buffer and
    * calls createTaskEnvironment. It then stores the task handle and the job ID in taskCtxt and
    * returns that same object. The DS2 and grid byte arrays in the context are cleared once
    * copied, and so are the user-format bytes. It throws IOException when the metadata is missing,
    * the DS2 program is missing or the native call fails.
    */
   public TaskContext createTaskEnv(TaskContext taskCtxt) throws IOException {
      taskCtxt.setEpEnvh(epEnvh);
      logger.info("Creating SAS Embedded Process task environment.");
      int epFlags = 0;
      String inputMetadataFileName = taskCtxt.getInputMetadataFileName();
      MetadataInfo inputMetadataInfo = taskCtxt.getInputMetadataInfo();
      byte[] inputMetadataXML = taskCtxt.getInputMetadataXML();
      String ds2FileName = taskCtxt.getDs2FileName();
      byte[] ds2Bytes = taskCtxt.getDs2Bytes();
      String userFormatFileName = taskCtxt.getUserFormatFileName();
      byte[] userFormatBytes = taskCtxt.getUserFormatBytes();
      String keepListFileName = taskCtxt.getKeepListFileName();
      String keepListColumns = taskCtxt.getKeepListColumns();
      String gridParmsFileName = taskCtxt.getGridParmsFileName();
      byte[] gridParmsBytes = taskCtxt.getGridParmsBytes();
      String clientOSName = taskCtxt.getClientOSName();
      // Trace level 10 or higher turns on the per-buffer byte-count logs below.
      boolean isTrace = taskCtxt.getTraceLevel() >= 10;
      String cacheDir = taskCtxt.getMMapCacheDir();
      NativeStorageType storageType;
      // The configuration is taken from the task context first, then from HadoopConfigCache, and
      // otherwise a new Configuration is created. That configuration is later used to read the
      // metadata, DS2, format and grid files.
      Configuration hadoopConfig = taskCtxt.getHadoopConf();
      if (hadoopConfig == null) {
         hadoopConfig = HadoopConfigCache.getHadoopConf();
         if (hadoopConfig == null) {
            hadoopConfig = new Configuration();
            logger.info("Creating a new configuration object.");
         } else {
            logger.info("Found a configuration object in the Hadoop Configuration cache.");
         }
      } else {

         logger.info("Found a configuration object in task context.");
      }
      // Intializing all native memory variables
      long ds2FormatNatBufAdd = 0;
      // An optional input that is not supplied keeps address 0 and length 0 in longArgs.
      long userFormatNatBufLen = 0;
      NativeBuffer keepListNatBuffer = null;
      long keepListBufferAdd = 0;
      long keepListBufferLen = 0;
      NativeBuffer gridParmsNatBuffer = null;
      long gridParmsBufLen = 0;
      long gridParmsBufAdd = 0;

      // Metadata sources in order of precedence: XML bytes, then MetadataInfo, then the metadata
      // file. A null or empty file name with neither of the others fails the task. XML bytes
      // alone are parsed into their MetadataInfo.
      if (inputMetadataXML == null) {
         if (inputMetadataInfo == null) {
            if (inputMetadataFileName == null
                  || inputMetadataFileName.length() == 0) {
               String msgDetail = MapperUtil
                     .getResourceBundle(country, language)
                     .getString("mapper.configure.no.input.metadata.file.txt");
               throw new IOException(msgDetail);
            }
            inputMetadataInfo = MapperUtil.getMetadataFromFile(
                  inputMetadataFileName, hadoopConfig);
         }
         // Whichever source supplied the metadata, the XML bytes are filled in here, so the native
         // buffer always receives bytes.
         inputMetadataXML = inputMetadataInfo.getHdmdBytes();
      } else if (inputMetadataInfo == null) {
         inputMetadataInfo = new FileMetadata().getMetadata(inputMetadataXML);
      }
      taskCtxt.setInputMetadataInfo(inputMetadataInfo); // set/reset the input
                                                        // metadata
      if (taskCtxt.getInputFileName() == null
            || taskCtxt.getInputFileName().length() == 0)
         taskCtxt.setInputFileName(inputMetadataInfo.getInputDir());
      // MMAP is a single enum constant shared by all callers. Its cache directory is one shared
      // field, but its size is stored per thread, so the size is set right before each
      // allocateMemory on the same thread.
      storageType = NativeStorageType.MMAP
            .setCacheDir(cacheDir).setSize(inputMetadataXML.length);
      // Allocated before the try block: if this allocation throws, no buffer exists yet, and every
      // buffer created after this point is freed in the finally block.
      NativeBuffer inputMetadataNatBuffer = NativeBuffer
            .allocateMemory(storageType);
      NativeBuffer ds2StoreNatBuffer = null;
      try {
      inputMetadataNatBuffer.append(inputMetadataXML);
      long inHDMDBufferLen = inputMetadataNatBuffer.getLength();
      long inHDMDBufferAdd = inputMetadataNatBuffer.getAddress();
      // The address and length are read before the mapped file descriptor is closed. The buffer
      // itself is freed only in the finally block.
      inputMetadataNatBuffer.closeMappedFileDescriptor();
      if (isTrace) {
         logger
               .info("Loaded input metadata into native buffer. Number of bytes: ["
                     + inHDMDBufferLen + "]");
      }
      String fileType = inputMetadataInfo.getFileType();
      // The file type "SPD", in any letter case, sets bit 128 of the flags, which are passed as
      // the last int argument.
      if (fileType != null && fileType.equalsIgnoreCase("SPD")) {
         epFlags |= 128;
      }

      // A DS2 program is required, either as bytes or as a file.
      if ((ds2FileName == null || ds2FileName.length() == 0)
            && (ds2Bytes == null || ds2Bytes.length == 0)) {
         String msgDetail = MapperUtil.getResourceBundle(country, language)
               .getString("communication.ds2.file.error.txt");
         throw new IOException(msgDetail);
      }

      long ds2StoreBufferAdd;
      long ds2StoreBufferLen;
      // Load the DS2 program into a native buffer
      if (ds2Bytes != null && ds2Bytes.length > 0) {
         if (isTrace) {
            logger
                  .info("Loading DS2 program from byte array. Number of bytes: ["
                        + ds2Bytes.length + "]");
         }
         // When both a byte array and a file name are given, the byte array wins. The array is
         // then cleared in the context, so the context no longer holds the heap copy.
         storageType = NativeStorageType.MMAP.setCacheDir(cacheDir).setSize(
               ds2Bytes.length);
         ds2StoreNatBuffer = NativeBuffer.allocateMemory(storageType);
         ds2StoreNatBuffer.append(ds2Bytes);
         ds2StoreBufferAdd = ds2StoreNatBuffer.getAddress();
         ds2StoreBufferLen = ds2StoreNatBuffer.getLength();
         taskCtxt.setDs2Bytes(null);
         ds2StoreNatBuffer.closeMappedFileDescriptor();
         if (isTrace) {
            logger
                  .info("Loaded DS2 program into native buffer. Number of bytes: ["
                        + ds2StoreBufferLen + "]");
         }
      } else // ds2FileName != null
      {
         if (isTrace) {
            logger.info("Loading DS2 program from file [" + ds2FileName + "]");
         }
         // The file is read using the resolved Hadoop configuration.
         ds2StoreNatBuffer = UtilityFunctions.readFileIntoNativeBuffer(
               NativeStorageType.MMAP, ds2FileName, hadoopConfig);
         ds2StoreBufferAdd = ds2StoreNatBuffer.getAddress();
         ds2StoreBufferLen = ds2StoreNatBuffer.getLength();
         ds2StoreNatBuffer.closeMappedFileDescriptor();
         if (isTrace) {
            logger.info("Loaded DS2 program from file " + ds2FileName
                  + " into native buffer. Number of bytes: ["
                  + ds2StoreBufferLen + "]");
         }
      }

      // User formats come from the bytes first and from the file second. Their buffer is stored in
      // the task context and is not freed in the finally block below, so it outlives this method
      // and the context owns it.
      if (userFormatBytes != null && userFormatBytes.length > 0) {
         userFormatNatBufLen = userFormatBytes.length;
         storageType = NativeStorageType.MMAP.setCacheDir(cacheDir).setSize(
               userFormatNatBufLen);
         NativeBuffer userFormatNatBuffer = NativeBuffer
               .allocateMemory(storageType);
         userFormatNatBuffer.append(userFormatBytes);
         // This address pairs with userFormatNatBufLen in longArgs.
         ds2FormatNatBufAdd = userFormatNatBuffer.getAddress();
         taskCtxt.setUserFormatNatBuffer(userFormatNatBuffer);
         taskCtxt.setUserFormatBytes(null);
         userFormatNatBuffer.closeMappedFileDescriptor();
         if (isTrace) {
            logger.info("Loaded user formats into native buffer. Number of bytes: ["
                  + userFormatNatBufLen + "]");
         }
      } else {
         if (userFormatFileName != null && userFormatFileName.length() > 0) {
            NativeBuffer userFormatNatBuffer = UtilityFunctions
                  .readFileIntoNativeBuffer(NativeStorageType.MMAP,
                        userFormatFileName, hadoopConfig);
            ds2FormatNatBufAdd = userFormatNatBuffer.getAddress();
            userFormatNatBufLen = userFormatNatBuffer.getLength();
            taskCtxt.setUserFormatNatBuffer(userFormatNatBuffer);
            userFormatNatBuffer.closeMappedFileDescriptor();
            if (isTrace) {
               logger.info("Loaded user formats from file " + userFormatFileName
                     + " into native buffer. Number of bytes: ["
                     + userFormatNatBufLen + "]");
            }
         } // end if
      } // end else

      // locate the keep list file or keep list columns (if any) and load
      if (keepListFileName != null && keepListFileName.length() > 0) {
         // The keep-list file takes precedence over the column string. If the file yields an empty
         // list, the columns are not used and the keep list keeps length 0.
         KeepListConfiguration keepConfig = new KeepListConfiguration(
               keepListFileName);
         String keepList = keepConfig.get();
         if (keepList != null && keepList.length() > 0) {
            // getBytes() encodes with the JVM default charset, the same charset logged later as
            // "JVM character set".
            byte[] keepBytes = keepList.getBytes();
            keepListBufferLen = keepBytes.length;
            storageType = NativeStorageType.MMAP.setCacheDir(cacheDir)
                  .setSize(keepListBufferLen);
            keepListNatBuffer = NativeBuffer.allocateMemory(storageType);
            keepListNatBuffer.append(keepBytes);
            keepListBufferAdd = keepListNatBuffer.getAddress();
            keepListNatBuffer.closeMappedFileDescriptor();
            if (isTrace) {
               logger.info("Loaded keep list into native buffer. Number of bytes: ["
                     + keepListBufferLen + "]");
            }
         }
         keepConfig.close();
      } else if (keepListColumns != null && keepListColumns.length() > 0) {
         // The same encoding and buffering as for the file-based keep list, applied to the column
         // string itself.
         byte[] keepBytes = keepListColumns.getBytes();
         keepListBufferLen = keepBytes.length;
         storageType = NativeStorageType.MMAP.setCacheDir(cacheDir).setSize(keepListBufferLen);
         keepListNatBuffer = NativeBuffer.allocateMemory(storageType);
         keepListNatBuffer.append(keepBytes);
         keepListBufferAdd = keepListNatBuffer.getAddress();
         keepListNatBuffer.closeMappedFileDescriptor();
         if (isTrace) {
            logger.info("Loaded keep list columns into native buffer. Number of bytes: ["
                  + keepListBufferLen + "]");
         }
      }

      // locate the grid parameters (if any) and load
      if (gridParmsBytes != null) {
         // Unlike the other inputs, a non-null but empty grid array still goes through allocation
         // and is counted with length 0.
         gridParmsBufLen = gridParmsBytes.length;
         storageType = NativeStorageType.MMAP.setCacheDir(cacheDir).setSize(
               gridParmsBufLen);
         gridParmsNatBuffer = NativeBuffer.allocateMemory(storageType);
         gridParmsNatBuffer.append(gridParmsBytes);
         gridParmsBufAdd = gridParmsNatBuffer.getAddress();
         taskCtxt.setGridParmsBytes(null);
         gridParmsNatBuffer.closeMappedFileDescriptor();
         if (isTrace) {
            logger.info("Loaded grid parms into native buffer. Number of bytes: ["
                  + gridParmsBufLen + "]");
         }
      }
      // A grid file name overrides grid bytes. The buffer already built from the bytes is freed
      // and replaced, and the bytes were already cleared from the context.
      if (gridParmsFileName != null && gridParmsFileName.length() > 0) {
         if (gridParmsNatBuffer != null) {
            gridParmsNatBuffer.free();
            gridParmsNatBuffer = null;
         }
         // Only one grid buffer is live at a time, so the finally block frees just this one.
         gridParmsNatBuffer = UtilityFunctions.readFileIntoNativeBuffer(
               NativeStorageType.MMAP, gridParmsFileName, hadoopConfig);
         gridParmsBufLen = gridParmsNatBuffer.getLength();
         gridParmsBufAdd = gridParmsNatBuffer.getAddress();
         gridParmsNatBuffer.closeMappedFileDescriptor();
         if (isTrace) {
            logger.info("Loaded grid parms from file " + gridParmsFileName
                  + " into native buffer. Number of bytes: ["
                  + gridParmsBufLen + "]");
         }
      }

      // The job ID is a random UUID, an underscore and the per-JVM counter. For example, the first
      // task in a JVM gets "<uuid>_1" and the next gets "<uuid>_2".
      UUID uuid = UUID.randomUUID();
      taskCtxt.setJobID(uuid.toString() + "_" + requestNumber.incrementAndGet());
      // The requested input buffer count is replaced in the context by the computed one before it
      // is read into intArgs. The optimal row array size is narrowed to int there.
      OptimalMemoryParms optimalParms = calculateOptimalMemoryParms(
            taskCtxt.getMaxTaskMemory(), taskCtxt.getInputBuffers(),
            taskCtxt.getRecordLength(), taskCtxt.getOptimalInputBufferSize());
      taskCtxt.setInputBuffers(optimalParms.getInputBuffers());
      optimalParms.printToLog();

      logger.info("JVM character set      : "
            + Charset.defaultCharset().name());
      logger.info("JVM file encoding      : "
            + System.getProperty("file.encoding"));
      logger.info("JVM process name       : " + processName);
      logger.info("JVM process ID         : " + processID);
      logger.info("Task ID                : " + taskCtxt.getTaskID());
      logger.info("Attempt ID             : " + taskCtxt.getAttemptID());
      logger.info("Attempt Name           : " + taskCtxt.getAttemptName());
      logger.info("Job ID                 : " + taskCtxt.getJobID());
      logger.info("Task maximum memory    : " + taskCtxt.getMaxTaskMemory());
      logger.info("Output file format     : " + taskCtxt.getOutputFileFormat());
      logger.info("Client OS Name         : " + clientOSName);
      logger.info("Client OS Architecture : "
            + taskCtxt.getClientOSArchitecture());
      logger.info("Client OS Byte Order   : " + taskCtxt.getClientOSByteOrder()
            + " (1=LITTLE_ENDIAN 2=BIG_ENDIAN)");
      // Prepare for the createTaskEnvironment native method call

      short[] shortArgs = new short[] { taskCtxt.getGridMode(),
            taskCtxt.getTaskType(), taskCtxt.getTraceLevel(),
            taskCtxt.getOutputRecordFormatCode() };
      // The positions in these argument arrays are the contract with createTaskEnvironment.
      // Inserting or reordering an entry shifts every later value, and epFlags stays last in
      // intArgs.
      int[] intArgs = new int[] { taskCtxt.getInputBuffers(),
            taskCtxt.getOutputBuffers(), taskCtxt.getInputThreads(),
            taskCtxt.getOutputThreads(), taskCtxt.getComputeTKThreads(),
            taskCtxt.getMapTaskCount(), taskCtxt.getSasSessionCEI(),
            taskCtxt.getOutputCEI(),
            (int) optimalParms.getOptimalRowArraySize(),
            taskCtxt.getTktsStmtNullBehavior(), taskCtxt.getBytesPerCharacter(),
            taskCtxt.getClientOSByteOrder(), epFlags };

      // The values come in address and length pairs, in this order: metadata, grid parameters, DS2
      // program, user formats, keep list.
      long[] longArgs = new long[] { inHDMDBufferAdd, inHDMDBufferLen,
            gridParmsBufAdd, gridParmsBufLen, ds2StoreBufferAdd,
            ds2StoreBufferLen, ds2FormatNatBufAdd, userFormatNatBufLen,
            keepListBufferAdd, keepListBufferLen };
      boolean[] booleanArgs = new boolean[] { taskCtxt.isItemStore() };
      char[] charArgs = new char[] { taskCtxt.getOutputDelimiterCode(),
            taskCtxt.getOutputTextQualifierCode() };
      String[] stringArgs = new String[] { taskCtxt.getJobID(),
            taskCtxt.getOutputFileName(), taskCtxt.getOutputFileFormat(),
            taskCtxt.getClientOSName() };
      // Invoke createTaskEnvironment
         long epTaskh = createTaskEnvironment(epEnvh, shortArgs, intArgs,
               longArgs, booleanArgs, charArgs, stringArgs);
         // -1 means the native call failed. The context's task handle is reset to 0 before
         // throwing, and the finally block still frees the buffers.
         if (epTaskh == -1) {
            taskCtxt.setEpTaskh(0);
            String msgDetail = MapperUtil.getResourceBundle(country, language)
                  .getString(
                        "abnormal.termination.during.createtaskenvironment.phase.txt");
            throw new IOException(msgDetail);
         }
         taskCtxt.setEpTaskh(epTaskh);

      } finally {
         // Runs whether or not the native call succeeded. The user-format buffer is left alone
         // because the task context holds it.
         inputMetadataNatBuffer.free();
         if (keepListNatBuffer != null)
            keepListNatBuffer.free();
         if (ds2StoreNatBuffer != null)
            ds2StoreNatBuffer.free();
         if (gridParmsNatBuffer != null)
            gridParmsNatBuffer.free();
      }
      return taskCtxt;
   } // end method createTaskEnv

   /**
    * Builds the object from createIntercessor, starts it, and returns right away without waiting
    * for it.
    */
   public Alvaro executeDS2(TaskContext taskCtxt) {
      Alvaro alvaro = createIntercessor(this, taskCtxt);
      alvaro.start();
      return alvaro;
   }

   /**
    * Reads the task handle stored by createTaskEnv. If there is an output channel, it is
    * initialized and started before execute runs.
    */
   @Override
   protected void blessTheExecution(TaskContext taskCtxt) throws Exception {
      long epTaskh = taskCtxt.getEpTaskh();
      OutputInterface outputInterface = (OutputInterface) taskCtxt
            .getOutputChannel();
      try {
         if (outputInterface != null) {
            outputInterface.initialize();
            outputInterface.start();
         }
         execute(taskCtxt);
      } finally {
         // The transcode error count replaces the context's value, while the truncation count is
         // added to its running total. Both are read even when execute throws.
         taskCtxt.setTranscodeErrors(getTrancodeErrors(epTaskh));
         taskCtxt.incrementTruncationCount(getTruncations(epTaskh));
         if (outputInterface != null) {
            // The output channel is joined before the empty output buffers are flushed, and the
            // flushed count is logged.
            outputInterface.join();
            int flushCount = flushOutputEmptyBuffer(taskCtxt);
            logger.info("Output channel is finished. Flushed " + flushCount
                  + " empty output buffers.");
         }
      }
   }

}
