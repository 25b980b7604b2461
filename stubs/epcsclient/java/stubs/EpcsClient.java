package stubs;

import com.ralnoro.hadoop.ep.client.HdepClient;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.channels.sql.PartitionContainer;
import com.ralnoro.spark.ep.channels.sql.PartitionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the client program that drives a legacy continuous session through HdepClient:
 * starts it, runs Scala requests (SHELL by default, CLASS with "-class"), a SQL statement whose
 * rows it prints, a dataset's HDMD, and stops it. Any other option (with its value, when the next
 * argument does not start with '-') goes to startSparkEPCS, e.g. -resturl URL for a Livy session.
 *
 * <pre>EpcsClient [-p spark.x=y]... [start option]... [-shell|-class code]... [-sql stmt]... [-hdmd dataset]...</pre>
 * The steps run in their order on the command line; each Scala request's printed result is printed.
 */
public class EpcsClient {

  public static void main(String[] args) throws Exception {
    HdepClient client = HdepClient.createHdepClient();
    Vector<String> startArgs = new Vector<>(Arrays.asList("-spark"));
    for (int i = 0; i < args.length; i++) {
      if (args[i].matches("-(shell|class|sql|hdmd)")) {
        i++;
      } else {
        startArgs.add(args[i]);
        if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
          startArgs.add(args[++i]);
        }
      }
    }
    System.out.println("Session started: " + client.startSparkEPCS(startArgs) + ", running: " + client.isSparkEPCSRunning());
    try {
      for (int i = 0; i < args.length - 1; i++) {
        String step = args[i];
        if (!step.matches("-(shell|class|sql|hdmd)")) {
          continue;
        }
        String value = args[++i];
        if (step.equals("-shell") || step.equals("-class")) {
          int rc = client.executeScalaProgram(new Vector<>(Arrays.asList("-scala", value, "-scalamode" + step.substring(1))));
          System.out.println("Scala request (" + step.substring(1) + ") rc=" + rc + ": " + client.getLastExecutionMessage());
        } else if (step.equals("-sql")) {
          runQuery(value);
        } else if (step.equals("-hdmd")) {
          System.out.println("HDMD of " + value + ":\n" + new String(client.getDatasetMetadata(value, 0), StandardCharsets.UTF_8));
        }
      }
    } finally {
      client.stopSparkEPCS();
      System.out.println("Session stopped, running: " + client.isSparkEPCSRunning());
    }
  }

  /**
   * The rows come back while the request runs, so they are read here as it goes on, once the
   * partition manager has started (when the row metadata came; a statement that fails sends none).
   */
  private static void runQuery(String sql) throws Exception {
    PartitionContainer container = new PartitionContainer();
    PartitionManager partitionManager = new PartitionManager(container);
    FutureTask<ExecutionRequest> request = new FutureTask<>(
        () -> SessionManager.getRunningSession().execute(sql, partitionManager));
    new Thread(request).start();
    while (partitionManager.getState() == Thread.State.NEW && !request.isDone()) {
      Thread.sleep(20);
    }
    if (partitionManager.getState() != Thread.State.NEW) {
      System.out.println("Schema: " + container.getRowSchema());
      long rows = 0;
      for (Object row = container.getData(); row != null; row = container.getData()) {
        System.out.println(Arrays.deepToString((Object[]) row));
        rows++;
      }
      System.out.println("Rows received: " + rows);
    }
    System.out.println("SQL request " + request.get().getStatusString() + ": " + request.get().getMessage());
  }
}
