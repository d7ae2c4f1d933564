// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.BanList;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

// The few vanilla console commands the plug-in dispatches (ban, pardon, kick, op, whitelist, time, weather, ...).
final class VanillaCommands {
    private VanillaCommands() {}

    static boolean run(CraftServer s, CommandSender sender, String[] a) {
        String cmd = a[0].toLowerCase(Locale.ROOT);
        if (cmd.startsWith("minecraft:")) cmd = cmd.substring(10);
        String arg = a.length > 1 ? a[1] : null, rest = a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)) : null;
        switch (cmd) {
            case "ban", "ban-ip" -> {
                if (arg == null) return usage(sender, cmd + " <target> [reason]");
                String reason = rest == null ? "Banned by an operator." : rest;
                boolean ip = cmd.equals("ban-ip");
                Player p = s.getPlayerExact(arg);
                String target = ip && p != null ? p.getAddress().getAddress().getHostAddress() : arg;
                s.getBanList(ip ? BanList.Type.IP : BanList.Type.NAME).addBan(target, reason, null, sender.getName());
                if (p != null) p.kick(Component.text("You are banned from this server.\nReason: " + reason));
                sender.sendMessage("Banned " + target + ": " + reason);
            }
            case "pardon", "pardon-ip" -> {
                if (arg == null) return usage(sender, cmd + " <target>");
                s.getBanList(cmd.equals("pardon") ? BanList.Type.NAME : BanList.Type.IP).pardon(arg);
                sender.sendMessage("Unbanned " + arg);
            }
            case "kick" -> {
                Player p = arg == null ? null : s.getPlayerExact(arg);
                if (p == null) return notFound(sender);
                String reason = rest == null ? "Kicked by an operator" : rest;
                p.kick(Component.text(reason));
                sender.sendMessage("Kicked " + p.getName() + ": " + reason);
            }
            case "op", "deop" -> {
                if (arg == null) return usage(sender, cmd + " <player>");
                OfflinePlayer p = s.getOfflinePlayer(arg);
                p.setOp(cmd.equals("op"));
                sender.sendMessage(cmd.equals("op") ? "Made " + arg + " a server operator" : "Made " + arg + " no longer a server operator");
            }
            case "whitelist" -> {
                switch (arg == null ? "" : arg.toLowerCase(Locale.ROOT)) {
                    case "on", "off" -> { s.setWhitelist(arg.equalsIgnoreCase("on")); sender.sendMessage("Whitelist is now turned " + arg.toLowerCase(Locale.ROOT)); }
                    case "add", "remove" -> {
                        if (rest == null) return usage(sender, "whitelist " + arg + " <player>");
                        s.getOfflinePlayer(rest).setWhitelisted(arg.equalsIgnoreCase("add"));
                        sender.sendMessage((arg.equalsIgnoreCase("add") ? "Added " : "Removed ") + rest + (arg.equalsIgnoreCase("add") ? " to" : " from") + " the whitelist");
                    }
                    case "reload" -> { s.reloadWhitelist(); sender.sendMessage("Reloaded the whitelist"); }
                    case "list" -> sender.sendMessage("There are " + s.getWhitelistedPlayers().size() + " whitelisted player(s): "
                            + s.getWhitelistedPlayers().stream().map(OfflinePlayer::getName).collect(Collectors.joining(", ")));
                    default -> { return usage(sender, "whitelist on|off|add|remove|reload|list"); }
                }
            }
            case "time" -> {
                long t;
                try {
                    t = switch (rest == null ? "" : rest.toLowerCase(Locale.ROOT)) {
                        case "day" -> 1000; case "noon" -> 6000; case "night" -> 13000; case "midnight" -> 18000;
                        default -> Long.parseLong(rest);
                    };
                } catch (RuntimeException e) { return usage(sender, "time set|add <value>"); }
                for (World w : s.getWorlds()) {
                    if ("add".equalsIgnoreCase(arg)) w.setFullTime(w.getFullTime() + t);
                    else if ("set".equalsIgnoreCase(arg)) w.setTime(t);
                    else return usage(sender, "time set|add <value>");
                }
                sender.sendMessage("Set the time to " + s.getWorlds().get(0).getTime());
            }
            case "weather" -> {
                if (arg == null || !arg.matches("(?i)clear|rain|thunder")) return usage(sender, "weather clear|rain|thunder [duration]");
                int d = rest != null && rest.matches("\\d+") ? Integer.parseInt(rest) * 20 : 6000;
                for (World w : s.getWorlds()) {
                    w.setStorm(!arg.equalsIgnoreCase("clear"));
                    w.setThundering(arg.equalsIgnoreCase("thunder"));
                    w.setWeatherDuration(d);
                }
                sender.sendMessage("Set the weather to " + arg.toLowerCase(Locale.ROOT));
            }
            case "say" -> s.broadcastMessage("[" + sender.getName() + "] " + String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
            case "list" -> sender.sendMessage("There are " + s.getOnlinePlayers().size() + " of a max of " + s.getMaxPlayers() + " players online: "
                    + s.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.joining(", ")));
            // Only replies: nothing is saved, unlike the vanilla command, which writes every world
            // to disk first.
            case "save-all" -> sender.sendMessage("Saved the game");
            case "stop" -> s.shutdown();
            default -> { return false; }
        }
        return true;
    }

    private static boolean usage(CommandSender s, String u) { s.sendMessage("Usage: /" + u); return true; }
    private static boolean notFound(CommandSender s) { s.sendMessage("No player was found"); return true; }
}
