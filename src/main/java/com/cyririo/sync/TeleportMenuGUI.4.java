package com.cyririo.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Interactive single-open-screen GUI for teleport-related info.
 *
 * Each screen is a chest (or anvil) inventory owned by a per-viewer Holder;
 * opening a screen replaces whatever menu the viewer had open.
 */
public final class TeleportMenuGUI implements Listener, CommandExecutor {

    private final NovaSyncPlugin plugin;

    // ── Screen IDs ────────────────────────────────────────────────────────────

    private enum Screen {
        MAIN, WARPS, HOMES, HOMES_CONFIRM_DELETE, TPA, TRADE, HOWTO,
        PLAYER_SHOPS, SHOPS_BY_OWNER_LIST, SHOPS_BY_ITEM_LIST, SHOPS_ANVIL_SEARCH,
        GROUPS_MAIN, GROUPS_INVITES, GROUPS_BROWSE, GROUPS_INVITE_PICKER,
        GROUPS_MEMBER_ACTIONS, GROUPS_CONFIRM_DISBAND, GROUPS_CONFIRM_LEAVE,
        GROUPS_CONFIRM_KICK, GROUPS_ANVIL_CREATE,
        TPA_PENDING, ECONOMY, PAY_PICKER
    }

    /**
     * What the shop anvil screen is being asked to look for. Tracked on
     * the per-viewer Holder so the anvil-click handler knows whether the
     * typed text is an owner name or a material name.
     */
    private enum AnvilMode { OWNER, ITEM }

    // ── Holder ───────────────────────────────────────────────────────────────

    private static final class Holder implements InventoryHolder {
        Inventory       inv;
        Screen          screen;
        /**
         * A zero-based page index, already clamped by the screen that set it.
         */
        int             page;                              // current page for paginated screens
        ShopSort        shopSort       = ShopSort.CHEAPEST; // current shop sort order
        String          shopOwnerFilter;                    // null = no filter
        String          shopItemFilter;                     // null = no filter
        // ── Shops anvil search state ───────────────────────────────────────
        AnvilMode       anvilMode      = AnvilMode.OWNER;
        /**
         * Copied from the screen open before the anvil so that cancelling can restore it. It stays
         * at CHEAPEST when no menu was open.
         */
        ShopSort        returnSort     = ShopSort.CHEAPEST; // sort to restore on cancel
        String          returnOwnerFilter;
        String          returnItemFilter;
        // Slot → action token. Tokens are interpreted per-screen in
        // onClick, which dispatches to the right handler.
        // Examples:
        //   "back", "close", "page:prev", "page:next",
        //   "shops:sort", "shopsowner:<name>", "shopsitem:<material>"
        final Map<Integer, String> slotActions = new HashMap<>();
        // Slot → metadata for the shops screen.
        final Map<Integer, Map<String, Object>> slotShopData = new HashMap<>();

        // Last clicked slot index and shift-click flag — populated at the start of
        // onClick so that individual handleXxx actions can read the raw slot position
        // without being threaded through every method signature.
        int  lastClickedSlot = -1;
        boolean shiftClick;

        // pendingDeleteHomeName is set on the HOMES confirm-delete screen — the
        // slot-click handler reads it back to determine which home to drop.
        String          pendingDeleteHomeName;
        // ── Groups ───────────────────────────────────────────────────────
        String          groupContext = "group";
        // For GROUPS_MEMBER_ACTIONS / GROUPS_CONFIRM_KICK the follow-up
        // button press needs the member and group it applies to.
        String          pendingMemberName;
        String          pendingMemberUuid;
        String          pendingGroupName;

        @Override public Inventory getInventory() { return inv; }
    }

