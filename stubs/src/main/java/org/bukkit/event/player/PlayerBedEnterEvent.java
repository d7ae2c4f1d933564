// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBedEnterEvent extends PlayerEvent {
    public enum BedEnterResult { OK, NOT_POSSIBLE_NOW }
    private final Block bed;
    private final BedEnterResult result;
    public PlayerBedEnterEvent(Player who, Block bed, BedEnterResult result) { super(who); this.bed = bed; this.result = result; }
    public Block getBed() { return bed; }
    public BedEnterResult getBedEnterResult() { return result; }
}
