/*
 * Handles the /nova admin command. onCommand checks the command name and the nova.admin
 * permission, then sends the lower-cased first argument to one private handler per subcommand, and
 * several aliases share a handler. Handlers read live server state through Bukkit, reply with
 * §-coloured chat lines, and reach plugin subsystems through getters on the plugin, checking each
 * one for null before use. Two pieces of state persist across calls: the join-time map filled by
 * recordJoin and read by the players listing, and the restartScheduled flag, which blocks a second
 * restart until a delayed task clears it. The two purge handlers report a dry run first, and only
 * on confirm delete across a fixed table list inside one transaction.
 */
package com.cyririo.sync;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Nova Admin Commands — /nova subcommands for server admins.
 *
 * Subcommands:
 *   status        — Not handled here (returns false)
 *   reload        — Not handled here (returns false)
 *   restart       — Schedule restart with the configured warning countdown
 *   backup        — Save all worlds
 *   tps           — Show current server TPS and MSPT
 *   players       — Online players with playtime and health
 *   memory        — JVM heap usage
 *   entities      — Entity count by type
 *   uptime        — Server uptime
 *   sidecar-rescan <world> — Rebuild block-mutation sidecar from live world
 *
 * All subcommands require nova.admin permission.
 */
public class AdminCommands implements CommandExecutor {

    /**
     * Owning plugin. It owns every scheduled or async task started here, and it supplies each
     * subsystem getter, the config and the logger.
     */
    private final NovaSyncPlugin plugin;
    /**
     * Maps a player UUID to wall-clock join time in ms. A ConcurrentHashMap allows puts and gets
     * from any thread without extra locking, and a later put for the same UUID replaces the
     * earlier value.
     */
    private final Map<UUID, Long> sessionJoinTimes = new ConcurrentHashMap<>();
    /**
     * Set when a restart is handed to the control manager and cleared by a delayed sync task;
     * while it is true, further /nova restart calls are refused. The clearing task is a
     * synchronous scheduler task, so it runs on the main server thread.
     */
    private boolean restartScheduled = false;

    /**
     * Stores only the reference. No subsystem is looked up here, so each handler fetches its
     * manager at call time and sees managers created after this executor.
     */
    public AdminCommands(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /** Call this when a player joins to track session time. */
    public void recordJoin(Player player) {
        // Overwrites any earlier entry for the same UUID, so a rejoin restarts the playtime clock
        // shown by /nova players; e.g. joining at 1000 and again at 5000 leaves 5000.
        sessionJoinTimes.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Start time (ms since epoch) of a player's current session on this node,
     * or null if we never saw them join.
     */
    public Long getSessionStartMs(UUID uuid) {
        // Returns the boxed value straight from the map, so callers must test for null before
        // unboxing into a long.
        return sessionJoinTimes.get(uuid);
    }

    /** Called when a player quits; the join time is kept. */
    public void recordQuit(Player player) {
    }

    /**
     * Entry point for /nova. It returns false for other command names and for status and reload,
     * which makes Bukkit treat the call as unhandled; every other path returns true, including
     * permission failures and unknown words, so Bukkit prints no usage text for those.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Guards the case where this executor is registered for more than one command name; the
        // comparison ignores case, so NOVA also matches.
        if (!command.getName().equalsIgnoreCase("nova")) return false;

        // Checked once for every subcommand. The ac reset and ac bypass branches add the narrower
        // nova.admin.ac.reset check on top of this one.
        if (!sender.hasPermission("nova.admin")) {
            sender.sendMessage("§cYou don't have permission to use Nova admin commands.");
            return true;
        }

        // A bare /nova prints the help list instead of an error, and this guard also makes args[0]
        // below safe to read.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Matching is case-insensitive through toLowerCase, so TPS and tps both reach handleTps.
        switch (args[0].toLowerCase()) {
            // A return inside the case leaves onCommand at once, skipping the final return true.
            case "status" -> { return false; }
            case "reload" -> { return false; }
            // Read-only reporting handlers take only the sender; handlers that accept options get
            // the whole args array and read their own words from args[1] onward.
            case "tps" -> handleTps(sender);
            case "players" -> handlePlayers(sender);
            case "memory" -> handleMemory(sender);
            case "entities" -> handleEntities(sender);
            case "uptime" -> handleUptime(sender);
            case "restart" -> handleRestart(sender);
            case "backup" -> handleBackup(sender);
            case "offsite-backup" -> handleOffsiteBackup(sender, args);
            // Several labels in one case share a handler, so despawnmobs and clearmobs behave
            // identically.
            case "despawnmobs", "clearmobs" -> handleDespawnMobs(sender, args);
            case "despawnitems", "clearitems", "clear-items" -> handleDespawnItems(sender, args);
            case "purge-bedrock", "purgebedrock" -> handlePurgeBedrock(sender, args);
            case "purge-malformed", "purgemalformed" -> handlePurgeMalformed(sender, args);
            case "launch-via-startscript", "relaunch-via-startscript" -> handleLaunchViaStartScript(sender, args);
            case "sidecar-rescan", "sidecarrescan" -> handleSidecarRescan(sender, args);
            case "syncmobs", "sync-mobs" -> handleSyncMobs(sender, args);
            case "generate-peer-secret", "gen-peer-secret", "peer-secret" -> handleGeneratePeerSecret(sender);
            case "ac", "anticheat" -> handleAntiCheat(sender, args);
            case "dashboard", "dash", "gui", "admin" -> handleDashboard(sender);
            case "disable", "shutdown" -> handleDisable(sender);
            // Unknown words get an error line, but the method still returns true afterwards.
            default -> sender.sendMessage("§cUnknown subcommand. Use /nova for help.");
        }

        return true;
    }

    // ---- TPS ----

    private void handleTps(CommandSender sender) {
        // Paper's getTPS returns the 1, 5 and 15 minute averages at indexes 0, 1 and 2, which is
        // the order printed below.
        double[] tps = Bukkit.getTPS();
        sender.sendMessage("§6=== Server TPS ===");
        sender.sendMessage(formatTpsLine("1 min", tps[0]));
        sender.sendMessage(formatTpsLine("5 min", tps[1]));
        sender.sendMessage(formatTpsLine("15 min", tps[2]));

        // MSPT
        double mspt = Bukkit.getAverageTickTime();
        // MSPT colours: under 40 ms green, 40 up to 50 yellow, 50 and above red. At 20 ticks per
        // second a tick has a 50 ms budget, so red means ticks are taking their whole budget or
        // more.
        String msptColor = mspt < 40 ? "§a" : (mspt < 50 ? "§e" : "§c");
        sender.sendMessage("§7MSPT: " + msptColor + String.format("%.1f", mspt) + "ms");
    }

    /**
     * The colour is chosen from the raw value, but the printed number is capped at 20.0. For
     * example, 20.03 prints as a green 20.00, 18.4 as a yellow 18.40, and 16.9 as a red 16.90.
     */
    private String formatTpsLine(String label, double tps) {
        String color;
        if (tps >= 19.5) color = "§a";
        else if (tps >= 17.0) color = "§e";
        else color = "§c";
        return "§7" + label + ": " + color + String.format("%.2f", Math.min(tps, 20.0));
    }

    // ---- Players ----

    private void handlePlayers(CommandSender sender) {
        // An empty collection short-circuits with a single line, so no header reading (0) is ever
        // sent.
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        if (online.isEmpty()) {
            sender.sendMessage("§7No players online.");
            return;
        }
        sender.sendMessage("§6=== Online Players (" + online.size() + ") ===");
        // now is read once so every player's elapsed time is measured against the same instant.
        long now = System.currentTimeMillis();
        for (Player p : online) {
            // No entry means recordJoin never ran for this player on this node, so the playtime
            // shows unknown instead of a duration measured from zero.
            Long joinTime = sessionJoinTimes.get(p.getUniqueId());
            String playtime;
            if (joinTime != null) {
                long elapsed = now - joinTime;
                playtime = formatDuration(elapsed);
            } else {
                playtime = "unknown";
            }
            String world = p.getWorld().getName();
            // Health is rounded up to a whole number, so 19.2 prints as 20 and any positive
            // fraction shows at least 1.
            int health = (int) Math.ceil(p.getHealth());
            sender.sendMessage(String.format("§7- §f%s §7(%s) §c%d❤ §7[%s]",
                    p.getName(), playtime, health, world));
        }
    }

    // ---- Memory ----

    private void handleMemory(CommandSender sender) {
        // Runtime figures: maxMemory is the heap ceiling, totalMemory is the heap currently
        // reserved, and freeMemory is the unused part of that reservation.
        Runtime rt = Runtime.getRuntime();
        long maxMem = rt.maxMemory();
        long totalMem = rt.totalMemory();
        long freeMem = rt.freeMemory();
        // Used memory is reserved minus free, and the percentage is taken against the ceiling, not
        // the reservation. For example, 6 GB reserved, 2 GB free and an 8 GB max gives 4 GB used,
        // or 50.0%.
        long usedMem = totalMem - freeMem;
        double usedPercent = (usedMem / (double) maxMem) * 100;

        // Heap colours: below 70% green, 70 up to 85 yellow, 85 and above red.
        String color = usedPercent < 70 ? "§a" : (usedPercent < 85 ? "§e" : "§c");

        sender.sendMessage("§6=== Server Memory ===");
        sender.sendMessage("§7Used:      " + color + formatBytes(usedMem) + " §7/ §f" + formatBytes(maxMem) + " §7(" + color + String.format("%.1f%%", usedPercent) + "§7)");
        sender.sendMessage("§7Allocated: §f" + formatBytes(totalMem));
        sender.sendMessage("§7Free:      §f" + formatBytes(freeMem));

        // Thread count
        int threadCount = Thread.activeCount();
        // Thread.activeCount counts only the current thread's group and is documented as an
        // estimate, so this figure is approximate.
        sender.sendMessage("§7Threads:   §f" + threadCount);
    }

    // ---- Entities ----

    private void handleEntities(CommandSender sender) {
        // A TreeMap keyed by EntityType keeps types in enum order. Because List.sort is stable,
        // types with equal counts later appear in that enum order.
        Map<EntityType, Integer> counts = new TreeMap<>();
        // Per-world breakdown so multi-world servers can see which world
        // holds the entities.
        Map<String, Integer> perWorld = new LinkedHashMap<>();
        // totalLiving excludes players, while totalEntities includes players, items, projectiles
        // and every other entity.
        int totalEntities = 0;
        int totalLiving = 0;
        // Walks every loaded world and every entity in it, so one call touches each entity once.
        for (World world : Bukkit.getWorlds()) {
            int wc = 0;
            for (Entity entity : world.getEntities()) {
                counts.merge(entity.getType(), 1, Integer::sum);
                if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                    totalLiving++;
                }
                totalEntities++;
                wc++;
            }
            // The LinkedHashMap keeps the per-world line in the same order as Bukkit.getWorlds.
            perWorld.put(world.getName(), wc);
        }

        // Cross-server ghost mobs are packet-only and not part of
        // world.getEntities(), so count them separately.
        int ghostMobs = 0;
        // Any Throwable from the ghost manager is swallowed so local counts still print; ghostMobs
        // then stays 0 and its line is left out.
        try {
            GhostMobManager gmm = plugin.getGhostMobManager();
            if (gmm != null) ghostMobs = gmm.getGhostUuids().size();
        } catch (Throwable ignored) { /* optional */ }

        // Total colour: over 1000 red, over 500 yellow, otherwise green. The warning line below
        // uses the same 1000 threshold.
        String totalColor = totalEntities > 1000 ? "§c" : (totalEntities > 500 ? "§e" : "§a");
        sender.sendMessage("§6=== Entity Count ===");
        sender.sendMessage("§7Total: " + totalColor + totalEntities + " §8(" + totalLiving + " living mobs)");
        if (ghostMobs > 0) {
            sender.sendMessage("§7Cross-server ghost mobs: §e" + ghostMobs +
                " §8(packet-only — not in world.getEntities)");
        }
        // The by-world line is sent only when there are two or more worlds; with a single world it
        // would just repeat the total.
        if (perWorld.size() > 1) {
            StringBuilder sb = new StringBuilder("§7By world:");
            for (var e : perWorld.entrySet()) {
                sb.append(" §f").append(e.getKey()).append("§7=").append(e.getValue());
            }
            sender.sendMessage(sb.toString());
        }

        if (totalEntities > 1000) {
            sender.sendMessage("§c⚠ WARNING: High entity count! Consider culling or limiting mob spawns.");
        }

        // Top entity types
        List<Map.Entry<EntityType, Integer>> sorted = new ArrayList<>(counts.entrySet());
        // Sorts in descending order of count, and the loop below prints at most the first 10
        // entries.
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        int shown = 0;
        for (Map.Entry<EntityType, Integer> entry : sorted) {
            if (shown >= 10) break;
            // Per-type colour: over 200 red, over 100 yellow, otherwise white. Names print in
            // lower case with underscores turned to spaces, so ZOMBIE_VILLAGER shows as zombie
            // villager.
            String entColor = entry.getValue() > 200 ? "§c" : (entry.getValue() > 100 ? "§e" : "§f");
            sender.sendMessage(String.format("§7  %s: %s%d", entry.getKey().name().toLowerCase().replace("_", " "), entColor, entry.getValue()));
            shown++;
        }
        // sorted has one entry per distinct type, so this counts the types left unshown; e.g. 14
        // types prints "... and 4 more types".
        if (sorted.size() > 10) {
            sender.sendMessage("§7  ... and " + (sorted.size() - 10) + " more types");
        }
    }

    // ---- Uptime ----

    private void handleUptime(CommandSender sender) {
        // Server uptime via JMX
        long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();

        // Uptime is measured from JVM start and is formatted by formatDuration; e.g. 90061000 ms
        // renders as 1d 1h 1m.
        sender.sendMessage("§6=== Server Uptime ===");
        sender.sendMessage("§7Uptime: §f" + formatDuration(uptimeMs));
        // A new SimpleDateFormat is built on each call and uses the JVM default time zone, which
        // it prints as the z abbreviation.
        sender.sendMessage("§7Server time: §f" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new java.util.Date()));
        sender.sendMessage("§7Players online: §f" + Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers());
    }

