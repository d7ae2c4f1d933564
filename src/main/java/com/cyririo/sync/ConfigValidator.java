/*
 * Inspects the plugin's config, its stored credentials and the running server, and collects the
 * findings into a Report that sorts them into critical, warning and info lists. validate runs ten
 * private checks in a fixed order, each in its own try/catch. A check that throws becomes a
 * WARNING from fail under that check's key, and the next check still runs. Each check reads its
 * settings through the plugin, picks a severity and usually returns right after adding one issue.
 * logSummary is a separate step that prints a Report produced by validate. The class keeps no
 * state between calls.
 */
package com.cyririo.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuration health checker with tiered severity (CRITICAL / WARNING / INFO).
 *
 * <p>A single call returns all misconfigurations so admins don't have to
 * discover them one at a time.</p>
 *
 * <p>Every check is <b>defensive</b>: a validator failure never crashes the
 * plugin — it is recorded as a WARNING issue and the remaining checks continue.</p>
 *
 * <p>The class is read-only. It never writes the config file,
 * never regenerates secrets, never calls out to peers.</p>
 */
public final class ConfigValidator {

    /**
     * CRITICAL and WARNING count toward Report.totalIssues; INFO issues are recorded only for
     * display.
     */
    public enum Severity { CRITICAL, WARNING, INFO }

    /** One validation finding. */
    public static final class Issue {
        public final Severity severity;
        public final String check;      // Short key like "network.key"
        public final String message;
        /**
         * Null when there is no remediation hint; logSummary then leaves off the arrow suffix.
         */
        public final String hint;       // Optional remediation hint, single line

        /**
         * Package-private, so issues are created only by this class's checks and fail.
         */
        Issue(Severity severity, String check, String message, String hint) {
            this.severity = severity;
            this.check = check;
            this.message = message;
            this.hint = hint;
        }
    }

    /** Aggregated result. */
    public static final class Report {
        /**
         * Each list keeps the order in which checks added issues, and logSummary prints them in
         * that order.
         */
        public final List<Issue> critical = new ArrayList<>();
        public final List<Issue> warning  = new ArrayList<>();
        public final List<Issue> info     = new ArrayList<>();
        /**
         * Set when the Report is built at the start of validate, so it marks when the run began,
         * not when it finished.
         */
        public final long checkedAtMs = System.currentTimeMillis();

        /**
         * Counts only CRITICAL and WARNING issues, so a run with nothing but INFO findings returns
         * 0.
         */
        public int totalIssues() { return critical.size() + warning.size(); }

        /**
         * Routes an issue by its severity, so each issue lands in exactly one list.
         */
        void add(Issue i) {
            switch (i.severity) {
                case CRITICAL -> critical.add(i);
                case WARNING  -> warning.add(i);
                case INFO     -> info.add(i);
            }
        }
    }

    private ConfigValidator() { /* static-only */ }

    /**
     * Run every check, return the aggregated report. Never throws — every
     * individual check is wrapped in try/catch so one broken validator
     * can't block the others.
     */
    public static Report validate(NovaSyncPlugin plugin) {
        Report r = new Report();
        // The call order sets the order of issues within each list. Catching Throwable also turns
        // Errors into a WARNING under the key given here.
        try { checkNetworkKey(plugin, r);    } catch (Throwable t) { fail(r, "network.key",    t); }
        try { checkDashboardCreds(plugin, r);} catch (Throwable t) { fail(r, "dashboard.creds", t); }
        try { checkApiKey(plugin, r);        } catch (Throwable t) { fail(r, "api.key",         t); }
        try { checkSmtp(plugin, r);          } catch (Throwable t) { fail(r, "dashboard.smtp",  t); }
        try { checkEconomy(plugin, r);       } catch (Throwable t) { fail(r, "economy",         t); }
        try { checkAntiCheat(plugin, r);     } catch (Throwable t) { fail(r, "anticheat",       t); }
        try { checkPeers(plugin, r);         } catch (Throwable t) { fail(r, "network.peers",   t); }
        try { checkApiPort(plugin, r);       } catch (Throwable t) { fail(r, "api.port",        t); }
        try { checkPlatform(plugin, r);      } catch (Throwable t) { fail(r, "platform",        t); }
        try { checkPluginConflicts(plugin, r);} catch (Throwable t) { fail(r, "plugin-conflicts", t); }
        return r;
    }

