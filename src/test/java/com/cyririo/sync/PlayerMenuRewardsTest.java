package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftLivingEntity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpServicesStandin;

/** Area 1, jobs P7, P20, P21, P22, P23, P24: the menu hub, earning money, bonus events, welcome book, leaderboards, bug reports. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerMenuRewardsTest {
    @TempDir static Path dir;
    static TestServer s;
    static HttpServicesStandin hub;

    @BeforeAll static void start() throws Exception {
        hub = new HttpServicesStandin(0);
        hub.start();
        // Every event window is set relative to this one instant.
        long now = System.currentTimeMillis();
        // A 1 s payout interval at 60 per minute pays $1 a second. Creeper Night runs for the
        // whole class. Double Zombies ended an hour before start. Flash Hour ends 20 s after
        // start, so its end falls during the run.
        s = TestServer.start(dir, TestServer.config("network.key", "net-key-1", "link.node-id", "node-test",
                "link.hub-url", "http://127.0.0.1:" + hub.port() + "/link",
                "economy.earn.playtime.interval-seconds", 1, "economy.earn.playtime.reward-per-minute", 60.0,
                "economy.earn.mob-kill.rewards.zombie", 5.0, "economy.earn.mob-kill.rewards.spider", 4.0,
                "economy.earn.mob-kill.rewards.husk", 3.0,
                "economy.earn.mob-kill.chat-feedback", true, "economy.events", List.of(
                        Map.of("id", "cn", "name", "Creeper Night", "multiplier", 2.0, "startMs", now - 60_000, "endMs", now + 3_600_000, "mobs", "creeper"),
                        Map.of("id", "dz", "name", "Double Zombies", "multiplier", 2.0, "startMs", now - 7_200_000, "endMs", now - 3_600_000, "mobs", "zombie"),
                        Map.of("id", "fh", "name", "Flash Hour", "multiplier", 2.0, "startMs", now - 60_000, "endMs", now + 20_000, "mobs", "creeper"))));
        // Bea is online from the start, so she receives every bonus broadcast.
        s.run("join Bea");
    }

    @AfterAll static void stop() {
        s.close();
        hub.stop();
        assertEquals(List.of(), s.problems);
    }

    /**
     * The private killer field is set by reflection so the death counts as this player's kill. The
     * event has no drops and 0 experience.
     */
    static void kill(String player, EntityType type) throws Exception {
        sync(s, () -> {
            LivingEntity mob = (LivingEntity) s.main.server.getWorld("world").spawnEntity(new Location(s.main.server.getWorld("world"), 3, -60, 3), type);
            Field killer = CraftLivingEntity.class.getDeclaredField("killer");
            killer.setAccessible(true);
            killer.set(CraftEntity.of(mob), s.player(player));
            s.main.server.getPluginManager().callEvent(new EntityDeathEvent(mob, new ArrayList<>(), 0));
        });
    }

    /**
     * Counting lines, not just checking presence, shows whether a message came once or not at all.
     */
    static int lines(String player, String text) {
        return (int) s.player(player).getReceived().stream().filter(m -> m.contains(text)).count();
    }

    static Material slot(String player, int i) {
        ItemStack it = s.player(player).getOpenInventory().getTopInventory().getItem(i);
        // An empty slot gives null, not AIR.
        return it == null ? null : it.getType();
    }

    // P7: the menu links warps, the TPA picker, the TPA toggle and the pending-request screen.
    @Test void menuTeleportLinks() throws Exception {
        s.run("join Mo").run("join Ned").run("join Ola").run("op Ola");
        tp(s, "Ola", -20.5, -60, 20.5);
        s.run("Ola: /setwarp dock");
        // Slot 19 turns on Ned's incoming TPA, so Mo's request from the picker is not refused.
        s.run("Ned: /menu").run("click Ned 19");
        expect(s, "Ned", "Incoming TPA requests enabled.");
        s.run("Mo: /menu").run("click Mo 10");
        // The title text has two spaces before the page part and is compared exactly.
        assertEquals("Warps  (1/1)", title(s, "Mo"));
        s.run("click Mo 1");
        expect(s, "Mo", "Teleporting to dock…");
        assertTrue(TestServer.await(() -> s.player("Mo").getLocation().getX() == -20.5));
        s.run("Mo: /menu").run("click Mo 11");
        int head = -1;
        // Heads are searched across the first 45 slots because Ned's position in the picker
        // depends on who is online.
        for (int i = 0; i < 45 && head < 0; i++) {
            ItemStack it = s.player("Mo").getOpenInventory().getTopInventory().getItem(i);
            if (it != null && it.getType() == Material.PLAYER_HEAD && "Ned".equals(ChatColor.stripColor(it.getItemMeta().getDisplayName()))) head = i;
        }
        assertTrue(head >= 0, "Ned in the TPA picker");
        s.run("click Mo " + head);
        expect(s, "Ned", "Mo wants to teleport to you.");
        // Ned is moved before accepting, so Mo's new x of 25.5 can only come from the accepted
        // request.
        tp(s, "Ned", 25.5, -60, -25.5);
        s.run("Ned: /menu pending");
        assertEquals("Pending Teleport Requests", title(s, "Ned"));
        s.run("click Ned 11");
        assertTrue(TestServer.await(() -> s.player("Mo").getLocation().getX() == 25.5), () -> "at " + s.player("Mo").getLocation());
    }

    // P7: how-to page and back, economy → top balances, kits link; the admin button only for nova.admin.
    @Test void menuHub() throws Exception {
        s.run("join Lou").run("join Oz").run("op Oz");
        s.run("Oz: /menu");
        // The op sees a COMMAND_BLOCK in slot 25, while Lou sees a plain pane there.
        assertEquals(Material.COMMAND_BLOCK, slot("Oz", 25));
        s.run("Lou: /menu");
        assertEquals("Player Menu", title(s, "Lou"));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, slot("Lou", 25));
        s.run("click Lou 16");
        assertEquals("How to Play", title(s, "Lou"));
        s.run("click Lou 45");
        assertEquals("Player Menu", title(s, "Lou"));
        s.run("click Lou 28").run("click Lou 13");
        expect(s, "Lou", "═══ Top 10 Balances ═══");
        s.run("Lou: /menu").run("click Lou 29");
        expect(s, "Lou", "Available kits (1):");
    }

    // P20: the first join of the day pays the daily reward once; mob kills pay per config; playtime is paid on leaving.
    @Test void earnByPlaying() throws Exception {
        s.run("join Dora");
        expect(s, "Dora", "Daily login reward: +$50.00 (streak: 1 day)");
        kill("Dora", EntityType.ZOMBIE);
        expect(s, "Dora", "+$5.00 for killing a zombie");
        kill("Dora", EntityType.SKELETON);
        // Skeleton has no configured reward, so no money line is sent for it.
        assertEquals(0, lines("Dora", "for killing a skeleton"));
        // The rejoin is on the same day; the wait gives any second daily payment time to arrive
        // before the count of exactly 1.
        s.run("quit Dora").run("join Dora");
        Thread.sleep(3_500);
        assertEquals(1, lines("Dora", "Daily login reward"));
        s.run("join Pete");
        Thread.sleep(2_500);
        // The UUID is read while Pete is online, before he quits.
        java.util.UUID pete = s.player("Pete").getUniqueId();
        s.run("quit Pete");
        double b = s.plugin().getEconomyManager().getBalance(pete);
        // At $1 a second, 2.5 s of play adds about $2.50. The upper bound of 104 leaves room for
        // the 1 s interval and timing slack.
        assertTrue(b > 100 && b <= 104, "paid about $1 a second of play: " + b);
    }

    // P21: a bonus event made through /api/economy/events multiplies the mob-kill money of its mobs only.
    @Test void bonusEvent() throws Exception {
        s.run("join Kim");
        // Without the key the request is refused with 401.
        assertEquals(401, new Web(s.apiPort).post("/api/economy/events", "{\"name\":\"Triple\"}").status());
        Web.Res r = Web.key(s.apiPort, TestServer.KEY).post("/api/economy/events", "{\"name\":\"Triple\",\"multiplier\":3,\"mobs\":\"husk\"}");
        assertEquals(200, r.status(), r.body());
        kill("Kim", EntityType.HUSK);
        // Husk pays 3.0 and the event multiplies by 3, giving $9.00. Spider is not in the event's
        // mobs, so it stays at 4.00.
        expect(s, "Kim", "+$9.00 for killing a husk");
        kill("Kim", EntityType.SPIDER);
        expect(s, "Kim", "+$4.00 for killing a spider");
    }

    // P21: the 30 s tick broadcasts the start of a running event and the end of a finished one to the players online;
    // an event already over at start (ended before a restart) is not announced again.
    @Test @Order(Integer.MAX_VALUE) void bonusEventBroadcasts() throws Exception {
        // @Order(Integer.MAX_VALUE) runs this test after all the others. The broadcasts come from
        // a 30 s tick that can outlast one await, so up to four awaits are made.
        for (int i = 0; i < 4 && !got(s, "Bea", "[BONUS] Creeper Night started — 2.0x money on mob kills until"); i++)
            TestServer.await(() -> got(s, "Bea", "[BONUS] Creeper Night started"));
        expect(s, "Bea", "[BONUS] Creeper Night started — 2.0x money on mob kills until");
        expect(s, "Bea", "[BONUS] Flash Hour has ended. Mob kill rewards are back to normal.");
        // Double Zombies had already ended at start, so it is never announced.
        assertFalse(got(s, "Bea", "[BONUS] Double Zombies"));
    }

    // P22: a first join gets the guide; a [nova-book] sign (op only) and the menu button give copies; an older version is re-given.
    @Test void welcomeBook() throws Exception {
        s.run("join Wendy").run("join Otto").run("op Otto");
        expect(s, "Wendy", "You received the Server Guide.");
        assertEquals(1, count(s, "Wendy", Material.WRITTEN_BOOK));
        // Wendy is not an op, so her sign is refused; Otto's below is accepted.
        s.run("sign Wendy 0 -60 50 [nova-book]|||");
        expect(s, "Wendy", "Only operators can place a [nova-book] sign.");
        s.run("sign Otto 1 -60 50 [nova-book]|||");
        expect(s, "Otto", "✓ Welcome-book sign placed.");
        // Each copy adds one book: sign use makes 2, the menu button makes 3.
        s.run("interact Wendy 1 -60 50");
        assertEquals(2, count(s, "Wendy", Material.WRITTEN_BOOK));
        s.run("Wendy: /menu").run("click Wendy 31");
        expect(s, "Wendy", "✓ Welcome Book added to your inventory.");
        assertEquals(3, count(s, "Wendy", Material.WRITTEN_BOOK));
        DatabaseManager db = s.plugin().getDatabaseManager();
        // The plugin's own connection is used directly. Holding its monitor keeps this statement
        // from running alongside other code that locks it the same way.
        synchronized (db.getConnection()) {
            // Setting the stored version back to 1 makes Wendy's book count as older. The check
            // that 1 row changed proves she has a row.
            try (PreparedStatement ps = db.getConnection().prepareStatement("UPDATE ns_player_welcome_book SET version = 1 WHERE player_uuid = ?")) {
                ps.setString(1, s.player("Wendy").getUniqueId().toString());
                assertEquals(1, ps.executeUpdate());
            }
        }
        s.run("quit Wendy").run("join Wendy");
        // On rejoin the older version is replaced by a new copy, making 4.
        assertTrue(TestServer.await(() -> count(s, "Wendy", Material.WRITTEN_BOOK) == 4));
    }

    // P23: /lb balance ranks balances, an unknown board is refused, the menu button opens the default board.
    @Test void leaderboards() throws Exception {
        s.run("join Lea");
        s.run("eco give Lea 5000000").run("Lea: /lb balance");
        expect(s, "Lea", "═══ Top 10 · Balance ═══");
        // Only the "$5,000," prefix is matched, which checks digit grouping without fixing the
        // rest of the format.
        expect(s, "Lea", "#1 Lea · $5,000,");
        s.run("Lea: /top bogus");
        expect(s, "Lea", "Unknown leaderboard: bogus");
        s.run("Lea: /menu").run("click Lea 30");
        expect(s, "Lea", "═══ Top 10 · Playtime ═══");
    }

    // P24: the menu points at the dashboard; the dashboard's /api/bug-report signs and forwards the report to the hub.
    @Test void bugReport() throws Exception {
        s.run("join Bo");
        s.run("Bo: /menu").run("click Bo 32");
        expect(s, "Bo", "🐛 Report a Bug");
        // The dashboard link uses the API port plus 1.
        expect(s, "Bo", "https://localhost:" + (s.apiPort + 1) + "/dashboard");
        assertEquals(401, new Web(s.apiPort).post("/api/bug-report", "{\"subject\":\"x\",\"description\":\"y\"}").status());
        Web.Res r = Web.key(s.apiPort, TestServer.KEY).post("/api/bug-report", "{\"subject\":\"Crash on join\",\"description\":\"It crashed\",\"includeDiagnostics\":false}");
        assertEquals(200, r.status(), r.body());
        // The hub URL ends in /link, so the forwarded report arrives at /link/api/reports/submit.
        assertTrue(hub.received().stream().anyMatch(q -> q.uri().equals("/link/api/reports/submit") && q.body().contains("Crash on join")), () -> hub.received().toString());
    }
}
