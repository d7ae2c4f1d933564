// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    void damage(double amount);
    int getRemainingAir();
    void setRemainingAir(int ticks);
    Player getKiller();
    org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason getEntitySpawnReason();
    AttributeInstance getAttribute(Attribute attribute);
    EntityEquipment getEquipment();
    boolean isGliding();
    boolean isClimbing();
    org.bukkit.Location getEyeLocation();
    boolean isRiptiding();
    void setCanPickupItems(boolean on);
    Collection<PotionEffect> getActivePotionEffects();
    boolean hasPotionEffect(PotionEffectType type);
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    void swingMainHand();
    void swingOffHand();
}
