package com.cyririo.sync;

import static com.cyririo.sync.TestServer.KEY;
import static com.cyririo.sync.Web.find;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Bee;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area 7, moderation: anti-cheat and Bedrock-collision review, whitelist, CoreProtect, player profile and actions, developer tools. */
class WebModerationTest {
    @TempDir static Path dir;
    static TestServer s;
    static int port;
    static Web o;

    @BeforeAll
    static void start() throws Exception {
        // Every test shares this one server, so each test uses its own player names. The PIN here
        // is the one devTools unlocks with.
        s = TestServer.start(dir, TestServer.config("dashboard.dev-pin", "4321"));
        port = s.apiPort;
        o = Web.owner(s);
    }

    @AfterAll
    static void stop() {
        s.close();
        // A problem the server logged during any test fails the whole class here, after the server
        // is closed.
        assertEquals(List.of(), s.problems);
    }

    /**
     * Asserts 200 even for an action that does nothing. A refused or impossible action shows only
     * as success false or an error field in the body.
     */
    static JsonObject act(Web w, String action, String target) throws Exception {
        Web.Res r = w.post("/api/player-action", json("action", action, "target", target, "reason", "test"));
        assertEquals(200, r.status(), r.body());
        return r.json();
    }

    // W10: alerts are listed and filtered; a dismissable detection is dismissed, an alert forgotten, a player whitelisted and reset.
    @Test
    void anticheatReview() throws Exception {
        s.run("join Cheater");
        s.plugin().getDatabaseManager().logAnticheatAlert("Cheater", "FLY", "hovered 4s", "HIGH", 1, "warn");
        s.plugin().getDatabaseManager().logAnticheatAlert("Cheater", "KILLAURA", "hit 3 at once", "HIGH", 1, "warn");
        assertEquals(401, new Web(port).get("/api/anticheat/alerts").status());
        JsonObject fly = find(o.get("/api/anticheat/alerts").arr(), "detection", "FLY");
        // The player filter matches part of a name: "chea" finds both of Cheater's alerts.
        assertEquals(2, o.get("/api/anticheat/flags?type=ac&player=chea").arr().size());

        // The detection is matched without regard to case, so "fly" dismisses FLY.
        assertEquals(200, o.post("/api/anticheat/dismiss", json("player", "Cheater", "detection", "fly", "minutes", 10)).status());
        assertTrue(s.plugin().getAntiCheat().isDismissed("Cheater", "FLY"));
        // KILLAURA cannot be dismissed, so the request is refused even though the owner sent it.
        assertEquals(403, o.post("/api/anticheat/dismiss", json("player", "Cheater", "detection", "KILLAURA")).status());
        // A session without the CSRF header gets 401 before the request is looked at.
        assertEquals(401, o.noCsrf().post("/api/anticheat/dismiss", json("player", "Cheater", "detection", "FLY")).status());

        Web.Res forget = o.post("/api/anticheat/forget", json("alertId", fly.get("id").getAsLong(), "player", "Cheater", "detection", "FLY"));
        assertEquals(1, forget.json().get("deleted").getAsInt(), forget.body());
        assertTrue(o.get("/api/anticheat/forgotten").body().contains("hovered 4s"));
        // Forgetting removed only the FLY alert, and the filter also matches "cheater" in lower
        // case.
        assertEquals(1, o.get("/api/anticheat/flags?type=ac&player=cheater").arr().size());

        assertEquals(200, o.post("/api/anticheat/whitelist", json("player", "Cheater")).status());
        assertEquals(400, o.post("/api/anticheat/whitelist", json("player", "two words")).status());
        s.plugin().getDatabaseManager().logAnticheatAlert("Oldie", "SPEED", "", "LOW", 1, "warn");
        // Backdates Oldie's alert by 40 days, so a 30-day bulk clear deletes exactly that one row.
        Web.column(s.plugin(), "UPDATE anticheat_alerts SET timestamp = datetime('now', '-40 days') WHERE player = 'Oldie'");
        assertEquals(1, o.post("/api/anticheat/bulk-clear-old", json("days", 30)).json().get("deleted").getAsInt());
        // FLY was forgotten and SPEED was cleared, so KILLAURA is the only row left for these two
        // players.
        assertEquals(List.of("KILLAURA"), Web.column(s.plugin(), "SELECT detection_type FROM anticheat_alerts WHERE player IN ('Cheater', 'Oldie')"));
        assertTrue(o.post("/api/anticheat/reset", json("player", "Cheater")).json().get("cleared").getAsBoolean());
        // The alert list is polled because the reset may not show in it at once.
        assertTrue(TestServer.await(() -> { try { return !o.get("/api/anticheat/alerts").body().contains("Cheater"); } catch (Exception e) { return false; } }));
        // Gives reset-all at least one database row to clear, so that dbCleared is 1 or more.
        s.plugin().getDatabaseManager().logAnticheatAlert("Other", "SPEED", "", "LOW", 1, "warn");
        // Without "confirm": true, reset-all is refused.
        assertEquals(400, o.post("/api/anticheat/reset-all", "{}").status());
        assertTrue(o.post("/api/anticheat/reset-all", json("confirm", true)).json().get("dbCleared").getAsInt() >= 1);
        assertEquals(0, o.get("/api/anticheat/alerts").arr().size());
    }

