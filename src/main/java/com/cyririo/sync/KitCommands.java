/*
 * Routes the /kit and /buykit commands to kit operations, gating admin-only actions behind
 * nova.admin and replying with green check or red cross messages. onCommand first splits on the
 * registered command name, then on the first argument (price, save, delete/del/remove, list,
 * preview/inspect/peek), and treats any other first argument as a kit name to give. Self-service
 * /kit refuses priced kits for non-admins and points them to /buykit, whose handler checks the
 * balance, withdraws, gives the kit and refunds if giving fails. Price changes and purchases go to
 * the audit log, and purchases also to the ledger, only when a database manager is present.
 */
package com.cyririo.sync;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles:
 *  - /kit                              list available kits
 *  - /kit list                         same listing
 *  - /kit <name>                       give yourself the kit ("admin" and priced kits need nova.admin)
 *  - /kit <name> <player>              (nova.admin) give kit to another player on this node
 *  - /kit save <name>                  (nova.admin) snapshot your current inventory as a kit
 *  - /kit delete <name>                (nova.admin) delete a custom kit
 *  - /kit preview <name>               show a kit's contents without giving it
 *  - /kit price <name>                 view a kit's price
 *  - /kit price <name> <amount>        (nova.admin) set / clear a kit's price
 *  - /buykit <name>                    purchase a kit for its listed price (deducts balance)
 *
 * <p>Purchases are tracked via {@code db.recordLedger} as {@code kit_buy}
 * entries.
 */
public final class KitCommands implements CommandExecutor {

    private final NovaSyncPlugin plugin;
    private final KitManager kits;

