// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;
    public BlockMultiPlaceEvent(Block placed, List<BlockState> states, Player player) { super(placed, player); this.states = states; }
    public List<BlockState> getReplacedBlockStates() { return states; }
}
