package com.ralnoro.hadoop.ep.output;

import java.io.IOException;

/**
 * An output channel run beside the program: initialized and started before the program executes,
 * joined when it has finished.
 */
public interface OutputInterface {

  void initialize() throws IOException;

  void start();

  void join() throws InterruptedException;
}
