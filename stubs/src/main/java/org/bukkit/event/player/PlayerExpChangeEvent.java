// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerExpChangeEvent extends PlayerEvent {
    private int exp;
    public PlayerExpChangeEvent(Player player, int expAmount) { super(player); exp = expAmount; }
    public int getAmount() { return exp; }
    public void setAmount(int amount) { exp = amount; }
}
