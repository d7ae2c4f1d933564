// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Not Cancellable, unlike Bukkit.
 */
public class EntityPlaceEvent extends EntityEvent {
    private final Player player;
    public EntityPlaceEvent(Entity entity, Player player) { super(entity); this.player = player; }
    public Player getPlayer() { return player; }
}
