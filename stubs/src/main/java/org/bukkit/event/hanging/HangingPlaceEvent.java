// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;

public class HangingPlaceEvent extends HangingEvent {
    private final Player player;
    private final Block block;
    private final BlockFace face;
    public HangingPlaceEvent(Hanging hanging, Player player, Block block, BlockFace blockFace) { super(hanging); this.player = player; this.block = block; this.face = blockFace; }
    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
    public BlockFace getBlockFace() { return face; }
}
