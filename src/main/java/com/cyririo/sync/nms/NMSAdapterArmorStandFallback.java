/*
 * Stands in for packet-based fake entities by spawning real armor stands in the world, tracked in
 * a concurrent map keyed by entity id. spawnFakePlayer registers a stand; moveEntity,
 * setEquipment, updateDisplayName and destroyEntity look it up there and return without effect
 * when it is absent or dead. Every world change is deferred to a main-thread scheduler task, so a
 * stand only enters the map once its spawn task has run. Calls made before that are dropped. The
 * observer argument is never used, so the stand is an ordinary world entity rather than a
 * per-player view.
 */
package com.cyririo.sync.nms;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.EulerAngle;

/**
 * Pure-API fallback adapter that uses ArmorStand entities instead of raw NMS.
 *
 * <p>Lets the plugin load and basic visual sync work without NMS packet
 * support. Rendering is less accurate (armor stands instead of players,
 * no animations), but the plugin is functional.</p>
 */
public class NMSAdapterArmorStandFallback implements NMSAdapter {

    private final JavaPlugin plugin;
    /** entity id -> ArmorStand already spawned for this ghost. */
    private final Map<Integer, ArmorStand> armorStands = new ConcurrentHashMap<>();
    /** Decrementing counter for armor-stand entity ids. */
    private final AtomicInteger idCounter = new AtomicInteger(2147283647);

    public NMSAdapterArmorStandFallback(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public int allocateEntityId() {
        return idCounter.getAndDecrement();
    }

    @Override
    public void spawnFakePlayer(Player observer, int entityId,
                                 UUID uuid, GameProfile profile,
                                 Location loc, float yaw, float pitch,
                                 float headYaw, String ownerName) {
        // Quick check on the calling thread: a live stand for this id means the spawn is a no-op,
        // while a dead one falls through and is replaced.
        if (armorStands.containsKey(entityId)) {
            ArmorStand existing = armorStands.get(entityId);
            if (existing != null && !existing.isDead()) return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            // Re-checked inside the task because two spawn calls can both pass the outer check
            // before either task runs; without this a second stand would be spawned and the first
            // left unmapped in the world.
            ArmorStand current = armorStands.get(entityId);
            if (current != null && !current.isDead()) return;
            ArmorStand stand = (ArmorStand) loc.getWorld()
                .spawnEntity(loc, EntityType.ARMOR_STAND);

            stand.setCustomName("§b[Nova] §f" + ownerName + "'s");
            stand.setCustomNameVisible(
                plugin.getConfig().getBoolean("show-nametag", true));
            stand.setGravity(false);
            stand.setVisible(true);
            stand.setArms(true);
            stand.setSmall(false);
            stand.setInvulnerable(true);
            stand.setCanPickupItems(false);
            stand.setSilent(true);
            // Non-persistent, so the stand is not saved with its chunk and does not survive a
            // restart.
            stand.setPersistent(false);

            // Registered only after configuration; until this task runs, move and equipment calls
            // for this id find nothing and are skipped.
            armorStands.put(entityId, stand);

            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("[Fallback] Spawned ArmorStand entity id=" +
                    entityId + " for " + ownerName + " at " + loc);
            }
        });
    }

    @Override
    public void moveEntity(Player observer, int entityId,
                            double newX, double newY, double newZ,
                            float yaw, float pitch, float headYaw,
                            double prevX, double prevY, double prevZ,
                            boolean onGround) {
        ArmorStand stand = armorStands.get(entityId);
        if (stand == null || stand.isDead()) return;

        Bukkit.getScheduler().runTask(plugin, () -> {
            stand.teleport(new Location(stand.getWorld(), newX, newY, newZ, yaw, pitch));
            // Only pitch drives the head pose, converted to radians about the x axis (for example
            // 45 degrees becomes about 0.785). Yaw comes from the teleport location, and headYaw
            // is not used.
            stand.setHeadPose(new EulerAngle(Math.toRadians(pitch), 0, 0));
        });
    }

    @Override
    public void animateEntity(Player observer, int entityId, int animationType) {
        // Not supported by the ArmorStand fallback.
    }

    @Override
    public void setEquipment(Player observer, int entityId,
                              List<EquipmentEntry> equipment) {
        ArmorStand stand = armorStands.get(entityId);
        if (stand == null || stand.isDead()) return;

        Bukkit.getScheduler().runTask(plugin, () -> {
            for (EquipmentEntry entry : equipment) {
                // A null item becomes AIR, which clears that slot.
                ItemStack item = entry.item() != null
                    ? entry.item()
                    : new ItemStack(Material.AIR);
                // 0 = main hand, 1 = off hand, 2..5 = boots, leggings, chestplate, helmet.
                try {
                    // Slot numbers outside 0 to 5 match no case and are ignored.
                    switch (entry.slot()) {
                        case 5 -> stand.getEquipment().setHelmet(item);
                        case 4 -> stand.getEquipment().setChestplate(item);
                        case 3 -> stand.getEquipment().setLeggings(item);
                        case 2 -> stand.getEquipment().setBoots(item);
                        case 0 -> stand.getEquipment().setItemInMainHand(item);
                        case 1 -> stand.getEquipment().setItemInOffHand(item);
                    }
                } catch (Exception e) {
                    // A failure in one slot is logged only in debug mode, and the loop carries on
                    // with the remaining entries.
                    if (plugin.getConfig().getBoolean("debug", false)) {
                        plugin.getLogger().warning("[Fallback] Equipment error slot " +
                            entry.slot() + ": " + e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateDisplayName(Player observer, UUID uuid, String displayName) {
        // No uuid -> entity mapping is kept here; the first live stand gets the name.
        for (ArmorStand stand : armorStands.values()) {
            if (stand != null && !stand.isDead()) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    stand.setCustomName(legacyColor(displayName));
                });
                break;
            }
        }
    }

    @Override
    public void destroyEntity(Player observer, int entityId, UUID uuid) {
        // Removed from the map before the removal task runs, so later calls for this id are
        // ignored at once.
        ArmorStand stand = armorStands.remove(entityId);
        if (stand != null && !stand.isDead()) {
            Bukkit.getScheduler().runTask(plugin, stand::remove);
        }
    }

    @Override
    public String getAdapterName() {
        return "ArmorStand-Fallback";
    }

    private static String legacyColor(String text) {
        // Colours every "[Nova]" occurrence, so "[Nova] Alex" becomes "§b[Nova]§f Alex".
        return text.replace("[Nova]", "§b[Nova]§f");
    }

    /**
     * Package-private lookup that returns null for an id that was never spawned or has already
     * been destroyed.
     */
    ArmorStand getArmorStand(int entityId) {
        return armorStands.get(entityId);
    }
}
