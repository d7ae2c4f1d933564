package com.cyririo.sync;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * NovaSyncPlugin — Peer Client.
 *
 * Outbound HTTP client used by the master to fetch snapshots from each
 * registered peer's {@code GET /api/master-snapshot} endpoint.
 *
 * Strict timeouts (2s connect, 3s read) so that one slow/dead peer never
 * stalls the whole Master-Dashboard cycle. Parallel fetches via
 * {@code CompletableFuture} so total wall time ≈ max(peer_latency) ≤
 * the given overall timeout.
 *
 * Authentication: Optional shared "network key" sent as
 * {@code X-Network-Key} header. Empty/absent = header not sent.
 */
public final class PeerClient {

    // Holds the NetworkManager reference so signIfPossible() can sign every
    // outgoing peer request. Null-safe — if not set, no auth headers are added.
    private static volatile NetworkManager networkManager;

    /**
     * Stored in a volatile field, so worker threads see the latest manager without locking.
     * Passing null turns request signing off again.
     */
    public static void setNetworkManager(NetworkManager nm) {
        networkManager = nm;
    }

    /**
     * Attaches the peer-auth headers to {@code conn} when this node is
     * in a network and has a shared secret. No-op otherwise.
     */
    private static void signIfPossible(HttpURLConnection conn, String method, String path, byte[] body) {
        // Read the volatile field once, so a concurrent setNetworkManager(null) cannot null it out
        // between the check and its use.
        NetworkManager nm = networkManager;
        if (nm == null) return;
        String secret = nm.getLocalPeerSecret();
        String nodeId = nm.getNodeId();
        // Signing needs both a secret and a node id. If either is missing the request goes out
        // unsigned, and no error is raised.
        if (secret == null || secret.isEmpty() || nodeId == null || nodeId.isEmpty()) return;
        // The timestamp is signed and also sent as a header, so the receiver can rebuild the same
        // input and check its age.
        long ts = System.currentTimeMillis();
        String sig;
        try {
            // If signing fails, no peer headers are set at all, rather than a partial set that the
            // receiver could never verify.
            sig = PeerAuth.sign(secret, ts, method, path, body);
        } catch (Exception ignored) {
            return;
        }
        // These headers are set only after a signature exists, so a request carries either all
        // three or none.
        conn.setRequestProperty("X-Peer-Id", nodeId);
        conn.setRequestProperty("X-Peer-Timestamp", Long.toString(ts));
        conn.setRequestProperty("X-Peer-Signature", sig);
    }

    /** Extracts the request path from a URL for signing purposes ("/" if empty). */
    private static String urlToPath(URL u) {
        // Only the path is signed. A query string, if present, is not part of the signed input.
        String p = u.getPath();
        if (p == null || p.isEmpty()) p = "/";
        return p;
    }

    /**
     * Bounds how long a dead host can hold a worker thread before the peer is reported
     * unreachable.
     */
    private static final int CONNECT_TIMEOUT_MS = 2_000;

    /**
     * Applies to each blocking read. A peer that keeps trickling bytes can therefore take longer
     * than this in total.
     */
    private static final int READ_TIMEOUT_MS = 3_000;

    private static final String USER_AGENT = "NovaSyncPlugin-PeerClient/1.0";

    /**
     * The cached pool grows by one thread for each fetch that is still blocking. Daemon threads
     * keep the pool from blocking JVM shutdown.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger();
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "NovaSync-PeerClient-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private PeerClient() { }

    /**
     * Result row for a single peer fetch.
     *
     * @param nodeId    peer node_id
     * @param region    peer region
     * @param dashboard peer dashboard base URL
     * @param reachable true if HTTP fetched successfully within timeout
     * @param httpStatus HTTP status code (0 if no response)
     * @param latencyMs total time from start of fetch to receiving last byte (or timeout)
     * @param body      response body (null if !reachable)
     * @param error     short error message if any
     */
    public static final class PeerResponse {
        public final String nodeId;
        public final String region;
        public final String dashboard;
        public final boolean reachable;
        public final int httpStatus;
        public final long latencyMs;
        public final String body;
        public final String error;

        public PeerResponse(String nodeId, String region, String dashboard,
                            boolean reachable, int httpStatus, long latencyMs,
                            String body, String error) {
            this.nodeId = nodeId;
            this.region = region;
            this.dashboard = dashboard;
            this.reachable = reachable;
            this.httpStatus = httpStatus;
            this.latencyMs = latencyMs;
            this.body = body;
            this.error = error;
        }
    }

