/*
 * Exercises the plug-in's networking, dashboard two-factor login and self-update paths against
 * local servers. Before all tests it starts an HTTP server that records requests, with hub and
 * update URLs pointing at it. It also starts a bucket server over a folder holding two prepared
 * JARs, and the test server with network, peer HMAC, geo coverage and a world alias configured.
 * Helpers build signed peer requests, compute TOTP codes and post with a dashboard cookie. Tests
 * then check status codes, recorded requests, log lines, stored rows and placed blocks. State is
 * shared, so the key rotation test and the pinning test restore what they change in finally
 * blocks.
 */
package com.cyririo.sync;

import static com.cyririo.sync.MiscSupport.*;
import static com.cyririo.sync.PlayerSteps.expect;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpServicesStandin;
import standin.S3BucketStandin;

/** Networking helpers through the jobs that use them (geo, UPnP off, peer HMAC, world aliases, invites, TOTP) and the update jobs. */
class NetworkHelpersTest {
    @TempDir static Path dir;
    static TestServer s;
    static HttpServicesStandin st;
    static S3BucketStandin s3;
    /**
     * Created before the server starts, so the startup log lines checked by the heartbeat test are
     * there to read.
     */
    static Logs logs;
    /**
     * NET_KEY goes in every peer call's X-Network-Key header; PEER_SECRET is the secret configured
     * for peerA and is used to sign requests as that peer.
     */
    static final String NET_KEY = "net-key-for-misc-tests-0123456789", PEER_SECRET = "peer-a-shared-secret-0123456789abcdef";

    @BeforeAll
    static void boot() throws Exception {
        st = new HttpServicesStandin(0);
        st.start();
        Path bucket = Files.createDirectories(dir.resolve("s3/rel"));
        // The 9.9.8 file deliberately carries version 9.9.9 in its plugin.yml, which is what
        // selfUpdate expects the mismatch error to report.
        Files.write(bucket.resolve("NovaSyncPlugin-9.9.9.jar"), jar("9.9.9"));
        Files.write(bucket.resolve("NovaSyncPlugin-9.9.8.jar"), jar("9.9.9"));
        s3 = new S3BucketStandin(0, dir.resolve("s3").toFile(), null);
        s3.start();
        String base = "http://127.0.0.1:" + st.port();
        logs = new Logs();
        // The alias maps the peer's world name "lobby" to this node's world_nether, and
        // update.check-url points the version check at the recording server.
        s = TestServer.start(dir.resolve("server"), TestServer.config("network.enabled", true, "network.key", NET_KEY,
            "network.hub-url", base + "/hub", "network.geo-coverage", "IT,DE", "network.peer-hmac.enabled", true,
            "network.peer-hmac.peer-secrets.peerA", PEER_SECRET, "network.world-aliases.lobby", "world_nether", "update.check-url", base + "/update"));
    }

    @AfterAll
    static void stop() {
        s.close();
        logs.close();
        st.stop();
        s3.stop();
        assertEquals(List.of(), s.problems);
    }

