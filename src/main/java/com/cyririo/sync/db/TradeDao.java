/*
 * Appends completed trades to ns_trade_log and reads them back newest first by descending id. Each
 * side, a and b, stores a uuid, a name, a money amount and an item payload string, all written
 * exactly as passed. Both readers select the same columns and clamp their row limits. All methods
 * lock on the connection object; SQL errors are logged, and reads then return an empty list.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Trade audit log. */
public final class TradeDao {

    private TradeDao() {}

    /**
     * Writes one audit row per call with no validation of amounts or payloads; completed_at is not
     * bound here. A failure is logged and not rethrown, so the caller's trade goes ahead without a
     * log row.
     */
    public static void logTrade(DatabaseManager db, String aUuid, String aName,
                                  String bUuid, String bName,
                                  double aMoney, double bMoney,
                                  String aItemsJson, String bItemsJson) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO ns_trade_log (a_uuid, a_name, b_uuid, b_name, a_money, b_money, a_items, b_items) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, aUuid); ps.setString(2, aName);
                ps.setString(3, bUuid); ps.setString(4, bName);
                ps.setDouble(5, aMoney); ps.setDouble(6, bMoney);
                ps.setString(7, aItemsJson); ps.setString(8, bItemsJson);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Trade] log failed: " + e.getMessage());
            }
        }
    }

    public static List<Map<String, Object>> getRecentTrades(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT id, a_uuid, a_name, b_uuid, b_name, a_money, b_money, " +
                "a_items, b_items, completed_at " +
                "FROM ns_trade_log ORDER BY id DESC LIMIT ?")) {
                // The limit is clamped to the range 1 to 500, so 1000 becomes 500 and 0 becomes 1.
                ps.setInt(1, Math.max(1, Math.min(limit, 500)));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Trade] recent read failed: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    public static List<Map<String, Object>> getTradeHistoryForPlayer(DatabaseManager db,
                                                                       String uuid, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT id, a_uuid, a_name, b_uuid, b_name, a_money, b_money, " +
                "a_items, b_items, completed_at " +
                "FROM ns_trade_log WHERE a_uuid = ? OR b_uuid = ? " +
                "ORDER BY id DESC LIMIT ?")) {
                // The same uuid is bound to both placeholders, so trades where the player was on
                // either side match. A row with the player on both sides is still returned once.
                ps.setString(1, uuid); ps.setString(2, uuid);
                // A lower cap than the global feed: the limit is clamped to the range 1 to 200.
                ps.setInt(3, Math.max(1, Math.min(limit, 200)));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[Trade] history read failed: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

}
