package com.cyririo.sync.nms;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Factory that selects the best available {@link NMSAdapter} for the running
 * server version. If the version matches and the adapter initialises, a raw
 * packet adapter is used. Otherwise, fall back to ArmorStand.
 *
 * <ul>
 *   <li>MC 1.21.1 — {@link NMSAdapter_1_21_1} (reflection)</li>
 *   <li>MC 1.21.4 — {@link NMSAdapter_1_21_1} (reflection, experimental)</li>
 *   <li>Anything else — {@link NMSAdapterArmorStandFallback}</li>
 * </ul>
 */
public class NMSAdapterFactory {

    private NMSAdapterFactory() {}

    /**
     * Select the best available adapter for the running server.
     *
     * @param plugin  the plugin (used for scheduler + config)
     * @return an NMSAdapter instance, never null
     */
    public static NMSAdapter create(JavaPlugin plugin) {
        // Matching is by string prefix, so any version string starting with "1.21.1" selects the
        // first branch, including longer suffixes such as "1.21.10".
        String bukkit = Bukkit.getBukkitVersion();

        // MC 1.21.1 — reflection-based adapter
        if (bukkit.startsWith("1.21.1")) {
            // Construction failures are caught so the factory can still return the fallback
            // instead of stopping plugin load.
            try {
                NMSAdapter adapter = new NMSAdapter_1_21_1(plugin);
                plugin.getLogger().info("[NMS] Using NMSAdapter_1_21_1 (Mojang-mapped reflection)");
                return adapter;
            } catch (Exception e) {
                plugin.getLogger().warning("[NMS] NMSAdapter_1_21_1 init failed: " +
                    e.getMessage() + " — falling back to ArmorStand");
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().warning("[NMS] " + e.toString());
                }
            }
        }

        // MC 1.21.4 — try the same adapter
        if (bukkit.startsWith("1.21.4")) {
            // The 1.21.4 branch reuses the 1.21.1 adapter; if its reflection lookups fail, control
            // drops to the fallback.
            try {
                NMSAdapter adapter = new NMSAdapter_1_21_1(plugin);
                plugin.getLogger().info("[NMS] Using NMSAdapter_1_21_1 on MC 1.21.4 (experimental)");
                return adapter;
            } catch (Exception e) {
                plugin.getLogger().warning("[NMS] NMSAdapter_1_21_1 on 1.21.4 failed: " +
                    e.getMessage() + " — falling back to ArmorStand");
            }
        }

        plugin.getLogger().info("[NMS] MC version '" + bukkit + "' — using ArmorStand fallback");
        // Reached for every unmatched version and after any failed construction, so the method
        // never returns null.
        return new NMSAdapterArmorStandFallback(plugin);
    }
}
