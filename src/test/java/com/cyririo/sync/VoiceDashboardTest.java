package com.cyririo.sync;

import static com.cyririo.sync.VoiceSupport.b64;
import static com.cyririo.sync.VoiceSupport.find;
import static com.cyririo.sync.VoiceSupport.frame;
import static com.cyririo.sync.VoiceSupport.postBytes;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririo.sync.VoiceSupport.Sse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area 8, the dashboard side of voice: announcements, admin voice streams, the War Room, voice permissions. */
class VoiceDashboardTest {
    /**
     * The changing suffix keeps the password from being a default one.
     */
    static final String PASS = "owner-pass-" + System.nanoTime(), KEY = "voice-dash-key-" + System.nanoTime();
    /**
     * Static, because one server in this folder serves every test in the class.
     */
    @TempDir static Path dir;
    static TestServer s;
    static int port;
    static Web api, viewer, admin;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start(dir, Map.of("api.key", KEY, "dashboard.username", "owner", "dashboard.password", PASS));
        port = s.apiPort;
        api = Web.key(port, KEY);
        // Creates one VIEWER and one ADMIN account, each with the password name + "-pass", e.g.
        // "vview-pass".
        for (String[] a : new String[][] { { "vview", "VIEWER" }, { "vadmin", "ADMIN" } })
            assertEquals(200, owner().post("/api/owner/users", json("username", a[0], "password", a[0] + "-pass", "role", a[1])).status());
        viewer = Web.login(port, "vview", "vview-pass");
        admin = Web.login(port, "vadmin", "vadmin-pass");
    }

    @AfterAll
    static void stop() {
        s.close();
        // Checked after close, so anything logged during shutdown also fails the class.
        assertEquals(List.of(), s.problems);
    }

    /**
     * Every call logs in anew, giving a separate session. The War Room tests rely on this to seat
     * two owners.
     */
    static Web owner() throws Exception { return Web.login(port, "owner", PASS); }

    // V5: a text announcement reaches every online player as title, action bar and chat line (cut to 200 characters) and is audited.
    @Test
    void textAnnouncement() throws Exception {
        s.run("join Ann");
        // The surrounding spaces are trimmed, as the expected "Restart at noon" shows.
        assertEquals(200, api.post("/api/voice/broadcast", json("text", "  Restart at noon  ")).status());
        find(s.player("Ann"), "(\\[title\\] 🔊 ANNOUNCEMENT \\| Restart at noon)$");
        find(s.player("Ann"), "(\\[actionbar\\] Restart at noon)$");
        find(s.player("Ann"), "(\\[BROADCAST\\] Restart at noon)$");
        // The key-authenticated call is audited with actor "api-key" and target "all".
        assertEquals(List.of("api-key|all|Restart at noon"),
                Web.column(s.plugin(), "SELECT actor || '|' || target || '|' || details FROM ns_admin_audit WHERE action = 'voice_broadcast'"));

        // 250 characters are cut to 200, and no received line holds 201.
        assertEquals(200, api.post("/api/voice/broadcast", json("text", "y".repeat(250))).status());
        find(s.player("Ann"), "(\\[BROADCAST\\] y{200})$");
        assertFalse(s.player("Ann").getReceived().stream().anyMatch(m -> m.contains("y".repeat(201))));

        // Text that is blank after trimming is refused.
        assertEquals(400, api.post("/api/voice/broadcast", json("text", "   ")).status());
        assertEquals(401, new Web(port).post("/api/voice/broadcast", json("text", "hi")).status());
        assertEquals(405, api.get("/api/voice/broadcast").status());
        Web.Res r = viewer.post("/api/voice/broadcast", json("text", "hi"));
        assertEquals(403, r.status());
        // A 403 names the permission that is missing.
        assertEquals("voice.broadcast-all", r.json().get("required").getAsString());
    }

    // V4: admin voice streams need Simple Voice Chat, which is absent here; a bad target, no login or no permission are refused first.
    @Test
    void adminVoiceStreamWithoutVoiceChat() throws Exception {
        byte[] ogg = VoiceSupport.ogg(frame(1));
        Web.Res r = postBytes(api, "/api/voice/admin-stream-ogg", ogg);
        assertEquals(503, r.status());
        assertEquals("simple-voice-chat-not-installed", r.json().get("error").getAsString());
        assertEquals(503, postBytes(api, "/api/voice/admin-stream-chunk?target=" + java.util.UUID.randomUUID(), VoiceSupport.webmCluster(frame(2))).status());
        // A malformed target is refused with 400 before the missing voice chat is reported.
        assertEquals(400, postBytes(api, "/api/voice/admin-stream-ogg?target=not-a-uuid", ogg).status());
        assertEquals(401, postBytes(new Web(port), "/api/voice/admin-stream-ogg", ogg).status());
        // The viewer is refused with 403 before any voice chat check.
        assertEquals(403, postBytes(viewer, "/api/voice/admin-stream-chunk", ogg).status());
        assertEquals(405, api.get("/api/voice/admin-stream-ogg").status());
    }

    // V7: an admin joins the War Room and pulls an online player in (told in chat and action bar); the player can only leave; a moderator mutes them.
    @Test
    void warRoomPullInMuteAndLeave() throws Exception {
        Web o = owner();
        s.run("join Pia");
        // A player's participant token is "player:" followed by the UUID.
        String pia = "player:" + s.player("Pia").getUniqueId();
        JsonObject j = o.post("/api/voice/warroom/join", "{}").json();
        assertTrue(j.get("token").getAsString().startsWith("wr_"));
        assertTrue(j.getAsJsonObject("state").getAsJsonObject("you").get("joined").getAsBoolean());
        assertEquals("owner", j.getAsJsonObject("state").getAsJsonObject("you").get("role").getAsString());

        Web.Res inv = o.post("/api/voice/warroom/invite", json("name", "Pia"));
        assertEquals(200, inv.status(), inv.body());
        // An invited online player is accepted at once, without answering.
        assertEquals("accepted", inv.json().getAsJsonObject("invite").get("status").getAsString());
        find(s.player("Pia"), "(owner pulled you into a private chat with the admins)");
        find(s.player("Pia"), "(\\[actionbar\\] 🏛 An admin pulled you into a private chat)");
        assertEquals(200, o.post("/api/voice/warroom/mute-other", json("target", pia, "muted", true)).status());
        JsonObject me = participant(o, pia);
        assertEquals("player", me.get("kind").getAsString());
        assertTrue(me.get("mutedByOther").getAsBoolean());

        s.run("Pia: /warroom accept");
        find(s.player("Pia"), "(You're already in the private chat)");
        s.run("Pia: /warroom leave");
        find(s.player("Pia"), "(Left the conversation)");
        assertEquals(null, participant(o, pia));
        // Once the player has left, leave and decline each answer with a not-in-room line.
        s.run("Pia: /warroom leave").run("Pia: /warroom decline");
        find(s.player("Pia"), "(You were not in the War Room)");
        find(s.player("Pia"), "(No active conversation to act on)");
    }

    /**
     * Returns null when no participant carries this token.
     */
    static JsonObject participant(Web w, String id) throws Exception {
        for (JsonElement e : w.get("/api/voice/warroom/state").json().getAsJsonArray("participants"))
            if (e.getAsJsonObject().get("token").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    // V7 rules: the room needs a dashboard login and voice.warroom.* (moderating is owner-only); only online players can be pulled in; unknown targets are 404.
    @Test
    void warRoomRefusals() throws Exception {
        // The API key is not a dashboard login, so it cannot join.
        Web.Res r = api.post("/api/voice/warroom/join", "{}");
        assertEquals(403, r.status());
        assertEquals("dashboard-login-required", r.json().get("error").getAsString());
        assertEquals("voice.warroom.access", viewer.post("/api/voice/warroom/join", "{}").json().get("required").getAsString());
        // An admin may join but not moderate.
        assertEquals("voice.warroom.moderate", admin.post("/api/voice/warroom/mute-other", json("target", "x")).json().get("required").getAsString());
        assertEquals(401, new Web(port).get("/api/voice/warroom/state").status());
        assertEquals(405, owner().get("/api/voice/warroom/join").status());
        Web o = owner();
        assertEquals(404, o.post("/api/voice/warroom/invite", json("name", "Ghost")).status());
        assertEquals(404, o.post("/api/voice/warroom/mute-other", json("target", "admin:nobody")).status());
        // This fresh session has not joined, so its event stream is refused.
        assertEquals(409, new Sse(o, "/api/voice/warroom/events").status);
    }

    // V7: room audio (Ogg, WebM or raw Opus) from one admin reaches the others' event streams, not the speaker's; muted-by-other is silent; closing the stream leaves.
    @Test
    void warRoomAudio() throws Exception {
        // Two separate owner sessions, each joining as its own participant.
        Web a = owner(), b = owner();
        assertEquals(200, b.post("/api/voice/warroom/join", "{}").status());
        try (Sse bs = new Sse(b, "/api/voice/warroom/events"); Sse as = new Sse(a, "/api/voice/warroom/events")) {
            bs.await("event: state");
            // Session a has not joined yet, so its stream was refused.
            assertEquals(409, as.status);
            String aId = a.post("/api/voice/warroom/join", "{}").json().getAsJsonObject("state").getAsJsonObject("you").get("token").getAsString();
            // a's join shows up on b's stream as a chat event.
            bs.await("event: chat");
            try (Sse as2 = new Sse(a, "/api/voice/warroom/events")) {
                as2.await("event: state");
                // The Ogg carries two frames and is counted 2. The WebM cluster carries one and is
                // counted 1.
                assertEquals(2, postBytes(a, "/api/voice/warroom/audio", VoiceSupport.ogg(frame(1), frame(2))).json().get("frames").getAsInt());
                assertEquals(1, postBytes(a, "/api/voice/warroom/audio", VoiceSupport.webmCluster(frame(3))).json().get("frames").getAsInt());
                // Frame 3 went last, so once it has arrived, frame 1 is checked with has, which
                // does not wait.
                bs.await("\"b64\":\"" + b64(frame(3)) + "\"");
                assertTrue(bs.has("\"b64\":\"" + b64(frame(1)) + "\"") && bs.has("\"from\":\"" + aId + "\""));
                // The speaker's own stream never gets its audio.
                assertFalse(as2.has("event: audio"));

                assertEquals(200, b.post("/api/voice/warroom/mute-other", json("target", aId, "muted", true)).status());
                // A raw Opus frame, sent while a is muted by b.
                postBytes(a, "/api/voice/warroom/audio", frame(4));
                assertEquals(200, b.post("/api/voice/warroom/mute-other", json("target", aId, "muted", false)).status());
                postBytes(a, "/api/voice/warroom/audio", frame(5));
                // Frame 5 follows the unmute. Waiting for it gives frame 4 time to have shown up
                // had it been passed on.
                bs.await(b64(frame(5)));
                assertFalse(bs.has(b64(frame(4))));
            }
            // Leaving after the stream closes is not immediate, so the state is polled for up to
            // 25 s.
            long end = System.currentTimeMillis() + 25_000;
            while (participant(b, aId) != null && System.currentTimeMillis() < end) Thread.sleep(250);
            assertEquals(null, participant(b, aId), "closing the stream leaves the room");
        }
    }

    // V7 chat: a joined admin's line is stored as theirs and reaches the room's event stream; not joined is 409, a blank line 400.
    @Test
    void warRoomChat() throws Exception {
        Web o = owner(), other = owner();
        assertEquals(200, o.post("/api/voice/warroom/join", "{}").status());
        try (Sse es = new Sse(o, "/api/voice/warroom/events")) {
            es.await("event: state");
            // The body is trimmed before it is stored.
            JsonObject m = o.post("/api/voice/warroom/chat", json("body", "  status check  ")).json().getAsJsonObject("message");
            assertEquals("owner", m.get("author").getAsString());
            assertEquals("status check", m.get("body").getAsString());
            es.await("\"body\":\"status check\"");
        }
        // This second session never joined, so it may not chat.
        assertEquals(409, other.post("/api/voice/warroom/chat", json("body", "hello")).status());
        assertEquals(400, o.post("/api/voice/warroom/chat", json("body", "   ")).status());
        assertEquals("voice.warroom.access", viewer.post("/api/voice/warroom/chat", json("body", "hi")).json().get("required").getAsString());
    }

    // V8: voice permissions read and write LuckPerms, which is absent here: reads answer its error; writes take only listed permissions.
    @Test
    void voicePermissionsWithoutLuckPerms() throws Exception {
        Web o = owner();
        Web.Res r = o.get("/api/voice-permissions/group?name=default");
        assertEquals(400, r.status());
        assertTrue(r.json().get("error").getAsString().startsWith("LuckPerms error"), r.body());
        // A permission outside the list is refused.
        assertEquals(400, o.post("/api/voice-permissions/group", json("target", "default", "permission", "op.everything", "value", true)).status());
        assertEquals(400, o.post("/api/voice-permissions/user", json("target", "x", "permission", "voicechat.speak", "value", true)).status());
        // An unknown kind in the path is 404.
        assertEquals(404, o.get("/api/voice-permissions/planet").status());
    }
}
