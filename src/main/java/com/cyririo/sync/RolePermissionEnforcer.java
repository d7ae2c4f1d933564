/*
 * Cancels player actions that the player's role forbids and keeps role-set gamemodes in place.
 * Each handler gets the role through getRole, which asks the plugin's RoleManager every time. Ops,
 * players with no role, and times when no RoleManager exists are all let through. Handlers run at
 * HIGH priority and skip events that are already cancelled. A denial shows an action-bar message
 * through sendCooldownMessage, which throttles by player and action in the shared cooldowns map.
 * startGamemodeEnforcer starts a repeating task that shutdown cancels.
 */
package com.cyririo.sync;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitTask;

/**
 * Enforces role permissions on all player actions.
 * Each listener delegates to a specific RoleManager flag check.
 * OPs and lack of role = bypass. Cancelled events with actionbar feedback
 * (3s cooldown per player per permission type).
 */
public class RolePermissionEnforcer implements Listener {

    private final NovaSyncPlugin plugin;
    /**
     * Stays null until startGamemodeEnforcer runs, and shutdown cancels only the task stored here.
     */
    private BukkitTask gamemodeTask;

    // Feedback cooldown: playerUuid + perm -> timestamp
    private final ConcurrentHashMap<String, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Cooldown window in milliseconds. If a message was sent at t=1000, sends with the same key
     * are dropped while now is below 4000, and a send at exactly 4000 goes through because 3000 is
     * not less than COOLDOWN_MS.
     */
    private static final long COOLDOWN_MS = 3000;

    // Commands that are always allowed (even without usecommands flag)
    private static final Set<String> WHITELISTED_COMMANDS = Set.of(
            "/help", "/spawn", "/role", "/roles",
            "/home", "/sethome", "/menu", "/msg", "/tell",
            "/w", "/r", "/reply", "/tpa", "/tpaccept", "/tpdeny",
            "/list", "/server", "/hub"
    );

