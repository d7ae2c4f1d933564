package com.cyririo.sync;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Bedrock skin rendering fix for Java/Geyser servers.
 *
 * On join, for Bedrock players, fetch their skin from the Geyser API
 * (api.geysermc.org/v2/skin/{xuid}). The XUID is the lower 64 bits of the
 * Floodgate UUID (Bedrock-derived users have the top 64 bits zeroed). Result is
 * cached in memory for 10 minutes. When available, the player profile is rebuilt
 * with the fetched textures so they render for Java clients.
 *
 * For Java joiners, Bedrock observers are made to re-receive the joiner via a
 * hide/show pair. Failures to reach the Geyser API are logged and skipped.
 */
public class BedrockSkinFix implements Listener {

    private static final String GEYSER_API = "https://api.geysermc.org/v2/skin/";
    /**
     * 10 * 60 * 1000 = 600000 ms, the freshness limit that each CachedSkin checks.
     */
    private static final long CACHE_TTL_MS = 10 * 60 * 1000L;

    private final NovaSyncPlugin plugin;
    private final ConcurrentHashMap<String, CachedSkin> cache = new ConcurrentHashMap<>();

    /**
     * fetchedAt is in wall-clock milliseconds, so freshness is measured from when the skin was
     * fetched, not from when it was last used.
     */
    private record CachedSkin(String value, String signature, long fetchedAt) {
        boolean isFresh() {
            return System.currentTimeMillis() - fetchedAt < CACHE_TTL_MS;
        }
    }

