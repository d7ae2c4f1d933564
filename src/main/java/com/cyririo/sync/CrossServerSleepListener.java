/*
 * Stops a local night-skip while players on peer servers are still awake, by cancelling the
 * deep-sleep event. It acts only when cross-server mode, an enabled NetworkManager and the
 * cross-server-sleep setting all allow it. It then sums the online counts of live peers and
 * cancels only when that sum is positive, telling the sleeper why.
 */
package com.cyririo.sync;

import io.papermc.paper.event.player.PlayerDeepSleepEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class CrossServerSleepListener implements Listener {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    public CrossServerSleepListener(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    /**
     * Runs after lower-priority handlers and is skipped when the event is already cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeepSleep(PlayerDeepSleepEvent event) {
        if (!plugin.isCrossServerEnabled()) return;
        if (network == null || !network.isEnabled()) return;
        if (!plugin.getConfig().getBoolean("network.cross-server-sleep.enabled", true)) return;

        int peerOnline = 0;
        for (NetworkManager.Peer peer : network.getPeers()) {
            if (peer == null) continue;
            long now = System.currentTimeMillis();
            // A peer last seen more than 60 s ago is skipped; lastSeen 0 is not treated as stale.
            // Negative counts add nothing. For example, peers reporting 2, -1 and a stale 5 sum to
            // 2.
            if (peer.lastSeen() > 0L && (now - peer.lastSeen()) > 60_000L) continue;
            if ("OFFLINE".equalsIgnoreCase(peer.status())) continue;
            peerOnline += Math.max(0, peer.online());
        }

        if (peerOnline <= 0) return;

        event.setCancelled(true);
        Player p = event.getPlayer();
        if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[CrossServerSleep] cancelled night-skip for " + p.getName()
                + " — peer network has " + peerOnline + " awake player(s)");
        }
        // Fall back to a plain chat message if the Adventure action bar call fails.
        try {
            p.sendActionBar(Component.text(
                "Peer server has " + peerOnline + " awake player(s) — night won't skip",
                NamedTextColor.YELLOW
            ));
        } catch (Throwable ignored) {
            p.sendMessage("§eNight won't skip — " + peerOnline + " peer player(s) still online.");
        }
    }
}
