// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class HangingBreakByEntityEvent extends HangingBreakEvent {
    private final Entity remover;
    public HangingBreakByEntityEvent(Hanging hanging, Entity remover) { super(hanging); this.remover = remover; }
    public Entity getRemover() { return remover; }
}
