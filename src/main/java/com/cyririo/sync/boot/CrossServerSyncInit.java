package com.cyririo.sync.boot;

import com.cyririo.sync.AdminStateSync;
import com.cyririo.sync.BanHistoryNotifier;
import com.cyririo.sync.CrossServerSleepListener;
import com.cyririo.sync.CrossServerTeleportListener;
import com.cyririo.sync.GhostMobManager;
import com.cyririo.sync.GlobalBanRegistry;
import com.cyririo.sync.MobReplicationStream;
import com.cyririo.sync.MobSpawnDedup;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaIdentityLinker;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.TimeWeatherBroadcaster;
import com.cyririo.sync.TimeWeatherSync;

import java.util.logging.Level;

/**
 * Wires the cross-server replication subsystems: ghost-mob manager,
 * mob replication stream, admin-state sync, global ban registry,
 * time/weather sync and broadcaster, cross-server teleport and
 * cross-server sleep. Everything here depends only on the
 * {@link NetworkManager}.
 */
public final class CrossServerSyncInit {

    private CrossServerSyncInit() {}

    /**
     * Components handed back to the plugin. adminStateSync is null when its setup threw; the other
     * four are always non-null.
     */
    public record Result(
            GhostMobManager ghostMobManager,
            MobReplicationStream mobReplicationStream,
            AdminStateSync adminStateSync,
            GlobalBanRegistry globalBanRegistry,
            TimeWeatherBroadcaster timeWeatherBroadcaster
    ) { }

    /**
     * Startup order matters: the mob replication stream takes the ghost-mob manager, so the
     * manager is built first. Listeners are registered in the order shown, and nothing here
     * catches failures except the admin-state block.
     */
    public static Result init(NovaSyncPlugin plugin, NetworkManager networkManager) {
        // Ghost mobs mirrored from remote peers.
        GhostMobManager ghostMobManager = new GhostMobManager(plugin, networkManager);

        // Mob tick stream layered on the ghost-mob manager. It is started
        // unconditionally; network.mob-sync.enabled only selects the log line.
        MobReplicationStream mobReplicationStream =
                new MobReplicationStream(plugin, networkManager, ghostMobManager);
        // start() runs before the config check, so the stream runs even with mob-sync set to
        // false. The flag only picks which fine-level line is logged, and it defaults to true when
        // the key is absent.
        mobReplicationStream.start();
        if (plugin.getConfig().getBoolean("network.mob-sync.enabled", true)) {
            plugin.getLogger().fine("[MobReplication] Phase D dual-write mob tick stream ACTIVE (network.mob-sync.enabled=true)");
        } else {
            plugin.getLogger().fine("[MobReplication] Phase D mob-sync disabled (default since 2.14.89). Flip network.mob-sync.enabled=true in config.yml or the dashboard Network tab to re-enable.");
        }

        // Whitelist + ops sync across the network. A failure here is
        // logged and leaves adminStateSync null.
        AdminStateSync adminStateSync = null;
        // Throwable is caught, not just Exception, so linkage errors in this subsystem also leave
        // the rest of the wiring running.
        try {
            adminStateSync = new AdminStateSync(plugin, networkManager);
            // Outbound diff publisher plus the inbound admin-state handler.
            networkManager.startAdminStateTask(adminStateSync::checkAndPublishDiff,
                                               adminStateSync::onNetworkAdminState);
            plugin.getLogger().info("[AdminStateSync] Registered — whitelist + ops auto-sync across the network");
        } catch (Throwable t) {
            // After this, callers must treat adminStateSync as null. The admin-state task was
            // never started, so no diffs are published and no inbound admin-state is handled.
            plugin.getLogger().log(Level.SEVERE, "[AdminStateSync] FAILED to initialize", t);
        }

        // Shows admins a joining player's cross-server ban count.
        BanHistoryNotifier banHistoryNotifier = new BanHistoryNotifier(plugin, networkManager);
        plugin.getServer().getPluginManager().registerEvents(banHistoryNotifier, plugin);
        plugin.getLogger().info("[BanHistory] Registered — cross-server ban count shown to admins on join");

        // Cross-network ban visibility, toggled by the global-bans config.
        GlobalBanRegistry globalBanRegistry = new GlobalBanRegistry(plugin);
        plugin.getServer().getPluginManager().registerEvents(globalBanRegistry, plugin);
        plugin.getLogger().info("[GlobalBans] Registered — cross-network ban visibility"
                + (globalBanRegistry.isEnabled() ? " ENABLED" : " DISABLED (check global-bans config)"));

        // Day/night + weather follow the network leader; first run after
        // 600 ticks, then every 400 ticks.
        TimeWeatherSync timeWeatherSync = new TimeWeatherSync(plugin, networkManager);
        // Delays are in server ticks at 20 per second: the first sync fires after 600 ticks (30 s)
        // and repeats every 400 ticks (20 s), on the main thread.
        plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, timeWeatherSync, 600L, 400L);
        plugin.getLogger().info("[TimeWeatherSync] Registered — day/night + weather follow the network leader");

        // Propagates operator /time + /weather changes to every peer.
        TimeWeatherBroadcaster twBroadcaster = new TimeWeatherBroadcaster(plugin, networkManager);
        plugin.getServer().getPluginManager().registerEvents(twBroadcaster, plugin);
        // The broadcaster listens for events and also runs a poll watcher, so changes that raise
        // no event are still picked up.
        twBroadcaster.startPollWatcher();
        plugin.getLogger().fine("[TimeWeatherBroadcaster] Registered — /time + /weather propagate to every peer");

        // /tp to a player on another node transfers the sender there.
        CrossServerTeleportListener crossTp = new CrossServerTeleportListener(plugin, networkManager);
        plugin.getServer().getPluginManager().registerEvents(crossTp, plugin);
        plugin.getLogger().info("[CrossTp] Registered — /tp <player-on-other-node> now transfers you there");

        // Night-skip gated on players still awake on peers.
        CrossServerSleepListener sleepListener = new CrossServerSleepListener(plugin, networkManager);
        plugin.getServer().getPluginManager().registerEvents(sleepListener, plugin);
        plugin.getLogger().info("[CrossServerSleep] Registered — night-skip now gated on peer awake players");

        // Natural-spawn leader election and in-chat identity linking.
        plugin.getServer().getPluginManager().registerEvents(new MobSpawnDedup(plugin, networkManager), plugin);
        plugin.getServer().getPluginManager().registerEvents(new NovaIdentityLinker(plugin, networkManager), plugin);

        // The notifier, time/weather sync, teleport and sleep listeners are not returned. They
        // stay alive only through their registrations with the server.
        return new Result(ghostMobManager, mobReplicationStream, adminStateSync,
                          globalBanRegistry, twBroadcaster);
    }
}
