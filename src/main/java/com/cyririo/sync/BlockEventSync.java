/*
 * Mirrors world changes between servers in both directions. Bukkit event handlers on this server
 * read the resulting block, entity or inventory state, often one tick later once the change has
 * landed. Each capture is written to the plugin's block-mutation sidecar and published through
 * NetworkManager.publishBlockEvent as an action name, world, block coordinates, a material or
 * entity key, a player name and an action-specific data string. onNetworkBlockEvent is the
 * receiving end: it dispatches on the action name, reapplies the same payload formats to the local
 * world and records block results to the sidecar, or only to the sidecar when the target chunk is
 * not loaded. The constructor starts two repeating tasks, one broadcasting vehicle positions and
 * one pruning the block-drop mirror maps, while concurrent maps hold remote container locks,
 * vehicle echo deadlines and the origin-to-mirror table for dropped items.
 */
package com.cyririo.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Listens for Bukkit block / entity events on this server and broadcasts
 * them over the network so other servers can reproduce them. Also applies
 * block events authored elsewhere via {@link #onNetworkBlockEvent}.
 */
public final class BlockEventSync implements Listener {

    /**
     * Source of config flags, the logger, the scheduler owner, world lookup through resolveWorld
     * and the sidecar through getBlockMutationSidecar. The sidecar is fetched again at each use
     * rather than cached, and every caller null-checks it, so captures still publish when no
     * sidecar is present.
     */
    private final NovaSyncPlugin plugin;
    /**
     * Outbound channel: every capture ends in publishBlockEvent(action, world, x, y, z, key,
     * player, data). isEnabled also consults network.isEnabled(), so a disabled network silences
     * every handler.
     */
    private final NetworkManager network;

    /**
     * Vehicle-position broadcaster task. Polls all boats/minecarts every
     * {@link #VEHICLE_POS_PERIOD_TICKS} ticks and publishes their position +
     * velocity as a {@code vehicle_pos} action that the remote applies via
     * {@code entity.teleport}.
     */
    private int vehiclePosTaskId = -1;
    /**
     * At the nominal 20 ticks per second, a 4-tick period gives five scans per second. Each scan
     * visits every loaded Vehicle in every world, and the hash check in publishVehiclePos keeps
     * unchanged vehicles off the wire.
     */
    private static final long VEHICLE_POS_PERIOD_TICKS = 4L; // 5 Hz

    /**
     * Per-vehicle "last broadcast" hash. Skips publishing when position hasn't
     * changed enough to warrant re-sending.
     */
    private final java.util.concurrent.ConcurrentHashMap<UUID, long[]> lastVehiclePosHash =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** UUIDs we&rsquo;ve already warned about as not-resolvable on this peer. */
    private final java.util.concurrent.ConcurrentHashMap<UUID, Boolean> vehicleMissingLogged =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Throttle for the {@code container deserialize FAILED} warning. Key is
     * {@code world:x,y,z}; value is {@link System#currentTimeMillis()} of the
     * last warning emitted for that coord. 60-second cooldown per coord.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Long> containerDeserializeWarnAt =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Vehicle-position anti-echo. When {@link #onNetworkBlockEvent} applies a
     * remote {@code vehicle_pos} update, the local broadcaster would see the
     * teleport on its next tick and re-publish it. This map records, per
     * vehicle UUID, a {@link System#currentTimeMillis()} threshold before
     * which the broadcaster skips that vehicle.
     */
    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> vehicleEchoSuppressUntil =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * 500 ms spans two and a half broadcaster periods of 200 ms, so the scans right after a remote
     * teleport treat that vehicle as suppressed. Each new remote update for the vehicle pushes the
     * deadline forward again.
     */
    private static final long VEHICLE_ECHO_SUPPRESS_MS = 500L;

    /**
     * Block-drop mirror map. Maps the ORIGIN Item's UUID (as carried in the
     * wire payload's {@code U:} field) to the mirror Item's UUID on this peer
     * that was spawned in response. A {@code block_drop_pickup} for the origin
     * looks up this map and despawns the mirror.
     */
    private final java.util.concurrent.ConcurrentHashMap<UUID, UUID> blockDropMirrorByOrigin =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** TTL for block-drop mirror map entries; eviction runs every 10s. */
    private static final long BLOCK_DROP_MAP_TTL_MS = 30_000L;
    /**
     * The eviction task walks only this map and removes the matching mirror entry by key. A mirror
     * mapping is therefore aged out only if its origin also has a time here, which is why the
     * block_drop branch writes both maps together.
     */
    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> blockDropMirrorInsertedAt =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * STRING PDC tag carrying the ORIGIN item's UUID, stamped on both the
     * origin drop and every mirror spawned for it.
     */
    private NamespacedKey blockDropKey;
    /**
     * Built lazily by mirrorTntKey(), like blockDropKey, because the plugin reference is needed to
     * make a NamespacedKey.
     */
    private NamespacedKey mirrorTntKey;

    /**
     * Builds the key on the first call and caches it. The origin tag in onBlockDropItem, the
     * mirror tag in the block_drop branch and the check in onPlayerPickupBlockDrop all go through
     * this accessor, so they agree on the same plugin-namespaced block_drop_id key.
     */
    private NamespacedKey blockDropKey() {
        if (blockDropKey == null) blockDropKey = new NamespacedKey(plugin, "block_drop_id");
        return blockDropKey;
    }

    /**
     * Receive-side TNT mirror tag. {@link #onNetworkBlockEvent} spawns a mirror
     * TNTPrimed entity on receive of a {@code tnt_prime} action; its PDC carries
     * this tag so {@link #onEntityExplode} cancels the mirror's explosion and
     * does not re-broadcast it.
     */
    private NamespacedKey mirrorTntKey() {
        // The spawn callback in the tnt_prime branch and the check in onEntityExplode both use
        // this accessor, so the tag they write and test is the same key.
        if (mirrorTntKey == null) mirrorTntKey = new NamespacedKey(plugin, "mirror_tnt");
        return mirrorTntKey;
    }

    /**
     * Constructing the listener schedules both repeating tasks at once. The vehicle task returns
     * early on each run while isEnabled() is false, whereas the eviction task runs regardless of
     * that gate.
     */
    public BlockEventSync(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
        startVehiclePosTask();
        startBlockDropMapEvictTask();
    }

    /**
     * Evict block-drop mirror map entries older than
     * {@link #BLOCK_DROP_MAP_TTL_MS} so the map stays bounded.
     */
    private void startBlockDropMapEvictTask() {
        // A sync repeating task runs on the main thread, as the handlers filling these maps do.
        // The entry-set iterator of a ConcurrentHashMap supports remove, so timestamps are deleted
        // while iterating and the mirror entry is removed by key alongside.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            try {
                long now = System.currentTimeMillis();
                java.util.Iterator<Map.Entry<UUID, Long>> it =
                        blockDropMirrorInsertedAt.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, Long> e = it.next();
                    // Strict greater-than against 30 000 ms. An entry inserted at t = 0 survives a
                    // sweep at exactly 30 000 and is removed at the next sweep 10 s later, so
                    // entries live between 30 and 40 s depending on sweep timing.
                    if (now - e.getValue() > BLOCK_DROP_MAP_TTL_MS) {
                        blockDropMirrorByOrigin.remove(e.getKey());
                        it.remove();
                    }
                }
            } catch (Throwable t) {
                // Any throwable is logged here instead of leaving the scheduler callback, and the
                // next sweep runs on its normal schedule.
                plugin.getLogger().warning("[BlockSync/block_drop] map evict threw: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }, 600L, 200L); // first run after 30s, then every 10s
    }

    private void startVehiclePosTask() {
        // The -1 sentinel makes repeated calls no-ops, so at most one broadcaster task exists per
        // instance.
        if (vehiclePosTaskId != -1) return;
        vehiclePosTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // Tested on every run rather than once at scheduling, so toggling the cross-server
            // switch or block-sync config at runtime pauses and resumes vehicle broadcasts without
            // rescheduling the task.
            if (!isEnabled()) return;
            try {
                for (World w : Bukkit.getWorlds()) {
                    // getEntitiesByClass(Vehicle.class) can return Vehicle entities that are not
                    // boats or minecarts; publishVehiclePos drops them with its isDecorationEntity
                    // check.
                    for (Vehicle v : w.getEntitiesByClass(Vehicle.class)) {
                        publishVehiclePos(v);
                    }
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[BlockSync/vehicle_pos] tick scan threw: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }, 200L, VEHICLE_POS_PERIOD_TICKS); // start after 10s, repeat every ~0.2s
    }

    /**
     * Sends one vehicle_pos event for a decoration-set vehicle whose rounded pose changed since
     * its last send. The event coordinates hold the vehicle's block cell, the key slot the entity
     * type key, the player slot the vehicle UUID, and the data the fractional offset inside the
     * cell, yaw, pitch and full velocity.
     */
    private void publishVehiclePos(Vehicle v) {
        if (v == null || !v.isValid() || v.isDead()) return;
        EntityType et = v.getType();
        if (!isDecorationEntity(et)) return;

        // Anti-echo skip — if a remote vehicle_pos was applied to THIS
        // vehicle inside the last VEHICLE_ECHO_SUPPRESS_MS, skip the
        // broadcast so the applied position isn't re-published.
        Long suppressUntil = vehicleEchoSuppressUntil.get(v.getUniqueId());
        // An expired deadline is removed so the map keeps only vehicles recently moved by a peer.
        // A live deadline returns before the hash is stored, so the first local send after
        // suppression compares against the hash from before the remote update.
        if (suppressUntil != null) {
            if (suppressUntil > System.currentTimeMillis()) return;
            vehicleEchoSuppressUntil.remove(v.getUniqueId());
        }
        Location loc = v.getLocation();
        if (loc == null || loc.getWorld() == null) return;
        org.bukkit.util.Vector vel = v.getVelocity();
        // A missing velocity is treated as zero so the hash and payload can still be built.
        if (vel == null) vel = new org.bukkit.util.Vector();

        // Quantize to 1/100 of a block so tiny float-noise diffs don't
        // defeat the dedup hash.
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        // Block coordinates floor, so the fractions are always in [0, 1): x = 10.25 gives bx 10
        // and fx 0.25, and x = -0.25 gives bx -1 and fx 0.75. The integer part travels as the
        // event coordinate and the fraction in the payload.
        double fx = loc.getX() - bx, fy = loc.getY() - by, fz = loc.getZ() - bz;
        float yaw = loc.getYaw();
        float pitch = loc.getPitch();
        // Each field is rounded before hashing: position to hundredths of a block, yaw and pitch
        // to tenths of a degree, squared speed to thousandths. Example: x 10.237 gives
        // round(1023.7) = 1024, and moving to 10.2351 still gives 1024 while 10.2349 gives 1023
        // and triggers a send. Only the length of the velocity is hashed, so a pure change of
        // direction at the same speed does not trigger a send.
        long[] hash = new long[] {
                Double.doubleToLongBits(Math.round((bx + fx) * 100.0)),
                Double.doubleToLongBits(Math.round((by + fy) * 100.0)),
                Double.doubleToLongBits(Math.round((bz + fz) * 100.0)),
                Float.floatToIntBits(Math.round(yaw * 10f)),
                Float.floatToIntBits(Math.round(pitch * 10f)),
                Double.doubleToLongBits(Math.round(vel.lengthSquared() * 1000.0)),
        };
        // Exact array comparison: a send happens whenever any rounded component differs from the
        // last sent one, and the stored hash is replaced only when a send happens.
        long[] prev = lastVehiclePosHash.get(v.getUniqueId());
        if (prev != null && java.util.Arrays.equals(prev, hash)) {
            return; // unchanged — don't spam the bridge
        }
        lastVehiclePosHash.put(v.getUniqueId(), hash);
        // Format: P:<dx>|<dy>|<dz>|Y:<yaw>|T:<pitch>|V:<vx>|<vy>|<vz>
        String data = "P:" + fx + "|" + fy + "|" + fz
                + "|Y:" + yaw + "|T:" + pitch
                + "|V:" + vel.getX() + "|" + vel.getY() + "|" + vel.getZ();
        // The UUID in the player slot lets the receiver find the same entity directly, falling
        // back to the nearest vehicle of the same type within an 8-by-4-by-8 box when the UUID is
        // not known on that server.
        network.publishBlockEvent("vehicle_pos", loc.getWorld().getName(),
                bx, by, bz, et.getKey().toString(), v.getUniqueId().toString(), data);
    }

    /**
     * All three gates must hold: the plugin-wide cross-server switch, network.block-sync.enabled
     * (true when absent) and the network manager's own state. Every event handler and the vehicle
     * task call this first; onNetworkBlockEvent does not, so incoming events are still applied
     * while local capture is off.
     */
    private boolean isEnabled() {
        return plugin.isCrossServerEnabled()
                && plugin.getConfig().getBoolean("network.block-sync.enabled", true)
                && network.isEnabled();
    }

    /**
     * Reconciliation wipe — runs 1 tick after a real player break completes.
     * Walks outward (BFS, at most 256 visits) from the face-adjacent positions
     * of (cx, cy, cz) through live-AIR cells. Any such cell whose sidecar row
     * is not already an air/break row is rewritten as air/break and a 'break'
     * event is broadcast to peers so their worlds get cleaned too.
     *
     * <p>No-op when sidecar or world is null.
     */
    private void reconcileBreak(World world, int cx, int cy, int cz,
                                 BlockMutationSidecar sidecar, String playerName) {
        if (world == null || sidecar == null) return;
        // The six face-adjacent offsets; the initial seeds and each expansion both use them, so
        // the walk only moves between cells that share a face.
        int[][] faces = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
        String worldName = world.getName();
        // Break rows written here are attributed to this node id, or to "self" when
        // network.node-id is unset.
        String localNode = plugin.getConfig().getString("network.node-id", "self");
        java.util.Deque<int[]> toCheck = new java.util.ArrayDeque<>();
        java.util.Set<Long> visited = new java.util.HashSet<>();
        for (int[] f : faces) toCheck.offer(new int[]{cx + f[0], cy + f[1], cz + f[2]});
        // The budget counts every dequeued cell, including ones skipped as visited, out of height
        // range or not air. At most 256 cells are examined per break, and anything still queued is
        // dropped when the method returns.
        int maxWalk = 256;
        while (!toCheck.isEmpty() && maxWalk-- > 0) {
            int[] coord = toCheck.poll();
            int nx = coord[0], ny = coord[1], nz = coord[2];
            long key = packCoord(nx, ny, nz);
            // packCoord gives each cell a long key; Set.add returns false on a repeat, so a cell
            // reached from several neighbours is examined once.
            if (!visited.add(key)) continue;
            // Cells outside the world's build height are skipped before getBlockAt is called.
            if (ny < world.getMinHeight() || ny >= world.getMaxHeight()) continue;
            Block nb = world.getBlockAt(nx, ny, nz);
            // Only live Material.AIR continues the walk. A solid neighbour stops expansion in that
            // direction, and so do CAVE_AIR and VOID_AIR, because the comparison is with AIR
            // alone.
            if (nb.getType() != Material.AIR) continue;
            BlockMutationSidecar.Mutation existing = sidecar.fetchOne(worldName, nx, ny, nz);
            // A cell without a sidecar row has nothing stale to rewrite and is not expanded past.
            if (existing == null) continue;
            // Rows that already say AIR+break are the frontier — stop here.
            if ("break".equalsIgnoreCase(existing.action)
                    && "minecraft:air".equalsIgnoreCase(existing.blockState)) continue;
            // The sidecar row is rewritten before the peer broadcast, so the local record is
            // already air even if publishing throws, which the empty catch below swallows.
            sidecar.writeBreak(worldName, nx, ny, nz, localNode, playerName);
            try {
                network.publishBlockEvent("break", worldName, nx, ny, nz,
                        "minecraft:air", playerName != null ? playerName : "", "");
            } catch (Throwable ignored) {}
            // Unlike the network.replication.debug checks elsewhere, which default to true, this
            // log stays off unless network.block-sync.debug is set.
            if (plugin.getConfig().getBoolean("network.block-sync.debug", false)) {
                plugin.getLogger().info("[BlockSync/reconcile] " + worldName
                        + " " + nx + "," + ny + "," + nz
                        + " was '" + existing.action + ":" + existing.blockState
                        + "' but live=AIR after break at " + cx + "," + cy + "," + cz
                        + " — rewrote as air/break + broadcast to peers");
            }
            // Expand past this cell in case of further orphans.
            for (int[] f : faces) toCheck.offer(new int[]{nx + f[0], ny + f[1], nz + f[2]});
        }
    }

    /**
     * Packs x and z into 26 bits each and y into 12 bits of one long: x in bits 38 to 63, z in
     * bits 12 to 37, y in bits 0 to 11. Negative values keep their low bits, so y = -64 is stored
     * as 4032. Example: (1, 64, 2) gives 2^38 + 2 × 4096 + 64 = 274877915200.
     */
    private static long packCoord(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF)) << 38
                | ((long) (z & 0x3FFFFFF)) << 12
                | (y & 0xFFF);
    }

    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> projectileSkipLogged =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Logs at most once per reason and entity type for the life of this listener; putIfAbsent
     * returns null only to the first caller for a key. Some reasons embed an exception message, so
     * each distinct message counts as a new key.
     */
    private void logProjectileSkipOnce(String reason, EntityType et) {
        String key = reason + "|" + (et == null ? "null" : et.name());
        if (projectileSkipLogged.putIfAbsent(key, Boolean.TRUE) == null) {
            plugin.getLogger().info("[BlockSync/projectile] " + reason + " — skipping " + et + " from now on (silent after first).");
        }
    }

    // ================================ cross-server container locks ================================

    /**
     * Cross-server chest locking. When a player opens a container on
     * this server, broadcast a {@code container_lock} event keyed on the
     * location. Peer servers store a lock with an expiry of
     * {@link #LOCK_EXPIRY_MS}; while it's live, openings there are
     * cancelled with an action-bar message naming the remote player.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Long> remoteContainerLocks =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Holder name per lock key, kept beside remoteContainerLocks. A lock received with an empty
     * player name stores no name, and remoteLockHolderName then reports "another server".
     */
    private final java.util.concurrent.ConcurrentHashMap<String, String> remoteLockHolder =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Each container_lock resets its key's expiry to now plus 60 000 ms, so a lock that never sees
     * a container_unlock stops blocking opens one minute after the last lock message.
     */
    private static final long LOCK_EXPIRY_MS = 60_000L;

    /**
     * Key format world|x|y|z, e.g. world|10|64|-3. The receive path keys on msg.world() as sent,
     * while the open check keys on the local world name.
     */
    private static String containerLockKey(String world, int x, int y, int z) {
        return world + "|" + x + "|" + y + "|" + z;
    }

    /**
     * Expiry is checked lazily: an expired lock is removed from both maps on the first query after
     * it lapses, and nothing else sweeps them. The result is true while the current time is at or
     * before the stored expiry.
     */
    private boolean isRemoteLocked(String world, int x, int y, int z) {
        String key = containerLockKey(world, x, y, z);
        Long expiry = remoteContainerLocks.get(key);
        if (expiry == null) return false;
        if (expiry < System.currentTimeMillis()) {
            remoteContainerLocks.remove(key);
            remoteLockHolder.remove(key);
            return false;
        }
        return true;
    }

    private String remoteLockHolderName(String world, int x, int y, int z) {
        String key = containerLockKey(world, x, y, z);
        String name = remoteLockHolder.get(key);
        return name != null ? name : "another server";
    }

    // ================================ Block captures ================================

    /**
     * Generic right-click state capture. Re-reads the clicked block one
     * tick later and broadcasts its BlockData if it changed (doors,
     * trapdoors, levers, repeaters, etc.).
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        if (!isEnabled()) return;
        // Left-clicks, clicks in the air and physical presses end here; only right-clicks on a
        // block are diffed.
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        Block b = event.getClickedBlock();
        if (b == null || b.getWorld() == null) return;
        // Skip container / furniture blocks. They have their own capture
        // paths (e.g. #onInventoryClose) and opening their GUI isn't a
        // state change worth broadcasting.
        if (isContainerLike(b.getType())) return;
        String worldName = b.getWorld().getName();
        int x = b.getX(), y = b.getY(), z = b.getZ();
        // The BlockData string and the Material are snapshotted now, before the interaction has
        // taken effect, to compare with what the cell holds one tick later.
        String beforeData = b.getBlockData().getAsString();
        Material beforeType = b.getType();
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";

        // Runs one tick later so the block reflects the interaction; the lambda reads the cell
        // again by its saved coordinates.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                Block now = b.getWorld().getBlockAt(x, y, z);
                Material nowType = now.getType();
                String afterData = now.getBlockData().getAsString();
                // An unchanged block, such as a right-click on plain stone, sends nothing.
                if (nowType == beforeType && afterData.equals(beforeData)) return;
                // A block that became air is not sent from here; the receiving place branch would
                // ignore an AIR material anyway.
                if (nowType == Material.AIR && beforeType != Material.AIR) return;
                BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
                if (sidecar != null) sidecar.record(worldName, x, y, z, afterData, "interact", playerName);
                // Sent as place with a D: prefix so the receiver parses the full BlockData,
                // including properties such as open or facing, instead of setting only the
                // material.
                network.publishBlockEvent("place", worldName, x, y, z,
                        nowType.getKey().toString(), playerName, "D:" + afterData);
                // Bisected partner sync: if the interacted block is one half
                // of a 2-block pair (e.g. a door), broadcast the other half's
                // live state too.
                BlockData nowData = now.getBlockData();
                if (nowData instanceof org.bukkit.block.data.Bisected) {
                    org.bukkit.block.data.Bisected bisected =
                            (org.bukkit.block.data.Bisected) nowData;
                    // A BOTTOM half has its partner one block up and a TOP half one block down;
                    // the lower half of a door at y 64 pairs with y 65.
                    int otherY = (bisected.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM)
                            ? y + 1 : y - 1;
                    Block other = now.getWorld().getBlockAt(x, otherY, z);
                    // The partner is sent only if it has the same material and Bisected data, and
                    // its live state at this moment is what peers receive.
                    if (other.getType() == nowType
                            && other.getBlockData() instanceof org.bukkit.block.data.Bisected) {
                        String otherData = other.getBlockData().getAsString();
                        if (sidecar != null) sidecar.record(worldName, x, otherY, z,
                                otherData, "interact", playerName);
                        network.publishBlockEvent("place", worldName, x, otherY, z,
                                nowType.getKey().toString(), playerName, "D:" + otherData);
                    }
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[BlockEventSync] interact state capture failed: " + t.getMessage());
            }
        }, 1L);
    }

    /**
     * Lectern book capture — fires on right-clicking a lectern while
     * holding a book. Captures the book at slot 0 one tick later and
     * broadcasts so peers render the same book on their lecterns.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteractLectern(org.bukkit.event.player.PlayerInteractEvent event) {
        if (!isEnabled()) return;
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        Block b = event.getClickedBlock();
        if (b == null || b.getType() != Material.LECTERN) return;
        if (b.getWorld() == null) return;
        // Only act if the player is holding a book (empty-hand interact
        // doesn't change the book).
        org.bukkit.inventory.ItemStack held = event.getPlayer().getInventory().getItemInMainHand();
        org.bukkit.inventory.ItemStack offhand = event.getPlayer().getInventory().getItemInOffHand();
        // A writable or written book in either the main or the off hand qualifies; clicks without
        // one end here, and book removal is sent by onPlayerTakeLecternBook instead.
        boolean hasBookInHand = isBookItem(held) || isBookItem(offhand);
        if (!hasBookInHand) return;

        String worldName = b.getWorld().getName();
        int x = b.getX(), y = b.getY(), z = b.getZ();
        String playerName = event.getPlayer().getName();
        // Delay 1 tick so the book transfers to the lectern inventory
        // before we capture its contents.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                // The world is looked up by name again inside the task; if it is no longer loaded,
                // the lookup yields null and nothing is sent.
                Block now = Bukkit.getWorld(worldName) != null
                        ? Bukkit.getWorld(worldName).getBlockAt(x, y, z)
                        : null;
                if (now == null || now.getType() != Material.LECTERN) return;
                org.bukkit.block.BlockState nowState = now.getState();
                if (!(nowState instanceof org.bukkit.block.Lectern)) return;
                org.bukkit.block.Lectern lectern = (org.bukkit.block.Lectern) nowState;
                // Slot 0 is the lectern's book slot. If it is still empty after the tick, the book
                // did not land and nothing is sent.
                org.bukkit.inventory.ItemStack book = lectern.getInventory().getItem(0);
                if (book == null || book.getType().isAir()) return;
                String bookB64 = serializeSingleStack(book);
                if (bookB64 == null) return;
                BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
                if (sidecar != null) {
                    // The sidecar row carries the serialized stack behind an L marker, the same
                    // form the receive path and its unloaded-chunk branch write for lectern
                    // actions.
                    sidecar.record(worldName, x, y, z, now.getBlockData().getAsString(),
                            "place", playerName, "L" + bookB64);
                }
                network.publishBlockEvent("lectern", worldName, x, y, z,
                        "minecraft:lectern", playerName, bookB64);
            } catch (Throwable t) {
                plugin.getLogger().warning("[BlockEventSync/lectern] book capture failed: " + t.getMessage());
            }
        }, 1L);
    }

    /** Debounce key — last bookshelf push time per (world,x,y,z) to suppress spam. */
    private final java.util.Map<String, Long> lastBookshelfPushMs = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Clicks on the same shelf less than 100 ms after the last accepted click are dropped. The
     * accepted click's capture, one tick later, still reports whatever the shelf holds by then.
     */
    private static final long BOOKSHELF_PUSH_DEBOUNCE_MS = 100L;

    /**
     * Chiseled bookshelf capture on right-click. No "must be holding a
     * book" gate: players may remove books with empty hands. Debounced to
     * at most one push per block per 100 ms.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteractChiseledBookshelf(org.bukkit.event.player.PlayerInteractEvent event) {
        if (!isEnabled()) return;
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        Block b = event.getClickedBlock();
        if (b == null || b.getType() != Material.CHISELED_BOOKSHELF) return;
        if (b.getWorld() == null) return;
        String worldName = b.getWorld().getName();
        int x = b.getX(), y = b.getY(), z = b.getZ();
        // Debounce
        String key = worldName + ":" + x + "," + y + "," + z;
        long now = System.currentTimeMillis();
        // Keyed per shelf as world:x,y,z, e.g. world:10,64,-3. The accepted time is stored before
        // the capture is scheduled, and entries stay in the map after use.
        Long last = lastBookshelfPushMs.get(key);
        // Example: after a click accepted at t = 1000, a click at 1050 is dropped, while one at
        // 1100 is accepted because 1100 - 1000 is not below 100.
        if (last != null && now - last < BOOKSHELF_PUSH_DEBOUNCE_MS) return;
        lastBookshelfPushMs.put(key, now);

        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                Block liveBlock = Bukkit.getWorld(worldName) != null
                        ? Bukkit.getWorld(worldName).getBlockAt(x, y, z) : null;
                if (liveBlock == null || liveBlock.getType() != Material.CHISELED_BOOKSHELF) return;
                org.bukkit.block.BlockState liveState = liveBlock.getState();
                if (!(liveState instanceof org.bukkit.block.ChiseledBookshelf)) return;
                org.bukkit.block.ChiseledBookshelf shelf =
                        (org.bukkit.block.ChiseledBookshelf) liveState;
                // The whole shelf inventory is sent, not just the slot that changed, so the
                // receiver can overwrite its shelf to match.
                org.bukkit.inventory.ItemStack[] contents = shelf.getInventory().getContents();
                // The same serialized form feeds both the sidecar row, behind an H marker that
                // sets it apart from container (C) and lectern (L) payloads, and the network
                // payload, where it travels unprefixed.
                String base64 = serializeInventoryContents(contents);
                if (base64 == null) return;
                BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
                if (sidecar != null) {
                    // Recorded with the shelf's current BlockData, which carries its occupied-slot
                    // properties, together with the contents extra.
                    sidecar.record(worldName, x, y, z, liveBlock.getBlockData().getAsString(),
                            "place", playerName, "H" + base64);
                }
                network.publishBlockEvent("bookshelf", worldName, x, y, z,
                        "minecraft:chiseled_bookshelf", playerName, base64);
            } catch (Throwable t) {
                plugin.getLogger().warning("[BlockEventSync/bookshelf] capture failed: " + t.getMessage());
            }
        }, 1L);
    }

    /** Bed broadcast on a successful enter (occupied state changes). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerBedEnter(org.bukkit.event.player.PlayerBedEnterEvent event) {
        if (!isEnabled()) return;
        // Only a successful entry changes the bed's occupied state; failed attempts send nothing.
        if (event.getBedEnterResult() != org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult.OK) return;
        broadcastBedPair(event.getBed(), event.getPlayer() != null ? event.getPlayer().getName() : "");
    }

    /** Bed broadcast on leave. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerBedLeave(org.bukkit.event.player.PlayerBedLeaveEvent event) {
        if (!isEnabled()) return;
        broadcastBedPair(event.getBed(), event.getPlayer() != null ? event.getPlayer().getName() : "");
    }

    /**
     * Bed two-block sync. Beds are 2-block structures (HEAD + FOOT); the
     * event hands us only one of them, so we broadcast the partner too.
     *
     * <p>If THIS is the HEAD, the FOOT is at {@code (x, y, z) - facing};
     * if it&rsquo;s the FOOT, the HEAD is at {@code (x, y, z) + facing}.
     */
    private void broadcastBedPair(Block bed, String playerName) {
        if (bed == null || bed.getWorld() == null) return;
        final String worldName = bed.getWorld().getName();
        final int bx = bed.getX(), by = bed.getY(), bz = bed.getZ();
        // Delay 1 tick so the occupied state has been applied.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                Block here = Bukkit.getWorld(worldName) != null
                        ? Bukkit.getWorld(worldName).getBlockAt(bx, by, bz) : null;
                if (here == null) return;
                // The half reported by the event is sent first, so it still goes out even if the
                // partner lookup below ends early.
                rebroadcastBedBlock(here, playerName);
                // Also rebroadcast the PARTNER block (other bed half).
                BlockData hereData = here.getBlockData();
                if (hereData instanceof org.bukkit.block.data.type.Bed) {
                    org.bukkit.block.data.type.Bed bd = (org.bukkit.block.data.type.Bed) hereData;
                    org.bukkit.block.BlockFace facing = bd.getFacing();
                    int dx = 0, dz = 0;
                    // A bed's facing points from foot to head, so the partner is one step along
                    // it; facing NORTH gives dz = -1 and EAST gives dx = 1.
                    switch (facing) {
                        case NORTH: dz = -1; break;
                        case SOUTH: dz = 1; break;
                        case EAST:  dx = 1; break;
                        case WEST:  dx = -1; break;
                        // Any facing other than the four horizontal ones skips the partner; the
                        // half reported by the event has already been sent.
                        default: return;
                    }
                    // Seen from the HEAD, the foot lies behind, so the offset is negated: a HEAD
                    // at (0, 64, 0) facing NORTH has its FOOT at (0, 64, 1).
                    if (bd.getPart() == org.bukkit.block.data.type.Bed.Part.HEAD) {
                        dx = -dx;
                        dz = -dz;
                    }
                    Block other = here.getWorld().getBlockAt(bx + dx, by, bz + dz);
                    rebroadcastBedBlock(other, playerName);
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[BlockEventSync/bed] occupied sync failed: " + t.getMessage());
            }
        }, 1L);
    }

    /**
     * Sidecar-record + bridge-broadcast a single bed block&rsquo;s current
     * BlockData. Skips non-{@link org.bukkit.block.data.type.Bed} blocks.
     */
    private void rebroadcastBedBlock(Block b, String playerName) {
        if (b == null || b.getWorld() == null) return;
        // A cell that no longer holds a bed, for example one broken during the tick, is skipped
        // here, so callers can pass the computed partner without checking it first.
        if (!(b.getBlockData() instanceof org.bukkit.block.data.type.Bed)) return;
        String blockData = b.getBlockData().getAsString();
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        if (sidecar != null) {
            sidecar.record(b.getWorld().getName(), b.getX(), b.getY(), b.getZ(),
                    blockData, "place", playerName);
        }
        network.publishBlockEvent("place", b.getWorld().getName(),
                b.getX(), b.getY(), b.getZ(), b.getType().getKey().toString(), playerName != null ? playerName : "", "D:" + blockData);
    }

    /**
     * Lectern book taken. We broadcast with empty data so remote lecterns
     * clear their slot.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTakeLecternBook(org.bukkit.event.player.PlayerTakeLecternBookEvent event) {
        if (!isEnabled()) return;
        org.bukkit.block.Lectern lectern = event.getLectern();
        if (lectern == null || lectern.getLocation() == null) return;
        if (lectern.getLocation().getWorld() == null) return;
        org.bukkit.Location loc = lectern.getLocation();
        String worldName = loc.getWorld().getName();
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        if (sidecar != null) {
            // The row keeps the lectern's BlockData with a null extra, so no book is stored for
            // the cell; the empty data string sent below tells peers to clear their slot.
            sidecar.record(worldName, x, y, z,
                    lectern.getBlock().getBlockData().getAsString(),
                    "place", playerName, null);
        }
        network.publishBlockEvent("lectern", worldName, x, y, z,
                "minecraft:lectern", playerName, "");
    }

    /** True for writable_book / written_book items. */
    private static boolean isBookItem(org.bukkit.inventory.ItemStack stack) {
        if (stack == null || stack.getType() == null) return false;
        Material m = stack.getType();
        return m == Material.WRITABLE_BOOK || m == Material.WRITTEN_BOOK;
    }

    /** Containers a player right-clicks expecting GUI — vanilla state itself barely changes. */
    private static boolean isContainerLike(Material m) {
        // Used only by onPlayerInteract. The list is explicit, so block types not named here,
        // lecterns for example, still go through the generic one-tick diff.
        if (m == null) return false;
        switch (m) {
            case CHEST: case TRAPPED_CHEST: case BARREL: case ENDER_CHEST:
            case HOPPER: case DROPPER: case DISPENSER:
            case FURNACE: case BLAST_FURNACE: case SMOKER:
            case BREWING_STAND:
            case SHULKER_BOX: case WHITE_SHULKER_BOX: case ORANGE_SHULKER_BOX:
            case MAGENTA_SHULKER_BOX: case LIGHT_BLUE_SHULKER_BOX: case YELLOW_SHULKER_BOX:
            case LIME_SHULKER_BOX: case PINK_SHULKER_BOX: case GRAY_SHULKER_BOX:
            case LIGHT_GRAY_SHULKER_BOX: case CYAN_SHULKER_BOX: case PURPLE_SHULKER_BOX:
            case BLUE_SHULKER_BOX: case BROWN_SHULKER_BOX: case GREEN_SHULKER_BOX:
            case RED_SHULKER_BOX: case BLACK_SHULKER_BOX:
            case CRAFTING_TABLE: case ANVIL: case CHIPPED_ANVIL: case DAMAGED_ANVIL:
            case ENCHANTING_TABLE: case GRINDSTONE: case SMITHING_TABLE:
            case LOOM: case STONECUTTER: case CARTOGRAPHY_TABLE: case FLETCHING_TABLE:
            case BEACON:
                return true;
            default:
                return false;
        }
    }

    // ================================ fluid buckets ================================

    /**
     * Bucket empty = player pours a fluid. One tick later the block at the
     * clicked face holds the fluid; we capture its BlockData and broadcast.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (!isEnabled()) return;
        Block b = event.getBlockClicked();
        if (b == null || b.getWorld() == null) return;
        // The fluid is expected in the cell on the clicked face, not in the clicked block; a click
        // on the top face of a block at y 63 reads y 64 a tick later.
        Block placed = b.getRelative(event.getBlockFace());
        String worldName = placed.getWorld().getName();
        int x = placed.getX(), y = placed.getY(), z = placed.getZ();
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                // Whatever the cell holds after the tick is sent as place, even air if the fluid
                // did not stay; the receiving place branch ignores AIR.
                Block now = placed.getWorld().getBlockAt(x, y, z);
                String data = now.getBlockData().getAsString();
                BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
                if (sidecar != null) sidecar.record(worldName, x, y, z, data, "bucket", playerName);
                network.publishBlockEvent("place", worldName, x, y, z,
                        now.getType().getKey().toString(), playerName, "D:" + data);
            } catch (Throwable t) {
                plugin.getLogger().warning("[BlockEventSync] bucket empty capture failed: " + t.getMessage());
            }
        }, 1L);
    }

    /**
     * Bucket fill = player scoops a fluid. Broadcast a break if the cell is
     * now AIR, otherwise the new BlockData (e.g. a drained waterlogged block).
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (!isEnabled()) return;
        Block b = event.getBlockClicked();
        if (b == null || b.getWorld() == null) return;
        String worldName = b.getWorld().getName();
        int x = b.getX(), y = b.getY(), z = b.getZ();
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                Block now = b.getWorld().getBlockAt(x, y, z);
                String data = now.getBlockData().getAsString();
                BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
                if (sidecar != null) sidecar.record(worldName, x, y, z, data, "bucket", playerName);
                // Air means the fluid was scooped out and is sent as break with empty data.
                // Anything else, such as a block that lost its waterlogging, is sent as place with
                // its full BlockData.
                network.publishBlockEvent(now.getType() == Material.AIR ? "break" : "place",
                        worldName, x, y, z,
                        now.getType().getKey().toString(), playerName,
                        now.getType() == Material.AIR ? "" : "D:" + data);
            } catch (Throwable t) {
                plugin.getLogger().warning("[BlockEventSync] bucket fill capture failed: " + t.getMessage());
            }
        }, 1L);
    }

    /**
     * {@link org.bukkit.event.hanging.HangingPlaceEvent} fires when an item
     * frame or painting is placed. Broadcasts the entity type, the placer
     * and the attached face.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangingPlace(org.bukkit.event.hanging.HangingPlaceEvent event) {
        if (!isEnabled()) return;
        org.bukkit.entity.Hanging h = event.getEntity();
        if (h == null) return;
        Block b = event.getBlock();
        if (b == null || b.getWorld() == null) return;
        String typeKey = h.getType().getKey().toString();
        // NORTH is used when the event reports no face; the receiver's parseFace falls back to the
        // same value for names it cannot parse.
        String face = event.getBlockFace() != null ? event.getBlockFace().name() : "NORTH";
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        // Anchor to the hanging entity's block position so peers spawn it in the right cell.
        org.bukkit.Location at = h.getLocation();
        // The hanging entity's own cell is sent rather than the block it hangs on; the receiver
        // spawns at that cell's centre, and entity_update and entity_break match frames by their
        // block position.
        network.publishBlockEvent("entity_place", at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                typeKey, playerName, face);
    }

    /**
     * Generic EntityPlace for decoration entities — armor stands,
     * end crystals, boats, minecarts. Hanging entities are handled by
     * {@link #onHangingPlace}.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPlace(org.bukkit.event.entity.EntityPlaceEvent event) {
        if (!isEnabled()) return;
        Entity e = event.getEntity();
        if (e == null || e.getLocation().getWorld() == null) return;
        EntityType et = e.getType();
        org.bukkit.Location at = e.getLocation();
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        // Only decoration-set types are sent; other placeable entities are ignored.
        if (isDecorationEntity(et)) {
            // The data is empty because the receiver needs only the type key and the cell. It
            // skips the spawn if an entity of that type already sits within one block of the cell
            // centre.
            network.publishBlockEvent("entity_place", at.getWorld().getName(),
                    at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                    et.getKey().toString(), playerName, "");
        }
    }

    /**
     * Mob spawn broadcaster — forwards the position + type of
     * intentionally spawned creatures (spawn eggs, breeding, built golems,
     * commands, etc.) so the peer can spawn a matching instance.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawnBroadcast(org.bukkit.event.entity.CreatureSpawnEvent event) {
        if (!isEnabled()) return;

        // Only broadcast intentional spawns. Natural-world spawns are NOT
        // broadcast — each peer generates its own, and broadcasting them
        // would cascade.
        org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        switch (reason) {
            case SPAWNER_EGG:
            case BREEDING:
            case EGG:
            case BUILD_IRONGOLEM:
            case BUILD_SNOWMAN:
            case BUILD_WITHER:
            case INFECTION:
            case CURED:
            case COMMAND:
                break;
            default:
                return;  // natural / unintentional — don't broadcast
        }

        // A golem built from blocks or a villager cured on this server is reproduced on peers,
        // while spawner, natural and generation spawns end in the default case above.
        org.bukkit.entity.LivingEntity e = event.getEntity();
        if (e == null) return;
        org.bukkit.Location at = e.getLocation();
        if (at.getWorld() == null) return;
        // P:<fractionalX>|<fractionalY>|<fractionalZ>|<yaw>|N:<nonce>
        // The nonce keeps two spawns in the same block from looking
        // identical on the wire.
        String nonce = Long.toHexString(java.util.concurrent.ThreadLocalRandom.current().nextLong());
        // The offsets are fractions inside the block, e.g. x = -3.75 gives block -4 and fraction
        // 0.25, and the receiver adds them back to the event coordinates. The yaw follows as the
        // fourth field.
        String fracData = "P:" + (at.getX() - at.getBlockX())
                + "|" + (at.getY() - at.getBlockY())
                + "|" + (at.getZ() - at.getBlockZ())
                + "|" + at.getYaw()
                + "|N:" + nonce;
        // The player slot is left empty for mob spawns; the receiving branch logs msg.player() as
        // it arrives.
        network.publishBlockEvent("mob_spawn", at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                e.getType().getKey().toString(), "", fracData);
        // This flag defaults to true, so each broadcast spawn is logged unless
        // network.replication.debug is set to false.
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[BlockSync/mob_spawn PUB] reason=" + reason
                    + " type=" + e.getType().getKey()
                    + " @ " + at.getWorld().getName()
                    + " " + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ());
        }
    }

    /**
     * {@link org.bukkit.event.entity.EntityDeathEvent} handler for the
     * decoration-entity set ({@link #isDecorationEntity}). Emits
     * {@code entity_break}, attributed to the killing player if any.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDecorationDeath(org.bukkit.event.entity.EntityDeathEvent event) {
        if (!isEnabled()) return;
        Entity e = event.getEntity();
        if (e == null) return;
        if (!isDecorationEntity(e.getType())) return;
        org.bukkit.Location at = e.getLocation();
        if (at.getWorld() == null) return;
        String who = "";
        // The killer comes from the last damage cause. Deaths without an entity damager, and kills
        // by a non-player entity (including projectiles, where the damager is the projectile), go
        // out with an empty name.
        if (e.getLastDamageCause() instanceof org.bukkit.event.entity.EntityDamageByEntityEvent) {
            org.bukkit.event.entity.EntityDamageByEntityEvent dbe =
                    (org.bukkit.event.entity.EntityDamageByEntityEvent) e.getLastDamageCause();
            if (dbe.getDamager() instanceof org.bukkit.entity.Player) {
                who = ((org.bukkit.entity.Player)dbe.getDamager()).getName();
            }
        }
        network.publishBlockEvent("entity_break", at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                e.getType().getKey().toString(), who, "");
    }

    /**
     * Boat / minecart destruction. Emits {@code entity_break} so peers
     * remove their copy; receive-side removal is a no-op when nothing
     * matches.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleDestroy(org.bukkit.event.vehicle.VehicleDestroyEvent event) {
        if (!isEnabled()) return;
        org.bukkit.entity.Vehicle v = event.getVehicle();
        if (v == null || v.getLocation().getWorld() == null) return;
        EntityType vehicleType = v.getType();
        if (!isDecorationEntity(vehicleType)) return;
        org.bukkit.Location at = v.getLocation();
        // A null or non-player attacker yields an empty name.
        String who = event.getAttacker() instanceof org.bukkit.entity.Player
                ? ((org.bukkit.entity.Player)event.getAttacker()).getName() : "";
        network.publishBlockEvent("entity_break", at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                vehicleType.getKey().toString(), who, "");
    }

    /**
     * Block ignition (flint-and-steel, fireball, lava, lightning). The
     * resulting block state is re-read one tick later and broadcast via
     * the generic {@code place} path. Other causes (e.g. spread) are
     * cascades and are skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockIgnite(org.bukkit.event.block.BlockIgniteEvent event) {
        if (!isEnabled()) return;
        switch (event.getCause()) {
            case FLINT_AND_STEEL:
            case FIREBALL:
            case LAVA:
            case LIGHTNING:
                break;
            default:
                return;
        }
        Block b = event.getBlock();
        if (b == null || b.getWorld() == null) return;
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        int bx = b.getX(), by = b.getY(), bz = b.getZ();
        String worldName = b.getWorld().getName();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Block now = Bukkit.getWorld(worldName) != null
                    ? Bukkit.getWorld(worldName).getBlockAt(bx, by, bz) : null;
            // The ignited state is read a tick later; a cell that is air by then sends nothing.
            // Unlike most tasks in this class, this one has no try/catch of its own.
            if (now == null || now.getType() == Material.AIR) return;
            String bd = now.getBlockData().getAsString();
            BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
            if (sidecar != null) sidecar.record(worldName, bx, by, bz, bd, "place", playerName);
            network.publishBlockEvent("place", worldName, bx, by, bz,
                    now.getType().getKey().toString(), playerName, "D:" + bd);
        }, 1L);
    }

    /**
     * TNT primed. Broadcasts a {@code tnt_prime} event whose data is the
     * prime cause; the receive side spawns a mirror TNTPrimed entity.
     * The TNT block itself is recorded as air in the local sidecar.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTNTPrime(org.bukkit.event.block.TNTPrimeEvent event) {
        if (!isEnabled()) return;
        Block b = event.getBlock();
        if (b == null || b.getWorld() == null) return;
        // A missing cause is sent as UNKNOWN.
        String cause = event.getCause() != null ? event.getCause().name() : "UNKNOWN";
        String primerName = "";
        // The priming-entity lookup is wrapped so that a failure there leaves the primer empty and
        // publishing continues.
        try {
            Entity primer = event.getPrimingEntity();
            if (primer instanceof org.bukkit.entity.Player) {
                primerName = ((org.bukkit.entity.Player) primer).getName();
            }
        } catch (Throwable ignored) {}
        // Published before the sidecar write. The receiver removes its TNT block and spawns a
        // mirror entity whose explosion onEntityExplode cancels, so peers lose blocks only through
        // the break events the origin explosion sends.
        network.publishBlockEvent("tnt_prime", b.getWorld().getName(),
                b.getX(), b.getY(), b.getZ(),
                "minecraft:tnt", primerName, "C:" + cause);
        // The TNT cell is recorded as air with action break, attributed to the priming player or
        // to "tnt_prime" when no player primed it.
        BlockMutationSidecar sc = plugin.getBlockMutationSidecar();
        if (sc != null) {
            sc.record(b.getWorld().getName(), b.getX(), b.getY(), b.getZ(),
                    "minecraft:air", "break",
                    primerName.isEmpty() ? "tnt_prime" : primerName);
        }
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[BlockEventSync/tnt_prime] TNT primed @ "
                    + b.getX() + "," + b.getY() + "," + b.getZ()
                    + " cause=" + cause
                    + " primer=" + (primerName.isEmpty() ? "n/a" : primerName));
        }
    }

    /**
     * Bone-meal fertilization. The event hands us a list of
     * {@link org.bukkit.block.BlockState BlockStates}; each gets emitted
     * as its own {@code place} event with the new BlockData string.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFertilize(org.bukkit.event.block.BlockFertilizeEvent event) {
        if (!isEnabled()) return;
        java.util.List<org.bukkit.block.BlockState> affected = event.getBlocks();
        if (affected == null || affected.isEmpty()) return;
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        // Each listed state is the state the growth will set, so its BlockData is sent at once
        // without waiting a tick; null states and states without a world are skipped.
        for (org.bukkit.block.BlockState st : affected) {
            if (st == null || st.getWorld() == null) continue;
            String bd = st.getBlockData().getAsString();
            if (sidecar != null) sidecar.record(st.getWorld().getName(),
                    st.getX(), st.getY(), st.getZ(), bd, "place", playerName);
            network.publishBlockEvent("place", st.getWorld().getName(),
                    st.getX(), st.getY(), st.getZ(),
                    st.getType().getKey().toString(), playerName, "D:" + bd);
        }
    }

    /**
     * Tree / structure grow. Mirrors {@link #onBlockFertilize}'s
     * per-BlockState broadcast shape.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStructureGrow(org.bukkit.event.world.StructureGrowEvent event) {
        if (!isEnabled()) return;
        // Only player-caused growth propagates; natural growth happens
        // independently on every peer.
        if (event.getPlayer() == null) return;
        // Every listed state, saplings, logs and leaves alike, becomes its own place event
        // carrying the growing player's name.
        java.util.List<org.bukkit.block.BlockState> blocks = event.getBlocks();
        if (blocks == null || blocks.isEmpty()) return;
        String playerName = event.getPlayer().getName();
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        for (org.bukkit.block.BlockState st : blocks) {
            if (st == null || st.getWorld() == null) continue;
            String bd = st.getBlockData().getAsString();
            if (sidecar != null) sidecar.record(st.getWorld().getName(),
                    st.getX(), st.getY(), st.getZ(), bd, "place", playerName);
            network.publishBlockEvent("place", st.getWorld().getName(),
                    st.getX(), st.getY(), st.getZ(),
                    st.getType().getKey().toString(), playerName, "D:" + bd);
        }
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[BlockEventSync/structure_grow] " + playerName
                    + " grew structure — " + blocks.size() + " block(s) broadcast");
        }
    }

    /**
     * This set gates vehicle_pos broadcasts, entity_place, decoration deaths and vehicle
     * destruction. Hanging entities are not in it and go through onHangingPlace and
     * onHangingBreak. Matching by enum name accepts both spellings of renamed constants, such as
     * END_CRYSTAL and ENDER_CRYSTAL.
     */
    private static boolean isDecorationEntity(EntityType et) {
        if (et == null) return false;
        String n = et.name();
        // Armor stands, end crystals and every boat / minecart variant.
        // Matched by name so constants missing in the running version
        // don't break compilation.
        switch (n) {
            case "ARMOR_STAND":
            case "END_CRYSTAL":
            case "ENDER_CRYSTAL":       // legacy alias
            case "BOAT":
            case "CHEST_BOAT":
            case "OAK_BOAT":
            case "SPRUCE_BOAT":
            case "BIRCH_BOAT":
            case "JUNGLE_BOAT":
            case "ACACIA_BOAT":
            case "DARK_OAK_BOAT":
            case "MANGROVE_BOAT":
            case "CHERRY_BOAT":
            case "BAMBOO_RAFT":
            case "MINECART":
            case "CHEST_MINECART":
            case "COMMAND_BLOCK_MINECART":
            case "FURNACE_MINECART":
            case "HOPPER_MINECART":
            case "SPAWNER_MINECART":
            case "TNT_MINECART":
                return true;
            default:
                return false;
        }
    }

    /**
     * Right-click an item frame to rotate it or put an item in. Peeks at
     * the post-click item + rotation on the next tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteractEntity(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        if (!isEnabled()) return;
        // Only item frames are handled; glow item frames are ItemFrame subtypes, pass this check
        // and keep their own type key.
        if (!(event.getRightClicked() instanceof org.bukkit.entity.ItemFrame)) return;
        org.bukkit.entity.ItemFrame frame = (org.bukkit.entity.ItemFrame) event.getRightClicked();
        // The block coordinates are fixed now, before the tick, and the receiver updates the frame
        // whose block position equals them.
        int x = frame.getLocation().getBlockX();
        int y = frame.getLocation().getBlockY();
        int z = frame.getLocation().getBlockZ();
        String worldName = frame.getWorld().getName();
        String entityKey = frame.getType().getKey().toString();
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                // A frame removed during the tick is skipped.
                if (!frame.isValid()) return;
                // Rotation travels as its enum ordinal, NONE being 0 and CLOCKWISE_45 being 1. The
                // receiver indexes Rotation.values() with it, so both sides must share that enum
                // order.
                int rot = frame.getRotation().ordinal();
                String itemB64 = "";
                org.bukkit.inventory.ItemStack item = frame.getItem();
                if (item != null && item.getType() != Material.AIR) {
                    // The item is packed as a one-slot array so the receiver can use the array
                    // deserializer; an empty frame leaves the part after the separator empty, and
                    // the receiver then clears its frame.
                    itemB64 = serializeInventoryContents(new org.bukkit.inventory.ItemStack[] { item });
                    if (itemB64 == null) itemB64 = "";
                }
                // Example data: "2|" for rotation ordinal 2 and no item, or the ordinal, a pipe
                // and the Base64 array when the frame holds something.
                String data = rot + "|" + itemB64;
                network.publishBlockEvent("entity_update", worldName, x, y, z,
                        entityKey, playerName, data);
            } catch (Throwable t) {
                plugin.getLogger().warning("[BlockEventSync] entity_update capture failed: " + t.getMessage());
            }
        }, 1L);
    }

    /**
     * Armor-stand equipment changes. Broadcast the post-change equipment
     * state so remote stands match. Uses the same base64 wire format as
     * containers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onArmorStandManipulate(org.bukkit.event.player.PlayerArmorStandManipulateEvent event) {
        if (!isEnabled()) return;
        org.bukkit.entity.ArmorStand stand = event.getRightClicked();
        if (stand == null || stand.getWorld() == null) return;
        int x = stand.getLocation().getBlockX();
        int y = stand.getLocation().getBlockY();
        int z = stand.getLocation().getBlockZ();
        String worldName = stand.getWorld().getName();
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        // Delay 1 tick — post-equip state is what we want for remote replay.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                // A stand removed during the tick is skipped.
                if (!stand.isValid()) return;
                // Slots: 0 helmet, 1 chest, 2 legs, 3 boots, 4 mainhand, 5 offhand.
                org.bukkit.inventory.ItemStack[] slots = new org.bukkit.inventory.ItemStack[] {
                        stand.getEquipment().getHelmet(),
                        stand.getEquipment().getChestplate(),
                        stand.getEquipment().getLeggings(),
                        stand.getEquipment().getBoots(),
                        stand.getEquipment().getItemInMainHand(),
                        stand.getEquipment().getItemInOffHand() };
                // Null slots are written as null objects and come back as null, which the receiver
                // passes to the equipment setters for that slot. On failure this method returns an
                // empty string, which the receiver ignores.
                String b64 = serializeInventoryContents(slots);
                if (b64 == null) b64 = "";
                network.publishBlockEvent("armorstand_equip", worldName, x, y, z,
                        "minecraft:armor_stand", playerName, b64);
            } catch (Throwable t) {
                plugin.getLogger().warning("[BlockEventSync] armorstand equip capture failed: " + t.getMessage());
            }
        }, 1L);
    }

    // ================================ player projectiles ================================

    /**
     * Shooter broadcast — player fires a bow / crossbow, we capture the
     * projectile&rsquo;s position + velocity and propagate so remote
     * servers can spawn matching projectiles.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityShootBow(org.bukkit.event.entity.EntityShootBowEvent event) {
        if (!isEnabled()) return;
        // Only player shooters are sent; arrows shot by mobs stay local.
        if (!(event.getEntity() instanceof org.bukkit.entity.Player)) return;
        org.bukkit.entity.Player shooter = (org.bukkit.entity.Player) event.getEntity();
        // getProjectile is the launched entity itself, whatever its type, and publishProjectile
        // decides what to send.
        Entity proj = event.getProjectile();
        if (proj == null) return;
        publishProjectile(proj, shooter);
    }

    /**
     * Player-launched non-arrow projectiles (snowballs, eggs, pearls,
     * potions, tridents, ...). Arrows are skipped here because
     * {@link #onEntityShootBow} already handles them.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(org.bukkit.event.entity.ProjectileLaunchEvent event) {
        if (!isEnabled()) return;
        org.bukkit.entity.Projectile proj = event.getEntity();
        if (proj == null) return;
        if (!(proj.getShooter() instanceof org.bukkit.entity.Player)) return;
        if (proj instanceof org.bukkit.entity.AbstractArrow) return; // handled by EntityShootBowEvent
        publishProjectile(proj, (org.bukkit.entity.Player) proj.getShooter());
    }

    /**
     * Only the projectile's block cell and velocity travel. The receiver spawns at the cell
     * centre, so the start point can differ from the launch point by up to half a block on each
     * axis.
     */
    private void publishProjectile(Entity proj, org.bukkit.entity.Player shooter) {
        if (proj.getLocation().getWorld() == null) return;
        // FishHook needs a player owner on the receive side — skip it.
        if (proj instanceof org.bukkit.entity.FishHook) return;
        org.bukkit.util.Vector v = proj.getVelocity();
        // Pack velocity as "dx,dy,dz".
        org.bukkit.Location at = proj.getLocation();
        // Four decimals with Locale.ROOT keep '.' as the decimal mark, so the receiver's comma
        // split yields exactly three numbers; velocity (1.5, 0.25, -2) becomes
        // "1.5000,0.2500,-2.0000".
        String data = String.format(java.util.Locale.ROOT, "%.4f,%.4f,%.4f", v.getX(), v.getY(), v.getZ());
        network.publishBlockEvent("projectile", at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                proj.getType().getKey().toString(),
                shooter != null ? shooter.getName() : "", data);
    }

    // ================================ pistons ================================

    /**
     * Pistons MOVE blocks. For each moved block we emit a place marker at
     * its DESTINATION followed by a break marker at its SOURCE.
     *
     * <p>Gated by config {@code network.block-sync.pistons-enabled}
     * (default OFF) because busy piston farms generate many mutations.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(org.bukkit.event.block.BlockPistonExtendEvent event) {
        if (!isEnabled()) return;
        // Defaults to off, so with the key unset neither extend nor retract is sent.
        if (!plugin.getConfig().getBoolean("network.block-sync.pistons-enabled", false)) return;
        publishPistonMove(event.getBlocks(), event.getDirection(), "piston-extend");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(org.bukkit.event.block.BlockPistonRetractEvent event) {
        if (!isEnabled()) return;
        if (!plugin.getConfig().getBoolean("network.block-sync.pistons-enabled", false)) return;
        publishPistonMove(event.getBlocks(), event.getDirection(), "piston-retract");
    }

    /**
     * Blocks are read in their source cells during the event, before they move, so each BlockData
     * read here is the data that will arrive at the destination.
     */
    private void publishPistonMove(java.util.List<Block> movedBlocks,
                                    org.bukkit.block.BlockFace direction, String label) {
        if (movedBlocks == null || movedBlocks.isEmpty() || direction == null) return;
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        // Unit offsets of the move direction, e.g. EAST gives (1, 0, 0) and UP gives (0, 1, 0).
        int dx = direction.getModX();
        int dy = direction.getModY();
        int dz = direction.getModZ();
        // Cells that another moved block lands in; no break is sent for those.
        java.util.Set<Long> destinations = new java.util.HashSet<>();
        // The first pass collects every destination so the second can tell which sources are
        // refilled. Example: blocks at x 1 and 2 pushed EAST give destinations {2, 3}; x 1 gets a
        // break, while x 2 does not because block 1 lands there.
        for (Block s : movedBlocks) {
            if (s != null) destinations.add(packCoord(s.getX() + dx, s.getY() + dy, s.getZ() + dz));
        }
        for (Block src : movedBlocks) {
            if (src == null || src.getWorld() == null) continue;
            int sx = src.getX(), sy = src.getY(), sz = src.getZ();
            int tx = sx + dx, ty = sy + dy, tz = sz + dz;
            String bd = src.getBlockData().getAsString();
            // Sidecar rows from this method carry the label (piston-extend or piston-retract) as
            // their action instead of place, with an empty player.
            String worldName = src.getWorld().getName();
            // 1) Record and publish the PLACE at the destination (the new location).
            if (sidecar != null) sidecar.record(worldName, tx, ty, tz, bd, label, "");
            // The place event carries the source block's material and full BlockData at the
            // destination cell.
            network.publishBlockEvent("place", worldName, tx, ty, tz,
                    src.getType().getKey().toString(), "", "D:" + bd);
            // 2) Record and publish the BREAK at the source (the old location), unless another
            //    moved block lands there.
            if (!destinations.contains(packCoord(sx, sy, sz))) {
                if (sidecar != null) sidecar.record(worldName, sx, sy, sz, "minecraft:air", label, "");
                network.publishBlockEvent("break", worldName, sx, sy, sz,
                        "minecraft:air", "", "");
            }
        }
    }

    // ================================ hanging-entity breaks ================================

    /**
     * Painting/item-frame destruction, from any source. Emits an
     * {@code entity_break} event, attributed to the removing player if any.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangingBreak(org.bukkit.event.hanging.HangingBreakEvent event) {
        if (!isEnabled()) return;
        org.bukkit.entity.Hanging h = event.getEntity();
        if (h == null || h.getLocation().getWorld() == null) return;
        String typeKey = h.getType().getKey().toString();
        String who = "";
        // Only the by-entity variant carries a remover; plain HangingBreakEvent instances and
        // non-player removers give an empty name.
        if (event instanceof org.bukkit.event.hanging.HangingBreakByEntityEvent) {
            org.bukkit.event.hanging.HangingBreakByEntityEvent hbbe =
                    (org.bukkit.event.hanging.HangingBreakByEntityEvent) event;
            if (hbbe.getRemover() instanceof Player) {
                who = ((Player) hbbe.getRemover()).getName();
            }
        }
        org.bukkit.Location at = h.getLocation();
        network.publishBlockEvent("entity_break", at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                typeKey, who, "");
    }

    /**
     * Sends a place event with the placed block's full BlockData while the event fires, then adds
     * extra state: banner patterns or pot sherds through captureAndPublishBlockEntityNbt, and the
     * neighbouring half of a newly joined double chest. Multi-block placements take the separate
     * branch below and return early.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isEnabled()) return;
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        // BlockMultiPlaceEvent fires when a player places a multi-block
        // structure in one action; the full list lives on
        // getReplacedBlockStates(). Broadcast each.
        if (event instanceof BlockMultiPlaceEvent) {
            // The sidecar is fetched once for the whole multi-place loop.
            BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
            // Each replaced state is used only for its position; the live block there is read, so
            // the data sent is the newly placed block, not the one it replaced.
            for (org.bukkit.block.BlockState replaced : ((BlockMultiPlaceEvent) event).getReplacedBlockStates()) {
                Block rb = replaced.getBlock();
                if (rb == null || rb.getWorld() == null) continue;
                String blockData = rb.getBlockData().getAsString();
                if (sidecar != null) sidecar.record(rb.getWorld().getName(),
                        rb.getX(), rb.getY(), rb.getZ(), blockData, "place", playerName);
                network.publishBlockEvent("place", rb.getWorld().getName(),
                        rb.getX(), rb.getY(), rb.getZ(),
                        rb.getType().getKey().toString(), playerName, "D:" + blockData);
            }
            // Returning here skips the banner, pot and chest-pairing steps for multi-block
            // placements.
            return;
        }
        Block b = event.getBlockPlaced();
        if (b == null || b.getWorld() == null) return;
        String blockData = b.getBlockData().getAsString();
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        if (sidecar != null) {
            sidecar.record(b.getWorld().getName(), b.getX(), b.getY(), b.getZ(),
                    blockData, "place", playerName);
        }
        network.publishBlockEvent("place", b.getWorld().getName(),
                b.getX(), b.getY(), b.getZ(), b.getType().getKey().toString(), playerName, "D:" + blockData);
        // Banners and decorated pots carry state that BlockData can't
        // represent; capture and publish it on a dedicated action.
        captureAndPublishBlockEntityNbt(b, playerName, sidecar);
        // Double-chest pairing: placing a chest next to another changes the
        // partner's BlockData (SINGLE → LEFT/RIGHT) without an event, so
        // re-broadcast any paired horizontal neighbour of the same type.
        if (b.getBlockData() instanceof org.bukkit.block.data.type.Chest) {
            org.bukkit.block.data.type.Chest placedChest =
                    (org.bukkit.block.data.type.Chest) b.getBlockData();
            // A SINGLE chest has no partner to update. LEFT or RIGHT means it joined a neighbour,
            // whose own data also changed from SINGLE.
            if (placedChest.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE) {
                int[][] horiz = { {1,0}, {-1,0}, {0,1}, {0,-1} };
                for (int[] d : horiz) {
                    // All four horizontal neighbours are checked instead of deriving the partner
                    // from the facing; every same-type neighbour that is not SINGLE is sent, which
                    // includes the new partner.
                    Block n = b.getWorld().getBlockAt(b.getX() + d[0], b.getY(), b.getZ() + d[1]);
                    if (n.getType() != b.getType()) continue;
                    if (!(n.getBlockData() instanceof org.bukkit.block.data.type.Chest)) continue;
                    org.bukkit.block.data.type.Chest nChest =
                            (org.bukkit.block.data.type.Chest) n.getBlockData();
                    if (nChest.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) continue;
                    String nData = n.getBlockData().getAsString();
                    if (sidecar != null) sidecar.record(n.getWorld().getName(),
                            n.getX(), n.getY(), n.getZ(), nData, "place", playerName);
                    network.publishBlockEvent("place", n.getWorld().getName(),
                            n.getX(), n.getY(), n.getZ(),
                            n.getType().getKey().toString(), playerName, "D:" + nData);
                }
            }
        }
    }

    /**
     * Records and sends the broken cell as air at once, then one tick later runs reconcileBreak
     * around it and, for chests, re-sends the neighbours whose pairing changed. The coordinates,
     * world and broken type are captured during the event because the delayed lambda runs after
     * the block is gone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!isEnabled()) return;
        Block b = event.getBlock();
        if (b == null || b.getWorld() == null) return;

        // Update local sidecar synchronously so a reboot can't re-apply
        // the deleted block.
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        World world = b.getWorld();
        int bx = b.getX(), by = b.getY(), bz = b.getZ();
        // A missing player becomes null for the sidecar and an empty string on the wire.
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : null;
        if (sidecar != null) {
            String worldName = world.getName();
            sidecar.record(worldName, bx, by, bz, "minecraft:air", "break", playerName);
        }
        network.publishBlockEvent("break", world.getName(), bx, by, bz, "minecraft:air", playerName != null ? playerName : "", "");

        // Type of the block being broken, read before it turns into AIR.
        Material brokenType = b.getType();
        // 1 tick after the break: reconcile orphan sidecar rows around the
        // broken cell, then re-broadcast a surviving double-chest partner
        // whose BlockData flipped back to SINGLE.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The sidecar is fetched again at run time; if none is available then, reconcileBreak
            // returns without work.
            reconcileBreak(world, bx, by, bz, plugin.getBlockMutationSidecar(), playerName);
            Material bt = brokenType;
            // Only chests re-pair: a surviving former partner now reads SINGLE, and peers still
            // hold it as LEFT or RIGHT.
            if (bt == Material.CHEST || bt == Material.TRAPPED_CHEST) {
                int[][] horiz = { {1,0}, {-1,0}, {0,1}, {0,-1} };
                BlockMutationSidecar sc = plugin.getBlockMutationSidecar();
                for (int[] d : horiz) {
                    Block n = world.getBlockAt(bx + d[0], by, bz + d[1]);
                    // Every same-type neighbour is re-sent, paired or not, because the former
                    // partner has already reverted to SINGLE and can no longer be told apart from
                    // an unrelated chest.
                    if (n.getType() == bt) {
                        String nData = n.getBlockData().getAsString();
                        if (sc != null) sc.record(world.getName(), n.getX(), n.getY(), n.getZ(),
                                nData, "place", playerName);
                        network.publishBlockEvent("place", world.getName(),
                                n.getX(), n.getY(), n.getZ(),
                                n.getType().getKey().toString(), playerName != null ? playerName : "", "D:" + nData);
                    }
                }
            }
        }, 1L);
    }

    /**
     * Block drops. Each dropped item is tagged with its own UUID in the
     * {@code block_drop_id} PDC and broadcast as a {@code block_drop}
     * carrying velocity, offset, a nonce and the serialized stack, so peers
     * can spawn a non-pickupable mirror.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDropItem(BlockDropItemEvent event) {
        if (!isEnabled()) return;
        Block b = event.getBlock();
        if (b == null || b.getWorld() == null) return;
        List<Item> items = event.getItems();
        if (items == null || items.isEmpty()) return;
        String worldName = b.getWorld().getName();
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        int bx = b.getX(), by = b.getY(), bz = b.getZ();
        // A fresh Random per event supplies the nonces; 6 random bytes encode to exactly 8 Base64
        // characters, so dropping padding removes nothing.
        Random rng = new Random();
        int broadcast = 0;
        for (Item itemEntity : items) {
            if (itemEntity == null) continue;
            ItemStack stack = itemEntity.getItemStack();
            if (stack == null || stack.getType().isAir()) continue;
            // The stack is serialized alone, not as an array, and the receiver reads it with
            // deserializeSingleStack.
            String itemB64 = serializeSingleStack(stack);
            if (itemB64 == null) continue;
            Vector v = itemEntity.getVelocity();
            Location at = itemEntity.getLocation();
            // Offsets are relative to the broken block's corner, e.g. an item at x 10.5 above
            // block 10 gives 0.5000; the receiver adds them to the event coordinates.
            double fx = at.getX() - bx, fy = at.getY() - by, fz = at.getZ() - bz;
            byte[] nonceBytes = new byte[6];
            rng.nextBytes(nonceBytes);
            String nonce = Base64.getEncoder().withoutPadding().encodeToString(nonceBytes);
            // The origin item's own UUID becomes the shared id. It is stamped on the origin here
            // and on every peer's mirror, and a pickup anywhere broadcasts it.
            UUID originUuid = itemEntity.getUniqueId();
            try {
                itemEntity.getPersistentDataContainer()
                        .set(blockDropKey(), PersistentDataType.STRING, originUuid.toString());
            } catch (Throwable t) {
                // A failed tag still lets the drop be broadcast; only the pickup message for this
                // item is lost, because onPlayerPickupBlockDrop acts only on tagged items.
                plugin.getLogger().warning("[BlockEventSync/block_drop] PDC tag failed on origin item: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            // Format: U:<origin-uuid>|V:<vx,vy,vz>|P:<fx,fy,fz>|N:<nonce>|I:<base64-stack>
            String data = "U:" + originUuid
                    + "|V:" + String.format(Locale.ROOT, "%.4f,%.4f,%.4f", v.getX(), v.getY(), v.getZ())
                    + "|P:" + String.format(Locale.ROOT, "%.4f,%.4f,%.4f", fx, fy, fz)
                    + "|N:" + nonce
                    + "|I:" + itemB64;
            // The stack's material key fills the key slot; the receiver rebuilds the item from the
            // I: field and does not read that slot.
            network.publishBlockEvent("block_drop", worldName, bx, by, bz,
                    stack.getType().getKey().toString(), playerName, data);
            broadcast++;
        }
        if (broadcast > 0 && plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[BlockEventSync/block_drop] " + broadcast + " drop(s) from "
                    + b.getType().getKey().asString() + " @ " + worldName + " " + bx + "," + by + "," + bz
                    + " — broadcast to peers");
        }
    }

    /**
     * Serialize a single stack as a Base64 string via
     * BukkitObjectOutputStream. Returns null on failure.
     */
    private String serializeSingleStack(org.bukkit.inventory.ItemStack stack) {
        // Writes the stack as one object with no count prefix, unlike serializeInventoryContents,
        // so each format must be read by its matching deserializer. Lectern books and block drops
        // use this one.
        try {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            try (org.bukkit.util.io.BukkitObjectOutputStream oos = new org.bukkit.util.io.BukkitObjectOutputStream(baos)) {
                oos.writeObject(stack);
            }
            // toByteArray runs after the try-with-resources has closed oos, so the object stream's
            // buffered bytes are already in baos.
            return java.util.Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Throwable t) {
            plugin.getLogger().warning("[BlockEventSync/block_drop] stack serialize failed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * If the just-placed block is a banner or decorated pot, serialize the
     * state BlockData alone can&rsquo;t represent and broadcast it on a
     * dedicated {@code banner} / {@code pot} action. The local sidecar row
     * gets the same payload, Base64-encoded behind a {@code B} / {@code P}
     * marker.
     */
    private void captureAndPublishBlockEntityNbt(Block b, String playerName, BlockMutationSidecar sidecar) {
        try {
            org.bukkit.block.BlockState state = b.getState();
            String nbtPayload = null;
            String action = null;
            // The zero marker is never used: when neither type matches, the null payload returns
            // before it is read.
            char marker = 0;
            if (state instanceof org.bukkit.block.Banner) {
                org.bukkit.block.Banner banner = (org.bukkit.block.Banner) state;
                nbtPayload = serializeBannerState(banner);
                action = "banner";
                marker = 'B';
            } else if (state instanceof org.bukkit.block.DecoratedPot) {
                org.bukkit.block.DecoratedPot pot = (org.bukkit.block.DecoratedPot) state;
                nbtPayload = serializeDecoratedPotState(pot);
                action = "pot";
                marker = 'P';
            }
            // Blocks that are neither banners nor decorated pots end here without a second record
            // or publish.
            if (nbtPayload == null || action == null) return;
            String worldName = b.getWorld().getName();
            String blockData = b.getBlockData().getAsString();
            if (sidecar != null) {
                // The sidecar stores the payload Base64-encoded behind the marker, while the wire
                // carries it as plain text. The unloaded-chunk branch of onNetworkBlockEvent
                // encodes received payloads the same way, so rows look alike whichever route wrote
                // them.
                String sidecarNbt = marker + java.util.Base64.getEncoder()
                        .encodeToString(nbtPayload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // A second record for the same cell follows the plain place row onBlockPlace just
                // wrote, this time with the B or P extra.
                sidecar.record(worldName, b.getX(), b.getY(), b.getZ(),
                        blockData, "place", playerName, sidecarNbt);
            }
            network.publishBlockEvent(action, worldName,
                    b.getX(), b.getY(), b.getZ(), b.getType().getKey().toString(),
                    playerName != null ? playerName : "", nbtPayload);
        } catch (Throwable t) {
            plugin.getLogger().warning("[BlockEventSync/nbt] capture failed @ "
                    + b.getX() + "," + b.getY() + "," + b.getZ()
                    + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Serialize a banner's base color and pattern list.
     * Layout: {@code BASE_COLOR|patternKey:COLOR|patternKey:COLOR|...}.
     * Deserialised in {@link #applyBannerPayload}.
     */
    private String serializeBannerState(org.bukkit.block.Banner banner) {
        StringBuilder sb = new StringBuilder();
        org.bukkit.DyeColor base = banner.getBaseColor();
        // A missing base colour is written as WHITE.
        sb.append(base != null ? base.name() : "WHITE");
        java.util.List<org.bukkit.block.banner.Pattern> patterns = banner.getPatterns();
        if (patterns != null) {
            for (org.bukkit.block.banner.Pattern p : patterns) {
                if (p == null) continue;
                org.bukkit.block.banner.PatternType pt = p.getPattern();
                org.bukkit.DyeColor c = p.getColor();
                if (pt == null || c == null) continue;
                String key;
                // If getKey throws, the pattern's toString is used instead; applyBannerPayload
                // resolves entries only through the banner-pattern registry, so such an entry may
                // be dropped on replay.
                try { key = pt.getKey().toString(); }
                catch (Throwable t) { key = pt.toString(); }
                // Each layer is appended as |key:COLOUR after the base colour, e.g.
                // RED|minecraft:stripe_bottom:BLACK for a red banner with one black layer.
                sb.append('|').append(key).append(':').append(c.name());
            }
        }
        return sb.toString();
    }

    /**
     * Serialize a decorated pot's 4 side decorations into a compact
     * pipe-separated material list: {@code front|back|left|right}.
     */
    private String serializeDecoratedPotState(org.bukkit.block.DecoratedPot pot) {
        java.util.Map<org.bukkit.block.DecoratedPot.Side, org.bukkit.Material> sherds;
        try {
            // A failing getSherds returns null, and the caller then sends nothing for the pot.
            sherds = pot.getSherds();
        } catch (Throwable t) {
            return null;
        }
        String front = materialName(sherds.get(org.bukkit.block.DecoratedPot.Side.FRONT));
        String back = materialName(sherds.get(org.bukkit.block.DecoratedPot.Side.BACK));
        String left = materialName(sherds.get(org.bukkit.block.DecoratedPot.Side.LEFT));
        String right = materialName(sherds.get(org.bukkit.block.DecoratedPot.Side.RIGHT));
        // Order FRONT, BACK, LEFT, RIGHT, matching indices 0 to 3 in applyDecoratedPotPayload,
        // e.g. ARCHER_POTTERY_SHERD|BRICK|BRICK|BRICK for a pot with one decorated front.
        return front + "|" + back + "|" + left + "|" + right;
    }

    private static String materialName(org.bukkit.Material m) {
        // BRICK is written for a side with no entry, and parseSherd maps empty or unknown names
        // back to BRICK, so plain sides survive the round trip.
        return m != null ? m.name() : "BRICK";
    }

    /**
     * Re-apply a banner payload onto an already-placed banner block.
     * Called from the {@code banner} replay branch. Returns false if the
     * block isn&rsquo;t a banner or the payload is empty.
     */
    boolean applyBannerPayload(Block block, String payload) {
        if (payload == null || payload.isEmpty()) return false;
        org.bukkit.block.BlockState state = block.getState();
        if (!(state instanceof org.bukkit.block.Banner)) return false;
        org.bukkit.block.Banner banner = (org.bukkit.block.Banner) state;
        // Splitting with limit -1 keeps empty trailing entries: "RED|" yields two parts, the
        // second skipped as malformed. A plain "RED" leaves the banner with no patterns.
        String[] parts = payload.split("\\|", -1);
        if (parts.length < 1) return false;
        try {
            // An unknown base colour name keeps the banner's current base, but the patterns are
            // still replaced.
            org.bukkit.DyeColor base = org.bukkit.DyeColor.valueOf(parts[0]);
            banner.setBaseColor(base);
        } catch (IllegalArgumentException ignore) {}
        java.util.List<org.bukkit.block.banner.Pattern> patterns =
                new java.util.ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            String entry = parts[i];
            int colon = entry.indexOf(':');
            // Entries without a colon, or with it first or last, are skipped.
            if (colon <= 0 || colon == entry.length() - 1) continue;
            String keyStr = entry.substring(0, colon);
            String colorStr = entry.substring(colon + 1);
            org.bukkit.block.banner.PatternType pt = null;
            try {
                org.bukkit.NamespacedKey key = org.bukkit.NamespacedKey.fromString(keyStr);
                if (key != null) pt = org.bukkit.Registry.BANNER_PATTERN.get(key);
            } catch (Throwable ignore) {}
            if (pt == null) continue;
            try {
                org.bukkit.DyeColor c = org.bukkit.DyeColor.valueOf(colorStr);
                patterns.add(new org.bukkit.block.banner.Pattern(c, pt));
            } catch (IllegalArgumentException ignore) {}
        }
        // The new list replaces the old one wholesale, so layers that failed to parse are lost
        // rather than kept from before.
        banner.setPatterns(patterns);
        // update(true, false) forces the state onto the block even if its type changed, without
        // applying physics.
        banner.update(true, false);
        return true;
    }

    /**
     * Re-apply a decorated-pot payload. Returns false for malformed input.
     */
    boolean applyDecoratedPotPayload(Block block, String payload) {
        if (payload == null || payload.isEmpty()) return false;
        org.bukkit.block.BlockState state = block.getState();
        if (!(state instanceof org.bukkit.block.DecoratedPot)) return false;
        org.bukkit.block.DecoratedPot pot = (org.bukkit.block.DecoratedPot) state;
        String[] parts = payload.split("\\|", -1);
        // Fewer than four fields is rejected; fields beyond the fourth are ignored.
        if (parts.length < 4) return false;
        try {
            pot.setSherd(org.bukkit.block.DecoratedPot.Side.FRONT, parseSherd(parts[0]));
            pot.setSherd(org.bukkit.block.DecoratedPot.Side.BACK, parseSherd(parts[1]));
            pot.setSherd(org.bukkit.block.DecoratedPot.Side.LEFT, parseSherd(parts[2]));
            pot.setSherd(org.bukkit.block.DecoratedPot.Side.RIGHT, parseSherd(parts[3]));
        } catch (Throwable t) {
            plugin.getLogger().warning("[BlockEventSync/pot] apply failed: " + t.getMessage());
            return false;
        }
        // Written with force on and physics off, like the banner path.
        pot.update(true, false);
        return true;
    }

    private static org.bukkit.Material parseSherd(String name) {
        // Empty or unknown names fall back to BRICK instead of failing the whole pot.
        if (name == null || name.isEmpty()) return org.bukkit.Material.BRICK;
        try { return org.bukkit.Material.valueOf(name); }
        catch (IllegalArgumentException ignore) { return org.bukkit.Material.BRICK; }
    }

    /**
     * Entity explosions (TNT, creeper, fireball, end crystal, ...) destroy a
     * cluster of blocks. Emit an "air" break at each exploded block so the
     * remote server clears the same area.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(org.bukkit.event.entity.EntityExplodeEvent event) {
        if (!isEnabled()) return;
        // Mirror-TNT suppression: an exploding entity carrying our
        // `mirror_tnt` tag was spawned by the receive-side `tnt_prime`
        // handler — cancel it and don't broadcast.
        if (event.getEntity() != null
                && event.getEntity().getPersistentDataContainer()
                        .has(mirrorTntKey(), org.bukkit.persistence.PersistentDataType.STRING)) {
            // Cancelling keeps the mirror's explosion from destroying blocks on this server; the
            // origin server's own explosion sends the break events.
            event.setCancelled(true);
            return;
        }
        String worldName = event.getLocation().getWorld() != null ? event.getLocation().getWorld().getName() : "";
        // The source becomes e.g. "explosion:creeper", used as the sidecar player field and sent
        // in the player slot; an event without an entity gives "explosion:explosion".
        String source = event.getEntity() != null ? event.getEntity().getType().name().toLowerCase() : "explosion";
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        // At MONITOR the block list is the final set the explosion will destroy after earlier
        // listeners edited it, and each block becomes one sidecar row and one break event.
        for (Block b : event.blockList()) {
            if (b == null || b.getWorld() == null) continue;
            if (sidecar != null) sidecar.record(worldName, b.getX(), b.getY(), b.getZ(),
                    "minecraft:air", "break", "explosion:" + source);
            network.publishBlockEvent("break", worldName,
                    b.getX(), b.getY(), b.getZ(),
                    "minecraft:air", "explosion:" + source, "");
        }
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[BlockEventSync] " + source
                    + " explosion at " + event.getLocation().getBlockX() + "," + event.getLocation().getBlockY() + ","
                    + event.getLocation().getBlockZ() + " — " + event.blockList().size() + " block(s) broadcast");
        }
    }

    /**
     * Block explosions (beds in the Nether / End, respawn anchors). Same
     * per-block break loop; the source marker is the exploding block type.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(org.bukkit.event.block.BlockExplodeEvent event) {
        if (!isEnabled()) return;
        Block src = event.getBlock();
        if (src == null || src.getWorld() == null) return;
        String worldName = src.getWorld().getName();
        // The marker is the exploding block's type name, lowercased, e.g.
        // "explosion:respawn_anchor".
        String explosionSource = "explosion:" + src.getType().name().toLowerCase();
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        for (Block b : event.blockList()) {
            // Every block uses the source block's world name; unlike onEntityExplode, each block's
            // own world is not checked.
            if (b == null) continue;
            if (sidecar != null) sidecar.record(worldName, b.getX(), b.getY(), b.getZ(),
                    "minecraft:air", "break", explosionSource);
            network.publishBlockEvent("break", worldName,
                    b.getX(), b.getY(), b.getZ(),
                    "minecraft:air", explosionSource, "");
        }
    }

    /**
     * Container open. Refuses the open if any of the inventory's locations
     * is locked by a player on another server; otherwise broadcasts a
     * {@code container_lock} for every location the inventory spans.
     * The lock is released by the {@code container_unlock} sent on close,
     * and expires on its own after {@link #LOCK_EXPIRY_MS}.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Runs at HIGH, not MONITOR, because it may cancel the open; ignoreCancelled skips opens
        // that earlier listeners already refused.
        if (!isEnabled()) return;
        if (!plugin.getConfig().getBoolean("network.container-sync.enabled", true)) return;
        // Both container sync and the cross-server lock must be enabled; each defaults to true
        // when absent.
        if (!plugin.getConfig().getBoolean("network.container-sync.cross-server-lock", true)) return;
        if (!(event.getPlayer() instanceof Player)) return;
        Player opener = (Player) event.getPlayer();
        InventoryHolder holder = event.getInventory().getHolder();
        // Inventories without a holder are not locked.
        if (holder == null) return;

        // Collect all location(s) the inventory spans. DoubleChest has two;
        // everything else has one.
        java.util.List<int[]> coords = new java.util.ArrayList<>(2);
        String worldName = null;
        if (holder instanceof org.bukkit.block.DoubleChest) {
            org.bukkit.block.DoubleChest dc = (org.bukkit.block.DoubleChest) holder;
            // Each half adds its own coordinates; a null half is skipped, and the world name comes
            // from whichever half supplies one first.
            org.bukkit.block.Chest left  = (org.bukkit.block.Chest) dc.getLeftSide();
            org.bukkit.block.Chest right = (org.bukkit.block.Chest) dc.getRightSide();
            if (left != null) {
                Location l = left.getLocation();
                worldName = l.getWorld() != null ? l.getWorld().getName() : null;
                coords.add(new int[]{ l.getBlockX(), l.getBlockY(), l.getBlockZ() });
            }
            if (right != null) {
                Location r = right.getLocation();
                if (worldName == null && r.getWorld() != null) worldName = r.getWorld().getName();
                coords.add(new int[]{ r.getBlockX(), r.getBlockY(), r.getBlockZ() });
            }
        } else if (holder instanceof Container) {
            Container c = (Container) holder;
            Location l = c.getLocation();
            if (l == null || l.getWorld() == null) return;
            worldName = l.getWorld().getName();
            coords.add(new int[]{ l.getBlockX(), l.getBlockY(), l.getBlockZ() });
        } else {
            // Holders that are neither double chests nor block containers, such as entity
            // inventories, are never locked.
            return; // not a block container
        }
        if (worldName == null || coords.isEmpty()) return;

        // Refuse the open if ANY of the locations is remotely locked.
        for (int[] c : coords) {
            // One locked location is enough to refuse, so a double chest cannot be opened while
            // either half is held on another server.
            if (isRemoteLocked(worldName, c[0], c[1], c[2])) {
                event.setCancelled(true);
                String holderName = remoteLockHolderName(worldName, c[0], c[1], c[2]);
                try {
                    // If the action-bar call throws, the same text goes to chat with the legacy §
                    // colour code.
                    opener.sendActionBar(Component.text(
                            "\u26A0 Chest is being used by " + holderName + " on another server",
                            NamedTextColor.RED));
                } catch (Throwable t) {
                    // Fallback: plain chat message.
                    opener.sendMessage("§c\u26A0 Chest is being used by " + holderName + " on another server");
                }
                return;
            }
        }

        // No conflict — claim the lock for every coord this inventory spans.
        String playerName = opener.getName();
        // Each coordinate gets its own container_lock, so peers block each half of a double chest
        // separately. Nothing is stored locally, since locks only restrict opens on other servers.
        for (int[] c : coords) {
            Block b = event.getInventory().getLocation() != null
                    ? event.getInventory().getLocation().getWorld().getBlockAt(c[0], c[1], c[2])
                    : null;
            // The material comes from the live block when the inventory reports a location, and
            // defaults to minecraft:chest otherwise.
            String material = b != null ? b.getType().getKey().toString() : "minecraft:chest";
            network.publishBlockEvent("container_lock", worldName, c[0], c[1], c[2],
                    material, playerName, "");
        }
    }

    /**
     * Inventory-close capture. Broadcasts the FINAL contents in a
     * {@code container} event so peers overwrite atomically.
     *
     * <p><b>DoubleChest handling.</b> Both halves are captured and
     * broadcast separately with their own (x,y,z).
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!isEnabled()) return;
        if (!plugin.getConfig().getBoolean("network.container-sync.enabled", true)) return;
        org.bukkit.inventory.Inventory inv = event.getInventory();
        org.bukkit.inventory.InventoryHolder holder = inv.getHolder();
        // Each half is published from its own 27-slot block inventory at its own coordinates,
        // rather than from the combined view, because the receiver writes each half's
        // getBlockInventory separately.
        if (holder instanceof org.bukkit.block.DoubleChest) {
            org.bukkit.block.DoubleChest dc = (org.bukkit.block.DoubleChest) holder;
            org.bukkit.block.Chest left  = (org.bukkit.block.Chest) dc.getLeftSide();
            org.bukkit.block.Chest right = (org.bukkit.block.Chest) dc.getRightSide();
            if (left != null) {
                publishSingleContainer(event, left, left.getBlockInventory().getContents());
            }
            if (right != null) {
                publishSingleContainer(event, right, right.getBlockInventory().getContents());
            }
            return;
        }
        // Single chest: use the block's own inventory, not the viewed one.
        if (holder instanceof org.bukkit.block.Chest) {
            org.bukkit.block.Chest c = (org.bukkit.block.Chest) holder;
            // A single chest also sends getBlockInventory, matching what the receiver's chest
            // branch writes into.
            publishSingleContainer(event, c, c.getBlockInventory().getContents());
            return;
        }
        if (holder instanceof Container) {
            Container c = (Container) holder;
            // Other block containers send the contents of the inventory that was viewed.
            publishSingleContainer(event, c, inv.getContents());
            return;
        }
        // Entity-held inventories (storage minecarts, chest boats, animals).
        // Players are rejected inside publishEntityContainer.
        if (holder instanceof Entity) {
            Entity entityHolder = (Entity) holder;
            publishEntityContainer(event, entityHolder, inv.getContents());
            return;
        }
    }

    /**
     * Sends an entity-held inventory as entity_container, with the exact double coordinates in the
     * payload, because the receiver looks for the nearest same-type entity within 4 blocks of
     * X/Y/Z. Nothing is written to the sidecar, so an update with no matching entity on the peer
     * is simply lost.
     */
    private void publishEntityContainer(InventoryCloseEvent event, Entity entity,
                                         org.bukkit.inventory.ItemStack[] contents) {
        if (entity == null || entity.getLocation() == null) return;
        if (entity.getLocation().getWorld() == null) return;
        if (entity instanceof Player) return; // a player's own inventory isn't replicated here
        String base64 = serializeInventoryContents(contents);
        // An empty string means serialization failed, so nothing is sent.
        if (base64 == null || base64.isEmpty()) return;
        Location loc = entity.getLocation();
        String worldName = loc.getWorld().getName();
        String entityTypeKey = entity.getType().getKey().toString();
        // The origin UUID goes out as U:, but the receiver matches by type and distance and does
        // not read it.
        String originUuid = entity.getUniqueId().toString();
        String playerName = event.getPlayer() != null ? event.getPlayer().getName() : "";
        // Format:
        //   U:<origin-uuid>|T:<entity-type-key>|X:<x>|Y:<y>|Z:<z>|I:<base64-contents>
        String data = "U:" + originUuid
                + "|T:" + entityTypeKey
                + "|X:" + loc.getX()
                + "|Y:" + loc.getY()
                + "|Z:" + loc.getZ()
                + "|I:" + base64;
        network.publishBlockEvent("entity_container", worldName,
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                entityTypeKey, playerName, data);
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[BlockEventSync/entity_container] "
                    + entity.getType() + " " + originUuid
                    + " @ " + worldName + " " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ()
                    + " — " + contents.length + " slots broadcast");
        }
    }

    /**
     * Records the contents to the sidecar behind a C marker, sends a container event with the raw
     * Base64 as data, then sends container_unlock for the same cell if the closing player was its
     * last viewer.
     */
    private void publishSingleContainer(InventoryCloseEvent event, Container c,
                                         org.bukkit.inventory.ItemStack[] contents) {
        Location loc = c.getLocation();
        if (loc == null || loc.getWorld() == null) return;
        String base64 = serializeInventoryContents(contents);
        if (base64 == null || base64.isEmpty()) return;
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        if (sidecar != null) {
            String blockData = c.getBlock().getBlockData().getAsString();
            sidecar.record(loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                    blockData, "place", event.getPlayer() != null ? event.getPlayer().getName() : null,
                    "C" + base64);
        }
        network.publishBlockEvent("container", loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                c.getBlock().getType().getKey().toString(),
                event.getPlayer() != null ? event.getPlayer().getName() : "", base64);
        // Release the lock so peers can re-open; it would otherwise
        // self-expire after LOCK_EXPIRY_MS.
        if (plugin.getConfig().getBoolean("network.container-sync.cross-server-lock", true)
                && event.getInventory().getViewers().stream().allMatch(v -> v.equals(event.getPlayer()))) {
            // allMatch is also true for an empty viewer list; the unlock is skipped only while
            // another player still views this inventory, so such a chest keeps its lock on peers.
            network.publishBlockEvent("container_unlock", loc.getWorld().getName(),
                    loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                    c.getBlock().getType().getKey().toString(),
                    event.getPlayer() != null ? event.getPlayer().getName() : "", "");
        }
    }

    /** Sign text capture. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        if (!isEnabled()) return;
        Block b = event.getBlock();
        if (b == null || b.getWorld() == null) return;
        // Fall back to FRONT if the Side API isn't available.
        org.bukkit.block.sign.Side editedSide;
        try {
            // If getSide is unavailable or throws, the edit is treated as a front-side edit.
            editedSide = event.getSide();
        } catch (Throwable unsupported) {
            editedSide = org.bukkit.block.sign.Side.FRONT;
        }
        // Pack lines into a single "|||"-delimited string.
        StringBuilder lines = new StringBuilder();
        // Side marker — FRONT = "F:", BACK = "B:" — so the replayer
        // re-applies to the correct SignSide.
        lines.append(editedSide == org.bukkit.block.sign.Side.BACK ? "B:" : "F:");
        // Any "|||" inside a line is collapsed to "|", so the separator cannot occur within a line
        // and the receiver's split restores the lines. Example: front lines "Hi", "", "a|||b", ""
        // become F:Hi||||||a|b|||.
        String[] sl = event.getLines();
        for (int i = 0; i < sl.length; i++) {
            if (i > 0) lines.append("|||");
            lines.append(sl[i] != null ? sl[i].replace("|||", "|") : "");
        }
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        if (sidecar != null) {
            // The sidecar holds the packed line string Base64-encoded behind S, the same encoding
            // the receive path applies to incoming sign data.
            String linesBase64 = Base64.getEncoder().encodeToString(lines.toString().getBytes(
                    java.nio.charset.StandardCharsets.UTF_8));
            sidecar.record(b.getWorld().getName(), b.getX(), b.getY(), b.getZ(),
                    b.getBlockData().getAsString(), "place",
                    event.getPlayer() != null ? event.getPlayer().getName() : null, "S" + linesBase64);
        }
        network.publishBlockEvent("sign", b.getWorld().getName(),
                b.getX(), b.getY(), b.getZ(), b.getType().getKey().toString(),
                event.getPlayer() != null ? event.getPlayer().getName() : "",
                lines.toString());
    }

    // ================================ Receive path ================================

    /**
     * Apply an incoming block event from another server.
     *
     * <p>When the target chunk isn&rsquo;t loaded on this peer, block
     * actions are only recorded to the sidecar (no live apply) so the
     * next chunk-load replay picks them up.
     */
    public void onNetworkBlockEvent(NetworkManager.BlockEventMessage msg) {
        // Applies one message from a peer, synchronously, and is the only receive path in this
        // class. Nothing here publishes again, and the tagged mirror TNT and the echo deadline in
        // vehicle_pos keep the local capture paths from sending the applied change back.
        if (msg == null) return;
        // resolveWorld maps the sender's world name to a local world; when it returns null, the
        // message is dropped.
        World w = plugin.resolveWorld(msg.world());
        if (w == null) return;
        // An arithmetic shift by 4 floors, so block x -1 maps to chunk -1 and x 35 to chunk 2.
        int cx = msg.x() >> 4;
        int cz = msg.z() >> 4;
        boolean chunkLoaded = w.isChunkLoaded(cx, cz);
        String action = msg.action();
        // Only these eight actions describe stored block state. Entity, lock, vehicle, drop and
        // projectile actions skip the sidecar-only branch and go on to the switch even when the
        // chunk is not loaded.
        boolean isBlockAction = "place".equals(action) || "break".equals(action)
                || "sign".equals(action) || "container".equals(action)
                || "banner".equals(action) || "pot".equals(action)
                || "lectern".equals(action) || "bookshelf".equals(action);
        if (!chunkLoaded && isBlockAction) {
            BlockMutationSidecar sidecarEarly = plugin.getBlockMutationSidecar();
            if (sidecarEarly != null) {
                // Unpack enough of msg.data() to populate the sidecar row.
                String rawData = msg.data();
                String bdForCache;
                // A D: payload is stored as the BlockData itself and a break as minecraft:air;
                // other actions store the material key, such as minecraft:oak_sign.
                if (rawData != null && rawData.startsWith("D:")) {
                    bdForCache = rawData.substring(2);
                } else if ("break".equals(action)) {
                    bdForCache = "minecraft:air";
                } else {
                    bdForCache = msg.material();
                }
                // The extras use the markers the capture side writes. Container, lectern and
                // bookshelf data are already Base64 and are prefixed directly, while sign, banner
                // and pot text is Base64-encoded first.
                String extra = null;
                if ("container".equals(action) && rawData != null) {
                    extra = "C" + rawData;
                } else if ("sign".equals(action) && rawData != null) {
                    extra = "S" + Base64.getEncoder().encodeToString(rawData.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } else if ("banner".equals(action) && rawData != null) {
                    extra = "B" + Base64.getEncoder().encodeToString(rawData.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } else if ("pot".equals(action) && rawData != null) {
                    extra = "P" + Base64.getEncoder().encodeToString(rawData.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } else if ("lectern".equals(action) && rawData != null) {
                    extra = "L" + rawData;
                } else if ("bookshelf".equals(action) && rawData != null) {
                    extra = "H" + rawData;
                }
                // Every action here, breaks included, is recorded with action "place"; a break is
                // told apart only by its minecraft:air block state.
                sidecarEarly.record(w.getName(), msg.x(), msg.y(), msg.z(),
                        bdForCache, "place", msg.player(), extra);
            }
            // Live replay skipped — chunk isn't loaded.
            return;
        }
        Block b = w.getBlockAt(msg.x(), msg.y(), msg.z());
        BlockMutationSidecar sc = plugin.getBlockMutationSidecar();
        try {
            switch (msg.action()) {
                case "container_lock": {
                    // Cross-server container lock from a remote server,
                    // cached by location until it expires.
                    String key = containerLockKey(msg.world(), msg.x(), msg.y(), msg.z());
                    // Each lock message resets the deadline to now plus 60 s, so a lock that keeps
                    // being re-sent stays alive.
                    remoteContainerLocks.put(key, System.currentTimeMillis() + LOCK_EXPIRY_MS);
                    String holderName = msg.player();
                    // An empty holder name leaves any earlier name for this key in place.
                    if (holderName != null && !holderName.isEmpty()) {
                        remoteLockHolder.put(key, holderName);
                    }
                    return;
                }
                case "container_unlock": {
                    String key = containerLockKey(msg.world(), msg.x(), msg.y(), msg.z());
                    // The lock is removed whoever sent the unlock and whoever holds it.
                    remoteContainerLocks.remove(key);
                    remoteLockHolder.remove(key);
                    return;
                }
                case "place": {
                    Material m = materialFromKey(msg.material());
                    // Unknown keys and AIR place nothing and record nothing; removals arrive as
                    // break.
                    if (m == null || m == Material.AIR) return;
                    // Water / lava need physics ON so they flow; everything
                    // else is placed physics-OFF to avoid cascades.
                    boolean applyPhysics = m == Material.WATER || m == Material.LAVA;
                    boolean applied = false;
                    String rawData = msg.data();
                    // Precise block state: when the capture side shipped a full
                    // BlockData string, parse + apply it. Fall back to setType
                    // when only the material key is usable.
                    if (rawData != null && rawData.startsWith("D:")) {
                        // For example "D:minecraft:oak_door[facing=north,half=lower,open=true]"
                        // sets that exact state. Properties left out of the string take the
                        // block's defaults.
                        String bdStr = rawData.substring(2);
                        try {
                            BlockData parsed = Bukkit.createBlockData(bdStr);
                            b.setBlockData(parsed, applyPhysics);
                            applied = true;
                        } catch (IllegalArgumentException ex) {
                            // A malformed string is logged and the plain material is set instead,
                            // so its properties are lost.
                            plugin.getLogger().warning("[BlockSync] bad blockData '" + bdStr
                                    + "' — falling back to setType");
                        }
                    }
                    if (!applied) {
                        b.setType(m, applyPhysics);
                    }
                    // The row stores what the block actually became after the set, not the
                    // received string.
                    if (sc != null) sc.record(w.getName(), msg.x(), msg.y(), msg.z(),
                            b.getBlockData().getAsString(), "place", msg.player(), null);
                    return;
                }
                case "break": {
                    // Physics is off, so this call does not update neighbours that depend on this
                    // block.
                    b.setType(Material.AIR, false);
                    if (sc != null) sc.record(w.getName(), msg.x(), msg.y(), msg.z(),
                            "minecraft:air", "break", msg.player(), null);
                    return;
                }
                case "sign": {
                    Material m = materialFromKey(msg.material());
                    // A cell holding a different material is first set to the sent one, without
                    // physics, so a sign that has not arrived yet is created before its text is
                    // written.
                    if (m != null && m != b.getType()) b.setType(m, false);
                    BlockState state = b.getState();
                    if (state instanceof org.bukkit.block.Sign) {
                        org.bukkit.block.Sign sign = (org.bukkit.block.Sign) state;
                        // "F:" or "B:" prefix marks which side the edit
                        // applies to; without a prefix we default to FRONT.
                        String raw = msg.data() != null ? msg.data() : "";
                        org.bukkit.block.sign.Side side = org.bukkit.block.sign.Side.FRONT;
                        // Text without a side marker goes to the front.
                        if (raw.startsWith("F:")) { side = org.bukkit.block.sign.Side.FRONT; raw = raw.substring(2); }
                        else if (raw.startsWith("B:")) { side = org.bukkit.block.sign.Side.BACK; raw = raw.substring(2); }
                        String[] lines = raw.split("\\|\\|\\|", -1);
                        org.bukkit.block.sign.SignSide sideRef = sign.getSide(side);
                        // All four lines are written; missing lines become empty and extra ones
                        // are ignored.
                        for (int i = 0; i < 4; i++) sideRef.setLine(i, i < lines.length ? lines[i] : "");
                        sign.update(true);
                    }
                    // The row stores the data with its F: or B: prefix, Base64-encoded behind S,
                    // matching what onSignChange records.
                    if (sc != null && msg.data() != null) {
                        String linesB64 = Base64.getEncoder().encodeToString(msg.data().getBytes(
                                java.nio.charset.StandardCharsets.UTF_8));
                        sc.record(w.getName(), msg.x(), msg.y(), msg.z(),
                                b.getBlockData().getAsString(), "place", msg.player(), "S" + linesB64);
                    }
                    return;
                }
                case "container": {
                    String base64 = msg.data();
                    // An empty payload is ignored without a sidecar row.
                    if (base64 == null || base64.isEmpty()) return;
                    ItemStack[] contents = deserializeInventoryContents(base64);
                    if (contents == null) {
                        // Throttle the warning to once per coord per 60s.
                        long now = System.currentTimeMillis();
                        // The throttle is per cell: a failing cell warns at most once every 60 s,
                        // independently of other cells.
                        String coordKey = msg.world() + ":" + msg.x() + "," + msg.y() + "," + msg.z();
                        Long lastAt = containerDeserializeWarnAt.get(coordKey);
                        if (lastAt == null || now - lastAt > 60_000L) {
                            containerDeserializeWarnAt.put(coordKey, now);
                            // Drop entries older than 10 min so the map
                            // can't grow unbounded.
                            if (containerDeserializeWarnAt.size() > 256) {
                                // Pruning runs only once the map holds more than 256 keys, and
                                // then drops keys last warned more than 10 minutes ago.
                                long cutoff = now - 10 * 60_000L;
                                containerDeserializeWarnAt.entrySet().removeIf(e -> e.getValue() < cutoff);
                            }
                            plugin.getLogger().warning("[BlockSync/container] deserialize FAILED for "
                                    + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z()
                                    + " (further failures for this coord suppressed for 60s)");
                        }
                        // A payload that cannot be decoded is neither applied nor recorded.
                        return;
                    }
                    BlockState state = b.getState();
                    // This first getState is only for the type test; writes go through the
                    // getState(false) call below.
                    if (state instanceof Container) {
                        // Use b.getState(false) so we write into the LIVE
                        // inventory rather than a snapshot copy.
                        BlockState liveState = b.getState(false);
                        org.bukkit.inventory.Inventory inv;
                        // A chest gets its getBlockInventory, this half's 27 slots, matching how
                        // onInventoryClose captured each half.
                        if (liveState instanceof org.bukkit.block.Chest) {
                            inv = ((org.bukkit.block.Chest) liveState).getBlockInventory();
                        } else if (liveState instanceof Container) {
                            inv = ((Container) liveState).getInventory();
                        } else {
                            inv = null;
                        }
                        int countedSlots = 0;
                        // Counted only for the log line; null and air slots are excluded.
                        for (ItemStack s : contents) if (s != null && s.getType() != Material.AIR) countedSlots++;
                        if (inv == null) {
                            plugin.getLogger().info("[BlockSync/container] skip apply — live state not a Container at "
                                    + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z()
                                    + " (type=" + b.getType() + ")");
                        } else try {
                            // On size mismatch, pad/truncate to the live size.
                            if (contents.length == inv.getSize()) {
                                // Equal sizes are applied directly.
                                inv.setContents(contents);
                            } else {
                                // Sizes that differ are copied into a fresh array of the live
                                // size: 27 received into a 9-slot dispenser keeps slots 0 to 8,
                                // and 9 received into a 27-slot chest leaves slots 9 to 26 empty.
                                int n = Math.min(contents.length, inv.getSize());
                                ItemStack[] resized = new ItemStack[inv.getSize()];
                                System.arraycopy(contents, 0, resized, 0, n);
                                inv.setContents(resized);
                            }
                            plugin.getLogger().info("[BlockSync/container] applied " + countedSlots
                                    + " non-air slot(s) to " + b.getType()
                                    + " at " + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z() + " (live)");
                        } catch (Throwable t) {
                            plugin.getLogger().warning("[BlockSync/container] setContents threw: "
                                    + t.getClass().getSimpleName() + ": " + t.getMessage());
                        }
                    } else {
                        plugin.getLogger().info("[BlockSync/container] skip apply — block at "
                                + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z()
                                + " is " + b.getType() + " (not a Container). Recording to sidecar for replay on chunk load.");
                    }
                    // Always record to the sidecar so the chunk-load replay
                    // picks up the contents.
                    if (sc != null) sc.record(w.getName(), msg.x(), msg.y(), msg.z(),
                            b.getBlockData().getAsString(), "place",
                            msg.player(), "C" + base64);
                    return;
                }
                case "banner": {
                    // Apply directly if the block is a banner; the sidecar
                    // row lets the chunk-load replay re-apply it otherwise.
                    String payload = msg.data();
                    if (payload == null || payload.isEmpty()) return;
                    // Returns false while the cell is not a banner, for example before its place
                    // event has arrived; the sidecar row below keeps the payload either way.
                    boolean applied = applyBannerPayload(b, payload);
                    if (!applied && plugin.getConfig().getBoolean("network.replication.debug", true)) {
                        plugin.getLogger().info("[BlockSync/banner] live apply skipped at "
                                + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z()
                                + " — block is " + b.getType()
                                + "; queued for chunk-load replay.");
                    }
                    if (sc != null) {
                        // Stored Base64-encoded behind B, the same form
                        // captureAndPublishBlockEntityNbt writes on the origin server.
                        String b64 = Base64.getEncoder().encodeToString(
                                payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        sc.record(w.getName(), msg.x(), msg.y(), msg.z(),
                                b.getBlockData().getAsString(), "place",
                                msg.player(), "B" + b64);
                    }
                    return;
                }
                case "pot": {
                    // Decorated-pot sherd payload. Same flow as banner.
                    String payload = msg.data();
                    if (payload == null || payload.isEmpty()) return;
                    // Returns false for a cell that is not a decorated pot or for a payload with
                    // fewer than four fields; the sidecar row is written regardless.
                    boolean applied = applyDecoratedPotPayload(b, payload);
                    if (!applied && plugin.getConfig().getBoolean("network.replication.debug", true)) {
                        plugin.getLogger().info("[BlockSync/pot] live apply skipped at "
                                + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z()
                                + " — block is " + b.getType()
                                + "; queued for chunk-load replay.");
                    }
                    if (sc != null) {
                        String b64 = Base64.getEncoder().encodeToString(
                                payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        sc.record(w.getName(), msg.x(), msg.y(), msg.z(),
                                b.getBlockData().getAsString(), "place",
                                msg.player(), "P" + b64);
                    }
                    return;
                }
                case "lectern": {
                    // Book payload is base64 of a single ItemStack; an empty
                    // payload clears the lectern.
                    String base64 = msg.data();
                    // Changes go into the snapshot inventory and are then pushed with update(true,
                    // false); editing the snapshot alone would not reach the world.
                    BlockState state = b.getState();
                    if (state instanceof org.bukkit.block.Lectern) {
                        org.bukkit.block.Lectern lectern = (org.bukkit.block.Lectern) state;
                        try {
                            if (base64 != null && !base64.isEmpty()) {
                                ItemStack book = deserializeSingleStack(base64);
                                // A book that cannot be decoded leaves the lectern as it was, but
                                // the payload is still recorded below.
                                if (book != null) {
                                    lectern.getSnapshotInventory().setItem(0, book);
                                }
                            } else {
                                // An empty payload clears every slot of the lectern inventory.
                                lectern.getSnapshotInventory().clear();
                            }
                            lectern.update(true, false);
                        } catch (Throwable t) {
                            plugin.getLogger().warning("[BlockSync/lectern] apply failed: "
                                    + t.getClass().getSimpleName() + ": " + t.getMessage());
                        }
                    }
                    // Sidecar record ("" payload means remote removed the book).
                    if (sc != null && base64 != null) {
                        // A null payload writes no row, while an empty one writes a row without an
                        // extra, so no book is stored for the cell.
                        sc.record(w.getName(), msg.x(), msg.y(), msg.z(),
                                b.getBlockData().getAsString(), "place",
                                msg.player(), base64.isEmpty() ? null : "L" + base64);
                    }
                    return;
                }
                case "bookshelf": {
                    // Full contents payload for a chiseled bookshelf.
                    String base64 = msg.data();
                    if (base64 == null || base64.isEmpty()) return;
                    ItemStack[] contents = deserializeInventoryContents(base64);
                    // If decoding fails, nothing is applied, but the raw payload is still recorded
                    // below.
                    if (contents != null) {
                        BlockState state = b.getState();
                        if (state instanceof org.bukkit.block.ChiseledBookshelf) {
                            org.bukkit.block.ChiseledBookshelf shelf =
                                    (org.bukkit.block.ChiseledBookshelf) state;
                            try {
                                org.bukkit.inventory.Inventory inv = shelf.getSnapshotInventory();
                                // Always copies into a fresh array sized to the shelf inventory, so
                                // extra received slots are dropped.
                                int n = Math.min(contents.length, inv.getSize());
                                ItemStack[] resized = new ItemStack[inv.getSize()];
                                System.arraycopy(contents, 0, resized, 0, n);
                                inv.setContents(resized);
                                // The snapshot is forced onto the block without physics, as in the
                                // lectern branch.
                                shelf.update(true, false);
                            } catch (Throwable t) {
                                plugin.getLogger().warning("[BlockSync/bookshelf] apply failed: "
                                        + t.getClass().getSimpleName() + ": " + t.getMessage());
                            }
                        } else if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                            plugin.getLogger().info("[BlockSync/bookshelf] skip apply at "
                                    + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z()
                                    + " — block is " + b.getType() + "; queued for chunk-load replay.");
                        }
                    }
                    // Always record to sidecar regardless of live-apply result.
                    if (sc != null) {
                        sc.record(w.getName(), msg.x(), msg.y(), msg.z(),
                                b.getBlockData().getAsString(), "place",
                                msg.player(), "H" + base64);
                    }
                    return;
                }
                case "entity_container": {
                    // Entity-held inventory. Matched to the nearest local
                    // entity of the same type within 4 blocks of (X,Y,Z);
                    // no match means the contents are dropped.
                    String rawData = msg.data();
                    if (rawData == null || rawData.isEmpty()) return;
                    // Fields are found by prefix rather than position, so their order does not
                    // matter, and U: is not read.
                    String[] parts = rawData.split("\\|", -1);
                    String entityTypeKey = null;
                    String itemsB64 = null;
                    // These defaults, the event cell's centre (cell 10 gives 10.5), stand in for
                    // any X, Y or Z field that is missing or unparsable.
                    double ex = msg.x() + 0.5, ey = msg.y() + 0.5, ez = msg.z() + 0.5;
                    for (String seg : parts) {
                        if (seg.startsWith("T:")) entityTypeKey = seg.substring(2);
                        else if (seg.startsWith("I:")) itemsB64 = seg.substring(2);
                        else if (seg.startsWith("X:")) try { ex = Double.parseDouble(seg.substring(2)); } catch (NumberFormatException ignored) {}
                        else if (seg.startsWith("Y:")) try { ey = Double.parseDouble(seg.substring(2)); } catch (NumberFormatException ignored) {}
                        else if (seg.startsWith("Z:")) try { ez = Double.parseDouble(seg.substring(2)); } catch (NumberFormatException ignored) {}
                    }
                    if (itemsB64 == null || entityTypeKey == null) return;
                    ItemStack[] contents = deserializeInventoryContents(itemsB64);
                    if (contents == null) return;
                    // Picks the nearest entity of the type within a 4-block box around X/Y/Z; of
                    // two chest minecarts side by side, the closer one receives the contents.
                    Entity target = findEntityByTypeAt(w, ex, ey, ez, entityTypeKey, 4.0);
                    if (target == null) {
                        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                            plugin.getLogger().info("[BlockSync/entity_container] no match @ "
                                    + msg.world() + " " + ex + "," + ey + "," + ez
                                    + " type=" + entityTypeKey
                                    + " — peer entity not placed yet?");
                        }
                        return;
                    }
                    // A matched entity that holds no inventory is left untouched.
                    if (target instanceof org.bukkit.inventory.InventoryHolder) {
                        org.bukkit.inventory.InventoryHolder eh = (org.bukkit.inventory.InventoryHolder) target;
                        org.bukkit.inventory.Inventory einv = eh.getInventory();
                        try {
                            // Contents are always copied into a fresh array of the target's size:
                            // 27 received slots into a 5-slot hopper minecart keep slots 0 to 4.
                            int n = Math.min(contents.length, einv.getSize());
                            ItemStack[] resized = new ItemStack[einv.getSize()];
                            System.arraycopy(contents, 0, resized, 0, n);
                            einv.setContents(resized);
                            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                                plugin.getLogger().info("[BlockSync/entity_container] applied "
                                        + n + " slots to " + target.getType()
                                        + " @ " + msg.world() + " " + ex + "," + ey + "," + ez);
                            }
                        } catch (Throwable t) {
                            plugin.getLogger().warning("[BlockSync/entity_container] setContents failed: "
                                    + t.getClass().getSimpleName() + ": " + t.getMessage());
                        }
                    }
                    return;
                }
                case "tnt_prime": {
                    // Peer primed TNT: remove the local TNT block and spawn
                    // a mirror TNTPrimed tagged with `mirror_tnt`, so our own
                    // onEntityExplode cancels its explosion instead of
                    // re-broadcasting it.
                    try {
                        // The TNT block is removed only if it is still present; a cell that
                        // already changed is left alone, but the mirror still spawns.
                        if (b.getType() == Material.TNT) {
                            b.setType(Material.AIR, false);
                            if (sc != null) {
                                sc.record(w.getName(), msg.x(), msg.y(), msg.z(),
                                        "minecraft:air", "break", msg.player(), null);
                            }
                        }
                        // Centred on the cell on x and z, at the block's base height.
                        Location spawnLoc = b.getLocation().add(0.5, 0.0, 0.5);
                        // The spawn callback runs before the entity joins the world, so the
                        // mirror_tnt tag and the fuse are set before any explosion listener can
                        // see it.
                        org.bukkit.entity.TNTPrimed tnt = w.spawn(spawnLoc,
                                org.bukkit.entity.TNTPrimed.class, e -> {
                                    // A 1000-tick fuse outlasts the 80-tick removal below, and any
                                    // explosion of the mirror is cancelled by onEntityExplode
                                    // through its tag.
                                    try { e.setFuseTicks(1000); } catch (Throwable ignored) {}
                                    // No source entity is set on the mirror.
                                    try { e.setSource(null); } catch (Throwable ignored) {}
                                    e.getPersistentDataContainer().set(mirrorTntKey(),
                                            org.bukkit.persistence.PersistentDataType.STRING, "mirror");
                                });
                        // Remove the mirror after 80 ticks (4 sec).
                        final org.bukkit.entity.TNTPrimed finalTnt = tnt;
                        // Removes the mirror after 80 ticks unless it is already gone.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            try {
                                if (finalTnt != null && finalTnt.isValid()) finalTnt.remove();
                            } catch (Throwable ignored) {}
                        }, 80L);
                        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                            String cause = msg.data() != null && msg.data().startsWith("C:")
                                    ? msg.data().substring(2) : "?";
                            plugin.getLogger().info("[BlockSync/tnt_prime] mirror TNT @ "
                                    + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z()
                                    + " cause=" + cause);
                        }
                    } catch (Throwable t) {
                        plugin.getLogger().warning("[BlockSync/tnt_prime] mirror spawn failed: "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
                    }
                    return;
                }
                case "entity_place": {
                    // Unknown / non-registry keys resolve to null and are
                    // ignored.
                    EntityType et = resolveEntityType(msg.material());
                    if (et == null) return;
                    // The face matters only for hanging entities; other spawns ignore it.
                    BlockFace face = parseFace(msg.data());
                    boolean exists = false;
                    // An entity of the same type within one block of the cell centre counts as
                    // already present, so a repeated entity_place does not spawn a duplicate.
                    for (Entity existing : w.getNearbyEntities(b.getLocation().add(0.5, 0.5, 0.5),
                            1.0, 1.0, 1.0)) {
                        if (existing.getType() == et) { exists = true; break; }
                    }
                    if (exists) return;
                    try {
                        Location spawnLoc = b.getLocation().add(0.5, 0.5, 0.5);
                        // Spawned at the cell centre. For a hanging entity the facing is then set
                        // with force on, which applies it even when the surface check would
                        // refuse.
                        Entity spawned = w.spawnEntity(spawnLoc, et);
                        if (spawned instanceof Hanging) {
                            Hanging hanging = (Hanging) spawned;
                            try { hanging.setFacingDirection(face, true); }
                            catch (Throwable ignored) { /* non-fatal */ }
                        }
                    } catch (Throwable t) {
                        plugin.getLogger().warning("[BlockSync] entity_place spawn failed: "
                                + t.getMessage());
                    }
                    return;
                }
                case "vehicle_pos": {
                    // Vehicle teleport + velocity from {@link #publishVehiclePos}
                    // on the source server.
                    String uuidStr = msg.player();
                    // The player slot carries the source vehicle's UUID, as publishVehiclePos
                    // sends it; an empty or malformed value drops the update.
                    if (uuidStr == null || uuidStr.isEmpty()) return;
                    UUID vehicleUuid;
                    try { vehicleUuid = UUID.fromString(uuidStr); }
                    catch (IllegalArgumentException ex) { return; }
                    // getEntity(UUID) finds the vehicle when both servers know it by the same
                    // UUID.
                    Entity ent = w.getEntity(vehicleUuid);
                    if (ent == null) {
                        // Fallback: the source UUID isn't known here, so take
                        // the closest vehicle of the same type near msg.x/y/z.
                        EntityType wantType = resolveEntityType(msg.material());
                        if (wantType != null) {
                            Location centre = new Location(w,
                                    msg.x() + 0.5, msg.y() + 0.5, msg.z() + 0.5);
                            Entity closest = null;
                            double bestDistSq = Double.MAX_VALUE;
                            // Searches a box reaching 8 blocks horizontally and 4 vertically from
                            // the cell centre; the nearest vehicle of the wanted type wins, so of
                            // two minecarts 1 and 3 blocks away the first is moved.
                            for (Entity candidate : w.getNearbyEntities(centre, 8.0, 4.0, 8.0)) {
                                if (candidate.getType() != wantType) continue;
                                if (!(candidate instanceof Vehicle)) continue;
                                double d = candidate.getLocation().distanceSquared(centre);
                                if (d < bestDistSq) { bestDistSq = d; closest = candidate; }
                            }
                            ent = closest;
                        }
                    }
                    if (ent == null) {
                        // putIfAbsent logs only the first miss per UUID until a later update finds
                        // the vehicle again.
                        if (vehicleMissingLogged.putIfAbsent(vehicleUuid, Boolean.TRUE) == null) {
                            plugin.getLogger().info("[BlockSync/vehicle_pos] no local entity for "
                                    + vehicleUuid + " in world " + msg.world()
                                    + " near " + msg.x() + "," + msg.y() + "," + msg.z()
                                    + " — skipping further updates until it reappears.");
                        }
                        return;
                    }
                    // A UUID that resolves to something other than a vehicle is ignored.
                    if (!(ent instanceof org.bukkit.entity.Vehicle)) return;
                    // Cleared so a later disappearance gets a fresh warning.
                    vehicleMissingLogged.remove(vehicleUuid);
                    // Payload format: P:dx|dy|dz|Y:yaw|T:pitch|V:vx|vy|vz
                    String raw = msg.data() != null ? msg.data() : "";
                    // split drops trailing empty strings, so a truncated payload fails the length
                    // check; tokens 0, 3, 4 and 5 must start with P:, Y:, T: and V:.
                    String[] tokens = raw.split("\\|");
                    if (tokens.length < 8 || !tokens[0].startsWith("P:")
                            || !tokens[3].startsWith("Y:")
                            || !tokens[4].startsWith("T:")
                            || !tokens[5].startsWith("V:")) {
                        plugin.getLogger().warning("[BlockSync/vehicle_pos] unexpected payload shape: " + raw);
                        return;
                    }
                    double fx, fy, fz, vx, vy, vz;
                    float yaw, pitch;
                    try {
                        // Tokens 1, 2, 6 and 7 carry no prefix, e.g.
                        // P:0.25|0.0|0.5|Y:90.0|T:0.0|V:0.1|0.0|-0.05.
                        fx = Double.parseDouble(tokens[0].substring(2));
                        fy = Double.parseDouble(tokens[1]);
                        fz = Double.parseDouble(tokens[2]);
                        yaw = Float.parseFloat(tokens[3].substring(2));
                        pitch = Float.parseFloat(tokens[4].substring(2));
                        vx = Double.parseDouble(tokens[5].substring(2));
                        vy = Double.parseDouble(tokens[6]);
                        vz = Double.parseDouble(tokens[7]);
                    } catch (NumberFormatException ex) {
                        plugin.getLogger().warning("[BlockSync/vehicle_pos] bad numeric payload: " + raw);
                        return;
                    }
                    // Suppress local re-broadcast of this vehicle until
                    // VEHICLE_ECHO_SUPPRESS_MS expires.
                    vehicleEchoSuppressUntil.put(ent.getUniqueId(),
                            System.currentTimeMillis() + VEHICLE_ECHO_SUPPRESS_MS);
                    // Target is cell plus offset: block 10 with fx 0.25 gives x 10.25. Yaw and
                    // pitch are applied as sent.
                    Location target = new Location(w,
                            msg.x() + fx, msg.y() + fy, msg.z() + fz, yaw, pitch);
                    try {
                        // Teleport first, then velocity, so the vehicle carries on from the new
                        // position until the next update.
                        ent.teleport(target, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN);
                        ent.setVelocity(new org.bukkit.util.Vector(vx, vy, vz));
                    } catch (Throwable t) {
                        plugin.getLogger().warning("[BlockSync/vehicle_pos] teleport/velocity failed for "
                                + vehicleUuid + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
                    }
                    return;
                }
                case "entity_update": {
                    // msg.material() = entity key; msg.data() = "<rotation>|<base64 item>".
                    // Applies rotation + item to the item frame at this block.
                    EntityType et = resolveEntityType(msg.material());
                    if (et == null) return;
                    String data = msg.data() != null ? msg.data() : "";
                    // The first '|' separates rotation from item; Base64 contains no '|', so the
                    // rest is the whole item payload.
                    int sep = data.indexOf('|');
                    if (sep < 0) return;
                    int rot;
                    try { rot = Integer.parseInt(data.substring(0, sep)); }
                    catch (NumberFormatException ex) { return; }
                    String itemB64 = data.substring(sep + 1);
                    // Find the matching entity near this block (radius 1).
                    for (Entity existing : b.getWorld().getNearbyEntities(
                            b.getLocation().add(0.5, 0.5, 0.5), 1.0, 1.0, 1.0)) {
                        // Only frames of the sent type whose own block position equals the event
                        // cell are touched; the first match is updated and the method returns.
                        if (existing.getType() != et) continue;
                        if (!(existing instanceof org.bukkit.entity.ItemFrame)) continue;
                        org.bukkit.entity.ItemFrame frame = (org.bukkit.entity.ItemFrame) existing;
                        // Confirm position match (getLocation vs msg.x/y/z).
                        if (frame.getLocation().getBlockX() != msg.x()
                                || frame.getLocation().getBlockY() != msg.y()
                                || frame.getLocation().getBlockZ() != msg.z()) continue;
                        try {
                            org.bukkit.Rotation[] rots = org.bukkit.Rotation.values();
                            // An out-of-range ordinal keeps the current rotation, and the item is
                            // still applied.
                            if (rot >= 0 && rot < rots.length) frame.setRotation(rots[rot]);
                            if (itemB64 != null && !itemB64.isEmpty()) {
                                // The item travels as a one-element array, as
                                // onPlayerInteractEntity packs it; an undecodable item leaves the
                                // frame's item unchanged.
                                ItemStack[] unpacked = deserializeInventoryContents(itemB64);
                                // Single-slot payload — unpacked has length 1.
                                if (unpacked != null && unpacked.length > 0 && unpacked[0] != null) {
                                    frame.setItem(unpacked[0]);
                                }
                            } else {
                                // An empty item part clears the frame.
                                frame.setItem(null);
                            }
                        } catch (Throwable t) {
                            plugin.getLogger().warning("[BlockSync] entity_update apply failed: " + t.getMessage());
                        }
                        return;
                    }
                    return;
                }
                case "armorstand_equip": {
                    // msg.data() = base64 packed 6-slot equipment array.
                    // Apply the 6 slots to an ArmorStand at the position.
                    String b64 = msg.data();
                    if (b64 == null || b64.isEmpty()) return;
                    ItemStack[] slots = deserializeInventoryContents(b64);
                    // Fewer than six slots is rejected as a whole; slots past the sixth are
                    // ignored.
                    if (slots == null || slots.length < 6) return;
                    for (Entity existing : b.getWorld().getNearbyEntities(
                            b.getLocation().add(0.5, 0.5, 0.5), 1.0, 1.0, 1.0)) {
                        // Unlike entity_update, the type key is not consulted; any armor stand
                        // whose block position equals the cell matches, and only the first one is
                        // updated.
                        if (!(existing instanceof ArmorStand)) continue;
                        ArmorStand stand = (ArmorStand) existing;
                        if (stand.getLocation().getBlockX() != msg.x()
                                || stand.getLocation().getBlockY() != msg.y()
                                || stand.getLocation().getBlockZ() != msg.z()) continue;
                        try {
                            org.bukkit.inventory.EntityEquipment eq = stand.getEquipment();
                            // Slot order 0 to 5 is helmet, chest, legs, boots, main hand, off
                            // hand, the order onArmorStandManipulate packs them in.
                            eq.setHelmet(slots[0]);
                            eq.setChestplate(slots[1]);
                            eq.setLeggings(slots[2]);
                            eq.setBoots(slots[3]);
                            eq.setItemInMainHand(slots[4]);
                            eq.setItemInOffHand(slots[5]);
                        } catch (Throwable t) {
                            plugin.getLogger().warning("[BlockSync] armorstand_equip apply failed: " + t.getMessage());
                        }
                        return;
                    }
                    return;
                }
                case "projectile": {
                    // Spawn a projectile entity at the launch block and set
                    // its initial velocity from the "dx,dy,dz" payload.
                    EntityType pt = resolveEntityType(msg.material());
                    if (pt == null) {
                        plugin.getLogger().warning("[BlockSync/projectile] unknown entity type '"
                                + msg.material() + "' — skipped. Register the type in resolveEntityType if needed.");
                        return;
                    }
                    // Fishing bobbers need a player owner — skip them.
                    if (pt == EntityType.FISHING_BOBBER) {
                        // Fishing bobbers are skipped with a single log line; publishProjectile
                        // never sends them.
                        logProjectileSkipOnce("needs player owner (from older peer)", pt);
                        return;
                    }
                    // Spawn at the BLOCK CENTER on the receive side; the
                    // velocity vector describes the flight path.
                    World pw = b.getWorld();
                    int pcx = msg.x() >> 4;
                    int pcz = msg.z() >> 4;
                    // This repeats a chunk check the early branch made only for block actions; a
                    // projectile aimed at an unloaded chunk is dropped, not deferred.
                    if (!pw.isChunkLoaded(pcx, pcz)) {
                        logProjectileSkipOnce("chunk not loaded", pt);
                        return;
                    }
                    try {
                        Location spawn = new Location(pw,
                                msg.x() + 0.5, msg.y() + 0.5, msg.z() + 0.5);
                        // Spawned before the velocity is parsed, so a bad payload leaves the
                        // projectile with its default motion.
                        Entity proj = pw.spawnEntity(spawn, pt);
                        // Velocity payload as "dx,dy,dz" string.
                        String raw = msg.data() != null ? msg.data() : "";
                        // Splitting on commas matches the %.4f,%.4f,%.4f form written with
                        // Locale.ROOT on the sending side.
                        String[] parts = raw.split(",");
                        if (parts.length == 3) {
                            try {
                                double vx = Double.parseDouble(parts[0]);
                                double vy = Double.parseDouble(parts[1]);
                                double vz = Double.parseDouble(parts[2]);
                                proj.setVelocity(new org.bukkit.util.Vector(vx, vy, vz));
                            } catch (NumberFormatException ignored) {
                                plugin.getLogger().warning("[BlockSync/projectile] bad velocity payload: " + raw);
                            }
                        } else {
                            plugin.getLogger().warning("[BlockSync/projectile] velocity split != 3 parts: " + raw);
                        }
                    } catch (Throwable t) {
                        // Spawn failures log once per exception message and type.
                        logProjectileSkipOnce("spawn threw " + t.getClass().getSimpleName() + ": " + t.getMessage(), pt);
                    }
                    return;
                }
                case "mob_spawn": {
                    // msg.material() = entity key (e.g. "minecraft:skeleton").
                    // msg.data()     = "P:<fx>|<fy>|<fz>|<yaw>|N:<nonce>".
                    // Spawns an independent instance of the mob here.
                    EntityType et = resolveEntityType(msg.material());
                    if (et == null) {
                        // The type passed is null, so every unresolved mob key shares one log
                        // entry, written once.
                        logProjectileSkipOnce("unresolved mob type", null);
                        return;
                    }
                    String raw = msg.data() != null ? msg.data() : "";
                    // These defaults put the mob at the centre bottom of the cell facing yaw 0
                    // when the payload has no P: part.
                    double fx = 0.5, fy = 0.0, fz = 0.5;
                    float yaw = 0f;
                    if (raw.startsWith("P:")) {
                        // Splitting on '|' gives fx, fy, fz, yaw and then N:<nonce>, which is
                        // ignored; P:0.5|0.0|0.25|180.0|N:1f spawns at cell plus (0.5, 0, 0.25),
                        // facing 180.
                        String[] parts = raw.substring(2).split("\\|");
                        try {
                            if (parts.length >= 3) {
                                fx = Double.parseDouble(parts[0]);
                                fy = Double.parseDouble(parts[1]);
                                fz = Double.parseDouble(parts[2]);
                            }
                            // A parse failure keeps the fields parsed before it and defaults for
                            // the rest.
                            if (parts.length >= 4) yaw = Float.parseFloat(parts[3]);
                        } catch (NumberFormatException ignored) {}
                    }
                    Location spawnLoc = new Location(w,
                            msg.x() + fx, msg.y() + fy, msg.z() + fz, yaw, 0f);
                    try {
                        Entity spawned = w.spawnEntity(spawnLoc, et);
                        // Each received spawn is logged at info without a debug gate.
                        plugin.getLogger().info("[BlockSync/mob_spawn] spawned " + et.getKey()
                                + " @ " + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z()
                                + " (uuid=" + (spawned != null ? spawned.getUniqueId() : "null")
                                + ") from peer mob-spawn by " + msg.player());
                    } catch (Throwable t) {
                        plugin.getLogger().warning("[BlockSync/mob_spawn] spawn failed for "
                                + et.getKey() + ": " + t.getClass().getSimpleName()
                                + ": " + t.getMessage());
                    }
                    return;
                }
                case "entity_break": {
                    // Remove the matching entity near (x, y, z).
                    EntityType et = resolveEntityType(msg.material());
                    if (et == null) return;
                    // Searches a 1.5-block box around the cell centre, narrowed to entities whose
                    // block position equals the cell; only the first match is removed, so two
                    // armor stands in one cell need two events.
                    for (Entity existing : w.getNearbyEntities(
                            b.getLocation().add(0.5, 0.5, 0.5), 1.5, 1.5, 1.5)) {
                        if (existing.getType() != et) continue;
                        if (existing.getLocation().getBlockX() != msg.x()
                                || existing.getLocation().getBlockY() != msg.y()
                                || existing.getLocation().getBlockZ() != msg.z()) continue;
                        existing.remove();
                        return;
                    }
                    return;
                }
                case "block_drop": {
                    // Mirror-item spawn for a peer's BlockDropItemEvent.
                    // The mirror replays the same trajectory, can't be picked
                    // up, is tagged with the origin UUID ({@code U:}) and is
                    // registered in blockDropMirrorByOrigin so a later
                    // block_drop_pickup can despawn it.
                    String raw = msg.data() != null ? msg.data() : "";
                    if (raw.isEmpty()) return;
                    double vx = 0.0, vy = 0.0, vz = 0.0;
                    // These defaults, no motion and the cell centre, apply when V: or P: is
                    // missing or malformed.
                    double fx = 0.5, fy = 0.5, fz = 0.5;
                    String itemB64 = null;
                    java.util.UUID originUuid = null;
                    // Base64 output contains no '|', so splitting on it leaves the I: field
                    // intact.
                    for (String part : raw.split("\\|")) {
                        if (part.startsWith("V:")) {
                            String[] vs = part.substring(2).split(",");
                            if (vs.length == 3) {
                                try {
                                    vx = Double.parseDouble(vs[0]);
                                    vy = Double.parseDouble(vs[1]);
                                    vz = Double.parseDouble(vs[2]);
                                } catch (NumberFormatException ignored) {}
                            }
                        } else if (part.startsWith("P:")) {
                            String[] ps = part.substring(2).split(",");
                            if (ps.length == 3) {
                                try {
                                    fx = Double.parseDouble(ps[0]);
                                    fy = Double.parseDouble(ps[1]);
                                    fz = Double.parseDouble(ps[2]);
                                } catch (NumberFormatException ignored) {}
                            }
                        } else if (part.startsWith("I:")) {
                            itemB64 = part.substring(2);
                        } else if (part.startsWith("U:")) {
                            try { originUuid = java.util.UUID.fromString(part.substring(2)); }
                            catch (IllegalArgumentException ignored) {}
                        }
                    }
                    if (itemB64 == null || itemB64.isEmpty()) return;
                    ItemStack stack = deserializeSingleStack(itemB64);
                    if (stack == null || stack.getType().isAir()) return;
                    try {
                        Location spawn = new Location(w,
                                msg.x() + fx,
                                msg.y() + fy,
                                msg.z() + fz);
                        // The mirror is dropped at the origin's offset, and the origin's velocity
                        // is set just after so it follows the same path.
                        org.bukkit.entity.Item mirror = w.dropItem(spawn, stack);
                        // Neither players nor mobs can collect the mirror, and its pickup delay
                        // never runs out.
                        mirror.setCanPlayerPickup(false);
                        mirror.setCanMobPickup(false);
                        mirror.setPickupDelay(Integer.MAX_VALUE);
                        mirror.setVelocity(new org.bukkit.util.Vector(vx, vy, vz));
                        if (originUuid != null) {
                            try {
                                mirror.getPersistentDataContainer().set(
                                        blockDropKey(),
                                        org.bukkit.persistence.PersistentDataType.STRING,
                                        originUuid.toString());
                            } catch (Throwable pdcErr) {
                                plugin.getLogger().warning("[BlockSync/block_drop] PDC tag failed on mirror: "
                                        + pdcErr.getClass().getSimpleName() + ": " + pdcErr.getMessage());
                            }
                            // Registered under the origin UUID so that block_drop_pickup for that
                            // origin can find this mirror; a payload without U: leaves a mirror
                            // that only the 100-tick timer removes.
                            blockDropMirrorByOrigin.put(originUuid, mirror.getUniqueId());
                            blockDropMirrorInsertedAt.put(originUuid, System.currentTimeMillis());
                        }
                        // Remove the mirror after 100 ticks (5 sec).
                        final org.bukkit.entity.Item ref = mirror;
                        // Removes the mirror after 100 ticks; its map entry remains until a pickup
                        // message or the eviction sweep clears it.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (ref.isValid() && !ref.isDead()) ref.remove();
                        }, 100L);
                    } catch (Throwable t) {
                        plugin.getLogger().warning("[BlockSync/block_drop] mirror spawn failed: "
                                + t.getClass().getSimpleName() + ": " + t.getMessage());
                    }
                    return;
                }
                case "block_drop_pickup": {
                    // A peer picked up a block-drop item; data = origin UUID.
                    // Look up the local mirror and despawn it.
                    String uuidStr = msg.data();
                    if (uuidStr == null || uuidStr.isEmpty()) return;
                    java.util.UUID originUuid;
                    try { originUuid = java.util.UUID.fromString(uuidStr.trim()); }
                    catch (IllegalArgumentException iae) {
                        plugin.getLogger().warning("[BlockSync/block_drop_pickup] bad origin UUID: " + uuidStr);
                        return;
                    }
                    // Both map entries are removed even when the mirror is already gone, so a
                    // repeated pickup message finds nothing and returns.
                    java.util.UUID mirrorUuid = blockDropMirrorByOrigin.remove(originUuid);
                    blockDropMirrorInsertedAt.remove(originUuid);
                    if (mirrorUuid == null) return;
                    // Looked up in the message's world; a mirror already removed by its timer
                    // yields null and nothing happens.
                    Entity ent = w.getEntity(mirrorUuid);
                    if (ent instanceof org.bukkit.entity.Item) {
                        org.bukkit.entity.Item mirrorItem = (org.bukkit.entity.Item) ent;
                        if (mirrorItem.isValid() && !mirrorItem.isDead()) {
                            mirrorItem.remove();
                            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                                plugin.getLogger().info("[BlockSync/block_drop_pickup] removed mirror "
                                        + mirrorUuid + " (origin=" + originUuid + ")");
                            }
                        }
                    }
                    return;
                }
                default:
                    // Unknown actions are logged at info and otherwise ignored.
                    plugin.getLogger().info("[BlockSync] Unknown action: " + msg.action());
            }
        } catch (Throwable t) {
            // Anything thrown inside a branch ends here and is logged with the cell; the message
            // is not retried.
            plugin.getLogger().warning("[BlockSync] Replay failed at "
                    + msg.world() + " " + msg.x() + "," + msg.y() + "," + msg.z()
                    + ": " + t.getMessage());
        }
    }

    private static Material materialFromKey(String key) {
        if (key == null || key.isEmpty()) return null;
        // matchMaterial accepts namespaced keys such as minecraft:stone and returns null for
        // unknown ones.
        return Material.matchMaterial(key);
    }

    /**
     * Resolve a namespaced entity-type key (e.g. {@code minecraft:foo})
     * via the entity-type registry. Returns {@code null} on miss so
     * callers can gracefully no-op.
     */
    private static org.bukkit.entity.EntityType resolveEntityType(String key) {
        if (key == null || key.isEmpty()) return null;
        try {
            // fromString returns null for text that is not a valid key and reads a bare name like
            // "cow" as minecraft:cow; exceptions also become null.
            org.bukkit.NamespacedKey nk = org.bukkit.NamespacedKey.fromString(key);
            if (nk == null) return null;
            return org.bukkit.Registry.ENTITY_TYPE.get(nk);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Parse a {@link BlockFace} name ("NORTH", "SOUTH", ...). Falls back to NORTH. */
    private static BlockFace parseFace(String s) {
        if (s == null || s.isEmpty()) return BlockFace.NORTH;
        try {
            // valueOf is case-sensitive: "EAST" parses, while "east" throws and becomes NORTH.
            return BlockFace.valueOf(s);
        } catch (IllegalArgumentException ex) {
            return BlockFace.NORTH;
        }
    }

    /**
     * Find the closest live entity of the given type within
     * {@code radius} blocks of the given coordinate. Returns null on miss.
     */
    private static Entity findEntityByTypeAt(World w, double x, double y, double z,
                                              String entityTypeKey, double radius) {
        if (w == null || entityTypeKey == null) return null;
        EntityType targetType = resolveEntityType(entityTypeKey);
        if (targetType == null) return null;
        Location center = new Location(w, x, y, z);
        double bestDistSq = Double.MAX_VALUE;
        Entity best = null;
        // The box has half-size radius on each axis, and the squared-distance comparison then
        // picks the closest entity of the type, so the box's corners count as in range.
        for (Entity e : w.getNearbyEntities(center, radius, radius, radius)) {
            if (e == null) continue;
            if (e.getType() != targetType) continue;
            double d = e.getLocation().distanceSquared(center);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = e;
            }
        }
        return best;
    }

    // ================================ container & equipment capture ================================

    /**
     * Serialize an item-stack array to a Base64 string via
     * BukkitObjectOutputStream: an int length followed by each stack.
     * Returns "" for a null array or on any serialization error.
     */
    String serializeInventoryContents(ItemStack[] items) {
        if (items == null) return "";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             org.bukkit.util.io.BukkitObjectOutputStream boos = new org.bukkit.util.io.BukkitObjectOutputStream(out)) {
            // Layout: an int count followed by one object per slot, nulls included, so slot
            // positions survive the round trip; a 27-slot chest writes 27 and then 27 objects.
            boos.writeInt(items.length);
            for (ItemStack item : items) boos.writeObject(item);
            boos.flush();
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("[BlockSync] container serialize failed: " + e.getMessage());
            // Failures return an empty string, never null; callers that test isEmpty send nothing
            // in that case.
            return "";
        }
    }

    /**
     * Deserialize a Base64-encoded item-stack array. Returns null on
     * bad Base64, a missing Java serialization stream header, an
     * out-of-range length, or a stream error. Unreadable individual
     * slots become null. The caller MUST handle null.
     */
    ItemStack[] deserializeInventoryContents(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
        // Input too short to hold a stream header and a count is rejected before any stream is
        // built.
        if (raw.length < 6) return null;
        // Java serialization streams start with STREAM_MAGIC (0xACED);
        // anything else is rejected before constructing the stream.
        if ((raw[0] & 0xFF) != 0xAC || (raw[1] & 0xFF) != 0xED) {
            return null;
        }
        try (ByteArrayInputStream in = new ByteArrayInputStream(raw);
             org.bukkit.util.io.BukkitObjectInputStream bois = new org.bukkit.util.io.BukkitObjectInputStream(in)) {
            // The class filter is set before the first read, so every decoded object, nested ones
            // included, passes filterItemStreamClass.
            bois.setObjectInputFilter(BlockEventSync::filterItemStreamClass);
            int n = bois.readInt();
            if (n < 0 || n > 1024) {
                // Don't trust a peer-supplied length to allocate a huge array.
                return null;
            }
            // A count of 0 yields an empty array, not null.
            ItemStack[] out = new ItemStack[n];
            for (int i = 0; i < n; i++) {
                try {
                    Object o = bois.readObject();
                    // A slot that fails to read or is not an ItemStack becomes null, and reading
                    // continues with the next object.
                    out[i] = (ItemStack) o;
                } catch (Exception e) {
                    out[i] = null; // slot corruption — best-effort, continue
                }
            }
            return out;
        } catch (Exception e) {
            // Logged at fine, below the default info level of java.util.logging, so these failures
            // do not show in a default log.
            plugin.getLogger().fine("[BlockSync] container deserialize failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Deserialize a Base64-encoded single {@link ItemStack}. Null on
     * format mismatch / corruption. Same header check as
     * {@link #deserializeInventoryContents}.
     */
    ItemStack deserializeSingleStack(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
        if (raw.length < 6) return null;
        if ((raw[0] & 0xFF) != 0xAC || (raw[1] & 0xFF) != 0xED) return null;
        try (ByteArrayInputStream in = new ByteArrayInputStream(raw);
             org.bukkit.util.io.BukkitObjectInputStream bois =
                     new org.bukkit.util.io.BukkitObjectInputStream(in)) {
            bois.setObjectInputFilter(BlockEventSync::filterItemStreamClass);
            Object o = bois.readObject();
            // A decoded object that is not an ItemStack yields null.
            return (o instanceof ItemStack) ? (ItemStack) o : null;
        } catch (Exception e) {
            plugin.getLogger().fine("[BlockSync/block_drop] single-stack deserialize failed: "
                    + e.getMessage());
            return null;
        }
    }

    /**
     * Class filter for item streams: Bukkit's serialized item form only
     * contains Bukkit wrappers, core java.lang / java.util values and
     * Guava collections, so every other class is refused.
     */
    private static java.io.ObjectInputFilter.Status filterItemStreamClass(
            java.io.ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        // A null class means the filter is being asked about depth, array length or reference
        // limits; UNDECIDED leaves those to any other filter or the defaults.
        if (c == null) return java.io.ObjectInputFilter.Status.UNDECIDED;
        while (c.isArray()) c = c.getComponentType();
        // Arrays are judged by their element type, so String[][] is judged as String; primitive
        // elements are allowed.
        if (c.isPrimitive()) return java.io.ObjectInputFilter.Status.ALLOWED;
        String pkg = c.getPackageName();
        // Allowed: java.lang, java.util itself but not its subpackages, org.bukkit and all its
        // subpackages, and Guava's collect package. Classes under org.bukkit.inventory.meta pass,
        // while java.util.concurrent classes are rejected.
        if (pkg.equals("java.lang") || pkg.equals("java.util")
                || pkg.equals("org.bukkit") || pkg.startsWith("org.bukkit.")
                || pkg.equals("com.google.common.collect")) {
            return java.io.ObjectInputFilter.Status.ALLOWED;
        }
        return java.io.ObjectInputFilter.Status.REJECTED;
    }

    // ================================ block-drop pickup ================================

    /**
     * When an entity picks up an Item carrying our {@code block_drop_id}
     * PDC tag, broadcast a {@code block_drop_pickup} action whose data is
     * the tagged origin UUID, so peers despawn their mirror of it. The
     * local mirror map entry for that UUID is dropped as well.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPickupBlockDrop(org.bukkit.event.entity.EntityPickupItemEvent event) {
        if (!isEnabled()) return;
        org.bukkit.entity.Item item = event.getItem();
        if (item == null) return;
        try {
            org.bukkit.persistence.PersistentDataContainer pdc = item.getPersistentDataContainer();
            // Untagged items return here: ordinary drops, and any origin item whose tagging failed
            // in onBlockDropItem.
            if (!pdc.has(blockDropKey(), org.bukkit.persistence.PersistentDataType.STRING)) return;
            // The tag value is the origin item's UUID.
            String uuidStr = pdc.get(blockDropKey(), org.bukkit.persistence.PersistentDataType.STRING);
            if (uuidStr == null || uuidStr.isEmpty()) return;
            Location loc = item.getLocation();
            if (loc == null || loc.getWorld() == null) return;
            String worldName = loc.getWorld().getName();
            int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
            // The data is the origin UUID from the tag, which peers map to their mirror; the
            // picker's name is sent for mobs as well, since every entity has one.
            network.publishBlockEvent("block_drop_pickup", worldName, bx, by, bz,
                    item.getItemStack() != null && item.getItemStack().getType() != null
                            ? item.getItemStack().getType().getKey().toString() : "minecraft:air",
                    event.getEntity() != null ? event.getEntity().getName() : "",
                    uuidStr);
            try {
                // The local map entries are cleared too; a malformed tag value skips only this
                // cleanup, because the broadcast has already gone out.
                UUID uu = UUID.fromString(uuidStr);
                blockDropMirrorByOrigin.remove(uu);
                blockDropMirrorInsertedAt.remove(uu);
            } catch (IllegalArgumentException ignored) {}
        } catch (Throwable t) {
            plugin.getLogger().warning("[BlockEventSync/block_drop_pickup] handler threw: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }


}
