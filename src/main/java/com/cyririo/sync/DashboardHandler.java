package com.cyririo.sync;

import com.cyririo.sync.db.AntiCheatDao;
import com.cyririo.sync.db.BackupDao;
import com.cyririo.sync.db.GroupDao;
import com.cyririo.sync.db.MaintenanceDao;
import com.cyririo.sync.db.PendingInventoryDao;
import com.cyririo.sync.db.RoleDao;
import com.cyririo.sync.db.RoutingDao;
import com.cyririo.sync.db.TelemetryDao;
import com.cyririo.sync.db.WelcomeBookDao;
import com.cyririo.sync.http.AuthApiHandler;
import com.cyririo.sync.http.BaseApiHandler;
import com.cyririo.sync.http.HttpSharedState;
import com.cyririo.sync.http.PeerApiHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The dashboard page and the dashboard API routes no other handler serves, plus the helpers other
 * classes call on it (master snapshot, appeal texts, relay transfer, pending inventory edits).
 * Reads (GET) need a login; writes an admin-authorised request (CSRF header for sessions).
 */
public class DashboardHandler extends BaseApiHandler {

    /**
     * Config keys under "link." that /api/link/config accepts and echoes back.
     */
    private static final String[] LINK_KEYS = { "share-enabled", "name", "motd", "category", "description", "address",
        "bedrock-address", "edition", "max-players", "discord-invite", "owner-name", "visibility", "tags" };

