package com.ralnoro.access.hadoop.ep.metadata;

import java.io.IOException;

/**
 * Metadata (HDMD) that cannot be found, read or parsed.
 */
public class MetadataException extends IOException {
  private static final long serialVersionUID = -5803471954103394275L;

  public MetadataException(String message) {
    super(message);
  }

  public MetadataException(String message, Throwable cause) {
    super(message, cause);
  }
}
