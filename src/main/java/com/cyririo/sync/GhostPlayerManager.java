package com.cyririo.sync;

import com.mojang.authlib.GameProfile;
import com.cyririo.sync.nms.NMSAdapter;
import com.cyririo.sync.nms.SkinProfileCache;
import com.cyririo.sync.util.StringEscape;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * Spawns fake player entities on each local observer's client for every
 * remote player seen in the cross-server position stream. Each node owns
 * its own ghosts: mirrors of remote players who are currently on OTHER
 * servers in the network.
 *
 * Filter rule: if a remote entry's UUID is also connected locally, the
 * local entity is the real one — no ghost is spawned and any existing
 * ghost for that UUID is destroyed, so the player is never rendered twice.
 *
 * Ghosts missing from a peer's batch are despawned (unless another peer
 * owns them), and ghosts whose owning peer has sent no batch for
 * OWNER_STALE_MS are swept by the tick loop.
 */
public final class GhostPlayerManager {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    /** UUID → live ghost state for cleanup + despawn. */
    private final Map<UUID, GhostState> ghosts = new ConcurrentHashMap<>();

    /** UUID → last-received Base64 BukkitObjectOutputStream blob of the
     *  ghost's wearables. Kept so the equipment can be re-applied whenever
     *  the ghost is spawned or respawned for an observer. */
    private final Map<UUID, String> lastEquipmentBase64 = new ConcurrentHashMap<>();

    /** UUIDs whose texture has already been scheduled for fetch — guards
     *  against queuing the same async skin lookup twice. */
    private final Set<UUID> pendingSkinFetches =
        Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** EntityId → ghost UUID for fast intercept lookup. When an observer
     *  interacts with a ghost's entity id, the interact is routed to the
     *  peer that owns the real player. */
    private final Map<Integer, UUID> entityIdToGhost = new ConcurrentHashMap<>();

    /** Bukkit task ID for the 1-tick interpolation loop. Set in ctor,
     *  cancelled by stopInterpolation. Fires every server tick, calls
     *  ghost.tickInterp() on all ghosts, broadcasts moveEntity for any
     *  that moved. */
    private int interpTaskId = -1;

    /** Teleport-detection threshold in blocks. If a remote player's
     *  target position jumps more than this in a single update, we treat it
     *  as a teleport (portal, /tp, respawn) and snap the ghost via
     *  destroy+respawn rather than lerping. */
    private static final double TELEPORT_SNAP_DISTANCE = 32.0;
    private static final double TELEPORT_SNAP_DISTANCE_SQ =
        TELEPORT_SNAP_DISTANCE * TELEPORT_SNAP_DISTANCE;

    /** Render range for locally-connected observers. An observer in the
     *  ghost's world within this distance gets the ghost spawned; one
     *  outside it gets the ghost destroyed. Keeps far-away remote players
     *  from being spawned for observers who couldn't see them anyway. */
    private static final double OBSERVER_RANGE = 128.0;
    private static final double OBSERVER_RANGE_SQ =
        OBSERVER_RANGE * OBSERVER_RANGE;

    /** Drift-corrective snap threshold.
     *
     *  If the ACTUAL incoming position is more than DRIFT_CATCHUP_DISTANCE
     *  blocks from the ghost's CURRENT rendered position, the ghost is
     *  snapped directly (no lerp) to match reality, and the drift is
     *  recorded in {@link #driftStats}. */
    private static final double DRIFT_CATCHUP_DISTANCE = 4.0;
    private static final double DRIFT_CATCHUP_DISTANCE_SQ =
        DRIFT_CATCHUP_DISTANCE * DRIFT_CATCHUP_DISTANCE;

    /**
     * Live runtime drift measurements. Every time an incoming peer packet's
     * position differs enough from the ghost's current rendered position to
     * need a drift-corrective snap, we record it here. Exposed via
     * {@link #snapshotDriftStats}.
     *
     * Lightweight: one map entry per ghost.
     */
    public static final class DriftStats {
        public String name = "";
        public String peer = "";
        public int sampleCount;
        public double sumDrift;
        public double maxDrift;
        public long   lastEventMs;
        public double lastDrift;
    }
    private final Map<UUID, DriftStats> driftStats = new ConcurrentHashMap<>();

    /** Per-UUID last time we logged a [GhostPlayer/drift] entry. Used to
     *  rate-limit logging to about once per second per ghost (teleport
     *  snaps are always logged). */
    private final Map<UUID, Long> lastDriftLogMs = new ConcurrentHashMap<>();
    private static final long DRIFT_LOG_MIN_INTERVAL_MS = 1000;

    /** Per-observer join-time tracking so we can defer ghost spawning for
     *  a short grace period after each observer connects, while the
     *  client is still settling in.
     *
     *  Values: observer UUID → System.currentTimeMillis() at join.
     *  Populated by {@link #recordObserverJoin}; removed by
     *  {@link #recordObserverQuit}. */
    private final Map<UUID, Long> observerJoinMs = new ConcurrentHashMap<>();

    /** Grace period before spawning ghosts for a newly-joined observer. */
    private static final long JOIN_GRACE_MS_GHOST_SPAWN = 3000;


    /** Owner-silence threshold: if a remote node hasn't published a
     *  position batch within this window AND we have ghosts owned by
     *  that node, despawn those ghosts. Prevents indefinitely-stuck
     *  ghosts when the owner's player quits without a clean destroy-
     *  relay (ungraceful disconnect, server timeout, crash). */
    private static final long OWNER_STALE_MS = 90_000L;

    /** Peer node id → time of the last position batch received from it.
     *  Updated in applyRemotePositions; read by the owner-stale sweep in
     *  tickInterpolation. */
    private final Map<String, Long> lastBatchFromOwner = new ConcurrentHashMap<>();

    /**
     * Record when an observer connects so we can skip ghost spawns during
     * their join-handshake window. No-op when uuid is null.
     */
    public void recordObserverJoin(UUID playerUuid) {
        if (playerUuid == null) return;
        observerJoinMs.put(playerUuid, System.currentTimeMillis());
    }

    /**
     * Forget an observer's join timestamp on quit. Missing entries are
     * fine. No-op when uuid is null.
     */
    public void recordObserverQuit(UUID playerUuid) {
        if (playerUuid == null) return;
        observerJoinMs.remove(playerUuid);
    }

    /** Snapshot of drift-correction stats.
     *  Returns a detached copy so the caller can safely iterate without
     *  coordinating with concurrent writes. */
    public Map<UUID, DriftStats> snapshotDriftStats() {
        // Copies every field into fresh objects. The source counters can still change during the
        // copy, so one snapshot may mix values from two updates.
        Map<UUID, DriftStats> copy = new HashMap<>();
        for (Map.Entry<UUID, DriftStats> e : driftStats.entrySet()) {
            DriftStats src = e.getValue();
            DriftStats dst = new DriftStats();
            dst.name = src.name;
            dst.peer = src.peer;
            dst.sampleCount = src.sampleCount;
            dst.sumDrift = src.sumDrift;
            dst.maxDrift = src.maxDrift;
            dst.lastEventMs = src.lastEventMs;
            dst.lastDrift = src.lastDrift;
            copy.put(e.getKey(), dst);
        }
        return copy;
    }

    /** Counter for the owner-silence sweep. We add one to it on every
     *  tick; every 20th tick we run the stale-check. */
    private int ownerSweepCounter = 0;

    /** Periodic resync counter + period (ticks). Default 30 ticks between
     *  forced position re-sends of every ghost to every Java observer.
     *  Configurable via network.ghost-players.snap-interval-ticks. */
    private int resyncCounter = 0;
    private static final int RESYNC_PERIOD_DEFAULT = 30;
    /** Lower + upper clamps for the config value. */
    private static final int RESYNC_PERIOD_MIN = 5;
    private static final int RESYNC_PERIOD_MAX = 600;

    /**
     * Starts the 1-tick loop at once. stopInterpolation must be called on disable, or the task
     * keeps running with this manager.
     */
    public GhostPlayerManager(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;

        // Every-tick interpolation loop. Steps each ghost's rendered
        // position toward its target and sends the movement to observers.
        this.interpTaskId = org.bukkit.Bukkit.getScheduler().scheduleSyncRepeatingTask(
            plugin, this::tickInterpolation, 1L, 1L);
    }

    /** Stop the interpolation loop. */
    public void stopInterpolation() {
        // A task id of -1 means already stopped, so repeat calls do nothing.
        if (interpTaskId != -1) {
            org.bukkit.Bukkit.getScheduler().cancelTask(interpTaskId);
            interpTaskId = -1;
        }
    }

    /** Tick counters for the periodic Bedrock / Java despawn+respawn sweeps. */
    private int bedrockRespawnCounter = 0;
    private int javaRespawnCounter = 0;

