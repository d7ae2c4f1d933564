package com.cyririo.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TeleportMenuGUI implements Listener, CommandExecutor {

    /* ========================================================================
     * INNER HOLDER + ENUMS
     * ======================================================================== */

    private enum Screen {
        MAIN, WARPS, HOMES, HOMES_CONFIRM_DELETE, TPA, TRADE, HOWTO, PLAYER_SHOPS,
        SHOPS_BY_OWNER_LIST, SHOPS_BY_ITEM_LIST, SHOPS_ANVIL_SEARCH,
        GROUPS_MAIN, GROUPS_INVITES, GROUPS_BROWSE, GROUPS_INVITE_PICKER,
        GROUPS_MEMBER_ACTIONS, GROUPS_CONFIRM_DISBAND, GROUPS_CONFIRM_LEAVE,
        GROUPS_CONFIRM_KICK, GROUPS_ANVIL_CREATE,
        TPA_PENDING, ECONOMY, PAY_PICKER
    }

    /** Sort modes for the Shops pane. */
    public enum ShopSort {
        CHEAPEST("Cheapest first"),
        NEWEST("Newest first"),
        BY_OWNER("Group by owner"),
        BY_ITEM("Group by item");
        public final String label;
        ShopSort(String label) { this.label = label; }
        /**
         * Wraps around, so BY_ITEM cycles back to CHEAPEST; the order of the constants is the
         * cycle order.
         */
        public ShopSort next() { ShopSort[] all = values(); return all[(ordinal() + 1) % all.length]; }
    }

    /**
     * Used as the inventory's holder, so an open menu can be recognised and its screen, page,
     * sort, filters and per-slot actions read back from the inventory itself.
     */
    private static final class Holder implements InventoryHolder {
        Inventory inv;
        Screen screen;
        int page;
        /**
         * New holders start on the cheapest-first sort until a pane sets one explicitly.
         */
        ShopSort shopSort = ShopSort.CHEAPEST;
        String shopOwnerFilter;
        String shopItemFilter;
        /** What the anvil prompt is currently collecting input for. */
        AnvilMode anvilMode = AnvilMode.OWNER;
        /** Sort to return to after the anvil prompt. */
        ShopSort returnSort = ShopSort.CHEAPEST;
        String returnOwnerFilter;
        String returnItemFilter;
        /**
         * Maps a slot number to an action key. Slots with no entry do nothing when clicked.
         */
        final Map<Integer, String> slotActions = new HashMap<>();
        /** Last clicked slot. */
        int lastClickedSlot = -1;
        /** True when the click included a shift modifier. */
        boolean shiftClick;
        /** Slot → shop data map for chest shop rendering. */
        final Map<Integer, Map<String, Object>> slotShopData = new HashMap<>();
        /** Home pending deletion confirmation. */
        String pendingDeleteHomeName;
        /** Group context for group screens. */
        String groupContext = "group";
        /** Member UUID + name pending action. */
        String pendingMemberName;
        String pendingMemberUuid;
        String pendingGroupName;

        @Override public Inventory getInventory() { return inv; }
    }

    private final NovaSyncPlugin plugin;
    /**
     * Holds one holder per viewer. Each open replaces the viewer's previous entry.
     */
    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    public void openHowTo(Player viewer) {
        Holder h = new Holder();
        h.screen = Screen.HOWTO;
        h.page   = 0;
        h.inv    = Bukkit.createInventory(h, 54, ChatColor.DARK_AQUA + "How to Play");
        // Every slot starts as filler, and the info tiles then overwrite selected slots. Any slot
        // not set later stays as a blank pane.
        for (int s = 0; s < 54; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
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
        // Both voice tiles share one action key, so either click gives the same result.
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
        // The bottom row is refilled before the buttons are placed, so only Back at 45 and Close
        // at 49 stand out.
        for (int s = 45; s < 54; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back", ChatColor.GRAY + "Return to the main menu"));
        h.slotActions.put(45, "back");
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");
        // The holder is registered before the inventory opens, so that any event fired by opening
        // it already finds this viewer's state.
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
        DatabaseManager db = plugin.getDatabaseManager();
        // With no database manager the pane still opens, filled with empty-slot panes.
        List<Map<String, Object>> rows = db == null ? List.of() : db.listAllPlayerShops();
        // Apply filter.
        if (ownerFilter != null && !ownerFilter.isBlank()) {
            String needle = ownerFilter.trim().toLowerCase(Locale.ROOT);
            List<Map<String, Object>> filtered = new ArrayList<>();
            for (Map<String, Object> r : rows) {
                // getOrDefault only covers an absent key. A key mapped to null yields the text
                // "null", which a needle such as "nu" would match.
                String owner = String.valueOf(r.getOrDefault("owner_name", "")).toLowerCase(Locale.ROOT);
                if (owner.contains(needle)) filtered.add(r);
            }
            rows = filtered;
        }
        if (itemFilter != null && !itemFilter.isBlank()) {
            // Spaces become underscores so typed names line up with lower-cased Material names.
            // "diamond pick" becomes "diamond_pick" and matches "diamond_pickaxe".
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
            // Sorts a fresh copy because rows can still be the immutable List.of() when there is
            // no database.
            rows = new ArrayList<>(rows);
            // A listing without a price key sorts as 0.0, so it lands at the front. A non-numeric
            // price value throws a ClassCastException here.
            rows.sort((a, b) -> Double.compare(
                ((Number) a.getOrDefault("price", 0.0)).doubleValue(),
                ((Number) b.getOrDefault("price", 0.0)).doubleValue()));
        }
        // Page count comes from the final filtered list.
        final int SHOPS_PAGE_SIZE = 45;
        // Ceiling division with a floor of one page. 0 rows gives 1 page, 45 rows give 1, and 46
        // rows give 2, so an empty result still opens a single page of filler.
        int totalPages = Math.max(1, (rows.size() + SHOPS_PAGE_SIZE - 1) / SHOPS_PAGE_SIZE);
        // Clamps an out-of-range request onto the last valid page. Asking for page 7 of a 2-page
        // result shows page index 1, and a negative page shows page 0.
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = new Holder();
        h.screen = Screen.PLAYER_SHOPS;
        h.page = page;
        // The sort and filters are stored so that later navigation can rebuild this same view.
        h.shopSort = sort;
        h.shopOwnerFilter = ownerFilter;
        h.shopItemFilter = itemFilter;

        StringBuilder titleFilter = new StringBuilder();
        if (ownerFilter != null && !ownerFilter.isBlank()) titleFilter.append(ChatColor.GOLD).append(" [@").append(ownerFilter).append("]");
        if (itemFilter != null && !itemFilter.isBlank()) titleFilter.append(ChatColor.GOLD).append(" [#").append(itemFilter).append("]");
        // The title shows the page 1-based, for example "(1/3)" for page index 0.
        h.inv = Bukkit.createInventory(h, 54, ChatColor.DARK_AQUA + "Player Shops" + titleFilter
            + "  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");

        int start = page * SHOPS_PAGE_SIZE;
        int end   = Math.min(start + SHOPS_PAGE_SIZE, rows.size());
        // Listings fill slots 0–44 only. Slots 45–53 are left for the navigation row drawn
        // afterwards.
        for (int slot = 0; slot < SHOPS_PAGE_SIZE; slot++) {
            int idx = start + slot;
            // Slots past the last listing get a filler pane and no slot action, so clicking them
            // does nothing.
            if (idx >= end) {
                h.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " "));
                continue;
            }
            Map<String, Object> r = rows.get(idx);
            h.inv.setItem(slot, renderShopTile(r));
            h.slotActions.put(slot, "shop");
            // slotShopData and slotActions share the same slot keys, so a "shop" click can look up
            // its listing row by slot.
            h.slotShopData.put(slot, r);
        }
        drawShopsNavRow(h, page, totalPages);
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    /** Build the ItemStack that represents one chest-shop listing in the Shops pane. */
    private static ItemStack renderShopTile(Map<String, Object> r) {
        String materialName = String.valueOf(r.getOrDefault("material", "STONE"));
        Material mat;
        // matchMaterial returns null for unknown names. Both that null and any thrown exception
        // fall back to STONE, so a bad row still gets a tile.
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

        // The stack amount is clamped to 1–64, the range an ItemStack can show. The display name
        // still uses the raw quantity, so a 128-item listing shows "128×" on a 64-item icon.
        ItemStack stack = new ItemStack(mat, Math.max(1, Math.min(qty, 64)));
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // Any kind other than "sell", in any case, is shown as Buying, including the "buy"
            // default used when the key is absent.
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
        boolean cap = true;
        for (char c : s.toCharArray()) {
            sb.append(cap ? Character.toUpperCase(c) : c);
            // A letter is capitalised only when it comes first or follows a space, so "diamond
            // pickaxe" becomes "Diamond Pickaxe".
            cap = c == ' ';
        }
        return sb.toString();
    }

    /** Format a price as a short string (12.5k, 5.0M, 12.50). */
    private static String formatPrice(double p) {
        // Thresholds run from largest to smallest. 5,000,000 gives "5.0M", 12,500 gives "12.5k",
        // and 9,999 gives "9999.00". Values from 1,000 to 9,999 keep full precision instead of
        // using "k".
        if (p >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", p / 1_000_000);
        if (p >= 10_000)    return String.format(Locale.ROOT, "%.1fk", p / 1_000);
        return String.format(Locale.ROOT, "%.2f", p);
    }

}
