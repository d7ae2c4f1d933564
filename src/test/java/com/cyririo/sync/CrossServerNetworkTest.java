package com.cyririo.sync;

import static com.cyririo.sync.PeerProcess.cfg;
import static com.cyririo.sync.PeerProcess.got;
import static com.cyririo.sync.PeerProcess.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two linked nodes: heartbeat and peer table, peer commands, discovery card, snapshots, the master switch, chat, peer auth. */
class CrossServerNetworkTest {
    /**
     * Each node holds its own secret as local-secret and the other's under peer-secrets; the
     * secret signs and the other node verifies.
     */
    static final String SECRET_A = "secret-of-node-a-0123456789", SECRET_B = "secret-of-node-b-0123456789";
    @TempDir static Path dir;
    @TempDir static Path peerDir;
    static PeerProcess peer;
    static TestServer s;
    static CraftPlayer admin;

    @BeforeAll
    static void start() throws Exception {
        int api = PeerProcess.freePortPair();
        // peer-hmac is left disabled here, so node-b accepts key-only posts but still checks a
        // signature that is present.
        s = PeerProcess.startLocal(dir, api, "node-b", cfg("api.key", "local-api-key-123", "network.peer-hmac.local-secret", SECRET_B,
            "network.peer-hmac.peer-secrets.node-a", SECRET_A));
        // node-a requires signed peer commands and knows node-b's secret; node-b signs with it.
        peer = PeerProcess.start(peerDir, api, s, "node-a", cfg("network.discovery.advertise", true,
            "network.master-snapshot-interval-seconds", 5, "network.peer-hmac.enabled", true,
            "network.peer-hmac.local-secret", SECRET_A, "network.peer-hmac.peer-secrets.node-b", SECRET_B));
        peer.run("join Bob");
        peer.awaitPaired(s);
        s.run("join Admin").run("op Admin");
        admin = s.player("Admin");
    }

    @AfterAll
    static void stop() throws Exception {
        PeerProcess.stopBoth(s, peer);
    }

    // X1: each node's heartbeat fills the other's peer table (region, world, roster, dashboard URL).
    @Test
    void heartbeatLinksBothNodes() throws Exception {
        // get(0) assumes node-a is the only peer.
        NetworkManager.Peer a = s.plugin().getNetworkManager().getPeers().get(0);
        assertEquals("node-a", a.nodeId());
        assertEquals("region-node-a", a.region());
        assertEquals("world", a.levelName());
        assertEquals("http://localhost:" + peer.apiPort + "/dashboard", a.dashboard());
        // The roster comes with a later heartbeat, hence the longer wait.
        assertTrue(until(25, () -> s.plugin().getNetworkManager().getPeers().get(0).players().contains("Bob")));
        assertTrue(peer.text("/api/peer/discovery").contains("\"dashboard\":\"http://localhost:" + s.apiPort + "/dashboard\""));
        s.run("Admin: /nova status");
        assertTrue(got(admin, "Peers: 1"), admin.getReceived()::toString);
    }

    // X2: /nova peer-add stores a peer URL, /nova peers lists it, /nova peer-remove drops it.
    @Test
    void peerListAddAndRemove() throws Exception {
        String url = "http://127.0.0.1:9/dashboard";
        s.run("Admin: /nova peer-add " + url).run("Admin: /nova peers");
        assertTrue(got(admin, "Added peer: " + url) && admin.getReceived().stream().anyMatch(m -> m.endsWith("• " + url)), admin.getReceived()::toString);
        s.run("Admin: /nova peer-remove 127.0.0.1:9");
        assertTrue(got(admin, "Removed 1 peer(s) matching '127.0.0.1:9'"), admin.getReceived()::toString);
        assertFalse(s.plugin().getConfig().getStringList("network.peers").contains(url));
    }

    // X2 rules: peer commands need nova.admin, a peer URL needs http(s), a removal needs a match.
    @Test
    void peerCommandsRefuseBadInput() throws Exception {
        // Pat is never opped, so Pat lacks nova.admin.
        s.run("join Pat").run("Pat: /nova peers").run("Admin: /nova peer-add ftp://host:1").run("Admin: /nova peer-remove nomatch");
        assertTrue(got(s.player("Pat"), "You need nova.admin to view peer config."));
        assertTrue(got(admin, "Peer URL must start with http:// or https://"));
        assertTrue(got(admin, "No peer URL matched 'nomatch'."));
    }

