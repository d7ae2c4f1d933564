/*
 * Builds a 27-slot chest menu that lets a player buy a fixed quantity of one material from another
 * player's sell-shop, described by a row map of column values. open checks permission, shop kind
 * and that the shop's world is loaded, then fills the menu with info items and Buy/Cancel buttons,
 * records it in openByViewer and shows it. The click and drag handlers cancel interaction with
 * that menu, and a Buy click goes to executeBuy. executeBuy re-checks the chest, balance, stock
 * and space, withdraws, moves the items, pays the owner and logs the sale. Closing the menu drops
 * the viewer's entry only when the closed inventory is that exact menu.
 */
package com.cyririo.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shop Buy GUI — a 27-slot menu for buying from a player sell-shop.
 *
 * Slot layout: info=0,4,8  /  Buy=20  Price=22  Cancel=24
 */
public class ShopBuyGUI implements Listener {

    /**
     * Slot indices run 0..26 across three rows of nine, so 20, 22 and 24 sit in the bottom row at
     * columns 3, 5 and 7.
     */
    private static final int SIZE = 27;
    private static final int SLOT_OWNER_INFO = 0;
    private static final int SLOT_ITEM       = 4;
    private static final int SLOT_STOCK_INFO = 8;
    private static final int SLOT_BUY        = 20;
    private static final int SLOT_PRICE_INFO = 22;
    private static final int SLOT_CANCEL     = 24;

    /**
     * plugin is only used for its logger; economy supplies balances, formatting and the money
     * transfer; db receives the audit and ledger records after a sale.
     */
    private final NovaSyncPlugin plugin;
    private final EconomyManager economy;
    private final DatabaseManager db;

    /** viewer UUID -> the shop menu they have open. */
    private final Map<UUID, ShopHolder> openByViewer = new ConcurrentHashMap<>();

    public ShopBuyGUI(NovaSyncPlugin plugin, EconomyManager economy, DatabaseManager db) {
        this.plugin = plugin;
        this.economy = economy;
        this.db = db;
    }

    /**
     * Links a menu inventory to the shop row it was built from; the handlers compare holders by
     * identity, so each open creates its own instance.
     */
    private static final class ShopHolder implements InventoryHolder {
        Inventory inv;
        Map<String, Object> shopData;
        @Override public Inventory getInventory() { return inv; }
    }

