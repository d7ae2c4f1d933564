/*
 * Handles the role subcommands by reading the subcommand from args[1], so args[0] is skipped and
 * later arguments are that subcommand's parameters. Every branch reads or changes roles through
 * the plugin's RoleManager and replies to the sender only by chat messages. The set, create and
 * delete branches need the nova.role.set permission, while list and info need none. A player name
 * resolves first against online players and then against stored data.
 */
package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.RoleManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Static dispatcher for {@code /nova role ...}.
 */
public final class RoleCommandHandler {

    private RoleCommandHandler() {}

    /**
     * Every error, usage hint and result goes back to the sender as chat, and each early return
     * ends the command without touching any role.
     */
    public static void handle(NovaSyncPlugin plugin, CommandSender sender, String[] args) {
        RoleManager roleManager = plugin.getRoleManager();
        // A null manager means the role system is not set up, so no subcommand can run.
        if (roleManager == null) {
            sender.sendMessage("§cRole system not initialized.");
            return;
        }

        // With fewer than two arguments (only the word before the subcommand), the help list is
        // printed instead.
        if (args.length < 2) {
            sender.sendMessage("§6=== Nova Role Commands ===");
            sender.sendMessage("§e/nova role list §7— List all roles");
            sender.sendMessage("§e/nova role info <player> §7— Show player's role");
            sender.sendMessage("§e/nova role set <player> <role> §7— Assign a role");
            sender.sendMessage("§e/nova role create <name> <displayName> <weight> §7— Create role");
            sender.sendMessage("§e/nova role delete <name> §7— Delete a role");
            return;
        }

        // The subcommand matches case-insensitively, so "LIST" and "list" take the same branch;
        // arrow cases do not fall through.
        switch (args[1].toLowerCase()) {
            case "list" -> {
                sender.sendMessage("§6=== Roles ===");
                for (RoleManager.Role role : roleManager.getAllRoles()) {
                    // Tags are appended in a fixed order. PVP is tagged only when disabled and the
                    // others only when enabled, so a role with pvp off and fly on shows the No PVP
                    // tag followed by the Fly tag.
                    String flags = "";
                    if (!role.pvpEnabled()) flags += " §c[No PVP]";
                    if (role.buildProtected()) flags += " §b[Build-Prot]";
                    if (role.creativeMode()) flags += " §d[Creative]";
                    if (role.canFly()) flags += " §e[Fly]";
                    sender.sendMessage(String.format("§7- §f%s §7(%s) weight=%d%s%s",
                            role.displayName(), role.name(), role.weight(),
                            role.isDefault() ? " §a[DEFAULT]" : "", flags));
                }
            }
            case "info" -> {
                if (args.length < 3) { sender.sendMessage("§cUsage: /nova role info <player>"); return; }
                String targetName = args[2];
                // Try online player first
                Player target = Bukkit.getPlayerExact(targetName);
                // An online player, found by exact name, gets the full detail line; otherwise a
                // by-name lookup shows only the display name.
                if (target != null) {
                    RoleManager.Role role = roleManager.getPlayerRole(target.getUniqueId());
                    if (role != null) {
                        sender.sendMessage("§6" + targetName + "§7's role: §f" + role.displayName() +
                                " §7(weight=" + role.weight() + ", pvp=" + role.pvpEnabled() +
                                ", build_prot=" + role.buildProtected() +
                                ", creative=" + role.creativeMode() + ")");
                    } else {
                        sender.sendMessage("§7" + targetName + " has no role assigned.");
                    }
                } else {
                    // Offline lookup
                    RoleManager.Role role = roleManager.getPlayerRoleByName(targetName);
                    if (role != null) {
                        sender.sendMessage("§6" + targetName + "§7's role: §f" + role.displayName() + " §7(offline)");
                    } else {
                        // For offline names a null role is reported as an unknown player, so an
                        // offline player without a role looks the same as a missing one.
                        sender.sendMessage("§cPlayer not found: " + targetName);
                    }
                }
            }
            case "set" -> {
                if (!sender.hasPermission("nova.role.set")) { sender.sendMessage("§cYou don't have permission to set roles."); return; }
                if (args.length < 4) { sender.sendMessage("§cUsage: /nova role set <player> <role>"); return; }
                String playerName = args[2];
                // The role name is lowercased, so "Admin" and "admin" refer to the same role; the
                // player name keeps its case.
                String roleName = args[3].toLowerCase();
                UUID uuid = null;
                Player online = Bukkit.getPlayerExact(playerName);
                if (online != null) uuid = online.getUniqueId();
                else {
                    // Try to get UUID from database
                    String uuidStr = plugin.getDatabaseManager().getPlayerUuidByName(playerName);
                    // A stored string that is not a valid UUID is ignored, which leaves uuid null
                    // and reports the player as not found.
                    if (uuidStr != null) { try { uuid = UUID.fromString(uuidStr); } catch (Exception ignored) {} }
                }
                if (uuid == null) { sender.sendMessage("§cPlayer not found: " + playerName); return; }
                // The console and other non-player senders record no assigner.
                UUID assignedBy = (sender instanceof Player p) ? p.getUniqueId() : null;
                // The player is already resolved at this point, so a false result is reported as
                // an unknown role name.
                boolean ok = roleManager.setPlayerRole(uuid, playerName, roleName, assignedBy);
                if (ok) sender.sendMessage("§aSet " + playerName + "'s role to " + roleName);
                else sender.sendMessage("§cRole not found: " + roleName);
            }
            case "create" -> {
                if (!sender.hasPermission("nova.role.set")) { sender.sendMessage("§cYou don't have permission to create roles."); return; }
                if (args.length < 5) { sender.sendMessage("§cUsage: /nova role create <name> <displayName> <weight>"); return; }
                // The name is lowercased to match the set and delete lookups. The display name
                // keeps its case and also forms the chat prefix, so "Mod" gives "[Mod] ".
                String name = args[2].toLowerCase();
                String displayName = args[3];
                int weight;
                // A non-integer weight such as "ten" stops the command before anything is created.
                try { weight = Integer.parseInt(args[4]); }
                catch (NumberFormatException e) { sender.sendMessage("§cWeight must be a number."); return; }
                // White colours and a fixed set of boolean flags are used, and the reply below
                // points the sender elsewhere to change them.
                RoleManager.Role created = roleManager.createRole(name, displayName, "[" + displayName + "] ",
                        "WHITE", "WHITE", weight, true, false, false, false, false, false, false, false, false, true, true, true, true);
                // A null result counts as a failed creation, and the message attributes it to a
                // possible duplicate name.
                if (created != null) {
                    sender.sendMessage("§aCreated role: " + displayName + " (weight=" + weight + ")");
                    sender.sendMessage("§7Customize flags via the dashboard.");
                } else {
                    sender.sendMessage("§cFailed to create role (name may already exist).");
                }
            }
            case "delete" -> {
                if (!sender.hasPermission("nova.role.set")) { sender.sendMessage("§cYou don't have permission to delete roles."); return; }
                if (args.length < 3) { sender.sendMessage("§cUsage: /nova role delete <name>"); return; }
                String name = args[2].toLowerCase();
                // A false result covers both a missing role and the default role, and the single
                // message below names both cases.
                boolean ok = roleManager.deleteRole(name);
                if (ok) sender.sendMessage("§aDeleted role: " + name);
                else sender.sendMessage("§cCannot delete default role or role not found.");
            }
            default -> sender.sendMessage("§cUnknown role subcommand. Use /nova role for help.");
        }
    }
}
