// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory destination;
    private final ItemStack item;
    private boolean cancelled;
    public InventoryMoveItemEvent(ItemStack item, Inventory destination) { this.item = item; this.destination = destination; }
    public ItemStack getItem() { return item; }
    public Inventory getDestination() { return destination; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
