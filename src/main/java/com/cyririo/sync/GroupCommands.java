/*
 * Handles the /group command and its tab completion by routing each subcommand to one GroupManager
 * operation and turning the returned outcome into a coloured chat message. onCommand first
 * confirms that the plugin's manager exists and is enabled. It then lowercases the first argument
 * and dispatches it to a private handler. Each handler checks that the sender is a player where it
 * needs to, validates the argument count, calls the manager and switches on the result. The
 * manager is fetched from the plugin on each command and each completion rather than kept in a
 * field. Tab completion offers online player names, the sender's own invite group names or all
 * group names, depending on the subcommand.
 */
package com.cyririo.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Paper-side commands for the Groups social layer.
 *
 * Commands:
 *   /group create <name> [description]
 *   /group invite <player>
 *   /group accept <group-name>
 *   /group decline <group-name>
 *   /group leave
 *   /group disband       (leader only)
 *   /group kick <player> (leader only)
 *   /group info [<name>] (own group if no arg)
 *   /group list          (all groups on this server)
 *   /group invites       (own pending invites)
 *   /group help
 *
 * This file routes to GroupManager methods and turns the outcome enum into
 * a player-facing message.
 */
public final class GroupCommands implements CommandExecutor, TabCompleter {

    /**
     * The only state this class keeps; GroupManager is reached through it each time, so a manager
     * that is still null is handled on every call instead of failing at construction.
     */
    private final NovaSyncPlugin plugin;