    // W11: a Bedrock name that collides with a Java player's is listed for review, appears in the flags feed, and is marked reviewed.
    @Test
    void bedrockCollisions() throws Exception {
        // Brock first joins and leaves, so the later ".Brock" join collides with a known Java
        // name.
        s.run("join Brock").run("quit Brock").run("join .Brock");
        // The collision may not be listed at once, so the list is polled.
        assertTrue(TestServer.await(() -> { try { return o.get("/api/anticheat/bedrock-collisions").arr().size() > 0; } catch (Exception e) { return false; } }));
        JsonObject row = o.get("/api/anticheat/bedrock-collisions").arr().get(0).getAsJsonObject();
        assertEquals(".Brock", row.get("joined_name").getAsString());
        assertEquals("Brock", row.get("collides_with_name").getAsString());
        JsonArray flags = o.get("/api/anticheat/flags?type=bedrock&player=brock").arr();
        assertEquals(1, flags.size(), flags::toString);
        assertEquals(".Brock", flags.get(0).getAsJsonObject().get("evidence").getAsString());
        assertEquals(200, o.post("/api/anticheat/bedrock-collisions", json("id", row.get("id").getAsLong())).status());
        assertTrue(o.get("/api/anticheat/bedrock-collisions?unreviewed=true").arr().isEmpty());
        // An id that matches no collision answers 404.
        assertEquals(404, o.post("/api/anticheat/bedrock-collisions", json("id", 99999)).status());
    }

    // W19: a refused login shows as pending; approving edits whitelist.json so the player gets in; expiry, export, audit, removal, bulk import.
    @Test
    void whitelist() throws Exception {
        // Bulky joins before the whitelist is turned on, so it is a known player when the bulk
        // import runs later.
        s.run("join Bulky").run("quit Bulky").run("whitelist on");
        try {
            s.run("join Wendy");
            assertNull(s.player("Wendy"), "not whitelisted");
            find(o.get("/api/whitelist/pending").arr(), "name", "Wendy");
            Web.Res ok = o.post("/api/whitelist/approve", json("name", "Wendy"));
            assertEquals("direct-edit", ok.json().get("method").getAsString(), ok.body());
            assertTrue(o.get("/api/whitelist/pending").arr().isEmpty());
            s.run("join Wendy");
            assertNotNull(s.player("Wendy"));
            String uuid = find(o.get("/api/whitelist/list").arr(), "name", "Wendy").get("uuid").getAsString();
            // Sets the expiry 86,400,000 ms, or 24 hours, from now.
            long in = System.currentTimeMillis() + 86_400_000L;
            assertEquals(200, o.post("/api/whitelist/set-expiry", json("uuid", uuid, "expiresAt", in)).status());
            assertTrue(o.get("/api/whitelist/export?fmt=csv").body().contains(uuid + ""));
            assertTrue(o.get("/api/whitelist/audit").body().contains("whitelist_added"));
            assertTrue(o.post("/api/whitelist/remove-by-uuid", json("uuid", uuid)).json().get("success").getAsBoolean());
            assertFalse(o.get("/api/whitelist/list").body().contains("Wendy"));

            s.run("join Rex");
            assertEquals(200, o.post("/api/whitelist/reject", json("name", "Rex")).status());
            assertTrue(o.get("/api/whitelist/pending").arr().isEmpty());

            // A moderator may not bulk import, so only the owner's request below adds Bulky.
            assertEquals(403, o.admin("wlmod", "MODERATOR").post("/api/whitelist/bulk-import", "{\"names\":[\"Bulky\"]}").status());
            assertTrue(o.post("/api/whitelist/bulk-import", "{\"names\":[\"Bulky\"]}").body().contains("Bulky"));
            s.run("join Bulky");
            assertNotNull(s.player("Bulky"));
        } finally {
            // Turns the whitelist off again so later tests on the shared server can join.
            s.run("whitelist off");
        }
    }

