package com.cyririo.sync;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * NovaSyncPlugin — Player Home System.
 *
 * Per-player home-points with sign support. One home per player by default
 * (config: homes.max-per-player). Homes are stored through the
 * {@link DatabaseManager}.
 *
 * Teleports are scheduled onto the main thread; DB calls run on the caller's thread.
 */
public class PlayerHomeManager {

    /**
     * Home record.
     *
     * The protection fields describe block-level protection around the home.
     * {@code protectionPermsJson} stores a small JSON dict like
     * {@code {"break":false,"place":false,"interact":true,"damage":false}}.
     */
    public record Home(
        String playerUuid,
        String homeName,
        String world,
        double x, double y, double z,
        float yaw, float pitch,
        Integer signX, Integer signY, Integer signZ,
        String nodeId,
        long createdAtMs,
        int protectionRadius,
        String protectionPermsJson,
        boolean protectionInheritGroup
    ) {
        /** Constructor without protection fields: radius 0, no perms JSON, inherit group. */
        public Home(String playerUuid, String homeName, String world,
                    double x, double y, double z, float yaw, float pitch,
                    Integer signX, Integer signY, Integer signZ,
                    String nodeId, long createdAtMs) {
            // Defaults: no protection radius, no permission JSON, and group inheritance on.
            this(playerUuid, homeName, world, x, y, z, yaw, pitch,
                 signX, signY, signZ, nodeId, createdAtMs,
                 0, null, true);
        }
    }

    public enum CreateOutcome {
        OK, INVALID_NAME, ALREADY_EXISTS, LIMIT_REACHED, DB_ERROR, DISABLED
    }

    public enum TeleportOutcome {
        OK, NOT_FOUND, WORLD_MISSING, DISABLED, COOLDOWN, DIFFERENT_NODE
    }

    /** SafeName validation pattern for home names: a-z, 0-9, underscore, dash, 1-32 chars. */
    private static final Pattern NAME_PATTERN =
            Pattern.compile("^[a-z0-9_\\-]{1,32}$");

