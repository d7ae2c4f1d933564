/*
 * Serves the server's anti-cheat moderation data and actions as JSON over the built-in HTTP
 * server. Read endpoints pull rows from DatabaseManager and either return them through toJsonArray
 * or hand-build JSON with jsonEscape on every text value. Mutating endpoints change the database,
 * files in the plugin data folder, or the live AntiCheat object. All read endpoints pass
 * isAuthenticated, and every mutating endpoint except the collision mark-reviewed POST also
 * requires isAdminAuthorized. Request bodies are scanned with extractJsonString, extractJsonInt or
 * small regexes rather than parsed as full JSON.
 */
package com.cyririo.sync.http;

import com.cyririo.sync.AntiCheat;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Handler with no fields of its own; it uses the plugin, database and shared HTTP state held by
 * BaseApiHandler, and its only job is mapping URL contexts to handler lambdas.
 */
public class AnticheatApiHandler extends BaseApiHandler {

    /**
     * Passes the plugin, database and shared state to the base class, which the handlers below
     * read through its plugin and db fields.
     */
    public AnticheatApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    /**
     * Registers every anti-cheat context on the given server through gctx. The first uses the
     * named method below, and the rest are inline lambdas, each doing its own auth and method
     * checks.
     */
    @Override
    public void registerEndpoints(HttpServer server) {
gctx(server, "/api/anticheat/alerts", this::handleAnticheatAlerts);

// Merges anti-cheat alerts, flagged chat and name collisions into one array with the same keys:
// source, id, time, player, detection, evidence, severity and action. The limit goes to each
// source separately, and filters run after the fetch. So type=all with limit 500 can return up to
// 1500 entries, or fewer than 500 if the player or since filters drop rows.
gctx(server, "/api/anticheat/flags", exchange -> {
    if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
    try {
        Map<String,String> params = parseQueryParams(exchange.getRequestURI().getQuery());
        String typeFilter = params.getOrDefault("type", "all");
        // Lowercasing here and on each row's name makes the player filter a case-insensitive
        // substring match, so "ste" matches "Steve".
        String playerFilter = params.getOrDefault("player", "").toLowerCase();
        // The since value is compared as text against each stored time, so it only filters
        // correctly when written in the same layout as the stored timestamps. A shorter prefix
        // compares lower than every full value that starts with it, so a date prefix alone keeps
        // the whole of that day.
        String sinceStr = params.getOrDefault("since", "");
        int limit = parseInt(params.get("limit"), 500);
        StringBuilder json = new StringBuilder("[");
        // Tracks whether a comma is needed before the next object. It is shared across all three
        // sources, so entries stay comma-separated even when an earlier source adds nothing.
        boolean first = true;

        // ── Anti-cheat alerts ──
        if ("all".equals(typeFilter) || "ac".equals(typeFilter)) {
            List<Map<String,Object>> alerts = db.getRecentAlerts(limit);
            for (Map<String,Object> alert : alerts) {
                String player = str(alert.get("player"));
                if (!playerFilter.isEmpty() && !player.toLowerCase().contains(playerFilter)) continue;
                String time = str(alert.get("time"));
                if (!sinceStr.isEmpty() && time.compareTo(sinceStr) < 0) continue;
                if (!first) json.append(",");
                // The numeric id is added without quotes, falling back to 0 when the row has no
                // id; every text field goes through jsonEscape.
                json.append("{\"source\":\"ac\",\"id\":").append(alert.getOrDefault("id", 0))
                    .append(",\"time\":\"").append(jsonEscape(time)).append("\"")
                    .append(",\"player\":\"").append(jsonEscape(player)).append("\"")
                    .append(",\"detection\":\"").append(jsonEscape(str(alert.get("detection")))).append("\"")
                    .append(",\"evidence\":\"").append(jsonEscape(str(alert.get("evidence")))).append("\"")
                    .append(",\"severity\":\"").append(jsonEscape(str(alert.get("severity")))).append("\"")
                    .append(",\"action\":\"").append(jsonEscape(str(alert.get("action")))).append("\"")
                    .append("}");
                first = false;
            }
        }

        // ── Flagged chat messages ──
        if ("all".equals(typeFilter) || "chat".equals(typeFilter)) {
            List<Map<String,Object>> msgs = db.getFlaggedMessages(limit);
            for (Map<String,Object> msg : msgs) {
                String player = str(msg.get("player_name"));
                if (!playerFilter.isEmpty() && !player.toLowerCase().contains(playerFilter)) continue;
                String time = str(msg.get("timestamp"));
                if (!sinceStr.isEmpty() && time.compareTo(sinceStr) < 0) continue;
                String cat = str(msg.get("category"));
                // Only the PREDATORY, SEXUAL and RACIST categories rank HIGH; any other category,
                // including an empty one, is MEDIUM.
                String sev = ("PREDATORY".equals(cat) || "SEXUAL".equals(cat) || "RACIST".equals(cat)) ? "HIGH" : "MEDIUM";
                if (!first) json.append(",");
                json.append("{\"source\":\"chat\",\"id\":").append(msg.getOrDefault("id", 0))
                    .append(",\"time\":\"").append(jsonEscape(time)).append("\"")
                    .append(",\"player\":\"").append(jsonEscape(player)).append("\"")
                    .append(",\"detection\":\"").append(jsonEscape(cat)).append("\"")
                    .append(",\"evidence\":\"").append(jsonEscape(str(msg.get("message")))).append("\"")
                    .append(",\"severity\":\"").append(jsonEscape(sev)).append("\"")
                    .append(",\"action\":\"").append(msg.getOrDefault("auto_muted", 0).equals(1) ? "muted" : "flagged").append("\"")
                    .append("}");
                first = false;
            }
        }

        // ── Bedrock-client display-name collisions ──
        if ("all".equals(typeFilter) || "bedrock".equals(typeFilter)) {
            // The false argument asks for all recent collisions, reviewed or not, unlike the
            // unreviewed-only option on the collisions endpoint.
            List<Map<String,Object>> collisions = db.listRecentNameCollisions(limit, false);
            for (Map<String,Object> c : collisions) {
                String player = str(c.get("collides_with_name"));
                // Falls back to the joining name when the collided-with name is blank, so the
                // player field is never empty if either is present; the joining name also fills
                // the evidence field.
                if (player.isEmpty()) player = str(c.get("joined_name"));
                if (!playerFilter.isEmpty() && !player.toLowerCase().contains(playerFilter)) continue;
                String time = str(c.get("detected_at"));
                if (!sinceStr.isEmpty() && time.compareTo(sinceStr) < 0) continue;
                if (!first) json.append(",");
                json.append("{\"source\":\"bedrock\",\"id\":").append(c.getOrDefault("id", 0))
                    .append(",\"time\":\"").append(jsonEscape(time)).append("\"")
                    .append(",\"player\":\"").append(jsonEscape(player)).append("\"")
                    .append(",\"detection\":\"BEDROCK_COLLISION\"")
                    .append(",\"evidence\":\"").append(jsonEscape(str(c.get("joined_name")))).append("\"")
                    .append(",\"severity\":\"LOW\"")
                    .append(",\"action\":\"flagged\"")
                    .append("}");
                first = false;
            }
        }

        json.append("]");
        // Sent with status 200 even when no rows match, in which case the body is just [].
        safeSendJson(exchange, 200, json.toString());
    } catch (Exception e) { safeError(e, exchange, 500); }
});

// ── Bedrock-client name collisions — GET lists (optionally only unreviewed), POST marks one reviewed ──
gctx(server, "/api/anticheat/bedrock-collisions", exchange -> {
    if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
    if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
        int limit = 50;
        boolean onlyUnreviewed = false;
        // A query that fails to parse is ignored, leaving the defaults of 50 rows and all rows
        // rather than only unreviewed ones.
        try {
            Map<String,String> params = parseQueryParams(exchange.getRequestURI().getQuery());
            limit = parseInt(params.get("limit"), 50);
            onlyUnreviewed = "true".equalsIgnoreCase(params.get("unreviewed"));
        } catch (Exception ignored) {}
        List<Map<String,Object>> rows = db.listRecentNameCollisions(limit, onlyUnreviewed);
        safeSendJson(exchange, 200, toJsonArray(rows));
        return;
    }
    if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
        safeSendJson(exchange, 405, "{\"error\":\"GET or POST only\"}");
        return;
    }
    try {
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        // Takes the first "id" key followed by plain digits, so a negative or quoted id does not
        // match and gets the 400 below. A digit run too long for a long makes parseLong throw, and
        // that ends in the 500 handler.
        Matcher idM = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(body);
        if (!idM.find()) { safeSendJson(exchange, 400, "{\"error\":\"missing id\"}"); return; }
        long id = Long.parseLong(idM.group(1));
        boolean ok = db.markNameCollisionReviewed(id);
        // Maps the database result straight to status: true gives 200, false gives 404.
        safeSendJson(exchange, ok ? 200 : 404, ok ? "{\"ok\":true}" : "{\"error\":\"row not found\"}");
    } catch (Exception e) { safeError(e, exchange, 500); }
});

