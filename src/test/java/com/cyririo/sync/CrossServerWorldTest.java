package com.cyririo.sync;

import static com.cyririo.sync.PeerProcess.cfg;
import static com.cyririo.sync.PeerProcess.onMain;
import static com.cyririo.sync.PeerProcess.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Block and chunk sync (X9-X11): live block events, replay of events kept for unloaded chunks, chunk deltas pulled from
 * the peer on chunk load and by the manifest sweep. Ann joins this node at its start; a join pauses chunk-load work for 20 s,
 * so a chunk she first walks into after that is replayed or pulled.
 */
class CrossServerWorldTest {
    @TempDir static Path dir;
    @TempDir static Path peerDir;
    static PeerProcess peer;
    static TestServer s;
    static World world;
    static long joined;

    @BeforeAll
    static void start() throws Exception {
        // The same two ports go to both nodes: the peer is started with both, and this node's API
        // is set to localApi.
        int api = PeerProcess.freePortPair(), localApi = PeerProcess.freePortPair();
        peer = PeerProcess.start(peerDir, api, localApi, "node-a", cfg());
        // Changed before this node is up, so before the nodes know each other: only the peer's chunk sidecar has them.
        peer.run("join Bob").run("place Bob 200 64 200 GLASS").run("place Bob 330 64 330 HAY_BLOCK");
        // Waiting for the last place to be logged with " 0 peer(s)" proves both changes were made
        // while the peer had no partner. Starting this node earlier would let them arrive live,
        // and the pull and sweep tests would prove nothing.
        assertTrue(until(10, () -> peer.out.stream().anyMatch(l -> l.contains("330,64,330 material=minecraft:hay_block") && l.endsWith(" 0 peer(s)"))));
        // The lobby → world alias is what aliasedWorldChangeIsReplayedOnLoad relies on.
        s = PeerProcess.startLocal(dir, api, "node-b", cfg("api.port", localApi, "network.world-aliases.lobby", "world"));
        peer.awaitPaired(s);
        world = s.main.server.getWorlds().get(0);
        s.run("join Ann"); // the spawn chunk loads
        // The 20 s pause of chunk-load work that walkTo waits out is counted from here.
        joined = System.currentTimeMillis();
    }

    /** Ann walks into a chunk nobody has loaded here, once the join's pause of chunk-load work is over. */
    private static void walkTo(int x, int z) throws Exception {
        // 25 s covers the 20 s pause with margin. Since it is measured from the join, tests that
        // run later pass this check at once.
        assertTrue(until(25, () -> System.currentTimeMillis() - joined > 20_000));
        s.run("move Ann " + x + " -60 " + z);
    }

    @AfterAll
    static void stop() throws Exception {
        PeerProcess.stopBoth(s, peer);
    }

    private static boolean is(int x, int y, int z, Material m) { return world.getBlockAt(x, y, z).getType() == m; }

    // X9: places and breaks on the peer are replayed here; a break lets the same place through again.
    @Test
    void blockChangesAreReplayedLive() throws Exception {
        peer.run("place Bob 3 64 3 STONE");
        assertTrue(until(10, () -> is(3, 64, 3, Material.STONE)));
        peer.run("break Bob 3 64 3");
        assertTrue(until(10, () -> is(3, 64, 3, Material.AIR)));
        peer.run("place Bob 3 64 3 STONE");
        assertTrue(until(10, () -> is(3, 64, 3, Material.STONE)));
    }

    // X9: sign text written on the peer is copied onto the sign here.
    @Test
    void signTextIsReplayed() throws Exception {
        peer.run("sign Bob 4 64 4 Hello|from|node a|");
        assertTrue(until(10, () -> world.getBlockAt(4, 64, 4).getState() instanceof Sign sign
            && "node a".equals(sign.getSide(Side.FRONT).getLine(2))), () -> String.valueOf(world.getBlockAt(4, 64, 4).getState()));
    }

    // X9/X10: an event for a chunk that is not loaded here is kept in the sidecar and replayed when the chunk loads.
    @Test
    void changeToAnUnloadedChunkIsReplayedOnLoad() throws Exception {
        peer.run("place Bob 100 64 100 COBBLESTONE");
        // Block 100 lies in chunk 100 >> 4 = 6, so the event waits under chunk (6,6), and the next
        // line shows it was not applied.
        assertTrue(until(10, () -> s.plugin().getBlockMutationSidecar().countForChunk("world", 6, 6) > 0));
        assertTrue(is(100, 64, 100, Material.AIR));
        walkTo(100, 100);
        assertTrue(until(10, () -> is(100, 64, 100, Material.COBBLESTONE)));
    }

    // X9/X10: an event for a world this node knows by an alias (lobby → world) on an unloaded chunk is kept under the local name and replayed on load.
    @Test
    void aliasedWorldChangeIsReplayedOnLoad() throws Exception {
        // This posts the event as node-a would, naming the peer's world "lobby"; the network key
        // header is needed for the call to be accepted.
        PeerProcess.http(s.apiPort, "POST", "/api/peer/block-event", "{\"fromNode\":\"node-a\",\"world\":\"lobby\",\"x\":420,\"y\":64,\"z\":420,"
            + "\"action\":\"place\",\"material\":\"minecraft:blackstone\",\"player\":\"Bob\",\"data\":\"\"}", "X-Network-Key", PeerProcess.KEY);
        // The event is kept under the local name "world", in chunk 420 >> 4 = 26.
        assertTrue(until(10, () -> s.plugin().getBlockMutationSidecar().countForChunk("world", 26, 26) > 0));
        walkTo(420, 420);
        assertTrue(until(10, () -> is(420, 64, 420, Material.BLACKSTONE)));
    }

