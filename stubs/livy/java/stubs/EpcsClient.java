/*
 * Example client program, not part of the product: uses the Embedded Process's Spark session the
 * way its client does, through HdepClient. It starts the session with startSparkEPCS and the given
 * options, then reads stdin, one request a line:
 *   meta <name>   prints getDatasetMetadata(<name>, 0), the HDMD of a Dataset named in the session;
 *   anything else is Scala code for executeScalaProgram ("\n" in the line stands for a line break),
 *                 and its printed result (getLastExecutionMessage) is printed.
 * At the end of input it stops the session (stopSparkEPCS). The exit code is 0 when every request
 * succeeded, 1 otherwise.
 *
 * Usage: EpcsClient <user> <password> <startSparkEPCS option>...
 *   e.g. EpcsClient epuser pw -resturl http://127.0.0.1:8998 -p sas.epcs.session.type=interactive
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import com.ralnoro.hadoop.ep.client.HdepClient;

public class EpcsClient {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: EpcsClient <user> <password> <startSparkEPCS option>...");
            System.exit(2);
        }
        HdepClient client = new HdepClient(args[0], args[1]);
        System.out.println("Started: " + client.startSparkEPCS(new Vector<>(Arrays.asList(args).subList(2, args.length))));
        int rc = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith("meta ")) {
                    byte[] hdmd = client.getDatasetMetadata(line.substring(5).trim(), 0);
                    rc |= hdmd.length == 0 ? 1 : 0;
                    System.out.println(new String(hdmd, StandardCharsets.UTF_8));
                } else {
                    int status = client.executeScalaProgram(new Vector<>(Arrays.asList("-scala", line.replace("\\n", "\n"))));
                    rc |= status == 0 ? 0 : 1;
                    System.out.println((status == 0 ? "" : "ERROR: ") + client.getLastExecutionMessage());
                }
            }
        } finally {
            client.stopSparkEPCS();
            System.out.println("Stopped.");
        }
        System.exit(rc);
    }
}
