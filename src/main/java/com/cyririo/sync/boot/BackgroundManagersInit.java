package com.cyririo.sync.boot;

import com.cyririo.sync.LeaderboardManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.PlayerStateSync;
import com.cyririo.sync.ServerLogger;
import com.cyririo.sync.TelemetryManager;

import org.bukkit.command.PluginCommand;

/**
 * Constructs background subsystems that wire themselves via event listeners,
 * commands or background schedulers.
 *
 * <p>Bootstrap order:
 * <ol>
 *   <li><b>PlayerStateSync</b> — see {@code network.player-state-sync.enabled}.
 *       Registers as a Bukkit event-listener and starts its autosave.</li>
 *   <li><b>TelemetryManager</b> — constructed because the plugin holds a
 *       reference to it.</li>
 *   <li><b>LeaderboardManager</b> — player leaderboard, default
 *       {@code /leaderboard}. Registered as {@link PluginCommand} executor and
 *       tab completer. Refreshes every ~5 min on an async schedule.
 *       Aliases: {@code lb}, {@code top}.</li>
 *   <li><b>ServerLogger</b> — server-event logger, wired to the database and
 *       registered as a Bukkit event-listener.</li>
 * </ol>
 *
 * <p>Not instantiable — static factory only.
 *
 * @see NovaSyncPlugin
 */
public final class BackgroundManagersInit {

    private BackgroundManagersInit() {}

    /** References held for plugin lifecycle management. */
    public record Result(
        PlayerStateSync    playerStateSync,
        TelemetryManager   telemetryManager,
        LeaderboardManager leaderboardManager,
        ServerLogger       serverLogger
    ) {}

    // ── Entry point ──────────────────────────────────────────────────────────

    /**
     * Boots background subsystems against the live NovaSync instance.
     *
     * @param plugin the fully-wired NovaSync plugin instance
     * @return a {@link Result} with subsystem references
     */
    public static Result init(NovaSyncPlugin plugin) {

        // ── PlayerStateSync ────────────────────────────────────────────────
        PlayerStateSync playerStateSync = new PlayerStateSync(plugin, plugin.getNetworkManager());
        // The listener is registered before autosave starts, so joins seen from here on are
        // tracked.
        plugin.getServer().getPluginManager().registerEvents(playerStateSync, plugin);
        playerStateSync.startAutosave();
        plugin.getLogger().fine(
            "[PlayerStateSync] Registered — see network.player-state-sync.enabled in config");

        // ── TelemetryManager ───────────────────────────────────────────────
        TelemetryManager telemetryManager = new TelemetryManager(plugin);

        // ── LeaderboardManager ─────────────────────────────────────────────
        // Category leaderboard. Registered as PluginCommand executor.
        LeaderboardManager leaderboardManager = new LeaderboardManager(plugin);
        // Default leaderboard command + short aliases routed to the same executor.
        for (String cmd : new String[]{"leaderboard", "lb", "top"}) {
            // Names missing from plugin.yml give null and are skipped, so any subset of the three
            // can be active.
            PluginCommand lbPc = plugin.getCommand(cmd);
            if (lbPc != null) {
                lbPc.setExecutor(leaderboardManager);
                lbPc.setTabCompleter(leaderboardManager);
            }
        }
        // Async refresh leaderboard every 5 min (6000 ticks) after a
        // 1200-tick (60s) initial delay.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            plugin, () -> leaderboardManager.refresh(), 1200L, 6000L);
        plugin.getLogger().info(
            "[Leaderboard] Registered — /leaderboard <category> (5 categories, 5min refresh)");

        // ── ServerLogger ───────────────────────────────────────────────────
        // Wired to the shared database, then registered as a Bukkit listener.
        ServerLogger serverLogger = new ServerLogger(plugin);
        // The database is set before the listener is registered, so no event can reach it without
        // a database handle.
        serverLogger.setDatabaseManager(plugin.getDatabaseManager());
        plugin.getServer().getPluginManager().registerEvents(serverLogger, plugin);

        // ServerLogger is built last, so it cannot be passed to AntiCheatInit until this returns.
        return new Result(playerStateSync, telemetryManager, leaderboardManager, serverLogger);
    }
}
