/*
 * Stand-in, not part of the product: the Synapse Spark pool's built-in SQL analytics connector,
 * which a livysynapse session imports (import org.apache.spark.sql.SqlAnalyticsConnector._) and
 * which the Livy stand-in's sessions have on their class path. Nothing uses its members, so it
 * has none.
 */
package org.apache.spark.sql;

public final class SqlAnalyticsConnector {

    private SqlAnalyticsConnector() {
    }
}
