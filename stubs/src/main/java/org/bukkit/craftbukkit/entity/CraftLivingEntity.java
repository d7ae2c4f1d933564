// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.entity;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.craftbukkit.inventory.CraftInventoryPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CraftLivingEntity extends CraftEntity implements org.bukkit.entity.LivingEntity {
    protected final CraftInventoryPlayer inventory;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile double health = 20;
    private volatile int air = 300;
    volatile Player killer;

    protected CraftLivingEntity(UUID id, EntityType type, Location location) { super(id, type, location); inventory = new CraftInventoryPlayer(this instanceof org.bukkit.inventory.InventoryHolder h ? h : null); }

    @Override public double getHealth() { return health; }
    @Override public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + h);
        health = h;
    }
    /**
     * Fixed at 20 here; the server takes it from the max-health attribute.
     */
    @Override public double getMaxHealth() { return 20; }
    /**
     * Lowers health directly; the server fires a damage event and applies armour first.
     */
    @Override public void damage(double amount) { health = Math.max(0, health - amount); }
    @Override public int getRemainingAir() { return air; }
    @Override public void setRemainingAir(int ticks) { air = ticks; }
    @Override public Player getKiller() { return killer; }
    @Override public CreatureSpawnEvent.SpawnReason getEntitySpawnReason() { return CreatureSpawnEvent.SpawnReason.CUSTOM; }
    @Override public AttributeInstance getAttribute(Attribute a) { return () -> a == Attribute.GENERIC_MAX_HEALTH ? getMaxHealth() : 1.0; }
    @Override public EntityEquipment getEquipment() { return inventory; }
    @Override public boolean isGliding() { return false; }
    @Override public boolean isClimbing() {
        String feet = getLocation().getBlock().getType().name();
        return feet.equals("LADDER") || feet.equals("SCAFFOLDING") || feet.contains("VINE");
    }
    @Override public Location getEyeLocation() { return getLocation().add(0, getHeight() * 0.9, 0); }
    @Override public boolean isRiptiding() { return false; }
    @Override public void setCanPickupItems(boolean on) { set("CanPickupItems", on); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    @Override public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    @Override public boolean addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); return true; }
    @Override public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
    @Override public void swingMainHand() {}
    @Override public void swingOffHand() {}
}
