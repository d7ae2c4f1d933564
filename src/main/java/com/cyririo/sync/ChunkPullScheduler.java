package com.cyririo.sync;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Background scheduler that pulls chunk changes made elsewhere in the network.
 *
 *   - Two sources of work:
 *       1. ChunkLoadEvent: if the local sidecar holds mutations for the
 *          chunk, they are replayed onto the live world in small per-tick
 *          batches; otherwise the chunk is enqueued for a pull.
 *       2. Manifest sweep (every SWEEP_INTERVAL_MS): asks the Hub (falling
 *          back to peers) for each world's chunk manifest, walks each
 *          {cx, cz, ts} entry, and enqueues any chunk where the Hub's ts is
 *          newer than our local max ts.
 *
 *   - Worker pool: WORKER_COUNT threads drain the queue. Dedup via the
 *     pending key set, so no chunk is queued twice concurrently. Fetch rate
 *     cap: MAX_FETCH_PER_SEC fetches per second globally.
 *
 *   - Applying a fetched delta is delegated to ChunkApplyScheduler; workers
 *     only fetch bytes, parse them and hand them off.
 */
public final class ChunkPullScheduler implements Listener {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;
    private final BlockMutationSidecar sidecar;
    private final ChunkApplyScheduler apply;

    // Dedup keys (world:cx:cz) of chunks currently queued or being fetched.
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    // Work queue. The manifest sweep stops adding once it holds MAX_PENDING
    // entries; the rest is picked up on the next sweep.
    private final BlockingDeque<ChunkRef> queue = new LinkedBlockingDeque<>();

    private ScheduledExecutorService pool;

    // Rate limit: fixed 1-second window.
    private final java.util.concurrent.atomic.AtomicInteger windowCount =
            new java.util.concurrent.atomic.AtomicInteger();
    private volatile long windowStartMs = 0;

    private static final int WORKER_COUNT = 4;
    private static final int MAX_FETCH_PER_SEC = 20;
    private static final long STARTUP_DELAY_MS = 30_000L;     // 30s after start
    private static final long SWEEP_INTERVAL_MS = 5 * 60_000L; // every 5min
    private static final int MAX_PENDING = 10_000;

    // Join-aware throttle: after any player joins, chunk-load handling is
    // skipped for JOIN_GRACE_MS so the server stays free to finish login work.
    private static final long JOIN_GRACE_MS = 20_000L;
    private final java.util.concurrent.atomic.AtomicLong lastJoinMs = new java.util.concurrent.atomic.AtomicLong(0);

    public ChunkPullScheduler(NovaSyncPlugin plugin, NetworkManager network,
                              BlockMutationSidecar sidecar, ChunkApplyScheduler apply) {
        this.plugin = plugin;
        this.network = network;
        this.sidecar = sidecar;
        this.apply = apply;
    }