    /**
     * Fetches snapshots from all peers in parallel. Blocks up to
     * {@code overallTimeoutMs} total.
     *
     * @param peers         list of peers to fetch from
     * @param networkKey    optional shared key (sent as X-Network-Key header); empty disables auth
     * @param overallTimeoutMs total wall-budget for all fetches
     * @return list of {@link PeerResponse} — exactly {@code peers.size()} entries;
     *         slow/dead peers show {@code reachable=false} with appropriate error
     */
    public static List<PeerResponse> fetchAllSnapshots(List<NetworkManager.Peer> peers,
            String networkKey, int overallTimeoutMs) {
        // An empty or null peer list yields an empty, mutable list and starts no work.
        List<PeerResponse> results = new ArrayList<>();
        if (peers == null || peers.isEmpty()) return results;

        List<CompletableFuture<PeerResponse>> futures = new ArrayList<>();
        for (NetworkManager.Peer p : peers) {
            // Each peer gets its own task. fetchSnapshot catches its own exceptions, so these
            // futures normally complete with a value rather than exceptionally.
            CompletableFuture<PeerResponse> f = CompletableFuture.supplyAsync(
                () -> fetchSnapshot(p, networkKey), EXECUTOR);
            futures.add(f);
        }

        // Wait for ALL — but each one already has its own connect/read timeouts, so worst case is bounded
        try {
            // A timeout here is not an error. Tasks still running keep going in the background and
            // their results are discarded.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .get(overallTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Some/all futures still running — collect what we have, treat unfinished as timeout
        }

        // Results are built by index from peers, so the output always has peers.size() entries, in
        // the same order as the input.
        for (int i = 0; i < peers.size(); i++) {
            NetworkManager.Peer p = peers.get(i);
            CompletableFuture<PeerResponse> f = futures.get(i);
            // If a task did not finish within the budget, it is reported as "timeout", with
            // latencyMs set to the overall budget rather than a measured time.
            if (f.isDone() && !f.isCompletedExceptionally()) {
                try { results.add(f.get()); }
                catch (Exception e) {
                    results.add(new PeerResponse(p.nodeId(), p.region(), p.dashboard(),
                        false, 0, overallTimeoutMs, null, "timeout"));
                }
            } else {
                results.add(new PeerResponse(p.nodeId(), p.region(), p.dashboard(),
                    false, 0, overallTimeoutMs, null, "timeout"));
            }
        }
        return results;
    }

