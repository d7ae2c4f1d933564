package com.cyririo.sync;

import static com.cyririo.sync.MiscSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpServicesStandin;

/** Timers and event logs: telemetry, the server directory, watchdogs, TPS sampling, the event log, compat scan, Geyser retry, DB and whitelist housekeeping, API caches, shutdown. */
class HousekeepingJobsTest {
    @TempDir static Path dir;
    static TestServer s;
    static HttpServicesStandin st;
    static Logs logs;
    /**
     * This is the offline-mode UUID Bukkit derives from "OfflinePlayer:" plus the name, so it
     * matches the entry "whitelist add Temporary" creates.
     */
    static final UUID TEMP = UUID.nameUUIDFromBytes("OfflinePlayer:Temporary".getBytes());

    @BeforeAll
    static void boot() throws Exception {
        // Port 0 takes any free port; port() reports the one chosen.
        st = new HttpServicesStandin(0);
        st.start();
        String base = "http://127.0.0.1:" + st.port();
        Path geyserLog = dir.resolve("geyser.log");
        // The seeded warning line is what GeyserBootRetry finds in geyserBootRetryCountsAttempt.
        Files.writeString(geyserLog, "[Geyser-Spigot] Unable to set up encryption, skins may not load: java.io.IOException\n");
        logs = new Logs();
        // A warn-percent of 0 and a sustain of 0 make the watchdog warn on its first poll. A delay
        // of 3600 s keeps the Geyser restart from happening during the run. A retention of 1 day
        // makes the 10-day-old event due for purging.
        s = TestServer.start(dir, TestServer.config("telemetry.enabled", true, "telemetry.api-url", base + "/telemetry",
            "link.share-enabled", true, "link.hub-url", base + "/link", "link.name", "Misc Test Server",
            "logging.railway-url", base + "/analytics", "logging.discord-webhook", base + "/discord",
            "memory-watchdog.poll-interval-seconds", 2, "memory-watchdog.warn-percent", 0, "memory-watchdog.sustain-seconds", 0,
            "dashboard.tps-sampling-seconds", 1, "internal.db-maintenance.retention.server-events-days", 1,
            "geyser-boot-retry.check-delay-seconds", 1, "geyser-boot-retry.delay-seconds", 3600, "geyser-boot-retry.log-file", geyserLog.toString(),
            "economy.earn.achievements.enabled", true, "economy.earn.achievements.rewards.story/mine_diamond", 25.0));
        Connection c = s.plugin().getDatabaseManager().getConnection();
        // The connection belongs to the plug-in and is locked while this test uses it.
        synchronized (c) {
            try (Statement q = c.createStatement()) {
                q.executeUpdate("INSERT INTO server_events (type, player, details, timestamp) VALUES ('old_event', 'Old', 'x', datetime('now', '-10 days'))");
            }
        }
        // An entry that has expired before the first whitelist sweep (one minute after boot).
        s.run("whitelist add Temporary");
        // expiresAt is epoch millis sent as a string, one second in the past.
        var r = http(s, "POST", "/api/whitelist/set-expiry", "{\"uuid\":\"" + TEMP + "\",\"expiresAt\":\"" + (System.currentTimeMillis() - 1000) + "\"}");
        assertEquals(200, r.statusCode(), r.body());
    }

    @AfterAll // U16: shutdown unregisters from the directory, closes the API port and disables the plug-in
    static void stop() throws Exception {
        // The server closes before the standin stops, so its unregister call still reaches the
        // standin; the checks below read what was recorded.
        s.close();
        logs.close();
        st.stop();
        assertFalse(s.plugin().isEnabled());
        assertEquals(1, sent(st, "/link/api/link/unregister").size(), st.received()::toString);
        // Once the API port is closed, connecting is refused and throws an IOException.
        assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", s.apiPort).close());
        assertEquals(List.of(), s.problems);
    }

