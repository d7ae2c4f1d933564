package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area 1, jobs P8, P9, P10 (same node and offline queue), P11, P12, P13, P14, P19: kits, balances, pay, /shop, sign shops, chest shops, reward signs. */
class PlayerEconomyShopsTest {
    /**
     * One server serves every test in this class. Each test uses its own player names and block
     * positions so results do not depend on test order.
     */
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll static void start() throws Exception {
        // Daily login pay is off, so every new player starts at the $100 the tests count from. The
        // GUI shop holds a single lot: 2 diamonds for $30.
        s = TestServer.start(dir, TestServer.config(
                "economy.earn.daily-login.enabled", false, "welcome-book.enabled", false, "network.enabled", true, "network.key", "econ-net-key",
                "economy.gui-shop.items", List.of(Map.of("material", "DIAMOND", "amount", 2, "price", 30.0))));
    }

    @AfterAll static void stop() {
        s.close();
        assertEquals(List.of(), s.problems);
    }

    /**
     * Block state and inventory are changed on the server thread through sync.
     */
    static void stock(int x, int y, int z, Material m, int n) throws Exception {
        sync(s, () -> ((Container) s.main.server.getWorld("world").getBlockAt(x, y, z).getState()).getInventory().addItem(new ItemStack(m, n)));
    }

    static int stockOf(int x, int y, int z, Material m) {
        int n = 0;
        // All stacks of the material in the container are summed, e.g. 2 + 1 emeralds gives 3.
        for (ItemStack i : ((Container) s.main.server.getWorld("world").getBlockAt(x, y, z).getState()).getInventory().getContents())
            if (i != null && i.getType() == m) n += i.getAmount();
        return n;
    }

    // P8: an admin saves and prices a kit; a player is sent to /buykit, buys it and gets the items; a poor player is refused.
    @Test void kits() throws Exception {
        s.run("join Kira").run("join Kent").run("join Lena").run("op Kira");
        // The kit is saved from Kira's inventory, which holds these 3 apples.
        give(s, "Kira", Material.APPLE, 3);
        s.run("Kira: /kit save snack");
        expect(s, "Kira", "✓ Saved kit 'snack' (1 items).");
        // Kira's stack drops to 1 after saving; Kent still gets 3, which shows the kit kept its
        // own copy.
        sync(s, () -> s.player("Kira").getInventory().getItem(0).setAmount(1));
        s.run("kit price snack 40");
        s.run("Kent: /kit snack");
        expect(s, "Kent", "✗ Kit 'snack' costs $40.00. Use /buykit snack to purchase.");
        s.run("Kent: /kit preview snack");
        expect(s, "Kent", "Kit 'snack' — 1 item stack(s):");
        s.run("Kent: /buykit snack");
        // 100 - 40 = 60.
        expect(s, "Kent", "✓ Purchased kit 'snack' for $40.00. New balance: $60.00.");
        assertEquals(3, count(s, "Kent", Material.APPLE));
        // Lena has $10, below the $40 price.
        s.run("eco set Lena 10").run("Lena: /buykit snack");
        expect(s, "Lena", "✗ You need $40.00 to buy this kit, but you only have $10.00.");
        s.run("Lena: /kit admin");
        expect(s, "Lena", "✗ The 'admin' kit requires nova.admin permission.");
        assertEquals(0, count(s, "Lena", Material.APPLE));
    }

    // P9: your balance, another player's balance, and the rich list.
    @Test void balances() throws Exception {
        s.run("join Bella").run("join Carl");
        s.run("Bella: /bal");
        expect(s, "Bella", "Your balance: $100.00");
        // 100 + 999,900 = $1,000,000.00.
        s.run("eco give Bella 999900").run("Carl: /money Bella");
        expect(s, "Carl", "Bella's balance: $1,000,000.00");
        s.run("Carl: /baltop");
        expect(s, "Carl", "═══ Top 10 Balances ═══");
        expect(s, "Carl", "#1 Bella · $1,000,000.00");
    }

    // P10: paying a player on this node moves the money and tells both sides.
    @Test void payLocal() throws Exception {
        s.run("join Pam").run("join Quentin");
        s.run("Pam: /pay Quentin 25");
        expect(s, "Pam", "You paid $25.00 to Quentin");
        expect(s, "Quentin", "Received $25.00 from Pam");
        // Pam 100 - 25 = 75 and Quentin 100 + 25 = 125.
        assertEquals(75, bal(s, "Pam"));
        assertEquals(125, bal(s, "Quentin"));
    }

