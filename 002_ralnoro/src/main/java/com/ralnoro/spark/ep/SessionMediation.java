package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.spark.ep.protocol.MediationHandshake;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relays connections from outside (session drivers, executors) to sessions listening on internal
 * addresses. Each connection starts with a Java-serialized MediationHandshake naming the internal
 * address and its session key; when this JVM made that key for that address, the mediation connects
 * there, answers status 1 and copies bytes both ways. A handshake
 * with the key "GetExternalHostAndPort" and the sessions' secret instead asks for the external
 * address, returned in the internal host and port.
 */
public class SessionMediation extends Thread {
  private static final ClientLogger logger = ClientLogger.getLogger(SessionMediation.class);

  static final String GET_EXTERNAL_HOST_AND_PORT = "GetExternalHostAndPort";
  private static final int SECRET = LegacySession.class.getName().length();

  /** The internal address ("ip:port") of each session key made in this JVM. */
  private static final Map<String, String> SESSION_ADDRESSES = new ConcurrentHashMap<String, String>();

  private final ServerSocket serverSocket;
  private final String externalHostName;
  private final int externalPortNumber;

  public SessionMediation(ServerSocket serverSocket, String externalHostName, int externalPortNumber) {
    super("SessionMediation");
    setDaemon(true);
    this.serverSocket = serverSocket;
    this.externalHostName = externalHostName;
    this.externalPortNumber = externalPortNumber;
  }

  /**
   * Lets connections that carry the socket's session key be relayed to its address.
   */
  static void allowRelay(SocketConnectionInfo socketInfo) {
    SESSION_ADDRESSES.put(socketInfo.getSessionKey(), socketInfo.getIpAddress() + ":" + socketInfo.getPortNumber());
  }

  /**
   * The port in the environment variable, or dflt when it is not set or not a number.
   */
  public static int getPortFromEnvironment(String envVar, int dflt) {
    String value = System.getenv(envVar);
    if (value == null) {
      return dflt;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      logger.error("Environment variable " + envVar + " is not a port number: " + value);
      return dflt;
    }
  }

  @Override
  public void run() {
    logger.info("Session Mediation listening on port " + serverSocket.getLocalPort());
    while (!serverSocket.isClosed()) {
      try {
        final Socket peer = serverSocket.accept();
        new Thread("SessionMediation-" + peer.getRemoteSocketAddress()) {
          @Override
          public void run() {
            mediate(peer);
          }
        }.start();
      } catch (IOException e) {
        if (!serverSocket.isClosed()) {
          logger.error("Session Mediation failed to accept a connection.", e);
        }
      }
    }
  }

  private void mediate(Socket peer) {
    Socket internal = null;
    try {
      MediationHandshake handshake = (MediationHandshake) new SafeProtocolInputStream(peer.getInputStream()).readObject();
      if (GET_EXTERNAL_HOST_AND_PORT.equals(handshake.getSessionKey())) {
        if (handshake.getSecret() == SECRET) {
          handshake.setInternalHostName(externalHostName);
          handshake.setInternalPortNumber(externalPortNumber);
          handshake.setStatus(Protocol.STATUS_OK);
        } else {
          handshake.setStatus(Protocol.STATUS_FAILED);
        }
        SessionUtil.sendProtocol(peer, handshake);
        peer.close();
        return;
      }
      try {
        if (!(handshake.getInternalHostName() + ":" + handshake.getInternalPortNumber())
            .equals(SESSION_ADDRESSES.get(String.valueOf(handshake.getSessionKey())))) {
          throw new IOException("The session key was not made for this address.");
        }
        internal = new Socket(handshake.getInternalHostName(), handshake.getInternalPortNumber());
        handshake.setStatus(Protocol.STATUS_OK);
      } catch (IOException e) {
        logger.error("Session Mediation failed to connect to " + handshake.getInternalHostName() + ":"
            + handshake.getInternalPortNumber(), e);
        handshake.setStatus(Protocol.STATUS_FAILED);
      }
      SessionUtil.sendProtocol(peer, handshake);
      if (internal == null) {
        peer.close();
        return;
      }
      relay(internal.getInputStream(), peer.getOutputStream(), peer, internal);
      relay(peer.getInputStream(), internal.getOutputStream(), peer, internal);
    } catch (Exception e) {
      logger.error("Session Mediation handshake failed.", e);
      close(peer, internal);
    }
  }

  private static void relay(final InputStream in, final OutputStream out, final Socket a, final Socket b) {
    new Thread("SessionMediation-relay") {
      @Override
      public void run() {
        byte[] buffer = new byte[65536];
        try {
          int n;
          while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            out.flush();
          }
        } catch (IOException e) {
          // the other direction or the peer closed
        } finally {
          close(a, b);
        }
      }
    }.start();
  }

  private static void close(Socket a, Socket b) {
    for (Socket socket : new Socket[] { a, b }) {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          // already closed
        }
      }
    }
  }
}
