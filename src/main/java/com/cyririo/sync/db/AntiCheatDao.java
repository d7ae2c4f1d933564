/*
 * Stores and reads anti-cheat offense rows, per-player ore and stone counters, and chat-moderation
 * flags in SQL tables, using SQLite date functions. Each public static method takes the
 * DatabaseManager and synchronizes on the object its getConnection returns. It then runs one
 * statement, or one transaction in forgetAlert's case. Each catches its own SQLException, logs a
 * warning and returns a neutral value such as 0, an empty list or {0,0}. Writes insert or update
 * rows for events the caller reports, and reads hand result sets to resultSetToList or build small
 * maps and arrays. Anti-cheat alert rows are keyed by player name, while xray and chat rows are
 * keyed by a UUID string.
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
 * AntiCheat alert + chat-mod flag data access.
 *
 * <ul>
 *   <li>{@code anticheat_alerts} — the AntiCheat offense history (a fresh
 *       log row per offense), plus {@code forgotten_alerts} for alerts
 *       that were moved out of it.</li>
 *   <li>{@code xray_stats} — per-UUID ore/stone counters.</li>
 *   <li>{@code ns_chat_flags} — chat-mod flagged messages + the reviewed
 *       state + the per-UUID bulk-clear operation.</li>
 * </ul>
 *
 * <p><em>Read methods return via {@link DatabaseManager#resultSetToList} so the
 * SQL column aliases (e.g. {@code detection}, {@code action}, {@code time})
 * flow through unchanged.</em></p>
 *
 * <p>Operates on the shared connection and takes its lock first.</p>
 */
public final class AntiCheatDao {

    /**
     * Private so the class is never instantiated; every caller uses the static methods.
     */
    private AntiCheatDao() { /* utility */ }

