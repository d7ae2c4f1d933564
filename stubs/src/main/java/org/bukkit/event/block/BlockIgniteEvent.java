// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Not Cancellable, unlike the Bukkit event.
 */
public class BlockIgniteEvent extends BlockEvent {
    public enum IgniteCause { FLINT_AND_STEEL, FIREBALL, LAVA, LIGHTNING, SPREAD }
    private final IgniteCause cause;
    private final Entity entity;
    public BlockIgniteEvent(Block block, IgniteCause cause, Entity ignitingEntity) { super(block); this.cause = cause; this.entity = ignitingEntity; }
    public IgniteCause getCause() { return cause; }
    public Player getPlayer() { return entity instanceof Player p ? p : null; }
}