    /**
     * Only the plugin is kept. The RoleManager is fetched on each use, so a manager that is set or
     * replaced later is picked up without rebuilding this listener.
     */
    public RolePermissionEnforcer(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Start the gamemode enforcer — checks every 5 seconds if a player
     * with a role that enforces gamemode is off their gamemode, and forces it back.
     */
    public void startGamemodeEnforcer() {
        // Bukkit runs this on the main server thread after a 100-tick delay and then every 100
        // ticks, so setGameMode is called on the main thread.
        gamemodeTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            RoleManager rm = plugin.getRoleManager();
            // With no RoleManager the whole pass is skipped and nobody is corrected.
            if (rm == null) return;

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.isOp()) continue;

                RoleManager.Role role = rm.getPlayerRole(player.getUniqueId());
                if (role == null) continue;

                String gm = role.gamemode();
                // A null gamemode or "inherit", in any letter case, leaves the player's gamemode
                // untouched.
                if (gm == null || "inherit".equalsIgnoreCase(gm)) continue;

                GameMode target = parseGamemode(gm);
                // Names that parseGamemode does not know give null, so a misspelt role gamemode is
                // ignored rather than forced.
                if (target == null) continue;

                if (player.getGameMode() != target) {
                    player.setGameMode(target);
                    // The correction runs on every pass, but the shared "gamemode" key lets the
                    // notice show at most once per 3 seconds per player.
                    sendCooldownMessage(player, "gamemode",
                            Component.text("Your role sets gamemode to " + target.name().toLowerCase() + ".", NamedTextColor.YELLOW));
                }
            }
        }, 100L, 100L); // every 5 seconds
    }

    public void shutdown() {
        // The null check makes shutdown a no-op if the enforcer was never started.
        if (gamemodeTask != null) gamemodeTask.cancel();
    }

    private static GameMode parseGamemode(String gm) {
        // Matching ignores case, so "Creative" maps to CREATIVE, and any other text returns null.
        return switch (gm.toLowerCase()) {
            case "survival" -> GameMode.SURVIVAL;
            case "creative" -> GameMode.CREATIVE;
            case "adventure" -> GameMode.ADVENTURE;
            case "spectator" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    // ---- 1. BLOCK PLACE ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) return;

        RoleManager.Role role = getRole(player);
        // A null role, from a missing manager or an unassigned player, means the action is
        // allowed.
        if (role != null && !role.canPlaceBlocks()) {
            event.setCancelled(true);
            sendCooldownMessage(player, "place",
                    Component.text("Your role doesn't allow placing blocks.", NamedTextColor.RED));
        }
    }

    // ---- 2. BLOCK BREAK ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) return;

        RoleManager.Role role = getRole(player);
        if (role != null && !role.canBreakBlocks()) {
            event.setCancelled(true);
            sendCooldownMessage(player, "break",
                    Component.text("Your role doesn't allow breaking blocks.", NamedTextColor.RED));
        }
    }

    // ---- 3. CONTAINERS (open chests, hoppers, etc.) ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks that hit no block, such as clicks in the air, end here.
        if (event.getClickedBlock() == null) return;

        Player player = event.getPlayer();
        if (player.isOp()) return;

        // Only fire for containers
        BlockState state = event.getClickedBlock().getState();
        // Only blocks whose state holds an inventory (chests, hoppers, furnaces and the like) are
        // checked. Any interact action on such a block is cancelled, not only right-clicks.
        if (!(state instanceof InventoryHolder)) return;

        RoleManager.Role role = getRole(player);
        if (role != null && !role.canOpenContainers()) {
            event.setCancelled(true);
            sendCooldownMessage(player, "container",
                    Component.text("Your role doesn't allow opening containers.", NamedTextColor.RED));
        }
    }

    // ---- 4. MOB/PLAYER ATTACK ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Only a player hitting directly counts here. An arrow or other projectile is the damager
        // for ranged hits, so those events pass this handler.
        if (!(event.getDamager() instanceof Player player)) return;
        if (player.isOp()) return;

        RoleManager.Role role = getRole(player);
        if (role == null) return;

        // A player victim checks canAttackPlayers. Victims that are Mob or Animals check
        // canAttackMobs. Any other entity, such as an armor stand, is not checked.
        if (event.getEntity() instanceof Player) {
            // PvP — also checked separately by RoleProtectionListener
            if (!role.canAttackPlayers()) {
                event.setCancelled(true);
                sendCooldownMessage(player, "pvp",
                        Component.text("Your role doesn't allow attacking players.", NamedTextColor.RED));
            }
        } else if (event.getEntity() instanceof Mob
                || event.getEntity() instanceof Animals) {
            if (!role.canAttackMobs()) {
                event.setCancelled(true);
                sendCooldownMessage(player, "mob",
                        Component.text("Your role doesn't allow attacking mobs.", NamedTextColor.RED));
            }
        }
    }

    // ---- 5. ITEM PICKUP ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
        // Pickups by mobs or other non-player entities are never restricted.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.isOp()) return;

        RoleManager.Role role = getRole(player);
        if (role != null && !role.canPickupItems()) {
            event.setCancelled(true);
            // Item pickup is frequent — no feedback message for this one.
        }
    }

    // ---- 6. ITEM DROP ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) return;

        RoleManager.Role role = getRole(player);
        if (role != null && !role.canDropItems()) {
            event.setCancelled(true);
            sendCooldownMessage(player, "drop",
                    Component.text("Your role doesn't allow dropping items.", NamedTextColor.RED));
        }
    }

    // ---- 7. CHAT ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Chat may arrive off the main thread, so only the cancel happens here.
        Player player = event.getPlayer();
        if (player.isOp()) return;

        RoleManager.Role role = getRole(player);
        if (role != null && !role.canChat()) {
            event.setCancelled(true);
            // Chat is cancelled on async thread — schedule feedback on main thread
            Bukkit.getScheduler().runTask(plugin, () ->
                    sendCooldownMessage(player, "chat",
                            Component.text("Your role doesn't allow chatting.", NamedTextColor.RED)));
        }
    }

    // ---- 8. COMMANDS ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) return;

        RoleManager.Role role = getRole(player);
        if (role != null && !role.canUseCommands()) {
            // Check whitelist
            String cmd = event.getMessage().split("\\s+")[0].toLowerCase();
            // Only the first word, lowercased, is matched. "/SPAWN now" becomes "/spawn" and is
            // allowed, while a namespaced form such as "/plugin:spawn" is not in the set and is
            // blocked.
            if (WHITELISTED_COMMANDS.contains(cmd)) return;

            event.setCancelled(true);
            sendCooldownMessage(player, "command",
                    Component.text("Your role doesn't allow using commands.", NamedTextColor.RED));
        }
    }

    // ============================================================================
    // HELPERS
    // ============================================================================

    private RoleManager.Role getRole(Player player) {
        // A null manager returns a null role, which every handler treats as no restriction.
        RoleManager rm = plugin.getRoleManager();
        if (rm == null) return null;
        return rm.getPlayerRole(player.getUniqueId());
    }

    private void sendCooldownMessage(Player player, String flag, Component message) {
        // The UUID and the flag are joined, so each action type has its own window. A "place"
        // notice does not hold back a "break" notice.
        String key = player.getUniqueId() + ":" + flag;
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(key);
        // Inside the window the message is dropped, but the caller has already cancelled the
        // event.
        if (last != null && (now - last) < COOLDOWN_MS) return;

        // The timestamp is stored only when a message is sent, so attempts that are held back do
        // not extend the window.
        cooldowns.put(key, now);
        // Messages go to the action bar, not chat, so repeated denials do not fill the chat log.
        player.sendActionBar(message);
    }
}
