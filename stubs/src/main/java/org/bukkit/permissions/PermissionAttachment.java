// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    public PermissionAttachment(Plugin plugin) { this.plugin = plugin; }
    public Plugin getPlugin() { return plugin; }
    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(java.util.Locale.ROOT), value); }
    /**
     * Returns the live map, unlike Bukkit, which returns a copy.
     */
    public Map<String, Boolean> getPermissions() { return permissions; }
}
