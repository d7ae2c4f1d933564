/*
 * Registers startup listeners, schedules the plugin's recurring cleanup tasks and starts the swarm
 * feature, returning the created SwarmManager to the caller. Each of the four timers runs
 * asynchronously and reads the database manager and config from the plugin on every run, so those
 * can change or be absent between runs. The whitelist sweep alone moves back to the main thread,
 * because it rewrites whitelist.json and reloads the server whitelist. The armor and swarm steps
 * catch their own failures, so the rest of the setup still completes.
 */
package com.cyririo.sync.boot;

import com.cyririo.sync.ArmorDupeFix;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.SwarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.command.PluginCommand;

/**
 * Miscellaneous startup wiring for NovaSyncPlugin.onEnable:
 *
 *   - ArmorDupeFix safety net                    (event listener)
 *   - TPS sampling rescheduler                   (NovaSyncPlugin method)
 *   - Abandoned-drop-dedupe map cleanup
 *   - Whitelist.json auto-expiry sweep
 *   - 24-hour data purge
 *   - DB maintenance scheduler
 *   - SwarmManager start + /swarm cmd
 */
public final class MiscBootstrapInit {

    private MiscBootstrapInit() {}

    /** Bundle holding the SwarmManager reference created during init. */
    public record Result(SwarmManager swarmManager) {}

