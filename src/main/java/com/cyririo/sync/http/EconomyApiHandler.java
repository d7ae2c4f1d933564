/*
 * Registers the economy admin HTTP endpoints on the JDK HttpServer and serves each one with a
 * lambda that checks authorization and the HTTP method, reads the query string or body, and calls
 * the database, economy, kit and trade managers. Every response is JSON or CSV built by hand, with
 * jsonEscape or csvEscape applied to string values. Work that reads the world or changes the
 * plugin config on the main thread is queued with the Bukkit scheduler, and the HTTP thread waits
 * on a CountDownLatch with a timeout while the task fills arrays or lists it shares with the
 * handler. Mutating endpoints write an audit row through db.logAudit, and balance edits also write
 * a ledger row. Request bodies are read with regex and indexOf scans rather than a JSON library,
 * so the regex and indexOf scans in this class use the first occurrence of each key they look for.
 */
package com.cyririo.sync.http;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.EconomyEventManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * /api/economy/* — balance administration (overview, accounts, pending,
 * give/take/set/reset), ledger queries and CSV exports, admin and player
 * shop management including orphan verify+purge, economy config, bonus
 * events, KitManager integration (kit pricing, inspect/create/delete), the
 * GUI shop config, trades and login streaks. The give/take/set/reset
 * endpoints share handleEconomyAction; the {@code action} string selects
 * the behavior via a switch inside it.
 */
public class EconomyApiHandler extends BaseApiHandler {
    /**
     * Hands the plugin, database manager and shared HTTP state to BaseApiHandler; the handlers
     * below reach them as plugin and db. Nothing is bound to the server until registerEndpoints is
     * called.
     */
    public EconomyApiHandler(NovaSyncPlugin plugin, DatabaseManager db,
                             HttpSharedState state) {
        super(plugin, db, state);
    }

