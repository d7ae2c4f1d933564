/*
 * Creates and upgrades the plugin's whole SQLite schema in a single call to init, which is meant
 * to run at every start. While it holds the connection's monitor, it sends every statement through
 * one shared Statement in a fixed order. That order is: tables and indexes with IF NOT EXISTS,
 * columns added by ALTER TABLE with the duplicate-column error swallowed, one-time data rewrites
 * guarded by a config key or a row in ns_schema_flags, and default rows seeded only when a table
 * is empty. Two rewrites switch auto-commit off, commit or roll back as one unit, and turn
 * auto-commit back on in a finally block. Any SQLException not caught around a single step ends
 * the run and reaches the caller, and the steps already done stay in place.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.LeaderboardManager;
import com.cyririo.sync.NovaSyncPlugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Schema initialization: all {@code CREATE TABLE}, {@code CREATE INDEX},
 * {@code ALTER TABLE} migrations, default-row inserts, one-time data fixes,
 * and the leaderboard table delegation.
 */
public final class SchemaInit {

    /**
     * Private constructor with an empty body; the only other member, init, is static, so no
     * instance is ever needed.
     */
    private SchemaInit() {}

    /** Initialize all tables (idempotent — safe to call on every boot). */
    public static void init(NovaSyncPlugin plugin, Connection connection) throws SQLException {
        // The whole run holds the Connection object's monitor, so any other code that synchronizes
        // on the same object cannot issue statements in between. This matters most for the two
        // migrations below that turn auto-commit off, because a statement from elsewhere on this
        // connection would join their open transaction.
        synchronized (connection) {
            // One Statement serves every step and is closed when the block exits, either normally
            // or through a propagated SQLException. Under JDBC, running another statement on it
            // closes any result set it still has open, so each query below reads its value before
            // the next executeUpdate on stmt.
            try (Statement stmt = connection.createStatement()) {

                // Server events
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS server_events (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        type TEXT NOT NULL,
                        player TEXT,
                        details TEXT,
                        online INTEGER DEFAULT 0,
                        timestamp TEXT DEFAULT (datetime('now'))
                    )
                """);
                // Index on the event type column, so rows of one type can be found without
                // scanning the whole table.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_events_type ON server_events(type)");
                // Timestamps default to datetime('now'), which is text of the form YYYY-MM-DD
                // HH:MM:SS in UTC. That form sorts lexically in time order, so this index also
                // serves time-range filters and ordering.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_events_ts ON server_events(timestamp)");

                // Anti-cheat alerts
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS anticheat_alerts (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player TEXT NOT NULL,
                        detection_type TEXT NOT NULL,
                        evidence TEXT,
                        severity TEXT,
                        offense_number INTEGER,
                        action_taken TEXT,
                        timestamp TEXT DEFAULT (datetime('now'))
                    )
                """);
                // Index on player name, so all alerts for one player are found without a full
                // scan.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ac_player ON anticheat_alerts(player)");

                // Forgotten alerts
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS forgotten_alerts (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        original_alert_id INTEGER,
                        player TEXT NOT NULL,
                        detection_type TEXT NOT NULL,
                        evidence TEXT,
                        severity TEXT,
                        original_timestamp TEXT,
                        forgotten_at TEXT DEFAULT (datetime('now'))
                    )
                """);

                // TPS history
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS tps_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        tps_1m REAL, tps_5m REAL, tps_15m REAL,
                        mspt REAL,
                        player_count INTEGER,
                        entity_count INTEGER,
                        memory_used_mb INTEGER, memory_max_mb INTEGER,
                        timestamp TEXT DEFAULT (datetime('now'))
                    )
                """);

                // Player sessions
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS player_sessions (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid TEXT NOT NULL,
                        name TEXT NOT NULL,
                        join_time TEXT NOT NULL,
                        leave_time TEXT,
                        duration_seconds INTEGER
                    )
                """);
                // Index on uuid, so sessions are looked up by player UUID rather than through the
                // autoincrement id.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ps_uuid ON player_sessions(uuid)");
                // Migration: add the ip_address column to older tables.
                try {
                    // The CREATE TABLE above does not declare ip_address, so this ALTER adds it on
                    // every install. It succeeds on the first boot and raises a duplicate-column
                    // error on each later boot.
                    stmt.executeUpdate("ALTER TABLE player_sessions ADD COLUMN ip_address TEXT");
                } catch (SQLException ignored) {
                    // Column already exists — expected on every boot after the first.
                }

                // Player identities — UUID / IP / hardware id combinations per player.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS player_identities (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid TEXT NOT NULL,
                        name TEXT NOT NULL,
                        ip_address TEXT,
                        hardware_id TEXT,
                        client_version TEXT,
                        platform TEXT DEFAULT 'Java',
                        first_seen TEXT DEFAULT (datetime('now')),
                        last_seen TEXT DEFAULT (datetime('now')),
                        UNIQUE(uuid, ip_address)
                    )
                """);
                // UNIQUE(uuid, ip_address) keeps one row per UUID and address pair. SQLite treats
                // NULLs as distinct in UNIQUE constraints, so rows with a NULL ip_address never
                // conflict with each other. This index covers lookups by UUID alone.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pi_uuid ON player_identities(uuid)");
                // Index by address, so every UUID seen from one address can be listed without a
                // scan.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pi_ip ON player_identities(ip_address)");
                // Index by hardware_id, which has no uniqueness rule, so several UUIDs may share
                // one value.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pi_hwid ON player_identities(hardware_id)");

