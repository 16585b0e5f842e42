// Stand-in for the consent management API that alma/AlmaCMP calls (its non-production base, the app's
// consent_base_url setting, 127.0.0.1 under /v1/). GET init-configuration answers DISPLAY_CMP with
// the consent page URL while the app's TC string is missing or outdated against the CMP configuration
// in stubs/data/consent/config.json (or the folder in -Dconsent.data), CONSENT_OK with the same URL
// after; GET cmp serves the consent page (cmp.html with that configuration). Start:
// ConsentServer.start(port) in-process, or main on -Dconsent.port (8093).
package servers.consent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConsentServer {

    public static final int DEFAULT_PORT = 8093;
    private static final String PREFIX = "/v1/";

    private final HttpServer http;
    private final ExecutorService executor;
    private final int vendorListVersion;
    private final int tcfPolicyVersion;
    private final String page;

    private ConsentServer(int port, Path data) throws IOException {
        String config = new String(Files.readAllBytes(data.resolve("config.json")), StandardCharsets.UTF_8);
        JsonObject c = JsonParser.parseString(config).getAsJsonObject();
        vendorListVersion = c.get("vendorListVersion").getAsInt();
        tcfPolicyVersion = c.get("tcfPolicyVersion").getAsInt();
        page = new String(Files.readAllBytes(data.resolve("cmp.html")), StandardCharsets.UTF_8)
                .replace("/*CONFIG*/null", config);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "consent-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Loads the configuration and page (folder from -Dconsent.data, else stubs/data/consent) and serves them. */
    public static ConsentServer start(int port) throws IOException {
        return new ConsentServer(port, Paths.get(System.getProperty("consent.data", "stubs/data/consent")));
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ConsentServer server = start(Integer.getInteger("consent.port", DEFAULT_PORT));
        System.out.println("Consent API stand-in on http://127.0.0.1:" + server.port() + PREFIX);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        if (path.equals(PREFIX + "init-configuration")) {
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("status", current(query(ex).get("tcString")) ? "CONSENT_OK" : "DISPLAY_CMP");
            answer.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + PREFIX + "cmp");
            body = new Gson().toJson(answer);
        } else if (path.equals(PREFIX + "cmp")) {
            type = "text/html; charset=utf-8";
            body = page;
        } else {
            status = 404;
            body = "{\"error\":\"not found: " + path + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * True for a TCF v2 TC string whose core segment was made under the configured vendor list and
     * policy versions or later; a missing, undecodable or older string asks for consent again.
     */
    private boolean current(String tcString) {
        if (tcString == null || tcString.isEmpty()) {
            return false;
        }
        try {
            byte[] core = Base64.getUrlDecoder().decode(tcString.split("\\.")[0]);
            return bits(core, 0, 6) == 2 && bits(core, 120, 12) >= vendorListVersion
                    && bits(core, 132, 6) >= tcfPolicyVersion;
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    /** The n-bit number at bit offset from (TC string fields: version 0/6, vendor list 120/12, policy 132/6). */
    private static int bits(byte[] b, int from, int n) {
        int v = 0;
        for (int i = from; i < from + n; i++) {
            v = v << 1 | (b[i / 8] >> (7 - i % 8) & 1);
        }
        return v;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
