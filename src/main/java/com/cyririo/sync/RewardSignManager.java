/*
 * Registers admin-made reward signs, pays each player once when they right-click one, and removes
 * a sign's record when an admin breaks it. All three handlers find a sign through the database
 * record keyed by world name and block coordinates, which `onSignChange` writes and the other two
 * look up. A claim runs in this order: a debounce through `lastInteractMs`, a claimed-check, the
 * economy and amount checks, an atomic-looking `claimRewardSign` insert, and only then a deposit,
 * ledger entry and message on the next server tick. Breaking a registered sign deletes its record
 * and reports how many earlier claims went with it.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Quest reward signs.
 *
 * Reward signs award an immediate, admin-defined payout to the player who
 * right-clicks them. The reward is deposited as newly issued currency and a
 * matching {@code reward_sign} ledger entry is recorded.
 *
 * Format (line 1 header triggers it):
 * <pre>
 *   [Nova Reward]                 ← or "[nova quest]"
 *   Quest Name                    ← free-text label (truncated to 15 chars in world)
 *   100                           ← amount
 *   (line 4 free)
 * </pre>
 *
 * Each player can claim a given sign once.
 *
 * <p>The optional {@code economy.earn.reward-signs.max-reward} cap blocks
 * creation of signs paying more than the configured ceiling.
 */
public class RewardSignManager implements Listener {

    /**
     * Compared against the header after normalisation, so "[Nova-Reward]", "nova_reward" and
     * "[NOVA REWARD]" all become "nova reward" and match.
     */
    private static final String HEADER_TOKEN = "nova reward";
    /**
     * A click less than this long after the player's last recorded click is ignored; with clicks
     * at 1000 ms and 1400 ms the second is dropped, while one at 1600 ms passes.
     */
    private static final long INTERACT_COOLDOWN_MS = 500L;

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    private final EconomyManager economy;
    /** Per-player last-click time to debounce repeated right-clicks. */
    private final Map<UUID, Long> lastInteractMs = new HashMap<>();

    public RewardSignManager(NovaSyncPlugin plugin, DatabaseManager db,
                              EconomyManager economy) {
        this.plugin = plugin;
        this.db = db;
        this.economy = economy;
    }

    // ─── Sign creation (admin-gated) ─────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        if (e.lines() == null || e.lines().isEmpty()) return;
        String rawHeader = plainLine(e.line(0));
        if (rawHeader == null) return;
        // Strip brackets ("[Nova Reward]") and accept nova-reward / nova-quest aliases.
        String normalizedHeader = rawHeader.replace("[", "").replace("]", "")
            .replace("_", " ").replace("-", " ").trim().toLowerCase();
        // "nova quest" is the only other accepted header; any other first line leaves the sign as
        // an ordinary sign and the rest of this handler never runs.
        if (!normalizedHeader.equals(HEADER_TOKEN) && !normalizedHeader.equals("nova quest")) return;

