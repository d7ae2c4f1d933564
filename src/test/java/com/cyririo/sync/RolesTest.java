package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.call;
import static com.cyririo.sync.PlayerSteps.expect;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpServicesStandin;

/** In-game roles: /nova role, apply on join, permission enforcement, creative limits, protection, display, peer sync (jobs R1–R6, R8). */
class RolesTest {
    @TempDir static Path dir;
    static TestServer s;
    static HttpServicesStandin hub;
    /**
     * The same key configures the server and is sent by peer() as X-Network-Key.
     */
    static final String KEY = "roles-test-key";

    @BeforeAll static void boot() throws Exception {
        hub = new HttpServicesStandin(0);
        hub.start();
        // The hub URL ends in /hub, so role pushes arrive at /hub/role-assignment.
        s = TestServer.start(dir, TestServer.config(
                "network.enabled", true, "network.key", KEY, "network.hub-url", "http://127.0.0.1:" + hub.port() + "/hub"));
        // Roles the tests need, defined the way a peer announces them.
        define("jailed", "\"weight\":3,\"canPlaceBlocks\":false,\"canChat\":false,\"canUseCommands\":false,\"gamemode\":\"adventure\"");
        define("guarded", "\"weight\":4,\"keepInventory\":true,\"pvpEnabled\":true");
    }

    @AfterAll static void stop() {
        s.close();
        hub.stop();
        assertEquals(List.of(), s.problems);
    }

    /** A peer's call: the network key, a JSON body for POST. */
    static HttpResponse<String> peer(String method, String path, String body) throws Exception {
        // The JSON body is sent only for POST; null sends no body.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s.apiPort + path)).header("X-Network-Key", KEY)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static void define(String name, String fields) throws Exception {
        // For example, "jailed" gets displayName "JAILED" and prefix "[jailed] ". The definition
        // comes from peer-b as an upsert.
        HttpResponse<String> r = peer("POST", "/api/peer/role-definition", "{\"fromNode\":\"peer-b\",\"action\":\"upsert\",\"definition\":{\"name\":\""
                + name + "\",\"displayName\":\"" + name.toUpperCase() + "\",\"prefix\":\"[" + name + "] \"," + fields + "}}");
        assertEquals(200, r.statusCode(), r::body);
        // The definition may appear after the response, so the role manager is polled.
        assertTrue(TestServer.await(() -> s.plugin().getRoleManager().getRole(name) != null));
    }

    /** Sets a role from the console and waits until it is applied to the online player. */
    static void setRole(CraftPlayer p, String role) throws Exception {
        s.run("nova role set " + p.getName() + " " + role);
        assertTrue(TestServer.await(() -> role.equals(s.plugin().getRoleManager().getPlayerRole(p.getUniqueId()).name())));
        // After the role name matches, this short pause gives its effects, such as gamemode and
        // prefix, time to appear.
        Thread.sleep(150);
    }

    /**
     * Only Cancellable events may be passed here.
     */
    static boolean cancelled(Event e) { return ((Cancellable) e).isCancelled(); }

    // R1: list, create, set, info and delete through /nova role; holders of a deleted role fall back to the default.
    @Test void roleCommands() throws Exception {
        CraftPlayer ann = s.join("Ann", true);
        CraftPlayer bob = s.join("Bob", false);
        s.run("Ann: /nova role list");
        // The default role is noob with weight 10.
        expect(ann, "- Noob (noob) weight=10 [DEFAULT] [No PVP] [Build-Prot]");
        s.run("Ann: /nova role create vip VIP 40");
        expect(ann, "Created role: VIP (weight=40)");
        s.run("Ann: /nova role set Bob vip");
        expect(ann, "Set Bob's role to vip");
        s.run("Ann: /nova role info Bob");
        // A role created by command shows pvp on, build protection off and creative off.
        expect(ann, "Bob's role: VIP (weight=40, pvp=true, build_prot=false, creative=false)");
        s.run("Ann: /nova role delete vip");
        expect(ann, "Deleted role: vip");
        assertEquals(null, s.plugin().getRoleManager().getRole("vip"));
        // Bob held the deleted role and falls back to the default.
        assertEquals("noob", s.plugin().getRoleManager().getPlayerRole(bob.getUniqueId()).name());
    }

