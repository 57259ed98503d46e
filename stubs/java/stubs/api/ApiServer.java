// Stand-in for the app's REST API server (not the real backend): JDK HTTP server, org.json, data in memory.
package stubs.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves every path of res/values/strings.xml under /api/ (routes in UsersApi and BooksApi), plus the
 * checkout stand-in pages under /checkout/. Verification codes are "emailed" by printing them to System.out.
 * Requests are handled one at a time under the store's lock.
 */
public final class ApiServer {
    public static final int DEFAULT_PORT = 8765;
    private static ApiServer shared;

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    final Store store = new Store();
    final int port;

    /** Error answered as {"message": ...} with the given status. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A non-JSON or non-200 answer. */
    static final class Reply {
        final int status;
        final String type, body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    interface Handler {
        Object handle(Call c) throws JSONException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** One request: path groups, JSON body (empty object for an empty body) and the bearer-token user. */
    final class Call {
        final Matcher path;
        final JSONObject body;
        final String authorization;
        final Store store = ApiServer.this.store;
        final int port = ApiServer.this.port;

        Call(Matcher path, JSONObject body, String authorization) {
            this.path = path;
            this.body = body;
            this.authorization = authorization;
        }

        /** The token's user; 401 when the token is missing or unknown. */
        int user() {
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
            Integer id = token == null ? null : store.tokens.get(token);
            if (id == null) throw new ApiError(401, "Unauthenticated.");
            return id;
        }

        int pathInt(int group) {
            try {
                return Integer.parseInt(path.group(group));
            } catch (NumberFormatException e) {
                throw new ApiError(404, "Not found.");
            }
        }

        /** The token's user, which must be the user id in the path. */
        int sameUser(int group) {
            int id = user();
            if (pathInt(group) != id) throw new ApiError(403, "You can only act for your own account.");
            return id;
        }

        String str(String key) {
            return body.isNull(key) ? null : body.optString(key);
        }

        Double num(String key) {
            Object v = body.opt(key);
            if (v == null || v == JSONObject.NULL || "".equals(v)) return null;
            if (v instanceof Number) return ((Number) v).doubleValue();
            try {
                return Double.parseDouble(v.toString().trim());
            } catch (NumberFormatException e) {
                throw new ApiError(422, "The " + key + " field must be a number.");
            }
        }

        Integer integer(String key) {
            Double d = num(key);
            return d == null ? null : (int) Math.floor(d);
        }

        boolean bool(String key) {
            return body.optBoolean(key, false);
        }
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        UsersApi.routes(this);
        BooksApi.routes(this);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts a server bound to 127.0.0.1 (port 0: any free port). */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /** The one server of this JVM, started on 8765 on first use. */
    public static synchronized ApiServer shared() {
        if (shared == null) {
            try {
                shared = start(DEFAULT_PORT);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the API stand-in on port " + DEFAULT_PORT, e);
            }
        }
        return shared;
    }

    public static void main(String[] args) {
        ApiServer s = shared();
        System.out.println("[api stand-in] listening on http://127.0.0.1:" + s.port + "/api/");
    }

    public int port() {
        return port;
    }

    public void stop() {
        http.stop(0);
        synchronized (ApiServer.class) {
            if (shared == this) shared = null;
        }
    }

    /** Drops all data (users, tokens, records, ...); the plan catalogue is seeded again. */
    public void reset() {
        synchronized (store) {
            store.clear();
        }
    }

    /** The latest verification code emailed to this address, or null. */
    public String verificationCode(String email) {
        synchronized (store) {
            Store.Code c = store.codes.get(email.trim().toLowerCase());
            return c == null ? null : String.valueOf(c.value);
        }
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (ApiError e) {
            reply = json(e.status, Store.obj("message", e.getMessage()));
        } catch (IllegalArgumentException e) { // Statements' "bad request"
            reply = json(400, Store.obj("message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, Store.obj("message", "Server error: " + e));
        }
        System.out.println("[api stand-in] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + reply.status);
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String rest = path.startsWith("/api/") ? path.substring(5) : path.substring(1);
        if (!path.startsWith("/api/") && !rest.startsWith("checkout/")) throw new ApiError(404, "Not found.");
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean methodMismatch = false;
        for (Route r : routes) {
            Matcher m = r.path.matcher(rest);
            if (!m.matches()) continue;
            if (!r.method.equals(ex.getRequestMethod())) {
                methodMismatch = true;
                continue;
            }
            synchronized (store) {
                Object out = r.handler.handle(new Call(m, parse(text), ex.getRequestHeaders().getFirst("Authorization")));
                if (out instanceof Reply) return (Reply) out;
                return json(200, out);
            }
        }
        throw new ApiError(methodMismatch ? 405 : 404, methodMismatch ? "Method not allowed." : "Not found.");
    }

    private static JSONObject parse(String text) {
        if (text.isBlank()) return new JSONObject();
        try {
            Object v = new JSONTokener(text).nextValue();
            if (v instanceof JSONObject) return (JSONObject) v;
        } catch (JSONException e) {
            // falls through to the error below
        }
        throw new ApiError(400, "The request body must be a JSON object.");
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString());
    }

    static Reply created(Object body) {
        return json(201, body);
    }

    static JSONArray array(List<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(o);
        return a;
    }

    /** Laravel-style page of items: data, per_page, total, current_page, last_page. */
    static JSONObject page(List<JSONObject> items, Integer limit, Integer page) {
        int per = limit == null || limit < 1 ? 10 : limit, cur = page == null || page < 1 ? 1 : page;
        List<JSONObject> data = new ArrayList<>();
        for (long i = (long) (cur - 1) * per; i < Math.min(items.size(), (long) cur * per); i++) data.add(items.get((int) i));
        return Store.obj("data", array(data), "per_page", per, "total", items.size(), "current_page", cur,
                "last_page", Math.max(1, (items.size() + per - 1) / per));
    }
}
