// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.player;

import java.net.InetAddress;
import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    public PlayerLoginEvent(Player player, InetAddress address) { super(player); this.address = address; }
    public InetAddress getAddress() { return address; }
    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }
}
