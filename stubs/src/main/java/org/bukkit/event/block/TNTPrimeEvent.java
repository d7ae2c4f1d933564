// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * Not Cancellable, unlike the Bukkit event.
 */
public class TNTPrimeEvent extends BlockEvent {
    public enum PrimeCause { FIRE, REDSTONE, PLAYER, EXPLOSION, PROJECTILE, DISPENSER }
    private final PrimeCause cause;
    private final Entity primer;
    public TNTPrimeEvent(Block block, PrimeCause cause, Entity primingEntity) { super(block); this.cause = cause; this.primer = primingEntity; }
    public PrimeCause getCause() { return cause; }
    public Entity getPrimingEntity() { return primer; }
}
