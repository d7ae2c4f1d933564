/*
 * Static data-access helpers over the ns_roles, ns_player_roles, ns_role_audit and player_sessions
 * tables. Each helper takes the DatabaseManager whose connection runs its SQL and whose plugin
 * logger receives its failures. Every method holds the monitor of the object getConnection returns
 * for its whole body and calls getConnection again inside, so the lock and the statements use one
 * connection only while getConnection keeps returning the same object. Reads turn rows into
 * column-keyed maps through resultSetToList, and SQL errors are never rethrown: they become an
 * empty list, null, false, -1 or a partly filled map. The two multi-statement writers switch
 * autoCommit off, commit or roll back, and then try to switch it back on in finally.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Role + player-role assignment queries. All access serialized on
 * the {@link DatabaseManager#getConnection()} monitor so concurrent
 * callers can't interleave autoCommit state.
 */
public final class RoleDao {

    /**
     * Blocks instantiation; every member is static and reaches the database only through its
     * DatabaseManager argument.
     */
    private RoleDao() {}

    /** All roles ordered by weight ASC. */
    public static List<Map<String, Object>> getAllRoles(DatabaseManager db) {
        // The lock spans both statement creation and the conversion in resultSetToList, which
        // reads rs before the try closes it. Releasing the lock earlier would let another method's
        // transaction run on the connection in the middle of the read.
        synchronized (db.getConnection()) {
            try (Statement stmt = db.getConnection().createStatement();
                    ResultSet rs = stmt.executeQuery(
                            "SELECT * FROM ns_roles ORDER BY weight ASC")) {
                // With weights 10 and 50, the 10 row is at index 0. An empty table yields an empty
                // list, not null.
                return db.resultSetToList(rs);
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get roles: " + e.getMessage());
                // A new empty list on failure lets callers iterate without a null check, but it
                // makes an error look like an empty table.
                return new ArrayList<>();
            }
        }
    }

