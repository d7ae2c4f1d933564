package com.cyririo.sync;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;

public final class ServerControlManager {

    public enum Mode { AMP, BARE_PAPER, UNKNOWN }

    private final NovaSyncPlugin plugin;
    private final Logger log;
    private final Mode mode;
    private final Path ampKvpPath;        // non-null when mode==AMP
    private final String ampInstance;     // set when mode==AMP (may be null if no name was found)
    private final Path restartPendingMarker;

    public ServerControlManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();

        // AMP detection — container layout uses /AMP/MinecraftModule.kvp.
        // Instance name lives in /AMP/AMPConfig.conf under "AMP.InstanceName="
        // or "InstanceName=". The bare-host layout under
        // /home/amp/.ampdata/instances/* is checked as a fallback.
        Path kvp = null;
        String detectedInstance = null;
        Path dockerKvp = Paths.get("/AMP/MinecraftModule.kvp");
        // The container layout takes precedence. The bare-host directory is scanned only when
        // /AMP/MinecraftModule.kvp is absent.
        if (Files.isRegularFile(dockerKvp)) {
            kvp = dockerKvp;
            // Read instance name from AMPConfig.conf; the AMP_INSTANCE_ID env
            // variable is only used when no name is found there.
            String amphint = System.getenv("AMP_INSTANCE_ID");
            String instName = readAmpInstanceName("/AMP/AMPConfig.conf", amphint);
            detectedInstance = instName;
        } else {
            // Fallback: legacy bare-host AMP layout
            Path ampRoot = Paths.get("/home/amp/.ampdata/instances");
            if (Files.isDirectory(ampRoot)) {
                try (Stream<Path> s = Files.list(ampRoot)) {
                    // The first instance directory that holds a MinecraftModule.kvp wins.
                    // Files.list gives no guaranteed order, so with several instances the choice
                    // isn't fixed.
                    for (Path inst : (Iterable<Path>) s::iterator) {
                        Path cand = inst.resolve("MinecraftModule.kvp");
                        if (Files.isRegularFile(cand)) {
                            kvp = cand;
                            detectedInstance = inst.getFileName().toString();
                            break;
                        }
                    }
                } catch (IOException ignored) {}
            }
        }
        this.ampKvpPath = kvp;
        this.ampInstance = detectedInstance;
        // The mode is never set to UNKNOWN here. Any host without a detected KVP is treated as
        // bare Paper.
        this.mode = kvp != null ? Mode.AMP : Mode.BARE_PAPER;
        this.restartPendingMarker = Paths.get(".nova-restart-pending");

        log.info("[ServerControl] Detected mode: " + this.mode
                + (this.mode == Mode.AMP ? " (instance=" + detectedInstance + ", kvp=" + kvp + ")" : ""));

        // Self-healing: if the JVM is ACTUALLY running with the intended Xmx
        // (from our jvm.env) but the restart marker is still set — the
        // supervisor relaunched us correctly and the change is live. Clear
        // the marker so the dashboard banner goes away. If Xmx does NOT match
        // we leave the marker so the admin sees the actionable banner.
        tryAutoClearRestartMarker();

        // Auto-upgrade a stale start.sh to the current template.
        if (this.mode == Mode.BARE_PAPER) {
            try {
                ensureStartScript();
            } catch (IOException e) {
                log.warning("[ServerControl] Failed to auto-upgrade start.sh: " + e.getMessage());
            }
        }