// Lists forgotten alerts, 200 by default; like the GET branch above, a bad query quietly keeps the
// default limit.
gctx(server, "/api/anticheat/forgotten", exchange -> {
    if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
    int limit = 200;
    try {
        Map<String,String> params = parseQueryParams(exchange.getRequestURI().getQuery());
        limit = parseInt(params.get("limit"), 200);
    } catch (Exception ignored) {}
    List<Map<String,Object>> rows = db.getForgottenAlerts(limit);
    safeSendJson(exchange, 200, toJsonArray(rows));
});

gctx(server, "/api/anticheat/dismiss", exchange -> {
    // Suppresses one detection type for one player for a number of minutes; requires admin
    // authorization, not just a login.
    if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
    if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
        safeSendJson(exchange, 405, "{\"error\":\"POST only\"}");
        return;
    }
    try {
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String player = extractJsonString(body, "player");
        String detection = extractJsonString(body, "detection");
        if (player == null || player.isEmpty() || detection == null || detection.isEmpty()) {
            safeSendJson(exchange, 400, "{\"error\":\"player and detection required\"}");
            return;
        }
        // Locale.ROOT uppercasing makes the allow-list check ignore the client's letter case
        // without depending on the JVM's default locale.
        String detUpper = detection.toUpperCase(Locale.ROOT);
        if (!AntiCheat.DISMISSABLE_TYPES.contains(detUpper)) {
            safeSendJson(exchange, 403, "{\"error\":\"Detection '"
                + jsonEscape(detUpper) + "' is predatory and cannot be dismissed\"}");
            return;
        }
        // Defaults to 30 minutes. The regex only accepts unsigned digits, so the value can't be
        // negative, and an overlong number fails parseLong and keeps the default. For example,
        // "minutes": 5 gives 5, while a missing key gives 30.
        long minutes = 30L;
        try {
            java.util.regex.Matcher m2 = java.util.regex.Pattern.compile("\"minutes\"\\s*:\\s*(\\d+)").matcher(body);
            if (m2.find()) minutes = Long.parseLong(m2.group(1));
        } catch (Exception ignored) {}
        AntiCheat ac = plugin.getAntiCheat();
        // The anti-cheat object may be absent, for example if it has not been set up yet, so this
        // replies 500 instead of throwing a NullPointerException.
        if (ac == null) {
            safeSendJson(exchange, 500, "{\"error\":\"anti-cheat not initialised\"}");
            return;
        }
        boolean ok = ac.dismissFor(player, detUpper, minutes);
        if (!ok) {
            safeSendJson(exchange, 500, "{\"error\":\"dismiss refused (unexpected — likely non-dismissable)\"}");
            return;
        }
        safeSendJson(exchange, 200, "{\"success\":true,\"minutes\":" + minutes
            + ",\"player\":\"" + jsonEscape(player) + "\",\"detection\":\"" + jsonEscape(detUpper) + "\"}");
    } catch (Exception e) {
        // This and the later admin endpoints build their own error body from the exception
        // message, or the class name when the message is null, instead of calling safeError.
        safeSendJson(exchange, 500, "{\"error\":\"" + jsonEscape(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + "\"}");
    }
});