    /**
     * Per-tick: drive every ghost's interpolation toward its target.
     * Broadcasts a moveEntity to all observers with the new position.
     * Skips ghosts that have arrived at target (no movement this tick)
     * so we don't spam identical packets. Also runs the owner-silence
     * sweep and the periodic resync / respawn sweeps.
     */
    private void tickInterpolation() {
        // Owner-silence sweep: every 20 ticks, check for ghosts whose
        // owner has stopped sending position batches and despawn them.
        if (++ownerSweepCounter >= 20) {
            ownerSweepCounter = 0;
            long now = System.currentTimeMillis();
            // Iterates over a key snapshot because despawnGhost removes entries from ghosts during
            // the loop.
            for (UUID uuid : new ArrayList<>(ghosts.keySet())) {
                GhostState g = ghosts.get(uuid);
                if (g == null) continue;
                String owner = g.ownerNodeId;
                if (owner == null || owner.isEmpty()) continue;
                Long lastSeen = lastBatchFromOwner.get(owner);
                // An owner that has never sent a batch here has no timestamp, so its ghosts are
                // never swept by this check. Only ghosts whose owner was seen and has since been
                // silent for over 90 s are removed.
                if (lastSeen == null || now - lastSeen <= OWNER_STALE_MS) continue;
                plugin.getLogger().info("[GhostPlayer/cleanup] " + g.name
                    + " — owner peer " + owner + " silent for "
                    + (now - lastSeen) / 1000 + "s, despawning ghost");
                despawnGhost(uuid);
            }
        }
        if (ghosts.isEmpty()) return;
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) return;

        // Periodic resync: every N ticks, re-emit moveEntity at the current
        // rendered position for every ghost × Java observer.
        // Configurable via network.ghost-players.snap-interval-ticks,
        // clamped to [5, 600] ticks.
        int snapInterval = plugin.getConfig().getInt(
            "network.ghost-players.snap-interval-ticks", RESYNC_PERIOD_DEFAULT);
        if (snapInterval < RESYNC_PERIOD_MIN) snapInterval = RESYNC_PERIOD_MIN;
        if (snapInterval > RESYNC_PERIOD_MAX) snapInterval = RESYNC_PERIOD_MAX;
        boolean doResync = false;
        if (++resyncCounter >= snapInterval) {
            resyncCounter = 0;
            doResync = true;
        }

        // Bedrock-targeted despawn/respawn sweep. Every N ticks, destroy ghost
        // entities for Bedrock observers + re-spawn them at current position
        // with their equipment, so the client rebuilds its render state.
        // Configurable via network.ghost-players.bedrock-respawn-interval-ticks,
        // clamped to [20, 600] ticks.
        int bedrockRespawnInterval = plugin.getConfig().getInt(
            "network.ghost-players.bedrock-respawn-interval-ticks", 40);
        if (bedrockRespawnInterval < 20) bedrockRespawnInterval = 20;
        if (bedrockRespawnInterval > 600) bedrockRespawnInterval = 600;
        boolean doBedrockRespawn = false;
        if (++bedrockRespawnCounter >= bedrockRespawnInterval) {
            bedrockRespawnCounter = 0;
            doBedrockRespawn = true;
        }

        // Java-respawn sweep — parallel to Bedrock's, but for Java
        // observers, with a longer default interval (200 ticks).
        // Configurable via network.ghost-players.java-respawn-interval-ticks,
        // clamped to [40, 1200] ticks.
        int javaRespawnInterval = plugin.getConfig().getInt(
            "network.ghost-players.java-respawn-interval-ticks", 200);
        if (javaRespawnInterval < 40) javaRespawnInterval = 40;
        if (javaRespawnInterval > 1200) javaRespawnInterval = 1200;
        boolean doJavaRespawn = false;
        if (++javaRespawnCounter >= javaRespawnInterval) {
            javaRespawnCounter = 0;
            doJavaRespawn = true;
        }

