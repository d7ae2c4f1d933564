package com.cyririo.sync;

import static com.cyririo.sync.TestServer.KEY;
import static com.cyririo.sync.Web.find;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area 7, economy tab: balances, ledger and exports, shops, config and events, kits, trades, login streaks. */
class WebEconomyTest {
    /**
     * One server is shared by every test in this class, so each test joins its own player names
     * and never assumes it is the only account or shop.
     */
    @TempDir static Path dir;
    static TestServer s;
    static Web o;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start(dir, TestServer.config());
        o = Web.owner(s);
    }

    @AfterAll
    static void stop() {
        // The server is closed before the check so that anything it reports while shutting down is
        // also collected in problems.
        s.close();
        assertEquals(List.of(), s.problems);
    }

    /**
     * Looks up one player's balance through the accounts search.
     */
    static double balance(String name) throws Exception {
        // Only an exact name match counts, so a search result holding another account is skipped.
        // A name with no account fails the test.
        for (JsonElement e : o.get("/api/economy/accounts?search=" + name).json().getAsJsonArray("accounts"))
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject().get("balance").getAsDouble();
        throw new AssertionError("no account " + name);
    }

    // W12: give, take, set and reset a player's balance; the overview and distribution count the account.
    @Test
    void balances() throws Exception {
        s.run("join Ecky");
        // The starting balance is read rather than written in, because configRewardsAndEvents
        // changes it on this shared server and test order is not fixed.
        double start = o.get("/api/economy/config").json().get("startingBalance").getAsDouble();
        assertEquals(start + 50, o.post("/api/economy/give", json("name", "Ecky", "amount", 50)).json().get("newBalance").getAsDouble());
        // The 30 is taken from start + 50, which leaves start + 20.
        assertEquals(start + 20, o.post("/api/economy/take", json("name", "Ecky", "amount", 30)).json().get("newBalance").getAsDouble());
        assertEquals(7.0, o.post("/api/economy/set", json("name", "Ecky", "amount", 7)).json().get("newBalance").getAsDouble());
        assertEquals(7.0, balance("Ecky"));
        // Reset goes back to the configured starting balance, not to zero.
        assertEquals(start, o.post("/api/economy/reset", json("name", "Ecky")).json().get("newBalance").getAsDouble());
        // At least one, since other tests add accounts to the same server.
        assertTrue(o.get("/api/economy/overview").json().get("accountCount").getAsInt() >= 1);
        assertTrue(o.get("/api/economy/balance-distribution").body().contains("\"count\""));
    }

    // W12 rules: insufficient funds, bad amounts, unknown players; reads need a login session, writes the CSRF header.
    @Test
    void balanceRefusals() throws Exception {
        s.run("join Poor");
        // The amount is far above any balance this test gives, so the take must fail on funds
        // rather than on the amount.
        Web.Res r = o.post("/api/economy/take", json("name", "Poor", "amount", 1_000_000));
        assertEquals(400, r.status());
        assertTrue(r.body().contains("insufficient funds"), r.body());
        assertEquals(400, o.post("/api/economy/give", json("name", "Poor", "amount", 0)).status());
        assertEquals(400, o.post("/api/economy/set", json("name", "Poor", "amount", -5)).status());
        assertEquals(404, o.post("/api/economy/give", json("name", "NeverSeen", "amount", 5)).status());
        assertEquals(401, o.noCsrf().post("/api/economy/give", json("name", "Poor", "amount", 5)).status());
        // With no credentials at all, reads are refused.
        assertEquals(401, new Web(s.apiPort).get("/api/economy/overview").status());
        assertEquals(401, Web.key(s.apiPort, KEY).get("/api/economy/overview").status(), "the overview needs a dashboard login");
        // The same API key that cannot read the overview may still make a write.
        assertEquals(200, Web.key(s.apiPort, KEY).post("/api/economy/give", json("name", "Poor", "amount", 5)).status());
    }

    // W13: an admin change lands in the ledger, the player's history, the time series, today's earners and the CSV exports.
    @Test
    void ledgerAndExports() throws Exception {
        s.run("join Leda");
        o.post("/api/economy/give", json("name", "Leda", "amount", 42));
        JsonObject row = o.get("/api/economy/ledger?player=Leda").json().getAsJsonArray("rows").get(0).getAsJsonObject();
        assertEquals("admin_give", row.get("source").getAsString());
        assertEquals(42.0, row.get("amount").getAsDouble());
        JsonObject hist = o.get("/api/economy/player-history?name=Leda").json();
        // totalEarned counts only the 42 given above.
        assertEquals(42.0, hist.get("totalEarned").getAsDouble());
        assertEquals(balance("Leda"), hist.get("balance").getAsDouble());
        assertEquals("admin_give", hist.getAsJsonArray("recent").get(0).getAsJsonObject().get("source").getAsString());
        assertEquals(404, o.get("/api/economy/player-history?name=NeverSeen").status());
        assertTrue(o.get("/api/economy/stats").body().contains("admin_give"));
        assertFalse(o.get("/api/economy/time-series").json().getAsJsonArray("rows").isEmpty());
        find(o.get("/api/economy/today-earners").json().getAsJsonArray("rows"), "name", "Leda");
        assertTrue(o.get("/api/economy/export/accounts.csv").body().contains("Leda"));
        assertTrue(o.get("/api/economy/export/transactions.csv").body().contains("admin_give"));
    }

    // W14: an admin sign shop made in game is listed, edited, verified against the world, purged once its sign is gone.
    @Test
    void shops() throws Exception {
        // The sign line reads as kind, material, then two numbers; the 100 is the price that the
        // edit below changes to 250.
        s.run("join Shoppy").run("op Shoppy").run("sign Shoppy 5 -60 5 [Admin Buy]|DIAMOND|1|100");
        JsonObject shop = find(o.get("/api/economy/shops").json().getAsJsonArray("adminShops"), "material", "DIAMOND");
        int id = shop.get("id").getAsInt();
        assertEquals(200, o.post("/api/economy/shop-edit", json("kind", "admin", "id", id, "price", 250)).status());
        assertEquals(250.0, find(o.get("/api/economy/shops").json().getAsJsonArray("adminShops"), "material", "DIAMOND").get("price").getAsDouble());
        assertTrue(find(o.get("/api/economy/shops/verify").json().getAsJsonArray("admin"), "material", "DIAMOND").get("exists").getAsBoolean());
        assertTrue(o.get("/api/economy/export/shops.csv").body().contains("DIAMOND"));
        assertEquals(404, o.post("/api/economy/shop-edit", json("kind", "admin", "id", 99999, "price", 1)).status());

        // The block is changed through the scheduler and waited on, so the world is touched on the
        // server thread and the sign is already gone when verify runs.
        s.main.server.getScheduler().runAndWait(() -> { Bukkit.getWorlds().get(0).getBlockAt(5, -60, 5).setType(Material.AIR); return null; });
        assertFalse(find(o.get("/api/economy/shops/verify").json().getAsJsonArray("admin"), "material", "DIAMOND").get("exists").getAsBoolean());
        assertEquals(200, o.post("/api/economy/shops/purge-orphans", "{}").status());
        // Zero assumes the DIAMOND shop was the only admin shop, so the purge removed it.
        assertEquals(0, o.get("/api/economy/shops").json().getAsJsonArray("adminShops").size());

        JsonObject gui = o.get("/api/economy/gui-shop/items").json();
        // The count that reload reports must equal the number of items listed before it.
        assertEquals(gui.getAsJsonArray("items").size(), o.post("/api/economy/gui-shop/reload", "{}").json().get("items").getAsInt());
    }

    // W15: economy config, mob-kill rewards and bonus events are written to config.yml and read back.
    @Test
    void configRewardsAndEvents() throws Exception {
        assertEquals(200, o.post("/api/economy/config", json("startingBalance", 250, "currencySymbol", "N")).status());
        JsonObject c = o.get("/api/economy/config").json();
        assertEquals(250.0, c.get("startingBalance").getAsDouble());
        assertEquals("N", c.get("currencySymbol").getAsString());
        // The file uses the kebab-case key, not the JSON field name.
        assertTrue(Files.readString(dir.resolve("plugins/NovaSyncPlugin/config.yml")).contains("starting-balance: 250"));
        // Both mob names are kept, and "Zombie" is read back as lower-case "zombie".
        assertEquals(2, o.post("/api/economy/mob-rewards", "{\"rewards\":{\"Zombie\":3.5,\"creeper\":4}}").json().get("entries").getAsInt());
        assertEquals(3.5, o.get("/api/economy/mob-rewards").json().getAsJsonObject("rewards").get("zombie").getAsDouble());

        // A multiplier of 20 is above what events accept.
        assertEquals(400, o.post("/api/economy/events", json("name", "Too much", "multiplier", 20)).status());
        String id = o.post("/api/economy/events", json("name", "Double weekend", "multiplier", 2)).json().get("id").getAsString();
        assertEquals("Double weekend", find(o.get("/api/economy/events").json().getAsJsonArray("events"), "id", id).get("name").getAsString());
        assertEquals(200, o.delete("/api/economy/events?id=" + id).status());
        // A second delete of the same id finds nothing.
        assertEquals(404, o.delete("/api/economy/events?id=" + id).status());
    }

    // W16: a kit made and priced from the dashboard is bought in game, then deleted; the built-in admin kit can't be replaced.
    @Test
    void kits() throws Exception {
        Web.Res made = o.post("/api/economy/kit-create", "{\"name\":\"starter\",\"items\":[{\"material\":\"IRON_SWORD\"},{\"material\":\"COOKED_BEEF\",\"amount\":8}]}");
        assertEquals(200, made.status(), made.body());
        assertEquals(200, o.post("/api/economy/kit-prices", json("name", "starter", "price", 15)).status());
        JsonObject kit = find(o.get("/api/economy/kit-prices").json().getAsJsonArray("kits"), "name", "starter");
        assertEquals(15.0, kit.get("price").getAsDouble());
        assertEquals(2, kit.get("itemCount").getAsInt());
        assertEquals(2, o.get("/api/economy/kit-inspect?name=starter").json().get("count").getAsInt());
        // The name "admin" is the built-in kit and cannot be created over.
        assertEquals(400, o.post("/api/economy/kit-create", "{\"name\":\"admin\",\"items\":[{\"material\":\"STONE\"}]}").status());
        s.run("join Kitty");
        // 40 minus the kit price of 15 gives the 25 checked below.
        o.post("/api/economy/set", json("name", "Kitty", "amount", 40));
        s.run("Kitty: /buykit starter");
        // The message supplier only builds the received-messages text when the check fails.
        assertTrue(java.util.Arrays.stream(s.player("Kitty").getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.IRON_SWORD),
                s.player("Kitty").getReceived()::toString);
        assertEquals(25.0, balance("Kitty"));
        assertEquals(200, o.post("/api/economy/kit-delete", json("name", "starter")).status());
        assertEquals(404, o.get("/api/economy/kit-inspect?name=starter").status());
    }

    // W17: a trade between two players shows as active, then once completed in the trade history.
    @Test
    void trades() throws Exception {
        s.run("join Tina").run("join Tom").run("Tina: /trade Tom").run("Tom: /trade accept");
        JsonArray active = o.get("/api/economy/trades/active").json().getAsJsonArray("sessions");
        assertEquals(1, active.size(), active::toString);
        s.run("Tina: /trade money 10").run("Tina: /trade ready").run("Tom: /trade ready");
        // The finished trade reaches the history with a delay, so it is polled. A failed request
        // counts as "not yet".
        assertTrue(TestServer.await(() -> {
            try { return o.get("/api/economy/trades").body().contains("\"a_money\":10"); } catch (Exception e) { return false; }
        }), () -> "trade history, Tina got " + s.player("Tina").getReceived());
    }

    // W18: an admin sets a player's login streak, which the streak leaderboard shows.
    @Test
    void streaks() throws Exception {
        s.run("join Streaky");
        String uuid = s.player("Streaky").getUniqueId().toString();
        assertEquals(200, o.post("/api/economy/streak-admin", json("uuid", uuid, "name", "Streaky", "value", 12)).status());
        assertEquals(12, find(o.get("/api/economy/streaks").json().getAsJsonArray("rows"), "name", "Streaky").get("currentStreak").getAsInt());
        // Leaving out the streak value is refused.
        assertEquals(400, o.post("/api/economy/streak-admin", json("uuid", uuid)).status());
    }
}
