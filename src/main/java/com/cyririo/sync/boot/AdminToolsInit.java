package com.cyririo.sync.boot;

import com.cyririo.sync.AdminCommands;
import com.cyririo.sync.AdminDashboardGUI;
import com.cyririo.sync.KitCommands;
import com.cyririo.sync.KitManager;
import com.cyririo.sync.NovaSyncPlugin;

import java.util.logging.Level;

import org.bukkit.command.PluginCommand;

/**
 * Constructs admin-facing utilities registered during {@link NovaSyncPlugin#onEnable()}.
 *
 * <p>Bootstrap order:
 * <ol>
 *   <li><b>AdminCommands</b> — constructed directly from plugin instance; throws
 *       are caught and logged at SEVERE.</li>
 *   <li><b>AdminDashboardGUI</b> — registered as Bukkit listener and started
 *       immediately.</li>
 *   <li><b>KitManager + KitCommands</b> — commands registered as executors on the
 *       {@code "kit"} and {@code "buykit"} plugin commands.</li>
 * </ol>
 *
 * <p>Only the AdminCommands block is failure-isolated — a failure there does not
 * prevent the others from starting.
 *
 * <p>Not instantiable — static factory only.
 *
 * @see NovaSyncPlugin
 */
public final class AdminToolsInit {

    private AdminToolsInit() {}

    /** References held by the plugin for lifecycle management and admin-bridge access. */
    public record Result(
            AdminCommands          adminCommands,
            AdminDashboardGUI      adminDashboardGUI,
            KitManager             kitManager
    ) {}

    // ── Entry point ──────────────────────────────────────────────────────────

    /**
     * Bootstraps all admin tooling against the live NovaSync instance.
     *
     * @param plugin the fully-wired NovaSync plugin instance
     * @return a {@link Result} holding references for plugin lifecycle wiring
     */
    public static Result init(NovaSyncPlugin plugin) {

        // ── AdminCommands ──────────────────────────────────────────────────
        // Constructed directly from the plugin instance; left null on failure.
        AdminCommands adminCommands = null;
        // Only this constructor is guarded, so any failure in the dashboard or kit setup below
        // propagates out of init and the Result is never returned.
        try {
            adminCommands = new AdminCommands(plugin);
        } catch (Throwable t) {
            // Catching Throwable also absorbs linkage and other Errors, so the boot continues with
            // adminCommands left null in the Result.
            plugin.getLogger().log(Level.SEVERE, "[AdminCommands] FAILED to initialize", t);
        }

        // ── AdminDashboardGUI ──────────────────────────────────────────────
        // Registered as a Bukkit listener, then started.
        AdminDashboardGUI adminDashboardGUI = new AdminDashboardGUI(plugin);
        // The dashboard is registered before start(), so its listener is already live by the time
        // start() runs.
        plugin.getServer().getPluginManager().registerEvents(adminDashboardGUI, plugin);
        adminDashboardGUI.start();

        // ── KitManager + KitCommands ───────────────────────────────────────
        KitManager   kitManager = new KitManager(plugin);
        KitCommands  kitCmds    = new KitCommands(plugin, kitManager);
        PluginCommand kitCmd = plugin.getCommand("kit");
        // getCommand returns null when the name is absent from plugin.yml; the command is then
        // skipped rather than throwing.
        if (kitCmd != null) kitCmd.setExecutor(kitCmds);
        PluginCommand buyKitCmd = plugin.getCommand("buykit");
        // The shared KitCommands instance must tell the two commands apart itself, since Bukkit
        // hands it the Command being run.
        if (buyKitCmd != null) buyKitCmd.setExecutor(kitCmds); // same executor for both commands

        // adminCommands may be null here; adminDashboardGUI and kitManager are always set when
        // this line is reached.
        return new Result(adminCommands, adminDashboardGUI, kitManager);
    }
}