    /**
     * Print the report as a human-readable block, critical issues first.
     */
    public static void logSummary(NovaSyncPlugin plugin, Report r) {
        Logger log = plugin.getLogger();
        log.info("═══ Config validation ═══");
        // The pass banner appears only when both the critical and warning lists are empty; INFO
        // findings alone still count as passing.
        if (r.critical.isEmpty() && r.warning.isEmpty()) {
            log.info("✓ All " + (r.critical.size() + r.warning.size() + r.info.size()) + " checks passed (" + r.info.size() + " info-only).");
        }
        // Each severity is logged at the matching java.util.logging level, so level filters hide
        // or show them. A non-null hint is appended after an arrow.
        for (Issue i : r.critical) log.severe("✗ [CRITICAL] " + i.check + ": " + i.message + (i.hint != null ? " → " + i.hint : ""));
        for (Issue i : r.warning)  log.warning("⚠ [WARNING]  " + i.check + ": " + i.message + (i.hint != null ? " → " + i.hint : ""));
        // INFO lines never print a hint, even when one is set, such as the hint for disabled
        // anti-cheat.
        for (Issue i : r.info)     log.info   ("ⓘ " + i.check + ": " + i.message);
        log.info("═══ " + r.critical.size() + " critical, " + r.warning.size()
            + " warning, " + r.info.size() + " info ═══");
    }

    // ---------- Individual checks ----------

    private static void checkNetworkKey(NovaSyncPlugin plugin, Report r) {
        // single-server-mode takes precedence: when it is true the key is never inspected and only
        // an INFO is added.
        boolean singleServer = plugin.getConfig().getBoolean("network.single-server-mode", false);
        String key = plugin.getCredential("network.key", "");
        boolean keyEmpty = (key == null || key.isEmpty());
        // equalsIgnoreCase(null) returns false, so a null key is caught only by keyEmpty.
        boolean keyDefault = "changeme".equalsIgnoreCase(key);

        if (singleServer) {
            // Single-server mode declared — missing key is fine, don't fire CRITICAL.
            r.add(new Issue(Severity.INFO, "network.mode",
                "single-server mode declared — peer sync disabled", null));
            return;
        }

        // An empty key, or the placeholder in any letter case (for example "CHANGEME"), is
        // CRITICAL.
        if (keyEmpty || keyDefault) {
            r.add(new Issue(Severity.CRITICAL, "network.key",
                "no network key configured (peer sync will silently fail)",
                "either flip network.single-server-mode: true in config.yml, OR let NovaSync generate a key on next restart (delete the key value to trigger auto-gen), OR use the dashboard onboarding card"));
            return;
        }

        // A key of 1 to 15 characters warns, for example a 10-character key gives "short (10
        // chars)"; 16 or more gives INFO.
        if (key.length() < 16) {
            r.add(new Issue(Severity.WARNING, "network.key",
                "network key is short (" + key.length() + " chars) — attackers can brute-force",
                "use at least 32 chars; UUIDs work well (see java.util.UUID.randomUUID())"));
            return;
        }

        r.add(new Issue(Severity.INFO, "network.key",
            "configured (" + key.length() + " chars)", null));
    }

