/*
 * Serves the dashboard's whitelist HTTP endpoints: listing players waiting for approval, approving
 * or rejecting them, and listing, removing, bulk-importing, expiring, auditing and exporting
 * whitelist entries. The code never parses whitelist.json. It reads and rewrites the file as text
 * with regular expressions, then calls reloadWhitelist so the server picks up each write. Work
 * that touches Bukkit state or the file is scheduled on the main thread, and network lookups run
 * on async workers. The HTTP thread waits on a CompletableFuture with a timeout to get the reply
 * JSON. Per-entry metadata and audit rows go through db, and lookupMojangUuid is shared by the
 * approve and bulk-import paths.
 */
package com.cyririo.sync.http;

import com.cyririo.sync.DashboardAdmins;
import com.cyririo.sync.PlatformDetect;
import com.cyririo.sync.ServerLogger;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

/**
 * Holds no fields of its own. Every endpoint works only through the plugin, the database and the
 * helpers inherited from BaseApiHandler.
 */
public class WhitelistApiHandler extends BaseApiHandler {
    /**
     * Passes the plugin, the database manager and the shared HTTP state unchanged to
     * BaseApiHandler, which keeps them for the handlers below.
     */
    public WhitelistApiHandler(com.cyririo.sync.NovaSyncPlugin plugin, com.cyririo.sync.DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    /**
     * Each gctx call binds one path to a handler lambda. A handler runs on the thread serving the
     * request, so anything touching Bukkit is scheduled elsewhere and awaited.
     */
    @Override
    public void registerEndpoints(HttpServer server) {

        // Returns a JSON array of objects with name, ip and time taken from the ServerLogger's
        // pending list. The time is written unquoted, as a number.
        gctx(server, "/api/whitelist/pending", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            ServerLogger logger = plugin.getServerLogger();
            // With no ServerLogger there is nothing pending, so the reply is an empty array rather
            // than an error.
            if (logger == null) { safeSendJson(exchange, 200, "[]"); return; }
            List<ServerLogger.PendingPlayer> pending = logger.getPendingWhitelist();
            StringBuilder json = new StringBuilder("[");
            boolean first = true;
            for (ServerLogger.PendingPlayer p : pending) {
                // A comma goes before every element except the first, so two pending players give
                // [{...},{...}] with no trailing comma.
                if (!first) json.append(",");
                json.append("{\"name\":\"").append(jsonEscape(p.name())).append("\",\"ip\":\"").append(jsonEscape(p.ip())).append("\",\"time\":").append(p.timestamp()).append("}");
                first = false;
            }
            json.append("]");
            safeSendJson(exchange, 200, json.toString());
        });

        // Expects a POST body such as {"name":"Steve"}. It resolves the name to a UUID, adds it to
        // the whitelist and replies with a success or error object.
        gctx(server, "/api/whitelist/approve", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            // A length of -1 in sendResponseHeaders sends the 405 with no body.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
            String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String name = extractJsonString(body, "name");
            if (name == null || name.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"Missing name\"}"); return; }

            // This is worked out once on the HTTP thread. It decides below whether the remote
            // fallback may be tried, and it is recorded in the audit details.
            boolean isBedrock = PlatformDetect.isBedrockByName(name);
            // Every branch of the scheduled work completes this future with a JSON string,
            // including the error catches. The HTTP thread therefore only takes its catch branch
            // on a timeout or an interruption.
            CompletableFuture<String> future = new CompletableFuture<>();
            // Resolution runs on the main thread because it reads the online-player list and the
            // server's profile cache. The sources are tried in order, and each later step runs
            // only while foundUuid is still null.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                try {
                    // Resolve the UUID: pending list, online players, server cache, usercache.json, then Mojang
                    UUID foundUuid = null;
                    ServerLogger loggerForUuid = plugin.getServerLogger();
                    if (loggerForUuid != null) {
                        // Only pending entries that carry a UUID count, and the name comparison
                        // ignores case.
                        for (var pp : loggerForUuid.getPendingWhitelist()) {
                            if (pp.name().equalsIgnoreCase(name) && pp.uuid() != null) {
                                foundUuid = pp.uuid(); break;
                            }
                        }
                    }

                    if (foundUuid == null) {
                        for (Player online : plugin.getServer().getOnlinePlayers()) {
                            if (online.getName().equalsIgnoreCase(name)) { foundUuid = online.getUniqueId(); break; }
                        }
                    }

                    if (foundUuid == null) {
                        // A null result means the server has no cached profile for this name, and
                        // the search moves on to usercache.json.
                        org.bukkit.OfflinePlayer op = plugin.getServer().getOfflinePlayerIfCached(name);
                        if (op != null) foundUuid = op.getUniqueId();
                    }

                    if (foundUuid == null) {
                        // The usercache.json file is looked for in the server's world container
                        // and read as plain text, not parsed.
                        File uc = new File(plugin.getServer().getWorldContainer(), "usercache.json");
                        if (uc.exists()) {
                            try {
                                String ucText = new String(java.nio.file.Files.readAllBytes(uc.toPath()), StandardCharsets.UTF_8);
                                // Pattern.quote makes characters in the name match literally. The
                                // pattern needs the "name" key before the "uuid" key inside one
                                // pair of braces, and it ignores case. For example,
                                // {"name":"steve","uuid":"<hex-dash id>",...} matches a request
                                // for Steve, and group 1 captures the id.
                                java.util.regex.Matcher um = java.util.regex.Pattern.compile(
                                    "\\{[^}]*?\"name\"\\s*:\\s*\"" + java.util.regex.Pattern.quote(name)
                                    + "\"[^}]*?\"uuid\"\\s*:\\s*\"([0-9a-fA-F-]+)\"[^}]*\\}", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(ucText);
                                // Only the first match is used. If UUID.fromString rejects the
                                // captured text, the empty catch leaves foundUuid null.
                                if (um.find()) foundUuid = UUID.fromString(um.group(1));
                            } catch (Exception ignored) {}
                        }
                    }

                    // Bedrock names never reach the remote lookup. This branch returns at once,
                    // and the future is completed later by the async worker or by the main-thread
                    // task it schedules.
                    if (foundUuid == null && !isBedrock) {
                        // The Mojang request runs on an async worker so the main thread does not
                        // wait on the network; the whitelist change goes back to the main thread.
                        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                            UUID mojangFound = lookupMojangUuid(name);
                            if (mojangFound == null) {
                                // An unknown name, a non-200 status or a network error all make
                                // lookupMojangUuid return null, and all of them end here with the
                                // same message.
                                future.complete("{\"error\":\"Could not resolve UUID for " + jsonEscape(name)
                                    + ". Make them try to connect once first so it's cached.\"}");
                                return;
                            }
                            // dispatchCommand and reloadWhitelist are Bukkit calls, so the result
                            // of the lookup is carried back to the main thread before the
                            // whitelist changes.
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                try {
                                    // This path adds the name through the server's whitelist add
                                    // command instead of editing the file. The UUID from the
                                    // lookup is used only for the metadata and audit rows below.
                                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), "whitelist add " + name);
                                    plugin.getServer().reloadWhitelist();

                                    // When no admin is found for the exchange, the actor is
                                    // recorded as "system".
                                    com.cyririo.sync.DashboardAdmins.Admin admin = getCurrentAdmin(exchange);
                                    String actor = admin != null ? admin.username : "system";
                                    db.setWhitelistMeta(mojangFound.toString(), "manual", null, actor);
                                    db.logAudit(actor, "whitelist_added", name,
                                        "{\"uuid\":\"" + mojangFound + "\",\"bedrock\":false,\"source\":\"manual\",\"method\":\"vanilla-fallback\"}",
                                        clientIpFor(exchange));
                                    ServerLogger logger2 = plugin.getServerLogger();
                                    // Removing the name from the pending list stops it appearing
                                    // in /pending after approval.
                                    if (logger2 != null) logger2.removePending(name);
                                    plugin.getLogger().info("[Whitelist] Approved " + name + " (" + mojangFound + ") via Mojang fallback");
                                    future.complete("{\"success\":true,\"name\":\"" + jsonEscape(name)
                                        + "\",\"uuid\":\"" + mojangFound + "\",\"method\":\"vanilla-fallback\",\"message\":\""
                                        + jsonEscape(name + " whitelisted via Mojang lookup.") + "\"}");
                                } catch (Exception e) {
                                    future.complete("{\"error\":\"" + jsonEscape(e.getMessage()) + "\"}");
                                }
                            });
                        });
                        return;
                    }

                    // This is only reached for Bedrock names that no local source could resolve,
                    // because Java names with no UUID have already returned through the remote
                    // branch.
                    if (foundUuid == null) {
                        future.complete("{\"error\":\"Could not resolve UUID for " + jsonEscape(name)
                            + ". Make them try to connect once first so it's cached.\"}");
                        return;
                    }

                    // This is the direct-edit path, used whenever a local source supplied the
                    // UUID.
                    File wlFile = new File(plugin.getServer().getWorldContainer(), "whitelist.json");
                    // A missing file is treated as the empty array "[]", so the append branch
                    // below builds a new file.
                    String json = wlFile.exists()
                        ? new String(java.nio.file.Files.readAllBytes(wlFile.toPath()), StandardCharsets.UTF_8)
                        : "[]";
                    // The uuid key comes before the name key. The list, export and bulk-import
                    // patterns need that order to find the entry.
                    String newEntry = "  {\n    \"uuid\": \"" + foundUuid + "\",\n    \"name\": \""
                        + jsonEscape(name) + "\"\n  }";
                    String out;
                    // The check is a case-sensitive substring test against the lower-case form
                    // UUID.toString produces. The replacement pattern only matches an object whose
                    // first key is uuid; if none matches, out equals json and the file is written
                    // back unchanged. quoteReplacement stops a '$' or '\' in the escaped name
                    // being read as a group reference.
                    if (json.contains("\"" + foundUuid + "\"")) {
                        // Replace the existing entry for this UUID
                        out = json.replaceAll("\\{\\s*\"uuid\"\\s*:\\s*\"" + foundUuid + "\"[^}]*\\}",
                            java.util.regex.Matcher.quoteReplacement(newEntry.trim()));
                    } else {
                        // Append before the closing bracket of the array
                        int lastBrace = json.lastIndexOf(']');
                        // With no ']' anywhere, the old text is dropped and the file becomes a new
                        // array holding only this entry.
                        if (lastBrace < 0) {
                            out = "[\n" + newEntry + "\n]";
                        } else {
                            // inner is everything before the last ']' with trailing whitespace
                            // removed.
                            String inner = json.substring(0, lastBrace).replaceAll("\\s*$", "");
                            // Once all whitespace is removed, an empty array leaves just "[", of
                            // length 1. For example, "[\n]" gets no comma, while "[{...}\n]" gets
                            // ",\n" before the new entry.
                            boolean hasEntries = inner.replaceAll("\\s", "").length() > 1;
                            out = inner + (hasEntries ? ",\n" : "\n") + newEntry + "\n]";
                        }
                    }
                    // The whole file is rewritten, and then reloadWhitelist makes the server read
                    // it back.
                    java.nio.file.Files.write(wlFile.toPath(), out.getBytes(StandardCharsets.UTF_8));
                    plugin.getServer().reloadWhitelist();

                    // Whitelist enforcement is switched on with every approval through this path,
                    // whatever its previous state.
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), "whitelist on");

                    ServerLogger logger3 = plugin.getServerLogger();
                    if (logger3 != null) logger3.removePending(name);

                    com.cyririo.sync.DashboardAdmins.Admin admin = getCurrentAdmin(exchange);
                    String actor = admin != null ? admin.username : "system";
                    // The direct path records the source as "manual", the same as the
                    // remote-lookup path.
                    db.setWhitelistMeta(foundUuid.toString(), "manual", null, actor);
                    db.logAudit(actor, "whitelist_added", name,
                        "{\"uuid\":\"" + foundUuid + "\",\"bedrock\":" + isBedrock + ",\"source\":\"manual\"}",
                        clientIpFor(exchange));
                    plugin.getLogger().info("[Whitelist] Approved " + name + " (" + foundUuid + ") via direct whitelist.json edit" + (isBedrock ? " [Bedrock]" : " [Java]"));
                    future.complete("{\"success\":true,\"name\":\"" + jsonEscape(name) + "\",\"uuid\":\"" + foundUuid
                        + "\",\"method\":\"direct-edit\",\"bedrock\":" + isBedrock
                        + ",\"message\":\"" + jsonEscape(name + " whitelisted. They can reconnect now.") + "\"}");
                } catch (Exception e) {
                    future.complete("{\"error\":\"" + jsonEscape(e.getMessage()) + "\"}");
                }
            });
            // The HTTP thread waits up to 10 s. If the time runs out, the reply is 500 "Timeout"
            // while the scheduled work may still finish and change the whitelist afterwards.
            try { safeSendJson(exchange, 200, future.get(10, TimeUnit.SECONDS)); }
            catch (Exception e) { safeSendJson(exchange, 500, "{\"error\":\"Timeout\"}"); }
        });

        // This endpoint uses isAdminAuthorized rather than isAuthenticated. It only drops the name
        // from the pending list and leaves whitelist.json untouched.
        gctx(server, "/api/whitelist/reject", exchange -> {
            if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
            String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String name = extractJsonString(body, "name");
            if (name == null || name.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"Missing name\"}"); return; }
            ServerLogger logger = plugin.getServerLogger();
            // The reply is success even when there is no ServerLogger or the name was not pending.
            if (logger != null) logger.removePending(name);
            safeSendJson(exchange, 200, "{\"success\":true,\"name\":\"" + jsonEscape(name) + "\",\"message\":\""
                + jsonEscape(name + " removed from pending list.") + "\"}");
        });

        // Lists whitelist.json entries enriched with session history, online state, metadata and
        // Bedrock ids. When an entry's name is empty, it tries to fill it in and schedules a
        // write-back to the file.
        gctx(server, "/api/whitelist/list", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            try {

                File wlFile = new File(plugin.getServer().getWorldContainer(), "whitelist.json");
                if (!wlFile.exists()) { safeSendJson(exchange, 200, "[]"); return; }
                String raw = new String(Files.readAllBytes(wlFile.toPath()), StandardCharsets.UTF_8);

                // Only objects with uuid before name and no nested '}' are found, and others are
                // silently left out. Group 2 may be empty, and those entries are the ones the
                // backfill below targets.
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\\{[^}]*?\"uuid\"\\s*:\\s*\"([0-9a-fA-F-]+)\"[^}]*?\"name\"\\s*:\\s*\"([^\"]*)\"[^}]*\\}")
                    .matcher(raw);
                List<String[]> entries = new ArrayList<>();
                while (m.find()) entries.add(new String[]{ m.group(1), m.group(2) });
                // With no recognisable entries, the reply is sent without querying the database or
                // scheduling any work.
                if (entries.isEmpty()) { safeSendJson(exchange, 200, "[]"); return; }

                java.util.concurrent.CompletableFuture<String> future = new java.util.concurrent.CompletableFuture<>();
                // Database queries and remote calls run on an async worker. The HTTP thread waits
                // on the future further down.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {

                        java.util.Set<String> joinedUuids = new java.util.HashSet<>();
                        java.util.Map<String, String> lastSeenByUuid = new java.util.HashMap<>();

                        java.util.Map<String, String> nameByUuid = new java.util.HashMap<>();
                        java.sql.Connection conn = db.getConnection();
                        // Synchronizing on the shared connection keeps both queries from
                        // interleaving with other code that also locks it.
                        synchronized (conn) {
                            // COALESCE uses join_time when a session has no leave_time, so the
                            // last-seen value covers sessions still open. UUID keys are
                            // lower-cased so they match the lower-cased lookups below.
                            try (PreparedStatement ps = conn.prepareStatement(
                                    "SELECT uuid, MAX(COALESCE(leave_time, join_time)) AS last_seen FROM player_sessions GROUP BY uuid")) {
                                ResultSet rs = ps.executeQuery();
                                while (rs.next()) {
                                    String u = rs.getString("uuid");
                                    if (u == null) continue;
                                    joinedUuids.add(u.toLowerCase(java.util.Locale.ROOT));
                                    String ls = rs.getString("last_seen");
                                    if (ls != null) lastSeenByUuid.put(u.toLowerCase(java.util.Locale.ROOT), ls);
                                }
                            }

                            try (PreparedStatement ps = conn.prepareStatement(
                                    "SELECT uuid, name FROM player_sessions WHERE uuid IS NOT NULL AND name IS NOT NULL AND name <> '' ORDER BY join_time DESC")) {
                                ResultSet rs = ps.executeQuery();
                                while (rs.next()) {
                                    // The WHERE clause excludes null UUIDs, so toLowerCase here
                                    // cannot hit a null.
                                    String u = rs.getString("uuid").toLowerCase(java.util.Locale.ROOT);
                                    if (!nameByUuid.containsKey(u)) nameByUuid.put(u, rs.getString("name"));
                                }
                            }
                        }

                        java.util.Set<String> onlineUuids = new java.util.HashSet<>();
                        for (Player p : plugin.getServer().getOnlinePlayers()) {
                            onlineUuids.add(p.getUniqueId().toString().toLowerCase(java.util.Locale.ROOT));

                            // putIfAbsent keeps a name from the session table over the live name
                            // of an online player.
                            nameByUuid.putIfAbsent(p.getUniqueId().toString().toLowerCase(java.util.Locale.ROOT), p.getName());
                        }

                        // Fill in empty names from the session table or the Mojang session server
                        boolean mutated = false;
                        // Maps each lower-cased UUID to where its name came from: "db", "mojang"
                        // or "unknown-bedrock". It drives both the file rewrite and the
                        // resolvedFrom field in the reply.
                        java.util.Map<String, String> resolvedFrom = new java.util.HashMap<>();
                        for (String[] e : entries) {
                            String uuidLower = e[0].toLowerCase(java.util.Locale.ROOT);
                            String name = e[1];
                            // Entries that already have a name are left as they are and get no
                            // resolvedFrom tag.
                            if (name != null && !name.isEmpty()) continue;

                            String dbName = nameByUuid.get(uuidLower);
                            if (dbName != null && !dbName.isEmpty()) {
                                // The array is changed in place, so the reply built from entries
                                // below shows the filled name.
                                e[1] = dbName;
                                resolvedFrom.put(uuidLower, "db");
                                mutated = true;
                                continue;
                            }

                            // UUIDs with this prefix are never looked up remotely. They are tagged
                            // "unknown-bedrock" and keep an empty name.
                            if (uuidLower.startsWith("00000000-0000-0000-0009-")) {
                                resolvedFrom.put(uuidLower, "unknown-bedrock");
                                continue;
                            }
                            // The lookups run one after another, one per unnamed entry, with 3 s
                            // connect and read timeouts each. Any failure leaves the name empty
                            // and the UUID untagged.
                            try {
                                String mojangUrl = "https://sessionserver.mojang.com/session/minecraft/profile/"
                                    + uuidLower.replace("-", "");
                                HttpURLConnection mc = openPinnedConn(URI.create(mojangUrl).toURL());
                                mc.setConnectTimeout(3000); mc.setReadTimeout(3000);
                                mc.setRequestProperty("Accept", "application/json");
                                if (mc.getResponseCode() == 200) {
                                    byte[] mbody = readAllBytes(mc.getInputStream());
                                    String ms = new String(mbody, StandardCharsets.UTF_8);
                                    String resolvedName = extractJsonString(ms, "name");
                                    if (resolvedName != null && !resolvedName.isEmpty()) {
                                        e[1] = resolvedName;
                                        resolvedFrom.put(uuidLower, "mojang");
                                        mutated = true;
                                    }
                                }
                                mc.disconnect();
                            } catch (Exception ignored) {}
                        }

                        // The file is rewritten only when at least one name was filled in. Only
                        // the resolved empty names are filled into the file as it is at write time.
                        if (mutated) {
                            // The write is handed to the main thread, where the other whitelist
                            // edits also run, because this code runs on an async worker.
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                try {
                                    // The file is read again at write time instead of reusing raw,
                                    // so edits made since the first read are kept. Only empty
                                    // names are filled into that current text.
                                    String cur = new String(Files.readAllBytes(wlFile.toPath()), StandardCharsets.UTF_8);
                                    for (String[] e : entries) {
                                        String rfE = resolvedFrom.get(e[0].toLowerCase(java.util.Locale.ROOT));
                                        // Only names that were actually resolved are written.
                                        // Untagged entries and "unknown-bedrock" entries are
                                        // skipped.
                                        if (!"db".equals(rfE) && !"mojang".equals(rfE)) continue;
                                        // Group 1 runs from the object's '{' through "name":" and
                                        // the pattern then needs an immediate closing quote, so
                                        // only empty names match. For example,
                                        // {"uuid":"<id>","name":""} becomes
                                        // {"uuid":"<id>","name":"Steve"}. (?i) lets the UUID's
                                        // case in the file differ.
                                        cur = cur.replaceAll("(?i)(\\{[^}]*?\"uuid\"\\s*:\\s*\"" + java.util.regex.Pattern.quote(e[0])
                                            + "\"[^}]*?\"name\"\\s*:\\s*\")\"",
                                            "$1" + java.util.regex.Matcher.quoteReplacement(jsonEscape(e[1])) + "\"");
                                    }
                                    Files.write(wlFile.toPath(), cur.getBytes(StandardCharsets.UTF_8));
                                    plugin.getServer().reloadWhitelist();
                                    // The count leaves out "unknown-bedrock" tags, so it counts
                                    // the names filled from the database or the remote lookup.
                                    plugin.getLogger().info("[Whitelist] Backfilled " + resolvedFrom.values().stream().filter(v -> !v.equals("unknown-bedrock")).count() + " empty names in whitelist.json");
                                } catch (Exception wex) {
                                    plugin.getLogger().warning("[Whitelist] Backfill write failed: " + wex.getMessage());
                                }
                            });
                        }

                        // The map is keyed by lower-cased UUID. Going by how it is read here,
                        // index 0 holds the source, 1 the time added, 2 who added it and 3 the
                        // expiry.
                        java.util.Map<String, String[]> meta = db.getAllWhitelistMeta();

                        StringBuilder json = new StringBuilder("[");
                        boolean first = true;
                        for (String[] e : entries) {
                            if (!first) json.append(",");
                            String uuidLower = e[0].toLowerCase(java.util.Locale.ROOT);
                            boolean joined  = joinedUuids.contains(uuidLower);
                            boolean online  = onlineUuids.contains(uuidLower);
                            String lastSeen = lastSeenByUuid.get(uuidLower);
                            String rf       = resolvedFrom.get(uuidLower);
                            String[] mr     = meta.get(uuidLower);
                            // Missing metadata fields become empty strings, so every reply object
                            // carries the same keys.
                            String mSource    = mr != null && mr[0] != null ? mr[0] : "";
                            String mAddedAt   = mr != null && mr[1] != null ? mr[1] : "";
                            String mAddedBy   = mr != null && mr[2] != null ? mr[2] : "";
                            String mExpiresAt = mr != null && mr[3] != null ? mr[3] : "";

                            // For Bedrock UUIDs the part after the last dash is the XUID
                            String xuid = "";
                            // For example, a UUID ending in -0123456789ab, after this prefix,
                            // gives xuid "0123456789ab". Every other UUID gets an empty xuid.
                            if (uuidLower.startsWith("00000000-0000-0000-0009-")) {
                                int dash = uuidLower.lastIndexOf('-');
                                if (dash >= 0 && dash + 1 < uuidLower.length()) xuid = uuidLower.substring(dash + 1);
                            }
                            // joined and online are written as bare booleans, and every other
                            // field as a JSON string.
                            json.append("{\"uuid\":\"").append(jsonEscape(e[0])).append("\",")
                                .append("\"name\":\"").append(jsonEscape(e[1] == null ? "" : e[1])).append("\",")
                                .append("\"joined\":").append(joined).append(",")
                                .append("\"online\":").append(online).append(",")
                                .append("\"lastSeen\":\"").append(jsonEscape(lastSeen != null ? lastSeen : "")).append("\",")
                                .append("\"resolvedFrom\":\"").append(jsonEscape(rf != null ? rf : "")).append("\",")
                                .append("\"source\":\"").append(jsonEscape(mSource)).append("\",")
                                .append("\"addedAt\":\"").append(jsonEscape(mAddedAt)).append("\",")
                                .append("\"addedBy\":\"").append(jsonEscape(mAddedBy)).append("\",")
                                .append("\"expiresAt\":\"").append(jsonEscape(mExpiresAt)).append("\",")
                                .append("\"xuid\":\"").append(jsonEscape(xuid)).append("\"}");
                            first = false;
                        }
                        json.append("]");
                        // Any exception on the worker completes the future with "[]", so the
                        // endpoint replies with an empty list rather than an error.
                        future.complete(json.toString());
                    } catch (Exception ex) { future.complete("[]"); }
                });
                try {
                    // With several unnamed entries, the 3 s lookups can add up past 10 s. The
                    // reply is then "[]" while the worker keeps running and may still backfill the
                    // file.
                    String result = future.get(10, java.util.concurrent.TimeUnit.SECONDS);
                    safeSendJson(exchange, 200, result);
                } catch (Exception ex) { safeSendJson(exchange, 200, "[]"); }
            } catch (Exception e) {
                // This outer catch covers failures on the HTTP thread itself, such as reading
                // whitelist.json.
                safeError(e, exchange, 500);
            }
        });

        // Expects a POST body such as {"uuid":"..."}. It removes every whitelist.json object with
        // that uuid value, along with the entry's metadata, and writes an audit row.
        gctx(server, "/api/whitelist/remove-by-uuid", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
            String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String uuidStr = extractJsonString(body, "uuid");
            if (uuidStr == null || uuidStr.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"Missing uuid\"}"); return; }
            // The lower-cased form is used for the file match, the metadata key and the audit
            // target.
            String uuidLower = uuidStr.toLowerCase(java.util.Locale.ROOT);
            CompletableFuture<String> future = new CompletableFuture<>();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                try {
                    File wlFile = new File(plugin.getServer().getWorldContainer(), "whitelist.json");
                    // A missing file is reported as an error object, which the HTTP thread still
                    // sends with status 200.
                    if (!wlFile.exists()) { future.complete("{\"error\":\"whitelist.json not found\"}"); return; }
                    String raw = new String(Files.readAllBytes(wlFile.toPath()), StandardCharsets.UTF_8);

                    String out = raw;

                    // Each match also takes the whitespace and one comma before the object.
                    // Removing B from "[\n  {A},\n  {B}\n]" gives "[\n  {A}\n]". Removing A gives
                    // "[,\n  {B}\n]", which the next line tidies to "[\n  {B}\n]".
                    out = out.replaceAll("(?i)\\s*,?\\s*\\{[^}]*?\"uuid\"\\s*:\\s*\"" + java.util.regex.Pattern.quote(uuidLower) + "\"[^}]*\\}", "");

                    // Tidy up leftover commas
                    out = out.replaceAll(",\\s*\\]", "\n]").replaceAll("\\[\\s*,", "[");
                    // The file is written and success is reported whether or not any entry
                    // matched.
                    Files.write(wlFile.toPath(), out.getBytes(StandardCharsets.UTF_8));
                    plugin.getServer().reloadWhitelist();

                    db.removeWhitelistMeta(uuidLower);
                    com.cyririo.sync.DashboardAdmins.Admin admin = getCurrentAdmin(exchange);
                    String actor = admin != null ? admin.username : "system";
                    db.logAudit(actor, "whitelist_removed", uuidLower,
                        "{\"reason\":\"manual\"}",
                        clientIpFor(exchange));
                    plugin.getLogger().info("[Whitelist] Removed orphan entry by UUID " + uuidLower);
                    future.complete("{\"success\":true,\"uuid\":\"" + jsonEscape(uuidLower) + "\"}");
                } catch (Exception e) {
                    future.complete("{\"error\":\"" + jsonEscape(e.getMessage()) + "\"}");
                }
            });
            try { safeSendJson(exchange, 200, future.get(10, TimeUnit.SECONDS)); }
            catch (Exception e) { safeSendJson(exchange, 500, "{\"error\":\"Timeout\"}"); }
        });

        // Expects a POST body such as {"names":["Alex","Steve"],"expiresAt":"...","source":"..."}.
        // The reply lists which names were added, skipped or failed.
        gctx(server, "/api/whitelist/bulk-import", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            // When requireRole returns false, the handler stops here without sending anything
            // further.
            if (!requireRole(exchange, DashboardAdmins.Role.OWNER)) return;
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
            String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);

            java.util.List<String> names = new java.util.ArrayList<>();
            // Every quoted string of up to 32 characters in the "names" array (up to its closing ']')
            // is taken as a candidate; an empty one is skipped below. A body without that key yields no names and gets a 400.
            String namesPart = body.contains("\"names\"") ? body.substring(body.indexOf("\"names\"")) : "";
            // namesPart runs from the first "names" key to the first ']' after it. For
            // {"names":["Alex","Steve"]} the quoted strings found are names, Alex and Steve, and
            // the key word is dropped below.
            java.util.regex.Matcher nm = java.util.regex.Pattern.compile("\"([^\"]{0,32})\"").matcher(namesPart.contains("]") ? namesPart.substring(0, namesPart.indexOf(']')) : namesPart);

            int parseCap = 0;
            // find() is called before the cap is checked, and the loop stops once 500 names have
            // been accepted.
            while (nm.find() && parseCap < 500) {
                String s = nm.group(1).trim();
                // Key words that can appear inside namesPart are not taken as player names.
                if (!s.isEmpty() && !s.equals("names") && !s.equals("expiresAt") && !s.equals("source")) {
                    names.add(s); parseCap++;
                }
            }
            String expiresStr = extractJsonString(body, "expiresAt");
            String source = extractJsonString(body, "source");
            if (source == null || source.isEmpty()) source = "bulk-import";
            Long expiresAtMs = null;
            // The literal string "null", an empty value or a value that is not a number all leave
            // the expiry as null.
            if (expiresStr != null && !expiresStr.isEmpty() && !expiresStr.equals("null")) {
                try { expiresAtMs = Long.valueOf(expiresStr); } catch (Exception ignored) {}
            }
            if (names.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"No names supplied\"}"); return; }

            // The actor and client IP are read here on the HTTP thread and copied into finals, so
            // the scheduled tasks do not go back to the exchange.
            com.cyririo.sync.DashboardAdmins.Admin admin = getCurrentAdmin(exchange);
            final String actor = admin != null ? admin.username : "system";
            final String clientIp = clientIpFor(exchange);
            final String importSource = source;
            final Long importExpiresAtMs = expiresAtMs;

            java.util.concurrent.CompletableFuture<String> future = new java.util.concurrent.CompletableFuture<>();
            // Remote lookups run on an async worker ahead of the main-thread import below, so the
            // main thread never waits on the network.
            java.util.Map<String, UUID> remoteUuids = new java.util.concurrent.ConcurrentHashMap<>();
            // This task runs on the main thread last, after the async worker has filled
            // remoteUuids. It builds one text block of new entries and appends it to
            // whitelist.json in a single write.
            Runnable importTask = () -> {
                java.util.List<String> added = new java.util.ArrayList<>();
                java.util.List<String> skipped = new java.util.ArrayList<>();
                java.util.List<String> failed = new java.util.ArrayList<>();
                File wlFile = new File(plugin.getServer().getWorldContainer(), "whitelist.json");

                // These sets are seeded from the file and grow as names are accepted. A request
                // with both "Alex" and "alex" therefore adds the first and skips the second.
                java.util.Set<String> existingNames = new java.util.HashSet<>();
                java.util.Set<String> existingUuids = new java.util.HashSet<>();
                String wlText = "[]";
                try {
                    if (wlFile.exists()) {
                        wlText = new String(Files.readAllBytes(wlFile.toPath()), StandardCharsets.UTF_8);
                        // The same uuid-before-name pattern as /list, so objects in another key
                        // order do not count as existing.
                        java.util.regex.Matcher em = java.util.regex.Pattern
                            .compile("\\{[^}]*?\"uuid\"\\s*:\\s*\"([0-9a-fA-F-]+)\"[^}]*?\"name\"\\s*:\\s*\"([^\"]*)\"[^}]*\\}")
                            .matcher(wlText);
                        while (em.find()) {
                            existingUuids.add(em.group(1).toLowerCase(java.util.Locale.ROOT));
                            existingNames.add(em.group(2).toLowerCase(java.util.Locale.ROOT));
                        }
                    } else {
                        wlText = "[]";
                    }
                } catch (Exception ex) {
                    // After a failed read, wlText keeps its initial "[]", so a later write holds
                    // only the new entries.
                    failed.add("(read whitelist.json: " + ex.getMessage() + ")");
                }

                StringBuilder addBlock = new StringBuilder();
                for (String rawName : names) {
                    String name = rawName.trim();
                    if (name.isEmpty()) continue;
                    if (existingNames.contains(name.toLowerCase(java.util.Locale.ROOT))) { skipped.add(name); continue; }

                    boolean isBedrock = com.cyririo.sync.PlatformDetect.isBedrockByName(name);
                    UUID resolved = null;

                    // The order is online players, then the server cache, then the remote result.
                    // That matches the filter the pre-pass used to decide which names to look up.
                    for (Player online : plugin.getServer().getOnlinePlayers()) {
                        if (online.getName().equalsIgnoreCase(name)) { resolved = online.getUniqueId(); break; }
                    }

                    if (resolved == null) {
                        try {
                            org.bukkit.OfflinePlayer op = plugin.getServer().getOfflinePlayerIfCached(name);
                            if (op != null) resolved = op.getUniqueId();
                        } catch (Exception ignored) {}
                    }

                    // Only Java names can take a remote UUID, and remoteUuids is keyed by
                    // lower-cased name.
                    if (resolved == null && !isBedrock) {
                        resolved = remoteUuids.get(name.toLowerCase(java.util.Locale.ROOT));
                    }

                    // Names that no source resolved go into failed and get no metadata or audit
                    // row.
                    if (resolved == null) { failed.add(name); continue; }
                    // A name whose UUID is already listed under a different name is skipped rather
                    // than added twice.
                    if (existingUuids.contains(resolved.toString().toLowerCase(java.util.Locale.ROOT))) { skipped.add(name); continue; }

                    if (addBlock.length() > 0) addBlock.append(",\n");
                    addBlock.append("  {\n    \"uuid\": \"").append(resolved).append("\",\n    \"name\": \"")
                        .append(jsonEscape(name)).append("\"\n  }");
                    existingUuids.add(resolved.toString().toLowerCase(java.util.Locale.ROOT));
                    existingNames.add(name.toLowerCase(java.util.Locale.ROOT));
                    // Metadata and audit rows are written as each name is accepted, before the
                    // file write below.
                    db.setWhitelistMeta(resolved.toString(), importSource, importExpiresAtMs, actor);
                    db.logAudit(actor, "whitelist_added", name,
                        "{\"uuid\":\"" + resolved + "\",\"bedrock\":" + isBedrock
                            + ",\"source\":\"" + jsonEscape(importSource) + "\"}",
                        clientIp);
                    added.add(name);
                }

                // When nothing new was accepted, the file is neither written nor reloaded.
                if (addBlock.length() > 0) {
                    try {
                        // The append step from the approve endpoint is repeated here: the block
                        // goes before the last ']', with a comma only when the array already has
                        // entries.
                        int lastBrace = wlText.lastIndexOf(']');
                        String out;
                        if (lastBrace < 0) {
                            out = "[\n" + addBlock + "\n]";
                        } else {
                            String inner = wlText.substring(0, lastBrace).replaceAll("\\s*$", "");
                            boolean hasEntries = inner.replaceAll("\\s", "").length() > 1;
                            out = inner + (hasEntries ? ",\n" : "\n") + addBlock + "\n]";
                        }
                        Files.write(wlFile.toPath(), out.getBytes(StandardCharsets.UTF_8));
                        plugin.getServer().reloadWhitelist();
                        plugin.getLogger().info("[Whitelist] Bulk-imported " + added.size() + " entries (skipped " + skipped.size() + ", failed " + failed.size() + ")");
                    } catch (Exception ex) {
                        // A failed write replies with only the error, and the added, skipped and
                        // failed lists are not returned.
                        future.complete("{\"error\":\"Write failed: " + jsonEscape(ex.getMessage()) + "\"}"); return;
                    }
                }
                // The reply shape is {"added":[...],"skipped":[...],"failed":[...]}, each holding
                // escaped names.
                StringBuilder sb = new StringBuilder("{\"added\":[");
                for (int i = 0; i < added.size(); i++) { if (i > 0) sb.append(","); sb.append("\"").append(jsonEscape(added.get(i))).append("\""); }
                sb.append("],\"skipped\":[");
                for (int i = 0; i < skipped.size(); i++) { if (i > 0) sb.append(","); sb.append("\"").append(jsonEscape(skipped.get(i))).append("\""); }
                sb.append("],\"failed\":[");
                for (int i = 0; i < failed.size(); i++)  { if (i > 0) sb.append(","); sb.append("\"").append(jsonEscape(failed.get(i))).append("\""); }
                sb.append("]}");
                future.complete(sb.toString());
            };
            // This pre-pass runs on the main thread because it reads whitelisted, online and
            // cached players. It picks out the names that need a remote lookup.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Names already whitelisted, Bedrock names and names found online or in the server
                // cache need no remote lookup.
                java.util.Set<String> listedNames = new java.util.HashSet<>();
                for (org.bukkit.OfflinePlayer wp : plugin.getServer().getWhitelistedPlayers()) {
                    // Whitelisted players with no known name cannot be matched, so they are left
                    // out of listedNames.
                    if (wp.getName() != null) listedNames.add(wp.getName().toLowerCase(java.util.Locale.ROOT));
                }
                java.util.List<String> lookupNames = new java.util.ArrayList<>();
                for (String rawName : names) {
                    String name = rawName.trim();
                    if (name.isEmpty() || listedNames.contains(name.toLowerCase(java.util.Locale.ROOT))
                        || com.cyririo.sync.PlatformDetect.isBedrockByName(name)) continue;
                    boolean local = false;
                    for (Player online : plugin.getServer().getOnlinePlayers()) {
                        if (online.getName().equalsIgnoreCase(name)) { local = true; break; }
                    }
                    if (!local) {
                        try { local = plugin.getServer().getOfflinePlayerIfCached(name) != null; } catch (Exception ignored) {}
                    }
                    if (!local) lookupNames.add(name);
                }
                // Lookups run one after another on an async worker, each blocking up to about 6 s,
                // and successful results go into the concurrent map. The worker then hands
                // importTask back to the main thread.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    for (String name : lookupNames) {
                        UUID remote = lookupMojangUuid(name);
                        if (remote != null) remoteUuids.put(name.toLowerCase(java.util.Locale.ROOT), remote);
                    }
                    plugin.getServer().getScheduler().runTask(plugin, importTask);
                });
            });
            // The 45 s wait covers the main-thread pre-pass, every remote lookup and the import.
            // At about 6 s per lookup, eight names needing lookups can use it all up. A timeout
            // gives 500 "Timeout" while the import still runs later.
            try { safeSendJson(exchange, 200, future.get(45, java.util.concurrent.TimeUnit.SECONDS)); }
            catch (Exception ex) { safeSendJson(exchange, 500, "{\"error\":\"Timeout\"}"); }
        });

        // Runs on the HTTP thread with no scheduling and no file change. Only the database expiry
        // and an audit row are written, and the uuid is passed exactly as sent.
        gctx(server, "/api/whitelist/set-expiry", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
            String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String uuid = extractJsonString(body, "uuid");
            if (uuid == null || uuid.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"Missing uuid\"}"); return; }
            String expiresStr = extractJsonString(body, "expiresAt");
            Long expiresAtMs = null;
            if (expiresStr != null && !expiresStr.isEmpty() && !expiresStr.equals("null")) {
                try { expiresAtMs = Long.valueOf(expiresStr); } catch (Exception ignored) {}
            }
            com.cyririo.sync.DashboardAdmins.Admin admin = getCurrentAdmin(exchange);
            String actor = admin != null ? admin.username : "system";
            db.setWhitelistExpiry(uuid, expiresAtMs, actor);
            db.logAudit(actor, "whitelist_expiry_set", uuid,
                "{\"expiresAt\":" + (expiresAtMs == null ? "null" : expiresAtMs) + "}",
                clientIpFor(exchange));
            // expiresAt is echoed as a bare number, or as null when it was absent or unparseable.
            safeSendJson(exchange, 200, "{\"success\":true,\"uuid\":\"" + jsonEscape(uuid) + "\",\"expiresAt\":" + (expiresAtMs == null ? "null" : expiresAtMs) + "}");
        });

        // Returns up to limit recent audit rows, with the limit taken from the query string.
        gctx(server, "/api/whitelist/audit", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            int limit = 100;
            String q = exchange.getRequestURI().getQuery();
            if (q != null) {
                java.util.regex.Matcher lm = java.util.regex.Pattern.compile("limit=(\\d+)").matcher(q);
                // limit defaults to 100 and is clamped to 1..500. For example, limit=0 gives 1 and
                // limit=9999 gives 500, while a value too large for parseInt throws and leaves
                // 100.
                if (lm.find()) { try { limit = Math.max(1, Math.min(500, Integer.parseInt(lm.group(1)))); } catch (Exception ignored) {} }
            }
            java.util.List<String[]> rows = db.getRecentWhitelistAudit(limit);
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < rows.size(); i++) {
                // Going by the keys written, the columns are createdAt, actor, action, target and
                // details. details is emitted as an escaped string, so its JSON arrives nested as
                // text.
                String[] r = rows.get(i);
                if (i > 0) sb.append(",");
                sb.append("{\"createdAt\":\"").append(jsonEscape(r[0] == null ? "" : r[0])).append("\",")
                  .append("\"actor\":\"").append(jsonEscape(r[1] == null ? "" : r[1])).append("\",")
                  .append("\"action\":\"").append(jsonEscape(r[2] == null ? "" : r[2])).append("\",")
                  .append("\"target\":\"").append(jsonEscape(r[3] == null ? "" : r[3])).append("\",")
                  .append("\"details\":\"").append(jsonEscape(r[4] == null ? "" : r[4])).append("\"}");
            }
            sb.append("]");
            safeSendJson(exchange, 200, sb.toString());
        });

        // Sends the whitelist entries joined with their metadata as a download. The format is CSV
        // when the query contains fmt=csv anywhere, and JSON otherwise.
        gctx(server, "/api/whitelist/export", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            String q = exchange.getRequestURI().getQuery();
            String fmt = "json";
            if (q != null && q.contains("fmt=csv")) fmt = "csv";
            try {
                File wlFile = new File(plugin.getServer().getWorldContainer(), "whitelist.json");
                java.util.List<String[]> entries = new java.util.ArrayList<>();
                if (wlFile.exists()) {
                    String raw = new String(java.nio.file.Files.readAllBytes(wlFile.toPath()), StandardCharsets.UTF_8);
                    // Uses the same uuid-before-name pattern as /list, so export and list see the
                    // same set of entries.
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{[^}]*?\"uuid\"\\s*:\\s*\"([0-9a-fA-F-]+)\"[^}]*?\"name\"\\s*:\\s*\"([^\"]*)\"[^}]*\\}").matcher(raw);
                    while (m.find()) entries.add(new String[]{ m.group(1), m.group(2) });
                }
                java.util.Map<String,String[]> meta = db.getAllWhitelistMeta();
                if ("csv".equals(fmt)) {
                    // The CSV puts added_by before added_at_ms, unlike the metadata array order,
                    // so indices 2 and then 1 are read.
                    StringBuilder csv = new StringBuilder("uuid,name,source,added_by,added_at_ms,expires_at_ms\n");
                    for (String[] e : entries) {
                        String[] mr = meta.get(e[0].toLowerCase(java.util.Locale.ROOT));
                        csv.append(csvEscape(e[0])).append(",")
                           .append(csvEscape(e[1] == null ? "" : e[1])).append(",")
                           .append(csvEscape(mr != null && mr[0] != null ? mr[0] : "")).append(",")
                           .append(csvEscape(mr != null && mr[2] != null ? mr[2] : "")).append(",")
                           .append(mr != null && mr[1] != null ? mr[1] : "").append(",")
                           .append(mr != null && mr[3] != null ? mr[3] : "").append("\n");
                    }
                    byte[] bytes = csv.toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"whitelist-export.csv\"");
                    // The body length is known in advance, so a fixed Content-Length is sent and
                    // the stream is closed after one write.
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (java.io.OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
                } else {
                    StringBuilder sb = new StringBuilder("[");
                    for (int i = 0; i < entries.size(); i++) {
                        String[] e = entries.get(i);
                        String[] mr = meta.get(e[0].toLowerCase(java.util.Locale.ROOT));
                        if (i > 0) sb.append(",");
                        sb.append("{\"uuid\":\"").append(jsonEscape(e[0])).append("\",")
                          .append("\"name\":\"").append(jsonEscape(e[1] == null ? "" : e[1])).append("\",")
                          .append("\"source\":\"").append(jsonEscape(mr != null && mr[0] != null ? mr[0] : "")).append("\",")
                          .append("\"addedBy\":\"").append(jsonEscape(mr != null && mr[2] != null ? mr[2] : "")).append("\",")
                          .append("\"addedAt\":").append(mr != null && mr[1] != null ? mr[1] : "null").append(",")
                          .append("\"expiresAt\":").append(mr != null && mr[3] != null ? mr[3] : "null").append("}");
                    }
                    sb.append("]");
                    byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"whitelist-export.json\"");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (java.io.OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
                }
            } catch (Exception ex) { safeError(ex, exchange, 500); }
        });

    } // end registerEndpoints

    /** The Mojang profile UUID of a Java name, or null when the lookup fails; blocks up to 6 s. */
    private UUID lookupMojangUuid(String name) {
        UUID found = null;
        try {
            // URLEncoder keeps spaces or symbols in the name from breaking the path. Any
            // exception, including on connect or read, falls through to the empty catch and
            // returns null.
            String url = "https://api.mojang.com/users/profiles/minecraft/" + URLEncoder.encode(name, "UTF-8");
            HttpURLConnection mc = openPinnedConn(URI.create(url).toURL());
            mc.setConnectTimeout(3000); mc.setReadTimeout(3000);
            mc.setRequestProperty("Accept", "application/json");
            // Any status other than 200 leaves found as null.
            if (mc.getResponseCode() == 200) {
                String ms = new String(readAllBytes(mc.getInputStream()), StandardCharsets.UTF_8);
                String idHex = extractJsonString(ms, "id");
                // The id comes back as 32 hex digits without dashes, split 8-4-4-4-12. For
                // example, 0123456789abcdef0123456789abcdef becomes
                // 01234567-89ab-cdef-0123-456789abcdef.
                if (idHex != null && idHex.length() == 32) {
                    found = UUID.fromString(idHex.substring(0,8) + "-" + idHex.substring(8,12) + "-"
                        + idHex.substring(12,16) + "-" + idHex.substring(16,20) + "-" + idHex.substring(20));
                }
            }
            // disconnect is only reached when no exception was thrown above.
            mc.disconnect();
        } catch (Exception ignored) {}
        return found;
    }
}
