/*
 * A static entry point that builds a fresh AbstractDriver with a null argument for each call and
 * hands the call straight to it, so no driver state carries over from one call to the next. Its
 * methods return whatever the driver returns, either a Dataset or nothing, and pass on any
 * IOException it throws. stressDataset repeats one complete dataset round trip a chosen number of
 * times.
 */
package com.ralnoro.spark.ep.drivers;

import com.hortonworks.spark.sql.hive.llap.HiveWarehouseSessionImpl;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;

import java.io.IOException;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class InMemoryDriver {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private InMemoryDriver() {
    }

    public static void deleteFile(String fileName) throws IOException {
        AbstractDriver driver = new AbstractDriver(null);
        driver.deleteFile(fileName);
    }

    public static void deleteOutputFolder(TaskContext taskContext) throws IOException {
        AbstractDriver driver = new AbstractDriver(null);
        driver.deleteOutputFolder(taskContext);
    }

    public static void writeOutputMetaData(TaskContext taskContext) throws IOException {
        AbstractDriver driver = new AbstractDriver(null);
        driver.writeOutputMetaData(taskContext);
    }

    /**
     * The driver is used for this single call and then dropped; only the Dataset it builds is
     * kept.
     */
    public static Dataset<Row> readHadoopFileOutputToDataset(String jobConfFileName) throws IOException {
        return new AbstractDriver(null).readHadoopFileOutputToDataset(jobConfFileName);
    }

    public static void readHadoopFileUsingStandardFramework(String jobConfFileName) throws IOException {
        AbstractDriver driver = new AbstractDriver(null);
        driver.readHadoopFileUsingStandardFramework(jobConfFileName);
    }

    public static void gridOutputToTable(SASContext sasContext) throws IOException {
        AbstractDriver driver = new AbstractDriver(null);
        driver.gridOutputToTable(sasContext);
    }

    public static void gridOutputToFile(String jobConfFileName) throws IOException {
        AbstractDriver driver = new AbstractDriver(null);
        driver.gridOutputToFile(jobConfFileName);
    }

    public static Dataset<Row> gridOutputToDataset(SASContext sasContext) throws IOException {
        return new AbstractDriver(null).gridOutputToDataset(sasContext);
    }

    public static Dataset<Row> datasetOrTableOutputToDataset(SASContext sasContext, Dataset<Row> inputDataset, boolean purgeInput)
            throws IOException {
        return new AbstractDriver(null).datasetOrTableOutputToDataset(sasContext, inputDataset, purgeInput);
    }

    public static void datasetOrTableOutputToGrid(SASContext sasContext, Dataset<Row> inputDataset, boolean purgeInput, boolean isCommitTxn)
            throws IOException {
        AbstractDriver driver = new AbstractDriver(null);
        driver.datasetOrTableOutputToGrid(sasContext, inputDataset, purgeInput, isCommitTxn);
    }

    public static void datasetOrTableOutputToTable(SASContext sasContext, Dataset<Row> inputDataset, boolean purgeInput, boolean isCommitTxn)
            throws IOException {
        AbstractDriver driver = new AbstractDriver(null);
        driver.datasetOrTableOutputToTable(sasContext, inputDataset, purgeInput, isCommitTxn);
    }

    public static void datasetOrTableOutputToFile
            (SASContext sasContext, Dataset<Row> inputDataset, String jobConfFileName, boolean purgeInput, boolean isCommitTxn) throws IOException {
        AbstractDriver driver = new AbstractDriver(null);
        driver.datasetOrTableOutputToFile(sasContext, inputDataset, jobConfFileName, purgeInput, isCommitTxn);
    }

    /**
     * For a count of zero or below the loop does not run. Each pass gets a new driver and Hive
     * session, runs the SQL, and then sends the result through datasetOrTableOutputToDataset.
     */
    public static void stressDataset(String itemStore, String sql, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            AbstractDriver driver = new AbstractDriver(null);
            HiveWarehouseSessionImpl hive = driver.getHiveWarehouseSession();
            Dataset<Row> dsIn = hive.sql(sql);
            SASContext sasContext = SASContextBuilder.createSASContext(driver.getSparkSession(), itemStore, true);
            // The setters return the task context, so they chain. They must run before the round
            // trip below, which reads these settings from sasContext.
            sasContext.getTaskContext().setJobType(1)
                    .setOverwrite(true)
                    .setDbMaxText(1024);
            Dataset<Row> dsOut = driver.datasetOrTableOutputToDataset(sasContext, dsIn, true);
            // Releasing any cached blocks of the output before the next pass stops repeated runs
            // from piling up cached data in Spark.
            dsOut.unpersist();
        }
    }

}