    public KitCommands(NovaSyncPlugin plugin, KitManager kits) {
        this.plugin = plugin;
        this.kits = kits;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatching on the registered command name rather than the typed label lets both
        // commands share this executor whatever alias was used.
        String cmd = command.getName().toLowerCase();

        if ("buykit".equals(cmd)) {
            // Only the first argument is used as the kit name; extra arguments are ignored.
            if (args.length < 1) { err(sender, "Usage: /buykit <name>"); return true; }
            return handleBuyKit(sender, args[0]);
        }

        if (args.length == 0) {
            return listKits(sender);
        }

        // Only the subcommand keyword is lowercased; the kit name is passed on as typed, while
        // replies echo it lowercased, e.g. "/kit price Starter" reports 'starter'.
        String sub = args[0].toLowerCase();

        // /kit price <name> [amount].
        // No-amount form is a public price-inspector. amount-form is admin.
        if ("price".equals(sub)) {
            if (args.length < 2) { err(sender, "Usage: /kit price <name> [amount]"); return true; }
            String name = args[1];
            // With exactly two arguments this is a read-only query open to everyone; any price of
            // zero or below is shown as free.
            if (args.length == 2) {
                double p = kits.getKitPrice(name);
                if (p <= 0) {
                    sender.sendMessage(Component.text("Kit '" + name.toLowerCase() + "' is free.", NamedTextColor.GRAY));
                } else {
                    sender.sendMessage(Component.text("Kit '" + name.toLowerCase() + "' costs "
                        + plugin.getEconomyManager().formatAmount(p) + ".", NamedTextColor.AQUA));
                }
                return true;
            }
            // The permission check runs before the amount is parsed, so a non-admin gets the
            // permission error even for a malformed number.
            if (!sender.hasPermission("nova.admin")) {
                err(sender, "You don't have permission to set kit prices (nova.admin)."); return true;
            }
            double amount;
            try { amount = Double.parseDouble(args[2]); }
            catch (NumberFormatException e) { err(sender, "Invalid price."); return true; }
            // Existence is checked first so an unknown name gets "No kit" instead of the
            // built-in-kit message used when setKitPrice returns false.
            if (!kits.hasKit(name)) { err(sender, "No kit named '" + name + "'."); return true; }
            boolean ok = kits.setKitPrice(name, amount);
            if (!ok) { err(sender, "Couldn't set price (built-in 'admin' kit can't be priced)."); return true; }
            // Zero or negative amounts are still passed to setKitPrice and reported as making the
            // kit free.
            if (amount <= 0) {
                ok(sender, "Kit '" + name.toLowerCase() + "' is now free.");
            } else {
                ok(sender, "Kit '" + name.toLowerCase() + "' now costs "
                    + plugin.getEconomyManager().formatAmount(amount) + ".");
            }
            // The audit entry is written only after a successful set; a console sender is recorded
            // as "console", and a price of 25 yields the details {"price":25.0}.
            DatabaseManager db = plugin.getDatabaseManager();
            if (db != null) {
                db.logAudit(sender instanceof Player ? sender.getName() : "console",
                    "kit_price_set", name.toLowerCase(),
                    "{\"price\":" + amount + "}", null);
            }
            return true;
        }

        if ("save".equals(sub)) {
            if (!sender.hasPermission("nova.admin")) {
                err(sender, "You don't have permission (nova.admin)."); return true;
            }
            if (!(sender instanceof Player p)) { err(sender, "Only players can save their inventory as a kit."); return true; }
            if (args.length < 2) { err(sender, "Usage: /kit save <name>"); return true; }
            String name = args[1];
            // The reserved name is matched case-insensitively, so "ADMIN" is rejected too.
            if ("admin".equalsIgnoreCase(name)) {
                err(sender, "'admin' is a reserved built-in kit name."); return true;
            }
            if (kits.saveKit(p, name)) {
                // The item count is read back from the manager after the save, not from the
                // player's inventory.
                ok(sender, "Saved kit '" + name.toLowerCase() + "' (" + kits.countItems(name) + " items).");
            } else {
                err(sender, "Failed to save kit.");
            }
            return true;
        }

        if ("delete".equals(sub) || "del".equals(sub) || "remove".equals(sub)) {
            if (!sender.hasPermission("nova.admin")) {
                err(sender, "You don't have permission (nova.admin)."); return true;
            }
            if (args.length < 2) { err(sender, "Usage: /kit delete <name>"); return true; }
            String name = args[1];
            if ("admin".equalsIgnoreCase(name)) {
                err(sender, "'admin' is a reserved built-in kit — cannot delete."); return true;
            }
            // A false return from deleteKit is reported as the kit not existing.
            if (kits.deleteKit(name)) {
                ok(sender, "Deleted kit '" + name.toLowerCase() + "'.");
            } else {
                err(sender, "No kit named '" + name + "'.");
            }
            return true;
        }

        if ("list".equals(sub)) {
            return listKits(sender);
        }

        // Preview — see the kit's contents WITHOUT giving anything.
        if ("preview".equals(sub) || "inspect".equals(sub) || "peek".equals(sub)) {
            if (args.length < 2) { err(sender, "Usage: /kit preview <name>"); return true; }
            String name = args[1];
            List<String> items = kits.inspectKit(name);
            // A null list means the kit was not found; an empty list still prints the header with
            // 0 item stacks.
            if (items == null) { err(sender, "No kit named '" + name + "'."); return true; }
            sender.sendMessage(Component.text("Kit '" + name.toLowerCase()
                + "' — " + items.size() + " item stack(s):", NamedTextColor.AQUA));
            for (String line : items) {
                sender.sendMessage(Component.text("  • " + line, NamedTextColor.WHITE));
            }
            return true;
        }

        // Default branch — `/kit <name>` or `/kit <name> <player>`.
        String kitName = args[0];
        Player target;
        // Any second argument selects the give-to-another-player form; arguments after it are
        // ignored.
        if (args.length >= 2) {
            // /kit <name> <player> — gated behind nova.admin
            if (!sender.hasPermission("nova.admin")) {
                err(sender, "You don't have permission to give kits to other players (nova.admin)."); return true;
            }
            // getPlayerExact needs the full name and only finds players online on this server.
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                err(sender, "Player '" + args[1] + "' is not online on this node."); return true;
            }
        } else {
            if (!(sender instanceof Player p)) {
                err(sender, "Console must specify a target player: /kit <name> <player>"); return true;
            }
            // The built-in admin kit needs nova.admin.
            if ("admin".equalsIgnoreCase(kitName) && !sender.hasPermission("nova.admin")) {
                err(sender, "The 'admin' kit requires nova.admin permission."); return true;
            }
            // Priced kits gate behind /buykit unless the player has nova.admin.
            double price = kits.getKitPrice(kitName);
            if (price > 0 && !p.hasPermission("nova.admin")) {
                err(sender, "Kit '" + kitName.toLowerCase() + "' costs "
                    + plugin.getEconomyManager().formatAmount(price)
                    + ". Use /buykit " + kitName.toLowerCase() + " to purchase.");
                return true;
            }
            target = p;
        }

