/*
 * Drives the /nova admin subcommands end to end against one test server, which is started in a
 * temporary folder before all tests and shared by them. Each test joins a player and sends
 * commands through s.run. It then checks what that player received, whether spawned entities are
 * still valid, or rows in the plug-in's database. Tests remove the entities they leave behind, and
 * the order annotation runs gracefulDisable last because it turns the plug-in off. After close,
 * the problems list must be empty, so anything recorded there fails the whole class.
 */
package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.expect;
import static com.cyririo.sync.PlayerSteps.sync;
import static com.cyririo.sync.Web.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** /nova admin subcommands through the command router (jobs A1, A2, A4–A7). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminCommandsTest {
    /**
     * Static so the single temporary folder outlives every test method and holds the server's
     * files for the whole class.
     */
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll static void boot() throws Exception {
        s = TestServer.start(dir, TestServer.config());
    }

    @AfterAll static void stop() {
        s.close();
        // Checked only after close, so the assertion sees the problems list as it stands at the
        // end of the run.
        assertEquals(List.of(), s.problems);
    }

    // A1: help, status and reload (a changed config.yml takes effect).
    @Test void helpStatusReload() throws Exception {
        // Joining with true is what every player here who must pass the nova.admin check does;
        // Ben, joined by a plain "join" line, is refused.
        CraftPlayer p = s.join("Ann", true);
        s.run("Ann: /nova");
        expect(p, "=== Nova Admin Commands ===");
        s.run("Ann: /nova status");
        expect(p, "Version: 2.16.283  Debug: false");
        // The file on disk is edited, not the in-memory config, so only a reload that re-reads
        // config.yml can make the new limit of 9 visible.
        File cfg = new File(s.plugin().getDataFolder(), "config.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(cfg);
        y.set("chat-moderation.rate-limit.max-messages-per-10-sec", 9);
        y.save(cfg);
        s.run("Ann: /nova reload");
        expect(p, "NovaSync config reloaded.");
        assertEquals(9, s.plugin().getChatModerator().getRateLimitMax());
    }

    // A1 rule: players without nova.admin are refused, on the router's and on AdminCommands' subcommands.
    @Test void nonAdminRefused() throws Exception {
        s.run("join Ben");
        CraftPlayer p = s.player("Ben");
        s.run("Ben: /nova status").run("Ben: /nova tps");
        // Counts exact refusal lines and requires 2, one from the router's status and one from
        // AdminCommands' tps; the supplier prints all received lines if it fails.
        assertEquals(2, p.getReceived().stream().filter(m -> m.equals("You don't have permission to use Nova admin commands.")).count(), p.getReceived()::toString);
    }

    // A2: tps, players (session time from join), memory, entities, uptime.
    @Test void serverStats() throws Exception {
        CraftPlayer p = s.join("Cal", true);
        for (String sub : List.of("tps", "players", "memory", "entities", "uptime")) s.run("Cal: /nova " + sub);
        expect(p, "=== Server TPS ===");
        // Matches a line such as "- Cal (12s) 20❤ [world]": whole seconds since join, then the
        // fixed "20❤" and the world name in brackets.
        assertTrue(p.getReceived().stream().anyMatch(m -> m.matches("- Cal \\(\\d+s\\) 20❤ \\[world\\]")), p.getReceived()::toString);
        expect(p, "=== Server Memory ===");
        expect(p, "=== Entity Count ===");
        expect(p, "Players online: ");
    }

    // A4: the relaunch check is a dry run without "confirm".
    @Test void launchViaStartScriptDryRun() throws Exception {
        CraftPlayer p = s.join("Dot", true);
        s.run("Dot: /nova launch-via-startscript");
        expect(p, "=== Launch-via-startscript check ===");
        expect(p, "Dry run. Run /nova launch-via-startscript confirm");
    }

    // A6: mobs in range go, named and protected ones and dropped items stay, far ones are untouched; the radius must be a number.
    @Test void despawnMobs() throws Exception {
        CraftPlayer p = s.join("Eda", true);
        Location at = p.getLocation();
        // Slots: 0 a zombie 5 blocks out, 1 a zombie named Bob, 2 a villager about 4.2 blocks out,
        // 3 a zombie 60 blocks out, 4 a dropped cobblestone item.
        Entity[] e = new Entity[5];
        // The lambda fills the array because it may only capture effectively final locals, and the
        // array lets it hand the entities back.
        sync(s, () -> {
            e[4] = at.getWorld().dropItem(at.clone().add(2, 0, 0), new ItemStack(Material.COBBLESTONE, 1));
            e[0] = at.getWorld().spawnEntity(at.clone().add(5, 0, 0), EntityType.ZOMBIE);
            e[1] = at.getWorld().spawnEntity(at.clone().add(0, 0, 5), EntityType.ZOMBIE);
            e[1].setCustomName("Bob");
            e[2] = at.getWorld().spawnEntity(at.clone().add(3, 0, 3), EntityType.VILLAGER);
            e[3] = at.getWorld().spawnEntity(at.clone().add(60, 0, 0), EntityType.ZOMBIE);
        });
        // A non-numeric radius is rejected; the later "Despawned 1" shows that nothing was removed
        // by this call.
        s.run("Eda: /nova clearmobs abc");
        expect(p, "Invalid radius 'abc'");
        s.run("Eda: /nova clearmobs 20");
        expect(p, "Despawned 1 mob(s) within 20 blocks.");
        // "1 named" is Bob and "1 protected" is the villager; the item in slot 4 is not counted in
        // any group.
        expect(p, "Skipped: 1 named, 0 tamed, 1 protected");
        assertFalse(e[0].isValid());
        assertTrue(e[1].isValid() && e[2].isValid() && e[3].isValid() && e[4].isValid());
        // Clears the survivors so later tests on the shared server start without them.
        sync(s, () -> { e[1].remove(); e[2].remove(); e[3].remove(); e[4].remove(); });
    }

    // A6: dropped items within the radius are removed and the clear is audited.
    @Test void despawnItems() throws Exception {
        CraftPlayer p = s.join("Fin", true);
        Location at = p.getLocation();
        // One stack of 5 cobblestone 2 blocks away and one stone 40 blocks away, so a radius of 10
        // takes only the first: 1 stack, 5 items.
        Item[] i = new Item[2];
        sync(s, () -> {
            i[0] = at.getWorld().dropItem(at.clone().add(2, 0, 0), new ItemStack(Material.COBBLESTONE, 5));
            i[1] = at.getWorld().dropItem(at.clone().add(40, 0, 0), new ItemStack(Material.STONE, 1));
        });
        s.run("Fin: /nova clearitems 10");
        expect(p, "Despawned 1 stack(s) = 5 item(s) within 10 blocks.");
        assertFalse(i[0].isValid());
        assertTrue(i[1].isValid());
        assertEquals(1, rows(s.db(), "SELECT COUNT(*) FROM ns_admin_audit WHERE action = 'despawn_items' AND actor = ?", "Fin"));
        sync(s, i[1]::remove);
    }

    // A7: purge-bedrock and purge-malformed list first and delete only with "confirm".
    @Test void purgeBadRecords() throws Exception {
        CraftPlayer p = s.join("Gil", true);
        // Each name joins and quits, leaving an offline record for it in player_identities.
        s.run("join .Rock").run("quit .Rock").run("join bad$name").run("quit bad$name");
        Connection c = s.db();
        // Without "confirm" the match is only counted and the row stays; the row count after
        // confirm drops from 1 to 0.
        s.run("Gil: /nova purge-bedrock");
        expect(p, "Matching player_identities rows: 1");
        expect(p, "Dry run only.");
        assertEquals(1, rows(c, "SELECT COUNT(*) FROM player_identities WHERE name = ?", ".Rock"));
        s.run("Gil: /nova purge-bedrock confirm");
        expect(p, "Purged 1 player records");
        assertEquals(0, rows(c, "SELECT COUNT(*) FROM player_identities WHERE name = ?", ".Rock"));
        s.run("Gil: /nova purge-malformed");
        // bad$name is counted as a bad name, with no bad UUIDs among the records.
        expect(p, "bad UUIDs: 0, bad names: 1");
        s.run("Gil: /nova purge-malformed confirm");
        expect(p, "Purged 1 malformed player record(s)");
        assertEquals(0, rows(c, "SELECT COUNT(*) FROM player_identities WHERE name = ?", "bad$name"));
    }

    // A5: /nova disable announces, audits and disables the plug-in (last: it ends the plug-in).
    @Test @Order(Integer.MAX_VALUE) void gracefulDisable() throws Exception {
        CraftPlayer p = s.join("Hal", true);
        s.run("Hal: /nova disable");
        expect(p, "Plugin being disabled by Hal");
        assertTrue(TestServer.await(() -> !s.plugin().isEnabled()));
        // Opens novasync.db directly over JDBC, because the audit row must be read after the
        // plug-in is already disabled.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(s.plugin().getDataFolder(), "novasync.db"))) {
            assertEquals(1, rows(c, "SELECT COUNT(*) FROM ns_admin_audit WHERE action = 'plugin_disable' AND actor = ?", "Hal"));
        }
    }
}
