/*
 * Persists per-player settings in ns_player_prefs, one row per UUID holding the allow_tpa flag,
 * the tpa auto-accept flag and the last /rtp time. Each getter reads a single column and each
 * setter upserts only its own column plus updated_at_ms, so setting one option on an existing row
 * leaves the others as they were. Every method locks on the connection from db.getConnection() and
 * logs SQL errors instead of throwing them; a null uuid throws NullPointerException from toString,
 * which is not caught.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public final class PlayerPrefsDao {

    private PlayerPrefsDao() {}

    // ── /tpa allow toggle (per-player, persisted server-side) ──────────────
    // Default false. Updates UPSERT — the row may not
    // exist yet for a player who has never toggled this option.

    /** Resolve the persisted allow_tpa flag for a player. */
    public static boolean getAllowTpa(DatabaseManager db, UUID uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT allow_tpa FROM ns_player_prefs WHERE player_uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return false;
                    // Flags are stored as integers and only exactly 1 reads as true; a NULL column
                    // comes back as 0 from getInt, so it reads as false too.
                    return rs.getInt(1) == 1;
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to read allow_tpa: " + e.getMessage());
                // A read failure also yields false, so a database error looks the same as the
                // option being off.
                return false;
            }
        }
    }

    /** Persist the allow_tpa flag. UPSERT — safe on first toggle. */
    public static void setAllowTpa(DatabaseManager db, UUID uuid, boolean allow) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_player_prefs (player_uuid, allow_tpa, updated_at_ms) " +
                    "VALUES (?, ?, ?) " +
                    "ON CONFLICT(player_uuid) DO UPDATE SET allow_tpa = excluded.allow_tpa, updated_at_ms = excluded.updated_at_ms")) {
                ps.setString(1, uuid.toString());
                // true maps to 1 and false to 0, matching the == 1 test in getAllowTpa.
                ps.setInt(2, allow ? 1 : 0);
                // updated_at_ms is the epoch-millisecond time of this call; any of the three
                // setters refreshes it, so it tells when the row last changed, not which option
                // changed.
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to write allow_tpa: " + e.getMessage());
            }
        }
    }

    // ── /tpa auto-accept toggle (per-player, persisted) ─────────────────
    // Stored separately from allow_tpa. Default false.

    public static boolean getTpaAutoAccept(DatabaseManager db, UUID uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT tpa_auto_accept FROM ns_player_prefs WHERE player_uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return false;
                    // Same encoding as allow_tpa: 1 is on, anything else including NULL is off.
                    return rs.getInt(1) == 1;
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to read tpa_auto_accept: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Writes tpa_auto_accept on its own column; this neither reads nor changes allow_tpa.
     */
    public static void setTpaAutoAccept(DatabaseManager db, UUID uuid, boolean autoAccept) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_player_prefs (player_uuid, tpa_auto_accept, updated_at_ms) " +
                    "VALUES (?, ?, ?) " +
                    "ON CONFLICT(player_uuid) DO UPDATE SET tpa_auto_accept = excluded.tpa_auto_accept, updated_at_ms = excluded.updated_at_ms")) {
                ps.setString(1, uuid.toString());
                ps.setInt(2, autoAccept ? 1 : 0);
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to write tpa_auto_accept: " + e.getMessage());
            }
        }
    }

    // ── /rtp cooldown timestamp (per-player, persisted server-side) ────────
    // Returned as epoch ms; 0 when no value is stored or on read failure.

    public static long getLastRtpMs(DatabaseManager db, UUID uuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT last_rtp_ms FROM ns_player_prefs WHERE player_uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // getLong turns a NULL last_rtp_ms into 0, so a row that exists without an rtp
                    // time also reads as 0.
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to read last_rtp_ms: " + e.getMessage());
                return 0L;
            }
        }
    }

    /**
     * ms is the caller's timestamp for the /rtp use and is stored unchanged, while updated_at_ms
     * is taken from the clock here; the two differ whenever ms is not the current time.
     */
    public static void setLastRtpMs(DatabaseManager db, UUID uuid, long ms) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_player_prefs (player_uuid, last_rtp_ms, updated_at_ms) " +
                    "VALUES (?, ?, ?) " +
                    "ON CONFLICT(player_uuid) DO UPDATE SET last_rtp_ms = excluded.last_rtp_ms, updated_at_ms = excluded.updated_at_ms")) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, ms);
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to write last_rtp_ms: " + e.getMessage());
            }
        }
    }

}
