package com.cyririo.sync;

import com.cyririo.sync.nms.fakehuman.FakeHumanGhostManager;
import com.cyririo.sync.util.StringEscape;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Relays damage dealt to fake-human ghosts to the node that owns the
 * real player, so the hit is applied there instead of locally.
 *
 * <p>Chain:
 * <ol>
 *   <li>Extracts the attacker info (entity type, name, entity UUID)
 *       from the {@link EntityDamageByEntityEvent}.</li>
 *   <li>Looks up the {@link FakeHumanGhostManager.GhostMeta} to get the
 *       real-player UUID and the owning node.</li>
 *   <li>Cancels the local damage and posts a
 *       {@code /api/peer/damage-relay/player} payload to the owning node
 *       with the attacker identity + damage amount.</li>
 * </ol>
 */
public final class MobDamageRelay implements Listener {
    private final NovaSyncPlugin plugin;
    private final NetworkManager network;
    private final FakeHumanGhostManager ghostManager;

    public MobDamageRelay(NovaSyncPlugin plugin, NetworkManager network,
                          FakeHumanGhostManager ghostManager) {
        this.plugin = plugin;
        this.network = network;
        this.ghostManager = ghostManager;
    }

    /**
     * Cancels damage without an attacking entity (fall, lava, drowning,
     * void, ...) on ghost players. Entity attacks are handled by
     * {@link #onDamageByEntity}, so this handler skips them.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEnvironmentalGhostDamage(EntityDamageEvent event) {
        // Every entity attack also fires as an EntityDamageByEntityEvent, so returning here leaves
        // those to onDamageByEntity and avoids cancelling them twice.
        if (event instanceof EntityDamageByEntityEvent) return;  // next handler handles
        if (!(event.getEntity() instanceof Player)) return;
        if (ghostManager == null) return;
        // Same gate as onDamageByEntity: either ghost mode or dual-proxy alone is enough to run
        // this handler.
        if (!ghostManager.isEnabled() && !ghostManager.isDualProxyEnabled()) return;
        UUID targetUuid = event.getEntity().getUniqueId();
        FakeHumanGhostManager.GhostMeta meta = ghostManager.getGhostMeta(targetUuid);
        if (meta == null) return;  // not a ghost
        // LOWEST priority cancels before other listeners see the event, and ignoreCancelled keeps
        // later ones from acting on it.
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (ghostManager == null) return;
        // Also active when only dual-proxy is enabled.
        if (!ghostManager.isEnabled() && !ghostManager.isDualProxyEnabled()) return;
        Entity victim = event.getEntity();
        if (!(victim instanceof Player)) return;
        UUID victimUuid = victim.getUniqueId();
        FakeHumanGhostManager.GhostMeta meta = ghostManager.getGhostMeta(victimUuid);
        if (meta == null) return;  // not a ghost

        // Final damage is after armour and effects, so the owning node receives what the local hit
        // would have dealt; zero or negative hits are not relayed.
        double damage = event.getFinalDamage();
        if (damage <= 0) return;

        // Extract attacker info — type, name, UUID (for uniqueness).
        String attackerType;
        String attackerName;
        UUID attackerUuid = null;
        Entity damager = event.getDamager();
        // For a projectile, the shooter is reported as the attacker; with no entity shooter (a
        // dispenser, say), the UUID stays null and goes out as an empty string.
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Entity se) {
                // Entity-shot projectiles get a "projectile:" prefix in front of the shooter's
                // key, so the receiver can tell a ranged hit from a melee hit.
                attackerType = "projectile:" + se.getType().getKey();
                attackerName = se.getName();
                attackerUuid = se.getUniqueId();
            } else {
                attackerType = "projectile:unknown";
                attackerName = "Projectile";
            }
        } else if (damager instanceof LivingEntity le) {
            attackerType = le.getType().getKey().toString();
            attackerName = le.getName();
            attackerUuid = le.getUniqueId();
        } else {
            attackerType = damager.getType().getKey().toString();
            attackerName = damager.getName();
            attackerUuid = damager.getUniqueId();
        }

        // The cause is read before cancelling, and it is sent with the relay payload.
        EntityDamageEvent.DamageCause cause = event.getCause();
        // Cancel local damage — real player only takes it on the OWNING node.
        event.setCancelled(true);

        String ownerNodeId = meta.ownerNodeId;
        // The owner ID may still be empty before the tick stream fills it in; such hits are lost,
        // not queued.
        if (ownerNodeId == null || ownerNodeId.isEmpty()) {
            plugin.getLogger().warning("[MobDamageRelay] Ghost " + meta.name +
                " has no ownerNodeId — skipping damage relay (tick stream hasn't populated it yet)");
            return;
        }
        // Find owner peer record.
        List<NetworkManager.Peer> peers = network.getPeers();
        NetworkManager.Peer ownerPeer = null;
        for (NetworkManager.Peer p : peers) {
            // The first peer whose nodeId matches exactly is used; a node not in the current peer
            // list gets no relay.
            if (ownerNodeId.equals(p.nodeId())) { ownerPeer = p; break; }
        }
        if (ownerPeer == null) {
            plugin.getLogger().warning("[MobDamageRelay] Owner node " + ownerNodeId +
                " not in peer list — damage dropped");
            return;
        }
        // Post damage-relay/player payload to owning node.
        final String payload = "{\"victimUuid\":\"" + meta.realPlayerUuid + "\""
                + ",\"victimName\":\"" + StringEscape.json(meta.name) + "\""
                + ",\"damage\":" + damage
                + ",\"cause\":\"" + StringEscape.json(cause.name()) + "\""
                + ",\"attackerType\":\"" + StringEscape.json(attackerType) + "\""
                + ",\"attackerName\":\"" + StringEscape.json(attackerName) + "\""
                + ",\"attackerUuid\":\"" + (attackerUuid != null ? attackerUuid.toString() : "") + "\""
                + ",\"fromNode\":\"" + StringEscape.json(network.getNodeId()) + "\"}";
        // It is sent only to the owner peer, not to every peer, so the hit is applied once.
        PeerClient.broadcastPost(List.of(ownerPeer), network.getNetworkKey(),
            "/api/peer/damage-relay/player", payload);
        // The debug log is on by default unless network.replication.debug is set false.
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[MobDamageRelay] " + attackerName +
                " → ghost " + meta.name + " for " + damage + " HP (" + cause + ")" +
                " — relayed to " + ownerNodeId);
        }
    }
}
