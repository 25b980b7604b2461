/*
 * Forwards Spark driver events to the session as SparkEvent objects. Spark's listener bus calls
 * each override. The override builds a SparkEvent of the matching type and fills only the fields
 * that event carries. It then hands the event to send, which writes it through the shared
 * KryoContext. A write failure is logged and the event is dropped, so errors from the connection
 * do not reach the listener bus.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.spark.ep.protocol.SparkEvent;
import com.ralnoro.spark.ep.protocol.SparkEvent.EventType;

import org.apache.log4j.Logger;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerApplicationStart;
import org.apache.spark.scheduler.SparkListenerJobEnd;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerStageSubmitted;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskStart;

/**
 * Forwards the driver's application, job, stage and task events to the session as SparkEvents.
 */
public class ApplicationEventListener extends SparkListener {
  private static final Logger logger = Logger.getLogger(ApplicationEventListener.class);

  private final KryoContext kryoContext;

  public ApplicationEventListener(KryoContext kryoContext) {
    this.kryoContext = kryoContext;
  }

  /**
   * Catches any Exception from the write and logs it with the event type. The caller gets no
   * signal and the event is not retried, so a later event can reach the session even when an
   * earlier one was lost.
   */
  private void send(SparkEvent event) {
    try {
      kryoContext.writeInnerProtocolObject(event);
    } catch (Exception e) {
      logger.warn("Failed to send Spark event " + event.getEventType(), e);
    }
  }

  @Override
  public void onApplicationStart(SparkListenerApplicationStart start) {
    SparkEvent event = new SparkEvent(EventType.APPLICATIONSTARTED);
    event.setName(start.appName());
    send(event);
  }

  @Override
  public void onApplicationEnd(SparkListenerApplicationEnd end) {
    SparkEvent event = new SparkEvent(EventType.APPLICATIONENDED);
    // The end event carries no application name, so the event is named with the application ID
    // held by SparkSessionManager. Application start uses the name Spark reports instead.
    event.setName(SparkSessionManager.getApplicationID());
    send(event);
  }

  @Override
  public void onJobStart(SparkListenerJobStart start) {
    SparkEvent event = new SparkEvent(EventType.JOBSTARTED);
    event.setId(start.jobId());
    // Sends the number of stages the job was submitted with, not their IDs. For example, a job
    // whose stageInfos holds 3 entries sends stages = 3.
    event.setStages(start.stageInfos().size());
    send(event);
  }

  @Override
  public void onJobEnd(SparkListenerJobEnd end) {
    SparkEvent event = new SparkEvent(EventType.JOBENDED);
    event.setId(end.jobId());
    send(event);
  }

  @Override
  public void onStageSubmitted(SparkListenerStageSubmitted submitted) {
    SparkEvent event = new SparkEvent(EventType.STAGESTARTED);
    event.setId(submitted.stageInfo().stageId());
    // Sends the stage's task count, so the receiver can compare it with the task events that
    // follow.
    event.setTasks(submitted.stageInfo().numTasks());
    send(event);
  }

  @Override
  public void onStageCompleted(SparkListenerStageCompleted completed) {
    SparkEvent event = new SparkEvent(EventType.STAGEENDED);
    event.setId(completed.stageInfo().stageId());
    send(event);
  }

  @Override
  public void onTaskStart(SparkListenerTaskStart start) {
    SparkEvent event = new SparkEvent(EventType.TASKSTARTED);
    event.setId(start.taskInfo().taskId());
    // The attempt number, host and executor ID are sent only at task start. The task-end event
    // carries just the ID and duration.
    event.setAttemptId(start.taskInfo().attemptNumber());
    event.setHostName(start.taskInfo().host());
    event.setExecutorId(start.taskInfo().executorId());
    send(event);
  }

  @Override
  public void onTaskEnd(SparkListenerTaskEnd end) {
    SparkEvent event = new SparkEvent(EventType.TASKENDED);
    event.setId(end.taskInfo().taskId());
    // The duration comes from Spark's TaskInfo for the finished task.
    event.setDuration(end.taskInfo().duration());
    send(event);
  }
}