    @Test // U3: the first telemetry heartbeat (after a minute) carries the saved server id and counts, no names
    void telemetryHeartbeat() throws Exception {
        assertTrue(waitFor(90, () -> !sent(st, "/telemetry").isEmpty()));
        String body = sent(st, "/telemetry").get(0), id = s.plugin().getConfig().getString("telemetry.server-id");
        // 36 is the length of a UUID in its usual text form.
        assertEquals(36, id.length());
        assertTrue(body.contains("\"serverId\":\"" + id + "\"") && body.contains("\"playerCount\":"), body);
        // The heartbeat may carry counts only; a name such as Logan from the event-log test must
        // not appear.
        assertFalse(body.contains("Logan"), body);
    }

    @Test // U4: registers with the directory, and a join (past the 2 s debounce) sends an extra heartbeat with the new count
    void serverDirectoryRegisterAndHeartbeat() throws Exception {
        assertTrue(waitFor(15, () -> !sent(st, "/link/api/link/register").isEmpty()));
        assertTrue(sent(st, "/link/api/link/register").get(0).contains("\"name\":\"Misc Test Server\""));
        // Waiting past the 2 s debounce keeps the join's heartbeat from being folded into an
        // earlier one.
        Thread.sleep(2_100);
        s.run("join Linker");
        assertTrue(waitFor(10, () -> sent(st, "/link/api/link/heartbeat").stream().anyMatch(b -> b.contains("\"playerCount\":1"))),
            st.received()::toString);
        s.run("quit Linker");
    }

    @Test // U5: the memory watchdog samples heap and world census and warns above warn-percent
    void memoryWatchdogWarns() throws Exception {
        assertTrue(waitFor(15, () -> logs.has("[MemWatchdog] Heap")));
        assertTrue(waitFor(15, () -> {
            try { return get(s, "/api/performance").contains("\"name\":\"online-players\""); } catch (Exception e) { return false; }
        }));
    }

    @Test // U6: TPS samples are recorded on the configured cadence
    void tpsSamplesRecorded() throws Exception {
        assertTrue(waitFor(10, () -> {
            // (?s) lets . match line breaks; the pattern requires at least one TPS sample in the
            // array.
            try { return get(s, "/api/analytics?hours=1").matches("(?s).*\"tps\":\\[\\{.*"); } catch (Exception e) { return false; }
        }));
    }

    @Test // U7: joins, chat and quits go to the console buffer, the DB, the analytics endpoint and Discord; whitelist rejects are pending
    void serverEventLog() throws Exception {
        s.run("join Logan").run("Logan: hello there").run("quit Logan");
        assertTrue(waitFor(10, () -> sent(st, "/analytics").stream().anyMatch(b -> b.contains("player_leave") && b.contains("Logan"))));
        assertTrue(sent(st, "/analytics").stream().anyMatch(b -> b.contains("\"type\":\"player_chat\"") && b.contains("hello there")));
        assertTrue(waitFor(10, () -> sent(st, "/discord").stream().anyMatch(b -> b.contains("**Logan**"))));
        String console = get(s, "/api/console");
        assertTrue(console.contains("[+] Logan") && console.contains("<Logan> hello there"), console);
        assertTrue(waitFor(10, () -> {
            try { return get(s, "/api/analytics?hours=1").contains("\"player\":\"Logan\""); } catch (Exception e) { return false; }
        }));
        // With the whitelist on, Outsider is rejected and ends up in the pending list.
        s.run("whitelist on").run("join Outsider").run("whitelist off");
        assertNull(s.player("Outsider"));
        assertTrue(get(s, "/api/whitelist/pending").contains("\"name\":\"Outsider\""));
    }

    @Test // U8: the compatibility scan after server load reports what the environment lacks (here: the Java version rule)
    void compatScanAfterLoad() throws Exception {
        Path issues = dir.resolve("plugins/NovaSyncPlugin/compat-issues.txt");
        // The rule is Java 21: older runtimes must log the warning and write the issues file.
        if (Runtime.version().feature() < 21) {
            assertTrue(waitFor(20, () -> logs.has("[Compat] WARN: Java " + Runtime.version().feature())));
            assertTrue(Files.readString(issues).startsWith("java_version_too_low\tWARN"));
        } else {
            assertTrue(waitFor(20, () -> logs.has("[CompatSubsystem] enabled")));
            // This gives the scan time to run, so the file's absence shows it found nothing.
            Thread.sleep(12_000);
            assertFalse(Files.exists(issues));
        }
    }

