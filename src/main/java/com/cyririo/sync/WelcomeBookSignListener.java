package com.cyririo.sync;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Sign placement + interaction for the Nova Book wall sign.
 *
 * <p><strong>Place a Book sign</strong>: when the player places a
 * sign with line 1 = {@code [nova-book]} (case-insensitive, with or
 * without surrounding spaces), the plugin auto-formats the sign:
 *   <ul>
 *     <li>Line 1: {@code [Nova-Book]} (formatted)</li>
 *     <li>Line 2: {@code Right-click} (only if line 2 was empty)</li>
 *     <li>Line 3: {@code for the}</li>
 *     <li>Line 4: {@code Server Guide}</li>
 *   </ul>
 * Admin-only \u2014 players who are neither op nor hold
 * {@code nova.welcome-book.admin} get a warning and the sign change
 * is cancelled.
 *
 * <p><strong>Right-click to give a fresh book copy</strong>: any
 * sign with line 1 = {@code [nova-book]} grants the WRITTEN_BOOK to
 * whoever right-clicks. Cooldown is 4 seconds per player.
 */
public class WelcomeBookSignListener implements Listener {

    private static final String MARKER = "[nova-book]";
    private static final long COOLDOWN_MS = 4000L;

    private final NovaSyncPlugin plugin;
    private final ConcurrentHashMap<UUID, Long> lastClickMs = new ConcurrentHashMap<>();

    public WelcomeBookSignListener(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        String line0 = event.getLine(0);
        if (line0 == null) return;
        // Whitespace and case are ignored, so " [NOVA-BOOK] " also matches.
        if (!MARKER.equalsIgnoreCase(line0.trim())) return;
        Player player = event.getPlayer();
        if (!player.isOp() && !player.hasPermission("nova.welcome-book.admin")) {
            player.sendMessage(ChatColor.RED + "Only operators can place a " + "[nova-book]" + " sign.");
            event.setCancelled(true);
            return;
        }
        // Auto-format the sign.
        event.setLine(0, ChatColor.GOLD + "[Nova-Book]");
        // Lines 2 to 4 are filled only when line 2 is blank, so custom text the placer typed is
        // left in place.
        if (event.getLine(1) == null || event.getLine(1).isEmpty()) {
            event.setLine(1, ChatColor.YELLOW + "Right-click");
            event.setLine(2, ChatColor.YELLOW + "for the");
            event.setLine(3, ChatColor.YELLOW + "Server Guide");
        }
        player.sendMessage(ChatColor.GREEN + "\u2713 Welcome-book sign placed. " + "Players can right-click to receive a fresh copy.");
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        // block.getState() is checked for being a sign before any cast, so other blocks are
        // ignored.
        if (!(block.getState() instanceof Sign sign)) return;
        String line0 = stripColors(sign.getLine(0));
        if (!MARKER.equalsIgnoreCase(line0.trim())) return;
        Player player = event.getPlayer();
        // Per-player cooldown \u2014 prevents fast-clicking from spamming
        // dozens of books into a player's inventory.
        long now = System.currentTimeMillis();
        Long last = lastClickMs.get(player.getUniqueId());
        if (last != null && now - last < COOLDOWN_MS) {
            event.setCancelled(true);
            return;
        }
        // The cooldown starts before delivery, so a failed giveBook still blocks retries for 4
        // seconds; entries are never removed from the map.
        lastClickMs.put(player.getUniqueId(), now);
        WelcomeBookManager wbm = plugin.getWelcomeBookManager();
        // If the book manager is absent, the click is not cancelled, so normal sign interaction
        // continues.
        if (wbm == null) return;
        wbm.giveBook(player);
        event.setCancelled(true);
    }

    private static String stripColors(String s) {
        if (s == null) return "";
        return ChatColor.stripColor(s);
    }
}
