// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

import java.io.File;
import java.util.*;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;
    private Bukkit() {}
    public static Server getServer() { return server; }
    /**
     * Replaces any earlier server, unlike Bukkit's own setter, which throws once a server is set.
     */
    public static void setServer(Server s) { server = s; }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static String getMotd() { return server.getMotd(); }
    public static String getIp() { return server.getIp(); }
    public static int getPort() { return server.getPort(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static Logger getLogger() { return server.getLogger(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static Set<OfflinePlayer> getOperators() { return server.getOperators(); }
    public static Set<OfflinePlayer> getWhitelistedPlayers() { return server.getWhitelistedPlayers(); }
    public static boolean hasWhitelist() { return server.hasWhitelist(); }
    public static void reloadWhitelist() { server.reloadWhitelist(); }
    public static <T extends BanList<?>> T getBanList(BanList.Type type) { return server.getBanList(type); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static SimpleCommandMap getCommandMap() { return server.getCommandMap(); }
    public static PluginCommand getPluginCommand(String name) { return server.getPluginCommand(name); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Messenger getMessenger() { return server.getMessenger(); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static Inventory createInventory(InventoryHolder holder, int size) { return server.createInventory(holder, size); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return server.createInventory(holder, size, title); }
    public static Inventory createInventory(InventoryHolder holder, org.bukkit.event.inventory.InventoryType type, String title) { return server.createInventory(holder, type, title); }
    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static Recipe getRecipe(NamespacedKey key) { return server.getRecipe(key); }
    public static Iterator<Advancement> advancementIterator() { return server.advancementIterator(); }
    public static org.bukkit.profile.PlayerProfile createPlayerProfile(UUID id, String name) { return server.createPlayerProfile(id, name); }
    public static com.destroystokyo.paper.profile.PlayerProfile createProfile(UUID id, String name) { return server.createProfile(id, name); }
    public static void shutdown() { server.shutdown(); }
}