    public void start() {
        // Calling start again is a no-op while the pool exists.
        if (pool != null) return;
        // The pool has one thread more than WORKER_COUNT because each worker loop holds its thread
        // for good. The extra thread is the only one left to run manifest sweeps.
        pool = Executors.newScheduledThreadPool(WORKER_COUNT + 1, r -> {
            Thread t = new Thread(r, "NovaSync-ChunkPull");
            t.setDaemon(true);
            return t;
        });
        // Workers — fetch + handoff to apply scheduler.
        for (int i = 0; i < WORKER_COUNT; i++) {
            pool.submit(this::workerLoop);
        }
        // Manifest sweep — first run after STARTUP_DELAY, then every SWEEP_INTERVAL.
        pool.schedule(this::runManifestSweep, STARTUP_DELAY_MS, TimeUnit.MILLISECONDS);
        // Together with the one-shot schedule above, sweeps run at 30s, 5m30s, 10m30s and so on.
        // The fixed-rate task starts one interval after the first run so the two never overlap at
        // startup.
        pool.scheduleAtFixedRate(this::runManifestSweep,
                STARTUP_DELAY_MS + SWEEP_INTERVAL_MS,
                SWEEP_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
        plugin.getLogger().fine("[ChunkPull] Started (workers=" + WORKER_COUNT
                + ", rate=" + MAX_FETCH_PER_SEC + "/s, sweep=" + (SWEEP_INTERVAL_MS / 60_000) + "min)");
    }

    public void shutdown() {
        if (pool == null) return;
        // shutdownNow interrupts the workers, and setting pool to null also ends their loops on
        // the next check.
        pool.shutdownNow();
        pool = null;
        pending.clear();
        queue.clear();
        // Stop the replay drainer and clear any in-flight replays.
        stopReplayDrainer();
        replayQueue.clear();
    }

    /**
     * On chunk load: if we have any sidecar rows for this chunk, queue them
     * for replay onto the live world by the per-tick drainer (skipping the
     * worker queue). Otherwise the chunk is enqueued for a pull.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (pool == null) return;
        if (!plugin.isCrossServerEnabled()) return;
        // Join-aware throttle: right after any player joined, skip chunk work.
        long graceStart = lastJoinMs.get();
        // A value of 0 means no player has joined yet. Chunk loads during the grace window are
        // dropped rather than deferred, so those chunks wait for a manifest sweep or a later load.
        if (graceStart != 0L && System.currentTimeMillis() - graceStart < JOIN_GRACE_MS) return;

        String world = event.getWorld().getName();
        int cx = event.getChunk().getX();
        int cz = event.getChunk().getZ();

        long sidecarCount = sidecar.countForChunk(world, cx, cz);
        // Chunks with sidecar rows are only replayed locally on load and are never queued for a
        // network pull on this path.
        if (sidecarCount > 0) {
            replaySidecarToLive(world, cx, cz);
            return;
        }
        enqueue(world, cx, cz, 0L);
    }

    /** Queues the chunk's sidecar mutations for replay, unless the same chunk
     *  was replayed within REPLAY_DEBOUNCE_MS or is already waiting. */
    private void replaySidecarToLive(String worldName, int cx, int cz) {
        // This debounce key uses "cx,cz" and is separate from the pending-set key "world:cx:cz".
        String key = worldName + ":" + cx + "," + cz;
        long now = System.currentTimeMillis();
        Long last = recentReplayMs.get(key);
        if (last != null && now - last < REPLAY_DEBOUNCE_MS) return;
        // This linear scan keeps a chunk from being queued twice while an earlier replay of it is
        // still waiting.
        for (PendingReplay pr : replayQueue) {
            if (pr.cx == cx && pr.cz == cz && pr.world.equals(worldName)) return;
        }
        List<BlockMutationSidecar.Mutation> muts = sidecar.fetchChunkMutations(worldName, cx, cz);
        if (muts.isEmpty()) return;
        replayQueue.offerLast(new PendingReplay(worldName, cx, cz, muts));
        // The debounce time is recorded only after a replay is actually queued, so a chunk whose
        // sidecar rows came back empty can be tried again at once.
        recentReplayMs.put(key, now);
        ensureReplayDrainerRunning();
        // Prune debounce entries older than 10 minutes once the map grows.
        if (recentReplayMs.size() > 256) {
            long cutoff = now - 600_000L;
            recentReplayMs.entrySet().removeIf(e -> e.getValue() < cutoff);
        }
    }

    /**
     * Debounce: don't replay the same chunk twice within this window, since
     * ChunkLoadEvent may fire more than once for the same chunk.
     */
    private final ConcurrentHashMap<String, Long> recentReplayMs = new ConcurrentHashMap<>();
    private static final long REPLAY_DEBOUNCE_MS = 30_000L;

    /**
     * Budget: how many op units (a block mutation or an NBT apply, each
     * counting as 1) the drainer processes per tick, so a large replay is
     * spread over several ticks.
     */
    private static final int REPLAY_BLOCKS_PER_TICK = 40;

    /** Pending sidecar replay: a chunk + its mutation list + a cursor on how many
     *  entries we've processed. The drainer advances the cursor each tick. */
    private static final class PendingReplay {
        final String world;
        final int cx, cz;
        final java.util.List<BlockMutationSidecar.Mutation> muts;
        int cursor = 0;
        int applied = 0;      // block changes actually made
        int skipped = 0;      // blocks that already matched
        int nbtApplied = 0;   // block-entity NBT applies
        PendingReplay(String w, int cx, int cz, java.util.List<BlockMutationSidecar.Mutation> m) {
            this.world = w; this.cx = cx; this.cz = cz; this.muts = m;
        }
    }
    private final java.util.Deque<PendingReplay> replayQueue = new java.util.concurrent.ConcurrentLinkedDeque<>();
    private int replayDrainerTaskId = -1;

    /** Lazily arm the 1-tick drainer the first time we queue anything.
     *  Cheap if re-called; checks a single int and returns immediately. */
    private synchronized void ensureReplayDrainerRunning() {
        if (replayDrainerTaskId != -1) return;
        replayDrainerTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
                plugin, this::drainReplayTick, 1L, 1L);
    }

