package com.cyririo.sync;

import static com.cyririo.sync.TestServer.KEY;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpServicesStandin;

/** Area 7, the dashboard page's own routes (DashboardHandler) and /api/admin/* (AdminApiHandler). */
class WebDashboardTest {
    @TempDir static Path dir;
    static TestServer s;
    static HttpServicesStandin services;
    static int port;
    static Web o;

    @BeforeAll
    static void start() throws Exception {
        services = new HttpServicesStandin(0);
        services.start();
        s = TestServer.start(dir, TestServer.config("link.hub-url", "http://127.0.0.1:" + services.port() + "/link", "link.node-id", "node-test"));
        port = s.apiPort;
        o = Web.owner(s);
    }

    @AfterAll
    static void stop() {
        s.close();
        services.stop();
        assertEquals(List.of(), s.problems);
    }

    static boolean await(Check c) throws InterruptedException {
        BooleanSupplier b = () -> { try { return c.ok(); } catch (Exception e) { return false; } };
        return TestServer.await(b);
    }
    interface Check { boolean ok() throws Exception; }

    static boolean has(ItemStack[] items, Material m) { return Arrays.stream(items).anyMatch(i -> i != null && i.getType() == m); }

    // W24: health and the player list come from the refreshed caches; performance and analytics answer; reads need a login.
    @Test
    void liveOverview() throws Exception {
        s.run("join Viewed");
        assertTrue(await(() -> o.get("/api/players").body().contains("\"Viewed\"")));
        JsonObject h = o.get("/api/health").json();
        assertEquals("ok", h.get("status").getAsString());
        assertEquals(s.plugin().getDescription().getVersion(), h.get("version").getAsString());
        assertEquals(200, o.get("/api/performance").status());
        assertTrue(o.get("/api/analytics?hours=1").json().has("tps"));
        assertEquals(401, new Web(port).get("/api/health").status());
        assertEquals(200, Web.key(port, KEY).get("/api/health").status());
        assertEquals(405, o.post("/api/health", "{}").status());
    }

    // W25: the console shows the log and runs a command; a moderator has neither permission.
    @Test
    void console() throws Exception {
        s.run("join Listener");
        assertTrue(o.post("/api/console", json("command", "/say hello from the web")).json().get("ok").getAsBoolean());
        assertTrue(s.player("Listener").getReceived().stream().anyMatch(m -> m.contains("hello from the web")), s.player("Listener").getReceived()::toString);
        assertTrue(o.get("/api/console").arr().size() > 0);
        Web mod = o.admin("cmod", "MODERATOR");
        assertEquals("console.view", mod.get("/api/console").json().get("required").getAsString());
        assertEquals(403, mod.post("/api/console", json("command", "op cmod")).status());
        assertEquals(400, o.post("/api/console", "{}").status());
    }

    // W25: a logged line holding a tab is escaped, so the console stream stays valid JSON.
    @Test
    void consoleEscapesATab() throws Exception {
        s.run("join Tabby").run("Tabby: /home tab\there");
        assertTrue(await(() -> o.get("/api/console").body().contains("Tabby: /home tab\\there")));
    }

