package com.cyririo.sync;

import static com.cyririo.sync.MiscSupport.sent;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpServicesStandin;

/** Area 11, as far as the unlicensed state goes: the trial grant, keys sent to a validation service that refuses them, grace, what the state reports. */
class LicenceTest {
    /**
     * The nanoTime suffix makes the password different on each run.
     */
    static final String PASS = "owner-pass-" + System.nanoTime();
    @TempDir static Path dir;
    static TestServer s;
    static HttpServicesStandin services;
    static String bootKey;

    @BeforeAll
    static void start() throws Exception {
        services = new HttpServicesStandin(0);
        services.start();
        String base = "http://127.0.0.1:" + services.port();
        s = TestServer.start(dir, Map.of("dashboard.username", "owner", "dashboard.password", PASS, "license.validate-url", base + "/license",
                "network.enabled", true, "network.key", "licence-test-net-key", "network.hub-url", base + "/hub"));
        // The key is read right after boot, before other tests activate or clear one.
        bootKey = s.plugin().getCredential("license.key", "");
        // The first heartbeat carries the licensed flag that trialKeyIsSentAndRefused checks.
        assertTrue(TestServer.await(() -> !sent(services, "/hub/heartbeat").isEmpty()), "first heartbeat");
    }

    @AfterAll
    static void stop() {
        try { s.close(); } finally { services.stop(); }
        assertEquals(List.of(), s.problems);
    }

    static Web owner() throws Exception { return Web.login(s.apiPort, "owner", PASS); }

    static boolean requested(String part) throws InterruptedException { return TestServer.await(() -> sent(services, "/license").stream().anyMatch(b -> b.contains(part))); }

    // L2 + L1: the first boot writes the 6-month trial key; it is sent with the fingerprint and refused, so the server reports itself unlicensed yet serves everything.
    @Test
    void trialKeyIsSentAndRefused() throws Exception {
        assertEquals("TRIAL-AUTO-6MONTH", bootKey);
        assertEquals("6month", s.plugin().getConfig().getString("license.tier"));
        LocalDateTime expires = LocalDateTime.parse(s.plugin().getConfig().getString("license.expires"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // DAYS.between counts whole days. The expiry was set at boot, a moment before now, so 180
        // days shrinks to 179.
        assertEquals(179, ChronoUnit.DAYS.between(LocalDateTime.now(), expires));
        Web o = owner();
        String fingerprint = o.get("/api/license/status").json().get("fingerprint").getAsString();
        // The body is matched exactly: key, fingerprint and pluginVersion in that order.
        assertTrue(requested("{\"key\":\"TRIAL-AUTO-6MONTH\",\"fingerprint\":\"" + fingerprint + "\",\"pluginVersion\":\"" + s.plugin().getDescription().getVersion() + "\"}"));
        assertTrue(sent(services, "/hub/heartbeat").get(0).contains("\"licensed\":false"));
        assertEquals(200, o.get("/api/health").status());
    }

    // L5 + L1: an activated key (here one of no known format) is stored, still sent to the validation URL, refused and cached; the state stays free.
    @Test
    void activatedKeyIsRefused() throws Exception {
        // The spaces are there to show the stored and sent key is trimmed.
        JsonObject st = owner().post("/api/license/activate", json("key", "  NOT-A-LICENCE-KEY ")).json();
        // The masked form keeps the first 5 characters and the last 3, with four stars between.
        assertEquals("NOT-A****KEY", st.get("maskedKey").getAsString());
        assertFalse(st.get("valid").getAsBoolean());
        assertEquals("expired", st.get("tier").getAsString());
        assertTrue(requested("\"key\":\"NOT-A-LICENCE-KEY\""));
        assertTrue(TestServer.await(() -> {
            // The refusal is cached as {"valid":false} in row 1.
            try { return Web.column(s.plugin(), "SELECT response FROM license_info WHERE id = 1").equals(List.of("{\"valid\":false}")); }
            catch (Exception e) { return false; }
        }));
        assertFalse(owner().get("/api/license/status").json().get("valid").getAsBoolean());
    }

    // L1 rules: without a key the 180-day grace counts as valid and a refusal does not end it; once first boot is older than that, the state is expired.
    @Test
    void graceOnlyWithoutKeyAndUntilItRunsOut() throws Exception {
        Web o = owner();
        JsonObject st = o.post("/api/license/clear", "{}").json();
        assertEquals("limited-grace", st.get("tier").getAsString());
        assertTrue(st.get("valid").getAsBoolean());
        assertTrue(st.get("graceDaysRemaining").getAsInt() > 170);
        assertTrue(requested("\"key\":\"\""));
        // This gives the refusal of the empty key time to arrive, to show it does not end grace.
        Thread.sleep(500);
        assertEquals("limited-grace", o.get("/api/license/status").json().get("tier").getAsString());

        String firstBoot = Web.column(s.plugin(), "SELECT first_boot FROM license_info WHERE id = 1").get(0);
        // Moving first boot 200 days back passes the 180-day grace.
        Web.column(s.plugin(), "UPDATE license_info SET first_boot = ? WHERE id = 1", Instant.now().minus(200, ChronoUnit.DAYS).toString());
        try {
            st = o.post("/api/license/clear", "{}").json();
            assertEquals("expired", st.get("tier").getAsString());
            assertFalse(st.get("valid").getAsBoolean());
            // Once grace has run out, graceDaysRemaining reports -1.
            assertEquals(-1, st.get("graceDaysRemaining").getAsInt());
        } finally {
            // first_boot is restored so later tests still run inside grace.
            Web.column(s.plugin(), "UPDATE license_info SET first_boot = ? WHERE id = 1", firstBoot);
        }
    }
}
