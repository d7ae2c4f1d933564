package com.cyririo.sync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A second node of the network: the stand-in server with the plug-in in its own JVM (Bukkit holds one server per JVM),
 * driven by console lines on its stdin; its stdout and stderr (logs, "[NAME] text" for what players are sent) are kept.
 * Both nodes share one network key and name each other in network.peers.
 */
final class PeerProcess implements AutoCloseable {
    /**
     * Both nodes get this key from network(), and get()/post() send it as X-Network-Key.
     */
    static final String KEY = "cross-test-network-key";
    /** Non-loopback URLs any HTTP client of this JVM tried to reach; they are sent to a closed loopback port. */
    static final List<String> OUTBOUND = new CopyOnWriteArrayList<>();
    /**
     * With NO_PROXY this client never asks the default ProxySelector below, so the test's own
     * loopback calls are not recorded in OUTBOUND.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();

    static {
        // This replaces the JVM-wide default selector, so it covers every client here that does
        // not set its own proxy. Loopback goes direct; any other host is recorded and sent to the
        // closed port, so the connection fails on this machine.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI u) {
                // String.valueOf turns a URI without a host into "null", so it is recorded as
                // outbound instead of throwing.
                String h = String.valueOf(u.getHost());
                // An IPv6 loopback host may come with or without brackets, so both forms are
                // listed.
                if (h.equals("localhost") || h.startsWith("127.") || h.equals("[::1]") || h.equals("::1")) return List.of(Proxy.NO_PROXY);
                OUTBOUND.add(u.toString());
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            // A failed connect to the closed port is the expected outcome; the URL was already
            // recorded in select.
            @Override public void connectFailed(URI u, SocketAddress sa, IOException e) {}
        });
    }

    final int apiPort;
    final List<String> out = new CopyOnWriteArrayList<>();
    private final Process process;
    private final Writer in;

    private PeerProcess(Path dir, int apiPort, Map<String, Object> config) throws Exception {
        this.apiPort = apiPort;
        dir.toFile().mkdirs();
        // Other hosts go to a closed loopback port; name lookups as in this JVM (only loopback resolves).
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=9", "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=9"));
        // The child JVM does not run this class's static selector, so the proxy properties above
        // do its routing. The hosts file is passed on only when this JVM has one.
        if (System.getProperty("jdk.net.hosts.file") != null) cmd.add("-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"));
        // The game port is apiPort + 2, the last of the three consecutive ports freePortPair found
        // free.
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "org.bukkit.craftbukkit.Main",
            "--dir", dir.toString(), "--port", String.valueOf(apiPort + 2), "--api-port", String.valueOf(apiPort)));
        // Each setting becomes its own "--set key=value" pair, with the value written as YAML by
        // yaml().
        config.forEach((k, v) -> { cmd.add("--set"); cmd.add(k + "=" + yaml(v)); });
        // The working folder is the server folder, as on a real server (auto-bootstrap writes there).
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Merged stdout/stderr is drained all the time, so the child never blocks on a full pipe.
        // The loop ends at EOF when the child exits.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) out.add(l);
            } catch (IOException ignored) {}
        }, "peer-process-out");
        // As a daemon thread, it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // "Ready." is the child's start signal. If it is not seen within 60 s, the child is killed
        // and its full output goes into the error.
        if (!await("Ready.", 60)) {
            process.destroyForcibly();
            throw new IllegalStateException("peer did not start:\n" + String.join("\n", out));
        }
    }

    /** Starts the node of this JVM, networked with the peer that will listen on peerApi (see {@link #freePortPair}). */
    static TestServer startLocal(Path dir, int peerApi, String nodeId, Map<String, Object> extra) throws Exception {
        Map<String, Object> c = network(nodeId, peerApi);
        // Auto-bootstrap writes its marker and server.properties into the working folder, shared by every test of this JVM.
        c.put("network.auto-bootstrap.enabled", false);
        // extra is applied last, so it overrides any default from network().
        c.putAll(extra);
        return TestServer.start(dir, c);
    }

