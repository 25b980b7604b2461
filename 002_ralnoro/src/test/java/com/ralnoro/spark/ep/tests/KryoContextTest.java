/*
 * Opens a server socket on a free port, connects a client socket to it, and wraps each end in its
 * own KryoContext. A request goes from the session side to the driver side, and a response comes
 * back. Closing the client end then makes the driver's next read fail with a KryoException whose
 * cause is EOFException.
 */
package com.ralnoro.spark.ep.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esotericsoftware.kryo.KryoException;
import com.ralnoro.hadoop.ep.client.ScalaMode;
import com.ralnoro.spark.ep.KryoContext;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.ExecutionResponse;

import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The session and its driver exchange protocol objects over one socket; each side tells a peer
 * that went away (a KryoException caused by EOFException or SocketException) from a broken stream.
 */
public class KryoContextTest {

  @Test
  public void requestsGoBothWaysAndAClosedPeerReadsAsEndOfFile() throws Exception {
    // Port 0 picks a free port. The client connects during construction, so accept returns the
    // driver end at once, and all three close when the block ends.
    try (ServerSocket server = new ServerSocket(0);
        Socket client = new Socket("localhost", server.getLocalPort());
        Socket driver = server.accept()) {
      KryoContext session = KryoContext.getOrCreateKryoContextPerSocket(client);
      KryoContext driverSide = KryoContext.getOrCreateKryoContextPerSocket(driver);

      ExecutionRequest request = new ExecutionRequest();
      request.setRequestId(7);
      request.setScalaMode(ScalaMode.CLASS);
      request.setSourceCode("println(1)".getBytes());
      // The request id, scala mode and source bytes must arrive unchanged on the driver side.
      session.writeInnerProtocolObject(request);
      ExecutionRequest received = (ExecutionRequest) driverSide.readInnerProtocolObject();
      assertEquals(7, received.getRequestId());
      assertEquals(ScalaMode.CLASS, received.getScalaMode());
      assertArrayEquals("println(1)".getBytes(), received.getSourceCode());

      ExecutionResponse response = new ExecutionResponse();
      response.setRequestId(7);
      response.setStatus(1);
      driverSide.writeInnerProtocolObject(response);
      assertEquals(1, session.readInnerProtocolObject().getStatus());

      // Only the client end is closed. The driver's next read then meets end of stream instead of
      // a protocol object.
      client.close();
      try {
        driverSide.readInnerProtocolObject();
        fail("read after the peer closed");
      } catch (KryoException closed) {
        assertTrue(String.valueOf(closed.getCause()), closed.getCause() instanceof EOFException);
      }
    }
  }
}
