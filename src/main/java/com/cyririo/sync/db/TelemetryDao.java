/*
 * Writes and reads the telemetry tables server_events, tps_history and player_sessions, and prunes
 * old tps_history rows. Each writer inserts or updates one row per call. A session row is opened
 * by startPlayerSession and closed by endPlayerSession, which only finds something to close when
 * an earlier start for the same uuid still has a null leave_time. List queries return the newest
 * rows first by descending id. Every method locks on the connection object; SQL errors are logged
 * and turn into an empty result or a no-op.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Telemetry: event log, TPS history, player sessions, and data retention. */
public final class TelemetryDao {

    private TelemetryDao() {}

    /**
     * Inserts one event row with the given values unchanged; null arguments are passed straight to
     * the driver.
     */
    public static void logEvent(DatabaseManager db, String type, String player, String details, int online) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO server_events (type, player, details, online) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, type);
                ps.setString(2, player);
                ps.setString(3, details);
                ps.setInt(4, online);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to log event: " + e.getMessage());
            }
        }
    }

    /**
     * Stores one sample exactly as passed, with no rounding or range checks. No timestamp is bound
     * here, yet getTpsHistory and purgeOldData both filter on that column.
     */
    public static void recordTps(DatabaseManager db,
                             double tps1m, double tps5m, double tps15m,
                             double mspt, int players, int entities,
                             int memUsed, int memMax) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO tps_history " +
                    "(tps_1m, tps_5m, tps_15m, mspt, player_count, entity_count, memory_used_mb, memory_max_mb) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setDouble(1, tps1m);
                ps.setDouble(2, tps5m);
                ps.setDouble(3, tps15m);
                ps.setDouble(4, mspt);
                ps.setInt(5, players);
                ps.setInt(6, entities);
                ps.setInt(7, memUsed);
                ps.setInt(8, memMax);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to record TPS: " + e.getMessage());
            }
        }
    }

    // === Player Sessions ===

    public static void startPlayerSession(DatabaseManager db, String uuid, String name) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO player_sessions (uuid, name, join_time) VALUES (?, ?, datetime('now'))")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to start player session: " + e.getMessage());
            }
        }
    }

    /**
     * Closes only the newest open session for the uuid, found by the subquery as the highest id
     * with a null leave_time. If there is none, no row changes and nothing is reported. When a
     * player was started twice without an end, the older row stays open.
     */
    public static void endPlayerSession(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE player_sessions SET leave_time = datetime('now'), " +
                    "duration_seconds = CAST((julianday(datetime('now')) - julianday(join_time)) * 86400 AS INTEGER) " +
                    "WHERE id = (SELECT id FROM player_sessions WHERE uuid = ? AND leave_time IS NULL ORDER BY id DESC LIMIT 1)")) {
                ps.setString(1, uuid);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to end player session: " + e.getMessage());
            }
        }
    }

    // === Telemetry Queries ===

    public static List<Map<String, Object>> getRecentEvents(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM server_events ORDER BY id DESC LIMIT ?")) {
                // The limit is passed as-is; SQLite treats a negative LIMIT as no upper bound.
                ps.setInt(1, limit);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get recent events: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    public static List<Map<String, Object>> getTpsHistory(DatabaseManager db, int hours) {
        // Defaults the row cap to 500.
        return getTpsHistory(db, hours, 500);
    }

    public static List<Map<String, Object>> getTpsHistory(DatabaseManager db, int hours, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM tps_history WHERE timestamp >= datetime('now', '-' || ? || ' hours') " +
                    "ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, hours);
                // The cap is raised to at least 1 but has no upper bound.
                ps.setInt(2, Math.max(1, limit));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get TPS history: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    public static List<Map<String, Object>> getPlayerSessions(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM player_sessions ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, limit);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get player sessions: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * Counts events per type, with an empty map when the table is empty or the query fails.
     */
    public static Map<String, Integer> getEventCounts(DatabaseManager db) {
        Map<String, Integer> counts = new HashMap<>();
        synchronized (db.getConnection()) {
            try (Statement stmt = db.getConnection().createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT type, COUNT(*) as cnt FROM server_events GROUP BY type")) {
                while (rs.next()) {
                    counts.put(rs.getString("type"), rs.getInt("cnt"));
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get event counts: " + e.getMessage());
            }
        }
        return counts;
    }

    // === Data Retention ===

    /**
     * Purge TPS history older than {@code tpsDays} (at least one day). Player
     * data is kept indefinitely; the {@code eventDays} argument is not used.
     */
    public static void purgeOldData(DatabaseManager db, int eventDays, int tpsDays) {
        // Zero or negative retention is raised to one day, so a call can never wipe the whole
        // table.
        int safeTpsDays = Math.max(1, tpsDays);
        synchronized (db.getConnection()) {
            try {
                Instant tpsCutoff = Instant.now().minus(safeTpsDays, ChronoUnit.DAYS);
                // The pattern and UTC zone match SQLite's datetime text, so the plain string
                // comparison in the DELETE orders timestamps correctly.
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
                String tpsTs = fmt.format(tpsCutoff);
                try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM tps_history WHERE timestamp < ?")) {
                    ps.setString(1, tpsTs); ps.executeUpdate();
                }
                // player_sessions: kept indefinitely (eventDays ignored).
                db.getPlugin().getLogger().info("Purged TPS data older than " + safeTpsDays + "d (player data kept perpetually)");
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to purge old data: " + e.getMessage());
            }
        }
    }

}