    // R1 rules: set needs nova.role.set; unknown role or player, the default role and a bad weight are refused.
    @Test void roleCommandRules() throws Exception {
        CraftPlayer cy = s.join("Cy", false), dot = s.join("Dot", true);
        s.run("Cy: /nova role set Cy owner");
        expect(cy, "You don't have permission to set roles.");
        s.run("Cy: /nova role list");
        expect(cy, "=== Roles ===");
        // All four commands run before any message is checked. Each one is refused with its own
        // line.
        s.run("Dot: /nova role set Cy nosuch").run("Dot: /nova role set Nobody9 noob").run("Dot: /nova role delete noob").run("Dot: /nova role create x X heavy");
        expect(dot, "Role not found: nosuch");
        expect(dot, "Player not found: Nobody9");
        expect(dot, "Cannot delete default role or role not found.");
        expect(dot, "Weight must be a number.");
        // Cy's refused self-set left him on the default role.
        assertEquals("noob", s.plugin().getRoleManager().getPlayerRole(cy.getUniqueId()).name());
    }

    // R2 + R6: a role set while offline is applied on the next join (builder: creative mode, prefixed tab name and team).
    @Test void roleAppliedOnJoin() throws Exception {
        // Dex joins and quits first so he is a known player when the role is set while he is
        // offline.
        s.run("join Dex").run("quit Dex").run("nova role set Dex builder");
        CraftPlayer dex = s.join("Dex", false);
        assertTrue(TestServer.await(() -> dex.getGameMode() == GameMode.CREATIVE));
        assertTrue(TestServer.await(() -> PlainTextComponentSerializer.plainText().serialize(dex.playerListName()).equals("[Builder] Dex")));
        // The scoreboard team name is "nr_" followed by the role name.
        Team team = s.main.server.getScoreboardManager().getMainScoreboard().getTeam("nr_builder");
        assertTrue(team != null && team.hasEntry("Dex"));
    }

    // R6: the chat line carries the platform badge and the sender's role prefix.
    @Test void chatPrefix() throws Exception {
        CraftPlayer eve = s.join("Eve", false);
        s.run("Eve: good morning");
        expect(eve, "[J] [Noob] Eve: good morning");
    }

    // R3: a role without the flags cannot place, chat or use commands (whitelisted ones pass); its gamemode is enforced.
    @Test void permissionEnforcement() throws Exception {
        CraftPlayer fay = s.join("Fay", false), gus = s.join("Gus", true);
        setRole(fay, "jailed");
        // Gus places at the same spot at the end, which shows the refusal came from Fay's role and
        // not from the spot.
        int x = 20, y = -60, z = 20;
        s.run("place Fay " + x + " " + y + " " + z + " STONE");
        assertEquals(Material.AIR, fay.getWorld().getBlockAt(x, y, z).getType());
        expect(fay, "[actionbar] Your role doesn't allow placing blocks.");
        s.run("Fay: can anyone hear me");
        expect(fay, "[actionbar] Your role doesn't allow chatting.");
        assertFalse(gus.getReceived().stream().anyMatch(m -> m.contains("can anyone hear me")));
        s.run("Fay: /homes");
        expect(fay, "[actionbar] Your role doesn't allow using commands.");
        // /home has no fixed reply here, so any new line counts as proof that the whitelisted
        // command ran.
        int before = fay.getReceived().size();
        s.run("Fay: /home");
        assertTrue(fay.getReceived().size() > before, "a whitelisted command runs");
        assertTrue(TestServer.await(() -> fay.getGameMode() == GameMode.ADVENTURE), () -> "gamemode " + fay.getGameMode());
        expect(fay, "[actionbar] Your role sets gamemode to adventure.");
        s.run("place Gus " + x + " " + y + " " + z + " STONE");
        assertEquals(Material.STONE, fay.getWorld().getBlockAt(x, y, z).getType());
    }

