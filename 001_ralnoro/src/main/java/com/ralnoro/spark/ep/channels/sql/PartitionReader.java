/*
 * Each reader drains one accepted socket into one data queue. It first borrows a queue from the
 * shared container, waiting until one is free, and that queue is also queued for the Spark task in
 * that order. It then inflates raw-deflate bytes and decodes Kryo RowData objects until the end
 * code 5, the failure code 2, an exception or a stop request. Finally it appends either an
 * EndOfPartition marker, which lets the consumer hand the queue back, or an EndOfFileWithError
 * carrying the record count, which the consumer raises as an IOException.
 */
package com.ralnoro.spark.ep.channels.sql;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.spark.ep.protocol.EndOfFileWithError;
import com.ralnoro.spark.ep.protocol.EndOfPartition;
import com.ralnoro.spark.ep.protocol.RowData;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * The Partition Reader is a runnable class that reads the compressed
 * row data written by the SAS Grid side over its socket and stores it
 * in the partition container.
 *
 */
public class PartitionReader extends Thread {

    private static final ClientLogger logger = ClientLogger.getLogger(PartitionReader.class);

    private final Socket peerSocket;
    private final PartitionContainer container;
    /**
     * Cleared from the manager's thread, hence volatile; it is checked only between records, so a
     * reader blocked inside readObject or put does not see it until that call returns.
     */
    private volatile boolean keepRunning;

    public PartitionReader(PartitionContainer container, Socket socket){
        this.keepRunning = true;
        this.peerSocket = socket;
        this.container = container;
    }

    void interruptExecution() {
        keepRunning = false;
        logger.error("Partition reader has been forcibly terminated.");
    }

    @Override
    public void run() {
        boolean isSuccess = true;
        long count = 0;
        BlockingQueue<Object> inputDataQueue = null;
        Input kryoIn = null;
        Inflater inflater = null;
        try {
            // If this throws, inputDataQueue stays null and no end marker is written at all.
            inputDataQueue = container.getInputDataQueue();
            Kryo kryo = new Kryo();
            kryo.register(RowData.class);
            InputStream socketIS = peerSocket.getInputStream();
            // nowrap=true expects a raw deflate stream with no zlib header or checksum, so the
            // sender must write the same format.
            inflater = new Inflater(true);
            InflaterInputStream in = new InflaterInputStream(socketIS, inflater);
            kryoIn = new Input(in);
            while (keepRunning) {
                try {
                    RowData data = kryo.readObject(kryoIn, RowData.class);
                    // status 2: failure on the sending side
                    if (data.getStatus() == 2) {
                        logger.error("Partition Reader received a bad return code due to a Spark application function failure.");
                        isSuccess = false;
                        break;
                    }
                    // status 5: end of partition data
                    if (data.getStatus() == 5) {
                        break;
                    }
                    // With a bounded LinkedBlockingQueue this put waits while the queue is full,
                    // which holds back socket reads until the Spark task catches up.
                    inputDataQueue.put(data.getRowData());
                    count++;
                } catch (Exception uxe) {
                    logger.error("Partition Reader ended unexpectedly after reading " + count + " records.", uxe);
                    isSuccess = false;
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("Exception occurred", e);
            isSuccess = false;
        } finally {
            // Closing the Kryo Input also closes the streams it wraps, but InflaterInputStream
            // does not end an Inflater it was given, so end() is called to free its native memory.
            if (kryoIn != null) {
                kryoIn.close();
            }
            if (inflater != null) {
                inflater.end();
            }
        }
        try {
            // A stop request turns even a clean end into an error marker; for example, code 2
            // after 10 rows yields the message "...after 10 records."
            if (isSuccess && keepRunning && inputDataQueue != null) {
                inputDataQueue.put(new EndOfPartition());
            } else if (inputDataQueue != null) {
                EndOfFileWithError error = new EndOfFileWithError();
                error.setMessage("Partition reader failed after reading " + count + " records.");
                inputDataQueue.put(error);
            }
        } catch (InterruptedException e) {
            logger.error("Exception occurred", e);
        }
    }
}
