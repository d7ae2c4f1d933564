package com.cyririo.sync.boot;

import com.cyririo.sync.GhostPlayerManager;
import com.cyririo.sync.ItemDropRelay;
import com.cyririo.sync.LootRelay;
import com.cyririo.sync.MobDamageRelay;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.ReplicationStream;
import com.cyririo.sync.nms.fakehuman.FakeHumanGhostManager;

/**
 * Wires up the full ghost-replication stack — from the ghost player
 * manager through to the FakeHuman real-entity path — and starts the
 * P2P position-push/pull task.
 *
 * <p>The {@link MobDamageRelay} is created AFTER {@link FakeHumanGhostManager}
 * so it can receive a reference to it, and the re-push task is started
 * only after all listeners are registered.</p>
 */
public final class GhostReplicationInit {

    /** Everything the caller needs to keep references to. */
    public record Result(
            GhostPlayerManager ghostPlayerManager,
            ReplicationStream replicationStream,
            FakeHumanGhostManager fakeHumanGhostManager,
            MobDamageRelay mobDamageRelay
    ) {}

    private GhostReplicationInit() {}

    /**
     * Constructs the whole stack on each call and returns every piece that has to stay referenced;
     * calling it twice would register a second set of listeners and tasks.
     */
    public static Result init(NovaSyncPlugin plugin, NetworkManager networkManager) {
        // --- 1. Ghost player manager + position push/pull task ---
        GhostPlayerManager ghostPlayerManager = new GhostPlayerManager(plugin, networkManager);
        // Wire P2P position sync task
        networkManager.startPositionPushPullTask(
                ghostPlayerManager::publishLocalPositions,
                ghostPlayerManager::applyRemotePositions
        );
        // The log says this feature is config-gated, but nothing in this method checks the flag,
        // so the push/pull task above always starts.
        plugin.getLogger().info("[GhostPlayer] Registered — see network.ghost-players.enabled in config (default true)");

        // --- 2. Real-time player replication stream ---
        ReplicationStream replicationStream = new ReplicationStream(plugin, networkManager, ghostPlayerManager);
        // Listeners are registered before start() so that events fired as soon as the stream
        // begins pushing at 10 Hz are already handled.
        plugin.getServer().getPluginManager().registerEvents(replicationStream, plugin);
        replicationStream.start();
        plugin.getLogger().fine("[Replication] Phase C — real-time player replication active (10 Hz P2P)");

        // --- 3. FakeHuman visible-ghost manager + downstream relays ---
        FakeHumanGhostManager fakeHumanGhostManager = new FakeHumanGhostManager(plugin, networkManager);
        // Wire it into the stream so remote updates can route to the fake-human path.
        replicationStream.setFakeGhostManager(fakeHumanGhostManager);
        // Wire MobDamageRelay so local hits on ghosts relay to home.
        // Registered AFTER fakeHumanGhostManager because it needs the reference.
        MobDamageRelay mobDamageRelay = new MobDamageRelay(plugin, networkManager, fakeHumanGhostManager);
        // The relay takes the FakeHuman manager in its constructor, so the manager has to exist
        // first; moving this line above step 3 would not compile.
        plugin.getServer().getPluginManager().registerEvents(mobDamageRelay, plugin);
        // Wire LootRelay for mob drops.
        LootRelay lootRelay = new LootRelay(plugin, networkManager, fakeHumanGhostManager);
        plugin.getServer().getPluginManager().registerEvents(lootRelay, plugin);
        // Wire ItemDropRelay for item drops.
        ItemDropRelay itemDropRelay = new ItemDropRelay(plugin, networkManager);
        // ItemDropRelay is the only relay built without the FakeHuman manager, so its order
        // relative to that manager is free.
        plugin.getServer().getPluginManager().registerEvents(itemDropRelay, plugin);
        // Start periodic re-push only when one of the FakeHuman modes is active.
        if (fakeHumanGhostManager.isEnabled()) {
            fakeHumanGhostManager.startRePushTask();
            plugin.getLogger().info("[FakeHumanGhost] Stage 3+4+4.5 ACTIVE (legacy full-FakeHuman) — "
                    + "real-entity ghosts + MobDamageRelay + LootRelay + ItemDropRelay wired");
        } else if (fakeHumanGhostManager.isDualProxyEnabled()) {
            fakeHumanGhostManager.startRePushTask();
            plugin.getLogger().info("[FakeHumanGhost] Stage 3+4+4.5 ACTIVE (dual-proxy: packet-ghost "
                    + "visuals + stealth server proxy) — MobDamageRelay + LootRelay + ItemDropRelay wired");
        } else {
            // In the dormant branch no re-push task runs, but all three relays are still
            // registered as listeners.
            plugin.getLogger().info("[FakeHumanGhost] Stage 3+4+4.5 registered (dormant). "
                    + "Set network.ghost-players.use-fake-human: true for legacy visible path, "
                    + "or network.ghost-players.dual-proxy: true (default) for packet-ghost + stealth proxy.");
        }

        return new Result(ghostPlayerManager, replicationStream, fakeHumanGhostManager, mobDamageRelay);
    }
}
