package com.cyririo.sync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 * Geyser boot-retry watchdog.
 *
 * <p>When Geyser fails to set up encryption at startup it logs:</p>
 * <pre>{@code [Geyser-Spigot] Unable to set up encryption, skins may not load: <exception>}</pre>
 * <p>A full server restart lets it retry; this class automates that restart.</p>
 *
 * <p>After a configurable check delay (default 45s) it scans the server log
 * (default {@code logs/latest.log}) for the warning string and acts on the result.</p>
 *
 * <p> Behavior:
 * <ul>
 *   <li>On clean log: resets {@code geyser-boot-retry.attempt} to 0 if it was set, and returns.</li>
 *   <li>On failure-log AND attempts under max: increments attempt counter, broadcasts,
 *       schedules {@code Bukkit.shutdown()} after {@code delay-seconds}.</li>
 *   <li>On failure-log AND attempts past max: resets the counter, logs final failure and
 *       broadcasts; does NOT schedule a shutdown.</li>
 *   <li>Every event writes a dashboard audit row.</li>
 * </ul></p>
 *
 * <p>Errors during the check are logged as warnings and otherwise ignored.</p>
 */
public final class GeyserBootRetry {

    /** Config namespace. */
    private static final String CFG_ROOT = "geyser-boot-retry";

    /** Exact substring we look for in the server log. Matched case-sensitively. */
    private static final String WARN_NEEDLE =
        "[Geyser-Spigot] Unable to set up encryption";

    private GeyserBootRetry() { /* static-only */ }

    /**
     * Schedule the boot-check after {@code check-delay-seconds}. No-op if
     * {@code geyser-boot-retry.enabled=false}.
     */
    public static void scheduleBootCheck(NovaSyncPlugin plugin) {
        if (!plugin.getConfig().getBoolean(CFG_ROOT + ".enabled", true)) return;

        int checkDelay = plugin.getConfig().getInt(CFG_ROOT + ".check-delay-seconds", 45);
        // Seconds to server ticks at 20 per second, e.g. 45 s becomes 900 ticks.
        long ticks = checkDelay * 20L;

        // The log scan runs async; broadcasts and shutdown are bounced back to main.
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(
            plugin,
            () -> runCheck(plugin),
            ticks
        );
        plugin.getLogger().info(
            "[GeyserBootRetry] scheduled boot check in " + checkDelay + "s"
        );
    }

    /** Executed on the async scheduler thread — scans the log then bounces to main if needed. */
    private static void runCheck(NovaSyncPlugin plugin) {
        try {
            boolean failed = logContainsWarning(plugin);
            // The attempt counter lives in the plugin config so it survives the restarts this
            // class triggers.
            int prev = plugin.getConfig().getInt(CFG_ROOT + ".attempt", 0);
            int max = plugin.getConfig().getInt(CFG_ROOT + ".max-attempts", 20);

            if (!failed) {
                if (prev > 0) {
                    plugin.getLogger().info(
                        "[GeyserBootRetry] Geyser healthy — resetting attempt counter (was " + prev + ")."
                    );
                    audit(plugin, "geyser.boot-retry.recovered", "{\"priorAttempts\":" + prev + "}");
                    plugin.getConfig().set(CFG_ROOT + ".attempt", 0);
                    // Saved immediately so the reset persists even if the server stops soon after.
                    plugin.atomicSaveConfig();
                }
                return; // healthy, nothing to do
            }

            int next = prev + 1;
            plugin.getLogger().warning(
                "[GeyserBootRetry] Geyser EncryptionUtils static-init warning detected " +
                "(prior attempts=" + prev + ", max=" + max + ")"
            );
            audit(plugin, "geyser.boot-retry.failure-detected",
                "{\"priorAttempts\":" + prev + ",\"max\":" + max + "}");

            // With max 20, the 21st consecutive detection gives up instead of restarting, and the
            // counter returns to 0 so a later boot starts over.
            if (next > max) {
                plugin.getLogger().warning(
                    "[GeyserBootRetry] Max attempts reached. Resetting counter and giving up."
                );
                audit(plugin, "geyser.boot-retry.exhausted",
                    "{\"attempts\":" + prev + ",\"max\":" + max + "}");
                // Resetting here means the next failing boot begins a new round of restarts.
                plugin.getConfig().set(CFG_ROOT + ".attempt", 0);
                plugin.atomicSaveConfig();
                // Broadcast on the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(
                    ChatColor.RED + "[NovaSync] Geyser failed to reach Mojang API after " +
                    max + " restart attempts — Bedrock support unavailable. Owner: check " +
                    "host network egress."));
                return;
            }

            // Persisted before scheduling shutdown so the next boot sees the incremented count.
            plugin.getConfig().set(CFG_ROOT + ".attempt", next);
            plugin.atomicSaveConfig();

            int delay = plugin.getConfig().getInt(CFG_ROOT + ".delay-seconds", 60);
            audit(plugin, "geyser.boot-retry.scheduled",
                "{\"attempt\":" + next + ",\"max\":" + max + ",\"delaySeconds\":" + delay + "}");

            // Re-bounce to main thread for the broadcast + shutdown call.
            final int fNext = next;
            final int fMax = max;
            final int fDelay = delay;
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.broadcastMessage(ChatColor.YELLOW +
                    "[NovaSync] Geyser couldn't reach Mojang API at boot — restarting in " +
                    fDelay + "s (attempt " + fNext + "/" + fMax + ") to retry.");
                // The delay gives players time to read the warning; delay-seconds converts to
                // ticks at 20 per second.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    plugin.getLogger().info(
                        "[GeyserBootRetry] Executing Bukkit.shutdown() — attempt " +
                        fNext + "/" + fMax
                    );
                    Bukkit.shutdown();
                }, fDelay * 20L);
            });
        } catch (Throwable t) {
            plugin.getLogger().warning(
                "[GeyserBootRetry] error during boot check: " + t.getClass().getSimpleName() +
                ": " + t.getMessage()
            );
        }
    }

    /** Grep the configured log file for the Geyser warning string. File may not exist yet. */
    private static boolean logContainsWarning(NovaSyncPlugin plugin) {
        String logFile = plugin.getConfig().getString(CFG_ROOT + ".log-file", "logs/latest.log");
        Path p = Paths.get(logFile);
        // A missing log counts as healthy, so no restart and no counter reset happen.
        if (!Files.exists(p)) {
            plugin.getLogger().info("[GeyserBootRetry] log file not found at " + logFile + " — skipping check.");
            return false;
        }
        try (Stream<String> lines = Files.lines(p)) {
            // Scans the whole file; the first matching line ends the scan, and the try closes the
            // file handle.
            return lines.anyMatch(l -> l.contains(WARN_NEEDLE));
        } catch (IOException e) {
            plugin.getLogger().warning(
                "[GeyserBootRetry] could not read " + logFile + ": " + e.getMessage()
            );
            // A read error also counts as healthy, so an unreadable log never causes a restart.
            return false;
        }
    }

    /** Writes a dashboard audit row; silently swallows failure (audit is non-blocking). */
    private static void audit(NovaSyncPlugin plugin, String action, String detailsJson) {
        try {
            // Without a database manager no audit row is written.
            if (plugin.getDatabaseManager() != null) {
                plugin.getDatabaseManager().logDashboardAudit(null, "SYSTEM", action,
                    null, detailsJson, null);
            }
        } catch (Throwable ignored) {
            // audit write is best-effort
        }
    }
}
