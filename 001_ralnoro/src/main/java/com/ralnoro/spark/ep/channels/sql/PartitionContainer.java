package com.ralnoro.spark.ep.channels.sql;

import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.spark.ep.JDBCProperties;
import com.ralnoro.spark.ep.protocol.EndOfFile;
import com.ralnoro.spark.ep.protocol.EndOfFileWithError;
import com.ralnoro.spark.ep.protocol.EndOfPartition;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;

import org.apache.spark.sql.types.StructType;

/**
 * Acts as the interface between the Partition Manager and the Partition Reader
 * threads and the Spark task. It stores all the intermediate data till the Spark
 * task processes it. It also controls access (retrieval and storage) to this
 * intermediate data.
 *
 */
public class PartitionContainer {

    private static final ClientLogger logger = ClientLogger.getLogger(PartitionContainer.class);

    private StructType rowSchema;

    /**
     * Queues cycle from available, to a reader in getInputDataQueue, to active, to getData until
     * EndOfPartition, and back to available. Both holders are capped at the concurrent reader
     * count, so a reader beyond that many waits until getData recycles a queue.
     */
    private final BlockingQueue<BlockingQueue<Object>> _AVAILABLE_QUEUES;
    private final BlockingQueue<BlockingQueue<Object>> _ACTIVE_QUEUES;
    private BlockingQueue<Object> _CURRENT_INPUT_DATA_QUEUE;
    private final BlockingQueue<Object> _SCHEMA_QUEUE;

    public PartitionContainer(){

        // queue capacities are set to the concurrent reader count
        int maximumDataQueues = JDBCProperties.getConcurrentReaders();
        // Fair ordering hands freed queues to waiting readers in arrival order.
        _AVAILABLE_QUEUES = new ArrayBlockingQueue<>(maximumDataQueues, true);
        _ACTIVE_QUEUES = new ArrayBlockingQueue<>(maximumDataQueues, true);
        // One slot, holding either the schema or an EndOfFileWithError that stands in for it.
        _SCHEMA_QUEUE = new ArrayBlockingQueue<>(1, true);

        // set empty data queues for the readers to use
        int maxCachedRecordsPerQueue = JDBCProperties.getMaximumCachedRecordsPerReader();
        boolean useLinkedTransferQueue = JDBCProperties.useLinkedTransferQueue();
        for (int i = 0; i < maximumDataQueues; i++) {
            try {
                BlockingQueue<Object> dataQueue;
                if (useLinkedTransferQueue) {
                    dataQueue = new LinkedTransferQueue<>();
                } else {
                    // Bounded, so a reader blocks on put once maxCachedRecordsPerQueue rows are
                    // waiting. The LinkedTransferQueue branch has no bound.
                    dataQueue = new LinkedBlockingQueue<>(maxCachedRecordsPerQueue);

                }
                _AVAILABLE_QUEUES.put(dataQueue);
            } catch (InterruptedException e) {
                logger.error("Exception occurred", e);
            }
        }
    }

    /**
     * The getRowSchema() method will wait for the first row to be sent from
     * the SAS Grid. That first row will contain either the data schema or the
     * error message description that will need to be conveyed back all the way
     * up to the API caller.
     *
     * @return Schema or EndOfFileWithError object.
     */
    public Object getRowSchema() {
        // Only a StructType is cached. Any other payload is returned once, and a later call waits
        // on the schema queue again. An interrupt yields null.
        if (rowSchema == null) {
            synchronized (_SCHEMA_QUEUE) {
                if (rowSchema == null) {
                    try {
                        Object payload = _SCHEMA_QUEUE.take();
                        if (payload instanceof StructType) {
                            rowSchema = (StructType) payload;
                        }
                        else {
                            return payload;
                        }
                    } catch (InterruptedException e) {
                        logger.error("Exception occurred", e);
                    }
                }
            }
        }

        return rowSchema;
    }

    public void setRowSchema(StructType schema) {
        // add throws IllegalStateException if the single slot is still occupied.
        _SCHEMA_QUEUE.add(schema);
    }

    BlockingQueue<Object> getInputDataQueue() throws InterruptedException {
        // getData drains active queues in the order readers claimed them, not in the order they
        // finish.
        BlockingQueue<Object> available = _AVAILABLE_QUEUES.take();
        _ACTIVE_QUEUES.put(available);
        return available;
    }

    void signalEndOfFile(boolean isWithError) {
        if (isWithError) {
            // Due to a connection error (socket), we'll never know the exact error message.
            signalEndOfFileWithErrorMessage("Unexpected IO exception occured while reading data from server.");
        }
        else {
            // A fresh one-slot queue that holds only the marker. It is appended after every reader
            // queue, so getData reaches it last.
            final BlockingQueue<Object> _EOF_QUEUE = new ArrayBlockingQueue<>(1);
            try {
                _EOF_QUEUE.put(new EndOfFile());
                _ACTIVE_QUEUES.put(_EOF_QUEUE);
            } catch (InterruptedException e) {
                logger.error("Exception occurred", e);
            }
        }
    }

    void signalEndOfFileWithErrorMessage(String message) {

        // use new empty queue for notifying end of file
        final BlockingQueue<Object> _EOF_QUEUE = new ArrayBlockingQueue<>(1);
        try {
            EndOfFileWithError error = new EndOfFileWithError();
            error.setMessage(message);
            _EOF_QUEUE.put(error);
            _ACTIVE_QUEUES.put(_EOF_QUEUE);

            // if Spark task is waiting on schema, unblock it so error can be reported. The offer
            // leaves a taken slot (an unread schema or an earlier error) as it is; getData still
            // reports this error.
            _SCHEMA_QUEUE.offer(error);
        } catch (InterruptedException e) {
            logger.error("Exception occurred", e);
        }

    }

    /**
     * This function retrieves one row at a time from the internal buffer
     * that is populated by the Partition Reader threads. If no data is available,
     * it will block, until it becomes available. Once it retrieves an 'EndOfPartition'
     * signal, it will automatically returns the empty storage buffer back into the
     * available queue and waits for the next new buffer to be made available. Therefore
     * returning a 'null' indicates to the callers that there is no more data left
     * to process.
     *
     * @return Row data or null (if no more data is left).
     * @throws InterruptedException is thrown if the executing thread is interrupted
     * @throws IOException is thrown if read raw data contains error code
     */
    public synchronized Object getData() throws InterruptedException, IOException {
        // Synchronized, so only one consumer advances the current queue at a time.
        if (_CURRENT_INPUT_DATA_QUEUE == null) {
            _CURRENT_INPUT_DATA_QUEUE = _ACTIVE_QUEUES.take();
        }
        Object data = _CURRENT_INPUT_DATA_QUEUE.take();
        if (data instanceof EndOfPartition) {
            // The queue is empty here, because EndOfPartition is the last item a reader puts.
            _AVAILABLE_QUEUES.put(_CURRENT_INPUT_DATA_QUEUE);
            // Recurses once for each finished partition until it reaches real data or an end
            // marker.
            _CURRENT_INPUT_DATA_QUEUE = null;

            // This partition has ended, get the next active queue.
            data = getData();
        }
        else if (data instanceof EndOfFile) {
            // Null means no more data. The EOF queue remains current and is now empty, so a
            // further call blocks.
            data = null;
        }
        else if (data instanceof EndOfFileWithError) {
            EndOfFileWithError error = (EndOfFileWithError) data;
            throw new IOException(error.getMessage());
        }
        return data;
    }

}
