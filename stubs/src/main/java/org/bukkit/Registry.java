// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

import org.bukkit.block.banner.PatternType;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> {
    /**
     * Always gives null here, unlike Bukkit, which looks up the banner pattern.
     */
    Registry<PatternType> BANNER_PATTERN = k -> null;
    Registry<PotionEffectType> EFFECT = k -> find(PotionEffectType.values(), k);
    Registry<EntityType> ENTITY_TYPE = k -> find(EntityType.values(), k);
    T get(NamespacedKey key);
    private static <T extends Keyed> T find(T[] all, NamespacedKey key) {
        for (T t : all) if (t.getKey().equals(key)) return t;
        return null;
    }
}
