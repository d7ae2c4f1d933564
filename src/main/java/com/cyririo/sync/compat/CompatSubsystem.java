package com.cyririo.sync.compat;

import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.WhatsAppNotifier;

import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerLoadEvent;

/**
 * Lifecycle wrapper that wires the scanner + issue manager + notification
 * service together and registers Bukkit listeners that trigger a re-scan
 * whenever the plugin set changes.
 *
 * <p>Bukkit listener callbacks arrive on the main thread; scans run on an
 * async scheduler with a debounce so back-to-back enable/disable events
 * don't trigger a scan each.</p>
 */
public final class CompatSubsystem implements Listener {

    private final NovaSyncPlugin plugin;
    private final CompatScanner scanner;
    private final CompatIssueManager manager;
    private final CompatNotificationService notifier;
    /** Tick of the most recent debounce request. A delayed scan only runs if
     *  no newer request has replaced this value in the meantime. */
    private volatile long lastScheduledRescanTick = 0;

    public CompatSubsystem(NovaSyncPlugin plugin, WhatsAppNotifier whatsApp) {
        this.plugin = plugin;
        this.scanner = new CompatScanner(plugin);
        this.manager = new CompatIssueManager(plugin);
        this.notifier = new CompatNotificationService(plugin, whatsApp);
    }

    public CompatIssueManager getManager() { return manager; }
    public CompatScanner getScanner() { return scanner; }

    /** Wire listeners + schedule the initial and periodic scans, unless
     *  disabled via config. */
    public void start() {
        // When disabled, no listeners are registered and nothing is scheduled, so getManager still
        // works but never receives scan results.
        if (!plugin.getConfig().getBoolean("compat-scanner.enabled", true)) {
            plugin.getLogger().info("[CompatSubsystem] disabled via config — skipping.");
            return;
        }
        int initialDelay = plugin.getConfig().getInt("compat-scanner.initial-scan-delay-seconds", 60);
        int intervalMin = plugin.getConfig().getInt("compat-scanner.scan-interval-minutes", 5);

        // Register Bukkit listeners for plugin enable/disable events.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Kick off the first scan after a delay so all plugins are loaded.
        // Then re-scan on a periodic loop to catch state drift.
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin,
            this::scanNowQuiet,
            initialDelay * 20L);
        // The periodic loop starts 30 s after the one-shot scan, which is 1800 ticks by default,
        // and then repeats every intervalMin × 1200 ticks, 6000 for 5 minutes.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,
            this::scanNowQuiet,
            (initialDelay + 30) * 20L,
            intervalMin * 60L * 20L);

        plugin.getLogger().info("[CompatSubsystem] enabled — initial scan in " + initialDelay
            + "s, periodic every " + intervalMin + "min");
    }

    /** Plugin enable/disable events trigger a debounced re-scan — let the
     *  plugin finish enabling before walking plugin lists (100 ticks later). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPluginEnable(PluginEnableEvent e) {
        scheduleDebouncedScan();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPluginDisable(PluginDisableEvent e) {
        scheduleDebouncedScan();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerLoad(ServerLoadEvent e) {
        // Server fully booted — re-scan shortly (don't wait for the initial delay).
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin,
            this::scanNowQuiet, 200L);
    }

    private void scheduleDebouncedScan() {
        // The current tick is read on the event thread, which is the main thread according to the
        // class comment.
        long now = plugin.getServer().getCurrentTick();
        // Each event overwrites the stamp, so only the last of several events within 100 ticks
        // finds its stamp unchanged and runs the scan. Example: events at ticks 1000 and 1040
        // schedule checks at 1100 and 1140, and only the second one scans.
        lastScheduledRescanTick = now;
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // A comparison of equal ticks means two events in the same tick share one scan,
            // because both delayed tasks see the same value and both run it.
            if (lastScheduledRescanTick == now) scanNowQuiet();
        }, 100L);
    }

    /** Run one scan + apply transitions + dispatch notifications. Public so
     *  callers can trigger an immediate operator-requested re-scan. Returns
     *  the transitions for response surfacing. */
    public CompatIssueManager.Transitions scanNow() {
        try {
            // The order is scan, then apply transitions to stored issues, then notify, because
            // notifications are driven by the transitions and not by the raw list.
            List<CompatIssue> issues = scanner.scanAll();
            CompatIssueManager.Transitions tr = manager.updateFromScan(issues);
            notifier.dispatch(tr);
            return tr;
        } catch (Throwable t) {
            plugin.getLogger().severe("[CompatSubsystem] scan failed: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
            t.printStackTrace();
            return new CompatIssueManager.Transitions();
        }
    }

    /**
     * This exists so the scheduler can take a Runnable when the Transitions return value is not
     * needed.
     */
    private void scanNowQuiet() {
        scanNow();
    }
}
