// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name, version, main, description;
    private final List<String> authors = new ArrayList<>(), softDepend = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /**
     * Throws IllegalArgumentException when name, version or main is missing, unlike Bukkit, which
     * throws the checked InvalidDescriptionException and also checks the name's characters.
     */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> m = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (m == null || m.get("name") == null || m.get("main") == null || m.get("version") == null)
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        name = m.get("name").toString(); version = m.get("version").toString(); main = m.get("main").toString();
        description = m.get("description") == null ? null : m.get("description").toString();
        if (m.get("author") != null) authors.add(m.get("author").toString());
        strings(m.get("authors"), authors);
        strings(m.get("softdepend"), softDepend);
        if (m.get("commands") instanceof Map<?, ?> cmds)
            cmds.forEach((k, v) -> commands.put(k.toString(), v instanceof Map<?, ?> c ? (Map<String, Object>) c : new LinkedHashMap<>()));
    }

    private static void strings(Object o, List<String> into) {
        if (o instanceof List<?> l) l.forEach(x -> into.add(String.valueOf(x)));
        else if (o != null) into.add(o.toString());
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public List<String> getAuthors() { return authors; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public String getFullName() { return name + " v" + version; }
}
