package com.cyririo.sync;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Cross-server world time + weather synchronization.
 *
 * <p>Each run elects a leader among recently seen peers: the peer with the
 * most recent admin override (within the last hour) wins; without one, the
 * peer with the lowest node id (below our own) wins. All local worlds then
 * follow the leader's full time (when drift exceeds
 * {@link #DRIFT_THRESHOLD_TICKS}) and its weather state (clear, rain or
 * thunder).
 *
 * <p>Gated by {@code network.time-weather-sync.enabled} in config.yml
 * (default true), the network being enabled, and
 * {@link NovaSyncPlugin#isCrossServerEnabled()}.
 */
public final class TimeWeatherSync implements Runnable {

    /** Local drift threshold (in ticks) below which time is not corrected. */
    private static final long DRIFT_THRESHOLD_TICKS = 100L;

    /** Timestamp of the last local time/weather override. Public so
     *  {@link TimeWeatherBroadcaster} can read and set it. */
    public static volatile long lastLocalOverrideAt = 0L;

    /** Timestamp of the last time a leader's state was applied locally;
     *  guards against echoing that change back as a new local change. */
    public static volatile long lastRemoteApplyAt = 0L;
    /**
     * Longer than the 2 s poll window, so the sync loop stays paused after a local change while
     * peers pick up the push.
     */
    private static final long POST_OVERRIDE_GRACE_MS = 30_000L;  // 30s grace window after a local override

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    public TimeWeatherSync(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    /** Whether sync is enabled by config, network and cross-server state. */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("network.time-weather-sync.enabled", true)
            && network.isEnabled()
            && plugin.isCrossServerEnabled();
    }

    @Override
    public void run() {
        if (!isEnabled()) return;
        // Skip while a local override is recent, and shortly after applying
        // a leader's state, to avoid fighting the override or echoing.
        long now = System.currentTimeMillis();
        if (lastLocalOverrideAt > 0
                && (now - lastLocalOverrideAt) < POST_OVERRIDE_GRACE_MS) return;
        if (lastRemoteApplyAt > 0
                && (now - lastRemoteApplyAt) < 5_000L) return;

        try {
            // Pick the "leader" by most recent admin override, with
            // lowest-node-id fallback.
            String selfId = network.getNodeId();
            long selfOverrideAt = lastLocalOverrideAt;
            long recencyCutoff = System.currentTimeMillis() - 3_600_000L;
            // Our own override counts only if it falls within the last hour; older overrides score
            // 0.
            long bestOverrideAt = selfOverrideAt > recencyCutoff ? selfOverrideAt : 0L;
            String leaderNodeId = selfId;
            NetworkManager.Peer leaderPeer = null;  // null = self is the leader
            for (NetworkManager.Peer peer : network.getPeers()) {
                if (peer.nodeId() == null || peer.nodeId().isEmpty()) continue;
                // Peers unseen for more than 15 s, or reporting no time, can never lead, in either
                // pass.
                if (System.currentTimeMillis() - peer.lastSeen() > 15_000L) continue;
                if (peer.levelTime() <= 0) continue;  // no time data → ineligible
                long pOverride = peer.lastAdminOverrideAt();
                if (pOverride > recencyCutoff && pOverride > bestOverrideAt) {
                    bestOverrideAt = pOverride;
                    leaderNodeId = peer.nodeId();
                    leaderPeer = peer;
                }
            }
            // No recent override anywhere → elect the peer with the
            // lowest nodeId (deterministic fallback).
            if (leaderPeer == null && bestOverrideAt == 0L) {
                for (NetworkManager.Peer peer : network.getPeers()) {
                    if (peer.nodeId() == null || peer.nodeId().isEmpty()) continue;
                    if (System.currentTimeMillis() - peer.lastSeen() > 15_000L) continue;
                    if (peer.levelTime() <= 0) continue;
                    // Alphabetic comparison: lowest lexical nodeId wins.
                    if (peer.nodeId().compareTo(leaderNodeId) < 0) {
                        leaderNodeId = peer.nodeId();
                        leaderPeer = peer;
                    }
                }
            }
            // A null leader means we lead: either our own recent override beat every peer's, or
            // our id sorted lowest.
            if (leaderPeer == null) return;  // self is the leader, stay put
            long leaderTime = leaderPeer.levelTime();
            String leaderWeather = leaderPeer.weather();
            if (leaderWeather == null || leaderWeather.isEmpty()) {
                leaderWeather = "clear";
            }

            boolean appliedAnything = false;
            for (World w : Bukkit.getWorlds()) {
                long local = w.getFullTime();
                // Time is corrected only beyond 100 ticks either way; setting it backwards
                // produces the negative delta the broadcaster treats as an echo.
                long drift = Math.abs(leaderTime - local);
                if (drift > DRIFT_THRESHOLD_TICKS) {
                    w.setFullTime(leaderTime);
                    appliedAnything = true;
                }
                String localWeather = w.isThundering() ? "thunder"
                                     : w.hasStorm() ? "rain" : "clear";
                if (!localWeather.equals(leaderWeather)) {
                    // An unknown weather string falls to default and clears the weather.
                    switch (leaderWeather) {
                        case "thunder":
                            w.setStorm(true);
                            w.setThundering(true);
                            break;
                        case "rain":
                            w.setStorm(true);
                            w.setThundering(false);
                            break;
                        case "clear":
                        default:
                            w.setStorm(false);
                            w.setThundering(false);
                            break;
                    }
                    appliedAnything = true;
                }
            }
            // Stamped only when something changed, which both pauses this loop for 5 s and stops
            // the broadcaster echoing the change.
            if (appliedAnything) {
                lastRemoteApplyAt = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            plugin.getLogger().warning(
                "[TimeWeatherSync] sync failed: " + t.getMessage());
        }
    }
}
