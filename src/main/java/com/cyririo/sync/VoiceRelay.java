package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * In-memory session registry and Opus-chunk relay for browser voice clients.
 *
 * Flow:
 *   1. A player gets a random session token (and a short join PIN) bound to their
 *      UUID. Sessions are evicted after 10 min of inactivity.
 *   2. Browser uplink chunks go through ingestChunk(), which delivers them to nearby
 *      local sessions, optionally publishes them to peer servers via the
 *      NetworkManager, and hands them to the voice chat bridge.
 *   3. In-game voice chat audio enters via ingestFromSvc(); chunks from peer
 *      servers enter via ingestRemoteChunk().
 *   4. Browsers fetch their queued chunks with drainFor().
 */
public final class VoiceRelay {

    /** Squared proximity radius (32 blocks). */
    private static final double PROXIMITY_RADIUS_SQ = 32.0 * 32.0;
    /** Sessions idle for more than this are auto-evicted. */
    private static final long   SESSION_IDLE_TIMEOUT_MS = 10 * 60 * 1000L;
    /** Cap per-session inbox to avoid memory blow-up if the reader stalls. */
    private static final int    MAX_QUEUE_LEN = 32;

    private final NovaSyncPlugin plugin;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();   // token → session
    private final Map<UUID, String>    byPlayer = new ConcurrentHashMap<>();   // player → current token
    private final Map<String, String>  pinToToken = new ConcurrentHashMap<>(); // 6-char PIN → token
    private final SecureRandom rng = new SecureRandom();

    // HMAC secret for stateless pre-auth tokens (injected via setTokenSecret)
    private volatile byte[] tokenSecret;

    // Pre-auth tokens cached in memory; valid tokens are rehydrated from their signature after a restart.
    // Key: signed token string; value: PreauthToken record
    private final Map<String, PreauthToken> preauthTokens = new ConcurrentHashMap<>();
    // Waiting browser SSE connections keyed by player UUID. Each player can have
    // multiple waiting tabs (e.g. user opened the link in two browsers).
    private final Map<UUID, List<OutputStream>> waitingPreauthSessions = new ConcurrentHashMap<>();

    public record PreauthToken(String tokenId, UUID playerUuid, String playerName, long createdAtMs, long expiresAtMs) {}

    public VoiceRelay(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        // Revocations are kept in config.yml beside the token secret, so they outlive a restart.
        revokedTokens.addAll(plugin.getConfig().getStringList("voice.https.revoked-tokens"));
        // 600 ticks is 30 s at 20 ticks per second, for both the first delay and the period. It
        // runs off the main thread, which is why the maps are concurrent.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::evictIdleSessions, 600L, 600L);
    }

    /** Inject the shared HMAC secret for pre-auth tokens. Must be set before use. */
    public void setTokenSecret(byte[] secret) { this.tokenSecret = secret; }

    /* ========== SESSION MANAGEMENT ========== */

    public String createSessionFor(Player player) {
        UUID uuid = player.getUniqueId();
        String existing = byPlayer.get(uuid);
        // An existing live session is reused and its token returned. If the token is stale (the
        // session was evicted), a new one is minted.
        if (existing != null) {
            Session s = sessions.get(existing);
            if (s != null) { s.touch(); return existing; }
        }
        // 18 random bytes encode to exactly 24 base64url chars with no padding.
        byte[] tokBytes = new byte[18];
        rng.nextBytes(tokBytes);
        String token = Base64Url.encode(tokBytes);

        Session s = new Session(token, uuid, player.getName());
        // Tag the session by the player's client platform.
        s.clientKind = PlatformDetect.isBedrock(player)
            ? "bedrock-browser" : "java-browser";
        sessions.put(token, s);
        byPlayer.put(uuid, token);

        // Generate a join-code PIN the player can type into a browser tab
        s.pin = generatePin();
        pinToToken.put(s.pin, token);

        // Only the first 8 chars of the token go to the log.
        plugin.getLogger().info("[Voice] New session for " + player.getName() + " (token=" + token.substring(0, 8) + "...)");
        return token;
    }

