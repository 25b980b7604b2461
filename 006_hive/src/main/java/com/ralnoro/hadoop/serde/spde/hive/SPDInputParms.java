package com.ralnoro.hadoop.serde.spde.hive;

/**
 * Per-JVM input parameters. MetastoreRegistration sets the user locale here and SerdeUtils reads
 * it to pick the message bundle; a value nobody set is null.
 */
public enum SPDInputParms {
	USER_LOCALE_LANGUAGE, USER_LOCALE_COUNTRY;

	private volatile String configParm;

	public String getConfigParm() {
		return configParm;
	}

	public void setConfigParm(String value) {
		configParm = value;
	}
}
