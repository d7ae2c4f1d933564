package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.expect;
import static com.cyririo.sync.PlayerSteps.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The in-game admin dashboard (/nova dashboard): overview, player actions, world controls, plugin toggles (jobs A8–A11, C2, A19). */
class AdminGuiTest {
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll static void boot() throws Exception {
        s = TestServer.start(dir, TestServer.config());
    }

    @AfterAll static void stop() {
        s.close();
        assertEquals(List.of(), s.problems);
    }

    static String name(CraftPlayer p, int slot) {
        ItemStack i = p.getOpenInventory().getTopInventory().getItem(slot);
        // An empty slot or an item without meta gives "", so endsWith checks fail instead of
        // throwing.
        return i == null || i.getItemMeta() == null ? "" : i.getItemMeta().getDisplayName();
    }

    static String title(CraftPlayer p) { return ((CraftInventoryView) p.getOpenInventory()).getTitle(); }

    /**
     * The first extra argument, e.g. "shift", is passed as the click kind; any others are ignored.
     */
    static void click(CraftPlayer p, int slot, String... how) throws Exception { s.run("click " + p.getName() + " " + slot + (how.length > 0 ? " " + how[0] : "")); }

    /**
     * Each test quits its players so the next dashboard's head row holds only current players.
     */
    static void quit(String... names) throws Exception { for (String n : names) s.run("quit " + n); }

    /** Opens the dashboard and clicks the target's head (online-players row, slots 19–26). */
    static void openPlayer(CraftPlayer viewer, String target) throws Exception {
        s.run(viewer.getName() + ": /nova dashboard");
        // endsWith is used because display names carry colour prefixes.
        int slot = 19;
        while (slot < 27 && !name(viewer, slot).endsWith(target)) slot++;
        assertTrue(slot < 27, () -> "no head for " + target);
        click(viewer, slot);
        assertEquals("§5§lPlayer Actions", title(viewer));
        assertTrue(name(viewer, 4).endsWith(target));
    }

    // A8: the 54-slot hub opens with live tiles; a quick action runs; the broadcast takes the next chat line.
    @Test void overviewAndQuickActions() throws Exception {
        CraftPlayer ava = s.join("Ava", true), bo = s.join("Bo", false);
        s.run("Ava: /nova gui");
        expect(ava, "[inventory] NovaSync Admin Dashboard (54 slots)");
        assertTrue(name(ava, 10).endsWith("Server TPS") && name(ava, 12).endsWith("Memory"));
        click(ava, 37);
        // The expected count relies on the test server loading three worlds.
        expect(ava, "Saved 3 worlds successfully!");
        click(ava, 40);
        expect(ava, "[Dashboard] Type broadcast in chat");
        s.run("Ava: server restarts soon");
        expect(bo, "[Broadcast] server restarts soon");
        assertFalse(bo.getReceived().stream().anyMatch(m -> m.endsWith("Ava: server restarts soon")), bo.getReceived()::toString);
        quit("Ava", "Bo");
    }

    // A9: heal, gamemode, freeze (cancels movement until lifted), warn by chat prompt.
    @Test void playerActions() throws Exception {
        CraftPlayer cid = s.join("Cid", true), dee = s.join("Dee", false);
        openPlayer(cid, "Dee");
        // Lowered health shows that the heal restores it to 20.
        dee.setHealth(4);
        click(cid, 19);
        expect(cid, "[Dashboard] Healed Dee");
        assertEquals(20.0, dee.getHealth());
        click(cid, 32);
        assertEquals(GameMode.CREATIVE, dee.getGameMode());
        click(cid, 29);
        expect(dee, "You are now frozen by Cid");
        double x = dee.getLocation().getX();
        // A frozen player's move is cancelled, so X stays put.
        s.run("move Dee " + (x + 5) + " " + dee.getLocation().getY() + " " + dee.getLocation().getZ());
        assertEquals(x, dee.getLocation().getX());
        // A second click on the same slot lifts the freeze.
        click(cid, 29);
        s.run("move Dee " + (x + 5) + " " + dee.getLocation().getY() + " " + dee.getLocation().getZ());
        assertEquals(x + 5, dee.getLocation().getX());
        // Warn prompts the admin; the next chat line becomes the warning text.
        click(cid, 17);
        s.run("Cid: stop griefing");
        expect(dee, "[WARN] from Cid: stop griefing");
        expect(cid, "[Dashboard] Warn sent to Dee");
        quit("Cid", "Dee");
    }

    // A9/C2: the mute toggle blocks the target's chat through ChatModerator; a second click lifts it.
    @Test void muteToggle() throws Exception {
        CraftPlayer eli = s.join("Eli", true), fox = s.join("Fox", false);
        openPlayer(eli, "Fox");
        click(eli, 36);
        expect(eli, "[Dashboard] Muted Fox");
        expect(fox, "You have been muted by an admin.");
        s.run("Fox: hello there");
        expect(fox, "You are muted.");
        // The muted message must not reach other players.
        assertFalse(eli.getReceived().stream().anyMatch(m -> m.endsWith("Fox: hello there")));
        click(eli, 36);
        expect(eli, "[Dashboard] Unmuted Fox");
        s.run("Fox: back again");
        expect(eli, "Fox: back again");
        quit("Eli", "Fox");
    }

