/*
 * Publishes this server to a remote directory hub over HTTP and keeps its listing current. When
 * link.share-enabled is true, startIfEnabled schedules a one-off registration that sends the full
 * listing, then starts a repeating heartbeat timer that sends live counts. While that timer
 * exists, player joins and quits trigger an extra, debounced heartbeat. Each request is a JSON
 * POST built by hand that carries the network.key credential in X-Nova-Auth, and the outcome is
 * stored in volatile status fields that the getters expose. The shutdown, unregisterAndStop and
 * restartIfEnabled paths cancel the pending and repeating tasks before they unregister or start
 * again.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Implements Listener so the join and quit handlers below can be registered with Bukkit's event
 * system.
 */
public class ServerLinkClient implements Listener {

    private final NovaSyncPlugin plugin;
    /**
     * Id of the repeating heartbeat task, or -1 when none exists; scheduleInstantHeartbeat reads
     * it to decide whether sharing is live.
     */
    private int heartbeatTaskId = -1;
    /** -1 means no delayed registration task is pending. */
    private volatile int registerTaskId = -1;

    /**
     * Time of the last debounced heartbeat run, compared against DEBOUNCE_MS so a burst of joins
     * and quits is thinned to about one heartbeat per two seconds.
     */
    private volatile long lastInstantHeartbeatMs = 0;
    private static final long DEBOUNCE_MS = 2000;

    /**
     * Status of the latest register or heartbeat attempt, written from async tasks and read by the
     * getters; a code of 0 means the request threw before any status arrived.
     */
    private volatile long lastHeartbeatMs = 0;
    private volatile boolean lastHeartbeatOk = false;
    private volatile String lastHeartbeatError = null;
    private volatile int lastHeartbeatCode = 0;
    /**
     * Node id last used for registration; shutdown unregisters only when it is set, and
     * doUnregister clears it.
     */
    private volatile String activeNodeId = null;

