/*
 * Carries one scheduler event as a mutable bean. The kind is fixed when it is built. The name, id,
 * counts, host, executor and duration are filled in through setters, and any left unset stay 0 or
 * null.
 */
package com.ralnoro.spark.ep.protocol;

/**
 * A Spark scheduler event forwarded by the session driver to its session at high trace levels.
 */
public class SparkEvent extends Protocol {
  private static final long serialVersionUID = 1L;

  /**
   * The kinds come in start and end pairs for the application, jobs, stages and tasks.
   */
  public enum EventType {
    APPLICATIONSTARTED, APPLICATIONENDED, JOBSTARTED, JOBENDED, STAGESTARTED, STAGEENDED, TASKSTARTED, TASKENDED
  }

  /**
   * Has no setter, so only the one-argument constructor sets it; after the no-argument constructor
   * it reads as null.
   */
  private EventType eventType;
  private String name;
  private long id;
  private int stages;
  private int tasks;
  private int attemptId;
  private String hostName;
  private String executorId;
  private long duration;

  public SparkEvent() {
  }

  public SparkEvent(EventType eventType) {
    this.eventType = eventType;
  }

  public EventType getEventType() {
    return eventType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public int getStages() {
    return stages;
  }

  public void setStages(int stages) {
    this.stages = stages;
  }

  public int getTasks() {
    return tasks;
  }

  public void setTasks(int tasks) {
    this.tasks = tasks;
  }

  public int getAttemptId() {
    return attemptId;
  }

  public void setAttemptId(int attemptId) {
    this.attemptId = attemptId;
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public String getExecutorId() {
    return executorId;
  }

  public void setExecutorId(String executorId) {
    this.executorId = executorId;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }
}
