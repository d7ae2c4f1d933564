package com.cyririo.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Block-break / build / interact / bucket protection inside home radii.
 *
 * Each home can declare a protection radius (blocks, sphere around the
 * home). When an event tries to BUILD / BREAK / INTERACT / BUCKET inside
 * that radius and the actor is not the home owner, the effective perms
 * decide: group flags if the actor shares a group with the owner,
 * stranger flags otherwise. Blocked actions show an action-bar message.
 *
 * Effective perms are the home's own JSON when the home does not inherit
 * from the group and has JSON set; otherwise the defaults apply.
 *
 * Perms JSON shape:
 *
 *   {
 *     "group":   { "build": bool, "break": bool, "interact": bool, "bucket": bool },
 *     "stranger":{ "build": bool, "break": bool, "interact": bool, "bucket": bool }
 *   }
 *
 * Defaults: group allowed everything, strangers denied everything.
 *
 * Performance: per-world cache of protected homes with a 5 s TTL.
 */
public class HomeProtectionManager {

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;

    public enum Action { BUILD, BREAK, INTERACT, BUCKET }

    /** Per-action permission flags decoded from the JSON blob. */
    public record Perms(
            boolean groupBuild, boolean groupBreak, boolean groupInteract, boolean groupBucket,
            boolean strangerBuild, boolean strangerBreak, boolean strangerInteract, boolean strangerBucket) {

        /** Defaults: group member/co-owner allowed everything; strangers blocked. */
        public static Perms defaults() {
            // Argument order follows the record: four group flags, then four stranger flags.
            return new Perms(true, true, true, true, false, false, false, false);
        }

        public boolean groupCan(Action a) {
            return switch (a) {
                case BUILD    -> groupBuild;
                case BREAK    -> groupBreak;
                case INTERACT -> groupInteract;
                case BUCKET   -> groupBucket;
            };
        }

        public boolean strangerCan(Action a) {
            return switch (a) {
                case BUILD    -> strangerBuild;
                case BREAK    -> strangerBreak;
                case INTERACT -> strangerInteract;
                case BUCKET   -> strangerBucket;
            };
        }

        /** Serialize to compact JSON for storage. Hand-rolled. */
        public String toJson() {
            // Booleans concatenate as true/false literals. Defaults produce
            // {"group":{"build":true,...},"stranger":{"build":false,...}}, the shape readFlag() reads
            // back.
            return "{\"group\":{\"build\":" + groupBuild + ",\"break\":" + groupBreak
                    + ",\"interact\":" + groupInteract + ",\"bucket\":" + groupBucket + "},"
                    + "\"stranger\":{\"build\":" + strangerBuild + ",\"break\":" + strangerBreak
                    + ",\"interact\":" + strangerInteract + ",\"bucket\":" + strangerBucket + "}}";
        }

        /** Parse JSON. Returns defaults on parse error — never throws. */
        public static Perms fromJson(String json) {
            // Each key's fallback equals its default (group true, stranger false), so a missing
            // key keeps the default for that flag only.
            if (json == null || json.isEmpty()) return defaults();
            try {
                boolean gb = readFlag(json, "group", "build",    true);
                boolean gk = readFlag(json, "group", "break",    true);
                boolean gi = readFlag(json, "group", "interact", true);
                boolean gu = readFlag(json, "group", "bucket",   true);
                boolean sb = readFlag(json, "stranger", "build",    false);
                boolean sk = readFlag(json, "stranger", "break",    false);
                boolean si = readFlag(json, "stranger", "interact", false);
                boolean su = readFlag(json, "stranger", "bucket",   false);
                return new Perms(gb, gk, gi, gu, sb, sk, si, su);
            } catch (Exception e) {
                return defaults();
            }
        }

        /** Naive `"section":{..."key":bool..}` extractor — JSON we write ourselves,
         *  so the on-disk shape is stable. */
        private static boolean readFlag(String json, String section, String key, boolean fallback) {
            // This finds the first quoted section name. Its span runs from the next '{' to the
            // first '}' after it, so a section cannot nest braces, and "build" under stranger is
            // never read for group.
            int sIdx = json.indexOf("\"" + section + "\"");
            if (sIdx < 0) return fallback;
            int braceOpen = json.indexOf('{', sIdx);
            int braceClose = braceOpen >= 0 ? json.indexOf('}', braceOpen) : -1;
            if (braceOpen < 0 || braceClose < 0) return fallback;
            String inner = json.substring(braceOpen, braceClose);
            int kIdx = inner.indexOf("\"" + key + "\"");
            if (kIdx < 0) return fallback;
            int colon = inner.indexOf(':', kIdx);
            if (colon < 0) return fallback;
            // Lowercased, so "TRUE" counts. Any other value, such as 1, gives the fallback.
            String tail = inner.substring(colon + 1).trim().toLowerCase();
            if (tail.startsWith("true"))  return true;
            if (tail.startsWith("false")) return false;
            return fallback;
        }
    }

    /** Per-(actor, home, action) message-throttle so the action bar doesn't spam. */
    private final Map<String, Long> actionBarThrottle = new ConcurrentHashMap<>();
    private static final long ACTION_BAR_THROTTLE_MS = 5_000;

    /** Per-world cache of protected homes. Refreshed lazily. */
    private static final long CACHE_TTL_MS = 5_000;
    private final Map<String, CacheEntry> homesByWorld = new ConcurrentHashMap<>();
    private record CacheEntry(long cachedAtMs, List<PlayerHomeManager.Home> homes) {}

    public HomeProtectionManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /** Drop cached protected homes for all worlds. */
    public void invalidateCache() {
        // Without this call, changed homes can take up to CACHE_TTL_MS (5 s) to affect protection.
        homesByWorld.clear();
    }

