package com.cyririo.sync;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Bridge between this server and the network.
 *
 * <p><b>Outbound:</b> local chat that survived moderation, join/quit sessions, and ban / kick /
 * pardon commands typed here (by the console or by a player allowed to run them) are published
 * through {@link NetworkManager}.</p>
 *
 * <p><b>Inbound</b> (main thread, fed by the hub pull and the P2P ingest): remote chat is shown
 * to local players with its region and platform badge, remote punishments are applied here.
 * Remote punishments carry "Network sync" in their reason, which both this listener and the
 * console-ban hook use as an echo guard.</p>
 */
public final class NetworkBridgeListener implements Listener {

    /**
     * Shared marker for remote punishments. Commands containing it are never republished, and the
     * console-ban hook checks for it too, so both sides must use the same text.
     */
    private static final String ECHO_TAG = "Network sync";
    /** Player names (Bedrock names carry a prefix), UUIDs or IPs; nothing with spaces. */
    private static final Pattern TARGET = Pattern.compile("[A-Za-z0-9_.*:-]{1,45}");
    /**
     * Matches one number-unit pair. parseDuration sums every match it finds.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*([smhdw])", Pattern.CASE_INSENSITIVE);

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;
    /** Set while a remote punishment is being applied, so its own command events are not re-published. */
    private boolean applying;

