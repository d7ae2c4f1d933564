package com.cyririo.sync;

import static com.cyririo.sync.PeerProcess.cfg;
import static com.cyririo.sync.PeerProcess.fire;
import static com.cyririo.sync.PeerProcess.got;
import static com.cyririo.sync.PeerProcess.onMain;
import static com.cyririo.sync.PeerProcess.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.event.player.PlayerDeepSleepEvent;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Entities across two nodes: ghost players (armour-stand fallback), /tp to them, sleep, spawn dedup, item drops, mobs, relays. */
class CrossServerEntityTest {
    /**
     * Static so that both nodes and their folders live for the whole class; every test shares
     * them, including Bob's position and Alice's state.
     */
    @TempDir static Path dir;
    @TempDir static Path peerDir;
    static PeerProcess peer;
    static TestServer s;
    static CraftPlayer alice;
    static World world;

    /**
     * The local node starts first because the peer is started against it. Bob joins before the
     * pairing wait, so a remote player already exists when the tests run.
     */
    @BeforeAll
    static void start() throws Exception {
        int api = PeerProcess.freePortPair();
        s = PeerProcess.startLocal(dir, api, "node-b", cfg());
        peer = PeerProcess.start(peerDir, api, s, "node-a", cfg());
        peer.run("join Bob");
        peer.awaitPaired(s);
        s.run("join Alice").run("op Alice");
        alice = s.player("Alice");
        world = s.main.server.getWorlds().get(0);
    }

    @AfterAll
    static void stop() throws Exception {
        PeerProcess.stopBoth(s, peer);
    }

    /**
     * String.valueOf turns a missing custom name into "null", so stands without a name never match
     * and never throw. The 0.5-block radius allows for small drift from the requested spot.
     */
    private static boolean standOfBobNear(double x, double y, double z) {
        return world.getEntitiesByClass(ArmorStand.class).stream().anyMatch(a -> String.valueOf(a.getCustomName()).endsWith("Bob's")
            && a.getLocation().distance(new Location(world, x, y, z)) < 0.5);
    }

    // X12: a player on the peer shows here as a ghost (armour stand with the stand-in's null NMS) that follows their moves.
    @Test
    void remotePlayerShowsAsAGhost() throws Exception {
        peer.run("move Bob 5 64 5");
        // The ghost moves asynchronously, so its position is polled rather than checked once.
        assertTrue(until(10, () -> standOfBobNear(5, 64, 5)));
        peer.run("move Bob 9 64 8");
        assertTrue(until(10, () -> standOfBobNear(9, 64, 8)));
    }

    // X21: /tp to a player on the peer is cancelled and takes you to their ghost.
    @Test
    void tpToARemotePlayerGoesToTheGhost() throws Exception {
        peer.run("move Bob 12 64 -7");
        // Waits until the ghost reaches the new spot; otherwise /tp could land on a position Bob
        // held in an earlier test.
        assertTrue(until(10, () -> {
            Location g = s.plugin().getGhostPlayerManager().findGhostLocationByName("Bob");
            return g != null && g.distance(new Location(world, 12, 64, -7)) < 0.5;
        }));
        s.run("Alice: /tp Bob");
        assertTrue(got(alice, "[Network] Teleported to Bob's location (12,64,-7)"), alice.getReceived()::toString);
        assertTrue(alice.getLocation().distance(new Location(world, 12, 64, -7)) < 0.5);
    }

