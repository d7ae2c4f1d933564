/*
 * Static helpers read and write player home rows in the ns_homes table through the shared
 * DatabaseManager connection. Every public method locks on the object getConnection() returns
 * before preparing its statement, so calls that lock on that object run one at a time. Readers
 * turn rows into PlayerHomeManager.Home records through readHome, while writers bind Home fields
 * or key columns directly. Failures are logged through the plugin logger and become an empty,
 * null, zero or false result, except in insertHome, which rethrows.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.PlayerHomeManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** {@code ns_homes} persistence. */
public final class HomeDao
{
    /**
     * Private so the class, which holds only static methods, is never instantiated.
     */
    private HomeDao() {}

    /**
     * Returns how many homes the player has; a SQL error is logged and also yields 0, so a caller
     * cannot tell a failed count from a player with no homes.
     */
    public static int countHomesForPlayer(DatabaseManager db, String playerUuid)
    {
        // Locking on the connection object serializes this statement with every other call here
        // that locks on it first.
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT COUNT(*) FROM ns_homes WHERE player_uuid = ?"))
            {
                ps.setString(1, playerUuid);
                try (ResultSet rs = ps.executeQuery())
                {
                    // COUNT(*) without GROUP BY returns one row, so the 0 fallback only covers an
                    // empty result set.
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to count homes: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Looks up one home by the (player, name) pair; returns null both when no row matches and when
     * the query fails.
     */
    public static PlayerHomeManager.Home getHome(DatabaseManager db, String playerUuid, String homeName)
    {
        synchronized (db.getConnection())
        {
            // readHome reads columns by label, so this SELECT list must name each column it uses;
            // leaving out a protection column would silently give that field its default.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT player_uuid, home_name, world, x, y, z, yaw, pitch, sign_x, sign_y, sign_z, node_id, created_at_ms, protection_radius, protection_perms, protection_inherit_group FROM ns_homes WHERE player_uuid = ? AND home_name = ?"))
            {
                ps.setString(1, playerUuid);
                ps.setString(2, homeName);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (!rs.next()) return null;
                    return readHome(rs);
                }
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to get home: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Returns the player's homes sorted by home_name. On an error the homes read so far stay in
     * the list, so a mid-read failure gives a partial list rather than an exception.
     */
    public static List<PlayerHomeManager.Home> listHomesForPlayer(DatabaseManager db, String playerUuid)
    {
        List<PlayerHomeManager.Home> out = new ArrayList<>();
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT player_uuid, home_name, world, x, y, z, yaw, pitch, sign_x, sign_y, sign_z, node_id, created_at_ms, protection_radius, protection_perms, protection_inherit_group FROM ns_homes WHERE player_uuid = ? ORDER BY home_name ASC"))
            {
                ps.setString(1, playerUuid);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next()) out.add(readHome(rs));
                }
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to list homes: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Loads every home of every player into memory, newest created_at_ms first; like
     * listHomesForPlayer it returns whatever was read before an error.
     */
    public static List<PlayerHomeManager.Home> listAllHomes(DatabaseManager db)
    {
        List<PlayerHomeManager.Home> out = new ArrayList<>();
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT player_uuid, home_name, world, x, y, z, yaw, pitch, sign_x, sign_y, sign_z, node_id, created_at_ms, protection_radius, protection_perms, protection_inherit_group FROM ns_homes ORDER BY created_at_ms DESC");
                 ResultSet rs = ps.executeQuery())
            {
                while (rs.next()) out.add(readHome(rs));
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to list all homes: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Upserts by (player_uuid, home_name): a new name inserts a row, while an existing one has its
     * location, sign and node_id overwritten, keeps its first created_at_ms and leaves the
     * protection columns as they were. Unlike the other methods it logs and then rethrows a
     * failure as RuntimeException.
     */
    public static void insertHome(DatabaseManager db, PlayerHomeManager.Home h)
    {
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_homes (player_uuid, home_name, world, x, y, z, yaw, pitch, sign_x, sign_y, sign_z, node_id, created_at_ms) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(player_uuid, home_name) DO UPDATE SET world = excluded.world, x = excluded.x, y = excluded.y, z = excluded.z, yaw = excluded.yaw, pitch = excluded.pitch, sign_x = excluded.sign_x, sign_y = excluded.sign_y, sign_z = excluded.sign_z, node_id = excluded.node_id"))
            {
                ps.setString(1, h.playerUuid());
                ps.setString(2, h.homeName());
                ps.setString(3, h.world());
                ps.setDouble(4, h.x());
                ps.setDouble(5, h.y());
                ps.setDouble(6, h.z());
                ps.setFloat(7, h.yaw());
                ps.setFloat(8, h.pitch());
                // setObject is used because the sign coordinates are nullable Integers, which
                // setInt cannot take without unboxing.
                ps.setObject(9, h.signX());
                ps.setObject(10, h.signY());
                ps.setObject(11, h.signZ());
                ps.setString(12, h.nodeId());
                ps.setLong(13, h.createdAtMs());
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to insert home: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns true when a row was removed, false when none matched or the delete failed.
     */
    public static boolean deleteHome(DatabaseManager db, String playerUuid, String homeName)
    {
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_homes WHERE player_uuid = ? AND home_name = ?"))
            {
                ps.setString(1, playerUuid);
                ps.setString(2, homeName);
                return ps.executeUpdate() > 0;
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to delete home: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Returns the number of rows deleted; 0 means either that the player had no homes or that the
     * statement failed.
     */
    public static int deleteAllHomesForPlayer(DatabaseManager db, String playerUuid)
    {
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_homes WHERE player_uuid = ?"))
            {
                ps.setString(1, playerUuid);
                return ps.executeUpdate();
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to delete homes for player: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Finds the home whose sign sits at the given block coordinates in the given world. Homes with
     * NULL sign columns never match, because = against NULL is not true in SQL. If several rows
     * share the position, only the first row returned is used.
     */
    public static PlayerHomeManager.Home getHomeBySign(DatabaseManager db, int signX, int signY, int signZ, String world)
    {
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT player_uuid, home_name, world, x, y, z, yaw, pitch, sign_x, sign_y, sign_z, node_id, created_at_ms, protection_radius, protection_perms, protection_inherit_group FROM ns_homes WHERE sign_x = ? AND sign_y = ? AND sign_z = ? AND world = ?"))
            {
                ps.setInt(1, signX);
                ps.setInt(2, signY);
                ps.setInt(3, signZ);
                ps.setString(4, world);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (!rs.next()) return null;
                    return readHome(rs);
                }
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to get home by sign: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Writes only the three protection columns of an existing home and never creates a row;
     * returns false when no home matched or the update failed.
     */
    public static boolean updateHomeProtection(DatabaseManager db, String playerUuid, String homeName,
                                               int protectionRadius, String protectionPermsJson, boolean protectionInheritGroup)
    {
        synchronized (db.getConnection())
        {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE ns_homes SET protection_radius = ?, protection_perms = ?, protection_inherit_group = ? WHERE player_uuid = ? AND home_name = ?"))
            {
                // Clamps the radius into 0..100: -5 is stored as 0, 250 as 100 and 40 as 40.
                ps.setInt(1, Math.max(0, Math.min(100, protectionRadius)));
                // A null perms string is bound as SQL NULL, which clears any stored permissions
                // JSON.
                if (protectionPermsJson == null) ps.setNull(2, Types.VARCHAR); else ps.setString(2, protectionPermsJson);
                // The flag is stored as 1 or 0 to match the != 0 test in readHome.
                ps.setInt(3, protectionInheritGroup ? 1 : 0);
                ps.setString(4, playerUuid);
                ps.setString(5, homeName);
                return ps.executeUpdate() > 0;
            }
            catch (SQLException e)
            {
                db.getPlugin().getLogger().warning("Failed to update home protection: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Maps the current row of rs to a Home without moving the cursor; the callers advance rs with
     * next() before each call.
     */
    private static PlayerHomeManager.Home readHome(ResultSet rs) throws SQLException
    {
        // getInt returns 0 for SQL NULL, so getObject is checked first, keeping a missing sign as
        // null instead of a sign at coordinate 0.
        Integer sx = rs.getObject("sign_x") != null ? rs.getInt("sign_x") : null;
        Integer sy = rs.getObject("sign_y") != null ? rs.getInt("sign_y") : null;
        Integer sz = rs.getObject("sign_z") != null ? rs.getInt("sign_z") : null;
        int protRadius = 0;
        String protPerms = null;
        // These defaults survive only when a column read throws: no radius, no perms JSON, and
        // group inheritance on.
        boolean protInherit = true;
        // Protection columns are read one by one so a missing column keeps its default
        try
        {
            protRadius = rs.getInt("protection_radius");
        }
        catch (SQLException ignored) {}
        try
        {
            protPerms = rs.getString("protection_perms");
        }
        catch (SQLException ignored) {}
        try
        {
            // Any nonzero stored value means inherit; a stored NULL reads as 0 and so as false.
            protInherit = rs.getInt("protection_inherit_group") != 0;
        }
        catch (SQLException ignored) {}
        return new PlayerHomeManager.Home(
            rs.getString("player_uuid"),
            rs.getString("home_name"),
            rs.getString("world"),
            rs.getDouble("x"),
            rs.getDouble("y"),
            rs.getDouble("z"),
            rs.getFloat("yaw"),
            rs.getFloat("pitch"),
            sx, sy, sz,
            rs.getString("node_id"),
            rs.getLong("created_at_ms"),
            protRadius,
            protPerms,
            protInherit
        );
    }
}
