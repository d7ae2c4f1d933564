package com.cyririo.sync;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Pure validation + normalization for warp names. Lives outside
 * {@link WarpManager} so it can be unit-tested without booting Bukkit.
 *
 * <p>Rules: lower-case, ASCII {@code [a-z0-9_-]}, length 1–32.
 */
public final class WarpNames {

    /**
     * Anchored ASCII class of at most 32 characters; uppercase is already gone by the time this is
     * checked, since normalize lower-cases first.
     */
    public static final Pattern NAME_PATTERN =
        Pattern.compile("^[a-z0-9_-]{1,32}$");

    private WarpNames() {}

    /**
     * Trim + lower-case + pattern check; returns null if the name is unusable.
     */
    public static String normalize(String raw) {
        if (raw == null) return null;
        // Locale.ROOT keeps lower-casing the same on every server locale, so mixed-case names
        // match the ASCII pattern the same way everywhere.
        String n = raw.trim().toLowerCase(Locale.ROOT);
        if (n.isEmpty()) return null;
        if (!NAME_PATTERN.matcher(n).matches()) return null;
        return n;
    }
}
