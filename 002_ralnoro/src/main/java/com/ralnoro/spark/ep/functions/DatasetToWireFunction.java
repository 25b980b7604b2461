/*
 * Streams one partition of a Dataset over TCP to the endpoint named in the broadcast
 * DriverBroadcastInfo. The call method opens the socket and, when mediation is configured, first
 * completes a Java-serialized handshake. It then writes each row as the same reused RowData
 * through Kryo into a raw DEFLATE stream. Once that stream exists, a final RowData with no row
 * values is written in a finally block. Its status marks a clean end or a runtime failure, and a
 * failure is also rethrown so that Spark fails the task.
 */
package com.ralnoro.spark.ep.functions;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.ralnoro.spark.ep.SessionUtil;
import com.ralnoro.spark.ep.protocol.MediationHandshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.RowData;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Row;

/**
 * Sends a partition's rows to the client's partition manager: one connection per partition, raw
 * DEFLATE over Kryo RowData objects holding each row's values, ended by status 5 (or 2 when the
 * partition fails).
 */
public class DatasetToWireFunction implements ForeachPartitionFunction<Row> {
    private static final Logger logger = Logger.getLogger(DatasetToWireFunction.class);
    private static final long serialVersionUID = 15000L;

    private final Broadcast<DriverBroadcastInfo> broadcastInfo;

    public DatasetToWireFunction(Broadcast<DriverBroadcastInfo> broadcastInfo) {
        this.broadcastInfo = broadcastInfo;
    }

    @Override
    public void call(Iterator<Row> partition) throws Exception {
        DriverBroadcastInfo info = broadcastInfo.value();
        long count = 0;
        // The socket connects to the IP address field, not hostName. Try-with-resources closes the
        // socket only after the compressed stream has been finished below.
        try (Socket socket = new Socket(info.getHostIpAddress(), info.getPortNumber())) {
            // Mediation runs only when both the session key and the internal host name are
            // non-null. If either is null, rows go straight to the target address.
            if (info.getSessionKey() != null && info.getInternalHostName() != null) {
                handshakeSessionMediation(socket, info);
            }
            Kryo kryo = new Kryo();
            kryo.register(RowData.class);
            // With nowrap true, no zlib header or checksum is written, so the receiver has to
            // inflate the stream with a nowrap Inflater.
            Deflater compressor = new Deflater(Deflater.BEST_SPEED, true);
            DeflaterOutputStream deflater = new DeflaterOutputStream(socket.getOutputStream(), compressor);
            Output out = new Output(deflater);
            // One RowData is reused for every row. Kryo serializes its current fields at once, so
            // refilling it for the next row does not change bytes already written.
            RowData data = new RowData();
            try {
                while (partition.hasNext()) {
                    Row row = partition.next();
                    // Each row gets a fresh array filled through Row.get. For example, a 3-column
                    // row gives a 3-element array, and null columns stay null.
                    Object[] values = new Object[row.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = row.get(i);
                    }
                    data.setStatus(Protocol.STATUS_OK);
                    data.setRowData(values);
                    kryo.writeObject(out, data);
                    count++;
                }
                // This is reached only when every row was written, so the trailer written in
                // finally carries status 5.
                data.setStatus(Protocol.STATUS_END_OF_PARTITION);
            } catch (RuntimeException e) {
                logger.error("Failed to send partition rows after " + count + " records.", e);
                data.setStatus(Protocol.STATUS_FAILED);
                data.setMessage(e.getMessage());
                throw e;
            } finally {
                try {
                    // The trailer sends no row values; only its status and message are meant for
                    // the receiver.
                    data.setRowData(null);
                    kryo.writeObject(out, data);
                    // The order matters: rows still buffered in Kryo's Output are flushed into the
                    // deflater first, then finish writes the final compressed block, then flush
                    // pushes it to the socket.
                    out.flush();
                    deflater.finish();
                    deflater.flush();
                } finally {
                    // Because this Deflater was supplied by the caller, DeflaterOutputStream does
                    // not end it. Ending it here frees its native memory even if writing the
                    // trailer throws.
                    compressor.end();
                }
            }
        }
        logger.info("Partition sent: " + count + " records.");
    }

    private static void handshakeSessionMediation(Socket socket, DriverBroadcastInfo info) throws IOException {
        MediationHandshake handshake = new MediationHandshake();
        // The handshake's host field is filled from internalHostIP.
        handshake.setInternalHostName(info.getInternalHostIP());
        handshake.setInternalPortNumber(info.getInternalPortNumber());
        handshake.setSessionKey(info.getSessionKey());
        SessionUtil.sendProtocol(socket, handshake);
        // The reply is read back as one Java-serialized object; a reply of another class fails the
        // cast with ClassCastException.
        try {
            handshake = (MediationHandshake) new SafeProtocolInputStream(socket.getInputStream()).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        // Any reply status other than 1 (OK) aborts the partition before any row is sent.
        if (handshake.getStatus() != Protocol.STATUS_OK) {
            throw new IOException("Handshake with Session Mediation has been rejected.");
        }
    }
}
