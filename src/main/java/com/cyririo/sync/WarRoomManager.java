/*
 * Holds the in-memory state of one shared chat room: a participant map keyed by token, a bounded
 * chat history and one invite record per player. It pushes every change as Server-Sent Events to
 * registered output streams. Joins and leaves add a system chat message, and joins, leaves, clears
 * and mute or deafen changes rebroadcast the participant list. Audio frames are wrapped as base64
 * JSON and sent only to the listeners of other participants who are not deafened. Participant
 * insertions and removals run under roomLock, history access under messageLock, and each listener
 * serializes its own writes. The constructor starts a repeating asynchronous invite sweep, so it
 * needs a running plugin.
 */
package com.cyririo.sync;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Single "War Room" where admins + invited players talk.
 *
 * <p>All admins (web-panel users with a session token) and any number of
 * normal players can participate in the War Room simultaneously. The room
 * has one chat stream, one audio relay, one participant list.
 *
 * <p>This class is the canonical room state. Broadcast/audio relay happen
 * here so the manager fans messages out to every active SSE listener.
 */
public final class WarRoomManager {

    /** Singular room id. */
    public static final String ROOM_ID = "main";

    /** Display name surfaced to players + panel. */
    public static final String ROOM_DISPLAY_NAME = "War Room";

    /** Invite expiration window. */
    public static final long INVITE_TTL_MS = 30_000;

    /** Max chat-message body length (trim longer). */
    public static final int MAX_CHAT_BODY = 1000;

    /** Max chat-message backlog kept in memory per room. */
    public static final int MAX_CHAT_HISTORY = 200;

    /**
     * Used for the scheduler, the logger and the voice-chat bridge lookup.
     */
    private final NovaSyncPlugin plugin;
    /**
     * Keyed by the raw admin token or "player:<uuid>". JSON output uses each participant's id
     * instead, so raw admin tokens never appear in broadcasts.
     */
    private final Map<String, Participant> participants = new ConcurrentHashMap<>();
    /**
     * Keyed by target UUID, so each player has at most one invite record and a newer invite
     * replaces the older one.
     */
    private final Map<UUID, Invite> invites = new ConcurrentHashMap<>();
    /**
     * Oldest first. LinkedList is not thread-safe, so every read and write goes through
     * messageLock.
     */
    private final Deque<ChatMessage> messages = new LinkedList<>();
    private final Object messageLock = new Object();
    /**
     * Copy-on-write lets broadcast loops iterate over a snapshot while streams register or
     * unregister on other threads.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Shared by user and system messages, so chat ids rise across both kinds.
     */
    private final AtomicLong msgSeq = new AtomicLong(0);
    private final AtomicLong eventSeq = new AtomicLong(0);
    /** Serializes mutations to the participants map. */
    private final Object roomLock = new Object();

