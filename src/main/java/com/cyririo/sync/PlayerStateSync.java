/*
 * Mirrors a player's vanilla state between the servers of a network. On quit, and on a repeating
 * timer, serializeState builds a compact JSON object on the main thread. An async task then writes
 * it to a per-player cache file and POSTs it to the hub. On join, an async task fetches a snapshot
 * from the hub, or else the newest one among the peers, and hands it back to the main thread for
 * applyState. The shared lastFetchedSavedAt field carries the source timestamp from the fetch
 * methods to their wrappers, and joinTimeMs links each join to the next quit so that very short
 * sessions are not published.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Cross-server player state sync.
 *
 *   On Quit: serialize the player's full state (inventory, armor, ender chest,
 *            XP, HP, hunger, position, gamemode, potions) to JSON and POST
 *            to <hub>/player-state/<uuid>. Also write a locally-cached
 *            copy to player-states/<uuid>.json in the plugin data folder.
 *   On Join: GET from hub, falling back to peers, and apply the snapshot.
 *
 * Inventory items are serialized as Base64 via Bukkit's ObjectOutputStream so
 * full ItemMeta (enchants, names, lore, NBT custom data) survives the trip.
 */
public final class PlayerStateSync implements Listener {

    /**
     * Supplies the config, logger, data folder, world lookup and economy manager used throughout.
     */
    private final NovaSyncPlugin plugin;
    /**
     * Supplies the hub URL, this server's region, the network key sent as X-Network-Key, and the
     * peer list.
     */
    private final NetworkManager network;
    /**
     * Set only by startAutosave when the interval is positive; it stays null otherwise and is
     * cleared again by shutdown.
     */
    private BukkitTask autosaveTask;

    public PlayerStateSync(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin  = plugin;
        this.network = network;
    }

