/*
 * Keeps role definitions and player-to-role assignments in two in-memory caches backed by
 * DatabaseManager, applies each role's effects to players, and copies changes to peer servers. The
 * constructor loads the roles, connects the LuckPerms bridge and, if pull mode is on, starts a
 * timer that pulls role state from peers. setPlayerRole is the path for every assignment: database
 * write, cache, LuckPerms, vanilla op, display callbacks on the main thread, then a publish to
 * peers. Role create, update and delete follow the same order of database write, cache refresh,
 * audit and broadcast. A fromNetwork flag is passed through each path so a change that came from a
 * peer is never published back out.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Manages roles, player assignments, permission caching, and display updates.
 */
public class RoleManager {

    /**
     * Each field is assigned once in the constructor; the managers are reached through plugin
     * rather than held here.
     */
    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    /**
     * Keyed by the role name exactly as stored; createRole lowercases names, so lookups elsewhere
     * pass lowercase names or call toLowerCase first.
     */
    private final Map<String, Role> roleCache = new ConcurrentHashMap<>();
    /**
     * Holds immutable Role snapshots, so it goes stale whenever a definition changes; updateRole
     * and setDefaultRole clear it entirely, and getPlayerRole then refills it from the database.
     */
    private final Map<UUID, Role> playerRoleCache = new ConcurrentHashMap<>();
    // Builtin role names, cached so guard checks don't hit the DB on every
    // updateRole / deleteRole call.
    private final Set<String> builtinRoleNames = ConcurrentHashMap.newKeySet();
    // Track per-player permission attachments so we can remove the right one on
    // role change.
    private final Map<UUID, PermissionAttachment> adminAttachments = new ConcurrentHashMap<>();

    // LuckPerms bridge — null when LuckPerms isn't installed.
    private LuckPermsRoleSync lpSync;

    /**
     * Roles must be loaded before hookLuckPerms, because the hook walks roleCache to create a
     * matching LuckPerms group for each role.
     */
    public RoleManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        // The role count logged below reflects this load.
        loadRoles();
        hookLuckPerms();
        plugin.getLogger().info("[Roles] Loaded " + roleCache.size() + " roles");

