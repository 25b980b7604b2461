/*
 * Stand-in (not part of the product) for the Hive Warehouse Connector's session, which no public
 * registry serves: each call is handed on to the SparkSession's own SQL.
 */
package com.hortonworks.spark.sql.hive.llap;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class HiveWarehouseSessionImpl {
  private final SparkSession session;

  public HiveWarehouseSessionImpl(SparkSession session) {
    this.session = session;
  }

  public Dataset<Row> sql(String sql) {
    return session.sql(sql);
  }

  public Dataset<Row> executeQuery(String sql) {
    return session.sql(sql);
  }

  public Dataset<Row> execute(String sql) {
    return session.sql(sql);
  }

  public boolean executeUpdate(String sql) {
    session.sql(sql).collect();
    return true;
  }

  public void setDatabase(String database) {
    session.catalog().setCurrentDatabase(database);
  }

  public void dropTable(String table, boolean ifExists, boolean purge) {
    session.sql("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + table + (purge ? " PURGE" : "")).collect();
  }
}
