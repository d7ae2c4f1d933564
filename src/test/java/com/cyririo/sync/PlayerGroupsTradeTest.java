package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.*;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area 1, jobs P15, P16, P17 (same node): trade, groups/families, private messages. */
class PlayerGroupsTradeTest {
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll static void start() throws Exception {
        // Daily login pay is off, so balances start at the $100 the trade checks count from.
        s = TestServer.start(dir, TestServer.config(
                "economy.earn.daily-login.enabled", false, "welcome-book.enabled", false));
    }

    @AfterAll static void stop() {
        s.close();
        assertEquals(List.of(), s.problems);
    }

    // P15: request and accept, offer items (shift-click in the trade GUI) and money (/trade money), both ready → swap.
    @Test void trade() throws Exception {
        s.run("join Tara").run("join Ulf");
        give(s, "Tara", Material.DIAMOND, 5);
        s.run("Tara: /trade Ulf");
        expect(s, "Ulf", "[Trade] Tara wants to trade with you. [Accept] / [Deny] (60s timeout)");
        s.run("Ulf: /menu").run("Ulf: /trade accept");
        assertEquals("Trade ↔ Ulf", title(s, "Tara"));
        assertEquals("Trade ↔ Tara", title(s, "Ulf"), "the menu Ulf had open closes without ending the trade");
        // Shift-clicking Tara's own stack in the trade view moves all five diamonds into her
        // offer.
        s.run("click Tara 81 shift");
        assertEquals(0, count(s, "Tara", Material.DIAMOND));
        s.run("Ulf: /trade money 20");
        expect(s, "Tara", "Ulf added $20.00.");
        // Slot 45 is each side's ready button; the swap happens only once both are ready.
        s.run("click Tara 45").run("click Ulf 45");
        expect(s, "Tara", "✶ Trade with Ulf complete.");
        assertEquals(5, count(s, "Ulf", Material.DIAMOND));
        // Tara 100 + 20 = 120 and Ulf 100 - 20 = 80.
        assertEquals(120, bal(s, "Tara"));
        assertEquals(80, bal(s, "Ulf"));
    }

    // P15 rules: no self trade, distance limit, request cooldown, money above the balance, cancel hands items back.
    @Test void tradeRules() throws Exception {
        s.run("join Vera").run("join Walt").run("join Xan");
        s.run("Vera: /trade Vera");
        expect(s, "Vera", "You can't trade with yourself.");
        // Xan is about 200 blocks away, beyond the 16-block trade range.
        tp(s, "Xan", 200.5, -60, 0.5);
        s.run("Vera: /trade Xan");
        expect(s, "Vera", "You must be within 16 blocks of Xan to trade.");
        // The second request right after the first hits the request cooldown; Walt then accepts
        // the first one.
        s.run("Vera: /trade Walt").run("Vera: /trade Walt");
        expect(s, "Vera", "between trade requests.");
        s.run("Walt: /trade accept");
        s.run("Walt: /trade money 500");
        expect(s, "Walt", "You only have $100.00.");
        give(s, "Walt", Material.GOLD_INGOT, 3);
        s.run("Walt: /trade hand");
        // /trade hand moves the held gold into the offer, and cancelling at 527 must give it back.
        assertEquals(0, count(s, "Walt", Material.GOLD_INGOT));
        s.run("Vera: /trade cancel");
        expect(s, "Walt", "Vera cancelled the trade.");
        assertEquals(3, count(s, "Walt", Material.GOLD_INGOT));
    }

    // P16: create, invite, see invites, accept, info, leave, disband by command.
    @Test void groupsByCommand() throws Exception {
        s.run("join Gus").run("join Hal");
        s.run("Gus: /group create wolves Pack of wolves");
        expect(s, "Gus", "[Groups] Created wolves — you are the leader.");
        s.run("Gus: /group invite Hal").run("Hal: /group invites");
        expect(s, "Hal", "wolves from Gus — /group accept wolves");
        s.run("Hal: /group accept wolves").run("Hal: /group info");
        expect(s, "Hal", "Members: 2 / 16");
        expect(s, "Hal", "[leader] Gus");
        s.run("Hal: /group leave");
        expect(s, "Hal", "[Groups] You left your group.");
        s.run("Gus: /group disband");
        expect(s, "Gus", "[Groups] Disbanded wolves.");
        s.run("Hal: /group info wolves");
        expect(s, "Hal", "No group named wolves.");
    }

