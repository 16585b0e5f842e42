// Stand-in for the GraphQL geo service of Constants.GEO_API (http://127.0.0.1:8092/graphql), which
// alma.LocationManager asks through GetPointLocationQuery for the city and region of a location. It
// answers the getPointLocation(lat, lon) field with the nearest place of stubs/data/geo/places.csv
// (or the file in -Dgeo.data). Start: GeoApiServer.start(port) in-process, or main on -Dgeo.port
// (8092).
package servers.geo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoApiServer {

    public static final int DEFAULT_PORT = 8092;
    private static final String PATH = "/graphql";
    private static final Pattern FIELD = Pattern.compile("getPointLocation\\s*\\(([^)]*)\\)");
    private static final Pattern ARGUMENT = Pattern.compile("(\\w+)\\s*:\\s*(\\$?[\\w.+-]+)");
    private static final Gson GSON = new Gson();

    static class Place {
        String city, state;
        double lat, lon;
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Place> places = new ArrayList<>();

    private GeoApiServer(int port, Path data) throws IOException {
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            if (f.length == 4) {
                Place p = new Place();
                p.city = f[0].trim();
                p.state = f[1].trim();
                p.lat = Double.parseDouble(f[2].trim());
                p.lon = Double.parseDouble(f[3].trim());
                places.add(p);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "geo-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext(PATH, this::handle);
        http.start();
    }

    /** Loads the places (file from -Dgeo.data, else stubs/data/geo/places.csv) and serves them on the port. */
    public static GeoApiServer start(int port) throws IOException {
        return new GeoApiServer(port, Paths.get(System.getProperty("geo.data", "stubs/data/geo/places.csv")));
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        GeoApiServer server = start(Integer.getInteger("geo.port", DEFAULT_PORT));
        System.out.println("Geo GraphQL stand-in on http://127.0.0.1:" + server.port() + PATH);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Map<String, Object> body = new LinkedHashMap<>();
        if (!ex.getRequestMethod().equals("POST")) {
            status = 405;
            body.put("errors", error("only POST is served"));
        } else {
            try {
                JsonObject request = JsonParser.parseString(
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                body.put("data", Collections.singletonMap("getPointLocation", pointLocation(request)));
            } catch (IllegalArgumentException | IllegalStateException | JsonParseException e) {
                status = 400;
                body.put("errors", error(e.getMessage()));
            }
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The nearest place to the field's lat and lon arguments (literals or $variables). */
    private Map<String, Object> pointLocation(JsonObject request) {
        String query = request.has("query") ? request.get("query").getAsString() : "";
        Matcher field = FIELD.matcher(query);
        if (!field.find()) {
            throw new IllegalArgumentException("the query asks for no getPointLocation(lat, lon)");
        }
        JsonObject variables = request.has("variables") && request.get("variables").isJsonObject()
                ? request.getAsJsonObject("variables") : new JsonObject();
        Map<String, Double> args = new LinkedHashMap<>();
        Matcher argument = ARGUMENT.matcher(field.group(1));
        while (argument.find()) {
            String value = argument.group(2);
            if (value.startsWith("$")) {
                JsonElement v = variables.get(value.substring(1));
                args.put(argument.group(1), v == null || v.isJsonNull() ? null : v.getAsDouble());
            } else {
                args.put(argument.group(1), Double.parseDouble(value));
            }
        }
        Double lat = args.get("lat"), lon = args.get("lon");
        if (lat == null || lon == null) {
            throw new IllegalArgumentException("getPointLocation needs lat and lon");
        }
        double cos = Math.cos(Math.toRadians(lat));
        Place place = places.stream().min(Comparator.comparingDouble(p ->
                Math.pow(p.lat - lat, 2) + Math.pow((p.lon - lon) * cos, 2))).orElse(null);
        // The location object always carries __typename, city and state, whatever the query
        // selects, unlike a GraphQL service, which by the GraphQL specification returns exactly
        // the fields in the query's selection set.
        Map<String, Object> location = null;
        if (place != null) {
            location = new LinkedHashMap<>();
            location.put("__typename", "Location");
            location.put("city", place.city);
            location.put("state", place.state);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("__typename", "PointLocation");
        out.put("location", location);
        return out;
    }

    private static List<Map<String, String>> error(String message) {
        return Collections.singletonList(Collections.singletonMap("message", message));
    }
}
