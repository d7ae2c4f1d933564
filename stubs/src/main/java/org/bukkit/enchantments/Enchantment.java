// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.enchantments;

import java.util.*;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Holds only twenty enchantments, unlike Paper, which has many more.
 */
public final class Enchantment implements Keyed {
    private static final Map<String, Enchantment> BY_KEY = new LinkedHashMap<>();
    public static final Enchantment UNBREAKING = of("unbreaking");
    static {
        for (String k : new String[]{"aqua_affinity", "depth_strider", "efficiency", "feather_falling", "fire_aspect", "flame", "fortune",
                "infinity", "looting", "mending", "power", "protection", "punch", "respiration", "sharpness", "soul_speed",
                "sweeping_edge", "swift_sneak", "thorns"}) of(k);
    }
    private final String key;
    private Enchantment(String key) { this.key = key; }
    private static Enchantment of(String k) { Enchantment e = new Enchantment(k); BY_KEY.put(k, e); return e; }
    /**
     * Gives only these twenty, unlike Paper, which lists every enchantment.
     */
    public static Enchantment[] values() { return BY_KEY.values().toArray(new Enchantment[0]); }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
    @Override public String toString() { return "Enchantment[minecraft:" + key + "]"; }
}