    // X2: /nova peer-lookup reads an advertising node's /.well-known card; a node that does not advertise answers 404.
    @Test
    void peerLookupReadsTheDiscoveryCard() throws Exception {
        // Only node-a sets discovery.advertise, so the reverse lookup below reports "not
        // advertising".
        s.run("Admin: /nova peer-lookup http://127.0.0.1:" + peer.apiPort);
        // The lookup runs off the command, so the reply is polled. The header line comes before
        // the region line.
        assertTrue(until(10, () -> got(admin, "Region:         region-node-a")), admin.getReceived()::toString);
        assertTrue(got(admin, "Found NovaSync peer:"));
        peer.run("nova peer-lookup http://127.0.0.1:" + s.apiPort);
        assertTrue(peer.await("is not advertising."));
    }

    // X5: a fresh node seeing a peer on the same world (name and seed) marks itself aligned and changes nothing.
    @Test
    void autoBootstrapMarksAnAlignedWorld() throws Exception {
        // node-a is the fresh node, so the marker is written to its folder.
        Path marker = peerDir.resolve(".nova-network-bootstrapped");
        assertTrue(until(30, () -> Files.isRegularFile(marker)), "no marker");
        assertTrue(Files.readString(marker).startsWith("aligned at "));
        assertTrue(peer.await("Auto-bootstrap: world already matches network (world / "));
    }

    // X6: a node pushes its master snapshot to its peers, which cache it; the multi-node dashboard fetches it (signed GET).
    @Test
    void masterSnapshotIsPushedAndFetched() throws Exception {
        // node-a pushes every 5 s, so 15 s allows several attempts.
        assertTrue(until(15, () -> s.plugin().getNetworkManager().getCachedPeerSnapshot("node-a") != null));
        String snap = s.plugin().getNetworkManager().getCachedPeerSnapshot("node-a").payload;
        assertTrue(snap.startsWith("{\"nodeId\":\"node-a\",\"region\":\"region-node-a\""), snap);
        // The dashboard route takes the local API key, not the network key.
        String dash = PeerProcess.http(s.apiPort, "GET", "/api/master-dashboard", null, "X-Api-Key", "local-api-key-123").body();
        assertTrue(dash.contains("\"reachable\":true") && dash.contains("\"snapshot\":{\"nodeId\":\"node-a\""), dash);
    }

    // X26: chat crosses in both directions; node-b's posts carry a signature node-a verifies (peer-hmac.enabled there).
    @Test
    void chatIsRelayedBothWays() throws Exception {
        s.run("Admin: hello from b");
        // "[Bob]" marks the line as received by Bob on the peer.
        assertTrue(peer.await("[Bob] [region-node-b] [J] Admin: hello from b"));
        peer.run("Bob: hi from a");
        assertTrue(until(10, () -> got(admin, "[region-node-a] [J] Bob: hi from a")), admin.getReceived()::toString);
        // Embedded quotes check that the chat text survives JSON escaping both ways.
        peer.run("Bob: he said \"hi\"");
        assertTrue(until(10, () -> got(admin, "Bob: he said \"hi\"")), admin.getReceived()::toString);
    }

    // X7: the master switch (network.cross-server.enabled + /nova reload) stops sync, inbound chat and block events included, and re-arms it.
    @Test
    void masterSwitchPausesAndResumesSync() throws Exception {
        World w = s.main.server.getWorld("world");
        // Chunk 1,1 covers blocks 16 to 31, so the block events at 21 and 22 land in a loaded
        // chunk and getBlockAt shows their effect.
        w.loadChunk(1, 1);
        s.plugin().getConfig().set("network.cross-server.enabled", false);
        s.plugin().saveConfig();
        s.run("nova reload");
        assertFalse(s.plugin().isCrossServerEnabled());
        s.run("Admin: while switched off");
        // The routes still answer 200 while the switch is off, but the later checks show that the
        // content is dropped, not queued.
        inbound("while b is off", 21);
        s.plugin().getConfig().set("network.cross-server.enabled", true);
        s.plugin().saveConfig();
        s.run("nova reload");
        assertTrue(got(admin, "Cross-server sync re-engaging"));
        s.run("Admin: switched on again");
        assertTrue(peer.await("Admin: switched on again"));
        // This is checked only after a later line has arrived, so the earlier one has had its
        // chance to cross.
        assertFalse(peer.out.stream().anyMatch(l -> l.contains("while switched off")));
        inbound("b is on again", 22);
        assertTrue(until(10, () -> got(admin, "Kim: b is on again") && w.getBlockAt(22, 64, 22).getType() == Material.HAY_BLOCK));
        assertFalse(got(admin, "Kim: while b is off"));
        assertFalse(w.getBlockAt(21, 64, 21).getType() == Material.HAY_BLOCK);
    }

