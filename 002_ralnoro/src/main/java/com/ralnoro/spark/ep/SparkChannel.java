package com.ralnoro.spark.ep;

import java.io.IOException;

/**
 * A channel between a Spark task and the embedded process; closing it ends its side of the data.
 */
public interface SparkChannel {
  void close() throws IOException;
}
