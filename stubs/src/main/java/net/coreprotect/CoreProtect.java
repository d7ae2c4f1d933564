// Stand-in for the CoreProtect plug-in API (net.coreprotect), written from the plug-in's calls; not the real API.
package net.coreprotect;

import org.bukkit.plugin.java.JavaPlugin;

public class CoreProtect extends JavaPlugin {
    private final CoreProtectAPI api = new CoreProtectAPI();

    public CoreProtectAPI getAPI() { return api; }
}
