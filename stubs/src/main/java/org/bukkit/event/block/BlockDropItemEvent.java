// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

/**
 * Not Cancellable here, unlike the Bukkit event.
 */
public class BlockDropItemEvent extends BlockEvent {
    private final Player player;
    private final List<Item> items;
    public BlockDropItemEvent(Block block, Player player, List<Item> items) { super(block); this.player = player; this.items = items; }
    public Player getPlayer() { return player; }
    public List<Item> getItems() { return items; }
}
