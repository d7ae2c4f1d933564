package com.cyririo.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * PlayerShopManager — lets players build chest shops with sign headers and
 * trade items with each other through the economy.
 *
 * <p>The flow:
 * <ol>
 *   <li>Player places a sign on top of, or attached to, a chest / barrel / shulker box.</li>
 *   <li>They write a [NOVA BUY] or [NOVA SELL] header, then item, quantity and price.</li>
 *   <li>Plugin validates: economy available, player has nova.use, container exists, item is
 *       a real Material, price parseable. Registers the shop in the database.</li>
 *   <li>Subsequent right-clicks on the sign trigger a transaction:
 *     <ul>
 *       <li>{@code [NOVA SELL]} → customer pays owner for the item out of the chest.</li>
 *       <li>{@code [NOVA BUY]}  → owner pays customer for the item out of customer inventory.</li>
 *     </ul>
 *   </li>
 * </ol>
 */
public class PlayerShopManager implements Listener {

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    private final EconomyManager economy;

    /** Per-customer interact debounce: map of "uuid@x,y,z" (or "uuid@gui:id") -> last click ms. */
    private final Map<String, Long> lastInteractMs = new HashMap<>();
    private static final long INTERACT_COOLDOWN_MS = 250;

    public PlayerShopManager(NovaSyncPlugin plugin, DatabaseManager db, EconomyManager economy) {
        this.plugin = plugin;
        this.db = db;
        this.economy = economy;
    }

    /**
     * Result of an attempted purchase / sale. Message is intentionally human-
     * readable so both the chat path and the GUI path can surface it to the
     * player.
     */
    public record TransactionResult(boolean success, String message) { }

    /** Runs a buy/sell triggered by a click in the shop GUI. */
    public TransactionResult executeTransactionFromGuiClick(Player customer, DatabaseManager.PlayerShop shop) {
        // The GUI key uses "gui:" plus the shop id instead of coordinates. This keeps a GUI click
        // and a sign click on the same shop on separate cooldowns.
        String key = customer.getUniqueId() + "@gui:" + shop.id();
        long now = System.currentTimeMillis();
        Long last = lastInteractMs.get(key);
        // A click within 250 ms of the last one for the same key is rejected, and the stored time
        // is not refreshed. For example, clicks at 0, 100 and 300 ms: the 100 ms click is rejected
        // and the 300 ms click goes through.
        if (last != null && (now - last) < INTERACT_COOLDOWN_MS) {
            return new TransactionResult(false, "Too fast — wait a moment");
        }
        lastInteractMs.put(key, now);

        if (!economy.isEnabled()) {
            return new TransactionResult(false, "Economy is disabled");
        }
        Material material = Material.matchMaterial(shop.material());
        if (material == null) {
            return new TransactionResult(false, "Shop has invalid material — report to owner");
        }
        World w = Bukkit.getWorld(shop.world());
        if (w == null) {
            return new TransactionResult(false, "Shop world not loaded on this server");
        }
        Block chestBlock = w.getBlockAt(shop.chestX(), shop.chestY(), shop.chestZ());
        // Pattern binding gives the live container state. If the block has become something else,
        // the shop is reported broken and no economy call is made.
        if (!(chestBlock.getState() instanceof org.bukkit.block.Container container)) {
            return new TransactionResult(false, "Backing chest was removed — shop is broken");
        }
        java.util.UUID ownerUuid;
        try {
            // The stored owner is text. A malformed value stops the transaction before any money
            // moves.
            ownerUuid = java.util.UUID.fromString(shop.ownerUuid());
        } catch (IllegalArgumentException ex) {
            return new TransactionResult(false, "Shop has invalid owner — cannot transact");
        }

        // A "sell" shop means the customer buys. Any other kind, including unknown strings, goes
        // down the customer-sells path.
        if ("sell".equals(shop.kind())) {
            return guiBuy(customer, shop, material, container.getInventory(), ownerUuid);
        } else {
            return guiSell(customer, shop, material, container.getInventory(), ownerUuid);
        }
    }

    /**
     * GUI-initiated purchase. Mirrors {@link #runCustomerBuy} but returns a
     * {@link TransactionResult} instead of messaging the player via chat.
     */
    private TransactionResult guiBuy(Player customer, DatabaseManager.PlayerShop shop, Material mat,
                                     Inventory chestInv, java.util.UUID ownerUuid) {
        double bal = economy.getBalance(customer.getUniqueId());
        if (bal < shop.price()) {
            return new TransactionResult(false, "You need " + economy.formatAmount(shop.price())
                    + " — you have " + economy.formatAmount(bal));
        }
        int stock = countMaterial(chestInv, mat);
        if (stock < shop.quantity()) {
            return new TransactionResult(false, "Shop is out of stock (" + stock + "/" + shop.quantity() + ")");
        }
        PlayerInventory inv = customer.getInventory();
        if (inv.firstEmpty() == -1 && !canStack(inv, mat, shop.quantity())) {
            return new TransactionResult(false, "Your inventory is full");
        }
        // The balance check above can go stale, so the withdraw result is the real gate. On false,
        // no items or money have moved yet.
        if (!economy.withdraw(customer.getUniqueId(), customer.getName(), shop.price())) {
            return new TransactionResult(false, "Purchase failed — insufficient funds");
        }
        // The money was withdrawn just above, so the items move only after payment succeeds. Any
        // items the customer's inventory can't hold are dropped at their feet rather than being
        // lost.
        List<ItemStack> taken = takeMaterial(chestInv, mat, shop.quantity());
        for (ItemStack s : taken) {
            Map<Integer, ItemStack> leftover = inv.addItem(s);
            for (ItemStack l : leftover.values()) {
                if (l != null && !l.getType().isAir()) {
                    customer.getWorld().dropItemNaturally(customer.getLocation(), l);
                }
            }
        }
        // The owner is credited only after the items have moved. If withdraw failed earlier, this
        // method returned before anything changed hands.
        economy.deposit(ownerUuid, shop.ownerName(), shop.price());
        customer.updateInventory();

        db.logAudit(customer.getName(), "player_shop_buy",
                mat.name().toLowerCase() + "×" + shop.quantity(),
                "{\"price\":" + shop.price() + ",\"shopId\":" + shop.id()
                        + ",\"owner\":\"" + shop.ownerName() + "\",\"via\":\"gui\"}", null);
        db.recordLedger("player_shop_buy", customer.getUniqueId().toString(), customer.getName(),
                shop.ownerUuid(), shop.ownerName(), shop.price(), "transfer",
                "{\"material\":\"" + mat.name().toLowerCase() + "\",\"qty\":" + shop.quantity()
                        + ",\"shopId\":" + shop.id() + ",\"via\":\"gui\"}");
        return new TransactionResult(true, "Bought " + shop.quantity() + "× "
                + prettyItemName(mat.name()) + " from " + shop.ownerName()
                + " for " + economy.formatAmount(shop.price()));
    }

