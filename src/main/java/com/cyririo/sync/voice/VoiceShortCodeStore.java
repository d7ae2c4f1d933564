package com.cyririo.sync.voice;

import com.cyririo.sync.NovaSyncPlugin;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short codes for the mobile voice link {@code /v/<code>}: each maps to a pre-auth token id until
 * the token expires. In memory only; codes are lost on restart (the token itself stays valid).
 */
public final class VoiceShortCodeStore {

    /** Same alphabet as the join PIN: no 0/O/1/I/L, so a code is easy to type on a phone. */
    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    /**
     * 31 symbols over 6 positions gives 31^6 = 887,503,681 possible codes.
     */
    private static final int LENGTH = 6;

    private final Map<String, NovaSyncPlugin.VoiceShortEntry> codes = new ConcurrentHashMap<>();
    private final SecureRandom rng = new SecureRandom();

    /** A new code for the token, valid until {@code expiresAtMs}. */
    public String issue(String tokenId, long expiresAtMs) {
        long now = System.currentTimeMillis();
        // Expired entries are purged only here and in resolve; otherwise they stay in the map.
        codes.values().removeIf(e -> e.expiresAtMs() <= now);
        char[] buf = new char[LENGTH];
        String code;
        do {
            for (int i = 0; i < LENGTH; i++) buf[i] = ALPHABET.charAt(rng.nextInt(ALPHABET.length()));
            code = new String(buf);
        } while (codes.putIfAbsent(code, new NovaSyncPlugin.VoiceShortEntry(tokenId, expiresAtMs)) != null);
        return code;
    }

    /** The entry for a code (case-insensitive), or null when unknown or expired. */
    public NovaSyncPlugin.VoiceShortEntry resolve(String code) {
        if (code == null) return null;
        // Issued codes are upper case only, so this makes lower-case or padded input match.
        String key = code.trim().toUpperCase(Locale.ROOT);
        NovaSyncPlugin.VoiceShortEntry e = codes.get(key);
        if (e == null) return null;
        // Expiry is inclusive: at exactly expiresAtMs the code is dead, the same rule the purge in
        // issue() uses.
        if (e.expiresAtMs() <= System.currentTimeMillis()) {
            codes.remove(key);
            return null;
        }
        return e;
    }
}
