/*
 * Stand-in (not part of the product) for a relocated ("shaded") copy of Hive's JDBC connection,
 * which no public registry serves: it is hive-jdbc's own HiveConnection under the relocated name.
 */
package shadehive.org.apache.hive.jdbc;

import java.sql.SQLException;
import java.util.Properties;

public class HiveConnection extends org.apache.hive.jdbc.HiveConnection {

  public HiveConnection(String uri, Properties info) throws SQLException {
    super(uri, info);
  }
}
