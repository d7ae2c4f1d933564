// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.inventory.meta;

public interface FireworkMeta extends ItemMeta {
    void setPower(int power);
}
