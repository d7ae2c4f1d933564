// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemDespawnEvent extends EntityEvent {
    public ItemDespawnEvent(Item despawnee) { super(despawnee); }
    public Item getEntity() { return (Item) entity; }
}
