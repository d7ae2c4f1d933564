/*
 * Records and reads granted achievements in the ns_achievements table through static helpers that
 * each take the shared DatabaseManager. Every method locks on the object returned by
 * db.getConnection() before preparing its statement, so calls from different threads run one at a
 * time on that connection. A failure never escapes as an exception: grants and lookups answer
 * false and list queries answer an empty list, so callers cannot tell an error from a missing row.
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
 * Achievement-table data-access methods.
 */
public final class AchievementDao {
    private AchievementDao() {}

    public static boolean grantAchievement(DatabaseManager db,
                                           String playerUuid, String playerName,
                                           String achievementId, double reward) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO ns_achievements (player_uuid, player_name, achievement_id, reward) VALUES (?, ?, ?, ?)"
            )) {
                ps.setString(1, playerUuid);
                ps.setString(2, playerName);
                ps.setString(3, achievementId);
                ps.setDouble(4, reward);
                ps.executeUpdate();
                // True only after the insert ran without throwing; a second grant of the same
                // player and achievement lands in the catch when the table enforces uniqueness on
                // that pair.
                return true;
            } catch (SQLException e) {
                // SQLITE_CONSTRAINT = 19 (already granted); not worth a warning
                if (e.getErrorCode() != 19) {
                    db.getPlugin().getLogger().warning("[Achievements] grant failed: " + e.getMessage());
                }
                // False covers both a duplicate grant and any other SQL failure.
                return false;
            }
        }
    }

    public static boolean hasAchievement(DatabaseManager db, String playerUuid, String achievementId) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT 1 FROM ns_achievements WHERE player_uuid = ? AND achievement_id = ? LIMIT 1"
            )) {
                ps.setString(1, playerUuid);
                ps.setString(2, achievementId);
                try (ResultSet rs = ps.executeQuery()) {
                    // rs.next() is true when at least one row matches; LIMIT 1 lets the query stop
                    // at the first match.
                    return rs.next();
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Achievements] lookup failed: " + e.getMessage());
                // A failed lookup reports false, the same answer as an achievement not yet held.
                return false;
            }
        }
    }

    public static List<Map<String, Object>> getAchievementsForPlayer(DatabaseManager db, String playerUuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT achievement_id, reward, granted_at FROM ns_achievements WHERE player_uuid = ? ORDER BY id DESC"
            )) {
                ps.setString(1, playerUuid);
                // Rows come newest insert first (id descending), one map per row as built by
                // db.resultSetToList.
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Achievements] read failed: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    public static List<Map<String, Object>> getAchievementLeaderboard(DatabaseManager db) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT achievement_id, COUNT(*) AS n FROM ns_achievements GROUP BY achievement_id ORDER BY n DESC"
            )) {
                // Counts grants per achievement id across all players, most-granted first; for
                // example three rows for one id give n = 3.
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Achievements] leaderboard failed: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

}
