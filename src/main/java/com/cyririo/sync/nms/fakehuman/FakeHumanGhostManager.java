/*
 * Mirrors players reported by other nodes as fake-human entities on this server, keyed by the
 * remote player's UUID in ghostsByUuid. Batches from the network arrive through applyRemotePlayers
 * or applyRemotePlayersStealthy, and the use-fake-human setting makes these two modes exclude each
 * other. applyRemotePlayers makes visible ghosts and sends spawn, move and equipment packets to
 * each observer. applyRemotePlayersStealthy makes stealth proxies and sends no per-observer
 * packets. doSpawn and doStealthSpawn create the entity, register a GhostMeta and hold a chunk
 * ticket, and despawnGhost undoes all three. A repeating task started by startRePushTask shows
 * existing visible ghosts to players who entered the world later, and cached equipment payloads
 * are replayed after spawns, re-pushes and profile refreshes.
 */
package com.cyririo.sync.nms.fakehuman;

import com.mojang.authlib.GameProfile;
import com.cyririo.sync.GhostPlayerManager;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.PlatformDetect;
import com.cyririo.sync.nms.NMSAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerLevel;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;

public final class FakeHumanGhostManager {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    /**
     * Live ghosts keyed by the fake entity UUID, which is the remote player's uuid() value. A key
     * being present is what isGhost reports, and it makes a batch update move an entity instead of
     * spawning one.
     */
    private final Map<UUID, GhostMeta> ghostsByUuid = new ConcurrentHashMap<>();
    /**
     * UUIDs whose spawn was deferred for 60 ticks while waiting for skin textures. While a UUID is
     * here, batch entries for it are skipped, so only one delayed spawn is queued.
     */
    private final Set<UUID> pendingSpawns = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Latest non-empty equipment payload per ghost UUID. It is kept even when no ghost exists yet
     * and after despawnGhost, so doSpawn, the re-push task and invalidateVisibility can replay it.
     * Only despawnByUuid and despawnAll remove entries.
     */
    private final Map<UUID, String> pendingEquipment = new ConcurrentHashMap<>();

    // Item stacks are written as Bukkit wrappers around maps of plain values.
    private static final java.io.ObjectInputFilter EQUIPMENT_FILTER =
            java.io.ObjectInputFilter.Config.createFilter(
                    "java.lang.*;java.util.*;com.google.common.collect.*;org.bukkit.**;!*");

    /**
     * Bukkit task id of the re-push task, or -1 when none is scheduled. startRePushTask checks it
     * to avoid scheduling twice.
     */
    private int rePushTaskId = -1;

    public FakeHumanGhostManager(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    /**
     * Schedules rePushAllVisibility on the main thread with a 40-tick delay and period, which is 2
     * seconds at the normal 20 ticks per second. A second call while the task exists does nothing.
     */
    public void startRePushTask() {
        if (rePushTaskId != -1) return;

        rePushTaskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this::rePushAllVisibility, 40L, 40L);
        plugin.getLogger().info("[FakeHumanGhost] Per-observer visibility task started (every 2 s)");
    }

    /**
     * Cancels the re-push task and resets the id to -1 so startRePushTask can schedule it again.
     * It does nothing if no task is running.
     */
    public void stopRePushTask() {
        if (rePushTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(rePushTaskId);
            rePushTaskId = -1;
        }
    }

    /**
     * For each visible ghost, trims its observer set to players now in the ghost's world. It then
     * sends a full fake-player spawn to players in that world who are not yet in the set. Only
     * observers whose spawn call returns without throwing are added, so a failed push is retried
     * on the next 2-second run. Equipment is replayed once per ghost when at least one observer
     * was added.
     */
    private void rePushAllVisibility() {
        if (!plugin.isCrossServerEnabled()) return;
        if (!isEnabled()) return;
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter == null) return;

