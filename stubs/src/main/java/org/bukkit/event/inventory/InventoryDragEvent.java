// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;
    public InventoryDragEvent(HumanEntity who, InventoryView view, Set<Integer> rawSlots) { super(who, view); this.rawSlots = rawSlots; }
    public Set<Integer> getRawSlots() { return rawSlots; }
}
