package com.cyririo.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Brain-side OS package update control. Drives /usr/local/bin/nova-os-updates.sh
 * via sudo for host-level package upgrades and the auto-apply toggle that flips
 * unattended-upgrades on/off on the host.
 *
 * Threading: every method is fully synchronous + subprocess-bound. Callers are
 * expected to invoke from async handler threads, never main/netty.
 *
 * Status is cached for a short TTL so a UI that polls the status endpoint
 * frequently does not spawn the helper every time. Cache is invalidated by any
 * mutating action.
 */
public final class OsUpdatesManager {

    /** Helper script path, invoked through sudo. */
    private static final String HELPER_PATH = "/usr/local/bin/nova-os-updates.sh";

    /** Status cache TTL. */
    private static final long STATUS_CACHE_MS = 10_000L;

    /** Subprocess timeout (seconds). */
    private static final long PROCESS_TIMEOUT_SEC = 10L;

    private final NovaSyncPlugin plugin;
    private final Logger log;

    private volatile JsonObject cachedStatus;
    private volatile long cachedAt;

    public OsUpdatesManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Returns current state. Cached BRAIN-side for 10s. Throws OsUpdatesUnsupportedException
     * when the helper script is missing or fails to execute.
     */
    public JsonObject getStatus() throws IOException {
        long now = System.currentTimeMillis();
        JsonObject cached = cachedStatus;
        // Status results are cached for 10 s; failures are not cached, so each call after a
        // failure runs the helper again.
        if (cached != null && (now - cachedAt) < STATUS_CACHE_MS) {
            return cached;
        }
        JsonObject fresh = runHelperAsJson("status");
        cachedStatus = fresh;
        cachedAt = now;
        return fresh;
    }

    public void invalidateStatusCache() {
        cachedStatus = null;
        cachedAt = 0L;
    }

    /** Enables or disables the unattended-upgrades timer. Returns the helper's JSON output. */
    public JsonObject setEnabled(boolean enabled) throws IOException {
        JsonObject out = runHelperAsJson(enabled ? "enable" : "disable");
        // Mutating actions drop the cache so the next getStatus reflects the change.
        invalidateStatusCache();
        log.info("[os-updates] " + (enabled ? "enabled" : "disabled") + " unattended-upgrades timer");
        return out;
    }

    /** Sets the daily upgrade time on the host (HH:MM 24-hour). */
    public JsonObject setSchedule(String hhmm) throws IOException {
        // Hours may be written with one digit, so "7:05" passes while "24:00" and "07:5" do not.
        if (hhmm == null || !hhmm.matches("^([01]?[0-9]|2[0-3]):[0-5][0-9]$")) {
            throw new IllegalArgumentException("invalid time, expected HH:MM");
        }
        JsonObject out = runHelperAsJson("set-time", hhmm);
        invalidateStatusCache();
        log.info("[os-updates] schedule set to " + hhmm);
        return out;
    }

    /** Turns the helper's defer-paper option on or off. */
    public JsonObject setDeferPaper(boolean defer) throws IOException {
        JsonObject out = runHelperAsJson("defer-paper", defer ? "on" : "off");
        invalidateStatusCache();
        log.info("[os-updates] defer-paper " + (defer ? "ON" : "OFF"));
        return out;
    }

    /** Starts a one-shot unattended-upgrade run. Returns the helper's JSON output. */
    public JsonObject runNow() throws IOException {
        JsonObject out = runHelperAsJson("run-now");
        invalidateStatusCache();
        log.info("[os-updates] one-shot unattended-upgrade run started");
        return out;
    }

    // ── Subprocess plumbing ─────────────────────────────────────────────────

