/*
 * Reads a table's metadata through HCatalog. The constructor opens a metastore client from a Hive
 * configuration built from the Hadoop one and loads the table once. Each getter reads from that
 * loaded Table. The caller must call close to release the client. A failure closes any opened
 * client and rethrows as an IOException naming schema.table and the cause's message.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hive.hcatalog.common.HCatUtil;

/**
 * A table's metadata read through HCatalog.
 */
public class HCatTableMetadata extends TableMetadata {
  private final IMetaStoreClient client;
  private final Table table;

  public HCatTableMetadata(Configuration conf, String schemaName, String tableName) throws IOException {
    IMetaStoreClient metaClient = null;
    try {
      metaClient = HCatUtil.getHiveMetastoreClient(HCatWrapperUtil.buildHiveConf(conf));
      client = metaClient;
      table = HCatUtil.getTable(client, schemaName, tableName);
    } catch (Exception e) {
      // Closes a client that was opened before the failure, so a failed lookup does not leave it
      // open.
      HCatUtil.closeHiveClientQuietly(metaClient);
      throw new IOException("Failed to read the metadata of table " + schemaName + "." + tableName + ". " + e.getMessage(), e);
    }
  }

  public Map<String, String> getTableProperties() {
    return table.getParameters();
  }

  public Map<String, String> getSerdeParams() {
    return table.getSd().getSerdeInfo().getParameters();
  }

  public String getSerdeLib() {
    return table.getSerializationLib();
  }

  public String getLocation() {
    return table.getSd().getLocation();
  }

  public String getTabletype() {
    // Returns the name of the table type enum, for example MANAGED_TABLE.
    return table.getTableType().name();
  }

  public String getInputFileFormat() {
    return table.getSd().getInputFormat();
  }

  public void close() {
    HCatUtil.closeHiveClientQuietly(client);
  }
}
