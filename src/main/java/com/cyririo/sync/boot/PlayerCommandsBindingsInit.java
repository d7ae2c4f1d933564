/*
 * Binds the player-facing commands at startup. Warps and homes each get one shared executor across
 * their four names, and group gets its own executor. The teleport menu is both a listener and the
 * /menu executor, and /warroom and /unspectate get inline lambdas. Every getCommand result is
 * null-checked, so a command absent from plugin.yml is simply left unbound. The War Room lambda
 * fetches the manager at each use and replies that it is unavailable while the getter returns
 * null. /unspectate consumes the state the dashboard saved in the plugin's spectator map.
 */
package com.cyririo.sync.boot;

import com.cyririo.sync.GroupCommands;
import com.cyririo.sync.HomeCommands;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.TeleportMenuGUI;
import com.cyririo.sync.WarRoomManager;
import com.cyririo.sync.WarpCommands;

import org.bukkit.GameMode;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

/**
 * Per-feature player command registrations extracted from
 * {@code NovaSyncPlugin.onEnable}. Take plugin → register
 * everything (Warps / Homes / Group / WarRoom / TeleportMenu /
 * Unspectate). Reads plugin.getWarRoomManager() for the War Room command.
 */
public final class PlayerCommandsBindingsInit {

    private PlayerCommandsBindingsInit() {}

    public static void init(NovaSyncPlugin plugin) {
        // Warp system — /warp /warps /setwarp /delwarp
        WarpCommands warpCommands = new WarpCommands(plugin);
        // One WarpCommands instance receives all four commands, so any state it keeps is shared
        // across them; the home loop below works the same way.
        for (String cmd : new String[]{"warp", "warps", "setwarp", "delwarp"}) {
            PluginCommand pc = plugin.getCommand(cmd);
            if (pc != null) { pc.setExecutor(warpCommands); pc.setTabCompleter(warpCommands); }
        }

        // Private homes — /home /sethome /delhome /homes
        HomeCommands homeCommands = new HomeCommands(plugin);
        for (String cmd : new String[]{"home", "sethome", "delhome", "homes"}) {
            PluginCommand pc = plugin.getCommand(cmd);
            if (pc != null) { pc.setExecutor(homeCommands); pc.setTabCompleter(homeCommands); }
        }

        // Group system — /group
        GroupCommands groupCommands = new GroupCommands(plugin);
        PluginCommand groupPc = plugin.getCommand("group");
        if (groupPc != null) { groupPc.setExecutor(groupCommands); groupPc.setTabCompleter(groupCommands); }

        // War Room — private chat (leave-only player command)
        PluginCommand warroomPc = plugin.getCommand("warroom");
        if (warroomPc != null) {
            warroomPc.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage("§cThis command is for in-game players only.");
                    return true;
                }
                // With no arguments the subcommand defaults to help, which, like any unrecognised
                // word, falls through to the usage line at the end.
                String sub = args.length > 0 ? args[0].toLowerCase() : "help";
                // Accept, decline and deny change nothing; they only report whether the player is
                // already in a room.
                if (sub.equals("accept") || sub.equals("decline") || sub.equals("deny")) {
                    WarRoomManager wr = plugin.getWarRoomManager();
                    if (wr == null) { p.sendMessage("§cWar Room is not available."); return true; }
                    boolean inRoom = wr.isPlayerInRoom(p.getUniqueId());
                    if (inRoom) {
                        p.sendMessage("§7[§b§lWar Room§7] §7You're already in the private chat. §fType §a/warroom leave§f to exit.");
                    } else {
                        p.sendMessage("§7[§b§lWar Room§7] §7No active conversation to act on.");
                    }
                    return true;
                }
                if (sub.equals("leave")) {
                    WarRoomManager wr = plugin.getWarRoomManager();
                    if (wr == null) { p.sendMessage("§cWar Room is not available."); return true; }
                    // The player is identified to leave as "player:" followed by the UUID, and the
                    // boolean result picks the reply.
                    boolean removed = wr.leave("player:" + p.getUniqueId());
                    if (removed) {
                        p.sendMessage("§7[§b§lWar Room§7] §7Left the conversation. §7Proximity chat is restored.");
                    } else {
                        p.sendMessage("§7[§b§lWar Room§7] §cYou were not in the War Room.");
                    }
                    return true;
                }
                p.sendMessage("§7[§b§lWar Room§7] §7Usage: §f/warroom leave §7(exit a private chat an admin pulled you into)");
                return true;
            });
        }

        // Network Teleport Menu (/menu)
        TeleportMenuGUI teleportMenu = new TeleportMenuGUI(plugin);
        // The menu object is registered as an event listener as well as the /menu executor; it
        // gets no tab completer.
        plugin.getServer().getPluginManager().registerEvents(teleportMenu, plugin);
        PluginCommand menuPc = plugin.getCommand("menu");
        if (menuPc != null) { menuPc.setExecutor(teleportMenu); }

        // Cancel Dashboard Spectate / unspectate
        PluginCommand unspecCmd = plugin.getCommand("unspectate");
        if (unspecCmd != null) {
            unspecCmd.setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage("§cConsole cannot unspectate.");
                    return true;
                }
                if (p.getGameMode() != GameMode.SPECTATOR) {
                    p.sendMessage("§eYou're not in spectator mode.");
                    return true;
                }
                // Remove both reads and deletes the saved state, so one successful /unspectate
                // uses it up and a repeat reports no dashboard placement. A player in spectator
                // for any other reason has no entry and stays in spectator.
                NovaSyncPlugin.SpectatorPrevState prev = plugin.getSpectatorPrevState().remove(p.getUniqueId());
                // Only players placed into spectator by the dashboard have a saved mode to restore.
                if (prev == null) {
                    p.sendMessage("§eYou were not placed in spectator mode by the dashboard.");
                    return true;
                }
                GameMode targetMode = prev.gameMode;
                // Drop spectator target (if any) before the mode change.
                try { p.setSpectatorTarget(null); } catch (Throwable ignored) {}
                p.setGameMode(targetMode);
                // Teleport them back to the saved location after the mode change.
                if (prev.location != null) {
                    p.teleport(prev.location);
                }
                p.sendMessage("§a[Dashboard] Restored to " + targetMode);
                return true;
            });
            plugin.getLogger().info("[Spectate] /unspectate command registered");
        }
    }
}
