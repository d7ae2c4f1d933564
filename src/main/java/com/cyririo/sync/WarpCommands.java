/*
 * Routes the four warp commands to handlers that call the plugin's warp manager and turn each
 * outcome into a coloured chat line. The managers are looked up through the plugin on every call,
 * and each lookup can return null, which the handlers treat as an early exit or as "no
 * restriction". /warp and /warps pass through a role check for players, while /setwarp and
 * /delwarp check a permission node instead. Listing prints a zone header whenever the zone changes
 * from the previous warp, so the grouping follows the order the manager returns.
 */
package com.cyririo.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * User-facing warp commands. Admins create/delete warps via /setwarp and /delwarp;
 * everyone else uses /warp and /warps. Permission node for /setwarp and /delwarp
 * is "nova.warp.admin".
 */
public final class WarpCommands implements CommandExecutor, TabCompleter {

    /**
     * Every handler reaches the warp, role and network managers through this plugin reference at
     * call time rather than holding them.
     */
    private final NovaSyncPlugin plugin;
    /** Last time each player was told their role denies warps, for throttling the message. */
    private final Map<UUID, Long> warpDenyCooldown = new ConcurrentHashMap<>();

    public WarpCommands(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true if the player's nova role denies warp use. The deny message is
     * sent at most once every 3 seconds so repeated /warps doesn't spam the chat.
     */
    private boolean isRoleBlocked(Player p) {
        // Operators skip the role lookup entirely. A missing role manager, a player with no role,
        // an admin role or a role allowing warps all count as not blocked.
        if (p.isOp()) return false;
        RoleManager rm = plugin.getRoleManager();
        if (rm == null) return false;
        RoleManager.Role role = rm.getPlayerRole(p.getUniqueId());
        if (role == null) return false;
        if (role.isAdmin()) return false;
        if (role.canUseWarps()) return false;
        long now = System.currentTimeMillis();
        Long last = warpDenyCooldown.get(p.getUniqueId());
        // The timestamp is only refreshed when the message is sent. For example, after a denial at
        // 10000 ms, a retry at 12000 ms (2000 not > 3000) is silent and a retry at 13001 ms prints
        // again. A retry at exactly 3000 ms is still silent.
        if (last == null || (now - last) > 3_000L) {
            warpDenyCooldown.put(p.getUniqueId(), now);
            p.sendMessage("§c[Role] Your role (" + role.displayName()
                    + ") does not allow warps.");
        }
        // The player stays blocked even when the message was suppressed by the cooldown.
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        WarpManager wm = plugin.getWarpManager();
        // Checked before dispatch, so every command, including an unknown one, reports the
        // uninitialised manager.
        if (wm == null) { sender.sendMessage("§cWarp manager not initialized."); return true; }
        // Dispatches on the registered command name rather than the typed label, so aliases reach
        // the same handler.
        String cmd = command.getName().toLowerCase();

        return switch (cmd) {
            case "warp"    -> doWarp(sender, wm, args);
            case "warps"   -> doList(sender, wm);
            case "setwarp" -> doSet(sender, wm, args);
            case "delwarp" -> doDel(sender, wm, args);
            // Returning false makes Bukkit show the command's usage text.
            default -> false;
        };
    }

    private boolean doWarp(CommandSender sender, WarpManager wm, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage("§cOnly players can teleport."); return true; }
        // The role check runs before the argument check, so a blocked player sees the role message
        // rather than the usage line.
        if (isRoleBlocked(p)) return true;
        if (args.length < 1) { p.sendMessage("§cUsage: /warp <name>"); return true; }
        // The name is passed as typed. The replies echo it lowercased on success and raw when not
        // found. An outcome not listed below sends nothing but still returns true.
        WarpManager.TeleportOutcome out = wm.teleportTo(p, args[0]);
        switch (out) {
            case OK -> p.sendMessage("§7Teleporting to §e" + args[0].toLowerCase() + "§7…");
            case CROSS_SERVER -> p.sendMessage("§6Transferring to remote server for warp §e"
                    + args[0].toLowerCase() + "§6…");
            case NOT_FOUND -> p.sendMessage("§cNo warp named §e" + args[0]
                    + "§c. Run §f/warps§c to see the list.");
            case WORLD_MISSING -> p.sendMessage("§cThat warp's world is not loaded on this server.");
            case DISABLED -> p.sendMessage("§cWarps are disabled on this server.");
        }
        return true;
    }

