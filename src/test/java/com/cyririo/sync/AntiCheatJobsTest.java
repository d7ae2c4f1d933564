package com.cyririo.sync;

import static com.cyririo.sync.MiscSupport.*;
import static com.cyririo.sync.PlayerSteps.expect;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpServicesStandin;

/** Anti-cheat jobs: graduated response (with the ban report's name history), pardon resets, /nova ac, Bedrock name collisions, the ghost armor-stand guard, the command throttle. */
class AntiCheatJobsTest {
    /**
     * Static, so one server serves every test here; each test uses its own player names to avoid
     * sharing offence state.
     */
    @TempDir static Path dir;
    static TestServer s;
    static HttpServicesStandin st;

    @BeforeAll
    static void boot() throws Exception {
        // Port 0 takes any free port, so the real port is read from st.port() only after start.
        st = new HttpServicesStandin(0);
        st.start();
        String base = "http://127.0.0.1:" + st.port();
        // Every threshold is 1, so each step of the chain needs a single alert: one warning, then
        // one kick, then the ban. The rate limit of 2 and 1-second sustain are for the flood test.
        s = TestServer.start(dir, TestServer.config("anticheat.nuker-threshold-bps", 1, "anticheat.max-warnings-before-kick", 1,
            "anticheat.max-kicks-before-ban", 1, "packet-anticheat.global-rate-limit", 2, "packet-anticheat.flood-sustain-seconds", 1, "logging.railway-url", base + "/analytics", "global-bans.publish-url", base + "/bans/publish",
            "global-bans.lookup-url", base + "/bans/lookup"));
    }

    @AfterAll
    static void stop() {
        s.close();
        st.stop();
        // Checked after close, so problems logged during shutdown also fail the class.
        assertEquals(List.of(), s.problems);
    }

    // Ten breaks in well under 5 s: a NUKER alert with the threshold at 1 block/s.
    static void burst(String name) throws Exception {
        for (int i = 0; i < 10; i++) s.run("break " + name + " " + i + " 120 7");
    }

    // Warn, then kick, then a 30-minute name ban; each step on a new session (alert cooldowns end with the session).
    static CraftPlayer escalateToBan(String name) throws Exception {
        s.run("join " + name);
        CraftPlayer p = s.player(name);
        burst(name);
        expect(p, "Suspicious activity detected (NUKER). Warning 1/1");
        // The kick in the next step ends the session by itself, which is why the third step joins
        // without a quit.
        s.run("quit " + name).run("join " + name);
        burst(name);
        expect(p, "[kick] Kicked by Nova AntiCheat: NUKER (kick 1/1)");
        s.run("join " + name);
        burst(name);
        expect(p, "[kick] Temp banned (30 min) by Nova AntiCheat: NUKER");
        return p;
    }

    @Test // AC1: graduated response ends in a ban that is enforced, alerted to admins, stored, reported and published
    void graduatedResponseBans() throws Exception {
        s.run("join Mod").run("op Mod");
        escalateToBan("Nuker");
        // s.player gives null for a player who is not online, so a null here means the join was
        // refused.
        s.run("join Nuker");
        assertNull(s.player("Nuker"), "banned player refused");
        expect(s.player("Mod"), "[NovaAC] NUKER: Nuker");
        assertTrue(get(s, "/api/anticheat/alerts").contains("\"player\":\"Nuker\""));
        // Reports are sent in the background, so poll; the later checks reuse bodies that have
        // already arrived.
        assertTrue(waitFor(10, () -> sent(st, "/analytics").stream().anyMatch(b -> b.contains("ban_report") && b.contains("Nuker"))));
        // The first name-history entry must be the banned name itself.
        assertTrue(sent(st, "/analytics").stream().anyMatch(b -> b.contains("ban_report") && b.contains("\"nameHistory\":[{\"name\":\"Nuker\"")),
            () -> sent(st, "/analytics").toString());
        assertTrue(sent(st, "/analytics").stream().anyMatch(b -> b.contains("anticheat_alert") && b.contains("Nuker")));
        assertTrue(waitFor(10, () -> sent(st, "/bans/publish").stream().anyMatch(b -> b.contains("Nuker") && b.contains("AntiCheat:NUKER"))));
        s.run("quit Mod");
    }

