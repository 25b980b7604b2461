package com.ralnoro.spark.ep.channels.sql;

import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.spark.ep.JDBCProperties;
import com.ralnoro.spark.ep.SocketConnectionInfo;
import com.ralnoro.spark.ep.protocol.RowMetadata;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The PartitionManager runs on the Spark side. It accepts connections
 * from the SAS Grid side on its Server Socket and hands each one to a
 * partition reader thread.
 *
 */
public class PartitionManager extends Thread {

    private static final ClientLogger logger = ClientLogger.getLogger(PartitionManager.class);

    private ServerSocket serverSocket;

    private final PartitionContainer container;

    private PartitionReader[] readerThreads;

    private int partitions;
    /**
     * Volatile because closeWithError may set it from another thread while run reads it.
     */
    private volatile boolean isWithError;

    public PartitionManager(PartitionContainer container) {
        this.container = container;
    }

    public void setRowMetadata(RowMetadata rowMetadata) throws IOException {
        this.partitions = rowMetadata.getPartitions();
        // Unblocks a Spark task waiting in getRowSchema. setRowMetadata must run before start,
        // since run sizes its loop from partitions.
        container.setRowSchema(rowMetadata.getSchema());
    }

    public void setServerSocket(SocketConnectionInfo partManSocketInfo) {
        this.serverSocket = partManSocketInfo.getServerSocket();
    }

    void close() {
        if (serverSocket == null) {
            return;
        }
        try {
            // Locking on the socket keeps concurrent close calls from racing between the isClosed
            // check and close.
            synchronized (serverSocket) {
                if ((serverSocket != null) && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
            }
        } catch (IOException e) {
            logger.error("Exception occurred", e);
        }
    }

    /**
     * Force a stop to the current set of active readers. Also close the PM's operating
     * socket (used to spawn new reader sockets).Also, immediately unblock any Spark
     * (tasks) that are waiting for data from any of the Partition Reader threads.
     *
     */
    public void closeWithError(String message) {
        isWithError = true;
        container.signalEndOfFileWithErrorMessage(message);
        close();
    }

    /**
     * The run() method will first creates a fixed thread-pool where it
     * will add all the partition reader threads. It will then use the
     * server socket to accept connections from the Grid side and create
     * the Partition Reader threads. Since the threads are immediately
     * submitted to the executor, it will quickly start waiting for
     * another connection from the Grid side.
     */
    @Override
    public void run() {

        int concurrentReaders = JDBCProperties.getConcurrentReaders();
        readerThreads = new PartitionReader[partitions];

        // The pool size matches the container's queue count, so every running reader can claim a
        // queue.
        ExecutorService executor = Executors.newFixedThreadPool(concurrentReaders);
        for (int i = 0; i < partitions; i++) {
            try {
                // Closing the socket through close or closeWithError surfaces here as
                // SocketException and ends the loop. On a timeout the index still advances, so
                // that partition is not waited for again.
                Socket peerSocket = serverSocket.accept();
                readerThreads[i] = new PartitionReader(container, peerSocket);
                executor.execute(readerThreads[i]);

            } catch (SocketException sce) {
                logger.info("Partition Manager socket connection has been closed.");
                interruptExecution();
                break;
            } catch (SocketTimeoutException e) {
                // Ignoring socket timeout error
            } catch (IOException e) {
                logger.error("Exception occurred", e);
                isWithError = true;
                interruptExecution();
                break;
            }
        }
        try {
            executor.shutdown();
            // Waits for every submitted reader, so the EOF marker below follows all partition
            // data.
            executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.HOURS);
        } catch (Exception e) {
            logger.error("Exception occurred", e);
        }
        container.signalEndOfFile(isWithError);
        close();
    }

    private void interruptExecution() {
        // Null entries are partitions whose connection was never accepted.
        for (int i = 0; i < partitions; i++) {
            if (readerThreads[i] != null) {
                readerThreads[i].interruptExecution();
            }
        }
    }

}
