package com.ralnoro.spark.ep.protocol;

/**
 * Asks a session driver for the schema and partition count of a data set it holds by name.
 */
public class RowMetadataRequest extends ExecutionRequest {
  private static final long serialVersionUID = 1L;

  private String datasetName;

  public RowMetadataRequest() {
  }

  public String getDatasetName() {
    return datasetName;
  }

  public void setDatasetName(String datasetName) {
    this.datasetName = datasetName;
  }
}
