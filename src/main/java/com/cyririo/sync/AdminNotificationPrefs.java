/*
 * Stores and reads per-admin notification preferences in the admin_notification_prefs table, one
 * row per admin and channel, through the JDBC connection handed out by DatabaseManager. Every
 * query runs while holding a lock on that connection object, so calls from different threads take
 * turns on it. The read methods turn rows into immutable Pref values through rowToPref, upsert
 * looks a row up and then updates or inserts it, and delete removes a row by admin and channel.
 * SQL failures are logged through the plugin logger and turned into empty lists, -1 or false
 * instead of being thrown.
 */
package com.cyririo.sync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-admin notifier opt-in configuration (WhatsApp, Discord, email),
 * stored in the {@code admin_notification_prefs} table so each panel admin
 * can keep their own notification target separate from the server-wide
 * defaults.
 *
 * <p>One row per (admin_id, channel). Targets and API keys are stored
 * verbatim.
 */
public final class AdminNotificationPrefs {

    /**
     * Values meant for the channel column; the methods below take the channel as a plain string
     * and never check it against these constants.
     */
    public static final String CHANNEL_WHATSAPP = "whatsapp";
    public static final String CHANNEL_DISCORD  = "discord";
    public static final String CHANNEL_EMAIL    = "email";

    /** Immutable row of the {@code admin_notification_prefs} table. */
    public static final class Pref {
        public final long id;
        public final long adminId;
        public final String channel;
        public final boolean enabled;
        public final String target;
        public final String apikey;
        /**
         * Raw column text, normally a JSON array of event keys; null or blank means every event
         * (see appliesTo).
         */
        public final String categories;
        /**
         * Epoch milliseconds, written by upsert from System.currentTimeMillis().
         */
        public final long createdAt;
        public final long updatedAt;

        public Pref(final long id, final long adminId,
                    final String channel, final boolean enabled,
                    final String target, final String apikey,
                    final String categories,
                    final long createdAt, final long updatedAt) {
            this.id = id;
            this.adminId = adminId;
            this.channel = channel;
            this.enabled = enabled;
            this.target = target;
            this.apikey = apikey;
            this.categories = categories;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }

        /**
         * Returns {@code true} when this pref's category filter accepts the
         * given event key. An empty / null categories column means "all
         * events".
         */
        public boolean appliesTo(final String eventKey) {
            // A null or empty key never matches, even when categories is blank and would otherwise
            // accept everything.
            if (eventKey == null || eventKey.isEmpty()) return false;
            if (categories == null || categories.isBlank()) return true;
            // categories is a JSON array (["player-join","cheat-alert"]).
            // It is split on commas and each token compared case-insensitively
            // instead of being parsed as full JSON.
            final String c = categories.trim();
            // Strip outer brackets + quotes before matching.
            String cleaned = c;
            // Trace: ["player-join", "Cheat-Alert"] loses its brackets, splits into two tokens,
            // and after trimming and quote stripping gives player-join and Cheat-Alert, so
            // eventKey "cheat-alert" matches. An empty array "[]" leaves one empty token that
            // never matches, so it means no events, unlike a null or blank column.
            if (cleaned.startsWith("[")) cleaned = cleaned.substring(1);
            if (cleaned.endsWith("]")) cleaned = cleaned.substring(0, cleaned.length() - 1);
            for (final String tok : cleaned.split(",")) {
                String t = tok.trim();
                // Only one quote is removed from each end, after the trim, so spaces inside the
                // quotes stay part of the token and stop a match.
                if (t.startsWith("\"")) t = t.substring(1);
                if (t.endsWith("\"")) t = t.substring(0, t.length() - 1);
                if (t.equalsIgnoreCase(eventKey)) return true;
            }
            return false;
        }
    }

    private final NovaSyncPlugin plugin;
    /**
     * The source of the shared connection; every method locks on the object it returns.
     */
    private final DatabaseManager db;

