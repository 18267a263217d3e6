/*
 * Stand-in for the app's REST backend (written for this project; the real server can't be had here).
 * A small HTTP server on this machine that keeps its state in memory, loaded from the seed files
 * seed-accounts.json and seed-charging.json, and does the work of every call the app makes under /api/.
 * Accounts (users, contacts, key fobs, billing, support) and Charging (locations, stations, sessions,
 * queues, reviews, favourites) register their routes here. Run alone: java backend.Backend [port].
 */
package backend;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** A reply: status, content type and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return status(200, json);
        }

        public static Reply status(int status, Object json) {
            return new Reply(status, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String message) {
            return status(status, obj("error", message, "statusMessage", message));
        }
    }

    /** Thrown by a handler to answer with an error status and message. */
    public static class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One call: method, path below /api/, path variables, query, headers and body. */
    public class Request {
        public final String method;
        public final String path;
        public final Map<String, String> vars = new HashMap<>();
        public final Map<String, String> query;
        public final byte[] body;
        final HttpExchange exchange;

        Request(HttpExchange exchange, String path, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        public String var(String name) {
            return vars.get(name);
        }

        public long longVar(String name) {
            try {
                return Long.parseLong(vars.get(name).trim());
            } catch (NumberFormatException e) {
                throw new Failure(404, "Not found");
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws JSONException {
            String text = text().trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        public JSONArray array() throws JSONException {
            String text = text().trim();
            return text.isEmpty() ? new JSONArray() : new JSONArray(text);
        }

        /** The user the X-EVC-Token header belongs to; 401 when it belongs to nobody. */
        public JSONObject user() {
            String token = header("X-EVC-Token");
            Object id = token == null ? null : db.optJSONObject("sessionTokens").opt(token);
            JSONObject user = id == null ? null : find("users", ((Number) id).longValue());
            if (user == null) {
                throw new Failure(401, "Invalid or expired token");
            }
            return user;
        }

        /** The token's user, who must be the one the path names. */
        public JSONObject user(long pathUserId) {
            JSONObject user = user();
            if (user.optLong("id") != pathUserId) {
                throw new Failure(403, "Not allowed");
            }
            return user;
        }

        /** This server's own base URL as the caller reached it, ending in /api/. */
        public String baseUrl() {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1:" + port : host) + "/api/";
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean open;
        final Handler handler;

        Route(String method, String template, boolean open, Handler handler) {
            this.method = method;
            this.open = open;
            this.handler = handler;
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            this.pattern = Pattern.compile(regex + "/?");
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;
    private final int port;
    private JSONObject db;
    private long nextId;
    private boolean billingApproves;

    private Backend(int port) throws IOException {
        this.port = port;
        reset();
        Accounts.register(this);
        Charging.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend cannot listen on " + port, e);
        }
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        System.out.println("backend listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "18089"));
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every change: the state is the seed again, and billing answers unpaid. */
    public synchronized void reset() {
        try {
            db = new JSONObject();
            for (String seed : new String[]{"/seed-accounts.json", "/seed-charging.json"}) {
                JSONObject part = new JSONObject(resource(seed));
                for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    db.put(key, part.get(key));
                }
            }
            db.put("sessionTokens", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed file", e);
        }
        nextId = 1000;
        billingApproves = false;
    }

    private static String resource(String name) {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("seed file missing from the class path: " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The billing stand-in declines every card and PayPal payment unless test code says otherwise. */
    public synchronized void setBillingApproves(boolean approves) {
        billingApproves = approves;
    }

    public synchronized boolean billingApproves() {
        return billingApproves;
    }

    /** Adds a route; "{name}" segments become path variables. Closed routes need a valid token. */
    public void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, false, handler));
    }

    /** A route that answers without a token. */
    public void openRoute(String method, String template, Handler handler) {
        routes.add(new Route(method, template, true, handler));
    }

    // ---- state ----

    public synchronized JSONObject db() {
        return db;
    }

    public synchronized JSONArray table(String name) {
        JSONArray table = db.optJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            put(db, name, table);
        }
        return table;
    }

    public synchronized JSONObject find(String table, long id) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optLong("id", -1) == id) {
                return row;
            }
        }
        return null;
    }

    public synchronized JSONObject require(String table, long id) {
        JSONObject row = find(table, id);
        if (row == null) {
            throw new Failure(404, "Not found");
        }
        return row;
    }

    public synchronized boolean remove(String table, long id) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optLong("id", -1) == id) {
                rows.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized long newId() {
        return nextId++;
    }

    /** A new token for the user, as a login hands out. */
    public synchronized String issueToken(long userId) {
        String token = UUID.randomUUID().toString();
        put(db.optJSONObject("sessionTokens"), token, userId);
        return token;
    }

    /** A JSON object of the given name/value pairs (org.json's checked exception turned unchecked). */
    public static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    public static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- transport ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (!path.startsWith("/api/")) {
                throw new Failure(404, "Not found");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = dispatch(exchange, path.substring("/api/".length()), body);
        } catch (Failure e) {
            reply = Reply.error(e.status, e.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            reply = Reply.error(400, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private synchronized Reply dispatch(HttpExchange exchange, String path, byte[] body) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(exchange.getRequestMethod())) {
                continue;
            }
            Request request = new Request(exchange, path, body);
            for (int i = 0; i < route.names.size(); i++) {
                request.vars.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
            }
            if (!route.open) {
                request.user();
            }
            return route.handler.handle(request);
        }
        throw new Failure(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Reads a multipart/form-data body and returns the bytes of the named part, or null. */
    public static byte[] multipartPart(Request request, String name) {
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        String text = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(content.getBytes(StandardCharsets.ISO_8859_1));
            return out.toByteArray();
        }
        return null;
    }
}
