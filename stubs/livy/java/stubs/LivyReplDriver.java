/*
 * Stand-in host, not part of the product: the driver of one stubs.LivyServer session, run in a
 * JVM of its own. It starts a local SparkSession (spark.master, default local[*]) and a Scala
 * interpreter (scala-compiler's IMain, on this JVM's class path) with `spark` and `sc` bound, then
 * reads one JSON request {"code": ...} per line on stdin, runs the code in the interpreter and
 * answers one JSON line on stdout: {"status":"ok","text": the interpreter's output} or
 * {"status":"error","ename","evalue","traceback":[lines]}. The first line it writes is
 * {"status":"ready","appId": Spark's application id,"sparkUiUrl": its web UI}. Everything else the
 * JVM prints goes to stderr.
 *
 * Usage: LivyReplDriver <appName>
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.spark.SparkContext;
import org.apache.spark.sql.SparkSession;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import scala.Console$;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.IMain;
import scala.tools.nsc.interpreter.Results;

public class LivyReplDriver {

    private final IMain imain;
    private final StringWriter interpreterText = new StringWriter();

    private LivyReplDriver() {
        Settings settings = new Settings();
        settings.processArgumentString("-usejavacp -Yrepl-class-based");
        imain = new IMain(settings, new PrintWriter(interpreterText, true));
        imain.initializeSynchronous();
    }

    private JSONObject run(String code) throws Exception {
        interpreterText.getBuffer().setLength(0);
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream consoleOut = new PrintStream(console, true, "UTF-8");
        PrintStream stdout = System.out;
        System.setOut(consoleOut);
        Results.Result result;
        try {
            result = Console$.MODULE$.withOut(consoleOut, () -> imain.interpret(code));
        } finally {
            System.setOut(stdout);
        }
        String text = (console.toString("UTF-8") + interpreterText).replaceAll("\\s+$", "");
        JSONObject reply = new JSONObject();
        if (result == Results.Success$.MODULE$) {
            return reply.put("status", "ok").put("text", text);
        }
        if (result == Results.Incomplete$.MODULE$) {
            text = text.isEmpty() ? "error: incomplete statement" : text;
        }
        JSONArray traceback = new JSONArray();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            traceback.put(i < lines.length - 1 ? lines[i] + "\n" : lines[i]);
        }
        return reply.put("status", "error").put("ename", "Error").put("evalue", lines[0])
                .put("traceback", traceback);
    }

    public static void main(String[] args) throws Exception {
        PrintStream replies = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        System.setOut(System.err);
        LivyReplDriver driver = new LivyReplDriver();
        // The executors (threads of this JVM in local mode) load the interpreter's classes through
        // the context class loader of the thread that starts Spark.
        Thread.currentThread().setContextClassLoader(driver.imain.classLoader());
        SparkContext sc = SparkSession.builder().master(System.getProperty("spark.master", "local[*]"))
                .appName(args.length > 0 ? args[0] : "livy-session").getOrCreate().sparkContext();
        JSONObject init = driver.run("@transient val spark = org.apache.spark.sql.SparkSession.builder.getOrCreate()\n"
                + "@transient val sc = spark.sparkContext\nimport spark.implicits._");
        if (!"ok".equals(init.getString("status"))) {
            replies.println(init);
            System.exit(1);
        }
        replies.println(new JSONObject().put("status", "ready").put("appId", sc.applicationId())
                .put("sparkUiUrl", sc.uiWebUrl().getOrElse(() -> "")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            replies.println(driver.run(new JSONObject(line).getString("code")));
        }
        SparkSession.builder().getOrCreate().stop();
    }
}
