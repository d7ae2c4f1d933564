package com.cyririo.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Server-wide warp manager. The DB is the source of truth — every
 * operation hits the DB directly. Name-collision semantics: first set wins;
 * later attempts for the same name are rejected.
 *
 * <p>Pure-Java validation helpers are split into {@link WarpNames} so they
 * can be unit-tested without booting Bukkit.
 */
public final class WarpManager {

    /**
     * Immutable view of one warp as stored in the database.
     */
    public record Warp(String name, String world, double x, double y, double z, float yaw, float pitch,
                       String createdBy, long createdAtMs, String nodeId, String zoneName) {
        /** Convenience constructor for callers that don't carry a nodeId/zoneName. */
        public Warp(String name, String world, double x, double y, double z, float yaw, float pitch,
                    String createdBy, long createdAtMs) {
            // Absent node and zone are stored as empty strings, which isLocal and
            // listWarpsGroupedByZone treat as "local" and "no zone".
            this(name, world, x, y, z, yaw, pitch, createdBy, createdAtMs, "", "");
        }
    }

    /** Possible outcomes when attempting to set a warp. */
    public enum CreateOutcome {
        /** Warp was created successfully. */
        OK,
        /** The supplied warp name is invalid (illegal chars / too long). */
        INVALID_NAME,
        /** A warp with this name already exists. */
        ALREADY_EXISTS,
        /** This server has reached its warp limit ({@code teleport.warps.max-per-server}). */
        LIMIT_REACHED,
        /** The database is unavailable or rejected the insert. */
        DB_ERROR
    }

    /** Possible outcomes when attempting to teleport to a warp. */
    public enum TeleportOutcome {
        /** Teleport was initiated on this server. */
        OK,
        /** No warp with that name is registered in the database. */
        NOT_FOUND,
        /** The warp's world is not loaded here, or its server could not be reached. */
        WORLD_MISSING,
        /** Warps are disabled in config ({@code teleport.warps.enabled: false}). */
        DISABLED,
        /** The warp lives on a different server; a cross-server transfer was initiated. */
        CROSS_SERVER
    }

    /** Maps player UUID → warp name for players currently being transferred. */
    private final java.util.concurrent.ConcurrentHashMap<java.util.UUID, String>
        pendingWarps = new java.util.concurrent.ConcurrentHashMap<>();


    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;

    /**
     * @param plugin the plugin instance used for config access and scheduling
     * @param db     the database manager used for warp persistence
     */
    public WarpManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /** Trim + lowercase + pattern check; returns null if the name is unusable. */
    public static String normalizeName(String raw) {
        return WarpNames.normalize(raw);
    }

    /**
     * Create (or refuse) a new warp at the current location.
     *
     * <p>Overload without a zone.
     *
     * @param rawName   user-supplied warp name (will be normalised)
     * @param loc       the location to save as the warp destination
     * @param createdBy username of the player who created the warp (or {@code "console"})
     * @return outcome indicating success or the specific failure reason
     */
    public CreateOutcome createWarp(String rawName, Location loc, String createdBy) {
        return createWarp(rawName, loc, createdBy, "");
    }