    /** Open the buy GUI for a specific shop row. */
    public void open(Player viewer, Map<String, Object> shopData) {
        if (!viewer.hasPermission("nova.shop.buy.gui")) {
            viewer.sendMessage(Component.text("✗ You don't have permission to buy from shops.", NamedTextColor.RED));
            return;
        }
        // Missing values fall back to defaults: owner "?", kind "buy" (which the kind check below
        // rejects) and material STONE; num and dbl also fall back when the value is present but
        // not a Number.
        String owner = str(shopData, "owner_name", "?");
        String kind  = str(shopData, "kind", "buy");
        String matName = str(shopData, "material", "STONE");
        int qty      = num(shopData, "quantity", 1);
        double price = dbl(shopData, "price", 0.0);
        String worldName = str(shopData, "world", "");

        // An unknown material name is shown as stone here, but executeBuy refuses the same name
        // with "Unknown item type.", so such a shop opens but never sells.
        Material mat = Material.matchMaterial(matName);
        if (mat == null) mat = Material.STONE;

        // Only rows whose kind equals "sell", ignoring case, can be bought from in this menu.
        if (!"sell".equalsIgnoreCase(kind)) {
            viewer.sendMessage(Component.text("✗ This shop buys items from players — you need to visit the sign in-game to sell to it.", NamedTextColor.RED));
            return;
        }

        // Need the shop's world loaded so we can access the chest; chests on
        // another server can't be reached from here.
        World w = Bukkit.getWorld(worldName);
        if (w == null) {
            viewer.sendMessage(Component.text("✗ This shop is on another server. Use /server to go there first, then buy from the shop.", NamedTextColor.YELLOW));
            return;
        }

        String prettyItem = prettyMaterial(mat);
        // The holder is created first so createInventory can be given it as owner, and the
        // inventory is then stored back on it for getInventory.
        ShopHolder h = new ShopHolder();
        h.shopData = shopData;
        h.inv = Bukkit.createInventory(h, SIZE,
            ChatColor.DARK_GREEN + "Buy from " + ChatColor.WHITE + owner + "'s Shop");

        // Fill background with glass panes.
        ItemStack filler = filler(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Every slot gets the same filler first; the setItem calls below overwrite the six used
        // slots.
        for (int i = 0; i < SIZE; i++) h.inv.setItem(i, filler);

        // Owner info head (slot 0).
        ItemStack ownerItem = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta ownerMeta = ownerItem.getItemMeta();
        ownerMeta.setDisplayName(ChatColor.AQUA + "Shop Owner: " + ChatColor.WHITE + owner);
        List<String> ownerLore = new ArrayList<>();
        ownerLore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + worldName);
        ownerMeta.setLore(ownerLore);
        ownerItem.setItemMeta(ownerMeta);
        h.inv.setItem(SLOT_OWNER_INFO, ownerItem);

        // Item display (slot 4) — show the actual material stack at the shop qty.
        ItemStack displayItem = new ItemStack(mat, qty);
        ItemMeta displayMeta = displayItem.getItemMeta();
        displayMeta.setDisplayName(ChatColor.YELLOW + String.valueOf(qty) + "× " + prettyItem);
        List<String> displayLore = new ArrayList<>();
        displayLore.add(ChatColor.GRAY + "Price: " + ChatColor.GOLD + economy.formatAmount(price));
        displayLore.add(ChatColor.GRAY + "Sold by: " + ChatColor.WHITE + owner);
        displayMeta.setLore(displayLore);
        displayItem.setItemMeta(displayMeta);
        h.inv.setItem(SLOT_ITEM, displayItem);

        // Stock info (slot 8).
        int stock = getChestStock(shopData, mat);
        ItemStack stockItem = new ItemStack(Material.PAPER);
        ItemMeta stockMeta = stockItem.getItemMeta();
        stockMeta.setDisplayName(ChatColor.AQUA + "Stock");
        List<String> stockLore = new ArrayList<>();
        stockLore.add(stock >= qty
            ? ChatColor.GREEN + String.valueOf(stock) + " available"
            : ChatColor.RED + String.valueOf(stock) + " available (need " + qty + ")");
        stockMeta.setLore(stockLore);
        stockItem.setItemMeta(stockMeta);
        h.inv.setItem(SLOT_STOCK_INFO, stockItem);

        // Buy button (slot 20, green).
        ItemStack buyBtn = new ItemStack(Material.LIME_CONCRETE);
        ItemMeta buyMeta = buyBtn.getItemMeta();
        buyMeta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "Buy");
        List<String> buyLore = new ArrayList<>();
        buyLore.add(ChatColor.GRAY + "Click to buy " + ChatColor.WHITE + qty + "× " + prettyItem);
        buyLore.add(ChatColor.GRAY + "for " + ChatColor.GOLD + economy.formatAmount(price));
        // Also a snapshot taken at open time; executeBuy checks the balance again before charging.
        double bal = economy.getBalance(viewer.getUniqueId());
        buyLore.add("");
        buyLore.add(ChatColor.GRAY + "Your balance: " + ChatColor.GOLD + economy.formatAmount(bal));
        buyMeta.setLore(buyLore);
        buyBtn.setItemMeta(buyMeta);
        h.inv.setItem(SLOT_BUY, buyBtn);

        // Price display (slot 22, gold ingot).
        ItemStack priceItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta priceMeta = priceItem.getItemMeta();
        priceMeta.setDisplayName(ChatColor.GOLD + "Price: " + economy.formatAmount(price));
        List<String> priceLore = new ArrayList<>();
        priceLore.add(ChatColor.GRAY + "Per transaction: " + ChatColor.WHITE + qty + "× " + prettyItem);
        priceMeta.setLore(priceLore);
        priceItem.setItemMeta(priceMeta);
        h.inv.setItem(SLOT_PRICE_INFO, priceItem);

