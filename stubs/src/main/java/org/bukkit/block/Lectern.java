// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Lectern extends TileState, InventoryHolder {
    /** The contents that update() writes to the block. */
    Inventory getSnapshotInventory();
}