    public AdminNotificationPrefs(final NovaSyncPlugin plugin, final DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /**
     * Returns every (channel) pref the admin has configured, including
     * disabled rows. Caller is responsible for filtering on
     * {@link Pref#enabled} when dispatching.
     */
    public List<Pref> listForAdmin(final long adminId) {
        // Sized for the three known channels; the list grows if more rows exist.
        final List<Pref> out = new ArrayList<>(3);
        final Connection c = db.getConnection();
        // The lock covers the prepare, the execute and the row reads, so no other caller of this
        // class can use the connection in between.
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, admin_id, channel, enabled, target, apikey, categories, "
                    + "created_at, updated_at FROM admin_notification_prefs "
                    + "WHERE admin_id = ? ORDER BY channel")) {
                ps.setLong(1, adminId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(rowToPref(rs));
                    }
                }
            } catch (SQLException e) {
                // Rows read before the exception stay in the list, so a failure can return a
                // partial result as well as an empty one.
                plugin.getLogger().warning("[NotifPrefs] listForAdmin failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Returns every <em>enabled</em> pref for the given channel, limited to
     * active admins whose notifications are allowed.
     */
    public List<Pref> listEnabledForChannel(final String channel) {
        final List<Pref> out = new ArrayList<>();
        // Returns without querying, so a missing channel gives an empty list rather than a logged
        // error.
        if (channel == null || channel.isEmpty()) return out;
        final Connection c = db.getConnection();
        synchronized (c) {
            // The inner join drops prefs whose admin_id has no dashboard_admins row. COALESCE
            // counts a NULL notifications_allowed as allowed, so only an explicit non-1 value
            // excludes an admin.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT p.id, p.admin_id, p.channel, p.enabled, p.target, p.apikey, "
                    + "p.categories, p.created_at, p.updated_at "
                    + "FROM admin_notification_prefs p "
                    + "JOIN dashboard_admins a ON a.id = p.admin_id "
                    + "WHERE p.channel = ? AND p.enabled = 1 AND a.active = 1 "
                    + "AND COALESCE(a.notifications_allowed, 1) = 1")) {
                ps.setString(1, channel);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(rowToPref(rs));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[NotifPrefs] listEnabledForChannel failed: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Insert-or-update. {@code categoriesJson} is stored verbatim; pass
     * {@code null} or an empty string for "all events". Returns the row
     * id, or -1 on failure.
     */
    public long upsert(final long adminId, final String channel, final boolean enabled,
                       final String target, final String apikey, final String categoriesJson) {
        if (channel == null || channel.isEmpty()) return -1;
        // One timestamp serves as both created_at and updated_at on insert, and as updated_at on
        // update.
        final long now = System.currentTimeMillis();
        final Connection c = db.getConnection();
        // The lookup and the write happen under the same lock, so two upserts made through this
        // class cannot both miss the lookup and insert twice for the same admin and channel.
        synchronized (c) {
            // Look up existing.
            try (PreparedStatement sel = c.prepareStatement(
                    "SELECT id FROM admin_notification_prefs WHERE admin_id = ? AND channel = ?")) {
                sel.setLong(1, adminId);
                sel.setString(2, channel);
                try (ResultSet rs = sel.executeQuery()) {
                    if (rs.next()) {
                        // The existing id is returned whatever executeUpdate reports, so callers
                        // cannot tell from the result whether the update changed the row.
                        final long existing = rs.getLong("id");
                        try (PreparedStatement up = c.prepareStatement(
                                "UPDATE admin_notification_prefs SET enabled = ?, target = ?, "
                                + "apikey = ?, categories = ?, updated_at = ? WHERE id = ?")) {
                            up.setInt(1, enabled ? 1 : 0);
                            up.setString(2, target);
                            up.setString(3, apikey);
                            up.setString(4, categoriesJson);
                            up.setLong(5, now);
                            up.setLong(6, existing);
                            up.executeUpdate();
                            return existing;
                        }
                    }
                }
            } catch (SQLException e) {
                // A failed lookup returns -1 without trying the insert.
                plugin.getLogger().warning("[NotifPrefs] upsert select failed: " + e.getMessage());
                return -1;
            }
            // Insert new.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO admin_notification_prefs "
                    + "(admin_id, channel, enabled, target, apikey, categories, "
                    + "created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setLong(1, adminId);
                ps.setString(2, channel);
                ps.setInt(3, enabled ? 1 : 0);
                ps.setString(4, target);
                ps.setString(5, apikey);
                ps.setString(6, categoriesJson);
                ps.setLong(7, now);
                ps.setLong(8, now);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // -1 when the driver returns no generated key, even though the row was
                    // written.
                    return keys.next() ? keys.getLong(1) : -1;
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[NotifPrefs] upsert insert failed: " + e.getMessage());
                return -1;
            }
        }
    }

    /** True when a row was deleted. */
    public boolean delete(final long adminId, final String channel) {
        if (channel == null || channel.isEmpty()) return false;
        final Connection c = db.getConnection();
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM admin_notification_prefs WHERE admin_id = ? AND channel = ?")) {
                ps.setLong(1, adminId);
                ps.setString(2, channel);
                // A missing row and a SQL failure both return false.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().warning("[NotifPrefs] delete failed: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Enumerates every known notification event key, in a fixed order.
     * {@link Pref#appliesTo(String)} matches a pref's categories against
     * these keys.
     */
    public static List<String> knownEventKeys() {
        // LinkedHashSet keeps insertion order and would drop a repeated key; each call copies it
        // into a new ArrayList, so callers may change the result freely.
        final Set<String> keys = new LinkedHashSet<>();
        // Player lifecycle.
        keys.add("player-join");
        keys.add("player-quit");
        keys.add("first-time-join");
        keys.add("player-kicked");
        keys.add("ban-issued");
        keys.add("ban-lifted");
        keys.add("whitelist-added");
        keys.add("whitelist-removed");
        keys.add("pending-whitelist");
        keys.add("op-change");
        // Anti-cheat.
        keys.add("cheat-alert");
        // Dashboard / admin activity.
        keys.add("dashboard-login");
        keys.add("dashboard-login-failed");
        keys.add("admin-account-change");
        keys.add("plugin-managed");
        keys.add("factory-reset");
        // License.
        keys.add("license-event");
        // Server lifecycle / health.
        keys.add("server-start");
        keys.add("server-stop");
        keys.add("tps-drop");
        keys.add("high-memory");
        keys.add("oom-crash");
        keys.add("backup-failed");
        // Federation.
        keys.add("peer-offline");
        keys.add("peer-reconnect");
        // Misc.
        keys.add("difficulty-change");
        // The copy is a plain mutable ArrayList.
        return new ArrayList<>(keys);
    }

    /**
     * Columns are read by name, so both SELECTs must return id, admin_id, channel, enabled,
     * target, apikey, categories, created_at and updated_at under those names. Only an enabled
     * value of exactly 1 counts as true.
     */
    private Pref rowToPref(final ResultSet rs) throws SQLException {
        return new Pref(
                rs.getLong("id"),
                rs.getLong("admin_id"),
                rs.getString("channel"),
                rs.getInt("enabled") == 1,
                rs.getString("target"),
                rs.getString("apikey"),
                rs.getString("categories"),
                rs.getLong("created_at"),
                rs.getLong("updated_at"));
    }
}
