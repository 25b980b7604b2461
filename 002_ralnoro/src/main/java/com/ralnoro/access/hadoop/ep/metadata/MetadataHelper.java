package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

/**
 * Operations on HDMD metadata.
 */
public class MetadataHelper {

  private MetadataHelper() {
  }

  /**
   * Renames the output columns the task's renamed columns name. These are "old=new" pairs, one a
   * line or separated by commas; the old name is matched ignoring case.
   */
  public static void renameOutputColumns(TaskContext taskContext, Hdmd hdmd) {
    String renamedColumns = taskContext.getRenamedColumns();
    if (renamedColumns == null || renamedColumns.trim().isEmpty() || hdmd.getColumns() == null) {
      return;
    }
    for (String pair : renamedColumns.split("[,\\r\\n]+")) {
      int equals = pair.indexOf('=');
      if (equals <= 0) {
        continue;
      }
      String oldName = pair.substring(0, equals).trim();
      String newName = pair.substring(equals + 1).trim();
      for (Hdmd.Columns.Column column : hdmd.getColumns().getColumn()) {
        if (oldName.equalsIgnoreCase(column.getName())) {
          column.setName(newName);
        }
      }
    }
  }
}