    public DashboardHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    @Override
    public void registerEndpoints(HttpServer s) {
        // An HttpServer context matches by path prefix, so "/" also receives every path no other
        // context claims. Only the bare "/" redirects; the rest get 404.
        gctx(s, "/", ex -> {
            if (!"/".equals(ex.getRequestURI().getPath())) { safeSendJson(ex, 404, "{\"error\":\"not found\"}"); return; }
            ex.getResponseHeaders().set("Location", "/dashboard");
            // A length of -1 sends the 302 with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        gctx(s, "/dashboard", true, this::page);

        route(s, "/api/health", null, NO, (ex, b) -> ok(ex, plugin.getCachedHealthJson()));
        route(s, "/api/players", null, NO, (ex, b) -> ok(ex, plugin.getCachedPlayersJson()));
        // Without a body this returns the console log. With one it runs the command as the
        // console.
        route(s, "/api/console", "console.view", "console.exec", (ex, b) -> {
            if (b == null) { ok(ex, need(plugin.getServerLogger()).getConsoleLogsJson()); return; }
            String cmd = req(b, "command");
            // dispatchCommand takes the command without its leading slash.
            String line = cmd.startsWith("/") ? cmd.substring(1) : cmd;
            ok(ex, obj("ok", sync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line))));
        });
        // "/api/voice-permissions/" is 23 characters, so the rest of the path is the kind:
        // "/api/voice-permissions/user-nova" gives "user-nova".
        route(s, "/api/voice-permissions/", null, null, (ex, b) -> voicePerms(ex, b, ex.getRequestURI().getPath().substring(23)));
        // Fixed kind group-nova. Its writes still land on a group, since voicePerms maps every
        // kind to group or user.
        route(s, "/api/permissions/group", "permissions.view", "permissions.edit", (ex, b) -> voicePerms(ex, b, "group-nova"));
        route(s, "/api/openapi.json", null, NO, (ex, b) ->
            ok(ex, OpenApiGenerator.getSpec(plugin.getDescription().getVersion(), state.getRoutePermissions())));
        route(s, "/api/docs", null, NO, (ex, b) -> html(ex, DOCS));

        // Peers fetch this with their network key (PeerClient.fetchAllSnapshots); admins with a login.
        gctx(s, "/api/master-snapshot", ex -> {
            // A logged-in admin passes straight through. Otherwise the request must pass peer
            // authorisation over its body bytes. When authorize returns false, this handler sends
            // nothing more.
            if (!isAuthenticated(ex)) {
                PeerApiHandler peer = plugin.getPeerApiHandler();
                if (peer == null) { sendUnauthorized(ex); return; }
                if (!peer.authorize(ex, readAllBytes(ex.getRequestBody()), true)) return;
            }
            ok(ex, buildMasterSnapshot());
        });
        route(s, "/api/master-dashboard", "network.view", NO, (ex, b) -> ok(ex, masterDashboard()));
        route(s, "/api/network", "network.view", NO, (ex, b) -> {
            NetworkManager nm = need(plugin.getNetworkManager());
            ok(ex, obj("enabled", nm.isEnabled(), "crossServer", plugin.isCrossServerEnabled(), "nodeId", nm.getNodeId(),
                "region", nm.getRegion(), "healthy", nm.isHealthy(), "hubUrl", nm.getHubUrl(),
                "directPeerUrls", nm.getDirectPeerUrls(), "peers", nm.getPeers()));
        });
        route(s, "/api/network/stream-stats", null, NO, (ex, b) -> {
            MobReplicationStream m = plugin.getMobReplicationStream();
            ChunkPullScheduler pull = plugin.getChunkPullScheduler();
            ChunkApplyScheduler apply = plugin.getChunkApplyScheduler();
            ok(ex, obj("mobs", m == null ? null : map("windowAtMs", m.getLastWindowAtMs(), "windowMs", m.getLastWindowDurationMs(),
                    "pubTicks", m.getLastWindowPubTicks(), "pubMobs", m.getLastWindowPubMobs(), "ingTicks", m.getLastWindowIngTicks(),
                    "ingMobs", m.getLastWindowIngMobs(), "localMobs", m.getLastWindowLocalMobs(), "peers", m.getLastWindowPeerCount()),
                "chunkPullQueue", pull == null ? null : pull.queueSize(), "chunkPullPending", pull == null ? null : pull.pendingSize(),
                "chunkApplyQueue", apply == null ? null : apply.queueSize()));
        });
        route(s, "/api/settings/network", "network.view", "network.edit", (ex, b) -> {
            NetworkManager nm = need(plugin.getNetworkManager());
            if (b != null) {
                // Rotating the network key also needs owner.sync on top of the route's write
                // permission.
                boolean rotate = extractJsonBool(b, "rotateKey", false);
                if (rotate && !requirePermission(ex, "owner.sync")) return;
                String region = extractJsonString(b, "region");
                // The region is applied before a rotation, so one request can do both. A rotation
                // answers with the new key only.
                if (region != null) nm.setRegion(region);
                if (rotate) { ok(ex, obj("networkKey", nm.rotateKey())); return; }
            }
            ok(ex, obj("region", nm.getRegion(), "nodeId", nm.getNodeId(), "hubUrl", nm.getHubUrl(),
                "publicHost", plugin.getConfig().getString("network.public-host", ""), "enabled", nm.isEnabled()));
        });
        route(s, "/api/settings/network/redetect-public-host", NO, "network.edit", (ex, b) -> {
            String host = plugin.redetectPublicHost();
            // When detection finds nothing, the answer is 502 and the config stays unchanged.
            if (host == null) { safeSendJson(ex, 502, obj("error", "could not detect the public host")); return; }
            // Reading the old value, setting the new one and saving all happen in one sync call.
            // The old value is returned to the caller.
            String previous = sync(() -> {
                String prev = plugin.getConfig().getString("network.public-host", "");
                plugin.getConfig().set("network.public-host", host);
                plugin.saveConfig();
                return prev;
            });
            ok(ex, obj("ok", true, "host", host, "previous", previous));
        });
        route(s, "/api/settings/anti-cheat", "config.view", "config.edit", (ex, b) -> {
            AntiCheat ac = need(plugin.getAntiCheat());
            if (b != null) {
                Boolean on = extractJsonBooleanOrNull(b, "advancedFlagOnly");
                // A write must carry an explicit true or false.
                if (on == null) throw new IllegalArgumentException("advancedFlagOnly must be true or false");
                ac.setAdvancedFlagOnlyMode(on);
            }
            ok(ex, obj("advancedFlagOnly", ac.isAdvancedFlagOnlyMode(), "detectorFlags", ac.getDetectorFlagCounts(),
                "detectorKicks", ac.getDetectorKickCounts()));
        });
        route(s, "/api/hub/info", "hub.view-status", NO, (ex, b) -> {
            NetworkManager nm = need(plugin.getNetworkManager());
            ok(ex, obj("hubUrl", nm.getHubUrl(), "healthy", nm.isHealthy(), "lastHeartbeatAt", nm.getLastHeartbeatAt(),
                "lastHeartbeatCode", nm.getLastHeartbeatCode()));
        });
        route(s, "/api/hub/switch-url", NO, "hub.manage-local", (ex, b) -> {
            String url = str(extractJsonString(b, "url")).trim();
            // Only http and https URLs pass, and an empty URL is accepted too.
            if (!url.isEmpty() && !url.startsWith("http://") && !url.startsWith("https://")) throw new IllegalArgumentException("url must be http(s)");
            need(plugin.getNetworkManager()).setHubUrl(url);
            ok(ex, obj("ok", true, "hubUrl", url));
        });
        route(s, "/api/routing-sync", "owner.sync", "owner.sync", (ex, b) -> {
            if (b != null) {
                String uuid = req(b, "uuid"), region = extractJsonString(b, "region");
                // A missing or empty region clears the player's routing. Otherwise updatedBy
                // defaults to the caller and updatedAt to 0.
                if (region == null || region.isEmpty()) RoutingDao.clearPlayerRouting(need(db), uuid);
                else RoutingDao.setPlayerRouting(need(db), uuid, extractJsonString(b, "name"), region,
                    extractJsonString(b, "updatedBy") != null ? extractJsonString(b, "updatedBy") : auditActor(ex), extractJsonLong(b, "updatedAt", 0));
            }
            ok(ex, GSON.toJson(RoutingDao.getAllPlayerRouting(need(db))));
        });

        route(s, "/api/email/test", NO, null, (ex, b) -> {
            EmailSender es = need(plugin.getEmailSender());
            String to = extractJsonString(b, "to");
            // Without "to", the test mail goes to the sender's own from address.
            if (to == null || to.isEmpty()) to = es.getFrom();
            String err = es.sendSyncOrError(to, "NovaSync test e-mail", "This is a test e-mail from the NovaSync dashboard.");
            // A failed send answers 502 with the error text.
            safeSendJson(ex, err == null ? 200 : 502, obj("ok", err == null, "to", to, "error", err));
        });
        route(s, "/api/bug-report", null, null, (ex, b) -> {
            File root = Bukkit.getWorldContainer();
            if (b == null) { ok(ex, BugReportHandler.diagnosticsToJson(BugReportHandler.buildDiagnostics(plugin, root))); return; }
            String payload = BugReportHandler.buildPayload(plugin, req(b, "subject"), req(b, "description"),
                str(extractJsonString(b, "severity")), str(extractJsonString(b, "category")), extractJsonString(b, "reporterEmail"),
                extractJsonBool(b, "includeDiagnostics", true) ? BugReportHandler.buildDiagnostics(plugin, root) : null);
            BugReportHandler.HubResponse r = BugReportHandler.submitToHub(plugin, payload);
            // The hub's Retry-After is forwarded unchanged.
            if (r.retryAfter != null) ex.getResponseHeaders().set("Retry-After", r.retryAfter);
            boolean good = r.status >= 200 && r.status < 300;
            // A hub 2xx answers 200 and a hub 4xx is passed on as is. Any other status answers
            // 502.
            safeSendJson(ex, good ? 200 : r.status >= 400 && r.status < 500 ? r.status : 502, obj("ok", good, "status", r.status, "response", r.body));
        });
        route(s, "/api/backups", "backups.view", "owner.backups", (ex, b) -> {
            if (b != null) {
                Map<String, Object> c = need(need(db).getBackupConfig());
                // Every field missing from the body keeps its stored value, read with the same
                // defaults BackupManager uses.
                BackupDao.updateBackupConfig(db, extractJsonInt(b, "intervalHours", BackupManager.num(c, "interval_hours", 2)),
                    extractJsonInt(b, "retainDaily", BackupManager.num(c, "retain_daily", 3)),
                    extractJsonInt(b, "retainWeekly", BackupManager.num(c, "retain_weekly", 2)),
                    extractJsonInt(b, "retainMonthly", BackupManager.num(c, "retain_monthly", 1)),
                    extractJsonInt(b, "maxTotalMb", BackupManager.num(c, "max_total_mb", 102400)),
                    extractJsonInt(b, "maxAgeDays", BackupManager.num(c, "max_age_days", 90)),
                    extractJsonInt(b, "compressionLevel", BackupManager.num(c, "compression_level", 4)),
                    extractJsonBool(b, "preSave", BackupManager.bool(c, "pre_save", true)),
                    extractJsonBool(b, "activityGated", BackupManager.bool(c, "activity_gated", false)),
                    extractJsonBool(b, "enabled", BackupManager.bool(c, "enabled", true)),
                    orElse(extractJsonString(b, "excludePatterns"), str(c.get("exclude_patterns"))));
            }
            ok(ex, obj("config", need(db).getBackupConfig(), "backups", db.getBackupHistory(200),
                "verification", BackupDao.getBackupVerificationMap(db), "latest", BackupDao.getLatestBackup(db)));
        });

        route(s, "/api/welcome-book/chapters", "welcome-book.view", "welcome-book.edit", this::chapters);
        route(s, "/api/welcome-book/preview", "welcome-book.view", NO, (ex, b) ->
            ok(ex, obj("pages", need(plugin.getWelcomeBookManager()).previewPages())));
        route(s, "/api/welcome-book/regive", NO, "welcome-book.edit", (ex, b) -> {
            WelcomeBookManager wbm = need(plugin.getWelcomeBookManager());
            UUID u = UUID.fromString(req(b, "uuid"));
            boolean given = sync(() -> {
                Player p = Bukkit.getPlayer(u);
                // The book is marked received only when the player is online here and giveBook
                // succeeded. Otherwise the answer is 409.
                if (p == null || !wbm.giveBook(p)) return false;
                db.markReceivedWelcomeBook(u);
                return true;
            });
            safeSendJson(ex, given ? 200 : 409, given ? obj("ok", true) : obj("error", "player not online or the book could not be given"));
        });

        route(s, "/api/link/config", null, "owner.novalink", (ex, b) -> {
            ServerLinkClient link = need(plugin.getServerLinkClient());
            if (b != null) {
                // Only keys present in the body change. share-enabled is true only for "true" or
                // "1", an unparsable max-players becomes 0, and tags are read as an array.
                for (String k : LINK_KEYS) {
                    String v = extractJsonString(b, k);
                    if (v == null) continue;
                    Object val = switch (k) {
                        case "share-enabled" -> "true".equals(v) || "1".equals(v);
                        case "max-players" -> parseInt(v, 0);
                        case "tags" -> extractJsonStringArray(b, k);
                        default -> v;
                    };
                    plugin.getConfig().set("link." + k, val);
                }
                plugin.saveConfig();
                // The saved share-enabled value decides between restarting and unregistering, so a
                // body without it keeps the current mode.
                if (plugin.getConfig().getBoolean("link.share-enabled", false)) link.restartIfEnabled();
                else link.unregisterAndStop();
            }
            Map<String, Object> m = map("nodeId", link.getActiveNodeId(), "lastHeartbeatMs", link.getLastHeartbeatMs(),
                "lastHeartbeatOk", link.isLastHeartbeatOk(), "lastHeartbeatError", link.getLastHeartbeatError());
            for (String k : LINK_KEYS) m.put(k, plugin.getConfig().get("link." + k));
            ok(ex, GSON.toJson(m));
        });
        route(s, "/api/link/force-register", NO, "owner.novalink", (ex, b) -> {
            need(plugin.getServerLinkClient()).forceRegister();
            ok(ex, obj("ok", true));
        });
        route(s, "/api/license/status", null, NO, (ex, b) -> ok(ex, licenseJson()));
        route(s, "/api/license/activate", NO, "owner.license", (ex, b) -> {
            // The key is stored trimmed, and the license manager is reloaded before answering.
            plugin.setCredential("license.key", req(b, "key").trim());
            plugin.reloadLicenseManager();
            if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onLicenseEvent("activated", "by " + auditActor(ex));
            ok(ex, licenseJson());
        });
        route(s, "/api/license/clear", NO, "owner.license", (ex, b) -> {
            plugin.setCredential("license.key", "");
            plugin.reloadLicenseManager();
            if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onLicenseEvent("cleared", "by " + auditActor(ex));
            ok(ex, licenseJson());
        });

        route(s, "/api/me/notifications", "notifications.self.manage", "notifications.self.manage", (ex, b) -> {
            // Preferences belong to a dashboard admin session. Without one, nothing more is done
            // here.
            DashboardAdmins.Admin me = requireAdminSession(ex);
            if (me == null) return;
            AdminNotificationPrefs prefs = need(plugin.getAdminNotificationPrefs());
            if (b != null) {
                String ch = extractJsonString(b, "channel");
                // The channel may also come from the query string, for example on a DELETE.
                if (ch == null) ch = query(ex).get("channel");
                if (!List.of(AdminNotificationPrefs.CHANNEL_WHATSAPP, AdminNotificationPrefs.CHANNEL_DISCORD,
                        AdminNotificationPrefs.CHANNEL_EMAIL).contains(ch)) throw new IllegalArgumentException("channel must be whatsapp|discord|email");
                if ("DELETE".equalsIgnoreCase(ex.getRequestMethod())) prefs.delete(me.id, ch);
                else if (prefs.upsert(me.id, ch, extractJsonBool(b, "enabled", true), extractJsonString(b, "target"),
                        extractJsonString(b, "apikey"), extractJsonString(b, "categories")) < 0) throw new IllegalStateException();
            }
            List<Object> rows = new ArrayList<>();
            for (AdminNotificationPrefs.Pref p : prefs.listForAdmin(me.id)) {
                // The API key itself is never returned, only whether one is set.
                rows.add(map("channel", p.channel, "enabled", p.enabled, "target", p.target,
                    "apikeySet", p.apikey != null && !p.apikey.isEmpty(), "categories", p.categories));
            }
            ok(ex, obj("allowed", me.notificationsAllowed, "events", AdminNotificationPrefs.knownEventKeys(), "prefs", rows));
        });
        route(s, "/api/me/byok", "byok.self.manage", "byok.self.manage", (ex, b) -> {
            DashboardAdmins.Admin me = requireAdminSession(ex);
            if (me == null) return;
            if (b != null) {
                DashboardAdmins da = need(plugin.getDashboardAdmins());
                boolean on = extractJsonBool(b, "enabled", false);
                // Disabling clears the provider and the key-hash prefix. The admin is then re-read
                // so the answer shows what was stored.
                da.updateByokMetadata(me.id, on, on ? extractJsonString(b, "provider") : null,
                    on ? extractJsonString(b, "keyHashPrefix") : null, System.currentTimeMillis());
                me = da.findById(me.id).orElse(me);
            }
            ok(ex, obj("enabled", me.byokEnabled, "provider", me.byokProvider, "keyHashPrefix", me.byokKeyHashPrefix, "setAt", me.byokSetAt));
        });
        route(s, "/api/notifications/audit", "logs.view", NO, (ex, b) -> ok(ex, GSON.toJson(NotificationsRouter.getAuditEntries())));

        route(s, "/api/performance", null, NO, (ex, b) -> {
            MemoryWatchdog.Snapshot snap = need(plugin.getMemoryWatchdog()).getSnapshot();
            ok(ex, snap == null ? "{}" : GSON.toJson(snap));
        });
        route(s, "/api/db/stats", null, NO, (ex, b) -> ok(ex, GSON.toJson(MaintenanceDao.getDbStats(need(db)))));
        route(s, "/api/analytics", null, NO, (ex, b) -> {
            // Defaults to 24 hours.
            int hours = parseInt(query(ex).get("hours"), 24);
            ok(ex, obj("tps", TelemetryDao.getTpsHistory(need(db), hours), "sessions", TelemetryDao.getPlayerSessions(db, 100),
                "eventCounts", TelemetryDao.getEventCounts(db), "recentEvents", TelemetryDao.getRecentEvents(db, 50)));
        });
        route(s, "/api/chat-flags", null, null, (ex, b) -> {
            // A body clears one player's chat flags. Without a body, the flagged players are
            // listed.
            if (b != null) { ok(ex, obj("cleared", AntiCheatDao.clearChatFlags(need(db), req(b, "uuid")))); return; }
            ok(ex, GSON.toJson(AntiCheatDao.getFlaggedPlayers(need(db))));
        });
        route(s, "/api/warps", null, NO, (ex, b) -> ok(ex, GSON.toJson(need(plugin.getWarpManager()).listWarpsGroupedByZone())));
        route(s, "/api/groups", "groups.view", null, this::groups);
        route(s, "/api/roles", "roles.view", null, this::roles);
    }

