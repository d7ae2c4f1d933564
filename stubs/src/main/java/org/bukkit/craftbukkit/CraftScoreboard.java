// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class CraftScoreboard implements Scoreboard {
    private final Map<String, Team> teams = new ConcurrentHashMap<>();
    @Override public Team getTeam(String name) { return teams.get(name); }
    @Override public Set<Team> getTeams() { return new HashSet<>(teams.values()); }
    @Override public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new CraftTeam(name);
        teams.put(name, t);
        return t;
    }

    static class CraftTeam implements Team {
        private final String name;
        private final Set<String> entries = ConcurrentHashMap.newKeySet();
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        NamedTextColor color;
        Component prefix = Component.empty();
        CraftTeam(String name) { this.name = name; }
        @Override public String getName() { return name; }
        @Override public void addEntry(String entry) { entries.add(entry); }
        @Override public boolean removeEntry(String entry) { return entries.remove(entry); }
        @Override public boolean hasEntry(String entry) { return entries.contains(entry); }
        @Override public void color(NamedTextColor c) { color = c; }
        @Override public void prefix(Component p) { prefix = p; }
        @Override public void setOption(Option o, OptionStatus s) { options.put(o, s); }
    }
}
