/*
 * Creates, lists, redeems and revokes rows in ns_license_keys. Codes are generated in memory as
 * uppercase strings, and redemption and revocation uppercase the caller's code before matching, so
 * lookups ignore the caller's letter case. Every method locks on the shared connection; redemption
 * also turns off autocommit to run its read and update as one transaction, then restores
 * autocommit on every exit path. SQL failures are logged and surface as null, false or an empty
 * list.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Static helpers only; no instances.
 */
public final class LicenseDao {

    private LicenseDao() {}

    // ==================== LICENSE KEY MANAGEMENT ====================

    /**
     * Generate a new license key.
     * @return the generated key, or null on failure
     */
    public static String generateLicenseKey(DatabaseManager db, String tier, int durationDays, String createdBy) {
        // The code is built before the lock is taken; if the INSERT fails for any reason the
        // caller gets null rather than this code.
        String code = generateCode();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_license_keys (code, tier, duration_days, created_by) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, code);
                ps.setString(2, tier);
                ps.setInt(3, durationDays);
                ps.setString(4, createdBy);
                ps.executeUpdate();
                return code;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to generate license key: " + e.getMessage());
                return null;
            }
        }
    }

    /** Generate a random code in NOVA-XXXX-XXXX-XXXX format. */
    private static String generateCode() {
        // 24 letters plus 8 digits give 32 symbols, so each character carries 5 bits and the 12
        // random characters carry 60 bits.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // no 0/O/1/I
        Random rng = new SecureRandom();
        StringBuilder sb = new StringBuilder("NOVA-");
        // Three groups of four separated by hyphens after the prefix, giving 19 characters in
        // total (5 + 12 + 2).
        for (int g = 0; g < 3; g++) {
            if (g > 0) sb.append('-');
            for (int i = 0; i < 4; i++) {
                sb.append(chars.charAt(rng.nextInt(chars.length())));
            }
        }
        return sb.toString();
    }

    /**
     * Get all license keys.
     */
    public static List<Map<String, Object>> getAllLicenseKeys(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM ns_license_keys ORDER BY id DESC LIMIT ?")) {
                // The limit is passed through unclamped; SQLite treats a negative LIMIT as no
                // upper bound.
                ps.setInt(1, limit);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get license keys: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /**
     * Redeem a license key for a player.
     * @return the key info on success, null if invalid/already redeemed
     */
    public static Map<String, Object> redeemLicenseKey(DatabaseManager db, String code, String playerUuid, String playerName) {
        // The code must be non-null, since it is uppercased before any statement runs.
        synchronized (db.getConnection()) {
            try {
                // Wrap find + update in a transaction so the redemption is
                // atomic w.r.t. concurrent redemption attempts.
                db.getConnection().setAutoCommit(false);
                Map<String, Object> key;
                try (PreparedStatement ps = db.getConnection().prepareStatement(
                        "SELECT * FROM ns_license_keys WHERE code = ? AND redeemed_by_uuid IS NULL AND active = 1")) {
                    ps.setString(1, code.toUpperCase());
                    List<Map<String, Object>> rows = db.resultSetToList(ps.executeQuery());
                    // Committing before the early return ends the open transaction; the finally
                    // block still restores autocommit.
                    if (rows.isEmpty()) { db.getConnection().commit(); return null; }
                    key = rows.get(0);
                }

                // Cast through Number so any numeric type that resultSetToList produces for
                // duration_days works.
                int durationDays = ((Number) key.get("duration_days")).intValue();

                // Mark as redeemed — atomic within the transaction
                int rowsAffected;
                // The UPDATE repeats the SELECT's conditions, so it only matches if the key is
                // still unredeemed and active; expiry is built by concatenation, so 30 days yields
                // the modifier '+30 days'.
                try (PreparedStatement ps = db.getConnection().prepareStatement(
                        "UPDATE ns_license_keys SET redeemed_by_uuid=?, redeemed_by_name=?, redeemed_at=datetime('now'), expires_at=datetime('now', '+' || ? || ' days') WHERE code = ? AND redeemed_by_uuid IS NULL AND active = 1")) {
                    ps.setString(1, playerUuid);
                    ps.setString(2, playerName);
                    ps.setInt(3, durationDays);
                    ps.setString(4, code.toUpperCase());
                    rowsAffected = ps.executeUpdate();
                }
                // Zero matched rows means the key changed after the SELECT; any count other than
                // one is undone and reported as a failed redemption.
                if (rowsAffected != 1) { db.getConnection().rollback(); return null; }

                db.getConnection().commit();
                // The returned map is the row as read before the UPDATE, so only redeemed_by_name
                // is refreshed; redeemed_by_uuid, redeemed_at and expires_at keep their pre-update
                // values.
                key.put("redeemed_by_name", playerName);
                return key;
            } catch (SQLException e) {
                // A failed rollback is only logged; the original error is still logged and null
                // returned.
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("Failed to rollback license redemption: " + re.getMessage()); }
                db.getPlugin().getLogger().warning("Failed to redeem license key: " + e.getMessage());
                return null;
            } finally {
                // Runs on every path, including the early returns, so other users of the shared
                // connection get autocommit back.
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] redeemLicenseKey autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }

    /**
     * Revoke a license key.
     */
    public static boolean revokeLicenseKey(DatabaseManager db, String code) {
        // Sets active to 0 whether or not the key was redeemed; returns true whenever a row
        // matched, including a key that was already revoked.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE ns_license_keys SET active = 0 WHERE code = ?")) {
                ps.setString(1, code.toUpperCase());
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to revoke license key: " + e.getMessage());
                return false;
            }
        }
    }
}