    // W26: an online player's inventory is read and edited at once; an offline player's edit waits and is applied on join.
    @Test
    void playerInventory() throws Exception {
        s.run("join Invy");
        assertTrue(o.post("/api/admin/player-inventory", "{\"player\":\"Invy\",\"container\":\"inventory\",\"slot\":3,\"item\":{\"material\":\"DIAMOND\",\"amount\":2}}")
                .json().get("applied").getAsBoolean());
        assertEquals(2, s.player("Invy").getInventory().getItem(3).getAmount());
        JsonArray inv = o.get("/api/admin/player-inventory?player=Invy").json().getAsJsonArray("inventory");
        assertEquals("DIAMOND", inv.get(3).getAsJsonObject().get("material").getAsString());
        assertTrue(o.post("/api/admin/player-ender-chest", "{\"player\":\"Invy\",\"slot\":0,\"item\":{\"material\":\"EMERALD\"}}").json().get("applied").getAsBoolean());
        assertTrue(has(s.player("Invy").getEnderChest().getContents(), Material.EMERALD));

        s.run("quit Invy");
        assertFalse(o.post("/api/admin/player-inventory", "{\"player\":\"Invy\",\"container\":\"inventory\",\"slot\":4,\"item\":{\"material\":\"GOLD_INGOT\"}}")
                .json().get("applied").getAsBoolean());
        assertEquals(1, o.get("/api/admin/player-inventory?player=Invy").json().get("pending").getAsInt());
        s.run("join Invy");
        assertTrue(await(() -> s.player("Invy").getInventory().getItem(4) != null));
        assertEquals(Material.GOLD_INGOT, s.player("Invy").getInventory().getItem(4).getType());

        Web adm = o.admin("invadm", "ADMIN");
        assertEquals(403, adm.post("/api/admin/player-inventory", "{\"player\":\"Invy\",\"container\":\"inventory\",\"slot\":5,\"item\":{\"material\":\"NETHERITE_SWORD\"}}").status());
        assertEquals(400, o.post("/api/admin/player-inventory", "{\"player\":\"Invy\",\"container\":\"inventory\",\"slot\":36,\"item\":null}").status());
        assertEquals(400, o.get("/api/admin/player-inventory?player=NeverSeen").status());
    }

    // W26: spectating puts the admin's linked, online player in spectator mode at the target; unspectating restores them.
    @Test
    void spectate() throws Exception {
        s.run("join Watcher").run("join Subject").run("move Subject 40 -60 40");
        assertEquals(409, o.post("/api/admin/spectate", json("target", "Subject")).status(), "no linked account yet");
        o.put("/api/owner/me/mc-link", json("mc_name", "Watcher"));
        assertEquals(200, o.post("/api/admin/spectate", json("target", "Subject")).status());
        assertEquals(GameMode.SPECTATOR, s.player("Watcher").getGameMode());
        assertEquals(40, s.player("Watcher").getLocation().getBlockX());
        s.run("join Subject2").run("move Subject2 -30 -60 -30");
        assertEquals(200, o.post("/api/admin/spectate", json("target", "Subject2")).status());
        assertEquals(200, o.post("/api/admin/unspectate", "{}").status());
        assertEquals(GameMode.SURVIVAL, s.player("Watcher").getGameMode(), "back to the mode from before the first spectate");
        assertEquals(409, o.post("/api/admin/unspectate", "{}").status());
    }

    // W27 + W31: restart status, plug-in update status and the update channel (only stable|fast).
    @Test
    void serverControlAndUpdates() throws Exception {
        assertTrue(o.get("/api/admin/restart").json().has("mode"));
        assertTrue(o.get("/api/admin/update").status() == 200);
        assertEquals(s.plugin().getDescription().getVersion(), o.get("/api/admin/update-channel/status").json().get("current").getAsString());
        assertEquals("fast", o.post("/api/admin/update-channel/set", json("channel", "FAST")).json().get("channel").getAsString());
        assertEquals("fast", s.plugin().getConfig().getString("update.channel"));
        assertEquals(400, o.post("/api/admin/update-channel/set", json("channel", "nightly")).status());
        assertEquals(403, o.admin("upadm", "ADMIN").post("/api/admin/update-channel/set", json("channel", "stable")).status());
    }

    // W30: the backup history and the off-site push, which is refused while backup.offsite is off.
    @Test
    void backups() throws Exception {
        assertTrue(o.get("/api/backups").json().has("backups"));
        assertFalse(o.get("/api/admin/offsite-backup").json().get("enabled").getAsBoolean());
        assertEquals(400, o.post("/api/admin/offsite-backup", "{}").status());
    }

