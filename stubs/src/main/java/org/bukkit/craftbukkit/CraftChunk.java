// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.plugin.Plugin;

public class CraftChunk implements Chunk {
    private final CraftWorld world;
    private final int x, z;
    private final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();
    CraftChunk(CraftWorld world, int x, int z) { this.world = world; this.x = x; this.z = z; }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    /**
     * Coordinates outside 0 to 15 wrap here; Paper rejects them with IllegalArgumentException.
     */
    @Override public Block getBlock(int bx, int y, int bz) { return world.getBlockAt((x << 4) + (bx & 15), y, (z << 4) + (bz & 15)); }
    @Override public BlockState[] getTileEntities() { return world.tileStates(x, z).toArray(new BlockState[0]); }
    @Override public boolean addPluginChunkTicket(Plugin plugin) { return tickets.add(plugin); }
    @Override public boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }
    @Override public String toString() { return "CraftChunk{" + world.getName() + "," + x + "," + z + "}"; }
}