    // A peer's chat line and block place at x = z = at, sent straight to node-b's peer routes.
    private static void inbound(String text, int at) throws Exception {
        assertEquals(200, PeerProcess.http(s.apiPort, "POST", "/api/peer/chat", "{\"fromNode\":\"node-a\",\"player\":\"Kim\",\"message\":\"" + text + "\"}",
            "X-Network-Key", PeerProcess.KEY).statusCode());
        assertEquals(200, PeerProcess.http(s.apiPort, "POST", "/api/peer/block-event", "{\"fromNode\":\"node-a\",\"world\":\"world\",\"x\":" + at
            + ",\"y\":64,\"z\":" + at + ",\"action\":\"place\",\"material\":\"HAY_BLOCK\"}", "X-Network-Key", PeerProcess.KEY).statusCode());
    }

    // Peer auth: without the network key every peer route answers 401.
    @Test
    void peerRoutesNeedTheNetworkKey() throws Exception {
        // No key header at all.
        assertEquals(401, PeerProcess.http(peer.apiPort, "GET", "/api/peer/discovery", null).statusCode());
        assertEquals(401, PeerProcess.http(peer.apiPort, "GET", "/api/peer/discovery", null, "X-Network-Key", "wrong").statusCode());
        assertEquals(401, PeerProcess.http(s.apiPort, "POST", "/api/peer/chat", "{}", "X-Network-Key", "wrong").statusCode());
    }

    // Peer routes refuse a wrong method (405) and a body without its required fields (400).
    @Test
    void peerRoutesCheckMethodAndBody() throws Exception {
        assertEquals(405, PeerProcess.http(s.apiPort, "GET", "/api/peer/chat", null, "X-Network-Key", PeerProcess.KEY).statusCode());
        // cross-pay needs more than fromName, so this body fails validation.
        assertEquals(400, PeerProcess.http(s.apiPort, "POST", "/api/peer/cross-pay", "{\"fromName\":\"Zed\"}", "X-Network-Key", PeerProcess.KEY).statusCode());
    }

    // Peer auth with network.peer-hmac.enabled: a command needs a fresh valid signature; key-only routes stay open to the key.
    @Test
    void signedPeerCommandsAreVerified() throws Exception {
        String path = "/api/peer/chat", body = "{\"fromNode\":\"node-b\",\"fromRegion\":\"lab\",\"player\":\"Zed\",\"message\":\"signed hello\"}";
        long now = System.currentTimeMillis();
        assertEquals(401, signed(peer.apiPort, path, body, "not-the-secret", now).statusCode());
        // 600_000 ms is ten minutes old, outside the accepted freshness window.
        assertEquals(401, signed(peer.apiPort, path, body, SECRET_B, now - 600_000).statusCode(), "stale");
        assertEquals(401, peer.post(path, body).statusCode());
        assertEquals(200, signed(peer.apiPort, path, body, SECRET_B, now).statusCode());
        assertTrue(peer.await("[Bob] [lab] [J] Zed: signed hello"));
        // discovery is key-only, so an unsigned call still passes.
        assertEquals(200, peer.get("/api/peer/discovery").statusCode());
    }

    // Peer auth without peer-hmac.enabled: key-only commands pass, but a signature that is present must verify.
    @Test
    void keyOnlyPeersPassUnlessTheirSignatureIsBad() throws Exception {
        String path = "/api/peer/chat", body = "{\"fromNode\":\"node-a\",\"fromRegion\":\"lab\",\"player\":\"Kim\",\"message\":\"key only\"}";
        assertEquals(200, PeerProcess.http(s.apiPort, "POST", path, body, "X-Network-Key", PeerProcess.KEY).statusCode());
        assertTrue(until(10, () -> got(admin, "[lab] [J] Kim: key only")));
        // node-b verifies node-a's signatures with SECRET_A; one made with SECRET_B does not
        // verify, even though signatures are optional there.
        assertEquals(401, signed(s.apiPort, path, body, SECRET_B, System.currentTimeMillis()).statusCode());
    }

    // POSTs signed as node-b towards node-a, as node-a towards node-b.
    private static java.net.http.HttpResponse<String> signed(int port, String path, String body, String secret, long ts) throws Exception {
        // The peer id is chosen by target: node-b when posting to node-a, node-a when posting to
        // node-b.
        String id = port == peer.apiPort ? "node-b" : "node-a";
        // The signature covers the timestamp, method, path and body bytes, so changing any of them
        // invalidates it.
        String sig = PeerAuth.sign(secret, ts, "POST", path, body.getBytes(StandardCharsets.UTF_8));
        return PeerProcess.http(port, "POST", path, body, "X-Network-Key", PeerProcess.KEY,
            "X-Peer-Id", id, "X-Peer-Timestamp", Long.toString(ts), "X-Peer-Signature", sig);
    }
}
