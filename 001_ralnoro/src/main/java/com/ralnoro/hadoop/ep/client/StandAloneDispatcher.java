/*
 * Command-line entry that parses arguments into inherited fields, builds a single TaskContext from
 * them, and runs a native prepare cycle once per configured grid worker node. Each cycle creates
 * the task environment, connects, prepares, and reads output metadata. It then always disconnects
 * and destroys the environment in its finally block.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.TaskContext;

import java.io.IOException;

public class StandAloneDispatcher extends Dispatcher {

    /**
     * Static and shared by every prepare call; it is assigned just before the loop that calls
     * prepare.
     */
    private static DynamicEmbeddedProcess epNativeInterface;

    StandAloneDispatcher() {
    }

    private void prepare(TaskContext taskCtxt) throws IOException {
        boolean isConnected = false;

        try {
            epNativeInterface.createTaskEnv(taskCtxt);
            epNativeInterface.connect(taskCtxt);
            isConnected = true;

            epNativeInterface.prepare(taskCtxt);

            epNativeInterface.getOutputMetadataInfoWithRenames(taskCtxt);
            taskCtxt.setOutputMetadataXML( taskCtxt.getOutputMetadataXML() );
            taskCtxt.setOutputMetadataInfo( taskCtxt.getOutputMetadataInfo() );
        } catch(IOException e) {
            // The original exception becomes the cause of the one rethrown.
            throw new IOException(e);
        } finally {
            if (epNativeInterface != null) {
                // Disconnect only when connect returned and a task handle exists.
                if (isConnected && taskCtxt.getEpTaskh() != 0) {
                    epNativeInterface.disconnect(taskCtxt);
                }

                // Destroy whenever a handle exists, even if connect failed, so an environment
                // created before a failed connect is still released.
                if (taskCtxt.getEpTaskh() != 0) {
                    epNativeInterface.destroyTaskEnv(taskCtxt);
                }
            }
        }
    }

    private void dispatchUsingToolRunner(String[] args) throws Exception {
        parseArguments(args);

        TaskContext taskContext = new TaskContext();
        taskContext.setInputMetadataFileName(inputMetadataFileName);
        taskContext.setOutputMetadataFileName(outputMetadataFileName);
        taskContext.setOutputFileName(outputFolder);
        taskContext.setDs2ItemStoreFileName(itemStoreFile);
        taskContext.setTraceLevel(traceLevel);

        epNativeInterface = DynamicEmbeddedProcess.getInstance();

        // The same context is reused on every pass; a count of zero or less means prepare never
        // runs.
        for (int i = 0; i < gridWorkerNodesInt; i++)    {
            prepare(taskContext);
        }
    }

    public static void main(String[] args) throws Exception {
        StandAloneDispatcher dispatcher = new StandAloneDispatcher();

        dispatcher.dispatchUsingToolRunner(args);
    }
}
