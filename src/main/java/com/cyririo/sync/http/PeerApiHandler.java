package com.cyririo.sync.http;

import com.cyririo.sync.BlockMutationSidecar;
import com.cyririo.sync.ChunkDelta;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.EconomyManager;
import com.cyririo.sync.GeoIpRedirect;
import com.cyririo.sync.GhostPlayerManager;
import com.cyririo.sync.InviteAuth;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.PeerAuth;
import com.cyririo.sync.PeerClient;
import com.cyririo.sync.RoleManager;
import com.cyririo.sync.TimeWeatherSync;
import com.cyririo.sync.VoiceChatBridge;
import com.cyririo.sync.VoiceRelay;
import com.cyririo.sync.db.EconomyDao;
import com.cyririo.sync.db.InviteDao;
import com.cyririo.sync.db.RoleDao;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * Inbound side of cross-server sync: the /api/peer/* routes the senders call, the discovery card
 * and invite redemption. A peer request carries X-Network-Key equal to this node's key. When it
 * also carries X-Peer-Id/-Timestamp/-Signature (PeerClient signs once a local secret is set), the
 * signature is checked against that peer's secret within network.peer-hmac.max-skew-ms. With
 * network.peer-hmac.enabled, routes sent through PeerClient must be signed; the senders that use
 * plain HTTP (heartbeat, discovery, snapshots, pulls, fetches) only ever send the key.
 */
public class PeerApiHandler extends BaseApiHandler {