    public ServerLinkClient(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Scheduler delays are in ticks of nominally 1/20 s, so registration runs about 5 s after this
     * call, and the heartbeat timer runs every 6000 ticks (about 5 min), first firing 5 min after
     * registration. The timer is created only after registration has been attempted, whether or
     * not that attempt succeeded.
     */
    public void startIfEnabled() {
        if (!plugin.getConfig().getBoolean("link.share-enabled", false)) {
            plugin.getLogger().info("[NovaLink] Server sharing disabled (link.share-enabled=false). Enable via dashboard NovaLink tab to list in the directory.");
            return;
        }
        registerTaskId = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // Cleared first so a later cancelPendingRegister does not try to cancel a task that is
            // already running.
            registerTaskId = -1;
            doRegister();
            heartbeatTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                this::doHeartbeat, 6000L, 6000L).getTaskId(); // every 5 minutes
        }, 100L).getTaskId();
    }

    /**
     * Cancels the delayed registration if it has not started yet; the catch keeps a scheduler
     * error from halting the rest of a shutdown or restart.
     */
    private void cancelPendingRegister() {
        if (registerTaskId != -1) {
            try { Bukkit.getScheduler().cancelTask(registerTaskId); } catch (Throwable t) { /* skip */ }
            registerTaskId = -1;
        }
    }

    /**
     * Unlike unregisterAndStop, this sends the unregister request on the calling thread, bounded
     * by its 2 s timeouts. It does so only when a node id was registered and sharing is still
     * enabled.
     */
    public void shutdown() {
        cancelPendingRegister();
        if (heartbeatTaskId != -1) {
            try { Bukkit.getScheduler().cancelTask(heartbeatTaskId); } catch (Throwable t) { /* skip */ }
            heartbeatTaskId = -1;
        }
        if (activeNodeId != null && plugin.getConfig().getBoolean("link.share-enabled", false)) {
            doUnregister();
        }
    }

    public void forceRegister() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::doRegister);
    }

    /**
     * Stops both tasks and sends the unregister asynchronously, without checking the share flag or
     * whether a node was ever registered.
     */
    public void unregisterAndStop() {
        cancelPendingRegister();
        if (heartbeatTaskId != -1) {
            try { Bukkit.getScheduler().cancelTask(heartbeatTaskId); } catch (Throwable t) { /* skip */ }
            heartbeatTaskId = -1;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::doUnregister);
    }

    /**
     * Clears any pending or running task before calling startIfEnabled, so repeated calls do not
     * stack timers; if sharing is now disabled, nothing restarts.
     */
    public void restartIfEnabled() {
        cancelPendingRegister();
        if (heartbeatTaskId != -1) {
            try { Bukkit.getScheduler().cancelTask(heartbeatTaskId); } catch (Throwable t) { /* skip */ }
            heartbeatTaskId = -1;
        }
        startIfEnabled();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        scheduleInstantHeartbeat();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        scheduleInstantHeartbeat();
    }

    /**
     * Does nothing until the heartbeat timer exists. Example: joins at t=0 and t=0.5 s queue runs
     * near t=1.0 and t=1.5 s; the first run sets the stamp to 1.0 s, and the second sees 0.5 s < 2
     * s and returns.
     */
    private void scheduleInstantHeartbeat() {
        if (!plugin.getConfig().getBoolean("link.share-enabled", false)) return;
        if (heartbeatTaskId == -1) return;
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            long now = System.currentTimeMillis();
            if (now - lastInstantHeartbeatMs < DEBOUNCE_MS) return;
            lastInstantHeartbeatMs = now;
            doHeartbeat();
        }, 20L); // 1 second after event
    }

    // ── HTTP calls ──

    private void doRegister() {
        // Sends the full listing built by buildRegisterPayload. activeNodeId is set before the
        // request, so it is non-null even when registration fails. Success and failure are
        // recorded in the same status fields the heartbeat uses.
        try {
            String hubUrl = plugin.getConfig().getString("link.hub-url", "https://hub.directory.example");
            String nodeId = resolveNodeId();
            activeNodeId = nodeId;

            String json = buildRegisterPayload(nodeId);
            String authKey = plugin.getCredential("network.key", "");

            HttpURLConnection conn = (HttpURLConnection) URI.create(hubUrl + "/api/link/register").toURL().openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin/" + plugin.getDescription().getVersion());
            conn.setRequestProperty("X-Nova-Auth", authKey);
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            // getResponseCode sends the request and waits for the reply. For non-2xx codes the
            // error stream is read so extractJsonError can pull out a message, and read failures
            // are ignored so the status code is still recorded.
            int code = conn.getResponseCode();
            lastHeartbeatCode = code;
            String body = null;
            if (code < 200 || code >= 300) {
                try (InputStream es = conn.getErrorStream()) {
                    if (es != null) body = new String(es.readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception ignored) {}
            }
            conn.disconnect();

            lastHeartbeatMs = System.currentTimeMillis();
            if (code >= 200 && code < 300) {
                lastHeartbeatOk = true;
                lastHeartbeatError = null;
                plugin.getLogger().info("[NovaLink] Registered with directory — nodeId=" + nodeId);
            } else {
                lastHeartbeatOk = false;
                String detail = extractJsonError(body);
                // Example: a 403 whose body is {"error":"bad key"} gives the text HTTP 403 — bad
                // key; a body without that field gives just HTTP 403.
                lastHeartbeatError = "HTTP " + code + (detail != null ? " — " + detail : "");
                plugin.getLogger().warning("[NovaLink] Register failed: " + lastHeartbeatError);
            }

        } catch (Exception e) {
            // Any exception, such as a malformed hub URL or a timeout, stores code 0 and the
            // exception message, which may itself be null.
            lastHeartbeatMs = System.currentTimeMillis();
            lastHeartbeatOk = false;
            lastHeartbeatCode = 0;
            lastHeartbeatError = e.getMessage();
            plugin.getLogger().warning("[NovaLink] Register failed: " + e.getMessage());
        }
    }

    /**
     * Lighter than registration: it sends only the id, online flag, player count, server version,
     * name, MOTD and whitelist flag. Description, tags, icon, addresses and owner details are sent
     * only by doRegister.
     */
    private void doHeartbeat() {
        try {
            String hubUrl = plugin.getConfig().getString("link.hub-url", "https://hub.directory.example");
            String nodeId = resolveNodeId();
            String authKey = plugin.getCredential("network.key", "");

            int playerCount = Bukkit.getOnlinePlayers().size();
            String version = Bukkit.getBukkitVersion();

            boolean whitelist = Bukkit.getServer().hasWhitelist();
            String name = resolveDisplayName();
            String motd = resolveMotd();

            String body = "{\"nodeId\":\"" + StringEscape.json(nodeId) + "\""
                + ",\"online\":true"
                + ",\"playerCount\":" + playerCount
                + ",\"version\":\"" + StringEscape.json(version) + "\""
                + ",\"name\":\"" + StringEscape.json(name) + "\""
                + ",\"motd\":\"" + StringEscape.json(motd) + "\""
                + ",\"whitelist\":" + whitelist
                + "}";

            HttpURLConnection conn = (HttpURLConnection) URI.create(hubUrl + "/api/link/heartbeat").toURL().openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin/" + plugin.getDescription().getVersion());
            conn.setRequestProperty("X-Nova-Auth", authKey);
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            lastHeartbeatCode = code;
            String respBody = null;
            if (code < 200 || code >= 300) {
                try (InputStream es = conn.getErrorStream()) {
                    if (es != null) respBody = new String(es.readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception ignored) {}
            }
            conn.disconnect();

            lastHeartbeatMs = System.currentTimeMillis();
            if (code >= 200 && code < 300) {
                lastHeartbeatOk = true;
                lastHeartbeatError = null;
                plugin.getLogger().fine("[NovaLink] Heartbeat ok — " + playerCount + " players online");
            } else {
                lastHeartbeatOk = false;
                String detail = extractJsonError(respBody);
                lastHeartbeatError = "HTTP " + code + (detail != null ? " — " + detail : "");
                // Failures are only logged and recorded; the next timer run, five minutes later,
                // serves as the retry.
                plugin.getLogger().warning("[NovaLink] Heartbeat failed: " + lastHeartbeatError + " (will retry in 5min)");
            }

        } catch (Exception e) {
            lastHeartbeatMs = System.currentTimeMillis();
            lastHeartbeatOk = false;
            lastHeartbeatCode = 0;
            lastHeartbeatError = e.getMessage();
            plugin.getLogger().warning("[NovaLink] Heartbeat failed: " + e.getMessage() + " (will retry in 5min)");
        }
    }

    /**
     * Afterwards it clears activeNodeId and the OK flag whether the request succeeded, failed or
     * threw, but leaves the last code, time and error as they were.
     */
    private void doUnregister() {
        try {
            String hubUrl = plugin.getConfig().getString("link.hub-url", "https://hub.directory.example");
            String nodeId = resolveNodeId();
            String authKey = plugin.getCredential("network.key", "");
            String body = "{\"nodeId\":\"" + StringEscape.json(nodeId) + "\"}";
            HttpURLConnection conn = (HttpURLConnection) URI.create(hubUrl + "/api/link/unregister").toURL().openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin/" + plugin.getDescription().getVersion());
            conn.setRequestProperty("X-Nova-Auth", authKey);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code >= 200 && code < 300) {
                plugin.getLogger().info("[NovaLink] Unregistered from directory — nodeId=" + nodeId);
            } else {
                plugin.getLogger().warning("[NovaLink] Unregister returned HTTP " + code + " (hub will drop stale entry after 10min)");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[NovaLink] Unregister failed: " + e.getMessage() + " (hub will drop stale entry after 10min)");
        }
        activeNodeId = null;
        lastHeartbeatOk = false;
    }

    // ── Helpers ──

    private String resolveNodeId() {
        // A non-empty link.node-id wins. Otherwise the id comes from network.region, lowercased,
        // with every character outside a-z, 0-9, underscore and hyphen turned into a hyphen; for
        // example, EU West#1 becomes eu-west-1. With no region, the port and nanoTime are
        // concatenated, hashed, masked to a non-negative int and printed as 8 hex digits after
        // nova-.
        String nodeId = plugin.getConfig().getString("link.node-id", "");
        if (nodeId != null && !nodeId.isEmpty()) return nodeId;

        String region = plugin.getConfig().getString("network.region", "");
        if (region != null && !region.isEmpty()) {
            nodeId = region.toLowerCase().replaceAll("[^a-z0-9_-]", "-");
        } else {
            nodeId = "nova-" + String.format("%08x", ("" + Bukkit.getPort() + System.nanoTime()).hashCode() & 0x7FFFFFFF);
        }
        String id = nodeId;
        // The derived id is written back to config through a main-thread task, because this method
        // runs from async tasks; once that save runs, later calls return the stored id.
        Bukkit.getScheduler().runTask(plugin, () -> {
            plugin.getConfig().set("link.node-id", id);
            plugin.saveConfig();
        });
        return nodeId;
    }

    /**
     * Builds the registration JSON by string concatenation. Every string value passes through
     * StringEscape.json, while numbers and booleans are inserted as they are.
     */
    private String buildRegisterPayload(String nodeId) {
        FileConfiguration cfg = plugin.getConfig();
        String name = resolveDisplayName();

        String category = cfg.getString("link.category", "survival");
        // Treat the description as multi-line. Accept real newlines plus the
        // literal "\n" / "\r" escape strings.
        String description = cfg.getString("link.description", "");
        if (description.contains("\\n")) description = description.replace("\\n", "\n");
        if (description.contains("\\r")) description = description.replace("\\r", "\r");
        String address = cfg.getString("link.address", "");
        String bedrockAddress = cfg.getString("link.bedrock-address", "");
        String edition = cfg.getString("link.edition", "both");
        String version = Bukkit.getBukkitVersion();
        int playerCount = Bukkit.getOnlinePlayers().size();
        String motd = resolveMotd();

        // A zero or negative configured limit falls back to the server's own maximum player count.
        int maxPlayers = cfg.getInt("link.max-players", 0);
        if (maxPlayers <= 0) maxPlayers = Bukkit.getMaxPlayers();

        String discord = cfg.getString("link.discord-invite", "");
        String owner = cfg.getString("link.owner-name", "");
        String iconUrl = resolveIconUrl();
        String visibility = cfg.getString("link.visibility", "public");

        List<String> tagList = cfg.getStringList("link.tags");
        StringBuilder tagsJson = new StringBuilder("[");
        // Keeps at most the first 8 tags and cuts each to 32 characters; for example, ten tags
        // yield an array of eight, and a 40-character tag keeps its first 32.
        for (int i = 0; i < tagList.size() && i < 8; i++) {
            if (i > 0) tagsJson.append(",");
            String tag = tagList.get(i);
            if (tag.length() > 32) tag = tag.substring(0, 32);
            tagsJson.append("\"").append(StringEscape.json(tag)).append("\"");
        }
        tagsJson.append("]");

        // bedrockAddress is the only optional key and is added only when non-empty; every other
        // key is always present, even as an empty string.
        return "{\"nodeId\":\"" + StringEscape.json(nodeId) + "\""
            + ",\"name\":\"" + StringEscape.json(name) + "\""
            + ",\"category\":\"" + StringEscape.json(category) + "\""
            + ",\"description\":\"" + StringEscape.json(description) + "\""
            + ",\"address\":\"" + StringEscape.json(address) + "\""
            + ",\"edition\":\"" + StringEscape.json(edition) + "\""
            + ",\"version\":\"" + StringEscape.json(version) + "\""
            + ",\"online\":true"
            + ",\"playerCount\":" + playerCount
            + ",\"maxPlayers\":" + maxPlayers
            + ",\"whitelist\":" + Bukkit.getServer().hasWhitelist()
            + ",\"motd\":\"" + StringEscape.json(motd) + "\""
            + ",\"discordInvite\":\"" + StringEscape.json(discord) + "\""
            + ",\"ownerName\":\"" + StringEscape.json(owner) + "\""
            + ",\"tags\":" + tagsJson.toString()
            + ",\"iconUrl\":\"" + StringEscape.json(iconUrl) + "\""
            + ",\"visibility\":\"" + StringEscape.json(visibility) + "\""
            + (bedrockAddress != null && !bedrockAddress.isEmpty()
                ? ",\"bedrockAddress\":\"" + StringEscape.json(bedrockAddress) + "\""
                : "")
            + "}";
    }

    /**
     * link.name wins unless it is blank or only whitespace. Otherwise identity.display-name is
     * used, and an empty string if that is null.
     */
    private String resolveDisplayName() {
        FileConfiguration cfg = plugin.getConfig();
        String linkName = cfg.getString("link.name", "");
        if (linkName != null && !linkName.trim().isEmpty()) return linkName;
        String identityName = cfg.getString("identity.display-name", "");
        return identityName != null ? identityName : "";
    }

    /**
     * Same precedence as the display name: a non-blank link.motd, else the server's MOTD, else an
     * empty string.
     */
    private String resolveMotd() {
        FileConfiguration cfg = plugin.getConfig();
        String linkMotd = cfg.getString("link.motd", "");
        if (linkMotd != null && !linkMotd.trim().isEmpty()) return linkMotd;
        String motd = Bukkit.getMotd();
        return motd != null ? motd : "";
    }

    /**
     * A non-blank link.icon-url is returned unchanged. Otherwise server-icon.png in the working
     * directory is inlined as a base64 PNG data URI when it is non-empty and under 256 KiB (262144
     * bytes). A missing, empty, oversized or unreadable icon gives an empty string, and read
     * errors are logged only at fine level.
     */
    private String resolveIconUrl() {
        FileConfiguration cfg = plugin.getConfig();
        String linkIcon = cfg.getString("link.icon-url", "");
        if (linkIcon != null && !linkIcon.trim().isEmpty()) return linkIcon;
        try {
            File iconFile = new File("server-icon.png");
            // Skip zero-byte / oversized icons before reading.
            if (!iconFile.exists() || iconFile.length() <= 0 || iconFile.length() >= 256 * 1024) return "";
            byte[] bytes = Files.readAllBytes(iconFile.toPath());
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            plugin.getLogger().fine("[NovaLink] icon read failed: " + e.getMessage());
        }
        return "";
    }

    /**
     * Pulls the first "error" string field out of a response body with a regex rather than a JSON
     * parser. Example: {"ok":false,"error":"bad key"} yields bad key. A body without a non-empty
     * error value yields null, and an escaped quote inside the value ends the capture early.
     */
    private static String extractJsonError(String body) {
        if (body == null || body.isEmpty()) return null;
        Matcher m = Pattern.compile
            ("\"error\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Report the latest register or heartbeat attempt for display. Each value is read on its own,
     * so a caller may see fields from two different attempts.
     */
    public long getLastHeartbeatMs() { return lastHeartbeatMs; }
    public boolean isLastHeartbeatOk() { return lastHeartbeatOk; }
    public String getLastHeartbeatError() { return lastHeartbeatError; }
    public int getLastHeartbeatCode() { return lastHeartbeatCode; }
    public String getActiveNodeId() { return activeNodeId; }
}
