// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.command;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;

public class SimpleCommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public SimpleCommandMap(Server server) {}

    /**
     * No fallback-prefixed label such as plugin:name is registered here, unlike Bukkit.
     */
    public void register(Command command) {
        known.putIfAbsent(command.getName().toLowerCase(), command);
        for (String a : command.getAliases()) known.putIfAbsent(a.toLowerCase(), command);
    }

    public Command getCommand(String name) { return known.get(name.toLowerCase()); }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ");
        Command c = getCommand(parts[0]);
        if (c == null) return false;
        try { c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)); }
        catch (Throwable t) {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + c.getName(), t);
            sender.sendMessage("§cAn internal error occurred while running this command.");
        }
        return true;
    }
}
