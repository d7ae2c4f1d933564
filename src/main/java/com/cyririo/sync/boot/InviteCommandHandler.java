/*
 * Handles the admin side of network invites and the redeeming side that joins a node to the
 * network. Creating an invite checks the password, reads an optional TTL and note from the
 * arguments, makes a token and salt, hashes the password with 100000 iterations, stores the record
 * through the plugin's database manager, and then prints clickable copy lines with a ready-made
 * redeem command. Listing reads every stored invite and labels each one as used, expired or
 * pending. Joining normalizes the given URL, then POSTs the token and password to
 * /api/invites/redeem on an async task. On HTTP 200 it stores the returned network key, reloads
 * the config, swaps in a new network manager, and schedules peer discovery from the same base URL.
 */
package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;

import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * Admin-facing {@code /nova invite} + {@code /nova join-via-invite} handlers.
 *
 * <p>Invite create/list/revoke run on the calling thread and report back to
 * the sender. The join-via-invite command is network-bound and runs ASYNC.</p>
 */
public final class InviteCommandHandler {

    /**
     * Only static handlers; never instantiated.
     */
    private InviteCommandHandler() {}

    /**
     * Dispatch {@code /nova invite ...}. Supports:
     * <ul>
     *   <li>{@code &lt;password&gt; [ttlHours] [note...]} (create)</li>
     *   <li>{@code list}</li>
     *   <li>{@code revoke &lt;token&gt;} (also {@code delete}/{@code cancel})</li>
     * </ul>
     */
    public static void handleInviteCommand(NovaSyncPlugin plugin, CommandSender sender, String[] args) {
        // args[0] is the "invite" word itself, so a bare "/nova invite" has length 1 and only
        // prints usage.
        if (args.length < 2) {
            sender.sendMessage("§cUsage:");
            sender.sendMessage("§7  /nova invite <password> [ttl-hours] [note] §f— create a new invite");
            sender.sendMessage("§7  /nova invite list §f— show pending + used invites");
            sender.sendMessage("§7  /nova invite revoke <token> §f— delete an unused invite");
            return;
        }
        // The lowercase copy is used only to match keywords; the create path reads args[1]
        // unchanged as the password. A password spelled like list, revoke, delete or cancel is
        // taken as that subcommand.
        String sub = args[1].toLowerCase();

        if ("list".equals(sub)) {
            handleInviteList(plugin, sender);
            return;
        }

        if ("revoke".equals(sub) || "delete".equals(sub) || "cancel".equals(sub)) {
            if (args.length < 3) { sender.sendMessage("§cUsage: /nova invite revoke <token>"); return; }
            String token = args[2];
            // A missing database manager counts as a failed revoke and is reported as "not found".
            boolean ok = plugin.getDatabaseManager() != null
                    && plugin.getDatabaseManager().deleteInvite(token);
            // On success only the first 8 characters are echoed, and Math.min keeps a shorter
            // token whole. On failure the full token is echoed back.
            sender.sendMessage(ok
                    ? "§aInvite revoked: §7" + token.substring(0, Math.min(8, token.length())) + "…"
                    : "§cInvite not found: §7" + token);
            return;
        }

        // Default: create
        String password = args[1];
        if (password.length() < 4) { sender.sendMessage("§cPassword must be at least 4 characters."); return; }
        // Default TTL comes from config and falls back to 24 hours when the key is absent.
        int ttlHours = plugin.getConfig().getInt("network.invites.default-ttl-hours", 24);
        if (args.length >= 3) {
            // A numeric third argument is clamped to 1..168 hours: "0" becomes 1, "500" becomes
            // 168, "48" stays 48. A non-numeric one leaves the default.
            try { ttlHours = Math.max(1, Math.min(168, Integer.parseInt(args[2]))); }
            catch (NumberFormatException ignored) { /* treat as part of note */ }
        }
        // Optional note = remaining args
        StringBuilder note = new StringBuilder();
        // The note starts after the TTL argument unless that argument turns out not to be a
        // number.
        int noteStart = 3;
        if (args.length >= 3) {
            // args[2] is parsed again only to decide where the note starts. "pw1234 48 backup
            // node" gives 48h and note "backup node". "pw1234 backup node" keeps the default TTL
            // and the same note.
            try { Integer.parseInt(args[2]); }
            catch (NumberFormatException nfe) { noteStart = 2; /* args[2] was part of note */ }
        }
        for (int i = noteStart; i < args.length; i++) {
            if (note.length() > 0) note.append(" ");
            note.append(args[i]);
        }

        String token = com.cyririo.sync.InviteAuth.newToken();
        String salt = com.cyririo.sync.InviteAuth.newSaltBase64();
        // The iteration count 100000 is also passed to createInvite, so the stored record carries
        // the count used for this hash.
        String hash = com.cyririo.sync.InviteAuth.hash(password, salt, 100000);
        // The long cast keeps the arithmetic in long. For example, 24h adds 86,400,000 ms to the
        // current time.
        long expiresAt = System.currentTimeMillis() + (long) ttlHours * 3600_000L;
        // A player is recorded by name; any other sender is recorded as "console".
        String actor = (sender instanceof org.bukkit.entity.Player p) ? p.getName() : "console";
        boolean ok = plugin.getDatabaseManager() != null && plugin.getDatabaseManager().createInvite(
                token, hash, salt, 100000, expiresAt, actor, note.toString());
        // Stops before anything is printed, so a token that was not stored is never shown.
        if (!ok) {
            sender.sendMessage("§cFailed to create invite — check server logs.");
            return;
        }

        // Public host for the redeem hint. Prefer `network.public-host`
        // if admin set one; otherwise show a placeholder host with the API port.
        String publicHost = plugin.getConfig().getString("network.public-host", "");
        int port = plugin.getConfig().getInt("api.port", 8585);
        String baseUrl = publicHost.isEmpty()
                ? "http://<your-public-ip>:" + port
                : "http://" + publicHost + ":" + port;

        // --- In-chat clickable output ---
        sender.sendMessage("§a✓ Invite created (expires in §e" + ttlHours + "h§a):");

        // Token line — clickable copy
        net.kyori.adventure.text.Component copyHover =
                net.kyori.adventure.text.Component.text("Click to copy to clipboard",
                        net.kyori.adventure.text.format.NamedTextColor.GRAY);
        // The token text and the [📋 copy] button both copy the same token and share one hover
        // text.
        net.kyori.adventure.text.Component tokenLine =
                net.kyori.adventure.text.Component.text()
                        .append(net.kyori.adventure.text.Component.text("  Token:    ", net.kyori.adventure.text.format.NamedTextColor.GRAY))
                        .append(net.kyori.adventure.text.Component.text(token, net.kyori.adventure.text.format.NamedTextColor.WHITE)
                                .clickEvent(net.kyori.adventure.text.event.ClickEvent.copyToClipboard(token))
                                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(copyHover)))
                        .append(net.kyori.adventure.text.Component.text("  ", net.kyori.adventure.text.format.NamedTextColor.GRAY))
                        .append(net.kyori.adventure.text.Component.text("[📋 copy]", net.kyori.adventure.text.format.NamedTextColor.AQUA)
                                .clickEvent(net.kyori.adventure.text.event.ClickEvent.copyToClipboard(token))
                                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(copyHover)))
                        .build();
        sender.sendMessage(tokenLine);
        sender.sendMessage("§7  TTL:      §f" + ttlHours + " hours");
        // The note line is printed only when a note was given.
        if (note.length() > 0) sender.sendMessage("§7  Note:     §f" + note);
        sender.sendMessage("§7Send the joining admin BOTH the token above AND the password you just typed");
        sender.sendMessage("§7(Signal DM preferred; NEVER paste the password in a public channel).");
        sender.sendMessage("§7Then they run on their node:");

        // Redeem command line — clickable copy
        String redeemCmd = "/nova join-via-invite " + baseUrl + " " + token + " <password>";
        // The command keeps the literal "<password>" placeholder, so the password typed at
        // creation is not repeated in chat.
        net.kyori.adventure.text.Component redeemLine =
                net.kyori.adventure.text.Component.text()
                        .append(net.kyori.adventure.text.Component.text("  " + redeemCmd,
                                net.kyori.adventure.text.format.NamedTextColor.YELLOW)
                                .clickEvent(net.kyori.adventure.text.event.ClickEvent.copyToClipboard(redeemCmd))
                                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(copyHover)))
                        .append(net.kyori.adventure.text.Component.text("  ", net.kyori.adventure.text.format.NamedTextColor.GRAY))
                        .append(net.kyori.adventure.text.Component.text("[📋 copy]", net.kyori.adventure.text.format.NamedTextColor.AQUA)
                                .clickEvent(net.kyori.adventure.text.event.ClickEvent.copyToClipboard(redeemCmd))
                                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(copyHover)))
                        .build();
        sender.sendMessage(redeemLine);
        // The log shows only the first 8 characters of the token.
        plugin.getLogger().info("[Invite] " + actor + " created token=" + token.substring(0, 8) + "... ttl=" + ttlHours + "h");
    }

    /** List all invites (pending + used). */
    public static void handleInviteList(NovaSyncPlugin plugin, CommandSender sender) {
        if (plugin.getDatabaseManager() == null) {
            sender.sendMessage("§cDB not initialized.");
            return;
        }
        // Each row is a map keyed by column name: token, expires_at_ms, used_at_ms, note.
        java.util.List<Map<String, Object>> rows = plugin.getDatabaseManager().listInvites();
        if (rows.isEmpty()) {
            sender.sendMessage("§7No invites on record.");
            return;
        }
        long now = System.currentTimeMillis();
        sender.sendMessage("§6Invites (" + rows.size() + "):");
        for (Map<String, Object> r : rows) {
            String token = String.valueOf(r.get("token"));
            // A row without expires_at_ms counts as 0, which is always before now, so an unused
            // row without it shows as expired.
            long expires = ((Number) r.getOrDefault("expires_at_ms", 0L)).longValue();
            Object usedAt = r.get("used_at_ms");
            String status;
            // A non-null used_at_ms wins over expiry, so a redeemed invite is shown as used even
            // after it expires.
            if (usedAt != null) status = "§8used";
            else if (expires < now) status = "§cexpired";
            else status = "§apending";
            // Integer division: 150 minutes left gives "2h", 60 gives "60m", 45 gives "45m". An
            // expired row gives a negative count.
            long minsLeft = (expires - now) / 60_000L;
            String ttlStr = minsLeft > 60 ? (minsLeft / 60) + "h" : minsLeft + "m";
            // Used rows show "redeemed" in place of the time left; a missing note prints as empty.
            sender.sendMessage("  " + status + " §7" + token.substring(0, 8) + "… §f"
                    + (usedAt != null ? "redeemed" : ttlStr + " left")
                    + " §7" + r.getOrDefault("note", ""));
        }
    }

    /**
     * /nova join-via-invite <base-url> <token> <password> — call the hub's
     * /api/invites/redeem endpoint and join the network if the credential
     * matches. The base URL is then used as the seed for peer discovery.
     */
    public static void handleJoinViaInvite(NovaSyncPlugin plugin, CommandSender sender, String[] args) {
        // Needs a base URL, a token and a password after the subcommand.
        if (args.length < 4) {
            sender.sendMessage("§cUsage: /nova join-via-invite <base-url> <token> <password>");
            sender.sendMessage("§7  Example: /nova join-via-invite http://play.example.com:8585 abc-123... hunter2");
            return;
        }
        String rawUrl = args[1].trim();
        String token = args[2].trim();
        String password = args[3];
        // Normalize URL
        String url = rawUrl;
        if (!url.matches("(?i)^https?://.*")) url = "http://" + url;
        // Trailing slashes are stripped so the endpoint path appends without a double slash.
        url = url.replaceAll("/+$", "");
        // Append default port if omitted: only when the text after "://"
        // contains no ":", insert ":8585" before the first "/" (or at the end).
        int schemeEnd = url.indexOf("://") + 3;
        String afterScheme = url.substring(schemeEnd);
        if (!afterScheme.contains(":")) {
            // afterScheme is host, possibly followed by "/path" — insert before the path
            int pathStart = url.indexOf('/', schemeEnd);
            if (pathStart < 0) {
                url = url + ":8585";
            } else {
                url = url.substring(0, pathStart) + ":8585" + url.substring(pathStart);
            }
        }
        final String target = url + "/api/invites/redeem";

        // Effectively-final copy of the base URL without the endpoint path, used later as the
        // discovery seed.
        final String finalUrl = url;
        // The blocking HTTP call runs off the server main thread; replies to the sender are also
        // sent from this async task.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            sender.sendMessage("§7Redeeming at §e" + target + "§7 …");
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        java.net.URI.create(target).toURL().openConnection();
                com.cyririo.sync.CertPinHelper.apply(conn);
                // 5 s to connect and 15 s to read; running past either lands in the
                // SocketTimeoutException handler below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "NovaSyncPlugin/" + plugin.getDescription().getVersion());
                conn.setDoOutput(true);
                // The JSON is built by hand: the password has backslashes and quotes escaped,
                // while the token has only quotes escaped.
                String jsonBody = "{\"token\":\"" + token.replace("\"", "\\\"") + "\","
                        + "\"password\":\"" + password.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                conn.getOutputStream().write(jsonBody.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                int code = conn.getResponseCode();
                // Status 400 and above reads the error stream, which may be null; the body is then
                // empty.
                java.io.InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                byte[] buf = in == null ? new byte[0] : in.readAllBytes();
                if (in != null) in.close();
                String body = new String(buf, java.nio.charset.StandardCharsets.UTF_8);
                // Checked in this order: 429, 410, 403, then any other non-200 code.
                if (code == 429) { sender.sendMessage("§cRate-limited — try again in a minute."); return; }
                if (code == 410) {
                    // Uses the server's "error" text when present, otherwise a generic phrase.
                    String err = JsonExtract.field(body, "error");
                    sender.sendMessage("§cInvite is " + (err.isEmpty() ? "no longer valid" : err) + ". Ask for a new one.");
                    return;
                }
                if (code == 403) {
                    sender.sendMessage("§cInvalid token or password.");
                    return;
                }
                if (code != 200) {
                    sender.sendMessage("§cRedeem failed: HTTP " + code);
                    return;
                }

                String networkKey = JsonExtract.field(body, "networkKey");
                String region = JsonExtract.field(body, "region");
                String nodeId = JsonExtract.field(body, "nodeId");
                // An empty networkKey is treated as an unusable response, and nothing is changed.
                if (networkKey.isEmpty()) {
                    sender.sendMessage("§cServer response missing networkKey — plugin version mismatch?");
                    return;
                }

                // Persist credentials + hot-reload
                plugin.getConfig().set("network.enabled", true);
                plugin.setCredential("network.key", networkKey);
                plugin.reloadConfig();
                plugin.rotateNetworkManager();

                // Auto-discover the rest of the mesh from the seed URL — the
                // hub URL we just redeemed against IS the seed.
                plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                    com.cyririo.sync.NetworkManager nm = plugin.getNetworkManager();
                    if (nm != null) {
                        int added = nm.discoverPeersFromSeed(finalUrl);
                        sender.sendMessage("§aDiscovered §e" + added + "§a more peer(s) from " + finalUrl);
                    }
                }, 40L); // wait 2s for NM start

                // A missing nodeId or region is shown as "?".
                sender.sendMessage("§a✓ Redeemed invite. Joined network issued by node §e"
                        + (nodeId.isEmpty() ? "?" : nodeId) + "§a in region §e"
                        + (region.isEmpty() ? "?" : region));
                plugin.getLogger().info("[Invite] Redeemed token=" + token.substring(0, 8)
                        + "... — joined network (nodeId=" + nodeId + ", region=" + region + ")");
            } catch (java.net.SocketTimeoutException te) {
                sender.sendMessage("§cRedeem timed out — check URL + firewall.");
            } catch (Exception e) {
                sender.sendMessage("§cRedeem failed: §7" + e.getClass().getSimpleName() + " "
                        + (e.getMessage() == null ? "" : e.getMessage()));
            }
        });
    }
}