    private static void checkDashboardCreds(NovaSyncPlugin plugin, Report r) {
        // Prefer an active OWNER row when available. The legacy vault credential
        // is the fallback when no such row exists or DashboardAdmins is unavailable.
        try {
            DashboardAdmins admins = plugin.getDashboardAdmins();
            if (admins != null) {
                for (DashboardAdmins.Admin a : admins.listAll()) {
                    // Only an active OWNER whose username is not "admin" in any case ends the
                    // check with INFO. An OWNER still named admin falls through to the vault
                    // checks below.
                    if (a != null && a.active && a.role == DashboardAdmins.Role.OWNER && !"admin".equalsIgnoreCase(a.username)) {
                        r.add(new Issue(Severity.INFO, "dashboard.creds",
                            "owner account configured (id=" + a.id + " username=" + a.username + ")", null));
                        return;
                    }
                }
            }
        } catch (Throwable ignored) { /* fall through to vault path */ }

        // Reached when no qualifying OWNER was found or reading the admins threw. The fallback
        // values passed here are the same values the tests below treat as defaults.
        String user = plugin.getCredential("dashboard.username", "admin");
        String pass = plugin.getCredential("dashboard.password", "changeme");
        // A null or empty username also counts as default. The null test after equalsIgnoreCase is
        // safe to order this way because equalsIgnoreCase(null) is false.
        boolean userDefault = "admin".equalsIgnoreCase(user) || (user == null || user.isEmpty());
        boolean passDefault = isDefaultPassword(pass);

        // Both defaults give CRITICAL; otherwise the password is tested before the username. For
        // example, user "admin" with a non-default password reports only the username WARNING.
        if (userDefault && passDefault) {
            r.add(new Issue(Severity.CRITICAL, "dashboard.creds",
                "no OWNER account configured AND defaults still in vault (admin / " + pass + ")",
                "open the dashboard at /dashboard, complete the first-run wizard"));
            return;
        }
        if (passDefault) {
            r.add(new Issue(Severity.WARNING, "dashboard.creds",
                "password is on the common-defaults list",
                "change it via the dashboard Settings → Change Login form"));
            return;
        }
        if (userDefault) {
            r.add(new Issue(Severity.WARNING, "dashboard.creds",
                "username is still \"admin\" — halves the guesswork for attackers",
                "pick a unique username via Settings → Change Login"));
            return;
        }
        r.add(new Issue(Severity.INFO, "dashboard.creds",
            "custom username + password (legacy vault path)", null));
    }

    private static void checkApiKey(NovaSyncPlugin plugin, Report r) {
        String apiKey = plugin.getCredential("api.key", "");
        // Empty gives WARNING, 1 to 7 characters gives WARNING, and 8 or more gives INFO with the
        // length. Unlike the network key, this check never reaches CRITICAL.
        if (apiKey == null || apiKey.isEmpty()) {
            r.add(new Issue(Severity.WARNING, "api.key",
                "API key is empty — /api/health + programmatic endpoints will fail auth",
                "restart: NovaSync auto-generates a key on boot when this is blank"));
            return;
        }
        if (apiKey.length() < 8) {
            r.add(new Issue(Severity.WARNING, "api.key",
                "API key is short (" + apiKey.length() + " chars) — weak auth",
                "delete the value and restart to regenerate"));
            return;
        }
        r.add(new Issue(Severity.INFO, "api.key", "configured (" + apiKey.length() + " chars)", null));
    }

    private static void checkSmtp(NovaSyncPlugin plugin, Report r) {
        boolean enabled = plugin.getConfig().getBoolean("dashboard.smtp.enabled", false);
        if (!enabled) {
            // Disabled SMTP means "forgot password" falls back to the
            // RESET-LOGIN.txt drop. Fire INFO, not WARNING.
            r.add(new Issue(Severity.INFO, "dashboard.smtp",
                "disabled — forgot-password falls back to RESET-LOGIN.txt", null));
            return;
        }
        // Host and username come from the plain config, but the password is read through
        // getCredential.
        String host = plugin.getConfig().getString("dashboard.smtp.host", "");
        String user = plugin.getConfig().getString("dashboard.smtp.username", "");
        String pass = plugin.getCredential("dashboard.smtp.password", "");
        List<String> missing = new ArrayList<>();
        if (host == null || host.isEmpty()) missing.add("host");
        if (user == null || user.isEmpty()) missing.add("username");
        if (pass == null || pass.isEmpty()) missing.add("password");
        // Every missing field is listed. For example, with only host set the message reads
        // "missing: username, password".
        if (!missing.isEmpty()) {
            r.add(new Issue(Severity.CRITICAL, "dashboard.smtp",
                "enabled but missing: " + String.join(", ", missing),
                "fill the values in config.yml under dashboard.smtp, then POST /api/email/test to verify"));
            return;
        }
        // The port is not validated; 587 is only the value shown when none is set.
        int port = plugin.getConfig().getInt("dashboard.smtp.port", 587);
        r.add(new Issue(Severity.INFO, "dashboard.smtp", "enabled — " + host + ":" + port, null));
    }

