// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/**
 * Not Cancellable here, unlike the Bukkit event.
 */
public class BlockBurnEvent extends BlockEvent {
    public BlockBurnEvent(Block block) { super(block); }
}
