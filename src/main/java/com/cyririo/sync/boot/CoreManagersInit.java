package com.cyririo.sync.boot;

import com.cyririo.sync.ChatModerator;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.RoleCreativeHandler;
import com.cyririo.sync.RoleDisplayManager;
import com.cyririo.sync.RoleManager;
import com.cyririo.sync.RolePermissionEnforcer;
import com.cyririo.sync.RoleProtectionListener;

import java.util.logging.Level;

import org.bukkit.plugin.PluginManager;

/**
 * Constructs the role system and chat moderation during {@link NovaSyncPlugin#onEnable()}.
 *
 * <p>Bootstrap order:
 * <ol>
 *   <li><b>RoleManager</b> — loads roles and hooks LuckPerms (a softdepend).</li>
 *   <li><b>RoleDisplayManager</b> — role apply-callback (nameplate, tab, chat prefix);
 *       registered as a Bukkit listener.</li>
 *   <li><b>RoleCreativeHandler</b> — role apply-callback; registered as a listener.</li>
 *   <li><b>RoleProtectionListener</b> — PvP / build / keep-inventory rules; listener.</li>
 *   <li><b>RolePermissionEnforcer</b> — listener; its gamemode enforcer is started.</li>
 *   <li><b>ChatModerator</b> — listener.</li>
 * </ol>
 *
 * <p>The role block, the enforcer and the chat moderator are isolated from each other; a
 * failure is logged at SEVERE and the reference not yet assigned is left {@code null}.
 *
 * <p>Not instantiable — static factory only.
 */
public final class CoreManagersInit {

    private CoreManagersInit() {}

    /** References held by the plugin; any of them may be {@code null} if its block threw. */
    public record Result(
            RoleManager            roleManager,
            RoleCreativeHandler    roleCreativeHandler,
            RolePermissionEnforcer rolePermissionEnforcer,
            ChatModerator          chatModerator
    ) {}

    /**
     * Each block catches Throwable, not just Exception, so linkage errors from a missing optional
     * dependency are contained too. The method itself never throws from these blocks.
     */
    public static Result init(NovaSyncPlugin plugin, DatabaseManager databaseManager) {
        PluginManager pm = plugin.getServer().getPluginManager();

        // ── Roles ──────────────────────────────────────────────────────────
        // The display manager registers its apply-callback before the creative handler, so a
        // role change updates the nameplate first and the gamemode second.
        RoleManager roleManager = null;
        // References are assigned step by step. If a later registration throws, what was already
        // assigned stays: for example, roleManager is set while roleCreativeHandler is null.
        RoleCreativeHandler roleCreativeHandler = null;
        try {
            roleManager = new RoleManager(plugin, databaseManager);
            // The display manager is not kept in the Result; only the registered listener holds
            // it.
            pm.registerEvents(new RoleDisplayManager(roleManager), plugin);
            roleCreativeHandler = new RoleCreativeHandler(plugin, roleManager);
            // Assigned before registration, so if registerEvents throws, a non-null handler is
            // returned that receives no events.
            pm.registerEvents(roleCreativeHandler, plugin);
            pm.registerEvents(new RoleProtectionListener(plugin, roleManager), plugin);
            plugin.getLogger().info("[Roles] Registered — display, creative and protection listeners active");
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "[Roles] FAILED to initialize", t);
        }

        // ── RolePermissionEnforcer ─────────────────────────────────────────
        // It finds the RoleManager through the plugin when an event fires, so it works (and
        // blocks nothing) when the role block above failed.
        RolePermissionEnforcer rolePermissionEnforcer = null;
        try {
            // Assigned before registration and start, so a later throw can return an enforcer that
            // is not registered or not started.
            rolePermissionEnforcer = new RolePermissionEnforcer(plugin);
            pm.registerEvents(rolePermissionEnforcer, plugin);
            rolePermissionEnforcer.startGamemodeEnforcer();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "[RolePerms] FAILED to initialize", t);
        }

        // ── ChatModerator ──────────────────────────────────────────────────
        ChatModerator chatModerator = null;
        try {
            // Built whatever the role block's outcome; it does not take the RoleManager.
            chatModerator = new ChatModerator(plugin, databaseManager);
            pm.registerEvents(chatModerator, plugin);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "[ChatMod] FAILED to initialize", t);
        }

        return new Result(roleManager, roleCreativeHandler, rolePermissionEnforcer, chatModerator);
    }
}
