package com.ralnoro.access.hadoop.ca.util;

/**
 * The configuration keys of a Code Accelerator job: the Hive table it reads (through HCatalog),
 * and how its rows are filtered, sized, renamed and ordered.
 */
public enum CodeAcceleratorParms {
  HCAT_DBNAME("sas.ca.hcat.dbname", "The schema (database) of the input table."),
  HCAT_TABLE("sas.ca.hcat.table", "The input table."),
  HCAT_OUTPUT_TABLE("sas.ca.hcat.output.table", "The output table."),
  HCAT_FILTER("sas.ca.hcat.filter", "A partition filter applied to the input table."),
  HCAT_RENAMED_COLUMNS("sas.ca.hcat.renamed.columns", "Input columns given new names."),
  DBMAX_TEXT("sas.ca.dbmax.text", "The length of a string column of unknown length."),
  LOCALORDERBY("sas.ca.local.order.by", "The columns each partition's rows are ordered by.");

  private final String name;
  private final String description;

  CodeAcceleratorParms(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public String getConfigParm() {
    return name;
  }

  public String getDescription() {
    return description;
  }
}