    @Test // AC1 rule: the bypass permission exempts a player
    void bypassPermissionExempts() throws Exception {
        s.run("join Trusty");
        CraftPlayer p = s.player("Trusty");
        // Granted after the join, so the exemption must be checked when the offence is seen, not
        // only at join.
        p.addAttachment(s.plugin()).setPermission("nova.anticheat.bypass", true);
        burst("Trusty");
        s.run("join Checker").run("op Checker").run("Checker: /nova ac status Trusty");
        expect(s.player("Checker"), "No active offenses");
        // "No active offenses" alone would not rule out a warning, so the player's own messages
        // are checked too.
        assertTrue(p.getReceived().stream().noneMatch(m -> m.contains("Suspicious")));
        s.run("quit Trusty").run("quit Checker");
    }

    @Test // the dashboard whitelist (nova ac bypass, no LuckPerms) exempts an online player; an offline name is told
    void dashboardWhitelistExempts() throws Exception {
        s.run("join Eve").run("join Admin").run("op Admin");
        CraftPlayer eve = s.player("Eve");
        http(s, "POST", "/api/anticheat/whitelist", "{\"player\":\"Eve\"}");
        // The whitelist grant lands asynchronously; the burst must wait for it or it would count.
        assertTrue(TestServer.await(() -> eve.hasPermission("nova.anticheat.bypass")));
        burst("Eve");
        s.run("Admin: /nova ac status Eve").run("Admin: /nova ac bypass Nobody");
        expect(s.player("Admin"), "No active offenses");
        expect(s.player("Admin"), "Nobody is not online");
        assertTrue(eve.getReceived().stream().noneMatch(m -> m.contains("Suspicious")));
        s.run("quit Eve").run("quit Admin");
    }

    @Test // AC2: a console pardon clears the offence state, so the next offence is a first warning again
    void consolePardonResetsOffences() throws Exception {
        CraftPlayer p = escalateToBan("Pardoned");
        s.run("pardon Pardoned");
        // A reset leaves no entry at all, which getOffenseCounts reports as null.
        assertTrue(TestServer.await(() -> s.plugin().getAntiCheat().getOffenseCounts(p.getUniqueId()) == null));
        assertTrue(TestServer.await(() -> {
            // A failed request counts as "not yet" so the poll keeps going.
            try { return !get(s, "/api/anticheat/alerts").contains("\"player\":\"Pardoned\""); } catch (Exception e) { return false; }
        }), "stored alerts cleared too");
        s.run("join Pardoned");
        // Without this, the "Warning 1/1" from the first escalation would already satisfy the next
        // expect.
        p.getReceived().clear();
        burst("Pardoned");
        expect(p, "Warning 1/1");
        s.run("quit Pardoned");
    }

    @Test // AC3: /nova ac status and reset for an admin; refused for a player without nova.admin
    void acAdminCommand() throws Exception {
        s.run("join Flagged").run("join Boss").run("op Boss").run("join Pleb");
        burst("Flagged");
        CraftPlayer boss = s.player("Boss"), pleb = s.player("Pleb");
        s.run("Boss: /nova ac status Flagged");
        // Ten breaks give one offense, not ten: the alert cooldown holds for the rest of the
        // session.
        expect(boss, "NUKER: 1 offense(s)");
        s.run("Pleb: /nova ac reset Flagged");
        expect(pleb, "You don't have permission");
        s.run("Boss: /nova ac reset Flagged");
        expect(boss, "Reset all anti-cheat offense state for Flagged");
        boss.getReceived().clear();
        s.run("Boss: /nova ac status Flagged");
        expect(boss, "No active offenses");
        s.run("quit Flagged").run("quit Boss").run("quit Pleb");
    }

