package com.cyririo.sync.compat;

import com.cyririo.sync.DashboardHandler;
import com.cyririo.sync.NovaSyncPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Read-only compatibility scanner. Inspects Paper plugin state, recent
 * log entries, and known-broken facts about the operator's environment
 * and returns a list of {@link CompatIssue} objects.
 *
 * <p><b>Live-server safety contract — read this before editing.</b></p>
 *
 * <ul>
 *   <li>NEVER call any method that changes server state. No
 *       {@code Bukkit.shutdown()}, no {@code ServerCommandEvent.dispatchCommand},
 *       no {@code plugin.disablePlugin}, no {@code saveServer}.</li>
 *   <li>NEVER enable experimental Paper features (any flag in
 *       {@code bukkit.yml} / {@code paper-global.yml}).</li>
 *   <li>Every check runs inside an exception-isolated runner. If a single
 *       check throws, that check contributes nothing rather than rethrowing.
 *       The scanner itself is wrapped by {@link CompatSubsystem} which catches
 *       and logs but never rethrows.</li>
 *   <li>If the scanner discovers a BLOCKER, it may only suggest an operator-side
 *       fixKind (e.g. {@code install_bedrock_plugins} for a Geyser protocol
 *       mismatch) — never invoke a server-side mitigation directly.</li>
 * </ul>
 *
 * <p>The scan may <em>suggest</em> fixes via fixKind, but <em>executing</em>
 * any of them is reserved for explicit operator action.</p>
 *
 * <p>Detection patterns are deliberately specific to minimize false positives.
 * Where ambiguity exists, the scanner emits a WARN with an operator-readable
 * description rather than a hard-classification BLOCKER.</p>
 */
public final class CompatScanner {

    private final NovaSyncPlugin plugin;

    // ── Known issue IDs — these become the upsert key for stored issues.
    // Stable IDs let acknowledgement persist across server restarts AND let
    // notification suppression recognize "same issue, don't re-transmit".
    public static final String ID_GEYSER_PROTOCOL_MISMATCH   = "geyser_protocol_mismatch";
    public static final String ID_GEYSER_NO_VIAVERSION        = "geyser_needs_viaversion";
    public static final String ID_FLOODGATE_MISSING           = "floodgate_missing";
    public static final String ID_ENCRYPTION_INIT_FAILED      = "geyser_encryption_init_failed";
    public static final String ID_VIABACKWARDS_WITHOUT_VIAVERSION = "viabackwards_without_viaversion";
    public static final String ID_JAVA_VERSION_LOW            = "java_version_too_low";
    public static final String ID_SCANNER_OVERLOAD            = "compat_scanner_overload";
    // Plugin-version-drift issues are dynamic (one per plugin) — IDs are
    // namespaced "plugin_outdated__<plugin-name>" so the upsert key is stable
    // even as the version requirement changes.
    public static final String ID_PLUGIN_OUTDATED_PREFIX      = "plugin_outdated__";

    /** If the scanner produces more than this many BLOCKERs in one pass,
     *  the scanner logic itself is suspect (likely a bug — false positive
     *  cascade pattern). Replace output with a single "scanner overload"
     *  meta-issue so downstream consumers don't amplify the noise. */
    private static final int MAX_REASONABLE_BLOCKERS = 5;

