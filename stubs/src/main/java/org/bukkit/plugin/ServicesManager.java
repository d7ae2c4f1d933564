// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {
    // The only other plug-in on the stand-in server is the stand-in voice chat plug-in, when installed.
    private final List<Object> providers = new CopyOnWriteArrayList<>();

    /** Used by the stand-in server: a provider of every service (interface) it implements. */
    public void provide(Object provider) { providers.add(provider); }

    /**
     * Gives the first provider implementing the service, not the highest-priority registered one
     * as in Bukkit.
     */
    public <T> T load(Class<T> service) { return providers.stream().filter(service::isInstance).map(service::cast).findFirst().orElse(null); }
}
