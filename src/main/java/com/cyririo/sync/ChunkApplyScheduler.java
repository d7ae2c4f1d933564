package com.cyririo.sync;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/**
 * Drains a queue of incoming ChunkDelta messages on the main server thread,
 * applying at most a configured number of blocks per tick.
 *
 * <p>Spreading a large delta across several ticks keeps any single tick
 * from doing all of the block writes at once.
 *
 * <p>Each applied block is also recorded via
 * {@link BlockMutationSidecar#recordRemote}.
 */
public final class ChunkApplyScheduler {

    private final NovaSyncPlugin plugin;
    private final BlockMutationSidecar sidecar;

    /** FIFO of deltas waiting to apply. */
    private final Deque<PendingApply> queue = new ConcurrentLinkedDeque<>();
    /** Pointer into the current head's block list. */
    private PendingApply current;
    private int currentIndex = 0;

    private int tickTaskId = -1;

    /** Default cap. Override via config "network.chunk-sync.blocks-per-tick". */
    private static final int DEFAULT_BLOCKS_PER_TICK = 40;
    /** Min / max for config sanity bounds. */
    private static final int MIN_BLOCKS_PER_TICK = 1;
    /** Upper bound for the configured value. */
    private static final int MAX_BLOCKS_PER_TICK = 500;

    public ChunkApplyScheduler(NovaSyncPlugin plugin, BlockMutationSidecar sidecar) {
        this.plugin = plugin;
        this.sidecar = sidecar;
    }

    private int blocksPerTick() {
        int raw = plugin.getConfig().getInt("network.chunk-sync.blocks-per-tick",
                DEFAULT_BLOCKS_PER_TICK);
        // The configured value is clamped to 1..500, so 0 or negative still applies one block per
        // tick and 10000 becomes 500.
        return Math.max(MIN_BLOCKS_PER_TICK, Math.min(MAX_BLOCKS_PER_TICK, raw));
    }

