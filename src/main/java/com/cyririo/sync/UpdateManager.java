/*
 * Runs a self-update of the plugin as a single Job that moves through the Stage values.
 * startUpdate creates the job and hands the download to an async task. That task checks the JAR's
 * size, ZIP header, plugin.yml version and optional SHA-256, then moves it into the plugins folder
 * and passes control to the main thread. On the main thread the code broadcasts a countdown and
 * then deletes the other NovaSyncPlugin JARs and stops the server. The current job sits in an
 * AtomicReference, and its volatile fields are read by toStatusJson and cancel from other threads.
 * Each stage change is written to update-state.json, which the constructor reads and deletes on
 * the next start.
 */
package com.cyririo.sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 * In-plugin auto-update manager.
 * Downloads a new JAR from the given URL, validates the downloaded JAR
 * (magic bytes, plugin.yml, version), stages it in the plugins folder and
 * shuts the server down so it can be restarted with the new JAR.
 */
public class UpdateManager {

    /**
     * Supplies the data folder (home of the state file), its parent used as the plugins folder,
     * the logger and the owner for scheduled tasks.
     */
    private final NovaSyncPlugin plugin;

    // ─── In-process state machine ────────────────────────────────────────────

    public enum Stage {
        /**
         * Normal order is DOWNLOADING, VALIDATING, STAGED, ANNOUNCING, SHUTTING_DOWN; FAILED is
         * set by fail or cancel. IDLE is never assigned here, but startUpdate treats it like
         * FAILED, as a state that may be replaced.
         */
        IDLE, DOWNLOADING, VALIDATING, STAGED, ANNOUNCING, SHUTTING_DOWN, FAILED
    }

    /**
     * One update attempt; fields changed after creation are volatile because the async download,
     * the main-thread tasks and status callers all touch them.
     */
    public static class Job {
        public final UUID jobId;
        public volatile Stage stage;
        /**
         * Stays at 99 or below while bytes arrive and is set to 100 only after the stream ends.
         */
        public volatile int progress;          // 0–100
        public final String targetVersion;
        public final String downloadUrl;
        public volatile String tmpPath;        // where JAR was downloaded
        public volatile String finalPath;      // where JAR was staged in plugins/
        /**
         * Holds only the first matching JAR found at staging; doShutdown lists the folder again
         * and deletes every match.
         */
        public volatile String oldJarPath;     // path of the old JAR to delete at shutdown
        public final long startedAt;
        public volatile String failReason;
        public final long sizeBytes;
        public final String sha256;
        public final int graceSeconds;
        /**
         * Bounded to the newest 50 timestamped lines by log.
         */
        private final Deque<String> messages = new ConcurrentLinkedDeque<>();

        Job(String targetVersion, String downloadUrl, long sizeBytes, String sha256, int graceSeconds) {
            this.jobId = UUID.randomUUID();
            // Starts in DOWNLOADING rather than IDLE because startUpdate schedules the download
            // right after creating the job.
            this.stage = Stage.DOWNLOADING;
            this.progress = 0;
            this.targetVersion = targetVersion;
            this.downloadUrl = downloadUrl;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
            this.graceSeconds = graceSeconds;
            this.startedAt = System.currentTimeMillis();
        }

        public void log(String msg) {
            // A new SimpleDateFormat per call, since that class is not thread-safe and log runs on
            // both async and main threads.
            messages.addLast("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + msg);
            while (messages.size() > 50) messages.pollFirst();
        }

        /**
         * Returns a snapshot copy, so callers can iterate while other threads keep logging.
         */
        public List<String> getMessages() { return new ArrayList<>(messages); }
    }

    /**
     * Keeps the last job even after it fails or finishes, so status and cancel can still see it;
     * only startUpdate replaces it.
     */
    private final AtomicReference<Job> currentJob = new AtomicReference<>(null);

    public UpdateManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        // Runs before any job exists, so any state file found was written by an earlier run.
        checkStaleStagedUpdate();
    }

