/*
 * A driver-side TCP server that collects embedded-process task reports and sums them per executor
 * host. start binds a free port and runs a daemon thread that reads one TaskTerminationResponse
 * per connection and adds it into summaries. terminateTasks logs and clears those sums, and stop
 * does the same before closing the socket. The class lock guards the socket fields, and summaries
 * has its own lock, so adding and logging never run at once.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;
import com.ralnoro.spark.ep.protocol.TaskTerminationResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Driver-side server the embedded-process tasks report to: each task sends its
 * TaskTerminationResponse when it ends. terminateTasks ends the current round: it logs the
 * summary per executor host and starts counting anew.
 */
public class TaskController {
  private static final Logger logger = Logger.getLogger(TaskController.class);

  /**
   * Null means stopped; isStarted and getPort read this field under the class lock.
   */
  private static ServerSocket serverSocket;
  private static Thread acceptor;
  /**
   * Keyed by the reporting host name; the insertion order makes summaries log in the order hosts
   * first reported.
   */
  private static final Map<String, ThreadInfoAccumulator> summaries = new LinkedHashMap<>();

  private TaskController() {
  }

  public static synchronized void start() {
    if (serverSocket != null) {
      return;
    }
    try {
      // Port 0 lets the system pick a free port, which getPort then reports.
      serverSocket = new ServerSocket(0);
    } catch (IOException e) {
      throw new IllegalStateException("Task controller failed to start.", e);
    }
    // The thread keeps its own reference, because stop sets the field to null while the loop may
    // still be running.
    final ServerSocket listening = serverSocket;
    acceptor = new Thread("SASEP-TaskController") {
      @Override
      public void run() {
        // Closing the socket makes accept throw; the closed check then skips the warning and ends
        // the loop.
        while (!listening.isClosed()) {
          try (Socket socket = listening.accept()) {
            Object response = new SafeProtocolInputStream(socket.getInputStream()).readObject();
            // A payload that is not a TaskTerminationResponse fails this cast and is only logged;
            // the loop goes on.
            add((TaskTerminationResponse) response);
          } catch (Exception e) {
            if (!listening.isClosed()) {
              logger.warn("Failed to receive a task termination response.", e);
            }
          }
        }
      }
    };
    // Daemon, so the acceptor never keeps the JVM alive.
    acceptor.setDaemon(true);
    acceptor.start();
    logger.info("Task controller started on " + getIPAddress() + ":" + getPort());
  }

  private static void add(TaskTerminationResponse response) {
    synchronized (summaries) {
      ThreadInfoAccumulator sum = summaries.get(response.getLocalHostName());
      if (sum == null) {
        sum = new ThreadInfoAccumulator();
        summaries.put(response.getLocalHostName(), sum);
      }
      sum.numberOfTasks += response.getNumberOfTasks();
      sum.splitCount += response.getSplitCount();
      sum.blocksCount += response.getBlocksCount();
      sum.inputRecords += response.getInputRecords();
      sum.inputBytesCount += response.getInputBytesCount();
      sum.outputRecords += response.getOutputRecords();
      sum.outputBytesCount += response.getOutputBytesCount();
      sum.transcodeErrors += response.getTranscodeErrors();
      sum.truncationCount += response.getTruncationCount();
      sum.inputBufferReallocations += response.getInputBufferReallocations();
      sum.outputBufferReallocations += response.getOutputBufferReallocations();
    }
  }

  public static synchronized void stop() {
    if (serverSocket == null) {
      return;
    }
    // Logs any pending summaries before the socket closes, so they are not lost.
    terminateTasks();
    try {
      serverSocket.close();
    } catch (IOException e) {
      logger.warn("Failed to close the task controller socket.", e);
    }
    serverSocket = null;
    acceptor = null;
    logger.info("Task controller stopped.");
  }

  /**
   * Ends the round of tasks reported so far: logs each executor host's summary and clears them.
   */
  public static void terminateTasks() {
    synchronized (summaries) {
      for (Map.Entry<String, ThreadInfoAccumulator> entry : summaries.entrySet()) {
        SparkUtils.printTaskTerminationSummary(new TaskTerminationResponse(entry.getKey(), entry.getValue()));
      }
      summaries.clear();
    }
  }

  public static synchronized boolean isStarted() {
    return serverSocket != null;
  }

  public static String getIPAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (IOException e) {
      // Falls back to the loopback address when the local host name cannot be resolved.
      return InetAddress.getLoopbackAddress().getHostAddress();
    }
  }

  public static synchronized int getPort() {
    return serverSocket == null ? 0 : serverSocket.getLocalPort();
  }
}
