/*
 * Builds the admin control panel as 54-slot chest inventories and carries out the server actions
 * its tiles trigger. Each viewer gets one Holder, kept in openByViewer, that records the current
 * page, the targeted player and world, the paging offsets and the slot-to-action maps. Every
 * populate call builds a fresh inventory through recreateInv and refills those maps; onClick looks
 * up the clicked slot in them and hands the action to handle. A one-second timer repaints each
 * registered holder and reopens it only for viewers still looking at it. Chat listeners consume
 * one-shot broadcast and warn captures, the move and join listeners enforce the frozen and
 * vanished sets, and quitting clears a player's entries.
 */
package com.cyririo.sync;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

/**
 * NovaSync — Admin Dashboard GUI.
 *
 * <p>54-slot hub with sub-pages. A single {@link Holder} (InventoryHolder)
 * carries a {@code page} enum + per-slot {@link SlotAction} map so a single
 * {@link #onClick(InventoryClickEvent)} dispatches every action without
 * string-parsing.</p>
 *
 * <h3>Pages</h3>
 * <ul>
 *   <li><b>MAIN</b> — TPS · Memory · Entities · Uptime, online players,
 *       peers, bans, anticheat, zones, quick-action bar.</li>
 *   <li><b>PLAYER</b> — opened by clicking a head. Full management: TP/Bring/Spectate/
 *       Invsee/EnderChest/Heal/Feed/Kill/Clear/GM×4/God/Fly/Vanish/Freeze/Mute/Op/
 *       Whitelist/Swarm/Kick/Ban/Warn.</li>
 *   <li><b>WORLDS</b> — World selector + time/weather/difficulty + gamerule toggles.</li>
 *   <li><b>PLUGINS</b> — Paginated plugin list with enable/disable toggle.</li>
 *   <li><b>PLAYERS_ALL</b> — Paginated list of every online player.</li>
 * </ul>
 *
 * Auto-refresh: a 1-second repeating task re-populates every registered dashboard.
 */
public final class AdminDashboardGUI implements Listener {

    /**
     * Titles carry their color codes and are only passed to createInventory. Nothing compares
     * them; pages are told apart through Holder.page and the instanceof Holder checks.
     */
    private static final String TITLE_MAIN      = ChatColor.DARK_PURPLE.toString() + ChatColor.BOLD + "NovaSync Admin Dashboard";
    private static final String TITLE_PLAYER    = ChatColor.DARK_PURPLE.toString() + ChatColor.BOLD + "Player Actions";
    private static final String TITLE_WORLDS    = ChatColor.DARK_PURPLE.toString() + ChatColor.BOLD + "World Controls";
    private static final String TITLE_PLUGINS   = ChatColor.DARK_PURPLE.toString() + ChatColor.BOLD + "Plugin Manager";
    /**
     * Six rows of nine slots. Layouts address slots 0 to 53 directly, and 0-based row n starts at
     * slot 9 × n, so the footer row begins at 45.
     */
    private static final int    SIZE            = 54;
    private static final long   KICK_BAN_CONFIRM_TICKS = 200L;   // 10s grace window for double-click confirm
    /**
     * Capture windows are stored as absolute deadlines (now plus 30,000 ms) and compared with
     * System.currentTimeMillis() when the next chat line arrives. Nothing expires them in the
     * background, so an entry stays until that player chats or quits.
     */
    private static final long   BROADCAST_WINDOW_MS  = 30_000L;
    private static final long   WARN_WINDOW_MS       = 30_000L;

    /**
     * Owning plugin. It serves as the scheduler and hide/show key and supplies the config, the
     * logger and the sibling managers that the tiles read.
     */
    private final NovaSyncPlugin plugin;

    /**
     * Selects which populate method lays out the holder's inventory. A change only shows after the
     * next populate.
     */
    private enum Page { MAIN, PLAYER, WORLDS, PLUGINS, PLAYERS_ALL }

    /**
     * Every clickable tile is bound to one of these through Holder.slotActions, and handle()
     * switches over them. NONE marks a tile that is registered but does nothing.
     */
    private enum SlotAction {
        NONE,
        // ── MAIN nav ─────────────────────────────────────────────────────
        CLOSE, REFRESH, HELP, BACK, BACK_TO_MENU,
        RESTART, BACKUP, CLEAR_MOBS, RELOAD,
        BROADCAST, PURGE_MALFORMED, PURGE_BEDROCK,
        NAV_WORLDS, NAV_PLUGINS,
        NAV_PLAYERS_ALL, PLAYERS_PREV, PLAYERS_NEXT, PLUGINS_PREV, PLUGINS_NEXT,
        // ── Status tile clicks ──────────────────────────────────────────
        TPS, MEMORY, ENTITIES, UPTIME,
        PLAYER_SUMMARY, PLAYER_HEAD,
        PEERS, BANS, ANTICHEAT, ZONES,
        // ── Player page actions ─────────────────────────────────────────
        P_TP, P_BRING, P_SPECTATE, P_INVSEE, P_ENDER,
        P_HEAL, P_FEED, P_KILL, P_CLEAR_INV,
        P_GM_SURVIVAL, P_GM_CREATIVE, P_GM_ADVENTURE, P_GM_SPECTATOR,
        P_GOD, P_FLY, P_VANISH, P_FREEZE, P_MUTE,
        P_OP, P_WHITELIST,
        P_SWARM, P_SWARM_CLEAR_ALL,
        P_KICK, P_BAN, P_WARN,
        // ── Worlds page actions ─────────────────────────────────────────
        W_TIME_DAY, W_TIME_NOON, W_TIME_NIGHT, W_TIME_MIDNIGHT,
        W_WEATHER_CLEAR, W_WEATHER_RAIN, W_WEATHER_THUNDER,
        W_DIFF_PEACE, W_DIFF_EASY, W_DIFF_NORMAL, W_DIFF_HARD,
        W_GR_KEEPINV, W_GR_MOBGRIEF, W_GR_DAYCYCLE,
        W_GR_WEATHERCYCLE, W_GR_FIRETICK, W_GR_PVP,
        W_GR_MOBDAMAGE, W_GR_FALLDAMAGE, W_GR_HUNGER,
        W_SELECT_WORLD,
        // ── Plugins page ────────────────────────────────────────────────
        PLUGIN_TOGGLE
    }

    /** Single holder per open inventory — carries page state + slot→action map. */
    private static final class Holder implements InventoryHolder {
        /**
         * recreateInv replaces this on every populate, so it refers to the most recently built
         * inventory. That is not necessarily the one the viewer is looking at.
         */
        Inventory inv;
        Page page = Page.MAIN;
        /**
         * UUID of the player the PLAYER page manages. It is resolved through Bukkit.getPlayer on
         * each use, so a target who logs off yields null and the page falls back to MAIN.
         */
        UUID targetPlayer;
        /**
         * Kept as a name rather than a World, so an unloaded world simply resolves to null in
         * worldOf and populateWorlds.
         */
        String targetWorld;
        /**
         * Absolute list index of the first entry on the current plugins or players page. The
         * populate methods snap each offset to a multiple of 36 inside the valid range.
         */
        int pluginsOffset = 0;
        int playersOffset = 0;
        /**
         * Lookup tables keyed by raw slot. slotActions covers every clickable tile. The other
         * three maps say which player, plugin or world a generic action refers to (PLAYER_HEAD,
         * PLUGIN_TOGGLE, W_SELECT_WORLD). recreateInv empties all four.
         */
        final Map<Integer, SlotAction> slotActions = new HashMap<>();
        final Map<Integer, UUID> slotPlayer = new HashMap<>();
        final Map<Integer, String> slotPlugin = new HashMap<>();
        final Map<Integer, String> slotWorld = new HashMap<>();

        /**
         * Lets Bukkit map an open inventory back to this holder. The listeners recognise dashboard
         * inventories by an instanceof Holder check on the result.
         */
        @Override public Inventory getInventory() { return inv; }
    }

    // viewerUuid -> Holder of open dashboard (still referenced across page transitions)
    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    // Two-step confirm trackers for KICK/BAN
    private final Map<UUID, UUID> pendingKick = new HashMap<>();
    /**
     * Keyed by viewer, with the target armed for confirmation as the value. Each viewer has at
     * most one pending kick and one pending ban, so arming a second target replaces the first.
     */
    private final Map<UUID, UUID> pendingBan  = new HashMap<>();

    // /broadcast chat-capture state
    private final Map<UUID, Long> pendingBroadcast = new HashMap<>();

    // PLAYER WARN chat-capture state — target player UUID + grace
    private final Map<UUID, Object[]> pendingWarn = new HashMap<>(); // viewer -> [targetUuid, deadlineMs]

    // Freeze set — block changes reset at PlayerMoveEvent
    private final Set<UUID> frozen = new HashSet<>();
    // Vanish set — these players are hidden from non-admin players
    private final Set<UUID> vanished = new HashSet<>();

    /**
     * Handle of the repeating refresh task. null means it is not running, which start() checks so
     * it never schedules a second timer.
     */
    private BukkitTask refreshTask;
    /**
     * Thirty-six heads fill rows 1 to 4 (slots 9 to 44) of the all-players page.
     */
    private static final int PLAYERS_PAGE_SIZE = 36;

    /**
     * Only stores the plugin. The refresh timer does not run until start() is called.
     */
    public AdminDashboardGUI(NovaSyncPlugin plugin) { this.plugin = plugin; }

    // ─── Lifecycle ──────────────────────────────────────────────────────────

