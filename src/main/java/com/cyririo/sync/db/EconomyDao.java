/*
 * Static helpers for the economy tables, all sharing one JDBC connection. They queue payments to
 * be delivered to a recipient later, then drain, clear or list that queue. They also resolve a
 * player UUID from a name and summarize or list the economy ledger rows that involve a player.
 * Every method holds the lock on the object returned by db.getConnection() for its whole statement
 * sequence, so calls from different threads run against it one at a time. SQL errors are caught
 * inside each method, and callers get false, an empty list or null instead of an exception.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EconomyDao {

    /**
     * Not instantiable; everything is reached through the static methods.
     */
    private EconomyDao() {}

    // Pay-to-offline queue. Returns true on fresh insert. A UNIQUE violation (duplicate) is detected by SQLite code
    // 19 (SQLITE_CONSTRAINT) or SQLState class "23" and returns false without logging.
    public static boolean recordPendingDeposit(DatabaseManager db, String targetUuid, String targetName, double amount, String fromName, String fromNode, long tsMs) {
        // Locking the connection itself means this insert cannot run between the SELECT and DELETE
        // of consumePendingDepositsAmounts, which turns auto-commit off on this same connection.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO ns_pending_deposits (target_uuid, target_name, amount, from_name, from_node, ts_ms) VALUES (?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, targetUuid);
                ps.setString(2, targetName);
                ps.setDouble(3, amount);
                ps.setString(4, fromName);
                ps.setString(5, fromNode);
                ps.setLong(6, tsMs);
                // executeUpdate returns the affected row count, so a successful single-row INSERT
                // gives 1 and true.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                int code = e.getErrorCode();
                String state = e.getSQLState();
                boolean isUniqueViolation = code == 19 || (state != null && state.startsWith("23"));
                if (isUniqueViolation) return false;
                // Log non-duplicate failures so silent drops surface.
                db.getPlugin().getLogger().severe("[Pay] pending deposit insert FAILED (not a duplicate) for " + targetName + " (" + targetUuid + ") amount=" + amount + " from=" + fromName + " sqlstate=" + state + " code=" + code + " err=" + e.getMessage());
                // Non-duplicate failures also return false, so the return value alone does not
                // distinguish a duplicate from a failed insert; only the severe log line above
                // does.
                return false;
            }
        }
    }

    // Returns all queued amounts (senders go to outFromNames) and clears them in one tx; empty list = nothing.
    public static List<double[]> consumePendingDepositsAmounts(DatabaseManager db, String targetUuid, List<String> outFromNames) {
        // Each queued amount is wrapped in a one-element array, with the value at index 0.
        List<double[]> amounts = new ArrayList<>();
        // Records how many names the caller's list already held, so a failure can remove only the
        // names this call appended. For example, a list holding 2 names that gets 3 more before an
        // error is trimmed by subList(2, 5), leaving the original 2.
        int namesStart = outFromNames != null ? outFromNames.size() : 0;
        synchronized (db.getConnection()) {
            try {
                // With auto-commit off, the SELECT and DELETE form one transaction, so the rows
                // deleted are the rows just read; the connection lock keeps the other methods here
                // from inserting between them.
                db.getConnection().setAutoCommit(false);
                try (PreparedStatement sel = db.getConnection().prepareStatement("SELECT amount, from_name FROM ns_pending_deposits WHERE target_uuid = ?")) {
                    sel.setString(1, targetUuid);
                    try (ResultSet rs = sel.executeQuery()) {
                        while (rs.next()) {
                            amounts.add(new double[]{rs.getDouble(1)});
                            // A null sender is recorded as "?" so outFromNames stays index-aligned
                            // with amounts.
                            if (outFromNames != null) outFromNames.add(rs.getString(2) != null ? rs.getString(2) : "?");
                        }
                    }
                }
                try (PreparedStatement del = db.getConnection().prepareStatement("DELETE FROM ns_pending_deposits WHERE target_uuid = ?")) {
                    del.setString(1, targetUuid);
                    del.executeUpdate();
                }
                db.getConnection().commit();
            } catch (SQLException e) {
                // Rolling back undoes a DELETE that may already have run, leaving the rows queued;
                // a failure of the rollback itself is ignored because the original error is logged
                // below.
                try { db.getConnection().rollback(); } catch (SQLException ignored) {}
                // On failure the caller receives an empty list, the same result as having nothing
                // queued.
                amounts.clear();
                if (outFromNames != null) outFromNames.subList(namesStart, outFromNames.size()).clear();
                db.getPlugin().getLogger().warning("[Pay] pending deposit consume failed: " + e.getMessage());
            } finally {
                // Auto-commit is restored in finally, so later single-statement calls on the
                // shared connection commit immediately again.
                try { db.getConnection().setAutoCommit(true); } catch (SQLException ignored) {}
            }
        }
        return amounts;
    }

    public static void clearPendingDepositsForTarget(DatabaseManager db, String targetUuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM ns_pending_deposits WHERE target_uuid = ?")) {
                ps.setString(1, targetUuid);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Pay] pending deposit clear failed: " + e.getMessage());
            }
        }
    }

    public static List<Map<String, Object>> getAllPendingDeposits(DatabaseManager db, int limit) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Clamps the row limit to 1..500; for example, 0 or -5 becomes 1, 50 stays 50 and 1000
        // becomes 500.
        int cap = Math.max(1, Math.min(limit, 500));
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT id, target_uuid, target_name, amount, from_name, from_node, ts_ms FROM ns_pending_deposits ORDER BY ts_ms DESC LIMIT ?")) {
                ps.setInt(1, cap);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // LinkedHashMap keeps keys in insertion order, so each row lists its
                        // camelCase fields in the same order as the SELECT columns.
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("id", rs.getLong("id"));
                        row.put("targetUuid", rs.getString("target_uuid"));
                        row.put("targetName", rs.getString("target_name"));
                        row.put("amount", rs.getDouble("amount"));
                        row.put("fromName", rs.getString("from_name"));
                        row.put("fromNode", rs.getString("from_node"));
                        row.put("tsMs", rs.getLong("ts_ms"));
                        out.add(row);
                    }
                }
            } catch (SQLException e) {
                // On an error the method returns whatever rows were read before it, which may be
                // none.
                db.getPlugin().getLogger().warning("[Pay] getAllPendingDeposits failed: " + e.getMessage());
            }
        }
        return out;
    }

    // Resolve a player's UUID by name: newest identity row first, then newest session row. Returns null when no row matches.
    public static String findPlayerUuidByName(DatabaseManager db, String name) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT uuid FROM player_identities WHERE name = ? ORDER BY last_seen DESC LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getString(1);
                }
            } catch (SQLException ignored) {}
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT uuid FROM player_sessions WHERE name = ? ORDER BY join_time DESC LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getString(1);
                }
            } catch (SQLException ignored) {}
            return null;
        }
    }

    // Per-source, per-direction totals for a player, over rows where they are the target or the actor.
    // The second branch excludes self-targeted rows so those are only counted once.
    public static List<Map<String, Object>> getLedgerSourceTotalsForPlayer(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT source, direction, COUNT(*) AS n, SUM(amount) AS total FROM ( "
                + "  SELECT source, direction, amount FROM ns_economy_ledger WHERE target_uuid = ? "
                + "  UNION ALL "
                + "  SELECT source, direction, amount FROM ns_economy_ledger WHERE actor_uuid = ? AND target_uuid <> ? "
                + ") GROUP BY source, direction ORDER BY total DESC")) {
                // The same UUID is bound three times: once to match the target, once to match the
                // actor, and once to exclude rows whose target is also this player. A
                // self-targeted row of amount 10 therefore adds 10 to its group, not 20.
                ps.setString(1, uuid); ps.setString(2, uuid); ps.setString(3, uuid);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                // Errors return an empty list without logging, so they look the same as a player
                // with no ledger rows.
                return new ArrayList<>();
            }
        }
    }

    // Recent ledger entries for a player as target or actor, newest-first. Capped to keep payload bounded.
    // UNION dedupes self-pay rows.
    public static List<Map<String, Object>> getRecentLedgerForPlayer(DatabaseManager db, String uuid, int limit) {
        // Clamps the limit to 1..200; for example, 500 becomes 200 and 0 becomes 1.
        int cap = Math.max(1, Math.min(limit, 200));
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT id, source, actor_uuid, actor_name, target_uuid, target_name, "
                + "       amount, direction, details, created_at FROM ( "
                + "  SELECT * FROM (SELECT * FROM ns_economy_ledger WHERE target_uuid = ? ORDER BY id DESC LIMIT ?) "
                + "  UNION "
                + "  SELECT * FROM (SELECT * FROM ns_economy_ledger WHERE actor_uuid = ? ORDER BY id DESC LIMIT ?) "
                + ") ORDER BY id DESC LIMIT ?")) {
                // Each branch keeps at most cap rows by highest id before they are merged. With
                // cap 50, up to 50 rows as target and 50 as actor are combined, UNION collapses
                // identical rows found by both branches, and the outer LIMIT returns the 50
                // highest ids.
                ps.setString(1, uuid); ps.setInt(2, cap);
                ps.setString(3, uuid); ps.setInt(4, cap);
                ps.setInt(5, cap);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                return new ArrayList<>();
            }
        }
    }
}