    // P10: a known player who is offline gets a queued deposit, credited when they next join.
    @Test void payOffline() throws Exception {
        s.run("join Gil").run("quit Gil").run("join Hugo");
        s.run("Hugo: /pay Gil 30");
        expect(s, "Hugo", "Queued $30.00 for Gil. They'll receive it next time they join any server on the network.");
        // Hugo is charged when the deposit is queued, not when Gil collects it.
        assertEquals(70, bal(s, "Hugo"));
        s.run("join Gil");
        expect(s, "Gil", "Received $30.00 from Hugo (cross-server pending deposit)");
        assertEquals(130, bal(s, "Gil"));
    }

    // P10 rules: self-pay, a bad amount, the cooldown, too little money, a name never seen on the network.
    @Test void payRules() throws Exception {
        s.run("join Rudy").run("join Sven");
        s.run("Rudy: /pay Rudy 5");
        expect(s, "Rudy", "You can't pay yourself.");
        s.run("Rudy: /pay Sven abc");
        expect(s, "Rudy", "Invalid amount: abc");
        // Rudy's two refused attempts already started his pay cooldown, so this pay is turned away
        // too.
        s.run("Rudy: /pay Sven 1");
        expect(s, "Rudy", "Slow down — wait ");
        s.run("Sven: /pay Rudy 1000");
        expect(s, "Sven", "Transfer failed — insufficient funds (you have $100.00).");
        // Sven's refused pay at 1000 started his cooldown; this wait lets it run out before the
        // unknown-name case.
        Thread.sleep(3_100);
        s.run("Sven: /pay Ghosty 5");
        expect(s, "Sven", "No player named Ghosty on the network (never seen).");
        // Every pay in this test was refused, so both balances are still the starting $100.
        assertEquals(100, bal(s, "Rudy"));
        assertEquals(100, bal(s, "Sven"));
    }

    // P11: /shop buys one lot with a click; shift-click for 8 lots is refused for lack of money; right-click shows the info.
    @Test void serverShop() throws Exception {
        s.run("join Sam");
        s.run("Sam: /shop");
        assertEquals("NovaShop  (1/1)", title(s, "Sam"));
        s.run("click Sam 0");
        expect(s, "Sam", "✓ Bought 2× Diamond for $30.00 (balance: $70.00)");
        assertEquals(2, count(s, "Sam", Material.DIAMOND));
        Thread.sleep(200);
        s.run("click Sam 0 shift");
        // Shift-click asks for 8 lots: 8 × $30 = $240, more than the $70 left.
        expect(s, "Sam", "✗ Insufficient funds. Need $240.00, you have $70.00.");
        s.run("click Sam 0 right");
        expect(s, "Sam", "✶ 2× Diamond — $30.00");
        assertEquals(70, bal(s, "Sam"));
    }

    // P12: admin [nova sell] / [nova buy] signs sell to and buy from players; only admins create or break them.
    @Test void adminSignShops() throws Exception {
        s.run("join Ada").run("join Cal").run("op Ada");
        // Sign lines are separated by "|": tag, material, amount, price.
        s.run("sign Cal 5 -60 -30 [nova sell]|DIAMOND|1|10");
        expect(s, "Cal", "✗ Sign-shop creation requires nova.admin permission.");
        s.run("sign Ada 6 -60 -30 [nova sell]|DIAMOND|1|10");
        expect(s, "Ada", "✓ Registered sell shop: 1× Diamond @ $10.00");
        s.run("sign Ada 7 -60 -30 [nova buy]|COBBLESTONE|4|2");
        s.run("interact Cal 6 -60 -30");
        // 100 - 10 = 90.
        expect(s, "Cal", "✓ Bought 1× Diamond for $10.00 (balance: $90.00).");
        assertEquals(1, count(s, "Cal", Material.DIAMOND));
        s.run("interact Cal 7 -60 -30");
        expect(s, "Cal", "✗ You need 4× Cobblestone but only have 0.");
        give(s, "Cal", Material.COBBLESTONE, 4);
        Thread.sleep(300);
        s.run("interact Cal 7 -60 -30");
        // 90 + 2 = 92.
        expect(s, "Cal", "✓ Sold 4× Cobblestone for $2.00 (balance: $92.00).");
        assertEquals(0, count(s, "Cal", Material.COBBLESTONE));
        s.run("break Cal 6 -60 -30");
        expect(s, "Cal", "✗ This is an admin shop sign — only nova.admin can break it.");
        // The refused break leaves the admin sign standing.
        assertEquals(Material.OAK_SIGN, block(s, 6, -60, -30));
    }

