/*
 * Bridges Java task code to a native engine loaded through JNI. It exposes the task lifecycle
 * (connect, prepare, execute, disconnect, destroy), native memory and memory-mapped file helpers,
 * and the buffer queues that move rows between Java and native threads. Most public methods are
 * thin wrappers that pass either the shared static handle epEnvh or the per-task handle from
 * TaskContext to a protected native method. A failing return code becomes an IOException whose
 * text comes from a resource bundle chosen by country and language. Input and output buffers are
 * allocated on the first requests, registered in the TaskContext by id, then recycled through
 * blocking native queue calls, while fetch size and output metadata are cached in the TaskContext
 * under its lock objects.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.GlobalCounter;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Abstract so that subclasses supply blessTheExecution; the state shared by every task in the JVM,
 * such as the core handle, process id and locale, lives in static fields.
 */
public abstract class EPNativeInterface {
    private static final Logger logger = Logger.getLogger(EPNativeInterface.class);

    /**
     * Shared instance slot, volatile so that a reference stored by one thread is seen by the
     * others.
     */
    protected static volatile EPNativeInterface epNativeInterface = null;

    /**
     * Parsed in the static initializer from the runtime name; it stays 0 when the library fails to
     * load, because loadLibrary runs first. attachDebugger passes it with -p and uses it as the
     * temp file suffix.
     */
    protected static long processID;
    protected static String processName;

    /**
     * Handle of the core native environment, passed by every wrapper whose native method takes
     * envh; it starts at -1 and destroyCoreEnv sets it to 0.
     */
    protected static long epEnvh = -1;

    /**
     * Locale parts used on every error path to choose the resource bundle that supplies the
     * exception message texts.
     */
    protected static String country;
    protected static String language;

    /**
     * Becomes true only when the static initializer both loads the library and parses the process
     * id without throwing.
     */
    private static boolean isNativeLibraryLoaded = false;

    /**
     * Bit flags for the native put calls: the HDMD ripper and direct copy flags replace each
     * other, while the mapped-buffer flag is ORed onto either one.
     */
    final public static int FLAG_USE_HDMD_RIPPER       = 0x1;
    final public static int FLAG_MAPPED_BUFFER         = 0x2;
    final public static int FLAG_USE_DIRECT_COPY       = 0x10;
    final public static int TKEHDMD_BURNCLIENT_SPDE    = 0x80;

    static {
        // The library is loaded before the process name is read, so a link failure skips the id
        // parsing and leaves isNativeLibraryLoaded false.
        try {
            System.loadLibrary("hdepjni");
            processName = ManagementFactory.getRuntimeMXBean().getName();
            // On common JVMs the runtime name has the form pid@host, so the text before the first
            // @ is the pid; for "4321@node7" processID becomes 4321.
            processID = Long.parseLong( processName.split("@")[0] );
            logger.info( "SAS Embedded Process implementation version: " + Version.SAS_EP_LOCAL_VERSION_IMPLEMENTATION );
            isNativeLibraryLoaded = true;
        }
        catch( UnsatisfiedLinkError ex ) {
            // Only UnsatisfiedLinkError is caught, so class initialization still completes;
            // callers can check isNativeLibraryLoaded before using the natives.
            logger.warn( "SAS Embedded Process native library could not be loaded. " + ex.getMessage() );
        }
    }

    /**
     * Subclass hook run with the task context; the broad throws clause lets an implementation pass
     * any failure up to its caller.
     */
    abstract protected void blessTheExecution(TaskContext taskCtxt) throws Exception;

    public static boolean isNativeLibraryLoaded() {
        return isNativeLibraryLoaded;
    }

    /**
     * Creates the Alvaro bound to the given interface and task context, sets its name to
     * DonAlvaro, and returns it to the caller.
     */
    protected Alvaro createIntercessor(EPNativeInterface epNativeInterface, TaskContext taskCtxt) {
        Alvaro abuelo = new Alvaro(epNativeInterface, taskCtxt);
        abuelo.setName("DonAlvaro");
        return abuelo;
    }

    /**
     * Synchronized so that two threads cannot tear down the core environment at once; it destroys
     * the core environment before the TK environment, then stores 0 so that a second call skips
     * both native calls.
     */
    public synchronized void destroyCoreEnv() {
        if (epEnvh != 0) {
            destroyCoreEnvironment(epEnvh);
            destroyTKEnvironment();
            logger.info("SAS Embedded Process Core TK Environment has been destroyed.");
        }
        epEnvh = 0;
    }

