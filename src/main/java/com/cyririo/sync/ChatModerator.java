/*
 * Screens each player chat message and warns or mutes senders whose text breaks the configured
 * rules. onChat runs its checks in a fixed order: bypass for operators and admin permission
 * holders, a block for muted players, the regex list, the rate limit, duplicate detection, URL
 * detection and all-caps. The first rule hit ends the handler. Every hit except all-caps goes
 * through flagAndMute. That method decides between a warning and a mute from the category and the
 * player's stored flag count, records the flag, and alerts online admins. Settings live in
 * volatile fields refilled by reloadConfig. Mutes live in an in-memory concurrent set shared with
 * the admin mute and unmute methods.
 */
package com.cyririo.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatModerator implements Listener {

    /**
     * Source of the config read by reloadConfig and of the logger.
     */
    private final NovaSyncPlugin plugin;
    /**
     * Used for prior flag counts, storing flags, looking up names and marking flags reviewed.
     */
    private final DatabaseManager db;

    /**
     * Concurrent set because chat events for this listener can arrive off the main thread while
     * admin commands change mutes.
     */
    private final Set<UUID> mutedPlayers = ConcurrentHashMap.newKeySet();

    // ══════════════════════════════════════════════════════════════
    // CONFIGURABLE THREAT MATRIX — loaded from the plugin config
    // ══════════════════════════════════════════════════════════════

    private volatile boolean enabled             = true;
    /**
     * A BOT flag fires when the number of messages inside the last 10 seconds, counting the
     * current one, reaches this value. With 5, the fifth message within the window triggers it.
     */
    private volatile int      rateLimitMax       = 5;
    /**
     * A SPAM flag fires when this many of the last 10 normalized messages, including the current
     * one, are identical.
     */
    private volatile int      dupeDetectionMax   = 4;
    private volatile boolean  urlSpamEnabled     = true;
    /**
     * Zero or less turns the all-caps check off, because onChat requires allCapsMinChars > 0.
     */
    private volatile int      allCapsMinChars    = 8;
    /**
     * Any flag in one of these categories mutes at once. TOXIC is not in the default set, so TOXIC
     * hits mute only through the strike count.
     */
    private volatile Set<String> severeCategories = Set.of("PREDATORY", "SEXUAL", "RACIST", "SCAM", "BOT", "SPAM");
    /**
     * For categories outside severeCategories, a mute happens once the stored flag count before
     * this message reaches this number.
     */
    private volatile int      toxicStrikeCount   = 2;
    private volatile boolean  persistMutes       = false;

    /**
     * Per player, up to the 10 most recent normalized messages, oldest first, used by the
     * duplicate check.
     */
    private final Map<UUID, List<String>> recentMessages = new ConcurrentHashMap<>();
    /**
     * Per player, send times in milliseconds, pruned to the last 10 seconds on each message.
     */
    private final Map<UUID, List<Long>> messageTimes    = new ConcurrentHashMap<>();

    // ══════════════════════════════════════════════════════════════
    // THREAT MATRIX PATTERNS
    // ══════════════════════════════════════════════════════════════

    private static final List<FlagPattern> PATTERNS = new ArrayList<>();

    static {
        // ── PREDATORY (grooming, solicitation) ──
        addPatterns("PREDATORY",
            "how old (?:are |r )?(?:you|u|ya)", "wh?at(?:'?s| is) (?:yo)?ur age",
            "(?:are|r) (?:you|u|ya) \\d+", "\\basl\\b", "\\ba[/ ]?s[/ ]?l\\b", "age[/ ]?sex[/ ]?loc",
            "wh?at(?:'?s| is) ur age", "how old r u", "hru.*how old", "\\bage\\?",
            "send (?:me )?(?:a )?(?:pic|pix|foto|photo|selfie|img)", "show me (?:a |ur |your )?(?:pic|pix|foto|photo|selfie|face)",
            "(?:got|have|hav) (?:any )?(?:pics|pix|photos|selfies)",
            "lemme see (?:u|you|ur face|your face)", "face reveal", "what (?:do )?(?:u|you) look like",
            "wh?(?:at|ere)(?:'?s| is| do) (?:you|u|ya) (?:live|stay)",
            "wh?at (?:school|skool|skl) (?:do )?(?:u|you) go",
            "wh?at(?:'?s| is) (?:yo)?ur (?:real )?name", "wh?at(?:'?s| is) ur name",
            "wh?at city (?:r |are )?(?:u|you) (?:in|from)", "wh?ere (?:r |are )?(?:u|you) from",
            "wh?at country",
            "wh?at(?:'?s| is) (?:yo)?ur (?:snap|snapchat|insta|instagram|disc|discord|whatsapp|tiktok|tt|ig|sc)",
            "(?:got|have|hav|whats|wats) (?:ur |your )?(?:snap|insta|disc|whatsapp|tiktok|number|num|#)",
            "add me on", "hmu", "hit me up", "dm me", "pm me",
            "(?:lets|let'?s|wanna|wan2) (?:talk|chat|vc|voice|call) (?:privately|private|in dm|in pms?|outside|off ?server)",
            "(?:msg|message|text|txt) me (?:on|at|@)",

            // Secrecy / isolation (classic grooming)
            "don'?t tell (?:yo)?ur (?:parents?|mom|mum|dad|any ?one|nobody)",
            "keep (?:this|it) (?:a )?secret", "(?:just|its?) between (?:us|u and me|me n u)",
            "our (?:little )?secret", "no ?one (?:needs?|has) to know",
            "don'?t tell any ?(?:1|one|body)", "this stays between us",

            // Grooming indicators
            "(?:are|r) (?:you|u|ya) (?:a )?(?:boy|girl|male|female|guy|chick)",
            "(?:are|r) (?:you|u) single", "(?:do|u) (?:u|you) have (?:a )?(?:bf|gf|boyfriend|girlfriend)",
            "(?:you'?re|ur|u r) (?:so )?(?:cute|hot|sexy|fine|beautiful|pretty|hawt)",
            "(?:ur|you'?re) (?:cute|hot|sexy) for (?:your|ur|that) age",
            "(?:wanna|want to|lets|let'?s) meet (?:up|irl|in real life|in person)",
            "come (?:to|2) my (?:house|place|room|crib)", "i(?:'?ll| will) come (?:to|2) (?:u|you)",
            "i(?:'?m| am) \\d{2,}.*(?:you'?re|ur|u r?) \\d{1,2}"
        );

        // ── SEXUAL (explicit content) ──
        addPatterns("SEXUAL",
            "(?:want ?(?:to|2)|wanna|lets|let'?s|we should) (?:have )?(?:sex|seggs|secks|seks|fuk|fck|smash|bang|bone|screw)",
            "suck (?:my|me|it|dis|deez)", "blow ?(?:me|job|j0b)",
            "eat (?:my|me|dis) (?:ass|azz|a\\$\\$|pussy|pu\\$\\$y|dick|d!ck|cock|c0ck)",
            "(?:(?:jerk|jack|jak|wank|choke) (?:off|it|me|my|ur)|beat off)",
            "\\b(?:cum|kum|c0m|orgasm|climax|nut)(?:ming|med|ed|s|ting|ted)?\\b",
            "masturbat", "fap(?:ping|ped)?\\b",
            "(?:my|your|ur|his|her|suck|lick|grab) (?:dick|d!ck|d1ck|c0ck|cock|pp|peen|peni[s5]|wiener|weiner|schlong)",
            "(?:my|your|ur|his|her|suck|lick|grab) (?:pussy|pu\\$\\$y|pus|cooch|vag|vajayjay|kitty)",
            "(?:my|your|ur|his|her|show|grab|touch) (?:tits|t!ts|titties|tiddies|boobs|boobies|bewbs|breasts|mellons)",
            "(?:my|your|ur|show|eat|lick|grab) (?:ass|a\\$\\$|azz|butt|booty|bum|rear|cheeks)",
            "\\bgyatt\\b", "\\bgyat\\b",
            "(?:i(?:'?m| am)|im|i was|so) (?:so )?(?:horny|h0rny|hrny|turned on|bricked)",
            "(?:makes?|got|getting) me (?:hard|horny|h0rny|wet|bricked)",
            "\\bdtf\\b", "down to (?:fuck|fuk|fck|smash|bang)",
            "(?:show|send|gimme|giv) (?:me )?(?:yo)?ur (?:nudes|naked|noodz|nudez|body)",
            "(?:take|pull) (?:off|down) (?:yo)?ur (?:clothes|shirt|pants|bra|panties|underwear|top)",
            "send (?:nudes|noodz|nudez|noods)", "(?:get|go) naked", "strip (?:for|4) me",
            "\\brape(?:d|ing|s)?\\b", "\\bmolest(?:ed|ing|er)?\\b",
            "\\bpedo(?:phile)?\\b", "\\bnonce\\b", "\\bgroomer\\b",

            // Profanity
            "\\bf+u+c+k+(?:ing|ed|er|s|face|boy|head|wit)?\\b",
            "\\bs+h+[i1]+t+(?:ty|head|face|stain)?\\b",
            "\\bc+u+n+t+(?:s|y)?\\b", "\\bw+h+o+r+e+s?\\b", "\\bsl+u+t+(?:s|ty)?\\b",
            "\\btw+a+t+s?\\b", "\\bstfu\\b", "\\bgtfo\\b", "\\blmfao\\b",
            "\\baf\\b.*(?:horny|sexy|hot|thicc)",
            "\\bseggs\\b", "\\bsecks\\b", "\\bsmexy\\b"
        );

        // ── RACIST / HATE SPEECH ──
        addPatterns("RACIST",
            "\\bn+[i!1]+g+(?:er|a|ah|uh|nog|let|ro|r)+s?\\b",
            "\\bn+[i!1]+g+g+s?\\b", "\\bni+g+a+h?\\b",
            "\\bk+[i!1]+k+e+s?\\b", "\\bsp+[i!1]+c+s?\\b", "\\bch+[i!1]+n+k+s?\\b",
            "\\bch+[i!1]+n+g\\s*ch+o+n+g\\b", "\\bw+e+t+b+a+c+k+s?\\b",
            "\\bg+o+o+k+s?\\b", "\\bc+o+o+n+s?\\b", "\\bb+e+a+n+e+r+s?\\b",
            "\\bt+o+w+e+l+\\s*h+e+a+d+s?\\b", "\\bs+a+n+d+\\s*n+[i!1]+g+",
            "\\bf+a+g+(?:g+[o0]+t+)?s?\\b", "\\bt+r+a+n+n+(?:y|ie|ies)+s?\\b",
            "\\bd+y+k+e+s?\\b",
            "(?:white|black|brown|asian|aryan)\\s*(?:supremac|power|genocide|master race)",
            "(?:gas|kill|hang|lynch|burn|shoot)\\s*(?:the|all|every)\\s*(?:jews?|blacks?|whites?|mexicans?|asians?|muslims?|gays?|trans)",
            "heil\\s*hitler", "\\bnazi\\b", "\\bsieg\\s*heil\\b",
            "\\b(?:14|88|1488)\\b.*(?:white|heil|race|blood)",
            "(?:race|holy)\\s*war", "ethnic\\s*cleans"
        );

        // ── TOXIC / VIOLENT ──
        addPatterns("TOXIC",
            "(?:i(?:'?ll| will)|ima|imma|gonna|going to|boutta) (?:kill|murder|shoot|stab|hurt|end|merc|murk) (?:you|u|ya|ur|your)",
            "(?:i(?:'?ll| will)|ima|imma|gonna) (?:find|come (?:to|2)|pull up (?:to|at)) (?:yo)?ur (?:house|home|school|crib|addy|address)",
            "(?:i know|i got|i have|here(?:'?s| is)|got (?:yo)?ur) (?:yo)?ur (?:address|addy|ip|location|school|house)",
            "(?:grab|pull|trace|log)(?:bed|bing|ging)? (?:yo)?ur ip", "\\bi[p'] ?grab",
            "ip ?logger", "boot(?:ed|ing)? (?:you|u|ya)",
            "\\b(?:ddos|dos)(?:'?(?:ed|ing|s))?\\b",
            "\\bkys\\b", "\\bk\\.?y\\.?s\\b", "\\bkms\\b",
            "kill\\s*(?:yo)?ur\\s*self", "go kill urself", "neck (?:yo)?ur ?self",
            "rope (?:yo)?ur ?self", "(?:go )?(?:un ?alive|d!e|hang|drown|rope) (?:yo)?ur ?self",
            "\\bunalive\\b.*(?:your|ur|u)self",
            "(?:i hope|i wish|hope (?:u|you)) (?:you |u |ur )?(?:die|d!e|get cancer|get aids|choke|drown|burn)",
            "(?:hope|wish) (?:yo)?ur (?:family|mom|mum|dad|parents?|whole family) (?:dies?|gets? cancer|burns?)",
            "(?:you|u|ya) (?:should|shud|shld) (?:just )?(?:die|d!e|not exist|disappear)",
            "(?:the )?world (?:would be|is) better (?:off )?(?:without|w\\/o) (?:you|u)",
            "\\b(?:swat|dox|doxx)(?:ted|ting|ed|ing)?\\b",
            "(?:call|calling|send|sending) (?:the )?(?:cops|police|swat) (?:to|on|at) (?:you|u|ur)",

            // Bullying / harassment
            "\\bno\\s*one\\s*(?:likes?|loves?|wants?)\\s*(?:you|u)\\b",
            "(?:you(?:'re|r| are| r)|ur) (?:so )?(?:worthless|pathetic|trash|garbage|waste of (?:space|air|life))",
            "(?:you(?:'re|r| are| r)|ur) (?:a )?(?:waste|mistake|accident|burden)"
        );

        // ── SCAM / PHISHING / SPAM ──
        addPatterns("SCAM",
            "(?:free|get) (?:minecraft|mc|minecoins|robux|vbucks|nitro|discord nitro)",
            "(?:click|go to|visit|check out) (?:this|my|the) (?:link|site|website|url)",
            "(?:free|cheap|unlimited) (?:op|rank|admin|items?|diamonds?|elytra)",
            "\\bfree\\s*(?:nitro|rank|op|admin|items?)\\b",
            "(?:give|send|tell) me (?:yo)?ur (?:password|pass|pw|login|email|account)",
            "(?:log ?in|sign ?in) (?:to|at|on) (?:this|my)", "(?:yo)?ur (?:account|acc) (?:has been|was|is) (?:hacked|compromised|banned)",
            "verify (?:yo)?ur (?:account|email|identity)",
            "bit\\.ly", "tinyurl", "(?:free|get)(?:minecraft|mc|nitro|robux)\\.(?:com|net|xyz|tk)",
            "(?:join|visit) (?:my|this|the) (?:server|disc|discord|website) (?:for|to get|and get)",
            "\\$\\d+.*(?:paypal|venmo|cashapp|crypto|bitcoin|btc|eth)",
            "(?:i(?:'?m| am) giving away|giveaway|giving free|drop (?:yo)?ur)"
        );

        // ── SEXUAL — Afrikaans bypass attempts ──
        addPatterns("SEXUAL",
            "\\bp+o+e+s+(?:e|ie|ies)?\\b",
            "\\bd+o+o+s+(?:e)?\\b",
            "\\bn+a+a+i+(?:ed|ing|er)?\\b",
            "\\bv+o+k+(?:ken|kin|k[ei]n)?\\b",
            "\\bf+o+k+(?:ken|kin|k[ei]n|of|k[eo]f)?\\b",
            "\\bp+i+e+l+(?:e)?\\b",
            "\\bt+i+e+t+(?:e|ies)?\\b",
            "\\bp+o+e+p+h+o+l+\\b",
            "\\bg+a+t+(?:vol)?\\b.*(?:jou|you|u)",
            "\\bh+o+e+r+(?:e)?\\b",
            "\\bt+e+e+f+\\b",
            "\\bm+s+u+n+e+r+[iy]?\\b",
            "wil (?:jy )?naai", "kom ons naai",
            "(?:jou|you) (?:ma se |ma's )(?:poes|doos|gat)",
            "\\bstront\\b", "\\bkak(?:huis|gat|ding)?\\b"
        );

        // ── RACIST — Afrikaans slurs ──
        addPatterns("RACIST",
            "\\bk+a+f+[ei]+r+s?\\b",
            "\\bk+a+f+f+[ei]+r+s?\\b",
            "\\bh+o+t+n+o+t+(?:s)?\\b",
            "\\bh+o+t+t+e+n+t+o+t+s?\\b",
            "\\bb+o+e+s+m+a+n+(?:s)?\\b",
            "\\bk+o+e+l+[iy]+(?:e|s)?\\b",
            "\\bm+o+f+f+[iy]+e+(?:s)?\\b"
        );

        // ── PREDATORY — Afrikaans grooming ──
        addPatterns("PREDATORY",
            "hoe oud is (?:jy|j)",
            "waar (?:bly|woon) (?:jy|j)",
            "stuur (?:vir )?my (?:'n |n )?(?:foto|prentjie|pic|selfie)",
            "wat is jou (?:naam|nommer|number)",
            "moenie vir (?:jou )?(?:ma|pa|ouers) (?:se|tell) nie",
            "hou dit geheim",
            "net tussen ons",
            "is jy (?:'n |n )?(?:seun|meisie|boy|girl)",
            "(?:wil|wanna) jy (?:ontmoet|meet|sien|kuier)"
        );

        // ── TOXIC — Afrikaans threats ──
        addPatterns("TOXIC",
            "(?:ek sal|ek gaan|gonna) (?:jou )?(?:moer|doodmaak|slaan|steek)",
            "\\bmoer(?:s|se)?\\b.*(?:jou|you|u)",
            "\\bbliksem(?:se)?\\b.*(?:jou|you|u)",
            "gaan (?:vrek|dood)",
            "hoop jy (?:vrek|gaan dood)",
            "(?:jou|jy is (?:'n )?|jy's (?:'n )?)(?:etter|vark|hond|donkie|aap|dom)"
        );
    }

    /**
     * Patterns are appended in call order, and onChat stops at the first match. The order of
     * addPatterns calls in the static block therefore decides which category a message matching
     * several lists is filed under.
     */
    private static void addPatterns(String category, String... regexes) {
        for (String regex : regexes) {
            PATTERNS.add(new FlagPattern(category, Pattern.compile(regex, Pattern.CASE_INSENSITIVE)));
        }
    }

    /**
     * Pairs a compiled pattern with the category name passed to flagAndMute on a match.
     */
    record FlagPattern(String category, Pattern pattern) {}

    /**
     * The pattern list is static and built once per class load, so only the settings are loaded
     * here, without the reload log line.
     */
    public ChatModerator(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        reloadConfig(true);
        plugin.getLogger().fine("[ChatMod] Chat moderator active — " + PATTERNS.size() + " patterns loaded");
    }

    // ══════════════════════════════════════════════════════════════
    // CONFIG RELOAD
    // ══════════════════════════════════════════════════════════════

    public void reloadConfig() {
        // The public no-argument form always logs the resulting settings.
        reloadConfig(false);
    }

    /**
     * Each key's default matches the field initializer, so a missing key leaves the initial
     * behaviour in place.
     */
    public void reloadConfig(boolean silent) {
        FileConfiguration c = plugin.getConfig();

        enabled           = c.getBoolean("chat-moderation.enabled", true);
        rateLimitMax      = c.getInt("chat-moderation.rate-limit.max-messages-per-10-sec", 5);
        dupeDetectionMax  = c.getInt("chat-moderation.dupe-detection.max-identical-in-10-messages", 4);
        urlSpamEnabled    = c.getBoolean("chat-moderation.url-spam.enabled", true);
        allCapsMinChars   = c.getInt("chat-moderation.all-caps.min-chars", 8);
        toxicStrikeCount  = c.getInt("chat-moderation.auto-mute.toxic-strike-count", 2);
        persistMutes      = c.getBoolean("chat-moderation.persist-mutes-across-restart", false);

        // A missing or empty list falls back to the built-in defaults, so config cannot make the
        // severe set empty. A new set is built and assigned in one step, so readers see either the
        // old set or the new one.
        List<String> cats = c.getStringList("chat-moderation.auto-mute.severe-categories");
        if (cats != null && !cats.isEmpty()) {
            severeCategories = new HashSet<>(cats);
        } else {
            severeCategories = Set.of("PREDATORY", "SEXUAL", "RACIST", "SCAM", "BOT", "SPAM");
        }

        if (!silent) {
            plugin.getLogger().info("[ChatMod] Config reloaded — enabled=" + enabled
                + " rateLimit=" + rateLimitMax + " dupeMax=" + dupeDetectionMax
                + " capsMin=" + allCapsMinChars + " toxicStrikes=" + toxicStrikeCount
                + " severeCategories=" + severeCategories);
        }
    }

    public boolean isEnabled() { return enabled; }
    public int getRateLimitMax() { return rateLimitMax; }
    public int getDupeDetectionMax() { return dupeDetectionMax; }
    public boolean isUrlSpamEnabled() { return urlSpamEnabled; }
    public int getAllCapsMinChars() { return allCapsMinChars; }
    public Set<String> getSevereCategories() { return severeCategories; }
    public int getToxicStrikeCount() { return toxicStrikeCount; }
    public boolean isPersistMutes() { return persistMutes; }
    /**
     * A read-only view over the live set, so callers see later mutes and unmutes but cannot change
     * it.
     */
    public Set<UUID> getMutedPlayers() { return Collections.unmodifiableSet(mutedPlayers); }

    // ══════════════════════════════════════════════════════════════
    // CHAT EVENT HANDLER
    // ══════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // When disabled, nothing is checked or recorded, including the muted-player block.
        if (!enabled) return;

        Player p = event.getPlayer();
        UUID uuid = p.getUniqueId();
        // Operators and holders of nova.admin skip every check, even when their UUID is in the
        // mute set.
        if (p.isOp() || p.hasPermission("nova.admin")) return;

        // Runs before any content check, so messages from muted players never enter the rate or
        // duplicate history.
        if (this.mutedPlayers.contains(uuid)) {
            event.setCancelled(true);
            p.sendMessage("§cYou are muted. Contact an admin on Discord to appeal.");
            return;
        }

        String original = event.getMessage();
        // The normalized form feeds pattern matching and the duplicate check. The URL and caps
        // checks use the original text.
        String normalized = normalize(original);

        // ── Pattern matching (normalized to catch bypass attempts) ──
        for (FlagPattern fp : PATTERNS) {
            // Uses find, so a pattern may match anywhere in the message. Example: a message
            // matching both a PREDATORY and a TOXIC entry is flagged PREDATORY, because those
            // patterns were added earlier.
            if (fp.pattern().matcher(normalized).find() || fp.pattern().matcher(original).find()) {
                flagAndMute(p, original, fp.category());
                event.setCancelled(true);
                return;
            }
        }

        // ── Rate limiting ──
        long now = System.currentTimeMillis();
        // Messages stopped by a pattern returned above, so only messages that pass the patterns
        // are timed here.
        List<Long> times = messageTimes.computeIfAbsent(uuid, k -> new ArrayList<>());
        times.add(now);
        // Keeps times no more than 10,000 ms old. With sends at 0, 2, 4, 6 and 8 seconds and the
        // default of 5, the fifth send leaves five entries and triggers BOT. A send at 11 seconds
        // would first drop the 0-second entry.
        times.removeIf(t -> now - t > 10_000);
        if (times.size() >= rateLimitMax) {
            flagAndMute(p, original, "BOT");
            event.setCancelled(true);
            // Clearing restarts the window, so the next message does not re-trigger right away.
            times.clear();
            return;
        }

        // ── Duplicate message spam ──
        List<String> recent = recentMessages.computeIfAbsent(uuid, k -> new ArrayList<>());
        // The current message is added before counting, so the count includes it. The list never
        // holds more than 10 entries.
        recent.add(normalized);
        if (recent.size() > 10) recent.remove(0);
        // Compares normalized text, so "HELLO" and "hello" count as the same message.
        long dupeCount = recent.stream().filter(m -> m.equals(normalized)).count();
        if (dupeCount >= dupeDetectionMax) {
            flagAndMute(p, original, "SPAM");
            event.setCancelled(true);
            // Cleared so the same text does not trigger again on the next send.
            recent.clear();
            return;
        }

        // ── URL spam ──
        if (urlSpamEnabled && original.toLowerCase().matches(".*(?:https?://|www\\.|bit\\.ly|tinyurl|\\.[a-z]{2,4}/).*")) {
            flagAndMute(p, original, "SCAM");
            event.setCancelled(true);
            return;
        }

        // ── All-caps detection (warn, don't auto-mute) ──
        if (allCapsMinChars > 0 && original.length() >= allCapsMinChars
                && original.equals(original.toUpperCase()) && original.matches(".*[A-Z]{" + allCapsMinChars + ",}.*")) {
            // Requires at least allCapsMinChars characters, no lowercase letters, and an unbroken
            // run of that many capitals. With 8, "HELLO WORLD" passes (runs of 5) while
            // "HELLOWORLD" is cancelled. Nothing is stored, and the message already counted toward
            // the rate and duplicate history.
            event.setCancelled(true);
            p.sendMessage("§eDon't shout — retype without all caps.");
        }
    }

    /**
     * Callers cancel the event themselves after this returns. This method only decides, notifies
     * and records.
     */
    private void flagAndMute(Player p, String message, String category) {
        UUID uuid = p.getUniqueId();
        boolean severeMute = severeCategories.contains(category);

        // Read before flagChatMessage stores the current flag, so the current message is not part
        // of the count.
        int priorFlags = db.getPlayerFlagCount(uuid.toString());
        // With toxicStrikeCount 2, a TOXIC hit with 0 or 1 stored flags only warns, and with 2 or
        // more it mutes. A severe category mutes regardless of count.
        boolean autoMute = severeMute || priorFlags >= toxicStrikeCount;

        if (autoMute) {
            // Only the in-memory set changes here. The autoMute outcome is passed to the database
            // call below.
            mutedPlayers.add(uuid);
            p.sendMessage("§c§lYou have been auto-muted for inappropriate chat.");
            p.sendMessage("§7Reason: " + category + " content detected.");
            p.sendMessage("§7Contact an admin on Discord to appeal.");
        } else {
            p.sendMessage("§c§lWarning: your message was flagged as " + category + ".");
            p.sendMessage("§7Repeated violations will result in an automatic mute.");
        }

        // Stores the original text, not the normalized form, with the category and whether a mute
        // was applied.
        db.flagChatMessage(uuid.toString(), p.getName(), message, category, autoMute);

        String alert = "§c§l[CHAT FLAG] §e" + p.getName() + " §c(" + category + ")"
            + (autoMute ? " §4[AUTO-MUTED]" : " §e[WARNING]") + "§7: " + message;
        // Alerts reach only online players who pass the same operator or permission test used for
        // the bypass in onChat.
        for (Player op : Bukkit.getOnlinePlayers()) {
            if (op.isOp() || op.hasPermission("nova.admin")) {
                op.sendMessage(alert);
            }
        }
        plugin.getLogger().warning("[ChatMod] " + (autoMute ? "MUTED" : "WARNED") + " " + p.getName()
            + " [" + category + "]: " + message);
    }

    /**
     * Step order matters. Separators are stripped and letters joined before digits and symbols are
     * mapped, and repeats are collapsed last, so runs created by mapping are collapsed too.
     */
    private String normalize(String msg) {
        // Lowercasing first lets the color-code class list only lowercase letters.
        String n = msg.toLowerCase();

        // Strip Minecraft color codes (§x)
        n = n.replaceAll("§[0-9a-fk-or]", "");

        // Strip invisible/zero-width Unicode characters
        n = n.replaceAll("[\\u200B-\\u200F\\u2060\\uFEFF\\u00AD\\u034F\\u180E]", "");

        // Strip regional indicator emoji (used for letter substitution)
        n = n.replaceAll("[\\uD83C\\uDDE6-\\uD83C\\uDDFF]", "");

        // Cyrillic → Latin homoglyph swap
        n = n.replace("\u0430", "a");  // а
        n = n.replace("\u0435", "e");  // е
        n = n.replace("\u043e", "o");  // о
        n = n.replace("\u0441", "c");  // с
        n = n.replace("\u0440", "p");  // р
        n = n.replace("\u0443", "y");  // у
        n = n.replace("\u0456", "i");  // і
        n = n.replace("\u04bb", "h");  // һ

        // Strip separators between adjacent letters: k.i.l.l → kill
        n = n.replaceAll("(?<=\\w)[.*_\\-+~|](?=\\w)", "");

        // Join three single characters separated by spaces: k i l → kil
        n = n.replaceAll("\\b(\\w) (\\w) (\\w)(?= |$)", "$1$2$3");
        // Second pass for runs left over by the first
        n = n.replaceAll("\\b(\\w) (\\w) (\\w)(?= |$)", "$1$2$3");

        // Leetspeak map
        n = n.replace("@", "a");
        // Digits are mapped after separator stripping, so pattern digits like "\\d+" for ages or
        // "14|88" no longer match once converted ("r u 13" becomes "r u ie"); the patterns are
        // therefore also matched against the original text.
        n = n.replace("0", "o");
        // Example: "f000ck" becomes "foooock" here, and the collapse step below then makes it
        // "foock".
        n = n.replace("1", "i");
        n = n.replace("3", "e");
        n = n.replace("4", "a");
        n = n.replace("5", "s");
        n = n.replace("7", "t");
        n = n.replace("$", "s");
        // Runs after the separator step, so a "!" between two word characters is already gone.
        // Only those at word edges are mapped here.
        n = n.replace("!", "i");
        n = n.replace("()", "o");
        // A "|" between two word characters was removed by the separator step, so only other
        // occurrences become "i".
        n = n.replace("|", "i");
        n = n.replace("}{", "h");
        // Runs after digit mapping, so "ph" produced from mapped characters is also turned into
        // "f".
        n = n.replace("ph", "f");

        // Collapse 3+ repeated chars to 2: fuuuck → fuuck, haaate → haate
        n = n.replaceAll("(.)\\1{2,}", "$1$1");

        // The same string is matched by the patterns and stored as the duplicate-check key.
        return n;
    }

    // ══════════════════════════════════════════════════════════════
    // ADMIN MUTE / UNMUTE
    // ══════════════════════════════════════════════════════════════

    public boolean mute(String playerName) {
        // An exact online name match is tried first. Otherwise the database maps the name to a
        // stored UUID string.
        Player p = Bukkit.getPlayerExact(playerName);
        java.util.UUID uuid = null;
        if (p != null) {
            uuid = p.getUniqueId();
        } else {
            String s = db != null ? db.getPlayerUuidByName(playerName) : null;
            // A stored UUID string that cannot be parsed leaves uuid null, so the method returns
            // false.
            if (s != null) try { uuid = java.util.UUID.fromString(s); } catch (Exception ignore) {}
        }
        if (uuid == null) return false;
        // Returns true even when the player was already muted. Only the in-memory set is changed.
        mutedPlayers.add(uuid);
        if (p != null && p.isOnline()) {
            p.sendMessage("§c§lYou have been muted by an admin.");
        }
        return true;
    }

    /**
     * Unknown names are ignored silently. Either branch also marks the player's flags reviewed in
     * the database.
     */
    public void unmute(String playerName) {
        Player p = Bukkit.getPlayerExact(playerName);
        if (p != null) {
            // Removal is a no-op when the player was not muted, but the flags are still marked
            // reviewed.
            mutedPlayers.remove(p.getUniqueId());
            db.markFlagsReviewed(p.getUniqueId().toString());
        } else {
            String uuid = db.getPlayerUuidByName(playerName);
            if (uuid != null) {
                try {
                    mutedPlayers.remove(java.util.UUID.fromString(uuid));
                } catch (Exception e) {
                    // Stored UUID is malformed; nothing to remove from the mute set
                }
                // Runs even when the stored string failed to parse as a UUID.
                db.markFlagsReviewed(uuid);
            }
        }
    }

    public boolean isMuted(UUID uuid) { return mutedPlayers.contains(uuid); }

    /**
     * Drops only rate and duplicate history. A mute in mutedPlayers stays in place.
     */
    public void clearPlayer(UUID uuid) {
        recentMessages.remove(uuid);
        messageTimes.remove(uuid);
    }
}
