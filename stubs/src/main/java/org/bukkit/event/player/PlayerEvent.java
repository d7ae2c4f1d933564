// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected Player player;
    public PlayerEvent(Player who) { player = who; }
    public PlayerEvent(Player who, boolean async) { super(async); player = who; }
    public final Player getPlayer() { return player; }
}
