/*
 * Runs a paged chest-style shop: /shop reads the item list from config, builds one 54-slot
 * inventory per viewer and records it in openByViewer, and the click listener turns clicks on that
 * view into navigation, info messages or purchases. Each open or page change re-reads config
 * through loadItems, so config edits show up on the next open after a reload. A purchase checks a
 * short per-player cooldown, then the balance, then inventory space, and only then withdraws
 * coins. After the withdrawal it hands over the items, writes ledger and audit rows and refreshes
 * the balance tile in the still-open view.
 */
package com.cyririo.sync;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GuiShopManager.java
 *
 * /shop opens a paginated 54-slot grid populated from a config-defined
 * item list.
 *
 * - Left-click an item        → buy one lot (deduct coins, give items)
 * - Shift-click an item       → buy 8 lots
 * - Right-click               → show enchantments + lore
 * - Bottom row                → page navigation, help, balance, back to /menu, close
 *
 * Config keys (all under economy.):
 *   gui-shop:
 *     enabled: true
 *     title: "&6&lNovaShop"
 *     items:
 *       - material: DIAMOND_SWORD
 *         amount: 1
 *         price: 500.0
 *         name: "&b&lFangblade"
 *         lore: ["&7Sharper", "&7than regular swords."]
 *         enchants: {SHARPNESS: 5, UNBREAKING: 3}
 *       - material: ELYTRA
 *         price: 2500.0
 */
public class GuiShopManager implements Listener, CommandExecutor {

    /**
     * Slot layout of the double-chest view: slots 0-44 hold shop items and 45-53 form the control
     * row; the named slots must stay inside 45-53 or onClick will read them as item slots.
     */
    private static final int SIZE            = 54;
    private static final int NAV_ROW_START   = 45; // bottom row
    private static final int PREV_SLOT       = 45;
    private static final int BALANCE_SLOT    = 49;
    private static final int HELP_SLOT       = 46;
    private static final int BACK_TO_MENU_SLOT = 48;
    private static final int CLOSE_SLOT      = 52;
    private static final int NEXT_SLOT       = 53;
    /**
     * Items shown per page; it is also the divisor for page count and the offset of each page's
     * first item.
     */
    private static final int PAGE_PAYLOAD    = 45; // top 5 rows

    /**
     * Minimum gap between two purchase attempts by one player; clicks inside the window are
     * dropped silently.
     */
    private static final long BUY_COOLDOWN_MS = 150L;

    // ─── Fields ───────────────────────────────────────────────────────
    private final NovaSyncPlugin           plugin;
    private final DatabaseManager          db;
    private final EconomyManager           economy;
    /**
     * Viewer UUID to the view they currently have open; onClick only handles players present here,
     * and onClose removes the entry.
     */
    private final Map<UUID, Holder>        openByViewer = new ConcurrentHashMap<>();
    /**
     * Time of each player's last accepted purchase attempt, set before funds are checked, so a
     * failed attempt also starts the cooldown.
     */
    private final Map<UUID, Long>          lastBuyMs    = new ConcurrentHashMap<>();

    public GuiShopManager(NovaSyncPlugin plugin, DatabaseManager db, EconomyManager economy) {
        this.plugin  = plugin;
        this.db      = db;
        this.economy = economy;
    }

    // ─── Inventory holder carrying view state ──────────────────────────
    private static final class Holder implements InventoryHolder {
        /**
         * Set right after construction because createInventory needs the holder first.
         */
        Inventory inv;
        int page = 0;
        /**
         * Filled by populatePage for payload slots only; filler and control slots have no entry,
         * so lookups there give null.
         */
        final Map<Integer, ShopItem> slotItem = new HashMap<>(); // slot → ShopItem
        /**
         * Total count of configured items, kept alongside the page data when the view opens.
         */
        int totalItems = 0;
        /**
         * At least 1; the next button and next-page clicks compare page against totalPages - 1.
         */
        int totalPages = 1;
        public Inventory getInventory() { return inv; }
    }