        // A false return from giveKit is reported as an unknown kit.
        if (kits.giveKit(target, kitName)) {
            // Reference equality tells a self-give apart from giving to someone else.
            if (target == sender) {
                ok(sender, "Received kit '" + kitName.toLowerCase() + "'.");
            } else {
                ok(sender, "Gave kit '" + kitName.toLowerCase() + "' to " + target.getName() + ".");
                // Any error while messaging the target is swallowed because the kit has already
                // been given and the sender already told.
                try {
                    target.sendMessage(Component.text("You received the '" + kitName.toLowerCase() + "' kit from " + sender.getName() + ".", NamedTextColor.GREEN));
                } catch (Throwable ignored) {}
            }
        } else {
            err(sender, "No kit named '" + kitName + "'. Type /kit to list available kits.");
        }
        return true;
    }

    private boolean listKits(CommandSender sender) {
        List<String> names = kits.listKits();
        if (names.isEmpty()) {
            sender.sendMessage(Component.text("No kits available.", NamedTextColor.GRAY));
            return true;
        }
        sender.sendMessage(Component.text("Available kits (" + names.size() + "):", NamedTextColor.AQUA));
        for (String name : names) {
            int count = kits.countItems(name);
            // A negative count drops the suffix; a count of 5 gives " (5 items)".
            String suffix = count >= 0 ? " (" + count + " items)" : "";
            // Only the exact lowercase name "admin" is tagged as built-in; every other listed kit
            // is tagged custom.
            Component tag = "admin".equals(name)
                ? Component.text(" [built-in]", NamedTextColor.GOLD)
                : Component.text(" [custom]", NamedTextColor.GRAY);
            // Price tag.
            double price = kits.getKitPrice(name);
            Component line = Component.text("  • " + name + suffix, NamedTextColor.WHITE).append(tag);
            // Free kits get no price tag; only positive prices are shown.
            if (price > 0) {
                line = line.append(Component.text(" — " + plugin.getEconomyManager().formatAmount(price), NamedTextColor.GREEN));
            }
            sender.sendMessage(line);
        }
        sender.sendMessage(Component.text("Use /kit <name> to receive. /buykit <name> to purchase priced kits.", NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.text("Admins: /kit <name> <player>, /kit save <name>, /kit delete <name>, /kit price <name> <amount>.", NamedTextColor.DARK_GRAY));
        return true;
    }

    /**
     * /buykit <name>. Self-only purchase. If the kit can't be given after
     * the price was withdrawn, the price is deposited back.
     */
    private boolean handleBuyKit(CommandSender sender, String kitName) {
        if (!(sender instanceof Player p)) { err(sender, "Only players can use /buykit."); return true; }
        EconomyManager eco = plugin.getEconomyManager();
        // Purchases need an economy manager that exists and is enabled.
        if (eco == null || !eco.isEnabled()) {
            err(sender, "The economy is disabled on this server."); return true;
        }
        if (!kits.hasKit(kitName)) {
            err(sender, "No kit named '" + kitName + "'. Type /kit to list available kits."); return true;
        }
        double price = kits.getKitPrice(kitName);
        // Free kits are refused here so nobody pays zero; they are taken through /kit instead.
        if (price <= 0) {
            err(sender, "Kit '" + kitName.toLowerCase() + "' is free — use /kit " + kitName.toLowerCase() + " instead.");
            return true;
        }
        double balance = eco.getBalance(p.getUniqueId());
        // This pre-check gives a precise shortfall message, e.g. price 100 with balance 40; the
        // withdraw below is still checked because it can fail on its own.
        if (balance < price) {
            err(sender, "You need " + eco.formatAmount(price) + " to buy this kit, but you only have "
                + eco.formatAmount(balance) + ".");
            return true;
        }
        if (!eco.withdraw(p.getUniqueId(), p.getName(), price)) {
            err(sender, "Purchase failed — insufficient funds."); return true;
        }
        // Giving happens only after the money is taken, so a failed give must deposit the same
        // amount back to leave the balance as before.
        if (!kits.giveKit(p, kitName)) {
            // Refund when the kit couldn't be given
            eco.deposit(p.getUniqueId(), p.getName(), price);
            err(sender, "Purchase failed — kit is gone. Refunded " + eco.formatAmount(price) + ".");
            return true;
        }
        // Records are written only after both the withdraw and the give succeeded.
        DatabaseManager db = plugin.getDatabaseManager();
        if (db != null) {
            db.logAudit(p.getName(), "kit_buy", kitName.toLowerCase(),
                "{\"price\":" + price + ",\"remaining\":" + eco.getBalance(p.getUniqueId()) + "}", null);
            // The player appears as both parties of this "spend" entry, with the kit name in the
            // details JSON.
            db.recordLedger("kit_buy",
                p.getUniqueId().toString(), p.getName(),
                p.getUniqueId().toString(), p.getName(),
                price, "spend", "{\"kit\":\"" + kitName.toLowerCase() + "\"}");
        }
        ok(sender, "Purchased kit '" + kitName.toLowerCase() + "' for "
            + eco.formatAmount(price) + ". New balance: "
            + eco.formatAmount(eco.getBalance(p.getUniqueId())) + ".");
        return true;
    }

    /**
     * Prefixes a check mark and colours the message green; err below does the same with a red
     * cross.
     */
    private static void ok(CommandSender sender, String msg) {
        sender.sendMessage(Component.text("✓ " + msg, NamedTextColor.GREEN));
    }

    private static void err(CommandSender sender, String msg) {
        sender.sendMessage(Component.text("✗ " + msg, NamedTextColor.RED));
    }
}
