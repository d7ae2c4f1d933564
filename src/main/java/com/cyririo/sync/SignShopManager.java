/*
 * Lets admins turn signs into fixed-price item shops stored through DatabaseManager, and runs a
 * trade when anyone right-clicks one. On sign change, ShopSignParser reads the header, material
 * (helped by a neighbouring container's contents), quantity and price. The row is then written and
 * the sign is rewritten in a fixed layout, with its glow set one tick later. On right-click, the
 * row is looked up by world name and block coordinates and, after a short per-player cooldown,
 * dispatched on its kind: "sell" takes coins and gives items, "buy" takes items and pays coins.
 * Breaks by admins and explosions delete the row. The only in-memory state is the cooldown map;
 * everything else lives in the database, keyed by block position.
 */
package com.cyririo.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Admin-placed sign shops.
 *
 * <p>How it works:
 * <ol>
 *   <li>An admin places a sign and types four lines:
 *       <pre>
 *       header               shop header (buy or sell)
 *       DIAMOND              material, plain name OR fuzzy text
 *       1                    quantity, OR inline price "1 @ 100"
 *       100                  price
 *       </pre></li>
 *   <li>Anyone right-clicking the registered sign buys / sells.</li>
 * </ol>
 *
 * <p>Problems with the input are reported as a multi-line, colour-coded
 * error message. See {@link ShopSignParser} for the actual fuzzy work.
 *
 * <p>Permissions: only holders of <code>nova.admin</code> can
 * register shops. Anyone can use them.
 */
public class SignShopManager implements Listener {

    /**
     * Collaborators passed in by the constructor: db stores shop, audit and ledger rows, and
     * economy handles balances, withdraw/deposit and money formatting.
     */
    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    private final EconomyManager economy;

    /** Per-(player,location) cooldown to avoid double-fire on right-click. */
    private final Map<String, Long> lastInteractMs = new HashMap<>();
    /**
     * Window in which a repeat click by the same player on the same sign is cancelled and ignored.
     * The stored time only moves on an accepted click, so clicks at 1000, 1200 and 1260 ms run,
     * skip and run (1260 - 1000 = 260 ≥ 250).
     */
    private static final long INTERACT_COOLDOWN_MS = 250;

    public SignShopManager(NovaSyncPlugin plugin, DatabaseManager db, EconomyManager economy) {
        this.plugin = plugin;
        this.db = db;
        this.economy = economy;
    }

    // ─────────────────────────────────────────────────────────────────
    // Sign creation: validate + register + give visual feedback
    // ─────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        final List<Component> lines = e.lines();
        if (lines == null || lines.isEmpty()) return;

        // The header decides everything: non-shop signs leave here untouched, and the rest of the
        // class treats the kind as either "sell" or "buy".
        ShopSignParser.HeaderKind hk =
                ShopSignParser.parseHeader(plainLine(e.line(0)));
        if (!hk.isAdmin()) return;                  // not a shop sign — ignore
        final String kind = hk.kindString();
        final Player admin = e.getPlayer();
        // The permission check comes after the header test, so ordinary signs need no permission;
        // a non-admin writing a shop header has the whole edit cancelled.
        if (!admin.hasPermission("nova.admin")) {
            e.setCancelled(true);
            admin.sendMessage(Component.text(
                    "✗ Sign-shop creation requires nova.admin permission.",
                    NamedTextColor.RED));
            return;
        }

        // Resolve the material from line 1, using an adjacent container's
        // contents as extra context for fuzzy matching.
        final Inventory adjacentInv = findAdjacentContainerInventory(e.getBlock());
        // The result carries either a material or null, plus optional info and suggestion strings
        // used in the messages below.
        final ShopSignParser.MaterialResolution matRes =
                ShopSignParser.resolveMaterial(plainLine(e.line(1)), admin, adjacentInv);
        final Material mat = matRes.material();
        if (mat == null) {
            sendShopError(admin, "Can't read the item",
                    matRes.info(), matRes.suggestion(), true);
            e.line(0, Component.text("[INVALID ITEM]", NamedTextColor.DARK_RED));
            return;
        }
        // Info next to a resolved material reports how a fuzzy match was chosen, so the admin can
        // see what the sign will actually trade.
        if (matRes.info() != null) {
            admin.sendMessage(Component.text("ℹ " + matRes.info(), NamedTextColor.AQUA));
        }

