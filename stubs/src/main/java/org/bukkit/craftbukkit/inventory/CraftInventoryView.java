// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.view.AnvilView;

public class CraftInventoryView implements InventoryView {
    private final HumanEntity player;
    private final CraftInventory top;

    public CraftInventoryView(HumanEntity player, CraftInventory top) { this.player = player; this.top = top; }
    public static CraftInventoryView of(HumanEntity player, CraftInventory top) {
        return top.getType() == InventoryType.ANVIL ? new Anvil(player, top) : new CraftInventoryView(player, top);
    }
    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    public String getTitle() { return top.getTitle(); }

    public static class Anvil extends CraftInventoryView implements AnvilView {
        private volatile String renameText;
        private volatile int repairCost;
        Anvil(HumanEntity player, CraftInventory top) { super(player, top); }
        @Override public String getRenameText() { return renameText; }
        public void setRenameText(String text) { renameText = text; }
        @Override public void setRepairCost(int cost) { repairCost = cost; }
        public int getRepairCost() { return repairCost; }
    }
}
