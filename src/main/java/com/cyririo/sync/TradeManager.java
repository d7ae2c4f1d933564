/*
 * Runs player-to-player trades over the /trade command. A request is stored as target-to-requester
 * in pendingRequest. Accepting it creates one TradeSession and stores it under both player UUIDs
 * in activeByPlayer. Items offered from the hand leave the inventory at once and are held in the
 * session lists, while money offers are only checked against the balance until the swap. Every
 * offer change clears both ready flags, and the second ready runs executeTrade, which rechecks
 * presence, balances and inventory room before moving money and items and writing ledger, trade
 * and audit records. All other endings (cancel, quit, idle timeout, admin override) go through
 * cancelSession, which returns held items and removes both map entries unless a swap started under
 * 5 seconds ago.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Player-to-player bilateral trade with money/item offers and ready/cancel flow.
 * All commands are /trade subcommands.
 *
 * Flow:
 *   A: /trade <player>              -- request
 *   B: /trade accept                -- opens session (GUI if available, otherwise chat)
 *   A: /trade money <amount>        -- offer currency
 *   A: /trade hand <amount?>        -- move item in main-hand to offer pool
 *   A: /trade ready                 -- first leg
 *   B: /trade ready                 -- second leg -> swap
 *   either: /trade cancel           -- abort, items returned to inventories
 */
public class TradeManager implements Listener, CommandExecutor {

    private final NovaSyncPlugin plugin;
    /**
     * db serves the /trade history query and the ledger, trade and audit rows written after a
     * swap; economy supplies balance checks, money formatting and the two transfers.
     */
    private final DatabaseManager db;
    private final EconomyManager economy;
    /**
     * Null until setTradeGUI is called; handleAccept then opens a chat-only session, and each
     * refresh call checks for null before using it.
     */
    private TradeGUI tradeGUI; // set after construction

    public TradeManager(NovaSyncPlugin plugin, DatabaseManager db, EconomyManager economy) {
        this.plugin = plugin;
        this.db = db;
        this.economy = economy;
    }

    /**
     * Only sessions accepted after this call can open the GUI, since handleAccept reads the field
     * at accept time.
     */
    public void setTradeGUI(TradeGUI gui) {
        this.tradeGUI = gui;
    }

    /** Active sessions — one entry per trading player. Both sides point at the same session. */
    private final Map<UUID, TradeSession> activeByPlayer = new ConcurrentHashMap<>();

    /** Cooldown anchors keyed by requester UUID. */
    private final Map<UUID, Long> lastRequestMs = new ConcurrentHashMap<>();

    /** Pending request: targetUUID -> requesterUUID. Cleared on accept/deny. */
    private final Map<UUID, UUID> pendingRequest = new ConcurrentHashMap<>();

    /**
     * One trade between the requester (side a) and the acceptor (side b). Handlers choose which
     * per-side field to touch by comparing the caller's UUID with aUuid through isA. Stacks in
     * aItems and bItems have already been taken out of their owner's inventory, so the session
     * holds them until a swap hands them to the other side or a cancel gives them back.
     */
    static class TradeSession {
        final UUID aUuid, bUuid;
        final String aName, bName;
        /**
         * Each /trade money replaces the side's amount rather than adding to it; 0 means that side
         * has no money leg, so executeTrade skips its transfer and ledger row.
         */
        double aMoney = 0D, bMoney = 0D;
        final List<ItemStack> aItems = new ArrayList<>();
        final List<ItemStack> bItems = new ArrayList<>();
        /**
         * handleReady runs the swap when both become true; resetReadyFlagsAndNotify clears both
         * after any offer change.
         */
        boolean aReady = false, bReady = false;
        /**
         * Refreshed by offer changes and ready toggles; tickTimeouts cancels the session once this
         * falls behind the idle cutoff.
         */
        long lastActivityMs;
        // GUI mode fields (null/false = chat-only mode, which is the default)
        org.bukkit.inventory.Inventory aInv;
        org.bukkit.inventory.Inventory bInv;
        /**
         * When true, offer and ready changes refresh both GUIs, and cancelSession and executeTrade
         * close any open window whose top inventory is aInv or bInv.
         */
        boolean guiMode = false;
        /** Re-entrancy guard for executeTrade. Set true when the swap starts,
         *  cleared in executeTrade's finally. cancelSession refuses to touch a session
         *  whose executing flag is true. */
        volatile boolean executing = false;
        /** Wall-clock ms when executing was set. cancelSession treats a flag held for
         *  5 seconds or more as a zombie and cancels regardless. */
        volatile long executingSince = 0L;

        TradeSession(UUID aUuid, String aName, UUID bUuid, String bName) {
            this.aUuid = aUuid;
            this.aName = aName;
            this.bUuid = bUuid;
            this.bName = bName;
            // The idle clock starts at acceptance, so a session nobody touches is cancelled
            // idle-timeout-seconds later.
            this.lastActivityMs = System.currentTimeMillis();
        }

        /**
         * Every UUID other than aUuid counts as side b, so callers must pass one of the two UUIDs
         * in this session.
         */
        boolean isA(UUID who) { return who.equals(aUuid); }
    }