    public NetworkBridgeListener(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    // ── Outbound ────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        // Runs at MONITOR with ignoreCancelled, so chat cancelled by moderation at lower
        // priorities is never published. The event is async, so this publish runs off the main
        // thread.
        try {
            network.publishChat(p.getName(), p.getUniqueId().toString(), event.getMessage(),
                "global", PlatformDetect.platformLabel(p));
        } catch (Throwable t) {
            plugin.getLogger().fine("[NetworkBridge] chat publish failed: " + t.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        publishSession("join", event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        publishSession("quit", event.getPlayer());
    }

    private void publishSession(String kind, Player p) {
        try {
            // getAddress can be null. Only a SHA-256 hex of the IP leaves the server, and an empty
            // string is sent when the IP is unknown.
            String ip = p.getAddress() != null && p.getAddress().getAddress() != null
                ? p.getAddress().getAddress().getHostAddress() : null;
            network.publishSession(kind, p.getUniqueId().toString(), p.getName(),
                ip != null ? MachineIdentity.sha256Hex(ip) : "", PlatformDetect.platformLabel(p));
        } catch (Throwable t) {
            plugin.getLogger().fine("[NetworkBridge] session publish failed: " + t.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        String msg = event.getMessage();
        // Only slash commands count. The slash is stripped so the verb matches the console form.
        if (msg == null || !msg.startsWith("/")) return;
        publishPunishCommand(event.getPlayer(), msg.substring(1));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent event) {
        publishPunishCommand(event.getSender(), event.getCommand());
    }

    private void publishPunishCommand(CommandSender sender, String cmd) {
        // Echo guard: skip while a remote punishment is being dispatched, and skip any command
        // whose text carries ECHO_TAG.
        if (applying || cmd == null || cmd.contains(ECHO_TAG)) return;
        // Limit 3 keeps the reason intact with its spaces: verb, target, rest.
        String[] parts = cmd.trim().split("\\s+", 3);
        // A bare verb with no target is never published.
        if (parts.length < 2) return;
        String verb = parts[0].toLowerCase(Locale.ROOT);
        int colon = verb.indexOf(':');
        // Namespaced forms reduce to the plain verb, e.g. "minecraft:ban" becomes "ban".
        if (colon >= 0) verb = verb.substring(colon + 1);
        String action;
        // tempban folds into ban with a duration, and the unban aliases normalise to pardon and
        // pardon-ip.
        switch (verb) {
            case "ban", "tempban" -> action = "ban";
            case "ban-ip", "kick", "pardon-ip" -> action = verb;
            case "pardon", "unban" -> action = "pardon";
            case "unban-ip" -> action = "pardon-ip";
            default -> { return; }
        }
        // Players need op or minecraft.command.<verb>, checked against the typed verb such as
        // "tempban". The console always passes.
        if (sender instanceof Player pl && !pl.isOp() && !pl.hasPermission("minecraft.command." + verb)) return;
        String target = parts[1];
        // Targets outside TARGET, e.g. ones containing spaces, are silently not published.
        if (!TARGET.matcher(target).matches()) return;
        String rest = parts.length > 2 ? parts[2] : "";
        String duration = null;
        // For tempban the first word of the rest is the duration. "tempban Steve 1d12h griefing"
        // gives duration "1d12h" and reason "griefing".
        if (verb.equals("tempban") && !rest.isEmpty()) {
            String[] d = rest.split("\\s+", 2);
            duration = d[0];
            rest = d.length > 1 ? d[1] : "";
        }
        Player online = Bukkit.getPlayerExact(target);
        // A UUID is sent only when the target is online on this node; otherwise it is null.
        UUID targetUuid = online != null ? online.getUniqueId() : null;
        String punisher = sender instanceof Player ? sender.getName() : "Console";
        try {
            network.publishPunish(action, target, targetUuid, rest, duration, punisher);
        } catch (Throwable t) {
            plugin.getLogger().warning("[NetworkBridge] punish publish failed: " + t.getMessage());
        }
    }

    // ── Inbound ─────────────────────────────────────────────────────

    public void onNetworkChat(NetworkManager.ChatMessage m) {
        if (m == null || m.message() == null || m.message().isEmpty()) return;
        boolean bedrock = "bedrock".equalsIgnoreCase(m.platform());
        String line = "§8[§b" + (m.region() == null || m.region().isEmpty() ? "?" : m.region()) + "§8] "
            + (bedrock ? "§6[B] " : "§a[J] ") + "§f" + m.player() + "§7: §f" + m.message();
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(line);
        plugin.getLogger().info("[NetworkChat] [" + m.region() + "] " + m.player() + ": " + m.message());
    }

    public void onNetworkPunish(NetworkManager.Punishment p) {
        // Inbound targets pass the same pattern, so they cannot add extra words to the command
        // lines built below.
        if (p == null || p.target() == null || !TARGET.matcher(p.target()).matches()) return;
        // Line breaks are folded into spaces because the reason is spliced into a single command
        // line.
        String reason = (p.reason() == null ? "" : p.reason().replaceAll("[\\r\\n]+", " ").trim());
        String punisher = p.punisher() == null || p.punisher().isEmpty() ? "admin" : p.punisher();
        // Example: reason "griefing" by "Console" gives "griefing (Network sync — Console)". An
        // empty reason becomes "Banned".
        String tagged = (reason.isEmpty() ? "Banned" : reason) + " (" + ECHO_TAG + " — " + punisher + ")";
        String action = p.action() == null ? "" : p.action().toLowerCase(Locale.ROOT);
        switch (action) {
            case "ban", "tempban" -> {
                // No duration, or one that parses to nothing, gives a permanent vanilla ban. Timed
                // bans go straight into the name ban list, since the ban command takes no expiry,
                // and then the target is kicked if online.
                Date expires = parseDuration(p.duration());
                if (expires == null) {
                    dispatch("ban " + p.target() + " " + tagged);
                } else {
                    Bukkit.getBanList(BanList.Type.NAME).addBan(p.target(), tagged, expires, ECHO_TAG);
                    Player online = Bukkit.getPlayerExact(p.target());
                    if (online != null) dispatch("kick " + p.target() + " " + tagged);
                }
            }
            case "ban-ip" -> dispatch("ban-ip " + p.target() + " " + tagged);
            case "kick" -> {
                // Kicks apply only when the target is online on this node.
                if (Bukkit.getPlayerExact(p.target()) != null)
                    dispatch("kick " + p.target() + " " + (reason.isEmpty() ? "Kicked" : reason) + " (" + ECHO_TAG + ")");
            }
            case "pardon", "unban" -> dispatch("pardon " + p.target());
            case "pardon-ip", "unban-ip" -> dispatch("pardon-ip " + p.target());
            // Unknown actions return before the "Applied" log line.
            default -> { return; }
        }
        plugin.getLogger().info("[NetworkBridge] Applied network " + action + " on " + p.target() + " (by " + punisher + ")");
    }

    private void dispatch(String command) {
        // The flag covers the dispatchCommand call so any command events it raises are ignored by
        // publishPunishCommand. The finally clause clears it even on failure.
        applying = true;
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (Throwable t) {
            plugin.getLogger().warning("[NetworkBridge] '" + command + "' failed: " + t.getMessage());
        } finally {
            applying = false;
        }
    }

    /** "30m", "2h", "7d", "1w" (summed, e.g. "1d12h") → expiry date; anything else → null (permanent). */
    private static Date parseDuration(String d) {
        // Text with no unit match, or a total of zero such as "0d", returns null, which means
        // permanent. "1d12h" gives 86,400,000 + 43,200,000 = 129,600,000 ms.
        if (d == null || d.isBlank()) return null;
        Matcher m = DURATION.matcher(d);
        long ms = 0;
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            switch (Character.toLowerCase(m.group(2).charAt(0))) {
                case 's' -> ms += n * 1000L;
                case 'm' -> ms += n * 60_000L;
                case 'h' -> ms += n * 3_600_000L;
                case 'd' -> ms += n * 86_400_000L;
                // Only 'w' can reach here, because DURATION allows just s, m, h, d and w.
                default -> ms += n * 604_800_000L;
            }
        }
        return ms > 0 ? new Date(System.currentTimeMillis() + ms) : null;
    }
}
