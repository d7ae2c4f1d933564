package com.cyririo.sync;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Bedrock player UUID translation helper.
 *
 * <p>Bedrock players (via Floodgate / Geyser) have UUIDs whose
 * <em>most-significant bits are zero</em>.
 *
 * <p>{@link #toJavaSafe(UUID)} returns a stable name-based (v3) UUID derived
 * from the Bedrock UUID and the literal prefix {@code "nova-bedrock-ghost:"}.
 * Repeated calls for the same UUID produce the same output.
 *
 * <p>Non-Bedrock UUIDs are returned unchanged.
 */
public final class BedrockUuidTranslator {

    private BedrockUuidTranslator() {}

    /** True iff the given UUID looks like a Floodgate-generated Bedrock UUID. */
    public static boolean isBedrock(UUID uuid) {
        if (uuid == null) return false;
        // Only the high 64 bits are checked. UUID(0,0) and any UUID with a zero high half count as
        // Bedrock.
        return uuid.getMostSignificantBits() == 0L;
    }

    /**
     * Return a Java-safe UUID for the given player. If {@code uuid} is already
     * a Java UUID (most-significant bits non-zero) it is returned unchanged.
     * Otherwise a stable v3 UUID derived from it is returned.
     */
    public static UUID toJavaSafe(UUID uuid) {
        if (uuid == null) return null;
        if (!isBedrock(uuid)) return uuid;
        // The prefix is part of the hashed name, so changing it changes every translated UUID and
        // breaks any stored links to the old ones.
        String key = "nova-bedrock-ghost:" + uuid.toString();
        // nameUUIDFromBytes gives an MD5-based version 3 UUID. Its high bits hold the version, so
        // they are never zero and the result is never classed as Bedrock again.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