    // W30: backup settings are written (absent fields kept) and read back; the list carries the verification map and the latest backup.
    @Test
    void backupSettings() throws Exception {
        Web.column(s.plugin(), "INSERT INTO ns_backup_history (filename, verified) VALUES ('backup-checked.zip', 1)");
        JsonObject c = o.post("/api/backups", json("intervalHours", 6, "enabled", false, "excludePatterns", "logs")).json().getAsJsonObject("config");
        assertEquals(6, c.get("interval_hours").getAsInt());
        assertEquals(3, c.get("retain_daily").getAsInt());
        JsonObject g = o.get("/api/backups").json();
        assertEquals("logs", g.getAsJsonObject("config").get("exclude_patterns").getAsString());
        assertEquals(0, g.getAsJsonObject("config").get("enabled").getAsInt());
        assertEquals("backup-checked.zip", g.getAsJsonObject("latest").get("filename").getAsString());
        assertTrue(g.getAsJsonObject("verification").getAsJsonObject("backup-checked.zip").get("verified").getAsBoolean());
        assertEquals(403, o.admin("bkadm", "ADMIN").post("/api/backups", json("intervalHours", 1)).status());
    }

    // Settings → Network: region, node id, hub and public host; the region is saved; a key rotation answers the new key.
    @Test
    void networkSettings() throws Exception {
        assertEquals("localhost", o.get("/api/settings/network").json().get("publicHost").getAsString());
        assertEquals("eu-west", o.post("/api/settings/network", json("region", "eu-west")).json().get("region").getAsString());
        assertEquals("eu-west", s.plugin().getConfig().getString("network.region"));
        String key = o.post("/api/settings/network", json("rotateKey", true)).json().get("networkKey").getAsString();
        assertEquals(key, s.plugin().getNetworkManager().getNetworkKey());
        assertEquals(403, o.admin("netadm", "ADMIN").post("/api/settings/network", json("rotateKey", true)).status());
    }

    // Settings → Network → Public host → Redetect: no tunnel here, and the address services it asks are held on this machine
    // (PeerProcess's proxy, whose outbound list the two-node tests check empty), so it fails and keeps the host.
    @Test
    void redetectPublicHost() throws Exception {
        List<String> held = PeerProcess.OUTBOUND, asked = List.of("https://api.ipify.org/", "https://ifconfig.me/", "https://checkip.amazonaws.com/");
        assertEquals(502, o.post("/api/settings/network/redetect-public-host", "{}").status());
        assertTrue(held.containsAll(asked), held::toString);
        held.removeAll(asked);
        assertEquals("localhost", s.plugin().getConfig().getString("network.public-host"));
        assertEquals(405, o.get("/api/settings/network/redetect-public-host").status());
    }

    // Settings → Anti-cheat: advanced flag-only mode is switched and saved; the detector counts are listed.
    @Test
    void antiCheatSettings() throws Exception {
        JsonObject a = o.post("/api/settings/anti-cheat", json("advancedFlagOnly", false)).json();
        assertFalse(a.get("advancedFlagOnly").getAsBoolean());
        assertTrue(a.has("detectorFlags") && a.has("detectorKicks"), a::toString);
        assertFalse(s.plugin().getConfig().getBoolean("anticheat.advanced.flag-only-mode"));
        assertTrue(o.post("/api/settings/anti-cheat", json("advancedFlagOnly", true)).json().get("advancedFlagOnly").getAsBoolean());
        assertEquals(400, o.post("/api/settings/anti-cheat", "{}").status());
    }

    // W32: network status, stream stats, hub URL switch (http(s) only) and per-player routing.
    @Test
    void networkAdmin() throws Exception {
        assertFalse(o.get("/api/network").json().get("enabled").getAsBoolean());
        assertEquals(200, o.get("/api/network/stream-stats").status());
        assertEquals(400, o.post("/api/hub/switch-url", json("url", "ftp://127.0.0.1/hub")).status());
        String hub = "http://127.0.0.1:" + services.port() + "/hub";
        assertEquals(200, o.post("/api/hub/switch-url", json("url", hub)).status());
        assertEquals(hub, o.get("/api/hub/info").json().get("hubUrl").getAsString());
        String uuid = "00000000-0000-0000-0000-00000000abcd";
        assertTrue(o.post("/api/routing-sync", json("uuid", uuid, "name", "Roamer", "region", "eu")).body().contains("Roamer"));
        assertFalse(o.post("/api/routing-sync", json("uuid", uuid)).body().contains("Roamer"));
    }

