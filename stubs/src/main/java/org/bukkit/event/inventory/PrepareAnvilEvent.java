// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends InventoryEvent {
    private ItemStack result;
    public PrepareAnvilEvent(AnvilView view, ItemStack result) { super(view); this.result = result; }
    public AnvilView getView() { return (AnvilView) transaction; }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
