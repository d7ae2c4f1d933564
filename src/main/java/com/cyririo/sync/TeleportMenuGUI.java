package com.cyririo.sync;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Player menu GUI: menu state types, the command entry point and the main menu layout.
 */
public final class TeleportMenuGUI implements Listener, CommandExecutor {

    private final NovaSyncPlugin plugin;

    // Big screens — 6 rows, navigation row starting at slot 45
    private static final int BIG_SIZE = 54;
    private static final int BIG_NAV_ROW_START = 45;
    // Item slots per page on paginated screens
    private static final int PAGE_PAYLOAD = 45;
    // Main screen — 4 rows
    private static final int MAIN_SIZE = 36;

    private enum Screen {
        MAIN, WARPS, HOMES, HOMES_CONFIRM_DELETE, TPA, TRADE, HOWTO,
        PLAYER_SHOPS,
        SHOPS_BY_OWNER_LIST,
        SHOPS_BY_ITEM_LIST,
        SHOPS_ANVIL_SEARCH,
        GROUPS_MAIN,
        GROUPS_INVITES,      // pending group invites for the viewer
        GROUPS_BROWSE,
        GROUPS_INVITE_PICKER,
        GROUPS_MEMBER_ACTIONS,
        GROUPS_CONFIRM_DISBAND,
        GROUPS_CONFIRM_LEAVE,
        GROUPS_CONFIRM_KICK,
        GROUPS_ANVIL_CREATE,
        TPA_PENDING,            // pending incoming /tpa requests — accept / deny without chat
        ECONOMY,
        PAY_PICKER,
    }

    public enum ShopSort {
        CHEAPEST("Cheapest first"),
        NEWEST("Newest first"),
        BY_OWNER("Group by owner"),
        BY_ITEM("Group by item");

        public final String label;

        ShopSort(String label) {
            this.label = label;
        }

        // Cycles to the following sort, wrapping around to the first
        public ShopSort next() {
            ShopSort[] all = values();
            // Wraps by modulo over the declaration order: BY_ITEM (ordinal 3) + 1 = 4, and 4 % 4 =
            // 0 gives CHEAPEST. Reordering or adding constants changes the cycle the player sees.
            return all[(ordinal() + 1) % all.length];
        }
    }

    private enum AnvilMode {
        OWNER,
        ITEM
    }

