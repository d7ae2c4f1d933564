// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    World getWorld();
    int getX();
    int getZ();
    Block getBlock(int x, int y, int z);
    BlockState[] getTileEntities();
    boolean addPluginChunkTicket(Plugin plugin);
    boolean removePluginChunkTicket(Plugin plugin);
}