    @Test // AC5: a Bedrock-prefixed name that collides with a known Java name is recorded for review
    void bedrockNameCollisionRecorded() throws Exception {
        // The Java name has to be known before the prefixed one joins, hence the join and quit
        // first.
        s.run("join Collider").run("quit Collider").run("join .Collider");
        assertTrue(waitFor(10, () -> {
            try { return get(s, "/api/anticheat/bedrock-collisions").contains(".Collider"); } catch (Exception e) { return false; }
        }));
        s.run("quit .Collider");
    }

    @Test // AC6: a ghost's "[Nova]" armor stand cannot be stripped; an ordinary stand can
    void ghostArmorStandProtected() throws Exception {
        s.run("join Stripper");
        CraftPlayer p = s.player("Stripper");
        Location at = p.getLocation().add(2, 0, 0);
        // Both stands share one spot, so only the "[Nova]" name and invulnerability tell them
        // apart.
        ArmorStand ghost = at.getWorld().spawn(at, ArmorStand.class), plain = at.getWorld().spawn(at, ArmorStand.class);
        ghost.setCustomName("[Nova] Remote's");
        ghost.setInvulnerable(true);
        PlayerArmorStandManipulateEvent onGhost = new PlayerArmorStandManipulateEvent(p, ghost), onPlain = new PlayerArmorStandManipulateEvent(p, plain);
        // Both events are fired on the server thread and awaited before the cancel flags are read.
        s.main.server.getScheduler().runAndWait(() -> {
            s.main.server.getPluginManager().callEvent(onGhost);
            s.main.server.getPluginManager().callEvent(onPlain);
            return null;
        });
        assertTrue(onGhost.isCancelled());
        assertFalse(onPlain.isCancelled());
        s.run("quit Stripper");
    }

    @Test // O5: Nova-style build commands are throttled per player (a second one within 250 ms is dropped)
    void novaCommandsThrottled() throws Exception {
        s.run("join Builder").run("op Builder");
        CraftPlayer p = s.player("Builder");
        // Both commands run back to back; the test server has no summon, so any command that gets
        // through is answered as unknown.
        s.run("Builder: /summon zombie").run("Builder: /summon zombie");
        expect(p, "Unknown or incomplete command: summon");
        // Exactly one reply shows the second command was dropped rather than answered.
        assertEquals(1, p.getReceived().stream().filter(m -> m.contains("summon")).count(), p.getReceived()::toString);
        s.run("quit Builder");
    }

    @Test // a channel the client registers (minecraft:register, NUL-separated) outside the known set raises IllegalChannel
    void unknownRegisteredChannelAlerts() throws Exception {
        s.run("join Hacker").run("join Watcher").run("op Watcher");
        // \0 separates the registered names; minecraft:brand is known and must raise nothing.
        s.run("message Hacker minecraft:register minecraft:brand\0wurst:hack");
        expect(s.player("Watcher"), "[NovaAC] IllegalChannel: Hacker sent data on unknown channel: wurst:hack");
        assertTrue(s.player("Watcher").getReceived().stream().noneMatch(m -> m.contains("channel: minecraft:brand")));
        assertTrue(waitFor(10, () -> {
            try { return get(s, "/api/anticheat/alerts").contains("Packet:IllegalChannel"); } catch (Exception e) { return false; }
        }));
        s.run("quit Hacker").run("quit Watcher");
    }

    // AC4: plugin messages reach PacketAntiCheat through the channel listener; a flood over the rate limit is kicked.
    @Test
    void pluginMessageFloodKicks() throws Exception {
        s.run("join Flooder");
        CraftPlayer p = s.player("Flooder");
        // Five messages exceed the limit of 2, yet the player stays on: the flood must last
        // flood-sustain-seconds (1) first.
        for (int i = 0; i < 5; i++) s.run("message Flooder minecraft:brand x");
        assertTrue(p.isOnline());
        // Over one second later the flood counts as sustained, so the next message kicks.
        Thread.sleep(1100);
        s.run("message Flooder minecraft:brand x");
        expect(p, "packet flood detected");
        assertTrue(TestServer.await(() -> !p.isOnline()));
    }
}
