/*
 * Works out the embedded process version and publishes it. At class load the static block reads
 * the implementation title and version, from package metadata or else from this JAR's manifest,
 * and parseVersion encodes the version string as one integer. getEPVersion prefers a version given
 * in the Hadoop configuration over the local one. saveEPVersionToTable builds a package/version
 * DataFrame, either from the local version or from a version.info file, and saveToTable overwrites
 * the named table with it.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.spark.ep.SparkSessionManager;
import com.ralnoro.spark.ep.SparkUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;

public class Version {

    private static final Logger logger = Logger.getLogger(Version.class);

    /**
     * Encoded local version from parseVersion; stays 0 when no implementation version was found or
     * reading the manifest failed.
     */
    public static int SAS_EP_LOCAL_VERSION;
    public static String SAS_EP_LOCAL_VERSION_IMPLEMENTATION;
    public static String SAS_EP_LOCAL_VERSION_IMPLEMENTATION_TITLE;

    static {
        // Runs before the versionInfo field below is initialized, since static initializers run in
        // textual order, so that row picks up the version read here.
        getVersionFromManifest();
        logger.info("SAS/EP implementation title:[" + SAS_EP_LOCAL_VERSION_IMPLEMENTATION_TITLE + "] Version:["
                + SAS_EP_LOCAL_VERSION_IMPLEMENTATION + "]");
    }
    private Version() {
    }

    /**
     * Keeps only the first two dot- or dash-separated parts as major*10000 + minor*1000, so
     * "2.5.7" gives 20000 + 5000 = 25000 and the patch part is dropped. Input with no separator,
     * or a non-numeric leading part, throws at runtime.
     */
    private  static int parseVersion(String serverImplementation){
        String[] versionParts = serverImplementation.split("[.-]");
        int major = Integer.parseInt(versionParts[0]) * 10000;
        int minor = Integer.parseInt(versionParts[1]) * 1000;
        
        return major + minor;
    }
    private static void getVersionFromManifest() {
        String sasepJar = SparkUtils.getJARPathForClass(Version.class);

        logger.info("SAS/EP JAR file: " +  sasepJar);
        Package myPackage = Version.class.getPackage();

        // Package metadata is tried first; the JAR file is opened directly only when the class has
        // no Package.
        if (myPackage != null) {
            SAS_EP_LOCAL_VERSION_IMPLEMENTATION_TITLE = myPackage.getImplementationTitle();
            SAS_EP_LOCAL_VERSION_IMPLEMENTATION = myPackage.getImplementationVersion();
            if (SAS_EP_LOCAL_VERSION_IMPLEMENTATION != null) {
                SAS_EP_LOCAL_VERSION = parseVersion(SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
            }
        } else {

            assert sasepJar != null;
            // On IOException the error is only logged and the version fields keep their defaults,
            // null strings and 0.
            try (FileInputStream fis = new FileInputStream(sasepJar);
                 JarInputStream jarStream = new JarInputStream(fis)) {
                Manifest manifest = jarStream.getManifest();
                Attributes attr = manifest.getMainAttributes();

                SAS_EP_LOCAL_VERSION_IMPLEMENTATION_TITLE = attr.getValue("Implementation-Title");
                SAS_EP_LOCAL_VERSION_IMPLEMENTATION = attr.getValue("Implementation-Version");
                if (SAS_EP_LOCAL_VERSION_IMPLEMENTATION != null) {
                    SAS_EP_LOCAL_VERSION = parseVersion(SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
                }
            } catch (IOException e) {
                logger.error("Exception occurred", e);
            }
        }
    }

    /**
     * A configured implementation version, after trimming, wins over the local one; an empty or
     * absent value falls back to SAS_EP_LOCAL_VERSION, which may be 0.
     */
    public static int getEPVersion(Configuration config){
        
        String serverImplementation = config.get(InputParms.SAS_EP_VERSION_IMPLEMENTATION.getConfigParm(), "").trim() ; // SAS_EP_VERSION_IMPLEMENTATION
        if (serverImplementation.length()> 0 ) return parseVersion(serverImplementation);
        return SAS_EP_LOCAL_VERSION;
    }

    /* Get EP version information for the given package and save it to a table. */
    public static void saveEPVersionToTable(String pkgName, String tblName) throws IOException {
        SparkSession spark = SparkSessionManager.getSparkSession();
        Dataset<Row> df;
        
        // use the version read from this jar's manifest
        if (pkgName.equalsIgnoreCase("sas-hadoopmrep")) {
            // This package, matched case-insensitively, becomes a one-row DataFrame built from the
            // VersionInfo bean, its packageName column renamed to package.
            List<VersionInfo> dataList = new ArrayList<VersionInfo>();
            
            dataList.add(versionInfo); 
            
            df = spark.createDataFrame(dataList, VersionInfo.class).
                       withColumnRenamed("packageName", "package").
                       withColumnRenamed("version", "version");
        }
        else {
            // Any other package is read as a headerless CSV at
            // $SAS_EP_HOME/share/<pkgName>/version.info on the local file system, its first two
            // columns named package and version; an unset or empty SAS_EP_HOME throws IOException.
            String sasepHome = System.getenv("SAS_EP_HOME");

            if (sasepHome == null || sasepHome.length() == 0) throw new IOException("SAS Embedded Process SAS_EP_HOME environment variable is not defined.");

            String versionInfoFile = "file:" + sasepHome + "/share/" + pkgName + "/version.info";
            df = spark.read().csv(versionInfoFile).
                        withColumnRenamed("_c0", "package").
                        withColumnRenamed("_c1", "version");
        }
        
        saveToTable(df, tblName);
    }
    
    /**
     * Bean holding one package/version pair; Spark derives the DataFrame columns from its getters.
     */
    public static class VersionInfo implements Serializable  {
        private static final long serialVersionUID = -5674901602018444197L;
        
        private String packageName;
        private String version;
        
        public VersionInfo(String pkgName, String ver) {
            packageName = pkgName;
            version = ver;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
    /**
     * Built after the static block has run, so it carries the manifest version, or null if none
     * was found.
     */
    private static final VersionInfo versionInfo = new VersionInfo("sas-hadoopmrep", SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
    
    private static void saveToTable(Dataset<Row> df, String tblName) {
        // Both paths replace any existing table contents; the Hive Warehouse Connector is used for
        // Hive LLAP or when configured, otherwise Spark's own saveAsTable.
        if (SparkSessionManager.isHiveLLAP() || UtilityFunctions.useHiveWarehouseConnector()) {
            df.write().format("com.hortonworks.spark.sql.hive.llap.HiveWarehouseConnector").mode(SaveMode.Overwrite).option("table", tblName).save();
        }
        else df.write().mode(SaveMode.Overwrite).saveAsTable(tblName); // LEGACY TABLE
    }
}
