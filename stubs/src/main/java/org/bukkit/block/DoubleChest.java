// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final DoubleChestInventory inventory;
    public DoubleChest(DoubleChestInventory inventory) { this.inventory = inventory; }
    @Override public Inventory getInventory() { return inventory; }
    public InventoryHolder getLeftSide() { return inventory.getLeftSide().getHolder(); }
    public InventoryHolder getRightSide() { return inventory.getRightSide().getHolder(); }
}