                // =====================================================================
                // Player name history — every (uuid, name) pair seen.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS player_name_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid TEXT NOT NULL,
                        name TEXT NOT NULL,
                        first_seen TEXT DEFAULT (datetime('now')),
                        last_seen TEXT DEFAULT (datetime('now')),
                        UNIQUE(uuid, name)
                    )
                """);
                // UNIQUE(uuid, name) gives one row per pair; this index covers lookups of every
                // name one UUID has carried.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pnh_uuid ON player_name_history(uuid)");
                // Reverse lookup: every UUID that has carried a given name.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pnh_name ON player_name_history(name)");

                // =====================================================================
                // admin_notes — multiple freeform notes per player.
                // Complements nova_notes (single note per player).
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS admin_notes (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        note TEXT NOT NULL,
                        author TEXT DEFAULT 'Admin',
                        created_at TEXT DEFAULT (datetime('now'))
                    )
                """);
                // admin_notes is keyed by an autoincrement id, not by player_uuid as nova_notes
                // is, so this non-unique index is what gathers the many notes of one player.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_an_uuid ON admin_notes(player_uuid)");

                // Operator notes — one note per player, queryable by UUID
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS nova_notes (
                        player_uuid TEXT PRIMARY KEY,
                        player_name TEXT NOT NULL,
                        note TEXT NOT NULL,
                        updated_at TEXT DEFAULT (datetime('now'))
                    )
                """);

                // One-time "blank slate" wipe of pre-existing anticheat_alerts, guarded
                // by a config flag so it only runs once. The affected-row count is
                // logged for the operator's reference.
                if (!plugin.getConfig().getBoolean("anticheat.wiped", false)) {
                    // getBoolean falls back to false when the key is absent, so a config without
                    // anticheat.wiped triggers the wipe. The DELETE has no WHERE clause and
                    // removes every row. executeUpdate returns how many rows went, for example 42
                    // when 42 alerts were stored.
                    int acRows = stmt.executeUpdate("DELETE FROM anticheat_alerts");
                    // The count only goes to the log; nothing else reads acRows.
                    plugin.getLogger().info(
                        "[Phase1.4] Anti-cheat blank slate: removed " + acRows + " alert(s)");
                    // Setting the key in memory does not persist it; the saveConfig call below
                    // writes it out, and that is what lets the next start skip this block.
                    plugin.getConfig().set("anticheat.wiped", true);
                    // Stores the wipe time as text with 24-hour fields, formatted in the JVM's
                    // default time zone rather than the UTC used by the database defaults.
                    plugin.getConfig().set("anticheat.wiped_at",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    // Writes both keys to disk, which is what makes the wipe run at most once
                    // across restarts.
                    plugin.saveConfig();
                }

                // License info cache
                // Migration: drop the table when it lacks the 'id' column (old schema)
                try {
                    ResultSet colCheck = stmt.executeQuery(
                        "SELECT COUNT(*) FROM pragma_table_info('license_info') WHERE name='id'");
                    // COUNT(*) always yields exactly one row, so the result of next() is not
                    // checked.
                    colCheck.next();
                    // Example: an old license_info with only key_hash and response gives 0, so the
                    // table is dropped and rebuilt empty below and its cached rows are lost. A
                    // current table gives 1 and is kept as it is.
                    if (colCheck.getInt(1) == 0) {
                        // Either table doesn't exist or has old schema — DROP and recreate
                        stmt.executeUpdate("DROP TABLE IF EXISTS license_info");
                    }
                    // This is reached after getInt has already been read, so running the DROP on
                    // stmt first does not lose the count. Any error in the probe or the drop is
                    // swallowed, and the CREATE below still runs.
                    colCheck.close();
                } catch (SQLException ignored) {}

                // Recreates the table dropped just above, or does nothing when the probe found an
                // id column. id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it is an alias of
                // the rowid.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS license_info (
                        id INTEGER PRIMARY KEY,
                        key_hash TEXT,
                        response TEXT,
                        cached_at TEXT,
                        first_boot TEXT
                    )
                """);

                // Dashboard sessions
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dashboard_sessions (
                        token TEXT PRIMARY KEY,
                        created_at TEXT DEFAULT (datetime('now')),
                        expires_at TEXT
                    )
                """);

                // X-Ray stats table (ore vs stone mining counting)
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS xray_stats (
                        uuid TEXT PRIMARY KEY,
                        ore_count INTEGER DEFAULT 0,
                        stone_count INTEGER DEFAULT 0,
                        updated_at TEXT DEFAULT (datetime('now'))
                    )
                """);

                // =====================================================================
                // Role system tables
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_roles (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name VARCHAR(32) UNIQUE NOT NULL,
                        display_name VARCHAR(64) NOT NULL,
                        prefix VARCHAR(32) DEFAULT '',
                        chat_color VARCHAR(16) DEFAULT 'WHITE',
                        name_color VARCHAR(16) DEFAULT 'WHITE',
                        weight INTEGER DEFAULT 0,
                        is_default BOOLEAN DEFAULT 0,
                        pvp_enabled BOOLEAN DEFAULT 1,
                        build_protected BOOLEAN DEFAULT 0,
                        creative_mode BOOLEAN DEFAULT 0,
                        can_fly BOOLEAN DEFAULT 0,
                        mob_protected BOOLEAN DEFAULT 0,
                        env_protected BOOLEAN DEFAULT 0,
                        explosion_protected BOOLEAN DEFAULT 0,
                        magic_protected BOOLEAN DEFAULT 0,
                        is_admin BOOLEAN DEFAULT 0,
                        is_builtin INTEGER NOT NULL DEFAULT 0,
                        created_at TEXT DEFAULT (datetime('now'))
                    )
                """);

                // Links players to roles by role_id. UNIQUE(player_uuid, role_id) stops one role
                // being assigned twice to the same player, while a player may still hold several
                // different roles. ON DELETE CASCADE removes assignments together with their role
                // only when SQLite foreign-key enforcement is on for the connection.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_player_roles (
                        player_uuid VARCHAR(36) NOT NULL,
                        player_name VARCHAR(16) NOT NULL,
                        role_id INTEGER NOT NULL,
                        assigned_by VARCHAR(36),
                        assigned_at TEXT DEFAULT (datetime('now')),
                        expires_at TEXT,
                        FOREIGN KEY (role_id) REFERENCES ns_roles(id) ON DELETE CASCADE,
                        UNIQUE(player_uuid, role_id)
                    )
                """);
                // Index for listing every role row of one player.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pr_uuid ON ns_player_roles(player_uuid)");

                // Keep only one is_default=1 row (lowest weight, then lowest id) so the
                // partial unique index below can be created on tables that hold several
                // default rows. Safe to run repeatedly (no-op on clean data).
                try {
                    // Example: noob (weight 10, id 2) and player (weight 50, id 4) are both
                    // default. The subquery picks id 2, so player is set to 0. On an empty or
                    // clean table nothing matches. This has to come before the unique index below,
                    // because creating that index fails while two default rows exist. An error
                    // here is swallowed and the index creation then runs regardless.
                    stmt.executeUpdate(
                        "UPDATE ns_roles SET is_default = 0 " +
                        "WHERE id NOT IN ( " +
                        "  SELECT id FROM ns_roles WHERE is_default = 1 " +
                        "ORDER BY weight ASC, id ASC LIMIT 1" +
                        ") AND is_default = 1"
                    );
                } catch (SQLException ignored) { /* benign — fresh install */ }

                // Enforce at most one default role at the SQL level via a partial
                // unique index.
                stmt.executeUpdate(
                    "CREATE UNIQUE INDEX IF NOT EXISTS uq_ns_roles_one_default " +
                    "ON ns_roles(is_default) WHERE is_default = 1"
                );

                // One row per role and permission node, with value holding the grant (1 by
                // default). Rows go with their role through the cascade, under the same
                // foreign-key condition as ns_player_roles.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_role_permissions (
                        role_id INTEGER NOT NULL,
                        permission VARCHAR(200) NOT NULL,
                        value BOOLEAN DEFAULT 1,
                        FOREIGN KEY (role_id) REFERENCES ns_roles(id) ON DELETE CASCADE,
                        UNIQUE(role_id, permission)
                    )
                """);

                // Audit rows have no foreign key to ns_roles and keep role_name as text, so they
                // stay in place after the role they name is deleted.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_role_audit (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        actor VARCHAR(36) NOT NULL,
                        action VARCHAR(32) NOT NULL,
                        target_uuid VARCHAR(36),
                        role_name VARCHAR(32),
                        details TEXT,
                        timestamp TEXT DEFAULT (datetime('now'))
                    )
                """);

                // =====================================================================
                // Player reputation
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_reputation (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid VARCHAR(36) NOT NULL,
                        player_name VARCHAR(16) NOT NULL,
                        category VARCHAR(32) NOT NULL,
                        severity VARCHAR(16) NOT NULL,
                        reason TEXT,
                        evidence TEXT,
                        server_name VARCHAR(64),
                        active BOOLEAN DEFAULT 1,
                        pardoned BOOLEAN DEFAULT 0,
                        pardoned_by VARCHAR(36),
                        pardoned_at TEXT,
                        reported_at TEXT DEFAULT (datetime('now'))
                    )
                """);
                // Index for every reputation entry of one player; the active and pardoned flags
                // are stored per entry, not per player.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_rep_uuid ON ns_reputation(player_uuid)");

                // =====================================================================
                // License keys
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_license_keys (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        code VARCHAR(32) UNIQUE NOT NULL,
                        tier VARCHAR(16) NOT NULL,
                        duration_days INTEGER NOT NULL,
                        created_by VARCHAR(36),
                        created_at TEXT DEFAULT (datetime('now')),
                        redeemed_by_uuid VARCHAR(36),
                        redeemed_by_name VARCHAR(16),
                        redeemed_at TEXT,
                        expires_at TEXT,
                        active BOOLEAN DEFAULT 1
                    )
                """);
                // Index on the redeemable code column. The column is also declared UNIQUE, so
                // inserting a duplicate code fails.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_lk_code ON ns_license_keys(code)");

                // =====================================================================
                // Backup System tables
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_backup_config (
                        id INTEGER PRIMARY KEY CHECK (id = 1),
                        enabled BOOLEAN DEFAULT 1,
                        interval_hours INTEGER DEFAULT 2,
                        retain_daily INTEGER DEFAULT 3,
                        retain_weekly INTEGER DEFAULT 2,
                        retain_monthly INTEGER DEFAULT 1,
                        max_total_mb INTEGER DEFAULT 102400,
                        max_age_days INTEGER DEFAULT 90,
                        compression_level INTEGER DEFAULT 4,
                        pre_save BOOLEAN DEFAULT 1,
                        activity_gated BOOLEAN DEFAULT 0,
                        exclude_patterns TEXT DEFAULT 'dynmap,bluemap,logs',
                        last_updated TEXT DEFAULT (datetime('now'))
                    )
                """);

                // Seed default row if empty
                try (var cfgCheck = stmt.executeQuery("SELECT COUNT(*) FROM ns_backup_config")) {
                    // COUNT(*) returns one row; the count is read before the INSERT below reuses
                    // stmt.
                    cfgCheck.next();
                    // CHECK (id = 1) on the table allows at most one row, so this seeding can only
                    // ever add that single row.
                    if (cfgCheck.getInt(1) == 0) {
                        // Only id is given, so every setting takes its column default, for example
                        // interval_hours 2, retain_daily 3 and max_total_mb 102400.
                        stmt.executeUpdate("INSERT INTO ns_backup_config (id) VALUES (1)");
                    }
                }

                // Backup history is not linked to the config row. Its verified and
                // verification_note columns are added by ALTER statements further down.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_backup_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        filename TEXT NOT NULL,
                        size_bytes INTEGER DEFAULT 0,
                        type VARCHAR(16) DEFAULT 'scheduled',
                        tier VARCHAR(16) DEFAULT 'daily',
                        worlds TEXT,
                        duration_ms INTEGER DEFAULT 0,
                        created_at TEXT DEFAULT (datetime('now')),
                        expires_at TEXT,
                        protected BOOLEAN DEFAULT 0
                    )
                """);

                // =====================================================================
                // Chat Filter table
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_chat_flags (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid VARCHAR(36) NOT NULL,
                        player_name VARCHAR(16) NOT NULL,
                        message TEXT NOT NULL,
                        category VARCHAR(32) NOT NULL,
                        auto_muted BOOLEAN DEFAULT 0,
                        reviewed BOOLEAN DEFAULT 0,
                        timestamp TEXT DEFAULT (datetime('now'))
                    )
                """);
                // Index for all chat flags on one player.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_cf_uuid ON ns_chat_flags(player_uuid)");
                // Index on the reviewed flag, so unreviewed entries (reviewed = 0) are found
                // without a scan.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_cf_reviewed ON ns_chat_flags(reviewed)");

                // =====================================================================
                // Player Preferences — TPA toggles + RTP cooldown persistence
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_player_prefs (
                        player_uuid VARCHAR(36) PRIMARY KEY,
                        allow_tpa INTEGER DEFAULT 0,
                        tpa_auto_accept INTEGER DEFAULT 0,
                        last_rtp_ms INTEGER DEFAULT 0,
                        updated_at_ms INTEGER DEFAULT 0
                    )
                """);
                // Defensive: pre-existing table from before tpa_auto_accept existed
                // (the alter fails harmlessly when the column already exists)
                try {
                    // tpa_auto_accept is also in the CREATE above, so on a fresh install this
                    // ALTER hits the duplicate-column error every time. It only adds the column to
                    // tables that were created without it.
                    stmt.executeUpdate("ALTER TABLE ns_player_prefs ADD COLUMN tpa_auto_accept INTEGER DEFAULT 0");
                } catch (SQLException ignored) { /* column already present */ }

                // =====================================================================
                // Warps
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_warps (
                        name TEXT PRIMARY KEY,
                        world TEXT NOT NULL,
                        x REAL NOT NULL,
                        y REAL NOT NULL,
                        z REAL NOT NULL,
                        yaw REAL DEFAULT 0,
                        pitch REAL DEFAULT 0,
                        created_by TEXT,
                        created_at_ms INTEGER DEFAULT 0
                    )
                """);

                // Idempotent ALTER for upgrades.
                // SQLite raises "duplicate column name" if it already exists; ignore.
                try { stmt.executeUpdate("ALTER TABLE ns_warps ADD COLUMN node_id TEXT DEFAULT ''"); }
                catch (SQLException ignored) { /* column already present */ }
                // Each ALTER sits in its own try, so a failure on node_id does not stop zone_name
                // from being added.
                try { stmt.executeUpdate("ALTER TABLE ns_warps ADD COLUMN zone_name TEXT DEFAULT ''"); }
                catch (SQLException ignored) { /* column already present */ }

                // =====================================================================
                // Homes — keyed by (uuid, home_name)
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_homes (
                        player_uuid TEXT NOT NULL,
                        home_name TEXT NOT NULL DEFAULT 'home',
                        world TEXT NOT NULL,
                        x REAL NOT NULL,
                        y REAL NOT NULL,
                        z REAL NOT NULL,
                        yaw REAL DEFAULT 0,
                        pitch REAL DEFAULT 0,
                        sign_x INTEGER,
                        sign_y INTEGER,
                        sign_z INTEGER,
                        node_id TEXT,
                        created_at_ms INTEGER DEFAULT 0,
                        PRIMARY KEY (player_uuid, home_name)
                    )
                """);
                // Home-protection columns added on upgrade; ignored when already present.
                try { stmt.executeUpdate("ALTER TABLE ns_homes ADD COLUMN protection_radius INTEGER DEFAULT 0"); }
                catch (SQLException ignored) { /* column already present */ }
                // Explicit perm grants (NULL by default) + the "inherit group" toggle.
                try { stmt.executeUpdate("ALTER TABLE ns_homes ADD COLUMN protection_perms TEXT DEFAULT NULL"); }
                catch (SQLException ignored) { /* column already present */ }
                // Existing homes receive protection_radius 0, protection_perms NULL and
                // protection_inherit_group 1 from these defaults, and new rows get the same values
                // unless an insert supplies others.
                try { stmt.executeUpdate("ALTER TABLE ns_homes ADD COLUMN protection_inherit_group INTEGER DEFAULT 1"); }
                catch (SQLException ignored) { /* column already present */ }

                // =====================================================================
                // Group system — groups, members and invites
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_groups (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        leader_uuid TEXT NOT NULL,
                        description TEXT DEFAULT '',
                        created_at_ms INTEGER NOT NULL DEFAULT 0
                    )
                """);
                // Index for finding the groups led by a given player; name is already UNIQUE on
                // the table.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_grp_leader ON ns_groups(leader_uuid)");

                // player_uuid is UNIQUE on its own, not only within the (group_id, player_uuid)
                // key. A player can therefore belong to at most one group, and inserting a
                // membership in a second group fails.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_group_members (
                        group_id INTEGER NOT NULL,
                        player_uuid TEXT NOT NULL UNIQUE,
                        player_name TEXT NOT NULL DEFAULT '',
                        role TEXT NOT NULL DEFAULT 'member',
                        joined_at_ms INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY (group_id, player_uuid),
                        FOREIGN KEY (group_id) REFERENCES ns_groups(id) ON DELETE CASCADE
                    )
                """);
                // Index on player_uuid for membership lookups by player.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_gm_player ON ns_group_members(player_uuid)");

                // UNIQUE(group_id, invited_uuid) allows one invite row per player per group, so a
                // repeat invite collides unless the old row is removed first. Invites hang off the
                // group through the same cascading foreign key as members.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_group_invites (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        group_id INTEGER NOT NULL,
                        invited_uuid TEXT NOT NULL,
                        invited_by_uuid TEXT NOT NULL,
                        invited_by_name TEXT NOT NULL DEFAULT '',
                        created_at_ms INTEGER NOT NULL DEFAULT 0,
                        expires_at_ms INTEGER NOT NULL DEFAULT 0,
                        UNIQUE(group_id, invited_uuid),
                        FOREIGN KEY (group_id) REFERENCES ns_groups(id) ON DELETE CASCADE
                    )
                """);
                // Index for listing every invite addressed to one player.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_gi_invited ON ns_group_invites(invited_uuid)");
                // Index on expires_at_ms, an epoch-millisecond value, so invites past a cutoff can
                // be selected by range.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_gi_expires ON ns_group_invites(expires_at_ms)");

                // =====================================================================
                // Peer invites — password-protected, expiring invite tokens
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_peer_invites (
                        token VARCHAR(36) PRIMARY KEY,
                        password_hash TEXT NOT NULL,
                        password_salt TEXT NOT NULL,
                        password_iterations INTEGER NOT NULL,
                        created_at_ms INTEGER NOT NULL,
                        expires_at_ms INTEGER NOT NULL,
                        used_at_ms INTEGER,
                        used_by_ip TEXT,
                        created_by TEXT NOT NULL,
                        note TEXT
                    )
                """);
                // Index on expires_at_ms, so expired tokens can be found by range. Each token
                // stores its own salt and iteration count next to the hash, so these values can
                // differ from one invite to the next.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_inv_exp ON ns_peer_invites(expires_at_ms)");
                // used_at_ms stays NULL until a token is used, so this index also finds unused
                // tokens (used_at_ms IS NULL) without a scan.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_inv_used ON ns_peer_invites(used_at_ms)");

                // =====================================================================
                // Name-collision ledger — one row per detected name collision so the
                // operator can review them. UNIQUE(joined_uuid, collides_with_uuid)
                // dedups repeated joins by the same player against the same peer.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_name_collisions (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        joined_uuid VARCHAR(36) NOT NULL,
                        joined_name VARCHAR(32) NOT NULL,
                        collides_with_uuid VARCHAR(36) NOT NULL,
                        collides_with_name VARCHAR(32) NOT NULL,
                        effective_name VARCHAR(32) NOT NULL,
                        detected_at TEXT DEFAULT (datetime('now')),
                        reviewed INTEGER DEFAULT 0,
                        UNIQUE(joined_uuid, collides_with_uuid)
                    )
                """);
                // Index on the name the joining player ended up with, for listing every collision
                // that produced a given effective name.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_nc_effective ON ns_name_collisions(effective_name)");
                // Index on the reviewed flag (0 by default), for listing collisions not yet
                // reviewed.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_nc_reviewed ON ns_name_collisions(reviewed)");

                // Cleanup: drop rows that reference the all-zero sentinel UUID
                // (00000000-0000-0000-0000-000000000000). Idempotent — matches
                // nothing once cleaned.
                try {
                    // Removes rows in which either UUID column equals the fixed literal below;
                    // after the first run it matches nothing. A failure is swallowed so the rest
                    // of the schema is still created.
                    stmt.executeUpdate(
                        "DELETE FROM ns_name_collisions " +
                        "WHERE joined_uuid = '00000000-0000-0000-0000-000000000000' " +
                        "OR collides_with_uuid = '00000000-0000-0000-0000-000000000000'");
                } catch (SQLException ignored) { /* table empty on fresh install */ }

                // =====================================================================
                // Player snapshots — one stored snapshot per player (keyed by UUID).
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_player_snapshots (
                        player_uuid VARCHAR(36) PRIMARY KEY,
                        player_name VARCHAR(16) NOT NULL,
                        inventory TEXT,
                        ender_chest TEXT,
                        xp_level INTEGER,
                        xp_progress REAL,
                        gamemode VARCHAR(16),
                        health REAL,
                        food INTEGER,
                        saturation REAL,
                        role_name VARCHAR(32),
                        saved_at TEXT DEFAULT (datetime('now'))
                    )
                """);

                // =====================================================================
                // ns_player_routing — persisted default region per player.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_player_routing (
                        player_uuid VARCHAR(36) PRIMARY KEY,
                        player_name VARCHAR(16) NOT NULL,
                        default_region VARCHAR(64) NOT NULL,
                        updated_by VARCHAR(64),
                        updated_at INTEGER DEFAULT (strftime('%s','now') * 1000)
                    )
                """);
                // Index for resolving a routing row from a player name. updated_at defaults to
                // Unix seconds times 1000, so it is in milliseconds like the other *_ms fields.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_routing_name ON ns_player_routing(player_name)");

                // =====================================================================
                // Pending bank deposits. The UNIQUE key
                // (target_uuid, from_node, from_name, amount, ts_ms) dedups repeated
                // deliveries of the same deposit.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_pending_deposits (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        target_uuid VARCHAR(36) NOT NULL,
                        target_name VARCHAR(64),
                        amount REAL NOT NULL,
                        from_name VARCHAR(64),
                        from_node VARCHAR(64),
                        ts_ms INTEGER NOT NULL,
                        UNIQUE(target_uuid, from_node, from_name, amount, ts_ms)
                    )
                """);
                // Index for all deposits waiting for one target UUID. Example of the five-column
                // key: two deposits to the same target from the same node and name at the same
                // ts_ms, with amounts 5 and 10, are both kept, while an exact repeat of either is
                // rejected.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pd_target ON ns_pending_deposits(target_uuid)");

                // V3 schema migration — older installs have the narrower
                // 3-tuple UNIQUE. Rebuild the constraint via the standard SQLite
                // table-recreate dance. No-op on fresh installs (the CREATE TABLE
                // above already has the V3 schema).
                try (PreparedStatement schemaProbe = connection.prepareStatement(
                    "SELECT sql FROM sqlite_master WHERE type='table' AND name='ns_pending_deposits'")) {
                    // Reads the stored CREATE TABLE text for ns_pending_deposits. sqlite_master
                    // keeps that text as it was written, so the checks below match exact
                    // substrings, including spacing.
                    try (ResultSet rs = schemaProbe.executeQuery()) {
                        // The table exists by this point, because a failed CREATE above would
                        // already have ended the run, so one row is found.
                        if (rs.next()) {
                            // The sql column holds the CREATE statement text; it can be NULL for
                            // some sqlite_master entries, hence the null check below.
                            String createSql = rs.getString("sql");
                            // Example: a fresh table's text contains UNIQUE(target_uuid,
                            // from_node, from_name, amount, ts_ms), which does not include the
                            // three-column literal, so needsMigration is false. An old table
                            // written with UNIQUE(target_uuid, from_node, ts_ms) and no
                            // "from_name, amount" sequence gives true.
                            boolean needsMigration = createSql != null
                                && createSql.contains("UNIQUE(target_uuid, from_node, ts_ms)")
                                && !createSql.contains("from_name, amount");
                            // The probe result is closed before the rebuild so its active read of
                            // sqlite_master does not block the DROP below.
                            rs.close();
                            // Only old three-column tables reach the rebuild. SQLite cannot change
                            // a table's UNIQUE constraint in place, so the rows are copied into a
                            // new table that has the wider key.
                            if (needsMigration) {
                                // Run the recreate inside an explicit transaction so a
                                // failure can never leave the table half-migrated.
                                // Original table preserved until the swap inside the txn.
                                try {
                                    // From here on every statement shares one transaction until
                                    // commit or rollback.
                                    connection.setAutoCommit(false);
                                    // Uses the same column list as the current CREATE above, built
                                    // under a temporary name while the old table still holds the
                                    // data.
                                    stmt.executeUpdate("""
                                        CREATE TABLE ns_pending_deposits_new (
                                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                                            target_uuid VARCHAR(36) NOT NULL,
                                            target_name VARCHAR(64),
                                            amount REAL NOT NULL,
                                            from_name VARCHAR(64),
                                            from_node VARCHAR(64),
                                            ts_ms INTEGER NOT NULL,
                                            UNIQUE(target_uuid, from_node, from_name, amount, ts_ms)
                                        )
                                    """);
                                    // Copies every row with its id. Rows that were unique on the
                                    // three-column key are also unique on the five-column key,
                                    // which contains those columns, so the copy cannot hit the new
                                    // constraint.
                                    stmt.executeUpdate("""
                                        INSERT INTO ns_pending_deposits_new
                                            (id, target_uuid, target_name, amount, from_name, from_node, ts_ms)
                                        SELECT id, target_uuid, target_name, amount, from_name, from_node, ts_ms
                                        FROM ns_pending_deposits
                                    """);
                                    // Dropping the old table also drops idx_pd_target, which was
                                    // attached to it.
                                    stmt.executeUpdate("DROP TABLE ns_pending_deposits");
                                    // Renaming gives the new table the original name, so every
                                    // query on ns_pending_deposits now sees the wider key.
                                    stmt.executeUpdate("ALTER TABLE ns_pending_deposits_new RENAME TO ns_pending_deposits");
                                    // Rebuilds the index that was lost with the dropped table,
                                    // this time on the renamed one.
                                    stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pd_target ON ns_pending_deposits(target_uuid)");
                                    // The commit makes the create, copy, drop, rename and index
                                    // take effect together.
                                    connection.commit();
                                    // Logged once per install, and only when the rebuild
                                    // committed.
                                    plugin.getLogger().info(
                                        "[Schema] Migrated ns_pending_deposits UNIQUE to include from_name + amount (V3)");
                                } catch (SQLException me) {
                                    // On any statement failure, roll back so the original
                                    // table is intact and the constraint stays narrow.
                                    try { connection.rollback(); }
                                    catch (SQLException re) {
                                        // A failed rollback is only logged; the finally block
                                        // still restores auto-commit.
                                        plugin.getLogger().warning(
                                            "[Schema] ns_pending_deposits migration rollback failed: "
                                            + re.getMessage());
                                    }
                                    // After the log the run continues with the narrow constraint
                                    // in place. needsMigration stays true, so the next boot tries
                                    // the rebuild again.
                                    plugin.getLogger().warning(
                                        "[Schema] ns_pending_deposits V3 migration failed "
                                        + "(keeping old UNIQUE): " + me.getMessage());
                                } finally {
                                    // Always restore auto-commit mode so later statements
                                    // don't inherit a manual-commit transaction.
                                    try { connection.setAutoCommit(true); }
                                    catch (SQLException re) {
                                        // Logged at severe level because the connection may still
                                        // be in manual-commit mode, which would hold every later
                                        // statement in an uncommitted transaction.
                                        plugin.getLogger().severe(
                                            "[Schema] autoCommit force-restore failed after V3 migration — "
                                            + "connection state unknown: " + re.getMessage());
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException probeEx) {
                    // A probe failure is logged and skipped, and ns_pending_deposits keeps
                    // whatever UNIQUE it already has.
                    plugin.getLogger().warning(
                        "[Schema] V3 schema probe failed (keeping old UNIQUE): " + probeEx.getMessage());
                }

                // Ban / punishment history ledger.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_ban_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        target_name VARCHAR(64),
                        target_uuid VARCHAR(36),
                        action VARCHAR(16),
                        reason TEXT,
                        duration VARCHAR(64),
                        punisher VARCHAR(64),
                        region VARCHAR(64),
                        source_node VARCHAR(64),
                        issued_at INTEGER NOT NULL,
                        pardoned BOOLEAN DEFAULT 0
                    )
                """);
                // Index for history lookups by target name.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ban_hist_name ON ns_ban_history(target_name)");
                // Index for history lookups by target UUID; both name and UUID columns are
                // nullable.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ban_hist_uuid ON ns_ban_history(target_uuid)");

                // Columns added on upgrade. Each ALTER is wrapped so a "column already
                // exists" SQLException (the common case after the first boot) is ignored.
                try { stmt.executeUpdate("ALTER TABLE ns_ban_history ADD COLUMN admin_note TEXT"); }
                catch (SQLException ignored) { /* column already present */ }
                // ALTER ADD COLUMN without a default leaves existing rows NULL, so ban records
                // created before this column was added have no pardon time. pardoned_at is an
                // INTEGER, unlike the text timestamps used in most tables.
                try { stmt.executeUpdate("ALTER TABLE ns_ban_history ADD COLUMN pardoned_at INTEGER"); }
                catch (SQLException ignored) { /* column already present */ }
                try { stmt.executeUpdate("ALTER TABLE ns_ban_history ADD COLUMN pardoned_by VARCHAR(64)"); }
                catch (SQLException ignored) { /* column already present */ }
                // This column defaults to 0 for existing and new rows, while admin_note,
                // pardoned_at and pardoned_by start as NULL.
                try { stmt.executeUpdate("ALTER TABLE ns_ban_history ADD COLUMN reported_to_novasync BOOLEAN DEFAULT 0"); }
                catch (SQLException ignored) { /* column already present */ }

                // Migrate existing tables to add mob_protected column
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN mob_protected BOOLEAN DEFAULT 0"); }
                catch (SQLException ignored) { /* column already exists */ }

                // Protection and display toggle columns added on upgrade
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN env_protected BOOLEAN DEFAULT 0"); }
                catch (SQLException ignored) { /* column already exists */ }
                // mob_protected, env_protected, explosion_protected and magic_protected already
                // appear in the ns_roles CREATE TABLE. On a fresh install these ALTERs each raise
                // the ignored duplicate-column error, and only older tables gain the columns.
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN explosion_protected BOOLEAN DEFAULT 0"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN magic_protected BOOLEAN DEFAULT 0"); }
                catch (SQLException ignored) { /* column already exists */ }
                // keep_inventory is not in the CREATE TABLE, so this ALTER adds it on every
                // install, with 0 for every existing role.
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN keep_inventory BOOLEAN DEFAULT 0"); }
                catch (SQLException ignored) { /* column already exists */ }
                // The four show_in_* display toggles are not in the CREATE TABLE and default to 1,
                // so each toggle starts on for every existing role.
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN show_in_chat BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN show_in_tab BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN show_in_nameplate BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN show_in_death BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }

                // is_admin flag — additive column, default 0.
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN is_admin BOOLEAN DEFAULT 0"); }
                catch (SQLException ignored) { /* column already exists */ }

                // Per-role toggles for mob eggs and warps. Default 1 = allowed so
                // existing roles retain current behavior.
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_use_mob_eggs BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                // can_use_warps, like can_use_mob_eggs, is absent from the CREATE TABLE and is
                // added here on every install, set to 1 for existing roles.
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_use_warps BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }

                // Best-effort: mark roles named admin/owner (any case) or with
                // weight >= 100 as admin roles.
                try {
                    // Example: roles named Owner or ADMIN, or one named moderator with weight 120,
                    // get is_admin = 1, while builder at weight 30 is left alone. Only rows still
                    // at 0 are updated. Because this runs on every boot, a matching role whose
                    // is_admin was cleared is set back to 1 at the next start. On a fresh install
                    // the table is still empty here, so the seeded rows rely on their own is_admin
                    // values.
                    stmt.executeUpdate(
                        "UPDATE ns_roles SET is_admin = 1 " +
                        "WHERE is_admin = 0 AND ( " +
                        "LOWER(name) = 'admin' OR " +
                        "LOWER(name) = 'owner' OR " +
                        "weight >= 100)");
                } catch (SQLException ignored) { /* benign — table empty or unexpected schema */ }

                // Per-role gamemode and permission columns
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN gamemode VARCHAR(16) DEFAULT 'inherit'"); }
                catch (SQLException ignored) { /* column already exists */ }
                // gamemode (default 'inherit') and the can_* action columns are not in the CREATE
                // TABLE, so they are always added by ALTER. Their defaults of 1 leave every
                // existing role allowed to perform each action.
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_place_blocks BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_break_blocks BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_open_containers BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_attack_mobs BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_attack_players BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_pickup_items BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_drop_items BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_chat BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }
                try { stmt.executeUpdate("ALTER TABLE ns_roles ADD COLUMN can_use_commands BOOLEAN DEFAULT 1"); }
                catch (SQLException ignored) { /* column already exists */ }

                // Migrate backup history: add verified tracking
                try { stmt.executeUpdate("ALTER TABLE ns_backup_history ADD COLUMN verified INTEGER DEFAULT 0"); }
                catch (SQLException ignored) { /* column already exists */ }
                // verified starts at 0 on every existing history row, and verification_note starts
                // at NULL.
                try { stmt.executeUpdate("ALTER TABLE ns_backup_history ADD COLUMN verification_note TEXT"); }
                catch (SQLException ignored) { /* column already exists */ }

                // =====================================================================
                // Economy ledger — audit log of money movements (source, actor, target,
                // amount, direction, optional details).
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_economy_ledger (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        source TEXT NOT NULL,
                        actor_uuid TEXT,
                        actor_name TEXT,
                        target_uuid TEXT,
                        target_name TEXT,
                        amount REAL NOT NULL,
                        direction TEXT NOT NULL,
                        details TEXT,
                        created_at TEXT DEFAULT (datetime('now'))
                    )
                """);
                // Index on created_at, the text timestamp from datetime('now'), whose lexical
                // order matches time order.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ledger_ts ON ns_economy_ledger(created_at)");
                // Index for money movements that landed on one target.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ledger_target ON ns_economy_ledger(target_uuid)");
                // Index for movements made by one actor. actor_uuid is nullable; the migrated
                // playtime summaries below, for example, insert NULL there.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ledger_actor ON ns_economy_ledger(actor_uuid)");
                // Index on source alone, for example all rows with source 'playtime'.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ledger_source ON ns_economy_ledger(source)");

                // Composite indexes for queries that filter by source / target and
                // order by timestamp.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ledger_source_ts ON ns_economy_ledger(source, created_at)");
                // Pairs target_uuid with created_at, so the rows for one target can be read in
                // time order straight from the index; idx_ledger_source_ts does the same for
                // source.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ledger_target_ts ON ns_economy_ledger(target_uuid, created_at)");

                // =====================================================================
                // Achievements — one row per (player, achievement) so a reward can't
                // be granted twice.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_achievements (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT,
                        achievement_id TEXT NOT NULL,
                        reward REAL NOT NULL DEFAULT 0,
                        granted_at TEXT DEFAULT (datetime('now')),
                        UNIQUE(player_uuid, achievement_id)
                    )
                """);
                // UNIQUE(player_uuid, achievement_id) makes a second insert of the same pair fail;
                // this index serves lookups by player alone.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ach_uuid ON ns_achievements(player_uuid)");
                // Index for finding every player who holds one achievement.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ach_id ON ns_achievements(achievement_id)");

                // =====================================================================
                // Player-run chest shops — separate from ns_sign_shops (admin shops).
                // One row per sign; several signs may point at the same chest.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_player_shops (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        world TEXT NOT NULL,
                        sign_x INTEGER NOT NULL, sign_y INTEGER NOT NULL, sign_z INTEGER NOT NULL,
                        chest_x INTEGER NOT NULL, chest_y INTEGER NOT NULL, chest_z INTEGER NOT NULL,
                        owner_uuid TEXT NOT NULL,
                        owner_name TEXT NOT NULL,
                        kind TEXT NOT NULL,
                        material TEXT NOT NULL,
                        quantity INTEGER NOT NULL,
                        price REAL NOT NULL,
                        created_at TEXT DEFAULT (datetime('now')),
                        UNIQUE(world, sign_x, sign_y, sign_z)
                    )
                """);
                // Several shop signs can share one chest, so lookups by chest position use this
                // non-unique index, while the sign position is UNIQUE in the table.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ps_chest ON ns_player_shops(world, chest_x, chest_y, chest_z)");
                // Index for all shops of one owner.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ps_owner ON ns_player_shops(owner_uuid)");
                // Index on kind, the column whose 'buy' and 'sell' values migration 218 below
                // swaps.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ps_kind ON ns_player_shops(kind)");
                // Index on material, for finding shops that trade a given item.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ps_material ON ns_player_shops(material)");
                // Descending index on created_at, for newest-first listings.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ps_created ON ns_player_shops(created_at DESC)");

                // =====================================================================
                // Sign Shops — fixed-price buy/sell signs in the world. Separate from
                // ns_player_shops.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_sign_shops (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        kind TEXT NOT NULL,
                        material TEXT NOT NULL,
                        quantity INTEGER NOT NULL,
                        price REAL NOT NULL,
                        created_by TEXT,
                        created_at TEXT DEFAULT (datetime('now')),
                        UNIQUE(world, x, y, z)
                    )
                """);
                // Index on world for loading the shops of one world; UNIQUE(world, x, y, z)
                // already allows only one shop per block position.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ss_world ON ns_sign_shops(world)");

                // =====================================================================
                // Schema migration tracking for one-time data-rewrite migrations.
                // Each migration name is a unique PK; presence in this table =
                // "already applied".
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_schema_flags (
                        name TEXT PRIMARY KEY,
                        applied_at TEXT DEFAULT (datetime('now'))
                    )
                """);

                // Swap 'buy' and 'sell' on every existing sign-shop row so kind is read
                // from the shop's perspective. Affects both ns_player_shops.kind and
                // ns_sign_shops.kind. Runs once.
                try (ResultSet flagRs = stmt.executeQuery(
                        "SELECT 1 FROM ns_schema_flags WHERE name = '218_shop_kind_flip'")) {
                    // next() is true only if a flag row exists; the result set is then closed
                    // before stmt runs the updates.
                    boolean already = flagRs.next();
                    flagRs.close();
                    if (!already) {
                        // Example: a sign stored as 'buy' becomes 'sell', and one stored as 'sell'
                        // becomes 'buy'; any other kind passes through ELSE unchanged. The UPDATE
                        // has no WHERE clause, so the returned count includes every row in the
                        // table, not only the swapped ones.
                        int adminShopRows = stmt.executeUpdate(
                            "UPDATE ns_sign_shops SET kind = CASE kind "
                            + "WHEN 'buy' THEN 'sell' WHEN 'sell' THEN 'buy' "
                            + "ELSE kind END");
                        // Same swap, applied to player shops.
                        int playerShopRows = stmt.executeUpdate(
                            "UPDATE ns_player_shops SET kind = CASE kind "
                            + "WHEN 'buy' THEN 'sell' WHEN 'sell' THEN 'buy' "
                            + "ELSE kind END");
                        // The flag row makes later boots skip the swap. This block runs in
                        // auto-commit mode, so each of these three statements commits on its own.
                        stmt.executeUpdate(
                            "INSERT INTO ns_schema_flags (name) VALUES ('218_shop_kind_flip')");
                        // Logs both row counts for the operator.
                        plugin.getLogger().info(
                            "[DB] Migration 218_shop_kind_flip — flipped "
                            + adminShopRows + " admin-shop + "
                            + playerShopRows + " player-shop rows to shop-perspective kind");
                    }
                } catch (SQLException flagEx) {
                    // A failure in the check or the swap is logged, and the boot carries on
                    // without the flag.
                    plugin.getLogger().warning(
                        "[DB] Migration 218_shop_kind_flip check failed: " + flagEx.getMessage());
                }

                // 231_playtime_aggregate — compress per-minute playtime ledger rows into
                // one row per (player, day) carrying the SUM of the amounts and the
                // latest created_at. Runs once, inside a transaction.
                try (ResultSet flagRs = stmt.executeQuery(
                        "SELECT 1 FROM ns_schema_flags WHERE name = '231_playtime_aggregate'")) {
                    // Same presence check as migration 218, against its own flag name.
                    boolean already = flagRs.next();
                    flagRs.close();
                    if (!already) {
                        try {
                            // Every statement up to the commit or rollback below runs in one
                            // transaction, so the aggregation, the deletion and the flag row are
                            // kept or lost together.
                            connection.setAutoCommit(false);

                            // Only rows up to the current MAX(id) are aggregated.
                            long maxIdBefore = 0;
                            // MAX(id) is NULL when there are no playtime rows, and JDBC getLong
                            // turns SQL NULL into 0, so maxIdBefore stays 0 in that case.
                            try (ResultSet maxRs = stmt.executeQuery(
                                    "SELECT MAX(id) FROM ns_economy_ledger WHERE source = 'playtime'")) {
                                if (maxRs.next()) maxIdBefore = maxRs.getLong(1);
                            }

                            // With no playtime rows only the flag is written; it is still inside
                            // the transaction and is committed just below.
                            if (maxIdBefore == 0) {
                                // Nothing to migrate; just record the flag so we
                                // don't re-run on the next boot.
                                stmt.executeUpdate(
                                    "INSERT INTO ns_schema_flags (name) VALUES ('231_playtime_aggregate')");
                                // The commit records the flag, so this branch runs at most once.
                                connection.commit();
                                plugin.getLogger().info(
                                    "[DB] Migration 231_playtime_aggregate — no playtime rows to aggregate");
                            } else {
                                // INSERT summary rows from a SELECT bounded to the captured MAX(id),
                                // then DELETE the same bounded range.
                                int inserted = stmt.executeUpdate(
                                    "INSERT INTO ns_economy_ledger "
                                  + "(source, actor_uuid, actor_name, target_uuid, target_name, "
                                  + " amount, direction, details, created_at) "
                                  + "SELECT 'playtime', NULL, 'system', target_uuid, MAX(target_name), "
                                  + "  SUM(amount), 'earn', "
                                  + "  '{\"migrated\":true,\"originalRows\":' || COUNT(*) "
                                  + "    || ',\"sessionMinutes\":' || COUNT(*) || '}', "
                                  + "  MAX(created_at) "
                                  + "FROM ns_economy_ledger "
                                  + "WHERE source = 'playtime' AND id <= " + maxIdBefore + " "
                                  + "GROUP BY target_uuid, strftime('%Y-%m-%d', created_at)");

                                // The INSERT above groups rows by target_uuid and by the day part
                                // of created_at. Example: three rows for one player on the same
                                // day with amounts 1, 1 and 1.5 become one row with amount 3.5,
                                // direction 'earn', the latest created_at and details
                                // {"migrated":true,"originalRows":3,"sessionMinutes":3}.
                                // AUTOINCREMENT gives the new rows ids above maxIdBefore, so this
                                // DELETE, bounded by the same id, removes only the originals.
                                int deleted = stmt.executeUpdate(
                                    "DELETE FROM ns_economy_ledger "
                                  + "WHERE source = 'playtime' AND id <= " + maxIdBefore);

                                // The flag row is written in the same transaction, so a failed
                                // aggregation never leaves it set.
                                stmt.executeUpdate(
                                    "INSERT INTO ns_schema_flags (name) VALUES ('231_playtime_aggregate')");
                                // The commit makes the summaries, the deletion and the flag
                                // visible together.
                                connection.commit();

                                // deleted counts the per-minute rows removed and inserted counts
                                // the summaries added, for example 3 into 1 in the case traced
                                // above.
                                plugin.getLogger().info(
                                    "[DB] Migration 231_playtime_aggregate — aggregated "
                                    + deleted + " per-minute playtime rows into " + inserted
                                    + " daily summaries");
                            }
                        } catch (SQLException me) {
                            // Rollback undoes any summary rows, deletion and flag, so the
                            // migration runs again at the next boot.
                            try { connection.rollback(); } catch (SQLException re) {
                                plugin.getLogger().warning(
                                    "[DB.tx] 231_playtime_aggregate rollback failed: "
                                    + re.getMessage());
                            }
                            // Logs the cause; the ledger is left as it was before the transaction.
                            plugin.getLogger().warning(
                                "[DB] Migration 231_playtime_aggregate failed (rolled back): "
                                + me.getMessage());
                        } finally {
                            // Runs on success and on failure, returning the connection to
                            // auto-commit for every statement after this one.
                            try { connection.setAutoCommit(true); } catch (SQLException re) {
                                plugin.getLogger().severe(
                                    "[DB.tx] 231_playtime_aggregate autoCommit force-restore failed — "
                                    + "connection state unknown: " + re.getMessage());
                            }
                        }
                    }
                } catch (SQLException flagEx) {
                    // A failure to read the flag table is logged, and the boot goes on.
                    plugin.getLogger().warning(
                        "[DB] Migration 231_playtime_aggregate flag check failed: " + flagEx.getMessage());
                }

                // =====================================================================
                // Reward signs — each player can claim each sign once
                // (UNIQUE(sign_id, player_uuid) on the claims table).
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_reward_signs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        label TEXT,
                        reward REAL NOT NULL DEFAULT 0,
                        created_by TEXT,
                        created_at TEXT DEFAULT (datetime('now')),
                        UNIQUE(world, x, y, z)
                    )
                """);
                // Index by world; UNIQUE(world, x, y, z) allows one reward sign per block
                // position.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_rs_world ON ns_reward_signs(world)");

                // Claims refer to a sign by sign_id without a foreign key, and UNIQUE(sign_id,
                // player_uuid) makes a second claim of the same sign by the same player fail.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_reward_claims (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        sign_id INTEGER NOT NULL,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT,
                        reward REAL DEFAULT 0,
                        claimed_at TEXT DEFAULT (datetime('now')),
                        UNIQUE(sign_id, player_uuid)
                    )
                """);
                // Index for all claims made on one sign.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_rc_sign ON ns_reward_claims(sign_id)");
                // Index for all claims made by one player.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_rc_player ON ns_reward_claims(player_uuid)");

                // =====================================================================
                // Trade log — completed player-to-player trade summary.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_trade_log (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        a_uuid TEXT NOT NULL,
                        a_name TEXT,
                        b_uuid TEXT NOT NULL,
                        b_name TEXT,
                        a_money REAL DEFAULT 0,
                        b_money REAL DEFAULT 0,
                        a_items TEXT,
                        b_items TEXT,
                        completed_at TEXT DEFAULT (datetime('now'))
                    )
                """);
                // A trade has two sides, a and b, so each side has its own index, and finding
                // every trade of one player needs both.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_a ON ns_trade_log(a_uuid)");
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_b ON ns_trade_log(b_uuid)");
                // Index on completion time, for time-ordered listings.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_ts ON ns_trade_log(completed_at)");

                // =====================================================================
                // Login streak — per-player daily-login streak counter + last-claim ts.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_login_streak (
                        uuid TEXT PRIMARY KEY,
                        name TEXT,
                        current_streak INTEGER DEFAULT 0,
                        longest_streak INTEGER DEFAULT 0,
                        last_claim_ms INTEGER DEFAULT 0,
                        total_claims INTEGER DEFAULT 0
                    )
                """);

                // =====================================================================
                // Admin action audit log, separate from ns_role_audit.
                // =====================================================================
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_admin_audit (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        actor TEXT NOT NULL,
                        action TEXT NOT NULL,
                        target TEXT,
                        details TEXT,
                        ip TEXT,
                        created_at TEXT DEFAULT (datetime('now'))
                    )
                """);
                // Index for audit lookups by action.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_audit_action ON ns_admin_audit(action)");
                // Index for audit lookups by actor.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_audit_actor  ON ns_admin_audit(actor)");
                // Index on created_at, whose datetime('now') text sorts in time order.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_audit_ts     ON ns_admin_audit(created_at)");

                // Whitelist metadata keyed by UUID: source, added_at (epoch ms),
                // added_by, and expires_at (epoch ms; NULL = no expiry).
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_whitelist_meta (
                        uuid TEXT PRIMARY KEY,
                        source TEXT,
                        added_at INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)*1000),
                        added_by TEXT,
                        expires_at INTEGER
                    )
                """);
                // added_at defaults to Unix seconds cast to an integer and multiplied by 1000,
                // which gives milliseconds. expires_at is NULL for entries that never expire, and
                // this index lets entries past a cutoff be selected by range.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_wlmeta_expires ON ns_whitelist_meta(expires_at)");

                // Admin-frozen players.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_admin_frozen_players (
                        uuid TEXT PRIMARY KEY,
                        frozen_by TEXT,
                        frozen_at TEXT DEFAULT (datetime('now'))
                    )
                """);

                // =====================================================================
                // Leaderboard tables
                // Delegated to LeaderboardManager.createTables()
                // =====================================================================
                LeaderboardManager.createTables(stmt);

                // Voice chat quota usage — one row per (machine, license, month).
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_voice_quota_usage (
                        machine_id_hash TEXT NOT NULL,
                        license_key_hash TEXT NOT NULL,
                        yyyy_mm TEXT NOT NULL,
                        used_seconds INTEGER NOT NULL DEFAULT 0,
                        last_updated_ms INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY (machine_id_hash, license_key_hash, yyyy_mm)
                    )
                """);
                // The primary key gives one usage row per machine hash, license hash and month;
                // this index serves queries across all machines for one yyyy_mm value.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_vqu_month ON ns_voice_quota_usage(yyyy_mm)");

                // Voice session log.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS voice_session_log (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid TEXT NOT NULL,
                        player_name TEXT,
                        started_at INTEGER NOT NULL,
                        ended_at INTEGER,
                        source TEXT NOT NULL,
                        client_ip TEXT
                    )
                """);
                // Index for all voice sessions of one player.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_vsl_uuid ON voice_session_log(uuid)");
                // Index on started_at, an integer time value, for range and ordering queries.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_vsl_started ON voice_session_log(started_at)");

                // Dashboard tables.
                //
                // dashboard_meta: key/value registry.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dashboard_meta (
                        key TEXT PRIMARY KEY,
                        value TEXT,
                        updated_at INTEGER NOT NULL DEFAULT 0
                    )
                """);

                // dashboard_permissions: catalog of permission keys.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dashboard_permissions (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        key TEXT UNIQUE NOT NULL,
                        section TEXT NOT NULL,
                        description TEXT,
                        owner_only INTEGER NOT NULL DEFAULT 0
                    )
                """);

                // dashboard_custom_roles: admin-defined role presets.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dashboard_custom_roles (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT UNIQUE NOT NULL COLLATE NOCASE,
                        description TEXT,
                        base_template_role TEXT,
                        is_builtin INTEGER NOT NULL DEFAULT 0,
                        created_at INTEGER NOT NULL DEFAULT 0
                    )
                """);

                // dashboard_role_permissions: many-to-many between custom_roles + permissions.
                // PK prevents duplicate grants.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dashboard_role_permissions (
                        role_id INTEGER NOT NULL,
                        permission_key TEXT NOT NULL,
                        PRIMARY KEY (role_id, permission_key)
                    )
                """);
                // The composite primary key already blocks a second grant of the same key to one
                // role, and this index covers lookups by role_id. There is no foreign key to
                // dashboard_custom_roles, whose name is declared with COLLATE NOCASE, so names
                // that differ only in case collide.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_drp_role ON dashboard_role_permissions(role_id)");

                // dashboard_audit_log: per-dashboard-admin action trail.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dashboard_audit_log (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        admin_id INTEGER,
                        admin_username TEXT,
                        action TEXT NOT NULL,
                        target TEXT,
                        details TEXT,
                        ip TEXT,
                        created_at INTEGER NOT NULL DEFAULT 0
                    )
                """);
                // Index for the action trail of one dashboard admin.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_dal_admin ON dashboard_audit_log(admin_id)");
                // Index on created_at, an integer time value that defaults to 0.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_dal_created ON dashboard_audit_log(created_at)");

                // dashboard_password_resets: one-time admin password-reset tokens.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dashboard_password_resets (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        admin_id INTEGER NOT NULL,
                        token TEXT UNIQUE NOT NULL,
                        expires_at INTEGER NOT NULL,
                        used_at INTEGER,
                        created_by_admin_id INTEGER,
                        created_at INTEGER NOT NULL DEFAULT 0
                    )
                """);

                // Seed default roles if the table is empty (fresh install); otherwise
                // make sure the owner role exists.
                try (ResultSet roleCheck = stmt.executeQuery("SELECT COUNT(*) FROM ns_roles")) {
                    // COUNT(*) gives one row; zero means a fresh table and triggers the full seed.
                    roleCheck.next();
                    if (roleCheck.getInt(1) == 0) {
                        // Seeds six roles with only noob as the default, which satisfies the
                        // one-default unique index created above. Columns not listed, such as
                        // keep_inventory, the show_in_* toggles and the can_* switches, take their
                        // defaults, because the ALTERs that add them ran earlier in this method.
                        stmt.executeUpdate("""
                            INSERT INTO ns_roles (name, display_name, prefix, chat_color, name_color, weight, is_default, pvp_enabled, build_protected, creative_mode, can_fly, mob_protected, env_protected, explosion_protected, magic_protected, is_admin) VALUES
                            ('baby',     'Baby',    '[Baby] ',    'LIGHT_PURPLE', 'LIGHT_PURPLE', 5,   0, 0, 1, 0, 0, 1, 1, 1, 1, 0),
                            ('noob',     'Noob',    '[Noob] ',    'GREEN',        'GREEN',        10,  1, 0, 1, 0, 0, 0, 0, 0, 0, 0),
                            ('builder',  'Builder', '[Builder] ', 'AQUA',         'AQUA',         30,  0, 0, 1, 1, 1, 0, 0, 0, 0, 0),
                            ('player',   'Player',  '',           'WHITE',        'WHITE',        50,  0, 1, 0, 0, 0, 0, 0, 0, 0, 0),
                            ('admin',    'Admin',   '[Admin] ',   'RED',          'RED',          100, 0, 1, 0, 1, 1, 0, 0, 0, 0, 1),
                            ('owner',    'Owner',   '[Owner] ',   'GOLD',         'GOLD',         200, 0, 1, 0, 1, 1, 0, 0, 0, 0, 1)
                        """);
                        // Logged only on the seeding path, not when the table already had rows.
                        plugin.getLogger().info("[Roles] Created default roles: baby, noob, builder, player, admin, owner");
                    } else {
                        // On an existing table only the owner role is ensured. name is UNIQUE, so
                        // INSERT OR IGNORE does nothing when a role named owner already exists,
                        // and otherwise adds it with weight 200 and is_admin 1.
                        try {
                            // is_default=0 so the insert never conflicts with the
                            // one-default partial unique index.
                            stmt.executeUpdate("""
                                INSERT OR IGNORE INTO ns_roles
                                    (name, display_name, prefix, chat_color, name_color, weight,
                                     is_default, pvp_enabled, build_protected, creative_mode,
                                     can_fly, mob_protected, env_protected, explosion_protected,
                                     magic_protected, is_admin)
                                VALUES
                                    ('owner', 'Owner', '[Owner] ', 'GOLD', 'GOLD', 200,
                                     0, 1, 0, 1, 1, 0, 0, 0, 0, 1)
                            """);
                        } catch (SQLException ignored) {
                            // Benign insert error — fall through.
                        }
                    }
                }

                // Welcome book chapters.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS welcome_book_chapters (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        ord INTEGER NOT NULL DEFAULT 0,
                        title TEXT NOT NULL,
                        body TEXT NOT NULL DEFAULT '',
                        enabled INTEGER NOT NULL DEFAULT 1,
                        is_builtin INTEGER NOT NULL DEFAULT 0,
                        last_edited_at INTEGER NOT NULL DEFAULT 0,
                        last_edited_by_admin_id INTEGER
                    )
                """);
                // Index on ord, so chapters can be read in display order.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_wbc_ord ON welcome_book_chapters(ord)");

                // Per-player welcome book receipt log.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_player_welcome_book (
                        player_uuid TEXT PRIMARY KEY,
                        received_at INTEGER NOT NULL,
                        version INTEGER NOT NULL DEFAULT 1
                    )
                """);

                // Queued inventory edits per target player.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_pending_inventory_changes (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        target_uuid TEXT NOT NULL,
                        target_name TEXT,
                        container TEXT NOT NULL,
                        slot INTEGER NOT NULL,
                        item_json TEXT,
                        actor TEXT,
                        created_at INTEGER NOT NULL
                    )
                """);
                // Index for all queued edits of one target player; each row carries a container, a
                // slot and the item as JSON text.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pending_inv_uuid " +
                    "ON ns_pending_inventory_changes(target_uuid)");

                // Plugin origin tracking — the Modrinth project + version each plugin
                // was installed from. One row per plugin.
                stmt.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ns_plugin_origins (
                        plugin_name TEXT PRIMARY KEY,
                        modrinth_slug TEXT NOT NULL,
                        modrinth_project_id TEXT,
                        version_id TEXT NOT NULL,
                        version_number TEXT,
                        jar_filename TEXT,
                        installed_at INTEGER NOT NULL,
                        installed_by TEXT
                    )
                """);
            }
        }
    }
}
