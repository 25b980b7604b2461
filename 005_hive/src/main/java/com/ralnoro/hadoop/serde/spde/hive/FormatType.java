/*
 * Lists the Hive column types in use, each with its Hive type name (DATETIME's is "timestamp");
 * equals(String) ignores case and any "(" suffix, so "VARCHAR(20)" matches VARCHAR.
 */
package com.ralnoro.hadoop.serde.spde.hive;

public enum FormatType {
	VARCHAR("varchar"), STRING("string"), TIME("time"), DATE("date"), DATETIME("timestamp"), INT("int"), DOUBLE("double"), SMALLINT("smallint");

	private final String typeName;

	private FormatType(String name) {
		typeName = name;
	}

	public String getTypeName() {
		return typeName;
	}

	public boolean equals(String name) {
		// handles varchar if length was added
		int parm = name.indexOf("(");
		if (parm >= 0)
			name = name.substring(0, parm);

		if (typeName.compareToIgnoreCase(name) == 0) {
			return true;
		}
		return false;
	}
}
