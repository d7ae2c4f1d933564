// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name, path;
    private ConfigurationSection defaults;

    protected MemorySection() { parent = null; name = path = ""; }
    protected MemorySection(MemorySection parent, String name) { this.parent = parent; this.name = name; path = parent.path.isEmpty() ? name : parent.path + "." + name; }

    private MemorySection root() { MemorySection r = this; while (r.parent != null) r = r.parent; return r; }
    public void setDefaults(ConfigurationSection defaults) { root().defaults = defaults; }
    public ConfigurationSection getDefaults() { return root().defaults; }
    private Object getDefault(String p) { ConfigurationSection d = root().defaults; return d == null ? null : d.get(path.isEmpty() ? p : path + "." + p); }

    public String getName() { return name; }
    public String getCurrentPath() { return path; }

    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            r.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection s)
                s.getValues(true).forEach((k, v) -> r.put(e.getKey() + "." + k, v));
        }
        return r;
    }

    public Object get(String p) { return get(p, getDefault(p)); }
    public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        int i = p.indexOf('.');
        Object v = map.get(i < 0 ? p : p.substring(0, i));
        if (i < 0) return v == null ? def : v;
        return v instanceof ConfigurationSection s ? s.get(p.substring(i + 1), def) : def;
    }

    public void set(String p, Object value) {
        int i = p.indexOf('.');
        if (i < 0) { if (value == null) map.remove(p); else map.put(p, value); return; }
        String k = p.substring(0, i);
        Object s = map.get(k);
        if (!(s instanceof MemorySection)) { if (value == null) return; map.put(k, s = new MemorySection(this, k)); }
        ((MemorySection) s).set(p.substring(i + 1), value);
    }

    public ConfigurationSection createSection(String p) {
        int i = p.indexOf('.');
        String k = i < 0 ? p : p.substring(0, i);
        Object s = map.get(k);
        if (i < 0 || !(s instanceof MemorySection)) map.put(k, s = new MemorySection(this, k));
        return i < 0 ? (MemorySection) s : ((MemorySection) s).createSection(p.substring(i + 1));
    }

    /** A section at the path holding the map's entries, nested maps as sections (as a loaded YAML file gives them). */
    public ConfigurationSection createSection(String p, Map<?, ?> m) {
        ConfigurationSection s = createSection(p);
        fill(s, m);
        return s;
    }

    protected static void fill(ConfigurationSection s, Map<?, ?> m) {
        m.forEach((k, v) -> { if (v instanceof Map<?, ?> sub) fill(s.createSection(String.valueOf(k)), sub); else s.set(String.valueOf(k), v); });
    }

    public boolean contains(String p) { return get(p) != null; }
    public boolean isSet(String p) { return get(p, null) != null; }

    public String getString(String p) { Object d = getDefault(p); return getString(p, d == null ? null : d.toString()); }
    public String getString(String p, String def) { Object v = get(p, def); return v == null || v instanceof ConfigurationSection ? def : v.toString(); }
    public int getInt(String p) { return getInt(p, getDefault(p) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
    public boolean isInt(String p) { return get(p) instanceof Integer; }
    public long getLong(String p) { return getLong(p, getDefault(p) instanceof Number n ? n.longValue() : 0); }
    public long getLong(String p, long def) { return get(p, def) instanceof Number n ? n.longValue() : def; }
    public boolean isLong(String p) { return get(p) instanceof Long; }
    public double getDouble(String p) { return getDouble(p, getDefault(p) instanceof Number n ? n.doubleValue() : 0); }
    public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean isDouble(String p) { return get(p) instanceof Double; }
    public boolean getBoolean(String p) { return getBoolean(p, getDefault(p) instanceof Boolean b && b); }
    public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }

    public List<?> getList(String p) { return getList(p, getDefault(p) instanceof List<?> l ? l : null); }
    public List<?> getList(String p, List<?> def) { return get(p, def) instanceof List<?> l ? l : def; }
    public List<String> getStringList(String p) {
        List<String> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) r.add(String.valueOf(o));
        return r;
    }
    /**
     * Characters are skipped and strings trimmed here; Bukkit adds a character's code and parses
     * strings untrimmed.
     */
    public List<Integer> getIntegerList(String p) {
        List<Integer> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) {
            if (o instanceof Number n) r.add(n.intValue());
            else if (o instanceof String s) try { r.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) {}
        }
        return r;
    }
    public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof Map<?, ?> m) r.add(m);
        return r;
    }

    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return getDefault(p) instanceof ConfigurationSection ? createSection(p) : null;
    }
    public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }

    public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
