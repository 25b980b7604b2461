package com.ralnoro.spark.ep.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that resolves only the protocol classes and the plain types they and the
 * dispatcher's argument vector are made of; any other class in the stream is refused.
 */
public class SafeProtocolInputStream extends ObjectInputStream {

  private static final String PROTOCOL_PACKAGE = Protocol.class.getPackage().getName() + ".";

  public SafeProtocolInputStream(InputStream in) throws IOException {
    super(in);
  }

  @Override
  protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    String name = desc.getName();
    if (!isAllowed(name)) {
      throw new InvalidClassException(name, "Unauthorized deserialization attempt");
    }
    return super.resolveClass(desc);
  }

  private static boolean isAllowed(String name) {
    if (name.startsWith(PROTOCOL_PACKAGE)) {
      return true;
    }
    switch (name) {
    case "java.util.Vector":
    case "java.lang.String":
    case "java.lang.Enum":
    case "com.ralnoro.hadoop.ep.client.ScalaMode":
    case "[B":
    case "[Ljava.lang.Object;":
    case "[Ljava.lang.String;":
      return true;
    default:
      return false;
    }
  }
}
