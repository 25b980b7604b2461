/*
 * Holds the outcome of one job as plain getters and setters with no logic of their own.
 * MapRedDispatcher.submit creates one with the id, name, tracking URL and the RUNNING state. Its
 * updateJobSummary later fills the final state, failure text, progress and counter values into
 * that same object.
 */
package com.ralnoro.hadoop.ep.client;

/**
 * The outcome of one dispatched job: its identity, its final status and state (RUNNING 1,
 * SUCCEEDED 2, FAILED 3, PREP 4, KILLED 5), the Embedded Process counters and the progress.
 */
public class JobSummary
{
	/**
	 * The JobStatus.State name, such as "SUCCEEDED"; jobState holds the matching number.
	 */
	private String jobStatus;
	private String jobName;
	private String jobId;
	private String trackingURL;
	/**
	 * Stays null when the job's status reports no failure text or an empty one.
	 */
	private String failureInfo;
	private int    jobState;
	/**
	 * The job's configured map count (mapreduce.job.maps), or 0 when that key is unset.
	 */
	private long   fileSplits;
	private long   inputRecords;
	private long   inputBytes;
	private long   outputRecords;
	private long   outputBytes;
	/**
	 * This and truncations are filled only from the Embedded Process counters, so for other jobs
	 * they stay 0.
	 */
	private long   transcodeErrors;
	private long   truncations;
	/**
	 * Both progress values come from Job.mapProgress and Job.reduceProgress and lie between 0 and
	 * 1.
	 */
	private float  mapProgress;
	private float  reduceProgress;

	public String getJobStatus() { return jobStatus; }
	public void setJobStatus(String jobStatus) { this.jobStatus = jobStatus; }

	public String getJobName() { return jobName; }
	public void setJobName(String jobName) { this.jobName = jobName; }

	public String getJobId() { return jobId; }
	public void setJobId(String jobId) { this.jobId = jobId; }

	public String getTrackingURL() { return trackingURL; }
	public void setTrackingURL(String trackingURL) { this.trackingURL = trackingURL; }

	public String getFailureInfo() { return failureInfo; }
	public void setFailureInfo(String failureInfo) { this.failureInfo = failureInfo; }

	public int getJobState() { return jobState; }
	public void setJobState(int jobState) { this.jobState = jobState; }

	public long getFileSplits() { return fileSplits; }
	public void setFileSplits(long fileSplits) { this.fileSplits = fileSplits; }

	public long getInputRecords() { return inputRecords; }
	public void setInputRecords(long inputRecords) { this.inputRecords = inputRecords; }

	public long getInputBytes() { return inputBytes; }
	public void setInputBytes(long inputBytes) { this.inputBytes = inputBytes; }

	public long getOutputRecords() { return outputRecords; }
	public void setOutputRecords(long outputRecords) { this.outputRecords = outputRecords; }

	public long getOutputBytes() { return outputBytes; }
	public void setOutputBytes(long outputBytes) { this.outputBytes = outputBytes; }

	public long getTranscodeErrors() { return transcodeErrors; }
	public void setTranscodeErrors(long transcodeErrors) { this.transcodeErrors = transcodeErrors; }

	public long getTruncations() { return truncations; }
	public void setTruncations(long truncations) { this.truncations = truncations; }

	public float getMapProgress() { return mapProgress; }
	public void setMapProgress(float mapProgress) { this.mapProgress = mapProgress; }

	public float getReduceProgress() { return reduceProgress; }
	public void setReduceProgress(float reduceProgress) { this.reduceProgress = reduceProgress; }
}