    /**
     * Holds at most one menu per viewer. Each open* method replaces the entry before opening the
     * inventory, and onClose drops it.
     */
    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    /**
     * Draws the bottom control row of the PLAYER_SHOPS screen. page is zero-based, and totalPages
     * is expected to be at least 1.
     */
    private void drawShopsNavRow(Holder h, int page, int totalPages) {
        // Row 5 = slots 45-53, with sort and filter controls between the
        // page-nav arrows.

        for (int s = 45; s < 54; s++)
            h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        // Slot 45 — Back to main
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back",
                ChatColor.GRAY + "Return to the main menu"));
        h.slotActions.put(45, "back");

        // Slot 46 — Sort cycle button. Icon shows the CURRENT sort and click
        // advances to the next one.
        h.inv.setItem(46, button(Material.COMPARATOR,
                ChatColor.YELLOW + "Sort: " + ChatColor.AQUA + h.shopSort.label,
                ChatColor.GRAY + "Click to cycle — next:",
                ChatColor.WHITE + h.shopSort.next().label));
        h.slotActions.put(46, "shops:sort");

        // Slot 47 — Search by owner. Opens a list of every distinct
        // shop owner on the server so the player can pick by name with
        // a single click instead of typing.
        h.inv.setItem(47, button(Material.NAME_TAG,
                ChatColor.YELLOW + "Search owner…",
                ChatColor.GRAY + "Pick from a list of every",
                ChatColor.GRAY + "seller on this server.",
                h.shopOwnerFilter != null && !h.shopOwnerFilter.isBlank()
                        ? ChatColor.GREEN + "Active filter: " + ChatColor.WHITE + h.shopOwnerFilter
                        : ChatColor.DARK_GRAY + "No owner filter active",
                " ",
                ChatColor.DARK_GRAY + "Inside: button for typed search."));
        h.slotActions.put(47, "shops:pick:owner");

        // Slot 48 — Search by item. Opens a list of every distinct
        // sold material so the player can pick by item type.
        h.inv.setItem(48, button(Material.HOPPER,
                ChatColor.YELLOW + "Search item…",
                ChatColor.GRAY + "Pick from a list of every",
                ChatColor.GRAY + "material listed for sale.",
                h.shopItemFilter != null && !h.shopItemFilter.isBlank()
                        ? ChatColor.GREEN + "Active filter: " + ChatColor.WHITE + h.shopItemFilter
                        : ChatColor.DARK_GRAY + "No item filter active",
                " ",
                ChatColor.DARK_GRAY + "Inside: button for typed search."));
        h.slotActions.put(48, "shops:pick:item");

        // Slot 49 — Close
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");

        // Slot 50 — Previous page
        if (page > 0) {
            // page is zero-based, so its value is also the one-based number of the page this arrow
            // leads to. From page index 2 (shown as 3), the label reads "Page 2".
            h.inv.setItem(50, button(Material.ARROW, ChatColor.YELLOW + "← Previous page",
                    ChatColor.GRAY + "Page " + page + " / " + totalPages));
            h.slotActions.put(50, "page:prev");
        }

        // Slot 51 — Clear filters button (only when one is active)
        boolean anyFilter = (h.shopOwnerFilter != null && !h.shopOwnerFilter.isBlank())
                         || (h.shopItemFilter  != null && !h.shopItemFilter.isBlank());
        if (anyFilter) {
            h.inv.setItem(51, button(Material.STRUCTURE_VOID,
                    ChatColor.RED + "Clear filters",
                    h.shopOwnerFilter != null
                            ? ChatColor.GRAY + "Owner: " + ChatColor.WHITE + h.shopOwnerFilter : "",
                    h.shopItemFilter  != null
                            ? ChatColor.GRAY + "Item:  " + ChatColor.WHITE + h.shopItemFilter  : ""));
            h.slotActions.put(51, "shops:clearfilters");
        }

        // Slot 52 — Next page
        if (page < totalPages - 1) {
            // page + 2 is the one-based number of the next page. From index 0 the label reads
            // "Page 2".
            h.inv.setItem(52, button(Material.ARROW, ChatColor.YELLOW + "Next page →",
                    ChatColor.GRAY + "Page " + (page + 2) + " / " + totalPages));
            h.slotActions.put(52, "page:next");
        }
    }

    /**
     * Owner-list screen — paginated icon wall. Each entry is a player head
     * with the owner's name + how many shops they have; click to filter the
     * shops GUI to that owner.
     */
    public void openShopsByOwnerList(Player viewer, int page) {
        DatabaseManager db = plugin.getDatabaseManager();
        List<Map<String, Object>> rows = db == null ? List.of() : db.listAllPlayerShops();

        // Aggregate shop count per owner. LinkedHashMap preserves the
        // order in which owners first appear in the rows.
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (Map<String, Object> r : rows) {
            // A row with no owner_name is counted under "?".
            String owner = String.valueOf(r.getOrDefault("owner_name", "?"));
            counts.merge(owner, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> owners = new ArrayList<>(counts.entrySet());

        // 45 slots fill rows 0 to 4. Row 5 (slots 45 to 53) is reserved for the nav row.
        final int PAGE_SIZE = 45;
        // This is ceiling division with a floor of one page, so an empty list still shows a single
        // page of filler. For example, 46 owners gives (46 + 44) / 45 = 2 pages, and 0 owners
        // gives 1.
        int totalPages = Math.max(1, (owners.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps an out-of-range request into [0, totalPages - 1]. A stale "next" click after the
        // list shrinks then lands on the last page instead of an empty one.
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.SHOPS_BY_OWNER_LIST;
        h.page = page;
        h.inv = Bukkit.createInventory(h, 54,
                ChatColor.DARK_AQUA + "Shops by Owner  " + ChatColor.DARK_GRAY
                        + "(" + (page + 1) + "/" + totalPages + ")");

        int start = page * PAGE_SIZE;
        int end   = Math.min(start + PAGE_SIZE, owners.size());
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int idx = start + slot;
            if (idx >= end) {
                h.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " "));
                continue;
            }
            Map.Entry<String, Integer> e = owners.get(idx);
            // The head icon is looked up by name, because the shop rows are read here only by
            // owner_name.
            OfflinePlayer off = Bukkit.getOfflinePlayer(e.getKey());
            ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = stack.getItemMeta();
            // The lore is set only when the meta is a SkullMeta. Otherwise the head is placed
            // without a name, but its click action is still mapped.
            if (meta instanceof SkullMeta sm) {
                sm.setOwningPlayer(off);
                sm.setDisplayName(ChatColor.AQUA + e.getKey());
                sm.setLore(List.of(
                        ChatColor.GRAY + "Shops: " + ChatColor.WHITE + e.getValue(),
                        " ",
                        ChatColor.YELLOW + "Click to view their shops"));
                stack.setItemMeta(sm);
            }
            h.inv.setItem(slot, stack);
            // The action carries the raw owner name, so the follow-up filter matches exactly what
            // was counted.
            h.slotActions.put(slot, "shopsowner:" + e.getKey());
        }
        drawNavRow(h, page, totalPages, Screen.SHOPS_BY_OWNER_LIST);
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /**
     * Item-list screen — distinct material names that have at least
     * one shop. Each entry is the item with its rendered name +
     * how many shops sell it; click to filter the shops GUI to that
     * item.
     */
    public void openShopsByItemList(Player viewer, int page) {
        DatabaseManager db = plugin.getDatabaseManager();
        List<Map<String, Object>> rows = db == null ? List.of() : db.listAllPlayerShops();
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (Map<String, Object> r : rows) {
            // Materials are upper-cased with Locale.ROOT so that differently cased rows merge into
            // one entry. The root locale also keeps locale-specific case rules out of the key.
            String mat = String.valueOf(r.getOrDefault("material", "?")).toUpperCase(Locale.ROOT);
            counts.merge(mat, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> items = new ArrayList<>(counts.entrySet());

        final int PAGE_SIZE = 45;
        int totalPages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.SHOPS_BY_ITEM_LIST;
        h.page = page;
        h.inv = Bukkit.createInventory(h, 54,
                ChatColor.DARK_AQUA + "Shops by Item  " + ChatColor.DARK_GRAY
                        + "(" + (page + 1) + "/" + totalPages + ")");

        int start = page * PAGE_SIZE;
        int end   = Math.min(start + PAGE_SIZE, items.size());
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int idx = start + slot;
            if (idx >= end) {
                h.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " "));
                continue;
            }
            Map.Entry<String, Integer> e = items.get(idx);
            Material m = Material.matchMaterial(e.getKey());
            // An unknown material name still gets an icon, PAPER. Its action below keeps the
            // original key, so filtering still uses the stored name.
            if (m == null) m = Material.PAPER;
            ItemStack stack = new ItemStack(m);
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.AQUA + prettyMaterial(m));
                meta.setLore(List.of(
                        ChatColor.GRAY + "Shops: " + ChatColor.WHITE + e.getValue(),
                        " ",
                        ChatColor.YELLOW + "Click to filter to this item"));
                stack.setItemMeta(meta);
            }
            h.inv.setItem(slot, stack);
            h.slotActions.put(slot, "shopsitem:" + e.getKey());
        }
        drawNavRow(h, page, totalPages, Screen.SHOPS_BY_ITEM_LIST);
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /**
     * Opens an anvil for typed search with a pre-filled suggestion the
     * player can edit. The sort and filters of the screen open before are
     * remembered so they can be restored on cancel.
     */
    public void openShopsAnvilSearch(Player viewer, AnvilMode mode, String prefill) {
        // Read the prior holder before the put below replaces it. Otherwise the sort and filters
        // to restore on cancel would be lost.
        Holder prior = openByViewer.get(viewer.getUniqueId());
        Holder h = new Holder();
        h.screen     = Screen.SHOPS_ANVIL_SEARCH;
        h.anvilMode  = mode;
        h.page       = 0;
        // With no menu open before, the Holder defaults apply: CHEAPEST sort and no filters.
        if (prior != null) {
            h.returnSort        = prior.shopSort;
            h.returnOwnerFilter = prior.shopOwnerFilter;
            h.returnItemFilter  = prior.shopItemFilter;
        }

        // The anvil title tells the player which mode is active. The mode itself is stored on the
        // Holder for the click handler.
        h.inv = Bukkit.createInventory(h, InventoryType.ANVIL,
                mode == AnvilMode.ITEM
                        ? ChatColor.DARK_AQUA + "Search item"
                        : ChatColor.DARK_AQUA + "Search owner");

        Material inputMat = mode == AnvilMode.ITEM ? Material.HOPPER : Material.NAME_TAG;
        ItemStack input = new ItemStack(inputMat);
        ItemMeta m = input.getItemMeta();
        if (m != null) {
            // The input item's display name shows up pre-typed in the
            // anvil's rename field, where the player can edit it.
            String autofill = prefill == null || prefill.isBlank()
                    ? (mode == AnvilMode.ITEM ? "item_name" : "player_name")
                    : prefill.trim();
            m.setDisplayName(autofill);
            m.setLore(List.of(
                    ChatColor.GRAY + "Edit the text above, then click",
                    ChatColor.GRAY + "the result slot → to search.",
                    " ",
                    mode == AnvilMode.ITEM
                            ? ChatColor.DARK_GRAY + "Matches material names like 'diamond_sword' or 'beef'."
                            : ChatColor.DARK_GRAY + "Partial matches work — 'ste' matches 'Steve'."));
            input.setItemMeta(m);
        }
        // Slot 0 is the anvil's left input. Its display name seeds the rename text.
        h.inv.setItem(0, input);

        ItemStack cancel = new ItemStack(Material.BARRIER);
        ItemMeta cm = cancel.getItemMeta();
        if (cm != null) {
            cm.setDisplayName(ChatColor.RED + "← Cancel");
            cm.setLore(List.of(ChatColor.GRAY + "Go back to the main menu."));
            cancel.setItemMeta(cm);
        }
        // Slot 1 is the anvil's second input slot. It holds the cancel button.
        h.inv.setItem(1, cancel);

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /**
     * Used by the picker screens (owner list / item list) to draw a
     * Back / Prev / Close / Next row in the bottom of the inventory.
     */
    private void drawNavRow(Holder h, int page, int totalPages, Screen current) {
        // As in the shops row, filler goes down first and controls overwrite it.
        for (int s = 45; s < 54; s++)
            h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back",
                ChatColor.GRAY + "Return to the teleport menu"));
        h.slotActions.put(45, "back");
        if (page > 0) {
            h.inv.setItem(48, button(Material.ARROW, ChatColor.YELLOW + "← Previous page",
                    ChatColor.GRAY + "Page " + page + " / " + totalPages));
            h.slotActions.put(48, "page:prev");
        }
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");
        if (page < totalPages - 1) {
            h.inv.setItem(50, button(Material.ARROW, ChatColor.YELLOW + "Next page →",
                    ChatColor.GRAY + "Page " + (page + 2) + " / " + totalPages));
            h.slotActions.put(50, "page:next");
        }
        // Anvil-search affordance only on the picker screens. Lets
        // the player skip the page-flip when they know exactly which
        // owner / item they want.
        if (current == Screen.SHOPS_BY_OWNER_LIST) {
            h.inv.setItem(52, button(Material.WRITABLE_BOOK,
                    ChatColor.YELLOW + "Type owner name…",
                    ChatColor.GRAY + "Open the anvil for a typed,",
                    ChatColor.GRAY + "partial-match owner search."));
            h.slotActions.put(52, "shops:anvil:owner");
        } else if (current == Screen.SHOPS_BY_ITEM_LIST) {
            h.inv.setItem(52, button(Material.WRITABLE_BOOK,
                    ChatColor.YELLOW + "Type item name…",
                    ChatColor.GRAY + "Open the anvil for a typed,",
                    ChatColor.GRAY + "partial-match material search."));
            h.slotActions.put(52, "shops:anvil:item");
        }
    }

    // ── Click handler ─────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent ev) {
        // Only inventories built by this class carry a Holder, so clicks in any other inventory
        // pass through untouched.
        if (!(ev.getInventory().getHolder() instanceof Holder h)) return;
        // Cancelled before any other check, at LOWEST priority, so that every click while a menu
        // is open is blocked, including clicks on filler, on unmapped slots and in the viewer's
        // own inventory section. Items can therefore never be taken out of or put into a menu.
        ev.setCancelled(true);
        if (!(ev.getWhoClicked() instanceof Player viewer)) return;

        // Raw slots past the top inventory belong to the player's own inventory. They never have
        // an action mapped, so such clicks stop at the null check below.
        int rawSlot = ev.getRawSlot();
        String action = h.slotActions.get(rawSlot);
        if (action == null) return;

        // Expose slot + shift-click state on the Holder for downstream handlers
        h.lastClickedSlot = rawSlot;
        h.shiftClick      = ev.isShiftClick();

        // The two anvil screens receive the event itself rather than an action token, because
        // their handlers need to read the typed text from it.
        switch (h.screen) {
            case MAIN    -> handleMainClick(viewer, action);
            case WARPS   -> handleWarpsClick(viewer, h, action);
            case HOMES   -> handleHomesClick(viewer, h, action);
            case HOMES_CONFIRM_DELETE -> handleHomesConfirmDeleteClick(viewer, h, action);
            case TPA     -> handleTpaClick(viewer, h, action);
            case TRADE   -> handleTradeClick(viewer, h, action);
            case HOWTO   -> handleHowToClick(viewer, action);
            case PLAYER_SHOPS -> handleShopsClick(viewer, h, action);
            case SHOPS_BY_OWNER_LIST -> handleShopsByOwnerClick(viewer, h, action);
            case SHOPS_BY_ITEM_LIST  -> handleShopsByItemClick(viewer, h, action);
            case SHOPS_ANVIL_SEARCH  -> handleAnvilSearchClick(viewer, ev);
            case GROUPS_MAIN         -> handleGroupsMainClick(viewer, h, action);
            case GROUPS_INVITES      -> handleGroupsInvitesClick(viewer, h, action);
            case GROUPS_BROWSE       -> handleGroupsBrowseClick(viewer, h, action);
            case GROUPS_INVITE_PICKER -> handleGroupsInvitePickerClick(viewer, h, action);
            case GROUPS_MEMBER_ACTIONS -> handleGroupsMemberActionsClick(viewer, h, action);
            case GROUPS_CONFIRM_DISBAND -> handleGroupsConfirmDisbandClick(viewer, h, action);
            case GROUPS_CONFIRM_LEAVE   -> handleGroupsConfirmLeaveClick(viewer, h, action);
            case GROUPS_CONFIRM_KICK    -> handleGroupsConfirmKickClick(viewer, h, action);
            case GROUPS_ANVIL_CREATE    -> handleGroupsAnvilCreateClick(viewer, h, ev);
            case TPA_PENDING            -> handleTpaPendingClick(viewer, h, action);
            case ECONOMY                -> handleEconomyClick(viewer, h, action);
            case PAY_PICKER             -> handlePayPickerClick(viewer, h, action);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent ev) {
        // Only menu inventories clear the viewer's entry. Closing unrelated inventories leaves the
        // map as it is.
        if (ev.getInventory().getHolder() instanceof Holder)
            openByViewer.remove(ev.getPlayer().getUniqueId());
    }

}
