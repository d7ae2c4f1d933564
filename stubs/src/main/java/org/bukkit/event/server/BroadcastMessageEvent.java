// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.server;

import java.util.Set;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BroadcastMessageEvent extends Event implements Cancellable {
    private final String message;
    private final Set<CommandSender> recipients;
    private boolean cancelled;
    public BroadcastMessageEvent(boolean isAsync, String message, Set<CommandSender> recipients) { super(isAsync); this.message = message; this.recipients = recipients; }
    public String getMessage() { return message; }
    public Set<CommandSender> getRecipients() { return recipients; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
