package com.cyririo.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Validates the configured license key and tracks the resulting license state.
 *
 * <h3>Key formats</h3>
 * <ul>
 *   <li><b>v3 (current)</b>: {@code NOVA-XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX-TTT} —
 *       four 8-char base32 segments plus a 3-char type suffix (D1/W1/M1/H1/Y1 + G/N sentinel, or PPN).</li>
 *   <li><b>v1 (legacy)</b>: {@code NOVA-XXXXXXXX-XXXX-XXX} — four segments.</li>
 * </ul>
 * Tier classification by suffix:
 * <ul>
 *   <li>{@code G} — Full tier (AI features enabled)</li>
 *   <li>{@code N} — Limited tier (AI features gated out)</li>
 * </ul>
 * Unrecognized key formats log a format error and fall back to the free state.
 *
 * <h3>Verification</h3>
 * The plugin performs a local format check only, then forwards the key to the validation API.
 */
public class LicenseManager {

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    private final String licenseKey;
    private final int graceDays;
    private final String validateUrl;
    private final String fingerprint;

    // v3: NOVA-XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX-TTT
    private static final Pattern KEY_PATTERN_V3 = Pattern.compile(
        "^NOVA-[A-Z2-7]{8}-[A-Z2-7]{8}-[A-Z2-7]{8}-[A-Z2-7]{8}-[A-Z0-9]{3}$"
    );
    // v1 legacy: NOVA-XXXXXXXX-XXXX-XXX
    private static final Pattern KEY_PATTERN_V1 = Pattern.compile(
        "^NOVA-[A-Z2-7]{8}-[A-Z]{4}-[A-Z]{3}$"
    );

    // v3 suffix → tier mapping (duration code + sentinel letter)
    private static final Map<String, String> TIER_BY_SUFFIX;
    static {
        Map<String, String> m = new HashMap<>();
        // Subscriptions (recurring)
        m.put("D1G", "full");    m.put("D1N", "limited");    // 1 day
        m.put("W1G", "full");    m.put("W1N", "limited");    // 7 days
        m.put("M1G", "full");    m.put("M1N", "limited");    // ~1 month (31d)
        m.put("H1G", "full");    m.put("H1N", "limited");    // ~biannual (190d)
        m.put("Y1G", "full");    m.put("Y1N", "limited");    // ~yearly (366d)
        // Perpetual (one-time)
        m.put("PPN", "limited");                             // single perpetual, limited tier
        TIER_BY_SUFFIX = Collections.unmodifiableMap(m);
    }
    // Maximum age of a cached API response that is still trusted
    private static final long CACHE_MAX_AGE_DAYS = 7;

    // License state
    private volatile boolean valid = false;
    private volatile String licenseType = "free";
    private volatile String tier = "limited"; // "full" or "limited"
    private volatile String expiresDate = "";
    private volatile List<String> features = new CopyOnWriteArrayList<>();
    private volatile Instant firstBootTime = null;
    public LicenseManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        // The key comes from the credential store rather than the plain config, and an empty
        // string means no key at all; later checks depend on that.
        this.licenseKey = plugin.getCredential("license.key", "");
        // Defaults to 180 days of grace, counted from the first-boot time that is stored in the
        // database.
        this.graceDays = plugin.getConfig().getInt("license.grace-days", 180);
        this.validateUrl = plugin.getConfig().getString("license.validate-url", "");
        // Computed before any validation because the fingerprint is sent with every API request
        // and stored with every cached response.
        this.fingerprint = generateFingerprint();

        // Does nothing here, so the license_info table must already exist before this class is
        // built.
        ensureLicenseTable();

        // Read or set first-boot time
        loadFirstBootTime();

        // Initial validation
        if (licenseKey.isEmpty()) {
            handleNoKey();
        } else if (localFormatCheck(licenseKey)) {
            // Format is plausible: start from the cached API response, if still fresh.
            loadCachedLicense();
            // Then refresh the state from the validation API in the background.
            validateAsync();
        } else {
            plugin.getLogger().warning("[License] Key format not recognized: '" + maskKey(licenseKey) +
                "'. Accepted formats: NOVA-XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX-TTT (v3) " +
                "or NOVA-XXXXXXXX-XXXX-XXX (v1 legacy).");
            // A malformed key is never sent to the API and the cache is not read for it.
            handleInvalid();
        }

