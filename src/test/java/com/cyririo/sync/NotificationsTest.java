package com.cyririo.sync;

import static com.cyririo.sync.MiscSupport.sent;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpServicesStandin;
import standin.SmtpStandin;

/** Area 9: e-mail over STARTTLS, the notification router (Discord, e-mail, per-admin targets, audit), WhatsApp while not set up or muted, the event hooks. */
class NotificationsTest {
    /**
     * nanoTime gives each run its own owner password.
     */
    static final String PASS = "owner-pass-" + System.nanoTime();
    @TempDir static Path dir;
    static TestServer s;
    static SmtpStandin smtp;
    static HttpServicesStandin services;
    static SSLContext previousDefault;
    static MiscSupport.Logs logs;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        File ks = dir.resolve("smtp.p12").toFile();
        smtp = new SmtpStandin(0, SmtpStandin.tls(ks, "changeit"));
        smtp.start();
        // EmailSender takes the JVM's default TLS context: make it trust the stand-in's certificate.
        KeyStore p12 = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { p12.load(in, "changeit".toCharArray()); }
        trust.load(null, null);
        trust.setCertificateEntry("smtp", p12.getCertificate("smtp"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        // setDefault is JVM-wide. The previous context is kept so stop can restore it for other
        // test classes.
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(ctx);
        services = new HttpServicesStandin(0);
        services.start();
        logs = new MiscSupport.Logs();
        s = TestServer.start(dir.resolve("server"), Map.ofEntries(Map.entry("dashboard.username", "owner"), Map.entry("dashboard.password", PASS),
                Map.entry("dashboard.smtp.enabled", true), Map.entry("dashboard.smtp.host", "127.0.0.1"), Map.entry("dashboard.smtp.port", smtp.port()),
                Map.entry("dashboard.smtp.username", "mailer"), Map.entry("dashboard.smtp.password", "mail-pass"),
                Map.entry("dashboard.smtp.from", "nova@example.test"), Map.entry("dashboard.recovery-email", "owner@example.test"),
                Map.entry("logging.discord-webhook", "http://127.0.0.1:" + services.port() + "/discord"),
                Map.entry("logging.discord-notify-on.dashboard-login", false),
                Map.entry("whatsapp.enabled", true), Map.entry("whatsapp.phone", "+10000000000")));
        port = s.apiPort;
    }

    @AfterAll
    static void stop() {
        try { s.close(); } finally { smtp.stop(); services.stop(); logs.close(); SSLContext.setDefault(previousDefault); }
        assertEquals(List.of(), s.problems);
    }

    static Web owner() throws Exception { return Web.login(port, "owner", PASS); }

    /** Edits config.yml as an admin would (each dashboard login re-reads the file). */
    static void config(String key, Object value) {
        // Takes effect at the next dashboard login, which re-reads the saved file.
        s.plugin().getConfig().set(key, value);
        s.plugin().saveConfig();
    }

    static SmtpStandin.Message mailTo(String to, String part) throws InterruptedException {
        // await only reports success, so the matching message is looked up again to return it.
        assertTrue(TestServer.await(() -> smtp.messages().stream().anyMatch(m -> m.to().contains("<" + to + ">") && m.data().contains(part))),
                () -> smtp.messages().toString());
        return smtp.messages().stream().filter(m -> m.to().contains("<" + to + ">") && m.data().contains(part)).findFirst().orElseThrow();
    }

    static JsonObject audit(Web w, String key, String part) throws Exception {
        for (JsonElement e : w.get("/api/notifications/audit").arr()) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("eventKey").getAsString().equals(key) && o.get("message").getAsString().contains(part)) return o;
        }
        throw new AssertionError(key + " / " + part + " not audited");
    }

    // N3: the dashboard's test mail goes out over STARTTLS with AUTH LOGIN, From built from from-name and the sender address.
    @Test
    void testMailOverStartTls() throws Exception {
        Web.Res r = owner().post("/api/email/test", json("to", "ops@example.test"));
        assertEquals(200, r.status(), r.body());
        SmtpStandin.Message m = mailTo("ops@example.test", "Subject: NovaSync test e-mail");
        assertEquals("mailer", m.user());
        assertEquals("<nova@example.test>", m.from());
        assertTrue(m.data().contains("From: NovaSync <nova@example.test>"), m.data());
        assertTrue(m.data().contains("This is a test e-mail from the NovaSync dashboard."));
    }

    // N3 rules: an address without @ is refused; a server that offers no STARTTLS gets no mail (the client never falls back to plain text).
    @Test
    void mailRefusals() throws Exception {
        Web.Res r = owner().post("/api/email/test", json("to", "no-at-sign"));
        assertEquals(502, r.status());
        assertEquals("bad address: no-at-sign", r.json().get("error").getAsString());
        SmtpStandin plain = new SmtpStandin(0, null);
        plain.start();
        config("dashboard.smtp.port", plain.port());
        try {
            r = owner().post("/api/email/test", json("to", "ops@example.test"));
            assertEquals(502, r.status());
            // The refusal surfaces as a 454 reply in the error text.
            assertTrue(r.json().get("error").getAsString().contains("454"), r.body());
            assertEquals(List.of(), plain.messages());
        } finally {
            config("dashboard.smtp.port", smtp.port());
            plain.stop();
        }
    }

    // N2: a failed dashboard login goes to the Discord webhook and the recovery e-mail (both on by default for it), is audited, and WhatsApp (not set up) is skipped.
    @Test
    void failedLoginIsRoutedAndAudited() throws Exception {
        assertEquals(401, new Web(port).post("/dashboard/login", json("username", "intruder", "password", "x")).status());
        assertTrue(TestServer.await(() -> sent(services, "/discord").stream().anyMatch(b -> b.contains("*FAILED login*: intruder"))));
        assertTrue(mailTo("owner@example.test", "FAILED login: intruder").data().contains("Subject: Nova Alert: dashboard login failed"));
        Web o = owner();
        JsonObject a = audit(o, "dashboard-login-failed", "intruder");
        assertTrue(a.get("outcome").getAsString().startsWith("discord:sent email:sent"), a.toString());
        assertEquals("whatsapp:disabled (whatsapp.enabled or creds missing)", audit(o, "dashboard-login-failed (wa)", "intruder").get("outcome").getAsString());
        assertTrue(logs.has("[WhatsApp] Enabled but phone or apikey is empty"));
    }

    // N2 rules: an admin's own Discord and e-mail targets get the events their categories name, even with the server-wide flag off; others don't.
    @Test
    void perAdminTargetsFollowTheirCategories() throws Exception {
        String hook = "http://127.0.0.1:" + services.port() + "/discord?admin=owner";
        Web o = owner();
        assertEquals(200, o.post("/api/me/notifications", json("channel", "discord", "target", hook, "categories", "[\"dashboard-login\"]")).status());
        assertEquals(200, o.post("/api/me/notifications", json("channel", "email", "target", "me@example.test", "categories", "[\"dashboard-login-failed\"]")).status());
        Web again = owner();
        assertTrue(TestServer.await(() -> services.received().stream().anyMatch(r -> r.uri().equals("/discord?admin=owner") && r.body().contains("*Dashboard login:* owner"))));
        assertEquals("discord:off email:off per-admin:1", audit(again, "dashboard-login", "*Dashboard login:* owner").get("outcome").getAsString());
        assertFalse(services.received().stream().anyMatch(r -> r.uri().equals("/discord") && r.body().contains("*Dashboard login:*")), "the server-wide flag is off");

        assertEquals(401, new Web(port).post("/dashboard/login", json("username", "prowler", "password", "x")).status());
        mailTo("me@example.test", "FAILED login: prowler");
        // Waiting after the expected mail gives any stray Discord post time to arrive before
        // asserting it is absent.
        Thread.sleep(500);
        assertFalse(services.received().stream().anyMatch(r -> r.uri().equals("/discord?admin=owner") && r.body().contains("prowler")));
        // Both targets are removed so later tests see only server-wide routing.
        o.delete("/api/me/notifications?channel=email");
        o.delete("/api/me/notifications?channel=discord");
    }

    // Hooks: a console ban (where it is published to the global ban list) reaches the Discord route; on by default.
    // (A whitelist add, found by the admin-state diff task of a networked node, is checked in CrossServerPlayerTest.)
    @Test
    void consoleBanReachesDiscord() throws Exception {
        s.run("ban Mallory griefing");
        // The webhook body is JSON, so the newline appears there as a backslash followed by n.
        assertTrue(MiscSupport.waitFor(10, () -> sent(services, "/discord").stream().anyMatch(b -> b.contains("*BAN:* Mallory\\nby Console — griefing"))));
    }

    // N1 rule: with whatsapp.notify-on.mute-all nothing is routed anywhere, only the mute is audited.
    @Test
    void muteAllSilencesEveryChannel() throws Exception {
        // Restored in finally; other tests expect routing unmuted.
        config("whatsapp.notify-on.mute-all", true);
        try {
            assertEquals(401, new Web(port).post("/dashboard/login", json("username", "muffled", "password", "x")).status());
            assertEquals("muted (whatsapp.notify-on.mute-all)", audit(owner(), "dashboard-login-failed", "muffled").get("outcome").getAsString());
            Thread.sleep(500);
            assertFalse(sent(services, "/discord").stream().anyMatch(b -> b.contains("muffled")));
            assertFalse(smtp.messages().stream().anyMatch(m -> m.data().contains("muffled")));
        } finally {
            config("whatsapp.notify-on.mute-all", false);
        }
    }
}
