/*
 * Registers one endpoint, /api/player-profile, which checks authentication and a name query
 * parameter and then builds a JSON profile of that player on a Bukkit async task while the HTTP
 * thread waits up to ten seconds on a CompletableFuture. The profile merges three sources: the
 * plugin's cached online-players JSON, several queries against the plugin's own database run while
 * holding a lock on its shared Connection, and, when a database file exists at
 * CoreProtect/database.db beside this plugin's data folder, counts and recent rows read over a
 * separate SQLite connection. Inherited BaseApiHandler helpers do authentication, query parsing,
 * escaping and sending. The JSON is written by hand into one StringBuilder, so each section must
 * open and close its own brackets and place its commas in order.
 */
package com.cyririo.sync.http;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * HTTP API endpoints for player profile data.
 */
public class PlayerApiHandler extends BaseApiHandler {

    /**
     * Hands all three collaborators to BaseApiHandler; this class declares no fields of its own
     * and reaches plugin and db through the inherited references.
     */
    public PlayerApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    @Override
    public void registerEndpoints(HttpServer server) {
        // Binds the profile path to handlePlayerProfile through the inherited gctx helper; it is
        // the only path this handler registers.
        gctx(server, "/api/player-profile", this::handlePlayerProfile);
    }

    /**
     * /api/player-profile?name=X
     * Returns everything we know about a player: live status, stats, sessions, events, alerts.
     */
    private void handlePlayerProfile(HttpExchange exchange) throws IOException {
        // Authentication is checked before anything is parsed, so an unauthenticated caller gets
        // the unauthorized response even when the name is missing.
        if (!isAuthenticated(exchange)) {
            sendUnauthorized(exchange);
            return;
        }
        // URI.getQuery returns null when the URL has no query string, and that value is passed to
        // parseQueryParams as is.
        Map<String, String> params = parseQueryParams(exchange.getRequestURI().getQuery());
        String name = params.get("name");
        // An absent or empty name ends the request with 400; any other value is used verbatim,
        // without trimming, in every lookup below.
        if (name == null || name.isEmpty()) {
            safeSendJson(exchange, 400, "{\"error\":\"Missing name parameter\"}");
            return;
        }

        try {
            // Carries the finished JSON text from the async task back to this HTTP thread; the
            // task completes it only through complete(), with either the profile or an error
            // object.
            CompletableFuture<String> future = new CompletableFuture<>();
            // The work runs on a Bukkit async worker rather than the HTTP thread and reads only
            // cached JSON and databases, not the game world.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // Sections are appended in a fixed order: name, online, live, uuid, stats,
                    // chatFlags, sessions, alerts, events, banSummary, coreprotect, and the
                    // closing brace is added last.
                    StringBuilder json = new StringBuilder("{");
                    json.append("\"name\":\"").append(jsonEscape(name)).append("\"");

                    // Live data from cached state (check if player is online)
                    String playersJson = plugin.getCachedPlayersJson();
                    // The defaults describe an offline player: online is false and live is the
                    // JSON literal null, written without quotes.
                    boolean online = false;
                    String liveData = "null";
                    // The contains test matches the name as any quoted string in the cache; the
                    // indexOf below additionally requires it as the value of a name key, so a
                    // match anywhere else leaves the player offline.
                    if (playersJson != null && playersJson.contains("\"" + name + "\"")) {
                        // Extract just this player's object
                        int idx = playersJson.indexOf("\"name\":\"" + name + "\"");
                        if (idx >= 0) {
                            // The player's object is cut from the nearest opening brace before the
                            // name key to the first closing brace after it. Example: in
                            // [{"name":"Ann","hp":20}] idx points at the name key, objStart at the
                            // brace before it and objEnd at the brace after 20, so the whole
                            // object is copied; this cut assumes each cached player object has no
                            // nested braces.
                            int objStart = playersJson.lastIndexOf('{', idx);
                            int objEnd = playersJson.indexOf('}', idx);
                            if (objStart >= 0 && objEnd > objStart) {
                                liveData = playersJson.substring(objStart, objEnd + 1);
                                online = true;
                            }
                        }
                    }
                    json.append(",\"online\":").append(online);
                    json.append(",\"live\":").append(liveData);

                    // DB data
                    Connection conn = db.getConnection();
                    // Every query on the shared connection runs inside this block, so other
                    // threads that synchronize on the same Connection object wait instead of
                    // interleaving statements with these.
                    synchronized (conn) {
                        // Get UUID from player_sessions
                        String uuid = "";
                        try (PreparedStatement ps = conn.prepareStatement(
                                    "SELECT uuid FROM player_sessions WHERE name = ? LIMIT 1")) {
                            ps.setString(1, name);
                            ResultSet rs = ps.executeQuery();
                            // LIMIT 1 with no ORDER BY takes whichever row the database returns
                            // first when the name appears with several UUIDs.
                            if (rs.next()) uuid = rs.getString("uuid");
                        }
                        json.append(",\"uuid\":\"").append(jsonEscape(uuid)).append("\"");

                        // Stats from player_sessions
                        try (PreparedStatement ps = conn.prepareStatement(
                                    "SELECT COUNT(*) as sessions, " +
                                    "COALESCE(SUM(duration_seconds),0) as playtime, " +
                                    "MIN(join_time) as first_seen, " +
                                    "MAX(COALESCE(leave_time, join_time)) as last_seen " +
                                    "FROM player_sessions WHERE name = ?")) {
                            // last_seen takes leave_time when it is set and join_time otherwise,
                            // so a session that is still open counts from its join.
                            ps.setString(1, name);
                            ResultSet rs = ps.executeQuery();
                            // An aggregate query returns one row even with no matches: COUNT is 0,
                            // COALESCE turns the null SUM into 0, and MIN and MAX come back null
                            // and are written as empty strings.
                            if (rs.next()) {
                                json.append(",\"stats\":{")
                                    .append("\"sessions\":").append(rs.getInt("sessions"))
                                    .append(",\"playtime\":").append(rs.getLong("playtime"))
                                    .append(",\"firstSeen\":\"").append(jsonEscape(rs.getString("first_seen") != null ? rs.getString("first_seen") : "")).append("\"")
                                    .append(",\"lastSeen\":\"").append(jsonEscape(rs.getString("last_seen") != null ? rs.getString("last_seen") : "")).append("\"")
                                    .append("}");
                            } else {
                                // Uses the same shape as the filled branch, so clients can read
                                // stats without checking for its presence.
                                json.append(",\"stats\":{\"sessions\":0,\"playtime\":0,\"firstSeen\":\"\",\"lastSeen\":\"\"}");
                            }
                        }

                        // Chat flags
                        int chatFlags = db.getPlayerFlagCount(uuid);
                        // The flag count is looked up by the resolved UUID through DatabaseManager
                        // while this thread still holds the connection's monitor.
                        json.append(",\"chatFlags\":").append(chatFlags);

                        // Sessions history
                        json.append(",\"sessions\":[");
                        // Returns the newest 50 sessions by id; a null leave_time is reported as
                        // the word online, and a null duration reads as 0 through getInt.
                        try (PreparedStatement ps = conn.prepareStatement(
                                    "SELECT join_time, leave_time, duration_seconds FROM " +
                                    "player_sessions WHERE name = ? ORDER BY id DESC LIMIT 50")) {
                            ps.setString(1, name);
                            ResultSet rs = ps.executeQuery();
                            // The first flag puts a comma before every object except the first, a
                            // pattern each array below repeats.
                            boolean first = true;
                            while (rs.next()) {
                                if (!first) json.append(",");
                                json.append("{\"join\":\"").append(jsonEscape(rs.getString("join_time") != null ? rs.getString("join_time") : "")).append("\"")
                                    .append(",\"leave\":\"").append(jsonEscape(rs.getString("leave_time") != null ? rs.getString("leave_time") : "online")).append("\"")
                                    .append(",\"duration\":").append(rs.getInt("duration_seconds"))
                                    .append("}");
                                first = false;
                            }
                        }
                        json.append("]");

                        // AC alerts
                        json.append(",\"alerts\":[");
                        // Alerts are matched by player name rather than UUID, newest 50 by id;
                        // nullable text columns other than detection_type are written as empty
                        // strings.
                        try (PreparedStatement ps = conn.prepareStatement(
                                    "SELECT detection_type, evidence, severity, offense_number, " +
                                    "action_taken, timestamp FROM anticheat_alerts WHERE " +
                                    "player = ? ORDER BY id DESC LIMIT 50")) {
                            ps.setString(1, name);
                            ResultSet rs = ps.executeQuery();
                            boolean first = true;
                            while (rs.next()) {
                                if (!first) json.append(",");
                                json.append("{\"type\":\"").append(jsonEscape(rs.getString("detection_type"))).append("\"")
                                    .append(",\"evidence\":\"").append(jsonEscape(rs.getString("evidence") != null ? rs.getString("evidence") : "")).append("\"")
                                    .append(",\"severity\":\"").append(jsonEscape(rs.getString("severity") != null ? rs.getString("severity") : "")).append("\"")
                                    .append(",\"offense\":").append(rs.getInt("offense_number"))
                                    .append(",\"action\":\"").append(jsonEscape(rs.getString("action_taken") != null ? rs.getString("action_taken") : "")).append("\"")
                                    .append(",\"time\":\"").append(jsonEscape(rs.getString("timestamp") != null ? rs.getString("timestamp") : "")).append("\"")
                                    .append("}");
                                first = false;
                            }
                        }
                        json.append("]");

                        // Event breakdown (chat, deaths, joins, leaves — all linked by name)
                        json.append(",\"events\":{");
                        // The two arrays are parallel: index t maps a stored event type to its
                        // output key, so for t=1 player_death rows fill the deaths array.
                        String[] eventTypes = {"player_chat", "player_death", "player_join", "player_leave"};
                        String[] eventKeys = {"chat", "deaths", "joins", "leaves"};
                        // Running one query per type caps each list separately at its 30 newest
                        // rows, and a comma is written before every key after the first.
                        for (int t = 0; t < eventTypes.length; t++) {
                            if (t > 0) json.append(",");
                            json.append("\"").append(eventKeys[t]).append("\":[");
                            try (PreparedStatement ps = conn.prepareStatement(
                                        "SELECT details, timestamp FROM server_events WHERE player = ? AND type = ? ORDER BY id DESC LIMIT 30")) {
                                ps.setString(1, name);
                                ps.setString(2, eventTypes[t]);
                                ResultSet rs = ps.executeQuery();
                                boolean first = true;
                                while (rs.next()) {
                                    if (!first) json.append(",");
                                    json.append("{\"details\":\"").append(jsonEscape(rs.getString("details") != null ? rs.getString("details") : "")).append("\"")
                                        .append(",\"time\":\"").append(jsonEscape(rs.getString("timestamp") != null ? rs.getString("timestamp") : "")).append("\"")
                                        .append("}");
                                    first = false;
                                }
                            }
                            json.append("]");
                        }
                        json.append("}");

                        // Ban summary from ns_ban_history
                        json.append(",\"banSummary\":{");
                        // The count covers every history row for the UUID, while recent below
                        // shows at most three of them.
                        int banTotal = 0;
                        try (PreparedStatement bps = conn.prepareStatement(
                                    "SELECT COUNT(*) as cnt FROM ns_ban_history WHERE target_uuid = ?"
                                )) {
                            bps.setString(1, uuid);
                            ResultSet brs = bps.executeQuery();
                            if (brs.next()) banTotal = brs.getInt("cnt");
                        }
                        json.append("\"count\":").append(banTotal);

                        // Last 3 entries
                        json.append(",\"recent\":[");
                        // Recent entries are ordered newest first by issued_at, which is emitted
                        // as a number via getLong; the id column lets a client refer to one entry.
                        try (PreparedStatement bps = conn.prepareStatement(
                                    "SELECT id, issued_at, reason, punisher, action, pardoned, admin_note " +
                                    "FROM ns_ban_history WHERE target_uuid = ? " +
                                    "ORDER BY issued_at DESC LIMIT 3"
                                )) {
                            bps.setString(1, uuid);
                            ResultSet brs = bps.executeQuery();
                            boolean bFirst = true;
                            while (brs.next()) {
                                if (!bFirst) json.append(",");
                                // admin_note is read once up front and emitted only when
                                // non-empty, so adminNote is an optional key in each entry.
                                String bNote = brs.getString("admin_note");
                                // A null punisher is reported as console, and pardoned becomes a
                                // JSON boolean by testing the stored integer against zero, so 1
                                // becomes true.
                                json.append("{\"id\":").append(brs.getInt("id"))
                                    .append(",\"ts\":").append(brs.getLong("issued_at"))
                                    .append(",\"reason\":\"").append(jsonEscape(
                                        brs.getString("reason") != null ? brs.getString("reason") : ""
                                    )).append("\"")
                                    .append(",\"admin\":\"").append(jsonEscape(
                                        brs.getString("punisher") != null ? brs.getString("punisher") : "console"
                                    )).append("\"")
                                    .append(",\"action\":\"").append(jsonEscape(
                                        brs.getString("action") != null ? brs.getString("action") : ""
                                    )).append("\"")
                                    .append(",\"pardoned\":").append(brs.getInt("pardoned") != 0);
                                if (bNote != null && !bNote.isEmpty()) {
                                    json.append(",\"adminNote\":\"").append(jsonEscape(bNote)).append("\"");
                                }
                                json.append("}");
                                bFirst = false;
                            }
                        }
                        // Closes both the recent array and the banSummary object; the lock on the
                        // shared connection ends right after this.
                        json.append("]}");
                    }
                    // CoreProtect data
                    json.append(",\"coreprotect\":");
                    // The block-log database is looked for at CoreProtect/database.db under the
                    // parent of this plugin's data folder; when the file is absent the coreprotect
                    // key is null.
                    java.io.File cpDb = new java.io.File(plugin.getDataFolder().getParentFile(), "CoreProtect/database.db");
                    if (!cpDb.exists()) {
                        json.append("null");
                    } else {
                        // A fresh SQLite connection is opened for each request and closed by
                        // try-with-resources; it needs no lock because it is not the shared
                        // connection.
                        try (Connection cpConn = java.sql.DriverManager.getConnection("jdbc:sqlite:" + cpDb.getAbsolutePath())) {
                            // Get user id
                            int userId = -1;
                            try (PreparedStatement ps = cpConn.prepareStatement("SELECT id FROM co_user WHERE user = ?")) {
                                ps.setString(1, name);
                                ResultSet rs = ps.executeQuery();
                                if (rs.next()) userId = rs.getInt("id");
                            }
                            // With no matching co_user row, userId stays at -1 and the section is
                            // just found false with no other fields.
                            if (userId < 0) {
                                json.append("{\"found\":false}");
                            } else {
                                json.append("{\"found\":true");
                                // Load material map
                                java.util.Map<Integer, String> materials = new java.util.HashMap<>();
                                // The whole id-to-material table is loaded once, so the top lists
                                // and last-block entries can translate type ids without joins; ids
                                // missing from the map become unknown.
                                try (java.sql.Statement st = cpConn.createStatement();
                                     ResultSet rs = st.executeQuery("SELECT id, material FROM co_material_map")) {
                                    while (rs.next()) materials.put(rs.getInt("id"), rs.getString("material"));
                                }

                                // Block placements & breaks
                                long blocksPlaced = 0, blocksBroken = 0;
                                // Only rows with rolled_back = 0 are counted, grouped by action;
                                // action 0 is read as broken, 1 as placed, and any other action
                                // value is ignored.
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT action, COUNT(*) as cnt FROM co_block WHERE user = ? AND rolled_back = 0 GROUP BY action")) {
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    while (rs.next()) {
                                        if (rs.getInt("action") == 0) blocksBroken = rs.getLong("cnt");
                                        else if (rs.getInt("action") == 1) blocksPlaced = rs.getLong("cnt");
                                    }
                                }
                                json.append(",\"blocksPlaced\":").append(blocksPlaced);
                                json.append(",\"blocksBroken\":").append(blocksBroken);

                                // Top 10 most placed blocks
                                json.append(",\"topPlaced\":[");
                                // Both top-ten lists use the same filter as the totals plus a
                                // fixed action, so their counts are subsets of blocksPlaced and
                                // blocksBroken.
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT type, COUNT(*) as cnt FROM co_block WHERE user = ? AND action = 1 AND rolled_back = 0 GROUP BY type ORDER BY cnt DESC LIMIT 10")) {
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    boolean first = true;
                                    while (rs.next()) {
                                        if (!first) json.append(",");
                                        String mat = materials.getOrDefault(rs.getInt("type"), "unknown");
                                        json.append("{\"block\":\"").append(jsonEscape(mat)).append("\"")
                                            .append(",\"count\":").append(rs.getLong("cnt"))
                                            .append("}");
                                        first = false;
                                    }
                                }
                                json.append("]");

                                // Top 10 most broken blocks
                                json.append(",\"topBroken\":[");
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT type, COUNT(*) as cnt FROM co_block WHERE user = ? AND action = 0 AND rolled_back = 0 GROUP BY type ORDER BY cnt DESC LIMIT 10")) {
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    boolean first = true;
                                    while (rs.next()) {
                                        if (!first) json.append(",");
                                        String mat = materials.getOrDefault(rs.getInt("type"), "unknown");
                                        json.append("{\"block\":\"").append(jsonEscape(mat)).append("\"")
                                            .append(",\"count\":").append(rs.getLong("cnt"))
                                            .append("}");
                                        first = false;
                                    }
                                }
                                json.append("]");

                                // Last placed block
                                json.append(",\"lastPlaced\":");
                                // The last-placed and last-broken lookups do not filter on
                                // rolled_back, so a rolled-back edit can still appear here, and
                                // both come back as null when no row exists.
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT type, x, y, z, time FROM co_block WHERE user = ? AND action = 1 ORDER BY time DESC LIMIT 1")) {
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    if (rs.next()) {
                                        String mat = materials.getOrDefault(rs.getInt("type"), "unknown");
                                        // The stored time is emitted as the raw number, with no
                                        // conversion.
                                        long epoch = rs.getLong("time");
        
                                        json.append("{\"block\":\"").append(jsonEscape(mat)).append("\"")
                                            .append(",\"x\":").append(rs.getInt("x"))
                                            .append(",\"y\":").append(rs.getInt("y"))
                                            .append(",\"z\":").append(rs.getInt("z"))
                                            .append(",\"time\":").append(epoch)
                                            .append("}");
                                    } else json.append("null");
                                }

                                // Last broken block
                                json.append(",\"lastBroken\":");
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT type, x, y, z, time FROM co_block WHERE user = ? AND action = 0 ORDER BY time DESC LIMIT 1")) {
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    if (rs.next()) {
                                        String mat = materials.getOrDefault(rs.getInt("type"), "unknown");
                                        long epoch = rs.getLong("time");
        
                                        json.append("{\"block\":\"").append(jsonEscape(mat)).append("\"")
                                            .append(",\"x\":").append(rs.getInt("x"))
                                            .append(",\"y\":").append(rs.getInt("y"))
                                            .append(",\"z\":").append(rs.getInt("z"))
                                            .append(",\"time\":").append(epoch)
                                            .append("}");
                                    } else json.append("null");
                                }

