/*
 * Stores one free-text note per player UUID in the nova_notes table and reads it back. Both
 * methods lock on the connection object that db.getConnection() returns, so statements issued
 * through that shared connection run one at a time. SQL errors are logged rather than thrown.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class NovaNoteDao {

    private NovaNoteDao() {}

    /**
     * Upserts on player_uuid: a second call for the same uuid replaces note and player_name and
     * refreshes updated_at to SQLite's current UTC time.
     */
    public static void setNovaNote(DatabaseManager db, String uuid, String name, String note) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO nova_notes (player_uuid, player_name, note, updated_at) " +
                    "VALUES (?, ?, ?, datetime('now')) " +
                    "ON CONFLICT(player_uuid) DO UPDATE SET note = excluded.note, " +
                    "player_name = excluded.player_name, updated_at = datetime('now')")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, note);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to set nova note: " + e.getMessage());
            }
        }
    }

    public static String getNovaNote(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT note FROM nova_notes WHERE player_uuid = ?")) {
                ps.setString(1, uuid);
                ResultSet rs = ps.executeQuery();
                // null comes back both when no row exists and when the query fails, so callers
                // cannot tell the two apart.
                return rs.next() ? rs.getString("note") : null;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get nova note: " + e.getMessage());
                return null;
            }
        }
    }
}