    // -------------------------------------------------------------------------
    // Command dispatch
    // -------------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Sessions, requests and cooldowns are all keyed by player UUID, so console and other
        // non-player senders are turned away before any lookup.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use /trade.");
            return true;
        }
        Player player = (Player) sender;
        // Read from config on each command, so changing economy.trade.enabled applies to the next
        // command; sessions already open stay in the map but no subcommand can reach them while it
        // is off.
        if (!featureEnabled()) {
            player.sendMessage(ChatColor.RED + "Trade is disabled on this server.");
            return true;
        }
        if (args.length == 0) {
            sendUsage(player);
            return true;
        }

        // Matching ignores case, and each group of aliases shares one case label.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "accept":  handleAccept(player); break;
            case "deny":
            case "reject":  handleDeny(player); break;
            case "cancel":
            case "abort":   handleCancel(player); break;
            case "force-cancel":
            case "forcecancel":
            case "kill":
                // Admin escape hatch: immediately force-cancel this player's active
                // trade. Requires nova.admin.
                if (!player.hasPermission("nova.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use /trade force-cancel.");
                    return true;
                }
                handleForceCancel(player);
                break;
            case "view":
            case "status":
            case "info":    handleView(player); break;
            case "ready":
            case "confirm": handleReady(player, true); break;
            case "unready": handleReady(player, false); break;
            case "money":
            case "cash":
            case "$":
                if (args.length < 2) { player.sendMessage(ChatColor.RED + "Usage: /trade money <amount>"); return true; }
                handleAddMoney(player, args[1]);
                break;
            case "hand":
            case "item":
            case "held": {
                // Plain "/trade hand" moves the entire held stack. "/trade hand N" moves
                // up to N.
                int qty = (args.length > 1) ? parsePositiveInt(args[1], -1) : -1;
                // parsePositiveInt maps zero, negatives and non-numbers to -1, which handleAddHand
                // reads as the whole stack, so "/trade hand abc" offers everything held.
                handleAddHand(player, qty);
                break;
            }
            case "remove":
            case "clear": {
                // An empty string stands for "no argument", and handleRemove treats it the same as
                // "all".
                String what = (args.length > 1) ? args[1].toLowerCase() : "";
                handleRemove(player, what);
                break;
            }
            case "history": handleHistory(player); break;
            case "list":    handleList(player); break;
            case "help":
            case "?":       sendUsage(player); break;
            // Because subcommand words are matched first, a player whose name equals one of them,
            // such as "list" or "help", can't be requested by name.
            default:
                // First arg not a subcommand → treat as trade-request target name.
                handleRequest(player, args[0]);
                break;
        }
        // Every path returns true, so Bukkit never prints the command's usage text; each error
        // path sends its own message instead.
        return true;
    }

    // -------------------------------------------------------------------------
    // Request / accept / deny
    // -------------------------------------------------------------------------

    private void handleRequest(Player player, String targetName) {
        // Only the requester's own active session blocks a request here; an earlier pending
        // request aimed at the same target is replaced by the put below.
        if (activeByPlayer.containsKey(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You're already in a trade. /trade cancel first.");
            return;
        }
        // getPlayerExact matches whole names only, so a partial name finds nobody.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(ChatColor.RED + "Player '" + targetName + "' is not online.");
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You can't trade with yourself.");
            return;
        }
        if (activeByPlayer.containsKey(target.getUniqueId())) {
            player.sendMessage(ChatColor.RED + target.getName() + " is already in a trade.");
            return;
        }
        if (!withinTradeDistance(player, target)) {
            int maxDist = maxDistance();
            player.sendMessage(ChatColor.RED + "You must be within " + maxDist + " blocks of " + target.getName() + " to trade.");
            return;
        }

        // The cooldown anchor is stored only after every earlier check passes, so a failed attempt
        // such as an offline or distant target doesn't start it. With the default 10 s, a second
        // request 3,400 ms later gets wait = (10000 - 3400) / 1000 = 6; the division truncates, so
        // during the last second the message reads "Wait 0s".
        int cooldownSec = cooldownSeconds();
        if (cooldownSec > 0) {
            long now = System.currentTimeMillis();
            Long last = lastRequestMs.get(player.getUniqueId());
            if (last != null && (now - last) < cooldownSec * 1000L) {
                long wait = (cooldownSec * 1000L - (now - last)) / 1000L;
                player.sendMessage(ChatColor.RED + "Wait " + wait + "s between trade requests.");
                return;
            }
            lastRequestMs.put(player.getUniqueId(), now);
        }

        // Each target has one pending slot: a newer request from anyone replaces the older one,
        // and the older requester's timeout task then finds a different UUID and sends nothing.
        pendingRequest.put(target.getUniqueId(), player.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "✶ Trade request sent to " + target.getName() + ". They have 60s to accept.");

        // The buttons run the same /trade accept and /trade deny commands as the target would
        // type.
        Component acceptBtn = Component.text("[Accept]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/trade accept"))
                .hoverEvent(HoverEvent.showText(Component.text("Click to accept trade", NamedTextColor.GREEN)));
        Component denyBtn = Component.text("[Deny]", NamedTextColor.RED, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/trade deny"))
                .hoverEvent(HoverEvent.showText(Component.text("Click to deny trade", NamedTextColor.RED)));
        Component tradeMsg = Component.text()
                .append(Component.text("[Trade] ", NamedTextColor.YELLOW))
                .append(Component.text(player.getName(), NamedTextColor.GREEN))
                .append(Component.text(" wants to trade with you. ", NamedTextColor.GRAY))
                .append(acceptBtn)
                .append(Component.text(" / ", NamedTextColor.GRAY))
                .append(denyBtn)
                .append(Component.text(" (60s timeout)", NamedTextColor.GRAY))
                .build();
        target.sendMessage(tradeMsg);
        Component actionBar = Component.text("✶ Trade request from " + player.getName(),
                NamedTextColor.YELLOW, TextDecoration.BOLD);
        target.sendActionBar(actionBar);
        target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);

        // 60s timeout via scheduled task (1200 ticks). If pendingRequest still maps
        // to this requester when it fires, the request expired.
        final UUID targetId = target.getUniqueId();
        final UUID requesterId = player.getUniqueId();
        // The task compares the requester as well as the key, so an expiry scheduled for an
        // earlier request never removes a newer one to the same target.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            UUID stillPending = pendingRequest.get(targetId);
            if (stillPending != null && stillPending.equals(requesterId)) {
                pendingRequest.remove(targetId);
                Player p = Bukkit.getPlayer(requesterId);
                if (p != null && p.isOnline()) {
                    p.sendMessage(ChatColor.GRAY + "(Trade request to " + target.getName() + " expired.)");
                }
            }
        }, 20L * 60L);
    }

    private void handleAccept(Player player) {
        // Removing the entry rather than reading it means a second accept or a late deny finds
        // nothing, and the pending expiry task also finds nothing to expire.
        UUID requesterId = pendingRequest.remove(player.getUniqueId());
        if (requesterId == null) {
            player.sendMessage(ChatColor.RED + "You have no pending trade request.");
            return;
        }
        Player requester = Bukkit.getPlayer(requesterId);
        // The request is already consumed when this check or the next one fails, so the pair must
        // send a new request to try again.
        if (requester == null || !requester.isOnline()) {
            player.sendMessage(ChatColor.RED + "That player has logged off.");
            return;
        }
        // Either side may have entered a trade since the request: a requester can hold requests to
        // several targets, and once one accepts, a second accept lands here.
        if (activeByPlayer.containsKey(player.getUniqueId()) || activeByPlayer.containsKey(requesterId)) {
            player.sendMessage(ChatColor.RED + "One of you is already in another trade.");
            return;
        }

        // The requester becomes side a and the acceptor side b; both map keys point at the same
        // object, which isSessionActive and snapshotActiveSessions rely on.
        TradeSession session = new TradeSession(requesterId, requester.getName(),
                                                player.getUniqueId(), player.getName());
        activeByPlayer.put(requesterId, session);
        activeByPlayer.put(player.getUniqueId(), session);

        // Opens the shared trade GUI for both players when it is available.
        if (tradeGUI != null) {
            // The offer and ready commands work the same in either mode; the GUI is refreshed from
            // resetReadyFlagsAndNotify and handleReady when guiMode is set.
            tradeGUI.openForPair(session);
        } else {
            // Chat fallback when TradeGUI isn't wired up.
            String banner = ChatColor.GOLD + "✶ Trade opened: " + requester.getName() + " ↔ " + player.getName() + ". Add money/items with:";
            player.sendMessage(banner);
            player.sendMessage(ChatColor.YELLOW + "  /trade money <amount>  /trade hand [qty]  /trade view  /trade ready  /trade cancel");
            requester.sendMessage(banner);
            requester.sendMessage(ChatColor.YELLOW + "  /trade money <amount>  /trade hand [qty]  /trade view  /trade ready  /trade cancel");
        }
    }

    private void handleDeny(Player player) {
        // Consumes the request exactly like accept; the requester's cooldown anchor is left as is,
        // so they still wait out the cooldown before asking again.
        UUID requesterId = pendingRequest.remove(player.getUniqueId());
        if (requesterId == null) {
            player.sendMessage(ChatColor.RED + "You have no pending trade request.");
            return;
        }
        player.sendMessage(ChatColor.GRAY + "Trade request denied.");
        Player requester = Bukkit.getPlayer(requesterId);
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(ChatColor.RED + player.getName() + " denied your trade request.");
        }
    }

    // -------------------------------------------------------------------------
    // Money / item offers
    // -------------------------------------------------------------------------

    private void handleAddMoney(Player player, String amountArg) {
        TradeSession session = activeByPlayer.get(player.getUniqueId());
        if (session == null) { player.sendMessage(ChatColor.RED + "You're not in an active trade."); return; }

        double amount;
        // "$" and "," are stripped before parsing, so "$1,250.50" becomes 1250.5;
        // Double.parseDouble also takes exponent forms such as "1e3" for 1000.
        try { amount = Double.parseDouble(amountArg.replace("$", "").replace(",", "")); }
        catch (NumberFormatException nfe) { player.sendMessage(ChatColor.RED + "Amount must be a number."); return; }
        if (amount <= 0) { player.sendMessage(ChatColor.RED + "Amount must be > 0."); return; }

        // The balance is only compared here, not reserved; the money stays spendable until the
        // swap, which is why executeTrade checks both balances again.
        double balance = economy.getBalance(player.getUniqueId());
        if (balance < amount) {
            player.sendMessage(ChatColor.RED + "You only have " + economy.formatAmount(balance) + ".");
            return;
        }

        // The new amount replaces the old one: "/trade money 50" then "/trade money 20" leaves 20
        // on offer.
        if (session.isA(player.getUniqueId())) session.aMoney = amount;
        else session.bMoney = amount;
        resetReadyFlagsAndNotify(session, player, "added " + economy.formatAmount(amount));
    }

    private void handleAddHand(Player player, int qtyOverride) {
        TradeSession session = activeByPlayer.get(player.getUniqueId());
        if (session == null) {
            player.sendMessage(ChatColor.RED + "You're not in an active trade.");
            return;
        }
        // Any exception while reading the main hand is treated the same as an empty hand.
        ItemStack held;
        try { held = player.getInventory().getItemInMainHand(); }
        catch (Throwable t) { held = null; }
        if (held == null || held.getType() == Material.AIR) {
            player.sendMessage(ChatColor.RED + "You must be holding the item you want to offer.");
            return;
        }

        int available = held.getAmount();
        // No qty given moves the whole stack.
        int qty = (qtyOverride < 0) ? available : Math.min(qtyOverride, available);
        // With a stack of 64, "/trade hand 10" gives qty 10, "/trade hand 100" is capped to 64,
        // and a bare "/trade hand" also gives 64.
        if (qty <= 0) { player.sendMessage(ChatColor.RED + "Nothing to add."); return; }

        // The clone keeps the item's full data in the offer; the held stack is then reduced in
        // place, so the items are escrowed in the session the moment they are offered.
        ItemStack offered = held.clone();
        offered.setAmount(qty);

        // Deduct from hand (escrow)
        held.setAmount(available - qty);
        // The slot is cleared once nothing is left, rather than leaving a stack of amount zero in
        // the hand.
        if (held.getAmount() <= 0) player.getInventory().setItemInMainHand(null);

        List<ItemStack> offerList = session.isA(player.getUniqueId()) ? session.aItems : session.bItems;
        // Each add appends its own entry, even for a material already offered; stacks only merge
        // when added to an inventory at swap or return time.
        offerList.add(offered);

        resetReadyFlagsAndNotify(session, player, "added " + qty + "× " + offered.getType().name().toLowerCase().replace('_', ' '));
    }

    /**
     * "/trade remove money" / "/trade remove items" / "/trade remove" (both) — lets a player
     * clear their offer without cancelling the entire trade. Returns cleared items to the
     * player's inventory (with drop-on-overflow fallback). Resets ready flags on both sides.
     */
    private void handleRemove(Player player, String what) {
        // Each branch changes only the caller's own side, picked by isA, and ends with
        // resetReadyFlagsAndNotify so the other player must confirm again.
        TradeSession session = activeByPlayer.get(player.getUniqueId());
        if (session == null) {
            player.sendMessage(ChatColor.RED + "You're not in an active trade.");
            return;
        }
        boolean isA = session.isA(player.getUniqueId());
        switch (what) {
            case "money":
            case "cash":
            case "$":
                if (isA) session.aMoney = 0D; else session.bMoney = 0D;
                resetReadyFlagsAndNotify(session, player, "cleared their money offer");
                break;
            case "items":
            case "item": {
                List<ItemStack> offerList = isA ? session.aItems : session.bItems;
                // Items go back before the list is cleared, while it still holds them; anything
                // that doesn't fit drops at the player's feet.
                returnItemsToPlayer(player, offerList);
                offerList.clear();
                resetReadyFlagsAndNotify(session, player, "cleared their item offer");
                break;
            }
            case "":
            case "all": {
                if (isA) session.aMoney = 0D; else session.bMoney = 0D;
                List<ItemStack> offerList = isA ? session.aItems : session.bItems;
                returnItemsToPlayer(player, offerList);
                offerList.clear();
                resetReadyFlagsAndNotify(session, player, "cleared their entire offer");
                break;
            }
            // An unknown word changes nothing, including the ready flags.
            default:
                player.sendMessage(ChatColor.RED + "Usage: /trade remove <money|items|all>");
        }
    }

    /**
     * Called after every offer change, so a ready given against the old offer no longer counts and
     * both sides must confirm what is now on the table. It also counts as activity for the idle
     * timeout.
     */
    private void resetReadyFlagsAndNotify(TradeSession session, Player actor, String actionSummary) {
        session.aReady = false;
        session.bReady = false;
        session.lastActivityMs = System.currentTimeMillis();
        Player other = otherPlayer(session, actor.getUniqueId());
        actor.sendMessage(ChatColor.GREEN + "✓ " + actionSummary + ". Both ready flags reset.");
        if (other != null) {
            other.sendMessage(ChatColor.YELLOW + actor.getName() + " " + actionSummary + ". "
                    + ChatColor.GRAY + "(Ready flags reset — /trade ready to re-confirm.)");
        }
        // Live-refresh GUIs for both players so the updates show immediately.
        if (session.guiMode && tradeGUI != null) tradeGUI.refreshBoth(session);
    }

    // -------------------------------------------------------------------------
    // View / ready / cancel
    // -------------------------------------------------------------------------

    private void handleView(Player player) {
        // Sends the same two-side summary to whichever player asks; it changes no state and
        // doesn't count as activity.
        TradeSession s = activeByPlayer.get(player.getUniqueId());
        if (s == null) { player.sendMessage(ChatColor.RED + "You're not in an active trade."); return; }
        player.sendMessage(ChatColor.GOLD + "✶ Trade: "
                + ChatColor.WHITE + s.aName + ChatColor.GOLD + " ↔ " + ChatColor.WHITE + s.bName);
        renderSide(player, s.aName, s.aMoney, s.aItems, s.aReady);
        renderSide(player, s.bName, s.bMoney, s.bItems, s.bReady);
        // Both flags being true is normally brief, since handleReady starts the swap as soon as
        // the second flag is set.
        if (s.aReady && s.bReady) {
            player.sendMessage(ChatColor.GREEN + "✶ Both ready — executing next tick.");
        } else {
            player.sendMessage(ChatColor.GRAY + "Type " + ChatColor.YELLOW + "/trade ready" + ChatColor.GRAY + " when your offer is final.");
        }
    }

    /**
     * Builds one chat line per side: a check mark or a dot for the ready state, the money if above
     * zero, then each non-air stack as "N× name". With 100 money and 3 oak logs the tail reads
     * "100 + 3× oak log", the money part shaped by economy.formatAmount; "(nothing)" appears only
     * when the money is 0 or less and the list is empty.
     */
    private void renderSide(Player to, String name, double money, List<ItemStack> items, boolean ready) {
        StringBuilder line = new StringBuilder();
        line.append(ready ? ChatColor.GREEN + "\u2713 " : ChatColor.GRAY + "\u25cf ")
            .append(ChatColor.WHITE).append(name).append(ChatColor.GRAY).append(": ");
        if (money > 0) line.append(ChatColor.YELLOW).append(economy.formatAmount(money));
        if (!items.isEmpty()) {
            if (money > 0) line.append(ChatColor.GRAY).append(" + ");
            boolean first = true;
            for (ItemStack it : items) {
                if (it == null || it.getType().isAir()) continue;
                if (!first) line.append(ChatColor.GRAY).append(", ");
                line.append(ChatColor.AQUA).append(it.getAmount()).append("\u00d7 ")
                    .append(it.getType().name().toLowerCase().replace('_', ' '));
                first = false;
            }
        }
        if (money <= 0 && items.isEmpty()) line.append(ChatColor.DARK_GRAY).append("(nothing)");
        to.sendMessage(line.toString());
    }

    private void handleReady(Player player, boolean ready) {
        TradeSession s = activeByPlayer.get(player.getUniqueId());
        if (s == null) { player.sendMessage(ChatColor.RED + "You're not in an active trade."); return; }
        // Ready and unready may be sent any number of times before the swap; each one also counts
        // as activity.
        if (s.isA(player.getUniqueId())) s.aReady = ready; else s.bReady = ready;
        s.lastActivityMs = System.currentTimeMillis();

        Player other = otherPlayer(s, player.getUniqueId());
        if (ready) {
            player.sendMessage(ChatColor.GREEN + "✓ You are ready.");
            if (other != null) other.sendMessage(ChatColor.GREEN + player.getName() + " is ready.");
        } else {
            player.sendMessage(ChatColor.YELLOW + "─ You un-ready'd.");
            if (other != null) other.sendMessage(ChatColor.YELLOW + player.getName() + " un-ready'd.");
        }

        // The GUIs refresh before the swap check, so both windows show the new ready state even if
        // executeTrade then closes them.
        if (s.guiMode && tradeGUI != null) tradeGUI.refreshBoth(s);
        // The second player to confirm runs the whole swap synchronously inside their own command.
        if (s.aReady && s.bReady) executeTrade(s);
    }

    private void handleCancel(Player player) {
        TradeSession s = activeByPlayer.get(player.getUniqueId());
        if (s == null) { player.sendMessage(ChatColor.RED + "You're not in an active trade."); return; }
        // Goes through cancelSession, so a cancel during the first 5 s of a running swap is logged
        // and ignored.
        cancelSession(s, ChatColor.YELLOW + player.getName() + " cancelled the trade.");
    }

    /**
     * Admin escape hatch — cancels the session regardless of ready state. The executing
     * flag is cleared first so the cancel goes through; items are returned.
     */
    private void handleForceCancel(Player player) {
        // The lookup uses the admin's own UUID, so this only ends a trade the admin is part of;
        // other players' trades are reached through forceCancelForUuid.
        TradeSession s = activeByPlayer.get(player.getUniqueId());
        if (s == null) {
            player.sendMessage(ChatColor.RED + "You're not in an active trade (nothing to force-cancel).");
            return;
        }
        // Clear the executing flag explicitly — if we're here, the swap is either stuck or
        // never going to complete, so let the cancel proceed through.
        s.executing = false;
        cancelSession(s, ChatColor.RED + "⚠ " + player.getName() + " force-cancelled the trade (admin override).");
        player.sendMessage(ChatColor.GREEN + "✓ Trade force-cancelled.");
    }

    /**
     * Cancels any active trade for this UUID and returns items. Returns true if a session
     * was found and cancelled.
     */
    public boolean forceCancelForUuid(java.util.UUID who, String broadcastMsg) {
        // Clearing executing before the call lets cancelSession skip its 5 s guard, so this ends
        // the session even during a swap; a null message falls back to a generic notice.
        TradeSession s = activeByPlayer.get(who);
        if (s == null) return false;
        s.executing = false;
        cancelSession(s, broadcastMsg != null ? broadcastMsg
            : ChatColor.RED + "⚠ Trade force-cancelled by an admin.");
        return true;
    }

    private void handleHistory(Player player) {
        // Asks DatabaseManager for at most 10 rows. Each row is stored from side a's view, so the
        // player's side is found by comparing their UUID with a_uuid, and the given/received
        // fields are swapped when they were side b.
        List<Map<String, Object>> rows = db.getTradeHistoryForPlayer(player.getUniqueId().toString(), 10);
        if (rows.isEmpty()) {
            player.sendMessage(ChatColor.GRAY + "No trade history.");
            return;
        }
        player.sendMessage(ChatColor.GOLD + "✶ Last " + rows.size() + " trade(s):");
        for (Map<String, Object> r : rows) {
            boolean youAreA = player.getUniqueId().toString().equals(String.valueOf(r.get("a_uuid")));
            String other = youAreA ? String.valueOf(r.get("b_name")) : String.valueOf(r.get("a_name"));
            // Money columns are cast to Number and widened to double; a missing key counts as 0.
            double yourMoney = youAreA ? ((Number) r.getOrDefault("a_money", 0)).doubleValue()
                                       : ((Number) r.getOrDefault("b_money", 0)).doubleValue();
            double theirMoney = youAreA ? ((Number) r.getOrDefault("b_money", 0)).doubleValue()
                                        : ((Number) r.getOrDefault("a_money", 0)).doubleValue();
            String yourItems = String.valueOf(youAreA ? r.get("a_items") : r.get("b_items"));
            String theirItems = String.valueOf(youAreA ? r.get("b_items") : r.get("a_items"));
            player.sendMessage(ChatColor.GRAY + String.valueOf(r.get("completed_at"))
                + ChatColor.WHITE + " ↔ " + other
                + ChatColor.GRAY + " (gave " + economy.formatAmount(yourMoney) + " + " + yourItems
                + ", got " + economy.formatAmount(theirMoney) + " + " + theirItems + ")");
        }
    }

    // -------------------------------------------------------------------------
    // Execution (swap)
    // -------------------------------------------------------------------------

    private void executeTrade(TradeSession s) {
        // Mark as executing BEFORE anything else so any concurrent cancelSession call
        // refuses to return items while the swap is in flight.
        s.executing = true;
        // The start time that cancelSession's zombie check measures against.
        s.executingSince = System.currentTimeMillis();
        plugin.getLogger().info("[Trade] executeTrade START aName=" + s.aName + " bName=" + s.bName
            + " aMoney=" + s.aMoney + " bMoney=" + s.bMoney + " aItems=" + s.aItems.size() + " bItems=" + s.bItems.size());
        // Marks the point after which items have been delivered; the catch uses it to decide
        // whether to end the session.
        boolean swapped = false;
        try {
            Player a = Bukkit.getPlayer(s.aUuid);
            Player b = Bukkit.getPlayer(s.bUuid);
            // Each abort clears executing before calling cancelSession; with the flag still set,
            // cancelSession would see a fresh swap and ignore the call.
            if (a == null || b == null || !a.isOnline() || !b.isOnline()) {
                plugin.getLogger().info("[Trade] executeTrade aborted — a player is offline");
                s.executing = false;
                cancelSession(s, ChatColor.RED + "A player logged off — trade cancelled, items returned.");
                return;
            }
            // Checked again because money offers are never reserved; a player may have spent the
            // money after offering it.
            if (economy.getBalance(s.aUuid) < s.aMoney) {
                plugin.getLogger().info("[Trade] executeTrade aborted — " + s.aName + " can't afford $" + s.aMoney);
                s.executing = false;
                cancelSession(s, ChatColor.RED + s.aName + " can no longer cover their money offer. Trade cancelled.");
                return;
            }
            if (economy.getBalance(s.bUuid) < s.bMoney) {
                plugin.getLogger().info("[Trade] executeTrade aborted — " + s.bName + " can't afford $" + s.bMoney);
                s.executing = false;
                cancelSession(s, ChatColor.RED + s.bName + " can no longer cover their money offer. Trade cancelled.");
                return;
            }

            // Inventory room check — a crash mid-swap is worse than a graceful cancel
            boolean aCanFit = canFit(a, s.bItems);
            // Each side is checked against what it will receive: a gets b's items and b gets a's.
            boolean bCanFit = canFit(b, s.aItems);
            if (!aCanFit || !bCanFit) {
                plugin.getLogger().info("[Trade] executeTrade aborted — inventory full. aCanFit=" + aCanFit + " bCanFit=" + bCanFit);
                s.executing = false;
                cancelSession(s, ChatColor.RED + "Not enough inventory room. Trade cancelled, items returned.");
                return;
            }

        // Transfer money first. If any of these threw we'd abort before touching items.
        if (s.aMoney > 0) economy.transfer(s.aUuid, s.aName, s.bUuid, s.bName, s.aMoney);
        // Each leg moves money from the offering side to the other side; a zero offer is skipped,
        // so an items-only trade never calls the economy.
        if (s.bMoney > 0) economy.transfer(s.bUuid, s.bName, s.aUuid, s.aName, s.bMoney);

        // Swap items <-- addItem here can drop stacks if inventory is full; we checked above.
        for (ItemStack it : s.bItems) {
            // Clones are added so the session lists keep their stacks for the JSON records below;
            // any leftover still drops at the receiver's feet.
            if (it == null || it.getType().isAir()) continue;
            Map<Integer, ItemStack> leftover = a.getInventory().addItem(it.clone());
            for (ItemStack drop : leftover.values()) a.getWorld().dropItemNaturally(a.getLocation(), drop);
        }
        for (ItemStack it : s.aItems) {
            if (it == null || it.getType().isAir()) continue;
            Map<Integer, ItemStack> leftover = b.getInventory().addItem(it.clone());
            for (ItemStack drop : leftover.values()) b.getWorld().dropItemNaturally(b.getLocation(), drop);
        }
        // From here on the items are delivered, so a later exception must not send them back
        // through cancelSession.
        swapped = true;
        // Pushes the changed inventories to both clients.
        a.updateInventory();
        b.updateInventory();

        // Both item lists are serialised once and reused for the ledger, trade log and audit rows,
        // with StringEscape.json embedding the array text as a JSON string value. One ledger row
        // is written per money leg, from payer to payee, carrying that payer's items; a side that
        // offered no money writes no ledger row, while logTrade and logAudit are written for every
        // completed trade.
        String aItemsJson = itemsJson(s.aItems);
        String bItemsJson = itemsJson(s.bItems);

        // Ledger entries for the two money legs
        if (s.aMoney > 0) db.recordLedger("trade", s.aUuid.toString(), s.aName,
                s.bUuid.toString(), s.bName, s.aMoney, "transfer",
                "{\"items\":\"" + StringEscape.json(aItemsJson) + "\"}");
        if (s.bMoney > 0) db.recordLedger("trade", s.bUuid.toString(), s.bName,
                s.aUuid.toString(), s.aName, s.bMoney, "transfer",
                "{\"items\":\"" + StringEscape.json(bItemsJson) + "\"}");
        db.logTrade(s.aUuid.toString(), s.aName, s.bUuid.toString(), s.bName,
                s.aMoney, s.bMoney, aItemsJson, bItemsJson);
        db.logAudit(s.aName, "trade_complete", s.bName,
                "{\"aMoney\":" + s.aMoney + ",\"bMoney\":" + s.bMoney
                + ",\"aItems\":\"" + StringEscape.json(aItemsJson) + "\","
                + "\"bItems\":\"" + StringEscape.json(bItemsJson) + "\"}", null);

            a.sendMessage(ChatColor.GREEN + "✶ Trade with " + s.bName + " complete.");
            b.sendMessage(ChatColor.GREEN + "✶ Trade with " + s.aName + " complete.");
            // The map entries are removed only after logging succeeds. If anything above throws
            // before the items are swapped, the session stays active and ends later through
            // tickTimeouts, by which point the 5 s zombie threshold has passed. After the swap,
            // the catch below ends the session instead.
            activeByPlayer.remove(s.aUuid);
            activeByPlayer.remove(s.bUuid);
            // Dispose of trade GUIs still open (GUI mode).
            Player ap = Bukkit.getPlayer(s.aUuid);
            Player bp = Bukkit.getPlayer(s.bUuid);
            // Only a window whose top inventory is this session's GUI is closed, so another
            // container the player has open is left alone.
            if (ap != null && ap.isOnline() && ap.getOpenInventory() != null
                    && ap.getOpenInventory().getTopInventory() == s.aInv) ap.closeInventory();
            if (bp != null && bp.isOnline() && bp.getOpenInventory() != null
                    && bp.getOpenInventory().getTopInventory() == s.bInv) bp.closeInventory();
            plugin.getLogger().info("[Trade] executeTrade COMPLETE " + s.aName + " <-> " + s.bName);
        } catch (Throwable t) {
            // Critical: if anything threw before activeByPlayer was cleared, log it loudly.
            // Before the swap, the session will eventually hit idle-timeout and get cancelled;
            // after the swap, the offers were delivered, so the session is ended here.
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "[Trade] executeTrade threw", t);
            // Clearing the lists keeps any remaining reference to the session, such as one passed
            // to cancelSessionExternal, from returning items that were already delivered.
            if (swapped) {
                s.aItems.clear();
                s.bItems.clear();
                activeByPlayer.remove(s.aUuid);
                activeByPlayer.remove(s.bUuid);
            }
        } finally {
            // Runs on every path, including the early returns that already cleared the flag.
            s.executing = false;
        }
    }

    /** Quick simulation — does player's inventory have room for the incoming stacks? */
    private boolean canFit(Player p, List<ItemStack> items) {
        // Clone current contents into a scratch inventory and try to add the incoming
        // stacks. If anything drops to leftover, we don't have room.
        ItemStack[] snapshot = new ItemStack[p.getInventory().getStorageContents().length];
        // Only storage slots are copied, so armour and off-hand slots play no part;
        // Bukkit.createInventory needs a size that is a multiple of 9, which the 36 storage slots
        // of a player inventory meet.
        ItemStack[] live = p.getInventory().getStorageContents();
        for (int i = 0; i < live.length; i++) snapshot[i] = live[i] == null ? null : live[i].clone();
        Inventory scratch = Bukkit.createInventory(null, snapshot.length);
        scratch.setContents(snapshot);
        for (ItemStack it : items) {
            if (it == null || it.getType().isAir()) continue;
            // Stacks are added in order, so earlier ones use space later ones might need, and the
            // first leftover fails the whole check; clones keep the real offer stacks unchanged.
            Map<Integer, ItemStack> leftover = scratch.addItem(it.clone());
            if (!leftover.isEmpty()) return false;
        }
        return true;
    }

    private void cancelSession(TradeSession s, String broadcastMsg) {
        // Re-entrancy guard: if a swap is in flight (executing), only accept the cancel
        // once the executing flag has been held for 5s or more (zombie threshold).
        // Otherwise swallow the call. The executing flag resets in executeTrade's
        // finally block so normal completion paths are unaffected.
        if (s.executing) {
            // A cancel 1,200 ms after the swap began is logged and dropped; one at 5,000 ms or
            // later clears the flag and goes ahead.
            long age = System.currentTimeMillis() - s.executingSince;
            if (age < 5_000L) {
                plugin.getLogger().info("[Trade] cancelSession swallowed (executing " + age + "ms) — swap in flight");
                return;
            }
            plugin.getLogger().warning("[Trade] Zombie executing flag (" + age + "ms old) — forcing cancel. aName=" + s.aName + " bName=" + s.bName);
            s.executing = false;
        }
        Player a = Bukkit.getPlayer(s.aUuid);
        Player b = Bukkit.getPlayer(s.bUuid);

        // GUI mode: close any open trade GUIs for either side before returning items
        // (returnItemsToPlayer dumps directly into player.getInventory(), which would
        // desync the open window).
        if (s.guiMode) {
            if (a != null && a.isOnline() && a.getOpenInventory() != null
                    && a.getOpenInventory().getTopInventory() == s.aInv) a.closeInventory();
            if (b != null && b.isOnline() && b.getOpenInventory() != null
                    && b.getOpenInventory().getTopInventory() == s.bInv) b.closeInventory();
        }

        // An offline side's items are only logged by dropOrWarn; both lists are then cleared, so
        // the items leave the session either way.
        if (a != null && a.isOnline()) returnItemsToPlayer(a, s.aItems); else dropOrWarn(s.aName, s.aItems);
        if (b != null && b.isOnline()) returnItemsToPlayer(b, s.bItems); else dropOrWarn(s.bName, s.bItems);
        s.aItems.clear();
        s.bItems.clear();

        // Both online players get the same message, which names whoever caused the cancel.
        if (a != null && a.isOnline()) a.sendMessage(broadcastMsg);
        if (b != null && b.isOnline()) b.sendMessage(broadcastMsg);
        // Removing both keys ends the session for every UUID lookup, so both players can request
        // new trades at once.
        activeByPlayer.remove(s.aUuid);
        activeByPlayer.remove(s.bUuid);
    }

    private void returnItemsToPlayer(Player p, List<ItemStack> items) {
        for (ItemStack it : items) {
            if (it == null || it.getType().isAir()) continue;
            // The stored stacks are added directly rather than as clones; callers clear the list
            // afterwards so each stack leaves the session once.
            Map<Integer, ItemStack> leftover = p.getInventory().addItem(it);
            for (ItemStack drop : leftover.values()) p.getWorld().dropItemNaturally(p.getLocation(), drop);
        }
    }

    private void dropOrWarn(String name, List<ItemStack> items) {
        // Offline player at cancel time — items can't be returned, so log them for
        // manual reconciliation.
        if (items.isEmpty()) return;
        // Only the count and the player name reach the log, not the materials or amounts.
        plugin.getLogger().warning("[Trade] Couldn't return " + items.size()
            + " item(s) to offline player " + name + " — they will need manual reconciliation");
    }

    // -------------------------------------------------------------------------
    // Quit handling
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        TradeSession s = activeByPlayer.get(id);
        if (s != null) {
            // If the quitting player's partner is online, the partner gets their own items back;
            // the quitting side goes down the online or dropOrWarn branch depending on what
            // Bukkit.getPlayer returns at this point.
            cancelSession(s, ChatColor.RED + e.getPlayer().getName() + " disconnected — trade cancelled.");
        }
        // Drop pending requests this player sent or received.
        pendingRequest.values().removeIf(requester -> requester.equals(id));
        // The entry keyed by this player is the request they received; the removeIf above already
        // dropped every request they sent, so those timeout tasks later find nothing.
        pendingRequest.remove(id);
    }

    /** Public wrapper around cancelSession. */
    public void cancelSessionExternal(TradeSession s, String broadcastMsg) {
        // The same 5 s guard applies as for internal cancels.
        cancelSession(s, broadcastMsg);
    }

    /** Public wrapper around executeTrade. */
    public void executeTradeExternal(TradeSession s) {
        // Runs the swap without looking at the ready flags; only handleReady checks them.
        executeTrade(s);
    }

    /** True if {@code s} is still the current session for its a-player UUID. */
    public boolean isSessionActive(TradeSession s) {
        // Identity comparison, so a newer session between the same two players doesn't count;
        // checking a's key alone is enough because both keys are always set and removed together.
        return activeByPlayer.containsKey(s.aUuid)
            && activeByPlayer.get(s.aUuid) == s;
    }

    // -------------------------------------------------------------------------
    // Snapshot / timeouts
    // -------------------------------------------------------------------------

    /**
     * Read-only snapshot of every active trade session. One row per session
     * (de-duplicated — each session is keyed twice in {@code activeByPlayer}
     * under aUuid AND bUuid).
     */
    public java.util.List<java.util.Map<String, Object>> snapshotActiveSessions() {
        java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<>();
        java.util.Set<TradeSession> seen = new java.util.HashSet<>();
        long now = System.currentTimeMillis();
        // seen relies on TradeSession's default identity equality, so each session, stored under
        // two keys, yields one row.
        for (TradeSession s : activeByPlayer.values()) {
            if (!seen.add(s)) continue;
            java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("aName", s.aName);
            row.put("bName", s.bName);
            row.put("aUuid", s.aUuid.toString());
            row.put("bUuid", s.bUuid.toString());
            row.put("aMoney", s.aMoney);
            row.put("bMoney", s.bMoney);
            // Stacks counts non-null, non-air entries and Qty sums their amounts: 64 stone and 12
            // glass give 2 stacks and 76 quantity.
            int aStacks = 0, aQty = 0, bStacks = 0, bQty = 0;
            for (ItemStack it : s.aItems) {
                if (it != null && !it.getType().isAir()) { aStacks++; aQty += it.getAmount(); }
            }
            for (ItemStack it : s.bItems) {
                if (it != null && !it.getType().isAir()) { bStacks++; bQty += it.getAmount(); }
            }
            row.put("aItems", aStacks);
            row.put("bItems", bStacks);
            row.put("aQty", aQty);
            row.put("bQty", bQty);
            row.put("aReady", s.aReady);
            row.put("bReady", s.bReady);
            row.put("guiMode", s.guiMode);
            // Age since the last activity, not since creation, clamped so it is never negative.
            row.put("ageMs", Math.max(0L, now - s.lastActivityMs));
            out.add(row);
        }
        return out;
    }

    /**
     * Each call cancels every session idle longer than idle-timeout-seconds; a value of 0 or less
     * turns idle cancels off.
     */
    public void tickTimeouts() {
        if (activeByPlayer.isEmpty()) return;
        int timeout = idleTimeoutSeconds();
        if (timeout <= 0) return;
        // With the default 120 s at now = 1,000,000 ms, the cutoff is 880,000, so a session last
        // active at 870,000 is cancelled and one at 890,000 is kept.
        long cutoff = System.currentTimeMillis() - timeout * 1000L;
        // Collect stale sessions first (each appears twice in the map), then cancel them.
        List<TradeSession> stale = new ArrayList<>();
        // stale.contains also compares by identity, so each session, listed twice in the map, is
        // cancelled once. A session whose swap began under 5 s ago is skipped by cancelSession and
        // caught on a later tick.
        for (TradeSession s : Collections.unmodifiableCollection(activeByPlayer.values())) {
            if (s.lastActivityMs < cutoff && !stale.contains(s)) stale.add(s);
        }
        for (TradeSession s : stale) {
            cancelSession(s, ChatColor.RED + "Trade timed out after " + timeout + "s of inactivity.");
        }
    }

    /** Returns the pending-request sender for a target UUID, or null. */
    public UUID getPendingRequestSender(UUID targetId) {
        return pendingRequest.get(targetId);
    }

    /**
     * Admin-only: {@code /trade list} — shows all pending trade requests and active trades.
     */
    private void handleList(Player player) {
        // Uses nova.trade.admin, a separate permission from the nova.admin check on force-cancel.
        if (!player.hasPermission("nova.trade.admin")) {
            player.sendMessage(ChatColor.RED + "You need nova.trade.admin for /trade list.");
            return;
        }

        player.sendMessage(ChatColor.GOLD + "✶ Pending trade requests:");
        if (pendingRequest.isEmpty()) {
            player.sendMessage(ChatColor.GRAY + "  (none)");
        } else {
            for (Map.Entry<UUID, UUID> e : pendingRequest.entrySet()) {
                Player target = Bukkit.getPlayer(e.getKey());
                Player sender = Bukkit.getPlayer(e.getValue());
                // Offline players are shown by the first 8 characters of their UUID.
                String tName = target != null ? target.getName() : e.getKey().toString().substring(0, 8);
                String sName = sender != null ? sender.getName() : e.getValue().toString().substring(0, 8);
                player.sendMessage(ChatColor.GRAY + "  " + sName + " → " + tName);
            }
        }

        player.sendMessage(ChatColor.GOLD + "✶ Active trade sessions:");
        List<Map<String, Object>> sessions = snapshotActiveSessions();
        if (sessions.isEmpty()) {
            player.sendMessage(ChatColor.GRAY + "  (none)");
        } else {
            for (Map<String, Object> s : sessions) {
                // Values come straight from snapshotActiveSessions: money is printed as raw
                // doubles and items as stack counts, not quantities.
                player.sendMessage(ChatColor.GRAY + "  " + s.get("aName") + " ↔ " + s.get("bName")
                        + " (money: " + s.get("aMoney") + "/" + s.get("bMoney")
                        + ", items: " + s.get("aItems") + "/" + s.get("bItems")
                        + ", ready: " + s.get("aReady") + "/" + s.get("bReady") + ")");
            }
        }
    }

    // -------------------------------------------------------------------------
    // Small helpers
    // -------------------------------------------------------------------------

    private Player otherPlayer(TradeSession s, UUID thisPlayer) {
        // Returns null when the other side is offline; callers then skip messaging them.
        UUID otherId = thisPlayer.equals(s.aUuid) ? s.bUuid : s.aUuid;
        return Bukkit.getPlayer(otherId);
    }

    /**
     * True if both players are in the same world and within the configured trade distance.
     * max-distance=0 disables the check entirely (remote trade).
     */
    private boolean withinTradeDistance(Player a, Player b) {
        // Squared distances avoid a square root: with the default 16, players 15 blocks apart pass
        // (225 <= 256) and 17 apart fail (289 > 256). Different worlds always fail unless the
        // check is off.
        int max = maxDistance();
        if (max <= 0) return true;
        if (!a.getWorld().equals(b.getWorld())) return false;
        return a.getLocation().distanceSquared(b.getLocation()) <= (double) max * max;
    }

    /**
     * Each getter reads the live config with the default shown, so a changed value applies at the
     * next check.
     */
    private boolean featureEnabled() {
        return plugin.getConfig().getBoolean("economy.trade.enabled", true);
    }
    private int maxDistance() {
        return plugin.getConfig().getInt("economy.trade.max-distance", 16);
    }
    private int cooldownSeconds() {
        return plugin.getConfig().getInt("economy.trade.request-cooldown-seconds", 10);
    }
    private int idleTimeoutSeconds() {
        return plugin.getConfig().getInt("economy.trade.idle-timeout-seconds", 120);
    }

    /**
     * Any text that isn't a positive int, including a number past Integer.MAX_VALUE, returns the
     * fallback.
     */
    private static int parsePositiveInt(String s, int fallback) {
        try { int v = Integer.parseInt(s); return v > 0 ? v : fallback; }
        catch (NumberFormatException nfe) { return fallback; }
    }

    /**
     * Records only the lower-case material name and amount, skipping null and air: 3 oak logs and
     * 1 diamond sword give [{"material":"oak_log","qty":3},{"material":"diamond_sword","qty":1}].
     */
    private static String itemsJson(List<ItemStack> items) {
        if (items == null || items.isEmpty()) return "[]";
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (ItemStack it : items) {
            if (it == null || it.getType().isAir()) continue;
            if (!first) sb.append(",");
            sb.append("{\"material\":\"").append(it.getType().name().toLowerCase())
              .append("\",\"qty\":").append(it.getAmount()).append("}");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    private void sendUsage(Player p) {
        p.sendMessage(ChatColor.GOLD + "✶ /trade usage:");
        p.sendMessage(ChatColor.YELLOW + "  /trade <player>" + ChatColor.GRAY + "  — request trade");
        p.sendMessage(ChatColor.YELLOW + "  /trade accept | deny" + ChatColor.GRAY + "  — respond to request");
        p.sendMessage(ChatColor.YELLOW + "  /trade money <amount>" + ChatColor.GRAY + "  — offer currency");
        p.sendMessage(ChatColor.YELLOW + "  /trade hand [qty]" + ChatColor.GRAY + "  — offer the item in your hand");
        p.sendMessage(ChatColor.YELLOW + "  /trade view" + ChatColor.GRAY + "  — show both offers");
        p.sendMessage(ChatColor.YELLOW + "  /trade remove <money|items|all>");
        p.sendMessage(ChatColor.YELLOW + "  /trade ready | unready" + ChatColor.GRAY + "  — both ready → swap");
        p.sendMessage(ChatColor.YELLOW + "  /trade cancel" + ChatColor.GRAY + "  — abort, items returned");
        p.sendMessage(ChatColor.YELLOW + "  /trade history" + ChatColor.GRAY + "  — your last 10 trades");
        // The list line is shown only to holders of nova.trade.admin, the same permission
        // handleList checks.
        if (p.hasPermission("nova.trade.admin")) {
            p.sendMessage(ChatColor.YELLOW + "  /trade list" + ChatColor.GRAY + "  — (admin) show all pending + active trades");
        }
    }
}
