package com.ralnoro.access.hadoop.ca.util;

/**
 * The configuration keys of a Code Accelerator job: the Hive table it reads (through HCatalog),
 * and how its rows are filtered, sized, renamed and ordered.
 */
public enum CodeAcceleratorParms {
  HCAT_DBNAME("sas.ca.hcat.dbname"),
  HCAT_TABLE("sas.ca.hcat.table"),
  HCAT_OUTPUT_TABLE("sas.ca.hcat.output.table"),
  HCAT_FILTER("sas.ca.hcat.filter"),
  HCAT_RENAMED_COLUMNS("sas.ca.hcat.renamed.columns"),
  DBMAX_TEXT("sas.ca.dbmax.text"),
  LOCALORDERBY("sas.ca.local.order.by");

  private final String name;

  CodeAcceleratorParms(String name) {
    this.name = name;
  }

  public String getConfigParm() {
    return name;
  }
}
