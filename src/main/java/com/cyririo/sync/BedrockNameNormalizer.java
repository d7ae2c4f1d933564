package com.cyririo.sync;

import java.util.Locale;

/**
 * Name comparison under Floodgate's naming rules: a Bedrock player gets the configured
 * username prefix (PlatformDetect.floodgatePrefix, "." by default), spaces become '_', and
 * prefix plus name are cut to 16 characters. Pure string work, safe off the main thread.
 */
public final class BedrockNameNormalizer {

    private static final int MAX_NAME = 16;

    private BedrockNameNormalizer() {}

    /** The name without the Floodgate prefix, spaces as '_', lower-cased; "" for null or blank. */
    public static String effectiveName(String name) {
        if (name == null) return "";
        String n = name.trim();
        if (isPrefixed(n)) n = n.substring(PlatformDetect.floodgatePrefix().length());
        return n.replace(' ', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * True when both names stand for the same effective name. A prefixed name at the full 16
     * characters may have been cut by Floodgate, so it also collides with a longer name it starts.
     */
    public static boolean collides(String a, String b) {
        String ea = effectiveName(a);
        String eb = effectiveName(b);
        // An empty effective name never collides, so a blank name matches nothing.
        if (ea.isEmpty() || eb.isEmpty()) return false;
        if (ea.equals(eb)) return true;
        // Example with prefix ".": ".LongBedrockName" is 16 characters and effectively
        // "longbedrockname". It therefore also collides with "LongBedrockName2".
        return (cut(a) && eb.startsWith(ea)) || (cut(b) && ea.startsWith(eb));
    }

    private static boolean isPrefixed(String name) {
        String prefix = PlatformDetect.floodgatePrefix();
        // With no prefix configured, no name counts as prefixed or cut.
        return prefix != null && !prefix.isEmpty() && name.startsWith(prefix);
    }

    private static boolean cut(String name) {
        return name != null && name.trim().length() >= MAX_NAME && isPrefixed(name.trim());
    }
}