        // Both logs run after validateAsync has only been scheduled, so they show the cached or
        // startup state, not the API result.
        logSelfTest();
        logStatus();
    }

    /**
     * Runs key validation against the license API on an asynchronous task.
     * Does NOT block the main thread.
     */
    public void validateAsync() {
        // performValidation writes the volatile state fields from a scheduler thread, so readers
        // can see any of them change at any time.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::performValidation);
    }

    /**
     * Check if a specific feature is enabled by the current license.
     * AI-* features (and whisper) require a valid license on the "full" tier.
     * Other features are enabled during grace, or when listed in the API-returned feature set.
     */
    public boolean hasFeature(String feature) {
        // AI features are tier-gated. Limited-tier customers don't get them.
        boolean isAiFeature = feature != null && (feature.startsWith("ai-") || "whisper".equalsIgnoreCase(feature));
        // AI features ignore grace and the feature list, and are granted only for a valid license
        // on the full tier.
        if (isAiFeature) {
            return valid && "full".equalsIgnoreCase(tier);
        }
        // Grace is checked before validity, so during grace every non-AI feature is on whatever
        // the feature list holds.
        if (isInGrace()) return true; // Grace period = all non-AI features active
        // For a valid license, the exact feature name must appear in the list the API returned.
        if (valid) return features.contains(feature);
        // Free/unlicensed: baseline sync only.
        return "sync".equalsIgnoreCase(feature);
    }

    public String getLicenseType() { return licenseType; }

    /** "full" or "limited" for a valid license, "limited-grace" during grace, otherwise "expired". */
    public String getTier() {
        // Any tier value other than "limited", including one the server made up, is reported as
        // "full".
        if (valid) return "limited".equalsIgnoreCase(tier) ? "limited" : "full";
        if (isInGrace()) return "limited-grace";
        return "expired";
    }

    /** Returns true iff AI features are enabled. */
    public boolean isFullTier() {
        return valid && "full".equalsIgnoreCase(tier);
    }
    public String getMaskedKey() { return maskKey(licenseKey); }
    /** Returns the raw license key. */
    public String getLicenseKey() { return licenseKey != null ? licenseKey : ""; }

    /** Returns the expiry date string from the API response, or "" if not available. */
    public String getExpiresDate() { return expiresDate != null ? expiresDate : ""; }

    /**
     * Returns the number of grace-period days remaining, or -1 if not in grace period.
     * Grace period starts from firstBootTime and lasts for graceDays days.
     */
    public int getGraceDaysRemaining() {
        if (firstBootTime == null) return -1;
        // DAYS.between truncates to whole days, so 23 hours after first boot still counts as 0
        // elapsed.
        long elapsed = ChronoUnit.DAYS.between(firstBootTime, Instant.now());
        // With graceDays 180: 179 days elapsed leaves 1, 180 leaves 0, and 181 gives a negative
        // value that becomes -1.
        int remaining = graceDays - (int) elapsed;
        return remaining >= 0 ? remaining : -1;
    }

    /** Returns the truncated SHA-256 fingerprint for this server. */
    public String getFingerprint() { return fingerprint; }
    public boolean isValid() { return valid || isInGrace(); }
    /**
     * Grace needs at least one day remaining, so a result of 0 already counts as outside grace.
     */
    private boolean isInGrace() { return getGraceDaysRemaining() > 0 && licenseKey.isEmpty(); }

    private void handleNoKey() {
        // When there is no key, the outcome is either grace or the free state; it is never valid.
        if (isInGrace()) {
            licenseType = "grace";
            valid = false;
            plugin.getLogger().info("[License] Grace period: " + getGraceDaysRemaining() + " days remaining");
        } else {
            plugin.getLogger().warning("[License] Grace period expired \u2014 dashboard and anti-cheat disabled");
            handleInvalid();
        }
    }

    private void handleInvalid() {
        valid = false;
        licenseType = "free";
        features.clear();
    }

    /** Generate truncated SHA-256 fingerprint from server and runtime identifiers. */
    private String generateFingerprint() {
        try {
            // IP + port + server name + OS name + Java version
            String ip = Bukkit.getIp().isEmpty() ? "0.0.0.0" : Bukkit.getIp();
            // The parts are joined with no separator, so the fingerprint changes when the port,
            // server name, OS or Java version changes.
            String raw = ip + Bukkit.getPort() + Bukkit.getServer().getName()
                + System.getProperty("os.name") + System.getProperty("java.version");

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // 32 digest bytes become 64 lowercase hex chars; keeping the first 16 leaves 8 bytes
            // of the hash.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.substring(0, 16); // Truncated: 16 hex chars
        } catch (Exception e) {
            plugin.getLogger().warning("[License] Fingerprint generation failed: " + e.getMessage());
            // Every host whose hashing fails shares this fixed value.
            return "0000000000000000";
        }
    }

    private boolean localFormatCheck(String key) {
        // Primary: v3. Legacy: v1. Unknown shapes → invalid.
        return KEY_PATTERN_V3.matcher(key).matches() || KEY_PATTERN_V1.matcher(key).matches();
    }

    private void performValidation() {
        try {
            // Without an endpoint the state comes only from the cache or from grace.
            if (validateUrl == null || validateUrl.isEmpty()) {
                // No validation endpoint — fall back to the cached response or grace state.
                plugin.getLogger().info("[License] No validate-url configured \u2014 staying on cached/grace state.");
                useCachedOrFail();
                return;
            }
            URL url = URI.create(validateUrl).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Connect and read time out after 10 s each, so a stalled API holds the async worker
            // for up to about 20 s.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            String pluginVersion = plugin.getDescription().getVersion();
            String body = "{\"key\":\"" + licenseKey + "\",\"fingerprint\":\"" + fingerprint + "\",\"pluginVersion\":\"" + pluginVersion + "\"}";
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            // Only HTTP 200 is parsed and cached; every other status falls back to the cache.
            int code = conn.getResponseCode();
            if (code == 200) {
                String response = readStream(conn.getInputStream());
                parseResponse(response);
                // The response is cached after parsing, so a reply with "valid" false is stored
                // too and will be re-read as invalid on the next start.
                cacheResult(response);
            } else {
                plugin.getLogger().warning("[License] API returned HTTP " + code);
                useCachedOrFail();
            }
            // Skipped when an exception is thrown, because the catch block goes straight to the
            // fallback.
            conn.disconnect();
        } catch (Exception e) {
            plugin.getLogger().warning("[License] API unreachable: " + e.getMessage());
            useCachedOrFail();
        }
    }

    private void parseResponse(String json) {
        // Simple JSON parsing without external library
        valid = json.contains("\"valid\":true") || json.contains("\"valid\": true");
        // An invalid reply clears the features but leaves tier and expiresDate as they were.
        if (!valid) { handleInvalid(); return; }

        licenseType = extractJsonString(json, "type");
        expiresDate = extractJsonString(json, "expires");

        // Tier info from the server (authoritative when present)
        String serverTier = extractJsonString(json, "tier");
        // A missing or empty "tier" keeps the previous tier, whose default is "limited".
        if (serverTier != null && !serverTier.isEmpty()) {
            tier = serverTier;
        }

        // Parse features array
        features.clear();
        String featRaw = extractJsonArray(json, "features");
        if (featRaw != null) {
            // The array is split on commas after the brackets and quotes are removed, so an
            // element that contains a comma splits into two features.
            String[] parts = featRaw.replace("[", "").replace("]", "").replace("\"", "").split(",");
            for (String f : parts) {
                String trimmed = f.trim();
                if (!trimmed.isEmpty()) features.add(trimmed);
            }
        }

        // When server didn't return a type, derive it from the key suffix (v3 then v1).
        mapKeyTypeToName();
    }

    private void mapKeyTypeToName() {
        // The key must have at least 3 chars, since the suffix is its last three.
        if (licenseKey.length() < 3) return;
        // Upper-cased, so "d1g" and "D1G" map the same way; the format patterns already require
        // uppercase.
        String suffix = licenseKey.substring(licenseKey.length() - 3).toUpperCase();

        // v3 scheme: D1/W1/M1/H1/Y1 + G/N sentinel, or PPN
        String mapped = TIER_BY_SUFFIX.get(suffix);
        if (mapped != null) {
            // Only override licenseType if server didn't return one
            if (this.licenseType == null || this.licenseType.isEmpty() || "free".equalsIgnoreCase(this.licenseType)) {
                switch (suffix) {
                    case "D1G": this.licenseType = "1-day-full";           break;
                    case "D1N": this.licenseType = "1-day-limited";        break;
                    case "W1G": this.licenseType = "7-day-full";           break;
                    case "W1N": this.licenseType = "7-day-limited";        break;
                    case "M1G": this.licenseType = "31-day-full";          break;
                    case "M1N": this.licenseType = "31-day-limited";       break;
                    case "H1G": this.licenseType = "190-day-full";         break;
                    case "H1N": this.licenseType = "190-day-limited";      break;
                    case "Y1G": this.licenseType = "366-day-full";         break;
                    case "Y1N": this.licenseType = "366-day-limited";      break;
                    case "PPN": this.licenseType = "perpetual-limited";    break;
                    default: break;
                }
            }
            // Tier is authoritative from server response; only derive from suffix if not already set
            if (this.tier == null || this.tier.isEmpty()) this.tier = mapped;
        } else {
            // v1 legacy suffixes
            switch (suffix) {
                // v1 suffixes always set the tier, replacing whatever tier the server sent.
                case "PSG":
                    if (!"single".equals(this.licenseType)) this.licenseType = "single";
                    this.tier = "limited";
                    break;
                case "PNG":
                    if (!"network".equals(this.licenseType)) this.licenseType = "network";
                    this.tier = "limited";
                    break;
                case "PEG":
                    if (!"enterprise".equals(this.licenseType)) this.licenseType = "enterprise";
                    this.tier = "full";
                    break;
            }
        }
    }

    private void cacheResult(String json) {
        try {
            Connection conn = getDbConnection();
            if (conn == null) return;
            // Locks the shared connection object so that statements from this class don't
            // interleave with other users who lock on it.
            synchronized (conn) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE license_info SET key_hash = ?, response = ?, cached_at = ? WHERE id = 1")) {
                    // The column named key_hash stores the server fingerprint, not a hash of the
                    // key; the self-test compares it against the fingerprint.
                    ps.setString(1, fingerprint);
                    ps.setString(2, json);
                    ps.setString(3, Instant.now().toString());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[License] Failed to cache result: " + e.getMessage());
        }
    }

    private void loadCachedLicense() {
        try {
            Connection conn = getDbConnection();
            if (conn == null) return;
            synchronized (conn) {
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT response, cached_at FROM license_info WHERE id = 1")) {
                    if (rs.next()) {
                        String cachedAt = rs.getString("cached_at");
                        // A null or malformed cached_at throws; the exception is caught below and
                        // the cache is ignored.
                        Instant cached = Instant.parse(cachedAt);
                        long age = ChronoUnit.DAYS.between(cached, Instant.now());
                        // Whole-day age, so a response 7 days and 23 hours old is still used and
                        // one 8 full days old is not.
                        if (age <= CACHE_MAX_AGE_DAYS) {
                            parseResponse(rs.getString("response"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logged at fine level, so a missing or unreadable cache stays quiet at default log
            // levels.
            plugin.getLogger().fine("[License] Failed to load cached license: " + e.getMessage());
        }
    }

    private void useCachedOrFail() {
        loadCachedLicense();
        // A fresh cache can make the state valid again; only when that fails and there is no grace
        // is the state reset to free.
        if (!valid && !isInGrace()) handleInvalid();
    }

    // No-op: the license_info table is not created here.
    private void ensureLicenseTable() {
    }

    private void loadFirstBootTime() {
        try {
            Connection conn = getDbConnection();
            if (conn == null) return;
            synchronized (conn) {
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT first_boot FROM license_info WHERE id = 1")) {
                    // A row with a null first_boot is treated the same as a missing row, and a new
                    // time is written.
                    if (rs.next() && rs.getString("first_boot") != null) {
                        firstBootTime = Instant.parse(rs.getString("first_boot"));
                    } else {
                        firstBootTime = Instant.now();
                        try (PreparedStatement ps = conn.prepareStatement(
                                "INSERT OR REPLACE INTO license_info (id, first_boot) VALUES (1, ?)")) {
                            ps.setString(1, firstBootTime.toString());
                            ps.executeUpdate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[License] Failed to read first boot time: " + e.getMessage());
            // A read failure restarts grace from now, for this run only, because nothing is
            // stored.
            firstBootTime = Instant.now();
        }
    }

    /** Get the DB connection from DatabaseManager, logging a warning when it is null. */
    private Connection getDbConnection() {
        Connection conn = db.getConnection();
        if (conn == null) plugin.getLogger().warning("[License] DB connection is null");
        return conn;
    }

    // ----- Helpers -----

    private void logStatus() {
        String masked = maskKey(licenseKey);
        if (isInGrace()) {
            plugin.getLogger().info("[License] Status: GRACE | Key: " + masked + " | Days remaining: " + getGraceDaysRemaining());
        } else if (valid) {
            plugin.getLogger().info("[License] Status: VALID | Type: " + licenseType + " | Key: " + masked + " | Expires: " + expiresDate);
        } else {
            plugin.getLogger().info("[License] Status: INVALID/FREE | Key: " + masked);
        }
    }

    /** Verbose one-line diagnostic of the license state. */
    private void logSelfTest() {
        try {
            boolean keyPresent = licenseKey != null && !licenseKey.isEmpty();
            boolean formatOk = keyPresent && localFormatCheck(licenseKey);
            // The same check order as localFormatCheck, v3 before v1, so a key is labelled by the
            // first pattern it matches.
            String formatVariant = !keyPresent ? "none"
                : KEY_PATTERN_V3.matcher(licenseKey).matches() ? "v3"
                : KEY_PATTERN_V1.matcher(licenseKey).matches() ? "v1-legacy"
                : "unknown";

            // Cache inspect (read-only)
            boolean cacheRowPresent = false;
            // -1 means the value is unknown, either because the row is missing or because the
            // timestamp could not be parsed.
            long cacheAgeDays = -1L;
            String cacheKeyHash = "";
            boolean firstBootRowPresent = false;
            long firstBootAgeDays = -1L;
            try {
                Connection conn = getDbConnection();
                if (conn != null) {
                    synchronized (conn) {
                        try (Statement stmt = conn.createStatement();
                             ResultSet rs = stmt.executeQuery("SELECT key_hash, response, cached_at, first_boot FROM license_info WHERE id = 1")) {
                            if (rs.next()) {
                                String cachedAt = rs.getString("cached_at");
                                if (cachedAt != null && !cachedAt.isEmpty()) {
                                    cacheRowPresent = true;
                                    try {
                                        Instant cached = Instant.parse(cachedAt);
                                        cacheAgeDays = ChronoUnit.DAYS.between(cached, Instant.now());
                                    } catch (Exception ignore) {}
                                    String kh = rs.getString("key_hash");
                                    cacheKeyHash = (kh != null) ? kh : "";
                                }
                                String fb = rs.getString("first_boot");
                                if (fb != null && !fb.isEmpty()) {
                                    firstBootRowPresent = true;
                                    try {
                                        Instant fbInstant = Instant.parse(fb);
                                        firstBootAgeDays = ChronoUnit.DAYS.between(fbInstant, Instant.now());
                                    } catch (Exception ignore) {}
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignore) {
                // Best-effort; keep defaults
            }

            int graceLeft = getGraceDaysRemaining();
            boolean validateUrlSet = validateUrl != null && !validateUrl.isEmpty();
            String pluginVersion = plugin.getDescription().getVersion();

            plugin.getLogger().info(
                "[License/SelfTest] plugin=" + pluginVersion
                    + " keyPresent=" + keyPresent
                    + " formatOk=" + formatOk
                    + " formatVariant=" + formatVariant
                    + " cacheRow=" + cacheRowPresent
                    + " cacheAgeDays=" + cacheAgeDays
                    + " cacheKeyHashMatchesFingerprint=" + (cacheRowPresent && fingerprint.equals(cacheKeyHash))
                    + " firstBootRow=" + firstBootRowPresent
                    + " firstBootAgeDays=" + firstBootAgeDays
                    + " graceDaysRemaining=" + graceLeft
                    + " validateUrlSet=" + validateUrlSet
                    + " currentValid=" + valid
                    + " currentTier=" + tier
                    + " currentType=" + licenseType
            );
        } catch (Throwable t) {
            plugin.getLogger().warning("[License/SelfTest] failed: " + t.getMessage());
        }
    }

    private String maskKey(String key) {
        if (key == null || key.length() < 8) return key.isEmpty() ? "(none)" : "****";
        // Shows the 5-char "NOVA-" prefix and the 3-char suffix, for example "NOVA-****D1G".
        return key.substring(0, 5) + "****" + key.substring(key.length() - 3);
    }

    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int len;
        while ((len = is.read(b)) != -1) buf.write(b, 0, len);
        // The body is decoded as UTF-8 whatever charset the response declares.
        return buf.toString(StandardCharsets.UTF_8.name());
    }

    // Minimal JSON helpers (no dependencies)
    private String extractJsonString(String json, String key) {
        // Tries no space after the colon first, then one space; other spacing is not found.
        String search = "\"" + key + "\":\"";
        int i = json.indexOf(search);
        if (i < 0) {
            search = "\"" + key + "\": \"";
            i = json.indexOf(search);
        }
        if (i < 0) return "";
        int start = i + search.length();
        int end = json.indexOf("\"", start);
        // Reads up to the next quote, so an escaped quote ends the value early; an empty value
        // gives "".
        return end > start ? json.substring(start, end) : "";
    }

    private String extractJsonArray(String json, String key) {
        String search = "\"" + key + "\":";
        int i = json.indexOf(search);
        if (i < 0) {
            search = "\"" + key + "\": ";
            i = json.indexOf(search);
        }
        if (i < 0) return null;
        // The search for '[' starts at the key, so it can find a bracket that belongs to a later
        // field.
        int start = json.indexOf("[", i);
        int end = json.indexOf("]", start);
        // Returns the text from the first '[' to the first ']' after it, with both brackets
        // included; it returns null if either bracket is missing.
        return start >= 0 && end > start ? json.substring(start, end + 1) : null;
    }
}
