package com.cyririo.sync.nms;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.cyririo.sync.CertPinHelper;
import com.cyririo.sync.NovaSyncPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process cache for {@link GameProfile} instances that carry skin
 * textures for ghost players spawned by the sync plugin.
 *
 * <p>The client only renders a player's actual skin when the
 * {@link GameProfile} attached to the spawned entity contains a
 * {@code textures} property; otherwise the default skin is shown.</p>
 *
 * <ol>
 *   <li>{@link SkinProfileCache#recordPushedProfile} caches origin-pushed
 *       texture fields by UUID.</li>
 *   <li>{@link SkinProfileCache#buildProfileWithTextures} builds a
 *       {@code GameProfile} with the textures attached.</li>
 *   <li>{@link SkinProfileCache#fetchGameProfileWithSkin} prefers pushed
 *       textures and otherwise fetches a signed profile from
 *       {@code sessionserver.mojang.com}.</li>
 * </ol>
 *
 * <p>Profile construction uses reflection so it works with both the
 * {@code PropertyMap} constructor API and the older
 * {@code GameProfile(uuid, name)} plus properties accessor; all failures
 * are soft (return null).</p>
 */
public final class SkinProfileCache {

    private SkinProfileCache() {}

    /** uuid -> GameProfile with textures attached. */
    private static final Map<UUID, GameProfile> uuidSkinCache = new ConcurrentHashMap<>();
    /** uuid -> String[] { textureValue(base64), textureSignature(base64) } as pushed by origin. */
    public static final Map<UUID, String[]> pushedTextures = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------
    // Origin-pushed profile
    // ------------------------------------------------------------------

    /**
     * Cache the origin-pushed textures so they can be attached when the
     * matching entity spawns.
     */
    public static void recordPushedProfile(UUID uuid, String name,
                                           String texValue, String texSig) {
        // Entries with no texture value are ignored; a missing signature is stored as an empty
        // string.
        if (uuid == null || texValue == null || texValue.isEmpty()) return;
        pushedTextures.put(uuid, new String[]{texValue, texSig != null ? texSig : ""});
        // Invalidate the cached profile for this uuid so the pushed texture wins.
        uuidSkinCache.remove(uuid);
    }

    /**
     * Build a {@link GameProfile} for the ghost carrying the given textures.
     *
     * <p>Returns null when the input is missing or building fails.</p>
     */
    public static GameProfile buildProfileWithTextures(
            UUID uuid, String name,
            String texValue, String texSig,
            NovaSyncPlugin plugin) {
        if (uuid == null || texValue == null || texValue.isEmpty()) {
            return null;
        }
        try {
            Property prop;
            // An empty signature yields an unsigned property, which is how the empty-string
            // placeholder from recordPushedProfile is handled.
            if (texSig != null && !texSig.isEmpty()) {
                prop = new Property("textures", texValue, texSig);
            } else {
                prop = new Property("textures", texValue);
            }

            GameProfile profile;

            // Try first: new GameProfile(uuid, name, PropertyMap)
            try {
                // The PropertyMap constructor path is tried first via reflection so the class
                // compiles against either authlib API.
                Class<?> mutMapClass = Class.forName(
                    "io.papermc.paper.profile.MutablePropertyMap");
                PropertyMap mutMap = (PropertyMap) mutMapClass
                    .getDeclaredConstructor().newInstance();
                mutMap.put("textures", prop);
                Constructor<GameProfile> ctor = GameProfile.class
                    .getConstructor(UUID.class, String.class, PropertyMap.class);
                profile = ctor.newInstance(uuid, name != null ? name : "", mutMap);
            } catch (ClassNotFoundException | NoSuchMethodException noMut) {
                // Fall back to new GameProfile(uuid, name) and put into its properties.
                profile = new GameProfile(uuid, name != null ? name : "");
                // Older API: properties are mutated on the profile; the accessor is getProperties
                // or, failing that, properties.
                PropertyMap props = null;
                try {
                    Method m = GameProfile.class.getMethod("getProperties");
                    props = (PropertyMap) m.invoke(profile);
                } catch (NoSuchMethodException nsme) {
                    Method m = GameProfile.class.getMethod("properties");
                    props = (PropertyMap) m.invoke(profile);
                }
                if (props != null) props.put("textures", prop);
            }
            return profile;
        } catch (Throwable t) {
            plugin.getLogger().warning(
                "[SkinProfileCache] buildProfileWithTextures failed for " + name +
                ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------
    // HTTP fetch fallback
    // ------------------------------------------------------------------

    /**
     * Fetch a {@link GameProfile} with populated textures, preferring
     * origin-pushed textures and otherwise Mojang's session server.
     *
     * Parses the JSON response manually to avoid a JSON dependency.
     * Results, including fallbacks, are cached per-uuid.
     */
    public static GameProfile fetchGameProfileWithSkin(
            UUID uuid, String name, NovaSyncPlugin plugin) {
        // Any cached profile, including a texture-less fallback, short-circuits the HTTP call;
        // only recordPushedProfile clears an entry.
        GameProfile cached = uuidSkinCache.get(uuid);
        if (cached != null) return cached;

        // 1. Prefer origin-pushed textures.
        String[] pushed = pushedTextures.get(uuid);
        // pushed[0] is checked again because pushedTextures is public and may be filled without
        // recordPushedProfile.
        if (pushed != null && pushed[0] != null && !pushed[0].isEmpty()) {
            GameProfile profile = buildProfileWithTextures(
                uuid, name, pushed[0], pushed[1], plugin);
            if (profile != null) {
                uuidSkinCache.put(uuid, profile);
                plugin.getLogger().info("[SkinProfileCache] Using origin-pushed " +
                    "profile for " + name + " (texlen=" + pushed[0].length() + ")");
                return profile;
            }
            plugin.getLogger().warning("[SkinProfileCache] Origin-pushed profile " +
                "for " + name + " failed to build — falling through to Mojang HTTP");
        }

        // 2. Mojang HTTP fetch fallback.
        String hexUuid = uuid.toString().replace("-", "");
        // Sessionserver expects the UUID without dashes, e.g. 069a79f4-44e9-4726-a5be-fca90e38aaf5
        // becomes 069a79f444e94726a5befca90e38aaf5.
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(
                "https://sessionserver.mojang.com/session/minecraft/profile/"
                + hexUuid + "?unsigned=false").toURL();
            // unsigned=false asks for the signature too, which clients need to accept the
            // textures.
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            // Both timeouts bound a blocking call, so the whole fetch waits at most about 8
            // seconds plus connection setup.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin-SkinFetch/1.0");

            int code = conn.getResponseCode();
            // Non-200 responses are cached as a plain profile, so that UUID is not retried until
            // pushed textures replace it.
            if (code != 200) {
                plugin.getLogger().info("[SkinProfileCache] Mojang profile HTTP " +
                    code + " for " + name + " — ghost will render as Steve");
                GameProfile fallback = new GameProfile(uuid, name);
                uuidSkinCache.put(uuid, fallback);
                return fallback;
            }

            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) body.append(line);
            }

            String json = body.toString();
            // Manual extraction of the "textures" property:
            //   "properties":[{"name":"textures","value":"base64==",
            //                  "signature":"base64=="}]}
            String texValue = null;
            String texSig   = null;
            int propsIdx = json.indexOf("\"properties\"");
            if (propsIdx >= 0) {
                int texIdx = json.indexOf("\"name\":\"textures\"", propsIdx);
                if (texIdx >= 0) {
                    int valueKey = json.indexOf("\"value\"", texIdx);
                    if (valueKey >= 0) {
                        // Offset 7 is the length of "\"value\"", so the search starts after the
                        // key and the next quote opens the value.
                        int q1 = json.indexOf('"', valueKey + 7) + 1;
                        int q2 = json.indexOf('"', q1);
                        // The value ends at the next quote; base64 contains no quotes, so no
                        // escape handling is needed here.
                        if (q2 > q1) texValue = json.substring(q1, q2);
                    }
                    int sigKey = json.indexOf("\"signature\"", texIdx);
                    if (sigKey >= 0) {
                        // Offset 11 is the length of "\"signature\"", skipping the key the same
                        // way.
                        int q1 = json.indexOf('"', sigKey + 11) + 1;
                        int q2 = json.indexOf('"', q1);
                        if (q2 > q1) texSig = json.substring(q1, q2);
                    }
                }
            }

            if (texValue == null || texValue.isEmpty()) {
                plugin.getLogger().info("[SkinProfileCache] No textures in Mojang " +
                    "response for " + name + " — ghost will render as Steve");
                GameProfile fallback = new GameProfile(uuid, name);
                uuidSkinCache.put(uuid, fallback);
                return fallback;
            }

            GameProfile profile = buildProfileWithTextures(
                uuid, name, texValue, texSig, plugin);
            if (profile == null) {
                GameProfile fallback = new GameProfile(uuid, name);
                uuidSkinCache.put(uuid, fallback);
                return fallback;
            }
            uuidSkinCache.put(uuid, profile);
            plugin.getLogger().info("[SkinProfileCache] Fetched Mojang skin for " +
                name + " (" + uuid + ")");
            return profile;
        } catch (Throwable e) {
            plugin.getLogger().info("[SkinProfileCache] Skin fetch failed for " +
                name + ": " + e.getMessage());
            GameProfile fallback = new GameProfile(uuid, name);
            uuidSkinCache.put(uuid, fallback);
            return fallback;
        } finally {
            // Disconnect runs on every path, including the early returns above.
            if (conn != null) conn.disconnect();
        }
    }
}
