package com.cyririo.sync;

import java.net.HttpURLConnection;
import java.net.URI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sends telemetry heartbeats to the configured API URL.
 * Runs every 30 minutes and reports basic server info.
 *
 * What is collected: MC version, plugin version, player counts,
 * TPS, uptime, role count, license tier, plugin names, OS,
 * Java version, hardware specs.
 *
 * What is NOT collected: player names, UUIDs, IP addresses,
 * world names.
 *
 * Disable by setting telemetry.enabled: false in config.yml
 */
public class TelemetryManager {

    /**
     * Held for the server's lifetime; every heartbeat reads its config, credentials, role manager
     * and debug flag.
     */
    private final NovaSyncPlugin plugin;
    private final String apiUrl;
    private String serverId;
    private int taskId = -1;
    private long startTime;

    public TelemetryManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        // Uptime is counted from when this manager is built, not from JVM start, so a reload
        // restarts it at zero.
        this.startTime = System.currentTimeMillis();
        this.apiUrl = plugin.getConfig().getString("telemetry.api-url", "");
        this.serverId = plugin.getConfig().getString("telemetry.server-id", "");
        // An empty or absent id gets a random UUID that is saved to config.yml, so later starts
        // report the same id.
        if (serverId.isEmpty()) {
            serverId = java.util.UUID.randomUUID().toString();
            plugin.getConfig().set("telemetry.server-id", serverId);
            plugin.saveConfig();
        }

        // Telemetry is off unless enabled explicitly, and a blank API URL also keeps it off.
        boolean enabled = plugin.getConfig().getBoolean("telemetry.enabled", false);
        if (enabled && !apiUrl.isEmpty()) {
            // Every 30 minutes (36000 ticks), first one after a minute. POST only; no polling.
            taskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::sendHeartbeat, 1200L, 36000L).getTaskId();
            // The task id is only set when the timer is scheduled, so -1 means no heartbeat is
            // running.
            plugin.getLogger().info("[Telemetry] Active — heartbeat every 30m (disable: telemetry.enabled: false)");
        } else {
            plugin.getLogger().info("[Telemetry] Disabled (telemetry.enabled=" + enabled + ", api-url=" + (apiUrl.isEmpty() ? "unset" : "set") + ")");
        }
    }

    /**
     * This runs off the main thread, both from the timer and from sendNow.
     */
    private void sendHeartbeat() {
        try {
            // Server info (no player names, UUIDs, IPs, or world names)
            int playerCount = Bukkit.getOnlinePlayers().size();
            int maxPlayers = Bukkit.getMaxPlayers();
            // Index 0 is the shortest TPS average the server reports.
            double tps = Bukkit.getTPS()[0];
            int novaCount = 0;
            String mcVersion = Bukkit.getVersion();
            String pluginVersion = plugin.getDescription().getVersion();
            long uptimeMs = System.currentTimeMillis() - startTime;

            // Player platform breakdown: how many are on Java vs Bedrock
            // (anonymous counts, no names).
            int javaPlayers = 0, bedrockPlayers = 0;
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (com.cyririo.sync.PlatformDetect.isBedrock(p)) bedrockPlayers++;
                else javaPlayers++;
            }

            // Plugin list — names only, no versions.
            StringBuilder plugins = new StringBuilder();
            // Names are joined with commas into one string, so a name that itself contains a comma
            // can't be told apart.
            for (org.bukkit.plugin.Plugin p : Bukkit.getPluginManager().getPlugins()) {
                if (plugins.length() > 0) plugins.append(",");
                plugins.append(p.getName());
            }

            // Role count only — no role names.
            int roleCount = 0;
            RoleManager rm = plugin.getRoleManager();
            // A missing role manager reports zero roles instead of failing the heartbeat.
            if (rm != null) roleCount = rm.getAllRoles().size();

            // License state — tier name and whether a key is set; the key
            // itself is never sent.
            String licenseKey = plugin.getCredential("license.key", "");
            String licenseTier = plugin.getConfig().getString("license.tier", "");
            // Only the presence of a key is reported: any non-empty value counts as licensed.
            boolean licensed = !licenseKey.isEmpty();

            // Every string field goes through the JSON escaper so quotes or backslashes in
            // versions or names can't break the document.
            String json = "{"
                + "\"serverId\":\"" + com.cyririo.sync.util.StringEscape.json(serverId) + "\","
                + "\"pluginVersion\":\"" + com.cyririo.sync.util.StringEscape.json(pluginVersion) + "\","
                + "\"mcVersion\":\"" + com.cyririo.sync.util.StringEscape.json(mcVersion) + "\","
                + "\"playerCount\":" + playerCount + ","
                + "\"maxPlayers\":" + maxPlayers + ","
                + "\"javaPlayers\":" + javaPlayers + ","
                + "\"bedrockPlayers\":" + bedrockPlayers + ","
                + "\"tps\":" + String.format(java.util.Locale.ROOT, "%.1f", tps) + ","
                + "\"novaCount\":" + novaCount + ","
                + "\"uptimeMs\":" + uptimeMs + ","
                + "\"roleCount\":" + roleCount + ","
                + "\"licensed\":" + licensed + ","
                + "\"licenseTier\":\"" + com.cyririo.sync.util.StringEscape.json(licenseTier) + "\","
                + "\"plugins\":\"" + com.cyririo.sync.util.StringEscape.json(plugins.toString()) + "\","
                + "\"os\":\"" + com.cyririo.sync.util.StringEscape.json(System.getProperty("os.name", "unknown")) + "\","
                + "\"javaVersion\":\"" + com.cyririo.sync.util.StringEscape.json(System.getProperty("java.version", "unknown")) + "\","
                + "\"cores\":" + Runtime.getRuntime().availableProcessors() + ","
                + "\"memoryMaxMb\":" + (Runtime.getRuntime().maxMemory() / 1024 / 1024)
            + "}";

            // Guards the sendNow path, which is scheduled even when no timer was started.
            if (apiUrl == null || apiUrl.isEmpty()) return;
            HttpURLConnection conn = (HttpURLConnection) URI.create(apiUrl).toURL().openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // Both timeouts are 5000 ms, so a dead endpoint holds the async worker for about 10 s
            // at most.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }

            if (plugin.isDebug()) {
                // Reading the response code makes the request actually complete before the
                // connection is dropped.
                int code = conn.getResponseCode();
                conn.disconnect();
                plugin.getLogger().info("[Telemetry] Heartbeat sent (HTTP " + code + ")");
            } else {
                // The code is read and thrown away, so the POST still completes when debug is off.
                conn.getResponseCode();
                conn.disconnect();
            }
        } catch (Exception e) {
            // Silent fail unless debug is on
            if (plugin.isDebug()) {
                // Any error, including a malformed URL, is swallowed so telemetry can never
                // disrupt the server.
                plugin.getLogger().warning("[Telemetry] Failed: " + e.getMessage());
            }
        }
    }

    /** Send a single report immediately. */
    public void sendNow() {
        // Runs one heartbeat on an async thread whether or not the periodic timer is active.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::sendHeartbeat);
    }

    public String getServerId() { return serverId; }
}
