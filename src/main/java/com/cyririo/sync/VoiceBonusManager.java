package com.cyririo.sync;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Rewards for players in voice (a browser voice session, or a Simple Voice Chat connection), under
 * voice.bonus.*: extra XP (xp.enabled, xp.percent), a flair of note particles plus a 🎙 after the
 * tab-list name (flair.enabled), a coin drip each minute (coins.enabled) and a sign-shop discount
 * (shop-discount.enabled, shop-discount.percent). Settings are read when used.
 */
public final class VoiceBonusManager implements Listener {

    /** Coins per minute in voice for the coin drip. */
    private static final double COIN_DRIP_PER_MINUTE = 1.0;
    /**
     * Appended after the tab name, and kept in badged so it can be taken off again without
     * touching a name someone else changed.
     */
    private static final Component BADGE = Component.text(" 🎙", NamedTextColor.GREEN);

    private final NovaSyncPlugin plugin;
    private BukkitTask flairTask;
    private BukkitTask coinTask;
    /** Players wearing the tab badge → {name before the badge, name with it}. */
    private final Map<UUID, Component[]> badged = new ConcurrentHashMap<>();

    public VoiceBonusManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /** (Re)starts the flair (every 2 s) and coin-drip (every minute) tasks. */
    public void start() {
        // Cancels any running tasks first, so calling start twice never leaves two flair or coin
        // timers running.
        stop();
        // At 20 ticks per second, 40 ticks is 2 s and 1200 ticks is 60 s; the first run waits one
        // full period.
        flairTask = Bukkit.getScheduler().runTaskTimer(plugin, this::flairTick, 40L, 40L);
        coinTask = Bukkit.getScheduler().runTaskTimer(plugin, this::coinTick, 1200L, 1200L);
    }

    /** Cancels the tasks and takes the tab badges off. */
    public void stop() {
        if (flairTask != null) flairTask.cancel();
        if (coinTask != null) coinTask.cancel();
        flairTask = null;
        coinTask = null;
        // Iterates a copy because setBadge removes entries from badged.
        for (UUID u : new ArrayList<>(badged.keySet())) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) setBadge(p, false);
            else badged.remove(u);
        }
    }

    /** True when the shop discount is on and the player is in voice. */
    public boolean shouldDiscount(UUID player) {
        return cfg().getBoolean("voice.bonus.shop-discount.enabled", false) && inVoice(player);
    }

    /** Price multiplier for a discounted purchase, e.g. 0.95 for 5 %. */
    public double getShopDiscountMultiplier() {
        // Clamped to 0..100, so 150 gives multiplier 0.0 and -5 gives 1.0; with the default 5 the
        // result is 0.95.
        int pct = Math.max(0, Math.min(100, cfg().getInt("voice.bonus.shop-discount.percent", 5)));
        return 1.0 - pct / 100.0;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onExpChange(PlayerExpChangeEvent event) {
        int amount = event.getAmount();
        // Only XP gains are boosted; zero or negative amounts pass through unchanged.
        if (amount <= 0 || !cfg().getBoolean("voice.bonus.xp.enabled", true)) return;
        if (!inVoice(event.getPlayer().getUniqueId())) return;
        // No upper bound. Default 15 %: amount 10 gives 10 + round(1.5) = 12, and amount 3 gives 3
        // + round(0.45) = 3.
        int pct = Math.max(0, cfg().getInt("voice.bonus.xp.percent", 15));
        event.setAmount(amount + (int) Math.round(amount * pct / 100.0));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The player is gone, so only the record is dropped and the tab name is not restored.
        badged.remove(event.getPlayer().getUniqueId());
    }

    private void flairTick() {
        boolean on = cfg().getBoolean("voice.bonus.flair.enabled", true);
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean v = on && inVoice(p.getUniqueId());
            setBadge(p, v);
            if (v && p.getWorld() != null) {
                // Two note particles about 2.2 blocks above the feet, spread 0.35 horizontally and
                // 0.15 vertically.
                p.getWorld().spawnParticle(Particle.NOTE, p.getLocation().add(0, 2.2, 0), 2, 0.35, 0.15, 0.35, 0);
            }
        }
    }

    private void coinTick() {
        EconomyManager eco = plugin.getEconomyManager();
        if (!cfg().getBoolean("voice.bonus.coins.enabled", false) || eco == null || !eco.isEnabled()) return;
        DatabaseManager db = plugin.getDatabaseManager();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!inVoice(p.getUniqueId())) continue;
            // A fixed 1 coin for each minute tick in voice; minutes are not pro-rated.
            eco.deposit(p.getUniqueId(), p.getName(), COIN_DRIP_PER_MINUTE);
            if (db != null) db.recordLedger("voice-bonus", null, "system", p.getUniqueId().toString(), p.getName(),
                    COIN_DRIP_PER_MINUTE, "earn", "{\"bonus\":\"coin-drip\"}");
        }
    }

    /**
     * Adds or removes the 🎙 after the tab-list name. A name changed by someone else meanwhile
     * (role display) is re-badged, and never overwritten when the badge comes off.
     */
    private void setBadge(Player p, boolean want) {
        UUID u = p.getUniqueId();
        Component cur = p.playerListName();
        // Falls back to the plain name so a badge can still be appended when no list name is set.
        if (cur == null) cur = Component.text(p.getName());
        Component[] b = badged.get(u);
        if (want) {
            // Already showing exactly our badged name, so nothing is appended again.
            if (b != null && cur.equals(b[1])) return;
            Component with = cur.append(BADGE);
            p.playerListName(with);
            // Stores the name before the badge so removal can put it back.
            badged.put(u, new Component[]{cur, with});
        } else if (b != null) {
            badged.remove(u);
            // Restores only when the name is still the one we set; otherwise the current name is
            // left as it is.
            if (cur.equals(b[1])) p.playerListName(b[0]);
        }
    }

    /** A browser session that a browser has used (a PIN alone does not count), else an SVC connection. */
    private boolean inVoice(UUID u) {
        VoiceRelay.Session s = plugin.getVoiceRelay() == null ? null : plugin.getVoiceRelay().sessionFor(u);
        // A session that exists but has browserUsed false does not count; SVC is then checked.
        if (s != null && s.browserUsed) return true;
        VoiceChatBridge bridge = plugin.getVoiceChatBridge();
        return bridge != null && bridge.getApi() != null && bridge.getApi().getConnectionOf(u) != null;
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }
}