        // Quantity: 0 means 1, anything above 64 is rejected.
        int qty = ShopSignParser.parseQuantity(plainLine(e.line(2)));
        // A negative result is the parser's signal for text it could not read as a whole number.
        if (qty < 0) {
            sendShopError(admin, "Quantity must be a whole number",
                    "Got: '" + plainLine(e.line(2)) + "'", null, true);
            e.line(0, Component.text("[BAD QTY]", NamedTextColor.DARK_RED));
            return;
        }
        // 0 becomes 1 and the cap is checked after that, so 64 passes as one full stack while 65
        // is rejected.
        if (qty == 0) qty = 1;
        if (qty > 64) {
            sendShopError(admin, "Quantity must be 1-64",
                    "Got " + qty + " — break 64-stack deals into multiple signs.", null, true);
            e.line(0, Component.text("[QTY > 64]", NamedTextColor.DARK_RED));
            return;
        }

        // Price: line 4 first, fall back to an inline price on line 3.
        double price = ShopSignParser.parsePrice(plainLine(e.line(3)));
        if (Double.isNaN(price)) {
            double inline = ShopSignParser.extractInlinePrice(plainLine(e.line(2)));
            if (!Double.isNaN(inline)) {
                price = inline;
                admin.sendMessage(Component.text(
                        "ℹ Read price from line 3: "
                                + economy.formatAmount(price),
                        NamedTextColor.AQUA));
            }
        }
        if (Double.isNaN(price)) {
            sendShopError(admin, "Can't read the price",
                    "Got: '" + plainLine(e.line(3))
                  + "' — line 4 should be a number like 100 or $99.50. "
                  + "Tip: you can also write it inline on line 3 as '1 @ $100'.",
                    null, true);
            e.line(0, Component.text("[BAD PRICE]", NamedTextColor.DARK_RED));
            return;
        }
        // Applies to a price from either line, so "0" or "-5" never gets registered.
        if (price <= 0) {
            sendShopError(admin, "Price must be greater than 0",
                    "Got $" + price, null, true);
            e.line(0, Component.text("[PRICE ≤ 0]", NamedTextColor.DARK_RED));
            return;
        }

        // World name plus integer block coordinates key every database call in this class. Any
        // player-shop row at the same block is deleted first, then the sign-shop row is inserted
        // or replaced.
        Location loc = e.getBlock().getLocation();

        // Drop any pre-existing shop registered to the same block.
        db.deletePlayerShop(loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());

        long id = db.upsertSignShop(
                loc.getWorld().getName(), loc.getBlockX(),
                loc.getBlockY(), loc.getBlockZ(),
                kind, mat.name(), qty, price, admin.getName());
        // A non-positive id means the write failed; the admin's typed lines stay on the sign.
        if (id <= 0) {
            admin.sendMessage(Component.text("✗ Failed to register shop (see server log).",
                    NamedTextColor.RED));
            return;
        }