    /** Short alphanumeric PIN (6 chars) that players read off their screen. */
    private String generatePin() {
        // This alphabet has 31 symbols, so 31^6, about 887 million, PINs are possible.
        final String chars = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"; // no 0/O/1/I/L to avoid confusion
        final char[] buf = new char[6];
        // After ten colliding draws the last candidate is returned anyway. The put in
        // createSessionFor then points that PIN at the new token.
        for (int attempt = 0; attempt < 10; attempt++) {
            for (int i = 0; i < buf.length; i++) buf[i] = chars.charAt(rng.nextInt(chars.length()));
            String p = new String(buf);
            if (!pinToToken.containsKey(p)) return p;
        }
        return new String(buf); // very unlikely but fine
    }

    /** Look up a voice session by its join-code PIN. */
    public String tokenForPin(String pin) {
        if (pin == null) return null;
        // PINs are generated in uppercase, so typed input is normalized to match.
        String token = pinToToken.get(pin.toUpperCase());
        if (token == null) return null;
        Session s = sessions.get(token);
        // A PIN whose session is gone is dropped here on lookup.
        if (s == null) { pinToToken.remove(pin.toUpperCase()); return null; }
        s.touch();
        return token;
    }

    public Session getSession(String token) {
        if (token == null || token.isEmpty()) return null;
        Session s = sessions.get(token);
        if (s == null) return null;
        s.touch();
        return s;
    }

    public void endSession(UUID playerUuid) {
        // The session's PIN entry is left in pinToToken. tokenForPin removes it on the next
        // lookup.
        String token = byPlayer.remove(playerUuid);
        if (token != null) sessions.remove(token);
        // Also clear the bridge's admin inbox for this player.
        VoiceChatBridge bridge = plugin.getVoiceChatBridge();
        if (bridge != null) bridge.clearBrowserAdminInbox(playerUuid);
    }

    public Session sessionFor(UUID playerUuid) {
        String token = byPlayer.get(playerUuid);
        return token == null ? null : sessions.get(token);
    }

    public int activeSessionCount() {
        return sessions.size();
    }

    /** Snapshot of all active sessions with live metrics for the admin view. */
    public java.util.List<SessionView> listActiveSessions() {
        long now = System.currentTimeMillis();
        // Pre-compute listener counts once for the whole snapshot.
        java.util.List<Session> all = new java.util.ArrayList<>(sessions.values());
        Map<UUID, Integer> listenerCounts = new java.util.HashMap<>();
        // This compares every session with every other, so cost grows with the square of the
        // session count. Speakers who are offline here get 0.
        for (Session speaker : all) {
            int n = 0;
            org.bukkit.entity.Player sp = Bukkit.getPlayer(speaker.playerUuid);
            if (sp != null && sp.isOnline() && sp.getWorld() != null) {
                org.bukkit.Location sloc = sp.getLocation();
                String sworld = sloc.getWorld().getName();
                for (Session listener : all) {
                    if (listener.playerUuid.equals(speaker.playerUuid)) continue;
                    org.bukkit.entity.Player lp = Bukkit.getPlayer(listener.playerUuid);
                    if (lp == null || !lp.isOnline() || lp.getWorld() == null) continue;
                    if (!lp.getWorld().getName().equals(sworld)) continue;
                    if (lp.getLocation().distanceSquared(sloc) <= PROXIMITY_RADIUS_SQ) n++;
                }
            }
            listenerCounts.put(speaker.playerUuid, n);
        }
        java.util.List<SessionView> out = new java.util.ArrayList<>(all.size());
        for (Session s : all) {
            long durationMs = now - s.connectedAtMs;
            // The floor of 1 s avoids dividing by zero for sessions younger than a second.
            long durationSec = Math.max(1, durationMs / 1000L);
            // pushBytesTotal is the base64-encoded length; multiply by 3/4 for raw bytes.
            long rawBytes = (s.pushBytesTotal * 3L) / 4L;
            // Integer division rounds down, so short or quiet sessions show 0 kbps.
            long bitrateKbps = (rawBytes * 8L) / durationSec / 1000L;
            long lastPushAgoMs = s.lastPushMs > 0 ? (now - s.lastPushMs) : -1L;
            out.add(new SessionView(
                s.playerName,
                s.playerUuid.toString(),
                s.muted,
                now - s.lastActivityMs,
                s.pin,
                s.connectedAtMs,
                s.clientKind,
                listenerCounts.getOrDefault(s.playerUuid, 0),
                bitrateKbps,
                lastPushAgoMs,
                s.inbox.size()
            ));
        }
        return out;
    }

