/*
 * Builds a ban-report JSON object for one player and posts it to the URL in logging.railway-url. A
 * per-name timestamp map drops repeat reports within 30 seconds. Identity data is then gathered on
 * the calling thread from the online player, database queries and the network node id, each lookup
 * falling back to an empty string or "[]" on failure. Only the HTTP POST runs asynchronously, and
 * its outcome is logged when debug is on or the status is 400 or higher.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sends full ban details (identity, recent alerts, name history, session stats)
 * as JSON to the configured analytics endpoint.
 */
public final class BanReporter {

    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private BanReporter() {}

    // Debounce: prevent double-reporting the same player
    private static final Map<String, Long> LAST_REPORT = new ConcurrentHashMap<>();
    /**
     * Two reports for the same name are duplicates when their times differ by strictly less than
     * this.
     */
    private static final long DEDUPE_WINDOW_MS = 30_000; // 30 seconds

    public static void reportBan(NovaSyncPlugin plugin, String target, String reason, String source, String expires) {
        if (plugin == null || target == null || target.isEmpty()) return;

        // Deduplicate — skip if already reported in the last 30 seconds
        String dedupKey = target.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Long last = LAST_REPORT.get(dedupKey);
        // Example: a report for Steve at t=0 followed by one for steve at t=20000 is skipped
        // (20000 < 30000), while one at t=30000 is sent; names differing only in case share a key
        // because of the lowercasing.
        if (last != null && (now - last) < DEDUPE_WINDOW_MS) {
            if (plugin.isDebug()) plugin.getLogger().info("[BanReport] Skipped duplicate ban report for " + target + " (within " + DEDUPE_WINDOW_MS + "ms)");
            return;
        }
        // The time is stored before the URL check, so a call skipped for missing config still
        // opens a 30-second window for that name.
        LAST_REPORT.put(dedupKey, now);

        String analyticsUrl = plugin.getConfig().getString("logging.railway-url", "");
        if (analyticsUrl == null || analyticsUrl.isEmpty()) {
            if (plugin.isDebug()) plugin.getLogger().info("[BanReport] Skipped — logging.railway-url not configured");
            return;
        }

        // The IP is filled in only when a player with exactly this name is online and has a
        // resolved address; otherwise it stays empty.
        Player onlinePlayer = Bukkit.getPlayerExact(target);
        String ip = "";
        if (onlinePlayer != null && onlinePlayer.getAddress() != null && onlinePlayer.getAddress().getAddress() != null) {
            ip = onlinePlayer.getAddress().getAddress().getHostAddress();
        }

        // ── 1. Gather player identity data ──
        DatabaseManager db = plugin.getDatabaseManager();
        String uuid = "";
        String alertsJson = "[]";
        String nameHistoryJson = "[]";
        String statsJson = "[]";

        // Each query has its own catch, so one failing lookup leaves only its field at the default
        // while the others still run; these database calls run on the caller's thread.
        if (db != null) {
            try { String u = db.getPlayerUuidByName(target); if (u != null) uuid = u; } catch (Throwable ignored) {}
            // Recent anticheat alerts (last 20)
            try { alertsJson = db.queryJson("SELECT detection_type, evidence, severity, action_taken, timestamp FROM anticheat_alerts WHERE player = ? ORDER BY id DESC LIMIT 20", target); } catch (Throwable ignored) {}

            // Name history and session stats are keyed by UUID, so without a UUID match they stay
            // as empty arrays.
            if (!uuid.isEmpty()) {
                // Name history
                try { nameHistoryJson = db.queryJson("SELECT name, first_seen, last_seen FROM player_name_history WHERE uuid = ? ORDER BY last_seen DESC", uuid); } catch (Throwable ignored) {}
                // Stats summary
                try { statsJson = db.queryJson("SELECT COUNT(*) AS sessions, SUM(duration_seconds) AS totalPlaytime, MIN(join_time) AS firstSeen, MAX(join_time) AS lastSeen FROM player_sessions WHERE uuid = ?", uuid); } catch (Throwable ignored) {}
            }
        }

        String node = "";
        try {
            if (plugin.getNetworkManager() != null) node = plugin.getNetworkManager().getNodeId();
        } catch (Throwable ignored) {}

        // ── 2. Build full payload JSON ──
        StringBuilder json = new StringBuilder(1024);
        json.append("{");
        json.append("\"type\":\"ban_report\"");
        json.append(",\"player\":\"").append(StringEscape.json(target)).append("\"");
        json.append(",\"uuid\":\"").append(StringEscape.json(uuid)).append("\"");
        // A null reason or source becomes an empty string, and a null expires becomes "Permanent".
        json.append(",\"reason\":\"").append(StringEscape.json(reason != null ? reason : "")).append("\"");
        json.append(",\"source\":\"").append(StringEscape.json(source != null ? source : "")).append("\"");
        json.append(",\"expires\":\"").append(StringEscape.json(expires != null ? expires : "Permanent")).append("\"");
        json.append(",\"ip\":\"").append(StringEscape.json(ip)).append("\"");
        json.append(",\"node\":\"").append(StringEscape.json(node)).append("\"");
        json.append(",\"server\":\"nova-official\"");
        // Instant.toString yields ISO-8601 text in UTC.
        json.append(",\"timestamp\":\"").append(Instant.now().toString()).append("\"");
        // Query results are inserted unquoted and unescaped, as ready-made JSON values, unlike the
        // escaped strings above.
        json.append(",\"recentAlerts\":").append(alertsJson);
        json.append(",\"nameHistory\":").append(nameHistoryJson);
        json.append(",\"stats\":").append(statsJson);
        json.append("}");

        String body = json.toString();
        String urlStr = analyticsUrl;

        // Only the network call leaves the caller's thread; the task captures the finished body
        // and URL strings.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) URI.create(urlStr).toURL().openConnection();
                // CertPinHelper.apply runs on the fresh connection before any request setting or
                // I/O.
                CertPinHelper.apply(conn);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Connect and read each time out after 3 seconds, bounding how long one report
                // holds an async worker per phase.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status code completes the request; the response body is never read.
                int code = conn.getResponseCode();
                conn.disconnect();
                // Error statuses (400 and above) are logged even without debug, while thrown
                // exceptions below are logged only in debug.
                if (plugin.isDebug() || code >= 400) {
                    plugin.getLogger().info("[BanReport] Sent ban for " + target + " → HTTP " + code);
                }
            } catch (Exception e) {
                if (plugin.isDebug()) plugin.getLogger().warning("[BanReport] Failed for " + target + ": " + e.getMessage());
            }
        });
    }
}