// ── POST /api/anticheat/reset — clear all offense counters for a player ──
gctx(server, "/api/anticheat/reset", exchange -> {
    if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
    if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
        safeSendJson(exchange, 405, "{\"error\":\"POST only\"}");
        return;
    }
    try {
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String player = extractJsonString(body, "player");
        if (player == null || player.isEmpty()) {
            safeSendJson(exchange, 400, "{\"error\":\"player required\"}");
            return;
        }
        AntiCheat ac = plugin.getAntiCheat();
        if (ac == null) { safeSendJson(exchange, 500, "{\"error\":\"anti-cheat not initialised\"}"); return; }
        // The cleared flag comes straight from the anti-cheat and is echoed to the caller; the
        // request still succeeds with 200 when it is false.
        boolean cleared = ac.resetPlayerOffenses(player);
        safeSendJson(exchange, 200, "{\"success\":true,\"cleared\":" + cleared + ",\"player\":\"" + jsonEscape(player) + "\"}");
    } catch (Exception e) {
        safeSendJson(exchange, 500, "{\"error\":\"" + jsonEscape(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + "\"}");
    }
});

// ── POST /api/anticheat/bulk-clear-old — manual retention sweep ──
gctx(server, "/api/anticheat/bulk-clear-old", exchange -> {
    if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
    if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
        safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
    }
    try {
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        // Defaults to 30 days and clamps anything below 1 up to 1, so a zero or negative value can
        // never put the cutoff at or after the current time.
        int days = extractJsonInt(body, "days", 30);
        if (days < 1) days = 1;
        // The long cast keeps the product from overflowing int, which would happen from 25 days
        // upward. For days = 7 the cutoff is 604,800,000 ms before now.
        long cutoffMs = System.currentTimeMillis() - ((long)days * 86_400_000L);
        // The cutoff is compared as text against the timestamp columns (SQLite datetime('now'),
        // "yyyy-MM-dd HH:mm:ss" UTC), so the instant's 'T' becomes a space.
        String cutoffIso = java.time.Instant.ofEpochMilli(cutoffMs).toString().replace('T', ' ');
        int deleted = 0;
        // Holding the connection's monitor makes both deletes run while any other code that locks
        // the same object waits.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM anticheat_alerts WHERE timestamp < ?")) {
                ps.setString(1, cutoffIso);
                deleted += ps.executeUpdate();
            }
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_chat_flags WHERE timestamp < ?")) {
                ps.setString(1, cutoffIso);
                // Failures on the chat-flag delete are swallowed, so the reported count then
                // covers anti-cheat alerts only. A failure on the first delete instead reaches the
                // outer 500 handler.
                deleted += ps.executeUpdate();
            } catch (Exception ignored) {}
        }
        plugin.getLogger().info("[AC-Tools] Bulk cleared " + deleted + " flags older than " + days + " days");
        safeSendJson(exchange, 200, "{\"success\":true,\"deleted\":" + deleted + ",\"days\":" + days + "}");
    } catch (Exception e) {
        safeSendJson(exchange, 500, "{\"error\":\"" + jsonEscape(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + "\"}");
    }
});

