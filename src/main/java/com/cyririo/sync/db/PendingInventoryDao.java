/*
 * Queues inventory edits for a player and hands them back later. enqueuePendingInventoryChange
 * appends one row per slot edit, drainPendingInventoryChanges returns a target's rows in insertion
 * order and removes them in the same transaction, and countPendingInventoryChanges reports how
 * many are waiting. All three lock on the connection object from db.getConnection(), so an enqueue
 * made through that connection cannot land between a drain's read and its delete.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PendingInventoryDao {

    private PendingInventoryDao() {}

    // ── Offline inventory edit queue ────────────────────────────────────────

    public static void enqueuePendingInventoryChange(DatabaseManager db, UUID targetUuid, String targetName,
                                                       String container, int slot, String itemJson, String actor) {
        // Rows without a target or container are dropped without logging; slot, itemJson and actor
        // are passed to the insert as given.
        if (targetUuid == null || container == null) return;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_pending_inventory_changes (target_uuid, target_name, container, slot, item_json, actor, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, targetUuid.toString());
                ps.setString(2, targetName);
                ps.setString(3, container);
                ps.setInt(4, slot);
                ps.setString(5, itemJson);
                ps.setString(6, actor);
                // created_at is epoch milliseconds, not the SQLite datetime text that nova_notes
                // uses.
                ps.setLong(7, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] enqueuePendingInventoryChange failed: " + e.getMessage());
            }
        }
    }

    public static List<DatabaseManager.PendingInventoryChange> drainPendingInventoryChanges(DatabaseManager db, UUID targetUuid) {
        List<DatabaseManager.PendingInventoryChange> out = new ArrayList<>();
        if (targetUuid == null) return out;
        synchronized (db.getConnection()) {
            try {
                // Read and delete in one transaction.
                db.getConnection().setAutoCommit(false);
                try (PreparedStatement ps = db.getConnection().prepareStatement(
                        "SELECT id, container, slot, item_json, actor FROM ns_pending_inventory_changes WHERE target_uuid = ? ORDER BY id ASC")) {
                    ps.setString(1, targetUuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            out.add(new DatabaseManager.PendingInventoryChange(
                                    rs.getLong(1), rs.getString(2), rs.getInt(3),
                                    rs.getString(4), rs.getString(5)));
                        }
                    }
                }
                // When nothing was read the DELETE is skipped, but commit still runs to end the
                // transaction.
                if (!out.isEmpty()) {
                    try (PreparedStatement del = db.getConnection().prepareStatement(
                            "DELETE FROM ns_pending_inventory_changes WHERE target_uuid = ?")) {
                        del.setString(1, targetUuid.toString());
                        del.executeUpdate();
                    }
                }
                db.getConnection().commit();
            } catch (SQLException e) {
                try { db.getConnection().rollback(); } catch (SQLException re) {
                    db.getPlugin().getLogger().warning("[DB] drainPendingInventoryChanges rollback failed: " + re.getMessage());
                }
                db.getPlugin().getLogger().warning("[DB] drainPendingInventoryChanges failed: " + e.getMessage());
                // After a rollback the rows are still in the table, so returning an empty list
                // keeps them from being handed out now and again on the next drain.
                out = new ArrayList<>(); // discard partial rows on rollback
            } finally {
                try { db.getConnection().setAutoCommit(true); } catch (SQLException re) {
                    db.getPlugin().getLogger().severe("[DB.tx] drainPendingInventoryChanges autoCommit force-restore failed \u2014 connection state unknown: " + re.getMessage());
                }
            }
        }
        return out;
    }

    public static int countPendingInventoryChanges(DatabaseManager db, UUID targetUuid) {
        if (targetUuid == null) return 0;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT COUNT(*) FROM ns_pending_inventory_changes WHERE target_uuid = ?")) {
                ps.setString(1, targetUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (SQLException e) {
                // A failed count is reported as 0 without logging, the same as an empty queue.
                return 0;
            }
        }
    }

}