    public void start() {
        // A second call while the timer runs is ignored. The first repaint comes after 20 ticks
        // and then every 20 ticks, which is one second at a full 20 TPS.
        if (refreshTask != null) return;
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickRefresh, 20L, 20L);
    }

    /**
     * Cancels the timer and forgets every holder. Open dashboards stop refreshing, and onClick no
     * longer handles their clicks because it finds no holder.
     */
    public void stop() {
        if (refreshTask != null) { refreshTask.cancel(); refreshTask = null; }
        openByViewer.clear();
    }

    // ─── Open ───────────────────────────────────────────────────────────────

    public void open(Player viewer) {
        // Auto-exit SPECTATOR before opening the dashboard — the menu doesn't
        // work in spectator, so restore the saved gamemode (or CREATIVE) first.
        if (viewer.getGameMode() == GameMode.SPECTATOR) {
            // The saved state is removed as it is read, so it is applied only once. With nothing
            // saved, the viewer lands in CREATIVE at their current spot.
            NovaSyncPlugin.SpectatorPrevState prev =
                (NovaSyncPlugin.SpectatorPrevState) plugin.getSpectatorPrevState().remove(viewer.getUniqueId());
            GameMode targetMode = (prev != null) ? prev.gameMode : GameMode.CREATIVE;
            // Clearing the camera target sits in a catch-all so a failure there cannot stop the
            // gamemode restore.
            try { viewer.setSpectatorTarget(null); } catch (Throwable ignored) {}
            viewer.setGameMode(targetMode);
            if (prev != null && prev.location != null) {
                viewer.teleport(prev.location);
            }
            viewer.sendMessage(ChatColor.YELLOW + "[Dashboard] Auto-exited spectator → "
                + targetMode + ChatColor.GRAY + " (menu doesn't work in spectator)");
        }
        // Each open gets a fresh holder: page MAIN, offsets zero, and the viewer's current world
        // preselected for the WORLDS page.
        Holder holder = new Holder();
        holder.page = Page.MAIN;
        holder.targetWorld = viewer.getWorld().getName();
        // populate must run before openInventory because holder.inv is null until recreateInv
        // creates it. Registering in openByViewer before opening means the click and refresh
        // handlers know this holder as soon as the view appears.
        populate(holder, viewer);
        openByViewer.put(viewer.getUniqueId(), holder);
        viewer.openInventory(holder.inv);
    }

    /** Open a sub-page (preserves the holder so refresh keeps working). */
    private void openPage(Player viewer, Holder holder, Page page) {
        // Only the plugins offset is reset here. NAV_PLAYERS_ALL resets the players offset itself
        // before calling this method.
        holder.page = page;
        holder.pluginsOffset = 0;
        // The WORLDS page needs a world name, so a holder that never had one gets the viewer's
        // current world.
        if (page == Page.WORLDS && holder.targetWorld == null) {
            holder.targetWorld = viewer.getWorld().getName();
        }
        populate(holder, viewer);
        // Inventory was already replaced in recreateInv via populate(); just open.
        viewer.openInventory(holder.inv);
    }

    /** Auto-refresh tick — re-populates every registered dashboard. */
    private void tickRefresh() {
        // Offline viewers are gathered into a separate set and removed after the loop. Removing
        // from openByViewer while iterating its entry set would throw
        // ConcurrentModificationException.
        if (openByViewer.isEmpty()) return;
        Set<UUID> dead = new HashSet<>();
        for (Map.Entry<UUID, Holder> e : openByViewer.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p == null || !p.isOnline()) { dead.add(e.getKey()); continue; }
            try {
                // Every registered holder is repainted each second, even after its view was
                // closed. The reference comparison below leaves alone a viewer who is now looking
                // at another holder's inventory or at a target's inventory.
                populate(e.getValue(), p);
                // populate builds a fresh inventory, so it is shown only while this dashboard is open.
                if (p.getOpenInventory().getTopInventory().getHolder() == e.getValue()) {
                    p.openInventory(e.getValue().inv);
                }
            } catch (Throwable t) {
                // A failure for one viewer is logged, and the loop carries on with the others.
                plugin.getLogger().warning("[AdminDashboard] refresh failed: " + t.getMessage());
            }
        }
        for (UUID u : dead) openByViewer.remove(u);
    }

    // ─── Population ─────────────────────────────────────────────────────────

    private void populate(Holder holder, Player viewer) {
        // Each branch begins by replacing holder.inv and clearing the slot maps. Callers must
        // therefore reopen holder.inv to show the result.
        switch (holder.page) {
            case MAIN -> populateMain(holder, viewer);
            case PLAYER -> populatePlayer(holder, viewer);
            case WORLDS -> populateWorlds(holder, viewer);
            case PLUGINS -> populatePlugins(holder, viewer);
            case PLAYERS_ALL -> populatePlayersAll(holder, viewer);
        }
    }

    // ─── MAIN page ──────────────────────────────────────────────────────────

    private void populateMain(Holder holder, Player viewer) {
        // Row 0 is the header and row 1 the live stats at slots 10, 12, 14 and 16, separated by
        // panes. Row 2 holds online players, row 3 the network tiles at 28 to 34, row 4 the quick
        // actions at 36 to 44, and row 5 the utility bar. Slots written with tile() are clickable;
        // items placed with item() or pane() are decoration.
        Inventory inv = recreateInv(holder, TITLE_MAIN);
        ItemStack pane    = pane(Material.BLACK_STAINED_GLASS_PANE);
        ItemStack accent  = pane(Material.PURPLE_STAINED_GLASS_PANE);
        // The header strip is painted first, then the nether star overwrites slot 4. It is placed
        // with item(), so clicking it does nothing.
        for (int i = 0; i < 9; i++) inv.setItem(i, accent);
        inv.setItem(4, item(Material.NETHER_STAR,
            ChatColor.GOLD + "NovaSync Admin Dashboard",
            ChatColor.GRAY + "Plugin: " + ChatColor.WHITE + plugin.getDescription().getVersion(),
            ChatColor.GRAY + "Viewer: " + ChatColor.WHITE + viewer.getName(),
            ChatColor.GRAY + "Auto-refresh: " + ChatColor.WHITE + "every 1s"));

        // ── Live status row: TPS / Memory / Entities / Uptime ───────────
        inv.setItem(9, pane);
        populateTps(holder, inv, 10);
        inv.setItem(11, pane);
        populateMemory(holder, inv, 12);
        inv.setItem(13, pane);
        populateEntities(holder, inv, 14);
        inv.setItem(15, pane);
        populateUptime(holder, inv, 16);
        inv.setItem(17, pane);

        // ── Online players row (up to 8 heads, overflow tile in slot 26) ─
        populateOnlinePlayers(holder, inv);
        inv.setItem(27, pane);

        // ── Network status row: peers / bans / anticheat / zones ───────
        populatePeers(holder, inv, 28);
        inv.setItem(29, pane);
        populateBans(holder, inv, 30);
        inv.setItem(31, pane);
        populateAntiCheat(holder, inv, 32);
        inv.setItem(33, pane);
        populateZones(holder, inv, 34);
        inv.setItem(35, pane);

        // ── Quick actions row ──────────────────────────────────────────
        tile(holder, inv, 36, SlotAction.RESTART, Material.CLOCK,
            ChatColor.GOLD + "Schedule Restart",
            ChatColor.GRAY + "5-min countdown with warnings",
            "",
            ChatColor.RED + "Click: /nova restart");
        tile(holder, inv, 37, SlotAction.BACKUP, Material.CHEST,
            ChatColor.GOLD + "Save & Backup",
            ChatColor.GRAY + "Save all worlds to disk",
            "",
            ChatColor.YELLOW + "Click: /nova backup");
        tile(holder, inv, 38, SlotAction.CLEAR_MOBS, Material.BONE,
            ChatColor.GOLD + "Clear Mobs",
            ChatColor.GRAY + "Despawn non-persistent mobs");
        tile(holder, inv, 39, SlotAction.RELOAD, Material.REPEATER,
            ChatColor.GOLD + "Reload Config",
            ChatColor.GRAY + "Reload NovaSync config.yml");
        tile(holder, inv, 40, SlotAction.BROADCAST, Material.NOTE_BLOCK,
            ChatColor.GOLD + "Broadcast",
            ChatColor.GRAY + "Send a server-wide message",
            "",
            ChatColor.YELLOW + "Click: capture next chat line");
        tile(holder, inv, 41, SlotAction.NAV_WORLDS, Material.GRASS_BLOCK,
            ChatColor.AQUA + "World Controls »",
            ChatColor.GRAY + "Time, weather, difficulty, gamerules");
        tile(holder, inv, 42, SlotAction.NAV_PLUGINS, Material.PISTON,
            ChatColor.AQUA + "Plugin Manager »",
            ChatColor.GRAY + "Enable, disable, inspect plugins");
        tile(holder, inv, 43, SlotAction.PURGE_MALFORMED, Material.BARRIER,
            ChatColor.GOLD + "Purge Malformed",
            ChatColor.GRAY + "Remove malformed Nova entities");
        tile(holder, inv, 44, SlotAction.PURGE_BEDROCK, Material.ZOMBIE_HEAD,
            ChatColor.GOLD + "Purge Bedrock Phantoms",
            ChatColor.GRAY + "Remove stale Bedrock ghosts");

        // ── Bottom utility row ─────────────────────────────────────────
        for (int i = 45; i < SIZE; i++) inv.setItem(i, accent);
        tile(holder, inv, 45, SlotAction.BACK_TO_MENU, Material.OAK_DOOR,
            ChatColor.YELLOW + "← Back to /menu",
            ChatColor.GRAY + "Return to the player menu hub");
        tile(holder, inv, 48, SlotAction.REFRESH, Material.LIME_DYE,
            ChatColor.GREEN + "Refresh",
            ChatColor.GRAY + "Force reload data now");
        tile(holder, inv, 49, SlotAction.CLOSE, Material.BARRIER,
            ChatColor.RED + "Close",
            ChatColor.GRAY + "Dismiss the dashboard");
        tile(holder, inv, 50, SlotAction.HELP, Material.WRITABLE_BOOK,
            ChatColor.YELLOW + "Help",
            ChatColor.GRAY + "Print /nova subcommand list");
    }

    // ─── Live stat tiles ────────────────────────────────────────────────────

    private void populateTps(Holder h, Inventory inv, int slot) {
        // On Paper getTPS returns the 1, 5 and 15 minute averages. The length checks fall back to
        // 20.0 if a shorter array comes back.
        double[] tps = Bukkit.getTPS();
        double mspt = safeMspt();
        tile(h, inv, slot, SlotAction.TPS, Material.CLOCK,
            ChatColor.AQUA + "Server TPS",
            tpsLine("1m ", tps.length > 0 ? tps[0] : 20.0),
            tpsLine("5m ", tps.length > 1 ? tps[1] : 20.0),
            tpsLine("15m", tps.length > 2 ? tps[2] : 20.0),
            ChatColor.GRAY + "MSPT: " + msColor(mspt) + String.format("%.1f", mspt) + "ms");
    }

    private void populateMemory(Holder h, Inventory inv, int slot) {
        Runtime rt = Runtime.getRuntime();
        // Heap figures are in whole megabytes, with used = allocated minus free. Example:
        // totalMemory 2048 MB, freeMemory 512 MB and maxMemory 4096 MB give used 1536 MB and usage
        // 1536 / 4096 × 100 = 37.5%, which pctColor shows in green.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L);
        long allocMb = rt.totalMemory() / (1024L * 1024L);
        long maxMb = rt.maxMemory() / (1024L * 1024L);
        // A zero max yields 0% instead of dividing by zero.
        double pct = maxMb > 0 ? ((double) usedMb / maxMb) * 100.0 : 0.0;
        tile(h, inv, slot, SlotAction.MEMORY, Material.REDSTONE,
            ChatColor.AQUA + "Memory",
            ChatColor.GRAY + "Used:      " + pctColor(pct) + usedMb + " MB",
            ChatColor.GRAY + "Allocated: " + ChatColor.WHITE + allocMb + " MB",
            ChatColor.GRAY + "Max:       " + ChatColor.WHITE + maxMb + " MB",
            ChatColor.GRAY + "Usage:     " + pctColor(pct) + String.format("%.1f%%", pct),
            ChatColor.GRAY + "Threads:   " + ChatColor.WHITE + Thread.activeCount());
    }

    private void populateEntities(Holder h, Inventory inv, int slot) {
        // Counts every entity per world and, separately, living entities that are not players. A
        // world with 40 entities, 3 of them players and 30 of them mobs, adds 40 to total and 30
        // to living.
        int total = 0;
        int living = 0;
        List<String> perWorld = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) {
            int wc = 0;
            int wl = 0;
            for (Entity e : w.getEntities()) {
                wc++;
                if (e instanceof LivingEntity && !(e instanceof Player)) wl++;
            }
            total += wc;
            living += wl;
            perWorld.add(ChatColor.GRAY + "  " + w.getName() + ": "
                + ChatColor.WHITE + wc);
        }
        // Ghost mobs (cross-server replicas)
        int ghost = 0;
        // The ghost count is optional. A missing manager or any exception leaves it at 0, and the
        // line only appears when the count is positive.
        try {
            com.cyririo.sync.GhostMobManager gmm = plugin.getGhostMobManager();
            if (gmm != null && gmm.getGhostUuids() != null) ghost = gmm.getGhostUuids().size();
        } catch (Throwable ignored) {}
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Total: " + entColor(total) + total);
        lore.add(ChatColor.GRAY + "Living mobs: " + ChatColor.WHITE + living);
        if (ghost > 0) lore.add(ChatColor.GRAY + "Cross-server ghosts: " + ChatColor.YELLOW + ghost);
        lore.addAll(perWorld);
        // The warning needs more than 1000 entities, while entColor already turns the total red at
        // exactly 1000.
        if (total > 1000) {
            lore.add("");
            lore.add(ChatColor.RED + "⚠ High entity count!");
        }
        lore.add("");
        lore.add(ChatColor.YELLOW + "Left-click: Clear non-persistent mobs");
        lore.add(ChatColor.YELLOW + "Right-click: Print entity report");
        tile(h, inv, slot, SlotAction.ENTITIES, Material.SPAWNER,
            ChatColor.AQUA + "Entities", lore.toArray(new String[0]));
    }

    private void populateUptime(Holder h, Inventory inv, int slot) {
        // JVM uptime in milliseconds from the RuntimeMXBean, which includes server startup,
        // formatted by formatDuration.
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        tile(h, inv, slot, SlotAction.UPTIME, Material.WRITABLE_BOOK,
            ChatColor.AQUA + "Uptime & Version",
            ChatColor.GRAY + "Uptime:  " + ChatColor.WHITE + formatDuration(uptime),
            ChatColor.GRAY + "Bukkit:  " + ChatColor.WHITE + Bukkit.getBukkitVersion(),
            ChatColor.GRAY + "Plugins: " + ChatColor.WHITE + Bukkit.getPluginManager().getPlugins().length);
    }

    private void populateOnlinePlayers(Holder h, Inventory inv) {
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        // The network total is the local count plus every peer's reported online count (see
        // networkPlayerCount).
        int netPlayers = networkPlayerCount();
        // Header tile
        tile(h, inv, 18, SlotAction.PLAYER_SUMMARY, Material.BOOK,
            ChatColor.GOLD + "Online Players",
            ChatColor.GRAY + "On this server: " + ChatColor.WHITE + online.size(),
            ChatColor.GRAY + "Across network: " + ChatColor.WHITE + netPlayers,
            "",
            ChatColor.YELLOW + "Tip: click a head to open player actions");
        // Up to 8 heads in slots 19-26
        int limit = Math.min(online.size(), 8);
        if (online.size() > 8) limit = 7; // Reserve slot 26 for "+N more…" overflow tile
        // Heads fill slots from 19 upward. With 5 online: heads at 19-23, panes at 24-26. With 8
        // online: heads at 19-26 and no panes. With 10 online: heads at 19-25 and an overflow tile
        // at 26 reading '+ 3 more…'.
        int slot = 19;
        int shown = 0;
        for (Player p : online) {
            if (shown >= limit) break;
            inv.setItem(slot, playerHeadCompact(p));
            // Each head records PLAYER_HEAD plus the player's UUID. A click therefore resolves the
            // exact player even if the online order changes before the next repaint.
            h.slotActions.put(slot, SlotAction.PLAYER_HEAD);
            h.slotPlayer.put(slot, p.getUniqueId());
            slot++;
            shown++;
        }
        if (online.size() > 8) {
            // Seven heads are shown, so the overflow count is the online size minus 7.
            int overflow = online.size() - 7;
            tile(h, inv, 26, SlotAction.NAV_PLAYERS_ALL, Material.ENDER_CHEST,
                ChatColor.LIGHT_PURPLE + "+ " + overflow + " more…",
                ChatColor.GRAY + "Open the full player list",
                ChatColor.GRAY + "(" + online.size() + " online, paginated)",
                "",
                ChatColor.YELLOW + "Click: view every online player »");
        }
        // Slots between the last head and slot 26 are filled with panes. After an overflow tile,
        // slot is already 26, so the fill stops at slot 25 to keep that tile.
        for (; slot <= (online.size() > 8 ? 25 : 26); slot++) {
            inv.setItem(slot, pane(Material.GRAY_STAINED_GLASS_PANE));
        }
    }

    /** Paginated everyone-online page — slots 9..44 hold 36 player heads. */
    private void populatePlayersAll(Holder h, Player viewer) {
        String title = ChatColor.DARK_PURPLE + "All Online Players";
        Inventory inv = recreateInv(h, title);
        // Snapshot copied into a list so it can be indexed; its order is whatever getOnlinePlayers
        // yields right now.
        List<? extends Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        int total = online.size();
        // Page count is a ceiling division with a minimum of one. The stored offset is then
        // clamped onto a real page and rounded down to that page's start. Example: 80 players give
        // 3 pages. An offset of 108, left by PLAYERS_NEXT after players logged off, becomes page
        // index 2 and offset 72. Indices 72 to 79 then fill slots 9 to 16, with panes after them.
        int totalPages = Math.max(1, (total + PLAYERS_PAGE_SIZE - 1) / PLAYERS_PAGE_SIZE);
        int currentPage = Math.max(0, Math.min(h.playersOffset / PLAYERS_PAGE_SIZE, totalPages - 1));
        h.playersOffset = currentPage * PLAYERS_PAGE_SIZE;

        // ── Header strip (slots 0..8) ───────────────────────────────────
        tile(h, inv, 0, SlotAction.NONE, Material.BOOK,
            ChatColor.GOLD + "Online Players — page " + (currentPage + 1) + "/" + totalPages,
            ChatColor.GRAY + "Total on this server: " + ChatColor.WHITE + total,
            ChatColor.GRAY + "Across network: " + ChatColor.WHITE + networkPlayerCount(),
            "",
            ChatColor.YELLOW + "Tip: click any head to open player actions");
        // The header book at slot 0 is registered as NONE, so handle returns for it without
        // repainting; the filler panes here carry no action at all.
        for (int s = 1; s < 8; s++) inv.setItem(s, pane(Material.GRAY_STAINED_GLASS_PANE));
        // Back appears at both slot 8 and slot 45, and both return to MAIN through openPage.
        tile(h, inv, 8, SlotAction.BACK, Material.OAK_DOOR,
            ChatColor.YELLOW + "« Back to Dashboard",
            ChatColor.GRAY + "Returns to the main admin page.");

        // ── Player grid (slots 9..44) ───────────────────────────────────
        int start = h.playersOffset;
        int end = Math.min(start + PLAYERS_PAGE_SIZE, total);
        for (int i = 0; i < PLAYERS_PAGE_SIZE; i++) {
            int slot = 9 + i;
            int idx = start + i;
            // Slots past the last player get panes without an action. Clicks there are ignored,
            // and logged only when click logging is enabled.
            if (idx >= end) {
                inv.setItem(slot, pane(Material.GRAY_STAINED_GLASS_PANE));
                continue;
            }
            Player p = online.get(idx);
            inv.setItem(slot, playerHeadCompact(p));
            h.slotActions.put(slot, SlotAction.PLAYER_HEAD);
            h.slotPlayer.put(slot, p.getUniqueId());
        }

        // ── Footer (slots 45..53) ───────────────────────────────────────
        for (int s = 45; s < SIZE; s++) inv.setItem(s, pane(Material.GRAY_STAINED_GLASS_PANE));
        tile(h, inv, 45, SlotAction.BACK, Material.OAK_DOOR,
            ChatColor.YELLOW + "« Back to Dashboard");
        // Previous and Next only appear when that page exists; otherwise the slot keeps its footer
        // pane and has no action. Lore page numbers are 1-based: on index 1, Previous says 'Page
        // 1' and Next says 'Page 3'.
        if (currentPage > 0) {
            tile(h, inv, 47, SlotAction.PLAYERS_PREV, Material.ARROW,
                ChatColor.AQUA + "« Previous page",
                ChatColor.GRAY + "Page " + currentPage + " of " + totalPages);
        }
        tile(h, inv, 49, SlotAction.CLOSE, Material.BARRIER, ChatColor.RED + "Close");
        if (currentPage < totalPages - 1) {
            tile(h, inv, 51, SlotAction.PLAYERS_NEXT, Material.ARROW,
                ChatColor.AQUA + "Next page »",
                ChatColor.GRAY + "Page " + (currentPage + 2) + " of " + totalPages);
        }
        tile(h, inv, 53, SlotAction.REFRESH, Material.LIME_DYE,
            ChatColor.GREEN + "Refresh");
    }

    /**
     * Floodgate-less Bedrock fallback palette. Each entry is picked via a
     * stable hash of the player's UUID so the SAME Bedrock player always gets
     * the SAME variant, but different players get different icons.
     */
    private static final Material[] BEDROCK_HEAD_PALETTE = new Material[]{
        Material.ZOMBIE_HEAD,
        Material.SKELETON_SKULL,
        Material.CREEPER_HEAD,
        Material.DRAGON_HEAD,
        Material.PIGLIN_HEAD,
        Material.WITHER_SKELETON_SKULL
    };
    /**
     * Same 36-slot grid (slots 9 to 44) as the players page.
     */
    private static final int PLUGINS_PAGE_SIZE = 36;

    private static Material bedrockHeadMaterial(UUID uuid) {
        // floorMod keeps the index in 0..5 even when the hash code is negative. For example,
        // hashCode -7 gives floorMod(-7, 6) = 5, the wither skeleton skull. UUID.hashCode depends
        // only on the UUID's bits, so the choice is stable across restarts.
        int idx = Math.floorMod(uuid.hashCode(), BEDROCK_HEAD_PALETTE.length);
        return BEDROCK_HEAD_PALETTE[idx];
    }

    /**
     * Apply the best available skin to a {@link SkullMeta}, with graceful
     * fallback.
     *
     * <p>Resolution order:</p>
     * <ol>
     *   <li><b>Bedrock + cached skin profile via {@link BedrockSkinFix}</b> →
     *       that {@link PlayerProfile} is applied.</li>
     *   <li><b>Otherwise</b> → {@code p.getPlayerProfile()}.</li>
     *   <li><b>Last resort</b> → {@code meta.setOwningPlayer(p)}.</li>
     * </ol>
     */
    private void applyBestSkin(SkullMeta sm, Player p, boolean bedrock) {
        // Path 1 — Bedrock with a fixed PlayerProfile already cached
        if (bedrock) {
            // The Bedrock path only uses a profile already in BedrockSkinFix's cache. Fetching one
            // is triggered separately, from populatePlayer.
            BedrockSkinFix skinFix = plugin.getBedrockSkinFix();
            PlayerProfile custom = (skinFix != null)
                ? skinFix.getCachedSkinProfile(p) : null;
            if (custom != null) {
                try { sm.setPlayerProfile(custom); return; }
                catch (Throwable ignored) { /* fall through */ }
            }
        }
        // Path 2 — use the player's current profile
        try {
            // Each attempt sits in its own catch-all and returns on success. The first path that
            // does not throw wins, and a head without any skin is still usable.
            sm.setPlayerProfile(p.getPlayerProfile());
            return;
        } catch (Throwable ignored) { /* fall through */ }
        // Path 3 — last-resort OfflinePlayer attach
        try { sm.setOwningPlayer(p); }
        catch (Throwable ignored) { /* no skin — that's fine */ }
    }

    /** Compact player head — used in the online-players rows. */
    private ItemStack playerHeadCompact(Player p) {
        // Bedrock players get a palette mob head only when PlatformDetect reports that add-on
        // absent; everyone else gets a normal player head.
        boolean bedrock = PlatformDetect.isBedrock(p);
        Material mat = org.bukkit.Material.PLAYER_HEAD;
        if (bedrock && !PlatformDetect.isFloodgateInstalled()) {
            mat = bedrockHeadMaterial(p.getUniqueId());
        }
        ItemStack head = new ItemStack(mat);
        ItemMeta im = head.getItemMeta();
        // Without item meta there is nothing to name or skin, so the bare stack is returned.
        if (im == null) return head;

        // The skin is only applied when the meta is a SkullMeta; the name and lore are set either
        // way.
        if (im instanceof SkullMeta sm) {
            applyBestSkin(sm, p, bedrock);
        }

        im.setDisplayName((bedrock ? ChatColor.AQUA : ChatColor.YELLOW) + p.getName());
        List<String> lore = new ArrayList<>();
        if (bedrock) lore.add(ChatColor.DARK_AQUA + "▶ Bedrock player");
        // Health is rounded up for display, so 7.5 shows as 8♥.
        lore.add(ChatColor.GRAY + "HP:    " + ChatColor.RED + ((int) Math.ceil(p.getHealth())) + "♥"
            + ChatColor.GRAY + "  Food: " + ChatColor.GOLD + p.getFoodLevel());
        lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + p.getWorld().getName()
            + ChatColor.GRAY + " (" + p.getGameMode() + ")");
        // -1 marks a ping that could not be read because getPing threw, and the line is then
        // skipped. Any ping of 0 or more is shown, colored by pingColor.
        int ping = -1;
        try {
            ping = p.getPing();
        } catch (Throwable ignored) {}
        if (ping >= 0) {
            lore.add(ChatColor.GRAY + "Ping:  " + pingColor(ping) + ping + "ms");
        }
        // These markers come from this class's own sets. They only reflect vanish and freeze
        // applied through the dashboard.
        if (vanished.contains(p.getUniqueId())) lore.add(ChatColor.GRAY + "Vanished: " + ChatColor.GREEN + "yes");
        if (frozen.contains(p.getUniqueId()))   lore.add(ChatColor.GRAY + "Frozen:   " + ChatColor.GREEN + "yes");
        lore.add("");
        lore.add(ChatColor.YELLOW + "Click: Open player actions »");
        im.setLore(lore);
        head.setItemMeta(im);
        return head;
    }

    private void populatePeers(Holder h, Inventory inv, int slot) {
        // Peers default to 0 and hub status to '?' when the manager is missing or any call throws.
        int peers = 0;
        String hubStatus = "?";
        try {
            NetworkManager nm = plugin.getNetworkManager();
            if (nm != null) {
                peers = nm.getPeers() != null ? nm.getPeers().size() : 0;
                // The heartbeat code is read like an HTTP status. 200-299 shows as ok, 0 as idle,
                // and anything else, such as 503, as a failure with the code.
                int code = nm.getLastHeartbeatCode();
                if (code >= 200 && code < 300) hubStatus = ChatColor.GREEN + "ok (" + code + ")";
                else if (code == 0) hubStatus = ChatColor.GRAY + "idle";
                else hubStatus = ChatColor.RED + "fail (" + code + ")";
            }
        } catch (Throwable ignored) {}
        tile(h, inv, slot, SlotAction.PEERS, Material.COMPASS,
            ChatColor.GOLD + "Network Peers",
            ChatColor.GRAY + "Connected: " + ChatColor.WHITE + peers,
            ChatColor.GRAY + "Hub: " + hubStatus,
            "",
            ChatColor.YELLOW + "Click: Print peer list to chat");
    }

    private void populateBans(Holder h, Inventory inv, int slot) {
        int localBans = 0;
        try {
            // Counts name bans only, so IP bans are not included. Any exception leaves the count
            // at 0.
            localBans = Bukkit.getBanList(BanList.Type.NAME).getBanEntries().size();
        } catch (Throwable ignored) {}
        boolean global = false;
        try {
            GlobalBanRegistry g = plugin.getGlobalBanRegistry();
            // Shown as enabled only when the registry exists and reports itself enabled.
            global = (g != null && g.isEnabled());
        } catch (Throwable ignored) {}
        tile(h, inv, slot, SlotAction.BANS, Material.PAPER,
            ChatColor.GOLD + "Bans",
            ChatColor.GRAY + "Local bans: " + ChatColor.WHITE + localBans,
            ChatColor.GRAY + "Global hub: " + (global ? ChatColor.GREEN + "enabled" : ChatColor.GRAY + "off"),
            "",
            ChatColor.YELLOW + "Click: Print recent local bans");
    }

    private void populateAntiCheat(Holder h, Inventory inv, int slot) {
        // Status comes only from whether each anti-cheat instance exists; nothing inside them is
        // queried.
        boolean on = plugin.getAntiCheat() != null;
        boolean packet = plugin.getPacketAntiCheat() != null;
        tile(h, inv, slot, SlotAction.ANTICHEAT, Material.BELL,
            ChatColor.GOLD + "Anti-Cheat",
            ChatColor.GRAY + "Tier 1+2:   " + (on ? ChatColor.GREEN + "active" : ChatColor.RED + "off"),
            ChatColor.GRAY + "Tier 3 pkt: " + (packet ? ChatColor.GREEN + "active" : ChatColor.RED + "off"),
            "",
            ChatColor.YELLOW + "Click: Player session details");
    }

    private void populateZones(Holder h, Inventory inv, int slot) {
        int zc = 0;
        try {
            ZoneManager zm = plugin.getZoneManager();
            // A missing manager, a null zone list or an exception all leave the count at 0.
            if (zm != null && zm.getZones() != null) zc = zm.getZones().size();
        } catch (Throwable ignored) {}
        tile(h, inv, slot, SlotAction.ZONES, Material.ENDER_CHEST,
            ChatColor.GOLD + "Zones",
            ChatColor.GRAY + "Configured: " + ChatColor.WHITE + zc,
            "",
            ChatColor.YELLOW + "Click: List zones via /zone list");
    }

    // ─── PLAYER page ────────────────────────────────────────────────────────

    private void populatePlayer(Holder holder, Player viewer) {
        // The PLAYER inventory is created before the target check. If the target is gone, the page
        // switches to MAIN and populateMain replaces holder.inv with a new main inventory,
        // discarding this one.
        Inventory inv = recreateInv(holder, TITLE_PLAYER);
        Player target = holder.targetPlayer != null
            ? Bukkit.getPlayer(holder.targetPlayer) : null;
        if (target == null) {
            // Target left — return to main page
            holder.page = Page.MAIN;
            populateMain(holder, viewer);
            return;
        }
        populatePlayerSlots(holder, viewer, inv, target);

        // For Bedrock players, ask BedrockSkinFix for the skin; its callback
        // repaints this page in place.
        if (PlatformDetect.isBedrock(target)) {
            BedrockSkinFix skinFix = plugin.getBedrockSkinFix();
            if (skinFix != null) {
                skinFix.fetchSkinForGui(target, () ->
                        refreshPlayerPage(viewer, holder));
            }
        }
    }

    /**
     * Paint every slot of the PLAYER page for {@code target}. Used both for
     * the initial open ({@link #populatePlayer}) and for in-place refreshes
     * after a state-changing click (god mode, freeze, GM, etc.) so the
     * toggle buttons reflect the new state without the viewer needing to
     * close + reopen the inventory.
     */
    private void populatePlayerSlots(Holder holder, Player viewer, Inventory inv, Player target) {
        // Row 0 is a header with the target's head, rows 1-3 hold action tiles, row 4 the
        // punishment and admin toggles, and row 5 the footer. Toggle tiles take their material and
        // ON/OFF label from the target's live state, which is why the page is repainted after each
        // toggle.
        ItemStack pane    = pane(Material.BLACK_STAINED_GLASS_PANE);
        ItemStack accent  = pane(Material.PURPLE_STAINED_GLASS_PANE);

        // Header (slots 0-8): accent strip with the target head in the middle
        for (int i = 0; i < 9; i++) inv.setItem(i, accent);
        inv.setItem(4, headForTarget(target));

        // ── Row 2 — Social ──────────────────────────────────────────────
        inv.setItem(9, pane);
        tile(holder, inv, 10, SlotAction.P_TP, Material.ENDER_PEARL,
            ChatColor.GOLD + "Teleport to player",
            ChatColor.GRAY + "Jump to their location");
        tile(holder, inv, 11, SlotAction.P_BRING, Material.LEAD,
            ChatColor.GOLD + "Bring to you",
            ChatColor.GRAY + "Pull player to your location");
        tile(holder, inv, 12, SlotAction.P_SPECTATE, Material.SPYGLASS,
            ChatColor.GOLD + "Spectate",
            ChatColor.GRAY + "Switch you to SPECTATOR and follow");
        inv.setItem(13, pane);
        tile(holder, inv, 14, SlotAction.P_INVSEE, Material.CHEST,
            ChatColor.GOLD + "View Inventory",
            ChatColor.GRAY + "Open target's main inventory",
            ChatColor.DARK_GRAY + "(edits persist)");
        tile(holder, inv, 15, SlotAction.P_ENDER, Material.ENDER_CHEST,
            ChatColor.GOLD + "Ender Chest",
            ChatColor.GRAY + "Open target's ender chest");
        inv.setItem(16, pane);
        tile(holder, inv, 17, SlotAction.P_WARN, Material.OAK_SIGN,
            ChatColor.GOLD + "Send Warn / DM",
            ChatColor.GRAY + "Close + type next chat line");

        // ── Row 3 — Health & Survival ───────────────────────────────────
        tile(holder, inv, 19, SlotAction.P_HEAL, Material.GOLDEN_APPLE,
            ChatColor.GREEN + "Heal",
            ChatColor.GRAY + "Full HP & remove fire/effects");
        tile(holder, inv, 20, SlotAction.P_FEED, Material.COOKED_BEEF,
            ChatColor.GREEN + "Feed",
            ChatColor.GRAY + "Food + saturation to max");
        tile(holder, inv, 21, SlotAction.P_KILL, Material.WITHER_SKELETON_SKULL,
            ChatColor.RED + "Kill",
            ChatColor.GRAY + "Set HP to 0");
        tile(holder, inv, 22, SlotAction.P_CLEAR_INV, Material.TNT,
            ChatColor.RED + "Clear Inventory",
            ChatColor.GRAY + "Wipe main inv + armor + offhand",
            "",
            ChatColor.YELLOW + "Shift+click confirms");
        inv.setItem(23, pane);
        tile(holder, inv, 24, SlotAction.P_GOD, godMat(target),
            ChatColor.GOLD + "God Mode: " + onOff(target.isInvulnerable()),
            ChatColor.GRAY + "Invulnerable to all damage");
        tile(holder, inv, 25, SlotAction.P_FLY, flyMat(target),
            ChatColor.GOLD + "Fly: " + onOff(target.getAllowFlight()),
            ChatColor.GRAY + "Allow creative-style flying");

        // ── Row 4 — State toggles ───────────────────────────────────────
        tile(holder, inv, 28, SlotAction.P_VANISH, vanishMat(target),
            ChatColor.GOLD + "Vanish: " + onOff(vanished.contains(target.getUniqueId())),
            ChatColor.GRAY + "Hide from all non-admin players");
        tile(holder, inv, 29, SlotAction.P_FREEZE, freezeMat(target),
            ChatColor.GOLD + "Freeze: " + onOff(frozen.contains(target.getUniqueId())),
            ChatColor.GRAY + "Block all movement");
        inv.setItem(30, pane);
        tile(holder, inv, 31, SlotAction.P_GM_SURVIVAL, Material.IRON_SWORD,
            gmColor(target, GameMode.SURVIVAL) + "Survival",
            ChatColor.GRAY + "Set gamemode");
        tile(holder, inv, 32, SlotAction.P_GM_CREATIVE, Material.GOLDEN_PICKAXE,
            gmColor(target, GameMode.CREATIVE) + "Creative",
            ChatColor.GRAY + "Set gamemode");
        tile(holder, inv, 33, SlotAction.P_GM_ADVENTURE, Material.MAP,
            gmColor(target, GameMode.ADVENTURE) + "Adventure",
            ChatColor.GRAY + "Set gamemode");
        tile(holder, inv, 34, SlotAction.P_GM_SPECTATOR, Material.ENDER_EYE,
            gmColor(target, GameMode.SPECTATOR) + "Spectator",
            ChatColor.GRAY + "Set gamemode");

        // ── Row 5 — Punishment + Ops/Whitelist + Swarm ──────────────────
        for (int i = 36; i < 45; i++) inv.setItem(i, pane);
        // Mute defaults to false when the chat moderator is absent or throws, so the tile then
        // reads OFF.
        boolean isMuted = false;
        try {
            com.cyririo.sync.ChatModerator cm = plugin.getChatModerator();
            if (cm != null) isMuted = cm.isMuted(target.getUniqueId());
        } catch (Throwable ignored) {}
        tile(holder, inv, 36, SlotAction.P_MUTE, muteMat(isMuted),
            ChatColor.GOLD + "Mute: " + onOff(isMuted),
            ChatColor.GRAY + "Block target's chat messages");
        tile(holder, inv, 37, SlotAction.P_OP, opMat(target),
            ChatColor.GOLD + "Op: " + onOff(target.isOp()),
            ChatColor.GRAY + "Grant or revoke server operator");
        tile(holder, inv, 38, SlotAction.P_WHITELIST, whitelistMat(target),
            ChatColor.GOLD + "Whitelist: " + onOff(target.isWhitelisted()),
            ChatColor.GRAY + "Server whitelist membership");
        // Bee Swarm toggle: clickable on/off, matches Mute/Op/Whitelist style.
        boolean swarmActive = false;
        // Swarm state works the same way. The tile's label and material switch between start and
        // clear, matching what P_SWARM will do.
        try {
            com.cyririo.sync.SwarmManager sm = plugin.getSwarmManager();
            if (sm != null) swarmActive = sm.isSwarmActive(target.getUniqueId());
        } catch (Throwable ignored) {}
        tile(holder, inv, 39, SlotAction.P_SWARM, swarmMat(swarmActive),
            ChatColor.GOLD + (swarmActive ? "Clear Swarm" : "Bee Swarm"),
            ChatColor.GRAY + (swarmActive ? "Dismiss the angry bees" : "Unleash angry bees on target"));
        tile(holder, inv, 40, SlotAction.P_KICK, Material.IRON_DOOR,
            ChatColor.RED + "Kick",
            ChatColor.GRAY + "Remove from server (2-step confirm)",
            "",
            ChatColor.YELLOW + "Click, then click again within 10s");
        tile(holder, inv, 41, SlotAction.P_BAN, Material.BARRIER,
            ChatColor.RED + "Ban",
            ChatColor.GRAY + "Ban by name (2-step confirm)",
            "",
            ChatColor.YELLOW + "Click, then click again within 10s");
        // Mass-dismiss — enumerates all active swarms, not tied to target.
        int activeCount = 0;
        // Counts every swarm on the server, independent of the target. A count of 0 drops the
        // number from the name and shows 'No active swarms'. Slots 42 and 44 keep the row's filler
        // pane.
        try {
            com.cyririo.sync.SwarmManager smAll = plugin.getSwarmManager();
            if (smAll != null) activeCount = smAll.getActiveSwarmCount();
        } catch (Throwable ignored) {}
        tile(holder, inv, 43, SlotAction.P_SWARM_CLEAR_ALL, Material.RED_DYE,
            ChatColor.RED + "Clear All Swarms" + (activeCount > 0 ? " (" + activeCount + ")" : ""),
            ChatColor.GRAY + "Dismiss every active swarm right now",
            activeCount > 0
                ? ChatColor.YELLOW + String.valueOf(activeCount) + " swarm(s) active"
                : ChatColor.DARK_GRAY + "No active swarms");

        // Footer row 6 (slots 45-53)
        for (int i = 45; i < SIZE; i++) inv.setItem(i, accent);
        // Footer tiles overwrite the accent strip painted just before them.
        tile(holder, inv, 45, SlotAction.BACK, Material.ARROW,
            ChatColor.YELLOW + "« Back",
            ChatColor.GRAY + "Return to main dashboard");
        tile(holder, inv, 48, SlotAction.REFRESH, Material.LIME_DYE,
            ChatColor.GREEN + "Refresh");
        tile(holder, inv, 49, SlotAction.CLOSE, Material.BARRIER,
            ChatColor.RED + "Close");
    }

    /**
     * Repaint the PLAYER page in-place while a dashboard is still the open
     * top inventory. No-op if the holder is no longer on PLAYER page (player
     * navigated away while a refresh was scheduled) or the target left.
     */
    private void refreshPlayerPage(Player viewer, Holder h) {
        // Returns early if the viewer has left the PLAYER page or if no dashboard is the top
        // inventory. The check accepts any Holder, not only h.
        if (h.page != Page.PLAYER) return;
        InventoryView view = viewer.getOpenInventory();
        Inventory top = view.getTopInventory();
        if (top == null || !(top.getHolder() instanceof Holder)) return;
        Player target = h.targetPlayer != null ? Bukkit.getPlayer(h.targetPlayer) : null;
        if (target == null) return; // target left — next open will route to MAIN
        // Wipe old slot-action map before re-laying out the slots so stale
        // actions don't linger.
        h.slotActions.clear();
        // Only slotActions is cleared, and the payload maps are left as they are. Slots are
        // repainted into the inventory that is already open rather than a new one, so the viewer
        // sees the change without a reopen.
        populatePlayerSlots(h, viewer, top, target);
    }

    /**
     * Schedule a PLAYER-page refresh on the next tick so the page
     * re-renders against the target's new state.
     */
    private void schedulePlayerRefresh(Player viewer, Holder h) {
        // Runs one tick later, and only if the viewer is still online. handle returns right after
        // scheduling, so these actions skip the repopulate at the end of handle.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (viewer.isOnline()) refreshPlayerPage(viewer, h);
        }, 1L);
    }

    private ItemStack headForTarget(Player target) {
        // Picks the material and skin the same way as playerHeadCompact, but builds a fuller lore
        // for the page header.
        boolean bedrock = PlatformDetect.isBedrock(target);
        Material mat = org.bukkit.Material.PLAYER_HEAD;
        if (bedrock && !PlatformDetect.isFloodgateInstalled()) {
            mat = bedrockHeadMaterial(target.getUniqueId());
        }
        ItemStack head = new ItemStack(mat);
        ItemMeta im = head.getItemMeta();
        if (im == null) return head;
        if (im instanceof SkullMeta sm) {
            applyBestSkin(sm, target, bedrock);
        }
        im.setDisplayName((bedrock ? ChatColor.AQUA : ChatColor.YELLOW) + target.getName());
        List<String> lore = new ArrayList<>();
        if (bedrock) lore.add(ChatColor.DARK_AQUA + "▶ Bedrock player");
        double maxHp = 20.0;
        // Max health falls back to 20 when the attribute is missing or throws. The max is
        // truncated to an int, while current health is rounded up.
        try { maxHp = target.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); } catch (Throwable ignored) {}
        lore.add(ChatColor.GRAY + "HP:       " + ChatColor.RED + ((int) Math.ceil(target.getHealth())) + "/" + (int) maxHp + "♥");
        lore.add(ChatColor.GRAY + "Food:     " + ChatColor.GOLD + target.getFoodLevel()
            + ChatColor.GRAY + "  Sat: " + ChatColor.GOLD + String.format("%.1f", target.getSaturation()));
        // getExp is the 0-1 progress through the current level, truncated to a percentage, so
        // 0.456 shows as 45%.
        lore.add(ChatColor.GRAY + "XP:       " + ChatColor.GREEN + "L" + target.getLevel()
            + ChatColor.GRAY + " (" + (int) (target.getExp() * 100) + "%)");
        lore.add(ChatColor.GRAY + "World:    " + ChatColor.WHITE + target.getWorld().getName());
        Location loc = target.getLocation();
        lore.add(ChatColor.GRAY + "Location: " + ChatColor.WHITE
            + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ());
        lore.add(ChatColor.GRAY + "Gamemode: " + ChatColor.WHITE + target.getGameMode());
        int ping = -1;
        try { ping = target.getPing(); } catch (Throwable ignored) {}
        if (ping >= 0) {
            lore.add(ChatColor.GRAY + "Ping:     " + pingColor(ping) + ping + "ms");
        }
        // Shows the target's connection address, or '?' when getAddress returns null.
        lore.add(ChatColor.GRAY + "IP:       " + ChatColor.DARK_GRAY
            + (target.getAddress() != null ? target.getAddress().getAddress().getHostAddress() : "?"));
        lore.add(ChatColor.GRAY + "Op:       " + (target.isOp() ? ChatColor.GREEN + "yes" : ChatColor.WHITE + "no"));
        if (vanished.contains(target.getUniqueId())) lore.add(ChatColor.GRAY + "Vanished: " + ChatColor.GREEN + "yes");
        if (frozen.contains(target.getUniqueId()))   lore.add(ChatColor.GRAY + "Frozen:   " + ChatColor.GREEN + "yes");
        im.setLore(lore);
        head.setItemMeta(im);
        return head;
    }

    // ─── WORLDS page ────────────────────────────────────────────────────────

    private void populateWorlds(Holder holder, Player viewer) {
        // The world is resolved by name on every repaint. If it is gone, the viewer's world takes
        // over and its name is written back to the holder.
        Inventory inv = recreateInv(holder, TITLE_WORLDS);
        ItemStack pane    = pane(Material.BLACK_STAINED_GLASS_PANE);
        ItemStack accent  = pane(Material.CYAN_STAINED_GLASS_PANE);

        // Header strip — world selector + label
        World target = Bukkit.getWorld(holder.targetWorld);
        if (target == null) { target = viewer.getWorld(); holder.targetWorld = target.getName(); }
        for (int i = 0; i < 9; i++) inv.setItem(i, accent);
        inv.setItem(0, item(Material.GRASS_BLOCK,
            ChatColor.GOLD + "World: " + ChatColor.WHITE + target.getName(),
            ChatColor.GRAY + "Seed: " + ChatColor.WHITE + target.getSeed(),
            ChatColor.GRAY + "Time: " + ChatColor.WHITE + target.getTime(),
            ChatColor.GRAY + "Players: " + ChatColor.WHITE + target.getPlayers().size(),
            ChatColor.GRAY + "Loaded chunks: " + ChatColor.WHITE + target.getLoadedChunks().length));
        // World list (slots 1-7)
        List<World> worlds = Bukkit.getWorlds();
        // At most seven worlds fit, in slots 1-7, and any further worlds are not listed. The
        // selected one is highlighted by reference equality with the resolved target.
        int wslot = 1;
        for (World w : worlds) {
            if (wslot > 7) break;
            Material m = w == target ? Material.LIME_CONCRETE : Material.GRAY_CONCRETE;
            ChatColor c = w == target ? ChatColor.GREEN : ChatColor.GRAY;
            ItemStack it = item(m, c + w.getName(), ChatColor.GRAY + "Click to target this world");
            inv.setItem(wslot, it);
            // Each world button stores its name in slotWorld. W_SELECT_WORLD copies it into
            // targetWorld, and the populate at the end of handle redraws the page for that world.
            holder.slotActions.put(wslot, SlotAction.W_SELECT_WORLD);
            holder.slotWorld.put(wslot, w.getName());
            wslot++;
        }
        inv.setItem(8, item(Material.NETHER_STAR,
            ChatColor.GOLD + "World Controls",
            ChatColor.GRAY + "Changes apply to the selected world"));

        // ── Row 2 — Time ────────────────────────────────────────────────
        inv.setItem(9, accent);
        // Tick values follow the 24000-tick day and are passed unchanged to World.setTime by the
        // matching W_TIME_* cases.
        tile(holder, inv, 10, SlotAction.W_TIME_DAY, Material.YELLOW_WOOL,
            ChatColor.GOLD + "Day (1000)",
            ChatColor.GRAY + "/time set day");
        tile(holder, inv, 11, SlotAction.W_TIME_NOON, Material.ORANGE_WOOL,
            ChatColor.GOLD + "Noon (6000)",
            ChatColor.GRAY + "/time set noon");
        tile(holder, inv, 12, SlotAction.W_TIME_NIGHT, Material.PURPLE_WOOL,
            ChatColor.GOLD + "Night (13000)",
            ChatColor.GRAY + "/time set night");
        tile(holder, inv, 13, SlotAction.W_TIME_MIDNIGHT, Material.BLACK_WOOL,
            ChatColor.GOLD + "Midnight (18000)",
            ChatColor.GRAY + "/time set midnight");

        // ── Row 2 (cont.) — Weather ─────────────────────────────────────
        inv.setItem(14, accent);
        tile(holder, inv, 15, SlotAction.W_WEATHER_CLEAR, Material.SUNFLOWER,
            ChatColor.GOLD + "Clear",
            ChatColor.GRAY + "Stop rain + thunder");
        tile(holder, inv, 16, SlotAction.W_WEATHER_RAIN, Material.WATER_BUCKET,
            ChatColor.GOLD + "Rain",
            ChatColor.GRAY + "Start rain");
        tile(holder, inv, 17, SlotAction.W_WEATHER_THUNDER, Material.TRIDENT,
            ChatColor.GOLD + "Thunder",
            ChatColor.GRAY + "Start thunderstorm");

        // ── Row 3 — Difficulty ──────────────────────────────────────────
        inv.setItem(18, accent);
        tile(holder, inv, 20, SlotAction.W_DIFF_PEACE, Material.WHITE_WOOL,
            (target.getDifficulty() == Difficulty.PEACEFUL ? ChatColor.GREEN : ChatColor.GRAY) + "Peaceful",
            ChatColor.GRAY + "No hostile mobs");
        tile(holder, inv, 21, SlotAction.W_DIFF_EASY, Material.LIME_WOOL,
            (target.getDifficulty() == Difficulty.EASY ? ChatColor.GREEN : ChatColor.GRAY) + "Easy",
            ChatColor.GRAY + "Reduced damage");
        tile(holder, inv, 22, SlotAction.W_DIFF_NORMAL, Material.YELLOW_WOOL,
            (target.getDifficulty() == Difficulty.NORMAL ? ChatColor.GREEN : ChatColor.GRAY) + "Normal",
            ChatColor.GRAY + "Default");
        tile(holder, inv, 23, SlotAction.W_DIFF_HARD, Material.RED_WOOL,
            (target.getDifficulty() == Difficulty.HARD ? ChatColor.GREEN : ChatColor.GRAY) + "Hard",
            ChatColor.GRAY + "Hunger can kill + more damage");

        // ── Row 4 — Gamerule toggles ────────────────────────────────────
        inv.setItem(24, accent);
        // Row 2 uses slots 18 and 24-26 as accent. The gamerule row then fills the whole fourth
        // row, slots 27 to 35.
        inv.setItem(25, accent); inv.setItem(26, accent);
        int[] grSlots = {27, 28, 29, 30, 31, 32, 33, 34, 35};
        // Each toggle tile pairs a SlotAction with a GameRule, and handle maps the same action
        // back to the same rule in toggleGr. The two places must change together.
        grToggle(holder, inv, grSlots[0], SlotAction.W_GR_KEEPINV,    target, GameRule.KEEP_INVENTORY, "keepInventory", Material.GOLDEN_SWORD);
        grToggle(holder, inv, grSlots[1], SlotAction.W_GR_MOBGRIEF,   target, GameRule.MOB_GRIEFING,  "mobGriefing",   Material.TNT);
        grToggle(holder, inv, grSlots[2], SlotAction.W_GR_DAYCYCLE,   target, GameRule.DO_DAYLIGHT_CYCLE, "doDaylightCycle", Material.CLOCK);
        grToggle(holder, inv, grSlots[3], SlotAction.W_GR_WEATHERCYCLE, target, GameRule.DO_WEATHER_CYCLE, "doWeatherCycle", Material.WATER_BUCKET);
        grToggle(holder, inv, grSlots[4], SlotAction.W_GR_FIRETICK,   target, GameRule.DO_FIRE_TICK,   "doFireTick",   Material.FLINT_AND_STEEL);
        grToggle(holder, inv, grSlots[5], SlotAction.W_GR_PVP,        target, GameRule.ANNOUNCE_ADVANCEMENTS, "announceAdvances", Material.DIAMOND);
        grToggle(holder, inv, grSlots[6], SlotAction.W_GR_MOBDAMAGE,  target, GameRule.DO_MOB_LOOT,    "doMobLoot",     Material.ROTTEN_FLESH);
        grToggle(holder, inv, grSlots[7], SlotAction.W_GR_FALLDAMAGE, target, GameRule.FALL_DAMAGE,    "fallDamage",    Material.FEATHER);
        grToggle(holder, inv, grSlots[8], SlotAction.W_GR_HUNGER,     target, GameRule.NATURAL_REGENERATION, "naturalRegen", Material.COOKED_BEEF);

        // Filler
        for (int i = 36; i < 45; i++) inv.setItem(i, pane);
        // Footer
        for (int i = 45; i < SIZE; i++) inv.setItem(i, accent);
        tile(holder, inv, 45, SlotAction.BACK, Material.ARROW,
            ChatColor.YELLOW + "« Back",
            ChatColor.GRAY + "Return to main dashboard");
        tile(holder, inv, 48, SlotAction.REFRESH, Material.LIME_DYE,
            ChatColor.GREEN + "Refresh");
        tile(holder, inv, 49, SlotAction.CLOSE, Material.BARRIER,
            ChatColor.RED + "Close");
    }

    private void grToggle(Holder h, Inventory inv, int slot, SlotAction action,
                          World w, GameRule rule, String label, Material mat) {
        // A null rule value counts as off. The tile shows the given material when on and gray dye
        // when off.
        Boolean val = (Boolean) w.getGameRuleValue(rule);
        boolean v = val != null && val;
        ItemStack it = item(v ? mat : Material.GRAY_DYE,
            (v ? ChatColor.GREEN : ChatColor.GRAY) + label + ": " + onOff(v),
            ChatColor.GRAY + "Click to toggle");
        inv.setItem(slot, it);
        // Uses setItem plus a manual action entry instead of tile(), with the same effect.
        h.slotActions.put(slot, action);
    }

    // ─── PLUGINS page ───────────────────────────────────────────────────────

    private void populatePlugins(Holder holder, Player viewer) {
        Inventory inv = recreateInv(holder, TITLE_PLUGINS);
        ItemStack accent  = pane(Material.CYAN_STAINED_GLASS_PANE);
        for (int i = 0; i < 9; i++) inv.setItem(i, accent);

        // All plugins are sorted by name ignoring case, so the paging order holds while the plugin
        // set is unchanged. The paging math matches the players page.
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        List<Plugin> list = new ArrayList<>(Arrays.asList(plugins));
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        int total = list.size();
        int totalPages = Math.max(1, (total + PLUGINS_PAGE_SIZE - 1) / PLUGINS_PAGE_SIZE);
        int currentPage = Math.max(0, Math.min(holder.pluginsOffset / PLUGINS_PAGE_SIZE, totalPages - 1));
        holder.pluginsOffset = currentPage * PLUGINS_PAGE_SIZE;

        inv.setItem(4, item(Material.PISTON,
            ChatColor.GOLD + "Plugin Manager",
            ChatColor.GRAY + "Total: " + ChatColor.WHITE + total,
            ChatColor.GRAY + "Page: " + ChatColor.WHITE + (currentPage + 1) + "/" + totalPages,
            ChatColor.GRAY + "Click a plugin to toggle enable/disable"));

        // Slots 9-44 hold plugin items (36 per page)
        int start = holder.pluginsOffset;
        int end = Math.min(start + PLUGINS_PAGE_SIZE, total);
        // Each plugin slot stores the plugin's name, not the Plugin object, and togglePlugin looks
        // it up again at click time.
        for (int i = 0; i < PLUGINS_PAGE_SIZE; i++) {
            int slot = 9 + i;
            int idx = start + i;
            if (idx >= end) { inv.setItem(slot, pane(Material.BLACK_STAINED_GLASS_PANE)); continue; }
            Plugin pl = list.get(idx);
            Material m = pl.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE;
            ItemStack it = item(m,
                (pl.isEnabled() ? ChatColor.GREEN : ChatColor.RED) + pl.getName(),
                ChatColor.GRAY + "Version: " + ChatColor.WHITE + pl.getDescription().getVersion(),
                ChatColor.GRAY + "Authors: " + ChatColor.WHITE + String.join(", ", pl.getDescription().getAuthors()),
                ChatColor.GRAY + "Status:  " + (pl.isEnabled() ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"),
                "",
                ChatColor.YELLOW + "Click to " + (pl.isEnabled() ? "DISABLE" : "ENABLE"));
            inv.setItem(slot, it);
            holder.slotActions.put(slot, SlotAction.PLUGIN_TOGGLE);
            holder.slotPlugin.put(slot, pl.getName());
        }

        // Footer
        for (int i = 45; i < SIZE; i++) inv.setItem(i, accent);
        tile(holder, inv, 45, SlotAction.BACK, Material.ARROW,
            ChatColor.YELLOW + "« Back",
            ChatColor.GRAY + "Return to main dashboard");
        // Previous and Next only appear when another page exists, as on the players page.
        if (currentPage > 0)
            tile(holder, inv, 47, SlotAction.PLUGINS_PREV, Material.ARROW,
                ChatColor.AQUA + "« Previous page",
                ChatColor.GRAY + "Page " + currentPage + " of " + totalPages);
        tile(holder, inv, 48, SlotAction.REFRESH, Material.LIME_DYE,
            ChatColor.GREEN + "Refresh");
        tile(holder, inv, 49, SlotAction.CLOSE, Material.BARRIER,
            ChatColor.RED + "Close");
        if (currentPage < totalPages - 1)
            tile(holder, inv, 51, SlotAction.PLUGINS_NEXT, Material.ARROW,
                ChatColor.AQUA + "Next page »",
                ChatColor.GRAY + "Page " + (currentPage + 2) + " of " + totalPages);
    }

    // ─── Click handler — single dispatch table ──────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent ev) {
        // Runs at HIGHEST and also receives events that are already cancelled, so dashboard clicks
        // are handled whatever earlier listeners decided.
        if (!(ev.getWhoClicked() instanceof Player viewer)) return;
        Holder holder = openByViewer.get(viewer.getUniqueId());
        if (holder == null) return;
        // The holder stays registered after the dashboard is closed (e.g. while
        // viewing a target's inventory), so only act when the top inventory
        // is actually a dashboard.
        if (!(ev.getView().getTopInventory().getHolder() instanceof Holder)) return;
        int topSize = ev.getView().getTopInventory().getSize();
        // Raw slots count the top inventory from 0, and the player's own inventory follows from
        // topSize upward.
        int raw = ev.getRawSlot();
        // Always cancel — admin GUI is view-only
        ev.setCancelled(true);
        // Permission is checked again on every click. A viewer without nova.admin has the view
        // closed, and since the event was cancelled first, nothing can be taken out.
        if (!viewer.hasPermission("nova.admin")) { viewer.closeInventory(); return; }
        if (raw < 0 || raw >= topSize) return; // bottom-half clicks — cancelled above

        // Slots without an entry, such as panes and decorative items, produce no action; they are
        // logged only when click logging is on.
        SlotAction action = holder.slotActions.get(raw);
        if (action == null) {
            if (plugin.getConfig().getBoolean("dashboard.gui.log-clicks", false)) {
                plugin.getLogger().info("[DashboardGUI] " + viewer.getName()
                    + " clicked empty slot " + raw + " on page " + holder.page);
            }
            return;
        }
        // Click logging is opt-in through dashboard.gui.log-clicks, which defaults to false.
        if (plugin.getConfig().getBoolean("dashboard.gui.log-clicks", false)) {
            plugin.getLogger().info("[DashboardGUI] " + viewer.getName()
                + " clicked " + action + " (slot=" + raw + ", page=" + holder.page + ")");
        }
        try {
            // An exception from any action is reported to the viewer and logged with its stack
            // trace instead of reaching Bukkit.
            handle(viewer, holder, action, raw, ev.getClick());
        } catch (Throwable t) {
            viewer.sendMessage(net.md_5.bungee.api.ChatColor.RED
                + "[Dashboard] action " + action + " failed: " + t.getMessage());
            plugin.getLogger().log(Level.WARNING,
                "[DashboardGUI] action " + action + " for " + viewer.getName() + " threw", t);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent ev) {
        // Drags are cancelled whenever the event's primary (top) inventory is a dashboard,
        // whichever slots they touch.
        if (ev.getInventory().getHolder() instanceof Holder) ev.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent ev) {
        if (!(ev.getInventory().getHolder() instanceof Holder)) return;
        // Don't drop the holder — back/sub-page navigation closes immediately
        // and then reopens. We only clean on PlayerQuit.
        UUID uid = ev.getPlayer().getUniqueId();
        // Close only produces an optional log line. The holder stays in openByViewer until the
        // viewer quits, stop() runs, or the refresh tick finds the viewer offline.
        if (plugin.getConfig().getBoolean("dashboard.gui.log-clicks", false)) {
            plugin.getLogger().info("[DashboardGUI] " + ev.getPlayer().getName()
                + " inventory closed — keeping holder for nav");
        }
    }

    // ─── Chat capture (broadcast / warn) ────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onChat(AsyncPlayerChatEvent ev) {
        // AsyncPlayerChatEvent can fire off the main thread, so work that touches players or the
        // server is moved to the main thread with runTask. LOWEST priority means later listeners
        // see the captured line already cancelled.
        UUID uid = ev.getPlayer().getUniqueId();

        // PLAYER WARN takes priority — same event chain, different state map
        Object[] warn = pendingWarn.remove(uid);
        // The entry is removed before any check, so a warn capture is single-use: an expired,
        // cancelled or sent line all end it. The chat line itself is cancelled in each of these
        // cases.
        if (warn != null) {
            ev.setCancelled(true);
            // warn[1] holds the deadline that playerWarn stored as a boxed Long, and warn[0] holds
            // the target UUID.
            long deadline = (Long) warn[1];
            if (System.currentTimeMillis() > deadline) {
                ev.getPlayer().sendMessage(ChatColor.RED
                    + "[Dashboard] Warn window expired.");
                return;
            }
            UUID targetUuid = (UUID) warn[0];
            String msg = ev.getMessage();
            // A blank line or a lone '-' cancels the warn.
            if (msg == null || msg.trim().isEmpty() || msg.trim().equals("-")) {
                ev.getPlayer().sendMessage(ChatColor.YELLOW
                    + "[Dashboard] Warn cancelled.");
                return;
            }
            // The target lookup and both messages run on the main thread, using the message and
            // sender captured from the event.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player t = Bukkit.getPlayer(targetUuid);
                if (t == null) {
                    ev.getPlayer().sendMessage(ChatColor.RED + "[Dashboard] Target left the server.");
                    return;
                }
                t.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[WARN] "
                    + ChatColor.WHITE + "from " + ev.getPlayer().getName() + ": " + msg);
                ev.getPlayer().sendMessage(ChatColor.GREEN
                    + "[Dashboard] Warn sent to " + t.getName());
            });
            return;
        }

        // The broadcast capture is also one-shot and is consumed here whether or not it has
        // expired.
        Long deadline = pendingBroadcast.remove(uid);
        if (deadline == null) return;
        // The expiry check comes before setCancelled. A line typed after the 30 s window is
        // reported as expired and still goes out as ordinary chat.
        if (System.currentTimeMillis() > deadline) {
            ev.getPlayer().sendMessage(ChatColor.RED + "[Dashboard] Broadcast window expired.");
            return;
        }
        ev.setCancelled(true);
        String msg = ev.getMessage();
        if (msg == null || msg.trim().isEmpty() || msg.trim().equals("-")) {
            ev.getPlayer().sendMessage(ChatColor.YELLOW + "[Dashboard] Broadcast cancelled.");
            return;
        }
        String text = ChatColor.LIGHT_PURPLE + "[Broadcast] " + ChatColor.WHITE + msg;
        // Bukkit.broadcastMessage is deferred to the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(text));
    }

    // ─── Freeze enforcement ─────────────────────────────────────────────────

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent ev) {
        // Only frozen players are affected, and ignoreCancelled skips moves another listener has
        // already cancelled.
        if (!frozen.contains(ev.getPlayer().getUniqueId())) return;
        Location from = ev.getFrom();
        Location to = ev.getTo();
        if (to == null) return;
        // Movement within one block passes. x 10.2 → 10.8 is allowed, but 10.8 → 11.1 crosses a
        // block boundary and is reset to the from coordinates.
        if (from.getBlockX() == to.getBlockX()
            && from.getBlockY() == to.getBlockY()
            && from.getBlockZ() == to.getBlockZ()) return;
        // Allow camera rotation but cancel translation
        ev.setTo(new Location(from.getWorld(), from.getX(), from.getY(), from.getZ(),
            to.getYaw(), to.getPitch()));
    }

    // ─── Vanish — re-hide on join ───────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent ev) {
        // Vanish is applied per viewer, so a new joiner would otherwise see vanished players.
        // Non-admin joiners hide every vanished player who is online, and offline entries are
        // skipped.
        Player joiner = ev.getPlayer();
        for (UUID hidden : vanished) {
            Player h = Bukkit.getPlayer(hidden);
            if (h == null) continue;
            if (joiner.hasPermission("nova.admin")) continue;
            joiner.hidePlayer(plugin, h);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent ev) {
        // Clears everything keyed by the quitting player, both as a viewer (pending kick, ban,
        // broadcast, warn and dashboard holder) and as a target (frozen, vanished). Entries naming
        // this player as someone else's pending kick or ban target stay in place.
        UUID uid = ev.getPlayer().getUniqueId();
        frozen.remove(uid);
        vanished.remove(uid);
        pendingKick.remove(uid);
        pendingBan.remove(uid);
        pendingBroadcast.remove(uid);
        pendingWarn.remove(uid);
        openByViewer.remove(uid);
    }

    // ─── Action dispatcher ──────────────────────────────────────────────────

    private void handle(Player viewer, Holder holder, SlotAction action, int rawSlot, ClickType click) {
        // Cases ending in return handle their own display by closing, opening a page, reopening or
        // scheduling a repaint. The rest fall through to the populate at the bottom, which builds
        // a new holder.inv without reopening it. The refresh tick then shows it, because the
        // viewer's top inventory still belongs to this holder.
        switch (action) {
            // Closing keeps the holder registered (see onClose).
            case CLOSE -> { viewer.closeInventory(); return; }
            case REFRESH -> {
                // Manual refresh rebuilds and reopens at once instead of waiting for the timer.
                populate(holder, viewer);
                viewer.openInventory(holder.inv);
                viewer.sendMessage(ChatColor.GRAY + "[Dashboard] refreshed");
                return;
            }
            case HELP -> { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "nova"); return; }
            case BACK -> { openPage(viewer, holder, Page.MAIN); return; }
            case BACK_TO_MENU -> { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "menu"); return; }
            case RESTART -> { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "nova restart"); return; }
            // Commands are dispatched as the viewer, so the viewer's own permissions apply to each
            // /nova subcommand.
            case BACKUP -> { Bukkit.dispatchCommand(viewer, "nova backup"); }
            case CLEAR_MOBS -> { Bukkit.dispatchCommand(viewer, "nova despawnmobs"); }
            case RELOAD -> { Bukkit.dispatchCommand(viewer, "nova reload"); }
            case BROADCAST -> {
                viewer.closeInventory();
                pendingBroadcast.put(viewer.getUniqueId(), System.currentTimeMillis() + BROADCAST_WINDOW_MS);
                viewer.sendMessage(ChatColor.YELLOW + "[Dashboard] Type broadcast in chat (30s, '-' cancels).");
                return;
            }
            case PURGE_MALFORMED -> { Bukkit.dispatchCommand(viewer, "nova purge-malformed"); }
            case PURGE_BEDROCK -> { Bukkit.dispatchCommand(viewer, "nova purge-bedrock"); }
            case NAV_WORLDS -> { openPage(viewer, holder, Page.WORLDS); return; }
            case NAV_PLUGINS -> { openPage(viewer, holder, Page.PLUGINS); return; }
            // Opening the full list always starts at the first page.
            case NAV_PLAYERS_ALL -> {
                holder.playersOffset = 0;
                openPage(viewer, holder, Page.PLAYERS_ALL);
                return;
            }
            case PLAYERS_PREV -> {
                // Previous clamps at 0. Next just adds a page and relies on populatePlayersAll or
                // populatePlugins to clamp an offset past the end.
                holder.playersOffset = Math.max(0, holder.playersOffset - PLAYERS_PAGE_SIZE);
                populate(holder, viewer);
                viewer.openInventory(holder.inv);
                return;
            }
            case PLAYERS_NEXT -> {
                holder.playersOffset += PLAYERS_PAGE_SIZE;
                populate(holder, viewer);
                viewer.openInventory(holder.inv);
                return;
            }
            case PLUGINS_PREV -> { holder.pluginsOffset = Math.max(0, holder.pluginsOffset - PLUGINS_PAGE_SIZE); populate(holder, viewer); viewer.openInventory(holder.inv); return; }
            case PLUGINS_NEXT -> { holder.pluginsOffset += PLUGINS_PAGE_SIZE; populate(holder, viewer); viewer.openInventory(holder.inv); return; }

            // Status tiles
            case TPS -> { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "nova tps"); return; }
            case MEMORY -> { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "nova memory"); return; }
            // A right-click closes the view and prints the report. Any other click clears mobs and
            // falls through to the final repaint.
            case ENTITIES -> {
                if (click.isRightClick()) { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "nova entities"); }
                else Bukkit.dispatchCommand(viewer, "nova despawnmobs");
            }
            case UPTIME -> { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "nova uptime"); return; }
            case PLAYER_SUMMARY -> { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "nova players"); return; }
            // The head's UUID comes from slotPlayer (see openPlayerPage).
            case PLAYER_HEAD -> { openPlayerPage(viewer, holder, rawSlot); return; }
            case PEERS -> { viewer.closeInventory(); printPeers(viewer); return; }
            case BANS -> { viewer.closeInventory(); printBans(viewer); return; }
            // The anti-cheat tile runs the same players listing as the summary tile.
            case ANTICHEAT -> { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "nova players"); return; }
            case ZONES -> { viewer.closeInventory(); Bukkit.dispatchCommand(viewer, "zone list"); return; }

            // Player page
            case P_TP -> { playerTp(viewer, holder); return; }
            case P_BRING -> { playerBring(viewer, holder); return; }
            case P_SPECTATE -> { playerSpectate(viewer, holder); return; }
            case P_INVSEE -> { playerInvsee(viewer, holder); return; }
            case P_ENDER -> { playerEnder(viewer, holder); return; }
            // State-changing player actions repaint one tick later through schedulePlayerRefresh
            // instead of through the immediate populate.
            case P_HEAL -> { playerHeal(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_FEED -> { playerFeed(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_KILL -> { playerKill(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_CLEAR_INV -> { playerClearInv(viewer, holder, click); schedulePlayerRefresh(viewer, holder); return; }
            case P_GM_SURVIVAL -> { setGm(viewer, holder, GameMode.SURVIVAL); schedulePlayerRefresh(viewer, holder); return; }
            case P_GM_CREATIVE -> { setGm(viewer, holder, GameMode.CREATIVE); schedulePlayerRefresh(viewer, holder); return; }
            case P_GM_ADVENTURE -> { setGm(viewer, holder, GameMode.ADVENTURE); schedulePlayerRefresh(viewer, holder); return; }
            case P_GM_SPECTATOR -> { setGm(viewer, holder, GameMode.SPECTATOR); schedulePlayerRefresh(viewer, holder); return; }
            case P_GOD -> { toggleGod(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_FLY -> { toggleFly(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_VANISH -> { toggleVanish(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_FREEZE -> { toggleFreeze(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_MUTE -> { toggleMute(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_OP -> { toggleOp(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_WHITELIST -> { toggleWhitelist(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_SWARM -> { toggleSwarm(viewer, holder); schedulePlayerRefresh(viewer, holder); return; }
            case P_SWARM_CLEAR_ALL -> { clearAllSwarms(viewer); schedulePlayerRefresh(viewer, holder); return; }
            // Kick and ban have no return. After a confirmed action the page is set to MAIN, so
            // the final populate draws the main page; after a first click it redraws the PLAYER
            // page.
            case P_KICK -> { playerKick(viewer, holder); }
            case P_BAN -> { playerBan(viewer, holder); }
            case P_WARN -> { playerWarn(viewer, holder); return; }

            // World page
            case W_TIME_DAY -> setTime(holder, viewer, 1000L);
            // World actions apply to holder.targetWorld and fall through to populate, which
            // refreshes the difficulty highlights and gamerule states.
            case W_TIME_NOON -> setTime(holder, viewer, 6000L);
            case W_TIME_NIGHT -> setTime(holder, viewer, 13000L);
            case W_TIME_MIDNIGHT -> setTime(holder, viewer, 18000L);
            case W_WEATHER_CLEAR -> setWeather(holder, viewer, false, false);
            case W_WEATHER_RAIN -> setWeather(holder, viewer, true, false);
            case W_WEATHER_THUNDER -> setWeather(holder, viewer, true, true);
            case W_DIFF_PEACE -> setDifficulty(holder, viewer, Difficulty.PEACEFUL);
            case W_DIFF_EASY -> setDifficulty(holder, viewer, Difficulty.EASY);
            case W_DIFF_NORMAL -> setDifficulty(holder, viewer, Difficulty.NORMAL);
            case W_DIFF_HARD -> setDifficulty(holder, viewer, Difficulty.HARD);
            case W_GR_KEEPINV -> toggleGr(holder, viewer, GameRule.KEEP_INVENTORY, "keepInventory");
            case W_GR_MOBGRIEF -> toggleGr(holder, viewer, GameRule.MOB_GRIEFING, "mobGriefing");
            case W_GR_DAYCYCLE -> toggleGr(holder, viewer, GameRule.DO_DAYLIGHT_CYCLE, "doDaylightCycle");
            case W_GR_WEATHERCYCLE -> toggleGr(holder, viewer, GameRule.DO_WEATHER_CYCLE, "doWeatherCycle");
            case W_GR_FIRETICK -> toggleGr(holder, viewer, GameRule.DO_FIRE_TICK, "doFireTick");
            case W_GR_PVP -> toggleGr(holder, viewer, GameRule.ANNOUNCE_ADVANCEMENTS, "announceAdvancements");
            case W_GR_MOBDAMAGE -> toggleGr(holder, viewer, GameRule.DO_MOB_LOOT, "doMobLoot");
            case W_GR_FALLDAMAGE -> toggleGr(holder, viewer, GameRule.FALL_DAMAGE, "fallDamage");
            case W_GR_HUNGER -> toggleGr(holder, viewer, GameRule.NATURAL_REGENERATION, "naturalRegeneration");
            case W_SELECT_WORLD -> {
                // The name is only applied if the slot still maps to a world, and the final
                // populate redraws the page for it.
                String w = holder.slotWorld.get(rawSlot);
                if (w != null) holder.targetWorld = w;
            }

            // Plugin toggles also fall through, so colors and ENABLE/DISABLE labels are redrawn.
            case PLUGIN_TOGGLE -> togglePlugin(viewer, holder, rawSlot);

            case NONE -> { return; }
        }
        // Re-populate so toggle states update
        populate(holder, viewer);
    }

    // ─── Player action implementations ─────────────────────────────────────

    private Player targetOf(Holder h) {
        // Looked up fresh each time. Returns null if no target was chosen or the target is
        // offline.
        return h.targetPlayer != null ? Bukkit.getPlayer(h.targetPlayer) : null;
    }

    /**
     * The target comes from the clicked slot's UUID. If that player has gone, the current page is
     * rebuilt without being reopened. Otherwise the holder switches to PLAYER and the new page
     * opens at once.
     */
    private void openPlayerPage(Player viewer, Holder holder, int rawSlot) {
        UUID uid = holder.slotPlayer.get(rawSlot);
        if (uid == null) return;
        Player t = Bukkit.getPlayer(uid);
        if (t == null) {
            viewer.sendMessage(ChatColor.RED + "[Dashboard] Player left.");
            populate(holder, viewer);
            return;
        }
        holder.targetPlayer = uid;
        holder.page = Page.PLAYER;
        populate(holder, viewer);
        viewer.openInventory(holder.inv);
    }

    private void playerTp(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        // The dashboard closes before the viewer is teleported, and the holder stays registered.
        viewer.closeInventory();
        viewer.teleport(t.getLocation());
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Teleported to " + t.getName());
    }

    private void playerBring(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        // Bring leaves the dashboard open and, unlike most player actions, schedules no repaint.
        t.teleport(viewer.getLocation());
        t.sendMessage(ChatColor.YELLOW + "You were brought by admin " + viewer.getName());
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Brought " + t.getName() + " to you.");
    }

    private void playerSpectate(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        viewer.closeInventory();
        // Track prev state before forcing spectator so /unspectate can restore it.
        plugin.getSpectatorPrevState().put(viewer.getUniqueId(),
            new NovaSyncPlugin.SpectatorPrevState(viewer.getGameMode(), viewer.getLocation().clone()));
        // The gamemode changes only after the previous state is saved. open() consumes that saved
        // state if the viewer reopens the dashboard while still spectating.
        viewer.setGameMode(GameMode.SPECTATOR);
        try { viewer.setSpectatorTarget(t); } catch (Throwable ignored) {}
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Spectating " + t.getName()
            + ChatColor.GRAY + "  (type /unspectate to exit + restore your gamemode)");
    }

    private void playerInvsee(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        viewer.closeInventory();
        // Opens the target's live PlayerInventory, whose holder is the target rather than a
        // Holder. onClick therefore returns before cancelling, and edits go straight to the
        // target.
        viewer.openInventory(t.getInventory());
        viewer.sendMessage(ChatColor.GRAY + "[Dashboard] Viewing " + t.getName() + "'s inventory (live edits persist).");
    }

    private void playerEnder(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        viewer.closeInventory();
        // The ender chest is not a dashboard inventory either, so edits there are not blocked.
        viewer.openInventory(t.getEnderChest());
        viewer.sendMessage(ChatColor.GRAY + "[Dashboard] Viewing " + t.getName() + "'s ender chest.");
    }

    private void playerHeal(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        double maxHp = 20.0;
        // Heals to the max-health attribute (20 if it cannot be read), puts out fire and removes
        // every potion effect. The effect collection is copied first so removals do not change the
        // collection being iterated.
        try { maxHp = t.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); } catch (Throwable ignored) {}
        t.setHealth(maxHp);
        t.setFireTicks(0);
        for (PotionEffect eff : new ArrayList<>(t.getActivePotionEffects())) {
            t.removePotionEffect(eff.getType());
        }
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Healed " + t.getName());
    }

    private void playerFeed(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        // 20 is the highest value for both food and saturation.
        t.setFoodLevel(20);
        t.setSaturation(20.0f);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Fed " + t.getName());
    }

    private void playerKill(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        t.setHealth(0.0);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Killed " + t.getName());
    }

    private void playerClearInv(Player viewer, Holder h, ClickType click) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        // A plain click only warns. The wipe happens only on a shift-click, which serves as the
        // confirmation.
        if (!click.isShiftClick()) {
            viewer.sendMessage(ChatColor.YELLOW + "[Dashboard] Shift+click to CONFIRM clearing "
                + t.getName() + "'s inventory.");
            return;
        }
        t.getInventory().clear();
        // Armor and offhand are also reset explicitly after clear().
        t.getInventory().setArmorContents(null);
        t.getInventory().setItemInOffHand(null);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Cleared " + t.getName() + "'s inventory");
    }

    private void setGm(Player viewer, Holder h, GameMode gm) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        t.setGameMode(gm);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] " + t.getName() + " → " + gm);
    }

    private void toggleGod(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        // The new value is the inverse of the current invulnerability, and the same flag drives
        // godMat and the tile label.
        boolean now = !t.isInvulnerable();
        t.setInvulnerable(now);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] God mode for " + t.getName() + ": " + onOff(now));
    }

    private void toggleFly(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        boolean now = !t.getAllowFlight();
        t.setAllowFlight(now);
        // Turning flight off also clears the flying state.
        if (!now) t.setFlying(false);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Fly for " + t.getName() + ": " + onOff(now));
    }

    private void toggleVanish(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        UUID uid = t.getUniqueId();
        // Vanish is tracked only in this class's set. Turning it on hides the target from every
        // online non-admin; turning it off shows the target to everyone. onJoin handles players
        // who join later.
        boolean on = !vanished.contains(uid);
        if (on) {
            vanished.add(uid);
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.equals(t)) continue;
                if (other.hasPermission("nova.admin")) continue; // admins keep vision
                other.hidePlayer(plugin, t);
            }
            t.sendMessage(ChatColor.GRAY + "[Dashboard] You are now vanished.");
        } else {
            vanished.remove(uid);
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.equals(t)) continue;
                other.showPlayer(plugin, t);
            }
            t.sendMessage(ChatColor.GRAY + "[Dashboard] You are no longer vanished.");
        }
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Vanish for " + t.getName() + ": " + onOff(on));
    }

    private void toggleFreeze(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        UUID uid = t.getUniqueId();
        // Freeze only marks the player; onMove enforces it.
        boolean on = !frozen.contains(uid);
        if (on) {
            frozen.add(uid);
            t.sendMessage(ChatColor.GRAY + "[Dashboard] You are now frozen by " + viewer.getName());
        } else {
            frozen.remove(uid);
            t.sendMessage(ChatColor.GRAY + "[Dashboard] You are no longer frozen.");
        }
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Freeze for " + t.getName() + ": " + onOff(on));
    }

    private void toggleMute(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        // Mute changes go through the chat moderator by player name. mute reports unknown players
        // through its boolean result, but unmute's result is not checked.
        com.cyririo.sync.ChatModerator cm = plugin.getChatModerator();
        if (cm == null) {
            viewer.sendMessage(ChatColor.RED + "[Dashboard] ChatModerator unavailable.");
            return;
        }
        boolean wasMuted = cm.isMuted(t.getUniqueId());
        if (wasMuted) {
            cm.unmute(t.getName());
            viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Unmuted " + t.getName());
        } else {
            boolean ok = cm.mute(t.getName());
            if (!ok) {
                viewer.sendMessage(ChatColor.RED + "[Dashboard] Could not mute "
                    + t.getName() + " (unknown player).");
                return;
            }
            viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Muted " + t.getName());
        }
    }

    private void toggleOp(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        // Viewers cannot change their own op status from here.
        if (t.getUniqueId().equals(viewer.getUniqueId())) {
            viewer.sendMessage(ChatColor.RED + "[Dashboard] Cannot toggle op on yourself.");
            return;
        }
        boolean now = !t.isOp();
        // setOp is guarded, so a failure is reported and the success messages are skipped.
        try {
            t.setOp(now);
        } catch (Throwable ex) {
            viewer.sendMessage(ChatColor.RED + "[Dashboard] Op toggle failed: " + ex.getMessage());
            return;
        }
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Op for " + t.getName() + ": " + onOff(now));
        t.sendMessage(ChatColor.YELLOW + "[Dashboard] You are " + (now ? "now op" : "no longer op") + ".");
    }

    private void toggleWhitelist(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        // was is read before the change, and !was is reported afterwards.
        boolean was = t.isWhitelisted();
        try {
            t.setWhitelisted(!was);
        } catch (Throwable ex) {
            viewer.sendMessage(ChatColor.RED + "[Dashboard] Whitelist toggle failed: " + ex.getMessage());
            return;
        }
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Whitelist for " + t.getName() + ": "
            + onOff(!was));
    }

    /**
     * Admin swarm toggle from the dashboard. Starts or clears the target's
     * swarm via {@link SwarmManager} and posts a chat line, Title and
     * ActionBar with the outcome.
     */
    private void toggleSwarm(Player viewer, Holder h) {
        Player t = targetOf(h);
        // Logs every click to the server log before the target is validated.
        plugin.getLogger().info("[swarm-debug] viewer=" + viewer.getName()
            + " uuid=" + viewer.getUniqueId()
            + " target=" + (t == null ? "null" : t.getName())
            + " click=toggleSwarm");
        if (t == null) { notFound(viewer, h); return; }
        com.cyririo.sync.SwarmManager sm = plugin.getSwarmManager();
        if (sm == null) {
            viewer.sendMessage(ChatColor.RED + "[Dashboard] SwarmManager unavailable.");
            return;
        }
        // Active swarm for this target → clear; no active swarm → start.
        String result;
        // SwarmManager returns a text result. A result starting with 'OK' counts as success and
        // selects the green chat, title and sound over the red ones.
        if (sm.isSwarmActive(t.getUniqueId())) {
            result = sm.clearSwarmFromAdmin(t.getName(), viewer.getName());
        } else {
            result = sm.startSwarmFromAdmin(t.getName(), viewer.getName(),
                                            viewer.getUniqueId());
        }
        boolean ok = result != null && result.startsWith("OK");
        ChatColor c = ok ? ChatColor.GREEN : ChatColor.RED;
        viewer.sendMessage(c + "[Dashboard] " + (result == null ? "(no result)" : result));
        String subtitle = result != null ? result : "Failed";
        // The subtitle is cut to its first 40 characters plus an ellipsis, so a 55-character
        // result shows only 40. The action bar carries the full result.
        if (subtitle.length() > 40) subtitle = subtitle.substring(0, 40) + "…";
        viewer.sendActionBar(Component.text(
            "🐝 " + (result == null ? "Failed" : result),
            ok ? NamedTextColor.GREEN
               : NamedTextColor.RED));
        if (ok) {
            // Titles use legacy section-sign color codes, with timings of 5 ticks fade-in, 40 stay
            // and 5 fade-out. On success the sound plays at the target's location but only the
            // viewer hears it.
            viewer.sendTitle("§e🐝 Swarm", "§a" + subtitle, 5, 40, 5);
            viewer.playSound(t.getLocation(),
                             Sound.BLOCK_BEEHIVE_ENTER, 0.8f, 1.0f);
        } else {
            viewer.sendTitle("§c🐝 Swarm", "§c" + subtitle, 5, 40, 5);
            viewer.playSound(viewer.getLocation(),
                             Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.5f);
        }
        plugin.getLogger().info("[swarm-debug] result=" + (result == null ? "null" : result) + " ok=" + ok);
    }

    /** Mass-dismiss every active swarm right now. */
    private void clearAllSwarms(Player viewer) {
        com.cyririo.sync.SwarmManager sm = plugin.getSwarmManager();
        if (sm == null) {
            viewer.sendMessage(ChatColor.RED + "[Dashboard] SwarmManager unavailable.");
            return;
        }
        String result = sm.clearAllSwarms(viewer.getName());
        // Here a non-OK result is shown in yellow rather than red, and a null result is reported
        // as 'No swarms'.
        boolean ok = result != null && result.startsWith("OK");
        ChatColor c = ok ? ChatColor.GREEN : ChatColor.YELLOW;
        viewer.sendMessage(c + "[Dashboard] " + (result == null ? "(no result)" : result));
        String subtitle = result != null ? result : "No swarms";
        if (subtitle.length() > 40) subtitle = subtitle.substring(0, 40) + "…";
        viewer.sendTitle("§e🐝 Clear All", "§a" + subtitle, 5, 40, 5);
        viewer.sendActionBar(Component.text(
            "🐝 " + (result == null ? "No swarms" : result),
            ok ? NamedTextColor.GREEN
               : NamedTextColor.YELLOW));
    }

    /**
     * Two-step confirm. The first click arms pendingKick[viewer] = target and schedules its
     * removal after 200 ticks; a second click on the same target while armed performs the kick.
     * remove(vid, tid) only clears an entry that still names this target, so an older timer does
     * not cancel a different target armed later.
     */
    private void playerKick(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        UUID vid = viewer.getUniqueId();
        UUID tid = t.getUniqueId();
        if (tid.equals(pendingKick.get(vid))) {
            pendingKick.remove(vid);
            t.kick(Component.text(
                "Kicked by " + viewer.getName()).color(NamedTextColor.RED));
            viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Kicked " + t.getName());
            // Drop to main page
            holder(h).page = Page.MAIN;
            return;
        }
        pendingKick.put(vid, tid);
        viewer.sendMessage(ChatColor.YELLOW + "[Dashboard] Click Kick again within 10s to CONFIRM.");
        Bukkit.getScheduler().runTaskLater(plugin,
            () -> pendingKick.remove(vid, tid), KICK_BAN_CONFIRM_TICKS);
    }

    private void playerBan(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        UUID vid = viewer.getUniqueId();
        UUID tid = t.getUniqueId();
        if (tid.equals(pendingBan.get(vid))) {
            pendingBan.remove(vid);
            try {
                // Records a name ban with a null expiry, which Bukkit treats as permanent, and the
                // viewer as source. The kick below runs even if recording the ban threw.
                Bukkit.getBanList(BanList.Type.NAME).addBan(
                    t.getName(), "Banned by " + viewer.getName() + " via dashboard",
                    null, viewer.getName());
            } catch (Throwable ex) {
                viewer.sendMessage(ChatColor.RED + "[Dashboard] Ban record failed: " + ex.getMessage());
            }
            t.kick(Component.text(
                "You have been banned by " + viewer.getName()).color(NamedTextColor.RED));
            viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Banned " + t.getName());
            holder(h).page = Page.MAIN;
            return;
        }
        pendingBan.put(vid, tid);
        viewer.sendMessage(ChatColor.YELLOW + "[Dashboard] Click Ban again within 10s to CONFIRM.");
        Bukkit.getScheduler().runTaskLater(plugin,
            () -> pendingBan.remove(vid, tid), KICK_BAN_CONFIRM_TICKS);
    }

    private void playerWarn(Player viewer, Holder h) {
        Player t = targetOf(h);
        if (t == null) { notFound(viewer, h); return; }
        viewer.closeInventory();
        // The warn capture stores the target and a deadline 30 s ahead, and onChat consumes it on
        // the viewer's next chat line.
        pendingWarn.put(viewer.getUniqueId(),
            new Object[]{ t.getUniqueId(), System.currentTimeMillis() + WARN_WINDOW_MS });
        viewer.sendMessage(ChatColor.YELLOW + "[Dashboard] Type warn message in chat within 30s "
            + "('-' cancels). Target: " + t.getName());
    }

    private void notFound(Player viewer, Holder h) {
        // Only switches the page and does not repaint. When the handle case returns, MAIN appears
        // on the next refresh tick.
        viewer.sendMessage(ChatColor.RED + "[Dashboard] Target player not found. Returning to main.");
        h.page = Page.MAIN;
    }

    /**
     * Returns the holder it is given, unchanged.
     */
    private Holder holder(Holder h) { return h; }

    // ─── World action implementations ───────────────────────────────────────

    private World worldOf(Holder h) {
        // Null when no world is selected or the named world is not loaded. Each world action then
        // reports 'No target world'.
        if (h.targetWorld == null) return null;
        return Bukkit.getWorld(h.targetWorld);
    }

    private void setTime(Holder h, Player viewer, long t) {
        World w = worldOf(h);
        if (w == null) { viewer.sendMessage(ChatColor.RED + "[Dashboard] No target world."); return; }
        // Sets the absolute time of day in ticks.
        w.setTime(t);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] " + w.getName() + " time → " + t);
    }

    private void setWeather(Holder h, Player viewer, boolean storm, boolean thunder) {
        World w = worldOf(h);
        if (w == null) { viewer.sendMessage(ChatColor.RED + "[Dashboard] No target world."); return; }
        w.setStorm(storm);
        w.setThundering(thunder);
        // A weather duration of 1,000,000 ticks is 50,000 s at 20 TPS, about 13.9 h, which is
        // where '(~14h)' comes from. Thunder lasts 6,000 ticks (5 min) and is set to zero for
        // clear or rain.
        w.setWeatherDuration(1_000_000);
        w.setThunderDuration(thunder ? 6_000 : 0);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] " + w.getName() + " weather → "
            + (thunder ? "thunder" : (storm ? "rain" : "clear")) + " (~14h)");
    }

    private void setDifficulty(Holder h, Player viewer, Difficulty d) {
        World w = worldOf(h);
        if (w == null) { viewer.sendMessage(ChatColor.RED + "[Dashboard] No target world."); return; }
        w.setDifficulty(d);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] " + w.getName() + " difficulty → " + d);
        // After the change, the plugin's optional notifier hook receives the world and difficulty
        // names, if it exists.
        if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onDifficultyChange(w.getName(), d.name());
    }

    private void toggleGr(Holder h, Player viewer, GameRule rule, String label) {
        World w = worldOf(h);
        if (w == null) { viewer.sendMessage(ChatColor.RED + "[Dashboard] No target world."); return; }
        Boolean v = (Boolean) w.getGameRuleValue(rule);
        // A null current value is treated as off, so the first toggle sets the rule to true.
        boolean now = (v == null || !v);
        w.setGameRule(rule, now);
        viewer.sendMessage(ChatColor.GREEN + "[Dashboard] " + w.getName() + " "
            + label + " → " + now);
    }

    // ─── Plugin action ──────────────────────────────────────────────────────

    private void togglePlugin(Player viewer, Holder h, int rawSlot) {
        // The name was recorded when the page was drawn. If the plugin has since gone, the lookup
        // below yields 'Plugin not found'.
        String pname = h.slotPlugin.get(rawSlot);
        if (pname == null) return;
        Plugin pl = Bukkit.getPluginManager().getPlugin(pname);
        if (pl == null) { viewer.sendMessage(ChatColor.RED + "[Dashboard] Plugin not found."); return; }
        // Refuse to disable ourselves — would lock the GUI out
        if ("NovaSyncPlugin".equalsIgnoreCase(pname)) {
            viewer.sendMessage(ChatColor.RED + "[Dashboard] Refusing to toggle NovaSyncPlugin from its own GUI.");
            return;
        }
        try {
            // Enable or disable is chosen from the plugin's state at click time, not from what the
            // tile showed. When present, the notifier hook receives the outcome, and any failure
            // becomes a chat message.
            if (pl.isEnabled()) {
                Bukkit.getPluginManager().disablePlugin(pl);
                viewer.sendMessage(ChatColor.YELLOW + "[Dashboard] Disabled " + pname);
                if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onPluginManaged("disabled", pname, viewer.getName());
            } else {
                Bukkit.getPluginManager().enablePlugin(pl);
                viewer.sendMessage(ChatColor.GREEN + "[Dashboard] Enabled " + pname);
                if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onPluginManaged("enabled", pname, viewer.getName());
            }
        } catch (Throwable ex) {
            viewer.sendMessage(ChatColor.RED + "[Dashboard] Toggle failed: " + ex.getMessage());
        }
    }

    /**
     * Prints one line per peer, with the status green for ONLINE, yellow for DEGRADED and red
     * otherwise.
     */
    private void printPeers(Player viewer) {
        viewer.sendMessage(ChatColor.GOLD + "=== Network Peers ===");
        try {
            NetworkManager nm = plugin.getNetworkManager();
            if (nm == null) { viewer.sendMessage(ChatColor.GRAY + "(disabled)"); return; }
            List<NetworkManager.Peer> peers = nm.getPeers();
            if (peers == null || peers.isEmpty()) { viewer.sendMessage(ChatColor.GRAY + "No connected peers."); return; }
            for (NetworkManager.Peer p : peers) {
                String statusColor = "ONLINE".equals(p.status()) ? ChatColor.GREEN.toString()
                    : "DEGRADED".equals(p.status()) ? ChatColor.YELLOW.toString()
                    : ChatColor.RED.toString();
                viewer.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + p.nodeId()
                    + ChatColor.GRAY + " [" + statusColor + p.status() + ChatColor.GRAY + "] "
                    + ChatColor.GRAY + "players=" + ChatColor.WHITE + p.online() + "/" + p.maxPlayers()
                    + ChatColor.GRAY + " tps=" + ChatColor.WHITE + String.format("%.1f", p.tps())
                    + ChatColor.GRAY + " region=" + ChatColor.WHITE + p.region());
            }
        } catch (Throwable ex) {
            viewer.sendMessage(ChatColor.RED + "Failed: " + ex.getMessage());
        }
    }

    private void printBans(Player viewer) {
        viewer.sendMessage(ChatColor.GOLD + "=== Local Bans ===");
        try {
            // Shows at most 15 name bans. shown++ is compared before it increments, so entries
            // 1-15 print and the 16th prints the summary instead: 20 bans give 15 lines plus
            // '...and 5 more.'
            Collection<BanEntry> entries = Bukkit.getBanList(BanList.Type.NAME).getBanEntries();
            if (entries.isEmpty()) { viewer.sendMessage(ChatColor.GRAY + "No local bans."); return; }
            int shown = 0;
            for (BanEntry e : entries) {
                if (shown++ >= 15) {
                    viewer.sendMessage(ChatColor.GRAY + "...and " + (entries.size() - 15) + " more.");
                    break;
                }
                String target = e.getTarget();
                // A missing reason or source gets a placeholder; a null source shows as console.
                String reason = e.getReason() != null ? e.getReason() : "(no reason)";
                String source = e.getSource() != null ? e.getSource() : "console";
                viewer.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + target
                    + ChatColor.GRAY + " by " + ChatColor.WHITE + source
                    + ChatColor.GRAY + " — " + ChatColor.WHITE + reason);
            }
        } catch (Throwable ex) {
            viewer.sendMessage(ChatColor.RED + "Failed: " + ex.getMessage());
        }
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private int networkPlayerCount() {
        // Local online count plus each peer's reported online count. Errors from the peers are
        // swallowed, leaving the local count.
        int n = Bukkit.getOnlinePlayers().size();
        try {
            NetworkManager nm = plugin.getNetworkManager();
            if (nm != null && nm.getPeers() != null) {
                for (NetworkManager.Peer p : nm.getPeers()) n += p.online();
            }
        } catch (Throwable ignored) {}
        return n;
    }

    private Inventory recreateInv(Holder holder, String title) {
        // Every layout starts from a brand-new inventory owned by the holder. Clearing all four
        // slot maps drops the previous layout's mappings, so a slot that became decoration cannot
        // trigger an old action.
        Inventory inv = Bukkit.createInventory(holder, SIZE, title);
        holder.inv = inv;
        holder.slotActions.clear();
        holder.slotPlayer.clear();
        holder.slotPlugin.clear();
        holder.slotWorld.clear();
        return inv;
    }

    private static double safeMspt() {
        // Average tick time in milliseconds, or 0.0 if the call is unavailable or throws.
        try { return Bukkit.getAverageTickTime(); } catch (Throwable t) { return 0.0; }
    }

    private static String tpsLine(String label, double t) {
        // The color uses the raw value (green from 19.5, yellow from 17, red below), but the
        // printed number is capped at 20. 20.03 prints '20.00' in green, and 18.2 prints '18.20'
        // in yellow.
        String color = t >= 19.5 ? ChatColor.GREEN.toString() :
                       t >= 17.0 ? ChatColor.YELLOW.toString() :
                                    ChatColor.RED.toString();
        return ChatColor.GRAY + label + ": " + color + String.format("%.2f", Math.min(t, 20.0));
    }

    private static String msColor(double mspt) {
        // Green below 40 ms, yellow below 50 ms, red from 50 ms, the length of a tick at 20 TPS.
        return mspt < 40 ? ChatColor.GREEN.toString() :
               mspt < 50 ? ChatColor.YELLOW.toString() :
                            ChatColor.RED.toString();
    }

    /**
     * Memory usage bands: green under 70%, yellow under 85%, red from 85%.
     */
    private static String pctColor(double pct) {
        return pct < 70 ? ChatColor.GREEN.toString() :
               pct < 85 ? ChatColor.YELLOW.toString() :
                          ChatColor.RED.toString();
    }

    /**
     * Entity total bands: green under 500, yellow under 1000, red from 1000.
     */
    private static String entColor(int n) {
        return n < 500 ? ChatColor.GREEN.toString() : n < 1000 ? ChatColor.YELLOW.toString() : ChatColor.RED.toString();
    }

    /**
     * Ping bands: green under 100 ms, yellow under 250 ms, red from 250 ms.
     */
    private static String pingColor(int ms) {
        return ms < 100 ? ChatColor.GREEN.toString() : ms < 250 ? ChatColor.YELLOW.toString() : ChatColor.RED.toString();
    }

    private static String formatDuration(long ms) {
        // Negative input is treated as zero, and only the two or three largest units are printed.
        // 90,061,000 ms is 90061 s, which splits into 1 d, 1 h, 1 m and 1 s and prints '1d 1h 1m'
        // without seconds. 61,000 ms prints '1m 1s'.
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        long d = s / 86400; s %= 86400;
        long h = s / 3600; s %= 3600;
        long m = s / 60; s %= 60;
        if (d > 0) return d + "d " + h + "h " + m + "m";
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    private static String onOff(boolean v) {
        // Colored label shared by tile names and chat confirmations.
        return v ? (ChatColor.GREEN + "ON") : (ChatColor.RED + "OFF");
    }

    /**
     * Highlights the gamemode button that matches the target's current mode.
     */
    private static ChatColor gmColor(Player t, GameMode gm) {
        return t.getGameMode() == gm ? ChatColor.GREEN : ChatColor.GRAY;
    }

    /**
     * Toggle-tile icons follow the current state, so a repaint after a toggle changes the icon as
     * well as the label.
     */
    private static org.bukkit.Material godMat(Player t) {
        return t.isInvulnerable() ? org.bukkit.Material.TOTEM_OF_UNDYING : org.bukkit.Material.BONE_MEAL;
    }

    private static org.bukkit.Material flyMat(Player t) {
        return t.getAllowFlight() ? org.bukkit.Material.FEATHER : org.bukkit.Material.STRING;
    }

    private org.bukkit.Material vanishMat(Player t) {
        return vanished.contains(t.getUniqueId()) ? org.bukkit.Material.ENDER_EYE : org.bukkit.Material.GLASS;
    }

    private org.bukkit.Material freezeMat(Player t) {
        return frozen.contains(t.getUniqueId()) ? org.bukkit.Material.ICE : org.bukkit.Material.BLUE_ICE;
    }

    private static org.bukkit.Material muteMat(boolean isMuted) {
        return isMuted ? org.bukkit.Material.STRUCTURE_VOID
                       : org.bukkit.Material.NOTE_BLOCK;
    }

    private static org.bukkit.Material opMat(Player t) {
        return t.isOp() ? org.bukkit.Material.GOLDEN_HELMET
                        : org.bukkit.Material.LEATHER_HELMET;
    }

    private static org.bukkit.Material whitelistMat(Player t) {
        return t.isWhitelisted() ? org.bukkit.Material.LIME_DYE
                                 : org.bukkit.Material.RED_DYE;
    }

    private static org.bukkit.Material swarmMat(boolean swarmActive) {
        return swarmActive ? org.bukkit.Material.HONEY_BLOCK
                           : org.bukkit.Material.HONEYCOMB;
    }

    private static ItemStack pane(Material m) {
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        // A single-space name gives filler panes a blank tooltip instead of the item's default
        // name.
        if (meta != null) { meta.setDisplayName(" "); it.setItemMeta(meta); }
        return it;
    }

    private static ItemStack item(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // The lore is copied into a new list, and an empty list is set explicitly when there
            // is no lore.
            if (lore != null && lore.length > 0) meta.setLore(new ArrayList<>(Arrays.asList(lore)));
            else meta.setLore(Collections.emptyList());
            it.setItemMeta(meta);
        }
        return it;
    }

    private static void tile(Holder holder, Inventory inv, int slot, SlotAction action,
                             Material mat, String name, String... lore) {
        // The only helper that also registers a click action; items placed with item() or pane()
        // stay inert.
        inv.setItem(slot, item(mat, name, lore));
        holder.slotActions.put(slot, action);
    }
}
