package com.cyririo.sync;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Native Minecraft chest GUI for player-to-player trades.
 *
 * Layout (54-slot / double chest):
 *
 *   Rows 1-4: your offer in the left 4 columns (0-3, 9-12, 18-21, 27-30),
 *             a divider column (4, 13, 22, 31, 40, 49),
 *             their offer mirrored in the right 4 columns (5-8, 14-17, 23-26, 32-35).
 *   Row 5:    36 -100  37 -10  38 -1  39 YOUR $  41 THEIR $  42 +1  43 +10  44 +100
 *   Row 6:    45 YOUR READY  46 filler  48 HELP  50 STATUS  52 CANCEL  53 THEIR READY
 *
 * YOU edit slots in the left columns (and the money buttons), THEM appears
 * mirrored on the right side (read-only).
 *
 * Click semantics:
 *   - Click your offer slot with EMPTY cursor → pick that item up onto the cursor
 *   - Click your offer slot with an item on the cursor → place it there
 *     (right click places one), or swap with the item already there
 *   - Shift-click your offer slot → return the item to your inventory
 *   - Shift-click an item in your own inventory → merge into a matching
 *     stack of your offer or place it in the next free slot
 *   - Click money buttons → adjust your offered money ±1/±10/±100
 *   - Click green wool → ready toggle
 *   - Click the barrier → cancel trade
 *
 * Any other click in the top inventory is rejected, and drags that touch
 * the top inventory are cancelled. Changing items or money resets both
 * players' ready flags (so an item swap can't be snuck pre-ready).
 * Closing the inventory also cancels the whole trade.
 */
public class TradeGUI implements Listener {

    private static final int SIZE = 54;
    private static final int[] YOUR_SLOTS = {0,1,2,3, 9,10,11,12, 18,19,20,21, 27,28,29,30};   // 16 your offer slots
    private static final int[] MIRROR_SLOTS = {5,6,7,8, 14,15,16,17, 23,24,25,26, 32,33,34,35};

    private static final int[] DIVIDER_SLOTS = {4,13,22,31,40,49};

    private static final int SLOT_MONEY_MINUS_100 = 36;
    private static final int SLOT_MONEY_MINUS_10  = 37;
    private static final int SLOT_MONEY_MINUS_1   = 38;
    private static final int SLOT_MONEY_YOUR      = 39;
    private static final int SLOT_MONEY_THEIRS    = 41;
    private static final int SLOT_MONEY_PLUS_1    = 42;
    private static final int SLOT_MONEY_PLUS_10   = 43;
    private static final int SLOT_MONEY_PLUS_100  = 44;

    private static final int SLOT_YOUR_READY = 45;
    private static final int SLOT_INFO_LEFT  = 46;
    private static final int SLOT_HELP       = 48;
    private static final int SLOT_STATUS     = 50;
    private static final int SLOT_CANCEL     = 52;
    private static final int SLOT_THEIR_READY = 53;

    private final NovaSyncPlugin plugin;
    private final TradeManager manager;
    private final EconomyManager economy;

    /** Map viewer UUID → their open trade GUI holder. */
    private final Map<UUID, Holder> openByViewer = new ConcurrentHashMap<>();

    public TradeGUI(NovaSyncPlugin plugin, TradeManager manager, EconomyManager economy) {
        this.plugin = plugin;
        this.manager = manager;
        this.economy = economy;
    }

    // ── Holder ───────────────────────────────────────────────
    static final class Holder implements org.bukkit.inventory.InventoryHolder {
        final TradeManager.TradeSession session;
        final boolean isA;
        Inventory inv;
        Holder(TradeManager.TradeSession session, boolean isA) {
            this.session = session;
            this.isA = isA;
        }
        public Inventory getInventory() { return inv; }
    }

    // ── Open ────────────────────────────────────────────────

