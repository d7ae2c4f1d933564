package com.cyririo.sync.compat;

import com.cyririo.sync.NovaSyncPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the set of open compatibility issues keyed by their stable id and turns each scan into
 * transitions (new, severity changed, resolved). The open set is stored in
 * {@code compat-issues.txt}, so an issue already reported is not reported again after a restart.
 */
public final class CompatIssueManager {

    /** What changed between the previous scan and this one. */
    public static class Transitions {
        public final List<CompatIssue> appeared = new ArrayList<>();
        public final List<CompatIssue> severityChanged = new ArrayList<>();
        /** Titles of the issues that are no longer detected. */
        public final List<String> resolved = new ArrayList<>();

        public boolean isEmpty() {
            return appeared.isEmpty() && severityChanged.isEmpty() && resolved.isEmpty();
        }
    }

    private final NovaSyncPlugin plugin;
    private final File stateFile;
    /** id → {severity, title}; loaded on the first scan. */
    private Map<String, String[]> open;

    public CompatIssueManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        this.stateFile = new File(plugin.getDataFolder(), "compat-issues.txt");
    }

    public synchronized Transitions updateFromScan(List<CompatIssue> issues) {
        if (open == null) open = load();
        Transitions tr = new Transitions();
        Map<String, String[]> next = new LinkedHashMap<>();
        for (CompatIssue i : issues) {
            if (i == null || i.id() == null) continue;
            String[] prev = open.get(i.id());
            if (prev == null) tr.appeared.add(i);
            else if (!prev[0].equals(i.severity().name())) tr.severityChanged.add(i);
            next.put(i.id(), new String[] { i.severity().name(), i.title() == null ? i.id() : i.title() });
        }
        for (Map.Entry<String, String[]> e : open.entrySet()) {
            if (!next.containsKey(e.getKey())) tr.resolved.add(e.getValue()[1]);
        }
        open = next;
        if (!tr.isEmpty()) save();
        return tr;
    }

    private Map<String, String[]> load() {
        Map<String, String[]> m = new LinkedHashMap<>();
        try {
            if (!stateFile.isFile()) return m;
            for (String line : Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.split("\t", 3);
                if (p.length == 3) m.put(p[0], new String[] { p[1], p[2] });
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[CompatIssues] could not read " + stateFile.getName() + ": " + e.getMessage());
        }
        return m;
    }

    private void save() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : open.entrySet()) {
            sb.append(e.getKey()).append('\t').append(e.getValue()[0]).append('\t')
              .append(e.getValue()[1].replace('\n', ' ').replace('\t', ' ')).append('\n');
        }
        try {
            stateFile.getParentFile().mkdirs();
            Files.write(stateFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("[CompatIssues] could not write " + stateFile.getName() + ": " + e.getMessage());
        }
    }
}
