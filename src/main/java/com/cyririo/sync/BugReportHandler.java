package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Bug-report submitter.
 *
 * <p>Gathers per-server context (recent log errors, plugin version, MC
 * version, link.node-id, configured display name) plus user-supplied
 * subject/body, HMAC-signs the JSON body with the network key, and POSTs
 * to {@code <hub>/api/reports/submit} with the X-Nova-Server-Id /
 * X-Nova-Signature headers.
 *
 * <p>{@code submitToHub} blocks for the network round-trip and should not
 * be called from the main thread.
 */
public final class BugReportHandler {

    /** Maximum bytes the plugin will put on the wire for one report. */
    private static final int MAX_PAYLOAD_BYTES = 60 * 1024;

    /** Maximum size of recent log captured into the diagnostic snapshot. */
    private static final int MAX_LOG_BYTES = 100 * 1024;

    /** Bytes to read from the END of {@code logs/latest.log}. */
    private static final int TAIL_BYTES = 256 * 1024;

    /** ANSI color codes that Bukkit/Paper inject into logs. Stripped before
     *  the report ships so it doesn't carry terminal control bytes. */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[;\\d]*[A-Za-z]");

    private BugReportHandler() {}

    /**
     * Replace every private credential value (8+ chars) found in
     * {@code input} with {@code [REDACTED]} before it leaves the server
     * in a report. Non-NovaSync plugins pass the input through unchanged.
     */
    public static String redactSecrets(String input, Plugin plugin) {
        if (input == null || input.isEmpty()) return input;
        // Only a NovaSyncPlugin exposes the private credential store; any other plugin gets the
        // text back untouched, so nothing is redacted for it.
        if (!(plugin instanceof NovaSyncPlugin nsp)) return input;
        PrivateCredentials pc = nsp.getPrivateCredentials();
        if (pc == null) return input;
        String result = input;
        for (String secret : pc.values()) {
            // Values shorter than 8 characters are skipped so that short credentials do not blank
            // out common words across the whole log.
            if (secret == null || secret.length() < 8) continue;
            if (result.contains(secret)) result = result.replace(secret, "[REDACTED]");
        }
        return result;
    }

    /**
     * Build a fresh diagnostic snapshot for a bug report.
     *
     * <p>The diagnostic dict carries server identity, exact plugin + MC +
     * JVM versions, and the {@code recent_log} block (last WARN/ERROR lines
     * from {@code <server-root>/logs/latest.log}).
     */
    public static Map<String, Object> buildDiagnostics(Plugin plugin, File serverRoot) {
        Map<String, Object> diag = new LinkedHashMap<>();
        diag.put("plugin_version", safeStr(plugin.getDescription().getVersion()));
        diag.put("mc_version", safeStr(getMinecraftVersion()));
        diag.put("paper_version", safeStr(Bukkit.getVersion()));
        diag.put("jvm_version", safeStr(System.getProperty("java.version")));
        diag.put("os", safeStr(System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")"));
        diag.put("server_id", safeStr(plugin.getConfig().getString("link.node-id", "")));
        diag.put("server_name", safeStr(resolveServerName(plugin)));
        diag.put("ts", String.valueOf(System.currentTimeMillis()));
        // The log is fetched once here, and the redacted copy is what the line and byte counts
        // below are measured on.
        String recent = extractRecentErrorLines(serverRoot, 100);
        // Redact any private credentials before they leave the server.
        recent = redactSecrets(recent, plugin);
        diag.put("recent_log", recent);
        // Lightweight diagnostics-only stats so the hub triage page can
        // size the report at a glance.
        diag.put("recent_log_lines", countLines(recent));
        // This is a count of UTF-16 chars, not encoded bytes, so multi-byte text reports fewer
        // than it takes on the wire.
        diag.put("recent_log_bytes", recent.length());
        return diag;
    }

    private static String getMinecraftVersion() {
        // Bukkit.getMinecraftVersion may be missing — fall back to
        // parsing getBukkitVersion().
        try {
            // The method is looked up reflectively so the class still loads where Bukkit lacks it;
            // any failure, including a null or empty result, drops through to the parse below.
            Method m = Bukkit.class.getMethod("getMinecraftVersion");
            Object v = m.invoke(null);
            if (v instanceof String s && !s.isEmpty()) return s;
        } catch (Throwable ignored) {}
        String bv = Bukkit.getBukkitVersion();
        if (bv == null) return "?";
        int dash = bv.indexOf('-');
        // This keeps the text before the first dash, so a Bukkit version of "1.20.4-R0.1-SNAPSHOT"
        // gives "1.20.4"; with no dash, or a dash at index 0, the whole string is returned.
        return dash > 0 ? bv.substring(0, dash) : bv;
    }

    private static String resolveServerName(Plugin plugin) {
        // The order is identity.display-name, then link.display-name, then the server's own name.
        // Blank values count as unset, and the chosen value is trimmed.
        String n = plugin.getConfig().getString("identity.display-name", "");
        if (n != null && !n.trim().isEmpty()) return n.trim();
        n = plugin.getConfig().getString("link.display-name", "");
        if (n != null && !n.trim().isEmpty()) return n.trim();
        return Bukkit.getServer().getName();
    }