    @Test // U10: Geyser's encryption failure in the log schedules a restart and counts the attempt
    void geyserBootRetryCountsAttempt() throws Exception {
        assertTrue(waitFor(10, () -> logs.has("[GeyserBootRetry] Geyser EncryptionUtils static-init warning detected (prior attempts=0")));
        assertTrue(waitFor(5, () -> {
            // The attempt counter is written into config.yml, so it outlasts a restart.
            try { return Files.readString(dir.resolve("plugins/NovaSyncPlugin/config.yml")).contains("attempt: 1"); } catch (Exception e) { return false; }
        }));
        assertTrue(s.plugin().isEnabled(), "restart waits delay-seconds");
    }

    @Test // U12: DB maintenance (first run after a minute) purges server events past their retention
    void dbMaintenancePurgesOldEvents() throws Exception {
        // 90 s covers the first maintenance run a minute after boot.
        assertTrue(waitFor(90, () -> logs.has("[DB-Maintenance] purged")));
        Connection c = s.plugin().getDatabaseManager().getConnection();
        synchronized (c) {
            try (Statement q = c.createStatement(); ResultSet r = q.executeQuery("SELECT COUNT(*) FROM server_events WHERE type = 'old_event'")) {
                assertEquals(0, r.getInt(1));
            }
        }
    }

    @Test // U13: an expired whitelist entry is removed from whitelist.json by the minute sweep
    void whitelistEntryExpires() throws Exception {
        assertTrue(waitFor(90, () -> !s.main.server.isWhitelisted(TEMP)));
        assertFalse(Files.readString(dir.resolve("whitelist.json")).contains(TEMP.toString()));
        assertTrue(logs.has("[Whitelist] Auto-expired 1 entries"));
    }

    @Test // O1: an advancement with a configured reward pays once per player and is logged
    void achievementRewardPaidOnce() throws Exception {
        s.run("join Achiever");
        CraftPlayer p = s.player("Achiever");
        Advancement diamond = () -> NamespacedKey.minecraft("story/mine_diamond");
        // Firing the advancement twice checks that the reward is paid only once.
        for (int i = 0; i < 2; i++)
            s.main.server.getScheduler().runAndWait(() -> { s.main.server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(p, diamond)); return null; });
        // The configured 25.0 shows as "+$25.00".
        assertTrue(TestServer.await(() -> p.getReceived().stream().anyMatch(m -> m.startsWith("Achievement reward: +$25.00"))), p.getReceived()::toString);
        assertEquals(1, p.getReceived().stream().filter(m -> m.startsWith("Achievement reward")).count());
        assertTrue(get(s, "/api/console").matches("(?s).*\\[ADV\\] Achiever: [^\"]*story/mine_diamond.*"));
        s.run("quit Achiever");
    }

    @Test // U14 + H8: the health and players caches, with each player's platform (Bedrock by Floodgate's "." prefix)
    void apiCachesWithPlatform() throws Exception {
        // The leading "." is the Floodgate prefix that marks a Bedrock player.
        s.run("join JavaJoe").run("join .BedBob");
        assertTrue(waitFor(10, () -> {
            try {
                String p = get(s, "/api/players");
                return p.matches("(?s).*\"name\":\"\\.BedBob\"[^}]*\"platform\":\"Bedrock\".*") && p.matches("(?s).*\"name\":\"JavaJoe\"[^}]*\"platform\":\"Java\".*");
            } catch (Exception e) { return false; }
        }));
        assertTrue(get(s, "/api/health").contains("\"status\":\"ok\""));
        s.run("quit JavaJoe").run("quit .BedBob");
    }
}
