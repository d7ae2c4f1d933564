// Stand-in for the Minecraft server internals (net.minecraft), written from the plug-in's calls; not the real code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class ServerLevel {
    private final List<Entity> entities = new ArrayList<>();

    /** Adds the entity to this level. */
    public boolean addFreshEntity(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
        return entities.add(entity);
    }
}
