package com.cyririo.sync;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Region-aware auto-transfer player routing. Uses {@code Player#transfer} when the
 * server provides it; otherwise the player is kicked with a message naming the closer server.
 *
 * <p><b>Bedrock/Floodgate filter:</b> Bedrock players connecting through Geyser are
 * excluded from auto-transfer because the target peer's Geyser listener port may not
 * match.</p>
 *
 * <p><b>Cross-transfer loop guard:</b> players stamped in
 * {@code PlayerRoutingListener.recentlyCrossTpd} within the last 45s are skipped.
 * Our own routes are additionally debounced for 30s via {@code recentlyRouted}.</p>
 *
 * <p>Only triggers on PlayerJoinEvent.</p>
 *
 * <p>Mappings read from config {@code geo-routing.country-to-region}.</p>
 */
public class GeoIpRedirect implements Listener {

    private static final String GEO_API = "http://ip-api.com/json/%s?fields=status,countryCode";
    /**
     * One hour; a cached country older than this is fetched again on the next join from that IP.
     */
    private static final long CACHE_TTL_MS = 3_600_000L;
    /**
     * Used for both connect and read, so a stalled lookup holds an async worker for at most about
     * 6 seconds.
     */
    private static final int HTTP_TIMEOUT_MS = 3000;

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    private final ConcurrentHashMap<String, CachedCountry> cache = new ConcurrentHashMap<>();
    /**
     * Written only on the main thread just before a transfer or kick; read at join to debounce
     * repeat routes.
     */
    private final ConcurrentHashMap<UUID, Long> recentlyRouted = new ConcurrentHashMap<>();

    private record CachedCountry(String countryCode, long fetchedAt) {
        boolean isFresh() {
            return System.currentTimeMillis() - fetchedAt < CACHE_TTL_MS;
        }
    }

    public GeoIpRedirect(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    private boolean isEnabled() {
        return plugin.getConfig().getBoolean("geo-routing.enabled", false);
    }

    private String defaultRegion() {
        return plugin.getConfig().getString("geo-routing.default-region", network.getRegion());
    }

    /**
     * Builds a fresh map on every call so config reloads take effect; keys are upper-cased to
     * match the upper-cased country code.
     */
    private Map<String, String> countryToRegionMap() {
        Map<String, String> out = new HashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("geo-routing.country-to-region");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String val = section.getString(key);
                if (val != null) out.put(key.toUpperCase(Locale.ROOT), val);
            }
        }
        return out;
    }

    /**
     * MONITOR with ignoreCancelled means this runs after other plugins have decided on the join
     * and never alters the event itself.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!isEnabled()) return;
        if (!network.isEnabled()) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Loop guard A: cross-transfer just dropped this player on us? Skip.
        Long recentCross = PlayerRoutingListener.recentlyCrossTpd.get(uuid);
        // Anything under 45,000 ms since a cross-transfer stamp counts as recent; an absent stamp
        // never blocks.
        if (recentCross != null && System.currentTimeMillis() - recentCross < 45_000L) {
            plugin.getLogger().info("[GeoIP] " + player.getName()
                    + " was cross-tp'd within last 45s — skipping geo route to break loop");
            return;
        }

        // Bedrock filter.
        if (isBedrockPlayer(player)) {
            plugin.getLogger().info("[GeoIP] " + player.getName()
                    + " is a Bedrock/Geyser player — skipping auto-transfer (Geyser port mismatch)");
            return;
        }

        // A dashboard pin to a specific region takes precedence over geo-IP auto-route.
        // Pin value: a region tag or "auto".
        try {
            // Any failure here, including a null manager or a thrown lookup, falls through to geo
            // routing rather than blocking the join.
            DatabaseManager db = plugin.getDatabaseManager();
            if (db != null) {
                String pinnedRegion = db.getPlayerRoutingRegion(uuid.toString());
                // Null, empty or "auto" (any case) mean no pin; any other value stops geo routing.
                if (pinnedRegion != null && !pinnedRegion.isEmpty()
                        && !"auto".equalsIgnoreCase(pinnedRegion)) {
                    plugin.getLogger().info("[GeoIP] " + player.getName()
                            + " has a dashboard pin to " + pinnedRegion + " — skipping geo-IP auto-route (pin wins)");
                    return;
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[GeoIP] Pin lookup failed for " + player.getName()
                + ": " + t.getMessage() + " — falling through to geo-IP");
        }

        // Loop guard B: 30-second debounce on our own routes.
        Long lastRoute = recentlyRouted.get(uuid);
        // A route within the last 30,000 ms suppresses another, so a player bounced back quickly
        // is not sent out again.
        if (lastRoute != null && System.currentTimeMillis() - lastRoute < 30_000L) {
            return;
        }

        InetAddress addr = player.getAddress() != null ? player.getAddress().getAddress() : null;
        if (addr == null) return;
        String ip = addr.getHostAddress();
        if (ip == null || ip.isEmpty()) return;
        // Loopback and some private ranges are not sent to the lookup service; other private
        // ranges and IPv6 link-local still are.
        if (ip.startsWith("127.") || ip.startsWith("10.") || ip.startsWith("192.168.") || ip.equals("::1")) return;

        // Async — don't block join. Use Bukkit.getScheduler().runTask for sync work.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String country = resolveCountry(ip);
                // A failed or empty lookup leaves the player where they are.
                if (country == null || country.isEmpty()) return;

                String myRegion = network.getRegion();
                String upperCountry = country.toUpperCase(Locale.ROOT);

                // ── Health-aware peer selection ──────────────────────────────────────
                // First check if any peer advertises coverage for this country.
                // If a fresh, healthy peer covers the player's country, route there.
                // Only if no coverage-match do we fall through to the configured
                // country-to-region mapping.
                long now = System.currentTimeMillis();
                NetworkManager.Peer targetPeer = null;
                // Prefer coverage match
                for (NetworkManager.Peer peer : network.getPeers()) {
                    String peerGeo = peer.geoCountries();
                    if (peerGeo == null || peerGeo.isEmpty()) continue;
                    if (!geoMatches(peerGeo, upperCountry)) continue;
                    // Our own region — player is already in right place, skip entirely
                    if (peer.region().equalsIgnoreCase(myRegion)) return;
                    // A peer counts as healthy if seen within the last 60,000 ms and its status is
                    // not OFFLINE in any case.
                    boolean fresh = now - peer.lastSeen() < 60_000L;
                    boolean online = !"OFFLINE".equalsIgnoreCase(peer.status());
                    // The first healthy covering peer in getPeers() order wins; unhealthy ones are
                    // logged and skipped.
                    if (fresh && online) { targetPeer = peer; break; }
                    plugin.getLogger().info("[GeoIP] peer " + peer.region() + " covers " + upperCountry
                            + " but is unhealthy (lastSeen=" + (now - peer.lastSeen()) + "ms ago, status="
                            + peer.status() + "), skipping");
                }
                // Fall back to static country-to-region mapping
                if (targetPeer == null) {
                    Map<String, String> mapping = countryToRegionMap();
                    // Unmapped countries use the default region, which itself falls back to this
                    // node's region.
                    String bestRegion = mapping.getOrDefault(upperCountry, defaultRegion());
                    // Ending here when the mapped region is ours avoids a pointless transfer to
                    // ourselves.
                    if (bestRegion.equalsIgnoreCase(myRegion)) return;
                    // Find the peer — but only if it's fresh + reachable
                    for (NetworkManager.Peer peer : network.getPeers()) {
                        if (!bestRegion.equalsIgnoreCase(peer.region())) continue;
                        boolean fresh = now - peer.lastSeen() < 60_000L;
                        boolean online = !"OFFLINE".equalsIgnoreCase(peer.status());
                        if (fresh && online) { targetPeer = peer; break; }
                    }
                }
                // No healthy peer available for this region — stay on our node
                // rather than transfer to a dead backend.
                if (targetPeer == null) {
                    plugin.getLogger().info("[GeoIP] " + player.getName() + " is in " + upperCountry
                            + " — no peer covers that country. Staying on " + myRegion);
                    return;
                }

                String bestRegion = targetPeer.region();
                // Splits on the last colon; a missing or unparsable port becomes 25565, e.g.
                // "eu.example:abc" gives port 25565.
                String[] hostPort = parseHostPort(targetPeer.address());
                String host = hostPort[0];
                int port;
                try { port = Integer.parseInt(hostPort[1]); }
                catch (NumberFormatException e) { port = 25565; }

                // Only these literal hosts are rejected; other unroutable addresses pass through.
                if (host == null || host.isEmpty() || "0.0.0.0".equals(host) || "127.0.0.1".equals(host)) {
                    // Skip — peer has no externally reachable address
                    plugin.getLogger().info("[GeoIpRedirect] peer '" + bestRegion
                        + "' has no resolvable public host (address=" + targetPeer.address()
                        + ") — skipping geo-redirect. Set network.public-host on that peer.");
                    return;
                }

                final String fHost = host;
                final int fPort = port;
                final String fBest = bestRegion;
                final String fCountry = country;

                // Player messaging, kick and transfer must happen on the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have left while the lookup ran.
                    if (!player.isOnline()) return;
                    player.sendMessage(Component.text("[Network] You're in " + fCountry
                            + " — moving you to " + fBest + " for better ping...", NamedTextColor.AQUA));
                    plugin.getLogger().info("[GeoIP] " + player.getName() + " IP=" + ip
                        + " country=" + fCountry + " → transfer to " + fHost + ":" + fPort + " (" + fBest + ")");
                    // Stamped before the transfer attempt so even a failed transfer starts the 30
                    // s debounce.
                    recentlyRouted.put(uuid, System.currentTimeMillis());
                    try {
                        // Looked up reflectively so servers without Player#transfer still load this class.
                        Method m = player.getClass().getMethod("transfer", String.class, int.class);
                        m.invoke(player, fHost, fPort);
                    } catch (NoSuchMethodException nsme) {
                        // Without Player#transfer the player is disconnected with the target
                        // address so they can reconnect manually.
                        player.kick(Component.text("Closer server available: " + fHost + ":" + fPort
                                + " (" + fBest + ")", NamedTextColor.AQUA));
                    } catch (Throwable t2) {
                        plugin.getLogger().warning("[GeoIP] Transfer failed for " + player.getName()
                                + ": " + t2.getMessage());
                    }
                });
            } catch (Throwable t) {
                plugin.getLogger().warning("[GeoIP] Lookup failed for " + player.getName() + ": " + t.getMessage());
            }
        });
    }

    private String resolveCountry(String ip) {
        CachedCountry cached = cache.get(ip);
        // Only successful lookups are cached; failures are retried on every join.
        if (cached != null && cached.isFresh()) return cached.countryCode();
        HttpURLConnection conn = null;
        try {
            URL url = java.net.URI.create(String.format(GEO_API, ip)).toURL();
            conn = (HttpURLConnection) url.openConnection();
            // Applied before the timeouts and headers, while the connection is still unopened.
            com.cyririo.sync.CertPinHelper.apply(conn);
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin-GeoIP/1.0");
            int code = conn.getResponseCode();
            // Any non-200 response yields no country and nothing is cached.
            if (code != 200) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line; while ((line = br.readLine()) != null) body.append(line);
            }
            String raw = body.toString();
            String cc = extractString(raw, "countryCode");
            if (cc == null || cc.isEmpty()) return null;
            cache.put(ip, new CachedCountry(cc, System.currentTimeMillis()));
            return cc;
        } catch (Exception e) {
            plugin.getLogger().info("[GeoIP] ip-api failed for " + ip + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static boolean geoMatches(String peerGeo, String country) {
        // Peer coverage is a comma-separated list, e.g. "DE, fr,NL" matches "FR"; whitespace
        // around entries is ignored.
        for (String c : peerGeo.split(",")) if (c.trim().equalsIgnoreCase(country)) return true;
        return false;
    }
    private String[] parseHostPort(String addr) {
        if (addr == null || addr.isEmpty()) return new String[]{"", "25565"};
        int colon = addr.lastIndexOf(':');
        // colon <= 0 also covers a leading colon, so ":25565" is treated as a bare host.
        if (colon <= 0) return new String[]{addr, "25565"};
        return new String[]{addr.substring(0, colon), addr.substring(colon + 1)};
    }
    /**
     * Minimal scan: finds the first quoted value after the key, e.g.
     * {"status":"success","countryCode":"DE"} gives "DE". Escaped quotes are not handled.
     */
    private String extractString(String json, String key) {
        String needle = "\"" + key + "\"";
        int k = json.indexOf(needle);
        if (k < 0) return null;
        int colon = json.indexOf(':', k + needle.length());
        if (colon < 0) return null;
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return json.substring(q1 + 1, q2);
    }

    /** Detect Bedrock/Floodgate players. A player counts as Bedrock if either
     *  (a) PlatformDetect flags them, OR
     *  (b) their UUID's high 64 bits are zero (the Floodgate UUID pattern).
     */
    public static boolean isBedrockPlayer(org.bukkit.entity.Player player) {
        if (PlatformDetect.isBedrock(player)) return true;
        // Floodgate UUIDs have mostSigBits == 0
        return player.getUniqueId().getMostSignificantBits() == 0L;
    }
}