        // Reads ghosts.values() directly. applyRemotePositions and this loop both run on the main
        // thread, since the task is scheduled synchronously, and the concurrent map tolerates
        // removals made during the walk.
        for (GhostState ghost : ghosts.values()) {
            // Capture the previous rendered position BEFORE tickInterp
            // mutates it — the adapter gets both old and new position.
            double prevRX = ghost.x, prevRY = ghost.y, prevRZ = ghost.z;
            boolean moved = ghost.tickInterp();
            if (moved) {
                for (UUID obsId : ghost.observers) {
                    Player observer = Bukkit.getPlayer(obsId);
                    if (observer == null || !observer.isOnline()) continue;
                    try {
                        adapter.moveEntity(observer, ghost.entityId,
                            ghost.x, ghost.y, ghost.z,
                            ghost.yaw, ghost.pitch, ghost.headYaw,
                            prevRX, prevRY, prevRZ, true);
                    } catch (Throwable ignored) {}
                }
            }

            // Periodic sweeps share this observer walk:
            //   - doResync: moveEntity-at-current-position for Java observers
            //   - doBedrockRespawn / doJavaRespawn: split on observer type,
            //     destroy+respawn cycle to recover from client render state loss
            if (!doResync && !doBedrockRespawn && !doJavaRespawn) continue;
            if (ghost.observers.isEmpty()) continue;
            for (UUID obsId : ghost.observers) {
                Player observer = Bukkit.getPlayer(obsId);
                if (observer == null || !observer.isOnline()) continue;
                boolean isBedrock = false;
                // If platform detection fails, the observer is treated as Java, so it gets the
                // Java respawn or the resync rather than the Bedrock cycle.
                try { isBedrock = PlatformDetect.isBedrockByName(observer.getName()); }
                catch (Throwable ignored2) {}
                try {
                    // Java-respawn: destroys + re-spawns the ghost entity for
                    // a Java observer. Independent of the Bedrock cadence.
                    if (!isBedrock && doJavaRespawn) {
                        adapter.destroyEntity(observer, ghost.entityId, ghost.uuid);
                        try {
                            GameProfile profile = getOrBuildProfile(ghost);
                            Location loc = new Location(observer.getWorld(),
                                ghost.x, ghost.y, ghost.z, ghost.yaw, ghost.pitch);
                            adapter.spawnFakePlayer(observer, ghost.entityId, ghost.uuid,
                                profile, loc, ghost.yaw, ghost.pitch, ghost.headYaw,
                                "[NET] " + ghost.name);
                            String cachedEquip = lastEquipmentBase64.get(ghost.uuid);
                            if (cachedEquip != null && !cachedEquip.isEmpty()) {
                                List<NMSAdapter.EquipmentEntry> entries =
                                    deserializeEquipmentEntries(cachedEquip, ghost.name);
                                if (entries != null) {
                                    try { adapter.setEquipment(observer, ghost.entityId, entries); }
                                    catch (Throwable ignored3) {}
                                }
                            }
                            resendFlagsAndMount(adapter, observer, ghost);
                            try {
                                adapter.moveEntity(observer, ghost.entityId,
                                    ghost.x, ghost.y, ghost.z,
                                    ghost.yaw, ghost.pitch, ghost.headYaw,
                                    ghost.x + 100.0, ghost.y + 100.0, ghost.z + 100.0,
                                    true);
                            } catch (Throwable ignored3) {}
                        } catch (Throwable t) {
                            plugin.getLogger().warning("[GhostPlayer/java-respawn] failed for "
                                + observer.getName() + " ghost=" + ghost.name
                                + ": " + t.getMessage());
                        }
                    } else if (isBedrock && doBedrockRespawn) {
                        // Destroy-and-respawn cycle for Bedrock, with the
                        // equipment re-sent right after the spawn so the
                        // client rebuilds its item rendering for the ghost.
                        adapter.destroyEntity(observer, ghost.entityId, ghost.uuid);
                        // Respawn — build profile + spawn + equip.
                        try {
                            GameProfile profile = getOrBuildProfile(ghost);
                            Location loc = new Location(observer.getWorld(),
                                ghost.x, ghost.y, ghost.z, ghost.yaw, ghost.pitch);
                            adapter.spawnFakePlayer(observer, ghost.entityId, ghost.uuid,
                                profile, loc, ghost.yaw, ghost.pitch, ghost.headYaw,
                                "[NET] " + ghost.name);
                            // Equipment comes from the cached base64 blob of
                            // the last received update.
                            String cachedEquip = lastEquipmentBase64.get(ghost.uuid);
                            if (cachedEquip != null && !cachedEquip.isEmpty()) {
                                List<NMSAdapter.EquipmentEntry> entries =
                                    deserializeEquipmentEntries(cachedEquip, ghost.name);
                                if (entries != null) {
                                    try { adapter.setEquipment(observer, ghost.entityId, entries); }
                                    catch (Throwable ignored2) {}
                                }
                            }
                            resendFlagsAndMount(adapter, observer, ghost);
                            // Sleep pose is not re-applied here.
                            // Re-send the current position right away so the
                            // client snaps the ghost to its rendered position.
                            try {
                                adapter.moveEntity(observer, ghost.entityId,
                                    ghost.x, ghost.y, ghost.z,
                                    ghost.yaw, ghost.pitch, ghost.headYaw,
                                    ghost.x + 100.0, ghost.y + 100.0, ghost.z + 100.0,
                                    true);
                            } catch (Throwable ignored2) {}
                        } catch (Throwable t) {
                            // Respawn failed; the next cycle retries. Logged at
                            // warning level so persistent failures are visible.
                            plugin.getLogger().warning("[GhostPlayer/bedrock-respawn] failed for "
                                + observer.getName() + " ghost=" + ghost.name
                                + ": " + t.getMessage());
                        }
                    } else if (doResync && !isBedrock) {
                        // Periodic snap without respawn. Re-emits the
                        // position at ghost.x/y/z so a client whose view has
                        // drifted gets corrected. The far-away "previous"
                        // position makes the adapter send an absolute
                        // position instead of a small relative move.
                        adapter.moveEntity(observer, ghost.entityId,
                            ghost.x, ghost.y, ghost.z,
                            ghost.yaw, ghost.pitch, ghost.headYaw,
                            ghost.x + 100.0, ghost.y + 100.0, ghost.z + 100.0,
                            true);
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("network.ghost-players.enabled", true)
            && network.isEnabled()
            && plugin.getNmsAdapter() != null;
    }

    /**
     * Gather every locally-online player's current position and publish
     * it to the network as a JSON array.
     */
    public void publishLocalPositions() {
        if (!isEnabled()) return;
        var players = Bukkit.getOnlinePlayers();
        // Publishes an empty array rather than nothing, so peers receive a batch that despawns
        // this node's ghosts on their side.
        if (players.isEmpty()) {
            // An empty snapshot is still published.
            network.publishPositions("[]");
            return;
        }
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Player p : players) {
            if (!first) sb.append(",");
            first = false;
            Location loc = p.getLocation();
            // A location with no world is sent as an empty world name.
            String world = loc.getWorld() != null ? loc.getWorld().getName() : "";
            sb.append("{")
                .append("\"uuid\":\"").append(p.getUniqueId()).append("\",")
                .append("\"name\":\"").append(StringEscape.json(p.getName())).append("\",")
                .append("\"world\":\"").append(StringEscape.json(world)).append("\",")
                .append("\"x\":").append(loc.getX()).append(",")
                .append("\"y\":").append(loc.getY()).append(",")
                .append("\"z\":").append(loc.getZ()).append(",")
                .append("\"yaw\":").append(loc.getYaw()).append(",")
                .append("\"pitch\":").append(loc.getPitch())
                .append("}");
        }
        sb.append("]");
        network.publishPositions(sb.toString());
    }

    /** One remote player's state as carried in a position batch. */
    public record RemotePlayer(UUID uuid, String name, String world,
                               double x, double y, double z,
                               float yaw, float pitch,
                               UUID realUuid, UUID vehicleUuid, String vehicleType, int seatIndex,
                               float headYaw,
                               boolean sneak, boolean sprint, boolean gliding,
                               boolean onFire, boolean glowing, boolean sleeping,
                               int bedX, int bedY, int bedZ) {
        public RemotePlayer(UUID uuid, String name, String world,
                            double x, double y, double z, float yaw, float pitch) {
            this(uuid, name, world, x, y, z, yaw, pitch, uuid, null, "", 0, yaw,
                false, false, false, false, false, false, 0, 0, 0);
        }

        public RemotePlayer(UUID uuid, String name, String world,
                            double x, double y, double z, float yaw, float pitch,
                            UUID realUuid) {
            this(uuid, name, world, x, y, z, yaw, pitch, realUuid, null, "", 0, yaw,
                false, false, false, false, false, false, 0, 0, 0);
        }

        public RemotePlayer(UUID uuid, String name, String world,
                            double x, double y, double z, float yaw, float pitch,
                            UUID realUuid, UUID vehicleUuid, String vehicleType, int seatIndex) {
            this(uuid, name, world, x, y, z, yaw, pitch, realUuid, vehicleUuid, vehicleType, seatIndex, yaw,
                false, false, false, false, false, false, 0, 0, 0);
        }

        public RemotePlayer(UUID uuid, String name, String world,
                            double x, double y, double z, float yaw, float pitch,
                            UUID realUuid, UUID vehicleUuid, String vehicleType, int seatIndex,
                            float headYaw) {
            this(uuid, name, world, x, y, z, yaw, pitch, realUuid, vehicleUuid, vehicleType, seatIndex, headYaw,
                false, false, false, false, false, false, 0, 0, 0);
        }

        public RemotePlayer(UUID uuid, String name, String world,
                            double x, double y, double z, float yaw, float pitch,
                            UUID realUuid, UUID vehicleUuid, String vehicleType, int seatIndex,
                            float headYaw, boolean sneak, boolean sprint) {
            this(uuid, name, world, x, y, z, yaw, pitch, realUuid, vehicleUuid, vehicleType, seatIndex, headYaw,
                sneak, sprint, false, false, false, false, 0, 0, 0);
        }

        public RemotePlayer(UUID uuid, String name, String world,
                            double x, double y, double z, float yaw, float pitch,
                            UUID realUuid, UUID vehicleUuid, String vehicleType, int seatIndex,
                            float headYaw, boolean sneak, boolean sprint, boolean gliding) {
            this(uuid, name, world, x, y, z, yaw, pitch, realUuid, vehicleUuid, vehicleType, seatIndex, headYaw,
                sneak, sprint, gliding, false, false, false, 0, 0, 0);
        }

        public RemotePlayer(UUID uuid, String name, String world,
                            double x, double y, double z, float yaw, float pitch,
                            UUID realUuid, UUID vehicleUuid, String vehicleType, int seatIndex,
                            float headYaw, boolean sneak, boolean sprint, boolean gliding,
                            boolean onFire, boolean glowing) {
            this(uuid, name, world, x, y, z, yaw, pitch, realUuid, vehicleUuid, vehicleType, seatIndex, headYaw,
                sneak, sprint, gliding, onFire, glowing, false, 0, 0, 0);
        }
    }

    /**
     * Apply a remote position batch without a known sender node.
     */
    public void applyRemotePositions(List<RemotePlayer> batch) {
        applyRemotePositions(batch, null);
    }

    /**
     * Apply a remote player position batch. Filters out locally-connected
     * UUIDs and spawns / updates / despawns ghosts per observer.
     * fromNodeId identifies the sender node (peer) — recorded as
     * {@link GhostState#ownerNodeId} so interacts on the ghost can be routed
     * back to the owning peer. May be null.
     */
    public void applyRemotePositions(List<RemotePlayer> batch, String fromNodeId) {
        if (!plugin.isCrossServerEnabled()) return;
        if (!isEnabled()) return;
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) return;
        if (fromNodeId != null && !fromNodeId.isEmpty()) {
            lastBatchFromOwner.put(fromNodeId, System.currentTimeMillis());
        }
        // The Y offset is applied before any distance test, so snap, drift and range checks all
        // compare offset positions with rendered ones.
        double yOffset = plugin.getConfig().getDouble("network.ghost-players.y-offset", 0.0);
        Set<UUID> seen = new HashSet<>();
        for (RemotePlayer rpRaw : batch) {
            // Copy with the configured Y offset applied.
            RemotePlayer rp = new RemotePlayer(rpRaw.uuid, rpRaw.name, rpRaw.world,
                rpRaw.x, rpRaw.y + yOffset, rpRaw.z, rpRaw.yaw, rpRaw.pitch,
                rpRaw.realUuid, rpRaw.vehicleUuid, rpRaw.vehicleType, rpRaw.seatIndex,
                rpRaw.headYaw, rpRaw.sneak, rpRaw.sprint, rpRaw.gliding, rpRaw.onFire,
                rpRaw.glowing, rpRaw.sleeping, rpRaw.bedX, rpRaw.bedY, rpRaw.bedZ);

            // The player is connected here — the local entity is real, so
            // drop any stale ghost for the same UUID.
            Player localMatch = Bukkit.getPlayer(rp.uuid);
            if (localMatch != null && localMatch.isOnline()) {
                GhostState existingGhost = ghosts.get(rp.uuid);
                if (existingGhost != null) {
                    plugin.getLogger().info("[GhostPlayer] " + rp.name
                        + " is online locally — despawning stale cross-server ghost");
                    // Destroys the ghost for its observers directly instead of through
                    // despawnGhost. Its entity-id mapping and drift stats stay behind.
                    for (UUID obsId : new ArrayList<>(existingGhost.observers)) {
                        Player observer = Bukkit.getPlayer(obsId);
                        if (observer == null) continue;
                        try { adapter.destroyEntity(observer, existingGhost.entityId, existingGhost.uuid); }
                        catch (Throwable ignored) {}
                    }
                    ghosts.remove(rp.uuid);
                }
                continue;
            }
            seen.add(rp.uuid);

            boolean[] wasCreated = {false};
            // A ghost with the same name but another UUID is an orphan
            // from an earlier session — remove it.
            if (!ghosts.containsKey(rp.uuid) && rp.name != null && !rp.name.isEmpty()) {
                for (UUID existingId : new ArrayList<>(ghosts.keySet())) {
                    if (existingId.equals(rp.uuid)) continue;
                    GhostState existing = ghosts.get(existingId);
                    if (existing == null || !rp.name.equals(existing.name)) continue;
                    plugin.getLogger().info("[GhostPlayer/orphan] " + rp.name
                        + " — despawning stale twin with old UUID " + existingId
                        + " (fresh UUID: " + rp.uuid + ")");
                    despawnGhost(existingId);
                }
            }
            // computeIfAbsent on a ConcurrentHashMap. The mapping function only creates the
            // new ghost and does not touch other keys of this map.
            GhostState ghost = ghosts.computeIfAbsent(rp.uuid, u -> {
                wasCreated[0] = true;
                GhostState gs = new GhostState(u, rp.name, adapter.allocateEntityId());
                entityIdToGhost.put(gs.entityId, u);
                return gs;
            });
            if (fromNodeId != null && !fromNodeId.isEmpty()) {
                ghost.ownerNodeId = fromNodeId;
            }
            if (rp.realUuid != null) {
                ghost.realUuid = rp.realUuid;
            }
            // wasCreated is set only inside the mapping function, so the skin fetch is scheduled
            // only for a newly created ghost. Bedrock-style names are skipped.
            if (wasCreated[0] && !rp.name.isBlank() && !PlatformDetect.isBedrockByName(rp.name)) {
                scheduleSkinFetch(ghost);
            }

            String prevWorld = ghost.world;
            ghost.world = rp.world;
            boolean isFirstAppearance = prevWorld == null || prevWorld.isEmpty();
            boolean isWorldChange = !isFirstAppearance && !prevWorld.equals(rp.world);
            boolean isTeleport = false;
            if (!isFirstAppearance && !isWorldChange) {
                double dxT = rp.x - ghost.targetX;
                double dyT = rp.y - ghost.targetY;
                double dzT = rp.z - ghost.targetZ;
                double dist2Target = dxT * dxT + dyT * dyT + dzT * dzT;
                double dxR = rp.x - ghost.x;
                double dyR = rp.y - ghost.y;
                double dzR = rp.z - ghost.z;
                double dist2Rendered = dxR * dxR + dyR * dyR + dzR * dzR;
                // A snap happens when the new position is more than 32 blocks from the current
                // target, or more than 4 blocks from the rendered position. Since interpolation
                // runs one step per update, the 4-block drift test is usually the one that fires.
                // For example, a jump from 0,64,0 to 5,64,0 gives dist2Rendered 25 > 16, which
                // snaps even though it is well under 32.
                isTeleport = dist2Target > TELEPORT_SNAP_DISTANCE_SQ
                    || dist2Rendered > DRIFT_CATCHUP_DISTANCE_SQ;
                if (dist2Rendered > DRIFT_CATCHUP_DISTANCE_SQ) {
                    double d = Math.sqrt(dist2Rendered);
                    DriftStats ds = driftStats.computeIfAbsent(rp.uuid, u -> new DriftStats());
                    ds.name = rp.name;
                    ds.peer = fromNodeId == null ? "?" : fromNodeId;
                    ds.sampleCount++;
                    ds.sumDrift += d;
                    if (d > ds.maxDrift) ds.maxDrift = d;
                    ds.lastEventMs = System.currentTimeMillis();
                    ds.lastDrift = d;

                    boolean shouldLog = plugin.getConfig().getBoolean("network.replication.debug", true);
                    if (shouldLog) {
                        Long lastLog = lastDriftLogMs.get(rp.uuid);
                        long now = System.currentTimeMillis();
                        // Teleport snaps bypass the one-second rate limit. isTeleport is always
                        // true when this branch runs, so in practice every drift event is logged
                        // while debug logging is on.
                        if (lastLog != null && now - lastLog < DRIFT_LOG_MIN_INTERVAL_MS && !isTeleport) {
                            shouldLog = false;
                        } else {
                            lastDriftLogMs.put(rp.uuid, now);
                        }
                    }
                    if (shouldLog) {
                        plugin.getLogger().info("[GhostPlayer/drift] " + ghost.name
                            + " rendered=" + String.format("%.1f,%.1f,%.1f", ghost.x, ghost.y, ghost.z)
                            + " actual=" + String.format("%.1f,%.1f,%.1f", rp.x, rp.y, rp.z)
                            + " driftBlocks=" + String.format("%.1f", d)
                            + " targetDeltaBlocks=" + String.format("%.1f", Math.sqrt(dist2Target))
                            + " fromPeer=" + (fromNodeId == null ? "?" : fromNodeId)
                            + (isTeleport ? " — SNAP" : " — lerp-only"));
                    }
                }
            }

            if (isFirstAppearance || isWorldChange || isTeleport) {
                ghost.x = rp.x;
                ghost.y = rp.y;
                ghost.z = rp.z;
                ghost.yaw = rp.yaw;
                ghost.pitch = rp.pitch;
                ghost.targetX = rp.x;
                ghost.targetY = rp.y;
                ghost.targetZ = rp.z;
                ghost.targetYaw = rp.yaw;
                ghost.targetPitch = rp.pitch;
                // Setting interpStep to interpTotal marks the interpolation as finished, so
                // tickInterp returns false and no lerp runs from the old start point after the
                // snap.
                ghost.interpStep = ghost.interpTotal;
                if (isTeleport) {
                    // Destroy for everyone; the observer pass below
                    // respawns the ghost at the new position.
                    for (UUID obsId : new ArrayList<>(ghost.observers)) {
                        Player observer = Bukkit.getPlayer(obsId);
                        if (observer == null) continue;
                        try { adapter.destroyEntity(observer, ghost.entityId, ghost.uuid); }
                        catch (Throwable ignored) {}
                    }
                    // Clearing observers makes every in-range player count as new in the spawn
                    // pass below. That pass re-creates the entity at the snapped position with its
                    // profile, equipment, flags and mount.
                    ghost.observers.clear();
                }
            }

            // Observers in the ghost's world and within range.
            String resolvedWorld = plugin.resolveWorldName(rp.world);
            Set<UUID> wanted = new HashSet<>();
            for (Player observer : Bukkit.getOnlinePlayers()) {
                if (observer.getWorld() == null || !observer.getWorld().getName().equals(resolvedWorld)) continue;
                Location oLoc = observer.getLocation();
                double odx = oLoc.getX() - rp.x;
                double ody = oLoc.getY() - rp.y;
                double odz = oLoc.getZ() - rp.z;
                if (odx * odx + ody * ody + odz * odz > OBSERVER_RANGE_SQ) continue;
                wanted.add(observer.getUniqueId());
            }

            long nowMs = System.currentTimeMillis();
            for (UUID obsId : wanted) {
                if (ghost.observers.contains(obsId)) continue;
                Player observer = Bukkit.getPlayer(obsId);
                if (observer == null || !observer.isOnline()) continue;
                Long joinedAt = observerJoinMs.get(obsId);
                // Observers within 3000 ms of joining are skipped here but left out of
                // ghost.observers, so a later batch spawns the ghost for them once the grace
                // period ends.
                if (joinedAt != null && nowMs - joinedAt < JOIN_GRACE_MS_GHOST_SPAWN) continue;
                try {
                    GameProfile profile = getOrBuildProfile(ghost);
                    Location loc = new Location(observer.getWorld(), rp.x, rp.y, rp.z, rp.yaw, rp.pitch);
                    adapter.spawnFakePlayer(observer, ghost.entityId, ghost.uuid, profile, loc,
                        rp.yaw, rp.pitch, rp.yaw, "[NET] " + rp.name);
                    ghost.observers.add(obsId);
                    plugin.getLogger().info("[GhostPlayer] SPAWNED ghost " + rp.name
                        + " (" + ghost.uuid.toString().substring(0, 8) + ") for observer "
                        + observer.getName() + " at " + Math.round(rp.x) + "," + Math.round(rp.y)
                        + "," + Math.round(rp.z) + " in world=" + rp.world);
                    String cachedEquip = lastEquipmentBase64.get(ghost.uuid);
                    if (cachedEquip != null && !cachedEquip.isEmpty()) {
                        List<NMSAdapter.EquipmentEntry> entries =
                            deserializeEquipmentEntries(cachedEquip, ghost.name);
                        if (entries != null) {
                            try {
                                adapter.setEquipment(observer, ghost.entityId, entries);
                            } catch (Throwable t) {
                                plugin.getLogger().warning("[GhostPlayer/equip] spawn-time apply failed for "
                                    + ghost.name + " observer=" + observer.getName() + ": " + t.getMessage());
                            }
                        }
                    }
                    // On spawn, flags are sent only when at least one is set, because a fresh
                    // entity already shows all flags cleared.
                    if (rp.sneak || rp.sprint || rp.gliding || rp.onFire || rp.glowing) {
                        try {
                            adapter.setEntityFlags(observer, ghost.entityId,
                                encodeSharedFlags(rp.sneak, rp.sprint, rp.gliding, rp.onFire, rp.glowing));
                        } catch (Throwable ignored) {}
                    }
                    if (rp.sleeping) {
                        try { adapter.setPoseSleeping(observer, ghost.entityId, true, rp.bedX, rp.bedY, rp.bedZ); }
                        catch (Throwable ignored) {}
                    }
                    // A newly spawned observer learns the existing mount here, since
                    // broadcastSetPassengers reached only the earlier observers.
                    if (ghost.mountedVehicleEntityId > 0) {
                        try {
                            adapter.setPassengers(observer, ghost.mountedVehicleEntityId, new int[]{ ghost.entityId });
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable t) {
                    plugin.getLogger().warning("[GhostPlayer] spawn FAILED for " + rp.name
                        + " observer=" + observer.getName() + ": " + t.getMessage());
                }
            }

            // Observers that left range or world lose the ghost.
            for (UUID obsId : new ArrayList<>(ghost.observers)) {
                if (wanted.contains(obsId)) continue;
                Player observer = Bukkit.getPlayer(obsId);
                if (observer != null) {
                    try { adapter.destroyEntity(observer, ghost.entityId, ghost.uuid); }
                    catch (Throwable ignored) {}
                }
                ghost.observers.remove(obsId);
            }

            // setTarget runs only when the world is unchanged. This also holds after a same-world
            // teleport, where the start and target are already equal, so the one-step lerp leaves
            // the ghost where it is. On first appearance or a world change, the snap values from
            // above stand.
            if (prevWorld != null && prevWorld.equals(rp.world)) {
                // With a single step, each batch moves the rendered position all the way to the
                // target on the next tick. Any smoothing therefore comes from the client's
                // handling of the relative move.
                int lerpSteps = 1;
                ghost.setTarget(rp.x, rp.y, rp.z, rp.yaw, rp.pitch, rp.headYaw(), lerpSteps);
            }

            boolean flagsChanged = ghost.sneak != rp.sneak || ghost.sprint != rp.sprint
                || ghost.gliding != rp.gliding || ghost.onFire != rp.onFire || ghost.glowing != rp.glowing;
            boolean isFirstFlags = isFirstAppearance
                && (rp.sneak || rp.sprint || rp.gliding || rp.onFire || rp.glowing);
            if (flagsChanged || isFirstFlags) {
                ghost.sneak = rp.sneak;
                ghost.sprint = rp.sprint;
                ghost.gliding = rp.gliding;
                ghost.onFire = rp.onFire;
                ghost.glowing = rp.glowing;
                byte flags = encodeSharedFlags(rp.sneak, rp.sprint, rp.gliding, rp.onFire, rp.glowing);
                for (UUID obsId : ghost.observers) {
                    Player observer = Bukkit.getPlayer(obsId);
                    if (observer == null || !observer.isOnline()) continue;
                    try { adapter.setEntityFlags(observer, ghost.entityId, flags); }
                    catch (Throwable ignored) {}
                }
            }

            boolean sleepChanged = ghost.sleeping != rp.sleeping
                || rp.sleeping && (ghost.bedX != rp.bedX || ghost.bedY != rp.bedY || ghost.bedZ != rp.bedZ);
            boolean isFirstSleep = isFirstAppearance && rp.sleeping;
            if (sleepChanged || isFirstSleep) {
                ghost.sleeping = rp.sleeping;
                ghost.bedX = rp.bedX;
                ghost.bedY = rp.bedY;
                ghost.bedZ = rp.bedZ;
                for (UUID obsId : ghost.observers) {
                    Player observer = Bukkit.getPlayer(obsId);
                    if (observer == null || !observer.isOnline()) continue;
                    try { adapter.setPoseSleeping(observer, ghost.entityId, rp.sleeping, rp.bedX, rp.bedY, rp.bedZ); }
                    catch (Throwable ignored) {}
                }
            }

            if (plugin.getConfig().getBoolean("network.ghost-players.vehicle-mount", true)) {
                applyPacketGhostVehicleMount(ghost, rp, adapter);
            }
        }

        // Ghosts missing from this batch are despawned, unless they belong
        // to a different peer than the sender.
        for (UUID uuid : new ArrayList<>(ghosts.keySet())) {
            if (seen.contains(uuid)) continue;
            GhostState owned = ghosts.get(uuid);
            if (owned != null && owned.ownerNodeId != null && !owned.ownerNodeId.isEmpty()
                    && fromNodeId != null && !fromNodeId.isEmpty()
                    && !fromNodeId.equals(owned.ownerNodeId)) {
                continue;
            }
            despawnGhost(uuid);
        }
    }

    private void applyPacketGhostVehicleMount(GhostState ghost, RemotePlayer rp,
                                              NMSAdapter adapter) {
        UUID incoming = rp.vehicleUuid();
        String vehicleType = rp.vehicleType();
        // No mount on source → unmount + clear.
        if (incoming == null || vehicleType == null || vehicleType.isEmpty()) {
            if (ghost.mountedVehicleEntityId > 0) {
                int oldVeh = ghost.mountedVehicleEntityId;
                broadcastSetPassengers(ghost, adapter, oldVeh, EMPTY_INT_ARRAY);
                ghost.mountedOriginVehicleUuid = null;
                ghost.mountedVehicleEntityId = -1;
            }
            return;
        }
        // Same vehicle identity → already mounted, nothing to do.
        if (incoming.equals(ghost.mountedOriginVehicleUuid)) return;

        World world = plugin.resolveWorld(rp.world);
        if (world == null) return;

        // Find nearest local entity of matching type. Vehicle UUID is a
        // SOURCE-server identity — it doesn't match any local entity, so we
        // use a radius search + type match. If several match, the nearest
        // one wins.
        final double MATCH_RADIUS = 2.5;
        Entity target = null;
        double best = Double.MAX_VALUE;
        Location center = new Location(world, rp.x, rp.y, rp.z);
        try {
            for (Entity nearby :
                    world.getNearbyEntities(center, MATCH_RADIUS, MATCH_RADIUS, MATCH_RADIUS)) {
                if (nearby == null || nearby.isDead()) continue;
                String localType = nearby.getType().name();
                // Match vehicle type — loose match to accept same-family
                // (BOAT matches any _BOAT variant). Strict equality would
                // miss boat-type-variant differences (oak vs spruce).
                boolean typeMatch = localType.equals(vehicleType)
                    || looseVehicleTypeMatch(localType, vehicleType);
                if (!typeMatch) continue;
                double d = nearby.getLocation().distanceSquared(center);
                if (d < best) { best = d; target = nearby; }
            }
        } catch (Throwable ignored) {
            return;
        }
        if (target == null) {
            // No matching vehicle near the rider locally yet; a later
            // update will try again.
            return;
        }
        int newVehicleId = target.getEntityId();
        // Detach previous if different.
        if (ghost.mountedVehicleEntityId > 0 &&
                ghost.mountedVehicleEntityId != newVehicleId) {
            broadcastSetPassengers(ghost, adapter, ghost.mountedVehicleEntityId, EMPTY_INT_ARRAY);
        }
        // Attach new.
        broadcastSetPassengers(ghost, adapter, newVehicleId, new int[]{ ghost.entityId });
        ghost.mountedOriginVehicleUuid = incoming;
        ghost.mountedVehicleEntityId = newVehicleId;
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[GhostPlayer/mount] " + ghost.name
                + " mounted on " + vehicleType + " (peer entityId=" + newVehicleId
                + ", origin vehicleUuid=" + incoming + ")");
        }
    }

    private static final int[] EMPTY_INT_ARRAY = new int[0];

    private void broadcastSetPassengers(GhostState ghost, NMSAdapter adapter,
                                        int vehicleEntityId, int[] passengerIds) {
        for (UUID obsId : ghost.observers) {
            Player observer = Bukkit.getPlayer(obsId);
            if (observer == null || !observer.isOnline()) continue;
            try {
                adapter.setPassengers(observer, vehicleEntityId, passengerIds);
            } catch (Throwable ignored) {}
        }
    }

    /** Match boat/minecart variants loosely — acceptable when exact type
     *  isn't known (other server's vanilla may map to a different enum
     *  name than ours). Matches any *_boat or *_chest_boat etc.  */
    private static boolean looseVehicleTypeMatch(String localType, String incoming) {
        if (localType == null || incoming == null) return false;
        // Boat family
        if (localType.endsWith("_BOAT") && incoming.endsWith("_BOAT")) return true;
        if (localType.endsWith("_CHEST_BOAT") && incoming.endsWith("_CHEST_BOAT")) return true;
        if (localType.equals("BOAT") && incoming.endsWith("_BOAT")) return true;
        if (incoming.equals("BOAT") && localType.endsWith("_BOAT")) return true;
        // Minecart family — any *_MINECART matches any other.
        if (localType.endsWith("_MINECART") && incoming.endsWith("_MINECART")) return true;
        return false;
    }

    private void despawnGhost(UUID uuid) {
        // Removing from the map first makes a second call for the same uuid a no-op. The cached
        // equipment blob is kept, so a returning player spawns with the last known gear.
        GhostState ghost = ghosts.remove(uuid);
        if (ghost == null) return;
        entityIdToGhost.remove(ghost.entityId);
        // Clear drift stats for this ghost so no stale entries remain
        // for long-gone players.
        driftStats.remove(uuid);
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) return;
        int despawned = 0;
        for (UUID obsId : ghost.observers) {
            Player observer = Bukkit.getPlayer(obsId);
            if (observer != null) {
                try { adapter.destroyEntity(observer, ghost.entityId, ghost.uuid); despawned++; }
                catch (Throwable ignored) {}
            }
        }
        plugin.getLogger().info("[GhostPlayer] DESPAWNED ghost " + ghost.name
            + " (" + uuid.toString().substring(0, 8) + ") from " + despawned + " observer(s)");
    }

