package com.ralnoro.spark.ep.protocol;

/**
 * One row of a partition on its way to the client's partition manager: the row's values, or with
 * status 5 the end of the partition, with status 2 a failure of the sender.
 */
public class RowData extends Protocol {
  private static final long serialVersionUID = 1L;

  private Object rowData;

  public RowData() {
  }

  public Object getRowData() {
    return rowData;
  }

  public void setRowData(Object rowData) {
    this.rowData = rowData;
  }
}