    // A9 rules: kick and clear-inventory need a confirming click; an admin cannot change their own op.
    @Test void confirmationsAndSelfOp() throws Exception {
        CraftPlayer gus = s.join("Gus", true), hap = s.join("Hap", false);
        hap.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        openPlayer(gus, "Hap");
        // A plain click only asks for confirmation; the shift click at 474 clears the inventory.
        click(gus, 22);
        expect(gus, "Shift+click to CONFIRM clearing Hap's inventory.");
        assertTrue(has(hap, Material.DIAMOND));
        click(gus, 22, "shift");
        expect(gus, "[Dashboard] Cleared Hap's inventory");
        assertFalse(has(hap, Material.DIAMOND));
        // Kick needs a second click within 10 seconds; the first leaves the target online.
        click(gus, 40);
        expect(gus, "Click Kick again within 10s to CONFIRM.");
        assertTrue(hap.isOnline());
        click(gus, 40);
        expect(hap, "[kick] Kicked by Gus");
        assertFalse(hap.isOnline());
        // The admin opens their own page to try changing their own op.
        openPlayer(gus, "Gus");
        click(gus, 37);
        expect(gus, "Cannot toggle op on yourself.");
        assertTrue(gus.isOp());
        quit("Gus");
    }

    // A19 (GUI entry): the swarm toggle starts a bee swarm on the target; "Clear All Swarms" dismisses it.
    @Test void swarmToggle() throws Exception {
        CraftPlayer ida = s.join("Ida", true);
        s.join("Jo", false);
        openPlayer(ida, "Jo");
        click(ida, 39);
        expect(ida, "[Dashboard] OK: 8 angry bees unleashed on Jo");
        assertTrue(s.plugin().getSwarmManager().isSwarmActive(s.player("Jo").getUniqueId()));
        click(ida, 43);
        expect(ida, "[Dashboard] OK: 1 swarm(s) dismissed");
        assertEquals(0, s.plugin().getSwarmManager().getActiveSwarmCount());
        quit("Ida", "Jo");
    }

    // A10: time, weather, difficulty and a gamerule of the selected world.
    @Test void worldControls() throws Exception {
        CraftPlayer kai = s.join("Kai", true);
        World w = kai.getWorld();
        s.run("Kai: /nova dashboard");
        click(kai, 41);
        assertEquals("§5§lWorld Controls", title(kai));
        // Starting at 13000 shows the click moved time backwards to morning. The window up to 1200
        // allows for ticks passing.
        s.run("time set 13000");
        click(kai, 10);
        assertTrue(w.getTime() >= 1000 && w.getTime() < 1200, () -> "time " + w.getTime());
        click(kai, 17);
        assertTrue(w.hasStorm() && w.isThundering());
        click(kai, 23);
        assertEquals(Difficulty.HARD, w.getDifficulty());
        // The gamerule is toggled relative to its current value so the test does not depend on the
        // default.
        boolean keep = w.getGameRuleValue(GameRule.KEEP_INVENTORY);
        click(kai, 27);
        assertEquals(!keep, w.getGameRuleValue(GameRule.KEEP_INVENTORY));
        expect(kai, "[Dashboard] world keepInventory → " + !keep);
        quit("Kai");
    }

    /**
     * An empty plug-in that exists only to be toggled from the GUI.
     */
    static class Spare extends JavaPlugin {}

    // A11: the plugin page lists installed plug-ins and toggles another plug-in; it refuses to toggle itself.
    @Test void pluginToggles() throws Exception {
        Spare spare = new Spare();
        // JavaPlugin.init is not public, so reflection wires up the server, description and data
        // folder.
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class);
        init.setAccessible(true);
        init.invoke(spare, s.main.server, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: Spare\nversion: '1.0'\nmain: x.Spare\n".getBytes(StandardCharsets.UTF_8))), dir.resolve("plugins/Spare").toFile());
        // Registration and enabling run on the server thread.
        s.main.server.getScheduler().runAndWait(() -> {
            ((SimplePluginManager) s.main.server.getPluginManager()).addPlugin(spare);
            JavaPluginLoader.enable(spare);
            return null;
        });
        CraftPlayer lu = s.join("Lu", true);
        s.run("Lu: /nova dashboard");
        click(lu, 42);
        assertEquals("§5§lPlugin Manager", title(lu));
        // NovaSyncPlugin is expected in slot 9 and Spare in slot 10; the clicks below rely on
        // these slots.
        assertTrue(name(lu, 9).endsWith("NovaSyncPlugin") && name(lu, 10).endsWith("Spare"), () -> name(lu, 9) + " / " + name(lu, 10));
        click(lu, 10);
        expect(lu, "[Dashboard] Disabled Spare");
        assertFalse(spare.isEnabled());
        click(lu, 10);
        expect(lu, "[Dashboard] Enabled Spare");
        assertTrue(spare.isEnabled());
        click(lu, 9);
        expect(lu, "Refusing to toggle NovaSyncPlugin from its own GUI.");
        assertTrue(s.plugin().isEnabled());
        quit("Lu");
    }
}
