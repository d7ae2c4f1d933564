package com.cyririo.sync;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Safe, PvP and creative zones. There is no zone table: zones live in {@code zones.yml} in the
 * data folder (one section per zone name; re-read when the file changes) and are shared with
 * peers, which are pulled every 5 minutes, keeping the newer copy of each zone by updated-at.
 *
 * <p>Rules, by the highest-priority zone a player stands in: SAFE — no damage except the void,
 * no fighting players, slow healing; PVP — players in PvP zones may fight each other whatever
 * their roles say; CREATIVE — creative mode inside, the role's mode again on leaving.
 */
public final class ZoneManager implements Listener {

    public enum Type { SAFE, PVP, CREATIVE }

    /** A box of width x height x depth around the centre, or for shape "sphere" a ball of radius width. */
    public record Zone(int id, String name, Type type, String world, String shape,
                       double cx, double cy, double cz, double width, double height, double depth,
                       int priority, String enterMessage, String exitMessage, long updatedAtMs) {

        boolean contains(Location l) {
            if (l.getWorld() == null || !l.getWorld().getName().equals(world)) return false;
            double dx = l.getX() - cx, dy = l.getY() - cy, dz = l.getZ() - cz;
            // For spheres, width is the radius; height and depth are not used.
            if ("sphere".equals(shape)) return dx * dx + dy * dy + dz * dz <= width * width;
            // Half-extents around the centre: width 10 accepts dx from -5 to 5, inclusive.
            return Math.abs(dx) <= width / 2 && Math.abs(dy) <= height / 2 && Math.abs(dz) <= depth / 2;
        }

        Zone copy(int newId, long stamp) {
            return new Zone(newId, name, type, world, shape, cx, cy, cz, width, height, depth,
                    priority, enterMessage, exitMessage, stamp);
        }
    }

    private static final Gson GSON = new Gson();

    private final NovaSyncPlugin plugin;
    private final File file;
    private volatile List<Zone> zones = List.of();
    private volatile long loadedMtime;
    /** The zone each online player was last seen in. */
    private final Map<UUID, Zone> current = new ConcurrentHashMap<>();
    /** Players this class switched to creative, to be given their role's mode back. */
    private final Set<UUID> zoneCreative = ConcurrentHashMap.newKeySet();

