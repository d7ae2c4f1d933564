/*
 * Persists backup settings and a log of finished backups, and reads them back for display.
 * Settings live in one row with id 1, which is read whole and overwritten in place. History gets
 * one insert per backup and is read as raw rows, as a newest-row-per-filename verification map, or
 * as the single latest row. The verified flag and verification_note are written together by
 * logBackup and decoded by the same rule in two places: 1 means passed, 0 with a non-empty note
 * means failed, and 0 otherwise means never checked. Each method synchronizes on the connection
 * object and turns SQL errors into null, an empty collection or no change.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backup-system data access — config singleton + history rows.
 *
 * <p>{@code ns_backup_history} carries two verification columns:
 * {@code verified} (0/1) and {@code verification_note} (free text;
 * non-empty = failure reason). Read views:</p>
 *
 * <ul>
 *   <li>{@link #getBackupVerificationMap} — a map keyed by filename. The
 *       tri-state {@code verified} field is encoded as {@link Boolean} or
 *       {@code null} to distinguish "not yet verified" from
 *       "verification failed".</li>
 *   <li>{@link #getLatestBackup} — the most recent backup row.</li>
 *   <li>{@link #getBackupHistory} — history rows, newest first.</li>
 * </ul>
 *
 * <p>Operates on the shared connection and takes its lock first.</p>
 */
public final class BackupDao {

    private BackupDao() { /* utility */ }

    // ── ns_backup_config ────────────────────────────────────────────
    public static Map<String, Object> getBackupConfig(DatabaseManager db) {
        synchronized (db.getConnection()) {
            // Returns the id 1 row as a column-name map, or null when the row is missing or the
            // query fails, so callers must handle null.
            try (Statement s = db.getConnection().createStatement();
                 ResultSet rs = s.executeQuery("SELECT * FROM ns_backup_config WHERE id = 1")) {
                List<Map<String, Object>> rows = db.resultSetToList(rs);
                return rows.isEmpty() ? null : rows.get(0);
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to get backup config: " + e.getMessage()); }
            return null;
        }
    }

    public static void updateBackupConfig(DatabaseManager db, int intervalHours, int retainDaily, int retainWeekly, int retainMonthly,
                                           int maxTotalMb, int maxAgeDays, int compressionLevel, boolean preSave,
                                           boolean activityGated, boolean enabled, String excludePatterns) {
        synchronized (db.getConnection()) {
            // Only the id 1 row is updated; if it does not exist the UPDATE matches nothing and
            // the call changes nothing, without an error. Parameter indexes 1 to 11 follow the SET
            // list order, and last_updated is set by SQLite itself.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE ns_backup_config SET interval_hours=?, retain_daily=?, retain_weekly=?, retain_monthly=?, " +
                    "max_total_mb=?, max_age_days=?, compression_level=?, pre_save=?, activity_gated=?, enabled=?, " +
                    "exclude_patterns=?, last_updated=datetime('now') WHERE id=1")) {
                ps.setInt(1, intervalHours); ps.setInt(2, retainDaily); ps.setInt(3, retainWeekly); ps.setInt(4, retainMonthly);
                ps.setInt(5, maxTotalMb); ps.setInt(6, maxAgeDays); ps.setInt(7, compressionLevel);
                ps.setBoolean(8, preSave); ps.setBoolean(9, activityGated); ps.setBoolean(10, enabled);
                ps.setString(11, excludePatterns);
                ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to update backup config: " + e.getMessage()); }
        }
    }

