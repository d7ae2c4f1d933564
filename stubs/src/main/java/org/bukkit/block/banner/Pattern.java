// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.block.banner;

import org.bukkit.DyeColor;

public class Pattern {
    private final DyeColor color;
    private final PatternType pattern;
    public Pattern(DyeColor color, PatternType pattern) { this.color = color; this.pattern = pattern; }
    public DyeColor getColor() { return color; }
    public PatternType getPattern() { return pattern; }
}