    public void despawnAll() {
        for (UUID uuid : new ArrayList<>(ghosts.keySet())) despawnGhost(uuid);
    }

    /**
     * Public wrapper — despawns the ghost for the given UUID from all its
     * observers and removes it from the ghosts map.
     */
    public void despawnByUuid(UUID uuid) {
        if (uuid == null) return;
        despawnGhost(uuid);
    }

    /**
     * Apply a wearables update for the ghost identified by {@code ghostUuid}.
     * Sends the equipment to every observer currently tracking this ghost.
     * The blob is cached first, so a ghost that isn't spawned yet gets the
     * equipment when it spawns.
     */
    public void applyEquipment(UUID ghostUuid, String equipBase64) {
        if (ghostUuid == null) { return; }
        // Always cache, even when the ghost isn't spawned yet, so the
        // spawn path can re-emit the most recent equipment.
        if (equipBase64 != null && !equipBase64.isEmpty()) {
            lastEquipmentBase64.put(ghostUuid, equipBase64);
        }
        GhostState ghost = ghosts.get(ghostUuid);
        if (ghost == null) { return; }
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) { return; }

        // Deserialize ONCE, apply to every observer.
        List<NMSAdapter.EquipmentEntry> entries =
            deserializeEquipmentEntries(equipBase64, ghost.name);
        if (entries == null) return;

