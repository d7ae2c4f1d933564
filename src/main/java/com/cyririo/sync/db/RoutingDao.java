package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ns_player_routing \u2014 per-player server-region pin.
 *
 * <p>LWW conflict resolution lives here, not in the caller: setPlayerRouting
 * only overwrites an existing row when the incoming updated_at is
 * &gt;= the existing one. Equal timestamps accept (idempotent
 * for re-replayed rows).
 */
public final class RoutingDao {

    private RoutingDao() {}

    /**
     * Set or replace a player's pinned home server region.
     *
     * Last-write-wins is enforced \u2014 the upsert is gated on
     * {@code excluded.updated_at >= ns_player_routing.updated_at},
     * so older writes replaying out of order cannot clobber
     * fresher state. Replay of the same timestamp accepts \u2014
     * idempotent for re-delivered rows.
     *
     * <p>Pass a non-positive {@code updatedAt} to default to
     * {@code System.currentTimeMillis()}.
     */
    public static void setPlayerRouting(DatabaseManager db, String uuid, String name, String region,
            String updatedBy, long updatedAt) {
        // A missing uuid or region is ignored silently and nothing is written.
        if (uuid == null || uuid.isEmpty() || region == null) return;
        // A non-positive updatedAt is replaced by the current epoch millis; for example, 0 becomes
        // System.currentTimeMillis().
        long ts = (updatedAt > 0L) ? updatedAt : System.currentTimeMillis();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_player_routing "
                    + "(player_uuid, player_name, default_region, updated_by, updated_at) "
                    + "VALUES (?, ?, ?, ?, ?) "
                    + "ON CONFLICT(player_uuid) DO UPDATE SET "
                    + "  player_name = excluded.player_name, "
                    + "  default_region = excluded.default_region, "
                    + "  updated_by = excluded.updated_by, "
                    + "  updated_at = excluded.updated_at "
                    + "WHERE excluded.updated_at >= ns_player_routing.updated_at")) {
                ps.setString(1, uuid);
                // A null name is stored as an empty string, and a null updatedBy as "self", so
                // those columns never hold NULL.
                ps.setString(2, name != null ? name : "");
                ps.setString(3, region);
                ps.setString(4, updatedBy != null ? updatedBy : "self");
                ps.setLong(5, ts);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("setPlayerRouting failed: " + e.getMessage());
            }
        }
    }

    /** Clear a player's routing pin. */
    public static void clearPlayerRouting(DatabaseManager db, String uuid) {
        if (uuid == null || uuid.isEmpty()) return;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_player_routing WHERE player_uuid = ?")) {
                ps.setString(1, uuid);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("clearPlayerRouting failed: " + e.getMessage());
            }
        }
    }

    /** List view of all routing pins, most recently updated first (read-only). */
    public static List<Map<String, Object>> getAllPlayerRouting(DatabaseManager db) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT player_uuid, player_name, default_region, updated_by, updated_at "
                    + "FROM ns_player_routing ORDER BY updated_at DESC");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    // The map keys are renamed from the column names, so callers read "uuid",
                    // "region" and so on, not player_uuid.
                    row.put("uuid", rs.getString("player_uuid"));
                    row.put("name", rs.getString("player_name"));
                    row.put("region", rs.getString("default_region"));
                    row.put("updatedBy", rs.getString("updated_by"));
                    // Read as a long, matching the millisecond timestamp written by
                    // setPlayerRouting.
                    row.put("updatedAt", rs.getLong("updated_at"));
                    out.add(row);
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("getAllPlayerRouting failed: " + e.getMessage());
            }
        }
        return out;
    }

    /** Pinned region for a player, or null if none. */
    public static String getPlayerRoutingRegion(DatabaseManager db, String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT default_region FROM ns_player_routing WHERE player_uuid = ?")) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getString(1);
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("getPlayerRoutingRegion failed: " + e.getMessage());
            }
            return null;
        }
    }

}