    // R4: a creative role below weight 100 cannot drop items, run /give, or take indestructible items; the list follows protection.indestructibles on reload.
    @Test void creativeRestrictions() throws Exception {
        CraftPlayer hal = s.join("Hal", false);
        setRole(hal, "builder");
        assertEquals(GameMode.CREATIVE, hal.getGameMode());
        s.run("Hal: /give @s diamond");
        expect(hal, "This command is restricted for your role.");
        // A real dropped item entity is needed for the drop event; it is removed at the end of the
        // test.
        var drop = hal.getWorld().dropItem(hal.getLocation(), new ItemStack(Material.STONE));
        assertTrue(cancelled(call(s, new PlayerDropItemEvent(hal, drop))));
        expect(hal, "Your role does not allow dropping items in creative.");
        // Slot 36 is used. By default BEDROCK is refused and DIAMOND is allowed.
        assertTrue(cancelled(call(s, new InventoryCreativeEvent(hal, hal.getOpenInventory(), 36, new ItemStack(Material.BEDROCK)))));
        assertFalse(cancelled(call(s, new InventoryCreativeEvent(hal, hal.getOpenInventory(), 36, new ItemStack(Material.DIAMOND)))));
        File cfg = new File(s.plugin().getDataFolder(), "config.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(cfg);
        // After reload, DIAMOND is refused and BEDROCK allowed. The list is replaced, not merged.
        y.set("protection.indestructibles", List.of("DIAMOND"));
        y.save(cfg);
        s.run("nova reload");
        assertTrue(cancelled(call(s, new InventoryCreativeEvent(hal, hal.getOpenInventory(), 36, new ItemStack(Material.DIAMOND)))));
        assertFalse(cancelled(call(s, new InventoryCreativeEvent(hal, hal.getOpenInventory(), 36, new ItemStack(Material.BEDROCK)))));
        drop.remove();
    }

    // R5: PvP is blocked both ways for a no-PvP role; baby is immune to fall, explosion and poison damage; keep-inventory keeps drops.
    @Test void protectionFlags() throws Exception {
        CraftPlayer ida = s.join("Ida", false), jon = s.join("Jon", false), kai = s.join("Kai", false);
        setRole(jon, "player");
        assertTrue(cancelled(call(s, new EntityDamageByEntityEvent(jon, ida, DamageCause.ENTITY_ATTACK, 2))));
        expect(jon, "[actionbar] Ida is PVP-protected (Noob)");
        assertTrue(cancelled(call(s, new EntityDamageByEntityEvent(ida, jon, DamageCause.ENTITY_ATTACK, 2))));
        expect(ida, "[actionbar] Your role (Noob) has PVP disabled");
        setRole(kai, "baby");
        for (DamageCause c : List.of(DamageCause.FALL, DamageCause.ENTITY_EXPLOSION, DamageCause.POISON))
            assertTrue(cancelled(call(s, new EntityDamageEvent(kai, c, 3))), c::name);
        // Jon's role gets no fall immunity, which makes this the control case for Kai's.
        assertFalse(cancelled(call(s, new EntityDamageEvent(jon, DamageCause.FALL, 3))));
        setRole(jon, "guarded");
        // The drops list is a mutable ArrayList because keep-inventory empties it. Experience goes
        // from 7 to 0.
        PlayerDeathEvent death = call(s, new PlayerDeathEvent(jon, new java.util.ArrayList<>(List.of(new ItemStack(Material.DIAMOND))), 7, "Jon died"));
        assertTrue(death.getDrops().isEmpty());
        assertEquals(0, death.getDroppedExp());
    }

    // R7 from the dashboard: roles with player counts and the default; a role is created, its nameplate turned off by batch,
    // edited (seen in /nova role info), made the default and deleted; the role audit lists the changes.
    @Test void rolesFromDashboard() throws Exception {
        Web o = Web.owner(s);
        JsonObject all = o.get("/api/roles").json();
        assertEquals("noob", all.get("default").getAsString());
        assertTrue(all.getAsJsonObject("counts").has("noob"), all::toString);
        assertEquals(200, o.post("/api/roles", json("action", "create", "name", "herald", "displayName", "Herald", "weight", 30)).status());
        // Creating a name that already exists answers 409.
        assertEquals(409, o.post("/api/roles", json("action", "create", "name", "herald")).status());
        // Unknown names in a batch are skipped, so only herald counts as updated.
        assertEquals(1, o.post("/api/roles", json("action", "batch", "roles", List.of("herald", "nosuch"), "field", "showInNameplate", "value", false))
                .json().get("updated").getAsInt());
        assertFalse(Web.find(o.get("/api/roles").json().getAsJsonArray("roles"), "name", "herald").get("showInNameplate").getAsBoolean());
        assertFalse(s.plugin().getRoleManager().getRole("herald").showInNameplate());
        CraftPlayer nia = s.join("Nia", true);
        // Nia holds herald before the edit, so /nova role info shows the new weight and pvp
        // values.
        setRole(nia, "herald");
        assertEquals(200, o.post("/api/roles", json("action", "update", "name", "herald", "weight", 35, "pvpEnabled", false)).status());
        s.run("Nia: /nova role info Nia");
        expect(nia, "Nia's role: Herald (weight=35, pvp=false, build_prot=false, creative=false)");
        assertFalse(s.plugin().getRoleManager().getRole("herald").showInNameplate(), "update keeps the fields it is not given");
        assertEquals(200, o.post("/api/roles", json("action", "set-default", "name", "herald")).status());
        assertEquals("herald", o.get("/api/roles").json().get("default").getAsString());
        // Noob is made the default again first, because the default role cannot be deleted.
        assertEquals(200, o.post("/api/roles", json("action", "set-default", "name", "noob")).status());
        assertEquals(200, o.post("/api/roles", json("action", "delete", "name", "herald")).status());
        assertEquals("noob", s.plugin().getRoleManager().getPlayerRole(nia.getUniqueId()).name());
        String audit = o.get("/api/roles?audit=20").body();
        assertTrue(audit.contains("\"update_role\"") && audit.contains("\"delete_role\""), audit);
        // A dashboard login with the ADMIN level gets 403 for role deletion.
        assertEquals(403, o.admin("radm", "ADMIN").post("/api/roles", json("action", "delete", "name", "noob")).status());
    }

    // R8 (+R2 re-announce): an assignment is pushed to the hub and again when the player rejoins; peers can read assignments and definitions.
    @Test void roleSyncAcrossServers() throws Exception {
        CraftPlayer lou = s.join("Lou", false);
        s.run("nova role set Lou builder");
        String mine = "\"uuid\":\"" + lou.getUniqueId() + "\"";
        // Only pushes for this player with role builder are counted, so the exact counts 1 and 2
        // show one push for the set and one for the rejoin.
        java.util.function.LongSupplier pushes = () -> hub.received().stream().filter(r -> r.uri().equals("/hub/role-assignment")
                && r.body().contains(mine) && r.body().contains("\"role\":\"builder\"")).count();
        assertTrue(TestServer.await(() -> pushes.getAsLong() == 1), () -> hub.received().toString());
        s.run("quit Lou").run("join Lou");
        assertTrue(TestServer.await(() -> pushes.getAsLong() == 2), () -> hub.received().toString());
        String state = peer("GET", "/api/peer/roles-state", null).body();
        // The fields are matched in the exact order uuid, name, role.
        assertTrue(state.contains("{" + mine + ",\"name\":\"Lou\",\"role\":\"builder\"}"), state);
        String defs = peer("GET", "/api/peer/role-definitions", null).body();
        assertTrue(defs.contains("\"name\":\"jailed\""), defs);
    }
}
