// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftHumanEntity extends CraftLivingEntity implements HumanEntity {
    private final CraftInventory enderChest = new CraftInventory(null, 27, "Ender Chest", InventoryType.ENDER_CHEST);
    private final CraftInventoryView ownView = new CraftInventoryView(this, new CraftInventory(null, 5, "Crafting", null));
    private volatile CraftInventoryView openView;
    private volatile ItemStack cursor;
    protected volatile GameMode gameMode = GameMode.SURVIVAL;

    protected CraftHumanEntity(UUID id, EntityType type, Location location) { super(id, type, location); }

    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    /**
     * Always false, unlike the server, which reports true while the player lies in a bed.
     */
    @Override public boolean isSleeping() { return false; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public InventoryView getOpenInventory() { CraftInventoryView v = openView; return v != null ? v : ownView; }
    @Override public InventoryView openInventory(Inventory inv) {
        CraftInventoryView view = CraftInventoryView.of(this, (CraftInventory) inv);
        InventoryOpenEvent e = new InventoryOpenEvent(this, view);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        if (openView != null) closeInventory();
        openView = view;
        ((CraftInventory) inv).getViewers().add(this);
        opened(view);
        return view;
    }
    protected void opened(CraftInventoryView view) {}
    @Override public void closeInventory() {
        CraftInventoryView v = openView;
        if (v == null) return;
        openView = null;
        v.getTopInventory().getViewers().remove(this);
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, v));
    }
    @Override public ItemStack getItemOnCursor() { ItemStack c = cursor; return c != null ? c : new ItemStack(org.bukkit.Material.AIR); }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null ? null : item.clone(); }
}