    /**
     * Normalizes a home name from user input to the canonical stored form
     * (trimmed, lower-case). An empty name becomes "home"; returns null if the
     * name contains characters outside the allowed range or is too long.
     */
    public static String normalizeName(String raw) {
        if (raw == null) return null;
        String n = raw.trim().toLowerCase(Locale.ROOT);
        // Blank input maps to the default name "home" instead of being rejected.
        if (n.isEmpty()) return "home";
        // Checked after lower-casing, so "Base" is stored as "base", while spaces or dots inside
        // the name are rejected.
        if (!NAME_PATTERN.matcher(n).matches()) return null;
        return n;
    }

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public PlayerHomeManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    // ─── Config accessors (read live from the plugin config) ───

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("homes.enabled", true);
    }

    public int getMaxPerPlayer() {
        return plugin.getConfig().getInt("homes.max-per-player", 1);
    }

    public int getCooldownSeconds() {
        return plugin.getConfig().getInt("homes.cooldown-seconds", 30);
    }

    public boolean isSignUnbreakable() {
        return plugin.getConfig().getBoolean("homes.sign-unbreakable", true);
    }

    public boolean isNotifyNearby() {
        return plugin.getConfig().getBoolean("homes.notify-nearby", false);
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    public CreateOutcome createHome(Player player, String rawName, Location loc,
                                    Integer signX, Integer signY, Integer signZ) {
        if (!isEnabled()) return CreateOutcome.DISABLED;
        String name = normalizeName(rawName);
        if (name == null) return CreateOutcome.INVALID_NAME;

        if (db == null) return CreateOutcome.DB_ERROR;
        String uuid = player.getUniqueId().toString();

        // The existence check and the insert are separate calls. Two concurrent creates can both
        // pass this check, and the insert then decides the outcome.
        if (db.getHome(uuid, name) != null) return CreateOutcome.ALREADY_EXISTS;
        int count = db.countHomesForPlayer(uuid);
        // A maximum of 0 or less blocks every create. Existing homes above a lowered limit are
        // kept.
        if (count >= getMaxPerPlayer()) return CreateOutcome.LIMIT_REACHED;

        // Falls back to server-name and then to "local" when no network node id is configured.
        String nodeId = plugin.getConfig().getString("network.node-id",
                plugin.getConfig().getString("server-name", "local"));
        Home home = new Home(uuid, name,
                loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch(),
                signX, signY, signZ, nodeId, System.currentTimeMillis());
        try {
            db.insertHome(home);
            return CreateOutcome.OK;
        } catch (Exception e) {
            return CreateOutcome.DB_ERROR;
        }
    }

    public boolean deleteHome(String playerUuid, String rawName) {
        String name = normalizeName(rawName);
        return name != null && db != null && db.deleteHome(playerUuid, name);
    }

    public Home getHome(String playerUuid, String rawName) {
        String name = normalizeName(rawName);
        return (name != null && db != null) ? db.getHome(playerUuid, name) : null;
    }

    public List<Home> listHomes(String playerUuid) {
        if (db == null) return List.of();
        return db.listHomesForPlayer(playerUuid);
    }

    /** All stored homes of all players. */
    public List<Home> listAllHomes() {
        if (db == null) return List.of();
        return db.listAllHomes();
    }

    public Home getHomeBySign(int x, int y, int z, String world) {
        if (db == null) return null;
        return db.getHomeBySign(x, y, z, world);
    }

    // ─── Teleport ────────────────────────────────────────────────────────────

    /**
     * Teleports a player to the named home. Returns the outcome — caller is
     * responsible for feedback messages. A home whose world is not loaded on
     * this node yields WORLD_MISSING.
     */
    public TeleportOutcome teleportTo(Player player, String rawName) {
        if (!isEnabled()) return TeleportOutcome.DISABLED;
        String uuid = player.getUniqueId().toString();
        String name = normalizeName(rawName);
        if (name == null) return TeleportOutcome.NOT_FOUND;
        // There is no db null check here, unlike createHome. A null db throws
        // NullPointerException.
        Home home = db.getHome(uuid, name);
        if (home == null) return TeleportOutcome.NOT_FOUND;

        int cooldownSec = getCooldownSeconds();
        if (cooldownSec > 0) {
            Long last = cooldowns.get(player.getUniqueId());
            if (last != null) {
                // Whole seconds, truncated. With a 30-second cooldown, 29.9 s elapsed counts as 29
                // and is still blocked.
                long elapsed = (System.currentTimeMillis() - last) / 1000L;
                if (elapsed < cooldownSec) return TeleportOutcome.COOLDOWN;
            }
        }

        World world = Bukkit.getWorld(home.world());
        if (world == null) return TeleportOutcome.WORLD_MISSING;

        Location dest = new Location(world, home.x(), home.y(), home.z(), home.yaw(), home.pitch());
        // The cooldown starts when the teleport is scheduled, even if the player logs off before
        // it runs.
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        // Teleport must run on the main thread. The online check guards against players who leave
        // before the task runs.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) player.teleport(dest);
        });
        return TeleportOutcome.OK;
    }

    public int getRemainingCooldown(Player player) {
        int cooldownSec = getCooldownSeconds();
        if (cooldownSec <= 0) return 0;
        Long last = cooldowns.get(player.getUniqueId());
        if (last == null) return 0;
        long elapsed = (System.currentTimeMillis() - last) / 1000L;
        // Truncation can show 1 second remaining for up to a second after the cooldown has really
        // ended. The result never goes below 0.
        return Math.max(0, cooldownSec - (int) elapsed);
    }

    // ─── Protection ──────────────────────────────────────────────────────────

    /**
     * Update the protection settings for an existing home.
     *
     * @param playerUuid    owner
     * @param rawName       home name (case-insensitive)
     * @param radius        protected radius around the home
     * @param permsJson     permission JSON like {"break":false,"place":false,...}
     * @param inheritGroup  whether group members inherit access
     * @return the database result of the update
     */
    public boolean updateProtection(String playerUuid, String rawName,
                                    int radius, String permsJson, boolean inheritGroup) {
        if (db == null) return false;
        String name = normalizeName(rawName);
        if (name == null) return false;
        return db.updateHomeProtection(playerUuid, name, radius, permsJson, inheritGroup);
    }
}
