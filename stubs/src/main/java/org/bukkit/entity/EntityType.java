// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Lists far fewer types than the Paper enum.
 */
public enum EntityType implements Keyed {
    ALLAY, ARMOR_STAND, BEE, BLAZE, BOGGED, BREEZE, CAVE_SPIDER, CREEPER, DROWNED, ELDER_GUARDIAN, ENDERMAN, ENDERMITE,
    ENDER_DRAGON, END_CRYSTAL, EVOKER, FISHING_BOBBER, GHAST, GLOW_ITEM_FRAME, GUARDIAN, HOGLIN, HUSK, IRON_GOLEM,
    ITEM, ITEM_FRAME, MAGMA_CUBE, PAINTING, PHANTOM, PIGLIN, PIGLIN_BRUTE, PILLAGER, PLAYER, RAVAGER, SHULKER,
    SILVERFISH, SKELETON, SLIME, SNOW_GOLEM, SPIDER, STRAY, TNT, VEX, VILLAGER, VINDICATOR, WANDERING_TRADER, WARDEN,
    WITCH, WITHER, WITHER_SKELETON, ZOGLIN, ZOMBIE, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
