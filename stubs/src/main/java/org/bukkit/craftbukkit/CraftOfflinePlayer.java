// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class CraftOfflinePlayer implements OfflinePlayer {
    private final CraftServer server;
    private final UUID id;
    volatile String name;
    volatile long firstPlayed, lastPlayed, lastLogin, lastSeen;
    CraftOfflinePlayer(CraftServer server, UUID id, String name) { this.server = server; this.id = id; this.name = name; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return server.getPlayer(id) != null; }
    @Override public Player getPlayer() { return server.getPlayer(id); }
    @Override public boolean hasPlayedBefore() { return firstPlayed > 0; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public long getLastLogin() { return lastLogin; }
    @Override public long getLastSeen() { return isOnline() ? System.currentTimeMillis() : lastSeen; }
    @Override public boolean isOp() { return server.isOp(id); }
    @Override public void setOp(boolean op) { server.setOp(id, op); }
    @Override public boolean isWhitelisted() { return server.isWhitelisted(id); }
    @Override public void setWhitelisted(boolean on) { server.setWhitelisted(id, name, on); }
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && id.equals(p.getUniqueId()); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "CraftOfflinePlayer[UUID=" + id + "]"; }
}