// ── POST /api/anticheat/whitelist — grant bypass permission ──
gctx(server, "/api/anticheat/whitelist", exchange -> {
    if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
    if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
        safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
    }
    try {
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String player = extractJsonString(body, "player");
        if (player == null || player.isEmpty()) {
            safeSendJson(exchange, 400, "{\"error\":\"player required\"}"); return;
        }
        // The name goes into a console command, so it must be a single token
        if (!player.matches("\\S+")) {
            safeSendJson(exchange, 400, "{\"error\":\"invalid player name\"}"); return;
        }
        // Grant a permission node via console command.
        final String playerFinal = player;
        // Console commands are dispatched from a scheduler task on the server thread. The response
        // below is sent before that task runs, so a 200 does not mean the command has already
        // executed.
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            // Checks LuckPerms at task run time. If it is enabled, the bypass node is set on the
            // player; otherwise the plugin's own bypass command is sent.
            if (org.bukkit.Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
                org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(),
                    "lp user " + playerFinal + " permission set nova.anticheat.bypass true");
            } else {
                org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(),
                    "nova ac bypass " + playerFinal);
            }
        });
        // Also add to the anti-cheat's bypass list
        AntiCheat ac = plugin.getAntiCheat();
        // Adds the bypass to the live anti-cheat right away, independent of the scheduled command;
        // it is skipped without error when the anti-cheat is absent.
        if (ac != null) ac.addBypass(player);
        plugin.getLogger().info("[AC-Tools] Whitelisted " + player + " from anti-cheat detections");
        safeSendJson(exchange, 200, "{\"success\":true,\"player\":\"" + jsonEscape(player) + "\"}");
    } catch (Exception e) {
        safeSendJson(exchange, 500, "{\"error\":\"" + jsonEscape(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + "\"}");
    }
});

