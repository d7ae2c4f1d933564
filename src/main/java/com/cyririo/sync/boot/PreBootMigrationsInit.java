package com.cyririo.sync.boot;

import com.cyririo.sync.AdminNotificationPrefs;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.LocaleService;
import com.cyririo.sync.NovaSyncPlugin;

import java.io.File;

/**
 * Early boot sub-phases extracted from {@code NovaSyncPlugin.onEnable}.
 *
 * <ul>
 *   <li>{@link #initLocaleService()} — constructs the
 *       {@link LocaleService}, loads {@code lang/<code>.lang}
 *       files, logs a key-count summary.</li>
 *   <li>{@link #initAdminNotificationPrefs()} — constructs the
 *       per-admin notification routing preferences.</li>
 * </ul>
 *
 * <p>Both are wrapped in try/catch and return null on failure, so
 * neither blocks the rest of onEnable.
 */
public final class PreBootMigrationsInit {
    /**
     * Held for the sub-phases, which run only through runAll.
     */
    private final NovaSyncPlugin plugin;
    private final DatabaseManager databaseManager;

    /** References handed back to {@link NovaSyncPlugin} for later wiring. */
    public record Result(
        LocaleService localeService,
        AdminNotificationPrefs adminNotificationPrefs) {}

    public PreBootMigrationsInit(NovaSyncPlugin plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /** Run both sub-phases and return their result handles. */
    public Result runAll() {
        // A null return only means that sub-phase failed; the other sub-phase still runs.
        LocaleService localeService = initLocaleService();
        AdminNotificationPrefs adminNotificationPrefs = initAdminNotificationPrefs();
        return new Result(localeService, adminNotificationPrefs);
    }

    private LocaleService initLocaleService() {
        try {
            LocaleService localeService = new LocaleService(plugin);
            // External {@code lang/<code>.lang} files from the plugin's data folder.
            File langDir = new File(plugin.getDataFolder(), "lang");
            if (langDir.isDirectory()) {
                // The filter ignores case, so "EN.LANG" is loaded too; listFiles returns null on
                // an I/O error, checked below.
                File[] files = langDir.listFiles((d, n) -> n.toLowerCase().endsWith(".lang"));
                if (files != null) {
                    for (File f : files) {
                        // Strips only the final extension, ignoring case: "en_us.lang" gives code
                        // "en_us".
                        String code = f.getName().replaceFirst("(?i)\\.lang$", "");
                        localeService.loadExternalLang(code, f);
                    }
                }
            }
            // The counts cover locales from the constructor plus the external files loaded above.
            plugin.getLogger().info("[i18n] LocaleService ready ("
                    + localeService.loadedCodes().size() + " locale(s), "
                    + localeService.totalKeyCount() + " keys total)");
            return localeService;
        } catch (Throwable t) {
            plugin.getLogger().warning("[i18n] LocaleService init failed: " + t.getMessage());
            // Returning null instead of rethrowing lets onEnable continue without localisation.
            return null;
        }
    }

    private AdminNotificationPrefs initAdminNotificationPrefs() {
        try {
            AdminNotificationPrefs prefs = new AdminNotificationPrefs(plugin, databaseManager);
            plugin.getLogger().info("[NotifPrefs] Per-admin notification routing ready");
            return prefs;
        } catch (Throwable t) {
            plugin.getLogger().warning("[NotifPrefs] init failed: " + t.getMessage());
            // Null here means callers must check before routing admin notifications.
            return null;
        }
    }
}
