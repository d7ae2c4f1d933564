/*
 * Serves the dashboard's authentication and account-management HTTP endpoints: password login with
 * an optional TOTP second step, credential change and recovery, forgot-password mail, self-service
 * profile and session control, 2FA management, ownership transfer, and the inline login page.
 * Several in-memory concurrent maps hold state shared by every request thread: failed-login
 * buckets keyed per (IP, username) and per username, pending TOTP challenges, forgot-password and
 * recovery cooldowns, and credential-change failure counters. A login either goes straight to
 * finalizeAdminLogin, or parks a pending token that handleTotpFinalize must later consume before
 * the same method mints the session. Sessions are rows in the dashboard_sessions table, written
 * and deleted on the shared database connection while holding its monitor.
 */
package com.cyririo.sync.http;

import com.cyririo.sync.DashboardAdmins;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.EmailSender;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.TotpUtil;
import com.cyririo.sync.WhatsAppNotifier;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * One instance carries all rate-limit and challenge state in plain fields, so that state lasts
 * only as long as the instance and starts empty after a restart; every route lambda registered
 * below captures this same instance.
 */
public class AuthApiHandler extends BaseApiHandler {

    // Login rate-limit, two layers:
    //   (a) (ip, username) tuple: 5 fails / 60 s. Cuts off a single attacker hammering one account.
    //   (b) username only: 20 fails / 24 h locks that username for an hour from ANY IP.
    //       This stops brute-force spread across many IPs, which never trips the per-IP limit.
    //       The lockout is temporary, so there is no permanent denial of service.
    private final Map<String, long[]> loginAttempts = new ConcurrentHashMap<>();
    /**
     * Tuple buckets in loginAttempts hold {failCount, firstFailMs}; the fifth failure inside one
     * window makes isLoginBlocked refuse that (IP, username) pair.
     */
    private static final int LOGIN_MAX_ATTEMPTS = 5;
    /**
     * The window is measured from the first failure in a bucket, not the last, so a bucket filled
     * at t=0..40 s unblocks once more than 60 s have passed since t=0.
     */
    private static final long LOGIN_WINDOW_MS = 60_000; // 60 seconds
    private static final long LOGIN_BLOCK_MS = 60_000; // 1 minute block

    // Username-only 24h lockout window.
    private final Map<String, long[]> usernameAttempts = new ConcurrentHashMap<>();
    /**
     * Username buckets in usernameAttempts hold {failCount, windowStartMs, lockedUntilMs}; the
     * twentieth failure inside the window sets lockedUntilMs.
     */
    private static final int USERNAME_LOCKOUT_THRESHOLD = 20;        // 20 fails → lock
    /**
     * windowStartMs is set when a bucket is created and is not moved by later failures, so the
     * count only resets once 24 h have passed since that first failure.
     */
    private static final long USERNAME_LOCKOUT_WINDOW_MS = 24 * 60 * 60 * 1000L; // 24 h sliding window
    /**
     * After an hour-long lock ends, the next recorded failure still sees failCount at or above 20
     * and lockedUntilMs in the past, so it re-locks for another hour until the 24 h window rolls
     * over.
     */
    private static final long USERNAME_LOCKOUT_DURATION_MS = 60 * 60 * 1000L;    // 1 HOUR lockout
    /**
     * normalizeUsernameKey truncates to this length, so two usernames sharing their first 64
     * lowercase characters share one bucket.
     */
    private static final int USERNAME_KEY_MAX_LEN = 64;

    // Pending TOTP login challenges: token → {adminId, ip, remember, createdAtMs, attempts}.
    private final Map<String, Object[]> pendingTotpChallenges = new ConcurrentHashMap<>();
    /**
     * Five minutes; enforced both by purgeStalePendingChallenges and by the direct age check in
     * handleTotpFinalize.
     */
    private static final long TOTP_CHALLENGE_TTL_MS = 300_000L;
    /**
     * Each wrong code bumps slot 4 of the challenge; once it reaches 8, the next request removes
     * the token and answers 429, giving 8 guesses per token at most.
     */
    private static final int TOTP_CHALLENGE_MAX_ATTEMPTS = 8;

    // SQLite datetime modifiers for the hard session lifetime.
    private static final String SESSION_HARD_LIFETIME_REMEMBER_SQL = "+30 days";
    private static final String SESSION_HARD_LIFETIME_NORMAL_SQL = "+8 hours";

    // Forgot-password throttling: per-IP cooldown plus a global 24 h send cap.
    private final Map<String, Long> forgotPasswordLastByIp = new ConcurrentHashMap<>();
    /**
     * Holds the timestamps of queued forgot-password emails in arrival order; the handler prunes
     * from the head, so the deque length is the number of sends in the last 24 h.
     */
    private final Deque<Long> forgotPasswordGlobalSends = new ConcurrentLinkedDeque<>();
    /**
     * One hour between forgot-password requests per IP; the same map also stores
     * "recovery:"-prefixed keys with their own 2-minute check, so the two cooldowns do not
     * collide.
     */
    private static final long FORGOT_PW_PER_IP_COOLDOWN_MS = 3_600_000L;
    /**
     * A send drops out of the global budget once it is more than 24 h old.
     */
    private static final long FORGOT_PW_GLOBAL_WINDOW_MS = 86_400_000L;
    /**
     * At most three queued forgot-password emails per 24 h across all callers.
     */
    private static final int FORGOT_PW_GLOBAL_MAX_SENDS = 3;

