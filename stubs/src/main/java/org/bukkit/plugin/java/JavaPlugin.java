// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private FileConfiguration config;
    private Logger logger;
    private volatile boolean enabled;

    final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server; this.description = description; this.dataFolder = dataFolder;
        configFile = new File(dataFolder, "config.yml");
        // A plain named logger, unlike Bukkit's PluginLogger, which prefixes each message with the
        // plugin name.
        logger = Logger.getLogger(description.getName());
    }
    final void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    public final Server getServer() { return server; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final String getName() { return description.getName(); }
    public final File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public final boolean isEnabled() { return enabled; }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }

    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(configFile);
        InputStream in = getResource("config.yml");
        if (in != null) c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        config = c;
    }

    public void saveConfig() {
        try { getConfig().save(configFile); } catch (IOException e) { logger.log(Level.SEVERE, "Could not save config to " + configFile, e); }
    }

    public void saveDefaultConfig() { if (!configFile.exists()) saveResource("config.yml", false); }

    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        File out = new File(dataFolder, path);
        // Returns silently when the file exists, unlike Bukkit, which logs a warning that it
        // already exists.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e); }
    }

    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    public PluginCommand getCommand(String name) {
        Command c = server.getCommandMap().getCommand(name);
        return c instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }
}
