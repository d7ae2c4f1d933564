/*
 * Sets each player's game mode and flight whenever `RoleManager` reports that a role was applied,
 * through the callback this class registers in its constructor. Roles with creative mode and a
 * weight below 100 are also restricted: item drops are cancelled, listed commands are blocked, and
 * taking spawn eggs (unless the role allows them) or indestructible materials from the creative
 * inventory is cancelled. The indestructibles set is read from config at construction and replaced
 * as a whole on each reload.
 */
package com.cyririo.sync;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

/**
 * Handles creative mode enforcement and tool/item restrictions per role.
 * Roles with creative_mode=true get Creative; roles that can fly get Survival + AllowFlight.
 */
public class RoleCreativeHandler implements Listener, RoleManager.RoleApplyCallback {

    private final RoleManager roleManager;
    private final NovaSyncPlugin plugin;

    /** Materials that should never be breakable/placeable by any player */
    private volatile Set<Material> indestructibles = EnumSet.noneOf(Material.class);

    /** Commands that restricted creative roles cannot use */
    private static final List<String> BLOCKED_COMMANDS = List.of(
        "/give", "/op", "/deop", "/stop", "/fill", "/setblock",
        "/summon", "/enchant", "/effect", "/gamemode",
        "/ban", "/kick", "/whitelist", "/pardon",
        "/execute", "/data", "/worldborder", "/difficulty",
        "/gamerule"
    );

    public RoleCreativeHandler(NovaSyncPlugin plugin, RoleManager roleManager) {
        this.plugin = plugin;
        this.roleManager = roleManager;
        // From this point on, every role application calls `onRoleApplied`, which sets the game
        // mode and flight.
        roleManager.registerApplyCallback(this);
        reloadIndestructibles();
    }

    /** Reload the indestructibles list from config */
    public void reloadIndestructibles() {
        List<String> list = plugin.getConfig().getStringList("protection.indestructibles");
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        // A missing or empty list both fall back to the defaults, so config cannot make the set
        // empty.
        if (list == null || list.isEmpty()) {
            // Default list
            set.addAll(List.of(
                Material.COMMAND_BLOCK,
                Material.CHAIN_COMMAND_BLOCK,
                Material.REPEATING_COMMAND_BLOCK,
                Material.COMMAND_BLOCK_MINECART,
                Material.BARRIER,
                Material.STRUCTURE_BLOCK,
                Material.STRUCTURE_VOID,
                Material.JIGSAW,
                Material.BEDROCK,
                Material.END_PORTAL_FRAME,
                Material.LIGHT
            ));
        } else {
            for (String name : list) {
                try {
                    // Names are upper-cased before lookup, so "bedrock" works; an unknown name is
                    // logged and skipped while the remaining names still load.
                    set.add(Material.valueOf(name.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("[RoleCreative] Unknown material in indestructibles: " + name);
                }
            }
        }
        // Published in a single assignment after the set is fully built.
        this.indestructibles = set;
        plugin.getLogger().fine("[RoleCreative] Loaded " + set.size() + " indestructible materials");
    }

    /** Get a copy of the indestructibles set */
    public Set<Material> getIndestructibles() {
        // Returns an unmodifiable copy, so callers cannot change the live set.
        return Set.copyOf(indestructibles);
    }

    @Override
    public void onRoleApplied(Player player, RoleManager.Role role) {
        applyCreativeMode(player, role);
    }

    /** Apply creative mode flag to a player based on their role */
    public void applyCreativeMode(Player player, RoleManager.Role role) {
        // Creative mode takes precedence over flight; in both other branches only Creative is
        // switched to Survival, so a player in Adventure or Spectator keeps that mode.
        if (role.creativeMode()) {
            player.setGameMode(GameMode.CREATIVE);
        } else if (role.canFly()) {
            if (player.getGameMode() == GameMode.CREATIVE) {
                player.setGameMode(GameMode.SURVIVAL);
            }
            // Flight-capable roles fly through `setAllowFlight` in Survival rather than through
            // Creative.
            player.setAllowFlight(true);
        } else {
            if (player.getGameMode() == GameMode.CREATIVE) {
                player.setGameMode(GameMode.SURVIVAL);
            }
            player.setAllowFlight(false);
        }
    }

    // ── Drop Restriction ──

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (isRestrictedCreative(event.getPlayer())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cYour role does not allow dropping items in creative.");
        }
    }

    // ── Command Restriction ──

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!isRestrictedCreative(player)) return;

        // Lower-cased here, so `isBlockedCommand` can compare directly against the lower-case
        // list.
        String cmd = event.getMessage().toLowerCase();
        if (isBlockedCommand(cmd)) {
            event.setCancelled(true);
            player.sendMessage("§cThis command is restricted for your role.");
        }
    }

    /** Checks the command label, its un-namespaced form and the command it resolves to. */
    private static boolean isBlockedCommand(String message) {
        // Three checks run in order: the label itself, the part after a namespace colon, then the
        // command the label resolves to; for example "/minecraft:give @p diamond" gives the label
        // "minecraft:give", which fails the first check but is blocked as "/give" by the second.
        String label = message.startsWith("/") ? message.substring(1) : message;
        int space = label.indexOf(' ');
        if (space >= 0) label = label.substring(0, space);
        if (label.isEmpty()) return false;

        if (BLOCKED_COMMANDS.contains("/" + label)) return true;
        int colon = label.indexOf(':');
        if (colon >= 0 && BLOCKED_COMMANDS.contains("/" + label.substring(colon + 1))) return true;

        // Resolving through the command map also catches aliases whose registered command name is
        // on the list.
        Command resolved = Bukkit.getCommandMap().getCommand(label);
        if (resolved != null) {
            String name = resolved.getName().toLowerCase();
            int nameColon = name.indexOf(':');
            if (nameColon >= 0) name = name.substring(nameColon + 1);
            return BLOCKED_COMMANDS.contains("/" + name);
        }
        return false;
    }

    // ── Creative Inventory Restriction ──

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreativeInventory(InventoryCreativeEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        RoleManager.Role role = roleManager.getPlayerRole(player.getUniqueId());
        // Only creative roles are checked; survival or flight-only roles never reach the material
        // check.
        if (role == null || !role.creativeMode()) return;
        // Roles with weight >= 100 bypass
        if (role.weight() >= 100) return;

        // Check if the item being placed into creative inventory is a spawn egg
        // or other restricted item
        Material type = event.getCursor().getType();
        if (isRestrictedMaterial(type, role)) {
            event.setCancelled(true);
            player.sendMessage("§cThis item is restricted for your role.");
        }
    }

    // ── Helpers ──

    private boolean isRestrictedCreative(Player player) {
        RoleManager.Role role = roleManager.getPlayerRole(player.getUniqueId());
        // A player with no role has no restrictions.
        if (role == null) return false;
        // Creative roles below weight 100 have restrictions; weight >= 100 bypass
        return role.creativeMode() && role.weight() < 100;
    }

    private boolean isRestrictedMaterial(Material type, RoleManager.Role role) {
        String name = type.name();
        // Spawn eggs are restricted unless the role allows them
        if (name.contains("SPAWN_EGG")) {
            return !role.canUseMobEggs();
        }
        // Indestructible materials
        return indestructibles.contains(type);
    }
}
