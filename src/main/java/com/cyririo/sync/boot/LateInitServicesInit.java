package com.cyririo.sync.boot;

import com.cyririo.sync.ConfigValidator;
import com.cyririo.sync.LicenseManager;
import com.cyririo.sync.MemoryWatchdog;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.OsUpdatesManager;
import com.cyririo.sync.ServerLinkClient;
import com.cyririo.sync.UpdateManager;
import com.cyririo.sync.WhatsAppNotifier;
import com.cyririo.sync.hook.CoreProtectHook;

import net.coreprotect.CoreProtectAPI;

/**
 * Initializes the tail-end services in {@link NovaSyncPlugin#onEnable()}:
 * <ul>
 *   <li>ConfigValidator summary</li>
 *   <li>Server-start banner + feature flags log lines</li>
 *   <li>WhatsApp notifier (server start)</li>
 *   <li>Memory watchdog</li>
 *   <li>CoreProtect hook</li>
 *   <li>License manager (async first-validation)</li>
 *   <li>Embedded HTTP API</li>
 *   <li>ServerLinkClient</li>
 *   <li>Update manager</li>
 *   <li>OS package update checker (pre-warmed off-thread)</li>
 * </ul>
 *
 * <p>The constructed services and the config validator report are yielded
 * to the caller via the {@link Result} record.</p>
 */
public final class LateInitServicesInit {

    /** Everything {@code onEnable()} needs to keep references to. */
    public record Result(
            ConfigValidator.Report lastConfigReport,
            WhatsAppNotifier whatsAppNotifier,
            MemoryWatchdog memoryWatchdog,
            LicenseManager licenseManager,
            ServerLinkClient serverLinkClient,
            UpdateManager updateManager,
            OsUpdatesManager osUpdatesManager,
            CoreProtectAPI coreProtectAPI
    ) {}

    private LateInitServicesInit() {}

    /**
     * Order matters: the database manager is read when LicenseManager is built, and the HTTP API
     * starts only after the license check has been queued.
     */
    public static Result init(NovaSyncPlugin plugin) {
        plugin.getLogger().info("NovaSyncPlugin v" + plugin.getDescription().getVersion() + " enabled!");

        // --- Config validator: validate the config and log one summary line.
        // A failure here is logged and does not abort startup.
        ConfigValidator.Report lastConfigReport = null;
        // Throwable is caught so that even an Error from validation is logged, and the report then
        // stays null in the Result.
        try {
            lastConfigReport = ConfigValidator.validate(plugin);
            ConfigValidator.logSummary(plugin, lastConfigReport);
        } catch (Throwable t) {
            plugin.getLogger().warning("[Validator] threw during boot check: " + t.getMessage());
        }

        plugin.getLogger().info("Server logging: enabled (analytics endpoint + Discord)");
        plugin.getLogger().info("Anti-cheat: " + (plugin.getConfig().getBoolean("anticheat.enabled", true) ? "enabled" : "disabled"));

        // --- WhatsApp notifier ---
        WhatsAppNotifier whatsAppNotifier = new WhatsAppNotifier(plugin);
        // Only the start notification depends on isEnabled; the notifier is constructed and
        // returned either way.
        if (whatsAppNotifier.isEnabled()) whatsAppNotifier.onServerStart();

        // --- Memory watchdog ---
        MemoryWatchdog memoryWatchdog = new MemoryWatchdog(plugin);
        memoryWatchdog.start();

        // --- CoreProtect hook ---
        CoreProtectAPI coreProtectAPI = CoreProtectHook.hook(plugin);

        // --- Packet-level anti-cheat ---
        plugin.getLogger().info("Packet anti-cheat: " + (plugin.getPacketAntiCheat() != null && plugin.getPacketAntiCheat().isEnabled() ? "enabled" : "disabled"));

        // --- License check (async, first validation) ---
        LicenseManager licenseManager = new LicenseManager(plugin, plugin.getDatabaseManager());
        // Validation runs off the main thread, so the license state may not be known yet when the
        // HTTP API starts below.
        licenseManager.validateAsync();

        // --- HTTP API ---
        plugin.startHttpApi();

        // --- ServerLinkClient ---
        ServerLinkClient serverLinkClient = new ServerLinkClient(plugin);
        serverLinkClient.startIfEnabled();
        // The client is registered as a listener even when startIfEnabled decided not to start it.
        plugin.getServer().getPluginManager().registerEvents(serverLinkClient, plugin);

        // --- Auto-update checker ---
        UpdateManager updateManager = new UpdateManager(plugin);

        // --- OS package update checker ---
        OsUpdatesManager osUpdatesManager = new OsUpdatesManager(plugin);
        // Pre-warm the status off-thread so onEnable is not blocked.
        {
            OsUpdatesManager osu = osUpdatesManager;
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                // getStatus is called only to warm the cache; any Throwable is logged so that a
                // failure cannot escape the async task.
                try { osu.getStatus(); }
                catch (Throwable t) { plugin.getLogger().warning("[os-updates] pre-warm failed: " + t.getClass().getSimpleName() + ": " + t.getMessage()); }
            });
        }

        return new Result(lastConfigReport, whatsAppNotifier, memoryWatchdog,
                licenseManager, serverLinkClient, updateManager,
                osUpdatesManager, coreProtectAPI);
    }
}
