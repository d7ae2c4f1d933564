/*
 * Stores and reads one login-streak row per player in ns_login_streak, keyed by uuid. Both writers
 * use an insert-or-update on uuid, so the first write creates the row and later writes change it
 * in place. longest_streak is only ever raised, through MAX against the new current value. Each
 * method locks on the object returned by getConnection before preparing its statement. SQL errors
 * are caught and become false, null, an empty list or a no-op; every method except the leaderboard
 * query also logs a warning.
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

/** Login-streak persistence + staff edits. */
public final class StreakDao {

    private StreakDao() {}

    /**
     * Staff edit (admin): set a player's current streak directly. Bumps
     * the longest_streak high-water mark if the new value exceeds it,
     * preserving the lifetime-best semantics from the daily-claim path.
     * Returns true when a row was inserted or updated.
     */
    public static boolean adminSetStreak(DatabaseManager db, String uuid, String name, int newCurrent) {
        // Locking on the connection object makes DAO calls that lock the same object run one at a
        // time, so their statements don't interleave.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO ns_login_streak (uuid, name, current_streak, longest_streak, last_claim_ms, total_claims) "
              + "VALUES (?, ?, ?, ?, ?, 0) "
              + "ON CONFLICT(uuid) DO UPDATE SET "
              + "  name = excluded.name, "
              + "  current_streak = excluded.current_streak, "
              + "  longest_streak = MAX(longest_streak, excluded.current_streak), "
              + "  last_claim_ms = excluded.last_claim_ms")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                // Negative input is clamped to 0, so -5 is stored as 0. Parameter 3 feeds
                // current_streak and parameter 4 feeds longest_streak, but only for a fresh row.
                // On update, longest becomes MAX(old, clamped value), so a lower edit never lowers
                // the lifetime best.
                ps.setInt(3, Math.max(0, newCurrent));
                ps.setInt(4, Math.max(0, newCurrent));
                // The claim timestamp is overwritten with the current time. total_claims starts at
                // 0 for a new row and is left alone on update, so staff edits never count as
                // claims.
                ps.setLong(5, System.currentTimeMillis());
                // Both the insert branch and the update branch touch one row, so this is true on
                // any successful execution and false only after an SQL error.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[StreakAdmin] update failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** Top players by longest streak (lifetime best), tie-broken by current. */
    public static List<Map<String, Object>> getTopStreaks(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT uuid, name, current_streak, longest_streak, total_claims, last_claim_ms "
              + "FROM ns_login_streak ORDER BY longest_streak DESC, current_streak DESC LIMIT ?")) {
                // The limit is clamped to the range 1 to 100: 0 or -3 becomes 1, and 500 becomes
                // 100.
                ps.setInt(1, Math.max(1, Math.min(limit, 100)));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                // Errors here are not logged, so an empty result cannot be told apart from a
                // failed query.
                return new ArrayList<>();
            }
        }
    }

    /**
     * Returns a map with camelCase keys (currentStreak, lastClaimMs and so on), or null when the
     * uuid has no row or the read fails.
     */
    public static Map<String, Object> getLoginStreak(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT uuid, name, current_streak, longest_streak, last_claim_ms, total_claims " +
                    "FROM ns_login_streak WHERE uuid = ?")) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        row.put("uuid", rs.getString("uuid"));
                        row.put("name", rs.getString("name"));
                        row.put("currentStreak", rs.getInt("current_streak"));
                        row.put("longestStreak", rs.getInt("longest_streak"));
                        row.put("lastClaimMs", rs.getLong("last_claim_ms"));
                        row.put("totalClaims", rs.getInt("total_claims"));
                        return row;
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[LoginStreak] read failed: " + e.getMessage());
            }
            // Reached both when no row matched and after a caught exception.
            return null;
        }
    }

    /**
     * Records a daily claim with a streak value the caller has already computed; unlike the staff
     * path, the value is not clamped. For example, a row with current 3, longest 7 and total 10
     * that receives newStreak 8 ends with current 8, longest 8 and total 11. A new row starts with
     * total_claims 1.
     */
    public static void upsertLoginStreak(DatabaseManager db,
                                           String uuid, String name,
                                           int newStreak, long claimMs) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO ns_login_streak " +
                "(uuid, name, current_streak, longest_streak, last_claim_ms, total_claims) " +
                "VALUES (?, ?, ?, ?, ?, 1) " +
                "ON CONFLICT(uuid) DO UPDATE SET " +
                "  name = excluded.name, " +
                "  current_streak = excluded.current_streak, " +
                "  longest_streak = MAX(longest_streak, excluded.current_streak), " +
                "  last_claim_ms = excluded.last_claim_ms, " +
                "  total_claims = total_claims + 1")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setInt(3, newStreak);
                ps.setInt(4, newStreak);
                ps.setLong(5, claimMs);
                // The update count is ignored; a failure leaves the row unchanged and is only
                // logged.
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[LoginStreak] upsert failed: " + e.getMessage());
            }
        }
    }

}
