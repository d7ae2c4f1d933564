// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final Location location;
    private final List<Block> blocks;
    private boolean cancelled;
    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks) { super(what); this.location = location; this.blocks = blocks; }
    public EntityType getEntityType() { return entity.getType(); }
    public Location getLocation() { return location; }
    public List<Block> blockList() { return blocks; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
