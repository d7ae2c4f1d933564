/*
 * Schema and data migrations for the dashboard's role-based access tables and the in-game role
 * table, run over the SQLite connection that DatabaseManager hands out. The one-shot migrations
 * check a named schema flag first and set it only after their SQL succeeds, so a failed run is
 * tried again on a later call. refreshPermissionCatalog has no flag and re-syncs on every call.
 * One private catalog of permission rows (key, section, description, owner-only flag) feeds both
 * the first RBAC seed and each refresh. Every public method holds the connection's monitor while
 * it issues statements, and logs SQL failures from its own statements instead of throwing them.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods, each taking the DatabaseManager whose connection, plugin logger and
 * schema flags it uses.
 */
public final class MigrationDao {

    /**
     * Private so the class is never instantiated; callers use the static methods directly.
     */
    private MigrationDao() {}

    /**
     * Returns how many ns_roles rows were switched on, or 0 when nothing matched or the update
     * failed, so callers cannot tell those two cases apart.
     */
    public static int fixDefaultNameplateVisibility(DatabaseManager db) {
        // Locks on the object db.getConnection() returns, which is the same monitor every other
        // method here takes, so their statements cannot interleave on that connection.
        synchronized (db.getConnection()) {
            // The show_in_nameplate = 0 condition makes this safe to repeat: once both roles are
            // at 1, a second call updates nothing and returns 0. Names are matched exactly as
            // written, 'player' and 'owner'.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE ns_roles SET show_in_nameplate = 1 " +
                    "WHERE name IN ('player', 'owner') AND show_in_nameplate = 0")) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] fixDefaultNameplateVisibility failed: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Seeds the permission catalog, four built-in dashboard roles and their grants, then may mark
     * setup as completed. Every insert uses INSERT OR IGNORE, so rows whose key already exists are
     * skipped; a rerun after a partial failure therefore adds only the missing rows.
     */
    public static void runOwnerRbacMigrationV1(DatabaseManager db) {
        // Once this flag is recorded, the whole seed is skipped. Catalog additions after that
        // point reach the database only through refreshPermissionCatalog.
        if (db.hasSchemaFlag("owner_rbac_v1")) {
            return;
        }
        synchronized (db.getConnection()) {
            try (Statement st = db.getConnection().createStatement()) {
                // One timestamp is shared by every role's created_at and by the setup.completed
                // meta row, so rows written in one run carry the same time.
                long now = System.currentTimeMillis();
                String[][] perms = ownerRbacPermissionCatalog();
                try (PreparedStatement ip = db.getConnection().prepareStatement(
                        "INSERT OR IGNORE INTO dashboard_permissions (key, section, description, owner_only) VALUES (?, ?, ?, ?)")) {
                    for (String[] p : perms) {
                        ip.setString(1, p[0]);
                        ip.setString(2, p[1]);
                        ip.setString(3, p[2]);
                        // Only the exact string "1" yields owner_only = 1; every other value
                        // stores 0.
                        ip.setInt(4, "1".equals(p[3]) ? 1 : 0);
                        ip.executeUpdate();
                    }
                }
                // Each row holds the name, the description and the base template role. Only Admin
                // names a template (OWNER); every role is inserted with is_builtin = 1.
                String[][] roles = {
                    {"OWNER",     "Full control. All permissions including owner-only management. Cannot be deleted.", null},
                    {"Admin",     "Day-to-day operations. Everything except managing other admins, transferring ownership, or exporting audit logs.", "OWNER"},
                    {"Moderator", "Player moderation: kick/ban/mute, in-game role assignment, view bug reports + logs. No config/console/plugins/backups.", null},
                    {"Viewer",    "Read-only. Sees the dashboard but can't change anything.", null}
                };
                try (PreparedStatement ir = db.getConnection().prepareStatement(
                        "INSERT OR IGNORE INTO dashboard_custom_roles (name, description, base_template_role, is_builtin, created_at) VALUES (?, ?, ?, 1, ?)")) {
                    for (String[] r : roles) {
                        ir.setString(1, r[0]);
                        ir.setString(2, r[1]);
                        ir.setString(3, r[2]);
                        ir.setLong(4, now);
                        ir.executeUpdate();
                    }
                }
                // Role ids are read back instead of taken from the inserts, because OR IGNORE may
                // have skipped an insert for a role that already existed. This query finds its id
                // either way. If two built-in rows share a name, the one read last wins in the
                // map.
                Map<String, Long> roleIds = new HashMap<>();
                try (ResultSet rs = st.executeQuery("SELECT id, name FROM dashboard_custom_roles WHERE is_builtin = 1")) {
                    while (rs.next()) {
                        roleIds.put(rs.getString("name"), rs.getLong("id"));
                    }
                }
                try (PreparedStatement irp = db.getConnection().prepareStatement(
                        "INSERT OR IGNORE INTO dashboard_role_permissions (role_id, permission_key) VALUES (?, ?)")) {
                    // A missing role id skips that role's grants rather than failing, so a role
                    // row that was never created just receives no grants.
                    Long ownerId = roleIds.get("OWNER");
                    if (ownerId != null) {
                        // OWNER is granted every catalog key, owner-only ones included.
                        for (String[] p : perms) {
                            irp.setLong(1, ownerId);
                            irp.setString(2, p[0]);
                            irp.executeUpdate();
                        }
                    }
                    Long adminId = roleIds.get("Admin");
                    if (adminId != null) {
                        for (String[] p : perms) {
                            // Admin receives every key except owner-only ones. For example,
                            // players.kick is granted but players.inventory-edit-high-value ("1")
                            // is not.
                            if (!"1".equals(p[3])) {
                                irp.setLong(1, adminId);
                                irp.setString(2, p[0]);
                                irp.executeUpdate();
                            }
                        }
                    }
                    Long modId = roleIds.get("Moderator");
                    if (modId != null) {
                        for (String[] p : perms) {
                            // Owner-only keys are excluded before the name rules run, so prefix
                            // matches such as players.* can never pull in an owner-only key like
                            // players.inventory-edit-high-value.
                            if ("1".equals(p[3])) continue;
                            String k = p[0];
                            // Moderator gets dashboard.access, every non-owner-only players.* and
                            // chat.* key, and a fixed set of view/lookup keys. Keys such as
                            // console.exec, config.edit and backups.* match none of these rules
                            // and are left out.
                            boolean grant = k.equals("dashboard.access")
                                         || k.startsWith("players.")
                                         || k.startsWith("chat.")
                                         || k.equals("roles.view")
                                         || k.equals("roles.assign-low")
                                         || k.equals("roles.audit-view")
                                         || k.equals("bug-reports.view")
                                         || k.equals("logs.view")
                                         || k.equals("coreprotect.lookup")
                                         || k.equals("coreprotect.inspect");
                            if (grant) {
                                irp.setLong(1, modId);
                                irp.setString(2, k);
                                irp.executeUpdate();
                            }
                        }
                    }
                    Long viewerId = roleIds.get("Viewer");
                    if (viewerId != null) {
                        for (String[] p : perms) {
                            if ("1".equals(p[3])) continue;
                            String k = p[0];
                            // The suffix must be exactly ".view". So players.view, logs.view and
                            // groups.view are granted, while dashboard.view-overview and
                            // hub.view-status are not. Owner-only ".view" keys such as
                            // plugins.view and users.view were already skipped above.
                            boolean grant = k.equals("dashboard.access")
                                         || k.endsWith(".view");
                            if (grant) {
                                irp.setLong(1, viewerId);
                                irp.setString(2, k);
                                irp.executeUpdate();
                            }
                        }
                    }
                }
                // Counts existing dashboard admins to tell an existing install from a fresh one.
                // If the query fails, the error is swallowed and the count stays 0, which means
                // the install is treated as fresh.
                long adminCount = 0;
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM dashboard_admins")) {
                    if (rs.next()) adminCount = rs.getLong(1);
                } catch (SQLException ignore) {
                }
                // Reads the password through NovaSyncPlugin.getCredential when the plugin is that
                // type, and from the plain config otherwise. Both paths fall back to "changeme".
                String configPass = (db.getPlugin() instanceof NovaSyncPlugin nsp)
                    ? nsp.getCredential("dashboard.password", "changeme")
                    : db.getPlugin().getConfig().getString("dashboard.password", "changeme");
                // A null, empty or "changeme" value counts as default, compared without regard to
                // case, so "ChangeMe" is also treated as default.
                boolean defaultPassword = (configPass == null || configPass.isEmpty() || "changeme".equalsIgnoreCase(configPass));
                // setup.completed is written only when at least one admin exists and the password
                // was changed. Otherwise the key is left unset, and any value already stored is
                // kept. INSERT OR REPLACE overwrites a prior setup.completed row instead of
                // failing.
                if (adminCount > 0 && !defaultPassword) {
                    try (PreparedStatement um = db.getConnection().prepareStatement(
                            "INSERT OR REPLACE INTO dashboard_meta (key, value, updated_at) VALUES (?, ?, ?)")) {
                        um.setString(1, "setup.completed");
                        um.setString(2, "true");
                        um.setLong(3, now);
                        um.executeUpdate();
                    }
                }
                // The role count in this message is fixed at 4 and does not reflect how many role
                // rows were actually inserted.
                db.getPlugin().getLogger().info("[OwnerRBAC] v1 migration: seeded " + perms.length
                        + " permission keys, 4 built-in roles, "
                        + ((adminCount > 0 && !defaultPassword)
                            ? "marked setup.completed for existing install (admin row + non-default password)"
                            : "left setup.completed unset (fresh install OR default password — wizard will fire)"));
            } catch (SQLException e) {
                // Returning here skips setSchemaFlag, so the next call runs the migration again.
                db.getPlugin().getLogger().warning("[OwnerRBAC] v1 migration failed: " + e.getMessage());
                return;
            }
        }
        // Set outside the lock and only after every statement above succeeded.
        db.setSchemaFlag("owner_rbac_v1");
    }

    /**
     * Re-applies the catalog on every call, in three independent phases, each with its own catch,
     * so a failure in one phase does not stop the next. First new keys are inserted, then section
     * and description text is synced, then OWNER and Admin grants are realigned. The owner_only
     * column of existing catalog rows is never updated here; it keeps the value from its first
     * insert.
     */
    public static void refreshPermissionCatalog(DatabaseManager db) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ip = db.getConnection().prepareStatement(
                    "INSERT OR IGNORE INTO dashboard_permissions (key, section, description, owner_only) VALUES (?, ?, ?, ?)")) {
                // Existing keys are skipped by OR IGNORE, so only keys added to the catalog since
                // the last run create new rows.
                for (String[] p : ownerRbacPermissionCatalog()) {
                    ip.setString(1, p[0]);
                    ip.setString(2, p[1]);
                    ip.setString(3, p[2]);
                    ip.setInt(4, "1".equals(p[3]) ? 1 : 0);
                    ip.executeUpdate();
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] refreshPermissionCatalog failed: " + e.getMessage());
            }
            // This UPDATE touches every catalog key, so wording or section changes in the catalog
            // overwrite what is stored, including rows just inserted above.
            try (PreparedStatement up = db.getConnection().prepareStatement(
                    "UPDATE dashboard_permissions SET description = ?, section = ? WHERE key = ?")) {
                for (String[] p : ownerRbacPermissionCatalog()) {
                    up.setString(1, p[2]);
                    up.setString(2, p[1]);
                    up.setString(3, p[0]);
                    up.executeUpdate();
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] refreshPermissionCatalog description sync failed: " + e.getMessage());
            }
            try {
                Long ownerId = null;
                Long adminId = null;
                try (PreparedStatement rs = db.getConnection().prepareStatement(
                        "SELECT id, name FROM dashboard_custom_roles WHERE is_builtin = 1");
                     ResultSet r = rs.executeQuery()) {
                    while (r.next()) {
                        String n = r.getString("name");
                        // Only OWNER and Admin are tracked. Moderator, Viewer and custom roles are
                        // never given newly added keys by this method. If two built-in rows share
                        // a name, the last one read wins.
                        if ("OWNER".equals(n)) ownerId = r.getLong("id");
                        else if ("Admin".equals(n)) adminId = r.getLong("id");
                    }
                }
                // With neither role present there is nothing to align. This return exits the whole
                // method, so the cache invalidation at its end is also skipped.
                if (ownerId == null && adminId == null) return;
                try (PreparedStatement ins = db.getConnection().prepareStatement(
                        "INSERT OR IGNORE INTO dashboard_role_permissions (role_id, permission_key) VALUES (?, ?)")) {
                    for (String[] p : ownerRbacPermissionCatalog()) {
                        if (ownerId != null) {
                            ins.setLong(1, ownerId);
                            ins.setString(2, p[0]);
                            ins.executeUpdate();
                        }
                        // Mirrors the seed rules: OWNER gets every key, and Admin gets only keys
                        // whose flag is not "1".
                        if (adminId != null && !"1".equals(p[3])) {
                            ins.setLong(1, adminId);
                            ins.setString(2, p[0]);
                            ins.executeUpdate();
                        }
                    }
                }
                // Runs after the grants so that a key whose catalog flag is now "1" is taken away
                // from Admin even if Admin held it before. For example, an Admin row for
                // plugins.view is deleted here.
                try (PreparedStatement rev = db.getConnection().prepareStatement(
                        "DELETE FROM dashboard_role_permissions WHERE role_id = ? AND permission_key = ?")) {
                    for (String[] p : ownerRbacPermissionCatalog()) {
                        if ("1".equals(p[3]) && adminId != null) {
                            rev.setLong(1, adminId);
                            rev.setString(2, p[0]);
                            rev.executeUpdate();
                        }
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] refreshPermissionCatalog mappings failed: " + e.getMessage());
            }
            // Runs whenever the method gets this far, even after a phase logged a failure, so
            // cached permission lookups are not left holding the old grants.
            db.invalidateAllPermissionCaches();
        }
    }

    /**
     * Replaces the old roles.assign grant with roles.assign-low and drops roles.assign and
     * roles.create-edit from both grants and catalog. Holders of roles.create-edit get no
     * replacement key.
     */
    public static void runRolesPermissionSplitMigration(DatabaseManager db) {
        if (db.hasSchemaFlag("roles_perm_split_v1")) {
            return;
        }
        synchronized (db.getConnection()) {
            int upgraded = 0;
            int removed = 0;
            try (Statement st = db.getConnection().createStatement()) {
                // Must run before the deletes below: it copies each role that holds roles.assign
                // into a roles.assign-low grant, and once roles.assign rows are gone there is
                // nothing left to copy from.
                try (PreparedStatement up = db.getConnection().prepareStatement(
                        "INSERT OR IGNORE INTO dashboard_role_permissions (role_id, permission_key) " +
                        "SELECT role_id, 'roles.assign-low' FROM dashboard_role_permissions " +
                        "WHERE permission_key = 'roles.assign'")) {
                    // OR IGNORE skips roles that already held roles.assign-low, so the count
                    // covers only new grants. For example, if 3 roles had roles.assign and 1
                    // already had roles.assign-low, upgraded is 2.
                    upgraded = up.executeUpdate();
                }
                // removed adds up the deleted grant rows from both keys. The catalog deletion
                // below is not counted.
                removed += st.executeUpdate("DELETE FROM dashboard_role_permissions WHERE permission_key = 'roles.assign'");
                removed += st.executeUpdate("DELETE FROM dashboard_role_permissions WHERE permission_key = 'roles.create-edit'");
                st.executeUpdate("DELETE FROM dashboard_permissions WHERE key IN ('roles.assign', 'roles.create-edit')");
                db.getPlugin().getLogger().info("[OwnerRBAC] roles permission-split migration: "
                        + upgraded + " role(s) upgraded from roles.assign to roles.assign-low; "
                        + removed + " obsolete grant(s) removed.");
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[OwnerRBAC] roles permission-split migration failed: " + e.getMessage());
                return;
            }
        }
        db.setSchemaFlag("roles_perm_split_v1");
    }

    /**
     * Ensures ns_roles has an is_builtin column and flags the owner and admin roles in it.
     */
    public static void runRolesIsBuiltinMigration(DatabaseManager db) {
        if (db.hasSchemaFlag("ns_roles_is_builtin_v1")) {
            return;
        }
        synchronized (db.getConnection()) {
            try (Statement st = db.getConnection().createStatement()) {
                boolean columnExists = false;
                try (ResultSet rs = st.executeQuery("PRAGMA table_info(ns_roles)")) {
                    while (rs.next()) {
                        if ("is_builtin".equalsIgnoreCase(rs.getString("name"))) {
                            columnExists = true;
                            break;
                        }
                    }
                }
                if (!columnExists) {
                    // NOT NULL with DEFAULT 0 gives every existing row 0, so only the update below
                    // marks roles as built-in.
                    st.executeUpdate("ALTER TABLE ns_roles ADD COLUMN is_builtin INTEGER NOT NULL DEFAULT 0");
                }
                // LOWER makes the match ignore case, so rows named "Owner" or "ADMIN" are also
                // marked. This runs whether or not the column was just added.
                int marked = st.executeUpdate(
                    "UPDATE ns_roles SET is_builtin = 1 WHERE LOWER(name) IN ('owner', 'admin')");
                db.getPlugin().getLogger().info("[OwnerRBAC] ns_roles.is_builtin migration: column "
                        + (columnExists ? "already existed" : "added") + ", marked " + marked + " role(s) as built-in.");
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[OwnerRBAC] ns_roles.is_builtin migration failed: " + e.getMessage());
                // No flag is recorded on failure, so the column check and the marking run again on
                // the next call.
                return;
            }
        }
        db.setSchemaFlag("ns_roles_is_builtin_v1");
    }

    /**
     * Each row is key, section, description, owner-only flag ("1" or "0"). The key is what
     * dashboard_role_permissions rows reference. A new array is built on every call. A key added
     * here reaches the database through refreshPermissionCatalog; changing a flag to "1" later
     * removes the key from Admin on the next refresh but leaves the stored owner_only value
     * unchanged.
     */
    private static String[][] ownerRbacPermissionCatalog() {
        return new String[][]{
            { "dashboard.access",               "Dashboard",      "Log in and see the dashboard at all (mandatory for any non-OWNER login).", "0" },
            { "dashboard.view-overview",        "Dashboard",      "View the Overview tab (server health, online players, charts).", "0" },
            { "players.view",                   "Players",        "View the players list and individual player profiles.", "0" },
            { "players.kick",                   "Players",        "Kick a player off the server.", "0" },
            { "players.ban",                    "Players",        "Ban a player (temporary or permanent).", "0" },
            { "players.unban",                  "Players",        "Unban / pardon a player.", "0" },
            { "players.whitelist",              "Players",        "Add or remove players from the whitelist.", "0" },
            { "players.whitelist.manage",       "Players",        "Manage the Whitelist sub-tab — bulk paste-import, set/edit per-entry expiry, view audit, JSON/CSV export.", "0" },
            { "players.lookup",                 "Players",        "Look up offline / historical players via the Player Lookup search.", "0" },
            { "players.teleport",               "Players",        "Teleport players (TP X to Y, summon, send).", "0" },
            { "players.give-item",              "Players",        "Give items / kits to a player.", "0" },
            { "players.inspect-inventory",      "Players",        "Inspect a player's inventory and ender chest.", "0" },
            { "players.inventory-edit",         "Players",        "Edit a player's inventory / ender chest slots from the dashboard. Routine items only — high-value items (Netherite / Elytra / Totem / Beacon / heads) need the separate inventory-edit-high-value permission.", "0" },
            { "players.inventory-edit-high-value", "Players",     "Allow inventory edits to write high-value items (Netherite / Elytra / Totem of Undying / Beacon / heads). OWNER ONLY — prevents delegated Admins from spawning end-game gear.", "1" },
            { "chat.broadcast",                 "Chat",           "Broadcast a message to every online player.", "0" },
            { "chat.dm",                        "Chat",           "Send a direct message to a single player from the dashboard.", "0" },
            { "voice.broadcast-all",            "Voice",          "Broadcast voice (admin mic) to every online player.", "0" },
            { "voice.broadcast-individual",     "Voice",          "Voice-mode talk-to a specific player or subset.", "0" },
            { "voice.listen-feed",              "Voice",          "Listen to the per-player voice feed (admin earbuds).", "0" },
            { "voice.config-edit",              "Voice",          "Edit voice configuration (echo guard, quotas, etc.).", "0" },
            { "voice.warroom.access",           "Voice",          "Join the War Room admin-to-admin voice + text channel.", "0" },
            { "voice.warroom.invite-players",   "Voice",          "Instantly pull in-game players into the War Room conversation (no consent prompt — player can /warroom leave anytime).", "0" },
            { "voice.warroom.moderate",         "Voice",          "Mute or kick another participant from the War Room. Owner-only.", "1" },
            { "roles.view",                     "In-Game Roles",  "View the in-game role list and per-player assignments.", "0" },
            { "roles.assign-low",               "In-Game Roles",  "Assign non-admin roles (Player / VIP / Builder / Noob / Baby) to players.", "0" },
            { "roles.assign-admin",             "In-Game Roles",  "Assign the in-game Admin role to a player. OWNER ONLY — non-grantable.", "1" },
            { "roles.assign-owner",             "In-Game Roles",  "Assign the in-game Owner role to a player. OWNER ONLY — non-grantable.", "1" },
            { "roles.create",                   "In-Game Roles",  "Create new in-game role definitions. OWNER ONLY.", "1" },
            { "roles.edit-definitions",         "In-Game Roles",  "Edit existing in-game role flags / colors / permissions. OWNER ONLY.", "1" },
            { "roles.delete",                   "In-Game Roles",  "Delete in-game role definitions (built-in Owner/Admin always rejected). OWNER ONLY.", "1" },
            { "roles.set-default",              "In-Game Roles",  "Change which in-game role new players get by default. OWNER ONLY.", "1" },
            { "roles.resync",                   "In-Game Roles",  "Re-publish all role assignments to peer servers (NovaLink network).", "0" },
            { "roles.audit-view",               "In-Game Roles",  "View the in-game role-change audit log.", "0" },
            { "config.view",                    "Config",         "View the plugin's configuration values.", "0" },
            { "config.edit",                    "Config",         "Edit configuration values (Settings tab).", "0" },
            { "config.reload",                  "Config",         "Reload the plugin / restart the server.", "0" },
            { "owner.update.install",           "Owner",          "Trigger NovaSync plugin self-update (Install Latest Now). OWNER ONLY — never grantable.", "1" },
            { "config.file-edit",               "Config",         "Edit raw config files in the dashboard's Files tab (CodeMirror editor with schema-aware lint + autocomplete + 10-backup history). Includes server.properties, bukkit.yml, paper-global.yml, plugin configs.", "0" },
            { "config.file-edit-restricted",    "Config",         "Edit security-sensitive config files (ops.json, whitelist.json, *.credentials.json, files matching *secret*/*key*/*token*). OWNER ONLY — never grantable.", "1" },
            { "console.view",                   "Console",        "View the live server console.", "0" },
            { "console.exec",                   "Console",        "Execute commands via the dashboard console.", "0" },
            { "plugins.view",                   "Plugins",        "View installed plugins and their status.", "1" },
            { "plugins.install",                "Plugins",        "Install a new plugin (from CDN, Modrinth, or manual upload).", "1" },
            { "plugins.uninstall",              "Plugins",        "Uninstall a plugin.", "1" },
            { "plugins.reload",                 "Plugins",        "Reload / enable / disable an installed plugin.", "1" },
            { "plugins.browse-install",         "Plugins",        "Search the Modrinth catalog and install plugins from it.", "1" },
            { "plugins.update-check",           "Plugins",        "Check installed plugins for available updates on Modrinth.", "1" },
            { "backups.view",                   "Backups",        "View backup list and metadata.", "0" },
            { "backups.create",                 "Backups",        "Create a new backup on demand.", "0" },
            { "backups.restore",                "Backups",        "Restore the world from a backup.", "0" },
            { "backups.delete",                 "Backups",        "Delete an existing backup.", "0" },
            { "network.view",                   "Network",        "View peers and All Servers unified dashboard.", "0" },
            { "network.edit",                   "Network",        "Edit peer list and network settings.", "0" },
            { "owner.sync",                     "Owner",          "Cross-Server Sync tab — peer mesh, network key, replication, routing. OWNER ONLY — never grantable.", "1" },
            { "logs.view",                      "Logs",           "View server / plugin / audit logs.", "0" },
            { "logs.export",                    "Logs",           "Export / download logs.", "0" },
            { "bug-reports.view",               "Bug Reports",    "View submitted bug reports.", "0" },
            { "bug-reports.respond",            "Bug Reports",    "Respond to / change status of bug reports.", "0" },
            { "welcome-book.view",              "Welcome Book",   "View the welcome book chapters.", "0" },
            { "welcome-book.edit",              "Welcome Book",   "Edit / add / remove welcome book chapters and re-give to players.", "0" },
            { "groups.view",                    "Groups",         "View groups list and individual group membership.", "0" },
            { "groups.disband-any",             "Groups",         "Force-disband any group (admin override; bypasses leader check).", "0" },
            { "groups.admin-create",            "Groups",         "Create a group as admin (assign leader + initial members).", "0" },
            { "groups.admin-edit",              "Groups",         "Rename / edit description of any existing group.", "0" },
            { "groups.admin-kick",              "Groups",         "Remove any member from any group (bypasses leader check).", "0" },
            { "groups.admin-promote",           "Groups",         "Promote / demote group members between leader and member roles.", "0" },
            { "groups.admin-transfer-leader",   "Groups",         "Transfer group leadership from one player to another.", "0" },
            { "world.change-seed",              "World",          "Change the world seed (replaces the active world with a fresh one on next restart; old world archived on disk).", "1" },
            { "world.gamerule-edit",            "World",          "Edit gamerules (keepInventory, mobGriefing, doFireTick, etc.) across one or all loaded worlds. Cross-server propagation when enabled.", "0" },
            { "coreprotect.lookup",             "CoreProtect",    "Search the CoreProtect log: who placed/broke a block, when, with what tool. Read-only.", "0" },
            { "coreprotect.rollback",           "CoreProtect",    "Roll back actions in the log (undo placements + restore breaks). Destructive — preview-first wizard required.", "0" },
            { "coreprotect.restore",            "CoreProtect",    "Restore actions previously rolled back. Same scope as rollback in reverse.", "0" },
            { "coreprotect.inspect",            "CoreProtect",    "Toggle inspector mode for an in-game player so block-clicks reveal history.", "0" },
            { "coreprotect.purge",              "CoreProtect",    "Permanently delete CoreProtect log rows older than a chosen window (30d default retention). OWNER-only — irreversible.", "1" },
            { "notifications.self.manage",      "Notifications",  "Manage your own personal notification routing (your phone, your Discord webhook, your email).", "0" },
            { "notifications.others.manage",    "Notifications",  "Allow or block per-admin notification routing for OTHER admins on this server.", "1" },
            { "hub.view-status",                "Hub",            "View hub URL, reachability, latency, peer count, and central-authority endpoint configuration.", "0" },
            { "hub.manage-local",               "Hub",            "Switch the configured hub URL, install a local self-hosted hub binary, or restart the local hub. OWNER-only — re-pointing the plugin at a different hub is high-trust.", "1" },
            { "byok.self.manage",               "API Keys (BYOK)", "Bring your own OpenAI API key for voice transcription (your bill, no NovaSync rate limits).", "0" },
            { "byok.others.view",               "Owner / API Keys", "View which admins have BYOK enabled (status + key hash prefix only — never the key itself).", "1" },
            { "users.view",                     "Owner / Users",  "View the dashboard admins list (Owner tab).", "1" },
            { "users.create",                   "Owner / Users",  "Create a new dashboard admin login.", "1" },
            { "users.edit",                     "Owner / Users",  "Edit an existing admin (role, status, MC link).", "1" },
            { "users.delete",                   "Owner / Users",  "Delete / suspend an admin.", "1" },
            { "users.reset-password",           "Owner / Users",  "Issue a password-reset link for an admin.", "1" },
            { "roles-system.view",              "Owner / Roles",  "View dashboard admin role definitions and members.", "1" },
            { "roles-system.edit",              "Owner / Roles",  "Create, edit, or delete dashboard admin roles.", "1" },
            { "permissions.view",               "Owner / Permissions", "View the role x permission matrix.", "1" },
            { "permissions.edit",               "Owner / Permissions", "Edit the role x permission matrix.", "1" },
            { "audit.view",                     "Owner / Audit",  "View the dashboard audit log.", "1" },
            { "audit.export",                   "Owner / Audit",  "Export the dashboard audit log (CSV).", "1" },
            { "ownership.transfer",             "Owner / Account","Transfer OWNER role to another admin.", "1" },
            { "os-updates.manage",              "Owner / OS Updates", "Toggle Ubuntu/Debian unattended-upgrades, set the daily run time, and defer Paper restarts.", "1" },
            { "owner.backups",                   "Owner / Backups",    "Create + restore + download server backups (full access to /api/backups/*).", "1" },
            { "owner.license",                   "Owner / License",    "Activate or clear the NovaSync license key.", "1" },
            { "owner.ai-config",                 "Owner / Nova",       "Save the OpenAI / Anthropic API key used by Nova's voice-recognition pipeline.", "1" },
            { "owner.novalink",                  "Owner / NovaLink",   "Configure NovaLink directory registration + force-register / unregister this server.", "1" },
        };
    }
}
