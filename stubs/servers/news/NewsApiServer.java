// Stand-in for the app's own news REST API server (every endpoint of
// com.garrevik.android.net.iApiMethods), on 127.0.0.1 under /api/ as the app's api_base_url setting
// says. It answers from the JSON files in stubs/data/news/ (or the folder in -Dnews.data) and the
// state the app's calls build up. Start: NewsApiServer.start(port) in-process, or main on
// -Dnews.port (8090).
package servers.news;

import com.garrevik.android.Constants;
import com.garrevik.android.model.GenericError;
import com.garrevik.android.model.GenericResponse;
import com.garrevik.android.model.LoginResponse;
import com.garrevik.android.model.VersionUpInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsApiServer {

    public static final int DEFAULT_PORT = 8090;
    private static final String PREFIX = "/api/";
    private static final GenericResponse OK = new GenericResponse();

    private final HttpServer http;
    private final ExecutorService executor;
    private final NewsStore news;
    private final GuideStore guide;

    private NewsApiServer(int port, Path data) throws IOException {
        news = new NewsStore(data);
        guide = new GuideStore(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "news-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Loads the data (folder from -Dnews.data, else stubs/data/news) and serves it on the port. */
    public static NewsApiServer start(int port) throws IOException {
        return new NewsApiServer(port, Paths.get(System.getProperty("news.data", "stubs/data/news")));
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The feedback messages posted so far, each as its form fields. */
    public List<Map<String, String>> feedback() {
        return news.feedback();
    }

    /** The user names a password reset was asked for. */
    public List<String> passwordResets() {
        return news.passwordResets();
    }

    /** The votes and reports taken so far, each as "id vote [special]", in order. */
    public List<String> votes() {
        return news.votes();
    }

    /** The item ids of the clicks taken so far, in order. */
    public List<String> clicks() {
        return news.clicks();
    }

    public static void main(String[] args) throws IOException {
        NewsApiServer server = start(Integer.getInteger("news.port", DEFAULT_PORT));
        System.out.println("News API stand-in on http://127.0.0.1:" + server.port() + PREFIX);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            body = route(ex);
        } catch (ApiError e) {
            status = e.status;
            GenericError error = new GenericError();
            error.setMessage(e.getMessage());
            body = error;
        }
        byte[] bytes = Json.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith(PREFIX)) {
            throw new ApiError(404, "not found: " + path);
        }
        if (!Constants.API_KEY.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
            throw new ApiError(403, "invalid api key");
        }
        String[] p = path.substring(PREFIX.length()).replaceAll("/+$", "").split("/");
        String route = ex.getRequestMethod() + " " + String.join("/", p);
        Map<String, String> q = params(ex);
        String token = ex.getRequestHeaders().getFirst("Authorization");

        switch (route) {
            case "GET items/list":
                return news.list(q, news.user(token, false), false);
            case "GET items/list/user":
                return news.list(q, news.user(token, true), true);
            case "GET items/search":
                return news.search(q);
            case "GET items/most-voted":
                return news.most(q, news.user(token, false), true);
            case "GET items/most-clicked":
                return news.most(q, news.user(token, false), false);
            case "GET categories":
                return news.categories();
            case "GET sources":
                return news.sources();
            case "GET tags/trending":
                return news.trendingTags();
            case "GET readymadeprofiles":
                return news.readymadeProfiles();
            case "GET tickers":
                return news.tickers();
            case "POST user/login":
                LoginResponse login = new LoginResponse();
                login.setJwt(news.login(q));
                return login;
            case "POST user/request_password_reset":
                news.requestPasswordReset(q);
                return OK;
            case "GET user":
                return news.userInfo(news.user(token, true));
            case "POST user/profile/category/whitelist":
            case "DELETE user/profile/category/whitelist":
                news.categoryList(news.user(token, true), true, route.startsWith("POST"), q);
                return OK;
            case "POST user/profile/category/blacklist":
            case "DELETE user/profile/category/blacklist":
                news.categoryList(news.user(token, true), false, route.startsWith("POST"), q);
                return OK;
            case "POST user/profile/source/blacklist":
            case "DELETE user/profile/source/blacklist":
                news.sourceBlacklist(news.user(token, true), route.startsWith("POST"), q);
                return OK;
            case "POST user/profile/tag/whitelist":
            case "DELETE user/profile/tag/whitelist":
                news.tagWhitelist(news.user(token, true), route.startsWith("POST"), q);
                return OK;
            case "PUT user/profile/word-filter":
            case "DELETE user/profile/word-filter":
                news.wordFilter(news.user(token, true), route.startsWith("PUT"), q);
                return OK;
            case "POST user/profile/feeds":
                news.addFeed(news.user(token, true), q);
                return OK;
            case "PUT user/profile/feeds":
                news.updateFeed(news.user(token, true), q);
                return OK;
            case "DELETE user/profile/feeds":
                news.deleteFeed(news.user(token, true), q);
                return OK;
            case "POST feedback":
                news.feedback(q);
                return OK;
            case "GET tv/channels":
                return guide.channels(q);
            case "GET tv/now":
                return guide.now(q);
            case "GET weather/search":
                return guide.searchPlaces(q);
            case "GET weather/get":
                return guide.forecast(q);
            case "GET app-versions":
                return new VersionUpInfo();
            default:
                break;
        }
        if (p.length == 3 && ex.getRequestMethod().equals("POST") && p[0].equals("items") && p[1].equals("vote")) {
            news.vote(decode(p[2]), q);
            return OK;
        }
        if (p.length == 3 && ex.getRequestMethod().equals("POST") && p[0].equals("items") && p[1].equals("click")) {
            news.click(decode(p[2]), q);
            return OK;
        }
        if (p.length == 3 && ex.getRequestMethod().equals("GET") && p[0].equals("tv")) {
            switch (p[1]) {
                case "list":
                    return guide.channelPrograms(decode(p[2]), q);
                case "program":
                    return guide.program(decode(p[2]));
                case "category":
                    return guide.category(decode(p[2]), q);
                default:
                    break;
            }
        }
        throw new ApiError(404, "not found: " + ex.getRequestMethod() + " " + path);
    }

    /** Query and form fields, each decoded once. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), out);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), out);
        }
        return out;
    }

    private static void parse(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new ApiError(400, "bad encoding: " + s);
        }
    }
}
