// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public interface Team {
    enum Option { NAME_TAG_VISIBILITY }
    enum OptionStatus { ALWAYS, NEVER }
    String getName();
    void addEntry(String entry);
    boolean removeEntry(String entry);
    boolean hasEntry(String entry);
    void color(NamedTextColor color);
    void prefix(Component prefix);
    void setOption(Option option, OptionStatus status);
}
