/*
 * Prunes old rows from four tables in one transaction, optionally runs VACUUM afterwards, and
 * reports row counts and database file sizes. Static volatile fields keep the start time and
 * result map of the latest run, which getDbStats reads back. File sizes come from files in the
 * plugin data folder and are read outside the connection lock, while the DELETEs, VACUUM and row
 * counts run while holding it.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public final class MaintenanceDao {

    private MaintenanceDao() {}

    /**
     * 0 until the first runMaintenance call in this process.
     */
    private static volatile long lastMaintenanceMs = 0;
    /**
     * Holds the very map returned to the last runMaintenance caller, so later changes to that map
     * also show in getDbStats.
     */
    private static volatile java.util.Map<String, Object> lastMaintenanceResult = null;

    /**
     * Prune old rows from high-volume tables and optionally VACUUM to
     * reclaim disk space. A retention of 0 or less skips that table.
     *
     * Returns a stats map: {serverEventsDeleted, anticheatDeleted,
     * playerSessionsDeleted, auditDeleted, totalDeleted, beforeSizeBytes,
     * afterSizeBytes, reclaimedBytes, durationMs, vacuumed, timestampMs},
     * plus "error" / "vacuumError" on failure.
     */
    public static Map<String, Object> runMaintenance(DatabaseManager db, int serverEventsDays, int anticheatDays, int playerSessionsDays, int auditDays, boolean vacuum) {
        Map<String, Object> result = new HashMap<>();
        long start = System.currentTimeMillis();
        // Measured before the lock is taken, so writes by other threads can shift the before/after
        // comparison.
        long beforeSize = getDbFileSizeBytes(db);
        // Counts stay 0 for any table whose retention is 0 or less.
        int seDel = 0, acDel = 0, psDel = 0, auDel = 0;

        synchronized (db.getConnection()) {
            // Run the DELETEs in a single transaction so they commit or roll
            // back together. VACUUM runs afterwards in autocommit mode, since
            // it cannot run inside a transaction.
            boolean deletesOk = false;
            try {
                db.getConnection().setAutoCommit(false);
                try (Statement stmt = db.getConnection().createStatement()) {
                    if (serverEventsDays > 0) {
                        // The day count is joined into the modifier; 30 deletes rows with a
                        // timestamp strictly older than datetime('now', '-30 days').
                        seDel = stmt.executeUpdate("DELETE FROM server_events WHERE timestamp < datetime('now', '-" + serverEventsDays + " days')");
                    }
                    if (anticheatDays > 0) {
                        acDel = stmt.executeUpdate("DELETE FROM anticheat_alerts WHERE timestamp < datetime('now', '-" + anticheatDays + " days')");
                    }
                    if (playerSessionsDays > 0) {
                        psDel = stmt.executeUpdate("DELETE FROM player_sessions WHERE join_time < datetime('now', '-" + playerSessionsDays + " days')");
                    }
                    // ns_admin_audit retention pruning.
                    if (auditDays > 0) {
                        auDel = stmt.executeUpdate("DELETE FROM ns_admin_audit WHERE created_at < datetime('now', '-" + auditDays + " days')");
                    }
                }
                // Commits all four DELETEs together; deletesOk is set only after this succeeds.
                db.getConnection().commit();
                deletesOk = true;
            } catch (SQLException e) {
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("[DB.tx] runMaintenance rollback failed: " + re.getMessage()); }
                db.getPlugin().getLogger().warning("[DB-Maintenance] DELETEs failed, rolled back: " + e.getMessage());
                // Counts are zeroed because the rollback undid those deletions.
                seDel = acDel = psDel = auDel = 0;
                result.put("error", e.getMessage());
            } finally {
                // Autocommit must be back on before the VACUUM below, which cannot run inside a
                // transaction.
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] runMaintenance autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }

            // VACUUM outside the txn (must run in autocommit mode). Only run
            // if the DELETEs actually committed — don't VACUUM after a rollback.
            if (deletesOk && vacuum) {
                try (Statement stmt = db.getConnection().createStatement()) {
                    stmt.execute("VACUUM");
                } catch (SQLException e) {
                    db.getPlugin().getLogger().warning("[DB-Maintenance] VACUUM failed: " + e.getMessage());
                    result.put("vacuumError", e.getMessage());
                }
            }
        }

        long afterSize = getDbFileSizeBytes(db);
        long durationMs = System.currentTimeMillis() - start;

        result.put("serverEventsDeleted", seDel);
        result.put("anticheatDeleted", acDel);
        result.put("playerSessionsDeleted", psDel);
        result.put("auditDeleted", auDel);
        result.put("totalDeleted", seDel + acDel + psDel + auDel);
        result.put("beforeSizeBytes", beforeSize);
        result.put("afterSizeBytes", afterSize);
        // Clamped at 0, so a file that grew during the run reports 0; 10,000,000 bytes before and
        // 7,000,000 after gives 3,000,000.
        result.put("reclaimedBytes", Math.max(0, beforeSize - afterSize));
        result.put("durationMs", durationMs);
        // Records the requested flag, so it is true even when VACUUM was skipped after failed
        // DELETEs or itself failed.
        result.put("vacuumed", vacuum);
        result.put("timestampMs", start);

        // Stored even when the DELETEs failed, so getDbStats reports the failed run as the latest.
        lastMaintenanceMs = start;
        lastMaintenanceResult = result;

        return result;
    }

    /**
     * Report current DB stats: row counts, file sizes and the
     * last-maintenance timestamp and result.
     */
    public static java.util.Map<String, Object> getDbStats(DatabaseManager db) {
        java.util.Map<String, Object> stats = new java.util.HashMap<>();
        stats.put("dbSizeBytes", getDbFileSizeBytes(db));
        stats.put("walSizeBytes", getWalFileSizeBytes(db));
        // Stays 0 until runMaintenance has run at least once.
        stats.put("lastMaintenanceMs", lastMaintenanceMs);
        if (lastMaintenanceResult != null) {
            stats.put("lastMaintenanceResult", lastMaintenanceResult);
        }

        synchronized (db.getConnection()) {
            // One Statement is reused for all counts; each count closes its own ResultSet before
            // the next query runs.
            try (Statement stmt = db.getConnection().createStatement()) {
                stats.put("serverEventsRows", countRows(stmt, "server_events"));
                stats.put("anticheatAlertsRows", countRows(stmt, "anticheat_alerts"));
                stats.put("playerSessionsRows", countRows(stmt, "player_sessions"));
                stats.put("banHistoryRows", countRows(stmt, "ns_ban_history"));
                stats.put("chatFlagsRows", countRows(stmt, "ns_chat_flags"));
                stats.put("backupHistoryRows", countRows(stmt, "ns_backup_history"));
                stats.put("dashboardSessionsRows", countRows(stmt, "dashboard_sessions"));
                stats.put("adminAuditRows", countRows(stmt, "ns_admin_audit"));
                stats.put("adminNotesRows", countRows(stmt, "admin_notes"));
            } catch (SQLException e) {
                // If the Statement cannot be created, the map holds only the size and maintenance
                // entries.
                db.getPlugin().getLogger().warning("[DB-Stats] " + e.getMessage());
            }
        }
        return stats;
    }

    private static long countRows(Statement stmt, String table) {
        // The table name is joined into the SQL text; every caller here passes a fixed name.
        try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException e) {
            // Any error, such as a missing table, reports 0, so 0 does not distinguish an empty
            // table from a failed count.
            return 0;
        }
    }

    private static long getDbFileSizeBytes(DatabaseManager db) {
        try {
            File f = new File(db.getPlugin().getDataFolder(), "novasync.db");
            // A missing file, or any Throwable while resolving it, reports a size of 0.
            return f.exists() ? f.length() : 0;
        } catch (Throwable t) { return 0; }
    }

    private static long getWalFileSizeBytes(DatabaseManager db) {
        try {
            File f = new File(db.getPlugin().getDataFolder(), "novasync.db-wal");
            return f.exists() ? f.length() : 0;
        } catch (Throwable t) { return 0; }
    }
}