    // W33 + W40: directory settings are saved and a registration and a bug report reach the hub.
    @Test
    void directoryAndBugReport() throws Exception {
        assertEquals(200, o.post("/api/link/config", json("name", "Test Realm", "max-players", 42, "share-enabled", false)).status());
        JsonObject c = o.get("/api/link/config").json();
        assertEquals("Test Realm", c.get("name").getAsString());
        assertEquals(42, c.get("max-players").getAsInt());
        assertEquals(200, o.post("/api/link/force-register", "{}").status());
        assertTrue(await(() -> services.received().stream().anyMatch(r -> r.uri().contains("/link/api/link/register"))));

        assertTrue(o.get("/api/bug-report").body().contains("{"));
        Web.Res r = o.post("/api/bug-report", json("subject", "Broken door", "description", "It squeaks", "includeDiagnostics", false));
        assertEquals(200, r.status(), r.body());
        assertTrue(services.received().stream().anyMatch(x -> x.uri().endsWith("/api/reports/submit") && x.body().contains("Broken door")));
        assertEquals(400, o.post("/api/bug-report", json("subject", "No description")).status());
    }

    // W35: the licence status is readable; activation needs a key; clearing empties the stored key.
    @Test
    void licence() throws Exception {
        assertTrue(o.get("/api/license/status").json().has("tier"));
        assertEquals(400, o.post("/api/license/activate", "{}").status());
        assertEquals(200, o.post("/api/license/clear", "{}").status());
        assertEquals("", s.plugin().getCredential("license.key", ""));
        assertEquals(403, o.admin("licadm", "ADMIN").post("/api/license/clear", "{}").status());
    }

    // W36: warps made in game are listed, grouped by zone.
    @Test
    void warps() throws Exception {
        s.run("join Warper").run("op Warper").run("Warper: /setwarp plaza");
        assertTrue(o.get("/api/warps").body().contains("plaza"), () -> s.player("Warper").getReceived().toString());
    }

    // W37: LuckPerms group permissions need LuckPerms (absent here); only listed permissions may be set.
    @Test
    void groupPermissions() throws Exception {
        assertEquals(400, o.get("/api/permissions/group?name=default").status());
        assertEquals(400, o.post("/api/permissions/group", json("target", "default", "permission", "minecraft.command.stop", "value", true)).status());
    }

    // W38: welcome-book chapters are created, edited, previewed and deleted; the book is given again to an online player.
    @Test
    void welcomeBook() throws Exception {
        JsonObject made = o.post("/api/welcome-book/chapters", json("action", "create", "title", "Rules", "body", "Be kind.")).json();
        long id = -1;
        for (JsonElement e : made.getAsJsonArray("chapters")) if (e.getAsJsonObject().get("title").getAsString().equals("Rules")) id = e.getAsJsonObject().get("id").getAsLong();
        assertTrue(id > 0, made::toString);
        assertEquals(200, o.post("/api/welcome-book/chapters", json("action", "update", "id", id, "body", "Be very kind.")).status());
        assertTrue(o.get("/api/welcome-book/preview").body().contains("Be very kind."));
        s.run("join Reader");
        assertEquals(200, o.post("/api/welcome-book/regive", json("uuid", s.player("Reader").getUniqueId().toString())).status());
        assertTrue(has(s.player("Reader").getInventory().getContents(), Material.WRITTEN_BOOK));
        assertEquals(409, o.post("/api/welcome-book/regive", json("uuid", "00000000-0000-0000-0000-000000000001")).status());
        assertEquals(200, o.post("/api/welcome-book/chapters", json("action", "delete", "id", id)).status());
        assertFalse(o.get("/api/welcome-book/chapters").body().contains("\"Rules\""));
        assertEquals(400, o.post("/api/welcome-book/chapters", json("action", "shred")).status());
    }

