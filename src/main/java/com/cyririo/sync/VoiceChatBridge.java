package com.cyririo.sync;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Bridge to the Simple Voice Chat plug-in (SVC), registered by VoiceSubsystemInit when SVC is
 * installed. Browser and peer-server voice ({@link VoiceRelay.Chunk}) is played to SVC clients in
 * range as positional audio; SVC microphone frames go to browser listeners via
 * {@link VoiceRelay#ingestFromSvc}. Players pulled into the War Room form an SVC group: their mic
 * goes to the room instead of proximity chat, and they hear the room. Admin voice from the dashboard
 * goes to SVC clients directly and, for players with only a browser session, into a per-player
 * "browser admin inbox" that their voice page drains.
 */
public final class VoiceChatBridge implements VoicechatPlugin {

    private static final int INBOX_MAX = 32;
    /**
     * A name-based UUID, so admin audio always uses the same channel id across restarts.
     */
    private static final UUID ADMIN_CHANNEL = UUID.nameUUIDFromBytes("novasync:admin-voice".getBytes(StandardCharsets.UTF_8));

    private final NovaSyncPlugin plugin;
    private volatile VoicechatServerApi api;

    private volatile boolean echoGuard = false;
    private volatile boolean autoStopOnEmpty = true;
    private volatile int autoStopGraceTicks = 3;

    /** War Room members → the room listener that carries the room's audio to their SVC client. */
    private final Map<UUID, WarRoomManager.Listener> warRoom = new ConcurrentHashMap<>();
    /** Id of the War Room group while it exists; channel ids of room speakers derive from it. */
    private volatile UUID warRoomGroup;
    private final Map<UUID, ConcurrentLinkedDeque<String>> browserAdminInbox = new ConcurrentHashMap<>();

    public VoiceChatBridge(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getPluginId() { return "novasync"; }

    @Override
    public void initialize(VoicechatApi api) {
        // Only the server-side API is kept; any other API variant leaves api unset until the
        // server-started event.
        if (api instanceof VoicechatServerApi s) this.api = s;
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Replaces the API once SVC's voice server is running.
        registration.registerEvent(VoicechatServerStartedEvent.class, e -> api = e.getVoicechat());
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophone);
    }

    public void setSvcEchoGuardEnabled(boolean enabled) { this.echoGuard = enabled; }
    public void setAutoStopOnEmptyEnabled(boolean enabled) { this.autoStopOnEmpty = enabled; }
    public void setAutoStopGraceTicks(int ticks) { this.autoStopGraceTicks = Math.max(0, ticks); }

    /** The SVC server API once SVC's voice server runs; null before. */
    public VoicechatServerApi getApi() { return api; }

    // ── SVC → browser / War Room ──

    private void onMicrophone(MicrophonePacketEvent e) {
        VoicechatConnection sender = e.getSenderConnection();
        Player p = sender == null ? null : (Player) sender.getPlayer().getPlayer();
        byte[] opus = e.getPacket() == null ? null : e.getPacket().getOpusEncodedData();
        // Frames with no sender player, no packet or empty Opus data are ignored.
        if (p == null || opus == null || opus.length == 0) return;
        UUID u = p.getUniqueId();
        if (warRoom.containsKey(u)) {
            // Proximity chat is suppressed while in the War Room; the frame goes to the room only.
            e.cancel();
            WarRoomManager wr = plugin.getWarRoomManager();
            if (wr != null) wr.distributeAudioFrame("player:" + u, opus);
            return;
        }
        VoiceRelay relay = plugin.getVoiceRelay();
        if (relay == null) return;
        // Echo guard: a player whose browser session is open already speaks through the browser.
        if (echoGuard && relay.sessionFor(u) != null) return;
        relay.ingestFromSvc(p, Base64.getEncoder().encodeToString(opus));
    }

    // ── Browser / peer → SVC ──

    /** Plays a browser or peer chunk to SVC clients within voice range of its position. */
    public void onBrowserChunk(VoiceRelay.Chunk chunk) {
        VoicechatServerApi a = api;
        // Chunks with missing or empty audio, or arriving before SVC is up, are dropped.
        if (a == null || chunk == null || chunk.opusBase64 == null || chunk.opusBase64.isEmpty()) return;
        byte[] opus;
        // Malformed base64 drops the chunk without an error.
        try { opus = Base64.getDecoder().decode(chunk.opusBase64); } catch (IllegalArgumentException bad) { return; }
        // Derived from the speaker, so every chunk from one speaker shares one channel id.
        UUID channel = UUID.nameUUIDFromBytes(("browser:" + chunk.speakerUuid).getBytes(StandardCharsets.UTF_8));
        VoiceRelay relay = plugin.getVoiceRelay();
        // Copies the online list so it can be walked while players join or leave.
        for (Player p : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            UUID u = p.getUniqueId();
            if (u.toString().equals(chunk.speakerUuid) || warRoom.containsKey(u)) continue;
            if (echoGuard && relay != null && relay.sessionFor(u) != null) continue;
            if (p.getWorld() == null || !VoiceProximity.sameWorld(chunk.world, p.getWorld().getName())) continue;
            Location l = p.getLocation();
            if (!VoiceProximity.withinVoiceProximity(chunk.x, chunk.y, chunk.z, l.getX(), l.getY(), l.getZ(),
                    VoiceProximity.PROXIMITY_RADIUS_SQ)) continue;
            // The first player in range who has an SVC connection sets the level for the channel;
            // others are reached through it.
            if (a.getConnectionOf(u) == null) continue;
            // A locational channel plays to every client in range, so the chunk is sent once.
            LocationalAudioChannel ch = a.createLocationalAudioChannel(channel, a.fromServerLevel(p.getWorld()),
                a.createPosition(chunk.x, chunk.y, chunk.z));
            // The same exclusions as the loop (the speaker, War Room members, echo-guarded
            // players) applied to each client the channel reaches.
            ch.setFilter(sp -> {
                UUID v = ((Player) sp.getPlayer()).getUniqueId();
                return !v.toString().equals(chunk.speakerUuid) && !warRoom.containsKey(v)
                    && !(echoGuard && relay != null && relay.sessionFor(v) != null);
            });
            for (byte[] f : OpusPacketSplitter.split(opus)) ch.send(f);
            return;
        }
    }

    // ── Admin voice ──

    /**
     * Admin voice frames to one player or, with a null target, to everyone online: SVC clients
     * hear them directly, players with only a browser session get them in their admin inbox.
     * Returns how many players were reached.
     */
    public int sendAdminAudio(List<byte[]> frames, UUID target) {
        VoicechatServerApi a = api;
        VoiceRelay relay = plugin.getVoiceRelay();
        Player one = target == null ? null : Bukkit.getPlayer(target);
        Collection<? extends Player> to = target == null ? new ArrayList<>(Bukkit.getOnlinePlayers())
            : one == null ? List.of() : List.of(one);
        // Counts players who got the frames by either route; players with neither are skipped.
        int reached = 0;
        for (Player p : to) {
            UUID u = p.getUniqueId();
            VoicechatConnection c = a == null ? null : a.getConnectionOf(u);
            if (c != null) {
                for (byte[] f : frames) sendStatic(a, c, ADMIN_CHANNEL, f);
            } else if (relay != null && relay.sessionFor(u) != null) {
                // The inbox keeps at most INBOX_MAX (32) frames: with 40 queued and none drained,
                // the oldest 8 are dropped.
                ConcurrentLinkedDeque<String> q = browserAdminInbox.computeIfAbsent(u, k -> new ConcurrentLinkedDeque<>());
                for (byte[] f : frames) q.addLast(Base64.getEncoder().encodeToString(f));
                while (q.size() > INBOX_MAX) q.pollFirst();
            } else {
                // Skips reached++, so a player with no SVC connection and no browser session is
                // not counted.
                continue;
            }
            reached++;
        }
        return reached;
    }

    /** Admin frames (base64 Opus) queued for a browser player since the last call. */
    public List<String> drainBrowserAdminInbox(UUID player) {
        ConcurrentLinkedDeque<String> q = browserAdminInbox.get(player);
        List<String> out = new ArrayList<>();
        String s;
        while (q != null && (s = q.pollFirst()) != null) out.add(s);
        return out;
    }

    public void clearBrowserAdminInbox(UUID player) {
        if (player != null) browserAdminInbox.remove(player);
    }

    // ── War Room group ──

    public void addWarRoomPlayer(UUID player) {
        WarRoomManager wr = plugin.getWarRoomManager();
        // Ignores a player who is already a member, so no second listener is registered.
        if (player == null || wr == null || warRoom.containsKey(player)) return;
        // Created on the first join; a join within the empty grace period keeps the old id,
        // because only the delayed task clears it.
        if (warRoomGroup == null) warRoomGroup = UUID.randomUUID();
        warRoom.put(player, wr.registerListener("player:" + player, new RoomAudioOut(player)));
    }

    public void removeWarRoomPlayer(UUID player) {
        if (player == null) return;
        WarRoomManager.Listener l = warRoom.remove(player);
        WarRoomManager wr = plugin.getWarRoomManager();
        if (l != null && wr != null) wr.unregisterListener(l);
        // Only the last leave schedules the dissolve, and only when auto-stop is on.
        if (warRoom.isEmpty() && autoStopOnEmpty) {
            // The group is dissolved once it has stayed empty for the grace period.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Checked again after the grace period (3 ticks, 150 ms at 20 tps, by default),
                // because a player may have joined meanwhile.
                if (warRoom.isEmpty() && warRoomGroup != null) {
                    warRoomGroup = null;
                    plugin.getLogger().fine("[VoiceBridge] War Room group empty — stopped");
                }
            }, autoStopGraceTicks);
        }
    }

    /** Drops this server's voice state for the player (War Room audio, admin inbox) before a transfer. */
    public void forceVoiceReconnect(UUID player, String reason) {
        if (player == null) return;
        // Same clean-up as removeWarRoomPlayer but without the auto-stop, so an emptied room keeps
        // its group id.
        WarRoomManager.Listener l = warRoom.remove(player);
        WarRoomManager wr = plugin.getWarRoomManager();
        if (l != null && wr != null) wr.unregisterListener(l);
        clearBrowserAdminInbox(player);
        plugin.getLogger().info("[VoiceBridge] Voice state reset for " + player + " (" + reason + ")");
    }

    /** Browser encoders may pack several frames in one packet; SVC clients get them one by one. */
    private static void sendStatic(VoicechatServerApi a, VoicechatConnection c, UUID channel, byte[] opus) {
        StaticAudioChannel ch = a.createStaticAudioChannel(channel);
        ch.addTarget(c);
        for (byte[] f : OpusPacketSplitter.split(opus)) ch.send(f);
    }

    /**
     * The War Room's event stream for one SVC member: "audio" events (JSON with "from" and "b64")
     * are played to the member's SVC client, everything else is ignored.
     */
    private final class RoomAudioOut extends OutputStream {
        private final UUID member;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        RoomAudioOut(UUID member) { this.member = member; }

        @Override
        public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }

        /** The room writes each event (or heartbeat) whole, ending in a blank line. */
        @Override
        public void write(byte[] b, int off, int len) {
            buf.write(b, off, len);
            byte[] d = buf.toByteArray();
            int n = d.length;
            // Bytes are buffered until the data ends in a blank line; a partial event waits for
            // the next write.
            if (n < 2 || d[n - 1] != '\n' || d[n - 2] != '\n') return;
            buf.reset();
            String ev = new String(d, StandardCharsets.UTF_8);
            // Heartbeats and any non-audio event are discarded after clearing the buffer.
            if (!ev.startsWith("event: audio\n")) return;
            String from = field(ev, "from"), b64 = field(ev, "b64");
            VoicechatServerApi a = api;
            UUID group = warRoomGroup;
            VoicechatConnection c = a == null ? null : a.getConnectionOf(member);
            // Dropped while the member has no SVC connection, or after the group is dissolved.
            if (c == null || b64 == null || group == null) return;
            try {
                // One channel per group and speaker, so a new group gives every speaker new
                // channel ids.
                UUID channel = UUID.nameUUIDFromBytes((group + ":" + from).getBytes(StandardCharsets.UTF_8));
                sendStatic(a, c, channel, Base64.getDecoder().decode(b64));
            } catch (IllegalArgumentException ignored) {}
        }

        private String field(String json, String key) {
            int k = json.indexOf("\"" + key + "\":\"");
            if (k < 0) return null;
            // Skips the quoted key plus colon and opening quote: for "b64" the pattern "b64":" is
            // 3 + 4 = 7 characters.
            int s = k + key.length() + 4, e = json.indexOf('"', s);
            return e < 0 ? null : json.substring(s, e);
        }
    }
}