    /**
     * Only forwards the shared collaborators to the base handler; all local state comes from the
     * field initialisers.
     */
    public AuthApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    /**
     * Registers every auth route on the given server; each lambda runs on request threads and
     * touches the shared maps above, which is why they are concurrent collections.
     */
    @Override
    public void registerEndpoints(HttpServer server) {
        // Login POSTs land in handleLogin, which may finish the login itself or hand off to the
        // TOTP routes below.
        gctx(server, "/dashboard/login", this::handleLogin);

        // Credentials management + account recovery.
        // Fresh installs ship admin/changeme; the owner needs an in-dashboard way to change
        // both the username and the password, and a recovery path when they lose access.

        // TOTP login finalize. After /dashboard/login returns { totp_required: true, pending_token: "…" },
        // the client posts the pending token + authenticator code here. We verify the code
        // against the admin's totp_secret, then mint a real session cookie via the same code
        // path the password-only flow uses. Pending tokens are kept in memory only, expire
        // 5 min after issuance and are consumed on successful verification.
        gctx(server, "/api/login/totp-verify", exchange -> handleTotpFinalize(exchange, false));

        // Recovery-code variant of the same flow.
        gctx(server, "/api/login/recovery-code", exchange -> handleTotpFinalize(exchange, true));

        // GET → tells the UI whether current creds are still the default admin/changeme.
        gctx(server, "/api/credentials/check-default", exchange -> {
            // Reads the configured login, falling back to admin/changeme when none is set; the
            // endpoint has no session check, so it only ever exposes one boolean.
            String user = plugin.getCredential("dashboard.username", "admin");
            String pass = plugin.getCredential("dashboard.password", "changeme");
            // An empty configured username is treated the same as "admin".
            boolean userDefault = "admin".equalsIgnoreCase(user) || user.isEmpty();
            boolean passDefault = isDefaultPassword(pass);
            // Example: username "admin" with a changed password gives userDefault true,
            // passDefault false, so isDefault is false.
            boolean isDefault = userDefault && passDefault; // default only when BOTH sides are default
            safeSendJson(exchange, 200, "{\"isDefault\":" + isDefault + "}");
        });

        // POST {currentPassword, newUsername?, newPassword, recoveryEmail?} → write to config.
        // Minimum length 12 for the new password.
        gctx(server, "/api/credentials/change", exchange -> {
            // Credential writes are only accepted as POST; other verbs get 405 before any
            // rate-limit bookkeeping.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                safeSendJson(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            // Per-IP rate-limit (5 failures / 60 s → 60 s block).
            String clientIp = clientIpFor(exchange);
            // The block check runs before the body is read, so a blocked IP costs no parsing and
            // does not extend its own block.
            if (isCredentialsChangeBlocked(clientIp)) {
                safeSendJson(exchange, 429,
                        "{\"error\":\"too many failed attempts; try again in 60 seconds\"}");
                return;
            }
            try {
                // The body is parsed as JSON; a field that is absent comes back as null and is
                // handled by the checks below.
                String body = new String(readAllBytes(exchange.getRequestBody()),
                        StandardCharsets.UTF_8);
                String currentPass = extractJsonString(body, "currentPassword");
                String newUser = extractJsonString(body, "newUsername");
                String newPass = extractJsonString(body, "newPassword");
                String recovery = extractJsonString(body, "recoveryEmail");

                // Password strength gate.
                if (newPass == null || newPass.length() < 12) {
                    // Reached when newPassword is missing or shorter than 12 characters; the
                    // request is rejected before any authentication work or failure recording.
                    safeSendJson(exchange, 400,
                            "{\"error\":\"newPassword must be at least 12 characters\"}");
                    return;
                }

                // Accept EITHER:
                //   (a) a current valid `nova-session` cookie of an OWNER admin (post-login flow), OR
                //   (b) the correct `currentPassword` matching the configured admin password
                //       (pre-login, covered by the per-IP rate-limit above).
                DashboardAdmins.Admin who = getCurrentAdmin(exchange);
                // Only an OWNER session counts; a logged-in admin of another role must still
                // supply currentPassword.
                boolean sessionAuthed = (who != null) && who.role == DashboardAdmins.Role.OWNER;
                // The comparison is against the configured dashboard password, not the admin
                // table's stored hash, so an admin whose table password differs cannot use this
                // path with it.
                String storedPass = plugin.getCredential("dashboard.password", "changeme");
                boolean currentMatches = (currentPass != null) &&
                        constantTimeEquals(currentPass, storedPass);
                // A failure is recorded only when neither gate passes; five such failures inside
                // 60 s block the IP for 60 s.
                if (!sessionAuthed && !currentMatches) {
                    recordCredentialsChangeFailure(clientIp);
                    // The audit write is wrapped so a logging failure only produces a warning and
                    // never changes the 403 response.
                    try { db.logAudit("anon", "credential_change_denied",
                            "no-session and currentPassword mismatch", null, clientIp); }
                    catch (Throwable t) { plugin.getLogger().log(Level.WARNING, "[credentials/change] audit-log write failed", t); }
                    safeSendJson(exchange, 403,
                            "{\"error\":\"Either log in first or provide currentPassword\"}");
                    return;
                }

                // CSRF gate for the session-authed path: without it an attacker could pin a
                // known password via a forged request. The currentPassword path stays exempt.
                if (sessionAuthed && !validateCsrfToken(exchange)) {
                    // Only the session path is checked for a CSRF token; a caller that proved
                    // currentPassword skips this gate.
                    plugin.getLogger().warning("[CSRF] rejected POST /api/credentials/change from "
                            + clientIp + " \u2014 X-Dashboard-Token missing/invalid");
                    try { db.logAudit(who.username, "credential_change_csrf_denied",
                            null, null, clientIp); }
                    catch (Throwable t) { plugin.getLogger().log(Level.WARNING, "[credentials/change] audit-log write failed", t); }
                    safeSendJson(exchange, 403, "{\"error\":\"csrf token invalid or missing\"}");
                    return;
                }
                // Failures are cleared only after both the authentication and CSRF gates have
                // passed.
                clearCredentialsChangeFailures(clientIp);

                // The old username is captured before it is overwritten, so the admin-row lookup
                // below can still find the row under its previous name.
                String oldUser = plugin.getCredential("dashboard.username", "admin");
                // An absent or empty newUsername leaves the configured username as it is.
                if (newUser != null && !newUser.isEmpty()) {
                    plugin.setCredential("dashboard.username", newUser);
                }
                // The password is always replaced once the request gets this far.
                plugin.setCredential("dashboard.password", newPass);
                // A recoveryEmail without "@" is ignored and the stored address is kept.
                if (recovery != null && recovery.contains("@")) {
                    plugin.getConfig().set("dashboard.recovery-email", recovery);
                }
                // Username, password and recovery address are all written to disk by this one
                // save.
                plugin.atomicSaveConfig();

                // Keep the DashboardAdmins table aligned with the credential change so the
                // matching admin row doesn't keep a stale password. No match → no-op.
                try {
                    // The admins store may be absent, in which case only the config is updated.
                    DashboardAdmins admins = plugin.getDashboardAdmins();
                    if (admins != null) {
                        // Resolve the admin who's being changed: prefer session, fall back to
                        // newUser/legacy-username lookup.
                        String tok = getSessionToken(exchange);
                        // Resolution order is session token, then newUsername, then the old
                        // configured username. Example: an unauthenticated rename from "admin" to
                        // "ops" finds nothing by token or by "ops", finds the row under "admin",
                        // renames it, then sets its password.
                        Optional<DashboardAdmins.Admin> me = (tok != null)
                                ? admins.findBySessionToken(tok) : Optional.empty();
                        // Covers a row that already carries the new username, so no rename is
                        // needed.
                        if (me.isEmpty() && newUser != null && !newUser.isEmpty()) {
                            me = admins.findByUsername(newUser);
                        }
                        // Falls back to the row matching the username the config held before this
                        // request.
                        if (me.isEmpty()) {
                            me = admins.findByUsername(oldUser);
                            if (me.isPresent() && newUser != null && !newUser.isEmpty()
                                    && !newUser.equalsIgnoreCase(oldUser)) {
                                // Renames only when the new name differs case-insensitively from
                                // the old, keeping the admin row's name in step with the config.
                                db.updateAdminUsername(me.get().id, newUser);
                            }
                        }
                        // Whichever row was resolved gets the new password; if none matched, the
                        // admin table is left untouched.
                        me.ifPresent(found -> admins.updatePassword(found.id, newPass));
                    }
                } catch (Throwable t) {
                    // A sync failure only warns; the config has already been saved, so config and
                    // admin table can disagree afterwards.
                    plugin.getLogger().warning("[Admins] credential-change sync failed: " + t.getMessage());
                }

                // Invalidate ALL existing dashboard sessions after a password change.
                int dropped = deleteAllDashboardSessions();
                // deleteAllDashboardSessions removed every session row, the caller's included, and
                // its count feeds the log, the audit row and the response.
                plugin.getLogger().info("[Dashboard] credentials changed (user=" +
                        (newUser != null ? newUser : "unchanged") + ") \u2014 " + dropped +
                        " active session(s) invalidated");
                // The audit row reuses the same count and the actor resolved by auditActor.
                db.logAudit(auditActor(exchange),
                        "credential_change",
                        newUser != null ? newUser : "(username unchanged)",
                        "{\"sessionsInvalidated\":" + dropped + "}",
                        clientIpFor(exchange));
                // Clear the caller's own cookie so the frontend prompts a fresh login with the
                // new password (its token no longer exists server-side).
                exchange.getResponseHeaders().set("Set-Cookie",
                        "nova-session=; Path=/; HttpOnly; Max-Age=0; SameSite=Lax");
                // The sign-out sentence is only included when at least one session was dropped.
                safeSendJson(exchange, 200, "{\"ok\":true,\"sessionsInvalidated\":" + dropped +
                        ",\"message\":\"Credentials updated. " +
                        (dropped > 0 ? dropped + " active session(s) signed out. " : "") +
                        "Log in again with your new password.\"}");
            } catch (Exception e) {
                // Any exception after the gates, including a config save failure, becomes a 500
                // via safeError.
                safeError(e, exchange, 500);
            }
        });

        // MC username for the current admin: GET returns it, POST sets or clears it on the
        // caller's own admin row via updateMcLink.
        gctx(server, "/api/credentials/admin-mc-name", exchange -> {
            // The whole route requires an authorised admin before either verb is handled.
            if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
            try {
                // GET reads the name from the caller's admin row.
                if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                    DashboardAdmins.Admin who = getCurrentAdmin(exchange);
                    // With no admin row, or no stored name, the response carries an empty string
                    // rather than null.
                    String mcName = (who != null && who.mcName != null) ? who.mcName : "";
                    safeSendJson(exchange, 200, "{\"mcName\":\"" + jsonEscape(mcName) + "\"}");
                    return;
                }
                // Only GET and POST reach past this point.
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"GET or POST only\"}");
                    return;
                }
                String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String mcName = extractJsonString(body, "mcName");
                // A missing field is treated as empty, which clears the stored name.
                if (mcName == null) mcName = "";
                // Trimming happens before validation, so "  Steve " is checked and stored as
                // "Steve".
                mcName = mcName.trim();
                // MC username rules: 3-16 chars, [A-Za-z0-9_], with an optional leading `.`
                // for Bedrock players. Empty string is allowed and CLEARS the field.
                if (mcName.length() > 32 || (mcName.length() > 0 && !mcName.matches("\\.?[A-Za-z0-9_]{3,16}"))) {
                    // Reached for a non-empty name that fails the pattern; "ab" is too short and
                    // "bad-name" has a hyphen, while ".Steve_01" passes with its Bedrock dot.
                    safeSendJson(exchange, 400, "{\"error\":\"Invalid MC username (3-16 chars, A-Z 0-9 _; optional leading dot for Bedrock)\"}");
                    return;
                }
                // Passing isAdminAuthorized does not guarantee an admin row, so the row is looked
                // up again and a 401 is sent without one.
                DashboardAdmins.Admin who = getCurrentAdmin(exchange);
                if (who == null) {
                    safeSendJson(exchange, 401, "{\"error\":\"No active admin session\"}");
                    return;
                }
                DashboardAdmins adminsDb = plugin.getDashboardAdmins();
                // Empty input is stored as null.
                adminsDb.updateMcLink(who.id, who.mcUuid, mcName.isEmpty() ? null : mcName);
                // The audit row records the trimmed name, an empty string when the name was
                // cleared.
                db.logAudit(who.username, "admin_mc_name_set", mcName, null,
                        clientIpFor(exchange));
                // Echoes the stored name, escaped, so the UI can refresh without another GET.
                safeSendJson(exchange, 200, "{\"ok\":true,\"mcName\":\"" + jsonEscape(mcName) + "\"}");
            } catch (Exception e) {
                safeError(e, exchange, 500);
            }
        });

        // Recovery-code reset (rescue flow when the server can't send email).
        // POSTing the code stored as dashboard.recovery-code resets the credentials
        // without file access or a restart.
        //
        // Defense: per-IP 2-minute cooldown between attempts, and the code is single-use
        // (a fresh one is generated after each successful reset).
        gctx(server, "/api/credentials/reset-with-recovery", exchange -> {
            // Recovery resets are accepted only as POST.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                safeSendJson(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            // Per-IP rate-limit using the forgotPasswordLastByIp map (different key namespace
            // so they don't share the cooldown).
            String ip = clientIpFor(exchange);
            // The cooldown key uses a "recovery:" prefix so it lives beside the forgot-password IP
            // keys without sharing their timer.
            long now = System.currentTimeMillis();
            Long last = forgotPasswordLastByIp.get("recovery:" + ip);
            // Example: attempts at t=0 and t=90 s; the second is refused because 90 s is under 120
            // s, while one at t=121 s is allowed.
            if (last != null && now - last < 2 * 60_000L) {
                safeSendJson(exchange, 429,
                        "{\"error\":\"too many recovery attempts \u2014 try again in 2 minutes\"}");
                return;
            }
            // The timestamp is written before the body is checked, so every POST that passes the
            // cooldown check, valid or not, starts a fresh 2-minute wait; refused requests do not
            // refresh it.
            forgotPasswordLastByIp.put("recovery:" + ip, now);

            try {
                // The body is read only after the cooldown stamp has been written.
                String body = new String(readAllBytes(exchange.getRequestBody()),
                        StandardCharsets.UTF_8);
                String submittedCode = extractJsonString(body, "code");
                String newUser = extractJsonString(body, "newUsername");
                String newPass = extractJsonString(body, "newPassword");

                // A missing or empty code is rejected with 400 before the stored code is
                // consulted.
                if (submittedCode == null || submittedCode.isEmpty()) {
                    safeSendJson(exchange, 400, "{\"error\":\"missing code\"}");
                    return;
                }
                // This route accepts any new password of six or more characters.
                if (newPass == null || newPass.length() < 6) {
                    safeSendJson(exchange, 400, "{\"error\":\"newPassword must be at least 6 characters\"}");
                    return;
                }

                // A missing config entry reads as an empty string, handled as "not configured"
                // just below.
                String storedCode = plugin.getConfig().getString("dashboard.recovery-code", "");
                // With no stored code there is nothing to compare against, so the request ends
                // with a 500 that points to the file-based reset.
                if (storedCode == null || storedCode.isEmpty()) {
                    safeSendJson(exchange, 500,
                            "{\"error\":\"server has no recovery code configured \u2014 drop RESET-LOGIN.txt + restart instead\"}");
                    return;
                }
                // Both sides are trimmed before the constant-time comparison, so stray whitespace
                // around a pasted code does not cause a mismatch.
                if (!constantTimeEquals(submittedCode.trim(), storedCode.trim())) {
                    // A wrong code is only logged; the 2-minute cooldown above is the sole limit
                    // on repeated guesses.
                    plugin.getLogger().warning("[Recovery] Invalid recovery code attempted from " + ip);
                    safeSendJson(exchange, 403, "{\"error\":\"invalid recovery code\"}");
                    return;
                }

                // Success: reset credentials, regenerate the recovery code so the old one is
                // invalidated, and invalidate ALL sessions.
                if (newUser != null && !newUser.isEmpty()) {
                    // As in the change endpoint, an empty newUsername keeps the current username.
                    plugin.setCredential("dashboard.username", newUser);
                }
                plugin.setCredential("dashboard.password", newPass);
                // Regenerate: single-use semantics, the next reset needs the freshly
                // rewritten RECOVERY.txt.
                String freshCode = UUID.randomUUID().toString();
                // A fresh random UUID replaces the used code before the save, so the submitted
                // code stops matching as soon as the config is written.
                plugin.getConfig().set("dashboard.recovery-code", freshCode);
                // One save persists the new credentials and the new recovery code together.
                plugin.atomicSaveConfig();
                try {
                    // RECOVERY.txt sits in the plugin's data folder and is overwritten with the
                    // fresh code.
                    File recoveryFile = new File(plugin.getDataFolder(), "RECOVERY.txt");
                    // The file text embeds freshCode in its example request, so reading the file
                    // is enough to perform the next reset.
                    String contents = "NovaSyncPlugin \u2014 Dashboard Recovery Code (regenerated "
                            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ")\n"
                            + "==========================================================================\n\n"
                            + "Keep this file safe. If you lose your dashboard password, POST the\n"
                            + "code below to /api/credentials/reset-with-recovery and your login\n"
                            + "will be reset WITHOUT a server restart.\n\n"
                            + "Example:\n\n"
                            + "  curl -k -X POST http://localhost:8585/api/credentials/reset-with-recovery \\\n"
                            + "    -H \"Content-Type: application/json\" \\\n"
                            + "    -d '{\"code\":\"" + freshCode + "\",\"newUsername\":\"admin\",\"newPassword\":\"YourNewPass123\"}'\n\n"
                            + "This code is single-use \u2014 after a successful reset a fresh code is\n"
                            + "written to this file.\n";
                    // Written as UTF-8; any earlier contents are replaced.
                    Files.writeString(recoveryFile.toPath(), contents,
                            StandardCharsets.UTF_8);
                } catch (Exception fe) {
                    // A file write failure is not fatal; the new code is still in the saved
                    // config.
                    plugin.getLogger().warning("[Recovery] Failed to rewrite RECOVERY.txt after reset: "
                            + fe.getMessage() + " (new code is still saved in config.yml as dashboard.recovery-code)");
                }
                // All sessions are dropped only after the new credentials are saved, so existing
                // cookies cannot outlive the reset.
                int dropped = deleteAllDashboardSessions();
                plugin.getLogger().info("[Recovery] Dashboard credentials reset via recovery code from " + ip
                        + " (user=" + (newUser != null ? newUser : "unchanged")
                        + ") \u2014 " + dropped + " active session(s) invalidated");
                // Audited under the fixed actor "recovery", since no admin identity is known on
                // this path.
                db.logAudit("recovery", "credential_recovery_reset",
                        newUser != null ? newUser : "(username unchanged)",
                        "{\"sessionsInvalidated\":" + dropped + "}",
                        ip);
                // The response carries only the dropped-session count, never the new code.
                safeSendJson(exchange, 200,
                        "{\"ok\":true,\"sessionsInvalidated\":" + dropped +
                                ",\"message\":\"Credentials reset. Log in with the new password. A fresh recovery code has been written to plugins/NovaSyncPlugin/RECOVERY.txt.\"}");
            } catch (Exception e) {
                // Failures after the cooldown stamp still leave that stamp in place.
                safeError(e, exchange, 500);
            }
        });

        // Security self-test endpoint.
        // Surfaces security posture to the Settings tab. Returns booleans + non-sensitive metadata.
        gctx(server, "/api/credentials/self-test", exchange -> {
            // Gate behind admin session: session counts + config probe are recon material.
            DashboardAdmins.Admin sessionAdmin = getCurrentAdmin(exchange);
            // Requires a resolvable admin row, not just an authorised request, before reporting
            // any posture data.
            if (sessionAdmin == null) {
                safeSendJson(exchange, 401, "{\"error\":\"admin session required\"}");
                return;
            }
            // Counts sessions that are still alive under both the hard expiry and the idle rules.
            int active = countActiveDashboardSessions();
            String user = plugin.getCredential("dashboard.username", "admin");
            String pass = plugin.getCredential("dashboard.password", "changeme");
            String email = plugin.getConfig().getString("dashboard.recovery-email", "");
            String recoveryCode = plugin.getConfig().getString("dashboard.recovery-code", "");
            // Uses the same default tests as the check-default endpoint, but reports each side
            // separately.
            boolean userDefault = "admin".equalsIgnoreCase(user) || user.isEmpty();
            boolean passDefault = isDefaultPassword(pass);
            File recoveryFile = new File(plugin.getDataFolder(), "RECOVERY.txt");
            // The file must exist as a regular file; a directory with that name does not count.
            boolean recoveryFileExists = recoveryFile.exists() && recoveryFile.isFile();
            // SMTP is treated as configured whenever a host string is present, without contacting
            // it.
            boolean smtpConfigured = !plugin.getConfig().getString("dashboard.smtp.host", "").isEmpty();
            // Every value is a boolean or an integer, so the JSON is built by concatenation
            // without escaping.
            String json = "{"
                    + "\"ok\":true,"
                    + "\"activeSessions\":" + active + ","
                    + "\"callerSessionValid\":true,"
                    + "\"userIsDefault\":" + userDefault + ","
                    + "\"passIsDefault\":" + passDefault + ","
                    + "\"recoveryEmailSet\":" + (email != null && !email.isEmpty() && email.contains("@")) + ","
                    + "\"recoveryCodeConfigured\":" + (recoveryCode != null && !recoveryCode.isEmpty()) + ","
                    + "\"recoveryFileExists\":" + recoveryFileExists + ","
                    + "\"smtpConfigured\":" + smtpConfigured
                    + "}";
            // Always 200 for an admin session; callerSessionValid is a constant true because that
            // was checked above.
            safeSendJson(exchange, 200, json);
        });

        // Forgot password: emails recovery instructions (drop RESET-LOGIN.txt + restart) to the
        // configured recovery address, if one is set and SMTP is ready.
        //
        // Rate-limited to 1/h per IP + 3/24h global. The response is identical on every code
        // path so callers can't enumerate configuration; the real outcome only goes to the
        // server log and audit table.
        final String GENERIC_FORGOT_PW_RESPONSE =
                "{\"ok\":true,\"message\":\"If a recovery email is configured for this account, "
                        + "instructions have been sent. Check your inbox (and spam folder) within a "
                        + "minute. If nothing arrives, drop RESET-LOGIN.txt into the plugins/NovaSyncPlugin "
                        + "folder and restart the server.\"}";

        // Every outcome below, throttled or not, answers 200 with the same generic text, so the
        // status and body never reveal which branch ran.
        gctx(server, "/api/credentials/forgot-password", exchange -> {
            // Only the method check returns something other than the generic response.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                safeSendJson(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            // Both limits below are evaluated against the same timestamp captured here.
            String clientIp = clientIpFor(exchange);
            long now = System.currentTimeMillis();

            // Per-IP 1/h cooldown. Always the generic response, without revealing the cooldown.
            Long last = forgotPasswordLastByIp.get(clientIp);
            // Example: requests from one IP at 10:00 and 10:40 give the second a difference under
            // one hour, so it is silently throttled without touching the global budget.
            if (last != null && now - last < FORGOT_PW_PER_IP_COOLDOWN_MS) {
                plugin.getLogger().info("[Dashboard] forgot-password silent-throttle ip=" + clientIp
                        + " (per-IP cooldown)");
                // Audit failures are swallowed so that they cannot alter the uniform response.
                try { db.logAudit("anon", "forgot_password_throttled", "per-ip", null, clientIp); } catch (Throwable ignored) {}
                safeSendJson(exchange, 200, GENERIC_FORGOT_PW_RESPONSE);
                return;
            }
            // Global 24h cap: prune aged sends first, then check remaining.
            long cutoff = now - FORGOT_PW_GLOBAL_WINDOW_MS;
            // Holds each peeked head while old entries are drained.
            Long head;
            // Relies on timestamps being appended in order. Example: sends at now-25 h and now-2 h
            // with a cutoff of now-24 h; the first is popped, one remains, so the request may
            // proceed.
            while ((head = forgotPasswordGlobalSends.peekFirst()) != null && head < cutoff) {
                forgotPasswordGlobalSends.pollFirst();
            }
            // Three sends inside 24 h exhaust the budget for everyone until the oldest ages out.
            if (forgotPasswordGlobalSends.size() >= FORGOT_PW_GLOBAL_MAX_SENDS) {
                plugin.getLogger().info("[Dashboard] forgot-password silent-throttle ip=" + clientIp
                        + " (global 24h cap)");
                // A global-cap throttle is still audited with the caller's IP.
                try { db.logAudit("anon", "forgot_password_throttled", "global-24h", null, clientIp); } catch (Throwable ignored) {}
                safeSendJson(exchange, 200, GENERIC_FORGOT_PW_RESPONSE);
                return;
            }
            // Stamp this IP's cooldown BEFORE the send, so a failing send can't be hammered.
            forgotPasswordLastByIp.put(clientIp, now);

            // The IP cooldown has already been stamped at this point, so every branch below counts
            // against it, including those that send nothing.
            String email = plugin.getConfig().getString("dashboard.recovery-email", "");
            // An address must contain "@" to count as configured.
            boolean recipientConfigured = email != null && !email.isEmpty() && email.contains("@");
            EmailSender email_sender = plugin.getEmailSender();
            // Needs both a sender object and a configured sender before any mail is attempted.
            boolean smtpReady = email_sender != null && email_sender.isConfigured();
            // Without a recipient, nothing is sent and the global budget is left untouched.
            if (!recipientConfigured) {
                plugin.getLogger().info("[Dashboard] forgot-password ip=" + clientIp
                        + " (no recovery-email configured \u2014 admin must use RESET-LOGIN.txt)");
                try { db.logAudit("anon", "forgot_password_no_recipient", null, null, clientIp); } catch (Throwable ignored) {}
                safeSendJson(exchange, 200, GENERIC_FORGOT_PW_RESPONSE);
                return;
            }
            // Without SMTP, nothing is queued and the global budget is left untouched.
            if (!smtpReady) {
                plugin.getLogger().info("[Dashboard] forgot-password ip=" + clientIp
                        + " (SMTP not configured \u2014 email NOT queued)");
                try { db.logAudit("anon", "forgot_password_no_smtp", null, null, clientIp); } catch (Throwable ignored) {}
                safeSendJson(exchange, 200, GENERIC_FORGOT_PW_RESPONSE);
                return;
            }

            // The configured username is placed in the email body so the recipient knows which
            // login to restore.
            String user = plugin.getCredential("dashboard.username", "admin");

            // Falls back to the phrase "this server" when no public host is configured.
            String serverHost = plugin.getConfig().getString("network.public-host", "");
            if (serverHost == null || serverHost.isEmpty()) serverHost = "this server";
            // The subject names the host so operators running several servers can tell the mails
            // apart.
            String subject = "NovaSync dashboard recovery \u2014 " + serverHost;
            // The mail holds instructions only; no password or reset code is included.
            String body = "Someone (hopefully you) requested a password recovery for the\n"
                    + "NovaSync dashboard on " + serverHost + ".\n\n"
                    + "Your username: " + user + "\n\n"
                    + "To reset your password:\n\n"
                    + "  1. On the server, drop an empty file named RESET-LOGIN.txt into\n"
                    + "     the plugins/NovaSyncPlugin/ folder.\n"
                    + "  2. Restart the server (or run `/nova reload`).\n"
                    + "  3. Log in with: admin / changeme\n"
                    + "  4. Immediately change both the username and the password from\n"
                    + "     the Settings tab \u2192 Change Login form.\n\n"
                    + "If you did NOT request this, ignore this email \u2014 no action has\n"
                    + "been taken on your account.\n\n"
                    + "\u2014 NovaSyncPlugin\n";
            // sendAsync reports whether the message was queued, which decides whether it counts
            // against the global cap.
            boolean queued = email_sender.sendAsync(email, subject, body);
            // Only count the send against the global budget if it actually got queued.
            if (queued) {
                // Only queued sends are recorded, so sender refusals do not consume the daily
                // budget.
                forgotPasswordGlobalSends.addLast(now);
                plugin.getLogger().info("[Dashboard] forgot-password email queued ip=" + clientIp
                        + " (global-bucket=" + forgotPasswordGlobalSends.size() + "/" + FORGOT_PW_GLOBAL_MAX_SENDS + ")");
                try { db.logAudit("anon", "forgot_password_queued", null, null, clientIp); }
                catch (Throwable ignored) {}
            } else {
                // A refused send is logged and audited, but the caller still sees the generic
                // response.
                plugin.getLogger().warning("[Dashboard] forgot-password email-sender refused ip=" + clientIp);
                try { db.logAudit("anon", "forgot_password_send_failed", null, null, clientIp); }
                catch (Throwable ignored) {}
            }
            // ALWAYS return the generic response; no branch leaks the real outcome.
            safeSendJson(exchange, 200, GENERIC_FORGOT_PW_RESPONSE);
        });

        // Owner-account self-service.
        //
        // Every authenticated admin (any role) manages their OWN account only. The caller's
        // identity is resolved from the session cookie via getCurrentAdmin().
        // Unauthenticated requests get 401.

        // GET /api/owner/me: returns the current admin's row; sub-routes handle the edits.
        gctx(server, "/api/owner/me", true, exchange -> {
            // Everything in this route is wrapped so any failure, Error included, ends in a 500
            // attempt.
            try {
                // Requires an authenticated request, then an admin row, before any sub-route runs.
                if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
                DashboardAdmins.Admin me = getCurrentAdmin(exchange);
                if (me == null) { safeSendJson(exchange, 401, "{\"error\":\"no-session\"}"); return; }
                // Sub-route dispatch, e.g. /api/owner/me/username
                String method = exchange.getRequestMethod();
                // Sub-routes are picked by the path suffix together with the HTTP method.
                String path = exchange.getRequestURI().getPath();
                // Assumes the path begins with the prefix. Example: "/api/owner/me/sessions/ab12"
                // gives the tail "/sessions/ab12".
                String tail = path.substring("/api/owner/me".length()); // "", "/username", "/password", etc.
                // The bare route, with or without a trailing slash, returns the profile and only
                // for GET.
                if (tail.equals("") || tail.equals("/")) {
                    if (!method.equals("GET")) { safeSendJson(exchange, 405, "{\"error\":\"method-not-allowed\"}"); return; }
                    // Strings are escaped; id, role name and created_at are written raw.
                    StringBuilder sb = new StringBuilder("{");
                    sb.append("\"id\":").append(me.id);
                    sb.append(",\"username\":\"").append(jsonEscape(me.username)).append("\"");
                    sb.append(",\"role\":\"").append(me.role.name()).append("\"");
                    sb.append(",\"mc_uuid\":\"").append(jsonEscape(me.mcUuid == null ? "" : me.mcUuid)).append("\"");
                    sb.append(",\"mc_name\":\"").append(jsonEscape(me.mcName == null ? "" : me.mcName)).append("\"");
                    sb.append(",\"created_at\":").append(me.createdAt);
                    // last_login_at becomes JSON null when the admin has never logged in.
                    sb.append(",\"last_login_at\":").append(me.lastLoginAt == null ? "null" : me.lastLoginAt.toString());
                    sb.append(",\"last_login_ip\":\"").append(jsonEscape(me.lastLoginIp == null ? "" : me.lastLoginIp)).append("\"");
                    sb.append("}");
                    safeSendJson(exchange, 200, sb.toString());
                    return;
                }
                // PUT /api/owner/me/username: verify password, then change
                if (tail.equals("/username") && method.equals("PUT")) {
                    // Username change: rate-limit check, password proof, then rename.
                    String body = new String(readAllBytes(exchange.getRequestBody()),
                            StandardCharsets.UTF_8);
                    String currentPassword = extractJsonString(body, "current_password");
                    String newUsername = extractJsonString(body, "new_username");
                    if (currentPassword == null) currentPassword = "";
                    // A missing or blank new name is rejected before the password is checked.
                    if (newUsername == null || newUsername.trim().isEmpty()) {
                        safeSendJson(exchange, 400, "{\"error\":\"new-username-required\"}");
                        return;
                    }
                    // The name is trimmed before the length and character checks, so surrounding
                    // spaces are never stored.
                    newUsername = newUsername.trim();
                    if (newUsername.length() < 3 || newUsername.length() > 32
                            || !newUsername.matches("[a-zA-Z0-9._-]+")) {
                        // Accepts 3 to 32 characters from letters, digits, dot, underscore and
                        // hyphen; "ab" and "a b" both fail.
                        safeSendJson(exchange, 400, "{\"error\":\"invalid-username\",\"detail\":\"3-32 chars, alnum + . _ - only\"}");
                        return;
                    }
                    DashboardAdmins admins = plugin.getDashboardAdmins();
                    // The IP comes from clientIpFor here, the same source the other routes use for
                    // rate limiting.
                    final String clientIp = clientIpFor(exchange);
                    // Shares the login buckets, so wrong passwords here count toward the same
                    // limits as failed logins for this username.
                    if (isLoginBlocked(clientIp, me.username)) {
                        safeSendJson(exchange, 429, "{\"error\":\"rate-limited\",\"detail\":\"too many failed password attempts \u2014 try again later\"}");
                        return;
                    }
                    // Checked against the admin row's stored password, not the configured one.
                    if (!admins.verifyPassword(me, currentPassword)) {
                        // Each wrong password feeds both the tuple and the username bucket.
                        recordFailedLogin(clientIp, me.username);
                        db.logDashboardAudit(me.id, me.username, "username.change.fail", null,
                                "{\"reason\":\"wrong-password\"}", clientIpFor(exchange));
                        safeSendJson(exchange, 403, "{\"error\":\"wrong-password\"}");
                        return;
                    }
                    // A correct password clears both buckets, as a successful login does.
                    clearLoginAttempts(clientIp, me.username);
                    // Renaming to the same name with different case is treated as no change and
                    // writes nothing.
                    if (newUsername.equalsIgnoreCase(me.username)) {
                        // No-op same-to-same: friendlier than a UNIQUE violation.
                        safeSendJson(exchange, 200, "{\"ok\":true,\"unchanged\":true}");
                        return;
                    }
                    // The update's boolean result is the only signal of a name clash.
                    boolean ok = db.updateAdminUsername(me.id, newUsername);
                    // A false result is reported as a taken name with 409.
                    if (!ok) {
                        // Likely a UNIQUE collision.
                        safeSendJson(exchange, 409, "{\"error\":\"username-taken\"}");
                        return;
                    }
                    // The configured login is the login fallback; when it names this admin it
                    // follows the rename, or the old name would log in as a new OWNER row.
                    if (me.username.equalsIgnoreCase(plugin.getCredential("dashboard.username", "admin"))) {
                        // Keeps the configured fallback login pointing at this admin after the
                        // rename.
                        plugin.setCredential("dashboard.username", newUsername);
                    }
                    // Logged under the old username, with both names in the details.
                    db.logDashboardAudit(me.id, me.username, "username.change", null,
                            "{\"old\":\"" + jsonEscape(me.username) + "\",\"new\":\"" + jsonEscape(newUsername) + "\"}",
                            clientIpFor(exchange));
                    // Returns the trimmed name that was stored.
                    safeSendJson(exchange, 200, "{\"ok\":true,\"new_username\":\"" + jsonEscape(newUsername) + "\"}");
                    return;
                }
                // PUT /api/owner/me/password: verify current then update
                if (tail.equals("/password") && method.equals("PUT")) {
                    // Password change: length check, rate-limit, password proof, update, then
                    // revoke other sessions.
                    String body = new String(readAllBytes(exchange.getRequestBody()),
                            StandardCharsets.UTF_8);
                    String currentPassword = extractJsonString(body, "current_password");
                    String newPassword = extractJsonString(body, "new_password");
                    if (currentPassword == null) currentPassword = "";
                    if (newPassword == null || newPassword.length() < 12) {
                        // The 12-character minimum is enforced before any password verification.
                        safeSendJson(exchange, 400, "{\"error\":\"new-password-too-short\",\"detail\":\"min 12 chars\"}");
                        return;
                    }
                    DashboardAdmins admins = plugin.getDashboardAdmins();
                    final String clientIp = clientIpFor(exchange);
                    // Same shared login buckets as the username route.
                    if (isLoginBlocked(clientIp, me.username)) {
                        safeSendJson(exchange, 429, "{\"error\":\"rate-limited\",\"detail\":\"too many failed password attempts \u2014 try again later\"}");
                        return;
                    }
                    // Wrong current password: failure recorded, audited, 403.
                    if (!admins.verifyPassword(me, currentPassword)) {
                        recordFailedLogin(clientIp, me.username);
                        db.logDashboardAudit(me.id, me.username, "password.change.fail", null,
                                "{\"reason\":\"wrong-current\"}", clientIpFor(exchange));
                        safeSendJson(exchange, 403, "{\"error\":\"wrong-password\"}");
                        return;
                    }
                    // A correct current password clears both rate-limit buckets for this IP and
                    // username.
                    clearLoginAttempts(clientIp, me.username);
                    // The admin row is updated first; if that fails, nothing else changes.
                    boolean ok = admins.updatePassword(me.id, newPassword);
                    // On failure the config is not touched and no sessions are revoked.
                    if (!ok) { safeSendJson(exchange, 500, "{\"error\":\"update-failed\"}"); return; }
                    // The configured password is the login fallback too; when the configured login
                    // names this admin it follows the change, or the old password would still log in.
                    if (me.username.equalsIgnoreCase(plugin.getCredential("dashboard.username", "admin"))) {
                        // Only when the configured username names this admin does the configured
                        // password follow the change.
                        plugin.setCredential("dashboard.password", newPassword);
                    }
                    // Revoke all OTHER sessions of this admin, NOT the current one.
                    String currentToken = getSessionToken(exchange);
                    // An empty keep-token is passed when the request carries no session token, so
                    // no session is spared.
                    int revoked = db.revokeAllOtherSessions(me.id, currentToken == null ? "" : currentToken);
                    // The audit row carries the number of sessions revoked.
                    db.logDashboardAudit(me.id, me.username, "password.change", null,
                            "{\"sessions_revoked\":" + revoked + "}",
                            clientIpFor(exchange));
                    // The caller's own session survives because its token was the keep-token.
                    safeSendJson(exchange, 200, "{\"ok\":true,\"sessions_revoked\":" + revoked + "}");
                    return;
                }
                // GET /api/owner/me/sessions: list active dashboard sessions
                if (tail.equals("/sessions") && method.equals("GET")) {
                    // Lists this admin's sessions; only the prefix, creation time and IP are sent
                    // to the client.
                    List<Map<String, Object>> sessions = db.getAdminSessions(me.id);
                    // The caller's token is used only for the is_current comparison.
                    String currentToken = getSessionToken(exchange);
                    StringBuilder sb = new StringBuilder("{\"sessions\":[");
                    boolean first = true;
                    // Builds the JSON array by hand, with a comma before every element after the
                    // first.
                    for (Map<String, Object> s : sessions) {
                        if (!first) sb.append(",");
                        Object fullToken = s.get("token_full_hash_for_revoke");
                        // The stored revoke value is compared with the caller's raw cookie token,
                        // so is_current is true only on an exact string match.
                        boolean isCurrent = currentToken != null && currentToken.equals(fullToken);
                        sb.append("{");
                        // String.valueOf turns a missing prefix into the text "null" rather than
                        // failing.
                        sb.append("\"token_prefix\":\"").append(jsonEscape(String.valueOf(s.get("token_prefix")))).append("\"");
                        sb.append(",\"created_at\":\"").append(jsonEscape(String.valueOf(s.getOrDefault("created_at", "")))).append("\"");
                        sb.append(",\"created_ip\":\"").append(jsonEscape(String.valueOf(s.getOrDefault("created_ip", "")))).append("\"");
                        sb.append(",\"is_current\":").append(isCurrent);
                        sb.append("}");
                        first = false;
                    }
                    sb.append("]}");
                    safeSendJson(exchange, 200, sb.toString());
                    return;
                }
                // DELETE /api/owner/me/sessions/<token_prefix>: revoke one
                if (tail.startsWith("/sessions/") && method.equals("DELETE")) {
                    // Everything after "/sessions/" is taken as the prefix; an empty remainder is
                    // rejected.
                    String prefix = tail.substring("/sessions/".length());
                    if (prefix.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"missing-prefix\"}"); return; }
                    // Look up by prefix so the full token never goes to the client.
                    List<Map<String, Object>> sessions = db.getAdminSessions(me.id);
                    String currentToken = getSessionToken(exchange);
                    String targetFullToken = null;
                    // The first session whose prefix matches wins; later matches are not
                    // considered.
                    for (Map<String, Object> s : sessions) {
                        String p = String.valueOf(s.get("token_prefix"));
                        if (p.equals(prefix)) { targetFullToken = String.valueOf(s.get("token_full_hash_for_revoke")); break; }
                    }
                    // A prefix that matches none of this admin's sessions gives 404, so other
                    // admins' sessions cannot be targeted.
                    if (targetFullToken == null) { safeSendJson(exchange, 404, "{\"error\":\"session-not-found\"}"); return; }
                    // Revoking the session making the request is refused; the caller must log out
                    // instead.
                    if (currentToken != null && currentToken.equals(targetFullToken)) {
                        safeSendJson(exchange, 400, "{\"error\":\"cannot-revoke-current\"}");
                        return;
                    }
                    // Only a successful revoke is audited; the response reports the boolean either
                    // way.
                    boolean ok = db.revokeDashboardSession(targetFullToken);
                    if (ok) {
                        db.logDashboardAudit(me.id, me.username, "session.revoke", prefix, null, clientIpFor(exchange));
                    }
                    safeSendJson(exchange, 200, "{\"ok\":" + ok + "}");
                    return;
                }
                // GET /api/owner/me/login-history: last 20 login rows for this admin
                if (tail.equals("/login-history") && method.equals("GET")) {
                    // Limited to the most recent 20 rows for this admin.
                    List<Map<String, Object>> rows = db.getRecentLoginHistory(me.id, 20);
                    StringBuilder sb = new StringBuilder("{\"history\":[");
                    boolean first = true;
                    for (Map<String, Object> r : rows) {
                        if (!first) sb.append(",");
                        sb.append("{");
                        sb.append("\"action\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("action", "")))).append("\"");
                        sb.append(",\"ip\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("ip", "")))).append("\"");
                        sb.append(",\"details\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("details", "")))).append("\"");
                        // The timestamp is written unquoted, with 0 standing in when the row has
                        // none.
                        Object ts = r.get("created_at");
                        sb.append(",\"ts\":").append(ts == null ? "0" : ts.toString());
                        sb.append("}");
                        first = false;
                    }
                    sb.append("]}");
                    safeSendJson(exchange, 200, sb.toString());
                    return;
                }
                // PUT /api/owner/me/mc-link: change MC username link (re-resolve UUID)
                if (tail.equals("/mc-link") && method.equals("PUT")) {
                    // Links a Minecraft name and resolves its UUID through the server.
                    String body = new String(readAllBytes(exchange.getRequestBody()),
                            StandardCharsets.UTF_8);
                    String mcName = extractJsonString(body, "mc_name");
                    // A missing name is treated as empty, which clears both name and UUID.
                    if (mcName == null) mcName = "";
                    mcName = mcName.trim();
                    UUID resolved = null;
                    if (!mcName.isEmpty()) {
                        try {
                            // Any exception from the lookup is swallowed, leaving the UUID null
                            // while the name is still stored.
                            OfflinePlayer op = Bukkit.getOfflinePlayer(mcName);
                            if (op != null && op.getUniqueId() != null) resolved = op.getUniqueId();
                        } catch (Throwable ignored) {}
                    }
                    DashboardAdmins admins = plugin.getDashboardAdmins();
                    // Both name and UUID are written, so clearing the name also clears the UUID.
                    boolean ok = admins.updateMcLink(me.id,
                            resolved == null ? null : resolved.toString(),
                            mcName.isEmpty() ? null : mcName);
                    // Only a successful update is audited.
                    if (ok) {
                        db.logDashboardAudit(me.id, me.username, "mc-link.update", null,
                                "{\"mc_name\":\"" + jsonEscape(mcName) + "\"}",
                                clientIpFor(exchange));
                    }
                    // mc_uuid comes from UUID.toString and needs no escaping.
                    safeSendJson(exchange, 200, "{\"ok\":" + ok +
                            ",\"mc_name\":\"" + jsonEscape(mcName) + "\"" +
                            ",\"mc_uuid\":\"" + (resolved == null ? "" : resolved.toString()) + "\"}");
                    return;
                }
                // Any tail or method combination not matched above gets 404.
                safeSendJson(exchange, 404, "{\"error\":\"unknown-route\"}");
            } catch (Throwable t) {
                // If sending the error itself fails, that second failure is discarded.
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });

        // Owner 2FA (TOTP + recovery codes)
        //
        // Any authenticated admin can manage THEIR own 2FA.
        //
        // Setup flow:
        //   POST /setup → mints a random base32 secret, persists it (not yet enabled) and returns
        //     the otpauth:// URI plus the raw secret. QR rendering happens client-side.
        //   POST /enable { code } → verifies a code against the secret; on success enables TOTP,
        //     revokes the admin's other sessions and issues 8 recovery codes (returned plaintext
        //     ONCE; only their hashes are stored).
        //
        // Disable requires password + (current TOTP code OR a recovery code) and revokes the
        // admin's other sessions. Regenerating recovery codes requires password + current TOTP code.
        gctx(server, "/api/owner/totp/", exchange -> {
            // Same authentication and admin-row gates as /api/owner/me.
            try {
                if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
                DashboardAdmins.Admin me = getCurrentAdmin(exchange);
                if (me == null) { safeSendJson(exchange, 401, "{\"error\":\"no-session\"}"); return; }
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                // The tail is the path after the prefix; "/api/owner/totp/status" gives "status".
                String tail = path.substring("/api/owner/totp/".length());
                // May be null; the status branch copes with that, reporting 0 codes.
                DashboardAdmins admins = plugin.getDashboardAdmins();
                // GET /api/owner/totp/status: is 2FA enabled? how many recovery codes left?
                if (tail.equals("status") && method.equals("GET")) {
                    // Counts unused recovery codes for the caller.
                    int remaining = (admins == null) ? 0 : admins.countRemainingRecoveryCodes(me.id);
                    // has_secret shows a secret from setup that has not yet been enabled.
                    String json = "{\"enabled\":" + me.totpEnabled +
                            ",\"has_secret\":" + (me.totpSecret != null && !me.totpSecret.isEmpty()) +
                            ",\"recovery_codes_remaining\":" + remaining +
                            "}";
                    safeSendJson(exchange, 200, json);
                    return;
                }
                // Setup: mint a secret, store it while disabled, return it together with its URI.
                if (tail.equals("setup") && method.equals("POST")) {
                    // Refused while 2FA is on, so a working secret cannot be swapped underneath
                    // the user.
                    if (me.totpEnabled) {
                        safeSendJson(exchange, 409, "{\"error\":\"already-enabled\",\"detail\":\"Disable 2FA first to rotate the secret.\"}");
                        return;
                    }
                    // Each setup call writes a new secret, so a second call invalidates the QR
                    // code from the first.
                    String secret = TotpUtil.generateBase32Secret();
                    // A missing admins store counts as a persist failure.
                    boolean stored = (admins != null) && admins.setTotpSecret(me.id, secret);
                    if (!stored) { safeSendJson(exchange, 500, "{\"error\":\"persist-failed\"}"); return; }
                    // The issuer defaults to "Nova Server" unless identity.display-name is set.
                    String issuer = "Nova Server";
                    try {
                        String displayName = plugin.getConfig().getString("identity.display-name", "");
                        if (displayName != null && !displayName.isEmpty()) issuer = displayName;
                    } catch (Throwable ignored) {}
                    // The URI combines issuer, username and secret for client-side QR rendering.
                    String uri = TotpUtil.buildOtpauthUri(issuer, me.username, secret);
                    try { db.logDashboardAudit(me.id, me.username, "totp.setup-started", null, null, clientIpFor(exchange)); } catch (Throwable ignored) {}
                    // The raw secret is returned so it can be typed in by hand.
                    safeSendJson(exchange, 200, "{\"secret\":\"" + jsonEscape(secret) +
                            "\",\"otpauth_uri\":\"" + jsonEscape(uri) +
                            "\",\"issuer\":\"" + jsonEscape(issuer) +
                            "\",\"account\":\"" + jsonEscape(me.username) + "\"}");
                    return;
                }
                // Enable: the caller must prove a current code derived from the stored secret.
                if (tail.equals("enable") && method.equals("POST")) {
                    // Enabling twice is refused with 409.
                    if (me.totpEnabled) { safeSendJson(exchange, 409, "{\"error\":\"already-enabled\"}"); return; }
                    // Without a stored secret there is nothing to verify against, so setup must
                    // run first.
                    if (me.totpSecret == null || me.totpSecret.isEmpty()) {
                        safeSendJson(exchange, 400, "{\"error\":\"no-secret\",\"detail\":\"Run /setup first.\"}");
                        return;
                    }
                    String body = new String(readAllBytes(exchange.getRequestBody()),
                            StandardCharsets.UTF_8);
                    // A missing code becomes "", which fails verification.
                    String code = extractJsonString(body, "code");
                    if (code == null) code = "";
                    // Verified against the current time.
                    if (!TotpUtil.verifyCode(me.totpSecret, code, System.currentTimeMillis())) {
                        try { db.logDashboardAudit(me.id, me.username, "totp.enable.fail", null, "{\"reason\":\"wrong-code\"}", clientIpFor(exchange)); } catch (Throwable ignored) {}
                        // A wrong code leaves 2FA disabled and the secret in place for another
                        // try.
                        safeSendJson(exchange, 401, "{\"error\":\"invalid-code\"}");
                        return;
                    }
                    // Turns 2FA on; a failed write stops before sessions or codes change.
                    boolean ok = admins.setTotpEnabled(me.id, true, false);
                    if (!ok) { safeSendJson(exchange, 500, "{\"error\":\"persist-failed\"}"); return; }
                    // Invalidate every OTHER session for this admin, keeping the session that
                    // just proved possession via TOTP enable.
                    String keepTok = getSessionToken(exchange);
                    // Keeps the caller's session and removes every other session of this admin.
                    int wiped = db.revokeAllOtherSessions(me.id, keepTok);
                    plugin.getLogger().info("[SEC-H7] TOTP enabled for " + me.username
                            + " \u2014 wiped " + wiped + " other session(s)");
                    // Mint 8 recovery codes; only their hashes are stored. If persisting fails,
                    // `recovery_codes_persisted:false` tells the client the codes aren't usable.
                    String[] plain = TotpUtil.generateRecoveryCodes(8);
                    // Only hashes are persisted; the plaintext exists only in this response.
                    List<String> hashed = new ArrayList<>(plain.length);
                    for (String p : plain) {
                        // Each code is normalised before hashing, so the stored hash is of the
                        // normalised form.
                        hashed.add(TotpUtil.hashRecoveryCode(TotpUtil.normaliseRecoveryCode(p)));
                    }
                    // The result is passed to the client as recovery_codes_persisted instead of
                    // failing the request.
                    boolean codesOk = admins.replaceRecoveryCodes(me.id, hashed);
                    try { db.logDashboardAudit(me.id, me.username, "totp.enabled", null, "{\"recovery_codes_minted\":" + plain.length + "}", clientIpFor(exchange)); } catch (Throwable ignored) {}
                    // Builds a JSON array of the plaintext codes, escaped, with commas between
                    // entries.
                    StringBuilder codesJson = new StringBuilder("[");
                    for (int i = 0; i < plain.length; i++) {
                        if (i > 0) codesJson.append(',');
                        codesJson.append('"').append(jsonEscape(plain[i])).append('"');
                    }
                    codesJson.append(']');
                    safeSendJson(exchange, 200, "{\"ok\":true,\"recovery_codes\":" + codesJson.toString() +
                            ",\"recovery_codes_persisted\":" + codesOk + "}");
                    return;
                }
                // Disable: rate-limit check, password, then a TOTP or recovery code.
                if (tail.equals("disable") && method.equals("POST")) {
                    // Only allowed while 2FA is enabled.
                    if (!me.totpEnabled) { safeSendJson(exchange, 409, "{\"error\":\"not-enabled\"}"); return; }
                    String body = new String(readAllBytes(exchange.getRequestBody()),
                            StandardCharsets.UTF_8);
                    String pwd = extractJsonString(body, "current_password");
                    String code = extractJsonString(body, "code");
                    // Missing fields become empty strings, which fail their checks.
                    if (pwd == null) pwd = "";
                    if (code == null) code = "";
                    { final String clientIp = clientIpFor(exchange);
                        // Shares the login rate-limit buckets, like the other password-gated
                        // routes.
                        if (isLoginBlocked(clientIp, me.username)) {
                            safeSendJson(exchange, 429, "{\"error\":\"rate-limited\",\"detail\":\"too many failed password attempts \u2014 try again later\"}");
                            return;
                        }
                        // A wrong password is recorded as a failed login for this IP and username.
                        if (!admins.verifyPassword(me, pwd)) {
                            recordFailedLogin(clientIp, me.username);
                            try { db.logDashboardAudit(me.id, me.username, "totp.disable.fail", null, "{\"reason\":\"wrong-password\"}", clientIpFor(exchange)); } catch (Throwable ignored) {}
                            safeSendJson(exchange, 403, "{\"error\":\"wrong-password\"}");
                            return;
                        }
                        // A correct password clears the buckets before the second factor is
                        // checked.
                        clearLoginAttempts(clientIp, me.username);
                    }
                    // Accept a current TOTP code OR an unused recovery code.
                    boolean codeOk = TotpUtil.verifyCode(me.totpSecret, code, System.currentTimeMillis())
                            || admins.consumeRecoveryCode(me.id, code);
                    // The || short-circuits, so a valid TOTP code never consumes a recovery code;
                    // only when TOTP fails is the value tried as a recovery code.
                    if (!codeOk) {
                        try { db.logDashboardAudit(me.id, me.username, "totp.disable.fail", null, "{\"reason\":\"wrong-code\"}", clientIpFor(exchange)); } catch (Throwable ignored) {}
                        safeSendJson(exchange, 401, "{\"error\":\"invalid-code\"}");
                        return;
                    }
                    // Disable, then drop the stored recovery codes.
                    boolean ok = admins.setTotpEnabled(me.id, false, true);
                    // Recovery codes are cleared only when the disable write succeeded.
                    if (ok) admins.replaceRecoveryCodes(me.id, Collections.emptyList());
                    // Invalidate ALL OTHER sessions of this admin (security).
                    if (ok) {
                        // Other sessions are wiped only after a successful disable, keeping the
                        // caller's.
                        String keepTok = getSessionToken(exchange);
                        int wiped = db.revokeAllOtherSessions(me.id, keepTok);
                        plugin.getLogger().info("[SEC-H7] TOTP disabled for " + me.username
                                + " \u2014 wiped " + wiped + " other session(s)");
                    }
                    // The "totp.disabled" audit row is written whether or not the write succeeded;
                    // the response carries ok.
                    try { db.logDashboardAudit(me.id, me.username, "totp.disabled", null, null, clientIpFor(exchange)); } catch (Throwable ignored) {}
                    safeSendJson(exchange, 200, "{\"ok\":" + ok + "}");
                    return;
                }
                // Regenerate recovery codes: password plus a current TOTP code; a recovery code is
                // not accepted here.
                if (tail.equals("recovery-codes") && method.equals("POST")) {
                    if (!me.totpEnabled) { safeSendJson(exchange, 409, "{\"error\":\"not-enabled\"}"); return; }
                    String body = new String(readAllBytes(exchange.getRequestBody()),
                            StandardCharsets.UTF_8);
                    String pwd = extractJsonString(body, "current_password");
                    String code = extractJsonString(body, "code");
                    if (pwd == null) pwd = "";
                    if (code == null) code = "";
                    { final String clientIp = clientIpFor(exchange);
                        // Same shared rate-limit buckets as the other password checks.
                        if (isLoginBlocked(clientIp, me.username)) {
                            safeSendJson(exchange, 429, "{\"error\":\"rate-limited\",\"detail\":\"too many failed password attempts \u2014 try again later\"}");
                            return;
                        }
                        if (!admins.verifyPassword(me, pwd)) {
                            // Wrong password is recorded but, unlike the disable route, not
                            // audited.
                            recordFailedLogin(clientIp, me.username);
                            safeSendJson(exchange, 403, "{\"error\":\"wrong-password\"}");
                            return;
                        }
                        clearLoginAttempts(clientIp, me.username);
                    }
                    // Only a live TOTP code passes; there is no recovery-code fallback.
                    if (!TotpUtil.verifyCode(me.totpSecret, code, System.currentTimeMillis())) {
                        safeSendJson(exchange, 401, "{\"error\":\"invalid-code\"}");
                        return;
                    }
                    // Eight fresh codes replace the entire previous set.
                    String[] plain = TotpUtil.generateRecoveryCodes(8);
                    List<String> hashed = new ArrayList<>(plain.length);
                    for (String p : plain) {
                        hashed.add(TotpUtil.hashRecoveryCode(TotpUtil.normaliseRecoveryCode(p)));
                    }
                    // replaceRecoveryCodes swaps the whole set, so every older code stops working
                    // once it succeeds.
                    boolean ok = admins.replaceRecoveryCodes(me.id, hashed);
                    try { db.logDashboardAudit(me.id, me.username, "totp.recovery-codes.regenerated", null, "{\"count\":" + plain.length + "}", clientIpFor(exchange)); } catch (Throwable ignored) {}
                    StringBuilder codesJson = new StringBuilder("[");
                    for (int i = 0; i < plain.length; i++) {
                        if (i > 0) codesJson.append(',');
                        codesJson.append('"').append(jsonEscape(plain[i])).append('"');
                    }
                    codesJson.append(']');
                    // The new codes are returned even when ok is false; the client decides what to
                    // do from ok.
                    safeSendJson(exchange, 200, "{\"ok\":" + ok + ",\"recovery_codes\":" + codesJson.toString() + "}");
                    return;
                }
                // Unmatched tails get 404.
                safeSendJson(exchange, 404, "{\"error\":\"unknown-route\"}");
            } catch (Throwable t) {
                // The error is logged before the 500 is attempted.
                plugin.getLogger().warning("[OwnerTotp] handler error: " + t);
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });

        // Ownership transfer
        //
        // Only the sole current OWNER (with the ownership.transfer permission) can call this.
        //
        // Requires: password + TOTP code (when 2FA is enabled) + target admin id + typed
        // target username.
        // On success: ownership moves to the target, ALL sessions of both admins are revoked
        // (including the caller's) and an audit-log row is written.
        gctx(server, "/api/owner/transfer-ownership", exchange -> {
            // Gates run in order: authentication, POST, permission, admin row, OWNER role, sole
            // owner.
            try {
                if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    safeSendJson(exchange, 405, "{\"error\":\"method-not-allowed\"}"); return;
                }
                // requirePermission sends its own response when it refuses, so this route just
                // returns.
                if (!requirePermission(exchange, "ownership.transfer")) return;
                DashboardAdmins.Admin me = getCurrentAdmin(exchange);
                if (me == null) { safeSendJson(exchange, 401, "{\"error\":\"no-session\"}"); return; }
                // The permission alone is not enough; the caller's row must also have the OWNER
                // role.
                if (me.role != DashboardAdmins.Role.OWNER) {
                    safeSendJson(exchange, 403, "{\"error\":\"not-owner\"}"); return;
                }
                DashboardAdmins admins = plugin.getDashboardAdmins();
                // Without the admins store no ownership data can be read or written.
                if (admins == null) { safeSendJson(exchange, 500, "{\"error\":\"admins-unavailable\"}"); return; }
                // More than one OWNER row stops the transfer with 409.
                if (!admins.isSoleOwner(me.id)) {
                    safeSendJson(exchange, 409, "{\"error\":\"not-sole-owner\",\"detail\":\"Multiple OWNER rows exist \u2014 fix database first.\"}"); return;
                }
                // Fields are read only after every role check has passed.
                String body = new String(readAllBytes(exchange.getRequestBody()),
                        StandardCharsets.UTF_8);
                String pwd = extractJsonString(body, "current_password");
                String totpCode = extractJsonString(body, "totp_code");
                String typedUsername = extractJsonString(body, "confirm_username");
                // Target picked by ID parsed from request
                Long targetId = null;
                // The target id arrives as a string; anything that does not parse as a long leaves
                // targetId null and yields missing-target.
                String targetIdStr = extractJsonString(body, "target_admin_id");
                if (targetIdStr != null && !targetIdStr.isEmpty()) {
                    try { targetId = Long.parseLong(targetIdStr.trim()); } catch (NumberFormatException ignored) {}
                }
                if (targetId == null) { safeSendJson(exchange, 400, "{\"error\":\"missing-target\"}"); return; }
                // A missing password becomes "", which fails verification.
                if (pwd == null) pwd = "";
                { final String clientIp = clientIpFor(exchange);
                    // Same shared rate-limit buckets as the login route.
                    if (isLoginBlocked(clientIp, me.username)) {
                        safeSendJson(exchange, 429, "{\"error\":\"rate-limited\",\"detail\":\"too many failed password attempts \u2014 try again later\"}");
                        return;
                    }
                    // A wrong password is recorded as a failed login and audited with the target
                    // id.
                    if (!admins.verifyPassword(me, pwd)) {
                        recordFailedLogin(clientIp, me.username);
                        try { db.logDashboardAudit(me.id, me.username, "ownership.transfer.fail", String.valueOf(targetId), "{\"reason\":\"wrong-password\"}", clientIpFor(exchange)); } catch (Throwable ignored) {}
                        safeSendJson(exchange, 403, "{\"error\":\"wrong-password\"}");
                        return;
                    }
                    // A correct password clears both buckets.
                    clearLoginAttempts(clientIp, me.username);
                }
                // TOTP gate: REQUIRED when owner has TOTP enabled.
                if (me.totpEnabled) {
                    // Required only when the owner has 2FA on; a missing code fails like a wrong
                    // one, and recovery codes are not accepted.
                    if (totpCode == null
                            || !TotpUtil.verifyCode(me.totpSecret, totpCode, System.currentTimeMillis())) {
                        try { db.logDashboardAudit(me.id, me.username, "ownership.transfer.fail", String.valueOf(targetId), "{\"reason\":\"wrong-totp\"}", clientIpFor(exchange)); } catch (Throwable ignored) {}
                        safeSendJson(exchange, 401, "{\"error\":\"invalid-totp\"}");
                        return;
                    }
                }
                // Disallow self-transfer and non-active targets, and require the typed username
                // to match the target so a wrong id can't hand ownership to the wrong admin.
                if (targetId == me.id) {
                    // The owner cannot name themselves as the target.
                    safeSendJson(exchange, 400, "{\"error\":\"cannot-transfer-to-self\"}"); return;
                }
                // The target must exist and be active.
                Optional<DashboardAdmins.Admin> targetOpt = admins.findById(targetId);
                if (targetOpt.isEmpty() || !targetOpt.get().active) {
                    safeSendJson(exchange, 400, "{\"error\":\"target-not-active\"}"); return;
                }
                DashboardAdmins.Admin target = targetOpt.get();
                // A target that is already OWNER is refused with 409.
                if (target.role == DashboardAdmins.Role.OWNER) {
                    safeSendJson(exchange, 409, "{\"error\":\"target-already-owner\"}"); return;
                }
                // The typed confirmation is compared case-insensitively with the target row's
                // username.
                if (typedUsername == null || !typedUsername.equalsIgnoreCase(target.username)) {
                    safeSendJson(exchange, 400,
                            "{\"error\":\"username-mismatch\",\"detail\":\"Type the target admin's username to confirm.\"}");
                    return;
                }
                // The role swap is delegated to transferOwnership; a false result stops before any
                // session changes.
                boolean ok = admins.transferOwnership(me.id, target.id);
                // A failed swap is audited as db-update-failed and returns 500.
                if (!ok) {
                    try { db.logDashboardAudit(me.id, me.username, "ownership.transfer.fail", String.valueOf(target.id), "{\"reason\":\"db-update-failed\"}", clientIpFor(exchange)); } catch (Throwable ignored) {}
                    safeSendJson(exchange, 500, "{\"error\":\"transfer-failed\"}");
                    return;
                }
                // Revoke ALL sessions (empty keep-token) for BOTH the old owner and the new owner.
                int revoked = 0;
                // An empty keep-token revokes every session of the old owner, the current one
                // included; only this count is reported.
                try { revoked = db.revokeAllOtherSessions(me.id, ""); } catch (Throwable ignored) {}
                // The new owner's sessions are revoked too, but their count is not kept.
                try { db.revokeAllOtherSessions(target.id, ""); } catch (Throwable ignored) {}
                try {
                    // The completion audit records both ids, the new owner's name and the revoked
                    // count.
                    db.logDashboardAudit(me.id, me.username, "ownership.transfer.complete",
                            String.valueOf(target.id),
                            "{\"old_owner_id\":" + me.id +
                                    ",\"new_owner_id\":" + target.id +
                                    ",\"new_owner_username\":\"" + jsonEscape(target.username) + "\"" +
                                    ",\"sessions_revoked\":" + revoked + "}",
                            clientIpFor(exchange));
                } catch (Throwable ignored) {}
                // The caller's cookie no longer matches a live session after this response.
                safeSendJson(exchange, 200, "{\"ok\":true" +
                        ",\"new_owner_id\":" + target.id +
                        ",\"new_owner_username\":\"" + jsonEscape(target.username) + "\"" +
                        ",\"sessions_revoked\":" + revoked + "}");
            } catch (Throwable t) {
                // Errors are logged, then a 500 is attempted.
                plugin.getLogger().warning("[OwnershipTransfer] handler error: " + t);
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });
    }

    /** Returns true if the per-(ip,namespace) forgot-password cooldown is live. */
    public boolean isForgotPasswordWindowActive(String ip, String namespace, long windowMs) {
        String key = (namespace != null && !namespace.isEmpty()) ? namespace + ":" + ip : ip;
        Long last = forgotPasswordLastByIp.get(key);
        // True while less than windowMs has passed since the stamp; a key that was never stamped
        // is never active.
        return last != null && System.currentTimeMillis() - last < windowMs;
    }

    /** Stamps the per-(ip,namespace) cooldown map so subsequent calls see it as recent. */
    public void recordForgotPasswordWindow(String ip, String namespace) {
        // Same key construction as isForgotPasswordWindowActive, so the pair of helpers works on
        // the same entries.
        String key = (namespace != null && !namespace.isEmpty()) ? namespace + ":" + ip : ip;
        // Overwrites any earlier stamp with the current time.
        forgotPasswordLastByIp.put(key, System.currentTimeMillis());
    }

    /**
     * Returns 0 both when there are no rows and when the query fails.
     */
    private int countActiveDashboardSessions() {
        try {
            Connection conn = db.getConnection();
            // Statements run while holding the shared connection's monitor, so they do not
            // interleave with other code locking the same object.
            synchronized (conn) {
                // A session counts as active while its hard `expires_at` is in the future and,
                // when last_activity_at is set, its idle window (7 days with remember-me,
                // 30 minutes without) is still open.
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT COUNT(*) FROM dashboard_sessions "
                      + "WHERE expires_at > datetime('now') "
                      + "  AND (last_activity_at IS NULL "
                      + "       OR (remember_me = 1 AND datetime(last_activity_at, '+10080 minutes') > datetime('now')) "
                      + "       OR (remember_me = 0 AND datetime(last_activity_at, '+30 minutes') > datetime('now')))")) {
                    // COUNT(*) yields exactly one row, whose first column is the count.
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[Dashboard] Failed to count sessions: " + e.getMessage());
        }
        // Reached only after an SQLException.
        return 0;
    }

    /**
     * Deletes every session row, for all admins, and returns the affected count.
     */
    private int deleteAllDashboardSessions() {
        try {
            Connection conn = db.getConnection();
            // Same connection lock as the other session queries.
            synchronized (conn) {
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM dashboard_sessions")) {
                    // executeUpdate returns the number of rows removed, reported to callers as
                    // dropped sessions.
                    return ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[Dashboard] Failed to bulk-delete sessions: " + e.getMessage());
            // 0 on failure, so callers report no sessions invalidated.
            return 0;
        }
    }

    /**
     * Password phase of login: parse the body, rate-limit, authenticate against the admin table
     * then the config fallback, apply the default-credential gate, then either park a TOTP
     * challenge or finish the login.
     */
    private void handleLogin(HttpExchange exchange) throws IOException {
        // CORS preflight requests are answered and end here.
        if (handleCorsPreFlight(exchange)) return;
        String method = exchange.getRequestMethod();

        // GET → redirect to /dashboard.
        if ("GET".equalsIgnoreCase(method)) {
            // A browser that navigates to the login URL with GET is sent back to /dashboard.
            exchange.getResponseHeaders().set("Location", "/dashboard");
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        if (!"POST".equalsIgnoreCase(method)) {
            // Any verb other than GET and POST gets 405 with no body.
            exchange.sendResponseHeaders(405, -1);
            return;
        }

        // This route takes the IP from the socket's remote address, unlike the routes that use
        // clientIpFor.
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        // The whole body is read before deciding which format to parse.
        String rawBody = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        // Auto-detect JSON vs form-urlencoded so both UI paths work:
        //   - JS login form → JSON body  {"username":"a","password":"b"}
        //   - Direct HTML form submit (no JS) → form-urlencoded
        // Both shapes carry the optional "remember" field.
        String username;
        String password;
        // A body whose trimmed text starts with "{" is parsed as JSON; anything else as
        // form-urlencoded.
        boolean jsonBody = rawBody.trim().startsWith("{");
        // "Remember me" → long-lived session (30 days) instead of the default 8-hour session.
        boolean remember = false;
        // In JSON, "true" in any case or "1" turns remember on; the login page's script sends "1"
        // or "0".
        if (jsonBody) {
            username = extractJsonString(rawBody, "username");
            if (username == null) username = "";
            password = extractJsonString(rawBody, "password");
            if (password == null) password = "";
            String rem = extractJsonString(rawBody, "remember");
            remember = "true".equalsIgnoreCase(rem) || "1".equals(rem);
        } else {
            // Form bodies also accept "on", the value a checkbox without a value attribute
            // submits.
            Map<String, String> form = parseQueryParams(rawBody);
            username = form.getOrDefault("username", "");
            password = form.getOrDefault("password", "");
            String rem = form.getOrDefault("remember", "");
            remember = "1".equals(rem) || "true".equalsIgnoreCase(rem) || "on".equalsIgnoreCase(rem);
        }

        // The username goes to the log as typed; the password does not.
        plugin.getLogger().info("[Dashboard] Login attempt: user='" + username + "' (pass=[REDACTED])");

        // Checked before credentials, so blocked attempts are not compared and do not add to the
        // counts.
        if (isLoginBlocked(ip, username)) {
            plugin.getLogger().warning("[Dashboard] Login blocked for ip=" + ip + " user='" + username + "' (rate-limit or 24h username lockout)");
            safeSendJson(exchange, 429, "{\"error\":\"Too many login attempts. Try again later.\"}");
            return;
        }

        DashboardAdmins admins = plugin.getDashboardAdmins();

        // Reload config so credential edits made outside the dashboard take effect.
        plugin.reloadConfig();

        // Auth precedence:
        //   1. admins table: primary source of truth.
        //   2. configured dashboard credentials: legacy fallback; a match syncs/creates the admin row.
        String cfgUser = plugin.getCredential("dashboard.username", "admin");
        // The config was reloaded just before this, so credentials edited outside the dashboard
        // apply to this attempt.
        String cfgPass = plugin.getCredential("dashboard.password", "changeme");

        // The admin table is tried first; without it, only the config fallback can succeed.
        Optional<DashboardAdmins.Admin> adminOpt = (admins != null) ? admins.findByUsername(username) : Optional.empty();
        // A table match needs an active row and a verified password.
        boolean validLogin = adminOpt.isPresent() && adminOpt.get().active && admins.verifyPassword(adminOpt.get(), password);

        // A deactivated admin stays locked out through the fallback too.
        if (!validLogin && (adminOpt.isEmpty() || adminOpt.get().active) && cfgUser.equals(username) && cfgPass.equals(password)) {
            // The fallback compares username and password exactly, case-sensitively, and is
            // skipped for an existing inactive row.
            validLogin = true;
            if (admins != null) {
                // An existing row gets its stored password set to the config value, bringing the
                // two back into line.
                if (adminOpt.isPresent()) {
                    admins.updatePassword(adminOpt.get().id, password);
                    plugin.getLogger().info("[Admins] Resynced password for legacy fallback login: " + username);
                } else {
                    // With no row, an OWNER row is created from the config login so later code has
                    // an admin to link.
                    long newId = admins.createAdmin(username, password, DashboardAdmins.Role.OWNER,
                            null, null, "auto-created via legacy fallback");
                    plugin.getLogger().info("[Admins] Created OWNER row from legacy fallback: id=" + newId + " username=" + username);
                    // Look up the freshly-inserted row so downstream code has an Admin reference.
                    adminOpt = admins.findById(newId);
                }
            }
        }

        // Default-credential loopback gate: admin/changeme is accepted only from loopback
        // (127.0.0.1 / ::1), so the first login can happen on the server itself and the
        // password gets changed from Settings → Change Login. Remote default-cred logins are refused.
        if (validLogin && "admin".equals(username) && "changeme".equals(password)) {
            // Loopback is recognised in three literal forms: IPv4, short IPv6 and full IPv6.
            boolean loopback = "127.0.0.1".equals(ip) || "::1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip);
            // Remote default-credential logins are refused after the credential check succeeded,
            // so they are neither counted as failures nor given a session.
            if (!loopback) {
                plugin.getLogger().warning("[Login] Refused remote login with default admin/changeme creds from " + ip
                    + " \u2014 the operator must change the password before logging in remotely. Use the first-run wizard or RESET-LOGIN.txt + browser on the server itself.");
                safeSendJson(exchange, 403, "{\"error\":\"default-credentials-refused\",\"detail\":\"Default admin/changeme credentials are blocked from remote login. Open the dashboard from the server (loopback) to set a real password, or finish the first-run wizard.\"}");
                return;
            }
            // Loopback default logins go ahead but are logged as needing a password change.
            plugin.getLogger().info("[Login] Allowing default-creds login from loopback (" + ip + ") \u2014 operator must change password immediately via Settings \u2192 Change Login.");
        }

        // A valid login splits into the TOTP and password-only paths below.
        if (validLogin) {
            // When the matched admin has TOTP enabled, do NOT mint a session cookie yet:
            // return `totp_required:true` + a one-shot pending token. The client then POSTs
            // (pending_token, code) to /api/login/totp-verify (or recovery-code), which mints
            // the session via finalizeAdminLogin(). Non-TOTP admins keep the single-step flow.
            DashboardAdmins.Admin admin = adminOpt.orElse(null);
            // A second step is required only when 2FA is enabled and a non-empty secret is stored;
            // a fallback login that produced no admin row skips it.
            if (admin != null && admin.totpEnabled && admin.totpSecret != null && !admin.totpSecret.isEmpty()) {
                // The password DID match; TOTP is the second factor.
                clearLoginAttempts(ip, admin.username);
                // A random UUID identifies the pending challenge; it is not a session.
                String pending = UUID.randomUUID().toString();
                // Expired challenges are purged before each insert, which bounds how many stale
                // entries pile up.
                purgeStalePendingChallenges();
                // Store: adminId, ip, remember-flag, createdAtMs, attempts.
                pendingTotpChallenges.put(pending, new Object[]{admin.id, ip, remember, System.currentTimeMillis(), 0});
                // The remaining recovery-code count is sent so the login page can show or hide its
                // recovery option.
                int recoveryRemaining = 0;
                try {
                    DashboardAdmins admins2 = plugin.getDashboardAdmins();
                    if (admins2 != null) recoveryRemaining = admins2.countRemainingRecoveryCodes(admin.id);
                } catch (Throwable ignored) {}
                try { db.logDashboardAudit(admin.id, admin.username, "login.totp.pending", null,
                        "{\"recovery_codes_remaining\":" + recoveryRemaining + "}", ip); } catch (Throwable ignored) {}
                // JSON callers get the token in the body; form callers are redirected with it in
                // ?totp=, which the page script reads on load.
                if (jsonBody) {
                    safeSendJson(exchange, 200,
                            "{\"success\":false,\"totp_required\":true,\"pending_token\":\""
                                    + pending + "\",\"recovery_codes_remaining\":" + recoveryRemaining + "}");
                } else {
                    exchange.getResponseHeaders().set("Location",
                            "/dashboard?totp=" + pending);
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                }
                return;
            }
            // No TOTP → finalize immediately.
            finalizeAdminLogin(exchange, admin, username, remember, ip, jsonBody, "password");
        } else {
            // Failure is recorded before the count is read, so the count includes this attempt.
            recordFailedLogin(ip, username);
            // The real sub-reason goes only to the server log; the audit row and HTTP response
            // stay generic so usernames can't be enumerated.
            String subReason = adminOpt.isEmpty() ? "no-such-user"
                    : (!adminOpt.get().active ? "user-inactive" : "wrong-password");
            // Only the server log records why the attempt failed.
            plugin.getLogger().info("[Dashboard] login.fail user='" + username + "' ip=" + ip
                    + " sub-reason=" + subReason + " (audit row uses generic reason to prevent enumeration)");
            // Reads the tuple count just updated. Example: the third failure within 60 s reads 3.
            int attemptCount = getTupleAttemptCount(ip, username);
            // Guards against reading 0 after the bucket was just written.
            if (attemptCount == 0) attemptCount = 1; // account for the recordFailedLogin call we just made
            try {
                // The admin id is attached when the username matched a row, inactive rows
                // included.
                Long failedAdminId = adminOpt.isPresent() ? adminOpt.get().id : null;
                String failDetails = "{\"username_attempted\":\"" + jsonEscape(username)
                    + "\",\"attempt_count\":" + attemptCount + "}";
                // The audit row holds the attempted username and the count, but no sub-reason.
                db.logDashboardAudit(failedAdminId, username, "login.fail", null, failDetails, ip);
            } catch (Throwable ignored) {}
            // The failed-login notification is best-effort; any error is swallowed.
            try { WhatsAppNotifier wa408 =
                    plugin.getWhatsApp(); if (wa408 != null) wa408.onDashboardLoginFailed(username, ip, attemptCount); } catch (Throwable ignored) {}
            // JSON callers get 401; form callers are redirected with ?error=invalid, which the
            // login page turns into its error box.
            if (jsonBody) {
                safeSendJson(exchange, 401, "{\"error\":\"Invalid credentials\"}");
            } else {
                exchange.getResponseHeaders().set("Location", "/dashboard?error=invalid");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        }
    }

    // TOTP login finalize.
    // `recoveryPath=true` for /api/login/recovery-code: the code is consumed via
    // DashboardAdmins.consumeRecoveryCode (one-shot) instead of TOTP verify.
    private void handleTotpFinalize(HttpExchange exchange, boolean recoveryPath) throws IOException {
        // Second phase of a TOTP login, shared by the authenticator-code and recovery-code routes
        // through the recoveryPath flag.
        if (handleCorsPreFlight(exchange)) return;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        // The IP comes from clientIpFor and is compared with the IP stored when the challenge was
        // created.
        String ip = clientIpFor(exchange);
        // Same isLoginBlocked model, keyed on the IP with an empty username.
        if (isLoginBlocked(ip, "")) {
            // The first check uses an empty username, so only the tuple bucket keyed by this IP
            // and an empty name is consulted; the per-username layer is skipped for an empty key.
            safeSendJson(exchange, 429, "{\"error\":\"Too many attempts. Try again in 60 seconds.\"}");
            return;
        }
        // The body is read only after the first rate-limit check has passed.
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String pending = extractJsonString(body, "pending_token");
        String code = extractJsonString(body, "code");
        // Both the pending token and the code must be present and non-empty.
        if (pending == null || pending.isEmpty() || code == null || code.isEmpty()) {
            safeSendJson(exchange, 400, "{\"error\":\"missing-fields\"}");
            return;
        }
        // Purging first means an expired token is usually already gone by the lookup below.
        purgeStalePendingChallenges();
        Object[] entry = pendingTotpChallenges.get(pending);
        // Unknown tokens and malformed entries get the same expired answer.
        if (entry == null || entry.length < 5) {
            safeSendJson(exchange, 401, "{\"error\":\"pending-token-expired\"}");
            return;
        }
        // Slot order matches what handleLogin stored: admin id, IP, remember flag, creation time,
        // attempt count.
        long adminId = (Long) entry[0];
        String challengeIp = (String) entry[1];
        boolean remember = (Boolean) entry[2];
        long createdAt = (Long) entry[3];
        int attempts = (Integer) entry[4];
        // Re-checks the age directly, so a token past 5 minutes is refused even if a purge has not
        // run.
        if (System.currentTimeMillis() - createdAt > TOTP_CHALLENGE_TTL_MS) {
            pendingTotpChallenges.remove(pending);
            safeSendJson(exchange, 401, "{\"error\":\"pending-token-expired\"}");
            return;
        }
        // With 8 wrong codes recorded, the token is dropped and further guesses are refused.
        if (attempts >= TOTP_CHALLENGE_MAX_ATTEMPTS) {
            pendingTotpChallenges.remove(pending);
            safeSendJson(exchange, 429, "{\"error\":\"too-many-tries\"}");
            return;
        }
        // The IP must match the one that started the login; a leaked pending_token alone
        // is not enough.
        if (challengeIp != null && !challengeIp.equals(ip)) {
            // A token presented from a different IP is audited with both addresses and then
            // destroyed.
            try { db.logDashboardAudit(adminId, null, "login.totp.ip-mismatch", null,
                    "{\"expected\":\"" + jsonEscape(challengeIp) + "\",\"got\":\"" + jsonEscape(ip) + "\"}", ip); } catch (Throwable ignored) {}
            // Removing it makes the token useless from the original IP as well.
            pendingTotpChallenges.remove(pending);
            safeSendJson(exchange, 403, "{\"error\":\"ip-mismatch\"}");
            return;
        }
        // Without the admins store, the stored admin id cannot be resolved.
        DashboardAdmins admins = plugin.getDashboardAdmins();
        if (admins == null) { safeSendJson(exchange, 500, "{\"error\":\"admins-unavailable\"}"); return; }
        Optional<DashboardAdmins.Admin> aOpt = admins.findById(adminId);
        // An admin deactivated or deleted since the password phase loses the pending login.
        if (aOpt.isEmpty() || !aOpt.get().active) {
            pendingTotpChallenges.remove(pending);
            safeSendJson(exchange, 401, "{\"error\":\"account-unavailable\"}");
            return;
        }
        DashboardAdmins.Admin admin = aOpt.get();
        // Per-(ip, username) and per-username lockout, same defense as the password phase.
        if (isLoginBlocked(ip, admin.username)) {
            // The full two-layer check now runs against the real username; a blocked account also
            // loses its token.
            pendingTotpChallenges.remove(pending);
            safeSendJson(exchange, 429, "{\"error\":\"Too many attempts. Try again later.\"}");
            return;
        }
        boolean ok;
        String authPath;
        // The recovery path consumes the code through the admins store, so one code works only
        // once.
        if (recoveryPath) {
            ok = admins.consumeRecoveryCode(adminId, code);
            authPath = "recovery-code";
        } else {
            // The TOTP path requires 2FA to still be enabled with a secret; otherwise the token is
            // dropped.
            if (admin.totpSecret == null || !admin.totpEnabled) {
                pendingTotpChallenges.remove(pending);
                safeSendJson(exchange, 400, "{\"error\":\"totp-not-enabled\"}");
                return;
            }
            // Checked against the current time.
            ok = TotpUtil.verifyCode(admin.totpSecret, code, System.currentTimeMillis());
            authPath = "totp";
        }
        if (!ok) {
            // The array stored in the map is changed in place, so the next request on this token
            // sees the new count.
            entry[4] = (Integer) entry[4] + 1;
            // Each wrong code also counts as a failed login; five within 60 s trip the tuple block
            // and drop the token at the next check, before 8 guesses are reached.
            recordFailedLogin(ip, admin.username);
            try { db.logDashboardAudit(adminId, admin.username, recoveryPath ? "login.recovery.fail" : "login.totp.fail",
                    null, "{\"attempt\":" + entry[4] + ",\"remaining_attempts\":"
                            + (TOTP_CHALLENGE_MAX_ATTEMPTS - (Integer) entry[4]) + "}", ip); } catch (Throwable ignored) {}
            // Example: after the third wrong code, remaining is 8 - 3 = 5.
            int remaining = TOTP_CHALLENGE_MAX_ATTEMPTS - (Integer) entry[4];
            safeSendJson(exchange, 401, "{\"error\":\"" + (recoveryPath ? "invalid-recovery-code" : "invalid-code") + "\",\"remaining_attempts\":" + remaining + "}");
            return;
        }
        // Success: consume the pending token + mint session.
        pendingTotpChallenges.remove(pending);
        // The TOTP phase always answers as JSON, even for logins that started from a form post.
        finalizeAdminLogin(exchange, admin, admin.username, remember, ip, true, authPath);
    }

    // Shared session-mint + audit path (used by both password-only and TOTP flows).
    // `authPath` is one of: "password" / "totp" / "recovery-code". It lands in the audit row
    // details so forensics can tell the second-factor method.
    private void finalizeAdminLogin(HttpExchange exchange, DashboardAdmins.Admin admin, String username,
                            boolean remember, String ip, boolean jsonBody, String authPath) throws IOException {
        // Login succeeded: clear the rate-limit buckets for this IP + username.
        clearLoginAttempts(ip, admin != null ? admin.username : username);

        // Mint a random UUID session token + persist, and link the session to the admin row
        // so protected APIs can resolve it via getCurrentAdmin().
        DashboardAdmins admins = plugin.getDashboardAdmins();
        // The session token is a random UUID, also used as the cookie value.
        String token = UUID.randomUUID().toString();
        // The row is written with its hard expiry and remember flag before the cookie is sent.
        storeDashboardSession(token, remember);
        // Linking needs both an admin row and the admins store; without them the session exists
        // but has no admin attached.
        if (admin != null && admins != null) {
            admins.linkSessionToAdmin(token, admin.id, ip);
            // Refresh the last-login fields on the admin row.
            admins.recordLogin(admin.id, ip);
        }
        // Audit rows name the admin row's username when there is one, otherwise the typed name.
        String auditUser = (admin != null) ? admin.username : username;
        // Details record the remember flag, the authentication path and, when known, role and
        // admin id.
        String auditDetails = "{\"remember\":" + remember + ",\"auth_path\":\"" + authPath + "\""
                + (admin != null ? ",\"role\":\"" + admin.role + "\",\"admin_id\":" + admin.id : "") + "}";
        // Both audit writes are best-effort and cannot stop the login.
        try { db.logAudit(auditUser, "dashboard_login", null, auditDetails, ip); } catch (Throwable ignored) {}
        try { db.logDashboardAudit(admin == null ? null : admin.id, auditUser, "login.success",
                null, auditDetails, ip); } catch (Throwable ignored) {}
        // WhatsApp alert fires on every successful login, with or without an admin row.
        try {
            // The login notification fires for every successful login and passes a null role when
            // there is no admin row.
            WhatsAppNotifier wa =
                    plugin.getWhatsApp();
            if (wa != null) wa.onDashboardLogin(auditUser,
                    (admin != null) ? admin.role.name() : null, ip);
        } catch (Throwable ignored) {}
        // Cookie lifetime: 8 h by default, 30 d with "Remember me".
        long cookieMaxAge = remember ? (30 * 24 * 60 * 60) : (8 * 60 * 60);
        // Max-Age is 2,592,000 s (30 days) with remember and 28,800 s (8 h) without, matching the
        // stored hard lifetimes.
        exchange.getResponseHeaders().set("Set-Cookie",
                "nova-session=" + token + "; Path=/; HttpOnly; Max-Age=" + cookieMaxAge + "; SameSite=Lax");
        // CORS headers are added before the response is sent.
        addCorsHeaders(exchange);
        // JSON callers get the token in the body as well; form callers are redirected to
        // /dashboard.
        if (jsonBody) {
            safeSendJson(exchange, 200, "{\"success\":true,\"token\":\"" + token + "\"}");
        } else {
            exchange.getResponseHeaders().set("Location", "/dashboard");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        }
    }

    /**
     * Drops challenges created more than the TTL ago, plus any with too few slots to read their
     * creation time.
     */
    private void purgeStalePendingChallenges() {
        long cutoff = System.currentTimeMillis() - TOTP_CHALLENGE_TTL_MS;
        pendingTotpChallenges.entrySet().removeIf(e -> {
            Object[] v = e.getValue();
            // Entries without a creation-time slot are removed rather than risking a failed cast.
            if (v == null || v.length < 4) return true;
            long createdAt = (Long) v[3];
            return createdAt < cutoff;
        });
    }

    /**
     * Two-layer check: the (IP, username) tuple inside its 60 s window, then a per-username lock
     * that applies from any IP.
     */
    public boolean isLoginBlocked(String ip, String username) {
        long now = System.currentTimeMillis();
        // The same normalised key is used for checking, recording and clearing, so "Admin " and
        // "admin" hit the same buckets.
        String userKey = normalizeUsernameKey(username);
        // Layer (a): per-(IP, username), short window.
        String tupleKey = ip + "|" + userKey;
        // Example: five failures from t=0 s to 40 s keep the pair blocked until more than 60 s
        // after t=0, when the bucket is removed.
        long[] tupleState = loginAttempts.get(tupleKey);
        if (tupleState != null) {
            // An expired tuple bucket is removed here, so the next failure starts a fresh count.
            if (now - tupleState[1] > LOGIN_WINDOW_MS) {
                loginAttempts.remove(tupleKey);
            } else if (tupleState[0] >= LOGIN_MAX_ATTEMPTS) {
                // The fifth failure inside the window blocks the pair.
                return true;
            }
        }
        // Layer (b): per-username lockout, distributed-attack defense. While the username
        // is in a lockout window, EVERY request for it (regardless of source IP) is refused.
        // The lockout is short-lived (1h) so even a misconfigured user regains access quickly.
        if (!userKey.isEmpty()) {
            // Skipped for an empty key, so blank usernames are limited only by the tuple layer.
            long[] uState = usernameAttempts.get(userKey);
            if (uState != null) {
                // An active lock refuses the username from every IP, whatever the tuple state.
                if (uState[2] > now) return true; // locked
                // After 24 h from the window start, an unlocked bucket is dropped.
                if (now - uState[1] > USERNAME_LOCKOUT_WINDOW_MS) {
                    usernameAttempts.remove(userKey); // sliding window expired
                }
            }
        }
        // Neither layer objected.
        return false;
    }

    /**
     * Adds one failure to both layers; callers invoke it after a wrong password or code.
     */
    public void recordFailedLogin(String ip, String username) {
        long now = System.currentTimeMillis();
        // Normalised the same way as in isLoginBlocked and clearLoginAttempts.
        String userKey = normalizeUsernameKey(username);

        // Layer (a): per-(IP, username).
        String tupleKey = ip + "|" + userKey;
        // compute updates the bucket atomically, so concurrent failures for the same pair are not
        // lost.
        loginAttempts.compute(tupleKey, (k, state) -> {
            if (state == null || now - state[1] > LOGIN_WINDOW_MS) {
                // A new or expired bucket restarts at a count of 1 with the window starting now.
                return new long[]{1, now};
            }
            // The window start is left alone, so the window runs from the first failure.
            state[0]++;
            return state;
        });
        // The bucket is read again after compute to decide whether to warn.
        long[] tupleState = loginAttempts.get(tupleKey);
        // Warns on every failure from the fifth on while the bucket stays inside its window.
        if (tupleState != null && tupleState[0] >= LOGIN_MAX_ATTEMPTS) {
            plugin.getLogger().warning("[Dashboard] (ip=" + ip + ", user='" + userKey
                    + "') rate-limited after " + LOGIN_MAX_ATTEMPTS + " failed login attempts in " + (LOGIN_WINDOW_MS / 1000) + "s window");
        }

        // Layer (b): per-username, bumps on EVERY failed attempt regardless of source IP.
        if (!userKey.isEmpty()) {
            // Username buckets are updated atomically per key, the same way as tuple buckets.
            usernameAttempts.compute(userKey, (k, state) -> {
                if (state == null || now - state[1] > USERNAME_LOCKOUT_WINDOW_MS) {
                    // A new or expired bucket starts at 1 with no lock.
                    return new long[]{1, now, 0};
                }
                state[0]++;
                // Locks only when the threshold is reached and no lock is active, so a running
                // lock is not extended.
                if (state[0] >= USERNAME_LOCKOUT_THRESHOLD && state[2] <= now) {
                    // The lock runs one hour from this failure.
                    state[2] = now + USERNAME_LOCKOUT_DURATION_MS;
                    plugin.getLogger().warning("[Dashboard] Username '" + k + "' LOCKED for "
                            + (USERNAME_LOCKOUT_DURATION_MS / 60000) + " minutes after " + state[0]
                            + " failed login attempts in 24h (distributed brute-force defense)");
                }
                // The same array stays in the map, now with the updated count and lock time.
                return state;
            });
        }
    }

    public void clearLoginAttempts(String ip, String username) {
        // Called after any successful password or code check; it removes the tuple bucket for this
        // IP and the username bucket.
        String userKey = normalizeUsernameKey(username);
        // Clear the tuple-level (IP, username) bucket.
        loginAttempts.remove(ip + "|" + userKey);
        // Also clear the username-only 24h bucket: a successful login proves the operator
        // remembered the right password, so this username's recent fail history is forgotten.
        if (!userKey.isEmpty()) usernameAttempts.remove(userKey);
    }

    /** Returns the current per-(ip,username) tuple failed-count, or 0 if no bucket. */
    private int getTupleAttemptCount(String ip, String username) {
        // Uses the same key form as recordFailedLogin.
        String userKey = normalizeUsernameKey(username);
        long[] state = loginAttempts.get(ip + "|" + userKey);
        // Returns 0 when no bucket exists, for example after one has just expired.
        return (state == null) ? 0 : (int) state[0];
    }

    /**
     * Normalize a username to a safe in-memory rate-limit map key.
     *
     * The key is caller-supplied, so it is:
     *   - bounded to 64 chars
     *   - null → "" so the null bucket can't be distinguished from an empty-string bucket
     *   - trimmed so "admin" and " admin " collapse into one bucket
     *   - lowercased so case variants of a username share one attempt counter
     */
    private static String normalizeUsernameKey(String username) {
        // Null and whitespace-only names both map to "", which the username layer skips.
        if (username == null) return "";
        String trimmed = username.trim();
        if (trimmed.isEmpty()) return "";
        // Example: " Admin " becomes "admin"; Locale.ROOT keeps lowercasing independent of the
        // server's locale.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Longer keys are cut to the first 64 characters.
        return (lower.length() > USERNAME_KEY_MAX_LEN) ? lower.substring(0, USERNAME_KEY_MAX_LEN) : lower;
    }

    /** Persists a DB-backed session with its hard lifetime and a fresh activity timestamp. */
    private void storeDashboardSession(String token, boolean remember) {
        // Picks the SQLite modifier matching the remember flag.
        final String hardLifetime = remember ? SESSION_HARD_LIFETIME_REMEMBER_SQL : SESSION_HARD_LIFETIME_NORMAL_SQL;
        try {
            Connection conn = db.getConnection();
            // Shares the connection lock with the other session queries.
            synchronized (conn) {
                // expires_at is now plus the lifetime, and last_activity_at starts at now, which
                // the idle rules in countActiveDashboardSessions measure from.
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO dashboard_sessions (token, expires_at, last_activity_at, remember_me) " +
                        "VALUES (?, datetime('now', ?), datetime('now'), ?)")) {
                    // Parameters follow the placeholders: token, lifetime modifier, remember flag
                    // as 1 or 0.
                    ps.setString(1, token);
                    ps.setString(2, hardLifetime);
                    ps.setInt(3, remember ? 1 : 0);
                    // An insert failure only logs a warning; the caller still sends a cookie for a
                    // token with no row.
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // The warning is the only sign that the session row was not written.
            plugin.getLogger().warning("[Dashboard] Failed to store session: " + e.getMessage());
        }
    }

    /**
     * Builds the login page as one string; the password and TOTP stages are two forms swapped by
     * inline script.
     */
    public void serveLoginPage(HttpExchange exchange) throws IOException {
        // `?error=invalid` shows the server-rendered error, so the failed-login path is
        // visible on a no-JS client.
        String query = exchange.getRequestURI().getQuery();
        // A substring test, so "error=invalid" anywhere in the query shows the server-rendered
        // error box.
        boolean showError = query != null && query.contains("error=invalid");
        // Ownership-transferred sentinel: shows a banner so the former owner knows why they
        // were logged out.
        boolean showOwnershipBanner = query != null && query.contains("error=ownership-transferred");
        // Login HTML page, inlined as a string.
        String html = "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>NovaSync Dashboard \u2014 Login</title>"
                + "<style>"
                + "*{box-sizing:border-box}"
                + "body{font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif;display:flex;justify-content:center;align-items:center;min-height:100vh;margin:0;padding:16px;background:linear-gradient(135deg,#0b1220 0%,#1a1a2e 50%,#16213e 100%);color:#e0e0e0}"
                + ".login{background:#16213e;padding:2rem 1.75rem;border-radius:12px;box-shadow:0 8px 32px rgba(0,0,0,0.5),0 0 0 1px rgba(0,212,170,0.1);width:100%;max-width:360px}"
                + "h1{margin:0 0 4px;text-align:center;color:#00d4aa;font-size:1.4rem;letter-spacing:0.02em}"
                + ".sub{text-align:center;color:#8899aa;font-size:.8rem;margin-bottom:1.25rem}"
                + "label{display:block;font-size:.78rem;color:#9faab4;margin-bottom:4px;margin-top:10px;letter-spacing:0.02em}"
                + "input[type=text],input[type=password]{width:100%;padding:12px 14px;font-size:1rem;border:1px solid #2a3a4e;border-radius:8px;background:#0b1220;color:#e0e0e0;transition:border-color .15s, box-shadow .15s}"
                + "input[type=text]:focus,input[type=password]:focus{outline:none;border-color:#00d4aa;box-shadow:0 0 0 3px rgba(0,212,170,0.15)}"
                + ".remember{display:flex;align-items:center;gap:8px;margin-top:14px;font-size:.82rem;color:#aabbcc;cursor:pointer}"
                + ".remember input{width:auto;margin:0;cursor:pointer;transform:scale(1.1)}"
                + "button{width:100%;padding:12px;margin-top:14px;background:#00d4aa;color:#0b1320;border:none;border-radius:8px;cursor:pointer;font-size:1rem;font-weight:600;transition:background .15s, transform .05s}"
                + "button:hover{background:#00b894}"
                + "button:active{transform:scale(0.98)}"
                + ".err{background:#3b0a0a;border:1px solid #ef4444;color:#ffaaaa;padding:10px 12px;border-radius:8px;font-size:.82rem;margin-bottom:12px;text-align:center}"
                + ".forgot{display:block;text-align:center;margin-top:16px;color:#8899aa;font-size:.8rem;text-decoration:none;transition:color .15s}"
                + ".forgot:hover{color:#00d4aa;text-decoration:underline}"
                + ".footer{text-align:center;margin-top:18px;font-size:.7rem;color:#556677}"
                + "@media (max-width:420px){.login{padding:1.5rem 1.25rem}h1{font-size:1.2rem}}"
                // TOTP input styling: large monospace digits, centered.
                + ".totp-input{font-family:ui-monospace,monospace;letter-spacing:.25em;text-align:center;font-size:1.3rem!important}"
                + ".alt-link{display:block;text-align:center;margin-top:10px;color:#8899aa;font-size:.78rem;cursor:pointer;background:none;border:none;width:auto;padding:6px}"
                + ".alt-link:hover{color:#00d4aa;text-decoration:underline;background:none}"
                + ".totp-help{font-size:.78rem;color:#8899aa;margin-top:6px;line-height:1.5}"
                + ".banner-info{background:#0a2438;border:1px solid #00d4aa;color:#7fffd4;padding:10px 12px;border-radius:8px;font-size:.82rem;margin-bottom:12px;text-align:center}"
                + "</style></head><body>"
                // Ownership-transfer forced-logout banner (only renders when the query says so).
                + (showOwnershipBanner ? "<div class=\"banner-info\" style=\"max-width:360px;width:100%;margin:0 auto 14px;\">Ownership has been transferred. All sessions revoked \u2014 log in to continue.</div>" : "")
                + "<div id=\"login-card\" class=\"login\">"
                + "<h1>NovaSync</h1>"
                + "<div class=\"sub\" id=\"login-sub\">Dashboard login</div>"
                + (showError ? "<div class=\"err\" id=\"login-err\">Incorrect username or password.</div>" : "<div class=\"err\" id=\"login-err\" style=\"display:none\"></div>")
                // PASSWORD stage: username + password + remember-me.
                + "<form id=\"nova-login-form\" method=\"POST\" action=\"/dashboard/login\" autocomplete=\"on\">"
                + "<label for=\"nova-login-user\">Username</label>"
                + "<input type=\"text\" id=\"nova-login-user\" name=\"username\" autocomplete=\"username\" required autocapitalize=\"off\" autocorrect=\"off\" spellcheck=\"false\" autofocus>"
                + "<label for=\"nova-login-pass\">Password</label>"
                + "<input type=\"password\" id=\"nova-login-pass\" name=\"password\" autocomplete=\"current-password\" required>"
                + "<label class=\"remember\"><input type=\"checkbox\" id=\"nova-login-remember\" name=\"remember\" value=\"1\"><span>Remember me on this browser (30 days)</span></label>"
                + "<button type=\"submit\" id=\"nova-login-submit\">Log in</button>"
                + "<a href=\"#\" class=\"forgot\" onclick=\"forgot();return false\">Forgot password?</a>"
                + "</form>"
                // TOTP stage: hidden until the password stage returns totp_required:true.
                + "<form id=\"nova-totp-form\" autocomplete=\"off\" style=\"display:none\">"
                + "<label for=\"nova-totp-code\" id=\"nova-totp-label\">6-digit authenticator code</label>"
                + "<input type=\"text\" id=\"nova-totp-code\" inputmode=\"numeric\" pattern=\"[0-9]{6}\" maxlength=\"6\" autocomplete=\"one-time-code\" class=\"totp-input\" placeholder=\"123456\" autofocus>"
                + "<div class=\"totp-help\" id=\"nova-totp-help\">Open your authenticator app (Google Authenticator, Authy, 1Password, Bitwarden, etc.) and enter the 6-digit code shown for this server.</div>"
                + "<button type=\"submit\" id=\"nova-totp-submit\">Verify</button>"
                + "<button type=\"button\" id=\"nova-totp-use-recovery\" class=\"alt-link\">Use a recovery code instead \u2192</button>"
                + "<button type=\"button\" id=\"nova-totp-back\" class=\"alt-link\">\u2190 back to password</button>"
                + "</form>"
                + "<div class=\"footer\">v" + jsonEscape(plugin.getDescription().getVersion()) + "</div>"
                + "</div>"
                + "<script>"
                // Forgot-password handler used by the inline link.
                + "async function forgot(){"
                + "  if(!confirm('Send recovery instructions to the email you set in Settings?'))return;"
                + "  try{"
                + "    const r=await fetch('/api/credentials/forgot-password',{method:'POST'});"
                + "    const d=await r.json();"
                + "    alert(d.message||'OK');"
                + "  }catch(e){alert('Error: '+e.message);}"
                + "}"
                // TOTP stage logic. The pending token is kept in a JS variable; a non-JS form
                // login arrives with it as ?totp=<token> on the URL.
                + "let _pendingTotpToken = null;"
                + "let _useRecoveryMode = false;"
                // HTML-escape helper.
                + "function _esc(s){const d=document.createElement('div');d.textContent=String(s||'');return d.innerHTML;}"
                + "function _showErr(text){const e=document.getElementById('login-err');if(!e)return;e.textContent=text;e.style.display='block';}"
                + "function _hideErr(){const e=document.getElementById('login-err');if(e)e.style.display='none';}"
                + "function _switchToTotp(token, recoveryRemaining){"
                + "  _pendingTotpToken = token;"
                + "  _useRecoveryMode = false;"
                + "  document.getElementById('nova-login-form').style.display='none';"
                + "  document.getElementById('nova-totp-form').style.display='block';"
                + "  document.getElementById('login-sub').textContent='Two-factor authentication';"
                + "  _hideErr();"
                + "  document.getElementById('nova-totp-code').value='';"
                + "  document.getElementById('nova-totp-code').focus();"
                + "  document.getElementById('nova-totp-label').textContent='6-digit authenticator code';"
                + "  document.getElementById('nova-totp-help').textContent='Open your authenticator app (Google Authenticator, Authy, 1Password, Bitwarden, etc.) and enter the 6-digit code shown for this server.';"
                + "  document.getElementById('nova-totp-code').setAttribute('inputmode','numeric');"
                + "  document.getElementById('nova-totp-code').setAttribute('maxlength','6');"
                + "  document.getElementById('nova-totp-use-recovery').style.display = (recoveryRemaining>0?'block':'none');"
                + "  document.getElementById('nova-totp-use-recovery').textContent = 'Use a recovery code instead \u2192 (' + recoveryRemaining + ' left)';"
                + "}"
                + "function _switchToRecovery(){"
                + "  _useRecoveryMode = true;"
                + "  document.getElementById('login-sub').textContent='Recovery code';"
                + "  document.getElementById('nova-totp-label').textContent='Recovery code';"
                + "  document.getElementById('nova-totp-help').textContent='Enter one of the 8 recovery codes you saved when you enabled 2FA. Format: XXXX-XXXX-XXXX-XXXX. Each code works only once.';"
                + "  document.getElementById('nova-totp-code').value='';"
                + "  document.getElementById('nova-totp-code').setAttribute('inputmode','text');"
                + "  document.getElementById('nova-totp-code').setAttribute('maxlength','24');"
                + "  document.getElementById('nova-totp-code').focus();"
                + "  _hideErr();"
                + "}"
                + "function _backToPassword(){"
                + "  _pendingTotpToken = null; _useRecoveryMode = false;"
                + "  document.getElementById('nova-totp-form').style.display='none';"
                + "  document.getElementById('nova-login-form').style.display='block';"
                + "  document.getElementById('login-sub').textContent='Dashboard login';"
                + "  _hideErr();"
                + "  if(window.history) window.history.replaceState({}, '', window.location.pathname);"
                + "  document.getElementById('nova-login-user').focus();"
                + "}"
                // Submit handler for the PASSWORD stage.
                + "document.getElementById('nova-login-form').addEventListener('submit', async function(ev){"
                + "  ev.preventDefault();"
                + "  _hideErr();"
                + "  const u = document.getElementById('nova-login-user').value;"
                + "  const p = document.getElementById('nova-login-pass').value;"
                + "  const r = document.getElementById('nova-login-remember').checked;"
                + "  try {"
                + "    const resp = await fetch('/dashboard/login', {"
                + "      method:'POST', headers:{'Content-Type':'application/json'},"
                + "      body: JSON.stringify({username:u,password:p,remember:(r?'1':'0')})"
                + "    });"
                + "    const j = await resp.json().catch(()=>({}));"
                + "    if(j.totp_required){"
                + "      _switchToTotp(j.pending_token, j.recovery_codes_remaining||0);"
                + "      return;"
                + "    }"
                + "    if(resp.ok && j.success){ window.location='/dashboard'; return; }"
                + "    _showErr(j.error || 'Incorrect username or password.');"
                + "  } catch(e){ _showErr('Login failed: '+e); }"
                + "});"
                // Submit handler for the TOTP / recovery-code stage.
                + "document.getElementById('nova-totp-form').addEventListener('submit', async function(ev){"
                + "  ev.preventDefault();"
                + "  _hideErr();"
                + "  const code = document.getElementById('nova-totp-code').value.trim();"
                + "  if(!code){ _showErr('Enter a code.'); return; }"
                + "  if(!_pendingTotpToken){ _showErr('Pending session expired \u2014 log in again.'); _backToPassword(); return; }"
                + "  const url = _useRecoveryMode ? '/api/login/recovery-code' : '/api/login/totp-verify';"
                + "  try {"
                + "    const resp = await fetch(url, {"
                + "      method:'POST', headers:{'Content-Type':'application/json'},"
                + "      body: JSON.stringify({pending_token:_pendingTotpToken, code:code})"
                + "    });"
                + "    const j = await resp.json().catch(()=>({}));"
                + "    if(resp.ok && j.success){ window.location='/dashboard'; return; }"
                // 401 with `pending-token-expired` or `account-unavailable` → back to password
                + "    if(resp.status===401 && (j.error==='pending-token-expired' || j.error==='account-unavailable')){"
                + "      _showErr('Session expired \u2014 start over.');"
                + "      setTimeout(_backToPassword, 1500);"
                + "      return;"
                + "    }"
                + "    let msg = j.error || ('HTTP '+resp.status);"
                + "    if(j.remaining_attempts!==undefined) msg += ' ('+j.remaining_attempts+' tries left)';"
                + "    _showErr(msg);"
                + "  } catch(e){ _showErr('Verify failed: '+e); }"
                + "});"
                + "document.getElementById('nova-totp-use-recovery').addEventListener('click', _switchToRecovery);"
                + "document.getElementById('nova-totp-back').addEventListener('click', _backToPassword);"
                // On page load, if the URL has ?totp=<token>, switch to TOTP mode.
                + "(function(){"
                + "  const sp = new URLSearchParams(window.location.search);"
                + "  const tk = sp.get('totp');"
                + "  if(tk){ _switchToTotp(tk, 0); }"
                + "})();"
                // Strip ?error= from the URL so a refresh doesn't re-show the error.
                + "if (window.history && window.location.search.includes('error=')) {"
                + "  window.history.replaceState({}, '', window.location.pathname);"
                + "}"
                + "</script>"
                + "</body></html>";
        // Content-Length is the UTF-8 byte count.
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        // The page is served as UTF-8 HTML.
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // no-store keeps browsers from caching a page that may carry a pending token in its URL.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The length sent is the UTF-8 byte count of the page, not its character count.
        exchange.sendResponseHeaders(200, bytes.length);
        // try-with-resources closes the body stream, which ends the exchange.
        try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
    }

    // Per-IP rate limit on /api/credentials/change.
    private static final int CREDS_CHANGE_MAX_FAILS = 5;
    /**
     * Five failures within 60 s block the IP for 60 s.
     */
    private static final long CREDS_CHANGE_WINDOW_MS = 60_000L;
    private static final long CREDS_CHANGE_BLOCK_MS = 60_000L;
    /**
     * Buckets hold {failCount, windowStartMs, blockUntilMs} per IP.
     */
    private final Map<String, long[]> credentialsChangeFails = new ConcurrentHashMap<>();

    /**
     * Example: five failures at t=0..30 s set blockUntil to t=30 s + 60 s, so the IP is refused
     * until t=90 s and its bucket is removed on the first check after that.
     */
    private boolean isCredentialsChangeBlocked(String ip) {
        // A missing IP is never blocked, matching the record method, which ignores it.
        if (ip == null || ip.isEmpty()) return false;
        long[] state = credentialsChangeFails.get(ip);
        if (state == null) return false;
        long now = System.currentTimeMillis();
        long blockUntil = state[2];
        // Blocked while blockUntil lies in the future.
        if (blockUntil > now) return true;
        // Only buckets whose block has run out are removed; an unblocked bucket keeps counting
        // inside its window.
        if (blockUntil > 0L) credentialsChangeFails.remove(ip);
        return false;
    }

    /**
     * Adds a failure for this IP; a missing IP is ignored.
     */
    private void recordCredentialsChangeFailure(String ip) {
        if (ip == null || ip.isEmpty()) return;
        long now = System.currentTimeMillis();
        // compute keeps the increment atomic under concurrent requests.
        credentialsChangeFails.compute(ip, (k, state) -> {
            // A new bucket, or one whose window started more than 60 s ago, restarts at 1.
            if (state == null || now - state[1] > CREDS_CHANGE_WINDOW_MS) {
                return new long[]{1, now, 0};
            }
            state[0]++;
            // From the fifth failure on, each further one inside the window pushes the block end
            // to 60 s from now.
            if (state[0] >= CREDS_CHANGE_MAX_FAILS) {
                state[2] = now + CREDS_CHANGE_BLOCK_MS;
                plugin.getLogger().warning("[Credentials/Change] blocking ip=" + ip
                        + " after " + state[0] + " failed attempts in "
                        + (CREDS_CHANGE_WINDOW_MS / 1000) + "s window");
            }
            return state;
        });
    }

    /**
     * Called once both the authentication and CSRF gates have passed, erasing the IP's failure
     * history.
     */
    private void clearCredentialsChangeFailures(String ip) {
        if (ip == null || ip.isEmpty()) return;
        credentialsChangeFails.remove(ip);
    }

}
