/*
 * Collects Bukkit player and server events into three stores: a bounded in-memory console buffer,
 * the plugin's database, and optional HTTP endpoints set in the plugin config. Each event handler
 * reduces its event to a type, a player name and a detail string and hands them to sendEvent.
 * sendEvent always appends a console line and, only when logging is enabled, schedules an
 * asynchronous database write and queues JSON posts on one background thread. A separate bounded
 * list records players refused by the whitelist so callers can read and clear it.
 * setDatabaseManager may be called after construction, and database writes are skipped until it
 * is.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Logs server events to the database + console buffer + optional external endpoints.
 * Analytics and Discord logging are optional.
 */
public class ServerLogger implements Listener {

    private final NovaSyncPlugin plugin;
    /**
     * One worker thread runs every outbound POST in submission order, so slow endpoints never
     * block the server thread, and analytics and webhook posts queue behind each other.
     */
    private final ExecutorService httpExecutor = Executors.newSingleThreadExecutor();
    private DatabaseManager db;
    private String analyticsUrl;
    private String discordWebhookUrl;
    private boolean enabled;
    /**
     * Volatile because the join and quit handlers write it on the server thread while sendEvent
     * may read it from the asynchronous chat thread.
     */
    private volatile int playerCount = 0;

    /** Set the database manager */
    public void setDatabaseManager(DatabaseManager db) { this.db = db; }

    /** In-memory ring buffer for server console logs (last N lines) */
    private final Deque<String> consoleLogs = new ConcurrentLinkedDeque<>();
    /**
     * Upper bound enforced by addConsoleLine: adding the 201st line evicts the oldest one, so at
     * most 200 lines are held.
     */
    private static final int MAX_CONSOLE_LINES = 200;

    /** Pending whitelist players (rejected at login \u2014 need admin approval) */
    public record PendingPlayer(String name, String ip, long timestamp, UUID uuid) {}
    /**
     * The newest rejection sits at the head, and the tail is trimmed once more than MAX_PENDING
     * entries exist.
     */
    private final Deque<PendingPlayer> pendingWhitelist = new ConcurrentLinkedDeque<>();
    private static final int MAX_PENDING = 50;

    /**
     * Returns a snapshot copy, so callers can iterate or keep it while logins keep changing the
     * live deque.
     */
    public List<PendingPlayer> getPendingWhitelist() {
        return new ArrayList<>(pendingWhitelist);
    }

    /**
     * Matches case-insensitively, the same rule onPlayerLogin uses to replace duplicates, so
     * "Steve" also removes "steve".
     */
    public void removePending(String name) {
        pendingWhitelist.removeIf(p -> p.name().equalsIgnoreCase(name));
    }

    public void addConsoleLine(String line) {
        // Normalise timestamp here so every console line has a consistent format.
        // Lines that already start with [HH:MM:SS] pass through unchanged. Lines
        // without one get the current local time prepended.
        //
        // Fast path: check if the line starts with that bracket pattern.
        // We only need the first 9 characters to decide.
        if (line == null) return;
        // Example: "[14:23:01] Done" passes because index 0 is '[', indexes 3 and 6 are ':' and
        // the other six checked characters are digits. "Done" or "[INFO] x" fails and gets the
        // current time prepended. The length check keeps the charAt calls inside short lines.
        final boolean hasOwnTs = line.length() >= 9
                && line.charAt(0) == '['
                && Character.isDigit(line.charAt(1)) && Character.isDigit(line.charAt(2))
                && line.charAt(3) == ':'
                && Character.isDigit(line.charAt(4)) && Character.isDigit(line.charAt(5))
                && line.charAt(6) == ':'
                && Character.isDigit(line.charAt(7)) && Character.isDigit(line.charAt(8));
        final String stored;
        if (hasOwnTs) {
            stored = line;
        } else {
            // LocalTime.toString() gives ISO-8601 ("14:23:01.123456789") \u2014 take first 8 chars
            // for a clean HH:MM:SS prefix without allocating a formatter.
            final String ts = java.time.LocalTime.now().toString().substring(0, 8);
            stored = "[" + ts + "] " + line;
        }
        // Appending at the tail and trimming from the head keeps the buffer in chronological
        // order. With concurrent adders the size can briefly pass the cap before the loop drains
        // it.
        consoleLogs.addLast(stored);
        while (consoleLogs.size() > MAX_CONSOLE_LINES) consoleLogs.pollFirst();
    }