    // ── ns_backup_history ───────────────────────────────────────────
    public static void logBackup(DatabaseManager db, String filename, long sizeBytes, String type, String tier,
                                  String worlds, long durationMs, boolean isProtected,
                                  boolean verified, String verificationNote) {
        synchronized (db.getConnection()) {
            // A false verified with a null or empty note is read back later as never verified, and
            // with a non-empty note as failed.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_backup_history (filename, size_bytes, type, tier, worlds, duration_ms, protected, verified, verification_note) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, filename); ps.setLong(2, sizeBytes); ps.setString(3, type);
                ps.setString(4, tier); ps.setString(5, worlds); ps.setLong(6, durationMs);
                // protected goes through setBoolean, but verified is bound as an explicit 1 or 0,
                // the value the readers below compare against.
                ps.setBoolean(7, isProtected); ps.setInt(8, verified ? 1 : 0);
                ps.setString(9, verificationNote);
                ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to log backup: " + e.getMessage()); }
        }
    }

    /**
     * Verification lookup map for the backup list: filename → {verified, note},
     * built in one query. Covers only the most recent 2000 history rows.
     */
    public static Map<String, Map<String, Object>> getBackupVerificationMap(DatabaseManager db) {
        synchronized (db.getConnection()) {
            Map<String, Map<String, Object>> out = new HashMap<>();
            // Rows come newest first, so putIfAbsent keeps the newest row for each filename; for
            // example, rows with id 10 and 7 for a.zip leave the state of id 10. A filename whose
            // rows all lie beyond the newest 2000 is absent from the map.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT filename, verified, verification_note FROM ns_backup_history ORDER BY id DESC LIMIT 2000");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    // getInt returns 0 for SQL NULL, so a NULL verified column reads as not
                    // passed.
                    int v = rs.getInt("verified");
                    String note = rs.getString("verification_note");
                    // HashMap keeps a key mapped to null, so every row map has a verified key
                    // holding TRUE, FALSE or null.
                    if (v == 1) row.put("verified", Boolean.TRUE);
                    else if (note != null && !note.isEmpty()) row.put("verified", Boolean.FALSE);
                    else row.put("verified", null);   // never verified
                    row.put("note", note);
                    out.putIfAbsent(rs.getString("filename"), row);
                }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to read backup verification map: " + e.getMessage()); }
            return out;
        }
    }

    public static Map<String, Object> getLatestBackup(DatabaseManager db) {
        synchronized (db.getConnection()) {
            // Builds the row by hand with camelCase keys instead of using resultSetToList, and
            // names the note verificationNote where the verification map uses note.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT filename, size_bytes, type, tier, duration_ms, created_at, verified, verification_note " +
                    "FROM ns_backup_history ORDER BY id DESC LIMIT 1");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("filename", rs.getString("filename"));
                    // getLong gives 0 when size_bytes or duration_ms is NULL.
                    row.put("sizeBytes", rs.getLong("size_bytes"));
                    row.put("type", rs.getString("type"));
                    row.put("tier", rs.getString("tier"));
                    row.put("durationMs", rs.getLong("duration_ms"));
                    row.put("createdAt", rs.getString("created_at"));
                    // Tri-state: 1 -> verified OK; 0 with note -> verify ran & failed; 0 without note -> never verified
                    int v = rs.getInt("verified");
                    String note = rs.getString("verification_note");
                    if (v == 1) row.put("verified", Boolean.TRUE);
                    else if (note != null && !note.isEmpty()) row.put("verified", Boolean.FALSE);
                    else row.put("verified", null);   // never verified
                    row.put("verificationNote", note);
                    return row;
                }
                // Empty history gives null, the same result as an SQLException, so null covers
                // both cases.
                return null;
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to get latest backup: " + e.getMessage()); }
            return null;
        }
    }

    public static List<Map<String, Object>> getBackupHistory(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM ns_backup_history ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, limit);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to get backup history: " + e.getMessage()); }
            return new ArrayList<>();
        }
    }

    public static void deleteBackupRecord(DatabaseManager db, String filename) {
        synchronized (db.getConnection()) {
            // Removes every history row with this filename, which also drops it from the
            // verification map and, if it was the newest row, changes what getLatestBackup
            // returns.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_backup_history WHERE filename = ?")) {
                ps.setString(1, filename); ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to delete backup record: " + e.getMessage()); }
        }
    }

}