    // ─── Item descriptor ───────────────────────────────────────────────
    private static final class ShopItem {
        /**
         * One configured offer: a purchase of one lot gives amount items and costs price.
         */
        final Material material;
        final int amount;
        final double price;
        final String displayName;     // optional pretty name (legacy colour codes)
        final List<String> lore;       // optional lore lines
        /**
         * Keys are lower-cased by loadItems and levels are at least 1.
         */
        final java.util.Map<String, Integer> enchants; // enchant name → level
        // Firework flight power (0-3, 0 = unset). Only applies when material == FIREWORK_ROCKET.
        final int fireworkPower;
        /**
         * Built only by loadItems, which has already clamped amount to 1-64, price to above zero
         * and fp to 0-3.
         */
        ShopItem(Material m, int a, double p, String dn,
                 List<String> l, java.util.Map<String,Integer> e, int fp) {
            this.material = m; this.amount = a; this.price = p;
            this.displayName = dn; this.lore = l; this.enchants = e; this.fireworkPower = fp;
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  /shop — open the shop; /shop reload — admin config reload
    // ══════════════════════════════════════════════════════════════════
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The reload branch comes before the player check, so the console can reload too; it
        // re-reads config and leaves open views as they are.
        if (args.length > 0 && "reload".equalsIgnoreCase(args[0])) {
            if (!sender.hasPermission("nova.admin")) {
                sender.sendMessage(ChatColor.RED + "nova.admin required.");
                return true;
            }
            plugin.reloadConfig();
            sender.sendMessage(ChatColor.GREEN + "✓ /shop config reloaded.");
            return true;
        }
        // Opening needs a Player because the shop is an inventory view tied to a UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use /shop.");
            return true;
        }
        // The shop's own switch defaults to on when the key is missing; the economy switch is
        // checked separately after it.
        if (!plugin.getConfig().getBoolean("economy.gui-shop.enabled", true)) {
            player.sendMessage(ChatColor.RED + "The GUI shop is disabled on this server.");
            return true;
        }
        if (!economy.isEnabled()) {
            player.sendMessage(ChatColor.RED + "Economy is disabled on this server.");
            return true;
        }
        // Always starts on the first page; later pages are reached only through the navigation
        // slots.
        openShop(player, 0);
        return true;
    }

    // ══════════════════════════════════════════════════════════════════
    //  Open the shop for a player at a given page
    // ══════════════════════════════════════════════════════════════════
    public void openShop(Player player, int page) {
        // The item list is rebuilt from config on every open, including page turns, so item
        // indexes follow the current config order.
        List<ShopItem> all = loadItems();
        if (all.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "The shop is empty. Admin: add items under "
                    + ChatColor.AQUA + "economy.gui-shop.items" + ChatColor.YELLOW
                    + " in config.yml, then /shop reload.");
            return;
        }
        // Ceiling division that never gives zero; for example 46 items give (46 + 44) / 45 = 2
        // pages, and 45 items give 1.
        int totalPages = Math.max(1, (all.size() + PAGE_PAYLOAD - 1) / PAGE_PAYLOAD);
        // Clamps the requested page into range; asking for page 5 with 2 pages opens page index 1.
        page = Math.max(0, Math.min(page, totalPages - 1));

        // A fresh holder per open; the old view's holder stays distinct so onClose can tell them
        // apart.
        Holder holder = new Holder();
        holder.page = page;
        holder.totalItems = all.size();
        holder.totalPages = totalPages;

