package com.cyririo.sync;

import com.cyririo.sync.crypto.ArchiveEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Off-site copies of the newest {@link BackupManager} archive in an S3-compatible bucket.
 *
 * <p>Config {@code backup.offsite.*}: {@code enabled}, {@code provider} (label), {@code endpoint}
 * (e.g. {@code https://s3.eu-central-1.amazonaws.com}; path-style requests), {@code region},
 * {@code bucket}, {@code schedule} ({@code hourly}, {@code daily}, {@code weekly} or
 * {@code manual}), {@code retention-days} (remote objects older than this are deleted after each
 * upload; 0 keeps everything), {@code encryption.enabled} and
 * {@code encryption.key-acknowledged}. The access and secret keys are credentials
 * ({@code backup.offsite.access-key} / {@code secret-key}). Requests are signed with AWS
 * Signature V4 over plain {@link HttpURLConnection}.</p>
 *
 * <p>With encryption enabled, archives are sealed with {@link ArchiveEncryptor} (AES-256-GCM under
 * the data folder's master key) once the admin has acknowledged that the master key is backed up;
 * until then uploads go out unencrypted. The last upload is remembered in
 * {@code offsite-state.txt} so the schedule survives restarts.</p>
 */
public final class OffsiteBackupManager {

    private static final String CFG = "backup.offsite.";
    /**
     * All uploads and retention deletes stay under this key prefix.
     */
    private static final String PREFIX = "novasync-backups/";
    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
    /**
     * SigV4 basic UTC timestamp. Its first eight characters (yyyyMMdd) are the credential-scope
     * day.
     */
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    /**
     * Must list exactly the headers written into the canonical request in sigV4, sorted by name.
     * Adding a header means changing both places.
     */
    private static final String SIGNED_HEADERS = "host;x-amz-content-sha256;x-amz-date";
    /**
     * Non-greedy with DOTALL, so each <Contents> block matches separately even across newlines.
     */
    private static final Pattern CONTENTS = Pattern.compile("<Contents>(.*?)</Contents>", Pattern.DOTALL);

    private final NovaSyncPlugin plugin;
    private final File stateFile;
    private final AtomicBoolean uploading = new AtomicBoolean();
    private volatile boolean connected;
    private volatile String lastError;
    private volatile String lastUploadKey;
    /**
     * Stays 0 until the first upload or a read of the state file, so the first due tick uploads at
     * once.
     */
    private volatile long lastUploadMs;
    private ColumnEncryptor masterKey;
    private BukkitTask task;

    public OffsiteBackupManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        this.stateFile = new File(plugin.getDataFolder(), "offsite-state.txt");
    }

    public void init() {
        try {
            List<String> st = stateFile.isFile() ? Files.readAllLines(stateFile.toPath()) : List.of();
            if (st.size() >= 2) { lastUploadKey = st.get(0); lastUploadMs = Long.parseLong(st.get(1).trim()); }
        } catch (Exception ignored) {}
        // State is loaded even when disabled, so the status still shows the last upload.
        if (!isEnabled()) return;
        if (getBucket().isEmpty() || endpoint().isEmpty() || cred("access-key").isEmpty() || cred("secret-key").isEmpty()) {
            lastError = "backup.offsite endpoint, bucket, access-key and secret-key must all be set";
            plugin.getLogger().warning("[OffsiteBackup] " + lastError);
            return;
        }
        // Loads the master key at start-up when encryption is on, rather than at the first upload.
        if (isEncryptionEnabled()) masterKey();
        // Every 5 minutes: reconnect if needed, then upload when the schedule is due.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::tick, 200L, 6000L);
        plugin.getLogger().info("[OffsiteBackup] Enabled — " + getProvider() + ":" + getBucket()
            + ", schedule " + getSchedule() + ", retention " + getRetentionDays() + " days");
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Runs on an async timer every 6000 ticks after a 200-tick delay. The schedule is therefore
     * checked only every five minutes, and an upload can run up to that late.
     */
    private void tick() {
        if (!connected) probe();
        long period = switch (getSchedule().toLowerCase(Locale.ROOT)) {
            case "hourly" -> 3_600_000L;
            case "daily" -> 86_400_000L;
            case "weekly" -> 604_800_000L;
            // "manual" or any unknown value gives 0, so nothing uploads automatically.
            // triggerUpload still works.
            default -> 0L;
        };
        // The period counts from the last successful upload, not from clock boundaries.
        if (connected && period > 0 && System.currentTimeMillis() - lastUploadMs >= period) {
            triggerUpload(r -> plugin.getLogger().info("[OffsiteBackup] " + r));
        }
    }

    private void probe() {
        try {
            // HEAD on the bucket path (key null) tests endpoint, credentials and bucket together.
            // Any 2xx counts as connected.
            HttpURLConnection c = signed("HEAD", null, new TreeMap<>(), EMPTY_SHA256);
            int code = c.getResponseCode();
            c.disconnect();
            connected = code / 100 == 2;
            lastError = connected ? null : "bucket check returned HTTP " + code;
        } catch (Exception e) {
            connected = false;
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /** Uploads the newest local archive, then applies remote retention. Blocking; call off the main thread. */
    public void triggerUpload(Consumer<String> onResult) {
        // One upload at a time across the timer and manual callers. A second caller is told so and
        // returns without waiting.
        if (!uploading.compareAndSet(false, true)) {
            onResult.accept("An upload is already in progress.");
            return;
        }
        File sealed = null;
        try {
            List<File> archives = BackupManager.listArchives(BackupManager.backupDir(plugin));
            if (archives.isEmpty()) {
                onResult.accept("No local backup archive to upload yet.");
                return;
            }
            // Taken as the newest archive, so this depends on the order listArchives returns.
            File src = archives.get(0);
            File payload = src;
            String key = PREFIX + src.getName();
            // Enabled and acknowledged but the key is unusable: the upload fails rather than going
            // out in plain form. Without acknowledgement it goes out unencrypted.
            if (isEncryptionEnabled() && isMasterKeyAcknowledged() && !isEncryptionEffective()) {
                throw new IOException("encryption is enabled but the master key is unavailable; upload skipped");
            }
            if (isEncryptionEffective()) {
                // The sealed copy sits next to the source and is deleted in finally. The remote
                // key also gets ".enc".
                sealed = new File(src.getParentFile(), src.getName() + ".enc");
                new ArchiveEncryptor(masterKey()).encryptToFile(src, sealed);
                payload = sealed;
                key += ".enc";
            }
            // The hash covers the exact bytes sent, which is the sealed file when encrypted, so
            // the payload is read twice.
            HttpURLConnection c = signed("PUT", key, new TreeMap<>(), sha256Hex(payload));
            c.setDoOutput(true);
            // Fixed-length streaming avoids buffering the archive in memory and sets
            // Content-Length from the file size.
            c.setFixedLengthStreamingMode(payload.length());
            c.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(payload); OutputStream out = c.getOutputStream()) {
                in.transferTo(out);
            }
            int code = c.getResponseCode();
            // Up to 300 bytes of the error body are included in the message.
            if (code / 100 != 2) throw new IOException("upload returned HTTP " + code + " " + errorBody(c));
            c.disconnect();
            connected = true;
            lastError = null;
            lastUploadKey = key;
            lastUploadMs = System.currentTimeMillis();
            // A failed state write is ignored. After a restart the schedule then starts from 0 and
            // uploads again at once.
            try { Files.writeString(stateFile.toPath(), key + "\n" + lastUploadMs + "\n"); } catch (IOException ignored) {}
            // A listing or delete error here lands in the catch below. The result then reads as
            // failed although the upload is already recorded.
            int pruned = pruneRemote(key);
            // Size in whole KiB, truncated, e.g. 1536 bytes shows as 1 KiB.
            onResult.accept("Uploaded " + key + " (" + (payload.length() / 1024) + " KiB"
                + (payload == sealed ? ", encrypted" : "") + ")" + (pruned > 0 ? ", removed " + pruned + " expired" : ""));
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            plugin.getLogger().warning("[OffsiteBackup] upload failed: " + lastError);
            onResult.accept("Upload failed: " + lastError);
        } finally {
            if (sealed != null) sealed.delete();
            uploading.set(false);
        }
    }

    /** Deletes remote objects under the prefix older than the retention window (never keepKey). */
    private int pruneRemote(String keepKey) throws Exception {
        int days = getRetentionDays();
        // Zero or negative retention disables pruning.
        if (days <= 0) return 0;
        TreeMap<String, String> q = new TreeMap<>();
        q.put("list-type", "2");
        q.put("prefix", PREFIX);
        HttpURLConnection c = signed("GET", null, q, EMPTY_SHA256);
        int code = c.getResponseCode();
        if (code / 100 != 2) throw new IOException("listing returned HTTP " + code);
        String xml;
        try (InputStream in = c.getInputStream()) { xml = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        Instant cutoff = Instant.now().minus(days, ChronoUnit.DAYS);
        int n = 0;
        Matcher m = CONTENTS.matcher(xml);
        while (m.find()) {
            // Only &amp; is unescaped in keys.
            String key = tag(m.group(1), "Key").replace("&amp;", "&");
            String lm = tag(m.group(1), "LastModified");
            // Skips the just-uploaded key, entries missing Key or LastModified, and anything not
            // older than the cutoff. LastModified must be ISO-8601 with a zone, as Instant.parse
            // requires.
            if (key.isEmpty() || key.equals(keepKey) || lm.isEmpty() || !Instant.parse(lm).isBefore(cutoff)) continue;
            HttpURLConnection d = signed("DELETE", key, new TreeMap<>(), EMPTY_SHA256);
            // Failed deletes are neither counted nor thrown.
            if (d.getResponseCode() / 100 == 2) n++;
            d.disconnect();
        }
        return n;
    }

    public void decryptArchive(File src, File dst) throws Exception {
        // The format is checked before the master key is touched.
        if (!ArchiveEncryptor.isEncryptedFile(src)) throw new IOException(src.getName() + " is not an encrypted archive");
        ColumnEncryptor key = masterKey();
        if (key == null) throw new IOException("master key unavailable");
        new ArchiveEncryptor(key).decryptToFile(src, dst);
    }

    /**
     * Only records the acknowledgement in config. The key file itself is not checked.
     */
    public void acknowledgeMasterKey() {
        plugin.getConfig().set(CFG + "encryption.key-acknowledged", true);
        plugin.saveConfig();
    }

    // ── SigV4 ───────────────────────────────────────────────────────

    private HttpURLConnection signed(String method, String key, TreeMap<String, String> query, String payloadSha) throws Exception {
        URI ep = URI.create(endpoint());
        boolean defaultPort = ep.getPort() < 0 || (ep.getPort() == 443 && "https".equals(ep.getScheme()))
            || (ep.getPort() == 80 && "http".equals(ep.getScheme()));
        String host = ep.getHost() + (defaultPort ? "" : ":" + ep.getPort());
        // Any endpoint path is kept without trailing slashes, then /bucket/key is appended
        // (path-style).
        String base = ep.getRawPath() == null ? "" : ep.getRawPath().replaceAll("/+$", "");
        // The bucket is fully encoded, while the key keeps '/'. This one encoded path is used in
        // both the URL and the canonical request.
        String path = base + "/" + enc(getBucket(), false) + (key == null ? "" : "/" + enc(key, true));
        StringBuilder qs = new StringBuilder();
        // TreeMap iteration yields parameters sorted by name, as the canonical query string
        // requires.
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (qs.length() > 0) qs.append('&');
            qs.append(enc(e.getKey(), false)).append('=').append(enc(e.getValue(), false));
        }
        String amzDate = AMZ_DATE.format(Instant.now());
        // Must match the bucket's region, or the signature is rejected.
        String region = plugin.getConfig().getString(CFG + "region", "us-east-1");
        String scope = amzDate.substring(0, 8) + "/" + region + "/s3/aws4_request";
        HttpURLConnection c = (HttpURLConnection) URI.create(ep.getScheme() + "://" + host + path
            + (qs.length() > 0 ? "?" + qs : "")).toURL().openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(120_000);
        c.setRequestProperty("x-amz-date", amzDate);
        c.setRequestProperty("x-amz-content-sha256", payloadSha);
        c.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + cred("access-key") + "/" + scope
            + ", SignedHeaders=" + SIGNED_HEADERS + ", Signature="
            + sigV4(method, path, qs.toString(), host, payloadSha, amzDate, region, cred("secret-key")));
        return c;
    }

    private static String sigV4(String method, String path, String query, String host, String payloadSha,
                        String amzDate, String region, String secret) throws Exception {
        // Canonical request: method, path, query, sorted lowercase headers, a blank line, the
        // signed-header list, and the payload hash. Any change here must mirror the real request.
        String canonical = method + "\n" + path + "\n" + query + "\nhost:" + host + "\nx-amz-content-sha256:" + payloadSha
            + "\nx-amz-date:" + amzDate + "\n\n" + SIGNED_HEADERS + "\n" + payloadSha;
        String day = amzDate.substring(0, 8);
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + day + "/" + region + "/s3/aws4_request\n"
            + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        // Signing key chain: day, then region, then "s3", then "aws4_request".
        byte[] k = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), day);
        k = hmac(hmac(hmac(k, region), "s3"), "aws4_request");
        return hex(hmac(k, toSign));
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            for (int r; (r = in.read(buf)) > 0; ) md.update(buf, 0, r);
        }
        return hex(md.digest());
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Character.forDigit yields lowercase hex, which SigV4 expects for hashes and signatures.
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }

    /** RFC 3986 encoding as SigV4 wants it; '/' kept when keepSlash. */
    private static String enc(String s, boolean keepSlash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // Works on UTF-8 bytes, so one non-ASCII character becomes several escapes, e.g. "é"
            // gives "%C3%A9".
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (keepSlash && c == '/')) sb.append(c);
            else sb.append('%').append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static String tag(String xml, String name) {
        int a = xml.indexOf("<" + name + ">");
        int b = xml.indexOf("</" + name + ">");
        // Uses the first occurrence only. A missing or misordered tag gives "".
        return a < 0 || b < a ? "" : xml.substring(a + name.length() + 2, b).trim();
    }

    private static String errorBody(HttpURLConnection c) {
        try (InputStream in = c.getErrorStream()) {
            return in == null ? "" : new String(in.readNBytes(300), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Synchronized so the async timer and other callers create the encryptor only once.
     */
    private synchronized ColumnEncryptor masterKey() {
        if (masterKey == null) masterKey = new ColumnEncryptor(plugin.getDataFolder(), plugin.getLogger());
        return masterKey;
    }

    private String endpoint() {
        return plugin.getConfig().getString(CFG + "endpoint", "").trim();
    }

    private String cred(String name) {
        // Keys come from getCredential, not from the plain config lookups used elsewhere.
        String v = plugin.getCredential(CFG + name, "");
        return v == null ? "" : v.trim();
    }

    // ── Status ──────────────────────────────────────────────────────

    public boolean isEnabled() { return plugin.getConfig().getBoolean(CFG + "enabled", false); }
    public boolean isConnected() { return connected; }
    public String getLastError() { return lastError; }
    public boolean isUploading() { return uploading.get(); }
    public String getLastUploadKey() { return lastUploadKey; }
    public String getProvider() { return plugin.getConfig().getString(CFG + "provider", "s3"); }
    public String getBucket() { return plugin.getConfig().getString(CFG + "bucket", "").trim(); }
    public String getSchedule() { return plugin.getConfig().getString(CFG + "schedule", "daily"); }
    public int getRetentionDays() { return plugin.getConfig().getInt(CFG + "retention-days", 30); }
    /**
     * Encryption defaults to on but acknowledgement to off, so a fresh config uploads unencrypted
     * until acknowledged.
     */
    public boolean isEncryptionEnabled() { return plugin.getConfig().getBoolean(CFG + "encryption.enabled", true); }
    public boolean isMasterKeyAcknowledged() { return plugin.getConfig().getBoolean(CFG + "encryption.key-acknowledged", false); }
    public String getMasterKeyPath() { return new File(plugin.getDataFolder(), "master.key").getAbsolutePath(); }

    /** Encryption on, key acknowledged, and the master key usable. */
    public boolean isEncryptionEffective() {
        if (!isEncryptionEnabled() || !isMasterKeyAcknowledged()) return false;
        try {
            // A trial encryption tests the key. Any exception means not usable.
            masterKey().encrypt("probe");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
