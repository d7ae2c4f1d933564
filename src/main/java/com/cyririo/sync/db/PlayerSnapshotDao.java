/*
 * Keeps one saved copy of a player's state per UUID in ns_player_snapshots: inventory and ender
 * chest as strings, experience, game mode, health, hunger, saturation and a role name.
 * savePlayerSnapshot overwrites the row, getPlayerSnapshot returns it as a column map, and
 * deletePlayerSnapshot removes it. Each locks on the connection from db.getConnection() and logs
 * SQL errors instead of throwing.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public final class PlayerSnapshotDao {

    private PlayerSnapshotDao() {}

    /**
     * Upserts on player_uuid and replaces every stored column, so the row holds only the most
     * recent save and no history is kept; saved_at is set by SQLite to the current UTC time.
     */
    public static void savePlayerSnapshot(DatabaseManager db, String uuid, String name, String inventory,
                                          String enderChest, int xpLevel, float xpProgress,
                                          String gamemode, double health, int food, float saturation, String roleName) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_player_snapshots " +
                    "(player_uuid, player_name, inventory, ender_chest, xp_level, xp_progress, gamemode, health, food, saturation, role_name, saved_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, datetime('now')) " +
                    "ON CONFLICT(player_uuid) DO UPDATE SET " +
                    "player_name=excluded.player_name, inventory=excluded.inventory, ender_chest=excluded.ender_chest, " +
                    "xp_level=excluded.xp_level, xp_progress=excluded.xp_progress, gamemode=excluded.gamemode, " +
                    "health=excluded.health, food=excluded.food, saturation=excluded.saturation, " +
                    "role_name=excluded.role_name, saved_at=excluded.saved_at")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, inventory);
                ps.setString(4, enderChest);
                ps.setInt(5, xpLevel);
                ps.setFloat(6, xpProgress);
                ps.setString(7, gamemode);
                ps.setDouble(8, health);
                ps.setInt(9, food);
                ps.setFloat(10, saturation);
                ps.setString(11, roleName);
                // Parameter indexes 1 to 11 follow the column list order; saved_at is not bound
                // because datetime('now') supplies it in the VALUES clause.
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to save player snapshot: " + e.getMessage());
            }
        }
    }

    public static Map<String, Object> getPlayerSnapshot(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM ns_player_snapshots WHERE player_uuid = ? LIMIT 1")) {
                ps.setString(1, uuid);
                // resultSetToList turns the rows into maps keyed by column name; with LIMIT 1
                // there is at most one, and null means either no snapshot or a failed read.
                List<Map<String, Object>> rows = db.resultSetToList(ps.executeQuery());
                return rows.isEmpty() ? null : rows.get(0);
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to load player snapshot: " + e.getMessage());
                return null;
            }
        }
    }

    public static void deletePlayerSnapshot(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_player_snapshots WHERE player_uuid = ?")) {
                ps.setString(1, uuid);
                // Deleting a uuid with no snapshot changes no rows and is not treated as an error.
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to delete player snapshot: " + e.getMessage());
            }
        }
    }

}
