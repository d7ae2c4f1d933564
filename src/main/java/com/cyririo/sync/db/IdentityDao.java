/*
 * Static helpers record player identities, sessions and name collisions and read them back for
 * inspection, each locking on the object DatabaseManager.getConnection() returns.
 * trackPlayerIdentity and startPlayerSessionWithIp write the player_identities and player_sessions
 * rows that findLinkedAccounts and getDistinctPlayerNameUuids later read. findLinkedAccounts
 * builds a JSON object from three queryJson calls, which render result sets as arrays of
 * string-valued objects. Collision rows are written by recordNameCollision, listed by
 * listRecentNameCollisions and flagged by markNameCollisionReviewed. Errors are logged or
 * swallowed and turned into empty results, false, or a skipped write.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.util.StringEscape;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Identity and session lookups.
 */
public final class IdentityDao {
    /**
     * Private so the class, which holds only static methods, is never instantiated.
     */
    private IdentityDao() {}

    /**
     * Upserts one row per (uuid, ip_address) pair, so a player gets a row for each address and a
     * repeat join from a known address refreshes that row. On conflict the name is always
     * replaced, while COALESCE keeps the old hardware_id, client_version and platform when the new
     * values are null.
     */
    public static void trackPlayerIdentity(DatabaseManager db, String uuid, String name, String ip, String hardwareId, String clientVersion, String platform) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO player_identities (uuid, name, ip_address, hardware_id, client_version, platform, last_seen) VALUES (?, ?, ?, ?, ?, ?, datetime('now')) " +
                    "ON CONFLICT(uuid, ip_address) DO UPDATE SET name=?, hardware_id=COALESCE(?,hardware_id), client_version=COALESCE(?,client_version), platform=COALESCE(?,platform), last_seen=datetime('now')")) {
                ps.setString(1, uuid); ps.setString(2, name); ps.setString(3, ip);
                ps.setString(4, hardwareId); ps.setString(5, clientVersion); ps.setString(6, platform);
                // The update clause has its own placeholders, so parameters 7 to 10 repeat the
                // name and the three optional values.
                ps.setString(7, name); ps.setString(8, hardwareId); ps.setString(9, clientVersion); ps.setString(10, platform);
                ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to track identity: " + e.getMessage()); }
        }
    }

    /**
     * Builds {"identities":[...],"sameIp":[...],"sameHardware":[...]} for one uuid: its own
     * identity rows, other uuids seen on any of its addresses, and other uuids sharing one of its
     * hardware ids. The nested queryJson calls lock the same monitor again, which Java's reentrant
     * locks allow. A failed sub-query adds [] through queryJson; any other exception yields the
     * whole object with three empty arrays.
     */
    public static String findLinkedAccounts(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            try {
                StringBuilder json = new StringBuilder("{");
                json.append("\"identities\":").append(queryJson(db, "SELECT uuid, name, ip_address, hardware_id, platform, first_seen, last_seen FROM player_identities WHERE uuid = ?", uuid));
                // pi2.uuid != ? leaves the player out of its own matches; both link lists are
                // ordered by most recent last_seen.
                json.append(",\"sameIp\":").append(queryJson(db,
                    "SELECT DISTINCT pi2.uuid, pi2.name, pi2.ip_address, pi2.platform, pi2.last_seen FROM player_identities pi1 " +
                        "JOIN player_identities pi2 ON pi1.ip_address = pi2.ip_address WHERE pi1.uuid = ? AND pi2.uuid != ? ORDER BY pi2.last_seen DESC",
                    uuid, uuid));
                json.append(",\"sameHardware\":").append(queryJson(db,
                    "SELECT DISTINCT pi2.uuid, pi2.name, pi2.hardware_id, pi2.platform, pi2.last_seen FROM player_identities pi1 " +
                        "JOIN player_identities pi2 ON pi1.hardware_id = pi2.hardware_id WHERE pi1.uuid = ? AND pi2.uuid != ? AND pi1.hardware_id IS NOT NULL ORDER BY pi2.last_seen DESC",
                    uuid, uuid));
                json.append("}");
                return json.toString();
            } catch (Exception e) { return "{\"identities\":[],\"sameIp\":[],\"sameHardware\":[]}"; }
        }
    }

    /**
     * Same output as the one-parameter queryJson, but binds two strings and returns [] on a SQL
     * error without logging it.
     */
    public static String queryJson(DatabaseManager db, String sql, String param1, String param2) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
                ps.setString(1, param1); ps.setString(2, param2);
                try (ResultSet rs = ps.executeQuery()) {
                    StringBuilder sb = new StringBuilder("["); ResultSetMetaData meta = rs.getMetaData(); int cols = meta.getColumnCount(); boolean first = true; int rows = 0;
                    // rows is tested only after rs.next() succeeds, so at most 100 objects are
                    // emitted: a 150-row result gives 100.
                    while (rs.next() && rows < 100) {
                        if (!first) sb.append(","); sb.append("{");
                        // Every value, whatever its column type, is written as a quoted JSON
                        // string after StringEscape.json, keyed by its column label.
                        for (int i = 1; i <= cols; i++) { if (i > 1) sb.append(","); sb.append("\"").append(meta.getColumnLabel(i)).append("\":\"").append(StringEscape.json(rs.getString(i))).append("\""); }
                        sb.append("}"); first = false; rows++;
                    }
                    sb.append("]"); return sb.toString();
                }
            } catch (SQLException e) { return "[]"; }
        }
    }

    /**
     * Runs sql with one bound string and renders up to 100 rows as a JSON array of objects keyed
     * by column label, for example [{"uuid":"…","name":"…"}]; a SQL error is logged and gives [].
     */
    public static String queryJson(DatabaseManager db, String sql, String param) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
                ps.setString(1, param);
                try (ResultSet rs = ps.executeQuery()) {
                    StringBuilder sb = new StringBuilder("["); ResultSetMetaData meta = rs.getMetaData(); int cols = meta.getColumnCount(); boolean first = true; int rows = 0;
                    while (rs.next() && rows < 100) {
                        if (!first) sb.append(",");
                        sb.append("{");
                        for (int i = 1; i <= cols; i++) {
                            if (i > 1) sb.append(",");
                            String colName = meta.getColumnLabel(i);
                            String val = rs.getString(i);
                            sb.append("\"").append(colName).append("\":\"").append(StringEscape.json(val)).append("\"");
                        }
                        sb.append("}"); first = false; rows++;
                    }
                    sb.append("]"); return sb.toString();
                }
            } catch (SQLException e) { db.getPlugin().getLogger().warning("queryJson failed: " + e.getMessage()); return "[]"; }
        }
    }

    /**
     * Inserts a new session row on every call, with join_time set by SQLite's datetime('now'),
     * which is UTC; it does not touch any earlier session row for the same uuid.
     */
    public static void startPlayerSessionWithIp(DatabaseManager db, String uuid, String name, String ip) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO player_sessions (uuid, name, join_time, ip_address) VALUES (?, ?, datetime('now'), ?)")) {
                ps.setString(1, uuid); ps.setString(2, name); ps.setString(3, ip); ps.executeUpdate();
            } catch (SQLException e) { db.getPlugin().getLogger().warning("Failed to start session: " + e.getMessage()); }
        }
    }

    /**
     * DISTINCT applies to the (uuid, name) pair, so a uuid seen under two names appears twice;
     * rows come back as column-to-value maps from resultSetToList, or as an empty list on error.
     */
    public static List<Map<String, Object>> getDistinctPlayerNameUuids(DatabaseManager db) {
        synchronized (db.getConnection()) {
            try (Statement stmt = db.getConnection().createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT DISTINCT uuid, name FROM player_sessions WHERE uuid IS NOT NULL")) {
                return db.resultSetToList(rs);
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get distinct player names: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * INSERT OR IGNORE skips, without any error or log, a row that would break one of the table's
     * constraints.
     */
    public static void recordNameCollision(DatabaseManager db, String joinedUuid, String joinedName,
                                           String collidesWithUuid, String collidesWithName, String effectiveName) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT OR IGNORE INTO ns_name_collisions (joined_uuid, joined_name, collides_with_uuid, collides_with_name, effective_name) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, joinedUuid);
                ps.setString(2, joinedName);
                ps.setString(3, collidesWithUuid);
                ps.setString(4, collidesWithName);
                ps.setString(5, effectiveName);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to record name collision: " + e.getMessage());
            }
        }
    }

    /**
     * Lists rows newest first by id. limit is raised to at least 1, so 0 or -3 lists one row;
     * onlyUnreviewed only adds a fixed WHERE clause, and the limit stays a bound parameter.
     */
    public static List<Map<String, Object>> listRecentNameCollisions(DatabaseManager db, int limit, boolean onlyUnreviewed) {
        synchronized (db.getConnection()) {
            String sql = "SELECT * FROM ns_name_collisions" + (onlyUnreviewed ? " WHERE reviewed = 0" : "") + " ORDER BY id DESC LIMIT ?";
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
                ps.setInt(1, Math.max(1, limit));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to list name collisions: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * Sets reviewed = 1 for that id. Returns false when no row has the id or the update fails; an
     * already reviewed row still counts as matched and returns true.
     */
    public static boolean markNameCollisionReviewed(DatabaseManager db, long id) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE ns_name_collisions SET reviewed = 1 WHERE id = ?")) {
                ps.setLong(1, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to mark collision reviewed: " + e.getMessage());
                return false;
            }
        }
    }
}
