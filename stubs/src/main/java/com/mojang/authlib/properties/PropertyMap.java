// Stand-in for the Mojang authlib API (com.mojang.authlib), written from the plug-in's calls; not the real code.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Several properties per name, in the order they were put. */
public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    /**
     * Keeps duplicates; authlib's map drops them.
     */
    public boolean put(String name, Property property) {
        return map.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }

    public Collection<Property> get(Object name) { return map.getOrDefault(name, List.of()); }
}
