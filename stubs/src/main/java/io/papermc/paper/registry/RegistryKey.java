// Stand-in for the Paper server API (io.papermc.paper), written from the plug-in's calls; not the real API.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

public final class RegistryKey<T extends Keyed> {
    public static final RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>(k -> {
        for (Enchantment e : Enchantment.values()) if (e.getKey().equals(k)) return e;
        return null;
    });
    final Registry<T> registry;
    private RegistryKey(Registry<T> registry) { this.registry = registry; }
}
