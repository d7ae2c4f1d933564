// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block clicked;
    private final BlockFace face;
    private boolean cancelled;
    public PlayerBucketEvent(Player who, Block blockClicked, BlockFace blockFace) { super(who); clicked = blockClicked; face = blockFace; }
    public Block getBlockClicked() { return clicked; }
    public BlockFace getBlockFace() { return face; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