    public TeleportMenuGUI(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks cannot hold an inventory, so they get a message instead;
        // returning true stops the server from echoing the command's usage text.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(ChatColor.RED + "Only players can open the teleport menu.");
            return true;
        }
        // "pending", "tp-pending" or "tpa-pending" opens the pending-TP picker
        // directly. Otherwise normal main-menu flow.
        if (args.length >= 1) {
            // Locale.ROOT keeps the match locale-independent, so sub-commands such as
            // "tpa-pending" still match under locales with unusual case rules (for example Turkish
            // dotted i).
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
    private static final class Holder implements InventoryHolder {
        Inventory inv;
        Screen screen;
        int page;

        // Shops filter/sort state
        ShopSort shopSort = ShopSort.CHEAPEST;
        String shopOwnerFilter;
        String shopItemFilter;
        AnvilMode anvilMode = AnvilMode.OWNER;

        // Sort/filter view to return to when the anvil closes.
        ShopSort returnSort = ShopSort.CHEAPEST;
        String returnOwnerFilter;
        String returnItemFilter;

        // Slot → action id (e.g. "rtp", "toggle", "open:warps", "open:tpa", "voice")
        final Map<Integer, String> slotActions = new HashMap<>();
        // Slot → shop data for shop buttons.
        final Map<Integer, Map<String,Object>> slotShopData = new HashMap<>();
        // Most recently clicked slot and whether that click was a shift-click.
        int lastClickedSlot = -1;
        boolean shiftClick = false;

        // Home name awaiting confirmation on HOMES_CONFIRM_DELETE.
        String pendingDeleteHomeName;

        // Wording of the group screens ("group" | "family"); pending* fields
        // carry the target of a per-row group action across screen swaps.
        String groupContext = "group";
        String pendingMemberName;
        String pendingMemberUuid;
        String pendingGroupName;

        @Override public Inventory getInventory() { return inv; }
    }

    /**
     * Keyed by viewer UUID, so each viewer has at most one tracked menu; opening a new screen
     * replaces the previous Holder entry.
     */
    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    // ────────────────────────────────────────────────────────────────────────
    // Public entry points
    // ────────────────────────────────────────────────────────────────────────

    public void openMain(Player viewer) {
        // A fresh Holder on every open resets the page, the shop sort/filters and any pending
        // delete or group targets. Reopening the main menu never carries over state from an
        // earlier session.
        Holder h = new Holder();
        h.screen = Screen.MAIN;
        h.page = 0;
        // Passing the Holder as the owner ties this inventory to its state object. MAIN_SIZE must
        // stay a multiple of 9 (36 = 4 rows) for Bukkit to accept it.
        h.inv = Bukkit.createInventory(h, MAIN_SIZE, ChatColor.DARK_AQUA + "Player Menu");

        // Filler all
        for (int s = 0; s < MAIN_SIZE; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        // Row 1 (slots 9-17) — main action buttons.
        // Slot 10: Warps — hidden when there are no warps, or when the viewer
        //          has neither nova.warp.use nor a role that allows warps.
        boolean hasWarps = plugin.getWarpManager() != null
                && !plugin.getWarpManager().listWarps().isEmpty();
        // A role can grant warp access even without the permission node. Admins count as allowed
        // regardless of canUseWarps.
        boolean roleAllowsWarps = false;
        RoleManager rm = plugin.getRoleManager();
        if (rm != null) {
            RoleManager.Role viewerRole = rm.getPlayerRole(viewer.getUniqueId());
            if (viewerRole != null) roleAllowsWarps = viewerRole.canUseWarps() || viewerRole.isAdmin();
        }
        // An empty warp list hides the button even for players who are permitted, so nobody opens
        // an empty screen.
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
        TeleportManager tmCheck = plugin.getTeleportManager();
        // The null check comes first, so a missing TeleportManager simply shows the plain TPA
        // button.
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
        // Both trade variants share one action; the badge changes only the label.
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
        // Homes has three conditions: the manager exists, the feature is enabled, and the viewer
        // has nova.home.use. If any is missing, slot 20 stays as filler.
        if (homeManager != null && homeManager.isEnabled()
                && viewer.hasPermission("nova.home.use")) {
            List<PlayerHomeManager.Home> viewerHomes =
                    homeManager.listHomes(viewer.getUniqueId().toString());
            // The count uses a plural unless it is exactly one: 0 shows the sign hint instead, 1
            // gives "1 home", 2 gives "2 homes".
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
        // Slots 22 and 23 are created together. Both depend on GroupManager being present and
        // enabled, and both reuse the same subtitle and invite badge.
        if (gmCheck != null && gmCheck.isEnabled()) {
            GroupManager.Group myGroup = gmCheck.getPlayerGroup(viewer.getUniqueId().toString());
            String groupSubtitle = (myGroup != null)
                    ? ChatColor.GREEN + "In: " + ChatColor.WHITE + myGroup.name() + ChatColor.GRAY
                        + " (" + myGroup.memberCount() + " members)"
                    : ChatColor.GRAY + "Form a group, invite friends.";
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
        h.slotActions.put(19, "toggle");

        // Slot 18: auto-accept TPA toggle, shown only while incoming TPA is ON.
        if (allow) {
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
            // If the balance lookup throws, the button still renders with a balance of 0 instead
            // of aborting the whole menu.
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
        h.slotActions.put(32, "bug-report");

        // Slot 25: Admin Dashboard — only when viewer has nova.admin.
        if (viewer.hasPermission("nova.admin")) {
            h.inv.setItem(25, button(Material.COMMAND_BLOCK,
                    ChatColor.LIGHT_PURPLE + "Admin Dashboard",
                    ChatColor.GRAY + "Open the in-game admin panel.",
                    ChatColor.GRAY + "(Equivalent to /nova dashboard)",
                    ChatColor.DARK_GRAY + "Visible only to nova.admin"));
            h.slotActions.put(25, "open:admin");

            // Slot 26: glowing exit button, shown only while the viewer is
            // in SPECTATOR mode.
            if (viewer.getGameMode() == GameMode.SPECTATOR) {
                ItemStack glowExit = button(Material.LIME_DYE,
                        ChatColor.GREEN + "✦ Exit Spectator",
                        ChatColor.GRAY + "You're currently in spectator mode.",
                        ChatColor.GRAY + "Click to exit + restore your",
                        ChatColor.GRAY + "previous gamemode + location.",
                        ChatColor.DARK_GRAY + "(Or type /unspectate in chat)");
                // UNBREAKING with HIDE_ENCHANTS adds the enchant glint without visible enchant
                // text. If this fails, the plain dye is still placed, because the item is set
                // after the try block.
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

        // The viewer's Holder is registered before openInventory. That way an open or click event
        // fired during the open already finds the new Holder rather than a stale one.
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

}