    // W19: listing fills an empty name from the sessions into whitelist.json and keeps every other entry there.
    @Test
    void listBackfillKeepsOtherEntries() throws Exception {
        s.run("join Filler").run("quit Filler");
        Path wl = s.main.server.getWorldContainer().toPath().resolve("whitelist.json");
        String saved = Files.exists(wl) ? Files.readString(wl) : null;
        try {
            // The first entry has Filler's offline-mode UUID and an empty name. The listing has to
            // fill in the name from the sessions. Zoe has a random UUID and no session, so her
            // entry must survive the rewrite.
            Files.writeString(wl, "[{\"uuid\":\"" + UUID.nameUUIDFromBytes("OfflinePlayer:Filler".getBytes(StandardCharsets.UTF_8))
                    + "\",\"name\":\"\"},{\"name\":\"Zoe\",\"uuid\":\"" + UUID.randomUUID() + "\"}]");
            // The list answer already carries the filled name. The file may be written later, so
            // it is polled.
            find(o.get("/api/whitelist/list").arr(), "name", "Filler");
            assertTrue(TestServer.await(() -> {
                try { return Files.readString(wl).contains("\"Filler\""); } catch (java.io.IOException e) { return false; }
            }));
            assertTrue(Files.readString(wl).contains("\"Zoe\""), () -> wl + ": " + saved);
        } finally {
            // Restores the file or removes it, then reloads the whitelist on the server thread so
            // the server matches the file again.
            if (saved != null) Files.writeString(wl, saved); else Files.delete(wl);
            s.main.server.getScheduler().runAndWait(() -> { s.main.server.reloadWhitelist(); return null; });
        }
    }

    // W19 bulk import: only the "names" array gives names; another string field such as "source" is not taken for one; an empty name is skipped.
    @Test
    void bulkImportTakesOnlyTheNamesArray() throws Exception {
        s.run("join Carol").run("join Gina").run("join Hal");
        // "source" is a string field too, but it must not be taken as a name.
        Web.Res r = o.post("/api/whitelist/bulk-import", "{\"names\":[\"Carol\"],\"source\":\"csv\"}");
        assertTrue(r.body().contains("\"added\":[\"Carol\"]") && r.body().contains("\"failed\":[]"), r.body());
        // The empty name is dropped, and it is not reported as failed.
        r = o.post("/api/whitelist/bulk-import", "{\"names\":[\"Gina\",\"\",\"Hal\"]}");
        assertTrue(r.body().contains("\"added\":[\"Gina\",\"Hal\"]") && r.body().contains("\"failed\":[]"), r.body());
    }

    // W20: without the CoreProtect plug-in the status says so and a lookup answers "not available"; worlds and players are listed.
    @Test
    void coreProtectWithoutThePlugin() throws Exception {
        s.run("join Digger");
        assertFalse(o.get("/api/coreprotect/status").json().get("available").getAsBoolean());
        assertTrue(o.get("/api/coreprotect/worlds").body().contains("\"world\""));
        find(o.get("/api/coreprotect/players").json().getAsJsonArray("online"), "name", "Digger");
        assertFalse(o.post("/api/coreprotect", json("action", "lookup", "user", "Digger")).json().get("available").getAsBoolean());
        assertEquals(401, new Web(port).get("/api/coreprotect/status").status());
    }

