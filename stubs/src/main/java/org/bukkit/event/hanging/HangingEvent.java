// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

public abstract class HangingEvent extends Event {
    protected Hanging hanging;
    protected HangingEvent(Hanging painting) { hanging = painting; }
    public Hanging getEntity() { return hanging; }
}