    public BedrockSkinFix(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Java joiner: have Bedrock observers re-receive them.
        if (!isBedrockPlayer(player)) {
            // Java joiners get no skin fetch; only Bedrock observers are refreshed for them.
            scheduleGeyserRefreshForObservers(player);
            return;
        }

        UUID uuid = player.getUniqueId();
        long xuid = uuid.getLeastSignificantBits();
        // Floodgate UUIDs have the top 64 bits zeroed and the bottom 64 bits equal to the XUID
        if (uuid.getMostSignificantBits() != 0 || xuid == 0) {
            return;
        }

        // Unsigned formatting keeps XUIDs with the top bit set from printing as negative numbers.
        String xuidStr = Long.toUnsignedString(xuid);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The cache check and fetch both run off the main thread; two joins at once may both
            // fetch, and the last put wins.
            CachedSkin skin = cache.get(xuidStr);
            // A failed fetch or an is_steve result is not cached, so each join retries the API.
            if (skin == null || !skin.isFresh()) {
                skin = fetchFromGeyser(xuidStr);
                if (skin != null) cache.put(xuidStr, skin);
            }
            if (skin == null) {
                plugin.getLogger().info("[BedrockSkinFix] No Geyser skin data for "
                    + player.getName() + " (xuid=" + xuidStr + ")");
                return;
            }
            final CachedSkin finalSkin = skin;
            // Apply on main thread — PlayerProfile mutation must happen on Bukkit main thread
            Bukkit.getScheduler().runTask(plugin, () -> applySkin(player, finalSkin));
        });
    }

    /**
     * When a Java player joins, issue a per-observer hidePlayer/showPlayer pair
     * for every online Bedrock observer, starting one second after the join, so
     * Geyser re-translates the joiner for them.
     */
    private void scheduleGeyserRefreshForObservers(Player joiner) {
        // 20 ticks is about 1 s after the join; observers who leave during that time are skipped
        // by the isOnline check.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            int refreshed = 0;
            for (Player observer : Bukkit.getOnlinePlayers()) {
                if (!observer.isOnline() || observer.equals(joiner)) continue;
                if (!isBedrockPlayer(observer)) continue;
                try {
                    observer.hidePlayer(plugin, joiner);
                    // Show follows hide 4 ticks later (about 200 ms). It is skipped if either
                    // player has left, which leaves nothing hidden for an offline pair.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        try {
                            if (observer.isOnline() && joiner.isOnline()) {
                                observer.showPlayer(plugin, joiner);
                            }
                        } catch (Throwable ignored) {}
                    }, 4L);
                    refreshed++;
                } catch (Throwable t) {
                    plugin.getLogger().warning("[BedrockSkinFix] Refresh-for-observer failed: " + t.getMessage());
                }
            }
            if (refreshed > 0) {
                plugin.getLogger().info("[BedrockSkinFix] Forced Geyser to re-translate " + joiner.getName()
                    + " for " + refreshed + " Bedrock observer(s)");
            }
        }, 20L);
    }

    private boolean isBedrockPlayer(Player player) {
        // Primary check: Floodgate-based platform detection.
        if (PlatformDetect.isBedrock(player)) return true;
        // Fallback: Floodgate-generated UUIDs have the top 64 bits zeroed.
        return player.getUniqueId().getMostSignificantBits() == 0L;
    }

    private CachedSkin fetchFromGeyser(String xuid) {
        HttpURLConnection conn = null;
        try {
            URL url = java.net.URI.create(GEYSER_API + xuid).toURL();
            conn = (HttpURLConnection) url.openConnection();
            com.cyririo.sync.CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            // Any non-200 reply, including 204 or a redirect, is treated as no skin.
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin/Phase5");

            int code = conn.getResponseCode();
            if (code != 200) {
                plugin.getLogger().info("[BedrockSkinFix] Geyser API returned HTTP " + code + " for xuid " + xuid);
                return null;
            }
            String body;
            try (InputStream is = conn.getInputStream()) {
                body = new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }

            // is_steve means the Bedrock player has no custom skin; leave
            // the default in place.
            boolean isSteve = extractJsonBoolean(body, "is_steve");
            // When is_steve is true, the method returns null like any failure, so the profile is
            // left unchanged and nothing is cached.
            if (isSteve) {
                plugin.getLogger().info("[BedrockSkinFix] Bedrock player " + xuid
                    + " has no custom skin (is_steve=true) — leaving as default");
                return null; // null signals "no skin to apply"
            }

            String value = extractJsonString(body, "value");
            String signature = extractJsonString(body, "signature");
            // The signature may be missing and becomes ""; a missing value means there is nothing
            // to apply.
            if (value == null || value.isEmpty()) return null;
            return new CachedSkin(value, signature != null ? signature : "", System.currentTimeMillis());
        } catch (Exception e) {
            plugin.getLogger().info("[BedrockSkinFix] Geyser fetch failed for " + xuid + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Remove the textures property from a player's profile so other clients
     * render default Steve/Alex without downloading from textures.minecraft.net.
     *
     * Then hides and re-shows the player for every other online player so they
     * pick up the new (un-textured) profile.
     */
    @SuppressWarnings("unused")
    private void stripTexturesProperty(Player player) {
        if (!player.isOnline()) return;
        try {
            PlayerProfile profile = player.getPlayerProfile();
            // Profile changes are only applied when a textures property was actually removed.
            boolean removed = profile.getProperties().removeIf(p -> "textures".equals(p.getName()));
            if (!removed) return;
            player.setPlayerProfile(profile);
            plugin.getLogger().info("[BedrockSkinFix] Stripped textures property from "
                + player.getName() + " (is_steve=true) so clients render default Steve/Alex "
                + "without fetching textures.minecraft.net");

            // hidePlayer + showPlayer forces a clean profile re-emission;
            // tick-delayed so the bare-profile change has time to land first.
            for (org.bukkit.entity.Player observer : Bukkit.getOnlinePlayers()) {
                if (observer.equals(player)) continue;
                if (!observer.isOnline()) continue;
                try {
                    observer.hidePlayer(plugin, player);
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (observer.isOnline() && player.isOnline()) {
                            try {
                                observer.showPlayer(plugin, player);
                            } catch (Throwable t) {
                                plugin.getLogger().warning("[BedrockSkinFix] showPlayer post-strip failed for "
                                    + player.getName() + " -> " + observer.getName() + ": " + t.getMessage());
                            }
                        }
                    }, 4L); // ~200ms — let the profile mutation settle
                } catch (Throwable t) {
                    plugin.getLogger().warning("[BedrockSkinFix] hidePlayer post-strip failed: " + t.getMessage());
                }
            }
        } catch (Throwable e) {
            plugin.getLogger().warning("[BedrockSkinFix] stripTexturesProperty failed for "
                + player.getName() + ": " + e.getMessage());
        }
    }

    private void applySkin(Player player, CachedSkin skin) {
        if (!player.isOnline()) return;
        try {
            PlayerProfile profile = player.getPlayerProfile();
            Set<ProfileProperty> props = profile.getProperties();
            // An old textures entry is removed before the fetched one is added, so the profile
            // carries exactly one.
            props.removeIf(p -> "textures".equals(p.getName()));
            profile.setProperty(new ProfileProperty("textures", skin.value(), skin.signature()));
            player.setPlayerProfile(profile);
            // The player is not re-spawned here; only the server-side profile is updated.
            plugin.getLogger().info("[BedrockSkinFix] Refreshed skin for Bedrock player " + player.getName());
        } catch (Throwable e) {
            plugin.getLogger().warning("[BedrockSkinFix] Failed to apply skin for " + player.getName()
                + ": " + e.getMessage());
        }
    }

    /**
     * Provides a PlayerProfile carrying the cached Geyser skin, for GUI purposes.
     * Returns null if no fresh skin is cached or the player isn't Bedrock.
     */
    public PlayerProfile getCachedSkinProfile(Player player) {
        UUID uuid = player.getUniqueId();
        long xuid = uuid.getLeastSignificantBits();
        // Same Floodgate rule as on join: only zero-high, non-zero-low UUIDs can have a cached
        // entry.
        if (uuid.getMostSignificantBits() != 0L || xuid == 0L) return null;
        String xuidStr = Long.toUnsignedString(xuid);
        CachedSkin skin = cache.get(xuidStr);
        if (skin == null || !skin.isFresh()) return null;
        try {
            // A new profile is built, so the player's live profile is not touched.
            PlayerProfile profile = org.bukkit.Bukkit.createProfile(uuid, player.getName());
            profile.setProperty(new ProfileProperty("textures", skin.value(), skin.signature()));
            return profile;
        } catch (Throwable t) { return null; }
    }

    /**
     * Public entry point for GUI code that needs to pre-fetch a skin before calling
     * getCachedSkinProfile. Runs the fetch asynchronously and invokes onComplete back on the
     * Bukkit main thread so GUI code can safely build ItemStacks after.
     */
    public void fetchSkinForGui(Player player, Runnable onComplete) {
        UUID uuid = player.getUniqueId();
        long xuid = uuid.getLeastSignificantBits();
        if (uuid.getMostSignificantBits() != 0L || xuid == 0L) {
            // onComplete always runs on the main thread, even when nothing needs fetching.
            if (onComplete != null) Bukkit.getScheduler().runTask(plugin, onComplete);
            return;
        }
        String xuidStr = Long.toUnsignedString(xuid);
        CachedSkin existing = cache.get(xuidStr);
        if (existing != null && existing.isFresh()) {
            if (onComplete != null) Bukkit.getScheduler().runTask(plugin, onComplete);
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            CachedSkin skin = fetchFromGeyser(xuidStr);
            if (skin != null) cache.put(xuidStr, skin);
            // The callback runs whether the fetch succeeded or not, so GUI code must handle
            // getCachedSkinProfile returning null.
            if (onComplete != null) Bukkit.getScheduler().runTask(plugin, onComplete);
        });
    }

    /**
     * Minimal hand-rolled JSON field scanners for the shallow Geyser skin response.
     */
    private boolean extractJsonBoolean(String json, String key) {
        String needle = "\"" + key + "\"";
        int k = json.indexOf(needle);
        if (k < 0) return false;
        // Looks for the first colon after the key. A key that appears only as a value elsewhere
        // can match the wrong field.
        int colon = json.indexOf(':', k + needle.length());
        if (colon < 0) return false;
        int p = colon + 1;
        while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
        if (p + 4 > json.length()) return false;
        // The comparison ignores case; "true" followed by a letter or digit, such as "trueish",
        // does not count.
        return json.regionMatches(true, p, "true", 0, 4)
            && (p + 4 == json.length() || !Character.isLetterOrDigit(json.charAt(p + 4)));
    }

    private String extractJsonString(String json, String key) {
        String needle = "\"" + key + "\"";
        int k = json.indexOf(needle);
        if (k < 0) return null;
        int colon = json.indexOf(':', k + needle.length());
        if (colon < 0) return null;
        // Takes the first quote after the colon, so a non-string value (null or a number) is read
        // from the next quoted text in the body.
        int quote = json.indexOf('"', colon + 1);
        if (quote < 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = quote + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                sb.append(json.charAt(i + 1));
                i++;
            } else if (c == '"') {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        return null;
    }
}
