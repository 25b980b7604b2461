/*
 * Streams a Hadoop file into native memory through a pair of native queues. run first fills up to
 * buffers.length fresh NativeBuffers, one bufferCapacity-sized read each, and puts each on the
 * full queue with the matching entry of buffers. It then waits on the empty queue for a buffer id
 * the native side has consumed, refills that same buffer from the next file offset and puts it
 * back on the full queue. When the file is consumed, a read comes back empty or native signals
 * shutdown, it marks the full queue done.
 */
package com.ralnoro.hadoop.ep.blob;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.EPNativeInterface;
import com.ralnoro.hadoop.ep.HadoopConfigCache;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.NativeStorageType;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class EPBlobReaderThread implements Runnable {
    private static final Logger logger = Logger.getLogger(EPBlobReaderThread.class);
    /**
     * Native queue handles: the full queue receives filled buffers, the empty queue returns ids of
     * consumed ones.
     */
    long fullQueueH;
    long emptyQueueH;
    String fileName;
    /**
     * Native buffer info pointers indexed by buffer id; entry i belongs to the buffer created with
     * id i.
     */
    long buffers[];
    int bufferCapacity;

    public EPBlobReaderThread(long empty, long full, String file, long bufferInfoPointers[], int bufferCapacity) {
        this.emptyQueueH = empty;
        this.fullQueueH = full;
        this.fileName = file;
        this.buffers = bufferInfoPointers;
        this.bufferCapacity = bufferCapacity;
    }

    @Override
    public void run() {
        FSDataInputStream in = null;
        try {
            EPNativeInterface epNativeInterface = DynamicEmbeddedProcess.getInstance();
            ArrayList<NativeBuffer> localBuffinfo = new ArrayList<NativeBuffer>();
            // read from file
            Configuration conf = HadoopConfigCache.getHadoopConf();

            Path file = new Path(fileName);
            FileSystem fs = file.getFileSystem(conf);
            in = fs.open(file);
            long fileSize = fs.getFileStatus(file).getLen();
            long bytesRead = 0;
            // Priming phase. Example: a 10 MB file, 4 MB capacity and 8 buffers gives full reads
            // of 4, 4 and 2 MB, after which bytesRead equals fileSize and the recycling loop below
            // is skipped.
            for (int i = 0; i < buffers.length && bytesRead < fileSize; i++) {
                NativeBuffer newOutboundBuffer = NativeBuffer.allocateMemory(NativeStorageType.getDefault().setSize(this.bufferCapacity));
                // This id is what native hands back from the empty queue, so it must equal the
                // position in localBuffinfo and in buffers.
                newOutboundBuffer.setId(i);
                localBuffinfo.add(newOutboundBuffer);
                byte[] buf = new byte[this.bufferCapacity];
                // Positional read at offset bytesRead; the stream's own position is not used, so
                // bytesRead alone tracks progress.
                int thisRead = in.read(bytesRead, buf, 0, this.bufferCapacity);
                bytesRead += thisRead;
                newOutboundBuffer.append(buf, 0, thisRead);
                // call native to put this full buffer in fullqueue, fullqueueBuffinfo
                epNativeInterface.putBufferInQueue(newOutboundBuffer, fullQueueH, buffers[i]);
                // A buffer from a read of under one byte has already been queued before the loop
                // stops.
                if(thisRead < 1) {
                    break;
                }
            }
            // wait for native to read and put buffer back on the empty queue
            while (bytesRead < fileSize) {
                byte[] buf = new byte[this.bufferCapacity];
                int bufferID = epNativeInterface.getBufferFromQueue(emptyQueueH);
                // A negative id means no more buffers will come back, so reading stops early.
                if( bufferID < 0){
                    // native side de-initialized
                    break;
                }
                int thisRead = in.read(bytesRead, buf, 0, this.bufferCapacity);

                bytesRead += thisRead;
                NativeBuffer outbound = localBuffinfo.get(bufferID);
                if (null == outbound) {
                    break;
                }
                // Clears the previous chunk before the new one is appended.
                outbound.reset();
                // put data from file2java into buffer
                outbound.append(buf, 0, thisRead);
                // put buffer back on full queue using full queue's NativeBufferInfo
                epNativeInterface.putBufferInQueue(outbound, fullQueueH, buffers[bufferID]);

                if(thisRead < 1) {
                    break; // we did not read anything.
                }
            }
            // this queue has ended
            if (emptyQueueH != 0) {
                epNativeInterface.queueDone(fullQueueH);
            }
        } catch (IOException e) {
            logger.error("Exception occurred", e);
            // I/O failures, including on close, are logged and rethrown unchecked because run
            // cannot throw checked exceptions.
            throw new RuntimeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("Exception occurred", e);
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
