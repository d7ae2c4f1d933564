/*
 * Keeps one SQLite row per block position recording the latest place or break, with its time,
 * source node, player and optional block-entity snapshot. The record and recordRemote methods only
 * enqueue into pending; a repeating main-thread task drains that queue every 40 ticks, registers
 * the batch in inFlight, and hands it to an async task that writes it while holding this object's
 * monitor. Every successful write adds the block's chunk key to dirtyChunks, which
 * drainDirtyChunks empties for callers, while the query methods read the table directly. The
 * constructor opens the database and starts the flush task; shutdown must come last, because it
 * writes whatever is still queued and then closes the connection.
 */
package com.cyririo.sync;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Lightweight SQLite sidecar that records block place/break mutations per chunk with timestamps.
 *
 * Writes are queued and flushed every 40 ticks; the flush writes the batch asynchronously.
 *
 * TABLE: block_mutations
 *   (world, x, y, z, cx, cz, block_state, action, ts_ms, source_node, player_name, nbt)
 *   PRIMARY KEY (world, x, y, z)  -- one row per block; last write wins
 */
public final class BlockMutationSidecar {

    /**
     * Supplies the data folder, the logger and the scheduler for the flush and async tasks.
     */
    private final NovaSyncPlugin plugin;
    /**
     * One connection is used by both main-thread reads and async batch writes.
     */
    private final Connection connection;
    /**
     * Stamped as source_node on local records and rescanned rows; it is never null because the
     * constructor substitutes "self".
     */
    private final String localNodeId;

    // Write batch buffer: filled by record calls, flushed async
    private final ConcurrentLinkedQueue<Mutation> pending = new ConcurrentLinkedQueue<>();

    // In-memory set of touched chunk keys ("world\ncx\ncz")
    private final Set<String> dirtyChunks = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Batches handed to an async task that has not written them yet
    private final ConcurrentLinkedQueue<List<Mutation>> inFlight = new ConcurrentLinkedQueue<>();

    /**
     * -1 means no repeating task is scheduled; shutdown checks for it so a second call does not
     * cancel anything again.
     */
    private int flushTaskId = -1;
    /**
     * Used as both the initial delay and the period, so the first flush runs 40 ticks after
     * construction.
     */
    private static final int BATCH_FLUSH_TICKS = 40;

    /**
     * Immutable value for one row, used both to queue writes and to return query results.
     */
    public static final class Mutation {
        public final String world;
        public final int x, y, z;
        public final String blockState;   // e.g. "minecraft:stone"
        public final String action;       // "place", "break"
        public final long tsMs;
        public final String sourceNode;
        public final String playerName;
        /** Block-entity snapshot. May be null. */
        public final String nbt;

        /**
         * Shorthand for a mutation without a block-entity snapshot; it delegates with nbt set to
         * null.
         */
        public Mutation(String world, int x, int y, int z, String blockState, String action,
                        long tsMs, String sourceNode, String playerName) {
            this(world, x, y, z, blockState, action, tsMs, sourceNode, playerName, null);
        }

