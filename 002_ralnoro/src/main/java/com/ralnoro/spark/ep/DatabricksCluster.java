/*
 * Collects the settings of a new cluster through setters and turns them into the JSON body of a
 * cluster creation request, using snake_case field names.
 */
package com.ralnoro.spark.ep;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The settings of a new Databricks cluster, as the clusters/create request takes them.
 */
public class DatabricksCluster {
  private String clusterName;
  private String sparkVersion;
  private String nodeTypeId;
  private int numWorkers;
  private int autoterminationMinutes;

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public void setSparkVersion(String sparkVersion) {
    this.sparkVersion = sparkVersion;
  }

  public void setNodeTypeId(String nodeTypeId) {
    this.nodeTypeId = nodeTypeId;
  }

  public void setNumWorkers(int numWorkers) {
    this.numWorkers = numWorkers;
  }

  public void setAutoterminationMinutes(int autoterminationMinutes) {
    this.autoterminationMinutes = autoterminationMinutes;
  }

  /**
   * Builds a fresh object on each call, so setter calls made afterwards show up in the next object
   * built.
   */
  public JSONObject buildClusterInfoObject() throws JSONException {
    JSONObject data = new JSONObject();
    data.put("cluster_name", clusterName);
    data.put("spark_version", sparkVersion);
    data.put("node_type_id", nodeTypeId);
    // The worker count is always written, and it is 0 when never set.
    data.put("num_workers", numWorkers);
    // Autotermination is written only when positive, so 0 or a negative value leaves the key out
    // of the request entirely.
    if (autoterminationMinutes > 0) {
      data.put("autotermination_minutes", autoterminationMinutes);
    }
    return data;
  }
}
