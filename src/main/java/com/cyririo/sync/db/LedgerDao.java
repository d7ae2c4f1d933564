/*
 * Reads paged rows and rollups from the ns_economy_ledger table over the shared DatabaseManager
 * connection. Every method holds the connection object's monitor while it prepares, runs and reads
 * its statement, so callers that lock the same object run one at a time. Rows come back as lists
 * of column-name maps, built by hand or by db.resultSetToList. An SQLException never propagates:
 * each method returns an empty list, or whatever rows were already read, and only the first two
 * log a warning. Time windows use SQLite's datetime('now', ...) modifiers, so they are measured
 * against the database's UTC clock.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cross-player queries over ns_economy_ledger: paginated lists and
 * time-series rollups.
 */
public final class LedgerDao {

    /**
     * Static helpers only; no instances.
     */
    private LedgerDao() {}

    /** Today's top earners from the economy ledger, summing 'earn' entries
     *  since the start of the day per target player. */
    public static List<Map<String, Object>> getTodaysTopEarnersFromLedger(DatabaseManager db, int limit) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // MAX(target_name) picks one name per uuid when a player was logged under several names;
        // it is the alphabetically greatest, not the latest. Rows with a null or empty target_uuid
        // never form a group.
        String sql = "SELECT target_uuid AS uuid, " +
                "       MAX(target_name) AS name, " +
                "       SUM(amount) AS earned " +
                "FROM ns_economy_ledger " +
                "WHERE direction = 'earn' " +
                "  AND target_uuid IS NOT NULL " +
                "  AND target_uuid <> '' " +
                "  AND created_at >= datetime('now', 'start of day') " +
                "GROUP BY target_uuid " +
                "ORDER BY earned DESC " +
                "LIMIT ?";
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
                // Clamps the requested limit into 1..1000, so 0 or -3 becomes 1 and 5000 becomes
                // 1000.
                ps.setInt(1, Math.max(1, Math.min(1000, limit)));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> r = new HashMap<>();
                        r.put("uuid", rs.getString("uuid"));
                        r.put("name", rs.getString("name"));
                        r.put("earned", rs.getDouble("earned"));
                        rows.add(r);
                    }
                }
            } catch (SQLException e) {
                // Rows added before a failure mid-read stay in the list, so the caller may receive
                // a partial result.
                db.getPlugin().getLogger().warning("[Ledger] today-earners query failed: " + e.getMessage());
            }
        }
        return rows;
    }

    /**
     * Pages ledger rows newest first by id, narrowed by whichever filters are non-null and
     * non-empty.
     */
    public static List<Map<String, Object>> getLedger(DatabaseManager db, String sourceFilter,
                                                      String playerFilter, String directionFilter,
                                                      int limit, int offset) {
        // WHERE 1=1 lets each optional filter append " AND ..." without tracking whether it is the
        // first condition.
        StringBuilder sql = new StringBuilder(
                "SELECT id, source, actor_uuid, actor_name, target_uuid, target_name, " +
                        "amount, direction, details, created_at FROM ns_economy_ledger WHERE 1=1");
        // Filter values are collected in the same order their placeholders are appended, so
        // binding can just walk the list.
        List<Object> params = new ArrayList<>();
        if (sourceFilter != null && !sourceFilter.isEmpty()) {
            sql.append(" AND source = ?"); params.add(sourceFilter);
        }
        if (playerFilter != null && !playerFilter.isEmpty()) {
            // Substring match on either actor or target name, so the same wrapped value is bound
            // to both placeholders.
            sql.append(" AND (actor_name LIKE ? OR target_name LIKE ?)");
            params.add("%" + playerFilter + "%");
            params.add("%" + playerFilter + "%");
        }
        if (directionFilter != null && !directionFilter.isEmpty()) {
            sql.append(" AND direction = ?"); params.add(directionFilter);
        }
        // LIMIT and OFFSET are always the last two placeholders, after every filter value.
        sql.append(" ORDER BY id DESC LIMIT ? OFFSET ?");

        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql.toString())) {
                int i = 1;
                for (Object p : params) ps.setString(i++, p.toString());
                // Limit is clamped into 1..500 and offset is floored at 0; limit 50 with offset
                // 100 returns the 101st to 150th newest matching rows.
                ps.setInt(i++, Math.max(1, Math.min(limit, 500)));
                ps.setInt(i, Math.max(0, offset));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Ledger] read failed: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * Counts and sums entries per (source, direction) pair over the last lastHours hours, largest
     * total first.
     */
    public static List<Map<String, Object>> getLedgerSourceTotals(DatabaseManager db, int lastHours) {
        synchronized (db.getConnection()) {
            // The hour count is joined into the modifier text; 24 gives datetime('now', '-24
            // hours'), and 0 or a negative value becomes '-1 hours'.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT source, direction, COUNT(*) AS n, SUM(amount) AS total " +
                            "FROM ns_economy_ledger WHERE created_at > datetime('now', '-" +
                            Math.max(1, lastHours) + " hours') " +
                            "GROUP BY source, direction ORDER BY total DESC")) {
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                // Failure here yields an empty list without logging.
                return new ArrayList<>();
            }
        }
    }

    /**
     * Sums and counts entries per time bucket and direction over the last hours hours (at least
     * 1).
     */
    public static List<Map<String, Object>> getLedgerTimeSeries(DatabaseManager db,
                                                                int hours, int bucketMinutes) {
        // Only the thresholds matter: 1440 or more gives daily buckets, 60 to 1439 hourly,
        // anything lower per-minute, so 15 or 30 still produce one-minute buckets.
        final String fmt = bucketMinutes >= 1440 ? "%Y-%m-%d"
                : bucketMinutes >= 60 ? "%Y-%m-%d %H:00"
                : "%Y-%m-%d %H:%M";
        synchronized (db.getConnection()) {
            // The year-first, zero-padded bucket strings sort as text in time order, which ORDER
            // BY bucket relies on; a bucket with no entries for a direction yields no row.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT strftime('" + fmt + "', created_at) AS bucket, " +
                            "       direction, SUM(amount) AS total, COUNT(*) AS n " +
                            "FROM ns_economy_ledger WHERE created_at > datetime('now', '-" +
                            Math.max(1, hours) + " hours') " +
                            "GROUP BY bucket, direction ORDER BY bucket ASC")) {
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                return new ArrayList<>();
            }
        }
    }

}
