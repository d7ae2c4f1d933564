// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerKickEvent extends PlayerEvent {
    private final Component reason;
    public PlayerKickEvent(Player playerKicked, Component kickReason) { super(playerKicked); reason = kickReason; }
    public Component reason() { return reason; }
}