        // Cancel button (slot 24, red).
        ItemStack cancelBtn = new ItemStack(Material.RED_CONCRETE);
        ItemMeta cancelMeta = cancelBtn.getItemMeta();
        cancelMeta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Cancel");
        List<String> cancelLore = new ArrayList<>();
        cancelLore.add(ChatColor.GRAY + "Close this menu");
        cancelMeta.setLore(cancelLore);
        cancelBtn.setItemMeta(cancelMeta);
        h.inv.setItem(SLOT_CANCEL, cancelBtn);

        // Any earlier entry for this viewer is replaced before the new menu opens; a close event
        // for the previous menu then carries the old holder, so the conditional remove in onClose
        // leaves this new entry in place.
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    // ============================================================
    // Click handler
    // ============================================================
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        // A click counts only if the player has a recorded menu and the clicked view's holder is
        // that very holder instance.
        if (!(e.getWhoClicked() instanceof Player viewer)) return;
        ShopHolder h = openByViewer.get(viewer.getUniqueId());
        if (h == null) return;
        if (e.getInventory().getHolder() != h) return;

        // Cancelling comes before the slot range check, so clicks in the player's own inventory
        // below, such as shift-clicks, are cancelled too while the menu is open.
        e.setCancelled(true); // players never modify our menu

        int slot = e.getRawSlot();
        // Raw slots 0..26 belong to the menu; clicks outside the window give a negative raw slot
        // and player-inventory slots start at 27, and both are ignored here.
        if (slot < 0 || slot >= SIZE) return;

        // Only Buy and Cancel act; info and filler slots do nothing beyond the cancel above.
        if (slot == SLOT_BUY) {
            executeBuy(viewer, h.shopData);
        } else if (slot == SLOT_CANCEL) {
            viewer.closeInventory();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        // Drags are cancelled whenever this menu is the open view, even if the drag only covers
        // the player's own slots.
        if (!(e.getWhoClicked() instanceof Player viewer)) return;
        ShopHolder h = openByViewer.get(viewer.getUniqueId());
        if (h == null) return;
        if (e.getInventory().getHolder() != h) return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        // Only the close of this player's buy screen drops the entry (the Cancel button, a successful
        // purchase), not the close of the menu the screen was opened over.
        openByViewer.remove(p.getUniqueId(), e.getInventory().getHolder());
    }