    /** GUI-initiated sale. Mirrors {@link #runCustomerSell} but returns a result. */
    private TransactionResult guiSell(Player customer, DatabaseManager.PlayerShop shop, Material mat,
                                      Inventory chestInv, java.util.UUID ownerUuid) {
        PlayerInventory inv = customer.getInventory();
        int have = countMaterial(inv, mat);
        if (have < shop.quantity()) {
            return new TransactionResult(false, "You need " + shop.quantity() + "× "
                    + prettyItemName(mat.name()) + " but only have " + have);
        }
        double ownerBal = economy.getBalance(ownerUuid);
        if (ownerBal < shop.price()) {
            return new TransactionResult(false, "Shop owner doesn't have enough money ("
                    + economy.formatAmount(ownerBal) + " / " + economy.formatAmount(shop.price()) + ")");
        }
        // If there were no room, the chest's addItem would overflow. The leftover would then drop
        // on the ground at the customer, away from the owner who paid.
        if (!chestHasSpace(chestInv, mat, shop.quantity())) {
            return new TransactionResult(false, "Shop chest is full — ask the owner to empty it");
        }
        // The owner is charged before the customer's items are taken. A failed withdraw leaves
        // both inventories untouched.
        if (!economy.withdraw(ownerUuid, shop.ownerName(), shop.price())) {
            return new TransactionResult(false, "Shop owner payment failed");
        }
        List<ItemStack> taken = takeMaterial(inv, mat, shop.quantity());
        for (ItemStack s : taken) {
            Map<Integer, ItemStack> leftover = chestInv.addItem(s);
            for (ItemStack l : leftover.values()) {
                if (l != null && !l.getType().isAir()) {
                    customer.getWorld().dropItemNaturally(customer.getLocation(), l);
                }
            }
        }
        economy.deposit(customer.getUniqueId(), customer.getName(), shop.price());
        customer.updateInventory();

        db.logAudit(customer.getName(), "player_shop_sell",
                mat.name().toLowerCase() + "×" + shop.quantity(),
                "{\"price\":" + shop.price() + ",\"shopId\":" + shop.id()
                        + ",\"owner\":\"" + shop.ownerName() + "\",\"via\":\"gui\"}", null);
        db.recordLedger("player_shop_sell", customer.getUniqueId().toString(), customer.getName(),
                shop.ownerUuid(), shop.ownerName(), shop.price(), "transfer",
                "{\"material\":\"" + mat.name().toLowerCase() + "\",\"qty\":" + shop.quantity()
                        + ",\"shopId\":" + shop.id() + ",\"fromOwner\":\"" + shop.ownerName()
                        + "\",\"via\":\"gui\"}");
        return new TransactionResult(true, "Sold " + shop.quantity() + "× "
                + prettyItemName(mat.name()) + " to " + shop.ownerName()
                + " for " + economy.formatAmount(shop.price()));
    }

    // ─── Sign creation ──────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        // Line 0 holds the header. Returning here leaves every non-shop sign alone.
        if (e.lines() == null || e.lines().isEmpty()) return;
        ShopSignParser.HeaderKind hk = ShopSignParser.parseHeader(plainLine(e.line(0)));
        if (!hk.isPlayer()) return;
        String kind = hk.kindString();

        Player owner = e.getPlayer();
        // Only players with nova.use can create shops.
        if (!owner.hasPermission("nova.use")) { e.setCancelled(true); return; }
        if (!economy.isEnabled()) {
            owner.sendMessage(Component.text("✗ Economy is disabled — chest shops unavailable.", NamedTextColor.RED));
            e.setCancelled(true);
            return;
        }

        // Cap shops-per-player to prevent abuse (configurable).
        if (!owner.hasPermission("nova.admin")) {
            // A value of 0 or less disables the cap. Admins skip the count entirely.
            int maxShops = plugin.getConfig().getInt("nova.player-shops.max-per-player", 20);
            if (maxShops > 0) {
                int current = db.countPlayerShopsByOwner(owner.getUniqueId().toString());
                if (current >= maxShops) {
                    owner.sendMessage(Component.text("✗ You already have " + current + " shops (max " + maxShops + "). Remove one first.", NamedTextColor.RED));
                    e.setCancelled(true);
                    return;
                }
            }
        }

        Block signBlock = e.getBlock();
        // Wall signs check the block they hang on. Standing signs check only the block directly
        // below.
        Block chestBlock = findBackingContainer(signBlock);
        if (chestBlock == null) {
            sendShopError(owner, "No container nearby",
                    "Place the sign ON a chest, barrel, or shulker box (or attach it to one of those blocks' sides).",
                    null);
            // On the early returns from here onward, the event isn't cancelled. The text is kept
            // and the header is replaced with a marker.
            e.line(0, Component.text("[NO CONTAINER]", NamedTextColor.DARK_RED));
            return;
        }
        if (!(chestBlock.getState() instanceof org.bukkit.block.Container)) {
            sendShopError(owner, "Attached block isn't a container",
                    "The sign needs to attach to a chest / barrel / shulker, not a " + prettyItemName(chestBlock.getType().name()) + ".",
                    null);
            e.line(0, Component.text("[NO CONTAINER]", NamedTextColor.DARK_RED));
            return;
        }

        // Look up whether this chest is already bound to a shop (multi-block chests).
        DatabaseManager.PlayerShop existing = findShopForChestBlock(chestBlock);
        // The same owner may bind another sign to a chest they already use. Only a different owner
        // is refused.
        if (existing != null && !existing.ownerUuid().equals(owner.getUniqueId().toString())) {
            sendShopError(owner, "Chest already claimed",
                    existing.ownerName() + " already has a shop backed by this chest.",
                    null);
            e.line(0, Component.text("[CHEST TAKEN]", NamedTextColor.DARK_RED));
            return;
        }

        // Sign lines: index 1 = item, index 2 = quantity, index 3 = price.
        String itemLine = plainLine(e.line(1));
        // Pass the backing container's inventory so the parser can use it to detect the material.
        org.bukkit.inventory.Inventory chestInvForAutodetect = null;
        // chestBlock can't be null at this point, because of the return above. The check just
        // binds the container.
        if (chestBlock != null && chestBlock.getState() instanceof org.bukkit.block.Container c) {
            chestInvForAutodetect = c.getInventory();
        }
        ShopSignParser.MaterialResolution matRes = ShopSignParser.resolveMaterial(itemLine, owner, chestInvForAutodetect);
        Material material = matRes.material();
        if (material == null) {
            sendShopError(owner, "Can't read the item",
                    matRes.info(),
                    matRes.suggestion());
            e.line(0, Component.text("[INVALID ITEM]", NamedTextColor.DARK_RED));
            return;
        }
        if (matRes.info() != null) {
            owner.sendMessage(Component.text("ℹ " + matRes.info(), NamedTextColor.AQUA));
        }

        int quantity = ShopSignParser.parseQuantity(plainLine(e.line(2)));
        // A negative result means unparseable. Zero is allowed and becomes 1 on the next line.
        if (quantity < 0) {
            sendShopError(owner, "Quantity must be a whole number",
                    "Got: '" + plainLine(e.line(2)) + "'",
                    null);
            e.line(0, Component.text("[BAD QTY]", NamedTextColor.DARK_RED));
            return;
        }
        if (quantity == 0) quantity = 1; // treat 0 as a single item
        // The valid range is 1 to 64. Larger deals are refused rather than clamped.
        if (quantity > 64) {
            sendShopError(owner, "Quantity must be 1-64",
                    "Got " + quantity + " — break 64-stack deals into multiple signs.",
                    null);
            e.line(0, Component.text("[QTY > 64]", NamedTextColor.DARK_RED));
            return;
        }

        // Price: line index 3, or inline on line index 2 as a fallback.
        double price = ShopSignParser.parsePrice(plainLine(e.line(3)));
        // NaN means line 3 couldn't be read. Line 2's inline "qty @ price" form is tried next.
        if (Double.isNaN(price)) {
            double inline = ShopSignParser.extractInlinePrice(plainLine(e.line(2)));
            if (!Double.isNaN(inline)) {
                price = inline;
                owner.sendMessage(Component.text("ℹ Read price from line 3: " + economy.formatAmount(price), NamedTextColor.AQUA));
            }
        }
        if (Double.isNaN(price)) {
            sendShopError(owner, "Can't read the price",
                    "Got: '" + plainLine(e.line(3)) + "' — line 4 should be a number like 100 or $1.00. Tip: you can also write it inline on line 3 as '1 @ $1.00'.",
                    null);
            e.line(0, Component.text("[BAD PRICE]", NamedTextColor.DARK_RED));
            return;
        }
        // This rejects zero and negative prices. NaN was already handled above.
        if (price <= 0) {
            sendShopError(owner, "Price must be greater than 0",
                    "Got $" + price, null);
            e.line(0, Component.text("[PRICE ≤ 0]", NamedTextColor.DARK_RED));
            return;
        }

        // Finally: bind to our records. Delete any prior shops at this sign location first
        // (if owner replaced the sign) so we keep one-shop-per-sign semantics.
        Location signLoc = signBlock.getLocation();
        // Clearing any earlier row at this sign first keeps one shop per sign location.
        db.deleteSignShop(signLoc.getWorld().getName(), signLoc.getBlockX(), signLoc.getBlockY(), signLoc.getBlockZ());
        long id = db.insertPlayerShop(
                signLoc.getWorld().getName(),
                signLoc.getBlockX(), signLoc.getBlockY(), signLoc.getBlockZ(),
                chestBlock.getX(), chestBlock.getY(), chestBlock.getZ(),
                owner.getUniqueId().toString(),
                owner.getName(),
                kind, material.name(), quantity, price);
        // A non-positive id means the insert failed. The sign keeps the text the player typed.
        if (id <= 0) {
            owner.sendMessage(Component.text("✗ Failed to register shop.", NamedTextColor.RED));
            return;
        }

