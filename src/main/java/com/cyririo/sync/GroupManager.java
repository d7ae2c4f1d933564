/*
 * Manages friend groups on top of DatabaseManager: config accessors read plugin settings, read
 * methods wrap database lookups, and mutators validate a request in a fixed order before writing
 * rows and returning an outcome enum. Each mutator looks up the caller's current group by UUID
 * first, then checks leadership, then target and capacity rules, and only then writes inside a try
 * block that turns exceptions into DB_ERROR. The database handle may be null, and every method
 * checks for that before using it. The checks and the writes that follow them are separate
 * database calls.
 */
package com.cyririo.sync;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Persistent friend groups (teams), stored via {@link DatabaseManager}.
 *
 * <p>Group rules in effect:
 * <ul>
 *   <li>Each group has exactly one leader; only the leader can invite,
 *       kick or disband.</li>
 *   <li>A group has at most {@code groups.max-members} members
 *       (default 16, never below 2).</li>
 *   <li>Group names are globally unique (case-insensitive, lowercased on
 *       write).</li>
 *   <li>Invites expire after {@code groups.invite-ttl-days} (default 7).</li>
 * </ul>
 *
 * <p>Most public mutators return an {@code Outcome} enum so the command layer
 * can format precise error messages without parsing strings.</p>
 */
public class GroupManager {

    /**
     * memberCount is a snapshot taken when the row was read; invite and accept compare this stored
     * value against getMaxMembers rather than counting members again.
     */
    public record Group(long id, String name, String leaderUuid, String description,
                        long createdAtMs, int memberCount) {}
    /**
     * role holds the literal strings this class writes: "leader" in createGroup and "member" in
     * accept.
     */
    public record Member(long groupId, String playerUuid, String playerName,
                         String role, long joinedAtMs) {}
    /**
     * expiresAtMs is createdAtMs plus getInviteTtlMs at the time the invite was inserted, so a
     * later config change does not alter existing invites.
     */
    public record Invite(long id, long groupId, String groupName, String invitedUuid,
                         String invitedByUuid, String invitedByName,
                         long createdAtMs, long expiresAtMs) {}

    /** Outcomes for {@link #createGroup}. */
    public enum CreateOutcome {
        OK, INVALID_NAME, NAME_TAKEN, ALREADY_IN_GROUP, DISABLED, DB_ERROR
    }
    /** Outcomes for {@link #invite}. */
    public enum InviteOutcome {
        OK, NOT_LEADER, NOT_IN_GROUP, TARGET_ALREADY_IN_GROUP,
        TARGET_ALREADY_INVITED, TARGET_OFFLINE_OR_UNKNOWN,
        SELF_INVITE, DISABLED, DB_ERROR
    }
    /** Outcomes for {@link #accept}. */
    public enum AcceptOutcome {
        OK, NO_INVITE, ALREADY_IN_GROUP, GROUP_GONE, EXPIRED, DISABLED, DB_ERROR
    }
    /** Outcomes for {@link #leave}. */
    public enum LeaveOutcome {
        OK, NOT_IN_GROUP, IS_LEADER_USE_DISBAND, DB_ERROR
    }
    /** Outcomes for {@link #disband}. */
    public enum DisbandOutcome {
        OK, NOT_LEADER, NOT_IN_GROUP, DB_ERROR
    }
    /** Outcomes for {@link #kick}. */
    public enum KickOutcome {
        OK, NOT_LEADER, TARGET_NOT_IN_GROUP, CANNOT_KICK_SELF, DB_ERROR
    }

    /** Group name policy: 3–24 chars of [a-z0-9_-]. */
    private static final Pattern NAME_PATTERN = Pattern.compile("^[a-z0-9_\\-]{3,24}$");

    private final NovaSyncPlugin plugin;
    /**
     * May be null. Each public method checks it and falls back to a null, false, empty-list or
     * DB_ERROR result.
     */
    private final DatabaseManager db;

    /**
     * Lowercases before matching, so uppercase input is accepted: " My-Team " becomes "my-team",
     * while "ab" (too short) or "my team" (space) gives null. A null result is what callers treat
     * as an invalid name.
     */
    public static String normalizeName(String raw) {
        if (raw == null) return null;
        String n = raw.trim().toLowerCase(Locale.ROOT);
        if (!NAME_PATTERN.matcher(n).matches()) return null;
        return n;
    }

