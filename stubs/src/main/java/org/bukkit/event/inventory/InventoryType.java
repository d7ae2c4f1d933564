// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), ENDER_CHEST(27), PLAYER(41), ANVIL(3);
    private final int size;
    InventoryType(int size) { this.size = size; }
    public int getDefaultSize() { return size; }
}
