// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;

/**
 * Not Cancellable here, unlike the Bukkit event.
 */
public class BlockExplodeEvent extends BlockEvent {
    private final List<Block> blocks;
    public BlockExplodeEvent(Block block, List<Block> blocks) { super(block); this.blocks = blocks; }
    public List<Block> blockList() { return blocks; }
}
