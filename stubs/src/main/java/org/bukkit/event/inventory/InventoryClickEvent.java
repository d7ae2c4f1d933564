// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    protected ItemStack cursor;
    public InventoryClickEvent(HumanEntity who, InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(who, view); this.rawSlot = rawSlot; this.click = click; this.action = action;
    }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    /**
     * Stays null except for creative clicks, unlike Bukkit, which returns the view's cursor item.
     */
    public ItemStack getCursor() { return cursor; }
    public ItemStack getCurrentItem() {
        Inventory top = getInventory(), bottom = transaction.getBottomInventory();
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top.getItem(rawSlot);
        int s = rawSlot - top.getSize();
        // Below the top inventory come the player's 27 storage slots (9..35), then the hotbar (0..8).
        return bottom == null || s >= 36 ? null : bottom.getItem(s < 27 ? s + 9 : s - 27);
    }
}