    /**
     * Delay and period are 100 server ticks, about five seconds at the nominal 20 ticks per
     * second. The sweep runs off the main thread and touches only concurrent maps and volatile
     * fields.
     */
    public WarRoomManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        // Periodically sweep expired invites.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::sweepExpiredInvites, 100L, 100L);
    }

    // ============================================================
    // Participants
    // ============================================================

    /**
     * A participant in the War Room. Admins (web-panel session) and
     * players (Bukkit UUID) both become Participants — they appear in the
     * same participant list and hear the same audio.
     */
    public static final class Participant {
        /**
         * Decides how the id is derived and whether the voice bridge and in-game messages are used
         * on join and leave.
         */
        public enum Kind { ADMIN, PLAYER }
        public final String token;       // admin token OR "player:<uuid>"
        /** Identifier shown to other participants; derived from the token for admins. */
        public final String id;
        public final String name;        // display name
        public final String role;
        public final Kind kind;
        /** Player UUID when kind == PLAYER; null for admins. */
        public final UUID playerUuid;
        public final long joinedAtMs;
        /**
         * muted and mutedByOther each stop this participant's frames in distributeAudioFrame, and
         * deafened stops frames reaching them. These fields are volatile and set without roomLock,
         * so relay threads see changes at once.
         */
        public volatile boolean muted;
        public volatile boolean deafened;
        /** Set by other participants. Suppresses this participant's outgoing audio. */
        public volatile boolean mutedByOther;
        /**
         * A player's id equals its token ("player:<uuid>"), while an admin's id is a hash of the
         * token. joinedAtMs is fixed at construction.
         */
        Participant(String token, String name, String role, Kind kind, UUID playerUuid) {
            this.token = token; this.name = name; this.role = role;
            this.kind = kind; this.playerUuid = playerUuid;
            this.id = (kind == Kind.PLAYER) ? token : adminId(token);
            this.joinedAtMs = System.currentTimeMillis();
        }
    }

    /** Derives the public participant id for an admin token. */
    private static String adminId(String token) {
        // A null token yields a null id rather than an exception.
        if (token == null) return null;
        try {
            // SHA-256 over the UTF-8 bytes, cut to its first 12 bytes, becomes exactly 16 URL-safe
            // base64 characters (12 / 3 * 4), so ids look like "admin:" plus 16 characters. The
            // same token always gives the same id, which lets inviteJson's inviter id match the
            // admin's participant id.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            return "admin:" + Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(h, 12));
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Looks up a participant by its token or its public id. */
    private Participant findByTokenOrId(String key) {
        // A direct key lookup handles raw tokens and player ids, since those are equal for
        // players. Admin ids need the linear scan over every participant.
        if (key == null) return null;
        Participant p = participants.get(key);
        if (p != null) return p;
        for (Participant q : participants.values()) {
            if (key.equals(q.id)) return q;
        }
        return null;
    }

    /** Admin enters the War Room. Idempotent — re-joining returns the existing Participant. */
    public Participant joinAdmin(String token, String name, String role) {
        // The check and the put happen together under roomLock, so two concurrent joins with the
        // same token create one participant and one join message. An existing entry is returned
        // unchanged even if name or role differ.
        synchronized (roomLock) {
            Participant existing = participants.get(token);
            if (existing != null) {
                return existing;
            }
            Participant p = new Participant(token, name, role, Participant.Kind.ADMIN, null);
            participants.put(token, p);
            broadcastSystemMessage(name + " joined the War Room");
            broadcastEvent("participants", participantsJson());
            return p;
        }
    }

    /** Player enters the War Room. Idempotent. */
    public Participant joinPlayer(UUID uuid, String name) {
        // A null UUID returns null without touching the room.
        if (uuid == null) return null;
        // This token format must match the key built in isPlayerInRoom.
        String token = "player:" + uuid;
        synchronized (roomLock) {
            Participant existing = participants.get(token);
            if (existing != null) {
                return existing;
            }
            Participant p = new Participant(token, name, "player", Participant.Kind.PLAYER, uuid);
            participants.put(token, p);
            broadcastSystemMessage("Player " + name + " joined the conversation");
            broadcastEvent("participants", participantsJson());
            // Add the player to the voice chat War Room group.
            try {
                VoiceChatBridge bridge = plugin.getVoiceChatBridge();
                if (bridge != null) bridge.addWarRoomPlayer(uuid);
            } catch (Throwable ignored) {}
            return p;
        }
    }

    /** Leave the War Room. Returns true if the caller was actually in the room. */
    public boolean leave(String token) {
        if (token == null) return false;
        Participant p;
        // Only the removal is locked. The broadcasts run after release, so the participant list
        // sent reflects the map at send time.
        synchronized (roomLock) {
            p = participants.remove(token);
            if (p == null) return false;
        }
        broadcastSystemMessage(p.name + " left the War Room");
        broadcastEvent("participants", participantsJson());
        if (p.kind == Participant.Kind.PLAYER && p.playerUuid != null) {
            try {
                VoiceChatBridge bridge = plugin.getVoiceChatBridge();
                if (bridge != null) bridge.removeWarRoomPlayer(p.playerUuid);
            } catch (Throwable ignored) {}
            // Tell the player their private chat is over.
            Player ply = Bukkit.getPlayer(p.playerUuid);
            if (ply != null && ply.isOnline()) {
                try { ply.sendMessage("§7[§b§lWar Room§7] §7You have left the conversation. Proximity chat is restored."); }
                catch (Throwable ignored) {}
            }
        }
        return true;
    }

    /** Force-disconnect everyone. */
    public void clearRoom(String reason) {
        // Snapshots and clears the map under the lock, so no participant survives the clear.
        // Unlike leave, no system chat message or in-game notice is produced.
        List<Participant> snapshot;
        synchronized (roomLock) {
            snapshot = new ArrayList<>(participants.values());
            participants.clear();
        }
        for (Participant p : snapshot) {
            if (p.kind == Participant.Kind.PLAYER && p.playerUuid != null) {
                try {
                    VoiceChatBridge bridge = plugin.getVoiceChatBridge();
                    if (bridge != null) bridge.removeWarRoomPlayer(p.playerUuid);
                } catch (Throwable ignored) {}
            }
        }
        // A literal empty list is sent. Any later join broadcasts its own fresh list.
        broadcastEvent("participants", "[]");
    }

    /**
     * Exact token match only. Unlike findByTokenOrId, a public admin id finds nothing here.
     */
    public Optional<Participant> findByToken(String token) {
        if (token == null) return Optional.empty();
        return Optional.ofNullable(participants.get(token));
    }

    public Collection<Participant> getAllParticipants() {
        // Returns a copy, so callers may iterate while the room changes.
        return new ArrayList<>(participants.values());
    }

    public int participantCount() { return participants.size(); }

    /** Whether the given player UUID is currently in the room. */
    public boolean isPlayerInRoom(UUID uuid) {
        if (uuid == null) return false;
        // Uses the same "player:<uuid>" key format as joinPlayer.
        return participants.containsKey("player:" + uuid);
    }

    // ============================================================
    // Mute / deafen state
    // ============================================================

    public void setMuted(String token, boolean muted) {
        // Looks up by raw token only. An unchanged value returns early, so repeated toggles cause
        // no extra broadcast.
        Participant p = participants.get(token);
        if (p == null) return;
        if (p.muted == muted) return;
        p.muted = muted;
        broadcastEvent("participants", participantsJson());
    }

    public void setDeafened(String token, boolean deafened) {
        Participant p = participants.get(token);
        if (p == null) return;
        if (p.deafened == deafened) return;
        p.deafened = deafened;
        broadcastEvent("participants", participantsJson());
    }

    /**
     * Accepts either a raw token or the public id from participantsJson, so a caller that only
     * knows another participant's shown id can still target them.
     */
    public void setMutedByOther(String token, boolean muted) {
        Participant p = findByTokenOrId(token);
        if (p == null) return;
        if (p.mutedByOther == muted) return;
        p.mutedByOther = muted;
        broadcastEvent("participants", participantsJson());
    }

    // ============================================================
    // Chat
    // ============================================================

    public static final class ChatMessage {
        /**
         * The id comes from msgSeq, and ts is the creation time in epoch milliseconds.
         */
        public final long id;
        public final long ts;
        public final String author;
        public final String body;
        public final boolean system;
        ChatMessage(long id, String author, String body, boolean system) {
            this.id = id; this.ts = System.currentTimeMillis();
            this.author = author; this.body = body; this.system = system;
        }
    }

    /** Post a chat message. Returns the saved message (null if the body is null or blank). */
    public ChatMessage postMessage(String author, String body) {
        // Null and whitespace-only bodies return null and broadcast nothing. Leading and trailing
        // whitespace is trimmed before the length check, so a 1,500-character body is stored as
        // its first 1,000 characters.
        if (body == null) return null;
        body = body.trim();
        if (body.isEmpty()) return null;
        if (body.length() > MAX_CHAT_BODY) body = body.substring(0, MAX_CHAT_BODY);
        ChatMessage m = new ChatMessage(msgSeq.incrementAndGet(), author, body, false);
        synchronized (messageLock) {
            // Works as a ring buffer: appending the 201st message drops the oldest, so the history
            // never exceeds MAX_CHAT_HISTORY.
            messages.addLast(m);
            while (messages.size() > MAX_CHAT_HISTORY) messages.pollFirst();
        }
        // Broadcast happens outside messageLock, so slow streams do not block history readers.
        broadcastEvent("chat", chatMessageJson(m));
        return m;
    }

    /**
     * Same storage path as postMessage, with author "system" and the system flag set. The body is
     * neither trimmed nor length-limited.
     */
    private void broadcastSystemMessage(String body) {
        ChatMessage m = new ChatMessage(msgSeq.incrementAndGet(), "system", body, true);
        synchronized (messageLock) {
            messages.addLast(m);
            while (messages.size() > MAX_CHAT_HISTORY) messages.pollFirst();
        }
        broadcastEvent("chat", chatMessageJson(m));
    }

    public List<ChatMessage> getRecentMessages(int max) {
        synchronized (messageLock) {
            // The requested count is clamped to the range 1–200. With 120 stored messages and max
            // 50, from is 70 and entries 70–119 come back oldest first. A max of 0 or less still
            // returns the newest message, and max 500 returns all 120.
            int from = Math.max(0, messages.size() - Math.max(1, Math.min(max, MAX_CHAT_HISTORY)));
            List<ChatMessage> out = new ArrayList<>(messages.size());
            int idx = 0;
            for (ChatMessage m : messages) {
                if (idx++ >= from) out.add(m);
            }
            return out;
        }
    }

    // ============================================================
    // Invites
    // ============================================================

    public static final class Invite {
        public final UUID targetUuid;
        public final String targetName;       // captured at send-time
        public final String inviterToken;     // admin token that sent it
        public final String inviterName;
        public final long sentAtMs;
        /**
         * Starts at sentAtMs + 30,000 ms. Only PENDING invites are ever checked against it.
         */
        public volatile long expiresAtMs;
        public volatile Status status;
        /**
         * The sweep moves PENDING to EXPIRED. invitePlayer moves a prior PENDING invite to
         * CANCELLED and creates new ones directly as ACCEPTED.
         */
        public enum Status { PENDING, ACCEPTED, DECLINED, EXPIRED, CANCELLED }
        Invite(UUID targetUuid, String targetName, String inviterToken, String inviterName) {
            this.targetUuid = targetUuid;
            this.targetName = targetName;
            this.inviterToken = inviterToken;
            this.inviterName = inviterName;
            this.sentAtMs = System.currentTimeMillis();
            this.expiresAtMs = sentAtMs + INVITE_TTL_MS;
            this.status = Status.PENDING;
        }
    }

    /**
     * "Pull in" a player — creates an already-ACCEPTED invite and joins the
     * player to the room immediately. The player gets chat lines + an
     * actionbar notification so they can type /warroom leave to exit.
     */
    public Invite invitePlayer(String inviterToken, String inviterName, UUID target, String targetName) {
        // Returns null when the inviter token or target is null, or when the target is not online.
        // In those cases no invite is stored.
        if (inviterToken == null || target == null) return null;
        Player p = Bukkit.getPlayer(target);
        if (p == null || !p.isOnline()) return null;
        // A still-pending earlier invite is marked CANCELLED and announced. A non-pending earlier
        // record is simply overwritten by the put below.
        Invite prior = invites.get(target);
        if (prior != null && prior.status == Invite.Status.PENDING) {
            prior.status = Invite.Status.CANCELLED;
            broadcastEvent("invite-update", inviteJson(prior));
        }
        // Falls back to the live player name when the caller passes none.
        String resolvedName = (targetName != null) ? targetName : p.getName();
        Invite inv = new Invite(target, resolvedName, inviterToken, inviterName);
        // Because the invite never sits in PENDING, the sweep never expires it. It is only pruned
        // five minutes after sentAtMs.
        inv.status = Invite.Status.ACCEPTED; // skip the PENDING phase
        invites.put(target, inv);
        // Bring them into the room right away.
        joinPlayer(target, resolvedName);
        broadcastEvent("invite-update", inviteJson(inv));
        // Notify the player on the main thread.
        final Player targetFinal = p;
        // runTask defers the chat output to the server main thread on a later tick. The lambda
        // captures this invite's inviterName.
        plugin.getServer().getScheduler().runTask(plugin, () -> sendPullInNotification(targetFinal, inv));
        return inv;
    }

    /** Chat lines + actionbar toast. */
    private void sendPullInNotification(Player target, Invite inv) {
        // Each of the three outputs has its own try, so a failure in the hint or action bar does
        // not stop the others. The outer catch only logs. The first message uses an Adventure
        // click event that runs /warroom leave directly.
        try {
            net.kyori.adventure.text.Component msg =
                net.kyori.adventure.text.Component.text()
                    .append(net.kyori.adventure.text.Component.text("§7[§b§lWar Room§7] §f"))
                    .append(net.kyori.adventure.text.Component.text(inv.inviterName,
                        net.kyori.adventure.text.format.NamedTextColor.AQUA))
                    .append(net.kyori.adventure.text.Component.text(" pulled you into a private chat with the admins. ",
                        net.kyori.adventure.text.format.NamedTextColor.GRAY))
                    .append(net.kyori.adventure.text.Component.text("[Leave]",
                        net.kyori.adventure.text.format.Style.style(net.kyori.adventure.text.format.NamedTextColor.RED, net.kyori.adventure.text.format.TextDecoration.BOLD))
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/warroom leave"))
                        .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(net.kyori.adventure.text.Component.text(
                            "Click to exit the private chat\n» runs /warroom leave",
                            net.kyori.adventure.text.format.NamedTextColor.GRAY))))
                    .append(net.kyori.adventure.text.Component.newline())
                    .append(net.kyori.adventure.text.Component.text(
                        "Proximity chat is suppressed while you're in here. Type /warroom leave to exit anytime.",
                        net.kyori.adventure.text.format.NamedTextColor.DARK_GRAY))
                    .build();
            target.sendMessage(msg);
            // Second line that suggests the leave command into the chat input,
            // for clients that don't show the [Leave] button.
            try {
                // suggestCommand places the text into the chat input instead of running it, so the
                // player still has to send it.
                net.kyori.adventure.text.Component bedrockHint =
                    net.kyori.adventure.text.Component.text()
                        .append(net.kyori.adventure.text.Component.text("  Tap: ", net.kyori.adventure.text.format.NamedTextColor.DARK_GRAY))
                        .append(net.kyori.adventure.text.Component.text("/warroom leave",
                            net.kyori.adventure.text.format.NamedTextColor.RED)
                            .clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand("/warroom leave")))
                        .build();
                target.sendMessage(bedrockHint);
            } catch (Throwable ignored) {}
            // Top-of-screen ephemeral nudge.
            try {
                // The action bar is transient and is shown on top of the chat lines.
                target.sendActionBar(net.kyori.adventure.text.Component.text(
                    "🏛 An admin pulled you into a private chat — type /warroom leave to exit",
                    net.kyori.adventure.text.format.NamedTextColor.GOLD));
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            // Only the exception message is logged, not the stack trace.
            plugin.getLogger().warning("[WarRoom] sendPullInNotification failed: " + t.getMessage());
        }
    }

    public Invite acceptInvite(UUID target) {
        return null;
    }

    public Invite declineInvite(UUID target) {
        return null;
    }

    /**
     * Returns the single stored record for that player, whatever its status.
     */
    public Optional<Invite> getInvite(UUID target) {
        if (target == null) return Optional.empty();
        return Optional.ofNullable(invites.get(target));
    }

    public Collection<Invite> getAllInvites() {
        return new ArrayList<>(invites.values());
    }

    /**
     * Two passes over the invites. First, PENDING invites past their deadline become EXPIRED and
     * are announced one by one. Second, any non-pending invite older than 300,000 ms from sentAtMs
     * is removed. An invite sent at T expires on the first sweep after T+30,000 ms, up to one
     * period late, and is removed on the first sweep after T+300,000 ms.
     */
    private void sweepExpiredInvites() {
        long now = System.currentTimeMillis();
        invites.values().forEach(inv -> {
            if (inv.status == Invite.Status.PENDING && inv.expiresAtMs < now) {
                inv.status = Invite.Status.EXPIRED;
                broadcastEvent("invite-update", inviteJson(inv));
            }
        });
        // Prune non-pending invites older than five minutes
        invites.entrySet().removeIf(e -> {
            Invite i = e.getValue();
            // The prune age counts from sentAtMs, not from expiry. PENDING invites are never
            // pruned here.
            return i.status != Invite.Status.PENDING && (now - i.sentAtMs) > 5 * 60_000L;
        });
    }

    // ============================================================
    // Audio relay
    // ============================================================

    /**
     * Fan out an opus frame from one speaker to every other participant in
     * the room whose deafen flag is false. Speaker doesn't hear themselves.
     */
    public void distributeAudioFrame(String speakerToken, byte[] opusFrame) {
        // Frames are dropped silently when the speaker is unknown, self-muted or muted by another
        // participant.
        if (speakerToken == null || opusFrame == null) return;
        Participant speaker = participants.get(speakerToken);
        if (speaker == null) return;
        if (speaker.muted) return;
        if (speaker.mutedByOther) return;
        // Build the JSON payload: base64 opus frame + speaker token and name.
        String b64 = Base64.getEncoder().encodeToString(opusFrame);
        long ts = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(64 + b64.length());
        // "from" carries the speaker's public id, never the raw token, and the name is escaped
        // like every other string field.
        sb.append("{\"from\":\"").append(com.cyririo.sync.util.StringEscape.json(speaker.id))
          .append("\",\"name\":\"").append(com.cyririo.sync.util.StringEscape.json(speaker.name))
          .append("\",\"ts\":").append(ts)
          .append(",\"b64\":\"").append(b64).append("\"}");
        String payload = sb.toString();
        // The speaker is skipped by raw token, not by id. A participant with two open streams
        // receives each frame twice. A stream whose token has no participant gets no audio, though
        // it still gets broadcast events. Dead listeners are not removed here; send returns early
        // on them.
        for (Listener l : listeners) {
            if (l == null || l.token == null) continue;
            if (l.token.equals(speakerToken)) continue;        // don't echo back to speaker
            Participant target = participants.get(l.token);
            if (target == null) continue;
            if (target.deafened) continue;
            l.send("audio", payload);
        }
    }

    // ============================================================
    // Listeners (SSE streams)
    // ============================================================

    public static final class Listener {
        /**
         * The raw participant token. It is compared with tokens in the participant map, not with
         * public ids.
         */
        public final String token;       // participant this listener represents
        public final OutputStream os;
        /**
         * Volatile, so broadcast loops can call isDead without taking the listener's monitor. Once
         * set, it is never cleared.
         */
        private volatile boolean dead = false;
        public Listener(String token, OutputStream os) { this.token = token; this.os = os; }
        /**
         * Synchronized so events from different threads never interleave bytes within one stream.
         * dataJson is written as a single "data:" line, so it must contain no line breaks. Any
         * write or flush exception marks the listener dead with no retry.
         */
        synchronized void send(String event, String dataJson) {
            if (dead) return;
            try {
                StringBuilder sb = new StringBuilder(event.length() + dataJson.length() + 32);
                sb.append("event: ").append(event).append('\n');
                sb.append("data: ").append(dataJson).append('\n');
                sb.append('\n');
                byte[] payload = sb.toString().getBytes(StandardCharsets.UTF_8);
                os.write(payload);
                os.flush();
            } catch (Exception ex) { dead = true; }
        }
        public boolean isDead() { return dead; }
        /**
         * Sends an SSE comment line, which clients ignore. A failed write marks a broken stream
         * dead even when no events are flowing.
         */
        synchronized void heartbeat() {
            if (dead) return;
            try { os.write(":hb\n\n".getBytes(StandardCharsets.UTF_8)); os.flush(); }
            catch (Exception ex) { dead = true; }
        }
        /**
         * Because close is synchronized and sets dead first, a send waiting on the monitor will
         * see dead afterwards and write nothing.
         */
        synchronized void close() {
            dead = true;
            try { os.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Membership is not checked. The caller owns the stream until passing this listener to
     * unregisterListener.
     */
    public Listener registerListener(String token, OutputStream os) {
        Listener l = new Listener(token, os);
        listeners.add(l);
        return l;
    }

    /**
     * Removes the listener before closing it, so later broadcasts no longer see it.
     */
    public void unregisterListener(Listener l) {
        if (l == null) return;
        listeners.remove(l);
        l.close();
    }

    /**
     * Every live listener receives the event, whether or not its token belongs to a participant.
     * Listeners that died during this loop or earlier are then pruned. Joins call this while
     * holding roomLock.
     */
    private void broadcastEvent(String name, String dataJson) {
        for (Listener l : listeners) {
            if (l == null || l.isDead()) continue;
            l.send(name, dataJson);
        }
        listeners.removeIf(Listener::isDead);
    }

    /**
     * Nothing in this class schedules it. Besides broadcastEvent, it is the only place dead
     * listeners are pruned.
     */
    public void heartbeatAll() {
        for (Listener l : listeners) {
            if (l == null || l.isDead()) continue;
            l.heartbeat();
        }
        listeners.removeIf(Listener::isDead);
    }

    // ============================================================
    // JSON serialization helpers
    // ============================================================

    public String stateJsonFor(String myToken) {
        return stateJsonFor(myToken, null);
    }

    /** Variant that overrides the "you.role" field. Pass null to fall back
     *  to the participant's stored role. */
    public String stateJsonFor(String myToken, String myRoleLabel) {
        // Looks up by raw token. The "token" field emitted below holds the public id, never the
        // raw token.
        Participant me = (myToken != null) ? participants.get(myToken) : null;
        StringBuilder sb = new StringBuilder(512);
        sb.append("{\"room\":\"").append(com.cyririo.sync.util.StringEscape.json(ROOM_ID)).append("\",");
        sb.append("\"name\":\"").append(com.cyririo.sync.util.StringEscape.json(ROOM_DISPLAY_NAME)).append("\",");
        sb.append("\"participants\":").append(participantsJson()).append(",");
        // Includes only the 50 newest messages, oldest first.
        sb.append("\"messages\":").append(recentMessagesJson(50)).append(",");
        sb.append("\"invites\":").append(invitesJson()).append(',');
        sb.append("\"you\":");
        if (me != null) {
            sb.append("{\"joined\":true,")
              .append("\"token\":\"").append(com.cyririo.sync.util.StringEscape.json(me.id)).append("\",")
              .append("\"name\":\"").append(com.cyririo.sync.util.StringEscape.json(me.name)).append('"');
            // Resolved role: explicit override > participant's stored role.
            String role = (myRoleLabel != null) ? myRoleLabel : me.role;
            // A null or empty resolved role leaves the field out entirely.
            if (role != null && !role.isEmpty()) {
                sb.append(",\"role\":\"").append(com.cyririo.sync.util.StringEscape.json(role)).append('"');
            }
            sb.append(",\"muted\":").append(me.muted);
            sb.append(",\"deafened\":").append(me.deafened);
            sb.append('}');
        } else {
            // A caller who has not joined still gets the override role, so the label can be shown
            // before joining.
            sb.append("{\"joined\":false");
            if (myRoleLabel != null && !myRoleLabel.isEmpty()) {
                sb.append(",\"role\":\"").append(com.cyririo.sync.util.StringEscape.json(myRoleLabel)).append('"');
            }
            sb.append('}');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Reads the concurrent map without roomLock, so output order follows the map, not join order.
     * joinedAt lets clients sort by join time.
     */
    public String participantsJson() {
        StringBuilder sb = new StringBuilder(64);
        sb.append('[');
        boolean first = true;
        for (Participant p : participants.values()) {
            if (!first) sb.append(',');
            first = false;
            sb.append("{")
              .append("\"token\":\"").append(com.cyririo.sync.util.StringEscape.json(p.id)).append("\",")
              .append("\"name\":\"").append(com.cyririo.sync.util.StringEscape.json(p.name)).append("\",")
              .append("\"role\":\"").append(com.cyririo.sync.util.StringEscape.json(p.role)).append("\",")
              .append("\"kind\":\"").append(p.kind == Participant.Kind.PLAYER ? "player" : "admin").append("\",")
              .append("\"muted\":").append(p.muted).append(',')
              .append("\"deafened\":").append(p.deafened).append(',')
              .append("\"mutedByOther\":").append(p.mutedByOther);
            // Only players have a uuid field. UUID text is hex digits and dashes, so it needs no
            // escaping.
            if (p.kind == Participant.Kind.PLAYER && p.playerUuid != null) {
                sb.append(",\"uuid\":\"").append(p.playerUuid).append('"');
            }
            sb.append(",\"joinedAt\":").append(p.joinedAtMs);
            sb.append('}');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Entries appear in getRecentMessages order, oldest first.
     */
    public String recentMessagesJson(int max) {
        List<ChatMessage> msgs = getRecentMessages(max);
        StringBuilder sb = new StringBuilder(64);
        sb.append('[');
        for (int i = 0; i < msgs.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(chatMessageJson(msgs.get(i)));
        }
        sb.append(']');
        return sb.toString();
    }

    public String chatMessageJson(ChatMessage m) {
        StringBuilder sb = new StringBuilder(64 + m.body.length());
        sb.append("{\"id\":").append(m.id).append(',')
          .append("\"ts\":").append(m.ts).append(',')
          .append("\"author\":\"").append(com.cyririo.sync.util.StringEscape.json(m.author)).append("\",")
          .append("\"body\":\"").append(com.cyririo.sync.util.StringEscape.json(m.body)).append("\",")
          .append("\"system\":").append(m.system)
          .append('}');
        return sb.toString();
    }

    /**
     * Produces an object keyed by each target UUID string, with one entry per stored invite of any
     * status.
     */
    public String invitesJson() {
        StringBuilder sb = new StringBuilder(64);
        sb.append('{');
        boolean first = true;
        for (Invite inv : invites.values()) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(inv.targetUuid).append("\":").append(inviteJson(inv));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * The inviter appears as adminId of the inviter token, the same form as an admin's participant
     * id, so clients can match the two without seeing the raw token. Status is emitted lowercase,
     * for example "accepted".
     */
    public String inviteJson(Invite inv) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("{\"uuid\":\"").append(inv.targetUuid).append("\",")
          .append("\"name\":\"").append(com.cyririo.sync.util.StringEscape.json(inv.targetName)).append("\",")
          .append("\"inviterToken\":\"").append(com.cyririo.sync.util.StringEscape.json(adminId(inv.inviterToken))).append("\",")
          .append("\"inviterName\":\"").append(com.cyririo.sync.util.StringEscape.json(inv.inviterName)).append("\",")
          .append("\"sentAt\":").append(inv.sentAtMs).append(",")
          .append("\"expiresAt\":").append(inv.expiresAtMs).append(",")
          .append("\"status\":\"").append(inv.status.name().toLowerCase()).append("\"}");
        return sb.toString();
    }
}
