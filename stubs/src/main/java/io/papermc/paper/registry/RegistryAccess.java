// Stand-in for the Paper server API (io.papermc.paper), written from the plug-in's calls; not the real API.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;

public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();
    public static RegistryAccess registryAccess() { return INSTANCE; }
    public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) { return key.registry; }
}
