/*
 * Stand-in for the spark-sql shell (not part of the product): runs each argument as a Spark SQL
 * statement in a local Spark session with Hive support and prints the rows. The metastore and
 * file system come from hive-site.xml and the Hadoop configuration on the class path.
 *
 *   java stubs.SparkSql "SELECT * FROM sales"
 */
package stubs;

import org.apache.spark.sql.SparkSession;

public class SparkSql {

	public static void main(String[] args) {
		SparkSession spark = SparkSession.builder().master("local[*]").appName("SparkSql")
				.config("spark.ui.enabled", "false").enableHiveSupport().getOrCreate();
		try {
			for (String statement : args) {
				spark.sql(statement).show(Integer.MAX_VALUE, false);
			}
		} finally {
			spark.stop();
		}
	}
}
