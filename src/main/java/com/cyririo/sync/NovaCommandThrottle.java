package com.cyririo.sync;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.BroadcastMessageEvent;

/**
 * Throttles high-frequency Nova-generated commands (/damage, /fill,
 * /summon, /setblock, /give, /effect) so a burst of commands is rate-limited
 * per player. Also intercepts the "Applied N damage" broadcast shortly after a
 * throttled-through /damage to suppress chat spam.
 *
 * Behaviour:
 *   - Pattern-matches the Nova-style ranged-damage shape (`/damage @e[...,distance=..N]`).
 *   - One per-player gate shared by all matched commands (default: 4/sec).
 *   - Suppresses the broadcast for ~100 ms after a /damage execution.
 */
public final class NovaCommandThrottle implements Listener {

    // Patterns for Nova-style /damage selectors (ranged AoE)
    private static final Pattern NOVA_DAMAGE_PATTERN = Pattern.compile(
        "^/damage\\s+@e\\[.*distance=\\.\\.\\d"
    );

    // Pattern for the broadcast that /damage emits
    private static final Pattern BROADCAST_DAMAGE_PATTERN = Pattern.compile(
        "Applied\\s+[\\d.]+\\s+damage\\s+to"
    );

    // Other high-frequency Nova command prefixes
    private static final String[] NOVA_CMD_PREFIXES = {
        "/fill ", "/setblock ", "/give @s ", "/summon ", "/effect "
    };

    /**
     * Config is read once in the constructor; changing it needs a new instance.
     */
    private final NovaSyncPlugin plugin;
    private final boolean enabled;
    private final long cooldownMs;
    /**
     * Keyed by player UUID and only cleared by cleanup(), so it grows with the number of distinct
     * players.
     */
    private final Map<UUID, Long> lastCommandTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastDebugLog = new ConcurrentHashMap<>();

    // Timestamp when the last Nova /damage execution happened — used to suppress
    // its broadcast.
    private volatile long lastDamageExecMs = 0L;

    public NovaCommandThrottle(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        // Master switch — `command-throttle` takes precedence, the legacy
        // `damage-command-throttle` key is used as fallback.
        this.enabled = plugin.getConfig().getBoolean(
            "command-throttle.enabled",
            plugin.getConfig().getBoolean("damage-command-throttle.enabled", true));
        int maxPerSec = plugin.getConfig().getInt(
            "command-throttle.max-per-second",
            plugin.getConfig().getInt("damage-command-throttle.max-per-second", 4));
        // Integer division: 4/sec gives 250 ms, 3/sec gives 333 ms, and over 1000/sec gives 0 ms,
        // which turns throttling off. Zero or negative falls back to 250 ms.
        this.cooldownMs = maxPerSec > 0 ? (1000L / maxPerSec) : 250L;

        if (enabled) {
            plugin.getLogger().fine(
                "[CommandThrottle] Active — max " + maxPerSec + "/sec (" + cooldownMs
                + "ms cooldown) — covers /damage, /fill, /setblock, /give, /summon, /effect");
        } else {
            plugin.getLogger().fine("[CommandThrottle] Disabled via config");
        }
    }

    // LOWEST priority so throttled commands are cancelled before other
    // listeners process them.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!enabled) return;
        String msg = event.getMessage();
        if (msg == null) return;

        // Detect whether this is a Nova command and whether it's a damage cmd
        boolean isNovaCommand = false;
        boolean isDamage = false;
        // The startsWith test is a cheap pre-filter before the regex. The regex only needs
        // "distance=.." followed by a digit, so any /damage @e with such a range counts.
        if (msg.startsWith("/damage ") && NOVA_DAMAGE_PATTERN.matcher(msg).find()) {
            isNovaCommand = true;
            isDamage = true;
        }
        if (!isNovaCommand) {
            // Prefixes include the trailing space, so "/fill" alone or "/fillx" doesn't match.
            // "/give" matches only the @s form.
            for (String prefix : NOVA_CMD_PREFIXES) {
                if (msg.startsWith(prefix)) { isNovaCommand = true; break; }
            }
        }
        if (!isNovaCommand) return;

        UUID playerId = event.getPlayer().getUniqueId();
        long now = System.currentTimeMillis();
        Long lastTime = lastCommandTime.get(playerId);
        // Dropped commands don't update the timestamp, so a steady flood still lets one command
        // through per cooldown window.
        if (lastTime != null && (now - lastTime) < cooldownMs) {
            event.setCancelled(true);
            // Rate-limit the throttle log itself (once per 5s per player so logs
            // don't become noisier than the spam we're trying to suppress)
            Long lastLog = lastDebugLog.get(playerId);
            if (lastLog == null || now - lastLog >= 5000) {
                lastDebugLog.put(playerId, now);
                String shortCmd = msg.length() > 60 ? msg.substring(0, 60) + "..." : msg;
                plugin.getLogger().info("[CommandThrottle] dropped " + shortCmd
                    + " from " + event.getPlayer().getName() + " (rate-limit, build-burst)");
            }
            return;
        }
        lastCommandTime.put(playerId, now);
        // Only /damage commands that got through open the broadcast-suppression window.
        if (isDamage) lastDamageExecMs = now;
    }

    /**
     * Suppress the "Applied N damage to ..." broadcast emitted by /damage.
     * Acts on BroadcastMessageEvent so it fires only for server-wide broadcasts.
     *
     * The window is short (100 ms after a damage execution) to avoid
     * swallowing legitimate broadcasts from other plugins.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBroadcast(BroadcastMessageEvent event) {
        if (!enabled) return;
        long now = System.currentTimeMillis();
        // Only suppress for ~100 ms after a Nova /damage execution
        if ((now - lastDamageExecMs) > 100) return;

        String msg = event.getMessage();
        if (msg != null && BROADCAST_DAMAGE_PATTERN.matcher(msg).find()) {
            event.setCancelled(true);
        }
    }

    /**
     * Does not reset lastDamageExecMs.
     */
    public void cleanup() {
        lastCommandTime.clear();
        lastDebugLog.clear();
    }
}
