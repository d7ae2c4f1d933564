// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/**
 * Not Cancellable here, unlike the Bukkit event.
 */
public class BlockFertilizeEvent extends BlockEvent {
    private final Player player;
    private final List<BlockState> blocks;
    public BlockFertilizeEvent(Block block, Player player, List<BlockState> blocks) { super(block); this.player = player; this.blocks = blocks; }
    public Player getPlayer() { return player; }
    public List<BlockState> getBlocks() { return blocks; }
}
