package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Mob replication stream.
 *
 * <p><b>One tick loop, both directions:</b>
 * <ul>
 *   <li>At the rate set by {@code network.mob-sync.tick-hz}, scan all
 *       local worlds for {@code LivingEntity} (excluding players,
 *       ghost mobs, and configurable exclude-types), filter to those
 *       within {@code ghost-radius} of any ghost-player observer, and
 *       broadcast a {@code /api/peer/mob-tick} batch to every peer.</li>
 *   <li>Receiving peers parse the batch and hand it to
 *       {@link GhostMobManager#applyRemoteMobs}.</li>
 * </ul>
 *
 * <p>Loop-prevention: the tick collector excludes ghost-mob UUIDs, so
 * mobs sourced from a remote node are never re-broadcast.</p>
 */
public final class MobReplicationStream {
    /** Default tick cadence in Hz (mob updates per second). Operator can
     *  override via {@code network.mob-sync.tick-hz}. */
    public static final long DEFAULT_TICK_HZ = 5L;
    /** Ceiling for the operator-configurable tick rate. */
    private static final long MAX_TICK_HZ = 40L;

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;
    private final GhostMobManager ghostMobs;
    /** Computed from {@code network.mob-sync.tick-hz} at start() — see
     *  {@link #resolveTickInterval()}. */
    private long tickInterval = 1L;

    private int tickTaskId = -1;
    // Counters for the current 10-second sample window.
    private long pubTickCount = 0;
    private long pubMobCount = 0;
    private long ingTickCount = 0;
    private long ingMobCount = 0;
    private long lastSampleAt = 0;

    // Last completed 10-second window, written by maybeLogSample().
    private volatile long lastWindowAtMs = 0;
    private volatile long lastWindowDurationMs = 0;
    private volatile long lastWindowPubTicks = 0;
    private volatile long lastWindowPubMobs = 0;
    private volatile long lastWindowIngTicks = 0;
    private volatile long lastWindowIngMobs = 0;
    private volatile int lastWindowLocalMobs = 0;
    private volatile int lastWindowPeerCount = 0;

    public MobReplicationStream(NovaSyncPlugin plugin, NetworkManager network,
                                GhostMobManager ghostMobs) {
        this.plugin = plugin;
        this.network = network;
        this.ghostMobs = ghostMobs;
    }

    /** Start the tick broadcaster iff {@code network.mob-sync.enabled}
     *  is true. Calling on a disabled state no-ops cleanly. */
    public void start() {
        // The task ID is -1 when no task is scheduled, so a second start() does nothing.
        if (tickTaskId != -1) return;
        if (!plugin.getConfig().getBoolean("network.mob-sync.enabled", true)) {
            plugin.getLogger().fine("[MobReplication] tick loop NOT scheduled "
                + "(mob-sync disabled). Call startIfEnabled() after flipping "
                + "network.mob-sync.enabled=true to activate.");
            return;
        }
        // Scale tick-interval per the configured tick-hz.
        tickInterval = resolveTickInterval();
        // 100-tick (5 s) initial delay before the first publish.
        tickTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
            plugin, this::publishMobTick, 100L, tickInterval);
        plugin.getLogger().fine("[MobReplication] Phase D dual-write mob tick stream "
            + "active — publishing every " + tickInterval + " ticks "
            + "(" + (tickInterval * 50L) + " ms, "
            + (20L / Math.max(1L, tickInterval)) + " Hz)");
    }

    /** Resolve the tick interval (in Minecraft ticks) from
     *  {@code network.mob-sync.tick-hz}. Clamps to [1, 40] Hz, then
     *  converts to a whole tick count (at least 1). */
    private long resolveTickInterval() {
        long hz = plugin.getConfig().getLong("network.mob-sync.tick-hz", DEFAULT_TICK_HZ);
        if (hz < 1L) hz = 1L;
        if (hz > MAX_TICK_HZ) hz = MAX_TICK_HZ;
        // 20 TPS Minecraft + N Hz cadence → ticks between sends = 20 / N.
        return Math.max(1L, 20L / hz);
    }

    /** Starts the stream if it is not running and mob-sync is enabled,
     *  so a runtime toggle takes effect without a restart. */
    public void startIfEnabled() {
        if (tickTaskId != -1) return;
        if (plugin.getConfig().getBoolean("network.mob-sync.enabled", true)) {
            start();
        }
    }

    public void stop() {
        if (tickTaskId != -1) {
            Bukkit.getScheduler().cancelTask(tickTaskId);
            tickTaskId = -1;
        }
    }

    // ── Outbound: tick + broadcast ───────────────────────────────────

    private void publishMobTick() {
        // Each disabled or missing state returns without touching the counters, so the 10 s
        // summary stops while sending is switched off.
        if (!plugin.isCrossServerEnabled()) return;
        NetworkManager net = this.network;
        if (net == null || !net.isEnabled()) return;
        // Runtime toggle so operator can flip mob-sync off/on live.
        if (!plugin.getConfig().getBoolean("network.mob-sync.enabled", true)) return;

        List<NetworkManager.Peer> peers = net.getPeers();
        if (peers.isEmpty()) {
            // Still tick the sample so the operator sees "0 peers" in
            // the 10s summary instead of silence.
            maybeLogSample(0, 0);
            return;
        }
        String key = net.getNetworkKey();
        // With no network key nothing is sent and no sample is logged.
        if (key == null || key.isEmpty()) return;

        // Collect observer locations (ghost players). A mob is "in scope"
        // if it's within ghost-radius of ANY observer in ITS world.
        List<Location> observers = collectObserverLocations();
        if (observers.isEmpty()) {
            // Even with zero observers we tick the sample so operator
            // sees "active, 0 local mobs" — distinguishes from "task
            // dead".
            pubTickCount++;
            maybeLogSample(0, peers.size());
            return;
        }

        String payload = buildMobTickPayload(observers);
        // A null payload means no observer had a world or no mob was in range; the tick is then
        // not counted.
        if (payload == null) return;

        PeerClient.broadcastPost(peers, key, "/api/peer/mob-tick", payload);

        pubTickCount++;
        // Count local mobs on the publish path so the 10s summary
        // reports real local-world state, not 0.
        maybeLogSample(countLocalMobs(), peers.size());
    }

    private List<Location> collectObserverLocations() {
        try {
            GhostPlayerManager gpm = plugin.getGhostPlayerManager();
            if (gpm == null) return Collections.emptyList();
            return gpm.snapshotGhostLocations();
        } catch (Throwable t) { return Collections.emptyList(); }
    }

    /** Count local living entities that pass the player, ghost-mob and
     *  exclude-type filters (ignoring observer range). */
    private int countLocalMobs() {
        int c = 0;
        try {
            Set<UUID> excluded = ghostMobs.getGhostUuids();
            Set<String> excludedTypes = parseExcludeTypes();
            for (World w : Bukkit.getWorlds()) {
                for (LivingEntity e : w.getLivingEntities()) {
                    if (e instanceof Player) continue;
                    if (excluded.contains(e.getUniqueId())) continue;
                    if (excludedTypes.contains(e.getType().getKey().toString())) continue;
                    c++;
                }
            }
        } catch (Throwable ignored) {}
        return c;
    }

    private String buildMobTickPayload(List<Location> observers) {
        Set<UUID> ghostUuids = ghostMobs.getGhostUuids();
        Set<String> excluded = parseExcludeTypes();
        int ghostRadius = plugin.getConfig().getInt("network.mob-sync.ghost-radius", 96);
        // Distances are compared squared to skip the square root: a radius of 96 gives 9216.
        double radiusSq = (double) ghostRadius * ghostRadius;

        // Group observers by world so we filter mobs against the right
        // observer set in O(W×M × O_perWorld) instead of O(W×M × allObs).
        Map<World, List<double[]>> obsByWorld = new HashMap<>();
        for (Location o : observers) {
            World ow = o.getWorld();
            if (ow == null) continue;
            // Observers with no world are dropped; if every one is dropped, the tick sends
            // nothing.
            obsByWorld.computeIfAbsent(ow, __ -> new ArrayList<>())
                .add(new double[]{o.getX(), o.getY(), o.getZ()});
        }
        if (obsByWorld.isEmpty()) return null;

        StringBuilder sb = new StringBuilder(2048);
        sb.append("{\"fromNode\":\"").append(StringEscape.json(network.getNodeId())).append("\"");
        sb.append(",\"time\":").append(System.currentTimeMillis());
        sb.append(",\"mobs\":[");
        boolean first = true;
        int mobsInBatch = 0;
        for (World w : Bukkit.getWorlds()) {
            List<double[]> wObs = obsByWorld.get(w);
            // Worlds with no observer are skipped without iterating their entities.
            if (wObs == null) continue;
            for (LivingEntity e : w.getLivingEntities()) {
                if (e instanceof Player) continue;
                UUID uuid = e.getUniqueId();
                // Skipping ghost mobs keeps mobs copied from other nodes from being sent back out,
                // which would make a loop.
                if (ghostUuids.contains(uuid)) continue;
                String typeKey = e.getType().getKey().toString();
                if (excluded.contains(typeKey)) continue;
                Location loc = e.getLocation();
                // Each mob counts as near if it is within range of at least one observer in the
                // same world, and the loop stops at the first match.
                if (loc.getWorld() == null) continue;
                double mx = loc.getX(), my = loc.getY(), mz = loc.getZ();
                // In-range check.
                boolean near = false;
                for (double[] o : wObs) {
                    double dx = o[0] - mx, dy = o[1] - my, dz = o[2] - mz;
                    if (dx * dx + dy * dy + dz * dz <= radiusSq) {
                        near = true;
                        break;
                    }
                }
                if (!near) continue;
                if (!first) sb.append(",");
                first = false;
                sb.append("{\"uuid\":\"").append(uuid).append("\"")
                  .append(",\"type\":\"").append(StringEscape.json(typeKey)).append("\"")
                  .append(",\"world\":\"").append(StringEscape.json(w.getName())).append("\"")
                  .append(",\"x\":").append(loc.getX())
                  .append(",\"y\":").append(loc.getY())
                  .append(",\"z\":").append(loc.getZ())
                  .append(",\"yaw\":").append(loc.getYaw())
                  .append(",\"pitch\":").append(loc.getPitch());
                String customName = e.getCustomName();
                if (customName != null && !customName.isEmpty()) {
                    // A custom name is added only when present; parseMobObj does not read it on
                    // the receiving side.
                    sb.append(",\"name\":\"").append(StringEscape.json(customName)).append("\"");
                }
                sb.append("}");
                mobsInBatch++;
            }
        }
        sb.append("]}");
        // Mobs are added to the count before the empty check, so it only grows when something will
        // be sent.
        pubMobCount += mobsInBatch;
        if (mobsInBatch == 0) return null;  // nothing in scope, skip send
        return sb.toString();
    }

    private Set<String> parseExcludeTypes() {
        String raw = plugin.getConfig().getString("network.mob-sync.exclude-types",
            "minecraft:experience_orb,minecraft:item,minecraft:arrow,"
                + "minecraft:trident,minecraft:egg,minecraft:snowball,"
                + "minecraft:ender_pearl,minecraft:eye_of_ender,"
                + "minecraft:experience_bottle,minecraft:potion,"
                + "minecraft:area_effect_cloud,minecraft:firework_rocket,"
                + "minecraft:fishing_bobber,minecraft:llama_spit,"
                + "minecraft:shulker_bullet,minecraft:small_fireball,"
                + "minecraft:fireball,minecraft:dragon_fireball,"
                + "minecraft:wither_skull,minecraft:spectral_arrow,"
                + "minecraft:armor_stand,minecraft:marker,"
                + "minecraft:painting,minecraft:item_frame,"
                + "minecraft:glow_item_frame");
        Set<String> set = new HashSet<>();
        for (String s : raw.split(",")) {
            // Entries are trimmed and lower-cased so keys match the lower-case namespaced form;
            // blank entries from stray commas are ignored.
            String t = s.trim().toLowerCase(Locale.ROOT);
            if (!t.isEmpty()) set.add(t);
        }
        return set;
    }

    private void maybeLogSample(int localMobs, int peerCount) {
        long now = System.currentTimeMillis();
        // At most one sample per 10 s. The first call always logs because lastSampleAt starts at
        // 0, and it reports a nominal 10 000 ms window.
        if (now - lastSampleAt < 10_000L) return;
        long windowMs = lastSampleAt > 0 ? (now - lastSampleAt) : 10_000L;

        // Capture window totals BEFORE resetting the counters.
        lastWindowAtMs       = now;
        lastWindowDurationMs = windowMs;
        lastWindowPubTicks   = pubTickCount;
        lastWindowPubMobs    = pubMobCount;
        lastWindowIngTicks   = ingTickCount;
        lastWindowIngMobs    = ingMobCount;
        lastWindowLocalMobs  = localMobs;
        // The volatile snapshot fields are written here so monitoring getters on other threads see
        // the last completed window.
        lastWindowPeerCount  = peerCount;
        lastSampleAt = now;
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[MobReplication/pub] last 10s: " + pubTickCount + " ticks × "
                + peerCount + " peer(s), " + localMobs
                + " local mobs, avg " + (pubTickCount > 0 ? pubMobCount / pubTickCount : 0)
                + " mobs/tick, ingest: " + ingTickCount + " ticks / " + ingMobCount + " mob-updates");
        }
        pubTickCount = 0;
        pubMobCount = 0;
        ingTickCount = 0;
        ingMobCount = 0;
    }

    // ── Monitoring getters — last completed sample window ───────────

    public long getLastWindowAtMs()         { return lastWindowAtMs; }
    public long getLastWindowDurationMs()   { return lastWindowDurationMs; }
    public long getLastWindowPubTicks()     { return lastWindowPubTicks; }
    public long getLastWindowPubMobs()      { return lastWindowPubMobs; }
    public long getLastWindowIngTicks()     { return lastWindowIngTicks; }
    public long getLastWindowIngMobs()      { return lastWindowIngMobs; }
    public int  getLastWindowLocalMobs()    { return lastWindowLocalMobs; }
    public int  getLastWindowPeerCount()    { return lastWindowPeerCount; }

    // ── Inbound: receive peer ticks ──────────────────────────────────

    /** Parse a raw JSON batch from {@code /api/peer/mob-tick} on the
     *  calling thread and hand it to the ghost-mob manager on the
     *  Bukkit main thread. Filters self-source. */
    public void ingestMobTick(String batchJson) {
        if (ghostMobs == null || !ghostMobs.isEnabled()) return;
        String fromNode = extractString(batchJson, "fromNode");
        // Batches this node sent itself are dropped. A batch with no fromNode is still accepted.
        if (fromNode != null && fromNode.equals(network.getNodeId())) return;

        int mobsKey = batchJson.indexOf("\"mobs\"");
        if (mobsKey < 0) return;
        int arrStart = batchJson.indexOf('[', mobsKey);
        if (arrStart < 0) return;
        // Find matching closing bracket by tracking depth (mobs array
        // contains nested objects but no nested arrays in our shape).
        int depth = 0;
        int arrEnd = -1;
        boolean inStr = false, esc = false;
        for (int i = arrStart; i < batchJson.length(); i++) {
            char c = batchJson.charAt(i);
            if (inStr) {
                if (esc) esc = false;
                else if (c == '\\') esc = true;
                else if (c == '"') inStr = false;
                continue;
            }
            if (c == '"') inStr = true;
            else if (c == '[') depth++;
            else if (c == ']') {
                depth--;
                if (depth == 0) { arrEnd = i; break; }
            }
        }
        if (arrEnd < 0) return;
        List<GhostMobManager.RemoteMob> batch = new ArrayList<>();
        String arr = batchJson.substring(arrStart + 1, arrEnd);
        int objDepth = 0;
        int objStart = 0;
        boolean objInStr = false, objEsc = false;
        // Objects are split by brace depth. Each top-level {...} is parsed alone, and one bad
        // object is skipped without dropping the batch.
        for (int i = 0; i < arr.length(); i++) {
            char c = arr.charAt(i);
            if (objInStr) {
                if (objEsc) objEsc = false;
                else if (c == '\\') objEsc = true;
                else if (c == '"') objInStr = false;
                continue;
            }
            if (c == '"') {
                objInStr = true;
            } else if (c == '{') {
                if (objDepth == 0) objStart = i;
                objDepth++;
            } else if (c == '}') {
                objDepth--;
                if (objDepth == 0) {
                    String obj = arr.substring(objStart, i + 1);
                    GhostMobManager.RemoteMob rm = parseMobObj(obj);
                    if (rm != null) batch.add(rm);
                }
            }
        }
        // The ingest counters are updated on the calling thread while maybeLogSample resets them
        // on the main thread; they are not synchronized.
        ingTickCount++;
        ingMobCount += batch.size();
        // Parsing stays on the calling thread. Only the apply step goes to the main thread, which
        // is where Bukkit entity access is allowed.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                ghostMobs.applyRemoteMobs(batch);
            } catch (Throwable t) {
                plugin.getLogger().warning("[MobReplication/ingest] apply failed: " + t.getMessage());
            }
        });
    }

    private GhostMobManager.RemoteMob parseMobObj(String obj) {
        try {
            String uuidStr = extractString(obj, "uuid");
            String type = extractString(obj, "type");
            String world = extractString(obj, "world");
            // A uuid and type are required; a missing world becomes "", and a missing coordinate
            // or angle becomes 0.0.
            if (uuidStr == null || type == null) return null;
            UUID uuid = UUID.fromString(uuidStr);
            double x = extractDouble(obj, "x");
            double y = extractDouble(obj, "y");
            double z = extractDouble(obj, "z");
            float yaw = (float) extractDouble(obj, "yaw");
            float pitch = (float) extractDouble(obj, "pitch");
            return new GhostMobManager.RemoteMob(uuid, type,
                world != null ? world : "", x, y, z, yaw, pitch);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the first occurrence of the key anywhere in the text, and ends at the next quote, so
     * escaped quotes are not handled.
     */
    private static String extractString(String json, String key) {
        String needle = "\"" + key + "\"";
        int k = json.indexOf(needle);
        if (k < 0) return null;
        int colon = json.indexOf(':', k + needle.length());
        if (colon < 0) return null;
        int q = json.indexOf('"', colon + 1);
        if (q < 0) return null;
        int end = json.indexOf('"', q + 1);
        if (end < 0) return null;
        return json.substring(q + 1, end);
    }

    private static double extractDouble(String json, String key) {
        String needle = "\"" + key + "\"";
        int k = json.indexOf(needle);
        if (k < 0) return 0.0;
        int colon = json.indexOf(':', k + needle.length());
        if (colon < 0) return 0.0;
        int start = colon + 1;
        while (start < json.length() && (json.charAt(start) == ' ')) start++;
        int end = start;
        while (end < json.length()) {
            char c = json.charAt(end);
            if (Character.isDigit(c) || c == '-' || c == '.' || c == 'E' || c == 'e' || c == '+') end++;
            else break;
        }
        try { return Double.parseDouble(json.substring(start, end)); } catch (NumberFormatException e) { return 0.0; }
    }
}
