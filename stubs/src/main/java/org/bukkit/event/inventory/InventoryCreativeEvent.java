// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryCreativeEvent extends InventoryClickEvent {
    public InventoryCreativeEvent(HumanEntity who, InventoryView view, int rawSlot, ItemStack newItem) { super(who, view, rawSlot, ClickType.CREATIVE, InventoryAction.PLACE_ALL); cursor = newItem; }
}
