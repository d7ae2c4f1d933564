package com.cyririo.sync.boot;

import com.cyririo.sync.BlockMutationSidecar;
import com.cyririo.sync.ChunkApplyScheduler;
import com.cyririo.sync.ChunkPullScheduler;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaSyncPlugin;

/**
 * Constructs the cross-node chunk-sync schedulers and their Bukkit event
 * listener.
 *
 * <p>Bootstrap order:
 * <ol>
 *   <li><b>ChunkApplyScheduler</b> — built from the plugin and the
 *       blockMutationSidecar created by {@link BlockMutationInit}, then started.</li>
 *   <li><b>ChunkPullScheduler</b> — built with the NetworkManager, the sidecar
 *       and the apply scheduler, then started.</li>
 *   <li><b>registerEvents(chunkPullScheduler)</b> — registers the pull
 *       scheduler as a Bukkit listener.</li>
 * </ol>
 *
 * <p>The entire block only runs when {@code blockMutationSidecar != null}.
 *
 * <p>Not instantiable — static factory only.
 *
 * @see NovaSyncPlugin
 */
public final class ChunkSyncSchedulersInit {

    private ChunkSyncSchedulersInit() {}

    /** References held by the plugin for chunk-sync lifecycle. */
    public record Result(
        ChunkApplyScheduler chunkApplyScheduler,
        ChunkPullScheduler  chunkPullScheduler
    ) {}

    // ── Entry point ──────────────────────────────────────────────────────────

    /**
     * Bootstraps the cross-node chunk-sync pipeline.
     *
     * <p>Skips silently when {@code blockMutationSidecar == null} — i.e. when
     * {@link BlockMutationInit} failed to create it.
     *
     * @param plugin              the fully-wired NovaSync plugin instance
     * @param networkManager      the NetworkManager used by ChunkPullScheduler
     * @param blockMutationSidecar the BlockMutationSidecar from {@link BlockMutationInit},
     *                            or {@code null} if that init failed
     * @return a {@link Result} holding references for plugin lifecycle,
     *         with both fields {@code null} when the schedulers were skipped
     */
    public static Result init(NovaSyncPlugin plugin, NetworkManager networkManager,
                              BlockMutationSidecar blockMutationSidecar) {

        // Without a sidecar, neither scheduler is created and the method returns two nulls.
        if (blockMutationSidecar != null) {
            // ── ChunkApplyScheduler ────────────────────────────────────────
            ChunkApplyScheduler chunkApplyScheduler =
                new ChunkApplyScheduler(plugin, blockMutationSidecar);
            // The apply scheduler starts before the pull scheduler, which hands work to it.
            chunkApplyScheduler.start();

            // ── ChunkPullScheduler ─────────────────────────────────────────
            // Pull scheduler, also registered as a Bukkit listener.
            ChunkPullScheduler chunkPullScheduler = new ChunkPullScheduler(
                plugin, networkManager, blockMutationSidecar, chunkApplyScheduler);
            chunkPullScheduler.start();

            // Registered after start(), so events cannot arrive before the scheduler is running.
            plugin.getServer().getPluginManager().registerEvents(chunkPullScheduler, plugin);

            plugin.getLogger().info("[ChunkSync] Phase 3 schedulers online");
            return new Result(chunkApplyScheduler, chunkPullScheduler);
        }

        // A null sidecar gives this all-null Result; callers must check the fields before use.
        return new Result(null, null);
    }
}
