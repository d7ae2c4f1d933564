package com.cyririo.sync;

import com.cyririo.sync.nms.fakehuman.FakeHumanGhostManager;
import com.cyririo.sync.util.StringEscape;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Ghost loot relay.
 *
 * <p>When an entity is killed by a ghost bot (see
 * {@link FakeHumanGhostManager}), this listener catches the kill via
 * {@link EntityDeathEvent}, removes the drops and XP from this node and
 * relays them to the ghost's owner node.</p>
 *
 * <p>Wire format for POST /api/peer/loot-relay:</p>
 * <pre>{ "killerUuid": "...", "killerName": "...",
 *        "dropsBase64": "...", "xp": N,
 *        "x": N, "y": N, "z": N, "world": "...",
 *        "fromNode": "..." }</pre>
 *
 * <p>Drops are serialized via Bukkit's standard
 * BukkitObjectOutputStream → Base64. If serialization fails, the
 * drops are left to fall locally.</p>
 */
public final class LootRelay implements Listener {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;
    private final FakeHumanGhostManager ghostManager;

    public LootRelay(NovaSyncPlugin plugin,
                     NetworkManager network,
                     FakeHumanGhostManager ghostManager) {
        this.plugin = plugin;
        this.network = network;
        this.ghostManager = ghostManager;
    }

    /**
     * ignoreCancelled skips deaths another listener cancelled, so nothing is relayed for a kill
     * that did not happen.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (ghostManager == null) return;
        // The relay runs if either ghost mode is on; with both off, every kill keeps its drops
        // locally.
        if (!ghostManager.isEnabled() && !ghostManager.isDualProxyEnabled()) return;

        Player killer = event.getEntity().getKiller();
        if (killer == null) return;

        UUID killerUuid = killer.getUniqueId();
        FakeHumanGhostManager.GhostMeta meta = ghostManager.getGhostMeta(killerUuid);
        // Only kills credited to a known ghost reach past this point; a real player's kills keep
        // normal drops and XP.
        if (meta == null) return; // Not a ghost — real player kill

        // This kill was done by a ghost bot. Relay drops to the
        // owner node via /api/peer/loot-relay.
        List<ItemStack> drops = event.getDrops();
        int xp = event.getDroppedExp();
        Location loc = event.getEntity().getLocation();

        // Serialize drops before clearing them.
        String dropsB64 = serializeDrops(drops);

        // On a failed serialization the event is left untouched, so the items and XP drop here
        // rather than vanishing.
        if (dropsB64 == null) {
            plugin.getLogger().warning("[LootRelay] Serialization failed for "
                    + event.getEntity().getName() + " kill by ghost "
                    + meta.name + " — drops falling locally to avoid loss");
            return;
        }

        // The size is read first for the debug log.
        int itemCount = drops.size();

        // Find the owner node of this ghost
        String ownerNodeId = meta.ownerNodeId;
        // Until the owner peer is found the event is untouched, so an early return drops locally.
        if (ownerNodeId == null || ownerNodeId.isEmpty()) {
            plugin.getLogger().warning("[LootRelay] Ghost " + meta.name
                    + " has no ownerNodeId — drops falling locally (tick stream hasn't populated it yet)");
            return;
        }

        // Only an exact nodeId match counts; an owner that has left the peer list gets nothing.
        NetworkManager.Peer ownerPeer = null;
        for (NetworkManager.Peer p : network.getPeers()) {
            if (ownerNodeId.equals(p.nodeId())) { ownerPeer = p; break; }
        }
        if (ownerPeer == null) {
            plugin.getLogger().warning("[LootRelay] Owner node "
                    + ownerNodeId + " not in peer list — drops falling locally");
            return;
        }

        // Clear drops from this node so they don't also fall locally.
        // getDrops() is the event's live list, so clearing it stops the items from dropping
        // locally.
        drops.clear();
        event.setDroppedExp(0);

        String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "";
        // realPlayerUuid and dropsB64 go in unescaped, unlike the other strings; Base64 output has
        // no quote or backslash characters.
        String payload = "{"
            + "\"killerUuid\":\"" + meta.realPlayerUuid + "\","
            + "\"killerName\":\"" + StringEscape.json(meta.name) + "\","
            + "\"dropsBase64\":\"" + dropsB64 + "\","
            + "\"xp\":" + xp + ","
            + "\"x\":" + loc.getX() + ","
            + "\"y\":" + loc.getY() + ","
            + "\"z\":" + loc.getZ() + ","
            + "\"world\":\"" + StringEscape.json(worldName) + "\","
            + "\"fromNode\":\"" + StringEscape.json(network.getNodeId()) + "\""
            + "}";

        // Sent to a single peer through the broadcast helper; no reply is checked here, so a
        // failed POST also loses the drops.
        PeerClient.broadcastPost(List.of(ownerPeer), network.getNetworkKey(),
                "/api/peer/loot-relay", payload);

        // The debug flag defaults to true when it is absent from the config.
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[LootRelay] " + event.getEntity().getName()
                    + " killed by ghost " + meta.name + " → relayed "
                    + itemCount + " items + " + xp + " XP to " + ownerNodeId);
        }
    }

    /** Serialize drops to Base64 via Bukkit's object stream. Returns
     *  null if any item fails to serialize (forces local-drop fallback
     *  rather than corrupting the wire format). */
    private String serializeDrops(List<ItemStack> drops) {
        // Throwable is caught, so an Error thrown while writing an item also leads to the
        // local-drop fallback.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (BukkitObjectOutputStream oos = new BukkitObjectOutputStream(baos)) {
                // The count goes first so the reader knows how many objects follow.
                oos.writeInt(drops.size());
                for (ItemStack item : drops) {
                    oos.writeObject(item);
                }
            }
            // The stream is closed by this point, so the buffer holds the complete data.
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Throwable t) {
            plugin.getLogger().warning("[LootRelay] serialize failed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }
}
