/*
 * Persists named warps in ns_warps and maps each row to a WarpManager.Warp through readWarpRow.
 * The name is the conflict key, so inserting an existing name updates that warp in place. A null
 * node_id or zone_name is written and read back as an empty string, and countLocalWarps treats an
 * empty node_id as local. All methods lock on the connection object. Read and delete errors are
 * logged and become 0, null, false or a partial list, while insertWarp rethrows.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.WarpManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Warp persistence (ns_warps). */
public final class WarpDao {

    private WarpDao() {}

    /**
     * Counts every warp regardless of node.
     */
    public static int countWarps(DatabaseManager db) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT COUNT(*) FROM ns_warps"); ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row, so the 0 fallback only matters if that row is
                // missing.
                return rs.next() ? rs.getInt(1) : 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to count warps: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Counts warps with no node plus those owned by localNodeId.
     */
    public static int countLocalWarps(DatabaseManager db, String localNodeId) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT COUNT(*) FROM ns_warps WHERE node_id = '' OR node_id = ?")) {
                // A null id becomes an empty string, and both clauses then compare against '', so
                // only warps without a node are counted.
                ps.setString(1, localNodeId == null ? "" : localNodeId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to count local warps: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Returns null both when no warp has this exact name and when the read fails, so callers
     * cannot tell the two cases apart.
     */
    public static WarpManager.Warp getWarp(DatabaseManager db, String name) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT name, world, x, y, z, yaw, pitch, created_by, created_at_ms, node_id, zone_name FROM ns_warps WHERE name = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return null;
                    return readWarpRow(rs);
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to read warp: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Sorts by zone, then by name; warps with an empty zone_name come first because '' sorts
     * before any non-empty text.
     */
    public static List<WarpManager.Warp> listWarps(DatabaseManager db) {
        List<WarpManager.Warp> out = new ArrayList<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT name, world, x, y, z, yaw, pitch, created_by, created_at_ms, node_id, zone_name FROM ns_warps ORDER BY zone_name ASC, name ASC");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readWarpRow(rs));
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to list warps: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Upserts by name. created_by and created_at_ms are missing from the update list, so
     * overwriting a warp keeps its original creator and creation time.
     */
    public static void insertWarp(DatabaseManager db, WarpManager.Warp w) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_warps (name, world, x, y, z, yaw, pitch, created_by, created_at_ms, node_id, zone_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON CONFLICT(name) DO UPDATE SET world = excluded.world, x = excluded.x, y = excluded.y, z = excluded.z, yaw = excluded.yaw, pitch = excluded.pitch, " +
                    "node_id = excluded.node_id, zone_name = excluded.zone_name")) {
                ps.setString(1, w.name());
                ps.setString(2, w.world());
                ps.setDouble(3, w.x());
                ps.setDouble(4, w.y());
                ps.setDouble(5, w.z());
                ps.setFloat(6, w.yaw());
                ps.setFloat(7, w.pitch());
                ps.setString(8, w.createdBy());
                ps.setLong(9, w.createdAtMs());
                // Nulls are stored as '' to keep the empty-string convention that countLocalWarps
                // and readWarpRow rely on.
                ps.setString(10, w.nodeId() == null ? "" : w.nodeId());
                ps.setString(11, w.zoneName() == null ? "" : w.zoneName());
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to insert warp: " + e.getMessage());
                // Unlike the other methods, a failed write is logged and then rethrown unchecked,
                // so the caller sees it.
                throw new RuntimeException(e);
            }
        }
    }

    public static boolean deleteWarp(DatabaseManager db, String name) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM ns_warps WHERE name = ?")) {
                ps.setString(1, name);
                // Returns true only if a row with that name existed and was removed.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to delete warp: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Reads the columns by name, so both select lists must keep all eleven columns. A null node_id
     * or zone_name is turned into '' to match insertWarp.
     */
    private static WarpManager.Warp readWarpRow(ResultSet rs) throws SQLException {
        return new WarpManager.Warp(
            rs.getString("name"), rs.getString("world"),
            rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
            rs.getFloat("yaw"), rs.getFloat("pitch"),
            rs.getString("created_by"), rs.getLong("created_at_ms"),
            rs.getString("node_id") == null ? "" : rs.getString("node_id"),
            rs.getString("zone_name") == null ? "" : rs.getString("zone_name")
        );
    }

}
