// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.advancement;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {}
