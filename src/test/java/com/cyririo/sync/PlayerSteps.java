package com.cyririo.sync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** Shared steps of the player-feature tests: run on the server thread, read what a player was sent, set up state. */
final class PlayerSteps {
    private PlayerSteps() {}

    /**
     * Unlike Runnable, this lets the lambdas throw checked exceptions such as the ones from
     * reflection.
     */
    interface Body { void run() throws Exception; }

    static void sync(TestServer s, Body b) throws Exception {
        // This blocks the test thread until the body has run on the server thread.
        s.main.server.getScheduler().runAndWait(() -> { b.run(); return null; });
    }

    /**
     * The same event is returned after the handlers have run, so callers can read isCancelled,
     * drops or experience.
     */
    static <E extends Event> E call(TestServer s, E e) throws Exception {
        sync(s, () -> s.main.server.getPluginManager().callEvent(e));
        return e;
    }

    static boolean got(TestServer s, String player, String text) {
        return s.player(player).getReceived().stream().anyMatch(m -> m.contains(text));
    }

    /** Waits until the player was sent a line containing text. */
    static void expect(TestServer s, String player, String text) throws InterruptedException {
        expect(s.player(player), text);
    }

    static void expect(CraftPlayer p, String text) throws InterruptedException {
        // On failure, the message lists every line the player did receive.
        assertTrue(TestServer.await(() -> p.getReceived().stream().anyMatch(m -> m.contains(text))), () -> p.getName() + " never got '" + text + "': " + p.getReceived());
    }

    static void tp(TestServer s, String player, double x, double y, double z) throws Exception {
        sync(s, () -> s.player(player).teleport(new Location(s.main.server.getWorld("world"), x, y, z)));
    }

    static void give(TestServer s, String player, Material m, int n) throws Exception {
        sync(s, () -> s.player(player).getInventory().addItem(new ItemStack(m, n)));
    }

    static boolean has(CraftPlayer p, Material m) { return Arrays.stream(p.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == m); }

    static int count(TestServer s, String player, Material m) {
        int n = 0;
        // Stack amounts are summed, so a stack of 3 counts as 3, not as 1 slot.
        for (ItemStack i : s.player(player).getInventory().getContents()) if (i != null && i.getType() == m) n += i.getAmount();
        return n;
    }

    static double bal(TestServer s, String player) {
        return s.plugin().getEconomyManager().getBalance(s.player(player).getUniqueId());
    }

    static Material block(TestServer s, int x, int y, int z) {
        return s.main.server.getWorld("world").getBlockAt(x, y, z).getType();
    }

    static String title(TestServer s, String player) {
        // The view is cast to read its title, and colour codes are stripped before comparing.
        return org.bukkit.ChatColor.stripColor(((org.bukkit.craftbukkit.inventory.CraftInventoryView) s.player(player).getOpenInventory()).getTitle());
    }
}
