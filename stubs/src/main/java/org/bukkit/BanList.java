// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList<T> {
    enum Type { NAME, PROFILE, IP }
    boolean isBanned(String target);
    BanEntry addBan(String target, String reason, Date expires, String source);
    BanEntry addBan(T target, String reason, Date expires, String source);
    Set<BanEntry> getBanEntries();
    void pardon(String target);
}
