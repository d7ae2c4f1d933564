// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause {
        ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SONIC_BOOM, BLOCK_EXPLOSION, ENTITY_EXPLOSION, MAGIC, POISON, WITHER, DRAGON_BREATH, THORNS,
        FALL, FIRE, FIRE_TICK, LAVA, DROWNING, SUFFOCATION, VOID, CONTACT, HOT_FLOOR, CAMPFIRE, FREEZE, DRYOUT, STARVATION, FLY_INTO_WALL,
        CRAMMING, FALLING_BLOCK, LIGHTNING, WORLD_BORDER
    }
    private final DamageCause cause;
    private final double damage;
    private boolean cancelled;
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) { super(damagee); this.cause = cause; this.damage = damage; }
    public DamageCause getCause() { return cause; }
    /**
     * Returns the given damage as is, while Bukkit sums all damage modifiers.
     */
    public double getFinalDamage() { return damage; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
