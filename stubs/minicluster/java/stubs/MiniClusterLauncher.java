/*
 * Stand-in host, not part of the product: starts Hadoop's own mini clusters on this machine (an
 * HDFS MiniDFSCluster with WebHDFS on, and optionally a MiniYARNCluster) and writes the client
 * configuration for them (core-site.xml, hdfs-site.xml, yarn-site.xml) into a folder, so the
 * project's tools run against a real NameNode, DataNodes, ResourceManager and NodeManagers.
 *
 * Usage: MiniClusterLauncher <confDir> [-yarn] [-datanodes N]
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.apache.hadoop.yarn.server.resourcemanager.ResourceManager;

public class MiniClusterLauncher {

    private final MiniDFSCluster dfs;
    private final MiniYARNCluster yarn;
    private final Configuration conf;

    private MiniClusterLauncher(MiniDFSCluster dfs, MiniYARNCluster yarn, Configuration conf) {
        this.dfs = dfs;
        this.yarn = yarn;
        this.conf = conf;
    }

    public static MiniClusterLauncher start(File confDir, boolean withYarn) throws IOException {
        return start(confDir, withYarn, 2);
    }

    public static MiniClusterLauncher start(File confDir, boolean withYarn, int dataNodes) throws IOException {
        confDir.mkdirs();
        File base = new File(confDir, "data").getAbsoluteFile();
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, base.getPath());
        conf.setBoolean("dfs.webhdfs.enabled", true);
        conf.setBoolean(DFSConfigKeys.DFS_PERMISSIONS_ENABLED_KEY, true);
        // Any user of this machine may act as another (the client tools run "as" a user).
        String me = System.getProperty("user.name");
        conf.set("hadoop.proxyuser." + me + ".hosts", "*");
        conf.set("hadoop.proxyuser." + me + ".groups", "*");
        MiniDFSCluster dfs = new MiniDFSCluster.Builder(conf).numDataNodes(dataNodes).format(true).build();
        dfs.waitActive();

        MiniYARNCluster yarn = null;
        Configuration clientConf = new Configuration(dfs.getConfiguration(0));
        if (withYarn) {
            YarnConfiguration yconf = new YarnConfiguration(clientConf);
            // These depart from YARN's defaults (a 1024 MB minimum allocation and the
            // CapacityScheduler): a 64 MB minimum and the FIFO scheduler, so small containers fit
            // on this machine's NodeManagers.
            yconf.setInt(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, 64);
            yconf.set(YarnConfiguration.RM_SCHEDULER,
                    "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fifo.FifoScheduler");
            yconf.set(YarnConfiguration.YARN_APP_CONTAINER_LOG_DIR, new File(base, "yarn-logs").getPath());
            yarn = new MiniYARNCluster("minicluster", dataNodes, 1, 1);
            yarn.init(yconf);
            yarn.start();
            restartResourceManagerWebApp(yarn);
            clientConf = new Configuration(yarn.getConfig());
        }
        MiniClusterLauncher launcher = new MiniClusterLauncher(dfs, yarn, clientConf);
        launcher.writeClientConfig(confDir);
        return launcher;
    }

    /**
     * The ResourceManager and NodeManagers share one JVM here, and Guice's servlet filter keeps one
     * pipeline per JVM: the last web app started (a NodeManager's) wins, so the ResourceManager's
     * REST API (/ws/v1/cluster/...) answers 404. Starting its web app again makes it the last one.
     */
    private static void restartResourceManagerWebApp(MiniYARNCluster yarn) throws IOException {
        try {
            ResourceManager rm = yarn.getResourceManager();
            java.lang.reflect.Field field = ResourceManager.class.getDeclaredField("webApp");
            field.setAccessible(true);
            ((org.apache.hadoop.yarn.webapp.WebApp) field.get(rm)).stop();
            java.lang.reflect.Method start = ResourceManager.class.getDeclaredMethod("startWepApp");
            start.setAccessible(true);
            start.invoke(rm);
            int port = ((org.apache.hadoop.yarn.webapp.WebApp) field.get(rm)).port();
            yarn.getConfig().set(YarnConfiguration.RM_WEBAPP_ADDRESS, "localhost:" + port);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot restart the ResourceManager web app", e);
        }
    }

    private void writeClientConfig(File confDir) throws IOException {
        Configuration core = new Configuration(false);
        core.set("fs.defaultFS", conf.get("fs.defaultFS"));
        write(core, new File(confDir, "core-site.xml"));

        Configuration hdfs = new Configuration(false);
        hdfs.set(DFSConfigKeys.DFS_NAMENODE_HTTP_ADDRESS_KEY, conf.get(DFSConfigKeys.DFS_NAMENODE_HTTP_ADDRESS_KEY));
        hdfs.set(DFSConfigKeys.DFS_NAMENODE_RPC_ADDRESS_KEY, dfs.getNameNode().getNameNodeAddressHostPortString());
        hdfs.setBoolean("dfs.webhdfs.enabled", true);
        write(hdfs, new File(confDir, "hdfs-site.xml"));

        if (yarn != null) {
            Configuration y = new Configuration(false);
            for (String key : new String[] { YarnConfiguration.RM_ADDRESS, YarnConfiguration.RM_WEBAPP_ADDRESS,
                    YarnConfiguration.RM_SCHEDULER_ADDRESS, YarnConfiguration.RM_RESOURCE_TRACKER_ADDRESS }) {
                y.set(key, conf.get(key));
            }
            write(y, new File(confDir, "yarn-site.xml"));
        }
    }

    private static void write(Configuration c, File f) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            c.writeXml(out);
        }
    }

    public Configuration getConfiguration() {
        return new Configuration(conf);
    }

    /** The WebHDFS REST endpoint of the NameNode, e.g. http://127.0.0.1:PORT/webhdfs/v1/ (sas.ep.webhdfsurl needs the slash) */
    public String getWebHdfsUrl() {
        return "http://" + conf.get(DFSConfigKeys.DFS_NAMENODE_HTTP_ADDRESS_KEY) + "/webhdfs/v1/";
    }

    public MiniDFSCluster getDfsCluster() {
        return dfs;
    }

    public MiniYARNCluster getYarnCluster() {
        return yarn;
    }

    public void stop() {
        if (yarn != null) {
            yarn.stop();
        }
        dfs.shutdown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: MiniClusterLauncher <confDir> [-yarn] [-datanodes N]");
            System.exit(255);
        }
        boolean withYarn = false;
        int dataNodes = 2;
        for (int i = 1; i < args.length; i++) {
            if ("-yarn".equals(args[i])) {
                withYarn = true;
            } else if ("-datanodes".equals(args[i])) {
                dataNodes = Integer.parseInt(args[++i]);
            }
        }
        final MiniClusterLauncher launcher = start(new File(args[0]), withYarn, dataNodes);
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        Configuration c = launcher.getConfiguration();
        System.out.println("MiniCluster ready: fs.defaultFS=" + c.get("fs.defaultFS") + " webhdfs="
                + launcher.getWebHdfsUrl() + (withYarn ? " rm.webapp=" + c.get(YarnConfiguration.RM_WEBAPP_ADDRESS) : "")
                + " conf=" + new File(args[0]).getAbsolutePath());
        Thread.currentThread().join();
    }
}
