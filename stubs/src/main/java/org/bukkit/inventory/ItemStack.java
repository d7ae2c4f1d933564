// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.inventory;

import java.io.*;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.CraftMetaItem;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = Objects.requireNonNull(type, "type"); this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : CraftMetaItem.create(type); }
    /**
     * This stub always returns true, unlike Bukkit, which returns false when the meta does not fit
     * the type.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }
    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? Map.of() : meta.getEnchants(); }
    public void addUnsafeEnchantment(Enchantment e, int level) {
        ItemMeta m = getItemMeta();
        if (m != null) { m.addEnchant(e, level, true); meta = m; }
    }
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(getItemMeta(), o.getItemMeta());
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }
    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    public Map<String, Object> serialize() {
        Map<String, Object> m = new HashMap<>();
        m.put("type", type.name());
        m.put("amount", amount);
        if (meta != null) m.put("meta", ((CraftMetaItem) meta).toMap());
        return m;
    }
    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> m) {
        ItemStack s = new ItemStack(Material.valueOf((String) m.get("type")), (Integer) m.get("amount"));
        if (m.get("meta") instanceof Map<?, ?> mm) s.meta = CraftMetaItem.fromMap(s.type, (Map<String, Object>) mm);
        return s;
    }
    /**
     * These bytes come from Bukkit object streams, unlike Paper's NBT-based format.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream o = new BukkitObjectOutputStream(bos)) { o.writeObject(this); } catch (IOException e) { throw new UncheckedIOException(e); }
        return bos.toByteArray();
    }
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) { return (ItemStack) in.readObject(); }
        catch (IOException | ClassNotFoundException e) { throw new IllegalArgumentException("Bad item bytes", e); }
    }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
