package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads the plugin-level settings that {@link NovaSyncPlugin} keeps in fields.
 *
 * <p>Runs from {@code loadPluginConfig()}, early in onEnable (before the credential store,
 * the database and every manager), so it only reads {@code plugin.getConfig()}: no save,
 * no database, no network.
 *
 * <p>Not instantiable — static factory only.
 */
public final class ConfigLoader {

    /** No config key carries the restart warning; this is the plugin field's default. */
    private static final int DEFAULT_RESTART_WARNING_SECONDS = 15;

    private ConfigLoader() {}

    /** Values applied to the plugin fields of the same names. */
    public record Snapshot(boolean debug, boolean crossServerEnabled, int restartWarningSeconds) {}

    /**
     * Only reads the config; nothing is saved. A missing key gives debug off and cross-server on.
     * The restart warning is always 15 s, since no key is read for it.
     */
    public static Snapshot load(NovaSyncPlugin plugin) {
        FileConfiguration cfg = plugin.getConfig();
        // network.cross-server.enabled is the key CrossServerStateController saves. A config
        // without it keeps sync on, as the boot Inits start the cross-server tasks regardless.
        Snapshot snapshot = new Snapshot(
                cfg.getBoolean("debug", false),
                cfg.getBoolean("network.cross-server.enabled", true),
                DEFAULT_RESTART_WARNING_SECONDS);
        plugin.getLogger().info("[Config] Loaded — debug=" + snapshot.debug()
                + " cross-server=" + snapshot.crossServerEnabled());
        return snapshot;
    }
}
