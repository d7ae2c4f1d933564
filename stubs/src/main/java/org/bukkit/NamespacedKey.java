// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NS = Pattern.compile("[a-z0-9._-]+"), KEY = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        // Sets no length limit, unlike Bukkit, which also rejects a full key of 256 characters or
        // more.
        if (!NS.matcher(namespace).matches() || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace; this.key = key;
    }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }
    public static NamespacedKey fromString(String s) {
        if (s == null || s.isEmpty()) return null;
        int i = s.indexOf(':');
        String ns = i < 0 ? MINECRAFT : i == 0 ? MINECRAFT : s.substring(0, i), k = i < 0 ? s : s.substring(i + 1);
        return NS.matcher(ns).matches() && KEY.matcher(k).matches() ? new NamespacedKey(ns, k) : null;
    }
    public String getKey() { return key; }
    public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return asString().hashCode(); }
}