    public void connect(TaskContext taskCtxt) throws IOException {
        // Connects the task's native driver; any nonzero return code becomes an IOException
        // carrying the localized connect-phase message.
        int rc = tktsDriverConnect(taskCtxt.getEpTaskh());
        if (rc != 0) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources.getString("abnormal.termination.during.connect.phase.txt");
            throw new IOException(msgDetail);
        }
        logger.info("SAS Embedded Process task is now connected.");
    }

    public void disconnect(TaskContext taskCtxt) throws IOException {
        long epTaskh = taskCtxt.getEpTaskh();
        // A task handle of 0 means there is no native task environment (destroyTaskEnv stores 0),
        // so the native disconnect is skipped without error.
        if (epTaskh != 0) {
            int rc = tktsDriverDisconnect(taskCtxt.getEpTaskh());
            if (rc != 0) {
                ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                        EPNativeInterface.language);
                String msgDetail = resources
                        .getString("abnormal.termination.during.disconnect.phase.txt");
                throw new IOException(msgDetail);
            }
            logger.info("SAS Embedded Process task is now disconnected.");
        }
    }

    /**
     * Teardown order is the Java-held input and output native buffers first, then the thread
     * records and the user format buffer, and the native task environment last.
     */
    public void destroyTaskEnv(TaskContext taskCtxt) throws IOException {
        long epTaskh = taskCtxt.getEpTaskh();

        // The free methods return how many buffers they released; a count of zero means none had
        // been allocated, and nothing is logged.
        int count = taskCtxt.freeInputBuffers();
        if (count > 0) {
            logger.info("Released " + count + " input native buffers.");
        }

        count = taskCtxt.freeOutputBuffers();
        if (count > 0) {
            logger.info("Released " + count + " output native buffers.");
        }

        taskCtxt.clearThreadInfo();

        // Release resources allocated to the user format (if necessary)
        if (taskCtxt.getUserFormatNatBuffer() != null) {
            taskCtxt.getUserFormatNatBuffer().free();
            // Set to null after freeing, so a repeated destroy finds no buffer and cannot free it
            // twice.
            taskCtxt.setUserFormatNatBuffer(null);
            logger.info("Released user format native buffer.");
        }

        if (epTaskh != 0) {
            int rc = destroyTaskEnvironment(epTaskh);
            // The handle is cleared before rc is checked, so even a failed destroy leaves the
            // context with no task handle and later disconnect or destroy calls skip native work.
            taskCtxt.setEpTaskh(0);
            if (rc != 0) {
                ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                        EPNativeInterface.language);
                String msgDetail = resources
                        .getString("abnormal.termination.during.destroytaskenv.phase.txt");
                throw new IOException(msgDetail);
            }
        }

        logger.info("SAS Embedded Process Task Environment has been destroyed.");
    }

    public boolean setEnvironmentVariable(String name, String value) {
        // Returns the native setEnv result unchanged; no check is made on the Java side.
        return setEnv(name, value);
    }

    public long tkmAlloc(long bytesToAllocate) {
        // The tkm wrappers all pass the shared core handle, so they depend on the core
        // environment; addresses go in and come out as plain longs.
        return tkmAlloc(EPNativeInterface.epEnvh, bytesToAllocate);
    }

    public long tkmRealloc(long address, long length) {
        return tkmRealloc(EPNativeInterface.epEnvh, address, length);
    }

    public void tkmRelease(long address) {
        tkmRelease(EPNativeInterface.epEnvh, address);
    }

    public int createDS2OutputDataFile(TaskContext taskContext) throws IOException {
        int fd = createDS2OutputDataFile(taskContext.getEpTaskh(), taskContext.getMMapCacheDir());
        // A negative descriptor from native code means the output file could not be created in the
        // task's mmap cache directory.
        if (fd < 0) {
            throw new IOException("Failed to create DS2 output data file in native code.");
        }
        return fd;
    }

    public long [] mmapDS2OutputDataFile(TaskContext taskContext) {
        // The returned array comes straight from native code; its layout is not checked here.
        return mmapDS2OutputDataFile(taskContext.getEpTaskh());
    }

    /**
     * Maps a new file in the given folder.
     *
     * @param cacheFolder
     *            Folder location where a new file will be placed.
     * @param length
     *            minimum initial size of the file in bytes.
     * @return long [] containing address, file descriptor and capacity of the new file.
     */
    public long[] mmap(String cacheFolder, long length) {
        return mmap(EPNativeInterface.epEnvh, cacheFolder, length);
    }

    /**
     * Remaps an existing mapped file to a new length.
     *
     * @param address
     *            Address of old file.
     * @param oldLength
     *            Old length of file.
     * @param newLength
     *            New minimum length of file.
     * @param mapFd
     *            map file descriptor of open file.
     * @return long [] containing new address, mapFd and capacity.
     */
    public long[] mremap(long address, long oldLength, long newLength, int mapFd) {
        return mremap(EPNativeInterface.epEnvh, address, oldLength, newLength, mapFd);
    }

    /**
     * Unmaps a mapped file.
     *
     * @param mapFd
     *            map file descriptor of open file.
     * @param address
     *            Address of old file.
     * @param length
     *            Length of file.
     * @return 0 if successful.
     */
    public int munmap(int mapFd, long address, long length) {
        return munmap(EPNativeInterface.epEnvh, mapFd, address, length);
    }

    public void closeMappedFileDescriptor(int mapFd) {
        // Closes only the descriptor; the mapping itself is released separately through munmap.
        closeMappedFileDescriptor(epEnvh, mapFd);
    }

    protected OptimalMemoryParms calculateOptimalMemoryParms(long availableMemorySizeBytes, int computeTKThreads,
            long defaultSortBufferSize, long optimalSortBufferSize) {
        // Builds the memory sizing from the available bytes, the compute thread count and both
        // sort buffer sizes; being protected, subclasses can override it.
        return new OptimalMemoryParms(availableMemorySizeBytes, computeTKThreads, defaultSortBufferSize,
                optimalSortBufferSize);
    }
    
    //
    //  QUEUE methods
    // 

    public int getBufferFromQueue(long qh) {
        // Returns the buffer id taken from the given queue, using the shared core handle instead
        // of a task handle.
        return getBufferFromQueue(EPNativeInterface.epEnvh, qh);
    }

    public void queueDone(long qh) throws IOException {
        // A false native result becomes an IOException that names the queue handle.
        boolean isSuccess = queueDone(EPNativeInterface.epEnvh, qh);
        if (!isSuccess) {
            throw new IOException("Failed to signal queue done on queue: " + qh);
        }
    }

    public void putBufferInQueue(NativeBuffer nativeBuffer, long queueHandle, long phantomBuffer) throws IOException {
        // Describes the buffer to the native queue by id, address, length, capacity and row array
        // size, with the flags argument fixed at 0.
        boolean isSuccess = putBufferInQueue(EPNativeInterface.epEnvh, queueHandle, phantomBuffer, nativeBuffer.getId(),
                nativeBuffer.getAddress(), nativeBuffer.getLength(), nativeBuffer.getCapacity(),
                nativeBuffer.getRowArraySize(), 0);
        if (!isSuccess) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources
                    .getString("epinterface.failed.put.buffer.in.queue.txt");
            throw new IOException(msgDetail);
        }
    }

    /**
     * The first inputBuffers calls each allocate a new buffer; after that every call blocks in
     * native code until a used buffer is returned. With inputBuffers 3, calls one to three
     * allocate ids 0, 1 and 2, and call four waits.
     */
    public NativeBuffer getInputEmptyBuffer(TaskContext taskContext) throws IOException {
        // With zero input buffers there is nothing to hand out, so the call fails before touching
        // native code.
        if (taskContext.getInputBuffers() == 0) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                     EPNativeInterface.language);
             String msgDetail = resources.getString("epinterface.inputbuffers.cannot.be.zero.txt");
             throw new IOException(msgDetail);
         }
        
        // inLock guards the allocation count and the buffer array, so two concurrent callers never
        // allocate the same id.
        synchronized (taskContext.inLock) {
            taskContext.inEmptyBufferGets++;

            // The array that holds the buffers by id is created on the first call, before any
            // buffer is stored in it.
            if (taskContext.inBufferCount == 0) {
                taskContext.setInputNativeBuffersArray();
            }

            if (taskContext.inBufferCount < taskContext.inputBuffers) {
                // If all the input buffers have not been allocated yet,
                // allocate the next one and return it
                NativeBuffer nativeBuffer = NativeBuffer.allocateMemory(
                        NativeStorageType.getDefault().setSize(taskContext.getInBufferCapacity()));
                // The id equals the array slot, which is how an id later returned by
                // getInEmptyBuffer is mapped back to this object.
                nativeBuffer.setId(taskContext.inBufferCount);

                taskContext.setInputNativeBufferAt(nativeBuffer, taskContext.inBufferCount);
                taskContext.inBufferCount++;
                return nativeBuffer;
            }
        }

        // All available input buffers have been allocated
        // Get the next empty buffer from the input queue (this will
        // block until a buffer is available)
        long t1 = System.nanoTime();
        // The blocking wait runs outside inLock so other threads can still allocate or update
        // counters; only the elapsed nanoseconds are added under the lock.
        int id = getInEmptyBuffer(taskContext.getEpTaskh());
        long waited = System.nanoTime() - t1;
        synchronized (taskContext.inLock) {
            taskContext.inputGetEmptyBufferWaitTime += waited;
        }

        // Any id outside 0 to inputBuffers-1, negative values included, is treated as a failed
        // get.
        if (id >= 0 && id < taskContext.inputBuffers) {
            NativeBuffer nativeBuffer = taskContext.getInputNativeBufferAt(id);
            // Reset before reuse so the caller starts from an empty buffer rather than the
            // previous contents.
            nativeBuffer.reset();
            return nativeBuffer;
        } else {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources.getString("epinterface.failed.get.empty.input.buffer.txt");
            throw new IOException(msgDetail);
        }
    }

    /**
     * Record format 10 selects direct copy instead of the HDMD ripper, and MMAP storage adds the
     * mapped flag; an MMAP buffer with format 10 sends 0x10 | 0x2 = 0x12.
     */
    public void putInputFilledBuffer(TaskContext taskContext, NativeBuffer nativeBuffer) throws IOException {
        int flags = FLAG_USE_HDMD_RIPPER;
        if (nativeBuffer.getRecordFormat() == 10) {
            flags = FLAG_USE_DIRECT_COPY;
        }

        if (nativeBuffer.getStorageType() == NativeStorageType.MMAP) {
            flags |= FLAG_MAPPED_BUFFER;
        }

        synchronized (taskContext) {
            // Counted before the native call, so a put that fails is still included in
            // inFilledBufferPuts.
            taskContext.inFilledBufferPuts++;
        }

        boolean isSuccess = putInFilledBuffer(taskContext.getEpTaskh(), nativeBuffer.getId(), nativeBuffer.getAddress(),
                nativeBuffer.getLength(), nativeBuffer.getCapacity(), nativeBuffer.getRowArraySize(), flags,
                nativeBuffer.getMapFileDescriptor());

        if (!isSuccess) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources
                    .getString("epinterface.failed.put.filled.input.buffer.txt");
            throw new IOException(msgDetail);
        }
    }

    /**
     * Returns the next filled output buffer, or null once native code signals the end. While fewer
     * than outputBuffers exist, each call first allocates one 8192-byte buffer and queues it as
     * empty, so native writers have buffers to fill.
     */
    public NativeBuffer getOutputFilledBuffer(TaskContext taskContext) throws IOException {
        // Zero output buffers is rejected up front, before any allocation or native wait.
        if (taskContext.outputBuffers == 0) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources.getString("epinterface.outputbuffers.cannot.be.zero.txt");
            throw new IOException(msgDetail);
        }

        synchronized (taskContext.outLock) {
            taskContext.outFilledBufferGets++;

            if (taskContext.outBufferCount == 0) {
                // The array that holds output buffers by id is created on the first call, before
                // any buffer is stored in it.
                taskContext.setOutputNativeBuffersArray();
            }

            if (taskContext.outBufferCount < taskContext.outputBuffers) {
                // If all the output buffers have not been allocated yet,
                // allocate the next one and hand it to the queue as empty
                NativeBuffer nativeBuffer = NativeBuffer.allocateMemory(
                        NativeStorageType.getDefault().setSize(8192L));
                nativeBuffer.setId(taskContext.outBufferCount);

                taskContext.setOutputNativeBufferAt(nativeBuffer, taskContext.outBufferCount);
                // The buffer is queued as empty before the count is raised; if the put throws,
                // outBufferCount stays the same and the next call allocates that id again.
                putOutputEmptyBuffer(taskContext, nativeBuffer);
                taskContext.outBufferCount++;
            }
        }

        // Get the next filled output buffer (this will block until a
        // buffer is available)
        long t1 = System.nanoTime();
        // The returned array holds eight values in order: address, id, length, capacity, row array
        // size, realloc count, record format and native record length.
        long [] rc = getOutFilledBuffer(taskContext.getEpTaskh());
        long waited = System.nanoTime() - t1;
        synchronized (taskContext.outLock) {
            taskContext.outputGetFilledBufferWaitTime += waited;
        }
        long address = rc[0];
        int id = (int) rc[1];
        long length = rc[2];
        long capacity = rc[3];
        int rowArraySize = (int) rc[4];
        int reallocCount = (int) rc[5];
        short recordFormat = (short) rc[6];
        int natRecordLen = (int) rc[7];

        // id and length both -1 is the end-of-data signal; returning null tells the caller that no
        // more filled buffers will come.
        if (id == -1 && length == -1) {
            return null;
        }

        if (id >= 0 && id < taskContext.outputBuffers) {
            NativeBuffer nativeBuffer = taskContext.getOutputNativeBufferAt(id);
            // Native code may have moved or grown the buffer, so each field is copied from the
            // returned array onto the Java object before it is returned.
            nativeBuffer.setAddress(address);
            nativeBuffer.setId(id);
            nativeBuffer.setCapacity(capacity);
            nativeBuffer.setLength(length);
            nativeBuffer.setRowArraySize(rowArraySize);
            nativeBuffer.setReallocCount(reallocCount);
            nativeBuffer.setRecordFormat(recordFormat);
            nativeBuffer.setNativeRecordLength(natRecordLen);
            return nativeBuffer;
        } else {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources
                    .getString("epinterface.failed.get.filled.output.buffer.txt");
            throw new IOException(msgDetail);
        }

    }

    public void putOutputEmptyBuffer(TaskContext taskContext, NativeBuffer nativeBuffer) throws IOException {
        synchronized (taskContext) {
            taskContext.outEmptyBufferPuts++;
        }

        boolean isSuccess;
        // A null buffer is sent as a sentinel, with id, address, length, capacity and descriptor
        // -1 and flags 0; real buffers get their flags chosen as in putInputFilledBuffer.
        if (nativeBuffer == null) {
            isSuccess = putOutEmptyBuffer(taskContext.getEpTaskh(), -1, -1, -1, -1, 0, -1);
        } else {
            int flags = FLAG_USE_HDMD_RIPPER;
            if (nativeBuffer.getRecordFormat() == 10) {
                flags = FLAG_USE_DIRECT_COPY;
            }

            if (nativeBuffer.getStorageType() == NativeStorageType.MMAP) {
                flags |= FLAG_MAPPED_BUFFER;
            }

            isSuccess = putOutEmptyBuffer(taskContext.getEpTaskh(), nativeBuffer.getId(), nativeBuffer.getAddress(),
                    nativeBuffer.getLength(), nativeBuffer.getCapacity(), flags, nativeBuffer.getMapFileDescriptor());
        }

        // A false result from either branch becomes an IOException with the localized empty-output
        // message.
        if (!isSuccess) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources.getString("epinterface.failed.put.empty.output.buffer.txt");
            throw new IOException(msgDetail);
        }
    }

    //
    // QUEUE MONITORING
    //

    public int inputEmptyBufferIncrementWriter(TaskContext taskContext) {
        // producer increments its writer count by number of consumers
        return inEmptyBufferIncrementWriter(taskContext.getEpTaskh(), taskContext.getComputeTKThreads());
    }

    public int inputFilledBufferIncrementWriter(TaskContext taskContext) {
        // consumer increments its writer count by one
        return inFilledBufferIncrementWriter(taskContext.getEpTaskh(), 1);
    }

    /**
     * The output filled queue is raised by the compute thread count, as the input empty queue is,
     * while the other two queues are raised by one.
     */
    public int outputFilledBufferIncrementWriter(TaskContext taskContext) {
        return outFilledBufferIncrementWriter(taskContext.getEpTaskh(), taskContext.getComputeTKThreads());
    }

    public int outputEmptyBufferIncrementWriter(TaskContext taskContext) {
        return outEmptyBufferIncrementWriter(taskContext.getEpTaskh(), 1);
    }

    public int inputFilledBufferWriterDone(TaskContext taskContext) {
        // Tells the input filled queue that one writer is finished; the native return code is
        // passed back unchanged.
        return inFilledBufferWriterDone(taskContext.getEpTaskh());
    }

    public int outputEmptyBufferWriterDone(TaskContext taskContext) {
        return outEmptyBufferWriterDone(taskContext.getEpTaskh());
    }

    public int initializeInputQueueWriters(TaskContext taskContext) {
        // The native return code is returned without any check, so the caller decides what a
        // nonzero value means.
        return initializeInputQueueWriters(taskContext.getEpTaskh());
    }

    public int initializeOutputQueueWriters(TaskContext taskContext) {
        return initializeOutputQueueWriters(taskContext.getEpTaskh());
    }

    public int flushOutputEmptyBuffer(TaskContext taskContext) throws IOException {
        int flushCount = flushOutEmptyBuffer(taskContext.getEpTaskh());
        // A negative native result is a failure; zero or more is the number of buffers flushed,
        // and that number is returned.
        if (flushCount < 0) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources
                    .getString("epinterface.failed.flush.empty.output.buffer.txt");
            throw new IOException(msgDetail);
        }
        return flushCount;
    }

    public byte[] getOutputMetadataBytes(TaskContext taskCtxt) throws IOException {
        byte[] outputMetadata = getOutputMetaData(taskCtxt.getEpTaskh());
        // A null array and an empty array from native code are both treated as failed metadata
        // generation.
        if (outputMetadata == null || outputMetadata.length == 0) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources
                    .getString("abnormal.termination.during.getoutputmetadata.phase.txt");
            throw new IOException(msgDetail);
        }
        
        // At trace level 10 or higher the raw XML is logged, decoded with the platform default
        // charset.
        if (taskCtxt.getTraceLevel() >= 10) {
            logger.info("OUTPUT HDMD directly from EP Native call to getOutputMetdata():\n" + new String(outputMetadata));
        }
        
        return outputMetadata;
    }

    public void writeOutputMetadata(TaskContext taskContext) throws IOException {
        // Only task 0 writes, and only when the write flag is set and the grid mode is not 2;
        // every other task just logs. A null file name means no output path was given.
        if (taskContext.isWriteOutputMetadata() && taskContext.getTaskID() == 0 && taskContext.getGridMode() != 2 ) {
            MetadataInfo outputMetadataInfo = taskContext.getOutputMetadataInfo();

            String fileName = taskContext.getOutputMetadataFileName();
            if (fileName != null) {
                FileMetadata.writeMetadataToFile(outputMetadataInfo.getHdmdBytes(), fileName);
                logger.info("Task ID " + taskContext.getTaskID() + " wrote output metadata to " + fileName);
            }
            else {
                logger.info("Output metadata was not specified.");
            }
        }
        else {
            logger.info("Task ID " + taskContext.getTaskID() + " does not write output metadata.");
        }
    }

    public MetadataInfo getOutputMetadataInfo(TaskContext taskContext) throws IOException {

        // The first caller under metaLock fetches and parses the native metadata and stores it in
        // the context; later callers get that same object.
        synchronized (taskContext.metaLock) {

            // Check to see if metadata has already been requested. If so,
            // use the same metadata.
            MetadataInfo outputMetadataInfo = taskContext.getOutputMetadataInfo();
            if (outputMetadataInfo == null) {
                // This is the first time requesting the output metadata
                byte [] metadataBuffer = getOutputMetadataBytes(taskContext);
                return loadIntoMetadataInfo(taskContext, metadataBuffer);
            }
            else {
                return outputMetadataInfo;
            }
        }
    }

    /**
     * Unlike getOutputMetadataInfo, this always fetches fresh bytes. It renames the output columns
     * through JAXB objects, writes them back as XML, and overwrites the cached metadata in the
     * context.
     */
    public MetadataInfo getOutputMetadataInfoWithRenames(TaskContext taskContext) throws IOException{

        synchronized (taskContext.metaLock) {
            byte [] metadataBuffer = getOutputMetadataBytes(taskContext);

            // Load the generated xml into JAXB objects and rename the
            // output columns.
            Hdmd hdmd;
            try {
                try( ByteArrayInputStream bis = new ByteArrayInputStream( metadataBuffer ); ) {
                    hdmd = HdmdFactory.createHdmd( bis );
                }
            } catch (JAXBException ex) {
                // JAXB parse failures are wrapped so that callers see only IOException.
                throw new IOException(ex);
            }
            MetadataHelper.renameOutputColumns(taskContext, hdmd);

            // Transform the HDMD jaxb objects back to xml bytes.
            byte [] bytes = HdmdFactory.createXml(hdmd);
            return loadIntoMetadataInfo(taskContext, bytes);
        }
    }

    public int getFetchSize(TaskContext taskCtxt) throws IOException {
        synchronized (taskCtxt.fetchLock) {
            int fetchSize = taskCtxt.getFetchSize();
            // Asked of native code once per context; prepare stores -1 after a failure, so a later
            // call skips the native request.
            if (fetchSize == Integer.MIN_VALUE) {
                /*
                 * fetchSize of +ve value is num records to fetch. fetchSize of = 0 means no records. fetchSize of -ve
                 * value indicates an error. fetchSize == Integer.MIN_VALUE means it has not been requested yet.
                 */
                fetchSize = getFetchSize(taskCtxt.getEpTaskh());
                taskCtxt.setFetchSize(fetchSize);

                if (fetchSize > 0) {
                    long recordLength = taskCtxt.getInputMetadataInfo().getEstimatedRecordLength();
                    long natRecordLength = taskCtxt.getNativeInputRecordLength();
                    
                    logger.info("Estimated record length: " + recordLength + ". Native record length: " + natRecordLength);
                    
                    // We use the longer of the two lengths as the record
                    // length. This should give a bit of extra room for safety.
                    recordLength = (natRecordLength > recordLength) ? natRecordLength : recordLength;
                    // Capacity is the fetch size times the longer record length, plus ten percent.
                    // For fetch 1000, estimate 200 and native 240 this gives 1000 * 240 * 1.1 =
                    // 264000 bytes, narrowed to int.
                    int inBufferCapacity = (int) ((double) (fetchSize * recordLength) * 1.1);
                    taskCtxt.setRecordLength(recordLength);
                    taskCtxt.setInBufferCapacity(inBufferCapacity);

                    ResourceBundle resources = MapperUtil
                            .getResourceBundle(EPNativeInterface.country, EPNativeInterface.language);
                    // The total shown is capacity times the input buffer count; with 4 buffers,
                    // 264000 * 4 = 1056000 bytes.
                    String msgDetail = MessageFormat.format(
                            resources.getString("info.display.fetch.size.message.txt"), fetchSize,
                            taskCtxt.inputBuffers, inBufferCapacity * taskCtxt.inputBuffers);
                    
                    logger.info(msgDetail);
                } else if (fetchSize == 0) {
                    logger.warn("No data will be read. Fetch size is not greater than 0.");
                } else {
                    logger.error("An error occured during DS2 execution.");
                }
            }
        }

        // Read outside the lock from the cached value, so every caller, not only the one that
        // asked native code, gets the exception for -1; other negative values are returned as they
        // are.
        if (taskCtxt.getFetchSize() == -1) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources
                    .getString("abnormal.termination.during.prepare.phase.fetchsize.txt");
            throw new IOException(msgDetail);
        }

        return taskCtxt.getFetchSize();
    }

    /**
     * Prepares the program in native code, copies each column's offset and indicator layout onto
     * the input column metadata, and stores the native record length that getFetchSize later
     * compares with the estimate.
     */
    public void prepare(TaskContext taskCtxt) throws IOException {
        if ( tktsPrepare(taskCtxt.getEpTaskh()) != 0 ) {
            synchronized (taskCtxt.fetchLock) {
                // Storing -1 makes getFetchSize throw instead of asking native code after a failed
                // prepare.
                taskCtxt.setFetchSize(-1);
            }
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                    EPNativeInterface.language);
            String msgDetail = resources.getString("abnormal.termination.during.prepare.phase.txt");
            throw new IOException(msgDetail);
        }

        // Groups of (ordinal, offset, indicator offset, indicator length),
        // followed by the native record length as the last element
        long [] retArray = getHdmdColumnsOffset(taskCtxt.getEpTaskh());
        
        ColumnMetadataInfo colMetaArray [] = taskCtxt.getInputMetadataInfo().getColumns();
        
        int ptr = 0;
        // The loop stops before the last element, which holds the record length; with 9 elements,
        // groups at 0-3 and 4-7 are read and element 8 is the length.
        while ( ptr < retArray.length - 1 ) {
            int ordinal = (int)retArray[ptr++];
            int offset = (int)retArray[ptr++];
            int indOffset = (int)retArray[ptr++];
            int indLength = (int)retArray[ptr++];
        
            // Ordinals are 1-based indexes into the column array; entries with ordinal zero or
            // less are still read to keep the position but are not applied.
            if ( ordinal > 0 ) {
                ColumnMetadataInfo column = colMetaArray[(int)(ordinal - 1)];
                column.setOffset( offset );
                column.setIndOffset( indOffset );
                column.setIndLength( indLength );
                if ( logger.isDebugEnabled() ) {
                    logger.debug("ORDINAL       : " + column.getOrdinal() + " " + column.getName());
                    logger.debug("  CHAR/BUF/BYTE : " + column.getCharLength() + " / " + column.getBufferLength() + " / " + column.getByteLength());
                    logger.debug("  OFFSET        : " + column.getOffset());
                    logger.debug("  INDOFFSET     : " + column.getIndOffset());
                    logger.debug("  INDLENGTH     : " + column.getIndLength());
                }
            }
        }
        
        // The last element is the record length of a native input row, which is stored separately
        // from the column entries.
        taskCtxt.setNativeInputRecordLength( retArray[retArray.length-1] );
        
        logger.info("DS2 program is now prepared and ready for execution.");
    }

    /**
     * Sums splits, records and bytes over the input thread records, skipping null entries. The
     * summary is logged only when records or bytes were seen, but counters go to the Reporter
     * whenever one is present.
     */
    public void printInputTaskSummary(TaskContext taskCtxt) {
        long splitCount = 0;
        long inputRecords = 0;
        long inputBytes = 0;
        double time;

        Reporter reporter = taskCtxt.getReporter();

        Iterator<ThreadInfo> it = taskCtxt.getInputThreadInfoVector().iterator();
        while (it.hasNext()) {
            ThreadInfo threadInfo = it.next();
            if (threadInfo != null) {
                splitCount += threadInfo.getSplitCount();
                inputRecords += threadInfo.inputRecords;
                inputBytes += threadInfo.inputBytesCount;
            }
        }

        if (inputRecords > 0 || inputBytes > 0) {
            logger.info("Task INPUT Summary:");
            logger.info("  Task status ..................: " + (!taskCtxt.isFailed() ? "SUCCEEDED" : "FAILED"));
            logger.info("  Number of input threads ......: " + taskCtxt.getInputThreads());
            logger.info("  Number of compute threads ....: " + taskCtxt.getComputeTKThreads());
            logger.info("  Number of splits .............: " + splitCount);

            logger.info("  Input records ................: " + inputRecords);
            logger.info("  Input bytes ..................: " + inputBytes);
            logger.info("  Transcode errors .............: " + taskCtxt.getTranscodeErrors());
            logger.info("  Truncation errors ............: " + taskCtxt.getTruncationCount());
            logger.info("  Input buffer reallocations ...: " + taskCtxt.getInputBufferReallocations());

            if (taskCtxt.getTraceLevel() >= 10) {
                // Wait time is stored in nanoseconds, so dividing by one million gives
                // milliseconds; 2500000 ns is logged as 2.5 ms.
                time = taskCtxt.getInputGetEmptyBufferWaitTime() / 1000000.0;
                logger.info("  Get empty input buffer wait ..: " + time + " ms.");
                logger.info("  Get empty input count ........: " + taskCtxt.inEmptyBufferGets);
            }
            
            if (taskCtxt.getPartitionID() >= 0) {
                logger.info("  Partition ID .................: " + taskCtxt.getPartitionID());
            }
        }

        if (reporter != null) {
            reporter.incrCounter(GlobalCounter.INPUT_RECORDS, inputRecords);
            reporter.incrCounter(GlobalCounter.INPUT_BYTES, inputBytes);
            reporter.incrCounter(GlobalCounter.TRANSCODE_ERRORS, taskCtxt.getTranscodeErrors());
            reporter.incrCounter(GlobalCounter.TRUNCATIONS, taskCtxt.getTruncationCount());
        }
    }
    
    /**
     * Sums records and bytes over the output thread records; details are logged only when some
     * bytes were written, while Reporter counters are added whenever a Reporter exists.
     */
    public void printOutputTaskSummary(TaskContext taskCtxt) {
        long outputRecords = 0;
        long outputBytes = 0;
        double time;

        Reporter reporter = taskCtxt.getReporter();

        Iterator<ThreadInfo> it = taskCtxt.getOutputThreadInfoVector().iterator();
        while (it.hasNext()) {
            ThreadInfo threadInfo = it.next();
            outputRecords += threadInfo.outputRecords;
            outputBytes += threadInfo.outputBytesCount;
        }

        logger.info("Task OUTPUT Summary:");
        if (outputBytes > 0) {
            logger.info("  Writer status ................: " + (!taskCtxt.isFailed() ? "SUCCEEDED" : "FAILED"));
            logger.info("  Number of output threads .....: " + taskCtxt.getOutputThreads());
            logger.info("  Output records ...............: " + outputRecords);
            logger.info("  Output bytes .................: " + outputBytes);
            logger.info("  Output buffer reallocations ..: " + taskCtxt.getOutputBufferReallocations());

            if (taskCtxt.getTraceLevel() >= 10) {
                // Wait time is stored in nanoseconds, so dividing by one million gives
                // milliseconds for the log line.
                time = taskCtxt.getOutputGetFilledBufferWaitTime() / 1000000.0;
                logger.info("  Get filled output buffer wait : " + time + " ms.");
                logger.info("  Get filled output count ......: " + taskCtxt.outFilledBufferGets);
            }
            
            if (taskCtxt.getPartitionID() >= 0) {
                logger.info("  Partition ID .................: " + taskCtxt.getPartitionID());
            }
        } else {
            logger.info("  This task produced no output records.");
        }

        if (reporter != null) {
            reporter.incrCounter(GlobalCounter.OUTPUT_RECORDS, outputRecords);
            reporter.incrCounter(GlobalCounter.OUTPUT_BYTES, outputBytes);
        }
    }
    
    public long [] getHdmdColumnsOffset(TaskContext taskCtxt) {
        // Same native call that prepare uses, returning the raw groups of ordinal, offset,
        // indicator offset and indicator length with the record length last.
        return getHdmdColumnsOffset(taskCtxt.getEpTaskh());
    }

    public CipherInfo decodePassword( CipherInfo sasEncodedPasswordCipherInfo ) throws IOException {
        // The string returned by deCrypt is decoded natively with the core handle, and the result
        // is wrapped in a new CipherInfo.
        String epPwd = decodePassword( epEnvh, sasEncodedPasswordCipherInfo.deCrypt() );
        return( new CipherInfo( epPwd ) );
    }

    //
    // UTILITY methods
    //

    // Parses the metadata xml and stores it in the task context.
    private MetadataInfo loadIntoMetadataInfo(TaskContext taskCtxt, byte [] xml) throws IOException {
        // Stores the raw XML and the parsed info in the context, setting the parsed info's input
        // directory to the task's output file name; both callers hold metaLock.
        FileMetadata fileMeta = new FileMetadata();
        MetadataInfo outputMetadataInfo = fileMeta.getMetadata(xml);
        outputMetadataInfo.setInputDir(taskCtxt.getOutputFileName());
        taskCtxt.setOutputMetadataXML(xml);
        taskCtxt.setOutputMetadataInfo(outputMetadataInfo);
        return outputMetadataInfo;
    }


    protected void execute(TaskContext taskContext) throws IOException {
        // A nonzero return from native execution becomes an IOException carrying the localized
        // execute-phase message.
        if (tktsExecute(taskContext.getEpTaskh()) != 0) {
            ResourceBundle resources = MapperUtil.getResourceBundle(EPNativeInterface.country,
                EPNativeInterface.language);
            String msgDetail = resources
                .getString("abnormal.termination.during.execute.phase.txt");
            throw new IOException(msgDetail);
        }
    }

    /**
     * A debugger is started only when both the path and the display are non-empty; the method then
     * always waits about six seconds before returning.
     */
    protected void attachDebugger(String cprPath, String display, String cprHome) throws IOException {
        logger.info("SAS Embedded Process waiting for debugger.");
        
        if ( cprPath != null && cprPath.length() > 0 && display != null && display.length() > 0) {
            // Temp file named with the process id as suffix; deleteOnExit removes it when the JVM
            // exits.
            File scriptFile = File.createTempFile("sasepcpron", EPNativeInterface.processID + "");
            scriptFile.deleteOnExit();
 
            PrintWriter out = new PrintWriter( scriptFile  );

            // The script exports DISPLAY and, if given, HOME, then runs the debugger against this
            // process id.
            out.println("export DISPLAY=" + display);
            if ( cprHome != null && cprHome.length() >0 ) {
                out.println("export HOME=" + cprHome);
            }
            out.println(cprPath + " -p " + processID + " -display " + display + " -geometry 1200x1600+1000 -font 10x20");
            out.flush();
            out.close();
            
            Vector<String> commands = new Vector<String>();
            commands.add("bash");
            commands.add(scriptFile.getAbsolutePath());
            logger.info("Staring CPR process: " + cprPath + " -p " + processID + " -display " + display);
            ProcessBuilder procBuilder = new ProcessBuilder(commands);
            // A null directory makes the child run in the current working directory; the started
            // process is not waited on.
            procBuilder.directory(null);
            procBuilder.start();
        }
        
        try {
            // count-- > 0 starting at 6 runs six one-second sleeps; an interrupt ends the wait
            // early and is only logged.
            short count = 6; 
            while (count-- > 0) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            logger.error( e.getMessage() );
        }
        
        logger.info("SAS Embedded Process is moving on...");
    }

    /**
     * In these native entry points, parameters named cfg take the per-task handle from
     * TaskContext.getEpTaskh and those named envh take the shared core handle, matching how the
     * wrappers above call them.
     */
    protected native long embeddedBootstrap(String epLogLevel, long logFlags);

    protected native long createTaskEnvironment(long envh, short [] weCopy, int[] numeric,
            long[] memory, boolean[] dsProperties, char[] language, String[] hadoop);

    protected native int destroyTaskEnvironment(long cfg);

    protected native boolean destroyCoreEnvironment(long envh);

    protected native boolean destroyTKEnvironment();

    protected native int tktsDriverConnect(long cfg);

    protected native int tktsPrepare(long cfg);

    protected native int tktsDriverDisconnect(long cfg);

    protected native int tktsExecute(long cfg);

    protected native boolean queueDone(long envh, long queueHandle);

    protected native int getBufferFromQueue(long envh, long queueHandle);

    protected native boolean putBufferInQueue(long envh, long queueHandle,
                                                     long phantomBuffer, int bufBufferID, long address,
                                                     long length, long capacity, int rowArraySize, int flags);

    /**
     * Blocks until an empty input buffer is available and returns its id, as getInputEmptyBuffer
     * relies on.
     */
    protected native int getInEmptyBuffer(long cfg);

    protected native boolean putInFilledBuffer(long cfg, int bufferID, long address,
                                               long length, long capacity, int rowArraySize, int flags,
                                               int mapFileDescriptor);

    /**
     * Returns the eight-value array that getOutputFilledBuffer unpacks into a buffer.
     */
    protected native long[] getOutFilledBuffer(long cfg);

    protected native boolean putOutEmptyBuffer(long cfg, int bufferID, long address,
                                               long length, long capacity, int flags, int mapFileDescriptor);

    protected native int inFilledBufferIncrementWriter(long cfg, int incr);

    protected native int outEmptyBufferIncrementWriter(long cfg, int incr);

    protected native int inEmptyBufferIncrementWriter(long cfg, int incr);

    protected native int outFilledBufferIncrementWriter(long cfg, int incr);

    protected native int inFilledBufferWriterDone(long cfg);

    protected native int outEmptyBufferWriterDone(long cfg);

    protected native int initializeInputQueueWriters(long cfg);

    protected native int initializeOutputQueueWriters(long cfg);

    protected native int flushOutEmptyBuffer(long cfg);

    protected native byte[] getOutputMetaData(long cfg);

    protected native int getTruncations(long cfg);

    protected native int getTrancodeErrors(long cfg);

    protected native int getFetchSize(long cfg);

    protected native int createDS2OutputDataFile(long cfg, String dirPath);

    protected native long [] mmapDS2OutputDataFile(long cfg);

    protected native long [] mremap(long envh, long oldAddress,
                                                    long oldLength,
                                                    long newLength,
                                                    int mapFileDescriptor);

    protected native long [] mmap(long envh, String dirPath, long initialLength);

    protected native int munmap(long envh, int mapFileDescriptor, long oldAddress, long oldLength);

    protected native void closeMappedFileDescriptor(long envh, int mapFileDescriptor);

    protected native long tkmAlloc(long envh, long bytesToAllocate);

    protected native void tkmRelease(long envh, long address);

    protected native long tkmRealloc(long envh, long address, long length);

    protected native long [] getHdmdColumnsOffset(long cfg);

    protected native String decodePassword( long envh, String encodedPwd );

    protected native boolean setEnv(String name, String value);

}
