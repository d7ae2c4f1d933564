package com.cyririo.sync;

import static com.cyririo.sync.PlayerSteps.expect;
import static com.cyririo.sync.Web.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpServicesStandin;

/** Chat filter and auto-mute, manual mute, persistent freeze, command throttle, ban reports and kick notices (jobs C1–C6). */
class ChatModerationTest {
    @TempDir static Path dir;
    static TestServer s;
    static HttpServicesStandin services;

    @BeforeAll static void boot() throws Exception {
        services = new HttpServicesStandin(0);
        services.start();
        String base = "http://127.0.0.1:" + services.port();
        s = TestServer.start(dir, TestServer.config("logging.railway-url", base + "/analytics", "logging.discord-webhook", base + "/discord",
                "logging.discord-notify-on.player-kicked", true, "whatsapp.notify-on.player-kicked", true, "command-throttle.max-per-second", 1));
    }

    @AfterAll static void stop() {
        s.close();
        services.stop();
        assertEquals(List.of(), s.problems);
    }

    static long count(CraftPlayer p, String text) { return p.getReceived().stream().filter(m -> m.contains(text)).count(); }

    static boolean posted(String path, String... parts) throws Exception {
        return TestServer.await(() -> services.received().stream().anyMatch(r -> r.uri().equals(path)
                && List.of(parts).stream().allMatch(r.body()::contains)));
    }

    // C1: a severe-category message mutes at once, is flagged to staff and stored; the muted player's chat is blocked; ops are exempt.
    @Test void severeHitMutes() throws Exception {
        CraftPlayer lea = s.join("Lea", true), ken = s.join("Ken", false);
        s.run("Ken: send nudes");
        expect(ken, "You have been auto-muted for inappropriate chat.");
        expect(ken, "Reason: SEXUAL content detected.");
        expect(lea, "[CHAT FLAG] Ken (SEXUAL) [AUTO-MUTED]: send nudes");
        assertEquals(1, rows(s.db(), "SELECT COUNT(*) FROM ns_chat_flags WHERE auto_muted = 1 AND player_name = ?", "Ken"));
        s.run("Ken: hello everyone");
        expect(ken, "You are muted.");
        assertEquals(0, count(lea, "Ken: hello everyone"));
        s.run("Lea: send nudes");
        expect(lea, "Lea: send nudes");
        assertTrue(posted("/analytics", "\"type\":\"player_chat\"", "Lea"));
        assertTrue(services.received().stream().noneMatch(r -> r.body().contains("hello everyone")), "a blocked line is not logged as sent");
        assertFalse(s.plugin().getChatModerator().isMuted(lea.getUniqueId()));
    }

    // C1: everyday words holding a flagged word's letters pass untouched; an age question in digits is caught.
    @Test void harmlessWordsPass() throws Exception {
        CraftPlayer dee = s.join("Dee", false), eli = s.join("Eli", false);
        for (String line : List.of("I love donuts", "what's the damage?", "this boss is so hard", "take off your armor")) {
            s.run("Dee: " + line);
            expect(eli, "Dee: " + line);
        }
        assertFalse(s.plugin().getChatModerator().isMuted(dee.getUniqueId()));
        s.run("Eli: are you 13");
        expect(eli, "Reason: PREDATORY content detected.");
    }

    // C1: non-severe (TOXIC) hits warn; the flag after toxic-strike-count (2) earlier ones mutes.
    @Test void toxicStrikes() throws Exception {
        CraftPlayer max = s.join("Max", false);
        for (int i = 0; i < 3; i++) s.run("Max: kys");
        expect(max, "You have been auto-muted for inappropriate chat.");
        assertEquals(2, count(max, "Warning: your message was flagged as TOXIC."));
        assertEquals(3, rows(s.db(), "SELECT COUNT(*) FROM ns_chat_flags WHERE category = 'TOXIC' AND player_name = ?", "Max"));
    }

    // C1: rate limit (BOT), repeated lines (SPAM) and links (SCAM) mute; all caps only warns.
    @Test void spamRules() throws Exception {
        CraftPlayer ned = s.join("Ned", false), oli = s.join("Oli", false), pia = s.join("Pia", false), rae = s.join("Rae", false);
        for (int i = 1; i <= 5; i++) s.run("Ned: message number " + "abcde".charAt(i - 1));
        expect(ned, "Reason: BOT content detected.");
        for (int i = 0; i < 4; i++) s.run("Oli: anyone there");
        expect(oli, "Reason: SPAM content detected.");
        assertEquals(3, count(rae, "Oli: anyone there"));
        s.run("Pia: best prices at www.cheapblocks.net/shop");
        expect(pia, "Reason: SCAM content detected.");
        s.run("Rae: WHERE IS EVERYBODY");
        expect(rae, "Don't shout — retype without all caps.");
        s.run("Rae: where is everybody");
        expect(rae, "Rae: where is everybody");
        assertFalse(s.plugin().getChatModerator().isMuted(rae.getUniqueId()));
        assertEquals(0, count(rae, "Rae: WHERE IS EVERYBODY"));
    }

