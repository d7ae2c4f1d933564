// Stand-in for the Paper server API (io.papermc.paper), written from the plug-in's calls; not the real API.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerDeepSleepEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    public PlayerDeepSleepEvent(Player player) { super(player); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
