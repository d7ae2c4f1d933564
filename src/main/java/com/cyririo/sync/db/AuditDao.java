/*
 * Writes and reads the admin audit table. Operations are one insert per admin action, a filtered
 * and paginated read, a matching row count for page totals, and a 30-day tally by action.
 * getAuditLog and countAuditRows build the same optional WHERE filters, so a caller can pair a
 * page of rows with the total that page belongs to. Each method synchronizes on the connection
 * object, and SQL errors become an empty list or 0.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Admin audit-log data access — one row per admin write.
 *
 * <p>Operates on the shared connection and takes its lock first. Returns via
 * {@link DatabaseManager#resultSetToList} unmodified so the column names
 * pass through as-is.</p>
 */
public final class AuditDao {

    private AuditDao() { /* utility */ }

    /** Write one audit row. A null actor or action is stored as "unknown". */
    public static void logAudit(DatabaseManager db, String actor, String action, String target, String details, String ip) {
        // Unlike actor and action, target, details and ip get no default and are passed straight
        // to setString.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_admin_audit (actor, action, target, details, ip) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, actor == null ? "unknown" : actor);
                ps.setString(2, action == null ? "unknown" : action);
                ps.setString(3, target);
                ps.setString(4, details);
                ps.setString(5, ip);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Audit] Failed to write audit row: " + e.getMessage());
            }
        }
    }

    /** Search/paginate audit log. Limit is clamped to 1..1000, offset to ≥ 0. */
    public static List<Map<String, Object>> getAuditLog(DatabaseManager db,
                                                         String actionFilter, String actorFilter,
                                                         int limit, int offset) {
        // WHERE 1=1 lets each optional filter be appended with a plain AND, whichever filters are
        // present.
        StringBuilder sql = new StringBuilder(
            "SELECT id, actor, action, target, details, ip, created_at " +
            "FROM ns_admin_audit WHERE 1=1");
        List<String> params = new ArrayList<>();
        // Null and empty filters are treated alike: both leave the filter out.
        if (actionFilter != null && !actionFilter.isEmpty()) {
            sql.append(" AND action = ?");
            params.add(actionFilter);
        }
        if (actorFilter != null && !actorFilter.isEmpty()) {
            // Partial match on the actor column.
            sql.append(" AND actor LIKE ?");
            // Wrapped in % for a substring match, so the filter adm matches superadmin.
            params.add("%" + actorFilter + "%");
        }
        sql.append(" ORDER BY id DESC LIMIT ? OFFSET ?");
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql.toString())) {
                // Placeholders are numbered in the order they were appended: filter values first,
                // then limit, then offset.
                int i = 1;
                for (String p : params) ps.setString(i++, p);
                // Example: limit 5000 becomes 1000, limit 0 or -2 becomes 1, and offset -3 becomes
                // 0.
                ps.setInt(i++, Math.max(1, Math.min(limit, 1000)));
                ps.setInt(i, Math.max(0, offset));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Audit] read failed: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /** Action-frequency counts for the past 30 days, most frequent first. */
    public static List<Map<String, Object>> getAuditActionCounts(DatabaseManager db) {
        synchronized (db.getConnection()) {
            // The cutoff comparison is strict, and each row carries its count under the alias n.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT action, COUNT(*) AS n FROM ns_admin_audit " +
                    "WHERE created_at > datetime('now','-30 days') GROUP BY action ORDER BY n DESC")) {
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Audit] counts failed: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /** Number of audit rows matching the same filters as {@link #getAuditLog}; 0 on error. */
    public static long countAuditRows(DatabaseManager db, String actionFilter, String actorFilter) {
        // Builds the filters exactly as getAuditLog does; a change to one must be copied to the
        // other, or page totals will disagree with the rows.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ns_admin_audit WHERE 1=1");
        List<String> params = new ArrayList<>();
        if (actionFilter != null && !actionFilter.isEmpty()) { sql.append(" AND action = ?"); params.add(actionFilter); }
        if (actorFilter != null && !actorFilter.isEmpty()) { sql.append(" AND actor LIKE ?"); params.add("%" + actorFilter + "%"); }
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql.toString())) {
                int i = 1;
                for (String p : params) ps.setString(i++, p);
                // COUNT(*) returns a single row; an SQLException returns 0 without a log entry,
                // the same value as no matches.
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0; }
            } catch (SQLException e) {
                return 0;
            }
        }
    }

}
