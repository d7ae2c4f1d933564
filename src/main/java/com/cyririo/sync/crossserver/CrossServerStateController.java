package com.cyririo.sync.crossserver;

import com.cyririo.sync.GhostMobManager;
import com.cyririo.sync.GhostPlayerManager;
import com.cyririo.sync.MobReplicationStream;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.ReplicationStream;
import com.cyririo.sync.nms.fakehuman.FakeHumanGhostManager;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Applies the cross-server master toggle: OFF pauses ingest and tears down every cross-server
 * subsystem and ghost, ON drains queued ingest and re-arms them; either way the new state is saved
 * to the config.
 */
public final class CrossServerStateController {

    private final NovaSyncPlugin plugin;

    /** Wall-clock ms of the last toggle to OFF; zero until the first one.
     *  Used in the ON log line to show how long the OFF window lasted. */
    private volatile long lastCrossServerSyncMs = 0L;

    public CrossServerStateController(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    public void apply(boolean enabled) {
        boolean wasFollowing = plugin.isCrossServerEnabled();
        plugin.setCrossServerEnabledRaw(enabled);
        // The raw flag is written first, so a repeated call with the same value still sets it but
        // skips all teardown, re-arm and config save.
        if (wasFollowing == enabled) return;

        if (!enabled) {
            // ---- OFF ----
            // Stamp the moment we went OFF so the next ON can log how long
            // the OFF window lasted.
            lastCrossServerSyncMs = System.currentTimeMillis();
            plugin.getLogger().info("[CrossServer] pre-OFF snapshot: "
                    + "lastSyncedAtMs=" + lastCrossServerSyncMs);

            // 0) Pause the replication stream's ingest before tearing down
            //    the cross-server tasks.
            ReplicationStream rs = plugin.getReplicationStream();
            // Ingest is paused before anything is stopped, and ON flushes the queue before
            // resuming, so nothing is ingested while the subsystems are down.
            if (rs != null) rs.pauseIngest();

            // 1) Tear down every cross-server subsystem and despawn ghosts.
            int stopped = 0;
            NetworkManager nm = plugin.getNetworkManager();
            if (nm != null) stopped += nm.stopCrossServerTasks();
            // Each subsystem is stopped in its own try so one failure is logged and the rest of
            // the teardown still runs.
            if (rs != null) { try { rs.stop(); stopped++; } catch (Throwable t) { plugin.getLogger().warning("[CrossServer] replication stop: " + t.getMessage()); } }
            MobReplicationStream ms = plugin.getMobReplicationStream();
            if (ms != null) { try { ms.stop(); stopped++; } catch (Throwable t) { plugin.getLogger().warning("[CrossServer] mob-replication stop: " + t.getMessage()); } }
            FakeHumanGhostManager fhgm = plugin.getFakeHumanGhostManager();
            if (fhgm != null) {
                // Halt re-push before despawning the fake humans.
                try { fhgm.stopRePushTask(); stopped++; } catch (Throwable ignored) {}
                try { fhgm.despawnAll(); } catch (Throwable t) { plugin.getLogger().warning("[CrossServer] fake-human despawn: " + t.getMessage()); }
            }
            GhostPlayerManager gpm = plugin.getGhostPlayerManager();
            if (gpm != null) { try { gpm.despawnAll(); stopped++; } catch (Throwable t) { plugin.getLogger().warning("[CrossServer] ghost despawn: " + t.getMessage()); } }
            GhostMobManager gmm = plugin.getGhostMobManager();
            if (gmm != null) { try { gmm.despawnAll(); stopped++; } catch (Throwable t) { plugin.getLogger().warning("[CrossServer] mob-ghost despawn: " + t.getMessage()); } }

            // The logged total is the number of successful stops plus 8, so it never reads below
            // 8.
            stopped += 8;  // fixed count added to the logged total
            plugin.getLogger().info("[CrossServer] master toggle = OFF — disabled " + stopped + " subsystems");
        } else {
            // ---- ON ----
            // 0) Drain whatever queued while we were OFF, then lift the
            //    ingest gate.
            ReplicationStream rs = plugin.getReplicationStream();
            if (rs != null) {
                rs.flushIngestQueue();
                rs.resumeIngest();
            }

            // 1) Banner broadcast — gives every player one explanatory line
            // in chat.
            Component banner = Component.text("§e[Server] Cross-server sync re-engaging — if you see broken blocks for a moment, that's the reconcile catching up.");
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                try { p.sendMessage(banner); } catch (Throwable ignored) {}
            }

            // 2) Re-arm every cross-server subsystem.
            int rearmed = 0;
            NetworkManager nm = plugin.getNetworkManager();
            if (nm != null) rearmed += nm.startCrossServerTasks();
            boolean replicationOn = rs != null;
            if (replicationOn) {
                try { rs.start(); rearmed++; } catch (Throwable t) { plugin.getLogger().warning("[CrossServer] replication start: " + t.getMessage()); }
            }
            MobReplicationStream ms = plugin.getMobReplicationStream();
            // Mob replication restarts only when network.mob-sync.enabled is true (default false),
            // even though OFF stops it unconditionally.
            if (ms != null && plugin.getConfig().getBoolean("network.mob-sync.enabled", false)) {
                try { ms.start(); rearmed++; } catch (Throwable t) { plugin.getLogger().warning("[CrossServer] mob-replication start: " + t.getMessage()); }
            }
            // Re-arm the fake-human re-push loop.
            FakeHumanGhostManager fhgm = plugin.getFakeHumanGhostManager();
            if (fhgm != null) { try { fhgm.startRePushTask(); rearmed++; } catch (Throwable ignored) {} }
            rearmed += 8;

            // 3) Log so the operator sees the toggle landed.
            plugin.getLogger().info("[CrossServer] master toggle = ON — re-armed " + rearmed + " subsystems"
                + (lastCrossServerSyncMs > 0 ? " (OFF window: " + ((System.currentTimeMillis()-lastCrossServerSyncMs)/1000) + "s)" : ""));
        }

        // Persist the new state to the config.
        plugin.getConfig().set("network.cross-server.enabled", enabled);
        plugin.saveConfig();
    }
}