        ConfigurationSection sec =
            plugin.getConfig().getConfigurationSection("economy.earn.reward-signs");
        // A missing config section counts as disabled, but a present section without an "enabled"
        // key counts as enabled; cancelling stops the header text from being written at all.
        if (sec == null || !sec.getBoolean("enabled", true)) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(Component.text(
                "✗ Reward signs are disabled in config (economy.earn.reward-signs.enabled).",
                NamedTextColor.RED));
            return;
        }

        Player admin = e.getPlayer();
        // Checked only after the header matched, so non-admins can still write ordinary signs.
        if (!admin.hasPermission("nova.admin")) {
            e.setCancelled(true);
            admin.sendMessage(Component.text(
                "✗ Reward-sign creation requires nova.admin permission.",
                NamedTextColor.RED));
            return;
        }

        String label = plainLine(e.line(1));
        if (label == null) label = "";
        label = label.trim();
        // A blank or missing second line is stored under the label "Quest Reward".
        if (label.isEmpty()) label = "Quest Reward";

        String rawAmount = plainLine(e.line(2));
        // NaN is treated as an unparseable amount and negatives are refused; zero passes here, but
        // `onSignInteract` refuses to pay a sign with a reward of zero or less.
        double reward = ShopSignParser.parsePrice(rawAmount);
        if (Double.isNaN(reward) || reward < 0) {
            admin.sendMessage(Component.text(
                "✗ Reward sign needs an amount on line 3 (e.g. $100).",
                NamedTextColor.RED));
            // The event is not cancelled; replacing the header means the placed sign no longer
            // carries a reward header and nothing is stored for it.
            e.line(0, Component.text("[BAD AMOUNT]", NamedTextColor.DARK_RED));
            return;
        }

        // The cap defaults to 100000, and a cap of zero or less turns the check off; with a cap of
        // 500 a reward of 750 is rejected with "[OVER CAP]".
        double cap = sec.getDouble("max-reward", 100_000.0);
        if (cap > 0 && reward > cap) {
            admin.sendMessage(Component.text(
                "✗ Reward exceeds economy.earn.reward-signs.max-reward ($"
                + economy.formatAmount(cap) + ").", NamedTextColor.RED));
            e.line(0, Component.text("[OVER CAP]", NamedTextColor.DARK_RED));
            return;
        }

        Location loc = e.getBlock().getLocation();
        long id = db.upsertRewardSign(loc.getWorld().getName(), loc.getBlockX(),
            loc.getBlockY(), loc.getBlockZ(), label, reward, admin.getName());
        // An id of zero or less means the database did not register the sign, so the lines keep
        // the admin's original text.
        if (id <= 0) {
            admin.sendMessage(Component.text(
                "✗ Failed to register reward sign (see server log).",
                NamedTextColor.RED));
            return;
        }

        // The written lines replace what the admin typed; only the in-world label is cut to 15
        // characters, while the stored label stays full length.
        e.line(0, Component.text("[REWARD]", NamedTextColor.GOLD));
        e.line(1, Component.text(truncate(label, 15), NamedTextColor.WHITE));
        e.line(2, Component.text(economy.formatAmount(reward), NamedTextColor.YELLOW));
        e.line(3, Component.text("right-click", NamedTextColor.GRAY));

        Block signBlock = e.getBlock();
        // Deferred one tick so the block state is read after the event has applied its lines; any
        // Throwable from the glow call is swallowed so registration still succeeds without glowing
        // text, and `update(true)` forces the state back onto the block.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            var state = signBlock.getState();
            if (state instanceof org.bukkit.block.Sign s) {
                try { s.getSide(Side.FRONT).setGlowingText(true); }
                catch (Throwable ignored) {}
                s.update(true);
            }
        });

        admin.sendMessage(Component.text(
            "✓ Registered reward sign: " + label + " → "
            + economy.formatAmount(reward), NamedTextColor.GREEN));
        db.logAudit(admin.getName(), "reward_sign_create", label,
            "{\"world\":\"" + loc.getWorld().getName() + "\",\"x\":" + loc.getBlockX()
            + ",\"y\":" + loc.getBlockY() + ",\"z\":" + loc.getBlockZ()
            + ",\"reward\":" + reward + "}", null);
    }

    // ─── Interaction (player claims) ─────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = e.getClickedBlock();
        if (block == null) return;
        // A cheap block-state check that runs before the database lookup, so clicks on non-sign
        // blocks never reach the database.
        if (!(block.getState() instanceof Sign)) return;
        Location loc = block.getLocation();
        DatabaseManager.RewardSign sign = db.getRewardSign(
            loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        if (sign == null) return;

        ConfigurationSection sec =
            plugin.getConfig().getConfigurationSection("economy.earn.reward-signs");
        // When reward signs are disabled the event is left untouched, so a registered sign behaves
        // like any other sign.
        if (sec == null || !sec.getBoolean("enabled", true)) return;

        Player player = e.getPlayer();
        // Cancelled as soon as the block is known to be a reward sign, so its normal interaction
        // is suppressed even when the claim is then refused.
        e.setCancelled(true);

        long now = System.currentTimeMillis();
        Long last = lastInteractMs.get(player.getUniqueId());
        if (last != null && (now - last) < INTERACT_COOLDOWN_MS) return;
        // The timestamp is stored before any claim check, so a refused click also restarts the
        // cooldown.
        lastInteractMs.put(player.getUniqueId(), now);

        // This early check only produces a message naming the sign; `claimRewardSign` below is
        // what decides whether this claim is the first.
        if (db.hasClaimedRewardSign(sign.id(), player.getUniqueId().toString())) {
            player.sendMessage(Component.text(
                "✗ You've already claimed this reward (" + sign.label() + ").",
                NamedTextColor.RED));
            return;
        }

        if (!economy.isEnabled()) {
            player.sendMessage(Component.text(
                "✗ Economy is disabled on this server.", NamedTextColor.RED));
            return;
        }

        double reward = sign.reward();
        if (reward <= 0) {
            player.sendMessage(Component.text(
                "✗ This reward sign has no payout configured.", NamedTextColor.RED));
            return;
        }

        // Mark as claimed BEFORE paying so a repeated claim doesn't double-pay.
        boolean fresh = db.claimRewardSign(sign.id(), player.getUniqueId().toString(),
            player.getName(), reward);
        if (!fresh) {
            player.sendMessage(Component.text(
                "✗ You've already claimed this reward.", NamedTextColor.RED));
            return;
        }

        // Credit player with newly issued currency and record it on the ledger.
        Bukkit.getScheduler().runTask(plugin, () -> {
            economy.deposit(player.getUniqueId(), player.getName(), reward);
            db.recordLedger("reward_sign", null, "system",
                player.getUniqueId().toString(), player.getName(),
                reward, "earn",
                "{\"sign\":" + sign.id()
                    + ",\"label\":\"" + StringEscape.json(sign.label()) + "\"}");

            // "%player%", "%label%" and "%reward%" are replaced first and '&' colour codes are
            // translated afterwards; a null label becomes an empty string.
            String msgFmt = sec.getString("message",
                "&6&l✶ &e%player% &7claimed &a%label% &7for &a%reward%");
            String msg = ChatColor.translateAlternateColorCodes('&',
                msgFmt.replace("%player%", player.getName())
                    .replace("%label%", sign.label() == null ? "" : sign.label())
                    .replace("%reward%", economy.formatAmount(reward)));
            // Broadcasting is the default; with "broadcast: false" only the claiming player sees
            // the message.
            if (sec.getBoolean("broadcast", true)) {
                Bukkit.broadcastMessage(msg);
            } else {
                player.sendMessage(msg);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignBreak(BlockBreakEvent e) {
        Block block = e.getBlock();
        if (!(block.getState() instanceof Sign)) return;
        Location loc = block.getLocation();
        DatabaseManager.RewardSign sign = db.getRewardSign(
            loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        if (sign == null) return;
        Player player = e.getPlayer();
        // A non-admin break is cancelled, so both the block and its database record stay in place.
        if (!player.hasPermission("nova.admin")) {
            e.setCancelled(true);
            player.sendMessage(Component.text(
                "✗ Only nova.admin can break reward signs.", NamedTextColor.RED));
            return;
        }
        // The returned count is used in the message, so 1 gives "1 prior claim" while 0 or 3 give
        // "claims".
        int claimsDropped = db.deleteRewardSign(loc.getWorld().getName(),
            loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        player.sendMessage(Component.text(
            "✓ Reward sign removed ("
            + sign.label() + ", " + claimsDropped + " prior claim"
            + (claimsDropped == 1 ? "" : "s") + " dropped).",
            NamedTextColor.YELLOW));
        db.logAudit(player.getName(), "reward_sign_delete", sign.label(),
            "{\"signId\":" + sign.id() + ",\"claimsDropped\":" + claimsDropped + "}", null);
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private static String plainLine(net.kyori.adventure.text.Component c) {
        // Serialising to plain text drops colours and formatting, so a coloured header still
        // normalises and matches.
        if (c == null) return null;
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // Cuts by character count, so "Dragon Slayer Quest" (19 characters) becomes "Dragon Slayer
        // Q".
        return s.length() <= max ? s : s.substring(0, max);
    }
}
