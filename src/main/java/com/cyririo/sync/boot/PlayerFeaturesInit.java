package com.cyririo.sync.boot;

import com.cyririo.sync.BackupManager;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.GroupManager;
import com.cyririo.sync.HomeProtectionListener;
import com.cyririo.sync.HomeProtectionManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.OffsiteBackupManager;
import com.cyririo.sync.PlayerHomeManager;
import com.cyririo.sync.SignHomeListener;
import com.cyririo.sync.TeleportManager;
import com.cyririo.sync.WarRoomManager;
import com.cyririo.sync.WarpManager;
import com.cyririo.sync.WelcomeBookManager;
import com.cyririo.sync.WelcomeBookSignListener;

/**
 * Boot-init sub-phase for the "player features" subsystems: backup
 * archiving, offsite backup replication, teleport queue, warp registry,
 * player home manager, home protection plus its listener and purge task,
 * the group manager, the war-room manager, and the welcome book
 * (chapter seeding + sign-based re-give listener).
 *
 * <p>Returns the subsystem handles NovaSyncPlugin caches as fields.
 */
public final class PlayerFeaturesInit {

    private PlayerFeaturesInit() {}

    /** Bundle of subsystem handles returned by {@link #init}. */
    public record Result(
            BackupManager backupManager,
            OffsiteBackupManager offsiteBackupManager,
            TeleportManager teleportManager,
            WarpManager warpManager,
            PlayerHomeManager playerHomeManager,
            HomeProtectionManager homeProtectionManager,
            GroupManager groupManager,
            WarRoomManager warRoomManager,
            WelcomeBookManager welcomeBookManager) {}

    /**
     * Wire the player-features subsystems + their listeners
     * + the welcome-book seeding into the Bukkit API.
     *
     * @param plugin          host plugin
     * @param databaseManager concrete DatabaseManager used by the
     *                        per-feature managers
     */
    public static Result init(NovaSyncPlugin plugin, DatabaseManager databaseManager) {
        // Scheduled Backup
        BackupManager backupManager = new BackupManager(plugin, databaseManager);

        // Offsite Backup Replication
        OffsiteBackupManager offsiteBackupManager = new OffsiteBackupManager(plugin);
        // Only the offsite manager has a separate init step; the other managers are used as
        // constructed.
        offsiteBackupManager.init();

        // Teleport Queue
        TeleportManager teleportManager = new TeleportManager(plugin, databaseManager);

        // Warp Manager
        WarpManager warpManager = new WarpManager(plugin, databaseManager);

        // Player Home Manager (sign-based homes)
        PlayerHomeManager playerHomeManager = new PlayerHomeManager(plugin, databaseManager);
        // The sign listener is registered only after the home manager exists, so no sign event
        // arrives before homes are available.
        SignHomeListener signHomeListener = new SignHomeListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(signHomeListener, plugin);
        plugin.getLogger().fine("[Homes] Registered — sign-based home system active");

        // Home Block Protection
        HomeProtectionManager homeProtectionManager = new HomeProtectionManager(plugin, databaseManager);
        // The protection listener gets the manager instance directly, so both share one throttle
        // state that the purge task below trims.
        HomeProtectionListener homeProtectionListener = new HomeProtectionListener(plugin, homeProtectionManager);
        plugin.getServer().getPluginManager().registerEvents(homeProtectionListener, plugin);
        // Periodic cleanup — every 5 min async.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,
            homeProtectionManager::purgeStaleThrottle, 6000L, 6000L);
        // Protection stays off per home until its owner opts in, so this line does not mean any
        // home is protected yet.
        plugin.getLogger().info("[HomeProtection] Doc-bug #7 active — per-home radius "
                + "protection (default off until owner opts in)");

        // Group Manager
        GroupManager groupManager = new GroupManager(plugin, databaseManager);
        plugin.getLogger().info("[Groups] Phase 1 ready — /group create|invite|accept|leave|disband");

        // War Room
        WarRoomManager warRoomManager = new WarRoomManager(plugin);
        plugin.getLogger().info("[WarRoom] Ready — /warroom accept|decline|leave");

        // Welcome Book — placeable mod-pack player manual.
        WelcomeBookManager welcomeBookManager = new WelcomeBookManager(plugin, databaseManager);
        // Seed default chapters; a failure is logged and does not block the rest.
        try {
            // The seeds run in V1, V2, V3 order; one exception stops the later seeds but still
            // lets the listener below register.
            databaseManager.seedWelcomeBookChaptersV1();
            databaseManager.seedWelcomeBookChaptersV2();
            databaseManager.seedWelcomeBookChaptersV3();
        } catch (Throwable t) {
            // Catching Throwable keeps a seeding failure from aborting init, so the Result is
            // still returned.
            plugin.getLogger().warning("[WelcomeBook] seed failed: " + t.getMessage());
        }
        // Sign-based re-give (mirrors SignHomeListener pattern).
        WelcomeBookSignListener welcomeBookSignListener = new WelcomeBookSignListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(welcomeBookSignListener, plugin);
        plugin.getLogger().fine("[WelcomeBook] Registered — sign-based re-give active");

        // The fields follow the record's declared order; swapping two of the same type would still
        // compile.
        return new Result(backupManager, offsiteBackupManager,
                teleportManager, warpManager, playerHomeManager,
                homeProtectionManager, groupManager, warRoomManager,
                welcomeBookManager);
    }
}
