// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory, EntityEquipment {
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
