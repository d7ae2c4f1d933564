/*
 * Implements the network-peer subcommands. List, add and remove work on config.yml's network.peers
 * string list, while lookup fetches a remote node's discovery document over HTTP and prints its
 * fields. Add and remove copy the list, change the copy, set it back and call saveConfig, so the
 * edit reaches disk at once but needs a restart to take effect, as their messages say. The three
 * config handlers check nova.admin first and return true in every branch. Lookup blocks its caller
 * on network I/O, bounded by 5-second connect and read timeouts.
 */
package com.cyririo.sync.boot;

import com.cyririo.sync.CertPinHelper;
import com.cyririo.sync.NovaSyncPlugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Peer-management helper methods for the network-peer subcommands of
 * {@code /nova}. Add and remove mutate config.yml's {@code network.peers}
 * list and persist; list displays it; lookup queries a remote peer.
 */
public final class PeerCommandHandler {

    private PeerCommandHandler() {}

    /** Dump the in-config peers + region + key prefix. */
    public static boolean handlePeersList(NovaSyncPlugin plugin, CommandSender sender) {
        if (!sender.hasPermission("nova.admin")) {
            sender.sendMessage("§cYou need nova.admin to view peer config.");
            return true;
        }
        List<String> peers = plugin.getConfig().getStringList("network.peers");
        String region = plugin.getConfig().getString("network.region", "(not set)");
        String key    = plugin.getCredential("network.key", "(not set)");
        // A key longer than 8 characters shows only its first 8 followed by "..."; a key of 8 or
        // fewer characters, or the fallback text, is printed whole.
        String keyPreview = key.length() > 8 ? key.substring(0, 8) + "..." : key;
        sender.sendMessage("§6=== NovaSync Network ===");
        sender.sendMessage("§eRegion: §f" + region);
        sender.sendMessage("§eNetwork key: §f" + keyPreview + " §8(share with peers)");
        if (peers == null || peers.isEmpty()) {
            sender.sendMessage("§7No peers configured. Use §e/nova peer-add <url>§7 to link.");
        } else {
            sender.sendMessage("§ePeers (" + peers.size() + "):");
            for (String u : peers) sender.sendMessage("  §7• §f" + u);
        }
        sender.sendMessage("§8Dashboard has a richer peer-status view at /api/network.");
        return true;
    }

