// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.Map;

public final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    final Map<String, Object> map;
    Wrapper(Map<String, Object> map) { this.map = map; }
}
