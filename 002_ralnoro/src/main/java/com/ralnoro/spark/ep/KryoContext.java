package com.ralnoro.spark.ep;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.ralnoro.spark.ep.protocol.Protocol;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Kryo streams over one socket, shared by everyone talking over that socket. Writes come from
 * several threads and are serialized and flushed object by object. The input stream is opened at
 * the first read, so nothing is read from the socket before then (a mediation handshake may come
 * first).
 */
public class KryoContext {

  private static final Map<Socket, WeakReference<KryoContext>> contexts = new WeakHashMap<>();

  private final Socket socket;
  private final Kryo writeKryo = new Kryo();
  private final Kryo readKryo = new Kryo();
  private Output output;
  private Input input;

  private KryoContext(Socket socket) {
    this.socket = socket;
  }

  public static KryoContext getOrCreateKryoContextPerSocket(Socket socket) {
    synchronized (contexts) {
      WeakReference<KryoContext> ref = contexts.get(socket);
      KryoContext context = ref == null ? null : ref.get();
      if (context == null) {
        context = new KryoContext(socket);
        contexts.put(socket, new WeakReference<>(context));
      }
      return context;
    }
  }

  public synchronized void writeInnerProtocolObject(Protocol protocol) {
    try {
      if (output == null) {
        output = new Output(socket.getOutputStream());
      }
    } catch (IOException e) {
      throw new KryoException(e);
    }
    writeKryo.writeClassAndObject(output, protocol);
    output.flush();
  }

  /**
   * Blocks for the next object. A peer that closed the connection shows up as a KryoException
   * caused by an EOFException (or by the SocketException of the read).
   */
  public Protocol readInnerProtocolObject() {
    synchronized (readKryo) {
      try {
        if (input == null) {
          input = new Input(socket.getInputStream());
        }
      } catch (IOException e) {
        throw new KryoException(e);
      }
      try {
        return (Protocol) readKryo.readClassAndObject(input);
      } catch (KryoException e) {
        // The stream ended: Kryo reports it as a buffer underflow without a cause.
        if (e.getCause() == null && e.getMessage() != null && e.getMessage().startsWith("Buffer underflow")) {
          throw new KryoException("Connection closed by peer.", new EOFException());
        }
        throw e;
      }
    }
  }
}
