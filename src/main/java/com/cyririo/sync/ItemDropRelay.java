package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Mirrors player item drops across the mesh so they can be picked up
 * from any node on the network.
 *
 * <h3>How it works</h3>
 * <ol>
 *   <li><b>Drop:</b> a player tosses an item. We serialize the {@link ItemStack}
 *       to Base64, tag the dropped entity with a drop-id and POST it to every
 *       registered peer.</li>
 *   <li><b>Pickup of a mirror:</b> the picking node asks the originating node
 *       to claim the drop-id; the item is only delivered if the claim succeeds.</li>
 *   <li><b>Pickup or despawn of an original:</b> peers are told to despawn
 *       their mirror copies.</li>
 * </ol>
 *
 * <h3>Claim semantics — first pickup wins</h3>
 * The originating node is authoritative: when a peer picks up a replicated
 * item it POSTs to the originator at {@code /api/peer/item-pickup} and the
 * response is checked for <code>"claimed":true</code>. The picker only gets
 * the item added to their inventory if the originator confirmed the claim.
 *
 * <h3>What's NOT relayed</h3>
 * <ul>
 *   <li>Drops already in dropped form when this plugin loads — only fresh
 *       drops are mirrored.</li>
 *   <li>Items dropped by anything other than a player.</li>
 * </ul>
 */
public final class ItemDropRelay implements Listener {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    private final NamespacedKey dropIdKey;

    public ItemDropRelay(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
        this.dropIdKey = new NamespacedKey(plugin, "nova_drop_uuid");
    }

    /** PDC key tagging drops that originated on this node. */
    public NamespacedKey getDropIdKey() { return dropIdKey; }

    // ── 1. Outgoing — player drops a real item → relay to peers ────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDrop(PlayerDropItemEvent event) {
        if (network == null || !network.isEnabled()) return;
        // Cheap exit when there are no peers — avoids serializing items for nobody.
        List<NetworkManager.Peer> peers = network.getPeers();
        if (peers.isEmpty()) return;
        // Skip relaying when no network key is configured.
        String key = network.getNetworkKey();
        if (key == null || key.isEmpty()) return;

        Player player = event.getPlayer();
        Item droppedItem = event.getItemDrop();
        ItemStack stack = droppedItem.getItemStack();
        if (stack == null || stack.getType().isAir()) return;

        // The location is read after the item entity exists, so x/y/z are where the entity
        // spawned, not where the player stood.
        Location loc = droppedItem.getLocation();
        String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "";

        // Serialization runs before the PDC tag is set, so a failed serialization leaves the
        // entity untagged and later pickup or despawn sends nothing for it.
        String itemB64 = serializeItem(stack);
        if (itemB64 == null) return; // serialisation failed — skip

        // Tag the dropped entity with a fresh drop-uuid so later pickups and
        // despawns can be matched to the mirrors on the peers.
        UUID dropUuid = UUID.randomUUID();
        droppedItem.getPersistentDataContainer()
                .set(dropIdKey, PersistentDataType.STRING, dropUuid.toString());

        // Send both the real player UUID and its Java-safe translation.
        UUID realUuid = player.getUniqueId();
        // Peers receive both ids: playerUuid carries the translated form, realUuid the untouched
        // one.
        UUID xUuid = BedrockUuidTranslator.toJavaSafe(realUuid);
        // The payload is built by hand. Only the name, world and node id go through StringEscape;
        // UUIDs, Base64 and doubles contain no characters that need JSON escaping.
        String payload = "{"
            + "\"playerUuid\":\"" + xUuid + "\","
            + "\"realUuid\":\"" + realUuid + "\","
            + "\"playerName\":\"" + StringEscape.json(player.getName()) + "\","
            + "\"itemBase64\":\"" + itemB64 + "\","
            + "\"dropUuid\":\"" + dropUuid + "\","
            + "\"x\":" + loc.getX() + ",\"y\":" + loc.getY() + ",\"z\":" + loc.getZ() + ","
            + "\"world\":\"" + StringEscape.json(worldName) + "\","
            + "\"fromNode\":\"" + StringEscape.json(network.getNodeId()) + "\""
            + "}";
        PeerClient.broadcastPost(peers, key, "/api/peer/item-drop", payload);

