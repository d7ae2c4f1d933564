/*
 * Encrypts and decrypts single files in an envelope format. A fresh random 32-byte data key
 * encrypts the body with AES-GCM, and that key is wrapped by the supplied ColumnEncryptor; both
 * sit in a fixed 92-byte header. encryptToFile builds the header, wraps the key and streams
 * ciphertext plus tag after it. decryptToFile parses the same header, unwraps the key and decrypts
 * the body with AES-CTR into a temp file. It then recomputes the GCM tag over that output and only
 * moves the temp file into place if the tag matches. isEncryptedFile only checks size and magic.
 */
package com.cyririo.sync.crypto;

import com.cyririo.sync.ColumnEncryptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ArchiveEncryptor {

    public static final byte[] MAGIC = new byte[] { 'N','S','P','E','N','C','0','1' };
    public static final byte FORMAT_VERSION = 0x01;
    // Header layout: magic(8) | version(1) | unused(3) | kek_iv(12) | wrapped_dek(48) | body_iv(12) | plaintext_len(8)
    public static final int HEADER_LEN = 8 + 1 + 3 + 12 + 48 + 12 + 8;
    /**
     * 60 GiB, or 64,424,509,440 bytes. Larger sources are rejected before any key is drawn or any
     * output file is created.
     */
    public static final long MAX_PLAINTEXT_BYTES = 60L * 1024L * 1024L * 1024L;

    private static final String ALGO = "AES/GCM/NoPadding";
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int DEK_BYTES = 32;
    /**
     * 32 key bytes plus a 16-byte tag gives 48, which matches the wrapped_dek slot in the header
     * layout.
     */
    private static final int WRAPPED_DEK_BYTES = DEK_BYTES + (GCM_TAG_BITS / 8);
    private static final int IO_BUFFER = 64 * 1024;

    private final ColumnEncryptor masterKey;
    private final SecureRandom rng = new SecureRandom();

    public ArchiveEncryptor(ColumnEncryptor masterKey) {
        if (masterKey == null) throw new IllegalArgumentException("masterKey null");
        this.masterKey = masterKey;
    }

    /**
     * The output is the header, then ciphertext as long as the source, then a 16-byte tag. For
     * example, a 1,000-byte source becomes 92 + 1,000 + 16 = 1,108 bytes.
     */
    public void encryptToFile(File source, File dest) throws IOException {
        if (source == null || !source.isFile()) throw new IOException("source missing: " + source);
        long plainLen = source.length();
        if (plainLen > MAX_PLAINTEXT_BYTES) {
            throw new IOException("Archive too large for single-IV AES-GCM ("
                + plainLen + " bytes > " + MAX_PLAINTEXT_BYTES
                + " — split before encrypting)");
        }

        byte[] dek = new byte[DEK_BYTES];
        rng.nextBytes(dek);
        byte[] bodyIv = new byte[GCM_IV_BYTES];
        rng.nextBytes(bodyIv);

        // Header with kek_iv zeroed; we fill in after AEAD wrap.
        byte[] header = new byte[HEADER_LEN];
        System.arraycopy(MAGIC, 0, header, 0, 8);
        header[8] = FORMAT_VERSION;
        // The body IV goes at offset 72 and the plaintext length at offset 84. Decryption derives
        // the body length from the file size rather than reading it from these 8 bytes.
        System.arraycopy(bodyIv, 0, header, 8 + 1 + 3 + 12 + 48, GCM_IV_BYTES);
        ByteBuffer.wrap(header, 8 + 1 + 3 + 12 + 48 + 12, 8).putLong(plainLen);

        // The wrap is bound to the first 12 header bytes (magic, version and the three zero
        // bytes), so unwrap fails if any of them differ.
        byte[] wrapAad = new byte[8 + 1 + 3];
        System.arraycopy(header, 0, wrapAad, 0, 8 + 1 + 3);
        byte[] wrappedWithIv = masterKey.wrap(dek, wrapAad);
        // The code relies on wrap returning a 12-byte IV followed by the 48-byte wrapped key.
        // Those are split into kek_iv at offset 12 and wrapped_dek at offset 24.
        if (wrappedWithIv.length != GCM_IV_BYTES + WRAPPED_DEK_BYTES) {
            throw new IOException("unexpected wrap length: " + wrappedWithIv.length);
        }

        System.arraycopy(wrappedWithIv, 0, header, 8 + 1 + 3, GCM_IV_BYTES);
        System.arraycopy(wrappedWithIv, GCM_IV_BYTES, header, 8 + 1 + 3 + 12, WRAPPED_DEK_BYTES);

        boolean finished = false;
        try (OutputStream rawOut = new BufferedOutputStream(
                new FileOutputStream(dest), IO_BUFFER)) {
            rawOut.write(header);

            Cipher body = Cipher.getInstance(ALGO);
            body.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dek, "AES"),
                new GCMParameterSpec(GCM_TAG_BITS, bodyIv));
            // The whole finished header is the body's AAD. A change to any header byte, including
            // the stored length, therefore makes the tag check fail on decrypt.
            body.updateAAD(header);

            try (CipherOutputStream cipherOut = new CipherOutputStream(rawOut, body);
                 InputStream plainIn = new BufferedInputStream(
                     new FileInputStream(source), IO_BUFFER)) {
                byte[] buf = new byte[IO_BUFFER];
                int n;
                while ((n = plainIn.read(buf)) > 0) {
                    cipherOut.write(buf, 0, n);
                }
                // Closing the cipher stream is what appends the GCM tag. finished is set only
                // after that, so a failure part-way leaves no partial dest behind.
                cipherOut.close();
                finished = true;
            }
        } catch (Exception e) {
            throw new IOException("encrypt failed: " + e.getMessage(), e);
        } finally {
            // The data key is wiped on every path, success or failure.
            Arrays.fill(dek, (byte) 0);
            if (!finished) {
                try { Files.deleteIfExists(dest.toPath()); } catch (IOException ignore) {}
            }
        }
    }

    public void decryptToFile(File source, File dest) throws IOException {
        if (source == null || !source.isFile()) throw new IOException("source missing: " + source);
        // The temp file sits beside dest so the final rename stays in the same directory. A
        // leftover temp file from an earlier run is removed first.
        File tmp = new File(dest.getParentFile(), dest.getName() + ".decrypt-tmp");
        if (tmp.exists() && !tmp.delete()) {
            throw new IOException("could not clear stale temp: " + tmp);
        }
        try (InputStream rawIn = new BufferedInputStream(
                new FileInputStream(source), IO_BUFFER)) {
            byte[] header = rawIn.readNBytes(HEADER_LEN);
            if (header.length != HEADER_LEN) {
                throw new IOException("file too small to be encrypted (header "
                    + header.length + " < " + HEADER_LEN + ")");
            }
            for (int i = 0; i < MAGIC.length; i++) {
                if (header[i] != MAGIC[i]) throw new IOException("not a NSPENC01 archive (bad magic)");
            }
            if (header[8] != FORMAT_VERSION) {
                throw new IOException("unsupported NSPENC version: 0x"
                    + String.format("%02x", header[8] & 0xFF));
            }

            byte[] kekIv      = new byte[GCM_IV_BYTES];
            System.arraycopy(header, 8 + 1 + 3, kekIv, 0, GCM_IV_BYTES);
            byte[] wrappedDek = new byte[WRAPPED_DEK_BYTES];
            System.arraycopy(header, 8 + 1 + 3 + 12, wrappedDek, 0, WRAPPED_DEK_BYTES);
            byte[] bodyIv     = new byte[GCM_IV_BYTES];
            System.arraycopy(header, 8 + 1 + 3 + 12 + 48, bodyIv, 0, GCM_IV_BYTES);

            byte[] wrapped = new byte[GCM_IV_BYTES + WRAPPED_DEK_BYTES];
            System.arraycopy(kekIv, 0, wrapped, 0, GCM_IV_BYTES);
            System.arraycopy(wrappedDek, 0, wrapped, GCM_IV_BYTES, WRAPPED_DEK_BYTES);

            byte[] wrapAad = new byte[8 + 1 + 3];
            System.arraycopy(header, 0, wrapAad, 0, 8 + 1 + 3);

            // Rebuilds the 60-byte iv-plus-wrapped-key layout that wrap produced, with the same
            // 12-byte AAD.
            byte[] dek = masterKey.unwrap(wrapped, wrapAad);
            if (dek.length != DEK_BYTES) {
                throw new IOException("unwrapped DEK has wrong length: " + dek.length);
            }
            try {
                int tagBytes = GCM_TAG_BITS / 8;
                // For the 1,108-byte example, 1,108 - 92 - 16 = 1,000 bytes of ciphertext. Sizes
                // below 108 are rejected here.
                long cipherLen = source.length() - HEADER_LEN - tagBytes;
                if (cipherLen < 0) throw new IOException("file too small to hold the GCM tag");
                // GCM body blocks use the CTR keystream starting at counter block IV || 00000002.
                byte[] ctrIv = new byte[16];
                System.arraycopy(bodyIv, 0, ctrIv, 0, GCM_IV_BYTES);
                ctrIv[15] = 2;
                Cipher body = Cipher.getInstance("AES/CTR/NoPadding");
                body.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dek, "AES"),
                    new IvParameterSpec(ctrIv));
                byte[] buf = new byte[IO_BUFFER];
                int n;
                try (OutputStream plainOut = new BufferedOutputStream(
                    new FileOutputStream(tmp), IO_BUFFER)) {
                    // Reads are capped at the remaining ciphertext length, so the 16-byte tag is
                    // left unread in the stream for the readNBytes call below.
                    long remaining = cipherLen;
                    while (remaining > 0
                            && (n = rawIn.read(buf, 0, (int) Math.min(buf.length, remaining))) > 0) {
                        remaining -= n;
                        byte[] out = body.update(buf, 0, n);
                        if (out != null && out.length > 0) plainOut.write(out);
                    }
                    if (remaining != 0) throw new IOException("truncated ciphertext");
                    byte[] tail = body.doFinal();
                    if (tail != null && tail.length > 0) plainOut.write(tail);
                }
                // If the file ended early, this array is shorter than 16 bytes and the
                // constant-time comparison below returns false.
                byte[] tag = rawIn.readNBytes(tagBytes);
                // The tag is recomputed by GCM-encrypting the recovered plaintext with the same
                // key, IV and AAD; a mismatch throws and the catch below deletes the temp file.
                Cipher check = Cipher.getInstance(ALGO);
                check.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dek, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, bodyIv));
                check.updateAAD(header);
                try (InputStream plainIn = new BufferedInputStream(
                    new FileInputStream(tmp), IO_BUFFER)) {
                    while ((n = plainIn.read(buf)) > 0) {
                        check.update(buf, 0, n);
                    }
                }
                byte[] last = check.doFinal();
                // With no output fed back, doFinal returns just the 16-byte tag, so this slice is
                // the whole array.
                byte[] computed = Arrays.copyOfRange(last, last.length - tagBytes, last.length);
                // MessageDigest.isEqual compares in constant time. The exception raised here is
                // not an IOException, so it reaches the general catch and is reported as a decrypt
                // failure.
                if (!MessageDigest.isEqual(computed, tag)) {
                    throw new AEADBadTagException("tag mismatch");
                }
            } finally {
                Arrays.fill(dek, (byte) 0);
            }
        } catch (IOException ioe) {
            try { Files.deleteIfExists(tmp.toPath()); } catch (IOException ignore) {}
            throw ioe;
        } catch (Exception e) {
            try { Files.deleteIfExists(tmp.toPath()); } catch (IOException ignore) {}
            throw new IOException("decrypt failed: " + e.getMessage(), e);
        }

        // dest is cleared first because renameTo may fail when the target exists. Files.move with
        // REPLACE_EXISTING is the fallback when renameTo fails.
        try {
            Files.deleteIfExists(dest.toPath());
        } catch (IOException ignore) {}
        if (!tmp.renameTo(dest)) {
            try {
                Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                try { Files.deleteIfExists(tmp.toPath()); } catch (IOException ignore) {}
                throw new IOException("rename .tmp to dest failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns true for any file of at least 92 bytes that starts with MAGIC. The version byte and
     * the rest of the header are not checked, and unreadable files return false.
     */
    public static boolean isEncryptedFile(File f) {
        if (f == null || !f.isFile() || f.length() < HEADER_LEN) return false;
        try (InputStream in = new FileInputStream(f)) {
            byte[] magic = in.readNBytes(8);
            if (magic.length != 8) return false;
            for (int i = 0; i < 8; i++) {
                if (magic[i] != MAGIC[i]) return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
