package com.cyririo.sync;

import com.cyririo.sync.nms.NMSAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Manages client-side ghost mobs: server-synced mob display entities that are
 * spawned, moved, and despawned per-world, per-player, with no real mob on the server.
 * <p>
 * Mobs carry just an id + type + position + rotation.
 * <p>
 * Each player gets one fake entity per ghost mob that is within the configured
 * {@code network.mob-sync.ghost-radius} of that player in the same world. Position
 * updates are interpolated per tick and sent through {@link NMSAdapter#moveEntity}.
 */
public final class GhostMobManager {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    /** uuid -> ghost state */
    private final Map<UUID, GhostMobState> mobs = new ConcurrentHashMap<>();

    /** Interpolation tick task. Drives smooth position lerp at 20Hz between discrete
     *  network updates. */
    private int interpTaskId = -1;

    /**
     * Distance thresholds for render handling: a jump beyond these distances snaps
     * the ghost instead of interpolating.
     */
    private static final double TELEPORT_SNAP_DISTANCE = 32.0;
    /**
     * Squared distances let comparisons skip a square root: 32*32 = 1024.
     */
    private static final double TELEPORT_SNAP_DISTANCE_SQ = TELEPORT_SNAP_DISTANCE * TELEPORT_SNAP_DISTANCE;  // 1024
    private static final double DRIFT_CATCHUP_DISTANCE = 16.0;
    private static final double DRIFT_CATCHUP_DISTANCE_SQ = DRIFT_CATCHUP_DISTANCE * DRIFT_CATCHUP_DISTANCE; // 256

    public GhostMobManager(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
        // Per-tick interpolation; the number of steps per network update follows
        // network.mob-sync.tick-hz (5Hz default = 4 interp steps per update).
        interpTaskId = org.bukkit.Bukkit.getScheduler().scheduleSyncRepeatingTask(
                plugin, this::tickInterpolation, 1L, 1L);
    }

    /** Stops the interpolation task. */
    public void stopInterpolation() {
        if (interpTaskId != -1) {
            org.bukkit.Bukkit.getScheduler().cancelTask(interpTaskId);
            interpTaskId = -1;
        }
    }

    /** Interpolation tick — step every active ghost mob once, push the new sub-tick
     *  position through {@code NMSAdapter.moveEntity} to every observer. */
    private void tickInterpolation() {
        if (mobs.isEmpty()) return;
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) return;
        for (GhostMobState ghost : mobs.values()) {
            // The position before the step is passed along with the new one; the step happens only
            // if tickInterp returns true.
            double prevRX = ghost.x, prevRY = ghost.y, prevRZ = ghost.z;
            if (!ghost.tickInterp()) continue;
            for (UUID obsId : ghost.observers) {
                Player observer = org.bukkit.Bukkit.getPlayer(obsId);
                if (observer == null || !observer.isOnline()) continue;
                try {
                    adapter.moveEntity(observer, ghost.entityId, ghost.x, ghost.y, ghost.z,
                            ghost.yaw, ghost.pitch, ghost.yaw, prevRX, prevRY, prevRZ, true);
                } catch (Throwable ignored) {}
            }
        }
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("network.mob-sync.enabled", true)
                && network.isEnabled()
                && plugin.isCrossServerEnabled()
                && plugin.getNmsAdapter() != null;
    }

    /** Read-only view of the UUIDs that are currently ghost mobs on this server. */
    public java.util.Set<java.util.UUID> getGhostUuids() {
        return java.util.Collections.unmodifiableSet(mobs.keySet());
    }

    /**
     * Apply a batched snapshot from a remote server. Each entry is a RemoteMob describing
     * one ghost; ghosts missing from the batch are despawned.
     */
    public void applyRemoteMobs(List<RemoteMob> batch) {
        if (!isEnabled()) return;
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) return;
        // Interp steps per update: 20 ticks divided by network.mob-sync.tick-hz, at least 1.
        int lerpSteps = Math.max(1, (int) Math.max(1, 20L / plugin.getConfig().getLong("network.mob-sync.tick-hz", 5L)));

        java.util.Set<UUID> seen = new HashSet<>();
        for (RemoteMob rm : batch) {
            seen.add(rm.uuid);
            // The type and entity id are fixed when the mob is first seen; later type changes for
            // the same uuid are ignored.
            GhostMobState ghost = mobs.computeIfAbsent(rm.uuid, u -> new GhostMobState(u, rm.type, adapter.allocateEntityId()));

            String prevWorld = ghost.world;
            ghost.world = rm.world;

            // Distance-based render handling. World-change check is guarded by
            // !first-appearance so ghost's first packet never self-despawns.
            boolean isFirstAppearance = (prevWorld == null || prevWorld.isEmpty());
            boolean isWorldChange = !isFirstAppearance && !prevWorld.equals(rm.world);
            boolean isTeleport = false;
            if (!isFirstAppearance && !isWorldChange) {
                double dxT = rm.x - ghost.targetX;
                double dyT = rm.y - ghost.targetY;
                double dzT = rm.z - ghost.targetZ;
                double dist2Target = dxT * dxT + dyT * dyT + dzT * dzT;
                double dxR = rm.x - ghost.x;
                double dyR = rm.y - ghost.y;
                double dzR = rm.z - ghost.z;
                double dist2Rendered = dxR * dxR + dyR * dyR + dzR * dzR;
                // Snaps when the new position is more than 32 blocks from the last target, or more
                // than 16 blocks from the position currently drawn.
                isTeleport = dist2Target > TELEPORT_SNAP_DISTANCE_SQ
                          || dist2Rendered > DRIFT_CATCHUP_DISTANCE_SQ;
            }
            if (isFirstAppearance || isWorldChange || isTeleport) {
                ghost.x = rm.x; ghost.y = rm.y; ghost.z = rm.z;
                ghost.yaw = rm.yaw; ghost.pitch = rm.pitch;
                ghost.targetX = rm.x; ghost.targetY = rm.y; ghost.targetZ = rm.z;
                ghost.targetYaw = rm.yaw; ghost.targetPitch = rm.pitch;
                // Marks the interpolation as done so tickInterp does not drag the ghost back from
                // its old start toward the new target.
                ghost.interpStep = ghost.interpTotal;
                // On a teleport every observer is destroyed and cleared, so the spawn loop below
                // re-creates the ghost at the snapped position. A world change keeps its
                // observers, and the reconcile loop removes any whose world no longer matches.
                if (isTeleport) {
                    for (UUID obsId : new ArrayList<>(ghost.observers)) {
                        Player observer = org.bukkit.Bukkit.getPlayer(obsId);
                        if (observer != null) {
                            try { adapter.destroyEntity(observer, ghost.entityId, ghost.uuid); }
                            catch (Throwable ignored) {}
                        }
                    }
                    ghost.observers.clear();
                }
            }

            // Observer set — every online player whose world matches AND who is within
            // network.mob-sync.ghost-radius.
            double ghostRadius = plugin.getConfig().getDouble("network.mob-sync.ghost-radius", 96.0);
            double ghostRadius2 = ghostRadius * ghostRadius;
            java.util.Set<UUID> wanted = new HashSet<>();
            for (Player observer : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (observer.getWorld() == null) continue;
                if (!observer.getWorld().getName().equals(rm.world)) continue;
                double dx = observer.getLocation().getX() - rm.x;
                double dy = observer.getLocation().getY() - rm.y;
                double dz = observer.getLocation().getZ() - rm.z;
                if (dx * dx + dy * dy + dz * dz > ghostRadius2) continue;
                wanted.add(observer.getUniqueId());
            }

            for (UUID obsId : wanted) {
                if (ghost.observers.contains(obsId)) continue;
                Player observer = org.bukkit.Bukkit.getPlayer(obsId);
                if (observer == null || !observer.isOnline()) continue;
                // Uses the rendered position, not rm, so a new observer sees the ghost where
                // current observers see it mid-interpolation.
                Location loc = new Location(observer.getWorld(), ghost.x, ghost.y, ghost.z, ghost.yaw, ghost.pitch);
                boolean ok = adapter.spawnFakeMob(observer, ghost.entityId, ghost.uuid, rm.type, loc, ghost.yaw, ghost.pitch);
                // An observer is recorded only on a successful spawn, so a failed spawn is retried
                // on the next batch.
                if (ok) ghost.observers.add(obsId);
            }

            for (UUID obsId : new ArrayList<>(ghost.observers)) {
                if (wanted.contains(obsId)) continue;
                Player observer = org.bukkit.Bukkit.getPlayer(obsId);
                if (observer != null) {
                    try { adapter.destroyEntity(observer, ghost.entityId, ghost.uuid); } catch (Throwable ignored) {}
                }
                // Removed even when the player is offline, which keeps the observer set limited to
                // players who are still tracked.
                ghost.observers.remove(obsId);
            }

            // Interpolate toward the new target over the next N ticks.
            // Skip on the same tick we snapped above.
            if (!isFirstAppearance && !isWorldChange && !isTeleport) {
                ghost.setTarget(rm.x, rm.y, rm.z, rm.yaw, rm.pitch, lerpSteps);
            }
        }

        // Reap mobs not seen this batch.
        for (UUID uuid : new ArrayList<>(mobs.keySet())) {
            if (seen.contains(uuid)) continue;
            despawnMob(uuid);
        }
    }

    private void despawnMob(UUID uuid) {
        // Removed from the map before the adapter check, so with no adapter the mob is forgotten
        // but its client entities are not destroyed.
        GhostMobState ghost = mobs.remove(uuid);
        if (ghost == null) return;
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) return;
        for (UUID obsId : ghost.observers) {
            Player observer = org.bukkit.Bukkit.getPlayer(obsId);
            if (observer != null) {
                try { adapter.destroyEntity(observer, ghost.entityId, ghost.uuid); } catch (Throwable ignored) {}
            }
        }
    }

    /** Despawn any active ghost mob whose world & position fall inside the given sphere.
     *  Returns the number of ghosts removed. */
    public int despawnGhostsInRange(String worldName, Location center, double radius) {
        if (worldName == null || center == null) return 0;
        double r2 = radius * radius;
        int removed = 0;
        for (UUID uuid : new ArrayList<>(mobs.keySet())) {
            GhostMobState g = mobs.get(uuid);
            if (g == null || g.world == null || !g.world.equals(worldName)) continue;
            double dx = g.x - center.getX();
            double dy = g.y - center.getY();
            double dz = g.z - center.getZ();
            if (dx * dx + dy * dy + dz * dz > r2) continue;
            despawnMob(uuid);
            removed++;
        }
        return removed;
    }

    /** Despawn all active ghost mobs. */
    public void despawnAll() {
        for (UUID uuid : new ArrayList<>(mobs.keySet())) {
            despawnMob(uuid);
        }
    }

    // ─── State holders ─────────────────────────────────────────────────────────────────────

    private static final class GhostMobState {
        final UUID uuid;
        final String type;
        final int entityId;
        String world = "";
        double x, y, z; float yaw, pitch;
        double targetX, targetY, targetZ; float targetYaw, targetPitch;
        double startX, startY, startZ;
        int interpStep = 0;
        int interpTotal = 0;
        final Set<UUID> observers = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());

        GhostMobState(UUID uuid, String type, int entityId) {
            this.uuid = uuid;
            this.type = type;
            this.entityId = entityId;
        }
        /** Capture interp start = CURRENT rendered position so the ghost moves smoothly
         *  from wherever it currently is to the new target — no first-tick jump even if
         *  the prior target was reached. */
        void setTarget(double tx, double ty, double tz, float tYaw, float tPitch, int steps) {
            startX = x; startY = y; startZ = z;
            targetX = tx; targetY = ty; targetZ = tz;
            targetYaw = tYaw; targetPitch = tPitch;
            interpStep = 0;
            interpTotal = Math.max(1, steps);
        }
        /** Advance one tick toward the target. Returns true iff a step was taken. */
        boolean tickInterp() {
            if (interpStep >= interpTotal) return false;
            interpStep++;
            // For example, with 4 steps f goes 0.25, 0.5, 0.75, 1.0, ending exactly on the target.
            float f = (float) interpStep / (float) interpTotal;
            x = startX + (targetX - startX) * f;
            y = startY + (targetY - startY) * f;
            z = startZ + (targetZ - startZ) * f;
            // Shortest-path angle interpolation avoids spinning across the ±180° boundary.
            yaw = lerpAngle(yaw, targetYaw, f);
            pitch = lerpAngle(pitch, targetPitch, f);
            return true;
        }
        private static float lerpAngle(float from, float to, float t) {
            float diff = to - from;
            while (diff > 180.0F) diff -= 360.0F;
            while (diff < -180.0F) diff += 360.0F;
            return from + diff * t;
        }
    }

    /** Snapshot of one ghost mob as received from the source server. */
    public record RemoteMob(
        UUID uuid,
        String type,
        String world,
        double x, double y, double z,
        float yaw, float pitch
    ) {}
}