    // X21: /tp <player> <remote player> typed by another moves the named local player to the ghost, not the sender.
    @Test
    void tpOfAnotherPlayerToARemotePlayerMovesThatPlayer() throws Exception {
        s.run("join Mallory");
        peer.run("move Bob -14 64 9");
        assertTrue(until(10, () -> {
            Location g = s.plugin().getGhostPlayerManager().findGhostLocationByName("Bob");
            return g != null && g.distance(new Location(world, -14, 64, 9)) < 0.5;
        }));
        // Recorded to prove that the sender stays where it was.
        Location aliceWas = alice.getLocation();
        s.run("Alice: /tp Mallory Bob");
        assertTrue(s.player("Mallory").getLocation().distance(new Location(world, -14, 64, 9)) < 0.5, () -> s.player("Mallory").getLocation().toString());
        assertTrue(alice.getLocation().distance(aliceWas) < 0.01);
        // Without teleport permission the command is left to the server, which refuses it.
        Location malloryWas = s.player("Mallory").getLocation();
        // Mallory was joined but never opped.
        s.run("Mallory: /tp Bob");
        assertTrue(got(s.player("Mallory"), "Unknown or incomplete command: tp"), s.player("Mallory").getReceived()::toString);
        assertTrue(s.player("Mallory").getLocation().distance(malloryWas) < 0.01);
    }

    // X22: the night skip is held back while players are awake on a peer.
    @Test
    void sleepWaitsForAwakePeers() throws Exception {
        // The event is fired directly. Bob is awake on the peer, so the skip is cancelled.
        assertTrue(fire(s, new PlayerDeepSleepEvent(alice)).isCancelled());
        assertTrue(got(alice, "awake player(s) — night won't skip"), alice.getReceived()::toString);
    }

