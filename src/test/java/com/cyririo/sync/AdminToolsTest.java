package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.expect;
import static com.cyririo.sync.PlayerSteps.has;
import static com.cyririo.sync.Web.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
        // zones.yml is written before boot so the zone is loaded at startup.
        Path data = Files.createDirectories(dir.resolve("plugins/NovaSyncPlugin"));
        // The arena is a 20×10×20 box with its corner at (100, -60, 100) in "world".
        Files.writeString(data.resolve("zones.yml"), "arena:\n  type: PVP\n  world: world\n  shape: box\n  x: 100.0\n  y: -60.0\n"
                + "  z: 100.0\n  width: 20\n  height: 10\n  depth: 20\n  enter-message: Welcome to the arena\n");
        s = TestServer.start(dir, TestServer.config());
    }

    @AfterAll static void stop() {
        s.close();
        assertEquals(List.of(), s.problems);
    }

    static String signLine(CraftPlayer p, int x, int z) {
        // The sign commands below place every sign at y = -60; colour codes are stripped before
        // comparing.
        return ChatColor.stripColor(((Sign) p.getWorld().getBlockAt(x, -60, z).getState()).getSide(Side.FRONT).getLine(0));
    }

    // A12: /zone list, info and tp for a zone from zones.yml; nova.admin only; unknown names are reported.
    @Test void zoneQuickActions() throws Exception {
        CraftPlayer al = s.join("Al", true), bea = s.join("Bea", false);
        s.run("Al: /zone list");
        expect(al, "#1 PVP arena @ world (100, -60, 100)");
        s.run("Al: /zone info arena");
        expect(al, "enter msg: Welcome to the arena");
        s.run("Al: /zone tp arena");
        expect(al, "Teleported to zone arena");
        // The teleport lands on the zone's X of 100.
        assertEquals(100.0, al.getLocation().getX());
        s.run("Al: /zone tp nowhere");
        expect(al, "Zone 'nowhere' not found.");
        s.run("Bea: /zone list");
        expect(bea, "You don't have permission to use /zone.");
    }

    // A13: /setwarp refuses duplicates and bad names; /delwarp deletes for nova.warp.admin only.
    @Test void warpAdmin() throws Exception {
        CraftPlayer cy = s.join("Cy", true), dan = s.join("Dan", false);
        s.run("Cy: /setwarp market");
        expect(cy, "Warp market created at your location.");
        s.run("Cy: /setwarp market");
        expect(cy, "A warp named market already exists.");
        // The '!' makes the name invalid.
        s.run("Cy: /setwarp Bad!Name");
        expect(cy, "Invalid name.");
        s.run("Dan: /delwarp market");
        expect(dan, "You don't have permission to delete warps.");
        s.run("Cy: /delwarp market");
        expect(cy, "Warp market deleted.");
        // Expects no warps left, so no other test in this class may create one.
        assertTrue(s.plugin().getWarpManager().listWarps().isEmpty());
    }

    // A14: save a kit from the inventory, give it to another player, delete it; others may not save kits.
    @Test void kitAdmin() throws Exception {
        CraftPlayer ed = s.join("Ed", true), flo = s.join("Flo", false);
        ed.getInventory().addItem(new ItemStack(Material.EMERALD, 4));
        s.run("Ed: /kit save starter");
        // Only the prefix is matched; the item count follows it.
        expect(ed, "Saved kit 'starter' (");
        s.run("Ed: /kit starter Flo");
        expect(flo, "You received the 'starter' kit from Ed.");
        assertTrue(has(flo, Material.EMERALD));
        s.run("Flo: /kit save mine");
        expect(flo, "You don't have permission (nova.admin).");
        s.run("Ed: /kit delete starter");
        expect(ed, "Deleted kit 'starter'.");
        assertFalse(s.plugin().getKitManager().hasKit("starter"));
    }

    // A15: /eco set, give, take, reset with ledger and audit rows; overdraw, bad amounts and non-admins are refused.
    @Test void economyAdmin() throws Exception {
        CraftPlayer gw = s.join("Gw", true), hu = s.join("Hu", false);
        s.run("Gw: /eco set Hu 10");
        expect(gw, "Set Hu's balance to $10.00");
        s.run("Gw: /eco give Hu 5");
        expect(gw, "Gave $5.00 to Hu (new balance: $15.00)");
        s.run("Gw: /eco take Hu 100");
        // Taking more than the balance is refused and leaves $15.00 in place.
        expect(gw, "Insufficient funds (target has $15.00).");
        s.run("Gw: /eco give Hu -3");
        expect(gw, "Invalid amount.");
        s.run("Gw: /eco take Hu 5");
        expect(gw, "Took $5.00 from Hu");
        s.run("Gw: /eco reset Hu");
        expect(gw, "Reset Hu's balance to starting ($100.00).");
        assertEquals(100.0, s.plugin().getEconomyManager().getBalance(hu.getUniqueId()));
        // Four rows for set, give, take and reset; the refused take and the negative give add
        // none.
        assertEquals(4, rows(s.db(), "SELECT COUNT(*) FROM ns_economy_ledger WHERE source LIKE 'admin_%' AND target_name = ?", "Hu"));
        assertEquals(4, rows(s.db(), "SELECT COUNT(*) FROM ns_admin_audit WHERE action LIKE 'economy_%' AND target = ?", "Hu"));
        // Without permission the command is refused even when the target is the sender.
        s.run("Hu: /eco give Hu 1000");
        expect(hu, "You don't have permission.");
    }

    // A16: /eco preset zero zeroes the earn rewards, /eco preset defaults restores the shipped values.
    @Test void earnPresets() throws Exception {
        CraftPlayer iv = s.join("Iv", true);
        s.run("Iv: /eco preset zero");
        expect(iv, "Applied preset zero");
        assertEquals(0.0, s.plugin().getConfig().getDouble("economy.earn.playtime.reward-per-minute"));
        assertEquals(0.0, s.plugin().getConfig().getDouble("economy.earn.daily-login.base-reward"));
        s.run("Iv: /eco preset defaults");
        expect(iv, "Applied preset defaults");
        assertEquals(2.0, s.plugin().getConfig().getDouble("economy.earn.playtime.reward-per-minute"));
        // One audit row for each preset that was applied.
        assertEquals(2, rows(s.db(), "SELECT COUNT(*) FROM ns_admin_audit WHERE action = 'economy_preset' AND actor = ?", "Iv"));
    }

    // A17: /trade force-cancel ends the admin's open trade; other players may not use it.
    @Test void tradeForceCancel() throws Exception {
        CraftPlayer jo = s.join("Jo", true), kim = s.join("Kim", false);
        // Jo asks and Kim accepts, so a trade is open between them.
        s.run("Jo: /trade Kim").run("Kim: /trade accept");
        s.run("Kim: /trade force-cancel");
        expect(kim, "You don't have permission to use /trade force-cancel.");
        s.run("Jo: /trade force-cancel");
        expect(jo, "Trade force-cancelled.");
        expect(kim, "Jo force-cancelled the trade (admin override).");
        // After the cancel there is no trade left to end.
        s.run("Jo: /trade force-cancel");
        expect(jo, "You're not in an active trade (nothing to force-cancel).");
    }

    // A18: an admin sign is rewritten to its canonical layout; a bad price or quantity and an over-cap reward are marked on the sign.
    @Test void adminSigns() throws Exception {
        CraftPlayer lee = s.join("Lee", true);
        // '|' separates the four sign lines: tag, item, quantity, price.
        s.run("sign Lee 10 -60 10 [nova buy]|diamond|2|100");
        expect(lee, "Registered buy shop: 2× Diamond @ $100.00");
        assertEquals("this shop buys", signLine(lee, 10, 10));
        // A price that is not a number marks the sign "[BAD PRICE]".
        s.run("sign Lee 11 -60 10 [nova buy]|diamond|2|cheap");
        assertEquals("[BAD PRICE]", signLine(lee, 11, 10));
        s.run("sign Lee 12 -60 10 [nova sell]|diamond|65|100");
        expect(lee, "Quantity must be 1-64");
        assertEquals("[QTY > 64]", signLine(lee, 12, 10));
        // The empty fourth line is kept. 200000 is above the configured reward cap.
        s.run("sign Lee 13 -60 10 [nova reward]|Huge|200000|");
        expect(lee, "Reward exceeds economy.earn.reward-signs.max-reward");
        assertEquals("[OVER CAP]", signLine(lee, 13, 10));
    }

    // A19: /swarm starts eight angry bees on a player and the same command dismisses them; only for nova.admin.
    @Test void beeSwarm() throws Exception {
        CraftPlayer nat = s.join("Nat", true), ola = s.join("Ola", false);
        s.run("Nat: /swarm Ola");
        expect(nat, "[Swarm] OK: 8 angry bees unleashed on Ola");
        // The bees are collected before dismissal so their removal can be checked. This assumes no
        // other bees in the world.
        List<Entity> bees = ola.getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.BEE).toList();
        assertEquals(8, bees.size());
        s.run("Nat: /swarm Ola");
        expect(nat, "[Swarm] OK: swarm on Ola dismissed");
        assertFalse(bees.stream().anyMatch(Entity::isValid));
        s.run("Nat: /swarm Nobody");
        expect(nat, "Player Nobody is not online here");
        s.run("Ola: /swarm Nat");
        expect(ola, "You don't have permission to use /swarm.");
    }
}
