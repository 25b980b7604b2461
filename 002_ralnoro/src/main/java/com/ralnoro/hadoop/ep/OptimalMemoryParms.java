package com.ralnoro.hadoop.ep;

import org.apache.log4j.Logger;

/**
 * Fits a task's input buffers into its memory: each buffer is meant to hold the optimal input
 * buffer size (in MB, sas.ep.optimal.input.buffer.size.mb), so the row array size is the number of
 * records that fit in it, and the number of buffers is lowered until they take at most half of the
 * task's memory (bytes; one buffer at least). A memory size or optimal buffer size of 0 leaves the
 * number of buffers as asked.
 */
public class OptimalMemoryParms {
  private static final Logger logger = Logger.getLogger(OptimalMemoryParms.class);

  private final long availableMemory;
  private final long recordLength;
  private final long optimalBufferSize;
  private final int inputBuffers;
  private final long optimalRowArraySize;

  public OptimalMemoryParms(long availableMemory, int inputBuffers, long recordLength,
      long optimalBufferSizeMB) {
    this.availableMemory = availableMemory;
    this.recordLength = recordLength;
    this.optimalBufferSize = optimalBufferSizeMB * 1024 * 1024;
    if (availableMemory > 0 && this.optimalBufferSize > 0) {
      long fitting = (availableMemory / 2) / this.optimalBufferSize;
      inputBuffers = (int) Math.max(1, Math.min(inputBuffers, fitting));
    }
    this.inputBuffers = inputBuffers;
    this.optimalRowArraySize = (recordLength > 0 && this.optimalBufferSize > 0)
        ? Math.max(1, this.optimalBufferSize / recordLength) : 0;
  }

  public int getInputBuffers() {
    return inputBuffers;
  }

  public long getOptimalRowArraySize() {
    return optimalRowArraySize;
  }

  public void printToLog() {
    logger.info("Task available memory  : " + availableMemory);
    logger.info("Record length          : " + recordLength);
    logger.info("Optimal buffer size    : " + optimalBufferSize);
    logger.info("Input buffers          : " + inputBuffers);
    logger.info("Optimal row array size : " + optimalRowArraySize);
  }
}
