// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.inventory;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

// Slots hold live stacks (getItem returns the stored stack); setItem stores a copy; empty slots are null.
public class CraftInventory implements Inventory {
    protected final ItemStack[] items;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();
    private volatile InventoryHolder holder;
    private final String title;
    private final InventoryType type;

    public CraftInventory(InventoryHolder holder, int size, String title, InventoryType type) {
        this.holder = holder; this.items = new ItemStack[size]; this.title = title; this.type = type;
    }
    public void setHolder(InventoryHolder h) { holder = h; }
    public String getTitle() { return title; }
    public InventoryType getType() { return type; }
    protected int storageSize() { return items.length; }

    @Override public int getSize() { return items.length; }
    @Override public synchronized ItemStack getItem(int slot) { return items[slot]; }
    @Override public synchronized void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item.clone(); }
    @Override public synchronized ItemStack[] getContents() { return items.clone(); }
    @Override public synchronized void setContents(ItemStack[] in) {
        if (in.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + in.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < in.length ? in[i] : null);
    }
    @Override public synchronized ItemStack[] getStorageContents() { return Arrays.copyOf(items, storageSize()); }
    @Override public synchronized void setStorageContents(ItemStack[] in) {
        if (in.length > storageSize()) throw new IllegalArgumentException("Invalid inventory size (" + in.length + "); expected " + storageSize() + " or less");
        for (int i = 0; i < storageSize(); i++) setItem(i, i < in.length ? in[i] : null);
    }
    @Override public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < add.length; n++) {
            ItemStack s = add[n];
            if (s == null || s.getType().isAir()) continue;
            int amount = s.getAmount(), max = Math.min(s.getMaxStackSize(), 64);
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack cur = items[i];
                if (cur != null && cur.isSimilar(s) && cur.getAmount() < max) {
                    int move = Math.min(amount, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + move);
                    amount -= move;
                }
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (items[i] != null) continue;
                ItemStack put = s.clone();
                put.setAmount(Math.min(amount, max));
                items[i] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) { ItemStack rest = s.clone(); rest.setAmount(amount); left.put(n, rest); }
        }
        return left;
    }
    @Override public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i;
        return -1;
    }
    @Override public synchronized void clear() { Arrays.fill(items, null); }
    @Override public List<HumanEntity> getViewers() { return viewers; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Location getLocation() {
        InventoryHolder h = holder;
        return h instanceof BlockState b ? b.getLocation() : h instanceof Entity e ? e.getLocation() : null;
    }
    /**
     * Iterates a copy of the slot array, so later slot changes are not seen, unlike the server's
     * iterator, which reads the inventory as it goes.
     */
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