    /**
     * Read up to {@link #TAIL_BYTES} from the end of {@code logs/latest.log}
     * and return up to {@code max} WARN/ERROR lines, ANSI-stripped.
     *
     * <p>If no WARN/ERROR lines exist, the most recent 30 lines are
     * returned instead so the report always carries SOME context.
     */
    public static String extractRecentErrorLines(File serverRoot, int max) {
        File log = new File(serverRoot, "logs/latest.log");
        if (!log.isFile() || !log.canRead()) {
            return "(latest.log not readable from " + log.getAbsolutePath() + ")";
        }
        byte[] tail;
        try (RandomAccessFile raf = new RandomAccessFile(log, "r")) {
            long len = raf.length();
            // For a 1 MiB log, reading starts at 1048576 - 262144 = 786432. A smaller file is read
            // from 0 in full, so the cast below always fits in an int.
            long start = Math.max(0, len - TAIL_BYTES);
            raf.seek(start);
            int toRead = (int) Math.min(TAIL_BYTES, len - start);
            tail = new byte[toRead];
            raf.readFully(tail);
        } catch (Exception e) {
            return "(failed to read latest.log: " + e.getMessage() + ")";
        }
        // The seek can split a multi-byte UTF-8 character; the decoder replaces those bytes, and
        // the partial first line is dropped next anyway.
        String raw = new String(tail, StandardCharsets.UTF_8);
        // Drop the partial first line if we seeked mid-line.
        int firstNl = raw.indexOf('\n');
        // The first line is also dropped when the read began at offset 0. It is kept only if the
        // tail holds no newline or ends right after the first one.
        if (firstNl >= 0 && firstNl < raw.length() - 1) raw = raw.substring(firstNl + 1);

        String[] lines = raw.split("\\r?\\n");
        List<String> filtered = new ArrayList<>();
        for (String line : lines) {
            // This is a plain substring match, so any line that merely contains "WARN" or "ERROR"
            // is kept, whatever its level.
            if (line.contains("ERROR") || line.contains("WARN")) filtered.add(stripAnsi(line));
        }
        List<String> chosen;
        if (filtered.isEmpty()) {
            chosen = new ArrayList<>();
            int from = Math.max(0, lines.length - 30);
            for (int i = from; i < lines.length; i++) chosen.add(stripAnsi(lines[i]));
        } else {
            int from = Math.max(0, filtered.size() - max);
            // This is a view into filtered that keeps only the newest max matches, oldest first.
            chosen = filtered.subList(from, filtered.size());
        }
        StringBuilder sb = new StringBuilder();
        for (String l : chosen) {
            // Lines are added oldest first, so once the budget is hit the newest lines are the
            // ones dropped, even though the marker is prepended at the front.
            if (sb.length() + l.length() + 1 > MAX_LOG_BYTES) {
                sb.insert(0, "[…earlier lines truncated…]\n");
                break;
            }
            sb.append(l).append('\n');
        }
        // This strips the final '\n', so countLines sees N lines as N-1 newlines plus 1.
        return sb.toString().stripTrailing();
    }

    private static String stripAnsi(String s) {
        // A null input becomes "", and the regex is skipped for lines with no ESC byte.
        if (s == null || s.indexOf('\u001B') < 0) return s == null ? "" : s;
        return ANSI.matcher(s).replaceAll("");
    }

    private static int countLines(String s) {
        if (s == null || s.isEmpty()) return 0;
        int n = 1;
        // For "a\nb", the count is 1 plus one newline, which gives 2.
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++;
        return n;
    }

    private static String safeStr(String s) {
        return s == null ? "" : s;
    }

    /**
     * Build the JSON payload. Hand-rolled: the field count is fixed and
     * small, and the diagnostics nested object is the only composite.
     */
    public static String buildPayload(Plugin plugin,
                                       String subject,
                                       String body,
                                       String severity,
                                       String category,
                                       String reporterEmail,
                                       Map<String, Object> diagnostics) {
        StringBuilder sb = new StringBuilder(512);
        sb.append('{');
        // server_id and server_name are written at the top level and again inside diagnostics when
        // the caller passes buildDiagnostics output.
        appendStr(sb, "server_id", plugin.getConfig().getString("link.node-id", ""));
        sb.append(',');
        appendStr(sb, "server_name", resolveServerName(plugin));
        sb.append(',');
        appendStr(sb, "subject", subject);
        sb.append(',');
        appendStr(sb, "body", body);
        sb.append(',');
        appendStr(sb, "severity", severity);
        sb.append(',');
        appendStr(sb, "category", category);
        // reporter_email is left out entirely when null or empty, instead of being sent as "".
        if (reporterEmail != null && !reporterEmail.isEmpty()) {
            sb.append(',');
            appendStr(sb, "reporter_email", reporterEmail);
        }
        if (diagnostics != null && !diagnostics.isEmpty()) {
            sb.append(',');
            sb.append("\"diagnostics\":");
            appendDiagJson(sb, diagnostics);
        }
        sb.append('}');
        return sb.toString();
    }

