package com.cyririo.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class TeleportMenuGUI implements Listener, CommandExecutor {

    private final NovaSyncPlugin plugin;

    private enum Screen { MAIN, WARPS, HOMES, HOMES_CONFIRM_DELETE, TPA, TRADE, HOWTO, PLAYER_SHOPS, SHOPS_BY_OWNER_LIST, SHOPS_BY_ITEM_LIST, SHOPS_ANVIL_SEARCH, GROUPS_MAIN, GROUPS_INVITES, GROUPS_BROWSE, GROUPS_INVITE_PICKER, GROUPS_MEMBER_ACTIONS, GROUPS_CONFIRM_DISBAND, GROUPS_CONFIRM_LEAVE, GROUPS_CONFIRM_KICK, GROUPS_ANVIL_CREATE, TPA_PENDING, ECONOMY, PAY_PICKER }

    /**
     * Per-view state attached to each opened inventory; the inventory's holder identifies which
     * screen a click belongs to and carries its page, filters and pending targets.
     */
    private static final class Holder implements InventoryHolder {
        Inventory inv;
        Screen screen;
        int page;
        /**
         * Shop sort and filters and their return copies let a sub-screen restore the previous
         * listing when going back.
         */
        ShopSort shopSort = ShopSort.CHEAPEST;
        String shopOwnerFilter;
        String shopItemFilter;
        AnvilMode anvilMode = AnvilMode.OWNER;
        ShopSort returnSort = ShopSort.CHEAPEST;
        String returnOwnerFilter;
        String returnItemFilter;
        /** Maps inventory slot -> action key (e.g. "warp:Spawn", "tpa:PlayerName") */
        final Map<Integer, String> slotActions = new HashMap<>();
        /** Maps inventory slot -> structured data for interactive buttons */
        final Map<Integer, Map<String, Object>> slotShopData = new HashMap<>();
        /**
         * -1 means no slot has been clicked yet.
         */
        int lastClickedSlot = -1;
        boolean shiftClick;
        /** Pending delete target — set before opening HOMES_CONFIRM_DELETE */
        String pendingDeleteHomeName;
        /** Group sub-screen context. */
        String groupContext = "group";
        /** Member targeted by Action screen (name + uuid). */
        String pendingMemberName;
        String pendingMemberUuid;
        /** Pending group for confirm screens */
        String pendingGroupName;
        @Override public Inventory getInventory() { return inv; }
    }

    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    /**
     * Builds a 54-slot warp list of 45 content slots plus a navigation row, with zone headers
     * inserted between groups of warps.
     */
    public void openWarps(Player viewer, int page) {
        List<WarpManager.Warp> all = plugin.getWarpManager() == null
                ? List.of() : plugin.getWarpManager().listWarps();
        // Group warps by zone for display
        List<Object> displayItems = new ArrayList<>();
        String currentZone = null;
        for (var w : all) {
            // Null and empty zone names both collapse to "" so they share one "(Unassigned)"
            // header. Headers are emitted on each change of zone, so warps from one zone split
            // apart in the list produce repeated headers.
            String zone = (w.zoneName() != null && !w.zoneName().isEmpty()) ? w.zoneName() : "";
            if (!zone.equals(currentZone)) {
                currentZone = zone;
                displayItems.add(zone.isEmpty() ? "(Unassigned)" : zone); // zone header
            }
            displayItems.add(w);
        }
        // 45 content slots per page; the last row is the nav bar
        int totalPages = Math.max(1, (displayItems.size() + 45 - 1) / 45);
        // Clamps the requested page into range; with an empty list totalPages is 1, so any page
        // becomes 0.
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.WARPS;
        h.page = page;
        h.inv = Bukkit.createInventory(h, 54,
                ChatColor.DARK_AQUA + "Warps  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");

        // Stays "" when there is no network manager, which makes every warp local.
        String localNode = "";
        NetworkManager nm = plugin.getNetworkManager();
        if (nm != null) localNode = nm.getNodeId();

        int start = page * 45;
        int end = Math.min(start + 45, displayItems.size());
        for (int slot = 0; slot < 45; slot++) {
            int idx = start + slot;
            if (idx >= end) { h.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " ")); continue; }
            Object item = displayItems.get(idx);
            // Zone headers get no slot action, so clicking one does nothing.
            if (item instanceof String zoneName) {
                // Zone header row
                h.inv.setItem(slot, button(Material.LIME_STAINED_GLASS_PANE,
                        "" + ChatColor.GREEN + "══ " + zoneName + " ══"));
                continue;
            }
            WarpManager.Warp w = (WarpManager.Warp) item;
            // A warp counts as remote only when both its node id and the local node id are
            // non-empty and differ; if either is blank it is treated as local.
            boolean remote = !w.nodeId().isEmpty() && !localNode.isEmpty() && !w.nodeId().equals(localNode);
            String displayName = (w.zoneName() != null && !w.zoneName().isEmpty())
                    ? ChatColor.GREEN + "[" + w.zoneName() + "] " + ChatColor.AQUA + w.name()
                    : ChatColor.AQUA + w.name();
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + w.world());
            lore.add(ChatColor.GRAY + "Coords: " + ChatColor.WHITE + Math.round(w.x()) + ", " + Math.round(w.y()) + ", " + Math.round(w.z()));
            if (remote) {
                String nodeLabel = w.nodeId();
                // Shows the peer's region instead of its raw node id when a matching peer is
                // known; otherwise the node id is shown.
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
            // The action key uses the warp name only, so it must be unique enough for the click
            // handler to resolve.
            h.slotActions.put(slot, "warp:" + w.name());
        }
        drawNavRow(h, page, totalPages, Screen.WARPS);
        // Replaces any earlier holder for this viewer, so clicks are always resolved against the
        // most recently opened screen.
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /**
     * Shows every online player except the viewer as a /tpa target, 45 per page.
     */
    public void openTpa(Player viewer, int page) {
        // List online players (excluding viewer)
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        // The viewer is compared by UUID and removed so they cannot pick themselves.
        online.removeIf(p -> p.getUniqueId().equals(viewer.getUniqueId()));
        int totalPages = Math.max(1, (online.size() + 45 - 1) / 45);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.TPA;
        h.page = page;
        h.inv = Bukkit.createInventory(h, 54,
                ChatColor.DARK_AQUA + "Pick a player  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");

        int start = page * 45;
        int end = Math.min(start + 45, online.size());
        for (int slot = 0; slot < 45; slot++) {
            int idx = start + slot;
            if (idx >= end) { h.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " ")); continue; }
            Player candidate = online.get(idx);
            h.inv.setItem(slot, skull(candidate,
                    ChatColor.AQUA + candidate.getName(),
                    ChatColor.GRAY + "Click to send a /tpa request"));
            // Stores the name rather than the Player, so a player who leaves before the click is
            // resolved by name at click time.
            h.slotActions.put(slot, "tpa:" + candidate.getName());
        }
        drawNavRow(h, page, totalPages, Screen.TPA);
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /**
     * Like the tpa picker, but reserves the top row for accept and deny buttons when the viewer
     * has an incoming trade request.
     */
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
                // The banner shows only if the sender is still online; a pending request from
                // someone who left is ignored here.
                hasIncoming = pendingSenderPlayer != null && pendingSenderPlayer.isOnline();
            }
        }

        // If there's an incoming request, reserve top row for it
        int contentStart = hasIncoming ? 9 : 0;
        // With a request banner only 36 player slots remain per page, so 40 candidates need 2
        // pages instead of 1.
        int contentSlots = 45 - contentStart; // remove incoming row from content area
        int totalPages = Math.max(1, (online.size() + contentSlots - 1) / contentSlots);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.TRADE;
        h.page = page;
        h.inv = Bukkit.createInventory(h, 54,
                ChatColor.DARK_AQUA + "Trade with…  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");

        // Top row: incoming trade request banner (if any)
        if (hasIncoming) {
            // Slot 0 shows the sender's head with no action; only slots 1 and 2 respond to clicks.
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
            // Content slots are offset past the banner row, so slot actions use the absolute
            // inventory slot, not the list index.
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

}
