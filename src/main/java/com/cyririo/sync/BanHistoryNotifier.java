/*
 * Warns online staff when a joining player has prior bans recorded on the network. The join
 * handler reads config and network state on the main thread, then queries ban history off-thread.
 * The hub answer is used alone, and peers are polled and their counts summed only when the hub
 * call returns null. Two substring scanners pull the count and the first region and reason from
 * the raw JSON bodies, and the warning is built and sent back on the main thread.
 */
package com.cyririo.sync;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Ban History Cross-Reference.
 *
 * <p>When a player joins, query the hub's ban history for them and surface
 * a staff warning if they've been banned before on this network. If the hub
 * returns nothing, each known peer is asked instead and the counts are summed.
 *
 * <p>Network-mode only. No-op when the network manager is disabled.
 */
public final class BanHistoryNotifier implements Listener {
    /**
     * Supplies the config, the logger and the owner for both scheduled tasks.
     */
    private final NovaSyncPlugin plugin;
    /**
     * Source of the enabled flag, the hub and peer ban-history calls, and the peer list.
     */
    private final NetworkManager network;

    public BanHistoryNotifier(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The feature defaults to on when the config key is absent; turning it or the network off
        // skips every network call.
        if (!plugin.getConfig().getBoolean("network.ban-history-notify.enabled", true)) return;
        if (!network.isEnabled()) return;
        Player p = event.getPlayer();
        // Name and UUID are read here on the main thread and captured, so the async task works
        // from these copies.
        final String name = p.getName();
        final UUID uuid = p.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Hub-query first. Peer-fan-out only if the hub call
            // returns nothing.
            String hubBody = network.fetchBanHistory(name, uuid);
            int totalCount = 0;
            String firstRegion = null;
            String firstReason = null;
            // A hub body whose count is zero still counts as an answer, so peers are consulted
            // only when the hub call returns null.
            if (hubBody != null) {
                totalCount = extractInt(hubBody, "count");
                firstRegion = extractFirstBanField(hubBody, "region");
                firstReason = extractFirstBanField(hubBody, "reason");
            } else {
                for (NetworkManager.Peer peer : network.getPeers()) {
                    String body = network.fetchBanHistoryFromPeer(peer.dashboard(), name, uuid);
                    if (body == null) continue;
                    // Counts add up across peers, while region and reason each come from the first
                    // peer body that has them, so the two may come from different peers.
                    totalCount += extractInt(body, "count");
                    if (firstRegion == null) firstRegion = extractFirstBanField(body, "region");
                    if (firstReason == null) firstReason = extractFirstBanField(body, "reason");
                }
            }
            // Nothing is sent or logged when no ban was counted, including when every source
            // returned null.
            if (totalCount <= 0) return;
            final int count = totalCount;
            final String fRegion = firstRegion;
            final String fReason = firstReason;
            // Back on the main thread for iterating online players and sending messages.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Component warning = Component.text("⚠ ", NamedTextColor.YELLOW)
                    .append(Component.text(name, NamedTextColor.WHITE, TextDecoration.BOLD))
                    .append(Component.text(" has " + count + " prior ban" + (count == 1 ? "" : "s")
                        + " on this network", NamedTextColor.YELLOW));
                // The "(last: ...)" tail appears only with a non-empty region; a reason without a
                // region is never shown, and with both it reads " (last: region — reason)".
                if (fRegion != null && !fRegion.isEmpty()) {
                    String tail = " (last: " + fRegion
                        + (fReason != null && !fReason.isEmpty() ? " — " + fReason : "") + ")";
                    warning = warning.append(Component.text(tail, NamedTextColor.GRAY));
                }
                // Staff-only broadcast.
                for (Player s : Bukkit.getOnlinePlayers()) {
                    // Recipients are players holding the alerts permission or operators; everyone
                    // else sees nothing.
                    if (s.hasPermission("nova.anticheat.alerts") || s.isOp()) {
                        s.sendMessage(warning);
                    }
                }
                // The log line always prints both fields, showing null where none was found.
                plugin.getLogger().warning("[BanHistory] " + name + " joined with "
                    + count + " prior network ban(s). Last: region=" + fRegion + " reason=" + fReason);
            });
        });
    }

    /**
     * Returns the integer after the first "key": in the body, or 0 when the key is missing, a
     * space or non-digit follows the colon, or the digits do not parse. Example:
     * {"count":12,"bans":[]} scans "12" and stops at the comma, giving 12, while "count":"12"
     * gives 0 because a quote follows the colon.
     */
    private static int extractInt(String json, String key) {
        String needle = "\"" + key + "\":";
        int k = json.indexOf(needle);
        if (k < 0) return 0;
        int start = k + needle.length();
        int end = start;
        while (end < json.length() && "-0123456789".indexOf(json.charAt(end)) >= 0) end++;
        if (end == start) return 0;
        try { return Integer.parseInt(json.substring(start, end)); } catch (Exception e) { return 0; }
    }

    /**
     * Returns the raw text between the opening quote and the first unescaped closing quote, with
     * escape sequences left as written; null when the key is missing or the string never closes,
     * and an empty string for "".
     */
    private static String extractFirstBanField(String json, String field) {
        // Take the first occurrence of "<field>":"..." in the body.
        // We accept whatever the JSON writer emitted; no full parse needed.
        String needle = "\"" + field + "\":\"";
        int k = json.indexOf(needle);
        if (k < 0) return null;
        int start = k + needle.length();
        int end = start;
        while (end < json.length()) {
            char c = json.charAt(end);
            if (c == '"') {
                // skip escaped quotes
                int backslashes = 0;
                // Counts the backslashes directly before this quote, stopping at the value's
                // start; an odd count means the quote is escaped. Example: for a\"b" the first
                // quote has one backslash, so scanning continues to the last quote and returns
                // a\"b.
                for (int i = end - 1; i >= start && json.charAt(i) == '\\'; i--) backslashes++;
                if (backslashes % 2 == 0) break;
            }
            end++;
        }
        if (end >= json.length()) return null;
        return json.substring(start, end);
    }
}
