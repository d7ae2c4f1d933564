/*
 * Tracks player-to-player teleport requests and picks safe random teleport spots. The outgoing
 * map, keyed by requester, holds the request itself, while incomingLatest points each target at
 * its most recent requester. Accept, deny and cancel read and clear both maps, and a repeating
 * async sweep drops expired entries. Per-player opt-out, auto-accept and last random-teleport time
 * are read from and written to the database when one is present. Actual teleports are handed to a
 * main-thread task.
 */
package com.cyririo.sync;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Handles /tpa requests and random teleports. Request state lives in
 * ConcurrentHashMaps because expired requests are swept on an async task.
 */
public final class TeleportManager {
    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    /**
     * At most one pending request per requester; a new request replaces the old one.
     */
    private final Map<UUID, TpaRequest> outgoing = new ConcurrentHashMap<>();
    /**
     * Target to its most recent requester only, so earlier requesters to the same target cannot be
     * accepted.
     */
    private final Map<UUID, UUID> incomingLatest = new ConcurrentHashMap<>();

    public TeleportManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        // First sweep after 100 ticks, then every 100 ticks (5 s at 20 TPS).
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,
                this::sweepExpiredRequests, 100L, 100L);
    }

    public static final class TpaRequest {
        public final UUID requester;
        public final UUID target;
        public final long expiresAtMs;
        TpaRequest(UUID r, UUID t, long exp) { requester = r; target = t; expiresAtMs = exp; }
        public boolean isExpired() { return System.currentTimeMillis() >= expiresAtMs; }
    }

    public enum TpaOutcome { SENT, AUTO_ACCEPTED, DISABLED, SELF, NOT_ONLINE, TARGET_OPTED_OUT }

    /**
     * request is non-null only for SENT.
     */
    public record TpaResult(TpaOutcome outcome, TpaRequest request) {}

    /**
     * Checks run in this order, so the first failing one decides the outcome; for example,
     * disabled tpa reports DISABLED even for a null player. With no database, opt-out and
     * auto-accept are skipped.
     */
    public TpaResult sendRequest(Player requester, Player target) {
        if (!plugin.getConfig().getBoolean("teleport.tpa.enabled", true))
            return new TpaResult(TpaOutcome.DISABLED, null);
        if (requester == null || target == null)
            return new TpaResult(TpaOutcome.NOT_ONLINE, null);
        if (requester.getUniqueId().equals(target.getUniqueId()))
            return new TpaResult(TpaOutcome.SELF, null);
        if (!target.isOnline())
            return new TpaResult(TpaOutcome.NOT_ONLINE, null);
        if (db != null && !db.getAllowTpa(target.getUniqueId()))
            return new TpaResult(TpaOutcome.TARGET_OPTED_OUT, null);

        if (db != null && db.getTpaAutoAccept(target.getUniqueId())) {
            // The target's location is taken now; the requester is moved there on the next
            // main-thread tick if still online, and no request is stored.
            Location dest = target.getLocation();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (requester.isOnline()) requester.teleport(dest);
            });
            return new TpaResult(TpaOutcome.AUTO_ACCEPTED, null);
        }
        int ttl = plugin.getConfig().getInt("teleport.tpa.request-timeout-seconds", 30);
        // The 1000L literal makes the product long, so a large timeout cannot overflow int.
        long exp = System.currentTimeMillis() + ttl * 1000L;
        TpaRequest req = new TpaRequest(requester.getUniqueId(), target.getUniqueId(), exp);
        outgoing.put(requester.getUniqueId(), req);
        incomingLatest.put(target.getUniqueId(), requester.getUniqueId());
        return new TpaResult(TpaOutcome.SENT, req);
    }

    public Optional<UUID> accept(Player target) {
        UUID tu = target.getUniqueId();
        // Both entries are removed before the expiry and online checks, so an expired or offline
        // request is used up rather than kept; a request aimed at another player is left alone.
        UUID ru = incomingLatest.remove(tu);
        if (ru == null) return Optional.empty();
        TpaRequest req = outgoing.get(ru);
        if (req == null || !req.target.equals(tu) || !outgoing.remove(ru, req) || req.isExpired())
            return Optional.empty();
        Player requester = Bukkit.getPlayer(ru);
        if (requester == null || !requester.isOnline()) return Optional.empty();
        Location dest = target.getLocation();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (requester.isOnline()) requester.teleport(dest);
        });
        return Optional.of(ru);
    }

    public Optional<UUID> deny(Player target) {
        UUID ru = incomingLatest.remove(target.getUniqueId());
        if (ru == null) return Optional.empty();
        // Removes the requester's outgoing entry by key alone and reports the requester even if
        // that request had already expired.
        outgoing.remove(ru);
        return Optional.of(ru);
    }

    public Optional<UUID> cancel(Player requester) {
        TpaRequest req = outgoing.remove(requester.getUniqueId());
        if (req == null) return Optional.empty();
        // Two-argument remove clears the target's pointer only if it still names this requester,
        // so a newer requester to that target keeps their request.
        incomingLatest.remove(req.target, requester.getUniqueId());
        return Optional.of(req.target);
    }

    /**
     * Read-only: nothing is removed, so a later accept can still use the request.
     */
    public Optional<TpaRequest> getActiveIncomingRequest(UUID targetUuid) {
        UUID ru = incomingLatest.get(targetUuid);
        if (ru == null) return Optional.empty();
        TpaRequest req = outgoing.get(ru);
        if (req == null || req.isExpired()) return Optional.empty();
        return Optional.of(req);
    }

    public boolean toggleAllow(Player p) {
        // Without a database, requests are never blocked, so "allowed" is reported.
        if (db == null) return true;
        boolean current = db.getAllowTpa(p.getUniqueId());
        boolean next = !current;
        db.setAllowTpa(p.getUniqueId(), next);
        return next;
    }

    public boolean toggleAutoAccept(Player p) {
        if (db == null) return false;
        boolean current = db.getTpaAutoAccept(p.getUniqueId());
        boolean next = !current;
        db.setTpaAutoAccept(p.getUniqueId(), next);
        return next;
    }

    public boolean isAutoAccept(Player p) {
        if (db == null) return false;
        return db.getTpaAutoAccept(p.getUniqueId());
    }

    private void sweepExpiredRequests() {
        long now = System.currentTimeMillis();
        // Uses strict <, so an entry exactly at its expiry is left for the next sweep, though
        // isExpired already treats it as expired.
        outgoing.entrySet().removeIf(e -> {
            if (e.getValue().expiresAtMs < now) {
                incomingLatest.remove(e.getValue().target, e.getKey());
                return true;
            }
            return false;
        });
    }

    public Location tryRandomTeleport(Player p) {
        if (!plugin.getConfig().getBoolean("teleport.rtp.enabled", true)) return null;
        long now = System.currentTimeMillis();
        // With no database lastRtp is 0, so the cooldown check below always passes.
        long lastRtp = db == null ? 0 : db.getLastRtpMs(p.getUniqueId());
        int cooldownSec = plugin.getConfig().getInt("teleport.rtp.cooldown-seconds", 60);
        if (now - lastRtp < cooldownSec * 1000L) return null;

        List<String> allowed = plugin.getConfig().getStringList("teleport.rtp.worlds");
        World w = p.getWorld();
        // If the player's world is not listed, the first listed world that is loaded is used; if
        // none is loaded, the player's own world is kept.
        if (!allowed.isEmpty() && !allowed.contains(w.getName())) {
            for (String name : allowed) {
                World candidate = Bukkit.getWorld(name);
                if (candidate != null) { w = candidate; break; }
            }
        }

        int minR = Math.max(1, plugin.getConfig().getInt("teleport.rtp.min-radius", 500));
        // maxR is raised to minR when configured lower, so nextInt below always has a non-empty
        // range.
        int maxR = Math.max(minR, plugin.getConfig().getInt("teleport.rtp.max-radius", 5000));
        int attempts = Math.max(1, plugin.getConfig().getInt("teleport.rtp.max-attempts", 15));

        Location center = w.getSpawnLocation();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int i = 0; i < attempts; i++) {
            // Each axis gets a magnitude in [minR, maxR] and a random sign, so points fall in a
            // square ring around spawn; with 500 and 5000, dx is one of ±500 to ±5000.
            int dx = rng.nextInt(minR, maxR + 1);
            int dz = rng.nextInt(minR, maxR + 1);
            if (rng.nextBoolean()) dx = -dx;
            if (rng.nextBoolean()) dz = -dz;
            int x = center.getBlockX() + dx;
            int z = center.getBlockZ() + dz;
            Location candidate = safeHighestBlock(w, x, z);
            if (candidate == null) continue;
            // The cooldown is recorded only when a spot is found; failed attempts cost nothing.
            if (db != null) db.setLastRtpMs(p.getUniqueId(), now);
            return candidate;
        }
        return null;
    }

    public long cooldownRemainingSec(Player p) {
        if (db == null) return 0;
        long last = db.getLastRtpMs(p.getUniqueId());
        long cooldown = plugin.getConfig().getInt("teleport.rtp.cooldown-seconds", 60) * 1000L;
        long remaining = (last + cooldown) - System.currentTimeMillis();
        // Adding 999 rounds up: 1500 ms left gives 2 s, and 1 ms gives 1 s; negative remainders
        // become 0 after max.
        return Math.max(0, (remaining + 999) / 1000);
    }

    private static Location safeHighestBlock(World w, int x, int z) {
        int maxY = w.getMaxHeight() - 1;
        int minY = w.getMinHeight();
        // x >> 4 floors to the chunk index, so x = -17 gives chunk -2.
        if (!w.isChunkLoaded(x >> 4, z >> 4)) w.loadChunk(x >> 4, z >> 4);
        int y = w.getHighestBlockYAt(x, z);
        // Columns within two blocks of the top or one of the bottom are rejected, leaving room for
        // the two-block clearance check.
        if (y >= maxY - 2 || y <= minY + 1) return null;

        Material ground = w.getBlockAt(x, y, z).getType();
        Material above1 = w.getBlockAt(x, y + 1, z).getType();
        Material above2 = w.getBlockAt(x, y + 2, z).getType();
        if (!ground.isSolid()) return null;
        if (ground == Material.LAVA || ground == Material.CAMPFIRE
                || ground == Material.MAGMA_BLOCK || ground == Material.CACTUS
                || ground == Material.SWEET_BERRY_BUSH || ground == Material.POWDER_SNOW) return null;
        if (above1 == Material.LAVA || above1 == Material.WATER) return null;
        if (!above1.isAir() || !above2.isAir()) return null;
        // Centered on the block at the block above the ground, facing yaw 0 and pitch 0.
        return new Location(w, x + 0.5, y + 1, z + 0.5, 0f, 0f);
    }
}
