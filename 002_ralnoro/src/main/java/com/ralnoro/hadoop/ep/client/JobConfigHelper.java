package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCommitter;
import org.apache.hadoop.mapred.OutputFormat;

/**
 * Reads and writes the Embedded Process settings of one job configuration under their
 * configuration keys.
 */
public class JobConfigHelper
{
	private final JobConf jobConf;

	public JobConfigHelper(JobConf jobConf)
	{
		this.jobConf = jobConf;
	}

	public void setWriteOutputMetadata(boolean writeOutputMetadata)
	{
		jobConf.setBoolean(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), writeOutputMetadata);
	}

	public String getOutputRecordFormat()
	{
		return jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm());
	}

	public void setOutputRecordFormat(String outputRecordFormat)
	{
		set(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), outputRecordFormat);
	}

	/**
	 * The output format the Embedded Process writes its records with (not the job's own).
	 */
	public String getOutputFormatClass()
	{
		return jobConf.get(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm());
	}

	@SuppressWarnings("rawtypes")
	public void setOutputFormatClass(Class<? extends OutputFormat> outputFormatClass)
	{
		jobConf.set(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm(), outputFormatClass.getName());
	}

	public void setOutputCommitterClass(Class<? extends OutputCommitter> outputCommitterClass)
	{
		jobConf.setOutputCommitter(outputCommitterClass);
	}

	public String getSPDOutputFileName()
	{
		return jobConf.get(InputParms.SPD_OUT_FILE_NAME.getConfigParm());
	}

	public String getSPDOutputMetadataFileName()
	{
		return jobConf.get(InputParms.SPD_OUTPUT_METADATA.getConfigParm());
	}

	public void setBytesPerCharacter(int bytesPerCharacter)
	{
		jobConf.setInt(InputParms.SAS_EP_BYTES_PER_CHARACTER.getConfigParm(), bytesPerCharacter);
	}

	/**
	 * The file or folder the job reads, both as the Embedded Process input and as the job's input
	 * path.
	 */
	public void setInputFileName(String inputFileName)
	{
		jobConf.set(InputParms.SAS_EP_INPUT.getConfigParm(), inputFileName);
		FileInputFormat.setInputPaths(jobConf, new Path(inputFileName));
	}

	public void setGridMode(String gridMode)
	{
		set(InputParms.SAS_EP_HPA_MODE.getConfigParm(), gridMode);
	}

	public String getGridMode()
	{
		return jobConf.get(InputParms.SAS_EP_HPA_MODE.getConfigParm());
	}

	public void unsetInputTableName()
	{
		jobConf.unset(CodeAcceleratorParms.HCAT_TABLE.getConfigParm());
	}

	public void unsetOutputTableName()
	{
		jobConf.unset(CodeAcceleratorParms.HCAT_OUTPUT_TABLE.getConfigParm());
	}

	public void unsetOutputFolderName()
	{
		jobConf.unset(InputParms.SAS_EP_OUTPUT.getConfigParm());
		jobConf.unset(org.apache.hadoop.mapreduce.lib.output.FileOutputFormat.OUTDIR);
	}

	public void unsetOutputMetadataFileName()
	{
		jobConf.unset(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
	}

	/**
	 * Sets name to value, or leaves it out when value is null.
	 */
	void set(String name, String value)
	{
		if (value != null)
		{
			jobConf.set(name, value);
		}
	}
}