    // X10: a chunk changed on the peer while the nodes were apart is fetched from its /api/peer/chunk-delta on load.
    @Test
    void chunkChangedWhileApartIsPulledOnLoad() throws Exception {
        walkTo(200, 200);
        assertTrue(until(10, () -> is(200, 64, 200, Material.GLASS)));
    }

    // X10: the manifest sweep (30 s after start) pulls every chunk the peer's manifest shows as newer.
    @Test
    void manifestSweepPullsNewerChunks() throws Exception {
        // Nobody ever walks to 330,330, so only the sweep can bring the hay. 45 s covers the sweep
        // at 30 s plus the pull.
        assertTrue(until(45, () -> is(330, 64, 330, Material.HAY_BLOCK)));
    }

    // X10 rules: a chunk delta is sealed with the network key; a chunk without changes has none.
    @Test
    void chunkDeltasAreSealedWithTheNetworkKey() throws Exception {
        // Chunk (12,12) holds the glass at 200,200 (200 >> 4 = 12).
        byte[] wire = delta(12, 12);
        ChunkDelta d = ChunkDelta.fromWireBytes(wire, PeerProcess.KEY);
        assertTrue(d.blocks.stream().anyMatch(b -> b.x == 200 && b.z == 200 && b.blockState.equals("minecraft:glass")));
        assertThrows(IOException.class, () -> ChunkDelta.fromWireBytes(wire, "another-network-key"));
        // Nothing was changed in chunk (-40,-40) on the peer, so it has no delta and the peer
        // answers 404.
        assertEquals(404, peer.get("/api/peer/chunk-delta?world=world&cx=-40&cz=-40").statusCode());
        assertTrue(peer.text("/api/peer/chunk-manifest?world=world").contains("{\"cx\":12,\"cz\":12,\"ts\":"));
    }

    private static byte[] delta(int cx, int cz) throws Exception {
        // NO_PROXY keeps any system proxy setting from routing this loopback request.
        HttpResponse<byte[]> r = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build().send(HttpRequest.newBuilder(
            URI.create("http://127.0.0.1:" + peer.apiPort + "/api/peer/chunk-delta?world=world&cx=" + cx + "&cz=" + cz))
            .header("X-Network-Key", PeerProcess.KEY).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    // Pistons: each pushed block is recorded at its new cell, and only the cell the line leaves becomes air.
    @Test
    void pistonPushRecordsEveryMovedBlock() throws Exception {
        s.plugin().getConfig().set("network.block-sync.pistons-enabled", true);
        // The line sits at x 640 on y -60, away from the cells other tests use.
        List<Block> line = List.of(world.getBlockAt(640, -60, 640), world.getBlockAt(641, -60, 640));
        onMain(s, () -> {
            line.get(0).setType(Material.GLASS);
            line.get(1).setType(Material.HAY_BLOCK);
            // The event is fired directly. The piston at 639 pushes east, so glass goes 640 → 641
            // and hay goes 641 → 642.
            s.main.server.getPluginManager().callEvent(new BlockPistonExtendEvent(world.getBlockAt(639, -60, 640), line, BlockFace.EAST));
            return null;
        });
        BlockMutationSidecar sidecar = s.plugin().getBlockMutationSidecar();
        // Recording can lag the event, so this waits for the hay's new cell before reading the
        // others.
        assertTrue(until(10, () -> sidecar.fetchOne("world", 642, -60, 640) != null));
        assertEquals("minecraft:glass", sidecar.fetchOne("world", 641, -60, 640).blockState);
        // 641 holds the glass now, so only 640, the cell the line leaves, is recorded as air.
        assertEquals("minecraft:air", sidecar.fetchOne("world", 640, -60, 640).blockState);
    }

    // X11: /nova sidecar-rescan rebuilds the sidecar from the loaded chunks (here a flat chunk of 4 layers); an unknown world is refused.
    @Test
    void sidecarRescanRebuildsFromTheWorld() throws Exception {
        // Loading chunk (1,1) records no changes by itself; the count stays 0 until the rescan.
        onMain(s, () -> world.getChunkAt(1, 1));
        assertEquals(0, s.plugin().getBlockMutationSidecar().countForChunk("world", 1, 1));
        s.run("nova sidecar-rescan world");
        // 16 × 16 columns × 4 flat layers = 1024 entries, one for every block.
        assertEquals(16 * 16 * 4, s.plugin().getBlockMutationSidecar().countForChunk("world", 1, 1));
        // The refusal is checked on the peer node's console, which runs the same command.
        assertTrue(peer.reply("nova sidecar-rescan nowhere").contains("[CONSOLE] World not found: nowhere"));
    }
}