        // Pull-sync: periodically reconcile our role assignments from the
        // peers' /api/peer/roles-state endpoint when pull-mode is enabled.
        if (plugin.getConfig().getBoolean("network.ghost-players.pull-mode", false)) {
            // 600 ticks is both the first delay and the period; at the standard 20 ticks per
            // second that is the 30 seconds in the log line. The task runs off the main thread, so
            // it must hand any Bukkit work back to the main thread.
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                    this::pullRoleStateFromPeers, 600L, 600L);
            plugin.getLogger().info(
                    "[Roles] PULL-mode active — reconciling role state from " +
                    "peers every 30s");
        }
    }

    /**
     * Pulls /api/peer/roles-state from every peer and applies any
     * player→role assignment that differs from our local state. Failing
     * peers are skipped silently.
     */
    private void pullRoleStateFromPeers() {
        // Runs on the async timer thread. Each guard below returns quietly, so a disabled network,
        // no peers or no network key costs nothing per cycle.
        com.cyririo.sync.NetworkManager nm = plugin.getNetworkManager();
        if (nm == null || !nm.isEnabled()) return;
        java.util.List<com.cyririo.sync.NetworkManager.Peer> peers = nm.getPeers();
        if (peers.isEmpty()) return;
        String key = nm.getNetworkKey();
        if (key == null || key.isEmpty()) return;

        // Peers are tried in list order, and each one that answers 200 schedules its own apply
        // task, so several peers can each apply their state within one cycle.
        for (com.cyririo.sync.NetworkManager.Peer p : peers) {
            String base = p.dashboard();
            if (base == null || base.isEmpty()) continue;
            String b = base.trim();
            // The peer's dashboard address is reduced to its base: a trailing "/dashboard" is cut
            // first, then any trailing slashes, and the API path is appended to what is left.
            if (b.endsWith("/dashboard")) b = b.substring(0, b.length() - "/dashboard".length());
            while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
            // Held outside the try so the finally block can disconnect even when the connection
            // opened but a later step threw.
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) URI.create(b + "/api/peer/roles-state").toURL().openConnection();
                // Applied before the method, timeouts and header are set, so it works on the
                // connection before any request is sent.
                com.cyririo.sync.CertPinHelper.apply(conn);
                conn.setRequestMethod("GET");
                // Short timeouts (3 s to connect, 5 s to read) keep one slow peer from holding up
                // the rest of the peers in this cycle.
                conn.setConnectTimeout(3000); conn.setReadTimeout(5000);
                // The shared network key goes in a request header; without a key the method
                // already returned above.
                conn.setRequestProperty("X-Network-Key", key);
                // Any status other than 200 skips this peer without reading a body. The finally
                // block still disconnects.
                if (conn.getResponseCode() != 200) continue;
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(),
                                StandardCharsets.UTF_8));
                // Lines are joined without separators. This is enough for the JSON scanning below,
                // which never depends on newlines.
                StringBuilder body = new StringBuilder(); String line;
                while ((line = br.readLine()) != null) body.append(line);
                // Closed only on the success path; an exception while reading falls to the catch
                // and moves on to the next peer.
                br.close();

                // Apply the pulled assignments on the main thread.
                final String bundle = body.toString();
                // setPlayerRole and the online-player lookups it makes need the main thread, so
                // the raw body is passed to a main-thread task. The body string is copied into a
                // final local so the lambda can capture it.
                Bukkit.getScheduler().runTask(plugin, () -> applyRemoteRoleState(bundle));
            } catch (Exception ignored) {
                // Try next peer
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Parses /api/peer/roles-state and applies any assignment that differs
     * from the local DB.
     */
    private void applyRemoteRoleState(String bundle) {
        // Find the "assignments":[ ... ] array. Each item is an object with
        // uuid, name, role. Tolerant brace-depth scan.
        int arr = bundle.indexOf("\"assignments\"");
        // A body without an "assignments" key is ignored as a whole, with nothing changed.
        if (arr < 0) return;
        // Takes the first '[' after the key and the first ']' after that; the objects between them
        // are the only part scanned.
        int open = bundle.indexOf('[', arr);
        int close = bundle.indexOf(']', open);
        // Missing brackets also end the method with nothing applied.
        if (open < 0 || close < 0) return;
        String inside = bundle.substring(open + 1, close);
        // depth counts open braces; start marks where a top-level object began and is -1 between
        // objects.
        int depth = 0, start = -1;
        int applied = 0;
        for (int i = 0; i < inside.length(); i++) {
            char c = inside.charAt(i);
            // Only the brace that takes depth from 0 to 1 records a start, so braces nested inside
            // an object do not reset it.
            if (c == '{') { if (depth++ == 0) start = i; }
            else if (c == '}') {
                depth--;
                // A closing brace that returns depth to 0 ends one object. Example: for
                // {"uuid":"u1","role":"vip"},{...} the first object spans from index 0 to its
                // first '}'.
                if (depth == 0 && start >= 0) {
                    String obj = inside.substring(start, i + 1);
                    // extractPeerJson returns "" rather than null for a missing key, so the
                    // isEmpty checks below are what reject an item without a uuid or role.
                    String uuidStr = extractPeerJson(obj, "uuid");
                    String name    = extractPeerJson(obj, "name");
                    String role    = extractPeerJson(obj, "role");
                    // Items without a uuid or a role are skipped; name is optional.
                    if (uuidStr != null && !uuidStr.isEmpty() && role != null && !role.isEmpty()) {
                        try {
                            // A malformed UUID throws IllegalArgumentException, which the catch
                            // below turns into skipping only this item.
                            UUID uuid = UUID.fromString(uuidStr);
                            // For a player with no local assignment this first writes and caches
                            // the default role, and the comparison below then replaces it with the
                            // peer's role when they differ.
                            Role current = getPlayerRole(uuid);
                            // Only apply if our local role differs from the
                            // pulled one — no-op otherwise (saves DB writes).
                            if (current == null || !role.equalsIgnoreCase(current.name())) {
                                // fromNetwork=true skips the publish path so we
                                // don't echo this back to peers.
                                boolean ok = setPlayerRole(uuid, name != null ? name : "", role, null, true);
                                // Counts only assignments that setPlayerRole accepted; it returns
                                // false when the role is unknown here and could not be stubbed.
                                if (ok) applied++;
                            }
                        } catch (IllegalArgumentException ignored) {}
                    }
                    // Reset so text between objects can never be taken as part of the next object.
                    start = -1;
                }
            }
        }
        // Logs nothing when nothing changed. The debug flag defaults to true, so this log is on
        // unless the config turns it off.
        if (applied > 0 && plugin.getConfig().getBoolean("network.replication.debug", true)) {
            plugin.getLogger().info("[Roles] PULL reconcile: applied "
                    + applied + " assignment(s) from peer");
        }
    }

    /** Tiny flat-string field extractor. */
    private static String extractPeerJson(String obj, String key) {
        // Matches only the compact form "key":"value", with no spaces around the colon. Example:
        // for {"uuid":"u1","role":"vip"} and key role, the needle is found, s points just past it,
        // e is the next quote, and "vip" is returned.
        String needle = "\"" + key + "\":\"";
        int i = obj.indexOf(needle);
        // A missing key gives "" rather than null; applyRemoteRoleState depends on this through
        // its isEmpty checks.
        if (i < 0) return "";
        int s = i + needle.length();
        int e = obj.indexOf('"', s);
        // The value ends at the next double quote and no escape sequences are undone.
        return e < 0 ? "" : obj.substring(s, e);
    }

    /**
     * Sets lpSync only when LuckPerms is present and the bridge could be created; in every other
     * case lpSync stays null, which setPlayerRole reads as "skip LuckPerms".
     */
    private void hookLuckPerms() {
        try {
            // getPlugin returns null when no plugin by that name is loaded, so the bridge class is
            // never touched on servers without LuckPerms.
            if (org.bukkit.Bukkit.getPluginManager().getPlugin("LuckPerms") == null) {
                plugin.getLogger().info("[Roles] LuckPerms not installed — using Bukkit permissions only");
                return;
            }
            // create may return null, which is checked before any group work.
            lpSync = LuckPermsRoleSync.create(plugin);
            if (lpSync != null) {
                // Create LP groups that don't exist yet so every role has a
                // matching LP group players can be moved into.
                for (Role role : roleCache.values()) {
                    // Called for every cached role on startup, so it runs after loadRoles has
                    // filled roleCache.
                    lpSync.ensureGroup(role.name());
                }
            }
        } catch (Throwable t) {
            // Throwable, not Exception, so linkage errors raised while loading the bridge classes
            // are also caught and leave the plugin on Bukkit permissions.
            plugin.getLogger().warning("[Roles] LuckPerms hook failed: " + t.getMessage());
            lpSync = null;
        }
    }

    // ── Role Data Class ──

    public record Role(
        int id, String name, String displayName, String prefix,
        String chatColor, String nameColor, int weight, boolean isDefault,
        boolean pvpEnabled, boolean buildProtected, boolean creativeMode,
        boolean canFly, boolean mobProtected, boolean envProtected,
        boolean explosionProtected, boolean magicProtected, boolean keepInventory,
        boolean showInChat, boolean showInTab, boolean showInNameplate, boolean showInDeath,
        boolean isAdmin, boolean canUseMobEggs, boolean canUseWarps,
        String gamemode, boolean canPlaceBlocks, boolean canBreakBlocks,
        boolean canOpenContainers, boolean canAttackMobs, boolean canAttackPlayers,
        boolean canPickupItems, boolean canDropItems, boolean canChat, boolean canUseCommands
    ) {}

    /**
     * Callback interface — implemented by RoleDisplayManager to separate concerns.
     */
    public interface RoleApplyCallback {
        /**
         * Invoked by applyRoleToOnlinePlayer, which setPlayerRole schedules on the main thread,
         * once per registered callback in registration order.
         */
        void onRoleApplied(Player player, Role role);
    }

    // ── Cache Loading ──

    public void loadRoles() {
        // Both collections are rebuilt from scratch, so roles removed from the database and
        // built-in flags that were cleared both drop out.
        roleCache.clear();
        builtinRoleNames.clear();
        for (Map<String, Object> row : db.getAllRoles()) {
            // Rows that fail to parse come back null and are skipped, so one bad row does not stop
            // the others from loading.
            Role role = rowToRole(row);
            if (role != null) {
                // Keyed by the name as it appears in the database row.
                roleCache.put(role.name(), role);
                // Cache which roles are built-in so the per-update guard
                // doesn't need a DB round-trip every time.
                Object ib = row.get("is_builtin");
                // The built-in flag is accepted as the string "1", a Boolean true, or any Number
                // equal to 1, covering the types the database layer may return; any other value
                // leaves the role non-built-in.
                if (ib != null && ("1".equals(ib.toString()) || Boolean.TRUE.equals(ib)
                        || (ib instanceof Number && ((Number) ib).intValue() == 1))) {
                    builtinRoleNames.add(role.name());
                }
            }
        }
    }

    /**
     * Exact, case-sensitive lookup; returns null for names not in the cache.
     */
    public Role getRole(String name) {
        return roleCache.get(name);
    }

    public Collection<Role> getAllRoles() {
        // Returns the live values view of the concurrent map, so callers see later cache changes
        // and must not expect a fixed snapshot.
        return roleCache.values();
    }

    /**
     * True if the role is marked built-in (is_builtin). In-memory lookup in
     * the builtinRoleNames set, which is rebuilt in loadRoles().
     */
    public boolean isBuiltin(String name) {
        // A null name is never built-in.
        if (name == null) return false;
        // The name is lowercased before the lookup, so the check matches only roles whose stored
        // name is lowercase.
        return builtinRoleNames.contains(name.toLowerCase());
    }

    // ── Player Role Resolution ──

    /**
     * Get the role for a player by UUID. Falls back to default role if not assigned.
     * Auto-assigns the default role on first request.
     */
    public Role getPlayerRole(UUID uuid) {
        // A cache hit skips the database, so a change made directly in the database is only seen
        // after clearCache or a cache clear.
        Role cached = playerRoleCache.get(uuid);
        if (cached != null) return cached;

        // The row is fed to rowToRole, so it must carry the role's own columns (id, name,
        // display_name and the rest), not just a role id.
        Map<String, Object> assignment = db.getPlayerRoleData(uuid.toString());
        if (assignment != null) {
            // A row that fails to parse falls through to the default-role assignment below.
            Role role = rowToRole(assignment);
            if (role != null) {
                playerRoleCache.put(uuid, role);
                return role;
            }
        }

        // Auto-assign default role
        Role defaultRole = getDefaultRole();
        if (defaultRole != null) {
            // The stored name is the online player's name, or the literal "Unknown" when the
            // player is not on this server.
            Player onlinePlayer = Bukkit.getPlayer(uuid);
            String playerName = onlinePlayer != null ? onlinePlayer.getName() : "Unknown";
            // Unlike setPlayerRole, this automatic assignment does not sync LuckPerms, change op,
            // apply effects or publish to peers; it only writes the database, the cache and an
            // audit entry.
            db.assignPlayerRole(uuid.toString(), playerName, defaultRole.id(), "SYSTEM");
            playerRoleCache.put(uuid, defaultRole);
            db.logRoleAudit("SYSTEM", "auto_assign", uuid.toString(), defaultRole.name(),
                "Default role assigned on first join");
            return defaultRole;
        }

        // Reached only when roleCache is empty, since getDefaultRole returns null only in that
        // case.
        return null;
    }

    /**
     * Get role by player name (for offline lookups).
     */
    public Role getPlayerRoleByName(String playerName) {
        // Try online player first
        Player online = Bukkit.getPlayerExact(playerName);
        // Online players are matched by exact name and resolved through getPlayerRole, which may
        // auto-assign the default role.
        if (online != null) return getPlayerRole(online.getUniqueId());

        // Try database
        String uuid = db.getPlayerUuidByName(playerName);
        // An offline player unknown to the database gives null. A stored UUID string that is
        // malformed is caught and also gives null.
        if (uuid != null) {
            try {
                return getPlayerRole(UUID.fromString(uuid));
            } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    /**
     * Returns the first role flagged as default in map iteration order. If no role is flagged, it
     * returns the one with the lowest weight. Example: with weights 10, 0 and 50 and no flag set,
     * the weight-0 role is returned.
     */
    public Role getDefaultRole() {
        // Find the role marked as default, with lowest weight as fallback
        for (Role role : roleCache.values()) {
            if (role.isDefault()) return role;
        }
        // min keeps the first role it meets among equal weights, and an empty cache yields null.
        return roleCache.values().stream()
            .min(Comparator.comparingInt(Role::weight))
            .orElse(null);
    }

    // ── Role Assignment ──

    /**
     * Overload for local assignment — looks up roleName in the local role
     * cache and rejects unknown roles.
     */
    public boolean setPlayerRole(UUID uuid, String playerName, String roleName, UUID assignedBy) {
        // Passing fromNetwork false means an unknown role is rejected rather than stubbed, and the
        // change is published to peers.
        return setPlayerRole(uuid, playerName, roleName, assignedBy, false);
    }

    /** Publishes a role_definition and assignment for every currently-online
     *  player's role (skipping weight &lt;= 0 roles without prefix). Best-effort
     *  per player — one bad publish doesn't abort the loop.
     *  @return number of players whose role we broadcast. */
    public int bulkBroadcastActiveRoles() {
        // Returns 0 without touching any player when the network manager is missing or disabled.
        com.cyririo.sync.NetworkManager nm = plugin.getNetworkManager();
        if (nm == null || !nm.isEnabled()) return 0;
        // count is the number of players whose assignment was published; rolesBroadcast ensures
        // each role definition is sent only once per call.
        int count = 0;
        Set<String> rolesBroadcast = new HashSet<>();
        // Calling getPlayerRole for an online player with no assignment writes the default role
        // first.
        for (Player p : Bukkit.getOnlinePlayers()) {
            Role role = getPlayerRole(p.getUniqueId());
            if (role == null) continue;
            // Skips roles that have both a weight of 0 or less and an empty prefix. Example: a
            // weight-0 role with prefix "" is skipped, but the same role with prefix "&7" is sent.
            if (role.weight() <= 0 && role.prefix().isEmpty()) continue;
            try {
                // Broadcast role definition once per role (so receivers can
                // stub the role object).
                if (rolesBroadcast.add(role.name())) {
                    nm.publishRoleDefinition(roleToJson(role), "upsert");
                }
                // And broadcast the player's assignment.
                nm.publishRoleAssignment(p.getUniqueId(), p.getName(),
                        role.name(), "CONSOLE");
                count++;
            } catch (Throwable t) {
                plugin.getLogger().warning("[Roles] bulk broadcast failed for "
                        + p.getName() + ": " + t.getMessage());
            }
        }
        if (count > 0) {
            plugin.getLogger().info("[Roles] Bulk-broadcast " + count
                + " active role(s) to peers");
        }
        return count;
    }

    /**
     * Assign a role to a player, sync to all connected plugins, and
     * (unless arriving via the network itself) broadcast to peers.
     *
     * @param fromNetwork true when the assignment came from a peer —
     *                    prevents re-publishing the assignment we just received.
     */
    public boolean setPlayerRole(UUID uuid, String playerName, String roleName, UUID assignedBy, boolean fromNetwork) {
        // Exact-name lookup; an unknown role from a local caller is rejected below.
        Role role = roleCache.get(roleName);
        if (role == null) {
            // Only assignments arriving from a peer may create a missing role, so a remote
            // assignment is not lost just because its definition has not arrived yet.
            if (fromNetwork) {
                // Peer pushed a role we don't know about. Auto-stub it locally
                // with neutral permissions so the assignment can land.
                // Stub = weight 0, mostly permissive, grey prefix.
                plugin.getLogger().info("[Roles] Peer pushed unknown role '"
                    + roleName + "' — auto-stubbing locally + scheduling pull from peers");
                try {
                    // 33-arg signature: name, displayName, prefix, chatColor,
                    // nameColor, weight, pvpEnabled, buildProtected,
                    // creativeMode, canFly, mobProtected, envProtected,
                    // explosionProtected, magicProtected, keepInventory,
                    // showInChat, showInTab, showInNameplate, showInDeath,
                    // isAdmin, canUseMobEggs, canUseWarps, gamemode,
                    // canPlaceBlocks, canBreakBlocks, canOpenContainers,
                    // canAttackMobs, canAttackPlayers, canPickupItems,
                    // canDropItems, canChat, canUseCommands, fromNetwork.
                    createRole(roleName, roleName, "&7", "", "&7", 0,
                        /*pvp*/true, /*build*/false, /*creative*/false, /*fly*/false,
                        /*mob*/false, /*env*/false, /*explosion*/false, /*magic*/false,
                        /*keepInv*/false, /*chat*/true, /*tab*/true, /*nameplate*/true, /*death*/false,
                        /*isAdmin*/false, /*mobEggs*/true, /*warps*/true, /*gamemode*/"inherit",
                        /*place*/true, /*break*/true, /*container*/true, /*attackMob*/true, /*atkPvp*/true,
                        /*pickup*/true, /*drop*/true, /*chat*/true, /*cmds*/true, /*fromNetwork*/true);
                } catch (Throwable stubFail) {
                    // A failed stub is only logged; the re-fetch below then finds no role and the
                    // assignment is refused.
                    plugin.getLogger().warning("[Roles] auto-stub failed for '"
                        + roleName + "': " + stubFail.getMessage());
                }
                // Re-fetch the cache to confirm the stub took.
                role = roleCache.get(roleName);
            }
            // Reached for local calls with an unknown role, and for network calls whose stub could
            // not be created; nothing has been written at this point.
            if (role == null) return false;
        }

        // The database is written before the cache, so a failure here leaves the cached role
        // unchanged. A null assignedBy is recorded as "CONSOLE", both here and in the audit and
        // publish calls below.
        db.assignPlayerRole(uuid.toString(), playerName, role.id(),
            assignedBy != null ? assignedBy.toString() : "CONSOLE");
        // Overwrites any cached role, so later getPlayerRole calls see the new role without a
        // database read.
        playerRoleCache.put(uuid, role);
        // The audit action separates local ("set_role") from replicated ("set_role_remote")
        // changes.
        db.logRoleAudit(assignedBy != null ? assignedBy.toString() : "CONSOLE",
            fromNetwork ? "set_role_remote" : "set_role",
            uuid.toString(), roleName,
            "Set " + playerName + " to " + role.displayName()
                + (fromNetwork ? " (from network)" : ""));

        // Sync to LuckPerms (no-op if LP not installed).
        if (lpSync != null) lpSync.syncPlayer(uuid, role.name());

        // Op-mode auto-deop/op. When the policy flag is enabled, a player
        // outside admin-tier (is_admin/owner/admin/weight>=100) loses vanilla
        // op and an admin-tier player gains it. Best-effort: never blocks
        // role-set on op failure.
        if (plugin.getConfig().getBoolean("roles.auto-deop-on-demote", true)) {
            // The same four-way admin-tier test as applyAdminPermission, so op status and the
            // nova.admin permission follow the same rule. Example: a role named "mod" with isAdmin
            // false and weight 100 counts as admin-tier through its weight alone.
            boolean isAdminTier = role.isAdmin()
                    || "admin".equalsIgnoreCase(role.name())
                    || "owner".equalsIgnoreCase(role.name())
                    || role.weight() >= 100;
            if (!isAdminTier) {
                try {
                    // Looked up by UUID, so this works whether or not the player is online.
                    OfflinePlayer target = Bukkit.getOfflinePlayer(uuid);
                    // Only players who are currently op are changed, so no log, audit or message
                    // is produced when there is nothing to strip.
                    if (target != null && target.isOp()) {
                        target.setOp(false);
                        plugin.getLogger().info("[Roles] Auto-deopped " + playerName
                                + " — new role '" + role.name() + "' is not admin-tier");
                        // Written to the general audit log, separate from the role audit above.
                        db.logAudit(assignedBy != null ? assignedBy.toString() : "CONSOLE",
                                "role_auto_deop", playerName,
                                "{\"role\":\"" + role.name() + "\",\"weight\":" + role.weight() + "}",
                                null);
                        // Tell the player their op was stripped.
                        Player online = Bukkit.getPlayer(uuid);
                        // The message is sent only to players on this server; an offline player's
                        // op is still removed.
                        if (online != null && online.isOnline()) {
                            online.sendMessage(Component.text(
                                    "⚠ You have been de-opped — your new role ("
                                    + role.displayName()
                                    + ") is not admin-tier.",
                                    NamedTextColor.YELLOW));
                        }
                    }
                } catch (Throwable t) {
                    // Op failures are logged and swallowed, so the role assignment above stands
                    // either way.
                    plugin.getLogger().warning("[Roles] auto-deop failed for "
                            + playerName + ": " + t.getMessage());
                }
            } else {
                try {
                    OfflinePlayer target = Bukkit.getOfflinePlayer(uuid);
                    // Only players who are not yet op are opped, mirroring the demotion branch.
                    if (target != null && !target.isOp()) {
                        target.setOp(true);
                        plugin.getLogger().info("[Roles] Auto-opped " + playerName
                                + " — new role '" + role.name() + "' is admin-tier"
                                + " (is_admin=" + role.isAdmin() + ", weight=" + role.weight() + ")");
                        // The audit details record is_admin as well, so it shows which part of the
                        // test made the role admin-tier.
                        db.logAudit(assignedBy != null ? assignedBy.toString() : "CONSOLE",
                                "role_auto_op", playerName,
                                "{\"role\":\"" + role.name() + "\",\"weight\":" + role.weight()
                                        + ",\"is_admin\":" + role.isAdmin() + "}",
                                null);
                        // The message is sent only when the player is on this server.
                        Player online = Bukkit.getPlayer(uuid);
                        if (online != null && online.isOnline()) {
                            online.sendMessage(Component.text(
                                    "✓ You have been opped — your role ("
                                    + role.displayName()
                                    + ") is admin-tier. Vanilla commands now work.",
                                    NamedTextColor.GREEN));
                        }
                    }
                } catch (Throwable t) {
                    // As with demotion, a failure is logged and does not undo the assignment.
                    plugin.getLogger().warning("[Roles] auto-op failed for "
                            + playerName + ": " + t.getMessage());
                }
            }
        }

        // Apply to online player if they're on this instance
        Player player = Bukkit.getPlayer(uuid);
        // The online case applies full role effects. runTask defers them to the next main-thread
        // tick, so they run on the main thread whatever thread called this, and only after this
        // method returns.
        if (player != null && player.isOnline()) {
            // Schedule on main thread
            Role roleToApply = role;
            plugin.getServer().getScheduler().runTask(plugin, () ->
                applyRoleToOnlinePlayer(player, roleToApply));
        } else if (playerName != null && !playerName.isEmpty()) {
            // Player is not on this instance — update display by name via RoleDisplayManager callback
            Role roleToApply = role;
            // The same reason as roleToApply: the lambda needs effectively final copies.
            String fName = playerName;
            // Players not on this server get only a display update by name, and only when a name
            // is known.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                for (RoleApplyCallback cb : applyCallbacks) {
                    // Only callbacks that are RoleDisplayManager instances have
                    // updateDisplayByName; other callbacks are skipped here.
                    if (cb instanceof RoleDisplayManager) {
                        // Errors are swallowed per callback so one failing display update does not
                        // stop the others.
                        try { ((RoleDisplayManager) cb).updateDisplayByName(fName, roleToApply); } catch (Throwable ignored) {}
                    }
                }
            });
        }

        // Broadcast role assignment so peers replicate it
        if (!fromNetwork) {
            // Only local changes are published; peer-originated ones stop here, so an assignment
            // is never sent back to the peer it came from.
            try {
                com.cyririo.sync.NetworkManager nm = plugin.getNetworkManager();
                if (nm != null && nm.isEnabled()) {
                    // The role name is published as given by the caller, not the cached role's
                    // name.
                    nm.publishRoleAssignment(uuid, playerName, roleName,
                        assignedBy != null ? assignedBy.toString() : "CONSOLE");
                }
            } catch (Throwable t) {
                // A publish failure is only logged; the method still reports success because the
                // local write already happened.
                plugin.getLogger().warning("[Roles] publishRoleAssignment failed: " + t.getMessage());
            }
        }

        // True means the local assignment was stored, even if LuckPerms, op or publishing failed
        // along the way.
        return true;
    }

    /**
     * Apply role effects to a player, including the nova.admin plugin
     * permission for admin-tier roles.
     */
    public void applyRoleToOnlinePlayer(Player player, Role role) {
        // Callbacks run in registration order before the admin permission, and all of this runs on
        // the main thread when reached from setPlayerRole.
        for (RoleApplyCallback callback : applyCallbacks) {
            callback.onRoleApplied(player, role);
        }
        // Apply nova.admin permission attachment based on role.
        applyAdminPermission(player, role);
    }

    /** Grants/revokes the nova.admin permission based on role.isAdmin, owner/admin names and weight &gt;= 100. */
    private void applyAdminPermission(Player player, Role role) {
        // The attachment map is keyed by UUID so the grant can be found again on the next role
        // change or on quit.
        java.util.UUID uuid = player.getUniqueId();
        // A null role counts as not admin-tier, so any earlier grant is removed and nothing new is
        // added.
        boolean isAdminTier = role != null && (
            role.isAdmin()
            || "admin".equalsIgnoreCase(role.name())
            || "owner".equalsIgnoreCase(role.name())
            || role.weight() >= 100
        );

        // Drop any previous attachment we own
        PermissionAttachment prev = adminAttachments.remove(uuid);
        // The previous grant is always removed first, so a demotion revokes nova.admin and a
        // repeat promotion does not pile up attachments.
        if (prev != null) {
            try { player.removeAttachment(prev); } catch (Throwable ignored) {}
        }

        // Non-admin roles end here with no attachment held for the player.
        if (isAdminTier) {
            try {
                // The attachment is owned by this plugin, so the permission it sets stays apart
                // from permissions other plugins grant.
                PermissionAttachment att = player.addAttachment(plugin);
                att.setPermission("nova.admin", true);
                // Kept so the next call for this player can find and remove it.
                adminAttachments.put(uuid, att);
                plugin.getLogger().info("[Roles] Granted nova.admin to " + player.getName()
                    + " (role=" + role.name() + ", is_admin=" + role.isAdmin() + ")");
            } catch (Throwable t) {
                // A failed grant is logged; nothing is stored in the map for this player.
                plugin.getLogger().warning("[Roles] Could not grant nova.admin to "
                    + player.getName() + ": " + t.getMessage());
            }
        }
    }

    /** Call on PlayerQuitEvent to forget the attachment. */
    public void onPlayerQuit(java.util.UUID uuid) {
        // Only forgets the map entry; this method does not call removeAttachment on the player.
        adminAttachments.remove(uuid);
    }

    // ── Role CRUD ──

    public Role createRole(String name, String displayName, String prefix,
                           String chatColor, String nameColor, int weight,
                           boolean pvp, boolean build, boolean creative, boolean fly,
                           boolean mob, boolean env, boolean explosion, boolean magic,
                           boolean keepInv, boolean showChat, boolean showTab,
                           boolean showNameplate, boolean showDeath) {
        // The short overload fills the remaining fields: isAdmin false, mob eggs and warps
        // allowed, gamemode "inherit", all nine action permissions true, and fromNetwork false, so
        // the new role is broadcast to peers.
        return createRole(name, displayName, prefix, chatColor, nameColor, weight,
            pvp, build, creative, fly, mob, env, explosion, magic, keepInv,
            showChat, showTab, showNameplate, showDeath,
            false, true, true, "inherit",
            true, true, true, true, true, true, true, true, true, false);
    }

    /**
     * Create a new custom role.
     * @param fromNetwork when true the call came from a peer hub (don't re-publish).
     */
    public Role createRole(String name, String displayName, String prefix,
                           String chatColor, String nameColor, int weight,
                           boolean pvp, boolean build, boolean creative, boolean fly,
                           boolean mob, boolean env, boolean explosion, boolean magic,
                           boolean keepInv, boolean showChat, boolean showTab,
                           boolean showNameplate, boolean showDeath,
                           boolean isAdmin, boolean canUseMobEggs, boolean canUseWarps,
                           String gamemode,
                           boolean canPlaceBlocks, boolean canBreakBlocks, boolean canOpenContainers,
                           boolean canAttackMobs, boolean canAttackPlayers,
                           boolean canPickupItems, boolean canDropItems,
                           boolean canChat, boolean canUseCommands,
                           boolean fromNetwork) {
        // The name is lowercased for both the database and the cache. The returned id is the new
        // row's id, and a negative value means the insert failed.
        int id = db.createRoleEntry(name.toLowerCase(), displayName, prefix, chatColor, nameColor, weight,
            pvp, build, creative, fly, mob, env, explosion, magic, keepInv, showChat, showTab, showNameplate, showDeath,
            isAdmin, canUseMobEggs, canUseWarps, gamemode,
            canPlaceBlocks, canBreakBlocks, canOpenContainers,
            canAttackMobs, canAttackPlayers, canPickupItems, canDropItems, canChat, canUseCommands);
        // On failure nothing is cached, audited or broadcast.
        if (id < 0) return null;
        // New roles are never the default (isDefault false); setDefaultRole changes that. A null
        // gamemode is cached as "inherit", while the database gets the value as passed.
        Role role = new Role(id, name.toLowerCase(), displayName, prefix, chatColor, nameColor, weight,
            false, pvp, build, creative, fly, mob, env, explosion, magic, keepInv, showChat, showTab, showNameplate, showDeath,
            isAdmin, canUseMobEggs, canUseWarps, gamemode != null ? gamemode : "inherit",
            canPlaceBlocks, canBreakBlocks, canOpenContainers,
            canAttackMobs, canAttackPlayers, canPickupItems, canDropItems, canChat, canUseCommands);
        // Cached right away, so assignments made in the same tick can find the role without a
        // reload.
        roleCache.put(role.name(), role);
        // The audit actor is "NETWORK" for replicated creates and "CONSOLE" for local ones.
        db.logRoleAudit(fromNetwork ? "NETWORK" : "CONSOLE",
            fromNetwork ? "create_role_remote" : "create_role",
            null, role.name(), "Created role: " + displayName + " (weight=" + weight + (isAdmin ? ", admin" : "") + ")");

        // Broadcast so peers create the role before any assignment references it
        if (!fromNetwork) broadcastRoleDefinition(role, "create");

        // Returns the cached record, whose id comes from the database insert.
        return role;
    }

    /**
     * Update an existing role. Pass all fields — use existing values for unchanged fields.
     */
    public boolean updateRole(String name, String displayName, String prefix,
                              String chatColor, String nameColor, int weight,
                              boolean pvp, boolean build, boolean creative, boolean fly,
                              boolean mob, boolean env, boolean explosion, boolean magic,
                              boolean keepInv, boolean showChat, boolean showTab,
                              boolean showNameplate, boolean showDeath,
                              boolean isAdmin, boolean canUseMobEggs, boolean canUseWarps,
                              String gamemode,
                              boolean canPlaceBlocks, boolean canBreakBlocks, boolean canOpenContainers,
                              boolean canAttackMobs, boolean canAttackPlayers,
                              boolean canPickupItems, boolean canDropItems,
                              boolean canChat, boolean canUseCommands) {
        // The local entry point: fromNetwork false, so a successful update is broadcast to peers.
        return updateRole(name, displayName, prefix, chatColor, nameColor, weight,
            pvp, build, creative, fly, mob, env, explosion, magic, keepInv,
            showChat, showTab, showNameplate, showDeath,
            isAdmin, canUseMobEggs, canUseWarps, gamemode,
            canPlaceBlocks, canBreakBlocks, canOpenContainers,
            canAttackMobs, canAttackPlayers, canPickupItems, canDropItems,
            canChat, canUseCommands, false);
    }

    /**
     * Updates every field at once; callers pass the current values for fields they are not
     * changing, as batchUpdatePermission does.
     */
    public boolean updateRole(String name, String displayName, String prefix,
                              String chatColor, String nameColor, int weight,
                              boolean pvp, boolean build, boolean creative, boolean fly,
                              boolean mob, boolean env, boolean explosion, boolean magic,
                              boolean keepInv, boolean showChat, boolean showTab,
                              boolean showNameplate, boolean showDeath,
                              boolean isAdmin, boolean canUseMobEggs, boolean canUseWarps,
                              String gamemode,
                              boolean canPlaceBlocks, boolean canBreakBlocks, boolean canOpenContainers,
                              boolean canAttackMobs, boolean canAttackPlayers,
                              boolean canPickupItems, boolean canDropItems,
                              boolean canChat, boolean canUseCommands,
                              boolean fromNetwork) {
        // Built-in roles may NOT have their isAdmin flag stripped from any
        // source (local or network).
        if (isBuiltin(name)) {
            // For built-in roles only the change that clears isAdmin is refused; every other
            // field, and setting isAdmin to true, goes through.
            Role current = roleCache.get(name);
            if (current != null && current.isAdmin() && !isAdmin) {
                plugin.getLogger().warning("[Roles] BLOCKED strip-isAdmin on built-in role '"
                    + name + "' (source=" + (fromNetwork ? "NETWORK" : "LOCAL") + ")");
                db.logRoleAudit(fromNetwork ? "NETWORK" : "CONSOLE",
                    "update_role_blocked_strip_admin", null, name,
                    "Blocked: cannot strip isAdmin from built-in role");
                // A refusal is logged and audited, and nothing is written.
                return false;
            }
        }
        // Matches the row by the name as given.
        boolean ok = db.updateRoleEntry(name, displayName, prefix, chatColor, nameColor, weight,
            pvp, build, creative, fly, mob, env, explosion, magic, keepInv, showChat, showTab, showNameplate, showDeath,
            isAdmin, canUseMobEggs, canUseWarps, gamemode,
            canPlaceBlocks, canBreakBlocks, canOpenContainers,
            canAttackMobs, canAttackPlayers, canPickupItems, canDropItems, canChat, canUseCommands);
        if (ok) {
            // A full reload rather than a patch of one entry, which also rebuilds the built-in set
            // from the database.
            loadRoles(); // Reload cache
            // Cached player roles are old snapshots, so they are all dropped; online players keep
            // the effects already applied until their role is applied again.
            playerRoleCache.clear();
            // Audited only when the database update succeeded.
            db.logRoleAudit(fromNetwork ? "NETWORK" : "CONSOLE",
                fromNetwork ? "update_role_remote" : "update_role",
                null, name, "Updated role: " + displayName);
            // Broadcast updated definition (LOCAL edits only — no echo loop)
            if (!fromNetwork) {
                // Read from the freshly reloaded cache so the broadcast carries exactly what was
                // stored.
                Role updated = roleCache.get(name);
                if (updated != null) broadcastRoleDefinition(updated, "update");
            }
        }
        // False covers both a blocked change and a failed database write.
        return ok;
    }

    public boolean deleteRole(String name) {
        // The local entry point: fromNetwork false, so the delete is published and admin-tier
        // roles may be removed.
        return deleteRole(name, false);
    }

    /**
     * Delete a role. Refuses on:
     * <ol>
     *   <li>Built-in role — sourced from {@code is_builtin = 1}.</li>
     *   <li>One or more active dashboard_admins still assigned to this role.</li>
     *   <li>(fromNetwork=true) any role with is_admin = 1 — these may only be
     *       deleted locally.</li>
     * </ol>
     * @param fromNetwork when true the call came from a peer hub (don't re-publish).
     */
    public boolean deleteRole(String name, boolean fromNetwork) {
        // The built-in check comes first, so built-in roles are refused whatever the source and
        // before any database query.
        if (isBuiltin(name)) {
            plugin.getLogger().warning("[Roles] BLOCKED delete of built-in role '"
                + name + "' (source=" + (fromNetwork ? "NETWORK" : "LOCAL") + ")");
            db.logRoleAudit(fromNetwork ? "NETWORK" : "CONSOLE",
                "delete_role_blocked_builtin", null, name,
                "Blocked: cannot delete built-in role");
            return false;
        }
        // Refuse if there are active members.
        int activeMemberCount = 0;
        // Locks on the connection object so this count does not interleave with other code that
        // synchronises on it.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT COUNT(*) FROM dashboard_admins WHERE role = ? COLLATE NOCASE")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) activeMemberCount = rs.getInt(1);
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[Roles] active-member count query failed for '"
                    + name + "': " + e.getMessage());
                // If the count cannot be read, the delete is refused rather than risk removing a
                // role that is still in use.
                return false;
            }
        }
        // Any remaining dashboard admin blocks the delete; they have to be reassigned first.
        if (activeMemberCount > 0) {
            plugin.getLogger().warning("[Roles] BLOCKED delete of role '"
                + name + "' — " + activeMemberCount
                + " active dashboard admin(s) (source=" + (fromNetwork ? "NETWORK" : "LOCAL") + ")");
            db.logRoleAudit(fromNetwork ? "NETWORK" : "CONSOLE",
                "delete_role_blocked_members", null, name,
                "Blocked: " + activeMemberCount + " active members. Reassign or remove them first.");
            return false;
        }
        // Network deletes MUST NOT remove admin-tier roles.
        if (fromNetwork) {
            // This check looks only at the isAdmin flag, not at the name or weight used by the
            // admin-tier tests elsewhere.
            Role r = roleCache.get(name);
            if (r != null && r.isAdmin()) {
                plugin.getLogger().warning("[Roles] BLOCKED network delete of admin-tier role '"
                    + name + "' (is_admin=true) — must be deleted locally");
                db.logRoleAudit("NETWORK", "delete_role_blocked_admin_tier",
                    null, name,
                    "Blocked: network deletes of admin-tier roles are forbidden");
                return false;
            }
        }
        // The database delete is the point of no return; the cache and player cleanup below happen
        // only if it succeeds.
        boolean ok = db.deleteRoleEntry(name);
        if (ok) {
            // Removed from the cache before getDefaultRole is called, so the deleted role can
            // never be picked as the fallback.
            roleCache.remove(name);
            // Reassign affected players to default role
            Role defaultRole = getDefaultRole();
            // Only players held in playerRoleCache are moved here; players not in memory are left
            // to the database layer.
            playerRoleCache.entrySet().removeIf(entry -> {
                if (entry.getValue().name().equals(name)) {
                    // With a default role, each affected player's assignment is rewritten in the
                    // database, attributed to "SYSTEM", and the entry stays in the cache.
                    if (defaultRole != null) {
                        Player p = Bukkit.getPlayer(entry.getKey());
                        String pName = p != null ? p.getName() : "Unknown";
                        db.assignPlayerRole(entry.getKey().toString(), pName, defaultRole.id(), "SYSTEM");
                        playerRoleCache.put(entry.getKey(), defaultRole);
                    }
                    // Without a default role the entry is removed, so the next getPlayerRole reads
                    // the database again.
                    return defaultRole == null;
                }
                return false;
            });
            // Audited only after a successful delete.
            db.logRoleAudit(fromNetwork ? "NETWORK" : "CONSOLE",
                fromNetwork ? "delete_role_remote" : "delete_role",
                null, name, "Deleted role");
            // Publish role-definition delete event so peer hubs delete the
            // role from their own databases too.
            if (!fromNetwork) {
                // Local deletes publish a delete event carrying only the escaped role name.
                com.cyririo.sync.NetworkManager nm = plugin.getNetworkManager();
                if (nm != null) {
                    // This path checks only that the manager exists, not that the network is
                    // enabled.
                    nm.publishRoleDefinition("{\"name\":\"" + StringEscape.json(name) + "\"}", "delete");
                }
            }
        }
        // False covers every refusal above as well as a failed database delete.
        return ok;
    }

    /**
     * Sets one named permission field on several roles, keeping every other field as it is, and
     * returns how many updates succeeded.
     */
    public int batchUpdatePermission(List<String> roleNames, String field, boolean value) {
        // Each successful update reloads every role and clears player caches, so a batch of N
        // roles triggers N reloads.
        int updated = 0;
        for (String rn : roleNames) {
            // Names are lowercased before the lookup, and unknown roles are skipped without being
            // counted.
            Role r = roleCache.get(rn.toLowerCase());
            if (r == null) continue;

            // Each line below keeps the current value unless field names that attribute. Example:
            // with field "canFly" and value false only fly changes. A field name matching none of
            // them rewrites the role with its current values.
            boolean pvp = "pvpEnabled".equals(field) ? value : r.pvpEnabled();
            boolean build = "buildProtected".equals(field) ? value : r.buildProtected();
            boolean creative = "creativeMode".equals(field) ? value : r.creativeMode();
            boolean fly = "canFly".equals(field) ? value : r.canFly();
            boolean mob = "mobProtected".equals(field) ? value : r.mobProtected();
            boolean env = "envProtected".equals(field) ? value : r.envProtected();
            boolean explosion = "explosionProtected".equals(field) ? value : r.explosionProtected();
            boolean magic = "magicProtected".equals(field) ? value : r.magicProtected();
            boolean keepInv = "keepInventory".equals(field) ? value : r.keepInventory();
            boolean chat = "showInChat".equals(field) ? value : r.showInChat();
            boolean tab = "showInTab".equals(field) ? value : r.showInTab();
            boolean nameplate = "showInNameplate".equals(field) ? value : r.showInNameplate();
            boolean death = "showInDeath".equals(field) ? value : r.showInDeath();
            boolean admin = "isAdmin".equals(field) ? value : r.isAdmin();
            boolean eggs = "canUseMobEggs".equals(field) ? value : r.canUseMobEggs();
            boolean warps = "canUseWarps".equals(field) ? value : r.canUseWarps();
            boolean place      = "canPlaceBlocks".equals(field) ? value : r.canPlaceBlocks();
            boolean brk        = "canBreakBlocks".equals(field) ? value : r.canBreakBlocks();
            boolean container  = "canOpenContainers".equals(field) ? value : r.canOpenContainers();
            boolean atkMob     = "canAttackMobs".equals(field) ? value : r.canAttackMobs();
            boolean atkPvp     = "canAttackPlayers".equals(field) ? value : r.canAttackPlayers();
            boolean pickup     = "canPickupItems".equals(field) ? value : r.canPickupItems();
            boolean drop       = "canDropItems".equals(field) ? value : r.canDropItems();
            boolean chatPerm   = "canChat".equals(field) ? value : r.canChat();
            boolean cmds       = "canUseCommands".equals(field) ? value : r.canUseCommands();

            // Goes through the local updateRole overload, so each change passes the built-in
            // isAdmin guard and is broadcast to peers.
            boolean ok = updateRole(r.name(), r.displayName(), r.prefix(), r.chatColor(), r.nameColor(), r.weight(),
                pvp, build, creative, fly, mob, env, explosion, magic, keepInv, chat, tab, nameplate, death,
                admin, eggs, warps, r.gamemode(),
                place, brk, container, atkMob, atkPvp, pickup, drop, chatPerm, cmds);
            // Counts only roles whose update succeeded; a blocked built-in change is not counted.
            if (ok) updated++;
        }
        return updated;
    }

    /**
     * The name is lowercased for both the cache check and the database; an unknown role returns
     * false without touching the database.
     */
    public boolean setDefaultRole(String roleName) {
        Role role = roleCache.get(roleName.toLowerCase());
        if (role == null) return false;
        boolean ok = db.setDefaultRole(roleName.toLowerCase());
        if (ok) {
            // The reload picks up the new isDefault flags, and the player cache is cleared because
            // it holds old snapshots.
            loadRoles();
            playerRoleCache.clear();
        }
        return ok;
    }

    // ── Role Definition Broadcast / Reconcile ──────────────────────

    /**
     * Serialize a Role to a compact JSON object payload for publish/reconcile.
     */
    public static String roleToJson(Role r) {
        // Strings go through StringEscape.json, and numbers and booleans are written bare. The
        // keys are the ones extractStr, extractInt and extractBool look for during reconciliation,
        // while id and isDefault are left out.
        return "{"
            + "\"name\":\"" + StringEscape.json(r.name()) + "\""
            + ",\"displayName\":\"" + StringEscape.json(r.displayName()) + "\""
            + ",\"prefix\":\"" + StringEscape.json(r.prefix()) + "\""
            + ",\"chatColor\":\"" + StringEscape.json(r.chatColor()) + "\""
            + ",\"nameColor\":\"" + StringEscape.json(r.nameColor()) + "\""
            + ",\"weight\":" + r.weight()
            + ",\"pvpEnabled\":" + r.pvpEnabled()
            + ",\"buildProtected\":" + r.buildProtected()
            + ",\"creativeMode\":" + r.creativeMode()
            + ",\"canFly\":" + r.canFly()
            + ",\"mobProtected\":" + r.mobProtected()
            + ",\"envProtected\":" + r.envProtected()
            + ",\"explosionProtected\":" + r.explosionProtected()
            + ",\"magicProtected\":" + r.magicProtected()
            + ",\"keepInventory\":" + r.keepInventory()
            + ",\"showInChat\":" + r.showInChat()
            + ",\"showInTab\":" + r.showInTab()
            + ",\"showInNameplate\":" + r.showInNameplate()
            + ",\"showInDeath\":" + r.showInDeath()
            + ",\"isAdmin\":" + r.isAdmin()
            + ",\"canUseMobEggs\":" + r.canUseMobEggs()
            + ",\"canUseWarps\":" + r.canUseWarps()
            + ",\"gamemode\":\"" + StringEscape.json(r.gamemode() != null ? r.gamemode() : "inherit") + "\""
            + ",\"canPlaceBlocks\":" + r.canPlaceBlocks()
            + ",\"canBreakBlocks\":" + r.canBreakBlocks()
            + ",\"canOpenContainers\":" + r.canOpenContainers()
            + ",\"canAttackMobs\":" + r.canAttackMobs()
            + ",\"canAttackPlayers\":" + r.canAttackPlayers()
            + ",\"canPickupItems\":" + r.canPickupItems()
            + ",\"canDropItems\":" + r.canDropItems()
            + ",\"canChat\":" + r.canChat()
            + ",\"canUseCommands\":" + r.canUseCommands()
            + "}";
    }

    /**
     * Used only for local creates and updates; any exception is logged so a broadcast failure
     * never undoes the local change.
     */
    private void broadcastRoleDefinition(Role role, String action) {
        try {
            com.cyririo.sync.NetworkManager nm = plugin.getNetworkManager();
            // Checks only that the manager exists, not whether the network is enabled.
            if (nm != null) nm.publishRoleDefinition(roleToJson(role), action);
        } catch (Throwable t) {
            plugin.getLogger().warning("[Roles] role-definition broadcast failed: " + t.getMessage());
        }
    }

    /**
     * Pull role definitions from peers that we don't have locally. Stops after
     * the first peer that yields new roles.
     * Only creates roles that don't already exist — never overwrites local definitions.
     */
    public void reconcileDefinitionsFromPeers() {
        // The enabled check runs on the calling thread, and the peer fetches then run on an async
        // task.
        com.cyririo.sync.NetworkManager nm = plugin.getNetworkManager();
        if (nm == null || !nm.isEnabled()) return;
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Peers are tried in list order; the return below stops at the first peer that
            // produces any missing role.
            for (com.cyririo.sync.NetworkManager.Peer peer : nm.getPeers()) {
                // A null or blank reply moves on to the next peer.
                String json = nm.fetchRoleDefinitionsFromPeer(peer.dashboard());
                if (json == null || json.isBlank()) continue;
                // Minimal JSON array walker — brace-depth scan for individual role objects
                int i = 0, added = 0;
                while (i < json.length()) {
                    // The scan starts at each '{', so the array's own brackets and commas are
                    // skipped.
                    int open = json.indexOf('{', i);
                    if (open < 0) break;
                    // end stops just past the brace that brings depth back to 0. Example: for
                    // [{"name":"vip"},{...}] the first object runs from its '{' through its
                    // matching '}'. An unclosed object runs to the end of the text.
                    int depth = 0, end = open;
                    while (end < json.length()) {
                        char c = json.charAt(end);
                        if (c == '{') depth++;
                        else if (c == '}') { depth--; if (depth == 0) { end++; break; } }
                        end++;
                    }
                    // Nested braces stay inside def, so only top-level objects are handled.
                    String def = json.substring(open, end);
                    String name = extractStr(def, "name");
                    // The scan moves past this object before the skip checks below, so skipped
                    // objects are never scanned again.
                    i = end;
                    // Objects without a name are ignored.
                    if (name == null || name.isEmpty()) continue;
                    // Skip roles we already know
                    if (roleCache.containsKey(name)) continue;
                    // Create the missing role — use the 33-arg overload so all role-system fields are preserved
                    final String fName = name;
                    // Creation runs on the main thread. The existence check above ran on the async
                    // thread before this task was scheduled.
                    org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                        try {
                            // Missing boolean keys fall back to the defaults shown, and a missing
                            // weight becomes 10. createRole lowercases the name, and fromNetwork
                            // true keeps the role from being sent back to peers.
                            createRole(
                                fName,
                                extractStr(def, "displayName"),
                                extractStr(def, "prefix"),
                                extractStr(def, "chatColor"),
                                extractStr(def, "nameColor"),
                                extractInt(def, "weight", 10),
                                extractBool(def, "pvpEnabled", false),
                                extractBool(def, "buildProtected", false),
                                extractBool(def, "creativeMode", false),
                                extractBool(def, "canFly", false),
                                extractBool(def, "mobProtected", false),
                                extractBool(def, "envProtected", false),
                                extractBool(def, "explosionProtected", false),
                                extractBool(def, "magicProtected", false),
                                extractBool(def, "keepInventory", false),
                                extractBool(def, "showInChat", true),
                                extractBool(def, "showInTab", true),
                                extractBool(def, "showInNameplate", true),
                                extractBool(def, "showInDeath", true),
                                extractBool(def, "isAdmin", false),
                                extractBool(def, "canUseMobEggs", true),
                                extractBool(def, "canUseWarps", true),
                                extractStr(def, "gamemode") != null ? extractStr(def, "gamemode") : "inherit",
                                extractBool(def, "canPlaceBlocks", true),
                                extractBool(def, "canBreakBlocks", true),
                                extractBool(def, "canOpenContainers", true),
                                extractBool(def, "canAttackMobs", true),
                                extractBool(def, "canAttackPlayers", true),
                                extractBool(def, "canPickupItems", true),
                                extractBool(def, "canDropItems", true),
                                extractBool(def, "canChat", true),
                                extractBool(def, "canUseCommands", true),
                                true  // fromNetwork=true — suppress broadcast to avoid echo
                            );
                            // Logged only once createRole has returned without throwing.
                            plugin.getLogger().info("[Roles] Reconciled from peer: created role '" + fName + "'");
                        } catch (Throwable t) {
                            // Errors in one scheduled creation are logged and do not affect the
                            // other scheduled creations.
                            plugin.getLogger().warning("[Roles] reconcile create failed for '" + fName + "': " + t.getMessage());
                        }
                    });
                    // Counts creations scheduled, not creations that succeeded, since they run
                    // later on the main thread.
                    added++;
                }
                // Later peers are not consulted once this peer produced at least one missing role;
                // a peer whose roles are all already known lets the loop move on.
                if (added > 0) return; // got what we needed from this peer
            }
        });
    }

    // Thin local JSON helpers.
    private static String extractStr(String s, String key) {
        // Returns null, not "", when a key, colon or quote is missing, which is why callers check
        // for null. The value is the first quoted string after the key's colon.
        int k = s.indexOf("\"" + key + "\"");
        if (k < 0) return null;
        // The colon search starts at the key, so a colon inside an earlier value cannot be picked
        // up.
        int c = s.indexOf(':', k);
        if (c < 0) return null;
        int q = s.indexOf('"', c);
        if (q < 0) return null;
        int end = s.indexOf('"', q + 1);
        // Skip escaped quotes so a display name like "VIP \"Gold\""
        // round-trips intact instead of truncating at the first `\"`.
        while (end > 0 && s.charAt(end - 1) == '\\') end = s.indexOf('"', end + 1);
        // An unterminated string gives null.
        if (end < 0) return null;
        // Only \" and \\ are turned back into plain characters; other escape sequences are
        // returned as written.
        return s.substring(q + 1, end).replace("\\\"", "\"").replace("\\\\", "\\");
    }
    /**
     * Reads an optional minus sign and digits after the colon and any whitespace. Example:
     * "weight": 25, gives 25.
     */
    private static int extractInt(String s, String key, int def) {
        int k = s.indexOf("\"" + key + "\"");
        // A missing key or colon gives the caller's default.
        if (k < 0) return def;
        int c = s.indexOf(':', k);
        if (c < 0) return def;
        int start = c + 1;
        while (start < s.length() && Character.isWhitespace(s.charAt(start))) start++;
        int end = start;
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '-')) end++;
        // A non-numeric value such as a quoted string reads no digits and gives the default.
        if (end == start) return def;
        // Any parse failure, including a value that overflows int, returns the default instead of
        // throwing.
        try { return Integer.parseInt(s.substring(start, end)); } catch (Exception e) { return def; }
    }
    /**
     * Looks at the text right after the colon: only bare true or false count, so a quoted "true"
     * or a missing key gives the default.
     */
    private static boolean extractBool(String s, String key, boolean def) {
        int k = s.indexOf("\"" + key + "\"");
        if (k < 0) return def;
        int c = s.indexOf(':', k);
        if (c < 0) return def;
        // trim removes the whitespace between the colon and the value before the prefix test.
        String rest = s.substring(c + 1).trim();
        if (rest.startsWith("true")) return true;
        if (rest.startsWith("false")) return false;
        return def;
    }

    /**
     * Builds a JSON array of roleToJson objects in map iteration order, the same object shape that
     * reconcileDefinitionsFromPeers parses; an empty cache gives "[]".
     */
    public String getAllRolesAsJson() {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Role r : roleCache.values()) {
            // A comma goes before every element except the first, so the array never has a
            // trailing comma.
            if (!first) sb.append(",");
            sb.append(roleToJson(r));
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * The next getPlayerRole for this player reads the database again and may auto-assign the
     * default role.
     */
    public void clearCache(UUID uuid) {
        playerRoleCache.remove(uuid);
    }

    // ── Callback Registry ──

    private final List<RoleApplyCallback> applyCallbacks = new ArrayList<>();

    /**
     * Callbacks are appended to a plain ArrayList and run in registration order by
     * applyRoleToOnlinePlayer.
     */
    public void registerApplyCallback(RoleApplyCallback callback) {
        applyCallbacks.add(callback);
    }

    // ── Internal Helpers ──

    private Role rowToRole(Map<String, Object> row) {
        // Any cast or missing-field error, such as a null or non-numeric id, is caught and turned
        // into null, which callers treat as "no role".
        try {
            // getOrDefault supplies the defaults only when a column is absent from the row; a
            // column present with a null value goes through as null, and toBoolean reads null as
            // false.
            return new Role(
                ((Number) row.get("id")).intValue(),
                (String) row.get("name"),
                (String) row.get("display_name"),
                (String) row.getOrDefault("prefix", ""),
                (String) row.getOrDefault("chat_color", "WHITE"),
                (String) row.getOrDefault("name_color", "WHITE"),
                ((Number) row.getOrDefault("weight", 0)).intValue(),
                toBoolean(row.get("is_default")),
                toBoolean(row.getOrDefault("pvp_enabled", 1)),
                toBoolean(row.get("build_protected")),
                toBoolean(row.get("creative_mode")),
                toBoolean(row.get("can_fly")),
                toBoolean(row.get("mob_protected")),
                toBoolean(row.get("env_protected")),
                toBoolean(row.get("explosion_protected")),
                toBoolean(row.get("magic_protected")),
                toBoolean(row.get("keep_inventory")),
                toBoolean(row.getOrDefault("show_in_chat", 1)),
                toBoolean(row.getOrDefault("show_in_tab", 1)),
                toBoolean(row.getOrDefault("show_in_nameplate", 1)),
                toBoolean(row.getOrDefault("show_in_death", 1)),
                toBoolean(row.getOrDefault("is_admin", 0)),
                toBoolean(row.getOrDefault("can_use_mob_eggs", 1)),
                toBoolean(row.getOrDefault("can_use_warps", 1)),
                (String) row.getOrDefault("gamemode", "inherit"),
                toBoolean(row.getOrDefault("can_place_blocks", 1)),
                toBoolean(row.getOrDefault("can_break_blocks", 1)),
                toBoolean(row.getOrDefault("can_open_containers", 1)),
                toBoolean(row.getOrDefault("can_attack_mobs", 1)),
                toBoolean(row.getOrDefault("can_attack_players", 1)),
                toBoolean(row.getOrDefault("can_pickup_items", 1)),
                toBoolean(row.getOrDefault("can_drop_items", 1)),
                toBoolean(row.getOrDefault("can_chat", 1)),
                toBoolean(row.getOrDefault("can_use_commands", 1))
            );
        } catch (Exception e) {
            // Logged once per bad row; loadRoles skips it, and getPlayerRole falls back to the
            // default role.
            plugin.getLogger().warning("[Roles] Failed to parse role row: " + e.getMessage());
            return null;
        }
    }

    /**
     * Accepts booleans from several database types: Boolean as is, any nonzero Number as true, and
     * anything else through Boolean.parseBoolean, so the string "1" reads as false while "true" in
     * any case reads as true.
     */
    private boolean toBoolean(Object val) {
        // A null value reads as false; this is how columns read with get() rather than
        // getOrDefault default to false.
        if (val == null) return false;
        if (val instanceof Boolean b) return b;
        if (val instanceof Number n) return n.intValue() != 0;
        return Boolean.parseBoolean(val.toString());
    }
}
