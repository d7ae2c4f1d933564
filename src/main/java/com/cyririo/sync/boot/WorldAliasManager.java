package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Maps remote world names to server-local world names, in both directions.
 *
 * <p>{@link #resolveWorld} first tries {@link Bukkit#getWorld(String)} with
 * the exact remote name, then consults the alias map, then falls back to an
 * environment-based guess (overworld/nether/end). Returns null if no match
 * exists.
 */
public final class WorldAliasManager {
    private final NovaSyncPlugin plugin;
    /**
     * Concurrent map so lookups stay consistent while loadAliases clears and rebuilds it; a lookup
     * during a rebuild may see a partial map.
     */
    private final Map<String, String> aliases = new ConcurrentHashMap<>();

    public WorldAliasManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolve a remote world name to a local World object.
     * Uses the alias map if the name doesn't match a local world.
     * Returns null if no matching world exists on this server.
     */
    public World resolveWorld(String remoteName) {
        // Null or empty names return null before the environment guess, so they never match an
        // arbitrary world.
        if (remoteName == null || remoteName.isEmpty()) return null;

        // Direct match first
        World w = Bukkit.getWorld(remoteName);
        if (w != null) return w;

        // Try alias
        String aliased = aliases.get(remoteName);
        if (aliased != null) {
            w = Bukkit.getWorld(aliased);
            if (w != null) return w;
        }

        // Last resort: first loaded world with the environment guessed from the name
        World.Environment env = guessEnvironment(remoteName);
        // Returns the first world in Bukkit.getWorlds order with that environment; any name
        // without a nether/end suffix matches the first NORMAL world, so this rarely yields null.
        for (World candidate : Bukkit.getWorlds()) {
            if (candidate.getEnvironment() == env) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Convert a remote world name to the local name for this server.
     * Returns the name as-is if no world resolves.
     */
    public String resolveWorldName(String remoteName) {
        World w = resolveWorld(remoteName);
        return w != null ? w.getName() : remoteName;
    }

    private static World.Environment guessEnvironment(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Case-insensitive: "Lobby_The_End" maps to THE_END. Plain "nether" or "end" without an
        // underscore prefix falls through to NORMAL.
        if (lower.endsWith("_the_end") || lower.equals("the_end")) return World.Environment.THE_END;
        if (lower.endsWith("_nether") || lower.equals("the_nether")) return World.Environment.NETHER;
        return World.Environment.NORMAL;
    }

    /**
     * Builds the alias map from config and from the standard names of the
     * loaded worlds. Call after worlds are loaded.
     */
    public void loadAliases() {
        // Clears first so removed config entries do not survive a reload.
        aliases.clear();

        // Load from config: network.world-aliases
        // Format: remote-name: local-name (stored both ways)
        if (plugin.getConfig().isConfigurationSection("network.world-aliases")) {
            ConfigurationSection section =
                    plugin.getConfig().getConfigurationSection("network.world-aliases");
            for (String key : section.getKeys(false)) {
                String value = section.getString(key, "");
                if (!value.isEmpty()) {
                    aliases.put(key, value);
                    // Stored in both directions; a later config entry can overwrite an earlier one
                    // that shares a name.
                    aliases.put(value, key);
                }
            }
        }

        // Auto-detect standard mappings among loaded worlds
        List<World> worlds = Bukkit.getWorlds();
        for (World w : worlds) {
            String localName = w.getName();
            String standard = switch (w.getEnvironment()) {
                case NORMAL -> "world";
                case NETHER -> "world_nether";
                case THE_END -> "world_the_end";
                default -> null;
            };
            // With several worlds of one environment, putIfAbsent keeps the first mapping, and
            // config entries always win over these.
            if (standard != null && !standard.equals(localName)) {
                aliases.putIfAbsent(standard, localName);
                aliases.putIfAbsent(localName, standard);
            }
        }

        if (!aliases.isEmpty()) {
            plugin.getLogger().info("[WorldAlias] Loaded " + aliases.size() + " world-name aliases: " + aliases);
        }
    }
}
