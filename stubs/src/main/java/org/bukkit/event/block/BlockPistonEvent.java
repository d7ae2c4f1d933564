// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Not Cancellable, unlike Bukkit's.
 */
public abstract class BlockPistonEvent extends BlockEvent {
    private final BlockFace direction;
    public BlockPistonEvent(Block piston, BlockFace direction) { super(piston); this.direction = direction; }
    public BlockFace getDirection() { return direction; }
}
