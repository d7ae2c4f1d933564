/*
 * Exposes CoreProtect block-log features over the embedded HTTP server: status, world and player
 * lists for building queries, JSON lookups, CSV export, rollback, restore, inspector toggling and
 * purge. Every endpoint checks authentication first, and the POST actions also check a per-action
 * permission. Any work that touches the game server or the CoreProtect API is scheduled onto the
 * server's main thread with runTask. The HTTP thread then blocks on a CompletableFuture with a
 * timeout and sends whatever JSON the task completed with. Request bodies are parsed by the
 * inherited extract helpers into a CpQuery. That query feeds performLookup, performRollback or
 * performRestore, and the resulting rows are rendered by buildCpResultsJson or written as CSV.
 */
package com.cyririo.sync.http;

import com.cyririo.sync.DashboardAdmins;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.coreprotect.CoreProtectAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * All endpoints rely on the plugin, db and shared state handed to the BaseApiHandler constructor;
 * db may be null, and audit logging is skipped when it is.
 */
public class CoreProtectApiHandler extends BaseApiHandler {
    public CoreProtectApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) { super(plugin, db, state); }
    @Override public void registerEndpoints(HttpServer server) {
        // Single POST entry point that dispatches on the body's "action" field; see
        // handleCoreProtect.
        gctx(server, "/api/coreprotect", this::handleCoreProtect);

        gctx(server, "/api/coreprotect/status", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            // Availability is judged only by whether the plugin holds a CoreProtect API instance.
            boolean avail = plugin.getCoreProtectAPI() != null;
            int apiVer = 0;
            // Any failure while asking for the API version, including linkage errors, leaves
            // apiVersion at 0 instead of failing the status call.
            try { if (avail) apiVer = plugin.getCoreProtectAPI().APIVersion(); } catch (Throwable ignored) {}
            // The reported retention is this fixed constant and is not read from CoreProtect's
            // configuration.
            int retentionDays = 30;
            safeSendJson(exchange, 200, "{\"available\":" + avail
                + ",\"apiVersion\":" + apiVer
                + ",\"retentionDays\":" + retentionDays + "}");
        });

        gctx(server, "/api/coreprotect/worlds", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            StringBuilder sb = new StringBuilder("{\"worlds\":[");
            boolean first = true;
            // Returns every loaded world name in server order, so the client can offer valid
            // values for the "world" and "centerWorld" fields.
            for (World w : plugin.getServer().getWorlds()) {
                if (!first) sb.append(",");
                sb.append("\"").append(jsonEscape(w.getName())).append("\"");
                first = false;
            }
            sb.append("]}");
            safeSendJson(exchange, 200, sb.toString());
        });

        // Players list: currently-online (up to 50) plus recently-played
        // (up to 50, by lastPlayed DESC). OfflinePlayer.getLastPlayed is the source.
        gctx(server, "/api/coreprotect/players", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            StringBuilder sb = new StringBuilder("{\"online\":[");
            boolean first = true;
            int onlineCount = 0;
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                // Checks the cap before appending, so at most 50 online entries are written even
                // on a busier server.
                if (onlineCount >= 50) break;
                if (!first) sb.append(",");
                sb.append("{\"name\":\"").append(jsonEscape(p.getName()))
                  .append("\",\"uuid\":\"").append(p.getUniqueId().toString()).append("\"}");
                first = false;
                onlineCount++;
            }
            sb.append("],\"recent\":[");
            // Recently-played: scan OfflinePlayers with lastPlayed > (now - 30 days),
            // skip anyone currently online (dedupe).
            Set<java.util.UUID> onlineUuids = new HashSet<>();
            // Collects the full online set, not just the 50 written above, so a player online but
            // beyond the cap is still left out of "recent".
            for (Player p : plugin.getServer().getOnlinePlayers()) onlineUuids.add(p.getUniqueId());
            OfflinePlayer[] offline = plugin.getServer().getOfflinePlayers();
            // Sort by lastPlayed DESC (OfflinePlayer.getLastPlayed is a primitive long)
            java.util.Arrays.sort(offline, (a, b) -> Long.compare(b.getLastPlayed(), a.getLastPlayed()));
            int recentCount = 0;
            first = true;
            // 30 days × 86,400,000 ms = 2,592,000,000 ms; the multiplication uses long literals so
            // it does not overflow int.
            long thirtyDaysAgo = System.currentTimeMillis() - (30L * 86400_000L);
            for (OfflinePlayer op : offline) {
                if (recentCount >= 50) break;
                // Offline players with no known name are skipped before the age test, so they
                // never end the scan early.
                if (op.getName() == null || op.getName().isEmpty()) continue;
                if (onlineUuids.contains(op.getUniqueId())) continue; // dedupe with online
                // Every later entry is at least as old as this one, so stopping here finds no
                // fewer matches than a full scan would.
                if (op.getLastPlayed() < thirtyDaysAgo) break; // sorted DESC, so we can break here
                if (!first) sb.append(",");
                sb.append("{\"name\":\"").append(jsonEscape(op.getName()))
                  .append("\",\"uuid\":\"").append(op.getUniqueId().toString())
                  .append("\",\"lastSeen\":").append(op.getLastPlayed()).append("}");
                first = false;
                recentCount++;
            }
            sb.append("]}");
            safeSendJson(exchange, 200, sb.toString());
        });

        // CSV export: writes directly to the response. Body shape mirrors
        // /api/coreprotect:lookup — same filters, just response is text/csv.
        gctx(server, "/api/coreprotect/csv", this::handleCoreProtectCsv);
    }

    private void handleCoreProtect(HttpExchange exchange) throws IOException {
        if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
        // Non-POST requests get a bare 405 with no body; -1 tells HttpExchange there is no
        // response body.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        // Reported with status 200 and available:false, so clients tell a missing plugin apart
        // from a failed request by the body, not the status.
        if (plugin.getCoreProtectAPI() == null) { safeSendJson(exchange, 200, "{\"error\":\"CoreProtect not available\",\"available\":false}"); return; }
        // The whole body is read once here and passed as a string to every sub-handler, which each
        // re-extract their own fields.
        String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
        String action = extractJsonString(body, "action");
        if (action == null || action.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"Missing action\"}"); return; }

        // Map each action to its specific perm so lookups can be granted
        // without granting destructive rollback, etc.
        // Unknown actions are rejected before any permission check.
        String permKey;
        // Action names match case-insensitively, so "Rollback" and "rollback" need the same
        // permission; both lookup variants share coreprotect.lookup.
        switch (action.toLowerCase()) {
            case "lookup":
            case "lookup-block": permKey = "coreprotect.lookup"; break;
            case "rollback":     permKey = "coreprotect.rollback"; break;
            case "restore":      permKey = "coreprotect.restore"; break;
            case "inspect":      permKey = "coreprotect.inspect"; break;
            case "purge":        permKey = "coreprotect.purge"; break;
            default:
                safeSendJson(exchange, 400, "{\"error\":\"Invalid CoreProtect action\"}");
                return;
        }
        // requirePermission is expected to send its own refusal response, so the handler only
        // returns when it fails.
        if (!requirePermission(exchange, permKey)) return;

        try {
            // Failures inside the scheduled tasks are already turned into error JSON; what reaches
            // the catch below is mainly a timeout or interruption from future.get, or an I/O
            // error, and it becomes a 500 via safeError.
            switch (action.toLowerCase()) {
                case "lookup":        handleCpLookup(exchange, body, false); break;
                case "lookup-block":  handleCpBlockLookup(exchange, body); break;
                case "rollback":      handleCpRollbackOrRestore(exchange, body, true); break;
                case "restore":       handleCpRollbackOrRestore(exchange, body, false); break;
                case "inspect":       handleCpInspect(exchange, body); break;
                case "purge":         handleCpPurge(exchange, body); break;
                default:              safeSendJson(exchange, 400, "{\"error\":\"Invalid CoreProtect action\"}");
            }
        } catch (Exception e) { safeError(e, exchange, 500); }
    }

    // ─── CSV export ───────────────────────────────────────────────────────
    // Body=search params; response=text/csv stream. Caps rows at 5000 per
    // export. Headers: ts_iso, ts_ms, player,
    // action, actionId, type, world, x, y, z, rolledBack.
    private void handleCoreProtectCsv(HttpExchange exchange) throws IOException {
        if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        // CSV export is treated as a lookup and needs only coreprotect.lookup, the same as the
        // JSON lookup.
        if (!requirePermission(exchange, "coreprotect.lookup")) return;
        if (plugin.getCoreProtectAPI() == null) { safeSendJson(exchange, 200, "{\"error\":\"CoreProtect not available\"}"); return; }
        String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
        try {
            java.util.concurrent.CompletableFuture<java.util.List<String[]>> future = new java.util.concurrent.CompletableFuture<>();
            // The lookup runs on the main server thread; exceptions there, such as "World not
            // found" from parseCpQuery, complete the future exceptionally, so future.get throws
            // and control goes to the catch with a 500.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Capped at 5000 rows; unlike the JSON lookup, the body's "limit" field is ignored
                // here.
                try { future.complete(runCpPerformLookup(body, 5000)); }
                catch (Throwable t) { future.completeExceptionally(t); }
            });
            // Blocks this HTTP thread for at most 15 seconds; a timeout raises TimeoutException
            // before any headers have been sent.
            java.util.List<String[]> results = future.get(15, java.util.concurrent.TimeUnit.SECONDS);
            // The millisecond suffix gives each download a distinct file name.
            String fname = "coreprotect-export-" + System.currentTimeMillis() + ".csv";
            exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fname + "\"");
            // A length of 0 makes HttpExchange use chunked transfer, so rows can be streamed
            // without knowing the total size first.
            exchange.sendResponseHeaders(200, 0);
            // Closing the writer also closes the response body stream, which ends the chunked
            // response.
            try (java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(
                exchange.getResponseBody(), java.nio.charset.StandardCharsets.UTF_8)) {
                w.write("ts_iso,ts_ms,player,action,actionId,type,world,x,y,z,rolledBack\n");
                if (results != null) {
                    // SimpleDateFormat is not thread-safe, so one instance is created per request;
                    // it is pinned to UTC so ts_iso matches ts_ms on any server time zone.
                    java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    for (String[] row : results) {
                        // Each row is parsed on its own, and a row that fails to parse is dropped
                        // silently, so the export may contain fewer rows than the lookup returned.
                        try {
                            CoreProtectAPI.ParseResult pr = plugin.getCoreProtectAPI().parseResult(row);
                            long ts = pr.getTimestamp();
                            String tsIso = iso.format(new java.util.Date(ts));
                            // Free-text fields go through csvCell, while numeric fields and the
                            // boolean are written raw because they cannot contain separators.
                            w.write(csvCell(tsIso) + "," + ts + ","
                                + csvCell(pr.getPlayer()) + ","
                                + csvCell(pr.getActionString()) + ","
                                + pr.getActionId() + ","
                                + csvCell(pr.getType() != null ? pr.getType().name() : "") + ","
                                + csvCell(pr.worldName()) + ","
                                + pr.getX() + "," + pr.getY() + "," + pr.getZ() + ","
                                + (pr.isRolledBack() ? "true" : "false") + "\n");
                        } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            safeError(e, exchange, 500);
        }
    }

    /**
     * Returns a CSV field: null becomes empty, and a value containing a comma, quote, CR or LF is
     * wrapped in quotes with inner quotes doubled, e.g. a"b,c becomes "a""b,c".
     */
    private String csvCell(String s) {
        if (s == null) return "";
        boolean needsQuote = s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r");
        if (!needsQuote) return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    // ─── Single-block inspect lookup ──────────────────────────────────────
    private void handleCpBlockLookup(HttpExchange exchange, String body) throws Exception {
        String time = extractJsonString(body, "time");
        // Defaults to 30 days here, while the filtered lookup in parseCpQuery defaults to 1 hour.
        int seconds = parseTimeToSeconds(time != null && !time.isEmpty() ? time : "30d");
        String xStr = extractJsonString(body, "x");
        String yStr = extractJsonString(body, "y");
        String zStr = extractJsonString(body, "z");
        String worldName = extractJsonString(body, "world");
        // Only the presence of x/y/z is checked on this thread; a non-numeric value throws
        // NumberFormatException inside the task and comes back as error JSON with status 200.
        if (xStr == null || yStr == null || zStr == null || xStr.isEmpty() || yStr.isEmpty() || zStr.isEmpty()) {
            safeSendJson(exchange, 400, "{\"error\":\"Missing x/y/z\"}"); return;
        }
        java.util.concurrent.CompletableFuture<String> future = new java.util.concurrent.CompletableFuture<>();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // With no world named, the first loaded world is used; with an unknown name,
                // getWorld returns null and the request gets a "World not found" error.
                org.bukkit.World bWorld = (worldName != null && !worldName.isEmpty()) ? plugin.getServer().getWorld(worldName) : plugin.getServer().getWorlds().get(0);
                if (bWorld == null) { future.complete("{\"error\":\"World not found\"}"); return; }
                org.bukkit.block.Block block = bWorld.getBlockAt(Integer.parseInt(xStr), Integer.parseInt(yStr), Integer.parseInt(zStr));
                // blockLookup takes the lookback window in seconds, e.g. "30d" gives 2,592,000.
                java.util.List<String[]> results = plugin.getCoreProtectAPI().blockLookup(block, seconds);
                // parsed=false renders each raw CoreProtect row as an array of strings instead of
                // a parsed object.
                future.complete(buildCpResultsJson(results, false));
            } catch (Throwable t) { future.complete("{\"error\":\"" + jsonEscape(String.valueOf(t.getMessage())) + "\"}"); }
        });
        // Waits at most 10 seconds; every outcome of the task, including errors, is sent with
        // status 200.
        safeSendJson(exchange, 200, future.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    // ─── Shared lookup (single block or rich CoreProtectAPI) ─────────────
    // x/y/z alone uses the single-block path.
    // If body has ANY other filter (users/actions/blocks/radius), the rich
    // performLookup path is used so the filters take effect.
    // When countOnly is true, returns just {available, countOnly, count, truncated}
    // and drops the per-row payload.
    private void handleCpLookup(HttpExchange exchange, String body, boolean countOnly) throws Exception {
        String xStr = extractJsonString(body, "x");
        String yStr = extractJsonString(body, "y");
        String zStr = extractJsonString(body, "z");

        java.util.List<String> users = extractJsonStringArray(body, "users");
        java.util.List<String> actionStrs = extractJsonStringArray(body, "actions");
        // The time field alone does not count as a filter, so a body with only x/y/z and time
        // still goes to the single-block path.
        boolean hasRichFilter =
               !users.isEmpty()
            || !actionStrs.isEmpty()
            || !extractJsonStringArray(body, "excludeUsers").isEmpty()
            || !extractJsonStringArray(body, "restrictBlocks").isEmpty()
            || !extractJsonStringArray(body, "excludeBlocks").isEmpty()
            || extractJsonInt(body, "radius", 0) > 0;

        // On the filtered path, x/y/z are not used; parseCpQuery builds the center from
        // centerX/centerY/centerZ instead.
        if (!hasRichFilter && xStr != null && !xStr.isEmpty() && yStr != null && !yStr.isEmpty() && zStr != null && !zStr.isEmpty()) {
            handleCpBlockLookup(exchange, body); return;
        }
        boolean wantCount = countOnly || extractJsonBool(body, "countOnly", false);
        // The client's limit defaults to 200 and is capped at 1000, e.g. 5000 becomes 1000.
        int limit = Math.min(extractJsonInt(body, "limit", 200), 1000);

        java.util.concurrent.CompletableFuture<String> future = new java.util.concurrent.CompletableFuture<>();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                java.util.List<String[]> results = runCpPerformLookup(body, limit);
                if (wantCount) {
                    int n = results == null ? 0 : results.size();
                    future.complete("{\"available\":true,\"countOnly\":true,\"count\":" + n
                        + ",\"truncated\":" + (n >= limit) + "}");
                } else {
                    // The full result list goes through buildCpResultsJson with parsed=true.
                    future.complete(buildCpResultsJson(results, true));
                }
            } catch (Throwable t) {
                future.complete("{\"error\":\"" + jsonEscape(String.valueOf(t.getMessage())) + "\"}");
            }
        });
        safeSendJson(exchange, 200, future.get(15, java.util.concurrent.TimeUnit.SECONDS));
    }

    // ─── Rollback / Restore ───────────────────────────────────────────────
    private void handleCpRollbackOrRestore(HttpExchange exchange, String body, boolean isRollback) throws Exception {
        // A dry run only counts matching rows with performLookup and changes no blocks and writes
        // no audit entry.
        boolean dryRun = extractJsonBool(body, "dryRun", false);
        // Admin identity and client IP are captured on the HTTP thread, before the task is
        // scheduled, because the task has no access to the exchange.
        DashboardAdmins.Admin me = getCurrentAdmin(exchange);
        Long byAdminId = me != null ? me.id : null;
        String adminName = me != null ? me.username : "(unknown)";
        String ip = clientIpFor(exchange);
        String label = isRollback ? "rollback" : "restore";

        java.util.concurrent.CompletableFuture<String> future = new java.util.concurrent.CompletableFuture<>();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                if (dryRun) {
                    int n = 0;
                    java.util.List<String[]> preview = runCpPerformLookup(body, 5000);
                    if (preview != null) n = preview.size();
                    // Uses the same 5000-row cap as CSV export; truncated is true when the count
                    // reaches that cap.
                    future.complete("{\"dryRun\":true,\"count\":" + n + ",\"truncated\":" + (n >= 5000) + "}");
                    return;
                }
                java.util.List<String[]> results = isRollback ? runCpPerformRollback(body) : runCpPerformRestore(body);
                int n = results == null ? 0 : results.size();
                // The audit stores a compact summary of the filters rather than the raw body.
                String paramsSummary = summarizeCpBody(body);
                if (db != null) {
                    // The audit entry is written only after the rollback or restore call returns,
                    // and it records the affected row count as "rows=n".
                    db.logDashboardAudit(byAdminId, adminName, "coreprotect." + label,
                        paramsSummary, "rows=" + n, ip);
                }
                future.complete("{\"success\":true,\"action\":\"" + label + "\",\"count\":" + n
                    + ",\"params\":\"" + jsonEscape(paramsSummary) + "\"}");
            } catch (Throwable t) {
                future.complete("{\"error\":\"" + jsonEscape(String.valueOf(t.getMessage())) + "\"}");
            }
        });
        // The longest timeout in this handler, 60 seconds, because rollback and restore change
        // blocks on the main thread.
        safeSendJson(exchange, 200, future.get(60, java.util.concurrent.TimeUnit.SECONDS));
    }

    // ─── Inspect toggle ───────────────────────────────────────────────────
    // Toggles CoreProtect's inspector mode for the target player by
    // dispatching "co inspect" with the (online) target as sender.
    // Response reports success + player name, not the prior state.
    private void handleCpInspect(HttpExchange exchange, String body) throws Exception {
        String playerName = extractJsonString(body, "player");
        DashboardAdmins.Admin me = getCurrentAdmin(exchange);
        Long byAdminId = me != null ? me.id : null;
        String adminName = me != null ? me.username : "(unknown)";
        String ip = clientIpFor(exchange);
        java.util.concurrent.CompletableFuture<String> future = new java.util.concurrent.CompletableFuture<>();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                org.bukkit.entity.Player target = null;
                if (playerName != null && !playerName.isEmpty()) {
                    // An exact name match is tried first; Bukkit's getPlayer then falls back to
                    // matching a partial name.
                    target = plugin.getServer().getPlayerExact(playerName);
                    if (target == null) target = plugin.getServer().getPlayer(playerName);
                }
                if (target == null) {
                    future.complete("{\"error\":\"Player must be online to toggle inspector — currently no online match for '" + jsonEscape(playerName != null ? playerName : "") + "'\"}");
                    return;
                }
                // Dispatch with sender=target so the toggle applies to that player.
                Bukkit.dispatchCommand((org.bukkit.command.CommandSender) target, "co inspect");
                if (db != null) {
                    // The audit records the target's resolved name, not the name that was
                    // requested.
                    db.logDashboardAudit(byAdminId, adminName, "coreprotect.inspect",
                        target.getName(), "toggled", ip);
                }
                future.complete("{\"success\":true,\"toggled\":true,\"player\":\"" + jsonEscape(target.getName()) + "\"}");
            } catch (Throwable t) {
                future.complete("{\"error\":\"" + jsonEscape(String.valueOf(t.getMessage())) + "\"}");
            }
        });
        // A short 5-second wait, since the task only dispatches one command.
        safeSendJson(exchange, 200, future.get(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    // ─── Purge ────────────────────────────────────────────────────────────
    // Runs the /co purge command via the server's console sender. Wipes
    // permanently; always requires explicit confirm:true.
    private void handleCpPurge(HttpExchange exchange, String body) throws Exception {
        String time = extractJsonString(body, "time");
        if (time == null || time.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"Missing time (e.g. '30d')\"}"); return; }
        boolean confirm = extractJsonBool(body, "confirm", false);
        // Without confirm:true, nothing runs and only a warning echoing the time is returned; this
        // happens before the time format is checked.
        if (!confirm) {
            safeSendJson(exchange, 200, "{\"requiresConfirm\":true,\"time\":\"" + jsonEscape(time) + "\",\"warning\":\"Permanently deletes log rows older than " + jsonEscape(time) + ". Cannot be undone.\"}");
            return;
        }
        DashboardAdmins.Admin me = getCurrentAdmin(exchange);
        Long byAdminId = me != null ? me.id : null;
        String adminName = me != null ? me.username : "(unknown)";
        String ip = clientIpFor(exchange);
        // Validate time: only digits and s/m/h/d/w characters
        if (!time.matches("[0-9smhdw]+")) {
            safeSendJson(exchange, 400, "{\"error\":\"Invalid time string — only digits + s/m/h/d/w allowed\"}");
            return;
        }
        String cmd = "co purge t:" + time;
        java.util.concurrent.CompletableFuture<String> future = new java.util.concurrent.CompletableFuture<>();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // Dispatched as the console, so the dashboard user's permission, not any player's,
                // governs the purge; the response reports that the command was dispatched, not
                // what it deleted.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                if (db != null) {
                    db.logDashboardAudit(byAdminId, adminName, "coreprotect.purge",
                        time, "dispatched: /" + cmd, ip);
                }
                future.complete("{\"success\":true,\"command\":\"" + jsonEscape(cmd) + "\"}");
            } catch (Throwable t) {
                future.complete("{\"error\":\"" + jsonEscape(String.valueOf(t.getMessage())) + "\"}");
            }
        });
        safeSendJson(exchange, 200, future.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    // ─── CoreProtectAPI call helpers ──────────────────────────────────────
    private java.util.List<String[]> runCpPerformLookup(String body, int cap) {
        CpQuery q = parseCpQuery(body);
        java.util.List<String[]> r = plugin.getCoreProtectAPI().performLookup(
            q.seconds, q.users, q.excludeUsers, q.restrictBlocks, q.excludeBlocks,
            q.actionList, q.radius, q.center);
        // subList returns a view of the first cap rows instead of a copy; a list of 7000 with cap
        // 5000 gives 5000 rows.
        if (r != null && r.size() > cap) return r.subList(0, cap);
        return r;
    }

    /**
     * Shares parseCpQuery with lookup, so a dry-run preview and the real rollback use the same
     * filters.
     */
    private java.util.List<String[]> runCpPerformRollback(String body) {
        CpQuery q = parseCpQuery(body);
        return plugin.getCoreProtectAPI().performRollback(
            q.seconds, q.users, q.excludeUsers, q.restrictBlocks, q.excludeBlocks,
            q.actionList, q.radius, q.center);
    }

    private java.util.List<String[]> runCpPerformRestore(String body) {
        CpQuery q = parseCpQuery(body);
        return plugin.getCoreProtectAPI().performRestore(
            q.seconds, q.users, q.excludeUsers, q.restrictBlocks, q.excludeBlocks,
            q.actionList, q.radius, q.center);
    }

    /**
     * Holds the eight arguments in the order performLookup, performRollback and performRestore
     * take them; center may be null when radius is 0.
     */
    private static class CpQuery {
        int seconds; java.util.List<String> users; java.util.List<String> excludeUsers;
        java.util.List<Object> restrictBlocks; java.util.List<Object> excludeBlocks;
        java.util.List<Integer> actionList; int radius; org.bukkit.Location center;
    }

    private CpQuery parseCpQuery(String body) {
        CpQuery q = new CpQuery();
        String time = extractJsonString(body, "time");
        // Defaults to 1 hour when time is absent, so an empty body looks back 3600 seconds.
        q.seconds = parseTimeToSeconds(time != null && !time.isEmpty() ? time : "1h");
        // Users: new `users` array; keeps legacy single `player` for back-compat.
        q.users = extractJsonStringArray(body, "users");
        q.excludeUsers = extractJsonStringArray(body, "excludeUsers");
        String legacyPlayer = extractJsonString(body, "player");
        // The single "player" field is used only when the "users" array is empty; it is never
        // merged with that array.
        if ((q.users == null || q.users.isEmpty())
            && legacyPlayer != null && !legacyPlayer.isEmpty()) {
            q.users = new java.util.ArrayList<>(); q.users.add(legacyPlayer);
        }
        // Blocks: CoreProtect's API takes List<Object> for block-include/exclude.
        // Map string names to Material.
        q.restrictBlocks = mapBlockNamesToMaterials(extractJsonStringArray(body, "restrictBlocks"));
        q.excludeBlocks = mapBlockNamesToMaterials(extractJsonStringArray(body, "excludeBlocks"));
        // Actions: string names → action id ints.
        // Accepts ["break","place","interact","kill"] and their aliases.
        // Unknown tokens are skipped.
        java.util.List<String> actionStrs = extractJsonStringArray(body, "actions");
        // An empty action list is passed through as empty; no default action ids are added here.
        q.actionList = mapActionNamesToIds(actionStrs);
        // Radius (clamped to 0..1000) + center. Center defaults to the first
        // world at 0/64/0 when no centerWorld is given.
        q.radius = Math.max(0, Math.min(1000, extractJsonInt(body, "radius", 0)));
        String cx = extractJsonString(body, "centerX");
        String cy = extractJsonString(body, "centerY");
        String cz = extractJsonString(body, "centerZ");
        String cw = extractJsonString(body, "centerWorld");
        // An unknown centerWorld name yields null and is not replaced by the first world.
        org.bukkit.World w = (cw != null && !cw.isEmpty()) ? plugin.getServer().getWorld(cw)
                                                            : (plugin.getServer().getWorlds().isEmpty() ? null : plugin.getServer().getWorlds().get(0));
        // Missing or unparseable center coordinates fall back to 0, 64 and 0 one by one, so a
        // partly given center is still built.
        double x = parseDoubleOr(cx, 0), y = parseDoubleOr(cy, 64), z = parseDoubleOr(cz, 0);
        // When the named world does not exist, or no worlds are loaded, center stays null.
        // A radius without a center is rejected rather than widened to every world.
        if (w != null) q.center = new org.bukkit.Location(w, x, y, z);
        else if (q.radius > 0) throw new IllegalArgumentException("World not found");
        return q;
    }

    /**
     * Returns the default on null, empty or non-numeric input instead of throwing.
     */
    private double parseDoubleOr(String s, double def) {
        if (s == null || s.isEmpty()) return def;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return def; }
    }

    private java.util.List<Object> mapBlockNamesToMaterials(java.util.List<String> names) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        if (names == null) return out;
        for (String n : names) {
            if (n == null || n.isEmpty()) continue;
            try {
                // Names are upper-cased before matching, so "stone" and "STONE" both resolve to
                // the same Material; a null result is skipped.
                Material m = Material.matchMaterial(n.toUpperCase());
                if (m != null) out.add(m);
            } catch (Throwable ignored) {}
        }
        return out;
    }

    // User-facing action names → CoreProtect's action ids:
    // 0=break, 1=place, 2=click, 3=kill. Duplicates are dropped.
    private java.util.List<Integer> mapActionNamesToIds(java.util.List<String> names) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        // Returns a new empty list for null or empty input, so callers never receive null.
        if (names == null || names.isEmpty()) return out;
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (String n : names) {
            if (n == null) continue;
            int id = -1;
            switch (n.toLowerCase()) {
                case "break":
                case "removal":  id = 0; break;
                case "place":
                case "placement": id = 1; break;
                case "interact":
                case "click":    id = 2; break;
                case "kill":     id = 3; break;
            }
            // The seen set keeps the first occurrence of each id in request order, e.g.
            // ["place","PLACEMENT","kill","break"] gives [1, 3, 0].
            if (id >= 0 && seen.add(id)) out.add(id);
        }
        return out;
    }

    /**
     * Builds an audit string such as "t=2h,u=a|b,r=10,a=break"; users, radius and actions appear
     * only when present, while "t=" is always written, and a null time is appended as "null".
     */
    private String summarizeCpBody(String body) {
        StringBuilder s = new StringBuilder();
        s.append("t=").append(extractJsonString(body, "time"));
        java.util.List<String> users = extractJsonStringArray(body, "users");
        if (!users.isEmpty()) s.append(",u=").append(String.join("|", users));
        int radius = extractJsonInt(body, "radius", 0);
        if (radius > 0) s.append(",r=").append(radius);
        java.util.List<String> actions = extractJsonStringArray(body, "actions");
        if (!actions.isEmpty()) s.append(",a=").append(String.join("|", actions));
        return s.toString();
    }

    /**
     * With parsed=true each row becomes an object built from CoreProtect's ParseResult; with
     * parsed=false each row is emitted as an array of escaped strings with null cells as "".
     */
    private String buildCpResultsJson(java.util.List<String[]> results, boolean parsed) {
        StringBuilder sb = new StringBuilder("{\"available\":true,\"results\":[");
        if (results != null && !results.isEmpty()) {
            boolean first = true;
            for (String[] row : results) {
                if (!first) sb.append(",");
                if (parsed) {
                    // rich lookup rows -- parse via CoreProtectAPI.ParseResult.
                    // Emit player + timestamp + action + type + coords + worldName.
                    try {
                        CoreProtectAPI.ParseResult pr = plugin.getCoreProtectAPI().parseResult(row);
                        sb.append("{\"ts\":").append(pr.getTimestamp());
                        sb.append(",\"player\":\"").append(jsonEscape(safe(pr.getPlayer()))).append("\"");
                        sb.append(",\"action\":\"").append(jsonEscape(safe(pr.getActionString()))).append("\"");
                        sb.append(",\"actionId\":").append(pr.getActionId());
                        sb.append(",\"type\":\"").append(jsonEscape(pr.getType() != null ? pr.getType().name() : "")).append("\"");
                        sb.append(",\"world\":\"").append(jsonEscape(safe(pr.worldName()))).append("\"");
                        sb.append(",\"x\":").append(pr.getX());
                        sb.append(",\"y\":").append(pr.getY());
                        sb.append(",\"z\":").append(pr.getZ());
                        sb.append(",\"rolledBack\":").append(pr.isRolledBack());
                        sb.append("}");
                    } catch (Throwable t) {
                        sb.append("{\"error\":\"parse-failed\"}");
                    }
                } else {
                    sb.append("[");
                    for (int j = 0; j < row.length; j++) {
                        if (j > 0) sb.append(",");
                        sb.append("\"").append(jsonEscape(row[j] != null ? row[j] : "")).append("\"");
                    }
                    sb.append("]");
                }
                first = false;
            }
        }
        // count is the size of the list passed in, which for the filtered lookup is already capped
        // by the limit.
        sb.append("],\"count\":").append(results != null ? results.size() : 0).append("}");
        return sb.toString();
    }

    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * The last character is read as the unit: "2h" gives 7200 and "15m" gives 900. With no unit
     * letter, such as "90", the default branch parses the whole string as seconds (90). Empty or
     * unparseable input falls back to 3600.
     */
    private int parseTimeToSeconds(String time) {
        if (time == null || time.isEmpty()) return 3600;
        try {
            char unit = time.charAt(time.length()-1);
            int val = Integer.parseInt(time.substring(0, time.length()-1));
            switch (unit) {
                case 's': return val;
                case 'm': return val * 60;
                case 'h': return val * 3600;
                case 'd': return val * 86400;
                default:  return Integer.parseInt(time);
            }
        } catch (NumberFormatException e) { return 3600; }
    }
}
