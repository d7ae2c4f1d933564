/*
 * Static data-access helpers for groups, their members and their invites, kept in the ns_groups,
 * ns_group_members and ns_group_invites tables. Every query runs inside a lock on the object
 * returned by db.getConnection(), so methods called from different threads take turns on that
 * connection. Reads turn rows into GroupManager.Group, Member or Invite values; group rows go
 * through readGroup and carry a computed member count. Inserts log and rethrow failures as
 * RuntimeException, while reads, updates and deletes log a warning and return null, an empty or
 * partial list, false or 0. Group deletion and leadership transfer each run several statements in
 * one transaction and then turn auto-commit back on.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.GroupManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Only static methods; the private constructor below keeps the class from being instantiated.
 */
public final class GroupDao {

    private GroupDao() {}

    /**
     * Returns the new row's generated id, or 0 when the driver hands back no key row. A null
     * description is stored as an empty string.
     */
    public static long insertGroup(DatabaseManager db, String name, String leaderUuid, String description, long createdAtMs) {
        // Locking on the connection object keeps this statement and its key lookup from
        // interleaving with the other methods here, which lock on the same object.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO ns_groups (name, leader_uuid, description, created_at_ms) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, name);
                ps.setString(2, leaderUuid);
                ps.setString(3, description == null ? "" : description);
                ps.setLong(4, createdAtMs);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) { return keys.next() ? keys.getLong(1) : 0L; }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] insertGroup failed: " + e.getMessage()); throw new RuntimeException(e); }
        }
    }

    /**
     * Returns null both for an unknown id and after an SQL error, so callers cannot tell the two
     * apart.
     */
    public static GroupManager.Group getGroupById(DatabaseManager db, long id) {
        synchronized (db.getConnection()) {
            // The correlated subquery counts each group's members in the same query, which fills
            // Group's member count without a second round trip.
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT g.id, g.name, g.leader_uuid, g.description, g.created_at_ms, (SELECT COUNT(*) FROM ns_group_members m WHERE m.group_id = g.id) AS member_count FROM ns_groups g WHERE g.id = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) return null; return readGroup(rs); }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] getGroupById failed: " + e.getMessage()); return null; }
        }
    }

    /**
     * Matches the stored name exactly as the SQL '=' comparison does; null on no match or error.
     */
    public static GroupManager.Group getGroupByName(DatabaseManager db, String name) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT g.id, g.name, g.leader_uuid, g.description, g.created_at_ms, (SELECT COUNT(*) FROM ns_group_members m WHERE m.group_id = g.id) AS member_count FROM ns_groups g WHERE g.name = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) return null; return readGroup(rs); }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] getGroupByName failed: " + e.getMessage()); return null; }
        }
    }

    /**
     * Finds the group through the player's membership row. If the player belongs to several
     * groups, only the first row read is returned, and with no ORDER BY that choice is not fixed.
     */
    public static GroupManager.Group getGroupForPlayer(DatabaseManager db, String playerUuid) {
        synchronized (db.getConnection()) {
            // The count subquery uses the alias m2 because m already names the joined membership
            // row for this player.
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT g.id, g.name, g.leader_uuid, g.description, g.created_at_ms, (SELECT COUNT(*) FROM ns_group_members m2 WHERE m2.group_id = g.id) AS member_count FROM ns_groups g JOIN ns_group_members m ON m.group_id = g.id WHERE m.player_uuid = ?")) {
                ps.setString(1, playerUuid);
                try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) return null; return readGroup(rs); }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] getGroupForPlayer failed: " + e.getMessage()); return null; }
        }
    }

    /**
     * Newest groups come first. On an SQL error the rows already added stay in the returned list.
     */
    public static List<GroupManager.Group> listAllGroups(DatabaseManager db) {
        List<GroupManager.Group> out = new ArrayList<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT g.id, g.name, g.leader_uuid, g.description, g.created_at_ms, (SELECT COUNT(*) FROM ns_group_members m WHERE m.group_id = g.id) AS member_count FROM ns_groups g ORDER BY g.created_at_ms DESC"); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readGroup(rs));
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] listAllGroups failed: " + e.getMessage()); }
        }
        return out;
    }

    /**
     * Leader rows sort ahead of all others, then by join time; e.g. a leader who joined at 500
     * still precedes a member who joined at 100.
     */
    public static List<GroupManager.Member> listGroupMembers(DatabaseManager db, long groupId) {
        List<GroupManager.Member> out = new ArrayList<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT group_id, player_uuid, player_name, role, joined_at_ms FROM ns_group_members WHERE group_id = ? ORDER BY CASE role WHEN 'leader' THEN 0 ELSE 1 END, joined_at_ms ASC")) {
                ps.setLong(1, groupId);
                try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(new GroupManager.Member(rs.getLong("group_id"), rs.getString("player_uuid"), rs.getString("player_name"), rs.getString("role"), rs.getLong("joined_at_ms"))); }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] listGroupMembers failed: " + e.getMessage()); }
        }
        return out;
    }

    /**
     * A null name is stored as an empty string and a null role as 'member'.
     */
    public static void insertGroupMember(DatabaseManager db, long groupId, String playerUuid, String playerName, String role, long joinedAtMs) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO ns_group_members (group_id, player_uuid, player_name, role, joined_at_ms) VALUES (?, ?, ?, ?, ?)")) {
                ps.setLong(1, groupId);
                ps.setString(2, playerUuid);
                ps.setString(3, playerName == null ? "" : playerName);
                ps.setString(4, role == null ? "member" : role);
                ps.setLong(5, joinedAtMs);
                ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] insertGroupMember failed: " + e.getMessage()); throw new RuntimeException(e); }
        }
    }

    /**
     * True only when a membership row was actually deleted; false for no match or an error.
     */
    public static boolean deleteGroupMember(DatabaseManager db, long groupId, String playerUuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM ns_group_members WHERE group_id = ? AND player_uuid = ?")) { ps.setLong(1, groupId); ps.setString(2, playerUuid); return ps.executeUpdate() > 0; }
            catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] deleteGroupMember failed: " + e.getMessage()); return false; }
        }
    }

    /**
     * Deletes members and invites before the group row, all in one transaction, so either all
     * three deletes take effect or none. Returns true only if the group row existed; for a missing
     * group the empty deletes still commit and the result is false.
     */
    public static boolean deleteGroupCascade(DatabaseManager db, long groupId) {
        synchronized (db.getConnection()) {
            try {
                // With auto-commit off, the three deletes stay uncommitted until the commit below.
                db.getConnection().setAutoCommit(false);
                try (PreparedStatement p1 = db.getConnection().prepareStatement("DELETE FROM ns_group_members WHERE group_id = ?")) { p1.setLong(1, groupId); p1.executeUpdate(); }
                try (PreparedStatement p2 = db.getConnection().prepareStatement("DELETE FROM ns_group_invites WHERE group_id = ?")) { p2.setLong(1, groupId); p2.executeUpdate(); }
                boolean removed;
                try (PreparedStatement p3 = db.getConnection().prepareStatement("DELETE FROM ns_groups WHERE id = ?")) { p3.setLong(1, groupId); removed = p3.executeUpdate() > 0; }
                db.getConnection().commit();
                return removed;
            } catch (SQLException e) {
                // Undoes any deletes already run; a rollback failure is only logged, and the
                // method still returns false.
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("[DB.tx] deleteGroupCascade rollback failed: " + re.getMessage()); }
                db.getPlugin().getLogger().warning("[DB] deleteGroupCascade failed (rolled back): " + e.getMessage());
                return false;
            } finally {
                // Runs on success and failure alike, so later single-statement methods on the
                // shared connection commit on their own again; if this fails the connection's
                // state is unknown, hence the severe log.
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] deleteGroupCascade autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }

    /**
     * Upsert keyed on the group id and invited player pair: re-inviting the same player refreshes
     * inviter and timestamps instead of adding a second row. A null inviter name is stored as an
     * empty string.
     */
    public static void insertGroupInvite(DatabaseManager db, long groupId, String invitedUuid, String invitedByUuid, String invitedByName, long createdAtMs, long expiresAtMs) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO ns_group_invites (group_id, invited_uuid, invited_by_uuid, invited_by_name, created_at_ms, expires_at_ms) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT(group_id, invited_uuid) DO UPDATE SET invited_by_uuid = excluded.invited_by_uuid, invited_by_name = excluded.invited_by_name, created_at_ms = excluded.created_at_ms, expires_at_ms = excluded.expires_at_ms")) {
                ps.setLong(1, groupId);
                ps.setString(2, invitedUuid);
                ps.setString(3, invitedByUuid);
                ps.setString(4, invitedByName == null ? "" : invitedByName);
                ps.setLong(5, createdAtMs);
                ps.setLong(6, expiresAtMs);
                ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] insertGroupInvite failed: " + e.getMessage()); throw new RuntimeException(e); }
        }
    }

    /**
     * Returns a boxed Long so null can mean no invite (or an error). An expired invite still
     * returns its stored expiry.
     */
    public static Long getGroupInviteExpiry(DatabaseManager db, long groupId, String invitedUuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT expires_at_ms FROM ns_group_invites WHERE group_id = ? AND invited_uuid = ?")) {
                ps.setLong(1, groupId);
                ps.setString(2, invitedUuid);
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong("expires_at_ms") : null; }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] getGroupInviteExpiry failed: " + e.getMessage()); return null; }
        }
    }

    /**
     * Pending only when expiry is strictly after now: expiry 1000 with now 1000 gives false, and
     * now 999 gives true.
     */
    public static boolean hasPendingGroupInvite(DatabaseManager db, long groupId, String invitedUuid, long nowMs) {
        Long expiry = getGroupInviteExpiry(db, groupId, invitedUuid);
        return expiry != null && expiry > nowMs;
    }

    /**
     * Returns only unexpired invites for the player, newest first. The inner join drops invites
     * whose group row no longer exists.
     */
    public static List<GroupManager.Invite> listGroupInvitesFor(DatabaseManager db, String invitedUuid, long nowMs) {
        List<GroupManager.Invite> out = new ArrayList<>();
        synchronized (db.getConnection()) {
            // The group name comes from the join, so each Invite can show the group without a
            // further lookup.
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT i.id, i.group_id, g.name AS group_name, i.invited_uuid, i.invited_by_uuid, i.invited_by_name, i.created_at_ms, i.expires_at_ms FROM ns_group_invites i JOIN ns_groups g ON g.id = i.group_id WHERE i.invited_uuid = ? AND i.expires_at_ms > ? ORDER BY i.created_at_ms DESC")) {
                ps.setString(1, invitedUuid);
                ps.setLong(2, nowMs);
                try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(new GroupManager.Invite(rs.getLong("id"), rs.getLong("group_id"), rs.getString("group_name"), rs.getString("invited_uuid"), rs.getString("invited_by_uuid"), rs.getString("invited_by_name"), rs.getLong("created_at_ms"), rs.getLong("expires_at_ms"))); }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] listGroupInvitesFor failed: " + e.getMessage()); }
        }
        return out;
    }

    /**
     * True only if a matching invite row was removed.
     */
    public static boolean deleteGroupInvite(DatabaseManager db, long groupId, String invitedUuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM ns_group_invites WHERE group_id = ? AND invited_uuid = ?")) { ps.setLong(1, groupId); ps.setString(2, invitedUuid); return ps.executeUpdate() > 0; }
            catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] deleteGroupInvite failed: " + e.getMessage()); return false; }
        }
    }

    /**
     * Deletes invites with expiry at or before now, the exact complement of the pending test
     * above, and returns how many rows went; 0 on error.
     */
    public static int purgeExpiredGroupInvites(DatabaseManager db, long nowMs) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM ns_group_invites WHERE expires_at_ms <= ?")) { ps.setLong(1, nowMs); return ps.executeUpdate(); }
            catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] purgeExpiredGroupInvites failed: " + e.getMessage()); return 0; }
        }
    }

    /**
     * Overwrites both fields at once; a null description becomes an empty string. True only if the
     * group row exists.
     */
    public static boolean updateGroupNameDesc(DatabaseManager db, long groupId, String newName, String newDescription) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("UPDATE ns_groups SET name = ?, description = ? WHERE id = ?")) { ps.setString(1, newName); ps.setString(2, newDescription == null ? "" : newDescription); ps.setLong(3, groupId); return ps.executeUpdate() > 0; }
            catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] updateGroupNameDesc failed: " + e.getMessage()); return false; }
        }
    }

    /**
     * Runs three updates in one transaction: set the group's leader, demote the old leader to
     * 'member', promote the new one to 'leader'. It returns true after commit even if some update
     * matched no rows, since the counts are not checked.
     */
    public static boolean transferGroupLeadership(DatabaseManager db, long groupId, String oldLeaderUuid, String newLeaderUuid) {
        synchronized (db.getConnection()) {
            try {
                db.getConnection().setAutoCommit(false);
                try (PreparedStatement p1 = db.getConnection().prepareStatement("UPDATE ns_groups SET leader_uuid = ? WHERE id = ?")) { p1.setString(1, newLeaderUuid); p1.setLong(2, groupId); p1.executeUpdate(); }
                // Demotion runs before promotion, so when old and new leader are the same player,
                // that row ends as 'leader'.
                try (PreparedStatement p2 = db.getConnection().prepareStatement("UPDATE ns_group_members SET role = 'member' WHERE group_id = ? AND player_uuid = ?")) { p2.setLong(1, groupId); p2.setString(2, oldLeaderUuid); p2.executeUpdate(); }
                try (PreparedStatement p3 = db.getConnection().prepareStatement("UPDATE ns_group_members SET role = 'leader' WHERE group_id = ? AND player_uuid = ?")) { p3.setLong(1, groupId); p3.setString(2, newLeaderUuid); p3.executeUpdate(); }
                db.getConnection().commit();
                return true;
            } catch (SQLException e) { try { db.getConnection().rollback(); } catch (SQLException re) {} db.getPlugin().getLogger().warning("[DB] transferGroupLeadership failed: " + e.getMessage()); return false; }
            finally { try { db.getConnection().setAutoCommit(true); } catch (SQLException e) {} }
        }
    }

    /**
     * Sets any role string given; true only if the membership row exists.
     */
    public static boolean updateGroupMemberRole(DatabaseManager db, long groupId, String playerUuid, String newRole) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("UPDATE ns_group_members SET role = ? WHERE group_id = ? AND player_uuid = ?")) { ps.setString(1, newRole); ps.setLong(2, groupId); ps.setString(3, playerUuid); return ps.executeUpdate() > 0; }
            catch (SQLException e) { db.getPlugin().getLogger().warning("[DB] updateGroupMemberRole failed: " + e.getMessage()); return false; }
        }
    }

    /**
     * Maps the current row and expects the column set of the group queries above, including the
     * member_count alias; the caller has already advanced the cursor.
     */
    private static GroupManager.Group readGroup(ResultSet rs) throws SQLException {
        return new GroupManager.Group(rs.getLong("id"), rs.getString("name"), rs.getString("leader_uuid"), rs.getString("description"), rs.getLong("created_at_ms"), rs.getInt("member_count"));
    }
}
