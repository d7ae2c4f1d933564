package com.cyririo.sync;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputFilter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Named kit storage + the always-available "admin" fallback. Kits are stored in
 * the plugin's {@code kits.yml} as Base64-encoded ItemStack lists.
 *
 * <p>Kit saves and deletions broadcast via {@link NetworkManager#publishAdminState} so other servers
 * pick up new / deleted kits automatically (the {@code kit_save} / {@code kit_delete}
 * message types).</p>
 */
public final class KitManager {

    private final NovaSyncPlugin plugin;
    private final File kitsFile;
    private final Map<String, ItemStack[]> customKits = new HashMap<>();
    private final Map<String, Double> kitPrices = new HashMap<>();

    public static final String ADMIN_KIT = "admin";

    /**
     * Classes a serialized kit is made of: BukkitObjectOutputStream writes every
     * ConfigurationSerializable as a Wrapper around a Guava map of plain JDK values.
     */
    private static final ObjectInputFilter KIT_CLASS_FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;com.google.common.collect.*;org.bukkit.util.io.Wrapper;!*");

    public KitManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        this.kitsFile = new File(plugin.getDataFolder(), "kits.yml");
        loadKits();
    }

    /** Give the named kit (case-insensitive) to the target player. Returns true if found. */
    public boolean giveKit(Player target, String kitName) {
        if (target == null || kitName == null) return false;
        String name = kitName.toLowerCase(Locale.ROOT);
        ItemStack[] items;
        if (ADMIN_KIT.equals(name)) {
            // The admin kit is rebuilt on every call, so its enchantments are looked up fresh each
            // time and it is never stored or persisted.
            items = buildAdminKit();
        } else {
            items = customKits.get(name);
            if (items == null) return false;
        }
        for (ItemStack it : items) {
            if (it == null || it.getType().isAir()) continue;
            // Cloning keeps the stored kit from being changed by whatever the inventory does with
            // the stack it receives.
            ItemStack copy = it.clone();
            // addItem places items in any free slot, so armor and offhand entries of a saved kit
            // land in general storage, not in their original equipment slots.
            Map<Integer, ItemStack> leftover = target.getInventory().addItem(copy);
            // Drop any overflow at the player's feet so nothing is lost
            for (ItemStack l : leftover.values()) {
                if (l == null || l.getType().isAir()) continue;
                target.getWorld().dropItemNaturally(target.getLocation(), l);
            }
        }
        // Pushes the changed inventory to the client after all items and drops are handled, once
        // per kit rather than once per item.
        target.updateInventory();
        plugin.getLogger().info("[KitManager] Gave kit '" + name + "' to " + target.getName());
        return true;
    }

    /** Save the player's current inventory + armor + offhand as a named kit. Returns true on success. */
    public boolean saveKit(Player source, String kitName) {
        if (source == null || kitName == null || kitName.isEmpty()) return false;
        String name = kitName.toLowerCase(Locale.ROOT);
        if (ADMIN_KIT.equals(name)) return false; // can't overwrite built-in

        // Snapshot: hotbar/storage contents + armor + offhand
        ItemStack[] main = source.getInventory().getStorageContents();
        ItemStack[] armor = source.getInventory().getArmorContents();
        ItemStack offhand = source.getInventory().getItemInOffHand();

        // Concatenate everything we want the kit to reproduce. Order: main, armor, offhand (last).
        ItemStack[] combined = new ItemStack[main.length + armor.length + 1];
        System.arraycopy(main, 0, combined, 0, main.length);
        System.arraycopy(armor, 0, combined, main.length, armor.length);
        combined[combined.length - 1] = offhand;
        for (int i = 0; i < combined.length; i++) {
            if (combined[i] != null) combined[i] = combined[i].clone();
        }

        // The stored array holds copies of the stacks returned by the inventory getters;
        // giveKit clones each item before handing it out.
        customKits.put(name, combined);
        persist();
        plugin.getLogger().info("[KitManager] " + source.getName() + " saved kit '" + name
                + "' (" + countNonAir(combined) + " items)");
        publishKitSave(name, combined);
        return true;
    }

    /** Delete a custom kit. Cannot delete 'admin'. Returns true if removed. */
    public boolean deleteKit(String kitName) {
        if (kitName == null) return false;
        String name = kitName.toLowerCase(Locale.ROOT);
        if (ADMIN_KIT.equals(name)) return false;
        if (customKits.remove(name) == null) return false;
        // The price goes together with the kit, so re-creating a kit with the same name starts out
        // free.
        kitPrices.remove(name);
        persist();
        plugin.getLogger().info("[KitManager] Deleted kit '" + name + "'");
        publishKitDelete(name);
        return true;
    }

    // ---- Kit prices ----------------------------------------------------

    /** Returns the configured price for {@code kitName}, or 0 if free / unknown. */
    public double getKitPrice(String kitName) {
        if (kitName == null) return 0;
        return kitPrices.getOrDefault(kitName.toLowerCase(Locale.ROOT), 0.0);
    }

    /**
     * Set the cost of getting / buying {@code kitName}. {@code 0} (or negative) makes
     * it free. Returns false if the kit doesn't exist. Persists to {@code kits.yml}.
     */
    public boolean setKitPrice(String kitName, double price) {
        if (kitName == null || kitName.isEmpty()) return false;
        String name = kitName.toLowerCase(Locale.ROOT);
        // A price can only be set on an existing kit, including "admin", whose price is persisted
        // even though the kit itself never is.
        if (!hasKit(name)) return false;
        if (price <= 0) kitPrices.remove(name);
        else kitPrices.put(name, price);
        persist();
        return true;
    }

    /** Returns true if the kit exists locally (built-in "admin" or a stored custom kit). */
    public boolean hasKit(String kitName) {
        if (kitName == null) return false;
        String name = kitName.toLowerCase(Locale.ROOT);
        return ADMIN_KIT.equals(name) || customKits.containsKey(name);
    }

    /** Snapshot of every kit's price. */
    public Map<String, Double> getAllKitPrices() {
        return new HashMap<>(kitPrices);
    }

    /** Apply a remote {@code kit_save} — stored under the sender-provided name. */
    public void applyRemoteKitSave(String kitName, String base64Items) {
        if (kitName == null || kitName.isEmpty() || base64Items == null || base64Items.isEmpty()) return;
        String name = kitName.toLowerCase(Locale.ROOT);
        // The remote save is not re-published, so applying it cannot echo back over the bus.
        if (ADMIN_KIT.equals(name)) return; // built-in is server-local
        ItemStack[] items = deserialize(base64Items);
        if (items == null) {
            plugin.getLogger().warning("[KitManager] Failed to deserialize remote kit '" + name + "'");
            return;
        }
        // Only the items are replaced; an existing local price for this name is kept.
        customKits.put(name, items);
        persist();
        plugin.getLogger().info("[KitManager] Applied remote kit_save '" + name
                + "' (" + countNonAir(items) + " items)");
    }

    /**
     * Save a kit built directly from a list of item stacks. Replaces (or creates)
     * the kit under {@code kitName}, persists to {@code kits.yml}, and
     * cross-publishes it to other servers via the {@code kit_save} bus message.
     * Returns false if the name is reserved ({@code "admin"}) or empty.
     */
    public boolean saveKitFromItems(String kitName, ItemStack[] items) {
        if (kitName == null || kitName.isEmpty() || items == null) return false;
        String name = kitName.toLowerCase(Locale.ROOT);
        if (ADMIN_KIT.equals(name)) return false;
        // The caller's array is stored as-is, so later changes the caller makes to it show up in
        // the kit.
        customKits.put(name, items);
        persist();
        publishKitSave(name, items);
        return true;
    }

    /** Apply a remote {@code kit_delete}. */
    public void applyRemoteKitDelete(String kitName) {
        if (kitName == null) return;
        String name = kitName.toLowerCase(Locale.ROOT);
        if (ADMIN_KIT.equals(name)) return; // built-in can't be deleted anyway
        // Unlike deleteKit, the local price entry is left in place here.
        if (customKits.remove(name) != null) {
            persist();
            plugin.getLogger().info("[KitManager] Applied remote kit_delete '" + name + "'");
        }
    }

    /** Publish every loaded custom kit to other servers. */
    public void publishAllKits() {
        for (Map.Entry<String, ItemStack[]> entry : customKits.entrySet()) {
            publishKitSave(entry.getKey(), entry.getValue());
        }
    }

    private void publishKitSave(String name, ItemStack[] items) {
        try {
            NetworkManager nm = plugin.getNetworkManager();
            if (nm == null || !nm.isEnabled()) return;
            String b64 = serialize(items);
            if (b64 == null) return;
            // An empty payload for delete and Base64 items for save; failures are only logged so a
            // bus problem never undoes the local change, which is already persisted.
            nm.publishAdminState("kit_save", "set", null, name, b64);
        } catch (Throwable t) {
            plugin.getLogger().warning("[KitManager] publishKitSave failed: " + t.getMessage());
        }
    }

    private void publishKitDelete(String name) {
        try {
            NetworkManager nm = plugin.getNetworkManager();
            if (nm == null || !nm.isEnabled()) return;
            nm.publishAdminState("kit_delete", "set", null, name, "");
        } catch (Throwable t) {
            plugin.getLogger().warning("[KitManager] publishKitDelete failed: " + t.getMessage());
        }
    }

    /** Returns a sorted list of kit names: 'admin' first, then alphabetical custom kits. */
    public List<String> listKits() {
        List<String> out = new ArrayList<>();
        out.add(ADMIN_KIT);
        List<String> custom = new ArrayList<>(customKits.keySet());
        // Natural string order on the lowercased names; "admin" is always first and never appears
        // twice, because no custom kit can be stored under that name.
        Collections.sort(custom);
        out.addAll(custom);
        return out;
    }

    /**
     * Returns a human-readable list of items that would be given by {@code kitName},
     * one entry per item stack (e.g. {@code "diamond sword [sharpness V, unbreaking III, mending]"}).
     * Empty slots are skipped. Returns null if the kit isn't found.
     */
    public List<String> inspectKit(String kitName) {
        if (kitName == null) return null;
        String name = kitName.toLowerCase(Locale.ROOT);
        ItemStack[] items;
        if (ADMIN_KIT.equals(name)) items = buildAdminKit();
        else items = customKits.get(name);
        if (items == null) return null;
        List<String> out = new ArrayList<>();
        for (ItemStack it : items) {
            if (it == null || it.getType().isAir()) continue;
            StringBuilder line = new StringBuilder();
            if (it.getAmount() > 1) line.append(it.getAmount()).append("× ");
            String mat = it.getType().name().replace('_', ' ').toLowerCase(Locale.ROOT);
            line.append(mat);
            try {
                Map<Enchantment, Integer> enchants = it.getEnchantments();
                if (!enchants.isEmpty()) {
                    line.append(" [");
                    boolean first = true;
                    for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
                        if (!first) line.append(", ");
                        first = false;
                        // Use the enchantment's key string (e.g. "sharpness") + the level,
                        // formatted with a Roman numeral for levels above 1.
                        String ekey = e.getKey().getKey().getKey().replace('_', ' ');
                        line.append(ekey);
                        if (e.getValue() > 1) line.append(" ").append(toRoman(e.getValue()));
                    }
                    line.append("]");
                }
            } catch (Throwable ignored) {}
            out.add(line.toString());
        }
        return out;
    }

    /** Roman-numeral formatter for enchantment levels 1..X. Falls back to digits beyond X. */
    private static String toRoman(int n) {
        switch (n) {
            case 1: return "I";
            case 2: return "II";
            case 3: return "III";
            case 4: return "IV";
            case 5: return "V";
            case 6: return "VI";
            case 7: return "VII";
            case 8: return "VIII";
            case 9: return "IX";
            case 10: return "X";
            // Levels above 10 are shown as digits, for example 15 gives "15".
            default: return String.valueOf(n);
        }
    }

    /** Returns the number of non-air items in a kit; -1 if kit not found. */
    public int countItems(String kitName) {
        if (kitName == null) return -1;
        String name = kitName.toLowerCase(Locale.ROOT);
        if (ADMIN_KIT.equals(name)) return countNonAir(buildAdminKit());
        ItemStack[] items = customKits.get(name);
        return items != null ? countNonAir(items) : -1;
    }

    private ItemStack[] buildAdminKit() {
        List<ItemStack> items = new ArrayList<>(40);

        // Armor (netherite, all enchanted)
        items.add(enchant(new ItemStack(Material.NETHERITE_HELMET),
                e("protection", 4), e("unbreaking", 3), e("mending", 1),
                e("aqua_affinity", 1), e("respiration", 3), e("thorns", 3)));
        items.add(enchant(new ItemStack(Material.NETHERITE_CHESTPLATE),
                e("protection", 4), e("unbreaking", 3), e("mending", 1),
                e("thorns", 3)));
        items.add(enchant(new ItemStack(Material.NETHERITE_LEGGINGS),
                e("protection", 4), e("unbreaking", 3), e("mending", 1),
                e("swift_sneak", 3)));
        items.add(enchant(new ItemStack(Material.NETHERITE_BOOTS),
                e("protection", 4), e("unbreaking", 3), e("mending", 1),
                e("feather_falling", 4), e("depth_strider", 3), e("soul_speed", 3)));
        items.add(enchant(new ItemStack(Material.ELYTRA),
                e("unbreaking", 3), e("mending", 1)));

        // Weapons + tools (netherite, enchanted)
        items.add(enchant(new ItemStack(Material.NETHERITE_SWORD),
                e("sharpness", 5), e("looting", 3), e("unbreaking", 3), e("mending", 1),
                e("fire_aspect", 2), e("sweeping_edge", 3)));
        items.add(enchant(new ItemStack(Material.NETHERITE_AXE),
                e("sharpness", 5), e("unbreaking", 3), e("mending", 1),
                e("efficiency", 5)));
        items.add(enchant(new ItemStack(Material.BOW),
                e("power", 5), e("punch", 2), e("flame", 1), e("unbreaking", 3), e("infinity", 1)));
        items.add(new ItemStack(Material.ARROW, 64));
        items.add(enchant(new ItemStack(Material.SHIELD),
                e("unbreaking", 3), e("mending", 1)));
        items.add(enchant(new ItemStack(Material.NETHERITE_PICKAXE),
                e("efficiency", 5), e("unbreaking", 3), e("mending", 1),
                e("fortune", 3)));
        items.add(enchant(new ItemStack(Material.NETHERITE_SHOVEL),
                e("efficiency", 5), e("unbreaking", 3), e("mending", 1),
                e("fortune", 3)));
        items.add(enchant(new ItemStack(Material.NETHERITE_HOE),
                e("efficiency", 5), e("unbreaking", 3), e("mending", 1),
                e("fortune", 3)));

        // Elytra-flight consumables
        items.add(buildFirework(3, 64));

        // Misc
        items.add(new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 16));
        items.add(new ItemStack(Material.GOLDEN_APPLE, 64));
        items.add(new ItemStack(Material.TOTEM_OF_UNDYING, 2));
        items.add(new ItemStack(Material.ENDER_PEARL, 16));
        items.add(new ItemStack(Material.EXPERIENCE_BOTTLE, 64));

        return items.toArray(new ItemStack[0]);
    }

    /** Build a firework rocket of the given flight duration. */
    private static ItemStack buildFirework(int flightDuration, int amount) {
        ItemStack rocket = new ItemStack(Material.FIREWORK_ROCKET, amount);
        try {
            FireworkMeta meta = (FireworkMeta) rocket.getItemMeta();
            if (meta != null) {
                // Power is the flight-duration value, 3 for these rockets; a meta failure still
                // returns plain rockets of the requested amount.
                meta.setPower(flightDuration);
                rocket.setItemMeta(meta);
            }
        } catch (Throwable ignored) {}
        return rocket;
    }

    private ItemStack enchant(ItemStack stack, EnchantEntry... entries) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        for (EnchantEntry entry : entries) {
            // All admin-kit enchantments are in the minecraft namespace; a key the registry does
            // not have is logged and skipped, so the item is still given with the rest of its
            // enchantments.
            NamespacedKey key = NamespacedKey.minecraft(entry.key);
            Enchantment ench = null;
            try {
                ench = RegistryAccess.registryAccess()
                        .getRegistry(RegistryKey.ENCHANTMENT)
                        .get(key);
            } catch (Throwable ignored) {}
            if (ench == null) {
                plugin.getLogger().warning("[KitManager] unknown enchantment 'minecraft:" + entry.key + "' — skipped");
                continue;
            }
            // The true flag ignores level caps and conflicts, which the admin kit relies on (for
            // example thorns on the helmet, fortune on the shovel and hoe).
            meta.addEnchant(ench, entry.level, true);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    private record EnchantEntry(String key, int level) {}
    private static EnchantEntry e(String key, int level) { return new EnchantEntry(key, level); }

    // ---- Persistence ---------------------------------------------------

    private void loadKits() {
        // Clearing first makes loadKits a full replace of in-memory state, not a merge with what
        // was already there.
        customKits.clear();
        kitPrices.clear();
        if (!kitsFile.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(kitsFile);
        // Reserved top-level key holds the price table — flat name → price map.
        ConfigurationSection priceSec = yaml.getConfigurationSection("__prices");
        if (priceSec != null) {
            for (String name : priceSec.getKeys(false)) {
                double p = priceSec.getDouble(name, 0);
                // Non-positive prices are not kept, matching setKitPrice, so an absent entry
                // always means free.
                if (p > 0) kitPrices.put(name.toLowerCase(Locale.ROOT), p);
            }
        }
        // Every other top-level key is treated as a kit name, which is why "__prices" is reserved
        // and skipped; a kit literally named "__prices" would collide with the price table.
        for (String name : yaml.getKeys(false)) {
            if ("__prices".equals(name)) continue;
            String base64 = yaml.getString(name);
            if (base64 == null || base64.isEmpty()) continue;
            ItemStack[] items = deserialize(base64);
            // Kits that fail to decode are dropped silently here, and the next persist rewrites
            // kits.yml without them.
            if (items != null) customKits.put(name.toLowerCase(Locale.ROOT), items);
        }
        plugin.getLogger().info("[KitManager] Loaded " + customKits.size() + " custom kit(s)"
                + (kitPrices.isEmpty() ? "" : " + " + kitPrices.size() + " price(s)"));
    }

    private void persist() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            // A fresh YamlConfiguration is built each time, so the file always mirrors customKits
            // and kitPrices exactly; anything else in kits.yml is lost on the next save.
            YamlConfiguration yaml = new YamlConfiguration();
            for (Map.Entry<String, ItemStack[]> e : customKits.entrySet()) {
                String b64 = serialize(e.getValue());
                if (b64 != null) yaml.set(e.getKey(), b64);
            }
            for (Map.Entry<String, Double> e : kitPrices.entrySet()) {
                // Prices go under the reserved "__prices" section; loadKits reads them back from
                // there and excludes that key from the kit names.
                yaml.set("__prices." + e.getKey(), e.getValue());
            }
            yaml.save(kitsFile);
        } catch (Throwable t) {
            plugin.getLogger().warning("[KitManager] Failed to persist kits.yml: " + t.getMessage());
        }
    }

    // ---- Serialization helpers (BukkitObjectStream + Base64) -----------

    private static String serialize(ItemStack[] items) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             BukkitObjectOutputStream oos = new BukkitObjectOutputStream(baos)) {
            // The length prefix lets deserialize size its array exactly, including null and air
            // slots, so slot positions (main, armor, offhand) survive a save/load round trip.
            oos.writeInt(items.length);
            for (ItemStack it : items) oos.writeObject(it);
            oos.flush();
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Throwable t) {
            // Any failure yields null; callers skip the kit in persist and skip publishing, so a
            // kit that cannot be serialized stays in memory but is not written or broadcast.
            return null;
        }
    }

    private static ItemStack[] deserialize(String base64) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(base64));
             BukkitObjectInputStream ois = new BukkitObjectInputStream(bais)) {
            // Applied before any readObject so every class in the stream is checked against
            // KIT_CLASS_FILTER; a class outside the allow list makes readObject throw, and the
            // catch below turns that into a null result for the whole kit.
            ois.setObjectInputFilter(KIT_CLASS_FILTER);
            int len = ois.readInt();
            // len comes straight from the stream, so a negative value throws here and the whole
            // kit is rejected; there is no upper bound, so a large count allocates the array
            // before any element is read.
            ItemStack[] out = new ItemStack[len];
            for (int i = 0; i < len; i++) {
                // The cast is unchecked against the filter alone: a stream holding a non-ItemStack
                // object throws ClassCastException, which is caught and the whole kit is discarded
                // rather than partly loaded.
                out[i] = (ItemStack) ois.readObject();
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    private static int countNonAir(ItemStack[] items) {
        int n = 0;
        for (ItemStack it : items) {
            if (it != null && !it.getType().isAir()) n++;
        }
        return n;
    }
}