    public void openForPair(TradeManager.TradeSession session) {
        Player a = org.bukkit.Bukkit.getPlayer(session.aUuid);
        Player b = org.bukkit.Bukkit.getPlayer(session.bUuid);
        if (a == null || b == null) {
            plugin.getLogger().warning("[TradeGUI] openForPair: one side not online");
            return;
        }
        // guiMode is set before refreshBoth, because refreshBoth returns early without it.
        session.guiMode = true;

        Holder ha = new Holder(session, true);
        Holder hb = new Holder(session, false);
        ha.inv = org.bukkit.Bukkit.createInventory(ha, SIZE, gold(ChatColor.BOLD + "Trade ↔ " + session.bName));
        hb.inv = org.bukkit.Bukkit.createInventory(hb, SIZE, gold(ChatColor.BOLD + "Trade ↔ " + session.aName));

        session.aInv = ha.inv;
        session.bInv = hb.inv;

        refreshBoth(session);

        // Viewers are registered before the windows open, so any click or close event that follows
        // can find its holder.
        openByViewer.put(session.aUuid, ha);
        openByViewer.put(session.bUuid, hb);
        a.openInventory(ha.inv);
        b.openInventory(hb.inv);

        String msg = gold("✶ Trade GUI opened — drag items from your inventory into the left 4 columns " +
                "to offer. Click the green wool when ready.");
        a.sendMessage(msg); b.sendMessage(msg);
    }

    public void refreshBoth(TradeManager.TradeSession session) {
        // Rendering is skipped until openForPair has set guiMode and stored both inventories.
        if (!session.guiMode) return;
        if (session.aInv != null) renderFor(session, session.aInv, true);
        if (session.bInv != null) renderFor(session, session.bInv, false);
    }

    // ── Render ──────────────────────────────────────────────

    private void renderFor(TradeManager.TradeSession s, Inventory inv, boolean isA) {
        // Resolve "your" vs "them" snapshots
        List<ItemStack> yourItems = isA ? s.aItems : s.bItems;
        List<ItemStack> theirItems = isA ? s.bItems : s.aItems;
        double yourMoney = isA ? s.aMoney : s.bMoney;
        double theirMoney = isA ? s.bMoney : s.aMoney;
        boolean yourReady = isA ? s.aReady : s.bReady;
        boolean theirReady = isA ? s.bReady : s.aReady;
        String yourName = isA ? s.aName : s.bName;
        String theirName = isA ? s.bName : s.aName;

        // Place your offer items (left half, in list order)
        for (int i = 0; i < YOUR_SLOTS.length; i++) {
            // Slots past the end of the offer list, and null entries in it, render as empty slots.
            ItemStack it = i < yourItems.size() ? yourItems.get(i) : null;
            // Clones are placed so that nothing done to the displayed stacks can change the
            // session's own items.
            inv.setItem(YOUR_SLOTS[i], it == null ? null : it.clone());
        }
        // Their offer (right half, mirrored, read-only). Same order.
        for (int i = 0; i < MIRROR_SLOTS.length; i++) {
            ItemStack it = i < theirItems.size() ? theirItems.get(i) : null;
            inv.setItem(MIRROR_SLOTS[i], it == null ? null : it.clone());
        }
        // Vertical dividers (slots: 4,13,22,31,40,49) — black panes
        for (int s2 : DIVIDER_SLOTS) {
            inv.setItem(s2, pane(Material.BLACK_STAINED_GLASS_PANE, " "));
        }

        // Money offer buttons (row 5)
        inv.setItem(SLOT_MONEY_MINUS_100, money(Material.RED_WOOL, red("−$100")));
        inv.setItem(SLOT_MONEY_MINUS_10,  money(Material.RED_WOOL, red("−$10")));
        inv.setItem(SLOT_MONEY_MINUS_1,   money(Material.RED_WOOL, red("−$1")));
        inv.setItem(SLOT_MONEY_YOUR,      tile(Material.GOLD_INGOT, gold(yourName + "'s offer: ") +
                        yellow(economy.formatAmount(yourMoney)),
                gray("Use the ± wool buttons to adjust")));
        inv.setItem(SLOT_MONEY_THEIRS,    tile(Material.GOLD_NUGGET, gold(theirName + "'s offer: ") +
                        yellow(economy.formatAmount(theirMoney)),
                gray("Read-only")));
        inv.setItem(SLOT_MONEY_PLUS_1,    money(Material.LIME_WOOL, green("+$1")));
        inv.setItem(SLOT_MONEY_PLUS_10,   money(Material.LIME_WOOL, green("+$10")));
        inv.setItem(SLOT_MONEY_PLUS_100,  money(Material.LIME_WOOL, green("+$100")));

        // Ready indicators
        inv.setItem(SLOT_YOUR_READY,   readyTile(yourReady, yourName, true));
        inv.setItem(SLOT_INFO_LEFT,    pane(Material.BLACK_STAINED_GLASS_PANE, " "));
        inv.setItem(SLOT_HELP,         tile(Material.WRITABLE_BOOK,
                aqua("How to trade"),
                gray("• Drag items from your inv"),
                gray("• Use ± wool to set money"),
                gray("• Click the lime wool when ready"),
                gray("• Both ready → swap fires")));
        inv.setItem(SLOT_STATUS,       statusTile(yourReady, theirReady));
        inv.setItem(SLOT_CANCEL,       tile(Material.BARRIER, red("✗ Cancel trade"),
                gray("Returns items to both sides")));
        inv.setItem(SLOT_THEIR_READY,  readyTile(theirReady, theirName, false));
    }

