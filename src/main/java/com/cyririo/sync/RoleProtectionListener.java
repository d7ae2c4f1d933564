package com.cyririo.sync;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.CoreProtectAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Role-based protection system.
 *
 * Protection flags are defined per-role in RoleManager:
 * - pvpEnabled  — when off, the player can neither be attacked by nor attack other players
 * - mobProtected  — immune to mob attacks
 * - envProtected  — immune to environmental damage (fire, lava, drowning, fall, etc.)
 * - explosionProtected — immune to explosions
 * - magicProtected — immune to magic/poison/wither
 * - buildProtected — blocks placed by this player can't be broken by others
 * - keepInventory  — keeps all items and levels on death
 *
 * Design principles:
 * - No per-player whitelisting required — just set role flags
 * - Admin roles (weight >= 100) bypass build protection
 */
public class RoleProtectionListener implements Listener {

    private final NovaSyncPlugin plugin;
    private final RoleManager roleManager;

    public RoleProtectionListener(NovaSyncPlugin plugin, RoleManager roleManager) {
        this.plugin = plugin;
        this.roleManager = roleManager;
    }

    // ============================================================================
    // PvP PROTECTION — prevent attacks on protected roles
    // ============================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPvP(EntityDamageByEntityEvent event) {
        // Only player victims are handled. Damage to mobs or other entities is ignored here.
        if (!(event.getEntity() instanceof Player victim)) return;

