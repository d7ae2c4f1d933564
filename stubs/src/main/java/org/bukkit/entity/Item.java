// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setPickupDelay(int ticks);
    void setCanMobPickup(boolean on);
    void setCanPlayerPickup(boolean on);
}