    // ── Listeners ───────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onClick(InventoryClickEvent ev) {
        // Only players tracked in openByViewer are handled. Every other inventory click passes
        // through untouched.
        if (!(ev.getWhoClicked() instanceof Player player)) return;
        Holder holder = openByViewer.get(player.getUniqueId());
        if (holder == null) return;
        TradeManager.TradeSession s = holder.session;

        int topSize = ev.getView().getTopInventory().getSize();
        int raw = ev.getRawSlot();

        // ── Clicks in player's own inventory ──
        if (raw >= topSize) {
            // Shift-clicking from player inventory → try to ADD the item to your offer
            if (ev.isShiftClick()) {
                ItemStack clicked = ev.getCurrentItem();
                if (clicked == null || clicked.getType().isAir()) { ev.setCancelled(true); return; }
                ev.setCancelled(true);
                offerItem(s, holder.isA, clicked, player);
                return;
            }
            // Double-click collecting would gather matching items from the GUI slots too
            if (ev.getAction() == InventoryAction.COLLECT_TO_CURSOR || ev.getClick() == ClickType.DOUBLE_CLICK) {
                ev.setCancelled(true);
                return;
            }
            // Any other click in own inventory is left alone
            return;
        }

        // ── Clicks in the top inventory ──
        // Is this YOUR offer slot? Allow direct edit.
        if (isYourSlot(raw)) {
            handleYourSlotClick(ev, holder, raw);
            return;
        }

        // Mirror slot / divider / their-side — read only
        if (isMirrorSlot(raw) || isDivider(raw)) {
            ev.setCancelled(true);
            return;
        }

