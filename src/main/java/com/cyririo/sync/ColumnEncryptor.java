package com.cyririo.sync;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * At-rest encryption with a persistent AES-256 master key kept in the data folder. Column values
 * become {@code enc:v1:<base64(iv | ciphertext+tag)>} (AES-GCM); {@link #wrap}/{@link #unwrap}
 * seal 32-byte data keys for {@code crypto.ArchiveEncryptor}. Losing the key file loses every
 * value sealed with it, so an unreadable key file is never replaced.
 */
public final class ColumnEncryptor {

    private static final String PREFIX = "enc:v1:";
    private static final String KEY_FILE = "master.key";
    private static final String ALGO = "AES/GCM/NoPadding";
    /**
     * 96-bit IV, drawn fresh for every value. GCM must never reuse an IV under the same key.
     */
    private static final int IV_BYTES = 12;
    /**
     * The 128-bit tag adds 16 bytes to every ciphertext.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RNG = new SecureRandom();

    private final SecretKeySpec key;

    public ColumnEncryptor(File dataFolder, Logger log) {
        this.key = loadOrCreate(new File(dataFolder, KEY_FILE), log);
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /** Null stays null. */
    public String encrypt(String plaintext) {
        if (plaintext == null) return null;
        byte[] iv = new byte[IV_BYTES];
        RNG.nextBytes(iv);
        byte[] ct = crypt(Cipher.ENCRYPT_MODE, iv, plaintext.getBytes(StandardCharsets.UTF_8), null, 0);
        byte[] out = new byte[IV_BYTES + ct.length];
        System.arraycopy(iv, 0, out, 0, IV_BYTES);
        System.arraycopy(ct, 0, out, IV_BYTES, ct.length);
        // Example: "abc" gives 12 + 3 + 16 = 31 bytes, which is 44 Base64 characters after the
        // prefix.
        return PREFIX + Base64.getEncoder().encodeToString(out);
    }

    /** Null and values that are not (yet) encrypted pass through unchanged. */
    public String decrypt(String stored) {
        if (!isEncrypted(stored)) return stored;
        byte[] raw = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
        byte[] iv = new byte[IV_BYTES];
        System.arraycopy(raw, 0, iv, 0, IV_BYTES);
        // The ciphertext starts after the IV. A wrong key or altered bytes fail the tag check and
        // surface as IllegalStateException.
        return new String(crypt(Cipher.DECRYPT_MODE, iv, raw, null, IV_BYTES), StandardCharsets.UTF_8);
    }

    /** Seals a 32-byte key: 12-byte IV followed by 48 bytes (key + GCM tag), 60 bytes in all. */
    public byte[] wrap(byte[] dek32, byte[] aad) {
        if (dek32 == null || dek32.length != 32) throw new IllegalArgumentException("DEK must be 32 bytes");
        byte[] iv = new byte[IV_BYTES];
        RNG.nextBytes(iv);
        byte[] ct = crypt(Cipher.ENCRYPT_MODE, iv, dek32, aad, 0);
        byte[] out = new byte[IV_BYTES + ct.length];
        System.arraycopy(iv, 0, out, 0, IV_BYTES);
        System.arraycopy(ct, 0, out, IV_BYTES, ct.length);
        return out;
    }

    /** Reverses {@link #wrap}; fails if the bytes or the AAD were altered. */
    public byte[] unwrap(byte[] ivPlusWrapped, byte[] aad) {
        // 12 + 32 + 16 = 60 bytes; no other length can come from wrap.
        if (ivPlusWrapped == null || ivPlusWrapped.length != 60) throw new IllegalArgumentException("wrapped key must be 60 bytes");
        byte[] iv = new byte[IV_BYTES];
        System.arraycopy(ivPlusWrapped, 0, iv, 0, IV_BYTES);
        return crypt(Cipher.DECRYPT_MODE, iv, ivPlusWrapped, aad, IV_BYTES);
    }

    private byte[] crypt(int mode, byte[] iv, byte[] data, byte[] aad, int offset) {
        // Without a key, every encrypt, wrap and unwrap throws, as does decrypt of an encrypted
        // value. Unencrypted values still pass through decrypt.
        if (key == null) throw new IllegalStateException("master key unavailable");
        try {
            Cipher c = Cipher.getInstance(ALGO);
            c.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
            // The same AAD must be given to wrap and unwrap, or unwrap fails.
            if (aad != null) c.updateAAD(aad);
            return c.doFinal(data, offset, data.length - offset);
        } catch (Exception e) {
            throw new IllegalStateException("AES-GCM " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
                + " failed: " + e.getMessage(), e);
        }
    }

    private static SecretKeySpec loadOrCreate(File f, Logger log) {
        try {
            if (f.isFile()) {
                byte[] k = Base64.getDecoder().decode(Files.readString(f.toPath(), StandardCharsets.US_ASCII).trim());
                // A key file of the wrong length is an error, not a reason to regenerate. The
                // catch leaves the key null and the file untouched.
                if (k.length != 32) throw new IllegalStateException("expected 32 key bytes, found " + k.length);
                return new SecretKeySpec(k, "AES");
            }
            byte[] k = new byte[32];
            RNG.nextBytes(k);
            File dir = f.getParentFile();
            if (dir != null) dir.mkdirs();
            Files.writeString(f.toPath(), Base64.getEncoder().encodeToString(k), StandardCharsets.US_ASCII);
            // Restricts the key file to owner read/write where the file system supports POSIX
            // permissions.
            try { Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------")); }
            catch (Exception ignored) { /* not a POSIX file system */ }
            log.info("[Crypto] Created master key " + f.getName() + " — back it up; encrypted values cannot be read without it");
            return new SecretKeySpec(k, "AES");
        } catch (Exception e) {
            log.severe("[Crypto] Master key " + f + " unusable (" + e.getMessage() + "); encrypted columns are unavailable");
            return null;
        }
    }
}