// ── POST /api/anticheat/reset-all — NUCLEAR: wipe all anti-cheat state on disk + in DB ──
gctx(server, "/api/anticheat/reset-all", exchange -> {
    if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
    if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
        safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
    }
    try {
        // Require explicit confirmation in body: {"confirm": true}
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        // Both substrings only need to appear somewhere in the body, not as a key and its value; a
        // body without them gets 400 and nothing is deleted.
        boolean confirm = body.contains("\"confirm\"") && body.contains("true");
        if (!confirm) {
            safeSendJson(exchange, 400, "{\"error\":\"confirm:true required\"}");
            return;
        }

        // Wipe player-states directory
        int playersReset = 0;
        java.io.File stateDir = new java.io.File(plugin.getDataFolder(), "player-states");
        if (stateDir.exists() && stateDir.isDirectory()) {
            // Only .json files in the player-states folder are touched. listFiles returns null on
            // an I/O error, which leaves the count at zero.
            java.io.File[] files = stateDir.listFiles((dir, name) -> name.endsWith(".json"));
            if (files != null) {
                // The counter goes up for every file found, whether or not delete succeeds.
                for (java.io.File f : files) { f.delete(); playersReset++; }
            }
        }

        // Wipe anticheat_alerts table
        int dbCleared = 0;
        // Removes every anti-cheat alert row under the connection lock. This wipe leaves the
        // chat-flag table alone.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM anticheat_alerts")) {
                dbCleared = ps.executeUpdate();
            }
        }

        // Clear the anti-cheat's own offense state
        AntiCheat ac = plugin.getAntiCheat();
        // Clears the in-memory offense state last, after the files and rows are gone; it is
        // skipped when the anti-cheat is absent.
        if (ac != null) ac.clearAllOffenses();

        plugin.getLogger().info("[AC-Tools] NUCLEAR RESET: cleared " + playersReset + " player-state files + " + dbCleared + " DB alert rows");
        safeSendJson(exchange, 200, "{\"success\":true,\"playersReset\":" + playersReset + ",\"dbCleared\":" + dbCleared + "}");
    } catch (Exception e) {
        safeSendJson(exchange, 500, "{\"error\":\"" + jsonEscape(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + "\"}");
    }
});

// ── POST /api/anticheat/forget ─────────────────────────────────────────
// Body: { "alertId": <long>, "player": "<name>", "detection": "<TYPE>" }
gctx(server, "/api/anticheat/forget", exchange -> {
    if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
    if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
        safeSendJson(exchange, 405, "{\"error\":\"POST only\"}");
        return;
    }
    try {
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String player = extractJsonString(body, "player");
        String detection = extractJsonString(body, "detection");
        if (player == null || player.isEmpty() || detection == null || detection.isEmpty()) {
            safeSendJson(exchange, 400, "{\"error\":\"player and detection required\"}");
            return;
        }
        String detUpper = detection.toUpperCase(Locale.ROOT);
        // Applies the same uppercase allow-list check as dismiss, so only dismissable detection
        // types can be forgotten.
        if (!AntiCheat.DISMISSABLE_TYPES.contains(detUpper)) {
            safeSendJson(exchange, 403, "{\"error\":\"Detection '"
                + jsonEscape(detUpper) + "' is predatory and cannot be forgotten\"}");
            return;
        }
        // -1 marks that no alertId was found. The regex only matches digits, so any id it parses
        // is zero or more and passes the check below.
        long alertId = -1;
        try {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"alertId\"\\s*:\\s*(\\d+)").matcher(body);
            if (m.find()) alertId = Long.parseLong(m.group(1));
        } catch (Exception ignored) {}
        if (alertId < 0) {
            safeSendJson(exchange, 400, "{\"error\":\"alertId required\"}");
            return;
        }
        // Returns 200 with the database's delete count even when that count is zero.
        int deleted = db.forgetAlert(alertId, player, detUpper, false);
        safeSendJson(exchange, 200, "{\"success\":true,\"deleted\":" + deleted
            + ",\"alertId\":" + alertId + ",\"player\":\"" + jsonEscape(player)
            + "\",\"detection\":\"" + jsonEscape(detUpper) + "\"}");
    } catch (Exception e) {
        safeSendJson(exchange, 500, "{\"error\":\"" + jsonEscape(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + "\"}");
    }
});

    }

    /**
     * Returns raw recent alert rows, 50 by default, with no filtering. Unlike the other readers, a
     * query parse error here is not caught and propagates out of the exchange handler.
     */
    private void handleAnticheatAlerts(HttpExchange exchange) throws IOException {
        if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
        Map<String,String> params = parseQueryParams(exchange.getRequestURI().getQuery());
        int limit = parseInt(params.get("limit"), 50);
        List<Map<String,Object>> alerts = db.getRecentAlerts(limit);
        safeSendJson(exchange, 200, toJsonArray(alerts));
    }
}
