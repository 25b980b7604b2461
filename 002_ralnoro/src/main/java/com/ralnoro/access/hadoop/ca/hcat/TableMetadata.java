package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * What the metastore holds about one Hive table: its properties, storage and location.
 */
public abstract class TableMetadata {

  public abstract Map<String, String> getTableProperties();

  public abstract Map<String, String> getSerdeParams();

  public abstract String getSerdeLib();

  public abstract String getLocation();

  /**
   * MANAGED_TABLE or EXTERNAL_TABLE.
   */
  public abstract String getTabletype();

  public abstract String getInputFileFormat();

  public abstract void close();

  /**
   * How the HDMD's input is read: a delimited text table whose columns are all kept is read as
   * delimited files; any other table is read through HCatalog (HCatWrapperInputFormat).
   */
  public void setInputFormat(Configuration conf, Hdmd hdmd, boolean anyColumnDropped) {
    boolean isDelimitedText = TextInputFormat.class.getName().equals(getInputFileFormat())
        && hdmd.getFieldsep() != null && hdmd.getFieldsep().getFieldSeperatorCodePoint() != null;
    if (isDelimitedText && !anyColumnDropped) {
      hdmd.setFileType(FileType.DELIMITED);
    } else {
      hdmd.setFileType(FileType.CUSTOM);
      hdmd.setUserInputFormat(HCatWrapperInputFormat.class.getName());
    }
  }
}
