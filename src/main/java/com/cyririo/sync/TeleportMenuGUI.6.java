package com.cyririo.sync;
import java.util.HashMap;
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
import org.bukkit.Location;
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

    /* ───────────────────────── menu identity ───────────────────────── */

    private enum Screen {
        MAIN, WARPS, HOMES, HOMES_CONFIRM_DELETE, TPA, TRADE, HOWTO, PLAYER_SHOPS,
        SHOPS_BY_OWNER_LIST, SHOPS_BY_ITEM_LIST, SHOPS_ANVIL_SEARCH,
        GROUPS_MAIN, GROUPS_INVITES, GROUPS_BROWSE, GROUPS_INVITE_PICKER,
        GROUPS_MEMBER_ACTIONS, GROUPS_CONFIRM_DISBAND, GROUPS_CONFIRM_LEAVE,
        GROUPS_CONFIRM_KICK, GROUPS_ANVIL_CREATE,
        TPA_PENDING,
        ECONOMY, PAY_PICKER
    }

    /** Sort mode for the /shops GUI. Cycled by the sort button on click. */
    public enum ShopSort {
        CHEAPEST("Cheapest first"),
        NEWEST("Newest first"),
        BY_OWNER("Group by owner"),
        BY_ITEM("Group by item");
        public final String label;
        ShopSort(String label) { this.label = label; }
        public ShopSort next() {
            ShopSort[] all = values();
            // Wraps past the last constant, so BY_ITEM.next() is CHEAPEST. Changing the order of
            // the constants changes the order the sort button cycles through.
            return all[(ordinal() + 1) % all.length];
        }
    }

    /** Anvil-search target — owner name OR item type. */
    private enum AnvilMode { OWNER, ITEM }

    private static final class Holder implements InventoryHolder {
        Inventory inv;
        Screen screen;
        int page;
        // /shops menu state — preserved across nav so back-to-shops keeps
        // the filter the player was looking at.
        ShopSort shopSort = ShopSort.CHEAPEST;
        String shopOwnerFilter;
        String shopItemFilter;
        // Anvil-search target
        AnvilMode anvilMode = AnvilMode.OWNER;
        // Where the player came from when they opened the anvil
        ShopSort returnSort = ShopSort.CHEAPEST;
        String returnOwnerFilter;
        String returnItemFilter;
        /**
         * Slot number to action string for the current screen. Click handlers route on these
         * strings, so a slot that is not in the map does nothing.
         */
        final Map<Integer, String> slotActions = new HashMap<>();
        // Extra data the click handler may need for the slot (e.g. shop row)
        final Map<Integer, Map<String, Object>> slotShopData = new HashMap<>();
        // Track which slot was clicked for cross-handler access
        int lastClickedSlot = -1;
        // Did the player shift-click? Admin teleport on the shops screen.
        boolean shiftClick;
        // Confirm-delete state: which home is awaiting confirmation
        String pendingDeleteHomeName;
        // Groups menu state
        String groupContext = "group";
        String pendingMemberName;
        String pendingMemberUuid;
        String pendingGroupName;
        @Override public Inventory getInventory() { return inv; }
    }

    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    /**
     * Click handler for the TPA sub-menu. A player entry fires a /tpa
     * request to that player; anything else is navigation.
     */
    private void handleTpaClick(Player viewer, Holder h, String action) {
        // The target name is taken as is from the slot action and appended to the command line.
        if (action.startsWith("tpa:")) {
            String targetName = action.substring("tpa:".length());
            viewer.closeInventory();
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
        // Reuses the viewer's existing holder, so shop sort and filters survive a detour through
        // this screen. Only page and slot actions are reset here.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.TPA_PENDING;
        h.page = 0;
        // Clears stale actions from the previous screen. Without this, a slot that shows filler
        // here could still fire the old screen's action.
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_AQUA + "Pending Teleport Requests");

        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        // Header info — explains the screen so first-time users aren't lost.
        TeleportManager tm = plugin.getTeleportManager();
        // A missing TeleportManager is treated like an empty inbox, so the screen still opens with
        // navigation only.
        Optional<TeleportManager.TpaRequest> active = tm == null
                ? Optional.empty()
                : tm.getActiveIncomingRequest(viewer.getUniqueId());

        h.inv.setItem(4, info(Material.WRITABLE_BOOK,
                ChatColor.AQUA + "📬 Pending Teleport Requests",
                ChatColor.GRAY + "When someone runs " + ChatColor.YELLOW + "/tpa" + ChatColor.GRAY + " on you,",
                ChatColor.GRAY + "they appear here with click buttons.",
                ChatColor.DARK_GRAY + "No /tpaccept or /tpdeny typing required."));

        // With no request, slots 11, 13 and 15 get no actions. Clicks on them fall to the default
        // branch and do nothing.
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
            // The request can outlive the requester's session. The name then shows as "(offline)"
            // and the icon falls back to a plain head, since a skull needs a live Player.
            String requesterName = requester != null ? requester.getName() : "(offline)";
            // Rounds up to whole seconds, so 1 ms left shows "1s" and 1001 ms shows "2s". The
            // clamp keeps an already expired request at 0 instead of a negative count.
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
        h.slotActions.put(22, "open:tpa");

        h.inv.setItem(26, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(26, "close");

        // Re-puts the holder even though computeIfAbsent already stored it, so the map always
        // points at the holder whose inventory is being opened.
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
        // Checked before any action, so even back and close do nothing while the manager is
        // missing.
        TeleportManager tm = plugin.getTeleportManager();
        if (tm == null) {
            viewer.sendActionBar(Component.text("✗ Teleport manager not initialized", NamedTextColor.RED));
            return;
        }
        switch (action) {
            case "tpa-pending:accept" -> {
                viewer.closeInventory();
                Bukkit.getServer().dispatchCommand(viewer, "tpaccept");
                sendBackToMenuHint(viewer, "Teleport accepted —");
            }
            case "tpa-pending:deny" -> {
                // An empty result means no request was pending, which can happen if it expired
                // while the menu was open. The requester is told only when they are online.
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
                // The return value is the new state: true means incoming requests are now allowed.
                // The same slot therefore turns blocking back off if it is clicked again.
                boolean now = tm.toggleAllow(viewer);
                viewer.sendActionBar(Component.text(
                        now ? "✓ Incoming TPAs ENABLED" : "✓ Incoming TPAs BLOCKED",
                        now ? NamedTextColor.GREEN : NamedTextColor.GOLD));
                // Blocking also drops the request being shown. Otherwise it could still be
                // accepted by typing /tpaccept after the player opted out. The deny result is
                // ignored because there may be nothing pending.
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
        // The exact accept and deny actions must be tested before the "trade:" prefix. Otherwise
        // "accept" and "deny" would be sent as player names to /trade.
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
        // Ops may self-issue even when the config switch is off. The switch defaults to on when
        // the key is missing.
        if (!plugin.getConfig().getBoolean("voice.player-self-issue-enabled", true) && !viewer.isOp()) {
            viewer.sendActionBar(Component.text("✗ Voice token self-issue is disabled by admin", NamedTextColor.RED));
            return;
        }
        try {
            // The token is issued before the host check, so a missing public host still uses up an
            // issued token. An IllegalStateException from issuing is reported on the action bar.
            VoiceRelay.PreauthToken tok = voiceRelay.issuePreauth(viewer.getUniqueId(), viewer.getName());
            String publicHost = plugin.getConfig().getString("network.public-host", "");
            if (publicHost == null || publicHost.isBlank()) {
                viewer.sendMessage(
                    Component.text("✗ Server public host not configured — ask an admin", NamedTextColor.RED));
                return;
            }
            // The HTTPS port is assumed to be the API port plus one, for example 8585 becomes
            // 8586. A Java player's link depends on that pairing.
            int httpsPort = plugin.getConfig().getInt("api.port", 8585) + 1;
            String voiceUrl = "https://" + publicHost + ":" + httpsPort + "/voice?preauth=" + tok.tokenId();

            // Bedrock players get the short /v/ link on the default HTTPS port and no click
            // events. The full tokenised URL is sent only to Java players.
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
            // Data for the clicked row is found through lastClickedSlot. The click dispatcher must
            // therefore set that field before calling this method.
            Map<String, Object> shopRow = h.slotShopData.get(h.lastClickedSlot);
            if (shopRow == null) {
                viewer.sendActionBar(Component.text("✗ Shop data not found", NamedTextColor.RED));
                return;
            }
            String owner = String.valueOf(shopRow.getOrDefault("owner_name", "?"));
            String ownerUuid = String.valueOf(shopRow.getOrDefault("owner_uuid", ""));
            String worldName = String.valueOf(shopRow.getOrDefault("world", ""));
            // Missing coordinates default to 0. A value stored under these keys must be a Number,
            // or the cast throws.
            int cx = ((Number) shopRow.getOrDefault("chest_x", 0)).intValue();
            int cy = ((Number) shopRow.getOrDefault("chest_y", 0)).intValue();
            int cz = ((Number) shopRow.getOrDefault("chest_z", 0)).intValue();

            // Shift-click = admin teleport
            if (h.shiftClick && viewer.hasPermission("nova.admin")) {
                World w = Bukkit.getWorld(worldName);
                if (w != null) {
                    viewer.closeInventory();
                    // Adding 0.5 puts the player in the middle of the block. For example, chest x
                    // 10 becomes 10.5.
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
            // Only worlds loaded on this server can be traded in. A shop row whose world is
            // unknown here is treated as being on another server.
            if (Bukkit.getWorld(worldName) == null) {
                viewer.sendActionBar(Component.text("✗ Shop is on another server — use /server first", NamedTextColor.RED));
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
                return;
            }

            // Look up the PlayerShop record to pass to executeTransactionFromGuiClick.
            // Pull fresh from DB so any recent stock/price change is reflected.
            DatabaseManager dbm = plugin.getDatabaseManager();
            if (dbm == null) {
                viewer.sendActionBar(Component.text("✗ Database unavailable", NamedTextColor.RED));
                return;
            }
            // The row shown in the menu may be stale. The shop is fetched again by its chest
            // location so the transaction uses current stock and price.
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
            // Changing the sort resets to page 0 but keeps both filters. The sort wraps from
            // BY_ITEM back to CHEAPEST.
            case "shops:sort"            -> openPlayerShops(viewer, 0, h.shopSort.next(), h.shopOwnerFilter, h.shopItemFilter);
            case "shops:pick:owner"      -> openShopsByOwnerList(viewer, 0);
            case "shops:pick:item"       -> openShopsByItemList(viewer, 0);
            case "shops:clearfilters"    -> openPlayerShops(viewer, 0, h.shopSort, null, null);
            case "back"                  -> openMain(viewer);
            case "close"                 -> viewer.closeInventory();
            // The page is passed on without a bounds check here. Clamping a page below 0 or past
            // the end is left to openPlayerShops.
            case "page:prev"             -> openPlayerShops(viewer, h.page - 1, h.shopSort, h.shopOwnerFilter, h.shopItemFilter);
            case "page:next"             -> openPlayerShops(viewer, h.page + 1, h.shopSort, h.shopOwnerFilter, h.shopItemFilter);
            default -> { }
        }
    }

    /** Click on a "Browse by owner" list → open Shops with that owner pre-filtered. */
    private void handleShopsByOwnerClick(Player viewer, Holder h, String action) {
        if (action.startsWith("shopsowner:")) {
            String owner = action.substring("shopsowner:".length());
            // Picking an owner clears any item filter and resets the sort to cheapest, so filters
            // from before are not carried over.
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
            // Picking an item clears any owner filter and resets the sort. The material name is
            // passed on as the raw text from the slot action.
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
}
