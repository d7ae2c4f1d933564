package com.cyririo.sync.update;

import com.cyririo.sync.NovaSyncPlugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the latest published plug-in version for the effective update channel
 * ({@code stable} or {@code fast}) at {@code update.check-url} (GET, {@code ?channel=} added).
 * The answer may be JSON carrying the version under the channel name or under {@code version},
 * or a bare version string; which one matched is reported as the marker. Results are kept in
 * volatile fields for the update banner and the update-channel status.
 */
public final class PublishedVersionChecker {

    /**
     * The whole of a bare answer must start with a digit, followed by up to 40 digits, letters,
     * '.', '+' or '-'. "1.4.2-beta" matches; "v1.4" does not.
     */
    private static final Pattern PLAIN = Pattern.compile("[0-9][0-9A-Za-z.+-]{0,40}");

    private final NovaSyncPlugin plugin;
    private volatile String latestVersion;
    private volatile long checkedMs;
    private volatile String error;
    private volatile String markerUsed;

    public PublishedVersionChecker(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    public void check() {
        // Set before any early return, so the status shows the time of a failed attempt too.
        checkedMs = System.currentTimeMillis();
        String base = plugin.getConfig().getString("update.check-url", "");
        if (base == null || base.isBlank()) { error = "update.check-url is not set"; return; }
        String channel = plugin.getEffectiveUpdateChannel();
        HttpURLConnection conn = null;
        try {
            // Appends with "&" when the configured URL already has a query.
            String url = base.trim() + (base.contains("?") ? "&" : "?") + "channel="
                + URLEncoder.encode(channel, StandardCharsets.UTF_8);
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin/VersionCheck");
            int code = conn.getResponseCode();
            if (code != 200) { error = "HTTP " + code; return; }
            String body;
            try (InputStream in = conn.getInputStream()) {
                // Reads at most 64 KiB; a longer answer is cut off.
                body = new String(in.readNBytes(64 * 1024), StandardCharsets.UTF_8).trim();
            }
            String marker = channel;
            // The lookups run in order (the channel key, then "version", then the bare body) and
            // the first hit wins.
            String v = jsonString(body, channel);
            if (v == null) { marker = "version"; v = jsonString(body, "version"); }
            if (v == null && PLAIN.matcher(body).matches()) { marker = "plain"; v = body; }
            // An empty value such as "version":"" counts as not found.
            if (v == null || v.isEmpty()) { error = "no version found in response"; return; }
            latestVersion = v;
            markerUsed = marker;
            // error is cleared only on success. A later failure leaves the last good latestVersion
            // and marker in place.
            error = null;
        } catch (Exception e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String jsonString(String json, String key) {
        // Takes the first occurrence of the quoted key anywhere in the text, nested or not. A
        // value that contains a quote character is not matched.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    public String getLatestPublishedVersion() { return latestVersion; }
    public long getLatestVersionCheckedMs() { return checkedMs; }
    public String getLatestVersionError() { return error; }
    public String getLatestVersionMarkerUsed() { return markerUsed; }
}
