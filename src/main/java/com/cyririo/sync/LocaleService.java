package com.cyririo.sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * NOVASync LocaleService — in-process chat + GUI localization.
 *
 * Selection order:
 *   1. player.getLocale(), normalised to a language code with optional region.
 *   2. fallback "en".
 *
 * Bundled locales live in the JAR at /lang/<code>.lang as simple KEY=VALUE lines (UTF-8).
 * Missing bundled files are skipped. Additional locales can be loaded from disk via
 * loadExternalLang(String, File), which replaces any existing map for that code.
 *
 * Thread safety: each loaded map is immutable. Lookups are O(1).
 */
public class LocaleService {

    private final Plugin plugin;
    /**
     * Maps are swapped whole with put, never changed in place, so readers never see a half-loaded
     * locale.
     */
    private final ConcurrentHashMap<String, Map<String, String>> langs = new ConcurrentHashMap<>();
    private static final String FALLBACK = "en";

    public LocaleService(Plugin plugin) {
        this.plugin = plugin;
        // Always load English first — this is the universal fallback.
        loadBundled("en");
        // Opt-in bundle (best-effort). Missing files are silently skipped.
        for (String code : new String[]{ "af", "es", "pt-BR", "fr", "de", "ru", "zh-CN", "ja" }) {
            // Codes use a hyphen and region in uppercase, and must match what resolveCode returns,
            // for example "pt-BR".
            loadBundled(code);
        }
    }

    /** Per-player translation. Uses player.getLocale() if available, else "en". */
    public String t(Player player, String key, Object... args) {
        String code = resolveCode(player);
        return tForCode(code, key, args);
    }

    /** Per-code translation. Useful when the caller already knows the locale. */
    public String tForCode(String code, String key, Object... args) {
        if (key == null) return "";
        String pattern = lookup(code, key);
        // Falls back key by key, so a partial locale still shows English for any keys it lacks.
        if (pattern == null) pattern = lookup(FALLBACK, key);
        // If English lacks the key as well, the raw key is shown, which makes the gap visible.
        if (pattern == null) return key; // last-resort: show raw key
        // Without args the pattern is returned as is, so quotes and braces are not processed by
        // MessageFormat.
        if (args == null || args.length == 0) return pattern;
        try {
            return MessageFormat.format(pattern, args);
        } catch (Throwable t) {
            // A malformed pattern or bad argument shows the unformatted text instead of throwing
            // into the caller.
            return pattern;
        }
    }

    /** Resolve a locale code for a player. Consumers may cache the result if desired. */
    public String resolveCode(Player player) {
        if (player == null) return FALLBACK;
        String raw;
        try {
            // getLocale may be absent or may fail on some server builds; any throwable falls back
            // to English.
            raw = player.getLocale();
        } catch (Throwable t) {
            return FALLBACK;
        }
        if (raw == null || raw.isEmpty()) return FALLBACK;
        String lower = raw.toLowerCase();
        // Region-specific aliases first.
        if (lower.startsWith("pt_br")) return "pt-BR";
        if (lower.startsWith("zh_cn")) return "zh-CN";
        // Returns "zh-TW", a code that is not in the bundle list, so lookups fall back to English
        // unless it is loaded externally.
        if (lower.startsWith("zh_tw") || lower.startsWith("zh_hk")) return "zh-TW";
        int u = lower.indexOf('_');
        // The region is dropped, so "de_de" gives "de" and a value with no underscore is kept
        // whole.
        return (u > 0) ? lower.substring(0, u) : lower;
    }

    /** Load a bundled lang from the JAR at /lang/<code>.lang. Silent on missing. */
    private void loadBundled(String code) {
        String path = "/lang/" + code + ".lang";
        try (InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) return;
            Map<String, String> map = readLangStream(is);
            langs.put(code, Collections.unmodifiableMap(map));
            plugin.getLogger().info("[LocaleService] loaded " + map.size() + " keys for " + code);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "[LocaleService] failed loading " + path, t);
        }
    }

    /** Load a locale file from disk. Replaces any existing map for the code. */
    public void loadExternalLang(String code, File file) {
        // Null arguments and paths that are not regular files are ignored without logging.
        if (code == null || file == null || !file.isFile()) return;
        try (InputStream is = new FileInputStream(file)) {
            Map<String, String> map = readLangStream(is);
            // Replaces the bundled map for the same code completely; keys are not merged.
            langs.put(code, Collections.unmodifiableMap(map));
            plugin.getLogger().info("[LocaleService] loaded " + map.size() + " external keys for "
                    + code + " from " + file.getAbsolutePath());
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[LocaleService] failed reading " + file, e);
        }
    }

    public Set<String> loadedCodes() {
        return Collections.unmodifiableSet(langs.keySet());
    }

    public int totalKeyCount() {
        int n = 0;
        // Counts keys in every locale, so a key that appears in several locales is counted once
        // for each.
        for (Map<String, String> m : langs.values()) n += m.size();
        return n;
    }

    // ---- internals ------------------------------------------------------------------

    private String lookup(String code, String key) {
        Map<String, String> m = langs.get(code);
        if (m == null) return null;
        return m.get(key);
    }

    private Map<String, String> readLangStream(InputStream is) throws IOException {
        Map<String, String> map = new LinkedHashMap<>(256);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so an indented "#" still marks a comment.
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                int eq = line.indexOf('=');
                // Skips lines with no '=' and lines that start with '='.
                if (eq <= 0) continue;
                String key = line.substring(0, eq).trim();
                String val = line.substring(eq + 1); // keeps spaces right after '='
                // A repeated key keeps its last value.
                if (!key.isEmpty()) map.put(key, val);
            }
        }
        return map;
    }
}
