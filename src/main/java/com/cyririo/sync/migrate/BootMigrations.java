package com.cyririo.sync.migrate;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.PrivateCredentials;
import com.cyririo.sync.RoleManager;
import com.cyririo.sync.VoicePermissionHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Runtime data + credential migrations that run on enable.
 *
 * <p>Two entry points:</p>
 *
 * <ul>
 *   <li>{@link #runAll()} — migrations gated by a {@code schema_flags} row so
 *       each runs at most once per DB install.</li>
 *   <li>{@link #runExtended()} — Owner-RBAC + audit retention + frozen-
 *       player load + {@link PrivateCredentials} migration.</li>
 * </ul>
 */
public final class BootMigrations {

    private final NovaSyncPlugin plugin;

    public BootMigrations(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * State needed by other onEnable wiring after the extended set of
     * migrations completes.
     *
     * @param frozenPlayerUuids set of UUIDs loaded as frozen from the DB
     *        (empty if loading failed)
     * @param privateCredentials initialized credential store, or {@code null}
     *        if its initialization failed
     */
    public record Result(Set<UUID> frozenPlayerUuids, PrivateCredentials privateCredentials) {}

    /**
     * The two DB-flag-gated migrations. Each is idempotent via a
     * {@code schema_flags} row check.
     */
    public void runAll() {
        // The two migrations are independent; each catches its own failures, so one failing never
        // stops the other from running.
        runVoicechatListenMigrationIfNeeded();
        runDefaultNameplateVisibilityMigrationIfNeeded();
    }

    /**
     * Owner-RBAC + audit-retention + freeze-load + {@link PrivateCredentials}
     * migration. Each step is isolated so a failure is logged and the
     * remaining steps still run.
     */
    public Result runExtended() {
        // The four RBAC steps run in this order and each has its own try, so a failed step is
        // logged and the next one still runs against whatever state the earlier steps left.
        DatabaseManager databaseManager = plugin.getDatabaseManager();

        try {
            databaseManager.runOwnerRbacMigrationV1();
        } catch (Throwable t) {
            plugin.getLogger().warning("[OwnerRBAC] migration failed: " + t.getMessage());
        }

        try {
            databaseManager.refreshPermissionCatalog();
        } catch (Throwable t) {
            plugin.getLogger().warning("[OwnerRBAC] permission catalog refresh failed: " + t.getMessage());
        }

        try {
            databaseManager.runRolesPermissionSplitMigration();
        } catch (Throwable t) {
            plugin.getLogger().warning("[OwnerRBAC] roles permission-split migration failed: " + t.getMessage());
        }

        try {
            databaseManager.runRolesIsBuiltinMigration();
        } catch (Throwable t) {
            plugin.getLogger().warning("[OwnerRBAC] roles is_builtin migration failed: " + t.getMessage());
        }

        // Purge audit rows older than the configured retention period.
        try {
            // A missing key reads as 0, which is passed straight to the purge; its meaning for 0
            // is decided by the purge method.
            int retDays = plugin.getConfig().getInt("audit.retention-days", 0);
            int purged = databaseManager.purgeExpiredAuditRows(retDays);
            if (purged > 0) {
                plugin.getLogger().info("[Audit] Purged " + purged + " expired audit row(s) (retention: " + retDays + " days)");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Audit] retention purge failed: " + t.getMessage());
        }

        // Load the persistent frozen-player list from the DB.
        Set<UUID> frozenUuids;
        try {
            // Copied into a new HashSet so the returned set can be changed; on failure the
            // fallback is an immutable empty set, so callers must not assume the set is mutable.
            frozenUuids = new HashSet<>(databaseManager.getFrozenPlayerUuids());
            if (!frozenUuids.isEmpty()) {
                plugin.getLogger().info("[Freeze] Loaded " + frozenUuids.size() + " frozen player(s) from DB");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Freeze] Failed to load frozen players: " + t.getMessage());
            frozenUuids = Collections.emptySet();
        }

        // Initialise the credential store and migrate existing keys into it.
        PrivateCredentials privCreds = null;
        try {
            // If construction or either migration call throws, the store is left null, or kept as
            // constructed when only a migrate step fails, and is returned as is; callers must
            // handle null.
            privCreds = new PrivateCredentials(plugin.getDataFolder(), plugin.getLogger());
            privCreds.migrateFromConfig(plugin);
            privCreds.migrateLegacyPlaintextKeys(plugin);
        } catch (Throwable t) {
            plugin.getLogger().warning("[SEC-M6] PrivateCredentials init failed: " + t.getMessage());
        }

        // Both fields reflect partial success: an empty freeze set can mean none frozen or a
        // failed load.
        return new Result(frozenUuids, privCreds);
    }

    // ── self-heal missing voicechat.listen / voicechat.speak for the LuckPerms default group ──
    //
    // Flag-gated by `voicechat_listen_migration_v1`. The flag is also set when
    // LuckPerms is absent so later restarts skip the probe.
    private void runVoicechatListenMigrationIfNeeded() {
        final String FLAG = "voicechat_listen_migration_v1";
        try {
            DatabaseManager databaseManager = plugin.getDatabaseManager();
            if (databaseManager == null) return;
            // The flag is checked before the LuckPerms probe, so after the first successful run no
            // plugin lookup or permission call happens again.
            if (databaseManager.hasSchemaFlag(FLAG)) {
                return; // already applied
            }
            if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) {
                // Setting the flag here means installing LuckPerms later will not trigger the
                // self-heal; the manual command in the failure log is the only route then.
                databaseManager.setSchemaFlag(FLAG);
                plugin.getLogger().fine("[Migration] " + FLAG + " skipped — LuckPerms not installed (softdepend)");
                return;
            }
            int granted = VoicePermissionHelper.ensureDefaultGroupCanHearAndSpeak();
            // The flag is set only after the grant call returns; if it throws, no flag is written
            // and the migration retries on the next enable.
            databaseManager.setSchemaFlag(FLAG);
            // A count of 0 means nothing was granted and the existing group settings were kept.
            if (granted > 0) {
                plugin.getLogger().info("[Migration] voicechat.listen self-heal: " + granted
                        + " perm(s) granted to LuckPerms default group "
                        + "(non-op players can now hear/speak voice chat)");
            } else {
                plugin.getLogger().info("[Migration] voicechat.listen self-heal: "
                        + "default group already has explicit voicechat.listen + voicechat.speak settings — left alone");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Migration] voicechat.listen self-heal failed: " + t.getClass().getSimpleName()
                    + " — " + t.getMessage()
                    + " (manual recovery: /lp group default permission set voicechat.listen true)");
        }
    }

    // ── reset show_in_nameplate to 1 for default roles (player + owner) ──
    //
    // Flag-gated one-time fix by `nameplate_default_visibility_v1`. Custom roles
    // are not touched, and later operator changes persist because the flag
    // prevents re-entry.
    private void runDefaultNameplateVisibilityMigrationIfNeeded() {
        final String FLAG = "nameplate_default_visibility_v1";
        try {
            DatabaseManager databaseManager = plugin.getDatabaseManager();
            if (databaseManager == null) return;
            if (databaseManager.hasSchemaFlag(FLAG)) return; // already applied
            // The flag is written after the update succeeds, so a DB failure retries next enable,
            // while later operator edits to these roles are never overwritten.
            int updated = databaseManager.fixDefaultNameplateVisibility();
            databaseManager.setSchemaFlag(FLAG);
            if (updated > 0) {
                plugin.getLogger().info("[Migration] nameplate visibility restored for "
                        + updated + " default role(s) (player/owner) — fixes hidden floating "
                        + "nametags for Bedrock + Java players. Custom roles untouched. "
                        + "Refreshing role cache + re-applying to online players so the change "
                        + "takes effect now.");
                // Reload the role cache and re-apply roles to online players so the
                // change takes effect without a rejoin. Best-effort: on failure the
                // DB is already updated and the next role change or rejoin picks it up.
                RoleManager roleManager = plugin.getRoleManager();
                // A null role manager skips the live refresh; the DB change still applies on the
                // next role load.
                if (roleManager != null) {
                    try {
                        // Roles are reloaded before the loop so each online player gets the
                        // updated show_in_nameplate value, not the cached one.
                        roleManager.loadRoles();
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            RoleManager.Role role = roleManager.getPlayerRole(p.getUniqueId());
                            // Players with no resolved role are skipped rather than failing the
                            // loop.
                            if (role != null) {
                                roleManager.applyRoleToOnlinePlayer(p, role);
                            }
                        }
                    } catch (Throwable t) {
                        plugin.getLogger().warning("[Migration] nameplate visibility post-apply failed: "
                                + t.getClass().getSimpleName() + " — " + t.getMessage()
                                + " (next role-change or rejoin will pick up the new value)");
                    }
                }
            } else {
                plugin.getLogger().fine("[Migration] " + FLAG
                        + " — default roles already have show_in_nameplate=1, nothing to do");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Migration] nameplate visibility self-heal failed: "
                    + t.getClass().getSimpleName() + " — " + t.getMessage()
                    + " (manual recovery: dashboard → Players → Roles → edit 'player' and 'owner' → enable 'Show in nameplate')");
        }
    }
}
