package com.cyririo.sync.nms;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Version-agnostic interface for sending NMS packets to clients.
 *
 * <p>Implementations are selected by {@link NMSAdapterFactory}. If no
 * matching adapter can be created, the factory falls back to
 * {@link NMSAdapterArmorStandFallback} so the plugin never refuses to load.</p>
 */
public interface NMSAdapter {

    /**
     * Allocate a fresh entity id.
     *
     * @return a new entity id
     */
    int allocateEntityId();

    /**
     * Spawn a fake player entity visible to the given observer.
     *
     * @param observer   the player who should see this fake entity
     * @param entityId   the entity id to use
     * @param uuid       the UUID representing this ghost
     * @param profile    the {@link GameProfile}
     * @param loc        the spawn location
     * @param yaw        horizontal rotation (degrees)
     * @param pitch      vertical rotation (degrees)
     * @param headYaw    head rotation (degrees)
     * @param ownerName  name of the ghost's owner
     */
    void spawnFakePlayer(Player observer, int entityId, UUID uuid,
                         GameProfile profile, Location loc,
                         float yaw, float pitch, float headYaw,
                         String ownerName);

    /**
     * Spawn a fake non-player mob entity.
     *
     * @param observer the player who should see this fake mob
     * @param entityId the entity id to use
     * @param uuid     the UUID representing this mob
     * @param typeKey  e.g. "minecraft:zombie"
     * @param loc      the spawn location
     * @param yaw      horizontal rotation (degrees)
     * @param pitch    vertical rotation (degrees)
     * @return true if the mob was spawned, false otherwise
     */
    default boolean spawnFakeMob(Player observer, int entityId, UUID uuid,
                                 String typeKey, Location loc,
                                 float yaw, float pitch) {
        // Adapters that cannot spawn arbitrary mobs keep this default, so callers must check the
        // result and skip later mob updates when it is false.
        return false;
    }

    /**
     * Update the custom name of a fake entity.
     *
     * @param observer   the player to notify
     * @param entityId   the fake entity's id
     * @param customName the new custom name
     */
    default void updateMobName(Player observer, int entityId, String customName) {}

    /**
     * Set the display scale of a fake entity.
     *
     * @param observer the player to notify
     * @param entityId the fake entity's id
     * @param scale    scale factor
     */
    default void setEntityScale(Player observer, int entityId, float scale) {}

    /**
     * Set the shared-flags byte on a fake living entity (sneaking, sprinting, etc).
     *
     * @param observer the player to notify
     * @param entityId the fake entity's id
     * @param flags    flag bitfield
     */
    default void setEntityFlags(Player observer, int entityId, byte flags) {}

    /**
     * Send a position/rotation update to the client.
     *
     * @param observer   the player to notify
     * @param entityId   the fake entity's id
     * @param newX       absolute x
     * @param newY       absolute y
     * @param newZ       absolute z
     * @param yaw        horizontal rotation (degrees)
     * @param pitch      vertical rotation (degrees)
     * @param headYaw    head rotation (degrees)
     * @param prevX      previous x
     * @param prevY      previous y
     * @param prevZ      previous z
     * @param onGround   whether the ghost should be on the ground
     */
    void moveEntity(Player observer, int entityId,
                    double newX, double newY, double newZ,
                    float yaw, float pitch, float headYaw,
                    double prevX, double prevY, double prevZ,
                    boolean onGround);

    /**
     * Play an animation on a fake entity (e.g. arm swing).
     *
     * @param observer       the player to notify
     * @param entityId       the fake entity's id
     * @param animationType  the animation id
     */
    void animateEntity(Player observer, int entityId, int animationType);

    /**
     * Set equipment slots on a fake entity.
     *
     * @param observer   the player to notify
     * @param entityId   the fake entity's id
     * @param equipment  a list of (slot, item) pairs
     */
    void setEquipment(Player observer, int entityId,
                      List<EquipmentEntry> equipment);

    /**
     * Update the displayed name of a fake player.
     *
     * @param observer   the player to notify
     * @param uuid       the ghost's UUID
     * @param displayName new display name
     */
    void updateDisplayName(Player observer, UUID uuid, String displayName);

    /**
     * Set the passengers list for a fake vehicle entity.
     *
     * @param observer  the player to notify
     * @param vehicleEntityId the fake entity being ridden (e.g., minecart)
     * @param passengerEntityIds the fake entities sitting on the vehicle
     */
    default void setPassengers(Player observer, int vehicleEntityId,
                               int[] passengerEntityIds) {}

    /**
     * Set or clear the sleeping pose on a fake player entity.
     *
     * @param observer  the player to notify
     * @param entityId  the fake player's entity id
     * @param sleeping  true to set the sleep pose, false to clear it
     * @param bedX      absolute X of the bed block
     * @param bedY      absolute Y of the bed block
     * @param bedZ      absolute Z of the bed block
     */
    default void setPoseSleeping(Player observer, int entityId,
                                 boolean sleeping,
                                 int bedX, int bedY, int bedZ) {}

    /**
     * Destroy a fake entity on the client.
     *
     * @param observer the player to notify
     * @param entityId  the fake entity's id
     * @param uuid      the ghost's UUID
     */
    void destroyEntity(Player observer, int entityId, UUID uuid);

    /**
     * Return a human-readable name of this adapter.
     */
    String getAdapterName();

    /** Equipment slot pair used by {@link #setEquipment}. */
    record EquipmentEntry(int slot, ItemStack item) {}
}
