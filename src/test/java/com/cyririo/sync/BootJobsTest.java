package com.cyririo.sync;

import static com.cyririo.sync.MiscSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the start does once: config migrations and repairs, first-boot secrets, the credential store, config validation, locales, pins. */
class BootJobsTest {
    @TempDir static Path dir;
    static TestServer s;
    static Logs logs;
    static Path data, geyser;

    @BeforeAll
    static void boot() throws Exception {
        data = Files.createDirectories(dir.resolve("plugins/NovaSyncPlugin"));
        geyser = Files.createDirectories(dir.resolve("plugins/Geyser-Spigot")).resolve("config.yml");
        // The trailing comments must survive the patch; changed lines get two spaces before "#".
        Files.writeString(geyser, "bedrock:\n  cooldown-type: title  # shown on join\nnotify-on-server-startup: true # keep\n");
        // A day-old backup holding real credentials; it is the newest one holding them, so it is
        // the one restored.
        Path bak = Files.writeString(data.resolve("config.yml.bak-0.9.0"), "dashboard:\n  password: Keeper-Pass-77\n  username: keeper\n");
        Files.setLastModifiedTime(bak, FileTime.fromMillis(System.currentTimeMillis() - 86_400_000L));
        Files.createDirectories(data.resolve("private"));
        // A plaintext legacy file; boot must fold it into the encrypted store and delete it.
        Files.writeString(data.resolve("private/credentials.json"), "{\"whatsapp.apikey\":\"wa-legacy-key\"}");
        Files.createDirectories(data.resolve("lang"));
        Files.writeString(data.resolve("lang/en.lang"), "# test\nmisc.greeting=Hello {0}, from the data folder\n");
        logs = new Logs();
        // last-version 1.0.0 is older than the plugin, which triggers the migration and the
        // config.yml.bak-1.0.0 backup. The peer without a scheme feeds the validation report.
        s = TestServer.start(dir, Map.of("api.key", TestServer.KEY, "internal.last-version", "1.0.0", "network.peers", List.of("127.0.0.1:9"),
            "security.cert-pins.pinned.example.test", "AAAA,BBBB"));
    }

    @AfterAll
    static void stop() {
        s.close();
        logs.close();
        assertEquals(List.of(), s.problems);
    }

    static String config() throws Exception { return Files.readString(data.resolve("config.yml")); }

    @Test // U15: Geyser's config is patched and the config of an older version is backed up before the version stamp moves
    void configMigrations() throws Exception {
        String g = Files.readString(geyser);
        assertTrue(g.contains("  cooldown-type: disabled  # shown on join") && g.contains("notify-on-server-startup: false  # keep"), g);
        // The backup is named after the old version and still holds the old stamp.
        assertTrue(Files.readString(data.resolve("config.yml.bak-1.0.0")).contains("last-version: 1.0.0"));
        assertEquals(s.plugin().getDescription().getVersion(), s.plugin().getConfig().getString("internal.last-version"));
    }

    @Test // U15: dashboard credentials that came up as the defaults are restored from the newest backup holding real ones
    void credentialsRestoredFromBackup() throws Exception {
        // Once restored, the default admin/changeme login must be refused.
        HttpResponse<String> ok = login("keeper", "Keeper-Pass-77"), bad = login("admin", "changeme");
        assertEquals(200, ok.statusCode(), ok.body());
        assertEquals(401, bad.statusCode(), bad.body());
        assertTrue(logs.has("Dashboard credentials auto-RESTORED from backup"));
    }

    static HttpResponse<String> login(String user, String pass) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s.apiPort + "/dashboard/login"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + user + "\",\"password\":\"" + pass + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test // U15 + H7: first boot makes a network key, a node id and a recovery code kept in RECOVERY.txt
    void firstBootSecrets() throws Exception {
        String key = s.plugin().getCredential("network.key", ""), node = s.plugin().getConfig().getString("network.node-id");
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, key.length());
        assertEquals(36, node.length());
        assertTrue(get(s, "/api/network").contains("\"nodeId\":\"" + node + "\""));
        String code = s.plugin().getConfig().getString("dashboard.recovery-code");
        assertTrue(Files.readString(data.resolve("RECOVERY.txt")).contains("\"code\":\"" + code + "\""));
    }

    @Test // H6: secrets leave config.yml for the AES-GCM store (from config and from a legacy plaintext file) and still work
    void credentialStore() throws Exception {
        String cfg = config(), enc = Files.readString(data.resolve("private/credentials.json.enc"));
        assertTrue(cfg.contains("${private:api.key}") && cfg.contains("${private:network.key}"), cfg);
        // The API key must appear neither in config.yml nor as readable text in the encrypted
        // store.
        assertFalse(cfg.contains(TestServer.KEY) || enc.contains(TestServer.KEY) || enc.contains("wa-legacy-key"));
        assertTrue(enc.contains("\"alg\":\"AES-256-GCM\""), enc);
        assertFalse(Files.exists(data.resolve("private/credentials.json")));
        assertEquals("wa-legacy-key", s.plugin().getCredential("whatsapp.apikey", ""));
        // The API still answers after its key moved from config.yml to the store.
        assertEquals(200, http(s, "GET", "/api/health", null).statusCode());
    }

    @Test // U9: the boot report flags a peer URL without a scheme; after fixing it, /nova reload refreshes the report
    void configValidation() throws Exception {
        assertTrue(logs.has("network.peers: 1 of 1 peer URL(s) missing http(s):// scheme"));
        // Saved before the reload, so the reload reads the fixed value.
        s.plugin().getConfig().set("network.peers", List.of("http://127.0.0.1:9"));
        s.plugin().saveConfig();
        s.run("nova reload");
        ConfigValidator.Report r = s.plugin().getLastConfigReport();
        assertTrue(r.warning.stream().noneMatch(i -> i.check.equals("network.peers")));
        assertTrue(r.info.stream().anyMatch(i -> i.message.equals("1 peer(s) configured")));
    }

    @Test // U18: a lang file in the data folder replaces the bundled text; unknown keys show the key
    void localeFromDataFolder() throws Exception {
        s.run("join Lingo");
        LocaleService l = s.plugin().getLocaleService();
        assertEquals("Hello Lingo, from the data folder", l.t(s.player("Lingo"), "misc.greeting", "Lingo"));
        // A missing key falls back to the key text itself.
        assertEquals("misc.unknown", l.t(s.player("Lingo"), "misc.unknown"));
        s.run("quit Lingo");
    }

    @Test // H4: SPKI pins from config are loaded for their host
    void certPinsLoaded() {
        assertTrue(logs.has("SPKI pinning for 1 host pattern(s): pinned.example.test"));
    }
}
