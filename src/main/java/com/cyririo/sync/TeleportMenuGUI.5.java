package com.cyririo.sync;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class TeleportMenuGUI implements Listener, CommandExecutor {
    private final NovaSyncPlugin plugin;

    // ─── Inventory holder ────────────────────────────────────────────────

    private enum Screen {
        MAIN, WARPS, HOMES, HOMES_CONFIRM_DELETE, TPA, TRADE, HOWTO,
        PLAYER_SHOPS, SHOPS_BY_OWNER_LIST, SHOPS_BY_ITEM_LIST,
        SHOPS_ANVIL_SEARCH,
        GROUPS_MAIN, GROUPS_INVITES, GROUPS_BROWSE, GROUPS_INVITE_PICKER,
        GROUPS_MEMBER_ACTIONS, GROUPS_CONFIRM_DISBAND, GROUPS_CONFIRM_LEAVE,
        GROUPS_CONFIRM_KICK, GROUPS_ANVIL_CREATE,
        TPA_PENDING,
        ECONOMY,
        PAY_PICKER
    }

    /** Sort order for the player-shops browser; next() cycles through
     *  these in declaration order. */
    public enum ShopSort {
        CHEAPEST("Cheapest first"),
        NEWEST("Newest first"),
        BY_OWNER("Group by owner"),
        BY_ITEM("Group by item");
        public final String label;
        ShopSort(String label) { this.label = label; }
        public ShopSort next() {
            ShopSort[] all = values();
            // Wraps around with modulo, so BY_ITEM.next() returns CHEAPEST.
            return all[(ordinal() + 1) % all.length];
        }
    }

    private static final class Holder implements InventoryHolder {
        Inventory inv;
        Screen screen;
        int page;

        /** Current sort order for the shops screen. */
        ShopSort shopSort = ShopSort.CHEAPEST;
        /** Currently-selected owner / item filter on {@code SHOPS_BY_*}
         *  drilldown screens; null when on a top-level listing. */
        String shopOwnerFilter;
        String shopItemFilter;

        /** Which field the shops anvil search edits this session. */
        AnvilMode anvilMode = AnvilMode.OWNER;
        /** Sort / filter snapshot taken before opening the anvil search. */
        ShopSort returnSort = ShopSort.CHEAPEST;
        String returnOwnerFilter;
        String returnItemFilter;

        // Maps slot → action key used by click dispatch.
        final Map<Integer, String> slotActions = new HashMap<>();
        // Extra metadata the shops screen needs to look up when a clicked
        // slot is a shop row: KEY = slot, value = a per-shop record.
        final Map<Integer, Map<String, Object>> slotShopData = new HashMap<>();
        // Captured on inventory click.
        int lastClickedSlot = -1;
        boolean shiftClick;

        /** Home name pending delete confirmation on HOMES_CONFIRM_DELETE screen. */
        String pendingDeleteHomeName;

        // ── Groups GUI state ──

        /** Context of the group currently being browsed / acted on:
         *  "group" or "family". */
        String groupContext = "group";

        /** Name of the member currently picked for kick/promote/demote. */
        String pendingMemberName;
        /** UUID of the member currently picked for kick/promote/demote,
         *  paired with pendingMemberName. */
        String pendingMemberUuid;

        /** Name of the group being confirmed for disband/leave/kick. */
        String pendingGroupName;

        @Override public Inventory getInventory() { return inv; }
    }

    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    // ─── Click dispatch ──────────────────────────────────────────────────

    /** Main menu dispatch — every open:* button, the toggle/economy/admin
     *  toggles, the kits + leaderboard quick links, and the bug-report
     *  pointer. */
    private void handleMainClick(Player viewer, String action) {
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
                viewer.closeInventory();
                Bukkit.getServer().dispatchCommand(viewer, "nova dashboard");
                sendBackToMenuHint(viewer, "Opened admin dashboard —");
                break;
            case "exit-spectator":
            {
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
                    int port      = plugin.getConfig().getInt("api.port", 8585);
                    // The HTTPS endpoint is taken to be one port above api.port; with the default
                    // 8585 the link uses 8586.
                    int httpsPort = port + 1;
                    String publicHost = plugin.getConfig().getString("network.public-host", "");
                    String externalUrl = (publicHost != null && !publicHost.isBlank())
                            ? "https://" + publicHost + ":" + httpsPort + "/v"
                            : null;
                    // No voice link is shown when network.public-host is unset or blank. Only the
                    // /voice command output reaches the viewer.
                    if (externalUrl != null) {
                        Component hover = Component.text(
                                "Click to copy to clipboard", NamedTextColor.GRAY);
                        // A copy is held in a separate local so the same string backs both the
                        // open-URL and the copy-to-clipboard events.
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
                // Returns silently, with the menu still open, when the teleport manager is
                // unavailable.
                if (tm == null) return;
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
                // If no kit command is registered, dispatching would fail; checking first lets the
                // viewer get a clear message instead.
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
                // addItem returns the stacks that did not fit, keyed by argument index. They are
                // dropped at the viewer's feet so the book is never lost.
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
                // The inventory is closed after the item is given, so the message shows over the
                // game view.
                viewer.closeInventory();
                break;

            case "bug-report": {
                // Bug reports are submitted through the dashboard's
                // "Bug Report" tab; point the viewer at the dashboard URL.
                viewer.closeInventory();
                int port      = plugin.getConfig().getInt("api.port", 8585);
                int httpsPort = port + 1;
                String publicHost = plugin.getConfig().getString("network.public-host", "");
                // Without a public host this falls back to plain HTTP on localhost at api.port,
                // which only works for someone on the server machine itself.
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
        if (action.startsWith("warp:")) {
            String name = action.substring("warp:".length());
            viewer.closeInventory();
            WarpManager wm = plugin.getWarpManager();
            if (wm == null) return;
            WarpManager.TeleportOutcome out = wm.teleportTo(viewer, name);
            switch (out) {
                case OK -> viewer.sendMessage(ChatColor.GRAY + "Teleporting to "
                        + ChatColor.YELLOW + name + ChatColor.GRAY + "…");
                case CROSS_SERVER -> viewer.sendMessage(ChatColor.GOLD
                        + "Transferring to remote server for warp "
                        + ChatColor.YELLOW + name + ChatColor.GOLD + "…");
                // Any outcome other than OK or CROSS_SERVER is shown as its enum name in lower
                // case with spaces, e.g. NOT_FOUND becomes "not found".
                default -> viewer.sendMessage(ChatColor.RED
                        + "Couldn't teleport: " + out.name().toLowerCase().replace('_', ' '));
            }
            return;
        }
        // Anything that is not a warp click, such as back, close or page navigation, goes through
        // the shared navigation handler.
        handleNav(viewer, h, action, Screen.WARPS);
    }

    public void openHomes(Player viewer, int page) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        List<PlayerHomeManager.Home> all = hm == null
                ? List.of()
                : hm.listHomes(viewer.getUniqueId().toString());

        int homesPerPage = 20; // rows 0-4, cols 0,2,4,6
        // Rounds up so a partial last page still counts; 21 homes gives (21 + 19) / 20 = 2 pages.
        // An empty list still yields one page so the title reads "1/1".
        int totalPages = Math.max(1, (all.size() + homesPerPage - 1) / homesPerPage);
        // Clamps the requested page into 0..totalPages-1, so a stale page number left over after
        // deletions lands on the last real page instead of an empty one.
        page = Math.max(0, Math.min(page, totalPages - 1));

        // Reuses the viewer's existing Holder, so sort, filter and pending-member state from other
        // screens survive this reopen. Only screen, page, slotActions and inv are reset here.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.HOMES;
        h.page = page;
        // Clears the old slot map before rebuilding, so a click can never dispatch an action left
        // over from the previous screen or page.
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 54,
                ChatColor.DARK_AQUA + "Your Homes (" + (page + 1) + "/" + totalPages + ")");

        // Every slot is filled first so unused slots show a pane and have no entry in slotActions,
        // which makes clicks on them fall through.
        for (int s = 0; s < 54; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        int start = page * homesPerPage;
        int end = Math.min(start + homesPerPage, all.size());
        // Checked once per render. The shift-click handler checks the same permission again, so
        // this lore line is only a hint and does not grant anything.
        boolean canDelete = viewer.hasPermission("nova.home.delete.own");
        for (int i = start; i < end; i++) {
            PlayerHomeManager.Home home = all.get(i);
            int idx = i - start;
            // Four homes per row on every other column, five rows deep. Index 5 gives row 1, col
            // 2, slot 1 * 9 + 2 = 11; index 19 gives slot 4 * 9 + 6 = 42, so rows 0-4 never reach
            // the nav row at 45-53.
            int row = idx / 4;
            int col = (idx % 4) * 2;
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
            h.slotActions.put(slot, "home:" + home.homeName());
        }

        if (all.isEmpty()) {
            h.inv.setItem(22, button(Material.PAPER,
                    ChatColor.GRAY + "No homes set",
                    ChatColor.DARK_GRAY + "Place a sign with " + ChatColor.YELLOW + "[home]",
                    ChatColor.DARK_GRAY + "or use " + ChatColor.YELLOW + "/sethome"));
        }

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

        // computeIfAbsent has already stored this Holder, so the put only makes sure the map entry
        // is this Holder before the inventory opens.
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
            // The cooldown is checked before teleportTo so the viewer gets a message with the
            // remaining seconds. The inventory is already closed at this point, so the
            // back-to-menu hint is the only way back.
            int remaining = hm.getRemainingCooldown(viewer);
            if (remaining > 0) {
                viewer.sendMessage(ChatColor.RED + "Home teleport on cooldown: "
                        + ChatColor.YELLOW + remaining + "s" + ChatColor.RED + " remaining.");
                sendBackToMenuHint(viewer, null);
                return;
            }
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
        // This path skips the permission check that the shift-click path does; it only opens the
        // confirm screen, and the delete itself happens in confirm-delete.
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
        // The home name is kept on the Holder instead of in the action key, so the confirm button
        // stays a fixed "confirm-delete" and the name is read back on click.
        h.pendingDeleteHomeName = homeName;
        h.slotActions.clear();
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
            // If the pending name is missing, the screen was not reached through
            // openHomesConfirmDelete in this session, so the menu just closes and nothing is
            // deleted.
            if (homeName == null) {
                viewer.closeInventory();
                return;
            }
            PlayerHomeManager hm = plugin.getPlayerHomeManager();
            if (hm == null) { viewer.closeInventory(); return; }
            // Look up the home so we can remove the linked sign block too.
            PlayerHomeManager.Home home =
                    hm.getHome(viewer.getUniqueId().toString(), homeName);
            boolean deleted = hm.deleteHome(viewer.getUniqueId().toString(), homeName);
            if (deleted) {
                // The sign block is cleared only when the delete succeeded, all three sign
                // coordinates are present, and the world is loaded. Homes set with /sethome have
                // no sign coordinates and skip this.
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
            // The pending name is cleared before leaving the screen, so a later confirm click on a
            // stale Holder hits the null guard instead of deleting again.
            h.pendingDeleteHomeName = null;
            // Return to the homes list so the deleted entry disappears.
            openHomes(viewer, 0);
            return;
        }
        if ("cancel-delete".equals(action)) {
            h.pendingDeleteHomeName = null;
            openHomes(viewer, 0);
            return;
        }
    }
}
