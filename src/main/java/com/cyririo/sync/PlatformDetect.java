package com.cyririo.sync;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * NovaSyncPlugin — Java vs. Bedrock Detection.
 *
 * Wraps Floodgate's public API via reflection so NovaSyncPlugin continues to work
 * on servers both with and without Floodgate installed — no hard compileOnly
 * dependency. When Floodgate is present, its API is used directly; otherwise a
 * name-prefix fallback (".PlayerName" — Floodgate's default config) is applied.
 */
public final class PlatformDetect {

    private PlatformDetect() {}

    private static volatile boolean floodgateProbed = false;
    private static volatile Object floodgateApi = null;             // org.geysermc.floodgate.api.FloodgateApi
    private static volatile Method isFloodgatePlayerMethod = null;  // isFloodgatePlayer(UUID) → boolean
    /**
     * Used only when the Floodgate API is absent. It may be replaced by the prefix from the
     * Floodgate plugin's config.
     */
    private static volatile String floodgatePrefix = ".";

    private static void probeFloodgateOnce() {
        // Double-checked locking. The volatile flag is written last, so readers who see true also
        // see the fields set before it.
        if (floodgateProbed) return;
        synchronized (PlatformDetect.class) {
            if (floodgateProbed) return;
            try {
                Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                Method getInstance = apiClass.getMethod("getInstance");
                floodgateApi = getInstance.invoke(null);
                isFloodgatePlayerMethod = apiClass.getMethod("isFloodgatePlayer", UUID.class);
            } catch (Throwable ignored) {
                // Floodgate not installed — name-prefix fallback active
            }
            // Optional: pull configured prefix from the Floodgate plugin config (best-effort)
            try {
                Plugin fp = Bukkit.getPluginManager().getPlugin("floodgate");
                if (fp != null && fp.getConfig() != null) {
                    String p = fp.getConfig().getString("username-prefix", ".");
                    // An empty configured prefix turns the name fallback off, because
                    // isBedrockByName returns false for an empty prefix.
                    if (p != null) floodgatePrefix = p;
                }
            } catch (Throwable ignored) {}
            // The probe runs once only. Floodgate loading later in startup is not detected
            // afterwards.
            floodgateProbed = true;
        }
    }

    /**
     * Returns true if this player is a Bedrock client connected via Floodgate/Geyser.
     * Uses Floodgate API if installed, otherwise falls back to username-prefix heuristic.
     */
    public static boolean isBedrock(Player player) {
        if (player == null) return false;
        probeFloodgateOnce();
        if (isFloodgatePlayerMethod != null && floodgateApi != null) {
            try {
                Object result = isFloodgatePlayerMethod.invoke(floodgateApi, player.getUniqueId());
                if (result instanceof Boolean) {
                    // An API answer, true or false, is final. The name check is reached only when
                    // the API is absent, fails, or returns a non-Boolean.
                    return (Boolean) result;
                }
            } catch (Throwable ignored) {}
        }
        // Fallback: Floodgate username prefix
        return isBedrockByName(player.getName());
    }

    /** UUID-only variant — used where the Player object is not available. */
    public static boolean isBedrock(UUID uuid) {
        if (uuid == null) return false;
        probeFloodgateOnce();
        if (isFloodgatePlayerMethod != null && floodgateApi != null) {
            try {
                Object result = isFloodgatePlayerMethod.invoke(floodgateApi, uuid);
                return result instanceof Boolean && (Boolean) result;
            } catch (Throwable ignored) {}
        }
        // Without the API there is no name to test, so a UUID alone is always reported as Java.
        return false;
    }

    public static boolean isBedrockByName(String name) {
        if (name == null || name.isEmpty()) return false;
        probeFloodgateOnce();
        String prefix = floodgatePrefix;
        if (prefix == null || prefix.isEmpty()) return false;
        return name.startsWith(prefix);
    }

    public static boolean isFloodgateInstalled() {
        probeFloodgateOnce();
        return floodgateApi != null && isFloodgatePlayerMethod != null;
    }

    public static String platformLabel(Player player) {
        return isBedrock(player) ? "bedrock" : "java";
    }

    public static String platformLabel(String name) {
        return isBedrockByName(name) ? "bedrock" : "java";
    }

    public static String floodgatePrefix() {
        probeFloodgateOnce();
        return floodgatePrefix;
    }
}
