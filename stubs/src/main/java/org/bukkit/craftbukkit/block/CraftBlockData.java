// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.block;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.WallSign;

// Block data as a material plus the states written in its "minecraft:name[key=value,...]" form.
public class CraftBlockData implements BlockData {
    final Material material;
    TreeMap<String, String> states;

    CraftBlockData(Material material, Map<String, String> states) { this.material = material; this.states = new TreeMap<>(states); }

    public static CraftBlockData of(Material m) { return of(m, Map.of()); }
    public static CraftBlockData of(Material m, Map<String, String> states) {
        String n = m.name();
        if (n.endsWith("_WALL_SIGN")) return new WallSignData(m, states);
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new ChestData(m, states);
        if (n.endsWith("_BED")) return new BedData(m, states);
        if (n.endsWith("_DOOR") || n.equals("SUNFLOWER") || n.equals("TALL_SEAGRASS")) return new BisectedData(m, states);
        return new CraftBlockData(m, states);
    }
    public static CraftBlockData parse(String s) {
        int i = s.indexOf('[');
        Material m = Material.matchMaterial(i < 0 ? s : s.substring(0, i));
        if (m == null) throw new IllegalArgumentException("Could not parse data: " + s);
        Map<String, String> st = new HashMap<>();
        // Any key=value pair is kept and a pair without '=' is dropped, unlike the server, which
        // throws on a state the block does not have.
        if (i >= 0) for (String kv : s.substring(i + 1, s.lastIndexOf(']')).split(",")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) st.put(p[0].trim(), p[1].trim());
        }
        return of(m, st);
    }

    String get(String k, String def) { return states.getOrDefault(k, def); }
    public Material getMaterial() { return material; }
    /**
     * Only states that were given are written, unlike the server, which lists every state of the
     * block, defaults included.
     */
    @Override public String getAsString() {
        StringJoiner j = new StringJoiner(",", "[", "]").setEmptyValue("");
        states.forEach((k, v) -> j.add(k + "=" + v));
        return material.getKey() + j.toString();
    }
    @Override public boolean matches(BlockData o) {
        return o instanceof CraftBlockData d && d.material == material && states.entrySet().containsAll(d.states.entrySet());
    }
    @Override public CraftBlockData clone() { return of(material, states); }
    @Override public boolean equals(Object o) { return o instanceof CraftBlockData d && d.material == material && d.states.equals(states); }
    @Override public int hashCode() { return Objects.hash(material, states); }
    @Override public String toString() { return "CraftBlockData{" + getAsString() + "}"; }

    static BlockFace facing(CraftBlockData d) { return BlockFace.valueOf(d.get("facing", "north").toUpperCase(Locale.ROOT)); }

    static class WallSignData extends CraftBlockData implements WallSign {
        WallSignData(Material m, Map<String, String> s) { super(m, s); }
        @Override public BlockFace getFacing() { return facing(this); }
    }
    static class ChestData extends CraftBlockData implements Chest {
        ChestData(Material m, Map<String, String> s) { super(m, s); }
        @Override public BlockFace getFacing() { return facing(this); }
        @Override public Type getType() { return Type.valueOf(get("type", "single").toUpperCase(Locale.ROOT)); }
    }
    static class BedData extends CraftBlockData implements Bed {
        BedData(Material m, Map<String, String> s) { super(m, s); }
        @Override public BlockFace getFacing() { return facing(this); }
        @Override public Part getPart() { return Part.valueOf(get("part", "foot").toUpperCase(Locale.ROOT)); }
    }
    static class BisectedData extends CraftBlockData implements Bisected {
        BisectedData(Material m, Map<String, String> s) { super(m, s); }
        @Override public Half getHalf() { return get("half", "lower").matches("upper|top") ? Half.TOP : Half.BOTTOM; }
    }
}