    // ── Helpers ──

    private void html(HttpExchange ex, String html) throws IOException {
        // The content length is the UTF-8 byte count, not the character count.
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    // ── Route bodies ──

    private void page(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        // The "/dashboard" context also matches longer paths such as "/dashboardx". Only the page
        // and its trailing-slash form are served.
        if (!"/dashboard".equals(p) && !"/dashboard/".equals(p)) { safeSendJson(ex, 404, "{\"error\":\"not found\"}"); return; }
        // An unauthenticated caller gets the login page when auth is available, otherwise an
        // unauthorized answer.
        if (!isAuthenticated(ex)) {
            AuthApiHandler auth = state == null ? null : state.getAuth();
            if (auth != null) auth.serveLoginPage(ex); else sendUnauthorized(ex);
            return;
        }
        StringBuilder opts = new StringBuilder();
        // The sorted API routes fill the datalist. Quotes are escaped because each path goes
        // inside an attribute.
        for (String r : new TreeSet<>(state.getRoutePermissions().keySet())) {
            if (r.startsWith("/api/")) opts.append("<option value=\"").append(r.replace("\"", "&quot;")).append("\">");
        }
        html(ex, PAGE.replace("%ROUTES%", opts));
    }

    /** GET ?name|uuid|target= reads; POST {target, permission, value: true|false|null} sets (whitelisted keys only). */
    private void voicePerms(HttpExchange ex, String b, String kind) {
        boolean group = kind.startsWith("group");
        if (b == null) {
            Map<String, String> q = query(ex);
            // Target lookup order: "target", then "name" for group kinds or "uuid" for user kinds,
            // else empty.
            String t = q.getOrDefault("target", q.getOrDefault(group ? "name" : "uuid", ""));
            String json = switch (kind) {
                case "group" -> VoicePermissionHelper.getGroupPerms(t);
                case "user" -> VoicePermissionHelper.getUserPerms(t);
                case "group-nova" -> VoicePermissionHelper.getGroupNovaPerms(t);
                case "user-nova" -> VoicePermissionHelper.getUserNovaPerms(t);
                default -> null;
            };
            // An unknown kind answers 404. Helper results starting with {"error" answer 400.
            if (json == null) safeSendJson(ex, 404, "{\"error\":\"use group, user, group-nova or user-nova\"}");
            else safeSendJson(ex, json.startsWith("{\"error\"") ? 400 : 200, json);
            return;
        }
        String perm = req(b, "permission");
        // The permission key must be on the allow list before the caller's own permission is
        // checked.
        if (!VoicePermissionHelper.ALLOWED_PERMS.contains(perm)) throw new IllegalArgumentException("permission not allowed: " + perm);
        // voicechat.* keys need voice.config-edit. Every other allowed key needs permissions.edit.
        if (!requirePermission(ex, perm.startsWith("voicechat.") ? "voice.config-edit" : "permissions.edit")) return;
        String json = VoicePermissionHelper.setPermission(group ? "group" : "user", req(b, "target"), perm, extractJsonBooleanOrNull(b, "value"));
        safeSendJson(ex, json.startsWith("{\"error\"") ? 400 : 200, json);
    }

    /** POST {action: create|update|delete|reorder, id, title, body, enabled, ord, order:[ids]}; answers the chapter list. */
    private void chapters(HttpExchange ex, String b) {
        DatabaseManager d = need(db);
        // done stays true for reorder. The other actions take their DAO result, and false answers
        // 404.
        boolean done = true;
        if (b != null) {
            DashboardAdmins.Admin me = getCurrentAdmin(ex);
            // Null when the caller is not a session admin.
            Long by = me == null ? null : me.id;
            long id = extractJsonLong(b, "id", -1);
            switch (req(b, "action")) {
                case "create" -> done = WelcomeBookDao.createWelcomeBookChapter(d, req(b, "title"), extractJsonString(b, "body"), by) >= 0;
                case "update" -> done = WelcomeBookDao.updateWelcomeBookChapter(d, id, extractJsonString(b, "title"), extractJsonString(b, "body"),
                    extractJsonBooleanOrNull(b, "enabled"), extractJsonIntegerOrNull(b, "ord"), by);
                case "delete" -> done = WelcomeBookDao.deleteWelcomeBookChapter(d, id);
                case "reorder" -> {
                    Map<Long, Integer> ord = new LinkedHashMap<>();
                    List<String> ids = extractJsonStringArray(b, "order");
                    // The position in the array becomes the order: ["7","3"] gives 7 → 0 and 3 →
                    // 1. A non-numeric id throws.
                    for (int i = 0; i < ids.size(); i++) ord.put(Long.parseLong(ids.get(i).trim()), i);
                    WelcomeBookDao.reorderWelcomeBookChapters(d, ord);
                }
                default -> throw new IllegalArgumentException("action must be create|update|delete|reorder");
            }
        }
        safeSendJson(ex, done ? 200 : 404, obj("ok", done, "chapters", d.listWelcomeBookChapters()));
    }

    /**
     * GET [?id=] lists the groups (and that group's members); POST {action: disband|edit|transfer-leader|set-role,
     * groupId, name, description, newLeaderUuid, playerUuid, role: leader|member}.
     */
    private void groups(HttpExchange ex, String b) {
        GroupManager gm = need(plugin.getGroupManager());
        if (b == null) {
            String id = query(ex).get("id");
            ok(ex, obj("groups", gm.listAllGroups(), "members", id == null ? null : gm.listMembers(Long.parseLong(id))));
            return;
        }
        String action = req(b, "action");
        // Each action has its own permission, checked before the group is looked up.
        String perm = switch (action) {
            case "disband" -> "groups.disband-any";
            case "edit" -> "groups.admin-edit";
            case "transfer-leader" -> "groups.admin-transfer-leader";
            case "set-role" -> "groups.admin-promote";
            default -> throw new IllegalArgumentException("action must be disband|edit|transfer-leader|set-role");
        };
        if (!requirePermission(ex, perm)) return;
        GroupManager.Group g = gm.getGroupById(extractJsonLong(b, "groupId", -1));
        if (g == null) { safeSendJson(ex, 404, "{\"error\":\"unknown group\"}"); return; }
        boolean done;
        switch (action) {
            case "disband" -> done = gm.adminDisband(g.id());
            case "edit" -> {
                String raw = extractJsonString(b, "name"), desc = extractJsonString(b, "description");
                // A missing name keeps the current one. normalizeName returns null for an invalid
                // name.
                String name = raw == null ? g.name() : GroupManager.normalizeName(raw);
                if (name == null) throw new IllegalArgumentException("name must be 3-24 of a-z, 0-9, _ or -");
                GroupManager.Group other = gm.getGroupByName(name);
                // The name may only match this group itself.
                if (other != null && other.id() != g.id()) { safeSendJson(ex, 409, "{\"error\":\"a group with that name already exists\"}"); return; }
                done = GroupDao.updateGroupNameDesc(db, g.id(), name, desc == null ? g.description() : desc);
            }
            case "transfer-leader" -> {
                String to = req(b, "newLeaderUuid");
                // The new leader must already be a member.
                if (gm.listMembers(g.id()).stream().noneMatch(m -> m.playerUuid().equals(to))) throw new IllegalArgumentException("newLeaderUuid is not a member");
                done = GroupDao.transferGroupLeadership(db, g.id(), g.leaderUuid(), to);
            }
            default -> {
                String role = req(b, "role");
                if (!role.equals("leader") && !role.equals("member")) throw new IllegalArgumentException("role must be leader|member");
                done = GroupDao.updateGroupMemberRole(db, g.id(), req(b, "playerUuid"), role);
            }
        }
        safeSendJson(ex, done ? 200 : 404, obj("ok", done));
    }

    /**
     * GET: the roles, player counts per role and the default role; ?audit=N the last N role audit rows.
     * POST {action: set-default|batch|update|create|delete, name, roles:[names], field, value, role fields...}.
     */
    private void roles(HttpExchange ex, String b) throws Exception {
        RoleManager rm = need(plugin.getRoleManager());
        if (b == null) {
            String audit = query(ex).get("audit");
            if (audit != null) {
                // Audit rows need roles.audit-view and default to 50.
                if (requirePermission(ex, "roles.audit-view")) ok(ex, GSON.toJson(RoleDao.getRoleAuditLog(need(db), parseInt(audit, 50))));
                return;
            }
            RoleManager.Role def = rm.getDefaultRole();
            ok(ex, obj("roles", parseOrNull(rm.getAllRolesAsJson()), "counts", RoleDao.getRolePlayerCounts(need(db)), "default", def == null ? null : def.name()));
            return;
        }
        String action = req(b, "action");
        String perm = switch (action) {
            case "set-default" -> "roles.set-default";
            case "batch", "update" -> "roles.edit-definitions";
            case "create" -> "roles.create";
            case "delete" -> "roles.delete";
            default -> throw new IllegalArgumentException("action must be set-default|batch|update|create|delete");
        };
        if (!requirePermission(ex, perm)) return;
        if (action.equals("batch")) {
            List<String> names = extractJsonStringArray(b, "roles");
            String field = req(b, "field");
            Boolean value = extractJsonBooleanOrNull(b, "value");
            if (value == null) throw new IllegalArgumentException("value must be true or false");
            ok(ex, obj("updated", sync(() -> rm.batchUpdatePermission(names, field, value))));
            return;
        }
        // Role names are handled in lower case.
        String name = req(b, "name").toLowerCase();
        RoleManager.Role r = rm.getRole(name);
        // Only create may name a role that does not exist, so r is non-null in the update branch
        // below.
        if (r == null && !action.equals("create")) { safeSendJson(ex, 404, "{\"error\":\"unknown role\"}"); return; }
        boolean done = sync(() -> switch (action) {
            case "set-default" -> rm.setDefaultRole(name);
            // Every field missing from the body keeps the role's current value.
            case "update" -> rm.updateRole(name, orElse(extractJsonString(b, "displayName"), r.displayName()), orElse(extractJsonString(b, "prefix"), r.prefix()),
                orElse(extractJsonString(b, "chatColor"), r.chatColor()), orElse(extractJsonString(b, "nameColor"), r.nameColor()), extractJsonInt(b, "weight", r.weight()),
                extractJsonBool(b, "pvpEnabled", r.pvpEnabled()), extractJsonBool(b, "buildProtected", r.buildProtected()), extractJsonBool(b, "creativeMode", r.creativeMode()),
                extractJsonBool(b, "canFly", r.canFly()), extractJsonBool(b, "mobProtected", r.mobProtected()), extractJsonBool(b, "envProtected", r.envProtected()),
                extractJsonBool(b, "explosionProtected", r.explosionProtected()), extractJsonBool(b, "magicProtected", r.magicProtected()),
                extractJsonBool(b, "keepInventory", r.keepInventory()), extractJsonBool(b, "showInChat", r.showInChat()), extractJsonBool(b, "showInTab", r.showInTab()),
                extractJsonBool(b, "showInNameplate", r.showInNameplate()), extractJsonBool(b, "showInDeath", r.showInDeath()), extractJsonBool(b, "isAdmin", r.isAdmin()),
                extractJsonBool(b, "canUseMobEggs", r.canUseMobEggs()), extractJsonBool(b, "canUseWarps", r.canUseWarps()), orElse(extractJsonString(b, "gamemode"), r.gamemode()),
                extractJsonBool(b, "canPlaceBlocks", r.canPlaceBlocks()), extractJsonBool(b, "canBreakBlocks", r.canBreakBlocks()),
                extractJsonBool(b, "canOpenContainers", r.canOpenContainers()), extractJsonBool(b, "canAttackMobs", r.canAttackMobs()),
                extractJsonBool(b, "canAttackPlayers", r.canAttackPlayers()), extractJsonBool(b, "canPickupItems", r.canPickupItems()),
                extractJsonBool(b, "canDropItems", r.canDropItems()), extractJsonBool(b, "canChat", r.canChat()), extractJsonBool(b, "canUseCommands", r.canUseCommands()));
            case "create" -> {
                String display = orElse(extractJsonString(b, "displayName"), name);
                // A new role defaults to prefix "[display] ", white colours, weight 10, PvP on and
                // visible everywhere, with no protections.
                yield rm.createRole(name, display, orElse(extractJsonString(b, "prefix"), "[" + display + "] "), orElse(extractJsonString(b, "chatColor"), "WHITE"),
                    orElse(extractJsonString(b, "nameColor"), "WHITE"), extractJsonInt(b, "weight", 10), extractJsonBool(b, "pvpEnabled", true),
                    extractJsonBool(b, "buildProtected", false), extractJsonBool(b, "creativeMode", false), extractJsonBool(b, "canFly", false),
                    extractJsonBool(b, "mobProtected", false), extractJsonBool(b, "envProtected", false), extractJsonBool(b, "explosionProtected", false),
                    extractJsonBool(b, "magicProtected", false), extractJsonBool(b, "keepInventory", false), extractJsonBool(b, "showInChat", true),
                    extractJsonBool(b, "showInTab", true), extractJsonBool(b, "showInNameplate", true), extractJsonBool(b, "showInDeath", true)) != null;
            }
            default -> rm.deleteRole(name);
        });
        // A refused change answers 409.
        if (!done) { safeSendJson(ex, 409, obj("error", action + " of role " + name + " was refused")); return; }
        // After a delete the role is gone and "role" is null.
        RoleManager.Role now = rm.getRole(name);
        ok(ex, obj("ok", true, "role", now == null ? null : parseOrNull(RoleManager.roleToJson(now))));
    }

    private static String orElse(String v, String def) { return v != null ? v : def; }

    private String licenseJson() {
        LicenseManager lm = need(plugin.getLicenseManager());
        return obj("tier", lm.getTier(), "type", lm.getLicenseType(), "valid", lm.isValid(), "fullTier", lm.isFullTier(),
            "maskedKey", lm.getMaskedKey(), "expires", lm.getExpiresDate(), "graceDaysRemaining", lm.getGraceDaysRemaining(),
            "fingerprint", lm.getFingerprint());
    }

    /** This node's snapshot plus each peer's (fetched now, else the last one it pushed, if fresh). */
    private String masterDashboard() {
        NetworkManager nm = need(plugin.getNetworkManager());
        List<Object> peers = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (PeerClient.PeerResponse r : PeerClient.fetchAllSnapshots(nm.getPeers(), nm.getNetworkKey(), 5000)) {
            // An unreachable peer falls back to its cached snapshot, and cachedAgeMs gives that
            // snapshot's age.
            String snap = r.reachable ? r.body : null;
            Long age = null;
            if (snap == null) {
                NetworkManager.CachedSnapshot c = nm.getCachedPeerSnapshot(r.nodeId);
                if (c != null) { snap = c.payload; age = now - c.receivedAt; }
            }
            peers.add(map("nodeId", r.nodeId, "region", r.region, "dashboard", r.dashboard, "reachable", r.reachable,
                "latencyMs", r.latencyMs, "error", r.error, "cachedAgeMs", age, "snapshot", parseOrNull(snap)));
        }
        return obj("self", parseOrNull(buildMasterSnapshot()), "peers", peers);
    }

    private static JsonElement parseOrNull(String json) {
        // Unparsable JSON becomes null, so one bad snapshot does not fail the whole answer.
        try { return json == null ? null : JsonParser.parseString(json); } catch (RuntimeException e) { return null; }
    }

    // ── Members other classes call ──

    /** Applies queued offline inventory edits to a player who is now online (main thread). */
    public void applyPendingInventoryChangesForPlayer(Player p) {
        if (db == null || p == null) return;
        // Each edit is applied on its own. A failing one is logged and the rest still apply.
        for (DatabaseManager.PendingInventoryChange c : PendingInventoryDao.drainPendingInventoryChanges(db, p.getUniqueId())) {
            try {
                // A null item empties the slot.
                ItemStack it = parseItem(c.itemJson());
                PlayerInventory inv = p.getInventory();
                switch (c.container()) {
                    case "armor" -> {
                        ItemStack[] a = inv.getArmorContents();
                        // The slot indexes the armor array as returned. An out-of-range slot
                        // throws and the edit is skipped.
                        a[c.slot()] = it;
                        inv.setArmorContents(a);
                    }
                    case "offhand" -> inv.setItemInOffHand(it);
                    case "enderchest" -> p.getEnderChest().setItem(c.slot(), it);
                    default -> inv.setItem(c.slot(), it);
                }
                plugin.getLogger().info("[InvEditor] " + c.actor() + " set " + p.getName() + " " + c.container() + "[" + c.slot() + "]");
            } catch (RuntimeException e) {
                plugin.getLogger().warning("[InvEditor] edit #" + c.id() + " for " + p.getName() + " skipped: " + e);
            }
        }
    }

    /** {@code null}, {@code {"b64":…}} (serialized stack) or {@code {"material":…,"amount":n}}. */
    private static ItemStack parseItem(String json) {
        JsonElement e = parseOrNull(json);
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        // A serialized stack in "b64" takes precedence over material and amount.
        if (o.has("b64")) return ItemStack.deserializeBytes(Base64.getDecoder().decode(o.get("b64").getAsString()));
        Material m = o.has("material") ? Material.matchMaterial(o.get("material").getAsString()) : null;
        // An unknown material gives null, and the amount defaults to 1.
        return m == null ? null : new ItemStack(m, o.has("amount") ? o.get("amount").getAsInt() : 1);
    }

    /** This node's state for the other nodes' dashboards: node id, region, health and players. */
    public String buildMasterSnapshot() {
        NetworkManager nm = plugin.getNetworkManager();
        // Health and players are embedded as raw JSON; only the string fields are escaped. Without
        // a network manager, node id and region are empty.
        return "{\"nodeId\":\"" + jsonEscape(nm == null ? "" : nm.getNodeId()) + "\",\"region\":\""
            + jsonEscape(nm == null ? "" : nm.getRegion()) + "\",\"ts\":" + System.currentTimeMillis()
            + ",\"health\":" + plugin.getCachedHealthJson() + ",\"players\":" + plugin.getCachedPlayersJson() + "}";
    }

    /** The operator's recommended-plugins manifest ({@code recommended-plugins.json} in the data folder), or null. */
    public String loadRecommendedPluginsManifest() {
        File f = new File(plugin.getDataFolder(), "recommended-plugins.json");
        try {
            return f.isFile() ? Files.readString(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The compact object whose "name" is {@code name}, from a top-level array or a "plugins" array; else null. */
    public String findPluginBlockByName(String manifest, String name) {
        try {
            JsonElement root = JsonParser.parseString(manifest);
            // The manifest is either an array or an object with a "plugins" array. Malformed input
            // answers null.
            for (JsonElement e : root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("plugins")) {
                // The match is case-sensitive and the first match wins.
                if (e.isJsonObject() && e.getAsJsonObject().has("name") && e.getAsJsonObject().get("name").getAsString().equals(name)) {
                    return GSON.toJson(e);
                }
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    public Component buildAppealComponent(String reason, UUID playerUuid) {
        return Component.text("You have been removed from this server.\n\n", NamedTextColor.RED)
            .append(Component.text("Reason: " + reason + "\n\n", NamedTextColor.WHITE))
            .append(Component.text(appealHint() + "\nReference: " + playerUuid, NamedTextColor.GRAY));
    }

    public void sendAppealMessage(Player p, String reason) {
        p.sendMessage(Component.text("You are being banned: " + reason + ". " + appealHint(), NamedTextColor.RED));
    }

    private String appealHint() {
        String invite = plugin.getConfig().getString("link.discord-invite", "");
        // An empty invite falls back to the generic text.
        return invite == null || invite.isEmpty() ? "Contact an admin on Discord to appeal." : "Appeal on Discord: " + invite;
    }

    /**
     * The target isn't online here: asks the peer whose roster lists them to transfer them
     * ({@code /api/peer/relay-transfer}); returns that peer's JSON answer or a failure.
     */
    public String tryRelayTransfer(String targetName, String targetRegion, String targetNodeId) {
        NetworkManager nm = plugin.getNetworkManager();
        if (nm != null && nm.isEnabled()) {
            for (NetworkManager.Peer peer : nm.getPeers()) {
                if (peer.players() == null) continue;
                // Peer rosters are comma-separated names, matched case-insensitively. The first
                // peer listing the name handles the relay.
                for (String n : peer.players().split(",")) {
                    if (!n.trim().equalsIgnoreCase(targetName)) continue;
                    CompletableFuture<String> f = new CompletableFuture<>();
                    PeerClient.claimAsync(peer, nm.getNetworkKey(), "/api/peer/relay-transfer", "{\"target\":\"" + jsonEscape(targetName)
                        + "\",\"targetRegion\":\"" + jsonEscape(targetRegion) + "\",\"targetNodeId\":\"" + jsonEscape(targetNodeId) + "\"}", f::complete);
                    String r;
                    // Blocks the calling thread for up to 8 s. A timeout or failure answers
                    // success false.
                    try { r = f.get(8, TimeUnit.SECONDS); } catch (Exception e) { r = null; }
                    return r != null ? r : obj("success", false, "error", "Relay through " + peer.region() + " failed");
                }
            }
        }
        return obj("success", false, "error", targetName + " is not online on this node or on any known peer");
    }

    // ── Pages ──

    private static final String PAGE = """
        <!DOCTYPE html><html><head><meta charset="utf-8"><title>NovaSync Dashboard</title><style>
        body{font:14px sans-serif;margin:1em;background:#111;color:#ddd}td,th{border:1px solid #444;padding:2px 6px}
        table{border-collapse:collapse}input,select,textarea,button{background:#222;color:#ddd;border:1px solid #555}
        pre{background:#1a1a1a;padding:6px;white-space:pre-wrap;max-height:40em;overflow:auto}</style></head><body>
        <h1>NovaSync</h1><h2>Overview</h2><div id="h"></div><table id="p"></table>
        <h2>API</h2><form id="f"><select id="m"><option>GET<option>POST<option>PUT<option>DELETE</select>
        <input id="u" list="r" size="60" value="/api/health"><datalist id="r">%ROUTES%</datalist> <button>Send</button>
        <a href="/api/docs">docs</a><br><textarea id="b" rows="6" cols="90">{}</textarea></form><pre id="o"></pre>
        <script>
        const $=i=>document.getElementById(i),esc=s=>String(s).replace(/[&<>"]/g,c=>'&#'+c.charCodeAt(0)+';');
        async function get(u){const r=await fetch(u,{credentials:'same-origin'});if(r.status==401)location.reload();return r.json()}
        async function ov(){try{const h=await get('/api/health'),p=await get('/api/players');
        $('h').textContent='Status '+h.status+' \\u00b7 TPS '+h.tps+' \\u00b7 players '+h.players+' \\u00b7 memory '+h.memoryUsed+'/'+h.memoryMax+' MiB \\u00b7 v'+h.version;
        const k=['name','platform','gamemode','ping','health','x','y','z','balance','playtimeMin'];
        $('p').innerHTML='<tr>'+k.map(c=>'<th>'+c+'</th>').join('')+'</tr>'+p.map(r=>'<tr>'+k.map(c=>'<td>'+esc(r[c])+'</td>').join('')+'</tr>').join('')}catch(e){}}
        ov();setInterval(ov,5000);
        $('f').onsubmit=async e=>{e.preventDefault();const m=$('m').value,o={method:m,credentials:'same-origin',
        headers:{'Content-Type':'application/json','X-Dashboard-Token':'nova-dashboard'}};if(m!='GET')o.body=$('b').value;
        const r=await fetch($('u').value,o),t=await r.text();let v=t;try{v=JSON.stringify(JSON.parse(t),null,2)}catch(x){}
        $('o').textContent=r.status+'\\n'+v};
        </script></body></html>""";

    /**
     * Lists every path and method from openapi.json with its permission. Values are HTML-escaped
     * before insertion.
     */
    private static final String DOCS = """
        <!DOCTYPE html><html><head><meta charset="utf-8"><title>NovaSync API</title><style>body{font:14px sans-serif;margin:1em}
        td,th{border:1px solid #ccc;padding:2px 6px;vertical-align:top}table{border-collapse:collapse}</style></head><body>
        <h1>NovaSync API</h1><p><a href="/api/openapi.json">openapi.json</a></p><table id="t"></table><script>
        const esc=s=>String(s??'').replace(/[&<>"]/g,c=>'&#'+c.charCodeAt(0)+';');
        fetch('/api/openapi.json',{credentials:'same-origin'}).then(r=>r.json()).then(s=>{let h='<tr><th>Path</th><th>Method</th><th>Permission</th><th>Description</th></tr>';
        for(const[p,ops]of Object.entries(s.paths))for(const[m,o]of Object.entries(ops))
        h+='<tr><td>'+esc(p)+'</td><td>'+m.toUpperCase()+'</td><td>'+esc(o['x-novasync-permission'])+'</td><td>'+esc(o.description)+'</td></tr>';
        document.getElementById('t').innerHTML=h});
        </script></body></html>""";
}
