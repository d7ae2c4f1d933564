package com.cyririo.sync;

/**
 * Pure distance + world checks for proximity-gated voice transmission.
 */
public final class VoiceProximity {
    /**
     * Radius in blocks; the squared form is what withinVoiceProximity compares against, 32 × 32 =
     * 1024.
     */
    public static final double PROXIMITY_RADIUS = 32.0;
    public static final double PROXIMITY_RADIUS_SQ = PROXIMITY_RADIUS * PROXIMITY_RADIUS;

    private VoiceProximity() {}

    /**
     * Squared-distance check. Pass {@link #PROXIMITY_RADIUS_SQ} for the
     * standard radius — callers wanting a different radius can pass their
     * own squared bound. Uses {@code <=} so a speaker exactly at the
     * radius boundary is still heard.
     */
    public static boolean withinVoiceProximity(double sx, double sy, double sz,
                                               double lx, double ly, double lz,
                                               double radiusSq) {
        double dx = lx - sx;
        double dy = ly - sy;
        double dz = lz - sz;
        // Comparing squared distances avoids a square root; e.g. offsets 20, 0, 24 give 400 + 576
        // = 976 ≤ 1024, so heard.
        return (dx * dx + dy * dy + dz * dz) <= radiusSq;
    }

    /** Case-sensitive world check. Null on either side is never equal. */
    public static boolean sameWorld(String speakerWorld, String listenerWorld) {
        // Both null checks come first so two null worlds do not count as the same.
        return speakerWorld != null
            && listenerWorld != null
            && speakerWorld.equals(listenerWorld);
    }
}
