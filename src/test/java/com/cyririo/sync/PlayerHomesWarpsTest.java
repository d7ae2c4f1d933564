package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.event.block.BlockBurnEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area 1, jobs P1–P4: homes by command and menu, sign homes, home protection, warps. */
class PlayerHomesWarpsTest {
    /**
     * One server is shared by every test in the class, so player names are never reused and state
     * carries over between tests.
     */
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll static void start() throws Exception {
        // A limit of 2 homes gives the "(1/2)" in /homes and makes the third /sethome in homeRules
        // the refused one.
        s = TestServer.start(dir, TestServer.config(
                "homes.max-per-player", 2));
    }

    /**
     * The server is closed before the check, so anything it records as a problem during shutdown
     * is caught as well.
     */
    @AfterAll static void stop() {
        s.close();
        assertEquals(List.of(), s.problems);
    }

    /**
     * Only x and z are compared, with a tolerance of 0.01, so a landing height that differs from
     * the saved one still passes.
     */
    static boolean at(String p, double x, double z) {
        Location l = s.player(p).getLocation();
        return Math.abs(l.getX() - x) < 0.01 && Math.abs(l.getZ() - z) < 0.01;
    }

    // P1: /sethome, /homes, /home, then delete through /menu → Homes → shift-click → confirm.
    @Test void homesByCommandAndMenu() throws Exception {
        s.run("join Hana");
        // Standing at block centre 40.5 / 0.5, the home is reported in block coordinates: 40.5 →
        // 40 and 0.5 → 0.
        tp(s, "Hana", 40.5, -60, 0.5);
        s.run("Hana: /sethome base");
        expect(s, "Hana", "Home set: base at 40, -60, 0");
        s.run("Hana: /homes");
        expect(s, "Hana", "Your Homes (1/2):");
        expect(s, "Hana", "base — world 40, -60, 0");
        tp(s, "Hana", 50.5, -60, 9.5);
        s.run("Hana: /home base");
        // The teleport may finish after the command returns, so the position is polled.
        assertTrue(TestServer.await(() -> at("Hana", 40.5, 0.5)), () -> "at " + s.player("Hana").getLocation());
        s.run("Hana: /menu").run("click Hana 20");
        assertEquals("Your Homes (1/1)", title(s, "Hana"));
        s.run("click Hana 0 shift");
        assertEquals("Delete home 'base'?", title(s, "Hana"));
        s.run("click Hana 11");
        expect(s, "Hana", "[actionbar] ✓ Home 'base' deleted");
        s.run("Hana: /homes");
        expect(s, "Hana", "You have no homes.");
    }

    // P1 rules: invalid name, unknown home, the per-player limit, the teleport cooldown, the create permission.
    @Test void homeRules() throws Exception {
        s.run("join Ivo");
        s.run("Ivo: /sethome Bad.Name");
        expect(s, "Ivo", "Invalid home name.");
        s.run("Ivo: /home nope");
        expect(s, "Ivo", "Home 'nope' not found.");
        // With the limit at 2, "a" and "b" are stored and "c" is refused.
        s.run("Ivo: /sethome a").run("Ivo: /sethome b").run("Ivo: /sethome c");
        expect(s, "Ivo", "You already have 2 homes.");
        // The second /home comes straight after the first, inside the cooldown.
        s.run("Ivo: /home a").run("Ivo: /home b");
        expect(s, "Ivo", "Home teleport on cooldown: 30s remaining.");
        // The attachment is made on the server thread and explicitly denies the permission. The
        // expected message shows that /delhome is guarded by it too.
        sync(s, () -> s.player("Ivo").addAttachment(s.plugin()).setPermission("nova.home.create", false));
        s.run("Ivo: /delhome a");
        expect(s, "Ivo", "You don't have permission to manage homes.");
    }

    // P2: a [home] sign makes a home; a stranger cannot break it; fire destroys it and tells the owner.
    @Test void signHome() throws Exception {
        s.run("join Sid").run("join Bert");
        tp(s, "Sid", 60.5, -60, 0.5);
        s.run("sign Sid 61 -60 0 [home]|cabin||");
        expect(s, "Sid", "Home set: cabin at 60, -60, 0");
        // The sign stands at x 61 while Sid stands at 60.5, and the home is reported at 60. The
        // home takes the player's block, not the sign's.
        Sign sign = (Sign) s.main.server.getWorld("world").getBlockAt(61, -60, 0).getState();
        assertEquals("[Home]", org.bukkit.ChatColor.stripColor(sign.getSide(Side.FRONT).getLine(0)));
        s.run("break Bert 61 -60 0");
        expect(s, "Bert", "That's Sid's home sign — only they can break it.");
        assertEquals(Material.OAK_SIGN, block(s, 61, -60, 0));
        // The burn event is fired directly instead of starting a real fire.
        call(s, new BlockBurnEvent(s.main.server.getWorld("world").getBlockAt(61, -60, 0)));
        expect(s, "Sid", "Your home sign 'cabin' was destroyed (fire).");
        assertNull(s.plugin().getPlayerHomeManager().getHome(s.player("Sid").getUniqueId().toString(), "cabin"));
    }

    // P3: with a radius set by /sethome NAME RADIUS, strangers cannot build or break inside, group members can; outside anyone can.
    @Test void homeProtection() throws Exception {
        s.run("join Pia").run("join Quin").run("join Rex");
        tp(s, "Pia", 100.5, -60, 100.5);
        // Radius 5 around 100, 100 puts x 102 inside the protected area and x 110 outside it, 10
        // blocks away.
        s.run("Pia: /sethome home 5");
        expect(s, "Pia", "Home set: home at 100, -60, 100");
        // This is called before any build check, so the checks below see the home that was just
        // set.
        s.plugin().getHomeProtectionManager().invalidateCache();
        s.run("Pia: /group create pias").run("Pia: /group invite Rex").run("Rex: /group accept pias");
        expect(s, "Rex", "Joined pias");
        s.run("place Quin 102 -60 100 STONE");
        assertEquals(Material.AIR, block(s, 102, -60, 100));
        expect(s, "Quin", "[actionbar] Can't build in Pia's home");
        // -61 is the ground block under the home; it stays GRASS_BLOCK because the break is
        // refused.
        s.run("break Quin 100 -61 100");
        assertEquals(Material.GRASS_BLOCK, block(s, 100, -61, 100));
        // Rex joined Pia's group above, so his placement inside the radius goes through.
        s.run("place Rex 102 -60 101 STONE");
        assertEquals(Material.STONE, block(s, 102, -60, 101));
        s.run("place Quin 110 -60 100 STONE");
        assertEquals(Material.STONE, block(s, 110, -60, 100));
    }

    // P4: only warp admins create warps; /warps lists them, /warp teleports, an unknown name is refused.
    @Test void warps() throws Exception {
        s.run("join Wanda").run("join Walt");
        s.run("Walt: /setwarp plaza");
        expect(s, "Walt", "You don't have permission to create warps.");
        // Only after being made op can Wanda create the warp that Walt was refused.
        s.run("op Wanda");
        tp(s, "Wanda", 20.5, -60, -20.5);
        s.run("Wanda: /setwarp plaza");
        expect(s, "Wanda", "Warp plaza created at your location.");
        s.run("Walt: /warps");
        expect(s, "Walt", "Warps (1):");
        expect(s, "Walt", "  plaza");
        s.run("Walt: /warp plaza");
        assertTrue(TestServer.await(() -> at("Walt", 20.5, -20.5)), () -> "at " + s.player("Walt").getLocation());
        s.run("Walt: /warp nowhere");
        expect(s, "Walt", "No warp named nowhere.");
    }
}
