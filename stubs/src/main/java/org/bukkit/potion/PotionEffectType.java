// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.potion;

import java.util.*;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    private static final Map<String, PotionEffectType> BY_KEY = new LinkedHashMap<>();
    /**
     * Only five types exist here; Bukkit defines every vanilla effect.
     */
    public static final PotionEffectType BLINDNESS = of("blindness"), LEVITATION = of("levitation"), MINING_FATIGUE = of("mining_fatigue"),
            SLOWNESS = of("slowness"), SLOW_FALLING = of("slow_falling");
    private final String key;
    private PotionEffectType(String key) { this.key = key; }
    private static PotionEffectType of(String k) { PotionEffectType t = new PotionEffectType(k); BY_KEY.put(k, t); return t; }
    public static PotionEffectType[] values() { return BY_KEY.values().toArray(new PotionEffectType[0]); }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
    @Override public String toString() { return "PotionEffectType[minecraft:" + key + "]"; }
}