    // P13: a [sell] sign on a chest sells its stock to others, pays the owner, guards the chest and runs out of stock.
    @Test void chestShop() throws Exception {
        s.run("join Olga").run("join Cass");
        s.run("place Olga 70 -60 -30 CHEST");
        stock(70, -60, -30, Material.EMERALD, 3);
        // The sign goes one block above the stocked chest.
        s.run("sign Olga 70 -59 -30 [sell]|EMERALD|2|5");
        expect(s, "Olga", "✓ Your sell shop is live: 2× Emerald for $5.00 each transaction.");
        s.run("interact Cass 70 -59 -30");
        expect(s, "Cass", "✓ Bought 2× Emerald from Olga for $5.00.");
        assertEquals(2, count(s, "Cass", Material.EMERALD));
        // 3 emeralds - one lot of 2 = 1 left.
        assertEquals(1, stockOf(70, -60, -30, Material.EMERALD));
        // Olga 100 + 5 = 105.
        assertEquals(105, bal(s, "Olga"));
        Thread.sleep(300);
        s.run("interact Cass 70 -59 -30");
        // 1 emerald left is less than the lot of 2.
        expect(s, "Cass", "✗ Shop is out of stock (1/2).");
        s.run("interact Cass 70 -60 -30");
        expect(s, "Cass", "✗ This chest backs Olga's shop. Right-click the sign to buy/sell.");
        s.run("break Cass 70 -60 -30");
        expect(s, "Cass", "✗ This chest is backing Olga's shop. Break the shop sign first.");
        assertEquals(Material.CHEST, block(s, 70, -60, -30));
    }

    // P14: /menu → Player Shops → by owner → anvil search narrows the list; a [buy] shop's tile sells to it; a [sell] shop's tile opens the buy screen, whose Buy button buys; your own (first, cheapest) is refused.
    @Test void browseShopsInMenu() throws Exception {
        s.run("join Opal").run("join Finn");
        s.run("place Opal 80 -60 -30 CHEST").run("place Opal 81 -60 -30 CHEST");
        stock(80, -60, -30, Material.GOLD_INGOT, 4);
        s.run("sign Opal 80 -59 -30 [sell]|GOLD_INGOT|1|3").run("sign Opal 81 -59 -30 [buy]|REDSTONE|2|4");
        give(s, "Finn", Material.REDSTONE, 2);
        s.run("Finn: /menu").run("click Finn 15").run("click Finn 47").run("click Finn 52");
        assertEquals("Search owner", title(s, "Finn"));
        ((CraftInventoryView.Anvil) s.player("Finn").getOpenInventory()).setRenameText("opa");
        s.run("click Finn 2");
        assertEquals("Player Shops [@opa]  (1/1)", title(s, "Finn"));
        assertEquals(ChatColor.GRAY + "Owner: " + ChatColor.WHITE + "Opal",
                s.player("Finn").getOpenInventory().getTopInventory().getItem(0).getItemMeta().getLore().get(0));
        s.run("click Finn 1");
        expect(s, "Finn", "[actionbar] ✓ Sold 2× Redstone to Opal for $4.00");
        // The [buy] shop's chest received the 2 redstone Finn sold.
        assertEquals(2, stockOf(81, -60, -30, Material.REDSTONE));
        s.run("click Finn 0");
        assertEquals("Buy from Opal's Shop", title(s, "Finn"));
        assertEquals(27, s.player("Finn").getOpenInventory().getTopInventory().getSize());
        s.run("click Finn 20");
        expect(s, "Finn", "[actionbar] ✓ Bought 1× Gold ingot for $3.00");
        assertEquals(1, count(s, "Finn", Material.GOLD_INGOT));
        // Opal 100 + 3 from the gold sale - 4 paid for redstone = 99.
        assertEquals(99, bal(s, "Opal"));
        s.run("Opal: /menu").run("click Opal 15").run("click Opal 0");
        expect(s, "Opal", "[actionbar] ✗ Can't transact at your own shop");
    }

    // P19: an admin's [nova reward] sign pays each player once, with a broadcast; a second claim is refused.
    @Test void rewardSign() throws Exception {
        s.run("join Ria").run("join Rolf").run("op Ria");
        s.run("sign Rolf 0 -60 -40 [nova reward]|Quest One|$25|");
        expect(s, "Rolf", "✗ Reward-sign creation requires nova.admin permission.");
        s.run("sign Ria 1 -60 -40 [nova reward]|Quest One|$25|");
        expect(s, "Ria", "✓ Registered reward sign: Quest One → $25.00");
        s.run("interact Rolf 1 -60 -40");
        expect(s, "Ria", "Rolf claimed Quest One for $25.00");
        // Polls because Rolf's balance only has to reach 125 in time, not at once.
        assertTrue(TestServer.await(() -> bal(s, "Rolf") == 125));
        Thread.sleep(550);
        s.run("interact Rolf 1 -60 -40");
        expect(s, "Rolf", "✗ You've already claimed this reward (Quest One).");
        assertEquals(125, bal(s, "Rolf"));
    }
}
