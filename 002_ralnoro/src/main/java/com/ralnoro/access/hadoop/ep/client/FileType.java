package com.ralnoro.access.hadoop.ep.client;

import org.apache.hadoop.mapred.FixedLengthInputFormat;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * The kinds of input file an HDMD can describe (the HDMD's fileType) and the Hadoop input format
 * that reads each. SPD and CUSTOM files have no built-in input format: CUSTOM names its own in the
 * HDMD's userInputFormat.
 */
public enum FileType {
  DELIMITED(TextInputFormat.class),
  FIXED(FixedLengthInputFormat.class),
  SEQUENCE(SequenceFileInputFormat.class),
  JSON(TextInputFormat.class),
  SPD(null),
  CUSTOM(null);

  private final Class<?> inputFormatClass;

  FileType(Class<?> inputFormatClass) {
    this.inputFormatClass = inputFormatClass;
  }

  /**
   * The type of an HDMD's fileType, named in any case.
   */
  public static FileType fromName(String name) {
    return valueOf(name.trim().toUpperCase());
  }

  public String getName() {
    return name();
  }

  public Class<?> getInputFormatClass() {
    return inputFormatClass;
  }
}
