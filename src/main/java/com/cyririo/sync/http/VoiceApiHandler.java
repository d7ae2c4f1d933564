package com.cyririo.sync.http;

import com.cyririo.sync.DashboardAdmins;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.MachineIdentity;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.OggOpusReader;
import com.cyririo.sync.VoiceChatBridge;
import com.cyririo.sync.VoiceRelay;
import com.cyririo.sync.WarRoomManager;
import com.cyririo.sync.WebMOpusReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Browser voice and the War Room. Players: the voice page at {@code /v} (join PIN) and
 * {@code /voice?preauth=<token>} (waits for the player to join the game), short links
 * {@code /v/<code>}, uplink {@code /api/voice/push} (WebM/Ogg blobs from MediaRecorder, or one raw
 * Opus packet), downlink {@code /api/voice/events} (event stream). Dashboard: announcements, token
 * revocation, admin voice streams and the {@code /api/voice/warroom/*} routes.
 */
public class VoiceApiHandler extends BaseApiHandler {

    /**
     * Upper bound for every audio upload (push, admin stream, War Room audio): 256 × 1024 =
     * 262,144 bytes. A larger body gets a 413.
     */
    private static final int MAX_AUDIO_BODY = 256 * 1024;

    public VoiceApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    @Override
    public void registerEndpoints(HttpServer server) {
        // These handlers get every path under their prefix, so each one checks the exact path
        // itself.
        gctx(server, "/v", true, this::handleShortPath);
        gctx(server, "/voice", true, this::handleVoicePage);
        gctx(server, "/api/voice/pin", this::handlePin);
        gctx(server, "/api/voice/push", this::handlePush);
        gctx(server, "/api/voice/events", this::handleEvents);
        gctx(server, "/api/voice/preauth-listen", this::handlePreauthListen);
        gctx(server, "/api/voice/broadcast", this::handleBroadcast);
        gctx(server, "/api/voice/revoke-token", this::handleRevokeToken);
        gctx(server, "/api/voice/admin-stream-chunk", ex -> handleAdminStream(ex, false));
        gctx(server, "/api/voice/admin-stream-ogg", ex -> handleAdminStream(ex, true));
        gctx(server, "/api/voice/warroom/state", this::handleWarRoomState);
        gctx(server, "/api/voice/warroom/join", this::handleWarRoomJoin);
        gctx(server, "/api/voice/warroom/invite", this::handleWarRoomInvite);
        gctx(server, "/api/voice/warroom/mute-other", this::handleWarRoomMuteOther);
        gctx(server, "/api/voice/warroom/events", this::handleWarRoomEvents);
        gctx(server, "/api/voice/warroom/audio", this::handleWarRoomAudio);
        gctx(server, "/api/voice/warroom/chat", this::handleWarRoomChat);
    }

    // ── Pages and short links ──

    /** {@code /v}: the PIN page; {@code /v/<code>}: redirect to the code's pre-auth page. */
    private void handleShortPath(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/v") || path.equals("/v/")) { sendPage(ex, 200, PAGE); return; }
        // Drops the "/v/" prefix to leave the code, so "/v/ab12" looks up "ab12". A bare "/v/" was
        // answered above.
        NovaSyncPlugin.VoiceShortEntry e = path.startsWith("/v/") ? plugin.resolveVoiceShortCode(path.substring(3)) : null;
        if (e == null) { sendPage(ex, 404, "<!doctype html><meta charset=utf-8><p>Unknown or expired voice link. Type /voice in game for a new one.</p>"); return; }
        // The token is URL-encoded because it becomes a query value.
        ex.getResponseHeaders().set("Location", "/voice?preauth=" + URLEncoder.encode(e.tokenId(), StandardCharsets.UTF_8));
        // A length of -1 tells HttpServer that no response body follows.
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void handleVoicePage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/voice") || path.equals("/voice/")) sendPage(ex, 200, PAGE);
        else sendPage(ex, 404, "<!doctype html><p>Not found</p>");
    }

    private void sendPage(HttpExchange ex, int status, String html) throws IOException {
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    // ── Player voice ──

    /** POST {"pin"} → the session token the PIN stands for. Rate-limited per address. */
    private void handlePin(HttpExchange ex) throws IOException {
        if (!post(ex)) return;
        VoiceRelay relay = relay(ex);
        if (relay == null) return;
        // Allows at most 10 PIN tries per client address in each 60 s window. The returned wait
        // goes out unchanged as Retry-After.
        long wait = state.rateLimit("voice-pin", clientIpFor(ex), 10, 60_000L);
        if (wait > 0) {
            ex.getResponseHeaders().set("Retry-After", String.valueOf(wait));
            safeSendJson(ex, 429, "{\"error\":\"rate-limited\"}");
            return;
        }
        String token = relay.tokenForPin(extractJsonString(new String(readAllBytes(ex.getRequestBody()), StandardCharsets.UTF_8), "pin"));
        VoiceRelay.Session s = relay.getSession(token);
        // A PIN that maps to no live session gets the same 404 as a wrong one.
        if (s == null) { safeSendJson(ex, 404, "{\"error\":\"invalid-pin\"}"); return; }
        // The name is escaped because it sits inside a JSON string.
        safeSendJson(ex, 200, "{\"token\":\"" + jsonEscape(token) + "\",\"name\":\"" + jsonEscape(s.playerName)
            + "\",\"muted\":" + s.muted + "}");
    }

    /** POST ?token= with an audio body: each Opus frame goes to the relay (nothing while muted). */
    private void handlePush(HttpExchange ex) throws IOException {
        if (!post(ex)) return;
        VoiceRelay relay = relay(ex);
        if (relay == null) return;
        String token = query(ex).get("token");
        VoiceRelay.Session s = relay.getSession(token);
        if (s == null) { safeSendJson(ex, 404, "{\"error\":\"no-session\"}"); return; }
        s.browserUsed = true;
        // On null, the 413 has already been sent.
        byte[] body = audioBody(ex);
        if (body == null) return;
        int n = 0;
        // A muted session's audio is still read and then dropped. The reply is still 200, with
        // frames 0.
        if (!s.muted) {
            for (byte[] f : opusFrames(body)) { relay.ingestChunk(token, Base64.getEncoder().encodeToString(f), true); n++; }
        }
        safeSendJson(ex, 200, "{\"ok\":true,\"muted\":" + s.muted + ",\"frames\":" + n + "}");
    }

    /**
     * GET ?token=: event stream of the session's audio ("audio": a relay chunk's JSON), admin voice
     * for the player ("admin": {"audio"}), mute changes ("muted") and "end" when the session is gone.
     */
    private void handleEvents(HttpExchange ex) throws IOException {
        VoiceRelay relay = relay(ex);
        if (relay == null) return;
        String token = query(ex).get("token");
        VoiceRelay.Session s = relay.getSession(token);
        if (s == null) { safeSendJson(ex, 404, "{\"error\":\"no-session\"}"); return; }
        s.browserUsed = true;
        // Kept apart because s is re-read on every pass of the loop below.
        UUID player = s.playerUuid;
        // A snapshot, so that "muted" is sent only when the state changes.
        boolean muted = s.muted;
        try (OutputStream os = openEventStream(ex)) {
            // The first event reports the current mute state, so the page can show it at once.
            sendEvent(os, "muted", "{\"muted\":" + muted + "}");
            long lastWrite = System.currentTimeMillis();
            // Re-reading the session each pass is how removal ends the loop and how mute changes
            // are seen.
            while ((s = relay.getSession(token)) != null) {
                boolean wrote = false;
                for (VoiceRelay.Chunk c : relay.drainFor(token)) { sendEvent(os, "audio", c.toJson()); wrote = true; }
                VoiceChatBridge bridge = plugin.getVoiceChatBridge();
                if (bridge != null) {
                    // The page passes "audio" to atob, so each entry must be Base64 text. It goes
                    // into the JSON string without escaping.
                    for (String f : bridge.drainBrowserAdminInbox(player)) { sendEvent(os, "admin", "{\"audio\":\"" + f + "\"}"); wrote = true; }
                }
                if (s.muted != muted) { muted = s.muted; sendEvent(os, "muted", "{\"muted\":" + muted + "}"); wrote = true; }
                long now = System.currentTimeMillis();
                if (wrote) lastWrite = now;
                else if (now - lastWrite > 15_000L) { heartbeat(os); lastWrite = now; }
                // Polls 25 times a second. Audio reaches the browser at most about 40 ms after the
                // relay queues it.
                Thread.sleep(40L);
            }
            // "end" makes the page close its EventSource. Without it the browser would reconnect
            // and get a 404.
            sendEvent(os, "end", "{}");
        } catch (IOException | InterruptedException gone) {
            // Browser closed the page or the server is stopping.
        }
    }

    /**
     * GET ?preauth=: event stream for a pre-auth page. "activate" {token} when the player is (or
     * comes) online here, "deactivate" when they leave, "revoked" when the token is revoked.
     */
    private void handlePreauthListen(HttpExchange ex) throws IOException {
        VoiceRelay relay = relay(ex);
        if (relay == null) return;
        String preauth = query(ex).get("preauth");
        VoiceRelay.PreauthToken t = relay.validatePreauth(preauth);
        if (t == null) { safeSendJson(ex, 401, "{\"error\":\"invalid-or-expired-token\"}"); return; }
        // The headers go out before registration, because other code writes activate, deactivate
        // and revoked events to this stream.
        OutputStream os = openEventStream(ex);
        relay.registerWaitingSession(t.playerUuid(), os);
        try {
            Player p = Bukkit.getPlayer(t.playerUuid());
            // A player who is already online gets a fresh session at once. Otherwise a heartbeat
            // pushes the stream open.
            if (p != null && p.isOnline()) sendEvent(os, "activate", "{\"token\":\"" + relay.createSessionFor(p) + "\"}");
            else heartbeat(os);
            // The token is rechecked every 20 s, and expiry or revocation ends the loop. A closed
            // page shows up as an IOException from the heartbeat write.
            while (relay.validatePreauth(preauth) != null) {
                Thread.sleep(20_000L);
                heartbeat(os);
            }
        } catch (IOException | InterruptedException gone) {
            // Page closed or server stopping.
        } finally {
            // The stream is unregistered before it is closed, so the relay stops writing to it
            // first.
            relay.removeWaitingSession(t.playerUuid(), os);
            try { os.close(); } catch (IOException ignored) {}
        }
    }

    // ── Dashboard: announcements, tokens, admin voice ──

    /** POST {"text"}: title announcement on this server and, with cross-server sync on, every peer. */
    private void handleBroadcast(HttpExchange ex) throws IOException {
        if (!post(ex) || !admin(ex, "voice.broadcast-all")) return;
        String text = extractJsonString(new String(readAllBytes(ex.getRequestBody()), StandardCharsets.UTF_8), "text");
        if (text == null || text.isBlank()) { safeSendJson(ex, 400, "{\"error\":\"text required\"}"); return; }
        String t = text.trim();
        // Bukkit calls belong on the main server thread. This handler runs on an HTTP thread, so
        // the work is scheduled.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.broadcastRestartWarning(t));
        audit(ex, "voice_broadcast", "all", t);
        safeSendJson(ex, 200, "{\"ok\":true}");
    }

    /** POST {"token"}: revokes a mobile pre-auth token; waiting pages get "revoked". */
    private void handleRevokeToken(HttpExchange ex) throws IOException {
        if (!post(ex)) return;
        if (!isAdminAuthorized(ex)) { sendUnauthorized(ex); return; }
        VoiceRelay relay = relay(ex);
        if (relay == null) return;
        String token = extractJsonString(new String(readAllBytes(ex.getRequestBody()), StandardCharsets.UTF_8), "token");
        if (token == null || token.isBlank()) { safeSendJson(ex, 400, "{\"error\":\"token required\"}"); return; }
        boolean revoked = relay.revokePreauth(token);
        // Only the first 12 characters go to the audit log. For example, a 40-character token is
        // logged as 12 characters plus "…".
        audit(ex, "voice_token_revoke", token.length() > 12 ? token.substring(0, 12) + "…" : token, "");
        safeSendJson(ex, 200, "{\"ok\":true,\"revoked\":" + revoked + "}");
    }

    /**
     * POST [?target=<uuid>] with a WebM (MediaRecorder) or Ogg body of admin voice: to every player,
     * or to the one target. Needs the Simple Voice Chat bridge.
     */
    private void handleAdminStream(HttpExchange ex, boolean ogg) throws IOException {
        if (!post(ex)) return;
        String target = query(ex).get("target");
        UUID to = null;
        if (target != null && !target.isBlank()) {
            // The target is parsed before the permission check, because the required permission
            // depends on it.
            try { to = UUID.fromString(target.trim()); }
            catch (IllegalArgumentException bad) { safeSendJson(ex, 400, "{\"error\":\"bad target\"}"); return; }
        }
        if (!admin(ex, to == null ? "voice.broadcast-all" : "voice.broadcast-individual")) return;
        VoiceChatBridge bridge = plugin.getVoiceChatBridge();
        if (bridge == null) { safeSendJson(ex, 503, "{\"error\":\"simple-voice-chat-not-installed\"}"); return; }
        byte[] body = audioBody(ex);
        if (body == null) return;
        // The route decides the container format here; push, by contrast, sniffs the body. Empty
        // packets are removed.
        List<byte[]> frames = audible(ogg ? OggOpusReader.extractOpusFrames(body) : WebMOpusReader.extractOpusFrames(body));
        // The bridge is never called with zero frames. In that case listeners is 0.
        int reached = frames.isEmpty() ? 0 : bridge.sendAdminAudio(frames, to);
        safeSendJson(ex, 200, "{\"ok\":true,\"frames\":" + frames.size() + ",\"listeners\":" + reached + "}");
    }

    // ── War Room ──

    private void handleWarRoomState(HttpExchange ex) throws IOException {
        String token = warRoomToken(ex, "voice.warroom.access");
        if (token == null) return;
        safeSendJson(ex, 200, plugin.getWarRoomManager().stateJsonFor(token, roleLabel(ex)));
    }

    /** POST: joins the calling admin; the returned token names them in the room. */
    private void handleWarRoomJoin(HttpExchange ex) throws IOException {
        if (!post(ex)) return;
        String token = warRoomToken(ex, "voice.warroom.access");
        if (token == null) return;
        // warRoomToken has already returned null unless an admin is logged in, so me is not null
        // here.
        DashboardAdmins.Admin me = getCurrentAdmin(ex);
        WarRoomManager wr = plugin.getWarRoomManager();
        wr.joinAdmin(token, me.username, roleLabel(ex));
        // The token is "wr_" plus hex digits, so it needs no JSON escaping.
        safeSendJson(ex, 200, "{\"ok\":true,\"token\":\"" + token + "\",\"state\":" + wr.stateJsonFor(token, roleLabel(ex)) + "}");
    }

    /** POST {"uuid"} or {"name"}: pulls an online player into the room at once. */
    private void handleWarRoomInvite(HttpExchange ex) throws IOException {
        if (!post(ex)) return;
        String token = warRoomToken(ex, "voice.warroom.invite-players");
        if (token == null) return;
        String body = new String(readAllBytes(ex.getRequestBody()), StandardCharsets.UTF_8);
        String uuid = extractJsonString(body, "uuid"), name = extractJsonString(body, "name");
        Player p = null;
        // A malformed uuid is ignored and the name lookup below is tried instead.
        try { if (uuid != null && !uuid.isBlank()) p = Bukkit.getPlayer(UUID.fromString(uuid.trim())); } catch (IllegalArgumentException ignored) {}
        if (p == null && name != null && !name.isBlank()) p = Bukkit.getPlayerExact(name.trim());
        // Any null invite, including one refused by the manager, is reported with the same 404.
        WarRoomManager.Invite inv = p == null ? null
            : plugin.getWarRoomManager().invitePlayer(token, getCurrentAdmin(ex).username, p.getUniqueId(), p.getName());
        if (inv == null) { safeSendJson(ex, 404, "{\"error\":\"player-not-online\"}"); return; }
        audit(ex, "warroom_invite", inv.targetName, "");
        safeSendJson(ex, 200, "{\"ok\":true,\"invite\":" + plugin.getWarRoomManager().inviteJson(inv) + "}");
    }

    /** POST {"target": participant id, "muted"}: moderator mute of another participant's mic. */
    private void handleWarRoomMuteOther(HttpExchange ex) throws IOException {
        if (!post(ex)) return;
        if (warRoomToken(ex, "voice.warroom.moderate") == null) return;
        String body = new String(readAllBytes(ex.getRequestBody()), StandardCharsets.UTF_8);
        String target = extractJsonString(body, "target");
        // A body without "muted" mutes the target.
        boolean muted = extractJsonBool(body, "muted", true);
        WarRoomManager wr = plugin.getWarRoomManager();
        // Participants are matched on their id. A missing target matches no one and gets a 404.
        WarRoomManager.Participant p = wr.getAllParticipants().stream()
            .filter(q -> q.id != null && q.id.equals(target)).findFirst().orElse(null);
        if (p == null) { safeSendJson(ex, 404, "{\"error\":\"not-in-room\"}"); return; }
        wr.setMutedByOther(p.id, muted);
        audit(ex, "warroom_mute_other", p.name, "muted=" + muted);
        safeSendJson(ex, 200, "{\"ok\":true,\"muted\":" + muted + "}");
    }

    /** GET: the room's event stream for a joined admin; closing it leaves the room. */
    private void handleWarRoomEvents(HttpExchange ex) throws IOException {
        String token = warRoomToken(ex, "voice.warroom.access");
        if (token == null) return;
        WarRoomManager wr = plugin.getWarRoomManager();
        // The admin must join first. The 409 tells the page that it has not.
        if (wr.findByToken(token).isEmpty()) { safeSendJson(ex, 409, "{\"error\":\"not-joined\"}"); return; }
        // This stream is not in try-with-resources. Once registered, the listener owns it; the
        // finally block closes it only if no listener took it.
        OutputStream os = openEventStream(ex);
        WarRoomManager.Listener l = null;
        try {
            // The full state goes out first, so live events that follow apply to a known picture.
            sendEvent(os, "state", wr.stateJsonFor(token, roleLabel(ex)));
            l = wr.registerListener(token, os);
            // The loop also ends once the token has left the room by another route.
            while (!l.isDead() && wr.findByToken(token).isPresent()) {
                Thread.sleep(15_000L);
                wr.heartbeatAll();
            }
        } catch (IOException | InterruptedException gone) {
            // Page closed or server stopping.
        } finally {
            if (l != null) wr.unregisterListener(l);
            else try { os.close(); } catch (IOException ignored) {}
            // This runs on every exit, so closing the page always removes the admin from the room.
            wr.leave(token);
        }
    }

    /** POST an audio body (WebM/Ogg blob or one raw Opus packet) as the admin's room voice. */
    private void handleWarRoomAudio(HttpExchange ex) throws IOException {
        if (!post(ex)) return;
        String token = warRoomToken(ex, "voice.warroom.access");
        if (token == null) return;
        byte[] body = audioBody(ex);
        if (body == null) return;
        List<byte[]> frames = opusFrames(body);
        // Each frame is passed on separately. An empty body gives 0 frames.
        for (byte[] f : frames) plugin.getWarRoomManager().distributeAudioFrame(token, f);
        safeSendJson(ex, 200, "{\"ok\":true,\"frames\":" + frames.size() + "}");
    }

    /** POST {"body"}: a chat line from the joined admin to the room (the "chat" event). */
    private void handleWarRoomChat(HttpExchange ex) throws IOException {
        if (!post(ex)) return;
        String token = warRoomToken(ex, "voice.warroom.access");
        if (token == null) return;
        WarRoomManager wr = plugin.getWarRoomManager();
        if (wr.findByToken(token).isEmpty()) { safeSendJson(ex, 409, "{\"error\":\"not-joined\"}"); return; }
        String body = extractJsonString(new String(readAllBytes(ex.getRequestBody()), StandardCharsets.UTF_8), "body");
        // A missing body, or one the manager refuses, gives null and a 400.
        WarRoomManager.ChatMessage m = wr.postMessage(getCurrentAdmin(ex).username, body);
        if (m == null) { safeSendJson(ex, 400, "{\"error\":\"body required\"}"); return; }
        safeSendJson(ex, 200, "{\"ok\":true,\"message\":" + wr.chatMessageJson(m) + "}");
    }

    /**
     * Room token of the calling dashboard session (derived from it, so re-joining is idempotent), or
     * null after an error was sent: needs the permission and a logged-in admin.
     */
    private String warRoomToken(HttpExchange ex, String perm) {
        if (!admin(ex, perm)) return null;
        String session = getSessionToken(ex);
        if (session == null || getCurrentAdmin(ex) == null) {
            safeSendJson(ex, 403, "{\"error\":\"dashboard-login-required\"}");
            return null;
        }
        if (plugin.getWarRoomManager() == null) {
            safeSendJson(ex, 503, "{\"error\":\"war-room-unavailable\"}");
            return null;
        }
        // The same dashboard session always yields the same token, and the session itself never
        // appears. It is "wr_" plus the first 40 of 64 hex digits, 43 characters in all.
        return "wr_" + MachineIdentity.sha256Hex("warroom:" + session).substring(0, 40);
    }

    private String roleLabel(HttpExchange ex) {
        DashboardAdmins.Admin me = getCurrentAdmin(ex);
        // The role's enum name in lower case, or null without a logged-in admin.
        return me == null ? null : me.role.name().toLowerCase();
    }

    // ── Helpers ──

    private boolean post(HttpExchange ex) {
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) return true;
        safeSendJson(ex, 405, "{\"error\":\"POST required\"}");
        return false;
    }

    /** Authenticated (with CSRF for a session) and holding the permission; else the error is sent. */
    private boolean admin(HttpExchange ex, String perm) {
        if (!isAdminAuthorized(ex)) { sendUnauthorized(ex); return false; }
        return requirePermission(ex, perm);
    }

    private VoiceRelay relay(HttpExchange ex) {
        VoiceRelay r = plugin.getVoiceRelay();
        if (r == null) safeSendJson(ex, 503, "{\"error\":\"voice-relay-not-ready\"}");
        return r;
    }

    private void audit(HttpExchange ex, String action, String target, String details) {
        if (db == null) return;
        // Any failure is swallowed, so audit logging never changes the response.
        try { db.logAudit(auditActor(ex), action, target, details, clientIpFor(ex)); } catch (Throwable ignored) {}
    }

    /** The request body, or null after a 413 when it exceeds the audio cap. */
    private byte[] audioBody(HttpExchange ex) throws IOException {
        // Reading one byte past the cap separates a body of exactly the cap (accepted) from a
        // larger one. The rest of a larger body is left unread.
        byte[] b = ex.getRequestBody().readNBytes(MAX_AUDIO_BODY + 1);
        if (b.length <= MAX_AUDIO_BODY) return b;
        safeSendJson(ex, 413, "{\"error\":\"audio body too large\"}");
        return null;
    }

    /** Opus frames of an Ogg page stream, a WebM file or cluster, or the body as one raw packet. */
    private static List<byte[]> opusFrames(byte[] b) {
        if (b.length == 0) return List.of();
        // The first four bytes, big-endian. A body shorter than 4 bytes gets 0 and is treated as a
        // raw packet.
        int head = b.length < 4 ? 0 : ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        if (head == 0x4F676753) return audible(OggOpusReader.extractOpusFrames(b));                 // "OggS"
        if (head == 0x1A45DFA3 || head == 0x1F43B675) return audible(WebMOpusReader.extractOpusFrames(b)); // EBML / Cluster
        // Anything else is passed on unparsed as a single frame.
        return List.of(b);
    }

    /** Drops empty packets (an Ogg end-of-stream page carries one): they hold no audio. */
    private static List<byte[]> audible(List<byte[]> frames) {
        return frames.stream().filter(f -> f.length > 0).toList();
    }

    private OutputStream openEventStream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        // Tells an nginx proxy not to buffer, so events arrive as they are written.
        ex.getResponseHeaders().set("X-Accel-Buffering", "no");
        // Length 0 means chunked output of unknown length, streamed until the stream is closed.
        ex.sendResponseHeaders(200, 0);
        return ex.getResponseBody();
    }

    private static void sendEvent(OutputStream os, String event, String data) throws IOException {
        // Each event is an event line, one data line and a blank line. data must therefore contain
        // no newline.
        os.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    private static void heartbeat(OutputStream os) throws IOException {
        os.write(":hb\n\n".getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    /**
     * The voice page. PIN mode on /v, pre-auth mode with ?preauth=. The mic is recorded in short
     * self-contained WebM/Ogg pieces (one MediaRecorder per 300 ms) that are POSTed to push; the
     * event stream's Opus frames are decoded per speaker with WebCodecs and scheduled back to back.
     */
    private static final String PAGE = """
        <!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
        <title>Nova Voice</title><style>body{font-family:sans-serif;background:#111;color:#eee;max-width:420px;margin:40px auto;padding:0 16px;text-align:center}
        input,button{font-size:1.3em;padding:.5em;margin:.3em;border-radius:6px;border:0}input{width:7em;text-align:center;text-transform:uppercase}
        button{background:#2a7;color:#fff}#st{color:#aaa;margin-top:1em}</style></head><body><h2>&#127897; Nova Voice</h2>
        <div id="pinbox"><input id="pin" maxlength="6" placeholder="PIN" autocomplete="off"></div><button id="go">Start voice</button><div id="st"></div>
        <script>
        const pre=new URLSearchParams(location.search).get('preauth'),$=i=>document.getElementById(i),st=t=>$('st').textContent=t;
        const mime=['audio/webm;codecs=opus','audio/ogg;codecs=opus'].find(m=>window.MediaRecorder&&MediaRecorder.isTypeSupported(m));
        let ctx,mic,tok,es,on=false,gen=0,dec={},next={};
        if(pre)$('pinbox').style.display='none';
        $('go').onclick=async()=>{
          if(!window.isSecureContext){st('Open this page over https (or on localhost).');return}
          if(!mime||!window.AudioDecoder){st('This browser cannot do voice here - try Chrome or Firefox.');return}
          ctx=ctx||new AudioContext({sampleRate:48000});await ctx.resume();
          try{mic=mic||await navigator.mediaDevices.getUserMedia({audio:{channelCount:1,echoCancellation:true,noiseSuppression:true}})}catch(e){st('Microphone blocked: '+e.message);return}
          $('go').style.display='none';
          if(pre){wait();return}
          const r=await fetch('/api/voice/pin',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({pin:$('pin').value.trim()})});
          const j=await r.json();
          if(!r.ok){$('go').style.display='';st(r.status==429?'Too many tries - wait a minute.':'Unknown or expired PIN - type /voice in game.');return}
          start(j.token)};
        function wait(){st('Waiting for you to join the server...');
          const w=new EventSource('/api/voice/preauth-listen?preauth='+encodeURIComponent(pre));
          w.addEventListener('activate',e=>start(JSON.parse(e.data).token));
          w.addEventListener('deactivate',()=>{stop();st('You left the server - voice resumes when you join again.')});
          w.addEventListener('revoked',()=>{stop();w.close();st('This voice link was revoked.')});
          w.onerror=()=>{if(w.readyState==2)st('Link invalid or expired - run /voice token in game.')}}
        function start(t){if(on&&t==tok)return;stop();tok=t;on=true;$('pinbox').style.display='none';st('Connected - talk!');
          es=new EventSource('/api/voice/events?token='+encodeURIComponent(t));
          es.addEventListener('audio',e=>{const c=JSON.parse(e.data);play(c.uuid,c.audio)});
          es.addEventListener('admin',e=>play('admin',JSON.parse(e.data).audio));
          es.addEventListener('muted',e=>{if(on)st(JSON.parse(e.data).muted?'Muted - type /v in game to unmute.':'Connected - talk!')});
          es.addEventListener('end',()=>{stop();if(pre)st('Voice ended - waiting for you to rejoin...');else{st('Session ended - type /voice in game for a new PIN.');$('go').style.display=$('pinbox').style.display=''}});
          record(++gen)}
        function stop(){on=false;if(es)es.close();es=null}
        function record(g){if(!on||g!=gen)return;const r=new MediaRecorder(mic,{mimeType:mime}),t=tok;
          r.ondataavailable=e=>{if(e.data.size&&on)fetch('/api/voice/push?token='+encodeURIComponent(t),{method:'POST',body:e.data}).catch(()=>{})};
          r.onstop=()=>record(g);r.start();setTimeout(()=>r.state=='recording'&&r.stop(),300)}
        function play(id,b64){let d=dec[id];
          if(!d){d=dec[id]=new AudioDecoder({output:a=>out(id,a),error:()=>delete dec[id]});d.configure({codec:'opus',sampleRate:48000,numberOfChannels:1});d.t=0}
          d.decode(new EncodedAudioChunk({type:'key',timestamp:d.t,data:Uint8Array.from(atob(b64),c=>c.charCodeAt(0))}));d.t+=20000}
        function out(id,a){const n=a.numberOfFrames,b=ctx.createBuffer(1,n,a.sampleRate),f=new Float32Array(n);
          a.copyTo(f,{planeIndex:0,format:'f32-planar'});a.close();b.copyToChannel(f,0);
          const s=ctx.createBufferSource();s.buffer=b;s.connect(ctx.destination);
          const now=ctx.currentTime;let t=next[id]||0;if(t<now||t>now+1)t=now+0.08;s.start(t);next[id]=t+b.duration}
        </script></body></html>
        """;
}
