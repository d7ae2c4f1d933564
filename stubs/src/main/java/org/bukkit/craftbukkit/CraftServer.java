// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.*;
import org.bukkit.craftbukkit.block.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.*;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public class CraftServer implements Server {
    public static final String MC_VERSION = "1.21.3";
    private final Logger logger = Logger.getLogger("Minecraft");
    private final CraftScheduler scheduler = new CraftScheduler();
    private final SimplePluginManager pluginManager = new SimplePluginManager(this);
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final ServicesManager services = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender();
    private final CraftScoreboard scoreboard = new CraftScoreboard();
    private final Map<UUID, CraftPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, CraftPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, CraftOfflinePlayer> known = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> whitelist = new ConcurrentHashMap<>();
    private final CraftBanList nameBans = new CraftBanList(), ipBans = new CraftBanList();
    private Map<String, Object> permissions;
    private final File worldContainer;
    private volatile boolean whitelistOn;
    private volatile int port = 25565;
    private volatile Runnable shutdownHandler;
    private volatile java.util.function.Consumer<CraftPlayer> kickHandler;

    public CraftServer(File worldContainer) {
        this.worldContainer = worldContainer;
        worldContainer.mkdirs();
        worlds.add(new CraftWorld(this, "world", World.Environment.NORMAL));
        worlds.add(new CraftWorld(this, "world_nether", World.Environment.NETHER));
        worlds.add(new CraftWorld(this, "world_the_end", World.Environment.THE_END));
        reloadWhitelist();
        // Simple Voice Chat is installed when the folder holds its data folder (a stand-in of it, with no voice network).
        if (new File(worldContainer, "plugins/voicechat").isDirectory()) {
            de.maxhenkel.voicechat.StandinVoicechat voicechat = new de.maxhenkel.voicechat.StandinVoicechat();
            pluginManager.addPlugin(voicechat);
            services.provide(voicechat);
        }
    }

    // --- used by the start ---
    public void setPort(int port) { this.port = port; }
    public void setShutdownHandler(Runnable r) { shutdownHandler = r; }
    public CraftPlayer addPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        CraftOfflinePlayer o = known.computeIfAbsent(id, k -> new CraftOfflinePlayer(this, k, name));
        CraftPlayer p = players.computeIfAbsent(id, k -> new CraftPlayer(this, k, name, worlds.get(0).getSpawnLocation()));
        p.login(o.firstPlayed > 0);
        o.name = name;
        o.lastLogin = System.currentTimeMillis();
        if (o.firstPlayed == 0) o.firstPlayed = o.lastLogin;
        online.put(id, p);
        return p;
    }
    public void removePlayer(Player p) {
        if (online.remove(p.getUniqueId()) == null) return;
        ((CraftPlayer) p).logout();
        CraftOfflinePlayer o = known.get(p.getUniqueId());
        if (o != null) o.lastPlayed = o.lastSeen = System.currentTimeMillis();
    }
    public void setKickHandler(java.util.function.Consumer<CraftPlayer> h) { kickHandler = h; }
    public void kicked(CraftPlayer p) { java.util.function.Consumer<CraftPlayer> h = kickHandler; if (h != null) h.accept(p); else removePlayer(p); }
    public boolean isOp(UUID id) { return ops.contains(id); }
    public void setOp(UUID id, boolean op) { if (op) ops.add(id); else ops.remove(id); }
    public boolean isWhitelisted(UUID id) { return whitelist.containsKey(id); }
    public void setWhitelisted(UUID id, String name, boolean on) {
        if (on) whitelist.put(id, name == null ? "" : name); else whitelist.remove(id);
        StringBuilder b = new StringBuilder("[");
        whitelist.forEach((u, n) -> b.append(b.length() > 1 ? "," : "").append("\n  {\n    \"uuid\": \"").append(u).append("\",\n    \"name\": \"").append(n).append("\"\n  }"));
        try { Files.writeString(new File(worldContainer, "whitelist.json").toPath(), b.append("\n]\n").toString()); } catch (Exception e) { logger.warning("Could not save whitelist.json: " + e); }
    }
    public CraftOfflinePlayer known(UUID id) { return known.get(id); }
    public CraftConsoleCommandSender getConsole() { return console; }

    @SuppressWarnings("unchecked")
    public boolean hasPermission(boolean op, List<PermissionAttachment> attachments, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        Boolean set = null;
        for (PermissionAttachment a : attachments) {
            Map<String, Boolean> p = a.getPermissions();
            if (p.containsKey(n)) set = p.get(n);
            // Only one level of children, and only under a parent set true, counts here; Bukkit
            // recurses and gives a false parent's children the inverse value.
            for (Map.Entry<String, Boolean> e : p.entrySet())
                if (e.getValue() && perm(e.getKey()).get("children") instanceof Map<?, ?> ch && ch.containsKey(n)) set = Boolean.TRUE.equals(ch.get(n));
        }
        if (set != null) return set;
        Object d = perm(n).getOrDefault("default", "op");
        return switch (String.valueOf(d).toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> perm(String name) {
        if (permissions == null) {
            permissions = new HashMap<>();
            try {
                for (URL u : Collections.list(CraftServer.class.getClassLoader().getResources("plugin.yml")))
                    try (InputStream in = u.openStream()) {
                        if (new Yaml().load(in) instanceof Map<?, ?> m && m.get("permissions") instanceof Map<?, ?> ps)
                            ps.forEach((k, v) -> permissions.put(k.toString().toLowerCase(Locale.ROOT), v instanceof Map<?, ?> vm ? vm : Map.of()));
                    }
            } catch (Exception e) { logger.warning("Could not read permission defaults: " + e); }
        }
        return (Map<String, Object>) permissions.getOrDefault(name, Map.of());
    }

    /**
     * Always null here; Paper returns its running dedicated server.
     */
    public net.minecraft.server.dedicated.DedicatedServer getServer() { return null; }

    // --- Server ---
    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "Paper stand-in (MC: " + MC_VERSION + ")"; }
    @Override public String getBukkitVersion() { return MC_VERSION + "-R0.1-SNAPSHOT"; }
    /**
     * Fixed here; Paper reads the motd from server.properties.
     */
    @Override public String getMotd() { return "A Minecraft Server"; }
    @Override public String getIp() { return ""; }
    @Override public int getPort() { return port; }
    /**
     * Fixed here; Paper takes the limit from server.properties.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    @Override public int getCurrentTick() { return scheduler.getCurrentTick(); }
    /**
     * Fixed values here; Paper reports measured ticks per second over 1, 5 and 15 minutes.
     */
    @Override public double[] getTPS() { return new double[]{20, 20, 20}; }
    /**
     * Fixed here; Paper reports the measured average tick time in milliseconds.
     */
    @Override public double getAverageTickTime() { return 1.0; }
    @Override public File getWorldContainer() { return worldContainer; }
    @Override public Collection<? extends Player> getOnlinePlayers() { synchronized (online) { return List.copyOf(online.values()); } }
    @Override public Player getPlayer(UUID id) { return id == null ? null : online.get(id); }
    @Override public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    @Override public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        for (Player p : getOnlinePlayers())
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (found == null || p.getName().length() < found.getName().length())) found = p;
        return found;
    }
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : known.getOrDefault(id, new CraftOfflinePlayer(this, id, null));
    }
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer p = getOfflinePlayerIfCached(name);
        return p != null ? p : new CraftOfflinePlayer(this, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (CraftOfflinePlayer o : known.values()) if (name.equalsIgnoreCase(o.name)) return o;
        return null;
    }
    @Override public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }
    @Override public Set<OfflinePlayer> getOperators() { Set<OfflinePlayer> s = new LinkedHashSet<>(); ops.forEach(u -> s.add(getOfflinePlayer(u))); return s; }
    // As on Paper, each entry carries the name the whitelist holds for it, also for a player never seen.
    @Override public Set<OfflinePlayer> getWhitelistedPlayers() { Set<OfflinePlayer> s = new LinkedHashSet<>(); whitelist.forEach((u, n) -> { OfflinePlayer p = getOfflinePlayer(u); s.add(p.getName() != null ? p : new CraftOfflinePlayer(this, u, n)); }); return s; }
    @Override public boolean hasWhitelist() { return whitelistOn; }
    public void setWhitelist(boolean on) { whitelistOn = on; }
    @Override public void reloadWhitelist() {
        File f = new File(worldContainer, "whitelist.json");
        whitelist.clear();
        if (!f.exists()) return;
        try {
            Matcher m = java.util.regex.Pattern.compile("\\{[^}]*?\"uuid\"\\s*:\\s*\"([0-9a-fA-F-]{36})\"[^}]*?(?:\"name\"\\s*:\\s*\"([^\"]*)\")?[^}]*\\}").matcher(Files.readString(f.toPath()));
            while (m.find()) whitelist.put(UUID.fromString(m.group(1)), m.group(2) == null ? "" : m.group(2));
        } catch (Exception e) { logger.warning("Could not read whitelist.json: " + e); }
    }
    @SuppressWarnings("unchecked")
    @Override public <T extends BanList<?>> T getBanList(BanList.Type type) { return (T) (type == BanList.Type.IP ? ipBans : nameBans); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public SimpleCommandMap getCommandMap() { return commandMap; }
    @Override public PluginCommand getPluginCommand(String name) { return commandMap.getCommand(name) instanceof PluginCommand c ? c : null; }
    @Override public CraftScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public ScoreboardManager getScoreboardManager() { return () -> scoreboard; }
    @Override public int broadcastMessage(String message) {
        Set<CommandSender> to = new LinkedHashSet<>(getOnlinePlayers());
        to.add(console);
        BroadcastMessageEvent e = new BroadcastMessageEvent(!isPrimaryThread(), message, to);
        pluginManager.callEvent(e);
        if (e.isCancelled()) return 0;
        e.getRecipients().forEach(s -> s.sendMessage(e.getMessage()));
        return e.getRecipients().size();
    }
    @Override public int broadcast(Component message) { return broadcastMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public Inventory createInventory(InventoryHolder holder, int size) { return new CraftInventory(holder, size, "Chest", null); }
    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) { return new CraftInventory(holder, size, title, null); }
    @Override public Inventory createInventory(InventoryHolder holder, InventoryType type, String title) { return new CraftInventory(holder, type.getDefaultSize(), title, type); }
    @Override public BlockData createBlockData(String data) { return CraftBlockData.parse(data); }
    /**
     * Always null here; Paper returns the recipe registered under the key.
     */
    @Override public Recipe getRecipe(NamespacedKey key) { return null; }
    /**
     * Empty here; Paper iterates over every loaded advancement.
     */
    @Override public Iterator<Advancement> advancementIterator() { return Collections.emptyIterator(); }
    @Override public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID id, String name) { return new Profile(id, name); }
    @Override public com.destroystokyo.paper.profile.PlayerProfile createProfile(UUID id, String name) { return new com.destroystokyo.paper.profile.PlayerProfile(id, name); }
    @Override public void shutdown() {
        Runnable r = shutdownHandler;
        if (r != null) { r.run(); return; }
        for (Plugin p : pluginManager.getPlugins()) pluginManager.disablePlugin(p);
        scheduler.shutdown();
    }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (line.isBlank()) return false;
        if (commandMap.dispatch(sender, line)) return true;
        // Non-op players get no vanilla command here; on Paper they may run level-0 ones such as
        // /msg.
        if ((!(sender instanceof Player) || sender.isOp()) && VanillaCommands.run(this, sender, line.trim().split("\\s+"))) return true;
        sender.sendMessage("Unknown or incomplete command: " + line.split(" ")[0]);
        return false;
    }

    record Profile(UUID id, String name) implements org.bukkit.profile.PlayerProfile {
        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
    }
}
