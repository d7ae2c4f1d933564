package com.cyririo.sync.boot;

import com.cyririo.sync.BlockEventSync;
import com.cyririo.sync.BlockMutationSidecar;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaSyncPlugin;

/**
 * Constructs block-sync subsystems and registers the block-sync event listener.
 *
 * <p>Bootstrap order:
 * <ol>
 *   <li><b>BlockMutationSidecar</b> — built with the node id from the
 *       NetworkManager (or {@code "unknown"} without one).</li>
 *   <li><b>BlockEventSync</b> — cross-node block-sync listener.</li>
 *   <li><b>startBlockEventPullTask</b> — starts the NetworkManager task that
 *       feeds network block events into BlockEventSync.</li>
 *   <li><b>startChunkUploadSweep</b> — passthrough to NetworkManager.</li>
 * </ol>
 *
 * <p>Only the sidecar is failure-isolated via its own {@code try/catch (Throwable)};
 * a failure there leaves it {@code null} and the rest continues.
 *
 * <p>Not instantiable — static factory only.
 *
 * @see NovaSyncPlugin
 */
public final class BlockMutationInit {

    private BlockMutationInit() {}

    /** References held by the plugin for block-mutation lifecycle. */
    public record Result(
        BlockMutationSidecar blockMutationSidecar,
        BlockEventSync       blockEventSync
    ) {}

    // ── Entry point ──────────────────────────────────────────────────────────

    /**
     * Bootstraps the block-sync pipeline.
     *
     * @param plugin         the fully-wired NovaSync plugin instance
     * @param networkManager the already-constructed NetworkManager handle
     * @return a {@link Result} holding references for plugin lifecycle
     */
    public static Result init(NovaSyncPlugin plugin, NetworkManager networkManager) {

        // ── BlockMutationSidecar ───────────────────────────────────────────
        // Init failure is logged as a warning and leaves the sidecar null.
        BlockMutationSidecar blockMutationSidecar = null;
        try {
            // A null NetworkManager still lets the sidecar build with the node id "unknown".
            blockMutationSidecar = new BlockMutationSidecar(plugin,
                networkManager != null ? networkManager.getNodeId() : "unknown");
        } catch (Throwable t) {
            // Only the message is logged; callers see a null sidecar, which
            // ChunkSyncSchedulersInit uses to skip chunk sync.
            plugin.getLogger().warning(
                "[BlockMutationSidecar] failed to init: " + t.getMessage());
        }

        // ── BlockEventSync ─────────────────────────────────────────────────
        // registerEvents makes it a Bukkit listener; startBlockEventPullTask
        // routes pulled network block events to it.
        BlockEventSync blockEventSync = new BlockEventSync(plugin, networkManager);
        plugin.getServer().getPluginManager().registerEvents(blockEventSync, plugin);

        // The listener is registered first, so local events are captured before pulled network
        // events start arriving.
        networkManager.startBlockEventPullTask(
            blockEventSync::onNetworkBlockEvent);

        plugin.getLogger().info(
            "[BlockSync] Registered — see network.block-sync.enabled in config (default true)");

        // ── startChunkUploadSweep ──────────────────────────────────────────
        networkManager.startChunkUploadSweep();

        return new Result(blockMutationSidecar, blockEventSync);
    }
}
