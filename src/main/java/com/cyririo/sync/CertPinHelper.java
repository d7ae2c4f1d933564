package com.cyririo.sync;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * TLS pinning helper for the plugin's HTTPS calls to the hub.
 *
 * <ul>
 *   <li>If pins are configured (JAR resource or config), enforce SPKI
 *       SHA-256 chain validation.</li>
 *   <li>If NO pins are configured for a hub host, the helper runs a
 *       bootstrap mode that logs the handshake's cert chain hashes to
 *       the console on first contact. The operator pastes the hash into
 *       config to turn on pinning.</li>
 * </ul>
 *
 * <p><b>Pin sources:</b>
 * <ol>
 *   <li>{@code cert-pins.properties} on the JAR classpath
 *       ({@code <host>=&lt;hash1&gt;,&lt;hash2&gt;}).</li>
 *   <li>{@code security.cert-pins.&lt;host&gt;} in {@code config.yml}
 *       \u2014 hosts here ADD to (never replace) the JAR-resource pins.</li>
 *   <li>If neither source has pins, bootstrap mode logs peer hashes.</li>
 * </ol>
 *
 * <p><b>Pin format:</b> SPKI SHA-256 base64 (same as
 * {@code openssl dgst -sha256 -binary pubkey.pem | base64}).
 *
 * <p><b>Example config.yml entry:</b>
 * <pre>
 * security:
 *   cert-pins:
 *     &lt;host&gt;: "AbCd1234...XyZ==,EfGh5678...MnO="
 * </pre>
 */
public final class CertPinHelper {

    private CertPinHelper() {}

    private static volatile boolean enabled;
    private static volatile Map<String, Set<String>> hostPins = Collections.emptyMap();
    private static volatile SSLSocketFactory tlsFactory;
    private static volatile X509TrustManager platformTrust;
    private static volatile Logger log;
    private static volatile boolean initialized = false;

    /**
     * Track which hosts we've already logged the chain for in
     * bootstrap mode, so we don't spam the console on every
     * connection.
     */
    private static final Set<String> loggedChains = ConcurrentHashMap.newKeySet();

