// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRegisterChannelEvent extends PlayerEvent {
    private final String channel;
    public PlayerRegisterChannelEvent(Player player, String channel) { super(player); this.channel = channel; }
    public final String getChannel() { return channel; }
}
