package com.cyririo.sync;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Unified notification dispatcher.
 * <p>
 * {@link #fire(String, String, NovaSyncPlugin)} internally:
 * <ol>
 *   <li>Reads the per-key Discord-on flag from
 *       {@code logging.discord-notify-on.<eventKey>} (default from
 *       {@link #DISCORD_DEFAULT_ON}). If on + webhook configured, POSTs
 *       to Discord.</li>
 *   <li>Reads the per-key Email-on flag from
 *       {@code dashboard.smtp.notify-on.<eventKey>} (default from
 *       {@link #EMAIL_DEFAULT_ON}). If on + SMTP configured, sends to
 *       the recovery email.</li>
 *   <li>Fans out to per-admin notification preferences.</li>
 *   <li>Stores the event in {@link #AUDIT}.</li>
 * </ol>
 * <p>
 * Discord requests run in {@link CompletableFuture#runAsync}; email is
 * sent via the sender's async API. The audit ring-buffer records which
 * channels were dispatched.
 */
public class NotificationsRouter {

    /**
     * Shared by every Discord send; the 10 s connect timeout adds to the 10 s per-request timeout
     * set in dispatchDiscordInternal.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Events whose Discord notification is on by default. */
    private static final Set<String> DISCORD_DEFAULT_ON = Set.of(
            "cheat-alert", "ban-issued", "ban-lifted",
            "player-kicked",
            "whitelist-added", "whitelist-removed", "op-change", "pending-whitelist",
            "tps-drop", "high-memory", "oom-crash",
            "server-start", "server-stop", "backup-failed",
            "peer-offline", "peer-reconnect",
            "dashboard-login", "dashboard-login-failed", "admin-account-change",
            "plugin-managed", "factory-reset", "license-event",
            "difficulty-change"
    );

    /** Events whose email notification is on by default; all others
     *  default OFF. */
    private static final Set<String> EMAIL_DEFAULT_ON = Set.of(
            "dashboard-login-failed", "admin-account-change",
            "factory-reset", "license-event"
    );

    // ─── Audit ring buffer ───

    public static final int AUDIT_MAX = 200;
    /**
     * Oldest entries are at the head and newest at the tail; every access goes through the
     * synchronized static methods, because ArrayDeque is not thread-safe.
     */
    private static final Deque<AuditEntry> AUDIT = new ArrayDeque<>(AUDIT_MAX);

    /**
     * Immutable holder, except that channels is kept as passed in, so whoever passes it in
     * shouldn't change it afterwards.
     */
    public static class AuditEntry {
        public final long ts;
        public final String eventKey;
        public final String message;
        public final List<String> channels; // ["discord", "email"] — channels actually fired
        public final String outcome;        // space-separated "channel:status" tokens

        public AuditEntry(long ts, String eventKey, String message, List<String> channels, String outcome) {
            this.ts = ts;
            this.eventKey = eventKey;
            this.message = message;
            this.channels = channels;
            this.outcome = outcome;
        }
    }

    /**
     * Null inputs become placeholders ("?" key, empty message and outcome, empty channel list), so
     * readers never see null fields. Messages over 280 chars are cut to 280 plus "...", so a
     * 300-char message is stored as 283 chars.
     */
    public static synchronized void appendAudit(String eventKey, String message,
                                                List<String> channels, String outcome) {
        // Truncate message — keep audit small.
        String trim = message == null ? "" : (message.length() > 280 ? message.substring(0, 280) + "..." : message);
        AUDIT.addLast(new AuditEntry(System.currentTimeMillis(),
                eventKey == null ? "?" : eventKey, trim,
                channels == null ? Collections.emptyList() : channels,
                outcome == null ? "" : outcome));
        while (AUDIT.size() > AUDIT_MAX) AUDIT.removeFirst();
    }

    /**
     * Returns a copy, so callers can iterate while fire() keeps appending.
     */
    public static synchronized List<AuditEntry> getAuditEntries() {
        List<AuditEntry> snap = new ArrayList<>(AUDIT);
        Collections.reverse(snap); // newest first
        return snap;
    }

    // ─── Routing ───

    /**
     * Fire an event across all configured channels (Discord + Email +
     * per-admin). Reads per-key config flags + dispatches async. Audit
     * ring-buffer captures the outcome.
     */
    public static void fire(String eventKey, String message, NovaSyncPlugin plugin) {
        // A null or empty key is dropped with no audit entry. The plugin, and for enabled channels
        // the message, must be non-null, or later steps throw.
        if (eventKey == null || eventKey.isEmpty()) return;
        List<String> firedChannels = new ArrayList<>(2);
        StringBuilder outcome = new StringBuilder();

        // ─── Channel 1: Discord ───
        // Global webhook; per-admin sends are added on top of this below.
        boolean discordOn = plugin.getConfig().getBoolean(
                "logging.discord-notify-on." + eventKey,
                DISCORD_DEFAULT_ON.contains(eventKey));
        // Read even when Discord is off, so the outcome can tell "off" from "no-webhook".
        String webhookUrl = plugin.getConfig().getString("logging.discord-webhook", "");
        if (!discordOn) {
            outcome.append("discord:off ");
        } else if (webhookUrl == null || webhookUrl.isBlank()) {
            outcome.append("discord:no-webhook ");
        } else {
            firedChannels.add("discord");
            // Returns before the POST completes, so "discord:sent" means queued, not delivered;
            // the HTTP result goes only to the log.
            dispatchDiscordInternal(eventKey, message, plugin, webhookUrl);
            outcome.append("discord:sent ");
        }

        // ─── Channel 2: Email ───
        boolean emailOn = plugin.getConfig().getBoolean(
                "dashboard.smtp.notify-on." + eventKey,
                EMAIL_DEFAULT_ON.contains(eventKey));
        EmailSender emailSender = plugin.getEmailSender();
        if (!emailOn) {
            outcome.append("email:off ");
        } else if (emailSender == null || !emailSender.isConfigured()) {
            outcome.append("email:no-smtp ");
        } else {
            String adminEmail = plugin.getConfig().getString("dashboard.recovery-email", "");
            // The contains("@") check is a minimal sanity test, not address validation.
            if (adminEmail == null || adminEmail.isBlank() || !adminEmail.contains("@")) {
                outcome.append("email:no-recipient ");
            } else {
                firedChannels.add("email");
                // Also asynchronous, so "email:sent" means handed to the sender, not delivered.
                dispatchEmailInternal(eventKey, message, plugin, adminEmail, emailSender);
                outcome.append("email:sent ");
            }
        }

        // ─── Per-admin fan-out ───
        int perAdmin = dispatchPerAdmin(eventKey, message, plugin);
        // Per-admin sends are counted in the outcome but never added to firedChannels, so the
        // channel list shows global channels only. Example outcome: "discord:sent email:off
        // per-admin:2".
        if (perAdmin > 0) outcome.append("per-admin:").append(perAdmin).append(" ");

        // ─── Audit ───
        appendAudit(eventKey, message, firedChannels, outcome.toString().trim());
    }

    /**
     * Fan-out to per-admin channels whose preferences apply to this event.
     * Returns the number of dispatches made.
     */
    private static int dispatchPerAdmin(String eventKey, String message, NovaSyncPlugin plugin) {
        // Any Throwable from the prefs lookup turns the fan-out off for this event without a log.
        AdminNotificationPrefs prefs;
        try {
            prefs = plugin.getAdminNotificationPrefs();
        } catch (Throwable t) {
            return 0; // not available — silently skip
        }
        if (prefs == null) return 0;
        int dispatched = 0;
        // Discord per-admin: target is the admin's own webhook URL
        for (AdminNotificationPrefs.Pref p : prefs.listEnabledForChannel("discord")) {
            if (!p.appliesTo(eventKey)) continue;
            if (p.target == null || p.target.isBlank()) continue;
            try {
                // The prefixed key appears only in log lines and, for email, in the subject, e.g.
                // "Nova Alert: admin#3/ban issued".
                dispatchDiscordInternal("admin#" + p.adminId + "/" + eventKey,
                        message, plugin, p.target);
                dispatched++;
            } catch (Throwable t) {
                plugin.getLogger().warning(
                        "[NotifPrefs] discord fan-out admin#" + p.adminId
                              + " failed: " + t.getMessage());
            }
        }
        // Email per-admin
        EmailSender emailSender = plugin.getEmailSender();
        // Per-admin email is skipped entirely when SMTP is missing; it does not depend on the
        // global email flag.
        if (emailSender != null && emailSender.isConfigured()) {
            for (AdminNotificationPrefs.Pref p : prefs.listEnabledForChannel("email")) {
                if (!p.appliesTo(eventKey)) continue;
                if (p.target == null || p.target.isBlank() || !p.target.contains("@")) continue;
                try {
                    dispatchEmailInternal("admin#" + p.adminId + "/" + eventKey,
                            message, plugin, p.target, emailSender);
                    dispatched++;
                } catch (Throwable t) {
                    plugin.getLogger().warning(
                            "[NotifPrefs] email fan-out admin#" + p.adminId
                                  + " failed: " + t.getMessage());
                }
            }
        }
        // WhatsApp per-admin: target and apikey both come from the prefs row.
        for (AdminNotificationPrefs.Pref p : prefs.listEnabledForChannel("whatsapp")) {
            if (!p.appliesTo(eventKey)) continue;
            if (p.target == null || p.target.isBlank()) continue;
            if (p.apikey == null || p.apikey.isBlank()) continue;
            try {
                // Unlike the other channels, this call's failure mode depends on WhatsAppNotifier;
                // only exceptions it throws here are logged.
                WhatsAppNotifier.sendToCustomTarget(plugin, p.target, p.apikey, message);
                dispatched++;
            } catch (Throwable t) {
                plugin.getLogger().warning(
                        "[NotifPrefs] whatsapp fan-out admin#" + p.adminId
                              + " failed: " + t.getMessage());
            }
        }
        // Counts attempts that didn't throw synchronously, not confirmed deliveries.
        return dispatched;
    }

    /**
     * One-shot Discord send to the given webhook without touching the
     * global webhook config or the per-key flags.
     */
    public static void sendDiscordOneShot(String webhookUrl, String message, NovaSyncPlugin plugin) {
        // A null message is rejected here because the escaping below would throw on it.
        if (webhookUrl == null || webhookUrl.isBlank() || message == null) return;
        dispatchDiscordInternal("admin-test", message, plugin, webhookUrl);
    }

    /** POSTs the message as JSON content to the given webhook URL, async. */
    private static void dispatchDiscordInternal(String eventKey, String message,
                                                NovaSyncPlugin plugin, String webhookUrl) {
        // Only backslash, quote, CR and LF are escaped, in that order; backslashes go first so the
        // escapes added afterwards aren't doubled. Other control characters pass through as they
        // are.
        String escaped = message.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        String json = "{\"content\":\"" + escaped + "\"}";
        final String finalUrl = webhookUrl;
        // Runs on the common ForkJoinPool. URI.create errors also happen inside the task, so a bad
        // webhook URL is only logged and never thrown to the caller.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(finalUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                        .timeout(Duration.ofSeconds(10))
                        .build();
                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
                    // Logs at most the first 50 chars of the message.
                    if (plugin.isDebug()) plugin.getLogger().info("[NotifRouter-Discord] Sent (" + eventKey + "): " + message.substring(0, Math.min(50, message.length())));
                } else {
                    plugin.getLogger().warning("[NotifRouter-Discord] Failed (" + eventKey + ") HTTP " + resp.statusCode());
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[NotifRouter-Discord] Error (" + eventKey + "): " + e.getMessage());
            }
        });
    }

    /** Discord-only entry point: applies the per-key Discord flag and
     *  sends to the global webhook. No email, per-admin or audit. */
    public static void dispatchDiscord(String eventKey, String message, NovaSyncPlugin plugin) {
        // Unlike fire(), a null key goes on to contains(), which throws NullPointerException on a
        // Set.of set.
        boolean defaultOn = DISCORD_DEFAULT_ON.contains(eventKey);
        if (!plugin.getConfig().getBoolean("logging.discord-notify-on." + eventKey, defaultOn)) return;
        String webhookUrl = plugin.getConfig().getString("logging.discord-webhook", "");
        if (webhookUrl == null || webhookUrl.isBlank()) return;
        dispatchDiscordInternal(eventKey, message, plugin, webhookUrl);
    }

    // ─── Email ───

    /** Email-only entry point: applies the per-key email flag and sends
     *  to the recovery email. No Discord, per-admin or audit. */
    public static void dispatchEmail(String eventKey, String message, NovaSyncPlugin plugin) {
        boolean defaultOn = EMAIL_DEFAULT_ON.contains(eventKey);
        if (!plugin.getConfig().getBoolean("dashboard.smtp.notify-on." + eventKey, defaultOn)) return;
        EmailSender emailSender = plugin.getEmailSender();
        if (emailSender == null || !emailSender.isConfigured()) return;
        String adminEmail = plugin.getConfig().getString("dashboard.recovery-email", "");
        if (adminEmail == null || adminEmail.isBlank() || !adminEmail.contains("@")) return;
        dispatchEmailInternal(eventKey, message, plugin, adminEmail, emailSender);
    }

    /**
     * Needs a non-null key and message; a dash in the key becomes a space in the subject.
     */
    private static void dispatchEmailInternal(String eventKey, String message,
                                              NovaSyncPlugin plugin, String adminEmail, EmailSender emailSender) {
        // Strip the Discord markdown chars * and _ for the plain-text email.
        String subject = "Nova Alert: " + eventKey.replace("-", " ");
        String body = message
                .replace("*", "")
                .replace("_", "")
                + "\n\n---\nThis notification was sent by NovaSyncPlugin.\n"
                + "Manage event routing in the dashboard: Notifications > Events tab.";
        emailSender.sendAsync(adminEmail, subject, body);
    }
}