    /**
     * Zone-aware variant of {@link #createWarp(String, Location, String)}.
     *
     * <p>Checks name validity, DB availability, uniqueness, and the per-server
     * warp limit ({@code teleport.warps.max-per-server}) before inserting.
     * On success the warp is immediately replicated to all peers and NovaCloud.
     *
     * @param rawName   user-supplied warp name (will be normalised)
     * @param loc       the location to save as the warp destination
     * @param createdBy username of the creator (or {@code "console"})
     * @param zoneName  zone name to tag this warp with (empty string if none)
     * @return outcome indicating success or the specific failure reason
     */
    public CreateOutcome createWarp(String rawName, Location loc, String createdBy, String zoneName) {
        String name = normalizeName(rawName);
        if (name == null) return CreateOutcome.INVALID_NAME;
        if (db == null)   return CreateOutcome.DB_ERROR;

        // The existence check and the insert are separate calls, so two concurrent creates of one
        // name can both pass this line; the insert is then the only guard.
        if (db.getWarp(name) != null) return CreateOutcome.ALREADY_EXISTS;

        // Enforce per-server warp limit
        String nodeId = getLocalNodeId();
        // A configured value of 0 or below is raised to 1, so at least one warp can always be
        // created here; the default is 100.
        int cap = Math.max(1, plugin.getConfig().getInt("teleport.warps.max-per-server", 100));
        // The cap counts only warps tagged with this node's ID, so warps replicated from peers do
        // not use up this server's quota.
        if (db.countLocalWarps(nodeId) >= cap) return CreateOutcome.LIMIT_REACHED;

        try {
            Warp w = new Warp(
                name,
                loc.getWorld() == null ? "world" : loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch(),
                createdBy == null ? "console" : createdBy,
                System.currentTimeMillis(),
                nodeId,
                zoneName == null ? "" : zoneName
            );
            db.insertWarp(w);
            // Peers are notified only after the local insert returns; a failed insert throws
            // first, so nothing is broadcast.
            broadcastUpsert(w);
            return CreateOutcome.OK;
        } catch (RuntimeException e) {
            // Treat any insert failure as a hard error — never silently overwrite.
            plugin.getLogger().warning("[WarpManager] insertWarp failed: " + e.getMessage());
            return CreateOutcome.DB_ERROR;
        }
    }

    /**
     * Delete a warp by name and notify peers/NovaCloud to propagate the removal.
     *
     * @param rawName user-supplied warp name (will be normalised)
     * @return {@code true} if the warp existed and was deleted; {@code false} if not found
     */
    public boolean deleteWarp(String rawName) {
        String name = normalizeName(rawName);
        if (name == null || db == null) return false;
        // Peers and the hub hear of a delete only when the local row existed; deleting an unknown
        // name sends nothing.
        boolean ok = db.deleteWarp(name);
        if (ok) broadcastDelete(name);
        return ok;
    }

    /**
     * Look up a warp by name.
     *
     * @param rawName user-supplied warp name (will be normalised)
     * @return an {@link Optional} containing the warp, or empty if not found
     */
    public Optional<Warp> getWarp(String rawName) {
        String name = normalizeName(rawName);
        if (name == null || db == null) return Optional.empty();
        return Optional.ofNullable(db.getWarp(name));
    }

    /**
     * Return all warps stored in the database.
     *
     * @return a list of warps (empty if there is no database)
     */
    public List<Warp> listWarps() {
        if (db == null) return List.of();
        return db.listWarps();
    }

    /**
     * Return whether a warp lives on this server (by comparing nodeId).
     *
     * <p>Warps without a nodeId, or any warp when this server has no node ID,
     * are treated as local.
     */
    public boolean isLocal(Warp w) {
        String localNode = getLocalNodeId();
        // With no node ID configured every warp counts as local, so a standalone server never
        // tries a transfer.
        if (localNode.isEmpty()) return true;
        // Warps without a nodeId are treated as local (backwards compat)
        String wNode = w.nodeId() == null ? "" : w.nodeId();
        return wNode.isEmpty() || wNode.equals(localNode);
    }