        String baseTitle = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("economy.gui-shop.title", "&6&lNovaShop"));
        String title = baseTitle + ChatColor.DARK_GRAY + "  (" + (page + 1) + "/" + totalPages + ")";
        // The title carries a 1-based page counter, for example "(2/2)" for page index 1.
        holder.inv = Bukkit.createInventory(holder, SIZE, title);

        populatePage(holder, all, player);
        // The mapping is stored before openInventory, so when the old view's close event fires,
        // the map already points at the new holder and the entry survives.
        openByViewer.put(player.getUniqueId(), holder);
        player.openInventory(holder.inv);
    }

    /**
     * Redraws every slot of the holder's inventory, so it can be called on a view that already
     * holds items.
     */
    private void populatePage(Holder holder, List<ShopItem> all, Player viewer) {
        holder.slotItem.clear();
        // Index range of items for this page; on page index 1 with 46 items, start is 45 and end
        // is min(90, 46) = 46, so only slot 0 gets an item.
        int start = holder.page * PAGE_PAYLOAD;
        int end   = Math.min(start + PAGE_PAYLOAD, all.size());

        // Fill payload slots (0..44) with shop items; unused slots get filler panes
        for (int slot = 0; slot < PAGE_PAYLOAD; slot++) {
            // Slot number maps directly to list offset from start, which is what lets onClick find
            // the item through slotItem.
            int idx = start + slot;
            if (idx >= end) {
                holder.inv.setItem(slot, filler(Material.GRAY_STAINED_GLASS_PANE, " "));
            } else {
                ShopItem item = all.get(idx);
                holder.inv.setItem(slot, renderShopItem(item));
                holder.slotItem.put(slot, item);
            }
        }

        // Bottom nav row
        for (int s = NAV_ROW_START; s < SIZE; s++) {
            holder.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        }
        // The lore shows the target page 1-based: from page index 1 the previous page is shown as
        // "Page 1 / N".
        if (holder.page > 0) {
            holder.inv.setItem(PREV_SLOT, nav(Material.ARROW, ChatColor.YELLOW + "← Previous page",
                    ChatColor.GRAY + "Page " + holder.page + " / " + holder.totalPages));
        } else {
            holder.inv.setItem(PREV_SLOT, filler(Material.GRAY_DYE, ChatColor.DARK_GRAY + "(first page)"));
        }
        // A null viewer shows a balance of 0 instead of looking one up.
        holder.inv.setItem(BALANCE_SLOT, nav(Material.GOLD_INGOT,
                ChatColor.GOLD + "Your balance",
                ChatColor.WHITE + economy.formatAmount(viewer != null ? economy.getBalance(viewer.getUniqueId()) : 0),
                "",
                ChatColor.GRAY + "Left-click an item → buy 1 stack",
                ChatColor.GRAY + "Shift-click → buy 8 stacks",
                ChatColor.GRAY + "Right-click → show full info"));
        holder.inv.setItem(HELP_SLOT, nav(Material.WRITABLE_BOOK,
                ChatColor.AQUA + "How to use the shop",
                ChatColor.GRAY + "Tiles show the qty + price.",
                ChatColor.GRAY + "Clicks deduct immediately — no",
                ChatColor.GRAY + "confirm dialog, so take care.",
                ChatColor.GRAY + "Sell items at any " + ChatColor.YELLOW + "[nova sell]",
                ChatColor.GRAY + "sign or in " + ChatColor.YELLOW + "[sell]" + ChatColor.GRAY + " player shops."));
        holder.inv.setItem(CLOSE_SLOT, nav(Material.BARRIER, ChatColor.RED + "Close"));
        holder.inv.setItem(BACK_TO_MENU_SLOT, nav(Material.OAK_DOOR, ChatColor.YELLOW + "← Back to /menu",
                ChatColor.GRAY + "Return to the player menu hub"));
        // The next arrow appears only before the last page, and its lore uses page + 2 for the
        // 1-based target page.
        if (holder.page < holder.totalPages - 1) {
            holder.inv.setItem(NEXT_SLOT, nav(Material.ARROW, ChatColor.YELLOW + "Next page →",
                    ChatColor.GRAY + "Page " + (holder.page + 2) + " / " + holder.totalPages));
        } else {
            holder.inv.setItem(NEXT_SLOT, filler(Material.GRAY_DYE, ChatColor.DARK_GRAY + "(last page)"));
        }
    }

    /**
     * Builds the display tile: the configured or generated name with the price appended, config
     * lore, an enchant summary line, the click hints and the real enchants and firework power.
     */
    private ItemStack renderShopItem(ShopItem item) {
        ItemStack stack = new ItemStack(item.material, item.amount);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // Without a configured name the tile reads like "1× Diamond Sword"; either way " —
            // price" is added after it.
            String name = item.displayName != null
                    ? ChatColor.translateAlternateColorCodes('&', item.displayName)
                    : ChatColor.AQUA + "" + item.amount + "× " + ChatColor.WHITE + prettyName(item.material);
            meta.setDisplayName(name + ChatColor.GRAY + " — " + ChatColor.YELLOW + economy.formatAmount(item.price));

            // Lore lines (config-provided)
            List<String> lore = new ArrayList<>();
            if (item.lore != null) {
                for (String l : item.lore) {
                    lore.add(ChatColor.translateAlternateColorCodes('&', l));
                }
            }
            // Enchant summary line built from config text, for example "sharpness 5, unbreaking
            // 3", independent of whether each key resolves to a real enchantment below.
            if (item.enchants != null && !item.enchants.isEmpty()) {
                StringBuilder eLine = new StringBuilder();
                boolean first = true;
                for (var e : item.enchants.entrySet()) {
                    if (!first) eLine.append(ChatColor.GRAY + ", ");
                    eLine.append(ChatColor.LIGHT_PURPLE).append(e.getKey()).append(" ").append(e.getValue());
                    first = false;
                }
                lore.add(eLine.toString());
            }
            // Click hints repeat the one-lot and eight-lot totals, computed the same way
            // attemptBuy computes them.
            lore.add(ChatColor.DARK_GRAY + "----------");
            lore.add(ChatColor.GREEN + "Left-click" + ChatColor.GRAY + " — buy "
                    + ChatColor.WHITE + item.amount + "×" + ChatColor.GRAY + " for "
                    + ChatColor.YELLOW + economy.formatAmount(item.price));
            // Shift-click price is plain multiplication, for example 500.0 × 8 = 4000.0 for 8
            // lots.
            lore.add(ChatColor.GREEN + "Shift-click" + ChatColor.GRAY + " — buy "
                    + ChatColor.WHITE + (item.amount * 8) + "×" + ChatColor.GRAY + " for "
                    + ChatColor.YELLOW + economy.formatAmount(item.price * 8));
            lore.add(ChatColor.GREEN + "Right-click" + ChatColor.GRAY + " — full info");

            meta.setLore(lore);
            stack.setItemMeta(meta);
        }

        // Apply the configured enchants to the displayed stack
        if (item.enchants != null) {
            // Enchant keys are looked up in the Minecraft namespace of the enchantment registry,
            // so "SHARPNESS" becomes minecraft:sharpness; unknown keys resolve to null and are
            // skipped.
            for (var e : item.enchants.entrySet()) {
                try {
                    NamespacedKey key = NamespacedKey.minecraft(
                            e.getKey().toLowerCase());
                    Enchantment ench = RegistryAccess.registryAccess()
                            .getRegistry(RegistryKey.ENCHANTMENT).get(key);
                    // Levels are clamped to 1-255 before applying, so a configured 0 or 1000
                    // becomes 1 or 255.
                    if (ench != null) {
                        // addUnsafeEnchantment bypasses max level (e.g. Sharpness 10)
                        stack.addUnsafeEnchantment(ench, Math.max(1, Math.min(255, e.getValue())));
                    }
                } catch (Throwable ignored) {}
            }
        }

        applyFireworkPower(stack, item);

        return stack;
    }

    /**
     * Apply firework flight duration (1/2/3) to a FIREWORK_ROCKET stack.
     * No-op for non-rocket items.
     */
    private static void applyFireworkPower(ItemStack stack, ShopItem item) {
        // Power 0 means "not set"; non-rocket stacks are left alone even when a power was
        // configured.
        if (item.fireworkPower <= 0) return;
        if (stack.getType() != Material.FIREWORK_ROCKET) return;
        try {
            ItemMeta m = stack.getItemMeta();
            if (m instanceof FireworkMeta fm) {
                // Clamps again to 1-3, since the value was already limited to 0-3 and 0 returned
                // above.
                int p = Math.max(1, Math.min(3, item.fireworkPower));
                fm.setPower(p);
                stack.setItemMeta(fm);
            }
        } catch (Throwable ignored) {}
    }

    // ══════════════════════════════════════════════════════════════════
    //  Events
    // ══════════════════════════════════════════════════════════════════
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onClick(InventoryClickEvent ev) {
        // Ownership of the click is decided through openByViewer, not the inventory holder, so any
        // view the player has while mapped is treated as the shop.
        if (!(ev.getWhoClicked() instanceof Player player)) return;
        Holder holder = openByViewer.get(player.getUniqueId());
        if (holder == null) return;
        int topSize = ev.getView().getTopInventory().getSize();
        int raw = ev.getRawSlot();
        // The click is cancelled before the range check, so clicks in the player's own inventory
        // below the shop are blocked as well.
        ev.setCancelled(true);
        // Raw slots from topSize upward belong to the player inventory; negative values come from
        // clicks outside the window.
        if (raw < 0 || raw >= topSize) return;
        ClickType click = ev.getClick();

        // Close button
        if (raw == CLOSE_SLOT) { player.closeInventory(); return; }

        // Back to /menu
        if (raw == BACK_TO_MENU_SLOT) {
            player.closeInventory();
            Bukkit.dispatchCommand(player, "menu");
            return;
        }

        // Help book and balance are informational — eat the click
        if (raw == HELP_SLOT || raw == BALANCE_SLOT) return;

        // Paginated navigation
        if (raw == PREV_SLOT) {
            if (holder.page > 0) openShop(player, holder.page - 1);
            return;
        }
        if (raw == NEXT_SLOT) {
            if (holder.page < holder.totalPages - 1) openShop(player, holder.page + 1);
            return;
        }

        // Empty bottom row
        if (raw >= NAV_ROW_START) return;

        // Payload slots past the last item hold filler panes and have no slotItem entry, so those
        // clicks end here.
        ShopItem item = holder.slotItem.get(raw);
        if (item == null) return;

        // Both right-click kinds only show info; every other click type falls through to a
        // purchase.
        if (click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT) {
            sendItemInfo(player, item);
            return;
        }

        // Any shift click buys 8 lots; all others buy 1.
        int bulk = click.isShiftClick() ? 8 : 1;
        attemptBuy(player, item, bulk);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent ev) {
        // Drags are blocked only when the holder is a shop Holder, because drags could place items
        // into the grid without a click event.
        if (ev.getInventory().getHolder() instanceof Holder) ev.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent ev) {
        // remove(key, value) only removes the entry when it still maps to this exact holder.
        if (ev.getInventory().getHolder() instanceof Holder closed) {
            // Only drop the mapping if it still points at the closed view (page switches open a new one first)
            openByViewer.remove(ev.getPlayer().getUniqueId(), closed);
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  Helpers
    // ══════════════════════════════════════════════════════════════════
    private void sendItemInfo(Player player, ShopItem item) {
        // Prints the offer to chat, then the config enchant names and levels, then each lore line
        // with colour codes translated.
        player.sendMessage(ChatColor.GOLD + "✶ " + ChatColor.WHITE + item.amount + "× "
                + prettyName(item.material) + ChatColor.GRAY + " — "
                + ChatColor.YELLOW + economy.formatAmount(item.price));
        if (item.enchants != null && !item.enchants.isEmpty()) {
            StringBuilder e = new StringBuilder(ChatColor.GRAY + "  Enchants: " + ChatColor.LIGHT_PURPLE);
            boolean first = true;
            for (var en : item.enchants.entrySet()) {
                if (!first) e.append(ChatColor.GRAY + ", " + ChatColor.LIGHT_PURPLE);
                e.append(en.getKey()).append(" ").append(en.getValue());
                first = false;
            }
            player.sendMessage(e.toString());
        }
        if (item.lore != null) {
            for (String l : item.lore) {
                player.sendMessage(ChatColor.GRAY + "  "
                        + ChatColor.translateAlternateColorCodes('&', l));
            }
        }
    }

    /**
     * Order matters: cooldown, fund check, stack building, space check, withdrawal, delivery,
     * logging. Nothing is withdrawn if the player lacks funds or space.
     */
    private void attemptBuy(Player player, ShopItem item, int bulk) {
        long now = System.currentTimeMillis();
        Long last = lastBuyMs.get(player.getUniqueId());
        // A null last time means no earlier purchase, so the first click is never throttled.
        if (last != null && (now - last) < BUY_COOLDOWN_MS) return;
        lastBuyMs.put(player.getUniqueId(), now);

        // Example: 16 ender pearls at 50.0 bought with shift gives totalQty 128 and totalPrice
        // 400.0.
        double totalPrice = item.price * bulk;
        int    totalQty   = item.amount * bulk;

        // The balance is read here and checked against the total before any stacks are built.
        double balance = economy.getBalance(player.getUniqueId());
        if (balance < totalPrice) {
            player.sendMessage(ChatColor.RED + "✗ Insufficient funds. Need "
                    + economy.formatAmount(totalPrice) + ", you have " + economy.formatAmount(balance) + ".");
            return;
        }

        // Build item stacks (split into max-size stacks as needed)
        List<ItemStack> toGive = new ArrayList<>();
        int remaining = totalQty;
        // Splits the quantity by the material's own stack limit; 128 ender pearls with limit 16
        // become 8 stacks of 16.
        int maxStack = Math.max(1, item.material.getMaxStackSize());
        // Each split stack gets the same enchants and firework power as the tile, so the delivered
        // items match the one shown.
        while (remaining > 0) {
            int qty = Math.min(maxStack, remaining);
            ItemStack s = new ItemStack(item.material, qty);
            if (item.enchants != null) {
                for (var e : item.enchants.entrySet()) {
                    try {
                        NamespacedKey key = NamespacedKey.minecraft(
                                e.getKey().toLowerCase());
                        Enchantment ench = RegistryAccess.registryAccess()
                                .getRegistry(RegistryKey.ENCHANTMENT).get(key);
                        if (ench != null) s.addUnsafeEnchantment(ench,
                                Math.max(1, Math.min(255, e.getValue())));
                    } catch (Throwable ignored) {}
                }
            }
            applyFireworkPower(s, item);
            toGive.add(s);
            remaining -= qty;
        }

        // Inventory fit check
        if (!canFit(player, toGive)) {
            player.sendMessage(ChatColor.RED + "✗ Not enough inventory space for "
                    + totalQty + "× " + prettyName(item.material) + ".");
            return;
        }

        // The space check passed, so a false result here leaves the player's items and coins
        // untouched and only sends a message.
        if (!economy.withdraw(player.getUniqueId(), player.getName(), totalPrice)) {
            player.sendMessage(ChatColor.RED + "✗ Transaction failed (balance race).");
            return;
        }

        // Hand over the items
        for (ItemStack s : toGive) {
            // Any stack that does not fit is dropped at the player's feet.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(s);
            for (ItemStack drop : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
        }

        // Records the spend in the ledger with a small JSON detail, for example
        // {"material":"diamond_sword","qty":8}.
        db.recordLedger("gui_shop", player.getUniqueId().toString(), player.getName(),
                null, null, totalPrice, "spend",
                "{\"material\":\"" + item.material.name().toLowerCase() + "\",\"qty\":" + totalQty + "}");
        db.logAudit(player.getName(), "gui_shop_buy",
                item.material.name().toLowerCase() + "×" + totalQty,
                "{\"price\":" + totalPrice + "}", null);

        // Re-reads the balance after the withdrawal so both the chat message and the tile show the
        // post-purchase amount.
        double newBalance = economy.getBalance(player.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "✓ Bought " + ChatColor.WHITE + totalQty + "× "
                + prettyName(item.material) + ChatColor.GRAY + " for "
                + ChatColor.YELLOW + economy.formatAmount(totalPrice)
                + ChatColor.GRAY + " (balance: " + ChatColor.WHITE + economy.formatAmount(newBalance) + ChatColor.GRAY + ")");

        // Refresh balance display
        Holder holder = openByViewer.get(player.getUniqueId());
        // Only the balance slot is redrawn; the items and navigation of the open page stay as they
        // were.
        if (holder != null) {
            holder.inv.setItem(BALANCE_SLOT, nav(Material.GOLD_INGOT,
                    ChatColor.GOLD + "Your balance",
                    ChatColor.WHITE + economy.formatAmount(newBalance),
                    "",
                    ChatColor.GRAY + "Left-click an item → buy 1 stack",
                    ChatColor.GRAY + "Shift-click → buy 8 stacks",
                    ChatColor.GRAY + "Right-click → show full info"));
        }
    }

    /**
     * Answers whether every stack would fit by adding them, in order, to a throwaway inventory
     * seeded with clones of the player's storage slots.
     */
    private boolean canFit(Player p, List<ItemStack> items) {
        // Simulate by trying to add into a clone of player's inventory storage
        ItemStack[] live = p.getInventory().getStorageContents();
        // Each stack is cloned so that adding to the scratch inventory cannot change the player's
        // real items.
        ItemStack[] snapshot = new ItemStack[live.length];
        for (int i = 0; i < live.length; i++) {
            snapshot[i] = live[i] == null ? null : live[i].clone();
        }
        // Sized to the storage array so the scratch copy has the same number of slots as the
        // player's storage.
        Inventory scratch = Bukkit.createInventory(null, snapshot.length);
        scratch.setContents(snapshot);
        for (ItemStack s : items) {
            Map<Integer, ItemStack> leftover = scratch.addItem(s.clone());
            // Any leftover means the stack, with all earlier stacks already placed, would not
            // fully fit.
            if (!leftover.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Turns each config map into a ShopItem, skipping entries with no material, a name that does
     * not match an item, or a price of 0 or less.
     */
    private List<ShopItem> loadItems() {
        List<ShopItem> out = new ArrayList<>();
        // Entries keep config order, which fixes their page and slot positions.
        List<Map<?, ?>> raw = plugin.getConfig().getMapList("economy.gui-shop.items");
        for (Map<?, ?> entry : raw) {
            try {
                Object matObj = entry.get("material");
                if (matObj == null) continue;
                // matchMaterial resolves the config name; block-only materials are skipped through
                // isItem.
                Material m = Material.matchMaterial(matObj.toString());
                if (m == null || !m.isItem()) continue;
                // A non-numeric or missing amount becomes 1, then is clamped to 1-64, so 100
                // becomes 64 and 0 becomes 1.
                int amount = entry.get("amount") instanceof Number n ? n.intValue() : 1;
                amount = Math.max(1, Math.min(64, amount));
                double price = entry.get("price") instanceof Number np ? np.doubleValue() : 0.0;
                // Entries with no valid numeric price end up at 0.0 and are skipped here, so
                // nothing in the shop can be free.
                if (price <= 0) continue;
                String name = entry.get("name") != null ? entry.get("name").toString() : null;
                Object loreObj = entry.get("lore");
                // Each lore element is turned into text with toString; a non-list value gives
                // null, which the renderers skip.
                List<String> lore = loreObj instanceof List<?> ll
                        ? ll.stream().map(Object::toString).toList() : null;
                Object encObj = entry.get("enchants");
                // Always a map, possibly empty, so items without enchants carry an empty map.
                java.util.Map<String, Integer> enchants = new HashMap<>();
                if (encObj instanceof Map<?, ?> em) {
                    for (var e : em.entrySet()) {
                        if (e.getKey() == null || e.getValue() == null) continue;
                        int lvl = e.getValue() instanceof Number ne ? ne.intValue() : 1;
                        // Non-numeric levels default to 1 and levels below 1 are raised to 1.
                        enchants.put(e.getKey().toString().toLowerCase(), Math.max(1, lvl));
                    }
                }
                // Optional: firework-power (only meaningful for FIREWORK_ROCKET; clamped 0-3)
                int fp = 0;
                // Four key spellings are tried in order, and the first non-null one wins.
                Object fpObj = entry.get("firework-power");
                if (fpObj == null) fpObj = entry.get("fireworkPower");
                if (fpObj == null) fpObj = entry.get("power");
                if (fpObj == null) fpObj = entry.get("flight");
                // Numbers and numeric strings are both clamped to 0-3, so 5 becomes 3 and "2"
                // becomes 2; unparsable text leaves 0.
                if (fpObj instanceof Number fpNumber) {
                    fp = Math.max(0, Math.min(3, fpNumber.intValue()));
                } else if (fpObj != null) {
                    try {
                        fp = Math.max(0, Math.min(3, Integer.parseInt(fpObj.toString())));
                    } catch (NumberFormatException ignored) {}
                }
                out.add(new ShopItem(m, amount, price, name, lore, enchants, fp));
            } catch (Throwable t) {
                // Any exception drops only this entry and logs its message; the rest of the list
                // still loads.
                plugin.getLogger().warning("[GuiShop] skipping malformed entry: " + t.getMessage());
            }
        }
        return out;
    }

    /**
     * Builds a plain item with only a display name; " " gives the panes a blank label.
     */
    private static ItemStack filler(Material mat, String name) {
        ItemStack s = new ItemStack(mat);
        ItemMeta m = s.getItemMeta();
        if (m != null) { m.setDisplayName(name); s.setItemMeta(m); }
        return s;
    }

    /**
     * Like filler, but with optional lore lines taken from the varargs array.
     */
    private static ItemStack nav(Material mat, String name, String... loreLines) {
        ItemStack s = new ItemStack(mat);
        ItemMeta m = s.getItemMeta();
        if (m != null) {
            m.setDisplayName(name);
            // Lore is set only when lines are given, so the close button gets a name and no lore.
            if (loreLines != null && loreLines.length > 0) {
                m.setLore(Arrays.asList(loreLines));
            }
            s.setItemMeta(m);
        }
        return s;
    }

    /**
     * Turns a constant name into title case: DIAMOND_SWORD becomes "diamond sword" and then
     * "Diamond Sword".
     */
    private static String prettyName(Material m) {
        String raw = m.name().toLowerCase().replace('_', ' ');
        StringBuilder sb = new StringBuilder();
        boolean cap = true;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // cap stays true across digits until a letter is seen, so only the first letter after
            // each space is upper-cased.
            if (cap && Character.isLetter(c)) { sb.append(Character.toUpperCase(c)); cap = false; }
            else { sb.append(c); if (c == ' ') cap = true; }
        }
        return sb.toString();
    }
}