        for (Map.Entry<UUID, GhostMeta> entry : ghostsByUuid.entrySet()) {
            UUID ghostUuid = entry.getKey();
            GhostMeta meta = entry.getValue();
            // An entity id of 0 means no spawn has recorded an id yet, so nothing can be addressed
            // to clients.
            if (meta.nmsEntityId == 0) continue;

            Entity entity = null;
            // GhostMeta does not store the ghost's world, so the entity is found by scanning every
            // loaded world; the first match wins.
            for (World w : plugin.getServer().getWorlds()) {
                entity = w.getEntity(ghostUuid);
                if (entity != null) break;
            }
            if (entity == null) continue;
            Location loc = entity.getLocation();
            org.bukkit.World entityWorld = loc.getWorld();
            if (entityWorld == null) continue;

            // Rebuilt on each run so a late joiner receives the most recently pushed textures
            // rather than the ones used at spawn time.
            GameProfile profile = buildFreshProfile(ghostUuid, meta.name);

            // Keep only observers that are online and in the ghost's world.
            java.util.Set<UUID> currentObservers = new java.util.HashSet<>();
            for (Player observer : plugin.getServer().getOnlinePlayers()) {
                if (entityWorld.equals(observer.getWorld())) {
                    currentObservers.add(observer.getUniqueId());
                }
            }
            // Observers who logged out or changed world drop out here. If they come back into the
            // world, a later run treats them as new and spawns the ghost for them again.
            meta.visibleTo.retainAll(currentObservers);

            // Any observer in currentObservers NOT in visibleTo is a late-joiner.
            boolean newObserverAdded = false;
            for (UUID obsId : currentObservers) {
                if (meta.visibleTo.contains(obsId)) continue;
                // Looked up again by UUID to get a live Player handle and to skip anyone who went
                // offline since the set was built.
                Player observer = plugin.getServer().getPlayer(obsId);
                if (observer == null || !observer.isOnline()) continue;
                try {
                    // Passes the ghost's current location, its yaw as both body yaw and head yaw,
                    // and a display name prefixed with "[NET] ".
                    adapter.spawnFakePlayer(
                        observer,
                        meta.nmsEntityId,
                        ghostUuid,
                        profile,
                        loc,
                        loc.getYaw(),
                        loc.getPitch(),
                        loc.getYaw(),
                        "[NET] " + meta.name
                    );
                    meta.visibleTo.add(obsId);
                    newObserverAdded = true;
                    // The debug flag defaults to true when the key is missing from the config, so
                    // these messages are logged unless it is turned off explicitly.
                    if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                        plugin.getLogger().info("[FakeHumanGhost] Re-pushed " + meta.name
                                + " to late-joining observer " + observer.getName());
                    }
                } catch (Throwable ignored) {
                }
            }
            // Uses the cached pending payload first and falls back to the last one that decoded
            // successfully. applyEquipment sends to every observer in visibleTo, not only the new
            // ones, so existing observers simply receive the same items again.
            if (newObserverAdded) {
                String equip = pendingEquipment.get(ghostUuid);
                if (equip == null || equip.isEmpty()) equip = meta.lastEquipBase64;
                if (equip != null && !equip.isEmpty()) applyEquipment(ghostUuid, equip);
            }
        }
    }

    /**
     * Builds an initializing player-info packet for the given entity, removes two actions from its
     * action set by reflection, and sends it to one observer. If the reflective edit fails, the
     * packet is sent with its original actions. Only a failure to build or send logs a warning and
     * returns false.
     */
    private boolean sendProfileUpdate(Player observer, FakeHumanEntity fake) {
        try {
            ClientboundPlayerInfoUpdatePacket pkt = ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(fake));
            // Strip the chat-session and latency actions from the initializing packet.
            try {
                // The action set is a private field of the packet class, so it is reached with
                // getDeclaredField and setAccessible. The EnumSet is changed in place, which
                // changes what the packet writes.
                Field actionsField = ClientboundPlayerInfoUpdatePacket.class.getDeclaredField("actions");
                actionsField.setAccessible(true);
                @SuppressWarnings("unchecked")
                EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions =
                        (EnumSet<ClientboundPlayerInfoUpdatePacket.Action>) actionsField.get(pkt);
                actions.remove(ClientboundPlayerInfoUpdatePacket.Action.INITIALIZE_CHAT);
                actions.remove(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY);
            } catch (Throwable ignored) {}
            ((CraftPlayer) observer).getHandle().connection.send(pkt);
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("[FakeHumanGhost] sendProfileUpdate failed for " + observer.getName()
                    + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Returns a profile with the textures pushed for this UUID when index 0 holds a non-empty
     * value and the cache's builder returns a profile. Otherwise it returns a bare profile with no
     * properties.
     */
    private GameProfile buildFreshProfile(UUID uuid, String name) {
        // The cached array holds the texture value at index 0 and a second string at index 1 that
        // is passed through unchanged.
        String[] pushed = com.cyririo.sync.nms.SkinProfileCache.pushedTextures.get(uuid);
        if (pushed != null && pushed[0] != null && !pushed[0].isEmpty()) {
            GameProfile p = com.cyririo.sync.nms.SkinProfileCache.buildProfileWithTextures(uuid, name, pushed[0], pushed[1], plugin);
            if (p != null) return p;
        }
        return new GameProfile(uuid, name);
    }

    /**
     * Treats an observer as Bedrock if PlatformDetect says so, or else if the UUID's upper 64 bits
     * are zero. For example, any UUID of the form 00000000-0000-0000-xxxx-xxxxxxxxxxxx counts as
     * Bedrock.
     */
    private static boolean isBedrockPlayer(Player player) {
        if (player == null) return false;
        player.getName();

        if (PlatformDetect.isBedrock(player)) return true;

        UUID uid = player.getUniqueId();
        if (uid != null && uid.getMostSignificantBits() == 0L) return true;
        return false;
    }
    
    /**
     * Calls the profile's properties accessor by reflection and looks up "textures". It returns
     * true only when that lookup gives a non-empty collection. Any reflective failure, including a
     * missing accessor, is swallowed and gives false, which doSpawn and applyRemotePlayers treat
     * as having no skin.
     */
    private static boolean hasTextures(GameProfile profile) {
        if (profile == null) return false;
        try {
            Object props = com.mojang.authlib.GameProfile.class.getMethod("properties").invoke(profile);
            if (props == null) return false;
            Object textures = props.getClass().getMethod("get", Object.class).invoke(props, "textures");
            if (textures == null) return false;
            if (textures instanceof java.util.Collection<?> c) return !c.isEmpty();
        } catch (Throwable ignored) {}
        return false;
    }
    
    /**
     * Returns the value string of the first "textures" property. It returns null when the profile,
     * the map or the property is missing, or when the value is empty. Both accessor spellings are
     * tried, properties or getProperties on the profile and value or getValue on the property, so
     * either naming of the loaded authlib classes works.
     */
    private static String extractTextureValue(GameProfile profile) {
        if (profile == null) return null;
        try {
            Object props;
            try {
                props = com.mojang.authlib.GameProfile.class.getMethod("properties").invoke(profile);
            } catch (NoSuchMethodException ns) {
                props = com.mojang.authlib.GameProfile.class.getMethod("getProperties").invoke(profile);
            }
            if (props == null) return null;
            Object textures = props.getClass().getMethod("get", Object.class).invoke(props, "textures");
            // A result that is not a collection and an empty collection both end here with null.
            if (!(textures instanceof java.util.Collection<?> c) || c.isEmpty()) return null;
            Object first = c.iterator().next();
            if (first == null) return null;
            try {
                Object v = first.getClass().getMethod("value").invoke(first);
                if (v instanceof String s && !s.isEmpty()) return s;
            } catch (NoSuchMethodException ns) {
                Object v = first.getClass().getMethod("getValue").invoke(first);
                if (v instanceof String s && !s.isEmpty()) return s;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Reads the live ghost's own profile through its server entity handle, so invalidateVisibility
     * can compare it with the newly pushed textures. Only the first world holding a CraftEntity
     * with this UUID is examined. The method names are tried in order: a missing method moves on
     * to the next name, while any other failure or a non-profile result ends with null.
     */
    private GameProfile currentGhostProfile(UUID ghostUuid) {
        for (World w : plugin.getServer().getWorlds()) {
            Entity e = w.getEntity(ghostUuid);
            if (!(e instanceof org.bukkit.craftbukkit.entity.CraftEntity ce)) continue;
            Object nms = ce.getHandle();
            if (nms == null) continue;
            // Methods are looked up with getMethod, so only public ones are found. The second name
            // is used as it stands.
            for (String methodName : new String[] { "getGameProfile", "fS" }) {
                try {
                    Object gp = nms.getClass().getMethod(methodName).invoke(nms);
                    if (gp instanceof GameProfile p) return p;
                } catch (NoSuchMethodException nsme) {
                    continue;
                } catch (Throwable ignored) {
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Visible-ghost mode. It needs use-fake-human, which defaults to false, and an enabled
     * network.
     */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("network.ghost-players.use-fake-human", false)
                && network.isEnabled();
    }

    /**
     * Stealth-proxy mode. It needs use-fake-human to be false, dual-proxy (default true) and an
     * enabled network, so it can never be true at the same time as isEnabled. With a config that
     * sets neither key and the network enabled, this is the active mode.
     */
    public boolean isDualProxyEnabled() {
        return !plugin.getConfig().getBoolean("network.ghost-players.use-fake-human", false)
                && plugin.getConfig().getBoolean("network.ghost-players.dual-proxy", true)
                && network.isEnabled();
    }

    /**
     * True when either mode is on; at most one of the two can be true at a time.
     */
    public boolean isActive() {
        return isEnabled() || isDualProxyEnabled();
    }

    public GhostMeta getGhostMeta(UUID fakeHumanUuid) {
        return ghostsByUuid.get(fakeHumanUuid);
    }

    /**
     * Checks only fake UUID keys. A real player's UUID that differs from its ghost's fake UUID
     * gives false here.
     */
    public boolean isGhost(UUID uuid) {
        return ghostsByUuid.containsKey(uuid);
    }

    /**
     * Forces a ghost to be rebuilt with its current profile. With no observers, the registry entry
     * and the entity are dropped without sending packets. With observers, a live texture value
     * identical to the pushed one only replays equipment. Otherwise each observer gets an entity
     * destroy and a player-info remove before the entry and the entity go. After either removal,
     * the next batch entry for this UUID finds no GhostMeta and spawns a new ghost through
     * buildFreshProfile.
     */
    public void invalidateVisibility(UUID ghostUuid) {
        GhostMeta meta = ghostsByUuid.get(ghostUuid);
        if (meta == null) return;

        if (meta.visibleTo == null || meta.visibleTo.isEmpty()) {
            ghostsByUuid.remove(ghostUuid);
            // Stops after the first world in which the entity is found and removed.
            for (World w : plugin.getServer().getWorlds()) {
                Entity e = w.getEntity(ghostUuid);
                if (e != null) {
                    e.remove();
                    break;
                }
            }
            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                plugin.getLogger().info("[FakeHumanGhost] Cleared ghost " + meta.name
                        + " (no observers) — next tick will re-spawn with current profile");
            }
            return;
        }

        // Skip the respawn when the live ghost already carries the same texture
        // value as the pushed one; only the equipment is re-applied then.
        try {
            // The skip needs both values to be non-null and equal. A missing live profile, a
            // missing pushed entry or a comparison that throws all lead to the full invalidation.
            String[] pushed = com.cyririo.sync.nms.SkinProfileCache.pushedTextures.get(ghostUuid);
            GameProfile liveProfile = currentGhostProfile(ghostUuid);
            String liveTex = extractTextureValue(liveProfile);
            String pushedTex = (pushed != null && pushed.length > 0) ? pushed[0] : null;
            if (liveTex != null && pushedTex != null && liveTex.equals(pushedTex)) {
                if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                    plugin.getLogger().info("[FakeHumanGhost] Skipped invalidate for " + meta.name
                            + " — incoming profile textures identical to live ghost ("
                            + pushedTex.length() + "B, no respawn needed)");
                }
                // Re-apply cached equipment, falling back to the last applied one.
                String equip = pendingEquipment.get(ghostUuid);
                if (equip == null || equip.isEmpty()) equip = meta.lastEquipBase64;
                if (equip != null && !equip.isEmpty()) applyEquipment(ghostUuid, equip);
                return;
            }
        } catch (Throwable ignored) {
            // If the texture comparison fails, fall through to the full
            // invalidation below.
        }

        // Without an adapter no packets are sent, but the entity and the registry entry are still
        // removed below.
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter != null) {
            // Iterates over a copy, so changes to the shared set during the loop do not affect
            // this pass.
            for (UUID obsId : new ArrayList<>(meta.visibleTo)) {
                Player observer = plugin.getServer().getPlayer(obsId);
                if (observer == null || !observer.isOnline()) continue;

                try {
                    // The destroy and the player-info remove each sit in their own try, so if the
                    // first fails the player-list entry is still removed.
                    adapter.destroyEntity(observer, meta.nmsEntityId, ghostUuid);
                } catch (Throwable ignored) {}

                try {

                    ClientboundPlayerInfoRemovePacket removePkt = new ClientboundPlayerInfoRemovePacket(
                            List.of(ghostUuid));

                    ((CraftPlayer) observer).getHandle().connection.send(removePkt);
                } catch (Throwable t) {
                    plugin.getLogger().warning("[FakeHumanGhost] PlayerInfoRemove failed for "
                            + observer.getName() + ": " + t.getMessage());
                }
            }
        }

        ghostsByUuid.remove(ghostUuid);

        for (World w : plugin.getServer().getWorlds()) {
            Entity e = w.getEntity(ghostUuid);
            if (e != null) {
                e.remove();
                break;
            }
        }
        // Cleared after removal so any code still holding this GhostMeta sees no observers.
        meta.visibleTo.clear();

        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[FakeHumanGhost] Invalidated visibility for " + meta.name
                    + " — entity removed, next tick re-spawns with fresh profile");
        }
    }

    /**
     * Caches the payload, decodes it into item stacks, and applies them to the ghost's inventory
     * and to each observer's view. The payload is Base64 of a Bukkit object stream: an int count,
     * then that many ItemStack objects. The first six are read as helmet, chestplate, leggings,
     * boots, main hand and off hand. When no ghost is registered, or its entity is not a Player,
     * only the cache is updated, so the next spawn or re-push applies it.
     */
    public void applyEquipment(UUID ghostUuid, String equipBase64) {
        // Null or empty payloads are not cached. If a ghost exists, they go on and fail in
        // decoding below, where the error is caught and logged.
        if (equipBase64 != null && !equipBase64.isEmpty()) {
            pendingEquipment.put(ghostUuid, equipBase64);
        }

        GhostMeta meta = ghostsByUuid.get(ghostUuid);
        if (meta == null) {
            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                plugin.getLogger().info("[FakeHumanGhost/equip] no ghost yet for "
                        + ghostUuid + " — cached for post-spawn apply");
            }
            return;
        }

        Entity entity = null;
        for (World w : plugin.getServer().getWorlds()) {
            entity = w.getEntity(ghostUuid);
            if (entity != null) break;
        }
        // The ghost must be found as a Bukkit Player to reach its PlayerInventory; any other
        // entity type stops here.
        if (!(entity instanceof Player player)) {
            plugin.getLogger().info("[FakeHumanGhost/equip] entity not found in world for " + meta.name);
            return;
        }
        try {
            byte[] data = java.util.Base64.getDecoder().decode(equipBase64);
            try (org.bukkit.util.io.BukkitObjectInputStream ois =
                    new org.bukkit.util.io.BukkitObjectInputStream(new java.io.ByteArrayInputStream(data))) {
                // The filter lets the stream create only classes that match the EQUIPMENT_FILTER
                // patterns. Any other class makes readObject throw, and the outer catch logs it.
                ois.setObjectInputFilter(EQUIPMENT_FILTER);
                int count = ois.readInt();
                // Caps the array size by the payload length. A count of 1,000,000 read from a
                // 200-byte payload is rejected before anything is allocated, while counts up to
                // 200 pass here and fail later at end of stream if the objects are not there.
                if (count < 0 || count > data.length) {
                    throw new java.io.InvalidObjectException("equipment slot count out of range: " + count);
                }
                org.bukkit.inventory.ItemStack[] slots =
                        new org.bukkit.inventory.ItemStack[count];
                for (int i = 0; i < count; i++) {
                    // An object that passes the filter but is not an ItemStack causes a
                    // ClassCastException, which the outer handler catches.
                    slots[i] = (org.bukkit.inventory.ItemStack) ois.readObject();
                }

                org.bukkit.inventory.PlayerInventory inv = player.getInventory();
                // Payloads with fewer than six entries are decoded and recorded, but they change
                // no inventory slot and send no packets.
                if (slots.length >= 6) {
                    inv.setHelmet(slots[0]);
                    inv.setChestplate(slots[1]);
                    inv.setLeggings(slots[2]);
                    inv.setBoots(slots[3]);
                    inv.setItemInMainHand(slots[4]);
                    inv.setItemInOffHand(slots[5]);
                }

                // Set only after a successful decode, so the re-push and invalidation fallbacks
                // replay the last payload that worked.
                meta.lastEquipBase64 = equipBase64;
                int populated = 0;
                for (org.bukkit.inventory.ItemStack s : slots) {
                    // Counts non-null, non-air stacks for the log only. A payload with helmet and
                    // boots set and the other slots null gives 2.
                    if (s != null && !s.getType().isAir()) populated++;
                }

                NMSAdapter adapter = plugin.getNmsAdapter();
                // Equipment packets need the client-side entity id, so nothing is broadcast before
                // one is recorded.
                if (adapter != null && meta.nmsEntityId != 0 && slots.length >= 6) {
                    // Slot ids: 5 head, 4 chest, 3 legs, 2 feet, 0 main hand, 1 off hand.
                    java.util.List<com.cyririo.sync.nms.NMSAdapter.EquipmentEntry> entries =
                            new java.util.ArrayList<>(6);
                    entries.add(new com.cyririo.sync.nms.NMSAdapter.EquipmentEntry(5, slots[0]));
                    entries.add(new com.cyririo.sync.nms.NMSAdapter.EquipmentEntry(4, slots[1]));
                    entries.add(new com.cyririo.sync.nms.NMSAdapter.EquipmentEntry(3, slots[2]));
                    entries.add(new com.cyririo.sync.nms.NMSAdapter.EquipmentEntry(2, slots[3]));
                    entries.add(new com.cyririo.sync.nms.NMSAdapter.EquipmentEntry(0, slots[4]));
                    entries.add(new com.cyririo.sync.nms.NMSAdapter.EquipmentEntry(1, slots[5]));
                    // Besides the inventory change above, each online observer in visibleTo gets
                    // an explicit equipment packet. A failure for one observer is logged and the
                    // others still receive theirs.
                    int pushed = 0;
                    for (UUID obsId : new ArrayList<>(meta.visibleTo)) {
                        Player observer = plugin.getServer().getPlayer(obsId);
                        if (observer == null || !observer.isOnline()) continue;
                        try {
                            adapter.setEquipment(observer, meta.nmsEntityId, entries);
                            pushed++;
                        } catch (Throwable t) {
                            plugin.getLogger().warning("[FakeHumanGhost/equip] broadcast failed to "
                                    + observer.getName() + ": " + t.getMessage());
                        }
                    }
                    if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                        plugin.getLogger().info("[FakeHumanGhost/equip] applied "
                                + populated + "/6 slots to " + meta.name
                                + " — broadcast to " + pushed + " observer(s)");
                    }
                } else if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                    plugin.getLogger().info("[FakeHumanGhost/equip] applied "
                            + populated + "/6 slots to " + meta.name
                            + " — (no adapter broadcast)");
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[FakeHumanGhost] applyEquipment failed for "
                    + meta.name + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Handles one batch of remote players from a node in visible-ghost mode. An entry is skipped
     * if the player is online here, already waiting on a delayed spawn, or in a world this server
     * lacks. Otherwise it either spawns a ghost or moves the existing one and sends movement
     * packets to its observers. Afterwards, ghosts missing from this batch and not updated for
     * more than 10 seconds are despawned.
     */
    public void applyRemotePlayers(List<GhostPlayerManager.RemotePlayer> batch, String fromNodeId) {
        if (!plugin.isCrossServerEnabled()) return;
        if (!isEnabled()) return;

        // One timestamp covers the whole batch. A delayed spawn 60 ticks later also stores it as
        // lastUpdateMs, so that ghost starts about 3 seconds older than its actual spawn time.
        long now = System.currentTimeMillis();
        // Collects every UUID in this batch, skipped ones included, so the stale sweep below never
        // removes a ghost the batch mentioned.
        Set<UUID> seen = new HashSet<>();

        for (GhostPlayerManager.RemotePlayer rp : batch) {
            final UUID rpUuid = rp.uuid();
            final String rpName = rp.name();
            final String rpWorld = rp.world();
            final double rpX = rp.x();
            final double rpY = rp.y();
            final double rpZ = rp.z();
            final float rpYaw = rp.yaw();
            final float rpPitch = rp.pitch();
            seen.add(rpUuid);
            // The batch UUID is the ghost's UUID. When the entry also carries a different real
            // UUID, that one is checked too, so a player who has moved to this server is not shown
            // twice.
            Player realLocal = Bukkit.getPlayer(rpUuid);
            if (realLocal == null && rp.realUuid() != null && !rp.realUuid().equals(rpUuid)) {
                realLocal = Bukkit.getPlayer(rp.realUuid());
            }
            if (realLocal != null && realLocal.isOnline()) {
                // Once the real player is here, any ghost for them is removed and nothing else is
                // done for this entry.
                if (ghostsByUuid.containsKey(rpUuid)) {
                    despawnGhost(rpUuid);
                }
                continue;
            }

            if (pendingSpawns.contains(rpUuid)) continue;

            World bukkitWorld = plugin.getServer().getWorld(rpWorld);
            if (bukkitWorld == null) continue;
            ServerLevel level = ((CraftWorld) bukkitWorld).getHandle();

            GhostMeta meta = ghostsByUuid.get(rpUuid);
            // A registered ghost whose entity is not found in the reported world is dropped from
            // the registry, so this entry falls through to a fresh spawn.
            if (meta != null) {
                Entity existingEntity = bukkitWorld.getEntity(rpUuid);
                if (existingEntity == null) {
                    ghostsByUuid.remove(rpUuid);
                    meta = null;
                }
            }

            if (meta == null) {
                GameProfile spawnProfile = buildFreshProfile(rpUuid, rpName);
                // Decided from the profile just built, so a ghost whose textures were pushed
                // before this batch spawns at once.
                boolean hasSkin = hasTextures(spawnProfile);
                if (!hasSkin) {
                    // No skin yet: delay the spawn so pushed textures can arrive.
                    pendingSpawns.add(rpUuid);
                    final String fFromNodeId = fromNodeId;
                    final double fX = rpX;
                    final double fY = rpY;
                    final double fZ = rpZ;
                    final float fYaw = rpYaw;
                    final float fPitch = rpPitch;
                    final UUID fRealUuid = rp.realUuid();
                    // Repeats the checks whose outcome may have changed in 60 ticks: the real
                    // player joining, a ghost appearing through another path, and the world being
                    // unloaded. It then rebuilds the profile and spawns even if textures still
                    // have not arrived.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // Removed first, so a return from any check below still lets later batches
                        // handle this UUID.
                        pendingSpawns.remove(rpUuid);
                        Player realCheck = Bukkit.getPlayer(rpUuid);
                        if (realCheck != null && realCheck.isOnline()) return;
                        if (fRealUuid != null && !fRealUuid.equals(rpUuid)) {
                            Player realCheck2 = Bukkit.getPlayer(fRealUuid);
                            if (realCheck2 != null && realCheck2.isOnline()) return;
                        }
                        if (ghostsByUuid.containsKey(rpUuid)) return;
                        World worldNow = Bukkit.getWorld(rpWorld);
                        if (worldNow == null) return;
                        ServerLevel levelNow = ((CraftWorld) worldNow).getHandle();
                        GameProfile delayedProfile = buildFreshProfile(rpUuid, rpName);
                        doSpawn(levelNow, worldNow, rpUuid, rpName, fX, fY, fZ, fYaw, fPitch,
                                fFromNodeId, now, delayedProfile, fRealUuid);
                    }, 60L);
                    continue;
                }
                doSpawn(level, bukkitWorld, rpUuid, rpName, rpX, rpY, rpZ, rpYaw, rpPitch,
                        fromNodeId, now, spawnProfile, rp.realUuid());
                continue;
            }

            meta.lastUpdateMs = now;
            // A null or empty node id keeps the previous owner.
            if (fromNodeId != null && !fromNodeId.isEmpty()) meta.ownerNodeId = fromNodeId;
            // The previous position is read before it is overwritten below, because the move
            // packets need it.
            double prevX = meta.lastX;
            double prevY = meta.lastY;
            double prevZ = meta.lastZ;

            try {
                Entity e = bukkitWorld.getEntity(rpUuid);
                if (e instanceof CraftEntity ce) {
                    Object nms = ce.getHandle();
                    if (nms instanceof FakeHumanEntity fake) {
                        // While the ghost rides a local vehicle, the vehicle carries it. The
                        // reported position is not applied and no move packets are sent, but head
                        // rotation is still updated.
                        boolean mounted = (meta.mountedVehicleUuid != null) && e.isInsideVehicle();

                        if (!mounted) {
                            fake.absSnapTo(rpX, rpY, rpZ, rpYaw, rpPitch);
                        }
                        fake.setYHeadRot(rpYaw);

                        // Keeps the chunk under the ghost loaded as it moves; a new ticket is
                        // taken only when the chunk changes.
                        grantChunkTicket(rpUuid, bukkitWorld, rpX, rpZ);
                        NMSAdapter moveAdapter = plugin.getNmsAdapter();
                        if (!mounted && moveAdapter != null && !meta.visibleTo.isEmpty()) {
                            // The counter advances only when move packets are sent. Because it is
                            // incremented before the check, updates 20, 40, 60 and so on are
                            // forced absolute.
                            meta.absoluteSyncCounter++;
                            // Every 20th update, a far-away previous position forces an absolute move.
                            boolean forceAbsolute = (meta.absoluteSyncCounter % 20) == 0;
                            for (UUID obsId : new ArrayList<>(meta.visibleTo)) {
                                Player observer = plugin.getServer().getPlayer(obsId);
                                if (observer == null || !observer.isOnline()) continue;
                                try {
                                    // Passing rpX + 100 as the previous X makes the gap 100 blocks
                                    // on every forced update, whatever the real movement was.
                                    // Other updates pass the stored previous position.
                                    if (forceAbsolute) {

                                        moveAdapter.moveEntity(observer, meta.nmsEntityId,
                                                rpX, rpY, rpZ, rpYaw, rpPitch, rpYaw,
                                                rpX + 100.0, rpY, rpZ, false);
                                    } else {

                                        moveAdapter.moveEntity(observer, meta.nmsEntityId,
                                                rpX, rpY, rpZ, rpYaw, rpPitch, rpYaw,
                                                prevX, prevY, prevZ, false);
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }

                        // Not updated while mounted, so the first update after dismounting
                        // measures from the last position stored before mounting.
                        if (!mounted) {
                            meta.lastX = rpX;
                            meta.lastY = rpY;
                            meta.lastZ = rpZ;
                        }

                        try {
                            // Runs after the move, so the vehicle search looks around the ghost's
                            // updated position.
                            applyVehicleMount(meta, rp, bukkitWorld);
                        } catch (Throwable mt) {
                            plugin.getLogger().warning("[FakeHumanGhost/mount] apply failed for "
                                    + rpName + ": " + mt.getMessage());
                        }
                    } else {
                        plugin.getLogger().warning("[FakeHumanGhost] UUID " + rpUuid
                                + " is not a FakeHumanEntity — skipping move");
                    }
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[FakeHumanGhost] move failed for " + rpName + ": " + t.getMessage());
            }
        }

        // Stale sweep. A ghost is removed only if this batch left it out and its last update is
        // more than 10,000 ms old. For example, a ghost last updated 12 seconds ago by another
        // node is removed, while one updated 4 seconds ago is kept.
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, GhostMeta> entry : ghostsByUuid.entrySet()) {
            if (seen.contains(entry.getKey())) continue;
            if (now - entry.getValue().lastUpdateMs > 10_000L) {
                toRemove.add(entry.getKey());
            }
        }
        for (UUID uuid : toRemove) {
            despawnGhost(uuid);
        }
    }

    /**
     * Dual-proxy counterpart of applyRemotePlayers, with the same skip rules and stale sweep.
     * Ghosts spawn at once with a bare profile through doStealthSpawn, and updates only move the
     * server entity. No spawn, move or equipment packets go to observers, so visibleTo stays empty
     * for these ghosts. The re-push task does nothing in this mode either, since it needs
     * isEnabled, which cannot be true together with isDualProxyEnabled.
     */
    public void applyRemotePlayersStealthy(List<GhostPlayerManager.RemotePlayer> batch, String fromNodeId) {
        if (!plugin.isCrossServerEnabled()) return;
        if (!isDualProxyEnabled()) return;

        long now = System.currentTimeMillis();
        Set<UUID> seen = new HashSet<>();

        for (GhostPlayerManager.RemotePlayer rp : batch) {
            final UUID rpUuid = rp.uuid();
            final String rpName = rp.name();
            final String rpWorld = rp.world();
            final double rpX = rp.x();
            final double rpY = rp.y();
            final double rpZ = rp.z();
            final float rpYaw = rp.yaw();
            final float rpPitch = rp.pitch();
            seen.add(rpUuid);

            Player realLocal = Bukkit.getPlayer(rpUuid);
            if (realLocal == null && rp.realUuid() != null && !rp.realUuid().equals(rpUuid)) {
                realLocal = Bukkit.getPlayer(rp.realUuid());
            }
            if (realLocal != null && realLocal.isOnline()) {
                if (ghostsByUuid.containsKey(rpUuid)) {
                    despawnGhost(rpUuid);
                }
                continue;
            }

            if (pendingSpawns.contains(rpUuid)) continue;

            World bukkitWorld = plugin.getServer().getWorld(rpWorld);
            if (bukkitWorld == null) continue;
            ServerLevel level = ((CraftWorld) bukkitWorld).getHandle();

            GhostMeta meta = ghostsByUuid.get(rpUuid);
            if (meta != null) {
                Entity existingEntity = bukkitWorld.getEntity(rpUuid);
                if (existingEntity == null) {
                    ghostsByUuid.remove(rpUuid);
                    meta = null;
                }
            }

            if (meta == null) {
                // No textures are looked up and no delay is applied, since nothing in this path
                // sends the profile to clients.
                GameProfile spawnProfile = new GameProfile(rpUuid, rpName);
                doStealthSpawn(level, bukkitWorld, rpUuid, rpName, rpX, rpY, rpZ, rpYaw, rpPitch,
                        fromNodeId, now, spawnProfile, rp.realUuid());
                continue;
            }

            meta.lastUpdateMs = now;
            if (fromNodeId != null && !fromNodeId.isEmpty()) meta.ownerNodeId = fromNodeId;

            try {
                Entity e = bukkitWorld.getEntity(rpUuid);
                if (e instanceof CraftEntity ce) {
                    Object nms = ce.getHandle();
                    if (nms instanceof FakeHumanEntity fake) {
                        boolean mounted = (meta.mountedVehicleUuid != null) && e.isInsideVehicle();
                        // Same rule as the visible path: a mounted ghost follows its vehicle
                        // instead of the reported position.
                        if (!mounted) fake.absSnapTo(rpX, rpY, rpZ, rpYaw, rpPitch);
                        fake.setYHeadRot(rpYaw);
                        grantChunkTicket(rpUuid, bukkitWorld, rpX, rpZ);
                        if (!mounted) {
                            meta.lastX = rpX;
                            meta.lastY = rpY;
                            meta.lastZ = rpZ;
                        }
                        try {
                            applyVehicleMount(meta, rp, bukkitWorld);
                        } catch (Throwable mt) {
                            plugin.getLogger().warning("[FakeHumanGhost/stealth/mount] apply failed for "
                                    + rpName + ": " + mt.getMessage());
                        }
                    } else {
                        plugin.getLogger().warning("[FakeHumanGhost/stealth] UUID " + rpUuid
                                + " is not a FakeHumanEntity — skipping move");
                    }
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[FakeHumanGhost/stealth] move failed for "
                        + rpName + ": " + t.getMessage());
            }
        }

        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, GhostMeta> entry : ghostsByUuid.entrySet()) {
            if (seen.contains(entry.getKey())) continue;
            if (now - entry.getValue().lastUpdateMs > 10_000L) {
                toRemove.add(entry.getKey());
            }
        }
        for (UUID uuid : toRemove) {
            despawnGhost(uuid);
        }
    }

    /**
     * Creates the fake entity, marks it stealth and not invulnerable, places it and adds it to the
     * level. Only after the level accepts it is a GhostMeta registered and a chunk ticket taken. A
     * rejection or an exception leaves no registry entry, so the next batch tries again.
     */
    private void doStealthSpawn(ServerLevel level, World bukkitWorld, UUID rpUuid,
                                String rpName, double rpX, double rpY, double rpZ,
                                float rpYaw, float rpPitch, String fromNodeId, long now,
                                GameProfile profile, UUID realPlayerUuid) {
        try {
            // FakeHumanEntity.spawn needs the dedicated server instance, which is reached through
            // the CraftBukkit server wrapper.
            var mcServer = ((CraftServer) plugin.getServer()).getServer();
            FakeHumanEntity fake = FakeHumanEntity.spawn(mcServer, level, rpUuid, rpName, profile);

            fake.setStealth(true);

            fake.setInvulnerable(false);

            fake.absSnapTo(rpX, rpY, rpZ, rpYaw, rpPitch);
            fake.setYHeadRot(rpYaw);

            // A false result means the level did not add the entity, so no GhostMeta is created
            // for it.
            boolean ok = level.addFreshEntity(fake, CreatureSpawnEvent.SpawnReason.CUSTOM);
            if (!ok) {
                plugin.getLogger().warning("[FakeHumanGhost/stealth] addFreshEntity rejected for "
                        + rpName + " (" + rpUuid + ")");
                return;
            }

            // When the batch sent no real UUID, the fake UUID stands in for it.
            UUID realUuidForMeta = realPlayerUuid != null ? realPlayerUuid : rpUuid;
            GhostMeta newMeta = new GhostMeta(rpUuid, rpName, fromNodeId != null ? fromNodeId : "",
                    realUuidForMeta, now);
            newMeta.nmsEntityId = fake.getId();
            newMeta.lastX = rpX;
            newMeta.lastY = rpY;
            newMeta.lastZ = rpZ;
            ghostsByUuid.put(rpUuid, newMeta);

            grantChunkTicket(rpUuid, bukkitWorld, rpX, rpZ);

            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                plugin.getLogger().info("[FakeHumanGhost/stealth] Spawned invisible proxy for "
                        + rpName + " entityId=" + newMeta.nmsEntityId
                        + " ownerNode=" + fromNodeId + " (packet-ghost handles visuals)");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[FakeHumanGhost/stealth] Spawn failed for " + rpName + ": " + t.getMessage());
        }
    }

    /**
     * The chunk on which each ghost holds a plugin chunk ticket, at most one per ghost. The entry
     * is replaced as the ghost crosses chunk borders and cleared by releaseChunkTicket.
     */
    private final Map<UUID, org.bukkit.Chunk> loadedChunkByGhost = new ConcurrentHashMap<>();

    /**
     * Keeps the ghost's chunk loaded with a plugin chunk ticket. If the stored chunk already
     * matches, nothing happens. Otherwise the new chunk is ticketed and recorded before the old
     * chunk's ticket is removed.
     */
    private void grantChunkTicket(UUID ghostUuid, org.bukkit.World world, double x, double z) {
        if (world == null) return;
        try {
            // Coordinates become chunk indices by flooring and then shifting right by 4: x = 37.2
            // gives 37 >> 4 = 2, and x = -0.5 gives -1 >> 4 = -1. Without the floor, the int cast
            // of -0.5 would be 0 and land in chunk 0 instead of -1.
            int cx = (int) Math.floor(x) >> 4;
            int cz = (int) Math.floor(z) >> 4;
            // getChunkAt loads the chunk if it is not already loaded, so the ticket is added to a
            // loaded chunk.
            org.bukkit.Chunk chunk = world.getChunkAt(cx, cz);

            org.bukkit.Chunk previous = loadedChunkByGhost.get(ghostUuid);
            // The world is compared as well, so the same chunk coordinates in another world still
            // move the ticket.
            if (previous != null && previous.getX() == cx && previous.getZ() == cz && previous.getWorld().equals(world)) {

                return;
            }

            chunk.addPluginChunkTicket(plugin);
            loadedChunkByGhost.put(ghostUuid, chunk);

            if (previous != null) {
                try { previous.removePluginChunkTicket(plugin); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[FakeHumanGhost] Chunk ticket grant failed for "
                    + ghostUuid + ": " + t.getMessage());
        }
    }

    /**
     * Removes the ghost's stored chunk and its ticket; does nothing if no chunk was recorded.
     */
    private void releaseChunkTicket(UUID ghostUuid) {
        org.bukkit.Chunk c = loadedChunkByGhost.remove(ghostUuid);
        if (c != null) {
            try { c.removePluginChunkTicket(plugin); } catch (Throwable ignored) {}
        }
    }

    /**
     * Spawns a visible ghost. It creates and places the entity, adds it to the level, and
     * registers its GhostMeta and chunk ticket. It then sends a fake-player spawn to every online
     * player in the same world and records those who received it. Cached equipment is applied
     * last, once visibleTo is filled, so the equipment packets reach the new observers. A failure
     * at any step is logged and leaves in place whatever was registered before it.
     */
    private void doSpawn(ServerLevel level, World bukkitWorld, UUID rpUuid, String rpName,
                         double rpX, double rpY, double rpZ, float rpYaw, float rpPitch,
                         String fromNodeId, long now, GameProfile profile, UUID realPlayerUuid) {
        try {
            var mcServer = ((CraftServer) plugin.getServer()).getServer();
            FakeHumanEntity fake = FakeHumanEntity.spawn(mcServer, level, rpUuid, rpName, profile);
            fake.absSnapTo(rpX, rpY, rpZ, rpYaw, rpPitch);
            fake.setYHeadRot(rpYaw);

            // A rejected entity gets no GhostMeta, so the next batch entry for this UUID tries the
            // spawn again.
            boolean ok = level.addFreshEntity(fake, CreatureSpawnEvent.SpawnReason.CUSTOM);
            if (!ok) {
                plugin.getLogger().warning("[FakeHumanGhost] addFreshEntity rejected for "
                        + rpName + " (" + rpUuid + ")");
                return;
            }

            UUID realUuidForMeta = realPlayerUuid != null ? realPlayerUuid : rpUuid;
            GhostMeta newMeta = new GhostMeta(rpUuid, rpName, fromNodeId != null ? fromNodeId : "",
                    realUuidForMeta, now);
            newMeta.nmsEntityId = fake.getId();
            newMeta.lastX = rpX;
            newMeta.lastY = rpY;
            newMeta.lastZ = rpZ;
            ghostsByUuid.put(rpUuid, newMeta);

            grantChunkTicket(rpUuid, bukkitWorld, rpX, rpZ);

            // Without an adapter the ghost exists on the server but no observer is recorded. No
            // packets go out for it until an adapter is present and the re-push task adds
            // observers.
            NMSAdapter adapter = plugin.getNmsAdapter();
            if (adapter != null) {
                Location spawnLoc = new Location(bukkitWorld, rpX, rpY, rpZ, rpYaw, rpPitch);
                int visCount = 0;
                List<Player> bedrockObservers = new ArrayList<>();
                for (Player observer : plugin.getServer().getOnlinePlayers()) {
                    if (observer.getWorld() == null || !observer.getWorld().equals(bukkitWorld)) continue;
                    try {
                        adapter.spawnFakePlayer(observer, newMeta.nmsEntityId, rpUuid, profile,
                                spawnLoc, rpYaw, rpPitch, rpYaw, "[NET] " + rpName);
                        newMeta.visibleTo.add(observer.getUniqueId());
                        visCount++;
                        // Only observers who received the first spawn are scheduled for the
                        // Bedrock cycle.
                        if (isBedrockPlayer(observer)) {
                            bedrockObservers.add(observer);
                        }
                    } catch (Throwable t) {
                        plugin.getLogger().warning("[FakeHumanGhost] Visibility packet failed for "
                                + observer.getName() + ": " + t.getMessage());
                    }
                }
                // Logged every time, not only in debug mode. The skin reads REAL when the profile
                // had textures and STEVE otherwise.
                plugin.getLogger().info("[FakeHumanGhost] Spawned ghost " + rpName
                        + " entityId=" + newMeta.nmsEntityId
                        + " skin=" + (hasTextures(profile) ? "REAL" : "STEVE")
                        + " ownerNode=" + fromNodeId
                        + " obs=" + visCount
                        + " bedrockObs=" + bedrockObservers.size());

                // Bedrock observers get a destroy + re-spawn cycle shortly after the first spawn.
                if (!bedrockObservers.isEmpty()) {
                    // Captured as finals for the lambdas, so the entity id and profile stay those
                    // of this spawn even if the ghost is rebuilt later.
                    final int entId = newMeta.nmsEntityId;
                    final UUID ghostUuid = rpUuid;
                    final GameProfile fProfile = profile;
                    final String fName = rpName;
                    final float fYaw = rpYaw;
                    final float fPitch = rpPitch;
                    final double fX = rpX, fY = rpY, fZ = rpZ;
                    // The destroy runs 10 ticks after the spawn and the re-spawn 4 ticks after
                    // that, 14 ticks in total. Observers who logged off in between are skipped,
                    // and the re-spawn uses each observer's world at that moment.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        for (Player bobs : bedrockObservers) {
                            if (!bobs.isOnline()) continue;
                            try { adapter.destroyEntity(bobs, entId, ghostUuid); } catch (Throwable ignored) {}
                        }
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            for (Player bobs : bedrockObservers) {
                                if (!bobs.isOnline()) continue;
                                try {
                                    Location loc = new Location(bobs.getWorld(), fX, fY, fZ, fYaw, fPitch);
                                    adapter.spawnFakePlayer(bobs, entId, ghostUuid, fProfile,
                                            loc, fYaw, fPitch, fYaw, "[NET] " + fName);
                                } catch (Throwable ignored) {}
                            }
                            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                                plugin.getLogger().info("[FakeHumanGhost] Bedrock re-spawn cycle done for ghost "
                                        + fName + " (" + bedrockObservers.size() + " obs) — Geyser re-translated skin");
                            }
                        }, 4L);
                    }, 10L);
                }
            }

            // Read from the cache rather than lastEquipBase64, because a new GhostMeta has no last
            // payload yet.
            String cachedEquip = pendingEquipment.get(rpUuid);
            if (cachedEquip != null && !cachedEquip.isEmpty()) {
                applyEquipment(rpUuid, cachedEquip);
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[FakeHumanGhost] Spawn failed for " + rpName + ": " + t.getMessage());
        }
    }

    /**
     * Tears down one ghost. It unregisters the ghost, releases its chunk ticket, sends an entity
     * destroy and a player-info remove to each online observer, and then removes the server
     * entity. It returns at once when the UUID is not registered. pendingEquipment is left alone,
     * so a later re-spawn of the same UUID gets the cached items again.
     */
    private void despawnGhost(UUID uuid) {
        GhostMeta meta = ghostsByUuid.remove(uuid);
        if (meta == null) return;
        releaseChunkTicket(uuid);
        NMSAdapter adapter = plugin.getNmsAdapter();
        if (adapter != null) {
            for (UUID obsId : new ArrayList<>(meta.visibleTo)) {
                Player observer = plugin.getServer().getPlayer(obsId);
                if (observer == null || !observer.isOnline()) continue;
                try { adapter.destroyEntity(observer, meta.nmsEntityId, uuid); } catch (Throwable ignored) {}
                try {
                    ((CraftPlayer) observer).getHandle().connection.send(
                            new ClientboundPlayerInfoRemovePacket(List.of(uuid)));
                } catch (Throwable ignored) {}
            }
        }
        meta.visibleTo.clear();
        for (World w : plugin.getServer().getWorlds()) {
            Entity e = w.getEntity(uuid);
            if (e != null) {
                e.remove();
                // This log line only appears when the entity was found and removed.
                plugin.getLogger().info("[FakeHumanGhost] Despawned " + meta.name);
                return;
            }
        }
    }

    /**
     * Despawns every registered ghost from a snapshot of the keys, then drops all deferred-spawn
     * markers and cached equipment.
     */
    public void despawnAll() {
        for (UUID uuid : new ArrayList<>(ghostsByUuid.keySet())) {
            despawnGhost(uuid);
        }
        pendingSpawns.clear();
        pendingEquipment.clear();
    }

    /**
     * Despawns by the ghost UUID. If that UUID is not registered, it tries the UUID that
     * BedrockUuidTranslator.toJavaSafe derives from it. The pending-spawn marker and cached
     * equipment for the matched UUID are cleared too. Null input and unmatched UUIDs do nothing.
     */
    public void despawnByUuid(UUID uuid) {
        if (uuid == null) return;
        if (ghostsByUuid.containsKey(uuid)) {
            despawnGhost(uuid);
            pendingSpawns.remove(uuid);
            pendingEquipment.remove(uuid);
            return;
        }
        UUID derived = com.cyririo.sync.BedrockUuidTranslator.toJavaSafe(uuid);
        if (derived != null && !derived.equals(uuid) && ghostsByUuid.containsKey(derived)) {
            despawnGhost(derived);
            pendingSpawns.remove(derived);
            pendingEquipment.remove(derived);
        }
    }

    /**
     * Per-ghost state shared by the batch handlers, the re-push task and the equipment path.
     * Mutable fields are volatile and visibleTo is a concurrent set, so a write made on one thread
     * is visible on others.
     */
    public static final class GhostMeta {
        /**
         * The key in ghostsByUuid and the UUID of the server entity.
         */
        public final UUID fakeUuid;
        public final String name;
        /**
         * Id of the node whose batch last updated this ghost; an empty string when it was spawned
         * without one.
         */
        public volatile String ownerNodeId;
        /**
         * Falls back to fakeUuid when the batch carried no real UUID.
         */
        public final UUID realPlayerUuid;
        /**
         * Wall-clock milliseconds of the last batch that touched the ghost. The stale sweep
         * compares it with a 10,000 ms limit.
         */
        public volatile long lastUpdateMs;
        /**
         * Entity id used in spawn, move, equipment and destroy packets; 0 until a spawn records
         * fake.getId().
         */
        public volatile int nmsEntityId;

        /**
         * Last payload that applyEquipment decoded successfully; used when no pending payload
         * exists.
         */
        public volatile String lastEquipBase64;

        /**
         * Last position applied while not mounted; passed as the previous position in move
         * packets.
         */
        public volatile double lastX, lastY, lastZ;

        /**
         * Counts updates that sent move packets; every multiple of 20 forces an absolute move.
         */
        public volatile int absoluteSyncCounter;

        /**
         * Observers that were sent this ghost's spawn. Destroy, move and equipment packets go only
         * to these players.
         */
        public final java.util.Set<UUID> visibleTo = Collections.newSetFromMap(new ConcurrentHashMap<>());

        /**
         * UUID of the vehicle on the origin server, not of the local entity the ghost rides. It is
         * compared with the incoming vehicle UUID to detect a change, and it is null when the
         * ghost is not mounted.
         */
        public volatile UUID mountedVehicleUuid;

        public GhostMeta(UUID fakeUuid, String name, String ownerNodeId, UUID realPlayerUuid, long lastUpdateMs) {
            this.fakeUuid = fakeUuid;
            this.name = name;
            this.ownerNodeId = ownerNodeId;
            this.realPlayerUuid = realPlayerUuid;
            this.lastUpdateMs = lastUpdateMs;
        }
    }

    /**
     * Mirrors the origin player's vehicle state. If no vehicle is reported, a recorded mount is
     * undone by leaving the vehicle and clearing the field. If the same vehicle as recorded is
     * reported, nothing changes. If a new vehicle is reported, the ghost is seated on the nearest
     * matching local entity whose reported seat is free. The field is set only when addPassenger
     * succeeds, so a failed attempt is retried on the next update.
     */
    private void applyVehicleMount(GhostMeta meta, GhostPlayerManager.RemotePlayer rp,
                                    org.bukkit.World world) {
        if (meta == null || world == null) return;
        java.util.UUID incomingVehicle = rp.vehicleUuid();
        String vehicleType = rp.vehicleType();
        java.util.UUID currentMount = meta.mountedVehicleUuid;

        // A vehicle UUID without a type, or a type without a UUID, counts as no vehicle.
        if (incomingVehicle == null || vehicleType == null || vehicleType.isEmpty()) {
            if (currentMount == null) return;

            org.bukkit.entity.Entity ghostEntity = world.getEntity(meta.fakeUuid);
            if (ghostEntity != null && ghostEntity.isInsideVehicle()) {
                try {
                    ghostEntity.leaveVehicle();
                    if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                        plugin.getLogger().info("[FakeHumanGhost/mount] " + meta.name
                                + " dismounted (origin exited vehicle)");
                    }
                } catch (Throwable t) {
                    plugin.getLogger().warning("[FakeHumanGhost/mount] leaveVehicle failed for "
                            + meta.name + ": " + t.getMessage());
                }
            }
            // Cleared even when the ghost was not found or was not riding anything, so the state
            // goes back to unmounted.
            meta.mountedVehicleUuid = null;
            return;
        }
        if (currentMount != null && currentMount.equals(incomingVehicle)) return;
        org.bukkit.entity.Entity ghostEntity = world.getEntity(meta.fakeUuid);
        if (ghostEntity == null) return;
        org.bukkit.Location ghostLoc = ghostEntity.getLocation();
        org.bukkit.entity.Entity target = null;
        double best = Double.MAX_VALUE;
        try {
            // The search box reaches 2.5 blocks in each direction from the ghost, 5 by 5 by 5
            // blocks in all.
            for (org.bukkit.entity.Entity nearby : world.getNearbyEntities(ghostLoc, 2.5, 2.5, 2.5)) {
                if (nearby == null || nearby.isDead()) continue;
                // Type names are compared exactly first, then through looseVehicleTypeMatch for
                // boat variants.
                if (!nearby.getType().name().equals(vehicleType)
                        && !looseVehicleTypeMatch(nearby.getType().name(), vehicleType)) continue;
                // A candidate is skipped only when something other than the ghost already sits at
                // the reported seat index. With seatIndex 1 and a single passenger, the seat
                // counts as free.
                if (nearby.getPassengers().size() > rp.seatIndex()) {
                    org.bukkit.entity.Entity seated = nearby.getPassengers().get(rp.seatIndex());
                    if (seated != null && !seated.equals(ghostEntity)) continue;
                }
                double d = nearby.getLocation().distanceSquared(ghostLoc);
                // Keeps the candidate with the smallest squared distance; squared values give the
                // same order as plain distances.
                if (d < best) { best = d; target = nearby; }
            }
        } catch (Throwable ignored) {}
        if (target == null) return;
        // Leaves the current vehicle first so addPassenger can seat the ghost on the new one.
        if (ghostEntity.isInsideVehicle()) {
            try { ghostEntity.leaveVehicle(); } catch (Throwable ignored) {}
        }
        try {
            boolean ok = target.addPassenger(ghostEntity);
            if (ok) {
                meta.mountedVehicleUuid = incomingVehicle;
                if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                    plugin.getLogger().info("[FakeHumanGhost/mount] " + meta.name
                            + " mounted on " + vehicleType + " @ "
                            + target.getLocation().getBlockX() + ","
                            + target.getLocation().getBlockY() + ","
                            + target.getLocation().getBlockZ()
                            + " (origin vehicleUuid=" + incomingVehicle + ")");
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[FakeHumanGhost/mount] addPassenger failed for "
                    + meta.name + " onto " + vehicleType + ": " + t.getMessage());
        }
    }

    /**
     * Treats boat type names as interchangeable by their suffix. OAK_BOAT matches BIRCH_BOAT, BOAT
     * matches SPRUCE_BOAT, and because OAK_CHEST_BOAT also ends in _BOAT it matches OAK_BOAT too.
     * Names without a boat suffix never match here, for example MINECART against CHEST_MINECART.
     */
    private static boolean looseVehicleTypeMatch(String localType, String incoming) {
        if (localType == null || incoming == null) return false;
        if (localType.endsWith("_BOAT") && incoming.endsWith("_BOAT")) return true;
        if (localType.endsWith("_CHEST_BOAT") && incoming.endsWith("_CHEST_BOAT")) return true;
        if (localType.equals("BOAT") && incoming.endsWith("_BOAT")) return true;
        if (incoming.equals("BOAT") && localType.endsWith("_BOAT")) return true;
        return false;
    }

    /**
     * Removes one observer from every ghost's visibleTo without sending packets. If that player
     * later appears in a ghost's world, the re-push task treats them as new and spawns the ghost
     * for them. The count is logged only when the top-level debug key (default false) is set,
     * which is a different key from the replication debug flag.
     */
    public void removeObserverFromAll(java.util.UUID observerUUID) {
        if (observerUUID == null) return;
        int removed = 0;
        for (GhostMeta meta : ghostsByUuid.values()) {
            if (meta.visibleTo.remove(observerUUID)) removed++;
        }
        if (removed > 0 && plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("[ObserverTracker] ghost quit cleanup → removed observer from "
                    + removed + " ghost visibility set(s)");
        }
    }
}