    public GroupCommands(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks run in a fixed order: missing manager, then disabled, then help. Because of that
     * order, even /group help reports that groups are disabled. Every path returns true, so Bukkit
     * never falls back to echoing the command's registered usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        GroupManager gm = plugin.getGroupManager();
        if (gm == null) {
            sender.sendMessage("§cGroups system not initialized.");
            return true;
        }
        if (!gm.isEnabled()) {
            sender.sendMessage("§7Groups are disabled on this server.");
            return true;
        }

        // No arguments at all, or "help" in any letter case, shows the help text and never reaches
        // the switch below.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so
        // "INVITE" or "INFO" still map to "invite" and "info" under locales with special i-casing
        // rules.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create":  return doCreate(sender, gm, args);
            case "invite":  return doInvite(sender, gm, args);
            case "accept":  return doAccept(sender, gm, args);
            case "decline": return doDecline(sender, gm, args);
            case "leave":   return doLeave(sender, gm);
            case "disband": return doDisband(sender, gm);
            case "kick":    return doKick(sender, gm, args);
            case "info":    return doInfo(sender, gm, args);
            case "list":    return doList(sender, gm);
            case "invites": return doInvites(sender, gm);
            // Only typos and unsupported words reach here; differences in letter case were already
            // removed by the lowercasing above.
            default:
                sender.sendMessage("§cUnknown subcommand. Try §f/group help§c.");
                return true;
        }
    }

    /**
     * Lists every routed subcommand except help itself, which is only reachable by typing it or by
     * giving no arguments.
     */
    private void sendHelp(CommandSender s) {
        s.sendMessage("§b── §fGroups §b──");
        s.sendMessage("§7/group create <name> [description] §8— §7form a new group");
        s.sendMessage("§7/group invite <player>           §8— §7invite (leader only)");
        s.sendMessage("§7/group accept <name>             §8— §7accept a pending invite");
        s.sendMessage("§7/group decline <name>            §8— §7decline a pending invite");
        s.sendMessage("§7/group leave                     §8— §7leave your current group");
        s.sendMessage("§7/group disband                   §8— §7delete the group (leader only)");
        s.sendMessage("§7/group kick <player>             §8— §7remove a member (leader only)");
        s.sendMessage("§7/group info [name]               §8— §7see members + leader");
        s.sendMessage("§7/group list                      §8— §7all groups on this server");
        s.sendMessage("§7/group invites                   §8— §7your pending invites");
    }

    // ── /group create <name> [description] ──
    private boolean doCreate(CommandSender s, GroupManager gm, String[] args) {
        // Pattern-matching instanceof both rejects the console and binds p for the rest of the
        // method.
        if (!(s instanceof Player p)) { s.sendMessage("§cOnly players can create groups."); return true; }
        if (args.length < 2) { p.sendMessage("§cUsage: §f/group create <name> [description...]"); return true; }
        String name = args[1];
        // Words after the name are rejoined with single spaces to form the description. For
        // example, "/group create ravens night owls" gives name "ravens" and description "night
        // owls". With no extra words, an empty string (not null) is passed.
        StringBuilder desc = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (i > 2) desc.append(' ');
            desc.append(args[i]);
        }
        // This switch and the others like it have no default branch, so any outcome constant
        // without a case sends the player nothing but still returns true.
        GroupManager.CreateOutcome out = gm.createGroup(p, name, desc.toString());
        switch (out) {
            case OK:
                // The typed name is echoed in lowercase, so "Ravens" is shown as "ravens";
                // createGroup itself received the raw argument.
                p.sendMessage("§a[Groups] Created §f" + name.toLowerCase(Locale.ROOT) + "§a — you are the leader.");
                p.sendMessage("§7Invite friends with §f/group invite <player>§7.");
                break;
            case INVALID_NAME:
                p.sendMessage("§cInvalid name. Use 3–24 chars: lowercase letters, digits, §f_§c or §f-§c only.");
                break;
            case NAME_TAKEN:
                p.sendMessage("§cA group with that name already exists. Pick another.");
                break;
            case ALREADY_IN_GROUP:
                p.sendMessage("§cYou're already in a group. §f/group leave§c or §f/group disband§c first.");
                break;
            case DISABLED:
                p.sendMessage("§7Groups are disabled on this server.");
                break;
            case DB_ERROR:
                p.sendMessage("§cDatabase error — see server log.");
                break;
        }
        return true;
    }

    // ── /group invite <player> ──
    private boolean doInvite(CommandSender s, GroupManager gm, String[] args) {
        if (!(s instanceof Player p)) { s.sendMessage("§cOnly players can invite."); return true; }
        if (args.length < 2) { p.sendMessage("§cUsage: §f/group invite <player>"); return true; }
        // The target is passed as the raw typed string; the manager decides whether it resolves to
        // a player. The messages below echo args[1] exactly as typed.
        GroupManager.InviteOutcome out = gm.invite(p, args[1]);
        switch (out) {
            case OK:
                p.sendMessage("§a[Groups] Invited §f" + args[1] + "§a.");
                break;
            case NOT_LEADER:
                p.sendMessage("§cOnly the leader can invite new members.");
                break;
            case NOT_IN_GROUP:
                p.sendMessage("§cYou're not in a group. §f/group create <name>§c first.");
                break;
            case TARGET_ALREADY_IN_GROUP:
                p.sendMessage("§c" + args[1] + " is already in a group.");
                break;
            case TARGET_ALREADY_INVITED:
                p.sendMessage("§c" + args[1] + " already has a pending invite from your group.");
                break;
            case TARGET_OFFLINE_OR_UNKNOWN:
                p.sendMessage("§c" + args[1] + " is not online (or doesn't exist).");
                break;
            case SELF_INVITE:
                p.sendMessage("§cYou can't invite yourself.");
                break;
            case DISABLED:
                p.sendMessage("§7Groups are disabled on this server.");
                break;
            case DB_ERROR:
                p.sendMessage("§cDatabase error — see server log.");
                break;
        }
        return true;
    }

    // ── /group accept <group-name> ──
    private boolean doAccept(CommandSender s, GroupManager gm, String[] args) {
        if (!(s instanceof Player p)) { s.sendMessage("§cOnly players can accept invites."); return true; }
        if (args.length < 2) {
            p.sendMessage("§cUsage: §f/group accept <name>");
            p.sendMessage("§7Tip: see your pending invites with §f/group invites§7.");
            return true;
        }
        // The invite is identified by group name, not by who sent it; the success message shows
        // that name lowercased with Locale.ROOT.
        GroupManager.AcceptOutcome out = gm.accept(p, args[1]);
        switch (out) {
            case OK:
                p.sendMessage("§a[Groups] Joined §f" + args[1].toLowerCase(Locale.ROOT) + "§a.");
                break;
            case NO_INVITE:
                p.sendMessage("§cNo pending invite from §f" + args[1] + "§c.");
                break;
            case ALREADY_IN_GROUP:
                p.sendMessage("§cYou're already in a group. §f/group leave§c first.");
                break;
            case GROUP_GONE:
                p.sendMessage("§cThat group no longer exists.");
                break;
            case EXPIRED:
                p.sendMessage("§cThat invite expired. Ask the leader to invite again.");
                break;
            case DISABLED:
                p.sendMessage("§7Groups are disabled on this server.");
                break;
            case DB_ERROR:
                p.sendMessage("§cDatabase error — see server log.");
                break;
        }
        return true;
    }

    // ── /group decline <group-name> ──
    private boolean doDecline(CommandSender s, GroupManager gm, String[] args) {
        if (!(s instanceof Player p)) { s.sendMessage("§cOnly players can decline invites."); return true; }
        if (args.length < 2) { p.sendMessage("§cUsage: §f/group decline <name>"); return true; }
        // decline reports only a boolean, so every reason for nothing being removed collapses into
        // the single "No pending invite" message.
        boolean removed = gm.decline(p, args[1]);
        p.sendMessage(removed
                ? "§7Invite to §f" + args[1].toLowerCase(Locale.ROOT) + "§7 declined."
                : "§cNo pending invite to decline.");
        return true;
    }

    // ── /group leave ──
    private boolean doLeave(CommandSender s, GroupManager gm) {
        if (!(s instanceof Player p)) { s.sendMessage("§cOnly players can leave a group."); return true; }
        GroupManager.LeaveOutcome out = gm.leave(p);
        switch (out) {
            case OK:
                p.sendMessage("§7[Groups] You left your group.");
                break;
            case NOT_IN_GROUP:
                p.sendMessage("§cYou're not in a group.");
                break;
            case IS_LEADER_USE_DISBAND:
                p.sendMessage("§cYou're the leader — use §f/group disband§c instead.");
                break;
            case DB_ERROR:
                p.sendMessage("§cDatabase error — see server log.");
                break;
        }
        return true;
    }

    // ── /group disband ──
    private boolean doDisband(CommandSender s, GroupManager gm) {
        if (!(s instanceof Player p)) { s.sendMessage("§cOnly players can disband."); return true; }
        // The sender's group is captured before disband runs, so its name and id are available for
        // the success message and the member notices. If g is null, the message shows "(unknown)"
        // and no one else is told.
        GroupManager.Group g = gm.getPlayerGroup(p.getUniqueId().toString());
        GroupManager.DisbandOutcome out = gm.disband(p);
        switch (out) {
            case OK:
                p.sendMessage("§c[Groups] Disbanded §f" + (g == null ? "(unknown)" : g.name()) + "§c.");
                // Notify other members who are online
                if (g != null) {
                    // Members are matched against the sender by comparing UUID strings, so the
                    // leader is skipped. Members that Bukkit.getPlayer cannot find, or that are
                    // not online, are skipped silently.
                    for (GroupManager.Member m : gm.listMembers(g.id())) {
                        if (m.playerUuid().equals(p.getUniqueId().toString())) continue;
                        try {
                            // UUID.fromString throws IllegalArgumentException on a malformed
                            // string. The catch limits the damage to that one member, and the loop
                            // goes on notifying the rest.
                            Player o = Bukkit.getPlayer(UUID.fromString(m.playerUuid()));
                            if (o != null && o.isOnline()) {
                                o.sendMessage("§c[Groups] Your group §f" + g.name()
                                        + "§c was disbanded by the leader.");
                            }
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
                break;
            case NOT_LEADER:
                p.sendMessage("§cOnly the leader can disband.");
                break;
            case NOT_IN_GROUP:
                p.sendMessage("§cYou're not in a group.");
                break;
            case DB_ERROR:
                p.sendMessage("§cDatabase error — see server log.");
                break;
        }
        return true;
    }

    // ── /group kick <player> ──
    private boolean doKick(CommandSender s, GroupManager gm, String[] args) {
        if (!(s instanceof Player p)) { s.sendMessage("§cOnly players can kick."); return true; }
        if (args.length < 2) { p.sendMessage("§cUsage: §f/group kick <player>"); return true; }
        // The kicked player is named by the raw argument; resolving the name and checking
        // membership are left to the manager's outcome.
        GroupManager.KickOutcome out = gm.kick(p, args[1]);
        switch (out) {
            case OK:
                p.sendMessage("§7[Groups] Removed §f" + args[1] + "§7 from the group.");
                break;
            case NOT_LEADER:
                p.sendMessage("§cOnly the leader can kick members.");
                break;
            case TARGET_NOT_IN_GROUP:
                p.sendMessage("§c" + args[1] + " isn't in your group.");
                break;
            case CANNOT_KICK_SELF:
                p.sendMessage("§cYou can't kick yourself — use §f/group disband§c instead.");
                break;
            case DB_ERROR:
                p.sendMessage("§cDatabase error — see server log.");
                break;
        }
        return true;
    }

    // ── /group info [name] ──
    private boolean doInfo(CommandSender s, GroupManager gm, String[] args) {
        // When a name is given, this works for the console too; without a name it falls back to
        // the sender's own group, which needs a player.
        GroupManager.Group g;
        if (args.length >= 2) {
            g = gm.getGroupByName(args[1]);
            if (g == null) { s.sendMessage("§cNo group named §f" + args[1] + "§c."); return true; }
        } else {
            if (!(s instanceof Player p)) {
                s.sendMessage("§cUsage from console: §f/group info <name>");
                return true;
            }
            g = gm.getPlayerGroup(p.getUniqueId().toString());
            if (g == null) {
                p.sendMessage("§7You're not in a group. §f/group list§7 to see all groups.");
                return true;
            }
        }
        s.sendMessage("§b── §f" + g.name() + " §b──");
        // The description line is printed only when it is non-null and non-empty, so a group
        // created with no description shows no blank line.
        if (g.description() != null && !g.description().isEmpty()) {
            s.sendMessage("§7" + g.description());
        }
        // The count comes from the group record and the cap from the manager, for example
        // "Members: 3 / 8".
        s.sendMessage("§7Members: §f" + g.memberCount() + "§7 / §f" + gm.getMaxMembers());
        for (GroupManager.Member m : gm.listMembers(g.id())) {
            // The literal sits on the left of equalsIgnoreCase, so a null role falls through to
            // the bullet tag instead of throwing. Any casing of "leader" gets the gold tag.
            String roleTag = "leader".equalsIgnoreCase(m.role()) ? "§6[leader] " : "§7• ";
            s.sendMessage("  " + roleTag + "§f" + m.playerName());
        }
        return true;
    }

    // ── /group list ──
    private boolean doList(CommandSender s, GroupManager gm) {
        // An empty result prints only the creation hint; otherwise a header with the count is
        // followed by one line per group.
        List<GroupManager.Group> groups = gm.listAllGroups();
        if (groups.isEmpty()) {
            s.sendMessage("§7No groups yet. Be the first — §f/group create <name>§7.");
            return true;
        }
        s.sendMessage("§b── §fGroups (" + groups.size() + ") §b──");
        for (GroupManager.Group g : groups) {
            s.sendMessage("  §f" + g.name() + " §7— §f" + g.memberCount() + "§7 members");
        }
        return true;
    }

    // ── /group invites ──
    private boolean doInvites(CommandSender s, GroupManager gm) {
        if (!(s instanceof Player p)) { s.sendMessage("§cOnly players have invites."); return true; }
        List<GroupManager.Invite> invites = gm.listInvitesFor(p.getUniqueId().toString());
        if (invites.isEmpty()) {
            p.sendMessage("§7No pending invites.");
            return true;
        }
        p.sendMessage("§b── §fPending invites (" + invites.size() + ") §b──");
        // The clock is read once, so every invite line is measured from the same instant.
        long now = System.currentTimeMillis();
        for (GroupManager.Invite i : invites) {
            // Integer division truncates toward zero, so 5,400,000 ms (90 minutes) shows as 1h and
            // 59 minutes shows as 0h. An expired invite, for example -7,200,000 ms, gives -2, and
            // Math.max clamps it to 0.
            long hoursLeft = Math.max(0, (i.expiresAtMs() - now) / 3600000L);
            p.sendMessage("  §f" + i.groupName()
                    + " §7from §e" + i.invitedByName()
                    + "§7 — §f/group accept " + i.groupName()
                    + "§7 (expires in " + hoursLeft + "h)");
        }
        return true;
    }

    // ── Tab completion ──

    private static final List<String> SUBCMDS = List.of(
            "create", "invite", "accept", "decline", "leave", "disband",
            "kick", "info", "list", "invites", "help");

    /**
     * Only the first two argument positions are completed; any other position gets an empty list.
     * The first position filters SUBCMDS. The second depends on the subcommand and completes
     * nothing for create, leave, disband, list, invites or help. Unlike onCommand, this method
     * does not check whether groups are enabled.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filterPrefix(SUBCMDS, args[0]);
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            GroupManager gm = plugin.getGroupManager();
            if (gm == null) return List.of();
            switch (sub) {
                case "invite":
                case "kick": {
                    List<String> names = new ArrayList<>();
                    // Offers every online player's name, including the sender's own; whether the
                    // target can actually be invited or kicked is decided only when the command
                    // runs.
                    for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
                    return filterPrefix(names, args[1]);
                }
                case "accept":
                case "decline": {
                    // Completion comes from the sender's own pending invites, so the console,
                    // which has none, gets an empty list.
                    if (sender instanceof Player p) {
                        List<String> names = new ArrayList<>();
                        for (GroupManager.Invite i : gm.listInvitesFor(p.getUniqueId().toString())) {
                            names.add(i.groupName());
                        }
                        return filterPrefix(names, args[1]);
                    }
                    return List.of();
                }
                case "info": {
                    List<String> names = new ArrayList<>();
                    for (GroupManager.Group g : gm.listAllGroups()) names.add(g.name());
                    return filterPrefix(names, args[1]);
                }
            }
        }
        return List.of();
    }

    /**
     * Matching is case-insensitive, but names keep their original casing, so "IN" against SUBCMDS
     * yields invite, info and invites. A null or empty prefix returns the source list itself
     * rather than a copy, which for SUBCMDS is the immutable List.of instance.
     */
    private static List<String> filterPrefix(List<String> source, String prefix) {
        if (prefix == null || prefix.isEmpty()) return source;
        String lp = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : source) if (s.toLowerCase(Locale.ROOT).startsWith(lp)) out.add(s);
        return out;
    }
}
