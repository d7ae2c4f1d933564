// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

// Slots 0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand.
public class CraftInventoryPlayer extends CraftInventory implements PlayerInventory {
    private volatile int held;

    public CraftInventoryPlayer(InventoryHolder holder) { super(holder, 41, "Inventory", InventoryType.PLAYER); }
    @Override protected int storageSize() { return 36; }
    private ItemStack orAir(ItemStack s) { return s != null ? s : new ItemStack(Material.AIR); }

    @Override public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public void setBoots(ItemStack item) { setItem(36, item); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public void setLeggings(ItemStack item) { setItem(37, item); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public void setChestplate(ItemStack item) { setItem(38, item); }
    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public void setHelmet(ItemStack item) { setItem(39, item); }
    @Override public synchronized ItemStack[] getArmorContents() { return new ItemStack[]{items[36], items[37], items[38], items[39]}; }
    @Override public synchronized void setArmorContents(ItemStack[] a) {
        if (a == null) a = new ItemStack[4]; // null clears the armour slots
        if (a.length > 4) throw new IllegalArgumentException("Invalid inventory size (" + a.length + "); expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(36 + i, i < a.length ? a[i] : null);
    }
    @Override public int getHeldItemSlot() { return held; }
    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
