/*
 * Handles the economy commands: showing a balance, paying another player, listing the top
 * balances, and admin balance edits plus server-wide earn-config presets. onCommand refuses
 * everything while the economy is disabled, then dispatches on the command name to one handler per
 * command. /pay tries a transfer on this node first, then a peer whose roster lists the target,
 * then a queued deposit for a known offline player; the last two debit the payer here and rely on
 * the network layer to credit the target. Admin edits read the balance before and after each
 * change to write audit and ledger rows whenever a database manager exists, and presets edit the
 * live plugin config in memory before saving it. The only mutable field is the /pay cooldown map,
 * which is shared across all calls.
 */
package com.cyririo.sync;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /bal, /pay, /baltop, /eco.
 *
 * <ul>
 *   <li><b>/bal</b> — show your balance (or — with arg — another player's).</li>
 *   <li><b>/pay &lt;player&gt; &lt;amount&gt;</b> — transfer. Local-first
 *       (player on this node), falls back to a NetworkManager cross-node
 *       publish if the target is on a peer node, or queues a pending
 *       deposit if the target is offline but known.</li>
 *   <li><b>/baltop</b> — top 10 balances.</li>
 *   <li><b>/eco give|take|set|reset &lt;player&gt; &lt;amount&gt;</b> — admin op,
 *       permission {@code nova.economy.admin}. Writes audit + ledger rows.</li>
 * </ul>
 */
public final class EconomyCommands implements CommandExecutor {

    /**
     * Source of config, database manager, network manager, logger and JAR resources. The managers
     * are fetched again at each use, so every call site checks them for null.
     */
    private final NovaSyncPlugin plugin;
    private final EconomyManager economy;

    /** Per-player last-/pay timestamp for cooldown enforcement (ms). */
    private final ConcurrentHashMap<UUID, Long> lastPayMs = new ConcurrentHashMap<>();

    public EconomyCommands(NovaSyncPlugin plugin, EconomyManager economy) {
        this.plugin = plugin;
        this.economy = economy;
    }

    /**
     * Actor identifier for audit + ledger rows: the player's name, or the
     * sender's name for non-player sources, falling back to the literal
     * {@code "console"} when no name is available.
     */
    private String auditActor(CommandSender sender) {
        if (sender instanceof Player p) return p.getName();
        // A Player returns at the line above, so this empty-name fallback only applies to console
        // and other non-player senders.
        if (sender.getName() != null && !sender.getName().isEmpty()) return sender.getName();
        return "console";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the message stops Bukkit from also printing the command's usage
        // text. The check covers every command, /eco preset included.
        if (!economy.isEnabled()) {
            sender.sendMessage("§cEconomy is disabled in config.yml.");
            return true;
        }
        // The match uses the command's registered name, not the typed label. Returning false for
        // an unmatched name makes Bukkit show the usage text from the plugin descriptor.
        return switch (command.getName().toLowerCase()) {
            case "bal", "balance", "money" -> handleBalance(sender, args);
            case "pay"                     -> handlePay(sender, args);
            case "baltop"                  -> handleBalTop(sender);
            case "eco"                     -> handleEco(sender, args);
            default                        -> false;
        };
    }

    // ─── /bal ────────────────────────────────────────────────────

    private boolean handleBalance(CommandSender sender, String[] args) {
        // With no argument, players see their own balance and the console gets a usage hint,
        // because it has no balance of its own.
        if (args.length == 0) {
            if (sender instanceof Player p) {
                double bal = economy.getBalance(p.getUniqueId());
                p.sendMessage("§aYour balance: §e" + economy.formatAmount(bal));
                return true;
            }
            sender.sendMessage("§cConsole must specify: /bal <player>");
            return true;
        }
        // Resolves the name through Bukkit's offline-player lookup. The balance is then read by
        // UUID, and the name shown is the one Bukkit returns rather than the typed text.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (target == null || target.getUniqueId() == null) {
            sender.sendMessage("§cUnknown player: " + args[0]);
            return true;
        }
        double bal = economy.getBalance(target.getUniqueId());
        sender.sendMessage("§a" + target.getName() + "'s balance: §e" + economy.formatAmount(bal));
        return true;
    }

    // ─── /pay ────────────────────────────────────────────────────

    private boolean handlePay(CommandSender sender, String[] args) {
        // Restricted to players because the payer's own UUID is the account that gets debited.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("§cOnly players can use /pay.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /pay <player> <amount>");
            return true;
        }
        String targetName = args[0];
        // The name comparison ignores case. It runs before the cooldown, so a self-pay attempt
        // does not start a cooldown window.
        if (targetName.equalsIgnoreCase(p.getName())) {
            sender.sendMessage("§cYou can't pay yourself.");
            return true;
        }
        // Cooldown enforcement — prevents spam-pay flooding. Bypassed for
        // holders of nova.economy.admin.
        int cooldownSec = plugin.getConfig().getInt("economy.pay.cooldown-seconds", 3);
        // A cooldown of 0 or less disables the check, and admins skip it. Example with the default
        // of 3: if the last /pay was 1200 ms ago, waitMs is 1800 and the message says 1s. With 500
        // ms left, 500/1000 is 0, which Math.max raises to 1.
        if (cooldownSec > 0 && !p.hasPermission("nova.economy.admin")) {
            long now = System.currentTimeMillis();
            Long last = lastPayMs.get(p.getUniqueId());
            if (last != null && (now - last) < cooldownSec * 1000L) {
                long waitMs = cooldownSec * 1000L - (now - last);
                p.sendMessage("§cSlow down — wait " + Math.max(1, waitMs / 1000L) + "s between /pay commands.");
                return true;
            }
            // The timestamp is stored before the amount is parsed and before any transfer. An
            // invalid amount or a failed transfer therefore still uses up the window.
            lastPayMs.put(p.getUniqueId(), now);
        }
        double amount = parseAmount(args[1]);
        // Rejects unparsable input (NaN), zero and negative amounts before any route is tried.
        if (Double.isNaN(amount) || amount <= 0) {
            sender.sendMessage("§cInvalid amount: " + args[1]);
            return true;
        }
        // Exact-name lookup among players online on this node only; a hit selects the same-node
        // route.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target != null) {
            // Same-node path — direct transfer between the two players.
            if (!economy.transfer(p.getUniqueId(), p.getName(), target.getUniqueId(), target.getName(), amount)) {
                p.sendMessage("§cTransfer failed — insufficient funds (you have " + economy.formatAmount(economy.getBalance(p.getUniqueId())) + ").");
                return true;
            }
            // The ledger row is written only after a successful transfer. Its metadata JSON tags
            // the route as local.
            DatabaseManager db = plugin.getDatabaseManager();
            if (db != null) {
                db.recordLedger(
                        "pay", p.getUniqueId().toString(), p.getName(),
                        target.getUniqueId().toString(), target.getName(),
                        amount, "transfer", "{\"route\":\"local\"}");
            }
            p.sendMessage("§aYou paid §e" + economy.formatAmount(amount) + " §ato §e" + target.getName());
            // Both players are on this node, so both can be messaged directly.
            target.sendMessage("§aReceived §e" + economy.formatAmount(amount) + " §afrom §e" + p.getName());
            return true;
        }
        // Cross-node path — debit here, then either publish to the peer
        // that has the target or queue a pending deposit.
        NetworkManager nm = plugin.getNetworkManager();
        // Without an enabled network manager there is neither a peer nor an offline route, so a
        // target not online here is reported as unreachable.
        if (nm == null || !nm.isEnabled()) {
            p.sendMessage("§cPlayer not online on this node: " + targetName);
            return true;
        }
        // Resolve which peer "has" the target by scanning the visible roster.
        String targetHost = null;
        // Each peer's roster is one comma-separated string. Entries are trimmed and compared
        // ignoring case, so "Alex, Sam" matches a target of "sam". The first matching peer wins,
        // and its region becomes the destination.
        for (NetworkManager.Peer peer : nm.getPeers()) {
            String plist = peer.players();
            if (plist == null || plist.isEmpty()) continue;
            for (String name : plist.split(",")) {
                if (name.trim().equalsIgnoreCase(targetName)) {
                    targetHost = peer.region();
                    break;
                }
            }
            // Leaves the outer loop once the inner loop has found the target.
            if (targetHost != null) break;
        }
        // No visible peer lists the name, so the target is treated as offline.
        if (targetHost == null) {
            // Pay-to-offline. Look up the target's UUID (db first, then
            // Bukkit's offline-player table). If we know who they are,
            // debit locally and queue a pending deposit for their next join.
            DatabaseManager db = plugin.getDatabaseManager();
            String targetUuid = null;
            // The database lookup comes first. The Bukkit fallback accepts only players who have
            // played on this server, so a name never seen yields no UUID and is rejected below.
            if (db != null) targetUuid = db.findPlayerUuidByName(targetName);
            if (targetUuid == null) {
                OfflinePlayer off = Bukkit.getOfflinePlayer(targetName);
                if (off != null && off.hasPlayedBefore()) {
                    targetUuid = off.getUniqueId().toString();
                }
            }
            if (targetUuid == null) {
                p.sendMessage("§cNo player named " + targetName + " on the network (never seen).");
                return true;
            }
            // Debit local, queue deposit.
            if (!economy.withdraw(p.getUniqueId(), p.getName(), amount)) {
                p.sendMessage("§cTransfer failed — insufficient funds (you have " + economy.formatAmount(economy.getBalance(p.getUniqueId())) + ").");
                return true;
            }
            // One timestamp is shared by the stored pending row and the network publish, so both
            // describe the same deposit.
            long ts = System.currentTimeMillis();
            if (db != null) {
                // Without a database manager, no pending row or ledger row is written here and
                // only the network publish below records the deposit.
                db.recordPendingDeposit(targetUuid, targetName, amount, p.getName(), nm.getNodeId(), ts);
                db.recordLedger(
                        "pay", p.getUniqueId().toString(), p.getName(),
                        targetUuid, targetName,
                        amount, "transfer", "{\"route\":\"offline_queued\"}");
            }
            // The publish is sent whether or not a database manager exists.
            nm.publishPendingDeposit(targetUuid, targetName, amount, p.getName(), ts);
            p.sendMessage("§aQueued §e" + economy.formatAmount(amount) + " §afor §e" + targetName +
                    "§a. They'll receive it next time they join any server on the network.");
            return true;
        }
        // Debit local now; the peer is told to credit the target.
        if (!economy.withdraw(p.getUniqueId(), p.getName(), amount)) {
            p.sendMessage("§cTransfer failed — insufficient funds (you have " + economy.formatAmount(economy.getBalance(p.getUniqueId())) + ").");
            return true;
        }
        // Identifies the target by name only; the UUID lookup that follows is used just for the
        // local ledger row.
        nm.publishCrossNodePay(p.getUniqueId(), p.getName(), targetName, amount);
        // Local ledger record of the debit. Mark route as "peer" so ledger
        // queries can identify the row.
        DatabaseManager dbCrossNode = plugin.getDatabaseManager();
        if (dbCrossNode != null) {
            // The lookup may return null, which the offline path also allows for. A null is passed
            // into the ledger row as it is.
            String targetUuid = dbCrossNode.findPlayerUuidByName(targetName);
            dbCrossNode.recordLedger(
                    "pay", p.getUniqueId().toString(), p.getName(),
                    targetUuid, targetName,
                    amount, "transfer", "{\"route\":\"peer\",\"peerRegion\":\"" + targetHost + "\"}");
        }
        p.sendMessage("§aPaid §e" + economy.formatAmount(amount) + " §ato §e" + targetName + " §7(on " + targetHost + ")");
        return true;
    }

    // ─── /baltop ─────────────────────────────────────────────────

    private boolean handleBalTop(CommandSender sender) {
        // Ranks are numbered from 1 in the order economy.top returns, so the sort order comes from
        // there.
        List<EconomyManager.TopEntry> top = economy.top(10);
        sender.sendMessage("§6═══ Top 10 Balances ═══");
        if (top.isEmpty()) {
            sender.sendMessage("§7(no balances yet)");
            return true;
        }
        int rank = 1;
        for (EconomyManager.TopEntry e : top) {
            // Entries with a null or empty name are shown as "?" so the line still prints.
            String name = (e.name() == null || e.name().isEmpty()) ? "?" : e.name();
            sender.sendMessage("§e#" + rank + " §f" + name + " §8· §a" + economy.formatAmount(e.balance()));
            rank++;
        }
        return true;
    }

    // ─── /eco (admin) ────────────────────────────────────────────

    private boolean handleEco(CommandSender sender, String[] args) {
        // Either the admin permission or operator status is enough.
        if (!sender.hasPermission("nova.economy.admin") && !sender.isOp()) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /eco give|take|set|reset <player> [amount]");
            sender.sendMessage("§cUsage: /eco preset zero|defaults  §8(server-wide earn config)");
            return true;
        }
        String action = args[0].toLowerCase();
        // /eco preset is server-wide — no player arg, separate path.
        if ("preset".equals(action)) {
            return handleEcoPreset(sender, args);
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /eco " + action + " <player> [amount]");
            return true;
        }
        // The target is resolved once for all actions. An unknown action therefore still needs a
        // resolvable name before its error message is shown.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (target == null || target.getUniqueId() == null) {
            sender.sendMessage("§cUnknown player: " + args[1]);
            return true;
        }
        DatabaseManager db = plugin.getDatabaseManager();
        // Computed once and used as the actor in both the audit row and the ledger row for every
        // action.
        String actor = auditActor(sender);
        switch (action) {
            // The balance is read before and after the deposit, so the audit row records the real
            // result. The ledger row has a null source UUID, the actor's name as source, and
            // direction "earn".
            case "give" -> {
                if (args.length < 3) { sender.sendMessage("§cUsage: /eco give <player> <amount>"); return true; }
                double amount = parseAmount(args[2]);
                if (Double.isNaN(amount) || amount <= 0) { sender.sendMessage("§cInvalid amount."); return true; }
                double before = economy.getBalance(target.getUniqueId());
                economy.deposit(target.getUniqueId(), target.getName(), amount);
                double after = economy.getBalance(target.getUniqueId());
                if (db != null) {
                    db.logAudit(actor, "economy_give", target.getName(),
                            "{\"amount\":" + amount + ",\"before\":" + before + ",\"after\":" + after + "}", null);
                    db.recordLedger("admin_give", null, actor,
                            target.getUniqueId().toString(), target.getName(),
                            amount, "earn", null);
                }
                sender.sendMessage("§aGave §e" + economy.formatAmount(amount) + " §ato §e" + target.getName() +
                        " §8(new balance: §a" + economy.formatAmount(after) + "§8)");
            }
            case "take" -> {
                if (args.length < 3) { sender.sendMessage("§cUsage: /eco take <player> <amount>"); return true; }
                double amount = parseAmount(args[2]);
                if (Double.isNaN(amount) || amount <= 0) { sender.sendMessage("§cInvalid amount."); return true; }
                double before = economy.getBalance(target.getUniqueId());
                // A false result means nothing was withdrawn. The audit and ledger rows are
                // written only on success, with direction "spend".
                if (!economy.withdraw(target.getUniqueId(), target.getName(), amount)) {
                    sender.sendMessage("§cInsufficient funds (target has " + economy.formatAmount(before) + ").");
                    return true;
                }
                double after = economy.getBalance(target.getUniqueId());
                if (db != null) {
                    db.logAudit(actor, "economy_take", target.getName(),
                            "{\"amount\":" + amount + ",\"before\":" + before + ",\"after\":" + after + "}", null);
                    db.recordLedger("admin_take", null, actor,
                            target.getUniqueId().toString(), target.getName(),
                            amount, "spend", null);
                }
                sender.sendMessage("§aTook §e" + economy.formatAmount(amount) + " §afrom §e" + target.getName());
            }
            case "set" -> {
                if (args.length < 3) { sender.sendMessage("§cUsage: /eco set <player> <amount>"); return true; }
                double amount = parseAmount(args[2]);
                // Unlike give and take, zero is allowed here, so an account can be emptied.
                if (Double.isNaN(amount) || amount < 0) { sender.sendMessage("§cInvalid amount."); return true; }
                double before = economy.getBalance(target.getUniqueId());
                economy.setBalance(target.getUniqueId(), target.getName(), amount);
                if (db != null) {
                    db.logAudit(actor, "economy_set", target.getName(),
                            "{\"amount\":" + amount + ",\"before\":" + before + ",\"after\":" + amount + "}", null);
                    // The ledger stores the size and direction of the change. Example: setting 100
                    // when the balance was 150 gives a delta of 50 and "spend"; setting 150 over
                    // 150 gives a delta of 0 and "earn".
                    String dir = (amount >= before) ? "earn" : "spend";
                    double delta = Math.abs(amount - before);
                    db.recordLedger("admin_set", null, actor,
                            target.getUniqueId().toString(), target.getName(),
                            delta, dir, "{\"before\":" + before + ",\"after\":" + amount + "}");
                }
                sender.sendMessage("§aSet §e" + target.getName() + "§a's balance to §e" + economy.formatAmount(amount));
            }
            // Any amount argument is ignored; the balance is set to the economy's configured
            // starting balance, and the ledger uses the same delta and direction rule as set.
            case "reset" -> {
                double before = economy.getBalance(target.getUniqueId());
                double starting = economy.getStartingBalance();
                economy.setBalance(target.getUniqueId(), target.getName(), starting);
                if (db != null) {
                    db.logAudit(actor, "economy_reset", target.getName(),
                            "{\"before\":" + before + ",\"after\":" + starting + "}", null);
                    String dir = (starting >= before) ? "earn" : "spend";
                    double delta = Math.abs(starting - before);
                    db.recordLedger("admin_reset", null, actor,
                            target.getUniqueId().toString(), target.getName(),
                            delta, dir, "{\"before\":" + before + ",\"after\":" + starting + "}");
                }
                sender.sendMessage("§aReset §e" + target.getName() + "§a's balance to starting (§e" + economy.formatAmount(starting) + "§a).");
            }
            // An unknown action still returns true, so only this message is shown and Bukkit
            // prints no usage text.
            default -> sender.sendMessage("§cUnknown action: " + action + " (give|take|set|reset)");
        }
        return true;
    }

    /**
     * Commas are stripped before parsing, so "1,000.50" gives 1000.5 and "1,0" gives 10. Null or
     * unparsable input gives NaN, which every caller checks for.
     */
    private double parseAmount(String s) {
        if (s == null) return Double.NaN;
        try {
            return Double.parseDouble(s.replace(",", ""));
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    // ─── /eco preset — server-wide earn config bulk-set ─────────

    /**
     * /eco preset zero — set the known economy.earn reward values to 0,
     * leaving enabled flags and other fields untouched.
     *
     * <p>/eco preset defaults — revert to the JAR-shipped config.yml
     * defaults by deep-copying the {@code economy.earn} subtree from the
     * JAR resource into the live config. Anything set OUTSIDE
     * economy.earn is untouched.
     *
     * <p>Neither path is validated. Each run writes one audit_log row with
     * the mode and the number of keys touched.
     */
    private boolean handleEcoPreset(CommandSender sender, String[] args) {
        // The mode is read from args[1] because args[0] is "preset".
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /eco preset zero|defaults");
            sender.sendMessage("§7  zero     §f— set every earn reward to 0 (blank slate)");
            sender.sendMessage("§7  defaults §f— restore shipped defaults from the JAR");
            return true;
        }
        String mode = args[1].toLowerCase();
        if (!"zero".equals(mode) && !"defaults".equals(mode)) {
            sender.sendMessage("§cUnknown preset: " + mode + " (zero|defaults)");
            return true;
        }
        org.bukkit.configuration.file.FileConfiguration cfg = plugin.getConfig();
        int touched;
        if ("zero".equals(mode)) {
            touched = applyZeroPreset(cfg);
        } else {
            // If the shipped file cannot be read, the method returns before saveConfig, so the
            // live config is left unchanged.
            org.bukkit.configuration.file.FileConfiguration shipped = loadShippedDefaults();
            if (shipped == null) {
                sender.sendMessage("§cFailed to read JAR-bundled defaults — see server log.");
                return true;
            }
            touched = applyDefaultsPreset(cfg, shipped);
        }
        // Writes the in-memory edits to disk for both modes, even when no keys were touched.
        plugin.saveConfig();
        // Audit-log a system-wide config change; failures here are ignored.
        try {
            com.cyririo.sync.DatabaseManager db = plugin.getDatabaseManager();
            if (db != null) {
                db.logAudit(auditActor(sender), "economy_preset", "(server-wide)",
                        "{\"mode\":\"" + mode + "\",\"keys_touched\":" + touched + "}", null);
            }
        } catch (Throwable ignored) {}
        // The server log uses the sender's raw name, while the audit row above uses auditActor.
        plugin.getLogger().info("[economy] /eco preset " + mode + " applied by " + sender.getName() +
                " — " + touched + " key(s) updated");
        sender.sendMessage("§a✓ Applied preset §e" + mode + "§a — §e" + touched + "§a key(s) updated. Subsystems will pick up the new values on the next event tick.");
        if ("zero".equals(mode)) {
            sender.sendMessage("§7  Earn mechanisms remain §eenabled§7 but pay nothing until you configure values.");
            sender.sendMessage("§7  Restore defaults any time with §f/eco preset defaults§7.");
        }
        return true;
    }

    /**
     * Zero the reward keys of the mob-kill, playtime, daily-login,
     * mining-bounty, voting and achievements earn sections, where set.
     * Returns the count of keys updated.
     */
    private int applyZeroPreset(org.bukkit.configuration.file.FileConfiguration cfg) {
        // Single keys are zeroed only when they are already set, so absent keys are not created.
        // Each write adds one to the returned count.
        int n = 0;
        // mob-kill rewards: zero every entity → reward number.
        n += zeroSection(cfg, "economy.earn.mob-kill.rewards");
        // playtime reward-per-minute.
        if (cfg.isSet("economy.earn.playtime.reward-per-minute")) {
            cfg.set("economy.earn.playtime.reward-per-minute", 0.0); n++;
        }
        // daily-login: zero all the reward knobs.
        if (cfg.isSet("economy.earn.daily-login.base-reward"))      { cfg.set("economy.earn.daily-login.base-reward", 0.0);      n++; }
        if (cfg.isSet("economy.earn.daily-login.streak-increment")) { cfg.set("economy.earn.daily-login.streak-increment", 0.0); n++; }
        if (cfg.isSet("economy.earn.daily-login.max-streak-bonus")) { cfg.set("economy.earn.daily-login.max-streak-bonus", 0.0); n++; }
        // mining-bounty: zero every material.
        n += zeroSection(cfg, "economy.earn.mining-bounty.rewards");
        // voting reward-per-vote.
        if (cfg.isSet("economy.earn.voting.reward-per-vote")) {
            cfg.set("economy.earn.voting.reward-per-vote", 0.0); n++;
        }
        // achievements: zero every achievement-id → reward.
        n += zeroSection(cfg, "economy.earn.achievements.rewards");
        return n;
    }

    /** Convenience: zero every numeric leaf in named section. */
    private int zeroSection(org.bukkit.configuration.file.FileConfiguration cfg, String section) {
        // Only the section's direct children are checked. Nested sections and non-numeric values
        // are left alone. Example: {ZOMBIE: 2, SKELETON: 1.5, note: "x"} zeroes two keys and
        // returns 2. A missing section returns 0.
        org.bukkit.configuration.ConfigurationSection s = cfg.getConfigurationSection(section);
        if (s == null) return 0;
        int n = 0;
        for (String key : s.getKeys(false)) {
            if (s.isDouble(key) || s.isInt(key) || s.isLong(key)) {
                cfg.set(section + "." + key, 0.0);
                n++;
            }
        }
        return n;
    }

    /** Load config.yml from the JAR resources. Used by applyDefaultsPreset. */
    private org.bukkit.configuration.file.FileConfiguration loadShippedDefaults() {
        // try-with-resources closes the stream. A missing resource returns null, which the caller
        // treats as a failure.
        try (java.io.InputStream is = plugin.getResource("config.yml")) {
            if (is == null) return null;
            org.bukkit.configuration.file.YamlConfiguration y = new org.bukkit.configuration.file.YamlConfiguration();
            // The whole file is read as UTF-8 and parsed. Any read or parse error is caught below
            // and turned into a null return.
            y.loadFromString(new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            return y;
        } catch (Exception e) {
            plugin.getLogger().warning("[economy] preset defaults: failed to read JAR config.yml — " +
                    e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Deep-copy the {@code economy.earn.*} subtree from the JAR-shipped
     * defaults onto the live config. Anything outside economy.earn is
     * untouched. Returns the count of leaf keys copied.
     */
    private int applyDefaultsPreset(
            org.bukkit.configuration.file.FileConfiguration live,
            org.bukkit.configuration.file.FileConfiguration shipped
    ) {
        org.bukkit.configuration.ConfigurationSection earn =
                shipped.getConfigurationSection("economy.earn");
        // If the shipped file has no economy.earn section, nothing is copied and 0 is returned;
        // the caller still saves the config.
        if (earn == null) return 0;
        // Only leaves present in the shipped file are written. Keys under economy.earn that exist
        // only in the live config are kept.
        return copyDeep(shipped, live, "economy.earn", earn);
    }

    private int copyDeep(
            org.bukkit.configuration.file.FileConfiguration src,
            org.bukkit.configuration.file.FileConfiguration dst,
            String prefix,
            org.bukkit.configuration.ConfigurationSection node
    ) {
        int n = 0;
        // Recurses into subsections and copies each leaf to the same full path. Example:
        // {playtime: {enabled, reward-per-minute}, voting: {reward-per-vote}} copies 3 leaves.
        for (String key : node.getKeys(false)) {
            String path = prefix + "." + key;
            if (node.isConfigurationSection(key)) {
                org.bukkit.configuration.ConfigurationSection child =
                        node.getConfigurationSection(key);
                // A key reported as a section but returned as null is skipped and adds nothing to
                // the count.
                if (child != null) n += copyDeep(src, dst, path, child);
            } else {
                // The value is read from the source config by its full path, so the leaf lands in
                // the destination at exactly the same path.
                Object val = src.get(path);
                dst.set(path, val);
                n++;
            }
        }
        return n;
    }
}