    /** The database is not used: zones are kept in zones.yml. */
    public ZoneManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "zones.yml");
        load();
    }

    public List<Zone> getZones() {
        return zones;
    }

    public Zone findByName(String name) {
        for (Zone z : zones) if (z.name().equalsIgnoreCase(name)) return z;
        return null;
    }

    // ── Storage ──────────────────────────────────────────────────────────────

    private synchronized void load() {
        // Recorded before reading, so an edit made during the read changes the mtime and triggers
        // another load.
        loadedMtime = file.lastModified();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        List<Zone> out = new ArrayList<>();
        for (String name : y.getKeys(false)) {
            ConfigurationSection s = y.getConfigurationSection(name);
            if (s == null) continue;
            Type type;
            try {
                // The type is case-insensitive and defaults to SAFE; an unknown type skips only
                // that zone.
                type = Type.valueOf(s.getString("type", "SAFE").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[Zones] '" + name + "' has unknown type " + s.getString("type") + " — skipped");
                continue;
            }
            Zone z = new Zone(s.getInt("id", 0), name, type, s.getString("world", "world"),
                    s.getString("shape", "box"), s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                    s.getDouble("width"), s.getDouble("height"), s.getDouble("depth"),
                    s.getInt("priority", 0), s.getString("enter-message"), s.getString("exit-message"),
                    s.getLong("updated-at", loadedMtime));
            // A zone edited by hand without a new updated-at still has to win over the peers' copies.
            Zone old = findByName(name);
            // Compares everything except the id: same stamp but different content means the file
            // was edited by hand.
            if (old != null && old.updatedAtMs() == z.updatedAtMs() && !old.copy(z.id(), z.updatedAtMs()).equals(z)) {
                z = z.copy(z.id(), loadedMtime);
            }
            out.add(z);
        }
        // The list is replaced as a whole, so readers see either the old list or the new one.
        zones = withIds(out);
    }

    private synchronized void save() {
        YamlConfiguration y = new YamlConfiguration();
        for (Zone z : zones) {
            ConfigurationSection s = y.createSection(z.name());
            s.set("id", z.id());
            s.set("type", z.type().name());
            s.set("world", z.world());
            s.set("shape", z.shape());
            s.set("x", z.cx());
            s.set("y", z.cy());
            s.set("z", z.cz());
            s.set("width", z.width());
            s.set("height", z.height());
            s.set("depth", z.depth());
            s.set("priority", z.priority());
            s.set("enter-message", z.enterMessage());
            s.set("exit-message", z.exitMessage());
            s.set("updated-at", z.updatedAtMs());
        }
        try {
            y.save(file);
            // Records our own write's mtime so the HUD task does not reload it as an outside edit.
            loadedMtime = file.lastModified();
        } catch (IOException e) {
            plugin.getLogger().warning("[Zones] Failed to save zones.yml: " + e.getMessage());
        }
    }

    /** Zones without an id (0) get the next free one. */
    private static List<Zone> withIds(List<Zone> in) {
        // Ids 3, 0 and 5 become 3, 6 and 5: missing ids count up from the highest present.
        int max = in.stream().mapToInt(Zone::id).max().orElse(0);
        List<Zone> out = new ArrayList<>(in.size());
        for (Zone z : in) out.add(z.id() > 0 ? z : z.copy(++max, z.updatedAtMs()));
        return List.copyOf(out);
    }

    // ── Replication ──────────────────────────────────────────────────────────

    /** JSON array of every zone, the body of GET /api/peer/zones/pull. */
    public String serializeAllAsJson() {
        return GSON.toJson(zones);
    }

    /** Takes each zone of a pulled array that is new here or newer than the local copy. */
    public synchronized void applyPullResponse(String body) {
        Zone[] in = GSON.fromJson(body, Zone[].class);
        if (in == null) return;
        List<Zone> merged = new ArrayList<>(zones);
        int applied = 0;
        for (Zone z : in) {
            // A '.' would split the name into YAML path parts.
            if (z == null || z.type() == null || z.name() == null || z.name().isEmpty()
                    || z.name().contains(".")) continue;
            int i = 0;
            while (i < merged.size() && !merged.get(i).name().equalsIgnoreCase(z.name())) i++;
            if (i < merged.size()) {
                // A tie keeps the local copy, so equal stamps never overwrite.
                if (merged.get(i).updatedAtMs() >= z.updatedAtMs()) continue;
                // Keeps the local id, since ids are assigned per server.
                merged.set(i, z.copy(merged.get(i).id(), z.updatedAtMs()));
            } else {
                // Id 0 makes withIds assign a free local id.
                merged.add(z.copy(0, z.updatedAtMs()));
            }
            applied++;
        }
        if (applied == 0) return;
        zones = withIds(merged);
        save();
        plugin.getLogger().info("[Zones/pull] Applied " + applied + " zone(s) from peer");
    }

    /** Every 5 minutes (first after 30 s), pulls the zones of every peer. */
    public void startPeerPullScheduler() {
        // Starts after 600 ticks (30 s) and repeats every 6000 ticks (5 min), off the main thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            NetworkManager nm = plugin.getNetworkManager();
            if (nm == null || !nm.isEnabled()) return;
            String key = nm.getNetworkKey();
            if (key == null || key.isEmpty()) return;
            for (NetworkManager.Peer peer : nm.getPeers()) {
                String body = PeerClient.get(peer, key, "/api/peer/zones/pull");
                if (body == null || body.isEmpty()) continue;
                try {
                    applyPullResponse(body);
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("[Zones/pull] Failed from " + peer.region() + ": " + e.getMessage());
                }
            }
        }, 600L, 6000L);
    }

    // ── Tasks ────────────────────────────────────────────────────────────────

    /** Every 2 seconds, players in a SAFE zone regain one heart. */
    public void startHealTickTask() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                Zone z = current.get(p.getUniqueId());
                if (z == null || z.type() != Type.SAFE || p.isDead()) continue;
                // Adds 2 health points (one heart), capped at max health.
                p.setHealth(Math.min(p.getMaxHealth(), p.getHealth() + 2.0));
            }
        }, 40L, 40L);
    }

    /** Every second: re-reads an edited zones.yml, settles each player's zone, shows it in the action bar. */
    public void startHudTask() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Reloads when zones.yml changes on disk, including hand edits.
            if (file.lastModified() != loadedMtime) load();
            for (Player p : Bukkit.getOnlinePlayers()) {
                update(p, p.getLocation());
                Zone z = current.get(p.getUniqueId());
                if (z == null) continue;
                NamedTextColor color = switch (z.type()) {
                    case SAFE -> NamedTextColor.GREEN;
                    case PVP -> NamedTextColor.RED;
                    case CREATIVE -> NamedTextColor.LIGHT_PURPLE;
                };
                p.sendActionBar(Component.text(z.type().name() + " zone · " + z.name(), color));
            }
        }, 20L, 20L);
    }

    // ── Listener ─────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom(), to = event.getTo();
        // Only moves into another block or another world are checked; looking around or moving
        // within one block is ignored.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ() && from.getWorld() == to.getWorld()) return;
        update(event.getPlayer(), to);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        current.remove(event.getPlayer().getUniqueId());
        // Gives back the role's mode on quit, so a player does not keep zone creative after
        // leaving.
        restoreMode(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        // Everything except void damage is cancelled for a player in a SAFE zone.
        if (typeOf(victim) == Type.SAFE && event.getCause() != EntityDamageEvent.DamageCause.VOID) {
            event.setCancelled(true);
        } else if (event instanceof EntityDamageByEntityEvent by
                && attacker(by.getDamager()) instanceof Player a && typeOf(a) == Type.SAFE) {
            event.setCancelled(true);
        }
    }

    /** Runs after the role PvP rules, so a hit they blocked goes through between two players in PvP zones. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPvpZoneHit(EntityDamageByEntityEvent event) {
        // Acts only on hits that are already cancelled; it never cancels anything itself.
        if (!event.isCancelled() || !(event.getEntity() instanceof Player victim)) return;
        // Self-hits, such as a player's own arrow, are never re-enabled.
        if (!(attacker(event.getDamager()) instanceof Player a) || a == victim) return;
        if (typeOf(victim) == Type.PVP && typeOf(a) == Type.PVP && !isGhost(victim) && !isGhost(a)) {
            event.setCancelled(false);
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void update(Player p, Location to) {
        // Ghosts keep their recorded zone unchanged and trigger no messages or mode changes.
        if (isGhost(p)) return;
        UUID id = p.getUniqueId();
        Zone now = null;
        for (Zone z : zones) {
            // A strictly higher priority wins; with equal priorities the zone listed first is
            // kept.
            if (z.contains(to) && (now == null || z.priority() > now.priority())) now = z;
        }
        // Returns the previous zone, so "was" and "now" come from a single map update.
        Zone was = now == null ? current.remove(id) : current.put(id, now);
        // Compared by name, so reloading or editing the zone a player is in sends no exit or enter
        // messages.
        if (Objects.equals(was == null ? null : was.name(), now == null ? null : now.name())) return;
        if (was != null) {
            send(p, was.exitMessage());
            // Moving from one CREATIVE zone to another keeps creative mode.
            if (now == null || now.type() != Type.CREATIVE) restoreMode(p);
        }
        if (now != null) {
            send(p, now.enterMessage());
            // Players already in creative or spectator are not recorded, so leaving never changes
            // their mode.
            if (now.type() == Type.CREATIVE && p.getGameMode() != GameMode.CREATIVE
                    && p.getGameMode() != GameMode.SPECTATOR) {
                zoneCreative.add(id);
                p.setGameMode(GameMode.CREATIVE);
            }
        }
    }

    /** Gives a player this class put in creative the mode of their role again. */
    private void restoreMode(Player p) {
        // Only players this class switched to creative are touched; the entry is removed before
        // their mode is changed.
        if (!zoneCreative.remove(p.getUniqueId())) return;
        RoleManager roles = plugin.getRoleManager();
        RoleManager.Role role = roles == null ? null : roles.getPlayerRole(p.getUniqueId());
        RoleCreativeHandler handler = plugin.getRoleCreativeHandler();
        // Falls back to survival when there is no role or no role handler.
        if (handler != null && role != null) handler.applyCreativeMode(p, role);
        else p.setGameMode(GameMode.SURVIVAL);
    }

    private Type typeOf(Player p) {
        Zone z = current.get(p.getUniqueId());
        return z == null ? null : z.type();
    }

    private boolean isGhost(Player p) {
        return plugin.getFakeHumanGhostManager() != null
                && plugin.getFakeHumanGhostManager().isGhost(p.getUniqueId());
    }

    private static Entity attacker(Entity damager) {
        // A projectile counts as its shooter's hit when the shooter is an entity.
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Entity shooter) return shooter;
        return damager;
    }

    private static void send(Player p, String message) {
        if (message != null && !message.isEmpty()) {
            // Messages use & colour codes.
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
        }
    }
}