    /**
     * Return warps grouped by zone name. Warps with empty/null zone go under "".
     * Returns a LinkedHashMap with zones ordered alphabetically (with "" last);
     * warps within each zone keep the order of {@link #listWarps()}.
     */
    public Map<String, List<Warp>> listWarpsGroupedByZone() {
        List<Warp> all = listWarps();
        Map<String, List<Warp>> grouped = new LinkedHashMap<>();

        // Sort zones alphabetically, empty string last
        List<String> zones = all.stream()
            .map(w -> w.zoneName() == null ? "" : w.zoneName())
            .distinct()
            .sorted((a, b) -> {
                // Sort key for zone names: the empty zone always goes after every named zone, and
                // named zones compare case-insensitively.
                if (a.isEmpty() && b.isEmpty()) return 0;
                if (a.isEmpty()) return 1;
                if (b.isEmpty()) return -1;
                return a.compareToIgnoreCase(b);
            })
            .toList();

        // Zone buckets are inserted in sorted order first so the LinkedHashMap keeps that order
        // when the warps are appended below.
        for (String z : zones) grouped.put(z, new ArrayList<>());

        for (Warp w : all) {
            String z = w.zoneName() == null ? "" : w.zoneName();
            // computeIfAbsent only fills a bucket made above, since every zone was collected from
            // the same list.
            grouped.computeIfAbsent(z, k -> new ArrayList<>()).add(w);
        }
        return grouped;
    }