    /**
     * Builds an in-memory JAR whose only entry is a plugin.yml with the given version, which is
     * all the update job's plugin.yml check reads.
     */
    static byte[] jar(String version) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The stream must close before toByteArray, since closing writes the zip's central
        // directory and an earlier read would give an incomplete archive.
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("plugin.yml"));
            z.write(("name: NovaSyncPlugin\nversion: '" + version + "'\nmain: x.Y\n").getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    // A peer request as peerA sends it: network key, and an HMAC over "ts\nMETHOD\npath\nbase64(sha256(body))".
    static HttpResponse<String> peer(String method, String path, String body, Long ts, String secret) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s.apiPort + path)).header("X-Network-Key", NET_KEY);
        // With ts null no peer headers are sent at all, which is how the unsigned 401 case is
        // produced.
        if (ts != null) {
            // A null body is hashed as zero bytes, so a GET still signs a body hash after the path
            // line.
            byte[] raw = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            String text = ts + "\n" + method + "\n" + path + "\n" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(raw));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signature is URL-safe base64 without padding: 32 HMAC-SHA256 bytes become 43
            // characters.
            b.header("X-Peer-Id", "peerA").header("X-Peer-Timestamp", ts.toString())
             .header("X-Peer-Signature", Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        }
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test // H3 + H1: the hub heartbeat carries the configured geo coverage; with UPnP off no gateway is probed
    void heartbeatCarriesGeoCoverageNoUpnp() throws Exception {
        // The heartbeat is sent by the plug-in on its own schedule, so the test polls the recorded
        // bodies instead of triggering it.
        assertTrue(waitFor(15, () -> sent(st, "/hub/heartbeat").stream().anyMatch(b -> b.contains("\"geoCountries\":\"IT,DE\""))));
        assertTrue(logs.has("[Network] Geo coverage from config: IT,DE"));
        assertTrue(logs.lines.stream().noneMatch(l -> l.contains("[UPnP]")), "UPnP stays off");
    }

    @Test // CertPinHelper: an HTTPS call to a host with SPKI pins is refused when its trusted, matching certificate has another key
    void certificatePinsAreChecked() throws Exception {
        Path store = dir.resolve("tls.p12");
        // Creates an EC key pair and certificate for CN and SAN localhost, valid for 2 days, in a
        // PKCS12 store that serves as both server key store and client trust store.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "hub",
            "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.toString(), "-storepass", "changeit").redirectErrorStream(true).start();
        // Reading keytool's output before waitFor keeps the process from blocking on a full output
        // pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(store)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer hub = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hub.setHttpsConfigurator(new HttpsConfigurator(tls));
        hub.createContext("/", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
        hub.start();
        // The platform trusts the hub's certificate, as it would one from a public authority.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            URI url = URI.create("https://localhost:" + hub.getAddress().getPort() + "/");
            // This pin is expected not to match the hub key, so the connection must fail even
            // though the certificate itself is trusted.
            s.plugin().getConfig().set("security.cert-pins.localhost", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
            // init runs after every pin change, including in finally, so the helper works from the
            // config as it now stands.
            CertPinHelper.init(s.plugin());
            java.net.HttpURLConnection wrong = (java.net.HttpURLConnection) url.toURL().openConnection();
            CertPinHelper.apply(wrong);
            // The pin failure surfaces as an IOException from getResponseCode, which is where the
            // connection is actually opened.
            assertThrows(java.io.IOException.class, wrong::getResponseCode);
            // Pinning the hash computed from the hub's own certificate makes the same request
            // succeed with 204.
            s.plugin().getConfig().set("security.cert-pins.localhost", CertPinHelper.spkiHash((java.security.cert.X509Certificate) keys.getCertificate("hub")));
            CertPinHelper.init(s.plugin());
            java.net.HttpURLConnection pinned = (java.net.HttpURLConnection) url.toURL().openConnection();
            CertPinHelper.apply(pinned);
            assertEquals(204, pinned.getResponseCode());
        } finally {
            // Trust-store properties and pins are process-wide, so they are reset here for the
            // tests that follow.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            s.plugin().getConfig().set("security.cert-pins", null);
            CertPinHelper.init(s.plugin());
            hub.stop(0);
        }
    }

    @Test // H5: /nova generate-peer-secret prints a fresh 256-bit secret and the node id; needs nova.admin
    void generatePeerSecret() throws Exception {
        // Keymaster is opped and Nobody is not, so only Keymaster passes the nova.admin check.
        s.run("join Keymaster").run("op Keymaster").run("join Nobody");
        CraftPlayer km = s.player("Keymaster"), nobody = s.player("Nobody");
        s.run("Keymaster: /nova generate-peer-secret").run("Nobody: /nova peer-secret");
        expect(km, "Fresh peer-hmac secret");
        // 43 characters from [A-Za-z0-9_-] is base64url without padding for 256 bits: ceil(256 /
        // 6) = 43.
        assertTrue(km.getReceived().stream().anyMatch(m -> m.trim().matches("[A-Za-z0-9_-]{43}")), km.getReceived()::toString);
        assertTrue(km.getReceived().stream().anyMatch(m -> m.trim().equals(s.plugin().getConfig().getString("network.node-id"))));
        expect(nobody, "You don't have permission");
        s.run("quit Keymaster").run("quit Nobody");
    }

    @Test // H5: with peer-hmac on, peer calls need a valid, fresh signature from a known peer
    void peerRequestsMustBeSigned() throws Exception {
        long now = System.currentTimeMillis();
        // One valid call first, then three 401 cases: no signature headers, a wrong secret, and a
        // timestamp 600000 ms (10 minutes) in the past.
        assertEquals(200, peer("GET", "/api/peer/warps/pull", null, now, PEER_SECRET).statusCode());
        assertEquals(401, peer("GET", "/api/peer/warps/pull", null, null, null).statusCode());
        assertEquals(401, peer("GET", "/api/peer/warps/pull", null, now, "some-other-secret").statusCode());
        assertEquals(401, peer("GET", "/api/peer/warps/pull", null, now - 600_000, PEER_SECRET).statusCode());
    }

    @Test // H9: a peer's block event in a world this node calls by another name lands in the aliased local world
    void worldAliasForPeerBlockEvent() throws Exception {
        // Block 3,64,3 lies in chunk 0,0, so loading that chunk lets the event be applied and read
        // back.
        s.main.server.getWorld("world_nether").loadChunk(0, 0);
        String ev = "{\"fromNode\":\"peerA\",\"world\":\"lobby\",\"x\":3,\"y\":64,\"z\":3,\"action\":\"place\",\"material\":\"HAY_BLOCK\",\"player\":\"Remote\",\"data\":\"\"}";
        assertEquals(200, peer("POST", "/api/peer/block-event", ev, System.currentTimeMillis(), PEER_SECRET).statusCode());
        assertTrue(TestServer.await(() -> s.main.server.getWorld("world_nether").getBlockAt(3, 64, 3).getType() == Material.HAY_BLOCK));
        // The main world must stay untouched, showing that the alias, not the world name in the
        // event, chose the target world.
        assertNotEquals(Material.HAY_BLOCK, s.main.server.getWorld("world").getBlockAt(3, 64, 3).getType());
    }

    @Test // X23 / A13: with network.hub-url set and no peer online, /setwarp and /delwarp still reach the hub
    void warpChangesReachTheHubWithoutPeers() throws Exception {
        s.run("join Warper").run("op Warper").run("Warper: /setwarp hubplaza").run("Warper: /delwarp hubplaza");
        assertTrue(waitFor(10, () -> sent(st, "/hub/api/warps").stream().anyMatch(b -> b.contains("\"name\":\"hubplaza\""))));
        // The delete is matched as a DELETE on the warp's own path under /hub/api/warps.
        assertTrue(waitFor(10, () -> st.received().stream().anyMatch(r -> r.method().equals("DELETE") && r.uri().equals("/hub/api/warps/hubplaza"))));
        s.run("quit Warper");
    }

    @Test // H7: /nova join-network stores a new network key and restarts networking with it; the old key stops working
    void joinNetworkReplacesKey() throws Exception {
        String fresh = "rotated-network-key-0123456789abcdef";
        // The finally block switches back to NET_KEY so later tests can still sign peer calls with
        // the starting key.
        s.run("nova join-network " + fresh + " misc-eu");
        try {
            assertTrue(TestServer.await(() -> fresh.equals(s.plugin().getNetworkManager().getNetworkKey())));
            assertEquals(fresh, s.plugin().getCredential("network.key", ""));
            assertTrue(get(s, "/api/network").contains("\"region\":\"misc-eu\""));
            // The old NET_KEY header is refused even with a valid peerA signature, since the node
            // now expects the rotated key.
            assertEquals(401, peer("GET", "/api/peer/warps/pull", null, System.currentTimeMillis(), PEER_SECRET).statusCode());
        } finally {
            s.run("nova join-network " + NET_KEY + " misc-eu");
        }
        // Waiting outside the try makes sure the restored key is active before the next test runs.
        assertTrue(TestServer.await(() -> NET_KEY.equals(s.plugin().getNetworkManager().getNetworkKey())));
    }

    @Test // InviteAuth: an invite hands out the network key once, and only for the right password
    void inviteRedeem() throws Exception {
        // Inviter is opped, and the invite is made with password pass1234; the token is then taken
        // from Inviter's received messages.
        s.run("join Inviter").run("op Inviter").run("Inviter: /nova invite pass1234 2 for-misc");
        CraftPlayer p = s.player("Inviter");
        expect(p, "Token:");
        Matcher m = Pattern.compile("Token:\\s+(\\S+)").matcher(String.join("\n", p.getReceived()));
        assertTrue(m.find());
        String token = m.group(1);
        // A wrong password gives 403 without using up the token, since the correct one still gets
        // 200 and the key, and a third redeem gets 410.
        HttpResponse<String> wrong = http(s, "POST", "/api/invites/redeem", "{\"token\":\"" + token + "\",\"password\":\"pass12345\"}");
        HttpResponse<String> right = http(s, "POST", "/api/invites/redeem", "{\"token\":\"" + token + "\",\"password\":\"pass1234\"}");
        HttpResponse<String> again = http(s, "POST", "/api/invites/redeem", "{\"token\":\"" + token + "\",\"password\":\"pass1234\"}");
        assertEquals(403, wrong.statusCode());
        assertEquals(200, right.statusCode(), right.body());
        assertTrue(right.body().contains("\"networkKey\":\"" + NET_KEY + "\""));
        assertEquals(410, again.statusCode());
        s.run("quit Inviter");
    }

    /**
     * Computes a six-digit TOTP code for the base32 secret at the current 30-second step shifted
     * by offsetSteps, using HMAC-SHA1 and dynamic truncation.
     */
    static String totp(String base32, long offsetSteps) throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (char c : base32.replace("=", "").toUpperCase().toCharArray()) {
            // Each base32 character adds 5 bits and a byte is written once 8 or more are buffered;
            // higher bits shifted out of the int are harmless, because only the low bits are read.
            buf = (buf << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if ((bits += 5) >= 8) key.write((buf >> (bits -= 8)) & 0xff);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        // The counter is the 8-byte big-endian count of 30-second steps: at 95,000 ms it is 3, and
        // an offset of 5 moves it 150 seconds ahead.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000 + offsetSteps).array());
        // h[19] is the last of the 20 HMAC-SHA1 bytes, and its low four bits give an offset of 0
        // to 15, so h[o + 3] never passes index 18; the top bit is masked off.
        int o = h[19] & 0xf, v = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // %06d keeps leading zeros, so 4821 becomes "004821".
        return String.format("%06d", v % 1_000_000);
    }

    /**
     * Every call is a POST carrying the fixed dashboard token header, plus the session cookie when
     * one is given.
     */
    static HttpResponse<String> session(String cookie, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s.apiPort + path)).header("X-Dashboard-Token", "nova-dashboard");
        if (cookie != null) b.header("Cookie", cookie);
        return HttpClient.newHttpClient().send(b.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test // TotpUtil + ColumnEncryptor: 2FA is enabled only with a valid code, the secret is stored encrypted, and login then asks for the code
    void twoFactorLogin() throws Exception {
        String login = "{\"username\":\"owner\",\"password\":\"" + TestServer.PASS + "\"}";
        HttpResponse<String> first = session(null, "/dashboard/login", login);
        assertEquals(200, first.statusCode(), first.body());
        // Keeps only the name=value part of Set-Cookie, dropping the attributes after the first
        // semicolon.
        String cookie = first.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        Matcher m = Pattern.compile("\"secret\":\"([A-Z2-7=]+)\"").matcher(session(cookie, "/api/owner/totp/setup", "{}").body());
        assertTrue(m.find());
        String secret = m.group(1);
        // A code five steps (150 s) ahead must be refused before the current step's code enables
        // 2FA.
        assertEquals(401, session(cookie, "/api/owner/totp/enable", "{\"code\":\"" + totp(secret, 5) + "\"}").statusCode());
        HttpResponse<String> on = session(cookie, "/api/owner/totp/enable", "{\"code\":\"" + totp(secret, 0) + "\"}");
        assertEquals(200, on.statusCode(), on.body());
        assertTrue(on.body().contains("\"recovery_codes\":[\""));
        Connection c = s.plugin().getDatabaseManager().getConnection();
        // Locks the plug-in's own connection object while this test thread queries it.
        synchronized (c) {
            try (Statement q = c.createStatement(); ResultSet r = q.executeQuery("SELECT totp_secret FROM dashboard_admins WHERE username = 'owner'")) {
                assertTrue(r.next());
                // Only checks that the plain base32 secret does not appear in the stored column;
                // the value is not decrypted.
                assertFalse(r.getString(1).contains(secret), "stored encrypted");
            }
        }
        assertTrue(session(null, "/dashboard/login", login).body().contains("\"totp_required\":true"));
    }

    @Test // U1: the published-version check asks the update URL for the effective channel; fast stays locked
    void publishedVersionCheck() throws Exception {
        // The recording server answers the version check with 404, and the status reports that as
        // its error.
        String status = get(s, "/api/admin/update-channel/status?refresh=1");
        assertTrue(st.received().stream().anyMatch(r -> r.method().equals("GET") && r.uri().equals("/update?channel=stable")), st.received()::toString);
        assertTrue(status.contains("\"error\":\"HTTP 404\""), status);
        // Asking for the fast channel still reports stable as the effective channel.
        assertTrue(http(s, "POST", "/api/admin/update-channel/set", "{\"channel\":\"fast\"}").body().contains("\"effective\":\"stable\""));
    }

    @Test // U2: a self-update downloads, validates and stages the JAR, announces the restart, and can be cancelled; a bad JAR fails
    void selfUpdate() throws Exception {
        s.run("join Watcher");
        CraftPlayer w = s.player("Watcher");
        String url = "http://127.0.0.1:" + s3.port() + "/rel/NovaSyncPlugin-";
        // A 300 s grace period leaves the restart pending long enough for the test to check,
        // reject a second job and cancel.
        HttpResponse<String> r = http(s, "POST", "/api/admin/update", "{\"version\":\"9.9.9\",\"url\":\"" + url + "9.9.9.jar\",\"graceSeconds\":300}");
        assertEquals(200, r.statusCode(), r.body());
        Path staged = dir.resolve("server/plugins/NovaSyncPlugin-9.9.9.jar");
        expect(w, "Server restarting in 300s for update to v9.9.9");
        assertTrue(Files.exists(staged));
        // A second update request while one is staged is refused with 409.
        assertEquals(409, http(s, "POST", "/api/admin/update", "{\"version\":\"9.9.9\",\"url\":\"" + url + "9.9.9.jar\"}").statusCode());
        // Pulls jobId from the status JSON; (?s) lets .* span newlines so the whole body is
        // replaced by the captured id.
        String job = get(s, "/api/admin/update").replaceAll("(?s).*\"jobId\":\"([^\"]+)\".*", "$1");
        assertTrue(http(s, "POST", "/api/admin/update", "{\"cancel\":\"" + job + "\"}").body().contains("\"cancelled\":true"));
        assertFalse(Files.exists(staged));
        // This URL serves the JAR whose plugin.yml says 9.9.9, so validation fails and the error
        // is polled from the status endpoint.
        http(s, "POST", "/api/admin/update", "{\"version\":\"9.9.8\",\"url\":\"" + url + "9.9.8.jar\",\"graceSeconds\":300}");
        assertTrue(waitFor(10, () -> {
            // An exception during a poll counts as not yet done, so waitFor keeps retrying.
            try { return get(s, "/api/admin/update").contains("Version mismatch in plugin.yml: expected 9.9.8 but found 9.9.9"); } catch (Exception e) { return false; }
        }));
        // A failed update leaves the plug-in running.
        assertTrue(s.plugin().isEnabled());
        s.run("quit Watcher");
    }
}
