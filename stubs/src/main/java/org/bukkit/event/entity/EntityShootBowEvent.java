// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * Not Cancellable, unlike Bukkit's.
 */
public class EntityShootBowEvent extends EntityEvent {
    private final Entity projectile;
    public EntityShootBowEvent(LivingEntity shooter, Entity projectile) { super(shooter); this.projectile = projectile; }
    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Entity getProjectile() { return projectile; }
}
