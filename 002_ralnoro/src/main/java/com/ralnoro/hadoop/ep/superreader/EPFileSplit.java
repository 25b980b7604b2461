package com.ralnoro.hadoop.ep.superreader;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;

/**
 * The file split an input thread is reading.
 */
public class EPFileSplit extends FileSplit {

  public EPFileSplit(Path file, long start, long length, String[] hosts) {
    super(file, start, length, hosts);
  }
}
