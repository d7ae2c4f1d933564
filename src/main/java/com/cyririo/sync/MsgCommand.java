package com.cyririo.sync;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /msg &lt;player&gt; &lt;text&gt; (aliases /tell /w /whisper /pm): a private message to a player
 * on this server, otherwise sent to every peer through NetworkManager.publishCrossNodeMsg so
 * the node where the target is online delivers it.
 */
public final class MsgCommand implements CommandExecutor {

    private final NovaSyncPlugin plugin;

    public MsgCommand(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the usage line stops Bukkit from also printing the plugin.yml
        // usage, which it does when onCommand returns false.
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /" + label + " <player> <message>");
            return true;
        }
        // Console senders have no UUID, so fromUuid stays null: the mute check is skipped, the
        // self-message check never matches, and null is passed on to the network.
        UUID fromUuid = sender instanceof Player p ? p.getUniqueId() : null;
        ChatModerator mod = plugin.getChatModerator();
        if (fromUuid != null && mod != null && mod.isMuted(fromUuid)) {
            sender.sendMessage("§cYou are muted. Contact an admin on Discord to appeal.");
            return true;
        }
        String targetName = args[0];
        // Everything after the target name, rejoined with single spaces.
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        Player target = Bukkit.getPlayerExact(targetName);
        // A ghost is a local stand-in for a player on another node, so it counts as remote.
        if (target != null && plugin.getFakeHumanGhostManager() != null
                && plugin.getFakeHumanGhostManager().isGhost(target.getUniqueId())) {
            target = null;
        }
        if (target != null) {
            if (target.getUniqueId().equals(fromUuid)) {
                sender.sendMessage("§cYou can't message yourself.");
                return true;
            }
            target.sendMessage("§7[§d" + sender.getName() + " §7→ §dme§7] §f" + text);
            sender.sendMessage("§7[§dme §7→ §d" + target.getName() + "§7] §f" + text);
            return true;
        }
        NetworkManager nm = plugin.getNetworkManager();
        // A missing NetworkManager or a false publish both read as "not online". The "(network)"
        // echo confirms only the publish, not delivery.
        if (nm != null && nm.publishCrossNodeMsg(fromUuid, sender.getName(), targetName, text)) {
            sender.sendMessage("§7[§dme §7→ §d" + targetName + "§7] §f" + text + " §8(network)");
        } else {
            sender.sendMessage("§cPlayer '§f" + targetName + "§c' is not online.");
        }
        return true;
    }
}
