/*
 * Stand-in for the fleet-tracking server (and the helpdesk's ticket page): a plain HTTP server on
 * 127.0.0.1 that answers every endpoint the app posts to, computed from a data file
 * (stubs/server-data.json unless another is given) and from what the app posts, which it keeps.
 * The last path segment of a request names the endpoint; each *Endpoints class registers its own.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TrackingServer {
    public static final String DEFAULT_DATA = "stubs/server-data.json";

    /** Answers one endpoint; what it returns is sent as its text (JSON, a number or true/false). */
    public interface Endpoint {
        Object handle(Call call) throws Exception;
    }

    /** One request: its JSON body (empty when it is not JSON), raw bytes and content type. */
    public static class Call {
        public final JSONObject body;
        public final byte[] raw;
        public final String contentType;
        private final TrackingServer server;

        Call(TrackingServer server, byte[] raw, String contentType) {
            this.server = server;
            this.raw = raw;
            this.contentType = contentType == null ? "" : contentType;
            JSONObject parsed;
            try {
                parsed = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            } catch (Exception e) {
                parsed = new JSONObject();
            }
            this.body = parsed;
        }

        /** The signed-in user of the posted token, or null for a token this server did not issue. */
        public JSONObject user() {
            return server.sessions.get(body.optString("token"));
        }
    }

    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer http;
    private volatile long lastRequest;

    private TrackingServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        LoginEndpoints.register(this);
        FleetEndpoints.register(this);
        LiveEndpoints.register(this);
        HistoryEndpoints.register(this);
        CommandEndpoints.register(this);
        ScheduleEndpoints.register(this);
        ReportEndpoints.register(this);
        HelpdeskEndpoints.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on the port (0 for any free one) with the given data file (null for the shipped one). */
    public static TrackingServer start(int port, File dataFile) throws IOException, JSONException {
        return new TrackingServer(port, dataFile != null ? dataFile : new File(DEFAULT_DATA));
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void on(String endpoint, Endpoint handler) {
        endpoints.put(endpoint, handler);
    }

    /** The data file's content; what the app posts is kept in it too (see kept). */
    public JSONObject data() {
        return data;
    }

    /** The kept records of one kind (command logs, schedules, orders, links, tickets ...). */
    public synchronized JSONArray kept(String name) throws JSONException {
        JSONArray list = data.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            data.put(name, list);
        }
        return list;
    }

    /** Opens a session for the user and returns its token. */
    public String openSession(JSONObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    /** Whether a request came in the last 300 ms (the start command waits for replies to settle). */
    public boolean busy() {
        return System.currentTimeMillis() - lastRequest < 300;
    }

    public Map<String, JSONObject> sessions() {
        return sessions;
    }

    /** The one-row status reply the list endpoints give: [{"userId": status}]. */
    public static JSONArray statusRow(String status) throws JSONException {
        return new JSONArray().put(new JSONObject().put("userId", status));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        lastRequest = System.currentTimeMillis();
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        Endpoint endpoint = endpoints.get(name);
        int code = 200;
        String text;
        if (endpoint == null) {
            code = 404;
            text = new JSONObject().put("status", "404").put("message", "No endpoint " + name).toString();
        } else {
            try {
                Object result;
                synchronized (this) {
                    result = endpoint.handle(new Call(this, raw, exchange.getRequestHeaders().getFirst("Content-Type")));
                }
                text = String.valueOf(result);
            } catch (Exception e) {
                code = 500;
                text = new JSONObject().put("status", "500").put("message", String.valueOf(e)).toString();
            }
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Runs the server alone: [port] [data file]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        TrackingServer server = start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Stand-in server at " + server.url());
    }
}