    /** Starts the second node in dir on api, networked with the node s of this JVM. */
    static PeerProcess start(Path dir, int api, TestServer s, String nodeId, Map<String, Object> extra) throws Exception {
        return start(dir, api, s.apiPort, nodeId, extra);
    }

    /** Starts the second node in dir on api, networked with the node of this JVM that is (or will be) on localApi. */
    static PeerProcess start(Path dir, int api, int localApi, String nodeId, Map<String, Object> extra) throws Exception {
        Map<String, Object> c = network(nodeId, localApi);
        // extra is applied last, so it overrides any default from network().
        c.putAll(extra);
        return new PeerProcess(dir, api, c);
    }

    /** Waits until each node lists the other as a peer (the first heartbeats go out 5 s after enable). */
    void awaitPaired(TestServer s) throws Exception {
        String local = s.plugin().getNetworkManager().getNodeId();
        // Pairing has to be seen both ways: this node has a peer, and the child's discovery lists
        // this node's id. text() gives "" while the child does not answer, so polling goes on.
        if (!until(30, () -> !s.plugin().getNetworkManager().getPeers().isEmpty() && text("/api/peer/discovery").contains(local)))
            throw new IllegalStateException("nodes did not pair:\n" + String.join("\n", out));
    }

    /**
     * Each node's only peer is the other's API port under /dashboard; region and node id are
     * derived from nodeId.
     */
    static Map<String, Object> network(String nodeId, int otherApi) {
        Map<String, Object> c = new HashMap<>();
        c.put("network.enabled", true);
        c.put("network.key", KEY);
        c.put("network.peers", List.of("http://127.0.0.1:" + otherApi + "/dashboard"));
        c.put("network.node-id", nodeId);
        c.put("network.region", "region-" + nodeId);
        c.put("network.upnp.enabled", false);
        c.put("network.public-host", "localhost");
        c.put("network.geo-coverage", "DE");
        c.put("network.hub-url", "");
        // A configured owner login; with the default admin/changeme the config check reports CRITICAL at SEVERE.
        c.put("dashboard.username", "owner");
        // nanoTime makes the password differ on every call.
        c.put("dashboard.password", "test-" + System.nanoTime());
        return c;
    }

    /**
     * Lists become YAML flow sequences, built recursively: a list of "a" and 2 becomes ['a', 2].
     * Strings are single-quoted with inner quotes doubled (it's → 'it''s'). Anything else is
     * written with String.valueOf.
     */
    private static String yaml(Object v) {
        if (v instanceof List<?> l) return l.stream().map(PeerProcess::yaml).collect(java.util.stream.Collectors.joining(", ", "[", "]"));
        return v instanceof String t ? "'" + t.replace("'", "''") + "'" : String.valueOf(v);
    }

    /**
     * Binds an ephemeral port a and then a+1 and a+2, and retries if any is taken.
     * IllegalArgumentException covers a+2 above 65535. All three sockets are closed before
     * returning, so the ports were free but are not held.
     */
    static int freePortPair() throws IOException {
        while (true) try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(a.getLocalPort() + 1);
                ServerSocket c = new ServerSocket(a.getLocalPort() + 2)) { return a.getLocalPort(); }
        catch (IOException | IllegalArgumentException busy) { /* try another */ }
    }

    /** Sends one console line (client verb or console command) to the node. */
    PeerProcess run(String line) throws IOException {
        // The newline ends the console line, and flush makes the child see it now.
        in.write(line + "\n");
        in.flush();
        return this;
    }

    /** Waits up to the given seconds (default 10) for an output line containing text. */
    boolean await(String text, int seconds) throws InterruptedException {
        return until(seconds, () -> out.stream().anyMatch(l -> l.contains(text)));
    }

    boolean await(String text) throws InterruptedException { return await(text, 10); }

    /** Waits up to the given seconds for the condition. */
    static boolean until(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms. seconds * 1000L is computed as a long, so a large seconds cannot
        // overflow int.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50))
            if (condition.getAsBoolean()) return true;
        // One last check after the deadline, so a condition that turned true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** Whether the player's inventory holds that material. */
    static boolean has(org.bukkit.entity.Player p, org.bukkit.Material m) {
        return p != null && java.util.Arrays.stream(p.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == m);
    }

    /** Whether the player was sent a message containing text. */
    static boolean got(org.bukkit.craftbukkit.entity.CraftPlayer p, String text) {
        return p != null && p.getReceived().stream().anyMatch(m -> m.contains(text));
    }

    /** Runs a console command and returns the lines it printed (up to the reply of a following "list"). */
    List<String> reply(String command) throws Exception {
        // The output size is noted first, so only lines printed after the command are returned.
        int from = out.size();
        // The reply to "list" marks where the command's own output ends.
        run(command).run("list");
        // If the marker never appears within 10 s, every line printed since the command is
        // returned.
        until(10, () -> out.stream().skip(from).anyMatch(l -> l.startsWith("[CONSOLE] There are ")));
        List<String> r = new ArrayList<>();
        // Lines logged by other activity in the meantime are included too; the marker itself is
        // not.
        for (String l : out.subList(from, out.size())) { if (l.startsWith("[CONSOLE] There are ")) break; r.add(l); }
        return r;
    }

    /** Runs the call on the server thread of the node in this JVM. */
    static <T> T onMain(TestServer s, java.util.concurrent.Callable<T> call) throws Exception {
        return s.main.server.getScheduler().runAndWait(call);
    }

    /** Calls the event on the server thread of the node in this JVM, as the host would. */
    static <E extends org.bukkit.event.Event> E fire(TestServer s, E event) throws Exception {
        return onMain(s, () -> { s.main.server.getPluginManager().callEvent(event); return event; });
    }

    HttpResponse<String> get(String path) throws Exception { return http(apiPort, "GET", path, null, "X-Network-Key", KEY); }

    /** GET body, or "" when the node does not answer. */
    String text(String path) {
        // Any failure, such as the child being down or refusing the connection, gives "".
        try { return get(path).body(); } catch (Exception e) { return ""; }
    }

    HttpResponse<String> post(String path, String json) throws Exception { return http(apiPort, "POST", path, json, "X-Network-Key", KEY); }

    static HttpResponse<String> http(int port, String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // HttpRequest.Builder.headers rejects an empty array, so it is only called when headers
        // were given. They must be name/value pairs.
        if (headers.length > 0) b.headers(headers);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Ghost skins are fetched from Mojang's session server (no setting turns that off); anything else is a fault. */
    static List<String> unexpectedOutbound() {
        // Only skin lookups on this prefix are allowed; any other recorded URL is returned.
        return OUTBOUND.stream().filter(u -> !u.startsWith("https://sessionserver.mojang.com/session/minecraft/profile/")).toList();
    }

    /** Log lines with SEVERE or an exception trace, the child's counterpart of TestServer.problems. */
    List<String> problems() {
        // Matches level SEVERE, a failed task, or an uncaught exception printed by the JVM.
        return out.stream().filter(l -> l.contains(" SEVERE]") || l.contains("generated an exception") || l.startsWith("Exception in thread")).toList();
    }

    @Override public void close() throws Exception {
        // "stop" over stdin asks the child to shut down normally. The IOException is ignored
        // because the child may already be gone.
        try { run("stop"); } catch (IOException ignored) {}
        // After 20 s the child is killed, and the call still waits until it has exited.
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }

    /** A mutable map of the given key/value pairs. */
    static Map<String, Object> cfg(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are key/value pairs. An odd count throws on the missing value, each key must
        // be a String, and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Stops both nodes; neither may have logged a problem, and nothing may have gone past loopback. */
    static void stopBoth(TestServer s, PeerProcess peer) throws Exception {
        // peer is closed even if s.close throws. The checks run only after both have stopped, so
        // anything logged during shutdown also counts.
        try { s.close(); } finally { if (peer != null) peer.close(); }
        org.junit.jupiter.api.Assertions.assertEquals(List.of(), s.problems);
        org.junit.jupiter.api.Assertions.assertEquals(List.of(), peer.problems());
        org.junit.jupiter.api.Assertions.assertEquals(List.of(), unexpectedOutbound());
    }
}
