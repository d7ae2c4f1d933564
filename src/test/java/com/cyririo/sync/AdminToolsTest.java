package com.cyririo.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin commands outside /nova: zones, warps, kits, economy, trades, admin signs, bee swarm (jobs A12–A19). */
class AdminToolsTest {
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll static void boot() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/NovaSyncPlugin"));
        Files.writeString(data.resolve("zones.yml"), "arena:\n  type: PVP\n  world: world\n  shape: box\n  x: 100.0\n  y: -60.0\n"
                + "  z: 100.0\n  width: 20\n  height: 10\n  depth: 20\n  enter-message: Welcome to the arena\n");
        s = TestServer.start(dir, Map.of("dashboard.username", "owner", "dashboard.password", "pw-" + System.nanoTime()));
    }

    @AfterAll static void stop() {
        s.close();
        assertEquals(List.of(), s.problems);
    }

    static CraftPlayer join(String name, boolean op) throws Exception {
        s.run("join " + name);
        if (op) s.run("op " + name);
        return s.player(name);
    }

    static void got(CraftPlayer p, String text) throws Exception {
        assertTrue(TestServer.await(() -> p.getReceived().stream().anyMatch(m -> m.contains(text))), () -> p.getName() + " lacks '" + text + "' in " + p.getReceived());
    }

    static boolean has(CraftPlayer p, Material m) { return Arrays.stream(p.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == m); }

    static int rows(String sql, String arg) throws Exception {
        Connection c = s.plugin().getDatabaseManager().getConnection();
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, arg);
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
            }
        }
    }

    static String signLine(CraftPlayer p, int x, int z) {
        return ChatColor.stripColor(((Sign) p.getWorld().getBlockAt(x, -60, z).getState()).getSide(Side.FRONT).getLine(0));
    }

    // A12: /zone list, info and tp for a zone from zones.yml; nova.admin only; unknown names are reported.
    @Test void zoneQuickActions() throws Exception {
        CraftPlayer al = join("Al", true), bea = join("Bea", false);
        s.run("Al: /zone list");
        got(al, "#1 PVP arena @ world (100, -60, 100)");
        s.run("Al: /zone info arena");
        got(al, "enter msg: Welcome to the arena");
        s.run("Al: /zone tp arena");
        got(al, "Teleported to zone arena");
        assertEquals(100.0, al.getLocation().getX());
        s.run("Al: /zone tp nowhere");
        got(al, "Zone 'nowhere' not found.");
        s.run("Bea: /zone list");
        got(bea, "You don't have permission to use /zone.");
    }

    // A13: /setwarp refuses duplicates and bad names; /delwarp deletes for nova.warp.admin only.
    @Test void warpAdmin() throws Exception {
        CraftPlayer cy = join("Cy", true), dan = join("Dan", false);
        s.run("Cy: /setwarp market");
        got(cy, "Warp market created at your location.");
        s.run("Cy: /setwarp market");
        got(cy, "A warp named market already exists.");
        s.run("Cy: /setwarp Bad!Name");
        got(cy, "Invalid name.");
        s.run("Dan: /delwarp market");
        got(dan, "You don't have permission to delete warps.");
        s.run("Cy: /delwarp market");
        got(cy, "Warp market deleted.");
        assertTrue(s.plugin().getWarpManager().listWarps().isEmpty());
    }

    // A14: save a kit from the inventory, give it to another player, delete it; others may not save kits.
    @Test void kitAdmin() throws Exception {
        CraftPlayer ed = join("Ed", true), flo = join("Flo", false);
        ed.getInventory().addItem(new ItemStack(Material.EMERALD, 4));
        s.run("Ed: /kit save starter");
        got(ed, "Saved kit 'starter' (");
        s.run("Ed: /kit starter Flo");
        got(flo, "You received the 'starter' kit from Ed.");
        assertTrue(has(flo, Material.EMERALD));
        s.run("Flo: /kit save mine");
        got(flo, "You don't have permission (nova.admin).");
        s.run("Ed: /kit delete starter");
        got(ed, "Deleted kit 'starter'.");
        assertFalse(s.plugin().getKitManager().hasKit("starter"));
    }

    // A15: /eco set, give, take, reset with ledger and audit rows; overdraw, bad amounts and non-admins are refused.
    @Test void economyAdmin() throws Exception {
        CraftPlayer gw = join("Gw", true), hu = join("Hu", false);
        s.run("Gw: /eco set Hu 10");
        got(gw, "Set Hu's balance to $10.00");
        s.run("Gw: /eco give Hu 5");
        got(gw, "Gave $5.00 to Hu (new balance: $15.00)");
        s.run("Gw: /eco take Hu 100");
        got(gw, "Insufficient funds (target has $15.00).");
        s.run("Gw: /eco give Hu -3");
        got(gw, "Invalid amount.");
        s.run("Gw: /eco take Hu 5");
        got(gw, "Took $5.00 from Hu");
        s.run("Gw: /eco reset Hu");
        got(gw, "Reset Hu's balance to starting ($100.00).");
        assertEquals(100.0, s.plugin().getEconomyManager().getBalance(hu.getUniqueId()));
        assertEquals(4, rows("SELECT COUNT(*) FROM ns_economy_ledger WHERE source LIKE 'admin_%' AND target_name = ?", "Hu"));
        assertEquals(4, rows("SELECT COUNT(*) FROM ns_admin_audit WHERE action LIKE 'economy_%' AND target = ?", "Hu"));
        s.run("Hu: /eco give Hu 1000");
        got(hu, "You don't have permission.");
    }

    // A16: /eco preset zero zeroes the earn rewards, /eco preset defaults restores the shipped values.
    @Test void earnPresets() throws Exception {
        CraftPlayer iv = join("Iv", true);
        s.run("Iv: /eco preset zero");
        got(iv, "Applied preset zero");
        assertEquals(0.0, s.plugin().getConfig().getDouble("economy.earn.playtime.reward-per-minute"));
        assertEquals(0.0, s.plugin().getConfig().getDouble("economy.earn.daily-login.base-reward"));
        s.run("Iv: /eco preset defaults");
        got(iv, "Applied preset defaults");
        assertEquals(2.0, s.plugin().getConfig().getDouble("economy.earn.playtime.reward-per-minute"));
        assertEquals(2, rows("SELECT COUNT(*) FROM ns_admin_audit WHERE action = 'economy_preset' AND actor = ?", "Iv"));
    }

    // A17: /trade force-cancel ends the admin's open trade; other players may not use it.
    @Test void tradeForceCancel() throws Exception {
        CraftPlayer jo = join("Jo", true), kim = join("Kim", false);
        s.run("Jo: /trade Kim").run("Kim: /trade accept");
        s.run("Kim: /trade force-cancel");
        got(kim, "You don't have permission to use /trade force-cancel.");
        s.run("Jo: /trade force-cancel");
        got(jo, "Trade force-cancelled.");
        got(kim, "Jo force-cancelled the trade (admin override).");
        s.run("Jo: /trade force-cancel");
        got(jo, "You're not in an active trade (nothing to force-cancel).");
    }

    // A18: an admin sign is rewritten to its canonical layout; a bad price or quantity and an over-cap reward are marked on the sign.
    @Test void adminSigns() throws Exception {
        CraftPlayer lee = join("Lee", true);
        s.run("sign Lee 10 -60 10 [nova buy]|diamond|2|100");
        got(lee, "Registered buy shop: 2× Diamond @ $100.00");
        assertEquals("this shop buys", signLine(lee, 10, 10));
        s.run("sign Lee 11 -60 10 [nova buy]|diamond|2|cheap");
        assertEquals("[BAD PRICE]", signLine(lee, 11, 10));
        s.run("sign Lee 12 -60 10 [nova sell]|diamond|65|100");
        got(lee, "Quantity must be 1-64");
        assertEquals("[QTY > 64]", signLine(lee, 12, 10));
        s.run("sign Lee 13 -60 10 [nova reward]|Huge|200000|");
        got(lee, "Reward exceeds economy.earn.reward-signs.max-reward");
        assertEquals("[OVER CAP]", signLine(lee, 13, 10));
    }

    // A19: /swarm starts eight angry bees on a player and the same command dismisses them; only for nova.admin.
    @Test void beeSwarm() throws Exception {
        CraftPlayer nat = join("Nat", true), ola = join("Ola", false);
        s.run("Nat: /swarm Ola");
        got(nat, "[Swarm] OK: 8 angry bees unleashed on Ola");
        List<Entity> bees = ola.getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.BEE).toList();
        assertEquals(8, bees.size());
        s.run("Nat: /swarm Ola");
        got(nat, "[Swarm] OK: swarm on Ola dismissed");
        assertFalse(bees.stream().anyMatch(Entity::isValid));
        s.run("Nat: /swarm Nobody");
        got(nat, "Player Nobody is not online here");
        s.run("Ola: /swarm Nat");
        got(ola, "You don't have permission to use /swarm.");
    }
}
