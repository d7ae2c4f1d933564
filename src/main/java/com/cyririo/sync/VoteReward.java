/*
 * Turns a vote event, read through reflection, into an in-game currency reward. handle pulls the
 * username and service name off the event's vote object and hands them to process. process reads
 * the economy.earn.voting config section, resolves the reward and applies a per-player,
 * per-service cooldown kept in an in-memory map. It then schedules the deposit, ledger record and
 * chat message onto the server's main thread.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * VotifierEvent bridge — rewards a player when they vote for the server on a
 * vote page via the NuVotifier / Votifier plugin.
 *
 * The VotifierEvent is accessed through reflection so this class does not
 * depend on the Votifier classes at compile time.
 */
public class VoteReward implements Listener {

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    private final EconomyManager economy;

    public VoteReward(NovaSyncPlugin plugin, DatabaseManager db, EconomyManager economy) {
        this.plugin = plugin;
        this.db = db;
        this.economy = economy;
    }

    /** Reflection entry point for a VotifierEvent. */
    public void handle(Object votifierEvent) {
        try {
            // Each lookup is by method name at runtime, so a missing method or any thrown error
            // lands in the catch below and is only logged.
            Object vote = votifierEvent.getClass().getMethod("getVote").invoke(votifierEvent);
            if (vote == null) return;
            Object rawUser = vote.getClass().getMethod("getUsername").invoke(vote);
            Object rawService = vote.getClass().getMethod("getServiceName").invoke(vote);
            String username = asString(rawUser);
            String service = asString(rawService);
            if (username == null || username.isEmpty()) {
                plugin.getLogger().warning("[Vote] received a vote with no username — ignored");
                return;
            }
            // A null service becomes "unknown", so cooldown keys and per-service lookups use that
            // label.
            process(username.trim(), service == null ? "unknown" : service.trim());
        } catch (Throwable t) {
            plugin.getLogger().warning("[Vote] failed to handle VotifierEvent: " + t.getMessage());
        }
    }

    private void process(String username, String service) {
        ConfigurationSection vc = plugin.getConfig()
                .getConfigurationSection("economy.earn.voting");
        // A missing section means no reward, while a missing "enabled" key counts as enabled.
        if (vc == null || !vc.getBoolean("enabled", true)) return;
        if (!economy.isEnabled()) return;

        double reward = resolveReward(vc, service);
        // A zero or negative reward, including a per-service override of 0, pays nothing.
        if (reward <= 0) return;

        Player online = Bukkit.getPlayerExact(username);
        // Offline voters are resolved by name, so the UUID comes from the server's player lookup
        // rather than the vote.
        OfflinePlayer target = online != null ? online : Bukkit.getOfflinePlayer(username);
        UUID uuid = target.getUniqueId();

        // Per- (player, service) cooldown to stop vote-spam farming.
        int cooldownSec = vc.getInt("cooldown-seconds", 0);
        if (cooldownSec > 0) {
            // Lowercasing makes services that differ only in case share one cooldown, for example
            // "<uuid>:sitea".
            String key = uuid + ":" + service.toLowerCase();
            long now = System.currentTimeMillis();
            Long last = lastVoteMs.get(key);
            // With cooldown-seconds 60 the window is 60000 ms, so a vote 30000 ms after the last
            // accepted one is dropped; ignored votes do not refresh the stored time.
            if (last != null && (now - last) < (long) cooldownSec * 1000L) {
                plugin.getLogger().info("[Vote] " + username + " vote on " + service
                        + " ignored — cooldown " + cooldownSec + "s active");
                return;
            }
            lastVoteMs.put(key, now);
        }

        boolean offlineQueue = vc.getBoolean("offline-queue", false);
        // The flag only adds this log line; the deposit below runs whether the player is online or
        // not.
        if (online == null && offlineQueue) {
            // Offline player — still credited; logged for the audit trail.
            plugin.getLogger().info("[Vote] " + username + " offline vote queued for " + service);
        }

        final double finalReward = reward;
        final String finalService = service;
        // Falls back to the vote's username when the server knows no name for the player.
        final String finalName = target.getName() != null ? target.getName() : username;
        final UUID finalUuid = uuid;
        Bukkit.getScheduler().runTask(plugin, () -> {
            economy.deposit(finalUuid, finalName, finalReward);
            // The service is escaped before it is placed in the small JSON detail string.
            db.recordLedger("vote", null, "system", finalUuid.toString(),
                    finalName, finalReward, "earn",
                    "{\"service\":\"" + StringEscape.json(finalService) + "\"}");

            String fmt = vc.getString("message",
                    "&6&l\u2736 &e%player% &7voted for us on &f%service% &7and earned &a%reward%!");
            String msg = ChatColor.translateAlternateColorCodes('&', fmt
                    .replace("%player%", finalName)
                    .replace("%service%", finalService)
                    .replace("%reward%", economy.formatAmount(finalReward)));
            // "broadcast" defaults to true; when false, only an online voter sees the message,
            // followed by the thank-you line below.
            if (vc.getBoolean("broadcast", true)) {
                Bukkit.broadcastMessage(msg);
            } else if (online != null) {
                online.sendMessage(msg);
            }
            // When not broadcasting, also thank the online voter directly.
            if (online != null && !vc.getBoolean("broadcast", true)) {
                online.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        "&6Thanks for voting! &7+&a" + economy.formatAmount(finalReward)));
            }
        });
    }

    /**
     * Entries are added but never removed, and the map is lost on restart, which clears all
     * cooldowns.
     */
    private final Map<String, Long> lastVoteMs = new HashMap<>();

    private double resolveReward(ConfigurationSection vc, String service) {
        // per-service override: economy.earn.voting.per-service.<service-name>
        ConfigurationSection per = vc.getConfigurationSection("per-service");
        if (per != null && service != null) {
            // The first key matching the service case-insensitively wins; with no match the flat
            // reward-per-vote applies, defaulting to 100.
            for (String k : per.getKeys(false)) {
                if (k.equalsIgnoreCase(service)) {
                    return per.getDouble(k, 0.0);
                }
            }
        }
        return vc.getDouble("reward-per-vote", 100.0);
    }

    private static String asString(Object o) {
        // Keeps null distinct so handle can reject a missing username.
        return o == null ? null : o.toString();
    }
}
