package com.ralnoro.hadoop.ep.client;

/**
 * The kinds of Embedded Process job, as given by -type (its number) and named in the job's grid
 * mode (its name).
 */
public enum JobType {
	SCORINGACCELERATOR(1, "SA"),
	DATASTEPACCELERATOR(2, "DSA"),
	CODEACCELERATOR(3, "CA"),
	CASINPUT(4, "CASIN"),
	CASOUTPUT(5, "CASOUT"),
	HPAINPUT(6, "HPAIN"),
	HPAOUTPUT(7, "HPAOUT"),
	LOCAL(8, "LOCAL");

	private final int type;
	private final String name;

	JobType(int type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The job type of the given number, or null when no type has that number.
	 */
	public static JobType getJobType(int type)
	{
		for (JobType jobType : values())
		{
			if (jobType.type == type)
			{
				return jobType;
			}
		}
		return null;
	}
}
