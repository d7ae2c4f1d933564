/*
 * Handles /voice for players in three ways. The token argument issues a pre-auth token for the
 * sender or, with extra permission, for a named player, and shows a link to the voice page.
 * Bedrock players without that argument get their own token behind a short-code link, and all
 * other players get a PIN session with local, LAN and optional external links. Every path needs a
 * player sender with nova.voice or nova.use and an initialized VoiceRelay. Links use
 * network.public-host and an HTTPS port one above api.port, and some chat lines come from
 * VoiceUrlChatHelpers.
 */
package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.PlatformDetect;
import com.cyririo.sync.VoiceRelay;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Static dispatcher for {@code /voice} and its mobile-setup {@code token}
 * subcommand.
 */
public final class VoiceCommandHandler {

    private VoiceCommandHandler() {}

    /**
     * Always returns true, so the caller never treats the command as failed; every outcome is
     * reported by chat.
     */
    public static boolean handle(NovaSyncPlugin plugin, CommandSender sender, String[] args) {
        // Non-player senders are refused because each path needs the sender's UUID and name.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use /voice.");
            return true;
        }
        Player voicePlayer = (Player) sender;
        // Allow if they have nova.voice OR nova.use
        if (!voicePlayer.hasPermission("nova.voice") && !voicePlayer.hasPermission("nova.use")) {
            voicePlayer.sendMessage("§cYou need either 'nova.voice' or 'nova.use' permission "
                + "to use voice chat. Ask an admin in #nova-help.");
            return true;
        }
        // A null relay ends the command with a retry hint, since every branch below calls it.
        if (plugin.getVoiceRelay() == null) {
            voicePlayer.sendMessage("§cVoice relay not initialized yet — try again in a few seconds.");
            return true;
        }