    /** {@code /nova peer-add <url>} — append to network.peers + persist. */
    public static boolean handlePeerAdd(NovaSyncPlugin plugin, CommandSender sender, String[] args) {
        if (!sender.hasPermission("nova.admin")) { sender.sendMessage("§cYou need nova.admin."); return true; }
        if (args.length < 2) { sender.sendMessage("§cUsage: /nova peer-add <http://host:port>"); return true; }
        String url = args[1];
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            sender.sendMessage("§cPeer URL must start with http:// or https://");
            return true;
        }
        List<String> peers = new ArrayList<>(plugin.getConfig().getStringList("network.peers"));
        if (peers.contains(url)) { sender.sendMessage("§ePeer already in list: " + url); return true; }
        peers.add(url);
        plugin.getConfig().set("network.peers", peers);
        // Adding a peer also turns network.enabled on, so the flag is set at the next start even
        // if it was off.
        plugin.getConfig().set("network.enabled", true);
        plugin.saveConfig();
        sender.sendMessage("§a✓ Added peer: " + url);
        sender.sendMessage("§7Restart server (or /reload confirm) to pick up the new peer.");
        return true;
    }

    /** {@code /nova peer-remove <url-substring>} — drop matching peers + persist. */
    public static boolean handlePeerRemove(NovaSyncPlugin plugin, CommandSender sender, String[] args) {
        if (!sender.hasPermission("nova.admin")) { sender.sendMessage("§cYou need nova.admin."); return true; }
        if (args.length < 2) { sender.sendMessage("§cUsage: /nova peer-remove <url-or-substring>"); return true; }
        String needle = args[1].toLowerCase();
        List<String> peers = new ArrayList<>(plugin.getConfig().getStringList("network.peers"));
        int before = peers.size();
        peers.removeIf(p -> p.toLowerCase().contains(needle));
        int removed = before - peers.size();
        if (removed == 0) { sender.sendMessage("§cNo peer URL matched '" + args[1] + "'."); return true; }
        plugin.getConfig().set("network.peers", peers);
        plugin.saveConfig();
        sender.sendMessage("§a✓ Removed " + removed + " peer(s) matching '" + args[1] + "'.");
        sender.sendMessage("§7Restart to apply.");
        return true;
    }

    /**
     * Fetch a peer's /.well-known/novasync-peer response and display what's
     * advertised. Doesn't auto-config anything.
     */
    public static void handlePeerLookup(NovaSyncPlugin plugin, CommandSender sender, String baseUrl) {
        // Normalise: trim trailing slashes, ensure scheme, default port to 8585
        // when none is in the URL.
        String url = baseUrl.trim();
        if (!url.matches("(?i)^https?://.*")) url = "http://" + url;
        url = url.replaceAll("/+$", "");
        if (!url.substring(url.indexOf("://") + 3).contains(":")) {
            // No port. Insert :8585 between host and any path.
            int schemeEnd = url.indexOf("://") + 3;
            int pathStart = url.indexOf('/', schemeEnd);
            if (pathStart < 0) url = url + ":8585";
            else                url = url.substring(0, pathStart) + ":8585" + url.substring(pathStart);
        }
        final String wellKnown = url + "/.well-known/novasync-peer";
        sender.sendMessage("§7Looking up §e" + wellKnown + "§7 …");

        // finalUrl is the normalised base shown in the messages and in the join-network hint.
        final String finalUrl = url;
        try {
            // CertPinHelper.apply runs before getResponseCode, the call that actually opens the
            // connection.
            HttpURLConnection conn = (HttpURLConnection)
                    URI.create(wellKnown).toURL().openConnection();
            // Apply certificate pinning to the connection.
            CertPinHelper.apply(conn);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin/" + plugin.getDescription().getVersion());
            int code = conn.getResponseCode();
            // A 404 is taken as a node that is reachable but not advertising. Any other non-200
            // code is reported as not a peer.
            if (code == 404) {
                sender.sendMessage("§cPeer at §e" + finalUrl + "§c is not advertising.");
                sender.sendMessage("§7 Either it's not a NovaSync node, or its admin hasn't set");
                sender.sendMessage("§7 §fnetwork.discovery.advertise: true§7 in config.yml.");
                sender.sendMessage("§7 Ask them to flip it on (or just paste a network key directly via /nova join-network).");
                return;
            }
            if (code != 200) {
                sender.sendMessage("§cPeer returned HTTP " + code + " — not a valid NovaSync peer.");
                return;
            }
            InputStream in = conn.getInputStream();
            byte[] buf = in.readAllBytes();
            in.close();
            String body = new String(buf, StandardCharsets.UTF_8);
            // Pull the advertised fields out of the JSON body.
            String nodeId = JsonExtract.field(body, "nodeId");
            String region = JsonExtract.field(body, "region");
            String pubHost = JsonExtract.field(body, "publicHost");
            String ver     = JsonExtract.field(body, "pluginVersion");
            String peerCnt = JsonExtract.number(body, "peerCount");

            sender.sendMessage("§a✓ Found NovaSync peer:");
            // Empty extracted values show placeholders for region, node ID and public host.
            // Version and peer count are printed exactly as extracted.
            sender.sendMessage("§7  Region:         §f" + (region.isEmpty() ? "(unset)" : region));
            sender.sendMessage("§7  Node ID:        §f" + (nodeId.isEmpty()  ? "(unset)" : nodeId));
            sender.sendMessage("§7  Public host:    §f" + (pubHost.isEmpty() ? "(not configured)" : pubHost));
            sender.sendMessage("§7  Plugin version: §f" + ver);
            sender.sendMessage("§7  Peers in mesh:  §f" + peerCnt);
            sender.sendMessage("§7If this looks right, get the network key from the admin and run:");
            sender.sendMessage("§e  /nova join-network <their-network-key> " + finalUrl);
        } catch (SocketTimeoutException te) {
            sender.sendMessage("§cTimed out after 5s — check the URL and the peer's firewall/port-forward.");
        } catch (Exception e) {
            sender.sendMessage("§cLookup failed: §7" + e.getClass().getSimpleName() + " " + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

}
