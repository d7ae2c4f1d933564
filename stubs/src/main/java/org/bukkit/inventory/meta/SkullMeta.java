// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    OfflinePlayer getOwningPlayer();
    boolean setOwningPlayer(OfflinePlayer owner);
    com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile();
    void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile profile);
}
