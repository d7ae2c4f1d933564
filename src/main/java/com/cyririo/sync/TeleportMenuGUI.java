/*
 * Builds and runs a set of chest and anvil inventory menus that a player opens with a command. The
 * main menu links to screens for warps, homes, teleport requests, trades, player shops, groups and
 * the economy, and several buttons pass the work on to server commands run as the viewer. Each
 * open method fills a Holder with icons and a map from slot to action token, stores that holder in
 * openByViewer under the viewer's UUID, and then opens the inventory. onClick cancels every click
 * in these inventories, records the slot and the click modifiers on the holder, and passes the
 * token to the handler for the current screen. That handler either performs the action or opens
 * another screen, carrying state such as page, shop sort and filters, or a pending home, member or
 * group name. onPrepareAnvil paints live previews on the two anvil screens, and onClose drops the
 * viewer's map entry.
 */
package com.cyririo.sync;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.view.AnvilView;

/**
 * Player menu GUI: menu state types, the command entry point and the main menu layout.
 */
/**
 * Interactive single-open-screen GUI for teleport-related info.
 *
 * Each screen is a chest (or anvil) inventory owned by a per-viewer Holder;
 * opening a screen replaces whatever menu the viewer had open.
 */
/**
 * Chest-inventory menus: each item is a real inventory slot so the player
 * just clicks what they want. Every clickable slot maps to an action string.
 */
/**
 * Tabbed inventory GUI for the teleport, economy, shop and group commands.
 * Open via /menu.
 */
public final class TeleportMenuGUI implements Listener, CommandExecutor {

    /**
     * Source of every manager, the config and the logger that the menus read. The manager getters
     * are treated as possibly null at each use: a null manager leads to an empty list, a hidden
     * button, a fallback screen or an early return, never a call on null.
     */
    private final NovaSyncPlugin plugin;

    // Big screens — 6 rows, navigation row starting at slot 45
    private static final int BIG_SIZE = 54;
    /**
     * Index of the first slot in the sixth row (5 × 9 = 45). Every nav-row painter fills slots 45
     * through BIG_SIZE − 1, that is 45–53, with black panes and then places its buttons.
     */
    private static final int BIG_NAV_ROW_START = 45;
    // Item slots per page on paginated screens
    private static final int PAGE_PAYLOAD = 45;
    // Main screen — 4 rows
    private static final int MAIN_SIZE = 36;

    /* ========================================================================
     * INNER HOLDER + ENUMS
     * ======================================================================== */

    /* ───────────────────────── menu identity ───────────────────────── */

    // ── Screen IDs ────────────────────────────────────────────────────────────
    // ─── Screens ────────────────────────────────────────────────
    private enum Screen {
        /**
         * The holder's value selects the handler in onClick's switch. A new constant therefore
         * needs a case there, plus an open method that sets it on the holder before opening the
         * inventory.
         */
        MAIN,
        WARPS,               // paginated warps
        HOMES,               // viewer's homes
        HOMES_CONFIRM_DELETE,// confirm before deleting a home
        TPA,                 // pick online player → tpa
        TRADE,                // pick online player → trading
        HOWTO,                // reference page
        PLAYER_SHOPS,         // player-shop landing page
        SHOPS_BY_OWNER_LIST,  // shops filtered by owner
        SHOPS_BY_ITEM_LIST,   // shops filtered by item
        SHOPS_ANVIL_SEARCH,   // anvil-based text input for owner/item name
        GROUPS_MAIN,          // group overview
        GROUPS_INVITES,      // pending group invites for the viewer
        GROUPS_BROWSE,          // find an existing group
        GROUPS_INVITE_PICKER, // pick online player to invite
        GROUPS_MEMBER_ACTIONS,// actions on a single member
        GROUPS_CONFIRM_DISBAND, // confirmation screen for disband
        GROUPS_CONFIRM_LEAVE,   // confirmation screen for leave
        GROUPS_CONFIRM_KICK,    // confirmation screen for kick
        GROUPS_ANVIL_CREATE,  // anvil text input for new group name
        TPA_PENDING,            // pending incoming /tpa requests — accept / deny without chat
        ECONOMY,              // /bal + /pay + /baltop sub-page
        PAY_PICKER            // pick recipient → prompts in chat for amount
    }

    /** Sort modes for the Shops pane. */
    /** Sort order for the player-shops browser; next() cycles through
     *  these in declaration order. */
    /** Sort mode for the /shops GUI. Cycled by the sort button on click. */
    public enum ShopSort {
        CHEAPEST("Cheapest first"),
        NEWEST("Newest first"),
        BY_OWNER("Group by owner"),
        BY_ITEM("Group by item");

        /**
         * Shown twice by the sort button: once as the current mode, and once, through next(), as
         * the mode that a click will switch to.
         */
        public final String label;

        ShopSort(String label) {
            this.label = label;
        }

        // Cycles to the following sort, wrapping around to the first
        public ShopSort next() {
            ShopSort[] all = values();
            // Wraps by modulo over the declaration order: BY_ITEM (ordinal 3) + 1 = 4, and 4 % 4 =
            // 0 gives CHEAPEST. Reordering or adding constants changes the cycle the player sees.
            // Wraps around with modulo, so BY_ITEM.next() returns CHEAPEST.
            // Wraps past the last constant, so BY_ITEM.next() is CHEAPEST. Changing the order of
            // the constants changes the order the sort button cycles through.
            return all[(ordinal() + 1) % all.length];
        }
    }

    /**
     * What the shop anvil screen is being asked to look for. Tracked on
     * the per-viewer Holder so the anvil-click handler knows whether the
     * typed text is an owner name or a material name.
     */
    /** Anvil-search target — owner name OR item type. */
    /** What the shop-search anvil filters by. */
    private enum AnvilMode {
        OWNER,
        ITEM
    }

