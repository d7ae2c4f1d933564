package com.cyririo.sync;

import static com.cyririo.sync.PeerProcess.cfg;
import static com.cyririo.sync.PeerProcess.got;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Network invites (X3) and joining a network by seed (X2 join-network, X4 discovery). Redeeming restarts the joiner's network manager. */
class CrossServerInviteTest {
    @TempDir static Path dir;
    @TempDir static Path peerDir;
    static PeerProcess peer;
    static TestServer s;
    static CraftPlayer admin;

    @BeforeAll
    static void start() throws Exception {
        int api = PeerProcess.freePortPair();
        s = PeerProcess.startLocal(dir, api, "node-b", cfg());
        // Named by localhost, the host the start advertises in each node's discovery entry, as the README says.
        peer = PeerProcess.start(peerDir, api, s, "node-a", cfg("network.peers", List.of("http://localhost:" + s.apiPort + "/dashboard")));
        // Invites are redeemed against the local node, so the peer must be linked first.
        peer.awaitPaired(s);
        s.run("join Admin").run("op Admin");
        admin = s.player("Admin");
    }

    @AfterAll
    static void stop() throws Exception {
        PeerProcess.stopBoth(s, peer);
    }

    // X3 + X4: /nova invite makes a token; the joining admin redeems it with /nova join-via-invite and discovers the seed's peers.
    @Test
    void inviteIsRedeemedByTheJoiningNode() throws Exception {
        // The first argument is the password that redemption must match. "lab node" is the label
        // that later appears in the invite list.
        String token = invite("hunter22 2 lab node");
        peer.run("nova join-via-invite http://localhost:" + s.apiPort + " " + token + " hunter22");
        assertTrue(peer.await("Redeemed invite. Joined network issued by node node-b in region region-node-b"));
        assertTrue(peer.await("more peer(s) from http://localhost:" + s.apiPort));
        // The seed URL is written to the joiner's config, so the link survives a restart.
        assertTrue(Files.readString(peerDir.resolve("plugins/NovaSyncPlugin/config.yml")).contains("http://localhost:" + s.apiPort));
        s.run("Admin: /nova invite list");
        // The list shows only the first eight characters of the token.
        assertTrue(got(admin, "used " + token.substring(0, 8) + "… redeemed lab node"), admin.getReceived()::toString);
    }

    // X3 rules: a wrong password, a used token and a revoked token are refused; a short password makes no invite.
    @Test
    void redeemRefusesWrongPasswordReuseAndRevoked() throws Exception {
        String token = invite("s3cret-pw");
        // The wrong password comes first, while the token is still unused. After the successful
        // redeem, a reuse answers 410.
        assertEquals(403, redeem(token, "wrong-pw").statusCode());
        var ok = redeem(token, "s3cret-pw");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body().contains("\"networkKey\":\"" + PeerProcess.KEY + "\""), ok.body());
        assertEquals(410, redeem(token, "s3cret-pw").statusCode());
        String revoked = invite("other-pw");
        s.run("Admin: /nova invite revoke " + revoked);
        assertTrue(got(admin, "Invite revoked: " + revoked.substring(0, 8)));
        // A revoked token answers 403, not the 410 given for a used one.
        assertEquals(403, redeem(revoked, "other-pw").statusCode());
        // "abc" is three characters, one under the minimum of four.
        s.run("Admin: /nova invite abc");
        assertTrue(got(admin, "Password must be at least 4 characters."));
    }

    // X2 + X4: /nova join-network <key> <seed-url> stores the key, turns networking on and adds every peer the seed lists; the seed is listed once.
    @Test
    void joinNetworkUsesTheSeed() throws Exception {
        // A third node in the seed's peer table (discovery lists that table; the node need not run).
        assertEquals(200, PeerProcess.http(s.apiPort, "POST", "/api/peer/heartbeat", "{\"nodeId\":\"node-c\",\"dashboard\":\"http://127.0.0.1:9/dashboard\"}",
            "X-Network-Key", PeerProcess.KEY).statusCode());
        peer.run("nova join-network " + PeerProcess.KEY + " http://localhost:" + s.apiPort + "/dashboard");
        assertTrue(peer.await("Network key saved and networking enabled — peer http://localhost:" + s.apiPort + "/dashboard."));
        assertTrue(peer.await("more peer(s) from http://localhost:" + s.apiPort + "/dashboard"));
        // node-c's dashboard URL is stored as a YAML list item without the /dashboard suffix.
        assertTrue(Files.readString(peerDir.resolve("plugins/NovaSyncPlugin/config.yml")).contains("- http://127.0.0.1:9\n"));
        List<String> peers = peer.reply("nova peers");
        // Two peers: the seed, counted once even though it was already configured, plus node-c.
        assertTrue(peers.contains("[CONSOLE] Peers (2):"), peers::toString);
    }

    private static String invite(String args) throws Exception {
        int before = admin.getReceived().size();
        s.run("Admin: /nova invite " + args);
        // Only messages sent after this invite are searched, so a token from an earlier invite is
        // never picked up.
        Matcher m = Pattern.compile("Token: +(\\S+)").matcher(String.join("\n", admin.getReceived().subList(before, admin.getReceived().size())));
        assertTrue(m.find(), admin.getReceived()::toString);
        return m.group(1);
    }

    private static java.net.http.HttpResponse<String> redeem(String token, String password) throws Exception {
        // The JSON is built by concatenation; the tokens and passwords used here contain no
        // quotes.
        return PeerProcess.http(s.apiPort, "POST", "/api/invites/redeem", "{\"token\":\"" + token + "\",\"password\":\"" + password + "\"}");
    }
}
