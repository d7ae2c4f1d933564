/*
 * Stores per-player whitelist metadata (source, who added it, and an optional expiry in epoch
 * milliseconds) in ns_whitelist_meta, and reads whitelist entries back from ns_admin_audit. Every
 * method runs its statement while holding the monitor of the shared connection from
 * DatabaseManager, so calls from different threads take turns on that connection. UUIDs are
 * lowercased with Locale.ROOT on write and on read, so keys match whatever case callers pass. A
 * SQLException is logged as a warning and not rethrown. Reads then return whatever rows were
 * gathered before the failure, possibly none.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WhitelistDao {
    private WhitelistDao() {}

    /**
     * Upsert that replaces source, added_by and expires_at on an existing row. added_at is never
     * written here, so a re-add keeps the row's stored added_at. A null expiresAtMs stores SQL
     * NULL, which getExpiredWhitelistUuids treats as never expiring.
     */
    public static void setWhitelistMeta(DatabaseManager db, String uuid, String source, Long expiresAtMs, String addedBy) {
        // A null or empty uuid is a silent no-op rather than an error.
        if (uuid == null || uuid.isEmpty()) return;
        String u = uuid.toLowerCase(Locale.ROOT);
        // Locks on the same object the other methods use, so this statement cannot interleave with
        // them on the shared connection.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_whitelist_meta (uuid, source, added_by, expires_at) VALUES (?, ?, ?, ?) " +
                    "ON CONFLICT(uuid) DO UPDATE SET source=excluded.source, added_by=excluded.added_by, expires_at=excluded.expires_at")) {
                ps.setString(1, u);
                ps.setString(2, source);
                ps.setString(3, addedBy);
                if (expiresAtMs == null) {
                    ps.setNull(4, java.sql.Types.INTEGER);
                } else {
                    ps.setLong(4, expiresAtMs);
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Whitelist] setWhitelistMeta failed: " + e.getMessage());
            }
        }
    }

    /**
     * On an existing row only expires_at changes; source and added_by are kept. With no row, one
     * is created with source 'manual' and editedBy as added_by.
     */
    public static void setWhitelistExpiry(DatabaseManager db, String uuid, Long expiresAtMs, String editedBy) {
        if (uuid == null || uuid.isEmpty()) return;
        String u = uuid.toLowerCase(Locale.ROOT);
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_whitelist_meta (uuid, source, added_by, expires_at) VALUES (?, 'manual', ?, ?) " +
                    "ON CONFLICT(uuid) DO UPDATE SET expires_at=excluded.expires_at")) {
                ps.setString(1, u);
                ps.setString(2, editedBy);
                if (expiresAtMs == null) {
                    ps.setNull(3, java.sql.Types.INTEGER);
                } else {
                    ps.setLong(3, expiresAtMs);
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Whitelist] setWhitelistExpiry failed: " + e.getMessage());
            }
        }
    }

    /**
     * Deletes only the metadata row; a missing uuid affects zero rows without error.
     */
    public static void removeWhitelistMeta(DatabaseManager db, String uuid) {
        if (uuid == null || uuid.isEmpty()) return;
        String u = uuid.toLowerCase(Locale.ROOT);
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_whitelist_meta WHERE uuid=?")) {
                ps.setString(1, u);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Whitelist] removeWhitelistMeta failed: " + e.getMessage());
            }
        }
    }

    /**
     * Each value is [source, added_at, added_by, expires_at] as strings, keyed by lowercased uuid.
     * If two stored uuids differ only in case, the later row overwrites the earlier.
     */
    public static Map<String, String[]> getAllWhitelistMeta(DatabaseManager db) {
        Map<String, String[]> out = new HashMap<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT uuid, source, added_at, added_by, expires_at FROM ns_whitelist_meta");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long addedAt = rs.getLong("added_at");
                    long expiresAt = rs.getLong("expires_at");
                    // wasNull must come right after getLong("expires_at"), because getLong returns
                    // 0 for NULL. Without it, a no-expiry row would read as expiring at 0.
                    // added_at has no such check, so a NULL there becomes "0".
                    boolean expiresNull = rs.wasNull();
                    out.put(rs.getString("uuid").toLowerCase(Locale.ROOT), new String[] {
                            rs.getString("source"),
                            String.valueOf(addedAt),
                            rs.getString("added_by"),
                            expiresNull ? null : String.valueOf(expiresAt)
                    });
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Whitelist] getAllWhitelistMeta failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * The comparison is strict. With now = 1000, a row expiring at 999 is returned, but one at
     * 1000 is not yet expired.
     */
    public static List<String> getExpiredWhitelistUuids(DatabaseManager db) {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT uuid FROM ns_whitelist_meta WHERE expires_at IS NOT NULL AND expires_at < ?")) {
                ps.setLong(1, now);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(rs.getString("uuid").toLowerCase(Locale.ROOT));
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Whitelist] getExpiredWhitelistUuids failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Rows come newest first by id, each as [created_at, actor, action, target, details]. In LIKE,
     * '_' matches any single character, so 'whitelist_%' also matches actions such as
     * "whitelistX".
     */
    public static List<String[]> getRecentWhitelistAudit(DatabaseManager db, int limit) {
        List<String[]> out = new ArrayList<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT created_at, actor, action, target, details FROM ns_admin_audit " +
                    "WHERE action LIKE 'whitelist_%' ORDER BY id DESC LIMIT ?")) {
                // Clamps limit to 1..500: 0 or -5 becomes 1, and 10000 becomes 500.
                ps.setInt(1, Math.max(1, Math.min(limit, 500)));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new String[] {
                                rs.getString("created_at"),
                                rs.getString("actor"),
                                rs.getString("action"),
                                rs.getString("target"),
                                rs.getString("details")
                        });
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Whitelist] getRecentWhitelistAudit failed: " + e.getMessage());
            }
        }
        return out;
    }
}
