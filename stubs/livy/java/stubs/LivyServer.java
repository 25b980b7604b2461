/*
 * Stand-in host, not part of the product: a Livy REST server on the loopback interface, answering
 * the calls com.ralnoro.spark.ep.LivyClient makes.
 *   POST /sessions, GET|DELETE /sessions/{id}, PUT /sessions/{id}/reset-timeout,
 *   POST /sessions/{id}/statements, GET /sessions/{id}/statements/{n},
 *   POST /batches, GET|DELETE /batches/{id}.
 * Each session is a JVM of its own (stubs.LivyReplDriver: a Scala interpreter over a local Spark,
 * on this server's class path plus the session's jars); its state goes starting -> idle (busy while
 * a statement runs) -> dead (deleted, ended, or no request for heartbeatTimeoutInSecond seconds).
 * Statements run one after another in their session and report waiting -> running -> available,
 * with the interpreter's real output (output.status "ok", data["text/plain"]) or its real error
 * (output.status "error", ename, evalue, traceback). A batch runs className with args in a JVM with
 * file and jars on its class path and spark.master=local[*]: starting -> running -> success | dead.
 * Given a token key, every request must carry "Authorization: Bearer <token>" with a token issued by
 * stubs.AadTokenServer with the same key (checked with AadTokenServer.verify), else 401; without
 * one, like Livy with no authentication set up, any request is taken.
 *
 * Usage: LivyServer <port> [<tokenKey>]     (port 0 picks a free one; the URL is printed)
 */
