// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class StructureGrowEvent extends Event {
    private final Player player;
    private final List<BlockState> blocks;
    public StructureGrowEvent(Player player, List<BlockState> blocks) { this.player = player; this.blocks = blocks; }
    public Player getPlayer() { return player; }
    public List<BlockState> getBlocks() { return blocks; }
}
