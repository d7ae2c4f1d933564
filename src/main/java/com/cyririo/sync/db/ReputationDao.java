/*
 * Stores conduct reports against players and lets staff list and pardon them. Each report is its
 * own row. Readers list one player's active reports, list every report regardless of state, or
 * group active, unpardoned reports per player into a summary. The two pardon methods mark rows
 * pardoned and inactive rather than deleting them, which takes them out of every list except
 * getAllReputationReports. All methods lock on the connection from db.getConnection() and log SQL
 * errors, returning an empty list or false in that case.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Access to the ns_reputation SQLite table.
public final class ReputationDao {

    private ReputationDao() {}

    // ── Reputation reports ──────────────────────────────────────────────────

    public static void saveReputationReport(DatabaseManager db, String uuid, String name, String category,
                                             String severity, String reason, String evidence, String serverName) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_reputation (player_uuid, player_name, category, severity, reason, evidence, server_name) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, category);
                ps.setString(4, severity);
                ps.setString(5, reason);
                ps.setString(6, evidence);
                ps.setString(7, serverName);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to save reputation report: " + e.getMessage());
            }
        }
    }

    public static List<Map<String, Object>> getReputationReports(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            // Only active rows, newest id first, capped at 100 for the player.
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT * FROM ns_reputation WHERE player_uuid = ? AND active = 1 ORDER BY id DESC LIMIT 100")) {
                ps.setString(1, uuid);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get reputation reports: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    public static List<Map<String, Object>> getAllReputationReports(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            // SQLite treats a negative LIMIT as no limit, so a limit of -1 returns every report,
            // pardoned ones included.
            try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT * FROM ns_reputation ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, limit);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get all reputation reports: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    public static List<Map<String, Object>> getFlaggedRepPlayers(DatabaseManager db) {
        synchronized (db.getConnection()) {
            try (Statement stmt = db.getConnection().createStatement();
                 ResultSet rs = stmt.executeQuery(
                         "SELECT player_uuid, player_name, COUNT(*) as offense_count, MAX(severity) as worst_severity, " +
                         "GROUP_CONCAT(DISTINCT category) as categories, MAX(reported_at) as last_reported " +
                         "FROM ns_reputation WHERE active = 1 AND pardoned = 0 " +
                         "GROUP BY player_uuid ORDER BY offense_count DESC LIMIT 200")) {
                return db.resultSetToList(rs);
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get flagged rep players: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    public static boolean pardonReputation(DatabaseManager db, int reportId, String pardonedBy) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE ns_reputation SET pardoned = 1, active = 0, pardoned_by = ?, pardoned_at = datetime('now') WHERE id = ?")) {
                ps.setString(1, pardonedBy);
                ps.setInt(2, reportId);
                // Returns true when a row with that id exists; an already pardoned id matches
                // again, also returns true, and has its pardoned_by and pardoned_at rewritten.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to pardon reputation: " + e.getMessage());
                return false;
            }
        }
    }

    public static boolean pardonAllReputation(DatabaseManager db, String uuid, String pardonedBy) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE ns_reputation SET pardoned = 1, active = 0, pardoned_by = ?, pardoned_at = datetime('now') WHERE player_uuid = ? AND pardoned = 0")) {
                ps.setString(1, pardonedBy);
                ps.setString(2, uuid);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to pardon all reputation: " + e.getMessage());
                return false;
            }
        }
    }

}
