package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.protocol.Protocol;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Helpers shared by sessions, drivers and the session mediation.
 */
public class SessionUtil {

  private SessionUtil() {
  }

  /**
   * Writes the protocol object Java-serialized to the socket, leaving the socket open. The peer
   * reads it with a SafeProtocolInputStream.
   */
  public static void sendProtocol(Socket socket, Protocol protocol) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
    out.writeObject(protocol);
    out.flush();
  }
}