    public PeerApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    @Override
    public void registerEndpoints(HttpServer s) {
        // ── Key-only senders (direct HttpURLConnection, never signed) ──
        peer(s, "/api/peer/heartbeat", "POST", true, (ex, b) -> {
            // Upserts the sender as a direct peer and answers with this node's peer response for
            // the sender's nodeId.
            nm().upsertDirectPeer(b);
            ok(ex, nm().buildDirectPeerResponse(extractJsonString(b, "nodeId")));
        });
        // The peer objects themselves, as a JSON array: discoverPeersFromSeed walks the body's top-level objects.
        peer(s, "/api/peer/discovery", "GET", true, (ex, b) -> { String r = nm().buildDirectPeerResponse(null); ok(ex, r.substring(r.indexOf('['), r.length() - 1)); });
        // The whole body is cached under the sender's nodeId.
        peer(s, "/api/peer/master-snapshot", "POST", true, (ex, b) -> {
            nm().cachePeerSnapshot(extractJsonString(b, "nodeId"), b);
            ok(ex);
        });
        peer(s, "/api/peer/role-definitions", "GET", true, (ex, b) -> ok(ex, need(plugin.getRoleManager()).getAllRolesAsJson()));
        peer(s, "/api/peer/roles-state", "GET", true, this::rolesState);
        peer(s, "/api/peer/ban-history", "GET", true, this::banHistory);
        peer(s, "/api/peer/player-state/", "GET", true, (ex, b) -> {
            // The context matches by prefix, so everything after it is taken as the UUID; an empty
            // or malformed one gives 400.
            String id = ex.getRequestURI().getPath().substring("/api/peer/player-state/".length());
            // No cached state answers 404.
            String json = need(plugin.getPlayerStateSync()).readLocalCache(UUID.fromString(id));
            if (json == null) safeSendJson(ex, 404, "{\"error\":\"not found\"}");
            else ok(ex, json);
        });
        peer(s, "/api/peer/chunk-manifest", "GET", true, (ex, b) -> {
            String world = req(query(ex), "world");
            StringBuilder sb = new StringBuilder("[");
            // Each manifest row is cx, cz, ts; for example, {1, -2, 1700} becomes
            // {"cx":1,"cz":-2,"ts":1700}.
            for (long[] r : need(plugin.getBlockMutationSidecar()).fetchChunkManifest(world)) {
                // A length above 1 means an object already follows the opening bracket.
                if (sb.length() > 1) sb.append(',');
                sb.append("{\"cx\":").append(r[0]).append(",\"cz\":").append(r[1]).append(",\"ts\":").append(r[2]).append('}');
            }
            ok(ex, sb.append(']').toString());
        });
        peer(s, "/api/peer/chunk-delta", "GET", true, this::chunkDelta);

        // ── PeerClient senders (signed when the sender has a local secret) ──
        peer(s, "/api/peer/chat", "POST", false, (ex, b) -> { if (plugin.isCrossServerEnabled()) nm().ingestDirectChat(b); ok(ex); });
        // With cross-server off, chat, punish, block and admin-state events are dropped but still
        // answered 200.
        peer(s, "/api/peer/punish", "POST", false, (ex, b) -> { if (plugin.isCrossServerEnabled()) nm().ingestDirectPunish(b); ok(ex); });
        peer(s, "/api/peer/block-event", "POST", false, (ex, b) -> { if (plugin.isCrossServerEnabled()) nm().ingestDirectBlockEvent(b); ok(ex); });
        peer(s, "/api/peer/admin-state", "POST", false, (ex, b) -> { if (plugin.isCrossServerEnabled()) nm().ingestDirectAdminState(b); ok(ex); });
        // Session events are informational here: nothing on this node keeps a record of them.
        peer(s, "/api/peer/session", "POST", false, (ex, b) -> ok(ex));
        peer(s, "/api/peer/positions", "POST", false, this::positions);
        // Tick ingestion runs on the HTTP thread, not through onMain.
        peer(s, "/api/peer/player-tick", "POST", false, (ex, b) -> { need(plugin.getReplicationStream()).ingestPlayerTick(b); ok(ex); });
        peer(s, "/api/peer/mob-tick", "POST", false, (ex, b) -> { need(plugin.getMobReplicationStream()).ingestMobTick(b); ok(ex); });
        peer(s, "/api/peer/role-assignment", "POST", false, (ex, b) -> {
            RoleManager rm = need(plugin.getRoleManager());
            UUID uuid = UUID.fromString(req(b, "uuid"));
            String name = str(extractJsonString(b, "name")), role = req(b, "role");
            // Inputs are parsed here on the HTTP thread, so bad ones still answer 400; only the
            // apply is deferred.
            onMain(() -> rm.setPlayerRole(uuid, name, role, null, true));
            ok(ex);
        });
        peer(s, "/api/peer/role-definition", "POST", false, (ex, b) -> {
            RoleManager rm = need(plugin.getRoleManager());
            String def = req(b, "definition"), action = str(extractJsonString(b, "action"));
            // Role names are lower-cased with Locale.ROOT so the server's default locale cannot
            // change the result.
            String name = req(def, "name").toLowerCase(Locale.ROOT);
            onMain(() -> applyRoleDefinition(rm, action, def, name));
            ok(ex);
        });
        peer(s, "/api/peer/pending-deposit", "POST", false, (ex, b) -> {
            // tsMs falls back to the time of receipt.
            need(db).recordPendingDeposit(req(b, "targetUuid"), str(extractJsonString(b, "targetName")),
                Double.parseDouble(req(b, "amount")), str(extractJsonString(b, "fromName")),
                str(extractJsonString(b, "fromNode")), extractJsonLong(b, "tsMs", System.currentTimeMillis()));
            ok(ex);
        });
        peer(s, "/api/peer/pending-deposit-consumed", "POST", false, (ex, b) -> {
            // Every pending deposit for the target is cleared, not just one.
            String target = req(b, "targetUuid");
            EconomyDao.clearPendingDepositsForTarget(need(db), target);
            // Undoes a local credit of the same deposits made within the race window.
            plugin.handlePeerConsumeReport(target);
            ok(ex);
        });
        peer(s, "/api/peer/cross-pay", "POST", false, (ex, b) -> {
            String target = req(b, "targetName"), fromName = str(extractJsonString(b, "fromName"));
            String fromUuid = extractJsonString(b, "fromUuid");
            double amount = Double.parseDouble(req(b, "amount"));
            EconomyManager em = need(plugin.getEconomyManager());
            onMain(() -> {
                Player t = Bukkit.getPlayerExact(target);
                // With an offline target or a non-positive amount nothing is credited or logged,
                // yet the sender is answered 200 regardless.
                if (t == null || amount <= 0) return;
                em.deposit(t.getUniqueId(), t.getName(), amount);
                t.sendMessage("§aReceived §e" + em.formatAmount(amount) + " §afrom §e" + fromName);
                // The ledger row is written only after a deposit here.
                if (db != null) db.recordLedger("pay", fromUuid, fromName, t.getUniqueId().toString(), t.getName(),
                    amount, "transfer", "{\"route\":\"peer_in\",\"fromNode\":\"" + jsonEscape(extractJsonString(b, "fromNode")) + "\"}");
            });
            ok(ex);
        });
        peer(s, "/api/peer/cross-msg", "POST", false, (ex, b) -> {
            String target = req(b, "targetName"), fromName = str(extractJsonString(b, "fromName")), msg = req(b, "message");
            onMain(() -> {
                Player t = Bukkit.getPlayerExact(target);
                if (t != null) t.sendMessage("§7[§d" + fromName + " §7→ §dme§7] §f" + msg);
            });
            ok(ex);
        });
        peer(s, "/api/peer/economy/sync", "POST", false, (ex, b) -> {
            // A missing ts is passed as 0.
            need(plugin.getEconomyManager()).applyFromPeer(UUID.fromString(req(b, "uuid")), str(extractJsonString(b, "name")),
                Double.parseDouble(req(b, "balance")), extractJsonLong(b, "ts", 0L));
            ok(ex);
        });
        peer(s, "/api/peer/voice", "POST", false, (ex, b) -> {
            need(plugin.getVoiceRelay()).ingestRemoteChunk(VoiceRelay.Chunk.fromJson(req(b, "chunk")));
            ok(ex);
        });
        peer(s, "/api/peer/voice/broadcast", "POST", false, (ex, b) -> {
            String text = req(b, "text");
            onMain(() -> plugin.broadcastVoiceAnnouncement(text, true));
            ok(ex);
        });
        peer(s, "/api/peer/day-night", "POST", false, (ex, b) -> {
            String mode = req(b, "mode");
            onMain(() -> applyDayNightMode(mode));
            ok(ex);
        });
        peer(s, "/api/peer/weather-mode", "POST", false, (ex, b) -> {
            String mode = req(b, "mode");
            onMain(() -> applyWeatherMode(mode));
            ok(ex);
        });
        peer(s, "/api/peer/time-weather-override", "POST", false, this::timeWeatherOverride);
        peer(s, "/api/peer/item-drop", "POST", false, this::itemDrop);
        peer(s, "/api/peer/item-pickup", "POST", false, this::itemPickup);
        peer(s, "/api/peer/mirror-despawn", "POST", false, (ex, b) -> {
            String drop = req(b, "dropUuid");
            // Removes the mirrors of that drop in every world.
            onMain(() -> removeItems("nova_mirror_uuid", drop));
            ok(ex);
        });
        peer(s, "/api/peer/loot-relay", "POST", false, this::lootRelay);
        peer(s, "/api/peer/damage-relay/player", "POST", false, (ex, b) -> {
            UUID victim = UUID.fromString(req(b, "victimUuid"));
            double damage = Double.parseDouble(req(b, "damage"));
            onMain(() -> {
                Player v = Bukkit.getPlayer(victim);
                if (v != null && v.isOnline() && damage > 0) v.damage(damage);
            });
            ok(ex);
        });
        // A right-click on a player has no effect in the game or in this plug-in; the relayed
        // click is accepted and logged on the owner's node.
        peer(s, "/api/peer/interact-relay/player", "POST", false, (ex, b) -> {
            // The debug flag defaults to on, so these lines are logged unless it is set to false.
            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                plugin.getLogger().info("[GhostInteract/in] " + extractJsonString(b, "fromPlayer") + " "
                    + extractJsonString(b, "action") + " on " + extractJsonString(b, "victimName")
                    + " (hand=" + extractJsonString(b, "hand") + ") from " + extractJsonString(b, "fromNode"));
            }
            ok(ex);
        });
        peer(s, "/api/peer/warps/pending", "POST", false, (ex, b) -> {
            need(plugin.getWarpManager()).addPendingWarp(UUID.fromString(req(b, "playerUuid")), req(b, "warpName"));
            ok(ex);
        });
        peer(s, "/api/peer/warps/sync", "POST", false, (ex, b) -> {
            var wm = need(plugin.getWarpManager());
            // Any action other than delete is applied as a full pull-response body.
            if ("delete".equals(extractJsonString(b, "action"))) wm.deleteFromPeer(req(b, "name"));
            else wm.applyPullResponse(b);
            ok(ex);
        });
        peer(s, "/api/peer/warps/pull", "GET", false, (ex, b) -> ok(ex, need(plugin.getWarpManager()).serializeAllAsJson()));
        peer(s, "/api/peer/zones/pull", "GET", false, (ex, b) -> ok(ex, need(plugin.getZoneManager()).serializeAllAsJson()));
        // Asked by DashboardHandler.tryRelayTransfer of the node whose admin moves a player online here.
        peer(s, "/api/peer/relay-transfer", "POST", false, (ex, b) -> {
            String target = req(b, "target"), region = extractJsonString(b, "targetRegion"), node = extractJsonString(b, "targetNodeId");
            // relayTransfer runs on the main thread through the scheduler. This HTTP thread waits
            // up to 5 s for its JSON, and a timeout or failure ends in the 500 path.
            ok(ex, CompletableFuture.supplyAsync(() -> relayTransfer(target, region, node),
                r -> Bukkit.getScheduler().runTask(plugin, r)).get(5, TimeUnit.SECONDS));
        });