    /**
     * Runs the helper with the given subcommand, parses stdout as JSON.
     * `args[0]` is the subcommand; further entries are positional args.
     */
    private JsonObject runHelperAsJson(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("sudo");
        // Without -n a missing sudoers rule would block on a password prompt until the timeout.
        cmd.add("-n"); // fail-fast: don't hang on a password prompt
        cmd.add(HELPER_PATH);
        for (String a : args) cmd.add(a);

        final String subcmd = args.length == 0 ? "(none)" : args[0];

        // Every helper invocation logs subcmd + sanitised result. Success logs
        // are terse (subcmd + supported/enabled bits); failures include a
        // trimmed stderr snippet. Reason tags:
        //   not-callable — helper not installed / sudo refused
        //   timeout      — subprocess exceeded PROCESS_TIMEOUT_SEC
        //   exit         — non-zero exit
        //   malformed    — JSON parse failure on stdout
        //   empty        — exit 0 but stdout was blank
        //   ok           — success (logged at info level)

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(false);
        Process p;
        try {
            p = pb.start();
        } catch (IOException ioe) {
            log.warning("[os-updates] helper start failed subcmd=" + subcmd
                + " err=" + ioe.getClass().getSimpleName() + ":" + ioe.getMessage());
            throw new OsUpdatesUnsupportedException(
                "helper unavailable: " + ioe.getMessage()
            );
        }

        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();
        // Both pipes are drained on their own threads so a full output buffer cannot stall the
        // child before waitFor returns.
        Thread tOut = readStream(p.getInputStream(), stdout);
        Thread tErr = readStream(p.getErrorStream(), stderr);

        boolean done;
        try {
            done = p.waitFor(PROCESS_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
            log.warning("[os-updates] helper interrupted subcmd=" + subcmd);
            throw new IOException("helper interrupted");
        }
        if (!done) {
            p.destroyForcibly();
            log.warning("[os-updates] helper timeout subcmd=" + subcmd
                + " after " + PROCESS_TIMEOUT_SEC + "s");
            throw new IOException("helper timed out after " + PROCESS_TIMEOUT_SEC + "s");
        }
        // Joins are bounded; the readers may still be running after 500 ms, leaving the captured
        // output incomplete.
        try { tOut.join(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        try { tErr.join(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

        int exit = p.exitValue();
        String outTrim = stdout.toString().trim();
        String errTrim = stderr.toString().trim();
        String outSnip = outTrim.length() > 200 ? outTrim.substring(0, 200) + "…" : outTrim;
        String errSnip = errTrim.length() > 200 ? errTrim.substring(0, 200) + "…" : errTrim;
        outSnip = outSnip.replace('\n', ' ').replace('\r', ' ');
        errSnip = errSnip.replace('\n', ' ').replace('\r', ' ');

        // Helper missing / sudo refused → treat as unsupported.
        //   126 = command not executable
        //   127 = command not found
        //   exit non-zero with stderr starting with "sudo:" → sudo denied
        boolean sudoMisconfig = exit != 0 && errTrim.toLowerCase(Locale.ROOT).startsWith("sudo:");
        if (exit == 126 || exit == 127 || sudoMisconfig) {
            log.warning("[os-updates] helper not-callable subcmd=" + subcmd
                + " exit=" + exit + " stderr=\"" + errSnip + "\"");
            throw new OsUpdatesUnsupportedException(
                "helper not callable (exit " + exit + "): " + errTrim
            );
        }
        // Ordinary helper failures surface their stderr, or the exit code when stderr is empty, as
        // the IOException message.
        if (exit != 0) {
            log.warning("[os-updates] helper exit=" + exit + " subcmd=" + subcmd
                + " stderr=\"" + errSnip + "\" stdout=\"" + outSnip + "\"");
            String errMsg = errTrim.isEmpty() ? ("helper exit " + exit) : errTrim;
            throw new IOException(errMsg);
        }
        if (outTrim.isEmpty()) {
            log.warning("[os-updates] helper empty-stdout subcmd=" + subcmd
                + " stderr=\"" + errSnip + "\"");
            throw new IOException("empty helper output");
        }
        try {
            // A JSON value that is not an object also ends in the malformed branch, because
            // getAsJsonObject throws.
            JsonObject parsed = JsonParser.parseString(outTrim).getAsJsonObject();
            log.info("[os-updates] helper ok subcmd=" + subcmd
                + " supported=" + (parsed.has("supported") ? parsed.get("supported").toString() : "?")
                + " enabled=" + (parsed.has("enabled") ? parsed.get("enabled").toString() : "?"));
            return parsed;
        } catch (Exception e) {
            log.warning("[os-updates] helper malformed-output subcmd=" + subcmd
                + " stdout=\"" + outSnip + "\"");
            throw new IOException("malformed helper output: " + outTrim);
        }
    }

    private Thread readStream(InputStream is, StringBuilder sink) {
        Thread t = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sink.append(line).append('\n');
                }
            } catch (IOException ignored) {}
        }, "nova-os-updates-stream");
        // Daemon threads keep a hung reader from blocking JVM shutdown.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Unchecked exception thrown when the helper cannot be invoked on this host. */
    public static final class OsUpdatesUnsupportedException extends RuntimeException {
        public OsUpdatesUnsupportedException(String msg) { super(msg); }
    }
}
