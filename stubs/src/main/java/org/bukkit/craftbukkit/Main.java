// Stand-in start for the Paper server: lays out a server folder, loads the plug-in from plugin.yml, reads console lines.
package org.bukkit.craftbukkit;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.Yaml;

public final class Main {
    private static final Pattern CHAT = Pattern.compile("(\\.?\\w{1,16}): ?(.*)"); // a leading "." is a Bedrock (Floodgate) name
    private static final String VERBS = "join NAME | quit NAME | NAME: TEXT | click NAME SLOT [right|shift] | move NAME X Y Z [WORLD]"
            + " | place NAME X Y Z MATERIAL | break NAME X Y Z | sign NAME X Y Z L1|L2|L3|L4 | interact NAME X Y Z | message NAME CHANNEL [TEXT] | voicechat NAME | stop | a console command";
    public final CraftServer server;
    public final JavaPlugin plugin;

    private Main(CraftServer server, JavaPlugin plugin) { this.server = server; this.plugin = plugin; }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        File dir = new File("server");
        int port = 25565;
        Map<String, Object> config = new HashMap<>();
        for (int i = 0; i < args.length; i++) switch (args[i]) {
            case "--dir" -> dir = new File(args[++i]);
            case "--port" -> port = Integer.parseInt(args[++i]);
            case "--api-port" -> config.put("api.port", Integer.parseInt(args[++i]));
            // A config value, as YAML: --set network.peers=[http://127.0.0.1:8586/dashboard]
            case "--set" -> { String[] kv = args[++i].split("=", 2); config.put(kv[0], new Yaml().load(kv.length > 1 ? kv[1] : "")); }
            default -> { System.err.println("usage: Main [--dir FOLDER] [--port GAMEPORT] [--api-port APIPORT] [--set KEY=YAML]..."); System.exit(2); }
        }
        Main m = start(dir, port, config);
        m.server.setShutdownHandler(() -> { m.stop(); System.exit(0); });
        System.out.println("Ready. Console lines: " + VERBS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try { m.run(line.trim()); }
            catch (Exception e) { System.out.println("Could not run '" + line.trim() + "': " + e); }
        }
        m.stop();
        System.exit(0);
    }

    // Builds the server on the folder and game port, loads the plug-in into <dir>/plugins/NovaSyncPlugin, writes the given
    // config values (plus the local-only ones: no UPnP, a fixed public host and geo coverage) and enables it.
    public static Main start(File dir, int port, Map<String, Object> config) throws Exception {
        CraftServer server = new CraftServer(dir);
        server.setPort(port);
        // As Paper does at a folder's first start, before any plug-in loads: server.properties with the values this server reports.
        File props = new File(dir, "server.properties");
        if (!props.exists()) java.nio.file.Files.writeString(props.toPath(), "server-port=" + port + "\nmotd=" + server.getMotd()
                + "\nmax-players=" + server.getMaxPlayers() + "\nwhite-list=" + server.hasWhitelist() + "\nonline-mode=false\n");
        Bukkit.setServer(server);
        server.getScheduler().start();
        JavaPlugin plugin = server.getScheduler().runAndWait(() -> JavaPluginLoader.load(server, new File(dir, "plugins/NovaSyncPlugin")));
        Main m = new Main(server, plugin);
        server.setKickHandler(m::quit);
        plugin.saveDefaultConfig();
        FileConfiguration c = plugin.getConfig();
        c.set("network.upnp.enabled", false);
        // Left blank, these two would be looked up on public address services.
        if (c.getString("network.public-host", "").isBlank()) c.set("network.public-host", "localhost");
        if (c.getString("network.geo-coverage", "").isBlank()) c.set("network.geo-coverage", "ZZ");
        // A map value becomes a section, as in a config.yml written by hand.
        config.forEach((k, v) -> { if (v instanceof Map<?, ?> map) c.createSection(k, map); else c.set(k, v); });
        plugin.saveConfig();
        m.sync(() -> {
            JavaPluginLoader.enable(plugin);
            if (plugin.isEnabled()) m.call(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
        });
        return m;
    }

    public void stop() {
        try { sync(() -> JavaPluginLoader.disable(plugin)); } catch (Exception e) { e.printStackTrace(); }
        server.getScheduler().shutdown();
    }

    // Runs one console line: a client verb, or else a console command.
    public void run(String line) throws Exception {
        Matcher chat = CHAT.matcher(line);
        if (chat.matches()) { chat(player(chat.group(1)), chat.group(2)); return; }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "join" -> sync(() -> join(a[1]));
            case "quit" -> { CraftPlayer p = player(a[1]); sync(() -> quit(p)); }
            case "click" -> {
                CraftPlayer p = player(a[1]);
                String how = a.length > 3 ? a[3] : "";
                ClickType t = how.equals("right") ? ClickType.RIGHT : how.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
                InventoryAction act = t == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : t == ClickType.SHIFT_LEFT ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL;
                sync(() -> call(new InventoryClickEvent(p, p.getOpenInventory(), Integer.parseInt(a[2]), t, act)));
            }
            case "move" -> {
                CraftPlayer p = player(a[1]);
                sync(() -> {
                    Location from = p.getLocation();
                    World w = a.length > 5 ? server.getWorld(a[5]) : from.getWorld();
                    if (w == null) throw new IllegalArgumentException("no world " + a[5]);
                    PlayerMoveEvent e = call(new PlayerMoveEvent(p, from, new Location(w, d(a[2]), d(a[3]), d(a[4]), from.getYaw(), from.getPitch())));
                    if (!cancelled(e) && e.getTo() != null) p.teleport(e.getTo());
                });
            }
            case "place" -> {
                CraftPlayer p = player(a[1]);
                Material m = Material.matchMaterial(a[5]);
                if (m == null) throw new IllegalArgumentException("no material " + a[5]);
                sync(() -> {
                    Block b = block(p, a);
                    Material before = b.getType();
                    b.setType(m);
                    if (cancelled(call(new BlockPlaceEvent(b, p)))) b.setType(before);
                });
            }
            case "break" -> {
                CraftPlayer p = player(a[1]);
                sync(() -> { Block b = block(p, a); if (!cancelled(call(new BlockBreakEvent(b, p)))) b.setType(Material.AIR); });
            }
            case "sign" -> {
                CraftPlayer p = player(a[1]);
                String[] parts = line.split("\\s+", 6), lines = Arrays.copyOf(parts.length > 5 ? parts[5].split("\\|", -1) : new String[0], 4);
                sync(() -> {
                    Block b = block(p, a);
                    if (!b.getType().name().endsWith("_SIGN")) b.setType(Material.OAK_SIGN);
                    SignChangeEvent e = call(new SignChangeEvent(b, p, lines, Side.FRONT));
                    if (e.isCancelled() || !(b.getState() instanceof Sign s)) return;
                    for (int i = 0; i < 4; i++) s.getSide(Side.FRONT).setLine(i, e.getLine(i));
                    s.update(true);
                });
            }
            case "interact" -> {
                CraftPlayer p = player(a[1]);
                sync(() -> call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getInventory().getItemInMainHand(), block(p, a))));
            }
            case "message" -> {
                CraftPlayer p = player(a[1]);
                String[] m = line.split("\\s+", 4);
                byte[] data = m.length > 3 ? m[3].getBytes(java.nio.charset.StandardCharsets.UTF_8) : new byte[0];
                // A client registers channels with a minecraft:register message, the names separated by NUL: one event per name.
                if (a[2].equals("minecraft:register")) sync(() -> {
                    for (String ch : new LinkedHashSet<>(Arrays.asList(new String(data, java.nio.charset.StandardCharsets.UTF_8).split("\0"))))
                        if (!ch.isEmpty()) call(new PlayerRegisterChannelEvent(p, ch));
                });
                else sync(() -> server.getMessenger().dispatchIncomingMessage(p, a[2], data));
            }
            case "voicechat" -> {
                // The player's Simple Voice Chat client connects (on a real server, a player who has the mod); says what it has received.
                CraftPlayer p = player(a[1]);
                de.maxhenkel.voicechat.StandinVoicechat vc = server.getServicesManager().load(de.maxhenkel.voicechat.StandinVoicechat.class);
                if (vc == null) throw new IllegalStateException("Simple Voice Chat is not installed (no plugins/voicechat/ in the server folder)");
                System.out.println("[" + p.getName() + "] [voicechat] " + vc.connect(p).received().size() + " Opus packet(s) received");
            }
            default -> sync(() -> {
                ServerCommandEvent e = call(new ServerCommandEvent(server.getConsoleSender(), line));
                // The stub dispatches even when a plug-in cancels the ServerCommandEvent, while
                // Paper then runs nothing.
                if (!server.dispatchCommand(server.getConsoleSender(), e.getCommand())) System.out.println("Not a command; lines: join, quit, NAME: text, click, move, place, break, sign, interact, message, voicechat, stop");
            });
        }
    }

    public void join(String name) {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        CraftPlayer p = server.addPlayer(name);
        // The stub fires no AsyncPlayerPreLoginEvent before this, unlike Paper.
        PlayerLoginEvent e = new PlayerLoginEvent(p, p.getAddress().getAddress());
        if (server.getBanList(BanList.Type.NAME).isBanned(name) || server.getBanList(BanList.Type.IP).isBanned(p.getAddress().getAddress().getHostAddress()))
            e.setResult(PlayerLoginEvent.Result.KICK_BANNED);
        else if (server.hasWhitelist() && !server.isWhitelisted(p.getUniqueId()) && !p.isOp()) e.setResult(PlayerLoginEvent.Result.KICK_WHITELIST);
        call(e);
        if (e.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            server.removePlayer(p);
            System.out.println("[" + name + "] [disconnected] " + e.getResult());
            return;
        }
        p.getLocation().getBlock().getChunk(); // the chunk the player joins in loads
        call(new PlayerJoinEvent(p));
    }

    public void quit(CraftPlayer p) {
        if (!p.isOnline()) return;
        call(new PlayerQuitEvent(p));
        server.removePlayer(p);
    }

    // Chat runs off the main thread as on Paper; a /command runs on it.
    private void chat(CraftPlayer p, String text) throws Exception {
        if (text.startsWith("/")) {
            // The stub runs the typed text, while Paper runs the event's message, which a plug-in
            // may have changed.
            sync(() -> { if (!call(new PlayerCommandPreprocessEvent(p, text)).isCancelled()) server.dispatchCommand(p, text.substring(1)); });
            return;
        }
        AsyncPlayerChatEvent legacy = call(new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(server.getOnlinePlayers())));
        Set<Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
        viewers.add(server.getConsoleSender());
        AsyncChatEvent e = new AsyncChatEvent(true, p, viewers, ChatRenderer.defaultRenderer(), Component.text(legacy.getMessage()));
        e.setCancelled(legacy.isCancelled());
        if (cancelled(call(e))) return;
        // The stub renders with the plain name, while Paper passes the player's display name.
        for (Audience v : e.viewers()) v.sendMessage(e.renderer().render(p, Component.text(p.getName()), e.message(), v));
    }

    private CraftPlayer player(String name) {
        if (server.getPlayerExact(name) instanceof CraftPlayer p) return p;
        throw new IllegalArgumentException(name + " is not online");
    }

    private static Block block(CraftPlayer p, String[] a) { return p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); }
    private static double d(String s) { return Double.parseDouble(s); }
    private static boolean cancelled(Event e) { return e instanceof Cancellable c && c.isCancelled(); }
    private <E extends Event> E call(E e) { server.getPluginManager().callEvent(e); return e; }

    private interface Body { void run() throws Exception; }
    // Runs the body on the server thread and waits for it.
    private void sync(Body body) throws Exception { server.getScheduler().runAndWait((Callable<Void>) () -> { body.run(); return null; }); }
}
