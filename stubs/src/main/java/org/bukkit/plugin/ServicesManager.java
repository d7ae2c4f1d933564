// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.plugin;

public class ServicesManager {
    // No other plug-in runs on the stand-in server, so no service is ever provided.
    public <T> T load(Class<T> service) { return null; }
}
