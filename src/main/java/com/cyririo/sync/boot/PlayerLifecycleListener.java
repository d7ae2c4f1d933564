package com.cyririo.sync.boot;

import com.cyririo.sync.BanReporter;
import com.cyririo.sync.GhostInteractInterceptor;
import com.cyririo.sync.KeepAliveExtender;
import com.cyririo.sync.NovaSyncPlugin;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Player lifecycle handlers other than join: the console-ban detection
 * hook (reporting bans fired from the server console), the kick mirror
 * and the player-quit cleanup cascade.
 */
public final class PlayerLifecycleListener {

    private PlayerLifecycleListener() {}

    /**
     * Detect bans fired directly via the server console (e.g. ops typing
     * {@code ban Steve griefing}) and report them via {@link BanReporter}.
     */
    public static void onConsoleBanCommand(NovaSyncPlugin plugin, ServerCommandEvent event) {
        String cmd = event.getCommand();
        if (cmd == null || cmd.isEmpty()) return;
        String lc = cmd.trim().toLowerCase(Locale.ROOT);
        // Only ban, tempban and ban-ip are matched, and only with an argument after them (note the
        // trailing space).
        if (!lc.startsWith("ban ") && !lc.startsWith("tempban ")
                && !lc.startsWith("ban-ip ")) return;
        // Only handle commands from the console.
        // Heuristic: sender name is empty or "CONSOLE".
        if (cmd.contains("Network sync")) return; // echo guard
        String senderName = event.getSender() != null ? event.getSender().getName() : "";
        if (!"CONSOLE".equals(senderName) && !senderName.isEmpty()) return;
        // The split limit keeps the whole reason together: "ban Steve x y" gives target
        // "Steve" and reason "x y"; for tempban the word after the name is the duration
        // ("tempban Steve 1h x y" gives expiry "1h" and reason "x y").
        int r = lc.startsWith("tempban") ? 3 : 2;
        String[] parts = cmd.trim().split("\\s+", r + 1);
        if (parts.length < 2) return;
        String target = parts[1];
        String reason = parts.length > r ? parts[r] : "Banned by console";
        // The check uses the trimmed lowercase text, so "TEMPBAN" also counts as Temporary.
        String expires = lc.startsWith("tempban") ? (parts.length > 2 ? parts[2] : "Temporary") : "Permanent";
        // Skip anti-cheat auto temp bans.
        if (reason.startsWith("Temp banned by Nova AntiCheat")) return;
        if (plugin.getGlobalBanRegistry() != null) {
            // The registry is looked up by UUID on join, so the target's UUID goes along when this server knows it.
            Player online = plugin.getServer().getPlayerExact(target);
            String targetUuid = online != null ? online.getUniqueId().toString()
                    : plugin.getDatabaseManager() != null ? plugin.getDatabaseManager().findPlayerUuidByName(target) : null;
            plugin.getGlobalBanRegistry().publishBan(target, targetUuid, "ban", reason, expires, "Console", plugin.getConfig().getString("network.node-id", "local"), null);
        }
        if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onBanIssued(target, reason, "Console");
        // Report one tick later.
        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> BanReporter.reportBan(plugin, target, reason, "Console", expires), 1L);
    }

    /** Kick → WhatsApp dispatch. */
    public static void onPlayerKick(NovaSyncPlugin plugin, PlayerKickEvent event) {
        if (plugin.getWhatsApp() == null) return;
        try {
            // PlayerKickEvent.reason() returns a Component; serialize it as plain text.
            String reason;
            try {
                // Serializing can throw; the fallback text lets the kick still be reported.
                reason = PlainTextComponentSerializer.plainText().serialize(event.reason());
            } catch (Throwable t) {
                reason = "(reason unavailable)";
            }
            plugin.getWhatsApp().onPlayerKicked(event.getPlayer().getName(), reason);
        } catch (Throwable ignored) {}
    }

    public static void onPlayerQuit(NovaSyncPlugin plugin, PlayerQuitEvent event) {
        Player leaver = event.getPlayer();
        UUID leaverUUID = leaver.getUniqueId();

        // Admin-command tracker quit record.
        if (plugin.getAdminCommands() != null) {
            // Runs before the WhatsApp hook, which reads this tracker's session start.
            plugin.getAdminCommands().recordQuit(leaver);
        }

        // WhatsApp player-leave hook with the session duration in minutes,
        // computed from the admin-command tracker's session start.
        if (plugin.getWhatsApp() != null) {
            try {
                long sessionMinutes = 0L;
                if (plugin.getAdminCommands() != null) {
                    Long joinedAtMs = plugin.getAdminCommands()
                            .getSessionStartMs(leaverUUID);
                    if (joinedAtMs != null) {
                        // Integer division rounds down: 119,999 ms gives 1 minute; a missing start
                        // gives 0.
                        sessionMinutes = (System.currentTimeMillis() - joinedAtMs) / 60_000L;
                    }
                }
                plugin.getWhatsApp().onPlayerQuit(leaver.getName(), sessionMinutes);
            } catch (Throwable ignored) {}
        }

        // Drop this UUID from the ghost observer tracking.
        if (plugin.getGhostPlayerManager() != null) {
            plugin.getGhostPlayerManager().recordObserverQuit(leaverUUID);
        }

        // Role manager quit hook
        if (plugin.getRoleManager() != null) {
            plugin.getRoleManager().onPlayerQuit(leaverUUID);
        }

        // Player data — end session
        if (plugin.getDatabaseManager() != null) {
            String uuid = leaverUUID.toString();
            // The UUID string is captured before the async task, which then needs no Player
            // reference.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                plugin.getDatabaseManager().endPlayerSession(uuid));
        }

        // Role cache eviction
        if (plugin.getRoleManager() != null) {
            plugin.getRoleManager().clearCache(leaverUUID);
        }

        // Chat moderation per-player eviction
        if (plugin.getChatModerator() != null) {
            plugin.getChatModerator().clearPlayer(leaverUUID);
        }

        // Drop any voice sessions waiting for this player.
        if (plugin.getVoiceRelay() != null) {
            // Waiting sessions are dropped before the active session ends; each call fails on its
            // own without affecting the other.
            try { plugin.getVoiceRelay().deactivateWaitingSessions(leaverUUID); } catch (Throwable ignored) {}
        }

        // Voice session end
        if (plugin.getVoiceRelay() != null) {
            try { plugin.getVoiceRelay().endSession(leaverUUID); } catch (Throwable ignored) {}
        }

        // Drop this UUID from the observer list of every fake-human ghost.
        if (plugin.getFakeHumanGhostManager() != null) {
            plugin.getFakeHumanGhostManager().removeObserverFromAll(leaverUUID);
        }

        // Uninstall GhostInteractInterceptor + KeepAliveExtender.
        try {
            // Each uninstall has its own try block so one failure cannot skip the other.
            GhostInteractInterceptor.uninstall(plugin, leaver);
        } catch (Throwable ignored) {}
        try {
            KeepAliveExtender.uninstall(plugin, leaver);
        } catch (Throwable ignored) {}
    }
}
