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
 * Admin/auth/dashboard-audit data-access methods.
 */
public final class AdminDao {
    private AdminDao() {}

    // ==================== METADATA ====================

    /**
     * Read a {@code dashboard_meta} value. Returns null when not present.
     */
    public static String getDashboardMeta(DatabaseManager db, String key) {
        // A null key returns null without querying, the same result as a missing row.
        if (key == null) return null;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection()
                     .prepareStatement("SELECT value FROM dashboard_meta WHERE key = ?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] getDashboardMeta(" + key + ") failed: " + e.getMessage());
                return null;
            }
        }
    }

    /** Write a {@code dashboard_meta} value (upsert). */
    public static void setDashboardMeta(DatabaseManager db, String key, String value) {
        // A null key is ignored silently. A null value is still written as SQL NULL.
        if (key == null) return;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection()
                     .prepareStatement("INSERT OR REPLACE INTO dashboard_meta (key, value, updated_at) VALUES (?, ?, ?)")) {
                ps.setString(1, key);
                ps.setString(2, value);
                // updated_at is stored as epoch milliseconds, the same unit the audit-log methods
                // use for created_at.
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] setDashboardMeta(" + key + ") failed: " + e.getMessage());
            }
        }
    }

    // ==================== AUDIT LOG ====================

    /**
     * Append a row to {@code dashboard_audit_log}. Records who did what to which
     * resource, from which IP.
     */
    public static void logDashboardAudit(DatabaseManager db, Long adminId, String adminUsername,
                                          String action, String target, String details, String ip) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO dashboard_audit_log (admin_id, admin_username, action, target, details, ip, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)"
            )) {
                // Null adminId binds SQL NULL rather than failing the unboxing in setLong.
                if (adminId == null) ps.setNull(1, java.sql.Types.INTEGER);
                else ps.setLong(1, adminId);
                ps.setString(2, adminUsername);
                ps.setString(3, action);
                ps.setString(4, target);
                ps.setString(5, details);
                ps.setString(6, ip);
                ps.setLong(7, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] logDashboardAudit failed: " + e.getMessage());
            }
        }
    }

    /**
     * Page through the audit log with optional filters (exact action, admin_id,
     * time range, free-text over action/target/details). Sorted newest-first.
     * {@code limit} is clamped to 1..1000 rows per call.
     */
    public static List<Map<String, Object>> getDashboardAuditLog(DatabaseManager db,
                                                            String actionFilter, Long adminIdFilter,
                                                            String searchFilter, Long fromMs, Long toMs,
                                                            int limit, int offset) {
        // Build the WHERE clause once. Each predicate is independently optional.
        StringBuilder sql = new StringBuilder(
            "SELECT id, admin_id, admin_username, action, target, details, ip, created_at " +
            "FROM dashboard_audit_log WHERE 1=1"
        );
        // Parameters are collected in the same order as the placeholders they fill. The binding
        // loop below depends on that pairing.
        List<Object> params = new ArrayList<>();
        if (actionFilter != null && !actionFilter.isEmpty()) {
            sql.append(" AND action = ?"); params.add(actionFilter);
        }
        // Zero or negative ids count as no filter. The same holds for fromMs and toMs.
        if (adminIdFilter != null && adminIdFilter > 0L) {
            sql.append(" AND admin_id = ?"); params.add(adminIdFilter);
        }

        if (searchFilter != null && !searchFilter.isEmpty()) {
            sql.append(" AND (action LIKE ? OR target LIKE ? OR details LIKE ?)");
            // The search text is wrapped as %text% and matched against three columns. Any % or _
            // typed by the user still acts as a wildcard.
            String like = "%" + searchFilter + "%";
            params.add(like); params.add(like); params.add(like);
        }
        if (fromMs != null && fromMs > 0L) {
            sql.append(" AND created_at >= ?"); params.add(fromMs);
        }
        if (toMs != null && toMs > 0L) {
            sql.append(" AND created_at <= ?"); params.add(toMs);
        }
        // LIMIT and OFFSET are bound after the filter parameters, so they must stay the last two
        // placeholders.
        sql.append(" ORDER BY id DESC LIMIT ? OFFSET ?");

        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql.toString())) {
                int i = 1;
                for (Object p : params) {
                    // Longs bind as integers and everything else binds as text. A new filter of
                    // another type needs its own branch here.
                    if (p instanceof Long) ps.setLong(i++, (Long) p);
                    else ps.setString(i++, p.toString());
                }
                // A limit of 5000 becomes 1000, and 0 or a negative limit becomes 1. A negative
                // offset becomes 0.
                ps.setInt(i++, Math.max(1, Math.min(limit, 1000)));
                ps.setInt(i,   Math.max(0, offset));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] getDashboardAuditLog failed: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * Total row count for the audit-log query, with the same filters as
     * {@link #getDashboardAuditLog}. Returns 0 on SQL errors.
     */
    public static long countDashboardAuditRows(DatabaseManager db,
                                          String actionFilter, Long adminIdFilter,
                                          String searchFilter, Long fromMs, Long toMs) {
        // The filter building must stay identical to getDashboardAuditLog, or page counts will
        // disagree with the rows returned.
        StringBuilder sql = new StringBuilder(
            "SELECT COUNT(*) FROM dashboard_audit_log WHERE 1=1"
        );
        List<Object> params = new ArrayList<>();
        if (actionFilter != null && !actionFilter.isEmpty()) {
            sql.append(" AND action = ?"); params.add(actionFilter);
        }
        if (adminIdFilter != null && adminIdFilter > 0L) {
            sql.append(" AND admin_id = ?"); params.add(adminIdFilter);
        }

        if (searchFilter != null && !searchFilter.isEmpty()) {
            sql.append(" AND (action LIKE ? OR target LIKE ? OR details LIKE ?)");
            String like = "%" + searchFilter + "%";
            params.add(like); params.add(like); params.add(like);
        }
        if (fromMs != null && fromMs > 0L) {
            sql.append(" AND created_at >= ?"); params.add(fromMs);
        }
        if (toMs != null && toMs > 0L) {
            sql.append(" AND created_at <= ?"); params.add(toMs);
        }

        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql.toString())) {
                int i = 1;
                for (Object p : params) {
                    if (p instanceof Long) ps.setLong(i++, (Long) p);
                    else ps.setString(i++, p.toString());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            } catch (SQLException e) {
                // Errors are not logged here, so an empty result and a failed count look the same.
                return 0L;
            }
        }
    }

    /**
     * Roll-up of the most frequent audit actions over the trailing 30 days.
     */
    public static List<Map<String, Object>> getDashboardAuditActionCounts(DatabaseManager db) {
        synchronized (db.getConnection()) {
            // 30 days in ms: 30*24*60*60*1000 = 2,592,000,000. The 30L keeps the product in long
            // arithmetic.
            long since = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT action, COUNT(*) AS n FROM dashboard_audit_log " +
                "WHERE created_at >= ? GROUP BY action ORDER BY n DESC"
            )) {
                ps.setLong(1, since);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                return new java.util.ArrayList<>();
            }
        }
    }

    /**
     * Lists admins that have audit rows, busiest first, skipping null or empty usernames. The same
     * id under two usernames yields two rows.
     */
    public static List<Map<String, Object>> getDashboardAuditDistinctAdmins(DatabaseManager db) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT admin_id, admin_username, COUNT(*) AS n FROM dashboard_audit_log " +
                "WHERE admin_username IS NOT NULL AND admin_username != '' " +
                "GROUP BY admin_id, admin_username ORDER BY n DESC"
            )) {
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Only login.success and login.fail rows are returned, newest first. The limit is clamped to
     * 1..200.
     */
    public static List<Map<String, Object>> getRecentLoginHistory(DatabaseManager db, long adminId, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT id, action, ip, details, created_at FROM dashboard_audit_log " +
                "WHERE admin_id = ? AND (action = 'login.success' OR action = 'login.fail') " +
                "ORDER BY id DESC LIMIT ?"
            )) {
                ps.setLong(1, adminId);
                ps.setInt(2, Math.max(1, Math.min(limit, 200)));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Active dashboard sessions for a given admin, newest first. Each row holds
     * the first 8 chars of the token, the full token (for revocation), plus
     * created_ip + created_at.
     */
    public static List<Map<String, Object>> getAdminSessions(DatabaseManager db, long adminId) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT token, created_at, created_ip FROM dashboard_sessions " +
                "WHERE admin_id = ? ORDER BY created_at DESC"
            )) {
                ps.setLong(1, adminId);
                // This ResultSet is not in its own try-with-resources. It closes when the
                // statement closes.
                ResultSet rs = ps.executeQuery();
                List<Map<String, Object>> out = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    String token = rs.getString("token");
                    // A token shorter than 8 chars is used whole, and a null token gives an empty
                    // prefix.
                    String prefix = token == null ? "" : token.substring(0, Math.min(8, token.length()));
                    row.put("token_prefix", prefix);
                    // The full token value is returned so the caller can pass it to
                    // revokeDashboardSession.
                    row.put("token_full_hash_for_revoke", token);
                    row.put("created_at", rs.getString("created_at"));
                    row.put("created_ip", rs.getString("created_ip"));
                    out.add(row);
                }
                return out;
            } catch (SQLException e) {
                return new ArrayList<>();
            }
        }
    }

    /** Revoke a single session by its full token. Returns true if a row was deleted. */
    public static boolean revokeDashboardSession(DatabaseManager db, String token) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "DELETE FROM dashboard_sessions WHERE token = ?"
            )) {
                ps.setString(1, token);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                return false;
            }
        }
    }

    /** Revoke all sessions for an admin except the one keeping the user logged in. */
    public static int revokeAllOtherSessions(DatabaseManager db, long adminId, String keepToken) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "DELETE FROM dashboard_sessions WHERE admin_id = ? AND token != ?"
            )) {
                ps.setLong(1, adminId);
                // A null keepToken becomes "" so the != comparison still matches rows. Otherwise
                // NULL would delete nothing.
                ps.setString(2, keepToken == null ? "" : keepToken);
                return ps.executeUpdate();
            } catch (SQLException e) {
                return 0;
            }
        }
    }

    /**
     * Atomically update {@code dashboard_admins.username} for the given
     * admin, refusing the write if another row already holds the target name (case-
     * insensitive) or if the target row no longer exists.
     *
     * <p>The conditional UPDATE's {@code WHERE} clause carries the uniqueness
     * predicate, and both statements run inside an explicit transaction.</p>
     *
     * <p>{@code newUsername} must already be case-normalised — this method does no
     * trimming, lower-casing, or validation.</p>
     *
     * @return {@code true} if the row was updated; {@code false} if the target is
     *         taken by another admin, if no row matches {@code adminId}, or on SQL errors.
     */
    public static boolean updateAdminUsername(DatabaseManager db, long adminId, String newUsername) {
        // Auto-commit is turned off for the check and the update, and the finally block always
        // restores it. Other methods sharing the connection assume auto-commit is on.
        synchronized (db.getConnection()) {
            try {
                db.getConnection().setAutoCommit(false);
                // Refuse early when another row holds the target name. The UPDATE
                // below repeats this check in its own WHERE clause and restricts the
                // write to this admin. NOCASE treats `Foo` and `foo` as the same name.
                try (PreparedStatement check = db.getConnection().prepareStatement(
                    "SELECT 1 FROM dashboard_admins WHERE username = ? COLLATE NOCASE AND id != ?"
                )) {
                    check.setString(1, newUsername);
                    check.setLong(2, adminId);
                    try (ResultSet rs = check.executeQuery()) {
                        if (rs.next()) {
                            // Commits even on the early return, so the open read transaction ends
                            // before auto-commit is restored.
                            db.getConnection().commit();
                            return false;
                        }
                    }
                }
                int rows;
                try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE dashboard_admins SET username = ? WHERE id = ? " +
                    "AND NOT EXISTS (" +
                    "  SELECT 1 FROM dashboard_admins " +
                    "WHERE username = ? COLLATE NOCASE AND id != ?" +
                    ")"
                )) {
                    ps.setString(1, newUsername);
                    ps.setLong(2, adminId);
                    ps.setString(3, newUsername);
                    ps.setLong(4, adminId);
                    // 0 rows means either no admin has adminId, or the name was taken between the
                    // check and the update.
                    rows = ps.executeUpdate();
                }
                db.getConnection().commit();
                return rows > 0;
            } catch (SQLException e) {
                // Rollback failure is only logged. The method still returns false.
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("[DB.tx] updateAdminUsername rollback failed: " + re.getMessage()); }
                return false;
            } finally {
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] updateAdminUsername autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }

    /**
     * Trim audit rows older than {@code retentionDays} days. Returns count of
     * deleted rows; 0 when {@code retentionDays} is not positive or on SQL errors.
     */
    public static int purgeExpiredAuditRows(DatabaseManager db, int retentionDays) {
        if (retentionDays <= 0) return 0;
        // The cast to long comes before the multiplication. 30 days gives 2,592,000,000, which
        // would overflow int.
        long cutoff = System.currentTimeMillis() - (long) retentionDays * 24 * 60 * 60 * 1000;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "DELETE FROM dashboard_audit_log WHERE created_at < ?"
            )) {
                ps.setLong(1, cutoff);
                return ps.executeUpdate();
            } catch (SQLException e) {
                return 0;
            }
        }
    }

}