    // ---- Restart ----

    private void handleRestart(CommandSender sender) {
        // Refuses a second restart while the flag is set, and only the delayed task below clears
        // it.
        if (restartScheduled) {
            sender.sendMessage("§cA restart is already scheduled!");
            return;
        }

        // The manager is checked before the flag is set, so a missing manager leaves the flag
        // clear and a later attempt can try again.
        ServerControlManager scm = plugin.getServerControlManager();
        if (scm == null) {
            sender.sendMessage("§cServerControlManager not available!");
            return;
        }

        restartScheduled = true;
        // The countdown comes from the plugin's configured value. Zero or a negative value only
        // changes the wording to "executing immediately", and the raw value is still passed to
        // scheduleRestart.
        int countdown = plugin.getRestartWarningSeconds();
        sender.sendMessage("§aServer restart scheduled" +
                (countdown > 0 ? " — " + countdown + "s warning countdown active." : " — executing immediately."));

        // Always delegate, even with a zero countdown.
        scm.scheduleRestart(countdown);

        // Reset flag after restart would have completed
        new org.bukkit.scheduler.BukkitRunnable() {
            // The clear delay is max(countdown, 1) seconds in ticks plus 40 ticks. A countdown of
            // 30 gives 30*20+40 = 640 ticks (32 s), and 0 gives 20+40 = 60 ticks, so the flag
            // always outlives the countdown by at least two seconds.
            @Override
            public void run() {
                restartScheduled = false;
            }
        }.runTaskLater(plugin, (Math.max(countdown, 1) * 20L) + 40L);
    }

    // ---- Backup ----

    private void handleBackup(CommandSender sender) {
        sender.sendMessage("§6Saving all worlds...");
        // Save all worlds
        int worldCount = 0;
        // Worlds are saved one after another inside this command, and the count covers every
        // loaded world that Bukkit.getWorlds returned.
        for (World world : Bukkit.getWorlds()) {
            world.save();
            worldCount++;
        }
        // Adds the plural s for any count other than 1, including 0 worlds.
        sender.sendMessage("§aSaved " + worldCount + " world" + (worldCount != 1 ? "s" : "") + " successfully!");
    }

    // ---- Offsite Backup ----

