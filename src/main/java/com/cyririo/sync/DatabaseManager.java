package com.cyririo.sync;

import com.cyririo.sync.db.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * SQLite storage: one shared connection to {@code <data folder>/novasync.db} (WAL, auto-commit).
 * The connection object is also the lock every query holds. The schema comes from
 * {@link SchemaInit}; the queries live in the {@code db/*Dao} helpers this class hands on to.
 */
public final class DatabaseManager {

    private final NovaSyncPlugin plugin;
    private final Connection connection;
    /** Effective dashboard permissions per admin id, until invalidated. */
    private final Map<Long, Set<String>> permissionCache = new ConcurrentHashMap<>();
    /** Bumped on every invalidation; guarded by {@code permissionCache}. */
    private long permissionGeneration;

    public DatabaseManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        File dataDir = plugin.getDataFolder();
        // mkdirs reports failure only through its return value. If the folder is still missing,
        // opening the file below fails and lands in the catch.
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        // Declared outside the try so the connection reaches the final field even when a later
        // step throws.
        Connection conn = null;
        try {
            // Loads the SQLite JDBC driver so DriverManager can resolve the URL. If the class is
            // absent, the exception is caught and the connection stays null.
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dataDir, "novasync.db").getAbsolutePath());
            try (Statement st = conn.createStatement()) {
                // SQLite records WAL mode in the database file, so it survives later opens. It is
                // set before the schema step, so the schema writes already use it.
                st.execute("PRAGMA journal_mode=WAL");
            }
            // Every table exists before the admin schema and the boot migrations run.
            SchemaInit.init(plugin, conn);
            // Reached only when the schema step completed without throwing.
            plugin.getLogger().info("[DB] SQLite ready (novasync.db, WAL)");
        } catch (Exception e) {
            // A failed schema step keeps the open connection; a failed open leaves it null.
            plugin.getLogger().severe("[DB] init failed: " + e.getMessage());
        }
        // The final field is assigned exactly once, after the try, a point that both the success
        // path and the catch path reach.
        this.connection = conn;
    }

    /** The one shared connection; never replaced. Null only if it could not be opened. */
    public Connection getConnection() { return connection; }

    public JavaPlugin getPlugin() { return plugin; }

    public void close() {
        if (connection == null) return;
        // Taking the lock waits for any query in progress to finish before the connection closes.
        // The field is not cleared, so calls made after this reach a closed connection and end up
        // in their own catch blocks.
        synchronized (connection) {
            try {
                connection.close();
            } catch (SQLException e) {
                plugin.getLogger().warning("[DB] close failed: " + e.getMessage());
            }
        }
    }

    /** Reads every row into a map keyed by column label, then closes the result set. */
    public List<Map<String, Object>> resultSetToList(ResultSet rs) throws SQLException {
        // An empty result gives an empty list, never null.
        List<Map<String, Object>> rows = new ArrayList<>();
        // Try-with-resources on the passed result set closes it even when reading throws, so
        // callers must not use it afterwards.
        try (rs) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            while (rs.next()) {
                // LinkedHashMap keeps the SELECT column order. Two columns with the same label
                // collapse to one entry, and the later column wins.
                Map<String, Object> row = new LinkedHashMap<>();
                // Column labels honour AS aliases, so rows are keyed by the alias the caller
                // selected. JDBC column indexes start at 1.
                for (int i = 1; i <= n; i++) row.put(md.getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    // ── Schema flags (ns_schema_flags) ──

    public boolean hasSchemaFlag(String name) {
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM ns_schema_flags WHERE name = ?")) {
                ps.setString(1, name);
                // Only the existence of a row matters; SELECT 1 carries no data.
                try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
            } catch (SQLException e) {
                plugin.getLogger().warning("[DB] hasSchemaFlag(" + name + ") failed: " + e.getMessage());
                // A failed lookup reads the same as a missing flag, so a caller gating a one-time
                // step on this would run that step again.
                return false;
            }
        }
    }

    /** Neither commits nor touches auto-commit, so it joins a caller's open transaction. */
    public void setSchemaFlag(String name) {
        synchronized (connection) {
            // OR IGNORE turns a constraint conflict into a silent no-op rather than an exception.
            try (PreparedStatement ps = connection.prepareStatement("INSERT OR IGNORE INTO ns_schema_flags (name) VALUES (?)")) {
                ps.setString(1, name);
                ps.executeUpdate();
            } catch (SQLException e) {
                // Failures are logged and swallowed, so the caller cannot tell that the flag was
                // not stored.
                plugin.getLogger().warning("[DB] setSchemaFlag(" + name + ") failed: " + e.getMessage());
            }
        }
    }

    // ── Economy ledger (ns_economy_ledger) ──

    public void recordLedger(String source, String actorUuid, String actorName, String targetUuid,
                             String targetName, double amount, String direction, String details) {
        insert("Ledger", "INSERT INTO ns_economy_ledger (source, actor_uuid, actor_name, target_uuid, target_name, amount, direction, details) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", source, actorUuid, actorName, targetUuid, targetName, amount, direction, details);
    }

    /** Row count under the same filters as {@link LedgerDao#getLedger}. */
    public long countLedger(String sourceFilter, String playerFilter, String directionFilter) {
        // WHERE 1=1 lets every optional filter start with AND, whichever of them are present.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ns_economy_ledger WHERE 1=1");
        // Parameters are added in the same order their placeholders are appended, and a new filter
        // must keep the two in step.
        List<String> params = new ArrayList<>();
        // A null or empty filter is left out entirely, so with all three empty every row is
        // counted.
        if (sourceFilter != null && !sourceFilter.isEmpty()) {
            sql.append(" AND source = ?"); params.add(sourceFilter);
        }
        if (playerFilter != null && !playerFilter.isEmpty()) {
            sql.append(" AND (actor_name LIKE ? OR target_name LIKE ?)");
            // The player filter is a substring match on either name and is bound twice, once per
            // placeholder. Example: "ab" binds "%ab%" as parameters 1 and 2, or as 2 and 3 when a
            // source filter comes first. SQLite's LIKE ignores ASCII case by default.
            params.add("%" + playerFilter + "%"); params.add("%" + playerFilter + "%");
        }
        if (directionFilter != null && !directionFilter.isEmpty()) {
            sql.append(" AND direction = ?"); params.add(directionFilter);
        }
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                // Every filter value is a string, so setString covers all placeholders.
                for (int i = 0; i < params.size(); i++) ps.setString(i + 1, params.get(i));
                // COUNT(*) always returns one row; the 0 covers only an empty result.
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0; }
            } catch (SQLException e) {
                plugin.getLogger().warning("[Ledger] count failed: " + e.getMessage());
                // A failed count reports 0, the same as a filter that matches nothing.
                return 0;
            }
        }
    }

    // ── Ban history (ns_ban_history) ──

    public void recordBanHistory(String targetName, String targetUuid, String action, String reason,
                                 String duration, String punisher, String region, String sourceNode) {
        // The short form stores a null admin_note.
        recordBanHistory(targetName, targetUuid, action, reason, duration, punisher, region, sourceNode, null);
    }

    /** Written before returning: callers update the newest row right after. issued_at is epoch ms. */
    public void recordBanHistory(String targetName, String targetUuid, String action, String reason,
                                 String duration, String punisher, String region, String sourceNode, String adminNote) {
        // issued_at is taken from the clock here, not from the caller, so it marks when the row
        // was written.
        insert("BanHistory", "INSERT INTO ns_ban_history (target_name, target_uuid, action, reason, duration, punisher, region, source_node, issued_at, admin_note) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", targetName, targetUuid, action, reason, duration, punisher, region, sourceNode,
            System.currentTimeMillis(), adminNote);
    }

    /** One INSERT with {@code values} bound in order; a failure is logged as "[tag] write failed". */
    private void insert(String tag, String sql, Object... values) {
        // Holding the connection lock keeps this statement from interleaving with another thread's
        // work on the shared connection.
        synchronized (connection) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // Values bind by position from 1, and their count must equal the number of
                // placeholders. setObject lets the driver choose the SQL type from each Java
                // value.
                for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
                ps.executeUpdate();
            } catch (SQLException e) {
                // The exception is not rethrown, so every public write built on this fails
                // silently apart from the log line.
                plugin.getLogger().warning("[" + tag + "] write failed: " + e.getMessage());
            }
        }
    }

    // ── Dashboard permissions ──

    /**
     * The admin's role name → dashboard_custom_roles → dashboard_role_permissions. An inactive or
     * unknown admin gets an empty set; with notifications not allowed the notifications.self.*
     * keys drop out. Cached per admin until invalidated.
     */
    public Set<String> getEffectivePermissions(long adminId) {
        // Lock-free fast path. The map is concurrent, so a hit skips both the generation lock and
        // the connection lock.
        Set<String> cached = permissionCache.get(adminId);
        if (cached != null) return cached;
        long generation;
        // Snapshot the generation before querying, so an invalidation that lands while the query
        // runs can be detected afterwards.
        synchronized (permissionCache) { generation = permissionGeneration; }
        // The HashSet collapses a key granted through more than one matching row.
        Set<String> perms = new HashSet<>();
        // The generation lock is released before the connection lock is taken and retaken after
        // it, so neither lock is held while waiting for the other.
        synchronized (connection) {
            // The role name is matched case-insensitively, so "Admin" and "admin" resolve to the
            // same custom role, and several matching roles pool their keys. A null
            // notifications_allowed counts as allowed; only an explicit 0 removes the
            // notifications.self.* keys. An inactive or unknown admin matches no row and yields an
            // empty set.
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT p.permission_key FROM dashboard_admins a "
                    + "JOIN dashboard_custom_roles r ON r.name = a.role COLLATE NOCASE "
                    + "JOIN dashboard_role_permissions p ON p.role_id = r.id "
                    + "WHERE a.id = ? AND a.active = 1 "
                    + "AND NOT (COALESCE(a.notifications_allowed, 1) = 0 AND p.permission_key LIKE 'notifications.self.%')")) {
                ps.setLong(1, adminId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) perms.add(rs.getString(1));
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[DB] getEffectivePermissions(" + adminId + ") failed: " + e.getMessage());
                // A failure returns an empty set and stores nothing, so the next call queries
                // again rather than serving a cached denial.
                return Collections.emptySet();
            }
        }
        // Unmodifiable because the cache hands this same instance to every later caller.
        Set<String> result = Collections.unmodifiableSet(perms);
        synchronized (permissionCache) {
            // Cache only if no invalidation happened since the snapshot; otherwise the set may
            // predate a role or permission change, so it is returned once but not kept. Example:
            // generation 4 is read, an invalidation bumps it to 5 mid-query, 4 != 5, so nothing is
            // stored and the next call reloads.
            if (generation == permissionGeneration) permissionCache.put(adminId, result);
        }
        return result;
    }

    public void invalidatePermissionCache(long adminId) {
        // Bumping the shared generation also stops any in-flight load for another admin from
        // caching its result. That costs a reload later but never keeps a stale set.
        synchronized (permissionCache) { permissionGeneration++; permissionCache.remove(adminId); }
    }

    public void invalidateAllPermissionCaches() {
        // Clearing also bumps the generation, so loads already running when this is called discard
        // their results instead of refilling the cache.
        synchronized (permissionCache) { permissionGeneration++; permissionCache.clear(); }
    }

    // AchievementDao
    public boolean grantAchievement(String playerUuid, String playerName, String achievementId, double reward) { return AchievementDao.grantAchievement(this, playerUuid, playerName, achievementId, reward); }

    // AdminDao
    public void logDashboardAudit(Long adminId, String adminUsername, String action, String target, String details, String ip) { AdminDao.logDashboardAudit(this, adminId, adminUsername, action, target, details, ip); }
    public List<Map<String, Object>> getDashboardAuditLog(String actionFilter, Long adminIdFilter, String searchFilter, Long fromMs, Long toMs, int limit, int offset) { return AdminDao.getDashboardAuditLog(this, actionFilter, adminIdFilter, searchFilter, fromMs, toMs, limit, offset); }
    public long countDashboardAuditRows(String actionFilter, Long adminIdFilter, String searchFilter, Long fromMs, Long toMs) { return AdminDao.countDashboardAuditRows(this, actionFilter, adminIdFilter, searchFilter, fromMs, toMs); }
    public List<Map<String, Object>> getDashboardAuditActionCounts() { return AdminDao.getDashboardAuditActionCounts(this); }
    public List<Map<String, Object>> getDashboardAuditDistinctAdmins() { return AdminDao.getDashboardAuditDistinctAdmins(this); }
    public List<Map<String, Object>> getRecentLoginHistory(long adminId, int limit) { return AdminDao.getRecentLoginHistory(this, adminId, limit); }
    public List<Map<String, Object>> getAdminSessions(long adminId) { return AdminDao.getAdminSessions(this, adminId); }
    public boolean revokeDashboardSession(String token) { return AdminDao.revokeDashboardSession(this, token); }
    public int revokeAllOtherSessions(long adminId, String keepToken) { return AdminDao.revokeAllOtherSessions(this, adminId, keepToken); }
    public boolean updateAdminUsername(long adminId, String newUsername) { return AdminDao.updateAdminUsername(this, adminId, newUsername); }
    public int purgeExpiredAuditRows(int retentionDays) { return AdminDao.purgeExpiredAuditRows(this, retentionDays); }

    // AdminNoteDao
    public void trackNameHistory(String uuid, String name) { AdminNoteDao.trackNameHistory(this, uuid, name); }

    // AntiCheatDao
    public void logAnticheatAlert(String player, String detectionType, String evidence, String severity, int offenseNum, String action) { AntiCheatDao.logAnticheatAlert(this, player, detectionType, evidence, severity, offenseNum, action); }
    public int forgetAlert(long alertId, String player, String detectionType, boolean wipePlayerType) { return AntiCheatDao.forgetAlert(this, alertId, player, detectionType, wipePlayerType); }
    public List<Map<String, Object>> getForgottenAlerts(int limit) { return AntiCheatDao.getForgottenAlerts(this, limit); }
    public List<Map<String, Object>> getRecentAlerts(int limit) { return AntiCheatDao.getRecentAlerts(this, limit); }
    public Map<String, Integer> getOffenseCounts(String playerName) { return AntiCheatDao.getOffenseCounts(this, playerName); }
    public int clearAnticheatAlerts(String playerName) { return AntiCheatDao.clearAnticheatAlerts(this, playerName); }
    public void saveXrayStats(String uuid, int oreCount, int stoneCount) { AntiCheatDao.saveXrayStats(this, uuid, oreCount, stoneCount); }
    public int[] loadXrayStats(String uuid) { return AntiCheatDao.loadXrayStats(this, uuid); }
    public void clearXrayStats(String uuid) { AntiCheatDao.clearXrayStats(this, uuid); }
    public void flagChatMessage(String uuid, String name, String message, String category, boolean autoMuted) { AntiCheatDao.flagChatMessage(this, uuid, name, message, category, autoMuted); }
    public List<Map<String, Object>> getFlaggedMessages(int limit) { return AntiCheatDao.getFlaggedMessages(this, limit); }
    public int getPlayerFlagCount(String uuid) { return AntiCheatDao.getPlayerFlagCount(this, uuid); }
    public void markFlagsReviewed(String uuid) { AntiCheatDao.markFlagsReviewed(this, uuid); }

    // AuditDao
    public void logAudit(String actor, String action, String target, String details, String ip) { AuditDao.logAudit(this, actor, action, target, details, ip); }

    // BackupDao
    public Map<String, Object> getBackupConfig() { return BackupDao.getBackupConfig(this); }
    public void logBackup(String filename, long sizeBytes, String type, String tier, String worlds, long durationMs, boolean isProtected, boolean verified, String verificationNote) { BackupDao.logBackup(this, filename, sizeBytes, type, tier, worlds, durationMs, isProtected, verified, verificationNote); }
    public List<Map<String, Object>> getBackupHistory(int limit) { return BackupDao.getBackupHistory(this, limit); }
    public void deleteBackupRecord(String filename) { BackupDao.deleteBackupRecord(this, filename); }

    // EconomyDao
    public boolean recordPendingDeposit(String targetUuid, String targetName, double amount, String fromName, String fromNode, long tsMs) { return EconomyDao.recordPendingDeposit(this, targetUuid, targetName, amount, fromName, fromNode, tsMs); }
    public List<double[]> consumePendingDepositsAmounts(String targetUuid, List<String> outFromNames) { return EconomyDao.consumePendingDepositsAmounts(this, targetUuid, outFromNames); }
    public List<Map<String, Object>> getAllPendingDeposits(int limit) { return EconomyDao.getAllPendingDeposits(this, limit); }
    public String findPlayerUuidByName(String name) { return EconomyDao.findPlayerUuidByName(this, name); }
    public List<Map<String, Object>> getLedgerSourceTotalsForPlayer(String uuid) { return EconomyDao.getLedgerSourceTotalsForPlayer(this, uuid); }
    public List<Map<String, Object>> getRecentLedgerForPlayer(String uuid, int limit) { return EconomyDao.getRecentLedgerForPlayer(this, uuid, limit); }

    // FrozenDao
    public void addFrozenPlayer(String uuid, String frozenBy) { FrozenDao.addFrozenPlayer(this, uuid, frozenBy); }
    public void removeFrozenPlayer(String uuid) { FrozenDao.removeFrozenPlayer(this, uuid); }
    public Set<UUID> getFrozenPlayerUuids() { return FrozenDao.getFrozenPlayerUuids(this); }

    // GroupDao
    public long insertGroup(String name, String leaderUuid, String description, long createdAtMs) { return GroupDao.insertGroup(this, name, leaderUuid, description, createdAtMs); }
    public GroupManager.Group getGroupById(long id) { return GroupDao.getGroupById(this, id); }
    public GroupManager.Group getGroupByName(String name) { return GroupDao.getGroupByName(this, name); }
    public GroupManager.Group getGroupForPlayer(String playerUuid) { return GroupDao.getGroupForPlayer(this, playerUuid); }
    public List<GroupManager.Group> listAllGroups() { return GroupDao.listAllGroups(this); }
    public List<GroupManager.Member> listGroupMembers(long groupId) { return GroupDao.listGroupMembers(this, groupId); }
    public void insertGroupMember(long groupId, String playerUuid, String playerName, String role, long joinedAtMs) { GroupDao.insertGroupMember(this, groupId, playerUuid, playerName, role, joinedAtMs); }
    public boolean deleteGroupMember(long groupId, String playerUuid) { return GroupDao.deleteGroupMember(this, groupId, playerUuid); }
    public boolean deleteGroupCascade(long groupId) { return GroupDao.deleteGroupCascade(this, groupId); }
    public void insertGroupInvite(long groupId, String invitedUuid, String invitedByUuid, String invitedByName, long createdAtMs, long expiresAtMs) { GroupDao.insertGroupInvite(this, groupId, invitedUuid, invitedByUuid, invitedByName, createdAtMs, expiresAtMs); }
    public Long getGroupInviteExpiry(long groupId, String invitedUuid) { return GroupDao.getGroupInviteExpiry(this, groupId, invitedUuid); }
    public boolean hasPendingGroupInvite(long groupId, String invitedUuid, long nowMs) { return GroupDao.hasPendingGroupInvite(this, groupId, invitedUuid, nowMs); }
    public List<GroupManager.Invite> listGroupInvitesFor(String invitedUuid, long nowMs) { return GroupDao.listGroupInvitesFor(this, invitedUuid, nowMs); }
    public boolean deleteGroupInvite(long groupId, String invitedUuid) { return GroupDao.deleteGroupInvite(this, groupId, invitedUuid); }

    // HomeDao
    public int countHomesForPlayer(String playerUuid) { return HomeDao.countHomesForPlayer(this, playerUuid); }
    public PlayerHomeManager.Home getHome(String playerUuid, String homeName) { return HomeDao.getHome(this, playerUuid, homeName); }
    public List<PlayerHomeManager.Home> listHomesForPlayer(String playerUuid) { return HomeDao.listHomesForPlayer(this, playerUuid); }
    public List<PlayerHomeManager.Home> listAllHomes() { return HomeDao.listAllHomes(this); }
    public void insertHome(PlayerHomeManager.Home h) { HomeDao.insertHome(this, h); }
    public boolean deleteHome(String playerUuid, String homeName) { return HomeDao.deleteHome(this, playerUuid, homeName); }
    public PlayerHomeManager.Home getHomeBySign(int signX, int signY, int signZ, String world) { return HomeDao.getHomeBySign(this, signX, signY, signZ, world); }
    public boolean updateHomeProtection(String playerUuid, String homeName, int protectionRadius, String protectionPermsJson, boolean protectionInheritGroup) { return HomeDao.updateHomeProtection(this, playerUuid, homeName, protectionRadius, protectionPermsJson, protectionInheritGroup); }

    // IdentityDao
    public void trackPlayerIdentity(String uuid, String name, String ip, String hardwareId, String clientVersion, String platform) { IdentityDao.trackPlayerIdentity(this, uuid, name, ip, hardwareId, clientVersion, platform); }
    public String queryJson(String sql, String param) { return IdentityDao.queryJson(this, sql, param); }
    public void startPlayerSessionWithIp(String uuid, String name, String ip) { IdentityDao.startPlayerSessionWithIp(this, uuid, name, ip); }
    public List<Map<String, Object>> getDistinctPlayerNameUuids() { return IdentityDao.getDistinctPlayerNameUuids(this); }
    public void recordNameCollision(String joinedUuid, String joinedName, String collidesWithUuid, String collidesWithName, String effectiveName) { IdentityDao.recordNameCollision(this, joinedUuid, joinedName, collidesWithUuid, collidesWithName, effectiveName); }
    public List<Map<String, Object>> listRecentNameCollisions(int limit, boolean onlyUnreviewed) { return IdentityDao.listRecentNameCollisions(this, limit, onlyUnreviewed); }
    public boolean markNameCollisionReviewed(long id) { return IdentityDao.markNameCollisionReviewed(this, id); }

    // InviteDao
    public boolean createInvite(String token, String passwordHash, String passwordSalt, int iterations, long expiresAtMs, String createdBy, String note) { return InviteDao.createInvite(this, token, passwordHash, passwordSalt, iterations, expiresAtMs, createdBy, note); }
    public List<Map<String, Object>> listInvites() { return InviteDao.listInvites(this); }
    public boolean deleteInvite(String token) { return InviteDao.deleteInvite(this, token); }

    // LedgerDao
    public List<Map<String, Object>> getTodaysTopEarnersFromLedger(int limit) { return LedgerDao.getTodaysTopEarnersFromLedger(this, limit); }
    public List<Map<String, Object>> getLedger(String sourceFilter, String playerFilter, String directionFilter, int limit, int offset) { return LedgerDao.getLedger(this, sourceFilter, playerFilter, directionFilter, limit, offset); }
    public List<Map<String, Object>> getLedgerSourceTotals(int lastHours) { return LedgerDao.getLedgerSourceTotals(this, lastHours); }
    public List<Map<String, Object>> getLedgerTimeSeries(int hours, int bucketMinutes) { return LedgerDao.getLedgerTimeSeries(this, hours, bucketMinutes); }

    // MaintenanceDao
    public Map<String, Object> runMaintenance(int serverEventsDays, int anticheatDays, int playerSessionsDays, int auditDays, boolean vacuum) { return MaintenanceDao.runMaintenance(this, serverEventsDays, anticheatDays, playerSessionsDays, auditDays, vacuum); }

    // MigrationDao
    public int fixDefaultNameplateVisibility() { return MigrationDao.fixDefaultNameplateVisibility(this); }
    public void runOwnerRbacMigrationV1() { MigrationDao.runOwnerRbacMigrationV1(this); }
    public void refreshPermissionCatalog() { MigrationDao.refreshPermissionCatalog(this); }
    public void runRolesPermissionSplitMigration() { MigrationDao.runRolesPermissionSplitMigration(this); }
    public void runRolesIsBuiltinMigration() { MigrationDao.runRolesIsBuiltinMigration(this); }

    // PlayerPrefsDao
    public boolean getAllowTpa(UUID uuid) { return PlayerPrefsDao.getAllowTpa(this, uuid); }
    public void setAllowTpa(UUID uuid, boolean allow) { PlayerPrefsDao.setAllowTpa(this, uuid, allow); }
    public boolean getTpaAutoAccept(UUID uuid) { return PlayerPrefsDao.getTpaAutoAccept(this, uuid); }
    public void setTpaAutoAccept(UUID uuid, boolean autoAccept) { PlayerPrefsDao.setTpaAutoAccept(this, uuid, autoAccept); }
    public long getLastRtpMs(UUID uuid) { return PlayerPrefsDao.getLastRtpMs(this, uuid); }
    public void setLastRtpMs(UUID uuid, long ms) { PlayerPrefsDao.setLastRtpMs(this, uuid, ms); }

    // PlayerSnapshotDao
    public void savePlayerSnapshot(String uuid, String name, String inventory, String enderChest, int xpLevel, float xpProgress, String gamemode, double health, int food, float saturation, String roleName) { PlayerSnapshotDao.savePlayerSnapshot(this, uuid, name, inventory, enderChest, xpLevel, xpProgress, gamemode, health, food, saturation, roleName); }
    public Map<String, Object> getPlayerSnapshot(String uuid) { return PlayerSnapshotDao.getPlayerSnapshot(this, uuid); }
    public void deletePlayerSnapshot(String uuid) { PlayerSnapshotDao.deletePlayerSnapshot(this, uuid); }

    // RoleDao
    public List<Map<String, Object>> getAllRoles() { return RoleDao.getAllRoles(this); }
    public Map<String, Object> getPlayerRoleData(String uuid) { return RoleDao.getPlayerRoleData(this, uuid); }
    public boolean setDefaultRole(String roleName) { return RoleDao.setDefaultRole(this, roleName); }
    public void assignPlayerRole(String uuid, String playerName, int roleId, String assignedBy) { RoleDao.assignPlayerRole(this, uuid, playerName, roleId, assignedBy); }
    public int createRoleEntry(String name, String displayName, String prefix, String chatColor, String nameColor, int weight, boolean pvpEnabled, boolean buildProtected, boolean creativeMode, boolean canFly, boolean mobProtected, boolean envProtected, boolean explosionProtected, boolean magicProtected, boolean keepInventory, boolean showInChat, boolean showInTab, boolean showInNameplate, boolean showInDeath, boolean isAdmin, boolean canUseMobEggs, boolean canUseWarps, String gamemode, boolean canPlaceBlocks, boolean canBreakBlocks, boolean canOpenContainers, boolean canAttackMobs, boolean canAttackPlayers, boolean canPickupItems, boolean canDropItems, boolean canChat, boolean canUseCommands) { return RoleDao.createRoleEntry(this, name, displayName, prefix, chatColor, nameColor, weight, pvpEnabled, buildProtected, creativeMode, canFly, mobProtected, envProtected, explosionProtected, magicProtected, keepInventory, showInChat, showInTab, showInNameplate, showInDeath, isAdmin, canUseMobEggs, canUseWarps, gamemode, canPlaceBlocks, canBreakBlocks, canOpenContainers, canAttackMobs, canAttackPlayers, canPickupItems, canDropItems, canChat, canUseCommands); }
    public boolean updateRoleEntry(String name, String displayName, String prefix, String chatColor, String nameColor, int weight, boolean pvpEnabled, boolean buildProtected, boolean creativeMode, boolean canFly, boolean mobProtected, boolean envProtected, boolean explosionProtected, boolean magicProtected, boolean keepInventory, boolean showInChat, boolean showInTab, boolean showInNameplate, boolean showInDeath, boolean isAdmin, boolean canUseMobEggs, boolean canUseWarps, String gamemode, boolean canPlaceBlocks, boolean canBreakBlocks, boolean canOpenContainers, boolean canAttackMobs, boolean canAttackPlayers, boolean canPickupItems, boolean canDropItems, boolean canChat, boolean canUseCommands) { return RoleDao.updateRoleEntry(this, name, displayName, prefix, chatColor, nameColor, weight, pvpEnabled, buildProtected, creativeMode, canFly, mobProtected, envProtected, explosionProtected, magicProtected, keepInventory, showInChat, showInTab, showInNameplate, showInDeath, isAdmin, canUseMobEggs, canUseWarps, gamemode, canPlaceBlocks, canBreakBlocks, canOpenContainers, canAttackMobs, canAttackPlayers, canPickupItems, canDropItems, canChat, canUseCommands); }
    public boolean deleteRoleEntry(String name) { return RoleDao.deleteRoleEntry(this, name); }
    public void logRoleAudit(String actor, String action, String targetUuid, String roleName, String details) { RoleDao.logRoleAudit(this, actor, action, targetUuid, roleName, details); }
    public String getPlayerUuidByName(String name) { return RoleDao.getPlayerUuidByName(this, name); }

    // RoutingDao
    public String getPlayerRoutingRegion(String uuid) { return RoutingDao.getPlayerRoutingRegion(this, uuid); }

    // ShopDao
    public long upsertSignShop(String world, int x, int y, int z, String kind, String material, int quantity, double price, String createdBy) { return ShopDao.upsertSignShop(this, world, x, y, z, kind, material, quantity, price, createdBy); }
    public SignShop getSignShop(String world, int x, int y, int z) { return ShopDao.getSignShop(this, world, x, y, z); }
    public boolean deleteSignShop(String world, int x, int y, int z) { return ShopDao.deleteSignShop(this, world, x, y, z); }
    public List<Map<String, Object>> listAllSignShops() { return ShopDao.listAllSignShops(this); }
    public boolean deleteSignShopById(int id) { return ShopDao.deleteSignShopById(this, id); }
    public long upsertRewardSign(String world, int x, int y, int z, String label, double reward, String createdBy) { return ShopDao.upsertRewardSign(this, world, x, y, z, label, reward, createdBy); }
    public RewardSign getRewardSign(String world, int x, int y, int z) { return ShopDao.getRewardSign(this, world, x, y, z); }
    public int deleteRewardSign(String world, int x, int y, int z) { return ShopDao.deleteRewardSign(this, world, x, y, z); }
    public boolean claimRewardSign(long signId, String playerUuid, String playerName, double reward) { return ShopDao.claimRewardSign(this, signId, playerUuid, playerName, reward); }
    public boolean hasClaimedRewardSign(long signId, String playerUuid) { return ShopDao.hasClaimedRewardSign(this, signId, playerUuid); }
    public List<Map<String, Object>> listAllPlayerShops() { return ShopDao.listAllPlayerShops(this); }
    public long countPlayerShops(String search, String kind, String world) { return ShopDao.countPlayerShops(this, search, kind, world); }
    public List<Map<String, Object>> getPlayerShopsPaginated(String search, String kind, String world, String sortBy, String sortDir, int limit, int offset) { return ShopDao.getPlayerShopsPaginated(this, search, kind, world, sortBy, sortDir, limit, offset); }
    public List<String> getPlayerShopWorlds() { return ShopDao.getPlayerShopWorlds(this); }
    public int countPlayerShopsByOwner(String ownerUuid) { return ShopDao.countPlayerShopsByOwner(this, ownerUuid); }
    public long insertPlayerShop(String world, int signX, int signY, int signZ, int chestX, int chestY, int chestZ, String ownerUuid, String ownerName, String kind, String material, int quantity, double price) { return ShopDao.insertPlayerShop(this, world, signX, signY, signZ, chestX, chestY, chestZ, ownerUuid, ownerName, kind, material, quantity, price); }
    public PlayerShop getPlayerShopBySign(String world, int x, int y, int z) { return ShopDao.getPlayerShopBySign(this, world, x, y, z); }
    public PlayerShop getPlayerShopByChest(String world, int x, int y, int z) { return ShopDao.getPlayerShopByChest(this, world, x, y, z); }
    public boolean deletePlayerShop(String world, int signX, int signY, int signZ) { return ShopDao.deletePlayerShop(this, world, signX, signY, signZ); }
    public PlayerShop getPlayerShopById(long id) { return ShopDao.getPlayerShopById(this, id); }
    public boolean deletePlayerShopById(int id) { return ShopDao.deletePlayerShopById(this, id); }

    // StreakDao
    public boolean adminSetStreak(String uuid, String name, int newCurrent) { return StreakDao.adminSetStreak(this, uuid, name, newCurrent); }
    public List<Map<String, Object>> getTopStreaks(int limit) { return StreakDao.getTopStreaks(this, limit); }
    public Map<String, Object> getLoginStreak(String uuid) { return StreakDao.getLoginStreak(this, uuid); }
    public void upsertLoginStreak(String uuid, String name, int newStreak, long claimMs) { StreakDao.upsertLoginStreak(this, uuid, name, newStreak, claimMs); }

    // TelemetryDao
    public void logEvent(String type, String player, String details, int online) { TelemetryDao.logEvent(this, type, player, details, online); }
    public void recordTps(double tps1m, double tps5m, double tps15m, double mspt, int players, int entities, int memUsed, int memMax) { TelemetryDao.recordTps(this, tps1m, tps5m, tps15m, mspt, players, entities, memUsed, memMax); }
    public void endPlayerSession(String uuid) { TelemetryDao.endPlayerSession(this, uuid); }
    public void purgeOldData(int eventDays, int tpsDays) { TelemetryDao.purgeOldData(this, eventDays, tpsDays); }

    // TradeDao
    public void logTrade(String aUuid, String aName, String bUuid, String bName, double aMoney, double bMoney, String aItemsJson, String bItemsJson) { TradeDao.logTrade(this, aUuid, aName, bUuid, bName, aMoney, bMoney, aItemsJson, bItemsJson); }
    public List<Map<String, Object>> getRecentTrades(int limit) { return TradeDao.getRecentTrades(this, limit); }
    public List<Map<String, Object>> getTradeHistoryForPlayer(String uuid, int limit) { return TradeDao.getTradeHistoryForPlayer(this, uuid, limit); }

    // WarpDao
    public int countLocalWarps(String localNodeId) { return WarpDao.countLocalWarps(this, localNodeId); }
    public WarpManager.Warp getWarp(String name) { return WarpDao.getWarp(this, name); }
    public List<WarpManager.Warp> listWarps() { return WarpDao.listWarps(this); }
    public void insertWarp(WarpManager.Warp w) { WarpDao.insertWarp(this, w); }
    public boolean deleteWarp(String name) { return WarpDao.deleteWarp(this, name); }

    // WelcomeBookDao
    public void seedWelcomeBookChaptersV1() { WelcomeBookDao.seedWelcomeBookChaptersV1(this); }
    public void seedWelcomeBookChaptersV2() { WelcomeBookDao.seedWelcomeBookChaptersV2(this); }
    public void seedWelcomeBookChaptersV3() { WelcomeBookDao.seedWelcomeBookChaptersV3(this); }
    public void markReceivedWelcomeBook(UUID uuid) { WelcomeBookDao.markReceivedWelcomeBook(this, uuid); }
    public int getWelcomeBookVersionFor(UUID uuid) { return WelcomeBookDao.getWelcomeBookVersionFor(this, uuid); }
    public List<WelcomeBookChapter> listWelcomeBookChapters() { return WelcomeBookDao.listWelcomeBookChapters(this); }

    // WhitelistDao
    public void setWhitelistMeta(String uuid, String source, Long expiresAtMs, String addedBy) { WhitelistDao.setWhitelistMeta(this, uuid, source, expiresAtMs, addedBy); }
    public void setWhitelistExpiry(String uuid, Long expiresAtMs, String editedBy) { WhitelistDao.setWhitelistExpiry(this, uuid, expiresAtMs, editedBy); }
    public void removeWhitelistMeta(String uuid) { WhitelistDao.removeWhitelistMeta(this, uuid); }
    public Map<String, String[]> getAllWhitelistMeta() { return WhitelistDao.getAllWhitelistMeta(this); }
    public List<String> getExpiredWhitelistUuids() { return WhitelistDao.getExpiredWhitelistUuids(this); }
    public List<String[]> getRecentWhitelistAudit(int limit) { return WhitelistDao.getRecentWhitelistAudit(this, limit); }

    // ── Row types the DAOs build ──

    public record PlayerShop(long id, String world, int signX, int signY, int signZ,
                             int chestX, int chestY, int chestZ, String ownerUuid, String ownerName,
                             String kind, String material, int quantity, double price, String createdAt) {}

    public record SignShop(long id, String world, int x, int y, int z, String kind, String material,
                           int quantity, double price, String createdBy, String createdAt) {}

    public record RewardSign(long id, String world, int x, int y, int z, String label, double reward,
                             String createdBy, String createdAt) {}

    public record PluginOrigin(String pluginName, String modrinthSlug, String modrinthProjectId,
                               String versionId, String versionNumber, String jarFilename,
                               long installedAt, String installedBy) {}

    public record PendingInventoryChange(long id, String container, int slot, String itemJson, String actor) {}

    /** Read by field ({@code ch.enabled}, {@code ch.title}, {@code ch.body}), so not a record. */
    public static final class WelcomeBookChapter {
        public final long id;
        public final int ord;
        public final String title;
        public final String body;
        public final boolean enabled;
        public final boolean builtin;
        public final long lastEditedAt;
        /**
         * Boxed so it can hold null, unlike the primitive lastEditedAt.
         */
        public final Long lastEditedByAdminId;

        public WelcomeBookChapter(long id, int ord, String title, String body, boolean enabled,
                                  boolean builtin, long lastEditedAt, Long lastEditedByAdminId) {
            // All fields are final, so a chapter cannot change after construction.
            this.id = id; this.ord = ord; this.title = title; this.body = body; this.enabled = enabled;
            this.builtin = builtin; this.lastEditedAt = lastEditedAt; this.lastEditedByAdminId = lastEditedByAdminId;
        }
    }
}
