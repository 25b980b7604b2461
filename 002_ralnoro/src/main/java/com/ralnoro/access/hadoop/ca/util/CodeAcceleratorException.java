package com.ralnoro.access.hadoop.ca.util;

/**
 * A Code Accelerator failure raised where no checked exception can be declared.
 */
public class CodeAcceleratorException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public CodeAcceleratorException(String message) {
    super(message);
  }

  public CodeAcceleratorException(Throwable cause) {
    super(cause);
  }
}
