// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockPistonRetractEvent extends BlockPistonEvent {
    private final List<Block> blocks;
    public BlockPistonRetractEvent(Block piston, List<Block> blocks, BlockFace direction) { super(piston, direction); this.blocks = blocks; }
    public List<Block> getBlocks() { return blocks; }
}