    /**
     * Teleport a player to the named warp.
     *
     * <p>Returns a typed {@link TeleportOutcome} so the caller can show a
     * useful message instead of silently doing nothing.
     *
     * <p>Cross-server path: if the warp's {@code nodeId} differs from the local
     * node ID, looks up the peer by nodeId, notifies them via
     * {@code POST /api/peer/warps/pending}, transfers the player, and returns
     * {@link TeleportOutcome#CROSS_SERVER}.
     *
     * <p>Local path: warps with a {@code nodeId} that matches this server (or
     * have no {@code nodeId}) teleport immediately.
     *
     * @param player  the player to teleport
     * @param rawName the warp name (will be normalised)
     * @return the outcome of the teleport attempt
     */
    public TeleportOutcome teleportTo(Player player, String rawName) {
        // When the setting is absent, warps count as enabled.
        if (!plugin.getConfig().getBoolean("teleport.warps.enabled", true))
            return TeleportOutcome.DISABLED;

        Optional<Warp> maybe = getWarp(rawName);
        if (maybe.isEmpty()) return TeleportOutcome.NOT_FOUND;
        Warp w = maybe.get();

        String localNode = getLocalNodeId();

        // ── Cross-server teleport ─────────────────────────────────────────────
        if (!w.nodeId().isEmpty() && !localNode.isEmpty() && !w.nodeId().equals(localNode)) {
            return doCrossServerWarp(player, w);
        }

        // ── Local teleport ────────────────────────────────────────────────────
        World world = Bukkit.getWorld(w.world());
        if (world == null) return TeleportOutcome.WORLD_MISSING;

        Location dest = new Location(world, w.x(), w.y(), w.z(), w.yaw(), w.pitch());
        // The teleport runs on the main thread on a later tick, so the player may have left by
        // then; OK means scheduled, not done.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) player.teleport(dest);
        });
        return TeleportOutcome.OK;
    }

    /**
     * Initiate a cross-server warp transfer to the peer identified by
     * {@code w.nodeId()}.
     *
     * <p>Notifies the peer plugin via {@code POST /api/peer/warps/pending}, then
     * transfers the player with the server's {@code transfer(host, port)} API
     * (looked up by reflection), or kicks them with connection instructions
     * when that API is unavailable.
     */
    private TeleportOutcome doCrossServerWarp(Player player, Warp w) {
        NetworkManager nm = plugin.getNetworkManager();
        if (nm == null || !nm.isEnabled()) return TeleportOutcome.WORLD_MISSING;

        List<NetworkManager.Peer> peers = nm.getPeers();
        for (NetworkManager.Peer peer : peers) {
            // Only the first peer whose nodeId matches and has a usable address is used; if none
            // is found the result is WORLD_MISSING.
            if (!peer.nodeId().equals(w.nodeId())) continue;

            // Parse host:port from peer address
            String addr = peer.address();
            if (addr == null || addr.isEmpty()) continue;
            String host = addr.contains(":") ? addr.substring(0, addr.indexOf(':')) : addr;
            int port = 25565;
            if (addr.contains(":")) {
                try { port = Integer.parseInt(addr.substring(addr.indexOf(':') + 1)); } catch (NumberFormatException ignored) {}
            }

            // Notify the peer to expect this player with this warp
            String key = nm.getNetworkKey();
            String payload = "{\"playerUuid\":\"" + player.getUniqueId() + "\","
                + "\"warpName\":\"" + com.cyririo.sync.util.StringEscape.json(w.name()) + "\"}";
            // The peer is told before the transfer so it can store the pending warp before the
            // player arrives.
            PeerClient.broadcastPost(List.of(peer), key, "/api/peer/warps/pending", payload);

            // Transfer the player — final fields for lambda capture
            final String fHost = host;
            final int fPort = port;
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                player.sendMessage("§7Transferring to warp §e" + w.name() + "§7 on " + peer.region() + "...");
                // Use the native transfer API when the server provides it
                try {
                    // transfer is found by reflection at run time, so the code also runs on server
                    // APIs that lack the method.
                    java.lang.reflect.Method m = player.getClass().getMethod("transfer", String.class, int.class);
                    m.invoke(player, fHost, fPort);
                } catch (NoSuchMethodException nsme) {
                    // No transfer support — tell the player where to connect
                    player.kick(Component.text(
                        "Connect to " + fHost + ":" + fPort + " for warp '" + w.name() + "'",
                        NamedTextColor.AQUA));
                } catch (Exception e) {
                    // Any other failure leaves the player connected here and only sends a message;
                    // the peer's pending entry then lapses by timeout.
                    player.sendMessage("§cCross-server transfer failed: " + e.getMessage());
                }
            });
            return TeleportOutcome.CROSS_SERVER;
        }

        return TeleportOutcome.WORLD_MISSING;
    }

    /**
     * Record a pending warp destination for a player arriving on this server.
     *
     * <p>The entry times out after 600 ticks (30 seconds) if it is not drained.
     *
     * @param playerUuid the UUID of the incoming player
     * @param warpName   the warp name to teleport them to on arrival
     */
    public void addPendingWarp(java.util.UUID playerUuid, String warpName) {
        // A second call for the same player replaces the earlier warp name, but each call
        // schedules its own removal, so an earlier timer can remove the newer entry early.
        pendingWarps.put(playerUuid, warpName);
        // Schedule removal in 30 seconds if player never joins
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin,
            () -> pendingWarps.remove(playerUuid), 600L);
    }

    /**
     * Retrieve and remove the pending warp name for a player.
     *
     * @param playerUuid the UUID of the joining player
     * @return the warp name, or {@code null} if no pending entry exists
     */
    public String drainPendingWarp(java.util.UUID playerUuid) {
        // Removing on read makes the pending warp apply at most once per arrival.
        return pendingWarps.remove(playerUuid);
    }

    /**
     * Notify peers (and NovaCloud) that a warp was created or updated.
     *
     * @param w the warp to broadcast
     */
    public void notifyPeersOfUpsert(Warp w) {
        broadcastUpsert(w);
    }

    /**
     * Notify peers (and NovaCloud) that a warp was deleted.
     *
     * @param name the warp name that was removed
     */
    public void notifyPeersOfDelete(String name) {
        broadcastDelete(name);
    }

    // ── Replication ───────────────────────────────────────────────────────────

    /** Fan-out an upsert event to all known peers as a POST to /api/peer/warps/sync. */
    private void broadcastUpsert(Warp w) {
        NetworkManager nm = plugin.getNetworkManager();
        if (nm == null || !nm.isEnabled()) return;
        List<NetworkManager.Peer> peers = nm.getPeers();
        String key = nm.getNetworkKey();
        // Without a network key nothing is sent to peers or the hub, since the hub push is called
        // only at the end of this method.
        if (key == null || key.isEmpty()) return;

        StringBuilder sb = new StringBuilder(256);
        sb.append("{\"action\":\"upsert\",")
          .append("\"name\":\"").append(com.cyririo.sync.util.StringEscape.json(w.name())).append("\",")
          .append("\"world\":\"").append(com.cyririo.sync.util.StringEscape.json(w.world())).append("\",")
          .append("\"x\":").append(w.x()).append(",")
          .append("\"y\":").append(w.y()).append(",")
          .append("\"z\":").append(w.z()).append(",")
          .append("\"yaw\":").append(w.yaw()).append(",")
          .append("\"pitch\":").append(w.pitch()).append(",")
          .append("\"createdBy\":\"").append(com.cyririo.sync.util.StringEscape.json(w.createdBy() == null ? "" : w.createdBy())).append("\",")
          .append("\"createdAtMs\":").append(w.createdAtMs()).append(",")
          .append("\"nodeId\":\"").append(com.cyririo.sync.util.StringEscape.json(w.nodeId() == null ? "" : w.nodeId())).append("\",")
          .append("\"zoneName\":\"").append(com.cyririo.sync.util.StringEscape.json(w.zoneName() == null ? "" : w.zoneName())).append("\"}");
        if (peers != null && !peers.isEmpty()) {
            PeerClient.broadcastPost(peers, key, "/api/peer/warps/sync", sb.toString());
            plugin.getLogger().info("[Warps/sync] Broadcast upsert '" + w.name() + "' to " + peers.size() + " peer(s)");
        }
        // The hub payload omits createdAtMs, unlike the peer payload.
        hubPushWarpUpsert(nm, w);
    }

    /** Fan-out a delete event to all known peers as a POST to /api/peer/warps/sync. */
    private void broadcastDelete(String name) {
        NetworkManager nm = plugin.getNetworkManager();
        if (nm == null || !nm.isEnabled()) return;
        List<NetworkManager.Peer> peers = nm.getPeers();
        String key = nm.getNetworkKey();
        if (key == null || key.isEmpty()) return;

        String payload = "{\"action\":\"delete\",\"name\":\""
            + com.cyririo.sync.util.StringEscape.json(name) + "\"}";
        if (peers != null && !peers.isEmpty()) {
            PeerClient.broadcastPost(peers, key, "/api/peer/warps/sync", payload);
            plugin.getLogger().info("[Warps/sync] Broadcast delete '" + name + "' to " + peers.size() + " peer(s)");
        }
        // Tell NovaCloud
        try {
            String encoded = java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8);
            // The name is URL-encoded because it becomes part of the request path.
            nm.hubDeleteAsync("/api/warps/" + encoded);
        } catch (Exception ignored) {}
    }

    /** Push warp upsert to NovaCloud hub. Fire-and-forget. */
    private void hubPushWarpUpsert(NetworkManager nm, Warp w) {
        StringBuilder sb = new StringBuilder(256);
        sb.append('{');
        sb.append("\"name\":\"").append(com.cyririo.sync.util.StringEscape.json(w.name())).append("\",");
        sb.append("\"nodeId\":\"").append(com.cyririo.sync.util.StringEscape.json(w.nodeId() == null ? "" : w.nodeId())).append("\",");
        sb.append("\"x\":").append(w.x()).append(',');
        sb.append("\"y\":").append(w.y()).append(',');
        sb.append("\"z\":").append(w.z()).append(',');
        sb.append("\"yaw\":").append(w.yaw()).append(',');
        sb.append("\"pitch\":").append(w.pitch()).append(',');
        sb.append("\"world\":\"").append(com.cyririo.sync.util.StringEscape.json(w.world())).append("\",");
        sb.append("\"createdBy\":\"").append(com.cyririo.sync.util.StringEscape.json(w.createdBy() == null ? "" : w.createdBy())).append("\",");
        sb.append("\"zoneName\":\"").append(com.cyririo.sync.util.StringEscape.json(w.zoneName() == null ? "" : w.zoneName())).append('"');
        sb.append('}');
        nm.hubPostAsync("/api/warps", sb.toString());
    }

    /** Apply a replicated peer event into the local DB. Last-write-wins via createdAt. */
    public void upsertFromPeer(String name, String world, double x, double y, double z,
                               float yaw, float pitch, String createdBy, long createdAtMs,
                               String nodeId, String zoneName) {
        if (db == null) return;
        Warp existing = db.getWarp(name);
        // Ties go to the incoming event: an equal createdAtMs overwrites the local row, so
        // repeating the same event is harmless.
        if (existing != null && existing.createdAtMs() > createdAtMs) {
            plugin.getLogger().info("[Warps/sync] Skipped stale peer warp '" + name
                + "' (local=" + existing.createdAtMs() + " > peer=" + createdAtMs + ")");
            return;
        }
        // The name is used as received, without normalizeName, so peer data is stored without the
        // local name rules.
        db.insertWarp(new Warp(name, world, x, y, z, yaw, pitch, createdBy, createdAtMs, nodeId, zoneName));
    }

    /** Apply a replicated peer delete into the local DB. */
    public void deleteFromPeer(String name) {
        if (db == null) return;
        db.deleteWarp(name);
    }

    /** JSON list of all warps, for GET /api/peer/warps/pull responses. */
    public String serializeAllAsJson() {
        List<Warp> all = listWarps();
        StringBuilder sb = new StringBuilder(512);
        sb.append('[');
        boolean first = true;
        for (Warp w : all) {
            if (!first) sb.append(',');
            first = false;
            sb.append('{');
            sb.append("\"name\":\"").append(com.cyririo.sync.util.StringEscape.json(w.name())).append("\",");
            sb.append("\"world\":\"").append(com.cyririo.sync.util.StringEscape.json(w.world())).append("\",");
            sb.append("\"x\":").append(w.x()).append(',');
            sb.append("\"y\":").append(w.y()).append(',');
            sb.append("\"z\":").append(w.z()).append(',');
            sb.append("\"yaw\":").append(w.yaw()).append(',');
            sb.append("\"pitch\":").append(w.pitch()).append(',');
            sb.append("\"createdBy\":\"").append(com.cyririo.sync.util.StringEscape.json(w.createdBy() == null ? "" : w.createdBy())).append("\",");
            sb.append("\"createdAtMs\":").append(w.createdAtMs()).append(',');
            sb.append("\"nodeId\":\"").append(com.cyririo.sync.util.StringEscape.json(w.nodeId() == null ? "" : w.nodeId())).append("\",");
            sb.append("\"zoneName\":\"").append(com.cyririo.sync.util.StringEscape.json(w.zoneName() == null ? "" : w.zoneName())).append('"');
            sb.append('}');
        }
        sb.append(']');
        return sb.toString();
    }

    /** Apply a pull-response JSON array (returned by {@link #serializeAllAsJson()}). */
    public void applyPullResponse(String body) {
        int depth = 0;
        int start = -1;
        int applied = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '{') {
                // Brace depth splits the array into top-level objects; braces inside string values
                // would shift these bounds.
                if (depth == 0) start = i;
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0 && start >= 0) {
                    String obj = body.substring(start, i + 1);
                    // Each object is applied alone, so one bad entry does not stop the others from
                    // applying.
                    if (applyOneWarpObject(obj)) applied++;
                    start = -1;
                }
            }
        }
        if (applied > 0) plugin.getLogger().info("[Warps/pull] Applied " + applied + " warp(s) from peer");
    }

    private boolean applyOneWarpObject(String json) {
        try {
            String name = extractString(json, "name");
            if (name == null || name.isEmpty()) return false;
            String world = extractString(json, "world");
            double x = extractDouble(json, "x");
            double y = extractDouble(json, "y");
            double z = extractDouble(json, "z");
            float yaw = (float) extractDouble(json, "yaw");
            float pitch = (float) extractDouble(json, "pitch");
            String createdBy = extractString(json, "createdBy");
            // With no createdAtMs, as in a hub payload, extractDouble gives 0, so an existing
            // local warp with a later timestamp is kept.
            long createdAtMs = extractLong(json, "createdAtMs");
            String nodeId = extractString(json, "nodeId");
            String zoneName = extractString(json, "zoneName");
            upsertFromPeer(name, world == null ? "" : world, x, y, z, yaw, pitch,
                createdBy == null ? "" : createdBy, createdAtMs,
                nodeId == null ? "" : nodeId,
                zoneName == null ? "" : zoneName);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[Warps/pull] Failed to parse warp: " + e.getMessage());
            return false;
        }
    }

    /**
     * Start the recurring anti-entropy pull scheduler.
     * Pulls GET /api/peer/warps/pull from every known peer, plus NovaCloud hub.
     * Applies LWW per name.
     */
    public void startPeerPullScheduler() {
        // 600 ticks is 30 seconds after startup; 6000 ticks is a pull every 5 minutes.
        long startupDelay = 600L;
        long periodTicks = 6000L;
        org.bukkit.Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            NetworkManager nm = plugin.getNetworkManager();
            if (nm == null || !nm.isEnabled()) return;
            List<NetworkManager.Peer> peers = nm.getPeers();
            if (peers == null) peers = List.of();
            String key = nm.getNetworkKey();
            if (key == null || key.isEmpty()) return;
            for (NetworkManager.Peer peer : peers) {
                // Peers are pulled one after another on this async thread; a slow peer delays the
                // pulls after it.
                String body = PeerClient.get(peer, key, "/api/peer/warps/pull");
                if (body == null || body.isEmpty()) continue;
                try {
                    applyPullResponse(body);
                } catch (Exception e) {
                    plugin.getLogger().warning("[Warps/pull] Failed from "
                        + peer.region() + ": " + e.getMessage());
                }
            }
            // NovaCloud hub pull
            try {
                // The hub is pulled after every peer, so when timestamps tie its copy is applied
                // last.
                String hubBody = nm.hubGetSync("/api/warps");
                if (hubBody != null && !hubBody.isEmpty()) applyPullResponse(hubBody);
            } catch (Exception e) {
                plugin.getLogger().warning("[Warps/hub] Hub pull failed: " + e.getMessage());
            }
        }, startupDelay, periodTicks);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String getLocalNodeId() {
        NetworkManager nm = plugin.getNetworkManager();
        return nm != null ? nm.getNodeId() : "";
    }

    private static String extractString(String json, String key) {
        String needle = "\"" + key + "\":\"";
        int idx = json.indexOf(needle);
        if (idx < 0) return null;
        int start = idx + needle.length();
        // The value ends at the next quote character, so an escaped quote inside the value cuts it
        // short before the unescaping below.
        int end = json.indexOf('"', start);
        if (end < 0) return null;
        // Only \" and \\ are unescaped; other JSON escapes stay as written.
        return json.substring(start, end)
            .replace("\\\"", "\"")
            .replace("\\\\", "\\");
    }

    private static double extractDouble(String json, String key) {
        String needle = "\"" + key + "\":";
        int idx = json.indexOf(needle);
        if (idx < 0) return 0;
        int start = idx + needle.length();
        int end = start;
        while (end < json.length()) {
            char c = json.charAt(end);
            // Scans digits, '.', '-' and uppercase 'E'; a lowercase 'e' or a '+' exponent sign
            // ends the number early, e.g. "1.5E+3" parses as "1.5E", which fails and gives 0.
            if (Character.isDigit(c) || c == '.' || c == '-' || c == 'E') end++;
            else break;
        }
        try {
            return Double.parseDouble(json.substring(start, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long extractLong(String json, String key) {
        // Goes through a double, so timestamps above 2^53 lose precision; current epoch
        // milliseconds are well under that.
        return (long) extractDouble(json, key);
    }
}