    /** Periodic snapshot of all online players. */
    public void startAutosave() {
        // A value of zero or below disables autosave and leaves autosaveTask null, so shutdown
        // skips the cancel.
        int intervalSec = plugin.getConfig().getInt("network.player-state-sync.autosave-interval-sec", 300);
        if (intervalSec <= 0) return;
        // Bukkit runs 20 ticks per second, so the default 300 s becomes 6000 ticks; the 20L
        // literal keeps the product in long.
        long intervalTicks = intervalSec * 20L;
        // The first run comes one full interval after start, not at once, and every run is on the
        // main thread.
        this.autosaveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Checked on every run, so turning sync or the network off pauses autosave without
            // cancelling the task.
            if (!isEnabled()) return;
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (shouldExclude(online)) continue;
                final Player p = online;
                // Serialization reads the live Player, so it stays on the main thread; only the
                // finished string crosses to the async task.
                String payload = serializeState(p);
                if (payload == null) continue;
                // The UUID and name are captured here so the async task never touches the Player
                // object.
                UUID uuid = p.getUniqueId();
                String name = p.getName();
                // The order matches the quit path: the local cache first, then the hub POST, in
                // one async task per player.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    writeLocalCache(uuid, name, payload);
                    postState(uuid, name, payload);
                });
            }
            // The logged count is every online player, including those skipped as excluded or
            // whose serialization failed.
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("[PlayerStateSync] Autosave pushed for "
                    + Bukkit.getOnlinePlayers().size() + " player(s)");
            }
        }, intervalTicks, intervalTicks);
        plugin.getLogger().info("[PlayerStateSync] Autosave every " + intervalSec + "s");
    }

    public void shutdown() {
        if (autosaveTask != null) {
            // Any error from cancel is swallowed so that the final cache save below still runs.
            try { autosaveTask.cancel(); } catch (Throwable ignore) {}
            autosaveTask = null;
        }
        // Final synchronous local-cache save for any still-online players.
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Only the local cache is written here, synchronously and without a POST. Each player
            // is wrapped in its own catch, so one failure does not stop the rest.
            if (shouldExclude(online)) continue;
            try {
                String payload = serializeState(online);
                if (payload != null) writeLocalCache(online.getUniqueId(), online.getName(), payload);
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Ops in creative are excluded when the flag is on, which is the default. A world listed in
     * exclude-worlds matches case-insensitively, so an entry "Lobby" excludes a world named
     * "lobby".
     */
    private boolean shouldExclude(Player p) {
        if (plugin.getConfig().getBoolean("network.player-state-sync.exclude-ops-in-creative", true)
                && p.isOp() && p.getGameMode() == org.bukkit.GameMode.CREATIVE) return true;
        java.util.List<String> excludeWorlds =
            plugin.getConfig().getStringList("network.player-state-sync.exclude-worlds");
        if (excludeWorlds != null && !excludeWorlds.isEmpty() && p.getWorld() != null) {
            String worldName = p.getWorld().getName();
            for (String ex : excludeWorlds) {
                if (ex.equalsIgnoreCase(worldName)) return true;
            }
        }
        return false;
    }

    /**
     * All three conditions must hold. The feature flag defaults to true, so the network and the
     * cross-server switch usually decide.
     */
    private boolean isEnabled() {
        return plugin.getConfig().getBoolean("network.player-state-sync.enabled", true)
            && network.isEnabled()
            && plugin.isCrossServerEnabled();
    }

    /**
     * Read this player's economy balance. Returns NaN if no EconomyManager
     * is enabled — the JSON serializer treats that as "skip the bal field".
     */
    private double readBalance(Player p) {
        // NaN is the sentinel for "no economy", and serializeState then omits the bal field
        // entirely.
        EconomyManager econ = plugin.getEconomyManager();
        if (econ == null || !econ.isEnabled()) return Double.NaN;
        return econ.getBalance(p.getUniqueId());
    }

    /**
     * Set this player's economy balance to the value carried in their snapshot.
     * No-op if the EconomyManager isn't enabled.
     */
    private void applyBalance(Player p, double target) {
        // NaN means the snapshot carried no balance, so the current one is left alone.
        if (Double.isNaN(target)) return;
        EconomyManager econ = plugin.getEconomyManager();
        if (econ == null || !econ.isEnabled()) return;
        // Skip setBalance if the value already matches.
        double current = econ.getBalance(p.getUniqueId());
        // A gap under 0.01 counts as equal. For example, current 100.004 and target 100.0 is
        // skipped, while 100.0 and 100.02 is written and logged.
        if (Math.abs(current - target) < 0.01) return;
        econ.setBalance(p.getUniqueId(), p.getName(), target);
        plugin.getLogger().info("[PlayerStateSync] Balance synced: "
            + current + " → " + target + " (" + p.getName() + ")");
    }

    /** Keyed by player UUID → System.currentTimeMillis() at join.
     *  At quit, sessions shorter than MIN_SESSION_PUBLISH_MS are treated as
     *  transient disconnects and are not published, so the prior snapshot
     *  is preserved. */
    private final java.util.Map<UUID, Long> joinTimeMs = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Ten seconds. A quit within this long after a recorded join is not published, so the hub and
     * cache keep the earlier snapshot.
     */
    private static final long MIN_SESSION_PUBLISH_MS = 10_000L;

    /**
     * MONITOR runs after every other priority, so the captured state includes changes other quit
     * listeners made.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Excluded or disabled quits return before the joinTimeMs removal below, so their entry
        // stays until the next join overwrites it.
        if (!isEnabled()) return;
        final Player player = event.getPlayer();
        if (shouldExclude(player)) return;
        final UUID uuid = player.getUniqueId();
        final String name = player.getName();

        // Session-length guard.
        Long joinedAt = joinTimeMs.remove(uuid);
        // A null here means no join was recorded, for example because the player joined while sync
        // was disabled; the quit is then published without the length check.
        if (joinedAt != null) {
            long sessionMs = System.currentTimeMillis() - joinedAt;
            // For example, a join at 1000000 ms and a quit at 1006500 ms give 6500 ms, which is
            // under 10000, so nothing is written or posted.
            if (sessionMs < MIN_SESSION_PUBLISH_MS) {
                plugin.getLogger().info("[PlayerStateSync] Skip publish for " + name
                    + " — session was only " + sessionMs + " ms"
                    + " (likely keepalive kick). Prior snapshot preserved.");
                return;
            }
        }

        // Serialized now, while the quit event still has the full player state; a null result
        // means the failure was already logged.
        final String payload = serializeState(player);
        if (payload == null) return;

        // Disk and network I/O leave the main thread; the cache write happens even if the POST
        // later fails.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            writeLocalCache(uuid, name, payload);
            postState(uuid, name, payload);
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Unlike quit, join does not check shouldExclude, so a snapshot is fetched and applied for
        // excluded players too.
        if (!isEnabled()) return;
        final Player player = event.getPlayer();
        final UUID uuid = player.getUniqueId();
        // Overwrites any earlier entry for this UUID; onPlayerQuit removes it to measure the
        // session.
        joinTimeMs.put(uuid, System.currentTimeMillis()); // record session start

        // Read on the main thread before the fetch starts. applyState compares it with the
        // snapshot's savedAt to decide which side is newer.
        final long localLastSeenMs = player.getLastSeen();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The hub is asked first; peers are queried only when the hub gives nothing, including
            // when the hub's copy came from this same region.
            FetchedSnapshot snap = fetchStateWithTs(uuid);
            if (snap == null) snap = fetchStateFromPeersWithTs(uuid);
            if (snap == null) return;
            final FetchedSnapshot fSnap = snap;
            // Applying the state touches Bukkit objects, so it is scheduled back onto the main
            // thread. The player may have left during the fetch, hence the isOnline check.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) applyState(player, fSnap.data, fSnap.savedAt, localLastSeenMs);
            });
        });
    }

    /** State snapshot + the savedAt timestamp from the source's manifest. */
    private static final class FetchedSnapshot {
        final String data;       // raw JSON of { inv, arm, ... }
        /**
         * A value of 0 means the source gave no usable savedAt, and applyState then never treats
         * the snapshot as newer.
         */
        final long   savedAt;    // timestamp at the source on save
        FetchedSnapshot(String data, long savedAt) { this.data = data; this.savedAt = savedAt; }
    }

    // ── local cache ────────────────────────────────────────────────────────
    private void writeLocalCache(UUID uuid, String name, String dataJson) {
        // Wraps the data in the same envelope that the fetch code parses: username, source region,
        // savedAt as the current epoch millis, then data.
        try {
            File dir = new File(plugin.getDataFolder(), "player-states");
            // If the folder can't be created, Files.write throws and the catch below logs it.
            if (!dir.exists()) dir.mkdirs();
            // dataJson is spliced in raw because it is already a JSON object; only the name and
            // region strings are escaped.
            String fullPayload = "{\"username\":\"" + StringEscape.json(name) + "\","
                + "\"source\":\"" + StringEscape.json(network.getRegion()) + "\","
                + "\"savedAt\":" + System.currentTimeMillis() + ","
                + "\"data\":" + dataJson + "}";
            // One file per UUID, overwritten on every save, so the file holds only the most recent
            // snapshot.
            Files.write(new File(dir, uuid + ".json").toPath(),
                fullPayload.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failure is only logged; the caller still goes on to postState afterwards.
            plugin.getLogger().warning("[PlayerStateSync] local cache write failed: " + e.getMessage());
        }
    }

    /** Read the whole cached file (manifest + data) for this player, or null. */
    public String readLocalCache(UUID uuid) {
        // A missing file and any read error both give null; on success the whole envelope is
        // returned, not just the data object.
        try {
            File f = new File(new File(plugin.getDataFolder(), "player-states"), uuid + ".json");
            if (!f.exists()) return null;
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    // ── fetch on join ──────────────────────────────────────────────────────
    private FetchedSnapshot fetchStateWithTs(UUID uuid) {
        // Reads the shared timestamp right after fetchState returns, on the same async thread that
        // just set it.
        String inner = fetchState(uuid);
        if (inner == null) return null;
        // The manifest timestamp is captured by fetchState into lastFetchedSavedAt.
        long savedAt = lastFetchedSavedAt;
        // When fetchState returned null, the shared field may hold an older value, but that path
        // returns before using it.
        return new FetchedSnapshot(inner, savedAt);
    }

    private FetchedSnapshot fetchStateFromPeersWithTs(UUID uuid) {
        // fetchStateFromPeers sets the shared field only when it returns a non-null result, so the
        // value read here belongs to this fetch.
        String inner = fetchStateFromPeers(uuid);
        if (inner == null) return null;
        return new FetchedSnapshot(inner, lastFetchedSavedAt);
    }

    /**
     * Volatile so a write on one async thread is visible on another. It is a single field for the
     * whole instance, shared by all concurrent joins.
     */
    private volatile long lastFetchedSavedAt = 0;

    /**
     * Queries each peer's peer API in turn and keeps the reply with the largest savedAt whose
     * source is not this region.
     */
    private String fetchStateFromPeers(UUID uuid) {
        // Ask every peer for current state of this UUID, take the newest one
        // that isn't us.
        if (network == null) return null;
        java.util.List<NetworkManager.Peer> peers = network.getPeers();
        // With no peers configured, the join simply applies nothing.
        if (peers == null || peers.isEmpty()) return null;

        String bestInner = null;
        // Starting at 0 means a peer reply with savedAt missing, unparsable or 0 can never be
        // chosen.
        long bestTs = 0;
        String ourRegion = network.getRegion();
        for (NetworkManager.Peer peer : peers) {
            try {
                String base = peer.dashboard();
                // A dashboard address ending in /dashboard has that suffix cut, so the API path is
                // appended to the server root instead.
                if (base.endsWith("/dashboard")) base = base.substring(0, base.length() - "/dashboard".length());
                java.net.URL url = java.net.URI.create(base + "/api/peer/player-state/" + uuid).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Applied to every outgoing connection before it is opened, the same as for the
                // hub requests.
                CertPinHelper.apply(conn);
                // Peers are asked one after another, so each unresponsive peer can add up to about
                // 5 s (connect plus read timeout) before the join state is applied.
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(2500);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-Network-Key", network.getNetworkKey());
                // Any non-200 reply skips this peer; the connection is closed first.
                if (conn.getResponseCode() != 200) { conn.disconnect(); continue; }
                StringBuilder body = new StringBuilder();
                // Lines are concatenated without separators, so the body becomes a single string
                // for the key searches below.
                try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) body.append(line);
                }
                conn.disconnect();
                String raw = body.toString();
                String source = extractJsonString(raw, "source");
                // A snapshot that this server itself published is never restored from a peer,
                // matching the hub check in fetchState.
                if (source != null && source.equalsIgnoreCase(ourRegion)) continue;
                long savedAt = extractJsonLong(raw, "savedAt");
                // The comparison is strict, so on equal timestamps the peer listed first wins.
                if (savedAt <= bestTs) continue;
                // Extract inner data
                int dataKey = raw.indexOf("\"data\":");
                // The offset 7 is the length of the text "data": including both quotes and the
                // colon, so the search for '{' starts right after it.
                if (dataKey < 0) continue;
                int objStart = raw.indexOf('{', dataKey + 7);
                if (objStart < 0) continue;
                // Counts braces from the opening one until depth returns to 0. For
                // "data":{"inv":"..","effects":[{"t":"x"}]}, depth goes 1, 2 at the effect, back
                // to 1, then 0 at the data object's closing brace.
                int depth = 0, end = -1;
                for (int i = objStart; i < raw.length(); i++) {
                    char c = raw.charAt(i);
                    if (c == '{') depth++;
                    else if (c == '}') { depth--; if (depth == 0) { end = i; break; } }
                }
                // An unbalanced body skips this peer rather than returning a partial object.
                if (end < 0) continue;
                bestInner = raw.substring(objStart, end + 1);
                bestTs = savedAt;
            } catch (Exception ignore) { /* try next peer */ }
        }
        if (bestInner != null) {
            plugin.getLogger().info("[PlayerStateSync] P2P restore for " + uuid
                + " (savedAt=" + bestTs + ")");
            // The shared timestamp is updated only when some peer won; otherwise it keeps its
            // previous value.
            lastFetchedSavedAt = bestTs;
        }
        return bestInner;
    }

    /**
     * Takes the first occurrence of the quoted key anywhere in the text and reads digits and minus
     * signs after the colon, skipping whitespace first. For example, "savedAt": 1700 gives 1700; a
     * missing or unparsable value gives 0.
     */
    private long extractJsonLong(String raw, String key) {
        int k = raw.indexOf("\"" + key + "\"");
        if (k < 0) return 0;
        int c = raw.indexOf(':', k);
        if (c < 0) return 0;
        int start = c + 1;
        while (start < raw.length() && Character.isWhitespace(raw.charAt(start))) start++;
        // Scanning stops at the first other character, so "-12a" reads -12 and a quoted string
        // value reads nothing and gives 0.
        int end = start;
        while (end < raw.length() && (Character.isDigit(raw.charAt(end)) || raw.charAt(end) == '-')) end++;
        try { return Long.parseLong(raw.substring(start, end)); } catch (Exception e) { return 0; }
    }

    // ─── Serialize ────────────────────────────────────────────────────────
    private String serializeState(Player p) {
        // Any exception here makes the whole method return null, and every caller then skips
        // publishing or caching for that player.
        try {
            StringBuilder json = new StringBuilder("{");

            // The item sections are Base64 strings, and that alphabet has no quote or backslash,
            // so they need no JSON escaping.
            json.append("\"inv\":\"").append(serializeItems(p.getInventory().getContents())).append("\"");
            json.append(",\"arm\":\"").append(serializeItems(p.getInventory().getArmorContents())).append("\"");
            // Off-hand
            json.append(",\"off\":\"").append(serializeItems(new ItemStack[]{ p.getInventory().getItemInOffHand() })).append("\"");

            // Ender chest
            json.append(",\"ender\":\"").append(serializeItems(p.getEnderChest().getContents())).append("\"");

            // Numeric stats
            json.append(",\"xp\":").append(p.getTotalExperience());
            // Level and progress exp are stored along with the total XP, and applyState sets all
            // three separately.
            json.append(",\"level\":").append(p.getLevel());
            json.append(",\"exp\":").append(p.getExp());
            json.append(",\"health\":").append(p.getHealth());
            json.append(",\"food\":").append(p.getFoodLevel());
            json.append(",\"sat\":").append(p.getSaturation());
            // Stored as the enum name so that applyState can read it back with GameMode.valueOf.
            json.append(",\"gm\":\"").append(p.getGameMode().name()).append("\"");
            // This is the hotbar index, which applyState clamps to 0–8 when reading it back.
            json.append(",\"slot\":").append(p.getInventory().getHeldItemSlot());

            // Economy balance (applied on join via EconomyManager.setBalance).
            // Skipped if no economy is enabled.
            double bal = readBalance(p);
            // The bal key is omitted when readBalance reports no economy, and applyState then
            // leaves the balance unchanged.
            if (!Double.isNaN(bal)) {
                json.append(",\"bal\":").append(bal);
            }

            // Position — serialize world name + coords + yaw/pitch.
            org.bukkit.Location loc = p.getLocation();
            // The format is world|x|y|z|yaw|pitch with full double precision; parseLocation splits
            // it back on the '|' character.
            if (loc != null && loc.getWorld() != null) {
                json.append(",\"pos\":\"").append(StringEscape.json(loc.getWorld().getName()))
                    .append("|").append(loc.getX())
                    .append("|").append(loc.getY())
                    .append("|").append(loc.getZ())
                    .append("|").append(loc.getYaw())
                    .append("|").append(loc.getPitch())
                .append("\"");
            }

            // Bed spawn + death location.
            org.bukkit.Location bed = p.getBedSpawnLocation();
            // The bed position uses block coordinates only, so parseLocation later fills yaw and
            // pitch with 0.
            if (bed != null && bed.getWorld() != null) {
                json.append(",\"bed\":\"").append(StringEscape.json(bed.getWorld().getName()))
                    .append("|").append(bed.getBlockX())
                    .append("|").append(bed.getBlockY())
                    .append("|").append(bed.getBlockZ()).append("\"");
            }
            // Throwable is caught so that any error from this call, including a method missing
            // from the running server API, only drops the death field.
            try {
                org.bukkit.Location death = p.getLastDeathLocation();
                if (death != null && death.getWorld() != null) {
                    json.append(",\"death\":\"").append(StringEscape.json(death.getWorld().getName()))
                        .append("|").append(death.getBlockX())
                        .append("|").append(death.getBlockY())
                        .append("|").append(death.getBlockZ()).append("\"");
                }
            } catch (Throwable ignore) {}

            // Movement / timers / flight flags.
            json.append(",\"ws\":").append(p.getWalkSpeed());
            // These numeric fields are read back by extractJsonDouble and extractJsonInt, which
            // accept no space after the colon, matching this output.
            json.append(",\"fs\":").append(p.getFlySpeed());
            json.append(",\"air\":").append(p.getRemainingAir());
            json.append(",\"fire\":").append(p.getFireTicks());
            json.append(",\"fall\":").append(p.getFallDistance());
            // Booleans are written as bare true/false, and applyState matches the exact text
            // "flying":true with no spaces.
            json.append(",\"flying\":").append(p.isFlying());
            json.append(",\"allowFlight\":").append(p.getAllowFlight());

            // Discovered recipes — comma-joined keys.
            try {
                // Keys are joined by commas and the field is omitted when empty; applyState splits
                // on the same comma.
                java.util.Collection<org.bukkit.NamespacedKey> recs = p.getDiscoveredRecipes();
                if (recs != null && !recs.isEmpty()) {
                    StringBuilder rb = new StringBuilder();
                    boolean rfirst = true;
                    for (org.bukkit.NamespacedKey k : recs) {
                        if (!rfirst) rb.append(",");
                        rb.append(k.toString());
                        rfirst = false;
                    }
                    json.append(",\"rec\":\"").append(StringEscape.json(rb.toString())).append("\"");
                }
            } catch (Throwable ignore) {}

            // Advancement keys. Export only done advancements.
            try {
                // Walks every advancement the server knows and records only the completed ones, so
                // partial progress is not carried.
                StringBuilder ab = new StringBuilder();
                boolean afirst = true;
                java.util.Iterator<org.bukkit.advancement.Advancement> it = Bukkit.advancementIterator();
                while (it.hasNext()) {
                    org.bukkit.advancement.Advancement a = it.next();
                    if (p.getAdvancementProgress(a).isDone()) {
                        if (!afirst) ab.append(",");
                        ab.append(a.getKey().toString());
                        afirst = false;
                    }
                }
                if (ab.length() > 0) {
                    json.append(",\"adv\":\"").append(StringEscape.json(ab.toString())).append("\"");
                }
            } catch (Throwable ignore) {}

            // Active potion effects — list of {type, amp, duration, ambient} entries.
            json.append(",\"effects\":[");
            // Tracks whether a comma is needed before the next effect entry.
            boolean first = true;
            for (org.bukkit.potion.PotionEffect effect : p.getActivePotionEffects()) {
                if (!first) json.append(",");
                // Each entry holds t (the effect type's namespaced key), a (amplifier), d
                // (duration in ticks) and m (ambient flag); applyState reads these four keys.
                json.append("{\"t\":\"").append(effect.getType().getKey().toString())
                    .append("\",\"a\":").append(effect.getAmplifier())
                    .append(",\"d\":").append(effect.getDuration())
                    .append(",\"m\":").append(effect.isAmbient())
                    .append("}");
                first = false;
            }
            // The effects array is always written, even when empty, for example "effects":[]},
            // which closes the root object.
            json.append("]}");

            return json.toString();
        } catch (Exception e) {
            // Only the message is logged; the null return makes callers skip this player for this
            // save.
            plugin.getLogger().warning("[PlayerStateSync] serialize failed for " + p.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /** Best-effort Location deserializer for the "pos" / "bed" / "death" string format. */
    private org.bukkit.Location parseLocation(String str) {
        // Accepts 4 to 6 parts; for example, "world|10|64|-3" gives yaw 0 and pitch 0. A world
        // unknown to plugin.resolveWorld, or any parse error, gives null.
        if (str == null || str.isEmpty()) return null;
        try {
            String[] parts = str.split("\\|");
            if (parts.length < 4) return null;
            org.bukkit.World w = plugin.resolveWorld(parts[0]);
            if (w == null) return null;
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            double z = Double.parseDouble(parts[3]);
            float yaw   = parts.length > 4 ? Float.parseFloat(parts[4]) : 0f;
            float pitch = parts.length > 5 ? Float.parseFloat(parts[5]) : 0f;
            return new org.bukkit.Location(w, x, y, z, yaw, pitch);
        } catch (Throwable t) { return null; }
    }

    private String serializeItems(ItemStack[] items) {
        // A null array becomes an empty string, which deserializeItems treats as "no section".
        if (items == null) return "";
        try {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                 BukkitObjectOutputStream boos = new BukkitObjectOutputStream(out)) {
                // The length is written first and every slot follows, empty ones included, so slot
                // positions survive the round trip.
                boos.writeInt(items.length);
                for (ItemStack item : items) boos.writeObject(item);
                boos.flush();
                return Base64.getEncoder().encodeToString(out.toByteArray());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[PlayerStateSync] item serialize failed: " + e.getMessage());
            // On failure the section is written empty, so applyState leaves the player's current
            // items for that section in place instead of clearing them.
            return "";
        }
    }

    private ItemStack[] deserializeItems(String base64) {
        // A null result tells applyState to skip the section and keep the existing contents.
        if (base64 == null || base64.isEmpty()) return null;
        try {
            try (ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(base64));
                 BukkitObjectInputStream bois = new BukkitObjectInputStream(in)) {
                // The filter is installed before the first readObject, so it checks every class
                // the stream names.
                bois.setObjectInputFilter(PlayerStateSync::filterItemClasses);
                // The array is sized by the count that serializeItems wrote at the front of the
                // stream.
                int n = bois.readInt();
                ItemStack[] out = new ItemStack[n];
                for (int i = 0; i < n; i++) {
                    // A single unreadable item becomes an empty slot while the rest of the array
                    // is still read.
                    try { out[i] = (ItemStack) bois.readObject(); }
                    catch (Exception e) { out[i] = null; }
                }
                return out;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[PlayerStateSync] item deserialize failed: " + e.getMessage());
            return null;
        }
    }

    /** Limits item deserialization to the classes Bukkit's item serialization writes. */
    private static ObjectInputFilter.Status filterItemClasses(ObjectInputFilter.FilterInfo info) {
        // The JDK calls the filter with no class for depth and size checks, and UNDECIDED leaves
        // those to any other filter in force.
        Class<?> c = info.serialClass();
        if (c == null) return ObjectInputFilter.Status.UNDECIDED;
        while (c.isArray()) c = c.getComponentType();
        if (c.isPrimitive()) return ObjectInputFilter.Status.ALLOWED;
        String pkg = c.getPackageName();
        // Only these package roots pass; for example, org.bukkit.inventory.ItemStack is allowed,
        // while a class from java.net is rejected.
        if (pkg.equals("java.lang") || pkg.equals("java.util") || pkg.startsWith("java.util.")
                || pkg.equals("com.google.common.collect")
                || pkg.equals("org.bukkit") || pkg.startsWith("org.bukkit.")) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    // ─── Apply on join ────────────────────────────────────────────────────
    /**
     * Applies a fetched snapshot. The snapshot is authoritative on the first
     * join on this node, or when it is newer than the local last-seen time and
     * cross-server-position is enabled. Only then are inventory, stats,
     * balance, movement extras, potion effects and position applied.
     * Recipes and advancements are applied in every case.
     */
    @SuppressWarnings("deprecation")
    private void applyState(Player p, String json, long snapshotSavedAt, long localLastSeenMs) {
        try {
            // Uses the server's own record of whether the player has been here before.
            boolean firstJoinOnThisNode = !p.hasPlayedBefore();
            // For example, a savedAt of 5000 with a last-seen of 4000 counts as newer; a savedAt
            // of 0 never does.
            boolean remoteIsNewer = snapshotSavedAt > 0 && snapshotSavedAt > localLastSeenMs;
            boolean carryPosition = plugin.getConfig()
                .getBoolean("network.player-state-sync.cross-server-position", false);
            // A first join always applies the snapshot. After that, it needs both a newer snapshot
            // and cross-server-position turned on, which is off by default.
            boolean remoteAuthoritative = firstJoinOnThisNode
                || (remoteIsNewer && carryPosition);

            org.bukkit.inventory.PlayerInventory inventory = p.getInventory();
            if (remoteAuthoritative) {
                ItemStack[] inv = deserializeItems(extractJsonString(json, "inv"));
                ItemStack[] arm = deserializeItems(extractJsonString(json, "arm"));
                ItemStack[] off = deserializeItems(extractJsonString(json, "off"));
                ItemStack[] ender = deserializeItems(extractJsonString(json, "ender"));
                // Sections that are missing or failed come back null and are skipped, so the local
                // contents stay.
                if (inv   != null) inventory.setContents(inv);
                if (arm   != null) inventory.setArmorContents(arm);
                // The off-hand is stored as a one-element array, so only its first slot is used.
                if (off   != null && off.length > 0) inventory.setItemInOffHand(off[0]);
                if (ender != null) p.getEnderChest().setContents(ender);

                // Each default is the player's current value, so a missing key leaves that stat
                // unchanged.
                int xp       = extractJsonInt(json,    "xp",     p.getTotalExperience());
                int level    = extractJsonInt(json,    "level",  p.getLevel());
                double exp   = extractJsonDouble(json, "exp",    p.getExp());
                double hp    = extractJsonDouble(json, "health", p.getHealth());
                int food     = extractJsonInt(json,    "food",   p.getFoodLevel());
                double sat   = extractJsonDouble(json, "sat",    p.getSaturation());
                p.setLevel(Math.max(0, level));
                // The exp value is clamped to the range 0–0.9999; for example, 1.2 becomes 0.9999
                // and -0.1 becomes 0.
                p.setExp((float) Math.max(0.0, Math.min(0.9999, exp)));
                p.setTotalExperience(Math.max(0, xp));
                // Used only if reading the max-health attribute throws.
                double maxHealth = 20.0;
                try {
                    @SuppressWarnings("deprecation") var _attr = p.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                    maxHealth = _attr.getValue();
                } catch (Throwable ignore) {}
                // Health is clamped between 0.5 and the max, so a player is never set to 0. For
                // example, 0 becomes 0.5, and 30 becomes 20 with a max of 20.
                p.setHealth(Math.max(0.5, Math.min(maxHealth, hp)));
                // Food and saturation are both held to 0–20; for example, a food value of 25
                // becomes 20.
                p.setFoodLevel(Math.max(0, Math.min(20, food)));
                p.setSaturation((float) Math.max(0.0, Math.min(20.0, sat)));

                String gm = extractJsonString(json, "gm");
                if (gm != null) {
                    // An unknown mode name makes valueOf throw, which is swallowed so the gamemode
                    // is left as it is.
                    try { p.setGameMode(org.bukkit.GameMode.valueOf(gm)); } catch (Exception ignore) {}
                }

                int slot = extractJsonInt(json, "slot", 0);
                // For example, a stored slot of 12 becomes 8 and -1 becomes 0.
                inventory.setHeldItemSlot(Math.max(0, Math.min(8, slot)));
            } else {
                // Reached whenever the snapshot is not authoritative, including when it is newer
                // but cross-server-position is off.
                plugin.getLogger().info("[PlayerStateSync] Remote snapshot skipped for " + p.getName()
                    + " — local .dat is newer (savedAt=" + snapshotSavedAt
                    + " <= localLastSeen=" + localLastSeenMs + "). Keeping local inventory/XP/health/gamemode.");
            }
            // Position teleport is deferred until the end of this method.

            // Balance.
            if (remoteAuthoritative) {
                // NaN is the default when bal is absent, and applyBalance would ignore it anyway.
                double bal = extractJsonDouble(json, "bal", Double.NaN);
                if (!Double.isNaN(bal)) {
                    applyBalance(p, bal);
                }
            }

            // ── Vanilla-parity extras ──────────────────────────────────────
            if (remoteAuthoritative) {
                // Walk + fly speed.
                float walkSpeed = (float) extractJsonDouble(json, "ws", p.getWalkSpeed());
                float flySpeed  = (float) extractJsonDouble(json, "fs", p.getFlySpeed());
                // The speeds are clamped to -1 through 1 before the setters, and any error from a
                // setter is swallowed.
                try { p.setWalkSpeed(Math.max(-1f, Math.min(1f, walkSpeed))); } catch (Throwable ignore) {}
                try { p.setFlySpeed (Math.max(-1f, Math.min(1f, flySpeed)));  } catch (Throwable ignore) {}

                // Air / fire / fall distance.
                p.setRemainingAir(extractJsonInt(json, "air",  p.getRemainingAir()));
                p.setFireTicks   (extractJsonInt(json, "fire", p.getFireTicks()));
                try { p.setFallDistance((float) extractJsonDouble(json, "fall", p.getFallDistance())); }
                catch (Throwable ignore) {}

                // Flight.
                if (json.contains("\"allowFlight\":true")) p.setAllowFlight(true);
                else if (json.contains("\"allowFlight\":false")) p.setAllowFlight(false);
                // Flying is switched on only if flight is allowed after the update above; a stored
                // false does not stop current flight.
                if (json.contains("\"flying\":true") && p.getAllowFlight()) p.setFlying(true);

                // Bed spawn + death location.
                Location bedLoc = parseLocation(extractJsonString(json, "bed"));
                // The true argument sets the bed spawn even when no bed block is there.
                if (bedLoc != null) { try { p.setBedSpawnLocation(bedLoc, true); } catch (Throwable ignore) {} }
                // Death location setter may be unavailable, so guard it.
                try {
                    Location deathLoc = parseLocation(extractJsonString(json, "death"));
                    if (deathLoc != null) {
                        p.setLastDeathLocation(deathLoc);
                    }
                } catch (Throwable ignore) {}
            }

            // Recipes — re-unlock keys that exist in this server's recipe registry.
            // Applied unconditionally.
            try {
                // This runs even when the snapshot is not authoritative, so recipes only ever
                // accumulate. A key is kept only if it parses and this server has a recipe for it;
                // in "minecraft:a,custom:b" with no custom recipe, only the first is discovered.
                String recCsv = extractJsonString(json, "rec");
                if (recCsv != null && !recCsv.isEmpty()) {
                    java.util.List<org.bukkit.NamespacedKey> keys = new java.util.ArrayList<>();
                    for (String s : recCsv.split(",")) {
                        org.bukkit.NamespacedKey k = org.bukkit.NamespacedKey.fromString(s);
                        if (k != null && Bukkit.getRecipe(k) != null) keys.add(k);
                    }
                    if (!keys.isEmpty()) p.discoverRecipes(keys);
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[PlayerStateSync] recipe sync failed: " + t.getMessage());
            }

            // Advancements — grant matching keys by awarding remaining criteria.
            try {
                // Completes each wanted advancement by awarding all its remaining criteria;
                // already-done ones are skipped and not counted in granted.
                String advCsv = extractJsonString(json, "adv");
                if (advCsv != null && !advCsv.isEmpty()) {
                    java.util.Set<String> wanted = new java.util.HashSet<>();
                    for (String s : advCsv.split(",")) wanted.add(s);
                    java.util.Iterator<org.bukkit.advancement.Advancement> it = Bukkit.advancementIterator();
                    int granted = 0;
                    while (it.hasNext()) {
                        org.bukkit.advancement.Advancement a = it.next();
                        if (!wanted.contains(a.getKey().toString())) continue;
                        org.bukkit.advancement.AdvancementProgress prog = p.getAdvancementProgress(a);
                        if (prog.isDone()) continue;
                        for (String crit : prog.getRemainingCriteria()) prog.awardCriteria(crit);
                        granted++;
                    }
                    if (granted > 0) {
                        plugin.getLogger().info("[PlayerStateSync] Granted " + granted + " advancement(s) to " + p.getName());
                    }
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[PlayerStateSync] advancement sync failed: " + t.getMessage());
            }

            // Active potion effects — re-add effects with the carried strength/duration,
            // only when the snapshot is authoritative.
            try {
                // A value of -1 when the snapshot is not authoritative skips the whole effects
                // block.
                int effArrStart = remoteAuthoritative ? json.indexOf("\"effects\":[") : -1;
                if (effArrStart >= 0) {
                    int arrOpen = json.indexOf('[', effArrStart);
                    int arrEnd  = findMatching(json, arrOpen, '[', ']');
                    // On a successful match, arrOpen sits past the key, so it is always above 0.
                    if (arrOpen > 0 && arrEnd > arrOpen) {
                        // Clear current effects first so the apply set matches the snapshot exactly.
                        for (org.bukkit.potion.PotionEffect existing : p.getActivePotionEffects()) {
                            p.removePotionEffect(existing.getType());
                        }
                        String arrBody = json.substring(arrOpen + 1, arrEnd);
                        // Each entry is a flat { "t":"...", "a":N, "d":N, "m":bool } — iterate by balanced braces.
                        int i = 0;
                        int applied = 0;
                        while (i < arrBody.length()) {
                            // Each loop takes the next balanced {...} entry and moves i past it; a
                            // missing or unbalanced brace ends the loop.
                            int open = arrBody.indexOf('{', i);
                            if (open < 0) break;
                            int close = findMatching(arrBody, open, '{', '}');
                            if (close < 0) break;
                            String entry = arrBody.substring(open, close + 1);
                            i = close + 1;
                            String typeKey = extractJsonString(entry, "t");
                            int amp = extractJsonInt(entry, "a", 0);
                            // A missing amplifier defaults to 0, and a missing duration defaults
                            // to 200 ticks.
                            int dur = extractJsonInt(entry, "d", 200);
                            boolean amb = entry.contains("\"m\":true");
                            if (typeKey == null || typeKey.isEmpty()) continue;
                            try {
                                org.bukkit.NamespacedKey nk = org.bukkit.NamespacedKey.fromString(typeKey);
                                if (nk == null) continue;
                                // Types this server's registry does not know are skipped, and
                                // applied counts only the effects actually added.
                                org.bukkit.potion.PotionEffectType type = Registry.EFFECT.get(nk);
                                if (type == null) continue;
                                p.addPotionEffect(new org.bukkit.potion.PotionEffect(type, dur, amp, amb));
                                applied++;
                            } catch (Throwable ignore) {}
                        }
                        if (applied > 0) {
                            plugin.getLogger().info("[PlayerStateSync] Restored " + applied + " potion effect(s) to " + p.getName());
                        }
                    }
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[PlayerStateSync] potion effect restore failed: " + t.getMessage());
            }

            // Position teleport only when the snapshot is authoritative
            // (first-join here, or explicit cross-server-position opt-in).
            if (remoteAuthoritative) {
                // This is the last step, so the items and stats above are set before the player
                // moves.
                Location posLoc = parseLocation(extractJsonString(json, "pos"));
                if (posLoc != null && posLoc.getWorld() != null) {
                    final Location target = posLoc;
                    final Player fp = p;
                    // The 2-tick delay below, about 0.1 s, lets the join finish before the
                    // teleport. The player is rechecked for being online when the task runs.
                    final String why = firstJoinOnThisNode
                        ? "first-join on this node"
                        : "remote snapshot newer (savedAt=" + snapshotSavedAt
                            + " > localLastSeen=" + localLastSeenMs + ")";
                    // Short deferral so the teleport runs after the join completes.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (fp.isOnline()) {
                            try {
                                fp.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
                                plugin.getLogger().info("[PlayerStateSync] " + why + " — teleported " + fp.getName()
                                    + " to last logoff position (" + target.getWorld().getName()
                                    + " " + (int) target.getX() + "," + (int) target.getY() + "," + (int) target.getZ() + ")");
                            } catch (Throwable t) {
                                plugin.getLogger().warning("[PlayerStateSync] teleport failed: " + t.getMessage());
                            }
                        }
                    }, 2L);
                }
            }

            // Notice — only when the snapshot was applied.
            if (remoteAuthoritative) {
                // Sent only when the snapshot was applied; recipe or advancement unlocks alone
                // send nothing.
                try { p.sendMessage(Component.text("[Network] Your full vanilla state was synced from your previous server", NamedTextColor.AQUA)); } catch (Throwable ignore) {}
                plugin.getLogger().info("[PlayerStateSync] Applied state for " + p.getName());
            }
        } catch (Exception e) {
            // An exception here stops the remaining steps, but the parts already applied stay
            // applied.
            plugin.getLogger().warning("[PlayerStateSync] apply failed for " + p.getName() + ": " + e.getMessage());
        }
    }

    // ─── HTTP helpers ─────────────────────────────────────────────────────
    private void postState(UUID uuid, String name, String dataJson) {
        try {
            // The same hub path is used for POST and GET. Unlike the local cache file, this body
            // carries no savedAt.
            URL url = java.net.URI.create(network.getHubUrl() + "/player-state/" + uuid).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("POST");
            // Required before getOutputStream so the JSON body can be written.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("X-Network-Key", network.getNetworkKey());

            String body = "{\"username\":\"" + StringEscape.json(name) + "\","
                + "\"source\":\"" + StringEscape.json(network.getRegion()) + "\","
                + "\"data\":" + dataJson + "}";

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the request; any 2xx counts as saved and
            // anything else is only logged.
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code >= 200 && code < 300) {
                plugin.getLogger().info("[PlayerStateSync] Saved state for " + name
                    + " (" + dataJson.length() + " bytes)");
            } else {
                plugin.getLogger().warning("[PlayerStateSync] POST /player-state returned "
                    + code + " for " + name);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[PlayerStateSync] POST failed for " + name + ": " + e.getMessage());
        }
    }

    /** Returns BARE data JSON (the player-state object) or null. Also sets lastFetchedSavedAt. */
    private String fetchState(UUID uuid) {
        // Returns only the inner data object and records the reply's savedAt in the shared field
        // for fetchStateWithTs.
        try {
            URL url = java.net.URI.create(network.getHubUrl() + "/player-state/" + uuid).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("X-Network-Key", network.getNetworkKey());

            int code = conn.getResponseCode();
            // Any non-200 reply, including a missing snapshot, gives null, and onPlayerJoin then
            // tries the peers.
            if (code != 200) { conn.disconnect(); return null; }

            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) body.append(line);
            }
            conn.disconnect();

            String raw = body.toString();
            // Skip our own self-served state.
            String source = extractJsonString(raw, "source");
            // A snapshot that this region published itself returns null, so the join falls back to
            // the peers.
            if (source != null && source.equalsIgnoreCase(network.getRegion())) return null;
            // Set before the data is extracted, so it is updated even when extraction below fails
            // and null is returned.
            lastFetchedSavedAt = extractJsonLong(raw, "savedAt");

            // We want just the object after "data": (balanced braces, starting at first '{').
            int dataKey = raw.indexOf("\"data\":");
            if (dataKey < 0) return null;
            // The offset 7 skips the quoted "data" key and its colon, as in the peer path.
            int objStart = raw.indexOf('{', dataKey + 7);
            if (objStart < 0) return null;
            // Counts braces from the opening one until depth returns to 0 and cuts there, exactly
            // as in fetchStateFromPeers.
            int depth = 0, end = -1;
            for (int i = objStart; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '{') depth++;
                else if (c == '}') { depth--; if (depth == 0) { end = i; break; } }
            }
            if (end < 0) return null;
            return raw.substring(objStart, end + 1);
        } catch (Exception e) {
            plugin.getLogger().info("[PlayerStateSync] GET failed: " + e.getMessage());
            return null;
        }
    }

    // ─── Balanced-bracket helpers (for nested JSON arrays/objects) ─────────
    private static int findMatching(String s, int openIdx, char open, char close) {
        // Returns -1 unless openIdx points at the opening character. For example, for
        // "[{..},{..}]" from index 0 it returns the index of the final ']'.
        if (openIdx < 0 || openIdx >= s.length() || s.charAt(openIdx) != open) return -1;
        int depth = 0;
        for (int i = openIdx; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == open) depth++;
            else if (c == close) { depth--; if (depth == 0) return i; }
        }
        return -1;
    }

    // ─── Tiny hand-rolled JSON value extractors ─────────────────────────
    private String extractJsonString(String json, String key) {
        // The needle allows no space after the colon and matches the first occurrence anywhere,
        // nested or not. A backslash skips the next character while the closing quote is sought;
        // only \" and \\ are unescaped, and a missing closing quote gives null.
        String needle = "\"" + key + "\":\"";
        int k = json.indexOf(needle);
        if (k < 0) return null;
        int start = k + needle.length();
        int end = start;
        while (end < json.length() && json.charAt(end) != '"') { if (json.charAt(end) == '\\') end++; end++; }
        if (end >= json.length()) return null;
        return json.substring(start, end).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Reads digits and minus signs straight after the colon, with no whitespace allowed. For
     * example, "food":17.5 stops at '.' and gives 17; a quoted value such as "gm":"SURVIVAL" reads
     * nothing and gives the default.
     */
    private int extractJsonInt(String json, String key, int def) {
        String needle = "\"" + key + "\":";
        int k = json.indexOf(needle);
        if (k < 0) return def;
        int start = k + needle.length();
        int end = start;
        while (end < json.length() && "-0123456789".indexOf(json.charAt(end)) >= 0) end++;
        if (start == end) return def;
        try { return Integer.parseInt(json.substring(start, end)); } catch (Exception e) { return def; }
    }

    /**
     * Also accepts '.', 'e' and 'E', so "exp":0.45 gives 0.45 and "health":2.0E1 gives 20.0. A
     * missing key, an empty match or a parse error gives the default.
     */
    private double extractJsonDouble(String json, String key, double def) {
        String needle = "\"" + key + "\":";
        int k = json.indexOf(needle);
        if (k < 0) return def;
        int start = k + needle.length();
        int end = start;
        while (end < json.length() && "-.0123456789eE".indexOf(json.charAt(end)) >= 0) end++;
        if (start == end) return def;
        try { return Double.parseDouble(json.substring(start, end)); } catch (Exception e) { return def; }
    }
}
