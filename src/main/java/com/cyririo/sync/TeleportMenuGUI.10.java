package com.cyririo.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.view.AnvilView;

/**
 * Tabbed inventory GUI for the teleport, economy, shop and group commands.
 * Open via /menu.
 */
public final class TeleportMenuGUI implements Listener, CommandExecutor {

    private final NovaSyncPlugin plugin;

    // ─── Screens ────────────────────────────────────────────────
    private enum Screen {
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
        GROUPS_INVITES,       // inbox of pending invitations
        GROUPS_BROWSE,        // groups list
        GROUPS_INVITE_PICKER, // pick online player to invite
        GROUPS_MEMBER_ACTIONS,// actions on a single member
        GROUPS_CONFIRM_DISBAND,
        GROUPS_CONFIRM_LEAVE,
        GROUPS_CONFIRM_KICK,
        GROUPS_ANVIL_CREATE,  // anvil text input for new group name
        TPA_PENDING,          // pending tpa requests sub-page
        ECONOMY,              // /bal + /pay + /baltop sub-page
        PAY_PICKER            // pick recipient → prompts in chat for amount
    }

    private static final class Holder implements InventoryHolder {
        Inventory inv;
        Screen screen;
        int page;
        /** Player-shop specific state. Defaults to CHEAPEST. */
        ShopSort shopSort = ShopSort.CHEAPEST;
        String shopOwnerFilter;
        String shopItemFilter;
        AnvilMode anvilMode = AnvilMode.OWNER;
        /** Shop sort and filters to return to after leaving the anvil. */
        ShopSort returnSort = ShopSort.CHEAPEST;
        String returnOwnerFilter;
        String returnItemFilter;
        /** Action key for each clickable slot of the current screen. */
        final Map<Integer, String> slotActions = new HashMap<>();
        /** Shop data attached to a slot. */
        final Map<Integer, Map<String, Object>> slotShopData = new HashMap<>();
        /**
         * -1 means no slot has been clicked yet.
         */
        int lastClickedSlot = -1;
        boolean shiftClick;
        /** Home awaiting delete confirmation. */
        String pendingDeleteHomeName;
        /** Where this holder was opened from — drives the group
         *  terminology inside the GUI. Defaults to "group". */
        String groupContext = "group";
        /** Remembered target for GROUPS_MEMBER_ACTIONS subpanels. */
        String pendingMemberName;
        String pendingMemberUuid;
        String pendingGroupName;

        @Override public Inventory getInventory() { return inv; }
    }

    /**
     * Keyed by viewer UUID. Entries are created on demand by the open methods, and each one holds
     * that viewer's current screen state.
     */
    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    // ─── View-context group actions (typed/picked targets) ─────