    private synchronized void stopReplayDrainer() {
        if (replayDrainerTaskId == -1) return;
        Bukkit.getScheduler().cancelTask(replayDrainerTaskId);
        replayDrainerTaskId = -1;
    }

    /**
     * Drainer — fires once per tick. Processes up to REPLAY_BLOCKS_PER_TICK
     * ops total, spanning across as many queued replays as needed. Finished
     * replays are removed immediately so the next one can start.
     */
    private void drainReplayTick() {
        // The drainer cancels itself once idle. ensureReplayDrainerRunning re-arms it on the next
        // queued replay.
        if (replayQueue.isEmpty()) {
            stopReplayDrainer();
            return;
        }
        int budget = REPLAY_BLOCKS_PER_TICK;
        while (budget > 0 && !replayQueue.isEmpty()) {
            PendingReplay pr = replayQueue.peekFirst();
            if (pr == null) break;
            int spent = applyReplayBatch(pr, budget);
            budget -= spent;
            // One NBT entry can push spent one unit past the remaining budget, so a tick may
            // process up to 41 units. The negative budget still ends the loop.
            if (pr.cursor >= pr.muts.size()) {
                if (pr.applied > 0 || pr.nbtApplied > 0) {
                    plugin.getLogger().info("[ChunkSync/replay] " + pr.world
                            + " chunk " + pr.cx + "," + pr.cz + " — applied "
                            + pr.applied + "/" + pr.muts.size() + " sidecar mutations ("
                            + pr.skipped + " already matched, "
                            + pr.nbtApplied + " NBT rehydrated)");
                }
                // The finished replay is removed right away so the leftover budget moves on to the
                // next queued chunk in the same tick.
                replayQueue.pollFirst();
            }
        }
    }

    /** Applies up to {@code budget} ops from {@code pr}, advancing its cursor.
     *  Entries with NBT count as 2 ops (setBlockData + applyBlockEntityNbt).
     *  Runs on the server thread (drainer is scheduled sync). */
    private int applyReplayBatch(PendingReplay pr, int budget) {
        World w = plugin.resolveWorld(pr.world);
        if (w == null) {
            // Moving the cursor to the end marks the replay as finished, so the drainer removes it
            // on this tick.
            pr.cursor = pr.muts.size();  // world is gone — drop the rest
            return 0;
        }
        int spent = 0;
        while (spent < budget && pr.cursor < pr.muts.size()) {
            BlockMutationSidecar.Mutation m = pr.muts.get(pr.cursor++);
            try {
                Block block = w.getBlockAt(m.x, m.y, m.z);
                // A mutation counts as a removal if its action is "break" or its target state is
                // air. Either way the block is set to AIR.
                boolean isBreak = "break".equalsIgnoreCase(m.action)
                        || "minecraft:air".equalsIgnoreCase(m.blockState);
                if (isBreak) {
                    if (block.getType() != Material.AIR) {
                        // Passing false applies the change without physics updates, so a replay
                        // does not set off neighbour updates.
                        block.setType(Material.AIR, false);
                        pr.applied++;
                    } else {
                        pr.skipped++;
                    }
                    spent++;
                    continue;
                }
                BlockData target;
                try {
                    target = Bukkit.createBlockData(m.blockState);
                } catch (IllegalArgumentException ex) {
                    // An unparsable block-state string skips the entry but still takes one unit,
                    // so bad rows cannot stall the drainer.
                    spent++; // still consumes budget (best-effort lookup attempted)
                    continue;
                }
                // Blocks already in the target state count as skipped and are left untouched.
                boolean stateIdentical = block.getBlockData().matches(target);
                if (!stateIdentical) {
                    block.setBlockData(target, false);
                    pr.applied++;
                } else {
                    pr.skipped++;
                }
                spent++;
                if (m.nbt != null && !m.nbt.isEmpty()) {
                    try {
                        apply.applyBlockEntityNbt(w, block, m.nbt);
                        pr.nbtApplied++;
                    } catch (Throwable nbtErr) {
                        plugin.getLogger().warning("[ChunkSync/replay] NBT apply failed @ "
                                + pr.world + " " + m.x + ',' + m.y + ',' + m.z
                                + " — " + nbtErr.getMessage());
                    }
                    spent++; // counts a second unit for the 2nd half of the op
                }
            } catch (Throwable ignored) {
                spent++;
            }
        }
        return spent;
    }

