// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

public enum DyeColor { WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK }
