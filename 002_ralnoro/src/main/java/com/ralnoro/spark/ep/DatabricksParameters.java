package com.ralnoro.spark.ep;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Settings of the Databricks requests of one client: cluster, language, and the notebook that is
 * imported into the workspace and run. The notebook content is kept base64-encoded, as the
 * workspace import takes it.
 */
public class DatabricksParameters {
  private String clusterId;
  private String content;
  private String language = "SCALA";
  private String workspaceTempFolder = "/tmp";
  private String notebookFormat = "SOURCE";
  private String runName;
  private String notebookPath;
  private String notebookTask;

  public String getClusterId() {
    return clusterId;
  }

  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }

  /**
   * @return the notebook source, base64-encoded
   */
  public String getContent() {
    return content;
  }

  /**
   * @param content the notebook source as plain text
   */
  public void setContent(String content) {
    this.content = content == null ? null : Base64.encodeBase64String(content.getBytes(StandardCharsets.UTF_8));
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getWorkspaceTempFolder() {
    return workspaceTempFolder;
  }

  /**
   * @param workspaceTempFolder the folder of the temporary notebooks; null keeps /tmp
   */
  public void setWorkspaceTempFolder(String workspaceTempFolder) {
    if (workspaceTempFolder != null) {
      this.workspaceTempFolder = workspaceTempFolder;
    }
  }

  public String getNotebookFormat() {
    return notebookFormat;
  }

  public void setNotebookFormat(String notebookFormat) {
    this.notebookFormat = notebookFormat;
  }

  public String getRunName() {
    return runName;
  }

  public void setRunName(String runName) {
    this.runName = runName;
  }

  public String getNotebookPath() {
    return notebookPath;
  }

  public void setNotebookPath(String notebookPath) {
    this.notebookPath = notebookPath;
  }

  /**
   * @return the notebook task of a run submission, as JSON text
   */
  public String getNotebookTask() {
    return notebookTask;
  }

  /**
   * @param path workspace path of the notebook to run
   */
  public void setNotebookTask(String path) {
    try {
      notebookTask = new JSONObject().put("notebook_path", path).toString();
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
