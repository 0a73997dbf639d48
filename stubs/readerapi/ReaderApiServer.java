/*
 * Replacement for the app's REST backend ("readerapi"), for tests and the start program only.
 * A small working server on the JDK's com.sun.net.httpserver, bound to a free loopback port. It holds
 * its data in memory, loaded fresh from its own seed file (readerapi/seed.json) on every start, and
 * answers each endpoint from that data and the request. One handler per endpoint, registered by
 * method and path pattern ("*" matches one path segment; the matched values are in Request.vars).
 */
package readerapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReaderApiServer {

    public static final String AUTH_ERROR = "Auth token do not match";
    private static final String PREFIX = "/readerapi/";

    interface Handler {
        /** The reply, or null to leave the request to the next route that matches it. */
        Reply handle(Request r) throws Exception;
    }

    static class Reply {
        final int status;
        final String body;
        final String type;

        Reply(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static class Request {
        final List<String> vars = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        Headers headers;
        String remote;
        JSONObject user;

        /** A request parameter (query string or form body), else the header of that name. */
        String param(String key) {
            String value = params.get(key);
            return value != null ? value : headers.getFirst(key);
        }

        /** An auth value: the header, else the query parameter of that name. */
        String auth(String key) {
            String value = headers.getFirst(key);
            return value != null ? value : params.get(key);
        }
    }

    private static class Route {
        String method;
        String[] segments;
        boolean auth;
        Handler handler;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>(); // authToken -> user _id
    private final SecureRandom random = new SecureRandom();
    private final JSONObject data;

    private ReaderApiServer(JSONObject data) throws IOException {
        this.data = data;
        route("GET", "organizations/domainName", false, this::organizationByDomain);
        route("GET", "ip/country/get", false, this::ipCountry);
        route("POST", "login", false, this::login);
        route("GET", "user/getById", true, this::userById);
        Assessments.register(this);
        Payments.register(this);
        News.register(this);
        Readers.register(this);
        CourseItems.register(this);
        Store.register(this);
        Core.register(this);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "readerapi");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** The seed files: the base, then one per area, merged in this order. */
    private static final String[] SEEDS = {"seed", "seed-assessments", "seed-payments", "seed-news",
            "seed-readers", "seed-courseitems", "seed-store", "seed-core"};

    /** Starts a server on a free loopback port with fresh data from the seed files. */
    public static ReaderApiServer start() throws IOException {
        JSONObject data = new JSONObject();
        for (String name : SEEDS) {
            try (InputStream in = ReaderApiServer.class.getResourceAsStream("/readerapi/" + name + ".json")) {
                if (in != null) {
                    merge(data, new JSONObject(readAll(in)));
                }
            } catch (JSONException e) {
                throw new IOException("readerapi/" + name + ".json: " + e.getMessage(), e);
            }
        }
        return new ReaderApiServer(data);
    }

    /** Arrays under the same key are joined, objects merged key by key, other values replaced. */
    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = from.get(key);
            Object old = into.opt(key);
            if (old instanceof JSONArray && value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    ((JSONArray) old).put(((JSONArray) value).get(i));
                }
            } else if (old instanceof JSONObject && value instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) value);
            } else {
                into.put(key, value);
            }
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The data the server now holds (live; read it under synchronized (server) while the app runs). */
    public JSONObject data() {
        return data;
    }

    /** The _id of the user an auth token was issued to, or null. */
    public synchronized String userIdForToken(String authToken) {
        return tokens.get(authToken);
    }

    void route(String method, String pattern, boolean auth, Handler handler) {
        Route route = new Route();
        route.method = method;
        route.segments = pattern.split("/");
        route.auth = auth;
        route.handler = handler;
        routes.add(route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = dispatch(exchange);
            }
        } catch (Exception e) {
            reply = new Reply(500, String.valueOf(e), "text/plain; charset=utf-8");
        }
        byte[] body = reply.body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        if (!path.startsWith(PREFIX)) {
            return text(404, "Not found");
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.substring(PREFIX.length()).split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        Request r = new Request();
        r.headers = exchange.getRequestHeaders();
        r.remote = exchange.getRemoteAddress().getAddress().getHostAddress();
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        String method = exchange.getRequestMethod();
        if (method.equals("POST")) {
            parseForm(readAll(exchange.getRequestBody()), r.params);
        }
        for (Route route : routes) {
            if (route.method.equals(method) && matches(route.segments, segments, r.vars)) {
                if (route.auth && (r.user = authorisedUser(r)) == null) {
                    return text(200, AUTH_ERROR);
                }
                Reply reply = route.handler.handle(r);
                if (reply != null) {
                    return reply; // null: the handler leaves this request to a later route of the same path
                }
            }
        }
        return text(404, "Not found");
    }

    private static boolean matches(String[] pattern, List<String> segments, List<String> vars) {
        vars.clear();
        if (pattern.length != segments.size()) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("*")) {
                vars.add(segments.get(i));
            } else if (!pattern[i].equals(segments.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** The user whose token, user id and org id the request carries, or null. */
    private JSONObject authorisedUser(Request r) throws JSONException {
        String token = r.auth("authToken");
        String userId = r.auth("userId");
        String orgId = r.auth("orgId");
        String owner = token == null ? null : tokens.get(token);
        if (owner == null || (userId != null && !userId.equals(owner))
                || (orgId != null && !orgId.equals(organization().getString("_id")))) {
            return null;
        }
        return findUser("_id", owner);
    }

    JSONObject organization() throws JSONException {
        return data.getJSONObject("organization");
    }

    boolean hasDomain(String domain) throws JSONException {
        JSONArray names = organization().getJSONArray("domainName");
        for (int i = 0; i < names.length(); i++) {
            if (names.getString(i).equalsIgnoreCase(domain)) {
                return true;
            }
        }
        return false;
    }

    JSONObject findUser(String key, String value) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    static Reply json(int status, Object body) {
        return new Reply(status, body.toString(), "application/json; charset=utf-8");
    }

    static Reply text(int status, String body) {
        return new Reply(status, body, "text/plain; charset=utf-8");
    }

    static JSONObject error(String message, int errorCode) throws JSONException {
        return new JSONObject().put("message", message).put("errorCode", errorCode);
    }

    /* ---------------------------------------------------------------- handlers */

    /** GET organizations/domainName {domainName} → {"response": org}; 404 when no org has that domain. */
    private Reply organizationByDomain(Request r) throws JSONException {
        String domain = r.param("domainName");
        if (!hasDomain(domain)) {
            return json(404, new JSONObject().put("message", "No organization has the domain " + domain));
        }
        return json(200, new JSONObject().put("response", organization()));
    }

    /** GET ip/country/get {token, orgId = the org's domain name} → {countryCode, currencyCode, currencySymbol} of the caller's address. */
    private Reply ipCountry(Request r) throws JSONException {
        String domain = r.param("orgId");
        if (!hasDomain(domain)) {
            return json(404, new JSONObject().put("message", "No organization has the domain " + domain));
        }
        JSONObject countries = data.getJSONObject("ipCountries");
        return json(200, countries.has(r.remote) ? countries.getJSONObject(r.remote) : countries.getJSONObject("default"));
    }

    /** POST login {email = alias + "-" + email, password, app, deviceId, model, osversion, [pubId]}. */
    private Reply login(Request r) throws JSONException {
        String email = r.param("email");
        String password = r.param("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return json(403, error("Email and password are required", 102));
        }
        JSONObject org = organization();
        String prefix = org.getString("alias") + "-";
        JSONObject user = email.regionMatches(true, 0, prefix, 0, prefix.length())
                ? findUser("email", email.substring(prefix.length())) : null;
        if (user == null) {
            return json(403, error("No account is registered with this email", 100));
        }
        if (!password.equals(user.getString("password"))) {
            return json(403, error("The password is incorrect", 101));
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), user.getString("_id"));
        JSONObject body = new JSONObject()
                .put("_id", org.getString("_id"))
                .put("userId", user.getString("_id"))
                .put("authToken", token.toString())
                .put("userEmail", prefix + user.getString("email"))
                .put("phone", user.optString("phone"));
        JSONArray downloaded = user.optJSONArray("downloadedCourses");
        body.put("downloadedCourses", downloaded != null ? downloaded : new JSONArray());
        return json(200, body);
    }

    /** GET user/getById (auth) → the user's record without the password. */
    private Reply userById(Request r) throws JSONException {
        JSONObject user = new JSONObject();
        for (Iterator<String> keys = r.user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password")) {
                user.put(key, r.user.get(key));
            }
        }
        return json(200, user);
    }
}
