package com.cyririo.sync.http;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What the HTTP handlers of one server share: the documented route table and the rate limits. */
public final class HttpSharedState {

    /** Static CSRF guard every state-changing dashboard request sends as X-Dashboard-Token. */
    public static final String CSRF_TOKEN = "nova-dashboard";
    /** Permission key recorded for routes registered without a finer one. */
    public static final String DEFAULT_PERMISSION = "dashboard.access";

    /** Route path → required permission key, read by OpenApiGenerator.getSpec. */
    private final Map<String, String> routePermissions = new ConcurrentHashMap<>();
    /** "namespace|key" → times of the hits still inside their window. */
    private final Map<String, Deque<Long>> hits = new ConcurrentHashMap<>();
    /** "namespace|key" → the window that bucket was last checked against. */
    private final Map<String, Long> windows = new ConcurrentHashMap<>();
    /**
     * Volatile because it is set on the thread running start and read from HTTP worker threads.
     */
    private volatile AuthApiHandler auth;

    public Map<String, String> getRoutePermissions() { return routePermissions; }

    /** The login handler, whose per-(ip, user) and per-(ip, namespace) throttles other routes reuse. */
    public AuthApiHandler getAuth() { return auth; }
    void setAuth(AuthApiHandler auth) { this.auth = auth; }

    /**
     * Sliding-window limit: records a hit and returns 0 while at most {@code max} hits fall in the
     * last {@code windowMs}; otherwise records nothing and returns the seconds until a slot frees
     * (for a 429 with Retry-After).
     */
    public long rateLimit(String namespace, String key, int max, long windowMs) {
        long now = System.currentTimeMillis();
        // Drop idle buckets now and then so one-off callers don't accumulate.
        if (hits.size() > 4096) hits.forEach((k, d) -> { synchronized (d) {
            // A bucket is idle once it is empty or its newest hit is a full window old. Without a
            // recorded window it is dropped only when empty; remove(k, d) spares a bucket replaced
            // meanwhile.
            if (d.isEmpty() || now - d.peekLast() >= windows.getOrDefault(k, Long.MAX_VALUE)) { hits.remove(k, d); windows.remove(k); }
        } });
        String bucket = namespace + "|" + key;
        for (;;) {
            Deque<Long> q = hits.computeIfAbsent(bucket, k -> new ArrayDeque<>());
            synchronized (q) {
                // The cleanup above may have removed this deque before the lock was taken; retry
                // with the mapped one so the hit is not recorded in a detached bucket.
                if (hits.get(bucket) != q) continue;
                // The window is stored on every call for the cleanup, so the last caller's window
                // is the one kept.
                windows.put(bucket, windowMs);
                while (!q.isEmpty() && now - q.peekFirst() >= windowMs) q.pollFirst();
                // Seconds until the oldest hit leaves the window, rounded up and at least 1: with
                // windowMs 60000 and the oldest hit 10000 ms ago, (50000 + 999) / 1000 = 50.
                if (q.size() >= max) return Math.max(1, (q.peekFirst() + windowMs - now + 999) / 1000);
                q.addLast(now);
                return 0;
            }
        }
    }
}
