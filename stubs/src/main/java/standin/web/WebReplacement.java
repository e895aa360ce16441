// Stand-in of the outside servers DeathPenalty calls (the SpigotMC resource API, the update-interval JSON and
// bStats.org), not those servers: one HTTPS server on 127.0.0.1:443, reached through the hosts file stubs/hosts
// (-Djdk.net.hosts.file). It answers from <runDir>/web.properties, read again on each request:
//   resource.<id>=<version>   current_version of GET /simple/0.2/index.php?action=getResource&id=<id>
//   time_update=<hours>       time_update of GET /deathpenalty/check.json
// and prints each chart of a bStats submission (POST /api/v2/data/<platform>) as "[bStats] <chartId> = <value>"
// through the server's output (its warnings go to the server's logger).
// Its certificate is made at run time with the JDK's keytool (<runDir>/standin-tls.p12); the JVM trusts it through
// <runDir>/standin-trust.p12, set as javax.net.ssl.trustStore here unless already set. A start script may pass them:
// -Djavax.net.ssl.trustStore=<runDir>/standin-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
// -Djavax.net.ssl.trustStoreType=PKCS12
package standin.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import standin.server.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebReplacement {
    private static final String PASSWORD = "changeit";
    private static final String DEFAULTS = "# Stand-in of the update servers (standin.web.WebReplacement), read on each request.\n"
            + "# resource.<SpigotMC resource id>=<newest version>, time_update=<hours between update checks>\n"
            + "resource.94788=1.0.0\ntime_update=24\n";
    // The JVM's default SSLContext reads the trust store once, so later starts in the same JVM keep the first certificate.
    private static SSLContext tls;

    private final HttpsServer server;
    private final File data;
    private final Output output;
    private final Logger logger;

    private WebReplacement(HttpsServer server, File data, Output output, Logger logger) {
        this.server = server;
        this.data = data;
        this.output = output;
        this.logger = logger;
    }

    public static WebReplacement start(File runDir, Output output, Logger logger) {
        File data = new File(runDir, "web.properties");
        HttpsServer server = null;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            if (!data.exists()) {
                runDir.mkdirs();
                Files.writeString(data.toPath(), DEFAULTS);
            }
            server.setHttpsConfigurator(new HttpsConfigurator(tls(runDir)));
            WebReplacement web = new WebReplacement(server, data, output, logger);
            server.createContext("/", web::handle);
            server.start();
            return web;
        } catch (Exception e) {
            if (server != null) {
                server.stop(0);
            }
            logger.warning("Web replacement not started (" + e + "): update checks and bStats get no answer");
            return new WebReplacement(null, data, output, logger);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static synchronized SSLContext tls(File runDir) throws Exception {
        if (tls != null) return tls;
        File keys = new File(runDir, "standin-tls.p12");
        File trust = new File(runDir, "standin-trust.p12");
        char[] password = PASSWORD.toCharArray();
        if (!keys.exists()) {
            trust.delete();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext",
                    "SAN=dns:api.spigotmc.org,dns:updates.example,dns:bstats.org,dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + out.trim());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, password);
        }
        if (!trust.exists()) {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("standin", keyStore.getCertificate("standin"));
            try (OutputStream out = new FileOutputStream(trust)) {
                trustStore.store(out, password);
            }
        }
        // The real hosts present certificates that the JVM's default trust store already accepts.
        // This self-made one is accepted only while this trust store is the one in use.
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return tls = context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET");
            if (get && path.equals("/simple/0.2/index.php")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String id = query.get("id");
                String version = "getResource".equals(query.get("action")) ? load().getProperty("resource." + id) : null;
                if (version == null) {
                    send(exchange, 404, "{\"error\":\"resource not found\"}");
                    return;
                }
                JsonObject json = new JsonObject();
                // A real SpigotMC getResource answer also carries fields such as title, tag and
                // author. This one has only id and current_version.
                json.addProperty("id", id);
                json.addProperty("current_version", version.trim());
                send(exchange, 200, json.toString());
            } else if (get && path.equals("/deathpenalty/check.json")) {
                JsonObject json = new JsonObject();
                json.addProperty("time_update", new BigDecimal(load().getProperty("time_update", "24").trim()));
                send(exchange, 200, json.toString());
            } else if (exchange.getRequestMethod().equals("POST") && path.startsWith("/api/v2/data/")) {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                // Only service.customCharts is read. The server-wide fields of the submission and
                // the service id, which bStats.org records, are ignored, and nothing is stored.
                JsonObject service = JsonParser.parseString(new String(body.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("service");
                for (JsonElement element : service.getAsJsonArray("customCharts")) {
                    JsonObject chart = element.getAsJsonObject();
                    JsonObject chartData = chart.getAsJsonObject("data");
                    List<String> values = new ArrayList<>();
                    flatten("", chartData.has("value") ? chartData.get("value") : chartData.get("values"), values);
                    output.print("bStats", null, chart.get("chartId").getAsString() + " = " + String.join(", ", values));
                }
                // 201 Created, no body: the library needs only a 2xx status and just logs the body.
                send(exchange, 201, "");
            } else {
                // Every other path gets an empty 404, so only the three requests above are
                // answered as the real hosts would answer them.
                send(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            logger.warning("Web replacement: " + exchange.getRequestURI() + ": " + e);
            send(exchange, 500, "");
        } finally {
            exchange.close();
        }
    }

    private Properties load() throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(data.toPath())) {
            properties.load(reader);
        }
        return properties;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    // Drilldown and other nested values become "outer/inner: count" entries.
    private static void flatten(String path, JsonElement value, List<String> out) {
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                flatten(path.isEmpty() ? entry.getKey() : path + "/" + entry.getKey(), entry.getValue(), out);
            }
            return;
        }
        String text = value == null ? "null" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        out.add(path.isEmpty() ? text : path + ": " + text);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