    /** Track fresh logins so the chunk-load handler can yield during the
     *  player-join burst. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        lastJoinMs.set(System.currentTimeMillis());
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Manifest sweep — periodic enqueue from Hub (or peer) manifest
    // ══════════════════════════════════════════════════════════════════════

    /** Runs off the pool thread. Calls Hub for the manifest of each world,
     *  falls back to peers if Hub returns nothing, and enqueues stale chunks. */
    private void runManifestSweep() {
        if (!plugin.isCrossServerEnabled()) return;
        try {
            // Ask for the manifest of every loaded world.
            for (World w : Bukkit.getWorlds()) {
                String worldName = w.getName();
                String manifestJson = network.fetchChunkManifestFromHub(worldName);
                if (manifestJson == null || manifestJson.isBlank()) {
                    // Peers are tried in order, and the first non-blank manifest wins.
                    for (NetworkManager.Peer peer : network.getPeers()) {
                        manifestJson = network.fetchChunkManifestFromPeer(peer.dashboard(), worldName);
                        if (manifestJson != null && !manifestJson.isBlank()) break;
                    }
                }
                if (manifestJson == null || manifestJson.isBlank()) continue;
                parseManifestAndEnqueue(worldName, manifestJson);
                // The cap is checked after each world. Returning here skips the remaining worlds
                // until the next sweep.
                if (queue.size() >= MAX_PENDING) {
                    plugin.getLogger().warning("[ChunkPull] Queue cap (" + MAX_PENDING
                            + ") reached; deferring rest to next sweep");
                    return;
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[ChunkPull] manifest sweep error: " + t.getMessage());
        }
    }

    /** Minimal JSON scan — the manifest shape is fixed, so we skip a full JSON
     *  lib and extract fields from each flat object. */
    private void parseManifestAndEnqueue(String world, String json) {
        String trim = json.trim();
        // An empty array or an empty body means nothing to queue.
        if (trim.equals("[]") || trim.isEmpty()) return;
        // Walk "cx":N,"cz":N,"ts":N occurrences.
        int i = 0;
        while (i < trim.length()) {
            int objStart = trim.indexOf('{', i);
            if (objStart < 0) break;
            // Each manifest entry is taken to be a flat object: the first '}' after a '{' ends it,
            // so nested objects would split an entry.
            int objEnd = trim.indexOf('}', objStart);
            if (objEnd < 0) break;
            String obj = trim.substring(objStart, objEnd + 1);
            int cx = extractInt(obj, "\"cx\":");
            int cz = extractInt(obj, "\"cz\":");
            long ts = extractLong(obj, "\"ts\":");
            // A missing or unparsable ts comes back as 0, and that entry is not queued. On chunk
            // load, 0 is passed on purpose so the local-ts check is bypassed.
            if (ts > 0) enqueue(world, cx, cz, ts);
            i = objEnd + 1;
            if (queue.size() >= MAX_PENDING) break;
        }
    }

    private static int extractInt(String s, String key) {
        int k = s.indexOf(key);
        if (k < 0) return Integer.MIN_VALUE;
        int start = k + key.length();
        int end = start;
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '-')) end++;
        try { return Integer.parseInt(s.substring(start, end)); }
        catch (Exception e) { return Integer.MIN_VALUE; }
    }