        // Debug logging defaults to on when the config key is absent; the same default is used for
        // every log line in this class.
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[ItemDropRelay] " + player.getName()
                + " dropped " + stack.getAmount() + "×" + stack.getType().getKey().asString()
                + " (uuid=" + dropUuid.toString().substring(0, 8) + ")"
                + " at " + (int) loc.getX() + "," + (int) loc.getY() + "," + (int) loc.getZ()
                + " in " + worldName
                + " → relayed to " + peers.size() + " peer(s)");
        }
    }

    // ── 2. Pickup — mirror claims and own-drop cleanup ────

    /**
     * Watches every player item-pickup on this node and decides what to do based
     * on the item entity's PDC tag:
     *
     * <ul>
     *   <li><b>Mirror drop</b> (has <code>nova_mirror_drop</code> tag) &rarr;
     *       cancel the vanilla pickup, run an asynchronous claim against the
     *       origin peer, and only add the stack to inventory if the origin
     *       confirms the claim. The first pickup wins; anyone else is told
     *       someone picked it up first.</li>
     *   <li><b>Real regular drop</b> (has <code>nova_drop_uuid</code> tag
     *       but NOT mirror tag) &rarr; mark locally as "claimed", then
     *       fire-and-forget a mirror-despawn so peers vanish their copy.</li>
     * </ul>
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerPickup(EntityPickupItemEvent event) {
        if (network == null || !network.isEnabled()) return;
        // Only players are handled; mobs picking up a mirror or an own drop fall through
        // untouched, so no claim or despawn is sent for them.
        if (!(event.getEntity() instanceof Player picker)) return;

        Item item = event.getItem();
        PersistentDataContainer pdc = item.getPersistentDataContainer();
        // These keys are built on every pickup and must match the names used where mirrors are
        // spawned, or Case A never fires.
        NamespacedKey mirrorKey = new NamespacedKey(plugin, "nova_mirror_drop");
        NamespacedKey mirrorUuidKey = new NamespacedKey(plugin, "nova_mirror_uuid");

        // ── Case A: this is a replicated mirror we're trying to claim ──
        if (pdc.has(mirrorKey, PersistentDataType.STRING)) {
            String originNode = pdc.get(mirrorKey, PersistentDataType.STRING);
            String dropUuid = pdc.get(mirrorUuidKey, PersistentDataType.STRING);
            // A mirror tag without both an origin and a drop id is left to vanilla pickup rather
            // than claimed.
            if (originNode == null || originNode.isEmpty()
                || dropUuid == null || dropUuid.isEmpty()) {
                return;
            }

            // Take over the pickup: remove the local mirror and keep a copy
            // of its stack to deliver once the claim is resolved.
            event.setCancelled(true);
            ItemStack savedStack = item.getItemStack().clone();
            item.remove();

            NetworkManager.Peer originPeer = null;
            for (NetworkManager.Peer p : network.getPeers()) {
                if (originNode.equals(p.nodeId())) { originPeer = p; break; }
            }
            // Origin lookup compares node ids only against the current peer list; a node that left
            // the list counts as offline.
            if (originPeer == null) {
                // Origin offline — drop the item at the picker's feet as a
                // graceful fallback.
                picker.getWorld().dropItem(picker.getLocation(), savedStack);
                if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                    plugin.getLogger().info("[ItemDropRelay] " + picker.getName()
                        + " tried mirror pickup but origin " + originNode
                        + " is offline — dropped at feet");
                }
                return;
            }

            String payload = "{\"dropUuid\":\"" + dropUuid + "\","
                + "\"pickerName\":\"" + StringEscape.json(picker.getName()) + "\","
                + "\"fromNode\":\"" + StringEscape.json(network.getNodeId()) + "\"}";
            UUID pickerUuid = picker.getUniqueId();
            // Truncation is bounded by the string length here because the id comes from another
            // node; the Case B and despawn logs assume a full UUID.
            String debugUuid = dropUuid.substring(0, Math.min(8, dropUuid.length()));
            PeerClient.claimAsync(originPeer, network.getNetworkKey(),
                    "/api/peer/item-pickup", payload,
                    response -> {
                // The claim answer is found by a plain substring match, so a response with
                // different spacing, such as "claimed": true, reads as a lost claim.
                boolean claimed = response != null && response.contains("\"claimed\":true");
                // The callback may run off the main thread, so inventory and world access is moved
                // back onto the server thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player p = Bukkit.getPlayer(pickerUuid);
                    // If the picker has logged off by the time the answer arrives, the saved stack
                    // is not delivered or dropped anywhere.
                    if (p == null || !p.isOnline()) return;
                    if (claimed) {
                        // Won the race — actually add the item.
                        Map<Integer, ItemStack> overflow =
                            p.getInventory().addItem(savedStack);
                        // addItem returns what did not fit, keyed by argument index; leftovers go
                        // to the ground so a won claim never loses items.
                        for (ItemStack leftover : overflow.values()) {
                            p.getWorld().dropItem(p.getLocation(), leftover);
                        }
                        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                            plugin.getLogger().info("[ItemDropRelay] " + p.getName()
                                + " CLAIMED mirror " + savedStack.getType().getKey().asString()
                                + " (uuid=" + debugUuid + ") — item delivered");
                        }
                    } else {
                        p.sendMessage(Component.text(
                            "§7Someone else picked that up first!"));
                        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                            plugin.getLogger().info("[ItemDropRelay] " + p.getName()
                                + " LOST claim for mirror " + savedStack.getType().getKey().asString()
                                + " (uuid=" + debugUuid + ") — already claimed");
                        }
                    }
                });
            });
            return;
        }

        // ── Case B: real drop on this node. Self-pickup cleanup. ────────
        if (!pdc.has(dropIdKey, PersistentDataType.STRING)) return;

        String dropUuid = pdc.get(dropIdKey, PersistentDataType.STRING);
        if (dropUuid == null || dropUuid.isEmpty()) return;
        // putIfAbsent keeps the earliest claim time if the same drop id is seen again.
        plugin.getClaimedDrops().putIfAbsent(dropUuid, System.currentTimeMillis());

        // Tell peers they can despawn their mirror — fire-and-forget.
        List<NetworkManager.Peer> peers = network.getPeers();
        if (peers.isEmpty()) return;

        String payload = "{\"dropUuid\":\"" + dropUuid + "\","
            + "\"pickerName\":\"" + StringEscape.json(picker.getName()) + "\","
            + "\"fromNode\":\"" + StringEscape.json(network.getNodeId()) + "\"}";
        // Unlike the drop and despawn paths, this one does not check for a missing network key
        // before broadcasting.
        PeerClient.broadcastPost(peers, network.getNetworkKey(),
            "/api/peer/mirror-despawn", payload);

        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[ItemDropRelay] " + picker.getName()
                + " picked up own drop "
                + item.getItemStack().getType().getKey().asString()
                + " (uuid=" + dropUuid.substring(0, 8) + ")"
                + " → self-claimed + mirror-despawn to " + peers.size() + " peer(s)");
        }
    }

    /**
     * If a player's drop times out on this node without anyone picking it up,
     * the receiving peers' mirror copies are still floating in-world. Tell them
     * to despawn so the world doesn't accumulate phantom duplicates.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDespawn(ItemDespawnEvent event) {
        if (network == null || !network.isEnabled()) return;
        Item item = event.getEntity();
        PersistentDataContainer pdc = item.getPersistentDataContainer();
        // Only originals carry dropIdKey, so despawning mirrors on this node send nothing back.
        if (!pdc.has(dropIdKey, PersistentDataType.STRING)) return;

        String dropUuid = pdc.get(dropIdKey, PersistentDataType.STRING);
        if (dropUuid == null || dropUuid.isEmpty()) return;

        List<NetworkManager.Peer> peers = network.getPeers();
        if (peers.isEmpty()) return;
        String key = network.getNetworkKey();
        if (key == null || key.isEmpty()) return;

        // "(expired)" in pickerName marks a timeout rather than a pickup for the receiving peer.
        String payload = "{\"dropUuid\":\"" + dropUuid + "\","
            + "\"pickerName\":\"(expired)\","
            + "\"fromNode\":\"" + StringEscape.json(network.getNodeId()) + "\"}";
        PeerClient.broadcastPost(peers, key, "/api/peer/mirror-despawn", payload);

        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[ItemDropRelay] origin drop "
                + item.getItemStack().getType().getKey().asString()
                + " (uuid=" + dropUuid.substring(0, 8) + ") timed out → mirror-despawn sent to "
                + peers.size() + " peer(s)");
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────

    private String serializeItem(ItemStack stack) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (BukkitObjectOutputStream oos =
                 new BukkitObjectOutputStream(baos)) {
                oos.writeObject(stack);
            }
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Throwable t) {
            plugin.getLogger().warning("[ItemDropRelay] serialize failed: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

}
