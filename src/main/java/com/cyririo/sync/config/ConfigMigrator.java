package com.cyririo.sync.config;

import com.cyririo.sync.NovaSyncPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * One-shot startup migrations, repairs and backups for the plugin's
 * config.yml and for Geyser's config.yml.
 *
 * <ul>
 *   <li>{@link #dedupeConfigTopLevelKeysInPlace()} scans config.yml for
 *       duplicate top-level root keys, backs up the live file, and merges
 *       the duplicate blocks in place, keeping the other content.</li>
 *   <li>{@link #applyGeyserConfigPatches()} sets
 *       {@code notify-on-server-startup: false} (added if absent) and
 *       {@code cooldown-type: disabled} (edited if present) in Geyser's
 *       config.yml.</li>
 *   <li>{@link #preserveCredentialsAfterLoad(boolean)} restores dashboard
 *       credentials from a backup when they came up as the defaults
 *       (admin/changeme) without an intentional reset.</li>
 *   <li>{@link #maybeMigrateConfig()} backs up the live config.yml to
 *       config.yml.bak-&lt;prior-version&gt; on version upgrade.</li>
 * </ul>
 */
public class ConfigMigrator {

    private final NovaSyncPlugin plugin;

    public ConfigMigrator(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Scans config.yml for top-level root keys that appear more than once,
     * preserves the original config by writing a pre-dedup backup, and
     * merges the duplicates in place. First-wins on conflicting scalar
     * values; Map-valued duplicates are deep-merged.
     *
     * <p>Idempotent: has no effect on a config with no duplicates.
     */
    public void dedupeConfigTopLevelKeysInPlace() {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("[DedupeConfig] could not read config.yml: " + e.getMessage());
            return;
        }
        // Only lines starting at column 0 with a letter count as root keys, so indented, comment
        // and blank lines stay inside the block above them. A key spelled differently, such as
        // with a leading quote, is never treated as a duplicate.
        Pattern rootKeyPattern = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_-]*)\\s*:");
        List<Integer> keyStartLines = new ArrayList<>();
        List<String> keyNames = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            java.util.regex.Matcher m = rootKeyPattern.matcher(lines.get(i));
            if (m.find()) {
                keyStartLines.add(i);
                keyNames.add(m.group(1));
            }
        }
        Map<String, Integer> nameCount = new HashMap<>();
        for (String k : keyNames) nameCount.merge(k, 1, Integer::sum);
        List<String> duplicates = new ArrayList<>();
        for (Map.Entry<String, Integer> e : nameCount.entrySet())
            if (e.getValue() > 1) duplicates.add(e.getKey());
        if (duplicates.isEmpty()) return; // clean config — no-op

        // ── Backup pre-dedup state ──
        String timestamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
        // The timestamp has one-second resolution. REPLACE_EXISTING overwrites a backup taken in
        // the same second.
        File backup = new File(plugin.getDataFolder(), "config.yml.bak-pre-dedup-" + timestamp);
        try {
            // The method aborts if the backup fails, so the live file is never rewritten without a
            // copy of it.
            Files.copy(file.toPath(), backup.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning("[DedupeConfig] backup failed, aborting dedup: " + e.getMessage());
            return;
        }

        // ── Build merged blocks ──
        // Each top-level entry spans [keyStartLines[i], blockEnds[i]) where
        // blockEnds[last] = lines.size(); otherwise keyStartLines[i+1].
        int[] blockEnds = new int[keyStartLines.size()];
        for (int i = 0; i < keyStartLines.size(); i++) {
            // Each block runs up to the next root key, so comments and blank lines before a key
            // belong to the previous block. They are kept or dropped along with that block.
            blockEnds[i] = (i + 1 < keyStartLines.size()) ? keyStartLines.get(i + 1) : lines.size();
        }
        org.yaml.snakeyaml.Yaml yamlLoader = new org.yaml.snakeyaml.Yaml();
        org.yaml.snakeyaml.DumperOptions dumperOpts = new org.yaml.snakeyaml.DumperOptions();
        dumperOpts.setDefaultFlowStyle(org.yaml.snakeyaml.DumperOptions.FlowStyle.BLOCK);
        dumperOpts.setIndent(2);
        org.yaml.snakeyaml.Yaml yamlDumper = new org.yaml.snakeyaml.Yaml(dumperOpts);

        Map<Integer, String> replacements = new TreeMap<>();   // block-start-line → merged YAML
        Set<Integer> deleteBlockStarts    = new TreeSet<>();   // these block starts are dropped

        for (String dupKey : duplicates) {
            List<Integer> blockIdxs = new ArrayList<>();
            for (int i = 0; i < keyNames.size(); i++) {
                if (keyNames.get(i).equals(dupKey)) blockIdxs.add(i);
            }
            Map<String, Object> accumulator = new LinkedHashMap<>();
            Object scalarWinner = null;
            boolean isScalar = false;
            boolean sawMap = false;
            for (int bi : blockIdxs) {
                int s = keyStartLines.get(bi);
                int en = blockEnds[bi];
                StringBuilder sb = new StringBuilder();
                for (int j = s; j < en; j++) sb.append(lines.get(j)).append('\n');
                try {
                    // Each block is parsed on its own, so YAML duplicate handling never sees two
                    // copies of the key. A block that fails to parse is logged and left out of the
                    // merge.
                    Object parsed = yamlLoader.load(sb.toString());
                    if (parsed instanceof Map) {
                        Object val = ((Map<?, ?>) parsed).get(dupKey);
                        if (val instanceof Map) {
                            deepMergeFirstWins(accumulator, (Map<?, ?>) val);
                            sawMap = true;
                        } else if (val != null && scalarWinner == null && !sawMap) {
                            scalarWinner = val;
                            isScalar = true;
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("[DedupeConfig] failed to parse block '" + dupKey + "' at line " + (s + 1) + ": " + e.getMessage());
                }
            }
            Map<String, Object> wrapper = new LinkedHashMap<>();
            // If every block parsed to null or failed, the accumulator is empty and the key is
            // written as an empty map.
            wrapper.put(dupKey, isScalar ? scalarWinner : accumulator);
            String mergedYaml = yamlDumper.dump(wrapper);
            // blockIdxs is never empty, because each duplicate name occurred at least twice in
            // keyNames.
            int firstBlockStart = keyStartLines.get(blockIdxs.get(0));
            replacements.put(firstBlockStart, mergedYaml);
            for (int i = 1; i < blockIdxs.size(); i++) {
                deleteBlockStarts.add(keyStartLines.get(blockIdxs.get(i)));
            }
        }

        // ── Reassemble file: walk lines, inject replacement merged YAML at first
        // occurrence of each dup block, drop subsequent occurrences ──
        StringBuilder out = new StringBuilder();
        int skipUntil = -1;
        for (int i = 0; i < lines.size(); i++) {
            // skipUntil is an exclusive line index. Lines inside a replaced or dropped block are
            // skipped until the next block start.
            if (i < skipUntil) continue;
            int keyIdx = -1;
            // This linear search makes reassembly O(lines × keys), which is acceptable for a
            // config-sized file.
            for (int j = 0; j < keyStartLines.size(); j++) {
                if (keyStartLines.get(j) == i) { keyIdx = j; break; }
            }
            if (keyIdx >= 0) {
                if (deleteBlockStarts.contains(i)) {
                    // duplicate — skip its line range entirely
                    skipUntil = blockEnds[keyIdx];
                    continue;
                }
                if (replacements.containsKey(i)) {
                    String merged = replacements.get(i);
                    out.append(merged);
                    // The dumped YAML normally ends in a newline. The check keeps the next root
                    // key from being joined onto its last line.
                    if (!merged.endsWith("\n")) out.append('\n');
                    skipUntil = blockEnds[keyIdx];
                    continue;
                }
            }
            // Lines before the first root key, and all blocks that were not duplicated, are copied
            // unchanged.
            out.append(lines.get(i)).append('\n');
        }
        try {
            // The original content is already saved in the pre-dedup backup. If this write fails,
            // the backup is still there.
            Files.writeString(file.toPath(), out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("[DedupeConfig] write failed: " + e.getMessage());
            return;
        }

        // ── Loud concise warning ──
        String bar = "=".repeat(70);
        plugin.getLogger().warning(bar);
        plugin.getLogger().warning("[NovaSync] Duplicate root keys auto-merged in config.yml:");
        for (String k : duplicates) {
            plugin.getLogger().warning("  \u2022 " + k + " \u2014 " + nameCount.get(k) + " blocks \u2192 1 (first-wins on conflicts)");
        }
        plugin.getLogger().warning("Pre-dedup snapshot: " + backup.getName());
        plugin.getLogger().warning("Likely cause: shell `echo >> config.yml` append.");
        plugin.getLogger().warning("Safe edit pattern: yq eval -i '.path.to.key = true' config.yml");
        plugin.getLogger().warning(bar);
    }

    private void deepMergeFirstWins(Map<String, Object> target, Map<?, ?> source) {
        for (Map.Entry<?, ?> e : source.entrySet()) {
            // YAML keys can be non-strings, such as numbers or booleans. String.valueOf turns them
            // into text so the target map stays String-keyed.
            String key = String.valueOf(e.getKey());
            Object srcVal = e.getValue();
            if (!target.containsKey(key)) {
                target.put(key, srcVal);
            } else if (target.get(key) instanceof Map && srcVal instanceof Map) {
                // The cast is safe because this target value was either built here or came from
                // SnakeYAML, which loads mappings as String-keyed maps when the keys are strings.
                deepMergeFirstWins((Map<String, Object>) target.get(key), (Map<?, ?>) srcVal);
            }
            // else: first-wins — keep existing value
        }
    }

    /**
     * Best-effort patches to Geyser's config.yml that suppress Geyser's
     * "new update available" notifications:
     *
     * <ul>
     *   <li>{@code notify-on-server-startup: false} — injected at the end
     *       of the file if the key is absent.</li>
     *   <li>{@code cooldown-type: disabled} — applied to any indented
     *       {@code cooldown-type} entry that is present.</li>
     * </ul>
     *
     * <p>Trailing comments on patched lines are kept. The file is only
     * rewritten when something changed; failures are logged and do not
     * abort startup. The patches take effect on next server restart.
     */
    public void applyGeyserConfigPatches() {
        // Geyser's config is found as a sibling of this plugin's data folder. If that file is
        // missing, nothing happens.
        File geyserConfig = new File(plugin.getDataFolder().getParentFile(), "Geyser-Spigot/config.yml");
        if (!geyserConfig.exists()) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(geyserConfig.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("[GeyserPatch] could not read Geyser config.yml: " + e.getMessage());
            return;
        }
        // This pattern is anchored at column 0, so only the top-level notify-on-server-startup key
        // matches. It needs a non-empty value, so `key:` with nothing after it is not recognised
        // and a second key gets appended.
        Pattern patA = Pattern.compile("^notify-on-server-startup\\s*:\\s*(\\S+)\\s*(#.*)?\\s*$");
        // This pattern needs leading whitespace, so only a nested cooldown-type is edited. A
        // top-level one is left as it is and is never added when absent.
        Pattern patB = Pattern.compile("^(\\s+)cooldown-type\\s*:\\s*(\\S+)\\s*(#.*)?\\s*$");
        boolean keyFoundA = false, changed = false;
        List<String> out = new ArrayList<>(lines.size() + 2);
        for (String line : lines) {
            java.util.regex.Matcher mA = patA.matcher(line);
            java.util.regex.Matcher mB = patB.matcher(line);
            if (mA.find()) {
                keyFoundA = true;
                String currentValue = mA.group(1);
                // A value that is already false, in any case, is left untouched, so the line's
                // original formatting is kept and no rewrite is triggered.
                if ("false".equalsIgnoreCase(currentValue)) { out.add(line); continue; }
                // A trailing comment is re-attached after two spaces. When the comment is missing,
                // group 2 is null.
                String comment = mA.group(2) == null ? "" : "  " + mA.group(2);
                out.add("notify-on-server-startup: false" + comment);
                changed = true;
            } else if (mB.find()) {
                String indent = mB.group(1);
                String currentValue = mB.group(2);
                if ("disabled".equalsIgnoreCase(currentValue)) { out.add(line); continue; }
                String comment = mB.group(3) == null ? "" : "  " + mB.group(3);
                out.add(indent + "cooldown-type: disabled" + comment);
                changed = true;
            } else {
                out.add(line);
            }
        }
        if (!keyFoundA) {
            out.add("# NovaSync: suppress join-time \"new update available\" chat banner.");
            out.add("notify-on-server-startup: false");
            changed = true;
        }
        // When nothing changed the file is not rewritten, so repeated startups leave it alone.
        if (!changed) return;
        try {
            Files.write(geyserConfig.toPath(), out, StandardCharsets.UTF_8);
            plugin.getLogger().info("[GeyserPatch] applied: notify-on-server-startup=false, bedrock.cooldown-type=disabled. Effective on next server restart.");
        } catch (IOException e) {
            plugin.getLogger().warning("[GeyserPatch] write failed: " + e.getMessage());
        }
    }

    /**
     * Credential-loss guard.
     *
     * <p>If the dashboard credentials are the defaults (admin/changeme)
     * WITHOUT an intentional RESET-LOGIN.txt (i.e. {@code resetLoginFlagFired}
     * is false), the live config likely lost the credentials to a silent
     * data-loss event (e.g. YAML dup-key collapse). The data folder is
     * scanned, newest first, for {@code config.yml.bak-*} snapshots (pre-dedup
     * snapshots excluded); the first one carrying non-default credentials
     * is restored into the live config, with a loud warning.
     *
     * @param resetLoginFlagFired whether an intentional RESET-LOGIN.txt
     *        reset happened during this boot.
     */
    public void preserveCredentialsAfterLoad(boolean resetLoginFlagFired) {
        // An intentional reset must keep the defaults, so restoring is skipped.
        if (resetLoginFlagFired) return;
        String user = plugin.getCredential("dashboard.username", "admin");
        String pass = plugin.getCredential("dashboard.password", "changeme");
        // The restore runs only when both values equal the defaults exactly. A changed username
        // with the default password counts as customised.
        boolean isDefaultCreds = "admin".equals(user) && "changeme".equals(pass);
        if (!isDefaultCreds) return;
        File dataFolder = plugin.getDataFolder();
        File[] backups = dataFolder.listFiles((dir, name) ->
            name.startsWith("config.yml.bak-") && !name.contains("pre-dedup"));
        if (backups == null || backups.length == 0) return;
        // Backups are sorted newest first by modification time, so the most recent non-default
        // credentials win.
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified).reversed());
        java.util.regex.Pattern dashStart = java.util.regex.Pattern.compile("^dashboard:\\s*$");
        java.util.regex.Pattern rootKey   = java.util.regex.Pattern.compile("^[a-zA-Z][a-zA-Z0-9_-]*\\s*:");
        // Only direct children of dashboard (two-space indent), not dashboard.smtp.username/password.
        java.util.regex.Pattern userLine  = java.util.regex.Pattern.compile("^  username:\\s+(\\S.*?)\\s*$");
        java.util.regex.Pattern passLine  = java.util.regex.Pattern.compile("^  password:\\s+(\\S.*?)\\s*$");
        for (File bak : backups) {
            try {
                List<String> lines = Files.readAllLines(bak.toPath(), StandardCharsets.UTF_8);
                String bakUser = null, bakPass = null;
                boolean inDashBlock = false;
                for (String line : lines) {
                    // Only the first `dashboard:` line opens the block. A later repeat is read as
                    // a root key, and the break after it stops the scan.
                    if (dashStart.matcher(line).find()) { if (!inDashBlock) { inDashBlock = true; continue; } }
                    if (!inDashBlock) continue;
                    // A root key at column 0 ends the dashboard block. The extra start checks
                    // guard against indented lines.
                    if (rootKey.matcher(line).find() && !line.startsWith(" ") && !line.startsWith("\t")) break;
                    java.util.regex.Matcher um = userLine.matcher(line);
                    // The first match wins. Values are taken as raw text, so quotes in the file
                    // are kept as part of the credential.
                    if (um.matches() && bakUser == null) bakUser = um.group(1).trim();
                    java.util.regex.Matcher pm = passLine.matcher(line);
                    if (pm.matches() && bakPass == null)  bakPass = pm.group(1).trim();
                }
                // Both fields must be present. A backup where only one of them was found is
                // skipped.
                if (bakUser != null && bakPass != null
                    && (!"admin".equals(bakUser) || !"changeme".equals(bakPass))) {
                    plugin.setCredential("dashboard.username", bakUser);
                    plugin.setCredential("dashboard.password", bakPass);
                    String bar = "=".repeat(70);
                    plugin.getLogger().warning(bar);
                    plugin.getLogger().warning("[NovaSync] Dashboard credentials auto-RESTORED from backup.");
                    plugin.getLogger().warning("  Source: " + bak.getName());
                    plugin.getLogger().warning("  Before: defaults (admin/changeme) \u2014 no RESET-LOGIN.txt set.");
                    plugin.getLogger().warning("  Defaults without an intentional reset suggests silent data loss");
                    plugin.getLogger().warning("  (e.g. YAML dup-key collapse). If you DID want a reset, drop a");
                    plugin.getLogger().warning("  RESET-LOGIN.txt in " + dataFolder.getAbsolutePath() + " and restart.");
                    plugin.getLogger().warning(bar);
                    return;
                }
            } catch (IOException ignored) { /* try next-older backup */ }
        }
    }

    /**
     * On version upgrade, back up the live config to
     * config.yml.bak-&lt;prior-version&gt; and stamp the current version
     * into internal.last-version. On first run, only the stamp is written.
     */
    public void maybeMigrateConfig() {
        try {
            String currentVersion = plugin.getDescription().getVersion();
            // A missing key reads as empty, which counts as a first run.
            String lastVersion = plugin.getConfig().getString("internal.last-version", "");
            if (currentVersion.equals(lastVersion)) return;
            // On a first run there is no prior version to name a backup after, so only the stamp
            // is written.
            if (lastVersion == null || lastVersion.isEmpty()) {
                plugin.getConfig().set("internal.last-version", currentVersion);
                plugin.saveConfig();
                plugin.getLogger().info("[ConfigMigrator] First run: stamped internal.last-version=" + currentVersion);
                return;
            }
            File live = new File(plugin.getDataFolder(), "config.yml");
            if (live.exists()) {
                // Path separators are replaced so that a version like "1.2/beta" cannot put the
                // backup outside the data folder.
                String safeVer = lastVersion.replace('/', '_').replace('\\', '_');
                File backup = new File(plugin.getDataFolder(), "config.yml.bak-" + safeVer);
                try {
                    // REPLACE_EXISTING means upgrading from the same prior version again
                    // overwrites that backup.
                    Files.copy(live.toPath(), backup.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("[ConfigMigrator] Backed up config.yml \u2192 " + backup.getName()
                        + " (upgraded " + lastVersion + " \u2192 " + currentVersion + ")");
                } catch (Throwable t) {
                    plugin.getLogger().warning("[ConfigMigrator] Backup failed: " + t.getMessage());
                }
            }
            plugin.getConfig().set("internal.last-version", currentVersion);
            plugin.saveConfig();
        } catch (Throwable t) {
            plugin.getLogger().warning("[ConfigMigrator] failed: " + t.getMessage());
        }
    }

}