    /** Anvil "create group" screen: slot 1 cancels, slot 2 creates the group
     *  from the remembered or typed name and reports the outcome. */
    private void handleGroupsAnvilCreateClick(Player viewer, Holder h, InventoryClickEvent ev) {
        if (ev.getRawSlot() == 1) { // Cancel
            openGroupsMain(viewer, h.groupContext);
            return;
        }
        // Only the result slot (raw slot 2) creates the group; clicks on the input slot or the
        // player inventory are ignored.
        if (ev.getRawSlot() != 2) return;
        String typed = null;
        // The rename text is read only when the open view is an anvil; otherwise typed stays null
        // and normalization decides the outcome.
        if (ev.getView() instanceof AnvilView av) {
            typed = av.getRenameText();
        }
        // A remembered group name takes priority over the anvil text; the typed text is only
        // normalized when nothing is remembered.
        String normalized = h.pendingGroupName != null
                ? h.pendingGroupName
                : GroupManager.normalizeName(typed);
        // A null from normalizeName means the typed text was rejected; the GUI stays open so the
        // player can edit the name and try again.
        if (normalized == null) {
            viewer.sendActionBar(Component.text(
                    "✗ Invalid name — use a-z, 0-9, _, - (3-24 chars)",
                    NamedTextColor.RED));
            return;
        }
        GroupManager gm = plugin.getGroupManager();
        // With no group manager the click is dropped silently and the anvil stays open.
        if (gm == null) return;
        GroupManager.CreateOutcome out = gm.createGroup(viewer, normalized, "");
        switch (out) {
            case OK -> {
                viewer.sendActionBar(Component.text(
                        "✓ Created " + groupNounLower(h.groupContext) + ": " + normalized,
                        NamedTextColor.GREEN));
                viewer.playSound(viewer.getLocation(),
                        Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
                // The overview is reopened only on success; every failure case leaves the anvil
                // open with an action-bar message.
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
            // Any screen that is not WARPS, HOMES or TRADE pages through the TPA list, so a new
            // paginated screen needs its own branch here.
            case "page:prev" -> {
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
        // A null note gives empty text, so only the link is shown; a non-null note is followed by
        // two spaces before the link.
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
        // One Holder per viewer is reused across screens; clearing slotActions stops actions from
        // the previous screen leaking into this one.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.ECONOMY;
        h.page = 0;
        h.slotActions.clear();
        // The Holder is the inventory's owner, which is how click events find their way back to
        // this GUI's state.
        h.inv = Bukkit.createInventory(h, 27,
                String.valueOf(ChatColor.DARK_AQUA) + "Economy");

        for (int s = 0; s < 27; s++) {
            h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));
        }

        EconomyManager econ = plugin.getEconomyManager();
        double bal = 0.0;
        if (econ != null) {
            // Any failure while reading the balance is swallowed, so the panel still opens and
            // shows 0.
            try { bal = econ.getBalance(viewer.getUniqueId()); } catch (Throwable ignored) { }
        }
        // Without an economy manager the raw double is shown, for example "0.0".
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

        viewer.openInventory(h.inv);
    }

    private void handleEconomyClick(Player viewer, Holder h, String action) {
        switch (action) {
            case "back" -> openMain(viewer);
            case "close" -> viewer.closeInventory();
            case "open:paypicker" -> openPayPicker(viewer, 0);
            case "baltop" -> {
                // The inventory is closed before the command is dispatched so its chat output is
                // visible; the clickable hint is sent after it, below the output.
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
        // The viewer is removed so they can never pick themselves as the pay target; the page
        // count is computed after this, on the remaining players only.
        online.removeIf(p -> p.getUniqueId().equals(viewer.getUniqueId()));
        final int PER_PAGE = 45;
        // Ceiling division with a floor of one page, so an empty list still gets a single "(1/1)"
        // page. With 46 other players this gives (46 + 44) / 45 = 2 pages.
        int totalPages = Math.max(1, (online.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps the requested page into 0..totalPages-1, so a stale "page:next" after players log
        // off lands on the last page instead of past the end of the list.
        page = Math.max(0, Math.min(page, totalPages - 1));
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.PAY_PICKER;
        h.page = page;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 54,
                String.valueOf(ChatColor.DARK_AQUA) + "Pay player  "
                + String.valueOf(ChatColor.DARK_GRAY) + "("
                + (page + 1) + "/" + totalPages + ")");

        int start = page * PER_PAGE;
        int end = Math.min(start + PER_PAGE, online.size());
        for (int slot = 0; slot < PER_PAGE; slot++) {
            int idx = start + slot;
            // Slots past the last player on this page get a filler pane and no action, so clicking
            // them does nothing.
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
            // The action stores the target's name, not the UUID, because it is later spliced into
            // the suggested "/pay <name>" text.
            h.slotActions.put(slot, "pay:" + target.getName());
        }
        // Slot 22 sits inside the head area; it is only free to overwrite here because no heads
        // were placed when the list is empty.
        if (online.isEmpty()) {
            h.inv.setItem(22, button(Material.PAPER,
                    String.valueOf(ChatColor.GRAY) + "Nobody else online",
                    String.valueOf(ChatColor.DARK_GRAY) + "Wait for another player to join,",
                    String.valueOf(ChatColor.DARK_GRAY) + "or type /pay <player> <amount>"));
        }
        drawNavRow(h, page, totalPages, Screen.PAY_PICKER);
        viewer.openInventory(h.inv);
    }

    private void handlePayPickerClick(Player viewer, Holder h, String action) {
        // Picking a player does not pay anything; it closes the GUI and shows the matching /pay
        // command, so the amount is always typed in chat.
        if (action.startsWith("pay:")) {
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
            // On this screen "back" returns to the Economy panel, not the main menu as in
            // handleNav.
            case "back" -> openEconomy(viewer);
            case "close" -> viewer.closeInventory();
            case "page:next" -> openPayPicker(viewer, h.page + 1);
            // Clamped at zero here as well; openPayPicker clamps again, so either guard alone
            // keeps the page non-negative.
            case "page:prev" -> openPayPicker(viewer, Math.max(0, h.page - 1));
        }
    }

    // ─── Item builders ──────────────────────────────────────────

    private static ItemStack filler(Material m, String name) {
        ItemStack stack = new ItemStack(m);
        ItemMeta meta = stack.getItemMeta();
        // Items whose meta is null are returned without a name.
        if (meta != null) { meta.setDisplayName(name); stack.setItemMeta(meta); }
        return stack;
    }

    private static ItemStack button(Material m, String name, String... lore) {
        ItemStack stack = new ItemStack(m);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // The lore is copied into a fresh list so the item keeps its own mutable copy; when
            // there is no lore, none is set.
            if (lore.length > 0) meta.setLore(new ArrayList<>(java.util.Arrays.asList(lore)));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private static ItemStack info(Material m, String name, String... lore) {
        return button(m, name, lore);
    }

    private static ItemStack skull(Player owner, String name, String... lore) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = stack.getItemMeta();
        if (meta instanceof SkullMeta sm) {
            // The full player profile is tried first; if that throws, the head falls back to
            // setOwningPlayer, and if that throws too the head is left unskinned.
            try { sm.setPlayerProfile(owner.getPlayerProfile()); }
            catch (Throwable t) {
                try { sm.setOwningPlayer(owner); } catch (Throwable ignored) { }
            }
            // Name and lore are applied whichever owner-setting path succeeded.
            sm.setDisplayName(name);
            if (lore.length > 0) sm.setLore(new ArrayList<>(java.util.Arrays.asList(lore)));
            stack.setItemMeta(sm);
        }
        return stack;
    }
}