        // RAM-Layer 2: stage the systemd-migration helper to /tmp so the
        // operator can run it with one sudo command when the systemd unit
        // launches java directly instead of start.sh. Rewrites each boot to
        // keep the bundled version current.
        try { stageSystemdMigrationScriptIfNeeded(); }
        catch (Exception e) { log.warning("[ServerControl] Failed to stage systemd-migration.sh: " + e.getMessage()); }
    }

    /**
     * RAM-Layer 2 marker: copy the bundled systemd-migration.sh to a fresh
     * /tmp/nova-migrate-systemd-*.sh file whenever systemd launches java directly
     * (not via start.sh). Lets the operator run a single-line sudo
     * command instead of digging through docs.
     */
    private void stageSystemdMigrationScriptIfNeeded() {
        // Runs only when systemd is launching java directly. In every other layout no helper is
        // written to /tmp.
        if (!isSystemdDirectJavaExec()) return; // no need if managed correctly
        java.nio.file.Path target = null;
        try (java.io.InputStream in = getClass().getResourceAsStream("/systemd-migration.sh")) {
            if (in == null) {
                log.warning("[ServerControl] systemd-migration.sh resource missing from JAR");
                return;
            }
            // A new uniquely named file is created each boot, and REPLACE_EXISTING fills it with
            // the bundled copy.
            target = java.nio.file.Files.createTempFile(java.nio.file.Paths.get("/tmp"), "nova-migrate-systemd-", ".sh");
            java.nio.file.Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Setting POSIX permissions fails on non-POSIX file systems. The script can still be
            // run with "bash", so the failure is ignored.
            try { java.nio.file.Files.setPosixFilePermissions(target,
                    java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x")); }
            catch (Throwable ignored) {}
            log.info("[ServerControl] Staged migration helper: " + target
                    + " — user can run `sudo bash " + target + "` to fix RAM-bypass.");
        } catch (java.io.IOException e) {
            log.warning("[ServerControl] Could not stage migration helper to " + target
                    + ": " + e.getMessage());
        }
    }

    private void tryAutoClearRestartMarker() {
        try {
            if (!Files.exists(restartPendingMarker)) return;
            long expectedXmxMb = readExpectedXmxMb();
            long runningXmxMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            // Match = running Xmx is within ~10% of expected (Runtime.maxMemory
            // reports slightly less than -Xmx).
            if (expectedXmxMb <= 0) {
                // No expected value known — be permissive and clear.
                Files.deleteIfExists(restartPendingMarker);
                log.info("[ServerControl] Restart marker auto-cleared (no expected value to compare)");
                return;
            }
            // Runtime.maxMemory reports slightly less than -Xmx, so a 10% margin counts as a
            // match. An expected 4096 MB is cleared from 3687 MB upward.
            if (runningXmxMb >= expectedXmxMb * 0.9) {
                Files.deleteIfExists(restartPendingMarker);
                log.info("[ServerControl] Restart marker auto-cleared — running Xmx "
                        + runningXmxMb + "MB matches expected " + expectedXmxMb + "MB");
            } else {
                log.warning("[ServerControl] Restart marker kept — running Xmx "
                        + runningXmxMb + "MB but expected " + expectedXmxMb + "MB."
                        + (this.mode == Mode.BARE_PAPER
                            ? " Supervisor did not use start.sh — relaunch via start.sh for RAM change to apply."
                            : " Check AMP instance config."));
            }
        } catch (Exception e) {
            log.info("[ServerControl] tryAutoClearRestartMarker failed: " + e.getMessage());
        }
    }

    private long readExpectedXmxMb() {
        try {
            if (this.mode == Mode.AMP && ampKvpPath != null && Files.exists(ampKvpPath)) {
                for (String line : Files.readAllLines(ampKvpPath, StandardCharsets.UTF_8)) {
                    if (line.startsWith("Java.MaxHeapSizeMB=")) {
                        String val = line.substring("Java.MaxHeapSizeMB=".length()).trim();
                        try { return Long.parseLong(val); } catch (Exception ignored) {}
                    }
                }
                // In AMP mode jvm.env is never consulted, even when the KVP lacks the key or the
                // value is unparsable.
                return 0;
            }
            Path envFile = Paths.get("jvm.env");
            if (Files.exists(envFile)) {
                for (String line : Files.readAllLines(envFile, StandardCharsets.UTF_8)) {
                    if (line.startsWith("XMX=")) {
                        // This strips the unit suffix and any other non-digits, so "XMX=4096M"
                        // gives 4096. The result is read as MB, so a value written in G would be
                        // read as that many MB.
                        String val = line.substring(4).replaceAll("[^0-9]", "");
                        try { return Long.parseLong(val); } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}
        return 0;
    }

    private String readAmpInstanceName(String confPath, String fallback) {
        try {
            // Whichever of the two keys appears first in the file is used. The fallback is
            // returned only when neither key is present or the file can't be read.
            for (String line : Files.readAllLines(Paths.get(confPath), StandardCharsets.UTF_8)) {
                if (line.startsWith("AMP.InstanceName=")) {
                    return line.substring("AMP.InstanceName=".length()).trim();
                }
                if (line.startsWith("InstanceName=")) {
                    return line.substring("InstanceName=".length()).trim();
                }
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    public Mode getMode() { return mode; }

    public String getModeDescription() {
        return switch (mode) {
            // ampInstance may be null, in which case this prints "(null)".
            case AMP        -> "CubeCoders AMP (" + ampInstance + ")";
            case BARE_PAPER -> isSystemdManaged() ? "Bare Paper (systemd)" : "Bare Paper";
            case UNKNOWN    -> "Unknown";
        };
    }

    /**
     * Unit name this JVM was launched under (e.g. "mc-paper" for
     * mc-paper.service). Detected at runtime from /proc/self/cgroup.
     * Returns null if no active systemd unit was detected.
     */
    public String getSystemdUnit() {
        if (systemdCached == null) detectSystemdUnit();
        return systemdUnitCached;
    }

    /**
     * A null value means detection hasn't run yet. Both getters trigger it lazily on first use.
     */
    private Boolean systemdCached = null;
    private String systemdUnitCached = null;

    public boolean isSystemdManaged() {
        if (systemdCached != null) return systemdCached;
        detectSystemdUnit();
        return Boolean.TRUE.equals(systemdCached);
    }

    private void detectSystemdUnit() {
        // 1. Parse /proc/self/cgroup for the systemd unit name. The cgroup
        //    path contains the service name after the last slash, e.g.
        //    "0::/system.slice/mc-paper.service".
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/cgroup"), StandardCharsets.UTF_8)) {
                // The unit name is the text between the last '/' before ".service" and ".service".
                // For "0::/system.slice/mc-paper.service" that gives "mc-paper".
                int idx = line.indexOf(".service");
                if (idx < 0) continue;
                int slash = line.lastIndexOf('/', idx);
                if (slash < 0) continue;
                String unit = line.substring(slash + 1, idx);
                if (unit.isEmpty()) continue;
                // 2. Verify the unit is actually active (handles stale cgroup
                //    entries on non-systemd hosts).
                Process p = new ProcessBuilder("systemctl", "is-active", "--quiet", unit)
                        .redirectErrorStream(true).start();
                // If systemctl doesn't finish within 5 s the unit counts as inactive. exitValue is
                // only read after waitFor returns true, because calling it on a live process
                // throws.
                boolean ok = p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS) && p.exitValue() == 0;
                if (ok) {
                    systemdCached = true;
                    systemdUnitCached = unit;
                    log.info("[ServerControl] systemd unit detected: " + unit + ".service (active)");
                    return;
                }
            }
        } catch (Exception e) {
            log.fine("[ServerControl] systemd unit detection failed: " + e.getMessage());
        }
        // A failed or negative detection is cached as false, so systemctl isn't probed again for
        // the life of this instance.
        systemdCached = false;
        systemdUnitCached = null;
    }

    /**
     * True when a systemd parent exists (isSystemdManaged) but it's NOT
     * start.sh — i.e. the systemd unit directly exec's java. The operator
     * should point ExecStart at `bash start.sh` so restarts go through our
     * supervisor logic.
     */
    public boolean isSystemdDirectJavaExec() {
        if (!isSystemdManaged()) return false;
        // start.sh touches .nova-supervised before launching java; if it is
        // absent, java was exec'd directly.
        return !Files.exists(Paths.get(".nova-supervised"));
    }

    /** True after a jvm.env / AMP KVP change that requires restart. */
    public boolean isRestartRequired() {
        return Files.exists(restartPendingMarker);
    }

    public void markRestartRequired(String reason) {
        try {
            Files.writeString(restartPendingMarker,
                    reason + "\n" + System.currentTimeMillis(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warning("[ServerControl] Failed to write restart marker: " + e.getMessage());
        }
    }

    public void clearRestartMarker() {
        try { Files.deleteIfExists(restartPendingMarker); } catch (IOException ignored) {}
    }

    // -------------------------------------------------------------------
    //  server.properties
    // -------------------------------------------------------------------

    /** Curated server.properties keys the dashboard exposes. */
    public static final List<String> CURATED_KEYS = List.of(
            "motd",
            "max-players",
            "view-distance",
            "simulation-distance",
            "difficulty",
            "gamemode",
            "hardcore",
            "pvp",
            "spawn-protection",
            "white-list",
            "enforce-whitelist",
            "online-mode",
            "allow-nether",
            "allow-flight",
            "accepts-transfers");

    public Map<String, String> readCuratedProperties() {
        Map<String, String> all = readAllProperties();
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : CURATED_KEYS) out.put(k, all.getOrDefault(k, ""));
        return out;
    }

    public Map<String, String> readAllProperties() {
        Map<String, String> out = new LinkedHashMap<>();
        Path path = Paths.get("server.properties");
        if (!Files.exists(path)) return out;
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                // The split is on the first '=', so values may themselves contain '='. Leading
                // whitespace is trimmed from the key but the value is kept verbatim.
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String k = line.substring(0, eq).trim();
                String v = line.substring(eq + 1);
                out.put(k, v);
            }
        } catch (IOException e) {
            log.warning("[ServerControl] Failed to read server.properties: " + e.getMessage());
        }
        return out;
    }

    /**
     * Write the supplied diff into server.properties. Preserves comments and
     * order; substitutes values for matching keys and appends keys that are
     * missing. Returns a description of each change made.
     */
    public List<String> writeServerProperties(Map<String, String> updates) throws IOException {
        Path path = Paths.get("server.properties");
        if (!Files.exists(path)) throw new IOException("server.properties not found at " + path.toAbsolutePath());
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>(lines.size());
        Map<String, Boolean> seen = new LinkedHashMap<>();
        // Every requested key starts as unseen. Keys still unseen after the pass are appended at
        // the end in the map's iteration order.
        for (String k : updates.keySet()) seen.put(k, false);
        List<String> changes = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                out.add(line);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                out.add(line);
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1);
            if (updates.containsKey(key)) {
                String newVal = updates.get(key);
                seen.put(key, true);
                // Values are compared exactly, with no trimming, so "20" and "20 " count as a
                // change and the line is rewritten.
                if (!value.equals(newVal)) {
                    out.add(key + "=" + newVal);
                    changes.add(key + "='" + value + "' → '" + newVal + "'");
                } else {
                    out.add(line); // unchanged — preserve exact bytes
                }
            } else {
                out.add(line);
            }
        }
        // Append any keys that weren't in the original file
        for (Map.Entry<String, Boolean> e : seen.entrySet()) {
            if (!e.getValue()) {
                out.add(e.getKey() + "=" + updates.get(e.getKey()));
                changes.add(e.getKey() + ": (new) → '" + updates.get(e.getKey()) + "'");
            }
        }
        // The file is rewritten in full even when nothing changed. A key that appears twice in the
        // file has both occurrences replaced.
        Files.write(path, out, StandardCharsets.UTF_8);
        if (!changes.isEmpty()) {
            log.info("[ServerControl] server.properties updated with " + changes.size() + " change(s)");
            for (String c : changes) log.info("[ServerControl]   " + c);
        }
        return changes;
    }

    // -------------------------------------------------------------------
    //  JVM heap
    // -------------------------------------------------------------------

    public record JvmInfo(
            long currentXmsMb,
            long currentXmxMb,
            long systemTotalMb,
            long systemFreeMb,
            long processRssMb,
            long processCgroupMb,
            long recommendedMaxHeapMb,
            String flags) {}

    public JvmInfo readJvmInfo() {
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        long heapMax = mem.getHeapMemoryUsage().getMax();
        long heapInit = mem.getHeapMemoryUsage().getInit();
        long envXms = readEnvHeapMb("XMS");
        long envXmx = readEnvHeapMb("XMX");
        // jvm.env wins over the live JMX values, so the dashboard shows the configured heap even
        // before a restart applies it.
        long currentXmsMb = envXms > 0 ? envXms : (heapInit / (1024 * 1024));
        long currentXmxMb = envXmx > 0 ? envXmx : (heapMax / (1024 * 1024));

        long sysTotal = 0, sysFree = 0;
        // Prefer MemAvailable from /proc/meminfo as "free"; fall back to the
        // JMX free memory size when it can't be read.
        try {
            OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            sysTotal = osBean.getTotalMemorySize();
            // MemAvailable is in KiB, so it is multiplied by 1024 to get bytes. A result of zero
            // means it was unreadable, and then the JMX free size is used instead.
            long memAvailableBytes = readMemAvailableKb() * 1024L;
            sysFree = memAvailableBytes > 0 ? memAvailableBytes : osBean.getFreeMemorySize();
        } catch (Throwable ignored) {}

        StringBuilder flags = new StringBuilder();
        for (String arg : rt.getInputArguments()) {
            // -Xms, -Xmx and -Xss are left out of the flags string because the heap values are
            // reported as separate fields.
            if (!arg.startsWith("-Xms") && !arg.startsWith("-Xmx") && !arg.startsWith("-Xss")) {
                if (flags.length() > 0) flags.append(' ');
                flags.append(arg);
            }
        }

        long sysTotalMb = sysTotal / (1024 * 1024);
        long processRssMb = readProcessRssKb() / 1024;
        long processCgroupMb = readProcessCgroupMemoryBytes() / (1024 * 1024);

        // ── Max-heap recommendation ──
        // Reserve: JVM native overhead (600 MB) + OS background (400 MB)
        // + free headroom (1024 MB); clamp to 512 MB..12 GiB.
        final long TOTAL_RESERVE_MB = 600 + 400 + 1024;
        // Reserves 2024 MB in total, then clamps. For example, 8192 MB total gives 6168 MB, 2048
        // MB total gives the 512 floor, and 32768 MB total gives the 12288 cap. If the total
        // couldn't be read it is 0, which also yields 512.
        long recommendedMax = sysTotalMb - TOTAL_RESERVE_MB;
        if (recommendedMax > 12288) recommendedMax = 12288;
        if (recommendedMax < 512) recommendedMax = 512;

        // ── Anomaly watchdog ────────────────────────────────────────────────
        // A negative background bucket means the numbers don't add up; log it
        // so we have a forensic record in server.log.
        long sysFreeMb = sysFree / (1024 * 1024);
        // The cgroup figure is preferred because it includes page cache. RSS is used only when the
        // cgroup figure is unknown (0).
        long mcForCheck = processCgroupMb > 0 ? processCgroupMb : processRssMb;
        // The check is skipped when any input is unknown (0), so missing data never shows up as an
        // anomaly.
        if (sysTotalMb > 0 && mcForCheck > 0 && sysFreeMb > 0) {
            long systemBucket = sysTotalMb - mcForCheck - sysFreeMb;
            if (systemBucket < 0) {
                logMemAnomaly(sysTotalMb, mcForCheck, sysFreeMb, systemBucket);
            }
        }

        return new JvmInfo(currentXmsMb, currentXmxMb, sysTotalMb, sysFreeMb,
                processRssMb, processCgroupMb, recommendedMax, flags.toString());
    }

    private long readProcessRssKb() {
        Path status = Paths.get("/proc/self/status");
        if (!Files.exists(status)) return 0;
        try {
            for (String line : Files.readAllLines(status, StandardCharsets.UTF_8)) {
                if (line.startsWith("VmRSS:")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        try { return Long.parseLong(parts[1]); } catch (NumberFormatException ignored) { return 0; }
                    }
                    return 0;
                }
            }
        } catch (IOException ignored) {}
        return 0;
    }

    /** Read XMS/XMX from jvm.env or return 0. */
    private long readEnvHeapMb(String key) {
        Path envFile = Paths.get("jvm.env");
        if (!Files.exists(envFile)) return 0;
        try {
            for (String line : Files.readAllLines(envFile, StandardCharsets.UTF_8)) {
                if (line.startsWith(key + "=")) {
                    // Same digit-stripping as readExpectedXmxMb. Keys are matched by line prefix,
                    // so "XMS=" never matches an "XMX=" line.
                    String val = line.substring(key.length() + 1).replaceAll("[^0-9]", "");
                    try { return Long.parseLong(val); } catch (NumberFormatException ignored) {}
                }
            }
        } catch (IOException ignored) {}
        return 0;
    }

    /** MemAvailable from /proc/meminfo, in KiB. Returns 0 if file missing/parse error. */
    private long readMemAvailableKb() {
        Path meminfo = Paths.get("/proc/meminfo");
        if (!Files.exists(meminfo)) return 0;
        try {
            for (String line : Files.readAllLines(meminfo, StandardCharsets.UTF_8)) {
                if (line.startsWith("MemAvailable:")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        try { return Long.parseLong(parts[1]); } catch (NumberFormatException ignored) { return 0; }
                    }
                    return 0;
                }
            }
        } catch (IOException ignored) {}
        return 0;
    }

    /**
     * Read the CURRENT cgroup memory usage (working set, pagecache inside
     * the cgroup, etc.) for this process in bytes. Returns 0 if cgroup
     * is unavailable — caller must treat that as "unknown" (don't assume 0).
     *
     * Supports cgroup v2 (/sys/fs/cgroup/.../memory.current, preferred)
     * and cgroup v1 (memory.usage_in_bytes).
     */
    private long readProcessCgroupMemoryBytes() {
        Path cgroupFile = Paths.get("/proc/self/cgroup");
        if (!Files.exists(cgroupFile)) return 0;
        try {
            List<String> lines = Files.readAllLines(cgroupFile, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.startsWith("0::")) {
                    // cgroup v2 unified hierarchy — path after "0::"
                    String path = line.substring(3).trim();
                    // The root cgroup "0::/" maps straight to /sys/fs/cgroup. Keeping the slash
                    // would produce a double slash before memory.current.
                    if (path.equals("/")) path = "";
                    Path memCurrent = Paths.get("/sys/fs/cgroup" + path + "/memory.current");
                    if (Files.exists(memCurrent)) {
                        String val = Files.readString(memCurrent, StandardCharsets.UTF_8).trim();
                        try { return Long.parseLong(val); } catch (NumberFormatException ignored) {}
                    }
                }
            }
            // Cgroup v1 fallback (memory:/ controller)
            for (String line : lines) {
                int idx = line.indexOf(":memory:");
                // idx > 0 requires a hierarchy-id prefix such as "4:memory:/...". The v2 "0::"
                // line never contains ":memory:".
                if (idx > 0) {
                    String path = line.substring(idx + ":memory:".length()).trim();
                    Path usage = Paths.get("/sys/fs/cgroup/memory" + path + "/memory.usage_in_bytes");
                    if (Files.exists(usage)) {
                        String val = Files.readString(usage, StandardCharsets.UTF_8).trim();
                        try { return Long.parseLong(val); } catch (NumberFormatException ignored) {}
                    }
                }
            }
        } catch (IOException ignored) {}
        return 0;
    }

    // Rate-limiter for the memcalc-anomaly warning. Without this we'd log a
    // line on every dashboard poll as soon as something looks off,
    // flooding server.log.
    private volatile long lastMemAnomalyLogMs = 0L;

    /**
     * Log a memcalc anomaly (negative system-other bucket) at WARNING level
     * with a /proc/meminfo snapshot. Rate-limited to 1 line/60s so a
     * persistent condition doesn't flood the log.
     *
     * Reads /proc/meminfo fresh each call because we only get here on the
     * rare bad case — acceptable cost.
     */
    private void logMemAnomaly(long totalMb, long mcMb, long freeMb, long systemMb) {
        long now = System.currentTimeMillis();
        // Logs at most once per 60 s. The field is volatile, but the check and the update aren't
        // atomic, so two concurrent callers can both log.
        if (now - lastMemAnomalyLogMs < 60_000) return;
        lastMemAnomalyLogMs = now;

        log.warning("[memcalc] anomaly: total=" + totalMb + "MB mc=" + mcMb
                + "MB free=" + freeMb + "MB → background=" + systemMb
                + "MB (negative; pagecache is double-counted between cgroup/RSS and MemAvailable)");

        Path meminfo = Paths.get("/proc/meminfo");
        if (!Files.exists(meminfo)) return;
        try {
            StringBuilder sb = new StringBuilder("[memcalc] /proc/meminfo snapshot:");
            for (String line : Files.readAllLines(meminfo, StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.isEmpty()) continue;
                // Keep only the lines relevant to the memory breakdown.
                if (t.startsWith("MemTotal:") || t.startsWith("MemFree:")
                        || t.startsWith("MemAvailable:") || t.startsWith("Buffers:")
                        || t.startsWith("Cached:") || t.startsWith("SReclaimable:")
                        || t.startsWith("Active:") || t.startsWith("Inactive:")
                        || t.startsWith("Shmem:") || t.startsWith("Slab:")) {
                    sb.append("\n  ").append(t);
                }
            }
            log.warning(sb.toString());
        } catch (IOException ignored) {}
    }

    /** Persist new JVM heap settings. Triggers a restart-required marker. */
    public void writeJvmInfo(int xmsMb, int xmxMb) throws IOException {
        // The floor is 256 MB, and xmx is raised to at least xms. For example, (128, 100) becomes
        // (256, 256).
        if (xmsMb < 256) xmsMb = 256;
        if (xmxMb < xmsMb) xmxMb = xmsMb;
        if (this.mode == Mode.AMP) {
            writeAmpHeap(xmsMb, xmxMb);
        } else {
            writeBareJvmEnv(xmsMb, xmxMb);
            // start.sh must exist and be current, since it is what sources jvm.env on the next
            // launch.
            ensureStartScript();
        }
        // The marker is written last, only after the heap settings were persisted without an
        // exception.
        markRestartRequired("xms=" + xmsMb + "M xmx=" + xmxMb + "M");
    }

    private void writeBareJvmEnv(int xmsMb, int xmxMb) throws IOException {
        Path envFile = Paths.get("jvm.env");
        String content =
                "# NovaSyncPlugin-managed JVM heap settings\n" +
                "# Sourced by start.sh on next server restart.\n" +
                "XMS=" + xmsMb + "M\n" +
                "XMX=" + xmxMb + "M\n" +
                // G1GC flags plus the incubator Vector API module.
                "JVM_FLAGS=\"--add-modules=jdk.incubator.vector -XX:+UseG1GC -XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=200 -XX:+AlwaysPreTouch\"\n";
        Files.writeString(envFile, content, StandardCharsets.UTF_8);
        log.info("[ServerControl] Wrote jvm.env (xms=" + xmsMb + "M xmx=" + xmxMb + "M)");
    }

    /** Template version — bump when start.sh template changes. */
    private static final int START_SCRIPT_VERSION = 5;

    /** Generate a systemd-friendly start.sh wrapper (no internal restart loop). */
    private void ensureStartScript() throws IOException {
        Path start = Paths.get("start.sh");
        if (Files.exists(start)) {
            // Template version check: if the existing script doesn't have the
            // current version marker, regenerate it.
            try {
                String existing = Files.readString(start, StandardCharsets.UTF_8);
                // v5 template: systemd-friendly — no self-restart loop, uses
                // .nova-stop marker + exit codes for systemd Restart=on-failure.
                if (existing.contains("# TEMPLATE_VERSION=" + START_SCRIPT_VERSION)) {
                    return; // current version — don't overwrite operator customizations
                }
                log.info("[ServerControl] Existing start.sh is outdated (missing template v"
                        + START_SCRIPT_VERSION + ") — rewriting with systemd-friendly non-loop wrapper");
            } catch (IOException ioe) {
                // An unreadable existing script is left untouched rather than replaced.
                return; // can't read — don't risk overwriting
            }
        }
        String script = """
#!/bin/bash
# Nova Paper Server Launcher — systemd-managed, NO self-restart loop.
# Restarts are handled by systemd (mc-paper.service Restart=on-failure).
# Post-exit logic converts exit codes for correct systemd behavior:
#   .nova-stop marker present → exit 0 → systemd does NOT restart (intentional stop)
#   Clean exit without marker → exit 1 → systemd DOES restart (/restart, plugin restart)
#   Crash (non-zero)          → pass through → systemd DOES restart
#   systemctl stop            → systemd handles internally → no restart regardless
# TEMPLATE_VERSION=5 — systemd wrapper, auto-generated by NovaSyncPlugin
cd "$(dirname "$0")"

# === PILE-UP GUARD ===
# Prevents multiple start.sh instances from fighting over port 25565.
LOCKFILE="/tmp/nova-paper-supervisor.lock"
if [ -f "$LOCKFILE" ]; then
  OLD_PID=$(cat "$LOCKFILE" 2>/dev/null)
  if [ -n "$OLD_PID" ] && kill -0 "$OLD_PID" 2>/dev/null; then
    echo "[start.sh] Another instance already running (pid=$OLD_PID) — exiting to avoid pile-up."
    exit 0
  fi
  rm -f "$LOCKFILE"
fi
echo $$ > "$LOCKFILE"
trap 'rm -f "$LOCKFILE"' EXIT INT TERM
# === END PILE-UP GUARD ===

# Source heap settings from NovaSyncPlugin-managed jvm.env
if [ -f jvm.env ]; then . ./jvm.env; fi
: "${XMS:=1024M}"
: "${XMX:=2048M}"
: "${JVM_FLAGS:=--add-modules=jdk.incubator.vector -XX:+UseG1GC -XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=200 -XX:+AlwaysPreTouch}"

# JAR detection: prefer paperclip.jar > paper.jar > newest paper-*.jar (excluding backups)
JAR=""
if [ -f paperclip.jar ]; then
  JAR=paperclip.jar
elif [ -f paper.jar ]; then
  JAR=paper.jar
else
  JAR=$(ls -1t paper-*.jar 2>/dev/null | grep -v backup | head -1)
fi
if [ -z "$JAR" ]; then
  echo "FATAL: No Paper JAR found in $(pwd)!" >&2
  exit 1
fi

echo "=== start.sh: JAR=$JAR Xms=$XMS Xmx=$XMX ==="
touch .nova-supervised

# Run java (NOT exec — we need post-exit logic below)
java -Xms$XMS -Xmx$XMX $JVM_FLAGS -jar "$JAR" nogui
code=$?

rm -f .nova-supervised

# .nova-stop = plugin/operator requested a full stop → exit cleanly → no restart
if [ -f .nova-stop ]; then
  rm -f .nova-stop
  echo "Stop marker present — exiting cleanly (systemd will NOT restart)"
  exit 0
fi

# Clean exit (code 0) without stop marker = /restart or plugin-initiated restart
# Convert to exit 1 so Restart=on-failure triggers a restart
if [ "$code" -eq 0 ]; then
  echo "Clean exit, no stop marker — signaling restart to systemd (exit 1)"
  exit 1
fi

# Crash or error — pass through exit code → Restart=on-failure triggers restart
echo "Paper exited with code $code"
exit $code
""";
        Files.writeString(start, script, StandardCharsets.UTF_8);
        try {
            Files.setPosixFilePermissions(start, PosixFilePermissions.fromString("rwxr-xr-x"));
        } catch (Throwable ignored) {}
        log.info("[ServerControl] Wrote start.sh systemd wrapper (template v" + START_SCRIPT_VERSION + ")");
    }

    /** True if the supervisor (start.sh / AMP) respawns Paper after exit. */
    public boolean isLaunchedBySupervisor() {
        if (this.mode == Mode.AMP) return true; // AMP always respawns instances
        return Files.exists(Paths.get(".nova-supervised"));
    }

    /** True if start.sh exists (can be safely executed from plugin restart). */
    public boolean hasStartScript() {
        return Files.exists(Paths.get("start.sh"));
    }

    private void writeAmpHeap(int xmsMb, int xmxMb) throws IOException {
        if (this.ampKvpPath == null) throw new IOException("AMP KVP path not detected");
        // Parse-and-replace lines — AMP KVP format is "Key=Value" with no quotes.
        List<String> lines = Files.readAllLines(ampKvpPath, StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>(lines.size());
        boolean sawMin = false, sawMax = false;
        for (String line : lines) {
            // Matching keys are replaced in place, and missing ones are appended. Keys are matched
            // by line prefix, so indented lines aren't matched.
            if (line.startsWith("Java.MinHeapSizeMB=")) {
                out.add("Java.MinHeapSizeMB=" + xmsMb);
                sawMin = true;
            } else if (line.startsWith("Java.MaxHeapSizeMB=")) {
                out.add("Java.MaxHeapSizeMB=" + xmxMb);
                sawMax = true;
            } else {
                out.add(line);
            }
        }
        if (!sawMin) out.add("Java.MinHeapSizeMB=" + xmsMb);
        if (!sawMax) out.add("Java.MaxHeapSizeMB=" + xmxMb);
        Files.write(ampKvpPath, out, StandardCharsets.UTF_8);
        log.info("[ServerControl] AMP KVP updated (xms=" + xmsMb + "M xmx=" + xmxMb + "M)");
    }

    // -------------------------------------------------------------------
    //  Restart / Shutdown
    // -------------------------------------------------------------------

    /**
     * Write the .nova-restart-requested marker expected by the root-cron
     * watcher, which runs `systemctl restart` when it sees the file.
     * Returns true on success.
     *
     * Must run BEFORE the shutdown so the watcher can catch the marker
     * while we're still shutting down.
     */
    public boolean writeSystemdRestartMarker(String reason) {
        // Marker lives in the server's working directory.
        Path marker = Paths.get("").toAbsolutePath().resolve(".nova-restart-requested");
        try {
            String content = reason + "\n" + System.currentTimeMillis() + "\n";
            Files.writeString(marker, content, StandardCharsets.UTF_8);
            log.info("[ServerControl] Wrote .nova-restart-requested marker — root cron will"
                    + " execute systemctl restart mc-paper within 10s. Reason: " + reason);
            return true;
        } catch (IOException e) {
            log.severe("[ServerControl] Failed to write .nova-restart-requested: "
                    + e.getMessage() + " — restart will NOT happen automatically.");
            return false;
        }
    }

    /** Tracks whether the shutdown-hook failsafe has been armed. */
    private static volatile boolean restartFailsafeHookInstalled = false;

    /**
     * Install a JVM shutdown hook that force-exits with code 1 when the JVM
     * shuts down, so systemd Restart=on-failure relaunches us even if the
     * marker-based restart doesn't happen.
     *
     * If the JVM is already shutting down, a daemon thread halts with
     * code 1 after 2 seconds instead.
     *
     * Idempotent — safe to call multiple times.
     */
    private void installRestartFailsafeHook() {
        // The static flag makes arming once per JVM. The check and the set aren't atomic.
        if (restartFailsafeHookInstalled) return;
        restartFailsafeHookInstalled = true;
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // halt(1) — do NOT call exit() (which would re-enter hooks and
                // deadlock). Systemd Restart=on-failure sees exit!=0 and
                // relaunches us.
                System.err.println("[NovaSync/ServerControl] Force-exit(1) so systemd "
                        + "Restart=on-failure triggers a relaunch. (intentional)");
                // halt skips the remaining hooks and finalization, so it never re-enters shutdown
                // the way exit would. The exit code is 1 regardless of how the JVM was stopped.
                Runtime.getRuntime().halt(1);
            }, "nova-systemd-restart-failsafe"));
            log.info("[ServerControl] Restart failsafe shutdown-hook installed (halt(1) on JVM exit)");
        } catch (IllegalStateException alreadyShuttingDown) {
            // Shutdown already in progress → halt from a daemon thread after a short delay.
            log.warning("[ServerControl] addShutdownHook failed (shutdown in progress) — spawning daemon halt thread instead.");
            Thread t = new Thread(() -> {
                try { Thread.sleep(2_000); } catch (InterruptedException ie) {}
                Runtime.getRuntime().halt(1);
            }, "nova-systemd-restart-failsafe-daemon");
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            log.warning("[ServerControl] Failed to install restart failsafe hook: " + t.getMessage());
        }
    }

    /**
     * Spawn a detached `/bin/bash /tmp/nova-relaunch-<timestamp>.sh` that:
     *   1. Waits for this JVM to fully exit
     *   2. Runs `systemctl restart <unit>` (if the unit is enabled) OR
     *      `bash start.sh` in a detached session
     *   3. Self-deletes
     * Works regardless of host cron state — runs as the same UID as the
     * Paper JVM.
     */
    public boolean spawnDetachedRelaunch() {
        // A fresh start.sh is needed for the fallback branch of the helper.
        try { ensureStartScript(); }
        catch (IOException e) {
            log.warning("[ServerControl] Cannot ensure start.sh for relaunch: " + e.getMessage());
            return false;
        }
        File helper = new File("/tmp/nova-relaunch-" + System.currentTimeMillis() + ".sh");
        try {
            long myPid = ProcessHandle.current().pid();
            String serverDir = new File("").getAbsolutePath();
            String detectedUnit = getSystemdUnit();
            // Without a detected unit, the helper tries "mc-paper". If that unit isn't enabled,
            // the helper falls back to start.sh.
            String unitForScript = (detectedUnit != null) ? detectedUnit : "mc-paper";
            String script = """
                #!/bin/bash
                # Auto-generated by NovaSyncPlugin ServerControlManager. Self-deletes on exit.
                sleep 2
                while kill -0 %d 2>/dev/null; do
                  sleep 1
                done
                # session.lock-race guard: kernel takes a few seconds to release the
                # file lock after the JVM PID exits. Without this sleep, the new Paper
                # JVM hits 'session.lock: already locked' and crashes at boot. Hit on
                # SA 2.15.301 deploy (2026-04-27) — required manual recovery.
                sleep 5
                # Prefer systemd restart if the detected unit is installed.
                if systemctl is-enabled %s 2>/dev/null; then
                  echo '[relaunch] Using systemctl restart %s'
                  systemctl restart %s
                else
                  # Fallback: run start.sh directly (no screen).
                  echo '[relaunch] No systemd service — running start.sh directly'
                  cd '%s'
                  # Clear stale supervisor lock from a previous orphaned start.sh.
                  rm -f /tmp/nova-paper-supervisor.lock
                  setsid bash ./start.sh </dev/null >/dev/null 2>&1 &
                fi
                rm -f '%s'
                """.formatted(myPid, unitForScript, unitForScript, unitForScript, serverDir.replace("'", "'\\''"),
                              helper.getAbsolutePath().replace("'", "'\\''"));
            Files.writeString(helper.toPath(), script, StandardCharsets.UTF_8);
            try { Files.setPosixFilePermissions(helper.toPath(),
                    java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x")); }
            catch (Throwable ignored) {}
        } catch (IOException e) {
            log.warning("[ServerControl] Failed to write relaunch helper: " + e.getMessage());
            return false;
        }
        try {
            File setsid = new File("/usr/bin/setsid");
            // setsid detaches the helper from this JVM's session so it survives the shutdown. The
            // existence check uses a fixed path, but setsid itself is resolved through PATH.
            ProcessBuilder pb = setsid.exists()
                ? new ProcessBuilder("setsid", "/bin/bash", helper.getAbsolutePath())
                : new ProcessBuilder("/bin/bash", helper.getAbsolutePath());
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("/tmp/nova-relaunch.log")));
            pb.redirectError(ProcessBuilder.Redirect.appendTo(new File("/tmp/nova-relaunch.log")));
            pb.start();
        } catch (IOException e) {
            log.warning("[ServerControl] Failed to spawn relaunch helper: " + e.getMessage());
            return false;
        }
        log.info("[ServerControl] Detached relaunch helper spawned (log: /tmp/nova-relaunch.log)");
        return true;
    }

    /**
     * This is set on each scheduleRestart call. It reports only the latest choice, not the outcome
     * of the restart.
     */
    private volatile boolean lastRestartWillAutoRelaunch = false;

    /** True if the most recent scheduleRestart() will come back up automatically via supervisor/systemd. */
    public boolean willAutoRelaunch() { return lastRestartWillAutoRelaunch; }

    /**
     * Graceful restart with warning countdown.
     *
     *   - AMP: shut down and rely on the AMP supervisor to relaunch.
     *   - systemd: save worlds, write the .nova-restart-requested marker,
     *     arm the halt(1) failsafe hook, then shut down so
     *     Restart=on-failure relaunches us.
     *   - Otherwise: spawn our own detached relaunch helper, then shut down.
     */
    public void scheduleRestart(int delaySeconds) {
        int warningSeconds = plugin.getRestartWarningSeconds();
        // Clamps the request to 1..300 s, then raises it to at least the warning window. For
        // example, a request of 600 with a 30 s warning gives 300, and a request of 5 with a 30 s
        // warning gives 30, so the countdown always fits before shutdown.
        int delay = Math.max(Math.max(1, Math.min(delaySeconds, 300)), warningSeconds);

        log.warning("[ServerControl] Graceful restart scheduled in " + delay + "s (warning countdown=" + warningSeconds + "s)");

        // ── Restart eligibility + strategy ────────────────────────────────
        // AMP: rely on the AMP supervisor to relaunch Paper after shutdown.
        // systemd: marker + exit(1) so Restart=on-failure triggers.
        // bare-Paper w/o supervisor: spawn detached relaunch helper.
        boolean useSystemdMarker;
        // The strategy is chosen in the order AMP, then systemd, then the detached helper. The
        // systemd check is skipped in AMP mode.
        if (this.mode == Mode.AMP) {
            log.warning("[ServerControl] AMP mode — relying on AMP supervisor to auto-restart this instance"
                    + " after shutdown. If the server does not come back, enable 'Restart on crash' in the"
                    + " AMP instance config or click Restart in the panel.");
            lastRestartWillAutoRelaunch = true;
            useSystemdMarker = false;
        } else if (isSystemdManaged()) {
            log.info("[ServerControl] Running under systemd — using marker-file restart pattern.");
            lastRestartWillAutoRelaunch = true;
            useSystemdMarker = true;
        } else {
            log.warning("[ServerControl] No systemd/AMP supervisor — spawning detached relaunch helper.");
            // Spawning the helper happens now, before the countdown. The helper waits until this
            // PID has exited, however long the delay is.
            lastRestartWillAutoRelaunch = spawnDetachedRelaunch();
            if (!lastRestartWillAutoRelaunch) {
                log.severe("[ServerControl] Detached relaunch FAILED — server will NOT auto-restart."
                        + " Admin must relaunch manually.");
            }
            useSystemdMarker = false;
        }

        if (warningSeconds > 0) {
            Bukkit.getScheduler().runTask(plugin, () -> plugin.broadcastRestartWarning(
                "\u26A0 Server restart in " + delay + " seconds \u2014 please log out or stay still!"));

            int[] countdownTicks = {10, 5, 3, 2, 1};
            for (int tick : countdownTicks) {
                // Only ticks that are strictly shorter than the delay are scheduled. A tick equal
                // to or above the delay would get a zero or negative offset and fire at once, out
                // of order.
                if (tick < delay) {
                    final int t = tick;
                    // Bukkit delays are in server ticks at 20 per second. With a 30 s delay, the 5
                    // s tick fires at (30-5)*20 = 500 ticks.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> broadcastCountdownTick(t), (delay - t) * 20L);
                }
            }
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (useSystemdMarker) {
                try { Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                        "[Nova] Restart requested — will execute within 10s via systemd.",
                        net.kyori.adventure.text.format.NamedTextColor.GOLD)); }
                catch (Throwable ignored) {}
                // Worlds are saved before the marker is written, so a restart triggered by the
                // watcher doesn't lose recent changes.
                for (org.bukkit.World world : Bukkit.getWorlds()) {
                    try { world.save(); } catch (Throwable ignored) {}
                }
                // Write the root-cron marker BEFORE exit so the watcher has
                // something to act on.
                boolean markerOk = writeSystemdRestartMarker("dashboard restart");

                // ── FAILSAFE ─────────────────────────────────────────────────
                // Arm a JVM shutdown hook that force-halts the process with
                // exit code 1, so systemd Restart=on-failure relaunches us even
                // if the marker-based restart doesn't happen.
                installRestartFailsafeHook();

                if (!markerOk) {
                    // Marker write failed — the shutdown hook is the only relaunch path.
                    log.warning("[ServerControl] Marker write failed — relying on halt(1)"
                            + " shutdown-hook + systemd Restart=on-failure for the relaunch.");
                }
                // The shutdown hook fires after Bukkit tears down.
                Bukkit.shutdown();
            } else {
                try { Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                        "[Nova] Server restarting now...",
                        net.kyori.adventure.text.format.NamedTextColor.GOLD)); }
                catch (Throwable ignored) {}
                Bukkit.shutdown();
            }
        }, delay * 20L);
    }

    private void broadcastCountdownTick(int secondsLeft) {
        net.kyori.adventure.title.Title.Times times = net.kyori.adventure.title.Title.Times.times(
                java.time.Duration.ZERO,
                java.time.Duration.ofMillis(1200),
                java.time.Duration.ZERO);

        net.kyori.adventure.text.Component titleComp = net.kyori.adventure.text.Component.text(
                "\u26A0 " + secondsLeft, net.kyori.adventure.text.format.NamedTextColor.RED,
                net.kyori.adventure.text.format.TextDecoration.BOLD);
        net.kyori.adventure.text.Component subtitleComp = net.kyori.adventure.text.Component.text(
                "second" + (secondsLeft != 1 ? "s" : "") + " to restart",
                net.kyori.adventure.text.format.NamedTextColor.GOLD);
        net.kyori.adventure.title.Title title = net.kyori.adventure.title.Title.title(
                titleComp, subtitleComp, times);

        net.kyori.adventure.text.Component actionbar = net.kyori.adventure.text.Component.text(
                "\u26A0 Restart in " + secondsLeft + "s",
                net.kyori.adventure.text.format.NamedTextColor.RED);

        for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
            try {
                p.showTitle(title);
                p.sendActionBar(actionbar);
                // Pitch rises as the countdown falls: 10 s gives 0.8+1.2*(1-0.667) = 1.2, and 1 s
                // gives about 1.92. The value is capped at 2.0 below because ticks of 15 s and
                // above aren't scheduled.
                float pitch = 0.8f + (1.2f * (1.0f - (secondsLeft / 15.0f)));
                p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, Math.min(pitch, 2.0f));
            } catch (Throwable ignored) {}
        }
        log.info("[RestartWarning] countdown tick: " + secondsLeft + "s remaining");
    }
}
