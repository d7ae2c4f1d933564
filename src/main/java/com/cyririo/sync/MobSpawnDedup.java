package com.cyririo.sync;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Deterministic spawn dedup for natural mob spawns across the network.
 *
 * <p><b>Approach:</b> cross-network single-spawner. One node owns
 * natural spawns; the others cancel them. The leader is chosen from the
 * shared peer list: the lowest nodeId among this node and all fresh,
 * non-offline peers.</p>
 *
 * <p><b>When to disable:</b> set
 * {@code network.mob-sync.dedup-natural-spawns=false} and this class
 * becomes a passive listener.</p>
 *
 * <p>Spawn reasons outside {@link #NATURAL_REASONS} (spawn eggs,
 * commands, plugin-API spawns, ...) always pass through.</p>
 */
public final class MobSpawnDedup implements Listener {
    /** Spawn reasons covered by leader-election. Anything outside this
     *  set passes through unaffected. */
    private static final Set<CreatureSpawnEvent.SpawnReason> NATURAL_REASONS =
        EnumSet.of(
            CreatureSpawnEvent.SpawnReason.NATURAL,
            CreatureSpawnEvent.SpawnReason.CHUNK_GEN,
            CreatureSpawnEvent.SpawnReason.SPAWNER,
            CreatureSpawnEvent.SpawnReason.REINFORCEMENTS,
            CreatureSpawnEvent.SpawnReason.DROWNED,
            CreatureSpawnEvent.SpawnReason.SILVERFISH_BLOCK,
            CreatureSpawnEvent.SpawnReason.PATROL,
            CreatureSpawnEvent.SpawnReason.RAID,
            CreatureSpawnEvent.SpawnReason.JOCKEY,         // rider variants
            CreatureSpawnEvent.SpawnReason.MOUNT,
            CreatureSpawnEvent.SpawnReason.VILLAGE_DEFENSE,
            CreatureSpawnEvent.SpawnReason.VILLAGE_INVASION,
            CreatureSpawnEvent.SpawnReason.TRAP,
            CreatureSpawnEvent.SpawnReason.LIGHTNING);

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    public MobSpawnDedup(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    /** Cancels natural spawns unless this node is the current spawn
     *  leader, as decided by {@link #isMobSpawnLeader()}. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (network == null || !network.isEnabled()) return;
        // No-op when the operator has explicitly disabled mob-sync.
        if (!plugin.getConfig().getBoolean("network.mob-sync.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("network.mob-sync.dedup-natural-spawns", true)) return;

        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        // Only reasons in NATURAL_REASONS are gated; all others pass through whatever the leader
        // state.
        if (!NATURAL_REASONS.contains(reason)) return;

        // Only allow the spawn when no fresh, non-offline peer has a
        // lower nodeId than this node.
        if (isMobSpawnLeader()) return;               // we're leader, let through
        event.setCancelled(true);
    }

    /** Spawn leadership decision from a live scan of the peer list,
     *  considering peer freshness and status. O(n) in peer count. */
    private boolean isMobSpawnLeader() {
        String selfId = network.getNodeId();
        // A node without an ID treats itself as leader and lets natural spawns through.
        if (selfId == null) return true;
        long now = System.currentTimeMillis();
        for (NetworkManager.Peer peer : network.getPeers()) {
            String pid = peer.nodeId();
            if (pid == null || pid.isEmpty()) continue;
            // Skip stale peers: not seen in the last 60 s.
            if (now - peer.lastSeen() > 60_000L) continue;
            // Skip peers reported as offline.
            if ("OFFLINE".equalsIgnoreCase(peer.status())) continue;
            // Plain String order is used, not numeric: "node10" sorts before "node9".
            if (pid.compareTo(selfId) < 0) {
                return false;   // a fresh-and-live peer with lower ID is on
            }
        }
        return true;
    }
}
