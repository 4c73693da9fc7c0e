/*
 * Stand-in for the app's back end (its maker's API server, which can't be had here): a small HTTP
 * server on a loopback port that answers everything under /api/ the way the app's clients read it.
 * It starts from a data file (stubs/backend/data.json), keeps what the app posts in memory and
 * answers from what it holds. A route returns a JSONObject, sent as one envelope line with an int
 * "status" (200 unless the object sets another), or a Reply with its own HTTP status and body.
 * Each group of endpoints registers itself in start().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackEnd {

    /** Answers one call. */
    public interface Route {
        Object answer(Call call) throws Exception;
    }

    /** A reply with its own HTTP status, content type and body. */
    public static class Reply {
        final int code;
        final String type;
        final byte[] body;

        public Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        /** A bare JSON document (an array or an object without envelope). */
        public static Reply json(int code, Object document) {
            return new Reply(code, "application/json; charset=utf-8",
                    String.valueOf(document).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: its method, the path's {names}, the query and form parameters, the raw body. */
    public static class Call {
        public final BackEnd backEnd;
        public final String method;
        public final Map<String, String> vars;
        public final Map<String, String> params;
        public final byte[] body;
        public final String contentType;

        Call(BackEnd backEnd, String method, Map<String, String> vars, Map<String, String> params, byte[] body,
                String contentType) {
            this.backEnd = backEnd;
            this.method = method;
            this.vars = vars;
            this.params = params;
            this.body = body;
            this.contentType = contentType;
        }

        public String param(String name) {
            return params.get(name);
        }

        public long id(String var) {
            return Long.parseLong(vars.get(var));
        }

        /** The "json" form field that the app sends its payloads in. */
        public JSONObject json() throws JSONException {
            String json = param("json");
            return json == null ? new JSONObject() : new JSONObject(json);
        }

        /** The signed-in user whose token the call carries, or null. */
        public JSONObject user() {
            String token = param("token");
            return token == null ? null : backEnd.store.first("users", "token", token);
        }

        /** Who owns what the call stores: the signed-in user, or else the device. */
        public String owner() {
            JSONObject user = user();
            return user != null ? "user:" + user.optLong("id") : "device:" + param("device");
        }
    }

    public final Store store;
    private final HttpServer mServer;
    private final List<Object[]> mRoutes = new ArrayList<Object[]>();

    /** Starts the server on a free loopback port with the data of the given file. */
    public static BackEnd start(File data) throws IOException, JSONException {
        BackEnd backEnd = new BackEnd(data);
        backEnd.on("GET", "images/{name}", call -> picture(new File(call.backEnd.store.folder, "images/" + call.vars.get("name"))));
        Devices.register(backEnd);
        Shops.register(backEnd);
        Catalogues.register(backEnd);
        Posts.register(backEnd);
        Search.register(backEnd);
        Lists.register(backEnd);
        FidelityCards.register(backEnd);
        Products.register(backEnd);
        Offers.register(backEnd);
        Users.register(backEnd);
        ImageSearch.register(backEnd);
        backEnd.mServer.start();
        return backEnd;
    }

    private BackEnd(File data) throws IOException, JSONException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        store = new Store(data, baseUrl());
        mServer.createContext("/api/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, Reply.json(500, "{\"status\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}"));
            } finally {
                exchange.close();
            }
        });
    }

    /** The address that the app's setting takes: http://host:port/api/ */
    public String baseUrl() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getHostName() + ":" + address.getPort() + "/api/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Registers a route; {name} in the path matches one segment, read with Call.id or vars. */
    public void on(String method, String path, Route route) {
        List<String> names = new ArrayList<String>();
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
        while (m.find()) {
            names.add(m.group(1));
        }
        Pattern pattern = Pattern.compile(path.replaceAll("\\{\\w+\\}", "([^/]+)"));
        mRoutes.add(new Object[] { method, pattern, names, route });
    }

    /** An envelope line with an error status and the message that the app shows. */
    public static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().substring("/api/".length());
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }

        for (Object[] route : mRoutes) {
            Matcher m = ((Pattern) route[1]).matcher(path);
            if (route[0].equals(method) && m.matches()) {
                Map<String, String> vars = new HashMap<String, String>();
                List<String> names = (List<String>) route[2];
                for (int i = 0; i < names.size(); i++) {
                    vars.put(names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
                }
                Object answer = ((Route) route[3]).answer(new Call(this, method, vars, params, body, type));
                if (answer instanceof JSONObject) {
                    JSONObject line = (JSONObject) answer;
                    if (!line.has("status")) {
                        line.put("status", 200);
                    }
                    answer = Reply.json(200, line);
                }
                send(exchange, (Reply) answer);
                return;
            }
        }
        System.err.println("Stand-in back end: no route for " + method + " " + path);
        send(exchange, Reply.json(404, error(404, "No such path: " + method + " " + path)));
    }

    private static void parse(String encoded, Map<String, String> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A PNG file of the stand-in's own. */
    static Reply picture(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return new Reply(200, "image/png", read(in));
        } finally {
            in.close();
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** A JSON array of the given objects. */
    public static JSONArray array(List<JSONObject> objects) {
        JSONArray array = new JSONArray();
        for (JSONObject object : objects) {
            array.put(object);
        }
        return array;
    }
}