        // Diagnostic summary: count how many slots carried a real item.
        // Empty-slot entries still travel in the packet so they clear any
        // previously applied equipment.
        int populated = 0;
        for (NMSAdapter.EquipmentEntry e : entries) {
            ItemStack s = e.item();
            if (s != null && !s.getType().isAir()) populated++;
        }

        int pushed = 0;
        for (UUID obsId : new ArrayList<>(ghost.observers)) {
            Player observer = Bukkit.getPlayer(obsId);
            if (observer == null || !observer.isOnline()) continue;
            try {
                adapter.setEquipment(observer, ghost.entityId, entries);
                pushed++;
            } catch (Throwable t) {
                plugin.getLogger().warning(
                    "[GhostPlayer/equip] broadcast failed to "
                    + observer.getName() + ": " + t.getMessage());
            }
        }
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info(
                "[GhostPlayer/equip] applied "
                + populated + "/6 slots to " + ghost.name
                + " — broadcast to " + pushed + " observer(s)");
        }
    }

    /**
     * Decode a BukkitObjectOutputStream Base64 equipment blob into the
     * 6-entry list the setEquipment call expects.
     *
     * Snapshot order is {@code [HELMET, CHESTPLATE, LEGGINGS, BOOTS,
     * MAIN_HAND, OFF_HAND]}; the slot indices used are
     * {@code MAINHAND=0, OFFHAND=1, FEET=2, LEGS=3, CHEST=4, HEAD=5}.
     *
     * Throws nothing — errors log at warning and return null so the
     * calling applyEquipment / respawn paths can treat absence as
     * "spawn naked / keep last state". Blobs with fewer than 6 slots
     * also return null.
     */
    private List<NMSAdapter.EquipmentEntry> deserializeEquipmentEntries(
            String equipBase64, String ghostName) {
        if (equipBase64 == null || equipBase64.isEmpty()) return null;
        ItemStack[] slots;
        try {
            byte[] data = Base64.getDecoder().decode(equipBase64);
            try (BukkitObjectInputStream ois = new BukkitObjectInputStream(
                    new ByteArrayInputStream(data))) {
                ois.setObjectInputFilter(GhostPlayerManager::equipmentClassFilter);
                int n = ois.readInt();
                // A count below 6 is treated as malformed and yields null rather than a partial
                // list; counts above 6 are accepted and everything past the sixth object is left
                // unread.
                if (n < 6) return null;
                // Only the first 6 slots are used; later entries are ignored.
                slots = new ItemStack[6];
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = (ItemStack) ois.readObject();
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning(
                "[GhostPlayer/equip] deserialize failed for "
                + ghostName + ": " + t.getMessage());
            return null;
        }
        if (slots == null || slots.length < 6) return null;

        List<NMSAdapter.EquipmentEntry> entries = new ArrayList<>(6);
        // Remaps snapshot order to equipment slot ids: snapshot index 0 (helmet) goes to slot 5,
        // index 4 (main hand) goes to slot 0, and so on. The list always has six entries, and a
        // null or air item is sent as well, so it clears that slot on the client.
        entries.add(new NMSAdapter.EquipmentEntry(5, slots[0]));
        entries.add(new NMSAdapter.EquipmentEntry(4, slots[1]));
        entries.add(new NMSAdapter.EquipmentEntry(3, slots[2]));
        entries.add(new NMSAdapter.EquipmentEntry(2, slots[3]));
        entries.add(new NMSAdapter.EquipmentEntry(0, slots[4]));
        entries.add(new NMSAdapter.EquipmentEntry(1, slots[5]));
        return entries;
    }

    /**
     * Restricts equipment-blob deserialization to the types that a
     * BukkitObjectOutputStream ItemStack snapshot consists of.
     */
    private static ObjectInputFilter.Status equipmentClassFilter(ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        // A null serialClass marks a depth or reference check rather than a class; UNDECIDED
        // defers that case to any process-wide filter.
        if (c == null) return ObjectInputFilter.Status.UNDECIDED;
        while (c.isArray()) c = c.getComponentType();
        if (c.isPrimitive()) return ObjectInputFilter.Status.ALLOWED;
        String n = c.getName();
        if (n.startsWith("java.lang.") || n.startsWith("java.util.")
                || n.startsWith("org.bukkit.") || n.startsWith("com.google.common.collect.")) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    /**
     * Return the most-recent Base64 equipment snapshot for a ghost UUID,
     * or null when nothing has been received for it.
     */
    public String getCachedEquipmentBase64(UUID ghostUuid) {
        if (ghostUuid == null) return null;
        return lastEquipmentBase64.get(ghostUuid);
    }

    /**
     * Snapshot every known ghost's last-known location as a fresh
     * {@link org.bukkit.Location}. Ghosts without a world, or whose world
     * doesn't resolve on this server, are skipped.
     */
    public java.util.List<org.bukkit.Location> snapshotGhostLocations() {
        java.util.List<org.bukkit.Location> out = new java.util.ArrayList<>(ghosts.size());
        for (GhostState g : ghosts.values()) {
            if (g == null || g.world == null || g.world.isEmpty()) continue;
            org.bukkit.World w = plugin.resolveWorld(g.world);
            if (w == null) continue;
            out.add(new org.bukkit.Location(w, g.x, g.y, g.z));
        }
        return out;
    }

    /**
     * Look up a ghost by (case-insensitive) name + return its current
     * location. Returns null if no ghost with that name is currently
     * being rendered on this server.
     *
     * Picks the FIRST ghost with a matching name.
     */
    public org.bukkit.Location findGhostLocationByName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (GhostState g : ghosts.values()) {
            if (g == null || g.name == null) continue;
            if (!name.equalsIgnoreCase(g.name)) continue;
            org.bukkit.World w = (g.world == null || g.world.isEmpty())
                ? null
                : plugin.resolveWorld(g.world);
            // Fall back to the first loaded world when the ghost's world
            // name doesn't resolve here.
            if (w == null) {
                java.util.List<org.bukkit.World> worlds = org.bukkit.Bukkit.getWorlds();
                if (worlds.isEmpty()) return null;
                w = worlds.get(0);
            }
            return new org.bukkit.Location(w, g.x, g.y, g.z, g.yaw, g.pitch);
        }
        return null;
    }

    /**
     * Rebuilds the ghost's GameProfile from the pushed textures instead of
     * leaving it to the async skin fetch — covers servers where
     * {@link SkinProfileCache#fetchGameProfileWithSkin} yields nothing.
     * The ghost is re-rendered for its observers with the new skin.
     */
    public void refreshProfileForGhost(UUID uuid) {
        if (uuid == null) return;
        GhostState ghost = ghosts.get(uuid);
        if (ghost == null) return;
        String[] pushed = SkinProfileCache.pushedTextures.get(uuid);
        // Index 0 of the pushed texture pair must be non-empty. Index 1 is passed through as-is.
        if (pushed == null || pushed[0] == null || pushed[0].isEmpty()) return;
        GameProfile newProfile = SkinProfileCache.buildProfileWithTextures(
            uuid, ghost.name, pushed[0], pushed[1], plugin);
        if (newProfile == null) return;
        ghost.profile = newProfile;
        reRenderGhostWithNewProfile(ghost);
        plugin.getLogger().info(
            "[GhostPlayer] Re-rendered ghost " + ghost.name
                + " with pushed skin for " + ghost.observers.size() + " observer(s)");
    }

    /** Sweeps every active ghost and re-builds its profile from the push
     *  cache. Used when a texture push needs to apply to ghosts already
     *  spawned before the push arrived. */
    public int refreshAllGhostProfiles() {
        int count = 0;
        for (UUID uuid : new ArrayList<>(ghosts.keySet())) {
            GhostState ghost = ghosts.get(uuid);
            if (ghost == null) continue;
            String[] pushed = SkinProfileCache.pushedTextures.get(uuid);
            if (pushed == null || pushed[0] == null || pushed[0].isEmpty()) continue;
            GameProfile newProfile = SkinProfileCache.buildProfileWithTextures(
                uuid, ghost.name, pushed[0], pushed[1], plugin);
            if (newProfile == null) continue;
            ghost.profile = newProfile;
            reRenderGhostWithNewProfile(ghost);
            count++;
        }
        plugin.getLogger().info("[GhostPlayer] refreshAllGhostProfiles: re-rendered " + count + " ghost(s)");
        return count;
    }

    /**
     * Get the GameProfile for a ghost. If no profile is set yet, use the
     * pushed textures from the origin server when available. Otherwise fall
     * back to a plain name-based profile and schedule an async skin fetch.
     */
    private GameProfile getOrBuildProfile(GhostState ghost) {
        // Once set, a profile is reused until a skin fetch or texture push replaces it through
        // reRenderGhostWithNewProfile.
        if (ghost.profile != null) return ghost.profile;

        // Prefer pushed textures over the async skin fetch.
        String[] pushed = SkinProfileCache.pushedTextures.get(ghost.uuid);
        if (pushed != null && pushed[0] != null && !pushed[0].isEmpty()) {
            GameProfile pushedProfile = SkinProfileCache.buildProfileWithTextures(
                ghost.uuid, ghost.name, pushed[0], pushed[1], plugin);
            if (pushedProfile != null) {
                ghost.profile = pushedProfile;
                return ghost.profile;
            }
        }

        // Start with a name-only profile so we can spawn IMMEDIATELY; the
        // skin fetch re-renders the ghost (despawn+respawn) once a skin
        // arrives.
        ghost.profile = new GameProfile(ghost.uuid, ghost.name);
        scheduleSkinFetch(ghost);
        return ghost.profile;
    }

    /** Fire-and-forget async skin fetch. When the texture actually
     *  arrives, replaces the ghost's profile AND force-re-renders the
     *  ghost (despawn + respawn) so observer clients pick up the skin.
     *  A fetched profile that verifiably carries no textures is ignored. */
    private void scheduleSkinFetch(GhostState ghost) {
        // Set.add returns false when the uuid is already queued, so concurrent callers start only
        // one fetch. The finally block removes the uuid whether or not the fetch succeeds, so a
        // later spawn may fetch again.
        if (!pendingSkinFetches.add(ghost.uuid)) return; // already queued
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                GameProfile real = SkinProfileCache.fetchGameProfileWithSkin(
                    ghost.uuid, ghost.name, plugin);
                if (real == null) return;
                try {
                    // Reads the profile properties reflectively and drops the result only when a
                    // textures collection is found and is empty. A reflection failure is ignored
                    // and the fetched profile is still applied.
                    Object props = GameProfile.class.getMethod("properties").invoke(real);
                    if (props == null) return;
                    Object textures = props.getClass()
                        .getMethod("get", Object.class) // Multimap.get(K)
                        .invoke(props, "textures");
                    if (textures == null) return;
                    if (textures instanceof Collection<?> c && c.isEmpty()) return;
                } catch (Throwable ignored) {}
                // Runs on the main thread because ghost state and the observer set are changed
                // there. It also re-checks the map, since the ghost may have despawned while the
                // fetch was running.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    GhostState current = ghosts.get(ghost.uuid);
                    if (current == null) return;

                    // If textures were pushed from the origin during the
                    // async fetch window, prefer them over the fetched skin.
                    GameProfile toApply = real;
                    String[] pushed = SkinProfileCache.pushedTextures.get(ghost.uuid);
                    if (pushed != null && pushed[0] != null && !pushed[0].isEmpty()) {
                        GameProfile pushedProfile = SkinProfileCache.buildProfileWithTextures(
                            ghost.uuid, ghost.name, pushed[0], pushed[1], plugin);
                        if (pushedProfile != null) {
                            toApply = pushedProfile;
                            plugin.getLogger().info(
                                "[GhostPlayer] Preferring origin-pushed skin over Mojang fetch for "
                                + ghost.name);
                        }
                    }
                    current.profile = toApply;
                    reRenderGhostWithNewProfile(current);
                    plugin.getLogger().info(
                        "[GhostPlayer] Skin updated for " + ghost.name
                        + " — re-rendered for " + current.observers.size() + " observer(s)");
                });
            } finally {
                pendingSkinFetches.remove(ghost.uuid);
            }
        });
    }

    /** Force-cycle a ghost's visibility to every current observer so the
     *  client re-reads the GameProfile (texture). Despawn immediately,
     *  then spawn again 3 ticks later with the updated profile and the
     *  cached equipment. */
    private void reRenderGhostWithNewProfile(GhostState ghost) {
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) return;
        // Copies the observers now, so the delayed respawn targets exactly the clients that got
        // the destroy. Observers added during the 3 ticks are left alone, and the respawn still
        // reaches observers removed meanwhile.
        Set<UUID> obs = new HashSet<>(ghost.observers);
        // Destroy this tick.
        for (UUID obsId : obs) {
            Player observer = Bukkit.getPlayer(obsId);
            if (observer == null) continue;
            try { adapter.destroyEntity(observer, ghost.entityId, ghost.uuid); }
            catch (Throwable ignored) {}
        }
        // Re-spawn 3 ticks later, giving the client time to process the
        // destroy packet before the spawn arrives.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (UUID obsId : obs) {
                Player observer = Bukkit.getPlayer(obsId);
                if (observer == null) continue;
                try {
                    Location loc = new Location(observer.getWorld(),
                        ghost.x, ghost.y, ghost.z,
                        ghost.yaw, ghost.pitch);
                    // The head yaw passed here is body yaw, and no position move follows.
                    adapter.spawnFakePlayer(observer, ghost.entityId, ghost.uuid,
                        ghost.profile, loc, ghost.yaw, ghost.pitch, ghost.yaw,
                        "[NET] " + ghost.name);
                    String cachedEquip = lastEquipmentBase64.get(ghost.uuid);
                    if (cachedEquip != null && !cachedEquip.isEmpty()) {
                        List<NMSAdapter.EquipmentEntry> entries =
                            deserializeEquipmentEntries(cachedEquip, ghost.name);
                        if (entries != null) {
                            try { adapter.setEquipment(observer, ghost.entityId, entries); }
                            catch (Throwable ignored) {}
                        }
                    }
                    // Sleep pose is not re-applied here.
                } catch (Throwable t) {
                    plugin.getLogger().warning("[GhostPlayer] re-render spawn failed for "
                        + ghost.name + ": " + t.getMessage());
                }
            }
        }, 3L);
    }

    /** A respawned ghost loses its shared flags and its mount on the observer's client; this sends them again. */
    private static void resendFlagsAndMount(NMSAdapter adapter, Player observer, GhostState ghost) {
        if (ghost.sneak || ghost.sprint || ghost.gliding || ghost.onFire || ghost.glowing) {
            try {
                adapter.setEntityFlags(observer, ghost.entityId, encodeSharedFlags(
                    ghost.sneak, ghost.sprint, ghost.gliding, ghost.onFire, ghost.glowing));
            } catch (Throwable ignored) {}
        }
        if (ghost.mountedVehicleEntityId > 0) {
            try {
                adapter.setPassengers(observer, ghost.mountedVehicleEntityId, new int[]{ ghost.entityId });
            } catch (Throwable ignored) {}
        }
    }

    /** Pack the 5 shared-flag booleans into the entity shared-flags
     *  byte. Layout:
     *    bit 0 (0x01) onFire
     *    bit 1 (0x02) shiftKeyDown (sneak)
     *    bit 3 (0x08) sprinting
     *    bit 6 (0x40) glowing
     *    bit 7 (0x80) fallFlying (gliding / Elytra) */
    private static byte encodeSharedFlags(boolean sneak, boolean sprint,
                                           boolean gliding, boolean onFire,
                                           boolean glowing) {
        // Flag bits: fire 0x01, sneak 0x02, sprint 0x08, glowing 0x40, gliding 0x80. For example,
        // sneak plus glowing gives 0x42.
        int b = 0;
        if (onFire)  b |= 0x01;
        if (sneak)   b |= 0x02;
        if (sprint)  b |= 0x08;
        if (glowing) b |= 0x40;
        if (gliding) b |= 0x80;
        return (byte) b;
    }

    /**
     * Cross-server animation handler. Plays the given animation on the
     * ghost for every observer in the ghost's observer set.
     *
     * The ghost is looked up by its UUID or real UUID; failing that, by the
     * Java-form UUID translated from the input.
     */
    public void playAnimationOnGhost(UUID realUuid, int animType) {
        if (realUuid == null) return;
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) return;
        GhostState ghost = ghostByRealUuid(realUuid);
        if (ghost == null) {
            // Try the input translated to its Java-form UUID.
            UUID xUuid = BedrockUuidTranslator.toJavaSafe(realUuid);
            ghost = ghosts.get(xUuid);
        }
        if (ghost == null) return;
        for (UUID obsId : ghost.observers) {
            Player observer = Bukkit.getPlayer(obsId);
            if (observer == null || !observer.isOnline()) continue;
            try { adapter.animateEntity(observer, ghost.entityId, animType);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Find a ghost whose UUID or real UUID (the peer-reported actual
     * player identity) equals the given input.
     */
    private GhostState ghostByRealUuid(UUID realUuid) {
        if (realUuid == null) return null;
        // Direct by ghost.uuid first.
        GhostState direct = ghosts.get(realUuid);
        if (direct != null) return direct;
        // Otherwise scan the realUuid field.
        for (GhostState g : ghosts.values()) {
            if (realUuid.equals(g.realUuid)) return g;
        }
        return null;
    }

    // ── Ghost interaction routing ─────────────────────────────────────────────
    //
    // Ghost entities exist only as packets on observers' clients, so clicks
    // on them never reach a server-side entity. Callers detect an interact
    // on a ghost entity id; we look up the peer that owns the real player
    // and relay the attack or right-click to it.

    public boolean isPacketGhostEntityId(int entityId) {
        return entityIdToGhost.containsKey(entityId);
    }

    /**
     * Entry point for a ghost interact with default hand MAIN_HAND and a
     * zero hit vector.
     */
    public void handleGhostInteract(Player attacker, int entityId, String action,
                                    boolean sneaking) {
        handleGhostInteract(attacker, entityId, action, sneaking,
            "MAIN_HAND", 0.0, 0.0, 0.0);
    }

    /**
     * Full interact variant — carries {@code hand} ("MAIN_HAND" / "OFF_HAND")
     * and, for {@code INTERACT_AT}, the hit vector {@code (vx, vy, vz)}.
     * INTERACT / INTERACT_AT are forwarded to the owning peer's
     * interact-relay endpoint; any other action is treated as an attack and
     * forwarded to its damage-relay endpoint.
     */
    public void handleGhostInteract(Player attacker, int entityId, String action,
                                    boolean sneaking, String hand,
                                    double vx, double vy, double vz) {
        if (attacker == null) return;
        UUID ghostUuid = entityIdToGhost.get(entityId);
        if (ghostUuid == null) return;
        GhostState ghost = ghosts.get(ghostUuid);
        if (ghost == null) return;

        String ownerNodeId = ghost.ownerNodeId;
        // Ghosts start with an empty owner id and gain one only from a batch that names its
        // sender. Until then, interacts are dropped.
        if (ownerNodeId == null || ownerNodeId.isEmpty()) {
            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                plugin.getLogger().warning("[GhostInteract] Ghost " + ghost.name
                    + " has no ownerNodeId — interact dropped (tick stream hasn't populated it yet)");
            }
            return;
        }
        NetworkManager.Peer ownerPeer = null;
        for (NetworkManager.Peer p : network.getPeers()) {
            if (ownerNodeId.equals(p.nodeId())) { ownerPeer = p; break; }
        }
        if (ownerPeer == null) {
            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                plugin.getLogger().warning("[GhostInteract] Owner node " + ownerNodeId
                    + " not in peer list — interact dropped");
            }
            return;
        }

        // Send the peer-reported real UUID when known; fall back to the
        // ghost uuid otherwise.
        UUID victimUuid = (ghost.realUuid != null) ? ghost.realUuid : ghost.uuid;

        // Whitelist the two valid hand values so junk input can't reach
        // the peer.
        String safeHand = ("OFF_HAND".equalsIgnoreCase(hand)) ? "OFF_HAND" : "MAIN_HAND";

        // Right-click: forward the raw claim and let the owning peer decide
        // the outcome.
        if ("INTERACT".equals(action) || "INTERACT_AT".equals(action)) {
            String interactPayload = "{"
                + "\"victimUuid\":\"" + victimUuid + "\","
                + "\"victimName\":\"" + StringEscape.json(ghost.name) + "\","
                + "\"fromPlayer\":\"" + StringEscape.json(attacker.getName()) + "\","
                + "\"fromUuid\":\"" + attacker.getUniqueId() + "\","
                + "\"action\":\"" + action + "\","
                + "\"hand\":\"" + safeHand + "\","
                + "\"vx\":" + vx + ",\"vy\":" + vy + ",\"vz\":" + vz + ","
                + "\"sneak\":" + (sneaking ? "true" : "false") + ","
                + "\"fromNode\":\"" + StringEscape.json(network.getNodeId()) + "\""
                + "}";
            PeerClient.broadcastPost(List.of(ownerPeer), network.getNetworkKey(),
                "/api/peer/interact-relay/player", interactPayload);
            // Arm swing for local feedback, matching the hand used.
            try {
                if ("OFF_HAND".equals(safeHand)) attacker.swingOffHand();
                else                             attacker.swingMainHand();
            } catch (Throwable ignored) {}
            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                plugin.getLogger().info("[GhostInteract] " + attacker.getName()
                    + " right-clicked ghost " + ghost.name
                    + " (" + action + ", hand=" + safeHand
                    + (sneaking ? ", sneak" : "")
                    + (action.equals("INTERACT_AT") ? ", at=" + String.format("%.2f,%.2f,%.2f", vx, vy, vz) : "")
                    + ") — relayed to " + ownerNodeId);
            }
            return;
        }

        // Attack: damage is the attacker's attack-damage attribute value,
        // 1.0 if unavailable.
        double amount = 1.0;
        try {
            AttributeInstance attr =
                attacker.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
            if (attr != null) amount = attr.getValue();
        } catch (Throwable ignored) {}

        String payload = "{"
            + "\"victimUuid\":\"" + victimUuid + "\","
            + "\"victimName\":\"" + StringEscape.json(ghost.name) + "\","
            + "\"damage\":" + amount + ","
            + "\"cause\":\"ENTITY_ATTACK\","
            + "\"attackerType\":\"player\","
            + "\"attackerName\":\"" + StringEscape.json(attacker.getName()) + "\","
            + "\"attackerUuid\":\"" + attacker.getUniqueId() + "\","
            + "\"fromNode\":\"" + StringEscape.json(network.getNodeId()) + "\""
            + "}";
        PeerClient.broadcastPost(List.of(ownerPeer), network.getNetworkKey(),
            "/api/peer/damage-relay/player", payload);
        // Left-click swing — local visual feedback since the ghost isn't a
        // real entity.
        try {
            attacker.swingMainHand();
        } catch (Throwable ignored) {}

        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[GhostInteract] " + attacker.getName()
                + " → packet-ghost " + ghost.name + " for " + amount + " HP"
                + (sneaking ? " (crit)" : "") + " — relayed to " + ownerNodeId);
        }
    }

    private static final class GhostState {
        final UUID uuid;
        final String name;
        final int entityId;
        GameProfile profile;
        /** Node id of the peer that reported this ghost's position. Used
         *  for interact routing — we look up the matching
         *  {@link com.cyririo.sync.NetworkManager.Peer} from this id and
         *  send the relay only there — and for the owner-silence sweep. */
        volatile String ownerNodeId = "";
        // Real UUID of the player on the source peer, which may differ
        // from our ghost `uuid`. Relays to the peer use this id.
        // Defaults to {@code uuid}.
        volatile UUID realUuid;
        String world = "";
        double x, y, z;
        float yaw, pitch;
        /** Head yaw — where the player's head points, tracked separately
         *  from body yaw. */
        float headYaw;
        /** Shared-flag state (shiftKeyDown, sprinting, fallFlying, onFire,
         *  glowing) last sent to observers. Used to skip redundant
         *  setEntityFlags broadcasts when state hasn't changed. */
        boolean sneak, sprint, gliding, onFire, glowing;
        /** Sleep pose state and bed position last sent to observers. */
        boolean sleeping;
        int bedX, bedY, bedZ;

        /** Origin-server UUID of the vehicle this ghost is riding;
         *  {@code null} = not riding. Not locally resolvable — the local
         *  vehicle is found by type + proximity, and its entity id kept in
         *  {@code mountedVehicleEntityId} (-1 = none). */
        volatile UUID mountedOriginVehicleUuid;
        volatile int  mountedVehicleEntityId = -1;

        // ── Interpolation state ──
        // setTarget captures the current rendered position as the start;
        // tickInterp steps the rendered position toward the target.
        double targetX, targetY, targetZ;
        float targetYaw, targetPitch, targetHeadYaw;
        double startX, startY, startZ;
        float startHeadYaw;
        int interpStep = 0, interpTotal = 0;

        /** Observers whose client currently has this ghost spawned.
         *  Diffed on each update against the set of nearby players. */
        final Set<UUID> observers = Collections.newSetFromMap(new ConcurrentHashMap<>());

        GhostState(UUID uuid, String name, int entityId) {
            this.uuid = uuid;
            this.name = name;
            this.entityId = entityId;
            // Default realUuid to uuid; the caller overwrites it when the
            // peer reports one.
            this.realUuid = uuid;
        }

        void setTarget(double tx, double ty, double tz, float tYaw, float tPitch, int steps) {
            setTarget(tx, ty, tz, tYaw, tPitch, tYaw, steps);
        }

        void setTarget(double tx, double ty, double tz, float tYaw, float tPitch, float tHeadYaw, int steps) {
            startX = x; startY = y; startZ = z;
            startHeadYaw = headYaw;
            targetX = tx; targetY = ty; targetZ = tz;
            targetYaw = tYaw; targetPitch = tPitch;
            targetHeadYaw = tHeadYaw;
            interpStep = 0;
            interpTotal = steps;
        }

        /** Step position+rotation one interp step toward target. Returns
         *  true when movement happened this step (so caller knows to emit
         *  a moveEntity packet to observers), false once arrived. */
        boolean tickInterp() {
            // A ghost never given a target has interpTotal 0 and returns false at once, which also
            // keeps the division below from being 0/0.
            if (interpStep >= interpTotal) return false;
            interpStep++;
            float f = (float) interpStep / interpTotal;
            x = startX + (targetX - startX) * f;
            y = startY + (targetY - startY) * f;
            z = startZ + (targetZ - startZ) * f;
            // Yaw and pitch lerp from the current value rather than a captured start, so with
            // several steps they move faster than position. With one step, f is 1 and they land
            // exactly on the target.
            yaw = startLerpAngle(yaw, targetYaw, f);
            pitch = startLerpAngle(pitch, targetPitch, f);
            // Head yaw lerps from startHeadYaw, captured in setTarget.
            headYaw = startLerpAngle(startHeadYaw, targetHeadYaw, f);
            return true;
        }

        private static float startLerpAngle(float from, float to, float t) {
            float diff = to - from;
            while (diff > 180) diff -= 360;
            while (diff < -180) diff += 360;
            return from + diff * t;
        }
    }
}
