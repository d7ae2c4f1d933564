// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();
    int getEntityId();
    String getName();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location loc);
    boolean teleport(Location loc, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause cause);
    Vector getVelocity();
    void setVelocity(Vector v);
    double getHeight();
    org.bukkit.util.BoundingBox getBoundingBox();
    boolean isOnGround();
    boolean isInWater();
    boolean isInLava();
    String getCustomName();
    void setCustomName(String name);
    void setCustomNameVisible(boolean on);
    boolean isInvulnerable();
    void setInvulnerable(boolean on);
    void setSilent(boolean on);
    void setGravity(boolean on);
    void setPersistent(boolean on);
    boolean isGlowing();
    int getFireTicks();
    void setFireTicks(int ticks);
    float getFallDistance();
    void setFallDistance(float d);
    List<Entity> getPassengers();
    boolean addPassenger(Entity e);
    boolean isInsideVehicle();
    Entity getVehicle();
    boolean leaveVehicle();
    org.bukkit.event.entity.EntityDamageEvent getLastDamageCause();
    boolean isDead();
    boolean isValid();
    void remove();
}