    public CompatScanner(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Run every check and return the aggregated issues. Called from
     * {@link CompatSubsystem#scanNow()}.
     *
     * <p>Thread-safe: only reads Bukkit / file-system state. All file reads
     * are wrapped in try/catch so a missing or unreadable file degrades to
     * "no signal for this check" rather than throwing.</p>
     */
    public List<CompatIssue> scanAll() {
        List<CompatIssue> issues = new ArrayList<>();
        runCheck(issues, this::checkGeyserProtocolDrift);
        runCheck(issues, this::checkGeyserEncryptionInit);
        runCheck(issues, this::checkFloodgatePresence);
        runCheck(issues, this::checkViaBackwardsWithoutViaVersion);
        runCheck(issues, this::checkJavaVersion);
        // Plugin-version-drift returns multiple issues per scan (one per outdated plugin).
        runMultiCheck(issues, this::checkRecommendedPluginVersions);

        // Circuit-breaker: if the scanner ever believes there are an absurd
        // number of hard blockers, that's almost certainly a scanner bug
        // (e.g. a detection pattern matches too broadly on a real-server
        // environment with many plugins). Don't emit the issue list AS IS —
        // a busted detector that floods the chat with bogus BLOCKERs
        // worsens the failure mode. Instead, replace the output with a
        // single "scanner overload — please file a bug" meta-issue so the
        // operator sees the scanner malfunction without the spam.
        long blockerCount = issues.stream().filter(i -> i.severity() == Severity.BLOCKER).count();
        // The count is taken after all checks, including per-plugin drift entries, which are WARN
        // only; exactly 5 blockers still pass through unchanged.
        if (blockerCount > MAX_REASONABLE_BLOCKERS) {
            plugin.getLogger().severe("[CompatScanner] " + blockerCount
                + " BLOCKER issues detected — abnormally high, this likely indicates a bug"
                + " in the scanner itself. Replacing scan output with a single meta-issue"
                + " to avoid a notification cascade.");
            // Every issue is discarded here, including WARNs, so on overload the manager sees only
            // the meta-issue for this pass.
            issues.clear();
            issues.add(CompatIssue.of(
                ID_SCANNER_OVERLOAD,
                Severity.BLOCKER,
                "Compatibility scanner malfunction",
                "The scanner detected " + blockerCount + " critical issues — that's more than is"
                + " plausible. Most likely cause: a bug in NovaSync's scanner itself. The scan"
                + " output was suppressed to avoid spam.",
                "Set `compat-scanner.enabled: false` in config.yml + restart, then file a bug report."
            ));
        }
        return issues;
    }

    /** Wrapper that catches anything a single check might throw — keeps one
     *  failing check from breaking the whole scan. */
    private void runCheck(List<CompatIssue> sink, Check c) {
        try {
            CompatIssue issue = c.run();
            // A null result means "no issue" and is not added to the list.
            if (issue != null) sink.add(issue);
        } catch (Throwable t) {
            plugin.getLogger().warning("[CompatScanner] check threw "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** Wrapper for checks that can produce multiple issues (e.g. plugin-version-drift). */
    private void runMultiCheck(List<CompatIssue> sink, MultiCheck c) {
        try {
            List<CompatIssue> issues = c.run();
            // A null list from a multi-check is treated the same as an empty one.
            if (issues != null) sink.addAll(issues);
        } catch (Throwable t) {
            plugin.getLogger().warning("[CompatScanner] multi-check threw "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    @FunctionalInterface private interface Check { CompatIssue run() throws Exception; }
    @FunctionalInterface private interface MultiCheck { List<CompatIssue> run() throws Exception; }

    // ── Specific checks ─────────────────────────────────────────────

    /**
     * Watch for Geyser logging the "server doesn't support the Java version
     * Geyser requires" warning at boot. After this warning fires, newer
     * Bedrock clients are rejected with "Outdated server! I'm still on
     * 1.21.11" until ViaVersion + ViaBackwards are installed.
     *
     * <p>Detection approach: search the current boot's segment of latest.log
     * for the exact phrase. Bukkit's runtime exposes plugin enable status but
     * not bootstrap warnings, so the log is the only signal.</p>
     *
     * <p>If the warning fires AND ViaVersion is NOT installed → BLOCKER
     * with structured fix. If warning fires AND ViaVersion IS installed →
     * WARN (probably outdated; updater should refresh).</p>
     */
    private CompatIssue checkGeyserProtocolDrift() {
        // Both this check and the encryption check require Geyser to be enabled, so leftover
        // Geyser log lines after it is removed or disabled raise nothing.
        if (!isPluginEnabled("Geyser-Spigot")) return null;
        if (!logContains("Your server software does not support the Java version that Geyser requires"))
            return null;

        boolean hasVia = isPluginEnabled("ViaVersion");
        // The Via test checks only that ViaVersion is enabled; ViaBackwards is not checked here.
        if (!hasVia) {
            return CompatIssue.withFix(
                ID_GEYSER_NO_VIAVERSION,
                Severity.BLOCKER,
                "Bedrock players cannot join — ViaVersion required",
                "Geyser logged \"Your server software does not support the Java version that Geyser requires\" at boot. Newer Bedrock clients (latest from the app store) will be kicked with \"Outdated server! I'm still on 1.21.11\" because Geyser produces a newer Java protocol than Paper natively speaks.",
                "Install ViaVersion + ViaBackwards. Click the green button below to one-click install both via the Plugin Manager.",
                "install_bedrock_plugins",
                "Install ViaVersion + ViaBackwards"
            );
        }

        // ViaVersion is loaded but Geyser still complained — likely outdated.
        return CompatIssue.of(
            ID_GEYSER_PROTOCOL_MISMATCH,
            Severity.WARN,
            "ViaVersion may be out of date for Geyser",
            "Geyser still logs the protocol warning even though ViaVersion is installed. This usually means ViaVersion is older than Geyser expects.",
            "Click \"Update Bedrock plugins\" in the Recommended Plugins panel to refresh Geyser + Floodgate + ViaVersion + ViaBackwards together."
        );
    }

    /**
     * Watch for Geyser's "Unable to set up encryption" log line. That means
     * Geyser's boot call to api.minecraftservices.com failed.
     *
     * <p>Severity WARN — this is recoverable. Surfacing it makes the
     * auto-retry restarts discoverable instead of mysterious.</p>
     */
    private CompatIssue checkGeyserEncryptionInit() {
        if (!isPluginEnabled("Geyser-Spigot")) return null;
        if (!logContains("[Geyser-Spigot] Unable to set up encryption")) return null;

        return CompatIssue.of(
            ID_ENCRYPTION_INIT_FAILED,
            Severity.WARN,
            "Geyser couldn't reach Mojang API at boot",
            "Geyser failed its boot-time call to api.minecraftservices.com. On affected hosts (e.g. some VPS providers) this drops unpredictably. GeyserBootRetry will auto-restart Paper to retry — this notification is just to let you know why restarts may be happening.",
            "No action needed. If restarts loop > 4 times, check `geyser-boot-retry` in config.yml or escalate to your host about outbound HTTPS to *.minecraftservices.com."
        );
    }

    /**
     * Geyser without Floodgate means Bedrock-only players can't join
     * without a Java account linked.
     */
    private CompatIssue checkFloodgatePresence() {
        if (!isPluginEnabled("Geyser-Spigot")) return null;
        // The Floodgate name is lowercase to match its registered plugin name; a different case
        // would never match and the issue would always be raised.
        if (isPluginEnabled("floodgate")) return null;

        return CompatIssue.withFix(
            ID_FLOODGATE_MISSING,
            Severity.WARN,
            "Floodgate missing — Bedrock players will need linked Java accounts",
            "Geyser is installed but Floodgate isn't. Without Floodgate, Bedrock players must own a Microsoft/Mojang Java account AND link it to their Xbox account before joining. Most Bedrock-only players can't do this. Install Floodgate to allow no-Java-account login.",
            "Click the button below to install Floodgate from the recommended-plugins set.",
            "install_floodgate",
            "Install Floodgate"
        );
    }

    /**
     * ViaBackwards without ViaVersion does nothing. Warn the operator.
     */
    private CompatIssue checkViaBackwardsWithoutViaVersion() {
        if (!isPluginEnabled("ViaBackwards")) return null;
        if (isPluginEnabled("ViaVersion")) return null;

        return CompatIssue.of(
            ID_VIABACKWARDS_WITHOUT_VIAVERSION,
            Severity.WARN,
            "ViaBackwards installed without ViaVersion",
            "ViaBackwards requires ViaVersion to function — by itself it does nothing. Either remove ViaBackwards or add ViaVersion alongside it.",
            "Install ViaVersion (the Bedrock-plugins button installs both atomically)."
        );
    }

    /**
     * For each watched plugin, compare the installed version (read from the
     * loaded plugin's {@code plugin.yml} via Bukkit's PluginDescriptionFile)
     * to the {@code minVersion} pinned in the recommended-plugins manifest.
     * If installed < min, emit a WARN. If the operator never installed the
     * plugin, skip silently — that's the Recommended Plugins panel's job,
     * not compat scanner's.
     *
     * <p>Returns a list because multiple plugins can be outdated at once.
     * Each outdated plugin gets its own {@link CompatIssue} in the list,
     * with a stable per-plugin ID so the upsert key doesn't collide.</p>
     *
     * <p>Compares lite-semver (major.minor.patch). Strings like
     * "2.11.2-SNAPSHOT" are treated as 2.11.2 (suffix ignored).</p>
     */
    private List<CompatIssue> checkRecommendedPluginVersions() {
        List<CompatIssue> out = new ArrayList<>();
        DashboardHandler dh = plugin.getDashboardHandler();
        // With no dashboard handler or manifest, the result is an empty list, never null, so no
        // drift issues are reported.
        if (dh == null) return out;
        String manifest = dh.loadRecommendedPluginsManifest();
        if (manifest == null) return out;
        // These names must match Bukkit plugin names exactly, including case, because getPlugin
        // looks them up by that name.
        String[] watched = { "CoreProtect", "Geyser-Spigot", "floodgate", "ViaVersion", "ViaBackwards", "LuckPerms", "voicechat" };
        for (String pluginName : watched) {
            String block = dh.findPluginBlockByName(manifest, pluginName);
            if (block == null) continue;
            // extractJsonField returns "" rather than null when the key is absent, so the isEmpty
            // test below is the check that actually skips a block with no pin.
            String minVersion = extractJsonField(block, "minVersion");
            if (minVersion == null || minVersion.isEmpty()) continue;
            // This uses getPlugin without an isEnabled test, so a loaded but disabled plugin is
            // still checked against its minimum version.
            Plugin p = Bukkit.getPluginManager().getPlugin(pluginName);
            // Skip silently if not loaded; the recommended-plugins panel
            // separately surfaces "not installed" via its own UI.
            if (p == null) continue;
            String installed = p.getDescription().getVersion();
            if (installed == null || installed.isEmpty()) continue;
            // The comparison is installed against the pinned minimum; an equal version yields 0
            // and is not reported.
            if (compareSemverLite(installed, minVersion) < 0) {
                String displayName = extractJsonField(block, "displayName");
                if (displayName == null || displayName.isEmpty()) displayName = pluginName;
                out.add(CompatIssue.of(
                    ID_PLUGIN_OUTDATED_PREFIX + pluginName,
                    Severity.WARN,
                    displayName + " is below minimum tested version",
                    "Installed: " + installed + " — NovaSync was tested against " + minVersion
                      + " or higher for this plugin. Older versions may have API gaps that cause"
                      + " silent failures in NovaSync features that hook into " + displayName + ".",
                    "Update " + displayName + " — use the Recommended Plugins panel's update button,"
                      + " or upload a newer .jar via Plugin Manager."
                ));
            }
        }
        return out;
    }

    /** Lite-semver compare returning -1 / 0 / +1 like {@link Comparable#compareTo}.
     *  Tolerates suffixes like {@code -SNAPSHOT} or {@code +build.5}; treats
     *  the numeric leading segments as semver and ignores everything else.
     *  Package-private for tests; pure function. */
    static int compareSemverLite(String a, String b) {
        // Missing trailing segments count as zero, so "2.11" and "2.11.0" compare equal, and
        // "2.11.2-SNAPSHOT" equals "2.11.2" because the suffix parses to 0.
        int[] aa = toTuple(a);
        int[] bb = toTuple(b);
        int n = Math.max(aa.length, bb.length);
        for (int i = 0; i < n; i++) {
            int x = i < aa.length ? aa[i] : 0;
            int y = i < bb.length ? bb[i] : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    /** Extract the leading numeric tuple from a version string. Splits on
     *  {@code .}, {@code -}, {@code _}, {@code +} and parses digit-prefixes
     *  of each segment. "2.11.2-SNAPSHOT" → [2, 11, 2]; "5.8.0" → [5, 8, 0];
     *  "20.4" → [20, 4]. */
    private static int[] toTuple(String v) {
        if (v == null) return new int[]{ 0 };
        // The separators are split on so "2.11.2-SNAPSHOT" gives ["2","11","2","SNAPSHOT"]; the
        // text segment becomes 0, which only matters against a longer version tuple.
        String[] parts = v.split("[.\\-_+]");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int end = 0;
            while (end < parts[i].length() && Character.isDigit(parts[i].charAt(end))) end++;
            // Only the leading digits of each segment are used: "5b" reads as 5 and "rc1" reads as
            // 0.
            if (end == 0) { out[i] = 0; continue; }  // non-numeric, treated as 0
            // A digit run too long for an int throws here, and that segment falls back to 0
            // instead of failing the whole comparison.
            try { out[i] = Integer.parseInt(parts[i].substring(0, end)); }
            catch (NumberFormatException ignore) { out[i] = 0; }
        }
        return out;
    }

    /** Reads a string-valued field {@code "key":"value"} from a flat JSON
     *  block; returns "" when absent or empty. */
    private static String extractJsonField(String obj, String key) {
        String needle = "\"" + key + "\":\"";
        int i = obj.indexOf(needle);
        if (i < 0) return "";
        int start = i + needle.length();
        // The value ends at the next double quote; an escaped quote inside the value would cut it
        // short. An empty value ("") falls through to the empty-string result.
        int end = obj.indexOf('"', start);
        return end > start ? obj.substring(start, end) : "";
    }

    /**
     * Java version below the recommended floor. Geyser 2.11+ requires Java 21;
     * leaving an older Java in place breaks the next Geyser auto-update.
     * Surface it now while there's time to schedule the OS-level upgrade.
     */
    private CompatIssue checkJavaVersion() {
        String v = System.getProperty("java.version", "");
        int major = parseJavaMajor(v);
        // Zero or negative means the version could not be parsed, and an unknown version produces
        // no issue rather than a false warning.
        if (major <= 0) return null;          // unparseable → no signal
        if (major < 21) {
            return CompatIssue.of(
                ID_JAVA_VERSION_LOW,
                Severity.WARN,
                "Java " + major + " — may be too old for upcoming Geyser releases",
                "Geyser 2.11+ requires Java 21. You're on Java " + major + " (" + v + "), which works today but will block Geyser's next auto-update.",
                "Upgrade to Java 21+ (Eclipse Temurin / Adoptium recommended). Schedule downtime first — Java upgrades are not reversible mid-session."
            );
        }
        return null;
    }

    // ── Helpers ────────────────────────────────────────────────────

    private boolean isPluginEnabled(String name) {
        try {
            PluginManager pm = Bukkit.getPluginManager();
            Plugin p = pm.getPlugin(name);
            return p != null && p.isEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Search ONLY the current boot's log for a substring. Older log content
     *  from before the last restart may contain historical failures the
     *  current boot has already fixed.
     *
     *  Strategy: find the LAST line containing {@code "Loading Paper "}
     *  in latest.log. That line is the most recent boot marker. Search
     *  from there to the end of the file. If no Loading Paper line
     *  exists, fall back to the last 500 lines.
     *
     *  Wrapped in try/catch so a corrupt/missing log file degrades to
     *  "no signal for this check" rather than throwing. */
    private boolean logContains(String needle) {
        // The path is relative, so it resolves against the process working directory, which is
        // normally the server root.
        Path p = Paths.get("logs", "latest.log");
        if (!Files.exists(p)) return false;
        try {
            // The whole log is read into memory on every call, and each log-based check reads it
            // again.
            List<String> all = Files.readAllLines(p);
            int bootLine = -1;
            // The scan runs backwards so the most recent "Loading Paper " line marks the start of
            // this boot and earlier boots in the same file are ignored.
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).contains("Loading Paper ")) { bootLine = i; break; }
            }
            // Without a boot marker, only the last 500 lines are searched; for a short file
            // Math.max keeps the start index at 0.
            int from = bootLine >= 0 ? bootLine : Math.max(0, all.size() - 500);
            for (int i = from; i < all.size(); i++) {
                if (all.get(i).contains(needle)) return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /** Extracts the major version of a Java version string. Handles both
     *  the legacy "1.8.0_xxx" form (→ 8) and the modern "21.0.x" form
     *  (→ 21). Returns -1 if unparseable. */
    private int parseJavaMajor(String v) {
        if (v == null) return -1;
        try {
            String[] parts = v.split("\\.");
            // "1.8.0_392" splits to ["1","8","0_392"] and gives 8; "21.0.2" gives 21; "21" with no
            // dot also gives 21.
            int first = Integer.parseInt(parts[0]);
            if (first == 1 && parts.length > 1) return Integer.parseInt(parts[1]);
            return first;
        } catch (Exception e) {
            return -1;
        }
    }
}
