/*
 * Samples JVM heap, GC and memory-pool usage on an async timer, and on a main-thread timer at
 * three times that interval counts entities, dropped items, chunks and hoppers per world plus
 * players, plugins and threads. Both samplers fill a new Snapshot, copy the other sampler's fields
 * from the previous one, and then publish it through one volatile field, so getSnapshot returns a
 * whole object. The quick sampler also times how long heap stays at or above the warn percent;
 * once that lasts the sustain time and the cooldown has passed, it logs the top categories and
 * notifies WhatsApp. Nothing is scheduled until start is called.
 */
package com.cyririo.sync;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

/**
 * Lightweight heap + GC + per-world-entity watchdog.
 *
 * <p>Two cadences:
 *
 * <ul>
 *   <li><b>Quick (every {@code memory-watchdog.poll-interval-seconds}
 *       seconds, default 10, minimum 2, async):</b> reads
 *       {@link Runtime#totalMemory()} / freeMemory(), GC counts, and
 *       the per-pool {@link MemoryPoolMXBean} usage.</li>
 *   <li><b>Full (every 3 quick intervals, ~30 s, main thread):</b>
 *       counts entities, dropped items, loaded chunks and hoppers per
 *       world plus players, plugins and JVM threads, and keeps the top
 *       10 categories.</li>
 * </ul>
 *
 * <p>When heap usage exceeds {@code memory-watchdog.warn-percent}
 * (default 85) for {@code memory-watchdog.sustain-seconds} (default
 * 30), the watchdog emits a WARNING with the top-5 categories (at most
 * once per 5 minutes), notifies WhatsApp if configured, and exposes the
 * latest reading via {@link #getSnapshot()}.</p>
 *
 * <p>The watchdog itself does no remediation.</p>
 */
public class MemoryWatchdog {

    private final NovaSyncPlugin plugin;
    /**
     * Bukkit task ids, -1 when nothing is scheduled; stop cancels by these and resets them, so
     * calling stop twice is harmless.
     */
    private int quickTaskId = -1;
    private int fullTaskId = -1;
    private volatile Snapshot snapshot = null;
    /**
     * Starts at 0, so the first sustained breach always passes the cooldown check.
     */
    private volatile long lastWarnMs = 0;
    private static final long WARN_COOLDOWN_MS = 5 * 60 * 1000; // 5 min between warn pings
    /**
     * Time the current unbroken run of high readings began; 0 means heap is below the threshold,
     * and any low reading resets it.
     */
    private volatile long thresholdCrossedMs = 0;
    /**
     * Incremented only by fullSample, once per published category scan.
     */
    private final AtomicLong snapshotCount = new AtomicLong(0);

    public MemoryWatchdog(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancels tasks from an earlier start, so a second call reschedules instead of adding
        // duplicate timers.
        stop();
        boolean enabled = plugin.getConfig().getBoolean("memory-watchdog.enabled", true);
        if (!enabled) {
            plugin.getLogger().info("[MemWatchdog] Disabled in config");
            return;
        }
        // Clamped to at least 2 s; at 20 ticks per second the default 10 s becomes 200 ticks, used
        // as both first delay and period.
        int pollSeconds = Math.max(2,
            plugin.getConfig().getInt("memory-watchdog.poll-interval-seconds", 10));
        long pollTicks = pollSeconds * 20L;

        // Runs off the main thread because it only reads Runtime and management beans, never world
        // state.
        quickTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin, this::quickSample, pollTicks, pollTicks).getTaskId();
        // Full scan runs at 1/3 the cadence (~30s when poll is 10s).
        long fullTicks = pollTicks * 3;
        // Stays on the main thread because it walks world entities and chunk tile entities; with a
        // 200-tick poll it runs every 600 ticks.
        fullTaskId = Bukkit.getScheduler().runTaskTimer(
            plugin, this::fullSample, fullTicks, fullTicks).getTaskId();

