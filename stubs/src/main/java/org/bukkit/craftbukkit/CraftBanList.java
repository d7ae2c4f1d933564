// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

public class CraftBanList implements BanList<Object> {
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    record Entry(String getTarget, String getReason, String getSource, Date getCreated, Date getExpiration) implements BanEntry {
        boolean expired() { return getExpiration != null && getExpiration.before(new Date()); }
    }

    private static String key(Object target) {
        if (target instanceof org.bukkit.profile.PlayerProfile p) return p.getName();
        if (target instanceof java.net.InetAddress a) return a.getHostAddress();
        return String.valueOf(target);
    }
    @Override public boolean isBanned(String target) {
        Entry e = entries.get(target.toLowerCase(Locale.ROOT));
        if (e != null && e.expired()) { entries.remove(target.toLowerCase(Locale.ROOT)); return false; }
        return e != null;
    }
    @Override public BanEntry addBan(String target, String reason, Date expires, String source) {
        Entry e = new Entry(target, reason, source == null ? "Server" : source, new Date(), expires);
        entries.put(target.toLowerCase(Locale.ROOT), e);
        return e;
    }
    @Override public BanEntry addBan(Object target, String reason, Date expires, String source) { return addBan(key(target), reason, expires, source); }
    @Override public Set<BanEntry> getBanEntries() {
        entries.values().removeIf(Entry::expired);
        return new LinkedHashSet<>(entries.values());
    }
    @Override public void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }
}
