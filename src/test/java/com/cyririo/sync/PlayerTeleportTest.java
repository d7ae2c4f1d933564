package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area 1, jobs P5, P6, P25, P26: TPA requests, random teleport, zones, leaving spectator. */
class PlayerTeleportTest {
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll static void start() throws Exception {
        // zones.yml is written before the server starts, so the zones are present when the plugin
        // enables.
        Path data = Files.createDirectories(dir.resolve("plugins/NovaSyncPlugin"));
        // The moves in zones() depend on x -45.5 being inside haven and -43.5 outside it, and on
        // -75.5 being inside studio and -73.5 outside it.
        Files.writeString(data.resolve("zones.yml"), """
                haven: {type: SAFE, world: world, x: -50, y: -60, z: -50, width: 10, height: 10, depth: 10,
                  enter-message: '&aEntering haven', exit-message: '&7Leaving haven'}
                studio: {type: CREATIVE, world: world, x: -80, y: -60, z: -80, width: 10, height: 10, depth: 10}
                """);
        // The 2 s TPA timeout is matched by the 2.1 s sleep in tpaRules. The 50–100 RTP ring is
        // checked with 1 block of slack, and only world_nether is allowed.
        s = TestServer.start(dir, TestServer.config(
                "teleport.tpa.request-timeout-seconds", 2, "teleport.rtp.min-radius", 50, "teleport.rtp.max-radius", 100,
                "teleport.rtp.worlds", List.of("world_nether")));
    }

    @AfterAll static void stop() {
        s.close();
        assertEquals(List.of(), s.problems);
    }

    static boolean near(String p, Location l) {
        Location at = s.player(p).getLocation();
        // The worlds are compared by identity first; distance between locations in different
        // worlds is not compared.
        return at.getWorld() == l.getWorld() && at.distance(l) < 0.01;
    }

    // P5: the target opts in with /tpatoggle, gets the request and accepts; the requester lands on the target.
    @Test void tpaAccept() throws Exception {
        s.run("join Tina").run("join Ugo");
        s.run("Ugo: /tpatoggle");
        expect(s, "Ugo", "Incoming TPA requests ENABLED.");
        tp(s, "Ugo", 30.5, -60, 30.5);
        Location target = s.player("Ugo").getLocation();
        s.run("Tina: /tpa Ugo");
        expect(s, "Tina", "Request sent to Ugo.");
        expect(s, "Ugo", "Tina wants to teleport to you. [Accept] [Deny] [Open menu]");
        s.run("Ugo: /tpaccept");
        expect(s, "Tina", "Your request was accepted. Teleporting to Ugo.");
        assertTrue(TestServer.await(() -> near("Tina", target)), () -> "at " + s.player("Tina").getLocation());
        // Both players quit so later tests start without them online.
        s.run("quit Tina").run("quit Ugo");
    }

    // P5 rules: opted-out target, self request, deny, cancel, expiry, auto-accept.
    @Test void tpaRules() throws Exception {
        s.run("join Vic").run("join Wes");
        // Wes has not run /tpatoggle yet, so he refuses requests.
        s.run("Vic: /tpa Wes");
        expect(s, "Vic", "Wes is not accepting TPA requests right now.");
        s.run("Vic: /tpa Vic");
        expect(s, "Vic", "You can't teleport to yourself.");
        s.run("Wes: /tpatoggle").run("Vic: /tpa Wes").run("Wes: /tpadeny");
        expect(s, "Vic", "Wes denied your TPA request.");
        s.run("Vic: /tpa Wes").run("Vic: /tpacancel");
        expect(s, "Wes", "Vic withdrew their TPA request.");
        // A request that its sender moved on to another player is not the first target's to accept.
        s.run("join Xan").run("join Yul").run("Xan: /tpatoggle");
        // Yul's request to Wes replaces the one to Xan, so Xan has nothing left to accept.
        s.run("Yul: /tpa Xan").run("Yul: /tpa Wes").run("Xan: /tpaccept");
        expect(s, "Xan", "No pending TPA request to accept.");
        s.run("Yul: /tpacancel").run("quit Xan").run("quit Yul");
        s.run("Vic: /tpa Wes");
        // 2.1 s is just past the 2 s request timeout, so the request has expired.
        Thread.sleep(2_100);
        s.run("Wes: /tpaccept");
        expect(s, "Wes", "No pending TPA request to accept.");
        tp(s, "Wes", 35.5, -60, -35.5);
        Location target = s.player("Wes").getLocation();
        s.run("Wes: /tpaauto on").run("Vic: /tpa Wes");
        expect(s, "Vic", "Teleporting to Wes (auto-accepted).");
        assertTrue(TestServer.await(() -> near("Vic", target)), () -> "at " + s.player("Vic").getLocation());
        s.run("quit Vic").run("quit Wes");
    }

