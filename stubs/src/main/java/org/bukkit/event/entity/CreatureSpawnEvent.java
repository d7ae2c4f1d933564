// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    /**
     * Lists fewer reasons than the Bukkit enum.
     */
    public enum SpawnReason { NATURAL, CHUNK_GEN, SPAWNER, REINFORCEMENTS, DROWNED, SILVERFISH_BLOCK, PATROL, RAID, JOCKEY, MOUNT, VILLAGE_DEFENSE, VILLAGE_INVASION, TRAP, LIGHTNING, CUSTOM,
        SPAWNER_EGG, BREEDING, EGG, BUILD_IRONGOLEM, BUILD_SNOWMAN, BUILD_WITHER, INFECTION, CURED, COMMAND }
    private final SpawnReason reason;
    private boolean cancelled;
    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); this.reason = reason; }
    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public SpawnReason getSpawnReason() { return reason; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
