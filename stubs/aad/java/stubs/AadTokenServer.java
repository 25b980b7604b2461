/*
 * Stand-in host, not part of the product: the Azure AD token endpoint
 * (POST https://login.microsoftonline.com/{tenant}/oauth2/token, client-credentials grant) served
 * over HTTPS on this machine. It issues an access token only to the client id and secret it was
 * started with and refuses any other (HTTP 401, error "invalid_client"). The token is
 * base64url(appId|resource|notBefore|expiresOn) "." base64url(HMAC-SHA256 of that with the token
 * key), valid for an hour from now; stubs.LivyServer, started with the same key, accepts it as a
 * bearer token (see verify).
 *
 * Usage: AadTokenServer <keystore.p12> <port> <clientId> <clientSecret> <tokenKey>
 * The keystore (password "changeit"), a trust store holding its certificate and a hosts file
 * mapping the host to 127.0.0.1 come from stubs/aad/build.sh; a client reaches this endpoint with
 * -Djdk.net.hosts.file=stubs/aad/target/hosts -Djavax.net.ssl.trustStore=stubs/aad/target/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. The code names no port, so the port is 443.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AadTokenServer {

    private static final long LIFETIME_SECONDS = 3599;

    private final HttpsServer server;
    private final String clientId;
    private final String clientSecret;
    private final String tokenKey;

    private AadTokenServer(HttpsServer server, String clientId, String clientSecret, String tokenKey) {
        this.server = server;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenKey = tokenKey;
    }

    public static AadTokenServer start(String keystore, int port, String clientId, String clientSecret,
            String tokenKey) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AadTokenServer aad = new AadTokenServer(https, clientId, clientSecret, tokenKey);
        https.createContext("/", aad::handle);
        https.start();
        return aad;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject body = new JSONObject();
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> form = parseForm(exchange.getRequestBody());
            if (!"POST".equals(exchange.getRequestMethod()) || path.length != 4 || !"oauth2".equals(path[2])
                    || !"token".equals(path[3])) {
                status = 404;
                body.put("error", "not_found").put("error_description", "No such endpoint: "
                        + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            } else if (!"client_credentials".equals(form.get("grant_type"))) {
                status = 400;
                body.put("error", "unsupported_grant_type")
                        .put("error_description", "Only grant_type=client_credentials is supported.");
            } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                status = 401;
                body.put("error", "invalid_client").put("error_description",
                        "Invalid client secret provided for client [" + form.get("client_id") + "] in tenant ["
                                + path[1] + "].");
            } else {
                status = 200;
                String resource = form.getOrDefault("resource", "");
                long now = System.currentTimeMillis() / 1000;
                long expiresOn = now + LIFETIME_SECONDS;
                body.put("token_type", "Bearer").put("expires_in", Long.toString(LIFETIME_SECONDS))
                        .put("expires_on", Long.toString(expiresOn)).put("not_before", Long.toString(now))
                        .put("resource", resource)
                        .put("access_token", sign(clientId + "|" + resource + "|" + now + "|" + expiresOn, tokenKey));
            }
        } catch (Exception e) {
            status = 500;
            body = new JSONObject();
            try {
                body.put("error", "server_error").put("error_description", e.toString());
            } catch (Exception ignored) {
                // a JSON put of two strings does not fail
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static String sign(String payload, String key) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(hmac(payload, key));
    }

    private static byte[] hmac(String payload, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks a bearer token issued with the given key: its signature and its validity period.
     * Returns null when the token is good, otherwise the reason it is refused.
     */
    public static String verify(String token, String key) {
        try {
            int dot = token.indexOf('.');
            String payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(Base64.getUrlDecoder().decode(token.substring(dot + 1)), hmac(payload, key))) {
                return "The token's signature is not valid.";
            }
            String[] fields = payload.split("\\|");
            long now = System.currentTimeMillis() / 1000;
            if (now < Long.parseLong(fields[2]) || now >= Long.parseLong(fields[3])) {
                return "The token is expired or not yet valid.";
            }
            return null;
        } catch (Exception e) {
            return "The token is malformed.";
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("Usage: AadTokenServer <keystore.p12> <port> <clientId> <clientSecret> <tokenKey>");
            System.exit(2);
        }
        start(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]);
        System.out.println("AAD token endpoint ready: https://login.microsoftonline.com:" + args[1] + "/<tenant>/oauth2/token");
    }
}
