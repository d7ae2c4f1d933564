// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftWorld;

public class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x, y, z;

    public CraftBlock(CraftWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Material getType() { return world.getData(x, y, z).getMaterial(); }
    @Override public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored and neighbours get no block updates, unlike the server, which runs
     * physics when it is true.
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.setData(x, y, z, CraftBlockData.of(type)); }
    @Override public BlockData getBlockData() { return world.getData(x, y, z).clone(); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, (CraftBlockData) data); }
    @Override public BlockState getState() { return CraftBlockState.of(world, x, y, z); }
    @Override public BlockState getState(boolean useSnapshot) { return getState(); }
    @Override public Block getRelative(BlockFace f) { return new CraftBlock(world, x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
    @Override public boolean equals(Object o) { return o instanceof CraftBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "CraftBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
