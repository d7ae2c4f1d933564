/*
 * Shows each player's role through a scoreboard team on the main scoreboard, which sets nameplate
 * colour, prefix and name-tag visibility, through the tab list name, and through a chat renderer
 * that adds a Java/Bedrock badge. `updatePlayerDisplay` runs through the `RoleApplyCallback`
 * registered in the constructor and covers the team and the tab name. `updateDisplayByName`
 * repeats only the team part, for a player name without a `Player` object. Before joining its role
 * team, a name is removed from every other team on the scoreboard. Death messages are dropped for
 * roles that hide them.
 */
package com.cyririo.sync;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * RoleDisplayManager — Scoreboard Teams + ChatRenderer + Tab List
 *
 * For the CHAT PREFIX we install a renderer per chat event, formatting the
 * prefix based on the sender's role, not the viewer's.
 *
 * For NAMEPLATES we rely on scoreboard teams (one per role).
 *
 * For the TAB LIST we set the player list name.
 */
public class RoleDisplayManager implements Listener, RoleManager.RoleApplyCallback {

    private final RoleManager roleManager;

    public RoleDisplayManager(RoleManager roleManager) {
        this.roleManager = roleManager;
        roleManager.registerApplyCallback(this);
    }

    @Override
    public void onRoleApplied(Player player, RoleManager.Role role) {
        updatePlayerDisplay(player, role);
    }

    /** Update display using a raw player name */
    public void updateDisplayByName(String playerName, RoleManager.Role role) {
        // Only the scoreboard team is updated here; without a `Player` the tab list name cannot be
        // set.
        if (playerName == null || playerName.isEmpty()) return;
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        String teamName = "nr_" + role.name();
        // Team names are cut to 16 characters, so a role named "administrators" gives
        // "nr_administrators", which becomes "nr_administrator".
        if (teamName.length() > 16) teamName = teamName.substring(0, 16);
        Team team = scoreboard.getTeam(teamName);
        // The team is created on first use and then reused; colour, prefix and visibility are
        // rewritten on every call, so changes to the role show up the next time the role is
        // applied.
        if (team == null) team = scoreboard.registerNewTeam(teamName);
        net.kyori.adventure.text.format.NamedTextColor color = resolveColor(role.nameColor());
        team.color(color);
        String prefix = role.prefix();
        if (!prefix.isEmpty() && role.showInNameplate()) {
            team.prefix(Component.text(prefix, color));
        } else {
            team.prefix(Component.empty());
        }
        team.setOption(Team.Option.NAME_TAG_VISIBILITY,
            role.showInNameplate() ? Team.OptionStatus.ALWAYS : Team.OptionStatus.NEVER);
        // Removes the name from every other team on the main scoreboard, including teams this
        // class did not create, before adding it to the role team.
        for (Team t : scoreboard.getTeams()) {
            if (!t.getName().equals(team.getName()) && t.hasEntry(playerName)) {
                t.removeEntry(playerName);
            }
        }
        team.addEntry(playerName);
    }

    public void updatePlayerDisplay(Player player, RoleManager.Role role) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        String teamName = "nr_" + role.name();
        if (teamName.length() > 16) teamName = teamName.substring(0, 16);

        Team team = scoreboard.getTeam(teamName);
        if (team == null) team = scoreboard.registerNewTeam(teamName);

        net.kyori.adventure.text.format.NamedTextColor color = resolveColor(role.nameColor());

        // Set team color (sets nameplate color)
        team.color(color);

        // Prefix in nameplate
        String prefix = role.prefix();
        if (!prefix.isEmpty() && role.showInNameplate()) {
            team.prefix(Component.text(prefix, color));
        } else {
            team.prefix(Component.empty());
        }

        team.setOption(Team.Option.NAME_TAG_VISIBILITY,
            role.showInNameplate() ? Team.OptionStatus.ALWAYS : Team.OptionStatus.NEVER);

        String pname = player.getName();
        for (Team t : scoreboard.getTeams()) {
            if (!t.getName().equals(team.getName()) && t.hasEntry(pname)) {
                t.removeEntry(pname);
            }
        }
        team.addEntry(pname);

        // Tab list name
        if (role.showInTab() && !prefix.isEmpty()) {
            player.playerListName(Component.text(prefix + player.getName(), color));
        } else {
            player.playerListName(Component.text(player.getName(), color));
        }
    }

    /** Format chat for a player based on their role */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onChat(AsyncChatEvent event) {
        Player sender = event.getPlayer();
        String senderName = sender.getName();
        // This flag picks both the badge and whether the first character of the name is dropped.
        boolean isBedrock = PlatformDetect.isBedrock(sender);

        // Strip the one-character Bedrock name prefix
        String displayNameStr = isBedrock ? senderName.substring(1) : senderName;

        // Platform indicator — J (Java) or B (Bedrock) shown before role prefix
        Component platformBadge = isBedrock
            ? Component.text("[B] ", NamedTextColor.GOLD)
            : Component.text("[J] ", NamedTextColor.GREEN);

        RoleManager.Role role = roleManager.getPlayerRole(sender.getUniqueId());
        if (role == null) {
            // A player with no role still gets the badge, a white name and a grey separator.
            event.renderer(ChatRenderer.viewerUnaware((source, displayName, message) ->
                platformBadge.append(Component.text(displayNameStr, NamedTextColor.WHITE))
                    .append(Component.text(": ", NamedTextColor.GRAY))
                    .append(message)
            ));
            return;
        }

        // When the role hides its chat prefix no renderer is installed, so the message keeps
        // whatever format other listeners or the server give it, without a badge.
        if (!role.showInChat()) return;

        net.kyori.adventure.text.format.NamedTextColor color = resolveColor(role.chatColor());
        String prefix = role.prefix();

        // With a viewer-unaware renderer every recipient gets the same component; the event's
        // `displayName` is ignored in favour of the name worked out above.
        event.renderer(ChatRenderer.viewerUnaware((source, displayName, message) -> {
            Component result = platformBadge;
            if (!prefix.isEmpty()) result = result.append(Component.text(prefix, color));
            return result
                .append(Component.text(displayNameStr, color))
                .append(Component.text(": ", NamedTextColor.GRAY))
                .append(message);
        }));
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        RoleManager.Role role = roleManager.getPlayerRole(player.getUniqueId());
        if (role == null) return;
        // Setting the death message to null suppresses the broadcast death message for roles that
        // hide it.
        if (!role.showInDeath()) event.deathMessage(null);
    }

    private net.kyori.adventure.text.format.NamedTextColor resolveColor(String colorName) {
        // The name is matched case-insensitively against the named text colours, so "Gold" gives
        // GOLD, while a null, empty or unknown name gives WHITE.
        if (colorName == null || colorName.isEmpty()) return NamedTextColor.WHITE;
        net.kyori.adventure.text.format.NamedTextColor color =
            net.kyori.adventure.text.format.NamedTextColor.NAMES.value(colorName.toLowerCase());
        return color != null ? color : NamedTextColor.WHITE;
    }
}