        // ── Open routes ──
        gctx(s, "/.well-known/novasync-peer", ex -> {
            NetworkManager nm = plugin.getNetworkManager();
            // Unauthenticated route: it answers 404 unless network.discovery.advertise is on.
            if (nm == null || !plugin.getConfig().getBoolean("network.discovery.advertise", false)) {
                safeSendJson(ex, 404, "{\"error\":\"not advertising\"}");
                return;
            }
            safeSendJson(ex, 200, "{\"nodeId\":\"" + jsonEscape(nm.getNodeId())
                + "\",\"region\":\"" + jsonEscape(nm.getRegion())
                + "\",\"publicHost\":\"" + jsonEscape(plugin.getConfig().getString("network.public-host", ""))
                + "\",\"pluginVersion\":\"" + jsonEscape(plugin.getDescription().getVersion())
                + "\",\"peerCount\":" + nm.getPeers().size() + "}");
        });
        // Outside peer(): the redeemer does not hold the network key yet, so no key is checked.
        gctx(s, "/api/invites/redeem", this::redeemInvite);
    }

    // ── Routing and peer authentication ──

    private void peer(HttpServer s, String path, String method, boolean keyOnly, Route route) {
        gctx(s, path, ex -> {
            // The method is checked before the body is read or the key is checked.
            if (!method.equalsIgnoreCase(ex.getRequestMethod())) {
                safeSendJson(ex, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            // The whole body is read before authorization because the signature covers these raw
            // bytes; it is decoded as UTF-8 only afterwards.
            byte[] raw = readAllBytes(ex.getRequestBody());
            if (!authorize(ex, raw, keyOnly)) return;
            try {
                route.handle(ex, new String(raw, StandardCharsets.UTF_8));
            } catch (IllegalStateException e) {
                safeSendJson(ex, 503, "{\"error\":\"unavailable on this node\"}");
            } catch (IllegalArgumentException e) {
                safeSendJson(ex, 400, "{\"error\":\"bad request\"}");
            } catch (Exception e) {
                safeError(e, ex, 500);
            }
        });
    }

    /**
     * Checks a peer request and answers 401/503 itself when it fails. {@code keyOnly} marks routes
     * whose senders cannot sign; a signed request is still verified on them.
     */
    public boolean authorize(HttpExchange ex, byte[] body, boolean keyOnly) {
        NetworkManager nm = plugin.getNetworkManager();
        if (nm == null || !nm.isEnabled()) {
            safeSendJson(ex, 503, "{\"error\":\"network disabled\"}");
            return false;
        }
        Headers h = ex.getRequestHeaders();
        String key = nm.getNetworkKey();
        // With no configured key every peer request is refused. The constant-time compare keeps
        // response time from revealing how much of the key matched.
        if (key == null || key.isEmpty() || !constantTimeEquals(h.getFirst("X-Network-Key"), key)) {
            sendUnauthorized(ex);
            return false;
        }
        // The signature covers the raw, undecoded path.
        String path = ex.getRequestURI().getRawPath();
        String id = h.getFirst("X-Peer-Id"), ts = h.getFirst("X-Peer-Timestamp"), sig = h.getFirst("X-Peer-Signature");
        // An unknown or missing X-Peer-Id gives no secret, so the request is handled as unsigned
        // even if it carries signature headers.
        String secret = id == null ? null : nm.getPeerHmacSecret(id);
        if (secret != null && ts != null && sig != null) {
            long t;
            try { t = Long.parseLong(ts.trim()); } catch (NumberFormatException e) { t = Long.MIN_VALUE; }
            // The skew applies both ways: with a max skew of 30000, timestamps from 30 s in the
            // past to 30 s in the future pass.
            if (t != Long.MIN_VALUE && Math.abs(System.currentTimeMillis() - t) <= nm.getPeerHmacMaxSkewMs()
                    && PeerAuth.verify(secret, t, ex.getRequestMethod(), path, body, sig)) return true;
            plugin.getLogger().warning("[PeerAPI] Rejected " + path + " from " + id + ": bad or stale signature");
            sendUnauthorized(ex);
            return false;
        }
        // Key-only routes accept unsigned requests even with network.peer-hmac.enabled.
        if (keyOnly) return true;
        String who = id != null ? id : clientIpFor(ex);
        if (nm.isPeerHmacEnabled()) {
            plugin.getLogger().warning("[PeerAPI] Rejected unsigned " + path + " from " + who
                + " (network.peer-hmac.enabled; no verifiable signature)");
            sendUnauthorized(ex);
            return false;
        }
        if (nm.markFallbackWarned(who)) {
            plugin.getLogger().info("[PeerAPI] Accepting key-only peer requests from " + who
                + " (no peer signature checked; set network.peer-hmac.* to require one)");
        }
        return true;
    }

    /**
     * Can return null, but routes run only after authorize has seen a non-null, enabled manager.
     */
    private NetworkManager nm() { return plugin.getNetworkManager(); }

    /** A required query value, else IllegalArgumentException (400). */
    private static String req(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException(key);
        return v;
    }

    private void ok(HttpExchange ex) { safeSendJson(ex, 200, "{\"ok\":true}"); }

    /**
     * The route answers without waiting for this task. Its failures are only logged and never
     * reach the sender.
     */
    private void onMain(Runnable r) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            try { r.run(); }
            catch (Throwable t) { plugin.getLogger().log(Level.WARNING, "[PeerAPI] inbound apply failed", t); }
        });
    }

    // ── Routes with more than a hand-off ──

    private void rolesState(HttpExchange ex, String body) {
        StringBuilder sb = new StringBuilder("{\"assignments\":[");
        boolean first = true;
        // Body shape: {"assignments":[{"uuid":…,"name":…,"role":…}]}.
        for (Map<String, Object> r : RoleDao.getPlayersWithRoles(need(db))) {
            if (!first) sb.append(',');
            first = false;
            sb.append("{\"uuid\":\"").append(jsonEscape(str(r.get("player_uuid"))))
              .append("\",\"name\":\"").append(jsonEscape(str(r.get("player_name"))))
              .append("\",\"role\":\"").append(jsonEscape(str(r.get("role_name")))).append("\"}");
        }
        ok(ex, sb.append("]}").toString());
    }

    /** Bans issued on this node (rows copied in from peers are theirs to report). */
    private void banHistory(HttpExchange ex, String body) throws Exception {
        Map<String, String> q = query(ex);
        // Either value may be absent. A null bound to = never matches in SQL, so the lookup then
        // runs on the other value alone.
        String name = q.get("name"), uuid = q.get("uuid");
        StringBuilder bans = new StringBuilder("[");
        int count = 0;
        Connection c = need(db).getConnection();
        // The shared connection is used only under its own lock.
        synchronized (c) {
            // Only bans whose source_node is this node are returned; the name matches
            // case-insensitively.
            try (PreparedStatement ps = c.prepareStatement("SELECT region, reason, duration, punisher, issued_at FROM ns_ban_history"
                    + " WHERE action = 'ban' AND source_node = ? AND (target_name = ? COLLATE NOCASE OR target_uuid = ?) ORDER BY issued_at DESC")) {
                ps.setString(1, nm().getNodeId());
                ps.setString(2, name);
                ps.setString(3, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (count++ > 0) bans.append(',');
                        bans.append("{\"region\":\"").append(jsonEscape(rs.getString(1)))
                            .append("\",\"reason\":\"").append(jsonEscape(rs.getString(2)))
                            .append("\",\"duration\":\"").append(jsonEscape(rs.getString(3)))
                            .append("\",\"punisher\":\"").append(jsonEscape(rs.getString(4)))
                            .append("\",\"issuedAt\":").append(rs.getLong(5)).append('}');
                    }
                }
            }
        }
        ok(ex, "{\"count\":" + count + ",\"bans\":" + bans.append(']') + "}");
    }

    private void chunkDelta(HttpExchange ex, String body) throws Exception {
        Map<String, String> q = query(ex);
        String world = req(q, "world");
        int cx = Integer.parseInt(req(q, "cx")), cz = Integer.parseInt(req(q, "cz"));
        List<BlockMutationSidecar.Mutation> m = need(plugin.getBlockMutationSidecar()).fetchChunkMutations(world, cx, cz);
        // No mutations answers 404 rather than an empty delta.
        if (m.isEmpty()) {
            safeSendJson(ex, 404, "{\"error\":\"no mutations\"}");
            return;
        }
        World w = Bukkit.getWorld(world);
        // An unknown world gives seed 0. The wire bytes are built with the network key.
        byte[] wire = ChunkDelta.fromSidecar(cx, cz, w != null ? w.getSeed() : 0L, nm().getNodeId(), m).toWireBytes(nm().getNetworkKey());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // The reply has a fixed length and is sent as octet-stream rather than JSON.
        ex.sendResponseHeaders(200, wire.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(wire); }
    }

    private void positions(HttpExchange ex, String b) {
        GhostPlayerManager gpm = need(plugin.getGhostPlayerManager());
        List<GhostPlayerManager.RemotePlayer> batch = new ArrayList<>();
        String arr = str(extractJsonString(b, "players"));
        int depth = 0, start = -1;
        // Scans the players string for top-level objects by brace depth; for example,
        // [{"uuid":…,"name":"A","x":1},{…}] yields two.
        for (int i = 0; i < arr.length(); i++) {
            char c = arr.charAt(i);
            // String contents are skipped, and a backslash skips the next char, so braces or
            // escaped quotes inside names do not count.
            if (c == '"') {
                for (i++; i < arr.length() && arr.charAt(i) != '"'; i++) if (arr.charAt(i) == '\\') i++;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && depth > 0 && --depth == 0) {
                String o = arr.substring(start, i + 1), uuid = extractJsonString(o, "uuid"), name = extractJsonString(o, "name");
                // Entries without a uuid or name, or with a malformed UUID, are dropped one by
                // one, not the whole batch.
                if (uuid == null || name == null || name.isEmpty()) continue;
                try {
                    batch.add(new GhostPlayerManager.RemotePlayer(UUID.fromString(uuid), name, str(extractJsonString(o, "world")),
                        extractJsonDouble(o, "x", 0), extractJsonDouble(o, "y", 0), extractJsonDouble(o, "z", 0),
                        (float) extractJsonDouble(o, "yaw", 0), (float) extractJsonDouble(o, "pitch", 0)));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        String from = extractJsonString(b, "fromNode");
        // The whole batch is applied in one main-thread task, even when it is empty.
        onMain(() -> gpm.applyRemotePositions(batch, from));
        ok(ex);
    }

    /** create/update/upsert create the role when it is unknown here and update it otherwise. */
    private void applyRoleDefinition(RoleManager rm, String action, String d, String name) {
        if ("delete".equals(action)) {
            rm.deleteRole(name, true);
            return;
        }
        String[] keys = {"pvpEnabled", "buildProtected", "creativeMode", "canFly", "mobProtected", "envProtected",
            "explosionProtected", "magicProtected", "keepInventory", "showInChat", "showInTab", "showInNameplate",
            "showInDeath", "isAdmin", "canUseMobEggs", "canUseWarps", "canPlaceBlocks", "canBreakBlocks",
            "canOpenContainers", "canAttackMobs", "canAttackPlayers", "canPickupItems", "canDropItems", "canChat",
            "canUseCommands"};
        // Indexes are positional. f[0..8] (pvpEnabled to keepInventory) default false, and
        // f[9..24] default true except f[13], isAdmin. The same order feeds createRole and
        // updateRole, with f[16..24] after the gamemode.
        boolean[] f = new boolean[keys.length];
        // Same defaults as RoleManager.reconcileDefinitionsFromPeers: protections off, the rest on, not admin.
        for (int i = 0; i < keys.length; i++) f[i] = extractJsonBool(d, keys[i], i >= 9 && i != 13);
        String dn = extractJsonString(d, "displayName"), px = str(extractJsonString(d, "prefix"));
        String cc = str(extractJsonString(d, "chatColor")), nc = str(extractJsonString(d, "nameColor"));
        String gm = extractJsonString(d, "gamemode");
        // A missing displayName falls back to the role name, gamemode to "inherit" and weight to
        // 10.
        if (dn == null) dn = name;
        if (gm == null) gm = "inherit";
        int w = extractJsonInt(d, "weight", 10);
        // Whether the role exists is decided on the main thread at apply time, so create versus
        // update follows the local state then.
        if (rm.getRole(name) == null) {
            rm.createRole(name, dn, px, cc, nc, w, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10],
                f[11], f[12], f[13], f[14], f[15], gm, f[16], f[17], f[18], f[19], f[20], f[21], f[22], f[23], f[24], true);
        } else {
            rm.updateRole(name, dn, px, cc, nc, w, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10],
                f[11], f[12], f[13], f[14], f[15], gm, f[16], f[17], f[18], f[19], f[20], f[21], f[22], f[23], f[24], true);
        }
    }

    /** Sets the primary world to the sender's time, weather and timers (TimeWeatherBroadcaster's payload). */
    private void timeWeatherOverride(HttpExchange ex, String b) {
        // time is required; a missing or non-numeric value answers 400.
        long time = Long.parseLong(req(b, "time"));
        String weather = str(extractJsonString(b, "weather"));
        int wd = extractJsonInt(b, "weatherDuration", 0), td = extractJsonInt(b, "thunderDuration", 0);
        int cd = extractJsonInt(b, "clearDuration", 0);
        // With the sync disabled, the payload is dropped but still answered 200.
        if (plugin.getConfig().getBoolean("network.time-weather-sync.enabled", true)) onMain(() -> {
            List<World> worlds = Bukkit.getWorlds();
            if (worlds.isEmpty()) return;
            // The first loaded world is taken as the primary one.
            World w = worlds.get(0);
            w.setFullTime(time);
            // Any weather other than rain or thunder clears the storm, for example "clear" or an
            // empty value.
            w.setStorm("rain".equals(weather) || "thunder".equals(weather));
            w.setThundering("thunder".equals(weather));
            // A zero or absent duration leaves the world's own timer.
            if (wd > 0) w.setWeatherDuration(wd);
            if (td > 0) w.setThunderDuration(td);
            // The clear timer is set only when no storm is left after the lines above.
            if (cd > 0 && !w.hasStorm()) w.setClearWeatherDuration(cd);
            // Keeps the poll watcher from echoing this change back to the network.
            TimeWeatherSync.lastRemoteApplyAt = System.currentTimeMillis();
        });
        ok(ex);
    }

    /** Spawns the mirror of a peer's player drop, tagged the way ItemDropRelay reads it back. */
    private void itemDrop(HttpExchange ex, String b) throws Exception {
        // Decoded on the HTTP thread, so bad Base64 answers 400; only the first item is spawned.
        List<ItemStack> items = decodeItems(req(b, "itemBase64"), false);
        String worldName = req(b, "world"), from = req(b, "fromNode"), drop = req(b, "dropUuid");
        double x = extractJsonDouble(b, "x", 0), y = extractJsonDouble(b, "y", 0), z = extractJsonDouble(b, "z", 0);
        onMain(() -> {
            World w = Bukkit.getWorld(worldName);
            if (w == null || items.isEmpty()) return;
            Item item = w.dropItem(new Location(w, x, y, z), items.get(0));
            // nova_mirror_drop holds the sending node, and nova_mirror_uuid the drop id that
            // mirror-despawn removes by.
            item.getPersistentDataContainer().set(new NamespacedKey(plugin, "nova_mirror_drop"), PersistentDataType.STRING, from);
            item.getPersistentDataContainer().set(new NamespacedKey(plugin, "nova_mirror_uuid"), PersistentDataType.STRING, drop);
        });
        ok(ex);
    }

    /** First claim of one of this node's drops wins: the original goes and the other peers drop their mirrors. */
    private void itemPickup(HttpExchange ex, String b) {
        String drop = req(b, "dropUuid"), picker = str(extractJsonString(b, "pickerName")), from = str(extractJsonString(b, "fromNode"));
        // putIfAbsent lets exactly one claim per drop id win; later claims get claimed:false and
        // change nothing.
        boolean won = plugin.getClaimedDrops().putIfAbsent(drop, System.currentTimeMillis()) == null;
        if (won) {
            onMain(() -> removeItems("nova_drop_uuid", drop));
            NetworkManager nm = nm();
            List<NetworkManager.Peer> others = new ArrayList<>();
            // The claiming node is left out of the despawn broadcast.
            for (NetworkManager.Peer p : nm.getPeers()) if (!from.equals(p.nodeId())) others.add(p);
            PeerClient.broadcastPost(others, nm.getNetworkKey(), "/api/peer/mirror-despawn", "{\"dropUuid\":\""
                + jsonEscape(drop) + "\",\"pickerName\":\"" + jsonEscape(picker) + "\",\"fromNode\":\"" + jsonEscape(nm.getNodeId()) + "\"}");
        }
        ok(ex, "{\"claimed\":" + won + "}");
    }

    /** Main thread: removes dropped items whose PDC {@code key} holds {@code value}. */
    private void removeItems(String key, String value) {
        NamespacedKey k = new NamespacedKey(plugin, key);
        for (World w : Bukkit.getWorlds()) {
            for (Item item : w.getEntitiesByClass(Item.class)) {
                // Items lacking the tag read null and never match.
                if (value.equals(item.getPersistentDataContainer().get(k, PersistentDataType.STRING))) item.remove();
            }
        }
    }

    /** Gives a ghost's kill loot and XP to its real player here, or drops the loot where the kill was. */
    private void lootRelay(HttpExchange ex, String b) throws Exception {
        List<ItemStack> items = decodeItems(req(b, "dropsBase64"), true);
        UUID killer = UUID.fromString(req(b, "killerUuid"));
        int xp = extractJsonInt(b, "xp", 0);
        String worldName = str(extractJsonString(b, "world"));
        double x = extractJsonDouble(b, "x", 0), y = extractJsonDouble(b, "y", 0), z = extractJsonDouble(b, "z", 0);
        onMain(() -> {
            Player p = Bukkit.getPlayer(killer);
            if (p != null && p.isOnline()) {
                // addItem returns what did not fit; that is dropped at the player's feet.
                for (ItemStack left : p.getInventory().addItem(items.toArray(new ItemStack[0])).values()) {
                    p.getWorld().dropItem(p.getLocation(), left);
                }
                if (xp > 0) p.giveExp(xp);
                return;
            }
            // If the killer is not online here, the items drop at the kill position and the XP is
            // not given.
            World w = Bukkit.getWorld(worldName);
            if (w != null) for (ItemStack it : items) w.dropItem(new Location(w, x, y, z), it);
        });
        ok(ex);
    }

    /** Reads Base64 BukkitObjectOutputStream data: one item, or an int count then that many. */
    private static List<ItemStack> decodeItems(String b64, boolean counted) throws Exception {
        List<ItemStack> out = new ArrayList<>();
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(b64)))) {
            // The counted form starts with an int count; a count of 0 or less yields no items.
            int n = counted ? in.readInt() : 1;
            for (int i = 0; i < n; i++) {
                // Objects that are not ItemStacks are skipped.
                if (in.readObject() instanceof ItemStack it) out.add(it);
            }
        }
        return out;
    }

    /** Main thread: sends a player online here to the target peer, as the dashboard's own transfer does. */
    private String relayTransfer(String target, String targetRegion, String targetNodeId) {
        // Main thread, since it reads and transfers a live player.
        NetworkManager nm = nm();
        Player p = Bukkit.getPlayerExact(target);
        if (p == null || !p.isOnline()) return relayFail(target + " is not online on " + nm.getRegion());
        if (GeoIpRedirect.isBedrockPlayer(p)) {
            return relayFail("Bedrock players cannot be auto-transferred. " + p.getName()
                + " must manually connect to the target region's Geyser UDP endpoint (default port 19132) via their Bedrock server list.");
        }
        NetworkManager.Peer dest = null;
        for (NetworkManager.Peer peer : nm.getPeers()) {
            // The first peer matching the node id, or the region case-insensitively, is used.
            if ((targetNodeId != null && targetNodeId.equals(peer.nodeId()))
                    || (targetRegion != null && targetRegion.equalsIgnoreCase(peer.region()))) { dest = peer; break; }
        }
        if (dest == null) return relayFail("Target peer not found (region=" + targetRegion + ", nodeId=" + targetNodeId + ")");
        String addr = dest.address(), host = null;
        int port = 25565;
        if (addr != null && addr.contains(":")) {
            host = addr.substring(0, addr.indexOf(':'));
            port = parseInt(addr.substring(addr.indexOf(':') + 1), 25565);
        }
        // An unset, wildcard or loopback host is replaced by network.public-host from this node's
        // config.
        if (host == null || host.isEmpty() || "0.0.0.0".equals(host) || "127.0.0.1".equals(host)) {
            host = plugin.getConfig().getString("network.public-host", "");
            if (host == null || host.isEmpty()) {
                return relayFail("Target peer '" + dest.region() + "' has no resolvable public host. Admin must set network.public-host on that peer so clients know where to connect.");
            }
        }
        p.sendMessage(Component.text("[Network] Transferring you to " + dest.region() + " (" + host + ":" + port + ")...", NamedTextColor.AQUA));
        try {
            // A failed voice reset is logged and the transfer still goes ahead.
            VoiceChatBridge vcb = plugin.getVoiceChatBridge();
            if (vcb != null) vcb.forceVoiceReconnect(p.getUniqueId(), "relay-transfer-to-" + dest.region());
            plugin.markPendingVoiceReconnect(p.getUniqueId());
        } catch (Throwable t) {
            plugin.getLogger().warning("[Network] Pre-transfer voice reset failed for " + p.getName() + ": " + t.getMessage());
        }
        String method;
        try {
            // Looked up by reflection: where Player has no transfer(String,int), the player is
            // kicked with the address instead.
            p.getClass().getMethod("transfer", String.class, int.class).invoke(p, host, port);
            method = "Player.transfer(String,int)";
        } catch (NoSuchMethodException e) {
            p.kick(Component.text("Connect to " + host + ":" + port + " to continue on " + dest.region(), NamedTextColor.AQUA));
            method = "kick-fallback";
        } catch (ReflectiveOperationException e) {
            // Unwraps InvocationTargetException to report what transfer itself threw.
            Throwable c = e.getCause() != null ? e.getCause() : e;
            return relayFail("Transfer threw " + c.getClass().getSimpleName() + ": " + c.getMessage());
        }
        plugin.getLogger().info("[Network] Relay transfer: " + target + " → " + dest.region() + " (" + host + ":" + port + ") via " + method);
        // usedTransferPacket is true unless the kick fallback ran.
        return "{\"success\":true,\"action\":\"transfer\",\"target\":\"" + jsonEscape(target) + "\",\"to\":\""
            + jsonEscape(host + ":" + port) + "\",\"region\":\"" + jsonEscape(dest.region()) + "\",\"usedTransferPacket\":"
            + !"kick-fallback".equals(method) + ",\"method\":\"" + jsonEscape(method) + "\",\"relayedBy\":\"" + jsonEscape(nm.getRegion()) + "\"}";
    }

    private static String relayFail(String error) {
        return "{\"success\":false,\"error\":\"" + jsonEscape(error) + "\"}";
    }

    /** POST {token,password} from /nova join-via-invite: one-shot hand-out of the network key. */
    private void redeemInvite(HttpExchange ex) throws java.io.IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            safeSendJson(ex, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String ip = clientIpFor(ex);
        // At most 5 attempts per client IP per minute, counted before the body is read.
        long wait = state.rateLimit("invite-redeem", ip, 5, 60_000L);
        if (wait > 0) {
            ex.getResponseHeaders().set("Retry-After", Long.toString(wait));
            safeSendJson(ex, 429, "{\"error\":\"rate limited\"}");
            return;
        }
        String body = new String(readAllBytes(ex.getRequestBody()), StandardCharsets.UTF_8);
        String token = extractJsonString(body, "token");
        // An unknown token, or no database, answers 403 just like a wrong password.
        Map<String, Object> inv = token == null || db == null ? null : InviteDao.getInvite(db, token);
        if (inv == null || !InviteAuth.verify(extractJsonString(body, "password"), str(inv.get("password_salt")),
                parseInt(str(inv.get("password_iterations")), 0), str(inv.get("password_hash")))) {
            safeSendJson(ex, 403, "{\"error\":\"invalid token or password\"}");
            return;
        }
        // The used and expired checks come after the password, so a 410 only reaches a caller who
        // knows it.
        if (inv.get("used_at_ms") != null) {
            safeSendJson(ex, 410, "{\"error\":\"already used\"}");
            return;
        }
        long expires;
        // An unparsable expiry counts as 0, which means expired.
        try { expires = Long.parseLong(str(inv.get("expires_at_ms"))); } catch (NumberFormatException e) { expires = 0L; }
        if (System.currentTimeMillis() > expires) {
            safeSendJson(ex, 410, "{\"error\":\"expired\"}");
            return;
        }
        NetworkManager nm = nm();
        String key = nm == null ? null : nm.getNetworkKey();
        if (key == null || key.isEmpty()) {
            safeSendJson(ex, 503, "{\"error\":\"network key not set on this node\"}");
            return;
        }
        // Only a true return hands out the key; false answers 410.
        if (!InviteDao.markInviteUsed(db, token, ip)) {
            safeSendJson(ex, 410, "{\"error\":\"already used\"}");
            return;
        }
        // Only the first 8 characters of the token are logged.
        plugin.getLogger().info("[Invite] Token " + token.substring(0, Math.min(8, token.length())) + "… redeemed from " + ip);
        safeSendJson(ex, 200, "{\"networkKey\":\"" + jsonEscape(key) + "\",\"region\":\"" + jsonEscape(nm.getRegion())
            + "\",\"nodeId\":\"" + jsonEscape(nm.getNodeId()) + "\"}");
    }
}
