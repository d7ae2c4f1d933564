package com.cyririo.sync.boot;

import com.cyririo.sync.BedrockSkinFix;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.ZoneCommand;
import com.cyririo.sync.ZoneManager;

/**
 * Registers the per-server world/zone subsystems:
 * <ul>
 *   <li>{@link BedrockSkinFix} — refreshes Bedrock player skins on join</li>
 *   <li>{@link ZoneManager} — zones registry with cross-server replication;
 *       also starts the heal-tick task, HUD task, and peer-pull scheduler</li>
 *   <li>{@code WarpManager} peer-pull scheduler</li>
 *   <li>{@code /zone} command executor binding</li>
 * </ul>
 */
public final class WorldSystemsInit {

    private WorldSystemsInit() {}

    public record Result(BedrockSkinFix bedrockSkinFix, ZoneManager zoneManager) {}

    public static Result init(NovaSyncPlugin plugin, DatabaseManager databaseManager) {
        // Bedrock skin fix — refreshes Bedrock player skins on join
        BedrockSkinFix bedrockSkinFix = new BedrockSkinFix(plugin);
        plugin.getServer().getPluginManager().registerEvents(bedrockSkinFix, plugin);
        plugin.getLogger().fine("[BedrockSkinFix] Registered — Bedrock player skins will refresh on join");

        // ── Zone Manager — safe/PvP/creative areas with cross-server replication
        ZoneManager zoneManager = new ZoneManager(plugin, databaseManager);
        // The listener is registered before the tasks start, so it is in place when they first
        // run.
        plugin.getServer().getPluginManager().registerEvents(zoneManager, plugin);
        zoneManager.startHealTickTask();
        zoneManager.startHudTask();               // zone HUD
        zoneManager.startPeerPullScheduler();     // periodic zone pull from peers
        // Warp pulling is started here as well, so it depends on getWarpManager already being set
        // when this runs.
        plugin.getWarpManager().startPeerPullScheduler(); // periodic warp pull from peers

        // The executor binds only if "zone" is declared for the plugin; otherwise the command is
        // silently skipped while zones still run.
        if (plugin.getCommand("zone") != null) {
            plugin.getCommand("zone").setExecutor(new ZoneCommand(plugin));
        }
        plugin.getLogger().fine("[Zones] Registered — safe/PvP/creative zones active + cross-server replication + /zone command");
        return new Result(bedrockSkinFix, zoneManager);
    }
}
