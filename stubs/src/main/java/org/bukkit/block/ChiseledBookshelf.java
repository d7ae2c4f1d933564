// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface ChiseledBookshelf extends TileState, InventoryHolder {
    /** The state's contents; in this stand-in, the block's live contents. */
    Inventory getSnapshotInventory();
}
