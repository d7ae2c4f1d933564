// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {}