    // X18: natural spawns happen only on the leader (lowest node id, here node-a); spawns made by players pass.
    @Test
    void naturalSpawnsOnlyOnTheLeader() throws Exception {
        // The same entity is used for both events and only the spawn reason differs, so the reason
        // alone decides the outcome.
        LivingEntity z = onMain(s, () -> (LivingEntity) world.spawnEntity(new Location(world, 600, 64, 600), EntityType.ZOMBIE));
        assertTrue(fire(s, new CreatureSpawnEvent(z, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        assertFalse(fire(s, new CreatureSpawnEvent(z, CreatureSpawnEvent.SpawnReason.SPAWNER_EGG)).isCancelled());
        // Removed so it does not leak into the mob replication tests, which share the world.
        onMain(s, () -> { z.remove(); return null; });
    }

    // X15: a drop is mirrored on the peer; the first claim of it wins; picking up your own drop clears the mirror.
    @Test
    void dropsAreMirroredAndClaimedOnce() throws Exception {
        Item first = drop(Material.DIAMOND);
        assertTrue(until(10, () -> itemsOnPeer() == 1));
        String id = onMain(s, () -> first.getPersistentDataContainer().get(new NamespacedKey(s.plugin(), "nova_drop_uuid"), PersistentDataType.STRING));
        // The claim says Bob picked the drop up on node-a.
        String claim = "{\"dropUuid\":\"" + id + "\",\"pickerName\":\"Bob\",\"fromNode\":\"node-a\"}";
        // The identical body is posted twice. The first claim wins and the repeat is refused, so a
        // drop id can be claimed only once.
        assertEquals("{\"claimed\":true}", PeerProcess.http(s.apiPort, "POST", "/api/peer/item-pickup", claim, "X-Network-Key", PeerProcess.KEY).body());
        assertEquals("{\"claimed\":false}", PeerProcess.http(s.apiPort, "POST", "/api/peer/item-pickup", claim, "X-Network-Key", PeerProcess.KEY).body());
        // A claimed drop is removed on the node it was dropped from.
        assertTrue(until(10, first::isDead));
        Item second = drop(Material.EMERALD);
        assertTrue(until(10, () -> itemsOnPeer() == 2));
        // Firing the event does not remove the entity, so the next line removes it.
        fire(s, new EntityPickupItemEvent(alice, second));
        onMain(s, () -> { second.remove(); return null; });
        // A pickup of your own drop removes its mirror, so the count drops by one, from 2 to 1.
        assertTrue(until(10, () -> itemsOnPeer() == 1));
    }

    private static Item drop(Material m) throws Exception {
        // dropItem alone does not raise PlayerDropItemEvent, so the event that starts mirroring is
        // fired by hand.
        Item item = onMain(s, () -> world.dropItem(alice.getLocation(), new ItemStack(m, 2)));
        fire(s, new PlayerDropItemEvent(alice, item));
        return item;
    }

    private static int itemsOnPeer() {
        try {
            // Adds up the trailing number of every item line in the peer's entity listing. Any
            // failure gives -1, which matches no expected count, so until keeps polling.
            return peer.reply("nova entities").stream().filter(l -> l.startsWith("[CONSOLE]   item: "))
                .mapToInt(l -> Integer.parseInt(l.substring(l.lastIndexOf(' ') + 1))).sum();
        } catch (Exception e) { return -1; }
    }

    // X16: mobs near a ghost are streamed to the ghost's node, which tracks them as ghost mobs.
    @Test
    void mobsNearAGhostAreReplicated() throws Exception {
        assertTrue(until(10, () -> s.plugin().getGhostPlayerManager().findGhostLocationByName("Bob") != null));
        Location g = s.plugin().getGhostPlayerManager().findGhostLocationByName("Bob");
        // Spawned two blocks from the ghost so that the mob counts as near it.
        LivingEntity z = onMain(s, () -> (LivingEntity) world.spawnEntity(g.clone().add(2, 0, 0), EntityType.ZOMBIE));
        assertTrue(until(15, () -> {
            try { return peer.reply("nova entities").stream().anyMatch(l -> l.startsWith("[CONSOLE] Cross-server ghost mobs: ")); }
            catch (Exception e) { return false; }
        }));
        onMain(s, () -> { z.remove(); return null; });
    }

    // X17: /nova syncmobs re-broadcasts loaded mobs, and the peer spawns its own copy.
    @Test
    void syncMobsRespawnsMobsOnThePeer() throws Exception {
        // 30.5 is a block centre; the peer logs block coordinates, which gives 30,64,30.
        onMain(s, () -> world.spawnEntity(new Location(world, 30.5, 64, 30.5), EntityType.SKELETON));
        s.run("nova syncmobs world");
        assertTrue(peer.await("[BlockSync/mob_spawn] spawned minecraft:skeleton @ world 30,64,30"));
        assertTrue(peer.reply("nova entities").contains("[CONSOLE]   skeleton: 1"));
    }

    // X13/X14 (owner side): a hit or a kill relayed from the node that shows your ghost reaches the real player.
    @Test
    void relayedHitsAndLootReachTheRealPlayer() throws Exception {
        s.run("join Hunter");
        CraftPlayer hunter = s.player("Hunter");
        String id = hunter.getUniqueId().toString();
        // Starting from full health of 20, 3.0 damage leaves 17.0.
        PeerProcess.http(s.apiPort, "POST", "/api/peer/damage-relay/player", "{\"victimUuid\":\"" + id + "\",\"damage\":3.0,\"fromNode\":\"node-a\"}", "X-Network-Key", PeerProcess.KEY);
        assertTrue(until(10, () -> hunter.getHealth() == 17.0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The payload is an int count followed by that many serialized ItemStacks, here 1 stack of
        // 3 gold ingots, then Base64-encoded.
        try (BukkitObjectOutputStream o = new BukkitObjectOutputStream(bytes)) { o.writeInt(1); o.writeObject(new ItemStack(Material.GOLD_INGOT, 3)); }
        String loot = "{\"killerUuid\":\"" + id + "\",\"killerName\":\"Hunter\",\"dropsBase64\":\"" + Base64.getEncoder().encodeToString(bytes.toByteArray())
            + "\",\"xp\":7,\"x\":0,\"y\":64,\"z\":0,\"world\":\"world\",\"fromNode\":\"node-a\"}";
        PeerProcess.http(s.apiPort, "POST", "/api/peer/loot-relay", loot, "X-Network-Key", PeerProcess.KEY);
        // The relayed xp of 7 becomes the player's total experience.
        assertTrue(until(10, () -> PeerProcess.has(hunter, Material.GOLD_INGOT) && hunter.getTotalExperience() == 7));
    }
}
