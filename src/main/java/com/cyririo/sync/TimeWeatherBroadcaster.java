package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Catches admin time/weather changes and pushes a snapshot of the primary
 * world's time and weather to all peers via
 * {@code POST /api/peer/time-weather-override}.
 *
 * <p>Two triggers:
 * <ol>
 *   <li><b>Command-based</b>: player and console command events whose first
 *       token is a time/weather keyword schedule a push 3 ticks later.
 *   <li><b>Poll-watcher</b>: a 100 ms poll comparing the primary world's
 *       full time and weather to cached values, catching changes from any
 *       source. Forward jumps above 20 ticks or weather flips trigger a push.
 * </ol>
 *
 * <p>Only the primary world (the first loaded world) is tracked.
 */
public final class TimeWeatherBroadcaster implements Listener {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    /** Last-seen world-time of the primary world (worlds.get(0)) for polling alarm.
     *  -1 means "no baseline yet" — first poll seeds it without firing. */
    private long lastPrimaryWorldTime = -1;
    /** Last-seen weather state for the polling alarm. */
    private String lastPrimaryWeather = "";

    public TimeWeatherBroadcaster(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    /**
     * Starts the 100 ms (2-tick) poll-watcher, catching changes that don't
     * come through a command event.
     */
    public void startPollWatcher() {
        Bukkit.getScheduler().scheduleSyncRepeatingTask(
            plugin, this::pollWorldState, 100L, 2L);
        plugin.getLogger().info(
            "[TimeWeatherBroadcaster] Poll watcher active — detects admin " +
            "time/weather jumps every 100 ms");
    }

    /**
     * Polls the primary world for a meaningful state change. Triggers a
     * broadcast on forward time jumps of more than 20 ticks or any
     * weather-state flip (clear/rain/thunder).
     *
     * <p>Anti-echo guards:
     * <ul>
     *   <li><b>Override window</b>: skip if a local override or a remote
     *       apply happened within the last 2s, so an override we just
     *       received or sent is not seen as a new change.</li>
     *   <li><b>Backward-delta suppression</b>: a negative time delta is
     *       treated as drift-correction from {@link TimeWeatherSync}, not an
     *       admin change, and is only logged.</li>
     * </ul>
     */
    private void pollWorldState() {
        // Honor the feature toggles.
        if (network == null || !network.isEnabled()) return;
        // Any throwable is swallowed so one bad poll cannot cancel the repeating task.
        try {
            List<World> worlds = Bukkit.getWorlds();
            if (worlds.isEmpty()) return;
            // Use worlds.get(0) as the primary world for poll-state.
            World primary = worlds.get(0);

            // Full time keeps increasing across days, so a forward delta measures elapsed ticks
            // and is not wrapped per day.
            long now = primary.getFullTime();
            String weatherNow = weatherOf(primary);

            // Override-window check: if an override was sent or a peer
            // value applied recently (~2s), suppress broadcasts.
            long nowMs = System.currentTimeMillis();
            // A timestamp of 0 means never set; the > 0 checks below stop that from being read as
            // a very old event.
            long msSinceLocal = nowMs - TimeWeatherSync.lastLocalOverrideAt;
            long msSinceRemote = nowMs - TimeWeatherSync.lastRemoteApplyAt;
            long suppressWindowMs = 2000L;
            boolean suppressLocal = TimeWeatherSync.lastLocalOverrideAt > 0
                && msSinceLocal < suppressWindowMs;
            boolean suppressRemote = TimeWeatherSync.lastRemoteApplyAt > 0
                && msSinceRemote < suppressWindowMs;
            // The cache is refreshed even while suppressed; otherwise the first poll after the
            // window would see the whole jump and rebroadcast it.
            if (suppressLocal || suppressRemote) {
                // Still update the cache so post-window polls don't see
                // a giant delta and broadcast it.
                lastPrimaryWorldTime = now;
                lastPrimaryWeather = weatherNow;
                return;
            }

            // The first poll only stores a baseline, so startup never broadcasts.
            if (lastPrimaryWorldTime < 0) { lastPrimaryWorldTime = now; lastPrimaryWeather = weatherNow; return; }

            long delta = now - lastPrimaryWorldTime;
            // The poll runs every 2 ticks, so normal progress adds about 2 per poll and only a
            // jump of more than 20 ticks counts as an admin change.
            boolean timeJump = delta > 20L;
            boolean weatherChanged = !lastPrimaryWeather.equals(weatherNow);

            if (!timeJump && !weatherChanged) {
                // A backward jump is taken as drift-correction applied from
                // a peer; broadcasting it back would cascade.
                if (delta < 0L) {
                    plugin.getLogger().info(
                        "[TimeWeatherBroadcaster] Poll saw backward delta ("
                        + lastPrimaryWorldTime + "→" + now + ", delta=" + delta
                        + ") — suppressing broadcast (drift-correction echo)");
                }
            } else {
                plugin.getLogger().info(
                    "[TimeWeatherBroadcaster] Poll detected "
                    + (timeJump ? "time jump (" + lastPrimaryWorldTime + "→" + now + ", delta=" + delta + ")" : "")
                    + (timeJump && weatherChanged ? " + " : "")
                    + (weatherChanged ? "weather change (" + lastPrimaryWeather + "→" + weatherNow + ")" : "")
                    + " — broadcasting to peers");
                captureAndBroadcast();
            }
            lastPrimaryWorldTime = now;
            lastPrimaryWeather = weatherNow;
        } catch (Throwable ignored) {
            // Failures are ignored; the next poll continues.
        }
    }

    /** The world's weather as sent to peers: "thunder", "rain" or "clear". */
    private static String weatherOf(World world) {
        return world.isThundering() ? "thunder" : world.hasStorm() ? "rain" : "clear";
    }

    /** Player command hook; the push itself is delayed so the command has
     *  applied before the world is read. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // MONITOR priority skips cancelled commands, and a player's command is only scheduled
        // once the primary world has actually changed, so refused commands push nothing.
        plugin.getLogger().info("[TimeWeatherBroadcaster] onPlayerCommand fired: " + event.getMessage());
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) return;
        World primary = worlds.get(0);
        long timeBefore = primary.getFullTime();
        String weatherBefore = weatherOf(primary);
        String message = event.getMessage();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            long delta = primary.getFullTime() - timeBefore;
            String weatherAfter = weatherOf(primary);
            if (delta < 0L || delta > 20L || !weatherBefore.equals(weatherAfter)) {
                maybeSchedule(message);
            }
        }, 1L);
    }

    /** Server-side equivalent — catches commands typed in the console. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        plugin.getLogger().info("[TimeWeatherBroadcaster] onServerCommand fired: " + event.getCommand());
        maybeSchedule(event.getCommand());
    }

    /** Entry point for commands observed outside the event handlers. */
    public void maybeScheduleExternal(String raw) {
        maybeSchedule(raw);
    }

    /** Schedules a delayed snapshot capture if the command's root verb
     *  matches one of the time/weather keywords. The 3-tick delay lets the
     *  command mutate the world before we read getFullTime() /
     *  isThundering() — without it we'd broadcast the pre-command value.
     *
     *  Handles namespace prefixes (e.g. minecraft:time) by stripping
     *  anything before the colon. */
    private void maybeSchedule(String raw) {
        if (raw == null) return;
        String cmd = raw.startsWith("/") ? raw.substring(1) : raw;
        // Only the first whitespace-separated token is examined; an empty command yields an empty
        // head, which matches no keyword.
        String head = cmd.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        // Strip namespace prefix if present (e.g. "minecraft:time" → "time").
        int colon = head.indexOf(':');
        // Everything up to the first colon is dropped, so "minecraft:time" and "time" are treated
        // alike.
        if (colon >= 0) head = head.substring(colon + 1);

        // Time/weather command keywords worth scheduling for.
        boolean recognized = head.equals("time") || head.equals("weather")
            || head.equals("day") || head.equals("night") || head.equals("daylock")
            || head.equals("thunder") || head.equals("rain");
        if (!recognized) {
            plugin.getLogger().info(
                "[TimeWeatherBroadcaster] maybeSchedule: '" + head
                + "' is not a time/weather command, skipping");
            return;
        }
        plugin.getLogger().info(
            "[TimeWeatherBroadcaster] maybeSchedule: '" + head
            + "' matches, scheduling captureAndBroadcast in 3 ticks");
        // 3-tick delay (≈150 ms) lets the command apply.
        Bukkit.getScheduler().runTaskLater(plugin, this::captureAndBroadcast, 3L);
    }

    /** Capture the primary world's time + weather, build the JSON
     *  payload and broadcast it to all peers. Any failure is logged as a
     *  warning instead of propagating to the scheduler.
     *
     *  <p>The rain, thunder and clear-weather durations (ticks remaining)
     *  are sent along so receivers can keep the same timers. */
    private void captureAndBroadcast() {
        try {
            plugin.getLogger().info("[TimeWeatherBroadcaster] captureAndBroadcast() firing");
            // These are checked again here because the push runs 3 ticks after scheduling and the
            // state may have changed in between.
            if (network == null || !network.isEnabled()) {
                plugin.getLogger().info("[TimeWeatherBroadcaster] Network disabled, skipping broadcast");
                return;
            }
            if (!plugin.isCrossServerEnabled()) {
                plugin.getLogger().info("[TimeWeatherBroadcaster] Cross-server OFF, skipping broadcast");
                return;
            }
            List<World> worlds = Bukkit.getWorlds();
            if (worlds.isEmpty()) {
                plugin.getLogger().info("[TimeWeatherBroadcaster] No worlds loaded, skipping");
                return;
            }
            World primary = worlds.get(0);
            long fullTime = primary.getFullTime();
            String weather = weatherOf(primary);

            // Capture the active duration timers; a failing getter leaves 0.
            int weatherDuration = 0;
            int thunderDuration = 0;
            int clearDuration = 0;
            // Each duration is read on its own, so one failing getter leaves only that field at 0.
            try { weatherDuration = primary.getWeatherDuration(); } catch (Throwable ignored) {}
            try { thunderDuration = primary.getThunderDuration(); } catch (Throwable ignored) {}
            try { clearDuration = primary.getClearWeatherDuration(); } catch (Throwable ignored) {}

            // Schema: {"time":<long>,"weather":"clear|rain|thunder",
            //          "weatherDuration":<int>,"thunderDuration":<int>,
            //          "clearDuration":<int>,"origin":"<region>"}
            String payload = "{\"time\":" + fullTime
                + ",\"weather\":\"" + weather
                + "\",\"weatherDuration\":" + weatherDuration
                + ",\"thunderDuration\":" + thunderDuration
                + ",\"clearDuration\":" + clearDuration
                + ",\"origin\":\"" + StringEscape.json(network.getRegion() != null ? network.getRegion() : "") + "\"}";
            List<NetworkManager.Peer> peers = network.getPeers();
            int peerCount = peers.size();
            if (peerCount == 0) {
                plugin.getLogger().info(
                    "[TimeWeatherBroadcaster] Captured time=" + fullTime
                    + " weather=" + weather + " but no peers to broadcast to (grace window still armed)");
            } else {
                PeerClient.broadcastPost(peers,
                    network.getNetworkKey(),
                    "/api/peer/time-weather-override",
                    payload);
                plugin.getLogger().info(
                    "[TimeWeatherBroadcaster] Pushed time=" + fullTime
                    + " weather=" + weather
                    + " to " + peerCount + " peer(s) — 5 min grace armed");
            }

            // (Re)arm the local grace window so the sync loop doesn't
            // second-guess what we just captured.
            TimeWeatherSync.lastLocalOverrideAt = System.currentTimeMillis();
        } catch (Throwable t) {
            plugin.getLogger().warning("[TimeWeatherBroadcaster] captureAndBroadcast failed: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

}