    /**
     * Enriched per-session snapshot for the admin panel. {@code bitrateKbps} is
     * an average over the session duration; {@code lastPushAgoMs} is how long
     * since the browser last fed us audio, or -1 when none has arrived yet.
     */
    public record SessionView(
        String playerName, String playerUuid, boolean muted, long idleMs,
        String pin, long connectedAtMs, String clientKind, int listenerCount,
        long bitrateKbps, long lastPushAgoMs, int queuedChunks
    ) {}

    /**
     * Flip the mute flag on a player's session. Returns the NEW mute state, or
     * null if no session exists. We don't park the state on the caller - the
     * session object is the source of truth.
     */
    public Boolean toggleMute(UUID playerUuid) {
        Session s = sessionFor(playerUuid);
        if (s == null) return null;
        s.muted = !s.muted;
        s.touch();
        return s.muted;
    }

    /** Explicitly set the mute flag. Returns the new state, or null if no session exists. */
    public Boolean setMuted(UUID playerUuid, boolean muted) {
        Session s = sessionFor(playerUuid);
        if (s == null) return null;
        s.muted = muted;
        s.touch();
        return s.muted;
    }

    private void evictIdleSessions() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Session>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Session> e = it.next();
            // Idle time counts from the last touch(), which ingestChunk, drainFor, getSession,
            // tokenForPin and the mute setters all refresh.
            if (now - e.getValue().lastActivityMs > SESSION_IDLE_TIMEOUT_MS) {
                Session s = e.getValue();
                // Removing through the iterator is allowed on a ConcurrentHashMap view while other
                // threads keep writing.
                it.remove();
                byPlayer.remove(s.playerUuid);
                if (s.pin != null) pinToToken.remove(s.pin);
            }
        }
    }

    /* ========== CHUNK FLOW ========== */

    /**
     * Browser → server. {@code fanOutToPeers=true} means also publish
     * to peer servers through the NetworkManager.
     */
    public void ingestChunk(String speakerToken, String opusBase64, boolean fanOutToPeers) {
        Session speaker = sessions.get(speakerToken);
        if (speaker == null) return;
        speaker.touch();
        // Throughput stats — base64 length is exact here, no decode needed.
        speaker.pushCount++;
        // Counted in base64 chars, not decoded bytes. listActiveSessions converts this with the
        // 3/4 factor.
        speaker.pushBytesTotal += opusBase64.length();
        speaker.lastPushMs = System.currentTimeMillis();
        // Live position when the speaker's Bukkit entity is online; otherwise
        // the most recent pose we captured.
        String worldName;
        double sx, sy, sz;
        Player speakerPlayer = Bukkit.getPlayer(speaker.playerUuid);
        org.bukkit.Location sloc;
        // If the speaker is offline on this server, there is no live location to measure local
        // listeners against. The chunk is still built from the last pose for peers and the bridge.
        if (speakerPlayer != null && speakerPlayer.isOnline()) {
            sloc = speakerPlayer.getLocation();
            worldName = sloc.getWorld() != null ? sloc.getWorld().getName() : "";
            sx = sloc.getX(); sy = sloc.getY(); sz = sloc.getZ();
            // The stored pose is what the offline branch falls back to. Before the first online
            // push it is world "" at 0,0,0.
            speaker.lastX = sx; speaker.lastY = sy; speaker.lastZ = sz;
            speaker.lastWorld = worldName;
        } else {
            // Speaker not online on this server: use the last-known pose for the
            // chunk and skip local delivery below.
            sloc = null;
            worldName = speaker.lastWorld == null ? "" : speaker.lastWorld;
            sx = speaker.lastX; sy = speaker.lastY; sz = speaker.lastZ;
            traceVoice("ingestChunk relay-only — " + speaker.playerName
                + " offline here, using last-known pose @ " + worldName
                + " (" + (int) sx + "," + (int) sy + "," + (int) sz + ")");
        }

        // Rate-limited trace (at most one line every 2 s).
        traceVoice("ingestChunk " + speaker.playerName + " @ " + worldName +
            " (" + (int) sx + "," + (int) sy + "," + (int) sz + ") " +
            opusBase64.length() + "B b64, fanOutToPeers=" + fanOutToPeers);

        Chunk chunk = new Chunk(
            speaker.playerName, speaker.playerUuid.toString(),
            worldName, sx, sy, sz,
            opusBase64, System.currentTimeMillis()
        );

        // Deliver to nearby sessions on this server, skipping the speaker's own
        // session. Only possible when the speaker's live location is known.
        if (sloc != null) {
            // Listeners must be online here, in the same world by name, and within 32 blocks. The
            // speaker's own session is skipped so they don't hear themselves.
            for (Session listener : sessions.values()) {
                if (listener.playerUuid.equals(speaker.playerUuid)) continue;
                Player lp = Bukkit.getPlayer(listener.playerUuid);
                if (lp == null || !lp.isOnline()) continue;
                if (lp.getWorld() == null || !lp.getWorld().getName().equals(worldName)) continue;
                double d2 = lp.getLocation().distanceSquared(sloc);
                if (d2 > PROXIMITY_RADIUS_SQ) continue;
                listener.enqueue(chunk);
            }
        }

        // Optionally fan out to peer servers via the NetworkManager.
        if (fanOutToPeers) {
            NetworkManager nm = plugin.getNetworkManager();
            // Peer publishing happens only when asked. ingestRemoteChunk never republishes, so
            // chunks don't bounce between servers.
            if (nm != null) nm.publishVoiceChunk(chunk);
        }

        // Also hand the chunk to the voice chat bridge for in-game clients.
        VoiceChatBridge bridge = plugin.getVoiceChatBridge();
        // The bridge gets every browser chunk, even one with no local listeners.
        if (bridge != null) bridge.onBrowserChunk(chunk);
    }

    // Voice chat → browser relay for in-game speakers. Unlike ingestChunk(),
    // the speaker needs no browser session.
    private long svcRelayCount = 0;

    /**
     * A null speaker or null audio is ignored.
     */
    public void ingestFromSvc(Player speaker, String opusBase64) {
        if (speaker == null || opusBase64 == null) return;
        org.bukkit.Location sloc = speaker.getLocation();
        String world = sloc.getWorld() != null ? sloc.getWorld().getName() : "";
        Chunk chunk = new Chunk(
            speaker.getName(), speaker.getUniqueId().toString(),
            world, sloc.getX(), sloc.getY(), sloc.getZ(),
            opusBase64, System.currentTimeMillis()
        );
        // Deliver to nearby browser sessions
        int delivered = 0;
        for (Session listener : sessions.values()) {
            // The in-game speaker's own browser session, if any, is skipped.
            if (listener.playerUuid.equals(speaker.getUniqueId())) continue;
            Player lp = Bukkit.getPlayer(listener.playerUuid);
            if (lp == null || !lp.isOnline()) continue;
            String lWorld = lp.getWorld() == null ? null : lp.getWorld().getName();
            if (!VoiceProximity.sameWorld(world, lWorld)) continue;
            org.bukkit.Location lloc = lp.getLocation();
            if (!VoiceProximity.withinVoiceProximity(sloc.getX(), sloc.getY(), sloc.getZ(),
                lloc.getX(), lloc.getY(), lloc.getZ(), PROXIMITY_RADIUS_SQ)) continue;
            listener.enqueue(chunk);
            delivered++;
        }
        svcRelayCount++;
        // Logs the 1st, 101st, 201st, ... relay.
        if (svcRelayCount % 100 == 1) {
            plugin.getLogger().info("[SVC→Browser] relay n=" + svcRelayCount +
                " from=" + speaker.getName() +
                " b64Len=" + opusBase64.length() + " listeners=" + delivered +
                " sessions=" + sessions.size());
        }
        // Fan out to peer servers via the NetworkManager — same path as browser-uplink.
        NetworkManager nm = plugin.getNetworkManager();
        // Unlike ingestChunk this always publishes to peers. It does not go to the bridge, because
        // the audio came from it.
        if (nm != null) nm.publishVoiceChunk(chunk);
    }

    // --- voice debug rate-limited tracer ------------------------------------
    // Only emits a line at most once every 2 s.

    private long lastTraceAt = 0L;
    private int  traceDropped = 0;

    private void traceVoice(String msg) {
        // Tracing is on unless voice.trace is set to false.
        if (!plugin.getConfig().getBoolean("voice.trace", true)) return;
        long now = System.currentTimeMillis();
        synchronized (this) {
            // Lines within 2,000 ms of the last printed one are counted, not printed. The count is
            // reported with the next printed line and then reset.
            if (now - lastTraceAt < 2_000) { traceDropped++; return; }
            lastTraceAt = now;
            if (traceDropped > 0) {
                plugin.getLogger().info("[Voice/trace] (dropped " + traceDropped + " older traces) " + msg);
                traceDropped = 0;
            } else {
                plugin.getLogger().info("[Voice/trace] " + msg);
            }
        }
    }
    /**
     * Chunk from a peer server. Filters by proximity to local listener sessions.
     */
    public void ingestRemoteChunk(Chunk chunk) {
        traceVoice("ingestRemoteChunk from " + chunk.speakerName +
            " @ " + chunk.world + " (" + (int) chunk.x + "," + (int) chunk.y + "," + (int) chunk.z + ") " +
            (chunk.opusBase64 == null ? 0 : chunk.opusBase64.length()) + "B b64 — routing to " +
            Bukkit.getOnlinePlayers().size() + " local players + bridge");
        // There is no speaker exclusion here because the speaker is on another server. Distance
        // uses the coordinates carried in the chunk.
        for (Session listener : sessions.values()) {
            Player lp = Bukkit.getPlayer(listener.playerUuid);
            if (lp == null || !lp.isOnline()) continue;
            String lWorld = lp.getWorld() == null ? null : lp.getWorld().getName();
            if (!VoiceProximity.sameWorld(chunk.world, lWorld)) continue;
            org.bukkit.Location lloc = lp.getLocation();
            if (!VoiceProximity.withinVoiceProximity(chunk.x, chunk.y, chunk.z,
                    lloc.getX(), lloc.getY(), lloc.getZ(), PROXIMITY_RADIUS_SQ)) continue;
            listener.enqueue(chunk);
        }
        // Also hand remote chunks to the voice chat bridge.
        VoiceChatBridge bridge = plugin.getVoiceChatBridge();
        // Remote chunks reach in-game clients through the same bridge entry point as browser
        // uplink.
        if (bridge != null) bridge.onBrowserChunk(chunk);
    }

    /**
     * Fetch for the browser listener.
     * Returns the chunks queued for this session since the last call (up to MAX_QUEUE_LEN).
     * If nothing is pending, or the session is unknown, returns an empty list.
     */
    public List<Chunk> drainFor(String token) {
        // An unknown token yields an empty, immutable list rather than null.
        Session s = sessions.get(token);
        if (s == null) return Collections.emptyList();
        s.touch();
        // Each inbox already holds at most MAX_QUEUE_LEN chunks because enqueue trims it.
        List<Chunk> out = new ArrayList<>();
        Chunk c;
        while ((c = s.inbox.pollFirst()) != null && out.size() < MAX_QUEUE_LEN) out.add(c);
        return out;
    }

    /* ========== DATA ========== */

    public static final class Session {
        public final String token;
        public final UUID   playerUuid;
        public final String playerName;
        public final long   connectedAtMs = System.currentTimeMillis();
        volatile long     lastActivityMs = System.currentTimeMillis();
        public String     pin;  // 6-char join code
        volatile long     pushCount = 0;     // total ingest chunks
        volatile long     pushBytesTotal = 0;// total base64 chars in
        volatile long     lastPushMs = 0;    // when we last got a chunk
        /** Last-known pose. Updated on each ingestChunk() while the speaker is
         *  online on this server; used as a fallback when they are not. */
        volatile double lastX = 0;
        volatile double lastY = 0;
        volatile double lastZ = 0;
        volatile String lastWorld = "";
        /** "java-browser" / "bedrock-browser" — set from PlatformDetect at session creation. */
        public volatile String   clientKind = "browser";
        /** Per-session mute flag. */
        public volatile boolean  muted = false;
        /** Set once a browser pushed audio or opened the event stream; a PIN alone leaves it false. */
        public volatile boolean  browserUsed = false;
        final ConcurrentLinkedDeque<Chunk> inbox = new ConcurrentLinkedDeque<>();
        Session(String token, UUID u, String name) {
            this.token = token; this.playerUuid = u; this.playerName = name;
        }
        public void touch() { lastActivityMs = System.currentTimeMillis(); }
        void enqueue(Chunk c) {
            // When the inbox is full, the oldest chunks are dropped so a stalled reader gets the
            // newest audio. Note that size() on ConcurrentLinkedDeque walks the whole deque.
            inbox.addLast(c);
            while (inbox.size() > MAX_QUEUE_LEN) inbox.pollFirst();
        }
    }

    public static final class Chunk {
        public final String speakerName;
        public final String speakerUuid;
        public final String world;
        public final double x, y, z;
        public final String opusBase64;     // Opus frame, base64'd
        public final long   tsMs;

        public Chunk(String speakerName, String speakerUuid, String world,
                     double x, double y, double z, String opusBase64, long tsMs) {
            this.speakerName = speakerName;
            this.speakerUuid = speakerUuid;
            this.world = world;
            this.x = x; this.y = y; this.z = z;
            this.opusBase64 = opusBase64;
            this.tsMs = tsMs;
        }

        /** JSON serializer for the chunk wire format read back by fromJson(). */
        public String toJson() {
            // Doubles are written with Double.toString, which may use exponent form such as 1.0E7.
            // extractNum accepts e and E for that reason.
            return "{\"name\":\"" + StringEscape.json(speakerName)
                + "\",\"uuid\":\"" + StringEscape.json(speakerUuid)
                + "\",\"world\":\"" + StringEscape.json(world)
                + "\",\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z
                + ",\"audio\":\"" + StringEscape.json(opusBase64)
                + "\",\"ts\":" + tsMs + "}";
        }

        /**
         * A missing string key yields "", and a missing or unparsable number yields 0, so the
         * method never throws on partial input.
         */
        public static Chunk fromJson(String json) {
            // Cheap parser for the rigid format written by toJson().
            return new Chunk(
                extract(json, "\"name\":\""),
                extract(json, "\"uuid\":\""),
                extract(json, "\"world\":\""),
                extractNum(json, "\"x\":"),
                extractNum(json, "\"y\":"),
                extractNum(json, "\"z\":"),
                extract(json, "\"audio\":\""),
                (long) extractNum(json, "\"ts\":")
            );
        }
        private static String extract(String json, String key) {
            int k = json.indexOf(key);
            if (k < 0) return "";
            int start = k + key.length();
            int end = start;
            // A backslash and the char after it are skipped together, so an escaped quote doesn't
            // end the value.
            while (end < json.length() && json.charAt(end) != '"') {
                if (json.charAt(end) == '\\' && end + 1 < json.length()) end += 2;
                else end++;
            }
            // Only \" and \\ are unescaped. Other escapes written by StringEscape.json stay as
            // written.
            return json.substring(start, end).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        private static double extractNum(String json, String key) {
            int k = json.indexOf(key);
            if (k < 0) return 0;
            int start = k + key.length(), end = start;
            while (end < json.length() && "-0123456789.eE".indexOf(json.charAt(end)) >= 0) end++;
            try { return Double.parseDouble(json.substring(start, end)); }
            catch (Exception e) { return 0; }
        }
    }

    /* ========== PRE-AUTH TOKENS ========== */

    /**
     * Create a cryptographically signed pre-auth token for the given player.
     * Token format: "nova_" + base64url(payload + ":" + HMAC(payload)) where payload
     * is {uuid}:{expireTimestamp}. The HMAC prevents forgery.
     */
    public PreauthToken issuePreauth(UUID playerUuid, String playerName) {
        // Issuing fails loudly without a secret, while validatePreauth just returns null in the
        // same case.
        if (tokenSecret == null || tokenSecret.length == 0) {
            throw new IllegalStateException("Token secret not configured");
        }
        // Drop any cached token for this player
        preauthTokens.values().removeIf(t -> t.playerUuid.equals(playerUuid));

        long now = System.currentTimeMillis();
        // 30 days is 2,592,000,000 ms, which exceeds int range. The product becomes long only at
        // the final 1000L factor: 30*24*60*60 = 2,592,000 still fits in an int.
        long expiry = now + 30 * 24 * 60 * 60 * 1000L; // 30 days
        String payload = playerUuid.toString() + ":" + expiry;
        String sig = hmacSha256(tokenSecret, payload);
        // Layout is nova_ + base64url("uuid:expiryMs:hexsig") with no padding, as validatePreauth
        // expects.
        String tokenStr = "nova_" + Base64Url.encode((payload + ":" + sig).getBytes(StandardCharsets.UTF_8));

        PreauthToken token = new PreauthToken(tokenStr, playerUuid, playerName, now, expiry);
        preauthTokens.put(tokenStr, token);
        plugin.getLogger().info("[Voice/preauth] Issued token for " + playerName + " (expires "
            + new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiry)) + ")");
        return token;
    }

    /**
     * Validate a pre-auth token. Returns the token record if valid and not expired,
     * or null if invalid/expired. Performs HMAC verification server-side.
     */
    public PreauthToken validatePreauth(String tokenStr) {
        if (tokenStr == null || !tokenStr.startsWith("nova_")) return null;
        if (tokenSecret == null || tokenSecret.length == 0) return null;
        // Check revocation list first
        if (revokedTokens.contains(tokenStr)) return null;
        try {
            byte[] decoded = java.util.Base64.getUrlDecoder().decode(
                tokenStr.substring("nova_".length()));
            // Compare the canonical form too, so re-encoded variants of a revoked token stay blocked.
            if (revokedTokens.contains("nova_" + Base64Url.encode(decoded))) return null;
            String raw = new String(decoded, StandardCharsets.UTF_8);
            // Limit 3 keeps the signature whole. A UUID holds hyphens, not colons, and the hex
            // digest has no colons, so exactly three parts come out of a well-formed token.
            String[] parts = raw.split(":", 3); // uuid:expiry:sig
            if (parts.length != 3) return null;
            String uuid = parts[0], expiryStr = parts[1], sig = parts[2];
            long expiry = Long.parseLong(expiryStr);
            // The payload is rebuilt in the same "uuid:expiry" shape that issuePreauth signs, with
            // the expiry formatted back from the parsed long.
            String payload = uuid + ":" + expiry;
            String expected = hmacSha256(tokenSecret, payload);
            // MessageDigest.isEqual compares without stopping at the first difference. Both sides
            // are 64-char lowercase hex strings from hmacSha256.
            if (!java.security.MessageDigest.isEqual(
                    sig.getBytes(StandardCharsets.UTF_8),
                    expected.getBytes(StandardCharsets.UTF_8))) return null; // signature mismatch
            if (System.currentTimeMillis() > expiry) return null; // expired
            PreauthToken cached = preauthTokens.get(tokenStr);
            // A cached record keeps the real player name and creation time from issuePreauth.
            if (cached != null) return cached; // hot path
            // Cold path: reconstruct from the verified payload (allows survival across restarts)
            PreauthToken rehydrated = new PreauthToken(tokenStr, java.util.UUID.fromString(uuid), /*unknown name*/"",
                expiry - (30L * 24 * 60 * 60 * 1000), expiry);
            preauthTokens.put(tokenStr, rehydrated);
            return rehydrated;
        } catch (Exception e) {
            return null;
        }
    }

    /** Revoked token strings. */
    private final java.util.Set<String> revokedTokens = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Revoke a pre-auth token (removes it from memory and adds it to the revocation set).
     * Also sends a 'revoked' SSE event to any waiting browser tab.
     */
    public boolean revokePreauth(String tokenStr) {
        // The token is added to the revocation set even when it isn't cached, so a token last seen
        // before a restart is still blocked. In that case no waiters are notified and the method
        // returns false.
        revokedTokens.add(tokenStr); // block any cold-path reconstruction
        plugin.getConfig().set("voice.https.revoked-tokens", new ArrayList<>(revokedTokens));
        plugin.saveConfig();
        PreauthToken removed = preauthTokens.remove(tokenStr);
        if (removed != null) {
            // Notify waiting browsers
            List<OutputStream> waiters = waitingPreauthSessions.remove(removed.playerUuid);
            if (waiters != null) {
                byte[] evt = "event: revoked\ndata: {}\n\n".getBytes(StandardCharsets.UTF_8);
                // The list is a synchronizedList, so iterating it needs a lock on the list itself.
                synchronized (waiters) {
                    for (OutputStream os : waiters) {
                        try { os.write(evt); os.flush(); } catch (Exception e) { /* already dead */ }
                    }
                }
            }
            plugin.getLogger().info("[Voice/preauth] Revoked token for " + removed.playerName);
            return true;
        }
        return false;
    }

    /**
     * List all cached pre-auth tokens.
     */
    public List<PreauthToken> listPreauthTokens() {
        return new ArrayList<>(preauthTokens.values());
    }

    /** Register a browser SSE connection waiting for a player to join. */
    public void registerWaitingSession(UUID playerUuid, OutputStream sse) {
        // Callers must write to and read from the stream themselves. The list is synchronized
        // because several threads add, remove and notify.
        waitingPreauthSessions.computeIfAbsent(playerUuid, k -> Collections.synchronizedList(new ArrayList<>())).add(sse);
        plugin.getLogger().info("[Voice/preauth] Browser session registered, waiting for " + playerUuid + " to join (" + countWaiters() + " total waiters)");
    }

    /** Removes a browser SSE connection from the waiting list (closed/failed). */
    public void removeWaitingSession(UUID playerUuid, OutputStream sse) {
        List<OutputStream> list = waitingPreauthSessions.get(playerUuid);
        if (list != null) {
            list.remove(sse);
            // An emptied list is dropped so countWaiters and activateWaitingSessions see no entry
            // for the player.
            if (list.isEmpty()) waitingPreauthSessions.remove(playerUuid);
        }
    }

    /** Returns the total number of waiting SSE connections across all players. */
    public int countWaiters() {
        int total = 0;
        for (List<OutputStream> l : waitingPreauthSessions.values()) total += l.size();
        return total;
    }

    /** Returns how many SSE connections are waiting for THIS player. */
    public int countWaitersForPlayer(UUID playerUuid) {
        List<OutputStream> list = waitingPreauthSessions.get(playerUuid);
        return list != null ? list.size() : 0;
    }

    /** Creates a session for the player and notifies all waiting browser tabs they can activate. */
    public String activateWaitingSessions(Player player) {
        UUID uuid = player.getUniqueId();
        List<OutputStream> waiters = waitingPreauthSessions.get(uuid);
        // With no waiting tab, no session is created and null is returned.
        if (waiters == null || waiters.isEmpty()) return null;
        String sessionToken = createSessionFor(player);
        String eventData = "event: activate\ndata: {\"token\":\"" + sessionToken + "\"}\n\n";
        byte[] eventBytes = eventData.getBytes(StandardCharsets.UTF_8);
        // Holding the list lock keeps the iterator valid while other threads register or remove
        // waiters.
        synchronized (waiters) {
            Iterator<OutputStream> it = waiters.iterator();
            while (it.hasNext()) {
                try {
                    OutputStream os = it.next();
                    os.write(eventBytes);
                    os.flush();
                } catch (Exception e) {
                    // Failed streams are pruned, so the logged count below covers only tabs that
                    // received the event.
                    it.remove(); // browser disconnected
                }
            }
        }
        // The waiter list stays registered after activation. deactivateWaitingSessions later
        // writes to the same streams.
        plugin.getLogger().info("[Voice/preauth] Activated " + waiters.size() + " waiting browser(s) for " + player.getName());
        return sessionToken;
    }

    /** Notifies all waiting browser tabs of the player to hang up. */
    public void deactivateWaitingSessions(UUID playerUuid) {
        List<OutputStream> waiters = waitingPreauthSessions.get(playerUuid);
        if (waiters == null || waiters.isEmpty()) return;

        byte[] eventBytes = "event: deactivate\ndata: {}\n\n".getBytes(StandardCharsets.UTF_8);
        synchronized (waiters) {
            // Write failures are ignored here, and failed streams are not removed.
            for (OutputStream os : waiters) {
                try { os.write(eventBytes); os.flush(); } catch (Exception e) { /* gone */ }
            }
        }
        plugin.getLogger().info("[Voice/preauth] Sent deactivate to " + waiters.size()
            + " waiting browser(s) for " + playerUuid);
    }

    /** HMAC-SHA256 helper, returns the lowercase hex digest. */
    private static String hmacSha256(byte[] key, String data) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(raw.length * 2);
            // 32 MAC bytes become 64 lowercase hex chars. Both issuing and validation depend on
            // this exact form.
            for (byte b : raw) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("HmacSHA256 not available", e);
        }
    }

    /** URL-safe Base64 without padding. */
    private static final class Base64Url {
        static String encode(byte[] data) {
            // Padding is omitted, and Java's URL decoder in validatePreauth accepts unpadded
            // input.
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        }
    }
}
