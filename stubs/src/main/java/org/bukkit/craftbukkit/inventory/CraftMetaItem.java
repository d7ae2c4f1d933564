// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.inventory;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.*;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class CraftMetaItem implements ItemMeta, Cloneable {
    String displayName;
    List<String> lore;
    LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    Data data = new Data();

    public static ItemMeta create(Material m) {
        // Only heads, books and rockets get their own meta class here; every other non-air type
        // gets the plain class, unlike the server.
        return switch (m.name()) {
            case "AIR" -> null;
            case "PLAYER_HEAD" -> new Skull();
            case "WRITABLE_BOOK", "WRITTEN_BOOK" -> new Book();
            case "FIREWORK_ROCKET" -> new Firework();
            default -> new CraftMetaItem();
        };
    }
    public Map<String, Object> toMap() {
        Map<String, Object> m = new HashMap<>();
        m.put("meta", getClass().getSimpleName());
        if (displayName != null) m.put("display-name", displayName);
        if (lore != null) m.put("lore", new ArrayList<>(lore));
        Map<String, Object> en = new LinkedHashMap<>();
        enchants.forEach((e, l) -> en.put(e.getKey().getKey(), l));
        if (!en.isEmpty()) m.put("enchants", en);
        if (!flags.isEmpty()) { List<String> f = new ArrayList<>(); flags.forEach(x -> f.add(x.name())); m.put("flags", f); }
        if (!data.map.isEmpty()) m.put("pdc", new HashMap<>(data.map));
        return m;
    }
    @SuppressWarnings("unchecked")
    public static ItemMeta fromMap(Material type, Map<String, Object> m) {
        CraftMetaItem meta = (CraftMetaItem) create(type);
        if (meta == null || m == null) return meta;
        meta.displayName = (String) m.get("display-name");
        meta.setLore((List<String>) m.get("lore"));
        Map<String, Object> en = (Map<String, Object>) m.getOrDefault("enchants", Map.of());
        for (Enchantment e : Enchantment.values()) if (en.get(e.getKey().getKey()) instanceof Integer l) meta.enchants.put(e, l);
        for (String f : (List<String>) m.getOrDefault("flags", List.of())) meta.flags.add(ItemFlag.valueOf(f));
        meta.data.map.putAll((Map<String, Object>) m.getOrDefault("pdc", Map.of()));
        meta.read(m);
        return meta;
    }
    void read(Map<String, Object> m) {}

    static String legacy(Component c) { return LegacyComponentSerializer.legacySection().serialize(c); }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }
    @Override public boolean addEnchant(Enchantment e, int level, boolean ignore) {
        // Without ignore, any level up to 10 is accepted here; the server allows only the
        // enchantment's own start-to-max range.
        if (!ignore && level > 10) return false;
        return !Objects.equals(enchants.put(e, level), level);
    }
    @Override public void addItemFlags(ItemFlag... f) { flags.addAll(Arrays.asList(f)); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public CraftMetaItem clone() {
        try {
            CraftMetaItem c = (CraftMetaItem) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = EnumSet.copyOf(flags);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    List<Object> fields() { return Arrays.asList(getClass(), displayName, lore, enchants, flags, data.map); }
    @Override public boolean equals(Object o) { return o instanceof CraftMetaItem m && fields().equals(m.fields()); }
    @Override public int hashCode() { return fields().hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + fields().subList(1, fields().size()); }

    public static class Data implements PersistentDataContainer {
        final TreeMap<String, Object> map = new TreeMap<>();
        Data copy() { Data d = new Data(); d.map.putAll(map); return d; }
        /**
         * Stores the complex value as is, without the toPrimitive conversion the server applies.
         */
        @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { map.put(key.asString(), value); }
        @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = map.get(key.asString());
            // A stored value of another type gives null here; the server throws instead.
            return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
        }
        @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    }

    public static class Skull extends CraftMetaItem implements SkullMeta {
        UUID owner;
        com.destroystokyo.paper.profile.PlayerProfile profile;
        @Override public OfflinePlayer getOwningPlayer() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }
        @Override public boolean setOwningPlayer(OfflinePlayer p) { owner = p == null ? null : p.getUniqueId(); return true; }
        @Override public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() { return profile; }
        @Override public void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile p) { profile = p; owner = p == null ? null : p.getId(); }
        @Override List<Object> fields() { List<Object> l = new ArrayList<>(super.fields()); l.add(owner); return l; }
        @Override public Map<String, Object> toMap() { Map<String, Object> m = super.toMap(); if (owner != null) m.put("skull-owner", owner.toString()); return m; }
        @Override void read(Map<String, Object> m) { if (m.get("skull-owner") instanceof String o) owner = UUID.fromString(o); }
    }

    public static class Book extends CraftMetaItem implements BookMeta {
        String title, author;
        ArrayList<String> pages = new ArrayList<>();
        @Override public BookMeta title(Component t) { title = t == null ? null : legacy(t); return this; }
        @Override public BookMeta author(Component a) { author = a == null ? null : legacy(a); return this; }
        @Override public void addPages(Component... p) { for (Component c : p) pages.add(legacy(c)); }
        @Override public List<String> getPages() { return Collections.unmodifiableList(pages); }
        @Override public Book clone() { Book b = (Book) super.clone(); b.pages = new ArrayList<>(pages); return b; }
        @Override List<Object> fields() { List<Object> l = new ArrayList<>(super.fields()); l.addAll(Arrays.asList(title, author, pages)); return l; }
        @Override public Map<String, Object> toMap() {
            Map<String, Object> m = super.toMap();
            if (title != null) m.put("title", title);
            if (author != null) m.put("author", author);
            m.put("pages", new ArrayList<>(pages));
            return m;
        }
        @SuppressWarnings("unchecked")
        @Override void read(Map<String, Object> m) {
            title = (String) m.get("title"); author = (String) m.get("author");
            pages = new ArrayList<>((List<String>) m.getOrDefault("pages", List.of()));
        }
    }

    public static class Firework extends CraftMetaItem implements FireworkMeta {
        int power = 1;
        /**
         * No range check here; the server rejects power below 0 or above 255.
         */
        @Override public void setPower(int p) { power = p; }
        @Override List<Object> fields() { List<Object> l = new ArrayList<>(super.fields()); l.add(power); return l; }
        @Override public Map<String, Object> toMap() { Map<String, Object> m = super.toMap(); m.put("power", power); return m; }
        @Override void read(Map<String, Object> m) { if (m.get("power") instanceof Integer p) power = p; }
    }
}