    /** Look up a role by exact name match. */
    public static Map<String, Object> getRoleByName(DatabaseManager db, String name) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM ns_roles WHERE name = ?")) {
                // A null name binds SQL NULL, and name = NULL matches no row, so the result is
                // null.
                ps.setString(1, name);
                // This ResultSet has no try-with-resources of its own; JDBC closes it when ps
                // closes at the end of the try.
                List<Map<String, Object>> rows = db.resultSetToList(ps.executeQuery());
                // Only the first returned row is used. Null means both "not found" and "query
                // failed".
                return rows.isEmpty() ? null : rows.get(0);
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get role: " + e.getMessage());
                return null;
            }
        }
    }

    /** Strongest non-expired role assignment for a player UUID, or null if none. */
    public static Map<String, Object> getPlayerRoleData(DatabaseManager db, String uuid) {
        synchronized (db.getConnection()) {
            // An assignment counts when expires_at is NULL or compares greater than
            // datetime('now'), which is UTC text in YYYY-MM-DD HH:MM:SS form. The comparison is
            // textual, so expires_at must be stored in that same format. Of the live roles, the
            // highest weight wins: with weights 10 and 50 assigned, DESC plus LIMIT 1 returns the
            // 50 row.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT r.* FROM ns_roles r " +
                    "JOIN ns_player_roles pr ON r.id = pr.role_id " +
                    "WHERE pr.player_uuid = ? " +
                    "AND (pr.expires_at IS NULL OR pr.expires_at > datetime('now')) " +
                    "ORDER BY r.weight DESC LIMIT 1")) {
                // A null uuid binds NULL, matches nothing, and gives null.
                ps.setString(1, uuid);
                List<Map<String, Object>> rows = db.resultSetToList(ps.executeQuery());
                // The map holds only the winning role's ns_roles columns (r.*), not assignment
                // columns such as assigned_by or expires_at.
                return rows.isEmpty() ? null : rows.get(0);
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get player role: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Returns one ns_roles row with is_default = 1, or null when none is flagged or the query
     * fails. Without an ORDER BY, LIMIT 1 takes whichever flagged row the database returns first
     * if several are flagged.
     */
    public static Map<String, Object> getDefaultRole(DatabaseManager db) {
        synchronized (db.getConnection()) {
            try (Statement stmt = db.getConnection().createStatement();
                    ResultSet rs = stmt.executeQuery(
                            "SELECT * FROM ns_roles WHERE is_default = 1 LIMIT 1")) {
                List<Map<String, Object>> rows = db.resultSetToList(rs);
                return rows.isEmpty() ? null : rows.get(0);
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get default role: " + e.getMessage());
                return null;
            }
        }
    }

    /** Atomic — clears the existing default and assigns {@code roleName} as default. */
    public static boolean setDefaultRole(DatabaseManager db, String roleName) {
        synchronized (db.getConnection()) {
            try {
                // autoCommit is turned off only after the lock is taken, so the clear and the set
                // below form one transaction that other lock holders cannot interleave with.
                db.getConnection().setAutoCommit(false);
                try (Statement stmt = db.getConnection().createStatement()) {
                    // The flag is cleared on every role first. If the next step matches nothing,
                    // the rollback undoes this clear and the previous default survives.
                    stmt.executeUpdate("UPDATE ns_roles SET is_default = 0");
                }
                boolean targetSet;
                try (PreparedStatement ps = db.getConnection().prepareStatement(
                        "UPDATE ns_roles SET is_default = 1 WHERE name = ?")) {
                    ps.setString(1, roleName);
                    // executeUpdate returns the number of matched rows. A count of 0 means no role
                    // has that name, or roleName was null.
                    targetSet = ps.executeUpdate() > 0;
                }
                if (!targetSet) {
                    // This rollback is required. Otherwise the finally block's setAutoCommit(true)
                    // would commit the pending clear, because JDBC commits an open transaction
                    // when autoCommit is switched back on. That would leave no default role.
                    db.getConnection().rollback();
                    return false;
                }
                db.getConnection().commit();
                return true;
            } catch (SQLException e) {
                // Undoes whichever of the two updates already ran. A failed rollback is logged on
                // its own line, so the original error is still reported after it.
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("Failed to rollback setDefaultRole: " + re.getMessage()); }
                db.getPlugin().getLogger().warning("Failed to set default role: " + e.getMessage());
                return false;
            } finally {
                // Runs after every exit above, including the early return false and the return
                // true, so the connection goes back to autoCommit mode. If this call itself fails,
                // the severe log is the only signal.
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] setDefaultRole autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }

    /**
     * Atomic — removes the player's existing role assignment and
     * inserts a fresh one for {@code roleId}. The new assignment is
     * written without any expiry info.
     */
    public static void assignPlayerRole(DatabaseManager db, String uuid, String playerName,
            int roleId, String assignedBy) {
        synchronized (db.getConnection()) {
            try {
                db.getConnection().setAutoCommit(false);
                // Deletes every assignment row for the uuid, including timed ones. After commit,
                // the player holds exactly the one row inserted next.
                try (PreparedStatement del = db.getConnection().prepareStatement(
                        "DELETE FROM ns_player_roles WHERE player_uuid = ?")) {
                    del.setString(1, uuid);
                    del.executeUpdate();
                }
                // expires_at and assigned_at are not in the column list, so both take whatever
                // defaults the table defines.
                try (PreparedStatement ins = db.getConnection().prepareStatement(
                        "INSERT INTO ns_player_roles (player_uuid, player_name, role_id, assigned_by) VALUES (?, ?, ?, ?)")) {
                    ins.setString(1, uuid);
                    ins.setString(2, playerName);
                    // roleId is not checked against ns_roles here. Every reader joins on r.id, so
                    // a row pointing at no role is left out of getPlayerRoleData,
                    // getPlayersWithRoles and the counts.
                    ins.setInt(3, roleId);
                    ins.setString(4, assignedBy);
                    ins.executeUpdate();
                }
                // The delete and the insert become visible together. If the insert throws, the
                // rollback restores the deleted rows and the player keeps the old assignment.
                db.getConnection().commit();
            } catch (SQLException e) {
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("Failed to rollback assignPlayerRole: " + re.getMessage()); }
                // Failure is only logged. The method is void, so callers cannot tell whether the
                // assignment took effect.
                db.getPlugin().getLogger().warning("Failed to assign player role: " + e.getMessage());
            } finally {
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] assignPlayerRole autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }

    /** Create a new role. Returns the new row's id, or -1 on failure. */
    public static int createRoleEntry(DatabaseManager db, String name, String displayName,
                                       String prefix, String chatColor, String nameColor, int weight,
                                       boolean pvpEnabled, boolean buildProtected, boolean creativeMode,
                                       boolean canFly, boolean mobProtected, boolean envProtected,
                                       boolean explosionProtected, boolean magicProtected,
                                       boolean keepInventory, boolean showInChat, boolean showInTab,
                                       boolean showInNameplate, boolean showInDeath, boolean isAdmin,
                                       boolean canUseMobEggs, boolean canUseWarps, String gamemode,
                                       boolean canPlaceBlocks, boolean canBreakBlocks,
                                       boolean canOpenContainers, boolean canAttackMobs,
                                       boolean canAttackPlayers, boolean canPickupItems,
                                       boolean canDropItems, boolean canChat, boolean canUseCommands) {
        synchronized (db.getConnection()) {
            // Placeholders 1 to 32 must match the column list one to one: five text columns,
            // weight at 6, sixteen flags at 7 to 22, gamemode at 23, then nine flags at 24 to 32.
            // Adding a column means adding a question mark and shifting every later index.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_roles (name, display_name, prefix, chat_color, name_color, weight, " +
                    "pvp_enabled, build_protected, creative_mode, can_fly, mob_protected, env_protected, " +
                    "explosion_protected, magic_protected, keep_inventory, show_in_chat, show_in_tab, " +
                    "show_in_nameplate, show_in_death, is_admin, can_use_mob_eggs, can_use_warps, " +
                    "gamemode, can_place_blocks, can_break_blocks, can_open_containers, " +
                    "can_attack_mobs, can_attack_players, can_pickup_items, can_drop_items, " +
                    "can_chat, can_use_commands) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, name);
                ps.setString(2, displayName);
                ps.setString(3, prefix);
                ps.setString(4, chatColor);
                ps.setString(5, nameColor);
                ps.setInt(6, weight);
                ps.setBoolean(7, pvpEnabled);
                ps.setBoolean(8, buildProtected);
                ps.setBoolean(9, creativeMode);
                ps.setBoolean(10, canFly);
                ps.setBoolean(11, mobProtected);
                ps.setBoolean(12, envProtected);
                ps.setBoolean(13, explosionProtected);
                ps.setBoolean(14, magicProtected);
                ps.setBoolean(15, keepInventory);
                ps.setBoolean(16, showInChat);
                ps.setBoolean(17, showInTab);
                ps.setBoolean(18, showInNameplate);
                ps.setBoolean(19, showInDeath);
                ps.setBoolean(20, isAdmin);
                ps.setBoolean(21, canUseMobEggs);
                ps.setBoolean(22, canUseWarps);
                // A null gamemode is stored as the text inherit, so this column never receives
                // NULL from here.
                ps.setString(23, gamemode != null ? gamemode : "inherit");
                ps.setBoolean(24, canPlaceBlocks);
                ps.setBoolean(25, canBreakBlocks);
                ps.setBoolean(26, canOpenContainers);
                ps.setBoolean(27, canAttackMobs);
                ps.setBoolean(28, canAttackPlayers);
                ps.setBoolean(29, canPickupItems);
                ps.setBoolean(30, canDropItems);
                ps.setBoolean(31, canChat);
                ps.setBoolean(32, canUseCommands);
                // A rejected insert, for example one that breaks a table constraint, throws here
                // and ends in the catch, giving -1.
                ps.executeUpdate();
                // The id comes only from the driver's generated-keys result. If that is empty, the
                // row is still inserted but the method falls through to -1.
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) return keys.getInt(1);
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to create role: " + e.getMessage());
            }
            // Reached both after an SQLException and when no generated key came back.
            return -1;
        }
    }

    /**
     * Update an entire ns_roles row by name. Returns true if the row
     * existed and was updated, false on no-match or any failure.
     */
    public static boolean updateRoleEntry(DatabaseManager db, String name, String displayName,
                                           String prefix, String chatColor, String nameColor, int weight,
                                           boolean pvpEnabled, boolean buildProtected, boolean creativeMode,
                                           boolean canFly, boolean mobProtected, boolean envProtected,
                                           boolean explosionProtected, boolean magicProtected,
                                           boolean keepInventory, boolean showInChat, boolean showInTab,
                                           boolean showInNameplate, boolean showInDeath, boolean isAdmin,
                                           boolean canUseMobEggs, boolean canUseWarps, String gamemode,
                                           boolean canPlaceBlocks, boolean canBreakBlocks,
                                           boolean canOpenContainers, boolean canAttackMobs,
                                           boolean canAttackPlayers, boolean canPickupItems,
                                           boolean canDropItems, boolean canChat, boolean canUseCommands) {
        synchronized (db.getConnection()) {
            // The columns match createRoleEntry except name, which moves to the WHERE clause as
            // parameter 32. Every setter here is therefore one index lower than its insert
            // counterpart: weight is 5 here and 6 there. A role cannot be renamed through this
            // method.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE ns_roles SET display_name=?, prefix=?, chat_color=?, name_color=?, " +
                    "weight=?, pvp_enabled=?, build_protected=?, creative_mode=?, can_fly=?, " +
                    "mob_protected=?, env_protected=?, explosion_protected=?, magic_protected=?, " +
                    "keep_inventory=?, show_in_chat=?, show_in_tab=?, show_in_nameplate=?, " +
                    "show_in_death=?, is_admin=?, can_use_mob_eggs=?, can_use_warps=?, gamemode=?, " +
                    "can_place_blocks=?, can_break_blocks=?, can_open_containers=?, " +
                    "can_attack_mobs=?, can_attack_players=?, can_pickup_items=?, can_drop_items=?, " +
                    "can_chat=?, can_use_commands=? " +
                    "WHERE name=?")) {
                ps.setString(1, displayName);
                ps.setString(2, prefix);
                ps.setString(3, chatColor);
                ps.setString(4, nameColor);
                ps.setInt(5, weight);
                ps.setBoolean(6, pvpEnabled);
                ps.setBoolean(7, buildProtected);
                ps.setBoolean(8, creativeMode);
                ps.setBoolean(9, canFly);
                ps.setBoolean(10, mobProtected);
                ps.setBoolean(11, envProtected);
                ps.setBoolean(12, explosionProtected);
                ps.setBoolean(13, magicProtected);
                ps.setBoolean(14, keepInventory);
                ps.setBoolean(15, showInChat);
                ps.setBoolean(16, showInTab);
                ps.setBoolean(17, showInNameplate);
                ps.setBoolean(18, showInDeath);
                ps.setBoolean(19, isAdmin);
                ps.setBoolean(20, canUseMobEggs);
                ps.setBoolean(21, canUseWarps);
                // Passing null overwrites a stored gamemode with inherit rather than leaving the
                // stored value unchanged.
                ps.setString(22, gamemode != null ? gamemode : "inherit");
                ps.setBoolean(23, canPlaceBlocks);
                ps.setBoolean(24, canBreakBlocks);
                ps.setBoolean(25, canOpenContainers);
                ps.setBoolean(26, canAttackMobs);
                ps.setBoolean(27, canAttackPlayers);
                ps.setBoolean(28, canPickupItems);
                ps.setBoolean(29, canDropItems);
                ps.setBoolean(30, canChat);
                ps.setBoolean(31, canUseCommands);
                ps.setString(32, name);
                // Any positive count means the name matched. A count of 0 and a caught
                // SQLException both return false.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to update role: " + e.getMessage());
                return false;
            }
        }
    }

    /** Delete a non-default role. */
    public static boolean deleteRoleEntry(DatabaseManager db, String name) {
        synchronized (db.getConnection()) {
            // The is_default = 0 condition makes deleting the default role match no row, so that
            // case returns false just like an unknown name. Assignment rows in ns_player_roles
            // that point at the deleted id are not touched by this statement.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_roles WHERE name = ? AND is_default = 0")) {
                ps.setString(1, name);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to delete role: " + e.getMessage());
                return false;
            }
        }
    }

    /** Audit log writer. Best-effort — failure logged but not propagated. */
    public static void logRoleAudit(DatabaseManager db, String actor, String action, String targetUuid,
            String roleName, String details) {
        // Null arguments bind SQL NULL. Whether the insert then succeeds depends on the table's
        // constraints, and a failure is only logged.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_role_audit (actor, action, target_uuid, role_name, details) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, actor);
                ps.setString(2, action);
                ps.setString(3, targetUuid);
                ps.setString(4, roleName);
                ps.setString(5, details);
                // No id or timestamp is set here. getRoleAuditLog orders by the id the table
                // assigns, so insertion order is what makes newest-first.
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to log role audit: " + e.getMessage());
            }
        }
    }

    /** Recent audit entries, newest first + capped at {@code limit}. */
    public static List<Map<String, Object>> getRoleAuditLog(DatabaseManager db, int limit) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM ns_role_audit ORDER BY id DESC LIMIT ?")) {
                // limit is bound as a parameter. SQLite treats a negative LIMIT as no limit, so -1
                // returns every entry and 0 returns none.
                ps.setInt(1, limit);
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get role audit log: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /** All currently-assigned non-expired player→role rows joined with role metadata. */
    public static List<Map<String, Object>> getPlayersWithRoles(DatabaseManager db) {
        synchronized (db.getConnection()) {
            // Uses the same expiry test as getPlayerRoleData, but returns every live assignment
            // rather than one per player. Role columns are renamed to role_name and role_display,
            // and rows are sorted by weight descending and then by player name, so players of the
            // same role come out alphabetically.
            try (Statement stmt = db.getConnection().createStatement();
                    ResultSet rs = stmt.executeQuery(
                            "SELECT pr.player_uuid, pr.player_name, pr.assigned_at, " +
                            "r.name as role_name, r.display_name as role_display, r.chat_color, r.weight " +
                            "FROM ns_player_roles pr " +
                            "JOIN ns_roles r ON pr.role_id = r.id " +
                            "WHERE pr.expires_at IS NULL OR pr.expires_at > datetime('now') " +
                            "ORDER BY r.weight DESC, pr.player_name ASC")) {
                return db.resultSetToList(rs);
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get players with roles: " + e.getMessage());
                return new ArrayList<>();
            }
        }
    }

    /** Look up a player UUID by their most-recent seen-name. Returns null if never seen. */
    public static String getPlayerUuidByName(DatabaseManager db, String name) {
        synchronized (db.getConnection()) {
            // LOWER on both sides makes the match case-insensitive. ORDER BY id DESC with LIMIT 1
            // picks the newest session row, so if two players have used the same name, the one
            // seen most recently wins.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT uuid FROM player_sessions WHERE LOWER(name) = LOWER(?) ORDER BY id DESC LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getString("uuid");
                }
            } catch (SQLException e) {
                // Both a failure and no match return null. The looked-up name is included in the
                // log line.
                db.getPlugin().getLogger().warning("Failed to look up UUID for " + name + ": " + e.getMessage());
            }
            return null;
        }
    }

    /** Map of role-name → currently-assigned player count. */
    public static Map<String, Integer> getRolePlayerCounts(DatabaseManager db) {
        // Created outside the lock and returned after it. If reading fails partway, the map keeps
        // the entries read before the error.
        Map<String, Integer> counts = new HashMap<>();
        synchronized (db.getConnection()) {
            // The LEFT JOIN keeps roles that have no live assignment. COUNT(pr.player_uuid) skips
            // the NULLs those roles produce, so such a role maps to 0 rather than 1. The expiry
            // test sits in the ON clause; in WHERE it would drop roles whose only assignments are
            // expired.
            try (Statement stmt = db.getConnection().createStatement();
                    ResultSet rs = stmt.executeQuery(
                            "SELECT r.name, COUNT(pr.player_uuid) as cnt " +
                            "FROM ns_roles r " +
                            "LEFT JOIN ns_player_roles pr ON r.id = pr.role_id " +
                            "AND (pr.expires_at IS NULL OR pr.expires_at > datetime('now')) " +
                            "GROUP BY r.name")) {
                while (rs.next()) {
                    // Grouping is by name, so roles that share a name are counted together under
                    // one key.
                    counts.put(rs.getString("name"), rs.getInt("cnt"));
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("Failed to get role player counts: " + e.getMessage());
            }
        }
        return counts;
    }

}
