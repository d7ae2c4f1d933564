/*
 * Turns the teleport commands into calls on TeleportManager and turns the results into chat
 * messages for the players involved. onCommand turns away non-player senders and a missing
 * manager, then picks a handler by the lowercased registered command name. Each handler makes one
 * manager call (sendRequest, accept, deny, cancel, toggleAllow, toggleAutoAccept, or
 * cooldownRemainingSec then tryRandomTeleport) and tells the requester, the target or both what
 * happened. /tpaauto with an explicit on/off writes through the database manager rather than the
 * teleport manager. Every handler returns true, so Bukkit shows plugin.yml usage text only when
 * onCommand meets a command name it does not handle.
 */
package com.cyririo.sync;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Commands backing {@link TeleportManager}. Plain Bukkit {@link CommandExecutor}
 * handling /tpa, /tpaccept, /tpadeny, /tpacancel, /tpatoggle, /tpaauto and /rtp.
 */
public final class TeleportCommands implements CommandExecutor {

    /**
     * Gives access to config, the TeleportManager, the DatabaseManager and the scheduler; the
     * handlers look these up again on each command rather than keeping their own copies.
     */
    private final NovaSyncPlugin plugin;

    public TeleportCommands(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command-block senders get a message; returning true keeps Bukkit from also
        // printing the usage text.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("§cOnly players can use teleport commands.");
            return true;
        }
        // Fetched on every command, so a manager that is not set up yet gives a message instead of
        // a NullPointerException in the handlers.
        TeleportManager tp = plugin.getTeleportManager();
        if (tp == null) {
            p.sendMessage("§cTeleport manager not initialized.");
            return true;
        }
        // getName() is the registered command name, not the typed label, so an alias still reaches
        // the same case; an unmatched name returns false and Bukkit prints the usage.
        String cmd = command.getName().toLowerCase();
        switch (cmd) {
            case "tpa":          return doTpa(p, tp, args);
            case "tpaccept":     return doAccept(p, tp);
            case "tpadeny":      return doDeny(p, tp);
            case "tpacancel":    return doCancel(p, tp);
            case "tpatoggle":    return doToggle(p, tp);
            case "tpaauto":      return doAutoAccept(p, tp, args);
            case "rtp":          return doRtp(p, tp);
            default:             return false;
        }
    }

    private boolean doTpa(Player requester, TeleportManager tp, String[] args) {
        // The target name is required; any extra arguments are ignored.
        if (args.length < 1) {
            requester.sendMessage("§cUsage: /tpa <player>");
            return true;
        }
        // Only an exact name match counts: a partial name such as "Ste" for "Steve" is not
        // expanded, so the request fails with the not-online message.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            requester.sendMessage("§cPlayer §e" + args[0] + "§c is not online on this server.");
            return true;
        }

        // The outcome decides the messages; outcomes with no case of their own fall into the empty
        // default and the requester hears nothing.
        var result = tp.sendRequest(requester, target);
        switch (result.outcome()) {
            case AUTO_ACCEPTED -> {
                requester.sendMessage("§aTeleporting to §e" + target.getName() + "§a (auto-accepted).");
                target.sendMessage("§e" + requester.getName() + "§7 teleported to you §7(auto-accept is §aON§7).");
            }
            case SENT -> {
                // Read here only to show the wait time; with the key missing both players are told
                // 30 seconds.
                int ttl = plugin.getConfig().getInt("teleport.tpa.request-timeout-seconds", 30);
                requester.sendMessage("§aRequest sent to §e" + target.getName() + "§a. Waiting up to §e" + ttl + "s§a for a response.");
                requester.sendMessage("§7Run §f/tpacancel§7 to withdraw.");

                // Rich interactive prompt — clickable Adventure components.
                // The Run variants fire on click; the hover text explains
                // what each button does. [Open menu] runs /menu pending.
                net.kyori.adventure.text.Component msg =
                        net.kyori.adventure.text.Component.text()
                                .append(net.kyori.adventure.text.Component.text(requester.getName(),
                                        net.kyori.adventure.text.format.NamedTextColor.YELLOW,
                                        net.kyori.adventure.text.format.TextDecoration.BOLD))
                                .append(net.kyori.adventure.text.Component.text(" wants to teleport to you. ",
                                        net.kyori.adventure.text.format.NamedTextColor.GRAY))
                                .append(net.kyori.adventure.text.Component.text("[Accept]",
                                        net.kyori.adventure.text.format.NamedTextColor.GREEN,
                                        net.kyori.adventure.text.format.TextDecoration.BOLD,
                                        net.kyori.adventure.text.format.TextDecoration.UNDERLINED)
                                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/tpaccept"))
                                        .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                                net.kyori.adventure.text.Component.text(
                                                        "Click to accept the teleport request\n» runs /tpaccept",
                                                        net.kyori.adventure.text.format.NamedTextColor.GREEN))))
                                .append(net.kyori.adventure.text.Component.text(" "))
                                .append(net.kyori.adventure.text.Component.text("[Deny]",
                                        net.kyori.adventure.text.format.NamedTextColor.RED,
                                        net.kyori.adventure.text.format.TextDecoration.BOLD,
                                        net.kyori.adventure.text.format.TextDecoration.UNDERLINED)
                                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/tpadeny"))
                                        .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                                net.kyori.adventure.text.Component.text(
                                                        "Click to deny the teleport request\n» runs /tpadeny",
                                                        net.kyori.adventure.text.format.NamedTextColor.RED))))
                                .append(net.kyori.adventure.text.Component.text(" "))
                                .append(net.kyori.adventure.text.Component.text("[Open menu]",
                                        net.kyori.adventure.text.format.NamedTextColor.AQUA,
                                        net.kyori.adventure.text.format.TextDecoration.BOLD,
                                        net.kyori.adventure.text.format.TextDecoration.UNDERLINED)
                                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/menu pending"))
                                        .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                                net.kyori.adventure.text.Component.text(
                                                        "Click to open the player menu — Pending Teleports tab\n» runs /menu pending",
                                                        net.kyori.adventure.text.format.NamedTextColor.AQUA))))
                                .build();
                // Clicking [Accept], [Deny] or [Open menu] makes the client run that command as
                // the target, so the clicks end up back in this executor's doAccept and doDeny.
                target.sendMessage(msg);

                // Bedrock-friendly second line, sent only to players whose
                // name starts with '.' or '*'. ClickEvent.suggestCommand
                // fills the chat input box rather than running the command.
                boolean bedrock = target.getName().startsWith(".") || target.getName().startsWith("*");
                // Decided by name prefix alone: ".Steve" or "*Steve" gets the extra line, "Steve"
                // does not.
                if (bedrock) {
                    net.kyori.adventure.text.Component bedrockHint =
                            net.kyori.adventure.text.Component.text()
                                    .append(net.kyori.adventure.text.Component.text("  Tap: ",
                                            net.kyori.adventure.text.format.NamedTextColor.GRAY))
                                    .append(net.kyori.adventure.text.Component.text("/tpaccept",
                                            net.kyori.adventure.text.format.NamedTextColor.GREEN)
                                            .clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand("/tpaccept"))
                                            .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                                    net.kyori.adventure.text.Component.text("Tap to fill command"))))
                                    .append(net.kyori.adventure.text.Component.text(" or ",
                                            net.kyori.adventure.text.format.NamedTextColor.GRAY))
                                    .append(net.kyori.adventure.text.Component.text("/tpadeny",
                                            net.kyori.adventure.text.format.NamedTextColor.RED)
                                            .clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand("/tpadeny"))
                                            .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                                    net.kyori.adventure.text.Component.text("Tap to fill command"))))
                                    .append(net.kyori.adventure.text.Component.text(" or ",
                                            net.kyori.adventure.text.format.NamedTextColor.GRAY))
                                    .append(net.kyori.adventure.text.Component.text("/menu pending",
                                            net.kyori.adventure.text.format.NamedTextColor.AQUA)
                                            .clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand("/menu pending"))
                                            .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                                    net.kyori.adventure.text.Component.text("Tap to fill /menu pending — opens Pending TPs tab"))))
                                    .build();
                    // Sent after the clickable prompt and before the expiry line, so the target
                    // sees the prompt, then the hint, then the timeout.
                    target.sendMessage(bedrockHint);
                }

                target.sendMessage("§7Request expires in §e" + ttl + "s§7. Or run §f/tpatoggle§7 to block all incoming requests.");
            }
            case DISABLED -> requester.sendMessage("§cTPA is disabled on this server.");
            case SELF -> requester.sendMessage("§cYou can't teleport to yourself.");
            case NOT_ONLINE -> requester.sendMessage("§cThat player is not online.");
            case TARGET_OPTED_OUT -> requester.sendMessage("§e" + target.getName() + "§c is not accepting TPA requests right now.");
            // Outcomes not listed above send nothing, and the method still returns true.
            default -> { }
        }
        return true;
    }

    private boolean doAccept(Player target, TeleportManager tp) {
        // The returned UUID is the requester's; empty means this player had no pending request.
        // This handler makes no teleport call itself.
        java.util.Optional<java.util.UUID> requesterUuid = tp.accept(target);
        if (requesterUuid.isEmpty()) {
            target.sendMessage("§cNo pending TPA request to accept.");
            return true;
        }
        // The lookup gives null if the requester has logged off; the target's message then says
        // "them" and the requester gets nothing.
        Player requester = org.bukkit.Bukkit.getPlayer(requesterUuid.get());
        target.sendMessage("§aAccepted — teleporting §e" + (requester != null ? requester.getName() : "them") + "§a to you.");
        if (requester != null && requester.isOnline()) {
            requester.sendMessage("§aYour request was accepted. Teleporting to §e" + target.getName() + "§a.");
        }
        return true;
    }

    private boolean doDeny(Player target, TeleportManager tp) {
        // The same shape as accept: empty means nothing to deny, otherwise the UUID names the
        // requester to notify.
        java.util.Optional<java.util.UUID> requesterUuid = tp.deny(target);
        if (requesterUuid.isEmpty()) {
            target.sendMessage("§cNo pending TPA request to deny.");
            return true;
        }
        Player requester = org.bukkit.Bukkit.getPlayer(requesterUuid.get());
        target.sendMessage("§7Request denied.");
        if (requester != null && requester.isOnline()) {
            requester.sendMessage("§c" + target.getName() + " denied your TPA request.");
        }
        return true;
    }

    private boolean doCancel(Player requester, TeleportManager tp) {
        // Here the UUID is the target of this player's outgoing request, so the withdrawal notice
        // goes the other way.
        java.util.Optional<java.util.UUID> targetUuid = tp.cancel(requester);
        if (targetUuid.isEmpty()) {
            requester.sendMessage("§cYou have no outgoing TPA request to cancel.");
            return true;
        }
        requester.sendMessage("§7TPA request cancelled.");
        Player target = org.bukkit.Bukkit.getPlayer(targetUuid.get());
        if (target != null && target.isOnline()) {
            target.sendMessage("§7" + requester.getName() + " withdrew their TPA request.");
        }
        return true;
    }

    private boolean doToggle(Player p, TeleportManager tp) {
        // The returned value is the new state, with true meaning incoming requests are allowed,
        // and it picks the message.
        boolean now = tp.toggleAllow(p);
        p.sendMessage(now
                ? "§aIncoming TPA requests §e§lENABLED§a. Players can now /tpa to you."
                : "§cIncoming TPA requests §4§lBLOCKED§c. Run /tpatoggle again to re-enable.");
        return true;
    }

    /**
     * /tpaauto — flip auto-accept or set explicitly with on|off. Auto-accept
     * means incoming /tpa requests never prompt; the requester is teleported
     * instantly.
     */
    private boolean doAutoAccept(Player p, TeleportManager tp, String[] args) {
        // Assigned on each path that reaches the message below; an unknown argument returns early.
        boolean next;
        if (args.length >= 1) {
            String arg = args[0].toLowerCase();
            // Matching ignores case because of the lowercasing, so "ON", "Yes" and "true" all turn
            // auto-accept on.
            if ("on".equals(arg) || "true".equals(arg) || "yes".equals(arg)) {
                next = true;
                // An explicit choice is written straight to the database manager; if that manager
                // is null nothing is stored, yet the player is still told the new state.
                if (plugin.getDatabaseManager() != null) {
                    plugin.getDatabaseManager().setTpaAutoAccept(p.getUniqueId(), true);
                }
            } else if ("off".equals(arg) || "false".equals(arg) || "no".equals(arg)) {
                next = false;
                if (plugin.getDatabaseManager() != null) {
                    plugin.getDatabaseManager().setTpaAutoAccept(p.getUniqueId(), false);
                }
            } else {
                // Any other word, such as "maybe", only prints usage and leaves the setting as it
                // was.
                p.sendMessage("§cUsage: /tpaauto [on|off]");
                return true;
            }
        } else {
            // With no argument the manager flips the current state and returns the new one.
            next = tp.toggleAutoAccept(p);
        }
        p.sendMessage(next
                ? "§aTPA auto-accept §e§lON§a. Incoming requests will be accepted instantly."
                : "§cTPA auto-accept §4§lOFF§c. Incoming requests will prompt as usual.");
        return true;
    }

    /**
     * /rtp — send the player to a random safe location, subject to a
     * per-player cooldown.
     */
    private boolean doRtp(Player p, TeleportManager tp) {
        // RTP is on unless the config key is set to false.
        if (!plugin.getConfig().getBoolean("teleport.rtp.enabled", true)) {
            p.sendMessage("§cRandom teleport is disabled on this server.");
            return true;
        }
        // Whole seconds left, e.g. 12 gives "try again in 12s"; zero or less lets the teleport go
        // ahead.
        long remaining = tp.cooldownRemainingSec(p);
        if (remaining > 0) {
            p.sendMessage("§cRTP cooldown — try again in §e" + remaining + "s§c.");
            return true;
        }
        p.sendMessage("§7Finding a safe spot…");
        // Scheduled for a later main-thread tick, so the "Finding a safe spot" message reaches the
        // player before the search runs.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            org.bukkit.Location dest = tp.tryRandomTeleport(p);
            // Null means no safe spot was found; the player is told to retry and is not moved.
            if (dest == null) {
                p.sendMessage("§cCouldn't find a safe random spot. Try /rtp again in a moment.");
                return;
            }
            // Unlike accept, the teleport for RTP happens here, on the destination the manager
            // returned.
            p.teleport(dest);
            // The destination is shown as whole block coordinates plus the world name, e.g. "120,
            // 64, -340 in world".
            p.sendMessage("§aTeleported to §e" + dest.getBlockX() + ", " + dest.getBlockY() + ", " + dest.getBlockZ()
                    + "§a in §e" + dest.getWorld().getName() + "§a.");
        });
        return true;
    }
}
