package com.cyririo.sync;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 request signatures between peers. The signed text is
 * {@code ts \n METHOD \n path \n base64(sha256(body))}; the path excludes any query string and a
 * null body counts as empty. Sent as X-Peer-Id / X-Peer-Timestamp / X-Peer-Signature; the
 * receiver checks the timestamp skew itself.
 */
public final class PeerAuth {

    private static final SecureRandom RNG = new SecureRandom();

    private PeerAuth() {}

    public static String sign(String secret, long tsMs, String method, String path, byte[] bodyOrNull) throws Exception {
        String p = path == null || path.isEmpty() ? "/" : path;
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        byte[] bodyHash = MessageDigest.getInstance("SHA-256").digest(bodyOrNull == null ? new byte[0] : bodyOrNull);
        String text = tsMs + "\n" + (method == null ? "" : method.toUpperCase(Locale.ROOT)) + "\n" + p + "\n"
            + Base64.getEncoder().encodeToString(bodyHash);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** 256 random bits, URL-safe Base64 (43 printable characters). */
    public static String generateSecret() {
        byte[] b = new byte[32];
        RNG.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Constant-time comparison of {@code sig} with the expected signature. */
    public static boolean verify(String secret, long tsMs, String method, String path, byte[] body, String sig) {
        if (secret == null || secret.isEmpty() || sig == null) return false;
        try {
            return MessageDigest.isEqual(sign(secret, tsMs, method, path, body).getBytes(StandardCharsets.US_ASCII),
                sig.trim().getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return false;
        }
    }
}
