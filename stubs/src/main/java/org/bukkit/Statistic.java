// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

public enum Statistic { DEATHS, MINE_BLOCK, MOB_KILLS, PLAYER_KILLS, PLAY_ONE_MINUTE }