    /**
     * Fetches a single peer's snapshot. Always returns (never null). Wraps all
     * failure modes into a {@link PeerResponse} with appropriate error message.
     */
    private static PeerResponse fetchSnapshot(NetworkManager.Peer peer, String networkKey) {
        // Latency is measured from the moment the task starts, not from when fetchAllSnapshots was
        // called. Queueing delay in the pool is not counted.
        long start = System.currentTimeMillis();
        String urlStr = buildSnapshotUrl(peer.dashboard());
        if (urlStr == null) {
            return new PeerResponse(peer.nodeId(), peer.region(), peer.dashboard(),
                false, 0, 0, null, "invalid dashboard URL");
        }

        HttpURLConnection conn = null;
        try {
            URL u = URI.create(urlStr).toURL();
            conn = (HttpURLConnection) u.openConnection();
            // Applied before any request settings, and before getResponseCode() opens the
            // connection.
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            if (networkKey != null && !networkKey.isEmpty()) {
                conn.setRequestProperty("X-Network-Key", networkKey);
            }
            // The path signed here must be taken from the same URL that is actually requested, or
            // the receiver's check would fail.
            signIfPossible(conn, "GET", urlToPath(u), null);

            // This call sends the request, and it throws on connect or read timeout. The catch
            // block turns that into an unreachable result.
            int code = conn.getResponseCode();
            // Latency is measured up to the status line only. Time spent reading the body is not
            // included.
            long latency = System.currentTimeMillis() - start;
            if (code == 200) {
                StringBuilder body = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) body.append(line);
                }
                return new PeerResponse(peer.nodeId(), peer.region(), peer.dashboard(),
                    true, 200, latency, body.toString(), null);
            }
            return new PeerResponse(peer.nodeId(), peer.region(), peer.dashboard(),
                false, code, latency, null, "HTTP " + code);
        } catch (Exception e) {
            long latency = System.currentTimeMillis() - start;
            return new PeerResponse(peer.nodeId(), peer.region(), peer.dashboard(),
                false, 0, latency, null, e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * GET {pathSuffix} from a single peer and return the response body as a
     * String (or null on any failure). Mirrors fetchSnapshot but for arbitrary
     * paths. This helper does not log itself.
     */
    public static String get(NetworkManager.Peer target, String networkKey, String pathSuffix) {
        // pathSuffix must not be null, because buildPeerUrl calls startsWith on it. Otherwise the
        // caller gets a NullPointerException and not null.
        String url = buildPeerUrl(target.dashboard(), pathSuffix);
        if (url == null) return null;
        HttpURLConnection conn = null;
        try {
            URL u = URI.create(url).toURL();
            conn = (HttpURLConnection) u.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            if (networkKey != null && !networkKey.isEmpty()) {
                conn.setRequestProperty("X-Network-Key", networkKey);
            }
            signIfPossible(conn, "GET", urlToPath(u), null);
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is treated as failure.
            if (code != 200) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) body.append(line);
            }
            return body.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Broadcasts a POST to all peers in parallel (fire-and-forget per peer).
     *
     * @param peers     target peers
     * @param networkKey optional auth
     * @param pathSuffix e.g. "/api/master-commands"
     * @param jsonBody  request body as JSON string
     */
    public static void broadcastPost(List<NetworkManager.Peer> peers, String networkKey,
                                     String pathSuffix, String jsonBody) {
        if (peers == null || peers.isEmpty()) return;
        for (NetworkManager.Peer p : peers) {
            // Each POST is its own task, and nothing waits on it, so the caller never learns of
            // failures.
            EXECUTOR.submit(() -> postToPeer(p, networkKey, pathSuffix, jsonBody));
        }
    }

    /**
     * Async POST to a single peer that invokes {@code callback} with the response body
     * (null unless the peer answered HTTP 200).
     */
    public static void claimAsync(NetworkManager.Peer target, String networkKey,
                                  String pathSuffix, String jsonBody,
                                  Consumer<String> callback) {
        // The callback runs on a pool thread, not on the caller's thread. Any exception it throws
        // is swallowed.
        EXECUTOR.submit(() -> {
            String response = null;
            String url = buildPeerUrl(target.dashboard(), pathSuffix);
            if (url != null) {
                HttpURLConnection conn = null;
                try {
                    URL u = URI.create(url).toURL();
                    conn = (HttpURLConnection) u.openConnection();
                    CertPinHelper.apply(conn);
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(READ_TIMEOUT_MS);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent", USER_AGENT);
                    if (networkKey != null && !networkKey.isEmpty()) {
                        conn.setRequestProperty("X-Network-Key", networkKey);
                    }
                    // Encode once, so the bytes that are signed are exactly the bytes that are
                    // sent.
                    byte[] bodyBytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                    // Headers must be set before getOutputStream(). After that call the request is
                    // committed and headers can no longer be changed.
                    signIfPossible(conn, "POST", urlToPath(u), bodyBytes);
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(bodyBytes);
                    }
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        StringBuilder sb = new StringBuilder();
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                                conn.getInputStream(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = br.readLine()) != null) sb.append(line);
                        }
                        response = sb.toString();
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
            // The callback is invoked on every path, with null on any failure, including an
            // unusable URL.
            try { callback.accept(response); } catch (Exception ignored) {}
        });
    }

    private static void postToPeer(NetworkManager.Peer target, String networkKey,
                                   String pathSuffix, String jsonBody) {
        String url = buildPeerUrl(target.dashboard(), pathSuffix);
        if (url == null) return;
        HttpURLConnection conn = null;
        try {
            URL u = URI.create(url).toURL();
            conn = (HttpURLConnection) u.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            if (networkKey != null && !networkKey.isEmpty()) {
                conn.setRequestProperty("X-Network-Key", networkKey);
            }
            byte[] bodyBytes = jsonBody.getBytes(StandardCharsets.UTF_8);
            signIfPossible(conn, "POST", urlToPath(u), bodyBytes);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bodyBytes);
            }
            // Without reading the status, the request may not be completed on the wire before
            // disconnect().
            conn.getResponseCode(); // force send; ignore body
        } catch (Exception ignored) {
            // Fire-and-forget
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Builds the full URL to a peer-API endpoint from an arbitrary peer dashboard string.
     *
     * Accepted shapes:
     *   - "http://host:8080/dashboard"
     *   - "http://host:8080/"
     *   - "http://host:8080"
     *   - "host:8080"                   (no scheme — "http://" is prepended)
     *   - ":8080"                       (port-only, no host — rejected)
     *
     * Without normalization a trailing slash would create "//api/...", so the
     * "/dashboard" path-segment (and everything after it) or, if absent, trailing
     * slashes are stripped before appending the endpoint suffix.
     */
    static String buildPeerUrl(String peerDashboard, String pathSuffix) {
        if (peerDashboard == null || peerDashboard.isEmpty()) return null;
        String base = peerDashboard;
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            if (base.startsWith(":")) return null;  // port-only string is unusable
            base = "http://" + base;
        }
        // Strip "/dashboard" if present, otherwise trailing slashes.
        int dashIdx = base.indexOf("/dashboard");
        if (dashIdx >= 0) {
            base = base.substring(0, dashIdx);
        } else {
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        }
        return base + (pathSuffix.startsWith("/") ? pathSuffix : "/" + pathSuffix);
    }

    /** URL of the peer's snapshot endpoint, or null if the dashboard string is unusable. */
    private static String buildSnapshotUrl(String peerDashboard) {
        return buildPeerUrl(peerDashboard, "/api/master-snapshot");
    }
}