        // Melee hits and player-shot projectiles both count as player attacks.
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) return;

        RoleManager.Role victimRole = roleManager.getPlayerRole(victim.getUniqueId());
        RoleManager.Role attackerRole = roleManager.getPlayerRole(attacker.getUniqueId());
        // If either side has no role, neither PvP rule applies and the hit goes through.
        if (victimRole == null || attackerRole == null) return;

        // Rule 1: victim has PVP protection → block any attacker
        if (!victimRole.pvpEnabled()) {
            event.setCancelled(true);
            attacker.sendActionBar(Component.text(
                    victim.getName() + " is PVP-protected (" + victimRole.displayName() + ")",
                    NamedTextColor.RED));
            return;
        }

        // Rule 2: attacker has PVP disabled → can't initiate PvP
        if (!attackerRole.pvpEnabled()) {
            event.setCancelled(true);
            attacker.sendActionBar(Component.text(
                    "Your role (" + attackerRole.displayName() + ") has PVP disabled",
                    NamedTextColor.RED));
        }
    }

    /**
     * This returns the player behind a direct hit or a player-shot projectile. Projectiles from
     * mobs or dispensers return null.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        return null;
    }

    // ============================================================================
    // ENVIRONMENT / MOB / MAGIC / EXPLOSION PROTECTION
    // ============================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;

        RoleManager.Role role = roleManager.getPlayerRole(victim.getUniqueId());
        if (role == null) return;

        EntityDamageEvent.DamageCause cause = event.getCause();

        // MOB protection — any entity attack not coming from a player
        if (cause == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                || cause == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK
                || cause == EntityDamageEvent.DamageCause.PROJECTILE
                || cause == EntityDamageEvent.DamageCause.SONIC_BOOM) {
            // Check if a player is the attacker first
            if (event instanceof EntityDamageByEntityEvent byEntity) {
                // Player attacks are left to onPvP, so mob protection never cancels PvP that both
                // roles allow.
                Player attacker = resolveAttacker(byEntity.getDamager());
                if (attacker != null) return; // handled by PvP protection
            }
            // It's a non-player attack
            if (role.mobProtected()) {
                event.setCancelled(true);
                // Returning here stops later checks from running on a hit that is already
                // cancelled.
                return;
            }
        }

        // ENVIRONMENT protection
        if (role.envProtected()) {
            // Only the causes listed below count as environment damage. Any other cause falls
            // through to the explosion and magic checks.
            switch (cause) {
                case FALL, FIRE, FIRE_TICK, LAVA, DROWNING, SUFFOCATION,
                     VOID, CONTACT, HOT_FLOOR, CAMPFIRE,
                     FREEZE, DRYOUT, STARVATION, FLY_INTO_WALL,
                     CRAMMING, FALLING_BLOCK, LIGHTNING, WORLD_BORDER -> {
                    event.setCancelled(true);
                    return;
                }
                default -> {}
            }
        }

        // EXPLOSION protection
        if (role.explosionProtected()) {
            // Any explosion is blocked, whatever caused it, including one set off by another
            // player.
            if (cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                    || cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
                event.setCancelled(true);
                return;
            }
        }

        // MAGIC protection
        if (role.magicProtected()) {
            // Thorns is treated as magic here, not as a mob or PvP hit.
            if (cause == EntityDamageEvent.DamageCause.MAGIC
                    || cause == EntityDamageEvent.DamageCause.POISON
                    || cause == EntityDamageEvent.DamageCause.WITHER
                    || cause == EntityDamageEvent.DamageCause.DRAGON_BREATH
                    || cause == EntityDamageEvent.DamageCause.THORNS) {
                event.setCancelled(true);
            }
        }
    }

    // ============================================================================
    // KEEP INVENTORY — when a protected player dies, keep items and levels
    // ============================================================================

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // This handler has no ignoreCancelled, so it also runs on death events that were cancelled
        // earlier.
        Player player = event.getEntity();
        RoleManager.Role role = roleManager.getPlayerRole(player.getUniqueId());
        if (role == null || !role.keepInventory()) return;

        // Don't actually drop items — keep them in inventory
        event.setKeepInventory(true);
        event.getDrops().clear();
        event.setKeepLevel(true);
        // Levels are kept, so no experience orbs are dropped either.
        event.setDroppedExp(0);
    }

    // ============================================================================
    // BUILD PROTECTION — prevent breaking blocks placed by build-protected roles
    // ============================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player breaker = event.getPlayer();
        RoleManager.Role breakerRole = roleManager.getPlayerRole(breaker.getUniqueId());

        // Admin roles (weight >= 100) bypass all build protection
        if (breakerRole != null && breakerRole.weight() >= 100) return;

        // Without CoreProtect there is no placement history to check.
        if (plugin.coreProtectAPI == null) return;

        try {
            // Use blockLookup to find who placed this block (last year)
            List<String[]> results = plugin.coreProtectAPI.blockLookup(event.getBlock(), 31536000);
            if (results == null || results.isEmpty()) return;

            // Every branch below returns, so only the first placement row returned decides the
            // outcome.
            for (String[] row : results) {
                CoreProtectAPI.ParseResult parsed = plugin.coreProtectAPI.parseResult(row);
                // Only check placement events (actionId 1)
                if (parsed.getActionId() != 1) continue;

                String placerName = parsed.getPlayer();
                // You can always break your own blocks
                if (placerName.equalsIgnoreCase(breaker.getName())) return;

                // Look up placer's role
                RoleManager.Role placerRole = roleManager.getPlayerRoleByName(placerName);
                // If the placer has no role or is not build-protected, the break is allowed.
                if (placerRole == null || !placerRole.buildProtected()) return;

                // Group sharing: if shareBuild is enabled and placer is in same group, allow break
                if (plugin.getConfig().getBoolean("groups.share-build", true)) {
                    GroupManager gm = plugin.getGroupManager();
                    if (gm != null && gm.isEnabled()) {
                        String placerUuid = resolvePlacerUuid(placerName);
                        // If the placer cannot be resolved to a UUID, group sharing does not apply
                        // and the break is denied.
                        if (placerUuid != null && gm.areInSameGroup(
                                breaker.getUniqueId().toString(), placerUuid)) {
                            return;
                        }
                    }
                }

                // Placer's role is build-protected — deny break
                event.setCancelled(true);
                breaker.sendActionBar(Component.text(
                        "This block belongs to " + placerName + " (protected)",
                        NamedTextColor.RED));
                return;
            }
        } catch (Exception e) {
            // Any failure is logged and the break is left allowed.
            plugin.getLogger().warning("[Roles] CoreProtect block lookup failed: " + e.getMessage());
        }
    }

    /**
     * Resolve a placer's CoreProtect username to a UUID string.
     * Online players are looked up directly; otherwise the Bukkit offline player
     * lookup is used. Returns null if the name is empty or the lookup fails.
     */
    private String resolvePlacerUuid(String placerName) {
        // An empty or null name cannot be resolved, so group sharing is skipped.
        if (placerName == null || placerName.isEmpty()) return null;
        // Look up by name — works for online players
        Player online = plugin.getServer().getPlayerExact(placerName);
        if (online != null) {
            return online.getUniqueId().toString();
        }
        // For offline players, fall back to the Bukkit offline player lookup
        try {
            // The lookup is by name, and any exception it throws is treated as not resolvable.
            OfflinePlayer op = plugin.getServer().getOfflinePlayer(placerName);
            return op != null && op.getUniqueId() != null ? op.getUniqueId().toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ============================================================================
    // SPAWN EGG CONTROL — block spawn egg use for unauthorized roles
    // ============================================================================

    private final Map<UUID, Long> mobEggMsgCooldown = new ConcurrentHashMap<>();

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawnEggUse(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Left clicks and physical actions never count as spawn egg use.
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;

        ItemStack item = event.getItem();
        // Any material whose name ends in "_SPAWN_EGG" counts, so new egg types are covered
        // without listing them.
        if (item == null || !item.getType().name().endsWith("_SPAWN_EGG")) return;

        Player player = event.getPlayer();
        if (player.isOp()) return;

        RoleManager.Role role = roleManager.getPlayerRole(player.getUniqueId());
        if (role == null) return; // No role — no restriction

        // Admin roles bypass this check before the egg flag is read.
        if (role.isAdmin()) return; // Admins always bypass

        // Check if role allows spawn eggs
        if (!role.canUseMobEggs()) {
            event.setCancelled(true);
            // Cooldown message
            long now = System.currentTimeMillis();
            Long last = mobEggMsgCooldown.get(player.getUniqueId());
            // The gap must be strictly more than 3000 ms, so a second click at exactly 3000 ms
            // stays silent.
            if (last == null || (now - last) > 3000) {
                mobEggMsgCooldown.put(player.getUniqueId(), now);
                player.sendMessage(Component.text(
                        "[Role] Your role (" + role.displayName() + ") does not allow spawn egg use.",
                        NamedTextColor.RED));
            }
        }
    }
}
