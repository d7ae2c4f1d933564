package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Credential storage with at-rest encryption.
 *
 * <p><b>Storage format (encrypted, preferred):</b> {@code private/credentials.json.enc}
 * is an AES-256-GCM envelope wrapping a JSON object of {@code key -> plaintext_value}:
 * <pre>{@code
 * {"version":1,"alg":"AES-256-GCM","kek":"env"|"file","nonce":"<base64>","ciphertext":"<base64>"}
 * }</pre>
 * AES-GCM gives authenticated encryption — a single tampered byte fails decrypt.
 *
 * <p><b>Legacy plaintext fallback:</b> if {@code credentials.json} (plaintext) exists at construction
 * AND the encrypted file does not, non-empty credentials are immediately migrated to the encrypted
 * file and the plaintext is then deleted.
 *
 * <p><b>KEK source (Key Encryption Key):</b>
 * <ol>
 *   <li>{@code $NOVASYNC_MASTER_KEY} environment variable (base64 of 32 bytes) — preferred.</li>
 *   <li>{@code private/.master-key} file (base64 of 32 random bytes, chmod 600) — auto-generated
 *       fallback for zero-config first boot. Logs a warning.</li>
 * </ol>
 *
 * <p>Detection: a config.yml value is a *placeholder* iff it is shaped like
 * {@code ${private:storage.key}}. {@link #resolve(String, String)} looks placeholders up in the store.
 */
public final class PrivateCredentials {

    private static final String FILENAME = "credentials.json";
    private static final String ENC_FILENAME = "credentials.json.enc";
    private static final String MASTER_KEY_FILE = ".master-key";
    private static final String KEK_ENV_VAR = "NOVASYNC_MASTER_KEY";
    /**
     * 32 bytes is 256 bits, which selects AES-256. Both the environment value and the keyfile must
     * decode to exactly this length.
     */
    private static final int KEK_LEN_BYTES = 32;          // AES-256
    /**
     * A 12-byte nonce is the standard GCM size. A new random one is drawn for every encryption.
     */
    private static final int GCM_NONCE_LEN = 12;          // bytes
    /**
     * The 128-bit tag is appended to the ciphertext by the cipher and checked on decrypt.
     */
    private static final int GCM_TAG_LEN_BITS = 128;      // standard GCM tag length

    private static final String PLACEHOLDER_PREFIX = "${private:";
    private static final String PLACEHOLDER_SUFFIX = "}";

    /** The set of config.yml keys whose values are secrets and therefore eligible for migration. */
    public static final String[] SENSITIVE_KEYS = {
        "network.key",
        "api.key",
        "dashboard.password",
        "dashboard.username",
        "network.peer-hmac.local-secret",
        "backup.offsite.access-key",
        "backup.offsite.secret-key",
        "dashboard.smtp.password",
        "global-bans.hub-admin-password",
        "whatsapp.apikey",
        // BYOK
        "openai.api-key",
        "byok.openai.api-key",
        // License key
        "license.key",
    };

    private final File credFile;     // legacy plaintext (read-only migration source)
    private final File encFile;      // AES-GCM encrypted store
    private final File masterKeyFile;
    private final Logger logger;
    /**
     * Insertion order is preserved, so save() writes entries in a stable order and repeated saves
     * of unchanged data produce the same JSON text.
     */
    private final Map<String, String> store = new LinkedHashMap<>();
    /**
     * This holds raw key material and stays null until the first encrypt or decrypt.
     */
    private byte[] kek;              // 32-byte AES key, lazy-loaded
    private String kekSource = "?";  // for audit log: "env" or "file"
    /** True only when the most recent save() committed the encrypted file. */
    private boolean lastSaveOk;
    /** Set when an existing encrypted store could not be decrypted; blocks overwriting it. */
    private boolean encLoadFailed;

    public PrivateCredentials(File pluginDataFolder, Logger logger) {
        this.logger = logger;
        File privateDir = new File(pluginDataFolder, "private");
        this.credFile = new File(privateDir, FILENAME);
        this.encFile = new File(privateDir, ENC_FILENAME);
        this.masterKeyFile = new File(privateDir, MASTER_KEY_FILE);
        // If the directory cannot be created, construction still continues. Later reads and writes
        // then fail and are logged individually.
        if (!privateDir.exists() && !privateDir.mkdirs()) {
            logger.warning("[SEC-M6] Could not create private/ directory: " + privateDir.getAbsolutePath());
        }
        // Try encrypted store first; fall back to legacy plaintext (which gets migrated on save()).
        if (encFile.exists()) {
            // When the encrypted file exists, a leftover plaintext credentials.json is not read.
            loadEncrypted();
        } else if (credFile.exists()) {
            load();
            // An empty or unparseable plaintext file is left in place and nothing is written.
            if (!store.isEmpty()) {
                logger.warning("[SEC-M6] Migrating plaintext credentials.json to AES-GCM credentials.json.enc "
                    + "— see KEK source in next log line");
                // save() is the first call that needs the KEK, so on a legacy migration the key is
                // resolved, or generated, here.
                save();  // writes encrypted; deletes plaintext
            }
        }
    }

    /** Get a credential. Returns {@code defaultVal} if missing. */
    public String getString(String key, String defaultVal) {
        String v = store.get(key);
        return v != null ? v : defaultVal;
    }

    /**
     * Get a credential as raw UTF-8 bytes.
     *
     * <p>Returns null if missing or blank. The caller should zero the array with
     * {@link java.util.Arrays#fill(byte[], byte)} once it is no longer needed, since unlike a
     * {@code String} the byte array can be explicitly scrubbed.
     */
    public byte[] getCredentialBytes(String key) {
        String v = store.get(key);
        // Blank values are treated like missing ones. Callers get either null or at least one
        // byte.
        if (v == null || v.isEmpty()) return null;
        return v.getBytes(StandardCharsets.UTF_8);
    }

    /** Set a credential. Value may be null/empty to clear it. */
    public void setString(String key, String value) {
        // Clearing removes the key entirely, so setString never leaves an empty value in the
        // store.
        if (value == null || value.isEmpty()) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
        // Every mutation is persisted immediately. Each call re-encrypts the whole store with a
        // fresh nonce.
        save();
    }

    public boolean has(String key) {
        // parseJsonEntries can store empty-string values, so plain presence in the map is not
        // enough to count as set.
        return store.containsKey(key) && !store.get(key).isEmpty();
    }

    /** True iff the supplied config.yml value is a placeholder reference into credentials.json. */
    public static boolean isPlaceholder(String value) {
        // This is a shape check only. The text between prefix and suffix is not validated, so
        // "${private:}" counts as a placeholder for the empty key.
        return value != null && value.startsWith(PLACEHOLDER_PREFIX) && value.endsWith(PLACEHOLDER_SUFFIX);
    }

    /** Build a placeholder string for {@code key}. */
    public static String placeholder(String key) {
        return PLACEHOLDER_PREFIX + key + PLACEHOLDER_SUFFIX;
    }

    /** Return true if the given config key is eligible for migration to private storage. */
    public static boolean isSensitiveKey(String key) {
        // A linear scan over a short fixed list, with exact and case-sensitive matching.
        for (String sk : SENSITIVE_KEYS) if (sk.equals(key)) return true;
        return false;
    }

    /** Iterate over all stored keys (for diagnostics / verify tests). */
    public Set<String> keys() { return store.keySet(); }

    /** Iterate over all stored values (for diagnostics / verify tests). */
    public Collection<String> values() { return store.values(); }

    /**
     * Read each sensitive key from {@code plugin}'s config (after loadConfig) and migrate any
     * non-placeholder value into private storage, replacing the config.yml value with a placeholder.
     *
     * <p>If a plaintext value is still in config.yml but the key is already in the store, the
     * stored value is kept and config.yml just gets the placeholder (counted as a cleanup).
     *
     * @return number of keys migrated FRESH this pass
     */
    public int migrateFromConfig(NovaSyncPlugin plugin) {
        int migrated = 0;
        int cleanedUp = 0;
        boolean dirty = false;
        // Config keys that get their placeholder once the store is written.
        List<String> toPlaceholder = new ArrayList<>();
        for (String key : SENSITIVE_KEYS) {
            String configVal = plugin.getConfig().getString(key, "");
            if (configVal == null || configVal.isEmpty()) continue;
            if (isPlaceholder(configVal)) continue;
            // Re-run safety: if the credential is already in the store, do NOT overwrite the
            // store value with the plaintext from config.yml; only the placeholder is set, and
            // the saveConfig() below persists it.
            if (has(key)) {
                // has() is true only for a non-empty stored value. A key stored as "" is therefore
                // overwritten from config below rather than counted as a cleanup.
                toPlaceholder.add(key);
                cleanedUp++;
                dirty = true;
                continue;
            }
            store.put(key, configVal);
            toPlaceholder.add(key);
            migrated++;
            dirty = true;
        }
        // Also peer-hmac peer-secrets map
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("network.peer-hmac.peer-secrets");
        if (sec != null) {
            // getKeys(false) lists only the direct peer ids under the section. Each one becomes a
            // store key prefixed with the full section path.
            for (String peerId : sec.getKeys(false)) {
                String secret = sec.getString(peerId, "");
                if (secret == null || secret.isEmpty()) continue;
                if (isPlaceholder(secret)) continue;
                String credKey = "network.peer-hmac.peer-secrets." + peerId;
                // Re-run safety: same rule as the single-key path above.
                if (has(credKey)) {
                    toPlaceholder.add(credKey);
                    cleanedUp++;
                    dirty = true;
                    continue;
                }
                store.put(credKey, secret);
                toPlaceholder.add(credKey);
                migrated++;
                dirty = true;
            }
        }
        // save() runs before saveConfig(). That way config.yml never holds a placeholder whose
        // secret has not been written to the store first.
        if (dirty) {
            save();
            if (!lastSaveOk) {
                logger.severe("[SEC-M6] Credential store was not written; config.yml left unchanged");
                return 0;
            }
            for (String key : toPlaceholder) plugin.getConfig().set(key, placeholder(key));
            plugin.saveConfig();
            if (migrated > 0) {
                logger.info("[SEC-M6] Migrated " + migrated + " sensitive key(s) from config.yml to credentials.json.enc");
            }
            if (cleanedUp > 0) {
                logger.warning("[SEC-M6] W7-F18 cleanup: blanked " + cleanedUp + " plaintext key(s) "
                    + "in config.yml that were already in credentials.json.enc "
                    + "(likely a prior boot's saveConfig() crashed mid-migration)");
            }
        }
        return migrated;
    }

    /**
     * Move legacy plaintext credentials from config.yml into private storage, then blank
     * them in config.yml. Keys already in the store are left untouched.
     */
    public int migrateLegacyPlaintextKeys(NovaSyncPlugin plugin) {
        String[] targetKeys = {
            "backup.offsite.secret-key",
            "openai.api-key",
        };
        int migrated = 0;
        boolean dirty = false;
        List<String> toBlank = new ArrayList<>();
        for (String key : targetKeys) {
            String configVal = plugin.getConfig().getString(key, "");
            if (configVal == null || configVal.isEmpty()) continue;
            if (isPlaceholder(configVal)) continue;
            // Keys already stored keep their stored value, and their config.yml value is left as
            // it is.
            if (!has(key)) {
                store.put(key, configVal);
                // This path sets the config value to an empty string rather than a placeholder,
                // once the store is written. resolve() on that config value therefore returns
                // defaultVal, and the secret is reachable only by key through getString/has.
                toBlank.add(key);
                logger.info("[L4] Migrated plaintext '" + key + "' from config.yml to private/credentials.json");
                migrated++;
                dirty = true;
            }
        }
        if (dirty) {
            save();
            if (!lastSaveOk) return 0;
            for (String key : toBlank) plugin.getConfig().set(key, "");
            plugin.saveConfig();
        }
        return migrated;
    }

    /** Resolve a config.yml value: if it's a placeholder, fetch from storage; else return as-is. */
    public String resolve(String configValue, String defaultVal) {
        if (configValue == null || configValue.isEmpty()) return defaultVal;
        if (isPlaceholder(configValue)) {
            // Strips the fixed wrapper. For example, "${private:api.key}" has a 10-character
            // prefix and a 1-character suffix, giving the key "api.key".
            String key = configValue.substring(PLACEHOLDER_PREFIX.length(),
                configValue.length() - PLACEHOLDER_SUFFIX.length());
            String v = store.get(key);
            // A placeholder whose key is absent or stored as "" yields defaultVal, never the
            // placeholder text itself.
            return (v != null && !v.isEmpty()) ? v : defaultVal;
        }
        return configValue;
    }

    // ── Persistence ─────────────────────────────────────────────────────

    private void load() {
        try {
            String json = Files.readString(credFile.toPath(), StandardCharsets.UTF_8).trim();
            // Only a rough object shape is checked. Malformed entries inside are left to the
            // lenient parser.
            if (!json.startsWith("{") || !json.endsWith("}")) {
                logger.warning("[SEC-M6] credentials.json is not valid JSON — ignoring");
                return;
            }
            // Tiny key/value JSON parser — only keeps {"k":"v", ...} entries with string values
            json = json.substring(1, json.length() - 1).trim();
            // An empty object "{}" loads zero credentials without error.
            if (json.isEmpty()) return;
            parseJsonEntries(json);
            logger.info("[SEC-M6] Loaded " + store.size() + " credential(s) from " + credFile.getName());
        } catch (IOException e) {
            logger.warning("[SEC-M6] Failed to read credentials.json: " + e.getMessage());
        }
    }

    /**
     * State-machine parser for `"k":"v",` entries with backslash-escape support, so values
     * containing commas are read intact.
     *
     * <p>Tolerates {@code null} literal values (skipped) and other unquoted tokens (skipped).
     */
    private void parseJsonEntries(String inner) {
        int i = 0;
        final int len = inner.length();
        while (i < len) {
            // Skip leading whitespace and commas
            while (i < len && (inner.charAt(i) == ',' || inner.charAt(i) <= ' ')) i++;
            if (i >= len || inner.charAt(i) != '"') break;
            // Parse key
            int keyStart = i + 1;
            int keyEnd = findUnescapedQuote(inner, keyStart);
            if (keyEnd < 0) break;
            String key = jsonUnescape(inner.substring(keyStart, keyEnd));
            // Skip colon and any whitespace
            i = keyEnd + 1;
            while (i < len && inner.charAt(i) != ':') i++;
            // If no colon follows the key, the scan stops at len and this step moves i past the
            // end, so the i >= len check below ends parsing.
            i++; // past colon
            while (i < len && inner.charAt(i) <= ' ') i++;
            if (i >= len) break;
            // Only quoted values are stored. Anything else is dropped without a warning.
            if (inner.charAt(i) != '"') {
                // Value is null/int/bool — skip to next comma
                if (inner.substring(i).startsWith("null")) { i += 4; continue; }
                while (i < len && inner.charAt(i) != ',') i++;
                continue;
            }
            // Parse quoted value
            int valStart = i + 1;
            int valEnd = findUnescapedQuote(inner, valStart);
            if (valEnd < 0) break;
            String value = jsonUnescape(inner.substring(valStart, valEnd));
            store.put(key, value);
            i = valEnd + 1;
        }
    }

    /** Find the index of the next '"' that is NOT preceded by a backslash, scanning from {@code from}. */
    private static int findUnescapedQuote(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            // A backslash consumes the character after it, so an escaped quote such as \" never
            // ends the string. The unescaping itself is left to jsonUnescape.
            if (s.charAt(i) == '\\') { i++; continue; }
            if (s.charAt(i) == '"') return i;
        }
        return -1;
    }

    /** Reverse {@link StringEscape#json(String)} for a substring. */
    private static String jsonUnescape(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                i++;
                char next = s.charAt(i);
                switch (next) {
                    case '"':  sb.append('"');  break;
                    case '\\': sb.append('\\'); break;
                    case 'n':  sb.append('\n'); break;
                    case 'r':  sb.append('\r'); break;
                    case 't':  sb.append('\t'); break;
                    case '/':  sb.append('/');  break;
                    default:   sb.append('\\').append(next); break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Atomic encrypted write: serialize the in-memory store as JSON, encrypt with AES-256-GCM
     * using the configured KEK, write to {@code .enc.tmp}, re-read, decrypt, verify content
     * matches, only then rename onto {@code credentials.json.enc} and remove the legacy plaintext
     * file if present. On a write or verify failure the previous {@code .enc} is left untouched.
     */
    private void save() {
        lastSaveOk = false;
        if (encLoadFailed) {
            logger.severe("[SEC-M6] " + ENC_FILENAME + " could not be loaded at startup; refusing to overwrite it");
            return;
        }
        // Build the JSON blob of key→plaintext entries.
        StringBuilder sb = new StringBuilder(256);
        sb.append("{\n");
        boolean first = true;
        for (Map.Entry<String, String> e : store.entrySet()) {
            if (!first) sb.append(",\n");
            first = false;
            sb.append("  \"").append(StringEscape.json(e.getKey())).append("\": \"")
              .append(StringEscape.json(e.getValue())).append("\"");
        }
        sb.append("\n}\n");
        String plaintextJson = sb.toString();

        // Encrypt with AES-256-GCM under the configured KEK, then write to .enc.tmp first.
        String envelope;
        try {
            envelope = encrypt(plaintextJson);
        } catch (RuntimeException e) {
            logger.severe("[SEC-M6] AES-GCM encrypt failed; refusing to write credentials: " + e.getMessage());
            return;
        }

        Path encPath = encFile.toPath();
        Path tmpPath = encPath.resolveSibling(ENC_FILENAME + ".tmp");
        try {
            Files.writeString(tmpPath, envelope, StandardCharsets.UTF_8);
            // Owner-only permissions are set before the secret data is read back or renamed into
            // place. On filesystems without POSIX permissions this is skipped.
            setPosixOwnerOnly(tmpPath);

            // Round-trip verify: re-read the .tmp from disk, decrypt, compare to plaintextJson.
            // On any mismatch the .tmp is discarded and the OLD .enc remains intact.
            String reread = Files.readString(tmpPath, StandardCharsets.UTF_8);
            String roundtrip = decrypt(reread);
            // The envelope written to disk is decrypted again with the same KEK and checked
            // against the exact JSON text. Only a byte-identical round trip may replace the
            // committed .enc file.
            if (!roundtrip.equals(plaintextJson)) {
                logger.severe("[SEC-M6] AES-GCM roundtrip mismatch — refusing to commit envelope to disk");
                // A mismatched temp file is discarded, leaving the previous .enc as it was.
                try { Files.deleteIfExists(tmpPath); } catch (IOException ignored) {}
                return;
            }

            // Atomic rename onto .enc (the .tmp is a sibling on the same volume).
            try {
                // The temp file sits next to the target in the same directory, so a rename can
                // replace the old .enc in one step. Readers then see either the whole old file or
                // the whole new one.
                Files.move(tmpPath, encPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException amne) {
                // Fallback for filesystems that don't support ATOMIC_MOVE.
                Files.move(tmpPath, encPath, StandardCopyOption.REPLACE_EXISTING);
            }
            // Permissions are set again on the final path after the move.
            setPosixOwnerOnly(encPath);
            lastSaveOk = true;

            // Remove plaintext now that we have a verified encrypted copy.
            if (credFile.exists()) {
                try {
                    Files.delete(credFile.toPath());
                    logger.info("[SEC-M6] Deleted plaintext credentials.json after AES-GCM migration (kek=" + kekSource + ")");
                } catch (IOException ioe) {
                    logger.warning("[SEC-M6] Could not delete plaintext credentials.json: " + ioe.getMessage()
                        + " — manually rm-rf this file");
                }
            }
        } catch (IOException ioe) {
            logger.severe("[SEC-M6] Failed to write credentials.json.enc: " + ioe.getMessage());
            // Any I/O failure removes the partial temp file and leaves the previous .enc in place.
            try { Files.deleteIfExists(tmpPath); } catch (IOException ignored) {}
        }
    }

    /** Load and decrypt {@code credentials.json.enc}. Logs on any error but does not throw. */
    private void loadEncrypted() {
        try {
            String envelope = Files.readString(encFile.toPath(), StandardCharsets.UTF_8);
            String plaintext = decrypt(envelope).trim();
            // Decryption succeeded here, so the content is authentic. It is still refused unless
            // it looks like an object.
            if (!plaintext.startsWith("{") || !plaintext.endsWith("}")) {
                logger.severe("[SEC-M6] Decrypted credentials are not valid JSON — refusing to load");
                return;
            }
            String inner = plaintext.substring(1, plaintext.length() - 1).trim();
            if (!inner.isEmpty()) parseJsonEntries(inner);
            logger.info("[SEC-M6] Loaded " + store.size() + " credential(s) from " + encFile.getName()
                + " (kek=" + kekSource + ")");
        } catch (IOException e) {
            logger.severe("[SEC-M6] Failed to read " + encFile.getName() + ": " + e.getMessage());
        } catch (RuntimeException e) {
            // Decrypt failures (wrong KEK or a tampered envelope) arrive here as RuntimeException
            // and leave the store empty. Later save() calls then refuse to overwrite the file.
            encLoadFailed = true;
            logger.severe("[SEC-M6] " + e.getMessage()
                + " — operator: verify $NOVASYNC_MASTER_KEY env var (or .master-key keyfile) matches "
                + "what was used at encrypt time");
        }
    }

    /** Resolve the AES-256 KEK: env var first, then keyfile, auto-generating the keyfile if needed. */
    private byte[] getKek() {
        // The KEK is resolved once per instance and cached. kekSource is set together with it, so
        // the envelope's "kek" field reflects where this process got its key.
        if (kek != null) return kek;

        // 1) Environment variable — preferred for production
        String env = System.getenv(KEK_ENV_VAR);
        if (env != null && !env.isEmpty()) {
            try {
                byte[] decoded = Base64.getDecoder().decode(env.trim());
                if (decoded.length != KEK_LEN_BYTES) {
                    throw new IllegalArgumentException("expected " + KEK_LEN_BYTES + " bytes, got " + decoded.length);
                }
                kek = decoded;
                kekSource = "env";
                return kek;
            } catch (IllegalArgumentException e) {
                // A malformed environment value is not fatal: resolution continues with the
                // keyfile and then generation.
                logger.severe("[SEC-M6] $" + KEK_ENV_VAR + " set but invalid (need base64 of "
                    + KEK_LEN_BYTES + " bytes): " + e.getMessage() + " — falling back to keyfile");
            }
        }

        // 2) On-disk keyfile
        if (masterKeyFile.exists()) {
            try {
                byte[] decoded = Base64.getDecoder().decode(
                    Files.readString(masterKeyFile.toPath(), StandardCharsets.UTF_8).trim());
                if (decoded.length != KEK_LEN_BYTES) {
                    throw new IllegalArgumentException("bad keyfile length: " + decoded.length);
                }
                kek = decoded;
                kekSource = "file";
                logger.warning("[SEC-M6] Using KEK from " + masterKeyFile.getName()
                    + " — for production, base64-export it and set $" + KEK_ENV_VAR
                    + " env var instead. Losing this file = losing all stored secrets.");
                return kek;
            } catch (Exception e) {
                // Any failure here, whether I/O, bad base64 or wrong length, is reported and the
                // existing keyfile is left untouched; no fresh key replaces it.
                logger.severe("[SEC-M6] " + masterKeyFile.getName() + " unreadable ("
                    + e.getMessage() + ") — leaving it in place; credentials cannot be "
                    + "encrypted or decrypted until it is readable");
                throw new IllegalStateException(masterKeyFile.getName() + " unreadable: " + e.getMessage(), e);
            }
        }

        // 3) Generate fresh KEK and persist (chmod 600). Loud warning at first boot.
        byte[] fresh = new byte[KEK_LEN_BYTES];
        // SecureRandom supplies the key bytes. The file stores their base64 text.
        new SecureRandom().nextBytes(fresh);
        try {
            Files.writeString(masterKeyFile.toPath(),
                Base64.getEncoder().encodeToString(fresh), StandardCharsets.UTF_8);
            setPosixOwnerOnly(masterKeyFile.toPath());
            logger.warning("[SEC-M6] Generated a fresh AES-256 KEK at " + masterKeyFile.getName()
                + " (chmod 600). BACK THIS FILE UP — losing it = losing all stored credentials. "
                + "Production deploys should base64-export this and pass via $" + KEK_ENV_VAR
                + " env var instead.");
        } catch (IOException e) {
            // On a write failure the key lives only in memory. Anything saved in this process is
            // encrypted under a key that is not kept on disk.
            logger.severe("[SEC-M6] Failed to persist generated KEK to "
                + masterKeyFile.getName() + ": " + e.getMessage()
                + " — credentials WILL NOT survive plugin restart");
            // Continue with the in-memory KEK so this boot can still work.
        }
        // The generated key is adopted even if persisting it failed.
        kek = fresh;
        kekSource = "file";
        return kek;
    }

    /** Encrypt {@code plaintext} as AES-GCM {nonce,ciphertext} envelope. */
    private String encrypt(String plaintext) {
        try {
            byte[] nonce = new byte[GCM_NONCE_LEN];
            // A fresh nonce per call keeps the same KEK from ever being paired with a repeated
            // nonce, barring a random collision.
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(getKek(), "AES"),
                new GCMParameterSpec(GCM_TAG_LEN_BITS, nonce));
            byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return "{" +
                "\"version\":1," +
                "\"alg\":\"AES-256-GCM\"," +
                "\"kek\":\"" + StringEscape.json(kekSource) + "\"," +
                "\"nonce\":\"" + Base64.getEncoder().encodeToString(nonce) + "\"," +
                "\"ciphertext\":\"" + Base64.getEncoder().encodeToString(ct) + "\"" +
                "}\n";
        } catch (Exception e) {
            throw new RuntimeException("AES-GCM encrypt failed: " + e.getMessage(), e);
        }
    }

    /** Decrypt a v1 AES-GCM envelope. Throws RuntimeException on AEAD failure or malformed packet. */
    private String decrypt(String envelope) {
        // Cheap JSON extraction — we own the envelope format (write side is deterministic).
        String nonceB64 = extractEnvelopeField(envelope, "nonce");
        String ctB64    = extractEnvelopeField(envelope, "ciphertext");
        // A missing field is reported before any key lookup. Getting this far therefore does not
        // trigger KEK generation.
        if (nonceB64 == null || ctB64 == null) {
            throw new RuntimeException("AES-GCM decrypt failed: envelope missing nonce or ciphertext");
        }
        try {
            byte[] nonce = Base64.getDecoder().decode(nonceB64);
            byte[] ct = Base64.getDecoder().decode(ctB64);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(getKek(), "AES"),
                new GCMParameterSpec(GCM_TAG_LEN_BITS, nonce));
            byte[] plain = cipher.doFinal(ct);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A wrong key and a modified envelope both surface as the same GCM authentication
            // failure, so the message cannot tell them apart.
            throw new RuntimeException("AES-GCM decrypt failed (KEK rotated or envelope tampered?): "
                + e.getMessage(), e);
        }
    }

    /** Pull a single string-field value out of the envelope JSON by hand (avoids dep on a parser). */
    private static String extractEnvelopeField(String json, String field) {
        String key = "\"" + field + "\"";
        int i = json.indexOf(key);
        if (i < 0) return null;
        i = json.indexOf(':', i + key.length());
        if (i < 0) return null;
        i++;
        while (i < json.length() && json.charAt(i) <= ' ') i++;
        if (i >= json.length() || json.charAt(i) != '"') return null;
        int valStart = i + 1;
        int valEnd = findUnescapedQuote(json, valStart);
        if (valEnd < 0) return null;
        return jsonUnescape(json.substring(valStart, valEnd));
    }

    /** chmod 600 (POSIX) — silently no-op where POSIX permissions are unsupported. */
    private static void setPosixOwnerOnly(Path path) {
        try {
            Files.setPosixFilePermissions(path, EnumSet.of(
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException | IOException ignored) { /* fs without POSIX */ }
    }
}
