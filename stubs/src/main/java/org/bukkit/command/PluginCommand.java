// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;
    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner gets a message here; Bukkit throws a CommandException instead.
        if (!owner.isEnabled()) { sender.sendMessage("§cThe plug-in behind /" + label + " is disabled."); return true; }
        String perm = getPermission();
        if (perm != null && !perm.isEmpty() && !sender.hasPermission(perm)) { sender.sendMessage("§cYou do not have permission to use this command."); return true; }
        boolean ok = (executor != null ? executor : owner).onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : owner;
        List<String> r = c.onTabComplete(sender, this, alias, args);
        return r == null ? List.of() : r;
    }
}