    /**
     * A leftover file still marked STAGED means an earlier run staged a JAR but never reached
     * SHUTTING_DOWN. The file is deleted after any successful read, so the warning appears once;
     * if reading fails, the file stays.
     */
    private void checkStaleStagedUpdate() {
        File stateFile = new File(plugin.getDataFolder(), "update-state.json");
        if (stateFile.exists()) {
            try {
                String content = new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8);
                if (content.contains("\"STAGED\"")) {
                    plugin.getLogger().warning("[UpdateManager] Found update-state.json with STAGED status — a previous update was staged but restart didn't apply it. Investigate.");
                }
                stateFile.delete();
            } catch (IOException e) {
                plugin.getLogger().warning("[UpdateManager] Failed to read stale update-state.json: " + e.getMessage());
            }
        }
    }

    /**
     * Null only before the first update; afterwards it may be a failed or finished job.
     */
    public Job currentJob() { return currentJob.get(); }

    /**
     * Trigger a new update. Returns the Job if started, or null if one is already running.
     */
    public Job startUpdate(String targetVersion, String downloadUrl, long sizeBytes,
                           String sha256, int graceSeconds) {
        Job existing = currentJob.get();
        // Any job in an active stage blocks a new one; only a FAILED or IDLE job may be replaced.
        if (existing != null && existing.stage != Stage.FAILED && existing.stage != Stage.IDLE) {
            return null;
        }
        // Clamps grace to 0..300 seconds, e.g. 900 becomes 300 and -5 becomes 0, which later means
        // immediate shutdown.
        if (graceSeconds < 0) graceSeconds = 0;
        if (graceSeconds > 300) graceSeconds = 300;

        Job job = new Job(targetVersion, downloadUrl, sizeBytes, sha256, graceSeconds);
        // Swaps only if the job read above is still current, so two concurrent callers cannot both
        // start; the loser gets null.
        if (!currentJob.compareAndSet(existing, job)) return null; // race

        job.log("Starting update to v" + targetVersion);
        persistState(job);

        // Run download + validation asynchronously (prevents blocking MC main thread)
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> runDownload(job));
        return job;
    }

    /**
     * Cancel the current update (only before shutdown stage).
     */
    public boolean cancel(UUID jobId) {
        Job job = currentJob.get();
        if (job == null || !job.jobId.equals(jobId)) return false;
        // Shares the job's lock with the two checkpoints in runDownload, so a cancel and a move to
        // VALIDATING or STAGED cannot interleave; those checkpoints see FAILED and remove their
        // files.
        synchronized (job) {
            // From SHUTTING_DOWN onward the old JARs are being deleted and the server is stopping,
            // so cancel is refused. ANNOUNCING can still be cancelled, because the countdown tasks
            // and doShutdown check the stage.
            if (job.stage == Stage.SHUTTING_DOWN) return false; // too late

            job.stage = Stage.FAILED;
        }
        job.failReason = "Cancelled by admin";
        job.log("Update cancelled by admin");

        // Clean up downloaded file
        if (job.tmpPath != null) {
            // tmpPath may already be renamed away; finalPath is set only after staging, so a
            // cancel during the countdown removes the staged JAR.
            new File(job.tmpPath).delete();
        }
        if (job.finalPath != null) {
            new File(job.finalPath).delete();
        }

        persistState(job);
        return true;
    }

    // ─── Download + validate (runs on async thread) ──────────────────────────

    private void runDownload(Job job) {
        // Everything runs inside one try, so any exception, including I/O errors from
        // isDirectChild, ends in fail.
        try {
            // The plugins folder is taken as the parent of this plugin's data folder.
            File pluginsDir = plugin.getDataFolder().getParentFile();
            File updateDir = new File(pluginsDir, ".update");
            updateDir.mkdirs();

            String filename = "NovaSyncPlugin-" + job.targetVersion + ".jar";
            // The file name is built from the caller-supplied version. The version is rejected if
            // either path would resolve outside its folder or into a subfolder, for example a
            // version containing "/" or "..".
            if (!isDirectChild(updateDir, filename + ".tmp") || !isDirectChild(pluginsDir, filename)) {
                fail(job, "Invalid target version: " + job.targetVersion);
                return;
            }
            File tmpFile = new File(updateDir, filename + ".tmp");
            File finalFile = new File(pluginsDir, filename);
            // Recorded before connecting, so the catch block and cancel can delete a partial file.
            job.tmpPath = tmpFile.getAbsolutePath();

            job.log("Downloading from " + job.downloadUrl);

            // Download with progress reporting
            HttpURLConnection conn = (HttpURLConnection) URI.create(job.downloadUrl).toURL().openConnection();
            CertPinHelper.apply(conn);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin/" + plugin.getDescription().getVersion() + " (auto-update)");
            conn.setInstanceFollowRedirects(true);
            // This call sends the request; with redirects followed, the code comes from the final
            // location, and only exactly 200 is accepted.
            int code = conn.getResponseCode();
            if (code != 200) {
                conn.disconnect();
                fail(job, "Download failed: HTTP " + code);
                return;
            }

            // Is -1 when the server sends no length.
            long contentLength = conn.getContentLengthLong();
            long totalBytes = 0;

            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(tmpFile)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    totalBytes += n;
                    // Checked before writing, so the temp file never exceeds 64 MiB (67,108,864
                    // bytes).
                    if (totalBytes > 64 * 1024 * 1024L) {
                        // Closed before delete, because an open handle can stop deletion on some
                        // platforms; the try-with-resources close afterwards has no further
                        // effect.
                        fos.close();
                        tmpFile.delete();
                        fail(job, "Download exceeds 64MB limit");
                        return;
                    }
                    fos.write(buf, 0, n);

                    // Update progress
                    long ref = contentLength > 0 ? contentLength : job.sizeBytes;
                    if (ref > 0) job.progress = (int) Math.min(99, totalBytes * 100 / ref);
                }
            }
            conn.disconnect();
            job.progress = 100;
            job.log("Downloaded " + totalBytes + " bytes");

            // ── Validate ────────────────────────────────────────────────────

            synchronized (job) {
                // A cancel during download already set FAILED. The temp file is deleted again
                // because writing went on after cancel's delete.
                if (job.stage == Stage.FAILED) { tmpFile.delete(); return; } // cancelled
                job.stage = Stage.VALIDATING;
            }
            persistState(job);
            job.log("Validating JAR ...");

            // 1. File size check
            if (totalBytes < 4) {
                tmpFile.delete();
                fail(job, "Downloaded file too small (" + totalBytes + " bytes)");
                return;
            }
            // Fails only below half the declared size, using integer division. A declared
            // 10,000,000 rejects 4,999,999 bytes but accepts 6,000,000.
            if (job.sizeBytes > 0 && totalBytes < job.sizeBytes / 2) {
                tmpFile.delete();
                fail(job, "Truncated download: " + totalBytes + " bytes (expected ~" + job.sizeBytes + ")");
                return;
            }

            // 2. Magic bytes check
            try (FileInputStream fis = new FileInputStream(tmpFile)) {
                byte[] magic = new byte[4];
                // A single read returning fewer than 4 bytes is treated as a bad header.
                int read = fis.read(magic);
                boolean isZip = (read >= 4
                        && magic[0] == 0x50 && magic[1] == 0x4B
                        && magic[2] == 0x03 && magic[3] == 0x04);
                if (!isZip) {
                    tmpFile.delete();
                    fail(job, "Not a valid JAR (bad magic bytes: "
                            + String.format("0x%02X%02X%02X%02X", magic[0], magic[1], magic[2], magic[3]) + ")");
                    return;
                }
            }

            // 3. plugin.yml check
            try (ZipFile zip = new ZipFile(tmpFile)) {
                // plugin.yml must sit at the archive root.
                ZipEntry entry = zip.getEntry("plugin.yml");
                if (entry == null) {
                    tmpFile.delete();
                    fail(job, "JAR missing plugin.yml — not a valid Bukkit plugin");
                    return;
                }
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
                    String line;
                    boolean versionFound = false;
                    while ((line = br.readLine()) != null) {
                        // Only the first line starting exactly with "version:" counts, so indented
                        // keys are skipped. Quotes are stripped, so version: '1.4.2' becomes
                        // 1.4.2, which must equal targetVersion exactly.
                        if (line.startsWith("version:")) {
                            String v = line.substring("version:".length()).trim().replace("'", "").replace("\"", "");
                            if (!v.equals(job.targetVersion)) {
                                tmpFile.delete();
                                fail(job, "Version mismatch in plugin.yml: expected "
                                        + job.targetVersion + " but found " + v);
                                return;
                            }
                            versionFound = true;
                            break;
                        }
                    }
                    if (!versionFound) {
                        // If no version: line, skip the version check (permissive)
                        job.log("Warning: no version: line found in plugin.yml — skipping version check");
                    }
                }
            }

            // 4. SHA-256 check
            if (job.sha256 != null && !job.sha256.trim().isEmpty()) {
                String actual = sha256Hex(tmpFile);
                if (!actual.equalsIgnoreCase(job.sha256.trim())) {
                    tmpFile.delete();
                    fail(job, "SHA-256 mismatch: expected " + job.sha256.trim() + " but found " + actual);
                    return;
                }
            }

            job.log("Validation passed");

            // ── Stage ───────────────────────────────────────────────────────

            if (!tmpFile.renameTo(finalFile)) {
                Files.copy(tmpFile.toPath(), finalFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                tmpFile.delete();
            }
            // Set only once the file is in place, so cancel's cleanup of finalPath never touches a
            // file that was not staged.
            job.finalPath = finalFile.getAbsolutePath();

            // Find old JAR to delete at shutdown
            File[] oldJars = pluginsDir.listFiles((dir, name) ->
                    name.startsWith("NovaSyncPlugin-") && name.endsWith(".jar") && !name.equals(filename));
            if (oldJars != null && oldJars.length > 0) {
                job.oldJarPath = oldJars[0].getAbsolutePath();
                for (File f : oldJars) {
                    job.log("Old JAR to remove: " + f.getName());
                }
            }

            synchronized (job) {
                // The second cancel checkpoint: a cancel during validation or staging removes the
                // staged JAR here.
                if (job.stage == Stage.FAILED) { finalFile.delete(); return; } // cancelled
                job.stage = Stage.STAGED;
            }
            persistState(job);
            job.log("Staged: " + finalFile.getName());

            // Transition to announce on the MAIN thread
            Bukkit.getScheduler().runTask(plugin, () -> runAnnounce(job));

        } catch (Exception e) {
            // Deleting tmpPath after a rename does nothing; the staged file stays.
            if (job.tmpPath != null) new File(job.tmpPath).delete();
            fail(job, "Download error: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    /**
     * Resolves dir/name canonically and accepts it only if its parent is the canonical dir and the
     * name is unchanged, so "a/b" or ".." fail.
     */
    private static boolean isDirectChild(File dir, String name) throws IOException {
        File canonical = new File(dir, name).getCanonicalFile();
        File parent = canonical.getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile()) && canonical.getName().equals(name);
    }

    private static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder(64);
        // Formatting a negative byte adds 256, so -1 gives "ff"; a 32-byte digest yields 64 hex
        // characters.
        for (byte x : md.digest()) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ─── Announce (main thread) ──────────────────────────────────────────────

    private void runAnnounce(Job job) {
        // A cancel between staging and this main-thread task leaves FAILED, so nothing is
        // announced.
        if (job.stage != Stage.STAGED) return; // cancelled

        job.stage = Stage.ANNOUNCING;
        persistState(job);

        int grace = job.graceSeconds;
        if (grace <= 0) {
            // Immediate shutdown
            doShutdown(job);
            return;
        }

        job.log("Broadcasting restart countdown: " + grace + "s");

        // Schedule countdown messages at specific intervals
        int[] milestones = {grace, 30, 10, 5, 3, 2, 1};
        for (int sec : milestones) {
            if (sec > grace || sec <= 0) continue;
            long delay = (grace - sec) * 20;
            final int s = sec;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Each task checks the stage when it runs, so a cancel silences the remaining
                // broadcasts.
                if (job.stage != Stage.ANNOUNCING) return; // cancelled
                Bukkit.broadcastMessage(ChatColor.RED + "[NovaSync] " + ChatColor.YELLOW
                        + "Server restarting in " + s + "s for update to v" + job.targetVersion);
                job.log("Broadcast: " + s + "s remaining");
            }, delay);
        }

        // Final shutdown after grace period
        Bukkit.getScheduler().runTaskLater(plugin, () -> doShutdown(job), grace * 20L);
    }

    // ─── Shutdown (main thread) ──────────────────────────────────────────────

    private void doShutdown(Job job) {
        if (job.stage == Stage.FAILED) return; // cancelled or previously failed

        // Persisted before any deletion; from here cancel is refused.
        job.stage = Stage.SHUTTING_DOWN;
        persistState(job);

        job.log("Removing old JAR(s) and shutting down ...");

        // Delete ALL old JARs (safety net in case staging missed any)
        File pluginsDir = plugin.getDataFolder().getParentFile();
        String newName = "NovaSyncPlugin-" + job.targetVersion + ".jar";
        // Lists the folder again rather than using oldJarPath, so every other NovaSyncPlugin-*.jar
        // is removed, not only the first found.
        File[] oldJars = pluginsDir.listFiles((dir, name) ->
                name.startsWith("NovaSyncPlugin-") && name.endsWith(".jar") && !name.equals(newName));
        if (oldJars != null) {
            for (File f : oldJars) {
                if (f.delete()) {
                    plugin.getLogger().info("[UpdateManager] Removed old JAR: " + f.getName());
                } else {
                    plugin.getLogger().warning("[UpdateManager] Could not remove old JAR: " + f.getName()
                            + " — two JARs may exist on restart");
                }
            }
        }

        // Clean up .update dir
        File updateDir = new File(pluginsDir, ".update");
        if (updateDir.exists()) {
            File[] leftovers = updateDir.listFiles();
            // Removes only direct entries; the folder delete does nothing if a non-empty subfolder
            // remains.
            if (leftovers != null) for (File f : leftovers) f.delete();
            updateDir.delete();
        }

        plugin.getLogger().info("[UpdateManager] Shutting down for update to v" + job.targetVersion
                + ". Systemd will auto-restart and pick up the new JAR.");

        // Stops the server; bringing it back with the new JAR depends on whatever restarts the
        // process outside this code.
        Bukkit.shutdown();
    }

    // ─── Error / State ───────────────────────────────────────────────────────

    private void fail(Job job, String reason) {
        // Runs without the job's lock and from either thread; it overwrites the stage whatever it
        // was.
        job.stage = Stage.FAILED;
        job.failReason = reason;
        job.log("FAILED: " + reason);
        plugin.getLogger().warning("[UpdateManager] Update failed: " + reason);
        persistState(job);
    }

    /**
     * Overwrites the file on every call; I/O errors are ignored, so a failed write never
     * interrupts the update. Only quotes in failReason are escaped.
     */
    private void persistState(Job job) {
        try {
            File stateFile = new File(plugin.getDataFolder(), "update-state.json");
            // Minimal JSON marshalling
            String json = "{\"jobId\":\"" + job.jobId + "\",\"stage\":\"" + job.stage
                    + "\",\"targetVersion\":\"" + job.targetVersion
                    + "\",\"progress\":" + job.progress
                    + (job.failReason != null ? ",\"failReason\":\"" + job.failReason.replace("\"", "\\\"") + "\"" : "")
                    + ",\"startedAt\":" + job.startedAt + "}";
            Files.writeString(stateFile.toPath(), json, StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    // ─── Status JSON ─────────────────────────────────────────────────────────

    public String toStatusJson() {
        Job job = currentJob.get();
        // With no job yet, the status reports IDLE.
        if (job == null) return "{\"stage\":\"IDLE\"}";

        StringBuilder sb = new StringBuilder(512);
        sb.append("{\"jobId\":\"").append(job.jobId).append("\"");
        sb.append(",\"stage\":\"").append(job.stage).append("\"");
        sb.append(",\"progress\":").append(job.progress);
        sb.append(",\"targetVersion\":\"").append(job.targetVersion).append("\"");
        sb.append(",\"startedAt\":").append(job.startedAt);
        if (job.failReason != null) sb.append(",\"failReason\":\"").append(job.failReason.replace("\"", "\\\"")).append("\"");
        sb.append(",\"messages\":[");
        List<String> msgs = job.getMessages();
        for (int i = 0; i < msgs.size(); i++) {
            if (i > 0) sb.append(",");
            // Backslashes are escaped first so the backslashes added for quotes and newlines are
            // not doubled.
            sb.append("\"").append(msgs.get(i).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\"");
        }
        sb.append("]}"); // close messages array and JSON object
        return sb.toString();
    }
}