        // Paint the sign with the resolved fields so players can see at a glance what they're
        // buying/selling.
        NamedTextColor headerColor = "sell".equals(kind) ? NamedTextColor.GREEN : NamedTextColor.AQUA;
        e.line(0, Component.text("sell".equals(kind) ? "this shop sells" : "this shop buys", headerColor));
        e.line(1, Component.text(prettyItemName(material.name()), NamedTextColor.WHITE));
        e.line(2, Component.text("× " + quantity + " @ " + economy.formatAmount(price), NamedTextColor.YELLOW));
        e.line(3, Component.text(owner.getName(), NamedTextColor.GRAY));

        // Mark the sign text glowing on the next tick — visual cue for shops.
        Block signBlockFinal = signBlock;
        // The glow is applied a tick later. This way it lands after the server has written this
        // event's lines to the sign.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            org.bukkit.block.BlockState state = signBlockFinal.getState();
            if (state instanceof org.bukkit.block.Sign s) {
                // setGlowingText is wrapped so a server without this sign API doesn't break shop
                // creation.
                try { s.getSide(org.bukkit.block.sign.Side.FRONT).setGlowingText(true); } catch (Throwable ignored) { }
                s.update(true);
            }
        });

        owner.sendMessage(Component.text(
                "✓ Your " + kind + " shop is live: " + quantity + "× " + prettyItemName(material.name()) +
                " for " + economy.formatAmount(price) + " each transaction.",
                NamedTextColor.GREEN));
        // The audit action name depends on the kind. Anything that isn't "buy" is logged as a sell
        // creation.
        db.logAudit(owner.getName(), "buy".equals(kind) ? "player_shop_buy_create" : "player_shop_sell_create",
                material.name().toLowerCase() + "×" + quantity,
                "{\"price\":" + price + ",\"shopId\":" + id + "}", null);
    }

    // ─── Interaction ────────────────────────────────────────────────────────

    /**
     * Right-click handler for player shops — fires on BOTH signs and backing containers:
     *
     *   - On the SIGN: transacts the shop.
     *   - On the CHEST / BARREL / SHULKER: opens the container only if the
     *     clicking player is the shop owner or has {@code nova.admin}.
     *     Otherwise the open is cancelled and the player is told to use the sign.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = e.getClickedBlock();
        if (block == null) return;
        Location loc = block.getLocation();

        // ── Container path ────────────────────────────────────────────────
        if (block.getState() instanceof org.bukkit.block.Container) {
            // When protection is off, containers are not checked at all. The sign path below is
            // also skipped for containers.
            if (!plugin.getConfig().getBoolean("economy.player-shops.protect-chest-open", true)) return;
            DatabaseManager.PlayerShop cshop = findShopForChestBlock(block);
            // Not registered: try to re-register it from an adjacent shop sign.
            if (cshop == null) {
                // This may insert a database row as a side effect of simply clicking the chest.
                cshop = reregisterShopFromAdjacentSign(block);
            }
            boolean proximityOnly = false;
            // This fallback only runs when no record exists, even after the re-registration
            // attempt.
            if (cshop == null) proximityOnly = hasShopHeaderNearby(block);
            if (cshop != null) {
                Player clicker = e.getPlayer();
                boolean isOwner = clicker.getUniqueId().toString().equals(cshop.ownerUuid());
                boolean isAdmin = clicker.hasPermission("nova.admin");
                if (isOwner || isAdmin) {
                    // Allowed — let Bukkit open the container normally. Add a
                    // small admin-bypass whisper so staff are aware they're
                    // bypassing protection; regular owners stay silent.
                    if (!isOwner && isAdmin) {
                        clicker.sendMessage(Component.text(
                                "⚠ Admin bypass — opening " + cshop.ownerName()
                                        + "'s shop chest. Players without nova.admin would be blocked.",
                                NamedTextColor.YELLOW));
                    }
                    return;
                }
                // Non-owner, non-admin: lock the chest. Cancel the open.
                e.setCancelled(true);
                clicker.sendMessage(Component.text(
                        "✗ This chest backs " + cshop.ownerName()
                                + "'s shop. Right-click the sign to buy/sell.",
                        NamedTextColor.RED));
                return;
            }
            // No shop record for this chest, but a shop header sign is adjacent:
            // lock the chest for non-admins and tell admins how to fix it.
            if (proximityOnly) {
                Player clicker = e.getPlayer();
                if (clicker.hasPermission("nova.admin")) {
                    clicker.sendMessage(Component.text(
                            "⚠ Unregistered shop sign detected — break + re-place the sign to fix.",
                            NamedTextColor.YELLOW));
                    return;
                }
                e.setCancelled(true);
                clicker.sendMessage(Component.text(
                        "✗ This chest appears to back an unregistered shop — ask an admin to break + re-place the sign.",
                        NamedTextColor.RED));
            }
            return;
        }

        // ── Sign path ─────────────────────────────────────────────────────
        if (!(block.getState() instanceof org.bukkit.block.Sign)) return;

        DatabaseManager.PlayerShop shop = db.getPlayerShopBySign(
                loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        if (shop == null) return; // not a player shop — leave vanilla sign behaviour alone

        // When enabled, the vanilla sign interaction is cancelled so the transaction runs instead
        // of sign editing.
        if (plugin.getConfig().getBoolean("economy.player-shops.cancel-sign-edit", true)) {
            e.setCancelled(true);
        }

        Player customer = e.getPlayer();
        if (!economy.isEnabled()) {
            customer.sendMessage(Component.text("✗ Economy is disabled.", NamedTextColor.RED));
            e.setCancelled(true);
            return;
        }

        // Debounce per (player,sign) — prevents a participant from clicking rapidly trying
        // to race-condition the shop chest.
        String key = customer.getUniqueId() + "@" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
        long now = System.currentTimeMillis();
        Long last = lastInteractMs.get(key);
        // A rejected click is cancelled so it doesn't fall through to vanilla sign behaviour
        // either.
        if (last != null && (now - last) < INTERACT_COOLDOWN_MS) {
            e.setCancelled(true);
            return;
        }
        lastInteractMs.put(key, now);

        Material material = Material.matchMaterial(shop.material());
        if (material == null) {
            customer.sendMessage(Component.text("✗ Shop has invalid material — report to owner.", NamedTextColor.RED));
            return;
        }

        // The chest is looked up in the sign's world, because the shop row stores only one world
        // name.
        Block chestBlock = loc.getWorld().getBlockAt(shop.chestX(), shop.chestY(), shop.chestZ());
        if (!(chestBlock.getState() instanceof org.bukkit.block.Container container)) {
            customer.sendMessage(Component.text("✗ Backing chest was removed — shop is broken.", NamedTextColor.RED));
            return;
        }

        java.util.UUID ownerUuid;
        try {
            ownerUuid = java.util.UUID.fromString(shop.ownerUuid());
        } catch (IllegalArgumentException ex) {
            customer.sendMessage(Component.text("✗ Shop has invalid owner — cannot transact.", NamedTextColor.RED));
            return;
        }

        if ("sell".equals(shop.kind())) {
            // Sell shop: customer BUYS from owner.
            runCustomerBuy(customer, shop, material, container.getInventory(), ownerUuid);
        } else {
            // Buy shop: customer SELLS to owner (owner wants stock).
            runCustomerSell(customer, shop, material, container.getInventory(), ownerUuid);
        }
    }

    /** Customer buys N of {@code material} from the shop's chest. */
    private void runCustomerBuy(Player customer, DatabaseManager.PlayerShop shop, Material mat,
                                org.bukkit.inventory.Inventory chestInv, java.util.UUID ownerUuid) {
        double bal = economy.getBalance(customer.getUniqueId());
        if (bal < shop.price()) {
            customer.sendMessage(Component.text("✗ You need " + economy.formatAmount(shop.price())
                    + " — you have " + economy.formatAmount(bal) + ".", NamedTextColor.RED));
            return;
        }
        int stock = countMaterial(chestInv, mat);
        if (stock < shop.quantity()) {
            customer.sendMessage(Component.text("✗ Shop is out of stock ("
                    + stock + "/" + shop.quantity() + ").", NamedTextColor.RED));
            return;
        }
        PlayerInventory inv = customer.getInventory();
        // A purchase is refused only when there is no empty slot and the matching stacks can't
        // absorb the quantity.
        if (inv.firstEmpty() == -1 && !canStack(inv, mat, shop.quantity())) {
            customer.sendMessage(Component.text("✗ Your inventory is full.", NamedTextColor.RED));
            return;
        }
        if (!economy.withdraw(customer.getUniqueId(), customer.getName(), shop.price())) {
            customer.sendMessage(Component.text("✗ Purchase failed — insufficient funds.", NamedTextColor.RED));
            return;
        }
        // Move items from chest into customer inventory.
        List<ItemStack> taken = takeMaterial(chestInv, mat, shop.quantity());
        for (ItemStack s : taken) {
            Map<Integer, ItemStack> leftover = inv.addItem(s);
            for (ItemStack l : leftover.values()) {
                if (l != null && !l.getType().isAir()) {
                    // Inventory overflowed after the capacity check — drop on ground so the items aren't lost.
                    customer.getWorld().dropItemNaturally(customer.getLocation(), l);
                }
            }
        }
        economy.deposit(ownerUuid, shop.ownerName(), shop.price());
        customer.updateInventory();
        customer.sendMessage(Component.text("✓ Bought " + shop.quantity() + "× " + prettyItemName(mat.name())
                + " from " + shop.ownerName() + " for " + economy.formatAmount(shop.price()) + ".", NamedTextColor.GREEN));
        db.logAudit(customer.getName(), "player_shop_buy",
                mat.name().toLowerCase() + "×" + shop.quantity(),
                "{\"price\":" + shop.price() + ",\"shopId\":" + shop.id()
                        + ",\"owner\":\"" + shop.ownerName() + "\"}", null);
        String details = "{\"material\":\"" + mat.name().toLowerCase() + "\",\"qty\":" + shop.quantity()
                + ",\"shopId\":" + shop.id() + "}";
        db.recordLedger("player_shop_buy", customer.getUniqueId().toString(), customer.getName(),
                shop.ownerUuid(), shop.ownerName(), shop.price(), "transfer", details);
    }

    /** Customer sells N of {@code material} to the shop (a buy-shop). */
    private void runCustomerSell(Player customer, DatabaseManager.PlayerShop shop, Material mat,
                                 org.bukkit.inventory.Inventory chestInv, java.util.UUID ownerUuid) {
        PlayerInventory inv = customer.getInventory();
        int have = countMaterial(inv, mat);
        if (have < shop.quantity()) {
            customer.sendMessage(Component.text("✗ You need " + shop.quantity() + "× "
                    + prettyItemName(mat.name()) + " but only have " + have + ".", NamedTextColor.RED));
            return;
        }
        double ownerBal = economy.getBalance(ownerUuid);
        if (ownerBal < shop.price()) {
            customer.sendMessage(Component.text("✗ Shop owner doesn't have enough money ("
                    + economy.formatAmount(ownerBal) + " / " + economy.formatAmount(shop.price()) + ").", NamedTextColor.RED));
            return;
        }
        if (!chestHasSpace(chestInv, mat, shop.quantity())) {
            customer.sendMessage(Component.text("✗ Shop chest is full — ask the owner to empty it.", NamedTextColor.RED));
            return;
        }
        if (!economy.withdraw(ownerUuid, shop.ownerName(), shop.price())) {
            customer.sendMessage(Component.text("✗ Shop owner payment failed.", NamedTextColor.RED));
            return;
        }
        // Move items from customer into chest.
        List<ItemStack> taken = takeMaterial(inv, mat, shop.quantity());
        for (ItemStack s : taken) {
            Map<Integer, ItemStack> leftover = chestInv.addItem(s);
            for (ItemStack l : leftover.values()) {
                if (l != null && !l.getType().isAir()) {
                    customer.getWorld().dropItemNaturally(customer.getLocation(), l);
                }
            }
        }
        economy.deposit(customer.getUniqueId(), customer.getName(), shop.price());
        customer.updateInventory();
        customer.sendMessage(Component.text("✓ Sold " + shop.quantity() + "× " + prettyItemName(mat.name())
                + " to " + shop.ownerName() + " for " + economy.formatAmount(shop.price()) + ".", NamedTextColor.GREEN));
        db.logAudit(customer.getName(), "player_shop_sell",
                mat.name().toLowerCase() + "×" + shop.quantity(),
                "{\"price\":" + shop.price() + ",\"shopId\":" + shop.id()
                        + ",\"owner\":\"" + shop.ownerName() + "\"}", null);
        String details = "{\"material\":\"" + mat.name().toLowerCase() + "\",\"qty\":" + shop.quantity()
                + ",\"shopId\":" + shop.id() + ",\"fromOwner\":\"" + shop.ownerName() + "\"}";
        db.recordLedger("player_shop_sell", customer.getUniqueId().toString(), customer.getName(),
                shop.ownerUuid(), shop.ownerName(), shop.price(), "transfer", details);
    }

    // ─── Block break protection ─────────────────────────────────────────────

    /**
     * Breaking protection for shop blocks. Fires on BOTH:
     *   - SIGN blocks
     *   - CONTAINER blocks (chest / barrel / shulker — backing chest for a shop)
     *
     * Only the owner or an admin may break them; a permitted break
     * deregisters the shop row.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(org.bukkit.event.block.BlockBreakEvent e) {
        Block block = e.getBlock();
        Location loc = block.getLocation();

        // ── Sign path ────────────────────────────────────────────────────
        if (block.getState() instanceof org.bukkit.block.Sign) {
            // Both handlers run at HIGH priority and skip events another plugin already cancelled.
            DatabaseManager.PlayerShop shop = db.getPlayerShopBySign(
                    loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            if (shop == null) return;
            if (plugin.getConfig().getBoolean("economy.player-shops.protect-sign-break", true)) {
                if (!canEdit(e.getPlayer(), shop)) {
                    e.setCancelled(true);
                    e.getPlayer().sendMessage(Component.text(
                            "✗ This shop belongs to " + shop.ownerName() + ". Only the owner or an admin can break it.",
                            NamedTextColor.RED));
                    return;
                }
            }
            // If sign protection is turned off, anyone breaking the sign also removes the shop
            // row.
            db.deletePlayerShop(loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            e.getPlayer().sendMessage(Component.text("✓ Removed shop sign.", NamedTextColor.GREEN));
            db.logAudit(e.getPlayer().getName(),
                    "player_shop_delete", shop.material().toLowerCase() + "×" + shop.quantity(),
                    "{\"shopId\":" + shop.id() + "}", null);
            return;
        }

        // ── Container path: breaking the backing chest deregisters the shop ──
        if (block.getState() instanceof org.bukkit.block.Container) {
            DatabaseManager.PlayerShop shop = findShopForChestBlock(block);
            // This can re-create a row for a chest that is about to be broken. The row is then
            // deleted below.
            if (shop == null) shop = reregisterShopFromAdjacentSign(block);
            boolean protectOn = plugin.getConfig().getBoolean("economy.player-shops.protect-chest-break", true);
            if (shop == null) {
                // No shop record, but a shop sign is adjacent: block the break for non-admins.
                if (protectOn && hasShopHeaderNearby(block)) {
                    if (!e.getPlayer().hasPermission("nova.admin")) {
                        e.setCancelled(true);
                        e.getPlayer().sendMessage(Component.text(
                                "✗ This chest appears to back an unregistered shop — ask an admin to re-place the sign first.",
                                NamedTextColor.RED));
                    }
                }
                return;
            }
            // With chest protection off, any player's break goes through and the shop is
            // deregistered.
            if (protectOn && !canEdit(e.getPlayer(), shop)) {
                e.setCancelled(true);
                e.getPlayer().sendMessage(Component.text(
                        "✗ This chest is backing " + shop.ownerName() + "'s shop. Break the shop sign first.",
                        NamedTextColor.RED));
                return;
            }
            // Admin with nova.admin is permitted to break someone else's shop
            // chest; warn them that they are bypassing the protection.
            if (protectOn && !e.getPlayer().getUniqueId().toString().equals(shop.ownerUuid())
                    && e.getPlayer().hasPermission("nova.admin")) {
                e.getPlayer().sendMessage(Component.text(
                        "⚠ Admin bypass — breaking " + shop.ownerName()
                                + "'s shop chest. Non-admins would be blocked.",
                        NamedTextColor.YELLOW));
            }
            // The row is deleted by its sign coordinates, because deletePlayerShop is keyed by
            // sign.
            db.deletePlayerShop(shop.world(), shop.signX(), shop.signY(), shop.signZ());
            e.getPlayer().sendMessage(Component.text("✓ Removed shop (backing chest destroyed).", NamedTextColor.GREEN));
            db.logAudit(e.getPlayer().getName(),
                    "player_shop_delete_chest", shop.material().toLowerCase() + "×" + shop.quantity(),
                    "{\"shopId\":" + shop.id() + ",\"reason\":\"chest-break\"}", null);
        }
    }

    /**
     * Prevents a shop chest from being contaminated with items that aren't
     * the shop's registered material. Shift-clicks from the player's
     * inventory and cursor placements into the shop chest are cancelled if
     * the moving item's material doesn't match {@code shop.material()}.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShopChestClick(org.bukkit.event.inventory.InventoryClickEvent e) {
        if (!plugin.getConfig().getBoolean("economy.player-shops.enforce-item-type", true)) return;
        org.bukkit.inventory.InventoryHolder holder = e.getInventory().getHolder();
        Block target = locateContainerBlock(holder);
        if (target == null) return;
        DatabaseManager.PlayerShop shop = findShopForChestBlock(target);
        if (shop == null) return;
        Material shopMat = Material.matchMaterial(shop.material());
        if (shopMat == null) return;

        org.bukkit.event.inventory.InventoryAction action = e.getAction();
        // For shift-clicks the cursor is normally empty, so the clicked slot's item is checked.
        ItemStack moving = candidateMovingItem(e);
        if (moving == null || moving.getType().isAir()) return;
        if (moving.getType() == shopMat) return; // matches — allow

        // Only guard flows that push items INTO the shop chest.
        boolean toShopChest = false;
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY:
                // A shift-click in the bottom inventory moves the item into the shop chest.
                toShopChest = e.getRawSlot() >= e.getView().getTopInventory().getSize();
                if (e.getRawSlot() < e.getView().getTopInventory().getSize()) toShopChest = false;
                break;
            case PLACE_ALL:
            case PLACE_SOME:
            case PLACE_ONE:
            case SWAP_WITH_CURSOR:
                // A negative raw slot means a click outside the window, which is never counted as
                // going into the chest.
                toShopChest = e.getRawSlot() < e.getView().getTopInventory().getSize() && e.getRawSlot() >= 0;
                break;
            default: break;
        }
        if (!toShopChest) return;

        e.setCancelled(true);
        if (e.getWhoClicked() instanceof Player p) {
            p.sendMessage(Component.text(
                    "✗ This shop chest only accepts " + prettyItemName(shopMat.name())
                            + " (you tried: " + prettyItemName(moving.getType().name()) + ").",
                    NamedTextColor.RED));
        }
    }

    /**
     * Hopper-feed / dropper equivalent of the player-chest guard above —
     * automated items wouldn't trip {@link org.bukkit.event.inventory.InventoryClickEvent}
     * but they'd contaminate the shop chest just the same. Cancel any
     * InventoryMoveItemEvent whose destination is a shop chest and whose
     * ItemStack material doesn't match the shop's configured material.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopperMove(org.bukkit.event.inventory.InventoryMoveItemEvent e) {
        if (!plugin.getConfig().getBoolean("economy.player-shops.enforce-item-type", true)) return;
        Block target = locateContainerBlock(e.getDestination().getHolder());
        if (target == null) return;
        DatabaseManager.PlayerShop shop = findShopForChestBlock(target);
        if (shop == null) return;
        Material shopMat = Material.matchMaterial(shop.material());
        if (shopMat == null) return;
        // Only a mismatched material is cancelled. A matching hopper or dropper feed is allowed
        // through.
        if (e.getItem().getType() == shopMat) return;
        e.setCancelled(true);
    }

    private static Block locateContainerBlock(org.bukkit.inventory.InventoryHolder holder) {
        if (holder == null) return null;
        // For double chests use the left half; the shop lookup also checks
        // the other half.
        if (holder instanceof org.bukkit.block.DoubleChest dc) {
            // Double-chest holders map to the left half. findShopForChestBlock then also checks
            // the right half.
            org.bukkit.inventory.InventoryHolder left = dc.getLeftSide();
            if (left instanceof org.bukkit.block.Chest c) return c.getBlock();
        }
        // Non-block holders, such as players or minecarts, return null and are not guarded.
        if (holder instanceof org.bukkit.block.BlockState bs) return bs.getBlock();
        return null;
    }

    /**
     * Best-effort "what item is going into the shop chest" — Bukkit's
     * {@code e.getCursor()} is the cursor (what the player is holding) and
     * {@code e.getCurrentItem()} is the slot they clicked. We prefer the
     * CURSOR; fall back to the clicked slot if the cursor is empty.
     */
    private static ItemStack candidateMovingItem(org.bukkit.event.inventory.InventoryClickEvent e) {
        ItemStack cursor = e.getCursor();
        if (cursor != null && !cursor.getType().isAir()) return cursor;
        return e.getCurrentItem();
    }

    // ─── Item frame protection ──────────────────────────────────────────────

    /**
     * Stops non-owners from rotating or taking the item in item frames
     * within one block of a shop chest or sign. Admins get a bypass notice.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemFrameInteract(PlayerInteractEntityEvent e) {
        if (!plugin.getConfig().getBoolean("economy.player-shops.protect-item-frames", true)) return;
        Entity ent = e.getRightClicked();
        if (!(ent instanceof ItemFrame)) return;
        DatabaseManager.PlayerShop shop = findShopForEntity(ent);
        if (shop == null) return;
        Player clicker = e.getPlayer();
        boolean isOwner = clicker.getUniqueId().toString().equals(shop.ownerUuid());
        boolean isAdmin = clicker.hasPermission("nova.admin");
        if (isOwner || isAdmin) {
            if (!isOwner && isAdmin) {
                clicker.sendMessage(Component.text(
                        "⚠ Admin bypass — rotating item on " + shop.ownerName() + "'s shop frame.",
                        NamedTextColor.YELLOW));
            }
            return;
        }
        e.setCancelled(true);
        clicker.sendMessage(Component.text(
                "✗ This item frame is on " + shop.ownerName()
                        + "'s shop. Right-click the sign to buy/sell.",
                NamedTextColor.RED));
    }

    /** Block damage/break of item frames on shop blocks (only non-owners affected). */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemFrameDamage(EntityDamageByEntityEvent e) {
        if (!plugin.getConfig().getBoolean("economy.player-shops.protect-item-frames", true)) return;
        if (!(e.getEntity() instanceof ItemFrame)) return;
        // Only player damagers are guarded.
        if (!(e.getDamager() instanceof Player clicker)) return;
        DatabaseManager.PlayerShop shop = findShopForEntity(e.getEntity());
        if (shop == null) return;
        boolean isOwner = clicker.getUniqueId().toString().equals(shop.ownerUuid());
        boolean isAdmin = clicker.hasPermission("nova.admin");
        if (isOwner || isAdmin) return;
        e.setCancelled(true);
        clicker.sendMessage(Component.text(
                "✗ You can't break items off " + shop.ownerName() + "'s shop display.",
                NamedTextColor.RED));
    }

    /** Block hanging-entity removal for shop frames. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemFrameBreak(org.bukkit.event.hanging.HangingBreakByEntityEvent e) {
        if (!plugin.getConfig().getBoolean("economy.player-shops.protect-item-frames", true)) return;
        if (!(e.getEntity() instanceof ItemFrame)) return;
        DatabaseManager.PlayerShop shop = findShopForEntity(e.getEntity());
        if (shop == null) return;
        Entity remover = e.getRemover();
        if (remover instanceof Player clicker) {
            boolean isOwner = clicker.getUniqueId().toString().equals(shop.ownerUuid());
            boolean isAdmin = clicker.hasPermission("nova.admin");
            if (isOwner || isAdmin) return;
            e.setCancelled(true);
            clicker.sendMessage(Component.text(
                    "✗ You can't break " + shop.ownerName() + "'s shop display frame.",
                    NamedTextColor.RED));
            return;
        }
        // Non-player remover → cancel too. Explosion cleanup of the shop
        // block + sign is handled by {@link #onBlockExplode}.
        e.setCancelled(true);
    }

    /**
     * Looks up the player shop whose chest or sign is within 1 block of the
     * given entity.
     */
    private DatabaseManager.PlayerShop findShopForEntity(Entity ent) {
        if (ent == null) return null;
        Location l = ent.getLocation();
        String w = l.getWorld().getName();
        int bx = l.getBlockX(), by = l.getBlockY(), bz = l.getBlockZ();
        // This scans a 3×3×3 cube, up to 54 database lookups per frame event. It returns the first
        // match in scan order.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    DatabaseManager.PlayerShop s = db.getPlayerShopByChest(w, bx + dx, by + dy, bz + dz);
                    if (s != null) return s;
                    s = db.getPlayerShopBySign(w, bx + dx, by + dy, bz + dz);
                    if (s != null) return s;
                }
            }
        }
        return null;
    }

    /**
     * Explosions bypass BlockBreakEvent, so scan each destroyed block and
     * delete any shop row whose sign or chest was blown up.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(org.bukkit.event.block.BlockExplodeEvent e) {
        // Both events run at MONITOR and skip cancelled events, so rows are only deleted for
        // explosions that actually happen.
        cleanupExplodedBlocks(e.blockList());
    }

    /** Same cleanup for EntityExplodeEvent — creeper / TNT minecart / etc. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(org.bukkit.event.entity.EntityExplodeEvent e) {
        cleanupExplodedBlocks(e.blockList());
    }

    private void cleanupExplodedBlocks(java.util.List<Block> blocks) {
        if (blocks == null || blocks.isEmpty()) return;
        for (Block b : blocks) {
            Location l = b.getLocation();
            String w = l.getWorld().getName();
            int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
            // If the exploded block is a shop sign, drop the row.
            DatabaseManager.PlayerShop viaSign = db.getPlayerShopBySign(w, x, y, z);
            if (viaSign != null) {
                db.deletePlayerShop(w, x, y, z);
                db.logAudit("SYSTEM", "player_shop_delete_explosion",
                        viaSign.material().toLowerCase() + "×" + viaSign.quantity(),
                        "{\"shopId\":" + viaSign.id() + ",\"reason\":\"explosion-sign\"}", null);
                // Once a sign is removed, the chest lookup for the same block is skipped.
                continue;
            }
            // If it's the shop chest, drop the row.
            DatabaseManager.PlayerShop viaChest = findShopForChestBlock(b);
            if (viaChest != null) {
                // The sign row is deleted in the exploded block's world, using the shop's stored
                // sign coordinates.
                db.deletePlayerShop(w, viaChest.signX(), viaChest.signY(), viaChest.signZ());
                db.logAudit("SYSTEM", "player_shop_delete_explosion",
                        viaChest.material().toLowerCase() + "×" + viaChest.quantity(),
                        "{\"shopId\":" + viaChest.id() + ",\"reason\":\"explosion-chest\"}", null);
            }
        }
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private boolean canEdit(Player p, DatabaseManager.PlayerShop shop) {
        return p.hasPermission("nova.admin") || p.getUniqueId().toString().equals(shop.ownerUuid());
    }

    /**
     * Resolves a shop that may be attached to this container. Handles multi-block
     * chests (each of the two chest halves has its own getLocation, but the shop
     * was registered against ONE of them). We check the given block first, then
     * attempt to find the other half of a double chest via InventoryHolder.
     */
    private DatabaseManager.PlayerShop findShopForChestBlock(Block block) {
        if (block == null) return null;
        Location loc = block.getLocation();
        String w = loc.getWorld().getName();
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();

        // An exact match on the stored coordinates is tried before the more costly double-chest
        // resolution.
        DatabaseManager.PlayerShop shop = db.getPlayerShopByChest(w, x, y, z);
        if (shop != null) return shop;

        // Check the other half of a double chest. If we can't determine it safely,
        // give up rather than risking a false match.
        try {
            org.bukkit.block.BlockState state = block.getState();
            if (state instanceof org.bukkit.block.Chest chestState) {
                org.bukkit.inventory.Inventory inv = chestState.getInventory();
                org.bukkit.inventory.InventoryHolder holder = inv.getHolder();
                if (holder instanceof org.bukkit.block.DoubleChest dc) {
                    org.bukkit.inventory.InventoryHolder left = dc.getLeftSide();
                    org.bukkit.inventory.InventoryHolder right = dc.getRightSide();
                    for (org.bukkit.inventory.InventoryHolder side : new org.bukkit.inventory.InventoryHolder[]{ left, right }) {
                        if (side instanceof org.bukkit.block.Chest sideChest) {
                            Location sideLoc = sideChest.getLocation();
                            // The clicked half itself is skipped, because it was already looked up
                            // above.
                            if (sideLoc.getBlockX() != x || sideLoc.getBlockY() != y || sideLoc.getBlockZ() != z) {
                                shop = db.getPlayerShopByChest(w, sideLoc.getBlockX(), sideLoc.getBlockY(), sideLoc.getBlockZ());
                                if (shop != null) return shop;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) { /* BlockState API guard */ }
        return null;
    }

    /**
     * Returns true if any of the six blocks touching the container is a sign
     * whose top line is a player-shop header. Used by the protect-chest
     * handlers as a last-ditch net for cases where the DB lookup misses.
     *
     * When this returns true, non-admins are still blocked from opening or
     * breaking the chest; admins are told to break the sign and re-place it.
     */
    private boolean hasShopHeaderNearby(Block chestBlock) {
        if (chestBlock == null) return false;
        Block[] neighbours = new Block[]{
                chestBlock.getRelative(BlockFace.UP),
                chestBlock.getRelative(BlockFace.DOWN),
                chestBlock.getRelative(BlockFace.NORTH),
                chestBlock.getRelative(BlockFace.SOUTH),
                chestBlock.getRelative(BlockFace.EAST),
                chestBlock.getRelative(BlockFace.WEST)
        };
        for (Block n : neighbours) {
            if (n == null) continue;
            if (!(n.getState() instanceof org.bukkit.block.Sign sign)) continue;
            // Only the front side of the sign is read. A header on the back is not detected.
            String line0 = plainLine(sign.getSide(org.bukkit.block.sign.Side.FRONT).line(0));
            ShopSignParser.HeaderKind hk = ShopSignParser.parseHeader(line0);
            if (hk.isPlayer()) return true;
        }
        return false;
    }

    /**
     * Re-registers a player shop from an adjacent shop sign when the DB has no row for
     * that sign. Only fires when the owner name on the sign resolves to a known
     * player UUID — we don't fabricate records.
     */
    private DatabaseManager.PlayerShop reregisterShopFromAdjacentSign(Block chestBlock) {
        if (chestBlock == null) return null;
        Block[] neighbours = {
                chestBlock.getRelative(BlockFace.UP),
                chestBlock.getRelative(BlockFace.DOWN),
                chestBlock.getRelative(BlockFace.NORTH),
                chestBlock.getRelative(BlockFace.SOUTH),
                chestBlock.getRelative(BlockFace.EAST),
                chestBlock.getRelative(BlockFace.WEST)
        };
        for (Block n : neighbours) {
            if (n == null) continue;
            if (!(n.getState() instanceof org.bukkit.block.Sign sign)) continue;
            org.bukkit.block.sign.SignSide front = sign.getSide(org.bukkit.block.sign.Side.FRONT);
            String l0 = plainLine(front.line(0));
            String l1 = plainLine(front.line(1));
            String l2 = plainLine(front.line(2));
            String l3 = plainLine(front.line(3));
            ShopSignParser.HeaderKind hk = ShopSignParser.parseHeader(l0);
            if (!hk.isPlayer()) continue;

            // Don't double-register if some other path raced us.
            Location sloc = n.getLocation();
            // An existing row for this sign means it's already registered, so that sign is
            // skipped.
            if (db.getPlayerShopBySign(sloc.getWorld().getName(),
                    sloc.getBlockX(), sloc.getBlockY(), sloc.getBlockZ()) != null) continue;

            // Owner MUST resolve to a known player — we can't manufacture an
            // identity out of a corrupted sign.
            String ownerName = l3 != null ? l3 : "";
            if (ownerName.isBlank()) continue;
            String ownerUuid = db.getPlayerUuidByName(ownerName);
            if (ownerUuid == null) continue;

            org.bukkit.inventory.Inventory inv = null;
            if (chestBlock.getState() instanceof org.bukkit.block.Container c) inv = c.getInventory();
            // Passing no player means material detection can only use the text and the chest
            // contents.
            ShopSignParser.MaterialResolution mat = ShopSignParser.resolveMaterial(l1, null, inv);
            if (mat.material() == null) continue;

            int qty = ShopSignParser.parseQuantity(l2);
            // Anything outside 1 to 64 falls back to 1 instead of discarding the sign.
            if (qty < 1 || qty > 64) qty = 1;
            // At creation the price goes on line 2 as "× qty @ price", so both parsers are tried
            // on that line.
            double price = ShopSignParser.parsePrice(l2);
            if (Double.isNaN(price)) price = ShopSignParser.extractInlinePrice(l2);
            if (Double.isNaN(price) || price <= 0) continue;

            // Insert new row with the CORRECT chest + sign coordinates.
            long id = db.insertPlayerShop(
                    sloc.getWorld().getName(),
                    sloc.getBlockX(), sloc.getBlockY(), sloc.getBlockZ(),
                    chestBlock.getX(), chestBlock.getY(), chestBlock.getZ(),
                    ownerUuid, ownerName,
                    hk.kindString(), mat.material().name(), qty, price);
            if (id > 0) {
                plugin.getLogger().info("[Shops] Auto-reregistered shop #" + id
                        + " from orphaned sign at " + sloc.getBlockX() + "," + sloc.getBlockY() + "," + sloc.getBlockZ()
                        + " (owner=" + ownerName + ", " + mat.material().name() + "×" + qty + " @ $" + price + ")");
                db.logAudit("SYSTEM", "player_shop_auto_reregister",
                        mat.material().name().toLowerCase() + "×" + qty,
                        "{\"shopId\":" + id + ",\"owner\":\"" + ownerName + "\"}", null);
                // Return the fresh row.
                return db.getPlayerShopBySign(sloc.getWorld().getName(),
                        sloc.getBlockX(), sloc.getBlockY(), sloc.getBlockZ());
            }
        }
        return null;
    }

    private Block findBackingContainer(Block signBlock) {
        BlockData data = signBlock.getBlockData();
        if (data instanceof WallSign ws) {
            // A wall sign's facing points away from the block it hangs on, so the opposite face is
            // its support.
            BlockFace attached = ws.getFacing().getOppositeFace(); // the block the wall sign hangs on
            Block cand = signBlock.getRelative(attached);
            if (cand.getState() instanceof org.bukkit.block.Container) return cand;
        } else {
            // Standing sign: check the block directly below.
            Block cand = signBlock.getRelative(BlockFace.DOWN);
            if (cand.getState() instanceof org.bukkit.block.Container) return cand;
        }
        return null;
    }

    /**
     * Prints a helpful multi-line error to the placer of a shop sign. Every error
     * path goes through here so format is consistent:
     *
     *   ✗ Headline describing what was wrong.
     *      detail line (gray), if given.
     *      Did you mean: X   (if a suggestion was computed)
     *   followed by the sign format help.
     */
    private static void sendShopError(Player p, String headline, String detail, String suggestion) {
        p.sendMessage(Component.text("✗ " + headline, NamedTextColor.RED));
        if (detail != null) {
            p.sendMessage(Component.text("   " + detail, NamedTextColor.GRAY));
        }
        if (suggestion != null) {
            p.sendMessage(Component.text("   Did you mean: ", NamedTextColor.YELLOW)
                    .append(Component.text(suggestion, NamedTextColor.WHITE)));
        }
        for (String line : ShopSignParser.formatHelp(false)) {
            p.sendMessage(Component.text(line, NamedTextColor.DARK_GRAY));
        }
    }

    // ─── parsing helpers ────────────────────────────────────────────────────

    private static String plainLine(net.kyori.adventure.text.Component c) {
        // A null line reads as empty text, so the header parsers never get null.
        if (c == null) return "";
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** "diamond" → "Diamond"; "raw_iron" → "Raw iron"; purely cosmetic. */
    private static String prettyItemName(String materialName) {
        // For example, "RAW_IRON" becomes "raw iron" and then "Raw iron".
        String lc = materialName.toLowerCase().replace('_', ' ');
        // This guards charAt(0) when given an empty material name.
        if (lc.isEmpty()) return lc;
        return Character.toUpperCase(lc.charAt(0)) + lc.substring(1);
    }

    // Header detection lives in ShopSignParser.HeaderKind; we just call into it.

    private static int countMaterial(org.bukkit.inventory.Inventory inv, Material mat) {
        int total = 0;
        for (ItemStack s : inv.getContents()) {
            if (s != null && s.getType() == mat) total += s.getAmount();
        }
        return total;
    }

    /** Removes {@code qty} of {@code mat} from {@code inv} and returns the removed stacks. */
    private static List<ItemStack> takeMaterial(org.bukkit.inventory.Inventory inv, Material mat, int qty) {
        // Walks slots in order and copies the contents array, so the items handed back are clones
        // and never share state with the slots. A full stack is cleared and a partial stack is
        // split. For example, with qty 10 and stacks of 6 and 64, it returns 6 and 4 and leaves 60
        // in the second slot.
        int remaining = qty;
        ItemStack[] contents = inv.getContents();
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack s = contents[i];
            if (s == null || s.getType() != mat) continue;
            // This never takes more than the slot holds or more than is still owed, so remaining
            // never drops below zero.
            int take = Math.min(remaining, s.getAmount());
            if (take >= s.getAmount()) {
                // Move whole stack.
                out.add(s.clone());
                contents[i] = null;
            } else {
                // Split stack.
                ItemStack split = s.clone();
                split.setAmount(take);
                out.add(split);
                s.setAmount(s.getAmount() - take);
            }
            remaining -= take;
        }
        // The slot edits only reach the live inventory through this write-back, so without it
        // nothing would actually be removed.
        inv.setContents(contents);
        return out;
    }

    private static void removeMaterial(org.bukkit.inventory.Inventory inv, Material mat, int qty) {
        int remaining = qty;
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack s = contents[i];
            if (s == null || s.getType() != mat) continue;
            int take = Math.min(remaining, s.getAmount());
            if (take >= s.getAmount()) {
                contents[i] = null;
            } else {
                s.setAmount(s.getAmount() - take);
            }
            remaining -= take;
        }
        inv.setContents(contents);
    }

    private static boolean canStack(org.bukkit.inventory.Inventory inv, Material mat, int qty) {
        int remaining = qty;
        for (ItemStack s : inv.getContents()) {
            if (s == null || s.getType() != mat) continue;
            // Only partial stacks of the same material count here, so empty slots don't. Callers
            // run this only after firstEmpty() has found no empty slot.
            int space = s.getMaxStackSize() - s.getAmount();
            remaining -= space;
            if (remaining <= 0) return true;
        }
        // With no matching stacks, qty is returned unchanged. Since qty is at least 1, this comes
        // out false.
        return remaining <= 0;
    }

    /**
     * Returns true when the chest has room for {@code qty} additional items of
     * {@code mat} — counting partial stacks of the same material and empty slots.
     * Prevents the "payment took, items didn't" scenario when the shop chest is
     * almost full.
     */
    private static boolean chestHasSpace(org.bukkit.inventory.Inventory chestInv, Material mat, int qty) {
        int free = 0;
        for (ItemStack s : chestInv.getContents()) {
            // Each empty slot counts as one full stack of the shop material. For example, for
            // cobblestone two empty slots plus a stack of 60 give 64 + 64 + 4 = 132 free.
            if (s == null || s.getType().isAir()) { free += mat.getMaxStackSize(); continue; }
            if (s.getType() != mat) continue;
            free += s.getMaxStackSize() - s.getAmount();
            // The early return is only reached from a matching stack. An empty slot that pushes
            // the total past qty is caught by the check after the loop instead.
            if (free >= qty) return true;
        }
        return free >= qty;
    }

    /**
     * Faces scanned around each shop container when hunting for attached
     * shop signs: the four horizontal faces plus up.
     */
    private static final BlockFace[] HORIZONTAL_AND_TOP = {
            BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP
    };

    /**
     * Scrub a shop's blocks + item frames from the world. Behaviour:
     *
     *   1. Drops the shop's inventory contents as world items at the chest
     *      location so stock isn't silently destroyed.
     *   2. Removes each shop sign on a horizontal or top face of the chest
     *      (either half of a double chest), plus the sign stored in the DB row.
     *   3. Removes item frames attached to the chest or those signs,
     *      dropping their items.
     *   4. Sets the container blocks to air.
     *
     * @return short human-readable summary of what was cleaned up, or null
     *         if the shop's world isn't loaded
     */
    public String removeShopStructure(
            com.cyririo.sync.DatabaseManager.PlayerShop shop,
            String adminName) {
        org.bukkit.World world =
                org.bukkit.Bukkit.getWorld(shop.world());
        if (world == null) {
            // World not loaded — nothing to scrub in-world.
            return null;
        }

        org.bukkit.Location containerLoc =
                new org.bukkit.Location(world, shop.chestX(),
                        shop.chestY(), shop.chestZ());
        org.bukkit.block.Block containerBlock = containerLoc.getBlock();

        int containerItemCount = 0;
        int frameItemCount = 0;
        int signsRemoved = 0;
        int framesRemoved = 0;

        // Build the list of container blocks that are "the shop chest".
        // For double chests we need BOTH halves — the shop DB row stores
        // just one chest coordinate, but the other half also belongs to
        // the shop and needs cleanup too (frames + signs attached to
        // either half should be removed).
        java.util.List<org.bukkit.block.Block> allContainerBlocks = new java.util.ArrayList<>(2);
        if (containerBlock.getState() instanceof org.bukkit.block.Container container) {
            allContainerBlocks.add(containerBlock);
            // Resolve the other half of a double chest, if this was one.
            if (container.getInventory() instanceof org.bukkit.inventory.DoubleChestInventory dci) {
                org.bukkit.Location leftLoc = dci.getLeftSide().getLocation();
                org.bukkit.Location rightLoc = dci.getRightSide().getLocation();
                if (leftLoc != null && !leftLoc.getBlock().equals(containerBlock)) {
                    allContainerBlocks.add(leftLoc.getBlock());
                }
                if (rightLoc != null && !rightLoc.getBlock().equals(containerBlock)) {
                    allContainerBlocks.add(rightLoc.getBlock());
                }
            }

            // Drop every item stack as a world item so stock isn't lost.
            org.bukkit.inventory.Inventory inv = container.getInventory();
            for (org.bukkit.inventory.ItemStack stack : inv.getContents()) {
                if (stack != null && !stack.getType().isAir()) {
                    // A double chest's combined inventory all drops at the stored half's centre.
                    world.dropItemNaturally(
                            containerLoc.clone().add(0.5, 0.5, 0.5), stack);
                    containerItemCount += stack.getAmount();
                }
            }
            // The inventory is cleared after dropping, so setting the block to air later can't
            // drop the stock a second time.
            inv.clear();
        } else {
            // Not a Container — still try to clean up the block itself
            allContainerBlocks.add(containerBlock);
        }

        // Scrub shop-related signs attached to ANY horizontal/top neighbour
        // of ANY part of the shop chest. We scan sign blocks by CONTENT
        // ([NOVA BUY] / [NOVA SELL] on line 0) rather than by coordinate.
        java.util.List<org.bukkit.block.Block> signBlocks = new java.util.ArrayList<>();
        for (org.bukkit.block.Block cb : allContainerBlocks) {
            for (org.bukkit.block.BlockFace face : HORIZONTAL_AND_TOP) {
                org.bukkit.block.Block neighbor = cb.getRelative(face);
                if (neighbor.getState() instanceof org.bukkit.block.Sign sign) {
                    String line0 = plainLine(sign.getSide(
                            org.bukkit.block.sign.Side.FRONT).line(0)).toLowerCase();
                    // The check matches text without brackets and is case-insensitive. Any sign
                    // beside the chest that mentions these words is removed.
                    if (line0.contains("[nova buy]") || line0.contains("[nova sell]")
                            || line0.contains("nova buy") || line0.contains("nova sell")) {
                        signBlocks.add(neighbor);
                    }
                }
            }
        }
        // Also explicitly grab the DB-indexed sign block in case it isn't
        // adjacent.
        org.bukkit.block.Block dbSign = world.getBlockAt(
                shop.signX(), shop.signY(), shop.signZ());
        // The stored sign is also removed, but only if it is still a sign, and it's never counted
        // twice.
        if (dbSign.getState() instanceof org.bukkit.block.Sign && !signBlocks.contains(dbSign)) {
            signBlocks.add(dbSign);
        }
        for (org.bukkit.block.Block sb : signBlocks) {
            // The shop is being removed, so the sign text isn't kept.
            sb.setType(org.bukkit.Material.AIR);
            signsRemoved++;
        }

        // Item frames: scan a 1.2-block box around EVERY part of the
        // shop chest. A frame attached to either half of a double chest
        // needs cleanup — otherwise removing the chest leaves the frame
        // floating as orphaned geometry.
        for (org.bukkit.block.Block cb : allContainerBlocks) {
            for (org.bukkit.entity.Entity ent : world.getNearbyEntities(
                    cb.getLocation().toCenterLocation(),
                    1.2, 1.2, 1.2)) {
                if (!(ent instanceof org.bukkit.entity.ItemFrame frame)) continue;
                // Double-check the frame is attached TO one of our chest
                // blocks or shop signs (not just nearby).
                org.bukkit.block.Block attachedTo = frame.getLocation().getBlock()
                        .getRelative(frame.getAttachedFace());
                // A frame near both halves is only seen once, because frame.remove() takes it out
                // of later scans.
                boolean isAttachedToShop = allContainerBlocks.contains(attachedTo)
                        || signBlocks.contains(attachedTo);
                if (!isAttachedToShop) continue;

                org.bukkit.inventory.ItemStack frameItem = frame.getItem();
                if (frameItem != null && !frameItem.getType().isAir()) {
                    world.dropItemNaturally(
                            cb.getLocation().clone().add(0.5, 0.5, 0.5), frameItem);
                    frameItemCount += frameItem.getAmount();
                }
                frame.remove();
                framesRemoved++;
            }
        }

        // Finally, set every remaining container block in the shop to air
        // (its inventory was already cleared above).
        for (org.bukkit.block.Block cb : allContainerBlocks) {
            // Only blocks that are still containers are cleared. A block already changed isn't
            // overwritten.
            if (cb.getState() instanceof org.bukkit.block.Container) {
                cb.setType(org.bukkit.Material.AIR);
            }
        }

        String summary = "containers=" + allContainerBlocks.size()
                + ", signs=" + signsRemoved + ", frames=" + framesRemoved
                + ", containerItems=" + containerItemCount + ", frameItems=" + frameItemCount;
        plugin.getLogger().info("[PlayerShop] Dashboard removal by " + adminName
                + ": shop #" + shop.id()
                + " (" + shop.ownerName() + "'s " + shop.material()
                + " shop at " + shop.world() + " " + shop.chestX() + "," + shop.chestY() + "," + shop.chestZ()
                + ") — " + summary);
        return summary;
    }
}