    public GroupManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /* ─── Config accessors ─────────────────────────────────────── */

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("groups.enabled", true);
    }
    public int getMaxMembers() {
        // Clamped so that a configured value of 0, 1 or a negative number still gives a limit of
        // 2.
        return Math.max(2, plugin.getConfig().getInt("groups.max-members", 16));
    }
    public long getInviteTtlMs() {
        // The day count is clamped to at least 1, so the default of 7 days gives 7 × 86,400,000 =
        // 604,800,000 ms.
        long days = Math.max(1, plugin.getConfig().getLong("groups.invite-ttl-days", 7));
        return days * 24L * 60L * 60L * 1000L;
    }

    /* ─── Read APIs ────────────────────────────────────────────── */

    public Group getPlayerGroup(String playerUuid) {
        if (db == null || playerUuid == null) return null;
        return db.getGroupForPlayer(playerUuid);
    }

    /**
     * A player is never reported as grouped with themselves. The second lookup is skipped when the
     * first player has no group.
     */
    public boolean areInSameGroup(String uuidA, String uuidB) {
        if (uuidA == null || uuidB == null) return false;
        if (uuidA.equals(uuidB)) return false;
        Group ga = getPlayerGroup(uuidA);
        if (ga == null) return false;
        Group gb = getPlayerGroup(uuidB);
        return gb != null && ga.id() == gb.id();
    }

    public Group getGroupById(long id) {
        return db == null ? null : db.getGroupById(id);
    }

    public Group getGroupByName(String rawName) {
        String name = normalizeName(rawName);
        if (name == null || db == null) return null;
        return db.getGroupByName(name);
    }

    public List<Group> listAllGroups() {
        return db == null ? List.of() : db.listAllGroups();
    }

    public List<Member> listMembers(long groupId) {
        return db == null ? List.of() : db.listGroupMembers(groupId);
    }

    /**
     * Unlike getPlayerGroup, this does not check playerUuid for null; the current time is passed
     * to the database call together with the UUID.
     */
    public List<Invite> listInvitesFor(String playerUuid) {
        if (db == null) return List.of();
        return db.listGroupInvitesFor(playerUuid, System.currentTimeMillis());
    }

    /* ─── Mutations ────────────────────────────────────────────── */

    /**
     * Create a group with the given name (case-insensitive, must match
     * {@link #NAME_PATTERN}). Fails with {@code ALREADY_IN_GROUP} if the
     * leader belongs elsewhere — every player is in 0 or 1 groups.
     */
    public CreateOutcome createGroup(Player leader, String rawName, String description) {
        if (!isEnabled()) return CreateOutcome.DISABLED;
        String name = normalizeName(rawName);
        if (name == null) return CreateOutcome.INVALID_NAME;
        // The name is validated before the database check, so a bad name reports INVALID_NAME even
        // when no database is available.
        if (db == null) return CreateOutcome.DB_ERROR;

        String uuid = leader.getUniqueId().toString();
        // Membership is checked before the name, so a player already in a group gets
        // ALREADY_IN_GROUP even if the name is also taken.
        if (db.getGroupForPlayer(uuid) != null) return CreateOutcome.ALREADY_IN_GROUP;
        if (db.getGroupByName(name) != null) return CreateOutcome.NAME_TAKEN;

        try {
            // A null description is stored as an empty string, and a trimmed description is cut to
            // its first 200 characters.
            String desc = description == null ? "" : description.trim();
            if (desc.length() > 200) desc = desc.substring(0, 200);
            long groupId = db.insertGroup(name, uuid, desc, System.currentTimeMillis());
            // The group row is written before the leader's member row. If this second insert
            // throws, DB_ERROR is returned and the group row is not removed here.
            db.insertGroupMember(groupId, uuid, leader.getName(), "leader", System.currentTimeMillis());
            return CreateOutcome.OK;
        } catch (Exception e) {
            plugin.getLogger().warning("[Groups] createGroup failed: " + e.getMessage());
            return CreateOutcome.DB_ERROR;
        }
    }

    /**
     * Invite an online target by name. Caller must be the leader. Stores an
     * invite and messages the target; the player can also see the invite
     * later via listInvitesFor.
     */
    public InviteOutcome invite(Player leader, String targetName) {
        if (!isEnabled()) return InviteOutcome.DISABLED;
        if (db == null) return InviteOutcome.DB_ERROR;

        String leaderUuid = leader.getUniqueId().toString();
        Group g = db.getGroupForPlayer(leaderUuid);
        if (g == null) return InviteOutcome.NOT_IN_GROUP;
        if (!leaderUuid.equals(g.leaderUuid())) return InviteOutcome.NOT_LEADER;

        // The lookup needs an exact player name and only finds players online on this server.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) return InviteOutcome.TARGET_OFFLINE_OR_UNKNOWN;
        String targetUuid = target.getUniqueId().toString();
        if (targetUuid.equals(leaderUuid)) return InviteOutcome.SELF_INVITE;
        if (db.getGroupForPlayer(targetUuid) != null) return InviteOutcome.TARGET_ALREADY_IN_GROUP;
        // This is evaluated at the current time, so an expired invite does not block a fresh one.
        if (db.hasPendingGroupInvite(g.id(), targetUuid, System.currentTimeMillis()))
            return InviteOutcome.TARGET_ALREADY_INVITED;
        // A full group is also reported as TARGET_ALREADY_IN_GROUP. Capacity is checked last,
        // after all checks on the target.
        if (g.memberCount() >= getMaxMembers()) return InviteOutcome.TARGET_ALREADY_IN_GROUP;

        try {
            long now = System.currentTimeMillis();
            // The invite is stored before the messages are sent. § followed by a character is the
            // Minecraft chat formatting code.
            db.insertGroupInvite(g.id(), targetUuid, leaderUuid, leader.getName(),
                    now, now + getInviteTtlMs());
            target.sendMessage("§b[Groups] §fYou've been invited to join §a"
                    + g.name() + "§f by §e" + leader.getName() + "§f.");
            target.sendMessage("§7Type §f/group accept " + g.name()
                    + "§7 to join, or §f/group decline " + g.name() + "§7 to refuse.");
            return InviteOutcome.OK;
        } catch (Exception e) {
            plugin.getLogger().warning("[Groups] invite failed: " + e.getMessage());
            return InviteOutcome.DB_ERROR;
        }
    }

    public AcceptOutcome accept(Player target, String rawGroupName) {
        if (!isEnabled()) return AcceptOutcome.DISABLED;
        if (db == null) return AcceptOutcome.DB_ERROR;
        String name = normalizeName(rawGroupName);
        // An unparseable name reports NO_INVITE, not an invalid-name outcome, because no invite
        // can exist for such a name.
        if (name == null) return AcceptOutcome.NO_INVITE;

        String uuid = target.getUniqueId().toString();
        if (db.getGroupForPlayer(uuid) != null) return AcceptOutcome.ALREADY_IN_GROUP;

        Group g = db.getGroupByName(name);
        if (g == null) return AcceptOutcome.GROUP_GONE;
        long now = System.currentTimeMillis();
        Long inviteExpiry = db.getGroupInviteExpiry(g.id(), uuid);
        if (inviteExpiry == null) return AcceptOutcome.NO_INVITE;
        // An expired invite is deleted as it is found, so a second accept for the same group
        // reports NO_INVITE instead of EXPIRED.
        if (inviteExpiry < now) {
            db.deleteGroupInvite(g.id(), uuid);
            return AcceptOutcome.EXPIRED;
        }

        try {
            // The invite is removed before the capacity check, so a full group uses up the invite
            // while the player gets no membership.
            db.deleteGroupInvite(g.id(), uuid);
            // Re-check max-members in case the group filled up since the invite.
            if (g.memberCount() >= getMaxMembers()) return AcceptOutcome.ALREADY_IN_GROUP;
            db.insertGroupMember(g.id(), uuid, target.getName(), "member", now);
            return AcceptOutcome.OK;
        } catch (Exception e) {
            plugin.getLogger().warning("[Groups] accept failed: " + e.getMessage());
            return AcceptOutcome.DB_ERROR;
        }
    }

    /**
     * Returns the database delete result. Unlike accept, this does not check isEnabled or whether
     * an invite exists.
     */
    public boolean decline(Player target, String rawGroupName) {
        if (db == null) return false;
        String name = normalizeName(rawGroupName);
        if (name == null) return false;
        Group g = db.getGroupByName(name);
        if (g == null) return false;
        return db.deleteGroupInvite(g.id(), target.getUniqueId().toString());
    }

    /**
     * There is no isEnabled check, so members can still leave while groups are disabled.
     */
    public LeaveOutcome leave(Player player) {
        if (db == null) return LeaveOutcome.DB_ERROR;
        String uuid = player.getUniqueId().toString();
        Group g = db.getGroupForPlayer(uuid);
        if (g == null) return LeaveOutcome.NOT_IN_GROUP;
        // The leader cannot leave, which keeps every group with its leader as a member.
        if (uuid.equals(g.leaderUuid())) return LeaveOutcome.IS_LEADER_USE_DISBAND;
        try {
            db.deleteGroupMember(g.id(), uuid);
            return LeaveOutcome.OK;
        } catch (Exception e) {
            plugin.getLogger().warning("[Groups] leave failed: " + e.getMessage());
            return LeaveOutcome.DB_ERROR;
        }
    }

    public DisbandOutcome disband(Player leader) {
        if (db == null) return DisbandOutcome.DB_ERROR;
        String uuid = leader.getUniqueId().toString();
        Group g = db.getGroupForPlayer(uuid);
        if (g == null) return DisbandOutcome.NOT_IN_GROUP;
        if (!uuid.equals(g.leaderUuid())) return DisbandOutcome.NOT_LEADER;
        try {
            // The boolean result of this call is ignored. DB_ERROR is reported only when it
            // throws.
            db.deleteGroupCascade(g.id());
            return DisbandOutcome.OK;
        } catch (Exception e) {
            plugin.getLogger().warning("[Groups] disband failed: " + e.getMessage());
            return DisbandOutcome.DB_ERROR;
        }
    }

    /**
     * Admin disband by group id. Skips ownership checks.
     */
    public boolean adminDisband(long groupId) {
        if (db == null) return false;
        return db.deleteGroupCascade(groupId);
    }

    public KickOutcome kick(Player leader, String targetName) {
        if (db == null) return KickOutcome.DB_ERROR;
        String leaderUuid = leader.getUniqueId().toString();
        Group g = db.getGroupForPlayer(leaderUuid);
        // A caller with no group gets TARGET_NOT_IN_GROUP, because this enum has no NOT_IN_GROUP
        // value.
        if (g == null) return KickOutcome.TARGET_NOT_IN_GROUP;
        if (!leaderUuid.equals(g.leaderUuid())) return KickOutcome.NOT_LEADER;
        // Resolve target → uuid via the members table (we know their names).
        Member found = null;
        // Stored member names are matched case-insensitively and the first match wins. Members
        // with a null stored name are skipped. The target does not need to be online.
        for (Member m : db.listGroupMembers(g.id())) {
            if (m.playerName() != null && m.playerName().equalsIgnoreCase(targetName)) {
                found = m; break;
            }
        }
        if (found == null) return KickOutcome.TARGET_NOT_IN_GROUP;
        // Because the caller has already passed the leader check, a match on their own name is
        // refused here.
        if (found.playerUuid().equals(leaderUuid)) return KickOutcome.CANNOT_KICK_SELF;
        try {
            db.deleteGroupMember(g.id(), found.playerUuid());
            // Notify the kicked player if they're on the local server.
            Player p = Bukkit.getPlayer(UUID.fromString(found.playerUuid()));
            if (p != null && p.isOnline()) {
                p.sendMessage("§c[Groups] You've been removed from §a" + g.name()
                        + "§c by §e" + leader.getName() + "§c.");
            }
            return KickOutcome.OK;
        } catch (Exception e) {
            plugin.getLogger().warning("[Groups] kick failed: " + e.getMessage());
            return KickOutcome.DB_ERROR;
        }
    }
}