        // Rewrite the sign in a clean canonical layout so players see
        // the same thing every time, regardless of how sloppy the admin
        // was typing.
        NamedTextColor headerColor = "sell".equals(kind) ? NamedTextColor.GREEN : NamedTextColor.AQUA;
        // Every line is replaced, so a sign reading "DIAMOND_SWORD", "3", "100" ends as "this shop
        // sells", "Diamond sword", "× 3" and the formatted price. Any kind other than "sell" gets
        // the aqua "this shop buys" header.
        e.line(0, Component.text("sell".equals(kind) ? "this shop sells" : "this shop buys",
                headerColor));
        e.line(1, Component.text(prettyItemName(mat.name()),
                NamedTextColor.WHITE));
        e.line(2, Component.text("× " + qty, NamedTextColor.GRAY));
        e.line(3, Component.text(economy.formatAmount(price),
                NamedTextColor.YELLOW));
        // Make the front text of the shop sign glow.
        final Block signBlockFinal = e.getBlock();
        // The glow is set in a task on a later tick, reading the block's state then; update(true)
        // forces the changed state onto the block. A Throwable from setGlowingText is ignored and
        // the update still runs.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            BlockState st = signBlockFinal.getState();
            if (st instanceof Sign s) {
                try { s.getSide(Side.FRONT).setGlowingText(true); } catch (Throwable ignored) { }
                s.update(true);
            }
        });

        // The confirmation repeats the stored values, not the raw text the admin typed.
        admin.sendMessage(Component.text(
                "✓ Registered " + kind + " shop: "
                        + qty + "× " + prettyItemName(mat.name())
                        + " @ " + economy.formatAmount(price),
                NamedTextColor.GREEN));
        // The audit action depends on the kind, the target reads like "diamond×3", and the JSON
        // details are built by string concatenation.
        db.logAudit(admin.getName(),
                "buy".equals(kind) ? "shop_sign_buy_create" : "shop_sign_sell_create",
                mat.name().toLowerCase() + "×" + qty,
                "{\"world\":\"" + loc.getWorld().getName() + "\",\"x\":" + loc.getBlockX()
              + ",\"y\":" + loc.getBlockY() + ",\"z\":" + loc.getBlockZ()
              + ",\"price\":" + price + "}", null);
    }

    // ─────────────────────────────────────────────────────────────────
    // Interaction: right-click sign → execute transaction
    // ─────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignInteract(PlayerInteractEvent e) {
        // Only right-clicks on a block can open a trade; left-clicks and air clicks pass through.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = e.getClickedBlock();
        if (block == null) return;
        // The block-state check runs first so non-sign clicks never reach the database.
        if (!(block.getState() instanceof Sign)) return;

        Location loc = block.getLocation();
        DatabaseManager.SignShop shop = db.getSignShop(loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        if (shop == null) return;                // not one of ours

        // Cancel vanilla sign editing.
        if (plugin.getConfig().getBoolean("economy.player-shops.cancel-sign-edit", true)) {
            // The config flag defaults to true; when it is off the event stays uncancelled.
            e.setCancelled(true);
        }

        final Player p = e.getPlayer();
        // With the economy off the click is cancelled whatever the config flag says, and no trade
        // runs.
        if (!economy.isEnabled()) {
            p.sendMessage(Component.text("✗ Economy is disabled on this server.",
                    NamedTextColor.RED));
            e.setCancelled(true);
            return;
        }

        // Cooldown
        String interactKey = p.getUniqueId() + "@" + loc.getBlockX()
                + "," + loc.getBlockY() + "," + loc.getBlockZ();
        // The key joins the player UUID and block coordinates; a click inside the window is
        // cancelled and dropped.
        long now = System.currentTimeMillis();
        Long last = lastInteractMs.get(interactKey);
        if (last != null && now - last < INTERACT_COOLDOWN_MS) {
            e.setCancelled(true);
            return;
        }
        // The timestamp is stored before the trade runs, so a trade that fails later still starts
        // a new window.
        lastInteractMs.put(interactKey, now);

        // The stored material is the enum name written at creation; if it no longer matches, the
        // player is told and nothing changes.
        Material mat = Material.matchMaterial(shop.material());
        if (mat == null) {
            p.sendMessage(Component.text("✗ Shop has invalid material '" + shop.material()
                    + "' — report to an admin.", NamedTextColor.RED));
            return;
        }

        // Kinds other than "sell" and "buy" fall through with no trade and no message.
        if ("sell".equals(shop.kind())) {
            // Player BUYS from the shop — they pay, they receive items.
            runShopSells(p, shop, mat);
        } else if ("buy".equals(shop.kind())) {
            // Player SELLS to the shop — they give items, they receive coins.
            // Voice-bonus doesn't affect this path; players get the listed price.
            runShopBuys(p, shop, mat);
        }
    }

    /**
     * Works out the cost, checks balance and free space, withdraws, then hands over items and
     * logs. With a price of 100 and a discount multiplier of 0.9, the player pays 90.0.
     */
    private void runShopSells(Player p, DatabaseManager.SignShop shop, Material mat) {
        // Voice-bonus shop discount, applied when VoiceBonusManager says so.
        VoiceBonusManager vbm = plugin.getVoiceBonusManager();
        double priceMultiplier = 1.0;
        boolean discounted = false;
        if (vbm != null && vbm.shouldDiscount(p.getUniqueId())) {
            priceMultiplier = vbm.getShopDiscountMultiplier();
            discounted = true;
        }
        final double costBase = shop.price();
        final double cost = costBase * priceMultiplier;

        // A balance check up front gives a clearer message; withdraw is still checked below,
        // because it can fail on its own.
        double bal = economy.getBalance(p.getUniqueId());
        if (bal < cost) {
            p.sendMessage(Component.text("✗ You need " + economy.formatAmount(cost)
                    + " — you have " + economy.formatAmount(bal) + ".",
                    NamedTextColor.RED));
            return;
        }
        PlayerInventory inv = p.getInventory();
        // firstEmpty only finds fully empty slots, so a partial stack of the same item does not
        // count as space here.
        if (inv.firstEmpty() == -1) {
            p.sendMessage(Component.text("✗ Your inventory is full.", NamedTextColor.RED));
            return;
        }

        // Withdraw FIRST so we don't hand out items the player can't pay for.
        if (!economy.withdraw(p.getUniqueId(), p.getName(), cost)) {
            p.sendMessage(Component.text("✗ Purchase failed — insufficient funds.",
                    NamedTextColor.RED));
            return;
        }
        // The quantity is 1 to 64, as checked when the sign was made.
        ItemStack give = new ItemStack(mat, shop.quantity());
        Map<Integer, ItemStack> leftover = inv.addItem(give);
        // Items that do not fit are dropped at the player's feet. With a one-per-stack item such
        // as a sword, a quantity of 3 and one empty slot, addItem places 1 and the leftover map
        // holds the other 2.
        for (ItemStack l : leftover.values()) {
            if (l == null || l.getType().isAir()) continue;
            p.getWorld().dropItemNaturally(p.getLocation(), l);
        }
        // Resends the inventory to the client after the server-side change.
        p.updateInventory();
        String discountSuffix = discounted
                ? " §a(🎙 voice-bonus discount applied)§r" : "";
        // When discounted, the message shows both the paid cost and the sign's listed price.
        p.sendMessage(Component.text(
                "✓ Bought " + shop.quantity() + "× " + prettyItemName(mat.name())
                        + " for " + economy.formatAmount(cost)
                        + (discounted
                                ? " (was "
                                        + economy.formatAmount(shop.price())
                                        + ", voice discount)"
                                : "")
                        + " (balance: "
                        + economy.formatAmount(economy.getBalance(p.getUniqueId())) + ").",
                NamedTextColor.GREEN));
        // The audit record holds the cost paid, the base price and whether the discount applied.
        db.logAudit(p.getName(), "shop_sign_buy",
                mat.name().toLowerCase() + "×" + shop.quantity(),
                "{\"price\":" + cost + ",\"baseprice\":" + costBase
                        + ",\"voiceDiscount\":" + discounted
                        + ",\"shopId\":" + shop.id() + "}", null);
        // The ledger entry carries costBase, the sign's listed price, with direction "spend"; the
        // player is both parties.
        db.recordLedger("shop_sign_buy",
                p.getUniqueId().toString(), p.getName(),
                p.getUniqueId().toString(), p.getName(), costBase,
                "spend", "{\"material\":\"" + mat.name().toLowerCase() + "\""
                        + ",\"qty\":" + shop.quantity() + ",\"shopId\":" + shop.id() + "}");
    }

    /**
     * Player sells to the shop: count matching items, remove exactly the listed quantity, then pay
     * the listed price, with no voice discount.
     */
    private void runShopBuys(Player p, DatabaseManager.SignShop shop, Material mat) {
        PlayerInventory inv = p.getInventory();
        // The count includes only storage contents, so armour and off-hand items are not counted.
        int have = countMaterial(inv, mat);
        if (have < shop.quantity()) {
            p.sendMessage(Component.text(
                    "✗ You need " + shop.quantity() + "× " + prettyItemName(mat.name())
                            + " but only have " + have + ".",
                    NamedTextColor.RED));
            return;
        }
        // Take items first.
        removeMaterial(inv, mat, shop.quantity());
        // Items are removed and synced before the deposit, so the payment follows a completed
        // removal.
        p.updateInventory();
        economy.deposit(p.getUniqueId(), p.getName(), shop.price());
        p.sendMessage(Component.text(
                "✓ Sold " + shop.quantity() + "× " + prettyItemName(mat.name())
                        + " for " + economy.formatAmount(shop.price())
                        + " (balance: "
                        + economy.formatAmount(economy.getBalance(p.getUniqueId())) + ").",
                NamedTextColor.GREEN));
        // The audit and ledger entries both record the sign's listed price, with direction "earn".
        db.logAudit(p.getName(), "shop_sign_sell",
                mat.name().toLowerCase() + "×" + shop.quantity(),
                "{\"price\":" + shop.price() + ",\"shopId\":" + shop.id() + "}", null);
        db.recordLedger("shop_sign_sell",
                p.getUniqueId().toString(), p.getName(),
                p.getUniqueId().toString(), p.getName(), shop.price(),
                "earn", "{\"material\":\"" + mat.name().toLowerCase() + "\""
                        + ",\"qty\":" + shop.quantity() + ",\"shopId\":" + shop.id() + "}");
    }

    // ─────────────────────────────────────────────────────────────────
    // Tear-down on block break
    // ─────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSignBreak(BlockBreakEvent e) {
        // Runs at NORMAL priority, so it can still cancel the break for non-admins.
        Block block = e.getBlock();
        if (!(block.getState() instanceof Sign)) return;
        Location loc = block.getLocation();
        DatabaseManager.SignShop shop = db.getSignShop(loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        if (shop == null) return;
        // Cancelling keeps both the block and its row, so the shop keeps working.
        if (!e.getPlayer().hasPermission("nova.admin")) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(Component.text(
                    "✗ This is an admin shop sign — only nova.admin can break it.",
                    NamedTextColor.RED));
            return;
        }
        // The row is deleted before the confirmation and the audit; any row without a sign at that
        // block is handled only here or in the explosion cleanup.
        db.deleteSignShop(loc.getWorld().getName(), loc.getBlockX(),
                loc.getBlockY(), loc.getBlockZ());
        e.getPlayer().sendMessage(Component.text(
                "✓ Removed shop sign (" + shop.kind() + " " + shop.material() + ").",
                NamedTextColor.GREEN));
        db.logAudit(e.getPlayer().getName(), "shop_sign_delete",
                shop.material().toLowerCase() + "×" + shop.quantity(),
                "{\"shopId\":" + shop.id() + "}", null);
    }

    // ─────────────────────────────────────────────────────────────────
    // Block / entity explosion cleanup
    // ─────────────────────────────────────────────────────────────────

    /**
     * Drop DB rows for any registered shop signs whose blocks were
     * removed by an explosion.
     *
     * <p>This handler only cleans up our state; it does not touch the
     * blocks themselves.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        // MONITOR with ignoreCancelled means this runs only for explosions that went ahead, on the
        // final block list.
        cleanupExplodedBlocks(e.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        // Entity explosions share the same cleanup as block explosions.
        cleanupExplodedBlocks(e.blockList());
    }

    /**
     * Checks each exploded block: non-signs are skipped before any database call, and each
     * registered sign has its row deleted and is audited under the actor "SYSTEM". An empty or
     * null list does nothing.
     */
    private void cleanupExplodedBlocks(List<Block> blocks) {
        if (blocks == null || blocks.isEmpty()) return;
        for (Block b : blocks) {
            if (!(b.getState() instanceof Sign)) continue;
            Location l = b.getLocation();
            String w = l.getWorld().getName();
            int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
            DatabaseManager.SignShop shop = db.getSignShop(w, x, y, z);
            if (shop == null) continue;                // not one of ours
            db.deleteSignShop(w, x, y, z);
            db.logAudit("SYSTEM", "shop_sign_delete_explosion",
                    shop.material().toLowerCase() + "×" + shop.quantity(),
                    "{\"shopId\":" + shop.id() + ",\"reason\":\"explosion\"}", null);
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────

    /** Send a multi-line error + the help block. */
    private static void sendShopError(Player p, String headline, String detail,
                                     String suggestion, boolean isAdmin) {
        // Output order is a red headline, an optional grey detail, an optional yellow "Did you
        // mean" and then the help lines.
        p.sendMessage(Component.text("✗ " + headline, NamedTextColor.RED));
        if (detail != null) {
            p.sendMessage(Component.text("   " + detail, NamedTextColor.GRAY));
        }
        if (suggestion != null) {
            p.sendMessage(Component.text("   Did you mean: ", NamedTextColor.YELLOW)
                    .append(Component.text(suggestion, NamedTextColor.WHITE)));
        }
        // The help text comes from ShopSignParser.formatHelp; each caller in this class passes
        // true.
        for (String line : ShopSignParser.formatHelp(isAdmin)) {
            p.sendMessage(Component.text(line, NamedTextColor.DARK_GRAY));
        }
    }

    /**
     * Look for an adjacent container (the one behind a wall sign, or
     * the one below any other sign). Used purely for fuzzy-match
     * context — we never take items from it.
     */
    private static Inventory findAdjacentContainerInventory(Block signBlock) {
        // Any Throwable while reading block data or state ends in null, so sign creation continues
        // without container context.
        if (signBlock == null) return null;
        Block cand = null;
        try {
            BlockData data = signBlock.getBlockData();
            // A wall sign's facing points away from the block it hangs on, so the opposite face
            // gives that block; facing NORTH looks one block SOUTH.
            if (data instanceof WallSign ws) {
                // Wall sign: container is BEHIND it.
                cand = signBlock.getRelative(ws.getFacing().getOppositeFace());
            } else {
                // Other signs: container is DIRECTLY BELOW.
                cand = signBlock.getRelative(BlockFace.DOWN);
            }
        } catch (Throwable ignored) { }
        if (cand == null) return null;
        try {
            // A block that is not a Container gives null; the inventory is only read for matching
            // hints.
            if (!(cand.getState() instanceof Container c)) return null;
            return c.getInventory();
        } catch (Throwable t) { return null; }
    }

    /** Plain text of a sign line, or an empty string for null. */
    private static String plainLine(Component c) {
        // Null lines turn into an empty string, so the parser never gets null.
        if (c == null) return "";
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /**
     * Only the first character is upper-cased, so multi-word names keep later words lower case; an
     * empty name is returned unchanged.
     */
    private static String prettyItemName(String enumName) {
        // "DIAMOND_SWORD" → "Diamond sword"
        String lc = enumName.toLowerCase().replace('_', ' ');
        return lc.isEmpty() ? lc : Character.toUpperCase(lc.charAt(0)) + lc.substring(1);
    }

    /**
     * Matches on material type only, so renamed or enchanted items of that type count too.
     */
    private static int countMaterial(PlayerInventory inv, Material mat) {
        int total = 0;
        for (ItemStack s : inv.getStorageContents()) {
            if (s != null && s.getType() == mat) total += s.getAmount();
        }
        return total;
    }

    /**
     * Removes items slot by slot, emptying stacks before moving on. Taking 10 from stacks of 6 and
     * 8 clears the first slot (4 left), sets the second to 4 and stops. If fewer than qty are
     * present, every matching item is removed with no error, so callers check the count first.
     */
    private static void removeMaterial(PlayerInventory inv, Material mat, int qty) {
        int remaining = qty;
        ItemStack[] storage = inv.getStorageContents();
        // The loop stops once remaining reaches 0, leaving later matching stacks alone.
        for (int i = 0; i < storage.length && remaining > 0; i++) {
            ItemStack s = storage[i];
            if (s == null || s.getType() != mat) continue;
            int take = Math.min(remaining, s.getAmount());
            if (take >= s.getAmount()) storage[i] = null;
            else s.setAmount(s.getAmount() - take);
            remaining -= take;
        }
        // Writing the array back applies the slots set to null along with the reduced amounts.
        inv.setStorageContents(storage);
    }
}