    // ============================================================
    // Buy logic — re-verifies owner, world, chest, balance, stock and
    // inventory space on every click before moving money and items.
    // ============================================================
    private void executeBuy(Player customer, Map<String, Object> shopData) {
        // Values come from the same row map captured when the menu opened; only the world, chest
        // and balances are read fresh.
        String owner = str(shopData, "owner_name", "?");
        String ownerUuidStr = str(shopData, "owner_uuid", "");
        String matName = str(shopData, "material", "STONE");
        int qty        = num(shopData, "quantity", 1);
        double price   = dbl(shopData, "price", 0.0);
        // The default 0 is an int literal, so the int overload of num is chosen and its result
        // widened to long.
        long shopId    = num(shopData, "id", 0);
        String worldName = str(shopData, "world", "");
        int cx = num(shopData, "chest_x", 0);
        int cy = num(shopData, "chest_y", 0);
        int cz = num(shopData, "chest_z", 0);

        // Unlike open, there is no STONE fallback, so an unmatched name stops the purchase.
        Material mat = Material.matchMaterial(matName);
        if (mat == null) { sendError(customer, "Unknown item type."); return; }

        UUID ownerUuid;
        // A malformed owner UUID ends the purchase before any world or money access.
        try { ownerUuid = UUID.fromString(ownerUuidStr); }
        catch (IllegalArgumentException ex) { sendError(customer, "Invalid shop owner data."); return; }

        if (customer.getUniqueId().equals(ownerUuid)) {
            sendError(customer, "You can't buy from your own shop.");
            return;
        }

        World w = Bukkit.getWorld(worldName);
        if (w == null) {
            customer.sendMessage(Component.text("✗ This shop is on another server. Use /server to go there first.", NamedTextColor.YELLOW));
            customer.playSound(customer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
            return;
        }

        Block chestBlock = w.getBlockAt(cx, cy, cz);
        // The block must currently be some Container; if it was broken or replaced, the purchase
        // stops.
        if (!(chestBlock.getState() instanceof Container container)) {
            sendError(customer, "Shop chest not found — it may have been removed.");
            return;
        }
        Inventory chestInv = container.getInventory();

        // This early balance check gives a clear message; the withdraw result is still checked
        // below because the balance can change in between.
        double bal = economy.getBalance(customer.getUniqueId());
        if (bal < price) {
            sendError(customer, "You need " + economy.formatAmount(price) + " — you have " + economy.formatAmount(bal) + ".");
            return;
        }

        // Stock counts every stack whose type matches, whatever its name or other meta.
        int stock = countMaterial(chestInv, mat);
        if (stock < qty) {
            sendError(customer, "Shop is out of stock (" + stock + "/" + qty + ").");
            return;
        }

        PlayerInventory inv = customer.getInventory();
        // Passes if there is any empty slot or the existing stacks of this material have room for
        // qty; with one empty slot and qty 128 it passes, and the overflow is dropped below.
        if (inv.firstEmpty() == -1 && !canStack(inv, mat, qty)) {
            sendError(customer, "Your inventory is full.");
            return;
        }

        // Charge first, then move the items; if the charge fails nothing
        // has left the chest yet.
        if (!economy.withdraw(customer.getUniqueId(), customer.getName(), price)) {
            sendError(customer, "Purchase failed — insufficient funds.");
            return;
        }

        // takeMaterial returns copies of what it removed, so adding them to the player does not
        // share objects with the chest.
        List<ItemStack> takenStacks = takeMaterial(chestInv, mat, qty);
        for (ItemStack stack : takenStacks) {
            // addItem returns what did not fit, and those stacks are dropped at the customer's
            // feet so nothing vanishes.
            Map<Integer, ItemStack> leftover = inv.addItem(stack);
            for (ItemStack l : leftover.values()) {
                if (l != null && !l.getType().isAir())
                    customer.getWorld().dropItemNaturally(customer.getLocation(), l);
            }
        }
        // The owner is paid only after the items have moved; the deposit's return value is not
        // checked.
        economy.deposit(ownerUuid, owner, price);
        customer.updateInventory();

        String prettyItem = prettyMaterial(mat);
        customer.sendActionBar(Component.text("✓ Bought " + qty + "× " + prettyItem + " for " + economy.formatAmount(price), NamedTextColor.GREEN));
        customer.playSound(customer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f);
        // Closing fires onClose, which removes this viewer's entry because the closed holder
        // matches.
        customer.closeInventory();

        plugin.getLogger().info("[Shop] " + customer.getName() + " bought " + qty + "× " + mat.name().toLowerCase() + " from " + owner + " for " + economy.formatAmount(price) + " via GUI");
        // Both records are JSON built by string concatenation; the price is appended as Java's
        // double text, for example 12.5.
        db.logAudit(customer.getName(), "player_shop_buy_gui", mat.name().toLowerCase() + "×" + qty,
                "{\"price\":" + price + ",\"shopId\":" + shopId + ",\"owner\":\"" + owner + "\"}", null);
        String details = "{\"material\":\"" + mat.name().toLowerCase() + "\",\"qty\":" + qty + ",\"shopId\":" + shopId + ",\"via\":\"gui\"}";
        db.recordLedger("player_shop_buy", customer.getUniqueId().toString(), customer.getName(),
                ownerUuidStr, owner, price, "transfer", details);
    }

    /**
     * Errors go to the action bar with a low bass note instead of chat.
     */
    private void sendError(Player p, String msg) {
        p.sendActionBar(Component.text("✗ " + msg, NamedTextColor.RED));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
    }

    // ============================================================
    // Chest and inventory helpers
    // ============================================================
    private int getChestStock(Map<String, Object> shopData, Material mat) {
        // Returns 0 when the world is not loaded or the block is no longer a container, so the
        // stock line reads 0 rather than failing.
        String worldName = str(shopData, "world", "");
        int cx = num(shopData, "chest_x", 0);
        int cy = num(shopData, "chest_y", 0);
        int cz = num(shopData, "chest_z", 0);
        World w = Bukkit.getWorld(worldName);
        if (w == null) return 0;
        Block b = w.getBlockAt(cx, cy, cz);
        if (b.getState() instanceof Container c) return countMaterial(c.getInventory(), mat);
        return 0;
    }

    private static int countMaterial(Inventory inv, Material mat) {
        int total = 0;
        for (ItemStack s : inv.getContents()) {
            // Empty slots show up as null entries in getContents and are skipped.
            if (s != null && s.getType() == mat) total += s.getAmount();
        }
        return total;
    }

    /**
     * Sums the free room in partial stacks of the material and ignores empty slots, which the
     * caller checks separately. For example, qty 10 with stacks of 60 and 58 (max 64) gives
     * 10-4=6, then 6-6=0, which returns true.
     */
    private static boolean canStack(Inventory inv, Material mat, int qty) {
        int remaining = qty;
        for (ItemStack s : inv.getContents()) {
            if (s == null || s.getType() != mat) continue;
            int space = s.getMaxStackSize() - s.getAmount();
            remaining -= space;
            if (remaining <= 0) return true;
        }
        // Reached when the stacks run out; true only if qty was zero or less from the start.
        return remaining <= 0;
    }

    /**
     * Walks the slots in order, taking whole stacks (cloned, slot cleared) until the last one
     * needed, which is split. For example, qty 20 over stacks 16 and 64 takes 16 whole, then 4
     * from the second, leaving 60. The edited array is written back with setContents so the chest
     * reflects every change.
     */
    private static List<ItemStack> takeMaterial(Inventory inv, Material mat, int qty) {
        int remaining = qty;
        ItemStack[] contents = inv.getContents();
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack s = contents[i];
            if (s == null || s.getType() != mat) continue;
            int take = Math.min(remaining, s.getAmount());
            if (take >= s.getAmount()) {
                out.add(s.clone());
                contents[i] = null;
            } else {
                ItemStack split = s.clone();
                split.setAmount(take);
                out.add(split);
                s.setAmount(s.getAmount() - take);
            }
            remaining -= take;
        }
        inv.setContents(contents);
        return out;
    }

