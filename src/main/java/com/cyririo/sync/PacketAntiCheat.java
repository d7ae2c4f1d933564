/*
 * Watches plugin-message traffic for each player. processPacket first runs checkFlood, which
 * counts messages in one-second windows; once enough consecutive windows exceed the limit, it
 * raises an alert and schedules a kick. Otherwise it flags channels outside the accepted list.
 * Every alert passes through firePacketAlert, which drops repeats of the same type for that player
 * within ten seconds, then logs, messages ops and holders of the alert permission, and stores the
 * alert asynchronously when a database manager exists. Settings are read once in the constructor,
 * and the three per-player maps are cleared on quit.
 */
package com.cyririo.sync;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * NovaAC Packet-Level Anti-Cheat
 *
 * Analyzes Plugin Message (plugin channel) traffic per player.
 *
 * Detection vectors:
 *   1. Unknown plugin channels    → data sent on a channel outside the allowed set
 *   2. Packet rate anomalies      → Abnormally high sustained packet rates (kick)
 */
public class PacketAntiCheat implements Listener {

    private final NovaSyncPlugin plugin;
    private final AntiCheat antiCheat;

    private boolean enabled;
    private int globalPacketRateLimit;
    private int floodSustainSeconds;
    private boolean illegalChannelEnabled;

    // Per-player packet counting for rate anomaly detection
    private final Map<UUID, long[]> globalPacketRate = new ConcurrentHashMap<>();
    /**
     * Number of consecutive closed windows over the limit; it is removed as soon as a window
     * closes at or under the limit.
     */
    private final Map<UUID, Integer> floodStreak = new ConcurrentHashMap<>();

    // Plugin channels that are always accepted
    private static final Set<String> KNOWN_CHANNELS = Set.of(
        "minecraft:brand",
        "minecraft:register",
        "minecraft:unregister",
        "bungeecord:main",
        "velocity:player_info"
    );

    // Dedup log
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();
    /**
     * Alerts of the same type for the same player that arrive within this gap are dropped, not
     * queued.
     */
    private static final long COOLDOWN_MS = 10_000;

    public PacketAntiCheat(NovaSyncPlugin plugin, AntiCheat antiCheat) {
        this.plugin = plugin;
        this.antiCheat = antiCheat;
        loadConfig();
    }

    private void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("packet-anticheat.enabled", true);
        // A window counts as flooding only when its count is strictly greater than this value.
        this.globalPacketRateLimit = plugin.getConfig().getInt("packet-anticheat.global-rate-limit", 100);
        this.floodSustainSeconds = plugin.getConfig().getInt("packet-anticheat.flood-sustain-seconds", 3);
        this.illegalChannelEnabled = plugin.getConfig().getBoolean(
            "packet-anticheat.illegal-channel-check", true
        );
    }

    /**
     * Called from a plugin message channel listener when a player sends a
     * plugin message. Returns true if a sustained packet flood was detected
     * (the player is then kicked).
     */
    public boolean processPacket(String channel, Player player, byte[] data) {
        if (!enabled || player == null) return false;

        UUID uuid = player.getUniqueId();

        // Rate tracking
        if (checkFlood(uuid, player)) return true;

        // Channel check
        if (illegalChannelEnabled && !isKnownChannel(channel)) {
            firePacketAlert(player, "IllegalChannel",
                "sent data on unknown channel: " + channel, "MEDIUM");
        }

        return false;
    }

    private boolean checkFlood(UUID uuid, Player player) {
        long now = System.currentTimeMillis();
        // window[0] holds the start time of the current window and window[1] its message count. A
        // player's first message creates the window with count 0, and because now minus now is 0
        // it falls through to the increment below, giving 1.
        long[] window = globalPacketRate.computeIfAbsent(uuid,
            k -> new long[]{now, 0});
        // A window's count is judged only when a later message arrives at least a second after the
        // window began; that message then opens a new window with count 1. With limit 100 and 3
        // sustain seconds, three consecutive closed windows of 150 raise the streak to 3 and
        // trigger the kick, while a window of 80 in between resets the streak.
        if (now - window[0] >= 1000) {
            int lastCount = (int) window[1];
            window[0] = now;
            window[1] = 1;
            if (lastCount > globalPacketRateLimit) {
                int streak = floodStreak.merge(uuid, 1, Integer::sum);
                if (streak >= floodSustainSeconds) {
                    firePacketAlert(player, "PacketFlood",
                        lastCount + " packets/sec sustained for " + streak + "s", "HIGH");
                    // Kick
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) {
                            player.kick(Component.text("[NovaAC] Connection terminated: packet flood detected")
                                .color(NamedTextColor.RED));
                        }
                    });
                    // Returning true skips the channel check for this message.
                    return true;
                }
            } else {
                floodStreak.remove(uuid);
            }
        } else {
            window[1]++;
        }
        return false;
    }

    private boolean isKnownChannel(String channel) {
        // Exact matches are checked first, then whole namespaces; anything else is reported as
        // IllegalChannel.
        if (KNOWN_CHANNELS.contains(channel)) return true;
        // minecraft: namespaced channels are always allowed
        if (channel.startsWith("minecraft:")) return true;
        // paper: namespaced channels (Paper internal)
        if (channel.startsWith("paper:")) return true;
        // Common plugin channels
        if (channel.startsWith("luckperms:")) return true;
        if (channel.startsWith("coreprotect:")) return true;
        if (channel.startsWith("spark:")) return true;
        return false;
    }

    private void firePacketAlert(Player player, String type, String evidence, String severity) {
        UUID uuid = player.getUniqueId();
        String fullType = "Packet:" + type;

        Map<String, Long> playerCooldowns = cooldowns.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        Long last = playerCooldowns.get(fullType);
        // The key includes the "Packet:" prefix and the type, so a flood alert and a channel alert
        // for the same player do not suppress each other.
        if (last != null && now - last < COOLDOWN_MS) return;
        playerCooldowns.put(fullType, now);

        plugin.getLogger().warning("[NovaAC-Packet] " + type + ": " + player.getName() + " " + evidence);

        String adminMsg = "§c[NovaAC] §d" + type + ": §f" + player.getName() + " §7" + evidence;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission("nova.anticheat.alerts")) {
                p.sendMessage(adminMsg);
            }
        }

        // The database write runs as an async task with the fixed values 1 and "MONITOR".
        if (plugin.getDatabaseManager() != null) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                plugin.getDatabaseManager().logAnticheatAlert(
                    player.getName(), fullType, evidence, severity, 1, "MONITOR"));
        }
    }

    // === Event cleanup ===

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        globalPacketRate.remove(uuid);
        floodStreak.remove(uuid);
        cooldowns.remove(uuid);
    }

    public boolean isEnabled() { return enabled; }
}