                                // Container access count
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT COUNT(*) FROM co_container WHERE user = ?")) {
                                    // Container access counts every co_container row for the user,
                                    // with no action or rollback filter.
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    json.append(",\"containerAccess\":").append(rs.next() ? rs.getLong(1) : 0);
                                }

                                // Items dropped / picked up
                                long itemsDropped = 0, itemsPickedUp = 0;
                                // Item totals sum the amount column rather than counting rows;
                                // action 3 is read as picked up, 2 as dropped, and others are
                                // ignored. Example: two drop rows with amounts 5 and 3 give
                                // itemsDropped 8.
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT action, COUNT(*) as cnt, COALESCE(SUM(amount),0) as total FROM co_item WHERE user = ? GROUP BY action")) {
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    while (rs.next()) {
                                        int act = rs.getInt("action");
                                        if (act == 3) itemsPickedUp = rs.getLong("total");
                                        else if (act == 2) itemsDropped = rs.getLong("total");
                                    }
                                }
                                json.append(",\"itemsDropped\":").append(itemsDropped);
                                json.append(",\"itemsPickedUp\":").append(itemsPickedUp);

                                // Chat messages
                                json.append(",\"chatMessages\":[");
                                // Chat and commands come from the block-log database, newest 30 by
                                // time, with times as raw numbers, unlike the string timestamps in
                                // the events section.
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT message, time FROM co_chat WHERE user = ? ORDER BY time DESC LIMIT 30")) {
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    boolean first = true;
                                    while (rs.next()) {
                                        if (!first) json.append(",");
                                        json.append("{\"msg\":\"").append(jsonEscape(rs.getString("message"))).append("\"")
                                            .append(",\"time\":").append(rs.getLong("time"))
                                            .append("}");
                                        first = false;
                                    }
                                }
                                json.append("]");

                                // Commands executed
                                json.append(",\"commands\":[");
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT message, time FROM co_command WHERE user = ? ORDER BY time DESC LIMIT 30")) {
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    boolean first = true;
                                    while (rs.next()) {
                                        if (!first) json.append(",");
                                        json.append("{\"cmd\":\"").append(jsonEscape(rs.getString("message"))).append("\"")
                                            .append(",\"time\":").append(rs.getLong("time"))
                                            .append("}");
                                        first = false;
                                    }
                                }
                                json.append("]");

                                // Session count
                                try (PreparedStatement ps = cpConn.prepareStatement(
                                        "SELECT COUNT(*) FROM co_session WHERE user = ?")) {
                                    // cpSessions counts co_session rows for the user and is
                                    // separate from the session count in stats.
                                    ps.setInt(1, userId);
                                    ResultSet rs = ps.executeQuery();
                                    json.append(",\"cpSessions\":").append(rs.next() ? rs.getLong(1) : 0);
                                }

                                // Closes the coreprotect object opened by found true.
                                json.append("}");
                            }
                        } catch (Exception cpEx) {
                            // An exception while reading the block-log database becomes an error
                            // object under coreprotect only, so the rest of the profile is still
                            // sent.
                            json.append("{\"error\":\"").append(jsonEscape(cpEx.getMessage())).append("\"}");
                        }
                    }

                    // Closes the top-level object; only then is the text handed to the future.
                    json.append("}");
                    future.complete(json.toString());
                } catch (Exception e) {
                    // An exception anywhere else in the task replaces the whole profile with one
                    // error object, which is still sent with status 200 below.
                    future.complete("{\"error\":\"" + jsonEscape(e.getMessage()) + "\"}");
                }
            });

            // The HTTP thread blocks for at most ten seconds; if the queries take longer, the
            // request is answered with 500, and the task keeps running while its later result is
            // never read.
            String result = future.get(10, TimeUnit.SECONDS);
            safeSendJson(exchange, 200, result);
        } catch (Exception e) {
            // Every exception from waiting, whether timeout or interruption, produces the same
            // Timeout body with status 500.
            safeSendJson(exchange, 500, "{\"error\":\"Timeout\"}");
        }
    }

}
