// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private final HumanEntity player;
    public InventoryCloseEvent(HumanEntity player, InventoryView view) { super(view); this.player = player; }
    public HumanEntity getPlayer() { return player; }
}
