// Stand-in for the outside HTTP services (hub, server directory, telemetry, analytics, Discord webhook, global ban list, licence check) the plug-in calls; runs on 127.0.0.1, not the real services.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One server, one path prefix per service (point each setting at it):
 * /hub (network.hub-url), /link (link.hub-url), /telemetry, /analytics (logging.railway-url),
 * /discord (logging.discord-webhook), /bans/publish, /bans/lookup, /license (license.validate-url).
 * Replies carry only what the callers read; pulls answer empty (nothing is relayed between servers).
 * Every request is printed and kept; GET /_received lists them. Usage: {@code HttpServicesStandin [port]}.
 */
public final class HttpServicesStandin {

    public record Received(String method, String uri, String body) {}

    private static final Pattern UUID = Pattern.compile("\"uuid\":\"([^\"]*)\"");
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** uuid → published ban bodies, newest first (the lookup answers from these). */
    private final Map<String, List<String>> bans = new ConcurrentHashMap<>();
    private final HttpServer server;

    public HttpServicesStandin(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        HttpServicesStandin s = new HttpServicesStandin(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        s.start();
        System.out.println("HTTP services stand-in on http://127.0.0.1:" + s.port());
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    public int port() { return server.getAddress().getPort(); }
    public List<Received> received() { synchronized (received) { return new ArrayList<>(received); } }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }
            if (path.equals("/_received")) { reply(ex, 200, list()); return; }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String body = ct != null && ct.startsWith("application/octet-stream")
                ? "<" + raw.length + " bytes>" : new String(raw, StandardCharsets.UTF_8);
            received.add(new Received(method, ex.getRequestURI().toString(), body));
            System.out.println("[standin] " + method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            boolean get = method.equals("GET");
            long now = System.currentTimeMillis();
            if (path.startsWith("/hub/")) {
                String p = path.substring(4);
                if (p.equals("/heartbeat")) reply(ex, 200, "{\"peers\":[]}");
                else if (!get) reply(ex, 204, null);
                else if (p.equals("/chat/pull")) reply(ex, 200, "{\"messages\":[],\"serverTime\":" + now + "}");
                else if (p.equals("/punish/pull")) reply(ex, 200, "{\"punishments\":[],\"serverTime\":" + now + "}");
                else if (p.equals("/block-event/pull") || p.equals("/admin-state/pull"))
                    reply(ex, 200, "{\"events\":[],\"serverTime\":" + now + "}");
                else if (p.equals("/positions")) reply(ex, 200, "{\"players\":[]}");
                else if (p.equals("/ban-history")) reply(ex, 200, "{\"count\":0}");
                else if (p.equals("/api/warps") || p.equals("/network/chunk-manifest")) reply(ex, 200, "[]");
                else reply(ex, 404, null); // /player-state/<uuid>, /network/chunk-delta/…: nothing stored
            } else if (path.equals("/link/api/reports/submit") && !get) {
                reply(ex, 200, "{}");
            } else if (path.startsWith("/link/api/link/") && !get) { // register, heartbeat, unregister
                reply(ex, 204, null);
            } else if ((path.equals("/telemetry") || path.equals("/analytics") || path.equals("/discord")) && !get) {
                reply(ex, 204, null);
            } else if (path.equals("/bans/publish") && !get) {
                Matcher m = UUID.matcher(body);
                if (m.find() && body.contains("\"action\":\"ban\"")) {
                    bans.computeIfAbsent(m.group(1), k -> Collections.synchronizedList(new ArrayList<>())).add(0, body);
                }
                reply(ex, 204, null);
            } else if (path.startsWith("/bans/lookup") && get) {
                String q = ex.getRequestURI().getQuery(), uuid = q != null && q.startsWith("uuid=") ? q.substring(5) : "";
                List<String> hits = bans.getOrDefault(uuid, List.of());
                synchronized (hits) { reply(ex, 200, "{\"bans\":[" + String.join(",", hits) + "]}"); }
            } else if (path.equals("/license") && !get) {
                reply(ex, 200, "{\"valid\":false}"); // always refuses
            } else {
                reply(ex, 404, null);
            }
        }
    }

    private String list() {
        StringBuilder sb = new StringBuilder("[");
        for (Received r : received()) {
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"method\":\"").append(esc(r.method())).append("\",\"uri\":\"").append(esc(r.uri()))
              .append("\",\"body\":\"").append(esc(r.body())).append("\"}");
        }
        return sb.append(']').toString();
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        if (json == null) { ex.sendResponseHeaders(code, -1); return; }
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
