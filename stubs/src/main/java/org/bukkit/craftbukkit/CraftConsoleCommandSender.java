// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

public class CraftConsoleCommandSender implements ConsoleCommandSender {
    @Override public void sendMessage(String message) { System.out.println("[CONSOLE] " + ChatColor.stripColor(message)); }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public String getName() { return "CONSOLE"; }
    /**
     * Grants all here; Paper's console lacks false-default permissions.
     */
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
}
