/*
 * Stores staff notes about players in admin_notes and keeps a per-player record of names seen in
 * player_name_history. Each method locks on the object from db.getConnection() for the whole
 * statement, so it shares that connection one call at a time with other code locking the same
 * object. SQL errors are caught inside each method: name tracking drops them silently, while the
 * note methods log a warning and return -1, null or false.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Admin-note and name-history data-access methods.
 */
public final class AdminNoteDao {
    private AdminNoteDao() {}

    /** Record a player's current name. Upserts so a repeated name only bumps last_seen. */
    public static void trackNameHistory(DatabaseManager db, String uuid, String name) {
        // A (uuid, name) pair seen for the first time inserts a row; seeing it again hits the
        // conflict and only sets last_seen to SQLite's current UTC datetime. ON CONFLICT(uuid,
        // name) needs a unique index or key on that pair to fire.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO player_name_history (uuid, name) VALUES (?, ?) " +
                "ON CONFLICT(uuid, name) DO UPDATE SET last_seen=datetime('now')"
            )) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.executeUpdate();
            } catch (SQLException ignored) {}
        }
    }

    /** Insert a note and return its generated id, or -1 on failure. */
    public static long addAdminNote(DatabaseManager db, String uuid, String name,
                                                 String note, String author) {
        synchronized (db.getConnection()) {
            // RETURN_GENERATED_KEYS makes the driver expose the new row id through
            // getGeneratedKeys below.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO admin_notes (player_uuid, player_name, note, author) VALUES (?, ?, ?, ?)",
                java.sql.Statement.RETURN_GENERATED_KEYS
            )) {
                ps.setString(1, uuid); ps.setString(2, name);
                ps.setString(3, note); ps.setString(4, author);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // Gives -1 when the driver returns no key row, the same value used for a
                    // failed insert.
                    return keys.next() ? keys.getLong(1) : -1;
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to add note: " + e.getMessage());
                return -1;
            }
        }
    }

    /**
     * Fetch a single admin note by id.
     *
     * @return map with keys id, playerUuid, playerName, note, author, createdAt —
     *         or null if missing or on SQL errors.
     */
    public static Map<String, Object> getAdminNoteById(DatabaseManager db, long id) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT id, player_uuid, player_name, note, author, created_at FROM admin_notes WHERE id = ?"
            )) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Column names become camelCase keys here; createdAt keeps the text form
                        // the database returns.
                        Map<String, Object> row = new HashMap<>();
                        row.put("id", rs.getLong("id"));
                        row.put("playerUuid", rs.getString("player_uuid"));
                        row.put("playerName", rs.getString("player_name"));
                        row.put("note", rs.getString("note"));
                        row.put("author", rs.getString("author"));
                        row.put("createdAt", rs.getString("created_at"));
                        return row;
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to fetch note: " + e.getMessage());
            }
            // Reached both when no row has this id and after a logged SQL error, so null alone
            // does not tell the two apart.
            return null;
        }
    }

    public static boolean deleteAdminNote(DatabaseManager db, long id) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "DELETE FROM admin_notes WHERE id = ?"
            )) {
                ps.setLong(1, id);
                // executeUpdate returns the number of rows removed; an unknown id gives 0 and so
                // false.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to delete note: " + e.getMessage());
                return false;
            }
        }
    }

    public static boolean updateAdminNote(DatabaseManager db, long id, String newText) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "UPDATE admin_notes SET note = ? WHERE id = ?"
            )) {
                ps.setString(1, newText);
                ps.setLong(2, id);
                // Only the note text changes; author and created_at keep their values. False means
                // an unknown id or a failed update.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to update note: " + e.getMessage());
                return false;
            }
        }
    }

}
