package com.cyririo.sync;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Scheduled world backups, driven by the single {@code ns_backup_config} row (re-read on every
 * check, so dashboard edits apply without a restart).
 *
 * <p>Every 5 minutes the manager checks whether {@code interval_hours} have passed since the
 * newest archive. If so (and, with {@code activity_gated}, someone has played since), it saves
 * the worlds on the main thread ({@code pre_save}), then zips every world folder off the main
 * thread at {@code compression_level}, skipping paths that match {@code exclude_patterns} and
 * {@code session.lock}. The archive is read back to verify it, tiered monthly / weekly / daily
 * (the first archive of a month or ISO week takes the higher tier) and logged to
 * {@code ns_backup_history}. Retention then keeps the newest {@code retain_*} archives per tier
 * and enforces {@code max_age_days} and {@code max_total_mb}; protected archives and the newest
 * one are never deleted. A failed run notifies WhatsApp ({@code backup-failed}).</p>
 *
 * <p>Archives: {@code <data folder>/backups/backup-yyyyMMdd-HHmmss-<tier>.zip}.</p>
 */
public final class BackupManager {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * 5 min × 60 s × 20 ticks = 6000 ticks.
     */
    private static final long CHECK_PERIOD_TICKS = 5L * 60L * 20L;

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    private final File dir;
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile long lastActivityMs;

