// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;

public class PlayerTakeLecternBookEvent extends PlayerEvent {
    private final Lectern lectern;
    public PlayerTakeLecternBookEvent(Player who, Lectern lectern) { super(who); this.lectern = lectern; }
    public Lectern getLectern() { return lectern; }
}