    // ── anticheat_alerts — write ────────────────────────────────────
    public static void logAnticheatAlert(DatabaseManager db, String player, String detectionType, String evidence, String severity, int offenseNum, String action) {
        // The timestamp column is not bound here, so its value comes from the table definition;
        // offense_number is stored exactly as the caller passes it, and getOffenseCounts later
        // reads back the largest one per detection type.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO anticheat_alerts (player, detection_type, evidence, severity, offense_number, action_taken) VALUES (?, ?, ?, ?, ?, ?)")) {
                // Parameter indexes follow the column list in the INSERT; reordering either side
                // shifts values into the wrong columns.
                ps.setString(1, player); ps.setString(2, detectionType); ps.setString(3, evidence);
                ps.setString(4, severity); ps.setInt(5, offenseNum); ps.setString(6, action);
                ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to log anticheat alert: " + e.getMessage()); }
        }
    }

    /**
     * Forget an alert (copy to forgotten_alerts, delete from original). When
     * {@code wipePlayerType} is set, also forgets the player's alerts of the
     * same detection type from the last 30 days. Runs as one transaction.
     */
    public static int forgetAlert(DatabaseManager db, long alertId, String player, String detectionType, boolean wipePlayerType) {
        // The lock is held across the whole transaction, so other methods here that synchronize on
        // the same connection object cannot run statements in the middle of it while autocommit is
        // off.
        synchronized (db.getConnection()) {
            // Running total of rows deleted from anticheat_alerts; rows copied into
            // forgotten_alerts are not counted.
            int total = 0;
            try {
                // With autocommit off, the copy and delete steps form one unit: either all of them
                // land on commit or rollback undoes them, so an alert is never deleted without its
                // copy.
                db.getConnection().setAutoCommit(false);
                // INSERT ... SELECT copies the row inside the database; an unknown id copies
                // nothing, and the delete after it then returns 0.
                try (PreparedStatement ps = db.getConnection().prepareStatement(
                        "INSERT INTO forgotten_alerts (original_alert_id, player, detection_type, evidence, severity, original_timestamp) " +
                        "SELECT id, player, detection_type, evidence, severity, timestamp FROM anticheat_alerts WHERE id = ?")) {
                    ps.setLong(1, alertId); ps.executeUpdate();
                }
                // The single alert is deleted before the 30-day wipe runs, so the wipe's copy step
                // cannot pick it up a second time.
                try (PreparedStatement ps = db.getConnection().prepareStatement(
                        "DELETE FROM anticheat_alerts WHERE id = ?")) {
                    ps.setLong(1, alertId); total += ps.executeUpdate();
                }
                // The wipe needs both player and detection type; with either one null it is
                // skipped silently and only the single alert is forgotten. Example: alert 42 plus
                // three other alerts of the same player and type from the last 30 days gives total
                // 1 + 3 = 4.
                if (wipePlayerType && player != null && detectionType != null) {
                    try (PreparedStatement ps = db.getConnection().prepareStatement(
                            "INSERT INTO forgotten_alerts (original_alert_id, player, detection_type, evidence, severity, original_timestamp) " +
                            "SELECT id, player, detection_type, evidence, severity, timestamp FROM anticheat_alerts " +
                            "WHERE player = ? AND detection_type = ? AND timestamp >= datetime('now', '-30 days')")) {
                        ps.setString(1, player); ps.setString(2, detectionType); ps.executeUpdate();
                    }
                    // Uses the same player, type and 30-day filter as the copy above, so within
                    // the transaction it deletes the rows that were just copied.
                    try (PreparedStatement ps = db.getConnection().prepareStatement(
                            "DELETE FROM anticheat_alerts WHERE player = ? AND detection_type = ? AND timestamp >= datetime('now', '-30 days')")) {
                        ps.setString(1, player); ps.setString(2, detectionType); total += ps.executeUpdate();
                    }
                }
                // Commit happens only after every step succeeded; the return below then runs
                // before the finally block restores autocommit.
                db.getConnection().commit();
                return total;
            } catch (SQLException e) {
                // On any failure the whole transaction is undone and 0 is returned, even if
                // earlier steps had already deleted rows.
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("[DB.tx] forgetAlert rollback failed: " + re.getMessage()); }
                db.getPlugin().getLogger().warning("Failed to forget alert " + alertId + " (transaction rolled back): " + e.getMessage());
                return 0;
            } finally {
                // Restore autocommit on every exit path.
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] forgetAlert autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }

    /** Read forgotten alerts, newest first. */
    public static List<Map<String, Object>> getForgottenAlerts(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            // In SQLite a negative LIMIT means no upper bound, so a negative limit returns the
            // whole table.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT id, original_alert_id, player, detection_type AS detection, evidence, severity, " +
                    "original_timestamp AS originalTime, forgotten_at AS forgottenAt " +
                    "FROM forgotten_alerts ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, limit);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to get forgotten alerts: " + e.getMessage()); }
            // Reached only after an SQLException; a fresh empty list lets callers iterate without
            // a null check.
            return new ArrayList<>();
        }
    }

    /** Recent AC alerts, newest first. */
    public static List<Map<String, Object>> getRecentAlerts(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            // Same shape as getForgottenAlerts but over the live table, also exposing
            // offense_number and the action_taken value under the action alias.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT id, player, detection_type AS detection, evidence, severity, offense_number, " +
                    "action_taken AS action, timestamp AS time " +
                    "FROM anticheat_alerts ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, limit); return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to get recent alerts: " + e.getMessage()); }
            return new ArrayList<>();
        }
    }

    /** Highest offense number per detection type for a player. */
    public static Map<String, Integer> getOffenseCounts(DatabaseManager db, String playerName) {
        // Created outside the lock and returned even on error, so a failed query yields an empty
        // or partly filled map rather than null.
        Map<String, Integer> counts = new java.util.HashMap<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT detection_type, MAX(offense_number) as max_offense FROM anticheat_alerts WHERE player = ? GROUP BY detection_type")) {
                ps.setString(1, playerName);
                // GROUP BY gives one row per detection type, so each put sets a distinct key; for
                // example, rows with offense numbers 1, 2 and 3 for one type give that type 3.
                try (ResultSet rs = ps.executeQuery()) { while (rs.next()) counts.put(rs.getString("detection_type"), rs.getInt("max_offense")); }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to get offense counts for " + playerName + ": " + e.getMessage()); }
        }
        return counts;
    }

    /** Clear all anticheat alerts for a player. */
    public static int clearAnticheatAlerts(DatabaseManager db, String playerName) {
        synchronized (db.getConnection()) {
            // Deletes by player name without copying anything to forgotten_alerts, unlike
            // forgetAlert, so these rows are not kept anywhere.
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM anticheat_alerts WHERE player = ?")) {
                ps.setString(1, playerName);
                int deleted = ps.executeUpdate();
                // Logs only when something was deleted, so clearing a player with no alerts writes
                // nothing to the log.
                if (deleted > 0) db.getPlugin().getLogger().info("[NovaAC] Cleared " + deleted + " anticheat alert row(s) for " + playerName);
                return deleted;
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to clear anticheat alerts for " + playerName + ": " + e.getMessage()); }
            return 0;
        }
    }

    // ── xray_stats ──────────────────────────────────────────────────
    public static void saveXrayStats(DatabaseManager db, String uuid, int oreCount, int stoneCount) {
        synchronized (db.getConnection()) {
            // An upsert: SQLite's ON CONFLICT(uuid) needs a unique constraint on uuid, and on a
            // clash it overwrites both counters and updated_at with the new values rather than
            // adding to them.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO xray_stats (uuid, ore_count, stone_count, updated_at) VALUES (?, ?, ?, datetime('now')) " +
                    "ON CONFLICT(uuid) DO UPDATE SET ore_count=excluded.ore_count, stone_count=excluded.stone_count, updated_at=excluded.updated_at")) {
                ps.setString(1, uuid); ps.setInt(2, oreCount); ps.setInt(3, stoneCount); ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to save xray stats for " + uuid + ": " + e.getMessage()); }
        }
    }

    /** @return int[]{oreCount, stoneCount} or {0,0} when no row exists. */
    public static int[] loadXrayStats(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT ore_count, stone_count FROM xray_stats WHERE uuid = ?")) {
                ps.setString(1, uuid);
                // Only the first row is read; a missing row falls through to the {0,0} result
                // below, which an SQLException also gives, so callers cannot tell the two apart.
                try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return new int[]{rs.getInt("ore_count"), rs.getInt("stone_count")}; }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to load xray stats for " + uuid + ": " + e.getMessage()); }
            return new int[]{0, 0};
        }
    }

    public static void clearXrayStats(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            // Removes the counter row; a later loadXrayStats for this uuid returns {0,0} until
            // saveXrayStats writes again.
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM xray_stats WHERE uuid = ?")) {
                ps.setString(1, uuid); ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to clear xray stats for " + uuid + ": " + e.getMessage()); }
        }
    }

    // ── ns_chat_flags ───────────────────────────────────────────────
    public static void flagChatMessage(DatabaseManager db, String uuid, String name, String message, String category, boolean autoMuted) {
        synchronized (db.getConnection()) {
            // reviewed is not bound here, so new flags take the table's default for it; the
            // unreviewed queries below filter on reviewed = 0.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_chat_flags (player_uuid, player_name, message, category, auto_muted) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, uuid); ps.setString(2, name); ps.setString(3, message);
                ps.setString(4, category); ps.setBoolean(5, autoMuted); ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to flag chat message: " + e.getMessage()); }
        }
    }

    public static List<Map<String, Object>> getFlaggedMessages(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            // SELECT * returns the table's raw column names as map keys and includes reviewed
            // flags, unlike the grouped and counted reads below.
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT * FROM ns_chat_flags ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, limit); return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to get flagged messages: " + e.getMessage()); }
            return new ArrayList<>();
        }
    }

    public static List<Map<String, Object>> getFlaggedPlayers(DatabaseManager db) {
        synchronized (db.getConnection()) {
            // Only unreviewed flags are grouped per UUID: mute_count counts rows with auto_muted =
            // 1, worst_category is the greatest category text in SQL ordering, and last_flag is
            // the greatest timestamp. A plain Statement is enough because the query takes no
            // parameters.
            try (Statement stmt = db.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(
                    "SELECT player_uuid, player_name, COUNT(*) as flag_count, " +
                    "SUM(CASE WHEN auto_muted = 1 THEN 1 ELSE 0 END) as mute_count, " +
                    "MAX(category) as worst_category, MAX(timestamp) as last_flag " +
                    "FROM ns_chat_flags WHERE reviewed = 0 GROUP BY player_uuid ORDER BY flag_count DESC")) {
                return db.resultSetToList(rs);
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to get flagged players: " + e.getMessage()); }
            return new ArrayList<>();
        }
    }

    public static int getPlayerFlagCount(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT COUNT(*) FROM ns_chat_flags WHERE player_uuid = ? AND reviewed = 0")) {
                ps.setString(1, uuid);
                // COUNT(*) always yields one row, so the 0 below is reached only on an
                // SQLException.
                try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getInt(1); }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to get flag count: " + e.getMessage()); }
            return 0;
        }
    }

    public static void markFlagsReviewed(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            // Marks every flag of the UUID, including ones already reviewed; afterwards
            // getFlaggedPlayers and getPlayerFlagCount no longer see them, while
            // getFlaggedMessages still returns them.
            try (PreparedStatement ps = db.getConnection().prepareStatement("UPDATE ns_chat_flags SET reviewed = 1 WHERE player_uuid = ?")) {
                ps.setString(1, uuid); ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to mark flags reviewed: " + e.getMessage()); }
        }
    }

    public static int clearChatFlags(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            // Deletes reviewed and unreviewed flags alike, and logs only when at least one row was
            // deleted.
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM ns_chat_flags WHERE player_uuid = ?")) {
                ps.setString(1, uuid);
                int deleted = ps.executeUpdate();
                if (deleted > 0) db.getPlugin().getLogger().info("[ChatMod] Cleared " + deleted + " chat-mod flag(s) for UUID " + uuid);
                return deleted;
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to clear chat flags for " + uuid + ": " + e.getMessage()); }
            return 0;
        }
    }

}
