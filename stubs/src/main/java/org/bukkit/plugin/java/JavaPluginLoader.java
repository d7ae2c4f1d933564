// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    public static JavaPlugin load(Server server, File dataFolder) throws Exception {
        PluginDescriptionFile d;
        try (InputStream in = JavaPluginLoader.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("plugin.yml is not on the classpath");
            d = new PluginDescriptionFile(in);
        }
        JavaPlugin p = Class.forName(d.getMain()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        dataFolder.mkdirs();
        p.init(server, d, dataFolder);
        for (Map.Entry<String, Map<String, Object>> e : d.getCommands().entrySet()) {
            Map<String, Object> m = e.getValue();
            PluginCommand c = new PluginCommand(e.getKey(), p);
            Object a = m.get("aliases");
            if (a instanceof List<?> l) c.setAliases(l.stream().map(String::valueOf).toList());
            else if (a != null) c.setAliases(List.of(a.toString()));
            if (m.get("description") != null) c.setDescription(m.get("description").toString());
            if (m.get("usage") != null) c.setUsage(m.get("usage").toString());
            if (m.get("permission") != null) c.setPermission(m.get("permission").toString());
            server.getCommandMap().register(c);
        }
        if (server.getPluginManager() instanceof SimplePluginManager pm) pm.addPlugin(p);
        p.getLogger().info("Loading " + d.getFullName());
        p.onLoad();
        return p;
    }

    public static void enable(JavaPlugin p) {
        if (p.isEnabled()) return;
        p.getLogger().info("Enabling " + p.getDescription().getFullName());
        p.setEnabled(true);
        try { p.onEnable(); }
        catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName(), t);
            disable(p);
            return;
        }
        p.getServer().getPluginManager().callEvent(new PluginEnableEvent(p));
    }

    public static void disable(JavaPlugin p) {
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getDescription().getFullName());
        try { p.onDisable(); }
        catch (Throwable t) { p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), t); }
        p.setEnabled(false);
        p.getServer().getScheduler().cancelTasks(p);
        if (p.getServer().getPluginManager() instanceof SimplePluginManager pm) pm.unregisterListeners(p);
        // Fired after onDisable and after this plugin's listeners are removed, unlike Bukkit,
        // which fires it before onDisable.
        p.getServer().getPluginManager().callEvent(new PluginDisableEvent(p));
    }
}