    // W39: flagged chat is listed per player and cleared.
    @Test
    void chatFlags() throws Exception {
        s.plugin().getDatabaseManager().flagChatMessage("00000000-0000-0000-0000-0000000000f1", "Rude", "bad words", "TOXIC", false);
        assertTrue(o.get("/api/chat-flags").body().contains("Rude"));
        assertEquals(1, o.post("/api/chat-flags", json("uuid", "00000000-0000-0000-0000-0000000000f1")).json().get("cleared").getAsInt());
        assertFalse(o.get("/api/chat-flags").body().contains("Rude"));
    }

    // W41: my notification targets and BYOK metadata; the e-mail test reports that SMTP is not set up.
    @Test
    void myNotificationsAndEmailTest() throws Exception {
        assertTrue(o.get("/api/me/notifications").json().getAsJsonArray("events").size() > 0);
        JsonObject n = o.post("/api/me/notifications", json("channel", "email", "target", "me@example.test")).json();
        assertEquals("me@example.test", n.getAsJsonArray("prefs").get(0).getAsJsonObject().get("target").getAsString());
        assertEquals(400, o.post("/api/me/notifications", json("channel", "pigeon")).status());
        assertEquals(0, o.delete("/api/me/notifications?channel=email").json().getAsJsonArray("prefs").size());
        assertEquals("openai", o.post("/api/me/byok", json("enabled", true, "provider", "openai", "keyHashPrefix", "ab12")).json().get("provider").getAsString());
        assertTrue(o.get("/api/me/byok").json().get("enabled").getAsBoolean());
        Web.Res mail = o.post("/api/email/test", json("to", "me@example.test"));
        assertEquals(502, mail.status());
        assertTrue(mail.body().contains("SMTP not configured"), mail.body());
        assertEquals(200, o.get("/api/notifications/audit").status());
    }

    // A route answers only its own path: a longer one is 404 and does not reach it (POST /api/me/byok/test keeps the BYOK settings).
    @Test
    void longerPathIsNotFound() throws Exception {
        assertEquals(200, o.post("/api/me/byok", json("enabled", true, "provider", "openai", "keyHashPrefix", "cd34")).status());
        assertEquals(404, o.post("/api/me/byok/test", json("provider", "openai")).status());
        JsonObject byok = o.get("/api/me/byok").json();
        assertTrue(byok.get("enabled").getAsBoolean());
        assertEquals("cd34", byok.get("keyHashPrefix").getAsString());
        assertEquals(404, o.get("/api/health/extra").status());
        assertEquals(200, o.get("/api/owner/me/login-history").status(), "routes that read their own sub-paths keep them");
    }

    // W42: database statistics.
    @Test
    void dbStats() throws Exception {
        assertTrue(o.get("/api/db/stats").json().has("anticheatAlertsRows"));
    }

    // W44: the OpenAPI document lists every registered route with its permission; the docs page renders it.
    @Test
    void apiDocs() throws Exception {
        JsonObject paths = o.get("/api/openapi.json").json().getAsJsonObject("paths");
        assertTrue(paths.has("/api/economy/give") && paths.has("/api/owner/users"), paths.keySet()::toString);
        assertTrue(paths.getAsJsonObject("/api/console").toString().contains("console.view"));
        assertTrue(o.get("/api/docs").body().contains("/api/openapi.json"));
    }

    // W45: this node's master snapshot and the master dashboard (no peers configured); without a login, only peers (network on) get it.
    @Test
    void masterDashboard() throws Exception {
        s.run("join Snap");
        assertTrue(await(() -> o.get("/api/master-snapshot").body().contains("\"Snap\"")));
        JsonObject m = o.get("/api/master-dashboard").json();
        assertNotNull(m.get("self"));
        assertEquals(0, m.getAsJsonArray("peers").size());
        assertEquals(503, new Web(port).get("/api/master-snapshot").status(), "the peers' way in needs the network on");
    }

    // The dashboard page: "/" redirects to it; unknown paths under it are 404.
    @Test
    void pageRouting() throws Exception {
        Web.Res root = new Web(port).get("/");
        assertEquals(302, root.status());
        assertEquals("/dashboard", root.header("Location"));
        assertEquals(404, new Web(port).get("/nothing-here").status());
        assertTrue(o.get("/dashboard").body().contains("/api/economy/give"), "the page offers the registered routes");
    }
}