    // W21: the profile gathers a player's sessions, alerts and bans.
    @Test
    void playerProfile() throws Exception {
        s.run("join Profi");
        s.plugin().getDatabaseManager().logAnticheatAlert("Profi", "REACH", "6 blocks", "MEDIUM", 1, "warn");
        act(o, "ban", "Profi");
        assertNull(s.player("Profi"));
        // The profile's online flag comes from the players cache, which a later refresh updates.
        assertTrue(TestServer.await(() -> {
            try { return !o.get("/api/player-profile?name=Profi").json().get("online").getAsBoolean(); } catch (Exception e) { return false; }
        }));
        JsonObject p = o.get("/api/player-profile?name=Profi").json();
        assertFalse(p.get("uuid").getAsString().isEmpty());
        assertTrue(p.getAsJsonObject("stats").get("sessions").getAsInt() >= 1);
        assertEquals("REACH", p.getAsJsonArray("alerts").get(0).getAsJsonObject().get("type").getAsString());
        assertEquals(1, p.getAsJsonObject("banSummary").get("count").getAsInt());
        // A profile request without a name answers 400.
        assertEquals(400, o.get("/api/player-profile").status());
        assertEquals(401, new Web(port).get("/api/player-profile?name=Profi").status());
    }

    // W22: a moderator kicks, bans and unbans, mutes and unmutes, freezes; an owner ops and deops.
    @Test
    void moderatorActions() throws Exception {
        Web mod = o.admin("mod1", "MODERATOR");
        s.run("join Kicky").run("join Banny").run("join Mutey").run("join Hearer").run("join Oppy");
        assertTrue(act(mod, "kick", "Kicky").get("success").getAsBoolean());
        assertNull(s.player("Kicky"));
        act(mod, "ban", "Banny");
        assertNull(s.player("Banny"));
        // The ban holds: Banny is refused when rejoining.
        s.run("join Banny");
        assertNull(s.player("Banny"), "banned");
        act(mod, "unban", "Banny");
        s.run("join Banny");
        assertNotNull(s.player("Banny"));

        act(mod, "mute", "Mutey");
        s.run("Mutey: can you hear me");
        // Hearer must not have received the muted player's line.
        assertFalse(s.player("Hearer").getReceived().stream().anyMatch(m -> m.contains("can you hear me")));
        act(mod, "unmute", "Mutey");
        s.run("Mutey: and now");
        assertTrue(s.player("Hearer").getReceived().stream().anyMatch(m -> m.contains("and now")));

        act(mod, "freeze", "Hearer");
        assertTrue(s.plugin().getFrozenPlayers().contains(s.player("Hearer").getUniqueId()));
        act(mod, "unfreeze", "Hearer");
        assertFalse(s.plugin().getFrozenPlayers().contains(s.player("Hearer").getUniqueId()));

        act(o, "op", "Oppy");
        assertTrue(s.player("Oppy").isOp());
        act(o, "deop", "Oppy");
        assertFalse(s.player("Oppy").isOp());
    }

    // W22 rules: an admin-only action needs ADMIN, a viewer can do none, an API key has no role, a session needs the CSRF header.
    @Test
    void playerActionRefusals() throws Exception {
        s.run("join Safe");
        Web mod = o.admin("mod2", "MODERATOR"), viewer = o.admin("view2", "VIEWER");
        assertEquals(403, mod.post("/api/player-action", json("action", "op", "target", "Safe")).status());
        assertEquals(403, viewer.post("/api/player-action", json("action", "kick", "target", "Safe")).status());
        // An API key has no role, so a player action with it answers 401 and not 403.
        assertEquals(401, Web.key(port, KEY).post("/api/player-action", json("action", "kick", "target", "Safe")).status());
        assertEquals(401, mod.noCsrf().post("/api/player-action", json("action", "kick", "target", "Safe")).status());
        // An unknown action answers 400.
        assertEquals(400, mod.post("/api/player-action", json("action", "explode", "target", "Safe")).status());
        // None of the refused calls touched Safe.
        assertNotNull(s.player("Safe"));
        assertFalse(s.player("Safe").isOp());
    }

