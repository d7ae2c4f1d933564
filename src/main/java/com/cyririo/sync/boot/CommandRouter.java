package com.cyririo.sync.boot;

import com.cyririo.sync.AdminCommands;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaSyncPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Serves the commands that have no executor of their own ({@code NovaSyncPlugin.onCommand}).
 *
 * <ul>
 *   <li>{@code /nova}: {@code role} → {@link RoleCommandHandler}; {@code invite},
 *       {@code join-via-invite} → {@link InviteCommandHandler}; {@code peers},
 *       {@code peer-add}, {@code peer-remove}, {@code peer-lookup} →
 *       {@link PeerCommandHandler}; {@code status}, {@code reload} and {@code join-network}
 *       here; every other subcommand → {@link AdminCommands}.</li>
 *   <li>{@code /voice} (alias {@code /v}) → {@link VoiceCommandHandler}; a bare {@code /v}
 *       toggles the mute of the sender's open voice session.</li>
 *   <li>A command whose executor was never bound (its subsystem failed to start) gets a
 *       notice instead of the usage text.</li>
 * </ul>
 *
 * <p>Not instantiable — static dispatch only.
 */
public final class CommandRouter {

    private CommandRouter() {}

    /**
     * The command's registered name, not the label, picks the branch, so an alias such as /v still
     * reaches voice().
     */
    public static boolean execute(NovaSyncPlugin plugin, CommandSender sender, Command command,
                                  String label, String[] args) {
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "nova":
                return nova(plugin, sender, command, label, args);
            case "voice":
                return voice(plugin, sender, label, args);
            default:
                // Only a command bound to this router lands here, which per the class notes means
                // its own executor was never set.
                sender.sendMessage("§c/" + command.getName() + " is unavailable — its subsystem failed to start. See console.");
                return true;
        }
    }

    // ── /nova ───────────────────────────────────────────────────────────────

    private static boolean nova(NovaSyncPlugin plugin, CommandSender sender, Command command,
                                String label, String[] args) {
        // No argument gives "", which matches no case and goes to AdminCommands.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // role list/info are open; set/create/delete check nova.role.set themselves.
            case "role" -> RoleCommandHandler.handle(plugin, sender, args);
            // The peer handlers check nova.admin themselves.
            case "peers", "peer-list" -> { return PeerCommandHandler.handlePeersList(plugin, sender); }
            case "peer-add" -> { return PeerCommandHandler.handlePeerAdd(plugin, sender, args); }
            case "peer-remove" -> { return PeerCommandHandler.handlePeerRemove(plugin, sender, args); }
            case "peer-lookup" -> {
                // The permission and argument checks run on the main thread, so the async task
                // starts only for an admin with a URL.
                if (!isAdmin(sender)) return true;
                if (args.length < 2) { sender.sendMessage("§cUsage: /nova peer-lookup <http://host:port>"); return true; }
                // Blocking HTTP (up to 5 s connect + 5 s read): kept off the main thread.
                String url = args[1];
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                        () -> PeerCommandHandler.handlePeerLookup(plugin, sender, url));
            }
            case "invite" -> { if (isAdmin(sender)) InviteCommandHandler.handleInviteCommand(plugin, sender, args); }
            case "join-via-invite" -> { if (isAdmin(sender)) InviteCommandHandler.handleJoinViaInvite(plugin, sender, args); }
            case "join-network" -> { if (isAdmin(sender)) joinNetwork(plugin, sender, args); }
            case "status" -> { if (isAdmin(sender)) status(plugin, sender); }
            case "reload" -> { if (isAdmin(sender)) reload(plugin, sender); }
            // Whatever AdminCommands returns is passed back, so its false still makes Bukkit print
            // the usage text.
            default -> {
                AdminCommands admin = plugin.getAdminCommands();
                if (admin == null) {
                    sender.sendMessage("§cAdmin commands failed to initialise — see console.");
                    return true;
                }
                return admin.onCommand(sender, command, label, args);
            }
        }
        // Every case above that doesn't return gets true, so Bukkit never adds the usage text
        // after a handler's own reply.
        return true;
    }

    /**
     * Sends the denial itself; callers only decide whether to continue.
     */
    private static boolean isAdmin(CommandSender sender) {
        if (sender.hasPermission("nova.admin")) return true;
        sender.sendMessage("§cYou don't have permission to use Nova admin commands.");
        return false;
    }

    private static void status(NovaSyncPlugin plugin, CommandSender sender) {
        sender.sendMessage("§6=== NovaSync Status ===");
        sender.sendMessage("§eVersion: §f" + plugin.getDescription().getVersion()
                + "  §eDebug: §f" + plugin.isDebug());
        sender.sendMessage("§eCross-server sync: " + (plugin.isCrossServerEnabled() ? "§aON" : "§cOFF"));
        NetworkManager nm = plugin.getNetworkManager();
        if (nm == null) {
            sender.sendMessage("§eNetwork: §7not initialised");
            return;
        }
        sender.sendMessage("§eNetwork: " + (nm.isEnabled() ? "§aenabled" : "§7disabled")
                + "  §eNode: §f" + nm.getNodeId() + "  §eRegion: §f" + nm.getRegion());
        sender.sendMessage("§ePeers: §f" + nm.getPeers().size());
        String hub = nm.getHubUrl();
        sender.sendMessage("§eHub: §f" + (hub == null || hub.isEmpty() ? "(none)" : hub));
        // 0 means no heartbeat has been recorded. Elapsed time is whole seconds: a heartbeat 12
        // 345 ms ago shows "12s ago".
        long at = nm.getLastHeartbeatAt();
        sender.sendMessage("§eLast heartbeat: " + (at == 0
                ? "§7none yet"
                : "§fHTTP " + nm.getLastHeartbeatCode() + " §7(" + (System.currentTimeMillis() - at) / 1000 + "s ago)"));
    }

    /** Re-reads config.yml and pushes it into the components that cache config values. */
    private static void reload(NovaSyncPlugin plugin, CommandSender sender) {
        // Captured before reloadConfig and loadPluginConfig overwrite the flag, so a change can be
        // detected.
        boolean wasCrossServer = plugin.isCrossServerEnabled();
        plugin.reloadConfig();
        // RESET-LOGIN.txt is honoured here as on enable (the recovery e-mail names /nova reload).
        File flag = new File(plugin.getDataFolder(), "RESET-LOGIN.txt");
        // This runs after reloadConfig, so the config that setCredential saves is the one just
        // read from disk.
        if (flag.exists()) {
            plugin.setCredential("dashboard.username", "admin");
            plugin.setCredential("dashboard.password", "changeme");
            // A file that can't be deleted now goes at JVM exit, so the next start doesn't reset
            // again; until then every reload repeats the reset.
            if (!flag.delete()) flag.deleteOnExit();
            plugin.getLogger().warning("[NovaSync] DASHBOARD CREDENTIALS RESET via RESET-LOGIN.txt "
                    + "\u2014 username=admin password=changeme. CHANGE IT IMMEDIATELY in the dashboard Settings tab.");
        }
        plugin.loadPluginConfig();
        // loadPluginConfig only sets the cross-server flag; a changed value is applied through
        // the controller, which acts on a transition from the old value.
        boolean crossServer = plugin.isCrossServerEnabled();
        if (crossServer != wasCrossServer) {
            // The old value is restored so the controller sees a transition. For example, with old
            // true and new false, the flag goes back to true and then applyCrossServerState(false)
            // tears sync down.
            plugin.setCrossServerEnabledRaw(wasCrossServer);
            plugin.applyCrossServerState(crossServer);
        }
        // Each component is null when its init failed and is then skipped without a message.
        if (plugin.getChatModerator() != null) plugin.getChatModerator().reloadConfig();
        if (plugin.getRoleCreativeHandler() != null) plugin.getRoleCreativeHandler().reloadIndestructibles();
        if (plugin.getNetworkManager() != null) plugin.getNetworkManager().reloadPeerHmacFromConfig();
        // Runs last, so validation sees the values every component has just taken.
        plugin.refreshConfigValidation();
        sender.sendMessage("§a✓ NovaSync config reloaded.");
        plugin.getLogger().info("[Reload] config.yml reloaded by " + sender.getName());
    }

    /**
     * {@code /nova join-network <network-key> [region | peer-url]}: stores the key, turns the
     * network on and restarts the network manager. A URL is added to {@code network.peers}
     * and used as the seed for peer discovery; anything else sets {@code network.region}.
     */
    private static void joinNetwork(NovaSyncPlugin plugin, CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /nova join-network <network-key> [region | http://host:port]");
            return;
        }
        String key = args[1].trim();
        // A missing third argument becomes "", which leaves both peers and region untouched.
        String target = args.length >= 3 ? args[2].trim() : "";
        boolean seed = target.matches("(?i)^https?://.*");
        if (seed) {
            List<String> peers = new ArrayList<>(plugin.getConfig().getStringList("network.peers"));
            // Joining again with the same seed doesn't add a second entry.
            if (!peers.contains(target)) peers.add(target);
            plugin.getConfig().set("network.peers", peers);
        } else if (!target.isEmpty()) {
            plugin.getConfig().set("network.region", target);
        }
        plugin.getConfig().set("network.enabled", true);
        // setCredential saves config.yml, including the values set above.
        plugin.setCredential("network.key", key);
        // Called after the save, so the restarted manager starts from the key and flag just
        // written.
        plugin.rotateNetworkManager();
        sender.sendMessage("§a✓ Network key saved and networking enabled"
                + (seed ? " — peer §e" + target : target.isEmpty() ? "" : " — region §e" + target) + "§a.");
        plugin.getLogger().info("[Network] " + sender.getName() + " joined a network via /nova join-network"
                + (seed ? " (seed " + target + ")" : ""));
        if (seed) {
            plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                // Fetched when the task runs, not before, to get the instance that the rotation
                // created. It is null if that start failed, and then no message is sent.
                NetworkManager nm = plugin.getNetworkManager();
                if (nm != null) {
                    int added = nm.discoverPeersFromSeed(target);
                    sender.sendMessage("§aDiscovered §e" + added + "§a more peer(s) from " + target);
                }
            }, 40L); // wait 2s for NM start
        }
    }

    // ── /voice, /v ──────────────────────────────────────────────────────────

    private static boolean voice(NovaSyncPlugin plugin, CommandSender sender, String label, String[] args) {
        // "/v" with no argument toggles the mute of an open voice session; without a session
        // it falls through to /voice, which shows how to connect.
        String alias = label.substring(label.indexOf(':') + 1);
        // Strips a namespace prefix: "nova:v" becomes "v". With no colon, indexOf gives -1 and the
        // whole label is kept.
        if (args.length == 0 && alias.equalsIgnoreCase("v") && sender instanceof Player player
                && plugin.getVoiceRelay() != null) {
            // null means this player has no open session; the call then falls through to the
            // handler.
            Boolean muted = plugin.getVoiceRelay().toggleMute(player.getUniqueId());
            if (muted != null) {
                player.sendMessage(muted ? "§e[Voice] Muted — type /v to unmute." : "§a[Voice] Unmuted.");
                return true;
            }
        }
        return VoiceCommandHandler.handle(plugin, sender, args);
    }
}
