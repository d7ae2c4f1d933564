package com.cyririo.sync;

import static com.cyririo.sync.TestServer.KEY;
import static com.cyririo.sync.TestServer.PASS;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SmtpStandin;

/** Area 7, dashboard access: login (password, lockout, TOTP), credentials and recovery, my account, ownership transfer, API key and CSRF. */
class WebLoginTest {
    /**
     * Holds the server's files; the RECOVERY.txt and RESET-LOGIN.txt paths in the tests are
     * resolved under it.
     */
    @TempDir static Path dir;
    static TestServer s;
    static SmtpStandin smtp;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        smtp = new SmtpStandin(0, null);
        smtp.start();
        // The recovery address and SMTP settings are what the forgot-password test depends on;
        // every other key comes from TestServer.config.
        s = TestServer.start(dir, TestServer.config("dashboard.recovery-email", "owner@example.test", "dashboard.smtp.enabled", true, "dashboard.smtp.host", "127.0.0.1",
                "dashboard.smtp.port", smtp.port(), "dashboard.smtp.username", "mailer", "dashboard.smtp.password", "mail-pass"));
        port = s.apiPort;
    }

    @AfterAll
    static void stop() {
        s.close();
        smtp.stop();
        assertEquals(List.of(), s.problems);
    }

    // W1: the login form, a JSON and a form login set the nova-session cookie that opens the dashboard.
    @Test
    void passwordLoginOpensTheDashboard() throws Exception {
        Web anon = new Web(port);
        assertTrue(anon.get("/dashboard").body().contains("nova-login-form"));
        Web.Res r = anon.post("/dashboard/login", json("username", "owner", "password", PASS));
        assertEquals(200, r.status(), r.body());
        // The cookie value must equal the token from the JSON body, and the ';' after it shows
        // cookie attributes follow.
        assertTrue(r.header("Set-Cookie").startsWith("nova-session=" + r.json().get("token").getAsString() + ";"), r.header("Set-Cookie"));
        Web me = new Web(port);
        // Only the name=value part before the first ';' is sent back, dropping attributes such as
        // Max-Age.
        me.cookie = r.header("Set-Cookie").split(";")[0];
        Web.Res page = me.get("/dashboard");
        assertEquals(200, page.status());
        assertFalse(page.body().contains("nova-login-form"), "logged in, the dashboard itself is served");
        JsonObject who = me.get("/api/owner/me").json();
        assertEquals("owner", who.get("username").getAsString());
        assertEquals("OWNER", who.get("role").getAsString());

        // A form-encoded body gets a redirect rather than JSON; remember=on asks for 30 × 24 ×
        // 3600 = 2,592,000 seconds.
        Web.Res form = anon.post("/dashboard/login", "username=owner&password=" + PASS + "&remember=on");
        assertEquals(302, form.status());
        assertEquals("/dashboard", form.header("Location"));
        assertTrue(form.header("Set-Cookie").contains("Max-Age=" + 30 * 24 * 3600), "remember me: 30-day cookie");
    }

    // W1 rules: a wrong password is refused (JSON 401, form back to ?error=invalid); five failures lock the account for that address.
    @Test
    void badLoginsAreRefusedThenLocked() throws Exception {
        // A separate VIEWER account takes the lockout, so the owner login used by the other tests
        // stays open.
        Web.owner(s).addAdmin("locky", "locky-pass-1", "VIEWER");
        Web anon = new Web(port);
        // Four JSON failures here plus the form failure below make five. The fifth failure locks
        // the account, so the correct password is then answered 429.
        for (int i = 0; i < 4; i++) assertEquals(401, anon.post("/dashboard/login", json("username", "locky", "password", "nope" + i)).status());
        Web.Res form = anon.post("/dashboard/login", "username=locky&password=nope");
        assertEquals("/dashboard?error=invalid", form.header("Location"));
        assertEquals(429, anon.post("/dashboard/login", json("username", "locky", "password", "locky-pass-1")).status());
        // A fresh Web carries no cookie, so this is the no-session case.
        assertEquals(401, new Web(port).get("/api/owner/me").status(), "no session");
    }

    // W1 + W3: enrolling TOTP, then a login needs the authenticator code or a one-shot recovery code; disabling needs password + code.
    @Test
    void twoFactorEnrolAndLogin() throws Exception {
        Web.owner(s).addAdmin("twofa", "twofa-pass-1", "ADMIN");
        Web a = Web.login(port, "twofa", "twofa-pass-1");
        // The setup call returns the secret that Web.totp uses to make current codes; enabling
        // stays off until a valid code is sent.
        String secret = a.post("/api/owner/totp/setup", "{}").json().get("secret").getAsString();
        assertEquals(401, a.post("/api/owner/totp/enable", json("code", "000000")).status());
        Web.Res on = a.post("/api/owner/totp/enable", json("code", Web.totp(secret)));
        assertEquals(200, on.status(), on.body());
        // Only the first recovery code is kept; it is used once and then shown to be spent.
        String recovery = on.json().getAsJsonArray("recovery_codes").get(0).getAsString();
        assertTrue(a.get("/api/owner/totp/status").json().get("enabled").getAsBoolean());

        Web anon = new Web(port);
        JsonObject step1 = anon.post("/dashboard/login", json("username", "twofa", "password", "twofa-pass-1")).json();
        assertTrue(step1.get("totp_required").getAsBoolean());
        assertFalse(step1.has("token"), "no session before the second factor");
        String pending = step1.get("pending_token").getAsString();
        Web.Res bad = anon.post("/api/login/totp-verify", json("pending_token", pending, "code", "000000"));
        assertEquals(401, bad.status());
        // One wrong code leaves 7 attempts on this pending token.
        assertEquals(7, bad.json().get("remaining_attempts").getAsInt());
        Web.Res ok = anon.post("/api/login/totp-verify", json("pending_token", pending, "code", Web.totp(secret)));
        assertEquals(200, ok.status(), ok.body());
        // The successful verify used up the pending token, so the same valid code is refused on a
        // second try.
        assertEquals(401, anon.post("/api/login/totp-verify", json("pending_token", pending, "code", Web.totp(secret))).status(), "pending token is one-shot");

        // Each password step issues a new pending token, which lets the recovery code be tried
        // twice and refused the second time.
        String p2 = anon.post("/dashboard/login", json("username", "twofa", "password", "twofa-pass-1")).json().get("pending_token").getAsString();
        assertEquals(200, anon.post("/api/login/recovery-code", json("pending_token", p2, "code", recovery)).status());
        String p3 = anon.post("/dashboard/login", json("username", "twofa", "password", "twofa-pass-1")).json().get("pending_token").getAsString();
        assertEquals(401, anon.post("/api/login/recovery-code", json("pending_token", p3, "code", recovery)).status(), "recovery code used up");

        Web b = new Web(port);
        // Uses the session created by the successful verify rather than a password login, which
        // would now stop at the TOTP step.
        b.cookie = "nova-session=" + ok.json().get("token").getAsString();
        // Disabling with a valid code but the wrong current password is 403.
        assertEquals(403, b.post("/api/owner/totp/disable", json("current_password", "wrong", "code", Web.totp(secret))).status());
        assertEquals(200, b.post("/api/owner/totp/disable", json("current_password", "twofa-pass-1", "code", Web.totp(secret))).status());
        // Once TOTP is off, the password step returns a session token directly.
        assertTrue(anon.post("/dashboard/login", json("username", "twofa", "password", "twofa-pass-1")).json().has("token"));
    }

    // W2: change the login (all sessions end), then reset it with the RECOVERY.txt code, which is then replaced.
    @Test
    void credentialsChangeAndRecoveryReset() throws Exception {
        // check-default answers without a login; the configured owner login is not the default one
        // at the start.
        assertFalse(new Web(port).get("/api/credentials/check-default").json().get("isDefault").getAsBoolean());
        Web o = Web.owner(s);
        assertTrue(o.get("/api/credentials/self-test").json().get("recoveryCodeConfigured").getAsBoolean());
        String p2 = "changed-pass-" + System.nanoTime();
        Web.Res ch = o.post("/api/credentials/change", json("newPassword", p2));
        assertEquals(200, ch.status(), ch.body());
        // The session that made the change is signed out too, so the new password is proven by a
        // fresh login.
        assertEquals(401, o.get("/api/owner/me").status(), "sessions signed out");
        Web.login(port, "owner", p2);

        Path file = dir.resolve("plugins/NovaSyncPlugin/RECOVERY.txt");
        // The recovery code is read from the config and must also appear in RECOVERY.txt.
        String code = s.plugin().getConfig().getString("dashboard.recovery-code");
        assertTrue(Files.readString(file).contains(code));
        // The reset sets the login back to owner with PASS, the state later tests expect.
        Web.Res reset = new Web(port).post("/api/credentials/reset-with-recovery", json("code", code, "newUsername", "owner", "newPassword", PASS));
        assertEquals(200, reset.status(), reset.body());
        assertFalse(Files.readString(file).contains(code), "a fresh code replaces the used one");
        // The spent code, sent again from the same address, is answered 429.
        assertEquals(429, new Web(port).post("/api/credentials/reset-with-recovery", json("code", code, "newPassword", "x-pass-123")).status());
        Web.owner(s);
    }

    // W2: RESET-LOGIN.txt, picked up by /nova reload, resets the login to admin/changeme (accepted from loopback only).
    @Test
    void resetLoginFile() throws Exception {
        Path flag = dir.resolve("plugins/NovaSyncPlugin/RESET-LOGIN.txt");
        // The file's presence is the trigger, so empty content is enough; /nova reload picks it
        // up.
        Files.writeString(flag, "");
        s.run("nova reload");
        assertFalse(Files.exists(flag), "the flag is consumed");
        assertTrue(new Web(port).get("/api/credentials/check-default").json().get("isDefault").getAsBoolean());
        Web a = Web.login(port, "admin", "changeme");
        // The reset created this admin account; its id is kept to delete it after the owner login
        // is restored.
        long adminId = a.get("/api/owner/me").json().get("id").getAsLong();
        // Renaming to owner with PASS and then deleting the admin makes check-default report false
        // again.
        assertEquals(200, a.post("/api/credentials/change", json("newUsername", "owner", "newPassword", PASS)).status());
        assertEquals(200, Web.owner(s).delete("/api/owner/users/" + adminId).status());
        assertFalse(new Web(port).get("/api/credentials/check-default").json().get("isDefault").getAsBoolean());
    }

    // W2 rules: a change needs a session (with the CSRF header) or the current password, and 12+ characters.
    @Test
    void credentialChangeRefusals() throws Exception {
        Web anon = new Web(port);
        // Without a session, the wrong current password is refused with 403.
        assertEquals(403, anon.post("/api/credentials/change", json("currentPassword", "wrong", "newPassword", "long-enough-pass")).status());
        // noCsrf drops the X-Dashboard-Token header; here that gives 403, while the whitelist
        // route below answers 401.
        assertEquals(403, Web.owner(s).noCsrf().post("/api/credentials/change", json("newPassword", "long-enough-pass")).status());
        assertEquals(400, Web.owner(s).post("/api/credentials/change", json("newPassword", "short")).status());
        // A non-owner ADMIN session is refused even with the header and a long enough password.
        Web admin = Web.owner(s).admin("credadmin", "ADMIN");
        assertEquals(403, admin.post("/api/credentials/change", json("newPassword", "long-enough-pass")).status(), "only an owner's session changes the login");
        Web.owner(s);
    }

    // W2: forgot-password queues a mail to dashboard.recovery-email over SMTP, once an hour per address, with the same answer every time.
    @Test
    void forgotPasswordMailsTheRecoveryAddress() throws Exception {
        // Two requests from the same address: the bodies match, so the answer does not show the
        // throttle. The audit rows in id order show one queued and one throttled.
        Web.Res first = new Web(port).post("/api/credentials/forgot-password", "{}");
        Web.Res second = new Web(port).post("/api/credentials/forgot-password", "{}");
        assertEquals(200, first.status());
        assertEquals(first.body(), second.body());
        assertEquals(List.of("forgot_password_queued", "forgot_password_throttled"),
                Web.column(s.plugin(), "SELECT action FROM ns_admin_audit WHERE action LIKE 'forgot_password%' ORDER BY id"));
    }

    // W3: my account: profile, password change (ends my other sessions), username, session list and revoke, login history, MC link.
    @Test
    void myAccount() throws Exception {
        Web.owner(s).addAdmin("acct", "acct-pass-1", "MODERATOR");
        // Two sessions of one account; changing the password from me revokes the other one, so
        // sessions_revoked is 1.
        Web other = Web.login(port, "acct", "acct-pass-1"), me = Web.login(port, "acct", "acct-pass-1");
        assertEquals("MODERATOR", me.get("/api/owner/me").json().get("role").getAsString());
        assertEquals(403, me.put("/api/owner/me/password", json("current_password", "nope", "new_password", "acct-pass-long-2")).status());
        Web.Res pw = me.put("/api/owner/me/password", json("current_password", "acct-pass-1", "new_password", "acct-pass-long-2"));
        assertEquals(1, pw.json().get("sessions_revoked").getAsInt());
        assertEquals(401, other.get("/api/owner/me").status());
        assertEquals(200, me.put("/api/owner/me/username", json("current_password", "acct-pass-long-2", "new_username", "acct2")).status());
        assertEquals("acct2", me.get("/api/owner/me").json().get("username").getAsString());

        // A third session is opened after the rename. The loop keeps the last entry that is not
        // the current session, and its deletion ends the third session, as checked below.
        Web third = Web.login(port, "acct2", "acct-pass-long-2");
        String otherPrefix = null;
        for (var e : me.get("/api/owner/me/sessions").json().getAsJsonArray("sessions"))
            if (!e.getAsJsonObject().get("is_current").getAsBoolean()) otherPrefix = e.getAsJsonObject().get("token_prefix").getAsString();
        assertEquals(200, me.delete("/api/owner/me/sessions/" + otherPrefix).status());
        assertEquals(401, third.get("/api/owner/me").status());
        assertTrue(me.get("/api/owner/me/login-history").json().getAsJsonArray("history").size() > 0);
        assertEquals("Steve", me.put("/api/owner/me/mc-link", json("mc_name", "Steve")).json().get("mc_name").getAsString());
        assertEquals("Steve", me.get("/api/owner/me").json().get("mc_name").getAsString());
    }

    // W3 rules: the owner that the configured login names changes password and name on My account; the old ones no longer log in.
    @Test
    void myAccountChangesReachTheConfiguredLogin() throws Exception {
        Web o = Web.owner(s);
        String p2 = "own-pass-long-" + System.nanoTime();
        // Changing the owner password on My account also changes the configured login, so PASS is
        // refused afterwards.
        assertEquals(200, o.put("/api/owner/me/password", json("current_password", PASS, "new_password", p2)).status());
        assertEquals(401, new Web(port).post("/dashboard/login", json("username", "owner", "password", PASS)).status());
        assertEquals(200, o.put("/api/owner/me/username", json("current_password", p2, "new_username", "owner2")).status());
        assertEquals(401, new Web(port).post("/dashboard/login", json("username", "owner", "password", p2)).status());
        Web o2 = Web.login(port, "owner2", p2);
        // The name goes back first while p2 is still the password, then the password goes back to
        // PASS.
        assertEquals(200, o2.put("/api/owner/me/username", json("current_password", p2, "new_username", "owner")).status());
        assertEquals(200, o2.put("/api/owner/me/password", json("current_password", p2, "new_password", PASS)).status());
        Web.owner(s);
    }

    // W4: the sole owner hands ownership to an admin (password + typed name; every session of both ends), who hands it back.
    @Test
    void transferOwnership() throws Exception {
        // addAdmin returns the new admin's id, used as target_admin_id.
        long heir = Web.owner(s).addAdmin("heir", "heir-pass-1", "ADMIN");
        Web o = Web.owner(s);
        long ownerId = o.get("/api/owner/me").json().get("id").getAsLong();
        // heir is not the owner, so its transfer attempt is 403.
        assertEquals(403, Web.login(port, "heir", "heir-pass-1").post("/api/owner/transfer-ownership",
                json("current_password", "heir-pass-1", "target_admin_id", ownerId, "confirm_username", "owner")).status());
        // confirm_username must match the target's name (400); a wrong password is 403.
        assertEquals(400, o.post("/api/owner/transfer-ownership", json("current_password", PASS, "target_admin_id", heir, "confirm_username", "someone")).status());
        assertEquals(403, o.post("/api/owner/transfer-ownership", json("current_password", "wrong", "target_admin_id", heir, "confirm_username", "heir")).status());
        Web.Res t = o.post("/api/owner/transfer-ownership", json("current_password", PASS, "target_admin_id", heir, "confirm_username", "heir"));
        assertEquals(200, t.status(), t.body());
        // The transfer ended the old owner's session.
        assertEquals(401, o.get("/api/owner/me").status());
        // A new login as owner now reports the demoted role ADMIN.
        assertEquals("ADMIN", Web.owner(s).get("/api/owner/me").json().get("role").getAsString());
        Web h = Web.login(port, "heir", "heir-pass-1");
        assertEquals("OWNER", h.get("/api/owner/me").json().get("role").getAsString());
        // Ownership is handed back so later tests run as OWNER.
        assertEquals(200, h.post("/api/owner/transfer-ownership", json("current_password", "heir-pass-1", "target_admin_id", ownerId, "confirm_username", "owner")).status());
        assertEquals("OWNER", Web.owner(s).get("/api/owner/me").json().get("role").getAsString());
    }

    // [WEB] sessions: 30 idle minutes end a session, a "remember me" one lasts 7 idle days; each request restarts the idle clock.
    @Test
    void sessionIdleWindow() throws Exception {
        Web plain = Web.owner(s);
        // The remembered session gets the 7-day idle window; plain above has the 30-minute one.
        Web.Res r = new Web(port).post("/dashboard/login", json("username", "owner", "password", PASS, "remember", true));
        Web kept = new Web(port);
        kept.cookie = "nova-session=" + r.json().get("token").getAsString();
        // Both sessions are backdated 31 minutes; substring(13) strips "nova-session=", which is
        // 13 characters.
        Web.column(s.plugin(), "UPDATE dashboard_sessions SET last_activity_at = datetime('now', '-31 minutes') WHERE token IN (?, ?)",
                plain.cookie.substring(13), kept.cookie.substring(13));
        // 31 idle minutes exceed the plain 30-minute window but not the remembered 7 days.
        assertEquals(401, plain.get("/api/owner/me").status());
        assertEquals(200, kept.get("/api/owner/me").status());
        // The successful request restarted the idle clock, so the SQLite comparison against one
        // minute ago yields 1.
        assertEquals(List.of("1"), Web.column(s.plugin(),
                "SELECT last_activity_at > datetime('now', '-1 minutes') FROM dashboard_sessions WHERE token = ?", kept.cookie.substring(13)));
    }

    // [WEB] auth: no credentials 401, a wrong key 401, api.key passes; a session's write needs X-Dashboard-Token.
    @Test
    void apiKeyAndCsrfHeader() throws Exception {
        // The whitelist list serves as a protected route: no credentials and a wrong key both give
        // 401.
        assertEquals(401, new Web(port).get("/api/whitelist/list").status());
        assertEquals(401, Web.key(port, "wrong").get("/api/whitelist/list").status());
        assertEquals(200, Web.key(port, KEY).get("/api/whitelist/list").status());
        Web o = Web.owner(s);
        // A session write without X-Dashboard-Token is 401; with the header it passes.
        assertEquals(401, o.noCsrf().post("/api/whitelist/reject", json("name", "Nobody")).status());
        assertEquals(200, o.post("/api/whitelist/reject", json("name", "Nobody")).status());
        // Only "not 401" is checked, since the key passes auth without the header whatever the
        // reject itself answers.
        assertNotEquals(401, Web.key(port, KEY).noCsrf().post("/api/whitelist/reject", json("name", "Nobody")).status(), "an API key needs no CSRF header");
    }
}