    private static long extractLong(String s, String key) {
        int k = s.indexOf(key);
        if (k < 0) return 0;
        int start = k + key.length();
        int end = start;
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '-')) end++;
        try { return Long.parseLong(s.substring(start, end)); }
        catch (Exception e) { return 0; }
    }

    /** Enqueue a chunk for a pull. With a hub ts, the chunk is skipped when our
     *  local sidecar ts is already at least as new. Dedup via pending set. */
    private void enqueue(String world, int cx, int cz, long hubTs) {
        // MIN_VALUE is the marker extractInt returns for a missing or unparsable coordinate. Such
        // entries are dropped.
        if (cx == Integer.MIN_VALUE || cz == Integer.MIN_VALUE) return;
        String key = world + ":" + cx + ":" + cz;
        // The atomic add is the dedup point. Only the caller that inserts the key may queue the
        // chunk, and whoever ends its handling must remove the key again.
        if (!pending.add(key)) return;

        // Skip if our local ts is already >= hub ts.
        if (hubTs > 0) {
            long localTs = sidecar.maxTsForChunk(world, cx, cz);
            if (localTs >= hubTs) {
                // The key is released when the chunk is skipped, so a later sweep with a newer hub
                // ts can queue it again.
                pending.remove(key);
                return;
            }
        }
        queue.offerLast(new ChunkRef(world, cx, cz));
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Worker pool
    // ══════════════════════════════════════════════════════════════════════

    private void workerLoop() {
        while (pool != null && !Thread.currentThread().isInterrupted()) {
            try {
                // The one-second poll timeout lets the loop recheck pool and the interrupt flag
                // even when the queue is empty.
                ChunkRef ref = queue.pollFirst(1L, TimeUnit.SECONDS);
                if (ref == null) continue;

                // Rate limit — 1-second window.
                throttle();

                byte[] wire = network.fetchChunkDeltaFromHub(ref.world, ref.cx, ref.cz);
                if (wire == null) {
                    for (NetworkManager.Peer peer : network.getPeers()) {
                        wire = network.fetchChunkDeltaFromPeer(peer.dashboard(), ref.world, ref.cx, ref.cz);
                        if (wire != null) break;
                    }
                }
                // With no source answering, the key is released so a later load or sweep can queue
                // the chunk again.
                if (wire == null) {
                    pending.remove(ref.key());
                    continue;
                }

                // Parse on this worker thread, then hand off to the apply scheduler.
                try {
                    ChunkDelta delta = ChunkDelta.fromWireBytes(wire, network.getNetworkKey());
                    apply.enqueue(ref.world, delta);
                } catch (Throwable parseErr) {
                    plugin.getLogger().warning("[ChunkPull] parse failed for "
                            + ref.world + ":" + ref.cx + "," + ref.cz
                            + " — " + parseErr.getMessage());
                } finally {
                    // The key is released whether the parse worked or failed. Once a chunk is
                    // handed off, the same chunk may be pulled again.
                    pending.remove(ref.key());
                }
            } catch (InterruptedException ie) {
                // The interrupt flag is restored so the loop condition sees it. That is how
                // shutdownNow ends the workers.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                plugin.getLogger().warning("[ChunkPull] worker error: " + t.getMessage());
            }
        }
    }

    /** 1-second window — refuse to exceed MAX_FETCH_PER_SEC fetches/sec. */
    private void throttle() throws InterruptedException {
        long now = System.currentTimeMillis();
        // A fresh window opens on the first fetch or once more than 1000 ms have passed. The fetch
        // that opens it counts as 1.
        if (windowStartMs == 0 || now - windowStartMs > 1000) {
            windowStartMs = now;
            windowCount.set(1);
            return;
        }
        int n = windowCount.incrementAndGet();
        // For example, if the 21st fetch comes 400 ms into the window, it sleeps 600 ms and then
        // opens a new window counting itself. The counter is shared by all workers, so the cap is
        // global rather than per thread.
        if (n > MAX_FETCH_PER_SEC) {
            long sleepMs = 1000 - (now - windowStartMs);
            if (sleepMs > 0) Thread.sleep(sleepMs);
            windowStartMs = System.currentTimeMillis();
            windowCount.set(1);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Observability
    // ══════════════════════════════════════════════════════════════════════

    public int queueSize() { return queue.size(); }
    public int pendingSize() { return pending.size(); }

    private static final class ChunkRef {
        final String world; final int cx; final int cz;
        ChunkRef(String world, int cx, int cz) { this.world = world; this.cx = cx; this.cz = cz; }
        String key() { return world + ":" + cx + ":" + cz; }
    }
}