    public void start() {
        // Calling start twice does not schedule a second repeating task.
        if (tickTaskId != -1) return;
        // Every-tick repeating — Bukkit's scheduler is fine with this even
        // on idle ticks; the early-exit path below costs basically nothing.
        tickTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::applyTick, 1L, 1L);
        plugin.getLogger().info("[ChunkApply] Started (blocks-per-tick=" + blocksPerTick() + ")");
    }

    public void shutdown() {
        if (tickTaskId != -1) {
            Bukkit.getScheduler().cancelTask(tickTaskId);
            tickTaskId = -1;
        }
        // Release any held ticket so the chunk can unload normally if the
        // plugin is being disabled mid-apply.
        if (current != null) releaseTicket(current);
        // Queued deltas that have not started are discarded, not applied, on shutdown.
        current = null;
        queue.clear();
    }

    /**
     * Enqueue a delta. May be called from any thread —
     * the queue is drained on the main thread.
     */
    public void enqueue(String world, ChunkDelta delta) {
        // Empty or null deltas never enter the queue, so applyTick can assume every head has at
        // least one block.
        if (delta == null || delta.blocks.isEmpty()) return;
        queue.offerLast(new PendingApply(world, delta));
    }

    public int queueSize() { return queue.size(); }

    /**
     * Apply up to N blocks of the current head, holding a chunk ticket so
     * the chunk isn't unloaded mid-drain.
     *
     * <p>{@link Chunk#addPluginChunkTicket} keeps the chunk loaded for this
     * plugin until the current delta has been fully applied.
     */
    private void applyTick() {
        if (current == null) {
            current = queue.pollFirst();
            // An empty queue returns here before any world lookup or config read, which keeps idle
            // ticks cheap.
            if (current == null) return;
            currentIndex = 0;
            acquireTicket(current);
        }
        World world = plugin.resolveWorld(current.world);
        // When the world cannot be resolved the whole delta is dropped, not retried, and its
        // ticket is released.
        if (world == null) {
            releaseTicket(current);
            current = null;
            return;
        }

        int cap = blocksPerTick();
        int total = current.delta.blocks.size();
        // Drain up to cap blocks.
        for (int applied = 0; applied < cap && currentIndex < total; applied++) {
            // currentIndex is a field, not a loop local, so a delta larger than the cap resumes at
            // the same block on the next tick; with cap 40 and 100 blocks it drains over three
            // ticks (40, 40, 20).
            ChunkDelta.Block b = current.delta.blocks.get(currentIndex++);
            applyOne(world, b);
        }
        // The ticket is released in the same tick the last block is written, so a delta that fits
        // within the cap pins its chunk for a single tick.
        if (currentIndex >= total) {
            releaseTicket(current);
            if (plugin.getConfig().getBoolean("network.chunk-sync.debug", false)) {
                plugin.getLogger().info("[ChunkApply] drained "
                        + current.delta + " (" + total + " blocks)");
            }
            current = null;
        }
    }

    private void applyOne(World world, ChunkDelta.Block b) {
        try {
            // Timestamp check: if our local sidecar row is at least as new
            // as the incoming block, skip it.
            long localTs = sidecar.tsForBlock(world.getName(), b.x, b.y, b.z);
            // Equal timestamps also skip, so a replayed or duplicate delta never rewrites a block
            // the sidecar already holds at that time.
            if (localTs >= b.tsMs) return;

            Block block = world.getBlockAt(b.x, b.y, b.z);
            // A break always targets air regardless of the blockState it carries, yet the sidecar
            // row still records b.blockState with action "break".
            String targetState = b.isBreak ? "minecraft:air" : b.blockState;
            BlockData data;
            try {
                data = Bukkit.createBlockData(targetState);
            } catch (Throwable parseErr) {
                plugin.getLogger().warning("[ChunkApply] unparseable block state: "
                        + targetState + " @ " + b.x + "," + b.y + "," + b.z);
                return;
            }

            // Skip the world write if the live state already matches the
            // target. The sidecar update still runs so the recorded
            // timestamp moves forward even when the visible state is unchanged.
            String liveState = block.getBlockData().getAsString();
            boolean stateIdentical = liveState.equals(data.getAsString());

            // Nothing to write when the state matches and there is no NBT
            // to apply (breaks never get NBT writes).
            if (stateIdentical && (b.nbt == null || b.nbt.isEmpty() || b.isBreak)) {
                // current is null only when applyOne runs outside applyTick; the node id then
                // falls back to "remote".
                String sourceNode = current != null ? current.delta.nodeId : "remote";
                sidecar.recordRemote(world.getName(), b.x, b.y, b.z, b.blockState,
                        b.isBreak ? "break" : "place", b.tsMs, sourceNode, null, b.nbt);
                return;
            }

            // Write the new state without triggering physics updates.
            if (!stateIdentical) {
                // Physics is off so neighbours do not react to a half-applied delta; blocks that
                // depend on support stay as written until something else updates them.
                block.setBlockData(data, /*applyPhysics=*/ false);
            }
            // NBT is written after the state change so the block entity matching the new state
            // exists when the payload is applied.
            if (b.nbt != null && !b.nbt.isEmpty() && !b.isBreak) {
                applyBlockEntityNbt(world, block, b.nbt);
            }
            String sourceNode = current != null ? current.delta.nodeId : "remote";
            sidecar.recordRemote(world.getName(), b.x, b.y, b.z, b.blockState,
                    b.isBreak ? "break" : "place", b.tsMs, sourceNode, null, b.nbt);
        } catch (Throwable t) {
            plugin.getLogger().warning("[ChunkApply] apply failed for "
                    + b.x + "," + b.y + "," + b.z + " — " + t.getMessage());
        }
    }

    /**
     * Apply a tagged NBT payload to the freshly-placed block. Routed by
     * single-char prefix; payload is base64. Failures are logged, not
     * thrown — missing NBT leaves the block state correct but visually blank.
     */
    void applyBlockEntityNbt(World world, Block block, String nbt) {
        // The shortest usable value is one marker char plus at least one payload char; anything
        // shorter is ignored silently.
        if (nbt.length() < 2) return;
        char marker = nbt.charAt(0);
        String payload = nbt.substring(1);
        try {
            switch (marker) {
                case 'S' -> applySignNbt(block, payload);
                case 'K' -> applySkullNbt(block, payload);
                case 'C' -> applyContainerNbt(block, payload);
                case 'H' -> applyChiseledBookshelfNbt(block, payload);
                case 'P' -> applyDecoratedPotNbt(block, payload);
                case 'L' -> applyLecternNbt(block, payload);
                case 'B' -> applyBannerNbt(block, payload);
                default -> plugin.getLogger().info("[ChunkApply] unknown NBT marker '"
                        + marker + "' at " + block.getX() + "," + block.getY() + "," + block.getZ());
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[ChunkApply] NBT apply failed @ "
                    + block.getX() + "," + block.getY() + "," + block.getZ()
                    + " (" + marker + "): " + t.getMessage());
        }
    }

    /**
     * Re-apply a serialized banner state via
     * {@link BlockEventSync#applyBannerPayload}.
     */
    void applyBannerNbt(Block block, String base64) {
        BlockEventSync bes = plugin.getBlockEventSync();
        if (bes == null) return;
        byte[] raw = Base64.getDecoder().decode(base64);
        String payload = new String(raw, StandardCharsets.UTF_8);
        bes.applyBannerPayload(block, payload);
    }

    /**
     * Restore a decorated pot. Same shape as
     * {@link #applyBannerNbt(Block, String)} — the actual restore
     * lives in {@link BlockEventSync#applyDecoratedPotPayload}.
     */
    void applyDecoratedPotNbt(Block block, String base64) {
        BlockEventSync bes = plugin.getBlockEventSync();
        if (bes == null) return;
        byte[] raw = Base64.getDecoder().decode(base64);
        String payload = new String(raw, StandardCharsets.UTF_8);
        bes.applyDecoratedPotPayload(block, payload);
    }

    /**
     * Restore a lectern's single book via the
     * {@link BlockEventSync#deserializeSingleStack} → {@code Lectern.getSnapshotInventory()}
     * round-trip.
     */
    void applyLecternNbt(Block block, String base64) {
        if (base64 == null || base64.isEmpty()) return;
        BlockEventSync bes = plugin.getBlockEventSync();
        if (bes == null) return;
        ItemStack book = bes.deserializeSingleStack(base64);
        if (book == null) return;
        org.bukkit.block.BlockState state = block.getState();
        if (state instanceof org.bukkit.block.Lectern lectern) {
            lectern.getSnapshotInventory().setItem(0, book);
            lectern.update(true, false);
        }
    }

    /**
     * Restore a chiseled bookshelf's inventory via the same
     * {@link BlockEventSync#deserializeInventoryContents} round-trip as
     * {@link #applyContainerNbt}. A chiseled bookshelf is a
     * {@link org.bukkit.block.ChiseledBookshelf} — not a
     * {@code Container} — so it has its own branch. The contents array
     * is resized to match the shelf's inventory size.
     */
    void applyChiseledBookshelfNbt(Block block, String base64) {
        if (base64 == null || base64.isEmpty()) return;
        BlockEventSync bes = plugin.getBlockEventSync();
        if (bes == null) return;
        ItemStack[] contents = bes.deserializeInventoryContents(base64);
        if (contents == null) return;
        org.bukkit.block.BlockState state = block.getState();
        if (state instanceof org.bukkit.block.ChiseledBookshelf shelf) {
            org.bukkit.inventory.Inventory inv = shelf.getSnapshotInventory();
            // Extra source slots are dropped and missing ones stay null (empty), so a 3-item array
            // on a 6-slot shelf fills slots 0..2.
            int n = Math.min(contents.length, inv.getSize());
            ItemStack[] resized = new ItemStack[inv.getSize()];
            System.arraycopy(contents, 0, resized, 0, n);
            inv.setContents(resized);
            shelf.update(true, false);
        }
    }

    /**
     * Restore a container's contents. For a {@code Chest}, we operate on
     * {@link org.bukkit.block.Chest#getBlockInventory()}, i.e. this block's
     * own inventory rather than a combined double-chest inventory.
     */
    void applyContainerNbt(Block block, String base64) {
        BlockEventSync bes = plugin.getBlockEventSync();
        if (bes == null) return;
        ItemStack[] contents = bes.deserializeInventoryContents(base64);
        if (contents == null) return;
        // getState(false) returns the live state, so the inventory writes below land on the block
        // directly and no update() call follows.
        org.bukkit.block.BlockState state = block.getState(false);
        org.bukkit.inventory.Inventory inv;
        if (state instanceof org.bukkit.block.Chest liveChest) {
            // getBlockInventory covers only this half of a double chest; a half-chest payload
            // therefore never overwrites the neighbour.
            inv = liveChest.getBlockInventory();
        } else if (state instanceof org.bukkit.block.Container liveContainer) {
            inv = liveContainer.getInventory();
        } else {
            return;
        }
        // Defensive: ensure we don't write past the inventory's capacity.
        // Truncate the source if it's larger; pad with empty slots if the
        // destination is larger.
        if (contents.length == inv.getSize()) {
            inv.setContents(contents);
        } else {
            int n = Math.min(contents.length, inv.getSize());
            ItemStack[] resized = new ItemStack[inv.getSize()];
            System.arraycopy(contents, 0, resized, 0, n);
            inv.setContents(resized);
        }
    }

    void applySignNbt(Block block, String base64) {
        // Decode the wire payload — lines joined by "|||", possibly with
        // a leading "F:" / "B:" marker. Strip it.
        byte[] raw = Base64.getDecoder().decode(base64);
        String joined = new String(raw, StandardCharsets.UTF_8);
        // Only one marker is stripped, and only when it is exactly the first two characters.
        if (joined.startsWith("F:") || joined.startsWith("B:")) {
            joined = joined.substring(2);
        }
        // The -1 limit keeps trailing empty lines, so "a|||b||||||" yields four entries rather
        // than two.
        String[] sidecarLines = joined.split("\\|\\|\\|", -1);

        // Shop restore: if a PlayerShop or SignShop record exists at this
        // location in the DB, write the canonical 4-line "this shop
        // sells/buys + ..." text. Otherwise render plain text from the sidecar.
        try {
            DatabaseManager db = plugin.getDatabaseManager();
            if (db != null) {
                org.bukkit.Location loc = block.getLocation();
                String w = loc.getWorld().getName();
                int sx = loc.getBlockX(), sy = loc.getBlockY(), sz = loc.getBlockZ();
                // A player shop is checked before an admin sign shop; when both exist at the same
                // spot the player shop text wins.
                DatabaseManager.PlayerShop ps = db.getPlayerShopBySign(w, sx, sy, sz);
                if (ps != null) {
                    writePlayerShopDisplay(block, ps);
                    return;
                }
                DatabaseManager.SignShop sss = db.getSignShop(w, sx, sy, sz);
                if (sss != null) {
                    writeSignShopDisplay(block, sss);
                    return;
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[ChunkApply] sign-shop DB restore threw: " + t.getMessage());
        }

        org.bukkit.block.BlockState state = block.getState();
        if (state instanceof org.bukkit.block.Sign sign) {
            org.bukkit.block.sign.SignSide front = sign.getSide(org.bukkit.block.sign.Side.FRONT);
            // Lines beyond four in the payload are ignored and missing lines are written as empty,
            // so the old text never survives.
            for (int i = 0; i < 4; i++) {
                front.setLine(i, i < sidecarLines.length ? sidecarLines[i] : "");
            }
            // Only the front side is rewritten; any back-side text is left as it was.
            sign.update(true);
        }
    }

    /** Write the canonical 4-line "this shop sells X @ Y" sign text. */
    private void writePlayerShopDisplay(Block block, DatabaseManager.PlayerShop ps) {
        org.bukkit.block.BlockState state = block.getState();
        if (!(state instanceof org.bukkit.block.Sign sign)) return;
        EconomyManager eco = plugin.getEconomyManager();
        // Without an economy manager the price falls back to a plain "$" prefix on the raw number.
        String priceStr = eco != null ? eco.formatAmount(ps.price()) : "$" + ps.price();
        org.bukkit.block.sign.SignSide front = sign.getSide(org.bukkit.block.sign.Side.FRONT);
        net.kyori.adventure.text.format.NamedTextColor headerColor =
                "sell".equals(ps.kind())
                        ? net.kyori.adventure.text.format.NamedTextColor.GREEN
                        : net.kyori.adventure.text.format.NamedTextColor.AQUA;
        front.line(0, net.kyori.adventure.text.Component.text(
                "sell".equals(ps.kind()) ? "this shop sells" : "this shop buys", headerColor));
        front.line(1, net.kyori.adventure.text.Component.text(
                prettyName(ps.material()), net.kyori.adventure.text.format.NamedTextColor.WHITE));
        front.line(2, net.kyori.adventure.text.Component.text(
                "× " + ps.quantity() + " @ " + priceStr,
                net.kyori.adventure.text.format.NamedTextColor.YELLOW));
        front.line(3, net.kyori.adventure.text.Component.text(ps.ownerName(),
                net.kyori.adventure.text.format.NamedTextColor.GOLD));
        // Glowing text is best-effort; if the call throws, the sign is still updated without it.
        try { front.setGlowingText(true); } catch (Throwable ignored) {}
        sign.update(true);
    }

    private void writeSignShopDisplay(Block block, DatabaseManager.SignShop sss) {
        org.bukkit.block.BlockState state = block.getState();
        if (!(state instanceof org.bukkit.block.Sign sign)) return;
        EconomyManager eco = plugin.getEconomyManager();
        String priceStr = eco != null ? eco.formatAmount(sss.price()) : "$" + sss.price();
        org.bukkit.block.sign.SignSide front = sign.getSide(org.bukkit.block.sign.Side.FRONT);
        net.kyori.adventure.text.format.NamedTextColor headerColor =
                "sell".equals(sss.kind())
                        ? net.kyori.adventure.text.format.NamedTextColor.GREEN
                        : net.kyori.adventure.text.format.NamedTextColor.AQUA;
        front.line(0, net.kyori.adventure.text.Component.text(
                "sell".equals(sss.kind()) ? "this shop sells" : "this shop buys", headerColor));
        front.line(1, net.kyori.adventure.text.Component.text(
                prettyName(sss.material()), net.kyori.adventure.text.format.NamedTextColor.WHITE));
        front.line(2, net.kyori.adventure.text.Component.text(
                "× " + sss.quantity() + " @ " + priceStr,
                net.kyori.adventure.text.format.NamedTextColor.YELLOW));
        front.line(3, net.kyori.adventure.text.Component.text("admin",
                net.kyori.adventure.text.format.NamedTextColor.DARK_GRAY));
        try { front.setGlowingText(true); } catch (Throwable ignored) {}
        sign.update(true);
    }

    private static String prettyName(String materialName) {
        if (materialName == null || materialName.isEmpty()) return "";
        // Example: "OAK_LOG" becomes "Oak Log"; each word's first letter is upper-cased after the
        // whole name is lower-cased.
        String lc = materialName.toLowerCase().replace('_', ' ');
        StringBuilder out = new StringBuilder();
        boolean cap = true;
        for (char c : lc.toCharArray()) {
            if (c == ' ') { out.append(c); cap = true; }
            else { out.append(cap ? Character.toUpperCase(c) : c); cap = false; }
        }
        return out.toString();
    }

    void applySkullNbt(Block block, String base64) {
        // Build a non-owning profile carrying just the texture property,
        // then write it into the skull state's profile field via reflection.
        byte[] raw = Base64.getDecoder().decode(base64);
        String texture = new String(raw, StandardCharsets.UTF_8);
        org.bukkit.block.BlockState state = block.getState();
        if (!(state instanceof org.bukkit.block.Skull skull)) return;
        try {
            com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(
                    java.util.UUID.randomUUID(), "");
            profile.getProperties().put("textures",
                    new com.mojang.authlib.properties.Property("textures", texture));
            // getDeclaredField searches only the runtime class of skull, not its superclasses, so
            // the lookup depends on that class declaring "profile".
            java.lang.reflect.Field f = skull.getClass().getDeclaredField("profile");
            f.setAccessible(true);
            f.set(skull, profile);
            skull.update(true);
        } catch (Throwable ignored) {
            // Best-effort: leave the placed skull's default state. The
            // block-state itself is already correct; only the painted
            // skin is missing.
        }
    }

    /** Pin the chunk so it can't unload during the apply drain. */
    private void acquireTicket(PendingApply pa) {
        try {
            World w = plugin.resolveWorld(pa.world);
            if (w == null) return;
            Chunk c = w.getChunkAt(pa.delta.chunkX, pa.delta.chunkZ);
            c.addPluginChunkTicket(plugin);
            // ticketHeld is set only after the ticket was actually added, so releaseTicket never
            // removes a ticket this apply did not add.
            pa.ticketHeld = true;
        } catch (Throwable ignored) {
            // Best-effort: the apply tick still works without a ticket.
        }
    }

    private void releaseTicket(PendingApply pa) {
        if (!pa.ticketHeld) return;
        try {
            World w = plugin.resolveWorld(pa.world);
            if (w == null) return;
            Chunk c = w.getChunkAt(pa.delta.chunkX, pa.delta.chunkZ);
            c.removePluginChunkTicket(plugin);
        } catch (Throwable ignored) {}
        // The flag is cleared even when removal throws or the world is gone, so release runs at
        // most once per delta.
        pa.ticketHeld = false;
    }

    /** Wrapper that carries a delta plus apply-time bookkeeping (ticket state). */
    private static final class PendingApply {
        final String world;
        final ChunkDelta delta;
        boolean ticketHeld = false;
        PendingApply(String world, ChunkDelta delta) {
            this.world = world;
            this.delta = delta;
        }
    }

    /**
     * Walk the chunk's block-mutation sidecar rows authored after
     * {@code beforeTs} and enqueue an AIR delta to remove the blocks.
     * Only rows tagged {@code action='place'} are targeted; other
     * actions are left alone.
     *
     * <p>Returns the number of blocks queued for removal (0 means no
     * matching placements were found and no apply was queued).
     */
    public int rollbackPlacementsSince(World world, int cx, int cz, long beforeTs) {
        // Sidecar fetches ALL mutation rows for the chunk; filter down
        // to placements that landed strictly AFTER the cutoff. A placement
        // stamped exactly at the cutoff is preserved.
        int count = 0;
        java.util.Deque<ChunkDelta.Block> toClear = new java.util.ArrayDeque<>();
        for (BlockMutationSidecar.Mutation m : sidecar.fetchChunkMutations(world.getName(), cx, cz)) {
            // Rows at exactly beforeTs are kept; only strictly newer placements are cleared.
            if (m.tsMs <= beforeTs) continue;
            if (!"place".equalsIgnoreCase(m.action)) continue;  // only placements are rolled back
            // Build an AIR delta — the existing apply path handles
            // the actual block write + sidecar bookkeeping for us.
            toClear.offerLast(new ChunkDelta.Block(m.x, m.y, m.z,
                    "minecraft:air", System.currentTimeMillis(), true));
            count++;
        }
        if (count > 0) {
            // Synthesize a one-shot delta so the existing queue/apply
            // machinery handles it.
            ChunkDelta synth = new ChunkDelta(cx, cz, world.getSeed(),
                    System.currentTimeMillis(), "rollback", new ArrayList<>(toClear));
            // The rollback goes through the ordinary queue, so it runs after every delta already
            // waiting, at the same per-tick cap.
            enqueue(world.getName(), synth);
        }
        // The count is of matching rows, taken before applying; blocks already air are still
        // counted and recorded.
        return count;
    }
}