    public BackupManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        this.dir = backupDir(plugin);
        // The first check runs after 2400 ticks (2 minutes), then every 6000 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::check, 2L * 60L * 20L, CHECK_PERIOD_TICKS);
    }

    /** Folder holding the archives; also read by {@link OffsiteBackupManager}. */
    static File backupDir(NovaSyncPlugin plugin) {
        return new File(plugin.getDataFolder(), "backups");
    }

    /** Archives in the backup folder, newest first. */
    static List<File> listArchives(File dir) {
        // Names embed yyyyMMdd-HHmmss, so reverse name order is newest first. A folder that cannot
        // be listed gives an empty list.
        File[] files = dir.listFiles((d, n) -> n.startsWith("backup-") && n.endsWith(".zip"));
        List<File> out = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        out.sort(Comparator.comparing(File::getName).reversed());
        return out;
    }

    /** Main thread, every 5 minutes. */
    private void check() {
        // Activity is recorded before the running check, so a player online during a backup still
        // counts for the next gate.
        if (!Bukkit.getOnlinePlayers().isEmpty()) lastActivityMs = System.currentTimeMillis();
        if (running.get()) return;
        Map<String, Object> cfg = db.getBackupConfig();
        if (cfg == null || !bool(cfg, "enabled", true)) return;
        List<File> existing = listArchives(dir);
        // With no archive yet, last is 0. The interval has then always passed and the activity
        // gate below is skipped.
        long last = existing.isEmpty() ? 0L : existing.get(0).lastModified();
        // An interval of 0 or less is raised to 1 hour. The default 2 hours gives 7,200,000 ms.
        long intervalMs = Math.max(1, num(cfg, "interval_hours", 2)) * 3_600_000L;
        if (System.currentTimeMillis() - last < intervalMs) return;
        if (bool(cfg, "activity_gated", false) && last > 0 && lastActivityMs < last) return;
        // The flag is taken only when a run will really start. The async task's finally releases
        // it, on failure too.
        if (!running.compareAndSet(false, true)) return;
        List<String> worldNames = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) {
            // Worlds are saved here on the main thread before zipping starts off it. A failed save
            // is logged and the world is still archived.
            if (bool(cfg, "pre_save", true)) {
                try { w.save(); } catch (Throwable t) { plugin.getLogger().warning("[Backup] save of " + w.getName() + " failed: " + t.getMessage()); }
            }
            worldNames.add(w.getName());
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                runBackup(cfg, worldNames);
            } catch (Throwable t) {
                plugin.getLogger().warning("[Backup] FAILED: " + t.getClass().getSimpleName() + ": " + t.getMessage());
                WhatsAppNotifier wa = plugin.getWhatsApp();
                if (wa != null) wa.onBackupFailed(t.getClass().getSimpleName() + ": " + t.getMessage());
            } finally {
                running.set(false);
            }
        });
    }

    private void runBackup(Map<String, Object> cfg, List<String> worldNames) throws IOException {
        long started = System.currentTimeMillis();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        LocalDateTime now = LocalDateTime.now();
        // The tier is chosen before the new archive exists, so it is compared with earlier
        // archives only.
        String tier = tierFor(now, listArchives(dir));
        File out = new File(dir, "backup-" + now.format(STAMP) + "-" + tier + ".zip");
        // ".zip.part" does not end in ".zip", so listArchives and prune never see a half-written
        // archive. The rename below happens only after the stream has closed.
        File tmp = new File(dir, out.getName() + ".part");
        List<String> excludes = new ArrayList<>();
        // Patterns are trimmed and lower-cased to match excluded(). The empty default adds no
        // pattern.
        for (String s : String.valueOf(cfg.getOrDefault("exclude_patterns", "")).split(",")) {
            if (!s.isBlank()) excludes.add(s.trim().toLowerCase(Locale.ROOT));
        }
        File container = Bukkit.getServer().getWorldContainer();
        int entries = 0;
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            // Clamped to the zip range 0-9.
            zos.setLevel(Math.max(0, Math.min(9, num(cfg, "compression_level", 4))));
            for (String w : worldNames) entries += addTree(zos, new File(container, w), w, excludes);
        } catch (IOException e) {
            Files.deleteIfExists(tmp.toPath());
            throw e;
        }
        Files.move(tmp.toPath(), out.toPath());
        // verify compares against the number of files actually written, so files skipped during
        // the walk do not fail it.
        String note = verify(out, entries);
        db.logBackup(out.getName(), out.length(), "scheduled", tier, String.join(",", worldNames),
            System.currentTimeMillis() - started, false, note == null, note);
        plugin.getLogger().info("[Backup] " + out.getName() + " written (" + (out.length() / 1024) + " KiB, "
            + entries + " files, " + (note == null ? "verified" : "verification FAILED: " + note) + ")");
        if (note != null) {
            WhatsAppNotifier wa = plugin.getWhatsApp();
            if (wa != null) wa.onBackupFailed(out.getName() + " failed verification: " + note);
        }
        // Pruning runs after the history row is written. The new archive is passed in so retention
        // never removes it.
        prune(cfg, out);
    }

    private int addTree(ZipOutputStream zos, File root, String prefix, List<String> excludes) throws IOException {
        if (!root.exists()) return 0;
        int n = 0;
        File[] kids = root.isDirectory() ? root.listFiles() : new File[] { root };
        if (kids == null) return 0;
        for (File f : kids) {
            String name = f.getName();
            String entry = root.isDirectory() ? prefix + "/" + name : prefix;
            // Exclusion and session.lock are tested on every name, so a matching directory drops
            // its whole subtree. A root that is a plain file becomes one entry named prefix.
            if (excluded(name, excludes) || name.equals("session.lock")) continue;
            if (f.isDirectory()) {
                n += addTree(zos, f, entry, excludes);
                continue;
            }
            try (InputStream in = new FileInputStream(f)) {
                zos.putNextEntry(new ZipEntry(entry));
                in.transferTo(zos);
                zos.closeEntry();
                n++;
            } catch (IOException e) {
                // A file that vanished or is locked mid-walk is skipped; the archive stays usable.
                plugin.getLogger().fine("[Backup] skipped " + f + ": " + e.getMessage());
            }
        }
        return n;
    }

    /** Pattern = a path segment name (case-insensitive), or "*.ext" for a suffix. */
    private static boolean excluded(String name, List<String> patterns) {
        String lc = name.toLowerCase(Locale.ROOT);
        for (String p : patterns) {
            // A pattern starting with "*" matches a suffix: "*.log" excludes "latest.log". A bare
            // "*" matches every name.
            if (p.startsWith("*") ? lc.endsWith(p.substring(1)) : lc.equals(p)) return true;
        }
        return false;
    }

    /** Reads every entry back (the zip stream checks sizes and CRCs); null when sound. */
    private static String verify(File zip, int expected) {
        int n = 0;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buf = new byte[64 * 1024];
            while (zis.getNextEntry() != null) {
                // Each entry must be read to its end for the stream to check its CRC and size.
                while (zis.read(buf) >= 0) { /* drain */ }
                n++;
            }
        } catch (IOException e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        return n == expected ? null : "entry count " + n + " != " + expected;
    }

    private static String tierFor(LocalDateTime now, List<File> archives) {
        boolean month = false, week = false;
        for (File f : archives) {
            LocalDateTime t = stampOf(f);
            if (t == null) continue;
            if (t.getYear() == now.getYear() && t.getMonth() == now.getMonth()) month = true;
            if (t.get(IsoFields.WEEK_BASED_YEAR) == now.get(IsoFields.WEEK_BASED_YEAR)
                    && t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)) week = true;
        }
        // The first archive of a calendar month is monthly. Otherwise the first of its ISO week is
        // weekly. Everything else is daily.
        return !month ? "monthly" : !week ? "weekly" : "daily";
    }

    private static LocalDateTime stampOf(File f) {
        // "backup-" is 7 characters and the stamp 15, so characters 7 to 22 are the stamp. Names
        // that do not parse give null and are ignored.
        try { return LocalDateTime.parse(f.getName().substring(7, 22), STAMP); } catch (Exception e) { return null; }
    }

    private static String tierOf(File f) {
        String n = f.getName();
        // The text between the last '-' and ".zip": backup-yyyyMMdd-HHmmss-weekly.zip gives
        // "weekly". An unknown tier counts as daily in prune.
        return n.substring(n.lastIndexOf('-') + 1, n.length() - 4);
    }

    private void prune(Map<String, Object> cfg, File newest) {
        Set<String> protectedNames = new HashSet<>();
        for (Map<String, Object> row : db.getBackupHistory(5000)) {
            if (bool(row, "protected", false)) protectedNames.add(String.valueOf(row.get("filename")));
        }
        List<File> all = listArchives(dir);
        List<File> keep = new ArrayList<>();
        int daily = 0, weekly = 0, monthly = 0;
        // Archives come newest first, so each tier keeps its newest retain_* archives.
        for (File f : all) {
            String t = tierOf(f);
            boolean tierKeep = switch (t) {
                case "monthly" -> monthly++ < num(cfg, "retain_monthly", 1);
                case "weekly" -> weekly++ < num(cfg, "retain_weekly", 2);
                default -> daily++ < num(cfg, "retain_daily", 3);
            };
            if (tierKeep || f.equals(newest) || protectedNames.contains(f.getName())) keep.add(f);
            else delete(f, "retention");
        }
        // 90 days is 7,776,000,000 ms, and 0 or less turns the age limit off. The default 102400
        // MB is 100 GiB.
        long maxAgeMs = num(cfg, "max_age_days", 90) * 86_400_000L;
        long maxBytes = num(cfg, "max_total_mb", 102400) * 1024L * 1024L;
        long total = 0;
        for (File f : keep) total += f.length();
        // Walks from the oldest archive up to index 1, so index 0, the newest, is never removed,
        // and neither is a protected archive. With max_total_mb at 0, every other unprotected
        // archive goes.
        for (int i = keep.size() - 1; i > 0; i--) {
            File f = keep.get(i);
            if (protectedNames.contains(f.getName())) continue;
            boolean tooOld = maxAgeMs > 0 && System.currentTimeMillis() - f.lastModified() > maxAgeMs;
            if (tooOld || total > maxBytes) {
                total -= f.length();
                delete(f, tooOld ? "max age" : "size cap");
            }
        }
    }

    private void delete(File f, String why) {
        // The history row is removed only when the file is really gone.
        if (f.delete()) {
            db.deleteBackupRecord(f.getName());
            plugin.getLogger().info("[Backup] pruned " + f.getName() + " (" + why + ")");
        }
    }

    static int num(Map<String, Object> m, String k, int def) {
        Object v = m.get(k);
        // Numbers are truncated by intValue. Text that is not an integer falls back to def.
        if (v instanceof Number n) return n.intValue();
        try { return v == null ? def : Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) { return def; }
    }

    static boolean bool(Map<String, Object> m, String k, boolean def) {
        Object v = m.get(k);
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.intValue() != 0;
        // Only "1" and "true" (any case) are true. Any other text that is present gives false, not
        // def.
        return v == null ? def : v.toString().equals("1") || v.toString().equalsIgnoreCase("true");
    }
}
