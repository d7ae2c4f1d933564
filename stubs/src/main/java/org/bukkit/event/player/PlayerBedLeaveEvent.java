// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBedLeaveEvent extends PlayerEvent {
    private final Block bed;
    public PlayerBedLeaveEvent(Player who, Block bed) { super(who); this.bed = bed; }
    public Block getBed() { return bed; }
}
