// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.block;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.*;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftMetaItem;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

// A block's state: its data is a snapshot written back by update(); tile contents (sign text, inventories, ...) are live.
public class CraftBlockState implements BlockState {
    // What a tile block keeps beyond its block data.
    public static final class Tile {
        final String[][] lines = {{"", "", "", ""}, {"", "", "", ""}};
        final boolean[] glowing = new boolean[2];
        CraftInventory inventory;
        DyeColor baseColor = DyeColor.WHITE;
        List<Pattern> patterns = new ArrayList<>();
        final Map<DecoratedPot.Side, Material> sherds = new EnumMap<>(DecoratedPot.Side.class);
        final CraftMetaItem.Data data = new CraftMetaItem.Data();
    }

    protected final CraftWorld world;
    protected final int x, y, z;
    protected CraftBlockData data;
    protected final Tile tile;

    CraftBlockState(CraftWorld world, int x, int y, int z, Tile tile) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.data = world.getData(x, y, z).clone(); this.tile = tile;
    }

    public static int inventorySize(Material m) {
        String n = m.name();
        if (n.endsWith("SHULKER_BOX") || m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL) return 27;
        return switch (n) {
            case "HOPPER", "BREWING_STAND" -> 5;
            case "DISPENSER", "DROPPER" -> 9;
            case "FURNACE", "BLAST_FURNACE", "SMOKER" -> 3;
            case "LECTERN" -> 1;
            case "CHISELED_BOOKSHELF" -> 6;
            default -> 0;
        };
    }
    public static boolean isTile(Material m) {
        String n = m.name();
        return inventorySize(m) > 0 || n.endsWith("_SIGN") || n.endsWith("_BANNER") || n.endsWith("_HEAD") || n.endsWith("_SKULL") || n.equals("DECORATED_POT");
    }
    static CraftBlockState of(CraftWorld w, int x, int y, int z) {
        Material m = w.getData(x, y, z).getMaterial();
        if (!isTile(m)) return new CraftBlockState(w, x, y, z, null);
        Tile t = w.tile(x, y, z);
        String n = m.name();
        CraftBlockState s = m == Material.CHEST || m == Material.TRAPPED_CHEST ? new ChestState(w, x, y, z, t)
                : m == Material.HOPPER ? new HopperState(w, x, y, z, t)
                : m == Material.LECTERN ? new LecternState(w, x, y, z, t)
                : m == Material.CHISELED_BOOKSHELF ? new ShelfState(w, x, y, z, t)
                : inventorySize(m) > 0 ? new ContainerState(w, x, y, z, t)
                : n.endsWith("_SIGN") ? new SignState(w, x, y, z, t)
                : n.endsWith("_BANNER") ? new BannerState(w, x, y, z, t)
                : n.equals("DECORATED_POT") ? new PotState(w, x, y, z, t)
                : new SkullState(w, x, y, z, t);
        if (t.inventory == null && inventorySize(m) > 0) t.inventory = new CraftInventory(null, inventorySize(m), m.name(), null);
        if (t.inventory != null) t.inventory.setHolder((org.bukkit.inventory.InventoryHolder) s);
        return s;
    }

    @Override public Block getBlock() { return world.getBlockAt(x, y, z); }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return data.getMaterial(); }
    @Override public BlockData getBlockData() { return data.clone(); }
    @Override public boolean update() { return update(false); }
    @Override public boolean update(boolean force) { return update(force, true); }
    /**
     * applyPhysics is ignored, and only block data is written back because tile contents are
     * already live here; the server instead copies tile contents back from the snapshot.
     */
    @Override public boolean update(boolean force, boolean applyPhysics) {
        if (!force && world.getData(x, y, z).getMaterial() != data.getMaterial()) return false;
        world.setData(x, y, z, data);
        return true;
    }
    public PersistentDataContainer getPersistentDataContainer() { return tile.data; }
    public Inventory getInventory() { return tile.inventory; }
    @Override public String toString() { return getClass().getSimpleName() + "{" + getType() + " @ " + world.getName() + "," + x + "," + y + "," + z + "}"; }

    static class ContainerState extends CraftBlockState implements Container {
        ContainerState(CraftWorld w, int x, int y, int z, Tile t) { super(w, x, y, z, t); }
    }
    static class ChestState extends ContainerState implements Chest {
        ChestState(CraftWorld w, int x, int y, int z, Tile t) { super(w, x, y, z, t); }
        @Override public Inventory getBlockInventory() { return tile.inventory; }
    }
    static class HopperState extends ContainerState implements Hopper {
        HopperState(CraftWorld w, int x, int y, int z, Tile t) { super(w, x, y, z, t); }
    }
    static class LecternState extends CraftBlockState implements Lectern {
        LecternState(CraftWorld w, int x, int y, int z, Tile t) { super(w, x, y, z, t); }
        /**
         * This is the live inventory, so edits apply at once, unlike the server, whose snapshot
         * inventory is a copy that takes effect only on update().
         */
        @Override public Inventory getSnapshotInventory() { return tile.inventory; }
    }
    static class ShelfState extends CraftBlockState implements ChiseledBookshelf {
        ShelfState(CraftWorld w, int x, int y, int z, Tile t) { super(w, x, y, z, t); }
        @Override public Inventory getSnapshotInventory() { return tile.inventory; }
    }
    static class SkullState extends CraftBlockState implements Skull {
        SkullState(CraftWorld w, int x, int y, int z, Tile t) { super(w, x, y, z, t); }
    }
    static class PotState extends CraftBlockState implements DecoratedPot {
        PotState(CraftWorld w, int x, int y, int z, Tile t) { super(w, x, y, z, t); }
        @Override public Map<Side, Material> getSherds() { return new EnumMap<>(tile.sherds); }
        @Override public void setSherd(Side side, Material sherd) { tile.sherds.put(side, sherd); }
    }
    static class BannerState extends CraftBlockState implements Banner {
        BannerState(CraftWorld w, int x, int y, int z, Tile t) { super(w, x, y, z, t); }
        @Override public DyeColor getBaseColor() { return tile.baseColor; }
        @Override public void setBaseColor(DyeColor c) { tile.baseColor = c; }
        @Override public List<Pattern> getPatterns() { return new ArrayList<>(tile.patterns); }
        @Override public void setPatterns(List<Pattern> p) { tile.patterns = new ArrayList<>(p); }
    }
    static class SignState extends CraftBlockState implements Sign {
        SignState(CraftWorld w, int x, int y, int z, Tile t) { super(w, x, y, z, t); }
        @Override public String getLine(int i) { return tile.lines[0][i]; }
        @Override public SignSide getSide(Side side) {
            int s = side.ordinal();
            return new SignSide() {
                @Override public Component line(int i) { return LegacyComponentSerializer.legacySection().deserialize(tile.lines[s][i]); }
                @Override public void line(int i, Component c) { tile.lines[s][i] = c == null ? "" : LegacyComponentSerializer.legacySection().serialize(c); }
                @Override public String getLine(int i) { return tile.lines[s][i]; }
                @Override public void setLine(int i, String l) { tile.lines[s][i] = l == null ? "" : l; }
                @Override public void setGlowingText(boolean g) { tile.glowing[s] = g; }
            };
        }
    }
}