        plugin.getLogger().info("[MemWatchdog] Running (poll=" + pollSeconds + "s, "
            + "warn at " + plugin.getConfig().getInt("memory-watchdog.warn-percent", 85) + "%)");
    }

    public void stop() {
        if (quickTaskId != -1) { Bukkit.getScheduler().cancelTask(quickTaskId); quickTaskId = -1; }
        if (fullTaskId != -1)  { Bukkit.getScheduler().cancelTask(fullTaskId); fullTaskId = -1; }
    }

    // ─── Quick sample ─────────────────────────────────────────

    private void quickSample() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        long max = rt.maxMemory();
        // Measured against maxMemory, not totalMemory; for example 3 GB used of a 4 GB max gives
        // 75.0. A max of 0 or less yields 0.0, which never warns.
        double pct = max <= 0 ? 0.0 : (100.0 * used / max);

        // Both thresholds are read from config on every sample.
        int warnPct = plugin.getConfig().getInt("memory-watchdog.warn-percent", 85);
        long sustainMs = plugin.getConfig().getLong("memory-watchdog.sustain-seconds", 30) * 1000;
        long now = System.currentTimeMillis();

        Map<String, PoolUsage> pools = collectPools();

        Snapshot prev = snapshot;
        Snapshot next = new Snapshot();
        next.timestampMs      = now;
        next.heapUsedBytes    = used;
        next.heapMaxBytes     = max;
        next.heapPercent      = pct;
        next.pools            = pools;
        // Only fullSample computes categories, so the list from the last full scan is carried
        // forward; before any full scan it is empty.
        next.topCategories    = prev != null ? prev.topCategories : new ArrayList<>();
        next.gcCollections    = collectGc();
        next.warnPercent      = warnPct;
        snapshot = next;

        // With warn 85, sustain 30 s and a 10 s poll, a reading at t=0 starts the timer, readings
        // at 10 and 20 s are too short, and the one at 30 s warns. While heap stays high, later
        // warnings wait for the 5-minute cooldown.
        if (pct >= warnPct) {
            if (thresholdCrossedMs == 0) thresholdCrossedMs = now;
            long elapsed = now - thresholdCrossedMs;
            if (elapsed >= sustainMs && now - lastWarnMs >= WARN_COOLDOWN_MS) {
                lastWarnMs = now;
                emitWarning(next);
            }
        } else {
            thresholdCrossedMs = 0;
        }
    }

    // ─── Full sample — entity counts + category breakdown ────

    private void fullSample() {
        List<Category> cats = new ArrayList<>();
        int totalEntities = 0;
        int totalChunks = 0;
        int totalHoppers = 0;
        int totalItems = 0;
        for (World w : Bukkit.getWorlds()) {
            int entities = w.getEntities().size();
            int chunks = w.getLoadedChunks().length;
            int items = 0;
            // Items and hoppers are counted in separate try blocks, so a failure in one leaves
            // that count at 0 while the world's other counts are still recorded.
            try {
                for (Entity e : w.getEntities()) {
                    if (e instanceof Item) items++;
                }
            } catch (Throwable ignore) {}
            int hoppers = 0;
            try {
                for (Chunk c : w.getLoadedChunks()) {
                    for (BlockState bs : c.getTileEntities()) {
                        if (bs instanceof Hopper) hoppers++;
                    }
                }
            } catch (Throwable ignore) {}
            totalEntities += entities;
            totalChunks   += chunks;
            totalHoppers  += hoppers;
            totalItems    += items;
            cats.add(new Category("entities:" + w.getName(), entities));
            cats.add(new Category("chunks:" + w.getName(), chunks));
            // Entity and chunk categories are always added; hopper and item categories appear only
            // when nonzero.
            if (hoppers > 0) cats.add(new Category("hoppers:" + w.getName(), hoppers));
            if (items   > 0) cats.add(new Category("items:" + w.getName(), items));
        }
        int players = Bukkit.getOnlinePlayers().size();
        int plugins = Bukkit.getPluginManager().getPlugins().length;
        int threads = ManagementFactory.getThreadMXBean().getThreadCount();
        cats.add(new Category("online-players", players));
        cats.add(new Category("plugins-loaded", plugins));
        cats.add(new Category("jvm-threads", threads));
        cats.add(new Category("total-entities", totalEntities));
        cats.add(new Category("total-chunks", totalChunks));

        cats.sort(Comparator.<Category>comparingLong(c -> c.count).reversed());
        // Copies the first ten entries after a descending sort by count, so the kept list does not
        // depend on cats; with ten or fewer entries the list is kept as it is.
        List<Category> top10 = cats.size() > 10 ? new ArrayList<>(cats.subList(0, 10)) : cats;

        Snapshot prev = snapshot;
        Snapshot next = new Snapshot();
        // Heap, pool and GC fields come from the latest quick sample; if no quick sample has run
        // yet, they keep their zero and empty defaults.
        if (prev != null) {
            next.timestampMs   = prev.timestampMs;
            next.heapUsedBytes = prev.heapUsedBytes;
            next.heapMaxBytes  = prev.heapMaxBytes;
            next.heapPercent   = prev.heapPercent;
            next.pools         = prev.pools;
            next.gcCollections = prev.gcCollections;
            next.warnPercent   = prev.warnPercent;
        }
        next.topCategories = top10;
        snapshot = next;
        snapshotCount.incrementAndGet();
    }

    // ─── Helpers ──────────────────────────────────────────────

    private Map<String, PoolUsage> collectPools() {
        Map<String, PoolUsage> out = new LinkedHashMap<>();
        for (MemoryPoolMXBean b : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryUsage u = b.getUsage();
            if (u == null) continue;
            PoolUsage p = new PoolUsage();
            p.name = b.getName();
            p.used = u.getUsed();
            p.max  = u.getMax();  // -1 means undefined
            out.put(b.getName(), p);
        }
        return out;
    }

    private Map<String, Long> collectGc() {
        Map<String, Long> out = new LinkedHashMap<>();
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Two keys per collector, cumulative since JVM start: "<name>.count" for collections
            // and "<name>.ms" for accumulated time.
            out.put(b.getName() + ".count", b.getCollectionCount());
            out.put(b.getName() + ".ms", b.getCollectionTime());
        }
        return out;
    }

    private void emitWarning(Snapshot s) {
        StringBuilder msg = new StringBuilder();
        // Sustained time is measured when the warning is emitted; byte counts are divided by
        // 1048576 with integer division, so 3.9 GB reads as 3993 MB.
        msg.append(String.format(
            "[MemWatchdog] Heap %.1f%% (%d/%d MB) \u2014 sustained %ds",
            s.heapPercent,
            s.heapUsedBytes / (1024 * 1024),
            s.heapMaxBytes / (1024 * 1024),
            (System.currentTimeMillis() - thresholdCrossedMs) / 1000));
        if (s.topCategories != null && !s.topCategories.isEmpty()) {
            msg.append(" \u2014 top:");
            int i = 0;
            for (Category c : s.topCategories) {
                // The categories are already sorted by count, so this prints the five largest.
                if (i++ >= 5) break;
                msg.append(' ').append(c.name).append('=').append(c.count);
            }
        }
        plugin.getLogger().warning(msg.toString());
        // Notifier errors are swallowed so that a failure there cannot break the quick timer.
        try {
            WhatsAppNotifier w = plugin.getWhatsApp();
            if (w != null) w.onHighMemory(s.heapPercent, s.heapUsedBytes, s.heapMaxBytes);
        } catch (Throwable ignore) {}
    }

    /** Latest snapshot, or null before the first sample. */
    public Snapshot getSnapshot() { return snapshot; }

    /**
     * Public mutable holder; each sampler fills a fresh instance completely before assigning it to
     * the volatile field.
     */
    public static class Snapshot {
        public long   timestampMs;
        public long   heapUsedBytes;
        public long   heapMaxBytes;
        public double heapPercent;
        public int    warnPercent;
        public Map<String, PoolUsage> pools = new HashMap<>();
        public Map<String, Long>      gcCollections = new HashMap<>();
        public List<Category>         topCategories = new ArrayList<>();
    }

    /**
     * max is -1 when the JVM reports no limit for the pool.
     */
    public static class PoolUsage {
        public String name;
        public long used;
        public long max;
    }

    /**
     * Category names combine a kind with a world name, such as "entities:<world>", or use a fixed
     * global label such as "jvm-threads".
     */
    public static class Category {
        public final String name;
        public final long   count;
        public Category(String name, long count) {
            this.name = name; this.count = count;
        }
    }
}
