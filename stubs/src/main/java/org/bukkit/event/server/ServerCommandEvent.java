// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;

public class ServerCommandEvent extends Event {
    private final CommandSender sender;
    private final String command;
    public ServerCommandEvent(CommandSender sender, String command) { this.sender = sender; this.command = command; }
    public CommandSender getSender() { return sender; }
    public String getCommand() { return command; }
}