    // W22: an admin resets a player (snapshot saved, inventory cleared) and undoes it; swarm, rollback and transfer report their limits.
    @Test
    void adminActions() throws Exception {
        Web adm = o.admin("adm1", "ADMIN");
        s.run("join Resetty");
        // The item is set on the server thread through the scheduler.
        s.main.server.getScheduler().runAndWait(() -> { s.player("Resetty").getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5)); return null; });
        // "Reset" is a prefix of Resetty. This call must leave Resetty's inventory alone.
        act(adm, "reset_player", "Reset");
        assertEquals(5, s.player("Resetty").getInventory().getItem(0).getAmount(), "a reset takes the exact name, not a prefix");
        assertTrue(act(adm, "reset_player", "Resetty").get("success").getAsBoolean());
        assertNull(s.player("Resetty").getInventory().getItem(0));
        assertTrue(act(adm, "unreset_player", "Resetty").get("success").getAsBoolean());
        assertEquals(5, s.player("Resetty").getInventory().getItem(0).getAmount());
        // The first undo used up the snapshot, so a second undo fails.
        assertFalse(act(adm, "unreset_player", "Resetty").get("success").getAsBoolean(), "the snapshot is used up");

        assertTrue(act(adm, "swarm", "Resetty").get("success").getAsBoolean());
        // The swarm is checked by looking for bees in the first world.
        assertFalse(Bukkit.getWorlds().get(0).getEntitiesByClass(Bee.class).isEmpty());
        assertTrue(act(adm, "swarm-clear", "Resetty").get("success").getAsBoolean());
        // Without CoreProtect installed, the rollback reports an error instead of acting.
        assertEquals("CoreProtect not installed", act(adm, "rollback_blocks", "Resetty").get("error").getAsString());
        assertTrue(act(adm, "transfer", "Nobody").get("error").getAsString().contains("not online"));
    }

    // W23: the dev tab unlocks for the owner with dashboard.dev-pin; the state and test tools answer.
    @Test
    void devTools() throws Exception {
        // An ADMIN with the right PIN is still refused, because only the owner may unlock.
        assertEquals(403, o.admin("dev1", "ADMIN").post("/api/dev/unlock", json("pin", "4321")).status());
        assertEquals(403, o.post("/api/dev/unlock", json("pin", "0000")).status());
        Web.Res un = o.post("/api/dev/unlock", json("pin", "4321"));
        assertEquals(200, un.status());
        assertTrue(un.header("Set-Cookie").startsWith("nova_dev="));
        assertEquals(s.plugin().getDescription().getVersion(), o.get("/api/dev/state").json().get("version").getAsString());
        // The owner's session alone lacks the nova_dev cookie that the test tools need.
        assertEquals(403, o.get("/api/dev/test/peers").status(), "test tools need the unlock's nova_dev cookie");
        Web dev = Web.key(port, null);
        // Joins the owner's session cookie with the nova_dev name=value pair. Splitting at ';'
        // drops the cookie's attributes.
        dev.cookie = o.cookie + "; " + un.header("Set-Cookie").split(";")[0];
        // The voice URL reports the same HTTP port as the API.
        assertEquals(port, dev.get("/api/dev/test/voice-url").json().get("httpPort").getAsInt());
        assertEquals(0, dev.get("/api/dev/test/peers").arr().size());
        assertTrue(dev.get("/api/dev/test/chunk-stats").json().has("totalMutations"));
        assertEquals(200, o.get("/api/dev/drift-stats").status());
        // With no peers the mob sync answers 503.
        assertEquals(503, dev.post("/api/dev/test/sync-mobs", "{}").status(), "no peers without the network");
        assertEquals(200, dev.post("/api/dev/test/refresh-skins", "{}").status());
        assertEquals(401, Web.key(port, KEY).get("/api/dev/test/peers").status(), "test tools need a login");
    }
}
