package com.cyririo.sync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Audits the host server's `server.properties` against the settings this plugin
 * requires and applies missing or wrong values on startup. Each auto-applied
 * change is logged at WARN so operators see exactly what flipped.
 *
 * The audit is idempotent. Once every required setting matches, the class
 * changes nothing.
 *
 * Settings audited today:
 *   • accepts-transfers=true — lets the server accept player transfers.
 */
public final class PaperAutoConfig {

    private final NovaSyncPlugin plugin;
    private final Logger log;

    public PaperAutoConfig(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Audit + auto-update server.properties. If a required setting is missing or
     * wrong, write it in-place and warn — never fatal. The running server doesn't
     * hot-reload server.properties, so the changes take effect on the next restart.
     */
    public void ensureServerProperties() {
        Path propsPath = Path.of("server.properties");
        if (!Files.exists(propsPath)) {
            // No server.properties in the working directory. Nothing to do.
            log.info("[PaperAutoConfig] server.properties not found at "
                + propsPath.toAbsolutePath() + " \u2014 skipping auto-config");
            return;
        }

        Map<String, String> required = new LinkedHashMap<>();
        required.put("accepts-transfers", "true");

        try {
            List<String> lines = Files.readAllLines(propsPath, StandardCharsets.UTF_8);
            List<String> rewritten = new ArrayList<>(lines.size());
            // Track which required keys we encountered so we can append missing
            // ones at the end if they were never in the file.
            Map<String, Boolean> seen = new LinkedHashMap<>();
            for (String key : required.keySet()) seen.put(key, false);

            List<String> changes = new ArrayList<>();
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    rewritten.add(line);
                    continue;
                }
                // The split is at the first '=', so values that contain '=' stay whole.
                int eq = line.indexOf('=');
                if (eq < 0) {
                    rewritten.add(line);
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1);
                if (required.containsKey(key)) {
                    String requiredValue = required.get(key);
                    seen.put(key, true);
                    // The comparison ignores case and surrounding spaces, so "TRUE " counts as
                    // correct and is left untouched.
                    if (!value.trim().equalsIgnoreCase(requiredValue)) {
                        // A wrong value is rewritten as key=value without the original spacing;
                        // other lines keep their text.
                        rewritten.add(key + "=" + requiredValue);
                        changes.add(key + ": '" + value.trim() + "' \u2192 '" + requiredValue + "'");
                        continue;
                    }
                    // Already correct — preserve the original line verbatim.
                    rewritten.add(line);
                    continue;
                }
                rewritten.add(line);
            }
            // Append any required settings that weren't in the file at all.
            for (Map.Entry<String, Boolean> entry : seen.entrySet()) {
                if (!entry.getValue()) {
                    String key = entry.getKey();
                    String val = required.get(key);
                    rewritten.add(key + "=" + val);
                    changes.add(key + ": (missing) \u2192 '" + val + "'");
                }
            }

            // With nothing to change the file is never written, so repeated startups leave it
            // untouched.
            if (changes.isEmpty()) {
                log.info("[PaperAutoConfig] server.properties already has every required NovaSyncPlugin setting");
                return;
            }

            // Lines are written back with the platform line separator; a failure is only logged,
            // so startup continues.
            Files.write(propsPath, rewritten, StandardCharsets.UTF_8);
            log.warning("[PaperAutoConfig] Updated " + propsPath.toAbsolutePath()
                + " with " + changes.size() + " required setting(s):");
            for (String change : changes) {
                log.warning("[PaperAutoConfig]   " + change);
            }
            log.warning("[PaperAutoConfig] Restart the server so these settings take effect. "
                + "The current running instance still has the old values.");
        } catch (IOException e) {
            log.warning("[PaperAutoConfig] Failed to audit server.properties: " + e.getMessage());
        }
    }
}
