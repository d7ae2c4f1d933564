package com.cyririo.sync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Built-in economy. Owns the {@code nova_economy} table and its public API.
 *
 * <p>Design notes:
 * <ul>
 *   <li>One row per UUID; balance changes are broadcast to peers in the network.</li>
 *   <li>Timestamp tracked in {@code updated_at} so peer sync can converge.</li>
 *   <li>All JDBC operations are synchronized on the DB handle.</li>
 * </ul>
 */
public final class EconomyManager {

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    private final Logger log;

    public EconomyManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        this.log = plugin.getLogger();
        // The table is created once, here. If the connection is null at this point, later queries
        // fail and only log warnings.
        ensureTable();
    }

    private void ensureTable() {
        Connection conn = db.getConnection();
        if (conn == null) {
            log.warning("[Economy] DB connection null, table not created");
            return;
        }
        synchronized (conn) {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS nova_economy ("
                    + "uuid TEXT PRIMARY KEY,"
                    + "name TEXT,"
                    + "balance REAL NOT NULL DEFAULT 0,"
                    + "updated_at INTEGER NOT NULL DEFAULT 0"
                    + ")");
                stmt.executeUpdate(
                    "CREATE INDEX IF NOT EXISTS idx_nova_economy_balance "
                    + "ON nova_economy(balance DESC)");
                log.info("[Economy] Table ready (built-in, no Vault required)");
            } catch (SQLException e) {
                log.warning("[Economy] Failed to create table: " + e.getMessage());
            }
        }
    }

    // ----- config flags -----

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("economy.enabled", true);
    }

    public double getStartingBalance() {
        return plugin.getConfig().getDouble("economy.starting-balance", 100.0);
    }

    public double getMaxBalance() {
        return plugin.getConfig().getDouble("economy.max-balance", 1_000_000_000.0);
    }

    public String getCurrencySymbol() {
        return plugin.getConfig().getString("economy.currency-symbol", "$");
    }

    public String getCurrencyName() {
        return plugin.getConfig().getString("economy.currency-name", "nova");
    }

    public String getCurrencyNamePlural() {
        return plugin.getConfig().getString("economy.currency-name-plural", "novas");
    }

    public String formatAmount(double amount) {
        return getCurrencySymbol() + String.format("%,.2f", amount);
    }

    // ----- balance ops -----

    /** Returns the current balance, or the starting balance if no row exists. */
    public double getBalance(UUID uuid) {
        // A null UUID reads as 0. A missing row, a null connection or a failed query all read as
        // the starting balance; a failed query also sets DB_FAILED for withdraw and deposit.
        if (uuid == null) return 0.0;
        Connection conn = db.getConnection();
        if (conn == null) return getStartingBalance();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT balance FROM nova_economy WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getDouble("balance");
                    }
                }
            } catch (SQLException e) {
                log.warning("[Economy] getBalance failed for " + uuid + ": " + e.getMessage());
                DB_FAILED.set(Boolean.TRUE);
            }
        }
        return getStartingBalance();
    }

    public boolean hasAccount(UUID uuid) {
        if (uuid == null) return false;
        Connection conn = db.getConnection();
        if (conn == null) return false;
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT 1 FROM nova_economy WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            } catch (SQLException e) {
                return false;
            }
        }
    }

    /**
     * Marker thread-local for "this setBalance call is itself a re-apply of an
     * inbound peer payload". We use it to prevent re-broadcast loops without
     * changing the public setBalance() API.
     */
    private static final ThreadLocal<Boolean> INBOUND_FROM_PEER =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Timestamp of the inbound peer payload being re-applied, stored as-is in updated_at. */
    private static final ThreadLocal<Long> PEER_TIMESTAMP = new ThreadLocal<>();

    /** Set when the read in getBalance or the write in setBalance fails on this thread. */
    private static final ThreadLocal<Boolean> DB_FAILED =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    public void setBalance(UUID uuid, String name, double balance) {
        if (uuid == null) return;
        // Clamp to [0, max]. With the default max, 1.5e9 is stored as 1e9, and -5 is stored as 0.
        if (balance < 0) balance = 0;
        double max = getMaxBalance();
        if (balance > max) balance = max;
        Connection conn = db.getConnection();
        if (conn == null) return;
        // The timestamp is taken before the write. The same value is stored in updated_at and sent
        // to peers, so both sides compare the same number.
        Long peerTs = PEER_TIMESTAMP.get();
        long ts = peerTs != null ? peerTs : System.currentTimeMillis();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO nova_economy (uuid, name, balance, updated_at) "
                    + "VALUES (?, ?, ?, ?) "
                    + "ON CONFLICT(uuid) DO UPDATE SET "
                    + "  balance = excluded.balance,"
                    + "  name = excluded.name,"
                    + "  updated_at = excluded.updated_at")) {
                ps.setString(1, uuid.toString());
                // A null name is stored as an empty string.
                ps.setString(2, (name != null ? name : ""));
                ps.setDouble(3, balance);
                ps.setLong(4, ts);
                ps.executeUpdate();
            } catch (SQLException e) {
                log.warning("[Economy] setBalance failed for " + uuid + ": " + e.getMessage());
                DB_FAILED.set(Boolean.TRUE);
                // Return before broadcasting, so peers are never told about a value that was not
                // stored locally.
                return;
            }
        }
        // Peers receive the clamped balance, not the requested one. Calls made through
        // applyFromPeer skip this step, so an inbound value is not fanned back out.
        if (!INBOUND_FROM_PEER.get()) {
            broadcastBalanceToPeers(uuid, name, balance, ts);
        }
    }

    /**
     * Apply a balance received from a peer. We special-case the wrapping so
     * the eventual setBalance() does NOT re-fan out to peers (loop guard).
     * Last-write-wins: if our local row has a newer {@code updated_at} we drop
     * the inbound payload silently.
     */
    public void applyFromPeer(UUID uuid, String name, double balance, long sourceTimestamp) {
        if (uuid == null) return;
        Connection conn = db.getConnection();
        if (conn == null) return;
        // The value stays 0 when there is no row or the pre-read fails, so any peer timestamp of 0
        // or more is applied.
        long localTs = 0;
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT updated_at FROM nova_economy WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) localTs = rs.getLong(1);
                }
            } catch (SQLException e) {
                log.warning("[Economy] applyFromPeer pre-read failed: " + e.getMessage());
            }
        }
        // Equal timestamps still apply. The row then keeps sourceTimestamp as its updated_at.
        if (localTs > sourceTimestamp) {
            // Local wrote more recently — drop peer payload.
            return;
        }
        // The flag is cleared in finally, so a reused thread never carries it into a later local
        // setBalance.
        INBOUND_FROM_PEER.set(Boolean.TRUE);
        PEER_TIMESTAMP.set(sourceTimestamp);
        try {
            setBalance(uuid, name, balance);
        } finally {
            INBOUND_FROM_PEER.remove();
            PEER_TIMESTAMP.remove();
        }
    }

    /** Fire-and-forget POST of a balance change to every peer node. */
    private void broadcastBalanceToPeers(UUID uuid, String name, double balance, long ts) {
        try {
            NetworkManager nm = plugin.getNetworkManager();
            if (nm == null || !nm.isEnabled()) return;
            java.util.List<NetworkManager.Peer> peers = nm.getPeers();
            if (peers == null || peers.isEmpty()) return;
            String key = nm.getNetworkKey();
            if (key == null || key.isEmpty()) return;
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled. For example, a"b becomes a\"b, not a\\"b.
            String safeName = name == null ? "" : name.replace("\\", "\\\\").replace("\"", "\\\"");
            String payload = "{"
                + "\"uuid\":\"" + uuid + "\","
                + "\"name\":\"" + safeName + "\","
                + "\"balance\":" + balance + ","
                + "\"ts\":" + ts + ","
                + "\"fromNode\":\"" + nm.getNodeId() + "\""
                + "}";
            PeerClient.broadcastPost(peers, key, "/api/peer/economy/sync", payload);
        } catch (Throwable t) {
            log.warning("[Economy] broadcastBalanceToPeers failed: " + t.getMessage());
        }
    }

    /** Deduct amount; fails if balance would go negative. Returns true on success. */
    public boolean withdraw(UUID uuid, String name, double amount) {
        if (uuid == null || amount <= 0) return false;
        Connection conn = db.getConnection();
        if (conn == null) return false;
        synchronized (conn) {
            DB_FAILED.set(Boolean.FALSE);
            double current = getBalance(uuid);
            if (DB_FAILED.get()) return false;
            // Withdrawing the exact balance is allowed: 50 minus 50 leaves 0.
            if (current < amount) return false;
            setBalance(uuid, name, current - amount);
            return !DB_FAILED.get();
        }
    }

    /** Add amount. Always succeeds unless max-balance cap is hit (silently clipped). */
    public void deposit(UUID uuid, String name, double amount) {
        if (uuid == null || amount <= 0) return;
        Connection conn = db.getConnection();
        if (conn == null) return;
        synchronized (conn) {
            DB_FAILED.set(Boolean.FALSE);
            double current = getBalance(uuid);
            if (DB_FAILED.get()) return;
            // The cap is applied inside setBalance. With max 1000, a current balance of 900 plus 200
            // stores 1000, and the extra 100 is lost without notice.
            setBalance(uuid, name, current + amount);
        }
    }

    /** Atomic-ish transfer. Both legs use their own prepared statement; not wrapped
     *  in a transaction, but serialized via the db lock. */
    public boolean transfer(UUID from, String fromName, UUID to, String toName, double amount) {
        if (from == null || to == null || amount <= 0 || from.equals(to)) return false;
        Connection conn = db.getConnection();
        if (conn == null) return false;
        // Java monitors are reentrant, so the nested synchronized blocks in getBalance and
        // setBalance run on this same lock. Peer broadcasts for both legs are sent while the lock
        // is held.
        synchronized (conn) {
            // If the withdrawal is refused, nothing is written to either account.
            if (!withdraw(from, fromName, amount)) return false;
            deposit(to, toName, amount);
            if (DB_FAILED.get()) {
                // The receiving leg was not stored, so the amount goes back to the sender.
                deposit(from, fromName, amount);
                return false;
            }
            return true;
        }
    }

    // ----- top balances leaderboard -----

    public static record TopEntry(String uuid, String name, double balance) {}

    public List<TopEntry> top(int limit) {
        List<TopEntry> out = new ArrayList<>();
        Connection conn = db.getConnection();
        if (conn == null) return out;
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT uuid, name, balance FROM nova_economy "
                    + "ORDER BY balance DESC LIMIT ?")) {
                // The row count is kept within 1 to 100. For example, 0 becomes 1 and 500 becomes
                // 100.
                ps.setInt(1, Math.max(1, Math.min(limit, 100)));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new TopEntry(
                            rs.getString("uuid"),
                            rs.getString("name"),
                            rs.getDouble("balance")));
                    }
                }
            } catch (SQLException e) {
                log.warning("[Economy] top failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Sum of every account's balance. Returns 0 on DB error; the underlying
     * error is logged.
     */
    public double getTotalBalance() {
        Connection conn = db.getConnection();
        if (conn == null) return 0.0;
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT COALESCE(SUM(balance), 0) FROM nova_economy");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            } catch (SQLException e) {
                log.warning("[Economy] getTotalBalance failed: " + e.getMessage());
            }
        }
        return 0.0;
    }

    /** Count of distinct accounts. */
    public int getAccountCount() {
        Connection conn = db.getConnection();
        if (conn == null) return 0;
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT COUNT(*) FROM nova_economy");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            } catch (SQLException e) {
                log.warning("[Economy] getAccountCount failed: " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Admin: full account list with optional player-name search.
     * Without a search term accounts are ordered by balance (highest first);
     * with one, by name. Search is case-insensitive substring match against {@code name}.
     */
    public static record Account(String uuid, String name, double balance, long updatedAt) {}

    public List<Account> getAllAccounts(String search, int limit, int offset) {
        List<Account> out = new ArrayList<>();
        Connection conn = db.getConnection();
        if (conn == null) return out;
        // Page size is kept within 1 to 500, and a negative offset becomes 0.
        int cappedLimit = Math.max(1, Math.min(limit, 500));
        int cappedOffset = Math.max(0, offset);
        // An empty search string is treated as no search and uses balance ordering.
        boolean hasSearch = search != null && !search.isEmpty();
        String sql = hasSearch
            ? "SELECT uuid, name, balance, updated_at FROM nova_economy "
              + "WHERE LOWER(COALESCE(name,'')) LIKE ? "
              + "ORDER BY name ASC LIMIT ? OFFSET ?"
            : "SELECT uuid, name, balance, updated_at FROM nova_economy "
              + "ORDER BY balance DESC LIMIT ? OFFSET ?";
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // Placeholder positions shift by one when a search term is bound first.
                int idx = 1;
                if (hasSearch) {
                    // Both sides are lowercased (LOWER in SQL and toLowerCase here), which makes
                    // the match case-insensitive.
                    ps.setString(idx++, "%" + search.toLowerCase() + "%");
                }
                ps.setInt(idx++, cappedLimit);
                ps.setInt(idx++, cappedOffset);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Account(
                            rs.getString("uuid"),
                            rs.getString("name"),
                            rs.getDouble("balance"),
                            rs.getLong("updated_at")));
                    }
                }
            } catch (SQLException e) {
                log.warning("[Economy] getAllAccounts failed: " + e.getMessage());
            }
        }
        return out;
    }


    /**
     * Find UUID by last-known player name.
     * Also checks the player_profiles table for offline players who have never
     * created an {@code nova_economy} row yet.
     */
    public UUID resolveUuidByName(String name) {
        if (name == null || name.isEmpty()) return null;
        // 1) Online player — fastest path, exact case-insensitive match.
        try {
            // Any failure of the server lookup falls through to the database sources.
            org.bukkit.entity.Player online = org.bukkit.Bukkit.getPlayerExact(name);
            if (online != null) return online.getUniqueId();
        } catch (Throwable ignored) {
        }
        Connection conn = db.getConnection();
        if (conn != null) {
            synchronized (conn) {
                // 2) nova_economy — own accounts.
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT uuid FROM nova_economy WHERE LOWER(name) = LOWER(?) LIMIT 1")) {
                    ps.setString(1, name);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            String u = rs.getString(1);
                            if (u != null && !u.isEmpty()) {
                                // A stored UUID that fails to parse falls through to the next
                                // source instead of returning.
                                try { return UUID.fromString(u); } catch (IllegalArgumentException ignored) {}
                            }
                        }
                    }
                } catch (SQLException e) {
                    log.warning("[Economy] resolveUuidByName(nova_economy) failed: " + e.getMessage());
                }
                // 3) player_profiles — shared offline-player directory.
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT uuid FROM player_profiles WHERE LOWER(name) = LOWER(?) LIMIT 1")) {
                    ps.setString(1, name);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            String u = rs.getString(1);
                            if (u != null && !u.isEmpty()) {
                                try { return UUID.fromString(u); } catch (IllegalArgumentException ignored) {}
                            }
                        }
                    }
                } catch (SQLException ignored) {
                }
            }
        }
        // 4) Last-resort: Bukkit offline player cache. May make a Mojang HTTP
        //    call if the name isn't locally known.
        try {
            org.bukkit.OfflinePlayer off = org.bukkit.Bukkit.getOfflinePlayer(name);
            // hasPlayedBefore makes names never seen on this server return null, rather than an id
            // made up for an unknown name.
            if (off != null && off.getUniqueId() != null && off.hasPlayedBefore()) {
                return off.getUniqueId();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