    private List<PlayerHomeManager.Home> protectedHomesIn(String worldName) {
        if (db == null) return List.of();
        long now = System.currentTimeMillis();
        CacheEntry ce = homesByWorld.get(worldName);
        // A hit requires an entry younger than 5000 ms. A miss rescans every home in the database.
        if (ce != null && now - ce.cachedAtMs < CACHE_TTL_MS) return ce.homes;
        // Full scan of all homes, then keep the ones with a radius in this world.
        List<PlayerHomeManager.Home> all = db.listAllHomes();
        List<PlayerHomeManager.Home> local = new ArrayList<>();
        for (PlayerHomeManager.Home h : all) {
            // A radius of zero or less means unprotected, so the home is never cached.
            if (h.protectionRadius() <= 0) continue;
            if (!worldName.equals(h.world())) continue;
            local.add(h);
        }
        // Empty results are cached too, so worlds with no protected homes also avoid rescans for 5
        // s.
        homesByWorld.put(worldName, new CacheEntry(now, local));
        return local;
    }

    /** Find the home whose protection radius contains `at`, if any. Homes
     *  owned by the actor are skipped. */
    public PlayerHomeManager.Home findProtectingHome(Location at, UUID actor) {
        if (at == null || at.getWorld() == null) return null;
        // A null actor becomes "", which matches no owner, so no home is skipped.
        String actorUuid = actor == null ? "" : actor.toString();
        List<PlayerHomeManager.Home> candidates = protectedHomesIn(at.getWorld().getName());
        double ax = at.getX(), ay = at.getY(), az = at.getZ();
        for (PlayerHomeManager.Home h : candidates) {
            // Owner is fully exempt.
            if (h.playerUuid().equalsIgnoreCase(actorUuid)) continue;
            int r = h.protectionRadius();
            // Sphere test against the squared radius
            double dx = ax - h.x(), dy = ay - h.y(), dz = az - h.z();
            // This compares squared distances, so no sqrt is needed. The boundary is inside: r=10
            // with dx=6, dy=0, dz=8 gives 100 ≤ 100. Casting before multiplying avoids int
            // overflow for large r.
            if (dx * dx + dy * dy + dz * dz > (double) r * r) continue;
            // The first match in list order wins; other homes whose radii overlap this spot are
            // not consulted.
            return h;
        }
        return null;
    }

    /** Returns true if the action is allowed for this actor at this home. */
    public boolean canActorPerform(Player actor, PlayerHomeManager.Home home, Action action) {
        // A null actor or home is allowed.
        if (actor == null || home == null) return true;
        // Owner always allowed.
        if (actor.getUniqueId().toString().equalsIgnoreCase(home.playerUuid())) return true;

        // Per-home perms apply when the home doesn't inherit and has JSON set;
        // otherwise the defaults.
        Perms perms = (!home.protectionInheritGroup() && home.protectionPermsJson() != null)
                ? Perms.fromJson(home.protectionPermsJson())
                : Perms.defaults();

        // Group check — only if actor is in the same group as the owner.
        if (plugin.getConfig().getBoolean("groups.share-build", true)) {
            GroupManager gm = plugin.getGroupManager();
            if (gm != null && gm.isEnabled()
                    && gm.areInSameGroup(actor.getUniqueId().toString(), home.playerUuid())) {
                return perms.groupCan(action);
            }
        }
        // Reached when groups.share-build is false, the group manager is missing or disabled, or
        // the actor is outside the owner's group.
        return perms.strangerCan(action);
    }

    /** Show an action-bar message, throttled per (actor, home, action, ~5s)
     *  so the message doesn't spam every block touched. */
    public void notifyBlocked(Player actor, PlayerHomeManager.Home home, Action action) {
        if (actor == null || home == null) return;
        // The home name is part of the key, so two homes of one owner throttle separately.
        String key = actor.getUniqueId() + "|" + home.playerUuid() + "|"
                + home.homeName() + "|" + action.name();
        long now = System.currentTimeMillis();
        Long last = actionBarThrottle.get(key);
        if (last != null && now - last < ACTION_BAR_THROTTLE_MS) return;
        // The timestamp is stored before the owner lookup, so a failed lookup still throttles.
        actionBarThrottle.put(key, now);

        // Look up the owner name for the message (Player may not be online).
        String ownerName = "owner";
        try {
            // A malformed UUID string throws IllegalArgumentException, which is caught, and the
            // name stays "owner".
            UUID ownerUuid = UUID.fromString(home.playerUuid());
            Player op = plugin.getServer().getPlayer(ownerUuid);
            if (op != null) ownerName = op.getName();
            else {
                OfflinePlayer offl = plugin.getServer().getOfflinePlayer(ownerUuid);
                if (offl.getName() != null) ownerName = offl.getName();
            }
        } catch (Exception ignored) {}

        String verb = switch (action) {
            case BUILD    -> "build in";
            case BREAK    -> "break in";
            case INTERACT -> "use that in";
            case BUCKET   -> "pour buckets in";
        };
        // For example "Can't build in <owner>'s home", gray then gold.
        Component msg = Component.text("Can't " + verb + " ", NamedTextColor.GRAY)
                .append(Component.text(ownerName + "'s home", NamedTextColor.GOLD));
        actor.sendActionBar(msg);
    }

    /** Periodic maintenance — call from a scheduler to evict aged throttle entries. */
    public void purgeStaleThrottle() {
        // The cutoff is 10 × 5 s = 50 s. Entries between 5 s and 50 s old stay but no longer
        // suppress messages.
        long cutoff = System.currentTimeMillis() - ACTION_BAR_THROTTLE_MS * 10;
        actionBarThrottle.entrySet().removeIf(e -> e.getValue() < cutoff);
    }
}
