// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    long getLastPlayed();
    long getLastLogin();
    long getLastSeen();
    boolean isOp();
    void setOp(boolean op);
    boolean isWhitelisted();
    void setWhitelisted(boolean on);
}
