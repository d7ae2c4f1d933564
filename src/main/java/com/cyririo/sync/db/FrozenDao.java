/*
 * Stores the set of frozen players in ns_admin_frozen_players: it adds or removes one UUID string
 * at a time and loads every stored UUID as a Set of UUID objects. Each method holds the shared
 * connection's lock and logs SQL failures as warnings instead of throwing.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class FrozenDao {

    private FrozenDao() {}

    public static void addFrozenPlayer(DatabaseManager db, String uuid, String frozenBy) {
        synchronized (db.getConnection()) {
            // INSERT OR REPLACE is SQLite syntax; where uuid is a key, freezing an already frozen
            // player replaces the row with the new frozen_by instead of failing.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT OR REPLACE INTO ns_admin_frozen_players (uuid, frozen_by) VALUES (?, ?)")) {
                ps.setString(1, uuid);
                ps.setString(2, frozenBy);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Freeze] Failed to persist freeze for " + uuid + ": " + e.getMessage());
            }
        }
    }

    public static void removeFrozenPlayer(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_admin_frozen_players WHERE uuid = ?")) {
                ps.setString(1, uuid);
                // Deleting a uuid that is not stored affects zero rows and is not treated as an
                // error.
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Freeze] Failed to remove freeze for " + uuid + ": " + e.getMessage());
            }
        }
    }

    public static Set<UUID> getFrozenPlayerUuids(DatabaseManager db) {
        Set<UUID> result = new HashSet<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT uuid FROM ns_admin_frozen_players");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A stored value that does not parse as a UUID is skipped, so one bad row does
                    // not stop the rest from loading.
                    try { result.add(UUID.fromString(rs.getString("uuid"))); } catch (IllegalArgumentException ignored) {}
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Freeze] Failed to load frozen players: " + e.getMessage());
            }
        }
        // After a SQL error the set can be empty or partial, and the warning log is the only sign
        // of the failure.
        return result;
    }
}