    // P6: /rtp lands on a safe spot in the allowed world within the radius ring; a second /rtp hits the cooldown.
    @Test void randomTeleport() throws Exception {
        s.run("join Rita");
        s.run("Rita: /rtp");
        expect(s, "Rita", "in world_nether.");
        Location l = s.player("Rita").getLocation();
        assertEquals("world_nether", l.getWorld().getName());
        assertEquals(-60, l.getY());
        // x and z are each checked against 49–101, which is the 50–100 ring plus 1 block of slack.
        for (double d : new double[]{l.getX(), l.getZ()}) assertTrue(Math.abs(d) >= 49 && Math.abs(d) <= 101, "ring: " + l);
        s.run("Rita: /rtp");
        expect(s, "Rita", "RTP cooldown — try again in 60s.");
        s.run("quit Rita");
    }

    // P25: entering a SAFE zone greets, blocks damage; leaving says goodbye; a CREATIVE zone switches the mode and back.
    @Test void zones() throws Exception {
        s.run("join Zoe");
        // Zoe is placed outside first, so the move event sees the crossing into the zone.
        tp(s, "Zoe", -43.5, -60, -50.5);
        s.run("move Zoe -45.5 -60 -50.5");
        expect(s, "Zoe", "Entering haven");
        // The event is fired directly; inside the SAFE zone a handler cancels it.
        EntityDamageEvent hit = call(s, new EntityDamageEvent(s.player("Zoe"), EntityDamageEvent.DamageCause.FALL, 4));
        assertTrue(hit.isCancelled(), "no damage in a safe zone");
        s.run("move Zoe -43.5 -60 -50.5");
        expect(s, "Zoe", "Leaving haven");
        assertFalse(call(s, new EntityDamageEvent(s.player("Zoe"), EntityDamageEvent.DamageCause.FALL, 4)).isCancelled());
        tp(s, "Zoe", -73.5, -60, -80.5);
        s.run("move Zoe -75.5 -60 -80.5");
        assertEquals(GameMode.CREATIVE, s.player("Zoe").getGameMode());
        s.run("move Zoe -73.5 -60 -80.5");
        assertEquals(GameMode.SURVIVAL, s.player("Zoe").getGameMode());
        s.run("quit Zoe");
    }

    // P26: an admin spectates through the in-game admin GUI, then leaves with the menu's exit-spectator button.
    @Test void leaveSpectator() throws Exception {
        s.run("join Zed").run("join Tom").run("op Zed");
        tp(s, "Zed", 12.5, -60, 12.5);
        Location before = s.player("Zed").getLocation();
        s.run("Zed: /unspectate");
        expect(s, "Zed", "You're not in spectator mode.");
        s.run("Zed: /menu").run("click Zed 25");
        int head = -1;
        // The admin GUI's player heads are searched in slots 19–26 only.
        for (int i = 19; i <= 26 && head < 0; i++) {
            ItemStack it = s.player("Zed").getOpenInventory().getTopInventory().getItem(i);
            if (it != null && it.getItemMeta() != null && "Tom".equals(ChatColor.stripColor(it.getItemMeta().getDisplayName()))) head = i;
        }
        assertTrue(head > 0, "Tom's head on the admin GUI");
        // After Tom's head is chosen, slot 12 puts Zed in spectator, as the next assertion shows.
        s.run("click Zed " + head).run("click Zed 12");
        assertEquals(GameMode.SPECTATOR, s.player("Zed").getGameMode());
        s.run("Zed: /menu").run("click Zed 26");
        expect(s, "Zed", "[Dashboard] Restored to SURVIVAL");
        assertEquals(GameMode.SURVIVAL, s.player("Zed").getGameMode());
        // Leaving spectator returns Zed to where he stood before.
        assertTrue(near("Zed", before));
        // Tom is put in spectator directly, not through the dashboard, so /unspectate refuses him.
        sync(s, () -> s.player("Tom").setGameMode(GameMode.SPECTATOR));
        s.run("Tom: /unspectate");
        expect(s, "Tom", "You were not placed in spectator mode by the dashboard.");
        s.run("quit Zed").run("quit Tom");
    }
}