    /**
     * Only stores the plugin. The same instance serves as the command executor and as the event
     * listener, so onClick, onClose and onPrepareAnvil run only if it is also registered for
     * events.
     */
    public TeleportMenuGUI(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Console or other non-player senders get a red message. Players get the pending-request
     * screen for any of the three sub-arguments below and the main menu for anything else,
     * including unknown arguments. Every path returns true, so Bukkit never prints the command's
     * usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(ChatColor.RED + "Only players can open the teleport menu.");
            return true;
        }
        // "pending", "tp-pending" or "tpa-pending" opens the pending-TP picker
        // directly. Otherwise normal main-menu flow.
        if (args.length >= 1) {
            // Lower-casing with Locale.ROOT makes "PENDING" or "Tp-Pending" match the literals
            // below whatever the server's default locale is.
            String sub = args[0].toLowerCase(Locale.ROOT);
            if ("pending".equals(sub) || "tp-pending".equals(sub) || "tpa-pending".equals(sub)) {
                openTpaPending(p);
                return true;
            }
        }
        openMain(p);
        return true;
    }

    // ── Per-viewer state ──
    // ─── Inventory holder ────────────────────────────────────────────────
    // ── Holder ───────────────────────────────────────────────────────────────
    /** Per-player state — current screen, page, and slot → action key mapping. */
    private static final class Holder implements InventoryHolder {
        /**
         * The inventory this holder owns. getInventory returns it, and each open method assigns a
         * newly created inventory here before calling openInventory.
         */
        Inventory inv;
        /**
         * Read by onClick to pick the handler, and by onPrepareAnvil and handleAnvilSearchClick to
         * recognise the two anvil screens.
         */
        Screen screen;
        int             page;                              // current page for paginated screens
        // Shops filter/sort state
        /** Current sort order for the shops screen. */
        // /shops menu state — preserved across nav so back-to-shops keeps
        // the filter the player was looking at.
        // ── Shop browser state ──
        /** Player-shop specific state. Defaults to CHEAPEST. */
        ShopSort        shopSort       = ShopSort.CHEAPEST; // current shop sort order
        /** Currently-selected owner / item filter on {@code SHOPS_BY_*}
         *  drilldown screens; null when on a top-level listing. */
        /** Owner name being browsed, when filter is owner. */
        // for SHOPS_BY_OWNER_LIST
        String          shopOwnerFilter;                    // null = no filter
        /** Item key being browsed, when filter is item. */
        // for SHOPS_BY_ITEM_LIST
        String          shopItemFilter;                     // null = no filter
        /** What the anvil prompt is currently collecting input for. */
        // ── Shops anvil search state ───────────────────────────────────────
        /** Which field the shops anvil search edits this session. */
        // Anvil-search target
        AnvilMode anvilMode = AnvilMode.OWNER; // for SHOPS_ANVIL_SEARCH
        // Sort/filter view to return to when the anvil closes.
        /** Sort to return to after the anvil prompt. */
        /** Sort / filter snapshot taken before opening the anvil search. */
        // Where the player came from when they opened the anvil
        // Last shop-list state — the anvil search reopens the list with it.
        /** Shop state to return to from the anvil-search screen. */
        /** Shop sort and filters to return to after leaving the anvil. */
        ShopSort        returnSort     = ShopSort.CHEAPEST; // sort to restore on cancel
        String returnOwnerFilter;
        /**
         * Item-filter half of the snapshot. handleAnvilSearchClick keeps whichever of the two
         * saved filters the current anvil mode does not replace.
         */
        String returnItemFilter;
        // Slot → action id (e.g. "rtp", "toggle", "open:warps", "open:tpa", "voice")
        /** Maps inventory slot -> action key (e.g. "warp:Spawn", "tpa:PlayerName") */
        /**
         * Maps a slot number to an action key. Slots with no entry do nothing when clicked.
         */
        // Slot → action token. Tokens are interpreted per-screen in
        // onClick, which dispatches to the right handler.
        // Examples:
        //   "back", "close", "page:prev", "page:next",
        //   "shops:sort", "shopsowner:<name>", "shopsitem:<material>"
        // Maps slot → action key used by click dispatch.
        /** Maps slot → action string. */
        /** Action key for each clickable slot of the current screen. */
        final Map<Integer, String> slotActions = new HashMap<>();
        // Slot → shop data for shop buttons.
        /** Maps inventory slot -> structured data for interactive buttons */
        /** Slot → shop data map for chest shop rendering. */
        // Slot → metadata for the shops screen.
        // Extra metadata the shops screen needs to look up when a clicked
        // slot is a shop row: KEY = slot, value = a per-shop record.
        // Extra data the click handler may need for the slot (e.g. shop row)
        /** Maps slot → shop payload for shop screens. */
        /** Shop data attached to a slot. */
        final Map<Integer, Map<String,Object>> slotShopData = new HashMap<>();
        // Most recently clicked slot and whether that click was a shift-click.
        /** Last clicked slot. */
        // Last clicked slot index and shift-click flag — populated at the start of
        // onClick so that individual handleXxx actions can read the raw slot position
        // without being threaded through every method signature.
        // Captured on inventory click.
        // Track which slot was clicked for cross-handler access
        /** The last slot the player clicked. */
        int lastClickedSlot = -1;
        /** True when the click included a shift modifier. */
        // Did the player shift-click? Admin teleport on the shops screen.
        /** Was the click a shift-click? */
        boolean shiftClick = false;
        /** Was the click a right-click? */
        boolean rightClick = false;
        // Home name awaiting confirmation on HOMES_CONFIRM_DELETE.
        /** Pending delete target — set before opening HOMES_CONFIRM_DELETE */
        /** Home pending deletion confirmation. */
        // pendingDeleteHomeName is set on the HOMES confirm-delete screen — the
        // slot-click handler reads it back to determine which home to drop.
        /** Home name pending delete confirmation on HOMES_CONFIRM_DELETE screen. */
        // Confirm-delete state: which home is awaiting confirmation
        /** Pending home name for HOMES_CONFIRM_DELETE. */
        /** Home name pending delete confirm. */
        /** Home awaiting delete confirmation. */
        String pendingDeleteHomeName;
        // Wording of the group screens ("group" | "family"); pending* fields
        // carry the target of a per-row group action across screen swaps.
        /** Group sub-screen context. */
        /** Group context for group screens. */
        // ── Groups ───────────────────────────────────────────────────────
        // ── Groups GUI state ──
        /** Context of the group currently being browsed / acted on:
         *  "group" or "family". */
        // Groups menu state
        // Groups GUI state. For families, ctx="family" and the labels
        // flip accordingly.
        // ── Group screen state ──
        /** Which kind of group this menu represents; passed along through
         *  every group screen so back-navigation stays in the same scope. */
        // Groups state (used when screen starts with GROUPS_)
        /** Where this holder was opened from — drives the group
         *  terminology inside the GUI. Defaults to "group". */
        String groupContext = "group";     // UI label for the group noun
        /** Member targeted by Action screen (name + uuid). */
        /** Member UUID + name pending action. */
        // For GROUPS_MEMBER_ACTIONS / GROUPS_CONFIRM_KICK the follow-up
        // button press needs the member and group it applies to.
        /** Name of the member currently picked for kick/promote/demote. */
        /** Member name / UUID staged for member sub-actions. */
        /** Remembered target for GROUPS_MEMBER_ACTIONS subpanels. */
        String pendingMemberName;          // for MEMBER_ACTIONS / KICK screens
        /** UUID of the member currently picked for kick/promote/demote,
         *  paired with pendingMemberName. */
        String pendingMemberUuid;          // for MEMBER_ACTIONS / KICK screens
        /** Pending group for confirm screens */
        /** Name of the group being confirmed for disband/leave/kick. */
        String pendingGroupName;           // for ANVIL_CREATE result

        /**
         * onClick, onClose and onPrepareAnvil recognise menu inventories by testing whether the
         * inventory's holder is an instance of this class. No other registry is consulted for
         * that.
         */
        @Override public Inventory getInventory() { return inv; }
    }

    /**
     * Viewer UUID to the holder of the screen last built for them. Open methods write it with put
     * or computeIfAbsent, and onClose removes it. openShopsAnvilSearch and handleAnvilSearchClick
     * read it to find the previous or current holder. Screens built with computeIfAbsent reuse and
     * mutate an existing holder instead of starting fresh.
     */
    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    // ────────────────────────────────────────────────────────────────────────
    // Public entry points
    // ────────────────────────────────────────────────────────────────────────

    public void openMain(Player viewer) {
        // A new holder every time, so the main menu starts with an empty slot map and default
        // state. Warps, TPA, trade, how-to and the shop screens also build new holders. Homes,
        // pending TPA, groups and economy reuse the mapped one.
        Holder h = new Holder();
        h.screen = Screen.MAIN;
        h.page = 0;
        // Passing the holder to createInventory is what later lets the event handlers trace a
        // click or close back to this menu state.
        h.inv = Bukkit.createInventory(h, MAIN_SIZE, ChatColor.DARK_AQUA + "Player Menu");

        // Filler all
        for (int s = 0; s < MAIN_SIZE; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        // Row 1 (slots 9-17) — main action buttons.
        // Slot 10: Warps — hidden when there are no warps, or when the viewer
        //          has neither nova.warp.use nor a role that allows warps.
        boolean hasWarps = plugin.getWarpManager() != null
                && !plugin.getWarpManager().listWarps().isEmpty();
        // The Warps button needs at least one warp, plus either nova.warp.use or a role that can
        // use warps or is admin. With no role manager, or no role for the viewer, only the
        // permission counts.
        boolean roleAllowsWarps = false;
        RoleManager rm = plugin.getRoleManager();
        if (rm != null) {
            RoleManager.Role viewerRole = rm.getPlayerRole(viewer.getUniqueId());
            if (viewerRole != null) roleAllowsWarps = viewerRole.canUseWarps() || viewerRole.isAdmin();
        }
        if (hasWarps && (viewer.hasPermission("nova.warp.use") || roleAllowsWarps)) {
            h.inv.setItem(10, button(Material.COMPASS,
                    ChatColor.YELLOW + "Warps",
                    ChatColor.GRAY + "Browse named warps and click",
                    ChatColor.GRAY + "one to teleport.",
                    ChatColor.DARK_GRAY + "Slash: /warps"));
            h.slotActions.put(10, "open:warps");
        }
        // Slot 11: TPA (with pending indicator if someone is waiting)
        int pendingTpCount = 0;
        // getActiveIncomingRequest yields at most one request, so the count shown on the badges
        // below is only ever 0 or 1.
        TeleportManager tmCheck = plugin.getTeleportManager();
        if (tmCheck != null && tmCheck.getActiveIncomingRequest(viewer.getUniqueId()).isPresent()) {
            pendingTpCount = 1;
        }
        if (pendingTpCount > 0) {
            h.inv.setItem(11, button(Material.PLAYER_HEAD,
                    ChatColor.YELLOW + "Request Teleport " + ChatColor.GREEN + "(" + pendingTpCount + " pending!)",
                    ChatColor.GREEN + "✶ Someone wants to teleport to you!",
                    ChatColor.GRAY + "Click to view + accept/deny,",
                    ChatColor.GRAY + "or pick a player to /tpa to.",
                    ChatColor.DARK_GRAY + "Slash: /tpa <player>  ·  /tpaccept  ·  /tpadeny"));
        } else {
            h.inv.setItem(11, button(Material.PLAYER_HEAD,
                    ChatColor.YELLOW + "Request Teleport",
                    ChatColor.GRAY + "Pick an online player to /tpa.",
                    ChatColor.GRAY + "They'll get accept/deny prompts.",
                    ChatColor.DARK_GRAY + "Slash: /tpa <player>"));
        }
        // When there's a pending request, the slot 11 click opens the
        // TPA-PENDING picker (Accept/Deny per request) directly. Otherwise
        // it opens the player picker.
        h.slotActions.put(11, pendingTpCount > 0 ? "open:tpapending" : "open:tpa");
        // Dedicated pending-tp button on slot 17, rendered only while
        // someone is waiting.
        if (pendingTpCount > 0) {
            // The plural "s" appears only when the count is above 1. With the count limited to 1
            // above, the lore reads "1 incoming /tpa request".
            h.inv.setItem(17, button(Material.PAPER,
                    ChatColor.YELLOW + "📬 Pending Teleports " + ChatColor.RED + ChatColor.BOLD + "(" + pendingTpCount + ")",
                    ChatColor.GREEN + "✶ You have " + pendingTpCount + " incoming /tpa request"
                            + (pendingTpCount > 1 ? "s" : "") + ".",
                    ChatColor.GRAY + "Click to accept or deny",
                    ChatColor.GRAY + "without typing in chat.",
                    " ",
                    ChatColor.AQUA + "Click — no typing required.",
                    ChatColor.DARK_GRAY + "Slash: /tpaccept  ·  /tpadeny"));
            h.slotActions.put(17, "open:tpapending");
        }
        // Slot 12: Random teleport
        h.inv.setItem(12, button(Material.ENDER_PEARL,
                ChatColor.YELLOW + "Random Teleport",
                ChatColor.GRAY + "Drop at a random safe spot.",
                ChatColor.DARK_GRAY + "(cooldown may apply)",
                ChatColor.DARK_GRAY + "Slash: /rtp"));
        h.slotActions.put(12, "rtp");
        // Slot 13: Shop
        h.inv.setItem(13, button(Material.EMERALD,
                ChatColor.YELLOW + "Shop",
                ChatColor.GRAY + "Browse the server shop.",
                ChatColor.GRAY + "Left-click to buy 1 stack,",
                ChatColor.GRAY + "shift-click for 8.",
                ChatColor.DARK_GRAY + "Slash: /shop"));
        h.slotActions.put(13, "open:shop");
        // Slot 14: Trade — shows a pending badge when an online player has
        // sent the viewer a trade request.
        boolean hasIncomingTrade = false;
        // A pending trade counts only while its sender is online. A request from someone who has
        // logged off shows the plain Trade button. Both variants open the trade screen, which
        // repeats this check.
        com.cyririo.sync.TradeManager tradeMgr = plugin.getTradeManager();
        if (tradeMgr != null) {
            java.util.UUID pendingSender = tradeMgr.getPendingRequestSender(viewer.getUniqueId());
            if (pendingSender != null) {
                Player senderP = Bukkit.getPlayer(pendingSender);
                hasIncomingTrade = senderP != null && senderP.isOnline();
            }
        }
        if (hasIncomingTrade) {
            h.inv.setItem(14, button(Material.CHEST,
                    ChatColor.YELLOW + "Trade " + ChatColor.GREEN + "(1 pending!)",
                    ChatColor.GREEN + "✶ You have an incoming trade request!",
                    ChatColor.GRAY + "Click to view and accept/deny,",
                    ChatColor.GRAY + "or pick a player to trade with.",
                    ChatColor.DARK_GRAY + "Slash: /trade <player>"));
        } else {
            h.inv.setItem(14, button(Material.CHEST,
                    ChatColor.YELLOW + "Trade",
                    ChatColor.GRAY + "Pick a player for a secure",
                    ChatColor.GRAY + "item+currency trade with",
                    ChatColor.GRAY + "2-side ready confirmation.",
                    ChatColor.DARK_GRAY + "Slash: /trade <player>"));
        }
        h.slotActions.put(14, "open:trade");
        // Slot 15: Player Shops browser
        h.inv.setItem(15, button(Material.BARREL,
                ChatColor.YELLOW + "Player Shops",
                ChatColor.GRAY + "Browse every player chest shop.",
                ChatColor.GRAY + "Sort by price / newest / owner,",
                ChatColor.GRAY + "or type-to-find in the anvil."));
        h.slotActions.put(15, "open:playershops");
        // Slot 16: How to Play reference panel.
        h.inv.setItem(16, button(Material.WRITABLE_BOOK,
                ChatColor.YELLOW + "How to Play",
                ChatColor.GRAY + "Quick reference for every",
                ChatColor.GRAY + "player-facing feature."));
        h.slotActions.put(16, "open:howto");

        // Row 2 (slots 18-26) — social / convenience / info.
        // Whether the viewer accepts incoming /tpa requests.
        boolean allow = plugin.getDatabaseManager() != null
                && plugin.getDatabaseManager().getAllowTpa(viewer.getUniqueId());
        // Slot 20: Homes — opens the HOMES screen when homes are enabled and
        //          the viewer has nova.home.use.
        PlayerHomeManager homeManager = plugin.getPlayerHomeManager();
        // The Home button requires the home manager to exist and be enabled, plus nova.home.use.
        // Its lore counts the viewer's homes: 1 gives "You have 1 home." and 3 gives "You have 3
        // homes."
        if (homeManager != null && homeManager.isEnabled()
                && viewer.hasPermission("nova.home.use")) {
            List<PlayerHomeManager.Home> viewerHomes =
                    homeManager.listHomes(viewer.getUniqueId().toString());
            String homeLore = viewerHomes.isEmpty()
                    ? ChatColor.GRAY + "Place a sign with " + ChatColor.YELLOW + "[home]"
                        + ChatColor.GRAY + " to set."
                    : ChatColor.GRAY + "You have " + viewerHomes.size() + " home"
                        + (viewerHomes.size() != 1 ? "s" : "") + ".";
            h.inv.setItem(20, button(Material.RED_BED,
                    ChatColor.YELLOW + "Home",
                    homeLore,
                    ChatColor.GRAY + "Click to teleport home.",
                    ChatColor.DARK_GRAY + "Slash: /home  ·  /sethome  ·  /homes"));
            h.slotActions.put(20, "open:homes");
        }
        // Slot 21: Voice chat PIN + URL
        h.inv.setItem(21, button(Material.NOTE_BLOCK,
                ChatColor.YELLOW + "Voice Chat",
                ChatColor.GRAY + "Click to get your voice PIN",
                ChatColor.GRAY + "+ a copy-to-clipboard URL.",
                ChatColor.DARK_GRAY + "Slash: /voice  ·  /v (mute toggle)"));
        h.slotActions.put(21, "voice");
        // Slot 22: Groups — opens the group sub-menu.
        GroupManager gmCheck = plugin.getGroupManager();
        // Groups and Families share one backend, so both buttons carry the same membership
        // subtitle and invite badge. They differ only in their action token, which decides the
        // wording context passed to openGroupsMain.
        if (gmCheck != null && gmCheck.isEnabled()) {
            GroupManager.Group myGroup = gmCheck.getPlayerGroup(viewer.getUniqueId().toString());
            String groupSubtitle = (myGroup != null)
                    ? ChatColor.GREEN + "In: " + ChatColor.WHITE + myGroup.name() + ChatColor.GRAY
                        + " (" + myGroup.memberCount() + " members)"
                    : ChatColor.GRAY + "Form a group, invite friends.";
            // Counts every invite listed for the viewer. The badge text appears only for a count
            // above zero, for example " (2 pending!)".
            int pendingInvites = gmCheck.listInvitesFor(viewer.getUniqueId().toString()).size();
            String inviteBadge = pendingInvites > 0
                    ? ChatColor.GREEN + " (" + pendingInvites + " pending!)" : "";
            h.inv.setItem(22, button(Material.WHITE_BANNER,
                    ChatColor.YELLOW + "Groups" + inviteBadge,
                    groupSubtitle,
                    ChatColor.DARK_GRAY + "Co-edit each other's protected",
                    ChatColor.DARK_GRAY + "homes when share-build is on.",
                    " ",
                    ChatColor.AQUA + "Click — no typing required.",
                    ChatColor.DARK_GRAY + "Slash: /group help  ·  /clan  ·  /party"));
            h.slotActions.put(22, "open:groups");

            // Slot 23: Families — same backend as Groups, with the family wording.
            h.inv.setItem(23, button(Material.PLAYER_HEAD,
                    ChatColor.YELLOW + "Families" + inviteBadge,
                    groupSubtitle,
                    ChatColor.DARK_GRAY + "Same plumbing as Groups —",
                    ChatColor.DARK_GRAY + "use whichever word fits.",
                    " ",
                    ChatColor.AQUA + "Click — no typing required.",
                    ChatColor.DARK_GRAY + "Slash: /family help"));
            h.slotActions.put(23, "open:families");
        }
        // Slot 19: TPA toggle
        h.inv.setItem(19, button(allow ? Material.LIME_DYE : Material.GRAY_DYE,
                ChatColor.YELLOW + "Incoming TPA: " + (allow ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"),
                ChatColor.GRAY + "Click to toggle whether",
                ChatColor.GRAY + "players can /tpa to you.",
                ChatColor.DARK_GRAY + "Default: OFF (opt-in)",
                ChatColor.DARK_GRAY + "Slash: /tpatoggle"));
        // The icon and label come from the allow-TPA flag read above. A missing database manager
        // shows OFF. The handler flips the flag and rebuilds this whole menu, so the label and the
        // slot 18 button follow the new state.
        h.slotActions.put(19, "toggle");

        // Slot 18: auto-accept TPA toggle, shown only while incoming TPA is ON.
        if (allow) {
            // Read only while incoming TPA is on, because slot 18 stays filler otherwise. A
            // missing database manager reads as OFF here too.
            boolean autoAccept = plugin.getDatabaseManager() != null
                    && plugin.getDatabaseManager().getTpaAutoAccept(viewer.getUniqueId());
            h.inv.setItem(18, button(autoAccept ? Material.GOLDEN_APPLE : Material.APPLE,
                    ChatColor.YELLOW + "Auto-Accept TPA: " + (autoAccept ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"),
                    ChatColor.GRAY + "When ON, incoming /tpa requests",
                    ChatColor.GRAY + "are accepted instantly — no prompt.",
                    ChatColor.DARK_GRAY + "Default: OFF",
                    ChatColor.DARK_GRAY + "Slash: /tpaauto on|off"));
            h.slotActions.put(18, "toggleauto");
        }

        // Row 3 (slots 27-35) — more buttons.
        // Slot 28: Economy — balance, paying a player and top balances.
        if (plugin.getEconomyManager() != null) {
            // Any failure in the balance lookup is swallowed and leaves 0, so the menu still
            // opens. formatAmount then renders that 0 in the lore.
            double bal = 0;
            try { bal = plugin.getEconomyManager().getBalance(viewer.getUniqueId()); }
            catch (Throwable ignored) {}
            String balLine = ChatColor.GRAY + "Balance: " + ChatColor.GREEN
                    + plugin.getEconomyManager().formatAmount(bal);
            h.inv.setItem(28, button(Material.GOLD_INGOT,
                    ChatColor.YELLOW + "Economy",
                    balLine,
                    ChatColor.GRAY + "Click to pay a player or",
                    ChatColor.GRAY + "see top balances.",
                    ChatColor.DARK_GRAY + "Slash: /bal  ·  /pay  ·  /baltop"));
            h.slotActions.put(28, "open:economy");
        }
        // Slot 29: Kits browser, when a /kit command is registered.
        if (Bukkit.getServer().getPluginCommand("kit") != null) {
            // Kits and Leaderboards appear only when some plugin has registered that command name.
            // Their click handlers check again before dispatching, in case the command goes away
            // while the menu is open.
            h.inv.setItem(29, button(Material.LEATHER_CHESTPLATE,
                    ChatColor.YELLOW + "Kits",
                    ChatColor.GRAY + "Browse free + purchasable",
                    ChatColor.GRAY + "item bundles. Click to list.",
                    ChatColor.DARK_GRAY + "Slash: /kit  ·  /buykit <name>"));
            h.slotActions.put(29, "kits");
        }
        // Slot 30: Leaderboard, when a /leaderboard command is registered.
        if (Bukkit.getServer().getPluginCommand("leaderboard") != null) {
            h.inv.setItem(30, button(Material.NETHER_STAR,
                    ChatColor.YELLOW + "Leaderboards",
                    ChatColor.GRAY + "Top players by playtime, kills,",
                    ChatColor.GRAY + "balance, mob kills, blocks broken.",
                    ChatColor.DARK_GRAY + "Slash: /leaderboard  ·  /lb  ·  /top"));
            h.slotActions.put(30, "leaderboard");
        }
        // Slot 31: Welcome Book re-grant — gives a fresh copy to the viewer.
        if (plugin.getWelcomeBookManager() != null) {
            // Shown only when the welcome-book manager exists. The handler builds a new book each
            // click, so repeated clicks give repeated copies.
            h.inv.setItem(31, button(Material.WRITTEN_BOOK,
                    ChatColor.YELLOW + "Welcome Book",
                    ChatColor.GRAY + "Re-read the server guide —",
                    ChatColor.GRAY + "rules, commands, getting-started.",
                    ChatColor.GRAY + "Click to add a fresh copy",
                    ChatColor.GRAY + "to your inventory.",
                    ChatColor.DARK_GRAY + "(Or right-click any [nova-book] sign)"));
            h.slotActions.put(31, "welcome-book");
        }
        // Slot 32: Report a Bug → dashboard URL
        h.inv.setItem(32, button(Material.REDSTONE_TORCH,
                ChatColor.YELLOW + "Report a Bug",
                ChatColor.GRAY + "Found something broken?",
                ChatColor.GRAY + "Click to get the dashboard URL —",
                ChatColor.GRAY + "submit reports there with full",
                ChatColor.GRAY + "detail (subject, severity, logs).",
                ChatColor.DARK_GRAY + "Bug reports help us fix faster"));
        // Always present. The handler only prints where to report, through the dashboard URL built
        // from config, and runs no command.
        h.slotActions.put(32, "bug-report");

        // Slot 25: Admin Dashboard — only when viewer has nova.admin.
        if (viewer.hasPermission("nova.admin")) {
            // Both the admin button and the spectator exit below sit inside this permission check,
            // so a non-admin in spectator mode sees neither.
            h.inv.setItem(25, button(Material.COMMAND_BLOCK,
                    ChatColor.LIGHT_PURPLE + "Admin Dashboard",
                    ChatColor.GRAY + "Open the in-game admin panel.",
                    ChatColor.GRAY + "(Equivalent to /nova dashboard)",
                    ChatColor.DARK_GRAY + "Visible only to nova.admin"));
            h.slotActions.put(25, "open:admin");

            // Slot 26: glowing exit button, shown only while the viewer is
            // in SPECTATOR mode.
            if (viewer.getGameMode() == GameMode.SPECTATOR) {
                // Built only while the viewer is in SPECTATOR. The handler dispatches /unspectate,
                // which is left to restore the previous mode and location.
                ItemStack glowExit = button(Material.LIME_DYE,
                        ChatColor.GREEN + "✦ Exit Spectator",
                        ChatColor.GRAY + "You're currently in spectator mode.",
                        ChatColor.GRAY + "Click to exit + restore your",
                        ChatColor.GRAY + "previous gamemode + location.",
                        ChatColor.DARK_GRAY + "(Or type /unspectate in chat)");
                // The enchantment plus HIDE_ENCHANTS gives the dye the enchanted glint without a
                // visible enchantment line. Any failure here is ignored and the plain dye is used.
                try {
                    ItemMeta gm = glowExit.getItemMeta();
                    if (gm != null) {
                        gm.addEnchant(Enchantment.UNBREAKING, 1, true);
                        gm.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        glowExit.setItemMeta(gm);
                    }
                } catch (Throwable ignored) {}
                h.inv.setItem(26, glowExit);
                h.slotActions.put(26, "exit-spectator");
            }
        }

        // Stored before openInventory runs. onClose uses a two-argument remove that drops an entry
        // only if it still points at the closing inventory's holder. Because this holder is new,
        // the close event fired by the previous screen during openInventory leaves this entry in
        // place.
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }


    public void openWarps(Player viewer, int page) {
        // A missing warp manager gives an empty list, which still renders one page of gray filler
        // with the nav row.
        List<WarpManager.Warp> all = plugin.getWarpManager() == null
                ? List.of() : plugin.getWarpManager().listWarps();
        // Group warps by zone for display
        List<Object> displayItems = new ArrayList<>();
        // A header string is inserted whenever a warp's zone differs from the warp before it.
        // Warps A and B in zone X followed by C with no zone produce ["X", A, B, "(Unassigned)",
        // C]. Headers take slots and count toward paging, and a zone split across the list gets a
        // header each time it reappears.
        String currentZone = null;
        for (var w : all) {
            // Null and empty zone names both become "", so they share the "(Unassigned)" header.
            // The comparison with the previous zone starts from null, so the first warp always
            // gets a header.
            String zone = (w.zoneName() != null && !w.zoneName().isEmpty()) ? w.zoneName() : "";
            if (!zone.equals(currentZone)) {
                currentZone = zone;
                displayItems.add(zone.isEmpty() ? "(Unassigned)" : zone); // zone header
            }
            displayItems.add(w);
        }
        // 45 content slots per page; the last row is the nav bar
        int totalPages = Math.max(1, (displayItems.size() + PAGE_PAYLOAD - 1) / PAGE_PAYLOAD);
        // Out-of-range requests are clamped rather than rejected. With 2 pages, page −1 becomes 0
        // and page 5 becomes 1, which is why the nav handlers can pass page ± 1 without checks.
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.WARPS;
        h.page = page;
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
                ChatColor.DARK_AQUA + "Warps  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");

        // An empty local node id makes every warp count as local. So does a warp whose own node id
        // is empty.
        String localNode = "";
        NetworkManager nm = plugin.getNetworkManager();
        if (nm != null) localNode = nm.getNodeId();

        int start = page * PAGE_PAYLOAD;
        int end = Math.min(start + PAGE_PAYLOAD, displayItems.size());
        for (int slot = 0; slot < PAGE_PAYLOAD; slot++) {
            int idx = start + slot;
            if (idx >= end) { h.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " ")); continue; }
            Object item = displayItems.get(idx);
            if (item instanceof String zoneName) {
                // Zone header row
                h.inv.setItem(slot, button(Material.LIME_STAINED_GLASS_PANE,
                        "" + ChatColor.GREEN + "══ " + zoneName + " ══"));
                continue;
            }
            WarpManager.Warp w = (WarpManager.Warp) item;
            // Remote only when both node ids are non-empty and they differ. A remote warp gets an
            // eye icon, a server line and the transfer wording. Its click still goes through the
            // same teleportTo call.
            boolean remote = !w.nodeId().isEmpty() && !localNode.isEmpty() && !w.nodeId().equals(localNode);
            String displayName = (w.zoneName() != null && !w.zoneName().isEmpty())
                    ? ChatColor.GREEN + "[" + w.zoneName() + "] " + ChatColor.AQUA + w.name()
                    : ChatColor.AQUA + w.name();
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + w.world());
            lore.add(ChatColor.GRAY + "Coords: " + ChatColor.WHITE + Math.round(w.x()) + ", " + Math.round(w.y()) + ", " + Math.round(w.z()));
            if (remote) {
                String nodeLabel = w.nodeId();
                // Shows the peer's region in place of the raw node id when a peer with that id is
                // known. Otherwise the node id itself is shown.
                if (nm != null) for (var pr : nm.getPeers()) if (w.nodeId().equals(pr.nodeId())) { nodeLabel = pr.region(); break; }
                lore.add(ChatColor.GRAY + "Server: " + ChatColor.GOLD + nodeLabel);
                lore.add(" ");
                lore.add(ChatColor.YELLOW + "Click to transfer & teleport");
            } else {
                lore.add(" ");
                lore.add(ChatColor.YELLOW + "Click to teleport");
            }
            Material icon = remote ? Material.ENDER_EYE : Material.COMPASS;
            h.inv.setItem(slot, button(icon, displayName, lore.toArray(new String[0])));
            // The token carries the warp name, which handleWarpsClick passes to teleportTo. Zone
            // header tiles get no token, so clicks on them do nothing.
            h.slotActions.put(slot, "warp:" + w.name());
        }
        // drawNavRow adds the owner and item search buttons only on the two shop picker screens,
        // so this row has just back, page arrows and close.
        drawNavRow(h, page, totalPages, Screen.WARPS);
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    public void openTpa(Player viewer, int page) {
        // List online players (excluding viewer)
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        // The viewer is excluded by UUID, so the picker never offers sending a request to oneself.
        // A server with only the viewer online shows a page of filler.
        online.removeIf(p -> p.getUniqueId().equals(viewer.getUniqueId()));
        int totalPages = Math.max(1, (online.size() + PAGE_PAYLOAD - 1) / PAGE_PAYLOAD);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.TPA;
        h.page = page;
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
                ChatColor.DARK_AQUA + "Pick a player  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");

        int start = page * PAGE_PAYLOAD;
        int end = Math.min(start + PAGE_PAYLOAD, online.size());
        for (int slot = 0; slot < PAGE_PAYLOAD; slot++) {
            int idx = start + slot;
            if (idx >= end) { h.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " ")); continue; }
            Player candidate = online.get(idx);
            h.inv.setItem(slot, skull(candidate,
                    ChatColor.AQUA + candidate.getName(),
                    ChatColor.GRAY + "Click to send a /tpa request"));
            // The token stores the player's name rather than the UUID. The name is resolved by the
            // dispatched /tpa command at click time, so a player who logs off after the screen was
            // drawn is handled there.
            h.slotActions.put(slot, "tpa:" + candidate.getName());
        }
        drawNavRow(h, page, totalPages, Screen.TPA);
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    public void openTrade(Player viewer, int page) {
        // List online players (excluding viewer)
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        online.removeIf(p -> p.getUniqueId().equals(viewer.getUniqueId()));

        // Check for incoming trade request
        boolean hasIncoming = false;
        Player pendingSenderPlayer = null;
        TradeManager tradeMgr = plugin.getTradeManager();
        if (tradeMgr != null) {
            UUID pendingSender = tradeMgr.getPendingRequestSender(viewer.getUniqueId());
            if (pendingSender != null) {
                pendingSenderPlayer = Bukkit.getPlayer(pendingSender);
                hasIncoming = pendingSenderPlayer != null && pendingSenderPlayer.isOnline();
            }
        }

        // If there's an incoming request, reserve top row for it
        int contentStart = hasIncoming ? 9 : 0;
        // The request banner takes row 0, leaving 36 player slots per page instead of 45. For
        // example, 40 other players with a pending request give (40 + 35) / 36 = 2 pages, and 40
        // without one fit on a single page.
        int contentSlots = 45 - contentStart; // remove incoming row from content area
        int totalPages = Math.max(1, (online.size() + contentSlots - 1) / contentSlots);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.TRADE;
        h.page = page;
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
                ChatColor.DARK_AQUA + "Trade with…  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");

        // Top row: incoming trade request banner (if any)
        if (hasIncoming) {
            // The banner appears on every page of the trade screen while a request is pending, not
            // only on the first.
            h.inv.setItem(0, skull(pendingSenderPlayer,
                    ChatColor.YELLOW + "" + ChatColor.BOLD + "✶ Trade Request",
                    ChatColor.GREEN + pendingSenderPlayer.getName() + ChatColor.GRAY + " wants to trade!",
                    ChatColor.GRAY + "Use the buttons to respond."));
            // Accept button
            h.inv.setItem(1, button(Material.LIME_WOOL, ChatColor.GREEN + "✓ Accept Trade",
                    ChatColor.GRAY + "Accept " + pendingSenderPlayer.getName() + "'s",
                    ChatColor.GRAY + "trade request and open the",
                    ChatColor.GRAY + "trade window."));
            h.slotActions.put(1, "trade:accept");
            // Deny button
            h.inv.setItem(2, button(Material.RED_WOOL, ChatColor.RED + "✗ Deny Trade",
                    ChatColor.GRAY + "Deny " + pendingSenderPlayer.getName() + "'s",
                    ChatColor.GRAY + "trade request."));
            h.slotActions.put(2, "trade:deny");
            // Fill rest of top row
            for (int s = 3; s < 9; s++) {
                h.inv.setItem(s, filler(Material.YELLOW_STAINED_GLASS_PANE, " "));
            }
        }

        int start = page * contentSlots;
        int end = Math.min(start + contentSlots, online.size());
        for (int slot = 0; slot < contentSlots; slot++) {
            // absSlot shifts each entry past the banner row, so page content occupies slots 9–44
            // when the banner is shown and slots 0–44 when it is not.
            int absSlot = contentStart + slot;
            int idx = start + slot;
            if (idx >= end) { h.inv.setItem(absSlot, filler(Material.GRAY_STAINED_GLASS_PANE, " ")); continue; }
            Player candidate = online.get(idx);
            h.inv.setItem(absSlot, skull(candidate,
                    ChatColor.AQUA + candidate.getName(),
                    ChatColor.GRAY + "Click to start a secure trade"));
            h.slotActions.put(absSlot, "trade:" + candidate.getName());
        }
        drawNavRow(h, page, totalPages, Screen.TRADE);
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }


    /**
     * A static reference page. Only slots 20 and 21 (voice URL), 45 (back) and 49 (close) carry
     * actions. The other tiles are information only and clicks on them do nothing.
     */
    public void openHowTo(Player viewer) {
        Holder h = new Holder();
        h.screen = Screen.HOWTO;
        h.page   = 0;
        h.inv    = Bukkit.createInventory(h, BIG_SIZE, ChatColor.DARK_AQUA + "How to Play");
        for (int s = 0; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(10, info(Material.COMPASS, ChatColor.AQUA + "Warps",
            ChatColor.GRAY + "Quick travel to admin-defined", ChatColor.GRAY + "points of interest.", " ",
            ChatColor.YELLOW + "/warp <name> " + ChatColor.GRAY + "— go there",
            ChatColor.YELLOW + "/warps " + ChatColor.GRAY + "— list all",
            ChatColor.DARK_GRAY + "/setwarp <name> — admin only"));
        h.inv.setItem(11, info(Material.PLAYER_HEAD, ChatColor.AQUA + "TPA (teleport requests)",
            ChatColor.GRAY + "Ask to teleport to a player.", ChatColor.GRAY + "They get Accept / Deny buttons.", " ",
            ChatColor.YELLOW + "/tpa <player> " + ChatColor.GRAY + "— request",
            ChatColor.YELLOW + "/tpaccept · /tpadeny " + ChatColor.GRAY + "— respond",
            ChatColor.YELLOW + "/tpatoggle " + ChatColor.GRAY + "— block all"));
        h.inv.setItem(12, info(Material.ENDER_PEARL, ChatColor.AQUA + "Random Teleport",
            ChatColor.GRAY + "Drops you at a safe random spot", ChatColor.GRAY + "within 500–5000 blocks of spawn.", " ",
            ChatColor.YELLOW + "/rtp " + ChatColor.GRAY + "— (60s cooldown)"));
        h.inv.setItem(13, info(Material.EMERALD, ChatColor.AQUA + "Server Shop",
            ChatColor.GRAY + "Admin-priced items, paginated.", " ",
            ChatColor.YELLOW + "/shop " + ChatColor.GRAY + "— open the GUI",
            ChatColor.GRAY + "Left-click: buy 1 stack",
            ChatColor.GRAY + "Shift-click: buy 8 stacks",
            ChatColor.GRAY + "Right-click: full info"));
        h.inv.setItem(14, info(Material.CHEST, ChatColor.AQUA + "Player Trade",
            ChatColor.GRAY + "Secure p2p item + currency trade", ChatColor.GRAY + "with 2-side ready confirmation.", " ",
            ChatColor.YELLOW + "/trade <player> " + ChatColor.GRAY + "— invite",
            ChatColor.YELLOW + "/trade money <amt> " + ChatColor.GRAY + "— offer $",
            ChatColor.YELLOW + "/trade ready " + ChatColor.GRAY + "— confirm"));
        h.inv.setItem(15, info(Material.GOLD_INGOT, ChatColor.AQUA + "Economy",
            ChatColor.GRAY + "Earn currency from mob kills,", ChatColor.GRAY + "playtime, and daily login streaks.", " ",
            ChatColor.YELLOW + "/bal " + ChatColor.GRAY + "— your balance",
            ChatColor.YELLOW + "/baltop " + ChatColor.GRAY + "— top 10 list",
            ChatColor.YELLOW + "/pay <player> <amt> " + ChatColor.GRAY + "— send $"));
        h.inv.setItem(16, info(Material.LEATHER_CHESTPLATE, ChatColor.AQUA + "Kits",
            ChatColor.GRAY + "Preset item bundles. Some are", ChatColor.GRAY + "free (admin kits), others priced.", " ",
            ChatColor.YELLOW + "/kit " + ChatColor.GRAY + "— list available",
            ChatColor.YELLOW + "/kit <name> " + ChatColor.GRAY + "— receive free",
            ChatColor.YELLOW + "/buykit <name> " + ChatColor.GRAY + "— purchase"));
        h.inv.setItem(19, info(Material.RED_BED, ChatColor.AQUA + "Player Homes",
            ChatColor.GRAY + "Set a personal home location", ChatColor.GRAY + "and teleport back any time.", " ",
            ChatColor.YELLOW + "/sethome " + ChatColor.GRAY + "— set your home",
            ChatColor.YELLOW + "/home " + ChatColor.GRAY + "— teleport home",
            ChatColor.GRAY + "Manage via Player Menu"));
        h.inv.setItem(20, info(Material.NOTE_BLOCK, ChatColor.AQUA + "Voice Chat",
            ChatColor.GRAY + "Browser-based proximity voice.", ChatColor.GRAY + "Press V to start talking,", ChatColor.GRAY + "V again to stop.", " ",
            ChatColor.YELLOW + "/voice " + ChatColor.GRAY + "— get join URL + PIN", " ",
            ChatColor.GREEN + "» Click to get your voice URL"));
        // Both voice tiles map to the same token. handleHowToClick sends either one to
        // handleVoiceCopyUrl.
        h.slotActions.put(20, "voice:copy-url");
        h.inv.setItem(21, info(Material.NAME_TAG, ChatColor.AQUA + "Mobile Voice Tokens",
            ChatColor.GRAY + "Long-lived voice URL for phones.", ChatColor.GRAY + "Save once — voice auto-activates", ChatColor.GRAY + "when you join the server.", " ",
            ChatColor.YELLOW + "/voice token " + ChatColor.GRAY + "— get your URL", ChatColor.GRAY + "Bedrock: long-press to copy", " ",
            ChatColor.GREEN + "» Click to get your voice URL"));
        h.slotActions.put(21, "voice:copy-url");
        h.inv.setItem(22, info(Material.WRITTEN_BOOK, ChatColor.AQUA + "Messaging",
            ChatColor.GRAY + "Cross-server private messages —", ChatColor.GRAY + "works across every network node.", " ",
            ChatColor.YELLOW + "/msg <player> <text> " + ChatColor.GRAY + "— DM", ChatColor.GRAY + "Aliases: /tell /w /pm"));
        h.inv.setItem(23, info(Material.DIAMOND, ChatColor.AQUA + "Nova AI Companion",
            ChatColor.GRAY + "AI friend that fights, mines,", ChatColor.GRAY + "crafts, and builds alongside you.", " ",
            ChatColor.YELLOW + "Y key " + ChatColor.GRAY + "— summon Nova (singleplayer)", ChatColor.GRAY + "Requires the Nova client mod"));
        h.inv.setItem(24, info(Material.ARMOR_STAND, ChatColor.AQUA + "Custom Skins",
            ChatColor.GRAY + "40 unique skins bundled with", ChatColor.GRAY + "the Nova AI mod. Pick your", ChatColor.GRAY + "companion's look in the mod menu.", " ",
            ChatColor.GRAY + "Requires Nova client mod"));
        h.inv.setItem(25, info(Material.NETHER_STAR, ChatColor.AQUA + "Player Roles",
            ChatColor.GRAY + "Three tiers: Member, Donator,", ChatColor.GRAY + "and Admin — each with perks.", ChatColor.GRAY + "Roles sync across all servers.", " ",
            ChatColor.GRAY + "Ask an admin for role upgrades"));
        h.inv.setItem(28, info(Material.SHIELD, ChatColor.AQUA + "Anti-Cheat",
            ChatColor.GRAY + "Automated fly, speed, and reach", ChatColor.GRAY + "detection with tiered response.", ChatColor.GRAY + "View history on the dashboard.", " ",
            ChatColor.GRAY + "Fair play is enforced automatically"));
        h.inv.setItem(29, info(Material.ENDER_CHEST, ChatColor.AQUA + "Backups",
            ChatColor.GRAY + "Automatic world backups with", ChatColor.GRAY + "optional offsite cloud storage.", ChatColor.GRAY + "Never lose your builds.", " ",
            ChatColor.GRAY + "Managed by server admin"));
        h.inv.setItem(30, info(Material.OAK_SIGN, ChatColor.AQUA + "Player Shops",
            ChatColor.GRAY + "Create chest shops to sell or", ChatColor.GRAY + "buy items from other players.", ChatColor.GRAY + "Place a sign on a chest to start.", " ",
            ChatColor.YELLOW + "/menu " + ChatColor.GRAY + "→ Player Shops to browse", ChatColor.GRAY + "[nova sell] or [nova buy] signs"));
        h.inv.setItem(31, info(Material.END_PORTAL_FRAME, ChatColor.AQUA + "Cross-Server Network",
            ChatColor.GRAY + "Multiple servers can sync players,", ChatColor.GRAY + "chat, economy, and builds.", ChatColor.GRAY + "Enabled by your server admin.", " ",
            ChatColor.GRAY + "See the Sync tab on the dashboard"));
        // Repaints the bottom row black over the earlier full fill, then places back and close.
        // Unlike drawNavRow, no page arrows are added because the page count is always one.
        for (int s = BIG_NAV_ROW_START; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back", ChatColor.GRAY + "Return to the main menu"));
        h.slotActions.put(45, "back");
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /* ========================================================================
     * PLAYER SHOPS pane
     * ======================================================================== */

    /** Open the player-shops pane at the given page with the given sort and filters. */
    public void openPlayerShops(Player viewer, int page, ShopSort sort, String ownerFilter, String itemFilter) {
        // Group modes redirect to their own pagers.
        if (sort == ShopSort.BY_OWNER) {
            openShopsByOwnerList(viewer, 0);
            return;
        }
        if (sort == ShopSort.BY_ITEM) {
            openShopsByItemList(viewer, 0);
            return;
        }
        // A missing database manager is treated as having no shops, which still renders one empty
        // page with working nav controls.
        DatabaseManager db = plugin.getDatabaseManager();
        List<Map<String, Object>> rows = db == null ? List.of() : db.listAllPlayerShops();
        // Apply filter.
        if (ownerFilter != null && !ownerFilter.isBlank()) {
            // Case-insensitive substring match on the owner name, after trimming. The filter "ste"
            // keeps rows owned by "Steve" and "Bester". A row with no owner_name counts as "" and
            // matches nothing non-empty.
            String needle = ownerFilter.trim().toLowerCase(Locale.ROOT);
            List<Map<String, Object>> filtered = new ArrayList<>();
            for (Map<String, Object> r : rows) {
                String owner = String.valueOf(r.getOrDefault("owner_name", "")).toLowerCase(Locale.ROOT);
                if (owner.contains(needle)) filtered.add(r);
            }
            rows = filtered;
        }
        if (itemFilter != null && !itemFilter.isBlank()) {
            // Spaces become underscores to match material names. "Diamond Sword" becomes
            // "diamond_sword", which matches a row whose material is DIAMOND_SWORD. "sword"
            // matches every sword material.
            String needle = itemFilter.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
            List<Map<String, Object>> filtered = new ArrayList<>();
            for (Map<String, Object> r : rows) {
                String mat = String.valueOf(r.getOrDefault("material", "")).toLowerCase(Locale.ROOT);
                if (mat.contains(needle)) filtered.add(r);
            }
            rows = filtered;
        }
        // Sort.
        if (sort == ShopSort.CHEAPEST) {
            // Sorting a copy leaves the source list unchanged and also works when rows is the
            // immutable empty List.of(). Rows with no price sort as 0.0. NEWEST applies no sort
            // here, so it keeps the order the database returned.
            rows = new ArrayList<>(rows);
            rows.sort((a, b) -> Double.compare(
                ((Number) a.getOrDefault("price", 0.0)).doubleValue(),
                ((Number) b.getOrDefault("price", 0.0)).doubleValue()));
        }
        // Page count comes from the final filtered list.
        final int SHOPS_PAGE_SIZE = 45;
        // Computed after both filters. With a filter that leaves 3 rows, the title reads "(1/1)"
        // even if the unfiltered list would span several pages.
        int totalPages = Math.max(1, (rows.size() + SHOPS_PAGE_SIZE - 1) / SHOPS_PAGE_SIZE);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.PLAYER_SHOPS;
        h.page = page;
        // Sort and filters are kept on the holder so that the sort, clear, page and
        // post-transaction handlers can rebuild this same view, and so the anvil search can take a
        // snapshot of it.
        h.shopSort = sort;
        h.shopOwnerFilter = ownerFilter;
        h.shopItemFilter = itemFilter;

        StringBuilder titleFilter = new StringBuilder();
        // Tags the title with the active filters, for example " [@ste]" for an owner filter and "
        // [#diamond]" for an item filter. A blank filter adds nothing.
        if (ownerFilter != null && !ownerFilter.isBlank()) titleFilter.append(ChatColor.GOLD).append(" [@").append(ownerFilter).append("]");
        if (itemFilter != null && !itemFilter.isBlank()) titleFilter.append(ChatColor.GOLD).append(" [#").append(itemFilter).append("]");
        h.inv = Bukkit.createInventory(h, BIG_SIZE, ChatColor.DARK_AQUA + "Player Shops" + titleFilter
            + "  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");

        int start = page * SHOPS_PAGE_SIZE;
        int end   = Math.min(start + SHOPS_PAGE_SIZE, rows.size());
        for (int slot = 0; slot < SHOPS_PAGE_SIZE; slot++) {
            int idx = start + slot;
            if (idx >= end) {
                h.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " "));
                continue;
            }
            Map<String, Object> r = rows.get(idx);
            h.inv.setItem(slot, renderShopTile(r));
            // Every listing tile shares the "shop" token. The row itself is stored in slotShopData
            // under the same slot, and handleShopsClick reads it back through lastClickedSlot.
            h.slotActions.put(slot, "shop");
            h.slotShopData.put(slot, r);
        }
        drawShopsNavRow(h, page, totalPages);
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /** Build the ItemStack that represents one chest-shop listing in the Shops pane. */
    private static ItemStack renderShopTile(Map<String, Object> r) {
        // Unknown or missing material names fall back to STONE. matchMaterial returning null and
        // any exception it throws both end there.
        String materialName = String.valueOf(r.getOrDefault("material", "STONE"));
        Material mat;
        try { mat = Material.matchMaterial(materialName); }
        catch (Exception e) { mat = Material.STONE; }
        if (mat == null) mat = Material.STONE;
        int qty = ((Number) r.getOrDefault("quantity", 1)).intValue();
        double price = ((Number) r.getOrDefault("price", 0.0)).doubleValue();
        String kind = String.valueOf(r.getOrDefault("kind", "buy"));
        String owner = String.valueOf(r.getOrDefault("owner_name", "?"));
        String world = String.valueOf(r.getOrDefault("world", ""));
        ((Number) r.getOrDefault("chest_x", 0)).intValue();
        ((Number) r.getOrDefault("chest_y", 0)).intValue();
        ((Number) r.getOrDefault("chest_z", 0)).intValue();

        // The visible stack size is clamped to 1–64, while the name shows the real quantity. A
        // 128-item listing shows a stack of 64 named "128×", and a quantity of 0 shows a single
        // item.
        ItemStack stack = new ItemStack(mat, Math.max(1, Math.min(qty, 64)));
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // Only a kind of "sell", in any case, reads "Selling". Any other value, including the
            // default "buy", reads "Buying".
            String verb = kind.equalsIgnoreCase("sell") ? ChatColor.GREEN + "Selling" : ChatColor.AQUA + "Buying";
            meta.setDisplayName(verb + ChatColor.GRAY + ": " + ChatColor.WHITE + qty + "× "
                + ChatColor.YELLOW + prettyMaterial(mat) + ChatColor.GRAY + " @ "
                + ChatColor.GOLD + "$" + formatPrice(price));
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Owner: " + ChatColor.WHITE + owner);
            lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + world);
            lore.add(" ");
            lore.add(ChatColor.DARK_GRAY + "Ask the owner in-game for directions.");
            meta.setLore(lore);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /** Make a Bukkit Material name human-readable ("DIAMOND_PICKAXE" → "Diamond Pickaxe"). */
    private static String prettyMaterial(Material m) {
        String s = m.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder sb = new StringBuilder(s.length());
        // cap is true at the start and right after each space, so only the first letter of each
        // word is upper-cased. OAK_LOG becomes "oak log" and then "Oak Log".
        boolean cap = true;
        for (char c : s.toCharArray()) {
            sb.append(cap ? Character.toUpperCase(c) : c);
            cap = c == ' ';
        }
        return sb.toString();
    }

    /** Format a price as a short string (12.5k, 5.0M, 12.50). */
    private static String formatPrice(double p) {
        // Thresholds are checked from largest to smallest. 2,500,000 gives "2.5M", 12,500 gives
        // "12.5k", and 9,999.5 stays "9999.50", because values under 10,000 are never shortened.
        // Locale.ROOT keeps "." as the decimal separator.
        if (p >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", p / 1_000_000);
        if (p >= 10_000)    return String.format(Locale.ROOT, "%.1fk", p / 1_000);
        return String.format(Locale.ROOT, "%.2f", p);
    }


    /**
     * Layout on the shops screen: 45 back, 46 sort, 47 owner picker, 48 item picker, 49 close, 50
     * previous, 51 clear filters, 52 next. This differs from drawNavRow, which puts the page
     * arrows on 48 and 50.
     */
    private void drawShopsNavRow(Holder h, int page, int totalPages) {
        // Row 5 = slots 45-53, with sort and filter controls between the
        // page-nav arrows.

        for (int s = BIG_NAV_ROW_START; s < BIG_SIZE; s++)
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
        // handleShopsClick opens the screen again with next() at page 0. From NEWEST the next sort
        // is BY_OWNER, so that click lands on the owner list through the redirect in
        // openPlayerShops.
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
        // The picker always starts at page 0. Its holder is built fresh, so the current filters
        // live on only in this screen's holder until the anvil search snapshot reads the picker's
        // defaults.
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
            h.inv.setItem(50, button(Material.ARROW, ChatColor.YELLOW + "← Previous page",
                    ChatColor.GRAY + "Page " + page + " / " + totalPages));
            // The labels use one-based numbers. On zero-based page 2 of 5, the previous arrow
            // reads "Page 2 / 5" and the next arrow reads "Page 4 / 5". Each arrow is placed only
            // when a page exists in that direction.
            h.slotActions.put(50, "page:prev");
        }

        // Slot 51 — Clear filters button (only when one is active)
        boolean anyFilter = (h.shopOwnerFilter != null && !h.shopOwnerFilter.isBlank())
                         || (h.shopItemFilter  != null && !h.shopItemFilter.isBlank());
        // A blank filter string counts as no filter, so the clear button appears only when at
        // least one filter has visible text.
        if (anyFilter) {
            // When only one filter is set, the other lore entry is an empty string. button()
            // copies every vararg, so that empty line is still shown.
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
        // Counts shops per owner name in first-seen order. Rows owned by A, B, A give [A=2, B=1].
        // Rows without a name are grouped under "?".
        for (Map<String, Object> r : rows) {
            String owner = String.valueOf(r.getOrDefault("owner_name", "?"));
            counts.merge(owner, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> owners = new ArrayList<>(counts.entrySet());

        final int PAGE_SIZE = 45;
        int totalPages = Math.max(1, (owners.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.SHOPS_BY_OWNER_LIST;
        h.page = page;
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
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
            // The head is resolved from the owner name alone, since the rows here are grouped only
            // by name.
            OfflinePlayer off = Bukkit.getOfflinePlayer(e.getKey());
            ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = stack.getItemMeta();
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
            // The name in the token becomes an owner filter. Because openPlayerShops matches
            // substrings, picking a short name also shows shops of longer names that contain it.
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
            // Upper-casing merges case variants, so "diamond" and "DIAMOND" rows add to the same
            // count. The displayed key is always upper-case.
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
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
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
            // Keys that match no material show a PAPER icon, but the tile still filters by the raw
            // key when clicked.
            Material m = Material.matchMaterial(e.getKey());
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
            // The token keeps the upper-cased key. openPlayerShops lower-cases it again before its
            // substring match, so the case here does not affect results.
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
        // The previous holder, if any, supplies the sort and filters to restore. When this is
        // reached from the owner or item list, that holder was built fresh, so the snapshot holds
        // CHEAPEST and no filters.
        Holder prior = openByViewer.get(viewer.getUniqueId());
        Holder h = new Holder();
        h.screen     = Screen.SHOPS_ANVIL_SEARCH;
        h.anvilMode  = mode;
        h.page       = 0;
        if (prior != null) {
            h.returnSort        = prior.shopSort;
            h.returnOwnerFilter = prior.shopOwnerFilter;
            h.returnItemFilter  = prior.shopItemFilter;
        }

        // An anvil inventory makes the client show a rename box. That is the only text input these
        // menus use without going through chat.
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
            // With no prefill the placeholder is "item_name" or "player_name".
            // handleAnvilSearchClick rejects those exact strings, so an untouched box is refused
            // rather than searched.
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
        // Slot 0 is the anvil's first input. onPrepareAnvil writes the preview into the result
        // slot, which the click handler reads as raw slot 2.
        h.inv.setItem(0, input);

        ItemStack cancel = new ItemStack(Material.BARRIER);
        ItemMeta cm = cancel.getItemMeta();
        if (cm != null) {
            cm.setDisplayName(ChatColor.RED + "← Cancel");
            cm.setLore(List.of(ChatColor.GRAY + "Go back to the main menu."));
            cancel.setItemMeta(cm);
        }
        // The barrier sits in the second input slot. handleAnvilSearchClick treats raw slot 1 as
        // cancel and returns to the main menu, not to the shop list.
        h.inv.setItem(1, cancel);

        // Storing the new holder replaces the previous screen's entry, so handleAnvilSearchClick
        // finds this anvil state when the result slot is clicked.
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /**
     * Used by the picker screens (owner list / item list) to draw a
     * Back / Prev / Close / Next row in the bottom of the inventory.
     */
    private void drawNavRow(Holder h, int page, int totalPages, Screen current) {
        // Shared by the warps, TPA, trade, owner-list, item-list and pay-picker screens. Layout:
        // 45 back, 48 previous, 49 close, 50 next, plus slot 52 only on the two shop pickers. The
        // page arrows follow the same one-based labelling as the shops row.
        for (int s = BIG_NAV_ROW_START; s < BIG_SIZE; s++)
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
        // Only inventories held by this class's Holder are handled. getInventory on the event is
        // the top inventory, so clicks in the player's own inventory below are cancelled too while
        // a menu is open.
        if (!(ev.getInventory().getHolder() instanceof Holder h)) return;
        // Cancelled before anything else, so no item can be taken or moved on any path, including
        // early returns. LOWEST priority with ignoreCancelled false means this runs first and runs
        // even if another plugin has already cancelled.
        ev.setCancelled(true);
        if (!(ev.getWhoClicked() instanceof Player viewer)) return;

        // Raw slots below the top inventory's size equal its slot indexes. Higher raw slots belong
        // to the player's inventory and never have tokens.
        int rawSlot = ev.getRawSlot();
        String action = h.slotActions.get(rawSlot);
        // Clicks without a token stop here. The two anvil screens are let through regardless,
        // because their handlers decide by raw slot (1 cancels, 2 confirms) rather than by token.
        if (action == null && h.screen != Screen.SHOPS_ANVIL_SEARCH && h.screen != Screen.GROUPS_ANVIL_CREATE) return;

        // Expose slot + shift-click state on the Holder for downstream handlers
        h.lastClickedSlot = rawSlot;
        // These flags stay on the holder after the click. They are only refreshed at the next
        // click that gets past the checks above.
        h.shiftClick      = ev.isShiftClick();
        h.rightClick      = ev.getClick().isRightClick();

        // One case per Screen constant. A screen whose case is missing ignores clicks even though
        // they are still cancelled above.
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
        // The two-argument remove drops the entry only while it still maps to this exact holder. A
        // close left over from a replaced screen with a different holder therefore cannot remove
        // the newer entry.
        if (ev.getInventory().getHolder() instanceof Holder)
            openByViewer.remove(ev.getPlayer().getUniqueId(), ev.getInventory().getHolder());
    }


    // ─── Click dispatch ──────────────────────────────────────────────────

    /** Main menu dispatch — every open:* button, the toggle/economy/admin
     *  toggles, the kits + leaderboard quick links, and the bug-report
     *  pointer. */
    private void handleMainClick(Player viewer, String action) {
        // Tokens come only from the main menu's slot map, so each case matches a button drawn in
        // openMain. Unknown tokens fall to the empty default.
        switch (action) {
            case "open:warps":     openWarps(viewer, 0);       break;
            case "open:homes":     openHomes(viewer, 0);       break;
            case "open:tpa":
                openTpa(viewer, 0);
                break;
            case "open:tpapending":
                openTpaPending(viewer);
                break;
            case "open:trade":
                openTrade(viewer, 0);
                break;
            case "open:howto":
                openHowTo(viewer);
                break;
            case "open:groups":
                openGroupsMain(viewer, "group");
                break;
            case "open:families":
                openGroupsMain(viewer, "family");
                break;
            case "open:shop":
                // Closing first fires onClose, which clears this viewer's mapping, and frees the
                // screen before the dispatched command runs as the viewer with the viewer's own
                // permissions.
                viewer.closeInventory();
                Bukkit.getServer().dispatchCommand(viewer, "shop");
                sendBackToMenuHint(viewer, "Opened shop —");
                break;
            case "open:playershops":
                openPlayerShops(viewer, 0, ShopSort.CHEAPEST, null, null);
                break;
            case "open:admin":
                // Gate on nova.admin with a clear error before dispatching.
                if (!viewer.hasPermission("nova.admin")) {
                    viewer.sendMessage(org.bukkit.ChatColor.RED
                            + "You don't have permission for the admin dashboard.");
                    return;
                }
                // Checked here as well as in openMain, since the permission can be revoked while
                // the menu is open.
                viewer.closeInventory();
                Bukkit.getServer().dispatchCommand(viewer, "nova dashboard");
                sendBackToMenuHint(viewer, "Opened admin dashboard —");
                break;
            case "exit-spectator":
            {
                // Logs the click with the current game mode before dispatching /unspectate, which
                // leaves a record in the server log even when the command itself does nothing.
                plugin.getLogger().info("[Menu] exit-spectator click from "
                        + viewer.getName() + " (gamemode=" + viewer.getGameMode() + ")");
                viewer.closeInventory();
                Bukkit.getServer().dispatchCommand(viewer, "unspectate");
                break;
            }
            case "rtp":
                // Dispatch /rtp as the viewer, then offer a "back to menu" link.
                Bukkit.getServer().dispatchCommand(viewer, "rtp");
                sendBackToMenuHint(viewer, "Random-teleport fired —");
                break;

            case "voice": {
                // Run the /voice command, then (Java clients only, with a
                // public host configured) add a click-to-open / click-to-copy
                // rendering of the voice URL.
                viewer.closeInventory();
                Bukkit.getServer().dispatchCommand(viewer, "voice");
                if (!PlatformDetect.isBedrock(viewer)) {
                    // The HTTPS port is the API port plus one, so the default 8585 gives 8586. The
                    // clickable URL is built only when a public host is configured.
                    int port      = plugin.getConfig().getInt("api.port", 8585);
                    int httpsPort = port + 1;
                    String publicHost = plugin.getConfig().getString("network.public-host", "");
                    String externalUrl = (publicHost != null && !publicHost.isBlank())
                            ? "https://" + publicHost + ":" + httpsPort + "/v"
                            : null;
                    // Without a public host, or for Bedrock players, only the /voice command's own
                    // output and the back-to-menu hint are sent.
                    if (externalUrl != null) {
                        Component hover = Component.text(
                                "Click to copy to clipboard", NamedTextColor.GRAY);
                        String urlFinal = externalUrl;
                        Component msg = Component.text()
                                .append(Component.text("  Voice URL: ", NamedTextColor.GRAY))
                                .append(Component.text(urlFinal, NamedTextColor.YELLOW)
                                        .clickEvent(ClickEvent.openUrl(urlFinal))
                                        .hoverEvent(HoverEvent.showText(
                                                Component.text("Click to open in browser",
                                                        NamedTextColor.GRAY))))
                                .append(Component.text("  ", NamedTextColor.GRAY))
                                .append(Component.text("[📋 copy]", NamedTextColor.AQUA)
                                        .clickEvent(ClickEvent.copyToClipboard(urlFinal))
                                        .hoverEvent(HoverEvent.showText(hover)))
                                .build();
                        viewer.sendMessage(msg);
                    }
                }
                sendBackToMenuHint(viewer, null);
                break;
            }

            case "toggle": {
                TeleportManager tm = plugin.getTeleportManager();
                if (tm == null) return;
                // toggleAllow returns the new state. The menu is then rebuilt rather than patched,
                // so the slot 18 auto-accept button also appears or disappears to match.
                boolean now = tm.toggleAllow(viewer);
                viewer.sendMessage(now
                        ? ChatColor.GREEN + "Incoming TPA requests enabled."
                        : ChatColor.RED   + "Incoming TPA requests blocked.");
                // Reopen so the button label flips.
                openMain(viewer);
                break;
            }
            case "toggleauto": {
                TeleportManager tm = plugin.getTeleportManager();
                if (tm == null) return;
                // Reachable only while incoming TPA is on, because openMain draws slot 18 only
                // then. The rebuilt menu shows the new auto-accept state.
                boolean auto = tm.toggleAutoAccept(viewer);
                viewer.sendMessage(auto
                        ? ChatColor.GREEN + "TPA auto-accept ON — requests accepted instantly."
                        : ChatColor.RED   + "TPA auto-accept OFF — requests will prompt as usual.");
                openMain(viewer);
                break;
            }
            case "open:economy":
                openEconomy(viewer);
                break;

            case "kits":
                // Fires `/kit` as the viewer so the server handles permission
                // checks. Fallback message if no kit command is registered.
                viewer.closeInventory();
                // The command is looked up again at click time. If it is gone, a red message is
                // sent and nothing is dispatched.
                if (Bukkit.getServer().getPluginCommand("kit") != null) {
                    Bukkit.getServer().dispatchCommand(viewer, "kit");
                    sendBackToMenuHint(viewer, "Opened kit list —");
                } else {
                    viewer.sendMessage(ChatColor.RED
                            + "Kits are not available on this server.");
                }
                break;

            case "leaderboard":
                viewer.closeInventory();
                if (Bukkit.getServer().getPluginCommand("leaderboard") != null) {
                    Bukkit.getServer().dispatchCommand(viewer, "leaderboard");
                    sendBackToMenuHint(viewer, "Top players —");
                } else {
                    viewer.sendMessage(ChatColor.RED
                            + "Leaderboards are not available on this server.");
                }
                break;

            case "welcome-book":
                // Gives a fresh Welcome Book; anything that doesn't fit is
                // dropped at the viewer's feet.
                if (plugin.getWelcomeBookManager() == null) {
                    viewer.sendMessage(ChatColor.RED
                            + "The Welcome Book is not available on this server.");
                    return;
                }
                ItemStack book =
                        plugin.getWelcomeBookManager().buildBook();
                // addItem returns the stacks that did not fit, keyed by argument index. For a
                // single book the map is empty on success and holds that book when the inventory
                // is full.
                HashMap<Integer, ItemStack> leftovers =
                        viewer.getInventory().addItem(book);
                if (leftovers != null && !leftovers.isEmpty()) {
                    for (ItemStack left : leftovers.values()) {
                        viewer.getWorld().dropItemNaturally(viewer.getLocation(), left);
                    }
                    viewer.sendMessage(ChatColor.YELLOW
                            + "Inventory full — Welcome Book dropped at your feet.");
                } else {
                    viewer.sendMessage(ChatColor.GREEN
                            + "✓ Welcome Book added to your inventory.");
                }
                viewer.closeInventory();
                break;

            case "bug-report": {
                // Bug reports are submitted through the dashboard's
                // "Bug Report" tab; point the viewer at the dashboard URL.
                viewer.closeInventory();
                // The public host, when set, selects an HTTPS dashboard URL on the API port plus
                // one. Otherwise a local plain-HTTP address on the API port itself is shown.
                int port      = plugin.getConfig().getInt("api.port", 8585);
                int httpsPort = port + 1;
                String publicHost = plugin.getConfig().getString("network.public-host", "");
                String url = (publicHost != null && !publicHost.isBlank())
                        ? "https://" + publicHost + ":" + httpsPort + "/dashboard"
                        : "http://localhost:" + port + "/dashboard";
                viewer.sendMessage(ChatColor.YELLOW + "" + ChatColor.BOLD
                        + "🐛 Report a Bug");
                viewer.sendMessage(ChatColor.GRAY
                        + "Open the dashboard → “Bug Report” tab to submit:");
                // Java clients get click-to-open + click-to-copy; Bedrock gets plain text.
                if (!PlatformDetect.isBedrock(viewer)) {
                    String urlFinal = url;
                    Component urlMsg = Component.text()
                            .append(Component.text("  ", NamedTextColor.GRAY))
                            .append(Component.text(urlFinal, NamedTextColor.YELLOW)
                                    .clickEvent(ClickEvent.openUrl(urlFinal))
                                    .hoverEvent(HoverEvent.showText(
                                            Component.text("Click to open in browser",
                                                    NamedTextColor.GRAY))))
                            .append(Component.text("  ", NamedTextColor.GRAY))
                            .append(Component.text("[📋 copy]", NamedTextColor.AQUA)
                                    .clickEvent(ClickEvent.copyToClipboard(urlFinal))
                                    .hoverEvent(HoverEvent.showText(
                                            Component.text("Click to copy to clipboard",
                                                    NamedTextColor.GRAY))))
                            .build();
                    viewer.sendMessage(urlMsg);
                } else {
                    viewer.sendMessage(ChatColor.YELLOW + "  " + url);
                }
                viewer.sendMessage(ChatColor.GRAY
                        + "Or DM an admin / post in the support channel.");
                break;
            }

            default:
                break;
        }
    }

    /** Warps list — `warp:NAME` clicks plus back / close / page nav. */
    private void handleWarpsClick(Player viewer, Holder h, String action) {
        // The "warp:" prefix is tested before nav tokens, so a warp tile can never be mistaken for
        // back, close or paging.
        if (action.startsWith("warp:")) {
            String name = action.substring("warp:".length());
            viewer.closeInventory();
            WarpManager wm = plugin.getWarpManager();
            if (wm == null) return;
            // teleportTo returns an outcome covering local teleports, cross-server transfers and
            // failures. The menu is already closed, so every result is reported in chat.
            WarpManager.TeleportOutcome out = wm.teleportTo(viewer, name);
            switch (out) {
                case OK -> viewer.sendMessage(ChatColor.GRAY + "Teleporting to "
                        + ChatColor.YELLOW + name + ChatColor.GRAY + "…");
                case CROSS_SERVER -> viewer.sendMessage(ChatColor.GOLD
                        + "Transferring to remote server for warp "
                        + ChatColor.YELLOW + name + ChatColor.GOLD + "…");
                // Any other outcome is shown by its constant name, lower-cased with underscores
                // turned into spaces, so an outcome named X_Y appears as "x y".
                default -> viewer.sendMessage(ChatColor.RED
                        + "Couldn't teleport: " + out.name().toLowerCase().replace('_', ' '));
            }
            return;
        }
        handleNav(viewer, h, action, Screen.WARPS);
    }

    public void openHomes(Player viewer, int page) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        List<PlayerHomeManager.Home> all = hm == null
                ? List.of()
                : hm.listHomes(viewer.getUniqueId().toString());

        int homesPerPage = 20; // rows 0-4, cols 0,2,4,6
        int totalPages = Math.max(1, (all.size() + homesPerPage - 1) / homesPerPage);
        page = Math.max(0, Math.min(page, totalPages - 1));

        // Reuses the viewer's mapped holder when there is one, keeping fields such as
        // groupContext. slotActions must therefore be cleared before new tokens go in, or tokens
        // from the previous screen would stay clickable.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.HOMES;
        h.page = page;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
                ChatColor.DARK_AQUA + "Your Homes (" + (page + 1) + "/" + totalPages + ")");

        for (int s = 0; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        int start = page * homesPerPage;
        int end = Math.min(start + homesPerPage, all.size());
        // Checked once per render. Without the permission, the lore says to ask an admin, and
        // handleHomesClick turns a shift-click into a normal teleport.
        boolean canDelete = viewer.hasPermission("nova.home.delete.own");
        for (int i = start; i < end; i++) {
            PlayerHomeManager.Home home = all.get(i);
            int idx = i - start;
            int row = idx / 4;
            int col = (idx % 4) * 2;
            // Homes go in every other column of rows 0–4. Index 5 gives row 1, column 2 and slot
            // 11. Index 19 gives row 4, column 6 and slot 42, the last of the 20 positions.
            int slot = row * 9 + col;

            String shiftLore = canDelete
                    ? ChatColor.DARK_GRAY + "Shift-click to delete"
                    : ChatColor.DARK_GRAY + "Ask an admin to delete";
            h.inv.setItem(slot, button(Material.RED_BED,
                    ChatColor.YELLOW + home.homeName(),
                    ChatColor.GRAY + home.world() + " "
                            + String.format("%d, %d, %d",
                                    (int) home.x(), (int) home.y(), (int) home.z()),
                    ChatColor.DARK_GRAY + "Click to teleport",
                    shiftLore));
            // The token carries the home name, which both teleportTo and the delete confirmation
            // use as the key alongside the viewer's UUID.
            h.slotActions.put(slot, "home:" + home.homeName());
        }

        // Drawn at slot 22 only when the viewer has no homes at all. Slot 22 is a spacing slot in
        // the grid, so it never hides a home tile.
        if (all.isEmpty()) {
            h.inv.setItem(22, button(Material.PAPER,
                    ChatColor.GRAY + "No homes set",
                    ChatColor.DARK_GRAY + "Place a sign with " + ChatColor.YELLOW + "[home]",
                    ChatColor.DARK_GRAY + "or use " + ChatColor.YELLOW + "/sethome"));
        }

        // The homes nav row is painted over the gray fill rather than a black row, and its close
        // button sits at 53 rather than 49.
        h.inv.setItem(45, button(Material.ARROW, ChatColor.YELLOW + "Back to Menu"));
        h.slotActions.put(45, "back");
        if (page > 0) {
            h.inv.setItem(48, button(Material.ARROW, ChatColor.YELLOW + "Previous Page"));
            h.slotActions.put(48, "page:prev");
        }
        if (page < totalPages - 1) {
            h.inv.setItem(50, button(Material.ARROW, ChatColor.YELLOW + "Next Page"));
            h.slotActions.put(50, "page:next");
        }
        h.inv.setItem(53, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(53, "close");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleHomesClick(Player viewer, Holder h, String action) {
        if (action.startsWith("home:")) {
            String name = action.substring("home:".length());
            // Shift-click → open delete-confirm (self-delete only).
            if (h.shiftClick && viewer.hasPermission("nova.home.delete.own")) {
                openHomesConfirmDelete(viewer, name);
                return;
            }
            viewer.closeInventory();
            PlayerHomeManager hm = plugin.getPlayerHomeManager();
            if (hm == null) return;
            // The cooldown is checked before teleporting, so a player on cooldown gets the
            // remaining seconds and teleportTo is never called.
            int remaining = hm.getRemainingCooldown(viewer);
            if (remaining > 0) {
                viewer.sendMessage(ChatColor.RED + "Home teleport on cooldown: "
                        + ChatColor.YELLOW + remaining + "s" + ChatColor.RED + " remaining.");
                sendBackToMenuHint(viewer, null);
                return;
            }
            // Only OK counts as success. Any other outcome is shown by its lower-cased name, and
            // the back-to-menu hint follows either way.
            PlayerHomeManager.TeleportOutcome out = hm.teleportTo(viewer, name);
            if (out == PlayerHomeManager.TeleportOutcome.OK) {
                viewer.sendMessage(ChatColor.GRAY + "Teleporting home: "
                        + ChatColor.YELLOW + name + ChatColor.GRAY + "...");
            } else {
                viewer.sendMessage(ChatColor.RED + "Couldn't teleport: "
                        + out.name().toLowerCase().replace('_', ' '));
            }
            sendBackToMenuHint(viewer, null);
            return;
        }
        if (action.startsWith("delete-home:")) {
            // Route to the confirm screen instead of deleting immediately.
            String name = action.substring("delete-home:".length());
            openHomesConfirmDelete(viewer, name);
            return;
        }
        handleNav(viewer, h, action, Screen.HOMES);
    }

    private void openHomesConfirmDelete(Player viewer, String homeName) {
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.HOMES_CONFIRM_DELETE;
        h.page = 0;
        // Stored on the holder because the confirm button's token carries no name.
        // handleHomesConfirmDeleteClick reads it back and clears it afterwards.
        h.pendingDeleteHomeName = homeName;
        h.slotActions.clear();
        // Three rows. Confirm sits at 11, the home at 13 and cancel at 15, and everything else is
        // inert filler.
        h.inv = Bukkit.createInventory(h, 27,
                ChatColor.DARK_RED + "Delete home '" + homeName + "'?");
        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(13, button(Material.RED_BED,
                ChatColor.YELLOW + homeName,
                ChatColor.GRAY + "This will permanently delete",
                ChatColor.GRAY + "this home. If it was set via a",
                ChatColor.GRAY + "sign, the sign will be removed too."));

        h.inv.setItem(11, button(Material.LIME_CONCRETE,
                ChatColor.GREEN + "✓ Confirm Delete",
                ChatColor.GRAY + "Remove home '"
                        + ChatColor.YELLOW + homeName + ChatColor.GRAY + "'"));
        h.slotActions.put(11, "confirm-delete");

        h.inv.setItem(15, button(Material.RED_CONCRETE,
                ChatColor.RED + "✗ Cancel",
                ChatColor.GRAY + "Go back to your homes list"));
        h.slotActions.put(15, "cancel-delete");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleHomesConfirmDeleteClick(Player viewer, Holder h, String action) {
        if ("confirm-delete".equals(action)) {
            String homeName = h.pendingDeleteHomeName;
            // Without a pending name there is nothing to delete, so the menu just closes.
            if (homeName == null) {
                viewer.closeInventory();
                return;
            }
            PlayerHomeManager hm = plugin.getPlayerHomeManager();
            if (hm == null) { viewer.closeInventory(); return; }
            // Look up the home so we can remove the linked sign block too.
            PlayerHomeManager.Home home =
                    hm.getHome(viewer.getUniqueId().toString(), homeName);
            // The home is fetched before this call because the record, with its sign coordinates,
            // is needed after deletion. The boolean decides the message and whether the sign is
            // cleared. False, for example when the home is already gone, touches no blocks.
            boolean deleted = hm.deleteHome(viewer.getUniqueId().toString(), homeName);
            if (deleted) {
                // The sign block is set to air only when all three sign coordinates are present
                // and the home's world is loaded on this server. Homes set by command have no sign
                // to clear.
                if (home != null && home.signX() != null
                        && home.signY() != null && home.signZ() != null) {
                    World w = Bukkit.getWorld(home.world());
                    if (w != null) {
                        w.getBlockAt(home.signX(), home.signY(), home.signZ())
                                .setType(Material.AIR);
                    }
                }
                viewer.sendActionBar(ChatColor.GREEN + "✓ Home '"
                        + homeName + "' deleted");
                viewer.playSound(viewer.getLocation(),
                        Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                plugin.getLogger().info("[Homes] " + viewer.getName()
                        + " self-deleted home '" + homeName + "' via player menu");
            } else {
                viewer.sendActionBar(ChatColor.RED + "Home '"
                        + homeName + "' not found");
                viewer.playSound(viewer.getLocation(),
                        Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
            }
            // Cleared before the list is redrawn so a later confirm on this reused holder cannot
            // act on the same name again.
            h.pendingDeleteHomeName = null;
            // Return to the homes list so the deleted entry disappears.
            openHomes(viewer, 0);
            return;
        }
        if ("cancel-delete".equals(action)) {
            // Cancel also clears the pending name. Both paths return to page 0 of the homes list
            // rather than the page the player came from.
            h.pendingDeleteHomeName = null;
            openHomes(viewer, 0);
            return;
        }
    }

    /**
     * Click handler for the TPA sub-menu. A player entry fires a /tpa
     * request to that player; anything else is navigation.
     */
    private void handleTpaClick(Player viewer, Holder h, String action) {
        if (action.startsWith("tpa:")) {
            String targetName = action.substring("tpa:".length());
            viewer.closeInventory();
            // The request is sent by dispatching /tpa as the viewer. Checks such as the target's
            // allow-TPA setting are left to that command.
            Bukkit.getServer().dispatchCommand(viewer, "tpa " + targetName);
            sendBackToMenuHint(viewer, "TPA request sent to " + targetName + " —");
            return;
        }
        handleNav(viewer, h, action, Screen.TPA);
    }

    /**
     * Sub-screen for the GUI's pending-TPA inbox.
     */
    public void openTpaPending(Player viewer) {
        // Reachable from the command argument, the main menu and this screen's own buttons. It
        // reuses the mapped holder, so slotActions is cleared first.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.TPA_PENDING;
        h.page = 0;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_AQUA + "Pending Teleport Requests");

        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        // Header info — explains the screen so first-time users aren't lost.
        TeleportManager tm = plugin.getTeleportManager();
        // A missing teleport manager is shown as an empty inbox rather than an error.
        Optional<TeleportManager.TpaRequest> active = tm == null
                ? Optional.empty()
                : tm.getActiveIncomingRequest(viewer.getUniqueId());

        h.inv.setItem(4, info(Material.WRITABLE_BOOK,
                ChatColor.AQUA + "📬 Pending Teleport Requests",
                ChatColor.GRAY + "When someone runs " + ChatColor.YELLOW + "/tpa" + ChatColor.GRAY + " on you,",
                ChatColor.GRAY + "they appear here with click buttons.",
                ChatColor.DARK_GRAY + "No /tpaccept or /tpdeny typing required."));

        if (active.isEmpty()) {
            h.inv.setItem(13, info(Material.LIME_STAINED_GLASS_PANE,
                    ChatColor.GREEN + "✨ Inbox zero",
                    ChatColor.GRAY + "No one has asked to teleport to you.",
                    ChatColor.GRAY + "When someone does, you'll see them",
                    ChatColor.GRAY + "here and a red badge will appear",
                    ChatColor.GRAY + "on the menu entry."));
        } else {
            TeleportManager.TpaRequest req = active.get();
            Player requester = Bukkit.getPlayer(req.requester);
            // A requester who is no longer online is shown as "(offline)" with a plain head, but
            // accept and deny are still offered.
            String requesterName = requester != null ? requester.getName() : "(offline)";
            // Rounds the remaining time up to whole seconds and clamps at 0. 1,500 ms shows 2s,
            // 1,000 ms shows 1s, and an expired request showing −500 ms gives 499 / 1000 = 0s.
            long secsLeft = Math.max(0, (req.expiresAtMs - System.currentTimeMillis() + 999) / 1000);

            // Left slot: requester identity (skull if online).
            ItemStack reqIcon = requester != null
                    ? skull(requester, ChatColor.YELLOW + requesterName,
                            ChatColor.GRAY + "wants to teleport to YOU",
                            " ",
                            ChatColor.DARK_GRAY + "Expires in " + secsLeft + "s")
                    : button(Material.PLAYER_HEAD, ChatColor.YELLOW + requesterName,
                            ChatColor.GRAY + "wants to teleport to YOU",
                            " ",
                            ChatColor.DARK_GRAY + "Expires in " + secsLeft + "s");
            h.inv.setItem(9, reqIcon);

            // ACCEPT — primary action, lime, left of action triplet.
            h.inv.setItem(11, button(Material.LIME_STAINED_GLASS_PANE,
                    ChatColor.GREEN + "" + ChatColor.BOLD + "✓ Accept",
                    ChatColor.GRAY + "Teleport " + ChatColor.WHITE + requesterName + ChatColor.GRAY + " to you.",
                    ChatColor.DARK_GRAY + "Same as typing /tpaccept"));
            // Accept is dispatched as /tpaccept in the handler, while deny and the block toggle go
            // through the manager so the screen can be redrawn.
            h.slotActions.put(11, "tpa-pending:accept");

            // DENY — secondary action, red, centre.
            h.inv.setItem(13, button(Material.RED_STAINED_GLASS_PANE,
                    ChatColor.RED + "" + ChatColor.BOLD + "✗ Deny",
                    ChatColor.GRAY + "Reject the request.",
                    ChatColor.DARK_GRAY + "Same as typing /tpdeny"));
            h.slotActions.put(13, "tpa-pending:deny");

            // BLOCK ALL — destructive, separated visually to stop accidental clicks.
            h.inv.setItem(15, button(Material.BARRIER,
                    ChatColor.GOLD + "🚫 Block ALL future TPAs",
                    ChatColor.GRAY + "Turn off incoming /tpa requests.",
                    ChatColor.GRAY + "Same as typing /tpatoggle.",
                    ChatColor.DARK_GRAY + "(Reversible — flip again to allow.)"));
            h.slotActions.put(15, "tpa-pending:toggle-off");
        }

        // Back · send-a-request convenience · close
        h.inv.setItem(18, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back",
                ChatColor.GRAY + "Return to the player menu"));
        h.slotActions.put(18, "back");

        h.inv.setItem(22, button(Material.PLAYER_HEAD, ChatColor.YELLOW + "🚀 Send a request",
                ChatColor.GRAY + "Click to pick a player to /tpa to."));
        // Handled inside handleTpaPendingClick, which opens the player picker. That picker's back
        // button then returns to the main menu, not here.
        h.slotActions.put(22, "open:tpa");

        h.inv.setItem(26, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(26, "close");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /**
     * Click handler for the {@link Screen#TPA_PENDING} sub-menu. Accept
     * dispatches {@code /tpaccept}; deny and toggle go through the
     * TeleportManager directly; the rest is navigation. Re-renders the
     * screen after a deny or toggle so the player sees the new state
     * immediately.
     */
    private void handleTpaPendingClick(Player viewer, Holder h, String action) {
        TeleportManager tm = plugin.getTeleportManager();
        // Checked before the switch, so without a manager even back and close only show this error
        // and do nothing else.
        if (tm == null) {
            viewer.sendActionBar(Component.text("✗ Teleport manager not initialized", NamedTextColor.RED));
            return;
        }
        switch (action) {
            case "tpa-pending:accept" -> {
                viewer.closeInventory();
                // Accepting runs /tpaccept as the viewer after closing the menu, so the teleport
                // follows that command's rules.
                Bukkit.getServer().dispatchCommand(viewer, "tpaccept");
                sendBackToMenuHint(viewer, "Teleport accepted —");
            }
            case "tpa-pending:deny" -> {
                // deny returns the requester's UUID when a request was pending. The requester is
                // told only while online. With nothing to deny, the viewer just sees a red action
                // bar.
                Optional<UUID> requesterUuid = tm.deny(viewer);
                if (requesterUuid.isPresent()) {
                    Player requester = Bukkit.getPlayer(requesterUuid.get());
                    viewer.sendActionBar(Component.text("✓ Request denied", NamedTextColor.GREEN));
                    if (requester != null && requester.isOnline()) {
                        requester.sendMessage(ChatColor.RED + viewer.getName()
                                + " denied your TPA request.");
                    }
                } else {
                    viewer.sendActionBar(Component.text("✗ No pending request to deny", NamedTextColor.RED));
                }
                // Re-render so the inbox empties.
                openTpaPending(viewer);
            }
            case "tpa-pending:toggle-off" -> {
                boolean now = tm.toggleAllow(viewer);
                viewer.sendActionBar(Component.text(
                        now ? "✓ Incoming TPAs ENABLED" : "✓ Incoming TPAs BLOCKED",
                        now ? NamedTextColor.GREEN : NamedTextColor.GOLD));
                // Only when the toggle turned TPA off does the active request get denied as well.
                // Turning it on leaves any request as it is.
                if (!now) {
                    // Toggle just flipped to DISABLED — clear any active request too.
                    tm.deny(viewer);
                }
                openTpaPending(viewer);
            }
            case "open:tpa" -> openTpa(viewer, 0);
            case "back" -> openMain(viewer);
            case "close" -> viewer.closeInventory();
            default -> { }
        }
    }

    /**
     * Click handler for the trade sub-menu: accept, deny, or invite a player.
     */
    private void handleTradeClick(Player viewer, Holder h, String action) {
        // Exact tokens are checked before the "trade:" prefix. Otherwise accept and deny would be
        // taken as invites to players named "accept" and "deny".
        if ("trade:accept".equals(action)) {
            viewer.closeInventory();
            Bukkit.getServer().dispatchCommand(viewer, "trade accept");
            return;
        }
        if ("trade:deny".equals(action)) {
            viewer.closeInventory();
            Bukkit.getServer().dispatchCommand(viewer, "trade deny");
            sendBackToMenuHint(viewer, "Trade denied —");
            return;
        }
        if (action.startsWith("trade:")) {
            String targetName = action.substring("trade:".length());
            viewer.closeInventory();
            Bukkit.getServer().dispatchCommand(viewer, "trade " + targetName);
            sendBackToMenuHint(viewer, "Trade invite sent to " + targetName + " —");
            return;
        }
        handleNav(viewer, h, action, Screen.TRADE);
    }

    /**
     * Click handler for the How-to screen.
     * Actions: back, close, voice:copy-url.
     */

    private void handleHowToClick(Player viewer, String action) {
        // Just nav.
        switch (action) {
            // The how-to page's only actions are these three. All other tiles have no token and
            // never reach this method.
            case "back" -> openMain(viewer);
            case "close" -> viewer.closeInventory();
            case "voice:copy-url" -> handleVoiceCopyUrl(viewer);
            default -> { }
        }
    }

    /**
     * Click on the "Copy my Voice URL" button at the bottom of the How-to
     * screen. Issues a fresh preauth token and delivers the URL via:
     * <ul>
     *   <li><b>Java players</b> — clickable {@code [📋 copy]} component.</li>
     *   <li><b>Bedrock players</b> — short URL under {@code /v/}.</li>
     * </ul>
     */
    private void handleVoiceCopyUrl(Player viewer) {
        viewer.closeInventory();
        VoiceRelay voiceRelay = plugin.getVoiceRelay();
        if (voiceRelay == null) {
            viewer.sendActionBar(Component.text("✗ Voice system is not available", NamedTextColor.RED));
            return;
        }
        // When self-issue is turned off in config, only server operators can still get a token.
        if (!plugin.getConfig().getBoolean("voice.player-self-issue-enabled", true) && !viewer.isOp()) {
            viewer.sendActionBar(Component.text("✗ Voice token self-issue is disabled by admin", NamedTextColor.RED));
            return;
        }
        try {
            // issuePreauth may throw IllegalStateException, which the catch below reports in the
            // action bar. The config checks that follow run after the token is issued.
            VoiceRelay.PreauthToken tok = voiceRelay.issuePreauth(viewer.getUniqueId(), viewer.getName());
            String publicHost = plugin.getConfig().getString("network.public-host", "");
            if (publicHost == null || publicHost.isBlank()) {
                viewer.sendMessage(
                    Component.text("✗ Server public host not configured — ask an admin", NamedTextColor.RED));
                return;
            }
            // Uses the same port-plus-one rule as the main menu, so the default 8585 gives HTTPS
            // on 8586.
            int httpsPort = plugin.getConfig().getInt("api.port", 8585) + 1;
            String voiceUrl = "https://" + publicHost + ":" + httpsPort + "/voice?preauth=" + tok.tokenId();

            // Bedrock players get a short path without a port through the plugin's short-code
            // mapping, shown as plain text. Java players get the full link with open and copy
            // click events.
            if (PlatformDetect.isBedrock(viewer)) {
                // Bedrock — mint a short-slug alias for the player to open later.
                String shortCode = plugin.issueVoiceShortCode(tok.tokenId(), tok.expiresAtMs());
                String urlForLater = "https://" + publicHost + "/v/" + shortCode;
                viewer.closeInventory();
                viewer.sendMessage(
                    Component.text()
                        .append(Component.text("✨ Your Voice URL: ", NamedTextColor.AQUA))
                        .append(Component.text(urlForLater, NamedTextColor.YELLOW))
                        .build());
                viewer.sendMessage(Component.text("Open on phone browser. Voice activates when you join MC.", NamedTextColor.DARK_GRAY));
            } else {
                viewer.sendMessage(
                    Component.text()
                        .append(Component.text("✨ Voice URL: ", NamedTextColor.AQUA))
                        .append(Component.text(voiceUrl, NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                            .clickEvent(ClickEvent.openUrl(voiceUrl))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to open"))))
                        .append(Component.text(" [📋 copy]", NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.copyToClipboard(voiceUrl))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to copy URL to clipboard", NamedTextColor.GRAY))))
                        .build());
            }
            viewer.sendMessage(
                Component.text()
                    .append(Component.text(" Valid 30 days — save to phone homescreen.", NamedTextColor.DARK_GRAY))
                    .build());
            // The validity note and the sound follow on both platform paths.
            viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f);
        } catch (IllegalStateException e) {
            viewer.sendActionBar(Component.text("✗ Voice token failed: " + e.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * Click handler for the /shops chest menu.
     * Actions: shop, page, sort, owner/item pickers, clear filters, back, close.
     */
    private void handleShopsClick(Player viewer, Holder h, String action) {
        if ("shop".equals(action)) {
            // lastClickedSlot was set by onClick for this click, so this fetches the row drawn in
            // that slot. A missing row means the click did not land on a listing.
            Map<String, Object> shopRow = h.slotShopData.get(h.lastClickedSlot);
            if (shopRow == null) {
                viewer.sendActionBar(Component.text("✗ Shop data not found", NamedTextColor.RED));
                return;
            }
            String owner = String.valueOf(shopRow.getOrDefault("owner_name", "?"));
            String ownerUuid = String.valueOf(shopRow.getOrDefault("owner_uuid", ""));
            String worldName = String.valueOf(shopRow.getOrDefault("world", ""));
            // Coordinates default to 0 when absent. They are used both for the admin teleport and
            // for the fresh database lookup below.
            int cx = ((Number) shopRow.getOrDefault("chest_x", 0)).intValue();
            int cy = ((Number) shopRow.getOrDefault("chest_y", 0)).intValue();
            int cz = ((Number) shopRow.getOrDefault("chest_z", 0)).intValue();

            // Shift-click = admin teleport
            if (h.shiftClick && viewer.hasPermission("nova.admin")) {
                World w = Bukkit.getWorld(worldName);
                if (w != null) {
                    viewer.closeInventory();
                    // Adding 0.5 to x and z aims at the centre of the chest's block column rather
                    // than its corner.
                    viewer.teleport(new Location(w, cx + 0.5, cy, cz + 0.5));
                    viewer.sendActionBar(Component.text("✓ Teleported to " + owner + "'s shop", NamedTextColor.GREEN));
                    sendBackToMenuHint(viewer, null);
                } else {
                    viewer.sendActionBar(Component.text("✗ World not loaded on this server", NamedTextColor.RED));
                }
                return;
            }

            // Normal click — buy/sell at the shop.
            if (viewer.getUniqueId().toString().equals(ownerUuid)) {
                viewer.sendActionBar(Component.text("✗ Can't transact at your own shop", NamedTextColor.RED));
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
                return;
            }
            // A world that is not loaded here is taken to mean the shop lives on another server.
            // The transaction is refused before any database or manager call.
            if (Bukkit.getWorld(worldName) == null) {
                viewer.sendActionBar(Component.text("✗ Shop is on another server — use /server first", NamedTextColor.RED));
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
                return;
            }
            // The buy screen for shops that sell (the rows it takes); otherwise the direct transaction below.
            if (plugin.getShopBuyGUI() != null && "sell".equalsIgnoreCase(String.valueOf(shopRow.getOrDefault("kind", "buy")))) {
                // Sell-kind listings go to the separate buy screen with the row as drawn. Only
                // other kinds reach the direct transaction below.
                plugin.getShopBuyGUI().open(viewer, shopRow); return;
            }

            // Look up the PlayerShop record to pass to executeTransactionFromGuiClick.
            // Pull fresh from DB so any recent stock/price change is reflected.
            DatabaseManager dbm = plugin.getDatabaseManager();
            if (dbm == null) {
                viewer.sendActionBar(Component.text("✗ Database unavailable", NamedTextColor.RED));
                return;
            }
            // Fetched again by chest position instead of trusting the row drawn earlier, so a shop
            // removed since the page was drawn gives "Shop not found".
            DatabaseManager.PlayerShop shop = dbm.getPlayerShopByChest(worldName, cx, cy, cz);
            if (shop == null) {
                viewer.sendActionBar(Component.text("✗ Shop not found", NamedTextColor.RED));
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
                return;
            }
            PlayerShopManager psm = plugin.getPlayerShopManager();
            if (psm == null) {
                viewer.sendActionBar(Component.text("✗ Shop system unavailable", NamedTextColor.RED));
                return;
            }
            // The manager carries out the transaction and returns a result whose message is shown
            // green on success and red on failure.
            PlayerShopManager.TransactionResult result =
                psm.executeTransactionFromGuiClick(viewer, shop);
            if (result.success()) {
                viewer.sendActionBar(Component.text("✓ " + result.message(), NamedTextColor.GREEN));
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            } else {
                viewer.sendActionBar(Component.text("✗ " + result.message(), NamedTextColor.RED));
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
            }
            // Re-render page with filters preserved so the viewer can buy/sell more.
            openPlayerShops(viewer, h.page, h.shopSort, h.shopOwnerFilter, h.shopItemFilter);
            return;
        }
        switch (action) {
            // Sort and filter changes reset to page 0, while the page arrows keep the current sort
            // and filters and move by one page.
            case "shops:sort"            -> openPlayerShops(viewer, 0, h.shopSort.next(), h.shopOwnerFilter, h.shopItemFilter);
            case "shops:pick:owner"      -> openShopsByOwnerList(viewer, 0);
            case "shops:pick:item"       -> openShopsByItemList(viewer, 0);
            case "shops:clearfilters"    -> openPlayerShops(viewer, 0, h.shopSort, null, null);
            case "back"                  -> openMain(viewer);
            case "close"                 -> viewer.closeInventory();
            case "page:prev"             -> openPlayerShops(viewer, h.page - 1, h.shopSort, h.shopOwnerFilter, h.shopItemFilter);
            case "page:next"             -> openPlayerShops(viewer, h.page + 1, h.shopSort, h.shopOwnerFilter, h.shopItemFilter);
            default -> { }
        }
    }

    /** Click on a "Browse by owner" list → open Shops with that owner pre-filtered. */
    private void handleShopsByOwnerClick(Player viewer, Holder h, String action) {
        if (action.startsWith("shopsowner:")) {
            String owner = action.substring("shopsowner:".length());
            // Picking an owner resets the sort to CHEAPEST and sets only the owner filter, so any
            // earlier item filter is dropped.
            openPlayerShops(viewer, 0, ShopSort.CHEAPEST, owner, null);
            return;
        }
        switch (action) {
            case "back"            -> openMain(viewer);
            case "close"           -> viewer.closeInventory();
            case "page:prev"       -> openShopsByOwnerList(viewer, h.page - 1);
            case "page:next"       -> openShopsByOwnerList(viewer, h.page + 1);
            case "shops:anvil:owner" -> openShopsAnvilSearch(viewer, AnvilMode.OWNER, null);
            default -> { }
        }
    }

    /** Click on a "Browse by item" list → open Shops with that item pre-filtered. */
    private void handleShopsByItemClick(Player viewer, Holder h, String action) {
        if (action.startsWith("shopsitem:")) {
            String mat = action.substring("shopsitem:".length());
            // Picking an item resets the sort to CHEAPEST and sets only the item filter, so any
            // earlier owner filter is dropped.
            openPlayerShops(viewer, 0, ShopSort.CHEAPEST, null, mat);
            return;
        }
        switch (action) {
            case "back"           -> openMain(viewer);
            case "close"          -> viewer.closeInventory();
            case "page:prev"      -> openShopsByItemList(viewer, h.page - 1);
            case "page:next"      -> openShopsByItemList(viewer, h.page + 1);
            case "shops:anvil:item" -> openShopsAnvilSearch(viewer, AnvilMode.ITEM, null);
            default -> { }
        }
    }

    /**
     * Reached for every click on the search anvil, because onClick lets anvil screens through
     * without a token. Only raw slots 1 and 2 do anything.
     */
    private void handleAnvilSearchClick(Player viewer, InventoryClickEvent ev) {
        // The anvil result slot is raw slot 2; the typed text is read from
        // the anvil view server-side.
        if (ev.getRawSlot() == 1) {
            // Clicking the right input slot back-navigates.
            openMain(viewer);
            return;
        }
        // Clicks on the input item or the player's inventory are ignored, which leaves the rename
        // box free to edit.
        if (ev.getRawSlot() != 2) return;
        // Looked up again from the map, since the event carries no holder argument. If the map no
        // longer holds the search screen for this viewer, the click does nothing.
        Holder h = openByViewer.get(viewer.getUniqueId());
        if (h == null || h.screen != Screen.SHOPS_ANVIL_SEARCH) return;
        String typed = null;
        if (ev.getView() instanceof AnvilView av) {
            typed = av.getRenameText();
        }
        // Blank text and the two untouched placeholders are refused with a chat message, and the
        // anvil stays open.
        if (typed == null || typed.isBlank() || typed.equals("player_name")
                || typed.equals("item_name")) {
            // The default rename text — player didn't actually type.
            viewer.sendMessage(
                    ChatColor.RED + "Type a query in the anvil's rename box first.");
            return;
        }
        // Set the new filter and re-open the results screen.
        String q = typed.trim();
        // Both saved filters are the starting point, and only the one for this mode is replaced.
        // With a saved item filter "diamond", an owner search for "ste" opens with owner "ste" and
        // item "diamond".
        String newOwnerFilter = h.returnOwnerFilter;
        String newItemFilter  = h.returnItemFilter;
        if (h.anvilMode == AnvilMode.OWNER) newOwnerFilter = q;
        else newItemFilter = q;
        openPlayerShops(viewer, 0, h.returnSort, newOwnerFilter, newItemFilter);
    }

    // Live result preview for the menu anvils. As the player types in the
    // rename box, paint the result slot so they know what clicking it will do.
    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent ev) {
        // Only menu anvils are touched. Every other anvil on the server keeps its normal
        // behaviour.
        if (!(ev.getInventory().getHolder() instanceof Holder h)) return;
        if (h.screen == Screen.SHOPS_ANVIL_SEARCH) {
            // Runs again as the text changes, so the preview follows each edit. An empty box shows
            // "(empty)".
            String typed = ev.getView().getRenameText();
            String modeLabel = h.anvilMode == AnvilMode.ITEM ? "item" : "owner";
            ItemStack result = new ItemStack(Material.PAPER);
            ItemMeta meta = result.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.GREEN + "Search " + modeLabel + ": "
                        + ChatColor.WHITE + (typed == null || typed.isBlank() ? "(empty)" : typed));
                meta.setLore(List.of(
                        ChatColor.GRAY + "Click to apply this filter."));
                result.setItemMeta(meta);
            }
            ev.setResult(result);
            // The level cost is set to 0 together with the preview result.
            ev.getView().setRepairCost(0);
            return;
        }
        if (h.screen == Screen.GROUPS_ANVIL_CREATE) {
            String typed = ev.getView().getRenameText();
            // GroupManager's normaliser decides validity. A null return marks the name as invalid
            // and switches the preview to the red pane.
            String normalized = GroupManager.normalizeName(typed);
            // Stored on every preview, null included. handleGroupsAnvilCreateClick prefers this
            // value over reading the text again.
            h.pendingGroupName = normalized;
            String label = (h.groupContext != null && h.groupContext.equals("family")) ? "family" : "group";
            ItemStack result;
            if (normalized == null) {
                result = new ItemStack(Material.RED_STAINED_GLASS_PANE);
                ItemMeta meta = result.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.RED + "Invalid name");
                    meta.setLore(List.of(ChatColor.GRAY + "Use 3–24 chars: "
                            + ChatColor.WHITE + "a-z, 0-9, _, -",
                            ChatColor.DARK_GRAY + "(no spaces, no caps, no emoji)"));
                    result.setItemMeta(meta);
                }
            } else {
                result = new ItemStack(Material.LIME_CONCRETE);
                ItemMeta meta = result.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.GREEN + "Create " + label + ": "
                            + ChatColor.WHITE + normalized);
                    meta.setLore(List.of(ChatColor.GRAY + "Click to confirm. You become",
                            ChatColor.GRAY + "the leader. Invite friends after."));
                    result.setItemMeta(meta);
                }
            }
            ev.setResult(result);
            ev.getView().setRepairCost(0);
        }
    }

    // ── Groups GUI ──────────────────────────────────────────────────────

    /**
     * Context-aware noun helpers. Families reuse the group system; the GUI
     * flips its labels based on the context.
     */
    private static String groupNoun(String ctx) {
        // Any context other than "family", including null, reads as "Group". The lower-case helper
        // below follows the same rule.
        return "family".equals(ctx) ? "Family" : "Group";
    }
    private static String groupNounLower(String ctx) {
        return "family".equals(ctx) ? "family" : "group";
    }

    public void openGroupsMain(Player viewer, String context) {
        GroupManager gm = plugin.getGroupManager();
        // When groups are off, the viewer gets a chat note and the main menu instead of an empty
        // group screen.
        if (gm == null || !gm.isEnabled()) {
            viewer.sendMessage(ChatColor.YELLOW + "Groups & families are disabled on this server.");
            openMain(viewer);
            return;
        }
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_MAIN;
        h.page = 0;
        // Null falls back to "group". Every later group screen receives this context, so the
        // family wording persists through back navigation.
        h.groupContext = (context == null) ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
                ChatColor.DARK_AQUA + groupNoun(h.groupContext) + "s");
        for (int s = 0; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        GroupManager.Group myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        int pendingInvites = gm.listInvitesFor(viewer.getUniqueId().toString()).size();
        // Leadership is decided by comparing the viewer's UUID string with the group's leader
        // UUID. The leader-only buttons and the member-click hint depend on it.
        boolean isLeader = myGroup != null
                && viewer.getUniqueId().toString().equals(myGroup.leaderUuid());
        String contextNoun = groupNounLower(h.groupContext);
        String contextNounCap = groupNoun(h.groupContext);

        // Top banner. State-aware: differentiates first-time
        // (no group) from in-group, shows leader-ness explicitly.
        if (myGroup == null) {
            h.inv.setItem(4, info(Material.OAK_SIGN,
                    ChatColor.AQUA + contextNounCap + "s — get started",
                    ChatColor.GRAY + "Form a small circle of trusted",
                    ChatColor.GRAY + "friends. Members can build in",
                    ChatColor.GRAY + "each other's protected homes.",
                    " ",
                    ChatColor.DARK_GRAY + "No typing required. Click below."));
        } else {
            String titleColor = isLeader ? ChatColor.GOLD.toString() : ChatColor.AQUA.toString();
            h.inv.setItem(4, info(Material.OAK_SIGN,
                    titleColor + myGroup.name()
                            + ChatColor.GRAY + " (" + myGroup.memberCount() + " "
                            + (myGroup.memberCount() == 1 ? "member" : "members") + ")",
                    ChatColor.GRAY + (myGroup.description() != null && !myGroup.description().isEmpty()
                            ? myGroup.description() : "No description set."),
                    " ",
                    isLeader
                            ? ChatColor.YELLOW + "You are the leader."
                            : ChatColor.GRAY + "Leader: " + ChatColor.WHITE
                                    + leaderNameOf(gm, myGroup),
                    ChatColor.DARK_GRAY + "Click any member head for actions."));
        }

        // Member heads row (slots 10-16). Up to 7 visible. Each head maps
        // to a "member:<uuid>:<name>" action.
        if (myGroup != null) {
            List<GroupManager.Member> members = gm.listMembers(myGroup.id());
            // Heads fill slots 10–16, so at most seven members are shown. Any further members are
            // left out of this row.
            int slot = 10;
            for (GroupManager.Member m : members) {
                if (slot > 16) break;
                Player onlineP = null;
                // A stored UUID that does not parse counts as offline rather than breaking the
                // render.
                try { onlineP = Bukkit.getPlayer(UUID.fromString(m.playerUuid())); }
                catch (IllegalArgumentException ignored) {}
                boolean online = onlineP != null && onlineP.isOnline();
                // A role of "leader", in any case, gets the gold tag. Everyone else gets a gray
                // colour code that the white name then overrides.
                String roleLabel = "leader".equalsIgnoreCase(m.role())
                        ? ChatColor.GOLD + "[leader] " : "" + ChatColor.GRAY;
                String onlineDot = online
                        ? ChatColor.GREEN + "● online"
                        : ChatColor.DARK_GRAY + "● offline";
                ItemStack head;
                if (online) {
                    head = skull(onlineP,
                            roleLabel + ChatColor.WHITE + m.playerName(),
                            onlineDot,
                            " ",
                            isLeader && !m.playerUuid().equals(viewer.getUniqueId().toString())
                                    ? ChatColor.YELLOW + "Click for actions"
                                    : ChatColor.DARK_GRAY + "Click for info");
                } else {
                    head = button(Material.SKELETON_SKULL,
                            roleLabel + ChatColor.WHITE + m.playerName(),
                            onlineDot,
                            " ",
                            isLeader && !m.playerUuid().equals(viewer.getUniqueId().toString())
                                    ? ChatColor.YELLOW + "Click for actions"
                                    : ChatColor.DARK_GRAY + "Click for info");
                }
                h.inv.setItem(slot, head);
                // The token packs UUID and name so the member screen can show the name and check
                // self-targeting without a lookup.
                h.slotActions.put(slot, "member:" + m.playerUuid() + ":" + m.playerName());
                slot++;
            }
            // Members row indicator
            h.inv.setItem(1, info(Material.LIME_STAINED_GLASS_PANE,
                    ChatColor.GREEN + "══ Members ══",
                    ChatColor.GRAY + "Click any head:",
                    ChatColor.GRAY + (isLeader ? "Leaders kick / view" : "View member info")));
        }

        // Action row, state-aware. Always-on entries: Invites,
        // Browse, (Create / Leave / Disband depending on state).
        if (myGroup != null) {
            // Leader: invite + invites + disband (destructive → confirm)
            // Member: leave (destructive → confirm)
            // Both: invites + browse
            if (isLeader) {
                // Non-leaders see an inert gray pane in this slot, so the invite picker is
                // reachable only through the leader's button.
                h.inv.setItem(19, button(Material.PAPER,
                        ChatColor.YELLOW + "Invite a player",
                        ChatColor.GRAY + "Pick someone online,",
                        ChatColor.GRAY + "they get a join prompt."));
                h.slotActions.put(19, "invite");
            } else {
                h.inv.setItem(19, info(Material.GRAY_STAINED_GLASS_PANE,
                        ChatColor.DARK_GRAY + "(invite — leader only)"));
            }
            String inviteLore = pendingInvites > 0
                    ? ChatColor.GREEN + "" + pendingInvites + " pending"
                    : ChatColor.GRAY + "No pending invites";
            h.inv.setItem(20, button(Material.WRITTEN_BOOK,
                    ChatColor.YELLOW + "Your invites", inviteLore,
                    ChatColor.DARK_GRAY + "From other " + contextNoun + "s."));
            h.slotActions.put(20, "invites");
            h.inv.setItem(22, button(Material.COMPASS,
                    ChatColor.YELLOW + "Browse all " + contextNoun + "s",
                    ChatColor.GRAY + "See every " + contextNoun + " on the",
                    ChatColor.GRAY + "server."));
            h.slotActions.put(22, "browse");
            // Share-build state, shown to the leader only. The setting is
            // server-wide config, so the slot has no click action.
            boolean shareBuildOn = plugin.getConfig().getBoolean("groups.share-build", true);
            if (isLeader) {
                h.inv.setItem(24, button(shareBuildOn ? Material.SHIELD : Material.GRAY_DYE,
                        ChatColor.YELLOW + "Share-build: " + (shareBuildOn ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"),
                        shareBuildOn
                                ? ChatColor.GRAY + "Members can build in each"
                                : ChatColor.GRAY + "Members can NOT build in each",
                        shareBuildOn
                                ? ChatColor.GRAY + "other's protected homes."
                                : ChatColor.GRAY + "other's protected homes.",
                        " ",
                        ChatColor.DARK_GRAY + "Set server-wide by admin."));
            }
            // Disband — leader-only, danger slot, confirm screen-driven.
            if (isLeader) {
                // Slot 31 holds disband for the leader and leave for everyone else. Both tokens
                // lead to confirmation screens rather than acting at once.
                h.inv.setItem(31, button(Material.TNT,
                        ChatColor.RED + "Disband " + contextNoun,
                        ChatColor.GRAY + "Permanently delete the " + contextNoun + ".",
                        ChatColor.GRAY + "Members are notified.",
                        " ",
                        ChatColor.DARK_GRAY + "Click → confirm screen."));
                h.slotActions.put(31, "disband");
            } else {
                // Non-leader: leave is the only group-exit path. Always
                // confirm-driven.
                h.inv.setItem(31, button(Material.OAK_DOOR,
                        ChatColor.RED + "Leave " + contextNoun,
                        ChatColor.GRAY + "Stop being a member.",
                        " ",
                        ChatColor.DARK_GRAY + "Click → confirm screen."));
                h.slotActions.put(31, "leave");
            }
        } else {
            // Not in a group — Create / Browse / Invites entry CTAs.
            String inviteLore = pendingInvites > 0
                    ? ChatColor.GREEN + "" + pendingInvites + " pending"
                    : ChatColor.GRAY + "No pending invites";
            // This layout for viewers without a group uses different slots from the in-group
            // layout. Invites sit at 10, create at 13 and browse at 16.
            h.inv.setItem(10, button(Material.WRITTEN_BOOK,
                    ChatColor.YELLOW + "Recent invites", inviteLore,
                    ChatColor.DARK_GRAY + "Click to view + accept/decline."));
            h.slotActions.put(10, "invites");
            h.inv.setItem(13, button(Material.ANVIL,
                    ChatColor.GREEN + "Create new " + contextNoun,
                    ChatColor.GRAY + "Type a name in the anvil,",
                    ChatColor.GRAY + "then click the result slot.",
                    " ",
                    ChatColor.DARK_GRAY + "3-24 chars: a-z, 0-9, _, -"));
            h.slotActions.put(13, "create");
            h.inv.setItem(16, button(Material.COMPASS,
                    ChatColor.YELLOW + "Browse " + contextNoun + "s",
                    ChatColor.GRAY + "See every " + contextNoun + " on the",
                    ChatColor.GRAY + "server. Ask the leader for an invite."));
            h.slotActions.put(16, "browse");
            // Always-visible explainer card — answers the "what's this for"
            // question inline.
            h.inv.setItem(22, info(Material.PAPER,
                    ChatColor.AQUA + "What's a " + contextNoun + " for?",
                    ChatColor.GRAY + "When the leader toggles share-build,",
                    ChatColor.GRAY + "members can place + break blocks in",
                    ChatColor.GRAY + "each other's protected homes.",
                    ChatColor.GRAY + "Useful for co-op builds + farms.",
                    " ",
                    ChatColor.DARK_GRAY + "Toggle off any time — protection",
                    ChatColor.DARK_GRAY + "snaps back to per-player."));
        }

        // Bottom action row
        for (int s = BIG_NAV_ROW_START; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR,
                ChatColor.YELLOW + "← Back",
                ChatColor.GRAY + "Return to the main menu"));
        h.slotActions.put(45, "back");
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private static String leaderNameOf(GroupManager gm, GroupManager.Group g) {
        // Returns the first member whose role is "leader", in any case, or "?" when there is none.
        // The browse screen calls this once per group shown.
        if (g == null) return "?";
        for (GroupManager.Member m : gm.listMembers(g.id())) {
            if ("leader".equalsIgnoreCase(m.role())) return m.playerName();
        }
        return "?";
    }

    private void handleGroupsMainClick(Player viewer, Holder h, String action) {
        switch (action) {
            case "back" -> openMain(viewer);
            case "close" -> viewer.closeInventory();
            case "invites" -> openGroupsInvites(viewer, h.groupContext);
            case "create" -> openGroupsAnvilCreate(viewer, h.groupContext);
            case "browse" -> openGroupsBrowse(viewer, 0, h.groupContext);
            case "invite" -> openGroupsInvitePicker(viewer, 0, h.groupContext);
            case "disband" -> openGroupsConfirmDisband(viewer, h.groupContext);
            case "leave" -> openGroupsConfirmLeave(viewer, h.groupContext);
            default -> {
                // Member tokens fall through the fixed cases to this prefix check.
                if (action.startsWith("member:")) {
                    // action format: member:<uuid>:<name>. The UUID has no
                    // colons, so split at the first one.
                    String rest = action.substring("member:".length());
                    int colon = rest.indexOf(':');
                    // colon > 0 requires a non-empty UUID before the first colon. Everything after
                    // that colon is the name, even if it holds more colons.
                    if (colon > 0) {
                        String memberUuid = rest.substring(0, colon);
                        String memberName = rest.substring(colon + 1);
                        openGroupsMemberActions(viewer, h.groupContext, memberUuid, memberName);
                    }
                }
            }
        }
    }


    // ════════════════════════════════════════════════════════════════════
    //  Groups — pending-invites inbox (GROUPS_INVITES)
    // ════════════════════════════════════════════════════════════════════

    /** Inbox of pending group invites. Each tile is one invite to a
     *  group; clicking accepts, the alternate click declines. */
    public void openGroupsInvites(Player viewer, String context) {
        GroupManager gm = plugin.getGroupManager();
        // With no group manager this falls back to the main menu. Unlike openGroupsMain, it does
        // not check whether groups are enabled.
        if (gm == null) { openMain(viewer); return; }

        List<GroupManager.Invite> invites = gm.listInvitesFor(viewer.getUniqueId().toString());
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_INVITES;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, BIG_SIZE, ChatColor.DARK_AQUA + "Pending " + groupNoun(h.groupContext) + " invites");
        for (int s = 0; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(4, info(Material.OAK_SIGN, ChatColor.AQUA + "Pending invites",
            ChatColor.GRAY + "Click any tile to accept.",
            ChatColor.GRAY + "Right-click to decline.",
            ChatColor.DARK_GRAY + "(left-click also opens accept)"));

        if (invites.isEmpty()) {
            h.inv.setItem(22, info(Material.PAPER,
                ChatColor.GRAY + "No pending invites",
                ChatColor.DARK_GRAY + "When someone invites you,",
                ChatColor.DARK_GRAY + "the invite shows up here."));
        } else {
            // Tiles start at 10. When the next slot would be 17, 26 or 35 it jumps two ahead, so
            // tiles fill columns 1–7 of rows 1–3. The loop stops once the slot reaches 35, so at
            // most 21 invites are shown.
            int slot = 10;
            long now = System.currentTimeMillis();
            for (GroupManager.Invite inv : invites) {
                if (slot >= 35) break;
                // Whole hours remaining, rounded down and clamped at 0. 1.5 hours left shows "1h",
                // and an expired invite shows "0h".
                long hoursLeft = Math.max(0L, (inv.expiresAtMs() - now) / 3_600_000L);
                h.inv.setItem(slot, button(Material.WRITTEN_BOOK,
                    ChatColor.YELLOW + inv.groupName(),
                    ChatColor.GRAY + "From: " + ChatColor.WHITE + inv.invitedByName(),
                    ChatColor.GRAY + "Expires in: " + ChatColor.WHITE + hoursLeft + "h",
                    " ",
                    ChatColor.GREEN + "Click to accept",
                    ChatColor.RED + "Right-click to decline"));
                // The token holds only the group name, which both decline and accept use as the
                // key.
                h.slotActions.put(slot, "invite:" + inv.groupName());
                slot++;
                if (slot % 9 == 8) slot += 2;
            }
        }

        for (int s = BIG_NAV_ROW_START; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back",
            ChatColor.GRAY + "Return to " + groupNoun(h.groupContext) + "s"));
        h.slotActions.put(45, "back");
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsInvitesClick(Player viewer, Holder h, String action) {
        if (action.startsWith("invite:")) {
            String groupName = action.substring("invite:".length());
            GroupManager gm = plugin.getGroupManager();
            if (gm == null) return;
            // A right-click or shift-click selects decline; any other click goes to accept. Both
            // paths rebuild a screen, which refreshes the inbox.
            if (h.shiftClick || h.rightClick) {
                boolean removed = gm.decline(viewer, groupName);
                viewer.sendActionBar(Component.text(removed ? "✓ Declined invite to " + groupName : "✗ Invite no longer pending",
                    removed ? NamedTextColor.YELLOW : NamedTextColor.RED));
                openGroupsInvites(viewer, h.groupContext);
            } else {
                // Each outcome except DISABLED and DB_ERROR opens another screen. Those two leave
                // the inbox as drawn, with only an action bar message.
                GroupManager.AcceptOutcome out = gm.accept(viewer, groupName);
                switch (out) {
                    case OK -> {
                        viewer.sendActionBar(Component.text("✓ Joined " + groupName, NamedTextColor.GREEN));
                        viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
                        openGroupsMain(viewer, h.groupContext);
                    }
                    case ALREADY_IN_GROUP -> {
                        viewer.sendActionBar(Component.text("✗ You're already in a " + groupNounLower(h.groupContext), NamedTextColor.RED));
                        openGroupsMain(viewer, h.groupContext);
                    }
                    case EXPIRED -> {
                        viewer.sendActionBar(Component.text("✗ That invite expired", NamedTextColor.RED));
                        openGroupsInvites(viewer, h.groupContext);
                    }
                    case GROUP_GONE -> {
                        viewer.sendActionBar(Component.text("✗ That " + groupNounLower(h.groupContext) + " no longer exists", NamedTextColor.RED));
                        openGroupsInvites(viewer, h.groupContext);
                    }
                    case NO_INVITE -> {
                        viewer.sendActionBar(Component.text("✗ No pending invite from " + groupName, NamedTextColor.RED));
                        openGroupsInvites(viewer, h.groupContext);
                    }
                    case DISABLED -> viewer.sendActionBar(Component.text("✗ Disabled on this server", NamedTextColor.RED));
                    case DB_ERROR -> viewer.sendActionBar(Component.text("✗ Database error — see server log", NamedTextColor.RED));
                }
            }
            return;
        }
        // Back returns to the group screen in the same context. No page tokens exist here because
        // the inbox has a single page.
        switch (action) {
            case "back" -> openGroupsMain(viewer, h.groupContext);
            case "close" -> viewer.closeInventory();
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Groups — browse all (GROUPS_BROWSE)
    // ════════════════════════════════════════════════════════════════════

    /** Read-only list of every existing group, paginated. Joining only
     *  happens through a leader's invite, so this screen is purely
     *  informational. */
    public void openGroupsBrowse(Player viewer, int page, String context) {
        GroupManager gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }

        List<GroupManager.Group> all = gm.listAllGroups();
        // 36 groups per page in slots 9–44. Row 0 keeps the banner and row 5 the nav.
        int contentSlots = 36;
        int totalPages = Math.max(1, (all.size() + contentSlots - 1) / contentSlots);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_BROWSE;
        h.page = page;
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
            ChatColor.DARK_AQUA + "Browse " + groupNoun(h.groupContext) + "s" + "  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");
        for (int s = 0; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(4, info(Material.OAK_SIGN, ChatColor.AQUA + "All " + groupNoun(h.groupContext) + "s",
            ChatColor.GRAY + "Read-only list. Ask the leader",
            ChatColor.GRAY + "for an invite — they'll click",
            ChatColor.GRAY + "your head from their menu."));

        if (all.isEmpty()) {
            h.inv.setItem(22, info(Material.PAPER,
                ChatColor.GRAY + "No " + groupNounLower(h.groupContext) + "s yet",
                ChatColor.DARK_GRAY + "Be the first — click",
                ChatColor.DARK_GRAY + "Create on the previous screen."));
        } else {
            int start = page * contentSlots;
            int end = Math.min(start + contentSlots, all.size());
            for (int i = start; i < end; i++) {
                // Page index i maps to slot 9 + (i − start). The 45 bound matches contentSlots, so
                // a full page ends exactly at slot 44.
                int slot = 9 + (i - start);
                if (slot >= 45) break;
                GroupManager.Group g = all.get(i);
                // Group tiles get no token. Clicks on them reach no handler because onClick
                // returns when a slot has no action.
                h.inv.setItem(slot, button(Material.WHITE_BANNER,
                    ChatColor.YELLOW + g.name(),
                    ChatColor.GRAY + "Members: " + ChatColor.WHITE + g.memberCount(),
                    ChatColor.GRAY + "Leader: " + ChatColor.WHITE + leaderNameOf(gm, g),
                    (g.description() != null && !g.description().isEmpty())
                        ? ChatColor.GRAY + g.description()
                        : ChatColor.DARK_GRAY + "(no description)"));
            }
        }

        for (int s = BIG_NAV_ROW_START; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back"));
        h.slotActions.put(45, "back");
        if (page > 0) { h.inv.setItem(48, button(Material.ARROW, ChatColor.YELLOW + "← Previous")); h.slotActions.put(48, "page:prev"); }
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");
        if (page < totalPages - 1) { h.inv.setItem(50, button(Material.ARROW, ChatColor.YELLOW + "Next →")); h.slotActions.put(50, "page:next"); }

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsBrowseClick(Player viewer, Holder h, String action) {
        switch (action) {
            case "back" -> openGroupsMain(viewer, h.groupContext);
            case "close" -> viewer.closeInventory();
            case "page:prev" -> openGroupsBrowse(viewer, h.page - 1, h.groupContext);
            case "page:next" -> openGroupsBrowse(viewer, h.page + 1, h.groupContext);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Groups — invite-picker (GROUPS_INVITE_PICKER, leader-only)
    // ════════════════════════════════════════════════════════════════════

    /** Player-head picker of online players who can be invited. Clicking
     *  a head sends them an invite through the group manager. Only the
     *  group leader gets this screen; anyone else goes back to the groups
     *  main screen. */
    public void openGroupsInvitePicker(Player viewer, int page, String context) {
        GroupManager gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        GroupManager.Group myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        // Anyone who is not the leader of a group is sent to the group screen instead, so only
        // leaders see this picker.
        if (myGroup == null || !viewer.getUniqueId().toString().equals(myGroup.leaderUuid())) {
            openGroupsMain(viewer, context);
            return;
        }

        // Players who are: (a) online, (b) not me, (c) not in any group,
        // and (d) not already invited by our group.
        List<Player> candidates = new ArrayList<>();
        // Candidates exclude the viewer, anyone already in a group, and anyone holding an invite
        // from this group. One listInvitesFor call is made per online player.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getUniqueId().equals(viewer.getUniqueId())) continue;
            // Skip if they're already in any group.
            String pUuid = p.getUniqueId().toString();
            if (gm.getPlayerGroup(pUuid) != null) continue;
            // Skip if our group already has them invited.
            boolean alreadyInvited = false;
            for (GroupManager.Invite inv : gm.listInvitesFor(pUuid)) {
                if (inv.groupId() == myGroup.id()) { alreadyInvited = true; break; }
            }
            if (alreadyInvited) continue;
            candidates.add(p);
        }

        int contentSlots = 36;
        int totalPages = Math.max(1, (candidates.size() + contentSlots - 1) / contentSlots);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_INVITE_PICKER;
        h.page = page;
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
            ChatColor.DARK_AQUA + "Invite to " + myGroup.name() + "  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");
        for (int s = 0; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(4, info(Material.OAK_SIGN, ChatColor.AQUA + "Pick a player",
            ChatColor.GRAY + "Click their head to send an",
            ChatColor.GRAY + "invite. They'll see it in their",
            ChatColor.GRAY + "Recent invites screen + chat."));

        if (candidates.isEmpty()) {
            h.inv.setItem(22, info(Material.PAPER,
                ChatColor.GRAY + "Nobody available",
                ChatColor.DARK_GRAY + "Players already in a " + groupNounLower(h.groupContext) + " or",
                ChatColor.DARK_GRAY + "with a pending invite from yours",
                ChatColor.DARK_GRAY + "are hidden. Try again later."));
        } else {
            int start = page * contentSlots;
            int end = Math.min(start + contentSlots, candidates.size());
            for (int i = start; i < end; i++) {
                int slot = 9 + (i - start);
                if (slot >= 45) break;
                Player target = candidates.get(i);
                h.inv.setItem(slot, skull(target,
                    ChatColor.AQUA + target.getName(),
                    ChatColor.GRAY + "Click to invite to " + ChatColor.WHITE + myGroup.name()));
                // The token carries the player's name. GroupManager.invite re-checks everything,
                // since the player's state may have changed after rendering.
                h.slotActions.put(slot, "pick:" + target.getName());
            }
        }

        for (int s = BIG_NAV_ROW_START; s < BIG_SIZE; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back"));
        h.slotActions.put(45, "back");
        if (page > 0) { h.inv.setItem(48, button(Material.ARROW, ChatColor.YELLOW + "← Previous")); h.slotActions.put(48, "page:prev"); }
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");
        if (page < totalPages - 1) { h.inv.setItem(50, button(Material.ARROW, ChatColor.YELLOW + "Next →")); h.slotActions.put(50, "page:next"); }

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsInvitePickerClick(Player viewer, Holder h, String action) {
        if (action.startsWith("pick:")) {
            String targetName = action.substring("pick:".length());
            GroupManager gm = plugin.getGroupManager();
            if (gm == null) return;
            // Every outcome redraws the picker at the same page. A successful invite then drops
            // that player from the list.
            GroupManager.InviteOutcome out = gm.invite(viewer, targetName);
            switch (out) {
                case OK -> {
                    viewer.sendActionBar(Component.text("✓ Invited " + targetName, NamedTextColor.GREEN));
                    viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
                }
                case TARGET_OFFLINE_OR_UNKNOWN -> viewer.sendActionBar(Component.text("✗ " + targetName + " is offline now", NamedTextColor.RED));
                case TARGET_ALREADY_IN_GROUP -> viewer.sendActionBar(Component.text("✗ " + targetName + " is already in a " + groupNounLower(h.groupContext) + " (or your " + groupNounLower(h.groupContext) + " is full)", NamedTextColor.RED));
                case TARGET_ALREADY_INVITED -> viewer.sendActionBar(Component.text("✗ Already invited", NamedTextColor.RED));
                case NOT_LEADER -> viewer.sendActionBar(Component.text("✗ Only the leader can invite", NamedTextColor.RED));
                case NOT_IN_GROUP -> viewer.sendActionBar(Component.text("✗ You're not in a " + groupNounLower(h.groupContext), NamedTextColor.RED));
                case SELF_INVITE -> viewer.sendActionBar(Component.text("✗ Can't invite yourself", NamedTextColor.RED));
                case DISABLED -> viewer.sendActionBar(Component.text("✗ Disabled on this server", NamedTextColor.RED));
                case DB_ERROR -> viewer.sendActionBar(Component.text("✗ Database error — see server log", NamedTextColor.RED));
            }
            // The page is clamped again inside the open method, so a page that emptied after the
            // invite falls back to the last page that still exists.
            openGroupsInvitePicker(viewer, h.page, h.groupContext);
            return;
        }
        switch (action) {
            case "back" -> openGroupsMain(viewer, h.groupContext);
            case "close" -> viewer.closeInventory();
            case "page:prev" -> openGroupsInvitePicker(viewer, h.page - 1, h.groupContext);
            case "page:next" -> openGroupsInvitePicker(viewer, h.page + 1, h.groupContext);
        }
    }


    // ════════════════════════════════════════════════════════════════
    //  MEMBER ACTIONS
    // ════════════════════════════════════════════════════════════════

    public void openGroupsMemberActions(Player viewer, String context, String memberUuid, String memberName) {
        var gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        // If the viewer has left or lost their group in the meantime, this falls back to the group
        // screen.
        var myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        if (myGroup == null) { openGroupsMain(viewer, context); return; }
        boolean isLeader = viewer.getUniqueId().toString().equals(myGroup.leaderUuid());
        // The kick button needs both leadership and a target other than the viewer, so a leader
        // clicking their own head gets the read-only view.
        boolean targetIsSelf = viewer.getUniqueId().toString().equals(memberUuid);

        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_MEMBER_ACTIONS;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        h.pendingMemberName = memberName;
        h.pendingMemberUuid = memberUuid;
        h.slotActions.clear();

        // 27-slot screen for one specific member. Kick → confirm screen.
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_AQUA + "Member: " + memberName);
        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        // Slot 13 → member head (player skull if online, skeleton skull otherwise).
        Player onlineP = null;
        // An unparseable UUID counts as offline, giving a skeleton skull instead of the player's
        // head.
        try { onlineP = Bukkit.getPlayer(UUID.fromString(memberUuid)); } catch (IllegalArgumentException ignored) {}
        ItemStack head;
        if (onlineP != null && onlineP.isOnline()) {
            head = skull(onlineP,
                ChatColor.AQUA + memberName,
                ChatColor.GREEN + "● online",
                ChatColor.GRAY + "Group: " + ChatColor.WHITE + myGroup.name());
        } else {
            head = button(Material.SKELETON_SKULL, ChatColor.AQUA + memberName,
                ChatColor.DARK_GRAY + "● offline",
                ChatColor.GRAY + "Group: " + ChatColor.WHITE + myGroup.name());
        }
        h.inv.setItem(13, head);

        h.inv.setItem(4, info(Material.OAK_SIGN, ChatColor.AQUA + "Member actions",
            isLeader && !targetIsSelf
                ? ChatColor.GRAY + "Leader actions — click below."
                : ChatColor.GRAY + "Read-only — leaders see kick + transfer."));

        // Kick is the only leader action drawn here, and it goes to a confirmation screen before
        // anything is removed.
        if (isLeader && !targetIsSelf) {
            // Slot 11: Kick (destructive, goes through a confirm screen)
            h.inv.setItem(11, button(Material.RED_CONCRETE,
                ChatColor.RED + "Kick from " + groupNoun(h.groupContext),
                ChatColor.GRAY + "Remove " + ChatColor.WHITE + memberName,
                ChatColor.GRAY + "from your " + groupNounLower(h.groupContext) + ".",
                " ",
                ChatColor.DARK_GRAY + "Click → confirm screen."));
            h.slotActions.put(11, "kick");
        }

        h.inv.setItem(22, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back"));
        h.slotActions.put(22, "back");
        h.inv.setItem(26, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(26, "close");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsMemberActionsClick(Player viewer, Holder h, String action) {
        switch (action) {
            case "back" -> openGroupsMain(viewer, h.groupContext);
            case "close" -> viewer.closeInventory();
            // Kick passes along the member stored on the holder when this screen was drawn, rather
            // than anything carried in the token.
            case "kick" -> openGroupsConfirmKick(viewer, h.groupContext, h.pendingMemberUuid, h.pendingMemberName);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  CONFIRM DISBAND (leader only, dangerous)
    // ════════════════════════════════════════════════════════════════

    private void openGroupsConfirmDisband(Player viewer, String context) {
        var gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        var myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        // Leadership is checked again before the confirmation is drawn. A viewer who is no longer
        // the leader is sent back to the group screen.
        if (myGroup == null || !viewer.getUniqueId().toString().equals(myGroup.leaderUuid())) {
            openGroupsMain(viewer, context); return;
        }
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_CONFIRM_DISBAND;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_RED + "Disband '" + myGroup.name() + "'?");
        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(13, button(Material.TNT, ChatColor.RED + myGroup.name(),
            ChatColor.GRAY + "This permanently deletes the",
            ChatColor.GRAY + groupNounLower(h.groupContext) + " and notifies all " + myGroup.memberCount() + " members.",
            ChatColor.DARK_RED + "This cannot be undone."));

        h.inv.setItem(11, button(Material.LIME_CONCRETE, ChatColor.GREEN + "✓ Confirm",
            ChatColor.GRAY + "Delete '" + ChatColor.WHITE + myGroup.name() + ChatColor.GRAY + "'."));
        h.slotActions.put(11, "confirm");
        h.inv.setItem(15, button(Material.RED_CONCRETE, ChatColor.RED + "✗ Cancel",
            ChatColor.GRAY + "Go back."));
        h.slotActions.put(15, "cancel");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsConfirmDisbandClick(Player viewer, Holder h, String action) {
        if ("confirm".equals(action)) {
            var gm = plugin.getGroupManager();
            if (gm == null) { openMain(viewer); return; }
            // The group is fetched before disband so its name and id are still at hand for the
            // message and the member notices after it is gone.
            var g = gm.getPlayerGroup(viewer.getUniqueId().toString());
            var out = gm.disband(viewer);
            if (out == GroupManager.DisbandOutcome.OK) {
                viewer.sendActionBar(Component.text("✓ Disbanded " + (g == null ? "" : g.name()), NamedTextColor.GREEN));
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
                // Notify all other members
                if (g != null) {
                    for (var m : gm.listMembers(g.id())) {
                        // The leader who disbanded is skipped, and only online members are
                        // messaged. Unparseable UUIDs are ignored.
                        if (m.playerUuid().equals(viewer.getUniqueId().toString())) continue;
                        try {
                            Player o = Bukkit.getPlayer(UUID.fromString(m.playerUuid()));
                            if (o != null && o.isOnline()) {
                                o.sendMessage(ChatColor.RED + "[Groups] Your " + groupNounLower(h.groupContext)
                                    + " " + ChatColor.WHITE + g.name()
                                    + ChatColor.RED + " was disbanded by the leader.");
                            }
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
                openGroupsMain(viewer, h.groupContext);
            } else {
                viewer.sendActionBar(Component.text("✗ Disband failed: " + out.name(), NamedTextColor.RED));
                openGroupsMain(viewer, h.groupContext);
            }
        } else if ("cancel".equals(action)) {
            openGroupsMain(viewer, h.groupContext);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  CONFIRM LEAVE
    // ════════════════════════════════════════════════════════════════

    private void openGroupsConfirmLeave(Player viewer, String context) {
        var gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        var myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        // A viewer with no group is sent back. Leaders reach leave only if openGroupsMain drew
        // that button for them, which it does only for non-leaders.
        if (myGroup == null) { openGroupsMain(viewer, context); return; }
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_CONFIRM_LEAVE;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_RED + "Leave '" + myGroup.name() + "'?");
        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(13, button(Material.OAK_DOOR, ChatColor.YELLOW + myGroup.name(),
            ChatColor.GRAY + "You'll stop being a member.",
            ChatColor.GRAY + "You can be re-invited any time."));

        h.inv.setItem(11, button(Material.LIME_CONCRETE, ChatColor.GREEN + "✓ Confirm",
            ChatColor.GRAY + "Leave '" + ChatColor.WHITE + myGroup.name() + ChatColor.GRAY + "'."));
        h.slotActions.put(11, "confirm");
        h.inv.setItem(15, button(Material.RED_CONCRETE, ChatColor.RED + "✗ Cancel",
            ChatColor.GRAY + "Go back."));
        h.slotActions.put(15, "cancel");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsConfirmLeaveClick(Player viewer, Holder h, String action) {
        if ("confirm".equals(action)) {
            var gm = plugin.getGroupManager();
            if (gm == null) { openMain(viewer); return; }
            // Any outcome other than OK is shown as its lower-cased name with spaces. Both paths
            // return to the group screen.
            var out = gm.leave(viewer);
            if (out == GroupManager.LeaveOutcome.OK) {
                viewer.sendActionBar(Component.text("✓ Left the " + groupNounLower(h.groupContext), NamedTextColor.YELLOW));
                openGroupsMain(viewer, h.groupContext);
            } else {
                viewer.sendActionBar(Component.text("✗ Couldn't leave: " + out.name().toLowerCase().replace('_', ' '), NamedTextColor.RED));
                openGroupsMain(viewer, h.groupContext);
            }
        } else if ("cancel".equals(action)) {
            openGroupsMain(viewer, h.groupContext);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  CONFIRM KICK
    // ════════════════════════════════════════════════════════════════

    private void openGroupsConfirmKick(Player viewer, String context, String memberUuid, String memberName) {
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_CONFIRM_KICK;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        h.pendingMemberUuid = memberUuid;
        h.pendingMemberName = memberName;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_RED + "Kick " + memberName + "?");
        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(13, button(Material.RED_CONCRETE, ChatColor.RED + memberName,
            ChatColor.GRAY + "Remove " + ChatColor.WHITE + memberName + ChatColor.GRAY + " from the " + groupNounLower(h.groupContext) + ".",
            ChatColor.GRAY + "They get a chat notification."));

        h.inv.setItem(11, button(Material.LIME_CONCRETE, ChatColor.GREEN + "✓ Confirm",
            ChatColor.GRAY + "Kick " + ChatColor.WHITE + memberName + ChatColor.GRAY + "."));
        h.slotActions.put(11, "confirm");
        h.inv.setItem(15, button(Material.RED_CONCRETE, ChatColor.RED + "✗ Cancel",
            ChatColor.GRAY + "Go back."));
        h.slotActions.put(15, "cancel");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsConfirmKickClick(Player viewer, Holder h, String action) {
        if ("confirm".equals(action)) {
            var gm = plugin.getGroupManager();
            if (gm == null) { openMain(viewer); return; }
            String name = h.pendingMemberName;
            if (name == null) { openGroupsMain(viewer, h.groupContext); return; }
            // The kick goes by member name. The stored UUID is kept only for re-opening the member
            // screen on cancel.
            var out = gm.kick(viewer, name);
            switch (out) {
                case OK -> {
                    viewer.sendActionBar(Component.text("✓ Kicked " + name, NamedTextColor.YELLOW));
                    viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.7f);
                }
                case TARGET_NOT_IN_GROUP -> viewer.sendActionBar(Component.text("✗ " + name + " isn't in your " + groupNounLower(h.groupContext), NamedTextColor.RED));
                case CANNOT_KICK_SELF -> viewer.sendActionBar(Component.text("✗ Use Disband instead", NamedTextColor.RED));
                case NOT_LEADER -> viewer.sendActionBar(Component.text("✗ Only the leader can kick", NamedTextColor.RED));
                case DB_ERROR -> viewer.sendActionBar(Component.text("✗ Database error", NamedTextColor.RED));
                default -> {}
            }
            // Clean up pending state and return to main
            h.pendingMemberName = null;
            h.pendingMemberUuid = null;
            openGroupsMain(viewer, h.groupContext);
        } else if ("cancel".equals(action)) {
            // Re-open the member actions screen
            String memberUuid = h.pendingMemberUuid;
            String memberName = h.pendingMemberName;
            if (memberUuid == null || memberName == null) openGroupsMain(viewer, h.groupContext);
            else openGroupsMemberActions(viewer, h.groupContext, memberUuid, memberName);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  ANVIL — NAME INPUT (create group)
    // ════════════════════════════════════════════════════════════════

    public void openGroupsAnvilCreate(Player viewer, String context) {
        var gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        // If the player is already in a group, send them back to main.
        if (gm.getPlayerGroup(viewer.getUniqueId().toString()) != null) {
            viewer.sendActionBar(Component.text("✗ You're already in a " + groupNounLower(context), NamedTextColor.RED));
            openGroupsMain(viewer, context);
            return;
        }
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_ANVIL_CREATE;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        // Reset so a name stored by an earlier preview on this reused holder cannot be created
        // without a new preview.
        h.pendingGroupName = null;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, InventoryType.ANVIL,
            ChatColor.DARK_AQUA + "Name your " + groupNounLower(h.groupContext));

        // Slot 0 = input. Pre-fill a label so the player sees they're editing a name.
        ItemStack input = new ItemStack(Material.NAME_TAG);
        ItemMeta m = input.getItemMeta();
        if (m != null) {
            // The prefill depends on the context: "group_name" or "family_name".
            m.setDisplayName(groupNounLower(h.groupContext) + "_name");
            m.setLore(List.of(
                ChatColor.GRAY + "Edit the text above, then click",
                ChatColor.GRAY + "the green result slot → to confirm.",
                " ",
                ChatColor.DARK_GRAY + "3-24 chars: a-z, 0-9, _, -",
                ChatColor.DARK_GRAY + "(no spaces, no caps, no emoji)"));
            input.setItemMeta(m);
        }
        h.inv.setItem(0, input);

        // Slot 1 = cancel.
        ItemStack cancel = new ItemStack(Material.BARRIER);
        ItemMeta cm = cancel.getItemMeta();
        if (cm != null) {
            cm.setDisplayName(ChatColor.RED + "← Cancel");
            cm.setLore(List.of(ChatColor.GRAY + "Go back without creating."));
            cancel.setItemMeta(cm);
        }
        h.inv.setItem(1, cancel);

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }


    // ─── View-context group actions (typed/picked targets) ─────

    /** Anvil "create group" screen: slot 1 cancels, slot 2 creates the group
     *  from the remembered or typed name and reports the outcome. */
    private void handleGroupsAnvilCreateClick(Player viewer, Holder h, InventoryClickEvent ev) {
        // Raw slot 1 is the cancel barrier. Clicking it returns to the group screen in the same
        // context.
        if (ev.getRawSlot() == 1) { // Cancel
            openGroupsMain(viewer, h.groupContext);
            return;
        }
        if (ev.getRawSlot() != 2) return;
        String typed = null;
        if (ev.getView() instanceof AnvilView av) {
            typed = av.getRenameText();
        }
        // The name stored by the last preview is used first. The typed text is normalised here
        // only when no preview stored a name.
        String normalized = h.pendingGroupName != null
                ? h.pendingGroupName
                : GroupManager.normalizeName(typed);
        if (normalized == null) {
            viewer.sendActionBar(Component.text(
                    "✗ Invalid name — use a-z, 0-9, _, - (3-24 chars)",
                    NamedTextColor.RED));
            return;
        }
        GroupManager gm = plugin.getGroupManager();
        if (gm == null) return;
        // Created with an empty description. Outcomes other than OK leave the anvil open so the
        // player can change the name and try again.
        GroupManager.CreateOutcome out = gm.createGroup(viewer, normalized, "");
        switch (out) {
            case OK -> {
                viewer.sendActionBar(Component.text(
                        "✓ Created " + groupNounLower(h.groupContext) + ": " + normalized,
                        NamedTextColor.GREEN));
                viewer.playSound(viewer.getLocation(),
                        Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
                openGroupsMain(viewer, h.groupContext);
            }
            case INVALID_NAME  -> viewer.sendActionBar(Component.text("✗ Invalid name", NamedTextColor.RED));
            case NAME_TAKEN    -> viewer.sendActionBar(Component.text(
                    "✗ Name taken — pick another", NamedTextColor.RED));
            case ALREADY_IN_GROUP -> viewer.sendActionBar(Component.text(
                    "✗ You're already in a " + groupNounLower(h.groupContext),
                    NamedTextColor.RED));
            case DISABLED      -> viewer.sendActionBar(Component.text(
                    "✗ Disabled on this server", NamedTextColor.RED));
            case DB_ERROR      -> viewer.sendActionBar(Component.text(
                    "✗ Database error — see server log", NamedTextColor.RED));
            default            -> { }
        }
    }

    // ─── Navigation click handler ──────────────────────────────

    private void handleNav(Player viewer, Holder h, String action, Screen current) {
        switch (action) {
            case "back" -> openMain(viewer);
            case "close" -> viewer.closeInventory();
            case "page:prev" -> {
                // Page arrows rebuild warps, homes or trade by screen. Any other screen that
                // routes here, in practice the TPA picker, gets the TPA list.
                if (current == Screen.WARPS)        openWarps(viewer, h.page - 1);
                else if (current == Screen.HOMES)   openHomes(viewer, h.page - 1);
                else if (current == Screen.TRADE)   openTrade(viewer, h.page - 1);
                else                                openTpa(viewer, h.page - 1);
            }
            case "page:next" -> {
                if (current == Screen.WARPS)        openWarps(viewer, h.page + 1);
                else if (current == Screen.HOMES)   openHomes(viewer, h.page + 1);
                else if (current == Screen.TRADE)   openTrade(viewer, h.page + 1);
                else                                openTpa(viewer, h.page + 1);
            }
            default -> { }
        }
    }

    /**
     * Post a chat line with an optional note and a clickable link that
     * reopens {@code /menu}.
     */
    private void sendBackToMenuHint(Player viewer, String note) {
        net.kyori.adventure.text.Component hover = Component.text(
                "Click to reopen /menu",
                NamedTextColor.GRAY);
        // A null note adds nothing before the link, and a note is followed by two spaces. Clicking
        // the link runs /menu, which opens the main menu.
        net.kyori.adventure.text.Component msg = Component.text()
                .append(Component.text(note == null ? "" : note + "  ", NamedTextColor.GRAY))
                .append(net.kyori.adventure.text.Component.text("[↩ back to menu]",
                                NamedTextColor.AQUA)
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent
                                .runCommand("/menu"))
                        .hoverEvent(net.kyori.adventure.text.event.HoverEvent
                                .showText(hover)))
                .build();
        viewer.sendMessage(msg);
    }

    // ─── Economy menu (/bal + /pay + /baltop) ──────────────────

    /**
     * 27-slot Economy panel. Shows the viewer's current balance, pulled
     * at open-time from {@link EconomyManager}, plus buttons for paying a
     * player, top balances and (if available) the leaderboard.
     */
    public void openEconomy(Player viewer) {
        // Reuses the mapped holder and clears its tokens. computeIfAbsent has already placed this
        // holder in the map before the inventory opens.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.ECONOMY;
        h.page = 0;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 27,
                String.valueOf(ChatColor.DARK_AQUA) + "Economy");

        for (int s = 0; s < 27; s++) {
            h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));
        }

        EconomyManager econ = plugin.getEconomyManager();
        double bal = 0.0;
        if (econ != null) {
            // Lookup failures leave 0 on display. With no economy manager the raw double is shown
            // instead, for example "0.0".
            try { bal = econ.getBalance(viewer.getUniqueId()); } catch (Throwable ignored) { }
        }
        String balFmt = econ != null ? econ.formatAmount(bal) : String.valueOf(bal);

        // Balance header
        h.inv.setItem(4, info(Material.GOLD_INGOT,
                String.valueOf(ChatColor.YELLOW) + String.valueOf(ChatColor.BOLD) + "Your Balance",
                String.valueOf(ChatColor.GREEN) + String.valueOf(ChatColor.BOLD) + balFmt,
                " ",
                String.valueOf(ChatColor.DARK_GRAY) + "Slash: /bal  ·  /balance  ·  /money"));

        // Pay a player — opens the online-player picker.
        h.inv.setItem(11, button(Material.EMERALD,
                String.valueOf(ChatColor.YELLOW) + "Pay a Player",
                String.valueOf(ChatColor.GRAY) + "Click to pick an online player.",
                String.valueOf(ChatColor.GRAY) + "We'll prompt you to type the",
                String.valueOf(ChatColor.GRAY) + "amount in chat.",
                String.valueOf(ChatColor.DARK_GRAY) + "Slash: /pay <player> <amount>"));
        h.slotActions.put(11, "open:paypicker");

        // Top balances
        h.inv.setItem(13, button(Material.GOLDEN_HELMET,
                String.valueOf(ChatColor.YELLOW) + "Top Balances",
                String.valueOf(ChatColor.GRAY) + "Top 10 richest players on this",
                String.valueOf(ChatColor.GRAY) + "server. Click to show in chat.",
                String.valueOf(ChatColor.DARK_GRAY) + "Slash: /baltop"));
        h.slotActions.put(13, "baltop");

        // Cross-server leaderboard — shown only when a "leaderboard"
        // command is registered.
        if (Bukkit.getServer().getPluginCommand("leaderboard") != null) {
            h.inv.setItem(15, button(Material.NETHER_STAR,
                    String.valueOf(ChatColor.YELLOW) + "Cross-Server Leaderboards",
                    String.valueOf(ChatColor.GRAY) + "Top players by playtime, kills,",
                    String.valueOf(ChatColor.GRAY) + "balance, mob kills, blocks broken.",
                    String.valueOf(ChatColor.DARK_GRAY) + "Slash: /leaderboard  ·  /lb  ·  /top"));
            h.slotActions.put(15, "leaderboard");
        }

        // Bottom row — back / close
        h.inv.setItem(18, button(Material.ARROW, String.valueOf(ChatColor.YELLOW) + "← Back to Menu"));
        h.slotActions.put(18, "back");
        h.inv.setItem(22, button(Material.BARRIER, String.valueOf(ChatColor.RED) + "Close"));
        h.slotActions.put(22, "close");

        // Unlike most open methods, no explicit put follows here. The holder reached the map
        // through computeIfAbsent above.
        viewer.openInventory(h.inv);
    }

    private void handleEconomyClick(Player viewer, Holder h, String action) {
        switch (action) {
            case "back" -> openMain(viewer);
            case "close" -> viewer.closeInventory();
            // The pay picker's back button returns here rather than to the main menu.
            case "open:paypicker" -> openPayPicker(viewer, 0);
            case "baltop" -> {
                viewer.closeInventory();
                Bukkit.getServer().dispatchCommand(viewer, "baltop");
                sendBackToMenuHint(viewer, "Top balances —");
            }
            case "leaderboard" -> {
                viewer.closeInventory();
                Bukkit.getServer().dispatchCommand(viewer, "leaderboard");
                sendBackToMenuHint(viewer, "Top players —");
            }
        }
    }

    // ─── Pay-picker (complex command → prompt in chat for amount) ─

    public void openPayPicker(Player viewer, int page) {
        // 45 player heads per page (slots 0..44); the bottom row holds nav.
        java.util.List<Player> online = new java.util.ArrayList<>(Bukkit.getOnlinePlayers());
        // Same paging as the TPA picker: the viewer is excluded and 45 heads fit per page.
        online.removeIf(p -> p.getUniqueId().equals(viewer.getUniqueId()));
        final int PER_PAGE = 45;
        int totalPages = Math.max(1, (online.size() + PER_PAGE - 1) / PER_PAGE);
        page = Math.max(0, Math.min(page, totalPages - 1));
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.PAY_PICKER;
        h.page = page;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, BIG_SIZE,
                String.valueOf(ChatColor.DARK_AQUA) + "Pay player  "
                + String.valueOf(ChatColor.DARK_GRAY) + "("
                + (page + 1) + "/" + totalPages + ")");

        int start = page * PER_PAGE;
        int end = Math.min(start + PER_PAGE, online.size());
        for (int slot = 0; slot < PER_PAGE; slot++) {
            int idx = start + slot;
            if (idx >= end) {
                h.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " "));
                continue;
            }
            Player target = online.get(idx);
            ItemStack head = skull(target,
                    String.valueOf(ChatColor.AQUA) + target.getName(),
                    String.valueOf(ChatColor.GRAY) + "Click to pay this player.",
                    String.valueOf(ChatColor.DARK_GRAY) + "We'll prompt you for the amount.");
            h.inv.setItem(slot, head);
            h.slotActions.put(slot, "pay:" + target.getName());
        }
        // Slot 22 lies inside the filler area. With nobody else online, the note replaces the
        // filler pane that the loop put there.
        if (online.isEmpty()) {
            h.inv.setItem(22, button(Material.PAPER,
                    String.valueOf(ChatColor.GRAY) + "Nobody else online",
                    String.valueOf(ChatColor.DARK_GRAY) + "Wait for another player to join,",
                    String.valueOf(ChatColor.DARK_GRAY) + "or type /pay <player> <amount>"));
        }
        // Uses the shared nav row. PAY_PICKER is not one of the shop pickers, so no anvil search
        // button is added.
        drawNavRow(h, page, totalPages, Screen.PAY_PICKER);
        viewer.openInventory(h.inv);
    }

    private void handlePayPickerClick(Player viewer, Holder h, String action) {
        if (action.startsWith("pay:")) {
            // Selecting a player only prints the /pay command to type. No money moves until the
            // viewer runs that command.
            String target = action.substring("pay:".length());
            viewer.closeInventory();
            viewer.sendMessage(String.valueOf(ChatColor.YELLOW)
                    + "💰 Pay " + String.valueOf(ChatColor.AQUA) + target);
            viewer.sendMessage(String.valueOf(ChatColor.GRAY) + "Type in chat: "
                    + String.valueOf(ChatColor.YELLOW)
                    + "/pay " + target + " <amount>");
            viewer.sendMessage(String.valueOf(ChatColor.DARK_GRAY)
                    + "Example: /pay " + target + " 50");
            return;
        }
        switch (action) {
            case "back" -> openEconomy(viewer);
            case "close" -> viewer.closeInventory();
            case "page:next" -> openPayPicker(viewer, h.page + 1);
            // Previous is clamped here as well as in the open method, so page −1 can never be
            // requested.
            case "page:prev" -> openPayPicker(viewer, Math.max(0, h.page - 1));
        }
    }

    // ─── Item builders ──────────────────────────────────────────

    private static ItemStack filler(Material m, String name) {
        // Sets only the display name, and callers pass a space so the pane shows no visible name
        // on hover.
        ItemStack stack = new ItemStack(m);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) { meta.setDisplayName(name); stack.setItemMeta(meta); }
        return stack;
    }

    private static ItemStack button(Material m, String name, String... lore) {
        ItemStack stack = new ItemStack(m);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Lore is set only when at least one line is passed. The varargs are copied into a new
            // list, so empty strings still count as lines.
            if (lore.length > 0) meta.setLore(new ArrayList<>(java.util.Arrays.asList(lore)));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private static ItemStack info(Material m, String name, String... lore) {
        // Same result as button. Callers use it for tiles that get no action token.
        return button(m, name, lore);
    }

    private static ItemStack skull(Player owner, String name, String... lore) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = stack.getItemMeta();
        if (meta instanceof SkullMeta sm) {
            // Tries the full player profile first, then falls back to owning player. If both fail
            // the head shows the default skin but still gets its name and lore.
            try { sm.setPlayerProfile(owner.getPlayerProfile()); }
            catch (Throwable t) {
                try { sm.setOwningPlayer(owner); } catch (Throwable ignored) { }
            }
            sm.setDisplayName(name);
            if (lore.length > 0) sm.setLore(new ArrayList<>(java.util.Arrays.asList(lore)));
            stack.setItemMeta(sm);
        }
        return stack;
    }
}
