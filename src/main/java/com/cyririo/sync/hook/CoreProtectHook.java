/*
 * Finds the CoreProtect plugin at runtime and returns its API handle only when that API reports
 * enabled and at version 9 or higher. In every other case it logs the reason and returns null, so
 * callers must null-check before doing block lookups.
 */
package com.cyririo.sync.hook;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class CoreProtectHook {
    private CoreProtectHook() {}

    public static CoreProtectAPI hook(JavaPlugin plugin) {
        try {
            Plugin cp = plugin.getServer().getPluginManager().getPlugin("CoreProtect");
            // Also false when getPlugin returns null because the plugin is absent.
            if (cp instanceof CoreProtect) {
                CoreProtectAPI api = ((CoreProtect) cp).getAPI();
                if (api.isEnabled() && api.APIVersion() >= 9) {
                    plugin.getLogger().info("[CoreProtect] Hooked CoreProtect v" + cp.getDescription().getVersion());
                    return api;
                }
                plugin.getLogger().warning("[CoreProtect] API version too old or disabled");
                return null;
            }
            plugin.getLogger().info("[CoreProtect] Not installed — block lookup disabled");
            return null;
        } catch (Exception e) {
            plugin.getLogger().info("[CoreProtect] Not available: " + e.getMessage());
            return null;
        }
    }
}