    private void handleOffsiteBackup(CommandSender sender, String[] args) {
        // Without a manager no sub-action runs at all, not even the status view.
        OffsiteBackupManager obm = plugin.getOffsiteBackupManager();
        if (obm == null) {
            sender.sendMessage("§cOffsite backup manager not initialized.");
            return;
        }

        // A missing second word defaults to status, and unknown words also fall to the default
        // branch, so both print the status view.
        String sub = args.length >= 2 ? args[1].toLowerCase() : "status";
        switch (sub) {
            case "now" -> {
                // The checks run in order, disabled first and then not connected, each with its
                // own message, and nothing is scheduled when either fails.
                if (!obm.isEnabled()) {
                    sender.sendMessage("§cOffsite backup is disabled in config.yml (backup.offsite.enabled: false).");
                    return;
                }
                if (!obm.isConnected()) {
                    sender.sendMessage("§cOffsite backup not connected. Error: " + (obm.getLastError() != null ? obm.getLastError() : "unknown"));
                    return;
                }
                sender.sendMessage("§6Starting offsite backup upload...");
                // The upload is triggered off the main thread. Its result callback is moved back
                // with runTask so that sender.sendMessage runs on the main thread.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                    obm.triggerUpload(result ->
                        Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage("§a[OffsiteBackup] " + result))
                    )
                );
            }
            case "decrypt" -> {
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /nova offsite-backup decrypt <source-path> [dest-path]");
                    sender.sendMessage("§7Source must be a local .enc file. Defaults dest to source minus the .enc suffix.");
                    return;
                }
                // The path is taken verbatim from the argument; relative paths resolve against the
                // JVM working directory.
                java.io.File src = new java.io.File(args[2]);
                if (!src.isFile()) {
                    sender.sendMessage("§cSource file not found: " + src.getAbsolutePath());
                    return;
                }
                java.io.File dst;
                if (args.length >= 4) {
                    dst = new java.io.File(args[3]);
                } else {
                    // The default destination sits beside the source: a trailing .enc is stripped,
                    // otherwise .decrypted is appended. For example, world.tar.gz.enc becomes
                    // world.tar.gz and world.bin becomes world.bin.decrypted.
                    String name = src.getName();
                    if (name.endsWith(".enc")) name = name.substring(0, name.length() - 4);
                    else name = name + ".decrypted";
                    dst = new java.io.File(src.getParentFile(), name);
                }
                sender.sendMessage("§6Decrypting " + src.getName() + " ...");
                // Decryption runs asynchronously. The success and failure messages are both posted
                // back to the main thread, and dst is assigned exactly once in each branch above,
                // which lets these lambdas capture it.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        obm.decryptArchive(src, dst);
                        Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage("§a[OffsiteBackup] Decrypted to " + dst.getAbsolutePath()));
                    } catch (Exception e) {
                        Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage("§c[OffsiteBackup] Decrypt failed: " + e.getMessage()));
                    }
                });
            }
            case "ack-key" -> {
                // No argument or state checks happen here; the acknowledgement goes straight to
                // the manager and the confirmation is sent whatever its effect.
                obm.acknowledgeMasterKey();
                sender.sendMessage("§aMaster key acknowledged — encryption now active for new uploads.");
            }
            default -> {
                sender.sendMessage("§6=== Offsite Backup Status ===");
                sender.sendMessage("§7Enabled: " + (obm.isEnabled() ? "§atrue" : "§cfalse"));
                sender.sendMessage("§7Connected: " + (obm.isConnected() ? "§atrue" : "§cfalse"));
                sender.sendMessage("§7Provider: §f" + obm.getProvider() + ":" + obm.getBucket());
                sender.sendMessage("§7Schedule: §f" + obm.getSchedule());
                sender.sendMessage("§7Retention: §f" + obm.getRetentionDays() + " days");
                String encState;
                // Encryption state resolves in priority order: disabled, then effective, then
                // awaiting acknowledgement. The last case, master key unavailable, covers
                // encryption that is enabled and acknowledged yet not effective.
                if (!obm.isEncryptionEnabled())        encState = "§7disabled";
                else if (obm.isEncryptionEffective())  encState = "§aactive (AES-256-GCM)";
                else if (!obm.isMasterKeyAcknowledged()) encState = "§epending acknowledgment (run /nova offsite-backup ack-key)";
                else                                   encState = "§cmaster key unavailable";
                sender.sendMessage("§7Encryption: " + encState);
                // The key path is printed only when encryption is enabled; the remaining optional
                // lines appear only when the manager reports a value.
                if (obm.isEncryptionEnabled()) {
                    sender.sendMessage("§7Master key: §f" + obm.getMasterKeyPath());
                }
                if (obm.getLastUploadKey() != null) {
                    sender.sendMessage("§7Last upload: §f" + obm.getLastUploadKey());
                }
                if (obm.getLastError() != null) {
                    sender.sendMessage("§cLast error: " + obm.getLastError());
                }
                if (obm.isUploading()) {
                    sender.sendMessage("§eUpload in progress...");
                }
            }
        }
    }

    // ---- Disable (graceful shutdown sequence) ----

    /**
     * Operator-triggered graceful disable: flushes all worlds with
     * "save-all flush", announces the disable, writes an audit entry and
     * then disables the plugin via Bukkit's disablePlugin() on the next tick.
     */
    private void handleDisable(CommandSender sender) {
        // These bullet lines are informational only. Of the listed steps, this method itself runs
        // just the save-all flush, along with the broadcast, the audit entry and the disablePlugin
        // call.
        sender.sendMessage("§e§lNovaSyncPlugin graceful disable — running shutdown sequence:");
        sender.sendMessage("§e  • save-all flush (all worlds commit to disk)");
        sender.sendMessage("§e  • memory watchdog stop");
        sender.sendMessage("§e  • ghost entity interpolation stop");
        sender.sendMessage("§e  • dashboard HTTP server stop");
        sender.sendMessage("§e  • netty interceptor teardown");
        sender.sendMessage("§e  • email executor drain (3s)");
        sender.sendMessage("§e  • WhatsApp goodbye (if configured)");
        sender.sendMessage("§e  • database connection close");
        try {
            // Dispatched as the console sender, so save-all runs with console rights no matter who
            // issued /nova disable. A failure is reported and the sequence continues.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "save-all flush");
            sender.sendMessage("§a✔ save-all flush dispatched");
        } catch (Throwable t) {
            sender.sendMessage("§csave-all flush failed: " + t.getMessage() + " — continuing");
        }
        // Only a Player sender is named; console, command blocks and every other sender type are
        // recorded as console.
        String who = sender instanceof Player ? sender.getName() : "console";
        Bukkit.broadcastMessage("§e[NovaSync] Plugin being disabled by " + who
            + " — dashboard + audit log + anti-cheat suspended until re-enabled.");
        // Audit failure is swallowed so it cannot stop the disable. The detail argument is a fixed
        // JSON string that names the trigger.
        try {
            DatabaseManager db = plugin.getDatabaseManager();
            if (db != null) {
                db.logAudit(who, "plugin_disable", null, "{\"trigger\":\"/nova disable\"}", null);
            }
        } catch (Throwable ignored) {}
        // Disable on the next tick so this command completes first.
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // Runs one tick later through runTask. Any Throwable from disablePlugin is
                    // logged as severe instead of escaping into the scheduler.
                    Bukkit.getPluginManager().disablePlugin(plugin);
                    plugin.getLogger().info("[Disable] NovaSyncPlugin graceful disable complete. To re-enable, either `/reload` or `/plugman enable NovaSyncPlugin` (if a plugin-manager is installed), or restart the server.");
                } catch (Throwable t) {
                    plugin.getLogger().severe("[Disable] disablePlugin threw: " + t.getMessage());
                }
            }
        }.runTask(plugin);
    }

    // ---- Anti-Cheat ----

    private void handleAntiCheat(CommandSender sender, String[] args) {
        // With no action word the help block prints and no anti-cheat lookup happens.
        if (args.length < 2) {
            sender.sendMessage("§6=== Nova Anti-Cheat Admin ===");
            sender.sendMessage("§e/nova ac reset <player>§7 — Clear ALL offense state (warnings, kicks, bans counter)");
            sender.sendMessage("§e/nova ac status <player>§7 — Show current offense counts");
            sender.sendMessage("§e/nova ac bypass <player>§7 — Exempt an online player from anti-cheat checks");
            sender.sendMessage("§7Permission: §fnova.admin.ac.reset");
            return;
        }

        switch (args[1].toLowerCase()) {
            case "reset" -> {
                // reset and bypass need nova.admin.ac.reset in addition to nova.admin, while
                // status needs only nova.admin.
                if (!sender.hasPermission("nova.admin.ac.reset")) {
                    sender.sendMessage("§cYou need nova.admin.ac.reset permission.");
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /nova ac reset <player>");
                    return;
                }
                String target = args[2];
                AntiCheat ac = plugin.getAntiCheat();
                if (ac == null) {
                    sender.sendMessage("§cAnti-cheat not initialised.");
                    return;
                }
                // Lookup uses the name exactly as typed, and the returned boolean only decides
                // which of the two messages is sent.
                boolean cleared = ac.resetPlayerOffenses(target);
                if (cleared) {
                    sender.sendMessage("§a✓ Reset all anti-cheat offense state for §f" + target + "§a. Graduated response starts from 0.");
                } else {
                    sender.sendMessage("§7No offense state found for §f" + target + "§7 (already clean).");
                }
            }
            case "status" -> {
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /nova ac status <player>");
                    return;
                }
                String target = args[2];
                AntiCheat ac = plugin.getAntiCheat();
                if (ac == null) {
                    sender.sendMessage("§cAnti-cheat not initialised.");
                    return;
                }
                // Resolve UUID from name
                UUID uuid = null;
                // A linear, case-insensitive scan of online players in which the first match wins;
                // an offline name leaves uuid null.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().equalsIgnoreCase(target)) {
                        uuid = p.getUniqueId();
                        break;
                    }
                }
                // Offline path: offense counts come from the database by name and the ban check
                // uses the name ban list, while the anti-cheat's own state is not consulted.
                if (uuid == null) {
                    sender.sendMessage("§7Player §f" + target + "§7 is not online — showing DB state only.");
                    // Without a database manager the offense section is skipped, but the ban line
                    // still prints.
                    if (plugin.getDatabaseManager() != null) {
                        Map<String, Integer> dbOffenses = plugin.getDatabaseManager().getOffenseCounts(target);
                        if (dbOffenses.isEmpty()) {
                            sender.sendMessage("§a  No offenses recorded in database.");
                        } else {
                            sender.sendMessage("§6  DB offenses:");
                            for (Map.Entry<String, Integer> e : dbOffenses.entrySet()) {
                                sender.sendMessage("§7    " + e.getKey() + ": §f" + e.getValue());
                            }
                        }
                    }
                    boolean isBanned = Bukkit.getBanList(org.bukkit.BanList.Type.NAME).isBanned(target);
                    sender.sendMessage("§7  Banned: " + (isBanned ? "§cYES" : "§aNo"));
                    return;
                }
                sender.sendMessage("§6=== Anti-Cheat Status: " + target + " ===");
                // Online path: counts come from the anti-cheat by UUID, and a null or empty map
                // are both reported as a clean slate.
                Map<String, Integer> offenses = ac.getOffenseCounts(uuid);
                if (offenses == null || offenses.isEmpty()) {
                    sender.sendMessage("§a  No active offenses (clean slate).");
                } else {
                    for (Map.Entry<String, Integer> e : offenses.entrySet()) {
                        sender.sendMessage("§7  " + e.getKey() + ": §f" + e.getValue() + " offense(s)");
                    }
                }
                // The ban check uses the typed name, not the resolved player's exact name.
                boolean isBanned = Bukkit.getBanList(org.bukkit.BanList.Type.NAME).isBanned(target);
                sender.sendMessage("§7  Banned: " + (isBanned ? "§cYES" : "§aNo"));
                // Reflects the effective permission, so it reads YES for a grant from ac bypass as
                // well as for a grant from any other source.
                boolean bypass = Bukkit.getPlayer(uuid) != null
                    && Bukkit.getPlayer(uuid).hasPermission("nova.anticheat.bypass");
                sender.sendMessage("§7  Bypass: " + (bypass ? "§eYES" : "§7No"));
            }
            case "bypass" -> {
                if (!sender.hasPermission("nova.admin.ac.reset")) {
                    sender.sendMessage("§cYou need nova.admin.ac.reset permission.");
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /nova ac bypass <player>");
                    return;
                }
                // getPlayerExact needs the whole name, matched ignoring case, so a partial name
                // such as Ste for Steve is rejected.
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) {
                    sender.sendMessage("§cPlayer §f" + args[2] + "§c is not online.");
                    return;
                }
                // A permission attachment owned by this plugin is added to the online Player
                // object. This code does not store the grant anywhere else.
                target.addAttachment(plugin).setPermission("nova.anticheat.bypass", true);
                sender.sendMessage("§a✓ §f" + target.getName() + "§a now bypasses anti-cheat checks (nova.anticheat.bypass).");
            }
            default -> sender.sendMessage("§cUnknown ac subcommand. Use /nova ac for help.");
        }
    }

    // ---- Dashboard GUI ----
    private void handleDashboard(CommandSender sender) {
        // The pattern binding gives p as a Player; console and other non-player senders are
        // refused.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("§cThe dashboard GUI can only be opened by a player.");
            return;
        }
        AdminDashboardGUI gui = plugin.getAdminDashboardGUI();
        if (gui == null) {
            sender.sendMessage("§cDashboard is not initialised. See console.");
            return;
        }
        gui.open(p);
    }

    // ---- Help ----

    private void sendHelp(CommandSender sender) {
        // The help text is static and written by hand, so a new subcommand needs its own line
        // added here to appear in /nova.
        sender.sendMessage("§6=== Nova Admin Commands ===");
        sender.sendMessage("§e/nova dashboard§7— Open in-game admin GUI (aliases: dash, gui, admin)");
        sender.sendMessage("§e/nova status   §7— Sync plugin status");
        sender.sendMessage("§e/nova list     §7— Active Nova companions");
        sender.sendMessage("§e/nova reload   §7— Reload config");
        sender.sendMessage("§e/nova tps      §7— Server TPS & MSPT");
        sender.sendMessage("§e/nova players  §7— Online players + playtime");
        sender.sendMessage("§e/nova memory   §7— Heap memory usage");
        sender.sendMessage("§e/nova entities §7— Entity count by type");
        sender.sendMessage("§e/nova uptime   §7— Server uptime");
        sender.sendMessage("§e/nova restart  §7— Schedule restart (5 min)");
        sender.sendMessage("§e/nova backup   §7— Save all worlds");
        sender.sendMessage("§e/nova despawnmobs [radius] §7— Remove mobs around you (default 48)");
        sender.sendMessage("§e/nova purge-bedrock [confirm] §7— Wipe all Floodgate-prefix (.Name) player records");
        sender.sendMessage("§e/nova purge-malformed [confirm] §7— Wipe DB rows with invalid names / UUIDs");
        sender.sendMessage("§e/nova launch-via-startscript [confirm] §7— Switch bare Paper to start.sh supervisor (picks up jvm.env RAM)");
        sender.sendMessage("§e/nova syncmobs [world] §7— Broadcast every loaded mob to peer nodes (one-shot retrofit for mobs spawned before 2.15.24)");
        sender.sendMessage("§e/nova sidecar-rescan <world> §7— Rebuild block-mutation sidecar from live world (fixes phantom-block drift)");
        sender.sendMessage("§e/nova disable  §7— Graceful plugin disable (save-all + shutdown hooks) for JAR hot-swap (alias: shutdown)");
        sender.sendMessage("§e/nova ac reset <player>§7 — Clear anti-cheat offense state (fix false-positive bans)");
        sender.sendMessage("§e/nova ac status <player>§7 — Show a player's current offense counts");
    }

    /**
     * Rebuild the block-mutation sidecar for a world from its currently
     * loaded chunks. Runs synchronously, so the server may stall briefly.
     */
    private void handleSidecarRescan(CommandSender sender, String[] args) {
        // Without a world name this prints usage, including the note that only loaded chunks are
        // covered.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /nova sidecar-rescan <world>");
            sender.sendMessage("§7Rebuilds block-mutation sidecar from live world state.");
            sender.sendMessage("§7Only loaded chunks are rescanned — fly through the area first.");
            return;
        }
        String worldName = args[1];
        // An unknown world name stops the command before the sidecar is touched.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage("§cWorld not found: " + worldName);
            return;
        }
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        if (sidecar == null) {
            sender.sendMessage("§cBlockMutationSidecar is not available.");
            return;
        }
        // The loaded chunk count is captured only for the message; the rescan call decides for
        // itself which chunks it reads.
        int loadedChunks = world.getLoadedChunks().length;
        sender.sendMessage("§6Rebuilding sidecar for world '" + worldName + "' (" +
            loadedChunks + " loaded chunks) — this may freeze the server briefly...");
        // Wall-clock timing around the rescan call, which runs inside this command, so dt is the
        // time the command spent in it.
        long t0 = System.currentTimeMillis();
        // The returned count is reported to the sender as blocks recorded and in the log line as
        // rows.
        int written = sidecar.rescanFromLiveWorld(world);
        long dt = System.currentTimeMillis() - t0;
        sender.sendMessage("§aRescan complete: " + written + " blocks recorded in " +
            dt + "ms. Next chunk-delta upload will reflect live state.");
        // The log line names the operator; any non-Player sender is logged as console.
        plugin.getLogger().info("[AdminCommands] sidecar-rescan " + worldName +
            " by " + (sender instanceof Player p ? p.getName() : "console") +
            " — " + written + " rows, " + dt + "ms");
    }

    /**
     * Generate a fresh shared secret suitable for peer-hmac and print it
     * together with this node's id. The secret is not persisted here; the
     * operator pastes it into both nodes' dashboards.
     */
    private void handleGeneratePeerSecret(CommandSender sender) {
        // A fresh secret is requested from PeerAuth on each call, and this method sends it only to
        // the sender.
        String secret = PeerAuth.generateSecret();
        // The node id is read from network.node-id; a missing key gives the empty default, which
        // is shown as (not set).
        String nodeId = plugin.getConfig().getString("network.node-id", "");
        sender.sendMessage("§6[NovaSync] §eFresh peer-hmac secret (paste into both nodes' dashboards):");
        sender.sendMessage("§f  " + secret);
        sender.sendMessage("§7Your node-id (for the OTHER node's Peer Secrets row):");
        sender.sendMessage("§f  " + (nodeId.isEmpty() ? "(not set)" : nodeId));
        sender.sendMessage("§7Open the dashboard → Network tab → Peer HMAC card to save.");
        // Note the generation in the console without logging the secret itself.
        if (sender instanceof Player) {
            // Only player senders trigger this extra log line, and the line itself leaves the
            // secret out.
            plugin.getLogger().info("[PeerHMAC] Generated secret at admin request (secret not logged — check player's chat)");
        }
    }

    /**
     * Retrofit broadcaster for mobs that were never announced to peers.
     *
     * Iterates each selected world's live entities and publishes a
     * synthetic mob_spawn block event for each non-tamed, non-decorative
     * living entity, each with a fresh random nonce.
     *
     * Usage:
     *   /nova syncmobs          — all loaded worlds
     *   /nova syncmobs world    — single world by name
     */
    private void handleSyncMobs(CommandSender sender, String[] args) {
        // No world argument means every loaded world. A named world that does not exist aborts
        // before the network check or any publish.
        java.util.List<World> worlds;
        if (args.length >= 2) {
            World w = Bukkit.getWorld(args[1]);
            if (w == null) {
                sender.sendMessage("§cWorld not found: " + args[1]);
                return;
            }
            worlds = java.util.Collections.singletonList(w);
        } else {
            worlds = Bukkit.getWorlds();
        }

        // The network check comes after world resolution, so a bad world name is reported even
        // when networking is off.
        NetworkManager net = plugin.getNetworkManager();
        if (net == null || !net.isEnabled()) {
            sender.sendMessage("§cNetworkManager is disabled — nothing to broadcast to.");
            return;
        }

        String playerName = (sender instanceof Player p) ? p.getName() : "console";
        // One Random serves the whole run. Each mob gets a 64-bit nonce written as lower-case hex
        // without leading zeros, e.g. 255 becomes ff.
        java.util.Random rng = new java.util.Random();
        int total = 0;
        int skippedTamed = 0;
        int skippedDecoration = 0;
        java.util.Map<String, Integer> perType = new java.util.HashMap<>();
        for (World world : worlds) {
            String worldName = world.getName();
            for (org.bukkit.entity.Entity e : world.getEntities()) {
                // Only non-player living entities are considered; items, vehicles and projectiles
                // drop out here and are not counted as skipped.
                if (!(e instanceof org.bukkit.entity.LivingEntity) || e instanceof Player) continue;
                EntityType type = e.getType();
                // Skip decoration and tamed mobs.
                if (type == EntityType.ARMOR_STAND) { skippedDecoration++; continue; }
                // A Tameable is skipped only when isTamed is true, so a wild wolf or cat is still
                // broadcast.
                if (e instanceof org.bukkit.entity.Tameable tam && tam.isTamed()) { skippedTamed++; continue; }
                org.bukkit.Location at = e.getLocation();
                String nonce = Long.toHexString(rng.nextLong());
                // Packs the position inside the block, the yaw and the nonce. For example,
                // x=10.25, y=64.0, z=-3.75 lies in block 10,64,-4, and the fractions become
                // 0.25|0.0|0.25 because getBlockZ floors -3.75 to -4.
                String fracData = "P:" + (at.getX() - at.getBlockX()) + "|"
                    + (at.getY() - at.getBlockY()) + "|"
                    + (at.getZ() - at.getBlockZ()) + "|"
                    + at.getYaw() + "|N:" + nonce;
                try {
                    // The event carries the namespaced entity key (for example minecraft:zombie),
                    // the integer block position and the sender's name.
                    net.publishBlockEvent("mob_spawn", worldName,
                        at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                        type.getKey().toString(), playerName, fracData);
                    total++;
                    perType.merge(type.name(), 1, Integer::sum);
                } catch (Throwable t) {
                    plugin.getLogger().warning("[AdminCommands/syncmobs] publish failed for "
                        + type + " @ " + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ()
                        + ": " + t.getMessage());
                }
            }
        }
        sender.sendMessage("§aBroadcast " + total + " mob(s) to peer(s). "
            + "Skipped " + skippedTamed + " tamed, " + skippedDecoration + " decoration.");
        // Prints the five types with the most broadcasts, highest first. Ties keep the HashMap's
        // iteration order, which is unspecified.
        perType.entrySet().stream()
            .sorted(java.util.Map.Entry.<String, Integer>comparingByValue().reversed())
            .limit(5)
            .forEach(en -> sender.sendMessage("§7  " + en.getKey() + " × " + en.getValue()));
        plugin.getLogger().info("[AdminCommands/syncmobs] " + playerName
            + " broadcast " + total + " mobs across " + worlds.size() + " world(s)");
    }

    /**
     * Despawn mobs within the given radius of the admin, except players,
     * decoration types, named or tamed mobs and protected types (villagers,
     * wandering traders, allays, iron/snow golems). Cross-server ghost mobs
     * in range are cleared too via GhostMobManager.despawnGhostsInRange.
     */
    private void handleDespawnMobs(CommandSender sender, String[] args) {
        // A Player is needed because the world and the centre point both come from the sender.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("§cThis command must be run in-game (uses your location).");
            return;
        }
        double radius = 48;
        if (args.length >= 2) {
            // Out-of-range numbers are clamped, not rejected: 1 becomes 4 and 1000 becomes 256.
            // Only text that does not parse as a number is an error.
            try { radius = Math.min(256, Math.max(4, Double.parseDouble(args[1]))); }
            catch (NumberFormatException ex) {
                sender.sendMessage("§cInvalid radius '" + args[1] + "' — must be a number between 4 and 256.");
                return;
            }
        }
        // Comparing against the squared radius avoids a square root per entity; e.g. radius 48
        // compares against 2304.
        double radius2 = radius * radius;
        World world = p.getWorld();
        if (world == null) { sender.sendMessage("§cCannot read your world."); return; }
        org.bukkit.Location center = p.getLocation();

        int removed = 0;
        int skippedNamed = 0;
        int skippedTamed = 0;
        int skippedProtected = 0;
        java.util.Map<String, Integer> removedByType = new java.util.HashMap<>();
        // Walks the whole world's entity list and filters by distance, so the cost follows the
        // world's entity count rather than the radius.
        for (org.bukkit.entity.Entity e : world.getEntities()) {
            if (e instanceof Player) continue;
            // Items, vehicles and projectiles are not mobs; despawnitems clears dropped items.
            if (!(e instanceof org.bukkit.entity.Mob)) continue;
            // A second self check; a Player is already skipped at the top of the loop.
            if (e.getUniqueId().equals(p.getUniqueId())) continue;
            EntityType type = e.getType();
            // Never touch decoration / manual-target types.
            if (type == EntityType.ARMOR_STAND
                    || type == EntityType.ITEM_FRAME
                    || type == EntityType.GLOW_ITEM_FRAME
                    || type == EntityType.PAINTING
                    || type == EntityType.END_CRYSTAL) continue;
            // Uses full 3D distance, so height counts too. A mob 30 blocks across and 40 below is
            // 50 away and is kept with a 48 radius.
            double dx = e.getLocation().getX() - center.getX();
            double dy = e.getLocation().getY() - center.getY();
            double dz = e.getLocation().getZ() - center.getZ();
            if (dx*dx + dy*dy + dz*dz > radius2) continue;
            // Safety: named or tamed mobs are left untouched.
            if (e.getCustomName() != null && !e.getCustomName().isEmpty()) {
                skippedNamed++; continue;
            }
            // The checks run in the order named, tamed, protected, so a named tamed wolf is
            // counted once, as named.
            if (e instanceof org.bukkit.entity.Tameable tam && tam.isTamed()) {
                skippedTamed++; continue;
            }
            // Protected player-facing types.
            if (type == EntityType.VILLAGER
                    || type == EntityType.WANDERING_TRADER
                    || type == EntityType.ALLAY
                    || type == EntityType.IRON_GOLEM
                    || type == EntityType.SNOW_GOLEM) {
                skippedProtected++; continue;
            }
            // Entity.remove takes the mob out of the world at once, with no death event and no
            // drops.
            e.remove();
            removed++;
            // Tallied by the key's path only, e.g. zombie instead of minecraft:zombie.
            removedByType.merge(type.getKey().getKey(), 1, Integer::sum);
        }

        // The radius is printed cast to int, so 12.7 shows as 12.
        sender.sendMessage("§a✓ Despawned " + removed + " mob(s) within " + (int) radius + " blocks.");
        if (skippedNamed + skippedTamed + skippedProtected > 0) {
            sender.sendMessage("§7Skipped: " + skippedNamed + " named, "
                + skippedTamed + " tamed, " + skippedProtected + " protected (villagers/golems/etc).");
        }
        if (!removedByType.isEmpty()) {
            StringBuilder sb = new StringBuilder("§7By type: ");
            boolean first = true;
            // Lists up to eight types, largest counts first, joined with commas.
            for (var en : removedByType.entrySet().stream()
                    .sorted(java.util.Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(8).toList()) {
                if (!first) sb.append(", ");
                sb.append(en.getKey()).append("×").append(en.getValue());
                first = false;
            }
            sender.sendMessage(sb.toString());
        }

        // Also drop cross-server ghost mobs in range — those aren't in
        // world.getEntities() so the loop above missed them.
        GhostMobManager gmm = plugin.getGhostMobManager();
        if (gmm != null) {
            // Ghost clearing uses the same world name, centre and radius, and its count is
            // mentioned only when it is above zero.
            int ghosts = gmm.despawnGhostsInRange(world.getName(), center, radius);
            if (ghosts > 0) {
                sender.sendMessage("§7Cleared " + ghosts + " cross-server ghost mob(s) from your view.");
            }
        }
    }

    /**
     * Despawn every dropped Item entity within radius of the admin and
     * record the action in the audit log. Player inventories are not touched.
     */
    private void handleDespawnItems(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("§cThis command must be run in-game (uses your location).");
            return;
        }
        // Default radius 16, clamped to the range 2 to 128; e.g. 0.5 becomes 2 and 500 becomes
        // 128.
        double radius = 16;
        if (args.length >= 2) {
            try { radius = Math.min(128, Math.max(2, Double.parseDouble(args[1]))); }
            catch (NumberFormatException ex) {
                sender.sendMessage("§cInvalid radius '" + args[1] + "' — must be a number between 2 and 128.");
                return;
            }
        }
        double radius2 = radius * radius;
        World world = p.getWorld();
        if (world == null) { sender.sendMessage("§cCannot read your world."); return; }
        org.bukkit.Location center = p.getLocation();

        int stacks = 0;
        int totalItems = 0;
        java.util.Map<String, Integer> removedByMat = new java.util.HashMap<>();
        // getEntitiesByClass already limits the results to Item, so the cast below always
        // succeeds.
        for (org.bukkit.entity.Entity e : world.getEntitiesByClass(org.bukkit.entity.Item.class)) {
            double dx = e.getLocation().getX() - center.getX();
            double dy = e.getLocation().getY() - center.getY();
            double dz = e.getLocation().getZ() - center.getZ();
            if (dx*dx + dy*dy + dz*dz > radius2) continue;
            org.bukkit.entity.Item item = (org.bukkit.entity.Item) e;
            // A stack amount below 1 is counted as 1, so totalItems is always at least stacks.
            int amt = Math.max(1, item.getItemStack().getAmount());
            stacks++;
            totalItems += amt;
            String mat = item.getItemStack().getType().name();
            // Materials are summed by item count, not by stack count; two stacks of 64 DIRT tally
            // 128.
            removedByMat.merge(mat, amt, Integer::sum);
            item.remove();
        }

        sender.sendMessage("§a✓ Despawned §f" + stacks + "§a stack(s) = §f" + totalItems
            + "§a item(s) within §f" + (int) radius + "§a blocks.");
        if (!removedByMat.isEmpty()) {
            StringBuilder sb = new StringBuilder("§7Top types: ");
            boolean first = true;
            for (var en : removedByMat.entrySet().stream()
                    .sorted(java.util.Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(6).toList()) {
                if (!first) sb.append(", ");
                sb.append(en.getKey().toLowerCase()).append("×").append(en.getValue());
                first = false;
            }
            sender.sendMessage(sb.toString());
        }
        // Audit who cleared what.
        try {
            // The audit runs after removal and its failure is swallowed, so a database problem
            // neither undoes nor blocks the clear. The JSON detail carries the int-cast radius and
            // both counts.
            DatabaseManager dbLocal = plugin.getDatabaseManager();
            if (dbLocal != null) {
                dbLocal.logAudit(p.getName(), "despawn_items", null,
                    "{\"radius\":" + (int) radius + ",\"stacks\":" + stacks + ",\"totalItems\":" + totalItems + "}", null);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Purge every player_identities row whose current_name is a Floodgate
     * Bedrock name, deleting the matching rows from all player tables and
     * removing matching entries from the server whitelist.
     *
     * Requires the confirm arg — operator has to say
     * "/nova purge-bedrock confirm" deliberately. Without confirm, prints
     * the count + sample + exits (dry run).
     */
    private void handlePurgeBedrock(CommandSender sender, String[] args) {
        // Only the word confirm as the second argument, in any case, enables deletion; anything
        // else, or nothing, is a dry run.
        boolean confirm = args.length >= 2 && "confirm".equalsIgnoreCase(args[1]);
        com.cyririo.sync.DatabaseManager db = plugin.getDatabaseManager();
        if (db == null) { sender.sendMessage("§cDatabase not available."); return; }

        // Enumerate matching player_identities rows FIRST so the dry-run can
        // show count + sample without deleting anything.
        List<String[]> victims = new ArrayList<>();
        try {
            // Synchronising on the connection object serialises this block with any other code
            // that locks the same object.
            java.sql.Connection conn = db.getConnection();
            synchronized (conn) {
                // Reads every identity row and filters the names in Java with
                // PlatformDetect.isBedrockByName, so the selection follows whatever rule that
                // method applies.
                try (java.sql.PreparedStatement ps = conn.prepareStatement(
                    "SELECT uuid, name FROM player_identities");
                     java.sql.ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String name = rs.getString(2);
                        if (PlatformDetect.isBedrockByName(name)) {
                            victims.add(new String[]{rs.getString(1), name});
                        }
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            sender.sendMessage("§cDB query failed: " + e.getMessage());
            return;
        }

        // Whitelisted players matching the same Bedrock name filter.
        java.util.Set<String> whitelistUuids = new java.util.HashSet<>();
        // The whitelist set is built on its own from whitelist names, so an entry can be removed
        // even when it has no identity row.
        for (org.bukkit.OfflinePlayer op : Bukkit.getWhitelistedPlayers()) {
            if (op == null) continue;
            if (!PlatformDetect.isBedrockByName(op.getName())) continue;
            whitelistUuids.add(op.getUniqueId().toString());
        }

        sender.sendMessage("§6=== Bedrock-prefix record sweep ===");
        sender.sendMessage("§7Matching player_identities rows: §e" + victims.size());
        sender.sendMessage("§7Matching whitelist entries: §e" + whitelistUuids.size());
        // The sample shows up to 8 names; e.g. 11 matches prints 8 names followed by +3 more.
        int sampleN = Math.min(victims.size(), 8);
        if (sampleN > 0) {
            StringBuilder sb = new StringBuilder("§7Sample: ");
            for (int i = 0; i < sampleN; i++) {
                if (i > 0) sb.append(", ");
                sb.append("§f").append(victims.get(i)[1]);
            }
            if (victims.size() > sampleN) sb.append("§7 +").append(victims.size() - sampleN).append(" more");
            sender.sendMessage(sb.toString());
        }

        // A dry run returns after the report, before the connection's auto-commit is changed.
        if (!confirm) {
            sender.sendMessage("§eDry run only. Run §f/nova purge-bedrock confirm§e to actually delete.");
            sender.sendMessage("§7This wipes matching rows from: player_identities, " +
                "player_sessions, player_name_history, ns_player_roles, ns_role_audit, " +
                "ns_player_snapshots, ns_player_routing, ns_reputation, ns_chat_flags, " +
                "ns_pending_deposits, admin_notes, nova_notes, and removes them from " +
                "the server whitelist. Players can then be re-whitelisted cleanly.");
            return;
        }

        int dbDeletes = 0;
        try {
            java.sql.Connection conn = db.getConnection();
            synchronized (conn) {
                // Auto-commit is switched off so the whole sweep commits at once. If the commit
                // throws, the sweep is rolled back and auto-commit is restored on the shared connection.
                conn.setAutoCommit(false);
                try {
                String[] tables = {
                    "player_sessions", "player_identities", "player_name_history",
                    "ns_player_roles", "ns_role_audit", "ns_player_snapshots",
                    "ns_player_routing", "ns_reputation", "ns_chat_flags",
                    "ns_pending_deposits", "admin_notes", "nova_notes"
                };
                // Each victim UUID is tried against three column names in every table, so 12
                // tables times 3 columns gives 36 DELETE statements per victim. Any combination
                // that throws SQLException is skipped.
                String[] cols = {"uuid", "target_uuid", "player_uuid"};
                for (String[] v : victims) {
                    String uuidStr = v[0];
                    for (String table : tables) {
                        for (String col : cols) {
                            try (java.sql.PreparedStatement ps = conn.prepareStatement(
                                "DELETE FROM " + table + " WHERE " + col + " = ?")) {
                                ps.setString(1, uuidStr);
                                // executeUpdate returns the rows removed, so dbDeletes sums
                                // deletions across all tables and columns.
                                dbDeletes += ps.executeUpdate();
                            } catch (java.sql.SQLException ignored) {
                                // Table / column doesn't exist in this DB — skip silently.
                            }
                        }
                    }
                }
                conn.commit();
                } catch (java.sql.SQLException e) {
                    conn.rollback();
                    throw e;
                } finally {
                    conn.setAutoCommit(true);
                }
            }
        } catch (java.sql.SQLException e) {
            sender.sendMessage("§cDB purge failed mid-stream: " + e.getMessage());
            return;
        }

        // Remove the matching whitelist entries.
        int whitelistRemoved = 0;
        // Reached only after the commit succeeded, because a failed purge returns before any
        // whitelist change.
        for (String uuidStr : whitelistUuids) {
            try {
                // These strings came from OfflinePlayer.getUniqueId, so parsing them back to UUIDs
                // is a round trip.
                java.util.UUID uuid = java.util.UUID.fromString(uuidStr);
                org.bukkit.OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                if (op != null && op.isWhitelisted()) {
                    op.setWhitelisted(false);
                    whitelistRemoved++;
                }
            } catch (IllegalArgumentException ignored) { /* bad UUID — skip */ }
        }
        // Makes the server reload its whitelist once, after all the individual removals.
        Bukkit.reloadWhitelist();

        sender.sendMessage("§a✓ Purged §e" + victims.size() + " §aplayer records (§e"
            + dbDeletes + "§a DB rows across all tables) and removed §e"
            + whitelistRemoved + "§a from the whitelist.");
        plugin.getLogger().info("[Admin] " + sender.getName() +
            " purged " + victims.size() + " Bedrock-prefix player records (" +
            dbDeletes + " DB rows, " + whitelistRemoved + " whitelist entries)");
    }

    /** Accepts an optional Floodgate prefix followed by 1–32 characters of
     *  letters, digits, '_', ' ', '.' or '-'. */
    private static boolean isValidName(String name) {
        if (name == null || name.isEmpty()) return false;
        // A null or empty prefix turns off stripping, and a prefix is stripped at most once from
        // the front. If the prefix were a dot, .Alex_1 would check Alex_1.
        String prefix = PlatformDetect.floodgatePrefix();
        String body = (prefix != null && !prefix.isEmpty() && name.startsWith(prefix))
            ? name.substring(prefix.length()) : name;
        int len = body.length();
        // A name that is only the prefix leaves an empty body and fails, and so does a body longer
        // than 32 characters.
        if (len < 1 || len > 32) return false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // Only ASCII letters and digits pass among letters, so accented or other non-ASCII
            // letters fail; e.g. José is rejected.
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '_' || c == ' ' || c == '.' || c == '-')) return false;
        }
        return true;
    }

    /**
     * Valid means UUID.fromString accepts the string; null and empty are rejected before parsing.
     */
    private static boolean isValidUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) return false;
        try { java.util.UUID.fromString(uuid); return true; }
        catch (IllegalArgumentException e) { return false; }
    }

    /**
     * /nova purge-malformed [confirm]
     *
     * Deletes every row in player_identities whose UUID fails UUID.fromString()
     * OR whose current_name fails isValidName.
     *
     * Dry-run by default; shows sample rows + count. Confirm to actually
     * DELETE. Uses the same multi-table cleanup as /nova purge-bedrock.
     */
    private void handlePurgeMalformed(CommandSender sender, String[] args) {
        boolean confirm = args.length >= 2 && "confirm".equalsIgnoreCase(args[1]);
        com.cyririo.sync.DatabaseManager db = plugin.getDatabaseManager();
        if (db == null) { sender.sendMessage("§cDatabase not available."); return; }

        List<String[]> victims = new ArrayList<>();
        try {
            java.sql.Connection conn = db.getConnection();
            synchronized (conn) {
                try (java.sql.PreparedStatement ps = conn.prepareStatement(
                    "SELECT uuid, name FROM player_identities");
                     java.sql.ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Each row is listed once, with the first reason that fails. A bad UUID
                        // takes precedence, so its name is not checked.
                        String uuid = rs.getString(1);
                        String name = rs.getString(2);
                        String reason = null;
                        if (!isValidUuid(uuid)) reason = "bad-uuid";
                        else if (!isValidName(name)) reason = "bad-name";
                        if (reason != null) {
                            // Each victim entry is {uuid, name, reason}, and the reason tag drives
                            // the counts and the sample output below.
                            victims.add(new String[]{uuid, name, reason});
                        }
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            sender.sendMessage("§cDB query failed: " + e.getMessage());
            return;
        }

        sender.sendMessage("§6=== Malformed player record sweep ===");
        sender.sendMessage("§7Matching rows in player_identities: §e" + victims.size());
        // The sample cap here is 10. UUIDs longer than 12 characters are cut to 12 plus an
        // ellipsis, so a 36-character UUID shows only its first 12.
        int sampleN = Math.min(victims.size(), 10);
        if (sampleN > 0) {
            int badUuid = 0, badName = 0;
            for (String[] v : victims) {
                if ("bad-uuid".equals(v[2])) badUuid++;
                else if ("bad-name".equals(v[2])) badName++;
            }
            sender.sendMessage("§7  bad UUIDs: §e" + badUuid + "§7, bad names: §e" + badName);
            for (int i = 0; i < sampleN; i++) {
                String[] v = victims.get(i);
                String nameDisp = v[1] == null ? "<null>" : "'" + v[1] + "'";
                sender.sendMessage("§8  " + v[2] + ": uuid=" +
                    (v[0] == null ? "<null>" : (v[0].length() > 12 ? v[0].substring(0, 12) + "…" : v[0])) +
                    " name=" + nameDisp);
            }
            if (victims.size() > sampleN) {
                sender.sendMessage("§8  … and " + (victims.size() - sampleN) + " more");
            }
        }

        if (!confirm) {
            sender.sendMessage("§eDry run. Run §f/nova purge-malformed confirm§e to actually delete. Same 12-table sweep as /nova purge-bedrock.");
            return;
        }

        int dbDeletes = 0;
        try {
            java.sql.Connection conn = db.getConnection();
            synchronized (conn) {
                // Mirrors the purge-bedrock transaction: all deletes commit together, a thrown
                // SQLException rolls back, and auto-commit is restored in finally.
                conn.setAutoCommit(false);
                try {
                String[] tables = {
                    "player_sessions", "player_identities", "player_name_history",
                    "ns_player_roles", "ns_role_audit", "ns_player_snapshots",
                    "ns_player_routing", "ns_reputation", "ns_chat_flags",
                    "ns_pending_deposits", "admin_notes", "nova_notes"
                };
                // Same 12 tables times 3 columns per victim as purge-bedrock; combinations that
                // throw SQLException are skipped.
                String[] cols = {"uuid", "target_uuid", "player_uuid"};
                for (String[] v : victims) {
                    String uuidStr = v[0];
                    if (uuidStr == null) continue; // can't match a null on uuid PK
                    for (String table : tables) {
                        for (String col : cols) {
                            try (java.sql.PreparedStatement ps = conn.prepareStatement(
                                "DELETE FROM " + table + " WHERE " + col + " = ?")) {
                                ps.setString(1, uuidStr);
                                dbDeletes += ps.executeUpdate();
                            } catch (java.sql.SQLException ignored) {
                                // Table / column missing in this DB — skip.
                            }
                        }
                    }
                }
                conn.commit();
                } catch (java.sql.SQLException e) {
                    conn.rollback();
                    throw e;
                } finally {
                    conn.setAutoCommit(true);
                }
            }
        } catch (java.sql.SQLException e) {
            sender.sendMessage("§cDB purge failed mid-stream: " + e.getMessage());
            return;
        }

        sender.sendMessage("§a✓ Purged §e" + victims.size() +
            " §amalformed player record(s) (§e" + dbDeletes + "§a DB rows across all tables).");
        plugin.getLogger().info("[Admin] " + sender.getName() +
            " purged " + victims.size() + " malformed player records (" + dbDeletes + " DB rows)");
    }

    /**
     * /nova launch-via-startscript [confirm]
     *
     * Relaunches the server via start.sh. Refuses when the systemd unit
     * execs Java directly, writes a systemd restart marker when systemd
     * manages the server, and otherwise spawns a detached relaunch helper
     * and shuts the server down after 5 seconds.
     */
    private void handleLaunchViaStartScript(CommandSender sender, String[] args) {
        boolean confirm = args.length >= 2 && "confirm".equalsIgnoreCase(args[1]);
        // Both files resolve relative to the JVM working directory, and only their existence is
        // checked here.
        java.io.File startScript = new java.io.File("start.sh");
        java.io.File jvmEnv = new java.io.File("jvm.env");
        // The current heap ceiling in whole MB; e.g. a maxMemory of 4294967296 bytes gives 4096.
        long currentMaxHeapMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);

        sender.sendMessage("§6=== Launch-via-startscript check ===");
        sender.sendMessage("§7start.sh: " + (startScript.exists()
            ? "§a" + startScript.getAbsolutePath()
            : "§emissing (will be auto-generated)"));
        sender.sendMessage("§7jvm.env present: " + (jvmEnv.exists()
            ? "§ayes" : "§eno (start.sh will use its defaults)"));
        sender.sendMessage("§7Current running Xmx: §e" + currentMaxHeapMB + " MB");
        sender.sendMessage("§7Your user must be running as the owner of the server directory " +
            "(typically `minecraft` on SA) for this to work.");

        // A dry run only prints the checks above; nothing on disk or in the server changes.
        if (!confirm) {
            sender.sendMessage("§eDry run. Run §f/nova launch-via-startscript confirm§e to " +
                "shut down + relaunch via start.sh. WARNING: all online players will be kicked " +
                "during the ~10 second gap.");
            return;
        }

        // Reuse ServerControlManager's restart-marker + detached-relauncher
        // infrastructure.
        ServerControlManager scm = plugin.getServerControlManager();
        // No relaunch path runs without the control manager.
        if (scm == null) {
            sender.sendMessage("§cServerControlManager not initialized.");
            return;
        }
        // REFUSE if the systemd unit execs Java directly: a relauncher
        // started from inside the JVM would be killed along with the
        // service, so print the manual steps instead.
        if (scm.isSystemdDirectJavaExec()) {
            // The unit name from the control manager is used both in the edit path and in the
            // systemctl commands.
            String unit = scm.getSystemdUnit();
            String startSh = new java.io.File("start.sh").getAbsolutePath();
            sender.sendMessage("§c=== Cannot auto-migrate ===");
            sender.sendMessage("§eThis server's systemd unit (§f" + unit +
                ".service§e) launches Java directly,");
            sender.sendMessage("§ebypassing start.sh. The plugin can't safely migrate from inside the JVM");
            sender.sendMessage("§e— the relaunch helper would get killed by systemd's cgroup teardown,");
            sender.sendMessage("§eleaving the server dead.");
            sender.sendMessage("");
            sender.sendMessage("§6Manual fix (requires root SSH):");
            sender.sendMessage("§f  1. sudo nano /etc/systemd/system/" + unit + ".service");
            sender.sendMessage("§f  2. Replace the ExecStart= line with:");
            sender.sendMessage("§f       ExecStart=/bin/bash " + startSh);
            sender.sendMessage("§f  3. sudo systemctl daemon-reload");
            sender.sendMessage("§f  4. sudo systemctl restart " + unit);
            sender.sendMessage("");
            sender.sendMessage("§7After that, dashboard RAM changes apply on each restart.");
            plugin.getLogger().warning("[Admin] " + sender.getName() +
                " launch-via-startscript REJECTED: systemd unit " + unit +
                ".service ExecStart bypasses start.sh (would brick the server).");
            return;
        }
        // If systemd is already in charge, defer to it — don't double-kill.
        if (scm.isSystemdManaged()) {
            // The marker write reports success as a boolean, and the reason string records who
            // triggered the relaunch.
            if (scm.writeSystemdRestartMarker("/nova launch-via-startscript by " + sender.getName())) {
                sender.sendMessage("§aRestart marker written — systemd will restart within ~10s.");
            } else {
                sender.sendMessage("§cFailed to write restart marker. Run: systemctl restart mc-paper");
            }
            plugin.getLogger().warning("[Admin] " + sender.getName() +
                " triggered launch-via-startscript (systemd marker-file path).");
            return;
        }

        // Fallback: spawn detached helper (for non-systemd boxes).
        boolean spawned = scm.spawnDetachedRelaunch();
        // A failed spawn returns before the shutdown is scheduled, so the server keeps running.
        if (!spawned) {
            sender.sendMessage("§cFailed to spawn relaunch helper. Check server logs.");
            return;
        }
        sender.sendMessage("§aRelaunch helper spawned. Server will shut down in 5 seconds, " +
            "supervisor will start it back up via start.sh within ~15 seconds. " +
            "Log: /tmp/nova-relaunch.log");
        plugin.getLogger().warning("[Admin] " + sender.getName() +
            " triggered launch-via-startscript migration. Shutdown scheduled.");

        // Fire the graceful shutdown in 5s so the command sender
        // sees the confirmation before the server vanishes.
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Broadcast to players so they know why they're being kicked.
            try {
                org.bukkit.Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                    "[Nova] Restarting via supervisor — back in ~15 seconds",
                    net.kyori.adventure.text.format.NamedTextColor.GOLD));
            } catch (Throwable ignored) { /* broadcast failure must not block shutdown */ }
            // Runs after the broadcast attempt whether or not it threw. The whole task fires 100
            // ticks after scheduling, which is 5 seconds at 20 ticks per second.
            org.bukkit.Bukkit.shutdown();
        }, 100L);
    }

    // ---- Utilities ----

    private String formatDuration(long millis) {
        // Each unit is a truncating division of the one below it, and only the largest units are
        // shown; e.g. 3725000 ms gives 1h 2m 5s and 59999 ms gives 59s.
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        // The day form drops seconds, so 172800000 ms prints as 2d 0h 0m.
        if (days > 0) return String.format("%dd %dh %dm", days, hours % 24, minutes % 60);
        if (hours > 0) return String.format("%dh %dm %ds", hours, minutes % 60, seconds % 60);
        if (minutes > 0) return String.format("%dm %ds", minutes, seconds % 60);
        return seconds + "s";
    }

    /**
     * Binary units: GB means 2^30 bytes and shows one decimal, while MB and KB are rounded to
     * whole numbers. For example, 1610612736 gives 1.5 GB, 524288000 gives 500 MB, and 1536 gives
     * 2 KB.
     */
    private String formatBytes(long bytes) {
        if (bytes >= 1073741824) return String.format("%.1f GB", bytes / 1073741824.0);
        if (bytes >= 1048576) return String.format("%.0f MB", bytes / 1048576.0);
        return String.format("%.0f KB", bytes / 1024.0);
    }
}