    private static void appendStr(StringBuilder sb, String key, String value) {
        sb.append('"').append(key).append("\":\"").append(StringEscape.json(value == null ? "" : value)).append('"');
    }

    private static void appendDiagJson(StringBuilder sb, Map<String, Object> diag) {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : diag.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            // Keys are written without escaping, so they must already be JSON-safe literals.
            sb.append('"').append(e.getKey()).append("\":");
            Object v = e.getValue();
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                // Number and Boolean values go out as bare JSON literals; any other type is sent
                // as its escaped toString() in quotes.
                sb.append(v);
            } else {
                sb.append('"').append(StringEscape.json(v.toString())).append('"');
            }
        }
        sb.append('}');
    }

    /**
     * Sign + POST the payload. Returns the hub's {@link HubResponse}.
     * This method blocks on the wire.
     */
    public static HubResponse submitToHub(Plugin plugin, String payload) {
        // The size check and the HMAC both use these exact bytes, and the same array is written to
        // the wire, so the signature covers exactly what the hub receives.
        byte[] raw = payload.getBytes(StandardCharsets.UTF_8);
        if (raw.length > MAX_PAYLOAD_BYTES) {
            // These early returns use synthetic HTTP-style codes (413, 500) so that callers can
            // handle local failures through the same HubResponse path as real hub replies.
            return new HubResponse(413, "{\"error\":\"Report too large (" + raw.length
                    + " bytes, max " + MAX_PAYLOAD_BYTES + ")\"}", null);
        }

        String hubUrl = plugin.getConfig().getString("link.hub-url", "https://hub.relay-service.example");
        // Prefer the private-credentials store; fall back to main config
        // for other plugin types.
        String key = plugin instanceof NovaSyncPlugin nsp
                ? nsp.getCredential("network.key", "")
                : plugin.getConfig().getString("network.key", "");
        if (key == null || key.isEmpty()) {
            return new HubResponse(500, "{\"error\":\"network.key not set in config — link this server to NovaSync first\"}", null);
        }
        String nodeId = plugin.getConfig().getString("link.node-id", "");
        if (nodeId == null || nodeId.isEmpty()) {
            return new HubResponse(500, "{\"error\":\"link.node-id not set — register this server with the hub first (NovaLink tab)\"}", null);
        }

        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            signature = HexFormat.of().formatHex(mac.doFinal(raw));
        } catch (Exception e) {
            return new HubResponse(500, "{\"error\":\"HMAC sign failed: " + StringEscape.json(e.getMessage()) + "\"}", null);
        }

        HttpURLConnection conn = null;
        try {
            // The slash check avoids a double slash when hub-url is configured with a trailing
            // slash.
            String url = hubUrl.endsWith("/")
                    ? hubUrl + "api/reports/submit"
                    : hubUrl + "/api/reports/submit";
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            // Pinning is applied before any I/O. CertPinHelper has to be initialized first; if it
            // is not, the connection falls back to default TLS.
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin/" + plugin.getDescription().getVersion());
            conn.setRequestProperty("X-Nova-Server-Id", nodeId);
            conn.setRequestProperty("X-Nova-Signature", "sha256=" + signature);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(raw);
            }

            int code = conn.getResponseCode();
            String retryAfter = conn.getHeaderField("Retry-After");
            String responseBody;
            // For non-2xx codes the body comes from the error stream, which can be null; that case
            // and any read failure both produce "".
            try (InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream() : conn.getErrorStream()) {
                if (is == null) {
                    responseBody = "";
                } else {
                    String body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                    responseBody = body;
                }
            } catch (Exception e) {
                responseBody = "";
            }
            return new HubResponse(code, responseBody, retryAfter);
        } catch (Exception e) {
            // 599 marks a transport-level failure, such as a connect error or timeout, that never
            // produced a real HTTP status.
            return new HubResponse(599, "{\"error\":\"Hub unreachable: " + StringEscape.json(String.valueOf(e.getMessage())) + "\"}", null);
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    // =========================================================================
    // Hub response wrapper
    // =========================================================================

    public static final class HubResponse {
        public final int status;
        public final String body;
        public final String retryAfter;

        public HubResponse(int status, String body, String retryAfter) {
            this.status = status;
            // body is never null; retryAfter is null when the hub sent no Retry-After header or
            // the request never reached it.
            this.body = body == null ? "" : body;
            this.retryAfter = retryAfter;
        }

        public boolean ok() { return status >= 200 && status < 300; }
    }

    /**
     * Convenience — returns the diagnostics map as a compact JSON string.
     */
    public static String diagnosticsToJson(Map<String, Object> diag) {
        StringBuilder sb = new StringBuilder(256);
        appendDiagJson(sb, diag);
        return sb.toString();
    }
}