        // Money buttons / status row
        ev.setCancelled(true);
        switch (raw) {
            case SLOT_MONEY_MINUS_100 -> adjustMoney(s, holder.isA, -100, player);
            case SLOT_MONEY_MINUS_10  -> adjustMoney(s, holder.isA, -10, player);
            case SLOT_MONEY_MINUS_1   -> adjustMoney(s, holder.isA, -1, player);
            case SLOT_MONEY_PLUS_1    -> adjustMoney(s, holder.isA, +1, player);
            case SLOT_MONEY_PLUS_10   -> adjustMoney(s, holder.isA, +10, player);
            case SLOT_MONEY_PLUS_100  -> adjustMoney(s, holder.isA, +100, player);
            case SLOT_YOUR_READY      -> toggleReady(s, holder.isA, player);
            case SLOT_CANCEL          -> {
                manager.cancelSessionExternal(s, yellow(player.getName()) + " cancelled the trade.");
            }
            default -> {}
        }
    }

    /** Interactions specifically with the user's own (left-side) offer slots.
     *  Allows pickup, placing from cursor, swap, and shift-click return. */
    private void handleYourSlotClick(InventoryClickEvent ev, Holder holder, int slot) {
        TradeManager.TradeSession s = holder.session;
        Player player = (Player) ev.getWhoClicked();
        ClickType click = ev.getClick();
        ItemStack cursor = ev.getCursor();
        ItemStack current = ev.getCurrentItem();
        boolean cursorEmpty = cursor == null || cursor.getType().isAir();
        boolean currentEmpty = current == null || current.getType().isAir();

        // SHIFT click → return the slot's item to the player's inventory
        if (ev.isShiftClick()) {
            if (!currentEmpty) {
                ev.setCancelled(true);
                removeOfferSlot(s, holder.isA, slot, player);
            } else {
                ev.setCancelled(true);
            }
            return;
        }

        // Only plain left and right clicks are handled
        if (click != ClickType.LEFT && click != ClickType.RIGHT) {
            ev.setCancelled(true);
            return;
        }

        // Every click on an offer slot is cancelled and redone by hand, so the session list stays
        // the only source of truth and the next render overwrites whatever the client displayed.
        ev.setCancelled(true);  // We manage hand<->slot ourselves

        if (cursorEmpty && !currentEmpty) {
            // Move the item to the cursor and clear the slot.
            player.setItemOnCursor(current.clone());
            removeOfferSlot(s, holder.isA, slot, null);
            // The null returnTo makes removeOfferSlot skip its own ready reset, so this call is
            // what clears both ready flags for a pickup.
            resetReadyAndRefresh(s, player, "picked up " + current.getType().name().toLowerCase());
        } else if (!cursorEmpty && currentEmpty) {
            // Place cursor item into this slot
            ItemStack toPlace = cursor.clone();
            // Right click places just 1; left click places the whole stack
            if (click == ClickType.RIGHT && toPlace.getAmount() > 1) {
                toPlace.setAmount(1);
                ItemStack remaining = cursor.clone();
                remaining.setAmount(remaining.getAmount() - 1);
                player.setItemOnCursor(remaining);
            } else {
                player.setItemOnCursor(null);
            }
            setOfferSlot(s, holder.isA, slot, toPlace);
            resetReadyAndRefresh(s, player, "added " + toPlace.getAmount() + "× " + toPlace.getType().name().toLowerCase());
        } else if (!cursorEmpty && !currentEmpty) {
            // Swap — pick up the slot item, place the cursor item into it
            ItemStack returning = current.clone();
            ItemStack placing = cursor.clone();
            player.setItemOnCursor(returning);
            setOfferSlot(s, holder.isA, slot, placing);
            resetReadyAndRefresh(s, player, "swapped offer slot");
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent ev) {
        // Only ever cancel if the drag touched the top inventory (the GUI).
        if (ev.getInventory().getHolder() instanceof Holder) {
            for (int raw : ev.getRawSlots()) {
                if (raw < ev.getView().getTopInventory().getSize()) {
                    ev.setCancelled(true);
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent ev) {
        if (!(ev.getPlayer() instanceof Player player)) return;
        // The viewer is removed before cancelling, so the close events caused by cancelling the
        // session find no holder here and do not cancel twice.
        Holder holder = openByViewer.get(player.getUniqueId());
        if (holder == null || ev.getInventory().getHolder() != holder) return;
        openByViewer.remove(player.getUniqueId(), holder);
        TradeManager.TradeSession s = holder.session;
        if (s == null) return;
        // Closing the window cancels the whole trade.
        if (manager.isSessionActive(s)) {
            manager.cancelSessionExternal(s, red(player.getName()) + " closed the trade window.");
        }
    }

    // ── Mutation helpers (all routed through here so ready reset is consistent) ──

    /** Player shift-clicked an item from their main inventory →
     *  merge into their offer or place into the next free slot. */
    private void offerItem(TradeManager.TradeSession s, boolean isA, ItemStack clicked, Player player) {
        List<ItemStack> offer = isA ? s.aItems : s.bItems;
        int maxStack = Math.max(1, clicked.getType().getMaxStackSize());
        int merged = 0;
        // Try to merge with an existing matching stack first
        for (int i = 0; i < offer.size(); i++) {
            ItemStack cur = offer.get(i);
            if (cur == null) continue;
            // Merging only happens into stacks of the same type and meta that are below the
            // material's max stack size. The max is clamped to at least 1, so room is always
            // positive here.
            if (cur.isSimilar(clicked) && cur.getAmount() < maxStack) {
                int room = maxStack - cur.getAmount();
                // Example: an offer stack of 60 with a max of 64 and a click on 10 gives room 4
                // and take 4. The loop then continues with the remaining 6.
                int take = Math.min(room, clicked.getAmount());
                cur.setAmount(cur.getAmount() + take);
                merged += take;
                // Keep going with whatever didn't fit into this stack
                ItemStack remaining = clicked.clone();
                remaining.setAmount(clicked.getAmount() - take);
                if (remaining.getAmount() <= 0) {
                    // Remove everything merged so far from the player's inventory
                    removeFromPlayerInv(player, clicked, merged);
                    resetReadyAndRefresh(s, player, "merged stack");
                    return;
                }
                clicked = remaining;
            }
        }
        // Place in first free slot
        if (offer.size() >= YOUR_SLOTS.length) {
            if (merged > 0) {
                removeFromPlayerInv(player, clicked, merged);
                resetReadyAndRefresh(s, player, "merged stack");
            }
            player.sendMessage(red("✗ Your offer is full (16 slots max)."));
            return;
        }
        offer.add(clicked.clone());
        // The amount removed is what merged into existing stacks plus the new stack just appended.
        // For the 60+10 example it is 4 + 6 = 10.
        removeFromPlayerInv(player, clicked, merged + clicked.getAmount());
        resetReadyAndRefresh(s, player, "added " + clicked.getAmount() + "× " + clicked.getType().name().toLowerCase());
    }

    /** Remove `qty` of the matching proto item from the player's main inventory.
     *  We match by similarity (type + meta) and walk slots in order. */
    private void removeFromPlayerInv(Player player, ItemStack proto, int qty) {
        // Only the storage contents are walked, so armour and offhand slots are never drawn from.
        ItemStack[] contents = player.getInventory().getStorageContents();
        int left = qty;
        for (int i = 0; i < contents.length && left > 0; i++) {
            ItemStack s = contents[i];
            if (s == null) continue;
            if (s.isSimilar(proto)) {
                int take = Math.min(left, s.getAmount());
                s.setAmount(s.getAmount() - take);
                // Emptied slots are set to null so the written-back array holds no zero-amount
                // stacks.
                if (s.getAmount() <= 0) contents[i] = null;
                left -= take;
            }
        }
        // The whole array is written back in one step. Changes to the stacks within it only take
        // effect through this call.
        player.getInventory().setStorageContents(contents);
    }

    /** Put an item into a specific YOUR-offer slot in the session list. */
    private void setOfferSlot(TradeManager.TradeSession s, boolean isA, int rawSlot, ItemStack item) {
        List<ItemStack> offer = isA ? s.aItems : s.bItems;
        int idx = yourSlotIndex(rawSlot);
        if (idx < 0) return;
        while (offer.size() <= idx) offer.add(null);
        offer.set(idx, item);
        // Compact: strip trailing nulls
        while (!offer.isEmpty() && offer.get(offer.size() - 1) == null) offer.remove(offer.size() - 1);
    }

    /** Remove the item at the given YOUR-offer raw slot. If returnTo is non-null,
     *  give the item back to that player's inventory. */
    private void removeOfferSlot(TradeManager.TradeSession s, boolean isA, int rawSlot, Player returnTo) {
        List<ItemStack> offer = isA ? s.aItems : s.bItems;
        int idx = yourSlotIndex(rawSlot);
        // A slot past the end of the list is already empty, so there is nothing to remove.
        if (idx < 0 || idx >= offer.size()) return;
        ItemStack removed = offer.get(idx);
        offer.set(idx, null);
        while (!offer.isEmpty() && offer.get(offer.size() - 1) == null) offer.remove(offer.size() - 1);
        if (returnTo != null && removed != null) {
            java.util.Map<Integer, ItemStack> leftover = returnTo.getInventory().addItem(removed);
            // Anything that does not fit in the inventory is dropped at the player's feet, so the
            // removed item is never lost.
            for (ItemStack drop : leftover.values()) {
                returnTo.getWorld().dropItemNaturally(returnTo.getLocation(), drop);
            }
            resetReadyAndRefresh(s, returnTo, "removed " + removed.getAmount() + "× " + removed.getType().name().toLowerCase());
        }
    }

    private void adjustMoney(TradeManager.TradeSession s, boolean isA, double delta, Player player) {
        double cur = isA ? s.aMoney : s.bMoney;
        double next = cur + delta;
        // The offered money is clamped to the range 0 to the player's current balance. Example:
        // with a balance of 42 and an offer of 0, clicking +100 sets the offer to 42.
        if (next < 0) next = 0;
        double balance = economy.getBalance(player.getUniqueId());
        if (next > balance) {
            player.sendMessage(red("✗ You only have " + economy.formatAmount(balance) + "."));
            next = balance;
        }
        if (isA) s.aMoney = next; else s.bMoney = next;
        resetReadyAndRefresh(s, player, "set money to " + economy.formatAmount(next));
    }

    private void toggleReady(TradeManager.TradeSession s, boolean isA, Player player) {
        boolean newReady = isA ? !s.aReady : !s.bReady;
        if (isA) s.aReady = newReady; else s.bReady = newReady;
        s.lastActivityMs = System.currentTimeMillis();
        Player other = org.bukkit.Bukkit.getPlayer(isA ? s.bUuid : s.aUuid);
        if (newReady) {
            player.sendMessage(green("✓ You are ready."));
            if (other != null) other.sendMessage(green(player.getName() + " is ready."));
        } else {
            player.sendMessage(yellow("─ You un-ready'd."));
            if (other != null) other.sendMessage(yellow(player.getName() + " un-ready'd."));
        }
        refreshBoth(s);
        // The trade executes only from this toggle, and only once both flags are true. Every other
        // change to the offer resets both flags through resetReadyAndRefresh.
        if (s.aReady && s.bReady) manager.executeTradeExternal(s);
    }

    /**
     * All offer and money changes pass through here, so any change clears both ready flags and
     * notifies the partner.
     */
    private void resetReadyAndRefresh(TradeManager.TradeSession s, Player actor, String actionSummary) {
        s.aReady = false;
        s.bReady = false;
        s.lastActivityMs = System.currentTimeMillis();
        refreshBoth(s);
        // updateInventory resends the view to the client, because the cancelled clicks can leave
        // the client showing an item that isn't really there.
        if (actor != null) actor.updateInventory();
        // This resolves to the partner of the actor. With a null actor it falls back to the b
        // side.
        Player other = org.bukkit.Bukkit.getPlayer(actor != null && !actor.getUniqueId().equals(s.aUuid) ? s.aUuid : s.bUuid);
        if (other != null) other.updateInventory();
        if (other != null && actionSummary != null) {
            other.sendMessage(yellow((actor != null ? actor.getName() : "partner") + " " + actionSummary + ". ") +
                    gray("(Ready flags reset.)"));
        }
    }

    // ── Slot helpers ────────────────────────────────────────

    private static boolean isYourSlot(int raw) {
        for (int s : YOUR_SLOTS) if (s == raw) return true;
        return false;
    }
    private static boolean isMirrorSlot(int raw) {
        for (int s : MIRROR_SLOTS) if (s == raw) return true;
        return false;
    }
    private static boolean isDivider(int raw) {
        for (int s : DIVIDER_SLOTS) if (s == raw) return true;
        return false;
    }
    private static int yourSlotIndex(int rawSlot) {
        for (int i = 0; i < YOUR_SLOTS.length; i++) if (YOUR_SLOTS[i] == rawSlot) return i;
        return -1;
    }

    // ── Color helpers ───────────────────────────────────────

    private static String gold(String text) { return ChatColor.GOLD + text; }
    private static String red(String text) { return ChatColor.RED + text; }
    private static String green(String text) { return ChatColor.GREEN + text; }
    private static String yellow(String text) { return ChatColor.YELLOW + text; }
    private static String gray(String text) { return ChatColor.GRAY + text; }
    private static String aqua(String text) { return ChatColor.AQUA + text; }

    // ── Tile builders ───────────────────────────────────────

    private static ItemStack pane(Material mat, String name) {
        ItemStack s = new ItemStack(mat);
        ItemMeta m = s.getItemMeta();
        if (m != null) { m.setDisplayName(name); s.setItemMeta(m); }
        return s;
    }

    private static ItemStack money(Material mat, String name) {
        return tile(mat, name, gray("Click to adjust your money offer"));
    }

    private static ItemStack tile(Material mat, String name, String... lore) {
        ItemStack s = new ItemStack(mat);
        ItemMeta m = s.getItemMeta();
        if (m != null) {
            m.setDisplayName(name);
            if (lore.length > 0) m.setLore(java.util.Arrays.asList(lore));
            s.setItemMeta(m);
        }
        return s;
    }

    private static ItemStack readyTile(boolean ready, String playerName, boolean isSelf) {
        return tile(ready ? Material.LIME_WOOL : Material.GRAY_WOOL,
                (ready ? "§a✓ " : "§7○ ") + playerName + (isSelf ? "'s ready" : "'s ready"),
                gray(ready ? "Ready." : "Not ready."),
                "",
                isSelf ? yellow("Click to toggle") : gray("(partner's status)"));
    }

    private static ItemStack statusTile(boolean yourReady, boolean theirReady) {
        String head;
        Material mat;
        if (yourReady && theirReady) {
            head = green("Swap firing…");
            mat = Material.NETHER_STAR;
        } else if (yourReady) {
            head = yellow("Waiting for partner");
            mat = Material.CLOCK;
        } else if (theirReady) {
            head = yellow("Partner waiting on you");
            mat = Material.CLOCK;
        } else {
            head = gray("Neither ready");
            mat = Material.COMPASS;
        }
        return tile(mat, head, gray("Both green wool → swap executes"));
    }
}