    /**
     * Binds every economy path to its handler through gctx. The handlers run on the HTTP server's
     * threads rather than the Bukkit main thread, which is why the ones that touch blocks, kits or
     * config hand work to the scheduler. Each handler returns right after sending its response, so
     * no path sends twice.
     */
    @Override
    public void registerEndpoints(HttpServer server) {
            /* ── NovaEconomy admin ──────────────────────────────────────────
             *   - overview: total/count/pending stats.
             *   - accounts: paginated balance dump, search-filtered.
             *   - pending: deposit-for-offline-player rows still waiting
             *     to be paid out.
             *   - give / take / set / reset: live balance edits. All four go
             *     through audit_log + ledger so they're traceable. The ledger
             *     row uses source 'admin_<action>' so admin changes can be
             *     told apart from organic earn/spend traffic. */
            gctx(server, "/api/economy/overview", exchange -> {
                // A null session ends the handler at once; this lambda writes nothing more for an
                // unauthorized caller.
                if (requireAdminSession(exchange) == null) return;
                try {
                    // A missing EconomyManager is answered with status 200 and enabled false plus
                    // a reason, so the dashboard can show a disabled state instead of treating it
                    // as a request failure.
                    com.cyririo.sync.EconomyManager eco = plugin.getEconomyManager();
                    if (eco == null) { safeSendJson(exchange, 200, "{\"enabled\":false,\"reason\":\"economyManager null\"}"); return; }
                    // Pending-deposit count: query DatabaseManager directly.
                    int pendingCount = 0;
                    // The pending lookup sits in its own catch of Throwable, so a database failure
                    // here leaves pendingCount at 0 and the rest of the overview is still
                    // returned.
                    try {
                        DatabaseManager dbm = plugin.getDatabaseManager();
                        // The count is the size of the list returned by getAllPendingDeposits for
                        // the argument 500, not a separate count query.
                        if (dbm != null) pendingCount = dbm.getAllPendingDeposits(500).size();
                    } catch (Throwable ignored) {}
                    // Numbers and booleans are appended raw, strings go through jsonEscape inside
                    // literal quotes, so the three currency names cannot break the JSON.
                    StringBuilder sb = new StringBuilder("{");
                    sb.append("\"enabled\":").append(eco.isEnabled());
                    sb.append(",\"totalBalance\":").append(eco.getTotalBalance());
                    sb.append(",\"accountCount\":").append(eco.getAccountCount());
                    sb.append(",\"pendingCount\":").append(pendingCount);
                    sb.append(",\"startingBalance\":").append(eco.getStartingBalance());
                    sb.append(",\"maxBalance\":").append(eco.getMaxBalance());
                    sb.append(",\"currencySymbol\":\"").append(jsonEscape(eco.getCurrencySymbol())).append("\"");
                    sb.append(",\"currencyName\":\"").append(jsonEscape(eco.getCurrencyName())).append("\"");
                    sb.append(",\"currencyNamePlural\":\"").append(jsonEscape(eco.getCurrencyNamePlural())).append("\"");
                    sb.append("}");
                    safeSendJson(exchange, 200, sb.toString());
                } catch (Exception e) { safeError(e, exchange, 500); }
            });
            // Paginated account dump. Missing or unparsable limit and offset fall back to 50 and 0
            // without an error and are not clamped here; for example limit=abc&offset=20 gives
            // limit 50 and offset 20.
            gctx(server, "/api/economy/accounts", exchange -> {
                if (requireAdminSession(exchange) == null) return;
                try {
                    com.cyririo.sync.EconomyManager eco = plugin.getEconomyManager();
                    // Without an economy manager the reply is an empty accounts array with status
                    // 200 and no total field.
                    if (eco == null) { safeSendJson(exchange, 200, "{\"accounts\":[]}"); return; }
                    Map<String,String> q = parseQueryParams(exchange.getRequestURI().getRawQuery());
                    String search = q.getOrDefault("search", "");
                    int limit = 50, offset = 0;
                    try { limit = Integer.parseInt(q.getOrDefault("limit", "50")); } catch (NumberFormatException ignored) {}
                    try { offset = Integer.parseInt(q.getOrDefault("offset", "0")); } catch (NumberFormatException ignored) {}
                    // The search text, limit and offset are passed straight to EconomyManager;
                    // filtering and ordering happen there.
                    java.util.List<com.cyririo.sync.EconomyManager.Account> rows = eco.getAllAccounts(search, limit, offset);
                    StringBuilder sb = new StringBuilder("{\"accounts\":[");
                    boolean first = true;
                    for (com.cyririo.sync.EconomyManager.Account a : rows) {
                        if (!first) sb.append(",");
                        first = false;
                        // A null name is written as an empty string so every account object keeps
                        // a string-typed name field.
                        sb.append("{\"uuid\":\"").append(jsonEscape(a.uuid()))
                          .append("\",\"name\":\"").append(jsonEscape(a.name() != null ? a.name() : ""))
                          .append("\",\"balance\":").append(a.balance())
                          .append(",\"updatedAt\":").append(a.updatedAt())
                          .append("}");
                    }
                    // total comes from getAccountCount, which takes no search argument, so it
                    // counts accounts independently of the search filter and the current page.
                    sb.append("],\"total\":").append(eco.getAccountCount()).append("}");
                    safeSendJson(exchange, 200, sb.toString());
                } catch (Exception e) { safeError(e, exchange, 500); }
            });
            gctx(server, "/api/economy/pending", exchange -> {
                if (requireAdminSession(exchange) == null) return;
                try {
                    DatabaseManager dbm = plugin.getDatabaseManager();
                    // A missing DatabaseManager gives an empty pending array with status 200.
                    if (dbm == null) { safeSendJson(exchange, 200, "{\"pending\":[]}"); return; }
                    java.util.List<java.util.Map<String, Object>> rows = dbm.getAllPendingDeposits(500);
                    StringBuilder sb = new StringBuilder("{\"pending\":[");
                    boolean first = true;
                    for (java.util.Map<String, Object> r : rows) {
                        if (!first) sb.append(",");
                        first = false;
                        // id, amount and tsMs are appended through StringBuilder.append(Object),
                        // so a missing key becomes the bare JSON literal null; string fields pass
                        // through String.valueOf, where a missing value becomes the quoted text
                        // "null".
                        sb.append("{\"id\":").append(r.get("id"))
                          .append(",\"targetUuid\":\"").append(jsonEscape(String.valueOf(r.get("targetUuid"))))
                          .append("\",\"targetName\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("targetName",""))))
                          .append("\",\"amount\":").append(r.get("amount"))
                          .append(",\"fromName\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("fromName",""))))
                          .append("\",\"fromNode\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("fromNode",""))))
                          .append("\",\"tsMs\":").append(r.get("tsMs"))
                          .append("}");
                    }
                    sb.append("]}");
                    safeSendJson(exchange, 200, sb.toString());
                } catch (Exception e) { safeError(e, exchange, 500); }
            });
            // give/take/set/reset — share a single helper that parses
            // {name, amount} and dispatches to EconomyManager on the main
            // thread. Returns a short JSON envelope with the new balance.
            gctx(server, "/api/economy/give",  exchange -> handleEconomyAction(exchange, "give"));
            // The four routes only fix the action string; authorization, method check, body
            // parsing, the main-thread call, auditing and the ledger row all live in
            // handleEconomyAction.
            gctx(server, "/api/economy/take",  exchange -> handleEconomyAction(exchange, "take"));
            gctx(server, "/api/economy/set",   exchange -> handleEconomyAction(exchange, "set"));
            gctx(server, "/api/economy/reset", exchange -> handleEconomyAction(exchange, "reset"));

            /* ── Economy ledger / shops ─────────────────────────────────────
             *   - ledger: paginated dump of ledger rows, with filters for
             *     source/player/direction.
             *   - shops: admin sign shops plus a paginated, filterable list
             *     of player-owned shops. Player rows include owner + chest
             *     coords. */
            gctx(server, "/api/economy/ledger", exchange -> {
                // Read-only ledger listing; any method other than GET is refused with 405 before
                // the query string is parsed.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}"); return;
                }
                // A request without a query string has a null raw query, so it is turned into an
                // empty string before parsing; every filter then defaults to an empty string.
                Map<String, String> qp = parseQueryParams(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
                String sourceFilter = qp.getOrDefault("source", "");
                String playerFilter = qp.getOrDefault("player", "");
                String dirFilter    = qp.getOrDefault("direction", "");
                int limit = 50, offset = 0;
                try { limit = Integer.parseInt(qp.getOrDefault("limit", "50")); } catch (NumberFormatException ignored) {}
                try { offset = Integer.parseInt(qp.getOrDefault("offset", "0")); } catch (NumberFormatException ignored) {}
                // The count and the page query take the same three filters, so total is the size
                // of the filtered set and the panel can compute pages from it; for example total
                // 130 with limit 50 gives three pages.
                long total = db.countLedger(sourceFilter, playerFilter, dirFilter);
                java.util.List<java.util.Map<String, Object>> rows =
                    db.getLedger(sourceFilter, playerFilter, dirFilter, limit, offset);
                StringBuilder json = new StringBuilder("{\"total\":").append(total)
                    .append(",\"limit\":").append(limit)
                    .append(",\"offset\":").append(offset)
                    .append(",\"rows\":[");
                boolean first = true;
                for (java.util.Map<String, Object> r : rows) {
                    if (!first) json.append(",");
                    first = false;
                    // id and amount are emitted unquoted as returned by the database layer, while
                    // source and direction are always quoted strings.
                    json.append("{\"id\":").append(r.get("id"))
                        .append(",\"source\":\"").append(jsonEscape(String.valueOf(r.get("source"))))
                        .append("\",\"direction\":\"").append(jsonEscape(String.valueOf(r.get("direction"))))
                        .append("\",\"amount\":").append(r.get("amount"))
                        .append(",\"actorUuid\":");
                    // The actor and target columns may be null in the row map, so each one is
                    // written as the JSON literal null rather than the quoted text "null" that
                    // String.valueOf would produce.
                    Object au = r.get("actor_uuid");
                    if (au == null) json.append("null"); else json.append("\"").append(jsonEscape(au.toString())).append("\"");
                    json.append(",\"actorName\":");
                    Object an = r.get("actor_name");
                    if (an == null) json.append("null"); else json.append("\"").append(jsonEscape(an.toString())).append("\"");
                    json.append(",\"targetUuid\":");
                    Object tu = r.get("target_uuid");
                    if (tu == null) json.append("null"); else json.append("\"").append(jsonEscape(tu.toString())).append("\"");
                    json.append(",\"targetName\":");
                    Object tn = r.get("target_name");
                    if (tn == null) json.append("null"); else json.append("\"").append(jsonEscape(tn.toString())).append("\"");
                    json.append(",\"details\":");
                    Object dt = r.get("details");
                    // details is emitted as an escaped JSON string, so any JSON stored in that
                    // column reaches the client as text, not as a nested object.
                    if (dt == null) json.append("null"); else json.append("\"").append(jsonEscape(dt.toString())).append("\"");
                    // created_at is always quoted, whatever type the database layer returns for
                    // it.
                    json.append(",\"createdAt\":\"").append(jsonEscape(String.valueOf(r.get("created_at")))).append("\"");
                    json.append("}");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });
            // Shop listing for the panel; like the ledger endpoint it accepts GET only.
            gctx(server, "/api/economy/shops", exchange -> {
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}"); return;
                }
                /* Paginate player shops. Returns up to N rows per page plus
                 * the total count + the distinct world names so the panel's
                 * filter dropdown can render without a second request.
                 * Admin shops are returned in full. */
                Map<String, String> qp = parseQueryParams(exchange.getRequestURI().getRawQuery());
                // Admin sign shops are loaded in full with no filter or paging, so every admin
                // shop appears in each response.
                java.util.List<java.util.Map<String, Object>> adminShops = db.listAllSignShops();
                String search = qp.getOrDefault("search", "");
                String kind = qp.getOrDefault("kind", "");
                String world = qp.getOrDefault("world", "");
                // sortBy and sortDir are forwarded as given to getPlayerShopsPaginated, defaulting
                // to created and desc.
                String sortBy = qp.getOrDefault("sortBy", "created");
                String sortDir = qp.getOrDefault("sortDir", "desc");
                int limit = 50, offset = 0;
                try { limit = Integer.parseInt(qp.getOrDefault("limit", "50")); } catch (NumberFormatException ignored) {}
                try { offset = Integer.parseInt(qp.getOrDefault("offset", "0")); } catch (NumberFormatException ignored) {}
                // playerTotal uses search, kind and world but not sort or paging, so it is the
                // size of the filtered set; with 120 matching shops and limit 50 the panel shows
                // three pages.
                long playerTotal = db.countPlayerShops(search, kind, world);
                java.util.List<java.util.Map<String, Object>> playerShops =
                    db.getPlayerShopsPaginated(search, kind, world, sortBy, sortDir, limit, offset);
                // The distinct world names come from a separate query and do not depend on the
                // filters, so the dropdown always lists every world that has player shops.
                java.util.List<String> worlds = db.getPlayerShopWorlds();
                StringBuilder json = new StringBuilder("{\"adminShops\":[");
                boolean first = true;
                for (java.util.Map<String, Object> r : adminShops) {
                    if (!first) json.append(",");
                    first = false;
                    // Admin shop coordinates are written as x, y and z, while player shops below
                    // use separate sign and chest coordinates.
                    json.append("{\"id\":").append(r.get("id"))
                        .append(",\"world\":\"").append(jsonEscape(String.valueOf(r.get("world"))))
                        .append("\",\"x\":").append(r.get("x"))
                        .append(",\"y\":").append(r.get("y"))
                        .append(",\"z\":").append(r.get("z"))
                        .append(",\"kind\":\"").append(jsonEscape(String.valueOf(r.get("kind"))))
                        .append("\",\"material\":\"").append(jsonEscape(String.valueOf(r.get("material"))))
                        .append("\",\"quantity\":").append(r.get("quantity"))
                        .append(",\"price\":").append(r.get("price"))
                        .append(",\"createdBy\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("created_by",""))))
                        .append("\",\"createdAt\":\"").append(jsonEscape(String.valueOf(r.get("created_at"))))
                        .append("\"}");
                }
                // first is reset so the comma logic starts over for the player array.
                json.append("],\"playerShops\":[");
                first = true;
                for (java.util.Map<String, Object> r : playerShops) {
                    if (!first) json.append(",");
                    first = false;
                    json.append("{\"id\":").append(r.get("id"))
                        .append(",\"world\":\"").append(jsonEscape(String.valueOf(r.get("world"))))
                        .append("\",\"signX\":").append(r.get("sign_x"))
                        .append(",\"signY\":").append(r.get("sign_y"))
                        .append(",\"signZ\":").append(r.get("sign_z"))
                        .append(",\"chestX\":").append(r.get("chest_x"))
                        .append(",\"chestY\":").append(r.get("chest_y"))
                        .append(",\"chestZ\":").append(r.get("chest_z"))
                        .append(",\"ownerUuid\":\"").append(jsonEscape(String.valueOf(r.get("owner_uuid"))))
                        .append("\",\"ownerName\":\"").append(jsonEscape(String.valueOf(r.get("owner_name"))))
                        .append("\",\"kind\":\"").append(jsonEscape(String.valueOf(r.get("kind"))))
                        .append("\",\"material\":\"").append(jsonEscape(String.valueOf(r.get("material"))))
                        .append("\",\"quantity\":").append(r.get("quantity"))
                        .append(",\"price\":").append(r.get("price"))
                        .append(",\"createdAt\":\"").append(jsonEscape(String.valueOf(r.get("created_at"))))
                        .append("\"}");
                }
                // limit and offset are echoed back as parsed, so the panel knows which page it
                // received even when it sent a bad value and the 50 and 0 defaults were used.
                json.append("],\"playerTotal\":").append(playerTotal);
                json.append(",\"playerLimit\":").append(limit);
                json.append(",\"playerOffset\":").append(offset);
                json.append(",\"worlds\":[");
                first = true;
                // Each world name is escaped and quoted into a plain string array.
                for (String w : worlds) {
                    if (!first) json.append(",");
                    first = false;
                    json.append("\"").append(jsonEscape(w)).append("\"");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* Verify shop rows against live world blocks. Walks all admin
             * sign shops and player shops and returns per-row existence
             * flags (sign for admin shops, sign + chest for player shops)
             * plus orphan counts.
             *
             * Bukkit world reads must happen on the main thread, so the
             * checks run in a scheduled task and the HTTP handler waits
             * on a latch for up to 10s. */
            gctx(server, "/api/economy/shops/verify", exchange -> {
                // Read-only orphan check that reports findings and changes nothing; GET only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}");
                    return;
                }
                // Both shop lists are loaded on the HTTP thread before anything is scheduled, so
                // the main-thread task only reads blocks and the array lengths are fixed from
                // these list sizes.
                java.util.List<java.util.Map<String, Object>> adminShops = db.listAllSignShops();
                java.util.List<java.util.Map<String, Object>> playerShops = db.listAllPlayerShops();
                /* Run the block checks on the main thread and collect the
                 * results in arrays; the response is built here afterwards. */
                final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                // The three result arrays line up by index with their row lists; each entry starts
                // false and is set only by the main-thread task.
                final boolean[] adminExists = new boolean[adminShops.size()];
                final boolean[] playerSignExists = new boolean[playerShops.size()];
                final boolean[] playerChestExists = new boolean[playerShops.size()];
                // runTask queues the block checks for the server main thread; the lambda captures
                // the lists and arrays, which are final or effectively final.
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        for (int i = 0; i < adminShops.size(); i++) {
                            java.util.Map<String, Object> r = adminShops.get(i);
                            // Each admin row is checked by world name and integer coordinates; the
                            // Number cast accepts whatever numeric type the database layer returns
                            // for the columns.
                            adminExists[i] = isLiveSign(
                                String.valueOf(r.get("world")),
                                ((Number) r.get("x")).intValue(),
                                ((Number) r.get("y")).intValue(),
                                ((Number) r.get("z")).intValue());
                        }
                        for (int i = 0; i < playerShops.size(); i++) {
                            java.util.Map<String, Object> r = playerShops.get(i);
                            // The world is read once per player shop and reused for both the sign
                            // and the chest check.
                            String w = String.valueOf(r.get("world"));
                            playerSignExists[i] = isLiveSign(
                                w,
                                ((Number) r.get("sign_x")).intValue(),
                                ((Number) r.get("sign_y")).intValue(),
                                ((Number) r.get("sign_z")).intValue());
                            // The chest position is tested for a Container block state, so any
                            // container type at that spot counts as present.
                            playerChestExists[i] = isLiveContainer(
                                w,
                                ((Number) r.get("chest_x")).intValue(),
                                ((Number) r.get("chest_y")).intValue(),
                                ((Number) r.get("chest_z")).intValue());
                        }
                    } finally {
                        // countDown sits in finally so the latch is released even if a row throws,
                        // for example when a missing coordinate makes intValue run on a null,
                        // which keeps the HTTP thread from waiting out the full timeout.
                        latch.countDown();
                    }
                });
                // Waits up to 10 seconds. CountDownLatch makes the task's array writes visible
                // here once await returns after countDown. An interrupt restores the thread's flag
                // and the handler goes on to build the response.
                try { latch.await(10, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                int adminOrphans = 0, playerOrphans = 0;
                StringBuilder json = new StringBuilder("{\"admin\":[");
                boolean first = true;
                for (int i = 0; i < adminShops.size(); i++) {
                    java.util.Map<String, Object> r = adminShops.get(i);
                    boolean ok = adminExists[i];
                    // An admin shop counts as an orphan when its sign check is false.
                    if (!ok) adminOrphans++;
                    if (!first) json.append(",");
                    first = false;
                    json.append("{\"id\":").append(r.get("id"))
                        .append(",\"world\":\"").append(jsonEscape(String.valueOf(r.get("world"))))
                        .append("\",\"x\":").append(r.get("x"))
                        .append(",\"y\":").append(r.get("y"))
                        .append(",\"z\":").append(r.get("z"))
                        .append(",\"material\":\"").append(jsonEscape(String.valueOf(r.get("material"))))
                        .append("\",\"exists\":").append(ok)
                        .append("}");
                }
                json.append("],\"player\":[");
                first = true;
                for (int i = 0; i < playerShops.size(); i++) {
                    java.util.Map<String, Object> r = playerShops.get(i);
                    boolean signOk = playerSignExists[i];
                    boolean chestOk = playerChestExists[i];
                    // A player shop counts once as an orphan when either its sign or its chest is
                    // missing, so a row missing both still adds only 1 to playerOrphans.
                    if (!signOk || !chestOk) playerOrphans++;
                    if (!first) json.append(",");
                    first = false;
                    json.append("{\"id\":").append(r.get("id"))
                        .append(",\"owner\":\"").append(jsonEscape(String.valueOf(r.get("owner_name"))))
                        .append("\",\"material\":\"").append(jsonEscape(String.valueOf(r.get("material"))))
                        .append("\",\"signX\":").append(r.get("sign_x"))
                        .append(",\"signY\":").append(r.get("sign_y"))
                        .append(",\"signZ\":").append(r.get("sign_z"))
                        .append(",\"signExists\":").append(signOk)
                        .append(",\"chestExists\":").append(chestOk)
                        .append("}");
                }
                // The orphan totals follow the two arrays so the panel can show counts without
                // scanning the rows itself.
                json.append("],\"adminOrphans\":").append(adminOrphans)
                    .append(",\"playerOrphans\":").append(playerOrphans)
                    .append("}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* Cleanup pass: deletes shop rows whose underlying world block
             * (sign or chest) no longer exists. POST-only — state-mutating.
             * The block checks run on the main thread; the handler waits
             * up to 15s before deleting the collected ids. */
            gctx(server, "/api/economy/shops/purge-orphans", exchange -> {
                // Authorization here uses isAdminAuthorized and sendUnauthorized rather than
                // requireAdminSession.
                if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
                // POST only, because this endpoint deletes rows.
                if (!"POST".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"POST only\"}");
                    return;
                }
                java.util.List<java.util.Map<String, Object>> adminShops = db.listAllSignShops();
                java.util.List<java.util.Map<String, Object>> playerShops = db.listAllPlayerShops();
                // The id lists are filled only by the main-thread task and read by the HTTP thread
                // after the latch, so the two threads never touch them at the same time while the
                // wait completes normally.
                java.util.List<Integer> adminIdsToDelete = new java.util.ArrayList<>();
                java.util.List<Integer> playerIdsToDelete = new java.util.ArrayList<>();
                final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        for (java.util.Map<String, Object> r : adminShops) {
                            boolean ok = isLiveSign(
                                String.valueOf(r.get("world")),
                                ((Number) r.get("x")).intValue(),
                                ((Number) r.get("y")).intValue(),
                                ((Number) r.get("z")).intValue());
                            // The orphan rule matches the verify endpoint: an admin shop is
                            // removed when its sign is gone.
                            if (!ok) adminIdsToDelete.add(((Number) r.get("id")).intValue());
                        }
                        for (java.util.Map<String, Object> r : playerShops) {
                            String w = String.valueOf(r.get("world"));
                            boolean signOk = isLiveSign(w,
                                ((Number) r.get("sign_x")).intValue(),
                                ((Number) r.get("sign_y")).intValue(),
                                ((Number) r.get("sign_z")).intValue());
                            boolean chestOk = isLiveContainer(w,
                                ((Number) r.get("chest_x")).intValue(),
                                ((Number) r.get("chest_y")).intValue(),
                                ((Number) r.get("chest_z")).intValue());
                            // A player shop is queued for deletion when its sign or its chest is
                            // missing.
                            if (!signOk || !chestOk) playerIdsToDelete.add(((Number) r.get("id")).intValue());
                        }
                    } finally {
                        latch.countDown();
                    }
                });
                // The wait is 15 seconds, longer than the 10 used by verify for the same checks.
                try { latch.await(15, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                int aDel = 0, pDel = 0;
                // Deletes run back on the HTTP thread, and only calls that return true are
                // counted; if three admin ids were collected but one row was already gone,
                // adminDeleted reports 2.
                for (int id : adminIdsToDelete) {
                    if (db.deleteSignShopById(id)) aDel++;
                }
                for (int id : playerIdsToDelete) {
                    if (db.deletePlayerShopById(id)) pDel++;
                }
                // The audit row records only the two counts, with the fixed actor dashboard and no
                // client address.
                db.logAudit("dashboard", "purge_orphan_shops",
                            "admin=" + aDel + " player=" + pDel,
                            null, null);
                safeSendJson(exchange, 200, "{\"ok\":true,\"adminDeleted\":" + aDel +
                             ",\"playerDeleted\":" + pDel + "}");
            });

            /* Source-aggregated ledger stats. Aggregates by (source,
             * direction) over a configurable lookback window so the
             * dashboard can show which sources are net-positive /
             * net-negative.
             *
             * Query params:
             *   hours  (default 24, max 720 / 30d) — lookback window. */
            gctx(server, "/api/economy/stats", exchange -> {
                // Aggregated ledger totals per source and direction over a recent window; GET
                // only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}");
                    return;
                }
                Map<String, String> qp = parseQueryParams(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
                int hours = 24;
                try { hours = Integer.parseInt(qp.getOrDefault("hours", "24")); } catch (NumberFormatException ignored) {}
                // hours is clamped to 1 through 720, so hours=0 becomes 1 and hours=1000 becomes
                // 720; an unparsable value stays at 24.
                hours = Math.max(1, Math.min(hours, 24 * 30));
                // Grouping and summing happen in the database; each row is one source and
                // direction pair with its count n and sum total.
                java.util.List<java.util.Map<String, Object>> rows =
                    db.getLedgerSourceTotals(hours);
                // The clamped hours value is echoed so the panel can label the chart with the
                // window actually used.
                StringBuilder json = new StringBuilder("{\"hours\":").append(hours).append(",\"rows\":[");
                boolean first = true;
                for (java.util.Map<String, Object> r : rows) {
                    if (!first) json.append(",");
                    first = false;
                    json.append("{\"source\":\"").append(jsonEscape(String.valueOf(r.get("source"))))
                        .append("\",\"direction\":\"").append(jsonEscape(String.valueOf(r.get("direction"))))
                        .append("\",\"n\":").append(r.get("n"))
                        .append(",\"total\":").append(r.get("total"))
                        .append("}");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* GET/POST /api/economy/config — read or update the economy
             * config block: enabled, starting-balance, max-balance,
             * currency-*, pay.cooldown-seconds, the earn settings
             * (mob-kill / playtime / daily-login) and the player-shop
             * protection toggles.
             *
             * Payload uses camelCase JSON keys. We only write keys
             * provided in the body — partial updates leave other knobs
             * alone. After saving, EconomyRewards is restarted. */
            gctx(server, "/api/economy/config", exchange -> {
                // Reads or updates economy settings; GET returns the effective values and POST
                // writes only the keys present in the body.
                if (requireAdminSession(exchange) == null) return;
                if ("GET".equals(exchange.getRequestMethod())) {
                    // Every read below supplies a default, so a key missing from config.yml is
                    // reported with the value the getter falls back to rather than being left out.
                    org.bukkit.configuration.file.FileConfiguration c = plugin.getConfig();
                    StringBuilder json = new StringBuilder("{");
                    json.append("\"enabled\":").append(c.getBoolean("economy.enabled", true))
                        .append(",\"startingBalance\":").append(c.getDouble("economy.starting-balance", 100.0))
                        .append(",\"maxBalance\":").append(c.getLong("economy.max-balance", 1_000_000_000L))
                        .append(",\"currencySymbol\":\"").append(jsonEscape(c.getString("economy.currency-symbol", "$"))).append("\"")
                        .append(",\"currencyName\":\"").append(jsonEscape(c.getString("economy.currency-name", "nova"))).append("\"")
                        .append(",\"currencyNamePlural\":\"").append(jsonEscape(c.getString("economy.currency-name-plural", "novas"))).append("\"")
                        .append(",\"payCooldownSeconds\":").append(c.getInt("economy.pay.cooldown-seconds", 3));
                    // Mob-kill earn settings; the daily cap is read as a double and the cooldown
                    // as an int of milliseconds.
                    json.append(",\"mobKillEnabled\":").append(c.getBoolean("economy.earn.mob-kill.enabled", true))
                        .append(",\"mobKillRequirePlayer\":").append(c.getBoolean("economy.earn.mob-kill.require-player-kill", true))
                        .append(",\"mobKillSpawnerMultiplier\":").append(c.getDouble("economy.earn.mob-kill.spawner-multiplier", 0.1))
                        .append(",\"mobKillBreedMultiplier\":").append(c.getDouble("economy.earn.mob-kill.breed-multiplier", 0.0))
                        .append(",\"mobKillCooldownMs\":").append(c.getInt("economy.earn.mob-kill.cooldown-ms", 0))
                        .append(",\"mobKillDailyCap\":").append(c.getDouble("economy.earn.mob-kill.daily-cap", 0.0))
                        .append(",\"mobKillChatFeedback\":").append(c.getBoolean("economy.earn.mob-kill.chat-feedback", false));
                    // Playtime earn settings; the interval and AFK threshold are in seconds and
                    // the feedback interval in minutes.
                    json.append(",\"playtimeEnabled\":").append(c.getBoolean("economy.earn.playtime.enabled", true))
                        .append(",\"playtimeIntervalSeconds\":").append(c.getInt("economy.earn.playtime.interval-seconds", 60))
                        .append(",\"playtimeRewardPerMinute\":").append(c.getDouble("economy.earn.playtime.reward-per-minute", 2.0))
                        .append(",\"playtimeAfkThresholdSeconds\":").append(c.getInt("economy.earn.playtime.afk-threshold-seconds", 300))
                        .append(",\"playtimeChatFeedbackIntervalMinutes\":").append(c.getInt("economy.earn.playtime.chat-feedback-interval-minutes", 0));
                    // Daily-login streak reward settings; the reset window is in hours.
                    json.append(",\"dailyLoginEnabled\":").append(c.getBoolean("economy.earn.daily-login.enabled", true))
                        .append(",\"dailyLoginBaseReward\":").append(c.getDouble("economy.earn.daily-login.base-reward", 50.0))
                        .append(",\"dailyLoginStreakIncrement\":").append(c.getDouble("economy.earn.daily-login.streak-increment", 10.0))
                        .append(",\"dailyLoginMaxStreakBonus\":").append(c.getDouble("economy.earn.daily-login.max-streak-bonus", 100.0))
                        .append(",\"dailyLoginResetAfterHours\":").append(c.getInt("economy.earn.daily-login.reset-after-hours", 48));
                    /* Player-shop protection toggles under
                     * economy.player-shops, all defaulting to true. */
                    json.append(",\"playerShopProtectChestOpen\":").append(c.getBoolean("economy.player-shops.protect-chest-open", true))
                        .append(",\"playerShopProtectChestBreak\":").append(c.getBoolean("economy.player-shops.protect-chest-break", true))
                        .append(",\"playerShopProtectSignBreak\":").append(c.getBoolean("economy.player-shops.protect-sign-break", true))
                        .append(",\"playerShopCancelSignEdit\":").append(c.getBoolean("economy.player-shops.cancel-sign-edit", true))
                        .append(",\"playerShopProtectItemFrames\":").append(c.getBoolean("economy.player-shops.protect-item-frames", true))
                        .append(",\"playerShopEnforceItemType\":").append(c.getBoolean("economy.player-shops.enforce-item-type", true));
                    json.append("}");
                    safeSendJson(exchange, 200, json.toString());
                    return;
                }
                // Any method other than GET or POST is refused with 405.
                if (!"POST".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET or POST\"}"); return;
                }
                try {
                    // The body is read whole and decoded as UTF-8 before any key is extracted.
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    org.bukkit.configuration.file.FileConfiguration c = plugin.getConfig();
                    // Scalar fields — only update keys explicitly present in body.
                    setBoolIfPresent(c, body, "enabled", "economy.enabled");
                    // Each setter writes a distinct path and writes nothing when its key is
                    // absent, so their order does not matter and a body holding only
                    // currencySymbol changes only economy.currency-symbol.
                    setDoubleIfPresent(c, body, "startingBalance", "economy.starting-balance");
                    // maxBalance goes through the integer extractor, while GET reads the same key
                    // with getLong.
                    setIntIfPresent(c, body, "maxBalance", "economy.max-balance");
                    setStringIfPresent(c, body, "currencySymbol", "economy.currency-symbol");
                    setStringIfPresent(c, body, "currencyName", "economy.currency-name");
                    setStringIfPresent(c, body, "currencyNamePlural", "economy.currency-name-plural");
                    setIntIfPresent(c, body, "payCooldownSeconds", "economy.pay.cooldown-seconds");
                    setBoolIfPresent(c, body, "mobKillEnabled", "economy.earn.mob-kill.enabled");
                    setBoolIfPresent(c, body, "mobKillRequirePlayer", "economy.earn.mob-kill.require-player-kill");
                    setDoubleIfPresent(c, body, "mobKillSpawnerMultiplier", "economy.earn.mob-kill.spawner-multiplier");
                    setDoubleIfPresent(c, body, "mobKillBreedMultiplier", "economy.earn.mob-kill.breed-multiplier");
                    setIntIfPresent(c, body, "mobKillCooldownMs", "economy.earn.mob-kill.cooldown-ms");
                    setDoubleIfPresent(c, body, "mobKillDailyCap", "economy.earn.mob-kill.daily-cap");
                    setBoolIfPresent(c, body, "mobKillChatFeedback", "economy.earn.mob-kill.chat-feedback");
                    setBoolIfPresent(c, body, "playtimeEnabled", "economy.earn.playtime.enabled");
                    setIntIfPresent(c, body, "playtimeIntervalSeconds", "economy.earn.playtime.interval-seconds");
                    setDoubleIfPresent(c, body, "playtimeRewardPerMinute", "economy.earn.playtime.reward-per-minute");
                    setIntIfPresent(c, body, "playtimeAfkThresholdSeconds", "economy.earn.playtime.afk-threshold-seconds");
                    setIntIfPresent(c, body, "playtimeChatFeedbackIntervalMinutes", "economy.earn.playtime.chat-feedback-interval-minutes");
                    setBoolIfPresent(c, body, "dailyLoginEnabled", "economy.earn.daily-login.enabled");
                    setDoubleIfPresent(c, body, "dailyLoginBaseReward", "economy.earn.daily-login.base-reward");
                    setDoubleIfPresent(c, body, "dailyLoginStreakIncrement", "economy.earn.daily-login.streak-increment");
                    setDoubleIfPresent(c, body, "dailyLoginMaxStreakBonus", "economy.earn.daily-login.max-streak-bonus");
                    setIntIfPresent(c, body, "dailyLoginResetAfterHours", "economy.earn.daily-login.reset-after-hours");
                    /* Mirror the GET pass-through for the player-shop
                     * protection toggles. */
                    setBoolIfPresent(c, body, "playerShopProtectChestOpen", "economy.player-shops.protect-chest-open");
                    setBoolIfPresent(c, body, "playerShopProtectChestBreak", "economy.player-shops.protect-chest-break");
                    setBoolIfPresent(c, body, "playerShopProtectSignBreak", "economy.player-shops.protect-sign-break");
                    setBoolIfPresent(c, body, "playerShopCancelSignEdit", "economy.player-shops.cancel-sign-edit");
                    setBoolIfPresent(c, body, "playerShopProtectItemFrames", "economy.player-shops.protect-item-frames");
                    setBoolIfPresent(c, body, "playerShopEnforceItemType", "economy.player-shops.enforce-item-type");
                    // One save after all setters writes every change from this request in a single
                    // disk write.
                    plugin.atomicSaveConfig();
                    // EconomyRewards is restarted so the new earn settings take effect; any
                    // failure there is swallowed and the response still reports the save as done.
                    com.cyririo.sync.EconomyRewards rew = plugin.getEconomyRewards();
                    if (rew != null) {
                        try { rew.start(); } catch (Throwable ignored) {}
                    }
                    // The audit detail keeps at most the first 400 characters of the body followed
                    // by an ellipsis, so a 1000-character body is logged as 400 characters plus
                    // the marker.
                    db.logAudit(auditActor(exchange), "economy_config_save", null, body.length() > 400 ? body.substring(0, 400) + "…" : body, clientIpFor(exchange));
                    safeSendJson(exchange, 200, "{\"ok\":true,\"message\":\"Economy config saved.\"}");
                } catch (Exception e) { safeError(e, exchange, 500); }
            });

            /* GET/POST /api/economy/mob-rewards — the mob-kill reward map.
             * POST accepts {"rewards":{"zombie":2.5,...}} and replaces the
             * whole map under economy.earn.mob-kill.rewards (keys are
             * lowercased). */
            gctx(server, "/api/economy/mob-rewards", exchange -> {
                // Mob reward map; GET lists it and POST replaces it wholesale.
                if (requireAdminSession(exchange) == null) return;
                org.bukkit.configuration.file.FileConfiguration c = plugin.getConfig();
                String method = exchange.getRequestMethod();
                if ("GET".equalsIgnoreCase(method)) {
                    // getKeys(false) returns only the direct children of the rewards section, one
                    // per mob name.
                    org.bukkit.configuration.ConfigurationSection sec = c.getConfigurationSection("economy.earn.mob-kill.rewards");
                    StringBuilder json = new StringBuilder("{\"rewards\":{");
                    boolean first = true;
                    if (sec != null) {
                        for (String k : sec.getKeys(false)) {
                            if (!first) json.append(",");
                            first = false;
                            // Each value is read with getDouble and a default of 0, so a
                            // non-numeric entry is reported as 0.0.
                            json.append("\"").append(jsonEscape(k)).append("\":").append(sec.getDouble(k, 0));
                        }
                    }
                    json.append("}}");
                    safeSendJson(exchange, 200, json.toString());
                    return;
                }
                if ("POST".equalsIgnoreCase(method)) {
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    // The rewards object is found by text search: the first { after the key and
                    // the first } after that bound it, so the object must be flat. For
                    // {"rewards":{"zombie":2.5,"Skeleton":3}} the inner text is
                    // "zombie":2.5,"Skeleton":3.
                    int start = body.indexOf("\"rewards\"");
                    if (start < 0) { safeSendJson(exchange, 400, "{\"error\":\"missing 'rewards' object\"}"); return; }
                    int brace = body.indexOf('{', start);
                    int close = brace < 0 ? -1 : body.indexOf('}', brace);
                    if (brace < 0 || close < 0) { safeSendJson(exchange, 400, "{\"error\":\"malformed rewards object\"}"); return; }
                    // inner holds only the key and value pairs; the surrounding braces are
                    // excluded.
                    String inner = body.substring(brace + 1, close);
                    // Replace existing section.
                    c.set("economy.earn.mob-kill.rewards", null);
                    // With the section cleared just before, only pairs matched here survive. Keys
                    // may hold letters, digits, underscore and hyphen; values must be plain
                    // decimals with an optional minus and no exponent. The example yields zombie
                    // 2.5 and skeleton 3.0, so count is 2.
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([a-zA-Z0-9_\\-]+)\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").matcher(inner);
                    int count = 0;
                    while (m.find()) {
                        // Keys are stored lowercased, so Skeleton and skeleton in one body write
                        // the same path and the later value wins while count still adds both.
                        String name = m.group(1).toLowerCase();
                        double val;
                        try { val = Double.parseDouble(m.group(2)); } catch (NumberFormatException e) { continue; }
                        c.set("economy.earn.mob-kill.rewards." + name, val);
                        count++;
                    }
                    // The save happens even when no pair matched, which leaves the rewards section
                    // removed and returns entries 0.
                    plugin.atomicSaveConfig();
                    db.logAudit(auditActor(exchange), "economy_mob_rewards_save", null, "{\"entries\":" + count + "}", clientIpFor(exchange));
                    safeSendJson(exchange, 200, "{\"ok\":true,\"entries\":" + count + "}");
                    return;
                }
                safeSendJson(exchange, 405, "{\"error\":\"GET or POST\"}");
            });

            // ── Bonus Events API ──
            // GET /api/economy/events — list all events
            // POST /api/economy/events — create new event
            // PUT /api/economy/events?id=X — edit existing event
            // DELETE /api/economy/events?id=X — delete event
            gctx(server, "/api/economy/events", exchange -> {
                // Bonus event CRUD; authorization uses isAdminAuthorized, and a missing
                // EconomyEventManager is answered with 503.
                if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
                EconomyEventManager evtMgr = plugin.getEconomyEventManager();
                if (evtMgr == null) { safeSendJson(exchange, 503, "{\"error\":\"EconomyEventManager not initialized\"}"); return; }
                String method = exchange.getRequestMethod();
                // getQuery returns the decoded query string, which the PUT and DELETE branches
                // read for the event id.
                String query = exchange.getRequestURI().getQuery();

                if ("GET".equalsIgnoreCase(method)) {
                    // Each event serializes itself through toJson and the results are joined with
                    // commas.
                    java.util.List<EconomyEventManager.BonusEvent> all = evtMgr.getAllEvents();
                    StringBuilder json = new StringBuilder("{\"events\":[");
                    for (int i = 0; i < all.size(); i++) {
                        if (i > 0) json.append(",");
                        json.append(all.get(i).toJson());
                    }
                    json.append("]}");
                    safeSendJson(exchange, 200, json.toString());
                    return;
                }

                if ("POST".equalsIgnoreCase(method)) {
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    String name = extractJsonString(body, "name");
                    // Missing fields fall back to a multiplier of 2.0, a start of now and an end
                    // 3600000 ms, one hour, after the start.
                    double multiplier = extractJsonDouble(body, "multiplier", 2.0);
                    long startMs = extractJsonLong(body, "startMs", System.currentTimeMillis());
                    long endMs = extractJsonLong(body, "endMs", startMs + 3600000);
                    String mobs = extractJsonString(body, "mobs");
                    // An empty or missing mobs value becomes all and an empty repeat becomes none
                    // before the event is created.
                    if (mobs == null || mobs.isEmpty()) mobs = "all";
                    boolean broadcast = extractJsonBool(body, "broadcast", true);
                    String repeat = extractJsonString(body, "repeat");
                    if (repeat == null || repeat.isEmpty()) repeat = "none";

                    if (name == null || name.isEmpty()) {
                        safeSendJson(exchange, 400, "{\"error\":\"name is required\"}");
                        return;
                    }
                    // The name is cut to 32 characters after the empty check, so a longer name is
                    // accepted but stored truncated.
                    if (name.length() > 32) name = name.substring(0, 32);
                    // The multiplier bounds are inclusive: 0.5 and 10.0 are accepted, 0.4 and 10.5
                    // are refused with 400.
                    if (multiplier < 0.5 || multiplier > 10.0) {
                        safeSendJson(exchange, 400, "{\"error\":\"multiplier must be 0.5-10.0\"}");
                        return;
                    }

                    // createEvent returns the new id, which is put into the audit detail and
                    // escaped in the response.
                    String id = evtMgr.createEvent(name, multiplier, startMs, endMs, mobs, broadcast, repeat);
                    db.logAudit(auditActor(exchange), "economy_event_create", null,
                            "{\"id\":\"" + id + "\",\"name\":\"" + jsonEscape(name) + "\",\"multiplier\":" + multiplier + "}",
                            clientIpFor(exchange));
                    safeSendJson(exchange, 200, "{\"ok\":true,\"id\":\"" + jsonEscape(id) + "\"}");
                    return;
                }

                if ("PUT".equalsIgnoreCase(method)) {
                    // The id is everything after a leading id=, so it must be the first parameter;
                    // query id=abc gives abc, while a query that starts with another parameter
                    // gives no id and a 400.
                    String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
                    if (id == null || id.isEmpty()) {
                        safeSendJson(exchange, 400, "{\"error\":\"id query param required\"}");
                        return;
                    }
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    String name = extractJsonString(body, "name");
                    double multiplier = extractJsonDouble(body, "multiplier", 2.0);
                    // When omitted, startMs and endMs default to 0 and are passed to editEvent as
                    // given.
                    long startMs = extractJsonLong(body, "startMs", 0);
                    long endMs = extractJsonLong(body, "endMs", 0);
                    String mobs = extractJsonString(body, "mobs");
                    if (mobs == null || mobs.isEmpty()) mobs = "all";
                    boolean broadcast = extractJsonBool(body, "broadcast", true);
                    String repeat = extractJsonString(body, "repeat");
                    if (repeat == null || repeat.isEmpty()) repeat = "none";

                    if (name == null || name.isEmpty()) {
                        safeSendJson(exchange, 400, "{\"error\":\"name is required\"}");
                        return;
                    }
                    if (name.length() > 32) name = name.substring(0, 32);

                    // editEvent returning false is reported as 404.
                    boolean ok = evtMgr.editEvent(id, name, multiplier, startMs, endMs, mobs, broadcast, repeat);
                    if (!ok) {
                        safeSendJson(exchange, 404, "{\"error\":\"event not found\"}");
                        return;
                    }
                    db.logAudit(auditActor(exchange), "economy_event_edit", null,
                            "{\"id\":\"" + jsonEscape(id) + "\"}", clientIpFor(exchange));
                    safeSendJson(exchange, 200, "{\"ok\":true}");
                    return;
                }

                if ("DELETE".equalsIgnoreCase(method)) {
                    // DELETE reads the id the same way as PUT.
                    String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
                    if (id == null || id.isEmpty()) {
                        safeSendJson(exchange, 400, "{\"error\":\"id query param required\"}");
                        return;
                    }
                    // deleteEvent returning false is reported as 404 and no audit row is written.
                    boolean ok = evtMgr.deleteEvent(id);
                    if (!ok) {
                        safeSendJson(exchange, 404, "{\"error\":\"event not found\"}");
                        return;
                    }
                    db.logAudit(auditActor(exchange), "economy_event_delete", null,
                            "{\"id\":\"" + jsonEscape(id) + "\"}", clientIpFor(exchange));
                    safeSendJson(exchange, 200, "{\"ok\":true}");
                    return;
                }

                safeSendJson(exchange, 405, "{\"error\":\"GET, POST, PUT, or DELETE\"}");
            });

            /* Balance distribution histogram over nova_economy account
             * balances, useful for spotting whether wealth is concentrated
             * at the top or spread evenly. */
            gctx(server, "/api/economy/balance-distribution", exchange -> {
                // Histogram of every account balance into caller-chosen buckets; GET only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}");
                    return;
                }
                Map<String, String> qp = parseQueryParams(
                        exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
                /* Accept a thresholds list so the dashboard can shape the
                 * histogram to the economy's actual scale. Default is the
                 * 100/500/1k/5k/25k buckets. */
                String bucketsStr = qp.getOrDefault("buckets", "100,500,1000,5000,25000");
                // The thresholds are split on commas and each part is trimmed and parsed; parts
                // that fail to parse are dropped without an error.
                String[] parts = bucketsStr.split(",");
                java.util.List<Double> thresholds = new java.util.ArrayList<>();
                for (String p : parts) {
                    try { thresholds.add(Double.parseDouble(p.trim())); }
                    catch (NumberFormatException ignored) {}
                }
                // If no threshold parsed, a single threshold of 1000 is used, which gives two
                // buckets: up to 1000 and above it.
                if (thresholds.isEmpty()) thresholds.add(1000.0);
                // Sorting lets the scan below stop at the first threshold not below the balance,
                // so unsorted input such as 500,100 works the same as 100,500.
                java.util.Collections.sort(thresholds);
                int n = thresholds.size();
                // There are n+1 buckets: one ending at each threshold and a final one for balances
                // above the largest threshold.
                long[] counts = new long[n + 1];
                double[] sums = new double[n + 1];
                // The direct query synchronizes on the shared connection object, the same lock the
                // other direct SQL in this class takes.
                synchronized (db.getConnection()) {
                    try (java.sql.PreparedStatement ps = db.getConnection().prepareStatement(
                            "SELECT balance FROM nova_economy");
                         java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            double b = rs.getDouble(1);
                            // idx starts at n so a balance above every threshold lands in the
                            // overflow bucket.
                            int idx = n;
                            // With the default thresholds, 750 first fits 1000 at index 2, 100
                            // fits at index 0, and 30000 passes them all and stays at index 5.
                            for (int i = 0; i < n; i++) {
                                if (b <= thresholds.get(i)) { idx = i; break; }
                            }
                            counts[idx]++;
                            sums[idx] += b;
                        }
                    } catch (java.sql.SQLException e) {
                        // On an SQL error the handler sends 500 and returns from inside the
                        // synchronized block, which releases the lock.
                        safeError(e, exchange, 500);
                        return;
                    }
                }
                StringBuilder json = new StringBuilder("{\"buckets\":[");
                for (int i = 0; i <= n; i++) {
                    if (i > 0) json.append(",");
                    String label;
                    // Labels use intValue, so a threshold of 99.5 shows as $99; bucket 0 reads ≤
                    // $100, a middle bucket such as index 2 reads $500–1000, and the last reads >
                    // $25000. The dollar sign is literal, not the configured currency symbol.
                    if (i == 0) label = "≤ $" + thresholds.get(0).intValue();
                    else if (i == n) label = "> $" + thresholds.get(n - 1).intValue();
                    else label = "$" + thresholds.get(i - 1).intValue() + "–" + thresholds.get(i).intValue();
                    json.append("{\"label\":\"").append(jsonEscape(label))
                            .append("\",\"count\":").append(counts[i])
                            .append(",\"sum\":").append(sums[i])
                            .append("}");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* Shop delete. POST {kind:"admin"|"player", id: N}. Admin
             * shops: DB row delete only. Player shops: the DB row is
             * deleted and PlayerShopManager then removes the in-world
             * shop structure on the main thread. Audit logged. */
            gctx(server, "/api/economy/shop-delete", exchange -> {
                // Deletes one admin or player shop row; POST only.
                if (requireAdminSession(exchange) == null) return;
                if (!"POST".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"POST only\"}");
                    return;
                }
                try {
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    String kind = extractJsonString(body, "kind");
                    // The id must parse as an integer; it is widened to long for the DELETE
                    // statement.
                    Integer idBoxed = extractJsonIntegerOrNull(body, "id");
                    if (kind == null || idBoxed == null) {
                        safeSendJson(exchange, 400, "{\"error\":\"kind + id required\"}");
                        return;
                    }
                    long id = idBoxed;
                    boolean ok = false;
                    final String details;
                    // Admin shops are removed with a direct DELETE under the connection lock; no
                    // world change is made for them.
                    if ("admin".equals(kind)) {
                        synchronized (db.getConnection()) {
                            try (java.sql.PreparedStatement ps = db.getConnection()
                                    .prepareStatement("DELETE FROM ns_sign_shops WHERE id = ?")) {
                                ps.setLong(1, id);
                                // A zero update count means no row had that id, which becomes a
                                // 404 below.
                                ok = ps.executeUpdate() > 0;
                            }
                        }
                        // details is final and assigned once in each branch so it can feed the
                        // shared audit call at the end.
                        details = "{\"kind\":\"admin\",\"id\":" + id + "}";
                    } else if ("player".equals(kind)) {
                        /* Read the shop first so the structure can still be
                         * located after the row is gone. removeShopStructure
                         * runs via runTask because Bukkit block APIs aren't
                         * thread-safe; its returned summary is stamped into
                         * an audit row. */
                        com.cyririo.sync.DatabaseManager.PlayerShop shop = db.getPlayerShopById(id);
                        // The player shop is read before the delete so its owner, material, world
                        // and chest position are still available to the structure removal after
                        // the row is gone.
                        if (shop == null) {
                            safeSendJson(exchange, 404, "{\"error\":\"shop not found\"}");
                            return;
                        }
                        synchronized (db.getConnection()) {
                            try (java.sql.PreparedStatement ps = db.getConnection()
                                    .prepareStatement("DELETE FROM ns_player_shops WHERE id = ?")) {
                                ps.setLong(1, id);
                                ok = ps.executeUpdate() > 0;
                            }
                        }
                        // The world structure is removed only when the row delete succeeded.
                        if (ok) {
                            // The actor is resolved now, on the HTTP thread, because the scheduled
                            // task runs later.
                            final String actor = auditActor(exchange);
                            // The removal is queued for the main thread and not awaited, so the
                            // response can be sent before the structure is removed.
                            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                                com.cyririo.sync.PlayerShopManager psm = plugin.getPlayerShopManager();
                                // Without a PlayerShopManager the task does nothing, and only the
                                // row deletion remains.
                                if (psm == null) return;
                                String summary = psm.removeShopStructure(shop, actor);
                                // A second audit row is written only when removeShopStructure
                                // returns a summary, which is appended as extra fields of the
                                // detail JSON.
                                if (summary != null) {
                                    db.logAudit(actor, "player_shop_structure_remove",
                                            "id=" + shop.id(),
                                            "{\"shopId\":" + shop.id()
                                                    + ",\"owner\":\"" + shop.ownerName()
                                                    + "\",\"material\":\"" + shop.material()
                                                    + "\",\"world\":\"" + shop.world()
                                                    + "\",\"chest\":["
                                                    + shop.chestX() + "," + shop.chestY() + "," + shop.chestZ() + "]"
                                                    + "," + summary + "}",
                                            clientIpFor(exchange));
                                }
                            });
                        }
                        details = "{\"kind\":\"player\",\"id\":" + id + "}";
                    } else {
                        safeSendJson(exchange, 400, "{\"error\":\"kind must be 'admin' or 'player'\"}");
                        return;
                    }
                    // Both kinds share the final audit and response; the action name is
                    // shop_sign_delete for admin shops and player_shop_delete for player shops.
                    if (ok) {
                        db.logAudit(auditActor(exchange),
                                "admin".equals(kind) ? "shop_sign_delete" : "player_shop_delete",
                                "id=" + id, details, clientIpFor(exchange));
                        safeSendJson(exchange, 200, "{\"ok\":true}");
                    } else {
                        safeSendJson(exchange, 404, "{\"error\":\"shop not found\"}");
                    }
                } catch (Exception e) { safeError(e, exchange, 500); }
            });

            /* Bucketed ledger time series. Window is `hours`, bucket width
             * is `bucketMinutes` (defaults to hourly). One row per
             * (bucket, direction) pair as returned by the DB; empty
             * buckets are not zero-padded here. */
            gctx(server, "/api/economy/time-series", exchange -> {
                // Ledger totals bucketed by time and direction; GET only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}");
                    return;
                }
                Map<String, String> qp = parseQueryParams(
                        exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
                int hours = 24;
                int bucketMinutes = 60;
                try { hours = Integer.parseInt(qp.getOrDefault("hours", "24")); } catch (NumberFormatException ignored) {}
                try { bucketMinutes = Integer.parseInt(qp.getOrDefault("bucketMinutes", "60")); } catch (NumberFormatException ignored) {}
                // hours is clamped to 1 through 720 as in the stats endpoint.
                hours = Math.max(1, Math.min(hours, 24 * 30));
                // bucketMinutes is clamped to 15 through 1440, so 5 becomes 15 and 2000 becomes
                // 1440.
                bucketMinutes = Math.max(15, Math.min(bucketMinutes, 24 * 60));
                // Bucketing happens in the database; each row is one bucket and direction pair
                // with its total and count n.
                java.util.List<java.util.Map<String, Object>> rows = db.getLedgerTimeSeries(hours, bucketMinutes);
                StringBuilder json = new StringBuilder("{\"hours\":").append(hours)
                        .append(",\"bucketMinutes\":").append(bucketMinutes)
                        .append(",\"rows\":[");
                boolean first = true;
                for (java.util.Map<String, Object> r : rows) {
                    if (!first) json.append(",");
                    first = false;
                    json.append("{\"bucket\":\"").append(jsonEscape(String.valueOf(r.get("bucket"))))
                            .append("\",\"direction\":\"").append(jsonEscape(String.valueOf(r.get("direction"))))
                            .append("\",\"total\":").append(r.get("total"))
                            .append(",\"n\":").append(r.get("n"))
                            .append("}");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* CSV exports of key economic data. Each endpoint builds the
             * full CSV body in memory and sends it in one shot (rows are
             * capped at 10000 where the query takes a limit). */
            gctx(server, "/api/economy/export/transactions.csv", exchange -> {
                // Exports up to 10000 ledger rows with no filters as a CSV download.
                if (requireAdminSession(exchange) == null) return;
                // The header order must match the column order appended for each row.
                StringBuilder csv = new StringBuilder("id,created_at,source,direction,amount,actor_name,target_name,details\n");
                java.util.List<java.util.Map<String, Object>> rows = db.getLedger("", "", "", 10000, 0);
                for (java.util.Map<String, Object> r : rows) {
                    // id and amount are written unquoted; text fields go through csvEscape, and
                    // missing optional names or details become the text null because of
                    // String.valueOf.
                    csv.append(r.get("id")).append(",")
                        .append(csvEscape(String.valueOf(r.get("created_at")))).append(",")
                        .append(csvEscape(String.valueOf(r.get("source")))).append(",")
                        .append(csvEscape(String.valueOf(r.get("direction")))).append(",")
                        .append(r.get("amount")).append(",")
                        .append(csvEscape(String.valueOf(r.getOrDefault("actor_name", "")))).append(",")
                        .append(csvEscape(String.valueOf(r.getOrDefault("target_name", "")))).append(",")
                        .append(csvEscape(String.valueOf(r.getOrDefault("details", ""))))
                        .append("\n");
                }
                // sendCsv encodes the finished text as UTF-8 and sends it as an attachment in one
                // write.
                sendCsv(exchange, "economy-transactions.csv", csv.toString());
            });
            gctx(server, "/api/economy/export/accounts.csv", exchange -> {
                // Account CSV export; without an economy manager it answers 503 in JSON rather
                // than an empty file.
                if (requireAdminSession(exchange) == null) return;
                com.cyririo.sync.EconomyManager eco = plugin.getEconomyManager();
                if (eco == null) { safeSendJson(exchange, 503, "{\"error\":\"no economy\"}"); return; }
                StringBuilder csv = new StringBuilder("uuid,name,balance,updated_at\n");
                // The empty search and a limit of 10000 pull up to that many accounts in one call.
                for (com.cyririo.sync.EconomyManager.Account a : eco.getAllAccounts("", 10000, 0)) {
                    // A null uuid or name is written as an empty field instead of the text null.
                    csv.append(csvEscape(a.uuid() == null ? "" : a.uuid())).append(",")
                        .append(csvEscape(a.name() == null ? "" : a.name())).append(",")
                        .append(a.balance()).append(",")
                        .append(a.updatedAt())
                        .append("\n");
                }
                sendCsv(exchange, "economy-accounts.csv", csv.toString());
            });
            gctx(server, "/api/economy/export/shops.csv", exchange -> {
                // Exports admin and player shops into one CSV, with the shop_type column telling
                // the two apart.
                if (requireAdminSession(exchange) == null) return;
                StringBuilder csv = new StringBuilder("shop_type,id,world,kind,material,quantity,price,owner,coords,created_at\n");
                for (java.util.Map<String, Object> r : db.listAllSignShops()) {
                    // The coordinates are packed into one x,y,z text and escaped, since the value
                    // itself contains commas.
                    String coords = r.get("x") + "," + r.get("y") + "," + r.get("z");
                    csv.append("admin,").append(r.get("id")).append(",")
                        .append(csvEscape(String.valueOf(r.get("world")))).append(",")
                        .append(csvEscape(String.valueOf(r.get("kind")))).append(",")
                        .append(csvEscape(String.valueOf(r.get("material")))).append(",")
                        .append(r.get("quantity")).append(",")
                        .append(r.get("price")).append(",")
                        .append(csvEscape(String.valueOf(r.getOrDefault("created_by", "")))).append(",")
                        .append(csvEscape(coords)).append(",")
                        .append(csvEscape(String.valueOf(r.get("created_at"))))
                        .append("\n");
                }
                for (java.util.Map<String, Object> r : db.listAllPlayerShops()) {
                    // Player shops export the sign position, not the chest position.
                    String coords = r.get("sign_x") + "," + r.get("sign_y") + "," + r.get("sign_z");
                    csv.append("player,").append(r.get("id")).append(",")
                        .append(csvEscape(String.valueOf(r.get("world")))).append(",")
                        .append(csvEscape(String.valueOf(r.get("kind")))).append(",")
                        .append(csvEscape(String.valueOf(r.get("material")))).append(",")
                        .append(r.get("quantity")).append(",")
                        .append(r.get("price")).append(",")
                        .append(csvEscape(String.valueOf(r.getOrDefault("owner_name", "")))).append(",")
                        .append(csvEscape(coords)).append(",")
                        .append(csvEscape(String.valueOf(r.get("created_at"))))
                        .append("\n");
                }
                sendCsv(exchange, "economy-shops.csv", csv.toString());
            });

            /* In-place price/quantity edit on shop rows. Body
             * {kind, id, price?, quantity?}. If only price is supplied,
             * quantity stays the same (and vice-versa). Only the DB row
             * is written. */
            gctx(server, "/api/economy/shop-edit", exchange -> {
                // Edits price and quantity of one shop row; POST only.
                if (requireAdminSession(exchange) == null) return;
                if (!"POST".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"POST only\"}");
                    return;
                }
                try {
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    String kind = extractJsonString(body, "kind");
                    Integer idBoxed = extractJsonIntegerOrNull(body, "id");
                    // quantity is optional and must parse as an integer when present.
                    Integer qtyBoxed = extractJsonIntegerOrNull(body, "quantity");
                    if (kind == null || idBoxed == null) {
                        safeSendJson(exchange, 400, "{\"error\":\"kind + id required\"}");
                        return;
                    }
                    Double price = null;
                    // price is read with its own decimal regex, so a missing or non-numeric price
                    // simply stays null.
                    java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("\"price\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").matcher(body);
                    if (m.find()) {
                        try { price = Double.parseDouble(m.group(1)); } catch (NumberFormatException ignored) {}
                    }
                    // At least one of price or quantity must be given, or nothing would be
                    // written.
                    if (price == null && qtyBoxed == null) {
                        safeSendJson(exchange, 400, "{\"error\":\"price or quantity required\"}");
                        return;
                    }
                    // Only the fixed kinds admin and player select a table name; any other kind is
                    // refused before SQL is built.
                    String table = "admin".equals(kind) ? "ns_sign_shops"
                            : "player".equals(kind) ? "ns_player_shops" : null;
                    if (table == null) { safeSendJson(exchange, 400, "{\"error\":\"bad kind\"}"); return; }
                    /* UPDATE selectively — only set fields we have values for.
                     * The table name comes from the fixed pair above; all
                     * values are bound as parameters. */
                    StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
                    // The SQL gains one assignment per supplied field; for kind player, id 7 and
                    // price 12.5 only, it becomes UPDATE ns_player_shops SET price = ? WHERE id =
                    // ? with parameters 12.5 and 7.
                    java.util.List<Object> params = new java.util.ArrayList<>();
                    if (price != null) { sql.append("price = ?"); params.add(price); }
                    if (qtyBoxed != null) {
                        // The comma is added only when price was already written, so a
                        // quantity-only edit has no leading comma.
                        if (!params.isEmpty()) sql.append(", ");
                        sql.append("quantity = ?");
                        params.add(qtyBoxed);
                    }
                    sql.append(" WHERE id = ?");
                    // The id is bound as long, matching the last placeholder.
                    params.add((long) idBoxed);
                    boolean ok;
                    synchronized (db.getConnection()) {
                        try (java.sql.PreparedStatement ps = db.getConnection().prepareStatement(sql.toString())) {
                            for (int i = 0; i < params.size(); i++) {
                                Object p = params.get(i);
                                // Each parameter is bound by its runtime type, so price goes in as
                                // a double, quantity as an int and id as a long.
                                if (p instanceof Double dv) ps.setDouble(i + 1, dv);
                                else if (p instanceof Integer iv) ps.setInt(i + 1, iv);
                                else if (p instanceof Long lv) ps.setLong(i + 1, lv);
                                else ps.setString(i + 1, p.toString());
                            }
                            ok = ps.executeUpdate() > 0;
                        }
                    }
                    if (ok) {
                        // The action is shop_admin_edit or shop_player_edit; an omitted field
                        // shows as null in the detail JSON.
                        db.logAudit(auditActor(exchange), "shop_" + kind + "_edit",
                                "id=" + idBoxed,
                                "{\"price\":" + price + ",\"quantity\":" + qtyBoxed + "}",
                                clientIpFor(exchange));
                        safeSendJson(exchange, 200, "{\"ok\":true}");
                    } else {
                        safeSendJson(exchange, 404, "{\"error\":\"shop not found\"}");
                    }
                } catch (Exception e) { safeError(e, exchange, 500); }
            });

            /* KitManager integration. Surfaces the in-game KitManager so
             * admins can price saved kits from the dashboard.
             *   GET  /api/economy/kit-prices — list known kits + current price.
             *   POST /api/economy/kit-prices — body {name, price}. */
            gctx(server, "/api/economy/kit-prices", exchange -> {
                // Lists saved kits with prices on GET and sets one kit's price on POST.
                if (requireAdminSession(exchange) == null) return;
                com.cyririo.sync.KitManager km = plugin.getKitManager();
                if (km == null) {
                    // Without a KitManager both GET and POST get an empty kits list with status
                    // 200.
                    safeSendJson(exchange, 200, "{\"kits\":[]}");
                    return;
                }
                if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    java.util.List<String> names = km.listKits();
                    java.util.Map<String, Double> prices = km.getAllKitPrices();
                    StringBuilder json = new StringBuilder("{\"kits\":[");
                    boolean first = true;
                    for (String n : names) {
                        if (!first) json.append(",");
                        first = false;
                        // Kits without a stored price are shown at 0.0.
                        double p = prices.getOrDefault(n, 0.0);
                        // A negative item count from countItems is reported as 0.
                        int items = km.countItems(n);
                        json.append("{\"name\":\"").append(jsonEscape(n))
                            .append("\",\"price\":").append(p)
                            .append(",\"itemCount\":").append(items < 0 ? 0 : items)
                            .append(",\"isBuiltIn\":").append("admin".equals(n))
                            .append("}");
                    }
                    json.append("]}");
                    safeSendJson(exchange, 200, json.toString());
                    return;
                }
                if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    String name = extractJsonString(body, "name");
                    if (name == null || name.isEmpty()) {
                        safeSendJson(exchange, 400, "{\"error\":\"name required\"}");
                        return;
                    }
                    Double price = null;
                    // The price must be a plain decimal; a missing or unmatched value gives a 400.
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"price\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").matcher(body);
                    if (m.find()) {
                        try { price = Double.parseDouble(m.group(1)); } catch (NumberFormatException ignored) {}
                    }
                    if (price == null) { safeSendJson(exchange, 400, "{\"error\":\"price required\"}"); return; }
                    // setKitPrice returning false is reported as a 400 covering both built-in and
                    // unknown kits.
                    boolean ok = km.setKitPrice(name, price);
                    if (!ok) {
                        safeSendJson(exchange, 400, "{\"error\":\"cannot price that kit (built-in or unknown)\"}");
                        return;
                    }
                    db.logAudit(auditActor(exchange), "kit_price_set", name,
                            "{\"price\":" + price + "}", clientIpFor(exchange));
                    safeSendJson(exchange, 200, "{\"ok\":true}");
                    return;
                }
                safeSendJson(exchange, 405, "{\"error\":\"GET or POST\"}");
            });

            /* GET /api/economy/kit-inspect?name=X — item lines + price of a kit. */
            gctx(server, "/api/economy/kit-inspect", exchange -> {
                // Lists the item lines and price of one kit; GET only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}"); return;
                }
                com.cyririo.sync.KitManager km = plugin.getKitManager();
                // Without a KitManager the reply is an empty item list with price 0 instead of an
                // error.
                if (km == null) { safeSendJson(exchange, 200, "{\"items\":[],\"price\":0}"); return; }
                Map<String, String> qp = parseQueryParams(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
                String name = qp.get("name");
                if (name == null || name.isEmpty()) {
                    safeSendJson(exchange, 400, "{\"error\":\"name required\"}");
                    return;
                }
                List<String> lines = km.inspectKit(name);
                // A null from inspectKit means the kit is unknown and gives a 404.
                if (lines == null) { safeSendJson(exchange, 404, "{\"error\":\"unknown kit\"}"); return; }
                double price = km.getKitPrice(name);
                StringBuilder json = new StringBuilder("{\"items\":[");
                boolean first = true;
                for (String line : lines) {
                    if (!first) json.append(",");
                    first = false;
                    // Each line from inspectKit is sent whole as the type field of one item
                    // object.
                    json.append("{\"type\":\"").append(jsonEscape(line)).append("\"}");
                }
                json.append("],\"price\":").append(price)
                    .append(",\"count\":").append(lines.size())
                    .append("}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* POST /api/economy/kit-create — body {name, price?, items:[
             * {material, amount?, enchants?:[{name, level}]}]}. Items are
             * parsed with a structural scan; the kit is saved on the main
             * thread, then the optional price is applied. */
            gctx(server, "/api/economy/kit-create", exchange -> {
                // Builds a kit from a JSON item list and saves it through KitManager; POST only.
                if (requireAdminSession(exchange) == null) return;
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
                }
                com.cyririo.sync.KitManager km = plugin.getKitManager();
                // A missing KitManager is answered with 500 here, unlike the read endpoints that
                // return empty data.
                if (km == null) { safeSendJson(exchange, 500, "{\"error\":\"kits unavailable\"}"); return; }
                try {
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    String name = extractJsonString(body, "name");
                    // The name admin is refused in any letter case, keeping the built-in kit from
                    // being overwritten.
                    if (name == null || name.isEmpty() || name.equalsIgnoreCase("admin")) {
                        safeSendJson(exchange, 400, "{\"error\":\"invalid kit name\"}");
                        return;
                    }
                    List<ItemStack> stackList = new ArrayList<>();
                    int itemsStart = body.indexOf("\"items\"");
                    if (itemsStart < 0) { safeSendJson(exchange, 400, "{\"error\":\"items array required\"}"); return; }
                    int arrStart = body.indexOf('[', itemsStart);
                    // The array end is the last ] in the whole body, so nested enchant arrays stay
                    // inside the inner text.
                    int arrEnd = body.lastIndexOf(']');
                    if (arrStart < 0 || arrEnd < 0 || arrEnd <= arrStart) { safeSendJson(exchange, 400, "{\"error\":\"items array malformed\"}"); return; }
                    String inner = body.substring(arrStart + 1, arrEnd);
                    List<String> itemObjs = new ArrayList<>();
                    // Brace depth separates top-level item objects: in
                    // {"material":"stone"},{"material":"bow","enchants":[{"name":"power","level":5}]}
                    // the enchant object raises the depth to 2, so only two item objects are cut
                    // out.
                    int depth = 0; int objStart = -1;
                    for (int k = 0; k < inner.length(); k++) {
                        char c = inner.charAt(k);
                        if (c == '{') { if (depth == 0) objStart = k; depth++; }
                        else if (c == '}') { depth--; if (depth == 0 && objStart >= 0) { itemObjs.add(inner.substring(objStart, k + 1)); objStart = -1; } }
                    }
                    for (String obj : itemObjs) {
                        String mat = extractJsonString(obj, "material");
                        if (mat == null || mat.isEmpty()) continue;
                        // matchMaterial resolves the name; names that do not resolve, or materials
                        // that are not items, are skipped without an error.
                        Material m = Material.matchMaterial(mat);
                        if (m == null || !m.isItem()) continue;
                        int amount = 1;
                        Matcher am = Pattern.compile("\"amount\"\\s*:\\s*(\\d+)").matcher(obj);
                        // The amount is clamped to 1 through 64, so 100 becomes 64 and 0 becomes
                        // 1; a missing amount stays 1.
                        if (am.find()) try { amount = Math.max(1, Math.min(64, Integer.parseInt(am.group(1)))); } catch (NumberFormatException ignored) {}
                        ItemStack stack = new ItemStack(m, amount);
                        int encStart = obj.indexOf("\"enchants\"");
                        if (encStart >= 0) {
                            int encArrStart = obj.indexOf('[', encStart);
                            // The enchant list ends at the first ] after its opening [, which
                            // holds because enchant objects contain no arrays.
                            int encArrEnd = encArrStart >= 0 ? obj.indexOf(']', encArrStart) : -1;
                            if (encArrStart >= 0 && encArrEnd >= 0) {
                                String encInner = obj.substring(encArrStart + 1, encArrEnd);
                                // Each flat {...} inside the list is one enchantment.
                                Matcher enchObj = Pattern.compile("\\{[^\\{\\}]*\\}").matcher(encInner);
                                while (enchObj.find()) {
                                    String enc = enchObj.group();
                                    String eName = extractJsonString(enc, "name");
                                    int eLevel = 1;
                                    Matcher lm = Pattern.compile("\"level\"\\s*:\\s*(\\d+)").matcher(enc);
                                    // The level defaults to 1; the name check comes after, so an
                                    // entry without a name is dropped whatever its level.
                                    if (lm.find()) try { eLevel = Integer.parseInt(lm.group(1)); } catch (NumberFormatException ignored) {}
                                    if (eName == null) continue;
                                    try {
                                        // The name is lowercased into a minecraft-namespaced key
                                        // and looked up in the enchantment registry; an unknown
                                        // key or any exception skips that enchantment alone.
                                        NamespacedKey key = NamespacedKey.minecraft(eName.toLowerCase());
                                        Enchantment ench = RegistryAccess.registryAccess()
                                            .getRegistry(RegistryKey.ENCHANTMENT).get(key);
                                        // addUnsafeEnchantment skips Bukkit's level and item
                                        // checks, so the level is clamped here to 1 through 255.
                                        if (ench != null) stack.addUnsafeEnchantment(ench, Math.max(1, Math.min(255, eLevel)));
                                    } catch (Throwable ignored) {}
                                }
                            }
                        }
                        stackList.add(stack);
                    }
                    // If every item was skipped there is nothing to save, so the request is
                    // refused with 400.
                    if (stackList.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"no valid items\"}"); return; }
                    // The stacks and name are copied into final locals so the scheduled lambda can
                    // capture them.
                    final ItemStack[] finalItems = stackList.toArray(new ItemStack[0]);
                    final String finalName = name;
                    final boolean[] okHolder = {false};
                    final CountDownLatch latch = new CountDownLatch(1);
                    // The kit is saved on the main thread and the result is passed back through
                    // okHolder.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        try {
                            okHolder[0] = km.saveKitFromItems(finalName, finalItems);
                        } finally {
                            latch.countDown();
                        }
                    });
                    // The await result is not checked; if the task has not run after 5 seconds,
                    // okHolder is still false and the reply is the save-failed error.
                    latch.await(5, TimeUnit.SECONDS);
                    // The optional price is applied when present, before the save result is
                    // checked.
                    Matcher pm = Pattern.compile("\"price\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").matcher(body);
                    if (pm.find()) {
                        try { km.setKitPrice(name, Double.parseDouble(pm.group(1))); } catch (NumberFormatException ignored) {}
                    }
                    // Only a successful save is audited, with the number of stacks that survived
                    // parsing.
                    if (okHolder[0]) {
                        db.logAudit(auditActor(exchange), "kit_create", name,
                                "{\"items\":" + stackList.size() + "}", clientIpFor(exchange));
                        safeSendJson(exchange, 200, "{\"ok\":true,\"items\":" + stackList.size() + "}");
                    } else {
                        safeSendJson(exchange, 400, "{\"error\":\"save failed (name conflicts with built-in kit?)\"}");
                    }
                } catch (Exception e) { safeError(e, exchange, 500); }
            });

            /* POST /api/economy/kit-delete — body {name}. The built-in
             * admin kit cannot be deleted. */
            gctx(server, "/api/economy/kit-delete", exchange -> {
                // Deletes one saved kit by name; POST only.
                if (requireAdminSession(exchange) == null) return;
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
                }
                com.cyririo.sync.KitManager km = plugin.getKitManager();
                if (km == null) { safeSendJson(exchange, 500, "{\"error\":\"kits unavailable\"}"); return; }
                try {
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    String name = extractJsonString(body, "name");
                    if (name == null || name.isEmpty()) {
                        safeSendJson(exchange, 400, "{\"error\":\"name required\"}");
                        return;
                    }
                    // The built-in admin kit is refused in any letter case before deleteKit is
                    // called.
                    if ("admin".equalsIgnoreCase(name)) {
                        safeSendJson(exchange, 400, "{\"error\":\"built-in admin kit cannot be deleted\"}");
                        return;
                    }
                    // deleteKit returning false is reported as 404.
                    boolean ok = km.deleteKit(name);
                    if (ok) {
                        db.logAudit(auditActor(exchange), "kit_delete", name, null, clientIpFor(exchange));
                        safeSendJson(exchange, 200, "{\"ok\":true}");
                    } else {
                        safeSendJson(exchange, 404, "{\"error\":\"kit not found\"}");
                    }
                } catch (Exception e) { safeError(e, exchange, 500); }
            });

            /* Live trade sessions snapshot from TradeManager. */
            gctx(server, "/api/economy/trades/active", exchange -> {
                // Snapshot of live trade sessions; GET only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}"); return;
                }
                com.cyririo.sync.TradeManager tm = plugin.getTradeManager();
                // Without a TradeManager the reply is an empty sessions list with status 200.
                if (tm == null) { safeSendJson(exchange, 200, "{\"sessions\":[]}"); return; }
                java.util.List<java.util.Map<String, Object>> rows = tm.snapshotActiveSessions();
                StringBuilder json = new StringBuilder("{\"sessions\":[");
                boolean first = true;
                for (java.util.Map<String, Object> r : rows) {
                    if (!first) json.append(",");
                    first = false;
                    json.append("{");
                    json.append("\"aName\":\"").append(jsonEscape(str(r.get("aName")))).append("\"");
                    json.append(",\"bName\":\"").append(jsonEscape(str(r.get("bName")))).append("\"");
                    json.append(",\"aUuid\":\"").append(jsonEscape(str(r.get("aUuid")))).append("\"");
                    json.append(",\"bUuid\":\"").append(jsonEscape(str(r.get("bUuid")))).append("\"");
                    // The money, item counts, ready flags, mode and age default to 0 or false when
                    // a key is missing from the snapshot row.
                    json.append(",\"aMoney\":").append(r.getOrDefault("aMoney", 0));
                    json.append(",\"bMoney\":").append(r.getOrDefault("bMoney", 0));
                    json.append(",\"aItems\":").append(r.getOrDefault("aItems", 0));
                    json.append(",\"bItems\":").append(r.getOrDefault("bItems", 0));
                    json.append(",\"aReady\":").append(r.getOrDefault("aReady", false));
                    json.append(",\"bReady\":").append(r.getOrDefault("bReady", false));
                    json.append(",\"guiMode\":").append(r.getOrDefault("guiMode", false));
                    json.append(",\"ageMs\":").append(r.getOrDefault("ageMs", 0));
                    json.append("}");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* Trade history feed. GET → returns up to `limit` (1-500,
             * default 50) recent completed trades. */
            gctx(server, "/api/economy/trades", exchange -> {
                // Recent completed trades; GET only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}"); return;
                }
                String query = exchange.getRequestURI().getQuery();
                int limit = 50;
                // The limit is cut from the raw query text and clamped to 1 through 500;
                // limit=900&x=1 gives 900 and then 500, and any parse failure keeps 50.
                if (query != null && query.contains("limit=")) {
                    try {
                        String lim = query.split("limit=")[1].split("&")[0];
                        limit = Math.max(1, Math.min(500, Integer.parseInt(lim)));
                    } catch (Exception ignored) {}
                }
                java.util.List<java.util.Map<String, Object>> rows = db.getRecentTrades(limit);
                StringBuilder json = new StringBuilder("{\"trades\":[");
                boolean first = true;
                for (java.util.Map<String, Object> r : rows) {
                    if (!first) json.append(",");
                    first = false;
                    json.append("{");
                    // Item lists are emitted as escaped strings, not arrays, and the field names
                    // keep the database's snake_case.
                    json.append("\"id\":").append(r.getOrDefault("id", 0));
                    json.append(",\"a_uuid\":\"").append(jsonEscape(str(r.get("a_uuid")))).append("\"");
                    json.append(",\"a_name\":\"").append(jsonEscape(str(r.get("a_name")))).append("\"");
                    json.append(",\"b_uuid\":\"").append(jsonEscape(str(r.get("b_uuid")))).append("\"");
                    json.append(",\"b_name\":\"").append(jsonEscape(str(r.get("b_name")))).append("\"");
                    json.append(",\"a_money\":").append(r.getOrDefault("a_money", 0));
                    json.append(",\"b_money\":").append(r.getOrDefault("b_money", 0));
                    json.append(",\"a_items\":\"").append(jsonEscape(str(r.get("a_items")))).append("\"");
                    json.append(",\"b_items\":\"").append(jsonEscape(str(r.get("b_items")))).append("\"");
                    json.append(",\"completed_at\":\"").append(jsonEscape(str(r.get("completed_at")))).append("\"");
                    json.append("}");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* Reload the plugin config, then surface the GUI shop item
             * count so the dashboard can confirm what is live. */
            gctx(server, "/api/economy/gui-shop/reload", exchange -> {
                // Reloads config.yml and reports the GUI shop item count; POST only.
                if (requireAdminSession(exchange) == null) return;
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
                }
                try {
                    // reloadConfig rereads the file from disk, replacing the in-memory
                    // configuration, including any changes that were not saved.
                    plugin.reloadConfig();
                    // The count is the number of map entries under economy.gui-shop.items after
                    // the reload.
                    int itemCount = plugin.getConfig().getMapList("economy.gui-shop.items").size();
                    db.logAudit(auditActor(exchange), "gui_shop_reload", "items=" + itemCount, null, clientIpFor(exchange));
                    safeSendJson(exchange, 200, "{\"ok\":true,\"items\":" + itemCount + "}");
                } catch (Exception e) { safeError(e, exchange, 500); }
            });

            /* GET/POST /api/economy/gui-shop/items. POST replaces the
             * economy.gui-shop.items list wholesale.
             * Body: `{title?: string, enabled?: boolean, items: [...]}`.
             * Each item entry needs a valid item material and a price > 0,
             * plus optional amount, name, lore, enchants, fireworkPower. */
            gctx(server, "/api/economy/gui-shop/items", exchange -> {
                // Reads or replaces the GUI shop configuration.
                if (requireAdminSession(exchange) == null) return;
                String method = exchange.getRequestMethod();
                if ("GET".equalsIgnoreCase(method)) {
                    StringBuilder json = new StringBuilder("{");
                    json.append("\"enabled\":").append(plugin.getConfig().getBoolean("economy.gui-shop.enabled", true));
                    // The title defaults to &6&lNovaShop, and the enabled flag defaults to true.
                    json.append(",\"title\":\"").append(jsonEscape(plugin.getConfig().getString("economy.gui-shop.title", "&6&lNovaShop"))).append("\"");
                    json.append(",\"items\":[");
                    java.util.List<java.util.Map<?, ?>> items = plugin.getConfig().getMapList("economy.gui-shop.items");
                    boolean firstItem = true;
                    for (java.util.Map<?, ?> entry : items) {
                        if (!firstItem) json.append(",");
                        firstItem = false;
                        json.append("{");
                        Object mat = entry.get("material");
                        json.append("\"material\":\"").append(jsonEscape(mat == null ? "" : mat.toString())).append("\"");
                        Object amt = entry.get("amount");
                        // A non-numeric amount is reported as 1 and a non-numeric price as 0.0.
                        json.append(",\"amount\":").append(amt instanceof Number ? ((Number) amt).intValue() : 1);
                        Object pr = entry.get("price");
                        json.append(",\"price\":").append(pr instanceof Number ? ((Number) pr).doubleValue() : 0.0);
                        Object nm = entry.get("name");
                        // name, lore and enchants are emitted only when present, so clients must
                        // treat them as optional.
                        if (nm != null) json.append(",\"name\":\"").append(jsonEscape(nm.toString())).append("\"");
                        Object lr = entry.get("lore");
                        // Lore is emitted only when the stored value is a list; each line is
                        // turned into a string.
                        if (lr instanceof java.util.List<?> ll) {
                            json.append(",\"lore\":[");
                            boolean firstLore = true;
                            for (Object l : ll) {
                                if (!firstLore) json.append(",");
                                firstLore = false;
                                json.append("\"").append(jsonEscape(l.toString())).append("\"");
                            }
                            json.append("]");
                        }
                        Object enc = entry.get("enchants");
                        // Enchants are emitted only when stored as a map; a non-numeric level is
                        // reported as 1.
                        if (enc instanceof java.util.Map<?, ?> em) {
                            json.append(",\"enchants\":{");
                            boolean firstEnc = true;
                            for (java.util.Map.Entry<?, ?> ee : em.entrySet()) {
                                if (!firstEnc) json.append(",");
                                firstEnc = false;
                                int lvl = ee.getValue() instanceof Number ? ((Number) ee.getValue()).intValue() : 1;
                                json.append("\"").append(jsonEscape(ee.getKey().toString())).append("\":").append(lvl);
                            }
                            json.append("}");
                        }
                        // Surface firework power (accepting several key spellings)
                        // so admins editing the GUI see the saved rocket tier.
                        Object fpVal = entry.get("firework-power");
                        // The keys are tried in order firework-power, fireworkPower, power and
                        // flight, and the first non-null value wins.
                        if (fpVal == null) fpVal = entry.get("fireworkPower");
                        if (fpVal == null) fpVal = entry.get("power");
                        if (fpVal == null) fpVal = entry.get("flight");
                        if (fpVal instanceof Number fpn) {
                            // Power is clamped to 0 through 3, so 5 shows as 3, and it is emitted
                            // only when above 0.
                            int fp = Math.max(0, Math.min(3, fpn.intValue()));
                            if (fp > 0) json.append(",\"fireworkPower\":").append(fp);
                        }
                        json.append("}");
                    }
                    json.append("]}");
                    safeSendJson(exchange, 200, json.toString());
                    return;
                }
                // Methods other than GET and POST are refused with 405.
                if (!"POST".equalsIgnoreCase(method)) { safeSendJson(exchange, 405, "{\"error\":\"GET or POST only\"}"); return; }
                try {
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    String titleArg = extractJsonString(body, "title");
                    java.util.regex.Matcher enM = java.util.regex.Pattern
                        .compile("\"enabled\"\\s*:\\s*(true|false)").matcher(body);
                    final Boolean enabledArg = enM.find() ? Boolean.parseBoolean(enM.group(1)) : null;
                    /* Parse the items array as a list of maps with a
                     * structural scan rather than a JSON library. */
                    java.util.List<java.util.Map<String, Object>> parsed = new java.util.ArrayList<>();
                    // The body must have an items key; a missing key is refused with 400 before
                    // any parsing.
                    int itemsStart = body.indexOf("\"items\"");
                    if (itemsStart < 0) { safeSendJson(exchange, 400, "{\"error\":\"items array required\"}"); return; }
                    int arrStart = body.indexOf('[', itemsStart);
                    // As in kit creation, the array ends at the last ] in the body, so nested lore
                    // arrays stay inside the inner text.
                    int arrEnd = body.lastIndexOf(']');
                    if (arrStart < 0 || arrEnd <= arrStart) { safeSendJson(exchange, 400, "{\"error\":\"items array malformed\"}"); return; }
                    String inner = body.substring(arrStart + 1, arrEnd);
                    int depth = 0; int objStart = -1;
                    java.util.List<String> itemObjs = new java.util.ArrayList<>();
                    // The same brace-depth scan as kit creation cuts the text into top-level item
                    // objects.
                    for (int k = 0; k < inner.length(); k++) {
                        char c = inner.charAt(k);
                        if (c == '{') { if (depth == 0) objStart = k; depth++; }
                        else if (c == '}') { depth--; if (depth == 0 && objStart >= 0) { itemObjs.add(inner.substring(objStart, k + 1)); objStart = -1; } }
                    }
                    for (String obj : itemObjs) {
                        String mat = extractJsonString(obj, "material");
                        if (mat == null || mat.isEmpty()) continue;
                        org.bukkit.Material m = org.bukkit.Material.matchMaterial(mat);
                        // Items with an unknown material or a material that is not an item are
                        // skipped without an error.
                        if (m == null || !m.isItem()) continue;
                        int amount = 1;
                        java.util.regex.Matcher am = java.util.regex.Pattern.compile("\"amount\"\\s*:\\s*(\\d+)").matcher(obj);
                        // The amount is clamped to 1 through 64.
                        if (am.find()) try { amount = Math.max(1, Math.min(64, Integer.parseInt(am.group(1)))); } catch (NumberFormatException ignored) {}
                        double price = 0.0;
                        java.util.regex.Matcher pm = java.util.regex.Pattern.compile("\"price\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").matcher(obj);
                        if (pm.find()) try { price = Double.parseDouble(pm.group(1)); } catch (NumberFormatException ignored) {}
                        // Items with no price or a price of 0 or less are dropped, so every saved
                        // entry has a positive price.
                        if (price <= 0) continue;
                        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
                        // Storing m.name() keeps the canonical enum spelling, so diamond_sword is
                        // saved as DIAMOND_SWORD.
                        row.put("material", m.name());
                        row.put("amount", amount);
                        row.put("price", price);
                        String nm = extractJsonString(obj, "name");
                        if (nm != null && !nm.isEmpty()) row.put("name", nm);
                        /* Capture the `lore` string array. */
                        int loreStart = obj.indexOf("\"lore\"");
                        // The lore list runs to the first ] after its opening [.
                        if (loreStart >= 0) {
                            int lArrStart = obj.indexOf('[', loreStart);
                            int lArrEnd = lArrStart >= 0 ? obj.indexOf(']', lArrStart) : -1;
                            if (lArrStart >= 0 && lArrEnd > lArrStart) {
                                String lInner = obj.substring(lArrStart + 1, lArrEnd);
                                java.util.List<String> loreLines = new java.util.ArrayList<>();
                                java.util.regex.Matcher lm = java.util.regex.Pattern
                                    .compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(lInner);
                                while (lm.find()) loreLines.add(lm.group(1));
                                if (!loreLines.isEmpty()) row.put("lore", loreLines);
                            }
                        }
                        /* Capture the `enchants` object, a JSON map like
                         * {"sharpness":5,"unbreaking":3}. */
                        int encStart = obj.indexOf("\"enchants\"");
                        if (encStart >= 0) {
                            int eBraceStart = obj.indexOf('{', encStart);
                            // The enchants object ends at the first } after its opening {, so it
                            // must be flat.
                            int eBraceEnd = eBraceStart >= 0 ? obj.indexOf('}', eBraceStart) : -1;
                            if (eBraceStart >= 0 && eBraceEnd > eBraceStart) {
                                String eInner = obj.substring(eBraceStart + 1, eBraceEnd);
                                java.util.Map<String, Integer> encMap = new java.util.LinkedHashMap<>();
                                java.util.regex.Matcher em = java.util.regex.Pattern
                                    .compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\\d+)").matcher(eInner);
                                while (em.find()) encMap.put(em.group(1).toLowerCase(),
                                    Math.max(1, Math.min(255, Integer.parseInt(em.group(2)))));
                                if (!encMap.isEmpty()) row.put("enchants", encMap);
                            }
                        }
                        /* Capture `fireworkPower`, clamped to 0-3; only
                         * persisted when greater than 0. */
                        java.util.regex.Matcher fpM = java.util.regex.Pattern.compile("\"fireworkPower\"\\s*:\\s*(\\d+)").matcher(obj);
                        // Only the fireworkPower key is read on POST, and it is saved as
                        // firework-power, the first spelling GET checks.
                        if (fpM.find()) try {
                            int fp = Math.max(0, Math.min(3, Integer.parseInt(fpM.group(1))));
                            if (fp > 0) row.put("firework-power", fp);
                        } catch (NumberFormatException ignored) {}
                        // The row keeps material, amount and price first, then any of name, lore,
                        // enchants and firework power that were supplied.
                        parsed.add(row);
                    }
                    /* Set the config values and save on the main thread in
                     * the same task, so concurrent POSTs can't interleave
                     * config mutations and disk writes. */
                    final java.util.List<java.util.Map<String, Object>> finalParsed = parsed;
                    final String finalTitle = titleArg;
                    final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        try {
                            if (finalTitle != null) plugin.getConfig().set("economy.gui-shop.title", finalTitle);
                            if (enabledArg != null) plugin.getConfig().set("economy.gui-shop.enabled", enabledArg);
                            // The items list is replaced whole, so entries left out of the POST
                            // are removed from the config.
                            plugin.getConfig().set("economy.gui-shop.items", finalParsed);
                            // The config changes and the save run in one main-thread task, so two
                            // POSTs cannot interleave their edits and writes.
                            plugin.atomicSaveConfig();
                        } finally {
                            latch.countDown();
                        }
                    });
                    // The await result is not checked, and the response is sent after at most 5
                    // seconds.
                    latch.await(5, java.util.concurrent.TimeUnit.SECONDS);
                    // The audit and response report how many items passed validation, which may be
                    // fewer than were sent.
                    db.logAudit(auditActor(exchange), "gui_shop_save", "items=" + parsed.size(), null, clientIpFor(exchange));
                    safeSendJson(exchange, 200, "{\"ok\":true,\"items\":" + parsed.size() + "}");
                } catch (Exception e) { safeError(e, exchange, 500); }
            });

            /* Streak admin override. POST {uuid, name, value} sets a
             * player's login streak value. */
            gctx(server, "/api/economy/streak-admin", exchange -> {
                // Overrides one player's login streak; POST only.
                if (requireAdminSession(exchange) == null) return;
                if (!"POST".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
                }
                try {
                    String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
                    String uuid = extractJsonString(body, "uuid");
                    String name = extractJsonString(body, "name");
                    Integer valBoxed = extractJsonIntegerOrNull(body, "value");
                    // uuid and an integer value are required; name is optional.
                    if (uuid == null || valBoxed == null) {
                        safeSendJson(exchange, 400, "{\"error\":\"uuid + value required\"}");
                        return;
                    }
                    // A missing name is passed as ?, and adminSetStreak returning false gives a
                    // 500.
                    boolean ok = db.adminSetStreak(uuid, name == null ? "?" : name, valBoxed);
                    if (ok) {
                        db.logAudit(auditActor(exchange), "streak_admin_set", name,
                                "{\"value\":" + valBoxed + "}", clientIpFor(exchange));
                        safeSendJson(exchange, 200, "{\"ok\":true}");
                    } else {
                        safeSendJson(exchange, 500, "{\"error\":\"update failed\"}");
                    }
                } catch (Exception e) { safeError(e, exchange, 500); }
            });

            /* ── Streaks ─────────────────────────────────────────────────
             * GET /api/economy/streaks?limit=N — top N login streaks. */
            gctx(server, "/api/economy/streaks", exchange -> {
                // Top login streaks; GET only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}"); return;
                }
                Map<String, String> qp = parseQueryParams(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
                int limit = 10;
                // limit defaults to 10 and is passed on without clamping.
                try { limit = Integer.parseInt(qp.getOrDefault("limit", "10")); } catch (NumberFormatException ignored) {}
                java.util.List<Map<String, Object>> rows = db.getTopStreaks(limit);
                StringBuilder json = new StringBuilder("{\"rows\":[");
                boolean first = true;
                for (Map<String, Object> r : rows) {
                    if (!first) json.append(",");
                    first = false;
                    // The numeric streak fields are appended raw, so a missing value becomes the
                    // JSON literal null.
                    json.append("{\"uuid\":\"").append(jsonEscape(String.valueOf(r.get("uuid")))).append("\"")
                        .append(",\"name\":\"").append(jsonEscape(String.valueOf(r.get("name")))).append("\"")
                        .append(",\"currentStreak\":").append(r.get("current_streak"))
                        .append(",\"longestStreak\":").append(r.get("longest_streak"))
                        .append(",\"totalClaims\":").append(r.get("total_claims"))
                        .append(",\"lastClaimMs\":").append(r.get("last_claim_ms"))
                        .append("}");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* Today's Top Earners, aggregated from ledger credits. */
            gctx(server, "/api/economy/today-earners", exchange -> {
                // Top earners for the current day from ledger credits; GET only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}"); return;
                }
                Map<String, String> qp = parseQueryParams(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
                int limit = 10;
                try { limit = Integer.parseInt(qp.getOrDefault("limit", "10")); }
                catch (NumberFormatException ignored) {}
                /* When a row has no usable name ("?" or empty), fall back
                 * to the online player or the OfflinePlayer name. */
                com.cyririo.sync.DatabaseManager db = plugin.getDatabaseManager();
                // The local db declared just above shadows the inherited field for the rest of
                // this handler; a null manager gives an empty list.
                if (db == null) { safeSendJson(exchange, 200, "{\"rows\":[]}"); return; }
                java.util.List<Map<String, Object>> rows = db.getTodaysTopEarnersFromLedger(limit);
                StringBuilder json = new StringBuilder("{\"rows\":[");
                boolean first = true;
                for (Map<String, Object> r : rows) {
                    if (!first) json.append(",");
                    first = false;
                    String uuidStr = String.valueOf(r.get("uuid"));
                    String name = (String) r.get("name");
                    // earned defaults to 0.0 when the row has no earned key.
                    double earned = ((Number) r.getOrDefault("earned", 0.0)).doubleValue();
                    // The lookup runs only when the stored name is null, empty or ?.
                    if (name == null || name.isEmpty() || "?".equals(name)) {
                        // Last-ditch lookup: online players + OfflinePlayer cache.
                        try {
                            // A uuid that does not parse throws IllegalArgumentException, which
                            // leaves the name unchanged.
                            java.util.UUID uid = java.util.UUID.fromString(uuidStr);
                            org.bukkit.entity.Player pOnline = plugin.getServer().getPlayer(uid);
                            if (pOnline != null) name = pOnline.getName();
                            // The OfflinePlayer lookup is reached only when name is null at this
                            // point.
                            if (name == null) {
                                org.bukkit.OfflinePlayer off = plugin.getServer().getOfflinePlayer(uid);
                                if (off != null) name = off.getName();
                            }
                        } catch (IllegalArgumentException ignored) {}
                    }
                    json.append("{\"uuid\":\"").append(jsonEscape(uuidStr)).append("\"")
                        .append(",\"name\":\"").append(jsonEscape(name == null ? "?" : name)).append("\"")
                        .append(",\"earnedToday\":").append(earned)
                        .append("}");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });

            /* Player-History aggregator. Given a player name (or UUID),
             * returns balance + per-source breakdowns + recent
             * transactions in one response. */
            gctx(server, "/api/economy/player-history", exchange -> {
                // One-call summary of a player's balance, ledger totals and recent ledger rows;
                // GET only.
                if (requireAdminSession(exchange) == null) return;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET only\"}"); return;
                }
                Map<String, String> qp = parseQueryParams(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
                String name = qp.getOrDefault("name", "");
                String uuidStr = qp.getOrDefault("uuid", "");
                com.cyririo.sync.EconomyManager eco = plugin.getEconomyManager();
                if (eco == null) { safeSendJson(exchange, 503, "{\"error\":\"economy not available\"}"); return; }
                java.util.UUID uuid = null;
                // A parseable uuid parameter wins over name; a bad uuid string is ignored and name
                // resolution is tried instead.
                if (!uuidStr.isEmpty()) {
                    try { uuid = java.util.UUID.fromString(uuidStr); } catch (IllegalArgumentException ignored) {}
                }
                if (uuid == null && !name.isEmpty()) {
                    uuid = eco.resolveUuidByName(name);
                }
                // If neither uuid nor name resolves, the reply is 404.
                if (uuid == null) {
                    safeSendJson(exchange, 404, "{\"error\":\"player not found\"}"); return;
                }
                String uuidString = uuid.toString();
                double balance = eco.getBalance(uuid);
                java.util.List<java.util.Map<String, Object>> totals = db.getLedgerSourceTotalsForPlayer(uuidString);
                // The 20 most recent ledger rows for the player are fetched alongside the
                // per-source totals.
                java.util.List<java.util.Map<String, Object>> recent = db.getRecentLedgerForPlayer(uuidString, 20);
                double earned = 0, spent = 0, transferred = 0;
                // The totals are summed by direction into earned, spent and transferred; rows with
                // any other direction count only in bySource.
                for (java.util.Map<String, Object> r : totals) {
                    double v = ((Number) r.getOrDefault("total", 0.0)).doubleValue();
                    String d = String.valueOf(r.getOrDefault("direction", ""));
                    if ("earn".equals(d)) earned += v;
                    else if ("spend".equals(d)) spent += v;
                    else if ("transfer".equals(d)) transferred += v;
                }
                StringBuilder json = new StringBuilder("{");
                // The name is echoed from the query, or (unknown) when only a uuid was given,
                // rather than looked up.
                json.append("\"uuid\":\"").append(uuidString).append("\"")
                    .append(",\"name\":\"").append(jsonEscape(name.isEmpty() ? "(unknown)" : name)).append("\"")
                    .append(",\"balance\":").append(balance)
                    .append(",\"totalEarned\":").append(earned)
                    .append(",\"totalSpent\":").append(spent)
                    .append(",\"totalTransferred\":").append(transferred)
                    .append(",\"bySource\":[");
                boolean first = true;
                for (java.util.Map<String, Object> r : totals) {
                    if (!first) json.append(",");
                    first = false;
                    json.append("{\"source\":\"").append(jsonEscape(String.valueOf(r.get("source")))).append("\"")
                        .append(",\"direction\":\"").append(jsonEscape(String.valueOf(r.get("direction")))).append("\"")
                        .append(",\"n\":").append(r.get("n"))
                        .append(",\"total\":").append(r.get("total"))
                        .append("}");
                }
                json.append("],\"recent\":[");
                first = true;
                for (java.util.Map<String, Object> r : recent) {
                    if (!first) json.append(",");
                    first = false;
                    json.append("{\"id\":").append(r.get("id"))
                        .append(",\"source\":\"").append(jsonEscape(String.valueOf(r.get("source")))).append("\"")
                        .append(",\"direction\":\"").append(jsonEscape(String.valueOf(r.get("direction")))).append("\"")
                        .append(",\"amount\":").append(r.get("amount"))
                        .append(",\"actorName\":");
                    // The nullable actor, target and details fields are emitted as JSON null when
                    // absent.
                    Object an = r.get("actor_name");
                    if (an == null) json.append("null"); else json.append("\"").append(jsonEscape(an.toString())).append("\"");
                    json.append(",\"targetName\":");
                    Object tn = r.get("target_name");
                    if (tn == null) json.append("null"); else json.append("\"").append(jsonEscape(tn.toString())).append("\"");
                    json.append(",\"details\":");
                    Object dt = r.get("details");
                    if (dt == null) json.append("null"); else json.append("\"").append(jsonEscape(dt.toString())).append("\"");
                    json.append(",\"createdAt\":\"").append(jsonEscape(String.valueOf(r.get("created_at")))).append("\"")
                        .append("}");
                }
                json.append("]}");
                safeSendJson(exchange, 200, json.toString());
            });
    }

    /**
     * Shared give, take, set and reset handler. It validates the body, resolves the player, runs
     * the balance change on the main thread, waits for the outcome, then writes an audit row and a
     * ledger row with before and after balances and returns the new balance.
     */
    private void handleEconomyAction(HttpExchange exchange, String action) throws IOException {
        // Authorization uses isAdminAuthorized, and only POST is accepted.
        if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
        }
        com.cyririo.sync.EconomyManager eco = plugin.getEconomyManager();
        if (eco == null) {
            safeSendJson(exchange, 503, "{\"error\":\"economy not available\"}"); return;
        }
        try {
            String body = new String(readAllBytes(exchange.getRequestBody()), java.nio.charset.StandardCharsets.UTF_8);
            String name = extractJsonString(body, "name");
            if (name == null || name.isEmpty()) {
                safeSendJson(exchange, 400, "{\"error\":\"name required\"}"); return;
            }
            // reset needs no amount, so it stays 0 and appears as 0.0 in the audit and ledger
            // detail.
            double amount = 0;
            if (!"reset".equals(action)) {
                // Numeric extraction with regex.
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\"amount\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").matcher(body);
                // The amount must be a plain decimal with an optional minus sign; a missing or
                // unmatched amount gives 400.
                if (!m.find()) {
                    safeSendJson(exchange, 400, "{\"error\":\"amount required\"}"); return;
                }
                try { amount = Double.parseDouble(m.group(1)); }
                catch (NumberFormatException e) { safeSendJson(exchange, 400, "{\"error\":\"bad amount\"}"); return; }
                // give and take need an amount above 0 and set allows 0 but not less; give 0 is
                // refused, set 0 empties the account.
                if (amount <= 0 && !"set".equals(action)) {
                    safeSendJson(exchange, 400, "{\"error\":\"amount must be > 0\"}"); return;
                }
                if ("set".equals(action) && amount < 0) {
                    safeSendJson(exchange, 400, "{\"error\":\"amount must be >= 0\"}"); return;
                }
            }
            // The name is resolved before scheduling, so an unknown player is rejected with 404
            // without touching the main thread.
            java.util.UUID uuid = eco.resolveUuidByName(name);
            if (uuid == null) {
                safeSendJson(exchange, 404, "{\"error\":\"unknown player: " + jsonEscape(name) + "\"}");
                return;
            }
            final double finalAmount = amount;
            // resultBox holds an error message in slot 0 and the new balance as text in slot 1; an
            // empty slot 0 means success.
            final String[] resultBox = new String[]{"", ""}; // [error, balance]
            // beforeBox carries the balance read on the main thread just before the change, for
            // the audit and ledger rows.
            final double[] beforeBox = new double[]{0};
            final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            // Whichever side claims this first decides: the main-thread task runs the op, or the
            // HTTP thread gives up on it after the wait below.
            final java.util.concurrent.atomic.AtomicBoolean claimed = new java.util.concurrent.atomic.AtomicBoolean(false);
            // The change is queued for the main thread; the finally block releases the latch on
            // every path, including early returns.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                try {
                    // If the HTTP side already claimed after a timeout, the task returns without
                    // touching the balance.
                    if (!claimed.compareAndSet(false, true)) return;
                    // The before balance is read in the same task as the change, so nothing else
                    // on the main thread can run between the two.
                    beforeBox[0] = eco.getBalance(uuid);
                    switch (action) {
                        case "give":
                            eco.deposit(uuid, name, finalAmount);
                            break;
                        case "take":
                            // A failed withdraw records an error with the formatted current
                            // balance and returns before slot 1 is filled.
                            if (!eco.withdraw(uuid, name, finalAmount)) {
                                resultBox[0] = "insufficient funds (player has " + eco.formatAmount(eco.getBalance(uuid)) + ")";
                                return;
                            }
                            break;
                        case "set":
                            eco.setBalance(uuid, name, finalAmount);
                            break;
                        case "reset":
                            // reset sets the balance to the configured starting balance through
                            // the same call as set.
                            eco.setBalance(uuid, name, eco.getStartingBalance());
                            break;
                        default:
                            resultBox[0] = "unknown action: " + action;
                            return;
                    }
                    // The new balance is stored as text and later written unquoted into the
                    // response.
                    resultBox[1] = String.valueOf(eco.getBalance(uuid));
                } catch (Throwable t) {
                    // Any Throwable becomes an error such as IllegalStateException: message, which
                    // is returned as a 400.
                    resultBox[0] = t.getClass().getSimpleName() + ": " +
                        (t.getMessage() != null ? t.getMessage() : "");
                } finally {
                    latch.countDown();
                }
            });
            // Block this HTTP-pool thread until the main-thread op finishes
            // (≤ 5s unless it has already started) so the audit row and response reflect the result.
            if (!latch.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
                // After 5 seconds the HTTP thread tries to claim; if it wins, the change never
                // runs and a 504 is sent. If it loses, the task has started, so it waits without a
                // limit for the real result.
                if (claimed.compareAndSet(false, true)) {
                    safeSendJson(exchange, 504, "{\"error\":\"timeout waiting for main thread\"}");
                    return;
                }
                latch.await();
            }
            // Any recorded error, whether insufficient funds, an unknown action or an exception,
            // is returned as 400 and leaves no audit or ledger row.
            if (!resultBox[0].isEmpty()) {
                safeSendJson(exchange, 400, "{\"error\":\"" + jsonEscape(resultBox[0]) + "\"}");
                return;
            }
            // Audit the before/after balances captured on the main thread.
            double afterBal;
            // The after balance is parsed back from its text; -1 is used if that fails.
            try { afterBal = Double.parseDouble(resultBox[1]); } catch (NumberFormatException e) { afterBal = -1; }
            String actor = auditActor(exchange);
            db.logAudit(actor, "economy_" + action, name,
                "{\"amount\":" + finalAmount + ",\"before\":" + beforeBox[0] + ",\"after\":" + afterBal + "}",
                clientIpFor(exchange));
            // Also write an explicit ledger row so the dashboard sees the
            // admin balance change in the unified ledger view. Source is
            // 'admin_<action>'; direction is earn or spend by sign of change.
            double delta = Math.abs(afterBal - beforeBox[0]);
            // A take from 150 by 50 gives after 100, a delta of 50 and direction spend; any
            // increase, or no change, is recorded as earn.
            String dir = (afterBal >= beforeBox[0]) ? "earn" : "spend";
            // The ledger source is admin_ plus the action, and if the balance did not change the
            // requested amount is recorded instead of a zero delta.
            db.recordLedger("admin_" + action, null, actor, uuid.toString(), name,
                delta > 0 ? delta : finalAmount, dir,
                "{\"before\":" + beforeBox[0] + ",\"after\":" + afterBal + "}");
            // newBalance is the text captured on the main thread, not the parsed after value.
            safeSendJson(exchange, 200,
                "{\"ok\":true,\"action\":\"" + jsonEscape(action) + "\",\"name\":\"" + jsonEscape(name) +
                "\",\"uuid\":\"" + uuid + "\",\"newBalance\":" + resultBox[1] + "}");
        } catch (Exception e) { safeError(e, exchange, 500); }
    }

    /**
     * Sends a finished CSV text as a UTF-8 attachment with the given filename. The content length
     * is the encoded byte count, and IO failures are swallowed since nothing more can be sent.
     */
    private void sendCsv(HttpExchange exchange, String filename, String content) {
        try {
            byte[] bytes = content.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            exchange.sendResponseHeaders(200, bytes.length);
            try (java.io.OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } catch (java.io.IOException ignored) {}
    }

    /**
     * True only when the world is loaded and the block's state at the position is a Sign. An
     * unknown world or any exception gives false, so the caller counts the shop as missing its
     * sign. The block lookups must run on the main thread, which is where both orphan endpoints
     * call it.
     */
    private boolean isLiveSign(String worldName, int x, int y, int z) {
        try {
            org.bukkit.World w = plugin.getServer().getWorld(worldName);
            if (w == null) return false;
            org.bukkit.block.Block b = w.getBlockAt(x, y, z);
            return b.getState() instanceof org.bukkit.block.Sign;
        } catch (Throwable t) { return false; }
    }

    /**
     * Same checks as isLiveSign but for any Container block state, such as a chest or barrel, at
     * the stored chest position.
     */
    private boolean isLiveContainer(String worldName, int x, int y, int z) {
        try {
            org.bukkit.World w = plugin.getServer().getWorld(worldName);
            if (w == null) return false;
            org.bukkit.block.Block b = w.getBlockAt(x, y, z);
            return b.getState() instanceof org.bukkit.block.Container;
        } catch (Throwable t) { return false; }
    }

    // ── config setters: write a key only when it is present in the body ──
    private void setBoolIfPresent(org.bukkit.configuration.file.FileConfiguration c,
                                  String body, String key, String path) {
        // Writes a boolean config value only when extractJsonBooleanOrNull finds the key; a null
        // result leaves the config untouched.
        Boolean v = extractJsonBooleanOrNull(body, key);
        if (v != null) c.set(path, v);
    }

    /**
     * Writes an integer config value only when extractJsonIntegerOrNull finds the key.
     */
    private void setIntIfPresent(org.bukkit.configuration.file.FileConfiguration c,
                                 String body, String key, String path) {
        Integer v = extractJsonIntegerOrNull(body, key);
        if (v != null) c.set(path, v);
    }

    // Local double extractor; a null value leaves the key unchanged.
    private void setDoubleIfPresent(org.bukkit.configuration.file.FileConfiguration c,
                                    String body, String key, String path) {
        // Reads a number by hand: find the quoted key, then the next colon, skip spaces, and read
        // an optional minus then digits and dots. For "startingBalance": 250.5 this yields 250.5.
        String search = "\"" + key + "\"";
        int idx = body.indexOf(search);
        if (idx < 0) return;
        // The colon search starts after the key text, so the value is read from the first colon
        // that follows the key.
        int colon = body.indexOf(':', idx + search.length());
        if (colon < 0) return;
        // Only space characters are skipped; a tab or newline before the value leaves nothing to
        // read and the key unchanged.
        int start = colon + 1;
        while (start < body.length() && body.charAt(start) == ' ') start++;
        // A value starting with n, as in null, leaves the key unchanged.
        if (start < body.length() && body.charAt(start) == 'n') return;
        int end = start;
        // The scan accepts digits and dots, so an exponent such as 1e3 stops at the e and stores
        // 1.0.
        if (end < body.length() && body.charAt(end) == '-') end++;
        while (end < body.length() && (Character.isDigit(body.charAt(end)) || body.charAt(end) == '.')) end++;
        // No digits read, for example a quoted string value, means nothing is written.
        if (end == start) return;
        try { c.set(path, Double.parseDouble(body.substring(start, end))); }
        catch (NumberFormatException ignored) {}
    }

    // String mirror of the setIntIfPresent pattern.
    private void setStringIfPresent(org.bukkit.configuration.file.FileConfiguration c,
                                    String body, String key, String path) {
        // Writes a string config value only when extractJsonString finds the key; a null result
        // leaves the config untouched.
        String v = extractJsonString(body, key);
        if (v != null) c.set(path, v);
    }
}