        public Mutation(String world, int x, int y, int z, String blockState, String action,
                        long tsMs, String sourceNode, String playerName, String nbt) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockState = blockState;
            this.action = action;
            this.tsMs = tsMs;
            this.sourceNode = sourceNode;
            this.playerName = playerName;
            this.nbt = nbt;
        }
    }

    /**
     * Any failure while loading the driver, opening the file or creating the schema is rethrown
     * unchecked, so the sidecar is never left without a connection.
     */
    public BlockMutationSidecar(NovaSyncPlugin plugin, String localNodeId) {
        this.plugin = plugin;
        // A null node id becomes "self", so the NOT NULL source_node column always gets a value
        // for local writes.
        this.localNodeId = localNodeId != null ? localNodeId : "self";

        File dataDir = plugin.getDataFolder();
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        File dbFile = new File(dataDir, "block-mutations.db");

        try {
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
            Class.forName("org.sqlite.JDBC");
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            initSchema();
        } catch (Exception e) {
            throw new RuntimeException("[BlockMutationSidecar] init failed: " + e.getMessage(), e);
        }

        // Starts only after the schema exists, so the first flush never writes to a missing table.
        startFlushTask();
        // countRows runs a synchronous query here, so this message reports the number of rows
        // already on disk at startup.
        plugin.getLogger().fine("[BlockMutationSidecar] Ready \u2014 " + dbFile.getName() + " (recording " + countRows() + " mutations, node=" + this.localNodeId + ")");
    }

    /**
     * Idempotent: each statement either uses IF NOT EXISTS or tolerates an error, so it can run on
     * every start against a new or existing file.
     */
    private void initSchema() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS block_mutations ("
                + "  world       TEXT NOT NULL,"
                + "  x           INTEGER NOT NULL,"
                + "  y           INTEGER NOT NULL,"
                + "  z           INTEGER NOT NULL,"
                + "  cx          INTEGER NOT NULL,"
                + "  cz          INTEGER NOT NULL,"
                + "  block_state TEXT NOT NULL,"
                + "  action      TEXT NOT NULL,"
                + "  ts_ms       INTEGER NOT NULL,"
                + "  source_node TEXT NOT NULL,"
                + "  player_name TEXT,"
                + "  nbt         TEXT,"
                + "  PRIMARY KEY (world, x, y, z)"
                + ")");
            // Migrate: add nbt column if missing
            try {
                // On a freshly created table the column is already present, so this throws and the
                // catch swallows it; it only succeeds on an older table created without nbt.
                stmt.executeUpdate("ALTER TABLE block_mutations ADD COLUMN nbt TEXT");
            } catch (SQLException ignored) {
                // column already exists
            }
            // Serves the per-chunk queries (maxTsForChunk, countForChunk, fetchChunkMutations,
            // fetchChunkManifest).
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_chunk ON block_mutations (world, cx, cz)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ts ON block_mutations (ts_ms)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_player ON block_mutations (player_name, ts_ms)");
        }
    }

    private void startFlushTask() {
        // A sync task, so draining pending and scheduling the write both happen on the main
        // thread.
        flushTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::flushBatch, BATCH_FLUSH_TICKS, BATCH_FLUSH_TICKS);
    }

    /**
     * Holding the monitor makes any async batch task wait; when it resumes, its batch is gone from
     * inFlight, so it writes nothing and never touches the closed connection.
     */
    public synchronized void shutdown() {
        if (flushTaskId != -1) {
            Bukkit.getScheduler().cancelTask(flushTaskId);
            flushTaskId = -1;
        }
        // Write remaining mutations synchronously before the connection is closed
        List<Mutation> remaining = new ArrayList<>();
        List<Mutation> queued;
        while ((queued = inFlight.poll()) != null) remaining.addAll(queued);
        Mutation m;
        while ((m = pending.poll()) != null) remaining.add(m);
        // Runs on the calling thread, and it is reentrant because writeBatch synchronizes on the
        // same monitor already held here.
        if (!remaining.isEmpty()) writeBatch(remaining);
        try { connection.close(); } catch (SQLException ignored) {}
    }

    // ── Write API ──────────────────────────────────────────────────────────

    public void record(String world, int x, int y, int z, String blockState, String action, String playerName) {
        // Stamped with the local clock and localNodeId; the row becomes visible only after the
        // next flush writes it.
        pending.add(new Mutation(world, x, y, z, blockState, action,
            System.currentTimeMillis(), localNodeId, playerName, null));
    }

    public void record(String world, int x, int y, int z, String blockState, String action, String playerName, String nbt) {
        pending.add(new Mutation(world, x, y, z, blockState, action,
            System.currentTimeMillis(), localNodeId, playerName, nbt));
    }

    /**
     * Keeps the caller's timestamp and source node, so a mutation relayed from another node keeps
     * its origin.
     */
    public void recordRemote(String world, int x, int y, int z, String blockState, String action,
                             long tsMs, String sourceNode, String playerName) {
        pending.add(new Mutation(world, x, y, z, blockState, action, tsMs, sourceNode, playerName, null));
    }

    public void recordRemote(String world, int x, int y, int z, String blockState, String action,
                             long tsMs, String sourceNode, String playerName, String nbt) {
        pending.add(new Mutation(world, x, y, z, blockState, action, tsMs, sourceNode, playerName, nbt));
    }

    /**
     * Fetch a single mutation row by exact coordinates, or null if none.
     * Synchronous read.
     */
    public Mutation fetchOne(String world, int x, int y, int z) {
        // Returns null both when no row exists and when the query throws, so callers cannot tell
        // the two apart.
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT world, x, y, z, block_state, action, ts_ms, source_node, player_name, nbt "
            + "FROM block_mutations WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
            ps.setString(1, world);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new Mutation(
                        rs.getString(1), rs.getInt(2), rs.getInt(3), rs.getInt(4),
                        rs.getString(5), rs.getString(6), rs.getLong(7),
                        rs.getString(8), rs.getString(9), rs.getString(10));
                }
            }
        } catch (SQLException ignored) {}
        return null;
    }

    /**
     * Synchronously writes a 'break' row (minecraft:air) for a single block,
     * bypassing the batched async queue.
     */
    public synchronized void writeBreak(String world, int x, int y, int z, String sourceNode, String playerName) {
        // Writes immediately, so fetchOne sees the break at once; a queued mutation for the same
        // block that is flushed later still replaces this row.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO block_mutations "
                + "(world, x, y, z, cx, cz, block_state, action, ts_ms, source_node, player_name, nbt) "
                + "VALUES (?, ?, ?, ?, ?, ?, 'minecraft:air', 'break', ?, ?, ?, NULL)")) {
            ps.setString(1, world);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            // An arithmetic shift floors toward negative infinity, so x = -1 gives chunk -1 and x
            // = 17 gives chunk 1.
            ps.setInt(5, x >> 4);
            ps.setInt(6, z >> 4);
            ps.setLong(7, System.currentTimeMillis());
            // A null source falls back to this node's id to satisfy the NOT NULL column.
            ps.setString(8, sourceNode != null ? sourceNode : localNodeId);
            if (playerName != null) {
                ps.setString(9, playerName);
            } else {
                ps.setNull(9, java.sql.Types.VARCHAR);
            }
            ps.executeUpdate();
            // The chunk is marked dirty only after executeUpdate returns, so a failed write flags
            // nothing.
            dirtyChunks.add(world + "\n" + (x >> 4) + "\n" + (z >> 4));
        } catch (SQLException e) {
            plugin.getLogger().warning("[BlockMutationSidecar] writeBreak failed: " + e.getMessage());
        }
    }

    /**
     * Rebuild the sidecar rows for the given world from its loaded chunks:
     * deletes every row for the world, then inserts every non-AIR block of
     * each loaded chunk as a 'place' row stamped with the current time, in a
     * single transaction.
     *
     * @return number of rows written
     */
    public synchronized int rescanFromLiveWorld(World world) {
        // For a null world, nothing is deleted and 0 is returned.
        if (world == null) return 0;
        int total = 0;
        String worldName = world.getName();

        // Pass 1: wipe every row for this world.
        try (PreparedStatement del = connection.prepareStatement(
                "DELETE FROM block_mutations WHERE world = ?")) {
            // Disabling autocommit before the delete puts the purge and the reinserts in one
            // transaction, so a failed insert rolls back the delete as well.
            connection.setAutoCommit(false);
            del.setString(1, worldName);
            del.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[BlockMutationSidecar] rescan purge failed: " + e.getMessage());
            // Autocommit is restored after the rollback so later single-statement writes such as
            // writeBreak commit on their own.
            try { connection.rollback(); connection.setAutoCommit(true); } catch (SQLException ignored) {}
            return 0;
        }

        // Pass 2: re-insert every live non-air block across all loaded chunks
        //         of this world as a single batch.
        final long now = System.currentTimeMillis();
        String sql = "INSERT OR REPLACE INTO block_mutations "
            + "(world, x, y, z, cx, cz, block_state, action, ts_ms, source_node, player_name, nbt) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, 'place', ?, ?, NULL, NULL)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            connection.setAutoCommit(false);
            // Only loaded chunks are scanned, so rows for unloaded chunks of this world are
            // deleted and not replaced.
            for (Chunk chunk : world.getLoadedChunks()) {
                int cx = chunk.getX(), cz = chunk.getZ();
                int minY = world.getMinHeight();
                int maxY = world.getMaxHeight();
                for (int dx = 0; dx < 16; dx++) {
                    for (int dz = 0; dz < 16; dz++) {
                        // The upper bound is exclusive; with min height -64 and max height 320, y
                        // runs from -64 to 319.
                        for (int y = minY; y < maxY; y++) {
                            Block b = chunk.getBlock(dx, y, dz);
                            // Only Material.AIR is skipped; every other block type becomes a row.
                            if (b.getType() == Material.AIR) continue;
                            // Rebuilds world coordinates from chunk and offset: cx = -2 and dx = 5
                            // give -32 + 5 = -27, and -27 >> 4 maps back to chunk -2.
                            int ax = (cx << 4) + dx;
                            int az = (cz << 4) + dz;
                            ps.setString(1, worldName);
                            ps.setInt(2, ax);
                            ps.setInt(3, y);
                            ps.setInt(4, az);
                            ps.setInt(5, cx);
                            ps.setInt(6, cz);
                            // Stores the full block-data string, properties included, rather than
                            // just the material id.
                            ps.setString(7, b.getBlockData().getAsString());
                            ps.setLong(8, now);
                            ps.setString(9, localNodeId);
                            ps.addBatch();
                            // Counts blocks added to the batch, and this count is the value
                            // returned.
                            total++;
                        }
                    }
                }
                // Every scanned chunk is marked dirty, including one that held only air and so has
                // no rows now.
                dirtyChunks.add(worldName + "\n" + cx + "\n" + cz);
            }
            ps.executeBatch();
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            plugin.getLogger().warning("[BlockMutationSidecar] rescan write failed: " + e.getMessage());
            try { connection.rollback(); connection.setAutoCommit(true); } catch (SQLException ignored) {}
        }
        return total;
    }

    // ── Targeted update ────────────────────────────────────────────────────

    /**
     * Replace the NBT field (and refresh ts_ms) on an existing block_mutations row
     * for (world, x, y, z). Marks the chunk dirty if a row was updated.
     *
     * Runs asynchronously on the scheduler.
     */
    public void updateNbt(String world, int x, int y, int z, String nbt) {
        // Runs off the main thread with no batching; the lambda captures the arguments, and the
        // timestamp is taken when the task runs.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE block_mutations SET nbt = ?, ts_ms = ? WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
                ps.setString(1, nbt);
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, world);
                ps.setInt(4, x);
                ps.setInt(5, y);
                ps.setInt(6, z);
                // An UPDATE never inserts, so if no row exists yet for the position, n is 0, the
                // snapshot is dropped and no chunk is marked.
                int n = ps.executeUpdate();
                if (n > 0) {
                    // Refreshing ts_ms along with nbt lets maxTsForChunk and the manifest reflect
                    // the snapshot change.
                    dirtyChunks.add(world + "\n" + (x >> 4) + "\n" + (z >> 4));
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[BlockMutationSidecar] updateNbt failed: " + e.getMessage());
            }
        });
    }

    // ── Batch flush ────────────────────────────────────────────────────────

    private void flushBatch() {
        // This cheap early exit keeps idle ticks from allocating a list or scheduling a task.
        if (pending.isEmpty()) return;
        List<Mutation> batch = new ArrayList<>(pending.size());
        Mutation m;
        while ((m = pending.poll()) != null) batch.add(m);
        // Guards against the queue being emptied between the size check and the drain.
        if (batch.isEmpty()) return;

        // Each flush hands the batch to its own async task. Writes are serialised on this object,
        // so two batches never use the connection at the same time.
        inFlight.add(batch);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (this) {
                // remove returns false if shutdown already drained and wrote this batch, which
                // keeps it from being written twice; Mutation keeps identity equality, so only
                // this batch can match.
                if (inFlight.remove(batch)) writeBatch(batch);
            }
        });
    }

    /**
     * The batch is one transaction: either every mutation is stored or, after rollback, none is.
     */
    private synchronized void writeBatch(List<Mutation> batch) {
        String sql = "INSERT OR REPLACE INTO block_mutations "
            + "(world, x, y, z, cx, cz, block_state, action, ts_ms, source_node, player_name, nbt) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            connection.setAutoCommit(false);
            for (Mutation m : batch) {
                ps.setString(1, m.world);
                ps.setInt(2, m.x);
                ps.setInt(3, m.y);
                ps.setInt(4, m.z);
                // Chunk columns are derived from block coordinates with the same floor shift as
                // writeBreak, so the chunk indexes stay consistent for negative coordinates.
                ps.setInt(5, m.x >> 4);
                ps.setInt(6, m.z >> 4);
                ps.setString(7, m.blockState);
                ps.setString(8, m.action);
                ps.setLong(9, m.tsMs);
                ps.setString(10, m.sourceNode);
                if (m.playerName != null) {
                    ps.setString(11, m.playerName);
                } else {
                    ps.setNull(11, java.sql.Types.VARCHAR);
                }
                if (m.nbt != null) {
                    ps.setString(12, m.nbt);
                } else {
                    ps.setNull(12, java.sql.Types.VARCHAR);
                }
                ps.addBatch();
            }
            ps.executeBatch();
            connection.commit();
            // Autocommit is restored on success too, because other methods issue single statements
            // that rely on it.
            connection.setAutoCommit(true);

            // Mark chunks dirty
            for (Mutation m : batch) {
                // Chunks are marked only after a successful commit, so a rolled-back batch marks
                // nothing dirty.
                dirtyChunks.add(m.world + "\n" + (m.x >> 4) + "\n" + (m.z >> 4));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[BlockMutationSidecar] write failed: " + e.getMessage());
            try {
                connection.rollback();
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {}
        }
    }

    // ── Query API ─────────────────────────────────────────────────────────

    public long countRows() {
        // Returns 0 on error as well as for an empty table.
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM block_mutations")) {
            if (rs.next()) return rs.getLong(1);
        } catch (SQLException ignored) {}
        return 0;
    }

    /**
     * For a chunk with no rows, MAX yields SQL NULL, which getLong reads as 0, so 0 means either
     * no mutations or a failed query.
     */
    public long maxTsForChunk(String world, int cx, int cz) {
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT MAX(ts_ms) FROM block_mutations WHERE world = ? AND cx = ? AND cz = ?")) {
            ps.setString(1, world);
            ps.setInt(2, cx);
            ps.setInt(3, cz);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException ignored) {}
        return 0;
    }

    /** Return the ts_ms of a single recorded block, or 0 if none. Synchronous. */
    public long tsForBlock(String world, int x, int y, int z) {
        // A missing row and a query error both give 0.
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT ts_ms FROM block_mutations WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
            ps.setString(1, world);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException ignored) {}
        return 0;
    }

    public long countForChunk(String world, int cx, int cz) {
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT COUNT(*) FROM block_mutations WHERE world = ? AND cx = ? AND cz = ?")) {
            ps.setString(1, world);
            ps.setInt(2, cx);
            ps.setInt(3, cz);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException ignored) {}
        return 0;
    }

    /** Drain dirty chunk set. Returns list of { world, cx, cz }. */
    public List<Object[]> drainDirtyChunks() {
        // The early return hands out a shared immutable empty list, so callers must not add to the
        // result.
        if (dirtyChunks.isEmpty()) return Collections.emptyList();
        List<Object[]> result = new ArrayList<>();
        Iterator<String> it = dirtyChunks.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Each key is removed as soon as it is read, so a key added concurrently either
            // appears in this drain or stays for the next one, never both.
            it.remove();

            // A key such as "world\n3\n-2" splits into "world", "3" and "-2"; the limit of 3 keeps
            // any extra newlines inside the last part.
            String[] parts = key.split("\n", 3);
            // A key that does not split into exactly three parts, or whose coordinates do not
            // parse, is dropped without being reported.
            if (parts.length == 3) {
                try {
                    result.add(new Object[] { parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) });
                } catch (NumberFormatException ignored) {}
            }
        }
        return result;
    }

    /** Build a chunk manifest of every chunk we have mutations for in the requested world. */
    public List<long[]> fetchChunkManifest(String world) {
        // Each entry is {cx, cz, latest ts_ms}, ordered newest first; an empty list means no rows
        // or a failed query, and a failure is logged.
        List<long[]> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT cx, cz, MAX(ts_ms) as max_ts FROM block_mutations WHERE world = ? GROUP BY cx, cz ORDER BY max_ts DESC")) {
            ps.setString(1, world);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) });
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[BlockMutationSidecar] fetchChunkManifest failed: " + e.getMessage());
        }
        return out;
    }

    /** Fetch all mutations for a single chunk. */
    public List<Mutation> fetchChunkMutations(String world, int cx, int cz) {
        // Returns every stored row whose cx and cz columns match, in no guaranteed order; a query
        // failure is logged and yields whatever rows were read before it.
        List<Mutation> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT world, x, y, z, block_state, action, ts_ms, source_node, player_name, nbt "
            + "FROM block_mutations WHERE world = ? AND cx = ? AND cz = ?")) {
            ps.setString(1, world);
            ps.setInt(2, cx);
            ps.setInt(3, cz);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Mutation(
                        rs.getString(1), rs.getInt(2), rs.getInt(3), rs.getInt(4),
                        rs.getString(5), rs.getString(6), rs.getLong(7),
                        rs.getString(8), rs.getString(9), rs.getString(10)
                    ));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[BlockMutationSidecar] fetchChunkMutations failed: " + e.getMessage());
        }
        return out;
    }
}