    // C2: the dashboard mutes a player who is offline (found by name in the database); their chat is blocked after rejoining; unknown names fail.
    @Test void offlineMuteFromDashboard() throws Exception {
        CraftPlayer tia = s.join("Tia", true);
        s.run("join Sue").run("quit Sue");
        Web web = Web.owner(s);
        assertTrue(web.post("/api/player-action", Web.json("action", "mute", "target", "Sue")).json().get("success").getAsBoolean());
        CraftPlayer sue = s.join("Sue", false);
        s.run("Sue: hi all");
        expect(sue, "You are muted.");
        assertEquals(0, count(tia, "Sue: hi all"));
        assertFalse(web.post("/api/player-action", Web.json("action", "mute", "target", "NoSuchPlayer")).json().get("success").getAsBoolean());
    }

    // C3: dashboard freeze applies the effects and a stored row; an offline player is frozen on the next join; unfreeze lifts it.
    @Test void persistentFreeze() throws Exception {
        CraftPlayer uma = s.join("Uma", false);
        s.join("Vic", false);
        s.run("quit Vic");
        Web web = Web.owner(s);
        assertTrue(web.post("/api/player-action", Web.json("action", "freeze", "target", "Uma")).json().get("success").getAsBoolean());
        assertTrue(uma.hasPotionEffect(PotionEffectType.SLOWNESS) && uma.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertEquals(1, rows(s.db(), "SELECT COUNT(*) FROM ns_admin_frozen_players WHERE uuid = ?", uma.getUniqueId().toString()));
        Web.Res off = web.post("/api/player-action", Web.json("action", "freeze", "target", "Vic"));
        assertTrue(off.body().contains("freeze will apply on next join"), off::toString);
        CraftPlayer vic = s.join("Vic", false);
        assertTrue(TestServer.await(() -> vic.hasPotionEffect(PotionEffectType.SLOWNESS)));
        web.post("/api/player-action", Web.json("action", "unfreeze", "target", "Uma"));
        assertFalse(uma.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertEquals(0, rows(s.db(), "SELECT COUNT(*) FROM ns_admin_frozen_players WHERE uuid = ?", uma.getUniqueId().toString()));
        assertFalse(web.post("/api/player-action", Web.json("action", "freeze", "target", "NeverSeen")).json().get("success").getAsBoolean());
    }

    // C4: a burst of throttled commands (/give @s …) lets one through per window (1/s here); other commands are not throttled.
    @Test void commandThrottle() throws Exception {
        CraftPlayer wes = s.join("Wes", false);
        s.run("Wes: /give @s stone").run("Wes: /give @s stone");
        s.run("Wes: /give Wes stone").run("Wes: /give Wes stone");
        assertEquals(3, count(wes, "Unknown or incomplete command: give"), wes.getReceived()::toString);
        Thread.sleep(1100);
        s.run("Wes: /give @s stone");
        assertEquals(4, count(wes, "Unknown or incomplete command: give"));
    }

    // C5: a console ban is reported to logging.railway-url with the player's identity.
    @Test void consoleBanReported() throws Exception {
        s.join("BanXan", false);
        s.run("ban BanXan griefing the spawn");
        assertTrue(posted("/analytics", "\"type\":\"ban_report\"", "\"player\":\"BanXan\"", "\"reason\":\"griefing the spawn\"",
                "\"uuid\":\"" + s.main.server.getOfflinePlayer("BanXan").getUniqueId() + "\""), () -> services.received().toString());
    }

    // C5 rules: anti-cheat temp bans are not reported by the console path; a repeat ban within 30 s is reported once.
    @Test void banReportSkipsAndDedupes() throws Exception {
        s.run("ban BanYul Temp banned by Nova AntiCheat (fly)");
        s.run("ban BanZed first").run("ban BanZed second");
        assertTrue(posted("/analytics", "\"player\":\"BanZed\""));
        Thread.sleep(500);
        assertEquals(1, services.received().stream().filter(r -> r.body().contains("\"player\":\"BanZed\"")).count());
        assertFalse(services.received().stream().anyMatch(r -> r.body().contains("\"player\":\"BanYul\"")));
    }

    // C5: for a console tempban the word after the name is the expiry and the rest the reason.
    @Test void consoleTempbanReportsItsDuration() throws Exception {
        s.run("tempban BanErin 1h spamming");
        assertTrue(posted("/analytics", "\"player\":\"BanErin\"", "\"reason\":\"spamming\"", "\"expires\":\"1h\""), () -> services.received().toString());
    }

    // C6: a kick sends the kick notice (routed to the Discord webhook; WhatsApp itself is a public service).
    @Test void kickNotice() throws Exception {
        s.join("Ava", false);
        s.run("kick Ava being rude");
        assertTrue(posted("/discord", "*Kicked:* Ava", "being rude"), () -> services.received().toString());
    }
}
