package com.ralnoro.hadoop.serde.spde.hive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FixedLengthInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * The input format of a registered table: one BytesWritable per fixed-length record of the data
 * (DPF) files. SpdeSerDe puts the record length (spd.record.length) and the MDF path
 * (spd.mdf.location) into the configuration; when the MDF is known, only the DPF files it lists
 * are read, so an MDF in the same directory is skipped.
 */
public class SPDInputFormat extends FixedLengthInputFormat {

	@Override
	protected FileStatus[] listStatus(JobConf job) throws IOException {
		FileStatus[] files = super.listStatus(job);
		String mdfLocation = job.get("spd.mdf.location", "");
		if (mdfLocation.length() == 0) {
			return files;
		}

		Set<String> dpfNames = new HashSet<String>();
		SPDMDFReader readMDF = new SPDMDFReader(mdfLocation, job);
		try {
			for (String dpf : readMDF.getDPFnames()) {
				dpfNames.add(new Path(dpf).getName());
			}
		} finally {
			readMDF.close();
		}

		ArrayList<FileStatus> dpfFiles = new ArrayList<FileStatus>();
		for (FileStatus file : files) {
			if (dpfNames.contains(file.getPath().getName())) {
				dpfFiles.add(file);
			}
		}
		return dpfFiles.toArray(new FileStatus[dpfFiles.size()]);
	}

	@Override
	public RecordReader<LongWritable, BytesWritable> getRecordReader(InputSplit genericSplit,
			JobConf job, Reporter reporter) throws IOException {
		setRecordLength(job, job.getInt("spd.record.length", 0));
		return super.getRecordReader(genericSplit, job, reporter);
	}
}
