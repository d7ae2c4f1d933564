// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        Map<String, Object> m = toMap(this);
        return m.isEmpty() ? "" : new Yaml(o).dump(m);
    }

    private static Map<String, Object> toMap(ConfigurationSection s) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : s.getKeys(false)) { Object v = s.get(k, null); m.put(k, v instanceof ConfigurationSection c ? toMap(c) : v); }
        return m;
    }

    public void loadFromString(String contents) {
        Object o;
        // Invalid YAML or a top level that is not a map throws IllegalArgumentException here;
        // Bukkit throws the checked InvalidConfigurationException.
        try { o = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents); }
        catch (YAMLException e) { throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e); }
        map.clear();
        if (o == null) return;
        if (!(o instanceof Map<?, ?> m)) throw new IllegalArgumentException("Top level of the YAML is not a map");
        fill(this, m);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(file); }
        catch (FileNotFoundException | NoSuchFileException ignored) {}
        catch (Exception e) { Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, e); }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(reader); }
        catch (Exception e) { Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load configuration from stream", e); }
        return c;
    }
}
