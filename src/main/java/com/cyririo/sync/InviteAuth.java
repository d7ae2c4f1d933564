package com.cyririo.sync;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Tokens and PBKDF2WithHmacSHA256 password hashes for one-shot peer invites. */
public final class InviteAuth {

    private static final SecureRandom RNG = new SecureRandom();

    private InviteAuth() {}

    /** Random invite token (a UUID string, 36 characters). */
    public static String newToken() {
        return UUID.randomUUID().toString();
    }

    /** 16 random bytes, Base64. */
    public static String newSaltBase64() {
        byte[] salt = new byte[16];
        RNG.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /** Base64 of a 256-bit PBKDF2WithHmacSHA256 key. */
    public static String hash(String password, String saltB64, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(saltB64), iterations, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException("PBKDF2 failed: " + e.getMessage(), e);
        }
    }

    /** Constant-time check of {@code password} against a stored {@link #hash}. */
    public static boolean verify(String password, String saltB64, int iterations, String expectedHash) {
        if (password == null || saltB64 == null || expectedHash == null || iterations <= 0) return false;
        try {
            return MessageDigest.isEqual(hash(password, saltB64, iterations).getBytes(StandardCharsets.US_ASCII),
                expectedHash.getBytes(StandardCharsets.US_ASCII));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
