package com.cyririo.sync.cert;

import com.cyririo.sync.NovaSyncPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TLS key and certificate for the voice HTTPS listener. A certificate chain in
 * {@code certs/cert.pem} with its PKCS#8 key in {@code certs/key.pem} is used when both exist;
 * otherwise a self-signed RSA certificate is generated once with the JDK's {@code keytool} and
 * kept in {@code certs/selfsigned.p12} (password in {@code certs/selfsigned.pass}).
 * Construction does nothing; the context is built on first use.
 */
public final class CertificateManager {

    private static final String ALIAS = "novasync";

    private final NovaSyncPlugin plugin;
    /**
     * Cached only after a successful build. A failure leaves it null, so the next call retries.
     */
    private SSLContext sslContext;

    public CertificateManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /** True unless an operator-supplied PEM pair is present. */
    public boolean isSelfSigned() {
        File dir = certDir();
        return !(new File(dir, "cert.pem").isFile() && new File(dir, "key.pem").isFile());
    }

    /**
     * Synchronized so concurrent first calls build the context, and generate the keystore, only
     * once. The result is kept for the life of this instance, so later certificate file changes
     * are not picked up.
     */
    public synchronized SSLContext getSslContext() throws Exception {
        if (sslContext != null) return sslContext;
        File dir = certDir();
        KeyStore ks;
        char[] pw;
        if (!isSelfSigned()) {
            // The in-memory store uses an empty password. The same array protects the key entry
            // and unlocks it again in kmf.init.
            pw = new char[0];
            ks = KeyStore.getInstance("PKCS12");
            ks.load(null, pw);
            Certificate[] chain;
            try (InputStream in = new FileInputStream(new File(dir, "cert.pem"))) {
                // Every certificate in the file is kept in file order and becomes the key entry's
                // chain, so the leaf must come first.
                chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
            }
            ks.setKeyEntry(ALIAS, readKey(new File(dir, "key.pem")), pw, chain);
        } else {
            File p12 = new File(dir, "selfsigned.p12");
            File pass = new File(dir, "selfsigned.pass");
            // If either file is missing, both are generated again; a leftover .p12 without its
            // password is replaced.
            if (!p12.isFile() || !pass.isFile()) generateSelfSigned(p12, pass);
            // trim drops a trailing newline added if the file was edited by hand.
            pw = Files.readString(pass.toPath(), StandardCharsets.UTF_8).trim().toCharArray();
            ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(p12)) { ks.load(in, pw); }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // keytool was given one password for both store and key, so a single password unlocks
        // both.
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No trust managers and no SecureRandom are given, so JDK defaults apply; no client
        // certificates are configured.
        ctx.init(kmf.getKeyManagers(), null, null);
        return sslContext = ctx;
    }

    private File certDir() {
        return new File(plugin.getDataFolder(), "certs");
    }

    private static PrivateKey readKey(File pem) throws Exception {
        String text = Files.readString(pem.toPath(), StandardCharsets.US_ASCII);
        // Only unencrypted PKCS#8 is accepted. "BEGIN RSA PRIVATE KEY" and "BEGIN ENCRYPTED
        // PRIVATE KEY" both fail this check.
        if (!text.contains("BEGIN PRIVATE KEY")) throw new IOException("key.pem must be PKCS#8 (BEGIN PRIVATE KEY)");
        // The MIME decoder skips the line breaks left between the base64 lines.
        byte[] der = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        // PKCS#8 doesn't name the algorithm up front, so RSA is tried first and then EC.
        try { return KeyFactory.getInstance("RSA").generatePrivate(spec); }
        catch (Exception notRsa) { return KeyFactory.getInstance("EC").generatePrivate(spec); }
    }

    private void generateSelfSigned(File p12, File pass) throws Exception {
        p12.getParentFile().mkdirs();
        // keytool adds to an existing keystore and fails on a duplicate alias, so an old file is
        // removed first.
        Files.deleteIfExists(p12.toPath());
        // 18 bytes encode to exactly 24 URL-safe characters, since 18 is a multiple of 3 and no
        // padding is needed.
        byte[] raw = new byte[18];
        new SecureRandom().nextBytes(raw);
        String pw = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        String exe = System.getProperty("os.name", "").toLowerCase().contains("win") ? "keytool.exe" : "keytool";
        // Uses the keytool of the running JDK under java.home, not whatever is on PATH.
        File keytool = new File(new File(System.getProperty("java.home"), "bin"), exe);
        ProcessBuilder pb = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", ALIAS,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=NovaSync Voice",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", p12.getPath(), "-storepass:env", "NS_KS_PASS", "-keypass:env", "NS_KS_PASS");
        // The ":env" options make keytool read the password from this variable, so it never
        // appears on the command line.
        pb.environment().put("NS_KS_PASS", pw);
        // Merged into one stream so that reading stdout alone can't stall on a full stderr pipe.
        pb.redirectErrorStream(true);
        Process proc = pb.start();
        // Reads until keytool closes its output, which normally happens as it exits, so waitFor
        // then returns at once.
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!proc.waitFor(60, TimeUnit.SECONDS) || proc.exitValue() != 0 || !p12.isFile()) {
            proc.destroy();
            throw new IOException("keytool failed: " + out.trim());
        }
        // Written only after the keystore exists. A crash before this line leaves the .p12 without
        // its password, which causes regeneration next time.
        Files.writeString(pass.toPath(), pw, StandardCharsets.UTF_8);
        plugin.getLogger().info("[Cert] Generated self-signed voice HTTPS certificate in " + p12.getPath());
    }
}
