// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/**
 * Not Cancellable, unlike Bukkit's.
 */
public class EntityResurrectEvent extends EntityEvent {
    public EntityResurrectEvent(LivingEntity what) { super(what); }
    public LivingEntity getEntity() { return (LivingEntity) entity; }
}