        // /v token: issuing for another player needs nova.voice.token.issue.others
        // or op; self-issue is gated by voice.player-self-issue-enabled (default true).
        if (args.length > 0 && args[0].equalsIgnoreCase("token")) {
            UUID targetUuid;
            String targetName;
            // A second argument names the token's owner and needs the others permission or op.
            // Self-issue is gated only by the config switch below.
            if (args.length > 1) {
                if (!voicePlayer.hasPermission("nova.voice.token.issue.others") && !voicePlayer.isOp()) {
                    voicePlayer.sendMessage("§cYou need 'nova.voice.token.issue.others' to issue tokens for other players.");
                    return true;
                }
                // The lookup does not need the player to be online; if no stored name comes back,
                // the typed argument is used as the display name.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                targetUuid = target.getUniqueId();
                targetName = target.getName() != null ? target.getName() : args[1];
            } else {
                // The switch defaults to true when the key is absent from the config.
                if (!plugin.getConfig().getBoolean("voice.player-self-issue-enabled", true)) {
                    voicePlayer.sendMessage("§c✗ Voice token self-issue is disabled by your server admin. "
                        + "Ask in chat for an admin to issue you one.");
                    return true;
                }
                targetUuid = voicePlayer.getUniqueId();
                targetName = voicePlayer.getName();
            }
            try {
                VoiceRelay.PreauthToken tok = plugin.getVoiceRelay().issuePreauth(targetUuid, targetName);
                String publicHost = plugin.getConfig().getString("network.public-host", "");
                // With the default api.port of 8585, the link uses port 8586.
                int httpsPort = plugin.getConfig().getInt("api.port", 8585) + 1;
                String voiceUrl = "";
                // Without a public host the URL stays empty, so only the header, expiry and join
                // lines are sent and no Bedrock form is opened.
                if (publicHost != null && !publicHost.isBlank()) {
                    voiceUrl = "https://" + publicHost + ":" + httpsPort + "/voice?preauth=" + tok.tokenId();
                }
                Component copyHint = Component.text("Click to copy to clipboard", NamedTextColor.GRAY);
                voicePlayer.sendMessage(Component.text()
                    .append(Component.text("✦ Mobile Voice Token ✦  ", NamedTextColor.AQUA))
                    .append(Component.text("for ", NamedTextColor.GRAY))
                    .append(Component.text(targetName, NamedTextColor.GREEN))
                    .build());
                if (!voiceUrl.isEmpty()) {
                    // Bedrock players get plain text here; the popup form below
                    // offers the URL for copying.
                    if (PlatformDetect.isBedrock(voicePlayer)) {
                        // Bedrock clients get the URL as plain text with no click events.
                        voicePlayer.sendMessage(Component.text()
                            .append(Component.text(" Voice URL: ", NamedTextColor.GRAY))
                            .append(Component.text(voiceUrl, NamedTextColor.AQUA))
                            .build());
                        voicePlayer.sendMessage(Component.text(" ↑ Use the popup form to copy this URL", NamedTextColor.GREEN));
                    } else {
                        // Java clients get an underlined link that opens the URL, plus a separate
                        // copy button that puts it on the clipboard.
                        voicePlayer.sendMessage(Component.text()
                            .append(Component.text(" Open on phone: ", NamedTextColor.GRAY))
                            .append(Component.text(voiceUrl, NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                                .clickEvent(ClickEvent.openUrl(voiceUrl))
                                .hoverEvent(HoverEvent.showText(Component.text("Click to open"))))
                            .append(Component.text(" [📋 copy]", NamedTextColor.AQUA)
                                .clickEvent(ClickEvent.copyToClipboard(voiceUrl))
                                .hoverEvent(HoverEvent.showText(copyHint)))
                            .build());
                    }
                }
                // The 30-day expiry is fixed text here, not read from the token.
                voicePlayer.sendMessage(Component.text()
                    .append(Component.text(" Expires: ", NamedTextColor.GRAY))
                    .append(Component.text("30 days", NamedTextColor.YELLOW))
                    .append(Component.text(" · Save to phone homescreen for one-tap access",
                        NamedTextColor.DARK_GRAY))
                    .build());
                voicePlayer.sendMessage(Component.text(
                    " Voice activates automatically when you join the server — no alt-tab needed.",
                    NamedTextColor.DARK_GRAY));

                // Bedrock players also get a form for copying the voice URL.
                if (PlatformDetect.isBedrock(voicePlayer) && !voiceUrl.isEmpty()) {
                    VoiceUrlChatHelpers.sendBedrockVoiceForm(plugin, voicePlayer, voiceUrl);
                }
            } catch (IllegalStateException e) {
                // Only IllegalStateException is caught here, and its message goes straight to the
                // sender.
                voicePlayer.sendMessage("§cToken generation failed: " + e.getMessage());
            }
            return true;
        }

        // Reached only without the token argument; Bedrock players skip the PIN session entirely.
        if (PlatformDetect.isBedrock(voicePlayer)) {
            // Bedrock players get a pre-auth token and a short voice URL
            // instead of the PIN flow.
            try {
                VoiceRelay.PreauthToken tok = plugin.getVoiceRelay()
                    .issuePreauth(voicePlayer.getUniqueId(), voicePlayer.getName());
                String pubHost = plugin.getConfig().getString("network.public-host", "");
                // The voice HTTPS server listens on the API port plus one, as in the Java links.
                int bHttpsPort = plugin.getConfig().getInt("api.port", 8585) + 1;
                // Unlike the token branch, a missing public host aborts here, because this path
                // offers no local link to fall back to.
                if (pubHost == null || pubHost.isBlank()) {
                    voicePlayer.sendMessage("§cVoice URL not available — ask your admin to "
                        + "set network.public-host in config.yml.");
                    return true;
                }
                // The plugin maps a short code to the token ID and its expiry, so the URL carries
                // the code under /v/ rather than the token itself.
                String shortCode = plugin.issueVoiceShortCode(tok.tokenId(), tok.expiresAtMs());
                String bedrockVoiceUrl = "https://" + pubHost + ":" + bHttpsPort + "/v/" + shortCode;
                voicePlayer.sendMessage("§b✦ Nova Voice ✦ §7(Mobile pre-auth token)");
                voicePlayer.sendMessage("§7Open this on your phone browser:");
                voicePlayer.sendMessage("§e" + bedrockVoiceUrl);
                voicePlayer.sendMessage("§8Voice activates when you join MC. Token valid 30 days.");
            } catch (Exception e) {
                plugin.getLogger().warning("[Voice] Bedrock pre-auth failed for "
                    + voicePlayer.getName() + ": " + e.getMessage());
                voicePlayer.sendMessage("§cVoice setup failed: " + e.getMessage());
            }
            return true;
        }

        // Java players get a new relay session, whose PIN is read back by this token below.
        String token = plugin.getVoiceRelay().createSessionFor(voicePlayer);
        int port = plugin.getConfig().getInt("api.port", 8585);
        String publicHost = plugin.getConfig().getString("network.public-host", "");
        // Use the first site-local IPv4 address of an up, non-loopback interface for the LAN URL.
        String lanIp = "127.0.0.1";
        try {
            Enumeration<NetworkInterface> ifs =
                NetworkInterface.getNetworkInterfaces();
            // The label lets the inner loop leave both loops on the first match.
            outer:
            while (ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                if (ni.isLoopback() || !ni.isUp()) continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        lanIp = a.getHostAddress();
                        break outer;
                    }
                }
            }
        } catch (Throwable ignored) {}
        VoiceRelay.Session vs = plugin.getVoiceRelay().getSession(token);
        // If the session or its PIN is missing, question-mark placeholders are shown instead.
        String pin = (vs != null && vs.pin != null) ? vs.pin : "????";
        // Voice HTTPS port is the API port + 1.
        int httpsPort = port + 1;
        // The localhost link uses plain HTTP on the API port itself, while the LAN and external
        // links use HTTPS on port + 1. With 8585 that gives 8585 and 8586.
        String localHttp = "http://localhost:" + port + "/v";
        String lanHttps  = "https://" + lanIp + ":" + httpsPort + "/v";
        // Null when no public host is set, which drops the external line below.
        String extHttps  = (publicHost != null && !publicHost.isBlank())
            ? "https://" + publicHost + ":" + httpsPort + "/v" : null;

        Component copyHint = Component.text("Click to copy to clipboard", NamedTextColor.GRAY);
        // Both the PIN text and the copy button copy the PIN on click.
        voicePlayer.sendMessage(Component.text()
            .append(Component.text("✦ Nova Voice ✦  ", NamedTextColor.AQUA))
            .append(Component.text("PIN: ", NamedTextColor.GRAY))
            .append(Component.text(pin, NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.copyToClipboard(pin))
                .hoverEvent(HoverEvent.showText(copyHint)))
            .append(Component.text(" [📋 copy]", NamedTextColor.AQUA)
                .clickEvent(ClickEvent.copyToClipboard(pin))
                .hoverEvent(HoverEvent.showText(copyHint)))
            .build());
        voicePlayer.sendMessage(Component.text("Open any browser, enter PIN, tap mic:", NamedTextColor.GRAY));
        voicePlayer.sendMessage(VoiceUrlChatHelpers.buildVoiceUrlLine(" • On server PC:   ", localHttp, copyHint));
        voicePlayer.sendMessage(VoiceUrlChatHelpers.buildVoiceUrlLine(" • Phone / tablet: ", lanHttps, copyHint));
        voicePlayer.sendMessage(Component.text("   (accept the \"not private\" warning — self-signed cert)", NamedTextColor.DARK_GRAY));
        if (extHttps != null) {
            voicePlayer.sendMessage(VoiceUrlChatHelpers.buildVoiceUrlLine(" • External:       ", extHttps, copyHint)
                .append(Component.text("   (port " + httpsPort + " must be open)", NamedTextColor.DARK_GRAY)));
        }
        // The two-minute idle expiry in this hint is fixed text.
        voicePlayer.sendMessage(Component.text()
            .append(Component.text("Type ", NamedTextColor.DARK_GRAY))
            .append(Component.text("/v", NamedTextColor.GREEN))
            .append(Component.text(" in-game to toggle mute. PIN expires 2 min idle.", NamedTextColor.DARK_GRAY))
            .build());
        return true;
    }
}
