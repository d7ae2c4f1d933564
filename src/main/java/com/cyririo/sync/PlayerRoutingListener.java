package com.cyririo.sync;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Enforces the per-player home-region pin.
 *
 * On join we:
 *   - Skip players who were just cross-tp'd (loop-break)
 *   - Warn Bedrock players whose pin differs from here (they can't be transferred)
 *   - Look up the DB pin (falling back to routing.global-default)
 *   - Transfer Java players to the pinned region's peer if it is online
 */
public class PlayerRoutingListener implements Listener {

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    private final NetworkManager networkManager;

    private static final long TRANSFER_DELAY_TICKS = 40L;

    /** UUIDs of players who were recently cross-tp'd, mapped to the time (ms)
     *  of the cross-tp. Checked on PlayerJoinEvent to avoid a
     *  server→server transfer loop. */
    public static final Map<UUID, Long> recentlyCrossTpd = new ConcurrentHashMap<>();
    private static final long CROSS_TP_GRACE_MS = 45_000L;

    public PlayerRoutingListener(NovaSyncPlugin plugin, DatabaseManager db,
                                 NetworkManager networkManager) {
        this.plugin = plugin;
        this.db = db;
        this.networkManager = networkManager;
    }

    /**
     * MONITOR priority runs this after every other join handler, so the routing decision sees the
     * final join state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Without an enabled network there are no peers to route to, so every player simply stays
        // where they joined.
        if (networkManager == null || !networkManager.isEnabled()) return;
        Player player = event.getPlayer();

        // Loop-break: if this player was just cross-tp'd, skip the
        // pin-enforcement path. Messing with them again would bounce
        // them in a loop between pin and non-pin states.
        Long recentCross = recentlyCrossTpd.get(player.getUniqueId());
        // Entries are not removed here; an entry only stops applying once 45,000 ms have passed
        // since the stored time, so a player re-joining after that is pin-enforced again.
        if (recentCross != null && (System.currentTimeMillis() - recentCross) < CROSS_TP_GRACE_MS) {
            plugin.getLogger().info("[Routing] " + player.getName()
                + " was cross-tp'd within the last " + (CROSS_TP_GRACE_MS/1000) + "s — skipping pin enforcement to break the loop");
            return;
        }

        // Bedrock players are never auto-transferred
        if (GeoIpRedirect.isBedrockPlayer(player)) {
            String localRegionB = networkManager.getRegion();
            // Bedrock players still get pin-reconciled — they can reconnect to the
            // pinned region's Geyser server by UDP 19132, we can't force that, but
            // we can warn them.
            String pinnedB = null;
            // Any lookup failure is swallowed so a Bedrock join never fails; the player then falls
            // back to the global default like an unpinned one.
            try { pinnedB = db.getPlayerRoutingRegion(player.getUniqueId().toString()); } catch (Throwable ignored) {}
            if (pinnedB == null || pinnedB.isEmpty()) {
                pinnedB = plugin.getConfig().getString("routing.global-default", "auto");
            }
            final String pinnedRegionFinal = pinnedB;
            // "auto" and an empty value both mean no pin, so no warning is shown; the region
            // comparison ignores case.
            if (pinnedRegionFinal != null && !pinnedRegionFinal.isEmpty()
                    && !"auto".equalsIgnoreCase(pinnedRegionFinal)
                    && !pinnedRegionFinal.equalsIgnoreCase(localRegionB)) {
                // 60 ticks is about three seconds at 20 ticks per second, long enough for the join
                // to finish before the chat warning appears.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    Player pp = Bukkit.getPlayer(player.getUniqueId());
                    if (pp == null || !pp.isOnline()) return;
                    pp.sendMessage(Component.text(
                        "[NovaSync] Your pin is '" + pinnedRegionFinal + "' but you're on '" + localRegionB
                        + "'. Bedrock can't auto-transfer — disconnect and reconnect to "
                        + pinnedRegionFinal + "'s Geyser UDP endpoint (default port 19132).",
                        NamedTextColor.YELLOW));
                }, 60L);
            }
            plugin.getLogger().info("[Routing] " + player.getName()
                + " is a Bedrock/Geyser player — skipping auto-transfer (pin=" + pinnedRegionFinal + ")");
            return;
        }

        String uuid = player.getUniqueId().toString();
        String name = player.getName();
        String localRegion = networkManager.getRegion();
        // Without a known local region a pin cannot be compared, so enforcement is skipped.
        if (localRegion == null) return;

        // Look up effective pin: per-player → global-default
        String pinnedRegion = null;
        try {
            pinnedRegion = db.getPlayerRoutingRegion(uuid);
        } catch (Throwable t) {
            plugin.getLogger().warning("[Routing] DB lookup failed for " + name + ": " + t.getMessage());
        }
        if (pinnedRegion == null || pinnedRegion.isEmpty()) {
            pinnedRegion = plugin.getConfig().getString("routing.global-default", "auto");
        }
        // A blank pin or "auto" leaves the player wherever they joined.
        if (pinnedRegion == null || pinnedRegion.isEmpty() || "auto".equalsIgnoreCase(pinnedRegion)) return;
        if (pinnedRegion.equalsIgnoreCase(localRegion)) return;  // already on home

        // Find target peer
        NetworkManager.Peer targetPeer = null;
        // The peer list is taken as the set of reachable regions; the first peer whose region
        // matches the pin, ignoring case, wins.
        for (NetworkManager.Peer peer : networkManager.getPeers()) {
            if (pinnedRegion.equalsIgnoreCase(peer.region())) {
                targetPeer = peer;
                break;
            }
        }
        if (targetPeer == null) {
            plugin.getLogger().info("[Routing] " + name + " is pinned to "
                + pinnedRegion + " but that node is offline — staying on "
                + localRegion);
            return;
        }

        // Derive a host:port from the peer's address
        String mcAddr = targetPeer.address();
        String host = null; int port = 25565;
        // An address without a colon leaves host null and the transfer is skipped. Only the first
        // colon splits, so "play.example:25570" gives port 25570; a non-numeric port keeps 25565.
        if (mcAddr != null && mcAddr.contains(":")) {
            String[] parts = mcAddr.split(":", 2);
            host = parts[0];
            try { port = Integer.parseInt(parts[1]); } catch (NumberFormatException ignored) {}
        }
        // Wildcard and loopback addresses point nowhere useful from the player's machine, so a
        // transfer to them would fail.
        if (host == null || host.isEmpty() || "0.0.0.0".equals(host) || "127.0.0.1".equals(host)) {
            plugin.getLogger().info("[PlayerRouting] target peer '" + targetPeer.region()
                + "' has no public host; skipping transfer of " + name);
            return;
        }

        final String fHost = host;
        final int fPort = port;
        final String fRegion = targetPeer.region();
        String playerName = name;

        plugin.getLogger().info("[Routing] " + playerName + " pinned to " + fRegion
            + " — scheduling transfer to " + fHost + ":" + fPort);
        // The "2 seconds" text matches TRANSFER_DELAY_TICKS: 40 ticks at 20 ticks per second.
        player.sendMessage(Component.text(
            "[Routing] Your home server is " + fRegion + " — transferring you in 2 seconds...",
            NamedTextColor.AQUA));

        // One-shot delayed transfer
        final UUID playerId = player.getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player is looked up again by UUID because they may have left during the delay;
            // acting on the captured Player would touch a stale object.
            Player p = Bukkit.getPlayer(playerId);
            if (p == null || !p.isOnline()) return;
            issueTransfer(p, fHost, fPort, fRegion);
        }, TRANSFER_DELAY_TICKS);
    }

    /**
     * Voice state is reset before the transfer so this server drops its record while the player is
     * still connected; a failure there is logged and the transfer still goes ahead.
     */
    private void issueTransfer(Player p, String host, int port, String region) {
        // Pre-transfer voice cleanup: reset the voice connection so this server
        // drops its record, and mark a pending reconnect for after the player lands.
        try {
            VoiceChatBridge vcb = plugin.getVoiceChatBridge();
            if (vcb != null) {
                vcb.forceVoiceReconnect(p.getUniqueId(), "pre-transfer-to-" + region);
            }
            plugin.markPendingVoiceReconnect(p.getUniqueId());
        } catch (Throwable t) {
            plugin.getLogger().warning("[Routing] Pre-transfer voice reset failed for "
                + p.getName() + ": " + t.getMessage());
        }

        // Player.transfer(host, port) is invoked reflectively. If the method
        // is missing we fall back to a kick + manual-reconnect message.
        try {
            // The method is looked up at runtime, so this compiles and loads against server APIs
            // that lack Player.transfer; its absence routes to the kick fallback below.
            Method m = p.getClass().getMethod("transfer", String.class, int.class);
            m.invoke(p, host, port);
            plugin.getLogger().info("[Routing] Transfer packet sent for " + p.getName()
                + " → " + host + ":" + port + "");
        } catch (NoSuchMethodException nsme) {
            // Transfer API absent — direct the player to manually reconnect. Kick.
            plugin.getLogger().warning("[Routing] Player.transfer not available — falling back to kick");
            p.kick(Component.text(
                "Connect to " + host + ":" + port + " to continue on " + region,
                NamedTextColor.AQUA));
        } catch (Throwable t) {
            plugin.getLogger().severe("[Routing] Transfer failed for " + p.getName()
                + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }
}
