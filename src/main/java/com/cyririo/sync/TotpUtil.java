package com.cyririo.sync;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 6238 TOTP (HMAC-SHA1, 6 digits, 30 s step) with Base32 secrets, plus the dashboard's
 * one-shot recovery codes, which are stored as salted SHA-256 hashes.
 */
public final class TotpUtil {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    /** Recovery-code alphabet without the look-alikes 0/O and 1/I. */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long STEP_MS = 30_000L;
    /** Accepted clock drift, in steps either side of now. */
    private static final int WINDOW = 1;
    private static final SecureRandom RNG = new SecureRandom();

    private TotpUtil() {}

    /** A fresh 160-bit secret, Base32 without padding (32 characters). */
    public static String generateBase32Secret() {
        byte[] b = new byte[20];
        RNG.nextBytes(b);
        return base32Encode(b);
    }

    /** Key URI for authenticator apps: otpauth://totp/issuer:account?secret=…&issuer=… */
    public static String buildOtpauthUri(String issuer, String account, String base32Secret) {
        return "otpauth://totp/" + enc(issuer) + ":" + enc(account)
            + "?secret=" + base32Secret + "&issuer=" + enc(issuer)
            + "&algorithm=SHA1&digits=6&period=30";
    }

    /** True when {@code code} is the 6-digit code of the current step, or of one step either side. */
    public static boolean verifyCode(String base32Secret, String code, long nowMs) {
        if (base32Secret == null || base32Secret.isBlank() || code == null) return false;
        String c = code.replaceAll("\\s", "");
        if (!c.matches("\\d{6}")) return false;
        try {
            byte[] key = base32Decode(base32Secret);
            if (key.length == 0) return false;
            long step = Math.floorDiv(nowMs, STEP_MS);
            boolean ok = false;
            for (int d = -WINDOW; d <= WINDOW; d++) {
                String expected = hotp(key, step + d);
                ok |= MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                    c.getBytes(StandardCharsets.US_ASCII));
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /** {@code n} codes shaped XXXX-XXXX-XXXX-XXXX (80 random bits each). */
    public static String[] generateRecoveryCodes(int n) {
        String[] out = new String[Math.max(0, n)];
        for (int i = 0; i < out.length; i++) {
            StringBuilder sb = new StringBuilder(19);
            for (int j = 0; j < 16; j++) {
                if (j > 0 && j % 4 == 0) sb.append('-');
                sb.append(CODE_ALPHABET.charAt(RNG.nextInt(CODE_ALPHABET.length())));
            }
            out[i] = sb.toString();
        }
        return out;
    }

    /** Drops dashes and whitespace and upper-cases, so typed variants compare equal. */
    public static String normaliseRecoveryCode(String code) {
        if (code == null) return "";
        return code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    /** Salted hash of an already normalised code: {@code sha256$<salt b64>$<hash b64>}. */
    public static String hashRecoveryCode(String normalised) {
        byte[] salt = new byte[16];
        RNG.nextBytes(salt);
        return "sha256$" + Base64.getEncoder().encodeToString(salt) + "$"
            + Base64.getEncoder().encodeToString(sha256(salt, normalised));
    }

    /** Checks raw user input (normalised here) against a stored {@link #hashRecoveryCode} value. */
    public static boolean verifyRecoveryCodeHash(String storedHash, String userCodeRaw) {
        if (storedHash == null || userCodeRaw == null) return false;
        String[] parts = storedHash.split("\\$");
        if (parts.length != 3 || !"sha256".equals(parts[0])) return false;
        try {
            byte[] salt = Base64.getDecoder().decode(parts[1]);
            byte[] expected = Base64.getDecoder().decode(parts[2]);
            return MessageDigest.isEqual(expected, sha256(salt, normaliseRecoveryCode(userCodeRaw)));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ── internals ──

    private static String hotp(byte[] key, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int off = h[h.length - 1] & 0x0f;
        int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16)
            | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
        return String.format("%06d", bin % 1_000_000);
    }

    private static byte[] sha256(byte[] salt, String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String base32Encode(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buf = 0, bits = 0;
        for (byte b : data) {
            buf = (buf << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(BASE32.charAt((buf >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) sb.append(BASE32.charAt((buf << (5 - bits)) & 31));
        return sb.toString();
    }

    /** Case-insensitive; spaces, dashes and '=' padding are ignored. */
    private static byte[] base32Decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (char ch : s.toUpperCase(Locale.ROOT).toCharArray()) {
            if (ch == '=' || ch == ' ' || ch == '-') continue;
            int v = BASE32.indexOf(ch);
            if (v < 0) throw new IllegalArgumentException("not Base32: " + ch);
            buf = (buf << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.write((buf >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }
}