    // P16 from the dashboard: a group made in game is listed with its members, renamed, handed to a member and disbanded over /api/groups.
    @Test void groupsFromDashboard() throws Exception {
        s.run("join Lia").run("join Mo");
        s.run("Lia: /group create otters River otters").run("Lia: /group invite Mo").run("Mo: /group accept otters");
        expect(s, "Mo", "[Groups] Joined otters.");
        Web o = Web.owner(s);
        JsonObject g = Web.find(o.get("/api/groups").json().getAsJsonArray("groups"), "name", "otters");
        assertEquals(2, g.get("memberCount").getAsInt());
        long id = g.get("id").getAsLong();
        String mo = s.player("Mo").getUniqueId().toString(), lia = s.player("Lia").getUniqueId().toString();
        assertEquals(mo, Web.find(o.get("/api/groups?id=" + id).json().getAsJsonArray("members"), "playerName", "Mo").get("playerUuid").getAsString());
        assertEquals(200, o.post("/api/groups", json("action", "edit", "groupId", id, "name", "Sea-Otters")).status());
        assertEquals(200, o.post("/api/groups", json("action", "transfer-leader", "groupId", id, "newLeaderUuid", mo)).status());
        s.run("Lia: /group info");
        // The name set as "Sea-Otters" shows in lowercase.
        expect(s, "Lia", "── sea-otters ──");
        expect(s, "Lia", "River otters");
        expect(s, "Lia", "[leader] Mo");
        assertEquals(200, o.post("/api/groups", json("action", "set-role", "groupId", id, "playerUuid", lia, "role", "leader")).status());
        assertEquals("leader", Web.find(o.get("/api/groups?id=" + id).json().getAsJsonArray("members"), "playerName", "Lia").get("role").getAsString());
        // That UUID is not a member, so the transfer is rejected with 400.
        assertEquals(400, o.post("/api/groups", json("action", "transfer-leader", "groupId", id, "newLeaderUuid", "00000000-0000-0000-0000-000000000009")).status());
        assertEquals(200, o.post("/api/groups", json("action", "disband", "groupId", id)).status());
        s.run("Mo: /group info");
        expect(s, "Mo", "You're not in a group.");
        // Disbanding the same group again finds nothing: 404.
        assertEquals(404, o.post("/api/groups", json("action", "disband", "groupId", id)).status());
    }

    // P16 rules: bad name, taken name, only the leader invites, the leader cannot leave.
    @Test void groupRules() throws Exception {
        s.run("join Ina").run("join Jas").run("join Kai");
        s.run("Ina: /group create ab");
        expect(s, "Ina", "Invalid name.");
        s.run("Ina: /group create bears").run("Jas: /group create bears");
        expect(s, "Jas", "A group with that name already exists.");
        s.run("Ina: /group invite Jas").run("Jas: /group accept bears").run("Jas: /group invite Kai");
        expect(s, "Jas", "Only the leader can invite new members.");
        s.run("Ina: /group leave");
        expect(s, "Ina", "You're the leader — use /group disband instead.");
    }

    // P16 GUI: /menu → Families → create through the anvil, then invite a player from the picker.
    @Test void familiesInMenu() throws Exception {
        s.run("join Ike").run("join Jon");
        s.run("Ike: /menu").run("click Ike 23").run("click Ike 13");
        assertEquals("Name your family", title(s, "Ike"));
        ((CraftInventoryView.Anvil) s.player("Ike").getOpenInventory()).setRenameText("ikes");
        s.run("click Ike 2");
        expect(s, "Ike", "[actionbar] ✓ Created family: ikes");
        s.run("click Ike 19");
        int head = -1;
        // Player heads are searched in slots 9 to 44 of the picker, matching Jon's name with
        // colour codes stripped.
        for (int i = 9; i < 45 && head < 0; i++) {
            ItemStack it = s.player("Ike").getOpenInventory().getTopInventory().getItem(i);
            if (it != null && it.getType() == Material.PLAYER_HEAD && "Jon".equals(ChatColor.stripColor(it.getItemMeta().getDisplayName()))) head = i;
        }
        assertTrue(head >= 9, "Jon in the invite picker");
        s.run("click Ike " + head);
        expect(s, "Ike", "[actionbar] ✓ Invited Jon");
        s.run("Jon: /family accept ikes");
        expect(s, "Jon", "[Groups] Joined ikes.");
    }

    // P17: /msg and /tell deliver to a player on this node; yourself and unknown players are refused.
    @Test void privateMessages() throws Exception {
        s.run("join Mia").run("join Nils");
        s.run("Mia: /msg Nils hello there");
        expect(s, "Nils", "[Mia → me] hello there");
        expect(s, "Mia", "[me → Nils] hello there");
        s.run("Nils: /tell Mia hi");
        expect(s, "Mia", "[Nils → me] hi");
        s.run("Mia: /msg Mia echo");
        expect(s, "Mia", "You can't message yourself.");
        s.run("Mia: /msg Nobody yo");
        expect(s, "Mia", "Player 'Nobody' is not online.");
    }
}