    private static void checkEconomy(NovaSyncPlugin plugin, Report r) {
        boolean enabled = plugin.getConfig().getBoolean("economy.enabled", false);
        if (!enabled) {
            // Economy is off by default; surfacing INFO (not WARNING)
            // because this is the intended default state, not a misconfig.
            r.add(new Issue(Severity.INFO, "economy",
                "disabled — enable in config.yml (defaults pre-loaded for mob/playtime/mining/voting/signs/achievements)", null));
            return;
        }
        // "Enabled but everything zero" is valid (IOU-only and zero-preset
        // modes), so it is reported as INFO with a hint.
        if (hasAnyEarnMechanismActive(plugin)) {
            r.add(new Issue(Severity.INFO, "economy",
                "enabled with active earn mechanisms (config defaults look reasonable — tweak via Owner → Economy)", null));
            return;
        }
        r.add(new Issue(Severity.INFO, "economy",
            "enabled but ALL earn mechanisms are off or set to zero (zero-preset / IOU-only mode)",
            "to restore defaults run /novaeco preset defaults — to keep it blank, no action needed"));
    }

    /**
     * Returns at the first active mechanism found. Each mechanism needs its enabled flag plus a
     * positive amount, except reward signs, where the flag alone counts. For example, playtime
     * enabled with reward-per-minute 0 is not active.
     */
    private static boolean hasAnyEarnMechanismActive(NovaSyncPlugin plugin) {
        FileConfiguration c = plugin.getConfig();
        // Mob-kill: enabled AND any positive reward
        if (c.getBoolean("economy.earn.mob-kill.enabled", false)
            && hasAnyPositiveReward(c, "economy.earn.mob-kill.rewards")) return true;
        // Playtime: enabled AND > 0/min
        if (c.getBoolean("economy.earn.playtime.enabled", false)
            && c.getDouble("economy.earn.playtime.reward-per-minute", 0.0) > 0.0) return true;
        // Daily-login: enabled AND > 0 base
        if (c.getBoolean("economy.earn.daily-login.enabled", false)
            && c.getDouble("economy.earn.daily-login.base-reward", 0.0) > 0.0) return true;
        // Mining bounty: enabled AND any positive reward
        if (c.getBoolean("economy.earn.mining-bounty.enabled", false)
            && hasAnyPositiveReward(c, "economy.earn.mining-bounty.rewards")) return true;
        // Voting: enabled AND > 0/vote
        if (c.getBoolean("economy.earn.voting.enabled", false)
            && c.getDouble("economy.earn.voting.reward-per-vote", 0.0) > 0.0) return true;
        // Reward signs: enabled is enough to count as active
        if (c.getBoolean("economy.earn.reward-signs.enabled", false)) return true;
        // Achievements: enabled AND any positive reward
        if (c.getBoolean("economy.earn.achievements.enabled", false)
            && hasAnyPositiveReward(c, "economy.earn.achievements.rewards")) return true;
        return false;
    }

    private static boolean hasAnyPositiveReward(FileConfiguration c, String section) {
        // A missing section counts as having no positive reward.
        ConfigurationSection s = c.getConfigurationSection(section);
        if (s == null) return false;
        // Only direct children are read (getKeys(false)), and a value that is not a number reads
        // as the 0.0 default, so it never counts as positive.
        for (String key : s.getKeys(false)) {
            if (s.getDouble(key, 0.0) > 0.0) return true;
        }
        return false;
    }

