// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.block;

import java.util.Map;
import org.bukkit.Material;

public interface DecoratedPot extends TileState {
    enum Side { BACK, LEFT, RIGHT, FRONT }
    Map<Side, Material> getSherds();
    void setSherd(Side side, Material sherd);
}
