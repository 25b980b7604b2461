package com.ralnoro.access.hadoop.ep.client;

/**
 * Hadoop counters incremented by each Embedded Process task.
 */
public enum GlobalCounter {
  INPUT_RECORDS, INPUT_BYTES, TRANSCODE_ERRORS, TRUNCATIONS, OUTPUT_RECORDS, OUTPUT_BYTES
}
