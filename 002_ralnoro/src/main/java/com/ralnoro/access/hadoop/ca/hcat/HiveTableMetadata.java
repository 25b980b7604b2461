/*
 * Reads a table's metadata through a HiveMetaStoreClient and its API Table. The serde library
 * comes from the storage descriptor's serde info, and the table type is already a string. The
 * constructor loads the table once and closes the client if the lookup fails. It then throws an
 * IOException naming schema.table. The caller must call close on success.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * A table's metadata read through the Hive metastore client.
 */
public class HiveTableMetadata extends TableMetadata {
  private final HiveMetaStoreClient client;
  private final Table table;

  public HiveTableMetadata(Configuration conf, String schemaName, String tableName) throws IOException {
    HiveMetaStoreClient metaClient = null;
    try {
      metaClient = new HiveMetaStoreClient(HCatWrapperUtil.buildHiveConf(conf));
      table = metaClient.getTable(schemaName, tableName);
    } catch (Exception e) {
      // metaClient is still null if creating the client threw, so it is closed only when it
      // exists.
      if (metaClient != null) {
        metaClient.close();
      }
      throw new IOException("Failed to read the metadata of table " + schemaName + "." + tableName + ". " + e.getMessage(), e);
    }
    // The client field is set only after getTable succeeds. A failed lookup never leaves an open
    // client in the object.
    client = metaClient;
  }

  public Map<String, String> getTableProperties() {
    return table.getParameters();
  }

  public Map<String, String> getSerdeParams() {
    return table.getSd().getSerdeInfo().getParameters();
  }

  public String getSerdeLib() {
    return table.getSd().getSerdeInfo().getSerializationLib();
  }

  public String getLocation() {
    return table.getSd().getLocation();
  }

  public String getTabletype() {
    // The metastore stores the type as a string, for example EXTERNAL_TABLE.
    return table.getTableType();
  }

  public String getInputFileFormat() {
    return table.getSd().getInputFormat();
  }

  public void close() {
    // Closes the metastore connection. Call this once, when the metadata is no longer needed.
    client.close();
  }
}