    /**
     * Serialises the buffer oldest first as a JSON string array, escaping each line with
     * StringEscape.json, so an empty buffer yields "[]". The deque's iterator tolerates lines
     * added during the loop.
     */
    public String getConsoleLogsJson() {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (String line : consoleLogs) {
            if (!first) sb.append(",");
            sb.append("\"").append(StringEscape.json(line)).append("\"");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    public ServerLogger(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        // Field initialisers have already run, so the executor and both deques exist before the
        // config is read.
        loadConfig();
    }

    private void loadConfig() {
        // An empty default URL disables that forwarder, because sendEvent posts only to non-empty
        // URLs. The enabled flag defaults to true.
        analyticsUrl      = plugin.getConfig().getString("logging.railway-url", "");
        discordWebhookUrl = plugin.getConfig().getString("logging.discord-webhook", "");
        enabled           = plugin.getConfig().getBoolean("logging.enabled", true);
    }

    // ─── Event Listeners ───

    /** Track non-whitelisted login rejections */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerLogin(PlayerLoginEvent event) {
        // MONITOR priority sees the final login result after other listeners have acted. Only
        // whitelist refusals are recorded, and every other outcome is ignored.
        if (event.getResult() == PlayerLoginEvent.Result.KICK_WHITELIST) {
            String name = event.getPlayer().getName();
            String ip = event.getAddress() != null ? event.getAddress().getHostAddress() : "unknown";

            // Remove any existing entry for same name (replace with latest)
            pendingWhitelist.removeIf(p -> p.name().equalsIgnoreCase(name));

            // Removing first and then adding at the head moves a repeat attempt to the front with
            // a fresh IP and timestamp instead of creating a second entry.
            pendingWhitelist.addFirst(new PendingPlayer(name, ip, System.currentTimeMillis(), event.getPlayer().getUniqueId()));

            // Cap the queue
            while (pendingWhitelist.size() > MAX_PENDING) pendingWhitelist.removeLast();

            plugin.getLogger().info("[Whitelist] Rejected: " + name + " from " + ip + " \u2014 added to pending list");

            // Fire WhatsApp alert
            try {
                // The notifier is looked up on each rejection, and any Throwable from it is
                // swallowed, so a failed alert never affects login handling.
                WhatsAppNotifier waN = plugin.getWhatsApp();
                if (waN != null) waN.onPendingWhitelist(name, ip);
            } catch (Throwable ignored) {}
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The online count is taken from the server list at join time and cached for later events
        // and database rows.
        playerCount = Bukkit.getOnlinePlayers().size();
        Player player = event.getPlayer();
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
        sendEvent("player_join", player.getName(),
                "IP: " + ip + " | Players online: " + playerCount);

        // Track player identity in DB
        String platform = PlatformDetect.isBedrock(player) ? "Bedrock" : "Java";
        // Identity and name history are recorded only once a DatabaseManager has been set. The
        // join console line is written either way.
        if (db != null) {
            db.trackPlayerIdentity(player.getUniqueId().toString(), player.getName(),
                    ip, null, null, platform);
            // Track IGN history (detect name changes)
            db.trackNameHistory(player.getUniqueId().toString(), player.getName());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Subtracts one for the departing player from the online list size, clamped so the count
        // never goes below zero.
        playerCount = Math.max(0, Bukkit.getOnlinePlayers().size() - 1);
        sendEvent("player_leave", event.getPlayer().getName(),
                "Players online: " + playerCount);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // A null death message is replaced so the console line and the JSON always carry text.
        String deathMsg = event.getDeathMessage() != null ? event.getDeathMessage() : "Unknown death";
        sendEvent("player_death", event.getEntity().getName(), deathMsg);
    }

    /**
     * ignoreCancelled skips chat that another listener cancelled. This event may fire off the
     * server thread, and sendEvent then runs on that thread too.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        sendEvent("player_chat", event.getPlayer().getName(), event.getMessage());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Every command reaches the console buffer. Only operators or holders of nova.admin also
        // go through sendEvent, which writes its own console line as well.
        addConsoleLine("[CMD] " + event.getPlayer().getName() + ": " + event.getMessage());
        if (event.getPlayer().isOp() || event.getPlayer().hasPermission("nova.admin")) {
            sendEvent("admin_command", event.getPlayer().getName(), event.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        String advName = event.getAdvancement().getKey().getKey();
        // Recipe unlocks share the advancement event, so a key such as "recipes/misc/bread" is
        // dropped while "story/mine_stone" is logged.
        if (advName.startsWith("recipes/")) return;
        sendEvent("advancement", event.getPlayer().getName(), advName);
    }

    // ─── Custom Events ───

    public void logNovaSpawn(String ownerName) {
        sendEvent("nova_spawn", ownerName, "Nova companion spawned");
    }

    public void logNovaDespawn(String ownerName) {
        sendEvent("nova_despawn", ownerName, "Nova companion despawned");
    }

    // ─── TPS Monitoring ───

    private double lastTps = 20.0;

    /**
     * Edge-triggered: a warning is sent only when the average falls below 15 after the previous
     * reading was at or above 15. lastTps starts at 20, so a first reading of 14 warns, and 14
     * followed by 12 stays silent until the average recovers. Any exception skips the update of
     * lastTps.
     */
    public void checkTps() {
        try {
            double[] tps = Bukkit.getTPS();
            double currentTps = tps[0]; // 1-minute average
            if (currentTps < 15.0 && lastTps >= 15.0) {
                sendEvent("tps_warning", "Server", String.format(
                    "TPS dropped to %.1f (entities: %d, players: %d)",
                    currentTps,
                    ((World) Bukkit.getWorlds().get(0)).getEntities().size(),
                    Bukkit.getOnlinePlayers().size()
                ));
            }
            lastTps = currentTps;
        } catch (Exception ignored) {}
    }

    // ─── Event Sender ───

    private void sendEvent(String type, String player, String details) {
        // Always write to console buffer regardless of enabled setting
        String prefix;
        // Chooses the console prefix. A join by Alex becomes "[+] Alex IP: ...", chat puts the
        // sender in the prefix as "<Alex> hello", and unknown types fall back to "[type] ".
        switch (type) {
            case "player_join":    prefix = "[+] "; break;
            case "player_leave":   prefix = "[-] "; break;
            case "player_death":   prefix = "[DEATH] "; break;
            case "player_chat":    prefix = "<" + player + "> "; break;
            case "admin_command":  prefix = "[CMD] " + player + ": "; break;
            case "advancement":    prefix = "[ADV] " + player + ": "; break;
            case "tps_warning":    prefix = "[WARN] "; break;
            case "nova_spawn":     prefix = "[NOVA] "; break;
            case "nova_despawn":   prefix = "[NOVA] "; break;
            default:               prefix = "[" + type + "] "; break;
        }
        String consoleLine = type.equals("player_chat")
            ? prefix + details
            : prefix + player + " " + details;
        addConsoleLine(consoleLine);

        // Everything below is skipped when logging is disabled, so the console buffer is the only
        // output that happens for every event.
        if (!enabled) return;

        // Write to the database asynchronously
        if (db != null) {
            // The count is captured now, so the asynchronous row records the online total at the
            // moment of the event even if a later join or quit changes the field first.
            final int onlineCount = playerCount;
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                db.logEvent(type, player, details, onlineCount)
            );
        }

        // Instant.toString gives a UTC ISO-8601 instant for the JSON timestamp field.
        String timestamp = Instant.now().toString();

        // Optional: forward to external analytics endpoint if configured (no default)
        String json = String.format(
            "{\"type\":\"%s\",\"player\":\"%s\",\"details\":\"%s\",\"timestamp\":\"%s\",\"server\":\"nova-official\",\"online\":%d}",
            StringEscape.json(type), StringEscape.json(player), StringEscape.json(details),
            timestamp, playerCount);
        // The task captures the JSON and the URL and runs later on httpExecutor.
        if (analyticsUrl != null && !analyticsUrl.isEmpty()) {
            httpExecutor.submit(() -> {
                try {
                    HttpURLConnection conn = (HttpURLConnection) URI.create(analyticsUrl).toURL().openConnection();
                    CertPinHelper.apply(conn);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    // Two-second connect and read timeouts bound how long one stuck endpoint can
                    // delay the posts queued behind it on the single worker.
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(2000);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the response code waits for the server's reply, so the request
                    // finishes before the stream is closed and the connection is released. The
                    // response body is not read.
                    conn.getResponseCode();
                    try { conn.getInputStream().close(); } catch (Exception ignored) {}
                    conn.disconnect();
                } catch (Exception e) {
                    // Failures stay silent unless debug is on, so an unreachable endpoint never
                    // interrupts event handling.
                    if (plugin.isDebug()) {
                        plugin.getLogger().warning("Failed to send event to analytics endpoint: " + e.getMessage());
                    }
                }
            });
        }

        // Optional: forward to Discord webhook if configured (no default)
        if (discordWebhookUrl != null && !discordWebhookUrl.isEmpty()) {
            String emoji;
            // Picks a per-type symbol for the webhook message, with a default symbol for unknown
            // types.
            switch (type) {
                case "player_join":   emoji = "\ud83d\udfe2"; break;
                case "player_leave":  emoji = "\ud83d\udd34"; break;
                case "player_death":  emoji = "\u2620\ufe0f"; break;
                case "player_chat":   emoji = "\ud83d\udcac"; break;
                case "admin_command": emoji = "\ud83d\udd27"; break;
                case "nova_spawn":    emoji = "\u2728"; break;
                case "nova_despawn":  emoji = "\ud83d\udca8"; break;
                case "tps_warning":   emoji = "\u26a0\ufe0f"; break;
                case "advancement":   emoji = "\ud83c\udfc6"; break;
                default:              emoji = "\u2139\ufe0f"; break;
            }
            // The message text is "<symbol> **player** — details", with the player name in bold
            // markdown and both values JSON-escaped.
            String discordJson = String.format("{\"content\":\"%s **%s** \u2014 %s\"}",
                emoji, StringEscape.json(player), StringEscape.json(details));

            // This task is submitted after any analytics post, so on the single worker it runs
            // only once that earlier post finishes or times out.
            httpExecutor.submit(() -> {
                try {
                    HttpURLConnection conn = (HttpURLConnection) URI.create(discordWebhookUrl).toURL().openConnection();
                    CertPinHelper.apply(conn);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(2000);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(discordJson.getBytes(StandardCharsets.UTF_8));
                    }
                    conn.getResponseCode();
                    try { conn.getInputStream().close(); } catch (Exception ignored) {}
                    conn.disconnect();
                } catch (Exception e) {
                    if (plugin.isDebug()) {
                        plugin.getLogger().warning("Failed to send event to Discord: " + e.getMessage());
                    }
                }
            });
        }
        // Debug mode also echoes every event that passed the enabled check to the plugin logger.
        if (plugin.isDebug()) {
            plugin.getLogger().info("[LOG] " + type + " | " + player + " | " + details);
        }
    }

    public void shutdown() {
        // Stops accepting new posts. Tasks already queued still run, and this call does not wait
        // for them to finish.
        httpExecutor.shutdown();
    }
}
