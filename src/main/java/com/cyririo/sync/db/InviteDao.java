/*
 * Static helpers keep peer invite rows in ns_peer_invites. createInvite stores a token with its
 * password hash, salt and iteration count; getInvite and listInvites read rows back as column
 * maps; markInviteUsed consumes a token once; deleteInvite and purgeExpiredInvites remove rows.
 * Each method locks on the object DatabaseManager.getConnection() returns, and each logs SQL
 * errors and returns false, null, an empty list or 0.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Peer invite persistence. */
public final class InviteDao
{
    /**
     * Private so the class, which holds only static methods, is never instantiated.
     */
    private InviteDao() {}

    /**
     * created_at_ms comes from the current clock, not from a parameter. A null creator is stored
     * as console and a null note as an empty string; returns false when the insert fails.
     */
    public static boolean createInvite(DatabaseManager db, String token, String passwordHash, String passwordSalt,
                                      int iterations, long expiresAtMs, String createdBy, String note)
    {
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_peer_invites (token, password_hash, password_salt, password_iterations, created_at_ms, expires_at_ms, created_by, note) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"))
            {
                ps.setString(1, token);
                ps.setString(2, passwordHash);
                ps.setString(3, passwordSalt);
                ps.setInt(4, iterations);
                ps.setLong(5, System.currentTimeMillis());
                ps.setLong(6, expiresAtMs);
                ps.setString(7, createdBy == null ? "console" : createdBy);
                ps.setString(8, note == null ? "" : note);
                return ps.executeUpdate() > 0;
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to create invite: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Returns the first row for the token as a column-to-value map, or null when none exists or
     * the query fails, so the two cases look the same to a caller.
     */
    public static Map<String, Object> getInvite(DatabaseManager db, String token)
    {
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM ns_peer_invites WHERE token = ?"))
            {
                ps.setString(1, token);
                List<Map<String, Object>> rows = db.resultSetToList(ps.executeQuery());
                return rows.isEmpty() ? null : rows.get(0);
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to fetch invite: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Lists at most the 100 most recently created invites, whether used or expired or not.
     */
    public static List<Map<String, Object>> listInvites(DatabaseManager db)
    {
        synchronized (db.getConnection())
        {
            try (Statement stmt = db.getConnection().createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM ns_peer_invites ORDER BY created_at_ms DESC LIMIT 100"))
            {
                return db.resultSetToList(rs);
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to list invites: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * The used_at_ms IS NULL condition makes each token consumable once: the first call stamps the
     * time and address and returns true, and later calls match no row and return false. A null
     * address is stored as an empty string.
     */
    public static boolean markInviteUsed(DatabaseManager db, String token, String byIp)
    {
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE ns_peer_invites SET used_at_ms = ?, used_by_ip = ? WHERE token = ? AND used_at_ms IS NULL"))
            {
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, byIp == null ? "" : byIp);
                ps.setString(3, token);
                return ps.executeUpdate() > 0;
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to mark invite used: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Returns true only when a row with that token existed and was removed.
     */
    public static boolean deleteInvite(DatabaseManager db, String token)
    {
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_peer_invites WHERE token = ?"))
            {
                ps.setString(1, token);
                return ps.executeUpdate() > 0;
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to delete invite: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Deletes invites whose expiry lies more than graceMs in the past: with graceMs 86,400,000 and
     * the clock at 1,000,000,000, the cutoff is 913,600,000 and only rows expiring before it go.
     * Used and unused invites alike are removed; returns the count deleted, or 0 on error.
     */
    public static int purgeExpiredInvites(DatabaseManager db, long graceMs)
    {
        synchronized (db.getConnection())
        {
            long cutoff = System.currentTimeMillis() - graceMs;
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_peer_invites WHERE expires_at_ms < ?"))
            {
                ps.setLong(1, cutoff);
                return ps.executeUpdate();
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to purge expired invites: " + e.getMessage());
                return 0;
            }
        }
    }
}