package stubs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LivyServer {

    private final HttpServer server;
    private final String tokenKey;
    private final String classPath;
    private final AtomicInteger nextId = new AtomicInteger();
    private final AtomicInteger nextBatchId = new AtomicInteger();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Batch> batches = new ConcurrentHashMap<>();
    private final ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor();

    private LivyServer(HttpServer server, String tokenKey, String classPath) {
        this.server = server;
        this.tokenKey = tokenKey;
        this.classPath = classPath;
    }

    /** Starts the server (a null tokenKey takes any request); sessions and batches run on the given class path. */
    public static LivyServer start(int port, String tokenKey, String classPath) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LivyServer livy = new LivyServer(http, tokenKey, classPath);
        http.createContext("/", livy::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        livy.sweeper.scheduleWithFixedDelay(livy::expireSessions, 5, 5, TimeUnit.SECONDS);
        return livy;
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        sweeper.shutdownNow();
        server.stop(0);
        sessions.values().forEach(Session::kill);
        batches.values().forEach(b -> b.process.destroyForcibly());
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Every success answers 200, including the POSTs that create a session, statement or
        // batch, which Livy answers with 201 Created.
        int status = 200;
        Object body;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String refusal = tokenKey == null ? null : auth == null || !auth.startsWith("Bearer ") ? "No bearer token given."
                    : AadTokenServer.verify(auth.substring(7), tokenKey);
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String method = exchange.getRequestMethod();
            JSONObject request = "POST".equals(method)
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : null;
            if (refusal != null) {
                status = 401;
                body = message(refusal);
            } else if (path[0].equals("sessions")) {
                body = sessions(method, path, request);
            } else if (path[0].equals("batches")) {
                body = batches(method, path, request);
            } else {
                body = null;
            }
            if (body == null) {
                status = 404;
                body = message("Not found: " + method + " " + exchange.getRequestURI().getPath());
            }
        } catch (Exception e) {
            status = 400;
            body = message(e.toString());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("msg", text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the routes listed in the header exist here: the list calls Livy also serves (GET
     * /sessions, GET /batches, GET /sessions/{id}/statements) and statement cancel fall through to
     * 404.
     */
    private Object sessions(String method, String[] path, JSONObject request) throws Exception {
        if (path.length == 1 && method.equals("POST")) {
            Session session = new Session(nextId.getAndIncrement(), request);
            sessions.put(session.id, session);
            return session.toJson();
        }
        Session session = path.length > 1 ? sessions.get(Integer.valueOf(path[1])) : null;
        if (session == null) {
            return null;
        }
        session.lastSeen = System.currentTimeMillis();
        if (path.length == 2 && method.equals("GET")) {
            return session.toJson();
        }
        if (path.length == 2 && method.equals("DELETE")) {
            // The killed session stays in the map, so a later GET still finds it with state
            // "dead", where Livy removes a deleted session and answers 404.
            session.kill();
            return message("deleted");
        }
        if (path.length == 3 && path[2].equals("reset-timeout") && method.equals("PUT")) {
            return session.state.equals("dead") ? null : message("timeout reset");
        }
        if (path.length == 3 && path[2].equals("statements") && method.equals("POST")) {
            return session.submit(request.getString("code")).toJson();
        }
        if (path.length == 4 && path[2].equals("statements") && method.equals("GET")) {
            int n = Integer.parseInt(path[3]);
            return n < session.statements.size() ? session.statements.get(n).toJson() : null;
        }
        return null;
    }

    private Object batches(String method, String[] path, JSONObject request) throws Exception {
        if (path.length == 1 && method.equals("POST")) {
            Batch batch = new Batch(nextBatchId.getAndIncrement(), request);
            batches.put(batch.id, batch);
            return batch.toJson();
        }
        // Only /batches/{id} is routed, so Livy's /batches/{id}/state and /batches/{id}/log answer
        // 404 in this stub.
        Batch batch = path.length == 2 ? batches.get(Integer.valueOf(path[1])) : null;
        if (batch == null) {
            return null;
        }
        if (method.equals("GET")) {
            return batch.toJson();
        }
        if (method.equals("DELETE")) {
            batch.process.destroyForcibly();
            batches.remove(batch.id);
            return message("deleted");
        }
        return null;
    }

    private void expireSessions() {
        long now = System.currentTimeMillis();
        for (Session session : sessions.values()) {
            if (session.timeoutSeconds > 0 && !session.state.equals("dead")
                    && now - session.lastSeen > session.timeoutSeconds * 1000L) {
                session.kill();
            }
        }
    }

    /** The command starting a JVM with this server's Java 17 opens on the given class path. */
    private List<String> javaCommand(JSONObject request, List<String> extraPath) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-opens")) {
                command.add(arg);
            }
        }
        if (request.has("driverMemory")) {
            command.add("-Xmx" + request.getString("driverMemory"));
        }
        // spark.master is always local[*], and conf entries become JVM system properties. Of the
        // other request fields Livy reads, only driverMemory and jars (here and in the callers:
        // name, proxyUser, heartbeatTimeoutInSecond, file, className, args) are used;
        // executorMemory, numExecutors, files, pyFiles, queue and the like are ignored.
        command.add("-Dspark.master=local[*]");
        JSONObject conf = request.optJSONObject("conf");
        for (Iterator<?> keys = conf == null ? null : conf.keys(); keys != null && keys.hasNext();) {
            String key = (String) keys.next();
            command.add("-D" + key + "=" + conf.getString(key));
        }
        JSONArray jars = request.optJSONArray("jars");
        for (int i = 0; jars != null && i < jars.length(); i++) {
            extraPath.add(jars.getString(i));
        }
        extraPath.add(classPath);
        command.add("-cp");
        command.add(String.join(File.pathSeparator, extraPath));
        return command;
    }

    private class Session {
        final int id;
        final String name;
        final String proxyUser;
        final int timeoutSeconds;
        final Process process;
        final BufferedWriter toDriver;
        final BufferedReader fromDriver;
        final ExecutorService runner = Executors.newSingleThreadExecutor();
        final List<Statement> statements = new ArrayList<>();
        volatile String state = "starting";
        volatile JSONObject ready;
        volatile long lastSeen = System.currentTimeMillis();

        Session(int id, JSONObject request) throws Exception {
            this.id = id;
            this.name = request.optString("name", "session-" + id);
            this.proxyUser = request.optString("proxyUser", null);
            this.timeoutSeconds = request.optInt("heartbeatTimeoutInSecond", 0);
            List<String> command = javaCommand(request, new ArrayList<>());
            command.add(LivyReplDriver.class.getName());
            command.add(name);
            File log = File.createTempFile("livy-session-" + id + "-", ".log");
            process = new ProcessBuilder(command).redirectError(log).start();
            toDriver = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
            fromDriver = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            runner.submit(() -> {
                String line = readReply();
                try {
                    ready = line != null && line.contains("\"ready\"") ? new JSONObject(line) : null;
                } catch (Exception e) {
                    ready = null;
                }
                state = ready != null ? "idle" : "dead";
                if (state.equals("dead")) {
                    kill();
                }
            });
        }

        String readReply() {
            try {
                return fromDriver.readLine();
            } catch (IOException e) {
                return null;
            }
        }

        synchronized Statement submit(String code) {
            Statement statement = new Statement(statements.size(), code);
            statements.add(statement);
            runner.submit(() -> statement.run(this));
            return statement;
        }

        void kill() {
            state = "dead";
            process.destroyForcibly();
            runner.shutdown();
        }

        JSONObject toJson() throws Exception {
            // kind is always "spark" whatever the request asked, and proxyUser is only echoed
            // back: the driver JVM runs as the user of this server.
            JSONObject json = new JSONObject().put("id", id).put("name", name).put("kind", "spark")
                    .put("proxyUser", proxyUser).put("state", state);
            return ready == null ? json : json.put("appId", ready.getString("appId"))
                    .put("appInfo", new JSONObject().put("sparkUiUrl", ready.getString("sparkUiUrl")));
        }
    }

    private static class Statement {
        final int id;
        final String code;
        volatile String state = "waiting";
        volatile JSONObject output;

        Statement(int id, String code) {
            this.id = id;
            this.code = code;
        }

        void run(Session session) {
            JSONObject out;
            try {
                if (!session.state.equals("idle")) {
                    throw new IOException("Session " + session.id + " is " + session.state + ".");
                }
                state = "running";
                session.state = "busy";
                session.toDriver.write(new JSONObject().put("code", code).toString());
                session.toDriver.newLine();
                session.toDriver.flush();
                String line = session.readReply();
                if (line == null) {
                    session.kill();
                    throw new IOException("The session's interpreter ended.");
                }
                out = new JSONObject(line);
                session.state = "idle";
            } catch (Exception e) {
                out = new JSONObject();
                try {
                    out.put("status", "error").put("ename", e.getClass().getSimpleName()).put("evalue", e.getMessage())
                            .put("traceback", new JSONArray().put(e.getMessage()));
                } catch (Exception ignored) {
                    // puts of strings do not fail
                }
            }
            try {
                out.put("execution_count", id);
                if (out.has("text")) {
                    out.put("data", new JSONObject().put("text/plain", out.remove("text")));
                }
            } catch (Exception ignored) {
                // puts of strings do not fail
            }
            output = out;
            state = "available";
        }

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject().put("id", id).put("code", code).put("state", state);
            return output == null ? json : json.put("output", output);
        }
    }

    private class Batch {
        final int id;
        final String name;
        final Process process;

        Batch(int id, JSONObject request) throws Exception {
            this.id = id;
            this.name = request.optString("name", "batch-" + id);
            List<String> path = new ArrayList<>();
            path.add(request.getString("file"));
            List<String> command = javaCommand(request, path);
            command.add(request.getString("className"));
            JSONArray args = request.optJSONArray("args");
            for (int i = 0; args != null && i < args.length(); i++) {
                command.add(args.getString(i));
            }
            File log = File.createTempFile("livy-batch-" + id + "-", ".log");
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
            process.getOutputStream().close();
        }

        JSONObject toJson() throws Exception {
            // A batch is "running" from the moment its JVM starts and never reports Livy's
            // "starting" state; any exit code other than 0 gives "dead".
            String state = process.isAlive() ? "running" : process.exitValue() == 0 ? "success" : "dead";
            return new JSONObject().put("id", id).put("name", name).put("state", state);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: LivyServer <port> [<tokenKey>]");
            System.exit(2);
        }
        LivyServer livy = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
                System.getProperty("java.class.path"));
        Runtime.getRuntime().addShutdownHook(new Thread(livy::stop));
        System.out.println("Livy ready: " + livy.getUrl());
    }
}
