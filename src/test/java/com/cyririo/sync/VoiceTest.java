package com.cyririo.sync;

import static com.cyririo.sync.VoiceSupport.b64;
import static com.cyririo.sync.VoiceSupport.find;
import static com.cyririo.sync.VoiceSupport.frame;
import static com.cyririo.sync.VoiceSupport.postBytes;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririo.sync.VoiceSupport.Sse;
import de.maxhenkel.voicechat.StandinVoicechat;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area 8, the player side of browser voice: /voice and its PIN, pre-auth tokens and short links, the relay, bonuses, host book-keeping. */
class VoiceTest {
    static final String KEY = "voice-key-" + System.nanoTime(), NET = "voice-net-" + System.nanoTime();
    @TempDir static Path dir;
    static TestServer s;
    static int port;
    static Web anon, api;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("plugins/voicechat")); // Simple Voice Chat installed (its stand-in)
        s = TestServer.start(dir, Map.of("api.key", KEY, "dashboard.username", "owner", "dashboard.password", "pw-" + System.nanoTime(),
                "network.enabled", true, "network.key", NET, "voice.bonus.shop-discount.enabled", true));
        port = s.apiPort;
        anon = new Web(port);
        api = Web.key(port, KEY);
        s.run("join Hoster").run("Hoster: /voice"); // a live session for the host book-keeping (V10)
    }

    @AfterAll
    static void stop() {
        s.close();
        assertEquals(List.of(), s.problems);
    }

    static CraftPlayer p(String name) { return s.player(name); }

    /** Joins the player, runs /voice and trades the PIN for the session token, as the voice page does. */
    static String session(String name) throws Exception {
        if (p(name) == null) s.run("join " + name);
        s.run(name + ": /voice");
        Web.Res r = anon.post("/api/voice/pin", json("pin", find(p(name), "PIN: ([A-Z2-9]{6})")));
        assertEquals(200, r.status(), r.body());
        return r.json().get("token").getAsString();
    }

    // V1: /voice shows a PIN and the local/external URLs; the PIN page (HTTP and the HTTPS listener) trades the PIN for the session.
    @Test
    void voiceGivesPinThatThePageTradesForTheSession() throws Exception {
        s.run("join Vera").run("Vera: /voice");
        String pin = find(p("Vera"), "PIN: ([A-Z2-9]{6})");
        assertTrue(p("Vera").getReceived().stream().anyMatch(m -> m.contains("On server PC:   http://localhost:" + port + "/v ")));
        assertTrue(p("Vera").getReceived().stream().anyMatch(m -> m.contains("External:       https://localhost:" + (port + 1) + "/v ")));
        assertTrue(anon.get("/v").body().contains("Nova Voice"));
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        HttpResponse<String> https = HttpClient.newBuilder().sslContext(trustAll).build().send(
                HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + (port + 1) + "/v")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, https.statusCode());
        assertTrue(https.body().contains("Nova Voice"));

        Web.Res r = anon.post("/api/voice/pin", json("pin", pin.toLowerCase()));
        assertEquals(200, r.status(), r.body());
        assertEquals("Vera", r.json().get("name").getAsString());
        assertFalse(r.json().get("muted").getAsBoolean());
        assertEquals(24, r.json().get("token").getAsString().length());
    }

    // V1 rules: nova.voice or nova.use is needed; unknown PINs are refused; PIN guesses are limited to 10 a minute per address; /v toggles mute.
    @Test
    void voiceRefusalsAndMuteToggle() throws Exception {
        s.run("join Nils");
        p("Nils").addAttachment(s.plugin()).setPermission("nova.voice", false);
        p("Nils").addAttachment(s.plugin()).setPermission("nova.use", false);
        s.run("Nils: /voice");
        find(p("Nils"), "(You need either 'nova.voice' or 'nova.use')");
        assertEquals(404, anon.post("/api/voice/pin", json("pin", "ZZZZZZ")).status());
        assertEquals(405, anon.get("/api/voice/pin").status());
        int last = 0;
        for (int i = 0; i < 11; i++) last = postFrom("127.0.0.2", "/api/voice/pin", "{\"pin\":\"ZZZZZZ\"}");
        assertEquals(429, last);

        s.run("join Mute").run("Mute: /v");
        find(p("Mute"), "PIN: ([A-Z2-9]{6})"); // no session yet: /v falls through to /voice
        s.run("Mute: /v");
        find(p("Mute"), "(\\[Voice\\] Muted — type /v to unmute\\.)");
        s.run("Mute: /v");
        find(p("Mute"), "(\\[Voice\\] Unmuted\\.)");
    }

    /** A raw HTTP POST sent from another loopback address (the PIN limit counts per address). */
    static int postFrom(String ip, String path, String body) throws Exception {
        try (Socket so = new Socket()) {
            so.bind(new InetSocketAddress(ip, 0));
            so.connect(new InetSocketAddress("127.0.0.1", port));
            so.getOutputStream().write(("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\nContent-Length: "
                    + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            return Integer.parseInt(new BufferedReader(new InputStreamReader(so.getInputStream())).readLine().split(" ")[1]);
        }
    }

    // V1 Bedrock: a Floodgate-named player gets a pre-auth token behind a short /v/<code> link that redirects to the pre-auth page.
    @Test
    void bedrockPlayerGetsShortLink() throws Exception {
        s.run("join .Bea").run(".Bea: /voice");
        String code = find(p(".Bea"), "https://localhost:" + (port + 1) + "/v/([A-Z2-9]{6})$");
        Web.Res r = anon.get("/v/" + code.toLowerCase());
        assertEquals(302, r.status());
        String target = r.header("Location");
        assertTrue(target.startsWith("/voice?preauth=nova_"), target);
        assertEquals(200, anon.get(target).status());
        assertEquals(404, anon.get("/v/AAAAAA").status());
    }

    // V2: /voice token issues a 30-day pre-auth link for oneself; for another name it needs nova.voice.token.issue.others; self-issue can be switched off.
    @Test
    void voiceTokenForSelfAndOthers() throws Exception {
        s.run("join Tom").run("Tom: /voice token");
        find(p("Tom"), "(✦ Mobile Voice Token ✦  for Tom)");
        find(p("Tom"), "( Expires: 30 days)");
        String token = find(p("Tom"), "Open on phone: https://localhost:" + (port + 1) + "/voice\\?preauth=(nova_[A-Za-z0-9_-]+)");
        try (Sse page = new Sse(anon, "/api/voice/preauth-listen?preauth=" + token)) {
            assertEquals(200, page.status);
            page.await("event: activate"); // Tom is online: the page starts voice at once
        }
        s.run("Tom: /voice token Paula");
        find(p("Tom"), "(You need 'nova.voice.token.issue.others')");
        s.run("op Tom").run("Tom: /voice token Paula");
        find(p("Tom"), "(✦ Mobile Voice Token ✦  for Paula)");

        s.plugin().getConfig().set("voice.player-self-issue-enabled", false);
        try {
            s.run("join Ulla").run("Ulla: /voice token");
            find(p("Ulla"), "(Voice token self-issue is disabled)");
        } finally {
            s.plugin().getConfig().set("voice.player-self-issue-enabled", true);
        }
    }

    // V3: a page waiting on a pre-auth token is activated when the player joins and told to hang up when they quit.
    @Test
    void waitingPageFollowsJoinAndQuit() throws Exception {
        s.run("join Ivo").run("op Ivo").run("Ivo: /voice token Wanda");
        String token = find(p("Ivo"), "preauth=(nova_[A-Za-z0-9_-]+)");
        try (Sse page = new Sse(anon, "/api/voice/preauth-listen?preauth=" + token)) {
            page.await(":hb");
            assertFalse(page.has("event: activate"));
            s.run("join Wanda");
            page.await("event: activate");
            s.run("quit Wanda");
            page.await("event: deactivate");
        }
    }

    // V2 rules: a revoked token tells its waiting page and opens nothing more; a forged or unsigned token is refused; revoking needs a login or key.
    @Test
    void revokedAndForgedTokensAreRefused() throws Exception {
        s.run("join Rita").run("op Rita").run("Rita: /voice token Rex");
        String token = find(p("Rita"), "preauth=(nova_[A-Za-z0-9_-]+)");
        try (Sse page = new Sse(anon, "/api/voice/preauth-listen?preauth=" + token)) {
            page.await(":hb");
            assertEquals(401, anon.post("/api/voice/revoke-token", json("token", token)).status());
            Web.Res r = api.post("/api/voice/revoke-token", json("token", token));
            assertEquals(200, r.status(), r.body());
            assertTrue(r.json().get("revoked").getAsBoolean());
            page.await("event: revoked");
        }
        assertEquals(401, anon.get("/api/voice/preauth-listen?preauth=" + token).status());
        assertNull(s.plugin().getVoiceRelay().validatePreauth(token + "=="), "the revoked token with base64 padding");
        s.plugin().reloadConfig(); // a restart reads config.yml again and builds a new relay
        VoiceRelay restarted = new VoiceRelay(s.plugin());
        restarted.setTokenSecret(java.util.Base64.getDecoder().decode(s.plugin().getConfig().getString("voice.https.token-secret")));
        assertNull(restarted.validatePreauth(token), "the revoked token after a restart");
        String forged = "nova_" + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                (p("Rita").getUniqueId() + ":" + (System.currentTimeMillis() + 86_400_000L) + ":" + "0".repeat(64)).getBytes(StandardCharsets.UTF_8));
        assertEquals(401, anon.get("/api/voice/preauth-listen?preauth=" + forged).status());
        assertEquals(401, anon.get("/api/voice/preauth-listen?preauth=garbage").status());
    }

    // V3: Ogg, WebM and raw Opus pushed by a browser speaker reach listeners in range in the same world only; nothing while muted; quitting ends the stream.
    @Test
    void pushedOpusReachesNearbyListeners() throws Exception {
        String sam = session("Sam"), lia = session("Lia"), far = session("Far");
        s.run("move Far 0 64 0 world_nether");
        try (Sse near = new Sse(anon, "/api/voice/events?token=" + lia); Sse away = new Sse(anon, "/api/voice/events?token=" + far)) {
            near.await("event: muted");
            away.await("event: muted");
            Web.Res r = postBytes(anon, "/api/voice/push?token=" + sam, VoiceSupport.ogg(frame(1), frame(2)));
            assertEquals("{\"ok\":true,\"muted\":false,\"frames\":2}", r.body());
            assertEquals(1, postBytes(anon, "/api/voice/push?token=" + sam, VoiceSupport.webmCluster(frame(3))).json().get("frames").getAsInt());
            assertEquals(1, postBytes(anon, "/api/voice/push?token=" + sam, frame(4)).json().get("frames").getAsInt());
            for (int i = 1; i <= 4; i++) near.await("\"audio\":\"" + b64(frame(i)) + "\"");
            assertTrue(near.has("\"name\":\"Sam\""));
            assertFalse(away.has("event: audio"), away.lines::toString);

            s.run("Sam: /v");
            assertEquals(0, postBytes(anon, "/api/voice/push?token=" + sam, frame(5)).json().get("frames").getAsInt());
            s.run("quit Lia");
            near.await("event: end");
            assertFalse(near.has(b64(frame(5))));
        }
        assertEquals(404, postBytes(anon, "/api/voice/push?token=nope", frame(6)).status());
        assertEquals(413, postBytes(anon, "/api/voice/push?token=" + sam, new byte[256 * 1024 + 1]).status());
        assertEquals(404, anon.get("/api/voice/events?token=" + lia).status());
    }

    // V3/V5 from peers: a chunk a peer relays with the network key reaches local listeners near its position only; a peer's announcement is shown here.
    @Test
    void peerChunksAndAnnouncements() throws Exception {
        String rosa = session("Rosa");
        org.bukkit.Location l = p("Rosa").getLocation();
        Web peer = new Web(port);
        try (Sse st = new Sse(anon, "/api/voice/events?token=" + rosa)) {
            st.await("event: muted");
            for (int dx : new int[] { 100, 3 }) {
                String chunk = new VoiceRelay.Chunk("Remote", "00000000-0000-0000-0000-00000000000" + (dx == 3 ? 3 : 1), "world",
                        l.getX() + dx, l.getY(), l.getZ(), b64(frame(dx)), System.currentTimeMillis()).toJson();
                Web.Res r = postBytes(peer, "/api/peer/voice", ("{\"fromNode\":\"node-x\",\"chunk\":" + chunk + "}").getBytes(StandardCharsets.UTF_8), "X-Network-Key", NET);
                assertEquals(200, r.status(), r.body());
            }
            st.await("\"audio\":\"" + b64(frame(3)) + "\"");
            assertTrue(st.has("\"name\":\"Remote\""));
            assertFalse(st.has(b64(frame(100))));
        }
        assertEquals(401, postBytes(peer, "/api/peer/voice", "{}".getBytes(), "X-Network-Key", "wrong").status());
        assertEquals(200, postBytes(peer, "/api/peer/voice/broadcast", json("text", "Peer says hi").getBytes(StandardCharsets.UTF_8), "X-Network-Key", NET).status());
        find(p("Rosa"), "(\\[BROADCAST\\] Peer says hi)");
    }

    // V3 with Simple Voice Chat's API: a microphone frame from an in-game voice-chat user reaches a nearby browser listener.
    @Test
    void svcMicrophoneReachesBrowserListener() throws Exception {
        String ear = session("Ear");
        s.run("join Mic");
        VoiceChatBridge bridge = new VoiceChatBridge(s.plugin());
        Map<Class<?>, Consumer<?>> handlers = new HashMap<>();
        bridge.registerEvents(new EventRegistration() {
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent) { handlers.put(type, onEvent); }
        });
        byte[] opus = frame(9);
        MicrophonePacket packet = () -> opus;
        try (Sse stream = new Sse(anon, "/api/voice/events?token=" + ear)) {
            stream.await("event: muted");
            @SuppressWarnings("unchecked")
            Consumer<MicrophonePacketEvent> mic = (Consumer<MicrophonePacketEvent>) handlers.get(MicrophonePacketEvent.class);
            mic.accept(new MicrophonePacketEvent() {
                public de.maxhenkel.voicechat.api.VoicechatConnection getSenderConnection() { return () -> () -> p("Mic"); }
                public MicrophonePacket getPacket() { return packet; }
                public boolean cancel() { return false; }
                public de.maxhenkel.voicechat.api.VoicechatServerApi getVoicechat() { return null; }
            });
            stream.await("\"name\":\"Mic\"");
            assertTrue(stream.has("\"audio\":\"" + b64(opus) + "\""));
        }
    }

    // V3 to Simple Voice Chat: a browser speaker's chunk is played on a locational channel to a nearby in-game voice-chat user.
    @Test
    void browserChunkReachesSvcConnection() throws Exception {
        String bo = session("Bo");
        s.run("join Ken").run("voicechat Ken").run("voicechat Bo");
        StandinVoicechat.Connection ken = (StandinVoicechat.Connection) s.plugin().getVoiceChatBridge().getApi().getConnectionOf(p("Ken").getUniqueId());
        StandinVoicechat.Connection speaker = (StandinVoicechat.Connection) s.plugin().getVoiceChatBridge().getApi().getConnectionOf(p("Bo").getUniqueId());
        assertEquals(1, postBytes(anon, "/api/voice/push?token=" + bo, frame(7)).json().get("frames").getAsInt());
        assertTrue(TestServer.await(() -> ken.received().stream().anyMatch(f -> Arrays.equals(f, frame(7)))), ken.received()::toString);
        assertTrue(speaker.received().stream().noneMatch(f -> Arrays.equals(f, frame(7))), "the speaker's own client does not play the chunk back");
    }

    // V9: a player whose browser uses the session gets +15 % XP, the 🎙 tab-list badge and the sign-shop discount; /voice alone gives none.
    @Test
    void voiceBonuses() throws Exception {
        String xena = session("Xena");
        session("Xeno");
        try (Sse page = new Sse(anon, "/api/voice/events?token=" + xena)) { page.await("event: muted"); }
        PlayerExpChangeEvent in = new PlayerExpChangeEvent(p("Xena"), 20), out = new PlayerExpChangeEvent(p("Xeno"), 20);
        s.main.server.getScheduler().runAndWait(() -> { s.main.server.getPluginManager().callEvent(in); s.main.server.getPluginManager().callEvent(out); return null; });
        assertEquals(23, in.getAmount());
        assertEquals(20, out.getAmount());
        assertTrue(TestServer.await(() -> tabName("Xena").endsWith("Xena 🎙")), () -> tabName("Xena"));
        assertFalse(tabName("Xeno").contains("🎙"));
        s.run("op Xena").run("sign Xena 6 -60 -30 [nova sell]|DIAMOND|1|10").run("sign Xena 7 -60 -30 [nova sell]|DIAMOND|1|10");
        s.run("interact Xena 6 -60 -30").run("interact Xeno 7 -60 -30");
        find(p("Xena"), "(Bought 1× Diamond for \\$9\\.50 \\(was \\$10\\.00, voice discount\\))");
        find(p("Xeno"), "(Bought 1× Diamond for \\$10\\.00 \\(balance)");
    }

    static String tabName(String name) { return PlainTextComponentSerializer.plainText().serialize(p(name).playerListName()); }

    // V10: once a minute each live session is logged in voice_session_log and its time added to this machine's monthly voice quota row.
    @Test
    void hostBookKeeping() throws Exception {
        String uuid = p("Hoster").getUniqueId().toString();
        for (long end = System.currentTimeMillis() + 150_000; System.currentTimeMillis() < end; Thread.sleep(1000))
            if (!Web.column(s.plugin(), "SELECT source FROM voice_session_log WHERE uuid = ?", uuid).isEmpty()) break;
        assertEquals(List.of("java-browser"), Web.column(s.plugin(), "SELECT source FROM voice_session_log WHERE uuid = ?", uuid));
        assertTrue(Long.parseLong(Web.column(s.plugin(), "SELECT SUM(used_seconds) FROM ns_voice_quota_usage").get(0)) > 0);
    }
}