    private static ItemStack filler(Material mat, String name) {
        // Builds a plain item of the given material whose display name is replaced by name; the
        // menu uses it as background so the panes carry a blank label.
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    private static String prettyMaterial(Material mat) {
        // Turns an enum name into readable text, for example DIAMOND_SWORD into "Diamond sword";
        // only the first letter is capitalised.
        String lc = mat.name().toLowerCase().replace('_', ' ');
        if (lc.isEmpty()) return lc;
        return Character.toUpperCase(lc.charAt(0)) + lc.substring(1);
    }

    // ---- Shop row value helpers ----
    private static String str(Map<String, Object> m, String key, String def) {
        // String.valueOf turns non-string values such as numbers into their text form; only a
        // missing or null value gives the default.
        Object v = m.get(key);
        return v != null ? String.valueOf(v) : def;
    }
    private static int num(Map<String, Object> m, String key, int def) {
        // Non-Number values, numeric strings included, give the default; doubles are truncated by
        // intValue, so 2.9 becomes 2.
        Object v = m.get(key);
        return v instanceof Number n ? n.intValue() : def;
    }
    private static double dbl(Map<String, Object> m, String key, double def) {
        // Same rule as num: any Number is widened to double, anything else gives the default.
        Object v = m.get(key);
        return v instanceof Number n ? n.doubleValue() : def;
    }
    private static long num(Map<String, Object> m, String key, long def) {
        // This overload is chosen only when the default argument is a long; it keeps the full long
        // range of the value.
        Object v = m.get(key);
        return v instanceof Number n ? n.longValue() : def;
    }
}