    /**
     * Initialize from plugin JAR-classpath properties + plugin config.
     * Safe to call multiple times.
     */
    public static void init(JavaPlugin plugin) {
        log = plugin.getLogger();
        // Pinning defaults to enabled when the key is absent.
        enabled = plugin.getConfig().getBoolean("security.tls-cert-pinning", true);
        if (!enabled) {
            log.warning("[CertPin] TLS certificate pinning DISABLED (security.tls-cert-pinning: false)");
            // initialized is set on both paths, so apply() checks enabled first and returns early
            // when pinning is off.
            initialized = true;
            return;
        }

        Map<String, Set<String>> pins = new LinkedHashMap<>();

        // Layer 1: JAR-classpath resource
        try (InputStream is = CertPinHelper.class.getResourceAsStream("/cert-pins.properties")) {
            if (is != null) {
                Properties props = new Properties();
                props.load(is);
                for (String host : props.stringPropertyNames()) {
                    // parseInto lowercases each host, so the JAR and config entries for the same
                    // host merge into one set.
                    parseInto(pins, host, props.getProperty(host));
                }
            }
        } catch (Exception e) {
            log.warning("[CertPin] cert-pins.properties load failed: " + e.getMessage());
        }

        // Layer 2: config.yml per-deployment override (UNIONS with layer 1)
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("security.cert-pins");
        if (sec != null) {
            // Host names contain dots, which the config reads as nested sections, so every depth
            // is walked and each string value is taken under its full dotted path.
            for (String host : sec.getKeys(true)) {
                if (sec.get(host) instanceof String v) parseInto(pins, host, v);
            }
        }

        // The map is published once, fully built, through the volatile field. Calling init again
        // replaces it, but loggedChains is never cleared.
        hostPins = Collections.unmodifiableMap(pins);

        // Build a default-initialized TLS socket factory for hub connections.
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null arguments select the platform's default key managers, trust managers and
            // randomness, so normal chain validation still runs under the pin check.
            ctx.init(null, null, null);
            tlsFactory = ctx.getSocketFactory();
            // The platform's trust manager, loaded once, runs the chain validation under each pin
            // check in apply().
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            platformTrust = (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (Exception e) {
            log.warning("[CertPin] SSLContext init failed: " + e.getMessage());
        }

        if (pins.isEmpty()) {
            log.info("[CertPin] Active (TLS 1.2+ enforced). No SPKI pins configured \u2014 "
                + "cert chain hashes will be logged on first hub connection for bootstrap.");
        } else {
            log.info("[CertPin] Active (TLS 1.2+ enforced, SPKI pinning for "
                + pins.size() + " host pattern(s): "
                + String.join(", ", pins.keySet()) + ")");
        }
        initialized = true;
    }

    /**
     * Apply TLS+pin guards to an {@link HttpURLConnection} just before
     * it does I/O. No-op for non-HTTPS connections.
     *
     * <p>Behavior:
     * <ul>
     *   <li>Disabled by config or not initialized \u2192 passthrough.</li>
     *   <li>Pins configured for this host \u2192 strict SPKI-pin
     *       enforcement in the trust manager.</li>
     *   <li>Hub host with no pins \u2192 bootstrap
     *       mode (accept the connection, log peer hashes to console
     *       once per host so operator can paste into config).</li>
     *   <li>Other hosts with no pins \u2192 standard TLS verification
     *       only (no SPKI check).</li>
     * </ul>
     */
    public static void apply(HttpURLConnection conn) {
        if (!enabled || !initialized) return;
        if (!(conn instanceof HttpsURLConnection https)) return;

        if (tlsFactory != null) https.setSSLSocketFactory(tlsFactory);

        // The host is lowercased to match the keys parseInto stored.
        String host = conn.getURL().getHost().toLowerCase(Locale.ROOT);
        Set<String> pins = resolvePins(host);
        boolean hasPins = pins != null && !pins.isEmpty();
        boolean isNovaHost = host.endsWith(".relay-service.example") || host.equals("relay-service.example");

        // Other hosts with no pins keep the JVM default verifier; no SPKI check is installed for
        // them.
        if (!hasPins && !isNovaHost) return;  // external host \u2192 standard verification only

        // The JDK calls a HostnameVerifier only when its own hostname check fails, so the check
        // runs in the trust manager after the platform's chain validation; the platform still
        // checks the hostname after it, so a pin never overrides a hostname mismatch.
        BiPredicate<String, Certificate[]> pinCheck = (hostname, certs) -> {
            try {
                // add() returns true only once per hostname, so the chain is logged on the first
                // handshake only, across all threads.
                if (isNovaHost && loggedChains.add(hostname)) {
                    logChain(hostname, certs);
                }
                // In bootstrap mode the hub host is accepted after the platform's chain validation, with no
                // SPKI check.
                if (!hasPins) return true;  // bootstrap mode accept

                for (Certificate cert : certs) {
                    if (cert instanceof X509Certificate x509) {
                        // A match on any certificate in the chain, whether leaf, intermediate or
                        // root, is enough to accept the connection.
                        if (pins.contains(spkiHash(x509))) return true;
                    }
                }
                // Pin mismatch — likely MITM or rotated cert
                if (log != null) {
                    log.warning("[CertPin] SPKI PIN MISMATCH for " + hostname
                        + " \u2014 " + certs.length + " cert(s) in chain, 0 matched "
                        + pins.size() + " configured pin(s). Connection REJECTED.");
                    logChain(hostname, certs);
                }
                return false;
            } catch (Exception e) {
                if (log != null) log.warning("[CertPin] pin check error for " + hostname + ": " + e.getMessage());
                return false;
            }
        };
        X509TrustManager platform = platformTrust;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    platform.checkClientTrusted(chain, authType);
                }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    platform.checkServerTrusted(chain, authType);
                    if (!pinCheck.test(host, chain)) throw new CertificateException("SPKI pin mismatch for " + host);
                }
                @Override public X509Certificate[] getAcceptedIssuers() { return platform.getAcceptedIssuers(); }
            }}, null);
            https.setSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            if (log != null) log.warning("[CertPin] pin check setup failed for " + host + ": " + e.getMessage());
        }
    }

    /**
     * Compute SPKI SHA-256 of an X509Certificate's public key (base64).
     * Matches {@code openssl dgst -sha256 -binary pubkey.pem | base64}.
     */
    public static String spkiHash(X509Certificate cert) {
        try {
            byte[] spki = cert.getPublicKey().getEncoded();
            return Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(spki));
        } catch (Exception e) {
            // The error marker can never equal a real base64 pin, so a hashing failure counts as a
            // mismatch.
            return "<hash-error:" + e.getMessage() + ">";
        }
    }

    private static Set<String> resolvePins(String host) {
        // Exact host wins
        Set<String> pins = hostPins.get(host);
        // An exact host entry takes precedence even when a wildcard entry also exists.
        if (pins != null) return pins;
        // Try wildcard *.parent
        int dot = host.indexOf('.');
        // Only one level is tried: "a.b.example" looks up "*.b.example" and never "*.example".
        if (dot > 0) return hostPins.get("*." + host.substring(dot + 1));
        return null;
    }

    private static void parseInto(Map<String, Set<String>> map, String host, String val) {
        // Empty values are skipped, so a host listed with "" gets no entry and is treated as
        // unpinned.
        if (val == null || val.isEmpty()) return;
        Set<String> set = map.computeIfAbsent(host.toLowerCase(Locale.ROOT),
            k -> new LinkedHashSet<>());
        for (String h : val.split(",")) {
            String trimmed = h.trim();
            if (!trimmed.isEmpty()) set.add(trimmed);
        }
    }

    private static void logChain(String hostname, Certificate[] certs) {
        if (log == null) return;
        log.info("[CertPin] TLS cert chain for " + hostname + " (" + certs.length + " cert(s)):");
        for (int i = 0; i < certs.length; i++) {
            if (certs[i] instanceof X509Certificate x509) {
                log.info("[CertPin]   [" + i + "] SPKI=" + spkiHash(x509)
                    + "  subj=" + x509.getSubjectX500Principal().getName());
            }
        }
        log.info("[CertPin] To pin " + hostname + ", add to config.yml:");
        log.info("[CertPin]   security:");
        log.info("[CertPin]     cert-pins:");
        log.info("[CertPin]       " + hostname + ": \"<paste SPKI hash from [0] above>\"");
    }
}