    private static void checkAntiCheat(NovaSyncPlugin plugin, Report r) {
        // A missing key counts as enabled. This check always adds exactly one INFO.
        boolean enabled = plugin.getConfig().getBoolean("anticheat.enabled", true);
        r.add(new Issue(Severity.INFO, "anticheat",
            enabled ? "enabled (tier-1/2 rule engine)" : "DISABLED",
            enabled ? null : "flip anticheat.enabled: true in config.yml to turn the rule engine back on"));
    }

    @SuppressWarnings("unchecked")
    private static void checkPeers(NovaSyncPlugin plugin, Report r) {
        List<String> peers;
        try {
            // getList returns null when the key is absent, and that is treated as an empty peer
            // list.
            Object raw = plugin.getConfig().getList("network.peers");
            if (raw == null) peers = new ArrayList<>();
            else peers = (List<String>) raw;
        } catch (ClassCastException cce) {
            r.add(new Issue(Severity.CRITICAL, "network.peers",
                "config is not a list",
                "fix the YAML: network.peers should be a list of URLs"));
            return;
        }
        if (peers.isEmpty()) {
            if (plugin.getConfig().getBoolean("network.single-server-mode", false)) {
                // Silent — covered by the network.mode INFO above.
                return;
            }
            r.add(new Issue(Severity.INFO, "network.peers",
                "no peers configured (single-node fallback)", null));
            return;
        }
        // Validate format — each peer should start with http:// or https://
        int malformed = 0;
        for (String p : peers) {
            if (p == null) { malformed++; continue; }
            String trimmed = p.trim();
            if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) malformed++;
        }
        if (malformed > 0) {
            r.add(new Issue(Severity.WARNING, "network.peers",
                malformed + " of " + peers.size() + " peer URL(s) missing http(s):// scheme",
                "edit config.yml or the onboarding card; URL format is http://host:port"));
        } else {
            r.add(new Issue(Severity.INFO, "network.peers", peers.size() + " peer(s) configured", null));
        }
    }

    private static void checkApiPort(NovaSyncPlugin plugin, Report r) {
        // Ports 1024 to 65535 inclusive pass the range test. For example, 80 is CRITICAL, while
        // the default 8585 passes unless it equals the game port.
        int port = plugin.getConfig().getInt("api.port", 8585);
        if (port < 1024 || port > 65535) {
            r.add(new Issue(Severity.CRITICAL, "api.port",
                "port " + port + " is out of range",
                "pick a port between 1024 and 65535 — 8585 is the default"));
            return;
        }
        // Flag the port if it is also the Minecraft server port (self-collision).
        if (port == Bukkit.getPort()) {
            r.add(new Issue(Severity.CRITICAL, "api.port",
                "api.port " + port + " clashes with Minecraft server.properties port",
                "set api.port to a different value in config.yml"));
            return;
        }
        r.add(new Issue(Severity.INFO, "api.port", String.valueOf(port), null));
    }

    private static void checkPlatform(NovaSyncPlugin plugin, Report r) {
        String serverVersion;
        // Each version lookup is guarded on its own, so a failure only substitutes "(unknown)" and
        // the INFO line is still added.
        try { serverVersion = Bukkit.getVersion(); } catch (Throwable t) { serverVersion = "(unknown)"; }
        String mcVersion;
        try { mcVersion = Bukkit.getBukkitVersion(); } catch (Throwable t) { mcVersion = "(unknown)"; }
        // Report Java version for support triage.
        String javaVersion;
        try { javaVersion = System.getProperty("java.version", "(unknown)"); } catch (Throwable t) { javaVersion = "(unknown)"; }
        // serverVersion is used only for the Paper detection below and is not printed.
        r.add(new Issue(Severity.INFO, "platform", "MC " + mcVersion + " · Java " + javaVersion, null));

        // Non-Paper servers still run the plugin but miss Paper-only features.
        // Nudge, don't block.
        boolean isPaper = serverVersion.toLowerCase(Locale.ROOT).contains("paper")
            || Bukkit.getName().toLowerCase(Locale.ROOT).contains("paper");
        // Bukkit.getName is not guarded; if it throws here, validate records a platform WARNING
        // after the INFO above was already added.
        if (!isPaper) {
            r.add(new Issue(Severity.WARNING, "platform",
                "server is not Paper (detected: " + Bukkit.getName() + ")",
                "several features (anti-cheat packet layer, ghost rendering) require Paper; consider switching"));
        }
    }

    private static void checkPluginConflicts(NovaSyncPlugin plugin, Report r) {
        // If Vault or Essentials is loaded AND NovaSync economy is enabled,
        // warn — two economy systems running side by side is usually a mistake.
        boolean hasVault    = Bukkit.getPluginManager().isPluginEnabled("Vault");
        boolean hasEssentials = Bukkit.getPluginManager().isPluginEnabled("Essentials")
                             || Bukkit.getPluginManager().isPluginEnabled("EssentialsX");
        boolean economyEnabled = plugin.getConfig().getBoolean("economy.enabled", false);

        // The two economy warnings are independent and both require NovaSync economy to be on, so
        // up to two can appear. Either "Essentials" or "EssentialsX" triggers the second.
        if (economyEnabled && hasVault) {
            r.add(new Issue(Severity.WARNING, "plugin-conflict",
                "Vault detected AND NovaSync economy enabled — two economy systems will drift",
                "either disable NovaSync economy OR remove Vault; NovaSync is designed to be standalone"));
        }
        if (economyEnabled && hasEssentials) {
            r.add(new Issue(Severity.WARNING, "plugin-conflict",
                "EssentialsX detected AND NovaSync economy enabled — double /pay commands",
                "disable EssentialsX Economy in its config, OR turn off NovaSync economy"));
        }

        // The Simple Voice Chat bridge needs the voicechat plugin; nudge when
        // voice is enabled in config but the plugin isn't loaded.
        boolean hasSvc = Bukkit.getPluginManager().isPluginEnabled("voicechat");
        // voice.enabled defaults to true. When it is false, neither voice issue is added.
        boolean voiceExpected = plugin.getConfig().getBoolean("voice.enabled", true);
        if (voiceExpected && !hasSvc) {
            r.add(new Issue(Severity.INFO, "voice",
                "Simple Voice Chat plugin not installed — Bedrock↔Java voice bridge unavailable",
                "install SVC (https://modrinth.com/plugin/simple-voice-chat) for cross-platform voice"));
        } else if (voiceExpected && hasSvc) {
            r.add(new Issue(Severity.INFO, "voice", "SVC plugin loaded", null));
        }
    }

    // ---------- Helpers ----------

    public static boolean isDefaultPassword(String pass) {
        // Used by checkDashboardCreds and publicly available. Null or empty counts as default.
        if (pass == null || pass.isEmpty()) return true;
        // Whole-string match ignoring case: "Password" matches, while "password1" does not.
        String p = pass.toLowerCase(Locale.ROOT);
        return p.equals("changeme") || p.equals("admin") || p.equals("password")
            || p.equals("novapass") || p.equals("minecraft") || p.equals("12345")
            || p.equals("123456") || p.equals("1234567") || p.equals("12345678")
            || p.equals("qwerty");
    }

    /**
     * Recorded as WARNING, not CRITICAL, under the key validate passed. The message uses the
     * exception's simple class name and its message text, which may be null.
     */
    private static void fail(Report r, String checkName, Throwable t) {
        r.add(new Issue(Severity.WARNING, checkName,
            "validator threw " + t.getClass().getSimpleName() + ": " + t.getMessage(),
            "this is a validator bug; please report. Plugin will continue to run."));
    }
}