    private boolean doList(CommandSender sender, WarpManager wm) {
        // Console and other non-player senders bypass the role check and can always list.
        if (sender instanceof Player p && isRoleBlocked(p)) return true;
        List<WarpManager.Warp> warps = wm.listWarps();
        if (warps.isEmpty()) {
            sender.sendMessage("§7No warps defined. An admin can create one with §f/setwarp <name>§7.");
            return true;
        }
        // Group by zone for readable output. Empty zone = "Unassigned" bucket.
        // The local node id is needed to decide whether to tag a warp as remote;
        // it stays empty when there is no network manager.
        String localNode = "";
        NetworkManager nm = plugin.getNetworkManager();
        if (nm != null) localNode = nm.getNodeId();
        sender.sendMessage("§7Warps (" + warps.size() + "):");
        // Starts as null so the first warp always prints a header, even for the empty zone,
        // because "" never equals null.
        String currentZone = null;
        for (WarpManager.Warp w : warps) {
            // Null and empty zone names both collapse to "", which is shown as the Unassigned
            // header.
            String zone = w.zoneName() == null || w.zoneName().isEmpty() ? "" : w.zoneName();
            if (!zone.equals(currentZone)) {
                currentZone = zone;
                sender.sendMessage("§a== " + (zone.isEmpty() ? "Unassigned" : zone) + " ==");
            }
            // Warps hosted on another node are tagged with that node's label.
            boolean remote = !w.nodeId().isEmpty() && !localNode.isEmpty()
                             && !w.nodeId().equals(localNode);
            String nodeLabel = w.nodeId();
            if (remote && nm != null) {
                // Prefer the peer's region; falls back to the nodeId when no peer matches.
                for (NetworkManager.Peer pr : nm.getPeers()) {
                    if (w.nodeId().equals(pr.nodeId())) {
                        nodeLabel = pr.region();
                        break;
                    }
                }
            }
            // Local warps get no suffix. Remote ones show the peer region, or the raw node id when
            // no peer matched.
            String suffix = remote ? " §8[" + nodeLabel + "]" : "";
            sender.sendMessage("  §e" + w.name() + suffix);
        }
        return true;
    }

    private boolean doSet(CommandSender sender, WarpManager wm, String[] args) {
        // Creation needs the sender's location and name, so only players can use it.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("§cOnly players can /setwarp — use the dashboard for console."); return true;
        }
        if (!p.hasPermission("nova.warp.admin")) {
            p.sendMessage("§cYou don't have permission to create warps."); return true;
        }
        if (args.length < 1) { p.sendMessage("§cUsage: /setwarp <name>"); return true; }
        // Name validation and the limit check happen inside the warp manager. This method only
        // reports the outcome.
        WarpManager.CreateOutcome out = wm.createWarp(args[0], p.getLocation(), p.getName());
        switch (out) {
            case OK -> p.sendMessage("§aWarp §e" + args[0].toLowerCase() + "§a created at your location.");
            case INVALID_NAME -> p.sendMessage("§cInvalid name. Use 1–32 chars: lowercase letters, digits, §f_§c or §f-§c only.");
            case ALREADY_EXISTS -> p.sendMessage("§cA warp named §e" + args[0] + "§c already exists. §f/delwarp§c first to replace.");
            case LIMIT_REACHED -> p.sendMessage("§cServer warp limit reached. Delete one with §f/delwarp§c or raise §fteleport.warps.max-per-server§c in config.");
            case DB_ERROR -> p.sendMessage("§cDatabase error — see server log.");
        }
        return true;
    }

    private boolean doDel(CommandSender sender, WarpManager wm, String[] args) {
        // Unlike /setwarp, this needs only a name, so console senders with the permission can
        // delete.
        if (!sender.hasPermission("nova.warp.admin")) {
            sender.sendMessage("§cYou don't have permission to delete warps."); return true;
        }
        if (args.length < 1) { sender.sendMessage("§cUsage: /delwarp <name>"); return true; }
        // Any false result is reported as a missing warp.
        boolean removed = wm.deleteWarp(args[0]);
        sender.sendMessage(removed
                ? "§aWarp §e" + args[0].toLowerCase() + "§a deleted."
                : "§cNo warp named §e" + args[0] + "§c.");
        return true;
    }

    // Tab completion: autocomplete existing warp names for /warp and /delwarp.
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; any later position gets an empty list.
        if (args.length != 1) return List.of();
        String cmd = command.getName().toLowerCase();
        if (!cmd.equals("warp") && !cmd.equals("delwarp")) return List.of();
        WarpManager wm = plugin.getWarpManager();
        if (wm == null) return List.of();
        // The typed text is lowercased, but stored names are compared as they are. For example,
        // "Sp" becomes "sp" and matches "spawn".
        String prefix = args[0].toLowerCase();
        List<String> out = new ArrayList<>();
        for (WarpManager.Warp w : wm.listWarps()) {
            if (w.name().startsWith(prefix)) out.add(w.name());
        }
        return out;
    }
}