    public static Result init(NovaSyncPlugin plugin) {
        // Armor-dupe safety net.
        try {
            // Catching Throwable rather than Exception means even a linkage error from the
            // listener class only logs a warning and does not abort the remaining setup.
            plugin.getServer().getPluginManager().registerEvents(new ArmorDupeFix(plugin), plugin);
            plugin.getLogger().info("[ArmorDupeFix] Armor-dupe safety net registered");
        } catch (Throwable t) {
            plugin.getLogger().warning("[ArmorDupeFix] Failed to register: " + t.getMessage());
        }

        // TPS sampling on the user-configured interval.
        plugin.rescheduleTpsSampling(plugin.getConfig().getInt("dashboard.tps-sampling-seconds", 5));

        // Drop-dedupe purge — every 5 min, evict claims older than 10 min to
        // prevent unbounded growth from abandoned items.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Claim values are millisecond timestamps. With the 6000-tick period (5 minutes at 20
            // ticks per second), a claim made just after a run can survive up to about 15 minutes:
            // 10 minutes of age plus up to 5 minutes until the next pass.
            long cutoff = System.currentTimeMillis() - 600_000;
            plugin.getClaimedDrops().entrySet().removeIf(e -> e.getValue() < cutoff);
        }, 6000L, 6000L);

        // Whitelist auto-expiry sweep — every minute.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Each run (every 1200 ticks, one minute) queries off the main thread and returns
            // early when there is no database or nothing has expired, so the file is touched only
            // when there is work.
            if (plugin.getDatabaseManager() == null) return;
            try {
                List<String> expired = plugin.getDatabaseManager().getExpiredWhitelistUuids();
                if (expired == null || expired.isEmpty()) return;
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    File wlFile = new File(plugin.getServer().getWorldContainer(), "whitelist.json");
                    if (!wlFile.exists()) return;
                    try {
                        String raw = new String(Files.readAllBytes(wlFile.toPath()), StandardCharsets.UTF_8);
                        String uuidLower = null;
                        int removed = 0;
                        Iterator<String> it = expired.iterator();
                        // Strip each expired entry's JSON object from the file text.
                        String out = raw;
                        while (it.hasNext()) {
                            uuidLower = it.next();
                            // The case-insensitive pattern deletes the whole {...} object whose
                            // uuid field equals this value, along with any comma and whitespace
                            // before it. Pattern.quote makes the UUID match literally. For
                            // example, removing b from [{a},{b},{c}] matches ",{b}" and leaves
                            // [{a},{c}].
                            out = out.replaceAll("(?i)\\s*,?\\s*\\{[^}]*?\"uuid\"\\s*:\\s*\"" + Pattern.quote(uuidLower) + "\"[^}]*\\}", "");
                            plugin.getDatabaseManager().removeWhitelistMeta(uuidLower);
                            plugin.getDatabaseManager().logAudit("system", "whitelist_expired",
                                    uuidLower, "auto-removed (expiry passed)", null);
                            removed++;
                        }
                        // Removing the first element leaves a comma right after the opening
                        // bracket, e.g. [{a},{b}] minus a gives [,{b}]; the second replacement
                        // turns that into [{b}]. The first replacement clears a comma left just
                        // before the closing bracket.
                        out = out.replaceAll(",\\s*\\]", "\n]").replaceAll("\\[\\s*,", "[");
                        Files.write(wlFile.toPath(), out.getBytes(StandardCharsets.UTF_8));
                        plugin.getServer().reloadWhitelist();
                        plugin.getLogger().info("[Whitelist] Auto-expired " + removed + " entries");
                    } catch (Exception sweepEx) {
                        plugin.getLogger().warning("[Whitelist] Auto-expiry sweep failed: " + sweepEx.getMessage());
                    }
                });
            } catch (Exception ex) {
                plugin.getLogger().warning("[Whitelist] Auto-expiry query failed: " + ex.getMessage());
            }
        }, 1200L, 1200L);

        // 24-hour data purge — keeps storage from growing unbounded.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (plugin.getDatabaseManager() != null) {
                // The 1,728,000-tick period and first delay are 24 × 3600 × 20, one day at 20
                // ticks per second. Retention is re-read on each run, so config edits apply from
                // the next purge.
                int eventDays = plugin.getConfig().getInt("storage.event-retention-days", 30);
                int tpsDays   = plugin.getConfig().getInt("storage.tps-retention-days",   7);
                plugin.getDatabaseManager().purgeOldData(eventDays, tpsDays);
                plugin.getLogger().info("[DB] Purged events older than " + eventDays + "d and TPS older than " + tpsDays + "d");
            }
        }, 1728000L, 1728000L);

        // Schedule periodic DB-maintenance purge (separate from the
        // events/TPS purge). Retention for the per-feature tables
        // (sessions, alerts, audit, server events) plus optional VACUUM.
        if (plugin.getConfig().getBoolean("internal.db-maintenance.enabled", true)) {
            // Math.max turns zero or negative settings into one hour. Hours convert as hours × 60
            // × 60 × 20, so the default of 24 gives 1,728,000 ticks. The first pass comes 1200
            // ticks (one minute) after scheduling.
            int intervalHours = Math.max(1, plugin.getConfig().getInt("internal.db-maintenance.interval-hours", 24));
            long intervalTicks = intervalHours * 60L * 60L * 20L;
            plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                if (plugin.getDatabaseManager() == null) return;
                int seDays = plugin.getConfig().getInt("internal.db-maintenance.retention.server-events-days",  0);
                int acDays = plugin.getConfig().getInt("internal.db-maintenance.retention.anticheat-alerts-days", 0);
                int psDays = plugin.getConfig().getInt("internal.db-maintenance.retention.player-sessions-days", 0);
                int auDays = plugin.getConfig().getInt("internal.db-maintenance.retention.admin-audit-days",     0);
                boolean vacuum = plugin.getConfig().getBoolean("internal.db-maintenance.run-vacuum", false);
                Map<String, Object> r = plugin.getDatabaseManager().runMaintenance(seDays, acDays, psDays, auDays, vacuum);
                if (r == null || r.containsKey("error")) return;
                // Values are read through Number, so Integer or Long boxes both work, and missing
                // keys default to zero. A line is logged only if rows were deleted, bytes were
                // reclaimed or VACUUM was requested. KB uses integer division, so 1,500 bytes
                // prints as 1KB.
                int total = ((Number) r.getOrDefault("totalDeleted", 0)).intValue();
                long reclaimed = ((Number) r.getOrDefault("reclaimedBytes", 0L)).longValue();
                long durationMs = ((Number) r.getOrDefault("durationMs", 0L)).longValue();
                if (total > 0 || reclaimed > 0 || vacuum) {
                    plugin.getLogger().info("[DB-Maintenance] purged " + total + " rows, reclaimed " + (reclaimed / 1024) + "KB in " + durationMs + "ms"
                            + (vacuum ? " (+VACUUM)" : ""));
                }
            }, 20L * 60L, intervalTicks);
        }

        // Bee swarm command — wire up the SwarmManager and hand back the
        // reference to the caller.
        SwarmManager swarmManager = null;
        try {
            // If the constructor throws, the Result carries null. A failure after construction
            // still returns the created instance. A swarm command missing from plugin.yml is
            // skipped, but start still runs.
            swarmManager = new SwarmManager(plugin);
            plugin.getServer().getPluginManager().registerEvents(swarmManager, plugin);
            PluginCommand swarmCmd = plugin.getCommand("swarm");
            if (swarmCmd != null) {
                swarmCmd.setExecutor(swarmManager);
                swarmCmd.setTabCompleter(swarmManager);
            }
            swarmManager.start();
            plugin.getLogger().info("[Swarm] Bee swarm command registered — /swarm <player>");
        } catch (Throwable t) {
            plugin.getLogger().warning("[Swarm] Failed to register bee swarm command: " + t.getMessage());
        }

        return new Result(swarmManager);
    }
}
