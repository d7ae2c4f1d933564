package com.cyririo.sync;

import static com.cyririo.sync.PeerProcess.cfg;
import static com.cyririo.sync.PeerProcess.got;
import static com.cyririo.sync.PeerProcess.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.bukkit.BanList;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Players across two nodes: bans and ban registries, messages, payments and balances, roles, warps and zones, player state, time and weather, admin state, routing. */
class CrossServerPlayerTest {
    @TempDir static Path dir;
    @TempDir static Path peerDir;
    static PeerProcess peer;
    static TestServer s;
    static CraftPlayer admin;
    /**
     * Start times that later tests wait from, for the whitelist diff task and the 10 s session
     * rule.
     */
    static long peerStarted, danaJoined;
    static standin.HttpServicesStandin registry;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port. The ban registry and the peer's Discord webhook both point at
        // this server.
        registry = new standin.HttpServicesStandin(0);
        registry.start();
        String bans = "http://127.0.0.1:" + registry.port() + "/bans/";
        int api = PeerProcess.freePortPair();
        s = PeerProcess.startLocal(dir, api, "node-b", cfg("api.key", "local-api-key-123", "global-bans.publish-url", bans + "publish",
            "global-bans.lookup-url", bans + "lookup", "global-bans.notify-admin-on-join", true));
        // A zone the peer has from before the link; only the periodic pull brings it over (X24).
        Files.createDirectories(peerDir.resolve("plugins/NovaSyncPlugin"));
        Files.writeString(peerDir.resolve("plugins/NovaSyncPlugin/zones.yml"),
            "arena:\n  type: PVP\n  world: world\n  x: 40\n  y: 64\n  z: 40\n  width: 10\n  height: 10\n  depth: 10\n  updated-at: 1000\n");
        peer = PeerProcess.start(peerDir, api, s, "node-a", cfg("api.key", "peer-api-key-123",
            "global-bans.publish-url", bans + "publish", "global-bans.lookup-url", bans + "lookup",
            "logging.discord-webhook", "http://127.0.0.1:" + registry.port() + "/discord"));
        peerStarted = System.currentTimeMillis();
        // Made before the nodes know each other, so only the periodic pull can bring it over (X23).
        peer.run("join Bob").run("op Bob").run("move Bob 20 65 20").run("Bob: /setwarp early");
        // Dana gets the admin kit before quitting; the netherite sword checked later comes from
        // it.
        peer.run("join Dana").run("kit admin Dana").run("join Dora").run("join Rhea").run("join Vic");
        danaJoined = System.currentTimeMillis();
        peer.awaitPaired(s);
        s.run("join Admin").run("op Admin");
        admin = s.player("Admin");
    }

    @AfterAll
    static void stop() throws Exception {
        try { PeerProcess.stopBoth(s, peer); } finally { registry.stop(); }
    }

    /**
     * This is the UUID an offline-mode server gives a name, so balances and roles can be looked up
     * without the player being online.
     */
    private static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    // X27: a ban on one node is applied on its peers; the banned player cannot join there.
    @Test
    void banPropagatesToThePeer() throws Exception {
        peer.run("ban Eve griefing");
        assertTrue(until(10, () -> s.main.server.getBanList(BanList.Type.NAME).isBanned("Eve")));
        s.run("join Eve");
        // A null player means the ban stopped the join.
        assertNull(s.player("Eve"));
    }

    // X27 pardon + X30: a pardon propagates too, and staff hear of the player's bans elsewhere when they join.
    @Test
    void pardonPropagatesAndBanHistoryWarnsStaff() throws Exception {
        peer.run("ban Mallory spamming");
        assertTrue(until(10, () -> s.main.server.getBanList(BanList.Type.NAME).isBanned("Mallory")));
        peer.run("pardon Mallory");
        assertTrue(until(10, () -> !s.main.server.getBanList(BanList.Type.NAME).isBanned("Mallory")));
        s.run("join Mallory");
        // The pardon lifts the ban but keeps it in the history, so "1 prior ban" still shows.
        assertTrue(until(10, () -> got(admin, "Mallory has 1 prior ban on this network (last: region-node-a — spamming)")), admin.getReceived()::toString);
    }

    // Cross-node /msg: a private message to a player online on the peer is delivered there.
    @Test
    void privateMessageReachesThePeer() throws Exception {
        s.run("join Alice").run("Alice: /msg Bob meet at spawn");
        assertTrue(got(s.player("Alice"), "[me → Bob] meet at spawn (network)"));
        assertTrue(peer.await("[Bob] [Alice → me] meet at spawn"));
    }

    // P10: /pay to a player on the peer debits here and credits there.
    @Test
    void payCreditsThePlayerOnThePeer() throws Exception {
        s.run("join Payer").run("eco set Payer 500").run("Payer: /pay Bob 30");
        assertTrue(got(s.player("Payer"), "Paid $30.00 to Bob (on region-node-a)"), s.player("Payer").getReceived()::toString);
        // 500 minus the 30 paid leaves 470.
        assertEquals(470.0, s.plugin().getEconomyManager().getBalance(uuid("Payer")), 0.001);
        assertTrue(peer.await("[Bob] Received $30.00 from Payer"));
    }

    // P10 rule: a payment larger than the balance is refused and nothing is sent.
    @Test
    void payBeyondTheBalanceIsRefused() throws Exception {
        s.run("join Poor").run("eco set Poor 5").run("Poor: /pay Bob 50");
        assertTrue(got(s.player("Poor"), "Transfer failed — insufficient funds (you have $5.00)."), s.player("Poor").getReceived()::toString);
        // The balance stays at 5, so the refused payment debited nothing.
        assertEquals(5.0, s.plugin().getEconomyManager().getBalance(uuid("Poor")), 0.001);
    }

    // X25: a balance set on one node is copied to its peers.
    @Test
    void balanceChangesAreSynced() throws Exception {
        peer.run("eco set Dora 123.5");
        assertTrue(until(10, () -> s.plugin().getEconomyManager().getBalance(uuid("Dora")) == 123.5));
        // An update keeps its sender's time, so a later one that arrives next is not taken for older.
        for (String update : new String[]{"\"balance\":5,\"ts\":1000", "\"balance\":7,\"ts\":2000"})
            assertEquals(200, PeerProcess.http(s.apiPort, "POST", "/api/peer/economy/sync",
                "{\"uuid\":\"" + uuid("Zed") + "\",\"name\":\"Zed\"," + update + "}", "X-Network-Key", PeerProcess.KEY).statusCode());
        // The update with ts 2000 wins, leaving 7; 7 is exact as a double, so no delta is needed.
        assertEquals(7.0, s.plugin().getEconomyManager().getBalance(uuid("Zed")));
    }

    // Roles: a role created on one node and assigned there reaches the peer.
    @Test
    void rolesFollowTheNetwork() throws Exception {
        peer.run("nova role create vip VIP 50");
        assertTrue(until(10, () -> s.plugin().getRoleManager().getRole("vip") != null));
        peer.run("nova role set Rhea vip");
        assertTrue(until(10, () -> {
            RoleManager.Role r = s.plugin().getRoleManager().getPlayerRole(uuid("Rhea"));
            return r != null && r.name().equals("vip");
        }));
    }

    // X23 + P4: a warp set on the peer is listed here; /warp to it sends the player there, where it lands on the warp.
    @Test
    void remoteWarpIsListedAndTransfers() throws Exception {
        peer.run("Bob: /setwarp market");
        assertTrue(until(10, () -> s.plugin().getWarpManager().getWarp("market").isPresent()));
        s.run("join Walker").run("Walker: /warps");
        CraftPlayer walker = s.player("Walker");
        assertTrue(got(walker, "market [region-node-a]"), walker.getReceived()::toString);
        s.run("Walker: /warp market");
        assertTrue(until(10, () -> got(walker, "[kick] Connect to localhost:" + (peer.apiPort + 2) + " for warp 'market'")), walker.getReceived()::toString);
        peer.run("join Walker");
        assertTrue(peer.await("[Walker] Arrived at warp market."));
    }

    // X23 + X24: warps and zones made while the nodes were not linked arrive with the periodic pulls (30 s after start).
    @Test
    void warpsAndZonesArePulledFromPeers() throws Exception {
        assertTrue(until(45, () -> s.plugin().getWarpManager().getWarp("early").isPresent()));
        // x 20 is where Bob stood when he set the warp.
        assertEquals(20.0, s.plugin().getWarpManager().getWarp("early").get().x(), 0.001);
        assertTrue(until(10, () -> s.plugin().getZoneManager().findByName("arena") != null));
        assertEquals(ZoneManager.Type.PVP, s.plugin().getZoneManager().findByName("arena").type());
    }

    // X8: a player's inventory follows them from the node they left to the node they join.
    @Test
    void playerStateFollowsThePlayer() throws Exception {
        // Sessions under 10 s are not published.
        Thread.sleep(Math.max(0, danaJoined + 10_500 - System.currentTimeMillis()));
        peer.run("quit Dana");
        assertTrue(until(10, () -> peer.text("/api/peer/player-state/" + uuid("Dana")).contains("\"username\":\"Dana\"")));
        s.run("join Dana");
        assertTrue(until(10, () -> PeerProcess.has(s.player("Dana"), Material.NETHERITE_SWORD)));
    }

    // X19: an admin /time or /weather on one node is pushed to its peers.
    @Test
    void adminTimeAndWeatherArePushed() throws Exception {
        peer.run("time set 18000").run("weather rain");
        World w = s.main.server.getWorlds().get(0);
        // Time keeps running after the push, so a 200-tick margin is allowed.
        assertTrue(until(10, () -> Math.abs(w.getTime() - 18000) < 200 && w.hasStorm()), () -> w.getTime() + " " + w.hasStorm());
    }

    // X20: the dashboard's day/night lock is applied locally and on the peers; an unknown mode is refused.
    @Test
    void dayNightLockReachesThePeer() throws Exception {
        var r = PeerProcess.http(peer.apiPort, "POST", "/api/dev/day-night", "{\"mode\":\"night\"}", "X-Api-Key", "peer-api-key-123");
        assertEquals(200, r.statusCode(), r.body());
        World w = s.main.server.getWorlds().get(0);
        // The night lock turns the daylight cycle off; "normal" below turns it back on, so later
        // tests are not left with it off.
        assertTrue(until(10, () -> !w.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)));
        assertEquals(400, PeerProcess.http(peer.apiPort, "POST", "/api/dev/day-night", "{\"mode\":\"dusk\"}", "X-Api-Key", "peer-api-key-123").statusCode());
        PeerProcess.http(peer.apiPort, "POST", "/api/dev/day-night", "{\"mode\":\"normal\"}", "X-Api-Key", "peer-api-key-123");
        assertTrue(until(10, () -> w.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)));
    }

    // X28: a whitelist change on one node is published by the 10 s diff task and applied on the peer; the same diff
    // hands it to the notifier, whose alert reaches the node's Discord webhook.
    @Test
    void whitelistFollowsTheNetwork() throws Exception {
        // The diff task's first run (20 s after start) only takes the snapshot.
        Thread.sleep(Math.max(0, peerStarted + 21_000 - System.currentTimeMillis()));
        peer.run("whitelist add Zed");
        assertTrue(until(20, () -> s.main.server.getOfflinePlayer(uuid("Zed")).isWhitelisted()));
        // Only the change is applied; Bob was never added, so Bob stays off the whitelist.
        assertFalse(s.main.server.getOfflinePlayer(uuid("Bob")).isWhitelisted());
        // The alert is read from the registry server's /discord route, where the peer's webhook
        // points.
        assertTrue(until(10, () -> MiscSupport.sent(registry, "/discord").stream().anyMatch(b -> b.contains("*Whitelisted:* Zed"))));
    }

    // P10 offline route: a payment to a player online nowhere is queued on every node; the node they join pays it out
    // and tells the others to drop their copy (no double credit).
    @Test
    void payToAnOfflinePlayerIsPaidOutOnce() throws Exception {
        // Olive joins and quits, so she is known but online nowhere when the payment is made.
        s.run("join Olive").run("quit Olive").run("join Saver").run("eco set Saver 100").run("Saver: /pay Olive 20");
        assertTrue(got(s.player("Saver"), "Queued $20.00 for Olive."), s.player("Saver").getReceived()::toString);
        assertTrue(pendingFor("Olive"));
        Thread.sleep(1000); // the queued deposit reaches the peer
        peer.run("join Olive");
        assertTrue(peer.await("[Olive] Received $20.00 from Saver (cross-server pending deposit)"));
        assertTrue(until(10, () -> !pendingFor("Olive")));
    }

    private static boolean pendingFor(String name) {
        // Reads at most 500 pending rows and matches them by target UUID.
        return s.plugin().getDatabaseManager().getAllPendingDeposits(500).stream().anyMatch(r -> uuid(name).toString().equals(r.get("targetUuid")));
    }

    // X28 kits: a kit saved on one node is published as admin state and stored on the peer.
    @Test
    void savedKitsFollowTheNetwork() throws Exception {
        peer.run("join Kitter").run("op Kitter").run("kit admin Kitter").run("Kitter: /kit save raid");
        assertTrue(until(10, () -> s.plugin().getKitManager().hasKit("raid")));
    }

    // X31: a console ban is published to the global ban registry; another node warns its admins when that player joins.
    @Test
    void globalBanRegistryWarnsAdminsOnJoin() throws Exception {
        peer.run("ban Vic xray");
        assertTrue(until(10, () -> s.main.server.getBanList(BanList.Type.NAME).isBanned("Vic")));
        peer.run("pardon Vic");
        assertTrue(until(10, () -> !s.main.server.getBanList(BanList.Type.NAME).isBanned("Vic")));
        s.run("join Vic");
        assertTrue(until(10, () -> got(admin, "[GlobalBans] Vic has a prior ban on network \"node-a\" — reason: \"xray\"")), admin.getReceived()::toString);
    }

    // X32: a player pinned to the peer's region is sent there when joining here.
    @Test
    void pinnedPlayerIsRoutedToTheirRegion() throws Exception {
        // The route takes the local API key. It pins Roamer to region-node-a before Roamer ever
        // joins.
        var r = PeerProcess.http(s.apiPort, "POST", "/api/routing-sync", "{\"uuid\":\"" + uuid("Roamer") + "\",\"name\":\"Roamer\",\"region\":\"region-node-a\"}",
            "X-Api-Key", "local-api-key-123");
        assertEquals(200, r.statusCode(), r.body());
        s.run("join Roamer");
        CraftPlayer roamer = s.player("Roamer");
        assertTrue(until(10, () -> got(roamer, "[kick] Connect to localhost:" + (peer.apiPort + 2) + " to continue on region-node-a")), roamer.getReceived()::toString);
    }
}
